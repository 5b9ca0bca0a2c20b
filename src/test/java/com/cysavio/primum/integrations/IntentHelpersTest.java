/*
 * Robolectric tests that run each integration helper against a live PrimumNativeActivity. A test
 * starts the helper's outbound call, which may be a started activity, a broadcast or a deep link.
 * It then feeds back a faked reply through ShadowActivity.receiveResult, an integration broadcast
 * or controller.newIntent, and checks what the helper returns or what NativeCore recorded. Most
 * getters are expected to hand back a stored answer once and then an empty value. Each test ends
 * with dispose.
 */
package com.cysavio.primum.integrations;

import static com.cysavio.primum.NativeCore.deviceMessages;
import static com.cysavio.primum.NativeCore.int32;
import static com.cysavio.primum.NativeCore.routerMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.cysavio.primum.PrimumNativeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentHelpersTest {

    /**
     * Broadcasts sent through this application are recorded on its shadow, which is where
     * broadcasts() looks for them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so deep-link callbacks can be delivered later through newIntent.
     */
    private ActivityController<PrimumNativeActivity> controller;
    private PrimumNativeActivity activity;
    private ShadowActivity shadowActivity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so helpers can start
        // activities from it.
        controller = Robolectric.buildActivity(PrimumNativeActivity.class).setup();
        activity = controller.get();
        shadowActivity = shadowOf(activity);
    }

    /**
     * Broadcast receivers run on the main looper, so tests must idle it before asserting on
     * anything a receiver stores.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The code is added to the caller's intent, so a reply routes to whichever helper is
     * registered under that code.
     */
    private void integrationBroadcast(int code, Intent extras) {
        app.sendBroadcast(extras.setAction("com.cysavio.INTEGRATION_BROADCAST").putExtra("INTEGRATION_CODE", code));
        idle();
    }

    /**
     * Each call consumes one recorded start, so successive calls return launches in the order they
     * happened.
     */
    private ShadowActivity.IntentForResult started() {
        return shadowActivity.getNextStartedActivityForResult();
    }

    /**
     * Returns every recorded broadcast with this action, including ones the test itself sent.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    @Test
    public void controllerDispatchesByCodeAndKeepsLostMessages() {
        ZebraRFIDReaderHelper helper = new ZebraRFIDReaderHelper();
        // A second helper for 0x10002 is refused because the instance made above already holds
        // that code.
        assertFalse(IntegrationController.registerIntegrationHelper(new ZebraRFIDReaderHelper()));
        assertTrue(IntegrationController.isRegistered(0x10002));

        // Data sent directly and data arriving as an activity result both reach the first
        // instance's queue.
        IntegrationController.sendDataToHelper(0x10002, 0, new Intent().putExtra("TAG_ID", "1").putExtra("TAG_EPC", "A"));
        shadowActivity.callOnActivityResult(0x10002, Activity.RESULT_OK, new Intent().putExtra("TAG_ID", "2").putExtra("TAG_EPC", "B"));
        // The newer tag, B, comes out before A, so getTagData reads the most recent tag first.
        assertEquals("2|B", helper.getTagData());
        assertEquals("1|A", helper.getTagData());

        // Dispose frees code 0x10002 so it is no longer registered.
        helper.dispose(app);
        assertFalse(IntegrationController.isRegistered(0x10002));
        // No helper holds 0x1FFFF, so the message is expected to be kept as a lost message rather
        // than dropped.
        IntegrationController.sendDataToHelper(0x1FFFF, 3, new Intent());
        assertTrue(IntegrationLostMessages.hasLostMessage(0x1FFFF));
    }

    @Test
    public void posDrawerKicksOnlyForItsType() {
        POSDrawerHelper helper = new POSDrawerHelper(app);
        // Type 1 is not the Tousei drawer type, so no CASHBOX broadcast is sent.
        helper.kickDrawer(1);
        assertTrue(broadcasts("android.intent.action.CASHBOX").isEmpty());
        // The drawer opens only for POS_TOUSEI_TS_A2180, through a CASHBOX broadcast with
        // cashbox_open set to true.
        helper.kickDrawer(POSDrawerHelper.POS_TOUSEI_TS_A2180);
        assertTrue(broadcasts("android.intent.action.CASHBOX").get(0).getBooleanExtra("cashbox_open", false));
        helper.dispose(app);
    }

    @Test
    public void zebraTagsComeBackNewestFirst() {
        ZebraRFIDReaderHelper helper = new ZebraRFIDReaderHelper();
        integrationBroadcast(0x10002, new Intent().putExtra("TAG_ID", "1").putExtra("TAG_EPC", "E1"));
        // A reading with TAG_ID but no TAG_EPC is not queued; the reads below skip tag 2.
        integrationBroadcast(0x10002, new Intent().putExtra("TAG_ID", "2"));
        integrationBroadcast(0x10002, new Intent().putExtra("TAG_ID", "3").putExtra("TAG_EPC", "E3"));
        assertEquals("3|E3", helper.getTagData());
        assertEquals("1|E1", helper.getTagData());
        // An empty queue gives an empty string, not null.
        assertEquals("", helper.getTagData());
        // This tag is queued before dispose, yet hasData is false afterwards, so dispose also
        // clears pending tags.
        integrationBroadcast(0x10002, new Intent().putExtra("TAG_ID", "4").putExtra("TAG_EPC", "E4"));
        helper.dispose(app);
        assertFalse(helper.hasData());
    }

    @Test
    public void sunmiV2ProScanResultIsReadOnce() {
        SunmiV2ProScanCamHelper helper = new SunmiV2ProScanCamHelper();
        // The scanner is launched for a result under request code 0x11000, with PLAY_SOUND set to
        // true.
        helper.launchReader(activity);
        ShadowActivity.IntentForResult scan = started();
        assertEquals("com.summi.scan", scan.intent.getAction());
        assertEquals("com.sunmi.sunmiqrcodescanner", scan.intent.getPackage());
        assertTrue(scan.intent.getBooleanExtra("PLAY_SOUND", false));
        assertEquals(0x11000, scan.requestCode);

        // The result's "data" extra is a list of maps, and the helper reads its VALUE entry.
        HashMap<String, String> reading = new HashMap<>();
        reading.put("TYPE", "EAN13");
        reading.put("VALUE", "5601234567890");
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        data.add(reading);
        shadowActivity.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("data", data));
        assertEquals("5601234567890", helper.getBarcode());
        // A second read returns empty because the barcode is read only once.
        assertEquals("", helper.getBarcode());
        helper.dispose(app);
    }

    @Test
    public void sunmiL2ScanBytesReachTheDeviceUntilDisposed() {
        SunmiL2ScannerHelper helper = new SunmiL2ScannerHelper();
        // The 5 is the device id later passed to deviceMessages.
        helper.initScanner(app, 5);
        String action = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
        app.sendBroadcast(new Intent(action).putExtra("source_byte", new byte[] {'4', '2'}));
        // A broadcast without source_byte yields no device message, and neither does the one sent
        // after dispose, so exactly one message remains.
        app.sendBroadcast(new Intent(action));
        idle();
        helper.dispose(app);
        app.sendBroadcast(new Intent(action).putExtra("source_byte", new byte[] {'9'}));
        idle();
        List<byte[]> messages = deviceMessages(5);
        assertEquals(1, messages.size());
        // The frame holds a 32-bit 1, then the payload length 2 as a 32-bit value written low byte
        // first, then the scanned bytes '4' and '2'.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 2, 0, 0, 0, '4', '2'}, messages.get(0));
    }

    @Test
    public void nexGoSispPaymentAnswer() {
        NexGoSISPPaymentCVHelper helper = new NexGoSISPPaymentCVHelper();
        helper.initService(activity);
        // The JSON string passes unchanged as the "Input" extra of the Sisp.App intent.
        assertTrue(helper.startPayment("{\"amount\":100}"));
        ShadowActivity.IntentForResult payment = started();
        assertEquals("android.intent.action.Sisp.App", payment.intent.getAction());
        assertEquals("{\"amount\":100}", payment.intent.getStringExtra("Input"));
        shadowActivity.receiveResult(payment.intent, Activity.RESULT_OK, new Intent().putExtra("transdata", "OK;100"));
        assertTrue(helper.hasData());
        assertEquals("OK;100", helper.getTpaAnswer());
        // A cancelled result with no data replaces the stored answer with an empty string.
        shadowActivity.receiveResult(payment.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", helper.getTpaAnswer());
        helper.dispose(app);
    }

    @Test
    public void vivaWalletDeepLinkAndCallback() {
        VivaWalletHelper helper = new VivaWalletHelper(activity);
        // The helper adds a callback query parameter ending in 65548, the code that routes the
        // return deep link back to it.
        helper.callDeepLink("vivapayclient://pay/v1?amount=100");
        Intent deepLink = shadowActivity.getNextStartedActivity();
        assertEquals("vivapayclient://pay/v1?amount=100&callback=winrest://callback-host.example/callback/65548",
                deepLink.getDataString());

        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("winrest://callback-host.example/callback/65548?status=success&transactionId=T1")));
        // A callback with query parameters gives ret_code -1, the value of Activity.RESULT_OK, and
        // each parameter is copied into the JSON.
        assertEquals("{\"ret_code\":-1,\"status\":\"success\",\"transactionId\":\"T1\"}", helper.getResultData());
        assertEquals("", helper.getResultData());
        // A callback without a query gives ret_code 0 only.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("winrest://callback-host.example/callback/65548")));
        assertEquals("{\"ret_code\":0}", helper.getResultData());
        helper.dispose(app);
    }

    @Test
    public void sibsMooveActivityAndBroadcastPaths() {
        SIBSMooveHelper helper = new SIBSMooveHelper();
        // Clears any stored answer so the checks below start empty.
        helper.clearServiceData();
        helper.callSIBSMooveService(activity, "PAY", new byte[] {7});
        ShadowActivity.IntentForResult call = started();
        assertEquals("com.cysavio.sibsmooveservice.EPayActivity", call.intent.getComponent().getClassName());
        assertEquals("PAY", call.intent.getAction());
        shadowActivity.receiveResult(call.intent, 0, new Intent().putExtra("data", new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2}, helper.getServiceData());
        // These two results send router codes -3 (result 0 with no data) and 5 (the raw result
        // code) without replacing the stored data.
        shadowActivity.receiveResult(call.intent, 0, null);
        shadowActivity.receiveResult(call.intent, 5, null);

        // The extra argument switches to the broadcast path: no activity starts, and the
        // MOOVE_ACTION broadcast carries integration code 65540 for the reply.
        helper.callSIBSMooveService(activity, "STATUS", new byte[] {8}, 1);
        Intent sent = broadcasts("com.cysavio.sibsmooveservice.BROADCAST_ACTION").get(0);
        assertEquals("STATUS", sent.getStringExtra("MOOVE_ACTION"));
        assertEquals(65540, sent.getIntExtra("INTEGRATION_CODE", 0));
        integrationBroadcast(65540, new Intent().putExtra("RESULT_CODE", 0).putExtra("data", new byte[] {3}));
        assertArrayEquals(new byte[] {3}, helper.getServiceData());

        // Each reply posts one router message; the expected codes 0, -3, 5 and 0 follow the four
        // replies above, in the same order.
        String url = "url=ON:SIBSMOOVESRV text= code=";
        assertEquals(java.util.Arrays.asList(url + "0", url + "-3", url + "5", url + "0"), routerMessages());
        helper.dispose(app);
    }

    @Test
    public void getYourCashPaymentUriAndAnswers() throws Exception {
        GetYourCashHelper helper = new GetYourCashHelper(activity);
        // Amount and tip are passed as integers and show up as decimal query strings; "E-1" goes
        // into the callerMetaData JSON as externalRef.
        assertTrue(helper.startPayment(1000, 150, "C-1", "E-1"));
        ShadowActivity.IntentForResult payment = started();
        Uri uri = payment.intent.getData();
        assertEquals("gyc", uri.getScheme());
        assertEquals("payment", uri.getAuthority());
        assertEquals("com.tallara.trrest", uri.getQueryParameter("callerPackage"));
        assertEquals("1000", uri.getQueryParameter("amount"));
        assertEquals("150", uri.getQueryParameter("tip"));
        assertEquals("C-1", uri.getQueryParameter("callerTrxId"));
        assertEquals("{\"externalRef\":\"E-1\", \"externalData\":0}", uri.getQueryParameter("callerMetaData"));

        // The reply carries the amount as the string "1000" and no tip, yet the answer JSON holds
        // amount as a number and tip as 0.
        shadowActivity.receiveResult(payment.intent, Activity.RESULT_OK, new Intent().putExtra("result", "APPROVED")
                .putExtra("amount", "1000").putExtra("transactionId", "T-5"));
        JSONObject answer = new JSONObject(helper.getTpaAnswer());
        assertEquals("APPROVED", answer.getString("result"));
        assertEquals(1000, answer.getInt("amount"));
        assertEquals(0, answer.getInt("tip"));
        assertEquals("T-5", answer.getString("transactionId"));
        // A cancelled result is turned into a fixed answer, {"result":"CANCELLED"}.
        shadowActivity.receiveResult(payment.intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"result\":\"CANCELLED\"}", helper.getTpaAnswer());
        helper.dispose(app);
    }

    @Test
    public void saltPayDeepLinksAndCallback() {
        SaltPayHelper helper = new SaltPayHelper(activity);
        // totalAmount is renamed to amount, and callbackUri, ending in code 65542, is URL-encoded
        // into the query.
        assertTrue(helper.callDeepLink("start", "{\"totalAmount\":\"10.00\",\"currency\":\"EUR\",\"posTransactionId\":\"42\"}"));
        assertEquals("pagaqui://saltpay.co/transaction/start?amount=10.00&currency=EUR&posTransactionId=42"
                + "&callbackUri=winrest%3A%2F%2Fpos-vendor.example%2Fcallback%2F65542", shadowActivity.getNextStartedActivity().getDataString());
        // The action name becomes the path segment after /transaction/; a refund carries both
        // original and switch transaction ids.
        assertTrue(helper.callDeepLink("refund", "{\"totalAmount\":\"5.00\",\"currency\":\"EUR\",\"originalTransactionId\":\"O1\",\"switchTransactionId\":\"S1\"}"));
        Uri refund = shadowActivity.getNextStartedActivity().getData();
        assertEquals("/transaction/refund", refund.getPath());
        assertEquals("O1", refund.getQueryParameter("originalTransactionId"));
        assertEquals("S1", refund.getQueryParameter("switchTransactionId"));
        // Invalid JSON, or a start request without posTransactionId, returns false and starts
        // nothing, as the assertNull below confirms.
        assertFalse(helper.callDeepLink("start", "not json"));
        assertFalse(helper.callDeepLink("start", "{\"totalAmount\":\"10.00\",\"currency\":\"EUR\"}"));
        assertNull(shadowActivity.getNextStartedActivity());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("winrest://pos-vendor.example/callback/65542?status=ok&id=7")));
        // Callback query parameters are nested under transactionDetails, alongside code -1.
        assertEquals("{\"code\":-1,\"transactionDetails\":{\"status\":\"ok\",\"id\":\"7\"}}", helper.getResultData());
        assertEquals("", helper.getResultData());
        helper.dispose(app);
    }

    @Test
    public void euronetRequestUriAndMappedAnswer() {
        // The 9 is the device id whose messages are read back with deviceMessages(9).
        EuronetHelper helper = new EuronetHelper(activity, 9);
        String data = "{\"AMOUNT\":1000,\"TIPAMOUNT\":50,\"PRINTRECEIPT\":\"TRUE\",\"TRANSID\":\"T1\"}";
        // TRANSID fills transactionId for SALE and referralExternalReferenceNumber for VOID, and
        // the other of the two stays empty.
        assertTrue(helper.executeTransaction("SALE", data));
        ShadowActivity.IntentForResult sale = started();
        Uri uri = sale.intent.getData();
        assertEquals("euronetim://request/v1", uri.buildUpon().clearQuery().build().toString());
        assertEquals("1000", uri.getQueryParameter("amount"));
        assertEquals("50", uri.getQueryParameter("tipAmount"));
        assertEquals("T1", uri.getQueryParameter("transactionId"));
        assertEquals("", uri.getQueryParameter("referralExternalReferenceNumber"));
        assertTrue(helper.executeTransaction("VOID", data));
        Uri voided = started().intent.getData();
        assertEquals("", voided.getQueryParameter("transactionId"));
        assertEquals("T1", voided.getQueryParameter("referralExternalReferenceNumber"));
        // A request missing TIPAMOUNT, PRINTRECEIPT and TRANSID is refused.
        assertFalse(helper.executeTransaction("SALE", "{\"AMOUNT\":1000}"));

        // responseFields is a JSON string nested inside the reply JSON, and the helper parses it
        // separately.
        String im = "{\"transactionId\":\"T1\",\"transactionStatus\":\"APPROVED\",\"intermediateMessages\":[{\"responseFields\":"
                + "\"{\\\"responseCode\\\":\\\"00\\\",\\\"hostBasedResponseCode\\\":\\\"000\\\",\\\"amountValue\\\":\\\"1000\\\","
                + "\\\"signature\\\":\\\"N\\\",\\\"terminalId\\\":\\\"TID1\\\"}\"}]}";
        shadowActivity.receiveResult(sale.intent, Activity.RESULT_OK, new Intent().putExtra("MessageFromIMUri", im));
        // An empty JSON reply and a cancellation each still send a device message, which the loop
        // below checks as failures.
        shadowActivity.receiveResult(sale.intent, Activity.RESULT_OK, new Intent().putExtra("MessageFromIMUri", "{}"));
        shadowActivity.receiveResult(sale.intent, Activity.RESULT_CANCELED, null);
        List<byte[]> messages = deviceMessages(9);
        // A first byte of 0 marks the mapped answer: responseCode becomes rc,
        // hostBasedResponseCode becomes rcbybank, and transactionStatus comes from the outer JSON.
        assertEquals(0, messages.get(0)[0]);
        assertEquals("{\"rc\":\"00\",\"rcbybank\":\"000\",\"transid\":\"T1\",\"amount\":\"1000\",\"signature\":\"N\","
                + "\"terminalId\":\"TID1\",\"transactionStatus\":\"APPROVED\"}", com.cysavio.primum.NativeCore.payload(messages.get(0)));
        // Failed replies carry 0x7f as the first byte and a zero 32-bit value at offset 4.
        for (byte[] failed : messages.subList(1, 3)) {
            assertEquals(0x7f, failed[0]);
            assertEquals(0, int32(failed, 4));
        }
        helper.dispose(app);
    }

    @Test
    public void sibsMobilePaymentRefundAndPeriodClose() {
        SIBSMobilePaymentHelper helper = new SIBSMobilePaymentHelper();
        // Set-up fails while the mPOS package is missing, and once it is installed it fails when
        // the flag is false.
        assertFalse(helper.initService(activity, true));
        PackageInfo mpos = new PackageInfo();
        mpos.packageName = "pt.sibs.android.mpos.NexGo";
        shadowOf(app.getPackageManager()).installPackage(mpos);
        assertFalse(helper.initService(activity, false));
        assertTrue(helper.initService(activity, true));

        assertTrue(helper.startPayment("A1", 1250));
        ShadowActivity.IntentForResult payment = started();
        assertEquals("pt.sibs.android.mpos.NexGo", payment.intent.getComponent().getPackageName());
        // The payment is started for a result under request code 65550, inside an explicit
        // component of the installed package.
        assertEquals(65550, payment.requestCode);
        Bundle request = payment.intent.getBundleExtra("DATA_MPOS");
        // The reference JSON uses the key "ammount" as written and is sent Base64-encoded.
        assertEquals("{\"ammount\":\"1250\",\"reference\":\"A1\"}",
                new String(Base64.decode(request.getString("BASE64REFERENCE"), Base64.DEFAULT)));
        assertFalse(request.containsKey("OPERATION_TYPE"));

        assertTrue(helper.startRefund("A1", 1250, "AUTH9"));
        request = started().intent.getBundleExtra("DATA_MPOS");
        assertEquals("REF", request.getString("OPERATION_TYPE"));
        assertEquals("AUTH9", request.getString("AUTHORISATION_CODE"));
        // Period close sets performAutomaticClose and sends no Base64 reference.
        assertTrue(helper.tpaClosePeriod());
        request = started().intent.getBundleExtra("DATA_MPOS");
        assertTrue(request.getBoolean("performAutomaticClose"));
        assertFalse(request.containsKey("BASE64REFERENCE"));

        // The payment's original intent is used for the result, because receiveResult matches
        // replies by the intent that was started.
        shadowActivity.receiveResult(payment.intent, Activity.RESULT_OK, new Intent().putExtra("CALL_IN_STATUS", "OK")
                .putExtra("CALL_IN_AMOUNT", "12.50").putExtra("CALLIN_TRANSACTION_ID", "TX1"));
        assertTrue(helper.hasData());
        // The answer is eight strings: the result code as text, then status, with the amount at
        // index 5 and the transaction id at index 7, and empty strings where extras are absent.
        assertArrayEquals(new String[] {"-1", "OK", "", "", "", "12.50", "", "TX1"}, helper.getTpaAnswer());
        assertFalse(helper.hasData());
        helper.dispose(app);
    }
}
