/*
 * A preference fragment whose onCreatePreferences adds nothing, so it shows an empty preference
 * list.
 */
package com.mivorio.dev542547.app872069;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}

}
