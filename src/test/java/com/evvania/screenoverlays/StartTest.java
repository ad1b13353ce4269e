/*
 * Asserts the first-launch flow that Start prints. MainActivity finishes and hands over to
 * WelcomeActivity. The welcome screen's continue button finishes it and reopens MainActivity on
 * the Overlays screen, with three drawer items and Overlays checked. The last build reuses the
 * launch intent to show that a second start no longer redirects and keeps MainActivity open.
 */
package com.evvania.screenoverlays;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsWelcomeThenOverlaysScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evvania.screenoverlays");
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(main.isFinishing());
        Intent welcomeIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        welcome.findViewById(R.id.welcomeContinueBtn).performClick();
        assertTrue(welcome.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        // The title is compared as an English literal, so it depends on the default test locale.
        assertEquals("Overlays", main.getTitle().toString());
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        assertEquals(3, drawer.size());
        assertTrue(drawer.findItem(R.id.nav_overlays_fragment).isChecked());

        // The next start goes straight to the Overlays screen
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(!main.isFinishing());
    }
}
