/*
 * Hosts a horizontal ViewPager2 of channels for full-screen playback and shows AdMob or Yandex
 * interstitials when the presenter asks for them. The static startPlayer packs channels, the
 * selected position, stats, ad provider and first-channel ad tags into the intent.
 * providePresenter and onCreate read those extras back, and the presenter then drives this view
 * through setChannels, showAd, finishPlayer and closePlayer. Page swipes and back presses go to
 * the presenter. For the admob and yandex types, every showAd ends in presenter.provideAdShown,
 * whether the ad is dismissed, fails to show or was never loaded, so playback can go on.
 */
package tv.federal.ui.player.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.viewpager2.widget.ViewPager2

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import tv.federal.data.responses.Stats
import tv.federal.databinding.ActivityPlayerBinding
import tv.federal.domain.entities.AdsType
import tv.federal.domain.entities.IChannel
import tv.federal.online.R
import tv.federal.ui.base.activities.BaseActivity
import tv.federal.ui.player.adapters.PlayerContainerAdapter
import tv.federal.ui.player.models.IPlayerChannel
import tv.federal.ui.player.presenters.PlayerContainerPresenter
import tv.federal.ui.player.views.PlayerContainerView

class PlayerContainerActivity : BaseActivity(), PlayerContainerView {

    /**
     * Assigned in onCreate; every later use of binding assumes onCreate has already run.
     */
    private lateinit var binding: ActivityPlayerBinding
    /**
     * Nullable, so a setChannels call made while it is null skips the adapter update but still
     * moves the pager.
     */
    private var channelsAdapter: PlayerContainerAdapter? = null
    /**
     * A single instance, so the unregister and register calls in setChannels always act on the
     * same callback and it is never added twice.
     */
    private val channelChangedListener = ChannelChangedListener()
    /**
     * The regular AdMob ad, set by admobLoadedCallback. A reload replaces it; it is not cleared
     * after it is shown.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Loaded once in onCreate and never reloaded, so it can be shown at most once per activity.
     */
    private var interstitialAdBeforeFinishPlayer: InterstitialAd? = null
    /**
     * Held only between a successful load and its dismissal or failure to show; showYandexAd
     * treats null as "no ad ready".
     */
    private var yandexInterstitialAd: com.yandex.mobile.ads.interstitial.InterstitialAd? = null
    /**
     * Created in onCreate; onDestroy removes its listener and nulls it, and after that
     * loadYandexAd does nothing.
     */
    private var yandexInterstitialAdLoader: InterstitialAdLoader? = null
    /**
     * Null, or any value other than admob or yandex, turns off both ad loading and ad showing.
     */
    private var adsType: AdsType? = null

    @InjectPresenter
    lateinit var presenter: PlayerContainerPresenter

