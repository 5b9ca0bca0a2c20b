/*
 * Drives a myPOS payment terminal through its smart SDK as a small state machine held in
 * deviceState. Payments and refunds open the SDK activity under INTEGRATION_CODE_MYPOS. onData,
 * reached through IntegrationController, stores the result as JSON and moves to HAS_TRANSACTION.
 * Printing sends an explicit broadcast, and a receiver for PRINTING_DONE moves the state to
 * HAS_PRINT_RESULT. Each start call needs IDLE, so a caller polls hasData or hasPrinterResult,
 * then calls getResult or getPrinterStarted to return to IDLE before starting anything else.
 */
package com.cysavio.primum.integrations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.mypos.smartsdk.Currency;
import com.mypos.smartsdk.MyPOSAPI;
import com.mypos.smartsdk.MyPOSPayment;
import com.mypos.smartsdk.MyPOSRefund;

import java.util.UUID;

import org.json.JSONObject;

public class MyPOSHelper extends IntegrationHelperBase {

    /**
     * JSON of the last payment or refund result; kept until the next result overwrites it.
     */
    private String transactionResult;
    private boolean printingStarted;
    /**
     * Filled from the PRINTING_DONE broadcast; stays -1 until a broadcast supplies printer_status.
     */
    private int printerStatus;

    /**
     * Values of deviceState. IDLE equals the field's default of 0, so the busy code a start method
     * returns is always non-zero.
     */
    private final static int MYPOS_STATE_IDLE = 0;
    private final static int MYPOS_STATE_WAITING_PAYMENT = 1;
    private final static int MYPOS_STATE_WAITING_REFUND = 2;
    private final static int MYPOS_STATE_WAITING_PRINTER = 3;
    private final static int MYPOS_STATE_HAS_TRANSACTION = 4;
    private final static int MYPOS_STATE_HAS_PRINT_RESULT = 5;

    /**
     * Print-result receiver, registered on the application context by the first print call and
     * released in dispose.
     */
    private BroadcastReceiver mReceiver;


    /**
     * deviceState already defaults to 0, so this IDLE call changes nothing and logs nothing,
     * because setDeviceState skips unchanged states.
     */
    public MyPOSHelper() {
        Log.d("primum", "Registering MyPOS helper...");
        if (!IntegrationController.registerIntegrationHelper(this)){
            Log.w("primum", "MyPOS helper already registered or another registered helper is using the same helper code.");
        }
        setDeviceState(MYPOS_STATE_IDLE);
        this.transactionResult = "";
        this.printerStatus = -1;
        this.printingStarted = false;
    }

    /**
     * Overload that charges in euros.
     */
    public int startPayment(Activity activity, double amount, boolean printReceipt) {
        return startPayment(activity, amount, printReceipt, Currency.EUR);
    }
    /**
     * Returns 0 when the payment activity was opened, or the current busy state otherwise. Each
     * call sends a fresh random UUID as the foreign transaction id. Both print flags get 1 when
     * printReceipt is true and 2 when it is false.
     */
    public int startPayment(Activity activity, double amount, boolean printReceipt, Currency currency) {

        if (deviceState != MYPOS_STATE_IDLE) {
            Log.e("primum", "MyPOS is currently busy with other operation (code: " + deviceState + ")");
            return deviceState;
        }

        MyPOSPayment payment = MyPOSPayment.builder()
                .productAmount(amount)
                .currency(currency)
                .foreignTransactionId(UUID.randomUUID().toString())
                .printCustomerReceipt(printReceipt ? 1 : 2)
                .printMerchantReceipt(printReceipt ? 1 : 2)
                .build();

        // Setting the state before the activity opens means a second start call is refused with 1
        // while the payment screen is up.
        setDeviceState(MYPOS_STATE_WAITING_PAYMENT);
        MyPOSAPI.openPaymentActivity(activity, payment, getIntegrationCode());

        return 0;
    }
    public int startRefund(Activity activity, double amount, boolean printReceipt) {
        return startRefund(activity, amount, printReceipt, Currency.EUR);
    }
    /**
     * Same flow as startPayment, but opens the refund activity and waits in WAITING_REFUND.
     * Returns 0, or the busy state.
     */
    public int startRefund(Activity activity, double amount, boolean printReceipt, Currency currency) {

        if (deviceState != MYPOS_STATE_IDLE) {
            Log.e("primum", "MyPOS is currently busy with other operation (code: " + deviceState + ")");
            return deviceState;
        }

        MyPOSRefund refund = MyPOSRefund.builder()
                .refundAmount(amount)
                .currency(currency)
                .foreignTransactionId(UUID.randomUUID().toString())
                .printCustomerReceipt(printReceipt ? 1 : 2)
                .printMerchantReceipt(printReceipt ? 1 : 2)
                .build();

        setDeviceState(MYPOS_STATE_WAITING_REFUND);
        MyPOSAPI.openRefundActivity(activity, refund, getIntegrationCode());

        return 0;
    }

