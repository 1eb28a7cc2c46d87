package ae.mivotro.MisharyRashidAlafasymp3;

import ae.mivotro.MisharyRashidAlafasymp3.CacheItem.CacheStatus;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

/**
 * The whole screen for one episode; the nested receivers and listeners call back into its private
 * methods and read its fields directly.
 */
public class Podcast32732_Episode extends AndromoActivity {
	/**
	 * Turns cache service broadcasts into status text, menu and progress bar updates. Every branch
	 * except LOADED acts only when the broadcast's URI extra equals the shown item's URI, so
	 * events for other episodes change nothing here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED names a cache file rather than a track URI; menus are refreshed only for the
			// two cache files this screen works with, the one unpinned and the one loaded in
			// cacheConnection.
			if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat")
							|| fileName
									.equals("Podcast32732_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				// getCurrentFileUrl returns an empty string when no item is loaded, so the length
				// check keeps an empty extra from ever counting as a match.
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						updateMenuItems();
					}
				}
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUri = intent
						.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// A finished or already cached download hides the progress bar and shows
						// DOWNLOADED, and the menus drop Download and Cancel and offer Delete.
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheStatus.DOWNLOADED);

						// The cache entry is marked DOWNLOADED. When the audio service is bound
						// its current position is stored with the status; without it, or when the
						// service reports -1, only the status is written.
						if (cacheService != null) {
							if (playlist != null) {
								int downloadPosition = -1;
								if (audioService != null) {
									downloadPosition = audioService
											.getPosition();
								}

								if (downloadPosition != -1) {
									cacheService.setProgress(
											fromUri,
											downloadPosition,
											CacheStatus.DOWNLOADED);
								} else {
									cacheService.setStatus(fromUri,
											CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// The deleted message is shown at once and the normal status is put back
						// after a delay, so the message stays readable for a moment.
						setStatusMessage(context
								.getString(R.string.status_deleted));

						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Runs 4500 ms later, possibly after onStop has cleared the
									// service fields; the null checks let a late run fall through
									// without using a gone service. A playing or paused service
									// wins over the cache status for the shown URI.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheStatus.PAUSED);
										} else if (cacheService != null) {
											updateStatusText(cacheService
													.getStatus(getCurrentFileUrl()));
										}
									} else if (cacheService != null) {
										updateStatusText(cacheService
												.getStatus(getCurrentFileUrl()));
									}

									updateMenuItems();
								}
							}, 4500);
						}

						String msg = context
								.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast32732_Episode.this, msg,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						updateStatusText(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorMessage = intent
								.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.ERROR_MESSAGE");
						// A non-empty error message from the service replaces the generic ERROR
						// display text.
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheStatus.ERROR);
						}

						updateMenuItems();
					}
				}
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// STATUS_CHANGE carries the URI in the FILE extra rather than FROM_URI.
				String fromUri = intent
						.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FILE");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUrl())) {
					String statusString = intent
							.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.STATUS");

					if (statusString != null) {
						// The status extra must be the exact name of a CacheStatus constant;
						// Enum.valueOf throws IllegalArgumentException for any other string.
						CacheStatus status = CacheStatus
								.valueOf(statusString);
						updateStatusText(status);

						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Installed on the pause button, and on the controls container while playing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Installed on the play button, and on the controls container while not playing. Starts
	 * playback in the mode read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Turns audio service broadcasts into seek bar, control, status and track updates for this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.STATE");
				int playerType = intent.getIntExtra(
						"ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE", 0);
				AudioItem currentAudioItem = intent
						.getParcelableExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.CURRENT_ITEM");

				// trackMatches is true only when the broadcast's player type is 2, it carries an
				// item, this screen's playlist has its current index at trackIndex and that
				// current item is the same as the broadcast's item. Every other broadcast is
				// treated as being about a different track.
				boolean trackMatches = false;

				if (playerType == 2) {
					if (playlist != null) {
						if (currentAudioItem != null) {
							if (playlist.getCurrentIndex() == trackIndex) {
								AudioItem item = playlist.getCurrentItem();
								if (currentAudioItem.isSameAs(item)) {
									trackMatches = true;
								}
							}
						}
					}
				}

				if (trackMatches) {
					// The state extra must be the exact name of a PlaybackState constant, or
					// Enum.valueOf throws IllegalArgumentException.
					AudioService.PlaybackState newState = AudioService.PlaybackState
							.valueOf(stateString);

					updateControls(newState == AudioService.PlaybackState.Playing);
					if (newState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();

						String filename = getCurrentFileUrl();
						// A cache status other than NONE, such as DOWNLOADED, is shown instead of
						// the plain PLAYING.
						CacheStatus status = resolveCacheStatus(filename,
								CacheStatus.PLAYING);
						updateStatusText(status);
					} else if (newState == AudioService.PlaybackState.Paused) {
						stopBlinking();

						CacheStatus status = CacheStatus.PAUSED;
						updateStatusText(status);
					} else if (newState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();

						String filename = getCurrentFileUrl();
						CacheStatus status = resolveCacheStatus(filename,
								CacheStatus.STOPPED);
						updateStatusText(status);
					} else if (newState == AudioService.PlaybackState.Preparing) {
						// While preparing, a remote item that is not in the cache is being
						// streamed, so a buffering message replaces the status text.
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist
									.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote()) {
									boolean isCached = false;

									if (cacheService != null) {
										isCached = cacheService
												.isCached(item.uri);
									}

									if (!isCached) {
										String msg = getString(R.string.buffering);

										setStatusMessage(msg);
									}
								}
							}
						}
					}

					// The go-to-track menu item is re-evaluated only when playback actually
					// starts.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {

						updateGotoTrackItem();
					}

				} else {
					// Another track is playing, so this screen shows its own track as idle: seek
					// bar at zero and the play button visible.
					resetSeekBar();
					updateControls(false);
					startBlinking();
				}
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.POSITION_CHANGED"
					.equals(action)) {
				String filename = intent
						.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FILE");
				// Position updates for other files are ignored. Each accepted update is also saved
				// in the cache, where restoreProgress and updateSeekBar read it back later.
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra(
							"ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// getSeekBar has just filled the seekBar field, so it is non-null here.
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat
								.format(seekPosition));
					}

					if (cacheService != null) {
						cacheService.setProgress(filename, seekPosition);
					}
				}
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Nothing is shown for the now playing text.
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra(
						"ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX", -1);

				// The extra defaults to -1 when absent. loadTrack changes nothing when the
				// playlist has no item at that index. Another playlist's moves are not followed.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					loadTrack(newTrackIndex);
				}
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.ERROR".equals(action)) {
				// Shown only while the audio service is bound.
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Turns file download broadcasts into the status message and the download progress bar for the
	 * shown item.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						long progressLong = intent
								.getLongExtra(
										"ae.mivotro.MisharyRashidAlafasymp3.extra.PROGRESS_BYTES",
										0);
						long totalLong = intent.getLongExtra(
								"ae.mivotro.MisharyRashidAlafasymp3.extra.TOTAL_BYTES", 0);
						// A total of 0 means the length is unknown, so only the downloaded amount
						// is shown and the bar is left untouched.
						if (totalLong > 0) {
							String msg = TimeFormat
									.formatByteProgress(
											context,
											progressLong,
											totalLong,
											context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(msg);

							// ProgressBar takes int values, so both byte counts are scaled with
							// the same toKilobytes conversion before use, which keeps large files
							// within int range.
							int progress = TimeFormat
									.toKilobytes(progressLong);
							int total = TimeFormat
									.toKilobytes(totalLong);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								// The bar hides itself once progress reaches the total, so a
								// completed download leaves no bar behind.
								downloadProgress
										.setVisibility(progress < total ? View.VISIBLE
												: View.GONE);
							}
						} else {
							String msg = TimeFormat
									.formatByteCount(context, progressLong,
											context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(msg);
						}

						updateMenuItems();
					}
				}
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// A cancelled download shows CANCELLED, hides the bar and lets the menus
						// offer Download again.
						updateStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorMessage = intent
								.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.ERROR_MESSAGE");
						// A non-empty error message replaces the generic ERROR display text, and
						// the progress bar is hidden either way.
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheStatus.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Gates the download entries of the context menu and all three download entries of the options
	 * menu in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled;

	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 until onCreate looks the id up in ActivityIds.
	 */
	int activityId = -1;
	/**
	 * Set when bindService is called, before any connection arrives, so onStart does not bind
	 * twice; onStop clears it.
	 */
	private boolean audioBindRequested;
	/**
	 * Set only once onServiceConnected has a usable service reference; startAudioService binds
	 * again while it is false.
	 */
	private boolean audioBound;
	private ServiceConnection audioConnection;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean blinkVisible;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	/**
	 * The episode list shown. It is handed to the audio service with setPlaylist, or replaced by
	 * the service's own instance when the two are the same list.
	 */
	private Playlist playlist;
	private boolean shareEnabled;
	/**
	 * Index into playlist of the shown episode; -1 means nothing loaded. Saved under "Track"
	 * across recreation.
	 */
	private int trackIndex;

