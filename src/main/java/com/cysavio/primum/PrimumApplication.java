/*
 * Holds process-wide device state for the app: onCreate probes Bluetooth, NFC, presentation
 * displays and device-owner status once and stores the results in public static fields that other
 * classes read directly. Static helpers built on the saved context then switch NFC reader mode,
 * hand out presentation surfaces, poll the battery and format bytes, so they need onCreate to have
 * run first. Hardware events leave the class in two ways: Bluetooth ACL broadcasts go to the
 * integration controller, and discovered NFC tags go out as an app-local broadcast. The native
 * library is loaded when the class initialises so the two native send methods can be bound.
 */
package com.cysavio.primum;

import android.app.Application;
import android.app.NativeActivity;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.cysavio.primum.integrations.BluetoothHelper;
import com.cysavio.primum.integrations.IntegrationConstants;
import com.cysavio.primum.integrations.IntegrationController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PrimumApplication extends Application implements LifecycleObserver {

	public static final String TAG = "primum";

	/**
	 * Indices 0 to 3 into applicationPermissions, so they must stay below that array's length of
	 * 4.
	 */
	public static final int MANIFEST_PERMISSION_CAMERA = 0;

	public static final int MANIFEST_PERMISSION_EXTERNAL_STORAGE = 1;

	public static final int MANIFEST_PERMISSION_BLUETOOTH_CONNECT = 2;

	public static final int MANIFEST_PERMISSION_POST_NOTIFICATIONS = 3;
	
	/**
	 * Request codes 1 to 7 that callers use to tell activity results apart.
	 */
	public static final int REQUEST_CODE_TAKE_PICTURE = 1;

	public static final int REQUEST_CODE_SCAN_BARCODE = 2;

	public static final int REQUEST_CODE_SCAN_DOCUMENT = 3;

	public static final int REQUEST_CODE_SAF_OPEN = 4;
	
	public static final int REQUEST_CODE_SAF_SAVE = 5;
	
	public static final int REQUEST_CODE_SAF_SELECT_URI = 6;
	
	public static final int REQUEST_CODE_INSTALL_APK = 7;
	
	public static String applicationID;

	/**
	 * Indexed by the MANIFEST_PERMISSION_* constants; every entry starts false and nothing in this
	 * class sets them.
	 */
	public static boolean[] applicationPermissions = new boolean[4]; // Enough for the current needs ...
	
	public static boolean appIsDeviceOwner = false;

	/**
	 * Captured once when the class is initialised.
	 */
	public static int deviceAPIVersion = Build.VERSION.SDK_INT;

	public static boolean deviceBlueToothSupported = false;

	public static boolean deviceNfcEnabled = false;

	/**
	 * Read by startReader: false adds the flag that silences the platform sound on each tag read.
	 */
	public static boolean deviceNfcEnableBeep = true;

	/**
	 * Gates both startReader and the tag callback; nothing in this class sets it, so reader mode
	 * stays off until some other code sets it to true.
	 */
	public static boolean androidNfcDriverRegistered = false;

	// The following values are set dynamically with the number of available
	// presentation screens, their display IDs and their resolutions ...
	// A display ID of -1 means the display lacks the presentation flag ...

	public static int presentationScreensCount = 0;

	/**
	 * Sized by checkPresentationScreen to presentationScreensCount, with index i in all three
	 * arrays describing the same display.
	 */
	public static int presentationDisplayID[];

	public static int presentationDisplayResolutionsWidth[];

	public static int presentationDisplayResolutionsHeight[];
	
	/**
	 * Keyed by display index (0 to presentationScreensCount - 1); initPresentationScreen and
	 * getPresentationSurface only read it and fail when an index has no entry.
	 */
	public static Map<Integer, PresentationDisplay> presentationDisplayMap = new HashMap<Integer, PresentationDisplay>();

	public static boolean appPreventPowerOffOn = false;
	
	public static boolean appInForeground = true;
	
	public static boolean appLockTaskActivated = false;
	
	// Battery level and charging status ...
	
	public static int  batteryLevel     = 100; // Assume 100 %
	/**
	 * Updated only by requestBatteryStatus.
	 */
	public static boolean isBatteryCharging = false;
	public static boolean isBatteryPresent  = true; // Assume it's present ...

	public static boolean isBootCompleteCall = false;
	
	/**
	 * Set at the start of onCreate; getAppContext and every static helper that uses it see null
	 * before that.
	 */
	private static PrimumApplication context;

	private static NFCReaderCallback nfcReaderCallback;

	private static NfcAdapter mNfcAdapter;

	/**
	 * True only between a startReader that enabled reader mode and the next stopReader, so
	 * stopReader never disables a mode it did not enable.
	 */
	private static boolean nfcReaderModeActive = false;
	
	private static BluetoothAdapter mBluetoothAdapter;
	
	private ComponentName componentName;
	
	private DevicePolicyManager devicePolicyManager;
	
	private BroadcastReceiver bluetoothReceiver;

	private PowerManager.WakeLock wakeLock;

	static {
		// Runs when the class is initialised, before onCreate, so the native methods below are
		// bound by the time any code calls them.
		System.loadLibrary("primum");
	}
	
	public native static void sendNativeRouterMessage(String url, String text, int code);
	public native static void sendNativeDeviceMessage(long address, byte[] data);

	/**
	 * Overload that sends the message with code 0.
	 */
	public static void sendNativeRouterMessage(String url, String text)
	{
		sendNativeRouterMessage(url, text, 0);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		context = this;
		
		applicationID = getPackageName();
		
		// The feature flag only picks how the adapter is obtained; the final value of
		// deviceBlueToothSupported is decided below by whether any adapter was returned.
		deviceBlueToothSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);

		if(deviceBlueToothSupported) {
		    final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		    mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		else
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// With no adapter the receiver is never registered, and onTerminate uses the same null
		// check before unregistering.
		if ((mBluetoothAdapter == null))
		{
			Log.w(TAG, "This device does not support Bluetooth");
			deviceBlueToothSupported = false;
		}
		else
		{
			registerBlueToothReceiver(); // It only registers when BT is supported by this device ...
			deviceBlueToothSupported = true;
		}

		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// Created whether or not an adapter exists; one shared instance is passed to every
		// enableReaderMode call.
		nfcReaderCallback = new NFCReaderCallback();

		if(mNfcAdapter != null) {
			Log.v(TAG, "Found a NFC adapter");

			// A snapshot taken at startup; it is not refreshed here if the user later toggles NFC.
			deviceNfcEnabled = mNfcAdapter.isEnabled();
			
			Log.v(TAG, "NFC adapter is " + ((mNfcAdapter.isEnabled()) ? "enabled" : "disabled"));
		}
		else
			deviceNfcEnabled = false;

		// Must follow the assignment of context, because checkPresentationScreen reads the static
		// context to reach the display service.
		checkPresentationScreen();
		
		// Listener for changes in the application state ...
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
		
		// Get/initialize any Device EMM Policy Manager ...
		appIsDeviceOwner = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? false : initPolicyManager());
	}
	
	@Override
	public void onLowMemory() {
		
		super.onLowMemory();
		
		Log.w(TAG, "Application is running low on memory!");
	}

	@Override
	public void onTerminate() {
		
		if(mBluetoothAdapter != null) {
			Log.i(TAG, "Unregistering Bluetooth broadcast receiver");
			// Matches the condition under which registerBlueToothReceiver was called, so only a
			// registered receiver is removed.
			unregisterReceiver(bluetoothReceiver);
		}
		super.onTerminate();
	}
	
	public static Context getAppContext() {
		return context;
	}
	
	private void registerBlueToothReceiver() {
		
		bluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// A missing device is still logged, as "NULL", but is forwarded only when a device
				// is present and the Bluetooth integration is registered.
				BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String bluetoothDeviceAddress;

				if(bluetoothDevice == null)
					bluetoothDeviceAddress = "NULL";
				else
					bluetoothDeviceAddress = bluetoothDevice.getAddress();
				
				Log.i(TAG, "Bluetooth Receiver: Action " + action + " from device " + bluetoothDeviceAddress);
				if ((bluetoothDevice != null) && IntegrationController.isRegistered(IntegrationConstants.INTEGRATION_CODE_ANDROID_BLUETOOTH)) {
					// The address is added to the received intent itself, which is then passed on
					// whole to the helper.
					intent.putExtra("address", bluetoothDeviceAddress);
			        IntegrationController.sendDataToHelper(IntegrationConstants.INTEGRATION_CODE_ANDROID_BLUETOOTH, BluetoothHelper.BLUETOOTH_BROADCAST, intent);
				}
			}
		};
		Log.i(TAG, "Registering Bluetooth broadcast receiver");
		IntentFilter bluetoothFilter = new IntentFilter();
		// Only ACL connect, disconnect-requested and disconnected events reach this receiver.
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(bluetoothReceiver, bluetoothFilter);
	}
	
	public static BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}
	
	/**
	 * Does nothing unless an NFC adapter was found and androidNfcDriverRegistered is true; the
	 * activity passed in is the one that owns reader mode until stopReader.
	 */
	public static void startReader(NativeActivity activity) {
	
		if (mNfcAdapter != null && androidNfcDriverRegistered == true) {

			Log.i(PrimumApplication.TAG, "Starting NFC reader mode...");

			// Flag trace: with the beep off the result is NO_PLATFORM_SOUNDS | NFC_A |
			// SKIP_NDEF_CHECK, with it on just NFC_A | SKIP_NDEF_CHECK, so only NFC-A tags are
			// polled and no NDEF read is attempted.
			int readerModeFlags = 0x0;

			if (deviceNfcEnableBeep == false)
				readerModeFlags = NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

			readerModeFlags |= NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
			
			mNfcAdapter.enableReaderMode(activity, nfcReaderCallback, readerModeFlags, null);
			
			nfcReaderModeActive = true;
		}
	}

	/**
	 * Pass the same activity that startReader used, since reader mode is disabled for that
	 * activity.
	 */
	public static void stopReader(NativeActivity activity) {
		
		if (mNfcAdapter != null && nfcReaderModeActive == true) {
			
			Log.i(PrimumApplication.TAG, "Stopping NFC reader mode...");
			
			mNfcAdapter.disableReaderMode(activity);
			
			nfcReaderModeActive = false;
		}
	}

	public static NfcAdapter getNfcAdapter() {
		return mNfcAdapter;
	}
	
	/**
	 * The three arrays are reallocated on every call, so with zero displays they are empty rather
	 * than null.
	 */
	private static void checkPresentationScreen() {

		Display[] presentationDisplays;

		DisplayManager displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
		presentationDisplays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
		presentationScreensCount = presentationDisplays.length;
		
		presentationDisplayID = new int[presentationScreensCount];
		presentationDisplayResolutionsWidth = new int[presentationScreensCount];
		presentationDisplayResolutionsHeight = new int[presentationScreensCount];
		
		if(presentationScreensCount > 0) {
			
			Log.i(PrimumApplication.TAG, "This device has one or more presentation screens...");

			for(int i = 0; i < presentationScreensCount; i++) {
				
				Display dispInfo = presentationDisplays[i];
			
				// A display listed in the presentation category but without the FLAG_PRESENTATION
				// bit gets -1 in presentationDisplayID.
				if ((dispInfo.getFlags() & Display.FLAG_PRESENTATION) == Display.FLAG_PRESENTATION)
					presentationDisplayID[i] = dispInfo.getDisplayId(); // This is a presentation display ...
				else presentationDisplayID[i] = -1;

				Point size = new Point();
				// getRealSize reports the full display size without subtracting system
				// decorations.
				dispInfo.getRealSize(size);
				
				presentationDisplayResolutionsWidth[i] = size.x;
				presentationDisplayResolutionsHeight[i] = size.y;
				
				// Index in two decimal digits, ID and flags in four hex digits; the tag is added
				// only for an ID above 0.
				Log.i(PrimumApplication.TAG, String.format("Display #%02d : Display ID %04X with flags %04X and resolution of %d by %d %s",
						                                   i,
						                                   dispInfo.getDisplayId(), 
						                                   dispInfo.getFlags(),
						                                   size.x,
						                                   size.y,
						                                   ((presentationDisplayID[i] > 0) ? "[presentation]" : "")
			                                              )
				     );
			}
		}
	}
	
	/**
	 * Checks in order: index range, a non-empty map, a key for the index, a non-null value; any
	 * failure logs and returns false, otherwise the display's own setupSurface result is returned.
	 */
	public static boolean initPresentationScreen(int displayNumber, int dispWidth, int dispHeight) {

		if(displayNumber < 0 || displayNumber >= presentationScreensCount) {

			// Invalid display number ...
			Log.e(PrimumApplication.TAG, "Presentation display: Invalid display number");
			
			return false;
		}

		// Lets see if such a display exists in the presentation display map ...
		if(presentationDisplayMap.isEmpty()) {
			
			Log.e(PrimumApplication.TAG, "Presentation display: No presentation displays opened");
			return false;
		}
		
		if(!presentationDisplayMap.containsKey(displayNumber)) {
			
			Log.e(PrimumApplication.TAG, "Presentation display: No presentation display available for index " + displayNumber);
			return false;
		}

		PresentationDisplay presDisplay = presentationDisplayMap.get(displayNumber);

		if(presDisplay == null) {
			
			Log.e(PrimumApplication.TAG, "Presentation display: Presentation display reference is NULL");
			return false;
		}

		Log.d(PrimumApplication.TAG, "Presentation display: Calling setupSurface for display index " + displayNumber);
		
		return (presDisplay.setupSurface(dispWidth, dispHeight));
	}
	
	/**
	 * Same index and map checks as initPresentationScreen, but failures return null instead of
	 * false.
	 */
	public static Surface getPresentationSurface(int displayNumber) {

		if(displayNumber < 0 || displayNumber >= presentationScreensCount) {
			
			// Invalid display number ...
			Log.e(PrimumApplication.TAG, "Presentation display: Invalid display number (" + displayNumber + ")");
			
			return null;
			}

		if(!presentationDisplayMap.containsKey(displayNumber)) {
			
			Log.e(PrimumApplication.TAG, "Presentation display: No presentation display available with this number");
			return null;
			}

		PresentationDisplay presDisplay = presentationDisplayMap.get(displayNumber);

		if(presDisplay == null) {
			
			Log.e(PrimumApplication.TAG, "Presentation display: Presentation display reference is NULL");
			return null;
			}

		return (presDisplay.getSurface());
	}

	/**
	 * Called from onCreate only on API 23 and later; it stores componentName and
	 * devicePolicyManager, which setAdminAppPolicies needs later.
	 */
	private boolean initPolicyManager() {
		
		boolean retVal;
		
		componentName = new ComponentName(this, PrimumDeviceAdmin.class);
        devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Are we are device owner app???
        if (devicePolicyManager.isDeviceOwnerApp(this.getPackageName())) {
        	// This app is a device owner app
        	// So, lets initialize policies for this app ...

            Log.d(TAG, "This app is a device owner app");

        	// Lets assume EMM managed devices by default ...
        	setAdminAppPolicies(true);
        	
        	retVal = true;
        } else {
            Log.d(TAG, "This app is not a device owner app");
        	retVal = false;
        }
        
		return retVal;
	}
	
	/**
	 * Needs the fields set by initPolicyManager; true allows lock task mode for this package
	 * alone, false passes an empty list so no package is allowed.
	 */
	public void setAdminAppPolicies(boolean isEmmManaged) {
		
		// Allows lock task mode for this application only when EMM managed ...
		devicePolicyManager.setLockTaskPackages(componentName, isEmmManaged?new String[] {this.getPackageName()}:new String[] {});
	}
	
	/**
	 * Created lazily on the first call and then the same instance is always returned; acquiring
	 * and releasing it is the caller's job.
	 */
	public PowerManager.WakeLock getWakeLock() {
		
		if(wakeLock == null) {
			//lazy loading: first call, create wakeLock via PowerManager.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen on at full brightness and ACQUIRE_CAUSES_WAKEUP
			// turns it on when the lock is acquired.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, ":PrimumWakeLock");
		}
		return wakeLock;
	}

	/**
	 * Process-level ON_STOP from ProcessLifecycleOwner, sent when the app's last visible activity
	 * stops.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void onAppBackgrounded() {

	    appInForeground = false;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onAppForegrounded() {

	    appInForeground = true;
	}

	/**
	 * Needs onCreate to have set context; registering a null receiver only returns the current
	 * sticky battery intent without keeping any registration.
	 */
	public static void requestBatteryStatus() {

	    IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    Intent batteryStatus = context.registerReceiver(null,  iFilter);

	    if(batteryStatus == null) {

	    	// No sticky intent means the state is unknown, so it is reported as an empty, absent
	    	// battery.
	    	batteryLevel = 0;
	    	isBatteryCharging = false;
	    	isBatteryPresent = false;

	    	return;
	    }

	    int level  = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    int scale  = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	    boolean is_present = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

	    // Integer scaling to a percentage, e.g. level 3 on scale 4 gives 300 / 4 = 75.
	    batteryLevel = ((level * 100 / scale));

	    // A full battery also counts as charging.
	    isBatteryCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
	    isBatteryPresent = is_present;
	}
	
	/**
	 * Returns the app's external files directory path, or null when the system reports none.
	 */
	public static String getExternalFilesDir() {

		String resultDir = null;

		File ef = getAppContext().getExternalFilesDir(null);

		if(ef != null)
			resultDir = ef.getAbsolutePath();

		if(resultDir != null)
			return resultDir;

		return null;
	}

	/**
	 * Two uppercase hex digits per byte, negatives shown unsigned (-1 gives "FF"), plus a newline
	 * after every 8th byte: 9 bytes give 16 digits, "\n", then 2 digits; an empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();

        int i = 0;
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
			if ((++i % 8) == 0)
				hex.append("\n");
        }

        return hex.toString();
    }

	/**
	 * Little-endian write: 0x01020304 at offset 0 gives bytes 04 03 02 01; offset + 3 must lie
	 * inside the buffer.
	 */
	public static void writeInt32LE(byte[] buffer, int offset, int value) {

		buffer[offset]   = (byte)(value & 0xFF);
		buffer[offset+1] = (byte)((value >> 8) & 0xFF);
		buffer[offset+2] = (byte)((value >> 16) & 0xFF);
		buffer[offset+3] = (byte)((value >> 24) & 0xFF);
	}

	/**
	 * Reader-mode callback that turns each discovered tag into a broadcast to the integration
	 * layer.
	 */
	private static class NFCReaderCallback implements NfcAdapter.ReaderCallback {
		
		@Override
		public void onTagDiscovered(Tag tag) {
			
			// Dispatch to the integrations controller ...
			if (PrimumApplication.androidNfcDriverRegistered == true) {
		
				// The package is set on the intent so the broadcast is delivered only inside this
				// app, carrying the integration code and the Tag parcelable.
				Intent intent = new Intent("com.cysavio.INTEGRATION_BROADCAST");
				intent.putExtra("INTEGRATION_CODE", IntegrationConstants.INTEGRATION_CODE_ANDROID_NFC);
				intent.putExtra("tag", tag);
				intent.setPackage(PrimumApplication.getAppContext().getPackageName());
				PrimumApplication.getAppContext().sendBroadcast(intent);
		
			}
		}
	}
}
