/*
 * Category model that adds an icon value to the parent's id, with equality and hashing that
 * include both.
 */
package tv.federal.data.models

class CategoryModelIcon(id: Int, val icon: Int) : CategoryModel(id) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact classes, so an icon model never equals a text model or a plain
        // CategoryModel that has the same id.
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as CategoryModelIcon

        if (icon != other.icon) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + icon
        return result
    }
}
