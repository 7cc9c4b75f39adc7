/*
 * Turns a VAST XML node into an ad content provider. The XML is parsed into a VAST model when the
 * data is requested, and a single holder view supplies both the displayed view and its metadata.
 */
package ru.valvoro.tvis.providers

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.w3c.dom.Node
import ru.valvoro.tvis.interfaces.AdContentProvider
import ru.valvoro.tvis.models.VAST
import ru.valvoro.tvis.views.VASTHolderView

class VASTContentProvider(
    val node: Node,
    private val context: Context
): AdContentProvider {
    /**
     * The view is built from the context on first access, and every later adView call returns that
     * same instance.
     */
    private val view by lazy { VASTHolderView(context) }

    override fun adView(): VASTHolderView = view

    // The view's metadata is read on the main thread.
    override suspend fun getMeta() = coroutineScope {
        async(Dispatchers.Main) {
            adView().getMeta()
        }
    }

    override suspend fun getData() = coroutineScope {
        // This async block has no dispatcher, so the parse runs on the caller's dispatcher, and
        // coroutineScope returns the Deferred only after it completes.
        async {
            VAST.createFromXml(node)
        }
    }

    companion object {
        fun create(initData: Node, context: Context): VASTContentProvider {
            return VASTContentProvider(initData, context)
        }
    }
}
