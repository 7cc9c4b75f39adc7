package ru.valvoro.models

/**
 * The VPAID view modes, with the string initAd takes.
 */
enum class VPaidViewMode(val value: String) {
    /**
     * Pass value, not the enum name, because initAd takes the lowercase string.
     */
    NORMAL("normal"),
    THUMBNAIL("thumbnail"),
    FULLSCREEN("fullscreen"),
}
