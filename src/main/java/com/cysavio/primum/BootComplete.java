/*
 * Launches PrimumNativeActivity after device boot, but only when the "AutoStart" flag in the
 * package-named shared preferences is true (default false); other actions are ignored.
 */
package com.cysavio.primum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootComplete extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("primum", "Received action " + intent.getAction().toString());
        if (!intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED"))
            return;
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
        boolean autoStart = settings.getBoolean(
                "AutoStart",
                false
        );
        Log.i("primum", "configuration[AutoStart]: " + autoStart);
        if (!autoStart)
            return;
        // Set before startActivity, so the static flag is already true when the activity starts.
        PrimumApplication.isBootCompleteCall = true;
        Intent startIntent = new Intent(context, PrimumNativeActivity.class);
        // A receiver's context is not an activity, so Android requires a new task for
        // startActivity.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
    }
}
