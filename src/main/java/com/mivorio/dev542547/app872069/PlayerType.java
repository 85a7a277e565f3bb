package com.mivorio.dev542547.app872069;

/** How the player gets its tracks. STREAM plays them from where they are. */
public enum PlayerType { STREAM }
