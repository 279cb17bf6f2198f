package net.mivorio.dev260045.app795559;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/** The station screens' ads: a banner in the content ad area, and an interstitial when one is ready. */
final class AdManager {
    private static final String BANNER_PLACEMENT_ID = "795559_260045_banner";
    private static final String INTERSTITIAL_PLACEMENT_ID = "795559_260045_interstitial";

    private static final FacebookBannerHelper bannerHelper = new FacebookBannerHelper(BANNER_PLACEMENT_ID);
    private static final FacebookInterstitialHelper interstitialHelper =
            new FacebookInterstitialHelper(INTERSTITIAL_PLACEMENT_ID);

    /** Set when a banner failed to load; no new banner is tried until {@link #resume()}. */
    private static boolean bannerFailed = false;

    private AdManager() {
    }

    /**
     * Loads a banner into the activity's content ad area (shown when it loads, hidden when it fails), then shows
     * the interstitial if one is ready or else starts loading one.
     */
    static void showBanner(Activity activity, final LinearLayout contentAdLayout) {
        if (contentAdLayout == null) {
            return;
        }
        if (bannerFailed || !bannerHelper.shouldShowBanner()) {
            contentAdLayout.setVisibility(View.GONE);
        } else {
            contentAdLayout.removeAllViews();
            View container = LayoutInflater.from(activity).inflate(bannerHelper.getLayoutId(), contentAdLayout, false);
            contentAdLayout.addView(container);
            bannerHelper.listener = new BannerHelperBase.Listener() {
                @Override
                public void onBannerLoaded() {
                    contentAdLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onBannerFailed(Activity activity, View container) {
                    bannerFailed = true;
                    contentAdLayout.removeAllViews();
                    contentAdLayout.setVisibility(View.GONE);
                }
            };
            bannerHelper.loadBanner(activity, container);
        }
        if (interstitialHelper.isEnabled()) {
            if (interstitialHelper.isReadyToShow(activity)) {
                interstitialHelper.showInterstitial(activity);
            } else {
                interstitialHelper.loadInterstitial(activity);
            }
        }
    }

    /** Lets the next {@link #showBanner} try again after a failed banner. */
    static void resume() {
        bannerFailed = false;
    }

    /** The activity's content ad area. */
    static LinearLayout findHeader(Activity activity) {
        return (LinearLayout) activity.findViewById(R.id.contentAdLayout);
    }

    /** The layout's width in dp (0 before layout). */
    static int getAdWidth(LinearLayout layout) {
        return Math.round(layout.getWidth() / layout.getResources().getDisplayMetrics().density);
    }
}
