package com.cysavio.primum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Registered by PrimumNativeActivity.setDisableScreenLock(true): while screen-lock prevention is
 * on, a screen-off turns the screen on again through the application's wake lock.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) || !PrimumApplication.appPreventPowerOffOn)
            return;

        Log.i(PrimumApplication.TAG, "Screen went off: waking it up");
        PowerManager.WakeLock wakeLock = ((PrimumApplication) context.getApplicationContext()).getWakeLock();
        wakeLock.acquire();
        wakeLock.release();
    }
}
