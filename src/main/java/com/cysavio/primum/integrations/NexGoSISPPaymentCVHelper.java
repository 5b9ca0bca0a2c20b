package com.cysavio.primum.integrations;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cysavio.primum.PrimumNativeActivity;

/**
 * Helper used for POS communication that calls the payment screen of the NexGo SISP App.
 */
public class NexGoSISPPaymentCVHelper extends IntegrationHelperBase {
    private static final String ACTION_NAME = "android.intent.action.Sisp.App";

    private Context context;

    private boolean hasTpaAnswer;
    private String tpaAnswer;

    public NexGoSISPPaymentCVHelper() {
        // The result below should always be true
        Log.d("primum", "Registering NexGo SISP  Payment (CV) helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "NexGo SISP  Payment (CV) helper already registered or another registered helper is using the same helper code.");
        }
    }

    /**
     * Resets the answer flag and stores the context used to start the payment activity.
     * This needs to be called before {@link #startPayment(String)}.
     *
     * @param ctx the application context.
     */
    public void initService(Context ctx) {
        hasTpaAnswer = false;
        context = ctx;
    }

    @Override
    public void onData(int request, int result, Intent data) {
        hasTpaAnswer = true;
        tpaAnswer = data != null ? data.getStringExtra("transdata") : null;
        if (tpaAnswer == null) {
            tpaAnswer = "";
        }
        Log.d("primum", "NexGoSISPPaymentCVHelper - Receiving result: " + tpaAnswer);
    }

    @Override
    public boolean hasData() {
        return hasTpaAnswer;
    }

    /**
     * Sends the data to the NexGo SISP App through an Intent.
     *
     * @param data String with Json message.
     * @return true on success.
     */
    public boolean startPayment(String data) {
        Log.d("primum", "NexGoSISPPaymentCVHelper - Calling NexGo SISP App with data: " + data);

        Intent intent = new Intent();
        intent.setAction(ACTION_NAME);
        intent.putExtra("Input", data);

        try {
            ((PrimumNativeActivity) context).startActivityForResult(intent, getIntegrationCode());
        } catch (Exception e) {
            Log.e("primum", "EXCEPTION ON STARTPAYMENT " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Returns the TPA result and sets the TPA ready flag to false.
     *
     * @return the TPA result.
     */
    public String getTpaAnswer() {
        hasTpaAnswer = false;
        return tpaAnswer;
    }

    @Override
    public void dispose(Context ctx) {
        Log.d("primum", "Unregistering NexGo SISP  Payment (CV) helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "NexGo SISP  Payment (CV) helper was not unregistered!");
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_NEXGO_SISP_PAYMENT_CV;
    }
}
