/*
 * Shows the app's preference screen and reacts to its changes: switching the active setting starts
 * or stops the overlay service, the two switches that need the overlay permission are gated by a
 * permission checker, and turning on full opacity goes through a confirmation dialog. The test
 * screen color is chosen in a color picker that the host activity opens; its result comes back
 * through a callback that either applies it at once or parks it in a holder until the view is
 * restored. Listeners are attached in onResume and removed in onPause, so changes are handled only
 * while the screen is resumed.
 */
package com.evvania.screenoverlays.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvania.screenoverlays.R;
import com.evvania.screenoverlays.SettingsManager;
import com.evvania.screenoverlays.fragments.common.IFragmentManagerActivity;
import com.evvania.screenoverlays.fragments.common.IFragmentResultReceiver;
import com.evvania.screenoverlays.permissions.SystemAlertWindowFragmentPermissionChecker;
import com.evvania.screenoverlays.services.OverlayService;

public class SettingsFragment extends PreferenceFragmentCompat implements IFragmentResultReceiver {

    public static final String FRAGMENT_TAG = "SettingsFragment";
    /**
     * Distinct request codes let the permission checker's result be tied to either the active
     * switch or the activate-on-boot switch; the checker is given one of them just before each
     * check.
     */
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION_ISACTIVE_REQUEST_CODE = 200;
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION_ACTIVATEONBOOT_REQUEST_CODE = 201;

    private SettingsManager settingsManager;
    private IActivityListener activityListener;
    private RecyclerView.Adapter rootAdapter;
    private PendingReceivedResults pendingReceivedResults = new PendingReceivedResults();
    /**
     * Created only once a view exists, so each use checks it for null first.
     */
    private SystemAlertWindowFragmentPermissionChecker systemAlertWindowPermissionChecker;

    /**
     * Receives the picked color; while the fragment is not visible, for example with the picker on
     * top of it, the color is stored and applied later in onViewStateRestored.
     */
    private ColorPickerFragment.IFragmentResult colorPickerFragmentResult = new ColorPickerFragment.IFragmentResult() {
        @Override
        public void onColorPickerResult(int selectedColor) {
            if (isVisible()) {
                updateTestScreenBackgroundColorValue(selectedColor);
            } else {
                pendingReceivedResults.setSelectedColor(selectedColor);
            }
        }
    };