	/**
	 * Mode used by the play button and the Play menu entry; replaced in onStart with the
	 * preference value.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Non-null only while bound; cleared in onServiceDisconnected and onStop, so every use checks
	 * it first.
	 */
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	private boolean cacheBound;
	/**
	 * Same role as audioBindRequested, for the cache service binding.
	 */
	private boolean cacheBindRequested;
	private ProgressBar downloadProgress;

	private final Handler handler = new Handler();

	/**
	 * Captured in onCreateOptionsMenu; null until the options menu exists, so every use checks
	 * them.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private MenuItem gotoTrackItem;

	/**
	 * Colour given to the play and pause images and the time, status, track and date texts;
	 * replaced by applyToolbarColor.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * The blinker runs BlinkHandler, which toggles the visibility of the current time text on each
	 * run.
	 */
	private Blinker blinker = new Blinker(new BlinkHandler());

	/**
	 * Refreshes the seek bar and current time each second. It reschedules itself only while the
	 * service is playing, so a pause or stop ends the loop; the bar is updated only when the
	 * service holds this playlist at this track index.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						boolean matches = false;
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (audioService.trackIndex == trackIndex) {
									matches = true;
								}
							}
						}

						if (matches) {
							int pos = audioService.getPosition();
							// A position of 0 or less shows the start, 0:00.
							if (pos > 0) {
								seekBar.setProgress(pos);

								String posText = TimeFormat.format(pos);
								setCurrentTimeText(posText);
							} else {
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		}
	};

	/**
	 * Creates the two service connections; trackIndex -1 means no episode is loaded until
	 * loadTrack sets one.
	 */
	public Podcast32732_Episode() {
		shareEnabled = false;
		trackIndex = -1;

		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				// serviceRef can yield null; then the method returns with audioBound still false.
				ServiceBinder serviceBinder = (ServiceBinder) binder;
				audioService = (AudioService) serviceBinder.serviceRef.get();

				if (audioService == null) {
					return;
				}

				audioBound = true;

				// The seek bar is synced first, so a track already playing shows its live position
				// at once.
				updateSeekBar();

				// When this screen has a playlist: an equal service playlist is adopted so both
				// share one current index and state; a different one is replaced only if it is not
				// preparing, playing or paused, so opening an episode does not interrupt other
				// playback. A null or empty service playlist is always replaced.
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null
							&& servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
						} else {
							if (!(servicePlaylist.state == AudioService.PlaybackState.Preparing
									|| servicePlaylist.state == AudioService.PlaybackState.Playing || servicePlaylist.state == AudioService.PlaybackState.Paused)) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu so onPrepareOptionsMenu can use the now bound
					// service for the go-to-track item.
					supportInvalidateOptionsMenu();

					if (audioService != null) {
						if (playlist.getCurrentIndex() == trackIndex) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								AudioItem item = playlist.getCurrentItem();
								if (item != null) {
									if (item.isSameAs(audioService.getCurrentItem())) {
										stopBlinking();
									}
								}
							}
						}
					}
				} else {
					// Opened without a playlist: the service's playlist is adopted only if it was
					// created for this class. That is decided by an exact class-name match or by
					// the class name containing activityClassFragment.
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null
							&& servicePlaylist.size() > 0) {
						if (audioService.playerType == 2) {
							String name = Podcast32732_Episode.this
									.getClass().getName();
							if (name.equals(servicePlaylist.activityClassName)
									|| name.contains(servicePlaylist.activityClassFragment)) {
								playlist = servicePlaylist;
								// Shows the track the service is currently on.
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// audioBindRequested stays true here, so onStart does not bind again until onStop
				// has reset the flags.
				audioBound = false;
				audioService = null;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				ServiceBinder serviceBinder = (ServiceBinder) binder;
				// cacheBound is set even when serviceRef yields null; the work below needs the
				// reference.
				cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
				cacheBound = true;

				if (cacheService != null) {

					// The shared cache file is unpinned and this podcast's own cache file is
					// loaded; a later LOADED broadcast naming either file refreshes the menus.
					cacheService
							.unpin("audio_cache.dat");
					cacheService
							.load("Podcast32732_cache.dat");

					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							updateStatus(item.uri);

							// The saved position is restored only when the audio service is not on
							// this track; otherwise the seek bar follows the live position from
							// updateSeekBar.
							if (audioService == null) {
								restoreProgress(item.uri);
							} else {
								boolean matches = false;
								if (playlist.isSameAs(audioService.getPlaylist())) {
									if (audioService.trackIndex == trackIndex) {
										matches = true;
									}
								}

								if (!matches) {
									restoreProgress(item.uri);
								}
							}
						}

						// Runs once the cache service is known, so Download, Cancel and Delete
						// reflect the real cache state.
						updateMenuItems();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				cacheService = null;
			}
		};
	}

	/**
	 * Returns the cache status of fileUrl unless it is NONE or the cache service is unbound, in
	 * which case fallback is returned. For example a downloaded file that starts playing shows
	 * DOWNLOADED rather than PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileUrl,
			CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;

		if (cacheService != null) {
			cacheStatus = cacheService.getStatus(fileUrl);
		}
		if (cacheStatus != CacheItem.CacheStatus.NONE) {
			return cacheStatus;
		} else {
			return fallback;
		}
	}

	/**
	 * Looks the seek bar up once and keeps it; onStop clears the field so the next use looks it up
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * A colour of -1 means use the text colour of the theme's toolbar style; if that attribute is
	 * not set (resource id 0) the previous tint is kept. The resulting tint goes to the play and
	 * pause images and to five text views.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int fallbackColor = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (fallbackColor != 0) {
				fallbackColor = ThemeUtils.getTextColor(ThemeUtils
						.obtainTheme(this, fallbackColor));
				toolbarTint = fallbackColor;
			}
		} else {
			toolbarTint = color;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTint,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTint,
					PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTint);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(toolbarTint);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarTint);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(toolbarTint);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(toolbarTint);
		}
	}

	/**
	 * STOPPED and READY show an empty status line; any other status shows its display text.
	 * cacheStatus must not be null, since getDisplayText is called on it.
	 */
	private void updateStatusText(CacheItem.CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (cacheStatus == CacheItem.CacheStatus.STOPPED
					|| cacheStatus == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getDisplayText(this));
			}
		}
	}

	/**
	 * Adds an entry only if the menu has no item with that id yet, so repeated calls never add
	 * duplicates. Entries go into group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null) {
			menu.add(0, id, 0, stringId);
		}
	}

	// Plays a cached or local file, streams, or starts a download of the
	// current track, depending on the mode and the cache state.
	private void startPlayback(PlayMode mode) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				// The service is handed this playlist before any PLAY intent, so the TRACK_INDEX
				// extra refers to this list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUpdateCache(true);
				}

				AudioItem item = playlist.getItem(trackIndex);

				if (item != null) {
					// Local files and assets play directly in the else branch below. Items that
					// are neither local nor remote start nothing; stream-only ones are streamed.
					if (!item.isLocal() && !item.isAsset()) {
						if (item.isRemote()) {
							Intent intent;

							// Remote items need the cache service to tell whether a local copy
							// exists; without it nothing plays and a toast is shown.
							if (cacheService != null) {
								boolean fileAvailable = cacheService.isCached(item.uri);

								if (fileAvailable) {
									intent = new Intent(
											"ae.mivotro.MisharyRashidAlafasymp3.audio.action.PLAY",
											null,
											getApplicationContext(),
											AudioService.class);
									intent.putExtra(
											"ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX",
											trackIndex);
									intent.putExtra(
											"ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE",
											2);

									// Playback resumes from the seek bar's position, which is also
									// saved as the cache progress for the item.
									int seekPosition = getSeekPosition();

									intent.putExtra(
											"ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_TO",
											seekPosition);
									cacheService
											.setProgress(item.uri, seekPosition);

									// Shows STREAMING instead of PLAYING when the service is
									// already streaming this very file.
									CacheStatus status = CacheStatus.PLAYING;

									if (audioService != null) {
										if (isCurrentFile(audioService
												.getCurrentItem().uri)) {
											if (audioService.isStreaming()) {
												status = CacheStatus.STREAMING;
											}
										}
									}

									updateStatusText(status);

									startAudioService(intent);
								} else {
									// Not cached: STREAM mode, or a stream-only item, streams. Other modes
									// start a download instead, if the file is downloadable.
									if (mode == PlayMode.STREAM || item.isStreamOnly()) {
										intent = new Intent(
												"ae.mivotro.MisharyRashidAlafasymp3.audio.action.PLAY",
												null,
												getApplicationContext(),
												AudioService.class);

										CacheStatus status = CacheStatus.STREAMING;

										intent.putExtra(
												"ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX",
												trackIndex);
										intent.putExtra(
												"ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE",
												2);

										int seekPosition = getSeekPosition();

										intent.putExtra(
												"ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_TO",
												seekPosition);
										cacheService.setProgress(
												item.uri,
												seekPosition);

										// Shows PLAYING instead of STREAMING when the service
										// already plays this file locally.
										if (audioService != null) {
											if (isCurrentFile(audioService
													.getCurrentItem().uri)) {
												if (audioService.isLocalPlayback()) {
													status = CacheStatus.PLAYING;
												}
											}
										}

										updateStatusText(status);

										startAudioService(intent);
									} else if (isDownloadable(item.uri)) {
										String fromUri = item.uri;
										if (fromUri != null
												&& fromUri.length() > 0) {
											// Storage is checked before a download starts;
											// download returning false means the cache service did
											// not start it, which gives a toast.
											if (ConnectivityChecker.isStorageAvailable()) {
												int seekPosition = getSeekPosition();
												cacheService
														.setProgress(item.uri,
																seekPosition);

												if (!cacheService
														.download(fromUri,
																true)) {
													Toast.makeText(
															this,
															R.string.error_unable_to_start_download,
															Toast.LENGTH_LONG)
															.show();
												}
											} else {
												Toast.makeText(
														this,
														R.string.error_external_storage_not_available,
														Toast.LENGTH_LONG)
														.show();
											}
										}
									}
								}
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_access_cache,
										Toast.LENGTH_LONG).show();
							}
						}
					} else {
						// Local and asset items need no cache, so they play directly and saving
						// their position is optional.
						Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.PLAY",
								null, getApplicationContext(),
								AudioService.class);
						intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX",
								trackIndex);
						intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE",
								2);

						int seekPosition = getSeekPosition();

						intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_TO",
								seekPosition);
						if (cacheService != null) {
							cacheService.setProgress(item.uri, seekPosition);
						}

						updateStatusText(CacheStatus.PLAYING);

						startAudioService(intent);
					}
				}
			}
		}
	}

	/**
	 * startService keeps the audio service running after this screen unbinds, so playback outlives
	 * it. Binding is requested only when not bound, since onServiceConnected syncs the seek bar
	 * itself; an existing binding just syncs it here.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Shows either the play or the pause button and points taps on the controls container at the
	 * matching listener.
	 */
	private void updateControls(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			controlsView
					.setOnClickListener(isPlaying ? (View.OnClickListener) pauseListener
							: (View.OnClickListener) playListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound or the status is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING; any other status, such as NONE or ERROR, allows a download.
	 */
	private boolean isDownloadable(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(fileUrl);

		if (status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING
				|| status == CacheItem.CacheStatus.DOWNLOADED
				|| status == CacheItem.CacheStatus.PLAYING) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Makes newTrackIndex the shown episode and fills every view from its item. When
	 * playlist.getItem returns null the call changes nothing, trackIndex included.
	 */
	private void loadTrack(int newTrackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null) {
				trackIndex = newTrackIndex;

				String itemTitle = item.title;
				String itemDescription = item.description;

				String itemDate = "";
				// A parseable date is shown relative to now with minute resolution and abbreviated
				// units and months; a date that does not parse is shown as given.
				if (item.date != null && item.date.length() > 0) {
					Date dateObj = DateParser.parse(item.date);
					Date today = new Date();

					if (dateObj != null) {
						itemDate = DateUtils.getRelativeTimeSpanString(
								dateObj.getTime(), today.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						itemDate = item.date;
					}
				}

				String trackText = "";

				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(itemTitle);
				}

				tv = (TextView) findViewById(R.id.track_text);

				// Shows the 1-based position: trackIndex 0 in a playlist of 5 items gives the
				// arguments 1 and 5.
				if (trackIndex != -1 && playlist != null) {
					trackText = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());
					if (tv != null) {
						tv.setText(trackText);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView) findViewById(R.id.date_text);

				if (itemDate != null && itemDate.length() > 0) {
					if (tv != null) {
						tv.setText(itemDate);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					tv.setText(itemDescription != null ? itemDescription
							: getString(R.string.no_description));
				}

				TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
				View horizontalLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				String itemArtist = "";

				if (itemArtist.length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(itemArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// After the texts, the status, download bar and saved position are refreshed for
				// the new item; the bar is hidden unless the new item is downloading.
				updateStatus(item.uri);

				if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				restoreProgress(item.uri);

				// duration is in seconds and the seek bar works in milliseconds: 125 seconds shows
				// 2:05 and sets the bar's maximum to 125000.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormat
							.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoTrackItem();

				updateMenuItems();

				// Brings the controls and status in line with the audio service's current state
				// for the new track.
				updateFromService();

				String s = getActivityTitleForAnalytics();
				s = new StringBuilder().append("Podcast (")
						.append(ActivityIds.nameForId(this, activityId))
						.append(")").toString();
			}
		}
	}

	/**
	 * True only when the audio service is bound and holds a playlist that isSameAs this screen's.
	 */
	private boolean isPlaylistActive() {
		boolean matches = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					matches = true;
				}
			}
		}

		return matches;
	}

	/**
	 * Unlike isQueuedOrDownloading, a QUEUED status gives false here.
	 */
	private boolean isDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		return (cacheService.getStatus(fileUrl) == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Compares the playlist's current index with trackIndex without asking the audio service.
	 */
	private boolean isCurrentTrack() {
		boolean current = false;
		if (playlist != null) {
			if (playlist.getCurrentIndex() == trackIndex) {
				current = true;
			}
		}

		return current;
	}

	/**
	 * False while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService
				.getStatus(fileUrl);

		return status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * True when the bound service holds this playlist at this track index, whether it is playing,
	 * paused or neither; callers check isPlaying or isPaused on their own.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean matches = false;

		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				if (audioService.trackIndex == trackIndex) {
					matches = true;
				}
			}
		}

		return matches;
	}

	/**
	 * Null or empty URIs never match.
	 */
	private boolean isCurrentFile(String fileUrl) {
		return (fileUrl != null && fileUrl.length() > 0 && fileUrl
				.equals(getCurrentFileUrl()));
	}

	/**
	 * Pauses only when the service is on this track; the cache entry is marked PAUSED before the
	 * PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean matches = false;
			if (playlist.isSameAs(audioService.getPlaylist())) {
				if (audioService.trackIndex == trackIndex) {
					matches = true;
				}
			}

			if (matches) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFileUrl(),
							CacheItem.CacheStatus.PAUSED);
				}
				Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * NONE while the cache service is unbound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fileUrl) {
		if (cacheService != null) {
			return cacheService.getStatus(fileUrl);
		} else {
			return CacheItem.CacheStatus.NONE;
		}
	}

	/**
	 * Seek bar progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	private void setStatusMessage(String msg) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(msg);
		}
	}

	/**
	 * The shown item's URI, or an empty string when there is no playlist or no item at trackIndex;
	 * broadcast URIs are compared with this value.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void updateStatus(String fileUrl) {
		if (cacheService != null) {
			updateStatusText(cacheService
					.getStatus(fileUrl));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A saved position of 0 or less puts the seek bar back at the start.
	 */
	private void restoreProgress(String fromUri) {
		// Nothing happens while the cache service is unbound.
		if (cacheService != null) {
			int savedProgress = cacheService.getProgress(fromUri);
			if (savedProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedProgress);

					String currentTimeString = TimeFormat
							.format(savedProgress);

					setCurrentTimeText(currentTimeString);
				}
			} else {
				resetSeekBar();
			}
		}
	}

	/**
	 * The item is visible when the audio service is bound, a track is loaded, the service holds
	 * this playlist and the playlist's current index differs from trackIndex. The menu is rebuilt
	 * only when the visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();

			boolean wantVisible = (audioService != null && trackIndex != -1
					&& isPlaylistActive() && !isCurrentTrack());

			if (isVisible != wantVisible) {
				gotoTrackItem.setVisible(wantVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	/**
	 * Download and cancel are offered only for remote items that are not yet cached, delete only
	 * for cached ones. The menu is invalidated only when some visibility changed, which avoids
	 * needless redraws.
	 */
	private void updateMenuItems() {
		if (cacheService != null && playlist != null) {
			boolean refreshMenu = false;

			String fileUrl = getCurrentFileUrl();

			AudioItem item = playlist.getItem(trackIndex);

			// isPlayable means remote and not yet cached; Download and Cancel are offered only in
			// that case.
			boolean isPlayable = item != null && item.isRemote();
			if (isPlayable) {
				isPlayable = !cacheService.isCached(fileUrl);
			}

			boolean wantVisible;
			boolean isVisible;

			if (downloadItem != null) {
				isVisible = downloadItem.isVisible();
				wantVisible = (isPlayable && isDownloadable(fileUrl));

				if (isVisible != wantVisible) {
					downloadItem.setVisible(wantVisible);
					refreshMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				isVisible = cancelDownloadItem.isVisible();
				wantVisible = (isPlayable && isDownloading(fileUrl));

				if (isVisible != wantVisible) {
					cancelDownloadItem.setVisible(wantVisible);
					refreshMenu = true;
				}
			}

			if (deleteItem != null) {
				isVisible = deleteItem.isVisible();
				wantVisible = (item != null && item.isRemote() && cacheService
						.isCached(getCurrentFileUrl()));

				if (isVisible != wantVisible) {
					deleteItem.setVisible(wantVisible);
					refreshMenu = true;
				}
			}

			if (refreshMenu) {
				supportInvalidateOptionsMenu();
			}
		} else {
			// With no cache service or no playlist, all three download entries are hidden.
			boolean refreshNeeded = false;

			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					refreshNeeded = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					refreshNeeded = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					refreshNeeded = true;
				}
			}

			if (refreshNeeded) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Looks the view up once and keeps it for later calls.
	 */
	private void setCurrentTimeText(String currentTimeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText
					.setText(currentTimeString);
		}
	}

	/**
	 * Does what the STATE_CHANGED broadcast does, but reads the state straight from the bound
	 * service; loadTrack calls it so a newly shown track reflects the current playback at once.
	 */
	private void updateFromService() {
		if (audioService != null) {
			boolean isPlaying = audioService.isPlaying();

			updateControls(isPlaying);

			AudioService.PlaybackState state = audioService
					.getState();

			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();

				String filename = getCurrentFileUrl();
				CacheStatus defaultStatus = CacheStatus.PLAYING;

				CacheStatus status = resolveCacheStatus(filename,
						defaultStatus);
				updateStatusText(status);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				CacheStatus status = CacheStatus.PAUSED;

				updateStatusText(status);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();

				String filename = getCurrentFileUrl();
				CacheStatus defaultStatus = CacheStatus.STOPPED;

				CacheStatus status = resolveCacheStatus(filename,
						defaultStatus);
				updateStatusText(status);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isRemote()) {
							boolean isCached = false;

							if (cacheService != null) {
								isCached = cacheService.isCached(item.uri);
							}

							if (!isCached) {
								String msg = getString(R.string.buffering);

								setStatusMessage(msg);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Puts the bar and current time back at 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the seek bar up again. If the service is not prepared or is on another track,
	 * the bar shows the cached saved position; otherwise it takes the service's duration and
	 * position and starts the progressUpdater loop while playing. The change listener and the
	 * controls are set up on every call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {

				boolean matches = false;
				if (playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (audioService.trackIndex == trackIndex) {
							matches = true;
						}
					}
				}

				if (!audioService.isPrepared() || !matches) {
					AudioItem item = null;

					if (playlist != null) {
						item = playlist.getItem(trackIndex);
					}

					if (cacheService != null && item != null) {
						int savedProgress = cacheService.getProgress(item.uri);
						if (savedProgress > 0) {
							seekBar.setProgress(savedProgress);

							String currentTimeString = TimeFormat
									.format(savedProgress);
							setCurrentTimeText(currentTimeString);
						} else {
							seekBar.setProgress(0);

							setCurrentTimeText("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				} else {
					// The bar's maximum becomes the service duration, replacing the item duration
					// set in loadTrack.
					long max = audioService.getDuration();

					seekBar.setMax((int) max);

					int pos = audioService.getPosition();

					if (pos > 0) {
						seekBar.setProgress(pos);
						String posText = TimeFormat.format(pos);
						setCurrentTimeText(posText);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int total = audioService.getDuration();
					String totalText;
					if (total > 0) {
						totalText = TimeFormat.format(total);
					} else {
						totalText = "0:00";
					}

					setTotalTimeText(totalText);

					if (audioService.isPlaying()) {
						final int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// Programmatic setProgress calls also reach this listener with
								// fromUser false, so only user drags seek or save a position.
								if (fromUser) {
									if (audioService != null) {
										boolean matches = false;
										if (playlist != null) {
											if (playlist
													.isSameAs(audioService.getPlaylist())) {
												if (audioService.trackIndex == trackIndex) {
													matches = true;
												}
											}
										}

										// Dragging on a track the service is not playing only
										// moves the bar and saves the position; startPlayback
										// later reads it as the SEEK_TO value.
										if (matches) {
											audioService.seekTo(progress);
										}

										setCurrentTimeText(TimeFormat
												.format(progress));

										if (cacheService != null) {
											cacheService.setProgress(
													getCurrentFileUrl(),
													progress);
										}
									}
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

						});

				boolean isPlaying = false;

				// Shows the pause button only when the service is playing this very track.
				if (audioService.isPlaying() && matches) {
					isPlaying = true;
				}

				updateControls(isPlaying);
			}
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			if (currentTimeText != null) {
				blinker.stop();

				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Title used for analytics and, in onCreate, for the toolbar title string.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32732_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Names of the screens that may act as parent, read from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Delegates to the shared parentChecker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the context menu entries added in onCreateContextMenu, whose ids 11 to 19 must match
	 * the cases here. Download and delete fall back to action intents for the cache service when
	 * it is unbound. Cases 11, 14 and 15 break to the shared tail; the others return at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case 11: // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A fresh request code gives each notification its own PendingIntent instead
					// of reusing an earlier one with matching parameters.
					int requestCode = PendingIntentIds.next();
					PendingIntent notificationIntent = Podcast32732
							.createPlayPendingIntent(this, playlist, trackIndex,
									audioItem.title, requestCode);

					if (cacheService != null) {
						cacheService.download(getCurrentFileUrl(),
								false, true, notificationIntent);
					} else {
						intent = new Intent(
								"ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI",
								getCurrentFileUrl());
						intent.putExtra(
								"ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY",
								true);
						intent.putExtra(
								"ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY_INTENT",
								notificationIntent);
						startService(intent);
					}
				} else {
					return true;
				}
			} else {
				return true;
			}
			break;
		case 12: // download
			if (cacheService != null) {
				cacheService.download(getCurrentFileUrl(), false);
			} else {
				intent = new Intent(
						"ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra(
						"ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI",
						getCurrentFileUrl());
				intent.putExtra(
						"ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY",
						false);
				startService(intent);
			}
			return true;
		case 13: // cancel download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case 19: // delete downloaded file
			if (cacheService != null) {
				cacheService.delete(getCurrentFileUrl());

			} else {
				intent = new Intent(
						"ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DELETE", null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra(
						"ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI",
						getCurrentFileUrl());
				startService(intent);
			}
			return true;
		case 15: // play
			startPlayback(playerType);
			break;

		case 14: // stream
			startPlayback(PlayMode.STREAM);
			break;

		case 16: // pause
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case 17: // stop
			if (isPlaylistActive()) {
				intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.STOP",
						null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			return true;

		case 18: // rewind
			if (isPlaylistActive()) {
				// isPlaylistActive is true only with a bound service, so audioService is non-null
				// here.
				audioService.seekTo(0);

				if (cacheService != null) {
					if (playlist != null) {
						AudioItem audioItem = playlist
								.getCurrentItem();
						if (audioItem != null) {
							// The saved progress is cleared for the playlist's current item, the
							// one the service is on.
							cacheService.setProgress(
									audioItem.uri, 0);
						}
					}
				}

				if (getSeekBar() != null) {
					// The bar is reset only when the shown track is the one the service holds.
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Builds the controls, wires the play and pause buttons and the controls container to click
	 * listeners and long-press context menus, and loads ads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32732_activity_title);

		// The controls layout is inflated into the stub. View.NO_ID lets the inflated root keep
		// its own id from the layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);

			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}

		// Looked up once; the id is used in loadTrack for the analytics string.
		if (activityId == -1) {
			activityId = ActivityIds.idForClass(this,
					"ae.mivotro.MisharyRashidAlafasymp3.Podcast32732");
		}

		if (savedInstanceState != null) {
			// The restored index is loaded again in onStart once the playlist is known.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra(
						"TRACK_INDEX", -1);

				Playlist currentPlaylist = Podcast32732_PlaylistManager
						.getCurrentPlaylist();
				playlist = currentPlaylist;
				loadTrack(index);
			}
		}

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 selects the theme's toolbar text colour until onToolbarSwatchReady supplies a tint.
		applyToolbarColor(-1);
	}

	/**
	 * Entries depend on the cache and playback state at the moment of the long press; nothing is
	 * added without a cache service and a playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			boolean isPlayable = item != null && item.isRemote();
			if (isPlayable) {
				isPlayable = !cacheService.isCached(getCurrentFileUrl());
			}

			// Remote, not yet cached items get download, cancel, stream, pause and stop entries;
			// other items get play, pause and stop.
			if (isPlayable) {
				if (downloadsEnabled
						&& isDownloadable(getCurrentFileUrl())) {
					addMenuItem(
							menu,
							11,
							R.string.audio_context_menu_download_and_play);

					addMenuItem(
							menu,
							12,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(
							menu,
							13,
							R.string.audio_context_menu_cancel_download);
				}

				String fileUrl = getCurrentFileUrl();
				boolean streamable = false;

				if (cacheService != null) {
					CacheItem.CacheStatus status = cacheService
							.getStatus(fileUrl);

					// Stream is offered only when the item is not already streaming, downloading,
					// downloaded, playing or paused.
					if (!(status == CacheStatus.STREAMING
							|| status == CacheStatus.DOWNLOADING
							|| status == CacheStatus.DOWNLOADED
							|| status == CacheStatus.PLAYING || status == CacheStatus.PAUSED)) {
						streamable = true;
					}
				}

				if (streamable) {
					addMenuItem(
							menu,
							14,
							R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying()) {
					// isCurrentTrackPlaying is true only with a bound service, so audioService is
					// non-null here.
					if (audioService.isPlaying()) {
						addMenuItem(
								menu,
								16,
								R.string.audio_context_menu_pause);
					}
				}

				if (isCurrentTrackPlaying()) {
					if (audioService.isPlaying()
							|| audioService.isPaused()) {
						addMenuItem(
								menu,
								17,
								R.string.audio_context_menu_stop);
					}
				}
			} else {
				if (audioService != null) {
					if (!(isCurrentTrackPlaying() && audioService
							.isPlaying())) {
						addMenuItem(
								menu,
								15,
								R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying()) {
						if (audioService.isPlaying()) {
							addMenuItem(
									menu,
									16,
									R.string.audio_context_menu_pause);
						}
					}

					if (isCurrentTrackPlaying()) {
						if (audioService.isPlaying()
								|| audioService.isPaused()) {
							addMenuItem(
									menu,
									17,
									R.string.audio_context_menu_stop);
						}
					}
				} else {
					// With no service isCurrentTrackPlaying returns false, so the && stops before
					// audioService is touched and Play is always added.
					if (!(isCurrentTrackPlaying() && audioService
							.isPlaying())) {
						addMenuItem(
								menu,
								15,
								R.string.audio_context_menu_play);
					}
				}
			}

			// Rewind is offered only when the bar has moved past the start.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(
							menu,
							18,
							R.string.audio_context_menu_rewind);
				}
			}

			// Delete is offered whenever a cached copy exists, in either branch above.
			if (cacheService
					.isCached(getCurrentFileUrl())) {
				addMenuItem(
						menu,
						19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the go-to-track and three download items so updateMenuItems and
	 * onPrepareOptionsMenu can toggle them later; the share item is removed unless shareEnabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(
				R.menu.podcast_episode_options_menu,
				menu);

		gotoTrackItem = menu
				.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu
				.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The inflater and true are passed on to the base class's own menu handling.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A new intent for this running screen replaces the playlist if the manager has one, and loads
	 * a track only when a TRACK_INDEX extra is present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast32732_PlaylistManager
					.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int extrasTrackIndex = intent.getIntExtra(
					"TRACK_INDEX", -1);

			if (extrasTrackIndex != -1) {
				loadTrack(extrasTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));

			break;

		case R.id.download:
			// Downloads without autoplay; when unbound the cache service is started with the URI
			// instead.
			if (cacheService != null) {
				cacheService.download(getCurrentFileUrl(), false);
			} else {
				Intent serviceIntent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI",
						getCurrentFileUrl());
				serviceIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}

			break;

		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUrl());
			}

			break;

		case R.id.delete:
			if (cacheService != null) {
				cacheService.delete(getCurrentFileUrl());
			} else {
				Intent serviceIntent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI",
						getCurrentFileUrl());
				startService(serviceIntent);
			}

			break;

		case R.id.stop:
			if (isPlaylistActive()) {
				Intent serviceIntent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}

			break;

		case R.id.rewind:
			if (isPlaylistActive()) {
				// isPlaylistActive is true only with a bound service, so audioService is non-null
				// here.
				audioService.seekTo(0);

				if (cacheService != null) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
				}

				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}

			break;

		// Jumps to the playlist's current track, or explains with a toast why it cannot.
		case R.id.goto_current_track:
			String msg = null;

			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
					msg = null;
				} else {
					msg = getString(R.string.no_current_track);
				}
			} else {
				msg = getString(R.string.error_no_playlist);
			}

			if (msg != null) {
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
			break;

		// Builds "title (artist, album, date) uri", leaving out any part that is missing. For
		// example title Ep 1, artist A and a parseable date give Ep 1 (A, date) followed by the
		// URI; with nothing but the title it is Ep 1 and the URI. Without a playlist the screen
		// title is shared.
		case R.id.share:
			String message = "";
			String title = getTitle().toString();

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String itemTitle = audioItem.title;
					String itemArtist = audioItem.artist;
					String itemAlbum = audioItem.album;
					String itemDate = audioItem.date;

					boolean artistAvailable = (itemArtist != null && itemArtist
							.length() > 0);
					boolean albumAvailable = (itemAlbum != null && itemAlbum
							.length() > 0);
					boolean dateAvailable = (itemDate != null && itemDate
							.length() > 0);

					if (artistAvailable || albumAvailable || dateAvailable) {
						String s = itemTitle + " (";
						Date dateObj = null;

						if (artistAvailable) {
							s += itemArtist;

							if (albumAvailable) {
								s += ", " + itemAlbum;
							}

							if (dateAvailable) {
								dateObj = DateParser.parse(itemDate);
								if (dateObj != null) {
									// A date that does not parse is left out, so the parentheses
									// can end up holding only the artist or album.
									s += ", "
											+ DateUtils
													.formatDateTime(
															this,
															dateObj.getTime(),
															android.text.format.DateUtils.FORMAT_ABBREV_ALL
																	| android.text.format.DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (albumAvailable) {
							s += itemAlbum;

							if (dateAvailable) {
								dateObj = DateParser
										.parse(itemDate);
								if (dateObj != null) {
									s += ", "
											+ DateUtils
													.formatDateTime(
															this,
															dateObj.getTime(),
															android.text.format.DateUtils.FORMAT_ABBREV_ALL
																	| android.text.format.DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}

						// Only the date is known: it is the sole part in parentheses.
						if (dateAvailable && !artistAvailable && !albumAvailable) {
							dateObj = DateParser
									.parse(itemDate);
							if (dateObj != null) {
								s += DateUtils
										.formatDateTime(
												this,
												dateObj.getTime(),
												android.text.format.DateUtils.FORMAT_ABBREV_ALL
														| android.text.format.DateUtils.FORMAT_SHOW_DATE);
							}
						}

						s += ")";

						itemTitle = s;
					}

					itemTitle += " ";

					itemTitle += audioItem.uri;

					message = itemTitle;
				}
			} else {
				message = title;
			}

			// Only the share case sets intent; the shared tail below starts it as a send action
			// with plain text.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, message));
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		if (intent != null) {
			startActivity(intent);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes visibility each time the options menu is shown: go-to-track needs the service on
	 * this playlist with a current index other than -1 and other than trackIndex; the download
	 * entries also need downloadsEnabled, a cache service and a playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				gotoTrackItem
						.setVisible(isActive && currentTrackIndex != -1
								&& currentTrackIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUrl();

			AudioItem item = playlist.getItem(trackIndex);

			boolean isPlayable = item != null && item.isRemote();
			if (isPlayable) {
				isPlayable = !cacheService.isCached(fileUrl);
			}

			if (downloadItem != null) {
				downloadItem
						.setVisible(isPlayable && isDownloadable(fileUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem
						.setVisible(isPlayable && isQueuedOrDownloading(fileUrl));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService
						.isCached(getCurrentFileUrl()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: the playlist and track are set first so the service callbacks and receivers
	 * find a loaded item, then the services are bound, the receivers registered and the seek bar
	 * synced.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast32732_PlaylistManager
					.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (this.trackIndex != -1) {
				loadTrack(this.trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra(
							"TRACK_INDEX", -1);

					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Re-read on every start, so a change made in the preferences screen takes effect on
		// return.
		this.playerType = PodcastPreferences
				.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; it is started when playback begins in
		// startAudioService.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE",
					2);
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// An existing binding reloads the cache files as onServiceConnected would.
			if (cacheBound && cacheService != null) {
				cacheService
						.unpin("audio_cache.dat");
				cacheService
						.load("Podcast32732_cache.dat");
			}
		}

		// Each receiver is registered once per start; onStop nulls it so the next onStart
		// registers again.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"ae.mivotro.MisharyRashidAlafasymp3.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter(
					"ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter
					.addAction("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.PROGRESS");
			downloadFilter
					.addAction("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver,
						downloadFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADED");
			cacheFilter
					.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DOWNLOADING");
			cacheFilter
					.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saved before unbinding, while cacheService still points at the bound service.
		AudioCacheService.saveCache(this, cacheService);

		// A binding still being made is released too, and the request flags are reset, so the next
		// onStart binds again.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		// A binding still being made is released too, and the request flags are reset, so the next
		// onStart binds again.
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached views are cleared so they are looked up again after the next start.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A background of -1 leaves the controls and header backgrounds unchanged; the tint is always
	 * passed to applyToolbarColor, where -1 selects the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tint) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
			if (l != null) {
				l.setBackgroundColor(toolbarColor);
			}

			l = (LinearLayout) findViewById(R.id.episode_header);
			if (l != null) {
				l.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(tint);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Each run sets the current time text to the state in blinkVisible and then flips the flag, so
	 * runs alternate between visible and invisible.
	 */
	final class BlinkHandler implements Runnable {
		BlinkHandler() {
		}

		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText
						.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	}
}
