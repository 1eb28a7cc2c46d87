/*
 * Plays one playlist's tracks with a single MediaPlayer at a time. onStartCommand dispatches the
 * action intents; PLAY may first fire the playlist's load intent and wait in pendingPlay until
 * onPlaylistLoaded or onPlaylistExpanded hands over a playlist with the matching id. start builds
 * and prepares a new player, onPrepared starts it and onCompletion asks the playlist for the next
 * track. Each state change goes through setState, which moves the foreground notification and
 * broadcasts STATE_CHANGED. When updateCache is set, the service binds AudioCacheService and
 * writes each track's status and position there.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets, cached files and URLs. Takes the audio.action
 * PLAY, PAUSE, STOP, NEXT, PREVIOUS and START intents, advances at the end of a track by the playlist's repeat and
 * shuffle modes, and tells the screens by local broadcasts. Bound through ServiceBinder. For the podcasts
 * (setUpdateCache) it plays downloaded episodes from AudioCacheService and keeps their status and position there.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Mirrored into the playlist's state by setState and sent by name in the STATE extra of
     * STATE_CHANGED.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "ae.mivotro.MisharyRashidAlafasymp3.audio.action.";
    private static final String EXTRA = "ae.mivotro.MisharyRashidAlafasymp3.extra.";
    private static final String BROADCAST = "ae.mivotro.MisharyRashidAlafasymp3.broadcast.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** Consecutive errors; the screens reset it when they hand over a playlist. */
    int errorCount;
    /** Which player owns the service: 0 the audio list, 2 the podcasts. */
    int playerType;
    /** The index of the current track in the playlist. */
    int trackIndex = -1;

    /**
     * Bound to the main looper, so resume runs its check of pendingPlay on the main thread
     * whatever thread the playlist manager calls from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private boolean updateCache;
    private AudioCacheService cache;
    /**
     * cache stays null until the bind completes and again after a disconnect; saveToCache and the
     * cached-file check in start skip the cache while it is null.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Expects the binder from AudioCacheService to be a ServiceBinder and takes the
            // service from its serviceRef.
            cache = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };
    private boolean cacheBound;
    /**
     * True when the current track plays from a file on the device (an asset, a non-URL uri or a
     * cached download) and false when it streams; it picks the cache status in onPrepared.
     */
    private boolean localPlayback;
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared in release; getPosition, getDuration, seekTo and stop use
     * it so that they call the player only once it is prepared.
     */
    private boolean prepared;
    private int seekOnPrepared;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** A PLAY waiting for its playlist, which its PLAYLIST_LOAD_INTENT loads. */
    private Intent pendingPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist from Android O on; the channel must be made before
        // setState's startForeground uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before the cache is unbound, and instance is cleared so later
        // resume calls find no service.
        release();
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches none of the branches, and the call only returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if ((ACTION + "PLAY").equals(action)) {
            play(intent);
        } else if ((ACTION + "PAUSE").equals(action)) {
            pause();
        } else if ((ACTION + "STOP").equals(action)) {
            stop();
        } else if ((ACTION + "NEXT").equals(action) || (ACTION + "PREVIOUS").equals(action)) {
            if (playlist != null) {
                // Both actions share this branch; the suffix tells them apart. The new current
                // track always starts from 0.
                if (action.endsWith("NEXT")) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                } else {
                    playlist.previous();
                }
                start(playlist.getCurrentIndex(), 0);
            }
        } else if ((ACTION + "START").equals(action)) {
            // START only records which player owns the service, keeping the old value when the
            // extra is absent.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated to replay these
        // intents.
        return START_NOT_STICKY;
    }

    /** A playlist with this id was loaded by its manager; a PLAY waiting for it goes on with it. */
    static void onPlaylistLoaded(Playlist loaded) {
        resume(loaded);
    }

    /** A playlist was expanded anew by its manager; a PLAY waiting for its id goes on with it. */
    static void onPlaylistExpanded(Playlist expanded) {
        resume(expanded);
    }

    /** Goes on with a PLAY that waits for the playlist of that id, with that playlist. */
    private static void resume(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posted instead of run at once, so pendingPlay is read on the main thread when the
            // Runnable runs; a play that was replaced or cleared by then is not resumed.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent play = service.pendingPlay;
                    // A playlist whose id differs from the waiting PLAY's PLAYLIST_ID is ignored,
                    // and the PLAY keeps waiting.
                    if (play != null && playlist.id != null && playlist.id.equals(play.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                        service.pendingPlay = null;
                        service.setPlaylist(playlist);
                        service.play(play);
                    }
                }
            });
        }
    }

    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Waits only when the intent names a playlist id and a load intent and the current
        // playlist is missing or has a different id. Example: playlist "a" loaded, PLAY for "b"
        // with a load intent, so it is parked and the load intent is sent. If the PendingIntent
        // was cancelled the PLAY is dropped.
        if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
            }
            return;
        }
        // Without an id and load intent there is nothing to play until setPlaylist has run.
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // Resumes the paused player in place only when the same index still holds the same track
        // (by uri and title); anything else restarts through start at SEEK_TO.
        if (state == PlaybackState.Paused && index == trackIndex && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            start(index, intent.getIntExtra(EXTRA + "SEEK_TO", 0));
        }
    }

    private void start(int index, int seekTo) {
        // An index of -1 plays the first track.
        int position = index == -1 ? 0 : index;
        AudioItem item = playlist.getItem(position);
        // The previous player is released before the item is checked, so it is freed even when the
        // new index yields no item.
        release();
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(position);
        trackIndex = position;
        currentItem = item;
        seekOnPrepared = seekTo;
        // Example: an asset, whose uri is not an http(s) URL, gives true; a URL already downloaded
        // while updateCache is on gives true and plays the cache file; any other URL gives false
        // and streams.
        localPlayback = !item.isRemote() || (updateCache && cache != null && cache.isCached(item.uri));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets sit under the playlist's folder when it has one: folder "quran" and uri
                // "001.mp3" open "quran/001.mp3".
                AssetFileDescriptor file = getAssets().openFd(
                        playlist.folder != null && !playlist.folder.isEmpty() ? playlist.folder + "/" + item.uri : item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // MediaPlayer does not need the descriptor after setDataSource returns, so the
                // asset file is closed at once.
                file.close();
            } else {
                // Non-asset tracks open the cache's path for their uri when localPlayback is set,
                // and the uri itself otherwise.
                player.setDataSource(localPlayback ? cache.getPath(item.uri) : item.uri);
            }
            // Preparing already puts the service in the foreground, and the screens hear of the
            // new track before prepareAsync, which finishes later in onPrepared or onError.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", trackIndex));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (Exception e) {
            // A missing asset or bad data source counts as a playback error, like a player error
            // in onError.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(PlaybackState.Playing);
        // The stored position is the start position, not the current one; PLAYING marks a file on
        // the device and STREAMING a network track.
        saveToCache(seekOnPrepared, localPlayback ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
    }

    private void saveToCache(int position, CacheItem.CacheStatus status) {
        // Only the podcast player writes to the cache, and only once the bind has delivered the
        // service.
        if (updateCache && cache != null && currentItem != null) {
            cache.setProgress(currentItem.uri, position, status);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        saveToCache(0, CacheItem.CacheStatus.STOPPED);
        // The playlist decides by its repeat and shuffle modes; false means playback ends and the
        // service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            start(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, what, extra));
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not also
        // called.
        return true;
    }

    private void fail(String message) {
        // Counts up on each failure; nothing in this service resets it.
        errorCount++;
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing or stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            saveToCache(player.getCurrentPosition(), CacheItem.CacheStatus.PAUSED);
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position is read only from a prepared player; an unprepared one records nothing in
        // the cache.
        if (prepared) {
            saveToCache(player.getCurrentPosition(), CacheItem.CacheStatus.STOPPED);
        }
        release();
        setState(PlaybackState.Stopped);
        // setState(Stopped) has already cleared currentItem, so this broadcasts the no_track text.
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared whether or not a player existed, so position queries return -1 afterwards.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Stored in the playlist too, so the playlist carries the last state.
            playlist.state = newState;
        }
        if (newState == PlaybackState.Stopped) {
            // Stopping removes the notification; pausing leaves the service out of the foreground
            // but keeps the notification shown.
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            Intent screen = new Intent();
            if (playlist != null && playlist.activityClassName != null) {
                screen.setClassName(this, playlist.activityClassName);
            }
            // Tapping the notification opens the playlist's activityClassName; without one the
            // intent names no screen.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getNowPlayingText())
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE))
                    .build());
        }
        // currentItem is sent before being cleared, so a Stopped broadcast still names the track
        // that stopped.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
        if (newState == PlaybackState.Stopped) {
            currentItem = null;
        }
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether this service writes its tracks' status and position into AudioCacheService. */
    public void setUpdateCache(boolean updateCache) {
        this.updateCache = updateCache;
        // Binds only once; setting updateCache to false later keeps the binding and only stops the
        // writes.
        if (updateCache && !cacheBound) {
            cacheBound = bindService(new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    /** The track being played, or AudioItem.empty() when none is. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** Play position in ms, -1 when none. */
    public int getPosition() {
        // -1 marks that no prepared player exists, before onPrepared or after release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // Seeks are ignored until prepared; the broadcast tells the screens the new position
            // and the track's uri.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms)
                    .putExtra(EXTRA + "FILE", currentItem.uri));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from the network. */
    public boolean isStreaming() {
        // False when nothing plays, as is isLocalPlayback, even though localPlayback keeps its
        // last value.
        return currentItem != null && !localPlayback;
    }

    /** The current track plays from a file on the device. */
    public boolean isLocalPlayback() {
        return currentItem != null && localPlayback;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the default is reported, and setRepeatMode has nothing to change.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings that onStartCommand matches, for building the intents that control this
     * service.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
