package ae.mivotro.MisharyRashidAlafasymp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the audio cache index saved in the private file FILENAME and registers it with AudioCacheService under that
 * name, then reports AudioCacheLoader.broadcast LOADED, FILE_NOT_FOUND or ERROR with the extras it was started with.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.register(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
