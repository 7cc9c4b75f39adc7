/*
 * Channel model for the small channel row, copying id, name, logo and categoryID from an IChannel
 * and reporting the CHANNEL view type.
 */
package tv.federal.ui.program.models

import tv.federal.domain.entities.IChannel

class ProgramChannelLittleModel(channel: IChannel) : IProgramItem {
    val id = channel.id
    val name = channel.name
    val logo = channel.logo
    val categoryID = channel.categoryID
    /**
     * isSelected takes part in equals and hashCode, so toggling it makes the model unequal to a
     * copy that still has the old flag, and changes its hash.
     */
    var isSelected = false

    override fun getViewType(): IProgramItem.ViewType = IProgramItem.ViewType.CHANNEL

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ProgramChannelLittleModel

        if (id != other.id) return false
        if (logo != other.logo) return false
        if (name != other.name) return false
        if (categoryID != other.categoryID) return false
        if (isSelected != other.isSelected) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + logo.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + categoryID
        result = 31 * result + isSelected.hashCode()
        return result
    }
}
