package ru.welsavia.channelone.tv1player.player;

import android.os.Bundle;

/**
 * Класс для создания фрагмента {@link ValvoroTVPlayerFragment}
 * Результатом можно заменить существующий в активтите фрагмент
 * или создать новый и показать его.
 */
class PlayerFragmentBuilder {

    /**
     * The key strings written here must match the keys ValvoroTVPlayerFragment reads, or settings
     * are silently ignored.
     */
    protected Bundle bundle = new Bundle();

    /**
     * Создает новый построитель
     */
    public void newBuilder(){
        // Starts from an empty Bundle so values set for a previous fragment don't carry over.
        bundle = new Bundle();
    }

    /**
     * Что делать при нажатии клавиши закрытия окна.
     */
    public void setCloseFragmentWhenExitPressed(boolean closeFragmentWhenExitPressed) {
        bundle.putBoolean("arg_close_activity_when_negative", closeFragmentWhenExitPressed);
    }

    /**
     * Указать что это TV устройство.
     */
    public void setIsTvPlayer(boolean isTvPlayer) {
        bundle.putBoolean("arg_is_tv", isTvPlayer);
    }

    /**
     * Указать цвет фона фрагмента
     */
    public void setBackgroundColor(int backgroundColor) {
        bundle.putInt("arg_background_color", backgroundColor);
    }

    public void setCdnDomain(String cdnDomain)
    {
        bundle.putString("cdn_domain", cdnDomain);
    }

    public void isValvoroLogoVisible(boolean isVisible) {
        bundle.putBoolean("is_logo_visible", isVisible);
    }

    public void isProgressBarVisible(boolean isVisible) {
        bundle.putBoolean("is_progress_bar_visible", isVisible);
    }

    /**
     * Проигрывание видео в фоновом режиме.
     */
    public void isPlayingInBackground(boolean isPlayingInBackground) {
        bundle.putBoolean("is_playing_in_background", isPlayingInBackground);
    }

    public void isProgramTitleVisible(boolean isVisible) {
        bundle.putBoolean("is_program_title_visible", isVisible);
    }

    /**
     * Settings not set on this builder are absent from the Bundle, leaving the fragment's own
     * defaults.
     */
    public ValvoroTVPlayerFragment getResult() {
        return ValvoroTVPlayerFragment.createNewInstance(bundle);
    }

}
