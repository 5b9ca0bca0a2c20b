package com.cysavio.primum.integrations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cysavio.primum.PrimumApplication;
import com.cysavio.primum.PrimumNativeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GetYourCashHelper extends IntegrationHelperBase {

    /**
     * Must be a PrimumNativeActivity when a payment starts, because startPayment casts it to
     * launch the activity for a result.
     */
    private final Context context;
    private boolean hasTpaAnswer;
    private String tpaAnswer;

    /**
     * Registration runs first. If another helper already holds this code, the object is still
     * built but receives no dispatched results.
     */
    public GetYourCashHelper(Context context) {
        Log.d("primum", "Registering GetYourCash helper...");
        if (!IntegrationController.registerIntegrationHelper(this)){
            Log.w("primum", "GetYourCash helper already registered or another registered helper is using the same helper code.");
        }
        this.context = context;
        this.hasTpaAnswer = false;
        this.tpaAnswer = "";
    }

    /**
     * Returns true once the intent is launched, and false if building or launching throws.
     * Examples are a ClassCastException when the context is not a PrimumNativeActivity, or an
     * ActivityNotFoundException when nothing handles the gyc scheme. amount and tip are sent as
     * decimal strings.
     */
    public boolean startPayment(int amount, int tip, String callerTrxId, String externalRef) {
        Uri.Builder builder = new Uri.Builder();
        try {
            // JSONObject.quote escapes the reference and wraps it in quotes, so ab"c is embedded
            // as "ab\"c" in the metadata object. A null reference becomes the quoted text "null"
            // through String.valueOf.
            builder.scheme("gyc")
                    .authority("payment")
                    .appendQueryParameter("callerPackage", PrimumApplication.applicationID)
                    .appendQueryParameter("paymentType", "PAYMENT")
                    .appendQueryParameter("amount", Integer.toString(amount))
                    .appendQueryParameter("tip", Integer.toString(tip))
                    .appendQueryParameter("callerTrxId", callerTrxId)
                    .appendQueryParameter("callerMetaData", String.format("{\"externalRef\":%s, \"externalData\":0}", JSONObject.quote(String.valueOf(externalRef))))
                    .appendQueryParameter("responseMode", "activityResult");

            Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
            Log.d("primum", "GetYourCashHelper - calling payment app with builder " + builder.toString());
            ((PrimumNativeActivity) context).startActivityForResult(intent, IntegrationConstants.INTEGRATION_CODE_GET_YOUR_CASH);
            return true;
        } catch (Exception ex) {
            Log.e("primum", "GetYourCashHelper - EXCEPTION ON STARTPAYMENT " + ex.getMessage());
            return false;
        }
    }

    /**
     * Lowers the ready flag but keeps the text, so a repeated call returns the same answer while
     * hasData reports false.
     */
    public String getTpaAnswer(){
        this.hasTpaAnswer = false;
        return this.tpaAnswer;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        Log.d("primum", "GetYourCashHelper - Receiving result from payment app with result code " + resultCode);
        // Only results dispatched under this helper's own code are accepted; anything else leaves
        // the stored answer untouched.
        if (requestCode != getIntegrationCode()) {
            Log.e("primum", "GetYourCashHelper error. Invalid helper code received on callback 'onResult'.");
            return;
        }
        JSONObject resultObj;

        // A missing intent, or one with no extras, is stored as a cancel with only the result key.
        // resultCode is logged but never decides the outcome.
        if (data == null || data.getExtras() == null) {
            //CANCELED TRANSACTION
            try {
                resultObj = new JSONObject();
                resultObj.put("result", "CANCELLED");

                this.hasTpaAnswer = true;
                this.tpaAnswer = resultObj.toString();
            } catch (JSONException e) {
                Log.e("primum", "GetYourCashHelper - JSON Exception: " + e.getLocalizedMessage());
            }
            return;
        }

        //NORMAL TRANSACTION
        try {
            // Each absent extra becomes an empty string, or 0 for amount and tip, so a stored
            // answer carries the same fourteen keys whichever extras arrived.
            resultObj = new JSONObject();
            resultObj.put("callerTrxId", data.hasExtra("callerTrxId") ? data.getStringExtra("callerTrxId") : "");
            resultObj.put("callerMetaData", data.hasExtra("callerMetaData") ? data.getStringExtra("callerMetaData") : "");
            resultObj.put("result", data.hasExtra("result") ? data.getStringExtra("result") : "");
            resultObj.put("message", data.hasExtra("message") ? data.getStringExtra("message") : "");
            resultObj.put("terminalId", data.hasExtra("terminalId") ? data.getStringExtra("terminalId") : "");
            resultObj.put("transactionId", data.hasExtra("transactionId") ? data.getStringExtra("transactionId") : "");
            resultObj.put("merchantId", data.hasExtra("merchantId") ? data.getStringExtra("merchantId") : "");
            resultObj.put("aid", data.hasExtra("aid") ? data.getStringExtra("aid") : "");
            resultObj.put("application", data.hasExtra("application") ? data.getStringExtra("application") : "");
            resultObj.put("pan", data.hasExtra("pan") ? data.getStringExtra("pan") : "");
            resultObj.put("date", data.hasExtra("date") ? data.getStringExtra("date") : "");
            // amount and tip arrive as strings and are parsed to integers, so an extra of "1250"
            // is stored as the number 1250.
            resultObj.put("amount", data.hasExtra("amount") ? Integer.parseInt(data.getStringExtra("amount")) : 0);
            resultObj.put("tip", data.hasExtra("tip") ? Integer.parseInt(data.getStringExtra("tip")) : 0);
            resultObj.put("authCode", data.hasExtra("authCode") ? data.getStringExtra("authCode") : "");

            // The flag is raised only after the whole object is built. On a JSONException neither
            // field changes, so an earlier unread answer stays in place.
            this.hasTpaAnswer = true;
            this.tpaAnswer = resultObj.toString();
        } catch (JSONException e) {
            Log.e("primum", "GetYourCashHelper - JSON Exception: " + e.getLocalizedMessage());
        }
    }

    @Override
    public boolean hasData() {
        return this.hasTpaAnswer;
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_GET_YOUR_CASH;
    }

    /**
     * Only removes the registration; the context argument is not used here.
     */
    @Override
    public void dispose(Context context) {
        Log.d("primum", "Unregistering GetYourCash helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)){
            Log.w("primum", "GetYourCash helper was not unregistered!");
        }
    }

}
