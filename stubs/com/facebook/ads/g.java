/* Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: only the members the app calls. */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.EnumSet;

/** Banner ad view. Its controller reports "no fill" for every load. */
public class g extends LinearLayout implements a_2 {
    /** True once the first load was asked for. */
    public boolean b_3;
    /** The load controller; null once the view is destroyed. */
    public com.facebook.ads.internal.a_2 a_4;

    private d listener;

    public g(Context context, String placementId, f size) {
        super(context);
        a_4 = new com.facebook.ads.internal.a_2(context, placementId,
                com.facebook.ads.internal.q.i.a(context.getResources().getDisplayMetrics()),
                com.facebook.ads.internal.q.b.BANNER, com.facebook.ads.internal.q.g.BANNER, size, false,
                EnumSet.of(h.NONE));
        a_4.a(new d() {
            @Override
            public void a() {
                if (listener != null) {
                    listener.a();
                }
            }

            @Override
            public void a(a_2 ad) {
                if (listener != null) {
                    listener.a(g.this);
                }
            }

            @Override
            public void a(a_2 ad, c error) {
                if (listener != null) {
                    listener.a(g.this, error);
                }
            }

            @Override
            public void s_() {
                if (listener != null) {
                    listener.s_();
                }
            }
        });
    }

    public void setAdListener(d listener) {
        this.listener = listener;
    }

    /** Destroys the view: its controller stops reporting. */
    public void a() {
        if (a_4 != null) {
            a_4.a(true);
            a_4 = null;
        }
    }
}
