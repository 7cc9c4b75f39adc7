/*
 * Bundles the callbacks and options for ad handling: view and context suppliers, accepted file
 * types, listeners, HTTPS forcing, placeholder values and a user agent. Views and context come
 * from lambdas, so they are fetched each time they are needed.
 */
package ru.valvoro.tvis.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.valvoro.tvis.ActionBlock
import ru.valvoro.tvis.interfaces.VastProcessingListener
import ru.valvoro.tvis.models.FileType
import tv.valvoro.ads.listeners.AdOverlayTrackingListener

/**
 * The default URL handler starts the view activity as a new task and silently does nothing when
 * activityContext returns null. userAgent becomes empty when the http.agent property is unset, and
 * adShowConfirmation can be replaced after construction.
 */
class ComplexSettings(
    val inlineView: () -> View?,
    val activityContext: () -> Context?,
    val fileTypes: Array<FileType> = arrayOf(FileType.JS, FileType.VIDEO, FileType.HTML),
    val showUrlHandler: (String) -> Unit = { url: String ->
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activityContext()?.startActivity(intent)
    },
    val vastProcessingListener: VastProcessingListener? = null,
    val vastTrackingListener: AdOverlayTrackingListener? = null,
    private val adLoadingOverlayProducer: (() -> View?)? = null,
    val forceHttps: Boolean = false,
    var adShowConfirmation: ((ActionBlock) -> Unit)? = null,
    private val vastViewOverlayProducer: (() -> VastViewOverlay?)? = null,
    val valuesForMustaches: Map<String, String>? = null,
    val userAgent: String = System.getProperty("http.agent") ?: ""
)
