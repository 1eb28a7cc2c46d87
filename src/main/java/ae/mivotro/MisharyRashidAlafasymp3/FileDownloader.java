/*
 * Runs HTTP downloads one at a time on a background thread and reports each step as a local
 * broadcast built from the request's extras. onStartCommand either queues a download or marks a
 * queued URI as cancelled. The worker checks that mark before it starts and after each read. A
 * counter changed only on the main thread tracks unfinished downloads, and the service stops
 * itself when the counter reaches zero. The queued and cancelled sets are concurrent because the
 * main thread and the worker both use them.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP, first to a temporary file beside TO_PATH, then moves it to TO_PATH. The action
 * FileDownloader.action.CANCEL with FROM_URI cancels that download. Each FileDownloader.broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the extras the download was started with.
 */
public class FileDownloader extends Service {
    private static final String EXTRA_BASE = "ae.mivotro.MisharyRashidAlafasymp3.extra.";
    private static final String BROADCAST_BASE = "ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.broadcast.";

    /**
     * A single thread, so downloads run strictly in submission order and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** URIs waiting or downloading, and those of them asked to cancel. */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Downloads accepted but not yet finished; changed only on the main thread, where
     * onStartCommand and the posted decrement both run.
     */
    private int tasks;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA_BASE + "FROM_URI");
        // A cancel is recorded only for a URI still queued. If nothing is pending, the service was
        // started just for this intent and stops at once.
        if ("ae.mivotro.MisharyRashidAlafasymp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (uri != null && queued.contains(uri)) {
                cancelled.add(uri);
            }
            if (tasks == 0) {
                stopSelf();
            }
        } else if (uri != null) {
            // Counted before the task is submitted, so a cancel arriving in the meantime sees
            // pending work and does not stop the service.
            tasks++;
            queued.add(uri);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // The decrement is posted back to the main thread so the worker never changes
                    // tasks.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--tasks == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA_BASE + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA_BASE + "TO_PATH"));
        File temp = new File(target.getPath() + ".part");
        try {
            // Cancelled while still waiting in the queue: reports CANCELLED without opening a
            // connection.
            if (cancelled.remove(uri)) {
                send(event("CANCELLED", request));
            } else if (target.exists() && !request.getBooleanExtra(EXTRA_BASE + "OVERWRITE", false)) {
                // An existing target counts as already downloaded unless OVERWRITE is set.
                send(event("DOWNLOADED", request));
            } else {
                send(event("DOWNLOADING", request));
                if (fetch(uri, request, temp)) {
                    // Writing to the .part file and renaming at the end means TO_PATH never holds
                    // a half-written download.
                    if (!temp.renameTo(target)) {
                        throw new IOException("Unable to write " + target);
                    }
                    send(event("DOWNLOADED", request));
                } else {
                    temp.delete();
                    send(event("CANCELLED", request));
                }
            }
        } catch (IOException e) {
            temp.delete();
            // Some exceptions carry no message, so toString supplies at least the class name.
            send(event("ERROR", request).putExtra(EXTRA_BASE + "ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            // Clears both marks in every outcome, so a cancel that came too late does not apply to
            // a later download of the same URI.
            queued.remove(uri);
            cancelled.remove(uri);
        }
    }

    /** Writes the answer to the file; false when cancelled on the way. */
    private boolean fetch(String uri, Intent request, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA_BASE + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any final status other than 200 is an error, reported with its code and message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(uri + ": HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type is lowercased before the check, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg" and only lowercase list entries can match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(uri + ": unacceptable type " + type);
            }
            // This is -1 when the server sends no length; done then never equals total, so only
            // the other two conditions trigger reports.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked once per buffer, so a cancel takes effect at the next read, and
                    // download then deletes the partial file.
                    if (cancelled.remove(uri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Reports after the first chunk, after the last chunk when the length is
                    // known, and otherwise at most once every 200 ms.
                    if (done == count || done == total || SystemClock.uptimeMillis() - lastReport >= 200) {
                        lastReport = SystemClock.uptimeMillis();
                        send(event("PROGRESS", request).putExtra(EXTRA_BASE + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA_BASE + "TOTAL_BYTES", total));
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private static Intent event(String name, Intent request) {
        // Each event carries all the request extras, so a receiver can match it to its download by
        // FROM_URI.
        return new Intent(BROADCAST_BASE + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
