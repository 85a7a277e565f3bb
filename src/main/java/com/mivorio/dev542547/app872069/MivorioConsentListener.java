/*
 * Shows the application's consent form as a full-screen dialog with a transparent background, and
 * records in the application whether personalized ads were granted. Each failed check calls
 * form.listener.b() instead of showing the form. The form is read from the application's
 * consentForm field, which must be set before a() runs.
 */
package com.mivorio.dev542547.app872069;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class MivorioConsentListener extends ConsentFormListener {

    private final MivorioApplication application;

    MivorioConsentListener(MivorioApplication application) {
        this.application = application;
    }

    // the form has loaded: show it full screen, reporting an error when it cannot be shown
    @Override
    public void a() {
        ConsentForm form = application.consentForm;
        // A form that is not in the LOADED state is never shown.
        if (form.loadState != ConsentForm.LoadState.LOADED) {
            form.listener.b();
            return;
        }
        if (ConsentInformation.a(form.context).b()) {
            form.listener.b();
            return;
        }
        // Layout and background are set before show() so the form fills the screen with no dialog
        // frame drawn behind it.
        form.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        form.dialog.setOnShowListener(new ConsentForm$3(form));
        form.dialog.show();
        // show() can still leave the dialog hidden, so the same listener call as the failed checks
        // is made.
        if (!form.dialog.isShowing()) {
            form.listener.b();
        }
    }

    @Override
    public void b() {
        // This resets the flag so ads are not personalized.
        application.personalizedAds = false;
    }

    @Override
    public void a(ConsentStatus consentStatus) {
        // Any status other than PERSONALIZED, including NON_PERSONALIZED and UNKNOWN, turns
        // personalized ads off.
        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
            application.personalizedAds = true;
        }
        else {
            application.personalizedAds = false;
        }
    }
}
