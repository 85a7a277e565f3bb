/*
 * Base of the parameterised screen tests: every test of a subclass runs once per screen name, and
 * launch builds that activity by class name from a launcher intent. Before each test, ServiceHost
 * is reset, the stub server started, every MediaPlayer given a TRACK_MS track, and the screens'
 * binds wired to the real services. After each test the activity is taken down before the
 * services. The helpers act on the launched activity as a user would, and they read activity and
 * controller, so launch must come first. Most helpers end with a ServiceHost pump, so started
 * intents and posted work run before the assertions.
 */
package com.mivorio.dev542547.app872069;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Collection;

import stubs.server.StubServer;

/**
 * Base of the screen tests: runs each test on the three screens, started from their launcher
 * entries with the real services behind them (ServiceHost) and the stub server up, and drives
 * them as a user would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenDriver {
    /**
     * Duration every MediaPlayer reports, 3000 ms, so a track's total reads 0:03 and the seek
     * bar's max is 3000.
     */
    static final int TRACK_MS = 3000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is an activity class in the test's package, and {0} makes it the label of the
        // run.
        return Arrays.asList(new Object[][] {{"Audio446929"}, {"Audio447239"}, {"Audio447474"}});
    }

    /**
     * Not final, because a test may point it at another screen for a while.
     */
    String screen;
    /**
     * Null before launch and after relaunch's teardown, and stopScreen skips it when null.
     */
    ActivityController<? extends Activity> controller;
    Activity activity;

    ScreenDriver(String screen) {
        this.screen = screen;
    }

    @Before
    public void startHost() throws Exception {
        // Cleared first so bindServices creates fresh service instances instead of reusing the
        // previous test's.
        ServiceHost.reset();
        StubServer.start();
        // Every data source gets TRACK_MS as its duration and 0 as its preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Must follow reset, so the bind wiring points at this test's instances.
        ServiceHost.bindServices();
    }

    @After
    public void stopScreen() {
        if (controller != null) {
            // The screen is destroyed first so it unbinds before the services behind it are
            // destroyed.
            controller.pause().stop().destroy();
        }
        // Else they would go on receiving the next test's broadcasts.
        ServiceHost.destroyAll();
    }

    /** Starts the screen from its launcher entry, with extras, and takes it to resumed. */
    @SuppressWarnings("unchecked")
    Activity launch(Intent extras) throws Exception {
        // The component is the concrete test class's package plus the screen name, so a screen
        // missing from that package fails at Class.forName.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(cls, intent).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Audio446929's list is expanded in the background by its playlist manager.
        ServiceHost.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return activity;
    }

    /** The row view of a list position, laid out as on a 480x800 screen. */
    View row(int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measured and laid out at a fixed size so the list has view holders. Only positions laid
        // out within the 800-pixel height can be returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        ServiceHost.pump();
    }

    /** The context menu a long press on the row opens, built by the row's own listeners. */
    ContextMenu rowMenu(int position) throws Exception {
        // createContextMenu on a fresh builder runs the row's own listeners and collects their
        // items without showing any window.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Long-presses a row and picks its context menu entry of the given group; false if none. */
    boolean chooseFromRowMenu(int position, int group) throws Exception {
        ContextMenu menu = rowMenu(position);
        // The first item whose group matches is taken, so group ids pick the entries.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Sent as a context-menu selection, so the activity handles it in
                // onContextItemSelected as after a real long press.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                ServiceHost.pump();
                return true;
            }
        }
        return false;
    }

    /** Drags the seek bar to progress as a user's finger does: start, move, stop. */
    void drag(android.widget.SeekBar bar, int progress) throws Exception {
        // setProgress alone reports fromUser false. The explicit onProgressChanged with true
        // follows it so the listener sees a user's move between start and stop.
        android.widget.SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        ServiceHost.pump();
    }

    /** Waits until the toolbar shows its header image, whose colours the screen then applies. */
    void settle() throws Exception {
        android.widget.ImageView header = activity.findViewById(R.id.toolbar_image);
        ServiceHost.pumpUntil(() -> header.getDrawable() != null);
    }

    /**
     * Leaves the screen and starts it again from its launcher entry, as after its process was gone:
     * Glide's memory is empty, so the header's colours come after the service has connected.
     */
    Activity relaunch() throws Exception {
        controller.pause().stop().destroy();
        controller = null;
        com.bumptech.glide.Glide.get(RuntimeEnvironment.getApplication()).clearMemory();
        launch(null);
        settle();
        return activity;
    }

    /** Turns the device: the screen is recreated from its saved state. */
    void turn() {
        // Copies the current configuration so only the orientation differs, and the controller
        // recreates the activity.
        android.content.res.Configuration config =
                new android.content.res.Configuration(activity.getResources().getConfiguration());
        config.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        // The controller now holds the recreated instance. The old field would point at the
        // destroyed one.
        activity = controller.get();
    }

    /** Turns the device, and the recreated screen is shown again. */
    Activity rotate() throws Exception {
        turn();
        // Makes the recreated screen visible before its rows and indicators are read.
        controller.visible();
        ServiceHost.pump();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The recreated screen fills its list again, so this waits as launch does.
        ServiceHost.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        settle();
        return activity;
    }

    /** The playlist the screen holds (its field playlist). */
    Playlist screenPlaylist() throws Exception {
        // getDeclaredField looks only at the screen's own class, so each screen must declare
        // playlist itself.
        java.lang.reflect.Field field = activity.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    /** The toolbar's options menu, prepared as when the user opens it. */
    android.view.Menu optionsMenu() {
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Prepared each time it is called, so check states and visibility reflect the current
        // modes.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    void chooseFromOptionsMenu(int itemId) throws Exception {
        shadowOf(activity).clickMenuItem(itemId);
        ServiceHost.pump();
    }
}
