/*
 * Runs a Viva Wallet payment by opening a deep link that carries a callback URL ending in this
 * helper's integration code. The result comes back as an Intent through onData. getResultData then
 * turns the Intent's query parameters into one JSON string and clears the stored result, so each
 * result is read only once. The constructor also asks the lost-message store to recover a result
 * held for this integration code.
 */
package com.cysavio.primum.integrations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VivaWalletHelper extends IntegrationHelperBase {
    private final Context context;
    private Intent iLastResult;

    public VivaWalletHelper(Context context) {
        Log.d("primum", "Registering VivaWallet helper...");
        if (!IntegrationController.registerIntegrationHelper(this))
            Log.w("primum", "VivaWallet helper already registered or another registered helper is using the same helper code.");

        this.context = context;

        // Runs after registration, and only when a message is held for this integration code.
        if (IntegrationLostMessages.hasLostMessage(getIntegrationCode()))
            IntegrationLostMessages.recoverLostMessage(getIntegrationCode());
    }

    public void callDeepLink(String deeplink) {
        // Clears the old result so hasData stays false until this payment's callback arrives.
        iLastResult = null;

        String callbackUrl = "winrest://callback-host.example/callback/" + getIntegrationCode();
        // Adds the callback with "&", so the deeplink given must already have a query string. For
        // example, "…?amount=100" becomes "…?amount=100&callback=…".
        deeplink += "&callback=" + callbackUrl;
        Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));

        // NEW_TASK is required because the stored context may not be an Activity.
        deepLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(deepLinkIntent);
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_VIVA_WALLET;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        // Stores a clone of the Intent, so the result is held separately from the Intent passed
        // in.
        iLastResult = (Intent)data.clone();
    }

    @Override
    public boolean hasData() {
        return iLastResult != null;
    }

    /**
     * Returns "" when no result is waiting or when building the JSON fails; otherwise returns the
     * JSON and clears the result. For example, query status=ok and tid=42 give
     * {"ret_code":-1,"status":"ok","tid":"42"}, and a query with no parameters gives
     * {"ret_code":0}.
     */
    public String getResultData() {
        if (!hasData())
            return "";

        JSONObject retData = new JSONObject();

        try {
            Uri uri = iLastResult.getData();
            Set<String> parNames = uri.getQueryParameterNames();
            if (parNames.isEmpty()) {
                Log.i("primum", "VivaWallet Android - No parameters received");
                retData.put("ret_code", 0);
            } else {
                retData.put("ret_code", -1);
                for (String iPar : parNames)
                    retData.put(iPar, uri.getQueryParameter(iPar));
            }
        } catch (JSONException ex) {
            Log.e("primum", "VivaWallet Android - JSON Exception: " + ex.getLocalizedMessage());
            iLastResult = null;
            return "";
        }

        iLastResult = null;

        return retData.toString();
    }

    @Override
    public void dispose(Context context) {
        Log.d("primum", "Unregistering VivaWallet helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this))
            Log.w("primum", "VivaWallet helper was not unregistered!");
    }
}
