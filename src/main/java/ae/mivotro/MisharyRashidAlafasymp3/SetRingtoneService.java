/*
 * Runs on the IntentService worker thread for each request. It reads the item, asset folder and
 * sound type from extras, registers a media store entry flagged for that type, copies the track's
 * bytes into it from the app's assets or over HTTP, and makes its uri the default for the type.
 * Whatever happens, one local broadcast goes out: RINGTONE_SET, or ERROR with the exception text,
 * each carrying the type.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the media store's ringtones, notifications or alarms folder and makes it that default sound;
 * reports SetRingtoneService.RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extras and the broadcast actions.
     */
    private static final String BASE = "ae.mivotro.MisharyRashidAlafasymp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(BASE + "AUDIO_ITEM");
        String folder = intent.getStringExtra(BASE + "AUDIO_FOLDER");
        // A missing type means ringtone.
        int type = intent.getIntExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(BASE + "RINGTONE_SET");
        try {
            // The last path segment becomes the file name, so "audio/track_one.wav" gives
            // "track_one.wav"; a uri without a slash is used whole.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // Any type other than ringtone or notification goes to the alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName knows a type only by its extension; an unknown one falls
            // back to audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three RingtoneManager types, exactly one of the three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                // Shared storage is written through the media store from Android 10 on.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // Before Android 10 the file is written directly into the public folder, which is
                // created if absent, and is registered by its path in DATA.
                File shared = Environment.getExternalStoragePublicDirectory(directory);
                shared.mkdirs();
                File file = new File(shared, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            // Assets are opened below the folder extra when it is set; remote items are opened by
            // their URL.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream()) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read signals the end of the stream.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closes the output even when reading fails, before the error broadcast.
                out.close();
            }
            // Runs only after the copy completes, so the default never points at a partly written
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            // Any failure, from a missing extra to a refused insert, ends here and replaces the
            // success intent.
            result = new Intent(BASE + "ERROR").putExtra(BASE + "ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(BASE + "RINGTONE_TYPE", type));
    }
}
