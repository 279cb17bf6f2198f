/*
 * Drives SetRingtoneService directly with a one-track playlist item and checks what it does: the
 * broadcasts it sends back, the file it copies, the media row it inserts and the system sound
 * setting it writes. setUp registers a local receiver that records each result action. run()
 * builds the intent, handles it on the test thread, then idles the main looper so queued local
 * broadcasts reach that receiver. LegacyMediaStore, registered under the media authority, captures
 * the inserted row. A file track must end in a single RINGTONE_SET broadcast, a stream item must
 * send nothing, and a missing file or a call with ringtone type 3 must each send ERROR.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService copies a track into the public sound folder and makes it the default sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's action names and extra keys; the receiver strips it, so
     * results hold bare names such as RINGTONE_SET.
     */
    private static final String P = "net.mivorio.dev260045.app795559.SetRingtoneService.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Result actions in arrival order, as suffixes after P; tests compare its toString, so "[]"
     * means nothing was broadcast.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // broadcasts that carry the default category still match here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        results.add(intent.getAction().substring(P.length()));
                    }
                }, filter);
    }

    /**
     * Stands in for the MediaStore of the app's target SDK 28 (legacy storage), which takes a row by its DATA path;
     * Robolectric's own media provider follows scoped storage and refuses DATA.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Every inserted ContentValues, in insert order; the test reads the first one to check the
         * columns the service set.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new row count, so the first insert yields a URI ending in /1, which
            // the test then expects to find in the ringtone setting.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void run(String uri, String type, int ringtoneType) {
        // Builds a one-track playlist whose single item is titled Tone, so the service gets an
        // item carrying the fields a real playlist gives it, with the given type such as "url" or
        // "stream".
        AudioItem item = new Playlist.PlaylistExpander("Station", "Station")
                .expand(new String[] { uri }, new String[] { "Tone" }, new String[] { "" }, new String[] { type })
                .build().getItem(0);
        Intent intent = new Intent().putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", "Station")
                .putExtra(P + "RINGTONE_TYPE", ringtoneType);
        // onHandleIntent is called on the test thread rather than through startService, so the
        // service's work has finished when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so results stays empty until
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAFileTrackAsRingtone() throws Exception {
        File source = temp.newFile("tone.mp3");
        byte[] bytes = { 1, 2, 3, 4 };
        Files.write(source.toPath(), bytes);
        // Registering under the media authority makes inserts into MediaStore's external audio URI
        // land in this provider's rows.
        LegacyMediaStore media = Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        run("file://" + source.getAbsolutePath(), "url", RingtoneManager.TYPE_RINGTONE);
        assertEquals("[RINGTONE_SET]", results.toString());
        // The copy keeps the source file name and sits in the public Ringtones folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone.mp3");
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        ContentValues row = media.rows.get(0);
        assertEquals(copy.getAbsolutePath() + " Tone audio/mpeg true false", row.getAsString(MediaStore.MediaColumns.DATA)
                + " " + row.get(MediaStore.MediaColumns.TITLE) + " " + row.get(MediaStore.MediaColumns.MIME_TYPE)
                + " " + row.get(MediaStore.Audio.Media.IS_RINGTONE) + " " + row.get(MediaStore.Audio.Media.IS_ALARM));
        // Row id 1 from the first insert, appended to the external audio URI, becomes the default
        // ringtone, e.g. the external content URI followed by /1.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", Settings.System.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void liveStreamsAreSkippedAndFailuresReported() throws Exception {
        // A stream-typed item ends with no broadcast at all, neither a result nor an error.
        run("http://localhost:8000/1/stream", "stream", RingtoneManager.TYPE_ALARM);
        assertEquals("[]", results.toString());
        run("file:///no/such/tone.mp3", "url", RingtoneManager.TYPE_NOTIFICATION);
        File source = temp.newFile("ok.mp3");
        // An existing but empty file, requested with ringtone type 3, which matches none of
        // RingtoneManager's single type constants (1, 2 and 4).
        run("file://" + source.getAbsolutePath(), "url", 3);
        assertEquals("[ERROR, ERROR]", results.toString());
    }
}
