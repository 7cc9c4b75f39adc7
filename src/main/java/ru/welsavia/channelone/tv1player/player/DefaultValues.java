package ru.welsavia.channelone.tv1player.player;

import java.net.CookieManager;
import java.net.CookiePolicy;

public class DefaultValues {
    /**
     * Buffer sizes are in milliseconds of media; the minimum (4000) sits below the maximum (5000).
     */
    public static final int DEFAULT_VALVORO_MAX_BUFFER_TIME_SIZE = 5000;
    public static final int DEFAULT_VALVORO_BUFFER_FOR_PLAYBACK = 1500;
    public static final int DEFAULT_VALVORO_BUFFER_AFTER_REBUFFER = 3000;
    public static final int DEFAULT_VALVORO_MIN_BUFFER_TIME_SIZE = 4000;

    final static int DEFAULT_CONNECT_TIMEOUT = 10000;
    final static int DEFAULT_READ_TIMEOUT = 15000;

    /**
     * A single shared instance, so every user of this default sees the same cookie store.
     */
    final static CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();
    static {
        // Cookies are accepted only when set by the server that was actually contacted.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Время в милисекундах на которое показывается панель управления
     * без взаимодействия
     */
    final static long HIDE_PANEL_TIME_IN_MILLIS = 3000L;

    /**
     * Период обновления расписаний ограничений
     */
    public final static long DEFAULT_RESTRICTIONS_SCHEDULE_PERIOD = 60_000L; // 1 мин
    /**
     * Lower bound for the restrictions schedule period; 10 000 ms equals 10 seconds.
     */
    public final static long MIN_RESTRICTIONS_SCHEDULE_PERIOD = 10_000L; // 10 секунд

    /**
     * Таймаут посылки данных о midroll
     */
    public final static long DEFAULT_MIDROLL_TIMEOUT = 30*1000;

    /**
     * -1 serves as the default when no buffering mark is given.
     */
    public final static int DEFAULT_STREAM_BUFFERING_MARK = -1;

    public final static int DEFAULT_AD_SCHEDULE_REFRESH_PERIOD = 20000; // в милисекундах

    /**
     * How many failures of one ad tracking URL are counted before the failure is reported.
     */
    public final static int AD_TRACKING_FAILED_SENDING_FREQUENCY = 1;
}
