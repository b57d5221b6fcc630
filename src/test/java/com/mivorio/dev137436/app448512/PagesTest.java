/*
 * Opens the app's pages under Robolectric and checks their toolbar set-up, menus and key views.
 * openPage is shared: it drains the main looper so posted set-up has run, checks the action bar
 * title and the up arrow, and returns the toolbar's menu for the test to inspect. The radio page
 * binds two services, so their binders are registered before it starts.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private static Menu openPage(MivorioActivity page, int titleRes) {
        // Work posted during creation runs here, and the title and menu are read only after it.
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar actionBar = page.getSupportActionBar();
        assertEquals(page.getString(titleRes), actionBar.getTitle().toString());
        // DISPLAY_HOME_AS_UP is one bit of the display options, so it is tested with a mask.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The cast fails unless the view with id toolbar is a Toolbar.
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void webPageOpensWithItsTitleUpArrowAndRefresh() {
        Custompage461408 page = Robolectric.setupActivity(Custompage461408.class);
        Menu menu = openPage(page, R.string.Custompage461408_activity_title);
        assertNotNull(menu.findItem(R.id.refresh));
        assertTrue(page.findViewById(R.id.webView1) instanceof NestedScrollWebView);
    }

    @Test
    public void radioPageOpensWithItsTitleUpArrowMenuAndControlsInTheToolbarColours() {
        // The page binds the player and the cache; Robolectric hands it their real binders.
        Application app = RuntimeEnvironment.getApplication();
        Intent player = new Intent("com.mivorio.dev137436.app448512.audio.action.START", null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        // Each binder comes from a service created for the matching intent and is registered
        // before the activity starts, so the page's bind calls find it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(player, player.getComponent(),
                Robolectric.buildService(AudioService.class, player).create().get().onBind(player));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class, cache).create().get().onBind(cache));
        Radio88684 page = Robolectric.setupActivity(Radio88684.class);
        Menu menu = openPage(page, R.string.Radio88684_activity_title);
        assertNotNull(menu.findItem(R.id.shuffle_mode_on));
        assertNotNull(menu.findItem(R.id.repeat_mode_all));
        // Share is only a context-menu item on this page.
        assertNull(menu.findItem(R.id.share));

        // The controls take the toolbar's colour, the buttons its contrast colour.
        int toolbarColor = ((ColorDrawable) page.findViewById(R.id.toolbar).getBackground()).getColor();
        LinearLayout controls = (LinearLayout) page.findViewById(R.id.music_controls);
        assertEquals(toolbarColor, ((ColorDrawable) controls.getBackground()).getColor());
        // A white SRC_IN filter keeps the button's shape and draws all of it in white.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageButton) page.findViewById(R.id.play)).getColorFilter());
        assertTrue(page.findViewById(R.id.track_title) instanceof ScrollingTextView);

        // The indicators reach onClick through the layout's android:onClick.
        page.findViewById(R.id.indicator_shuffle).performClick();
        // Reads the page's preference file and key; the value stored is the shuffle mode's name.
        assertEquals("SHUFFLE", page.getSharedPreferences("com.mivorio.dev137436.app448512.AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void upLeadsToTheMainPage() {
        Custompage461408 page = Robolectric.setupActivity(Custompage461408.class);
        // Clicking android.R.id.home stands for tapping the up arrow.
        shadowOf(page).clickMenuItem(android.R.id.home);
        Intent parent = shadowOf(page).getNextStartedActivity();
        assertEquals("com.mivorio.dev137436.app448512.Activity000", parent.getComponent().getClassName());
        // Going up both starts the main page and finishes this one.
        assertTrue(page.isFinishing());
    }
}
