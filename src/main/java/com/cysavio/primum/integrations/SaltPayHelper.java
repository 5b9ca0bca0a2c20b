/*
 * Builds a view-intent deep link for an external payment app from a command and JSON fields,
 * adding a callback URI that carries this helper's integration code. It later turns the callback
 * intent handed to onData into a JSON string. The last callback is held in one field: callDeepLink
 * clears it, onData sets it, hasData reports it and getResultData consumes it. On construction the
 * helper registers itself and recovers any lost message stored under its code.
 */
package com.cysavio.primum.integrations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Implementation of integrations for the SaltPay Android DeepLinks */
class SaltPayHelper extends IntegrationHelperBase {

    /**
     * A copy of the most recent callback intent; null means there is no unread result.
     */
    private Intent iLastResult;
    private final Context context;

    /**
     * A failed registration is only logged. Registration comes before lost-message recovery, and
     * the context is stored for later deep-link launches.
     */
    public SaltPayHelper(Context context) {
        Log.d("primum", "Registering SaltPay helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "SaltPay helper already registered or another registered helper is " +
                    "using the same helper code.");
        }
        this.context = context;

        // Check for lost messages
        if (IntegrationLostMessages.hasLostMessage(getIntegrationCode())) {
            IntegrationLostMessages.recoverLostMessage(getIntegrationCode());
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_SALTPAY;
    }

    /**
     * For example, command "start" with totalAmount "10.00", currency "EUR" and posTransactionId
     * "42" builds transaction/start?amount=10.00&currency=EUR&posTransactionId=42 plus the
     * callback URI. Commands other than "start" and "refund" send only amount and currency. It
     * returns false on bad JSON, a missing field, or when no app accepts the view intent.
     */
    public boolean callDeepLink(String command, String jsonData) {
        // Cleared first so that a result from an earlier call cannot be read as the answer to this
        // one.
        iLastResult = null;

        Uri.Builder uriBuilder = new Uri.Builder();

        try {
            JSONObject jsonObject = new JSONObject(jsonData);

            uriBuilder.scheme("pagaqui")
                    .authority("saltpay.co")
                    .appendPath("transaction")
                    .appendPath(command);

            // getString throws JSONException when totalAmount or currency is missing, which
            // returns false before any intent is sent.
            uriBuilder.appendQueryParameter("amount", jsonObject.getString("totalAmount"));
            uriBuilder.appendQueryParameter("currency", jsonObject.getString("currency"));

            if ("start".equals(command)) {
                uriBuilder.appendQueryParameter("posTransactionId", jsonObject.getString("posTransactionId"));
            } else if ("refund".equals(command)){
                uriBuilder.appendQueryParameter("originalTransactionId", jsonObject.getString("originalTransactionId"));
                // switchTransactionId is optional, while originalTransactionId above is required
                // for a refund.
                if (jsonObject.has("switchTransactionId"))
                    uriBuilder.appendQueryParameter("switchTransactionId", jsonObject.getString("switchTransactionId"));
            }

            // Add the application callback
            uriBuilder.appendQueryParameter("callbackUri", "winrest://pos-vendor.example/callback/" + getIntegrationCode());

        } catch (JSONException exception) {
            Log.e("primum", "JSON Exception on callDeepLink: " + exception.getLocalizedMessage());
            return false;
        }

        Uri mUri = uriBuilder.build();
        Log.d("primum", "Send SaltPay the URI: " + mUri);

        try {
            // The link is started with startActivity, not for a result, so any outcome has to come
            // back through the callback URI to onData.
            Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
            context.startActivity(mIntent);
            return true;
        } catch (Exception e) {
            Log.e("primum", "callDeepLink Intent exception: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        // The intent is cloned so later changes to the delivered intent do not alter the stored
        // result.
        iLastResult = (Intent) data.clone();
    }

    @Override
    public boolean hasData() {
        return iLastResult != null;
    }

    /**
     * Returns an empty string when no result is stored. A callback URI with no query parameters
     * yields code 0. Any parameters yield code -1 plus a transactionDetails object mapping each
     * name to its first value, so ?status=ok gives
     * {"code":-1,"transactionDetails":{"status":"ok"}}.
     */
    public String getResultData() {
        if (!hasData()) return "";

        JSONObject jsonResult = new JSONObject();
        JSONObject jsonNested = new JSONObject();
        try {
            Uri callbackData = iLastResult.getData();
            Set<String> lQueryParam = callbackData.getQueryParameterNames();
            if (lQueryParam.isEmpty()) {
                Log.i("primum", "SaltPay Android - No parameters received");
                jsonResult.put("code", 0);
            } else {
                jsonResult.put("code", -1);
                for (String key : lQueryParam)
                    jsonNested.put(key, callbackData.getQueryParameter(key));

                jsonResult.put("transactionDetails", jsonNested);
            }
        } catch (JSONException mException) {
            Log.e("primum", "SaltPay Android - JSON Exception: " + mException.getLocalizedMessage());
            // The result is dropped here too, so a callback that fails to convert is not tried
            // again on the next call.
            iLastResult = null;
            return "";
        }

        Log.d("primum", "Sending JSON String: " + jsonResult.toString());
        iLastResult = null;
        return jsonResult.toString();
    }

    /**
     * The context argument is not used; only the registration is removed.
     */
    @Override
    public void dispose(Context context) {
        Log.d("primum", "Unregistering SaltPay helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "SaltPay helper was not unregistered!");
        }
    }
}
