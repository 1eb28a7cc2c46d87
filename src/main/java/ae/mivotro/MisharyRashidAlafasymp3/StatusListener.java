package ae.mivotro.MisharyRashidAlafasymp3;

/**
 * Told of every change of an item's cache status.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
