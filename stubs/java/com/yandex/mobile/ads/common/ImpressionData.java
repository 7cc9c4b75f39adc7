// Stand-in for Yandex Mobile Ads' ImpressionData: only a type for the impression callbacks; the stand-ins pass null.
package com.yandex.mobile.ads.common;

public interface ImpressionData {}
