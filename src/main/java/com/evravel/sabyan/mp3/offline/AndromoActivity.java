package com.evravel.sabyan.mp3.offline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the app's screens. onCreate calls the subclass's setContentView(), makes R.id.toolbar
 * the action bar with the screen's title, shows the up button when a parent screen is reachable
 * and logs the screen to Analytics. Once the subclass has finished onCreate, onToolbarSwatchReady
 * reports the toolbar colors, and a little later onDelayedAdLoad runs.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Time after onCreate at which onDelayedAdLoad runs.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 2000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Background color of the toolbar, or -1 when the toolbar is off or has no plain color.
     */
    private int toolbarBackgroundColor = -1;

    /**
     * Tells whether the up button of a screen leads somewhere: the navigation style must be the
     * toolbar one ("material"), and one of the screen's parent class names must be an activity
     * of this app other than the screen itself.
     */
    public static class ParentReachability {
        public static final String MATERIAL = "material";

        public ParentReachability() {
        }

        public boolean isReachable(Activity activity, String navigationStyle) {
            return MATERIAL.equals(navigationStyle) && findParentClassName(activity) != null;
        }

        static String findParentClassName(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
                    continue;
                }
                Intent intent = new Intent();
                intent.setClassName(activity, name);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return name;
                }
            }
            return null;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Hooks for the subclasses
    //---------------------------------------------------------------------------------------------

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout, which holds the R.id.toolbar Toolbar.
     */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs once, DELAYED_AD_LOAD_MILLIS after onCreate, while the screen is not finishing.
     * Subclasses load their ads here.
     */
    public void onDelayedAdLoad() {
        handler.removeCallbacks(delayedAdLoad);
    }

    /**
     * Called once after onCreate with the toolbar's background and foreground colors; -1 means
     * none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    //---------------------------------------------------------------------------------------------
    // Lifecycle
    //---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(getTitle());
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
                Drawable background = toolbar.getBackground();
                if (background instanceof ColorDrawable) {
                    toolbarBackgroundColor = ((ColorDrawable) background).getColor();
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has inflated its views by now, so it can color them.
        onToolbarSwatchReady(toolbarBackgroundColor, -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------------
    // Toolbar and menu
    //---------------------------------------------------------------------------------------------

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Finishes the options menu that the subclass has inflated with inflater. The result is what
     * onCreateOptionsMenu(Menu) returns: the menu is shown only if showMenu is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /**
     * The up button leads to the first reachable parent screen.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        if (isParentReachable()) {
            String parent = ParentReachability.findParentClassName(this);
            if (parent != null) {
                return new Intent().setClassName(this, parent);
            }
        }
        return super.getSupportParentActivityIntent();
    }
}
