/*
 * Drives an external mobile POS app through Android activity intents. initService picks the first
 * installed package from the production or quality list. startPayment, startRefund and
 * tpaClosePeriod each launch that app's main activity for a result, passing a bundle of options.
 * onData stores the returned extras in a fixed eight-slot answer array. The answer flag is cleared
 * whenever a request starts or the answer is read and set only when a result arrives, so calls
 * must run in the order initService, a request, onData, then getTpaAnswer.
 */
package com.cysavio.primum.integrations;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.cysavio.primum.PrimumApplication;
import com.cysavio.primum.PrimumNativeActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Constructing the helper registers it with IntegrationController under the code from
 * getIntegrationCode. Every launch sends that code as both the request code and the REQUEST_KEY
 * value.
 */
public class SIBSMobilePaymentHelper extends IntegrationHelperBase {
    private static final String REQUEST_KEY = "REQUEST_KEY", REQUEST_RESPONSE = "RETURN_VALUE_BOOLEAN";
    private static final String PACKAGE_ID = "PACKAGE_ID";
    private static final String DATA_MPOS = "DATA_MPOS";
    private static final String OPERATION_TYPE = "OPERATION_TYPE";
    private static final String AUTHORISATION_CODE = "AUTHORISATION_CODE";
    private static final String BASE64REFERENCE = "BASE64REFERENCE";
    private static final String BYPASS_INSERT_VALUE = "lockAmountValue";
    private static final String CALL_IN_APP_FECHO = "performAutomaticClose";
    private static final String AUTO_CLOSE_RECEIPT_SCREEN = "AUTO_CLOSE_RECEIPT_SCREEN";
    private static final String AUTO_CLOSE_RECEIPT_TIMER = "AUTO_CLOSE_RECEIPT_TIMER";

    /**
     * Only onData sets this flag. initService, each request and getTpaAnswer clear it, so it is
     * true only between a received result and the next read or request.
     */
    private boolean hasTpaAnswer; // false if not set
    /**
     * Stored by initService and later cast to PrimumNativeActivity to start activities, so the
     * context passed in must be that activity.
     */
    private Context cContext;

    private boolean mLiveFlag;
    /**
     * The package chosen by searchMPOSPackage, used as the target of every launch; it stays empty
     * when no listed package is installed.
     */
    private String sibsMPOSPackageName;

    private static final String CALLIN_STATUS_KEY = "CALL_IN_STATUS";
    private static final String CALLIN_ERROR_KEY = "CALL_IN_ERROR";
    private static final String CALLIN_DATE_KEY = "CALL_IN_DATE";
    private static final String CALLIN_AMOUNT_KEY = "CALL_IN_AMOUNT";
    private static final String CALLIN_REF = "CALL_IN_REF";
    private static final String CALLIN_PAYMENT_RESPONSE = "CALLIN_PAYMENT_RESPONSE";
    private static final String CALLIN_TRANSACTION_ID = "CALLIN_TRANSACTION_ID";
    /**
     * onData fills this slot by slot using the index constants below. getTpaAnswer returns this
     * same array, so a later result overwrites the values a caller already holds.
     */
    private final String[] tpaAnswer = new String[8];

