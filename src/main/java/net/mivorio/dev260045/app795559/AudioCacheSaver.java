/*
 * Saves one in-memory cache index to internal storage as a foreground IntentService.
 * onStartCommand puts the service in the foreground before each request is queued; onHandleIntent
 * then looks up the map by file name, writes it, reports the outcome over a local broadcast and
 * leaves the foreground. AudioCacheUpdater reuses write() and foregroundNotification(). The map
 * must already be stored through AudioCacheService under that file name, since a missing map
 * counts as an error.
 */
package net.mivorio.dev260045.app795559;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache holds for a file name to that index file in internal storage,
 * in the foreground, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "net.mivorio.dev260045.app795559.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "net.mivorio.dev260045.app795559.extra.";
    private static final int NOTIFICATION_ID = 2001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so the notification is up before the worker thread
        // starts the write.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // A missing map is turned into an IOException so it takes the same ERROR path and
            // broadcast as a failed write.
            if (map == null) {
                throw new IOException("No cache to save as " + fileName);
            }
            write(this, fileName, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a successful save of "cache.idx" sends the action ending in "SAVED" with
        // FILENAME "cache.idx".
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // True also removes the notification once this request has been reported.
        stopForeground(true);
    }

    /** Writes the map to the named index file of the app's internal storage. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            // Closing flushes the buffered bytes; an IOException from the flush also reaches the
            // caller.
            out.close();
        }
    }

    /** The notification of the cache's foreground services, on the "audio_cache" channel, which it creates. */
    static Notification foregroundNotification(Context context) {
        String name = context.getString(R.string.audio_manager_notification_channel);
        // Notification channels exist only from API 26; creating one with an existing id does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(name)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }
}
