package com.cysavio.primum.integrations;

import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.cysavio.nexgoservice.INexGoService;
import com.cysavio.primum.PrimumApplication;
import com.cysavio.primum.PrimumNativeActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Helper used for communication between Primum and SIBS' POS.
 * This helper uses the custom NexGoService, which communicates with the NexGo POS
 * peripherals.
 */
public class NexGoPOSHelper extends IntegrationHelperBase {
    private enum NEXGO_STATUS {
        STATUS_OFFLINE,
        STATUS_IDLE,
        STATUS_RECEIVING_PRINTER_DATA,
        STATUS_PRINTING,
        STATUS_ON_ERROR
    }

    private NEXGO_STATUS nexgoStatus;

    // When NexGo NFC reader receives data
    private static final int NEXGO_NFC_HAS_DATA = 2;
    // When an error occurs on the NexGo NFC reader
    private static final int NEXGO_NFC_ON_ERROR = -3;

    private final int SIBS_ACTIVITY_RESULT = 0;
    private final int SIBS_ANSWER_STATUS = 1;
    private final int SIBS_ANSWER_ERROR_CODE = 2;
    private final int SIBS_ANSWER_DATE = 3;
    private final int SIBS_ANSWER_REFERENCE = 4;
    private final int SIBS_ANSWER_AMOUNT = 5;
    private final int SIBS_ANSWER_PAYMENT_RES = 6;
    private final int SIBS_ANSWER_COUNT = 7;

    private final String SIBS_MPOS_QLY_PACKAGE_NAME[] = {
            "pt.sibs.android.mpos.sibsPagamentosQly.NexGo",
            "pt.sibs.android.mpos.bcpqly.NexGo",
            "pt.sibs.android.mpos.bstqly.NexGo",
            "pt.sibs.android.mpos.cgdqly.NexGo",
            "pt.sibs.android.mpos.montepioQLY.NexGo",
            "pt.sibs.android.mpos.redunicreQLY.NexGo",
            "pt.sibs.android.mpos.novoBancoQLY.NexGo",
            "pt.sibs.android.mpos.sibsPagamentosPLQLY.NexGo",
            "pt.sibs.android.mpos.comerciaQLY.NexGo"
    };
    private final String SIBS_MPOS_PRD_PACKAGE_NAME[] = {
            "pt.sibs.android.mpos.sibsPagamentosPrd.NexGo",
            "pt.sibs.android.mpos.NexGo",
            "pt.sibs.android.mposBST.NexGo",
            "pt.sibs.android.mposCGD.NexGo",
            "pt.sibs.android.mpos.montepioPRD.NexGo",
            "pt.sibs.android.mpos.redunicrePRD.NexGo",
            "pt.sibs.android.mpos.novoBancoPRD.NexGo",
            "pt.sibs.android.mpos.sibsPagamentosPLPRD.NexGo",
            "pt.sibs.android.mpos.comerciaPRD.NexGo"
    };
    private final String SIBS_MPOS_CLASS_NAME = "pt.sibs.android.mpos.activities.MainActivity";
    private String sibsMPOSPackageName;

    private static final String REQUEST_KEY = "REQUEST_KEY";
    private static final String REQUEST_RESPONSE = "RETURN_VALUE_BOOLEAN";
    private static final String PACKAGE_ID = "PACKAGE_ID";
    private static final String BASE64REFERENCE = "BASE64REFERENCE";
    private static final String BYPASS_INSERT_VALUE = "lockAmountValue";
    private static final String DATA_MPOS = "DATA_MPOS";

    private static final String CALLIN_ERROR_KEY = "CALL_IN_ERROR";
    private static final String CALLIN_STATUS_KEY = "CALL_IN_STATUS";
    private static final String CALLIN_DATE_KEY = "CALL_IN_DATE";
    private static final String CALLIN_AMOUNT_KEY = "CALL_IN_AMOUNT";
    private static final String CALLIN_REF = "CALL_IN_REF";
    private static final String CALLIN_PAYMENT_RESPONSE = "CALLIN_PAYMENT_RESPONSE";

