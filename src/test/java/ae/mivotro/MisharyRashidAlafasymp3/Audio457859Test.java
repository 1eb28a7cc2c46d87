/*
 * Robolectric tests of the Audio457859 screen. A LoopbackServer serves a temporary folder on port
 * 8765, and a ServiceHost runs the bound AudioService and records broadcasts. setUp writes the WAV
 * files, starts both and opens the screen until its list shows five rows; tearDown closes the
 * screen before the host and server. later moves the main looper clock to advance playback, while
 * host.run and host.runUntil let the service side catch up.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class Audio457859Test {
    /**
     * Action prefix of the player service, used when binding it.
     */
    static final String AUDIO = "ae.mivotro.MisharyRashidAlafasymp3.audio.action.";
    /**
     * Prefix of the playlist manager's broadcasts that the host records.
     */
    static final String MANAGER = "ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LoopbackServer server;
    private ServiceHost host;
    private AudioService player;
    private ActivityController<Audio457859> controller;
    private Audio457859 activity;

    /** A WAV file of three seconds of silence at 128 kbps, as long as the player's media. */
    static void writeWav(File file) throws Exception {
        file.getParentFile().mkdirs();
        // 44 header bytes plus 48000 data bytes; at 16000 bytes per second that is 48000 / 16000 =
        // 3 s, and 16000 × 8 = 128000 bits per second.
        byte[] wav = new byte[44 + 48000];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, wav, 8, 8);
        // The byte rate is a little-endian int at offset 28: 0x80 + 0x3e × 256 = 16000.
        wav[28] = (byte) 0x80;
        wav[29] = 0x3e; // byte rate 16000
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
    }

    @Before
    public void setUp() throws Exception {
        // feed_one.wav is the feed's file and live/song.wav the live stream's track; the loopback
        // server serves both.
        writeWav(new File(folder.getRoot(), "audio/feed_one.wav"));
        writeWav(new File(folder.getRoot(), "live/song.wav"));
        // Port 8765 must match the feed URL asserted in shareSendsWhatPlays.
        server = new LoopbackServer(folder.getRoot(), 8765);
        // The listed actions are the broadcasts the host keeps, so tests can wait on
        // host.broadcast for them.
        host = new ServiceHost(MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED",
                "ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.RINGTONE_SET",
                "ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.ERROR");
        player = host.bind(AudioService.class, AUDIO + "START", AUDIO + "PLAY");
        // Every media source reports 3000 ms, which is why the total shows 0:03 and a track ends
        // after three seconds of later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Mounted storage lets the ringtone copy reach the shared folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
    }

    @After
    public void tearDown() throws Exception {
        // The screen goes away before the services and the server it uses.
        controller.pause().stop().destroy();
        host.close();
        server.stop();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio457859.class).setup();
        activity = controller.get();
        // Five rows: the three asset tracks, the live stream at 3 and the feed item at 4; waiting
        // on the count covers the time the feed takes to load.
        host.runUntil(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 5);
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Runs the host after the click, so the player work the click started is done before the
        // caller checks.
        host.run(() -> false, 5);
    }

    private void tapRow(int position) throws Exception {
        recycler().findViewHolderForAdapterPosition(position).itemView.performClick();
        // Returns only once the player plays the tapped row.
        host.runUntil(() -> player.isPlaying());
    }

    private void contextMenu(int position, int group) {
        // The group number picks the menu entry; these tests use 1 for ringtone, 3 for alarm, 4
        // for share and 6 for track info.
        ServiceHost.contextMenu(activity, recycler(), position, group);
    }

    private void later(long ms) {
        // Moves the main looper clock forward, firing the playback timers and progress updates due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void listShowsTheTracksAndKeepsItsPosition() throws Exception {
        // Row 0's view and the adapter's item 4 check both a bound row and the underlying data.
        assertEquals("Track one", ((TextView) recycler().findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.title_text)).getText().toString());
        assertEquals("feed one", ((AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(4)).title);

        // After scrolling to the last row, the first fully visible row must be past 0; otherwise
        // the restore check below would pass trivially.
        recycler().scrollToPosition(4);
        later(20);
        int first = ((LinearLayoutManager) recycler().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        controller.pause().stop().destroy();

        // A fresh activity must come back to the same first row, so the list position outlives the
        // screen.
        open();
        later(20);
        assertEquals(first, ((LinearLayoutManager) recycler().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void tappedRowPlaysAndTheBarFollows() throws Exception {
        tapRow(1);
        assertEquals("Track two", player.getCurrentItem().title);
        assertEquals("Track two", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // 1000 ms into the 3000 ms track, the clock shows 0:01 and the seek bar shows at least
        // 1000.
        later(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);

        // At the end of the track the next one starts.
        later(2500);
        // 1000 + 2500 = 3500 ms is past the 3000 ms length, so the playlist has moved on from
        // Track two.
        host.runUntil(() -> player.isPlaying());
        assertEquals("Track three", player.getCurrentItem().title);
    }

    @Test
    public void barButtonsActOnThePlayer() throws Exception {
        tapRow(0);
        // next and prev restart playback, so those steps wait with runUntil rather than relying on
        // the click's short run.
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        host.runUntil(() -> player.isPlaying());
        assertEquals("Track two", player.getCurrentItem().title);
        click(R.id.prev);
        host.runUntil(() -> player.isPlaying());
        assertEquals("Track one", player.getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the seek bar listener directly with fromUser true, as a drag would, to seek to
        // 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run(() -> false, 2);
        assertTrue(player.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreFollowedAndRemembered() throws Exception {
        tapRow(0);
        // One click from the default off mode gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // 3500 ms runs past the end, and repeating one track restarts Track one instead of going
        // on to Track two.
        later(3500);
        host.runUntil(() -> player.isPlaying());
        assertEquals("Track one", player.getCurrentItem().title);

        // The menu and the indicator both change shuffle: the menu turns it on and a click on the
        // indicator turns it off.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // Recreating the activity checks that ALL_TRACKS is restored into the repeat indicator;
        // the next click after ALL_TRACKS turns repeat off.
        controller.recreate();
        activity = controller.get();
        host.run(() -> false, 20);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatPlays() throws Exception {
        // The share text names the playing track, here row 2.
        tapRow(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track three", share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a row's context menu names that row and ends with the feed's address on the
        // loopback server.
        contextMenu(4, 4);
        share = shadowOf(activity).getNextStartedActivity();
        String feedUrl = "http://127.0.0.1:8765/audio/feed_one.wav";
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to feed one"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + feedUrl));
    }

    private View trackInfo(int position) throws Exception {
        contextMenu(position, 6);
        // Track info opens as an AlertDialog after its data loads, so the wait is for the dialog
        // to be showing.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServerStatus() throws Exception {
        // Row 3 is the live stream; its status text comes from the stream server, and the expected
        // 128 kbps matches the byte rate that writeWav sets.
        View info = trackInfo(3);
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Stream is online"));
        assertTrue(status, status.contains("Listeners: 0 (0 unique)"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        assertEquals("Live stream\n\nsong.wav", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        View info = trackInfo(0);
        assertEquals("Track one", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // An asset has no server status, so that line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The first track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackBecomesTheRingtoneAfterBothPermissions() throws Exception {
        // WRITE_SETTINGS is refused first, so confirming the dialog must send the user to the
        // system's write-settings screen.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(0, 1);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(() -> false, 2);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // Allowing the op and returning RESULT_OK, then granting storage through
        // onRequestPermissionsResult with request code 1 and grant result 0, PERMISSION_GRANTED,
        // lets the copy run.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        // The service reports success with RINGTONE_SET, which the host records.
        host.runUntil(() -> host.broadcast("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.RINGTONE_SET") != null);

        // The first insert is the service's media store entry; these assertions hold only for the
        // Android 10 branch, which sets DISPLAY_NAME and RELATIVE_PATH.
        ContentValues added = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("track_one.wav", added.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_RINGTONES, added.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(added.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default ringtone uri is the inserted uri with a numeric id appended, so the id is
        // stripped before the paths are compared.
        assertEquals(shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getUri().getPath(),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE).getPath().replaceFirst("/\\d+$", ""));
    }

    @Test
    public void liveStreamIsRefusedAsASound() throws Exception {
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 asks for the alarm sound on row 3, the live stream, which is refused with a
        // toast before any copy.
        contextMenu(3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinner() throws Exception {
        // The saved playlist file must already exist before the refresh.
        assertTrue(host.app.getFileStreamPath("Audio457859_playlist.json").exists());
        // A second feed file makes the refreshed feed one item longer, 6 rows instead of 5.
        writeWav(new File(folder.getRoot(), "audio/feed_two.wav"));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Cleared so that the wait below sees only the expansion this refresh causes.
        host.broadcasts.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view is the spinner while expanding, and it is removed once
        // PLAYLIST_EXPANDED arrives.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.runUntil(() -> host.broadcast(MANAGER + "PLAYLIST_EXPANDED") != null);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(6, recycler().getAdapter().getItemCount());
        // After expanding, the manager saves the playlist, so its last status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio457859_PlaylistManager.getStatus(activity));
    }

    @Test
    public void optionsMenuStopsAndFindsNoCurrentTrack() throws Exception {
        tapRow(0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        // After stop the play button shows again, and there is no current track to scroll to.
        host.runUntil(() -> player.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
