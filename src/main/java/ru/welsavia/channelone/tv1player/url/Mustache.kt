package ru.welsavia.channelone.tv1player.url

/**
 * Доступные mustache(фигурные скобочки) для AdFox ссылки
 */
enum class Mustache(val mustacheKey: String) {

    /**
     * Операционная система пользователя mobile для android, ios iphone -
     * для iphone/ipad
     */
    USER_OS_NAME("{{USER_OS_NAME}}"),

    /**
     * Custom CDN provider
     */
    CDN("{{CDN}}"),
    /**
     * The text substituted in templates is "{{CDN_DOMAIN}}", not the constant's name, so renaming
     * the constant leaves matching unchanged, while editing the key string changes which
     * placeholder is matched.
     */
    CUSTOM_CDN_DOMAIN("{{CDN_DOMAIN}}"),

    /**
     * String defining ad system.
     */
    AD_SYSTEM("{{AD_SYSTEM}}"),

    /**
     * Адрес потока. 
     */
    SRC_URL("{{SRC_URL}}"),

    /**
     * Код проекта в AdFox
     */
    PROJECT_ID("{{PROJECT_ID}}"),

    /**
     * Позиция таргетирования ad-wrapped баннера во времени внутри проигрываемого ролика( из ad wrapper)
     * в секундах
     */
    CLIENT_AD_SEC("{{CLIENT_AD_SEC}}"),

    /**
     * Тип шаблона :
     * * 'startvideo' рекламный пролог
     * * 'endvideo' рекламный эпилог
     * * 'pausead' пауза
     * * 'playervideo' реклама в плеере во время воспроизведения основного контента
     * * 'preloadvideo' parallel VPAID player loading
     */
    EVENT_NAME("{{EVENT_NAME}}"),

    /**
     * Если равно "inline" - реклама inline, если "wrapper" - wrapped
     */
    AD_WRAPPED("{{AD_WRAPPED}}"),

    /**
     * nid тг
     */
    SID("{{SID}}"),

    /**
     * Позиция таргетирования Ad баннера во времени внутри потока. 
     */
    CONTENT_SEC("{{CONTENT_SEC}}"),

    /**
     * Position count inside linear 
     */
    BLOCK_POS("{{BLOCK_POS}}"),

    /**
     * Device model
     */
    DEVICE_MODEL("{{DEVICE_MODEL}}"),

    /**
     * Click-URL. Must be used at <ClickThrough> in videoclicks.
     */
    AD_CLICK("{{AD_CLICK}}"),

    /**
     * Advertising id
     */
    UID("{{UID}}"),

    /**
     * Старший номер версии ОС пользователя
     */
    USER_OS_VER_MAJOR("{{USER_OS_VER_MAJOR}}"),

    /**
     * Младший номер версии ОС пользователя
     */
    USER_OS_VER_MINOR("{{USER_OS_VER_MINOR}}"),

    /**
     * Производителя устройства
     */
    DEVICE_VENDOR("{{DEVICE_VENDOR}}"),

    /**
     * Ad title
     */
    AD_TITLE("{{AD_TITLE}}"),

    /**
     * Id of the current season of the channel
     */
    SEASON_ID("{{SEASON_ID}}"),

    /**
     * Id of the current programme of the channel
     */
    PROGRAMME_ID("{{PROGRAMME_ID}}"),

    /**
     * First ad VAST URL
     */
    VAST_URL("{{VAST_URL}}"),

    /**
     * Second ad VAST URL
     */
    VAST_URL2("{{VAST_URL2}}"),


    /**
     * Ссылка на медиа-файл креатива. Могла быть указана в атрибутах тегов <MediaFile> и <HTMLResource>.
     * В случае, если в VAST-ответе могло повториться несколько тегов <MediaFile>,
     * {{CREATIVE_SRC_URL}} может содержать разделённые запятыми ссылки на все медиа-файлы.
     */
    CREATIVE_SRC_URL("{{CREATIVE_SRC_URL}}"),

    /**
     * У creative есть тип. Может быть одним из:
     * 'flash', 'video', 'html', 'image'.
     * Определение типа происходит во многом автоматически, — то есть тип определяется по
     * расширению файла и типу креатива, но если расширение можно определить лишь приблизительно,
     * {{CREATIVE_SRC_TYPE}} может содержать строку, не вошедшую в число перечисленных выше.
     */
    CREATIVE_SRC_TYPE("{{CREATIVE_SRC_TYPE}}"),

