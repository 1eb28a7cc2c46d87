/*
 * Checks the Playlist model and its helpers: end-of-track and user stepping under each repeat
 * mode, shuffle order, and the JSON file round trip. It also checks the playlist manager's one-day
 * age limit on a saved file, RSS feed expansion from a loopback server, and parsing of a Shoutcast
 * status page. Playlists come from playlist(n), which builds n tracks named by index. The manager
 * test talks to Audio457859_PlaylistManager through ServiceHost and its recorded broadcasts.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the playlist manager's action and broadcast names.
     */
    private static final String MANAGER = "ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.";

    /**
     * The host records the two broadcasts the manager sends after a load request.
     */
    private final ServiceHost host = new ServiceHost(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED");

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Builds size tracks, track_i.wav titled "Track i", so a track's index can be read from its
     * title; a size of 0 gives an empty playlist.
     */
    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist();
        playlist.id = "Audio457859/playlist_0";
        for (int i = 0; i < size; i++) {
            AudioItem item = new AudioItem();
            item.uri = "track_" + i + ".wav";
            item.title = "Track " + i;
            playlist.items.add(item);
        }
        return playlist;
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // At the last of three tracks, an automatic advance with the starting repeat mode returns
        // false and the index stays 2.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track, so next returns true while the index stays 2.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void userStepsWrapAroundWhateverTheRepeatMode() {
        Playlist playlist = playlist(3);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // A manual step ignores ONE_TRACK and wraps from the last track, 2, to the first, 0.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous wraps the other way, from 0 to 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        // An index of -1 steps to 0.
        playlist.setCurrentIndex(-1);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceInItsOrder() {
        Playlist playlist = playlist(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        // Play starts at the first index in the shuffled order.
        playlist.setCurrentIndex(playlist.order.get(0));
        // The loop records each current index and stops when an automatic advance returns false,
        // which must happen after the last entry of order or the loop never ends.
        do {
            played.add(playlist.getCurrentIndex());
        } while (playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        // Equal lists mean each track played exactly once, in the shuffled order.
        assertEquals(playlist.order, played);
    }

    @Test
    public void fileKeepsTracksModesAndOrder() throws Exception {
        Playlist playlist = playlist(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // An order other than 0, 1, 2 shows whether the file keeps it.
        playlist.order = new ArrayList<>(Arrays.asList(2, 0, 1));
        // Track 1 is made a stream so that its type must survive the round trip too.
        playlist.items.get(1).type = AudioItem.TrackType.STREAM;
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistFile(playlist).write(host.app, "test.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(host.app, "test.json");
        // toPlaylist yields a distinct object, so isSameAs must be judging by content.
        Playlist read = file.toPlaylist(host.app);
        assertNotSame(playlist, read);
        assertTrue(read.isSameAs(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Arrays.asList(2, 0, 1), read.order);
        assertEquals(1, read.getCurrentIndex());
        // The current item is track 1, the one marked STREAM.
        assertTrue(read.getCurrentItem().type.isLiveStream());
        assertEquals("Track 2", read.getItem(2).title);
    }

    /**
     * The max age of 86400000 ms is 24 x 3600 x 1000, one day.
     */
    private Intent load() {
        // As Audio457859 asks for its saved playlist.
        return new Intent(MANAGER + "action.LOAD", null, host.app, Audio457859_PlaylistManager.class)
                .putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", "Audio457859_playlist.json")
                .putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    }

    @Test
    public void savedPlaylistLoadsForADayOnly() throws Exception {
        new Playlist.PlaylistFile(playlist(2)).write(host.app, "Audio457859_playlist.json");
        // The freshly written file is within the age limit, so the manager loads it and reports
        // FRESH.
        host.app.startService(load());
        host.runUntil(() -> host.broadcast(MANAGER + "broadcast.PLAYLIST_LOADED") != null);
        assertEquals(2, Audio457859_PlaylistManager.getPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio457859_PlaylistManager.getStatus(host.app));

        java.io.File saved = host.app.getFileStreamPath("Audio457859_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // 25 hours ago is 90000000 ms earlier, beyond the 86400000 ms limit.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        try (FileOutputStream out = new FileOutputStream(saved)) {
            // Only the first timestamp field is rewritten; the pattern needs the number right
            // after the colon with no space.
            out.write(json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAndHourAgo).getBytes("UTF-8"));
        }
        host.app.startService(load());
        // The stale file is refused with NOT_LOADED and a STATUS of STALE.
        host.runUntil(() -> host.broadcast(MANAGER + "broadcast.PLAYLIST_NOT_LOADED") != null);
        assertEquals("STALE", host.broadcast(MANAGER + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.STATUS"));
    }

    /**
     * Serves the feed text as show.rss from a temporary folder on port 8765 and returns what build
     * gives; the server is stopped even when expansion throws.
     */
    private Playlist expandFeed(String feed) throws Exception {
        java.io.File root = java.nio.file.Files.createTempDirectory("feed").toFile();
        Files.write(new java.io.File(root, "show.rss").toPath(), feed.getBytes("UTF-8"));
        server.LoopbackServer server = new server.LoopbackServer(root, 8765);
        try {
            // Each array holds one entry: the feed URL, its title, an empty string and "feed".
            return new Playlist.PlaylistExpander("Podcast32732/podcast_playlist_1", null)
                    .expand(new String[]{"http://127.0.0.1:8765/show.rss"}, new String[]{"Show"}, new String[]{""},
                            new String[]{"feed"})
                    .build();
        } finally {
            server.stop();
        }
    }

    @Test
    public void feedGivesTheFieldsTheScreensShow() throws Exception {
        Playlist show = expandFeed("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>The show</title><description>About it</description><itunes:author>Host</itunes:author>"
                + "<itunes:image href=\"http://127.0.0.1/cover.png\"/>"
                + "<item><title>One</title><description>First</description><pubDate>Tue, 14 Nov 2023 22:13:20 +0000</pubDate>"
                + "<itunes:author>Guest</itunes:author><itunes:duration>1:02:03</itunes:duration>"
                + "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No file</title></item></channel></rss>");
        assertEquals("The show", show.title);
        assertEquals("About it", show.description);
        assertEquals("Host", show.author);
        assertEquals("http://127.0.0.1/cover.png", show.imageUrl);
        // The item without an enclosure is left out, so only one episode remains.
        assertEquals(1, show.size());
        AudioItem one = show.getItem(0);
        assertEquals("One", one.title);
        assertEquals("First", one.description);
        assertEquals("Guest", one.artist);
        // 1:02:03 is 1 x 3600 + 2 x 60 + 3 = 3723 seconds.
        assertEquals(3723, one.duration);
        assertEquals("http://127.0.0.1/one.mp3", one.uri);
        // The pubDate is 1700000000 seconds after the epoch, expressed here in milliseconds.
        assertEquals(1700000000000L, DateParser.parse(one.date).getTime());
        assertTrue(one.isRemote());
    }

    @Test
    public void malformedOrUnreachableFeedGivesNoPlaylist() throws Exception {
        // A feed cut off mid-element gives null from build.
        assertNull(expandFeed("<rss><channel><item><title>Cut off"));
        // Port 1 on loopback refuses the connection, and build again returns null.
        assertNull(new Playlist.PlaylistExpander("Podcast32732/podcast_playlist_1", null)
                .expand(new String[]{"http://127.0.0.1:1/feed.xml"}, new String[]{"Show"}, new String[]{""},
                        new String[]{"feed"})
                .build());
    }

    @Test
    public void statusPageThatIsNoneGivesNoInfo() throws Exception {
        // The body holds six comma-separated numbers, then the song title; the title keeps its own
        // comma, so everything after the sixth comma is taken.
        TrackInfo info = ShoutcastInfoTask.parse("<html><body>12,1,30,100,9,128,Song, with comma</body></html>");
        assertEquals("Song, with comma", info.getSongTitle());
        // uniqueListeners is the fifth number.
        assertEquals(9, info.uniqueListeners);
        // An unreachable page gives the shared empty instance itself, as assertSame checks.
        assertSame(TrackInfo.empty(), new ShoutcastInfoTask(result -> { }).doInBackground("http://127.0.0.1:1/"));
    }
}
