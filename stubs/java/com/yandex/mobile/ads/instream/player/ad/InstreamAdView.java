// Stand-in for Yandex Mobile Ads' InstreamAdView: a plain FrameLayout that Inroll.play is given; it draws nothing.
package com.yandex.mobile.ads.instream.player.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class InstreamAdView extends FrameLayout {
    public InstreamAdView(Context context) { super(context); }

    public InstreamAdView(Context context, AttributeSet attrs) { super(context, attrs); }
}
