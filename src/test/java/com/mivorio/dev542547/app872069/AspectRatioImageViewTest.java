/*
 * Checks that AspectRatioImageView sizes itself from a share of an ancestor named by id. The
 * helper builds the view from an attribute set, makes the frame the activity's content and
 * measures that frame. The test then compares an id that matches an ancestor with one that matches
 * none.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A 200x100 drawable in a 400x400 space, capped at half of the 300x300 ancestor with the given id. */
    private int measuredWidth(int parentId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        // The frame always carries the toolbar id; only the parentId the view asks for changes
        // between calls.
        frame.setId(R.id.toolbar);
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioType, "matchWidth|matchHeight")
                .addAttribute(R.attr.parentId, "@id/" + activity.getResources().getResourceEntryName(parentId))
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        frame.addView(view);
        // These 300x300 layout params are the ancestor size that the expected 150 is half of.
        activity.setContentView(frame, new ViewGroup.LayoutParams(300, 300));
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth();
    }

    @Test
    public void scalesToTheDrawableWithinTheNamedAncestorsShare() {
        // 0.5 × 300 = 150, which is below the 400 that the frame's measure offers.
        assertEquals(150, measuredWidth(R.id.toolbar));
        // No ancestor has this id: the walk ends at the window's root and the whole space is used.
        assertEquals(400, measuredWidth(R.id.recycler));
    }
}
