/*
 * Bundles ad markup with a VAST URL and optional untyped extensions.
 */
package ru.valvoro.ctc_android_adsdk.mraid

class MraidData(val data: String, val vastUrl: String, val extensions: List<*>?) {
}
