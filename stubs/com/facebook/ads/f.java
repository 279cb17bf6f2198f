/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads;

/** Ad size. */
public class f {
    /** Banner, 50 dp high. */
    public static final f c = new f(-1, 50);
    /** Banner, 90 dp high. */
    public static final f d = new f(-1, 90);

    final int width;
    final int height;

    f(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
