/*
 * Holds process-wide objects created once in onCreate (the application context, a DBHelper and a
 * SettingsManager) and exposes them through getters, so code without its own Context can reach
 * them. The context and settings getters are static and return null until onCreate has run.
 * onTerminate closes the helper's database before the framework's own teardown. getVersionNumber
 * reads the installed package's versionName and falls back to "?" when the lookup throws.
 */
package com.evvania.screenoverlays;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;

import com.evvania.screenoverlays.db.DBHelper;

public class ApplicationExt extends Application {

    private static Context applicationContext;
    private static DBHelper dbHelper;
    private static SettingsManager settingsManager;

    public ApplicationExt() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = this.getApplicationContext();
        dbHelper = new DBHelper(this);
        settingsManager = new SettingsManager(applicationContext);
    }

    @Override
    public void onTerminate() {
        dbHelper.getDB().close();
        super.onTerminate();
    }

    public static Context getStaticApplicationContext() {
        return applicationContext;
    }

    public static SettingsManager getStaticSettingsManager() {
        return settingsManager;
    }

    public DBHelper getDBHelper() {
        return dbHelper;
    }

    // - Static methods
    public static String getVersionNumber(@NonNull Context context) {
        // Returned unchanged when the package lookup throws, since the empty catch block swallows
        // the exception.
        String version = "?";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {
        }
        return version;
    }
}
