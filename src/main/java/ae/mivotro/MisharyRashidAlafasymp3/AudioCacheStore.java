package ae.mivotro.MisharyRashidAlafasymp3;

/**
 * Read access to the audio cache index, for the lists that show each item's cache status.
 */
public interface AudioCacheStore {
    CacheItem.CacheStatus getStatus(String key);

    int getProgress(String key);
}
