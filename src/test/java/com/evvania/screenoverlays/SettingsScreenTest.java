/*
 * Drives the settings screen under Robolectric and checks what each preference row changes: the
 * stored settings, whether a service is started or stopped, and which dialogs and system-settings
 * requests appear. Each test opens the screen from the navigation drawer. It then taps rows by
 * their visible title, because rows are found in the laid-out RecyclerView rather than by key.
 * Switch state is read from the preference itself, and stored state comes through settings().
 * idle() runs after every drawer action, tap and dialog click so that listeners have finished
 * before the assertions. Two further tests check the XML preference defaults against the boolean
 * resources and check the About screen.
 */
package com.evvania.screenoverlays;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evvania.screenoverlays.fragments.AboutFragment;
import com.evvania.screenoverlays.fragments.ColorPickerFragment;
import com.evvania.screenoverlays.fragments.SettingsFragment;
import com.evvania.screenoverlays.services.OverlayService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsScreenTest extends AppTest {

    /**
     * Selects a drawer entry the way a menu tap would, through performIdentifierAction with no
     * flags. It then idles so that whatever the selection triggers has run before callers inspect
     * activeFragment().
     */
    private void openDrawerItem(int itemId) {
        NavigationView navigation = (NavigationView) main.findViewById(R.id.navigationView);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private SettingsFragment openSettings() {
        startMain();
        openDrawerItem(R.id.nav_settings_fragment);
        // Fails here, rather than with a ClassCastException on the cast below, if the drawer did
        // not bring up the settings fragment.
        assertTrue(activeFragment() instanceof SettingsFragment);
        return (SettingsFragment) activeFragment();
    }

    /** Taps the settings row with this title. */
    private void tapRow(int titleId) {
        RecyclerView list = ((PreferenceFragmentCompat) activeFragment()).getListView();
        // The list has no window in these tests, so it is measured and laid out by hand at a fixed
        // 480 by 1600 size. Only rows that fit in that height become child views that the loop
        // below can reach.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        String title = app.getString(titleId);
        // Matches on the displayed title text, so a test also fails if the label the user sees
        // changes. The first match is clicked, and no match ends in the AssertionError below
        // instead of a silent no-op.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without an android.R.id.title view return null and are skipped.
            TextView titleView = (TextView) list.getChildAt(i).findViewById(android.R.id.title);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Reads the switch's own checked state, which is separate from the stored setting. Tests check
     * both to confirm that a refused change also left the visible switch off. The cast fails if
     * the key names a preference that is not a switch.
     */
    private boolean switchChecked(int keyId) {
        return ((SwitchPreferenceCompat) ((PreferenceFragmentCompat) activeFragment()).findPreference(app.getString(keyId))).isChecked();
    }

    /**
     * which must be one of the AlertDialog.BUTTON_* constants, and latestDialog() must be a
     * support-library AlertDialog or the cast fails.
     */
    private void clickDialog(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void activeSwitchStartsAndStopsTheService() throws Exception {
        // Permission is granted first so the switch is accepted and the start intent goes out. The
        // extra is read with -1 as the fallback, so a missing extra fails the comparison.
        grantOverlayPermission(true);
        openSettings();
        tapRow(R.string.settings_is_active_title);
        assertTrue(settings().isActive());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        assertEquals(OverlayService.START_MODE_APP_ACTIVATION_VALUE, started.getIntExtra(OverlayService.START_MODE_EXTRA_NAME, -1));

        // A service instance is started before switching off, so the stop has a running service to
        // act on.
        startOverlayService(OverlayService.START_MODE_APP_ACTIVATION_VALUE);
        tapRow(R.string.settings_is_active_title);
        assertFalse(settings().isActive());
        // Leaving at once: the screen is gone before the delayed stop runs
        openDrawerItem(R.id.nav_overlays_fragment);
        // Polls up to 100 times, 20 ms apart, which gives the delayed stop about two seconds to be
        // recorded.
        Intent stopped = null;
        for (int i = 0; i < 100 && stopped == null; i++) {
            Thread.sleep(20);
            stopped = shadowOf(app).getNextStoppedService();
        }
        assertEquals(OverlayService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void withoutPermissionTheSwitchIsRefusedAndExplained() {
        // Without permission, the tap must leave both the stored setting and the switch off and
        // start no service. The dialog's positive button then asks the system for the overlay
        // permission for this package.
        grantOverlayPermission(false);
        openSettings();
        tapRow(R.string.settings_is_active_title);
        assertFalse(settings().isActive());
        assertFalse(switchChecked(R.string.settings_is_active_key));
        assertNull(shadowOf(app).getNextStartedService());

        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent systemSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, systemSettings.getAction());
        assertEquals("package:com.evvania.screenoverlays", systemSettings.getDataString());

        // Returning with RESULT_CANCELED while the permission is still missing must show the
        // denial snackbar. The next test returns the same code after granting and expects no
        // snackbar, so the outcome follows the permission, not the result code.
        shadowOf(main).receiveResult(systemSettings, Activity.RESULT_CANCELED, null);
        idle();
        TextView snackbar = (TextView) main.findViewById(R.id.snackbar_text);
        assertEquals(app.getString(R.string.system_alert_window_permission_denied_msg), snackbar.getText().toString());
    }

    @Test
    public void returningWithThePermissionShowsNoDenial() {
        // Uses the on-boot row to show that the same permission gate applies to it. Permission is
        // granted between leaving and returning, as if the user allowed it in system settings.
        grantOverlayPermission(false);
        openSettings();
        tapRow(R.string.settings_activate_on_boot_title);
        assertFalse(settings().activateOnBoot());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent systemSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        grantOverlayPermission(true);
        shadowOf(main).receiveResult(systemSettings, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(main.findViewById(R.id.snackbar_text));

        // The second tap succeeds because the permission is now present.
        tapRow(R.string.settings_activate_on_boot_title);
        assertTrue(settings().activateOnBoot());
    }

    @Test
    public void fullOpacityAsksFirst() {
        openSettings();
        // The tap alone does not change the setting; the confirmation dialog decides. Negative
        // leaves the setting and the switch off, while positive turns both on and raises
        // OverlayShape's opacity ceiling to 100.
        tapRow(R.string.settings_allow_full_opacity_title);
        assertFalse(settings().allowFullOpacity());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(settings().allowFullOpacity());
        assertFalse(switchChecked(R.string.settings_allow_full_opacity_key));

        tapRow(R.string.settings_allow_full_opacity_title);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings().allowFullOpacity());
        assertTrue(switchChecked(R.string.settings_allow_full_opacity_key));
        assertEquals(100, com.evvania.screenoverlays.model.OverlayShape.getMaxAllowedOpacity());

        // Switching back off shows no dialog, so the setting drops at once.
        tapRow(R.string.settings_allow_full_opacity_title);
        assertFalse(settings().allowFullOpacity());
    }

    @Test
    public void testScreenColourIsPickedAndSaved() {
        openSettings();
        // The colour row replaces the settings screen with a ColorPickerFragment whose
        // "selectedColor" argument holds the stored colour. Picking blue and pressing back must
        // store 0xff0000ff, opaque blue in ARGB, and return to settings.
        tapRow(R.string.settings_test_screen_background_color_title);
        assertTrue(activeFragment() instanceof ColorPickerFragment);
        assertEquals(settings().testScreenBackgroundColor(), activeFragment().getArguments().getInt("selectedColor"));
        click(R.id.blueRect);
        main.onBackPressed();
        idle();
        assertTrue(activeFragment() instanceof SettingsFragment);
        assertEquals(0xff0000ff, settings().testScreenBackgroundColor());
    }

    @Test
    public void outlineSettingIsSaved() {
        openSettings();
        // The outline default is on, and one tap turns it off.
        assertTrue(settings().drawPositioningScreenOutline());
        tapRow(R.string.settings_draw_positioning_screen_outline_title);
        assertFalse(settings().drawPositioningScreenOutline());
    }

    @Test
    public void testSettingShowsTheWelcomeOnTheNextStart() {
        openSettings();
        // The test row sets the first-start flag, so a freshly built MainActivity redirects to
        // WelcomeActivity, the same path StartTest follows on a first launch.
        tapRow(R.string.settings_test_title);
        assertTrue(settings().firstStart());
        Activity next = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void xmlDefaultsAgreeWithTheResourceFallbacks() {
        startMain();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each pair is a preference key and the boolean resource it must default to. Comparing
        // against getAll() requires a stored Boolean of that value, because a missing key gives
        // null and fails.
        int[][] keysAndDefaults = {
                {R.string.settings_is_active_key, R.bool.settings_is_active_default_value},
                {R.string.settings_activate_on_boot_key, R.bool.settings_activate_on_boot_default_value},
                {R.string.settings_allow_full_opacity_key, R.bool.settings_allow_full_opacity_default_value},
                {R.string.settings_draw_positioning_screen_outline_key, R.bool.settings_draw_positioning_screen_outline_default_value},
                {R.string.settings_test_key, R.bool.settings_test_default_value},
        };
        for (int[] pair : keysAndDefaults) {
            String key = app.getString(pair[0]);
            assertEquals(key, app.getResources().getBoolean(pair[1]), prefs.getAll().get(key));
        }
        // The colour key has no stored default, so settings() must fall back to Color.BLACK.
        assertFalse(prefs.contains(app.getString(R.string.settings_test_screen_background_color_key)));
        assertEquals(Color.BLACK, settings().testScreenBackgroundColor());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        startMain();
        openDrawerItem(R.id.nav_about_fragment);
        assertTrue(activeFragment() instanceof AboutFragment);
        // The title and version are compared as literals, so they depend on the test locale and
        // the build's version name. contains allows extra text around the version.
        assertEquals("About", main.getTitle().toString());
        assertEquals(app.getString(R.string.app_name), ((TextView) main.findViewById(R.id.aboutAppNameLab)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.aboutVersionLab)).getText().toString().contains("1.0.1"));
    }
}
