/*
 * Binds an overlay-permission checker to an activity: the constructor passes the snackbar root
 * view and request code to the base checker, then stores the activity through the base setter; the
 * activity accessors forward to the base class unchanged.
 */
package com.evvania.screenoverlays.permissions;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Overlay-permission checker hosted by an activity.
 */
public class SystemAlertWindowActivityPermissionChecker extends SystemAlertWindowPermissionChecker{

    @Override
    public Activity getActivity() {
        return super.getActivity();
    }

    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);
    }

    public SystemAlertWindowActivityPermissionChecker(@NonNull Activity activity,
                                                      @NonNull View snackbarRootLayout,
                                                      int permissionRequestCode){
        // Java needs the base constructor call first, so the activity can only be stored once it
        // returns.
        super(snackbarRootLayout, permissionRequestCode);
        // The activity supplies the context and starts the settings activity
        super.setActivity(activity);
    }

}
