/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads.internal.r.d;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.internal.q.d;

/** Debug reports: written to the log. */
public class a {
    public static void a(d report, Context context) {
        Log.w("AudienceNetwork", report.toString());
    }
}
