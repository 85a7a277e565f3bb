package com.google.ads.consent;

import android.content.DialogInterface;

/** Stand-in for Google's ads-consent library (not served): the form dialog's show listener. */
public class ConsentForm$3 implements DialogInterface.OnShowListener {
    public ConsentForm$3(ConsentForm form) {}

    @Override
    public void onShow(DialogInterface dialog) {}
}
