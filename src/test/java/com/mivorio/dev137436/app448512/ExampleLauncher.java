/*
 * Sets up the services the pages need by hand, opens the launcher, optionally opens the page named
 * by a system property, and writes that screen's pixels out as a PNG. Order matters here. The
 * binders are registered before any activity starts, so the pages' bind calls find them. Started
 * services are run only after the page is chosen and before the screen is drawn.
 */
package com.mivorio.dev137436.app448512;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example, outside the default test run: starts the app under Robolectric, prints the
 * pages its start page lists and saves the screen as target/Activity000.png. With -Dpage=ClassName
 * it taps that page in the list and saves the page opened instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One AudioService instance serves as the binder handed to pages and as the target of start
     * commands, so binding and starting reach the same player.
     */
    private final Service player = Robolectric.setupService(AudioService.class);

    // Robolectric starts no services: as their host, hand the pages the binders of the services
    // they bind and run the services they start.
    private void bind(Intent intent, Service service) {
        // Registers the binder from the service's own onBind for this intent, so a page that binds
        // with a matching intent is connected to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private void runStartedServices() {
        // Idling first lets pending main-looper work queue its start requests before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop runs until no started service is left and idles after each one, since handling
        // one service can start another.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // Only these two service classes are run; any other started service is taken off the
            // queue and ignored.
            if (intent.getComponent().getClassName().equals(Radio88684_PlaylistManager.class.getName())) {
                // The playlist manager is an IntentService, so its work runs by calling
                // onHandleIntent directly on the test thread.
                Robolectric.buildIntentService(Radio88684_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            }
        }
    }

    @Test
    public void run() throws Exception {
        bind(new Intent("com.mivorio.dev137436.app448512.audio.action.START", null, app, AudioService.class), player);
        bind(new Intent(app, AudioCacheService.class), Robolectric.setupService(AudioCacheService.class));
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        // The list is reached as the content frame's first child, and the cast fails if the
        // launcher's content is anything else.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(Activity000.PAGES[i].getSimpleName() + ": " + list.getAdapter().getItem(i));
        }
        Activity shown = launcher;
        String page = System.getProperty("page");
        // Without the page property the loop never runs, and the launcher itself is saved.
        for (int i = 0; page != null && i < Activity000.PAGES.length; i++) {
            if (Activity000.PAGES[i].getSimpleName().equals(page)) {
                // A null view with only the position and id is enough to fire the list's item
                // click handling.
                list.performItemClick(null, i, i);
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                // A store item starts an intent with no component, so no page can be built from
                // it, and only its data is printed.
                if (intent.getComponent() == null) {
                    System.out.println("Opened the store link " + intent.getDataString());
                } else {
                    // The started intent is only queued, so the page is built here from that
                    // intent and run through setup.
                    shown = Robolectric.buildActivity(Activity000.PAGES[i].asSubclass(Activity.class), intent).setup().get();
                }
            }
        }
        runStartedServices();
        View screen = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's size from the layout that setup performed.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist.
        String file = "target/" + shown.getClass().getSimpleName() + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
