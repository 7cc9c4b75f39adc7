// Stand-in for Yandex Mobile Ads' InstreamAdBreak: the type of the entries of an InstreamAdBreakQueue; Inroll is one.
package com.yandex.mobile.ads.instream;

public interface InstreamAdBreak {}
