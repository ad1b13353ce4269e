/*
 * Requests one runtime permission on behalf of a Fragment and reports the outcome to an optional
 * handler. checkPermission answers at once when the permission is already held; otherwise it
 * returns false and starts a request, first showing a snackbar explanation when the system says a
 * rationale is due. The outcome arrives later through onRequestPermissionsResult, which only acts
 * when its request code equals permissionRequestCode. That code therefore must not change between
 * requesting and receiving the result.
 */
package com.evvania.screenoverlays.permissions;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class FragmentPermissionChecker implements ActivityCompat.OnRequestPermissionsResultCallback{

    final protected String PERMISSION;

    final protected Fragment FRAGMENT;

    final protected View SNACKBAR_ROOT_LAYOUT;

    final protected String PERMISSION_EXPLANATION_MSG;

    final protected String PERMISSION_EXPLANATION_OK_BTN_LABEL;

    /**
     * Mutable, unlike the fields above; it tags outgoing requests and filters incoming results.
     */
    protected int permissionRequestCode;

    /**
     * May be null, in which case results are dropped without notice.
     */
    protected IPermissionCheckerHandler handler;


    /**
     * Callbacks invoked from onRequestPermissionsResult, each given the checked permission and the
     * current request code.
     */
    public interface IPermissionCheckerHandler {

        void onPermissionGranted(String permission, int requestCode);

        void onPermissionDenied(String permission, int requestCode);
    }


    public FragmentPermissionChecker(@NonNull String permission,
                                     @NonNull Fragment fragment,
                                     @NonNull View snackbarRootLayout,
                                     @NonNull String permissionExplanationMsg,
                                     @NonNull String permissionExplanationOKBtnLabel,
                                     int permissionRequestCode,
                                     IPermissionCheckerHandler handler){
        PERMISSION = permission;
        FRAGMENT = fragment;
        SNACKBAR_ROOT_LAYOUT = snackbarRootLayout;
        PERMISSION_EXPLANATION_MSG = permissionExplanationMsg;
        PERMISSION_EXPLANATION_OK_BTN_LABEL = permissionExplanationOKBtnLabel;
        this.permissionRequestCode = permissionRequestCode;
        this.handler = handler;
    }


    public int getPermissionRequestCode() {
        return permissionRequestCode;
    }


    public void setPermissionRequestCode(int permissionRequestCode) {
        this.permissionRequestCode = permissionRequestCode;
    }


    public void setHandler(IPermissionCheckerHandler handler){
        this.handler = handler;
    }

    /**
     * @return whether the permission has been granted
     */
    public boolean checkPermission(){
        // Returns false while a request is in flight; a later grant is reported only through the
        // handler, never through this return value.
        boolean granted = false;
        if(ContextCompat.checkSelfPermission(FRAGMENT.getContext(), PERMISSION)
                != PackageManager.PERMISSION_GRANTED){
            requestPermission();
        }
        else{
            granted = true;
        }
        return granted;
    }


    protected void requestPermission(){
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (FRAGMENT.shouldShowRequestPermissionRationale(PERMISSION)) {
            Snackbar.make(SNACKBAR_ROOT_LAYOUT,
                    PERMISSION_EXPLANATION_MSG,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(PERMISSION_EXPLANATION_OK_BTN_LABEL,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Request the permission
                                    FRAGMENT.requestPermissions(
                                            new String[]{PERMISSION},
                                            permissionRequestCode);
                                }
                            })
                    .show();
        }
        else {
            // Without a rationale the system prompt is requested directly.
            FRAGMENT.requestPermissions(new String[]{PERMISSION},
                    permissionRequestCode);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results carrying any other request code are ignored.
        if (requestCode == permissionRequestCode) {
            // Exactly one result is expected because one permission was requested; an empty array,
            // as when the request interaction is cancelled, counts as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted.
                if (handler != null) {
                    handler.onPermissionGranted(PERMISSION, permissionRequestCode);
                }
            }
            else{
                // Permission request was denied.
                if (handler != null) {
                    handler.onPermissionDenied(PERMISSION, permissionRequestCode);
                }
            }
        }
    }

}
