package com.mivorio.dev137436.app448512;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: sets the page's layout, makes R.id.toolbar its action bar and gives it
 * an Up arrow to the parent page that getParentClassNamesArray names.
 */
public class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a page's parent, named by its getParentClassNamesArray, is an activity of this
     * app that Up can lead to.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String navigationStyle) {
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).getParentIntent() != null;
        }
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Sets the page's layout; called by onCreate.
     */
    protected void setContentView() {
    }

    /**
     * Called once the page is created with the toolbar's colour and its contrast colour; -1 means
     * no swatch.
     */
    protected void onToolbarSwatchReady(int swatchColor, int color) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the page's own onCreate, so the views it inflates there exist.
        int swatchColor = -1;
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                swatchColor = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(swatchColor, swatchColor == -1 ? -1 : ThemeUtils.getContrastColor(swatchColor));
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // This base has no items of its own to add.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The intent for the first class in getParentClassNamesArray that is an activity of this app,
     * or null when none is.
     */
    Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                ComponentName component = new ComponentName(this, name);
                try {
                    getPackageManager().getActivityInfo(component, 0);
                    return new Intent().setComponent(component);
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared here; try the next name.
                }
            }
        }
        return null;
    }
}
