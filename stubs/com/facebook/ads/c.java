/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads;

/** An ad error: code and message. */
public class c {
    /** The error reported when an ad is shown before it has loaded. */
    public static final c e = new c(2001, "Internal Error");

    public final int i;
    public final String j;

    public c(int code, String message) {
        this.i = code;
        this.j = message;
    }
}
