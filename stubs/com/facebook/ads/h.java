/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads;

/** Cache flags of an interstitial load. */
public enum h {
    NONE
}
