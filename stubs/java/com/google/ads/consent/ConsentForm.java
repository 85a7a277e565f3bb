package com.google.ads.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google's ads-consent library (not served). load() builds a plain dialog that asks
 * for personalized or non-personalized ads and reports the loaded form to the listener; closing
 * the dialog reports the choice through listener.a(ConsentStatus).
 */
public class ConsentForm {
    public enum LoadState { NOT_READY, LOADING, LOADED }

    public LoadState loadState = LoadState.NOT_READY;
    public ConsentFormListener listener;
    public Context context;
    public Dialog dialog;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * This load() finishes before it returns: it builds the dialog and calls listener.a() at once.
     * In the library, the form loads in a web view and reports later.
     */
    public void load() {
        loadState = LoadState.LOADING;
        dialog = new AlertDialog.Builder(context)
                .setMessage("Show personalized ads?")
                .setPositiveButton("Personalized", (d, which) -> close(ConsentStatus.PERSONALIZED))
                .setNegativeButton("Non-personalized", (d, which) -> close(ConsentStatus.NON_PERSONALIZED))
                .setOnCancelListener(d -> listener.a(ConsentStatus.UNKNOWN))
                .create();
        loadState = LoadState.LOADED;
        listener.a();
    }

    private void close(ConsentStatus status) {
        dialog.dismiss();
        listener.a(status);
    }
}
