/*
 * Wraps a bound Android service that drives the Sunmi S2 scale, giving the app zero, tare,
 * weight-streaming and diagnostic calls. The constructor registers the helper, starts the service
 * and binds to it. The ServiceConnection callbacks then set or clear the service proxy and the
 * connected flag that every command checks first, so commands made before the bind completes do
 * nothing. Weight readings are not polled: getData hands the service a callback, and each reading
 * is pushed to the native router as a small JSON string. dispose cancels streaming and then
 * unbinds.
 */
package com.cysavio.primum.integrations;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;

import com.cysavio.primum.PrimumApplication;
import com.cysavio.sunmis2service.ISunmiS2Callback;
import com.cysavio.sunmis2service.ISunmiS2Service;

public class SunmiS2ScaleHelper extends IntegrationHelperBase {

    private ServiceConnection sunmiS2Connection;
    /**
     * Set true only in onServiceConnected and back to false on disconnect; every command checks it
     * together with a non-null proxy.
     */
    private boolean serviceConnected;
    private ISunmiS2Service iSunmiS2Service;
    /**
     * Router address for every weight reading that the callback forwards.
     */
    private final String ROUTER_URL = "ON:SUNMIS2SCALE";

    public SunmiS2ScaleHelper(Context context) {
        Log.d("primum", "Registering Sunmi S2 Scale Service helper...");
        if (!IntegrationController.registerIntegrationHelper(this))
            Log.w("primum", "Sunmi S2 Scale Service helper already registered or another registered helper is using the same helper code.");

        Log.d("primum", "Binding to Sunmi S2 Scale Service...");

        // Assigned before the bind is requested because a bind can complete later on the main
        // thread, and any command made until then must see "not connected".
        serviceConnected = false;

        sunmiS2Connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d("primum", "Sunmi S2 Scale Service connected");
                serviceConnected = true;
                iSunmiS2Service = ISunmiS2Service.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("primum", "Sunmi S2 Scale Service disconnected");
                serviceConnected = false;
                iSunmiS2Service = null;
            }
        };

        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(
            new ComponentName("com.cysavio.sunmis2service", "com.cysavio.sunmis2service.SunmiS2Service")
        );
        // Starting the service as well as binding it keeps it running as a started service even
        // after this helper unbinds.
        context.startService(serviceIntent);
        // A true result only means the bind was accepted; the proxy is not usable until
        // onServiceConnected runs.
        if (context.bindService(serviceIntent, sunmiS2Connection, Context.BIND_AUTO_CREATE))
            Log.i("primum", "Binded to Sunmi S2 Scale Service");
        else
            Log.e("primum", "Bind to Sunmi S2 Scale Service failed");
    }

    public boolean isServiceConnected() {
        return serviceConnected;
    }

    /**
     * Starts streaming: the service calls iSunmiS2Callback.onData for each reading until
     * cancelGetData is called. Does nothing when not connected, and a RemoteException is only
     * logged.
     */
    public void getData() {
        if (iSunmiS2Service != null && serviceConnected) {
            try {
                iSunmiS2Service.getData(iSunmiS2Callback);
            } catch (RemoteException ex) {
                Log.e("primum", "Sunmi S2 Scale - getData() returned remote exception: " + ex.getLocalizedMessage());
            }
        }
    }

    public void zero() {
        if (iSunmiS2Service != null && serviceConnected) {
            try {
                iSunmiS2Service.zero();
            } catch (RemoteException ex) {
                Log.e("primum", "Sunmi S2 Scale - zero() returned remote exception: " + ex.getLocalizedMessage());
            }
        }
    }

    public void tare() {
        if (iSunmiS2Service != null && serviceConnected) {
            try {
                iSunmiS2Service.tare();
            } catch (RemoteException ex) {
                Log.e("primum", "Sunmi S2 Scale - tare() returned remote exception: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Passes the tare value to the service unchanged; no unit conversion happens here.
     */
    public void digitalTare(int tare) {
        if (iSunmiS2Service != null && serviceConnected) {
            try {
                iSunmiS2Service.digitalTare(tare);
            } catch (RemoteException ex) {
                Log.e("primum", "Sunmi S2 Scale - digitalTare() returned remote exception: " + ex.getLocalizedMessage());
            }
        }
    }

    public void cancelGetData() {
        if (iSunmiS2Service != null && serviceConnected) {
            try {
                iSunmiS2Service.cancelGetData();
            } catch (RemoteException ex) {
                Log.e("primum", "Sunmi S2 Scale - cancelGetData() returned remote exception: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns whatever array the service gives, or null when not connected or when the remote call
     * fails, so callers must handle null.
     */
    public int[] readAcceleData() {
        if (iSunmiS2Service != null && serviceConnected) {
            try {
                return iSunmiS2Service.readAcceleData();
            } catch (RemoteException ex) {
                Log.e("primum", "Sunmi S2 Scale - readAcceleData() returned remote exception: " + ex.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Returns -1 both when not connected and when the remote call fails, so -1 cannot be told
     * apart from a real state of -1.
     */
    public int readSealState() {
        if (iSunmiS2Service != null && serviceConnected) {
            try {
                return iSunmiS2Service.readSealState();
            } catch (RemoteException ex) {
                Log.e("primum", "Sunmi S2 Scale - readSealState() returned remote exception: " + ex.getLocalizedMessage());
            }
        }

        return -1;
    }

    public void restart() {
        if (iSunmiS2Service != null && serviceConnected) {
            try {
                iSunmiS2Service.restart();
            } catch (RemoteException ex) {
                Log.e("primum", "Sunmi S2 Scale - restart() returned remote exception: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Left empty, and hasData is always false, because readings go out through the router callback
     * instead of being collected for polling.
     */
    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public void dispose(Context context) {
        Log.d("primum", "Unregistering Sunmi S2 Scale helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this))
            Log.w("primum", "Sunmi S2 Scale helper was not unregistered!");

        // Streaming is cancelled before unbinding, while the proxy is still valid, so the service
        // stops calling back into this helper.
        cancelGetData();

        context.unbindService(sunmiS2Connection);
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_SUNMI_S2_SCALE;
    }

    /**
     * Java runs field initializers before the constructor body, so this callback already exists by
     * the time getData can be called, even though it is declared last.
     */
    private ISunmiS2Callback.Stub iSunmiS2Callback = new ISunmiS2Callback.Stub() {
        @Override
        public void onData(int net, int tare, int status) throws RemoteException {
            // Locale.ROOT keeps the digits ASCII whatever the device locale is. For example, net
            // 1250, tare 100 and status 0 become {"net":1250,"tare":100,"status":0}.
            PrimumApplication.sendNativeRouterMessage(ROUTER_URL,
                    String.format(Locale.ROOT, "{\"net\":%d,\"tare\":%d,\"status\":%d}", net, tare, status));
        }
    };
}
