/*
 * Hands the application context to CacheSettings.initialize at startup; that is its only step.
 */
package com.mivorio.dev542547.app872069;

final class AppInitializer {

    private AppInitializer() {}

    // Runs in MivorioApplication.onCreate, once the static context is set.
    static void initialize() {
        CacheSettings.initialize(MivorioApplication.getAppContext());
    }
}
