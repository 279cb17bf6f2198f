/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads.internal.q;

/** Ad error types: code and message. */
public enum a {
    NO_ADAPTER_ON_LOAD(1002, "No adapter available on load"),
    LOAD_CALLED_WHILE_SHOWING_INTERSTITIAL(2005, "Load called while showing interstitial");

    public final int v;
    public final String w;

    a(int code, String message) {
        this.v = code;
        this.w = message;
    }
}
