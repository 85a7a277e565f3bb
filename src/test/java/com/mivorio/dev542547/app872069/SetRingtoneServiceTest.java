/*
 * Robolectric tests that run SetRingtoneService's intent handling to completion on the test thread
 * and then check what it leaves behind: the result broadcast, the default sound for a ringtone
 * type, and the media-store entry that default points to. listen() registers a local receiver
 * before each test, and the receiver appends every result action to broadcasts in arrival order.
 * setSound() builds the service intent, runs it, and then drains the main looper so that the
 * result actually arrives. The tests expect exactly one broadcast per call, so the n-th call's
 * result sits at broadcasts index n.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the receiver and the test bodies. It starts empty in every test because JUnit
     * makes a fresh instance for each test method.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Registered the way the screens register it.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        // A filter matches an intent only if the filter holds every category the intent carries.
        // With DEFAULT added, the service's broadcasts match here exactly when they would match
        // the screens' receivers.
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Wraps an asset file name in an ASSET track titled Tone A. The AUDIO_FOLDER extra set below
     * is the same folder the first test reads the asset from.
     */
    private void setSound(String assetName, int type) {
        setSound(new AudioItem("Tone A", "", assetName, AudioItem.TrackType.ASSET), type);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev542547.app872069.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev542547.app872069.SetRingtoneService.AUDIO_FOLDER", "Audio446929");
        intent.putExtra("com.mivorio.dev542547.app872069.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent() runs the service's intent handling synchronously on this thread, so its
        // work is finished when it returns. LocalBroadcastManager only queues broadcasts on the
        // main looper, which is why idle() follows; without it, broadcasts would stay empty.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeMakesTheCopiedTrackTheDefault() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open("Audio446929/tone_a.wav")) {
            // available() on an asset stream is taken as the whole length. The assert that a
            // single read filled the array makes sure asset holds the entire file.
            asset = new byte[in.available()];
            assertEquals(asset.length, in.read(asset));
        }
        // Parallel arrays: index i pairs a ringtone type with its media-store flag column and the
        // folder its copy must land in. For example, i = 2 is TYPE_ALARM, IS_ALARM and /Alarms/.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {"/Ringtones/", "/Notifications/", "/Alarms/"};
        for (int i = 0; i < types.length; i++) {
            setSound("tone_a.wav", types[i]);
            // All three calls run in this one test, so the i-th call's result is
            // broadcasts.get(i). A call that sent no broadcast, or two, would shift every later
            // check.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(i));

            // The default names a media-store entry of the copied track in the type's folder,
            // flagged for its type only.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                        .contains(folders[i]));
                for (int f = 0; f < flags.length; f++) {
                    // Only the column at the same index may be set. For TYPE_NOTIFICATION (i = 1),
                    // IS_NOTIFICATION must be nonzero while IS_RINGTONE and IS_ALARM are zero.
                    assertEquals(f == i, cursor.getInt(cursor.getColumnIndexOrThrow(flags[f])) != 0);
                }
            }
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                // The spare byte gives the read room to report more than asset.length if the copy
                // were longer. A read of exactly asset.length with equal bytes therefore shows the
                // copy matches the asset.
                byte[] copy = new byte[asset.length + 1];
                assertEquals(asset.length, in.read(copy));
                assertArrayEquals(asset, Arrays.copyOf(copy, asset.length));
            }
        }
    }

    @Test
    public void aMissingAssetOrAnUncachedRemoteFileBroadcastsError() {
        // Both calls run before any check. The list must hold exactly two error actions in that
        // order, and a null alarm default afterwards shows that neither failing call set one.
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        setSound(new AudioItem("Remote", "", "http://localhost:8765/missing.wav", AudioItem.TrackType.REMOTE_FILE),
                RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR, SetRingtoneService.BROADCAST_ERROR), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
