/*
 * Starts a card payment in an external app by opening a custom-scheme view URI built from a JSON
 * request, then turns the returned result into a framed reply for native code.
 * executeTransaction() reads AMOUNT, TIPAMOUNT, PRINTRECEIPT and TRANSID and launches the intent,
 * using the integration code as the request code. onData() takes the MessageFromIMUri extra,
 * flattens its first intermediate message into a small JSON object and sends it to the native
 * device identified by euronetDeviceCode. Each reply has an 8-byte header, with a status byte at
 * offset 0 and the payload length little-endian at offset 4, followed by UTF-8 JSON.
 */
package com.cysavio.primum.integrations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cysavio.primum.PrimumApplication;
import com.cysavio.primum.PrimumNativeActivity;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class EuronetHelper extends IntegrationHelperBase {

    private final Context context;
    private final long euronetDeviceCode;

    public EuronetHelper(Context c, long deviceId) {
        Log.d("primum", "Registering Euronet helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "Euronet helper already registered or another registered helper is using the same helper code.");
        }

        context = c;
        euronetDeviceCode = deviceId;
    }

    public boolean executeTransaction(String type, String dataIn) {

        Uri.Builder builder = new Uri.Builder();

        try {
            // getInt and getString throw when a key is missing or cannot be converted. That lands
            // in the catch, so the method returns false and no intent is started.
            JSONObject json = new JSONObject(dataIn);

            // Every parameter is appended, even when empty. For type "VOID" with TRANSID "123",
            // transactionId is "" and referralExternalReferenceNumber is "123"; every other type
            // swaps the two.
            builder.scheme("euronetim")
                    .authority("request")
                    .appendPath("v1");

            // transaction category
            builder.appendQueryParameter("transactionCategory", "PAYMENT");

            // transaction type
            builder.appendQueryParameter("transactionType", type);

            // payment method
            builder.appendQueryParameter("paymentMethod", "CARD");

            // amount
            builder.appendQueryParameter("amount", Integer.toString(json.getInt("AMOUNT")));

            // tip amount
            builder.appendQueryParameter("tipAmount", Integer.toString(json.getInt("TIPAMOUNT")));

            // print receipt
            builder.appendQueryParameter("printReceipt", json.getString("PRINTRECEIPT"));

            // the transaction ID is different for a normal transaction and a void
            String transactionID = json.getString("TRANSID");

            // Transaction ID for a normal transaction
            builder.appendQueryParameter("transactionId", "VOID".equals(type) ? "" : transactionID);
            // referral external reference number for void
            builder.appendQueryParameter("referralExternalReferenceNumber", "VOID".equals(type) ? transactionID : "");
            // destination app
            builder.appendQueryParameter("targetApp", "");
            // fields regarding the smart pos messaging token
            builder.appendQueryParameter("providerSignature", "");
            // The token fields are always present with empty values.
            builder.appendQueryParameter("ecrToken", "");
            builder.appendQueryParameter("providerData", "");
            builder.appendQueryParameter("providerKeyIndex", "");

            Uri imUri = builder.build();
            Intent intent = new Intent(Intent.ACTION_VIEW, imUri);
            // Extra flag the receiving app reads alongside the URI.
            intent.putExtra("URI_PARAMS_REQUEST", "TRUE");
            ((PrimumNativeActivity) context).startActivityForResult(intent, getIntegrationCode());
            // True only means the intent was launched; the outcome arrives later through onData. A
            // context that is not a PrimumNativeActivity makes the cast throw, which returns
            // false.
            return true;
        } catch (Exception e) {
            Log.e("primum", "Euronet: Failed to start transaction. Exception: " + e.getLocalizedMessage());
        }
        return false;
    }

    private String mapIMResponseToREST(String imMessage) {

        try {

            // Only element 0 of intermediateMessages is read. Its responseFields value is itself a
            // JSON string, so it is parsed a second time. Any missing key or parse error returns
            // null.
            JSONObject jsonIM = new JSONObject(imMessage);
            JSONArray jArray = jsonIM.getJSONArray("intermediateMessages");
            JSONObject fields = new JSONObject(jArray.getJSONObject(0).getString("responseFields"));

            JSONObject jsonEPP = new JSONObject();

            // rc
            jsonEPP.put("rc", fields.getString("responseCode"));
            // bank error code
            jsonEPP.put("rcbybank", fields.getString("hostBasedResponseCode"));
            // transId
            jsonEPP.put("transid", jsonIM.getString("transactionId"));
            // amountvalue
            jsonEPP.put("amount", fields.getString("amountValue"));
            // signature
            jsonEPP.put("signature", fields.getString("signature"));
            // terminalid
            jsonEPP.put("terminalId", fields.getString("terminalId"));
            // transactionstatus
            jsonEPP.put("transactionStatus", jsonIM.getString("transactionStatus"));

            // Produces one compact JSON object of seven string fields, for example rc from
            // responseCode and transid from transactionId.
            return jsonEPP.toString();

        } catch (Exception e) {
            Log.e("primum", "Euronet: Critical error mapping received IM response");
        }

        // Null tells onData that mapping failed.
        return null;
    }

    // This is invoked when the euronet IM returns.
    // Map its response to the format we use and pass it to the native device.
    @Override
    public void onData(int requestCode, int resultCode, Intent data) {

        String imMessage = null;

        if (data == null) {
            Log.e("primum", "INTENT IS NULL");
        } else {
            imMessage = data.getStringExtra("MessageFromIMUri");
        }

        byte[] message = null;

        // A null intent or a missing or empty extra gives an 8-byte reply with status 0x7f and
        // length 0, with no payload.
        if (imMessage == null || imMessage.isEmpty()) {
            message = new byte[8];
            // First byte of data is a flag that indicates if the integration failed or not
            message[0] = 0x7f;
            // Writes the length field explicitly as 0, matching the empty payload.
            PrimumApplication.writeInt32LE(message, 4, 0);
        } else {
            String transactionResponse = mapIMResponseToREST(imMessage);

            // A response that cannot be mapped gets the same 0x7f reply as a missing one.
            if (transactionResponse == null) {
                message = new byte[8];
                // we failed, so we use the integration error code 0x7f
                message[0] = 0x7f;
                PrimumApplication.writeInt32LE(message, 4, 0);
            } else {
                Log.d("primum", "Euronet onData: Mapped response: " + transactionResponse);
                // UTF-8 bytes are taken so that the length field counts bytes, not characters.
                byte[] byteData = transactionResponse.getBytes(StandardCharsets.UTF_8);

                // Example: a 100-byte mapped JSON gives a 108-byte message with 100 at offset 4.
                // The status byte is 0 only for RESULT_OK and 1 otherwise, so native code can see
                // three outcomes: 0, 1 and 0x7f.
                message = new byte[byteData.length + 8];
                // First byte of data is a flag that indicates if the integration failed or not
                message[0] = resultCode == Activity.RESULT_OK ? 0 : (byte)1;
                PrimumApplication.writeInt32LE(message, 4, byteData.length);

                System.arraycopy(byteData, 0, message, 8, byteData.length);
            }
        }

        // Exactly one reply is sent per onData call, on both the failure and success paths.
        PrimumApplication.sendNativeDeviceMessage(euronetDeviceCode, message);
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public void dispose(Context c) {

        Log.d("primum", "Unregistering Euronet helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "Euronet helper was not unregistered!");
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_EURONET;
    }
}
