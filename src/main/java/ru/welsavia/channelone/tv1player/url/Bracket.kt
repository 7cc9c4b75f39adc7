package ru.welsavia.channelone.tv1player.url

/**
 * Доступные оболючки для AdFox ссылки
 */
enum class Bracket(val bracketKey: String) {
    /**
     * Время текущей позиции в видео.
     * Страница включает рекламу во время воспроизведения контента.
     * Значение должно быть задано в миллисекундах.
     */
    MEDIAPLAYHEAD("[MEDIAPLAYHEAD]"),

    /**
     * Время запроса рекламы. Чтобы не путать рекламные системы в случаях,
     * когда в крайне редких случаях происходит коллизия внутренних рекламных идентификаторов,
     * необходимо использовать данный макрос. В этом случае дублирования идентификаторов не произойдет.
     * Значение должно быть задано в виде Unix-time в миллисекундах.
     */
    TIMESTAMP("[TIMESTAMP]"),


    /**
     * Кэшбастинг. Произвольное сочетание цифр, необходимое для обхода кэширования.
     */
    CACHEBUSTING("[CACHEBUSTING]"),

    /**
     * IFA мобильного устройства.
     */
    IFA("[IFA]"),

    /**
     * Тип передаваемого идентификатора. При обращении устройства к AdFox по SSL подстановка
     * данного типа идентификатора является обязательной.
     */
    IFATYPE("[IFATYPE]"),

    /**
     * Содержимое заголовка User-Agent.
     */
    CLIENTUA("[CLIENTUA]"),

    /**
     * Домен, на котором размещен баннер.
     * При передаче URL (оболочка [PAGEURL]) данная оболочка является обязательной.
     */
    DOMAIN("[DOMAIN]"),

    /**
     * Адрес страницы, на которой размещен баннер. При отображении баннера/видеопролога
     * в мобильном приложении необходимо передавать ID (BundleID) приложения.
     */
    PAGEURL("[PAGEURL]"),

    /**
     * Значение ключа bundle (id приложения) на устройствах iOS.
     */
    APPBUNDLE("[APPBUNDLE]"),

    /**
     * Список разделенных запятыми значений, поддерживаемых плеером версий спецификации VAST.
     */
    VASTVERSIONS("[VASTVERSIONS]"),

    /**
     * Список разделенных запятыми значений, поддерживаемых плеером интерфейсов управления (API).
     */
    APIFRAMEWORKS("[APIFRAMEWORKS]"),

    /**
     * Значения ширины и высоты плеера перечисленные через [‘x'].
     */
    PLAYERSIZE("[PLAYERSIZE]"),

    /**
     * Производителя устройства. Например, “motorola”.
     */
    DEVICE_VENDOR("[DEVICE_VENDOR]"),

    /**
     * Модель устройство. Например, “milestone”.
     */
    DEVICE_MODEL("[DEVICE_MODEL]"),

    /**
     * Браузер пользователя.
     */
    USER_BROWSER("[USER_BROWSER]"),

    /**
     * Старший номер версии браузера пользователя.
     */
    USER_BROWSER_VER_MAJOR("[USER_BROWSER_VER_MAJOR]"),

    /**
     * Младший номер версии браузера пользователя.
     */
    USER_BROWSER_VER_MINOR("[USER_BROWSER_VER_MINOR]"),

    /**
     * Операционная система пользователя.
     */
    USER_OS_NAME("[USER_OS_NAME]"),

    /**
     * Старший номер версии ОС пользователя.
     */
    USER_OS_VER_MAJOR("[USER_OS_VER_MAJOR]"),

    /**
     * Младший номер версии ОС пользователя.
     */
    USER_OS_VER_MINOR("[USER_OS_VER_MINOR]"),


    /**
     * Key code that is used to expand player to fullscreen.
     */
    EXPAND_BUTTON_KEY_CODE("[EXPAND_BUTTON_KEY_CODE]"),

    /**
     * Version of SDK
     */
    SDK_VERSION("[SDK_VERSION]"),

    /**
     * Version of the interactive overlays' SDK (ru.valvoro.tvis)
     */
    TVIS_SDK_VERSION("[TVIS_SDK_VERSION]"),

    /**
     * Любой неизвестный bracket(скобочки для которых мы не подставляем значения)
     */
    UNKNOWN_BRACKET("\\[.*?\\]")
}