    /**
     * Rebuilds the presenter's inputs from the extras written by startPlayer. Channels and stats
     * are force-unwrapped, so a launch without them throws. The position defaults to 0, the ad
     * flag defaults to false, and the tags may be null.
     */
    @ProvidePresenter
    fun providePresenter(): PlayerContainerPresenter {
        val channels = intent.getParcelableArrayListExtra<IChannel>(KEY_CHANNELS)!!
        val channelPosition = intent.getIntExtra(KEY_SELECTED_CHANNEL_POSITION, 0)
        val stats = intent.getParcelableExtra<Stats>(KEY_STATS)!!
        val showFirstChannelAd = intent.getBooleanExtra(KEY_SHOW_FIRST_CHANNEL_AD, false)
        val firstChannelPreRollTag = intent.getStringExtra(KEY_FIRST_CHANNEL_PRE_ROLL_TAG)
        val firstChannelMidRollTags = intent.getStringArrayListExtra(KEY_FIRST_CHANNEL_MID_ROLL_TAGS)
        return PlayerContainerPresenter(
            channels, channelPosition, stats, showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // On load, the event listener is attached before the ad is stored. Dismissal or failure to
        // show clears the ad, notifies the presenter and starts the next load, so at most one
        // Yandex ad is held at a time.
        yandexInterstitialAdLoader = InterstitialAdLoader(this).apply {
            setAdLoadListener(object : InterstitialAdLoadListener {
                override fun onAdLoaded(ad: com.yandex.mobile.ads.interstitial.InterstitialAd) {
                    ad.setAdEventListener(object : InterstitialAdEventListener {
                        override fun onAdShown() {}

                        override fun onAdFailedToShow(error: com.yandex.mobile.ads.common.AdError) {
                            yandexInterstitialAd?.setAdEventListener(null)
                            yandexInterstitialAd = null
                            presenter.provideAdShown()
                            loadYandexAd()
                        }

                        override fun onAdDismissed() {
                            yandexInterstitialAd?.setAdEventListener(null)
                            yandexInterstitialAd = null
                            presenter.provideAdShown()
                            loadYandexAd()
                        }

                        override fun onAdClicked() {}

                        override fun onAdImpression(impressionData: ImpressionData?) {}
                    })
                    yandexInterstitialAd = ad
                }

                // A load failure is ignored and the ad stays null, so the next showYandexAd
                // reports the ad as shown at once and tries to load again.
                override fun onAdFailedToLoad(error: AdRequestError) {}
            })
        }

        // The safe cast gives null when the extra is missing or has another type, and that turns
        // ads off.
        adsType = (intent.getSerializableExtra(KEY_ADS_PROVIDER) as? AdsType)
        // Both ads are preloaded at creation so a later showAd can usually show one without
        // waiting; loadBeforeFinishPlayerAd loads an ad only for admob.
        adsType?.let {
            loadAd(it)
            loadBeforeFinishPlayerAd(it)
        }

        channelsAdapter = PlayerContainerAdapter(this)
        binding.vpChannels.adapter = channelsAdapter
        binding.vpChannels.orientation = ViewPager2.ORIENTATION_HORIZONTAL

        // Back is consumed here and handed to the presenter instead of finishing the activity
        // directly; the callback is tied to this activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                presenter.provideBackPressClick()
            }
        })
    }

    private fun loadAd(adsType: AdsType) {
        when (adsType) {
            AdsType.admob -> loadAdmobAd(getString(R.string.admob_interstitial_id), admobLoadedCallback)
            AdsType.yandex -> loadYandexAd()
            else -> {}
        }
    }

    /**
     * Applied on every resume, so the navigation bar is hidden again each time the activity
     * returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    /**
     * The Yandex branch ignores isPlayerPendingToFinish and shows the regular ad in both cases.
     */
    override fun showAd(isPlayerPendingToFinish: Boolean) {
        when (adsType) {
            AdsType.admob -> showAdmobAd(interstitialAd, isPlayerPendingToFinish)
            AdsType.yandex -> showYandexAd()
            else -> {}
        }
    }

    override fun finishPlayer() {
        finish()
    }

    override fun closePlayer() {
        finish()
    }

    /**
     * Forwards the next-channel request; byUser lets the presenter tell user clicks from automatic
     * advances.
     */
    override fun onNextClick(byUser: Boolean) {
        presenter.provideNextClick(byUser)
    }

    override fun setChannels(
        channels: List<IPlayerChannel>,
        selectedChannelPosition: Int,
        showFirstChannelAd: Boolean,
        firstChannelPreRollTag: String?,
        firstChannelMidRollTags: java.util.ArrayList<String>?
    ) {
        // Passes the first-channel ad settings to the adapter, which alone decides how they apply
        // to the pages.
        channelsAdapter?.setChannels(
            channels, showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags
        )

        // The page listener is detached before the jump to the selected page, so a call like
        // setCurrentItem(3, false) does not come back as a selection change. It is attached again
        // in a post, after the pending pager work has run.
        binding.vpChannels.unregisterOnPageChangeCallback(channelChangedListener)
        binding.vpChannels.setCurrentItem(selectedChannelPosition, false)
        binding.vpChannels.post {
            binding.vpChannels.registerOnPageChangeCallback(channelChangedListener)
        }
    }

    /**
     * Nulls the regular AdMob ad and detaches and drops the Yandex loader and ad listeners, so
     * later Yandex callbacks no longer reach this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        interstitialAd = null
        yandexInterstitialAdLoader?.setAdLoadListener(null)
        yandexInterstitialAdLoader = null
        yandexInterstitialAd?.setAdEventListener(null)
        yandexInterstitialAd = null
    }

    /**
     * Loads an ad with a default request and handles only the success path. On failure nothing is
     * stored, and the show methods fall back to provideAdShown.
     */
    private fun loadAdmobAd(adUnitId: String, adLoadedCallback: (InterstitialAd) -> Unit) {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            adUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    adLoadedCallback(interstitialAd)
                }
            }
        )
    }

    /**
     * Shared by every regular AdMob ad. Whether the ad is dismissed or fails to show, it notifies
     * the presenter and loads a replacement, which admobLoadedCallback then stores in
     * interstitialAd.
     */
    private val admobContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            presenter.provideAdShown()
            loadAdmobAd(getString(R.string.admob_interstitial_id), admobLoadedCallback)
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            presenter.provideAdShown()
            loadAdmobAd(getString(R.string.admob_interstitial_id), admobLoadedCallback)
        }
    }

    /**
     * Stores the loaded ad and attaches admobContentCallback, which closes the load, show, reload
     * cycle. It is first used in onCreate, after construction, so the order in which these
     * properties are declared does not matter.
     */
    private val admobLoadedCallback: (InterstitialAd) -> Unit = { ad ->
        interstitialAd = ad
        ad.fullScreenContentCallback = admobContentCallback
    }

    /**
     * The result arrives at the load listener set in onCreate; the call does nothing while the
     * loader is null.
     */
    private fun loadYandexAd() {
        val adRequestConfiguration =
            AdRequestConfiguration.Builder(getString(R.string.yandex_interstitial_id)).build()
        yandexInterstitialAdLoader?.loadAd(adRequestConfiguration)
    }

    /**
     * Uses its own ad unit id. Its callback notifies the presenter but starts no reload.
     */
    private fun loadBeforeFinishPlayerAd(adsType: AdsType) {
        when (adsType) {
            AdsType.admob -> loadAdmobAd(getString(R.string.admob_interstitial_id_before_player_finish)) {
                interstitialAdBeforeFinishPlayer = it
                interstitialAdBeforeFinishPlayer?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        presenter.provideAdShown()
                    }

                    override fun onAdDismissedFullScreenContent() {
                        presenter.provideAdShown()
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * A pending finish takes priority: the regular ad is not used then, even if one is loaded. For
     * example, with isPlayerPendingToFinish true and no before-finish ad, provideAdShown is called
     * at once and nothing is loaded.
     */
    private fun showAdmobAd(interstitialAd: InterstitialAd?, isPlayerPendingToFinish: Boolean) {
        when {
            // The ad shown before the player closes is not reloaded afterwards
            isPlayerPendingToFinish -> if (interstitialAdBeforeFinishPlayer != null) {
                interstitialAdBeforeFinishPlayer?.show(this)
            } else {
                presenter.provideAdShown()
            }
            // The ad's admobContentCallback reports the result and starts the reload after the ad
            // closes.
            interstitialAd != null -> interstitialAd.show(this)
            else -> {
                // With no ad ready, the presenter is told right away so it is not left waiting,
                // and a new ad is requested for the next time.
                presenter.provideAdShown()
                loadAdmobAd(getString(R.string.admob_interstitial_id), admobLoadedCallback)
            }
        }
    }

    private fun showYandexAd() {
        when {
            yandexInterstitialAd != null -> yandexInterstitialAd?.show(this)
            else -> {
                presenter.provideAdShown()
                // For yandex, loadAd simply calls loadYandexAd.
                loadAd(AdsType.yandex)
            }
        }
    }

    /**
     * Reports each page selection to the presenter as the new channel position.
     */
    private inner class ChannelChangedListener : ViewPager2.OnPageChangeCallback() {

        override fun onPageSelected(position: Int) {
            presenter.provideSelectedChannelChanged(position)
        }
    }

    /**
     * Each key is shared by startPlayer and the readers in providePresenter and onCreate, and both
     * sides must use the same key.
     */
    companion object {
        private const val KEY_CHANNELS = "key_channels"
        private const val KEY_SELECTED_CHANNEL_POSITION = "key_selected_channel_position"
        private const val KEY_STATS = "key_stats"
        private const val KEY_ADS_PROVIDER = "key_ads_provider"
        private const val KEY_SHOW_FIRST_CHANNEL_AD = "key_show_first_channel_ad"
        private const val KEY_FIRST_CHANNEL_PRE_ROLL_TAG = "key_first_channel_pre_roll_tag"
        private const val KEY_FIRST_CHANNEL_MID_ROLL_TAGS = "key_first_channel_mid_roll_tags"

        /**
         * Builds the launch intent from the caller's context. adsType goes in as an extra that
         * onCreate reads back with a safe cast, so passing null disables ads.
         */
        @JvmStatic
        fun startPlayer(
            context: Context,
            channels: ArrayList<IChannel>,
            selectedChannelPosition: Int,
            stats: Stats,
            adsType: AdsType?,
            showFirstChannelAd: Boolean,
            firstChannelPreRollTag: String?,
            firstChannelMidRollTags: ArrayList<String>?
        ) {
            val intent = Intent(context, PlayerContainerActivity::class.java)
                .putParcelableArrayListExtra(KEY_CHANNELS, channels)
                .putExtra(KEY_SELECTED_CHANNEL_POSITION, selectedChannelPosition)
                .putExtra(KEY_STATS, stats)
                .putExtra(KEY_ADS_PROVIDER, adsType)
                .putExtra(KEY_SHOW_FIRST_CHANNEL_AD, showFirstChannelAd)
                .putExtra(KEY_FIRST_CHANNEL_PRE_ROLL_TAG, firstChannelPreRollTag)
                .putExtra(KEY_FIRST_CHANNEL_MID_ROLL_TAGS, firstChannelMidRollTags)
            context.startActivity(intent)
        }
    }
}