    /**
     * Идентификатор креатива.
     */
    CREATIVE_ID("{{CREATIVE_ID}}"),

    /**
     * Error code
     *
     * If VAST is empty, error code will be 1009.
     * If there is a problem with VAST, use standard errors
     * from IAB VAST specification
     * You should return:
     * 100 — XML Parsing error
     * 200 — Trafficking error. Player аreceived an ad type that it was not expecting and/or cannot display
     * 300 — Wrapper error
     * 400 — Inline element error
     * 401 — File not found,
     * 402 — Timeout
     * 403 — Ad Pod or Wrapper limit exceeded
     * 405 — General Linear error. Player was not able to display the Linear ad because of some undefined problem
     * 406 — No player-available Ad Pods left
     * 501 — Error finding _mediaFiles
     * 502 — Problem displaying _mediaFiles. Player cannot display any of the _mediaFiles
     *        (or cannot detect which _mediaFiles can be displayed) that were served
     * 503 — Problem fetching Ad
     */
    ERROR_ID("{{ERROR_ID}}"),

    /**
     * Short error description
     */
    ERROR_TITLE("{{ERROR_TITLE}}"),

    /**
     * Total stalling time of the content since the beginning or the previous
     * stand-alone advert inclusive in seconds
     */
    BUFFERING_SEC("{{BUFFERING_SEC}}"),

    /**
     * Total milliseconds of stalling the content/stream (sec inclusive) since the beginning or
     * the previous stand-alone advert
     */
    BUFFERING_MSEC("{{BUFFERING_MSEC}}"),

    /**
     * Current used media bit rate (bitrate from VAST)
     * in bit per sec
     */
    BITRATE("{{BITRATE}}"),

    /**
     * Set 1 if video/advert player is in full screen
     * mode, or 0 if in partial screen mode
     */
    IS_FULLSCREEN_MODE("{{IS_FULLSCREEN_MODE}}"),

    /**
     * It track end event of ad wrapper which was last by chain. Vast can have up to 4 wrappers
     * By default set to 1, set 0 if 2nd or 3rd vast url was played.
     */
    AD_FINAL("{{AD_FINAL}}"),

    /**
     * Pause seconds
     * * 0 if there is no pause
     * * 4 if there is a pause during the advert
     * * 2 if there is pause on AdHoc banner
     */
    PAUSE_SEC("{{PAUSE_SEC}}"),


    /**
     * 0 - not DRM content , 1 - DRM 
     */
    DRM("{{DRM}}"),

    /**
     * Currently using DRM verimatrix or widevine
     */
    DRM_SYSTEM_NAME("{{DRM_SYSTEM_NAME}}"),

    /**
     * How many ads are in a pod
     */
    AD_COUNT("{{AD_COUNT}}"),

    /**
     * How many times state = buffering count
     */
    BUFFERING_COUNT("{{BUFFERING_COUNT}}"),


    /**
     * Osmp devide type
     */
    TNS_DEVICE_TYPE("{{TNS_DEVICE_TYPE}}"),

    /**
     * Device type
     */
    DEVICE_TYPE("{{DEVICE_TYPE}}"),

    /**
     * Event timestamp in Unix time, sec
     */
    EVENT_TS("{{EVENT_TS}}"),

    /**
     * Event timestamp in Unix time ms
     */
    EVENT_TS_MSEC("{{EVENT_TS_MSEC}}"),

    /**
     * 1 — TG player big skip button clicked on AdHoc banner
     * 2 — TG adblock is detected and player skip Ad or Ad pod
     * Note: Be careful! Use only for ad image/video, and don`t use both cushions for one event.
     * Player not fires error and finish event             in tag
     */
    CLIENT_AD_BLOCK_SKIP("{{CLIENT_AD_BLOCK_SKIP}}"),

    /**
     * Version of SDK
     */
    SDK_VERSION("{{SDK_VERSION}}"),

    /**
     * Position in Ad
     *  0 - 25%
     *  1 - 50%
     *  2 - 75%
     *  3 - 100%
     *
     *  Last quarter/100%
     *  Use the last quarter(25%) by the content
     *  If the advert time is more than 2 minutes -
     *  use the last 30 seconds
     */
    AD_POSITION("{{AD_POSITION}}"),

    /**
     * Time between WrapperType.Error
     */
    CREATIVE_FROM_VAST_PARSE_TO_PLAY_MSEC("{{CREATIVE_FROM_VAST_PARSE_TO_PLAY_MSEC}}"),