    private Context context;

    private boolean hasTpaAnswer;
    private String[] tpaAnswer = new String[SIBS_ANSWER_COUNT];
    private boolean mLiveFlag;

    private final int NEXGO_LED_RED = 0;
    private final int NEXGO_LED_GREEN = 1;
    private final int NEXGO_LED_YELLOW = 2;
    private boolean errorLedOn;

    private INexGoService nexGoService;
    private boolean nexGoServiceBound;
    private ServiceConnection nexGoConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The process of the NexGoService has crashed or been killed
            Log.d("primum", "NexGoService disconnected");
            nexGoService = null;
            setNexgoStatus(NEXGO_STATUS.STATUS_OFFLINE);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("primum", "NexGoService connected");
            nexGoService = INexGoService.Stub.asInterface(service);

            // Attempt to start service
            try {
                nexGoService.initService();
            } catch (RemoteException e) {
                Log.e("primum", "NexGoService has returned a RemoteException");
                e.printStackTrace();
            }
            setNexgoStatus(NEXGO_STATUS.STATUS_IDLE);
        }
    };

    public NexGoPOSHelper() {
        // The result below should always be true
        Log.d("primum", "Registering NexGo POS helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "NexGo POS helper already registered or another registered helper is using the same helper code.");
        }

        setNexgoStatus(NEXGO_STATUS.STATUS_OFFLINE);
    }

    /**
     * Initializes the NexGo Service.
     * This needs to be called before any usage of NexGo's peripherals.
     *
     * @param ctx      the application context.
     * @param liveFlag true if search for live mpos app, false if search for test mpos app.
     * @return true if NexGoService was correctly binded.
     */
    public boolean initService(Context ctx, boolean liveFlag) {
        nexGoService = null;
        hasTpaAnswer = false;
        errorLedOn = true;
        context = ctx;
        mLiveFlag = liveFlag;

        // Check if packages are installed
        Log.d("primum", "Searching for NexGo packages...");
        if (searchMPOSPackage()) {
            Log.d("primum", "Found package " + sibsMPOSPackageName);
        } else {
            Log.e("primum", "No NexGo packages found");
            return false;
        }

        // Bind to service
        Log.d("primum", "Binding to NexGoService...");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.cysavio.nexgoservice", "com.cysavio.nexgoservice.NexGoService"));
        context.startService(intent);
        // dispose unbinds once a bind was asked for, whatever bindService answers
        nexGoServiceBound = true;
        if (context.bindService(intent, nexGoConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("primum", "Binded with NexGoService");
        } else {
            Log.e("primum", "Bind to NexGoService failed");
            return false;
        }
        return true;
    }

    private boolean searchMPOSPackage() {
        String packageToSearch[];

        // Used to search for MPOS packages
        List<ApplicationInfo> packages;

        if (mLiveFlag) {
            packageToSearch = SIBS_MPOS_PRD_PACKAGE_NAME;
        } else {
            packageToSearch = SIBS_MPOS_QLY_PACKAGE_NAME;
        }

        packages = context.getPackageManager().getInstalledApplications(0);

        // Search for installed sibs mpos packages
        sibsMPOSPackageName = "";
        for (ApplicationInfo packageInfo : packages) {
            for (String m : packageToSearch) {
                if (m.equals(packageInfo.packageName)) {
                    sibsMPOSPackageName = m;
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
     * Returns the status of the NexGoService.
     *
     * @return status of the NexGoService
     */
    public int getServiceStatus() {
        switch (nexgoStatus) {
            case STATUS_IDLE:
                return 1;
            case STATUS_RECEIVING_PRINTER_DATA:
                return 2;
            case STATUS_PRINTING:
                return 3;
            case STATUS_ON_ERROR:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Initializes the printer.
     * <p>
     * Before any print instruction {@link #initPrinter()} should be called, followed by the
     * necessary {@code appendXX()} instructions.
     * To finalize the print, {@link #print()} needs to be called.
     *
     * @return true if success.
     */
    public boolean initPrinter() {
        if (nexgoStatus != NEXGO_STATUS.STATUS_IDLE || nexGoService == null) {
            return false;
        }

        try {
            if (!nexGoService.initPrinter()) {
                setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
                return false;
            }
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return false;
        }

        setNexgoStatus(NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA);
        return true;
    }

    public int getPrinterStatus() {
        if (nexGoService == null) {
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return -1010;
        }

        int result;
        try {
            result = nexGoService.getPrinterStatus();
            if (result < 0) {
                // An error has occurred. Check NexGo printer status codes.
                Log.e("primum", "Error on printer status: " + result);
                setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            } else if (nexgoStatus == NEXGO_STATUS.STATUS_ON_ERROR) {
                setNexgoStatus(NEXGO_STATUS.STATUS_IDLE);
            }
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return -1007;
        }

        return result;
    }

    /**
     * Sets the printer gray level intensity.
     *
     * @param level the gray level.
     * @return true if success.
     */
    public boolean setPrinterGrayLevel(int level) {
        if (nexgoStatus != NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA || nexGoService == null) {
            return false;
        }

        try {
            nexGoService.setPrinterGrayLevel(level);
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Adds a string to the print instruction.
     *
     * @param text     the text to be added.
     * @param fontSize the size of the text.
     * @param isBold   if true text is bold.
     * @param isItalic if true text is italic.
     * @return true if success.
     */
    public boolean appendString(String text, int fontSize, boolean isBold, boolean isItalic) {
        if (nexgoStatus != NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA || nexGoService == null) {
            return false;
        }

        try {
            nexGoService.appendString(text, fontSize, isBold, isItalic);
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Adds an image to the print.
     *
     * @param imgData the data of the image.
     * @return true if success.
     */
    public boolean appendBitmap(byte[] imgData) {
        if (nexgoStatus != NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA || nexGoService == null) {
            return false;
        }

        try {
            nexGoService.appendBitmap(imgData);
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Adds a bar code to the print.
     *
     * @param content the content of the barcode.
     * @return true if success.
     */
    public boolean appendBarcode(String content) {
        if (nexgoStatus != NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA || nexGoService == null) {
            return false;
        }

        try {
            nexGoService.appendBarcode(content);
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Adds a QR code to the print.
     *
     * @param content the content of the QR code.
     * @return true if success.
     */
    public boolean appendQRCode(String content) {
        if (nexgoStatus != NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA || nexGoService == null) {
            return false;
        }

        try {
            nexGoService.appendQRCode(content);
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Feeds paper for a given number of lines.
     *
     * @param lines number of lines to feed.
     * @return true if success.
     */
    public boolean feedPaper(int lines) {
        if (nexgoStatus != NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA || nexGoService == null) {
            return false;
        }

        try {
            nexGoService.feedPaper(lines);
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Cuts paper.
     *
     * @return true if success.
     */
    public boolean cutPaper() {
        if (nexgoStatus != NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA || nexGoService == null) {
            return false;
        }

        try {
            nexGoService.cutPaper();
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Starts a print job. The method {@link #initPrinter()} needs to be called first, and the
     * appropriate {@code appendXX()} method followed by this method.
     * This method is asynchronous, meaning the print result needs to be fetched by calling
     * {@link #getPrintResult()}.
     *
     * @return true if print job was successfully started.
     */
    public boolean print() {
        if (nexgoStatus != NEXGO_STATUS.STATUS_RECEIVING_PRINTER_DATA || nexGoService == null) {
            return false;
        }

        try {
            nexGoService.print();
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return false;
        }

        setNexgoStatus(NEXGO_STATUS.STATUS_PRINTING);
        return true;
    }

    /**
     * Gets the result of the last print job, i.e. requested using method {@link #print()}.
     *
     * @return result of the print job, see NexGo printer status codes.
     */
    public int getPrintResult() {
        if (nexgoStatus != NEXGO_STATUS.STATUS_PRINTING) {
            return 0;
        }

        int result;
        // Request NexGo service
        if (nexGoService == null) {
            Log.e("primum", "Error - nexGoService null");
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return -1010;
        }

        try {
            result = nexGoService.getPrintResult();
            if (result < 0) {
                Log.e("primum", "Error on printer result: " + result);
                setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            } else if (result == 0) {
                setNexgoStatus(NEXGO_STATUS.STATUS_IDLE);
            }
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return -1007;
        }

        return result;
    }


    /**
     * Requests a NFC reading to the NexGo service.
     * Returns immediately whenever the request was accepted or not.
     *
     * @param timeout the timeout.
     * @return the result of the operation.
     */
    public int requestNfcReading(int timeout) {
        if (nexGoService == null) {
            Log.e("primum", "Error - nexGoService null");
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return NEXGO_NFC_ON_ERROR;
        }

        try {
            return nexGoService.requestNfcReading(timeout);
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
        }

        return NEXGO_NFC_ON_ERROR;
    }

    /**
     * Checks the status of the previous requested NFC reading, made using
     * {@link #requestNfcReading(int)}.
     *
     * @return the result of the operation.
     */
    public int checkNfcData(byte[] sectorBlock) {
        byte[] buffer = new byte[16];

        if (nexGoService == null) {
            Log.e("primum", "Error - nexGoService null");
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return NEXGO_NFC_ON_ERROR;
        }

        try {
            int result = nexGoService.checkNfcData(buffer);
            if (result == NEXGO_NFC_HAS_DATA) {
                System.arraycopy(buffer, 0, sectorBlock, 0, 16);
            }
            return result;
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
        }

        return NEXGO_NFC_ON_ERROR;
    }

    /**
     * Cancels the NFC reading request.
     */
    public void cancelNfcReading() {
        if (nexGoService == null) {
            Log.e("primum", "Error - nexGoService null");
            setNexgoStatus(NEXGO_STATUS.STATUS_ON_ERROR);
            return;
        }

        try {
            nexGoService.cancelNfcReading();
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
        }
    }

    @Override
    public void onData(int request, int result, Intent data) {
        Log.d("primum", "NexGoPOSHelper - Receiving result from SIBS activity with result code " + result);

        // Read SIBS' result
        String callInError = "";
        String callInStatus = "";
        String callInDate = "";
        String callInAmount = "";
        String callInRef = "";
        String callInPaymentRes = "";

        if (data != null && data.getExtras() != null) {
            if (data.getExtras().containsKey(CALLIN_ERROR_KEY)) {
                callInError = data.getExtras().getString(CALLIN_ERROR_KEY);
            }
            if (data.getExtras().containsKey(CALLIN_STATUS_KEY)) {
                callInStatus = data.getExtras().getString(CALLIN_STATUS_KEY);
            }
            if (data.getExtras().containsKey(CALLIN_DATE_KEY)) {
                callInDate = data.getExtras().getString(CALLIN_DATE_KEY);
            }
            if (data.getExtras().containsKey(CALLIN_AMOUNT_KEY)) {
                callInAmount = data.getExtras().getString(CALLIN_AMOUNT_KEY);
            }
            if (data.getExtras().containsKey(CALLIN_REF)) {
                callInRef = data.getExtras().getString(CALLIN_REF);
            }
            if (data.getExtras().containsKey(CALLIN_PAYMENT_RESPONSE)) {
                callInPaymentRes = data.getExtras().getString(CALLIN_PAYMENT_RESPONSE);
            }
        }

        tpaAnswer[SIBS_ACTIVITY_RESULT] = String.valueOf(result);
        tpaAnswer[SIBS_ANSWER_STATUS] = callInStatus;
        tpaAnswer[SIBS_ANSWER_ERROR_CODE] = callInError != null ? callInError : "";
        tpaAnswer[SIBS_ANSWER_DATE] = callInDate;
        tpaAnswer[SIBS_ANSWER_REFERENCE] = callInRef;
        tpaAnswer[SIBS_ANSWER_AMOUNT] = callInAmount;
        tpaAnswer[SIBS_ANSWER_PAYMENT_RES] = callInPaymentRes;

        hasTpaAnswer = true;
    }

    @Override
    public boolean hasData() {
        return hasTpaAnswer;
    }

    private void setNexgoStatus(NEXGO_STATUS status) {
        if (nexgoStatus == status) {
            return;
        }

        Log.d("primum", "NexGo Service Status set to: " + status);

        nexgoStatus = status;
        // The LED can only be driven while the service is bound
        if (nexGoService == null) {
            return;
        }
        try {
            if (status == NEXGO_STATUS.STATUS_ON_ERROR) {
                nexGoService.setLedState(NEXGO_LED_RED, true);
                errorLedOn = true;
            } else if (errorLedOn) {
                nexGoService.setLedState(NEXGO_LED_RED, false);
                errorLedOn = false;
            }
        } catch (RemoteException e) {
            Log.e("primum", "NexGoService has returned a RemoteException");
            e.printStackTrace();
        }
    }

    /**
     * Starts a payment using the SIBS MPOS app.
     *
     * @param reference the payment reference
     * @param amount    the amount to be payed
     * @return true if activity started correctly
     */
    public boolean startPayment(String reference, int amount) {
        try {
            ///////////////////////
            // ENCODE INPUT DATA //
            ///////////////////////
            Log.d("primum", "NexGoPOSHelper - Setting amount of " + amount);
            String msg = String.format(Locale.ROOT, "{\"ammount\":\"%d\",\"reference\":\"%s\"}", amount, reference);
            Log.d("primum", "NexGoPOSHelper JSON message: " + msg);
            String encodedRef = Base64.encodeToString(msg.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

            ////////////////////////////
            // CREATE MPOS DATA MSG  //
            //       AND INTENT       //
            ////////////////////////////
            Log.d("primum", "NexGoPOSHelper - Creating bundle...");
            Bundle posBundle = new Bundle();
            posBundle.putString(PACKAGE_ID, PrimumApplication.applicationID);
            posBundle.putBoolean(REQUEST_RESPONSE, true);
            posBundle.putString(BASE64REFERENCE, encodedRef);
            posBundle.putInt(REQUEST_KEY, getIntegrationCode());
            posBundle.putBoolean(BYPASS_INSERT_VALUE, true);
            Log.d("primum", "Bundle data: " + posBundle.toString());

            Log.d("primum", "NexGoPOSHelper - Creating intent...");
            Intent intent = new Intent();
            intent.setClassName(sibsMPOSPackageName, SIBS_MPOS_CLASS_NAME);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra(DATA_MPOS, posBundle);

            /////////////////////////
            // START PAYMENT ACTIVITY
            /////////////////////////
            Log.d("primum", "NexGoPOSHelper - Calling SIBS payment activity...");
            ((PrimumNativeActivity) context).startActivityForResult(intent, getIntegrationCode());

            return true;
        } catch (Exception e) {
            Log.e("primum", "EXCEPTION ON STARTPAYMENT " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the TPA result and sets the TPA ready flag to false.
     *
     * @return the TPA result.
     */
    public String[] getTpaAnswer() {
        hasTpaAnswer = false;
        return tpaAnswer;
    }

    @Override
    public void dispose(Context ctx) {
        // The result below should always be true
        Log.d("primum", "Unregistering NexGo POS helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "NexGo POS helper was not unregistered!");
        }

        if (nexGoServiceBound) {
            ctx.unbindService(nexGoConnection);
            nexGoServiceBound = false;
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_NEXGO_POS;
    }
}
