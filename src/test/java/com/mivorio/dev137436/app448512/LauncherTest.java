/*
 * Starts the launcher activity and checks both the list it shows and what each tap starts. The
 * titles are compared as resolved strings in list order. The first two taps must start activities
 * that the package manager can resolve, and the last two must start intents that carry store
 * links.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheFourPagesAndTappingEachOpensIt() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        // The manifest makes it the app's launcher activity.
        assertEquals(Activity000.class.getName(), launcher.getPackageManager()
                .getLaunchIntentForPackage(launcher.getPackageName()).getComponent().getClassName());
        // The list is reached as the content frame's first child, and the cast fails if the
        // launcher's content is anything else.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int[] titles = {R.string.Radio88684_activity_title, R.string.Custompage461408_activity_title,
                R.string.Market126461_title, R.string.Market45317_title};
        // Checking the count first makes an extra or missing page fail here, not inside the loop.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(launcher.getString(titles[i]), list.getAdapter().getItem(i));
        }

        ShadowActivity shadow = shadowOf(launcher);
        String[] pages = {Radio88684.class.getName(), Custompage461408.class.getName()};
        for (int i = 0; i < pages.length; i++) {
            // The position and id are both i, and the clicked view is null, which the click
            // handling must accept.
            list.performItemClick(null, i, i);
            // getNextStartedActivity takes the intent off the queue, so each tap is checked
            // against its own intent.
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(pages[i], intent.getComponent().getClassName());
            // The page is declared in the manifest, so the system can start it.
            assertNotNull(launcher.getPackageManager().resolveActivity(intent, 0));
        }
        // The store links open their store pages (the Google Play branch here).
        list.performItemClick(null, 2, 2);
        assertEquals("market://details?id=com.mivorio.dev137436.app448512", shadow.getNextStartedActivity().getDataString());
        list.performItemClick(null, 3, 3);
        assertEquals("market://developer?id=Mivorio", shadow.getNextStartedActivity().getDataString());
    }
}
