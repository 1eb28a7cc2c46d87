/*
 * Keeps a map of downloaded audio items for the current file and coordinates the background
 * services that download files, load and save those maps, and apply finished downloads to maps of
 * files that are not current. Requests arrive through onStartCommand, a binder or direct calls
 * such as download, delete, load and unpin, and the work is handed to other services started with
 * intents, which report back through local broadcasts caught by the four inner receivers. The
 * receivers update the current map, a static registry of maps by file name, the pending-download
 * set and the active-download counter, then re-announce results as this service's own local
 * broadcasts. lastChangeTime, bumped by every status change, is compared with lastSaveTime to
 * decide when saveIfChanged starts a save, at points such as when the count of active downloads
 * drops to zero and on destroy.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio cache service expecting commands
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Prefix for this service's own command actions (action.*) and for the local broadcasts it
     * sends (broadcast.*).
     */
    private final static String ACTION_BASE = "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.";
    /**
     * Prepended to a file name to form the preferences key recording a file that the
     * merge-and-delete path has consumed or could not find; unpin skips such names.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Name of the private preferences file holding those not-found flags.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    
    /**
     * Prefix for every intent extra key exchanged with the helper services and with listeners of
     * this service's broadcasts.
     */
    private final static String EXTRA_BASE = "ae.mivotro.MisharyRashidAlafasymp3.extra.";

    /**
     * Handles results from the map loader: a plain load finishing for the current file, or a
     * merge-and-delete load requested by unpin for another file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                // MERGE_AND_DELETE is set in this class only by unpin; it decides which of the two
                // branches below handles the result.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_BASE + "MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    if (mergeAndDelete)
                    {
                        // A merge load of the current file is ignored, matching the check in
                        // unpin.
                        if (filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            // The loaded map is looked up in the static registry; if nothing is
                            // registered under the name, the whole result is dropped.
                            AudioCacheMap loadedCache = findCache(filename);
                            if (loadedCache != null)
                            {
                                if (loadedCache != null) {
                                    // The loaded map takes over both listeners and absorbs the
                                    // current map, then becomes the current one, so items tracked
                                    // so far stay tracked.
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = statusListener;
                                    if (loadedCache != cache && cache != null)
                                        loadedCache.absorb(cache);
                                    cache = loadedCache;

                                    // It is filed under the current name, so
                                    // findCache(currentFilename) now returns the merged map.
                                    register(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the merged file there is deleted in the
                                // background with a callback that takes no further action.
                                File f = getFileStreamPath(filename);
                                final String filepath = f.getAbsolutePath();
                                if (f.exists())
                                {
                                    // delete file from internal storage
                                   new FileDeleteTask(new AudioCacheDeleteCallback(AudioCacheService.this, filepath))
                                           .execute(filepath);
                                }


                                // Flagging the name as not found stops unpin from requesting this
                                // merge again, and dropping it from the registry stops findCache
                                // from handing out the old map.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && registry != null) {
                                    registry.remove(filename);
                                }

                                // Merging counts as a change, so the next saveIfChanged writes the
                                // current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        switchTo(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                // Cancels and errors are reported only for the load in progress; results for other
                // names are dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_BASE + "MERGE_AND_DELETE", false);
                // For a merge load, a missing file is flagged so unpin will not ask for it again,
                // and no error is broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_BASE + "MERGE_AND_DELETE", false);
                // Merge-load errors are silent; only an error for the load in progress is
                // re-broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

                return;
            }
        }
    }

    /**
     * Extra key naming the map file a download belongs to; download puts currentFilename here, and
     * the downloader receiver compares it with the current name.
     */
    private static String EXTRA_AUDIO_CACHE_FILENAME = "ae.mivotro.MisharyRashidAlafasymp3.extra.AUDIO_CACHE_FILENAME";

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for finished
     * downloads whose file is not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_BASE + "KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_BASE + "PATH");
                    // Autoplay is fired here as well when the intent carries the flag and a
                    // PendingIntent; a PendingIntent that was cancelled is skipped.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_BASE + "AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_BASE + "AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Only keys this instance holds as pending decrement activeDownloads, so each
                    // counted download is uncounted once through one of the result paths. A saved
                    // key that was not pending is still announced as downloaded, without touching
                    // the counter.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped when it empties, so null and empty mean the same
                            // thing and isPending copes with both.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // The counter is clamped at zero; at zero the map is saved if it changed
                        // and the foreground notification is removed. For example, two downloads
                        // give 2; the first result leaves 1 and the notification stays, the second
                        // brings it to 0.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save cache to disk
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // broadcast success event
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_BASE + "KEY");
                if (key != null && key.length() > 0) {
                    // Cancels from the updater only release the pending slot and the counter;
                    // nothing is re-broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save cache to disk
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_BASE + "KEY");
                if (key != null && key.length() > 0) {
                    // Same release as for a cancel; the error itself is not re-broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save cache to disk
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles downloader events. An event applies to this instance when its map file name equals
     * currentFilename or its URI is tracked in the current map; a finished download for any other
     * file is also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the extra is missing, so such events need the URI to be tracked in the
            // current map.
            boolean sameAsCurrent = filename != null && filename.equals(currentFilename);
            if ("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_BASE + "FROM_URI");
                if (uri != null && uri.length() > 0 && (sameAsCurrent || cache.isTracked(uri))) {

                    String path = intent.getStringExtra(EXTRA_BASE + "TO_PATH");

                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                    // The URI is recorded as pending here too; adding it again keeps one entry
                    // because pendingDownloads is a set.
                    markDownloading(uri);

                    broadcastDownloading(uri, path);
                }
            }
            if ("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_BASE + "FROM_URI");
                if (uri != null && uri.length() > 0 && (sameAsCurrent || cache.isTracked(uri))) {

                    String path = intent.getStringExtra(EXTRA_BASE + "TO_PATH");

                    cache.setAvailable(uri, true);
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_BASE + "AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_BASE + "AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // handled is taken before the key is removed from pendingDownloads below,
                    // since after removal isPending would return false.
                    boolean handled = (sameAsCurrent || isPending(uri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // DOWNLOADED goes out for every current-file or tracked download, pending or
                    // not.
                    broadcastDownloaded(uri, path);

                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save cache to disk
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // A download for another map file is started on AudioCacheUpdater with
                // SET_DOWNLOADED as a foreground service, carrying all original extras plus the
                // file name, key and path.
                if (!sameAsCurrent) {
                    String path = intent.getStringExtra(EXTRA_BASE + "TO_PATH");

                    // All three values must be non-empty, otherwise nothing is forwarded.
                    if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                        Intent serviceIntent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            serviceIntent.putExtras(intent.getExtras());
                        serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        serviceIntent.putExtra(EXTRA_BASE + "KEY", uri);
                        serviceIntent.putExtra(EXTRA_BASE + "PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }

                return;
            }
            if ("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_BASE + "FROM_URI");
                if (uri != null && uri.length() > 0 && (sameAsCurrent || cache.isTracked(uri))) {
                    long progress = intent.getLongExtra(EXTRA_BASE + "PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(EXTRA_BASE + "TOTAL_BYTES", 0);

                    String filePath = intent.getStringExtra(EXTRA_BASE + "TO_PATH");
                    // Only the last path segment is shown. For example, /data/audio/001.mp3 gives
                    // 001.mp3; a path with no slash, such as a\b.mp3, splits at the backslash to
                    // b.mp3; a bare name like 001.mp3 is used as is.
                    String fileName = "";
                    int separatorPosition = 0;
                    if (filePath != null) {
                        separatorPosition = filePath.lastIndexOf('/');
                        if (separatorPosition < 0)
                            separatorPosition = filePath.lastIndexOf('\\');
                        if (separatorPosition >= 0)
                            fileName = filePath.substring(separatorPosition + 1);
                        else
                            fileName = filePath;
                    }

                    // The shared builder is changed in place and reposted under the same id
                    // startForeground uses, so it replaces the foreground notification instead of
                    // adding another. The bar is determinate with total as its maximum.
                    Notification notification = notificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_BASE + "FROM_URI");
                if (uri != null && uri.length() > 0 && (sameAsCurrent || cache.isTracked(uri))) {
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                    // The pending slot and counter are released only when this instance counted
                    // the download or the file is current.
                    if (sameAsCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save cache to disk
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_BASE + "FROM_URI");
                if (uri != null && uri.length() > 0 && (sameAsCurrent || cache.isTracked(uri))) {
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);

                    // broadcast error
                    String message = intent.getStringExtra(EXTRA_BASE + "ERROR_MESSAGE");
                    // A downloader message is passed on with the key in FROM_URI, whereas
                    // broadcastError(String, String) puts it in FILE; without a message the
                    // generic error with an empty FILE is sent.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_BASE + "broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", message);
                        errorIntent.putExtra(EXTRA_BASE + "FROM_URI", uri);

                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    if (sameAsCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save cache to disk
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results of the map saver. Whatever the outcome, a result for savingFilename frees
     * the saving slot and starts loading pendingFilename if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                // Results for a name other than the save in progress are ignored.
                if (filename != null && filename.equals(savingFilename)) {

                    // lastSaveTime only moves on success, so after a cancel or an error
                    // hasChanged() stays true and the next saveIfChanged tries again. It is the
                    // time the save started, so changes made while it ran are saved next time.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives deletion results from the maps; the error message names the path that could not be
     * deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Each status change reported through this listener sets lastChangeTime, which hasChanged
     * compares with lastSaveTime, and is then announced as STATUS_CHANGE and passed on to
     * externalListener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(uri, status);

            // notify listener, if any
            if (externalListener != null)
                externalListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and cleared in
     * onDestroy; a null field means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Local broadcasts stay inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily by notificationBuilder() and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    private StatusListener externalListener;

    /**
     * Maps by file name, static and so shared by every instance of this service in the process;
     * created on the first register. A ConcurrentHashMap, so it tolerates access from several
     * threads.
     */
    private static Map<String, AudioCacheMap> registry;

    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built; statusListener is attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, deleteListener);

    /**
     * Empty means no current file; load then switches with absorb instead of saving first.
     */
    private String currentFilename = "";
    /**
     * loadingFilename and savingFilename name the one load and one save in progress and are empty
     * when idle; they start null and become empty when onCreate registers the matching receivers.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * Names a file to load once the running save ends; the saver receiver and loadFile clear it.
     */
    private String pendingFilename = "";

    /**
     * Wall-clock milliseconds: the last change, the start of the last successful save, and the
     * start of the save in progress. All start at 0, so a fresh instance reports no change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Downloads started with a foreground notification and not yet finished; kept at or above
     * zero.
     */
    private int activeDownloads;

    /**
     * Keys of downloads this instance is waiting on; null when empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Records the name under NOTFOUND_PREFIX in private preferences; apply writes asynchronously.
     * Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Created once on the audio_cache channel made in onCreate; callers set the content text on
     * this shared builder each time, so the last text set wins.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download; startForeground with the same id updates the one
     * notification rather than stacking new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * For example, a change at 5000 ms after a save that started at 4000 ms gives true; an equal
     * or older change gives false.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveCurrentFile(String filename) {
        // start the audio cache saver foreground service
        startSaver(filename, cache);
    }

    /**
     * Registers the current map under its name, then starts the saver; load calls this before
     * leaving a file, so that map stays reachable through findCache.
     */
    private void registerAndSave() {
        register(currentFilename, cache);

        saveCurrentFile(currentFilename);
    }

    /**
     * Creates the set on first use; adding a key twice keeps one entry.
     */
    private void markDownloading(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Starts a save of the current file only when something changed since the last successful
     * save; the empty-name and duplicate checks in startSaver still apply.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Only the file name travels in the intent; the map is placed in the static registry under
     * that name before the saver starts. A request for the name already saving is ignored, as are
     * empty names and a null map.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            register(filename, cache);

            serviceIntent.putExtra(EXTRA_BASE + "FILENAME", filename);

            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();

            // On Android O and later this starts the saver as a foreground service; earlier
            // versions use startService.
            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
        }
    }

    /**
     * The broadcast helpers below all send local broadcasts with an action under ACTION_BASE, the
     * default category and extras under EXTRA_BASE.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_BASE + "FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_BASE + "FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_BASE + "FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so receivers can turn it back with valueOf.
     */
    private void broadcastStatus(String uri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_BASE + "STATUS", status.name());
        intent.putExtra(EXTRA_BASE + "FILE", uri);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", message);
        intent.putExtra(EXTRA_BASE + "FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no file or message is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_BASE + "FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_BASE + "FROM_URI", fromUri);
        intent.putExtra(EXTRA_BASE + "TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_BASE + "FROM_URI", fromUri);
        intent.putExtra(EXTRA_BASE + "TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the file already exists and no overwrite was asked for.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_BASE + "FROM_URI", fromUri);
        intent.putExtra(EXTRA_BASE + "TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_BASE + "FROM_URI", fromUri);
        intent.putExtra(EXTRA_BASE + "TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader with plain startService. A request for the name already loading is
     * ignored, as are null and empty names, and a pending request for the same name counts as
     * satisfied.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);

            serviceIntent.putExtra(EXTRA_BASE + "FILENAME", filename);

            loadingFilename = filename;

            startService(serviceIntent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; the id matches the one
        // notificationBuilder uses. Low importance with no badge, lights or vibration keeps
        // progress updates quiet, and the channel is hidden on the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies the map; this rebuilds it when it is null or
        // AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // The null check keeps a receiver from being registered twice.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);

                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so results arriving from here on no longer reach this
        // instance.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFilename is cleared before the final saveIfChanged below, so a save still
            // running for the current file does not block it.
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // on destroy, save the cache if it changed
        saveIfChanged();

        // The map may remain in the static registry after this instance is gone, so its listeners
        // are detached to stop callbacks into a destroyed service.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null, the public accessors return their defaults.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap findCache(String filename) {
        return filename != null && filename.length() > 0 && registry != null ? registry.get(filename) : null;
    }

    public static void register(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (registry == null)
                registry = new ConcurrentHashMap<>();

            if (registry != null) {
                // ConcurrentHashMap does not accept null values, so a null map removes the entry
                // instead.
                if (cache != null)
                    registry.put(filename, cache);
                else
                    registry.remove(filename);
            }
        }
    }

    /**
     * With no registered map, the current map (with absorb) or an empty one stands in while the
     * loader runs, and LOADED later calls back here with absorb so the loaded map takes in
     * anything tracked meanwhile. With a registered map, that map is adopted and optionally
     * absorbs the current one.
     */
    private void switchTo(String filename, boolean absorb) {
        AudioCacheMap registeredCache = findCache(filename);
        if (registeredCache == null)
        {
            if (!absorb || cache == null)
                cache = new AudioCacheMap(1024, deleteListener);

            cache.statusListener = statusListener;

            // Registering before loading puts this map under the name, so findCache for it returns
            // this map while the loader runs.
            register(filename, cache);

            loadFile(filename);
        }
        else
        {
            // The listeners move to the adopted map so status changes and deletions keep reaching
            // this service.
            registeredCache.deleteListener = deleteListener;
            registeredCache.statusListener = statusListener;
            if (absorb && cache != null && registeredCache != cache)
                registeredCache.absorb(cache);
            cache = registeredCache;
        }

        // The current name changes in both branches, even while the loader is still running.
        currentFilename = filename;
    }

    /**
     * Reads the flag markNotFound writes; false for null or empty names or when no flag is stored.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
            }
        }
        return result;
    }

    /**
     * With a live instance the save runs directly; otherwise a SAVE_CACHE command with
     * ONLY_IF_CHANGED is sent through startService.
     */
    static void saveCache(Context context, AudioCacheService audioCache) {
        if (audioCache != null) {
            audioCache.saveIfChanged();
        }
        else {
            // invoke via start service for background saving
            Intent saveIntent = new Intent(ACTION_BASE + "action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra(EXTRA_BASE + "ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM are accepted but do nothing here.
        if (action.equals(ACTION_BASE + "action.START"))
        {
        }
        else if (action.equals(ACTION_BASE + "action.SAVE_CACHE"))
        {
            // save
            String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
            // A missing name falls back to the current file; if both are empty, startSaver ignores
            // the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }

            // Without ONLY_IF_CHANGED the save is unconditional.
            if (!intent.getBooleanExtra(EXTRA_BASE + "ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCurrentFile(filename);
            }
        }
        else if (action.equals(ACTION_BASE + "action.LOAD_CACHE"))
        {
            // load
            String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
            // Same fallback to the current file; loadFile ignores an empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }

            loadFile(filename);
        }
        else if (action.equals(ACTION_BASE + "action.SET_ITEM"))
        {
        }
        else if (action.equals(ACTION_BASE + "action.DOWNLOAD"))
        {
            download(intent.getStringExtra(EXTRA_BASE + "FROM_URI"),
                    intent.getBooleanExtra(EXTRA_BASE + "OVERWRITE", false),
                    intent.getBooleanExtra(EXTRA_BASE + "AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_BASE + "AUTOPLAY_INTENT"));
        }
        else if (action.equals(ACTION_BASE + "action.DELETE"))
        {
            delete(intent.getStringExtra(EXTRA_BASE + "FROM_URI"));
        }

        // START_NOT_STICKY: after killing the service the system does not recreate it unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Shorthand with no overwrite and no PendingIntent to fire on completion.
     */
    public final boolean download(String uri, boolean autoplay) {
        return download(uri, false, autoplay, null);
    }

    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // if already in queue, ignore this request
        if (isPending(key))
            return true;

        // A key already pending returned true above without a second download. Returns false for a
        // null map, a null or empty key, or when ConnectivityChecker reports offline; nothing is
        // queued then.
        if (cache != null && key != null && key.length() > 0) {
            if (!overwrite)
            {
                // Without overwrite, a cached item is reused only if its file still exists; a
                // cached entry whose file is gone falls through to a new download.
                if (cache.isCached(key))
                {
                    String filePath = cache.getPath(key);
                    File f = new File(filePath);
                    if (f.exists())
                    {
                        cache.setStatus(key, CacheItem.CacheStatus.READY);

                        // raise a local broadcast: already in cache
                        broadcastAlreadyInCache(key, filePath);
                        return true;
                    }
                }
            }

            // Start download
            if (ConnectivityChecker.isOnline()) {

                // Start download (with notification)
                Notification notification = notificationBuilder()
                        .setContentText("")
                        .build();
                // Counts this download and keeps the service in the foreground while it runs.
                showForegroundNotification(notification);

                // QUEUED holds until the downloader's DOWNLOADING event moves it on.
                cache.setStatus(key, CacheItem.CacheStatus.QUEUED);

                // create the directory, if necessary
                new File(cache.getDirectory()).mkdirs();

                // create a temporary file name
                String tempPath = cache.createTempPath(key);
                cache.setTempPath(key, tempPath);

                Intent serviceIntent = new Intent(this, FileDownloader.class);

                serviceIntent.putExtra(EXTRA_BASE + "FROM_URI", key);
                // The downloader gets the final path, not the temp path recorded in the map just
                // above.
                serviceIntent.putExtra(EXTRA_BASE + "TO_PATH", cache.getPath(key));
                serviceIntent.putExtra(EXTRA_BASE + "ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra(EXTRA_BASE + "AUTOPLAY", autoplay);
                // Tags the download with the current file, so its results go to this file's map,
                // or to the updater if another file is current by then.
                serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                serviceIntent.putExtra(EXTRA_BASE + "TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    serviceIntent.putExtra(EXTRA_BASE + "AUTOPLAY_INTENT", autoplayIntent);

                // The downloader always receives OVERWRITE false; this call's overwrite only
                // decided whether the cache check above ran.
                serviceIntent.putExtra(EXTRA_BASE + "OVERWRITE", false);

                // Unacceptable MIME types by default
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // HTML responses are listed as unacceptable for the downloader.
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra(EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The key is marked pending right after the downloader starts, so repeat requests
                // return early.
                startService(serviceIntent);

                // add the key to the list of pending downloads
                markDownloading(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the pending set and counter change later,
     * when the downloader reports CANCELLED.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(key);

            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent serviceIntent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                serviceIntent.putExtra(EXTRA_BASE + "FROM_URI", key);
                serviceIntent.putExtra(EXTRA_BASE + "TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Returns true for any cached key, even when the path is empty or the deletion is still
     * running; the outcome arrives later as DELETED or an ERROR broadcast.
     */
    public final boolean delete(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (cache.isCached(key)) {

                final String filePath = cache.getPath(key);
                if (filePath != null && filePath.length() > 0) {
                    File f = new File(filePath);

                    if (f.exists())
                    {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                // After a delete the item stays in the map, marked unavailable and
                                // READY.
                                if (success) {
                                    cache.setAvailable(key, false);

                                    cache.setStatus(key, CacheItem.CacheStatus.READY);

                                    broadcastDeleted(key, filePath);
                                } else {
                                    // broadcast message
                                    broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });

                        // delete the file
                        task.execute(filePath);
                    }
                    else
                    {
                        // A file already gone is treated as deleted, without a DELETED broadcast.
                        cache.setAvailable(key, false);

                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * The accessors below delegate to the current map and return defaults when it is null after
     * onDestroy: an empty item, NONE, -1, false or an empty string.
     */
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final int getProgress(String key) {
        return cache != null ? cache.getProgress(key) : -1;
    }

    public final boolean isTracked(String key) {
        return cache != null ? cache.isTracked(key) : false;
    }

    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setProgress(key, progress, status);
    }

    public final void setAvailable(String key, boolean available) {
        if (cache != null)
            cache.setAvailable(key, available);
    }

    /**
     * Asks the loader to load another file's map with MERGE_AND_DELETE; the loader receiver then
     * merges it into the current map and deletes the file. Names flagged not found, empty names
     * and the current file are skipped.
     */
    public final void unpin(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename))
        {
            Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            // do not use the current filename for loading, load the referenced filename
            serviceIntent.putExtra(EXTRA_BASE + "FILENAME",
                    filename);
            serviceIntent.putExtra(EXTRA_BASE + "MERGE_AND_DELETE", true);
            startService(serviceIntent);
        }
    }

    /**
     * Switches the current file. Loading the current name does nothing. With no current file the
     * current map is carried over by switchTo with absorb. Otherwise the current map is registered
     * and saved first, then switchTo without absorb adopts the registered map or starts a fresh
     * one and a loader. For example, with current a and load(b), the saver starts for a, then b's
     * map takes over.
     */
    public final void load(String filename) {
        // load this file:

        if (filename.length() > 0)
        {
            // With a null map the save step is skipped and the switch goes ahead directly.
            if (cache != null)
            {
                if (filename.equals(currentFilename))
                    return;

                // no current file: switch to the given file, absorbing the current cache
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }

                // register and save the current file into disk
                registerAndSave();
            }

            // switch cache, and load the file if necessary
            switchTo(filename, false);
        }
    }
}
