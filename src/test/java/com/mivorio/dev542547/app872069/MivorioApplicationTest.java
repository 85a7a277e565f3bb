/*
 * Checks that the test runtime uses MivorioApplication, that activity start and stop reach
 * BackgroundController's foreground flag, and that the consent dialog shown by AdLoader.loadAd
 * sets personalizedAds from the button pressed.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {

    /**
     * A bare activity, so that only the application's lifecycle hooks act on it.
     */
    public static class PlainActivity extends AppCompatActivity {}

    @Test
    public void foregroundChangesReachBackgroundController() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        assertNotNull(MivorioApplication.getAppContext());
        ActivityController<PlainActivity> controller =
                Robolectric.buildActivity(PlainActivity.class).setup();
        assertTrue(BackgroundController.isForeground());
        controller.pause().stop();
        assertFalse(BackgroundController.isForeground());
        // start alone, without resume, is enough to count as foreground again.
        controller.start();
        assertTrue(BackgroundController.isForeground());
    }

    @Test
    public void closedConsentFormSetsPersonalizedAds() {
        MivorioApplication application = (MivorioApplication) RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        AdLoader.loadAd(activity, new LinearLayout(activity));
        android.app.AlertDialog dialog = (android.app.AlertDialog) application.consentForm.dialog;
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, which sets the flag and closes the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(application.personalizedAds);
        assertFalse(dialog.isShowing());

        // Clearing the form makes the next loadAd build and show a new one, which the code below
        // reads; a null container is passed this time.
        application.consentForm = null;
        AdLoader.loadAd(activity, null);
        ((android.app.AlertDialog) application.consentForm.dialog)
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(application.personalizedAds);
    }
}
