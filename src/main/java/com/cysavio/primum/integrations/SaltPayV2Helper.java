/*
 * Connects the app's integration framework to an external card payment app through the EPOS
 * integration library, and reports each sale or refund result as JSON that the caller polls for.
 * The constructor registers the helper with IntegrationController, builds the request dispatcher
 * around a response listener and sends a config request. The listener's config response fills the
 * static currency list and sets the init state. executeTransaction only builds and sends a sale or
 * refund request; the outcome arrives later in the listener, which stores it in jsonLastResult
 * until hasData and getResultData hand it over. Because all shared state is static, the listener
 * and every instance read and write the same fields, and a transaction sent before the config
 * response returns the no-currency error.
 */
package com.cysavio.primum.integrations;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.saltpay.epos.integrationlib.EposRequestDispatcherApi;
import co.saltpay.epos.integrationlib.EposResponseListener;
import co.saltpay.epos.integrationlib.common.FailureSendingRequest;
import co.saltpay.epos.integrationlib.common.RequestSendingResult;
import co.saltpay.epos.integrationlib.common.SentSuccessfully;
import co.saltpay.epos.models.common.Currency;
import co.saltpay.epos.models.request.PayAppConfigRequest;
import co.saltpay.epos.models.request.RefundPayment;
import co.saltpay.epos.models.request.RequestModel;
import co.saltpay.epos.models.request.SalePayment;
import co.saltpay.epos.models.response.EposDisabledResponse;
import co.saltpay.epos.models.response.PayAppBusy;
import co.saltpay.epos.models.response.PayAppConfigResponse;
import co.saltpay.epos.models.response.RefundPaymentResponse;
import co.saltpay.epos.models.response.ResponseModel;
import co.saltpay.epos.models.response.SalePaymentResponse;

