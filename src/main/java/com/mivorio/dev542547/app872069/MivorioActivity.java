/*
 * Subclasses supply the layout, the toolbar switch and the parent class names through abstract
 * methods; onCreate sets up the action bar and its Up arrow from them, and onPostCreate starts the
 * header swatch load and defers the ad load. The Up arrow finishes the screen in
 * onOptionsItemSelected, and NavigationHelper tests a screen's parent class names for presence.
 */
package com.mivorio.dev542547.app872069;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Base of the playlist screens. onCreate inflates the screen's layout through setContentView() and
 * makes the layout's Toolbar the action bar. Once the screen is up, it calls onDelayedAdLoad() and
 * hands onToolbarSwatchReady() the colours of the toolbar's header image.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen for Up navigation exists: a class named in the activity's
     * getParentClassNamesArray() that is present in the app and is not the activity itself.
     */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        public boolean isParentReachable(Activity activity, String style) {
            // The cast requires a MivorioActivity; any other Activity throws ClassCastException
            // here.
            String[] classNames = ((MivorioActivity) activity).getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    // Null names and the activity's own class are skipped; for the array {own
                    // class, a present parent} the loop skips the first and returns true on the
                    // second.
                    if (className != null && !className.equals(activity.getClass().getName())) {
                        try {
                            // Only whether the class loads matters; the first one that loads ends
                            // the search.
                            Class.forName(className);
                            return true;
                        } catch (ClassNotFoundException e) {
                            // Not in this app: try the next one.
                        }
                    }
                }
            }
            // A null array, or no name that loads, gives false.
            return false;
        }
    }

    /**
     * Its answer shows or hides the Up arrow in onCreate.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Inflates the screen's layout. Called by onCreate, so the views exist when the subclass's
     * onCreate continues after super.onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called with the header image's swatch colour and its title text colour, or -1 and -1 when
     * there is no header image or no swatch.
     */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    /**
     * Called once the screen is up; the screens load their ad here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate and before the toolbar lookup, which needs the inflated
        // views.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar skips the action bar setup, so no Up arrow is set
            // here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the swatch and the ad reach views it has set up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        loadToolbarSwatch();

        // Posting to the decor view runs onDelayedAdLoad in a later main-thread message, after
        // onPostCreate has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Loads the header image with Glide into the toolbar's image view and takes the toolbar
     * colours from it with Palette: the vibrant swatch, else the dominant one.
     */
    private void loadToolbarSwatch() {
        final AspectRatioImageView headerView = findViewById(R.id.toolbar_image);
        if (headerView == null) {
            // Without a header view the callback runs at once, synchronously inside onPostCreate.
            onToolbarSwatchReady(-1, -1);
            return;
        }

        // Glide.with(this) ties the request to this activity's lifecycle; the target receives the
        // decoded bitmap on the main thread.
        Glide.with(this).load(R.drawable.header).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                headerView.setImageBitmap(bitmap);
                // Palette generates synchronously here, on the main thread.
                Palette palette = Palette.from(bitmap).generate();
                Palette.Swatch swatch = palette.getVibrantSwatch();
                if (swatch == null) {
                    swatch = palette.getDominantSwatch();
                }
                if (swatch != null) {
                    onToolbarSwatchReady(swatch.getRgb(), swatch.getTitleTextColor());
                } else {
                    onToolbarSwatchReady(-1, -1);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // A failed load also reports -1, -1.
                onToolbarSwatchReady(-1, -1);
            }
        });
    }

    public void setToolbarTitle(int resId) {
        // setTitle changes the activity title, which the support action bar shows.
        setTitle(resId);
    }

    /**
     * The screens call this after inflating their own menu. The base adds no items of its own, so
     * baseItems changes nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
        // Only menu is passed on; the return value is the base activity's answer.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish closes this screen, revealing whatever is below it in the task, rather than
            // starting the parent class.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
