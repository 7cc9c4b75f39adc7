package ru.valvoro.ctc_android_adsdk.view

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.valvoro.models.ErrorTracking

class VASTVideoView {

    private suspend fun cachingDeferredBody(scope: CoroutineScope) {
        // No model means nothing to pre-cache, so no error is tracked and no load callback fires.
        val inlineModel = model ?: return
        preLoadingService.preCacheVideo(
            url = inlineModel.videoUrl,
            onError = { error ->
                scope.launch(Dispatchers.IO) {
                    trackError(
                        ErrorTracking.MediaFileNotFoundError(),
                        inlineModel.errors
                    )
                }
                error.printStackTrace()
            },
            doOnSuccess = {
                settings?.vastProcessingListener?.onCreativeLoaded(makeAdData())
            },
        )
    }

}
