/*
 * Tests the ringtone service, an intent service that takes an audio item, its asset folder and a
 * ringtone type, and broadcasts either success or an error. setSound runs one such intent
 * synchronously and returns the action of the last broadcast. The success case also checks the
 * MediaStore entry behind the new default notification sound.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Runs the service's intent for a track of the Radio page's asset folder, as Radio88684 sends it.
    private String setSound(String uri, int type) {
        // Only uri and title are set. The uri is a file name inside the folder given as an extra.
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Tone";
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, builder.build());
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Radio88684");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // handleIntent runs the service's work on the test thread, so its broadcast is recorded
        // before this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is read, as the service's outcome.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setsTheAssetAsNotificationSound() {
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setSound("tone.wav", RingtoneManager.TYPE_NOTIFICATION));

        // The default notification sound is the MediaStore entry of the copied file, marked as such.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The query uses the default sound's URI, and the DATA column gives the path of the copied
        // file.
        try (Cursor entry = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            File file = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // The copy sits in a folder named Environment.DIRECTORY_NOTIFICATIONS and is not
            // empty.
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, file.getParentFile().getName());
            assertTrue(file.length() > 0);
            // For TYPE_NOTIFICATION the notification flag is set and the ringtone flag is not.
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
            assertEquals(0, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
    }

    @Test
    public void missingAssetEndsInError() {
        assertEquals(SetRingtoneService.BROADCAST_ERROR, setSound("missing.wav", RingtoneManager.TYPE_ALARM));
        // When the service ends in an error, no default alarm sound is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
