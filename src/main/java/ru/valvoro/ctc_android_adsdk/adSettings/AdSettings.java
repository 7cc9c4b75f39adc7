/*
 * Declares the configuration an ad player reads: listeners, session id, macro substitution maps,
 * creative quality, skippability, HTTP and slot length settings. The MRAID and VAST settings
 * interfaces extend it with members for their own format.
 */
package ru.valvoro.ctc_android_adsdk.adSettings;

import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.valvoro.interfaces.SlotLengthInterface;
import ru.valvoro.models.HttpClientSettings;

import tv.valvoro.ads.entries.CreativeQuality;
import tv.valvoro.ads.listeners.AdProcessingListener;
import tv.valvoro.ads.listeners.AdsBlockListener;

public interface AdSettings {

    @Nullable
    AdsBlockListener getAdsBlockListener();

    AdProcessingListener getAdProcessingListener();

    @Nullable String getSessionId();

    boolean isTvPlayer();

    boolean isMultiVastProcessing();

    Map<String, String> getValuesForBrackets();

    Map<String, String> getValuesForMustaches();

    @Nullable CreativeQuality getCreativeQuality();

    boolean isAdSkippable();

    /**
     * Returns a supplier rather than a view, so the container is only obtained when the caller
     * invokes it.
     */
    Function0<ViewGroup> getInlineView();

    HttpClientSettings getHttpClientSettings();

    SlotLengthInterface getSlotLengthInterface();

    /**
     * The confirmation receives a callback taking a Boolean, through which it reports its
     * decision; null means no confirmation has been set.
     */
    @Nullable Function1<Function1<? super Boolean, Unit>, Unit> getAdShowConfirmation();

    void setAdShowConfirmation(@Nullable Function1<Function1<? super Boolean, Unit>, Unit> showConfirmation);
}
