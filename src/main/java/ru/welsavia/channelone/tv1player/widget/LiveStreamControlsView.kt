/*
 * Switches the views of a live-stream control panel between loading, seek, empty, play and pause
 * layouts, and forwards button clicks to the inherited actions listener. initialize finds the
 * child views, wires the listeners and starts in the empty state; each state method then calls the
 * base version before setting visibility. Two flags, for the progress bar and the program title,
 * are only read when a state is shown, so their setters take effect on the next state change. The
 * subtitle button's label follows the chosen subtitle, and it is hidden whenever
 * hasSubtitles(false) is called.
 */
package ru.welsavia.channelone.tv1player.widget

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import ru.welsavia.channelone.tv1player.R
import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.util.Loggi

/**
 * Control panel for a live stream.
 *
 * User actions are only passed on through the actions listener.
 */
open class LiveStreamControlsView : BaseVideoControlsView {

    private lateinit var progressBar: ProgressBar
    private lateinit var playButton: ImageButton
    private lateinit var pauseButton: ImageButton
    private lateinit var qualityButton: ImageButton
    private lateinit var subtitlesButton: Button
    private lateinit var programTitle: TextView

    /**
     * Found by the seek_bar_panel id; it is hidden, shown and enabled as a whole alongside the
     * play and pause buttons.
     */
    private lateinit var controlPanel: View
    private lateinit var programTitlePanel: View

    /**
     * Read by showLoading and showSeekState; when false, the bar stays GONE even while loading.
     */
    private var progressBarIsVisible = true
    /**
     * Gates every change to programTitlePanel in the play, pause and hide states, so a hidden
     * title panel is never made visible again by them.
     */
    private var programTitleIsVisible = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)


    /**
     * Order matters: the lateinit views must be found before the listeners are set and before
     * showEmptyState touches them, or the first access would throw.
     */
    override fun initialize() {
        super.initialize()
        initializeViews()
        setupClickListeners()
        showEmptyState()
    }

    private fun initializeViews() {
        progressBar = findViewById(R.id.progress_bar)
        playButton = findViewById(R.id.play_button)
        pauseButton = findViewById(R.id.pause_button)
        controlPanel = findViewById(R.id.seek_bar_panel)
        programTitlePanel = findViewById(R.id.program_title_panel)
        qualityButton = findViewById(R.id.qualityButton)
        subtitlesButton = findViewById(R.id.subtitlesButton)
        programTitle = findViewById(R.id.program_title)

        // Applies a title flag that was already false when the views were found; otherwise the
        // panel keeps its layout visibility until a state method runs.
        if (!programTitleIsVisible) programTitlePanel.visibility = View.GONE
    }

    private fun setupClickListeners() {
        playButton.setOnClickListener { actionsListener.onPlayClick() }
        pauseButton.setOnClickListener { actionsListener.onPauseClick() }
        qualityButton.setOnClickListener { actionsListener.onQualityClick() }
        subtitlesButton.setOnClickListener { actionsListener.onSubtitlesClick() }
    }

    /**
     * Only stores the flag; for example, after setProgressBarVisibility(false), the next
     * showLoading sets the bar to GONE along with the play and pause buttons.
     */
    fun setProgressBarVisibility(isVisible: Boolean) {
        progressBarIsVisible = isVisible
    }

    /*
    States
     */

    override fun showLoading() {
        super.showLoading()
        if (progressBarIsVisible) {
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
        }
        playButton.visibility = View.GONE
        pauseButton.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the panel's space in the layout while loading, unlike
        // showEmptyState.
        controlPanel.visibility = View.INVISIBLE
        programTitlePanel.visibility = View.GONE
    }

    override fun hideLoading() {
        super.hideLoading()
        progressBar.visibility = View.GONE
    }

    override fun showSeekState() {
        super.showSeekState()
        if (progressBarIsVisible) {
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
        }
        playButton.visibility = View.GONE
        pauseButton.visibility = View.GONE
    }

    override fun showEmptyState() {
        super.showEmptyState()
        progressBar.visibility = View.GONE
        playButton.visibility = View.GONE
        pauseButton.visibility = View.GONE
        controlPanel.visibility = View.GONE
        programTitlePanel.visibility = View.GONE
        // Clears the subtitle label so that no stale label stays from a previous stream.
        subtitlesButton.text = ""
    }

    override fun showPlayState() {
        super.showPlayState()
        progressBar.visibility = View.GONE
        playButton.visibility = View.GONE
        pauseButton.visibility = View.VISIBLE
        controlPanel.visibility = View.VISIBLE
        if (programTitleIsVisible) programTitlePanel.visibility = View.VISIBLE
        // On TV, focus moves to the only visible playback button, so the next select press pauses.
        if (isTvPlayer) pauseButton.requestFocus()
    }

    override fun showPauseState() {
        super.showPauseState()
        progressBar.visibility = View.GONE
        playButton.visibility = View.VISIBLE
        pauseButton.visibility = View.GONE
        controlPanel.visibility = View.VISIBLE
        if (programTitleIsVisible) programTitlePanel.visibility = View.VISIBLE
        if (isTvPlayer) playButton.requestFocus()
    }

    override fun hide() {
        super.hide()
        Loggi.d(LiveStreamControlsView::class.java.simpleName, "hide")
        // INVISIBLE keeps every view's layout space, so showing a state again does not shift the
        // layout.
        progressBar.visibility = View.INVISIBLE
        playButton.visibility = View.INVISIBLE
        pauseButton.visibility = View.INVISIBLE
        controlPanel.visibility = View.INVISIBLE
        if (programTitleIsVisible) programTitlePanel.visibility = View.INVISIBLE
    }

    override fun disable() {
        super.disable()
        Loggi.d(LiveStreamControlsView::class.java.simpleName, "disable")
        setEnabledState(false)
    }

    override fun enable() {
        super.enable()
        Loggi.d(LiveStreamControlsView::class.java.simpleName, "enable")
        setEnabledState(true)
    }

    /**
     * The quality and subtitle buttons are not touched here and stay enabled.
     */
    private fun setEnabledState(isEnabled: Boolean) {
        progressBar.isEnabled = isEnabled
        playButton.isEnabled = isEnabled
        pauseButton.isEnabled = isEnabled
        controlPanel.isEnabled = isEnabled
    }

    override fun hasSubtitles(hasSubtitles: Boolean) {
        // Does not call the base method; it only hides or shows the button.
        subtitlesButton.visibility = if (hasSubtitles) View.VISIBLE else View.GONE
    }

    /*
    Functionality
     */

    override fun setSubtitle(subtitle: Subtitle?) {
        super.setSubtitle(subtitle)
        // A null subtitle and an invalid one both fall to the empty label; the == true check also
        // lets subtitle be used as non-null on the next line.
        if (subtitle?.isValid() == true) {
            subtitlesButton.text = subtitle.label
        } else {
            subtitlesButton.text = ""
        }
    }

    /**
     * Stored only; it is applied on the next play, pause or hide call.
     */
    fun setProgramTitleIsVisible(isVisible: Boolean) {
        programTitleIsVisible = isVisible
    }

    fun setProgramTitle(label: String) {
        // Sets the text even while the title panel is hidden, so it is already current when the
        // panel appears.
        programTitle.text = label
    }
}
