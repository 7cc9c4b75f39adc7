/*
 * Channel model for the large channel row, built by copying id, name, logo and categoryID from a
 * ProgramChannelLittleModel, and reporting the CHANNEL_BIG view type. Equality and hash use only
 * those four values, so the source's isSelected flag has no effect on them.
 */
package tv.federal.ui.program.models

class ProgramChannelBigModel(channel: ProgramChannelLittleModel) : IProgramItem {
    val id = channel.id
    val name = channel.name
    val logo = channel.logo
    private val categoryID = channel.categoryID

    override fun getViewType(): IProgramItem.ViewType = IProgramItem.ViewType.CHANNEL_BIG

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ProgramChannelBigModel

        if (id != other.id) return false
        if (name != other.name) return false
        if (logo != other.logo) return false
        if (categoryID != other.categoryID) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + logo.hashCode()
        result = 31 * result + categoryID
        return result
    }

}
