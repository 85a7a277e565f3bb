package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class ScreenJobsTest extends ScreenDriver {

    public ScreenJobsTest(String screen) {
        super(screen);
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        launch(null);
        row(0).performClick();
        ServiceHost.pump();
        AudioService service = ServiceHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(chooseFromRowMenu(0, 16));
        assertTrue(service.isPaused());
    }
}
