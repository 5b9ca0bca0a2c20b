/*
 * Groups thin static wrappers around framework calls that exist only on newer API levels, so
 * callers can keep each call behind a runtime SDK check. The @RequiresApi(O) marker tells lint
 * that every method here needs API 26 or later. Each method makes one call or one field write and
 * returns whatever the framework returns.
 */
package com.cysavio.primum;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

// Wraps calls to APIs that are newer than the minimum supported SDK level
@RequiresApi(Build.VERSION_CODES.O)
final class ApiHelper {
    public static NotificationChannel createNotificationChannel(String ID, CharSequence name,
                                                                int importance) {
        return new NotificationChannel(ID, name, importance);
    }

    public static Intent registerReceiver(PrimumNativeActivity activity,
                                          BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Object getSystemService(PrimumNativeActivity activity, Class serviceClass) {
        return activity.getSystemService(serviceClass);
    }

    /**
     * Writing the field only changes the params object passed in. The cutout-mode field needs API
     * 28, so the caller checks P and not just the class-level O.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params,
                                                    int layoutMode) {
        params.layoutInDisplayCutoutMode = layoutMode;
    }

    public static void setTurnScreenOn(PrimumNativeActivity activity, boolean value) {
        activity.setTurnScreenOn(value);
    }
}
