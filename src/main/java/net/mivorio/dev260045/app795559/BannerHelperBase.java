package net.mivorio.dev260045.app795559;

import android.app.Activity;
import android.view.View;

/** A banner ad source: the layout it fills and its load; the result goes to {@link #listener}. */
abstract class BannerHelperBase {
    /** Told when the banner has loaded or failed. */
    Listener listener;

    protected abstract boolean shouldShowBanner();

    /** The layout inflated into the content ad area before the load. */
    protected abstract int getLayoutId();

    /** Starts loading a banner into the inflated layout; true when a load was started. */
    protected abstract boolean loadBanner(Activity activity, View container);

    protected abstract void onActivityDestroyed(Activity activity);

    /** The result of a banner load. */
    interface Listener {
        void onBannerLoaded();

        void onBannerFailed(Activity activity, View container);
    }
}
