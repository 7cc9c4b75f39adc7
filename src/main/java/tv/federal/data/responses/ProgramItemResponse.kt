/*
 * One program schedule entry from a JSON response: a program on a channel with a title and
 * description, and start and end kept as raw strings rather than parsed times. Equality, hashing
 * and toString cover all six fields, including the private id.
 */
package tv.federal.data.responses

import com.google.gson.annotations.SerializedName

class ProgramItemResponse (
    private val id: Int,
    @SerializedName("channel_id") val channelID: Int,
    val title: String,
    val description: String,
    val start: String,
    val end: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProgramItemResponse) return false

        if (id != other.id) return false
        if (channelID != other.channelID) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (start != other.start) return false
        if (end != other.end) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields in declaration order and multiplies the running value by 31 at each
        // step. It covers the same fields that equals checks.
        var result = id
        result = 31 * result + channelID
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + start.hashCode()
        result = 31 * result + end.hashCode()
        return result
    }

    override fun toString(): String {
        return "ProgramItemResponse(id=$id, channelID=$channelID, title=$title, description=$description, start=$start, end=$end)"
    }

}
