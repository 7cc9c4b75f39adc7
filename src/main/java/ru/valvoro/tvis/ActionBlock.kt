package ru.valvoro.tvis

/**
 * Answer to the "go to the advertiser's site?" question: true opens the link.
 */
typealias ActionBlock = (Boolean) -> Unit