    /**
     * Returns the stored JSON and frees the helper for the next operation. It does not check
     * hasData, so an early call also returns to IDLE.
     */
    public String getResult() {
        setDeviceState(MYPOS_STATE_IDLE);
        return this.transactionResult;
    }

    @Override
    public boolean hasData() {
        return this.deviceState==MYPOS_STATE_HAS_TRANSACTION;
    }

    /**
     * Any non-IDLE state accepts a result, including the printer states. Unless the code
     * mismatches or the helper is IDLE, it ends in HAS_TRANSACTION.
     */
    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        // A foreign code resets the helper to IDLE, which abandons whatever operation was pending.
        if (requestCode != getIntegrationCode()) {
            Log.e("primum", "MyPOS Helper error. Invalid helper code received on callback 'onResult'.");
            setDeviceState(MYPOS_STATE_IDLE);
            return;
        }
        if (deviceState==MYPOS_STATE_IDLE) {
            Log.e("primum", "MyPOS Helper unexpected call on onResult. POS state is on IDLE state.");
            return;
        }

        JSONObject resultObj = new JSONObject();
        // A missing status extra is stored as 3. Only status 0 adds card and reference details,
        // each only when its extra is present. For example, status 0 with just a pan extra yields
        // an object holding status and pan.
        int status = data.getIntExtra("status", 3);

        try {
            resultObj.put("status", status);
            if (status == 0) {
                if (data.hasExtra("reference_number")) resultObj.put("reference_number", data.getStringExtra("reference_number"));
                if (data.hasExtra("date_time")) resultObj.put("date_time", data.getStringExtra("date_time"));
                if (data.hasExtra("pan")) resultObj.put("pan", data.getStringExtra("pan"));
                if (data.hasExtra("card_brand")) resultObj.put("card_brand", data.getStringExtra("card_brand"));
                if (data.hasExtra("authorization_code")) resultObj.put("authorization_code", data.getStringExtra("authorization_code"));
                if (data.hasExtra("STAN")) resultObj.put("STAN", data.getIntExtra("STAN", 0));
                if (data.hasExtra("TID")) resultObj.put("TID", data.getStringExtra("TID"));
            }

        } catch (Exception e) {
            // A failure here is only logged. Keys already added are still stored, and the state
            // still advances.
            Log.e("primum", "MyPOS Helper - JSON Exception: " + e.getLocalizedMessage());
        }

