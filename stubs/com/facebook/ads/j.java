/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads;

/** Interstitial listener: adds the dismissed callback. */
public interface j extends d {
    void c();
}
