/*
 * Drives one launcher screen to a visible state and reports it two ways: as text lines and as a
 * PNG. start() needs StubServer running and ServiceHost.bindServices() called before the activity
 * is built. After setup(), it alternates ServiceHost.pump() with sleeps, and only then reads the
 * view tree. print() walks the decor view recursively. After that, the same decor view is
 * measured, laid out and drawn into a bitmap of matching size, which is then compressed to PNG.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubs.server.StubServer;

/**
 * README's start command: boots the app from its manifest, starts the screen named by -Dscreen
 * from its launcher entry, takes it to resumed, prints what it shows and writes a screenshot to
 * target/screen-NAME.png. Left out of the test run; run with -Dtest=StartScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        StubServer.start();
        String screen = System.getProperty("screen", "Audio446929");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        Intent intent = null;
        for (ResolveInfo entry : entries) {
            // Matching on a dot plus the name keeps a screen called Foo from also matching BarFoo.
            // The loop does not stop at a match, so if two entries still matched, the last one
            // listed would be used.
            if (entry.activityInfo.name.endsWith("." + screen)) {
                intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        // A screen with no launcher entry fails here, with its name in the message, instead of
        // failing later on a null intent.
        assertNotNull("no launcher entry for " + screen, intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ServiceHost.bindServices();
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Gives work on other threads about two seconds (20 rounds of 100 ms), pumping ServiceHost
        // each round. The printout shows whatever has arrived by the end of that time.
        for (int i = 0; i < 20; i++) {
            ServiceHost.pump();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + screen + " (" + activity.getClass().getName() + ")");
        System.out.println("Title: " + activity.getTitle());
        print(root, "");

        // The view is measured and laid out at exactly the bitmap's 480×800 before drawing, so the
        // drawing fills the bitmap whatever size the window had. Measuring has to come before
        // layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream does not create the
        // target folder, so that folder must already exist.
        File file = new File("target/screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Prints at most one line per view and recurses into children. A view that is invisible or
     * gone returns before the recursion, so its whole subtree is left out.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids above 0x7f000000 are looked up. Any other id, and View.NO_ID, prints with an
        // empty name.
        String name = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Branch order decides the label. A RecyclerView reports its adapter's row count first. A
        // clickable SeekBar is caught by the control branch and prints without its progress. A
        // plain Button, being a TextView, is not treated as a control and prints as text when it
        // has any.
        if (view instanceof RecyclerView) {
            System.out.println(indent + "List " + name + ": " + ((RecyclerView) view).getAdapter().getItemCount() + " rows");
        } else if (view instanceof CompoundButton || (view.isClickable() && !(view instanceof ViewGroup) && !(view instanceof TextView))) {
            System.out.println(indent + "Control " + name + (view.isEnabled() ? " enabled" : " disabled"));
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            System.out.println(indent + "Seek bar " + name + ": " + bar.getProgress() + "/" + bar.getMax());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "Text " + name + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Only a list's children get deeper indentation; other groups pass their own
                // indent on unchanged. For example, a text in a row prints as "  | Text title: …"
                // under "List …" at the root level.
                print(group.getChildAt(i), view instanceof RecyclerView ? indent + "  | " : indent);
            }
        }
    }
}