import com.cysavio.primum.PrimumApplication;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SaltPayV2Helper extends IntegrationHelperBase {
    /**
     * Init states read through getSaltpayInitState; the state stays at -1 until a config response,
     * a disabled response or a missing pay app changes it.
     */
    private static final int ANDROID_TEYA_INIT_STATE_NO_RESPONSE = -1;
    private static final int ANDROID_TEYA_INIT_STATE_OK = 0;
    private static final int ANDROID_TEYA_INIT_STATE_UNSUPPORTED_APP = 1;
    private static final int ANDROID_TEYA_INIT_STATE_NO_CURRENCY = 2;
    private static final int ANDROID_TEYA_INIT_STATE_DISABLED_RESPONSE = 3;

    /**
     * Codes returned by executeTransaction; 7, 8 and 9 never come back from it and appear only in
     * the "error" field of the result JSON written by the listener.
     */
    private static final int ANDROID_TRANSACTION_ERROR_OK = 0;
    private static final int ANDROID_TRANSACTION_ERROR_NO_CURRENCY = 1;
    private static final int ANDROID_TRANSACTION_ERROR_NO_AMOUNT = 2;
    private static final int ANDROID_TRANSACTION_ERROR_NO_OPERATION = 3;
    private static final int ANDROID_TRANSACTION_ERROR_UNSUPPORTED_APP = 4;
    private static final int ANDROID_TRANSACTION_ERROR_REQUEST_FAILED = 5;
    private static final int ANDROID_TRANSACTION_ERROR_JSON_EXCEPTION = 6;
    private static final int ANDROID_TRANSACTION_ERROR_DISABLED_RESPONSE = 7;
    private static final int ANDROID_TRANSACTION_ERROR_SERVICE_FAULT = 8;
    private static final int ANDROID_TRANSACTION_ERROR_APP_BUSY = 9;
    private static final int ANDROID_TRANSACTION_ERROR_UNKNOWN = 10;


    private final EposRequestDispatcherApi eposRequestDispatcherApi;
    private final PayAppResponseListener payAppResponseListener;

    /**
     * Written by the constructor and by the listener, so its value depends on which config or
     * disabled response arrived last.
     */
    public static int saltpayInitState;
    /**
     * Null means no result is pending; the listener sets it for every response except a config
     * response, and executeTransaction and getResultData clear it.
     */
    private static JSONObject jsonLastResult = null;
    /**
     * Index into currencyList for the current transaction, or -1 while no currency has been
     * chosen.
     */
    private static int currencyIndex;

    /**
     * Null until the first config response arrives, since nothing else assigns it.
     */
    private static List<Currency> currencyList;

    /**
     * Static, so the flag passed to the most recently constructed instance applies to every
     * transaction.
     */
    private static boolean isDebugTerminal = false;

    /**
     * Compared with the config response's request id; a mismatch is only logged and the response
     * is still applied.
     */
    private static String configRequestId;


    public SaltPayV2Helper(boolean isDebugTerm) {
        isDebugTerminal = isDebugTerm;

        currencyIndex = -1;

        Log.d("primum", "Registering Teya helper...");
        boolean helper_result = IntegrationController.registerIntegrationHelper(this);
        if (!helper_result) {
            Log.w("primum", "Teya helper already registered or another registered helper is using the same helper code.");
        }

        // Reset to "no response" before sending, because the listener treats a disabled response
        // as an init failure only while the state is still -1.
        saltpayInitState = -1;
        payAppResponseListener = new PayAppResponseListener();
        // The app context must be an Application instance, or this cast throws before any request
        // is sent.
        eposRequestDispatcherApi = EposRequestDispatcherApi.Companion.init((Application) PrimumApplication.getAppContext(), payAppResponseListener);

        configRequestId = UUID.randomUUID().toString();

        PayAppConfigRequest configRequest = new PayAppConfigRequest(
                configRequestId,
                PayAppConfigRequest.ReceiptHandlingMode.IncludedOnPaymentFlows,
                false);

        // A successful send only queues the request; the currencies arrive later in the listener.
        // On an Unknown send failure the state stays at -1.
        RequestSendingResult configRequestResult = eposRequestDispatcherApi.request(configRequest);
        if (configRequestResult instanceof FailureSendingRequest) {
            FailureSendingRequest fsr = (FailureSendingRequest) configRequestResult;
            if (fsr instanceof FailureSendingRequest.HandlerAppNotAvailable) {
                Log.e("primum", "Teya: Install a supported pay app!");
                saltpayInitState = ANDROID_TEYA_INIT_STATE_UNSUPPORTED_APP;
            }
            else if (fsr instanceof FailureSendingRequest.Unknown) {
                FailureSendingRequest.Unknown fsru = (FailureSendingRequest.Unknown) fsr;
                Log.e("primum", "Teya: Error making request: " + fsru.getThrowable().getMessage());
                fsru.getThrowable().printStackTrace();
            }
        }
    }

    public int getSaltpayInitState() {
        return saltpayInitState;
    }

    /**
     * Joins the currency alpha codes with commas, e.g. three currencies give "EUR,GBP,USD". Needs
     * the config response to have arrived, because currencyList is null until then.
     */
    public String getSaltpayCurrencyList() {
        StringBuilder cList = new StringBuilder();

        boolean first = true;
        for (Currency currency : currencyList) {
            if (first) {
                cList = new StringBuilder(currency.getAlphaCode());
                first = false;
            }
            else {
                cList.append(",");
                cList.append(currency.getAlphaCode().toUpperCase());
            }
        }

        return cList.toString();
    }

    /**
     * The returned code only says whether the request reached the pay app; the payment outcome
     * comes later through getResultData. An operation of "start" sends a sale and "refund" sends a
     * refund; any other value returns 3.
     */
    public int executeTransaction(String operation, String jsonParams) {
        // Cleared first so a result left over from an earlier transaction is not read as this
        // one's.
        jsonLastResult = null;

        if ((currencyList == null) || currencyList.isEmpty()) {
            Log.e("primum", "Teya: Critical error. Currency list is empty");
            return ANDROID_TRANSACTION_ERROR_NO_CURRENCY;
        }

        try {
            JSONObject jp = new JSONObject(jsonParams);

            // A missing "requested_amount" object makes getJSONObject throw, which is caught below
            // and returns 6.
            JSONObject amountObj = jp.getJSONObject("requested_amount");
            if (amountObj.length() == 0) {
                Log.e("primum", "Teya: Requested amount is EMPTY");
                return ANDROID_TRANSACTION_ERROR_NO_AMOUNT;
            }

            String saltpayAmount = amountObj.getString("amount");
            // Each transaction looks up its own currency
            currencyIndex = -1;
            // A debug terminal always uses the first currency and ignores the requested code.
            if (isDebugTerminal) {
                currencyIndex = 0;
            }
            else {
                String requestedCurrency = amountObj.getString("currency");

                for (int i = 0; i < currencyList.size(); i++) {
                    // The match is exact and case-sensitive: "eur" does not match "EUR" and ends
                    // with the no-currency error.
                    if (currencyList.get(i).getAlphaCode().equals(requestedCurrency)) {
                        currencyIndex = i;
                        break;
                    }
                }

                if (currencyIndex < 0) {
                    Log.e("primum", String.format("Teya: Curency %s not supported on terminal", requestedCurrency));
                    return ANDROID_TRANSACTION_ERROR_NO_CURRENCY;
                }
            }

            String saltpayReferenceId = jp.getString("source_reference_id");

            RequestModel rm = null;
            if ("start".equals(operation)) {
                rm = new SalePayment(saltpayReferenceId, new BigDecimal(saltpayAmount),
                        currencyList.get(currencyIndex), new BigDecimal(0), null);
            }
            else if ("refund".equals(operation)) {
                // Uses the same key that the listener fills from an approved sale's sale id.
                String refoundId = jp.getString("gateway_payment_id");
                rm = new RefundPayment(saltpayReferenceId, false,
                        new BigDecimal(saltpayAmount), currencyList.get(currencyIndex), refoundId);
            }
            else {
                Log.e("primum", "UNKNOWN OPERATION");
                return ANDROID_TRANSACTION_ERROR_NO_OPERATION;
            }

            RequestSendingResult result = eposRequestDispatcherApi.request(rm);
            if (result instanceof SentSuccessfully) {
                Log.i("primum", "Teya App request successful");
            } else {
                Log.e("primum", "Teya App request FAILED");

                if (result instanceof FailureSendingRequest) {
                    FailureSendingRequest fsr = (FailureSendingRequest) result;
                    if (fsr instanceof FailureSendingRequest.HandlerAppNotAvailable) {
                        Log.e("primum", "Teya: Install a supported pay app!");
                        return ANDROID_TRANSACTION_ERROR_UNSUPPORTED_APP;
                    } else if (fsr instanceof FailureSendingRequest.Unknown) {
                        FailureSendingRequest.Unknown fsru = (FailureSendingRequest.Unknown) fsr;
                        Log.e("primum", "Teya: Error making request: " + fsru.getThrowable().getMessage());
                        fsru.getThrowable().printStackTrace();
                        return ANDROID_TRANSACTION_ERROR_REQUEST_FAILED;
                    } else {
                        Log.e("primum", "Teya: Fail reason UNKNOWN");
                        return ANDROID_TRANSACTION_ERROR_UNKNOWN;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("primum", "Teya: JSON Exception executeTransaction: " + e.getLocalizedMessage());
            return ANDROID_TRANSACTION_ERROR_JSON_EXCEPTION;
        }

        // Reached once the request has been sent, or when the send result is neither a success nor
        // a known failure type.
        return ANDROID_TRANSACTION_ERROR_OK;
    }

    @Override
    public boolean hasData() {
        return (jsonLastResult != null);
    }

    /**
     * Hands over the pending result once and clears it; returns "" when nothing is pending. An
     * empty object, which the listener leaves after a disabled response during init, is reported
     * as {"code": 0}.
     */
    public String getResultData() {
        String rData = "";

        if (hasData()) {
            if (jsonLastResult.length() == 0)
                rData = "{\"code\": 0}";
            else
                rData = jsonLastResult.toString();
            jsonLastResult = null;
        }

        return rData;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        // This helper is asynchronous reception, it does not execute anything in here.
    }

    @Override
    public void dispose(Context context) {
        boolean helper_result;

        Log.d("primum", "Unregistering Teya helper...");
        helper_result = IntegrationController.unregisterIntegrationHelper(this);
        if (!helper_result) {
            Log.w("primum", "Teya helper was not unregistered!");
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_SALTPAY_V2;
    }

    /**
     * Static nested class, so it works only through the static fields shared with every instance.
     */
    static class PayAppResponseListener implements EposResponseListener {
        @Override
        public void onResponse(ResponseModel responseModel) {
            if (responseModel instanceof PayAppConfigResponse) {
                Log.i("primum", "Teya - Payment config response received");
                if (!responseModel.getRequestId().equals(configRequestId))
                    Log.w("primum", "Teya - Request ID does not match");

                currencyList = ((PayAppConfigResponse) responseModel).getAvailableCurrencies();

                // Each currency is logged as numeric and alpha code before the state is chosen
                // below.
                Log.i("primum", "Teya - Found " + currencyList.size() +
                        " currencies available");

                for (Currency currency : currencyList) {
                    Log.i("primum", String.format("Teya - Currency code %s: %s",
                            currency.getNumericCode(), currency.getAlphaCode())
                    );
                }

                // An empty list sets init state 2, after which every executeTransaction call
                // returns the no-currency error.
                if ((currencyList == null) || currencyList.isEmpty()) {
                    saltpayInitState = ANDROID_TEYA_INIT_STATE_NO_CURRENCY;
                }
                else {
                    saltpayInitState = ANDROID_TEYA_INIT_STATE_OK;
                }

                return;
            }

            // A new empty object replaces any unread result, so only the latest response can be
            // read.
            jsonLastResult = new JSONObject();

            // While init is still waiting (state -1), a disabled response marks the init as
            // disabled and leaves the empty object pending. Later disabled responses fall through
            // and are reported as error 7.
            if ((responseModel instanceof EposDisabledResponse) &&
                (saltpayInitState == ANDROID_TEYA_INIT_STATE_NO_RESPONSE)) {
                Log.e("primum", "Teya - Option Enable ePOS Local is disabled on SaltPay app");
                saltpayInitState = ANDROID_TEYA_INIT_STATE_DISABLED_RESPONSE;
                return;
            }

            try {
                // Code -1 marks a sale or refund outcome with a "status"; the branches for
                // service-level problems overwrite it with 0 and add an "error" code.
                jsonLastResult.put("code", -1);
                if (responseModel instanceof SalePaymentResponse.Approved) {
                    jsonLastResult.put("transaction_type", "SALE");
                    jsonLastResult.put("status", "SUCCESSFUL");
                    jsonLastResult.put("amount", ((SalePaymentResponse.Approved) responseModel).getAmount());
                    jsonLastResult.put("masked_pan", ((SalePaymentResponse.Approved) responseModel).getMaskedPan());
                    jsonLastResult.put("gateway_payment_id", ((SalePaymentResponse.Approved) responseModel).getSaleId());
                    jsonLastResult.put("source_reference_id", responseModel.getRequestId());
                    jsonLastResult.put("created_at", ((SalePaymentResponse.Approved) responseModel).getCreationDateEpochTimestamp());

                    Log.d("primum", "Teya Sale Approved");
                } else if (responseModel instanceof SalePaymentResponse.Failed) {
                    jsonLastResult.put("transaction_type", "SALE");
                    // The failure reason's enum name becomes the status, so callers see it in
                    // place of "SUCCESSFUL".
                    jsonLastResult.put("status", ((SalePaymentResponse.Failed) responseModel).getReason().name());

                    Log.d("primum", "Teya Failed: " + ((SalePaymentResponse.Failed) responseModel).getReason().toString());
                } else if (responseModel instanceof RefundPaymentResponse.Approved) {
                    jsonLastResult.put("transaction_type", "REFUND");
                    jsonLastResult.put("status", "SUCCESSFUL");
                    jsonLastResult.put("amount", ((RefundPaymentResponse.Approved) responseModel).getAmount());
                    jsonLastResult.put("masked_pan", ((RefundPaymentResponse.Approved) responseModel).getMaskedPan());
                    jsonLastResult.put("gateway_payment_id", ((RefundPaymentResponse.Approved) responseModel).getRefundId());
                    jsonLastResult.put("source_reference_id", responseModel.getRequestId());

                    Log.d("primum", "Teya Refund Approved");
                } else if (responseModel instanceof RefundPaymentResponse.Failed) {
                    jsonLastResult.put("transaction_type", "REFUND");
                    jsonLastResult.put("status", ((RefundPaymentResponse.Failed) responseModel).getReason().name());

                    Log.d("primum", "Teya Failed: " + ((RefundPaymentResponse.Failed) responseModel).getReason().toString());
                } else if (responseModel instanceof EposDisabledResponse) {
                    jsonLastResult.put("code", 0);
                    jsonLastResult.put("error", ANDROID_TRANSACTION_ERROR_DISABLED_RESPONSE);
                }
                else if (responseModel instanceof PayAppBusy) {
                    jsonLastResult.put("code", 0);
                    jsonLastResult.put("error", ANDROID_TRANSACTION_ERROR_APP_BUSY);

                    Log.d("primum", "Teya Failed: " + ((PayAppBusy) responseModel).toString());
                } else {
                    jsonLastResult.put("code", 0);
                    jsonLastResult.put("error", ANDROID_TRANSACTION_ERROR_SERVICE_FAULT);
                }
            }
            catch (JSONException e) {
                // On a JSON error the partly filled object stays pending and is still handed out
                // by getResultData.
                Log.e("primum", "Teya Android - JSON Exception: " + e.getLocalizedMessage());
            }
        }
    }
}
