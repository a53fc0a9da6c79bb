package com.mivorio.dev665279.app677809;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's content, its toolbar (the support action bar)
 * with Up navigation to the parent screen, and calls the screen's hooks.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after creation the screen's ad is loaded. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can go Up to one of its parents, the screens named by its
     * getParentClassNamesArray that this app declares.
     */
    public static class ParentChecker {

        /** style: the navigation style the screen asks for; "material" is the one there is. */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            return findParent((MivorioActivity) activity) != null;
        }
    }

    /** The first declared parent screen, or null. */
    private static ComponentName findParent(MivorioActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            ComponentName parent = new ComponentName(activity, className);
            try {
                activity.getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app: try the next
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /** The toolbar's colours reach the screen once its onCreate has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = getToolbarColor();
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /** The toolbar's background, the theme's primary colour; -1 when the theme has none. */
    private int getToolbarColor() {
        TypedArray a = obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout; called from onCreate, before the screen looks up its views. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once the toolbar's colours are known: its background, and a text colour, -1 for
     * none (the screen derives its own).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** True when the status bar takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Is this a detail screen that always returns to a parent? */
    protected boolean isDetailActivity() {
        return false;
    }

    /** The class names of the screens Up may go to, the first declared one wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called a while after creation, so the screen shows before its ad loads. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its own items; the base has no
     * common items to add.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
