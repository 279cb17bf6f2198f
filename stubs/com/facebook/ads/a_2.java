/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads;

/** An ad (banner or interstitial). */
public interface a_2 {
}
