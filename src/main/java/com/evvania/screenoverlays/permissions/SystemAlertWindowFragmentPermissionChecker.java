/*
 * Binds the overlay-permission checker to a Fragment, which then supplies the context and launches
 * the settings screen.
 */
package com.evvania.screenoverlays.permissions;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

public class SystemAlertWindowFragmentPermissionChecker extends SystemAlertWindowPermissionChecker{

    /**
     * These overrides widen the base class's protected fragment accessors to public.
     */
    @Override
    public Fragment getFragment() {
        return super.getFragment();
    }

    @Override
    public void setFragment(Fragment fragment) {
        super.setFragment(fragment);
    }

    /**
     * The fragment is set after super because the base constructor only stores the snackbar root
     * and request code.
     */
    public SystemAlertWindowFragmentPermissionChecker(@NonNull Fragment fragment,
                                                      @NonNull View snackbarRootLayout,
                                                      int permissionRequestCode){
        super(snackbarRootLayout, permissionRequestCode);
        // The fragment supplies the context and starts the settings activity
        super.setFragment(fragment);
    }

}
