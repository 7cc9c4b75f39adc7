/*
 * Plays one channel's native stream in an ExoPlayer StyledPlayerView and acts as the passive view
 * for NativePlayerPresenter. The companion factory packs the channel, source, stats and ad
 * settings into arguments, and provide() unpacks them when Moxy asks for the presenter.
 * onViewCreated routes each control's click to onClick. onClick forwards taps to the presenter,
 * except the next-source tap, which goes to the hosting activity when it implements
 * PlayerContainerView. The presenter answers through the NativePlayerView callbacks, which update
 * the logo, program, mute, quality, buffering, tooltip and favorite state. A back press stops the
 * player before the activity's normal back handling runs.
 */
package tv.federal.ui.player.fragments

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import tv.federal.data.models.StreamQuality
import tv.federal.data.responses.NativeSource
import tv.federal.data.responses.Stats
import tv.federal.domain.entities.IChannel
import tv.federal.online.R
import tv.federal.ui.base.fragments.BaseFragment
import tv.federal.ui.player.dialogs.QualitySettingsDialog
import tv.federal.ui.player.models.NativePlayerChannel
import tv.federal.ui.player.models.ProgramModel
import tv.federal.ui.player.presenters.NativePlayerPresenter
import tv.federal.ui.player.views.NativePlayerView
import tv.federal.ui.player.views.PlayerContainerView
import tv.federal.utils.Utils

