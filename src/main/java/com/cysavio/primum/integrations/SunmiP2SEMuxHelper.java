/*
 * Relays messages between native code and an external NFC interface service over Messenger IPC.
 * initService binds to the service; when the connection comes up the helper sends a register
 * message that carries a reply messenger, and only a successful send sets the active flag.
 * pingService and sendNfcMessage check that flag and return an error code otherwise. Each reply
 * from the service is turned into a JSON string and pushed to the native router at ROUTER_URL.
 * dispose sends an unregister message, unbinds and removes the helper from IntegrationController,
 * so the call order is construct, initService, wait for the connection, send, dispose.
 */
package com.cysavio.primum.integrations;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

import com.cysavio.primum.PrimumApplication;

public class SunmiP2SEMuxHelper extends IntegrationHelperBase {
    /**
     * Router target for every reply forwarded to native code.
     */
    private static final String ROUTER_URL = "ON:SUNMIP2SESRV";

    private Context context;

    /**
     * Return codes of pingService and sendNfcMessage; 0 only means the message was handed to the
     * messenger.
     */
    private final static int SRV_ERR_OK = 0;
    private final static int SRV_ERR_NOT_REGISTERED = 1;
    private final static int SRV_ERR_SEND_MESSAGE_FAIL = 2;

    /**
     * Package and class of the service, used as the explicit component of the bind intent.
     */
    private final static String SERVICE_PACKAGE = "com.grupop" + "ie.sunmi" + "p2se" +
                                                  "nfcinterfaceservice";
    private final static String SERVICE_CLASS = SERVICE_PACKAGE + ".Sunmi" + "P2se" + "Nfc" +
                                                "Interface" +"Service";

    /**
     * Message "what" codes sent to the service.
     */
    private static final int SRV_MSG_REGISTER            = 0;
    private static final int SRV_MSG_NFC_MESSAGE         = 1;
    private static final int SRV_MSG_NFC_INFO_MSG        = 2;
    private static final int SRV_MSG_UNREGISTER          = 8;

    private static final int SRV_MSG_PING                = 15;



    /**
     * Active is true only after the register message was sent; Bound is true once a bind was
     * requested.
     */
    private boolean sunmiP2SEServiceActive;
    private boolean sunmiP2SEServiceBound;

    private Messenger mSunmiP2SEServiceMessenger;
    private Messenger mSunmiP2SEReplyMessenger;


    /**
     * Turns a reply into JSON and forwards it with msg.what. For example, arg1=1, arg2=0 and a
     * bundle with key "k" and number 5 give {"reply":1,"status":0,"k":"5"}, because every bundle
     * value is turned into a string and quoted.
     */
    private static class SunmiP2SEResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            StringBuilder jsonData = new StringBuilder();
            jsonData.append(String.format(Locale.ROOT, "{\"reply\":%d,\"status\":%d", msg.arg1, msg.arg2));

