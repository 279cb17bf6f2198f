/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads;

/** Forwards an interstitial controller's results to the interstitial's listener. */
public class i$1 implements d {
    private final i ad;

    public i$1(i ad) {
        this.ad = ad;
    }

    @Override
    public void a() {
        if (ad.g != null) {
            ad.g.a();
        }
    }

    @Override
    public void a(a_2 loaded) {
        ad.e = true;
        if (ad.g != null) {
            ad.g.a(ad);
        }
    }

    @Override
    public void a(a_2 failed, c error) {
        if (ad.g != null) {
            ad.g.a(ad, error);
        }
    }

    @Override
    public void s_() {
        if (ad.g != null) {
            ad.g.s_();
        }
    }
}
