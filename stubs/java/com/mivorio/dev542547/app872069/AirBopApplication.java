package com.mivorio.dev542547.app872069;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging service's application base class, which can't be had
 * here. The app calls none of its members; it is a plain Application.
 */
public class AirBopApplication extends Application {
}
