package ru.valvoro.extensions

import ru.valvoro.models.Creative

/*
* Объединяет все креативы списка в первый и возвращает его одним элементом
*/
fun List<Creative.Linear>.mapToSingleCreativeList(): List<Creative.Linear> {
    // The first element absorbs all the others through +=, so the result holds at most one
    // creative. An empty input gives an empty list.
    val creativeList = toMutableList()
    return if (creativeList.isNotEmpty()) {
        // This is never null here because the list was checked as non-empty. The elvis only
        // satisfies the type.
        val linear = creativeList.firstOrNull() ?: return emptyList()
        creativeList.remove(linear)
        creativeList.forEach { linear += it }
        mutableListOf(linear)
    } else {
        emptyList()
    }
}
