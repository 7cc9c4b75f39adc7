/*
 * Adds VAST members to the common settings: the render mode, tracking and processing listeners,
 * accepted file types, a URL handler and a supplier of overlay views.
 */
package ru.valvoro.ctc_android_adsdk.adSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.valvoro.models.FileType;

import tv.valvoro.ads.listeners.AdOverlayTrackingListener;
import tv.valvoro.ads.listeners.AdProcessingListener;

public interface VastSettings extends AdSettings {

    boolean isSoftwareRender();

    AdOverlayTrackingListener getVastTrackingListener();

    AdProcessingListener getVastProcessingListener();

    FileType[] getFileTypes();

    Function1<String, Unit> getShowUrlHandler();

    Function0<VastViewOverlay> getVastViewOverlayProducer();
}
