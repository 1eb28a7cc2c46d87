/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent sends LOAD to loadPlaylist,
 * EXPAND to expandPlaylist with an optional savePlaylist, and SAVE to savePlaylist. Each step
 * records its PlaylistStatus both in the status field and in a private SharedPreferences file, so
 * the static getStatus helpers work without an instance. The static currentPlaylist passes the
 * playlist between steps: broadcasting a loaded or expanded playlist stores it there, and EXPAND
 * and SAVE read it. CANCEL is caught in onStartCommand before it is queued, and it sets flags that
 * onHandleIntent checks.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast35159_PlaylistManager extends IntentService {
    /**
     * Ends with a dot; dropping that last character gives the SharedPreferences file name used by
     * both getStatus and saveStatus.
     */
    private static final String PACKAGE_PREFIX = "ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than PACKAGE_PREFIX, so senders and receivers must use
     * these exact strings.
     */
    private static final String EXTRA_FILES_RES_ID = "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String KEY_PLAYLIST_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the read or write in progress so onStartCommand and onDestroy can cancel it from the
     * main thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance. It is set by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent in onStartCommand. Nothing in this class clears it, so it stays
     * true for the rest of this instance.
     */
    private volatile boolean cancelled;

    public Podcast35159_PlaylistManager() {
        super("Podcast35159_PlaylistManager");
    }

    // Method to load a playlist file
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistFile();

        Playlist playlist = null;

        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.read(this, filename);
                // If the open was cancelled, this returns null and leaves the status unchanged;
                // a failed open reports ERROR_LOADING.
                if (!playlistStore.isCancelled() && playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!playlistStore.isCancelled()) {
                    // With a 24-hour limit of 86,400,000 ms, a file stamped 25 hours ago has an
                    // age of 90,000,000 and is STALE. A future timestamp gives a negative age and
                    // is also STALE. A maxAgeMillis of 0 skips the check.
                    long playlistAge = now - playlistStore.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is converted. For a stale file this returns null, and
                        // onHandleIntent then broadcasts NOT_LOADED carrying the STALE status.
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist); // send playlist to the AudioService
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Method to build the expanded playlist from the string array resources named in the intent
    private Playlist expandPlaylist(Intent intent, Playlist playlist) {
        Playlist expandedPlaylist = null;

        Resources resources = this.getResources();
        if (resources != null) {
            // The caller guarantees that playlist is non-null. A null expander after this returns
            // null, and onHandleIntent reports it as ERROR_EXPANDING.
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (playlistExpander != null) {
                // All four array resource ids must be in the intent. A missing extra yields 0,
                // which is not a valid resource id.
                String[] files = (resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)));
                String[] titles = (resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)));
                String[] descriptions = (resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)));
                String[] trackTypes = (resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)));

                // Copies the source playlist's settings so the expanded playlist keeps them.
                playlistExpander.sourceId = playlist.sourceId;
                playlistExpander.adMessageTarget = playlist.adMessageTarget;
                playlistExpander.httpReferrer = playlist.httpReferrer;
                playlistExpander.mediaBaseUrl = playlist.mediaBaseUrl;

                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
        }

        return expandedPlaylist;
    }

    // Method to make a request to the PlaylistManager service to load a playlist
    static Intent createLoadIntent(Context context, String filename) {
        // Passes a max age of 0, so this load never reports STALE. An intent without the extra
        // falls back to the 24-hour default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast35159_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    // Return the status of playlist processing (loading, saving, expanding) from persistent storage
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_PLAYLIST_STATUS)) {
                // The stored string comes from saveStatus as an enum name(), so valueOf maps it
                // back. Any other string would make valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    // Helper method that returns true if playlist status is EXPANDING
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Helper method that returns true if playlist status is LOADING 0r EXPANDING
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Helper method that returns true if playlist status is SAVING 0r EXPANDING
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Helper method to set the value returned by getCurrentPlaylist without requiring an instance
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast35159_PlaylistManager.currentPlaylist = playlist;
    }

    // Helper method to return the playlist that was last loaded
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Method to write a playlist out to file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps the successful path from falling through to the
                    // ERROR_SAVING lines below.
                    return; // very important!
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create the broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any open playlist file
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            // Skipped while SAVING, so a write can finish. Otherwise a read that is pending or
            // running is marked cancelled.
            playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // Cancel the playlist expander
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a LOAD intent carries no max-age
        // extra.
        final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals replaces the status set by loadPlaylist with
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null result without a cancel leaves status as NOT_FOUND, STALE or
                            // ERROR_LOADING, and the broadcast carries it.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Takes a local copy of the static field so later changes to currentPlaylist don't
                // affect this expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, with the boolean extra true and no filename extra,
                    // "".equals(null) is false, so the flag is true. savePlaylist then rejects the
                    // null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // NB: the expansion can only be cancelled between the before and after calls to expandPlaylist()
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        playlist = expandPlaylist(intent, playlistToExpand);
                    }
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The order matters. The broadcast sets currentPlaylist before any
                            // save, and a failed save then overwrites EXPANDED with ERROR_SAVING.
                            AudioService.onPlaylistExpanded(playlist); // send playlist to the AudioService
                            broadcastPlaylistExpanded(playlist);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveAfterExpandingFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was last loaded or expanded. If there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No action - stops this IntentService
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread, so it can flag a load or expansion that onHandleIntent is
            // running at the same moment.
            cancelled = true;

            // Cancel open playlist file
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            // Cancel playlist expander
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping the service also calls onDestroy, which cancels again any store or expander
            // still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        // Keeps the in-memory copy used by the broadcasts in step with the persisted copy read by
        // getStatus.
        this.status = status;
        saveStatus(KEY_PLAYLIST_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1
            ), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously and returns a success flag, which is ignored here.
                prefsEditor.commit();
            }
        }
    }
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why loading failed, for example NOT_FOUND or STALE.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