        this.transactionResult = resultObj.toString();
        Log.d("primum", String.format("Received transaction result %s from API", transactionResult));
        setDeviceState(MYPOS_STATE_HAS_TRANSACTION);
    }


    public int printLastReceipt(Activity activity) {
        return printLastReceipt(activity, true);
    }
    /**
     * Returns 0 once the request is sent, or the busy state. The receiver is registered before the
     * request goes out so the PRINTING_DONE answer is not missed. It is exported so that
     * broadcasts from other apps can reach it.
     */
    public int printLastReceipt(Activity activity, boolean printCustomerReceipt) {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mypos.broadcast.PRINTING_DONE");

        if (deviceState != MYPOS_STATE_IDLE){
            Log.e("primum", "MyPOS is currently busy with other operation (code: " + deviceState + ")");
            return deviceState;

        }

        try {
            // Only the first print call registers; later calls reuse the same receiver until
            // dispose clears the field.
            if (mReceiver == null) {
                Log.i("primum", "Registering broadcast receiver for com.mypos.broadcast.PRINTING_DONE");
                mReceiver = new PrinterResultBroadcastReceiver();
                ContextCompat.registerReceiver(activity.getApplicationContext(), mReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
            }
        } catch (Exception ex){
            Log.w("primum", "Registration of broadcast receiver failed. Already registered?");
        }


        Intent printLastTransactionIntent = new Intent("com.mypos.action.PRINT_LAST_TRANSACTION_RECEIPT");
        printLastTransactionIntent.putExtra("print_customer_receipt", printCustomerReceipt);
        MyPOSAPI.sendExplicitBroadcast(activity, printLastTransactionIntent);
        // The state moves to WAITING_PRINTER after sending; the receiver later moves it to
        // HAS_PRINT_RESULT.
        setDeviceState(MYPOS_STATE_WAITING_PRINTER);

        return 0;
    }
    /**
     * Checks run in order: busy state first, then null content (-1), so a busy helper reports its
     * state even for null. Otherwise the content goes out as the commands extra of a PRINT
     * broadcast, and the call returns 0.
     */
    public int printCustom(Activity activity, String content) {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mypos.broadcast.PRINTING_DONE");

        if (deviceState != MYPOS_STATE_IDLE) {
            Log.e("primum", "MyPOS is currently busy with other operation (code: " + deviceState + ")");
            return deviceState;

        }

        if (content == null) {
            Log.e("primum", "MyPOS could not print text. String object is NULL");
            return -1;
        }

        try {
            if (mReceiver == null) {
                Log.i("primum", "Registering broadcast receiver for com.mypos.broadcast.PRINTING_DONE");
                mReceiver = new PrinterResultBroadcastReceiver();
                ContextCompat.registerReceiver(activity.getApplicationContext(), mReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
            }
        } catch (Exception ex) {
            Log.w("primum", "Registration of broadcast receiver failed. Already registered?");
        }

        Intent requestAmountPrintIntent = new Intent("com.mypos.action.PRINT");
        requestAmountPrintIntent.putExtra("commands", content);

        MyPOSAPI.sendExplicitBroadcast(activity, requestAmountPrintIntent);
        setDeviceState(MYPOS_STATE_WAITING_PRINTER);

        return 0;
    }

    /**
     * True only between a PRINTING_DONE broadcast and the next getPrinterStarted or getResult
     * call.
     */
    public boolean hasPrinterResult() {
        return this.deviceState==MYPOS_STATE_HAS_PRINT_RESULT;
    }
    /**
     * Reads the started flag and returns to IDLE. printerStatus is not reset, so getPrinterStatus
     * still works afterwards.
     */
    public boolean getPrinterStarted() {
        setDeviceState(MYPOS_STATE_IDLE);
        return printingStarted;
    }
    public int getPrinterStatus() {
        return this.printerStatus;
    }

    @Override
    public void dispose(Context context) {
        Log.d("primum", "Unregistering MyPOS helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)){
            Log.w("primum", "NexGo POS helper was not unregistered!");
        }
        // The receiver was registered on the application context, so it is unregistered from that
        // same context. Clearing the field lets a later print call register a new one.
        if (mReceiver != null) {
            context.getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Unchanged states return early, so only real transitions are logged.
     */
    private void setDeviceState(int state){
        if (deviceState==state) return;

        this.deviceState = state;
        switch (state) {
            case MYPOS_STATE_IDLE:
                Log.d("primum", "myPOS device state MYPOS_STATE_IDLE");
                break;
            case MYPOS_STATE_WAITING_PAYMENT:
                Log.d("primum", "myPOS device state MYPOS_STATE_WAITING_PAYMENT");
                break;
            case MYPOS_STATE_WAITING_REFUND:
                Log.d("primum", "myPOS device state MYPOS_STATE_WAITING_REFUND");
                break;
            case MYPOS_STATE_WAITING_PRINTER:
                Log.d("primum", "myPOS device state MYPOS_STATE_WAITING_PRINTER");
                break;
            case MYPOS_STATE_HAS_TRANSACTION:
                Log.d("primum", "myPOS device state MYPOS_STATE_HAS_TRANSACTION");
                break;
            case MYPOS_STATE_HAS_PRINT_RESULT:
                Log.d("primum", "myPOS device state MYPOS_STATE_HAS_PRINT_RESULT");
                break;
            default:
                Log.d("primum", "myPOS device state UNKNOWN");
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_MYPOS;
    }

    /**
     * Inner class so it can write the helper's fields. A missing printer_status reads as -1 and a
     * missing printing_started as false. It moves to HAS_PRINT_RESULT from any state, even IDLE.
     */
    public class PrinterResultBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            printerStatus = intent.getIntExtra("printer_status", -1);
            printingStarted = intent.getBooleanExtra("printing_started", false);
            setDeviceState(MYPOS_STATE_HAS_PRINT_RESULT);
        }
    }
}