    /** PRD package name for the SIBS Mobile Payment POS application */
    private final String[] SIBS_MPOS_PRD_PACKAGE_NAME = {
            "pt.sibs.android.mpos.sibsPagamentosPrd.NexGo",
            "pt.sibs.android.mpos.NexGo",
            "pt.sibs.android.mposBST.NexGo",
            "pt.sibs.android.mposCGD.NexGo",
            "pt.sibs.android.mpos.montepioPRD.NexGo",
            "pt.sibs.android.mpos.redunicrePRD.NexGo",
            "pt.sibs.android.mpos.novoBancoPRD.NexGo",
            "pt.sibs.android.mpos.sibsPagamentosPLPRD.NexGo",
            "pt.sibs.android.mpos.comerciaPRD.NexGo",
            "pt.sibs.android.mpos.creditoAgricolaPRD.NexGo",
            "pt.sibs.android.mpos.bbvaPRD.NexGo"
    };
    /** QLY package name for the SIBS Mobile Payment POS application */
    private final String[] SIBS_MPOS_QLY_PACKAGE_NAME = {
            "pt.sibs.android.mpos.sibsPagamentosQly.NexGo",
            "pt.sibs.android.mpos.bcpqly.NexGo",
            "pt.sibs.android.mpos.bstqly.NexGo",
            "pt.sibs.android.mpos.cgdqly.NexGo",
            "pt.sibs.android.mpos.montepioQLY.NexGo",
            "pt.sibs.android.mpos.redunicreQLY.NexGo",
            "pt.sibs.android.mpos.novoBancoQLY.NexGo",
            "pt.sibs.android.mpos.sibsPagamentosPLQLY.NexGo",
            "pt.sibs.android.mpos.comerciaQLY.NexGo",
            "pt.sibs.android.mpos.creditoAgricolaQLY.NexGo",
            "pt.sibs.android.mpos.bbvaQLY.NexGo"
    };

    /** Activity class inside SIBS Mobile Payment POS application (PRD or QLY) */
    private final String SIBS_MPOS_CLASS_NAME = "pt.sibs.android.mpos.activities.MainActivity";

    /** Positions of the values in the answer obtained from the activity result callback */
    private final int         SIBS_ACTIVITY_RESULT = 0,
            SIBS_ANSWER_STATUS = 1,
            SIBS_ANSWER_ERROR_CODE = 2,
            SIBS_ANSWER_DATE = 3,
            SIBS_ANSWER_REFERENCE = 4,
            SIBS_ANSWER_AMOUNT = 5,
            SIBS_ANSWER_PAYMENT_RES = 6,
                    SIBS_ANSWER_TRANSACTION_ID = 7, SIBS_ANSWER_COUNT = 8;

    /**
     * A failed registration is only logged; the helper is still built and usable.
     */
    public SIBSMobilePaymentHelper() {
        Log.d("primum", "Registering SIBS Mobile Payment helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "SIBS Mobile Payment helper already registered or another "
                    + "registered helper is using the same helper code.");
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_SIBS_MOBILE_PAYMENT;
    }

    /**
     * The context and environment are stored before the search because searchMPOSPackage reads
     * both fields. The method returns false when no package for the chosen environment is
     * installed, and later requests then have no target.
     */
    public boolean initService(Context cContext, boolean isProduction) {
        hasTpaAnswer = false;
        this.cContext = cContext;
        this.mLiveFlag = isProduction;
        Log.d("primum", "Searching for " + (isProduction ? "PROD" : "QLY") + " SIBS " +
                "Mobile Payment packages...");

        if (searchMPOSPackage()) {
            Log.d("primum", "Found package " + sibsMPOSPackageName);
            return true;
        }

        Log.e("primum", "No SIBS mobile app packages found");
        return false;
    }

    private boolean searchMPOSPackage() {
        // When isProduction is true the production list is used, otherwise the quality list; the
        // two lists are never mixed in one search.
        String[] packagesToFind = mLiveFlag ? SIBS_MPOS_PRD_PACKAGE_NAME : SIBS_MPOS_QLY_PACKAGE_NAME;

        // Check for MPOS installed applications
        List<ApplicationInfo> lInstalledApps =
                cContext.getPackageManager().getInstalledApplications(0);

        // Reset before the scan so that a name found by an earlier call cannot survive a failed
        // search.
        sibsMPOSPackageName = "";

        // The outer loop walks installed apps in package-manager order, so if several listed
        // packages are installed, the first one met there wins, not the first in the list. The
        // inner break only ends the list scan; the check below stops the outer loop.
        for (ApplicationInfo aiInstalledApplication : lInstalledApps) {
            for (String pk : packagesToFind) {
                if (pk.equals(aiInstalledApplication.packageName)) {
                    sibsMPOSPackageName = pk;
                    break;
                }
            }
            if (!"".equals(sibsMPOSPackageName)) {
                break;
            }
        }

        return !"".equals(sibsMPOSPackageName);
    }

