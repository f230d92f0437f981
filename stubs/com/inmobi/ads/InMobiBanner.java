// Stand-in for the InMobi ad SDK's banner view, which is not served here: a plain empty view that
// a layout can inflate. load() fetches and shows no ad.
package com.inmobi.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class InMobiBanner extends FrameLayout {

    public InMobiBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load() {
    }
}
