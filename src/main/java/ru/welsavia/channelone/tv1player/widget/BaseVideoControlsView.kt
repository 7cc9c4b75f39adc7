/*
 * Base control panel for a video player: a RelativeLayout that implements VideoPanel and turns
 * touch and key input into start, continue and stop interaction calls on an actions listener.
 * Touch input is tracked only when isTvPlayer is false, and key input is reported only when it is
 * true. The panel's own isVisible flag is set by the show*State methods and cleared by hide, which
 * also call the toolbar listener; show and gone change only the Android view visibility. Both
 * listeners start as the empty listeners from VideoPanel, so calls before they are set go to
 * those.
 */
package ru.welsavia.channelone.tv1player.widget

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.RelativeLayout
import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.player.VideoPanel
import ru.welsavia.channelone.tv1player.util.Loggi

open class BaseVideoControlsView : RelativeLayout, VideoPanel {

    /**
     * Scaled system touch slop in pixels, set in initialize; while it is 0 the first move event
     * after a down cancels the click.
     */
    private var touchSlop: Float = 0.toFloat()
    /**
     * Click flag and down position for the current gesture, all in raw screen coordinates so they
     * hold when the view itself moves.
     */
    private var isClick: Boolean = false
    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()

    protected var isTvPlayer = false

    protected var actionsListener: VideoPanel.Actions = VideoPanel.emptyActionsListener
    private var valvoroPlayerToolbarListener: ValvoroPlayerToolbarListener = VideoPanel.emptyValvoroToolbarListener

    /**
     * Panel visibility as returned by isVisible(), kept apart from the View visibility that show
     * and gone change.
     */
    private var isVisible = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onFinishInflate() {
        super.onFinishInflate()
        initialize()
    }

    /**
     * Called from onFinishInflate, so the focus flags follow isTvPlayer as it is at that moment; a
     * later setIsTvPlayer call does not undo them.
     */
    protected open fun initialize() {
        if (!isTvPlayer) {
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
        }

        touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    }

    // A touch counts as a click until the pointer moves farther than touchSlop.
    private fun processTouchEvent(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_DOWN) {
            isClick = true
            downX = event.rawX
            downY = event.rawY

            actionsListener.onStartInteractionWithPanel()
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            // Only the larger axis counts, not the straight-line distance: with touchSlop 24, a
            // down at (100,100) and a move to (110,130) give max(10,30) = 30, so the touch is no
            // longer a click.
            if (calculateMaxDistance(event) >= touchSlop) {
                isClick = false
            }
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // isClick stays false once cleared until the next ACTION_DOWN starts a new gesture.
            actionsListener.onStopInteractionWithPanel(isClick)
        }
    }

    /**
     * Every key event on TV keeps the interaction alive and is still passed on to the normal
     * dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isTvPlayer) {
            actionsListener.onContinueInteractionWithPanel()
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (isTvPlayer) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                actionsListener.onStartInteractionWithPanel()
            }
            // On TV a key press is reported as a complete interaction at once, always with isClick
            // false.
            actionsListener.onStopInteractionWithPanel(false)
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun calculateMaxDistance(event: MotionEvent): Float {
        val differX = Math.abs(downX - event.rawX)
        val differY = Math.abs(downY - event.rawY)

        return Math.max(differX, differY)
    }

    /**
     * Touches are seen here before any child gets them, and the return value comes from super, so
     * children still handle them.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (!isTvPlayer) {
            processTouchEvent(event)
        }

        return super.dispatchTouchEvent(event)
    }

    override fun showSeekState() {
        isVisible = true
        valvoroPlayerToolbarListener.show()
    }

    override fun showEmptyState() {
        isVisible = true
        valvoroPlayerToolbarListener.show()
    }

    override fun showPlayState() {
        Loggi.d("showPlayState ${javaClass.simpleName}")
        isVisible = true
        valvoroPlayerToolbarListener.show()
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun showPauseState() {
        isVisible = true
        valvoroPlayerToolbarListener.show()
    }

    override fun showStopState() {
        isVisible = true
        valvoroPlayerToolbarListener.show()
    }

    /**
     * Hides the view without clearing isVisible or telling the toolbar listener.
     */
    override fun gone() {
        visibility = View.GONE
    }

    /**
     * Resetting to the empty listener means later touch or key input reports nothing.
     */
    override fun release() {
        visibility = View.GONE
        actionsListener = VideoPanel.emptyActionsListener
    }

    override fun hide() {
        isVisible = false
        valvoroPlayerToolbarListener.hide()
    }

    override fun show() {
        visibility = View.VISIBLE
    }

    override fun disable() {
        isEnabled = false
    }

    override fun enable() {
        isEnabled = true
    }

    override fun isVisible() = isVisible

    override fun onActionsListenerChanged(listener: VideoPanel.Actions) {
        actionsListener = listener
    }

    override fun setIsTvPlayer(isTvPlayer: Boolean) {
        this.isTvPlayer = isTvPlayer
    }

    override fun setToolbarListener(listener: ValvoroPlayerToolbarListener) {
        valvoroPlayerToolbarListener = listener
    }

    override fun setBufferInfo(percent: Int) {

    }

    override fun showMuteState(mute: Boolean) {

    }

    override fun setSubtitle(subtitle: Subtitle?) {

    }

    override fun hasSubtitles(hasSubtitles: Boolean) {

    }
}
