/*
 * Keeps one playlist's cache index, URL key to CacheItem, written and read whole with Java
 * serialization to a private app file. Every setter and path lookup goes through track, which
 * creates an entry on first use with a file name derived from the key and, past capacity, evicts
 * the least recently used entry and deletes its downloaded file under the external "audio" folder.
 * Instance methods lock on the map, except that setStatus calls its listener after releasing the
 * lock.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The audio cache index of one playlist: URL to CacheItem, kept in a private file. Holds at most capacity items;
 * the least recently used one goes first, its downloaded file with it.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, track adds the new entry and at once evicts it, because it is the only one;
     * nothing is ever kept in this map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Transient, so write does not store the listeners and a map returned by read has both set to
     * null until a caller sets them.
     */
    transient DeleteListener deleteListener;
    transient StatusListener statusListener;

    private final int capacity;
    /** In access order, so the first item is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    synchronized void write(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    /** Takes in the other map's items; they replace this map's items under the same keys. */
    synchronized void absorb(AudioCacheMap other) {
        // Both maps are locked so the other cannot change during the copy. putAll does no
        // eviction, so the map can hold more than capacity entries afterwards; each later new key
        // then evicts only one.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            String name = key.substring(key.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            item.fileName = String.format("%08x", key.hashCode()) + (dot >= 0 ? name.substring(dot).replaceAll("[^.\\w]", "") : "");
            items.put(key, item);
            if (items.size() > capacity) {
                // The entry just put sits last in access order, so the first key is an older entry
                // unless the map holds only the new one.
                String eldest = items.keySet().iterator().next();
                CacheItem removed = items.remove(eldest);
                // Entries never downloaded have no file to delete; for downloaded ones the
                // listener learns the path and whether delete succeeded.
                if (removed.downloaded) {
                    File file = new File(getDirectory(), removed.fileName);
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(eldest, file.getAbsolutePath(), success);
                    }
                }
            }
        }
        return item;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            track(key).status = status;
        }
        // The listener runs outside the lock, so it can call back into the map without holding it.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setAvailable(String key, boolean available) {
        track(key).downloaded = available;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized String getPath(String key) {
        // Asking for a path tracks the key, so it creates an entry and may evict another.
        return new File(getDirectory(), track(key).fileName).getAbsolutePath();
    }

    String getDirectory() {
        File dir = AudioApplication.context.getExternalFilesDir("audio");
        // getExternalFilesDir returns null when shared storage is unavailable; the directory is
        // then "".
        return dir != null ? dir.getAbsolutePath() : "";
    }

    String createTempPath(String key) {
        return getPath(key) + ".part";
    }

    synchronized void setTempPath(String key, String tempPath) {
        track(key).tempPath = tempPath;
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 marks a key the map does not track, without creating an entry.
        return item != null ? item.progress : -1;
    }

    synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    /**
     * Progress and status are set under two separate locks, so the status listener hears the
     * change only after the progress is stored.
     */
    void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized String getFileName(String key) {
        return track(key).fileName;
    }
}
