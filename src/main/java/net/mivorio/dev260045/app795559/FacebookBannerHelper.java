/*
 * Places an ad view into the adHeader layout of a given container and passes the view's load and
 * error callbacks on to the base class listener. loadBanner stores the activity and container,
 * picks a size from the header width, adds the view under the R.id.adView id, registers this
 * object as its listener, and sets the view going. The error callback tears that view down and
 * reports failure with the stored activity and container. onActivityDestroyed finds the view again
 * through the activity's adHeader and disposes of it.
 */
package net.mivorio.dev260045.app795559;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class FacebookBannerHelper extends BannerHelperBase implements com.facebook.ads.d {
    private Activity activity = null;
    private String adId = null;
    private com.facebook.ads.g adView = null;
    private View container = null;

    public FacebookBannerHelper(String facebookBannerId) {
        adId = facebookBannerId;
        new StringBuilder("FacebookBannerHelper - adID ").append(adId);
    }

    @Override
    protected final boolean shouldShowBanner() {
        return true;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.facebook_audience_network_layout;
    }

    @Override
    protected final boolean loadBanner(Activity activity, View container) {
        boolean bannerInitialized = false;
        this.activity = activity;
        this.container = container;
        if (container != null) {
            LinearLayout adHeader = (LinearLayout) container.findViewById(R.id.adHeader);
            if (adHeader != null) {
                // f.c is the default. It is swapped for f.d only when the header reports a width
                // above 50; for example, 320 picks f.d, while 40, 0 or a missing header keeps f.c.
                com.facebook.ads.f adSize = com.facebook.ads.f.c;
                if (activity != null) {
                    LinearLayout headerView = AdManager.findHeader(activity);
                    if (headerView != null) {
                        int headerWidth = AdManager.getAdWidth(headerView);
                        if (headerWidth > 0) {
                            adSize = headerWidth <= 50 ? com.facebook.ads.f.c : com.facebook.ads.f.d;
                        }
                    }
                }
                this.adView = new com.facebook.ads.g(activity, this.adId, adSize);
                if (this.adView != null) {
                    this.adView.setId(R.id.adView);
                    adHeader.addView(this.adView);
                    // The listener is set before the controller is started below, so every
                    // callback reaches this object.
                    this.adView.setAdListener(this);
                    com.facebook.ads.g adView = this.adView;
                    // On the first call, b() runs on a_4 and b_3 is set. On later calls, e() and
                    // then b() run on the same a_4.
                    if (!adView.b_3) {
                        adView.a_4.b();
                        adView.b_3 = true;
                    } else if (adView.a_4 != null) {
                        com.facebook.ads.internal.a_2 controller = adView.a_4;
                        controller.e();
                        controller.b();
                    }
                    // True means only that the view was added. Whether it loads is reported later
                    // through a(ad) or a(ad, error).
                    bannerInitialized = true;
                }
            }
        }
        return bannerInitialized;
    }

    @Override
    protected final void onActivityDestroyed(Activity activity) {
        if (activity != null) {
            com.facebook.ads.g view = null;
            LinearLayout layout = null;
            if (activity != null) {
                layout = (LinearLayout) activity.findViewById(R.id.adHeader);
            }
            if (layout != null) {
                int count = layout.getChildCount();
                // If the layout holds several of these views, the last one found is the one
                // disposed of.
                for (int n = 0; n < count; ++n) {
                    View v = layout.getChildAt(n);
                    if (v instanceof com.facebook.ads.g) {
                        new StringBuilder("getBannerFromActivity: v is an instance of AdView ").append(v).append(n);
                        view = (com.facebook.ads.g) v;
                    }
                }
            }
            if (view != null) {
                com.facebook.ads.g container = view;
                if (container != null) {
                    container.removeAllViews();
                    container.a();
                }
            }
            // The stored activity is cleared only when it is the one being destroyed, so
            // destroying another activity keeps the current reference.
            if (activity == this.activity) {
                this.activity = null;
                new StringBuilder("onActivityDestroyed: activity = mActivity - ").append(activity);
            } else {
                new StringBuilder("onActivityDestroyed: mActivity is ").append(this.activity);
                new StringBuilder("onActivityDestroyed: activity is ").append(activity);
            }
        }
    }

    @Override
    public final void a() {
    }

    @Override
    public final void a(com.facebook.ads.a_2 ad) {
        // Callbacks are matched by identity, so a view that was replaced no longer notifies the
        // listener.
        if (ad == this.adView && this.listener != null) {
            this.listener.onBannerLoaded();
        }
    }

    @Override
    public final void a(com.facebook.ads.a_2 ad, com.facebook.ads.c error) {
        if (ad == this.adView) {
            new StringBuilder("Facebook onError - Ad failed to load. Code: ").append(error.i).append(" - ").append(error.j);
            if (this.adView != null) {
                // The failed view is disposed of and dropped, so the next loadBanner builds a new
                // one.
                this.adView.a();
                this.adView = null;
            }
            // Failure is reported only after loadBanner has stored a container, and it passes the
            // activity and container saved there.
            if (this.container != null) {
                if (this.listener != null) {
                    this.listener.onBannerFailed(this.activity, this.container);
                }
            }
        }
    }

    @Override
    public final void s_() {
    }
}
