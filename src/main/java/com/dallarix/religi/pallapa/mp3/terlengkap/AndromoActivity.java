package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, hands the screen the toolbar colours,
 * handles Up navigation to the parent screen and asks the screen to load its ad a little after it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Delay before onDelayedAdLoad runs: 1000 ms, one second after onCreate.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Bound to the main looper, so onDelayedAdLoad always runs on the UI thread.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so onDestroy can remove this same instance before it fires.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent screen (the first of its parent class names) can be reached with Up.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * The theme name is the template family of the screen; this app has only "material", which allows Up.
         */
        public boolean isReachable(Activity activity, String themeName) {
            // The theme name is not read. Up is reachable only from an AndromoActivity whose first
            // parent is another activity declared in this app.
            return (activity instanceof AndromoActivity)
                    && ((AndromoActivity) activity).findParentClassName() != null;
        }
    }

    //region Android lifecycle methods
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before the toolbar lookup below, or findViewById finds nothing.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                // This must come before getSupportActionBar so that the Up and title calls reach
                // this toolbar.
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow is shown for detail screens and for screens with a reachable parent.
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Window.setStatusBarColor exists only from API 21 (Lollipop).
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            int statusBarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark);
            // -1 means the attribute is unset, so an opaque white (0xFFFFFFFF) colour is also
            // skipped.
            if (statusBarColor != -1) {
                getWindow().setStatusBarColor(statusBarColor);
            }
        }

        // onDestroy removes this post, so a screen closed within the second never gets the call.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // The screen has built its views by now (its music controls replace a ViewStub in its onCreate)
        if (isToolbarEnabled()) {
            int backgroundColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            // Stays -1 when the theme has no toolbar_theme (themeId 0).
            int foregroundColor = -1;
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
            onToolbarSwatchReady(backgroundColor, foregroundColor);
        }
    }

    @Override
    protected void onDestroy() {
        // The pending ad load is removed first, so it cannot run on a destroyed screen.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
    //endregion

    //region Toolbar and menu
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called with the screen's inflated menu. The app has no items common to all screens, so addCommon adds
     * nothing; the menu is always shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addCommon) {
        // The caller has already inflated the menu. Returning true always shows it.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's Up arrow.
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the toolbar colours are known; -1 means a colour is not set.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }
    //endregion

    //region Ads
    /**
     * Called a short time after onCreate; screens load their ad here.
     */
    public void onDelayedAdLoad() {
    }
    //endregion

    //region Configuration read by the base
    protected abstract void setContentView();

    /**
     * Class names of the screen's parents; the first one is the Up target.
     */
    public String[] getParentClassNamesArray() {
        // An empty array makes findParentClassName return null, so the screen has no Up target.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Analytics names; the app sends no analytics.
     */
    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into "null" rather than throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
    //endregion

    //region Up navigation
    /**
     * The first parent class name if it is another screen declared in the app, else null.
     */
    private String findParentClassName() {
        String[] parents = getParentClassNamesArray();
        // There is no Up target without parents, with a null first entry, or when the screen names
        // itself as its parent.
        if (parents == null || parents.length == 0 || parents[0] == null || parents[0].equals(getClass().getName())) {
            return null;
        }
        try {
            // This only checks that the activity is declared. NameNotFoundException means it is
            // not in this package.
            getPackageManager().getActivityInfo(new ComponentName(this, parents[0]), 0);
            return parents[0];
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns to the screen below this one; if this screen was opened on its own, opens its parent first.
     */
    private void navigateUp() {
        // The parent is looked up only when isParentReachable allows it.
        String parent = isParentReachable() ? findParentClassName() : null;
        // Only a task root starts its parent, since otherwise finish already returns to the screen
        // below. CLEAR_TOP reuses a parent instance already in the task.
        if (parent != null && isTaskRoot()) {
            Intent intent = new Intent();
            intent.setClassName(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // The screen finishes in every case, whether or not a parent was started.
        finish();
    }
    //endregion
}
