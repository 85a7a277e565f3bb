/*
 * Drives the sound entries of the long-press menu on each of the three screens and checks, through
 * RingtoneManager and the media store, which file becomes the system default of each type. Each
 * test starts with storage mounted, the write-settings app-op allowed and storage permission
 * granted. A test that needs a refusal or permission path removes one of these after the setup has
 * run. Setting a sound finishes asynchronously, so assertDefaultBecomes keeps pumping ServiceHost
 * until the default URI resolves, then matches its file path against the type's folder and the
 * track name.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Long-press a row, then Ringtone (group 1), Notification sound (2) or Alarm sound (3). */
public class RingtoneScreenTest extends ScreenDriver {
    /**
     * Indexed by menu group minus one: group 1 is the ringtone, 2 the notification sound and 3 the
     * alarm. The order is kept in step with FOLDERS.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    /**
     * The folder fragment expected in the default's file path, at the same index as TYPES. For
     * example, group 2 with tone_b expects a path containing /Notifications/tone_b.
     */
    private static final String[] FOLDERS = {"/Ringtones/", "/Notifications/", "/Alarms/"};
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    public RingtoneScreenTest(String screen) {
        super(screen);
    }

    @Before
    public void grantBoth() {
        // Runs after ScreenDriver's @Before, so every test starts from the state in which setting
        // a sound succeeds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(true);
        shadowOf(app).grantPermissions(STORAGE);
    }

    @After
    public void forgetCache() {
        // Keyed by screen name, so each parameterised run drops only its own screen's map and
        // isCached in the next test does not see this test's downloads.
        AudioCacheService.putCacheMap(screen + "_cache.dat", null); // as when the process ends
    }

    /** Settings.System.canWrite answers from the app-op; this Robolectric has no ShadowSettings.setCanWrite. */
    private void setCanWrite(boolean allowed) {
        // Sets the write-settings op for this app's uid and package: MODE_ALLOWED when allowed,
        // otherwise MODE_ERRORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The file the default sound of the type names, or null when none is set. */
    private String defaultFile(int type) {
        // Null until a default of this type has been stored, which is the condition pumpUntil
        // waits on.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            // A default URI that names no media-store row fails the test here at once, rather than
            // letting the polling go on.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        }
    }

    /** Waits for SetRingtoneService: the menu group's sound becomes a copy of the track in its folder. */
    private void assertDefaultBecomes(int group, String track) throws Exception {
        // group is 1-based as in the menu, so group 3 picks TYPE_ALARM and /Alarms/.
        int type = TYPES[group - 1];
        assertTrue(ServiceHost.pumpUntil(() -> defaultFile(type) != null));
        // The path is passed as the assertion message, so a mismatch reports which file became the
        // default.
        assertTrue(defaultFile(type), defaultFile(type).contains(FOLDERS[group - 1] + track));
    }

    private void confirmDialog() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pumps after the click so whatever the positive button starts is queued before the test
        // reads the started activities.
        ServiceHost.pump();
    }

    /** Answers the screen's storage request as the system's permission screen does. */
    private void answerStorageRequest(int result) {
        // The screen's request arrives as an activity started for a result. The reply carries one
        // name and one result, matching STORAGE's single permission, and result is a
        // PackageManager grant constant.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    @Test
    public void eachEntryMakesAnAssetTrackTheDefaultOfItsType() throws Exception {
        // Row 1 is used for all three types, and each pass must change the default of its own
        // type.
        launch(null);
        for (int group = 1; group <= 3; group++) {
            assertTrue(chooseFromRowMenu(1, group));
            assertDefaultBecomes(group, "tone_b");
        }
    }

    @Test
    public void aCachedRemoteTrackBecomesTheDefault() throws Exception {
        launch(null);
        String url = "http://localhost:8765/track.wav";
        // Row 3 is the remote track. The alarm entry is chosen only after AudioCacheService
        // reports the URL cached, and the copy then lands under /Alarms/ as track.
        assertTrue(chooseFromRowMenu(3, 12)); // Download
        assertTrue(ServiceHost.pumpUntil(() -> ServiceHost.service(AudioCacheService.class).isCached(url)));
        assertTrue(chooseFromRowMenu(3, 3));
        assertDefaultBecomes(3, "track");
    }

    @Test
    public void withoutWriteSettingsItOpensTheSettingsPageAndSetsTheSoundOnReturn() throws Exception {
        // Denied before launch, so choosing an entry shows the screen's dialog and then the system
        // settings page.
        setCanWrite(false);
        launch(null);
        // Coming back without the permission drops the request.
        assertTrue(chooseFromRowMenu(1, 3));
        confirmDialog();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Both returns use RESULT_CANCELED, so the outcome depends only on the app-op at return:
        // denied here, allowed in the second round.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // No intent was started, so nothing was queued to set the sound.
        assertNull(shadowOf(app).getNextStartedService());

        // Row 0 this time: a default of tone_a rather than row 1's tone_b shows the screen acted
        // on the latest request.
        assertTrue(chooseFromRowMenu(0, 3));
        confirmDialog();
        settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertDefaultBecomes(3, "tone_a");
    }

    @Test
    public void withoutStoragePermissionItAsksAndARefusalSetsNothing() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        launch(null);
        assertTrue(chooseFromRowMenu(0, 2));
        // The screen asks with request code 2 for this entry.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        // After a refusal no service intent was started.
        assertNull(shadowOf(app).getNextStartedService());

        // After the rationale dialog, a grant sets the sound of the row asked for.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // With rationale on, the screen shows its dialog first and asks for the permission only
        // after the positive button.
        assertTrue(chooseFromRowMenu(1, 2));
        confirmDialog();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        // tone_b is row 1's track, the row of this request.
        assertDefaultBecomes(2, "tone_b");
    }

    @Test
    public void theLiveStreamAndUnmountedStorageAreRefusedWithTheirToasts() throws Exception {
        launch(null);
        // Indexed by group minus one, as TYPES is. Each refusal toast embeds the label of its
        // type.
        String[] labels = {activity.getString(R.string.ringtone), activity.getString(R.string.notification_sound),
                activity.getString(R.string.alarm_sound)};
        for (int group = 1; group <= 3; group++) {
            // Row 2 is the live stream, which every type refuses.
            assertTrue(chooseFromRowMenu(2, group));
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, labels[group - 1]),
                    ShadowToast.getTextOfLatestToast());
        }
        // Unmounted after launch, so storage is checked when the entry is chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(chooseFromRowMenu(0, 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, labels[2]),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTelephonyNoRingtoneIsOffered() throws Exception {
        // With no phone type the row menu has no group 1 item, so chooseFromRowMenu returns false,
        // while the notification entry still works.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        launch(null);
        assertFalse(chooseFromRowMenu(1, 1));
        assertTrue(chooseFromRowMenu(1, 2));
        assertDefaultBecomes(2, "tone_b");
    }
}
