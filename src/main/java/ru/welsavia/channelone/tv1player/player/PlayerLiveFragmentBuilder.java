/*
 * Collects player fragment options as key-value pairs in one Bundle, then getResult hands that
 * Bundle to ValvoroTVPlayerFragment.createNewInstance. Each setter writes one key, and a later
 * call with the same key overwrites the earlier value. The same Bundle stays in use across
 * getResult calls until newBuilder replaces it, so call newBuilder before configuring another
 * fragment.
 */
package ru.welsavia.channelone.tv1player.player;

import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

@SuppressWarnings({
    "WeakerAccess",
    "checkstyle:methodcount"
})
public class PlayerLiveFragmentBuilder {
    protected Bundle bundle = new Bundle();

    // Replaces the bundle instead of clearing it, so a bundle already passed to createNewInstance
    // is left untouched.
    public void newBuilder(){bundle = new Bundle();}

    public void setCloseFragmentWhenExitPressed(boolean isCloseFragmentWhenExitPressed) {
        // Whatever reads this option must use this exact key, which does not match the method
        // name.
        bundle.putBoolean("arg_close_activity_when_negative", isCloseFragmentWhenExitPressed);
    }

    public void setIsTvPlayer(boolean isTvPlayer) {
        bundle.putBoolean("arg_is_tv", isTvPlayer);
    }

    public void setBackgroundColor(int color) {
        bundle.putInt("arg_background_color", color);
    }

    public void setCdnDomain(String cdnDomain) {
        bundle.putString("cdn_domain", cdnDomain);
    }

    public void isValvoroLogoVisible(boolean isVisible) {
        bundle.putBoolean("is_logo_visible", isVisible);
    }

    public void isProgressBarVisible(boolean isVisible) {
        bundle.putBoolean("is_progress_bar_visible", isVisible);
    }
    public void isPlayingInBackground(boolean isPlayingInBackground) {
        bundle.putBoolean("is_playing_in_background", isPlayingInBackground);
    }

    public void isProgramTitleVisible(boolean isVisible) {
        bundle.putBoolean("is_program_title_visible", isVisible);
    }


    public ValvoroTVPlayerFragment getResult() {
        return ValvoroTVPlayerFragment.createNewInstance(bundle);
    }

    public void buildWithRemoteConfig(@NonNull String remoteConfigUrl) {
        bundle.putString("arg_remote_config_url", remoteConfigUrl);
    }

    // putInt unboxes layoutResId, so a null argument throws NullPointerException; the bundle check
    // only skips the write when a subclass has set the field to null.
    public void addCustomControlsResource(@LayoutRes Integer layoutResId) {
        if (bundle != null) {
            bundle.putInt("arg_res_live_stream_controls", layoutResId);
        }
    }

    public void setTimezone(String timezone) {
        if (bundle != null) {
            bundle.putString("arg_timezone", timezone);
        }
    }

    public void playAfterInit(boolean playAfterInit) {
        if (bundle != null) {
            bundle.putBoolean("is_play_after_init", playAfterInit);
        }
    }

    public void setInitialBitrate(int bitrate) {
        if (bundle != null) {
            bundle.putInt("initial_bitrate", bitrate);
        }
    }


    // putBoolean unboxes the argument, so a null Boolean throws NullPointerException here.
    public void isSoftwareAdRender(Boolean isSoftwareAdRender){
        if(bundle!=null)
            bundle.putBoolean("is_software_ad_render", isSoftwareAdRender);
    }

    public void setVlight(String token) {
        if (bundle != null) {
            bundle.putString("access_token", token);
        }
    }
}
