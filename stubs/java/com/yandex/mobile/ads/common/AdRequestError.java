// Stand-in for Yandex Mobile Ads' AdRequestError: a code and a description; the loaders report code 3 "no fill".
package com.yandex.mobile.ads.common;

public class AdRequestError {
    public static final int CODE_NO_FILL = 3;
    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public static AdRequestError noFill() { return new AdRequestError(CODE_NO_FILL, "no fill"); }

    public int getCode() { return code; }

    public String getDescription() { return description; }
}
