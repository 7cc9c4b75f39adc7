package ru.valvoro.tvis.interfaces;

import androidx.annotation.NonNull;

import ru.valvoro.tvis.models.Ad;

/**
 * Wrapper callbacks report unwrapping and InLine callbacks report playback. The InLine ad is null
 * when the view that reports has no ad prepared for it.
 */
public interface VastProcessingListener {

    void gotWrapperAd(final Ad.Wrapper ad, final String sessionId);

    void gotNoBannerWhileUnwrap(final Ad.Wrapper ad, final String sessionId);

    void gotErrorWhileUnwrap(final Ad.Wrapper ad, @NonNull final Throwable throwable, final String sessionId);

    void startPlayingAd(final Ad.InLine ad, final String sessionId);

    void endPlayingAd(final Ad.InLine ad, final String sessionId);

    void endProcessingAd(final Ad.InLine ad, final String sessionId);

    /**
     * The only callback that receives neither an ad nor a session id.
     */
    void gotErrorWhilePlay(@NonNull final Throwable throwable);
}