class NativePlayerFragment : BaseFragment(), View.OnClickListener, NativePlayerView,
    QualitySettingsDialog.IQualityChangeListener {

    /**
     * Assigned by the presenter binder, which gets the instance from provide().
     */
    @InjectPresenter
    lateinit var presenter: NativePlayerPresenter

    private lateinit var playerView: StyledPlayerView
    private lateinit var flValvoroLogoContainer: FrameLayout
    private lateinit var tvCurrent: TextView
    private lateinit var tvNext: TextView
    private lateinit var pbCurrent: ProgressBar
    private lateinit var pbBuffering: ProgressBar
    private lateinit var btnVolume: ImageView
    private lateinit var btnNextSource: ImageView
    private lateinit var btnFavorite: ImageView
    /**
     * Stays null unless the attached context implements PlayerContainerView, and then next-source
     * requests are dropped by the null-safe calls.
     */
    private var playerContainerView: PlayerContainerView? = null
    /**
     * Keeps the current tooltip so that building a new one, or hiding it, can dismiss the previous
     * one first.
     */
    private var nextSourceBalloon: Balloon? = null

    companion object {
        fun newInstance(
            nativePlayerChannel: NativePlayerChannel,
            showFirstChannelAd: Boolean,
            firstChannelPreRollTag: String?,
            firstChannelMidRollTags: ArrayList<String>?
        ): NativePlayerFragment {
            // These keys must match the ones read back in provide(). Null ad tags are stored as
            // null and get defaults there.
            val args = Bundle().apply {
                putParcelable("key_channel", nativePlayerChannel.channel)
                putParcelable("key_source", nativePlayerChannel.nativeSource)
                putParcelable("key_stats", nativePlayerChannel.stats)
                putBoolean("key_has_more_sources", nativePlayerChannel.hasMoreSource)
                putBoolean("key_show_first_channel_ad", showFirstChannelAd)
                putString("key_first_channel_pre_roll_tag", firstChannelPreRollTag)
                putStringArrayList("key_first_channel_mid_roll_tags", firstChannelMidRollTags)
            }
            return NativePlayerFragment().apply { arguments = args }
        }
    }

    @ProvidePresenter
    fun provide(): NativePlayerPresenter {
        // When arguments are missing, each value falls back to a default: false for the flags, an
        // empty string for the pre-roll tag and an empty list for the mid-roll tags. The channel,
        // source and stats can still reach the presenter as null.
        val channel = arguments?.getParcelable<IChannel>("key_channel")
        val nativeSource = arguments?.getParcelable<NativeSource>("key_source")
        val stats = arguments?.getParcelable<Stats>("key_stats")
        val hasMoreSource = arguments?.getBoolean("key_has_more_sources", false) ?: false
        val showFirstChannelAd = arguments?.getBoolean("key_show_first_channel_ad", false) ?: false
        val preRollTag = arguments?.getString("key_first_channel_pre_roll_tag", "") ?: ""
        val midRollTags = arguments?.getStringArrayList("key_first_channel_mid_roll_tags") ?: emptyList()

        return NativePlayerPresenter(
                channel,
                nativeSource,
                stats,
                hasMoreSource,
                showFirstChannelAd,
                preRollTag,
                midRollTags
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The callback is enabled from the start and is tied to this fragment's lifecycle through
        // addCallback(this, callback).
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // It disables itself first because onBackPressed below dispatches again. While
                // still enabled, this callback would catch that press itself instead of letting
                // the activity handle it.
                isEnabled = false
                presenter.stopPlayer()
                requireActivity().onBackPressed()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)

        // The host is only used when it implements PlayerContainerView.
        if (context is PlayerContainerView) {
            playerContainerView = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        playerView = view.findViewById(R.id.player)
        flValvoroLogoContainer = view.findViewById(R.id.fl_valvoro_logo_container)
        tvCurrent = view.findViewById(R.id.tv_current_program)
        tvNext = view.findViewById(R.id.tv_next_program)
        btnVolume = view.findViewById(R.id.btn_volume)
        pbCurrent = view.findViewById(R.id.program_progress)
        pbBuffering = view.findViewById(R.id.exo_buffering)
        btnNextSource = view.findViewById(R.id.btn_next_source)

        // Play/pause, quality and the zoom buttons live inside the player view's controller
        // layout, so they are looked up on playerView instead of on the root view.
        playerView.findViewById<View>(R.id.exo_play_pause).setOnClickListener(this)
        btnVolume.setOnClickListener(this)
        playerView.findViewById<View>(R.id.qualityButton).setOnClickListener(this)
        playerView.findViewById<View>(R.id.btn_zoom_up).setOnClickListener(this)
        playerView.findViewById<View>(R.id.btn_zoom_down).setOnClickListener(this)
        btnNextSource.setOnClickListener(this)

        // Tints the buffering spinner white.
        pbBuffering.indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        // The controller auto-hides after 2 s and is shown once on open. The tooltip code later
        // changes this timeout to 0 and then to 5000.
        playerView.controllerShowTimeoutMs = 2000
        playerView.showController()

        btnFavorite = view.findViewById(R.id.btn_favorite)
        btnFavorite.setOnClickListener(this)

        // Called last, after every lateinit view is assigned, because presenter callbacks such as
        // setProgram read those fields.
        presenter.setPlayerView(playerView)
    }

    override fun onAttachPlayerToView(exoPlayer: ExoPlayer) {
        playerView.player = exoPlayer
    }

    override fun showValvoroLogo() {
        flValvoroLogoContainer.visibility = View.VISIBLE
        // Handler() binds to the calling thread's looper, so the logo is hidden 850 ms later on
        // that same thread.
        Handler().postDelayed({
            flValvoroLogoContainer.visibility = View.GONE
        }, 850)
    }

    override fun onResume() {
        super.onResume()
        // Reports visibility changes to the presenter.
        presenter.provideScreenResumed()
    }

    override fun onPause() {
        super.onPause()
        presenter.provideScreenPaused()
    }

    override fun onSetScale(scale: Float?) {
        // scale is force-unwrapped, so a null value throws a NullPointerException here.
        setScale(scale!!)
    }

    override fun setChannelLogo(logoUrl: String?) {
        // Returns without loading when the controller layout has no iv_logo view. Glide ties the
        // request to this fragment's lifecycle.
        val ivLogo = playerView.findViewById<ImageView>(R.id.iv_logo) ?: return
        Glide.with(this)
                .load(logoUrl)
                .into(ivLogo)
    }

    override fun setProgram(programModel: ProgramModel) {
        tvCurrent.text = programModel.current
        tvNext.text = programModel.next
        // The progress bar appears only once program data arrives, and nothing in this class hides
        // it again.
        pbCurrent.visibility = View.VISIBLE
        pbCurrent.progress = programModel.currentProgress
    }

    override fun showNextSourceButton(isShow: Boolean) {
        if (isShow) {
            btnNextSource.visibility = View.VISIBLE
        } else {
            btnNextSource.visibility = View.GONE
        }
    }

    override fun onNextSource() {
        // A switch started by the presenter passes false, while the button tap in onClick passes
        // true.
        playerContainerView?.onNextClick(false)
    }

    override fun setMute(isMuted: Boolean) {
        // Activated means sound is on, so it is the inverse of isMuted: for isMuted = true the
        // button is left not activated.
        btnVolume.isActivated = !isMuted
    }

    override fun onShowQualitySettings(isShow: Boolean) {
        if (isShow) {
            playerView.findViewById<View>(R.id.qualityButton).visibility = View.VISIBLE
        } else {
            playerView.findViewById<View>(R.id.qualityButton).visibility = View.GONE
        }
    }

    override fun showQualitySettings(currentQuality: StreamQuality) {
        val dialog = QualitySettingsDialog.newInstance(currentQuality)
        dialog.setListener(this)
        // fragmentManager is null while the fragment is detached, and then the dialog is not
        // shown. The fragment registered itself as the listener, so the choice comes back through
        // onQualityChange.
        fragmentManager?.let {
            dialog.show(
                    it,
                    QualitySettingsDialog.TAG
            )
        }
    }

    private fun setScale(progress: Float) {
        try {
            // Scales the video frame equally on both axes; for example, 1.2f enlarges it by 20%.
            // Any exception, including a null frame if the id is absent, is swallowed.
            val contentView = playerView.findViewById<AspectRatioFrameLayout>(R.id.exo_content_frame)
            contentView.scaleX = progress
            contentView.scaleY = progress
        } catch (e: Exception) {
            // scaling is best-effort, failures are ignored
        }
    }

    override fun updateBuffering(playbackState: Int) {
        // Only STATE_BUFFERING shows the spinner; the idle, ready and ended states all hide it.
        val isBuffering = playbackState == Player.STATE_BUFFERING
        pbBuffering.visibility = if (isBuffering) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View?) {
        // A null view or an unlisted id falls through and does nothing.
        when (v?.id) {
            R.id.exo_play_pause -> presenter.providePlayPauseClick()
            R.id.btn_volume -> presenter.provideVolumeClick()
            R.id.qualityButton -> presenter.provideQualityClick()
            R.id.btn_zoom_up -> presenter.provideZoomUpClick()
            R.id.btn_zoom_down -> presenter.provideZoomDownClick()
            // The host handles this tap directly, bypassing the presenter.
            R.id.btn_next_source -> playerContainerView?.onNextClick(true)
            R.id.btn_favorite -> presenter.provideFavoriteClick()
        }
    }

    override fun onQualityChange(quality: StreamQuality?) {
        // The chosen quality may be null and is passed on unchanged.
        presenter.provideQualityChanged(quality)
    }

    override fun setShowNextSourceTooltip(isShow: Boolean) {
        if (isShow) {
            // Any previous tooltip is dismissed before a new one is built, so at most one is
            // referenced at a time.
            nextSourceBalloon?.dismiss()
            nextSourceBalloon = null
            nextSourceBalloon = Balloon.Builder(requireContext())
                    .setArrowSize(24)
                    .setArrowOrientation(ArrowOrientation.BOTTOM)
                    .setMarginBottom(Utils.convertDpToPx(context, 14).toInt())
                    .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                    .setIsVisibleArrow(true)
                    .setText("Нажми, если возникли\nпроблемы с трансляцией!")
                    .setBackgroundColor(Color.WHITE)
                    .setTextColor(Color.BLACK)
                    .setDismissWhenClicked(true)
                    .setPadding(Utils.convertDpToPx(context, 2).toInt())
                    .setOnBalloonDismissListener {
                        // Dismissing the tooltip restores auto-hide, but at 5 s instead of the 2 s
                        // set in onViewCreated.
                        playerView.controllerShowTimeoutMs = 5000
                    }
                    .build()

            // The tooltip is shown 100 ms later on the calling thread's looper, above
            // btnNextSource.
            Handler().postDelayed({
                // keep the controller visible while the tooltip is shown
                playerView.controllerShowTimeoutMs = 0
                nextSourceBalloon?.showAlignTop(btnNextSource)
            }, 100)
        } else {
            // If the delayed show has not run yet when the tooltip is hidden, its null-safe call
            // then finds no balloon and shows nothing.
            nextSourceBalloon?.dismiss()
            nextSourceBalloon = null
        }
    }

    override fun closeChannel() {
        // Finishes the whole hosting activity, not only this fragment.
        activity?.finish()
    }

    override fun setFavorite(isFavorite: Boolean) {
        // Activated marks the channel as a favorite.
        btnFavorite.isActivated = isFavorite
    }
}
