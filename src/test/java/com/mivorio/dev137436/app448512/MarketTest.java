/*
 * Calls runIntent on the two store-link pages and reads back the view intent each one started,
 * under each store mode. The store choice lives in static flags on MarketLinks, so resetStore sets
 * them back to false after every test. Without that reset, a test that switched stores would
 * change the links the next test sees.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        MarketLinks.amazonStore = false;
        MarketLinks.galaxyStore = false;
    }

    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails unless the started intent is a view intent; getNextStartedActivity also removes it
        // from the queue.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void googlePlayOpensTheSublinks() {
        new Market126461().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev137436.app448512", opened());
        new Market45317().runIntent(app);
        assertEquals("market://developer?id=Mivorio", opened());
    }

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        // With activity checking on, starting an intent that no activity resolves fails, so only
        // the web intent registered below can open.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/developer?id=Mivorio"));
        // An empty ResolveInfo for the web intent is enough to make it the one link the package
        // manager resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        new Market45317().runIntent(app);
        assertEquals(web.getDataString(), opened());
    }

    @Test
    public void amazonOpensTheAppPageAndRefusesAnyOther() {
        MarketLinks.amazonStore = true;
        new Market126461().runIntent(app);
        assertEquals("amzn://apps/android?p=com.mivorio.dev137436.app448512", opened());
        new Market45317().runIntent(app);
        // The empty queue shows that the developer link is refused without starting anything, and
        // a toast shows the error text instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galaxyOpensTheAppPageOnly() {
        MarketLinks.galaxyStore = true;
        new Market126461().runIntent(app);
        assertEquals("samsungapps://ProductDetail/com.mivorio.dev137436.app448512", opened());
        new Market45317().runIntent(app);
        // In this store mode too, the developer link starts nothing, and the empty queue alone
        // checks that.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
