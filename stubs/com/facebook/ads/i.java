/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads;

import android.content.Context;

/**
 * Interstitial ad. The app drives its load itself through the public fields; the controller's results reach
 * the listener {@link #g} through {@code i$1}. (No nested class here: {@code i$1} is a top-level class.)
 */
public class i implements a_2 {
    /** The interstitial ad size. */
    public static final f a = new f(0, 0);

    public Context b;
    public String c_3;
    public com.facebook.ads.internal.a_2 d;
    /** True when an ad is loaded and not shown yet. */
    public boolean e;
    /** True while the ad is showing. */
    public boolean f_3;
    public j g;

    public i(Context context, String placementId) {
        this.b = context;
        this.c_3 = placementId;
    }
}
