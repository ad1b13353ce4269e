/*
 * Enforces the free edition's caps and offers the pro unlock. Pro status depends on whether the
 * separately installed unlock package is signed with the same certificate as this app. The free
 * caps are one overlay and two layers per overlay. The dialog helpers format a limit message with
 * the relevant cap, put it before the get-pro text, and on confirm open a store page for the
 * unlock package.
 */
package com.evvania.screenoverlays;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

public class FreemiumManager {

    private static final String BASE_PACKAGE_NAME = "com.evvania.screenoverlays";
    private static final String PRO_UNLOCK_PACKAGE_NAME = "com.evvania.screenoverlayspro";

    private static final int FREE_MAX_OVERLAYS_COUNT = 1;
    private static final int FREE_MAX_LAYERS_PER_OVERLAY_COUNT = 2;

    public static boolean isPro(@NonNull Context context) {
        // checkSignatures returns a non-match code when either package is not installed, so the
        // result is false unless the unlock app is present and signed with the same key.
        return context.getPackageManager().checkSignatures(BASE_PACKAGE_NAME, PRO_UNLOCK_PACKAGE_NAME) == PackageManager.SIGNATURE_MATCH;
    }

    public static int getFreeMaxOverlaysCount() {
        return FREE_MAX_OVERLAYS_COUNT;
    }

    public static int getFreeMaxLayersPerOverlayCount() {
        return FREE_MAX_LAYERS_PER_OVERLAY_COUNT;
    }

    // - Pro edition purchase logic
    protected static void openAppStoreForProEdition(@NonNull final Context context) {

        // Google Play
        String storeUrl = "market://details?id=" + PRO_UNLOCK_PACKAGE_NAME;
        try {
            // Probes for the Play Store package; if it is absent, getPackageInfo throws and the
            // web URL replaces the market: scheme URL.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
            storeUrl = "http://play.google.com/store/apps/details?id=" + PRO_UNLOCK_PACKAGE_NAME;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(storeUrl));

        // The intent is started without checking for an activity that can handle it.
        context.startActivity(intent);
    }

    public static void displayGetProDialog(@NonNull final Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty msg adds nothing; any other msg is followed by a blank line and then the
        // get-pro text.
        builder.setMessage(
                (msg == null || "".equals(msg) ? "" : msg + "\n\n")     // optional message to show first (usually the limit warning message)
                + context.getString(R.string.freemium_manager_get_pro_dialog_msg)   // get pro message
        );
        builder.setPositiveButton(
                R.string.freemium_manager_get_pro_dialog_ok_btn_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Should navigate to app store to purchase pro edition
                        openAppStoreForProEdition(context);
                    }
                }
        );
        builder.setNegativeButton(
                R.string.freemium_manager_get_pro_dialog_cancel_btn_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel dialog
                    }
                }
        );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void displayGetProDialogForOverlaysCountLimit(@NonNull final Context context) {
        // The localized format string receives the cap as its single argument, e.g. 1 for
        // overlays; the layers variant below passes 2.
        displayGetProDialog(context, String.format(context.getString(R.string.freemium_manager_max_overlays_count_msg), FreemiumManager.getFreeMaxOverlaysCount()));
    }

    public static void displayGetProDialogForLayersPerOverlayCountLimit(@NonNull final Context context) {
        displayGetProDialog(context, String.format(context.getString(R.string.freemium_manager_max_layers_per_overlay_count_msg), FreemiumManager.getFreeMaxLayersPerOverlayCount()));
    }

}
