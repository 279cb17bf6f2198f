/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads.internal.q;

import android.util.DisplayMetrics;

/** Screen helpers. */
public class i {
    /** The screen width in dp. */
    public static int a(DisplayMetrics metrics) {
        return Math.round(metrics.widthPixels / metrics.density);
    }
}
