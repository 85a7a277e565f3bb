package com.google.ads.consent;

/** Stand-in for Google's ads-consent library (not served): the user's consent choice. */
public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
