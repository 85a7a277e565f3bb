/*
 * Creates the shared consent form the first time any screen asks for an ad, then hides that
 * screen's ad container when the ad request reports no ad. The consent form and the
 * personalization flag live on the application object, which initialize stores in a static field.
 * initialize must therefore run before any loadAd call, or reading application throws a
 * NullPointerException.
 */
package com.mivorio.dev542547.app872069;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;

import stubs.ads.AdNetwork;

/**
 * Loads the screens' ads into their ad container, after the consent form has been loaded. The ad
 * network is the stand-in in stubs/, which never fills an ad, so the container stays hidden.
 */
public final class AdLoader {

    private static MivorioApplication application;

    private AdLoader() {}

    public static void initialize(Context context) {
        application = (MivorioApplication) context;
        AdNetwork.initialize(context);
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        // The form is built and loaded on the first call only, with whichever activity made that
        // call; later calls reuse it.
        if (application.consentForm == null) {
            application.consentForm =
                    new ConsentForm(activity, new MivorioConsentListener(application));
            application.consentForm.load();
        }
        // A null container also skips the ad request, because of the short-circuit.
        if (container != null && !AdNetwork.request(activity, application.personalizedAds)) {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {}
}
