/*
 * Loads one interstitial at a time, tracks whether it finished loading, and keeps an expiry time
 * in shared preferences, so that an ad older than 45 minutes is thrown away rather than shown.
 * loadInterstitial releases the previous ad and clears its expiry, creates the new ad with a
 * listener, starts the load, and then writes now plus 45 minutes. isReadyToShow and
 * showInterstitial both check the loaded state and the expiry, and on failure they release the ad
 * and clear the stored time. The listener's close and error callbacks also release the ad, so
 * every load starts from a new object.
 */
package net.mivorio.dev260045.app795559;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.facebook.ads.internal.q.a;

import java.util.EnumSet;

public final class FacebookInterstitialHelper extends InterstitialHelperBase {
    private String adId = null;
    com.facebook.ads.i interstitialAd = null;
    /**
     * Set only by the listener's a(ad) callback for the current ad, and reset by releaseAd.
     */
    boolean loaded = false;
    
    /**
     * The static isExpired and clearExpiration repeat these two strings as literals, so the values
     * must stay identical.
     */
    private final String prefsName = "net.mivorio.dev260045.app795559.fan_interstitial";
    private final String expirationKey = "fanInterstitialAdExpiration";
    /**
     * 1000 * 60 * 45 = 2,700,000 ms.
     */
    private final long expirationMillis = 1000 * 60 * 45; // 45 minutes
    
