/*
 * Walks the first launch end to end under Robolectric and prints what each screen shows instead of
 * asserting. The launcher intent builds MainActivity, and the activity it starts becomes the
 * welcome screen. The intent started by the welcome screen's continue button builds MainActivity
 * again, whose drawer items are then listed with the checked one marked. Robolectric does not
 * launch started activities itself, so each step takes the intent the shadow recorded from the
 * previous activity and passes it to the next buildActivity.
 */
package com.evvania.screenoverlays;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as the README shows it: the launcher intent to MainActivity under Robolectric,
 * ApplicationExt created from the manifest. Prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evvania.screenoverlays");
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // This is null if MainActivity started nothing, for example once the first start has
        // already been completed, and the getComponent call below then throws.
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("MainActivity finished: " + main.isFinishing() + ", opened " + next.getComponent().getShortClassName());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        System.out.println("Welcome screen: " + ((TextView) welcome.findViewById(R.id.welcomeMsgLab)).getText());
        View button = welcome.findViewById(R.id.welcomeContinueBtn);
        System.out.println("Button: " + ((TextView) button).getText());
        button.performClick();

        next = shadowOf(welcome).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Screen title: " + main.getTitle());
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer item: " + drawer.getItem(i).getTitle() + (drawer.getItem(i).isChecked() ? " (selected)" : ""));
        }
    }
}
