package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for Google's ads-consent library (not served). b() tells whether the user is tagged
 * as under the age of consent; nothing in this stand-in tags anyone.
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation a(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean b() {
        return false;
    }
}
