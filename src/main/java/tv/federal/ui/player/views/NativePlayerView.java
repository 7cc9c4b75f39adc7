/*
 * Lists the commands a player screen accepts from its presenter: attaching an ExoPlayer, logo and
 * program display, mute, quality settings, buffering, next-source controls and closing.
 * NativePlayerView$$State implements it to queue and forward each call.
 */
package tv.federal.ui.player.views;

import com.google.android.exoplayer2.ExoPlayer;

import tv.federal.data.models.StreamQuality;
import tv.federal.ui.base.views.BasePlayerView;
import tv.federal.ui.player.models.ProgramModel;

public interface NativePlayerView extends BasePlayerView {
    void onAttachPlayerToView(ExoPlayer exoPlayer);

    void showValvoroLogo();

    void setChannelLogo(String channelImage);

    void setProgram(ProgramModel program);

    void setMute(boolean mute);

    void onShowQualitySettings(boolean show);

    void showQualitySettings(StreamQuality currentQuality);

    void showNextSourceButton(boolean show);

    void onNextSource();

    void updateBuffering(int buffering);

    void setShowNextSourceTooltip(boolean show);

    void closeChannel();
}
