package net.mivorio.dev260045.app795559;

import android.net.Uri;
import android.os.Environment;

import net.mivorio.dev260045.app795559.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: a CacheItem per track uri, and the directory its files are downloaded to.
 * Synchronized, because the maps are shared with the helper services' worker threads through
 * AudioCacheService.putCache/getCache. Listeners are called outside the lock.
 */
public class AudioCacheMap {

    /** Told when a merge deletes the other map's file for a track that this map keeps. */
    public interface DeleteListener {
        void onDelete(String from, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /** Sets the state, adding the track when it is new, and tells the status listener when the state changed. */
    public void setState(String uri, CacheState state) {
        CacheItem item;
        StatusListener listener;
        synchronized (this) {
            item = getItem(uri);
            items.put(uri, new CacheItem(item.progress, state, item.cached, item.fileName));
            listener = statusListener;
        }
        if (item.state != state && listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setCached(String uri, boolean cached) {
        CacheItem item = getItem(uri);
        items.put(uri, new CacheItem(item.progress, item.state, cached, item.fileName));
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = getItem(uri);
        items.put(uri, new CacheItem(progress, item.state, item.cached, item.fileName));
    }

    /** Sets the bare name of the track's file inside the cache directory. */
    public synchronized void setPath(String uri, String fileName) {
        CacheItem item = getItem(uri);
        items.put(uri, new CacheItem(item.progress, item.state, item.cached, fileName));
    }

    /** The absolute path of the track's file, or "" when it has none. */
    public synchronized String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        if (fileName.length() == 0) {
            return "";
        }
        return FileUtils.withTrailingSeparator(getCacheDir()) + fileName;
    }

    /** The directory the audio files are downloaded to, in the app's external cache. */
    public String getCacheDir() {
        return Environment.getExternalStorageDirectory() + "/Android/data/net.mivorio.dev260045.app795559/cache/";
    }

    /**
     * A new file name for the track: the uri's last path segment, with a counter before the extension
     * when a file or another track already has that name.
     */
    public synchronized String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String dir = FileUtils.withTrailingSeparator(getCacheDir());
        String candidate = name;
        for (int i = 1; isTaken(uri, candidate, dir); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    private boolean isTaken(String uri, String fileName, String dir) {
        if (new File(dir + fileName).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies in the other map's tracks that this one lacks. Where both keep a different file for a track,
     * this map's entry stays and the other file is deleted, which the delete listener hears of.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<String, CacheItem>(other.items);
        }
        Map<String, String> dropped = new LinkedHashMap<String, String>();
        DeleteListener listener;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                if (mine == null) {
                    items.put(entry.getKey(), their);
                } else if (mine.cached && their.cached && their.fileName.length() > 0
                        && !their.fileName.equals(mine.fileName)) {
                    dropped.put(entry.getKey(), their.fileName);
                }
            }
            listener = deleteListener;
        }
        String dir = FileUtils.withTrailingSeparator(getCacheDir());
        for (Map.Entry<String, String> entry : dropped.entrySet()) {
            File file = new File(dir + entry.getValue());
            if (file.exists()) {
                boolean success = file.delete();
                if (listener != null) {
                    listener.onDelete(entry.getKey(), file.getAbsolutePath(), success);
                }
            }
        }
    }

    /** Writes the index: the entry count, then per entry uri, file name, state name, cached flag and progress. */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
    }

    /** Reads an index written by write() into a new map without listeners. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            String fileName = in.readUTF();
            String state = in.readUTF();
            boolean cached = in.readBoolean();
            int progress = in.readInt();
            try {
                map.items.put(uri, new CacheItem(progress, CacheState.valueOf(state), cached, fileName));
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state " + state);
            }
        }
        return map;
    }
}
