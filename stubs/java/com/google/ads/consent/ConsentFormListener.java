package com.google.ads.consent;

/**
 * Stand-in for Google's ads-consent library (not served): the form's callbacks, under the names
 * the app overrides. a() the form has loaded, b() it failed, a(status) it was closed.
 */
public abstract class ConsentFormListener {
    public void a() {}

    public void b() {}

    public void a(ConsentStatus consentStatus) {}
}
