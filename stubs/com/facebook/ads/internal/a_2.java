/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.c;
import com.facebook.ads.d;
import com.facebook.ads.f;
import com.facebook.ads.internal.q.b;
import com.facebook.ads.internal.q.g;

import java.util.EnumSet;

/** Ad load controller. There is no ad service: every load reports "no fill" on the main thread. */
public class a_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private d listener;

    public a_2(Context context, String placementId, int widthDp, b kind, g format, f size,
            boolean interstitial, EnumSet cacheFlags) {
    }

    /** Sets the listener that gets the load result. */
    public void a(d listener) {
        this.listener = listener;
    }

    /** Loads an ad: reports "no fill" unless the controller is destroyed first. */
    public void b() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(null, new c(1001, "No fill"));
                }
            }
        });
    }

    /** Shows the loaded ad; nothing is ever loaded here. */
    public void c() {
    }

    /** Stops the running load. */
    public void e() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Destroys the controller: no more reports. */
    public void a(boolean destroy) {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
