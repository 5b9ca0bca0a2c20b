/*
 * Wraps a bound Android service, reached through the IWoyouService AIDL interface, to send print
 * data, set the print font size, open a cash drawer and show a bitmap on an LCD. The constructor
 * starts and binds the service, and the connection callback later stores the remote interface and
 * raises interfaceReady, which every public operation checks first. Each operation returns
 * ERROR_OK, ERROR_SERVICE_NOT_READY or ERROR_REMOTE instead of throwing, and passes a null
 * callback to the remote call. dispose takes a context and unbinds.
 */
package com.cysavio.primum;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiServiceHelper {
    /**
     * Result codes shared by every operation: positive for success, negative for the two kinds of
     * failure.
     */
    public static final int ERROR_OK = 1;
    public static final int ERROR_SERVICE_NOT_READY = -1;
    public static final int ERROR_REMOTE = -2;

    /**
     * Binding is asynchronous, so operations called before onServiceConnected return
     * ERROR_SERVICE_NOT_READY, and they do so again after a disconnect until the service
     * reconnects.
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("primum", "onServiceDisconnected called");
            woyouService = null;
            interfaceReady = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("primum", "onServiceConnected called");
            woyouService = IWoyouService.Stub.asInterface(service);
            interfaceReady = true;
        }
    };

    private boolean interfaceReady = false;
    private IWoyouService woyouService = null;

    public SunmiServiceHelper(Context baseContext) {
        Log.d("primum", "binding to service");
        Intent intent = new Intent();
        // The intent targets the service by using the interface's Java package as the package name
        // and its fully qualified class name as the action.
        intent.setPackage(IWoyouService.class.getPackage().getName());
        intent.setAction(IWoyouService.class.getName());
        // A started service keeps running independently of this binding, whereas BIND_AUTO_CREATE
        // alone would tie its life to the connection.
        baseContext.startService(intent);

        // A false result only means the bind could not be requested; readiness is known only once
        // onServiceConnected fires.
        if (!baseContext.bindService(intent, connService, Context.BIND_AUTO_CREATE)) {
            Log.d("primum", "onBind returns false");
        } else {
            Log.d("primum", "onBind returned OK");
        }
    }

    public void dispose(Context baseContext) {
        Log.d("primum", "dispose called - unbinding");
        baseContext.unbindService(connService);
    }

    public int setPrinterFontSize(float fontSize) {
        if (!interfaceReady) {
            Log.d("primum", "binded service not connected");
            return ERROR_SERVICE_NOT_READY;
        }

        try {
            Log.d("primum", "Setting font size to: " + fontSize);
            woyouService.setFontSize(fontSize, null);

            return ERROR_OK;
        } catch (RemoteException ex) {
            Log.e("primum", "Error setting font size " + ex.getMessage());

            return ERROR_REMOTE;
        }
    }

    public int printRAWData(byte[] data) {
        if (!interfaceReady) {
            Log.d("primum", "binded service not connected");
            return ERROR_SERVICE_NOT_READY;
        }

        try {
            woyouService.sendRAWData(data, null);

            return ERROR_OK;
        } catch (RemoteException ex) {
            Log.e("primum", "Error sending printer raw data " + ex.getMessage());

            return ERROR_REMOTE;
        }
    }

    public int openDrawer() {
        if (!interfaceReady) {
            Log.d("primum", "binded service not connected");
            return ERROR_SERVICE_NOT_READY;
        }

        try {
            woyouService.openDrawer(null);

            return ERROR_OK;
        } catch (RemoteException ex) {
            Log.e("primum", "Error open drawer " + ex.getMessage());

            return ERROR_REMOTE;
        }
    }

    public int lcdDisplay(byte[] imageData) {
        if (!interfaceReady) {
            Log.d("primum", "binded service not connected");
            return ERROR_SERVICE_NOT_READY;
        }

        try {
            // The whole array is decoded as an image before sending, and this decoding is outside
            // what the RemoteException handler covers.
            Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            woyouService.sendLCDBitmap(bmp, null);

            return ERROR_OK;
        } catch (RemoteException ex) {
            Log.e("primum", "Error send LCD data " + ex.getMessage());

            return ERROR_REMOTE;
        }
    }
}
