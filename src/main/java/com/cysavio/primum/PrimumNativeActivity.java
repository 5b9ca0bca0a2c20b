/*
 * Acts as the single activity through which the rest of the program reaches platform services:
 * window and screen behaviour, notifications, clipboard, DNS lookup, APK install, cameras and
 * scanners, permissions, Storage Access Framework files, NFC reader restarts and secondary
 * displays. Work that needs another activity starts it with a request code. onActivityResult later
 * stores the outcome in instance fields that the caller polls through getters, so each start call
 * must come before its getters are read. Permission state lives in the shared
 * PrimumApplication.applicationPermissions array, filled by checkPermissions in onCreate and
 * updated in onRequestPermissionsResult. Other PrimumApplication flags track the screen-off
 * receiver, lock-task mode and presentation displays across calls.
 */
package com.cysavio.primum;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NativeActivity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.zxing.integration.android.IntentIntegrator;
import com.cysavio.primum.integrations.IntegrationBroadcastReceiver;
import com.cysavio.primum.integrations.IntegrationConstants;
import com.cysavio.primum.integrations.IntegrationController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class PrimumNativeActivity extends NativeActivity
{
    /**
     * Photo-picker action string; openSAFFile uses it instead of ACTION_OPEN_DOCUMENT for image
     * filters on Android 13 and later.
     */
    public static final String ACTION_PICK_IMAGES = "android.provider.action.PICK_IMAGES";

    /**
     * Channel ID shared by createNotificationChannel and showMessage; the two must match, or
     * notifications posted on API 26+ target a channel that was never created.
     */
    public static final String NOTIFICATIONS_CHANNEL_ID = "primum";

    /**
     * Type codes accepted by getEnvironmentDirectory; any other value makes it return null. PHOTOS
     * maps to the DCIM folder and PICTURES to the Pictures folder.
     */
    private static final int ENVIRONMENT_DIRECTORY_TYPE_ALL_FILES = 1;
    private static final int ENVIRONMENT_DIRECTORY_TYPE_DOCUMENTS = 2;
    private static final int ENVIRONMENT_DIRECTORY_TYPE_DOWNLOAD = 3;
    private static final int ENVIRONMENT_DIRECTORY_TYPE_PICTURES = 4;
    private static final int ENVIRONMENT_DIRECTORY_TYPE_PHOTOS = 5;

    /**
     * Modes for barcodeScanner: TEST_CAMERA and TEST_APP only probe for a camera, and any other
     * value starts a real scan.
     */
    private final static int MODE_NORMAL = 0x01;
    private final static int MODE_QRCODE = 0x02;
    private final static int MODE_TEST_CAMERA = 0x03;
    private final static int MODE_TEST_APP = 0x04;
    private final static int MODE_INSTALL = 0x05;

    // Broadcast receivers
    private BroadcastReceiver screenReceiver;
    /**
     * Registered in onCreate for the integration broadcast action and unregistered in onDestroy or
     * exitApplication.
     */
    private BroadcastReceiver integrationReceiver;
    /**
     * Fetched once in onCreate; the clipboard getter and setter skip their work while it is null.
     */
    private ClipboardManager clipboard;

	/**
	 * Holds null while a scan is pending (barcodeScanner clears it), "" after a cancelled scan, or
	 * the scanned text once onActivityResult has run.
	 */
	private String barcodeScanResult;
	/**
	 * One-shot command text from the launch intent's primum_cmd extra; getInputParams hands it out
	 * once and then clears it.
	 */
	private String inputParams;
	/**
	 * Output path of the last systemCamera or scanDocument request, kept so onActivityResult can
	 * delete the file when the capture does not return RESULT_OK.
	 */
	private String tempFilename;
	/**
	 * URI string of the last successful SAF pick. A cancelled pick leaves the previous value in
	 * place, so read it only when getSAFResult reports RESULT_OK.
	 */
	private String uriString;
	/**
	 * Result code of the last SAF request; reset to 0 when a new request starts.
	 */
	private int safResult;

	/**
	 * Polling flag: cleared by openSAFFile, saveSAFFile and selectSAFURI, and set by
	 * onActivityResult once a SAF result, including a cancel, has been handled.
	 */
	private boolean safComplete;

    /**
     * APK chosen by installAPK. It is kept in a field because requestApkInstall may run again
     * later, from onActivityResult, after the user allows installs from this app.
     */
    private File apkInstallFile;

    /**
     * Hides both system bars in sticky immersive mode, so a swipe shows them only briefly. It is
     * reapplied on focus gain, on configuration change and on every visibility change.
     */
    void setImmersiveSticky()
    {
        View mDecorView = this.getWindow().getDecorView();
        mDecorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        // Keep the app content focused on the bottom of the screen.
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The order matters here: fields and the command extra are set first, and permissions are
     * checked before the integration receiver and intent handling run.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Cached for getClipboardText and setClipboardText.
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Reset before processParams, so a launch without extras leaves an empty command string
        // instead of null.
        inputParams = "";
        tempFilename = "";
        safComplete = false;

        // Reads the primum_cmd extra from the creating intent only; onNewIntent does not call
        // this, so later intents never replace the command.
        processParams(getIntent());

        // Keeps the layout out of display cutout areas. The field exists from API 28, hence the P
        // check rather than ApiHelper's O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            ApiHelper.setLayoutInDisplayCutoutMode(getWindow().getAttributes(),
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
        }

		// Fills PrimumApplication.applicationPermissions, so hasPermission gives answers from
		// startup onwards.
		checkPermissions();
        createNotificationChannel();

        // Initialize the broadcast receiver
        integrationReceiver = new IntegrationBroadcastReceiver();
        // From Android 13 the flags overload is used with RECEIVER_EXPORTED, so broadcasts of this
        // action can still come from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            ApiHelper.registerReceiver(this, integrationReceiver, new IntentFilter(
                            "com.cysavio.INTEGRATION_BROADCAST"),
                    Context.RECEIVER_EXPORTED);
        }
        else
        {
            // Older versions register without flags; the lint suppression on onCreate covers this
            // call.
            registerReceiver(integrationReceiver, new IntentFilter(
                    "com.cysavio.INTEGRATION_BROADCAST"));
        }

        // During onCreate, we hide the system ui
        setWindowOptions(true);
        // Any change in system UI visibility, such as bars revealed by a swipe, immediately
        // reapplies the immersive flags.
        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        setImmersiveSticky();
                    }
                });

        // If the oncreate activity is called by the android system
        // reset the variable and ignore the intent
        if (PrimumApplication.isBootCompleteCall)
        {
            // The flag is cleared so later creations process their intent normally; this launch
            // alone skips processIntent.
            PrimumApplication.isBootCompleteCall = false;
        }
        else
        {
            // Forwards a winrest: URI in the launch intent to an integration helper.
            processIntent(getIntent());
        }
	}

    /**
     * Restarts the NFC reader and rebuilds every presentation display: the ones shown before are
     * dismissed and recreated from the stored display IDs.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        PrimumApplication.startReader(this);

        if(PrimumApplication.presentationScreensCount > 0)
        {
            for (PresentationDisplay presentation : PrimumApplication.presentationDisplayMap.values())
            {
                presentation.dismiss();
            }
            // Map entries are cleared after dismissal, so startPresentationDisplay can insert
            // fresh presentations under the same slot indices.
            PrimumApplication.presentationDisplayMap.clear();
            for(int i=0; i<PrimumApplication.presentationScreensCount; i++)
            {
                // Only slots holding a positive display ID are restarted.
                if(PrimumApplication.presentationDisplayID[i]> 0)
                {
                    startPresentationDisplay(i);
                }
            }
        }
    }

    /**
     * The reader is stopped before the superclass pause, mirroring onResume, which starts it after
     * the superclass resume.
     */
    @Override
    protected void onPause()
    {
        PrimumApplication.stopReader(this);
        super.onPause();
    }

    @Override
	protected void onDestroy()
	{
        // appPreventPowerOffOn is true only while setDisableScreenLock has a ScreenReceiver
        // registered, so this avoids unregistering a receiver that is not registered.
        if(PrimumApplication.appPreventPowerOffOn && screenReceiver != null)
        {
            unregisterReceiver(screenReceiver);
        }

        // Release broadcast receiver
        Log.i("primum", "Unregistering integration broadcast receiver");
        // Registered unconditionally in onCreate, so it is released unconditionally here.
        unregisterReceiver(integrationReceiver);

        super.onDestroy();
	}

    /**
     * Losing focus does nothing; gaining it re-hides the bars through setWindowOptions.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // When the window gains focus, hide the system UI.
        setWindowOptions(hasFocus);

    }

    /**
     * Immersive mode is reapplied after each configuration change that this activity handles
     * itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setWindowOptions(true);
    }

    /**
     * Intents delivered to the running activity go straight to processIntent; processParams does
     * not read their extras.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    private void processIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        Uri data = intent.getData();
        if (data == null)
        {
            return;
        }

        String scheme = data.getScheme();
        if (!"winrest".equals(scheme))
        {
            // We only process the scheme winrest
            return;
        }

        String path = data.getPath();
        int code = 0;
        // Takes the text after the last slash. With no slash, lastIndexOf gives -1, so the whole
        // path is parsed.
        String codeStr = path.substring(path.lastIndexOf("/") + 1);
        try
        {
            code = Integer.parseInt(codeStr);
        }
        catch (NumberFormatException e)
        {
            Log.e("primum", "Failed to parse integration code " + codeStr);
            return;
        }
        // Codes below the helper base are rejected, so this route only ever reaches integration
        // helpers.
        if (code < IntegrationConstants.INTEGRATION_CODE_HELPERS_BASE)
        {
            Log.e("primum",
                    "Error in class URICallbackActivity. Received a message with an invalid integration code. Received code: " + code);
            return;
        }

        Log.d("primum", data.getPath());

        Log.d("primum", "Sending data to helper class");
        // Result code 0 is passed because the data came from a URI, not from an activity result.
        IntegrationController.sendDataToHelper(code, 0, intent);
    }

    // This snippet hides the system bars.
    private void setWindowOptions(boolean hasFocus)
    {
        // When the window gains focus,
        // hide the system UI.
        if (hasFocus)
        {
            setImmersiveSticky();
        }
    }



    /**
     * The platform accepts a channel whose ID already exists, so calling this on every onCreate
     * only refreshes its name and description.
     */
    public void createNotificationChannel()
    {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = "Primum";
            String description = "Primum based applications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Goes through ApiHelper, so the API 26 class is only touched inside the version
            // check.
            NotificationChannel channel = ApiHelper.createNotificationChannel(NOTIFICATIONS_CHANNEL_ID, name, importance);

            // Register the channel with the system
            channel.setDescription(description);
            // The class-based getSystemService needs API 23 or later, which the O check already
            // guarantees.
            NotificationManager notificationManager = (NotificationManager) ApiHelper.getSystemService(this, NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     *
     * @param turnOn the screen won't fade off
     */
    public void setKeepScreenAlwaysOn(boolean turnOn)
	{
		// Captured by the Runnable below.
		final boolean finalValue = turnOn;
		
		// Window flags are changed on the UI thread, so the work is posted there and this method
		// returns before it runs.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
                // Below API 27 the FLAG_SHOW_WHEN_LOCKED window flag is toggled; from 27 the
                // activity's setTurnScreenOn is called through ApiHelper instead.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
                {
                    if (finalValue)
                    {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    }
                    else
                    {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    }
                }
                else
                {
                    ApiHelper.setTurnScreenOn(PrimumNativeActivity.this, finalValue);
                }

				// Independently of the version branch, FLAG_KEEP_SCREEN_ON stops the display
				// timing out while this window is shown.
				if(finalValue)
				{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
            }
        });
    }
	
	/**
	 * 
	 * @param turnOn the new state for the turn screen off feature
	 */
	public void setDisableScreenLock(boolean turnOn)
	{
        // A receiver from an earlier call is unregistered before the field is replaced, so at most
        // one ScreenReceiver is registered at a time.
        if(PrimumApplication.appPreventPowerOffOn && screenReceiver != null)
        {
            unregisterReceiver(screenReceiver);
        }

        // true registers a fresh ScreenReceiver for ACTION_SCREEN_OFF. false leaves none
        // registered; the stale field is then ignored because the flag becomes false.
        if(turnOn)
        {
            screenReceiver = new ScreenReceiver();
            registerReceiver(screenReceiver,
                    new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }

        // The flag records whether screenReceiver is registered; onDestroy, exitApplication and
        // the next call here rely on it before unregistering.
        PrimumApplication.appPreventPowerOffOn = turnOn;	
	}

    /**
     *
     */
    public void enterKioskMode()
    {
        // Enter kiosk mode if app is device owner
        if(PrimumApplication.appIsDeviceOwner && !PrimumApplication.appLockTaskActivated)
        {
            // Lock-task mode starts only when the app is device owner and not already locked; the
            // shared flag stops repeated calls from starting it twice.
            startLockTask();
            PrimumApplication.appLockTaskActivated = true;
        }
        else
        {
            Log.e("primum", "App is not device owner or task lock (for kiosk mode) is already activated");
        }
    }

    /**
     *
     */
    public void leaveKioskMode()
    {
        // Leave kiosk mode
        if(PrimumApplication.appLockTaskActivated)
        {
            // Stops lock-task mode only when the flag says it was started through enterKioskMode.
            stopLockTask();
            PrimumApplication.appLockTaskActivated = false;
        }
        else
        {
            Log.e("primum", "App task lock mode (for kiosk mode) is not active");
        }
    }

    /**
     * Copies the primum_cmd extra into inputParams. If extras exist but lack that key, getString
     * returns null, so inputParams becomes null rather than empty.
     */
    private void processParams(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            return;
        }

        inputParams = extras.getString("primum_cmd");		
        Log.e("primum", "Received input params:" + inputParams);
    }
	
	/**
	 * 
	 * @return input params 
	 */
	public String getInputParams()
	{
		// Read and clear: the first call returns the command, and later calls return "" until a
		// new value is set.
		String ret = inputParams;
		inputParams = "";
		return ret;
	}
	
	/**
	 * 
	 * @param filename - config filename 
	 */
	public void init(String filename)
	{
        // Delegates to PrimumInit with this activity as the context.
        PrimumInit.init(this, filename);
	}
	
	/**
	 * Releases the receivers itself, because System.exit ends the process before the usual
	 * onDestroy cleanup would run.
	 */
	public void exitApplication()
	{

        if(PrimumApplication.appPreventPowerOffOn && screenReceiver != null)
        {
            unregisterReceiver(screenReceiver);
        }

        // Release broadcast receiver
        Log.v("primum", "Unregistering integration broadcast receiver");
        unregisterReceiver(integrationReceiver);

        Log.v("primum", "Exiting native activity");

        // Removes the task from the recents list before the process is killed.
        finishAndRemoveTask();
        System.exit(0);
	}

    /**
     * Get first DNS
     * @return first dns
     */
    public String getDNS() {
        // Returns the first IPv4 DNS server found. IPv6 and other formats are logged and skipped,
        // and "" is returned when none qualifies or any exception occurs.
        try {
            // Below API 26 the servers come from the hidden SystemProperties keys net.dns1 to
            // net.dns4, read by reflection. From 26 they come from the link properties of
            // connected networks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.i("primum", "Getting dns servers using SystemProperties");
                @SuppressLint("PrivateApi") Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
                Method method = SystemProperties.getMethod("get", String.class);
                String dnsKeys[] = new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
                for (String key : dnsKeys) {
                    String value = (String) method.invoke(null, key);
                    if (value != null && !value.isEmpty())
                    {
                        // Validate IPv4
                        if(value.matches("^\\d+(\\.\\d+){3}$"))
                        {
                            Log.i("primum", "Found IPv4 dns: " + value);
                            return value;
                        }
                        // Validate IPv6
                        else if(value.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$"))
                        {
                            Log.i("primum", "Found unsupported IPv6 dns: " + value);
                        }
                        else
                        {
                            Log.i("primum", "Found unknown IP format dns: " + value);
                        }
                    }
                }
            }
            else
            {
                Log.i("primum", "Getting dns servers using ConnectivityManager");
                // DNS servers of networks that have a default route go in the first list and all
                // others in the second, so resolvers on the gateway-facing network are preferred.
                ArrayList<String> defaultRouteDnsList=new ArrayList<String>();
                ArrayList<String> allRoutesDnsList=new ArrayList<String>();
    
                ConnectivityManager connectivityManager =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                if(connectivityManager==null)
                {
                    Log.e("primum", "Error getting ConnectivityManager for dns");
                    return "";
                }
    
                // Networks are visited in the order ConnectivityManager returns them, and only
                // connected ones contribute servers.
                Network[] allNetworks = connectivityManager.getAllNetworks();
                for(Network network : allNetworks) 
                {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if((networkInfo != null)&&networkInfo.isConnected())//Active and connected
                    {
                        LinkProperties properties = connectivityManager.getLinkProperties(network);
                        if (properties != null)
                        {
                            List<InetAddress> list = properties.getDnsServers();
                            boolean isDefaultRoute = linkPropertiesHasDefaultRoute(properties);
                            for(InetAddress address : list)
                            {
                                if (isDefaultRoute)
                                {
                                    defaultRouteDnsList.add(address.getHostAddress());
                                }
                                else
                                {
                                    allRoutesDnsList.add(address.getHostAddress());
                                } 
                            } 
                        } 
                    }
                } 
    
                // Use default route server first
                // In case there is no one, add the non default route servers 
                if (defaultRouteDnsList.isEmpty())
                {
                    // The fallback list is used only when no default-route network reported any
                    // DNS server.
                    defaultRouteDnsList.addAll(allRoutesDnsList);
                }
    
                // Same IPv4/IPv6 filtering as the pre-26 branch; the first IPv4 address in list
                // order wins.
                for(String value : defaultRouteDnsList)
                {
                    if (value != null && !value.isEmpty())
                    {
                        if(value.matches("^\\d+(\\.\\d+){3}$"))
                        {
                            Log.i("primum", "Found IPv4 dns: " + value);
                            return value;
                        }
                        else if(value.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$"))
                        {
                            Log.i("primum", "Found unsupported IPv6 dns: " + value);
                        }
                        else
                        {
                            Log.i("primum", "Found unknown IP format dns: " + value);
                        }
                    } 
                } 
                
            }            
        }
        catch (Exception e)
        {    
            Log.e("primum", "Exception getting dns: " + e.getLocalizedMessage());
        }

        Log.i("primum", "No dns found!");
        return "";
    }

    private boolean linkPropertiesHasDefaultRoute(LinkProperties properties)
    {
        List<RouteInfo> list = properties.getRoutes();
        for(RouteInfo info : list)
        {
            if(info.isDefaultRoute())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * This function returns the clipboard text, if there is any
     * @return Clipboard text or empty if there is no text available 
     */
    public String getClipboardText()
    {
        try
        {
            if(clipboard != null && clipboard.hasPrimaryClip())
            {
                ClipData data = clipboard.getPrimaryClip();
                if(data != null)
                {
                    // Only the first clip item is used; coerceToText also turns non-text items,
                    // such as URIs, into text where it can.
                    CharSequence text = data.getItemAt(0).coerceToText(this);
                    if(text != null)
                    {
                        return text.toString();
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e("primum", "getClipboardText: " + e);
        }

        // Returns an empty string, never null, when there is no clip, no text or an exception.
        return "";
    }

    /**
     * This function sets clipboard text
     * @param text - to be push to the clipboard 
     */
    public void setClipboardText(String text)
    {
        try
        {
            if(clipboard != null)
            {
                // "primum" is only the clip label; the text itself is stored as given.
                ClipData clip = ClipData.newPlainText("primum", text);
                clipboard.setPrimaryClip(clip);
            }
        }
        catch(Exception e)
        {
            Log.e("primum", "setClipboardText: " + e);
        }
    }

	/**
	 * This function return system's serial number
	 * @return system's serial number
	 */
    @SuppressLint("ObsoleteSdkInt")
    public String getSerialNumber()
	{
	    // Below API 26 Build.SERIAL is returned. From 26 the ANDROID_ID secure setting is returned
	    // instead, so the meaning of the value depends on the Android version.
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return Build.SERIAL;
        }
	    else
        {
            String serialNum = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("primum", "Android serial number: "+ serialNum);
            return serialNum;
        }
	}
	
	/***********************************************************
	 * 						installAPK						   *
	 ***********************************************************/
	/**
	 * This function installs an APK located on the external files directory
	 * @param pathName - sub-directory of the external files directory
	 * @param apkFile - filepath to be installed
	 */
	public void installAPK(String pathName, String apkFile)
	{
		// A null file name does nothing; the directory part may be null or empty.
		if(apkFile == null)
			return;
		
		// installPath is similar to path name
        String installPath = pathName;

        // pathName is made to end in a slash unless it is empty: "updates" becomes "updates/",
        // "updates/" stays as it is, and null or "" become "".
        if(installPath==null)
        {
            installPath="";
        }
        else if(!installPath.isEmpty() && !installPath.endsWith("/"))
        {
        	// The path name needs to end with a "/"
        	installPath = installPath+ "/";
        }

        // The base directory comes from PrimumApplication; a null base aborts before any file is
        // touched.
        String pathNamePrefix = PrimumApplication.getExternalFilesDir();

        if(pathNamePrefix == null)
		{
			Log.e("primum", "Error during install: invalid external directory");
			return;
		}

		if(!pathNamePrefix.endsWith("/"))
        {
            pathNamePrefix = pathNamePrefix + "/";
        }

        try
        {
        	// Example: base "/data/files" (given a slash above), pathName "updates" and apkFile
        	// "app.apk" give "/data/files/updates/app.apk".
        	this.apkInstallFile = new File(pathNamePrefix+installPath+apkFile);
			if(!apkInstallFile.exists())
			{
				Log.e("primum", "Error during install: invalid file");
				return;
			}
			
			Log.i("primum", "Installing " + apkInstallFile.getAbsolutePath());

			// On API 26+ this may first send the user to settings and resume from
			// onActivityResult, so the field set above must stay valid until then.
			requestApkInstall();
        }
        catch(Exception e)
        {
            Log.e("primum", "Error during install: " + e);
        }
	}

	/**
	 * Builds a view intent for the APK in apkInstallFile. On API 26+ it first checks
	 * canRequestPackageInstalls. When that is false, it opens this app's unknown-sources settings
	 * page under REQUEST_CODE_INSTALL_APK and returns; onActivityResult then calls this method
	 * again on RESULT_OK.
	 */
	private void requestApkInstall()
    {
        Intent fileIntent = new Intent(Intent.ACTION_VIEW);

        // Tells the installer that the package should not be treated as coming from an unknown
        // source.
        fileIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Settings page scoped to this package through a package: URI.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse(String.format("package:%s", getPackageName())));

            boolean b = getPackageManager().canRequestPackageInstalls();
            if (!b)
            {
                // Ask the user to allow installs; the result is handled in onActivityResult
                startActivityForResult(intent, PrimumApplication.REQUEST_CODE_INSTALL_APK);
                return;
            }
            else
            {
                fileIntent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", apkInstallFile),
                        "application/vnd.android.package-archive");
                fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fileIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            fileIntent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", apkInstallFile),
                    "application/vnd.android.package-archive");
            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        }
        else	// Lower than Android 7
        {
            // Below API 24 a plain file URI is accepted; setFlags replaces any flags set earlier
            // with NEW_TASK.
            fileIntent.setDataAndType(Uri.fromFile(apkInstallFile), "application/vnd.android.package-archive");
            fileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Throws if no installer handles the intent. installAPK catches and logs that, and the
        // retry from onActivityResult is wrapped in its own try.
        startActivity(fileIntent);
    }

	/***********************************************************
	 * 						showMessage						   *
	 ***********************************************************/
	/**
	 * This function shows a dismissable notification
	 * @param title - message title
	 * @param text - message text
	 */
	public void showMessage(String title, String text)
	{
        try
        {
            // From Android API 30 onwards, the PendingIntent is created immutable
            int immutableFlags = 0x00000000;
            // FLAG_IMMUTABLE is set only from API 30 here; below that, 0 leaves the PendingIntent
            // mutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                immutableFlags = PendingIntent.FLAG_IMMUTABLE;
            }

            // When the user taps the notification, the app's launch intent is started
            PackageManager manager = getPackageManager();
            // Launch intent of this package, so tapping the notification brings the app up.
            Intent cancelIntent = manager.getLaunchIntentForPackage(this.getPackageName());

            // Fetch information for the apps main activity to retrieve the icon
            ResolveInfo info = manager.resolveActivity(cancelIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // The request code is always 1 and the launch intent is always the same, so the system
            // hands back the same PendingIntent on every call.
            PendingIntent pendingAck = PendingIntent.getActivity(getApplicationContext(), 1, cancelIntent, immutableFlags);

            // Build the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), PrimumNativeActivity.NOTIFICATIONS_CHANNEL_ID);
            // setAutoCancel removes the notification when it is tapped; setOngoing(false) lets the
            // user swipe it away.
            builder.setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pendingAck)
                    .setOngoing(false)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // If we got an icon from the main intent, assign it to the notification.
            if (info != null)
            {
                // The small icon is taken from the launcher activity's icon resource.
                builder.setSmallIcon(info.getIconResource());
            }

            // Show the notification
            NotificationManagerCompat compatManager = NotificationManagerCompat.from(this);
            // Fixed notification ID 1, so each new message replaces the previous one instead of
            // stacking.
            compatManager.notify(1, builder.build());
        }
        catch(Exception e)
        {
            Log.e("primum", "showMessage: Exception: " + e);
            // On failure the message text is still written to the log.
            Log.e("primum", "Error: " + text);
        }

	}

	/**
	 * This function returns a system specific directory normally used by
	 * applications. It is only relevant on Android to the files folder
	 * @param type - files folder
	 * @return the full path 
	 */
	public String getEnvironmentDirectory(int type)
	{
		try
		{
			// Example: type 3 returns the public Download folder path and type 5 the DCIM folder;
			// 0 or 6 fall to default and return null.
			switch (type)
			{
				case ENVIRONMENT_DIRECTORY_TYPE_ALL_FILES:
				{
					// Root of shared external storage.
					File external = Environment.getExternalStorageDirectory();
					return external.getAbsolutePath();
				}
			case ENVIRONMENT_DIRECTORY_TYPE_DOCUMENTS:
			{
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
			}
			case ENVIRONMENT_DIRECTORY_TYPE_DOWNLOAD:
			{
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			}
			case ENVIRONMENT_DIRECTORY_TYPE_PHOTOS:
			{
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
			}
			case ENVIRONMENT_DIRECTORY_TYPE_PICTURES:
			{
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			}
			default:
				break;
			}
		}
		catch(Exception e)
		{
			Log.e("primum", "getEnvironmentDirectory: Exception: " + e);
		}
		
		return null;
	}

	/**
	 * This function returns the mime type from a given file extension 
	 * @param url - url to retrieve the mime type
	 * @return mime type extension
	 */
    private String getMimeType(String url)
    {
        String type = null;
        // Example: "docs/report.pdf" gives the extension "pdf" and then "application/pdf"; an
        // unknown extension, or a URL without one, yields null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null)
        {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
	
	/**
	 * It opens Android's default document opener so a file can be viewed
	 * @param source
	 */
	public void systemOpen(String source)
	{
		try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Names ending in .pdf are resolved under the external files directory and shared
            // through the FileProvider; any other source is parsed as a URI string.
            if (source.endsWith(".pdf"))
            {
                String pathName = PrimumApplication.getExternalFilesDir()+ "/" + source;
                File file = new File(pathName);
                // A missing PDF leaves the intent without data or type.
                if(file.exists())
                {
                    intent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file), getMimeType(source));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            else
            {
                intent.setData(Uri.parse(source));
            }

            // Starts only when some activity can handle the intent, which avoids
            // ActivityNotFoundException.
            if (intent.resolveActivity(getPackageManager()) != null)
            {
                startActivity(intent);
            }
        }
        catch(Exception e)
        {
            Log.e("primum", "systemOpen: Exception: " + e);
        }
	}
	
	public void installBarcodeScanner()
	{
        // Below API 23 a store search for a scanner is opened; from 23 a specific scanner app's
        // store page is opened. Both just start a view intent and return at once; no install
        // result comes back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=zxing&c=apps"));
            startActivity(i);
        }
        else
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.atharok.barcodescanner"));
            startActivity(i);
        }
    }
	
	@SuppressWarnings("deprecation")
	public boolean isAppRunning(String app)
	{
        // Looks at up to 10 tasks and returns true when one whose top activity belongs to this
        // package has exactly the class name given, such as "com.cysavio.primum.CameraPreview".
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
	    
	    String ownPackageName = getPackageName();
	    for(ActivityManager.RunningTaskInfo info : taskInfo) 
	    {
	    	ComponentName componentInfo = info.topActivity;
	    	String packageName = componentInfo.getPackageName();
	        if(packageName.equals(ownPackageName))
	        {
	        	if(app.equals(componentInfo.getClassName()))
	        	{
	        		return true;
	        	}
	        }
	    }
	    return false;
	}
	
	/**
	 *	This function opens an external QRcode barcore scanner application
	 */
	public boolean barcodeScanner(int mode)
	{
		// Cleared first, so getBarcodeScanResult returns null until onActivityResult stores an
		// outcome.
		barcodeScanResult = null;
		try
		{
			PackageManager pm = getPackageManager();

			// Check if any camera is available 
	    	boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	    	if(!hasCamera)
	    	{
	    		return false;
	    	}

	    	// Test modes stop after the camera check: true means a camera exists, and no scan is
	    	// launched.
	    	if((mode == MODE_TEST_CAMERA) || (mode == MODE_TEST_APP))
	    		return true;
	    	
	    	ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(),0);
	        // The app label becomes the prompt shown by the scanner.
	        String title = (String)pm.getApplicationLabel(appInfo);
	        
			IntentIntegrator integrator = new IntentIntegrator(this);
	        integrator.setPrompt(title);
			// Restricts scanning to these one-dimensional formats plus QR codes.
			List<String> list = Arrays.asList("ITF", "CODE_128", "EAN_8", "EAN_13", "UPC_A", "QR_CODE");
			integrator.setDesiredBarcodeFormats(list);
	        // The result comes back under REQUEST_CODE_SCAN_BARCODE in onActivityResult.
	        integrator.setRequestCode(PrimumApplication.REQUEST_CODE_SCAN_BARCODE);
	        integrator.initiateScan();
			// true means the scan was launched, not that anything was scanned.
			return true;
		}
		catch(Exception e)
		{	
			Log.e("primum", "barcodeScanner: Exception: " + e);
			return false;
		}
	}
	
	/**
	 * Return QRcode information if there is any available
	 * @return QRcode information if there is any available
	 */
	public String getBarcodeScanResult()
	{
		// Nothing is cleared here, so the same result comes back until the next barcodeScanner
		// call.
		return barcodeScanResult;
	}

    /**
     * This function opens the internal camera
     * @param file
     * @return  true if it success, otherwise false
     */
    public boolean systemCamera(String file)
    {
        // Check for camera permissions
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // The permission request uses request code 1. onRequestPermissionsResult records the
            // answer, and the caller has to call this method again afterwards.
            Log.i("primum", "Requesting permissions for camera");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            // At this point, the function can't return any value
            return false;
        }

        try
        {
            // Check if any camera is available
            boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            if (!hasCamera)
            {
                return false;
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no camera app handles ACTION_IMAGE_CAPTURE, the method returns false before any
            // file is created.
            if (intent.resolveActivity(getPackageManager()) == null)
            {
                return false;
            }

            // An empty file name returns true after the checks without opening the camera, so it
            // works as an availability probe.
            if (!file.isEmpty())
            {
                String fullPath;
                // Relative names are placed under the external files directory, so "shot.jpg"
                // becomes that directory plus "/shot.jpg"; absolute paths are used as given.
                if(!file.startsWith("/"))
                {
                    fullPath = PrimumApplication.getExternalFilesDir() + "/" + file;
                }
                else
                {
                    fullPath = file;
                }

                // Stored before the file exists, so onActivityResult can delete it if the capture
                // is cancelled.
                tempFilename = fullPath;
                File output = new File(fullPath);

                // createNewFile returns false when the file already exists, so an existing file
                // makes the call fail instead of being overwritten.
                if ((output != null) && (!output.createNewFile()))
                {
                    return false;
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                    // Below API 24 the camera app gets a file URI; from 24 it gets a FileProvider
                    // content URI with a grant flag.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
                }
                else
                {
                    Uri photoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", output);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // Completion arrives in onActivityResult under REQUEST_CODE_TAKE_PICTURE; this
                // method's return value cannot report it.
                startActivityForResult(intent, PrimumApplication.REQUEST_CODE_TAKE_PICTURE);
            }

            // true here means the capture was started or the probe passed, not that a picture was
            // taken.
            return true;
        }
        catch(Exception e)
        {
            Log.e("primum", "systemCamera: Exception: " + e);
        }

        return false;
    }

    /**
     * This function starts the external mobility app with a response message
     * @param s
     */
    public void callLinkyaApp(String s)
    {
        // Starts a fixed external activity by its explicit component and passes s in the
        // PRIMUM_RESPONSE extra. If that app is not installed, startActivity throws and the error
        // is only logged.
        try
        {
            Log.d("primum", "com.linkya.cuca.mobilidade: Message: PRIMUM_RESPONSE " + s);
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            ComponentName cn = new ComponentName("com.linkya.cuca.mobilidade","com.linkya.cuca.mobilidade.MainActivity");
            i.setComponent(cn);
            i.putExtra("PRIMUM_RESPONSE", s);
            startActivity(i);
        }
        catch(Exception e)
        {
            Log.e("primum", "com.linkya.cuca.mobilidade: Exception: " + e);
        }
    }

    /**
     * This function opens a minimal camera interface
     * @param fileName
     * @return true if it success, otherwise false
     */
    public boolean scanDocument(String fileName)
    {
        try
        {
            PackageManager pm = getPackageManager();

            // Same probing convention as systemCamera: no camera gives false, and an empty name
            // gives true without launching anything.
            if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
            {
                return false;
            }

            if(fileName.isEmpty())
            {
                return true;
            }

            // Relative names resolve under the external files directory.
            if(!fileName.startsWith("/"))
                fileName = PrimumApplication.getExternalFilesDir() + "/" + fileName;

            // Recorded so that the output file of a cancelled scan can be deleted in
            // onActivityResult.
            tempFilename = fileName;
            Intent intent = new Intent();
            // CameraPreview receives the target path in the "output" extra and reports back under
            // REQUEST_CODE_SCAN_DOCUMENT.
            intent.setClass(this, CameraPreview.class);
            intent.putExtra("output", fileName);

            startActivityForResult(intent, PrimumApplication.REQUEST_CODE_SCAN_DOCUMENT);
            return true;
        }
        catch(Exception e)
        {
            Log.e("primum", "scanDocument: Exception: " + e);
            return false;
        }
    }
	
	/***************************************************************
	 * 							onActivityResult				   *
     ***************************************************************/
	/**
	 * This function is the main application controller. It is used by various classes to get the result values
	 * from Android. This access occours at different modes (inner -> Installer, QRCode, etc)
	 * @param requestCode - request code
	 * @param resultCode - 
	 * @param data
	 */
	@SuppressLint({"InlinedApi", "ObsoleteSdkInt"})
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes with bits set above 0xFFFF belong to the integration helpers
        boolean isHelperRequestCode = ((requestCode & ~0xFFFF) != 0);
        // Example: 0x10003 has bits above 0xFFFF, so it goes to the helper along with its result;
        // 0x0003 is handled by the switch below. A negative request code also has high bits set
        // and is routed to the helpers.
        if (isHelperRequestCode)
        {
            Log.d("primum", "Calling IntegrationController.sendDataToHelper for request helper code: " + requestCode);
            IntegrationController.sendDataToHelper(requestCode, resultCode, data);
        }
        else
        {
            switch (requestCode)
            {
                case PrimumApplication.REQUEST_CODE_TAKE_PICTURE:
                case PrimumApplication.REQUEST_CODE_SCAN_DOCUMENT:
                {
                    // The intent may have failed or intent.resolveActivity may have returned null,
                    // so tempFilename may not be a filename that exists.
                    try
                    {
                        // Only non-OK results delete the file; on RESULT_OK the captured file is
                        // left for the caller to read.
                        if(resultCode != RESULT_OK)
                        {
                            // Check if the file exists, and if so, delete it to avoid filling the device with useless data :)
                            File file = new File(tempFilename);
                            if (file.exists())
                            {
                                file.delete();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e("primum", "onActivityResult: Exception: " + e);
                    }
                    break;
                }
                case PrimumApplication.REQUEST_CODE_SCAN_BARCODE:
                {
                    try
                    {
                        if(resultCode == RESULT_OK)
                        {
                            // The scanner returns the decoded text in the SCAN_RESULT extra.
                            barcodeScanResult = data.getStringExtra("SCAN_RESULT");
                        }
                        else
                        {
                            // Cancelled scans store "", so pollers can tell completion from the
                            // pending null.
                            barcodeScanResult = "";
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e("primum", "onActivityResult: Exception: " + e);
                    }
                    break;
                }
                case PrimumApplication.REQUEST_CODE_SAF_OPEN:
                case PrimumApplication.REQUEST_CODE_SAF_SAVE:
                case PrimumApplication.REQUEST_CODE_SAF_SELECT_URI:
                {
                    try
                    {
                        Log.i("primum", "Handling SAF file. Result code is " + resultCode);
                        // On a cancelled or empty pick nothing new is stored: uriString keeps its
                        // old value, and only the result code and completion flag change.
                        if (resultCode != RESULT_OK || data.getData() == null)
                        {
                            // Nothing was selected
                            if (data == null)
                            {
                                Log.e("primum", "NULL INTENT");
                            }
                            else
                            {
                                Log.e("primum", data.toString());
                            }
                        }
                        else
                        {
                            uriString = data.getData().toString();
                            if (requestCode == PrimumApplication.REQUEST_CODE_SAF_SELECT_URI)
                            {
                                Uri treeUri = Uri.parse(uriString);
                                // Only the read and write grant bits of the returned intent are
                                // kept. Taking a persistable permission keeps access to the chosen
                                // tree after the app restarts.
                                int requestFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                getContentResolver().takePersistableUriPermission(treeUri, requestFlags);
                            }
                        }
                        // Set last, once the URI has been handled. A cancel also completes, with
                        // safResult holding the non-OK code.
                        safResult = resultCode;
                        safComplete = true;
                    }
                    catch(Exception e)
                    {
                        Log.e("primum", "onActivityResult: Exception: " + e);
                    }

                    break;
                }
                case PrimumApplication.REQUEST_CODE_INSTALL_APK:
                {
                    try
                    {
                        if(resultCode == RESULT_OK)
                        {
                            // Runs the install again. It rechecks canRequestPackageInstalls, so a
                            // user who did not actually allow installs is sent back to settings.
                            requestApkInstall();
                        }
                        else
                        {
                            Log.e("primum", "Failed to auto-update the software");
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e("primum", "onActivityResult: Exception: " + e);
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
	}

    /**
     * Updates PrimumApplication.applicationPermissions from whatever permissions came back,
     * whatever request code started them. Several storage permissions share one slot, so if more
     * than one returns, the last one wins. Permissions not listed here, such as
     * READ_MEDIA_VISUAL_USER_SELECTED, are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If the user accepted the permissions, update the permissions array
        for (int i = 0, len = permissions.length; i < len; i++)
        {
            if (Manifest.permission.CAMERA.equals(permissions[i]))
            {
                // Camera permissions has changed
                PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_CAMERA] = (grantResults[i] ==
                        PackageManager.PERMISSION_GRANTED);
                String status = (hasPermission(PrimumApplication.MANIFEST_PERMISSION_CAMERA)) ? "granted" : "not granted";
                Log.i("primum", "Camara permission was " + status);
            }
            else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]) ||
                    Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]) ||
                    Manifest.permission.READ_MEDIA_IMAGES.equals(permissions[i]))
            {
                // External storage / file read-write permission has changed
                PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_EXTERNAL_STORAGE] = (grantResults[i] ==
                        PackageManager.PERMISSION_GRANTED);
                String status = (hasPermission(PrimumApplication.MANIFEST_PERMISSION_EXTERNAL_STORAGE)) ? "granted" : "not granted";
                Log.i("primum", "External storage / media access permission was " + status);
            }
            else if (Manifest.permission.BLUETOOTH_CONNECT.equals(permissions[i]))
            {
                // Bluetooth connection permission has changed
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                {
                    // Before API 31 there is no runtime Bluetooth connect permission, so it counts
                    // as granted.
                    PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_BLUETOOTH_CONNECT] = true;
                }
                else
                {
                    PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_BLUETOOTH_CONNECT] = (grantResults[i] ==
                        PackageManager.PERMISSION_GRANTED);
                }
                String status = (hasPermission(PrimumApplication.MANIFEST_PERMISSION_BLUETOOTH_CONNECT)) ? "granted" : "not granted";
                Log.i("primum", "Bluetooth connect permission was " + status);
            }
            else if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i]))
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                {
                    // Before API 33 notifications need no runtime permission, so this counts as
                    // granted.
                    PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_POST_NOTIFICATIONS] = true;
                }
                else
                {
                    PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_POST_NOTIFICATIONS] = (grantResults[i] ==
                        PackageManager.PERMISSION_GRANTED);
                }
                String status = (hasPermission(PrimumApplication.MANIFEST_PERMISSION_POST_NOTIFICATIONS)) ? "granted" : "not granted";
                Log.i("primum", "Post notifications permission was " + status);
            }
        }
    }

    /**
     *
     * @return default timezone for the device
     */
    public String getTimezone()
    {
        // Returns a zone ID such as "America/New_York", not a numeric offset.
        return (TimeZone.getDefault().getID());
    }

    /**
     *
     * @return if the setting for autostart has been set by the user
     */
    public boolean getAutoStart()
    {
        // The preferences file is named after the package; the AutoStart key defaults to false
        // when it has never been written.
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        boolean autoStart = prefs.getBoolean("AutoStart", false);
        Log.i("primum", "get configuration[AutoStart]: " + autoStart);
        return autoStart;
    }

    /**
     *
     * @param value - if autostart should be disabled/enabled
     */
    public void setAutoStart(boolean value)
    {
        SharedPreferences.Editor e = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
        e.putBoolean("AutoStart", value);
        // commit writes synchronously before returning, unlike apply.
        e.commit();
        Log.i("primum", "set configuration[AutoStart]: " + value);
    }

    /**
     * Set the orientation mode
     * @param mode
     * @return if the configuration state was changed by the function
     */
    public boolean setOrientation(int mode)
    {
        // Keep state if the orientation is unspecified
        int currentValue = getRequestedOrientation();
        // An unspecified orientation is left alone, and true is returned without changing
        // anything.
        if(currentValue == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        {
            return true;
        }

        // Mode 1 gives user landscape, mode 2 user portrait, and any other value follows the
        // user's choice. Example: current USER_PORTRAIT with mode 1 differs from USER_LANDSCAPE,
        // so the new value is applied and true returned; calling again with mode 1 returns false.
        int targetValue = ActivityInfo.SCREEN_ORIENTATION_USER;
        switch(mode)
        {
            // Landscape mode
            case 1:
            {
                targetValue = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                break;
            }
            // Portrait mode
            case 2:
            {
                targetValue = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                break;
            }
            default:
            {
                break;
            }

        }

        boolean newValue = (currentValue != targetValue);
        if(newValue)
        {
            super.setRequestedOrientation(targetValue);
        }

        return newValue;
    }

	/**
	 * Bring application to front
	 */
	void bringToFront()
	{
        try
        {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // MOVE_TASK_WITH_HOME puts the home screen behind this task as it comes forward; any
            // failure is caught and logged.
            am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
        }
        catch(Exception e)
        {
            Log.e("primum", "bringToFront: Exception: " + e);
        }
	}

    /**
     * Checks if user permissions are granted or not
     */
	@SuppressLint({"ObsoleteSdkInt", "WrongConstant"})
    public void checkPermissions()
    {
        // Camera is checked at runtime on every version.
        PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_CAMERA] = ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)) == PackageManager.PERMISSION_GRANTED);

        // The storage slot checks the permission that applies to the running version: write below
        // API 23, read from 23 to 32, and media images from 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_EXTERNAL_STORAGE] = ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_EXTERNAL_STORAGE] = ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED);
        }
        else
        {
            PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_EXTERNAL_STORAGE] = ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)) == PackageManager.PERMISSION_GRANTED);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            // Bluetooth connect has no runtime permission before API 31, so the slot is set to
            // true without a check.
            PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_BLUETOOTH_CONNECT] = true;
        }
        else
        {
            PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_BLUETOOTH_CONNECT] = ((ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)) == PackageManager.PERMISSION_GRANTED);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_POST_NOTIFICATIONS] = true;
        }
        else
        {
            PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_POST_NOTIFICATIONS] = ((ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)) == PackageManager.PERMISSION_GRANTED);
        }


        Log.d("primum", "App permissions: Camera                          = " + (PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_CAMERA] ? "granted" : "not granted"));
        Log.d("primum", "App permissions: External storage / media access = " + (PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_EXTERNAL_STORAGE] ? "granted" : "not granted"));
        Log.d("primum", "App permissions: Bluetooth connect               = " + (PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_BLUETOOTH_CONNECT] ? "granted" : "not granted"));
        Log.d("primum", "App permissions: Post notifications              = " + (PrimumApplication.applicationPermissions[PrimumApplication.MANIFEST_PERMISSION_POST_NOTIFICATIONS] ? "granted" : "not granted"));
    }

    /**
     * Return if a certain individual permission has been granted by the user
     * @param perm - permission index
     * @return if a certain individual permission has been granted by the user
     */
    public boolean hasPermission(int perm)
    {
        // perm is a slot index such as MANIFEST_PERMISSION_CAMERA. The value is whatever
        // checkPermissions or the last permission result stored; it is not a live check.
        return PrimumApplication.applicationPermissions[perm];
    }

    /**
     * Request a certain set of permissions
     * @param perm
     */
    public void requestPermission(int perm)
    {
        // The slot index doubles as the request code, and an unknown index requests nothing.
        // Results arrive in onRequestPermissionsResult.
        switch(perm)
        {
            case PrimumApplication.MANIFEST_PERMISSION_CAMERA:
                Log.i("primum", "Requesting user permission for camera...");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, perm);
                break;
            case PrimumApplication.MANIFEST_PERMISSION_EXTERNAL_STORAGE:
                Log.i("primum", "Requesting user permission for external storage / media access...");
                // Checks first if the Android APIs level is >= 23
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    // Request write external storage capabilities
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, perm);
                }
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                {
                    // Request read external storage capabilities only
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, perm);
                }
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                {
                    // Request media access
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, perm);
                }
                else
                {
                    // Request granular media access
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, perm);
                }
                break;
            case PrimumApplication.MANIFEST_PERMISSION_BLUETOOTH_CONNECT:
                Log.i("primum", "Requesting user permission for bluetooth connect...");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, perm);
                break;
            case PrimumApplication.MANIFEST_PERMISSION_POST_NOTIFICATIONS:
                Log.i("primum", "Requesting user permission for post notifications...");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, perm);
                break;
        }
    }

    /**
     * Request all permissions required by the application
     */
    public void requestAllPermissions()
    {
        // The array length follows the version: 3 below API 33, 4 from 33 and 5 from 34. Example
        // on API 34: CAMERA, READ_MEDIA_IMAGES, BLUETOOTH_CONNECT, POST_NOTIFICATIONS,
        // READ_MEDIA_VISUAL_USER_SELECTED.
        int len = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) ? 3 : 4;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            len = 5;
        }

        String [] permissions = new String[len];
        Log.i("primum", "Requesting user all permissions");
        permissions[0] = Manifest.permission.CAMERA;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            permissions[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        else
        {
            // Request granular media access
            permissions[1] = Manifest.permission.READ_MEDIA_IMAGES;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                permissions[4] = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
            }
        }

        // Requested on every version; below API 31 the result handler treats it as granted
        // whatever comes back.
        permissions[2] = Manifest.permission.BLUETOOTH_CONNECT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            permissions[3] = Manifest.permission.POST_NOTIFICATIONS;
        }

        // Request code 0; onRequestPermissionsResult does not look at it.
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    /**
     * Start Storage Access Framework to open a file for reading
     * @param filter - allows filtering only for certain file types
     *               for example, "application/pdf" allows only PDF files to be selected
     * @param path - default path to use.
     */
    public void openSAFFile(String filter, String path)
    {
        String action = Intent.ACTION_OPEN_DOCUMENT;
        boolean useImagePicker = false;
        // Clears the polling state, so isSAFComplete stays false until the result of this request
        // has been handled.
        safComplete = false;
        safResult = 0;

        // From Android 13 onwards, images are selected with the system photo picker
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && (filter.startsWith("image")))
        {
            useImagePicker = true;
        }

        if (useImagePicker)
        {
            action = ACTION_PICK_IMAGES;
        }

        // Example: filter "image/png" on API 33+ uses the photo picker, while "application/pdf"
        // always uses ACTION_OPEN_DOCUMENT.
        Intent intent = new Intent(action);
        intent.setType(filter);
        if (!useImagePicker)
        {
            // CATEGORY_OPENABLE limits the document picker to items that can be opened as streams;
            // the photo picker gets no category.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        // Allow user to select an initial directory or file to open
        if (!"".equals(path))
        {
            Log.i("primum", "openSAFFile: Default file name: " + path);
            // Passed as a string extra, and only when path is non-empty.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, path);
        }

        // The result is handled under REQUEST_CODE_SAF_OPEN; read the URI through getSAFUriPath
        // once isSAFComplete is true.
        startActivityForResult(intent, PrimumApplication.REQUEST_CODE_SAF_OPEN);
    }

    /**
     * Start Storage Access Framework to select a file for writing
     * @param filter - allows filtering only for certain file types
     *               for example, "application/pdf" allows only PDF files to be selected
     * @param filename - default name to use.
     */
    public void saveSAFFile(String filter, String filename)
    {
        // Resets the polling state for this request.
        safComplete = false;
        safResult = 0;

        // ACTION_CREATE_DOCUMENT lets the user name a new document; the returned URI can then be
        // filled with writeSAFFile.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(filter);

        // Allow user to select a directory and/or file to write to
        if (!"".equals(filename))
        {
            // filename is handed over as the initial-URI extra, and only when it is non-empty.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, filename);
        }

        startActivityForResult(intent, PrimumApplication.REQUEST_CODE_SAF_SAVE);
    }

    /**
     * Copy a document selected via storage access framework into internal storage
     */
    public boolean readSAFFile(String internalPath, String externalPath)
    {
        // Copies in 1024-byte chunks; read returns -1 at the end of the stream, which stops the
        // loop.
        byte[] buffer = new byte[1024];
        File internalFile = new File(internalPath);
        // A missing target is created first; if createNewFile fails or throws, the method returns
        // false.
        if(!internalFile.exists())
        {
            try
            {
                if (!internalFile.createNewFile())
                {
                    return false;
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
                return false;
            }
        }

        try
        {
            Uri uri = Uri.parse(externalPath);
            // Both streams are closed by try-with-resources, even when the copy fails.
            try (InputStream input = getApplicationContext().getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(internalFile))
            {
                int len;
                while ((len = input.read(buffer)) > 0)
                {
                    output.write(buffer, 0, len);
                }
            }
            return true;
        }
        catch(Exception e)
        {
            Log.e("primum", "readSAFFile: Exception caught while copying files: " + e.getMessage());
            e.printStackTrace();
            try
            {
                // Any failure deletes the internal file, including one that existed before the
                // call, so no partial copy is left behind.
                internalFile.delete();
            }
            catch(Exception e2)
            {
            }
            return false;
        }
    }

    /**
     * Copy a file from internal storage to external storage via SAF
     */
    public boolean writeSAFFile(String internalPath, String externalPath)
    {
        byte[] buffer = new byte[1024];
        File internalFile = new File(internalPath);
        // The internal source must exist; when it does not, nothing is opened on the SAF side.
        if(!internalFile.exists())
        {
            Log.e("primum", "wrtiteSAFFile: Source file does not exist");
            return false;
        }

        try
        {
            Uri uri = Uri.parse(externalPath);
            ContentResolver cr = getApplicationContext().getContentResolver();
            // The output stream is opened on the SAF URI, such as one obtained from saveSAFFile or
            // createFileOnSAFTreeURI.
            try (InputStream input = new FileInputStream(internalFile);
                 OutputStream output = cr.openOutputStream(uri))
            {
                int len;
                while ((len = input.read(buffer)) > 0)
                {
                    output.write(buffer, 0, len);
                }
            }
            return true;
        }
        catch(Exception e)
        {
            // The internal source file is kept, so the data can be exported again
            Log.e("primum", "writeSAFFile: Exception caught while copying files: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
      }

    /**
     * Start Storage Access Framework to select a directory URI
     * @param path - default directory or file name to use.
     */
    public void selectSAFURI(String path)
    {
        // Resets the polling state. The chosen tree URI arrives under REQUEST_CODE_SAF_SELECT_URI,
        // where a persistable permission is taken on it.
        safComplete = false;
        safResult = 0;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        Log.d("primum", "selectSAFURI: Default URI " + path);

        // Allow user to select an initial directory or file to open
        if (!"".equals(path))
        {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, path);
        }

        startActivityForResult(intent, PrimumApplication.REQUEST_CODE_SAF_SELECT_URI);
    }

    /**
     * Lists one level of a tree URI and returns the content URIs of plain files only, skipping
     * folders. Returns null, not an empty array, when the tree cannot be opened or has no
     * children. A folder holding only subfolders gives an empty array.
     */
    public String[] getFilesFromSAFTreeURI(String path)
    {
        LinkedList<String> fileList = new LinkedList<String>();
        DocumentFile file = null;
        DocumentFile [] children = null;
        file = DocumentFile.fromTreeUri(this, Uri.parse(path));

        if(file != null)
        {
            children = file.listFiles();
        }

        if((children != null) && (children.length != 0))
        {
            for(DocumentFile f : children)
            {
                if(f.isFile())
                {
                    fileList.add(f.getUri().toString());
                }
            }

            return fileList.toArray(new String[fileList.size()]);
        }
        else
        {
            Log.e("primum", "getFilesFromTreeUri: Failed to list children from root. Directory might be empty");
        }

        return null;
    }

    /**
     * Returns the display name of a single-document URI, which can be null when the provider
     * reports none.
     */
    public String getFileNameFromSAFURI(String uri)
    {
        DocumentFile file = DocumentFile.fromSingleUri(this, Uri.parse(uri));
        return file.getName();
    }

    /**
     * Returns the URI of an existing child with the same display name instead of creating a
     * duplicate; otherwise creates one with the given MIME type. Returns null when creation fails.
     */
    public String createFileOnSAFTreeURI(String treeUri, String filename, String mimeType)
    {
        DocumentFile parent = DocumentFile.fromTreeUri(this, Uri.parse(treeUri));
        DocumentFile child = parent.findFile(filename);
        if (child != null)
        {
            return child.getUri().toString();
        }

        child = parent.createFile(mimeType, filename);
        if(child == null)
        {
            Log.e("primum", "Android createFileOnSAFTreeURI FAILED");
            return null;
        }
        else
        {
            Log.i("primum", "Android createFileOnSAFTreeURI created file: " + child.getUri());
        }
        return child.getUri().toString();
    }

    /**
     * Polled after openSAFFile, saveSAFFile or selectSAFURI. It is also true after a cancel, so
     * check getSAFResult next.
     */
    public boolean isSAFComplete()
    {
        return safComplete;
    }

    /**
     * Returns RESULT_OK (-1) on success. It is 0 both before completion and after a cancel, so
     * read it only once isSAFComplete is true.
     */
    public int getSAFResult()
    {
        return safResult;
    }

    /**
     * Returns the last successful URI, or null if no pick has succeeded since the activity was
     * created.
     */
    public String getSAFUriPath()
    {
        return uriString;
    }

    /**
     * Opens the NFC settings
     */
    public void openNfcSettings()
    {
        // Opens the system NFC settings screen; no result comes back.
        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    /**
     * Stops the NFC reader mode and restarts it
     */
    public void restartNFCReaderMode()
    {
        // Stop, wait, start: the calling thread sleeps for one second in between, so calling this
        // on the UI thread freezes the UI for that second.
        PrimumApplication.stopReader(this);

        // Restart reader
        try
        {
            // Wait 1 second
            Thread.sleep(1000);
        }
        catch(InterruptedException e)
        {
        }

        // An interrupt cuts the wait short and is swallowed; the reader is restarted either way.
        PrimumApplication.startReader(this);
    }


    /**
     * Start the selected presentation ID for a secondary display
     * @param id external screen ID to secondary display
     */
    public void startPresentationDisplay(int id)
    {
        // id is a slot index into presentationDisplayID, bounded by presentationScreensCount; it
        // is not a platform display ID.
        if((id < 0) || (id >= PrimumApplication.presentationScreensCount))
        {
            Log.e("primum", "Presentation display: Invalid display number");
            return;
        }

        // A negative stored ID marks a slot that cannot host a presentation.
        if(PrimumApplication.presentationDisplayID[id] < 0)
        {
            Log.e("primum", "Presentation display: The display number can not be used has a presentation display");
            return;
        }

        // Fetch the display object by its ID
        DisplayManager displayManager = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(PrimumApplication.presentationDisplayID[id]);
        // Logs the platform display ID as four hex digits, so display 2 appears as 0002.
        Log.i("primum", String.format("Opening presentation display ID %04X...", display.getDisplayId()));

        // Show the presentation display
        PresentationDisplay presentation = new PresentationDisplay(this, display);
        // The presentation is stored in the map under its slot index, so onResume can dismiss and
        // recreate it.
        presentation.show();

        // Add the presentation display to a map
        PrimumApplication.presentationDisplayMap.put(id, presentation);
    }
}
