package tv.federal.data.models

/**
 * A category chip: the id is the chip's view id and the filter value.
 */
open class CategoryModel(val id: Int) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so a subclass with the same id is never equal.
        if (javaClass != other?.javaClass) return false

        other as CategoryModel

        return id == other.id
    }

    override fun hashCode(): Int = id
}
