/*
 * Asks for the permission to draw over other apps, which from API 23 is granted in a system
 * settings screen rather than a runtime prompt. checkPermission shows an explanatory dialog whose
 * button opens that screen through the host activity or fragment. The outcome is handled once the
 * host passes its result to onActivityResult, which reads the grant back from
 * Settings.canDrawOverlays and shows a denial snackbar if it is still missing. A subclass sets
 * activity or fragment; when both are set, activity takes precedence.
 */
package com.evvania.screenoverlays.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.evvania.screenoverlays.R;

public abstract class SystemAlertWindowPermissionChecker {

    final protected View SNACKBAR_ROOT_LAYOUT;

    protected Activity activity;

    protected Fragment fragment;

    /**
     * When true, the host activity is finished right after the settings screen is launched.
     */
    protected boolean finishCurrentActivityUponSettingsRedirect;

    protected int permissionRequestCode;



    public SystemAlertWindowPermissionChecker(@NonNull View snackbarRootLayout,
                                              int permissionRequestCode){
        SNACKBAR_ROOT_LAYOUT = snackbarRootLayout;
        this.permissionRequestCode = permissionRequestCode;
    }


    protected Activity getActivity() {
        return activity;
    }


    protected void setActivity(Activity activity) {
        this.activity = activity;
    }


    protected Fragment getFragment() {
        return fragment;
    }


    protected void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }


    public boolean isFinishCurrentActivityUponSettingsRedirect() {
        return finishCurrentActivityUponSettingsRedirect;
    }


    /**
     * Defines whether overlay permission settings redirection should finish current activity/fragment.
     * Default false
     */
    public void setFinishCurrentActivityUponSettingsRedirect(boolean finishCurrentActivityUponSettingsRedirect) {
        this.finishCurrentActivityUponSettingsRedirect = finishCurrentActivityUponSettingsRedirect;
    }


    /**
     * Activity first, then the fragment's context; null when neither has been set.
     */
    protected Context getContext(){
        return activity != null ?
                activity :
                fragment != null ? fragment.getContext() : null;
    }


    /**
     * Dispatches to whichever host is set and does nothing if neither is; with a fragment host the
     * finish applies to the fragment's activity.
     */
    protected void startActivityForResult(Intent intent, int requestCode){
        if(activity != null){
            activity.startActivityForResult(intent, requestCode);

            if(finishCurrentActivityUponSettingsRedirect){
                activity.finish();
            }
        }
        else if(fragment != null){
            fragment.startActivityForResult(intent, requestCode);

            if(finishCurrentActivityUponSettingsRedirect){
                fragment.getActivity().finish();
            }
        }
    }


    public int getPermissionRequestCode() {
        return permissionRequestCode;
    }


    public void setPermissionRequestCode(int permissionRequestCode) {
        this.permissionRequestCode = permissionRequestCode;
    }



    /**
     * @return whether the permission has been granted
     */
    public boolean checkPermission(){
        // Starts true so the pre-API-23 path returns granted with no dialog.
        boolean granted = true;
        // Before API 23 the overlay permission is granted at install time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getContext())) {
                requestPermission();
                // The actual grant happens later in the settings screen, so the caller learns the
                // outcome only through onActivityResult.
                granted = false;
            }
        }
        return granted;
    }


    protected void displayPermissionDeniedMsg(){
        // Both strings are read through getContext(), so a host must be set before this runs.
        Snackbar.make(SNACKBAR_ROOT_LAYOUT,
                getContext().getString(R.string.system_alert_window_permission_denied_msg),
                Snackbar.LENGTH_INDEFINITE).setAction(
                getContext().getString(R.string.system_alert_window_permission_denied_ok_btn_label),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Do nothing
                    }
                }).show();
    }


    /**
     * Only called from checkPermission's API 23+ branch, where ACTION_MANAGE_OVERLAY_PERMISSION
     * and the settings flow exist.
     */
    @TargetApi(23)
    protected void requestPermission(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(
                getContext().getString(R.string.system_alert_window_permission_explanation_msg));
        builder.setPositiveButton(R.string.system_alert_window_permission_explanation_ok_btn_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The package URI makes the settings screen open on this app's own overlay
                        // entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getContext().getPackageName()));
                        // The same request code is matched later in onActivityResult.
                        startActivityForResult(intent, permissionRequestCode);
                    }
                });
        // Cancelling the dialog, as with back, is treated as a denial; pressing the positive
        // button shows no message.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                displayPermissionDeniedMsg();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * @return true if continue, false otherwise
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){

        // Defaults to true, so results with other request codes, or on devices below API 23, let
        // the caller continue.
        boolean allowed = true;
        if (requestCode == permissionRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // resultCode and data are not used; the grant is read back from
                // Settings.canDrawOverlays.
                if (!Settings.canDrawOverlays(getContext())) {
                    displayPermissionDeniedMsg();
                    allowed = false;
                }
            }
        }

        return allowed;
    }

}
