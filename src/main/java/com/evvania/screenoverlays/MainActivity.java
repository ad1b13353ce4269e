/*
 * Hosts one content frame and a navigation drawer. Drawer items swap in a top-level fragment
 * (overlays, settings, about) without touching the back stack. Fragments open drill-down screens
 * (layers, overlay settings, color picker) through listener objects obtained from
 * getActivityListenerForFragment; these push a new fragment onto the back stack with the previous
 * one as its target. The toolbar home button opens the drawer at the root and pops the stack
 * otherwise, and its icon follows the stack depth. The chosen drawer section survives recreation
 * through a serializable InstanceState, and on resume the overlay service is started when the
 * setting is on and the permission is held.
 */
package com.evvania.screenoverlays;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.evvania.screenoverlays.fragments.AboutFragment;
import com.evvania.screenoverlays.fragments.ColorPickerFragment;
import com.evvania.screenoverlays.fragments.LayersFragment;
import com.evvania.screenoverlays.fragments.OverlaySettingsFragment;
import com.evvania.screenoverlays.fragments.OverlaysFragment;
import com.evvania.screenoverlays.fragments.SettingsFragment;
import com.evvania.screenoverlays.fragments.common.IFragmentManagerActivity;
import com.evvania.screenoverlays.permissions.SystemAlertWindowActivityPermissionChecker;
import com.evvania.screenoverlays.services.OverlayService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements IFragmentManagerActivity {

    /**
     * Top-level section chosen in the drawer; the only state saved across recreation.
     */
    private enum ActivityEnvironment {
        OVERLAYS,
        SETTINGS,
        ABOUT
    }

    /**
     * OVERLAYS, SETTINGS and ABOUT are drawer roots; the other kinds are only pushed onto the back
     * stack by the fragment listeners.
     */
    private enum ActivityFragmentKind {
        OVERLAYS,
        LAYERS,
        COLOR_PICKER,
        OVERLAY_SETTINGS,
        SETTINGS,
        ABOUT
    }

    /**
     * Bundle key under which onSaveInstanceState stores the InstanceState and
     * onRestoreInstanceState reads it.
     */
    private static final String STATE_BUNDLE_INSTANCE = "InstanceState";
    /**
     * Request code given to the permission checker, so results forwarded from onActivityResult can
     * be matched to its own request.
     */
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE = 100;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FrameLayout flContent;
    /**
     * Starts as OVERLAYS and changes only when updateDrawerSelection finds a matching menu item.
     */
    private ActivityEnvironment activeEnvironment = ActivityEnvironment.OVERLAYS;
    private SystemAlertWindowActivityPermissionChecker systemAlertWindowPermissionChecker;
    private SettingsManager settingsManager;

    /**
     * Added in onResume and removed in onPause, so icon updates only happen while in the
     * foreground; onResume also refreshes the icon directly to catch changes made while paused.
     */
    private FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        public void onBackStackChanged() {

            updateActionBarHomeIcon();
        }
    };

    /**
     * Each callback copies the overlay's data into the target fragment's argument object and
     * pushes that fragment with the back stack enabled, so Back returns to the overlay list.
     */
    private OverlaysFragment.IActivityListener overlaysFragmentActivityListener = new OverlaysFragment.IActivityListener() {
        public void editOverlay(long activeOverlayId, String activeOverlayName) {

            LayersFragment.NewInstanceArguments newInstanceArguments = new LayersFragment.NewInstanceArguments();
            newInstanceArguments.overlayId = activeOverlayId;
            newInstanceArguments.overlayName = activeOverlayName;

            MainActivity.this.activateFragment(ActivityFragmentKind.LAYERS, true, newInstanceArguments);
        }

        public void editOverlaySettings(long activeOverlayId, String activeOverlayName, boolean alwaysActive, Calendar activationTime, Calendar deactivationTime) {

            OverlaySettingsFragment.NewInstanceArguments newInstanceArguments = new OverlaySettingsFragment.NewInstanceArguments();
            newInstanceArguments.overlayId = activeOverlayId;
            newInstanceArguments.overlayName = activeOverlayName;
            newInstanceArguments.alwaysActive = alwaysActive;
            newInstanceArguments.activationTime = activationTime;
            newInstanceArguments.deactivationTime = deactivationTime;

            MainActivity.this.activateFragment(ActivityFragmentKind.OVERLAY_SETTINGS, true, newInstanceArguments);
        }
    };

    /**
     * Opens the shared color picker on top of the layers screen; activateFragment makes the layers
     * fragment the picker's target.
     */
    private LayersFragment.IActivityListener layersFragmentActivityListener = new LayersFragment.IActivityListener() {
        public void startColorPicker(int initiallySelectedColor, String colorPickerTitle) {

            // Activate the Color Picker Fragment
            ColorPickerFragment.NewInstanceArguments newInstanceArguments = new ColorPickerFragment.NewInstanceArguments();
            newInstanceArguments.selectedColor = initiallySelectedColor;
            newInstanceArguments.title = colorPickerTitle;

            MainActivity.this.activateFragment(ActivityFragmentKind.COLOR_PICKER, true, newInstanceArguments);
        }
    };

    /**
     * Same picker path as the layers listener, with the settings fragment becoming the picker's
     * target.
     */
    private SettingsFragment.IActivityListener settingsFragmentActivityListener = new SettingsFragment.IActivityListener() {
        public void startColorPicker(int initiallySelectedColor, String colorPickerTitle) {

            // Activate the Color Picker Fragment
            ColorPickerFragment.NewInstanceArguments newInstanceArguments = new ColorPickerFragment.NewInstanceArguments();
            newInstanceArguments.selectedColor = initiallySelectedColor;
            newInstanceArguments.title = colorPickerTitle;

            MainActivity.this.activateFragment(ActivityFragmentKind.COLOR_PICKER, true, newInstanceArguments);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.settingsManager = new SettingsManager(this);

        // readAgain is false, so defaults from the preferences XML are written only on the first
        // run and never overwrite values the user has changed.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        this.flContent = (FrameLayout) this.findViewById(R.id.flContent);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup the drawer view
        navigationView = (NavigationView) this.findViewById(R.id.navigationView);
        setupDrawerContent(navigationView);

        // Setup the SYSTEM_ALERT_WINDOW permission checker
        this.systemAlertWindowPermissionChecker = new SystemAlertWindowActivityPermissionChecker(this, this.flContent, SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE);

        // Check for first start
        if (this.settingsManager.firstStart()) {
            // On first start the welcome screen takes over and this activity finishes; the
            // permission checker is already built by now, so lifecycle callbacks that run
            // afterwards still find it non-null.
            startActivity(new Intent(this, WelcomeActivity.class));
            this.finish();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Call the SYSTEM_ALERT_WINDOW permission checker
        if (this.systemAlertWindowPermissionChecker != null) {
            // Every result is passed along with its request code; the checker is null only if
            // onCreate has not reached its construction.
            this.systemAlertWindowPermissionChecker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register listener for subsequent back stack change events
        this.getSupportFragmentManager().addOnBackStackChangedListener(this.onBackStackChangedListener);

        // Initialize the correct action bar home icon
        this.updateActionBarHomeIcon();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Start OverlayService if the user settings is active
        if (this.settingsManager.isActive()) {

            // Runs on every fragment resume, so returning with the permission granted starts the
            // service here; if checkPermission returns false nothing is started.
            if (this.systemAlertWindowPermissionChecker.checkPermission()) {
                this.startOverlayService();
            }
        }
    }

    @Override
    protected void onPause() {
        this.getSupportFragmentManager().removeOnBackStackChangedListener(this.onBackStackChangedListener);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch(item.getItemId()) {

            case android.R.id.home: {
                // With an empty back stack, the home button shows the menu icon and opens the
                // drawer; otherwise it acts as Up and pops one screen.
                if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    // Open the navigation drawer
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                else {
                    // Go back to the previous fragment
                    this.getSupportFragmentManager().popBackStack();
                }

                result = true;
            }
            break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only otherwise falls through to default handling
        // (popping the stack or finishing).
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            // Close the open navigation drawer
            drawerLayout.closeDrawers();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Activate the default first fragment
        if (savedInstanceState == null) {
            // Only on a fresh launch, because after recreation the fragment manager restores the
            // displayed fragments and onRestoreInstanceState restores the drawer check. Selecting
            // the first menu item both checks it and shows its fragment.
            selectDrawerItem(navigationView.getMenu().getItem(0));
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {

            // Restores only the drawer check and activeEnvironment; no fragment is created, since
            // the fragment manager has already restored them.
            InstanceState is = (InstanceState) savedInstanceState.getSerializable(STATE_BUNDLE_INSTANCE);
            if (is != null) {
                updateDrawerSelection(is.activeEnvironment);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        InstanceState is = new MainActivity.InstanceState();
        is.activeEnvironment = this.activeEnvironment;

        savedInstanceState.putSerializable(STATE_BUNDLE_INSTANCE, is);
    }

    /**
     * For LAYERS, COLOR_PICKER and OVERLAY_SETTINGS, newInstanceArguments must be that fragment's
     * NewInstanceArguments type or the cast throws ClassCastException; for the other kinds it is
     * ignored.
     */
    private void activateFragment(ActivityFragmentKind fragmentKind, boolean addToBackStack, Object newInstanceArguments) {

        Fragment fragmentInstance = null;
        String fragmentTag = null;

        switch (fragmentKind) {

            case OVERLAYS: {
                fragmentInstance = OverlaysFragment.newInstance();
                fragmentTag = OverlaysFragment.FRAGMENT_TAG;
            }
            break;

            case LAYERS: {
                fragmentInstance = LayersFragment.newInstance((LayersFragment.NewInstanceArguments) newInstanceArguments);
                fragmentTag = LayersFragment.FRAGMENT_TAG;
            }
            break;

            case COLOR_PICKER: {
                fragmentInstance = ColorPickerFragment.newInstance((ColorPickerFragment.NewInstanceArguments) newInstanceArguments);
                fragmentTag = ColorPickerFragment.FRAGMENT_TAG;
            }
            break;

            case OVERLAY_SETTINGS: {
                fragmentInstance = OverlaySettingsFragment.newInstance((OverlaySettingsFragment.NewInstanceArguments) newInstanceArguments);
                fragmentTag = OverlaySettingsFragment.FRAGMENT_TAG;
            }
            break;

            case SETTINGS: {
                fragmentInstance = SettingsFragment.newInstance();
                fragmentTag = SettingsFragment.FRAGMENT_TAG;
            }
            break;

            case ABOUT: {
                fragmentInstance = AboutFragment.newInstance();
                fragmentTag = AboutFragment.FRAGMENT_TAG;
            }
            break;
        }

        if (fragmentInstance != null) {

            // Must run before replace, while the outgoing fragment is still the last child of
            // flContent and getActiveFragment can find it; the new fragment can then reach it
            // through getTargetFragment.
            if (addToBackStack) {
                // Specify prior fragment instance as the target fragment
                fragmentInstance.setTargetFragment(getActiveFragment(), 0);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Stacked transitions slide, and the pop animations play in reverse when Back pops the
            // entry.
            if (addToBackStack) {
                // Set the animations for transitioning in
                fragmentTransaction.setCustomAnimations(
                        R.anim.slide_in_right,  // enter
                        R.anim.slide_out_left,  // exit
                        R.anim.slide_in_left,   // popEnter
                        R.anim.slide_out_right  // popExit
                );

                // add to backstack
                fragmentTransaction.addToBackStack(null);
            }
            else {
                // Top-level swaps are not stacked, so Back from a drawer root leaves the activity
                // instead of returning to the previous section.
                fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fast_fade_out);
            }

            // replace removes the fragments in flContent and registers the new one under its tag,
            // which getActiveFragment later uses to look it up.
            fragmentTransaction.replace(R.id.flContent, fragmentInstance, fragmentTag);

            // commit is asynchronous, so the swap happens on a later main-thread pass; calling it
            // after onSaveInstanceState throws IllegalStateException.
            fragmentTransaction.commit();
        }
    }

    /**
     * Finds the displayed fragment from the view side. It takes the last child of flContent, maps
     * that view's id to a fragment tag, and looks the fragment up by tag. It returns null when the
     * frame is empty or the child's id matches none of the six cases.
     */
    public Fragment getActiveFragment() {

        Fragment result = null;
        View childView;

        int count = this.flContent.getChildCount();
        if (count > 0) {

            childView = this.flContent.getChildAt(count - 1);
            int fragmentId = childView.getId();
            switch (fragmentId) {

                case R.id.overlaysFragment: {
                    result = this.getSupportFragmentManager().findFragmentByTag(OverlaysFragment.FRAGMENT_TAG);
                }
                break;

                case R.id.layersFragment: {
                    result = this.getSupportFragmentManager().findFragmentByTag(LayersFragment.FRAGMENT_TAG);
                }
                break;

                case R.id.colorPickerFragment: {
                    result = this.getSupportFragmentManager().findFragmentByTag(ColorPickerFragment.FRAGMENT_TAG);
                }
                break;

                case R.id.overlaySettingsFragment: {
                    result = this.getSupportFragmentManager().findFragmentByTag(OverlaySettingsFragment.FRAGMENT_TAG);
                }
                break;

                case R.id.settingsFragment: {
                    result = this.getSupportFragmentManager().findFragmentByTag(SettingsFragment.FRAGMENT_TAG);
                }
                break;

                case R.id.aboutFragment: {
                    result = this.getSupportFragmentManager().findFragmentByTag(AboutFragment.FRAGMENT_TAG);
                }
                break;

            }
        }

        return result;
    }

    /**
     * Fragments call this to get their callback object. OverlaysFragment, LayersFragment and
     * SettingsFragment each get their own listener; any other fragment, including the color
     * picker, gets null.
     */
    @Override
    public Object getActivityListenerForFragment(Object fragmentInstance) {

        Object result = null;

        if (fragmentInstance instanceof OverlaysFragment) {
            result = this.overlaysFragmentActivityListener;
        }
        else if (fragmentInstance instanceof LayersFragment) {
            result = this.layersFragmentActivityListener;
        }
        else if (fragmentInstance instanceof SettingsFragment) {
            result = this.settingsFragmentActivityListener;
        }

        return result;
    }

    /**
     * A back stack entry means a drill-down screen is showing. In that case resource 0 restores
     * the theme's default Up arrow; at the root, the menu drawable signals that home opens the
     * drawer.
     */
    private void updateActionBarHomeIcon() {

        ActionBar ab = getSupportActionBar();

        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            ab.setHomeAsUpIndicator(0);
        }
        else {
            ab.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        }
    }

    private void setupDrawerContent(NavigationView navigationView) {
        // setup item click listener
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                }
        );
    }

    /**
     * Checks exactly the menu items mapped to selectedEnvironment and unchecks all others.
     * activeEnvironment changes only on a match, so an item with an unmapped id (null environment)
     * matches only when selectedEnvironment is itself null.
     */
    private void updateDrawerSelection(ActivityEnvironment selectedEnvironment) {

        Menu m = navigationView.getMenu();
        MenuItem mi;

        for (int i = 0; i < m.size(); i++) {

            mi = m.getItem(i);
            ActivityEnvironment currEnvironment = null;

            switch (mi.getItemId()) {

                case R.id.nav_overlays_fragment: {
                    currEnvironment = ActivityEnvironment.OVERLAYS;
                }
                break;

                case R.id.nav_settings_fragment: {
                    currEnvironment = ActivityEnvironment.SETTINGS;
                }
                break;

                case R.id.nav_about_fragment: {
                    currEnvironment = ActivityEnvironment.ABOUT;
                }
                break;
            }

            if (currEnvironment == selectedEnvironment) {
                mi.setChecked(true);
                this.activeEnvironment = selectedEnvironment;
            }
            else {
                mi.setChecked(false);
            }
        }
    }

    private void selectDrawerItem(MenuItem menuItem) {

        // Create/show the mapped fragment
        switch(menuItem.getItemId()) {

            // Items with an unmapped id fall through without showing a fragment, but the drawer is
            // still closed below.
            case R.id.nav_overlays_fragment: {
                this.updateDrawerSelection(ActivityEnvironment.OVERLAYS);
                this.activateFragment(ActivityFragmentKind.OVERLAYS, false, null);
            }
            break;

            case R.id.nav_settings_fragment: {
                this.updateDrawerSelection(ActivityEnvironment.SETTINGS);
                this.activateFragment(ActivityFragmentKind.SETTINGS, false, null);
            }
            break;

            case R.id.nav_about_fragment: {
                this.updateDrawerSelection(ActivityEnvironment.ABOUT);
                this.activateFragment(ActivityFragmentKind.ABOUT, false, null);
            }
            break;
        }

        // Close the navigation drawer
        drawerLayout.closeDrawers();
    }

    /**
     * Skips the start when OverlayService reports it is running; otherwise it tags the intent with
     * the app-activation start mode, as opposed to the boot mode the boot receiver uses.
     */
    private void startOverlayService() {
        if (!OverlayService.isRunning()) {

            final Intent serviceStartIntent = new Intent(this, OverlayService.class);
            serviceStartIntent.putExtra(OverlayService.START_MODE_EXTRA_NAME, OverlayService.START_MODE_APP_ACTIVATION_VALUE);
            startService(serviceStartIntent);
        }
    }

    /**
     * Serialized by hand so only the enum constant's name is written. readObject maps it back with
     * valueOf, which throws IllegalArgumentException for a name that is not a constant.
     * writeObject throws NullPointerException if activeEnvironment is null.
     */
    private static class InstanceState implements Serializable {

        private static final long serialVersionUID = 1L;

        public ActivityEnvironment activeEnvironment;

        public InstanceState() {
        }

        // Custom deserialization
        private void readObject(final ObjectInputStream s) throws IOException, ClassNotFoundException {

            this.activeEnvironment = ActivityEnvironment.valueOf(s.readUTF());
        }

        // Custom serialization
        private void writeObject(final ObjectOutputStream s) throws IOException {

            s.writeUTF(this.activeEnvironment.name());
        }
    }
}
