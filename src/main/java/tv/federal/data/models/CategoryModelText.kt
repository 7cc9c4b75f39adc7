/*
 * Category model that carries a display name next to the parent's id. Equality requires the same
 * exact class, equal parent state and the same name, and hashing folds the name into the parent
 * hash.
 */
package tv.federal.data.models

import tv.federal.data.responses.CategoryResponse

class CategoryModelText(id: Int, val nameText: String) : CategoryModel(id) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as CategoryModelText

        if (nameText != other.nameText) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + nameText.hashCode()
        return result
    }

    /**
     * Builds the model straight from a category response, taking its id and name.
     */
    constructor(
        categoryResponse: CategoryResponse
    ) : this(categoryResponse.id, categoryResponse.name)
}
