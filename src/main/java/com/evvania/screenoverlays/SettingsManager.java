/*
 * Typed getters and setters over the app's default SharedPreferences. Each key and each default
 * value come from string, bool or integer resources, so a key never written reads as its resource
 * default. Writes use apply, which updates memory at once and saves to disk in the background. The
 * overloads with persistImmediately set to true use commit instead, which blocks until the write
 * finishes.
 */
package com.evvania.screenoverlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.preference.PreferenceManager;

public class SettingsManager {

    /**
     * Used on every access to resolve key strings and default values from resources.
     */
    private Context context;
    private SharedPreferences prefs;

    // - Constructors
    public SettingsManager(@NonNull Context context) {

        this.context = context;
        // The same default preferences file that MainActivity seeds with
        // PreferenceManager.setDefaultValues, so seeded values are what these getters read.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // - Public methods
    public boolean isActive() {

        // The resource default applies only when the key is absent; a stored false is returned as
        // false.
        boolean result = this.prefs.getBoolean(
                this.context.getString(R.string.settings_is_active_key),
                this.context.getResources().getBoolean(R.bool.settings_is_active_default_value)
        );

        return result;
    }

    public void persistIsActive(boolean value) {
        this.persistIsActive(value, false);
    }

    /**
     * commit writes synchronously and returns a success flag, which is ignored here. apply only
     * queues the disk write, so a process killed right afterwards may lose the value.
     */
    public void persistIsActive(boolean value, boolean persistImmediately) {

        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putBoolean(this.context.getString(R.string.settings_is_active_key), value);

        if (persistImmediately) {
            editor.commit();
        }
        else {
            editor.apply();
        }

    }

    /**
     * Read by the boot receiver through its own SettingsManager built from the receiver's context.
     */
    public boolean activateOnBoot() {

        boolean result = this.prefs.getBoolean(
                this.context.getString(R.string.settings_activate_on_boot_key),
                this.context.getResources().getBoolean(R.bool.settings_activate_on_boot_default_value)
        );

        return result;
    }

    public void persistActivateOnBoot(boolean value) {
        this.persistActivateOnBoot(value, false);
    }

    public void persistActivateOnBoot(boolean value, boolean persistImmediately) {

        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putBoolean(this.context.getString(R.string.settings_activate_on_boot_key), value);

        if (persistImmediately) {
            editor.commit();
        }
        else {
            editor.apply();
        }

    }

    public int testScreenBackgroundColor() {

        // getInt throws ClassCastException if the key already holds a value of another type.
        int result = this.prefs.getInt(
                this.context.getString(R.string.settings_test_screen_background_color_key),
                this.context.getResources().getInteger(R.integer.settings_test_screen_background_color_default_value)
        );

        return result;
    }

    /**
     * Always written with apply; unlike the boolean setters above, there is no immediate overload.
     */
    public void persistTestScreenBackgroundColor(int value) {

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(this.context.getString(R.string.settings_test_screen_background_color_key), value);
        editor.apply();
    }

    public boolean allowFullOpacity() {

        boolean result = this.prefs.getBoolean(
                this.context.getString(R.string.settings_allow_full_opacity_key),
                this.context.getResources().getBoolean(R.bool.settings_allow_full_opacity_default_value)
        );

        return result;
    }

    public void persistAllowFullOpacity(boolean value) {
        this.persistAllowFullOpacity(value, false);
    }

    public void persistAllowFullOpacity(boolean value, boolean persistImmediately) {

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(this.context.getString(R.string.settings_allow_full_opacity_key), value);

        if (persistImmediately) {
            editor.commit();
        }
        else {
            editor.apply();
        }

    }

    /**
     * While this returns true, MainActivity.onCreate opens the welcome screen and finishes itself.
     */
    public boolean firstStart() {

        boolean result = this.prefs.getBoolean(
                this.context.getString(R.string.settings_first_start_key),
                this.context.getResources().getBoolean(R.bool.settings_first_start_default_value)
        );

        return result;
    }

    /**
     * Written with apply only, so the flag may not reach disk if the process dies right after.
     */
    public void persistFirstStart(boolean value) {

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(this.context.getString(R.string.settings_first_start_key), value);
        editor.apply();
    }

    public boolean drawPositioningScreenOutline() {

        boolean result = this.prefs.getBoolean(
                this.context.getString(R.string.settings_draw_positioning_screen_outline_key),
                this.context.getResources().getBoolean(R.bool.settings_draw_positioning_screen_outline_default_value)
        );

        return result;
    }

    public void persistDrawPositioningScreenOutline(boolean value) {

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(this.context.getString(R.string.settings_draw_positioning_screen_outline_key), value);
        editor.apply();
    }


    /**
     * No setter for this key exists in this class; the value changes only through whatever else
     * writes the shared file.
     */
    public boolean test() {

        boolean result = this.prefs.getBoolean(
                this.context.getString(R.string.settings_test_key),
                this.context.getResources().getBoolean(R.bool.settings_test_default_value));

        return result;
    }

}
