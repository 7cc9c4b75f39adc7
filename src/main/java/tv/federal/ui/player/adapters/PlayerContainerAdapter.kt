/*
 * Supplies a ViewPager2 with one player fragment per channel model and picks the fragment kind
 * from the model's concrete type. setChannels replaces the list and the ad settings together, then
 * tells the pager to refresh. The pager then uses getItemId and containsItem to decide which
 * existing fragments to keep, and page ids come from object identity rather than content.
 */
package tv.federal.ui.player.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import tv.federal.ui.player.fragments.NativePlayerFragment
import tv.federal.ui.player.fragments.ValvoroPlayerFragment
import tv.federal.ui.player.fragments.WebviewPlayerFragment
import tv.federal.ui.player.models.IPlayerChannel
import tv.federal.ui.player.models.NativePlayerChannel
import tv.federal.ui.player.models.ValvoroPlayerChannel
import tv.federal.ui.player.models.WebviewPlayerChannel

class PlayerContainerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    private val channels: MutableList<IPlayerChannel> = mutableListOf()

    /**
     * These ad settings are read in createFragment, so a page created later, while the user
     * swipes, uses the values from the latest setChannels.
     */
    private var showFirstChannelAd: Boolean = false
    private var firstChannelPreRollTag: String? = null
    private var firstChannelMidRollTags: ArrayList<String>? = null

    override fun getItemCount(): Int {
        return channels.size
    }

    // Each setChannels brings new page models, so a page whose source changed is made again.
    override fun getItemId(position: Int): Long = System.identityHashCode(channels[position]).toLong()

    /**
     * Must agree with getItemId: FragmentStateAdapter drops kept fragments whose id is no longer
     * listed, such as every page after a list of new objects.
     */
    override fun containsItem(itemId: Long): Boolean = channels.any { System.identityHashCode(it).toLong() == itemId }

    override fun createFragment(position: Int): Fragment {
        val channel = channels[position]
        return when (channel) {
            is NativePlayerChannel -> NativePlayerFragment.newInstance(
                    channel,
                    showFirstChannelAd,
                    firstChannelPreRollTag,
                    firstChannelMidRollTags
            )
            is ValvoroPlayerChannel -> ValvoroPlayerFragment.newInstance(channel)
            is WebviewPlayerChannel -> WebviewPlayerFragment.newInstance(channel)
            else -> {
                // An unsupported model fails only when its page is created, not in setChannels.
                throw IllegalArgumentException("Unknown channel type")
            }
        }
    }

    fun setChannels(
            channels: List<IPlayerChannel>,
            showFirstChannelAd: Boolean,
            firstChannelPreRollTag: String?,
            firstChannelMidRollTags: ArrayList<String>?
    ) {
        // The list is copied rather than kept, so later changes to the caller's list do not alter
        // the item count.
        this.channels.clear()
        this.channels.addAll(channels)

        this.showFirstChannelAd = showFirstChannelAd
        this.firstChannelPreRollTag = firstChannelPreRollTag
        this.firstChannelMidRollTags = firstChannelMidRollTags
        // Runs after the ad fields are set, so pages rebuilt by the refresh see the new values.
        notifyDataSetChanged()
    }
}
