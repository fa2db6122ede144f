package com.beldaria.hm;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * The base of the app's screens. It sets the screen's content and action bar from the hooks the
 * screen implements, hands the screen the toolbar's colours once its views exist, loads its ad a
 * moment after it opens, and takes the up button to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";
    /** The ad loads this long after the screen is created, so it never holds up the screen. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's content view (a layout resource). Called from onCreate. */
    protected abstract void setContentView();

    /** The screen's title as analytics name it. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind as analytics name it, e.g. "Audio". */
    protected abstract String getActivityTypeForAnalytics();

    /** True when the base colours the window's status bar with the theme's colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The app's screens, by class name relative to the package; entry 0 is the first screen. */
    public abstract String[] getParentClassNamesArray();

    /** True for a screen that shows one item of another screen: up just closes it. */
    protected abstract boolean isDetailActivity();

    /** True when the action bar offers the up button. */
    protected abstract boolean isParentReachable();

    /** False hides the action bar. */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views in its onCreate: now they can take the toolbar's colours.
        onToolbarSwatchReady(themeColor(R.attr.colorPrimary), themeColor(R.attr.colorAccent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Screen shown: " + getActivityTypeForAnalytics() + " \"" + getActivityTitleForAnalytics() + "\"");
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Called once the toolbar's colours are known (after onCreate): {@code primary} is its
     * background, {@code secondary} its accent; -1 stands for a colour the theme does not set.
     */
    protected void onToolbarSwatchReady(int primary, int secondary) {
    }

    /** Called a moment after the screen is created to load its ad. */
    public void onDelayedAdLoad() {
    }

    /** Shows the title in the action bar (and as the window's title). */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The end of a screen's onCreateOptionsMenu: tints the menu's icons in the action bar's text
     * colour when asked, and returns true so that the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            ActionBar actionBar = getSupportActionBar();
            Context context = actionBar != null ? actionBar.getThemedContext() : this;
            int color = ThemeUtils.getAttrColor(context, android.R.attr.textColorPrimary);
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up closes a detail screen. Any other screen goes to the app's first screen (unless it is
     * that screen) and closes.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!isParentReachable()) {
            return super.onSupportNavigateUp();
        }
        if (!isDetailActivity()) {
            String[] classes = getParentClassNamesArray();
            if (classes != null && classes.length > 0) {
                String firstScreen = getPackageName() + "." + classes[0];
                if (!firstScreen.equals(getClass().getName())) {
                    Intent intent = new Intent().setClassName(this, firstScreen);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
        finish();
        return true;
    }

    private int themeColor(int attr) {
        TypedArray array = obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, -1);
        array.recycle();
        return color;
    }

    /** Tells which family the app's theme belongs to. */
    public static class ThemeHelper {

        /**
         * True when the name of the app's theme contains {@code name}, ignoring case: "material"
         * matches a theme named "AppTheme.Material".
         */
        public boolean isTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            if (theme == 0 || name == null) {
                return false;
            }
            try {
                String themeName = context.getResources().getResourceEntryName(theme);
                return themeName.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }
}
