/*
 * Adds MRAID members to the common ad settings: an ad state that can be read and written, the
 * placement type, a supplier of the activity context, handlers for video playback and URLs, and
 * the supported native features.
 */
package ru.valvoro.ctc_android_adsdk.adSettings;

import android.content.Context;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.valvoro.ctc_android_adsdk.mraid.mraidProperties.MraidState;
import ru.valvoro.ctc_android_adsdk.mraid.mraidProperties.PlacementType;
import ru.valvoro.ctc_android_adsdk.mraid.mraidProperties.SupportedNativeFeature;

public interface MraidSettings extends AdSettings {

    MraidState getAdState();

    void setAdState(@NonNull MraidState adState);

    PlacementType getPlacementType();

    Function0<Context> getActivityContext();

    Function1 getPlayVideoHandler();

    SupportedNativeFeature[] getSupportedFeature();

    Function1<String, Unit> getShowUrlHandler();
}
