package com.mivorio.dev542547.app872069;

final class AppInitializer {

    private AppInitializer() {}

    static void initialize() {}
}
