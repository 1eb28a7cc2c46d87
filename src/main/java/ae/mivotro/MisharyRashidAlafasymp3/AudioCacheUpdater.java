package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Action AudioCacheUpdater.action.SET_DOWNLOADED: records KEY as downloaded in the audio cache index of
 * AUDIO_CACHE_FILENAME (a playlist that is not the current one) and saves that file, as a foreground service; reports
 * AudioCacheUpdater.broadcast SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String EXTRA_BASE = "ae.mivotro.MisharyRashidAlafasymp3.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_BASE + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_BASE + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setAvailable(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.write(this, filename);
        } catch (Exception e) {
            result = "ERROR";
        }
        report("ae.mivotro.MisharyRashidAlafasymp3.AudioCacheUpdater.broadcast." + result, intent);
    }
}
