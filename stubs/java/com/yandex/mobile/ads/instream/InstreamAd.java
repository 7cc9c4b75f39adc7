// Stand-in for Yandex Mobile Ads' InstreamAd: a loaded instream ad, built by a test from its inrolls.
package com.yandex.mobile.ads.instream;

import com.yandex.mobile.ads.instream.inroll.Inroll;
import java.util.List;

public class InstreamAd {
    private final List<Inroll> inrolls;

    public InstreamAd(Inroll... inrolls) { this.inrolls = List.of(inrolls); }

    public List<Inroll> getInrolls() { return inrolls; }
}