    /**
     * Event type
     *  0 — error
     *  1 — request_vast
     *  2 — vast_parsed
     *  3 — play
     *  4 — start
     *  5 — first quartile
     *  6 — midpoint
     *  7 — third quartile
     *  8 — complete
     *  9 — skip
     *  10 — close linear
     *  11 — close
     *  12 — close no reason
     */
    EVENT_TYPE("{{EVENT_TYPE}}"),

    /**
     * Timestamp with a client time zone offset: Unix time (local)+ time zone UTC in minutes.
     * If the client device is on the Western time zone, it will have min<0 and the value will
     * not be equal to GMT as a player result.
     * Example:
     * (1551878404 — value that is calculated by player (Unix GMT time in sec) + "- 480" minutes
     * from the user`s device is being added automatically.
     */
    CLIENT_TIME_ZONE_OFFSET("{{CLIENT_TIME_ZONE_OFFSET}}"),

    /**
     * Stream posted time in sec
     */
    STREAM_TS("{{STREAM_TS}}"),

    /**
     * Stream posted time in MSEC
     */
    STREAM_TS_MSEC("{{STREAM_TS_MSEC}}"),

    /**
     * application_id
     */
    APPLICATION_ID("{{APPLICATION_ID}}"),

    /**
     * Crc sha256 from sdk config
     */
    CONFIG_CHECKSUM_SHA256("{{CONFIG_CHECKSUM_SHA256}}"),

    /**
     * Формат потока: mpeg dash/hls. Для VOD: vodHls/vodDash
     */
    STREAM_FORMAT("{{STREAM_FORMAT}}"),

    /**
     * Путь по которому играется контент (напр. "/hls/index.m3u8")
     */
    STREAM_PATH("{{STREAM_PATH}}"),

    /**
     * Ads ads.id
     */
    ADV_ID("{{AD_VID}}"),

    /**
     * 1 если просмотр запрещен из-за блекаута, иначе 0
     */
    WAS_BLACKOUTED("{{WAS_BLACKOUTED}}"),

    /**
     * 1 если просмотр запрещен из-за гео блокировки, иначе 0
     */
    WAS_GEOBLOCKED("{{WAS_GEOBLOCKED}}"),

    /**
     * random number from 0 to 4294967296
     */
    INSTANT_RAND_U32INT("{{INSTANT_RAND_U32INT}}"),

    /**
     * AdFox eid3 Собирает идентификатор AdFox eid3 в cookie формате uid2=value&lc=value&ts=value&rnd=value
     */
    ADFOX_EID3("{{ADFOX_EID3}}"),

    /**
     * Идентификатор плеера
     */
    PR("{{PR}}"),

    /**
     * Позиция таргетирования(в мс) во время блекаута(блокировки просмотра) авторизованным юзером(блокировка из-за подписки)
     * Иногда блекаут настает в тот момент, когда цикл рекламы уже запущен(это происходит когда мы получаем из vast блекаут,
     * но отдали уже другой контент). В этих случаях мы не можем получить адрес нового контента, поэтому прекращаем показ
     * в том месте, в котором запрещено его показывать
     */
    BLACKOUT_SEC("{{BLACKOUT_SEC}}"),

    /**
     * Список ошибок из очереди error_adv
     */
    ERROR_ADV("{{ERROR_ADV}}"),

    /**
     * Содержит в себе код программы из EPG для который смотрится контент
     */
    EPG_ID("{{EPG_ID}}"),

    /**
     * Выдает ссылку, по которой был получен плейлист
     */
    API_URL("{{API_URL}}"),

    /**
     * Содержит код ошибки для аналитики
     */
    INDIVIDUAL_ERROR_CODE("{{INDIVIDUAL_ERROR_CODE}}"),

    /**
     * Флаг, показывающий включен ли PiP
     */
    PIP("{{PIP}}"),

    /**
     * Идентификатор Adfox LPD
     *
     */
    LPD_ID("{{AF_LPDID}}"),

    /**
     * Идентификатор сессии
     */
    SESSION_ID("{{SESSION_ID}}"),

    /**
     * Photofix graph csid
     */
    INSTANT_RAND_U32INT_UNI("{{INSTANT_RAND_U32INT_UNI}}"),