    public FacebookInterstitialHelper(String facebookInterstitialId) {
        adId = facebookInterstitialId;
        new StringBuilder("FacebookInterstitialHelper - adID ").append(adId);
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    @Override
    protected final int getLayoutId() {
        return InterstitialLayouts.FACEBOOK;
    }

    @Override
    protected final boolean loadInterstitial(final Activity activity) {
        new StringBuilder("initializeInterstitial - activity is : ").append(activity);

        // A null activity leaves any current ad untouched.
        if (activity == null) {
            return false;
        }

        releaseAd();
        
        Context context = activity.getApplicationContext();
        // -1 means that no expiry is recorded, so isExpired returns false until the new time is
        // written below.
        clearExpiration(context);
        
        this.interstitialAd = new com.facebook.ads.i(activity, this.adId);
        if (this.interstitialAd != null) {
            this.interstitialAd.g = new com.facebook.ads.j() {
                
                
                @Override
                public final void a(com.facebook.ads.a_2 interstitialAd) {
                    // Load results from an ad that has since been released are ignored.
                    if (FacebookInterstitialHelper.this.interstitialAd != null && interstitialAd == FacebookInterstitialHelper.this.interstitialAd) {
                        FacebookInterstitialHelper.this.loaded = true;
                        "".equals(FacebookInterstitialHelper.this.adId);
                    }
                }
                
                @Override
                public final void s_() {
                    "".equals(FacebookInterstitialHelper.this.adId);
                }
                
                @Override
                public final void c() {
                    "".equals(FacebookInterstitialHelper.this.adId);

                    // After the ad is closed it is released, so a later show needs a new
                    // loadInterstitial.
                    FacebookInterstitialHelper.this.releaseAd();
                    
                    InterstitialHelperBase.notifyInterstitialClosed();
                    FacebookInterstitialHelper.this.onInterstitialDismissed();
                }
                
                @Override
                public final void a() {
                    "".equals(FacebookInterstitialHelper.this.adId);
                }
                
                @Override
                public final void a(com.facebook.ads.a_2 ad, com.facebook.ads.c error) {
                    new StringBuilder("Facebook onError - Ad failed to load. Code: ").append(error.i).append(" - ").append(error.j);
                    
                    "".equals(FacebookInterstitialHelper.this.adId);

                    // After an error, releaseAd nulls the ad and clears loaded, so isReadyToShow
                    // returns false.
                    FacebookInterstitialHelper.this.releaseAd();
                    
                    FacebookInterstitialHelper.this.onInterstitialFailed();
                }
            };
            
            // start loading the ad
            com.facebook.ads.i ad = this.interstitialAd;
            EnumSet cacheFlags = EnumSet.of(com.facebook.ads.h.NONE);
            // e is cleared before loading. isReadyToShow and showInterstitial require it along
            // with loaded.
            ad.e = false;
            // While f_3 is set, no load starts and the error is sent to the listener, whose
            // handler releases this ad.
            if (ad.f_3) {
                com.facebook.ads.internal.r.d.a.a(new com.facebook.ads.internal.q.d(a.NO_ADAPTER_ON_LOAD,
                        "interstitial load called while showing interstitial "), ad.b);
                if (ad.g != null) {
                    ad.g.a(ad, new com.facebook.ads.c(a.LOAD_CALLED_WHILE_SHOWING_INTERSTITIAL.v,
                            a.LOAD_CALLED_WHILE_SHOWING_INTERSTITIAL.w));
                }
            } else {
                // A previous a_2 object is passed false and dropped before a new one is built.
                if (ad.d != null) {
                    ad.d.a(false);
                    ad.d = null;
                }
                DisplayMetrics displayMetrics = ad.b.getResources().getDisplayMetrics();
                ad.d = new com.facebook.ads.internal.a_2(ad.b, ad.c_3,
                        com.facebook.ads.internal.q.i.a(displayMetrics), com.facebook.ads.internal.q.b.INTERSTITIAL,
                        com.facebook.ads.internal.q.g.INTERSTITIAL, com.facebook.ads.i.a, true, cacheFlags);
                ad.d.a(new com.facebook.ads.i$1(ad));
                ad.d.b();
            }
            
            // update expiration
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(expirationKey, System.currentTimeMillis() + expirationMillis);
            editor.apply();
        }

        // If the error callback ran synchronously above, releaseAd has nulled the field and this
        // returns false.
        return (this.interstitialAd != null);
    }

    @Override
    protected final boolean isReadyToShow(Context context) {
        new StringBuilder("isReadyToShowInterstitial - isAdLoaded is : ").append(this.interstitialAd != null && this.interstitialAd.e);
        new StringBuilder("isReadyToShowInterstitial - mLoaded is : ").append(this.loaded);
        new StringBuilder("isReadyToShowInterstitial - context is : ").append(context);
        if(this.interstitialAd != null) {
            // All three must hold. Otherwise the ad is discarded and the expiry cleared, so later
            // calls return false until a new load.
            if (this.loaded && this.interstitialAd.e && !isExpired(context)) {
                return true;
            } else {
                releaseAd();
                clearExpiration(context);
            }
        }

        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        new StringBuilder("showInterstitial - activity is : ").append(activity);

        boolean fbInterstitalShown = false;
        
        // The expiry is read through the application context, which matches the context used when
        // it was written.
        if (!isExpired(activity.getApplicationContext())) {
            if(this.interstitialAd != null && this.interstitialAd.e){
                new StringBuilder("showInterstitial - mInterstitial is : ").append(this.interstitialAd);
                com.facebook.ads.i ad = this.interstitialAd;
                if (!ad.e) {
                    if (ad.g != null) {
                        ad.g.a(ad, com.facebook.ads.c.e);
                    }
                } else {
                    ad.d.c();
                    // f_3 is set after c() runs, so any load on this object now goes to the error
                    // path.
                    ad.f_3 = true;
                    
                    // set loaded to false after the interstitial is shown
                    ad.e = false;
                    fbInterstitalShown = true;
                }
            }
            
            if (fbInterstitalShown) {
                // Reported only when c() was actually called.
                onInterstitialShown((Context) activity);
            }
        } else {
            // An expired ad is discarded without being shown, and false is returned.
            releaseAd();
            clearExpiration(activity.getApplicationContext());
        }
            
        return fbInterstitalShown;
    }

    @Override
    protected final void releaseAd() {
        if (this.interstitialAd != null) {
            com.facebook.ads.i ad = this.interstitialAd;
            if (ad.d != null) {
                // The a_2 object is passed true here, whereas a reload passes false.
                ad.d.a(true);
                ad.d = null;
            }
            this.interstitialAd = null;
        }

        // Reset even when no ad exists.
        this.loaded = false;
    }

    @Override
    protected final void onActivityDestroyed(Activity activity) {
        new StringBuilder("onActivityDestroyed - activty: ").append(activity);
        releaseAd();
    }

    
    private static boolean isExpired(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app795559.fan_interstitial", Context.MODE_PRIVATE);
        long expiration = prefs.getLong("fanInterstitialAdExpiration", -1);
        long now = System.currentTimeMillis();
        // The -1 sentinel never counts as expired. A stored time t expires only once now is
        // strictly later, for example t + 1.
        return (expiration > -1 && now > expiration);
    }
    
    private static void clearExpiration(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app795559.fan_interstitial", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("fanInterstitialAdExpiration", -1);
        editor.apply();
    }
}
