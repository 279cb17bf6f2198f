package net.mivorio.dev260045.app795559;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the device does for the app under Robolectric, which only records started services: {@link #run()} hands every
 * started intent to a real service. The playlist managers get a fresh instance per intent whose onHandleIntent runs it;
 * AudioService is one instance, bound for the screens' START intent, that gets its intents in onStartCommand. The media
 * player plays any source for ten minutes.
 */
final class AppHost {
    private static final String P = "net.mivorio.dev260045.app795559.";

    final List<String> managerActions = new ArrayList<String>();
    final ServiceController<AudioService> audio;
    private final Application app;
    private int startId;

    AppHost(Application app) {
        this.app = app;
        // Robolectric's player needs media info for every source: here each lasts 600000 ms, ten
        // minutes, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(600000, 0);
            }
        });
        audio = Robolectric.buildService(AudioService.class).create();
        // Binding with exactly this START intent hands back the one AudioService instance, so the
        // screens and run() share it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    /** Runs the main looper and delivers the started service intents until none is left. */
    void run() throws Exception {
        // Idle before each take, since looper work may start more services; stop only when a pass
        // finds none left.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // Each delivery gets a new startId, as on a device.
                audio.get().onStartCommand(intent, 0, ++startId);
            } else {
                // Keeps only the text after the last dot, e.g. "a.b.START" gives "START".
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent()
                        .destroy();
            }
        }
    }
}