    /**
     * A null intent or missing extras leave every text slot empty, but the result code is still
     * stored and the flag is still set. The requestCode argument is not examined.
     */
    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        Log.d("primum", "SIBSMobilePaymentHelper - Receiving result from SIBS activity with result code " + resultCode);

        String sError="", sStatus="", sDate="", sAmount="", sReference="", sResponse="", sTransactionId="";

        if (data != null && data.getExtras() != null) {
            Bundle b = data.getExtras();

            if (b.containsKey(CALLIN_ERROR_KEY)) sError = b.getString(CALLIN_ERROR_KEY);
            if (b.containsKey(CALLIN_STATUS_KEY)) sStatus = b.getString(CALLIN_STATUS_KEY);
            if (b.containsKey(CALLIN_DATE_KEY)) sDate = b.getString(CALLIN_DATE_KEY);
            if (b.containsKey(CALLIN_AMOUNT_KEY)) sAmount = b.getString(CALLIN_AMOUNT_KEY);
            if (b.containsKey(CALLIN_REF)) sReference = b.getString(CALLIN_REF);
            if (b.containsKey(CALLIN_PAYMENT_RESPONSE)) sResponse = b.getString(CALLIN_PAYMENT_RESPONSE);
            if (b.containsKey(CALLIN_TRANSACTION_ID)) sTransactionId = b.getString(CALLIN_TRANSACTION_ID);
            Log.d("primum", "Bundle: " + b);
        }

