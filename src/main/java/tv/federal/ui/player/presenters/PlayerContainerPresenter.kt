/*
 * Drives the player's channel pager: it turns the channel list into page models, each built from
 * the source index saved per channel in preferences, and decides when an interstitial ad comes
 * before a page change or closing. onFirstViewAttach builds the pages and sends them to the view,
 * and provideNextClick advances the saved index and rebuilds them. provideBackPressClick sets a
 * flag that provideAdShown reads to finish the player once the ad has been shown.
 */
package tv.federal.ui.player.presenters

import moxy.InjectViewState

import tv.federal.data.responses.NativeSource
import tv.federal.data.responses.Stats
import tv.federal.data.responses.ValvoroSource
import tv.federal.data.responses.WebviewSource
import tv.federal.domain.entities.IChannel
import tv.federal.domain.entities.ISubscriptionChannel
import tv.federal.ui.base.presenters.BasePresenter
import tv.federal.ui.player.models.IPlayerChannel
import tv.federal.ui.player.models.NativePlayerChannel
import tv.federal.ui.player.models.ValvoroPlayerChannel
import tv.federal.ui.player.models.WebviewPlayerChannel
import tv.federal.ui.player.views.PlayerContainerView
import tv.federal.utils.AdUtils
import tv.federal.utils.PreferenceUtils

@InjectViewState
class PlayerContainerPresenter(
    private val channels: List<IChannel>,
    private var selectedChannelIndex: Int,
    private val stats: Stats,
    private val showFirstChannelAd: Boolean,
    private val firstChannelPreRollTag: String?,
    private val firstChannelMidRollTags: ArrayList<String>?
) : BasePresenter<PlayerContainerView>() {

    /**
     * Set only when a back press shows an ad, so provideAdShown finishes the player after that ad
     * but not after an ad shown on a page change.
     */
    private var playerPendingToFinish = false
    /** The pages' channels, which leave out the channels without a playable source. */
    private var pages = emptyList<IPlayerChannel>()

    fun provideBackPressClick() {
        // check if need show ad
        val channel = channels[selectedChannelIndex]
        val channelSourceIndex = getChannelSourceIndex(channel)
        // An interstitial is shown only for a non-subscription channel whose saved source carries
        // an ad; otherwise (also for a channel without sources) back closes the player at once.
        if (channel !is ISubscriptionChannel && channel.sources.getOrNull(channelSourceIndex)?.hasAd() == true && AdUtils.needShowInterstitial()) {
            // release ad settings
            AdUtils.releaseAdSettings()
            playerPendingToFinish = true
            viewState.showAd(true)
        } else {
            viewState.closePlayer()
        }
    }

    fun provideNextClick(byUser: Boolean) {
        // The channel's next source, after the last the first; the pages are then built again
        // from the saved indexes.
        val channel = channels[selectedChannelIndex]
        // Example: with three sources and saved index 2, (2 + 1) % 3 stores 0; onFirstViewAttach
        // then reads the new index and sends fresh pages to the view.
        saveChannelSourceIndex(channel, (getChannelSourceIndex(channel) + 1) % channel.sources.size)
        onFirstViewAttach()
    }

    fun provideAdShown() {
        if (playerPendingToFinish) {
            viewState.finishPlayer()
        }
    }

    fun provideSelectedChannelChanged(position: Int) {
        // position indexes pages, which can be shorter than channels, so the channel is found by
        // id: with channels [A without sources, B, C] the pages are [B, C] and position 1 maps to
        // index 2.
        selectedChannelIndex = channels.indexOfFirst { it.id == pages[position].id }

        // check if need show ad
        val channel = channels[selectedChannelIndex]
        val channelSourceIndex = getChannelSourceIndex(channel)
        // Unlike a back press, showAd(false) leaves playerPendingToFinish unchanged, so the player
        // keeps running after this ad.
        if (channel !is ISubscriptionChannel && channel.sources[channelSourceIndex].hasAd() && AdUtils.needShowInterstitial()) {
            AdUtils.releaseAdSettings()
            viewState.showAd(false)
        }
    }

    /**
     * The index is stored under the channel's name, so channels sharing a name share it; a channel
     * never saved reads 0.
     */
    private fun getChannelSourceIndex(channel: IChannel) =
        PreferenceUtils.getPref().getInt("key_source_index_${channel.name}", 0)

    private fun saveChannelSourceIndex(channel: IChannel, sourceIndex: Int) {
        PreferenceUtils.edit()
            .putInt("key_source_index_${channel.name}", sourceIndex)
            .apply()
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()

        // map all channels to player channels
        val channel = channels[selectedChannelIndex]
        // Without a source for the selected channel nothing is sent to the view and pages stay as
        // they were.
        if (channel.sources.isEmpty()) return
        val playerChannels = channels.mapNotNull { _channel ->
            if (_channel.sources.isEmpty()) return@mapNotNull null
            val channelSourceIndex =
                getChannelSourceIndex(_channel).let { index ->
                    if (index >= _channel.sources.size) {
                        saveChannelSourceIndex(_channel, 0)
                        return@let 0
                    }
                    return@let index
                }
            // Source types other than the three below give no page for that channel.
            when (val source = _channel.sources[channelSourceIndex]) {
                is NativeSource -> {
                    // hasMoreSource tells the view a next source exists; the web view model gets
                    // no such flag.
                    val hasMoreSource = _channel.sources.size > 1
                    return@mapNotNull NativePlayerChannel(_channel, source, stats, hasMoreSource)
                }

                is ValvoroSource -> {
                    val hasMoreSource = _channel.sources.size > 1
                    return@mapNotNull ValvoroPlayerChannel(
                        _channel.id, _channel.name, _channel.logo, source.config, hasMoreSource
                    )
                }

                is WebviewSource -> {
                    return@mapNotNull WebviewPlayerChannel(_channel.id, _channel.name, source.url)
                }

                else -> return@mapNotNull null
            }
        }
        // If the selected channel produced no page the view is not updated; otherwise it gets all
        // pages, the selected page's position and the first-channel ad settings.
        val playerChannel = playerChannels.firstOrNull { it.id == channel.id } ?: return
        pages = playerChannels
        viewState.setChannels(
            playerChannels, playerChannels.indexOf(playerChannel),
            showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags
        )
    }
}
