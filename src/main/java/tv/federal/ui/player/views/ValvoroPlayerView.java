/*
 * Declares the player screen's pause and resume-by-channel-ID controls, plus its program, scale,
 * channel logo and next-source button display.
 */
package tv.federal.ui.player.views;

import tv.federal.ui.base.views.BasePlayerView;
import tv.federal.ui.player.models.ProgramModel;

public interface ValvoroPlayerView extends BasePlayerView {
    void pausePlayer();
    void resumePlayer(int channelID);
    void setProgram(ProgramModel programModel);
    @Override
    void onSetScale(Float scale);
    void onSetChannelLogo(String channelLogoUrl);
    void setNextSourceBtnVisibility(boolean isVisible);
}