        // The result code is kept as decimal text, so -1 becomes "-1".
        tpaAnswer[SIBS_ACTIVITY_RESULT] = String.valueOf(resultCode);
        tpaAnswer[SIBS_ANSWER_STATUS] = sStatus;
        // A key present with a null value would give null; for the error-code and transaction-id
        // slots that is replaced by an empty string.
        tpaAnswer[SIBS_ANSWER_ERROR_CODE] = sError != null ? sError : "";
        tpaAnswer[SIBS_ANSWER_DATE] = sDate;
        tpaAnswer[SIBS_ANSWER_REFERENCE] = sReference;
        tpaAnswer[SIBS_ANSWER_AMOUNT] = sAmount;
        tpaAnswer[SIBS_ANSWER_PAYMENT_RES] = sResponse;
        tpaAnswer[SIBS_ANSWER_TRANSACTION_ID] = sTransactionId != null ? sTransactionId : "";
        // Set last, after every slot is written, so hasData turns true only once the answer is
        // complete.
        hasTpaAnswer = true;
    }

    @Override
    public boolean hasData() {
        return hasTpaAnswer;
    }

    /**
     * A non-null consultRef makes this a refund carrying that value as the authorisation code;
     * null makes it a payment. Any exception is logged and returns false, including a context that
     * is not a PrimumNativeActivity or an initService that never ran. True only means the launch
     * call returned; the outcome arrives later through onData.
     */
    private boolean startTransaction(String sReference, int amount, String consultRef) {
        hasTpaAnswer = false;
        boolean mDoRefund = consultRef != null;

        try {
            Log.d("primum", "SIBSMobilePaymentHelper - Setting amount of " + amount);
            // Locale.ROOT keeps the digits ASCII on any device locale. The amount goes in as a
            // whole number inside a string field, so amount 1250 with reference A7 gives the field
            // values "1250" and "A7".
            String sVal = String.format(Locale.ROOT, "{\"ammount\":\"%d\",\"reference\":\"%s\"}", amount, sReference);

            // Base64.DEFAULT wraps the output, so the encoded text carries line breaks, including
            // a trailing newline.
            sVal = Base64.encodeToString(sVal.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

            Bundle b = new Bundle();
            b.putString(PACKAGE_ID, PrimumApplication.applicationID);
            b.putBoolean(REQUEST_RESPONSE, true);
            b.putString(BASE64REFERENCE, sVal);
            b.putInt(REQUEST_KEY, getIntegrationCode());

            if (mDoRefund) {
                b.putString(OPERATION_TYPE, "REF");
                b.putString(AUTHORISATION_CODE, consultRef);
            }

            b.putBoolean(BYPASS_INSERT_VALUE, true);        // We force the value above, lock it and
            // prevent user from editing the value.

            b.putBoolean(AUTO_CLOSE_RECEIPT_SCREEN, true);   // add value to automatically close the
            // receipt print screen after a certain timer

            b.putInt(AUTO_CLOSE_RECEIPT_TIMER, 10000);


            // Create an intent
            Log.d("primum", "SIBSMobilePaymentHelper - Creating intent...");
            Intent i = new Intent();
            // This is an explicit component: the package found by the search, plus one activity
            // class shared by both environments.
            i.setClassName(sibsMPOSPackageName, SIBS_MPOS_CLASS_NAME);

            TaskStackBuilder s = TaskStackBuilder.create(cContext);
            s.addNextIntent(i);

            // Set flags
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // All options travel as one nested bundle under DATA_MPOS rather than as separate
            // top-level extras.
            i.putExtra(DATA_MPOS, b);

            // Start activity
            Log.d("primum", "SIBSMobilePaymentHelper - Calling SIBS activity...");
            ((PrimumNativeActivity) cContext).startActivityForResult(i, getIntegrationCode());
            // This line is reached only when startActivityForResult returned without throwing.
            return true;
        } catch (Exception e) {
            Log.e("primum", "EXCEPTION ON STARTTRANSACTION " + e.getMessage());
            return false;
        }
    }

    /**
     * A payment is a transaction with no authorisation reference.
     */
    public boolean startPayment(String sReference, int amount) {
        Log.d("primum", "SIBSMobilePaymentHelper - Starting payment");
        return startTransaction(sReference, amount, null);
    }

    /**
     * consultRef must be non-null here; passing null quietly turns the request into a payment.
     */
    public boolean startRefund(String sReference, int amount, String consultRef) {
        Log.d("primum", "SIBSMobilePaymentHelper - Starting refund");
        return startTransaction(sReference, amount, consultRef);
    }

    /**
     * This uses the same launch path as startTransaction. The bundle carries the close flag
     * instead of an encoded amount and reference, and sets neither the amount lock nor the receipt
     * timer. Its result also lands in the shared answer array through onData.
     */
    public boolean tpaClosePeriod() {
        hasTpaAnswer = false;
        try {
            Log.d("primum", "SIBSMobilePaymentHelper - Closing day");
            Bundle b = new Bundle();
            b.putString(PACKAGE_ID, PrimumApplication.applicationID);
            b.putBoolean(REQUEST_RESPONSE, true);
            b.putInt(REQUEST_KEY, getIntegrationCode());
            b.putBoolean(CALL_IN_APP_FECHO, true);

            b.putBoolean(AUTO_CLOSE_RECEIPT_SCREEN, true);   // add value to automatically close the
            // receipt print screen after a certain timer

            // Create an intent
            Log.d("primum", "SIBSMobilePaymentHelper - Creating intent...");
            Intent i = new Intent();
            i.setClassName(sibsMPOSPackageName, SIBS_MPOS_CLASS_NAME);

            TaskStackBuilder s = TaskStackBuilder.create(cContext);
            s.addNextIntent(i);

            // Set flags
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra(DATA_MPOS, b);

            // Start activity
            Log.d("primum", "SIBSMobilePaymentHelper - Calling SIBS activity...");
            ((PrimumNativeActivity) cContext).startActivityForResult(i, getIntegrationCode());
            return true;
        } catch (Exception e) {
            Log.e("primum", "EXCEPTION ON TPACLOSEPERIOD " + e.getMessage());
            return false;
        }
    }

    /**
     * Reading consumes the answer: hasData turns false until the next result, but the returned
     * array keeps its values.
     */
    public String[] getTpaAnswer() {
        hasTpaAnswer = false;
        return tpaAnswer;
    }

    /**
     * The context argument is not used; only the registration is removed.
     */
    @Override
    public void dispose(Context context) {
        Log.d("primum", "Unregistering SIBS Mobile Payment helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "SIBS Mobile Payment helper was not unregistered!");
        }
    }
}
