/*
 * Runs on the IntentService worker, one request at a time. It reads the item, the asset folder and
 * the sound type from the intent, picks the public folder for the type and opens the track's
 * bytes. It then writes those bytes and a MediaStore row, in an order that depends on the Android
 * version. The outcome is reported only by broadcast: the action starts as ERROR and becomes
 * RINGTONE_SET only once the insert returns a uri and the default has been set.
 */
package com.mivorio.dev137436.app448512;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies a track into the external storage's folder for its kind of sound, adds it to the
 * MediaStore and makes it the default ringtone, notification or alarm sound. Broadcasts
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app448512.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app448512.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app448512.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev137436.app448512.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app448512.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means a ringtone; any type other than notification or alarm also
        // falls into the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_ERROR;
        try {
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            // The last path segment, for example bell.mp3 from sounds/bell.mp3, is the display
            // name, the file name and the source of the MIME type.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // An asset is read from the playlist's folder; any other track from the cache's file.
            InputStream in;
            // For an asset the folder is prefixed, so folder tones and uri bell.mp3 open
            // tones/bell.mp3; a null or empty folder opens the uri as it is.
            if (item.isAsset()) {
                in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
            } else {
                in = new FileInputStream(AudioCacheMap.EMPTY.createFilePath(item.uri));
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An extension the map does not know gives a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // The flag matching the type is set; for any other type all three stay false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 the MediaStore places the file in the folder and takes its bytes;
            // before, the file is copied there and its path added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                FileTransfer.copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // On the older path the bytes are already on disk at this point; a null uri leaves the
            // action at ERROR.
            Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (newUri != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The row must exist before its output stream can be opened, so from Android
                    // 10 the copy follows the insert.
                    FileTransfer.copy(in, getContentResolver().openOutputStream(newUri));
                }
                // Writing the default sound needs permission to change system settings; a
                // SecurityException is caught below and reported as ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // A missing audio item surfaces here as a NullPointerException, so it too ends in the
            // ERROR broadcast.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
