/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads;

/** Ad listener: clicked, loaded, error, impression logged. */
public interface d {
    void a();

    void a(a_2 ad);

    void a(a_2 ad, c error);

    void s_();
}
