/*
 * Shows one podcast episode from a playlist and controls its playback and offline caching. In
 * onStart it binds to AudioService, which plays the audio, and to AudioCacheService, which holds
 * downloads and saved positions. It also registers three local broadcast receivers, and onStop
 * saves the cache, unbinds both services and unregisters the receivers. loadTrack fills the
 * header, status text, seek bar and menus for trackIndex, and startPlayback and pausePlayback send
 * intents to AudioService. Download, cancel and delete go straight to the cache service when it is
 * bound, and as intents when it is not. Broadcasts about playback state, position, track changes
 * and downloads then keep the play/pause buttons, seek bar, status text and menu items in step.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import ae.mivotro.MisharyRashidAlafasymp3.CacheItem.CacheStatus;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast35159_Episode extends AndromoActivity
{
	/**
	 * Gates the download entries of the context menu and the download, cancel and delete options
	 * in onPrepareOptionsMenu. While it is false, onPrepareOptionsMenu hides those three options.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable is its only user here.
	 */
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
	/**
	 * serviceBound becomes true only once onServiceConnected has a non-null service.
	 * serviceBindPending is set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind again. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound;
	private boolean serviceBindPending;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Same pair of flags as for the audio service, but for the cache connection. Here
	 * cacheConnected is set even when the binder yields no service.
	 */
	private boolean cacheConnected;
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private ImageButton pauseButton;
	private View buttonsView;
	private ImageButton playButton;
	private Playlist playlist;
	/**
	 * Last non -1 swatch colour, painted behind the music controls and the episode header.
	 */
	private int toolbarColor;
	/**
	 * Stays -1 until onCreate resolves it through ActivityIds from the podcast's class name.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen; -1 means none is loaded. It is saved under
	 * "Track" and restored in onCreate.
	 */
	private int trackIndex = -1;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	/**
	 * Flipped on each blinker tick, so the current-time text alternates between shown and
	 * invisible.
	 */
	private boolean textBlinkVisible;
	private SeekBar seekBar;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private boolean showShareItem = false;
	/**
	 * Starts as STREAM and is replaced in every onStart by the saved preference.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Created with the activity on the main thread; it runs the delayed status restore after a
	 * delete broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the control icons and the time/status texts, replaced whenever applyThemeColor
	 * runs.
	 */
	private int themeColor = 0xDFFFFFFF;

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View button)
		{
			// Plays the shown track in the user's default play mode; the pause listener is the
			// counterpart.
			Podcast35159_Episode.this.startPlayback(Podcast35159_Episode.this.playerMode);
			Podcast35159_Episode.this.getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View button)
		{
			Podcast35159_Episode.this.pausePlayback();
		}
	}

	/**
	 * Single instances, so showPlayPause can swap the click listener of the whole button area
	 * between play and pause.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Links this page's playlist with the service's playlist once the bind completes; the
	 * direction of the hand-off depends on which side already has one.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder)
		{
			// serviceRef.get() may hand back null. In that case the method returns with
			// serviceBound still false and nothing else changes.
			Podcast35159_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			if (Podcast35159_Episode.this.audioService == null)
			{
				return;
			}
			Podcast35159_Episode.this.serviceBound = true;
			// Runs before any playlist hand-off so the bar reflects the service as it is right
			// now.
			Podcast35159_Episode.this.updateSeekBar();

			// With no playlist of its own, the page adopts the service's playlist only if it is
			// non-empty and of player type 2. The playlist's recorded activity class must also
			// equal this class name or contain its fragment. The page then shows the service's
			// current track.
			if (Podcast35159_Episode.this.playlist == null)
			{
				Playlist playlist = Podcast35159_Episode.this.audioService.getPlaylist();
				if (playlist != null && playlist.size() > 0 && Podcast35159_Episode.this.audioService.playerType == 2)
				{
					String className = Podcast35159_Episode.this.getClass().getName();
					if (className.equals(playlist.activityClassName) || className.contains(playlist.activityClassFragment))
					{
						Podcast35159_Episode.this.playlist = playlist;
						Podcast35159_Episode.this.loadTrack(Podcast35159_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
			else
			{
				Playlist playlist = Podcast35159_Episode.this.audioService.getPlaylist();
				// An empty service gets this page's playlist and player type 2, ready for a later
				// play request.
				if (playlist == null || playlist.size() == 0)
				{
					Podcast35159_Episode.this.audioService.setPlaylist(Podcast35159_Episode.this.playlist);
					Podcast35159_Episode.this.audioService.playerType = 2;
				}
				else
				{
					// For an equal playlist the page switches to the service's own instance, so
					// both read the same current index and state.
					if (Podcast35159_Episode.this.playlist.isSameAs(playlist))
					{
						Podcast35159_Episode.this.playlist = playlist;
					}
					else if (!(playlist.state == AudioService.PlaybackState.Preparing || playlist.state == AudioService.PlaybackState.Playing || playlist.state == AudioService.PlaybackState.Paused))
					{
						Podcast35159_Episode.this.audioService.setPlaylist(Podcast35159_Episode.this.playlist);
						Podcast35159_Episode.this.audioService.playerType = 2;
					}
				}
				// The goto-current-track item depends on the service's playlist, so the options
				// menu is rebuilt.
				Podcast35159_Episode.this.supportInvalidateOptionsMenu();
				// When the service is paused on exactly this track, the time text stops blinking
				// so the paused position stays steadily on screen.
				if (Podcast35159_Episode.this.audioService != null && Podcast35159_Episode.this.playlist.getCurrentIndex() == Podcast35159_Episode.this.trackIndex && Podcast35159_Episode.this.audioService.getState() == AudioService.PlaybackState.Paused)
				{
					AudioItem audioItem = Podcast35159_Episode.this.playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(Podcast35159_Episode.this.audioService.getCurrentItem()))
					{
						Podcast35159_Episode.this.stopBlinking();
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName component)
		{
			// Clearing the reference makes every later check treat the service as absent until the
			// next bind.
			Podcast35159_Episode.this.serviceBound = false;
			Podcast35159_Episode.this.audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder)
		{
			Podcast35159_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			// The flag is set before the null check, so onStop still unbinds even if no service
			// object came back.
			Podcast35159_Episode.this.cacheConnected = true;
			if (Podcast35159_Episode.this.audioCacheService != null)
			{
				// Calls unpin on the shared audio_cache.dat and loads Podcast35159_cache.dat, the
				// same pair onStart runs when already connected. The LOADED broadcast for either
				// file name refreshes the menus.
				Podcast35159_Episode.this.audioCacheService.unpin("audio_cache.dat");
				Podcast35159_Episode.this.audioCacheService.load("Podcast35159_cache.dat");
				if (Podcast35159_Episode.this.playlist != null)
				{
					boolean samePlaylistAndTrack;

					AudioItem audioItem = Podcast35159_Episode.this.playlist.getItem(Podcast35159_Episode.this.trackIndex);
					if (audioItem != null)
					{
						// Status is shown from the cache first, because on a fresh start the cache
						// may connect after loadTrack ran without it.
						Podcast35159_Episode.this.updateStatus(audioItem.uri);

						if (Podcast35159_Episode.this.audioService != null)
						{
							// When the audio service is already on this playlist and track,
							// updateSeekBar owns the bar and the saved position must not override
							// the live one.
							samePlaylistAndTrack = Podcast35159_Episode.this.playlist.isSameAs(Podcast35159_Episode.this.audioService.getPlaylist()) && (Podcast35159_Episode.this.audioService.trackIndex == Podcast35159_Episode.this.trackIndex);
						}
						else
						{
							samePlaylistAndTrack = false;
						}

						if (!samePlaylistAndTrack)
						{
							// Set the progress bar
							// (Normally done in updateSeekBar,
							// but that might not have been called yet.)
							Podcast35159_Episode.this.restoreProgress(audioItem.uri);
						}
					}
					// Download, cancel and delete visibility needs the cache, so it is recomputed
					// once the cache is here.
					Podcast35159_Episode.this.updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName component)
		{
			Podcast35159_Episode.this.cacheConnected = false;
			Podcast35159_Episode.this.audioCacheService = null;
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		// Parent activities come from a string-array resource rather than from code.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// finish runs before the superclass handling, so the activity closes even if the
		// superclass back handling would do something else.
		finish();
		super.onBackPressed();
	}

	/**
	 * Item ids 11 to 19 are the ones onCreateContextMenu adds. Most cases return true at once;
	 * only case 11 with a loaded item and cases 14/15 break out to the analytics call after the
	 * switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent cacheIntent;
		PendingIntent autoPlay;
		boolean streamOnly = false;
		switch (item.getItemId())
		{
			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh id from PendingIntentIds keeps each auto-play PendingIntent
						// distinct, since PendingIntents that differ only in extras but share a
						// request code are treated as the same.
						int pendingIntentId = PendingIntentIds.next();
						autoPlay = Podcast35159.createPendingIntent(this, playlist, trackIndex, audioItem.title, pendingIntentId);
						if (audioCacheService != null)
						{
							// When bound, the cache service is called directly. Otherwise the same
							// request goes out as a DOWNLOAD intent with AUTOPLAY and the pending
							// intent, which also starts the service.
							audioCacheService.download(getCurrentUri(), false, true, autoPlay);
						}
						else
						{
							cacheIntent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI", getCurrentUri());
							cacheIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY", true);
							cacheIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY_INTENT", autoPlay);
							startService(cacheIntent);
						}
						break;
					}
				}
				// Reached only when there is no playlist or no item at trackIndex; it returns
				// without downloading.
				return true;
			case 12: // Download
				// Plain download: the same two routes as case 11, with AUTOPLAY false and no
				// pending intent.
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					cacheIntent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI", getCurrentUri());
					cacheIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				return true;
			case 13: // Cancel download
				// Cancel has no intent route, so it does nothing while the cache service is
				// unbound.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				return true;

			case 14: // Stream
				// Falls through into case 15 on purpose. Stream forces PlayMode.STREAM, while Play
				// uses the preference in playerMode.
				streamOnly = true;
			case 15: // Play
				startPlayback(streamOnly ? PlayMode.STREAM : playerMode);
				break;
			case 16: // Pause
				// Pause is sent only when the service is on this very track, so it cannot pause
				// another episode.
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
			case 17: // Stop
				// Stop applies whenever the service holds this page's playlist, whichever track of
				// it is playing.
				if (isPlaylistPlaying())
				{
					cacheIntent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(cacheIntent);
				}
				return true;
			case 18: // Rewind
				if (isPlaylistPlaying())
				{
					// isPlaylistPlaying has already proved audioService is non-null. The saved
					// cache position is zeroed too, so a later resume also starts from 0.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null)
					{
						// The on-screen bar is reset only when the service is on the shown track;
						// otherwise it keeps that episode's saved position.
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case 19: // Delete
				// Delete, like download, uses the bound service or falls back to a DELETE intent.
				if (audioCacheService != null)
				{
					audioCacheService.delete(getCurrentUri());
				}
				else
				{
					cacheIntent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI", getCurrentUri());
					startService(cacheIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Only the cases that break reach this line.
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must exist before onStart, which registers the three receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// toolbar
		setToolbarTitle(R.string.Podcast35159_activity_title);

		// music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// View.NO_ID lets the inflated root keep the id from its own layout instead of
		// taking one from the stub.
		if (stub != null)
		{
			// The control bar layout is filled into the stub here, once per creation.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				// If inflation yields no view, the stub is hidden so it takes no space.
				stub.setVisibility(View.GONE);
			}
		}
		// Each view lookup is guarded because findViewById returns null when the layout has no
		// such id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			// Long-pressing play, pause or the whole button area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Resolved only once; a value other than -1 is kept.
		if (podcastId == -1)
			podcastId = ActivityIds.idForClass(this, "ae.mivotro.MisharyRashidAlafasymp3.Podcast35159");

		if (savedInstanceState != null)
		{
			// Bundle.getInt returns 0 when the "Track" key is absent.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast35159_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		// ads
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this banner load later.
		AdHelper.loadBanner(this, layout);

		// Hardware volume keys then adjust the music stream while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyThemeColor take the text colour of the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		AudioItem audioItem;
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;

		// Without both the cache service and a playlist, the menu shows only this header.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			audioItem = playlist.getItem(trackIndex);
			// Items that are not remote, or are already cached, get playback controls. Remote
			// uncached items get download and stream choices instead.
			if (audioItem == null || !audioItem.isRemote() || audioCacheService.isCached(getCurrentUri()))
			{
				// With no service, isPlayingCurrentTrack is false, so the short-circuit skips
				// audioService and Play is always added.
				if (audioService == null)
				{
					if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					// Pause needs the service actively playing this track; Stop also accepts
					// paused.
					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Download choices need the downloadEnabled gate and a status that is not queued,
				// downloading, downloaded or playing.
				if (downloadEnabled && isDownloadable(getCurrentUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				// Cancel is offered while the file is queued as well as while it is downloading.
				if (isQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				CacheStatus cacheStatus = getCacheStatus(getCurrentUri());
				// Stream is offered only when the cache reports none of the five listed states for
				// this uri.
				if (cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING && cacheStatus != CacheItem.CacheStatus.PAUSED)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack is checked first, so audioService is non-null whenever
				// isPlaying is reached.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			// Rewind appears only once the bar is past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered for any cached uri, in either branch above.
			if (audioCacheService.isCached(getCurrentUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int title)
	{
		// An id already in the menu is skipped, so each id appears at most once.
		MenuItem item = menu.findItem(id);
		if (item == null)
			menu.add(0, id, 0, title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// References are kept so onPrepareOptionsMenu and updateMenuItems can toggle visibility
		// without searching the menu again.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share is either forced into the action bar with its icon or removed from the menu
		// entirely.
		if(showShareItem) {
				MenuItem shareItem = menu.findItem(R.id.share);
				if(shareItem!=null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (shareItem != null)
					{
						shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
		}
		else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as the one in onStart, see this intent's
			// TRACK_INDEX.
			setIntent(intent);
			// The manager's playlist replaces the current one only when it is non-null.
			Playlist playlist = Podcast35159_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// Without a TRACK_INDEX extra, the shown episode stays as it was.
			if (trackIndex != -1)
				this.loadTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		switch (item.getItemId())
		{
			// Preferences and share are the only cases that break to startActivity below; all
			// others return directly.
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.stop:
				// Stop and rewind below repeat context-menu cases 17 and 18.
				if (isPlaylistPlaying())
				{
					intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// Jumps to the track the playlist marks as current, with a toast when there is
					// none or no playlist.
					int index = playlist.getCurrentIndex();
					if (index != -1)
						loadTrack(index);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI", getCurrentUri());
					intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				return true;
			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.delete(getCurrentUri());
				}
				else
				{
					intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			case R.id.share:

				// Builds "title (author, artist, date) uri". For example, title "Ep 1", author
				// "Ann" and a parseable date give "Ep 1 (Ann, <short date>) " followed by the
				// item's uri. A date that fails to parse is left out.
				String shareBody = "";
				String title = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String itemTitle = audioItem.title;
						String author = audioItem.author;
						String artist = audioItem.artist;
						String date = audioItem.date;

						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasAuthor || hasArtist || hasDate)
						{
							// The parts present are joined with ", " in the order author, artist,
							// date.
							itemTitle += " (";

							if (hasAuthor)
							{
								itemTitle += author;
								if (hasArtist)
									itemTitle += ", " + artist;
								if (hasDate)
								{
									Date dateValue = DateParser.parse(date);
									if (dateValue != null)
										itemTitle += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasArtist)
							{
								itemTitle += artist;
								if (hasDate)
								{
									Date dateValue = DateParser.parse(date);
									if (dateValue != null)
										itemTitle += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate)
							{
								Date dateValue = DateParser.parse(date);
								if (dateValue != null)
									itemTitle += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							itemTitle += ")";
						}
						shareBody = itemTitle + " ";
						shareBody += audioItem.uri;
					}
					// Once a playlist exists, shareBody replaces the activity title in the shared
					// text.
					title = shareBody;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string resource and sent as plain text
				// to any app that accepts ACTION_SEND.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			// Goto is shown only when the service holds this page's playlist, that playlist has a
			// current index, and that index is not the shown track.
			if (playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isSamePlaylist && trackIndex != -1 && trackIndex != this.trackIndex);
			}
			else
				gotoTrackItem.setVisible(false);
		}

		// Every download-related item stays hidden unless downloadEnabled is true and both the
		// cache service and a playlist are present.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			boolean isDownloadable;
			String uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel require a remote, uncached item. Download also needs an eligible
			// status, and cancel needs a queued or downloading status. Delete needs a remote item
			// that is cached.
			isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(uri);
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the activity is recreated.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The manager's current playlist is used only when the page has none yet.
		if (playlist == null)
			playlist = Podcast35159_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			// An already set trackIndex, restored or from an earlier start, wins over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		// Read on every start so a change made in PodcastPreferences applies on return.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindPending)
		{
			// Marked pending before bindService, so repeated starts do not bind twice before
			// onServiceConnected.
			serviceBindPending = true;
			Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE", 2);
			// The START action and PLAYER_TYPE 2 travel with the bind intent.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheConnected && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it stays running after onStop
			// unbinds.
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheConnected && audioCacheService != null)
		{
			audioCacheService.unpin("audio_cache.dat");
			audioCacheService.load("Podcast35159_cache.dat");
		}

		// A null receiver means onStop unregistered it, so each start registers exactly one of
		// each.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.broadcast.STATE_CHANGED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.POSITION_CHANGED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.TRACK_CHANGED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.LOADED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DELETED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// If the bind is still pending, the service is null here and nothing happens;
		// onServiceConnected calls this again.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Runs before unbinding, while audioCacheService is still set.
		AudioCacheService.saveCache(this, audioCacheService);

		if (serviceBound || serviceBindPending)
		{
			// Unbinds even while the bind is only pending, since bindService was already called.
			// Clearing both flags lets the next onStart bind afresh.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
			audioService = null;
		}

		if (cacheConnected || cacheBindPending)
		{
			unbindService(audioCacheConnection);
			cacheConnected = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached views are dropped and fetched again lazily. With seekBar null, a pending
		// progressUpdater run stops rescheduling itself.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int shade)
	{
		// -1 means no swatch colour: backgrounds are then left as they are, but the shade is still
		// applied.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		// A shade of -1 sends applyThemeColor back to the toolbar theme's text colour.
		applyThemeColor(shade);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Mirrors AudioService broadcasts into the controls of this page.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.STATE");
				int playerType = intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.CURRENT_ITEM");
				// Acts only for player type 2, when the shown track is the playlist's current
				// index and the broadcast item matches it. Any other state change resets the bar,
				// shows Play and blinks the time.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
				{
					// state must be the name of a PlaybackState constant; valueOf throws for null
					// or unknown names.
					showPlayPause(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlinking();
						// A cache status other than NONE takes priority; otherwise PLAYING is
						// shown.
						CacheStatus status = resolveCacheState(getCurrentUri(),  CacheStatus.PLAYING);
						setStatus(status);
					}
					else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						CacheStatus status = CacheStatus.PAUSED;
						setStatus(status);
					}
					else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlinking();
						CacheStatus status = resolveCacheState(getCurrentUri(),  CacheStatus.STOPPED);
						setStatus(status);
					}
					else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing)
					{
						startBlinking();
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							// "Buffering" is shown only for remote items the cache does not hold.
							if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				}
				else
				{
					resetProgress();
					showPlayPause(false);
					startBlinking();
				}
			}
			else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// The FILE extra is compared with the shown uri, so positions from another episode
				// are ignored.
				String filePath = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FILE");
				if (isCurrentFile(filePath))
				{
					int seekPosition = intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						// The position uses the same units as the bar's max, which loadTrack sets
						// to duration seconds × 1000. It is also saved as the resume point.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(filePath, seekPosition);
					}
				}
			}
			else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// nothing to update for this broadcast
			}
			else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// The page follows the service to a new index only when that index differs from
				// the shown one and the service holds this page's playlist.
				int fromIndex = intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX", -1);
				// The page reloads only when the service moved to a different index than the one
				// shown, in this page's playlist.
				if (fromIndex != trackIndex && isPlaylistPlaying())
				{
					loadTrack(fromIndex);
				}
			}
			else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the service is bound.
				if (audioService != null)
				{
					CacheStatus status = CacheStatus.ERROR;
					setStatus(status);
				}
			}
		}
	}

	/**
	 * Reports byte-level download progress for the shown episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				// Each action handles only broadcasts whose FROM_URI equals the shown uri; an
				// empty uri never matches.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					long progressBytes = intent.getLongExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TOTAL_BYTES", 0);
					// With a known total, the text reads "x of y" and the progress bar is shown.
					// With no total, only the count so far is shown.
					if (totalBytes > 0)
					{
						String message = TimeFormat.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(message);

						// ProgressBar takes int values, so the long byte counts are scaled to
						// kilobytes first. For example, at 500 of 1000 KB the bar is half full and
						// visible; at 1000 of 1000 it is hidden.
						int progressKB = TimeFormat.toKilobytes(progressBytes);
						int totalKB = TimeFormat.toKilobytes(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalKB);
							downloadProgress.setProgress(progressKB);
							downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String message = TimeFormat.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusText(message);
					}

					updateMenuItems();
				}
			}
			else if ("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					setStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// A non-empty error message from the downloader is shown instead of the
						// generic ERROR status text.
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusText(message);
					}
					else
					{
						setStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache events; all but LOADED are filtered to the shown uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FILENAME");
				// Both the shared cache file and this podcast's file trigger a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast35159_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// A finished or already cached download hides the progress bar and shows
					// DOWNLOADED.
					hideDownloadProgress();
					updateMenuItems();
					CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
					setStatus(status);
					if (fromUri != null && audioCacheService != null && playlist != null)
					{
						// With a bound audio service, its current position is saved along with the
						// DOWNLOADED status. Otherwise the position is taken as -1 and only the
						// status is stored.
						int audioPosition = audioService != null ? audioService.getPosition() : -1;
						if (audioPosition != -1)
							audioCacheService.setProgress(fromUri, audioPosition, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// "Deleted" stays on screen for 4500 ms, then the runnable replaces it with
					// the real status.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(
							new Runnable()
							{
								@Override
								public void run()
								{
									// The order of precedence is service playing, then service
									// paused, then the status the cache reports for the uri.
									if (audioService != null)
									{
										if (audioService.isPlaying())
											setStatus(CacheItem.CacheStatus.PLAYING);
										else if (audioService.isPaused())
											setStatus(CacheItem.CacheStatus.PAUSED);
										else if (audioCacheService != null)
										{
											CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
											setStatus(status);
										}
									}
									else if (audioCacheService != null)
									{
										CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
										setStatus(status);
									}
									updateMenuItems();
								}
							},
							4500L
						);
					}
					// The toast appears at once, alongside the status text.
					Toast.makeText(Podcast35159_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
					setStatus(status);
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusText(message);
					}
					else
					{
						CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
						setStatus(status);
					}
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()))
				{
					String statusText = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.STATUS");
					if (statusText != null)
					{
						// The STATUS extra must be a CacheStatus name; valueOf throws otherwise.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
						setStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	private void setStatusText(String text)
	{
		// The view is looked up lazily, because onStop clears it.
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}

	private CacheStatus resolveCacheState(String uri, CacheStatus defaultStatus)
	{
		// Example: with no cache service, or a NONE status, resolveCacheState(uri, PLAYING)
		// returns PLAYING; a DOWNLOADED status is returned as DOWNLOADED.
		CacheStatus cacheStatus = audioCacheService != null
				? audioCacheService.getStatus(uri)
				: CacheStatus.NONE;

		if (cacheStatus != CacheItem.CacheStatus.NONE)
			return cacheStatus;

		return defaultStatus;
	}

	/**
	 * There are three paths. Local or cached items play at once from the bar's position.
	 * Remote items are played from the cache, streamed, or downloaded, depending on cache state
	 * and playMode; stream-only items are always streamed. Any other item gets no action here.
	 */
	private void startPlayback(PlayMode playMode)
	{
		// Nothing happens without a playlist or a valid trackIndex.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The bound service is switched to this page's playlist as player type 2 before
				// the PLAY intent, so the index sent refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUpdateCache(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (audioItem.isLocal() || audioItem.isAsset())
				{
					Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE", 2);
					// Playback resumes from the bar's position, which is also stored as the cache
					// progress for the uri.
					int seekTo = getSeekPosition();
					intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
						audioCacheService.setProgress(audioItem.uri, seekTo);
					CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
					setStatus(status);
					startAudioService(intent);
				}
				else if (audioItem.isRemote())
				{
					if (audioCacheService != null)
					{
						if (audioCacheService.isCached(audioItem.uri))
						{
							Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(audioItem.uri, seekTo);
							// STREAMING is shown only when the service's current item is this uri
							// and the service reports streaming; otherwise PLAYING.
							CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
								? CacheItem.CacheStatus.STREAMING
								: CacheItem.CacheStatus.PLAYING;
							setStatus(status);
							startAudioService(intent);
						}
						else if (playMode == PlayMode.STREAM || audioItem.isStreamOnly())
						{
							Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(audioItem.uri, seekTo);
							// Reversed from the cached case: PLAYING only when the service is
							// playing this uri locally, STREAMING otherwise.
							CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()
								? CacheItem.CacheStatus.PLAYING
								: CacheItem.CacheStatus.STREAMING;
							setStatus(status);
							startAudioService(intent);
						}
						else
						{
							// Download mode first stores the bar position, then queues the
							// download. A false return from download shows a toast.
							if (isDownloadable(audioItem.uri))
							{
								String fromUri = audioItem.uri;
								if (fromUri != null && fromUri.length() > 0)
								{
									if (ConnectivityChecker.isStorageAvailable())
									{
										audioCacheService.setProgress(audioItem.uri, getSeekPosition());
										if (!audioCacheService.download(fromUri, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						// Remote items cannot be played at all without the cache service.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void startAudioService(Intent intent)
	{
		// startService keeps the audio service running on its own. A bind is added only when none
		// exists, and an existing bind refreshes the bar at once.
		startService(intent);
		if (!serviceBound)
		{
			serviceBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	private boolean isCurrentFile(String uri)
	{
		// null and empty uris never match, even when getCurrentUri also returns "".
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	private int getSeekPosition()
	{
		// Returns 0 when there is no seek bar in the layout.
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		// The time text is reset even when no seek bar exists.
		setCurrentTime("0:00");
	}

	private void restoreProgress(String uri)
	{
		// With no cache service this does nothing. A saved position above 0 is shown; 0 or less
		// resets the bar.
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.format(progress));
				}
			}
			else
				resetProgress();
		}
	}

	private boolean isPlaylistPlaying()
	{
		// True whenever the service holds this playlist, whatever track or state it is in.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isCurrentTrack()
	{
		// Compares the playlist's own current index, not the service's trackIndex as
		// isPlayingCurrentTrack does.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isPlayingCurrentTrack()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == this.trackIndex;
	}

	private String getCurrentUri()
	{
		// Returns "" when there is no playlist or item. Broadcast filters require non-empty uris,
		// so "" never matches.
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}
		return "";
	}

	private SeekBar getSeekBar()
	{
		// The view is fetched again after onStop cleared it.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	private void updateGotoItem()
	{
		if (gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			// Goto shows while the service plays this playlist but its current index is another
			// track. The menu is invalidated only on change.
			boolean nowVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if (visible != nowVisible)
			{
				gotoTrackItem.setVisible(nowVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * QUEUED or DOWNLOADING; false with no cache service.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING counts as downloadable, for
	 * example NONE, ERROR or CANCELLED. There is nothing to download without a cache service.
	 */
	private boolean isDownloadable(String uri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status != CacheItem.CacheStatus.QUEUED
			&& status != CacheItem.CacheStatus.DOWNLOADING
			&& status != CacheItem.CacheStatus.DOWNLOADED
			&& status != CacheItem.CacheStatus.PLAYING;
	}

	private CacheItem.CacheStatus getCacheStatus(String uri)
	{
		// NONE stands in for every status while the cache service is unbound.
		if(audioCacheService != null)
		  return audioCacheService.getStatus(uri);
		else
		  return CacheItem.CacheStatus.NONE;
	}
	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu once, only if
	 * something changed. Here cancel needs DOWNLOADING, and downloadEnabled is not consulted; the
	 * invalidation triggers onPrepareOptionsMenu, which re-applies both rules.
	 */
	private void updateMenuItems()
	{
		boolean isDownloadable;
		boolean invalidate = false;
		String uri;
		if (audioCacheService != null && playlist != null)
		{
			uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(uri);
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean nowVisible = isDownloadable && isDownloadable(uri);
				if (visible != nowVisible)
				{
					downloadItem.setVisible(nowVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean nowVisible = isDownloadable && isDownloading(uri);
				if (visible != nowVisible)
				{
					cancelDownloadItem.setVisible(nowVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean nowVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri());
				if (visible != nowVisible)
				{
					deleteItem.setVisible(nowVisible);
					invalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	private void stopBlinking()
	{
		// The blinker pauses but the time text keeps whatever visibility its last tick left.
		if (blinkTask != null)
			blinkTask.stop();
	}

	private void startBlinking()
	{
		// Does nothing until currentTimeText has been fetched. The text is made visible at once so
		// the blink starts from shown.
		if (blinkTask != null && currentTimeText != null)
		{
			blinkTask.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private Blinker blinkTask = new Blinker(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Each run flips the time text between visible and invisible.
				if (currentTimeText != null)
				{
					currentTimeText.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					textBlinkVisible = !textBlinkVisible;
				}
			}
		}
	);

	/**
	 * Refreshes the bar from the service's position and posts itself again after 1000 ms while
	 * playing. It stops when paused, when the service is gone, or when onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean isPlayingCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
							&& audioService.trackIndex == trackIndex;
					if (isPlayingCurrentTrack)
					{
						int seekProgress = audioService.getPosition();
						// Positions of 0 or less display as 0:00.
						if (seekProgress > 0)
						{
							seekBar.setProgress(seekProgress);
							setCurrentTime(TimeFormat.format(seekProgress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void updateSeekBar()
	{
		// Always looks the bar up again, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean isPlayingCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex;
			// A prepared service on this track gives the live duration, position and total time.
			// Otherwise the bar shows the cache's saved position for the item.
			if (audioService.isPrepared() && isPlayingCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				int seekProgress = audioService.getPosition();
				if (seekProgress > 0)
				{
					seekBar.setProgress(seekProgress);
					setCurrentTime(TimeFormat.format(seekProgress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				seekProgress = audioService.getDuration();
				setTotalTime(seekProgress > 0 ? TimeFormat.format(seekProgress) : "0:00");
				// Starts the one-second refresh only while actually playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && audioItem != null)
				{
					int progress = audioCacheService.getProgress(audioItem.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBarParam, int progress, boolean fromUser)
					{
						// Only user drags act. Calls to setProgress from code arrive with fromUser
						// false, so they never loop back into seekTo.
						if (fromUser)
						{
							if (audioService != null)
							{
								boolean isPlayingCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
										&& audioService.trackIndex == trackIndex;
								if (isPlayingCurrentTrack)
								{
									// The service seeks only when it is on this track.
									audioService.seekTo(progress);
								}
								// The time and saved progress change even for a track that is not
								// playing, so a later play starts from the dragged point via
								// getSeekPosition.
								setCurrentTime(TimeFormat.format(progress));
								if (audioCacheService != null)
								{
									audioCacheService.setProgress(getCurrentUri(), progress);
								}
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				}
			);
			boolean isPlaying = audioService.isPlaying();
			// Pause shows only when the service plays this very track.
			showPlayPause(isPlaying && isPlayingCurrentTrack);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed type label for analytics.
		String type = "Podcast Episode";
		return type;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Podcast35159_activity_title);
		return title;
	}

	private void showPlayPause(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// A tap anywhere on the button area pauses while playing and plays otherwise.
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				// Set first, because the helpers below read trackIndex.
				this.trackIndex = index;

				String title = audioItem.title;
				String description = audioItem.description;
				String date = "";
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					Date dateValue = DateParser.parse(audioItem.date);
					Date today = new Date();
					if (dateValue != null)
					{
						// A parseable date becomes a relative span from now, down to minutes, with
						// abbreviated units and month. An unparseable value is shown as it is.
						date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(),
								today.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date = audioItem.date;
					}
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(title);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);
				String status;
				if (this.trackIndex != -1 && playlist != null)
					status = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
				else
					status = null;
				if (status != null && trackText != null)
				{
					trackText.setText(status);
					trackText.setVisibility(View.VISIBLE);
				}
				else
				{
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					// A null description shows the no_description string instead.
					descriptionText.setText(description != null ? description : getString(R.string.no_description));
				}
				String artist = "";
				TextView heading = (TextView)findViewById(R.id.artist_heading);
				View line = (View)findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// Heading, divider line and text are shown or hidden together, so the artist block
				// never appears partly filled.
				if (artist != null && artist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				String uri = audioItem.uri;
				updateStatus(uri);

				// The download bar stays visible only while this uri is downloading.
				if (getCacheStatus(uri) != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				// Set the progress bar
				// (Normally done in updateSeekBar,
				// but that might not have been called yet.)
				restoreProgress(uri);

				if (audioItem.duration > 0)
				{
					// Duration is in seconds, so the bar max is seconds × 1000: for example, 90 s
					// gives a max of 90000. updateSeekBar later takes the service's own duration
					// when it is on this track.
					setTotalTime(TimeFormat.formatSeconds(audioItem.duration));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}

				// Menus and playback state are synced after the views, so they use the new
				// trackIndex and uri.
				updateGotoItem();
				updateMenuItems();
				syncPlaybackState();
				getActivityTitleForAnalytics();
				String info = "Podcast (" + ActivityIds.nameForId(this, podcastId) + ")";
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void updateStatus(String uri)
	{
		if (audioCacheService != null)
		{
			CacheStatus cacheStatus = audioCacheService.getStatus(uri);
			setStatus(cacheStatus);
		}
	}

	private void setStatus(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY clear the status text; every other status shows its display text.
			if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY)
			{
				statusText.setText(status.getDisplayText(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}

	/**
	 * Applies the service's current state as the STATE_CHANGED handler does, but without that
	 * handler's check that the service is on this track.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			showPlayPause(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlinking();
				CacheItem.CacheStatus status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
				setStatus(status);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
				CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
				setStatus(status);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startBlinking();
				CacheItem.CacheStatus status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
				setStatus(status);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startBlinking();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote())
					{
						if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))
						{
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void pausePlayback()
	{
		// Does nothing unless the service is on this track. The cache is marked PAUSED before the
		// PAUSE intent is sent.
		boolean isPlayingCurrentTrack = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == this.trackIndex;
		if (isPlayingCurrentTrack)
		{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	// -1 means: take the color from the toolbar theme
	private void applyThemeColor(int shade)
	{
		// If the toolbar theme resolves to id 0, themeColor keeps its previous value, initially
		// 0xDFFFFFFF.
		if(shade == -1)
		{
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0)
			{
				shade = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, id));
				themeColor = shade;
			}
		}
		else
		{
			themeColor = shade;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null)
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		// The current time, status, total time, track and date texts all take the same colour.
		TextView time = (TextView)findViewById(R.id.time_current);
		if(time != null)
		   time.setTextColor(themeColor);
		TextView status = (TextView)findViewById(R.id.status_text);
		if(status != null)
		   status.setTextColor(themeColor);
		time = (TextView)findViewById(R.id.time_total);
		if(time != null)
		   time.setTextColor(themeColor);

		TextView textView = (TextView)findViewById(R.id.track_text);
		if(textView != null)
		   textView.setTextColor(themeColor);
		textView = (TextView)findViewById(R.id.date_text);
		if(textView != null)
		 	textView.setTextColor(themeColor);
	}
}
