/*
 * Runs the podcast track list screen: a RecyclerView of episodes backed by a Playlist, an audio
 * playback service that plays them, an audio cache service that downloads them, and a playlist
 * manager service that loads, expands and saves the playlist JSON file. onStart binds both
 * services and registers four local broadcast receivers, and onStop saves, cancels background
 * work, unbinds and unregisters, so service references and receivers are live only between those
 * two calls. The playlist field is shared by every path: onCreate builds it from resource arrays,
 * or it is replaced when the manager broadcasts a loaded or expanded playlist, and it is then
 * handed to the audio service and the adapter. CacheSyncTask reconciles cache records with the
 * playlist after each service connection or cache load. Context menu, options menu and button
 * clicks turn user actions into service intents.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter that refreshTrackList creates is given this activity, so the adapter's
 * episode-click, context-menu and listener callbacks come back here, and view clicks arrive at
 * onClick, which branches on the view id.
 */
public class Podcast32732 extends AndromoActivity
implements
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.PlaylistAdapterListener,
        PlaylistAdapter.AdapterStatusListener,
        View.OnClickListener {
    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Values 1 to 3 serve both as the runtime-permission request code and as the sound type in
     * requestStorageAndSetSound, so onRequestPermissionsResult can tell from the code alone which
     * RingtoneManager type to set.
     */
    private static final int REQUEST_CODE_WRITE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_WRITE_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_CODE_SET_RINGTONE_FROM_TRACK = 50;

    /**
     * Context menu group ids. Each item's group names the action and its item id carries the row
     * position, and onContextItemSelected switches on the group.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Last text given to setStatusText; saved under "StatusText" and reapplied in onCreate after a
     * restart.
     */
    private String statusText;

    // Service connections
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop, so a non-null
     * value means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is set only by onServiceConnected, while serviceStarted is set before
     * bindService is called; checking both in onStart and onStop keeps a bind that is still
     * connecting from being issued twice and still lets onStop unbind it.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Taken from the binder on connect and set to null in onStop; every use checks for null
     * because broadcasts and menus can arrive while it is unbound.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All four receivers are registered with this local manager, so they only receive broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Cache sync
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected String getActivityTypeForAnalytics()  { return "Podcast"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast32732_activity_title); }

    /**
     * Track info dialog state. showTrackInfo fills these, onSaveInstanceState stores them,
     * onCreate restores them and onPrepareDialog renders them, so the dialog survives a recreation
     * without a new query.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, which onCreate treats
     * as a track info dialog in progress.
     */
    AudioItem infoItem;
    InfoTask infoTask;
    /**
     * URL of the last stream that returned no info; volatile, so a write made on one thread is
     * seen by reads on another.
     */
    volatile String lastFailedUrl;

    /**
     * True when the resource arrays mark the playlist as expandable; such a playlist is loaded
     * from and saved to its JSON file rather than built directly.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    // List
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh options item, kept only while the menu contains it; progressPending records a
     * spinner requested before the menu existed, and refreshNeeded decides whether
     * onCreateOptionsMenu keeps the item at all.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is open; cleared by its OK button and by cancel.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private AudioCacheStore selectedItem;

    // Used by progress-updater
    private SeekBar progressBar;
    /**
     * Looked up lazily by setCurrentTimeText and setStatusText; titleView and progressBar are set
     * to null in onStop so the next use finds the current view again.
     */
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * -1 means no station chosen yet; onCreate fills it from Stations.
     */
    int stationId = -1;
    /**
     * Sound request waiting on a permission or the settings screen: the request code (1 to 3) and
     * the row. -1 means none, and each exit path of the permission flow resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    /**
     * These flags gate the ringtone, notification and alarm actions in onContextItemSelected, the
     * share item in the context menu, and the share item in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * Same roles as serviceBound and serviceStarted, but for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Flipped on each blink run, so successive runs alternate between showing and hiding the
     * current time.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Static, so the download menu items are gated by one value shared across instances.
     */
    private static boolean downloadsEnabled;

    // Misc
    private Toast toast = null;
    /**
     * Screen rotation read in onCreate; stays -1 if no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Only updated by onToolbarSwatchReady when it receives a real swatch color.
     */
    private int toolbarColor;
    private int lastSeekPosition = -536870913;
    private int lastProgressPosition = -536870913;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode each time the screen
     * becomes visible.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the "AutoPlayTrack" launch extra; consumed once by the first of
     * onServiceConnected or refreshTrackList that can act on it, then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * The Blinker runs this runnable; each run toggles the current-time view between visible and
     * invisible.
     */
    private Blinker blinkHelper = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    // currentTimeView is found lazily and cleared in onStop, so the blink may run
                    // before or after it exists.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                (titleBlinkVisible) ?
                                        View.VISIBLE :
                                        View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    // Refreshes the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    // getPosition returns -1 when there is no position; the bar is still set, and
                    // the label shows 0:00 instead of a formatted time.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedules itself on the progress bar's queue one second later only while
                    // audio is playing, so the loop ends on the first run after playback stops or
                    // pauses.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Podcast32732.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch was found, and the previous toolbar color is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Binding to the audio service is where this screen's playlist and the service's playlist are
     * reconciled and where any pending auto-play actually starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; the null check below covers a cleared
            // reference.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistLoaded = false;

                // The service's playlist counts as loaded only if it exists and has at least one
                // track; an empty one is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    playlistLoaded = true;
                }

                if (playlistLoaded) {
                    // When the service already holds an equivalent playlist, its object is adopted
                    // so the current index and state shown here are the ones the service is using;
                    // a different playlist in the service is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Playlist exists in service; use it instead of
                        // the one we loaded from file
                        playlist = servicePlaylist;
                        // The player type value 2 is the one every play request from this screen
                        // sends.
                        audioService.playerType = 2;
                        audioService.setUpdateCache(true);
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist from service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdateCache(true);
                }

                // Cancelling the previous CacheSyncTask before starting a new one keeps at most
                // one reconciliation run active; a second start follows when the cache service
                // connects.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Auto-play waits for the service; a launch index takes precedence over
                // autoPlayFirst, and both are cleared so refreshTrackList does not start playback
                // again.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // The goto-current-track item's visibility depends on audioService, so the menu is
            // rebuilt now that it is set.
            supportInvalidateOptionsMenu();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service loads this screen's cache file and gives the adapter the cache
     * store it reads download status from.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared audio_cache.dat is unpinned and this screen's own cache file loaded;
            // onStart repeats the same pair when the service is already bound.
            cacheService.unpin("audio_cache.dat");
            cacheService.load("Podcast32732_cache.dat");

            // Cache updates are switched on only when the service is playing an equivalent
            // playlist, so status changes apply to the tracks listed here.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (playlist.isSameAs(servicePlaylist)) {
                    audioService.setUpdateCache(true);
                }
            }

            // The adapter may not exist yet if refreshTrackList has not run; in that case
            // refreshTrackList passes cacheService when it creates it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheStore(cacheService);
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();

            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter's cache store is detached so rows stop reading a store that is gone;
            // cacheService itself is only cleared in onStop.
            cacheBound = false;
            selectedItem = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheStore((AudioCacheStore) null);
            }
        }
    };

    /**
     * Builds the PendingIntent that download-and-play hands to the cache service. The flags are 0,
     * so if a PendingIntent with an equal intent and the same request code already exists, that
     * existing one is returned with its old extras. Callers therefore pass a fresh
     * PendingIntentIds.next() value to get a distinct one per request.
     */
    static PendingIntent createPlayPendingIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String trackTitle,
            int requestCode) {
        int flags = 0;

        PendingIntent pi = PendingIntent.getService(
                context,
                requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle),
                flags);

        return pi;
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type,
     * playlist id, manager prefix, optional title and a PendingIntent wrapping the manager's load
     * intent for the playlist JSON file.
     */
    private static Intent createPlayIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String trackTitle) {
        Intent i = new Intent(
                "ae.mivotro.MisharyRashidAlafasymp3.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        i.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX",
                trackIndex);
        i.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE",
                2);

        // A null playlist leaves out the playlist id; the other extras are still set.
        if (playlist != null) {
            i.putExtra(
                    "ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYLIST_ID",
                    playlist.id);
        }

        i.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast32732_PlaylistManager.getPrefix());

        // An empty or null title is left out rather than sent as an empty string.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            i.putExtra(
                    "ae.mivotro.MisharyRashidAlafasymp3.extra.TITLE",
                    trackTitle);
        }

        Intent loadIntent = Podcast32732_PlaylistManager.createLoadIntent(
                context,
                "Podcast32732_playlist.json");

        // A fresh request code from PendingIntentIds.next() keeps this load PendingIntent from
        // matching, and so reusing, one made for an earlier play intent.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context,
                PendingIntentIds.next(),
                loadIntent,
                0);

        i.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);

        return i;
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one, a missing file starts expansion, and an expansion error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            if ("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // True only when the service is bound and its playlist is null or equivalent to
                // ours; it is false when unbound or when the service holds another playlist, so
                // the service is not switched away from another screen's tracks.
                boolean onlyExamineCurrentPlaylist = true;

                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist))) {
                    onlyExamineCurrentPlaylist = false;
                }

                // The manager's playlist object replaces ours, so the current repeat mode and
                // playback order are read first and copied onto it.
                Playlist.RepeatMode playlistRepeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistPlaybackOrder =
                        getPlaybackOrder();

                Playlist currentPlaylist =
                        Podcast32732_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves the screen unchanged.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode =
                            playlistRepeatMode;
                    playlist.shuffleMode =
                            playlistPlaybackOrder;

                    // The service's current track and state are carried over before the list is
                    // redrawn and the playlist written back to its file.
                    syncWithServicePlaylist(playlist);

                    refreshTrackList();
                    savePlaylist();

                    if (onlyExamineCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // No saved file exists, so the playlist is expanded from resource arrays; the
                // spinner shown by expandPlaylist is hidden on EXPANDED or on ERROR_EXPANDING.
                expandPlaylist();
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                // Playlist expanded
                boolean onlyExamineCurrentPlaylist = true;

                // Same test as in the LOADED branch: false when unbound or when the service holds
                // a different playlist.
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist))) {
                    onlyExamineCurrentPlaylist = false;
                }

                Playlist.RepeatMode playlistRepeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistPlaybackOrder =
                        getPlaybackOrder();

                Playlist currentPlaylist =
                        Podcast32732_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode =
                            playlistRepeatMode;
                    playlist.shuffleMode =
                            playlistPlaybackOrder;

                    syncWithServicePlaylist(playlist);

                    // Unlike the LOADED branch, nothing is saved here; expandPlaylist asked the
                    // manager to save after expanding through SAVE_AFTER_EXPANDING.
                    refreshTrackList();

                    if (onlyExamineCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when no current playlist was found, so it cannot stay
                // spinning after a finished expansion.
                hideRefreshAction();
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                final String statusValue =
                        intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the STATUS extra must be one of the
                    // enum's names.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(
                                    statusValue);

                    // Only ERROR_EXPANDING has an effect: it stops the refresh spinner that
                    // expandPlaylist started.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
        }
    }

    /**
     * Redraws rows or shows toasts in response to cache service broadcasts about downloads,
     * deletions, status changes and cache loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            // Any status change redraws the whole list, since the broadcast is not used to find a
            // single row.
            if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DELETED".equals(intentAction)) {
                // A deletion toast appears only when the deleted URI belongs to this playlist, so
                // deletions made for other screens stay silent.
                final String fromUri = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(
                                Podcast32732.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.LOADED".equals(intentAction)) {
                // Only a load of the shared cache file or this screen's own file restarts the
                // reconciliation and redraws the list.
                final String filename = intent.getStringExtra(
                        "ae.mivotro.MisharyRashidAlafasymp3.extra.FILENAME");

                if (filename != null && (
                    filename.equals("audio_cache.dat") ||
                    filename.equals("Podcast32732_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();

                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ERROR".equals(intentAction)) {
                // Errors with no message text produce no toast.
                final String errorMessage = intent.getStringExtra(
                        "ae.mivotro.MisharyRashidAlafasymp3.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(
                            Podcast32732.this,
                            errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the list, the seek bar and the status text from audio service broadcasts, but only
     * while the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are dropped here, so its position or errors never
            // show on this screen.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.STATE");
                intent.getIntExtra(
                        "ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE",
                        0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the bar and label directly, between the once-a-second
                // runs of progressUpdater.
                if (progressBar != null) {
                    final int position = intent.getIntExtra(
                            "ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_POSITION",
                            0);

                    progressBar.setProgress(position);

                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                        "ae.mivotro.MisharyRashidAlafasymp3.extra.ERROR_MESSAGE");

                // The error goes through setStatusText, which also stores it so it reappears after
                // a restart.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Builds share text as listening_to applied to "title (album, artist, date) uri". For title
     * "Ep 1", album "A", artist "B", no date and uri "u" the inner text is "Ep 1 (A, B) u"; with
     * no title it is just the uri, and a null item gives an empty name inside listening_to.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                // Each part counts only when non-null and non-empty; the parentheses appear only
                // if at least one part does.
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            // The stored date string is parsed and formatted with abbreviated
                            // names, so it reads as a short date rather than the raw value.
                            Date d = DateParser.parse(year);
                            title += ", " +
                                    DateUtils.formatDateTime(
                                            this,
                                            d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        // Without an album the artist opens the parentheses, giving "Ep 1 (B,
                        // date)"; with only a date it is "Ep 1 (date)" with no comma.
                        title += artist;

                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            title += ", " +
                                    DateUtils.formatDateTime(
                                            this,
                                            d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date d = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }

                // The URI always follows the description, separated by one space.
                title += item.uri;
                trackName = title;
            } else {
                // With no title the URI alone is used, and an empty URI leaves the name empty.
                String filename = item.uri;

                if (filename != null && filename.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Records the pending request, then either asks for storage permission using soundType as the
     * request code, or, when already granted, sets the sound at once and clears the pending
     * fields.
     */
    private void requestStorageAndSetSound(
            final int soundType,
            final int position) {
        pendingPermissionType = soundType;
        pendingPermissionPosition = position;

        if (ContextCompat.checkSelfPermission(
                Podcast32732.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only appears when the system reports the user has already
            // declined once; otherwise the permission prompt opens directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Podcast32732.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code comes from pendingPermissionType, which
                                        // still holds soundType unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Podcast32732.this,
                                                new
                                                        String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);
                                        break;
                                    }
                                    // Declining, or any button other than OK, drops the pending
                                    // request so a later permission result does not act on it.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back clears the pending request the
                                // same way as declining.
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        Podcast32732.this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        soundType);
            }
        } else {
            // Maps the request code to a RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm; other values set nothing but still clear the pending fields.
            switch (soundType) {
                case REQUEST_CODE_WRITE_RINGTONE_PERMISSION: {
                    setTrackAsSound(
                            position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION: {
                    setTrackAsSound(
                            position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_WRITE_ALARM_PERMISSION: {
                    setTrackAsSound(
                            position,
                            RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast32732_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The playlist is not put in the intent; it is stored with the playlist manager before the
        // episode screen starts, and only the index travels as "TRACK_INDEX".
        Podcast32732_PlaylistManager.setCurrentPlaylist(playlist);

        AdHelper.showInterstitial(
                this,
                new ActivityStarter(this, intent));
    }

    /**
     * Asks the playlist manager to load the playlist JSON file, passing how old a saved copy may
     * be; onCreate and onRestart pass 86400000 ms (24 hours), and onCreate passes 0 while a track
     * info dialog is shown or pending.
     */
    private void loadPlaylistFile(long freshnessMillisecs) {
        final Intent intent = new Intent(
                "ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast32732_PlaylistManager.class);
        intent.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME",
                "Podcast32732_playlist.json");
        intent.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                freshnessMillisecs);

        startService(intent);
    }

    /**
     * Called from the info task listeners or directly with empty info; the task and item are
     * cleared first so a later recreation does not restart the query, and the dialog work is
     * posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackInfo trackInfo) {
        infoTask = null;
        infoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the result dialog is shown so both are
                    // never open together.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    final String lineSeparator =
                            System.getProperty("line.separator");

                    // TrackInfo.empty() is compared by identity, so only that exact object counts
                    // as no info.
                    if (trackInfo != null &&
                            trackInfo != TrackInfo.empty()) {
                        // A non-empty song title is added below the item title after a blank line,
                        // e.g. "Station", a blank line, then "Song".
                        trackTitle = (trackInfo.getSongTitle().length() > 0) ?
                                item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() :
                                item.title;

                        // The stream details become five lines: online or offline status, current
                        // and unique listeners, peak listeners, max listeners and bitrate.
                        trackShoutcast = getString(
                                (trackInfo.serverStatus != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        // With no info the URL is remembered in lastFailedUrl, so onPrepareDialog
                        // shows empty info for that stream next time without querying it again.
                        trackTitle = item.title;
                        trackShoutcast = "";
                        lastFailedUrl = item.uri;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, stream details and description can show.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its name under
     * "REPEAT_MODE", and shows the message only when it is non-empty; menu items pass null, the
     * repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs =
                getSharedPreferences(
                        "ae.mivotro.MisharyRashidAlafasymp3.SoundBoardActivity",
                        MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor =
                    prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                // commit writes synchronously, so the value is on disk before this returns.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(
                            this,
                            "",
                            Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Returns false for null and for the URL stored in lastFailedUrl, true for any other URL.
     */
    private boolean isNewFailedUrl(String url) {
        if (url == null) {
            return false;
        }

        if (url.equals(lastFailedUrl)) {
            return false;
        }

        return true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; dismissing with back goes to the cancel listener instead.
     */
    private void showChoiceDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        alert.show();
    }

    /**
     * The text is stored before the view lookup, so it is saved for restore even if the title view
     * is not found.
     */
    private void setStatusText(String s) {
        statusText = s;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise true only if
     * the file exists in the cache directory. CacheSyncTask calls it from its worker thread.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null &&
                filename != null &&
                filename.length() > 0 &&
                new File(cacheService.getDirectory(), filename).exists();
    }

    // Carries the service's current track and state over to a newly loaded
    // playlist when the service is playing an equivalent one.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens; otherwise the new playlist always
        // ends up set on the service, even when the service had none.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();

            if (p != null) {
                Playlist.isDebugEnabled();

                // When the service's playlist is the current playlist object, the index transfer
                // is skipped and only the state is copied.
                if (!p.equals(playlist)) {
                    // A service playing an unrelated playlist is left alone: the method returns
                    // before setPlaylist.
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is kept when it still points at the
                    // service's current item; otherwise the item is searched for in the new
                    // playlist, first by equality and then by URI.
                    int trackIndex = p.getCurrentIndex();

                    if (trackIndex == -1 ||
                        !AudioItem.areSame(
                            p.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem serviceAudioItem =
                                audioService.getCurrentItem();

                        if (serviceAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(
                                    serviceAudioItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(
                                        serviceAudioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // The index is applied only if valid. For example, a service item found by URI
                    // at row 5 makes 5 current, while -1 leaves the new playlist's index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied so context menus built from playlist.state match
                // the service.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Records the pending request and offers the system screen that grants this app permission to
     * write system settings; on return, onActivityResult continues with the storage step.
     */
    private void requestWriteSettingsAndSetSound(
            final int soundType,
            final int position) {
        pendingPermissionType = soundType;
        pendingPermissionPosition = position;

        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI names this app, so the settings screen opens on
                                // its own entry.
                                intent.setData(
                                        Uri.parse(
                                                "package:ae.mivotro.MisharyRashidAlafasymp3"));
                                // The result comes back to onActivityResult with code 50, which
                                // rechecks canWriteSettings before continuing.
                                startActivityForResult(
                                        intent,
                                        REQUEST_CODE_SET_RINGTONE_FROM_TRACK);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and a ringtone has telephony; each failure shows its
     * own toast, and only when all pass is SetRingtoneService started.
     */
    private void setTrackAsSound(final int position, final int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                // An invalid position, including -1 from a cleared pending request, leaves item
                // null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need phone service; notification and alarm sounds are
                        // allowed on devices without telephony.
                        if (!hasPhoneService() &&
                            soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(
                                    this,
                                    SetRingtoneService.class);
                            i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra(
                                    "ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            i.putExtra(
                                    "ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only those three types.
     */
    private String getSoundTypeLabel(final int soundType) {
        int stringId = 0;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(stringId);
    }

    /**
     * Produces "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds an empty manual-expansion playlist, stores it as the manager's current playlist, then
     * sends EXPAND with the four resource array ids, the JSON file name and a save-after-expanding
     * flag, and starts the refresh spinner.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast32732_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.name =
                "Podcast32732/podcast_playlist_1";
        // The expander settings mirror the non-expandable branch in onCreate, so either path
        // yields a playlist with the same name, modes and episode activity.
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName =
                "ae.mivotro.MisharyRashidAlafasymp3.Podcast32732_Episode";
        Playlist p = playlistExpander.build();
        Podcast32732_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast32732_track_files);
        intent.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast32732_track_titles);
        intent.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast32732_track_descriptions);
        intent.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast32732_track_types);
        intent.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME",
                "Podcast32732_playlist.json");
        intent.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist and cache store, restores
     * the saved scroll position, and then performs any pending auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            cacheService,
                            R.layout.podcast_list_row_podcast32732));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                // The cache store is only replaced when bound, so an unbound moment does not
                // overwrite the store already set by cacheConnection.
                if (cacheService != null) {
                    adapter.setCacheStore(cacheService);
                }
            }
        }

        restoreScrollPosition();

        // Auto-play needs both a playlist and the service; otherwise pending auto-play is left for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        boolean playlistsEqual = false;

        // Playback starts only if the service is stopped, or paused on a different playlist; a
        // pause on this same playlist is not overridden. With autoPlayIndex 2 and the service
        // paused here, nothing plays and the index resets to -1.
        if (autoPlayIndex >= 0) {
            playlistsEqual = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                (audioService.isPaused() && !playlistsEqual)) {
                playTrackAt(autoPlayIndex);
            }

            autoPlayIndex = -1;
        } else if (autoPlayFirst) {
            playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playlistsEqual)) {
                playTrackAt(0);
            }
        } else {
            return;
        }

        // Reached only through the two auto-play branches, so autoPlayFirst is cleared after
        // either one.
        autoPlayFirst = false;
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode pbo = Playlist.ShuffleMode.SEQUENTIAL;

        if (pbo == null) {
            if (playlist != null) {
                pbo = playlist.shuffleMode;
            } else if (audioService != null) {
                pbo = audioService.getShuffleMode();
            } else {
                pbo = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return pbo;
    }

    /**
     * Reads "listIndex" (default 0) from this activity's private preferences, written by
     * saveScrollPosition.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible or the list is empty,
     * plus the playlist's state and current index when a playlist exists; called from onPause and
     * before a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist equivalent to this screen's; the
     * playback state is not checked.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so it returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise PHONE_TYPE_NONE means
     * the device has no telephony radio.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telManager == null) {
            return true;
        }

        return telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Background reconciliation of the cache records against this playlist and the files on disk.
     * It reads playlist from the worker thread, and the services as they were when it began, since
     * onStop clears the fields. Its Boolean result says whether any record changed. It is started
     * on both service connections and on a cache LOADED broadcast, each start cancelling the task
     * before it, and cancelled in onStop. Both loops check isCancelled before each item.
     */
    class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        public CacheSyncTask() {
            // Do nothing
        }

        @Override
        protected final Object doInBackground(Object... x) {
            final AudioCacheService cacheService = Podcast32732.this.cacheService;
            final AudioService audioService = Podcast32732.this.audioService;
            boolean needRefresh = false;
            boolean canDownload;
            boolean canStream;

            if (playlist != null && cacheService != null) {
                // Storage and network availability are read once per run and applied to every
                // track.
                canDownload = ConnectivityChecker.isStorageAvailable();
                canStream = ConnectivityChecker.isOnline();

                if (audioService != null) {
                    // Status is only pushed from the service when it holds this playlist;
                    // otherwise AudioItem.empty() is compared as the service item.
                    boolean onlyExamineCurrentPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());

                    AudioItem serviceItem = onlyExamineCurrentPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();

                    int n = playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;
                        boolean currentTrack = item.isSameAs(serviceItem);

                        // Only URLs the cache tracks are reconciled; others still reach the
                        // current-track block below.
                        if (cacheService.isTracked(url)) {
                            final CacheItem cacheItem
                                    = cacheService.getItem(url);

                            // A record marked downloaded whose file is missing, or whose storage
                            // is unavailable, is marked unavailable.
                            if (cacheItem.downloaded) {
                                if (canDownload && cachedFileExists(cacheItem.fileName)) {
                                    // OK
                                } else {
                                    cacheService.setAvailable(url, false);
                                    needRefresh = true;
                                }
                            } else {
                                // A record not marked downloaded but with status DOWNLOADED is
                                // made available when its file exists, or reset to NONE when not;
                                // either change triggers a redraw.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (canDownload && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    needRefresh = true;
                                }
                            }

                            final CacheItem.CacheStatus status = cacheItem.status;

                            // Queued remote tracks that are not live streams start downloading,
                            // but only when online.
                            if (canStream && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING status left on a track that is not the
                                // service's current one is reset to STOPPED.
                                if (onlyExamineCurrentPlaylist && currentTrack) {
                                    // Do nothing
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other state skips the redraw
                        // flag via continue.
                        if (onlyExamineCurrentPlaylist && currentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                            } else {
                                continue;
                            }

                            needRefresh = true;
                        }
                    }
                } else {
                    // With no audio service only file availability is reconciled; playback
                    // statuses are left as they are.
                    int n = playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;

                        if (cacheService.isTracked(url)) {
                            final CacheItem cacheItem
                                    = cacheService.getItem(
                                    url);

                            if (cacheItem.downloaded) {
                                if (canDownload && cachedFileExists(cacheItem.fileName)) {
                                    // OK
                                } else {
                                    cacheService.setAvailable(url, false);
                                    needRefresh = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (canDownload && cachedFileExists(cacheItem.fileName)) {
                                        // OK
                                        cacheService.setAvailable(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute checks with Boolean.TRUE.equals.
            return needRefresh;
        }

        @Override
        protected final void onPostExecute(Object needRefresh) {
            // The list is redrawn only if the run finished uncancelled, changed a record, and the
            // RecyclerView still exists.
            if (!isCancelled() &&
                Boolean.TRUE.equals(needRefresh) &&
                recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }
    }

    /**
     * Only the file name travels in the intent; the playlist is stored as the manager's current
     * playlist just before the SAVE request.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.action.SAVE", null, this,
                Podcast32732_PlaylistManager.class);
        intent.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME",
                "Podcast32732_playlist.json");
        Podcast32732_PlaylistManager.setCurrentPlaylist(
                playlist);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu is not built yet, progressPending records the request and onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared in both cases so a later menu build does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the list, restores saved dialog and status state, reads the auto-play extra, then
     * either builds the playlist from resources, asks the manager to load it, or, if the manager
     * is busy, only restores flags and the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32732_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so it skips a relayout of
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fills the station when none is set yet; it is used as the fallback name for shared
        // text.
        if (stationId == -1) {
            stationId = Stations.getDefaultStationId(this);
        }

        boolean trackInfoPending;

        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending info item means the dialog was mid-query, which counts as track info
            // pending.
            if (infoItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();

        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is neither loading nor expanding, the playlist is set up here;
        // otherwise its broadcasts will deliver it.
        if (!Podcast32732_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast32732_track_types,
                    R.array.Podcast32732_track_files);

            // An expandable playlist comes from the JSON file; a zero max age is passed while
            // track info is shown or pending, otherwise 24 hours.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast32732/podcast_playlist_1";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(
                        this,
                        R.array.Podcast32732_track_files,
                        R.array.Podcast32732_track_titles,
                        R.array.Podcast32732_track_descriptions,
                        R.array.Podcast32732_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.MANUAL;
                loadedExpander.shuffleMode = getPlaybackOrder();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.activityClassName =
                        "ae.mivotro.MisharyRashidAlafasymp3.Podcast32732_Episode";
                playlist = loadedExpander.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes expandability; a restored start
            // keeps its saved flags.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast32732_track_types,
                        R.array.Podcast32732_track_files);
            }

            // An expansion already under way shows the spinner, which the EXPANDED or error
            // broadcast later hides.
            if (Podcast32732_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * The share item is kept and pinned to the toolbar only when shareVisible; the refresh item is
     * kept only when refreshNeeded, and a spinner requested earlier is started on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items this method does not handle, or cannot act on (repeat items with no playlist), fall
     * through to the superclass via retVal || super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                } else {
                    retVal = false;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                } else {
                    retVal = false;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                } else {
                    retVal = false;
                }

                break;
            }
            // Stop is sent as a service intent using the service's own stop action and class.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }
            case R.id.preferences: {
                final Intent intent = new Intent(
                        this,
                        PodcastPreferences.class);

                startActivity(intent);
                break;
            }
            // The scroll position is saved before expanding so refreshTrackList can restore it
            // when the expanded playlist arrives.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                String eventCategory = getEventName();
                String eventAction = getActivityTitleForAnalytics();
                break;
            }
            // Prefers the service's now-playing text when prepared and not the "no track"
            // placeholder, then appends the current item's URI; otherwise describes the playlist's
            // current item, and finally falls back to the station name.
            case R.id.share: {
                String trackName = "";

                if (audioService != null && audioService.isPrepared()) {
                    String serviceTrackName =
                            audioService.getNowPlayingText();

                    if (serviceTrackName != null &&
                            serviceTrackName.length() > 0 &&
                            !serviceTrackName.equals(
                                    getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to,
                                serviceTrackName);
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();

                    if (serviceItem != null) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }

                        trackName += serviceItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    trackName = describeTrack(playlist.getCurrentItem());
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            Stations.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                if (playlist == null || audioService == null) {
                    Toast.makeText(
                            Podcast32732.this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The current track is reachable only when the service holds this playlist and
                    // the playlist has a current index; otherwise a toast explains there is none.
                    boolean onlyExamineCurrentPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (!onlyExamineCurrentPlaylist ||
                            currentTrackIndex == -1) {
                        Toast.makeText(
                                Podcast32732.this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(Podcast32732.this, Podcast32732_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);

                        Podcast32732_PlaylistManager
                                .setCurrentPlaylist(
                                        playlist);

                        startActivity(intent);
                    }
                }

                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playbackOrder =
                        Playlist.ShuffleMode.SEQUENTIAL;
                retVal = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playbackOrder =
                        Playlist.ShuffleMode.SHUFFLE;
                retVal = false;
                break;
            }
            default: {
                retVal = false;
                break;
            }
        }

        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * The goto-current-track item is visible only under the same conditions onOptionsItemSelected
     * requires to act on it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean enabled = false;
            boolean onlyExamineCurrentPlaylist = false;

            if (playlist != null && audioService != null) {
                onlyExamineCurrentPlaylist =
                        playlist.isSameAs(
                                audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                if (onlyExamineCurrentPlaylist &&
                        index != -1) {
                    enabled = true;
                }
            }

            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inf =
                        LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView =
                        inf.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the query and removes the
                                // dialog, so the next showDialog builds a fresh one.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    infoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For TRACK_INFO, renders each section; for GET_TRACK_INFO, starts the metadata query for
     * infoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Sections are only filled while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText =
                        (TextView)
                                trackInfoView.findViewById(
                                        R.id.title_text);

                if (titleText != null) {
                    titleText.setText(
                            (trackTitle != null && trackTitle.length() > 0) ?
                                    trackTitle :
                                    getString(R.string.track_has_no_title));
                }

                final View artistHeading =
                        trackInfoView.findViewById(
                                R.id.artist_heading);
                final View artistLine =
                        trackInfoView.findViewById(
                                R.id.artist_line);
                final TextView artistText =
                        (TextView)
                                trackInfoView.findViewById(
                                        R.id.artist_text);

                // Each section's heading, divider and text are shown together when its value is
                // non-empty and all hidden with GONE otherwise; album, year, stream details and
                // description repeat the same pattern.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading =
                        trackInfoView.findViewById(
                                R.id.album_heading);
                final View albumLine =
                        trackInfoView.findViewById(
                                R.id.album_line);
                final TextView albumText =
                        (TextView)
                                trackInfoView.findViewById(
                                        R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading =
                        trackInfoView.findViewById(
                                R.id.year_heading);
                final View yearLine =
                        trackInfoView.findViewById(
                                R.id.year_line);
                final TextView yearText =
                        (TextView)
                                trackInfoView.findViewById(
                                        R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading =
                        trackInfoView.findViewById(
                                R.id.shoutcast_heading);
                final View shoutcastLine =
                        trackInfoView.findViewById(
                                R.id.shoutcast_line);
                final TextView shoutcastText =
                        (TextView)
                                trackInfoView.findViewById(
                                        R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading =
                        trackInfoView.findViewById(
                                R.id.description_heading);
                final View descriptionLine =
                        trackInfoView.findViewById(
                                R.id.description_line);
                final TextView descriptionText =
                        (TextView)
                                trackInfoView.findViewById(
                                        R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)
                                        trackInfoView.findViewById(
                                                R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, restoring the saved
                            // position trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(
                                            0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = infoItem;

            // With no item to query, the dialog is removed in a posted runnable so removal happens
            // after it has been shown.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }

                return;
            }

            final String url = item.uri;

            // Live streams are queried with ShoutcastInfoTask unless the URL equals lastFailedUrl;
            // in that case empty info is shown at once. Assets are opened under the playlist
            // folder: folder "audio" and URL "ep1.mp3" give "audio/ep1.mp3". An IOException falls
            // back to empty info. Every other URL goes to MetadataTask.
            if (item.type.isLiveStream()) {
                if (isNewFailedUrl(url)) {
                    // infoItem is set before starting so a recreation mid-query can resume it from
                    // saved state.
                    infoItem = item;
                    final InfoTask.Listener shoutcastListener = new InfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    final ShoutcastInfoTask task = new ShoutcastInfoTask(shoutcastListener);
                    infoTask = task;
                    task.execute(url);
                } else {
                    showTrackInfo(item, TrackInfo.empty());
                }
            } else {
                infoItem = item;

                final InfoTask.Listener trackListener = new InfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        showTrackInfo(item, trackInfo);
                    }
                };

                if (item.isAsset()) {
                    final AssetMetadataTask task = new AssetMetadataTask(trackListener);
                    infoTask = task;

                    // Opening the asset descriptor can throw; the catch clears the pending query
                    // and posts empty info so the progress dialog still gets replaced.
                    try {
                        String folder = playlist.folder;
                        String assetName = item.uri;
                        if (folder != null && !("".equals(folder))) {
                            assetName = folder + "/" + assetName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetName);
                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        infoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(
                                            item,
                                            TrackInfo.empty());
                                }
                            });
                        }

                        return;
                    }
                } else {
                    final MetadataTask task = new MetadataTask(trackListener);
                    infoTask = task;
                    task.execute(url);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the info dialog, status and menu flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the stored value is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is retained across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * On return to an expandable playlist, an EXPANDED status triggers a fresh expansion and a
     * SAVED status reloads the file with a 24-hour max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetInterstitial();
            PlaylistStatus status = Podcast32732_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from the settings screen, a pending request continues into the storage permission
     * step if writing settings is now allowed, and is dropped if not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SET_RINGTONE_FROM_TRACK) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingPermissionPosition != -1) {
                    requestStorageAndSetSound(
                            pendingPermissionType,
                            pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type; an empty grant array, as from an interrupted request,
     * counts as a denial. The pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(
                            pendingPermissionPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(
                            pendingPermissionPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_CODE_WRITE_ALARM_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(
                            pendingPermissionPosition,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playlist state are saved each time the screen loses focus.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info query is cancelled so its listener cannot show a dialog on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tears down in order: save an expandable playlist unless the manager is already saving or
     * expanding, cancel reconciliation, unbind audio, detach and save the cache, unbind the cache,
     * unregister every receiver, release views and hide the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Podcast32732_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        final PlaylistAdapter adapter =
                (PlaylistAdapter)
                        recyclerView.getAdapter();

        // The adapter is detached from the cache store before the service is unbound, so rows do
        // not read a store that is going away.
        if (adapter != null) {
            // Cache not bound
            adapter.setCacheStore((AudioCacheStore) null);
        }

        // The cache is saved before cacheService is cleared below.
        AudioCacheService.saveCache(this, cacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        // Unregister

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release UI resources

        titleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four
     * receivers, each guarded so a repeated onStart does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            // serviceStarted is set before binding so a second onStart before connection does not
            // bind again.
            serviceStarted = true;
            final Intent intent = new Intent(
                    "ae.mivotro.MisharyRashidAlafasymp3.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE",
                    2);
            bindService(
                    intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            final Intent intent = new Intent(
                    "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is also started, so it keeps running after onStop unbinds; the
            // audio service is only bound here and is started by play requests.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When already bound, the cache file is reloaded as on first connection.
            if (cacheBound && cacheService != null) {
                cacheService.unpin("audio_cache.dat");
                cacheService.load("Podcast32732_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DELETED");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.LOADED");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(
                        cacheReceiver,
                        filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.broadcast.STATE_CHANGED");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.POSITION_CHANGED");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.TRACK_CHANGED");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }
    }

    /**
     * Play, pause and stop go to the audio service; previous and next go to the service only when
     * it holds this playlist, otherwise they move the local selection and redraw; the repeat
     * button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service first so the index sent in the intent
                // refers to these tracks.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent i = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int currentTrack = playlist != null ?
                        playlist.getCurrentIndex() : 0;
                i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX", currentTrack);
                i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE", 2);
                startService(i);

                String eventCategory = getEventName();
                String eventAction = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With another playlist in the service, previous moves only this screen's selection
            // and leaves playback alone.
            if (isPlaylistPlaying()) {
                startService(new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
            if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                playbackOrder = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode =
                    playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Adds actions for a row based on where its audio is: remote and not cached rows get download,
     * stream and cancel options, while local or cached rows get play and delete; current-track
     * controls depend on service and playlist state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        final boolean inList = playlist != null &&
                playlist.isValidIndex(position);

        // An invalid position adds nothing, not even a header.
        if (!inList) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            boolean currentTrack = false;

            if (item != null && item.isRemote() &&
                !item.isLocal() &&
                !cacheService.isCached(item.uri)) {
                if (downloadsEnabled) {
                    boolean showDownloadMenuItem = false;
                    String cacheUrl = item.uri;
                    CacheItem.CacheStatus status = null;

                    if (cacheService != null) {
                        status = cacheService.getStatus(cacheUrl);
                        // Download is offered unless the item is queued, downloading, already
                        // downloaded or playing; download-and-play is also hidden while streaming.
                        showDownloadMenuItem = (
                                status != CacheItem.CacheStatus.QUEUED &&
                                        status != CacheItem.CacheStatus.DOWNLOADING &&
                                        status != CacheItem.CacheStatus.DOWNLOADED &&
                                        status != CacheItem.CacheStatus.PLAYING);
                    }

                    if (showDownloadMenuItem) {
                        if (cacheService.getStatus(item.uri) !=
                                CacheItem.CacheStatus.STREAMING) {
                            menu.add(
                                    MENU_GROUP_DOWNLOAD_AND_PLAY,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(
                                MENU_GROUP_DOWNLOAD,
                                position,
                                0,
                                R.string.audio_context_menu_download);
                    }
                }

                String cacheUrl = item.uri;
                boolean showCancelDownloadMenuItem = false;

                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(cacheUrl);
                    showCancelDownloadMenuItem = status == CacheItem.CacheStatus.DOWNLOADING;
                }

                if (showCancelDownloadMenuItem) {
                    menu.add(
                            MENU_GROUP_CANCEL_DOWNLOAD,
                            position,
                            0,
                            R.string.audio_context_menu_cancel_download);
                }

                String url = item.uri;
                boolean showStreamMenuItem = false;

                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(url);

                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing.
                    showStreamMenuItem = (
                            status != CacheItem.CacheStatus.STREAMING &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING);
                }

                if (showStreamMenuItem) {
                    menu.add(
                            MENU_GROUP_STREAM,
                            position,
                            0,
                            R.string.audio_context_menu_stream);
                }

                // currentTrack can only become true when audioService is non-null, which the later
                // isPlaying, isPaused and getPosition calls rely on.
                if (audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist())) {
                    currentTrack = playlist.isCurrentIndex(position);
                }

                if (currentTrack && audioService.isPlaying()) {
                    menu.add(
                            MENU_GROUP_PAUSE,
                            position,
                            0,
                            R.string.audio_context_menu_pause);
                }

                if (currentTrack &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(
                            MENU_GROUP_STOP,
                            position,
                            0,
                            R.string.audio_context_menu_stop);

                    if (audioService != null &&
                            audioService.getPosition() > 0) {
                        menu.add(
                                MENU_GROUP_REWIND,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(
                            MENU_GROUP_REWIND,
                            position,
                            0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                if (audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist())) {
                    currentTrack = playlist.isCurrentIndex(position);
                }

                // This branch reads the playlist's own state, which syncWithServicePlaylist copies
                // from the service.
                AudioService.PlaybackState state = playlist.state;

                // Play is offered for every row except the current one while it is playing.
                if (!currentTrack ||
                        state != AudioService.PlaybackState.Playing) {
                    menu.add(
                            MENU_GROUP_PLAY,
                            position,
                            0,
                            R.string.audio_context_menu_play);
                }

                if (currentTrack) {
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                        menu.add(
                                MENU_GROUP_PAUSE,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(
                                MENU_GROUP_STOP,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null &&
                            audioService.getPosition() > 0) {
                        menu.add(
                                MENU_GROUP_REWIND,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (cacheService.getProgress(
                            item.uri) > 0) {
                        menu.add(
                                MENU_GROUP_REWIND,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                }

                // Delete appears only when the item's file is in the cache.
                if (item != null && cacheService.isCached(item.uri)) {
                    menu.add(
                            MENU_GROUP_DELETE,
                            position,
                            0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Makes the position current, then, if the adapter returns an item for it and the service is
     * bound, sends PLAY with the index and any saved progress as the seek position.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdateCache(true);

            Intent i = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX", position);

            if (cacheService != null) {
                int resumePosition = cacheService.getProgress(item.uri);

                // A saved progress of 0 still sends SEEK_TO 0; a negative value sends none.
                if (resumePosition >= 0) {
                    i.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_TO", resumePosition);
                }
            }

            startService(i);
            // The title view is cleared so the next status update looks it up again.
            titleView = null;

            // If not yet bound, the same intent is used to bind, and onServiceConnected then
            // reconciles the playlist.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action; see onCreateItemContextMenu. An
     * id of -1, and any unknown group, goes to the superclass. Every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // The three sound actions are gated by their flags; without write-settings access the
            // settings screen is offered first, otherwise the storage step runs directly.
            case MENU_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(
                                REQUEST_CODE_WRITE_RINGTONE_PERMISSION,
                                position);
                    } else {
                        requestWriteSettingsAndSetSound(
                                REQUEST_CODE_WRITE_RINGTONE_PERMISSION,
                                position);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(
                                REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION,
                                position);
                    } else {
                        requestWriteSettingsAndSetSound(
                                REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION,
                                position);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(
                                REQUEST_CODE_WRITE_ALARM_PERMISSION,
                                position);
                    } else {
                        requestWriteSettingsAndSetSound(
                                REQUEST_CODE_WRITE_ALARM_PERMISSION,
                                position);
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    // Only remote tracks that are not live streams can be downloaded; with the
                    // cache unbound the request goes as a DOWNLOAD intent that also starts the
                    // service.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI", item.uri);
                            intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(item.uri, false);
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // A fresh request code per request keeps each download-and-play
                        // PendingIntent distinct, as createPlayPendingIntent requires.
                        final int requestCode = PendingIntentIds.next();
                        PendingIntent playPendingIntent = createPlayPendingIntent(
                                this,
                                playlist,
                                position,
                                item.title,
                                requestCode);

                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                // The cache service receives the play PendingIntent to fire after
                                // downloading; the unbound path sends it as AUTOPLAY_INTENT with
                                // AUTOPLAY true.
                                cacheService.download(
                                        item.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI", item.uri);
                                intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY", true);
                                intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            String eventCategory = getEventName();
                            String eventAction = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs a bound cache; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }

                break;
            }
            case MENU_GROUP_DELETE:
            {
                // Deletion goes through the bound service, or, when unbound, a DELETE intent that
                // starts it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.delete(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_PAUSE:
            {
                // Pause acts only when the service holds this playlist and this row is its current
                // track.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;

                            audioService.setUpdateCache(true);

                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_STREAM:
            {
                // Play and stream both start playback at the row; the service decides how the
                // audio is fetched.
                playTrackAt(position);
                String eventCategory = getEventName();
                String eventAction = getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_REWIND:
            {
                // The current track is sought to 0 and its saved progress reset; any other track
                // only has its saved progress reset, which needs a bound cache. The list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setUpdateCache(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }

                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_STOP:
            {
                // Stop uses the same guard as pause: same playlist and this row current.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setUpdateCache(true);

                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_SHARE: {
                // A share intent is built from describeTrack for the row, with a toast when no
                // playlist or item is found.
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            String trackName = describeTrack(item);

                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, Stations.getStationName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(
                                    Podcast32732.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                Podcast32732.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }
            case MENU_GROUP_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        // infoItem is set before showDialog because onPrepareDialog reads it to
                        // start the query.
                        infoItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }
}
