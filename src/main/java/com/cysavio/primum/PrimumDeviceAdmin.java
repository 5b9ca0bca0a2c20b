/*
 * Device-admin receiver used by the policy setup; its lock task callbacks just log entering or
 * leaving lock task mode and defer to the base class.
 */
package com.cysavio.primum;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PrimumDeviceAdmin extends DeviceAdminReceiver {

	@Override
	public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {

		Log.i(PrimumApplication.TAG, "Entering lock task mode");
		super.onLockTaskModeEntering(context, intent, pkg);
	}

	@Override
	public void onLockTaskModeExiting(Context context, Intent intent) {

		Log.i(PrimumApplication.TAG, "Leaving lock task mode");
		super.onLockTaskModeExiting(context, intent);
	}

}