            Bundle bundle = msg.getData();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    jsonData.append(String.format(",%s:%s", JSONObject.quote(key), JSONObject.quote(String.valueOf(bundle.get(key)))));
                }
            }

            jsonData.append("}");

            PrimumApplication.sendNativeRouterMessage(ROUTER_URL, jsonData.toString(), msg.what);
        }
    }

    /**
     * Android calls these callbacks on the main thread, so the reply handler created here uses the
     * main Looper.
     */
    private final ServiceConnection sunmiP2SEServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSunmiP2SEServiceMessenger = new Messenger(service);
            mSunmiP2SEReplyMessenger = new Messenger(new SunmiP2SEResponseHandler());

            // replyTo tells the service which messenger its replies should go to.
            Message bindingMsg = Message.obtain(null, SRV_MSG_REGISTER);
            bindingMsg.replyTo = mSunmiP2SEReplyMessenger;
            try {
                mSunmiP2SEServiceMessenger.send(bindingMsg);
                sunmiP2SEServiceActive = true;
            }
            catch (Exception e) {
                Log.e("primum", "Failed to register with Sunmi P2SE Service messenger");
                e.printStackTrace();

                sunmiP2SEServiceActive = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reply messenger is kept. Under BIND_AUTO_CREATE a restarted service triggers
            // onServiceConnected again, which registers the helper once more.
            mSunmiP2SEServiceMessenger = null;
            sunmiP2SEServiceActive = false;
        }
    };

    /**
     * The stored context is used for binding; dispose unbinds with its own parameter, so both must
     * be the same context.
     */
    public SunmiP2SEMuxHelper(Context ctx) {
        Log.d("primum", "Registering Sunmi P2SE Service helper...");
        boolean helper_result = IntegrationController.registerIntegrationHelper(this);
        if (!helper_result) {
            Log.w("primum", "Sunmi P2SE Service helper already registered or another registered helper is using the same helper code.");
        }

        mSunmiP2SEServiceMessenger = null;
        mSunmiP2SEReplyMessenger = null;
        sunmiP2SEServiceActive = false;

        context = ctx;
    }

    /**
     * True only means Android accepted the bind. The connection arrives later through the
     * callback, and sends made before it return SRV_ERR_NOT_REGISTERED.
     */
    public boolean initService() {
        Intent intent = new Intent();
        Log.d("primum", "Binding to Sunmi P2SE Service " + SERVICE_CLASS);
        intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
        // dispose unbinds once a bind was asked for, whatever bindService answers
        sunmiP2SEServiceBound = true;
        if (context.bindService(intent, sunmiP2SEServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("primum", "Bound with Sunmi P2SE Service");
            return true;
        }
        else {
            Log.e("primum", "Bind to Sunmi P2SE Service failed");
            return false;
        }
    }

    /**
     * Any reply from the service comes back asynchronously through the response handler.
     */
    public int pingService() {
        if (!sunmiP2SEServiceActive)
            return SRV_ERR_NOT_REGISTERED;

        Message msg = Message.obtain(null, SRV_MSG_PING);

        try {
            mSunmiP2SEServiceMessenger.send(msg);
        }
        catch (Exception e) {
            Log.e("primum", "Failed to send message to Sunmi P2SE Service");
            e.printStackTrace();

            return SRV_ERR_SEND_MESSAGE_FAIL;
        }

        return SRV_ERR_OK;
    }

    /**
     * The JSON text is passed unchecked to the service as the string "nfc_data".
     */
    public int sendNfcMessage(String jsonData) {
        if (!sunmiP2SEServiceActive)
            return SRV_ERR_NOT_REGISTERED;

        Message msg = Message.obtain(null, SRV_MSG_NFC_MESSAGE);
        Bundle bData = new Bundle();
        bData.putString("nfc_data", jsonData);
        msg.setData(bData);

        try {
            mSunmiP2SEServiceMessenger.send(msg);
        }
        catch (Exception e) {
            Log.e("primum", "Failed to send message to Sunmi P2SE Service");
            e.printStackTrace();

            return SRV_ERR_SEND_MESSAGE_FAIL;
        }

        return SRV_ERR_OK;
    }

    @Override
    public void dispose(Context context) {
        // The unregister message goes out before unbinding, while the messenger can still reach
        // the service.
        if (mSunmiP2SEServiceMessenger != null) {
            Message msg = Message.obtain(null, SRV_MSG_UNREGISTER);
            try {
                mSunmiP2SEServiceMessenger.send(msg);
            }
            catch (Exception e) {
                Log.e("primum", "Failed to unregister Sunmi P2SE Service");
                e.printStackTrace();
            }

            mSunmiP2SEServiceMessenger = null;
        }
        // Unbinds only if initService asked for a bind, and clears the flag so a second dispose
        // does not unbind again.
        if ((context != null) && sunmiP2SEServiceBound) {
            context.unbindService(sunmiP2SEServiceConnection);
            sunmiP2SEServiceBound = false;
        }

        Log.d("primum", "Unregistering Sunmi P2SE helper...");
        boolean helper_result = IntegrationController.unregisterIntegrationHelper(this);
        if (!helper_result) {
            Log.w("primum", "Sunmi P2SE Service helper was not unregistered!");
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_SUNMI_P2SE_MUX;
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
    }
}
