package ru.valvoro.tvis.interfaces;

import androidx.annotation.NonNull;

import ru.valvoro.tvis.models.Ad;

/**
 * Wrapper callbacks report unwrapping and InLine callbacks report playback. Every parameter is
 * non-null.
 */
public interface VastProcessingListener {

    void gotWrapperAd(@NonNull final Ad.Wrapper ad, @NonNull final String url);

    void gotNoBannerWhileUnwrap(@NonNull final Ad.Wrapper ad, @NonNull final String url);

    void gotErrorWhileUnwrap(@NonNull final Ad.Wrapper ad, @NonNull final Throwable throwable, @NonNull final String url);

    void startPlayingAd(final Ad.InLine ad, @NonNull final String url);

    void endPlayingAd(final Ad.InLine ad, @NonNull final String url);

    void endProcessingAd(final Ad.InLine ad, @NonNull final String url);

    /**
     * The only callback that receives neither an ad nor a URL.
     */
    void gotErrorWhilePlay(@NonNull final Throwable throwable);
}
