package net.mivorio.dev260045.app795559;

import android.app.Activity;
import android.content.Context;

/** An interstitial ad source: load, ready check, show and release. */
abstract class InterstitialHelperBase {

    protected abstract boolean isEnabled();

    /** One of the {@link InterstitialLayouts} constants. */
    protected abstract int getLayoutId();

    /** Starts loading an interstitial; true when a load was started. */
    protected abstract boolean loadInterstitial(Activity activity);

    /** True when a loaded, unexpired interstitial can be shown. */
    protected abstract boolean isReadyToShow(Context context);

    /** Shows the loaded interstitial; true when it was shown. */
    protected abstract boolean showInterstitial(Activity activity);

    protected abstract void releaseAd();

    protected abstract void onActivityDestroyed(Activity activity);

    /** Called when any interstitial was closed; the app keeps nothing about it. */
    static void notifyInterstitialClosed() {
    }

    /** Called when this helper's interstitial was dismissed. */
    void onInterstitialDismissed() {
    }

    /** Called when this helper's interstitial failed to load. */
    void onInterstitialFailed() {
    }

    /** Called when this helper's interstitial was shown. */
    void onInterstitialShown(Context context) {
    }
}