    /**
     * Флаг, показывающий включены ли сабы
     */
    IS_SUBTITLES_ENABLED("{{IS_SUBTITLES_MODE}}"),

    /**
     * URL to request sdk config
     */
    SDK_CONFIG_URL("{{SDK_CONFIG_URL}}"),

    /**
     * Время от момента запуска начала инициализации плеера до старта запроса потока либо рекламы в этом же плеере
     * (рекламы prestitial или vast пролога. Используется только для первого объявления в сессии).
     */
    INIT_BEFORE_STREAM_OR_AD_REQUEST_MSEC("{{INIT_BEFORE_STREAM_OR_AD_REQUEST_MSEC}}"),

    /**
     * Время буферизации перед стартом потока / рекламы. Т.е. от первого States.BUFFER до первого States.PLAYING
     */
    STREAM_OR_AD_INITIAL_BEFFERING_MSEC("{{STREAM_OR_AD_INITIAL_BUFFERING_MSEC}}"),

    /**
     * Время, когда данный тег с маркером показался перед началом появления тега "begin" amc
     */
    AD_MARKUP_BEGIN_TS_MSEC("{{AD_MARKUP_BEGIN_TS_MSEC}}"),

    /**
     * VPAID BANNER ID
     */
    AD_CREATIVE_BANNER_ID("{{AD_CREATIVE_BANNER_ID}}"),

    /**
     * Sdk requests contractor_project_id to show/hide certain ads according
     * to contractor.
     */
    CONTRACTOR_PROJECT_ID("{{CONTRACTOR_PROJECT_ID}}"),

    /**
     * Sdk requests contractor_season_id to show/hide certain ads according
     * to contractor. Example: 1,2,3,4
     */
    CONTRACTOR_SEASON_ID("{{CONTRACTOR_SEASON_ID}}"),

    /**
     * Sdk requests contractor_category_id to show/hide certain ads according
     * to contractor. Example: 1,2,3,4/8
     */
    CONTRACTOR_CATEGORY_ID("{{CONTRACTOR_CATEGORY_ID}}"),

    /**
     * The episode id 12345-6
     */
    CONTRACTOR_EPISODE_ID("{{CONTRACTOR_EPISODE_ID}}"),

    /**
     * Витрина (после ":") канала 1 с которой произошло событие
     */
    VALVORO_SLUG("{{VITRINA_SLUG}}"),

    /**
     * Возраст юзера - для режима форсировать возраст(podbor_bot)
     */
    MEMBERS_AGE("{{MEMBERS_AGE}}"),

    /**
     * Пол юзера - для режима форсировать пол(podbor_bot)
     */
    MEMBERS_GENDER("{{MEMBERS_GENDER}}"),

    /**
     * Порядковый номер вызова функции загрузки рекламного банера.
     */
    AD_REQUEST_NUM("{{AD_REQUEST_NUM}}"),

    /**
     * Порядковый номер запрошеного банера в текущей посылке
     */
    CREATIVE_NUM("{{CREATIVE_NUM}}"),

    /**
     * No ad found shall return 1 or 0
     */
    NO_BANNER("{{IS_NOBANNER}}"),

    /**
     * Key text matches the constant name. Unlike UNKNOWN_MUSTACHE, whose key is a regex pattern,
     * these keys are literal placeholder strings.
     */
    AD_TRACKING_URL("{{AD_TRACKING_URL}}"),

    /**
     * Placeholder for an HTTP status code. The value is filled in by whatever code substitutes
     * this key.
     */
    AD_TRACKING_FAILED_HTTP_STATUS("{{AD_TRACKING_FAILED_HTTP_STATUS}}"),

    /**
     * Placeholder for a count. Like the other keys here, it has no meaning until a value is
     * substituted for it.
     */
    AD_TRACKING_FAILED_ERROR_COUNT("{{AD_TRACKING_FAILED_ERROR_COUNT}}"),

    /**
     * id приложения стримингового сервиса
     */
    STREAMING_SERVICE_APP_ID("{{STREAMING_SERVICE_APP_ID}}"),

    /**
     * Версия ОС + тип ОС вместе, например: ios 11.1, android 9, windows 7, tizen 3, webos 4.5
     */
    OS_NAME_AND_VERSION("{{OS_NAME_AND_VERSION}}"),

    /**
     * Любой неизвестный mustache(фигурные скобочки для значений которых мы не подставляем значения)
     */
    UNKNOWN_MUSTACHE("\\{\\{.*?\\}\\}");
}
