/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from the static currentPlaylist plus four string-array resources and can then
 * save it, and SAVE writes currentPlaylist to a file. Each step stores a PlaylistStatus in the
 * field and, through saveStatus, under the key "STATUS" in private shared preferences, so other
 * components can poll it with readStatus and the is... helpers. Results go out as local broadcasts
 * carrying the filename, playlist id or status. A CANCEL intent is handled in onStartCommand on
 * the main thread, which sets the cancelled flag and cancels the in-flight file or expander; the
 * handlers check for cancellation once their work returns. EXPAND and SAVE only have something to
 * work on after a LOAD or setCurrentPlaylist has filled currentPlaylist.
 */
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

public class Podcast32732_PlaylistManager
  extends IntentService
{
  /**
   * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
   * read them on the main thread to cancel the running job.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * In-memory copy of the last status set; readStatus reads the persisted copy instead, so it
   * works without a service instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL intent; LOAD and EXPAND test it after their work to report a cancelled
   * outcome.
   */
  private volatile boolean cancelled;
  /**
   * Static, so the playlist outlives each service instance and is shared by LOAD, EXPAND, SAVE and
   * the static accessors.
   */
  private static Playlist currentPlaylist;
  
  public Podcast32732_PlaylistManager()
  {
    super("Podcast32732_PlaylistManager");
  }
  
  /**
   * Returns a playlist only when the read was not cancelled, did not fail and passed the age
   * check; otherwise it returns null and leaves the reason in status. A maxage of 0 or less turns
   * the age check off.
   */
  private Playlist loadPlaylist(final String filename, final long maxage) {
    Playlist result = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try
      {
        // Taken before the read, so time spent reading does not count toward the file's age.
        long now = System.currentTimeMillis();
        playlistFile.read(this,filename);
        // A cancelled load leaves the result null and the status to the caller; a failed one
        // reports ERROR_LOADING.
        if (playlistFile.isCancelled()) {}
        else if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else
        {
          // With maxage 86,400,000 (one day) and a file stamped 90,000,000 ms ago, fileage exceeds
          // maxage and the result is STALE. A timestamp in the future gives a negative fileage,
          // which is also treated as stale.
          final long fileage = now - playlistFile.timestamp;
          if ((maxage > 0) && ((fileage < 0) || (fileage > maxage))) {
            setStatus(PlaylistStatus.STALE);
            return result;
          }
          result = playlistFile.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent checks for cancellation
          // and broadcasts.
          AudioService.onPlaylistLoaded(result);
        }
      }  
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }
  

  /**
   * Returns UNKNOWN when no status has been stored. The stored string always comes from name() in
   * saveStatus, so valueOf turns it back into the same constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.action.LOAD", null, context, Podcast32732_PlaylistManager.class);
    intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 switches the staleness check off for loads started through this intent. A
    // LOAD intent without this extra gets the one-day default in onHandleIntent.
    intent.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Matches the start of the action and broadcast action strings used here, but not the extra
   * keys, which lack the Podcast32732 segment.
   */
  public static String getPrefix() {
    return "ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  

  /**
   * A null playlist, or a null or empty filename, reports ERROR_SAVING with no write. Otherwise
   * the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if the
   * write throws.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile != null)
      {
        try {
          playlistFile.write(this,filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * The persisted value is written before this returns, so a readStatus from elsewhere sees the
   * new status by the time the following broadcast goes out.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }
  
  private void saveStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences prefs = getSharedPreferences("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        // commit writes synchronously on the worker thread, unlike apply, so the value is stored
        // before any broadcast that follows.
        editor.commit();
      }
    }
  }
  

  /**
   * Sends whatever status the caller set just before. This lets receivers tell a cancel from a
   * load, expand or save failure. Filename and id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      broadcast.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }
  
  static Playlist getCurrentPlaylist() {
  	return currentPlaylist;
  }
  
  static boolean isExpanding(final ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
	@Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses this manager. The framework calls onCreate before
    // onHandleIntent, so it is set by the time work runs.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A pending or running file read is marked cancelled, but not while a save is in progress, so
    // a write started by savePlaylist is left to finish. A busy expander is always cancelled.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.isPending()) || (playlistFile.isRunning()))) {
      playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }
    
    super.onDestroy();
  }
  

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();
      if ("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME");
        // The default max age is 24*60*60*1000 = 86,400,000 ms, one day.
        final long maxage = intent.getLongExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*60L*60L*1000L);
        
        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxage);
          // Checked after loadPlaylist returns, so a CANCEL that arrives during the read turns
          // even a loaded playlist into CANCELLED_LOADING, and currentPlaylist is left unchanged.
          if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so a receiver calling getCurrentPlaylist gets the
              // playlist just loaded.
              currentPlaylist = playlist;
              broadcast.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            // loadPlaylist has already set the reason (NOT_FOUND, STALE or ERROR_LOADING), and it
            // travels in the STATUS extra.
            Intent broadcast = new Intent();
            broadcast.setAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        Playlist newplaylist = null;
        String playlistId = "";
        String outputfile = "";
        boolean save = false;
        
        if (playlist != null) {
          playlistId = playlist.id;
          // Each id defaults to 0 when the extra is absent, and getStringArray needs a real array
          // resource, so callers must supply all four ids.
          final int filesResId = intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          outputfile = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME");
          save = false;
          // If FILENAME is missing, outputfile is null and "".equals(null) is false, so the save
          // flag can still be set; savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(outputfile)) && (intent.getBooleanExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            save = true;
  
          // A CANCEL that arrived before expansion starts skips the resource reads altogether.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              final Resources resources = getResources();
              if (resources != null)
              {
                // Kept in the field so that CANCEL or onDestroy can stop it mid-expansion. The
                // source playlist's id and title, then its author, image, description and link,
                // carry over to the new playlist.
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null) {
                  // read the string arrays named by the intent's resource ids
                  String[] files;
                  String[] titles;
                  String[] descriptions;
                  String[] trackTypes;
                  
                  files = resources.getStringArray(filesResId);
                  titles = resources.getStringArray(titlesResId);
                  descriptions = resources.getStringArray(descriptionsResId);
                  trackTypes = resources.getStringArray(trackTypesResId);
                  playlistExpander.author = playlist.author;
                  playlistExpander.imageUrl = playlist.imageUrl;
                  playlistExpander.description = playlist.description;
                  playlistExpander.link = playlist.link;
                  newplaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                }
              }
            }
          }
          // Catches a cancel made while expand was running, even though build may still have
          // produced a playlist.
          if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (newplaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service is told before currentPlaylist is replaced and the
            // PLAYLIST_EXPANDED broadcast goes out.
            AudioService.onPlaylistExpanded(newplaylist);
            if (newplaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newplaylist;
              broadcast.putExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.PLAYLIST_ID", newplaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
            // and then SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(newplaylist, outputfile);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Without a current playlist there is nothing to expand, so the error carries neither a
          // filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist, savePlaylist turns this SAVING into ERROR_SAVING and
        // broadcasts the error.
        savePlaylist(currentPlaylist, intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.PlaylistManager.extra.FILENAME"));
        
      }
      else if (!"ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.action.CANCEL".equals(action))
      {
        // other actions are ignored
      }
    }
  }
  

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread while onHandleIntent may be busy, so cancelling takes effect at once
    // rather than after the queue. The CANCEL intent still passes to super and is queued, and
    // onHandleIntent ignores it.
    if ((intent != null) && ("ae.mivotro.MisharyRashidAlafasymp3.Podcast32732.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      cancelled = true;
      if (playlistFile != null)
        playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
