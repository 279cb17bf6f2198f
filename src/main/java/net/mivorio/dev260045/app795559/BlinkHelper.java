package net.mivorio.dev260045.app795559;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle every half second on the main thread, e.g. to blink the elapsed time while playback is paused. */
final class BlinkHelper {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkHelper(Runnable toggle) {
        this.toggle = toggle;
    }

    /** Begins blinking; calling it again while blinking just restarts the interval. */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    /** Ends blinking; the caller makes the view visible again. */
    void stop() {
        handler.removeCallbacks(tick);
    }
}
