/*
 * Deletion callback that holds the service and the deleted file's path but discards the outcome,
 * so deletions made with it report nothing.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

final class AudioCacheDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheDeleteCallback(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean success) {
        // ignore
    }
}
