/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads.internal.q;

/** Ad placement format. */
public enum g {
    INTERSTITIAL, BANNER
}
