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

/**
 * Asynchronously handles static lists of audio media tracks or playlists.
 */
public class Audio457859_PlaylistManager extends IntentService {

    /**
     * Matches the leading part of the action strings used by this service.
     */
    public static String getActionPrefix() {
        return "ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.";
    }

    /** In-memory playlist instance shared between requests. */
    private static Playlist playlist;

    /**
     * Instance of persistent source for playlists.
     * Kept as an instance field so that {@code onDestroy()} and {@code onStartCommand()}
     * can cancel it if need be.
     */
    private volatile Playlist.PlaylistFile file;

    /**
     * Instance of in-memory generator of rich tracks out of persistent string tokens.
     * Kept as an instance field so that {@code onDestroy()} and {@code onStartCommand()}
     * can cancel it if need be.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** In-memory status of any playlist-based task currently being executed or the last one before being switched off. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Broadcasts directly to local listeners within the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set to {@code true} once a cancel request has been received.
     * In itself, this field is not sufficient for task cancellations to be successful.
     * In order to be effective, it must be checked and taken action on.
     */
    private volatile boolean cancelled;

    public Audio457859_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super(Audio457859_PlaylistManager.class.getSimpleName());
    }

    /**
     * Loads a previously-saved {@link Playlist} from a persistent {@link Playlist.PlaylistFile}.
     * @param filename {@code String} name of the playlist file without any extensions.
     * @param maxAgeMillisecs How many milliseconds the playlist file can be old.
     *                        If this number is zero or negative, there's no age limit. Only positive values are checked.
     * @return Returns a {@link Playlist} object, unless there is an error instantiating it,
     * in which case this method returns {@code null}.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        file = new Playlist.PlaylistFile();
        if (file != null) {
            try {
                // Time is taken before reading, so the read's own duration does not add to the
                // age.
                long currentTime = System.currentTimeMillis();
                file.read(this, filename);
                // A cancelled read returns null and leaves the status as the caller set it; a
                // failed one reports ERROR_LOADING.
                if (!file.isCancelled() && file.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else if (!file.isCancelled()) {
                    long age = currentTime - file.timestamp;
                    // With maxAgeMillisecs of 86400000 (24 hours), a file written 90000000 ms ago
                    // is STALE and null is returned. A timestamp later than now gives a negative
                    // age, which counts as stale whenever a positive limit is set.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        p = file.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * @return Returns previously saved playlist status from {@link SharedPreferences}
     * or {@link PlaylistStatus#UNKNOWN} if none has been saved.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp;

        // This preference file name must match the one used in saveStatus.
        sp = context.getSharedPreferences("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // The stored name must match a PlaylistStatus constant, since valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Constructs and returns a load {@code Intent} for this service.
     * The playlist loaded with it never expires.
     * @param context         Caller operator.
     * @param audiofilePrefix File name used when saving the playlist file to permanent storage.
     * @return Returns an {@code Intent} object that can be sent to this service.
     */
    static Intent createLoadIntent(Context context, String audiofilePrefix) {
        Intent i = new Intent(
                "ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.action.LOAD",
                null,
                context,
                Audio457859_PlaylistManager.class);
        i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", audiofilePrefix);
        // A max age of 0 turns off the age check and replaces the 24-hour default that
        // onHandleIntent applies when the extra is absent.
        i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Sets the in-memory playlist instance.
     */
    static void setPlaylist(Playlist playlist) {
        // The static field is shared by all instances of the service and outlives each one while
        // the process lives.
        Audio457859_PlaylistManager.playlist = playlist;
    }

    /**
     * Saves a playlist to permanent storage.
     * @param playlist Object to be saved.
     * @param audiofilePrefixswith String prefix of the audio file referenced by the current
     *                             playlist, without any file extension.
     */
    private void savePlaylist(Playlist playlist, String audiofilePrefixswith) {
        // A null playlist or a null or empty prefix goes straight to ERROR_SAVING with an error
        // broadcast.
        if (playlist != null && audiofilePrefixswith != null && !"".equals(audiofilePrefixswith)) {
            setStatus(PlaylistStatus.SAVING);

            file = new Playlist.PlaylistFile(playlist);
            if (file != null) {
                try {
                    file.write(this, audiofilePrefixswith);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(audiofilePrefixswith);
                    // Returning here skips the error path below, which is reached only on invalid
                    // arguments or an IOException.
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(audiofilePrefixswith, null);
    }

    /**
     * Sets a new status on this manager and saves to {@link SharedPreferences}.
     * @param status New status for this manager.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted because the instance field is lost with each service instance,
        // while the static checks below read only SharedPreferences.
        saveStatus("STATUS", status);
    }

    /**
     * Lets listeners know that a playlist has been saved successfully.
     *
     * @param audiofilePrefix File name used to identify the playlist file saved to permanent storage.
     */
    private void broadcastPlaylistSaved(String audiofilePrefix) {
        Intent i = new Intent();
        i.setAction("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", audiofilePrefix);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Saves a playlist-based status persistently, so that
     * multiple instances of the manager can be aware of it
     * before sending a new instructional {@link Intent}.
     * @param key    String key to retrieve status.
     * @param status Status value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously and blocks; it is called from the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Lets listeners know that a playlist-based task has failed.
     *
     * @param audiofilePrefix File name used to identify the playlist file, or {@code null}.
     * @param playlistId      Identifier of the affected playlist, or {@code null}.
     */
    private void broadcastError(String audiofilePrefix, String playlistId) {
        Intent i = new Intent();
        i.setAction("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field carries the reason, so callers set the status before calling this
        // method.
        i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.STATUS", status.name());
        if (audiofilePrefix != null) {
            i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", audiofilePrefix);
        }
        if (playlistId != null) {
            i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Getter for in-memory static {@link Playlist} instance.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * @return Checks whether the saved status points to {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, so it works when no service instance is running.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Checks whether the status is either {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Checks whether the status is either {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast is local to the app process, and this must be set before any request is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the playlist file is left to finish; only reads and writes of other tasks
        // are flagged to cancel.
        if (status != PlaylistStatus.SAVING) {
            if (file != null) {
                if (file.isPending() || file.isRunning()) {
                    file.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename still
                // passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME");
                // Defaults to 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    if (!cancelled
                            && (file == null || !file.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // A null result reports PLAYLIST_NOT_LOADED with the status left by
                        // loadPlaylist, which is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // after a cancelled or failed read.
                        if (p != null) {
                            if (p != null) {
                                final Intent i = new Intent();
                                i.setAction("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast, so receivers
                                // that call getPlaylist get the new instance.
                                setPlaylist(p);
                                i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            final Intent i = new Intent();
                            i.setAction("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = getPlaylist();
                if (p != null) {
                    final String playlistId = p.id;
                    // All four resource ids must be supplied; 0 is not a valid resource id, and
                    // getStringArray throws for it.
                    final int filesResId = intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename passes this test and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        // Returning keeps an unexpanded playlist from being reported as expanded,
                        // or as failed, below.
                        return;
                    }
                    else if (p != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeTokens = res.getStringArray(trackTypesResId);
                                // The expander is built with only id and title, so the other
                                // metadata is copied from the loaded playlist.
                                expander.description = p.description;
                                expander.author = p.author;
                                expander.category = p.category;
                                expander.artwork = p.artwork;
                                p = expander
                                        .expand(files, titles, descriptions, trackTypeTokens)
                                        .build();
                            }
                            else {
                                p = null;
                            }
                        }
                        else {
                            p = null;
                        }
                    }

                    // Either p has been expanded successfully or it failed to expand.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(p);
                            i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast; if saving fails, the stored
                            // status becomes ERROR_SAVING and replaces EXPANDED.
                            savePlaylist(p, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again, and sets ERROR_SAVING if the playlist is null.
                savePlaylist(getPlaylist(), intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME"));
            }
            else if ("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent runs queued intents one at a time on a worker thread, so a cancel sent
        // there would only be seen after the task it targets had finished.
        if (intent != null) {
            if ("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Stays true for the rest of this instance; the volatile flag makes it visible to
                // the worker thread, which checks it after loading and before expanding.
                cancelled = true;
                if (file != null) {
                    file.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which repeats the cancellation, and queued
                // requests that have not started are dropped when the worker thread shuts down.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
