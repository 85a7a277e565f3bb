package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    public static class Screen extends MivorioActivity {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio446929_activity_title);
            calls.add("onCreate");
        }

        @Override
        protected void onToolbarSwatchReady(int background, int foreground) {
            calls.add("swatch");
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            calls.add("ad");
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isParentReachable() {
            return new NavigationHelper().isParentReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "";
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }
    }

    @Test
    public void screenGetsToolbarThenSwatchAndAd() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        for (int i = 0; i < 100 && !screen.calls.contains("swatch"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio446929_activity_title), toolbar.getTitle());
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("onCreate", screen.calls.get(0));
        assertEquals(Arrays.asList("ad", "onCreate", "swatch"),
                Arrays.asList(screen.calls.stream().sorted().toArray()));
    }
}
