package ae.mivotro.MisharyRashidAlafasymp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache index registered under FILENAME to that private file, as a foreground service, and
 * reports AudioCacheSaver.broadcast SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    protected AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: AudioCacheService made the channel.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result = "SAVED";
        try {
            if (cache == null) {
                throw new IOException("No cache for " + filename);
            }
            cache.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        report("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheSaver.broadcast." + result, intent);
    }

    void report(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
