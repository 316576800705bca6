/*
 * Static helpers that ask the system whether the app is in the foreground and whether the screen
 * is locked, and that read the secure ANDROID_ID.
 */
package com.mivitra.taxidriver.library.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;

import java.util.List;

public class DeviceUtils {

    /**
     * True when one of the app's processes runs in the foreground.
     */
    public static boolean isAppVisible(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list counts as not visible. Only a foreground process whose name equals
        // the package name matches, so app processes under other names are not counted.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager reads as unlocked.
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    /**
     * The device's id as the server knows it ("ime").
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
