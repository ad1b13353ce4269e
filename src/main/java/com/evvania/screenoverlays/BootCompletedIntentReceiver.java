/*
 * Starts the overlay service when the boot-completed broadcast arrives, but only if three
 * conditions hold: the activate-on-boot setting is on, drawing over other apps is permitted, and
 * the service reports it is not already running. The start intent is tagged with the boot start
 * mode.
 */
package com.evvania.screenoverlays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.evvania.screenoverlays.services.OverlayService;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action delivered to this receiver is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            SettingsManager settingsManager = new SettingsManager(context);
            boolean isActive = settingsManager.activateOnBoot();

            if (isActive) {

                // if SDK version is above or equal to 23 then ensure permission has been granted
                boolean canDrawOverlays = true;
                // From API 23 (M), drawing over other apps needs a runtime grant; below that the
                // permission comes with the install, so the check is skipped and canDrawOverlays
                // stays true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                    canDrawOverlays = false;
                }

                if (canDrawOverlays) {

                    if (!OverlayService.isRunning()) {

                        Intent serviceStartIntent = new Intent(context, OverlayService.class);
                        serviceStartIntent.putExtra(OverlayService.START_MODE_EXTRA_NAME, OverlayService.START_MODE_BOOT_VALUE);
                        context.startService(serviceStartIntent);
                    }

                }

            }

        }

    }

}