    /**
     * Returning false rejects the new value, so the switch keeps its old state. For the two
     * permission-gated switches the change is accepted only if checkPermission reports true; with
     * no checker yet it falls through and is accepted. Turning full opacity on while it is not yet
     * allowed is always rejected here, and the dialog's OK button sets it instead; turning it off
     * is accepted.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.getKey().equals(getString(R.string.settings_is_active_key))) {
                if (systemAlertWindowPermissionChecker != null) {
                    systemAlertWindowPermissionChecker.setPermissionRequestCode(SYSTEM_ALERT_WINDOW_PERMISSION_ISACTIVE_REQUEST_CODE);
                    return systemAlertWindowPermissionChecker.checkPermission();
                }
            } else if (preference.getKey().equals(getString(R.string.settings_activate_on_boot_key))) {
                if (systemAlertWindowPermissionChecker != null) {
                    systemAlertWindowPermissionChecker.setPermissionRequestCode(SYSTEM_ALERT_WINDOW_PERMISSION_ACTIVATEONBOOT_REQUEST_CODE);
                    return systemAlertWindowPermissionChecker.checkPermission();
                }
            } else if (preference.getKey().equals(getString(R.string.settings_allow_full_opacity_key))) {
                if (!settingsManager.allowFullOpacity()) {
                    displayFullOpacityWarningDialog();
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * Runs after a value has been saved, unlike the listener above, which can veto it before
     * saving.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(getString(R.string.settings_is_active_key))) {
                // Reads the saved value, so true means the switch was just turned on;
                // startOverlayService does nothing if the service already runs.
                if (settingsManager.isActive()) {
                    startOverlayService();
                } else if (OverlayService.isRunning()) {
                    // The stop runs on a separate thread after a 300 ms pause; an interrupt only
                    // cuts the pause short. It goes through the application, because the screen
                    // may be gone by then.
                    final Context context = getActivity().getApplicationContext();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                            }
                            Intent service = new Intent(context, OverlayService.class);
                            context.stopService(service);
                        }
                    }).start();
                }
            } else if (key.equals(getString(R.string.settings_test_key))) {
                // Any change to the test setting sets the first-start flag back to true.
                settingsManager.persistFirstStart(true);
            }
        }
    };

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    public interface IActivityListener {
        void startColorPicker(int selectedColor, String colorPickerName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = new SettingsManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView =  super.onCreateView(inflater, container, savedInstanceState);
        if (fragmentView != null) {
            fragmentView.setId(R.id.settingsFragment);
            //apply background to the fragment view
            fragmentView.setBackgroundColor(getContext().getResources().getColor(R.color.background));
            // On older versions the list padding is left as the library sets it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // remove padding from the list
                View list = fragmentView.findViewById(R.id.list);
                if (list != null) {
                    list.setPadding(0, 0, 0, 0);
                }
            }

            // initialize permission checker
            systemAlertWindowPermissionChecker = new SystemAlertWindowFragmentPermissionChecker(this, fragmentView, -1);
        }
        return fragmentView;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getString(R.string.fragment_settings_title));

        // Each listener set here is removed in onPause. The three keys must exist in the
        // preferences XML, since the result of findPreference is used without a null check.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        findPreference(getString(R.string.settings_is_active_key)).setOnPreferenceChangeListener(preferenceChangeListener);
        findPreference(getString(R.string.settings_activate_on_boot_key)).setOnPreferenceChangeListener(preferenceChangeListener);
        findPreference(getString(R.string.settings_allow_full_opacity_key)).setOnPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onPause() {
        findPreference(getString(R.string.settings_is_active_key)).setOnPreferenceChangeListener(null);
        findPreference(getString(R.string.settings_activate_on_boot_key)).setOnPreferenceChangeListener(null);
        findPreference(getString(R.string.settings_allow_full_opacity_key)).setOnPreferenceChangeListener(null);
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        settingsManager = null;
        rootAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the host does not implement IFragmentManagerActivity the listener stays null; the
        // cast throws ClassCastException if the host returns some other listener type.
        if (activity instanceof IFragmentManagerActivity) {
            activityListener = (SettingsFragment.IActivityListener) ((IFragmentManagerActivity) activity).getActivityListenerForFragment(this);
        }
    }

    @Override
    public void onDetach() {
        activityListener = null;
        super.onDetach();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Applies a color that arrived while the fragment was hidden, once the preference list is
        // back, then clears the flag so it is applied only once.
        if (pendingReceivedResults.arePendingResultsAvailable()) {
            updateTestScreenBackgroundColorValue(pendingReceivedResults.getSelectedColor());
            pendingReceivedResults.resetPendingResultsAvailability();
        }
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Kept so color and full-opacity updates can redraw the list with notifyDataSetChanged.
        rootAdapter = super.onCreateAdapter(preferenceScreen);
        return rootAdapter;
    }

    private void updateTestScreenBackgroundColorValue(int newValue) {
        // callChangeListener runs the preference's change listener, if any, and the color is saved
        // and the list redrawn only when it returns true; with no listener set it returns true.
        if (findPreference(getString(R.string.settings_test_screen_background_color_key)).callChangeListener(newValue)) {
            settingsManager.persistTestScreenBackgroundColor(newValue);
            rootAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Object getResultReceiverForFragment(Fragment fragmentInstance) {
        // Only ColorPickerFragment gets a receiver; any other fragment gets null.
        Object result = null;
        if (fragmentInstance instanceof ColorPickerFragment) {
            result = colorPickerFragmentResult;
        }
        return result;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        boolean handled = false;
        // Tapping the color entry skips the library's default handling and asks the host to open
        // the picker, seeded with the current saved color and the entry's title. This needs
        // activityListener, which is set only in onAttach when the host implements
        // IFragmentManagerActivity.
        if (preference.getKey().equals(getString(R.string.settings_test_screen_background_color_key))) {
            activityListener.startColorPicker(settingsManager.testScreenBackgroundColor(), getString(R.string.settings_test_screen_background_color_title));
            handled = true;
        } else {
            handled = super.onPreferenceTreeClick(preference);
        }
        return handled;
    }

    private void startOverlayService() {
        // Checking isRunning first avoids sending a second start intent to a running service; the
        // extra marks the start with the app-activation mode.
        if (!OverlayService.isRunning()) {
            Intent service = new Intent(getActivity(), OverlayService.class);
            service.putExtra(OverlayService.START_MODE_EXTRA_NAME, OverlayService.START_MODE_APP_ACTIVATION_VALUE);
            getActivity().startService(service);
        }
    }

    private void displayFullOpacityWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.dialog_full_opacity_setting_warning_msg));
        builder.setPositiveButton(R.string.dialog_full_opacity_setting_warning_ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves the setting first, then checks the switch on screen; the switch is set
                // directly because the tap that opened this dialog was rejected by
                // preferenceChangeListener.
                settingsManager.persistAllowFullOpacity(true, true);

                Preference pref = findPreference(getString(R.string.settings_allow_full_opacity_key));
                if (pref != null && pref instanceof SwitchPreferenceCompat) {
                    ((SwitchPreferenceCompat)pref).setChecked(true);
                }
                rootAdapter.notifyDataSetChanged();
            }
        });

        builder.setNegativeButton(R.string.dialog_full_opacity_setting_warning_cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the checker, which was given request code 200 or 201 for the
        // pending check.
        if (systemAlertWindowPermissionChecker != null) {
            systemAlertWindowPermissionChecker.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Holds at most one color; a second result before it is consumed overwrites the first. The
     * flag is set by setSelectedColor and cleared only by resetPendingResultsAvailability.
     */
    private static class PendingReceivedResults {
        private boolean arePendingResultsAvailable = false;
        private int selectedColor;

        public boolean arePendingResultsAvailable() {
            return arePendingResultsAvailable;
        }

        public void resetPendingResultsAvailability() {
            arePendingResultsAvailable = false;
        }

        public int getSelectedColor() {
            return selectedColor;
        }

        public void setSelectedColor(int selectedColor) {
            this.selectedColor = selectedColor;
            this.arePendingResultsAvailable = true;
        }
    }
}
