/*
 * Shows a mixed list of program rows, channel logos, channel headers, placeholders and a loading
 * row in a RecyclerView. update replaces the list and redraws everything; getItemViewType reports
 * each item's ViewType ordinal, onCreateViewHolder maps that ordinal back to a holder class, and
 * onBindViewHolder casts the item to the model that holder expects. Row clicks pass the holder's
 * adapter position to the constructor callbacks, which can read the row with getItem.
 */
package tv.federal.ui.program.adapters

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import tv.federal.online.R
import tv.federal.ui.base.adapters.BaseAdapter
import tv.federal.ui.program.cells.ProgramItemCell
import tv.federal.ui.program.models.IProgramItem
import tv.federal.ui.program.models.IProgramItem.ViewType
import tv.federal.ui.program.models.ProgramChannelBigModel
import tv.federal.ui.program.models.ProgramChannelLittleModel
import tv.federal.ui.program.models.ProgramItemModel
import tv.federal.ui.program.models.ProgramPlaceholder

class ProgramTelecastRVAdapter(
    private val onChannelClick: (Int) -> Unit,
    private val onProgramItemClick: (Int) -> Unit,
    private val onBroadcastItemClick: (Int) -> Unit
) : BaseAdapter<RecyclerView.ViewHolder>() {

    /**
     * Owned by the adapter and filled only through update, so the positions passed to the
     * callbacks index this list.
     */
    private val programItems = ArrayList<IProgramItem>()

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        // i is the ordinal from getItemViewType, so values()[i] gives back the item's ViewType;
        // each enum value has its own branch, so the when returns in every case.
        val viewType = ViewType.values()[i]
        when (viewType) {
            ViewType.TELECAST -> {
                return ProgramItemViewHolder(ProgramItemCell(parent.context))
            }

            ViewType.CHANNEL_BIG -> {
                return ChannelBigViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.rv_telecast_channel_item,
                        parent, false
                    )
                )
            }

            ViewType.CHANNEL -> {
                return ChannelLittleViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.rv_channel_item,
                        parent, false
                    )
                )
            }

            ViewType.PROGRESS -> {
                return ProgressViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.rv_program_progress_item,
                        parent, false
                    )
                )
            }

            ViewType.PLACEHOLDER -> {
                return PlaceholderViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.rv_program_placeholder_item,
                        parent, false
                    )
                )
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // Each holder class is created for one ViewType, so the casts below hold as long as a
        // model reporting that ViewType is of the matching class; ProgressViewHolder rows have
        // nothing to bind and match no branch.
        when (holder) {
            is ProgramItemViewHolder -> {
                holder.bind(programItems[i] as ProgramItemModel)
            }

            is ChannelBigViewHolder -> {
                holder.bind(programItems[i] as ProgramChannelBigModel)
            }

            is ChannelLittleViewHolder -> {
                holder.bind(programItems[i] as ProgramChannelLittleModel)
            }

            is PlaceholderViewHolder -> {
                holder.bind(programItems[i] as ProgramPlaceholder)
            }
        }
    }

    override fun getItemViewType(i: Int): Int {
        return programItems[i].viewType.ordinal
    }

    override fun getItemCount(): Int {
        return programItems.size
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ChannelLittleViewHolder) {
        }
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list are
     * not shown until update is called again.
     */
    fun update(programItems: List<IProgramItem>) {
        this.programItems.clear()
        this.programItems.addAll(programItems)
        notifyDataSetChanged()
    }

    /**
     * Only tells RecyclerView to rebind row i; the item must already have been changed in place,
     * e.g. through the object returned by getItem.
     */
    fun updateItem(i: Int) {
        notifyItemChanged(i)
    }

    fun getItem(i: Int) = programItems[i]

    inner class ProgramItemViewHolder(private val cell: ProgramItemCell) : RecyclerView.ViewHolder(cell) {

        fun bind(programItem: ProgramItemModel) {
            cell.bind(programItem)
            // Set again on every bind; adapterPosition is read at click time, so the callback gets
            // the row's current position, or NO_POSITION (-1) if the row has just been removed.
            cell.setOnClickListener {
                onProgramItemClick(adapterPosition)
            }
        }
    }

    inner class ChannelLittleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val ivLogo: ImageView = view.findViewById(R.id.iv_logo)

        init {
            // Set once when the holder is created, since the click needs only the position read at
            // click time.
            ivLogo.setOnClickListener {
                onChannelClick(adapterPosition)
            }
        }

        fun bind(channelModel: ProgramChannelLittleModel) {
            ivLogo.contentDescription = channelModel.name
            ivLogo.isSelected = channelModel.isSelected
            // Glide ties the load to the view and cancels any earlier load into this recycled
            // ImageView, so a logo from a previous row does not land here.
            Glide.with(ivLogo).load(channelModel.logo).into(ivLogo)
        }
    }

    inner class ChannelBigViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val ivChannelLogo = view.findViewById<ImageView>(R.id.iv_channel_logo)
        private val tvChannelName = view.findViewById<TextView>(R.id.tv_channel_name)
        private val tvBroadcast = view.findViewById<TextView>(R.id.tv_broadcast)

        fun bind(channelModel: ProgramChannelBigModel) {
            Glide.with(ivChannelLogo).load(channelModel.logo).into(ivChannelLogo)
            tvChannelName.text = channelModel.name
            tvBroadcast.setOnClickListener {
                onBroadcastItemClick(adapterPosition)
            }
        }
    }

    inner class PlaceholderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val tvPlaceholder: TextView = view.findViewById(R.id.tv_placeholder)

        init {
            // Italic is set once per holder, since every placeholder row uses it.
            tvPlaceholder.setTypeface(null, Typeface.ITALIC)
        }

        fun bind(programPlaceholder: ProgramPlaceholder) {
            tvPlaceholder.setText(programPlaceholder.text)
        }
    }

    inner class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * SRC_IN tints the spinner with colorPrimary while keeping the drawable's own shape.
         */
        init {
            // set color for progress icon
            view.findViewById<ProgressBar>(R.id.pb_loading).indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(view.context, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN
            )
        }

    }
}
