package ru.valvoro.ctc_android_adsdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.valvoro.ctc_android_adsdk.R
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewGoToContext
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlayListener

/**
 *
 *IMPLEMENTATION OF THE VAST AD OVERLAY VIEW
 *
 * */
class AdSDKVastViewOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), VastViewOverlay, CoroutineScope {

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others launched in this
     * scope.
     */
    private val job: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext = Dispatchers.Default + job

    private var tuneDialog: AdTuneDialog? = null

    init {
        // The layout must be inflated before the view properties below run findViewById, so this
        // init block has to stay above them.
        LayoutInflater.from(context).inflate(R.layout.vast_overlay_v, this, true)
    }

    private val skipAdV: TextView = findViewById(R.id.skipAdV)
    private val closeAdV: ImageView = findViewById(R.id.closeAdV)
    /**
     * Nullable lookups allow layouts that leave these views out; every use goes through a safe
     * call.
     */
    private val openAdV: TextView? = findViewById(R.id.openAdV)
    private val adTuneV: ImageView? = findViewById(R.id.adTuneV)
    private val playButtonV: ImageView = findViewById(R.id.playButtonV)
    private val progressBarV: ProgressBar = findViewById(R.id.progressBarV)
    private val touchArea: View? = findViewById(R.id.touchArea)
    private val txtErid: TextView = findViewById(R.id.txt_erid)
    private val adTitleV: TextView = findViewById(R.id.adTitleV)
    private val countdownTextV: TextView?= findViewById(R.id.countdownTextV)
    private val txtAdInfo: TextView = findViewById(R.id.txt_ad_info)

    var debounceFocusJob: Job? = null
    /**
     *
     *SETTING LISTENER FOR AD OVERLAY WITH BUTTONS CALLBACK
     * */
    private var listener: VastViewOverlayListener? = null

    /**
     *
     *LISTENER CALL ON SKIP BUTTON CLICK
     * */
    init {
        skipAdV.setOnClickListener {
            listener?.onSkip()
        }

        /**
         *
         *LISTENER CALL ON CLOSE BUTTON CLICK
         * */
        closeAdV.setOnClickListener {
            listener?.onClose()
        }

        /**
         *
         *LISTENER CALL ON OPEN BUTTON CLICK
         * */
        openAdV?.setOnClickListener {
            listener?.onGoto(VastViewGoToContext.Label)
        }

        /**
         *
         * LISTENER CALL ON ADTUNE BUTTON CLICK
         * */
        adTuneV?.setOnClickListener {
            tuneDialog?.build()?.show()
        }

        /**
         *
         * LISTENER CALL ON PLAY BUTTON CLICK
         * */
        playButtonV.setOnClickListener {
            listener?.onPlay()
        }
    }

    override val view: View = this

    /**
     *
     *SETS LISTENER FOR VASTVIEW
     * */
    override fun setActionListener(listener: VastViewOverlayListener?) {
        this.listener = listener
    }

    /**
     *
     *IF LOADING FUNCTION INVOKED PROGRESSBAR VISIBILITY CHANGES
     * */
    override fun isLoading(loading: Boolean) {
       progressBarV.setVisibleOrGone(loading)
    }

    /**
     *
     *IF FOCUS CALLED COROUTINE LAUNCHED AND FOCUS SETS TO VIEW
     * */
    private fun debounceFocus(view: View?) {
        // At most one focus request runs per 5 seconds. A call made while a job is pending is
        // dropped, not queued, so the first of canGoto, canSkip or canClose to fire within that
        // window keeps focus.
        if (debounceFocusJob == null && view != null) {
            // requestFocus touches the view, so it runs on Main even though the scope defaults to
            // Dispatchers.Default.
            debounceFocusJob = launch(Dispatchers.Main) {
                view.requestFocus()
                delay(5000)
                // Clearing the job only after the delay is what opens the window for the next
                // focus request.
                debounceFocusJob = null
            }
        }
    }

    /**
     *
     *FUNCTION CHECKS GOTO PARAM AND SHOW OPENAD BUTTON
     * FUNCTION CHECKS ON CLICK FOR TOUCHAREA
     * */
    override fun canGoto(enabled: Boolean) {
        openAdV?.setVisibleOrGone(enabled)
        if (enabled) {
            debounceFocus(touchArea)
            // The listener is set only when enabled; passing false later hides openAdV but leaves
            // an earlier touchArea listener in place.
            touchArea?.setOnClickListener {
                listener?.onGoto(VastViewGoToContext.Fullscreen)
            }
        }
    }

    /**
     *
     *FUNCTION CHECKS CANSKIP PARAM AND SHOW SKIPAD BUTTON
     * */
    override fun canSkip(enabled: Boolean) {
        skipAdV.setVisibleOrGone(enabled)
        if (enabled) {
            debounceFocus(skipAdV)
        }
    }

    /**
     *
     *FUNCTION CHECKS CANCLOSE PARAM AND SHOW CLOSEAD BUTTON
     * */
    override fun canClose(enabled: Boolean) {
        closeAdV.setVisibleOrGone(enabled)

        if (enabled) {
            debounceFocus(closeAdV)
        }
    }

    /**
     * FUNCTION CHANGES CLICKABLE PROPERTY
     * */
    override fun isInteractive(interactive: Boolean) {
        // This changes clickability of the overlay itself only; the child buttons keep their own
        // listeners.
        isClickable = interactive
    }

    /**
     *
     *FUNCTION CHECKS ISPLAYING PARAM AND SHOW OR HIDE PLAYBUTTON
     * */
    override fun isPlaying(playing: Boolean) {
        playButtonV.setVisibleOrGone(!playing)
    }

    /**
     *
     *FUNCTION CHANGES ADTITLEV TEXT
     * */
    override fun adTitleText(text: String?) {
        adTitleV.text = text
    }

    /**
     *
     *FUNCTION CHANGES OPENADV TEXT
     * */
    override fun adLinkText(text: String?) {
        openAdV?.text = text
    }

    /**
     *
     * FUNCTION SHOWS REMAINING SECONDS OF THE AD
     * */
    override fun updateCounter(position: Double, duration: Double) {
        // toInt truncates toward zero, e.g. duration 30.0 and position 12.7 give 17, and a
        // position past the duration gives a negative count.
        val remains = (duration - position).toInt()
        // The count selects the plural form and also fills the format argument.
        countdownTextV?.text = resources.getQuantityString(R.plurals.seconds, remains, remains)
    }

    /**
     *
     * SETS AD TUNE INFORMATION AND SHOWS AD TUNE BUTTON OR HIDES INFORMATION
     * */
    override fun setTuneMenu(visible: Boolean, token: String, advertiserInfo: String) {
        // The text is set even when hidden, so later making the views visible shows current
        // values.
        txtErid.text = token
        txtAdInfo.text = advertiserInfo
        if (visible) {
            adTuneV?.visibility = View.VISIBLE
            txtErid.visibility = View.VISIBLE
            txtAdInfo.visibility = View.VISIBLE
            // A new dialog replaces the old one on every visible call. When visible is false,
            // tuneDialog keeps any earlier instance and adTuneV is not hidden here.
            tuneDialog = AdTuneDialog(context, token, advertiserInfo)
        } else {
            txtErid.visibility = View.GONE
            txtAdInfo.visibility = View.GONE
        }
    }
}

/**
 * SHOWS THE VIEW OR HIDES IT WITH GONE
 * */
fun View.setVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
