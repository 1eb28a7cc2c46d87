/*
 * Shared Robolectric tests for a podcast list screen and its episode screen, run once per subclass
 * with that screen's classes and a supplier of the playlist it shows. setUp writes two WAV
 * episodes a day apart into a temporary folder served on loopback port 8765. It then binds the
 * audio player and cache services through ServiceHost and opens the list, waiting for two rows.
 * Tests drive rows, context menus, toolbar menus and the episode's buttons, then check the player,
 * the cache, the saved playlist and the broadcasts the host records. tearDown closes the screens
 * before the services and the server.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.LoopbackServer;

/**
 * The jobs of the two podcast screens, which work alike: each screen's test names its list and episode screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PodcastScreenTest<L extends Activity, E extends Activity> {
    /**
     * Prefix of the player's action names; the binding in setUp registers its START and PLAY
     * actions.
     */
    static final String AUDIO = "ae.mivotro.MisharyRashidAlafasymp3.audio.action.";

    private final Class<L> listScreen;
    private final Class<E> episodeScreen;
    /**
     * The list screen's simple name, from which the manager prefix, the feed folder and the saved
     * playlist file name are built.
     */
    private final String name;
    private final String manager;
    private final String feed;
    /**
     * Gives the playlist the list screen shows, so tests can change it or read its repeat mode.
     */
    private final Supplier<Playlist> shownPlaylist;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LoopbackServer server;
    private ServiceHost host;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<L> list;
    private ActivityController<E> episode;

    PodcastScreenTest(Class<L> listScreen, Class<E> episodeScreen, Supplier<Playlist> shownPlaylist) {
        this.listScreen = listScreen;
        this.episodeScreen = episodeScreen;
        this.shownPlaylist = shownPlaylist;
        name = listScreen.getSimpleName();
        manager = "ae.mivotro.MisharyRashidAlafasymp3." + name + ".PlaylistManager.broadcast.";
        feed = "http://127.0.0.1:8765/" + name.toLowerCase() + "/";
    }

    @Before
    public void setUp() throws Exception {
        // Both episodes sit in a folder named after the screen, under the root the loopback server
        // serves.
        File older = new File(folder.getRoot(), name.toLowerCase() + "/first_episode.wav");
        File newer = new File(folder.getRoot(), name.toLowerCase() + "/second_episode.wav");
        Audio457859Test.writeWav(older);
        Audio457859Test.writeWav(newer);
        // The two modification times are 86400000 ms, one day, apart; the newer file is listed
        // first, as row 0.
        older.setLastModified(1700000000000L);
        newer.setLastModified(1700086400000L);
        // Port 8765 matches the feed URL built in the constructor.
        server = new LoopbackServer(folder.getRoot(), 8765);
        host = new ServiceHost(manager + "PLAYLIST_EXPANDED", manager + "PLAYLIST_LOADED", manager + "ERROR",
                "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADED",
                "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DELETED");
        // The bound instances are kept so tests can read the player's and cache's state directly.
        player = host.bind(AudioService.class, AUDIO + "START", AUDIO + "PLAY");
        cache = host.bind(AudioCacheService.class, "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.START");
        // Every media source reports a 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openList();
    }

    @After
    public void tearDown() throws Exception {
        if (episode != null) {
            // Only tests that open an episode have one to tear down.
            episode.pause().stop().destroy();
        }
        // Screens are torn down before the host closes the services, and the server stops last.
        list.pause().stop().destroy();
        host.close();
        server.stop();
    }

    private void openList() throws Exception {
        list = Robolectric.buildActivity(listScreen).setup();
        // The list is ready once its adapter shows both episodes.
        host.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 2);
    }

    private RecyclerView rows() {
        return list.get().findViewById(R.id.recycler);
    }

    private String rowText(int position, int id) {
        // Reads a view's text inside the row holder at that adapter position; the row must already
        // be laid out.
        return ((TextView) rows().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private void openEpisode(int position) throws Exception {
        // Robolectric records a started activity instead of launching it, so the recorded intent
        // is used to build the episode screen.
        rows().findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent opened = shadowOf(list.get()).getNextStartedActivity();
        episode = Robolectric.buildActivity(episodeScreen, opened).setup();
        // A bounded run with a condition that never holds, so the count alone limits it.
        host.run(() -> false, 5);
    }

    private String episodeText(int id) {
        return ((TextView) episode.get().findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        episode.get().findViewById(id).performClick();
        host.run(() -> false, 5);
    }

    @Test
    public void feedIsExpandedSavedAndLoadedAgainWithoutTheNetwork() throws Exception {
        assertEquals("second episode", rowText(0, R.id.title_text));
        // Row 1 is the older file; its description gives the file name and size.
        assertEquals("first_episode.wav, 48044 bytes", rowText(1, R.id.description_text));
        // The older file's modification time, 1700000000000 ms, falls in 2023.
        assertTrue(rowText(1, R.id.date_text).contains("2023"));
        assertTrue(host.app.getFileStreamPath(name + "_playlist.json").exists());

        list.pause().stop().destroy();
        // With the server stopped, the rows after reopening can only come from the saved file,
        // which the PLAYLIST_LOADED broadcast confirms.
        server.stop();
        // Cleared so the PLAYLIST_LOADED looked up next comes from this reopen.
        host.broadcasts.clear();
        openList();
        assertNotNull(host.broadcast(manager + "PLAYLIST_LOADED"));
        assertEquals("second episode", rowText(0, R.id.title_text));

        // Refresh with the feed unreachable: the spinner stops and the list stays.
        MenuItem refresh = ((Toolbar) list.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(list.get()).clickMenuItem(R.id.refresh);
        // While refreshing, the menu item shows an action view as its spinner; it is gone once the
        // ERROR broadcast arrives.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.runUntil(() -> host.broadcast(manager + "ERROR") != null);
        assertNull(MenuItemCompat.getActionView(refresh));
        // The manager stores ERROR_EXPANDING as the status name in its shared preferences.
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), host.app.getSharedPreferences(
                "ae.mivotro.MisharyRashidAlafasymp3." + name + ".PlaylistManager", 0).getString("STATUS", ""));
        assertEquals(2, rows().getAdapter().getItemCount());
    }

    @Test
    public void rowMenuStreamsPausesRewindsStopsAndDeletes() throws Exception {
        // Each contextMenu call picks a menu item by id on the given row; the waits that follow
        // check what each one did.
        ServiceHost.contextMenu(list.get(), rows(), 1, 14);
        host.runUntil(() -> player.isPlaying());
        // Row 1 is first_episode.wav, played from its feed URL.
        assertEquals(feed + "first_episode.wav", player.getCurrentItem().uri);
        assertTrue(player.isStreaming());

        // Advancing the main looper clock by one second lets the position grow before it is
        // rewound.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        ServiceHost.contextMenu(list.get(), rows(), 1, 16);
        host.runUntil(() -> player.isPaused());
        // Pausing records PAUSED for the episode in the cache.
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(feed + "first_episode.wav"));
        ServiceHost.contextMenu(list.get(), rows(), 1, 18);
        host.run(() -> false, 2);
        assertEquals(0, player.getPosition());
        ServiceHost.contextMenu(list.get(), rows(), 1, 17);
        host.runUntil(() -> player.isStopped());

        // Row 0 is second_episode.wav; it is cached first so there is something to delete.
        cache.download(feed + "second_episode.wav", false);
        host.runUntil(() -> cache.isCached(feed + "second_episode.wav"));
        ServiceHost.contextMenu(list.get(), rows(), 0, 19);
        host.runUntil(() -> host.broadcast("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DELETED") != null);
        assertFalse(cache.isCached(feed + "second_episode.wav"));
    }

    @Test
    public void tappedRowOpensItsEpisode() throws Exception {
        // Row 1 holds the older episode, the second of two tracks.
        openEpisode(1);
        assertEquals("first episode", episodeText(R.id.title_text));
        assertEquals("2 of 2", episodeText(R.id.track_text));
        assertEquals("first_episode.wav, 48044 bytes", episodeText(R.id.description_text));
        assertTrue(episodeText(R.id.date_text).contains("2023"));
    }

    @Test
    public void episodeStreamsPausesAndKeepsItsPosition() throws Exception {
        openEpisode(0);
        click(R.id.play);
        host.runUntil(() -> player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals("second episode", player.getCurrentItem().title);

        SeekBar seekBar = episode.get().findViewById(R.id.seekbar);
        // The seek is reported as coming from the user and moves to 2000 ms of the 3000 ms the
        // media provider reports.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run(() -> false, 2);
        click(R.id.pause);
        assertTrue(player.isPaused());
        // Pausing saves the position to the cache, at least as far as the seek put it.
        assertTrue(cache.getProgress(feed + "second_episode.wav") >= 2000);

        // Moved to an episode that has no saved position, the bar starts at the beginning.
        episode.newIntent(new Intent(episode.get().getIntent()).putExtra("TRACK_INDEX", 1));
        assertEquals("first episode", episodeText(R.id.title_text));
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", episodeText(R.id.time_current));

        // Another episode plays meanwhile; coming back shows where this one was left.
        episode.pause().stop().destroy();
        openEpisode(1);
        click(R.id.play);
        // Playing track 1 makes it the player's current track, so returning to track 0 must read
        // its position from the cache.
        host.runUntil(() -> player.isPlaying() && player.trackIndex == 1);
        episode.pause().stop().destroy();
        openEpisode(0);
        SeekBar restored = episode.get().findViewById(R.id.seekbar);
        assertEquals(2000, restored.getProgress());
        // 2000 ms shows as 0:02.
        assertEquals("0:02", episodeText(R.id.time_current));
    }

    @Test
    public void liveStreamInThePlaylistIsStreamedFromItsPage() throws Exception {
        AudioItem live = new AudioItem();
        live.title = "live";
        live.uri = feed + "live";
        live.type = AudioItem.TrackType.STREAM;
        // Appended after the two episodes, so the live item is at index 2.
        shownPlaylist.get().items.add(live);
        // The episode screen is opened directly at index 2 rather than by a row tap.
        episode = Robolectric.buildActivity(episodeScreen, new Intent(host.app, episodeScreen).putExtra("TRACK_INDEX", 2)).setup();
        host.run(() -> false, 5);
        click(R.id.play);
        host.runUntil(() -> player.isPlaying());
        assertEquals(live.uri, player.getCurrentItem().uri);
        assertTrue(player.isStreaming());
    }

    @Test
    public void anotherPlaylistMovingOnLeavesTheEpisodePageAsItIs() throws Exception {
        openEpisode(0);
        Playlist other = new Playlist();
        other.id = "other";
        for (String title : new String[] {"other one", "other two"}) {
            AudioItem item = new AudioItem();
            item.title = title;
            item.uri = feed + title.replace(' ', '_') + ".wav";
            item.type = AudioItem.TrackType.REMOTE;
            other.items.add(item);
        }
        // Another playlist is handed to the player, and its track 1 is started through a PLAY
        // intent.
        player.setPlaylist(other);
        host.app.startService(new Intent(AUDIO + "PLAY", null, host.app, AudioService.class)
                .putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX", 1));
        host.runUntil(() -> player.isPlaying());
        assertEquals("other two", player.getCurrentItem().title);
        // The open page still shows its own track, the first of its playlist, while the player
        // plays elsewhere.
        assertEquals("second episode", episodeText(R.id.title_text));
        assertEquals("1 of 2", episodeText(R.id.track_text));
    }

    @Test
    public void repeatIndicatorCyclesAndTheModeOutlivesARefresh() throws Exception {
        // A bare view with the indicator's id is enough for the list screen's click handler to
        // react.
        View indicator = new View(list.get());
        indicator.setId(R.id.indicator_repeat);
        View.OnClickListener screen = (View.OnClickListener) list.get();
        screen.onClick(indicator);
        // From the starting mode the clicks step through ONE_TRACK, ALL_TRACKS, then OFF.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shownPlaylist.get().repeatMode);
        screen.onClick(indicator);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shownPlaylist.get().repeatMode);

        host.broadcasts.clear();
        shadowOf(list.get()).clickMenuItem(R.id.refresh);
        // With the server running, refresh expands the feed again; the repeat mode must carry over
        // to the new playlist.
        host.runUntil(() -> host.broadcast(manager + "PLAYLIST_EXPANDED") != null);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shownPlaylist.get().repeatMode);
        screen.onClick(indicator);
        assertEquals(Playlist.RepeatMode.OFF, shownPlaylist.get().repeatMode);
    }

    @Test
    public void downloadFirstModeDownloadsThenPlaysFromTheCache() throws Exception {
        // commit writes at once, so the episode screen opened next reads download-then-play.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
        openEpisode(1);
        click(R.id.play);
        // In this mode the first press downloads instead of playing.
        assertFalse(player.isPlaying());
        host.runUntil(() -> cache.isCached(feed + "first_episode.wav"));
        host.run(() -> false, 5);
        // After the download, the page's status reads Downloaded.
        assertEquals("Downloaded", episodeText(R.id.status_text));

        click(R.id.play);
        host.runUntil(() -> player.isPlaying());
        // The second press plays the cached file locally.
        assertTrue(player.isLocalPlayback());
    }

    @Test
    public void episodeMenuStopsRewindsAndOpensTheSettings() throws Exception {
        openEpisode(0);
        click(R.id.play);
        host.runUntil(() -> player.isPlaying());
        // One second of clock time gives the rewind a position to reset.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        shadowOf(episode.get()).clickMenuItem(R.id.rewind);
        host.run(() -> false, 5);
        assertEquals(0, player.getPosition());
        shadowOf(episode.get()).clickMenuItem(R.id.stop);
        host.runUntil(() -> player.isStopped());
        shadowOf(episode.get()).clickMenuItem(R.id.preferences);
        // The preferences item starts PodcastPreferences.
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listMenuSetsRepeatStopsAndGoesToTheCurrentTrack() throws Exception {
        // The row menu starts playback of row 0, giving the list's menu a current track.
        ServiceHost.contextMenu(list.get(), rows(), 0, 14);
        host.runUntil(() -> player.isPlaying());
        shadowOf(list.get()).clickMenuItem(R.id.repeat_mode_single);
        // The single-repeat item sets ONE_TRACK on the player itself.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        shadowOf(list.get()).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list.get()).getNextStartedActivity();
        // Going to the current track opens the episode screen.
        assertEquals(episodeScreen.getName(), current.getComponent().getClassName());

        shadowOf(list.get()).clickMenuItem(R.id.stop);
        host.runUntil(() -> player.isStopped());
    }
}
