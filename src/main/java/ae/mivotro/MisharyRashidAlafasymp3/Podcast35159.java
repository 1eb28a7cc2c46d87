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
 * The playlist adapter calls back into this activity for row clicks, context menus and status, and
 * the activity also handles taps on the player buttons through onClick.
 */
public class Podcast35159 extends AndromoActivity implements PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.AdapterStatusListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    // Context menu groups; the first three are also the permission request codes.
    private static final int ACTION_SET_RINGTONE = 1;

    private static final int ACTION_SET_NOTIFICATION = 2;

    private static final int ACTION_SET_ALARM = 3;

    /**
     * Group id of the Share entry; like the other group ids it is also the case label
     * onContextItemSelected switches on.
     */
    private static final int SHARE_TRACK = 4;

    /**
     * Handled before the main switch in onContextItemSelected: it stores the row's item and opens
     * the progress dialog that starts the metadata fetch.
     */
    private static final int TRACK_INFO = 6;

    /**
     * Groups 11 to 19 are the cache and playback entries; every entry added in
     * onCreateItemContextMenu uses the row position as its item id, which onContextItemSelected
     * reads back as the playlist index.
     */
    private static final int DOWNLOAD_AND_PLAY_TRACK = 11;

    private static final int DOWNLOAD_TRACK = 12;

    private static final int CANCEL_DOWNLOAD_TRACK = 13;

    private static final int STREAM_TRACK = 14;

    private static final int PLAY_TRACK = 15;

    private static final int PAUSE_TRACK = 16;

    private static final int STOP_TRACK = 17;

    private static final int REWIND_TRACK = 18;

    private static final int DELETE_TRACK = 19;

    /**
     * Dialog ids live apart from menu group ids, so sharing the value 2 with
     * ACTION_SET_NOTIFICATION causes no clash; DIALOG_TRACK_INFO shows the fetched details.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Indeterminate progress dialog; onPrepareDialog starts the matching metadata task whenever it
     * is shown.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it stays
     * apart from codes 1 to 3, which requestRingtoneSet uses for the runtime storage permission.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 50;

    /**
     * Written to audioService.playerType and put into play intents each time this screen hands the
     * service its playlist.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * Name of the saved playlist file passed to the playlist manager for load, save and expand,
     * and used for the reload intent built in createPlayIntent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast35159_playlist.json";

    /**
     * Playlist name given to every playlist built here, both directly from resources and as the
     * template for an expand.
     */
    private static final String PLAYLIST_NAME = "Podcast35159/podcast_playlist_2";

    /**
     * Class name stored on built playlists and the activity that onEpisodeClick and the
     * goto-current-track option open.
     */
    private static final String EPISODE_CLASS_NAME = "ae.mivotro.MisharyRashidAlafasymp3.Podcast35159_Episode";

    private static final String KEY_TRACK_INDEX = "TRACK_INDEX";

    /**
     * Unpinned in the cache service whenever this screen connects or restarts; the LOADED
     * broadcast for this name or CACHE_FILE triggers a new cache sync.
     */
    private static final String GLOBAL_CACHE_FILE = "audio_cache.dat";

    /**
     * Per-podcast cache file loaded into the cache service on connect and again in onStart when
     * already bound.
     */
    private static final String CACHE_FILE = "Podcast35159_cache.dat";

    private static final String EXTRA_TRACK_INDEX = "ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX";

    private static final String EXTRA_PLAYER_TYPE = "ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE";

    private static final String EXTRA_FROM_URI = "ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI";

    private static final String EXTRA_ERROR_MESSAGE = "ae.mivotro.MisharyRashidAlafasymp3.extra.ERROR_MESSAGE";

    private static final String EXTRA_PLAYLIST_FILENAME = "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME";

    /**
     * Gates the Download and Download-and-play entries in the row context menu; it is static, so
     * its value is shared by all instances.
     */
    private static boolean downloadMenuEnabled;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle; saved in onSaveInstanceState and shown again in onCreate
     * after recreation.
     */
    private String statusText;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy; most actions check it for
     * null and do nothing without a service.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    /**
     * True after the cache service connects; together with cacheBindPending it stops onStart from
     * binding twice and tells onStop whether to unbind.
     */
    private boolean cacheBound;

    /**
     * Set when bindService is called, before the connection arrives; onStop clears it after
     * unbinding.
     */
    private boolean cacheBindPending;

    /**
     * Set on connection and cleared in onStop after unbinding; CacheSyncTask copies it when a pass
     * begins.
     */
    private AudioCacheService audioCacheService;

    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync task is kept; startCacheSync cancels the previous one and onStop cancels
     * and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once by onCreateDialog for DIALOG_TRACK_INFO and refilled by onPrepareDialog on
     * each show; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info description; restored after recreation and reset to 0 for
     * each fresh fetch.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold what the info dialog shows; they survive recreation through the
     * saved instance state so the dialog can be redrawn without fetching again.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched; non-null while the progress dialog is active, saved as
     * a Parcelable so a recreated activity knows a fetch was running.
     */
    AudioItem trackInfoItem;

    /**
     * Running metadata or stream task; cancelled when the progress dialog is cancelled and in
     * onDestroy, cleared when a result arrives.
     */
    InfoTask infoTask;

    /**
     * Uri of the last item whose info was shown without metadata; isNewBadHtml compares against it
     * so the same live stream is not queried again right after a failed query. Volatile because it
     * is written from the result path and read on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Playlist.isExpandable reports as
     * needing expansion; selects the manager-driven load, expand and save path over building from
     * resources.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is played once the service binds or the adapter is refreshed;
     * cleared after use.
     */
    private boolean autoPlayFirst;

    /**
     * Set when the activity returns a retained instance across a configuration change and reset in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;

    /**
     * Records a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item has been found. Saved across
     * recreation.
     */
    private boolean progressWhenReady;

    /**
     * Keeps the refresh item in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up; restored from saved state and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheStore;

    private SeekBar seekBar;

    private TextView currentTimeText;

    private TextView trackTitleText;

    private int swatchColor;

    /**
     * -1 until onCreate fills in the default station id; the station name is the share text
     * fallback when an item yields no text.
     */
    int stationId = -1;

    /**
     * Action group (1 to 3) of a ringtone request waiting on a permission or settings screen; -1
     * means none. Kept with pendingItemIndex across the dialog and settings round trip.
     */
    private int pendingRingtoneType = -1;

    private int pendingItemIndex = -1;

    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * One toast is reused so quick repeat-mode changes replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    private int seekPositionCache = -536870913;

    private int durationCache = -536870913;

    /**
     * Same pairing as cacheBound and cacheBindPending: the pending flag is set at bindService so
     * onStart and playTrack do not bind twice before the callback.
     */
    private boolean audioBound = false;

    private boolean audioBindPending = false;

    /**
     * The four enable flags gate the ringtone, notification, alarm and share actions in
     * onContextItemSelected; shareEnabled also decides whether the Share entry is added to a row
     * menu.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = false;

    /**
     * Keeps the share item in the options menu and shows it as an action with an icon; when false
     * the item is removed.
     */
    private boolean shareMenuVisible = false;

    /**
     * Current blink state, flipped by each run of timeBlinker.
     */
    private boolean currentTimeHidden = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured in onCreate, left at -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once
     * by the service connection or by refreshAdapter, whichever can act first.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, adopts or hands over the playlist, starts a cache sync and performs any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type would throw
            // ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            hasPlayerControls();

            // Three cases: the service holds a non-empty playlist that isSameAs ours, so this
            // screen adopts the service's instance to share its index and state; it holds a
            // different non-empty playlist, which is left playing untouched; or it holds none or
            // an empty one, so ours is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity and service share one Playlist object, so
                        // index and state changes made by either are seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setUpdateCache(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setUpdateCache(usesAudioCache());
                }
                usesAudioCache();
                startCacheSync();
                // autoPlayTrack wins over autoPlayFirst; both are reset so a later rebind does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    Podcast35159.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    Podcast35159.this.playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the goto-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService field keeps the old reference until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect, points the cache service at this podcast's cache file and hands it to the
     * adapter so rows can show download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
                    .get();
            cacheBound = true;
            // Loading is reported later through the LOADED broadcast, which starts another cache
            // sync once the entries are in memory.
            audioCacheService.unpin(GLOBAL_CACHE_FILE);
            audioCacheService.load(CACHE_FILE);
            usesAudioCache();
            // Cache updates are turned on only when the service is playing this same playlist.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUpdateCache(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheStore(audioCacheService);
            // First sync pass now that both the playlist and cache service may be present; the
            // service connection starts one too, and each start replaces the previous task.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The field audioCacheService is left set until onStop; only the cache store and the
            // adapter's reference are dropped here.
            cacheBound = false;
            cacheStore = null;
            usesAudioCache();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheStore((AudioCacheStore) null);
        }
    };

    // Toggles the visibility of the current time label.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has looked up currentTimeText.
            if (currentTimeText != null) {
                if (currentTimeHidden)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Polls the service position once per second while it is playing and stops rescheduling itself
     * when playback stops or no seek bar is present.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report; the bar gets
                    // -1 and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Rescheduled only while playing, so one post continues until the state
                    // changes.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast35159.this.seekBarUpdater, 1000L);
                    return;
                }
                hasPlayerControls();
            }
        }
    };

    /**
     * Service broadcasts are ignored unless the service's playlist isSameAs this screen's, so
     * another podcast's playback does not touch this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            // State changes redraw all rows, which read play state from the shared playlist.
            if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                } else
                    hasPlayerControls();
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            } else if (!"ae.mivotro.MisharyRashidAlafasymp3.broadcast.TRACK_CHANGED".equals(action)
                    && "ae.mivotro.MisharyRashidAlafasymp3.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Handles cache service broadcasts: status changes redraw rows, deletions of this playlist's
     * items show a toast, loads of this screen's cache files start a sync, and errors show their
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
            String action = intent.getAction();
            if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && Podcast35159.this.playlist != null)
                    Podcast35159.this.playlist.indexOfUri(fromUri);
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && Podcast35159.this.playlist != null) {
                    int index = Podcast35159.this.playlist
                            .indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast35159.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FILENAME");
                if (filename != null
                        && (filename.equals(GLOBAL_CACHE_FILE) || filename
                        .equals(CACHE_FILE))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if (!"ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.CANCELLED".equals(action)
                    && "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast35159.this,
                            message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load falls back to an expand, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // onSamePlaylist ends false when no service is bound or the service holds a
                // different playlist, and true when the service holds this one or none at all;
                // only then is the new playlist handed to the service below.
                boolean onSamePlaylist = true;
                if (Podcast35159.this.audioService == null
                        || Podcast35159.this.audioService.getPlaylist() != null
                        && !Podcast35159.this.audioService.getPlaylist().isSameAs(
                        Podcast35159.this.playlist))
                    onSamePlaylist = false;
                // Read before the swap, because getRepeatMode reads the playlist field that is
                // about to be replaced, so the loaded playlist keeps the mode the user set.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast35159_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast35159.this.playlist = loadedPlaylist;
                    Podcast35159.this.playlist.repeatMode = repeatMode;
                    Podcast35159.this.playlist.shuffleMode = shuffleMode;
                    // Carries the playing index and state from the service over to the new object
                    // before the adapter shows it.
                    Podcast35159.this.syncWithServicePlaylist(Podcast35159.this.playlist);
                    Podcast35159.this.refreshAdapter();
                    // The loaded playlist is saved back at once, with the current modes applied.
                    Podcast35159.this.savePlaylist();
                    if (onSamePlaylist) {
                        Podcast35159.this.audioService.setPlaylist(Podcast35159.this.playlist);
                        Podcast35159.this.audioService.playerType = PLAYER_TYPE;
                    }
                    autoPlaysAfterLoad();
                    hasPlayerControls();
                    usesAudioCache();
                    Podcast35159.this.supportInvalidateOptionsMenu();
                }
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no playlist loaded, a full expand from the resource
                // arrays follows, which also starts the refresh animation.
                Podcast35159.this.startPlaylistExpand();
            } else if ("ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a loaded playlist: false without a service or when the service
                // holds a different playlist.
                boolean isSamePlaylist = true;
                if (Podcast35159.this.audioService == null
                        || Podcast35159.this.audioService.getPlaylist() != null
                        && !Podcast35159.this.audioService.getPlaylist().isSameAs(
                        Podcast35159.this.playlist))
                    isSamePlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Podcast35159_PlaylistManager
                        .getCurrentPlaylist();
                if (expanded != null) {
                    Podcast35159.this.playlist = expanded;
                    Podcast35159.this.playlist.repeatMode = repeatMode;
                    Podcast35159.this.playlist.shuffleMode = shuffleMode;
                    Podcast35159.this.syncWithServicePlaylist(Podcast35159.this.playlist);
                    Podcast35159.this.refreshAdapter();
                    if (isSamePlaylist) {
                        Podcast35159.this.audioService.setPlaylist(Podcast35159.this.playlist);
                        Podcast35159.this.audioService.playerType = PLAYER_TYPE;
                    }
                    usesAudioCache();
                    Podcast35159.this.supportInvalidateOptionsMenu();
                }
                // Runs whether or not the manager returned a playlist, so the spinner never stays
                // after an expand finishes.
                Podcast35159.this.stopRefreshAnimation();
            } else if (!"ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name outside
                    // PlaylistStatus. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast35159.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets up the list, restores saved dialog and status state, then starts getting the playlist
     * by one of three paths depending on whether the manager is already busy and whether the
     * playlist needs expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when an info dialog was showing or a fetch was in flight at save time; it forces
        // the load below to skip the age limit.
        boolean restoringGettingInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35159_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1, so a value already set is kept.
        if (stationId == -1)
            stationId = Stations.getDefaultStationId(this);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            restoringGettingInfo = showingTrackInfo;
            // The key names here must match those written in onSaveInstanceState exactly, or the
            // values come back null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringGettingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-shows the last status or error text after recreation.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; the value is used by the service connection or refreshAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // If the manager is already loading or expanding, no second request is sent; its broadcast
        // will deliver the playlist.
        if (!Podcast35159_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean showingOrStarting = showingTrackInfo
                    || restoringGettingInfo;
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast35159_track_types,
                    R.array.Podcast35159_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to 86,400,000 ms (24 hours) old; while restoring
                // track info state, 0 is passed instead of that limit.
                long maxAge = showingOrStarting ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Without expansion the playlist comes straight from four parallel resource arrays
                // (files, titles, descriptions, types) and is shown at once with repeat OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                        this);
                builder.name = PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Podcast35159_track_files,
                        R.array.Podcast35159_track_titles,
                        R.array.Podcast35159_track_descriptions,
                        R.array.Podcast35159_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = EPISODE_CLASS_NAME;
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // With saved state the expandable and refresh flags were already restored above, so
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast35159_track_types,
                        R.array.Podcast35159_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner while an expand started earlier is still running.
            if (Podcast35159_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper
                .loadBanner(this,
                        (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display can be null, in which case displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Opens the episode screen for the tapped row; negative indexes are ignored. The playlist is
     * published through the manager's static current playlist, and the interstitial ad is shown
     * before ActivityStarter launches the screen.
     */
    @Override
    public void onEpisodeClick(int index) {

        if (index < 0)
            return;
        Intent showListIntent = new Intent(this, Podcast35159_Episode.class);
        showListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showListIntent.putExtra(KEY_TRACK_INDEX, index);
        Podcast35159_PlaylistManager.setCurrentPlaylist(playlist);

        AdHelper.showInterstitial(this,
                new ActivityStarter(this,
                        showListIntent));

    }

    /**
     * Builds share text as title, then album, artist and a formatted date in parentheses, then the
     * uri, wrapped in R.string.listening_to. Example: title "Ep 1", album "A", no artist, a date
     * gives "Ep 1 (A, <date>) <uri>"; with only an artist it is "Ep 1 (Artist) <uri>". An item
     * without a title gives just its uri, and a null item gives an empty inner text.
     */
    private String describeItem(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasDate) {
                            // The stored date string is parsed and then formatted with abbreviated
                            // month and day for the current locale.
                            Date itemDate = DateParser
                                    .parse(date);
                            title += ", "
                                    + DateUtils
                                    .formatDateTime(
                                            this,
                                            itemDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date itemDate = DateParser
                                    .parse(date);
                            title += ", "
                                    + DateUtils
                                    .formatDateTime(
                                            this,
                                            itemDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date itemDate = DateParser
                                .parse(date);
                        title += DateUtils.formatDateTime(this,
                                itemDate.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL
                                        | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
                listeningTo = title;
            } else {
                // Without a title only the uri is used, and only when it is non-empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                    listeningTo = item.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int nameRes = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    /**
     * Second step of setting a sound: the storage permission. The action group (1 to 3) is the
     * permission request code, so onRequestPermissionsResult can pick the sound type. Example:
     * notification (2) without permission and no rationale gives requestPermissions with code 2,
     * then the ACTION_SET_NOTIFICATION case sets pendingItemIndex as the notification sound.
     */
    private void requestRingtoneSet(int type, int itemIndex) {
        this.pendingRingtoneType = type;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the request is made only after the
            // user presses OK in the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRingtoneType as request code, since the
                                // dialog callback runs after this method has returned.
                                ActivityCompat.requestPermissions(
                                        Podcast35159.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            // Negative or any other button abandons the request and clears both
                            // pending values.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, okCancelListener, cancelListener);
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                type);
            }
        } else {
            // Permission already granted: maps the action group to its RingtoneManager type and
            // acts at once, then clears the pending values since no callback will follow.
            switch (type) {
                case ACTION_SET_RINGTONE:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_SET_NOTIFICATION:
                    setRingtoneFromTrack(itemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_SET_ALARM:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * telephony for the ringtone type; the first failing check shows its toast. Passing all of
     * them starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index))
                audioItem = playlist.getItem(index);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent setSoundIntent = new Intent(this,
                            SetRingtoneService.class);
                    setSoundIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    setSoundIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setSoundIntent.putExtra(
                            "ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setSoundIntent);
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved playlist file; files older than maxAgeMilliSecs are not
     * used. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent(
                "ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.action.LOAD", null, this,
                Podcast35159_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        loadIntent.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(loadIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35159_activity_title);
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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this,
                "material");
    }

    /**
     * The audio_main layout provides the recycler, the ad container and the player views looked up
     * later.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives "podcast_event": "Podcast" lowercased plus the suffix.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Wraps a play intent as a service PendingIntent with flags 0. Callers pass a fresh
     * PendingIntentIds value as requestCode, because PendingIntent identity ignores extras, and a
     * reused code with an equal intent would return the existing PendingIntent with its old
     * extras.
     */
    static PendingIntent createPendingIntent(Context context, Playlist playlist,
                                             int trackIndex, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent,
                0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying track index, player type, playlist id when
     * there is a playlist, the manager prefix, an optional title and a nested PendingIntent that
     * asks the manager to reload PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int trackIndex, String title) {
        Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);

        if (playlist != null)
            intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYLIST_ID",
                    playlist.id);

        intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast35159_PlaylistManager.getPackagePrefix());

        if (title != null && !title.isEmpty())
            intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TITLE", title);

        Intent playlistLoadIntent = Podcast35159_PlaylistManager.createLoadIntent(
                context, PLAYLIST_FILENAME);

        PendingIntent pendingLoadIntent = PendingIntent.getService(context,
                PendingIntentIds.next(), playlistLoadIntent, 0);

        intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Selects the track in the playlist, then, if the adapter has the item and the service is set,
     * hands the service this playlist with cache updates on and starts playback. Without both,
     * only the playlist index changes.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null)
            track = adapter.getItem(trackIndex);

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setUpdateCache(true);

            Intent startAudioServiceIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            startAudioServiceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);

            if (audioCacheService != null) {
                int seekPosition = audioCacheService
                        .getProgress(track.uri);
                // Resumes from the cache's saved progress for this uri when it is 0 or more.
                if (seekPosition >= 0) {
                    startAudioServiceIntent.putExtra(
                            "ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_TO", seekPosition);
                }
            }

            startService(startAudioServiceIntent);
            // Cleared so the next setTrackTitle looks up the view again.
            trackTitleText = null;

            // audioService is set but the connection is gone, so the start intent is also used to
            // bind again.
            if (!audioBound) {
                audioBindPending = true;
                bindService(startAudioServiceIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Runs one reconciliation pass over the playlist on a background thread and returns true when
     * any cache entry changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Integer, Boolean> {

        public CacheSyncTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // The services as they were when the pass began, since onStop clears the fields.
            final AudioCacheService audioCacheService = Podcast35159.this.audioCacheService;
            final AudioService audioService = Podcast35159.this.audioService;
            boolean needsUpdate = false;
            // A pass needs both a playlist and a cache service; otherwise it returns false and
            // nothing is redrawn.
            if (playlist != null && audioCacheService != null) {
                // Storage availability decides whether downloaded files can be checked; being
                // online decides whether queued downloads may start.
                boolean cacheOnline = ConnectivityChecker.isStorageAvailable();
                boolean queueEnabled = ConnectivityChecker.isOnline();
                if (audioService != null) {
                    // When the service plays another playlist, the empty item matches nothing, so
                    // no row is treated as now playing.
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService
                            .getPlaylist());
                    AudioItem nowPlayingItem = isCurrentPlaylist ? audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled())
                            break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        boolean isNowPlaying = audioItem.isSameAs(nowPlayingItem);
                        // Only uris the cache tracks are examined; untracked items keep no cache
                        // state.
                        if (audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = audioCacheService
                                    .getItem(uri);
                            // A download whose file is gone, or whose storage is unavailable, is
                            // marked unavailable.
                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheOnline
                                        && cacheFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    audioCacheService.setAvailable(
                                            uri, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileExists = cacheOnline
                                        && cacheFileExists(cacheItem.fileName);
                                if (fileExists)
                                    audioCacheService.setAvailable(uri,
                                            true);
                                else
                                    audioCacheService
                                            .setStatus(
                                                    uri,
                                                    CacheItem.CacheStatus.NONE);
                                needsUpdate = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued items start downloading only when online, and only remote
                            // non-live items are handed to the cache.
                            if (queueEnabled
                                    && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote()
                                        && !audioItem.type.isLiveStream())
                                    audioCacheService
                                            .download(
                                                    audioItem.uri,
                                                    false);
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isCurrentPlaylist || !isNowPlaying)) {
                                audioCacheService
                                        .setStatus(uri,
                                                CacheItem.CacheStatus.STOPPED);
                                needsUpdate = true;
                            }
                        }
                        // The now-playing item gets STREAMING or PLAYING while the service plays,
                        // or PAUSED while paused; any other service state leaves its status alone.
                        if (isCurrentPlaylist && isNowPlaying) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService
                                            .setStatus(uri,
                                                    CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService
                                            .setStatus(uri,
                                                    CacheItem.CacheStatus.PLAYING);
                                }
                                needsUpdate = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(
                                        uri,
                                        CacheItem.CacheStatus.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; play states are not
                    // touched.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled())
                            break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        if (audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = audioCacheService
                                    .getItem(uri);
                            boolean changeStatus = false;
                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheOnline
                                        && cacheFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    audioCacheService.setAvailable(
                                            uri, false);
                                    changeStatus = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileExists = cacheOnline
                                        && cacheFileExists(cacheItem.fileName);
                                if (fileExists)
                                    audioCacheService.setAvailable(uri,
                                            true);
                                else
                                    audioCacheService
                                            .setStatus(
                                                    uri,
                                                    CacheItem.CacheStatus.NONE);
                                changeStatus = true;
                            }
                            if (changeStatus)
                                needsUpdate = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return needsUpdate;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled pass never redraws, even if it had found changes.
            if (!this.isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Builds the row menu, each entry with the row position as item id. Remote items not yet
     * cached get download, stream and transport entries; local or cached items get play, transport
     * and delete; Share is added last whenever shareEnabled is set.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without a cache service only the Share entry can be added.
        if (audioCacheService != null) {
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
                    && !audioCacheService.isCached(audioItem.uri)) {
                if (downloadMenuEnabled) {
                    CacheItem.CacheStatus downloadStatus = audioCacheService
                            .getStatus(audioItem.uri);
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing; while it is streaming only plain Download appears, not
                    // Download-and-play.
                    boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                            && downloadStatus != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (audioCacheService
                                .getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(DOWNLOAD_AND_PLAY_TRACK, position, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        menu.add(DOWNLOAD_TRACK, position, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }
                boolean isDownloading = audioCacheService
                        .getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (isDownloading) {
                    menu.add(CANCEL_DOWNLOAD_TRACK, position, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus streamStatus = audioCacheService
                        .getStatus(audioItem.uri);
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(STREAM_TRACK, position, Menu.NONE,
                            R.string.audio_context_menu_stream);
                }
                boolean isCurrentPlaylist = audioService != null
                        && playlist.isSameAs(audioService.getPlaylist());
                boolean isCurrentPosition = isCurrentPlaylist
                        && playlist.isCurrentIndex(position);
                // Pause and Stop need this row to be the current index of the service's own
                // playlist; Pause also needs it playing, Stop playing or paused.
                if (isCurrentPosition && audioService.isPlaying())
                    menu.add(PAUSE_TRACK, position, Menu.NONE,
                            R.string.audio_context_menu_pause);
                if (isCurrentPosition
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(STOP_TRACK, position, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    // Rewind appears when the service is past position 0 for the current row, or
                    // when another row has saved progress above 0 in the cache.
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(REWIND_TRACK, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(REWIND_TRACK, position, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentPlaylist = audioService != null
                        && playlist.isSameAs(audioService.getPlaylist());
                boolean isCurrentPosition = isCurrentPlaylist
                        && playlist.isCurrentIndex(position);
                // Here play state comes from the playlist's state field, which
                // syncWithServicePlaylist copies from the service, not from a direct service
                // query.
                AudioService.PlaybackState playbackState = playlist.state;
                boolean isPlaying = isCurrentPosition
                        && playbackState == AudioService.PlaybackState.Playing;
                if (!isPlaying)
                    menu.add(PLAY_TRACK, position, Menu.NONE,
                            R.string.audio_context_menu_play);
                if (isCurrentPosition) {
                    // Pause is offered while playing or preparing, Stop in any state but Stopped.
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing)
                        menu.add(PAUSE_TRACK, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    if (playbackState != AudioService.PlaybackState.Stopped)
                        menu.add(STOP_TRACK, position, Menu.NONE,
                                R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(REWIND_TRACK, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                } else {
                    if (audioCacheService.getProgress(audioItem.uri) > 0)
                        menu.add(REWIND_TRACK, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                }
                if (audioItem != null) {
                    boolean isDeleteable = audioCacheService
                            .isCached(audioItem.uri);
                    // Delete appears only for items the cache holds.
                    if (isDeleteable) {
                        menu.add(DELETE_TRACK, position, Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
        }
        if (shareEnabled)
            menu.add(SHARE_TRACK, position, Menu.NONE,
                    R.string.audio_context_menu_share);
    }

    /**
     * The item id is the playlist position; -1 marks entries not built by onCreateItemContextMenu
     * and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound entries first need permission to write system settings (API 23 and up); with
            // it, requestRingtoneSet handles the storage permission, without it
            // requestWriteSettings opens the settings screen first.
            case ACTION_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestRingtoneSet(ACTION_SET_RINGTONE, position);
                    else
                        requestWriteSettings(ACTION_SET_RINGTONE, position);
                }
                break;
            case ACTION_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestRingtoneSet(ACTION_SET_NOTIFICATION, position);
                    else
                        requestWriteSettings(ACTION_SET_NOTIFICATION,
                                position);
                }
                break;
            case ACTION_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtoneSet(ACTION_SET_ALARM, position);
                    else
                        requestWriteSettings(ACTION_SET_ALARM, position);
                }
                break;
            // Shares the item's description as plain text, or the station name when that text is
            // empty; a missing item or playlist shows an error toast instead.
            case SHARE_TRACK:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem clickedTrack = playlist.getItem(position);
                        if (clickedTrack != null) {
                            String listeningTo = describeItem(clickedTrack);
                            if (listeningTo.length() == 0)
                                listeningTo = getString(
                                        R.string.listening_to,
                                        Stations.getStationName(this,
                                                stationId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            // Download-and-play passes the cache a PendingIntent for a play intent with a fresh
            // request code, to be fired when the download finishes. With the cache service bound
            // it is called directly, otherwise a DOWNLOAD start intent carries the same data as
            // AUTOPLAY extras.
            case DOWNLOAD_AND_PLAY_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        int requestCode = PendingIntentIds.next();
                        PendingIntent pendingIntent = createPendingIntent(this,
                                playlist, position, audioItem.title,
                                requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent
                                        .putExtra(EXTRA_FROM_URI,
                                                audioItem.uri);
                                downloadIntent
                                        .putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY",
                                                true);
                                downloadIntent
                                        .putExtra(
                                                "ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download: same bound-or-intent choice as above, with AUTOPLAY false and no
            // play intent.
            case DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    EXTRA_FROM_URI,
                                    audioItem.uri);
                            downloadIntent
                                    .putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY",
                                            false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_TRACK:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService
                                .cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both entries call playTrack; whether the service streams or plays a cached copy is
            // left to the service.
            case STREAM_TRACK:
            case PLAY_TRACK:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and Stop act only when this row is the current track of the playlist the
            // service is playing.
            case PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService
                            .getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setUpdateCache(true);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            case STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService
                            .getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setUpdateCache(true);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            // For the current track the service seeks to 0 and the saved progress is reset; for
            // other rows only the saved progress goes to 0, so their next play starts at the
            // beginning.
            case REWIND_TRACK:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService
                            .getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setUpdateCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(
                                    playlist.getItemUri(position), 0);
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getItemUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy through the bound service or a DELETE start intent; the
            // DELETED broadcast then shows the toast.
            case DELETE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .delete(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    EXTRA_FROM_URI,
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Creates the managed dialogs once; the info view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState. OK and cancel clear showingTrackInfo so a recreated activity does
     * not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog builds it anew and onPrepareDialog starts a new fetch; this happens only
            // while a task exists.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills the five sections from the trackInfo fields, hiding a section's
     * heading, line and text when its value is null or empty. For the progress dialog, starts the
     * fetch that suits the item type; each fetch path ends by removing the progress dialog and
     * showing the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the no-title placeholder.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the dialog lays out the description;
                        // trackInfoScrollY comes from the saved state or is 0 after a fresh fetch.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams are queried for server stats unless this uri is the last one that
                // gave no metadata, in which case the dialog shows the playlist fields at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new InfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        });
                        infoTask = task;
                        task.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                trackInfoItem = audioItem;
                // For files, a null result falls back to the playlist item; the description always
                // comes from the playlist item and the stream section stays empty.
                MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadata(final AudioItem result) {
                        infoTask = null;
                        trackInfoItem = null;
                        // The dialog changes are posted through handler so they run on the main
                        // thread.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    AudioItem source = result != null ? result : audioItem;
                                    trackInfoTitle = source.title;
                                    trackInfoAlbum = source.album;
                                    trackInfoArtist = source.artist;
                                    trackInfoYear = source.date;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset path is folder/uri when the playlist has a folder, for example folder
                // "audio" and uri "a.mp3" give "audio/a.mp3"; otherwise the uri alone.
                if (audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                    infoTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    fillTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read by uri in MetadataTask.
                MetadataTask task = new MetadataTask(metadataListener);
                infoTask = task;
                task.execute(audioItem.uri);
                return;
            }
            // No pending item, as after a recreation without a fetch, so the progress dialog is
            // just removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Result path for stream queries: clears the task state, then on the main thread swaps the
     * progress dialog for the filled info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Stream info clears artist, album and year. The current song is appended to the title after
     * two line separators, and the stream stats fill five lines. Empty metadata is recognised by
     * identity with TrackInfo.empty().
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo metadata) {
        String shoutcast;
        // Null metadata or the shared empty instance takes the else branch, which records the uri
        // so isNewBadHtml returns false for it next time.
        if (metadata != null && metadata != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            // A serverStatus of 0 picks the offline label, any other value the online one; the
            // remaining lines format listener counts and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
            lastBadHtml = audioItem.uri;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Points the service at the given playlist, keeping the playing track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service already holds the very object in the playlist field, its index
                // is kept; otherwise the service playlist must be the same feed as newPlaylist or
                // the method returns without handing it over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing; otherwise the playing item is looked up in the new
                    // playlist, first as an item, then by uri. Example: index 3 no longer holds
                    // the playing item, which now sits at 5, so indexOf returns 5 and 5 becomes
                    // current.
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    if (activeIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(activeIndex),
                            audioService.getCurrentItem())) {
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            activeIndex = newPlaylist.indexOf(activeTrack);
                            if (activeIndex == -1)
                                activeIndex = newPlaylist.indexOfUri(activeTrack.uri);
                        } else
                            activeIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(activeIndex))
                        newPlaylist.setCurrentIndex(activeIndex);
                }
                // Copies the service's playback state so rows and context menus read it from the
                // playlist.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service has no playlist yet, so the new one is handed over
            // then too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Fixed answers for this screen: no player controls, no now-playing text, the audio cache in
     * use, and no autoplay after a load.
     */
    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean usesAudioCache() {
        return true;
    }

    private static boolean autoPlaysAfterLoad() {
        return false;
    }

    /**
     * Falls back to OFF when no playlist is loaded yet.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * True only when the cache service is set, the name is non-empty and the file exists in the
     * service's directory; called from the background sync, it returns false once onStop has
     * dropped the service.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * Turns a position from the service into display text through TimeFormat.
     */
    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * The time label is looked up on first use and kept; nothing happens if the layout has no such
     * view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    /**
     * Each call cancels the task before it and starts a new one, so onStop cancels the only task
     * that can still be in flight.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * Keeps or removes the share and refresh items by their flags; a refresh animation requested
     * before the menu existed starts here once refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(
                R.menu.podcast_list_options_menu,
                menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflator, menu, true);
    }

    /**
     * Items not handled below go to the superclass; refresh saves the list position first so the
     * list comes back to the same place after the expand.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;
                saveListPosition();
                startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // The repeat entries need a playlist and pass a null message, so no toast is shown.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            // Stop is reported handled even when no service is bound.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                handled = true;
                break;
            // Share text comes from the service's now-playing text (skipping the no-track
            // placeholder) plus the current uri when the service is prepared, otherwise from the
            // selected playlist item, and finally from the station name.
            case R.id.share:
                handled = true;
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title
                            .equals(getString(R.string.no_track)))
                        listeningTo = getString(
                                R.string.listening_to,
                                title);
                    AudioItem currentItem = audioService
                            .getCurrentItem();
                    if (currentItem != null) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedTrack = playlist.getCurrentItem();
                    listeningTo = describeItem(selectedTrack);
                }

                if (listeningTo.length() == 0)
                    listeningTo = getString(
                            R.string.listening_to,
                            Stations.getStationName(this,
                                    stationId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // Opens the episode screen only when the service plays this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                boolean isCurrentPlaylist = false;
                int trackIndex = -1;
                if (playlist != null && audioService != null) {
                    isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                if (isCurrentPlaylist && trackIndex != -1) {
                    Intent showListIntent = new Intent(this,
                            Podcast35159_Episode.class);
                    showListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    showListIntent.putExtra(KEY_TRACK_INDEX, trackIndex);
                    Podcast35159_PlaylistManager
                            .setCurrentPlaylist(playlist);
                    startActivity(showListIntent);
                } else
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE;
     * commit writes synchronously. A non-empty message is shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String modeMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = this.getSharedPreferences(
                "ae.mivotro.MisharyRashidAlafasymp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (modeMessage != null && modeMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(modeMessage);
                toast.show();
            }
        }
    }

    /**
     * Shows goto-current-track under the same test as its handler: the service plays this playlist
     * and a current index is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu
                .findItem(R.id.goto_current_track);
        if (findItem != null) {
            boolean isCurrentPlaylist = false;
            int trackIndex = -1;
            if (playlist != null && audioService != null) {
                isCurrentPlaylist = playlist.isSameAs(audioService
                        .getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            findItem.setVisible(isCurrentPlaylist && trackIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestRingtoneSet; a grant sets the stored item as that
     * sound, a denial or an empty result does nothing. The pending values are cleared for every
     * code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * First step of setting a sound when writing system settings is not allowed: stores the
     * request, explains it in a dialog, and on OK opens the settings screen for this package,
     * whose return arrives in onActivityResult with RINGTONE_PERMISSION_REQUEST.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        this.pendingRingtoneType = type;
        this.pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:ae.mivotro.MisharyRashidAlafasymp3"));
                        startActivityForResult(intent,
                                RINGTONE_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, okCancelListener, cancelListener);
    }

    /**
     * The same click listener serves OK and Cancel; the which argument tells them apart, and back
     * or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okCancelListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener).setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The settings screen's result code is not used; canWriteSettings is checked again, and if
     * writing is now allowed the stored request continues with the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RINGTONE_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestRingtoneSet(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list scroll position and playlist state on each pause so refreshAdapter can
     * restore them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running metadata fetch so its callback does not post dialogs to a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For expandable playlists, resets the interstitial and reacts to the manager's status: after
     * an EXPANDED result it expands again, after SAVED it reloads the file with the 24-hour age
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetInterstitial();
            PlaylistStatus status = Podcast35159_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service and starts and binds the cache service unless already bound or
     * binding, then registers the four local receivers, each only while its field is null so a
     * start-stop cycle registers it once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindPending) {
            audioBindPending = true;

            // The audio service is only bound here with BIND_AUTO_CREATE, not started; playback
            // commands start it later.
            Intent startAudioServiceIntent = new Intent(
                    "ae.mivotro.MisharyRashidAlafasymp3.audio.action.START", null, this,
                    AudioService.class);
            startAudioServiceIntent.putExtra(EXTRA_PLAYER_TYPE,
                    PLAYER_TYPE);

            bindService(startAudioServiceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;

            Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding keeps it running after onStop unbinds.
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService
                    .unpin(GLOBAL_CACHE_FILE);
            audioCacheService.load(CACHE_FILE);
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter
                    .addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver,
                        intentFilter);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "ae.mivotro.MisharyRashidAlafasymp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver,
                        intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
        }
    }

    /**
     * Undoes onStart: saves the playlist unless the manager is saving or expanding, cancels the
     * sync pass, unbinds both services, drops every receiver and cached view reference and stops
     * the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast35159_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when only a bind is pending too, so a connection still in flight is released.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheStore((AudioCacheStore) null);
        // Saved while audioCacheService is still set; it is cleared below when the cache
        // connection is unbound.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Writes the dialog and status state read back in onCreate; the scroll position is read from
     * the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A color of -1 is ignored and the previous swatch kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1)
            this.swatchColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * statusText is stored even when the view is missing, so it can be shown after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null)
            trackTitleText.setText(title);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Play hands this playlist to the service and starts at its current index, or 0 without a
     * playlist. Previous and next go to the service when it holds this playlist, otherwise they
     * only move the selection in the local playlist and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent startAudioServiceIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService
                        .getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startAudioServiceIntent.putExtra(EXTRA_TRACK_INDEX,
                        trackIndex);
                startAudioServiceIntent.putExtra(EXTRA_PLAYER_TYPE,
                        PLAYER_TYPE);
                startService(startAudioServiceIntent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
            } else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            String toastMessage = shuffle == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on)
                    : getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for the new mode.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether or not it is
     * playing.
     */
    private boolean isPlayingPlaylist() {
        boolean isCurrentPlaylist = audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return isCurrentPlaylist;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M))
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, false for null or the recorded uri.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNewBadHtml = html != null && !html.equals(lastBadHtml);
        return isNewBadHtml;
    }

    /**
     * Publishes an empty template playlist (name, MANUAL expand mode, shuffle, repeat OFF, episode
     * class) through the manager, then asks it to expand from the four resource arrays and save
     * the result to PLAYLIST_FILENAME; the spinner runs until PLAYLIST_EXPANDED or an expand error
     * arrives.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent(
                "ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast35159_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                this);

        builder.name = PLAYLIST_NAME;

        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = EPISODE_CLASS_NAME;

        Podcast35159_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent
                .putExtra(
                        "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast35159_track_files);
        expandIntent
                .putExtra(
                        "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast35159_track_titles);
        expandIntent
                .putExtra(
                        "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast35159_track_descriptions);
        expandIntent
                .putExtra(
                        "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast35159_track_types);
        expandIntent.putExtra(
                EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        expandIntent.putExtra(
                "ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist and cache
     * service, restores the saved scroll position, then handles a pending autoplay.
     */
    void refreshAdapter() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast35159);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheStore(audioCacheService);
            }
        }

        restoreListPosition();
        boolean onSamePlaylist =
                playlist != null && audioService != null;
        if (onSamePlaylist) {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a paused track of this playlist is not restarted; autoPlayTrack is consumed either
            // way.
            if (autoPlayTrack >= 0) {
                onSamePlaylist = playlist.isSameAs(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !onSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                onSamePlaylist = playlist.isSameAs(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !onSamePlaylist))
                    playTrack(0);
            } else
                return;
            autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the saved listIndex, 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int firstItemPosition = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            firstItemPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstItemPosition);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playlist's state
     * name and current index in the activity's preferences.
     */
    private void saveListPosition() {
        int firstItemPosition = 0;

        if (layoutManager != null) {
            firstItemPosition = layoutManager
                    .findFirstCompletelyVisibleItemPosition();

            firstItemPosition = firstItemPosition != RecyclerView.NO_POSITION ? firstItemPosition
                    : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state
                                .name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * If the menu is not built yet, only progressWhenReady is set, and onCreateOptionsMenu starts
     * the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    /**
     * Also clears a pending request so a later menu build does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);

        progressWhenReady = false;
    }

    /**
     * The manager reads the playlist from its static current playlist, so it is published before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "ae.mivotro.MisharyRashidAlafasymp3.Podcast35159.PlaylistManager.action.SAVE", null, this,
                Podcast35159_PlaylistManager.class);

        saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        Podcast35159_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
