/*
 * Records a finished download in a cache index file. onHandleIntent takes the in-memory map from
 * AudioCacheService if it holds one, otherwise reads the file through AudioCacheLoader.read,
 * otherwise starts an empty map; it then marks the key as a downloaded, cached file and writes the
 * whole map back with AudioCacheSaver.write. The foreground notification is shared with
 * AudioCacheSaver and is removed after the broadcast.
 */
package net.mivorio.dev260045.app795559;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app795559.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED) in a cache index file other than the service's current one,
 * in the foreground, and broadcasts SAVED with the key, path and autoplay extras, or ERROR with the key.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "net.mivorio.dev260045.app795559.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "net.mivorio.dev260045.app795559.extra.";
    private static final int NOTIFICATION_ID = 2002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // Only a missing file starts a fresh map; any other read error goes on to the ERROR
            // broadcast.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the bare name is stored: a path "/x/cache/song.mp3" stores "song.mp3", and
            // getPath later rebuilds the absolute path from the map's cache directory.
            map.setPath(key, new File(path).getName());
            // Each setter replaces the whole entry from the current one, so the order of these
            // three calls does not change the stored result.
            map.setCached(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            broadcast = new Intent(BROADCAST + "SAVED");
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The autoplay PendingIntent is forwarded only when given, so receivers see null when
            // there is none.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
            // The ERROR broadcast carries only the key, with no path or autoplay extras.
            broadcast = new Intent(BROADCAST + "ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
