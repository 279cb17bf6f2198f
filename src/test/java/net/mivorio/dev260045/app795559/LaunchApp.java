/*
 * Starts a RadioServer and an AppHost around the application, builds the package's launch activity
 * and prints its shown texts. When a station is given, it finds that station's index in the class
 * array, clicks the matching row, builds the activity that was started, presses play, idles, and
 * prints the player state. After each step, idle sleeps and then calls host.run(). The last screen
 * is drawn into a bitmap and saved as a PNG, and the server is stopped in a finally block.
 */
package net.mivorio.dev260045.app795559;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import radio.RadioServer;

/**
 * Starts the program under Robolectric (not a test: surefire's default includes skip it):
 * {@code mvn -q test -Dtest=LaunchApp [-Dstation=RadioNNNNNN]}. Starts the stand-in radio server (port 8000 or the radio.port setting), launches
 * the manifest's launcher activity and prints its visible texts; with -Dstation it picks that station from the launcher's
 * list, presses play and prints the station screen's texts. The last screen is written to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchApp {

    /**
     * Static so that the static helpers can reach it; launch sets it before the first show, which
     * calls idle.
     */
    private static AppHost host;

    @Test
    public void launch() throws Exception {
        RadioServer server = RadioServer.start(RadioServer.configuredPort());
        try {
            Application context = RuntimeEnvironment.getApplication();
            host = new AppHost(context);
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity screen = show(launchIntent);

            // The empty default means only the launcher is shown.
            String station = System.getProperty("station", "");
            if (station.length() > 0) {
                // The row position is taken as the station's index in the class array; a name that
                // is not found fails early.
                int position = Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                        .indexOf(station);
                if (position < 0) {
                    throw new IllegalArgumentException("No station " + station + " in the launcher's list");
                }
                ListView list = (ListView) screen.findViewById(android.R.id.list);
                // The ListView keeps child views only for visible rows, so the child index is the
                // position minus the first visible position.
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                        list.getItemIdAtPosition(position));
                screen = show(shadowOf(screen).getNextStartedActivity());
                screen.findViewById(R.id.play).performClick();
                idle();
                // Reads the state from the audio service that the host holds.
                System.out.println("Player: " + host.audio.get().getPlaybackState());
                printTexts(screen);
            }

            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's size after layout; native graphics mode lets the
            // drawing reach real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target", "launch.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Starts the intent's activity, lets it settle and prints its texts. */
    private static Activity show(Intent intent) throws Exception {
        // Loads the component's class by name and passes the intent to buildActivity, so the
        // activity can read the intent's extras.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        printTexts(activity);
        return activity;
    }

    private static void idle() throws Exception {
        // About a second in total, in five 200 ms pauses, with host.run() after each pause.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(200);
            host.run();
        }
    }

    private static void printTexts(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Prints non-empty texts in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
