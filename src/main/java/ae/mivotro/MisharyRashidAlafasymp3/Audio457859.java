/*
 * Plays an audio playlist on one screen: it builds or loads a Playlist, lists it in a RecyclerView
 * through PlaylistAdapter, and controls playback by binding to AudioService and sending it play,
 * pause, stop, previous and next intents. The playlist comes either straight from resource arrays
 * in onCreate or through Audio457859_PlaylistManager, whose load, expand, save and error results
 * return as local broadcasts to PlaylistManagerReceiver. Playback state, position and now-playing
 * text also arrive by local broadcast and drive the seek bar, time labels, title and play/pause
 * buttons; the service binding and all receivers are set up in onStart and released in onStop.
 * Shuffle and repeat choices are stored in shared preferences and written into both the local
 * playlist and the service's playlist. Long-pressing a track can set it as a ringtone,
 * notification or alarm sound after permission checks, share it, or open a metadata dialog that a
 * background info task fills.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * PlaylistAdapter reports taps, context-menu creation and status through the four adapter
 * interfaces, all implemented here, and the control buttons wired in onCreate report clicks
 * through View.OnClickListener.
 */
public class Audio457859 extends AndromoActivity
	implements PlaylistAdapter.EpisodeClickListener,
	PlaylistAdapter.ContextMenuListener,
	PlaylistAdapter.PlaylistAdapterListener,
	PlaylistAdapter.AdapterStatusListener,
	View.OnClickListener {
	/**
	 * Background color from the toolbar swatch; onToolbarSwatchReady paints the music_controls bar
	 * with it.
	 */
	private int toolbarColor;
	private static boolean firstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means unset; onCreate replaces it with the default station id, and the share actions use
	 * that station's name when no track text is available.
	 */
	int stationId = -1;
	/**
	 * Last text passed to setTrackTitle, saved in the instance state; several handlers compare it
	 * with the no_track string before deciding whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer, or -1 when
	 * nothing waits; the same number is used as the permission request code, so
	 * onRequestPermissionsResult can tell the three types apart.
	 */
	private int pendingType = -1;
	/**
	 * Playlist position of the track waiting to be set as a sound, or -1; cleared together with
	 * pendingType.
	 */
	private int pendingTrack = -1;
	/**
	 * Filled in onServiceConnected from the binder and dropped in onDestroy; every use checks it
	 * for null because the binding is asynchronous.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop if set.
	 */
	private Audio457859.PlaylistCacheTask cacheTask;
	/**
	 * One Toast kept for showToast, so successive messages reuse the same object instead of
	 * creating a new one each time.
	 */
	private Toast toast = null;
	/**
	 * Content view of the track-info dialog, inflated by onCreateDialog(2) and filled by
	 * onPrepareDialog(2).
	 */
	private View trackInfoView;
	/**
	 * Tint for controls and enabled mode icons; applyToolbarColors replaces both colors with
	 * theme- or swatch-derived values.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * The trackInfo fields hold the track-info dialog's content; showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and they travel through the saved instance state
	 * so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched: set when "track info" is chosen, read by
	 * onPrepareDialog(3) to start the fetch, cleared by showTrackInfo, by a cancelled progress
	 * dialog and in onDestroy.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	InfoTask infoTask;
	/**
	 * URI of the last item whose metadata came back null or empty; a live stream with this same
	 * URI skips the network fetch and shows empty info at once.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track resources describe a playlist that needs expansion by the playlist
	 * manager; decides between loading through the manager and building the list directly.
	 */
	private boolean playlistIsExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Toolbar refresh item; null before the menu exists, after onCreateOptionsMenu removes it, or
	 * when needRefresh is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is asked for before the menu item exists, so
	 * onCreateOptionsMenu can start it once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; true only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is open; onPrepareDialog fills the dialog only when it is
	 * set.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown on screen; when the service holds the same playlist this may be the service's
	 * own object, adopted in onServiceConnected.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheStore;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * serviceBinding is true from bindService until onStop, so onStart and playTrack do not bind a
	 * second time while the connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Flags that decide which entries onCreateItemContextMenu and onCreateOptionsMenu offer; the
	 * matching handlers check them again.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareMenu = true;
	/**
	 * Visibility the next blinker tick applies to the current-time label.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it takes precedence
	 * over autoPlayFirst and is cleared once consumed.
	 */
	private int pendingAutoPlayTrack = -1;
	/**
	 * On connect this caches the service, refreshes the controls, reconciles the service's
	 * playlist with the local one and then runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; its get() yields the AudioService
			// instance used for all later calls.
			Audio457859.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio457859.this.serviceBound = true;
			Audio457859.this.refreshPlaybackUi();
			if(audioService!=null) {
				// A service already paused on this playlist restarts the blinking time label.
				if(isCurrentPlaylistPlaying()) {
					if(audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// If the service holds a non-empty playlist that isSameAs the local one, the service's
			// object replaces the local one so the list shows the service's current index and
			// state; if the service has none or an empty one, it receives the local playlist; a
			// different non-empty playlist leaves both untouched.
			if (Audio457859.this.playlist != null) {
				if (Audio457859.this.audioService != null) {
					Playlist servicePlaylist = Audio457859.this.audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (Audio457859.this.playlist.isSameAs(servicePlaylist)) {
							Audio457859.this.playlist = servicePlaylist;
							Audio457859.this.audioService.errorCount = 0;
							Audio457859.this.audioService.setUpdateCache(false);
							PlaylistAdapter adapter = (PlaylistAdapter)Audio457859.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						Audio457859.this.audioService.setPlaylist(Audio457859.this.playlist);
						Audio457859.this.audioService.errorCount = 0;
						Audio457859.this.audioService.setUpdateCache(false);
					}

					// A specific track from the launching intent wins over autoPlayFirst; after
					// either plays, autoPlayFirst is cleared so a later reconnect does not restart
					// playback.
					if (Audio457859.this.pendingAutoPlayTrack >= 0) {
						Audio457859.this.playTrack(Audio457859.this.pendingAutoPlayTrack);
						Audio457859.this.pendingAutoPlayTrack = -1;
						Audio457859.this.autoPlayFirst = false;
					} else if (Audio457859.this.autoPlayFirst) {
						Audio457859.this.playTrack(0);
						Audio457859.this.autoPlayFirst = false;
					}
				}
			}

			// Icons are redrawn now because getShuffleMode and getRepeatMode can fall back to the
			// service's modes.
			Audio457859.this.updateShuffleIcon(Audio457859.this.getShuffleMode());
			Audio457859.this.updateRepeatIcon(Audio457859.this.getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName name) {
			Audio457859.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// On connect, "audio_cache.dat" is unpinned and this screen's "Audio457859_cache.dat"
			// loaded; on disconnect the bound flag and cacheStore are cleared.
			Audio457859.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio457859.this.cacheServiceBound = true;
			Audio457859.this.cacheService.unpin("audio_cache.dat");
			Audio457859.this.cacheService.load("Audio457859_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name) {
			Audio457859.this.cacheServiceBound = false;
			Audio457859.this.cacheStore = null;
		}
	};
	// Toggles the current time label while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		public final void run() {
			if (Audio457859.this.currentTimeView != null) {
				// Each tick applies the current blinkOn value and then flips it, so successive
				// ticks alternate between visible and invisible.
				if (Audio457859.this.blinkOn) {
					Audio457859.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio457859.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio457859.this.blinkOn = !Audio457859.this.blinkOn;
			}

		}
	});
	/**
	 * Updates the seek bar and current-time label once a second; it reposts itself only while
	 * isPlaying is true, so pause or stop ends the loop and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (Audio457859.this.audioService != null) {
				if (Audio457859.this.seekBar != null) {
					int position = Audio457859.this.audioService.getPosition();
					String pos;
					// A position of -1 shows "0:00" in the label instead of a formatted time.
					if (position != -1) {
						Audio457859.this.seekBar.setProgress(position);
						pos = TimeFormat.format(position);
					} else {
						Audio457859.this.seekBar.setProgress(position);
						pos = "0:00";
					}

					Audio457859.this.setCurrentTime(pos);
					if (Audio457859.this.audioService.isPlaying()) {
						Audio457859.this.seekBar.postDelayed(Audio457859.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title with whichever of artist, album and date are
	 * non-empty in parentheses, then the URI when it is shareable, all wrapped in the listening_to
	 * string. For title "Intro", artist "Band", no album, date "2001": "Intro (Band, 2001)". A
	 * blank title falls back to the URI alone; a null item gives listening_to with an empty
	 * string.
	 */
	private String buildNowPlayingText(AudioItem episode) {
		String nowPlaying = "";
		if (episode != null) {
			String title = episode.title;
			if (title != null && title.length() > 0) {
				String artist = episode.artist;
				String album = episode.album;
				String date = episode.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}

						if (hasDate) {
							title = title + ", " + date;
						}
					} else {
						if (hasAlbum) {
							title = title + album;
							if (hasDate) {
								title = title + ", " + date;
							}
						} else if (hasDate) {
							title = title + date;
						}
					}

					title = title + ")";
				}

				if (episode.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}

					title = title + episode.uri;
				}

				nowPlaying = title;
			} else {
				String url = episode.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = episode.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Second step of setting a sound, after write-settings is confirmed: checks the storage write
	 * permission. If granted it sets the sound at once and clears the pending pair; otherwise it
	 * requests the permission with the type as request code, first showing a rationale dialog when
	 * the system asks for one, and onRequestPermissionsResult finishes the job.
	 */
	private void setSoundWithPermission(int type, int track) {
		this.pendingType = type;
		this.pendingTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Any answer but the two buttons, or a cancel, drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio457859.this.pendingType = -1;
								Audio457859.this.pendingTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio457859.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio457859.this.pendingType);
								break;
							default:
								Audio457859.this.pendingType = -1;
								Audio457859.this.pendingTrack = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Audio457859.this.pendingType = -1;
						Audio457859.this.pendingTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// type 1, 2 and 3 map to the ringtone, notification and alarm RingtoneManager types;
			// any other type sets nothing but still clears the pending pair.
			switch (type) {
				case 1:
					this.setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
			}

			this.pendingType = -1;
			this.pendingTrack = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with the given maximum
	 * age; the answer arrives as PLAYLIST_LOADED, handled in PlaylistManagerReceiver, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.action.LOAD", null, this, Audio457859_PlaylistManager.class);
		intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", "Audio457859_playlist.json");
		intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Listener target of every metadata task and of the fallbacks in onPrepareDialog; the work is
	 * posted to the handler so dialog and view changes happen on the thread that created the
	 * activity.
	 */
	private void showTrackInfo(final AudioItem episode, final TrackInfo metadata) {
		// Clearing these first marks the fetch as finished, so a later cancel of the progress
		// dialog has nothing left to cancel.
		this.infoTask = null;
		this.pendingInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					Audio457859.this.removeDialog(3);
					String shoutcast;
					// Metadata counts only when it is neither null nor the instance
					// TrackInfo.empty() returns (compared by reference). A non-empty song title is
					// placed two line breaks below the item title, for example "Intro" and "Live
					// Set" give "Intro", a blank line, then "Live Set".
					if (metadata != null && metadata != TrackInfo.empty()) {
						String endl = System.getProperty("line.separator");
						String title = metadata.getSongTitle();
						if (title.length() > 0) {
							title = episode.title + endl + endl + title;
						} else {
							title = episode.title;
						}

						Audio457859.this.trackInfoTitle = title;
						// A non-zero serverStatus reads as online; the listener counts and bitrate
						// follow on separate lines.
						shoutcast = Audio457859.this.getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = shoutcast
							+ endl
							+ Audio457859.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ endl
							+ Audio457859.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ endl
							+ Audio457859.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ endl
							+ Audio457859.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						// Empty metadata records the URI, so onPrepareDialog skips fetching this
						// live stream again and shows the empty info directly.
						Audio457859.this.trackInfoTitle = episode.title;
						shoutcast = "";
						Audio457859.this.lastBadHtml = episode.uri;
					}

					Audio457859.this.trackInfoShoutcast = shoutcast;
					// Artist, album and year are reset to empty here, so onPrepareDialog hides
					// those three rows.
					Audio457859.this.trackInfoArtist = "";
					Audio457859.this.trackInfoAlbum = "";
					Audio457859.this.trackInfoYear = "";
					Audio457859.this.trackInfoDescription = episode.description;
					Audio457859.this.trackInfoScrollY = 0;
					Audio457859.this.showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog(2), which copies the fields set above
					// into the dialog's views.
					Audio457859.this.showDialog(2);
					Audio457859.this.differsFromLastBadHtml(episode.uri);
				}
			});
		}

	}

	/**
	 * SEQUENTIAL restores the default shuffle drawable in the inactive color; SHUFFLE keeps the
	 * current drawable and tints it with the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				case SHUFFLE:
					color = this.activeColor;
					break;
				default:
					shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Writes the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
	 * playlist. The service copies the local order when the local order exists and the service's
	 * list is empty or of equal size, so both play the same sequence; otherwise it shuffles
	 * independently. For example 10 local order entries and 10 service items copy; 12 service
	 * items shuffle on their own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean orderSet = false;
				if (this.playlist != null) {
					if (this.playlist.order != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.order.size() == servicePlaylist.items.size())) {
						servicePlaylist.order = new ArrayList<>(this.playlist.order);
						orderSet = true;
					}
				}

				if (!orderSet)
					servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIcon(mode);
		// The mode is stored under "PLAYLIST_MODE" with a synchronous commit, so
		// getSavedShuffleMode reads it back at once.
		SharedPreferences preferences = this.getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu callers pass null and get no toast; the toolbar icon passes a message.
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}

	}

	/**
	 * OFF draws the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;
				default:
					repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Updates the service first, then the local playlist, the icon and the "REPEAT_MODE"
	 * preference, so the next getRepeatMode returns the new value.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIcon(mode);
		SharedPreferences preferences = this.getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}

	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); a back-press or outside touch goes to the cancel
	 * listener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when isPlaying is true and the service holds this screen's
	 * playlist; otherwise the play button shows. Both views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && this.isCurrentPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * False for a null argument and for the URI stored in lastBadHtml; true for any other URI.
	 */
	private boolean differsFromLastBadHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * First step of setting a sound when the app cannot yet modify system settings: after
	 * confirmation it opens the system write-settings screen for this package with request code
	 * 50, and onActivityResult resumes with setSoundWithPermission if the permission was granted.
	 */
	private void requestWriteSettingsThenSet(int type, int track) {
		this.pendingType = type;
		this.pendingTrack = track;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio457859.this.pendingType = -1;
						Audio457859.this.pendingTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:ae.mivotro.MisharyRashidAlafasymp3"));
						Audio457859.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio457859.this.pendingType = -1;
						Audio457859.this.pendingTrack = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				Audio457859.this.pendingType = -1;
				Audio457859.this.pendingTrack = -1;
			}
		});
	}

	/**
	 * Points the service at the given playlist, keeping its current track and state
	 * when the service already plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist is the same list as newPlaylist but not the activity's
		// current object, the current track is carried over. The service playlist's current index
		// is kept when its item matches the service's current item; otherwise that item is
		// searched in newPlaylist, first by item, then by URI. Example: index 3 no longer matches,
		// the item is found at 5, so newPlaylist's current index becomes 5. A different list makes
		// the method return without touching the service.
		if (this.audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (!audioServicePlaylist.equals(this.playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int currentTrack = audioServicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
						AudioItem serviceTrack = this.audioService.getCurrentItem();
						if (serviceTrack != null) {
							currentTrack = newPlaylist.indexOf(serviceTrack);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// The new playlist takes the service's playback state before it is handed over, so
				// the list shows the same state the service is in.
				newPlaylist.state = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.errorCount = 0;
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * A swatchColor of -1 means no swatch: the toolbar theme's text color becomes the active color
	 * if the theme attribute resolves, otherwise the previous active color stays. The inactive
	 * color is the theme's secondary text color derived from it. Controls get the active color;
	 * shuffle and repeat start inactive until updateShuffleIcon and updateRepeatIcon recolor them.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
				this.activeColor = swatchColor;
			}
		} else {
			this.activeColor = swatchColor;
		}

		swatchColor = this.activeColor;
		this.inactiveColor = this.activeColor;
		int themeIdx = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeIdx != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeIdx), swatchColor);
		}

		ImageView playIcon = (ImageView)this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(swatchColor);
		}

		TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(swatchColor);
		}

		ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(swatchColor);
		}

	}

	/**
	 * Checks, in order, mounted external storage, a loaded playlist, a valid item, that the item
	 * is not a live stream, and that a ringtone is only set on a device with a phone; the first
	 * failing check shows a long toast. Passing items go to SetRingtoneService with the playlist
	 * folder and type, whose result is broadcast as RINGTONE_SET or ERROR.
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType) {
		if (hasStorage()) {
			if (this.playlist != null) {
				AudioItem episode = null;
				if (this.playlist.isValidIndex(position)) {
					episode = this.playlist.getItem(position);
				}

				if (episode != null) {
					if (episode.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.AUDIO_ITEM", episode);
						intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	/**
	 * Starts playback of one track: sets the local current index, reads the item through the
	 * adapter, hands the playlist to the service and starts it with the play action and
	 * TRACK_INDEX. Nothing happens when the adapter has no item at that position or the service is
	 * not connected. Started services outlive the binding, and a bind is issued only when none
	 * exists yet.
	 */
	private void playTrack(int track) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(track);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem episode = null;
		if (adapter != null) {
			episode = adapter.getItem(track);
		}

		if (episode != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.errorCount = 0;
			this.audioService.setUpdateCache(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX", track);
			this.startService(intent);
			// Clearing titleView makes refreshPlaybackUi treat the title as unset and replace it
			// with the service's now-playing text.
			this.titleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}

		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio457859_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * -1 for either color means the swatch gave none: the background is left alone, and
	 * applyToolbarColors falls back to the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
		if (toolbarBgColor != -1) {
			this.toolbarColor = toolbarBgColor;
			LinearLayout mediaController = (LinearLayout)this.findViewById(R.id.music_controls);
			if (mediaController != null) {
				mediaController.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(toolbarTextColor);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException, so callers pass only the three supported types.
	 */
	private String getSoundTypeLabel(int type) {
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(id);
	}

	/**
	 * statusText is stored even when the title view is missing, so the saved state and later
	 * comparisons still see the latest text.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(text);
		}

	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays. A template
	 * playlist carrying the name, current modes and this activity's class is handed to the manager
	 * statically before the EXPAND intent is sent; the manager saves after expanding, and
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.action.EXPAND",
			null,
			this.getApplicationContext(), Audio457859_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio457859/playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Audio457859_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457859_track_files);
		intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457859_track_titles);
		intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457859_track_descriptions);
		intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457859_track_types);
		intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", "Audio457859_playlist.json");
		intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Attaches or updates the adapter, restores the scroll position, then handles auto-play. A
	 * pending track or autoPlayFirst plays only when the service is stopped, or paused on a
	 * different playlist; a service paused on this same list keeps its position. The pending track
	 * is cleared whether or not it played, and with neither request set the method returns early.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			this.restoreListPosition();
			if (this.playlist != null && this.audioService != null) {
				boolean playThis = false;
				if (this.pendingAutoPlayTrack >= 0) {
					playThis = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !playThis) {
						this.playTrack(this.pendingAutoPlayTrack);
					}

					this.pendingAutoPlayTrack = -1;
				} else if (this.autoPlayFirst) {
					playThis = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !playThis) {
						this.playTrack(0);
					}
				} else {
					return;
				}

				this.autoPlayFirst = false;
			}

		}
	}

	/**
	 * App-wide preferences file holding the shuffle and repeat modes, separate from the
	 * activity-scoped getPreferences used for the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return this.getSharedPreferences("ae.mivotro.MisharyRashidAlafasymp3.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Priority is the saved preference, then the local playlist, then the service, then OFF;
	 * because getSavedRepeatMode supplies OFF when the key is missing, the later fallbacks apply
	 * only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = this.getSavedRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same priority as getRepeatMode: saved preference, local playlist, service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = this.getSavedShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * A missing key yields OFF; a stored string that is not a RepeatMode name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = this.getAudioPrefs();
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = this.getAudioPrefs();
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the "listIndex" saved by saveListPosition, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int lastPosition = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(lastPosition);
			}
		}

	}

	/**
	 * Stores the first completely visible row, using 0 when no row is fully visible (for example
	 * an empty list), plus the playlist's state name and current index.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * True when the service and local playlist both exist and the service holds a playlist that
	 * isSameAs the local one; playback state is not checked.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the write-settings permission needs no runtime grant, so this returns
		// true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE means no
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean hasStorage() {
		// External storage must be mounted before a track can be set as a sound.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present the progress view replaces it now; otherwise
	 * startProgressWhenReady lets onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation() {
		boolean startNow = false;
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			startNow = true;
		}

		this.startProgressWhenReady = !startNow;
	}

	/**
	 * Restores the normal refresh icon and drops any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, (View) null);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the playback controls from the service. The seek bar is looked up again on each
	 * call because onStop clears it. When the service does not hold this playlist, everything
	 * resets to an idle "no track" state; otherwise the seek bar is enabled and, once the service
	 * is prepared, given the duration, position and labels.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !this.isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when unset or still showing no_track, so error
					// messages and text already set by broadcasts stay.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					String timeString;
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						timeString = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						timeString = "0:00";
					}

					this.setCurrentTime(timeString);
					position = this.audioService.getDuration();
					String total;
					if (position != -1) {
						total = TimeFormat.format(position);
					} else {
						total = "0:00";
					}

					this.setTotalTime(total);
					// The once-a-second updater runs only while the service is playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Only user drags seek, and only when the service holds this playlist; the
				// current-time label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio457859.this.audioService != null) {
							if (Audio457859.this.isCurrentPlaylistPlaying()) {
								Audio457859.this.audioService.seekTo(progress);
							}

							Audio457859.this.setCurrentTime(TimeFormat.format(progress));
						}

					}

					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist is handed statically to the manager before the SAVE intent so the service finds
	 * it; the resulting PLAYLIST_SAVED broadcast needs no handling.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.action.SAVE",
			null,
			this, Audio457859_PlaylistManager.class);
		intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", "Audio457859_playlist.json");
		Audio457859_PlaylistManager.setPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Requires currentTimeView; without it the blinker is not stopped. The label is left visible
	 * whatever phase the blink was in.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position >= 0) {
			this.playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses the action as group id and the list position as item id;
	 * onContextItemSelected decodes both. An invalid position leaves the menu empty, and the
	 * ringtone entry appears only on devices with a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				AudioItem episode = this.playlist.getItem(position);
				if (episode != null) {
					menu.setHeaderTitle(episode.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.showRingtone && this.hasPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (this.showNotification) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (this.showAlarm) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (this.showShare) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}

			}
		}
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestWriteSettingsThenSet; once the app may write settings the storage permission step
	 * continues, otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingType != -1 && this.pendingTrack != -1) {
					this.setSoundWithPermission(this.pendingType, this.pendingTrack);
				}
			} else {
				this.pendingType = -1;
				this.pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service and starts its current index (0 without a
	 * playlist). Previous and next go through the service only when it holds this playlist;
	 * otherwise they move the local current index and redraw the list without starting playback.
	 */
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (this.audioService != null) {
						this.audioService.setPlaylist(this.playlist);
						this.audioService.errorCount = 0;
						Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
						intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
						intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE", 0);
						this.startService(intent);
						getEventName();
						this.getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (this.audioService != null) {
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (this.audioService != null) {
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				case R.id.prev:
					if (this.isCurrentPlaylistPlaying()) {
						this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
					} else {
						if (this.playlist != null) {
							this.playlist.previous();
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

							return;
						}

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (this.isCurrentPlaylistPlaying()) {
						this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					} else {
						if (this.playlist != null) {
							this.playlist.next(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

							return;
						}

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF,
					// ONE_TRACK, ALL_TRACKS and back to OFF.
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode mode = this.getRepeatMode();
					switch (mode) {
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					}
			}

		}
	}

	/**
	 * The item id is the list position and the group id selects the action; -1 positions go
	 * straight to the superclass. Groups 1 to 3 check write-settings first, then storage. Cases
	 * that build an intent leave it in intent, which is started once after the switch.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = true;
		final int position = item.getItemId();
		if (position != -1) {
			boolean processed2 = true;
			Intent intent = null;
			switch (item.getGroupId()) {
				case 1:
					if (this.showRingtone) {
						if (this.canWriteSettings()) {
							this.setSoundWithPermission(1, position);
						} else {
							this.requestWriteSettingsThenSet(1, position);
						}
					}
					break;
				case 2:
					if (this.showNotification) {
						if (this.canWriteSettings()) {
							this.setSoundWithPermission(2, position);
						} else {
							this.requestWriteSettingsThenSet(2, position);
						}
					}
					break;
				case 3:
					if (this.showAlarm) {
						if (this.canWriteSettings()) {
							this.setSoundWithPermission(3, position);
						} else {
							this.requestWriteSettingsThenSet(3, position);
						}
					}
					break;
				case 4:
					if (this.showShare) {
						Intent shareIntent = null;
						int errorString;
						if (this.playlist != null) {
							AudioItem episode = this.playlist.getItem(position);
							if (episode != null) {
								// Share text comes from buildNowPlayingText; an empty result falls
								// back to the station name inside listening_to.
								String nowPlaying = this.buildNowPlayingText(episode);
								if (nowPlaying.length() == 0) {
									String stationName = Stations.getStationName(this, this.stationId);
									nowPlaying = this.getString(R.string.listening_to, stationName);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								errorString = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
							}
						} else {
							errorString = R.string.error_no_playlist;
							Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				// Group 6 stores the item and shows the progress dialog; onPrepareDialog(3) then
				// starts the metadata fetch.
				case 6:
					if (this.playlist != null) {
						AudioItem episode = this.playlist.getItem(position);
						if (episode != null) {
							this.pendingInfoItem = episode;
							this.showDialog(3);
						}
					}
					break;
				// Download-and-play for remote, non-live items: a play intent for this position
				// and playlist, plus a pending intent that reloads the playlist file, are wrapped
				// as PendingIntents with fresh request codes and passed to the cache download,
				// through the bound cache service or a DOWNLOAD intent when it is not bound.
				case 11:
					if (this.playlist != null) {
						AudioItem episode = this.playlist.getItem(position);
						if (episode != null && episode.isRemote() && !episode.type.isLiveStream()) {
							int playFlags = 0;
							int autoPlayRequestCode = PendingIntentIds.next();
							Playlist currentPlaylist = this.playlist;
							String title = episode.title;
							Intent autoPlayIntent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TRACK_INDEX", position);
							autoPlayIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								autoPlayIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							autoPlayIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYLIST_MANAGER_PREFIX", Audio457859_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								autoPlayIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TITLE", title);
							}

							Intent loadIntent = Audio457859_PlaylistManager.createLoadIntent(this, "Audio457859_playlist.json");
							autoPlayIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, playFlags));
							PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, playFlags);
							if (pendingAutoPlayIntent != null) {
								if (this.cacheService != null) {
									this.cacheService.download(episode.uri, false, true, pendingAutoPlayIntent);
								} else {
									Intent autoPlayServiceIntent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
									autoPlayServiceIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI", episode.uri);
									autoPlayServiceIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY", true);
									autoPlayServiceIntent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
									this.startService(autoPlayServiceIntent);
								}

								getEventName();
								this.getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download without playing; when the cache service is not bound, the DOWNLOAD
				// intent built here is started after the switch.
				case 12:
					if (this.playlist != null) {
						AudioItem episode = this.playlist.getItem(position);
						if (episode != null && episode.isRemote() && !episode.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(episode.uri, false);
							} else {
								intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI", episode.uri);
								intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.AUTOPLAY", false);
							}
						}
					}
					break;
				case 13:
					if (this.playlist != null && this.cacheService != null) {
						AudioItem episode = this.playlist.getItem(position);
						if (episode != null) {
							this.cacheService.cancelDownload(episode.uri);
						}
					}
					break;
				case 14:
				case 15:
					this.playTrack(position);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				// Pause (16) and stop (17) act only when the service holds this playlist and this
				// position is its current track.
				case 16:
					if (this.audioService != null && this.playlist != null) {
						boolean playThis = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if (playThis) {
							this.audioService.errorCount = 0;
							this.audioService.setUpdateCache(false);
							intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						boolean stopThis = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if (stopThis) {
							this.audioService.errorCount = 0;
							this.audioService.setUpdateCache(false);
							intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						}
					}
					break;
				// Rewind: for the current track the service seeks to 0 and the cached progress is
				// reset; for any other track only the cached progress is reset, which needs the
				// cache service. The list is redrawn when something changed.
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean stopThis = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if (stopThis) {
							this.audioService.errorCount = 0;
							this.audioService.setUpdateCache(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
							}

							stopThis = true;
						} else {
							stopThis = false;
							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
								stopThis = true;
							}
						}

						if (stopThis) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file directly, or through a DELETE intent started after the
				// switch when the cache service is not bound.
				case 19:
					if (this.playlist != null) {
						AudioItem episode = this.playlist.getItem(position);
						if (episode != null) {
							if (this.cacheService != null) {
								this.cacheService.delete(episode.uri);
							} else {
								intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI", episode.uri);
							}
						}
					}
					break;
				default:
					processed2 = super.onContextItemSelected(item);
			}

			if (intent != null) {
				this.startService(intent);
			}

			processed = processed2;
		} else {
			processed = super.onContextItemSelected(item);
		}

		return processed;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved dialog and title state,
	 * reads the auto-play extra, then gets the playlist. If the manager is idle, an expandable
	 * playlist is loaded asynchronously and any other is built from resource arrays at once; if
	 * the manager is already busy, the result arrives later by broadcast.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio457859_activity_title);
		ViewStub mediaControllerStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (mediaControllerStub != null) {
			mediaControllerStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			mediaControllerStub.setInflatedId(View.NO_ID);
			View mediaController = mediaControllerStub.inflate();
			if (mediaController == null) {
				mediaControllerStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevIcon = (ImageButton)this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setOnClickListener(this);
		}

		ImageButton nextIcon = (ImageButton)this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setOnClickListener(this);
		}

		ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}

		ImageButton repeatIcon = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.stationId == -1) {
			this.stationId = Stations.getDefaultStationId(this);
		}

		boolean gettingInfo = false;
		boolean showingInfo = false;
		// These keys are the ones written by onSaveInstanceState.
		if (savedInstanceState != null) {
			gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingInfoItem != null) {
				showingInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayFirst = false;
		if (!Audio457859_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio457859_track_types, R.array.Audio457859_track_files);
			if (this.playlistIsExpandable) {
				this.needRefresh = true;
				// A saved open or pending track-info dialog passes 0 as maximum age instead of one
				// day (86400000 ms).
				long maxAge = !gettingInfo && !showingInfo ? 86400000L : 0L;
				this.loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio457859/playlist_0";
				expander = expander.fromResources(this, R.array.Audio457859_track_files, R.array.Audio457859_track_titles, R.array.Audio457859_track_descriptions, R.array.Audio457859_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.activityClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshPlaylistView();
			}
		} else {
			// After recreation the saved flags are kept; only a fresh start recomputes whether the
			// playlist is expandable.
			if (savedInstanceState == null) {
				this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio457859_track_types, R.array.Audio457859_track_files);
				this.needRefresh = this.playlistIsExpandable;
			}

			if (Audio457859_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// The hardware volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The banner loads again in onDelayedAdLoad.
		AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Starts with theme colors; onToolbarSwatchReady may recolor later.
		this.applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track-info dialog, whose OK and cancel clear showingTrackInfo. Dialog 3 is
	 * the indeterminate progress shown while metadata loads; cancelling it cancels the running
	 * task and removes the dialog, so the next showDialog(3) builds a new one.
	 */
	protected Dialog onCreateDialog(int which) {
		Dialog dialog = null;
		switch (which) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						Audio457859.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Audio457859.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog downloadDialog = new ProgressDialog(this);
				dialog = downloadDialog;
				downloadDialog.setMessage(this.getString(R.string.getting_track_info));
				downloadDialog.setIndeterminate(true);
				downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (Audio457859.this.infoTask != null) {
							Audio457859.this.infoTask.cancel(true);
							Audio457859.this.infoTask = null;
							Audio457859.this.pendingInfoItem = null;
							Audio457859.this.removeDialog(3);
						}

					}
				});
				break;
			default:
				return super.onCreateDialog(which);
		}

		return dialog;
	}

	/**
	 * Share always sits on the toolbar when enabled; the refresh item stays only when needRefresh,
	 * and a deferred refresh animation starts here once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.pendingInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle choices set processed to false, so the superclass also receives them; repeat choices
	 * count as handled only with a playlist loaded.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				String shareText = "";
				String nowPlaying;
				// A prepared service supplies the text: a no_track or empty now-playing text
				// becomes empty, otherwise it is wrapped in listening_to and followed by a space
				// and the item's URI when shareable. Without a prepared service the local current
				// item is used, and the station name is the last fallback.
				if (this.audioService != null && this.audioService.isPrepared()) {
					nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						if (!nowPlaying.equals(this.getString(R.string.no_track))) {
							nowPlaying = this.getString(R.string.listening_to, nowPlaying);
						} else {
							nowPlaying = "";
						}
					} else {
						nowPlaying = "";
					}

					shareText = nowPlaying;
					AudioItem episode = this.audioService.getCurrentItem();
					if (episode != null && episode.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							shareText = nowPlaying + " ";
						}

						shareText = shareText + episode.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				nowPlaying = shareText;
				if (shareText.length() == 0) {
					String stationName = Stations.getStationName(this, this.stationId);
					nowPlaying = this.getString(R.string.listening_to, stationName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				this.startActivity(intent);
				break;
			// The scroll position is saved first so refreshPlaylistView can restore it after the
			// expanded list arrives.
			case R.id.refresh:
				this.saveListPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			default:
				processed = false;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * For dialog 2 each row (heading, divider, text) shows only when its value is non-empty, and
	 * the description's scroll offset is restored after layout. For dialog 3 a metadata task
	 * matching the item's kind is started; restored state brings pendingInfoItem back, so a
	 * recreated progress dialog starts the fetch again.
	 */
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		TextView textView;
		View heading;
		View line;
		if (which == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, Audio457859.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (which == 3) {
			final AudioItem pendingItem = this.pendingInfoItem;
			if (pendingItem != null) {
				InfoTask.Listener listener;
				// A live stream whose URI matches lastBadHtml is answered at once with empty info
				// instead of a new network request.
				if (pendingItem.type.isLiveStream()) {
					if (this.differsFromLastBadHtml(pendingItem.uri)) {
						this.pendingInfoItem = pendingItem;
						listener = new InfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								Audio457859.this.showTrackInfo(pendingItem, info);
							}
						};
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
						this.infoTask = streamTask;
						streamTask.execute(pendingItem.uri);
					} else {
						this.showTrackInfo(pendingItem, TrackInfo.empty());
					}
				} else {
					this.pendingInfoItem = pendingItem;
					listener = new InfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							Audio457859.this.showTrackInfo(pendingItem, info);
						}
					};
					// Asset items are read from the APK assets, prefixed by the playlist folder
					// when set: folder "audio" and URI "a.mp3" open "audio/a.mp3". An IOException
					// clears the fetch state and shows empty info through the handler.
					if (pendingItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						this.infoTask = assetTask;

						try {
							String filename = pendingItem.uri;
							String folder = this.playlist.folder;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							assetTask.execute(this.getAssets().openFd(filename));
							return;
						} catch (IOException ex) {
							ex.printStackTrace();
							this.infoTask = null;
							this.pendingInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									public final void run() {
										Audio457859.this.showTrackInfo(pendingItem, TrackInfo.empty());
									}
								});
							}
						}
					} else {
						MetadataTask remoteTask = new MetadataTask(listener);
						this.infoTask = remoteTask;
						remoteTask.execute(pendingItem.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						public final void run() {
							Audio457859.this.removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes before the menu
	 * opens; an unrecognized repeat mode checks "off".
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				int shuffleItemId = 0;
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItemId = R.id.shuffle_mode_off;
				} else {
					shuffleItemId = R.id.shuffle_mode_on;
				}

				MenuItem shuffleModeItem = shuffleSubmenu.findItem(shuffleItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null) {
				int repeatItemId = 0;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatItemId = R.id.repeat_mode_off;
				}

				MenuItem repeatModeItem = repeatSubmenu.findItem(repeatItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by setSoundWithPermission; a grant sets
	 * pendingTrack as that sound. The pending pair is cleared in every case, including codes
	 * handled by the superclass.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array means the request was
				// interrupted, and it is treated as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromTrack(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromTrack(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromTrack(this.pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingType = -1;
		this.pendingTrack = -1;
	}

	/**
	 * When returning to an expandable playlist, the manager's status decides the reload: EXPANDED
	 * expands again, SAVED loads the file with a one-day maximum age, and any other status leaves
	 * the list as is.
	 */
	protected void onRestart() {
		super.onRestart();
		if (this.playlistIsExpandable) {
			AdHelper.resetInterstitial();
			PlaylistStatus status = Audio457859_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}

		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The info dialog's scroll offset is taken from the view
	 * only while the dialog is showing, otherwise the last stored offset is not saved.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View v = this.trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				this.trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService with the START action unless a binding exists or is pending, registers
	 * the three local receivers once each, and refreshes the controls, which show the idle state
	 * until the connection arrives.
	 */
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.broadcast.STATE_CHANGED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.POSITION_CHANGED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.TRACK_CHANGED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.refreshPlaybackUi();
	}

	/**
	 * An expandable playlist is saved unless the manager is still loading or expanding. A pending
	 * binding is released as well as a completed one; cached views are cleared so they are looked
	 * up again after restart.
	 */
	public void onStop() {
		super.onStop();
		if (this.playlistIsExpandable && !Audio457859_PlaylistManager.isLoadingOrExpanding(this)) {
			this.savePlaylistToFile();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// A binding still in progress is released too, so the next onStart binds again.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Reconciles the cache records of every tracked item with files on disk and with playback,
	 * returning true when any record changed so onPostExecute redraws the list. Cancellation is
	 * checked before each item.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
		Audio457859 activity;

		protected final Boolean doInBackground(Void ... params) {
			Playlist playlist = this.activity.playlist;
			boolean result = false;
			if (playlist != null && this.activity.cacheService != null) {
				boolean cacheUsable = ConnectivityChecker.isStorageAvailable();
				boolean downloadAllowed = ConnectivityChecker.isOnline();
				if (this.activity.audioService != null) {
					boolean isServicePlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// The current item counts as playing only when the service holds this
					// playlist; both conditions are checked together below.
					AudioItem servicePlaying = isServicePlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int total = this.activity.playlist.size();

					for (int i = 0; i < total && !this.isCancelled(); ++i) {
						AudioItem episode = this.activity.playlist.getItem(i);
						if (episode != null) {
							String url = episode.uri;
							boolean playing = episode.isSameAs(servicePlaying);
							if (this.activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(url);
								boolean fileAvailable = false;
								// A record marked downloaded whose file is missing, or whose
								// storage is unusable, is marked unavailable; a DOWNLOADED status
								// without the downloaded flag becomes available when the file
								// exists, otherwise its status resets to NONE.
								if (cacheItem.downloaded) {
									if (cacheUsable) {
										fileAvailable = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getDirectory(), cacheItem.fileName)).exists();
									}

									if (!fileAvailable) {
										this.activity.cacheService.setAvailable(url, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheUsable) {
										fileAvailable = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getDirectory(), cacheItem.fileName)).exists();
									}

									if (fileAvailable) {
										this.activity.cacheService.setAvailable(url, true);
									} else {
										this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}

									result = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// QUEUED items are downloaded when online and remote, non-live; a
								// PLAYING or STREAMING status on any item the service is not
								// playing becomes STOPPED.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (episode.isRemote() && !episode.type.isLiveStream()) {
										this.activity.cacheService.download(episode.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isServicePlaying || !playing)) {
									this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED; a
							// stopped service leaves its status unchanged.
							if (isServicePlaying && playing) {
								CacheItem.CacheStatus playStatus;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										playStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										playStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}

									playStatus = CacheItem.CacheStatus.PAUSED;
								}

								this.activity.cacheService.setStatus(url, playStatus);
								result = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run.
					int total = this.activity.playlist.size();

					for (int i = 0; i < total && !this.isCancelled(); ++i) {
						AudioItem episode = this.activity.playlist.getItem(i);
						if (episode != null) {
							String url = episode.uri;
							if (this.activity.cacheService.isTracked(url)) {
								boolean fileAvailable = false;
								CacheItem cacheItem = this.activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (cacheUsable) {
										fileAvailable = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getDirectory(), cacheItem.fileName)).exists();
									}

									if (!fileAvailable) {
										this.activity.cacheService.setAvailable(url, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheUsable) {
										fileAvailable = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getDirectory(), cacheItem.fileName)).exists();
									}

									if (fileAvailable) {
										this.activity.cacheService.setAvailable(url, true);
									} else {
										this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}

									result = true;
								}
							}
						}
					}
				}
			}

			return result;
		}

		/**
		 * A cancelled task or one that changed nothing leaves the list alone.
		 */
		protected final void onPostExecute(Boolean result) {
			if (!this.isCancelled() && result && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		}

		protected final void onCancelled() {
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls, but only while the service holds this
	 * screen's playlist; broadcasts for other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio457859.this.isCurrentPlaylistPlaying()) {
				if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.STATE");
					intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlaybackState name; valueOf throws on any other
					// value. After any state the list is redrawn so rows can show the new state.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (Audio457859.this.audioService != null) {
								Audio457859.this.setTrackTitle(Audio457859.this.audioService.getNowPlayingText());
							}

							Audio457859.this.updatePlayPauseButtons(true);
							Audio457859.this.stopBlinking();
							if (Audio457859.this.seekBar != null) {
								Audio457859.this.seekBar.setProgress(0);
							}

							Audio457859.this.setCurrentTime("0:00");
							break;
						// Stopped resets position and buttons and blanks the title, unless it
						// already shows no_track.
						case Stopped:
							if (Audio457859.this.seekBar == null) {
								Audio457859.this.seekBar = (SeekBar)Audio457859.this.findViewById(R.id.seekbar);
							}

							if (Audio457859.this.seekBar != null) {
								Audio457859.this.seekBar.setProgress(0);
							}

							Audio457859.this.setCurrentTime("0:00");
							Audio457859.this.updatePlayPauseButtons(false);
							Audio457859.this.stopBlinking();
							if (Audio457859.this.statusText != null && !Audio457859.this.statusText.equals(Audio457859.this.getString(R.string.no_track))) {
								Audio457859.this.setTrackTitle("");
							}
							break;
						// Playing goes through refreshPlaybackUi, which also restarts the
						// once-a-second progress updater.
						case Playing:
							Audio457859.this.refreshPlaybackUi();
							Audio457859.this.updatePlayPauseButtons(true);
							Audio457859.this.stopBlinking();
							break;
						case Paused:
							Audio457859.this.updatePlayPauseButtons(false);
							if (Audio457859.this.blinker != null) {
								Audio457859.this.blinker.start();
							}
					}

					RecyclerView.Adapter adapter = Audio457859.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio457859.this.seekBar != null) {
						String timeString;
						// A missing SEEK_POSITION extra moves the seek bar to 0.
						int position = intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.SEEK_POSITION", 0);
						Audio457859.this.seekBar.setProgress(position);
						timeString = TimeFormat.format(position);
						Audio457859.this.setCurrentTime(timeString);
					}
				} else {
					if ("ae.mivotro.MisharyRashidAlafasymp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						// A null or empty now-playing text shows no_track. With the service
						// stopped and a title other than no_track already shown, the title is
						// blanked instead.
						String nowPlayingText = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.NOW_PLAYING_TEXT");
						String titleText = nowPlayingText;
						if (nowPlayingText != null) {
							if (nowPlayingText.length() == 0) {
								titleText = Audio457859.this.getString(R.string.no_track);
							} else {
								if (Audio457859.this.audioService != null) {
									if (Audio457859.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
										if (Audio457859.this.statusText != null) {
											if (!Audio457859.this.statusText.equals(Audio457859.this.getString(R.string.no_track))) {
												titleText = "";
											}
										}
									}
								}
							}
						} else {
							titleText = Audio457859.this.getString(R.string.no_track);
						}

						Audio457859.this.setTrackTitle(titleText);
					} else if (!"ae.mivotro.MisharyRashidAlafasymp3.broadcast.TRACK_CHANGED".equals(action)
							&& "ae.mivotro.MisharyRashidAlafasymp3.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							Audio457859.this.setTrackTitle(errorMessage);
						}
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the playlist manager's results. For loaded and expanded playlists, the user's repeat
	 * and shuffle modes are carried onto the manager's playlist, which then replaces the local
	 * one, is synced into the service and shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncAudioService;
			if ("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced: the service receives the new
				// list only when it had none or held the previous local playlist.
				syncAudioService = Audio457859.this.audioService != null && (Audio457859.this.audioService.getPlaylist() == null || Audio457859.this.audioService.getPlaylist().isSameAs(Audio457859.this.playlist));
				Playlist.RepeatMode repeatMode = Audio457859.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio457859.this.getShuffleMode();
				Playlist managerPlaylist = Audio457859_PlaylistManager.getPlaylist();
				if (managerPlaylist != null) {
					Audio457859.this.playlist = managerPlaylist;
					Audio457859.this.playlist.repeatMode = repeatMode;
					Audio457859.this.playlist.shuffleMode = shuffleMode;
					Audio457859.this.syncServicePlaylist(Audio457859.this.playlist);
					Audio457859.this.refreshPlaylistView();
					Audio457859.this.updateShuffleIcon(Audio457859.this.getShuffleMode());
					Audio457859.this.updateRepeatIcon(Audio457859.this.getRepeatMode());
					// Only the loaded case writes the playlist back to the file; the expanded case
					// relies on the manager saving after expanding.
					Audio457859.this.savePlaylistToFile();
					if (syncAudioService) {
						Audio457859.this.audioService.setPlaylist(Audio457859.this.playlist);
						Audio457859.this.audioService.errorCount = 0;
					}

					Audio457859.this.refreshPlaybackUi();
					if (Audio457859.this.audioService != null && Audio457859.this.isCurrentPlaylistPlaying()) {
						if (Audio457859.this.audioService.getState() == AudioService.PlaybackState.Paused) {
							if (Audio457859.this.blinker != null) {
								Audio457859.this.blinker.start();
							}
						}
					}
				}
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio457859.this.expandPlaylist();
			} else if ("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				syncAudioService = Audio457859.this.audioService != null && (Audio457859.this.audioService.getPlaylist() == null || Audio457859.this.audioService.getPlaylist().isSameAs(Audio457859.this.playlist));
				Playlist.RepeatMode repeatMode = Audio457859.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio457859.this.getShuffleMode();
				Playlist managerPlaylist = Audio457859_PlaylistManager.getPlaylist();
				if (managerPlaylist != null) {
					Audio457859.this.playlist = managerPlaylist;
					Audio457859.this.playlist.repeatMode = repeatMode;
					Audio457859.this.playlist.shuffleMode = shuffleMode;
					Audio457859.this.syncServicePlaylist(Audio457859.this.playlist);
					Audio457859.this.refreshPlaylistView();
					Audio457859.this.updateShuffleIcon(Audio457859.this.getShuffleMode());
					Audio457859.this.updateRepeatIcon(Audio457859.this.getRepeatMode());
					if (syncAudioService) {
						Audio457859.this.audioService.setPlaylist(Audio457859.this.playlist);
						Audio457859.this.audioService.errorCount = 0;
					}
				}

				Audio457859.this.stopRefreshAnimation();
			} else if (!"ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("ae.mivotro.MisharyRashidAlafasymp3.Audio457859.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusText = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.STATUS");
					if (statusText != null) {
						// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING
						// stops the refresh animation, other statuses are ignored.
						PlaylistStatus status = PlaylistStatus.valueOf(statusText);
						switch (status) {
							case ERROR_EXPANDING:
								Audio457859.this.stopRefreshAnimation();
								break;
							default:
								break;
						}
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.ERROR".equals(action);
			}

		}
	}
}
