/*
 * Checks AdManager's banner path and FacebookInterstitialHelper's readiness rules under
 * Robolectric. Ad loads end through the main looper, so each test idles that looper before
 * checking what a failed load left behind. The banner test needs AdManager.resume() between shows,
 * because a failure keeps later shows from adding a view. The interstitial test sets the helper's
 * loaded flag and ad field by hand, and writes the expiration straight into its shared
 * preferences.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ads with the ad SDK stand-in, whose every load ends in "no fill". */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void failedBannerLeavesTheLayoutHiddenAndEmptyUntilResume() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        activity.setContentView(layout);
        // resume() comes first, so the first show below is not held back by anything recorded
        // earlier.
        AdManager.resume();

        AdManager.showBanner(activity, layout);
        assertEquals(1, layout.getChildCount());
        assertNotNull(layout.findViewById(R.id.adView));
        // Idling runs the queued load failure, which hides the layout and removes the ad view that
        // showBanner had just added.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(0, layout.getChildCount());

        // After a failure, a further show adds no view until resume() is called again.
        AdManager.showBanner(activity, layout);
        assertEquals(0, layout.getChildCount());
        AdManager.resume();
        AdManager.showBanner(activity, layout);
        assertEquals(1, layout.getChildCount());
        // A null layout must be accepted; the test only needs this call not to throw.
        AdManager.showBanner(activity, null);
    }

    @Test
    public void interstitialIsReadyOnlyWhenLoadedAndNotExpired() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FacebookInterstitialHelper helper = new FacebookInterstitialHelper("test");
        assertFalse(helper.isReadyToShow(activity));

        assertTrue(helper.loadInterstitial(activity));
        // Starting a load is not enough: isReadyToShow stays false until both the loaded flag and
        // the ad's field below are set.
        assertFalse(helper.isReadyToShow(activity));
        assertTrue(helper.loadInterstitial(activity));
        helper.loaded = true;
        helper.interstitialAd.e = true;
        assertTrue(helper.isReadyToShow(activity));

        // An expiration one millisecond in the past makes the ad expired. The helper then drops
        // the ad and stores -1 as the expiration.
        activity.getSharedPreferences("net.mivorio.dev260045.app795559.fan_interstitial", Context.MODE_PRIVATE)
                .edit().putLong("fanInterstitialAdExpiration", System.currentTimeMillis() - 1).apply();
        assertFalse(helper.isReadyToShow(activity));
        assertNull(helper.interstitialAd);
        assertEquals(-1, activity.getSharedPreferences("net.mivorio.dev260045.app795559.fan_interstitial",
                Context.MODE_PRIVATE).getLong("fanInterstitialAdExpiration", 0));

        // A new load fails once the looper runs, and that failure clears both the ad and the
        // loaded flag.
        helper.loadInterstitial(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(helper.interstitialAd);
        assertFalse(helper.loaded);
    }
}
