/*
 * Runs on the IntentService worker thread: it takes the AudioItem, the asset folder and a
 * RingtoneManager type from the intent extras and has copy() write the track into the public
 * folder for that type. It then replaces any MediaStore audio row for the copied path with one
 * flagged for that type and makes it the default sound. Finally it sends a local broadcast whose
 * action ends in RINGTONE_SET, or ERROR when any step threw.
 */
package net.mivorio.dev260045.app795559;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public ringtone, notification or alarm folder and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the extra keys and by both result broadcast actions.
     */
    private static final String P = "net.mivorio.dev260045.app795559.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, a missing item or a live stream returns without any broadcast, so
        // listeners hear nothing in these cases.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        if (item == null || item.type.isLiveStream()) {
            return;
        }
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // This is -1 when the extra is missing; copy() then throws and the ERROR broadcast goes
        // out.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", -1);
        String result = P + "RINGTONE_SET";
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Deleting the row for the same path first keeps a repeated set of the same track from
            // leaving two rows for one file.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[] { file.getAbsolutePath() });
            Uri inserted = getContentResolver().insert(table, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
        } catch (Exception e) {
            // Exceptions from the copy, the resolver or RingtoneManager all end here, so the
            // broadcast is one of just two actions.
            result = P + "ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the item's bytes into the public folder of the sound type and returns the copy. */
    private File copy(AudioItem item, String folder, int type) throws Exception {
        // Only the three RingtoneManager types have a folder; any other value, such as the -1
        // default, throws before a file is created.
        String directory;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        // Assets are read from under the folder extra, file: URIs from their path, and anything
        // else over HTTP.
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else if (item.uri.startsWith("file:")) {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
        }
        // The nested finally blocks close the output first, and the input in every case, even when
        // opening the output throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
