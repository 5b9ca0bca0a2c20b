/*
 * Robolectric tests that drive three vendor helpers against the stub SDKs and check what reaches
 * the SDK or the other app, and what comes back. The Ciontek test prints one page and compares the
 * lines the stub printer recorded. The myPOS test reads the activities started for a result, feeds
 * activity results back through the shadow activity, and checks the print broadcast and its reply
 * receiver. The Teya tests make a fake pay app resolvable, take each request from the
 * application's started activities, and answer with ACTION_RESPONSE broadcasts, idling the main
 * looper so the stub's receiver runs before the asserts.
 */
package com.cysavio.primum.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ctk.sdk.PosApiHelper;
import com.cysavio.primum.PrimumNativeActivity;
import com.mypos.smartsdk.MyPOSAPI;

import co.saltpay.epos.integrationlib.EposRequestDispatcherApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VendorSdkHelpersTest {

    /**
     * Started activities and broadcasts from the helpers and the Teya stub land on this
     * application, so the tests read them from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks queued on the main looper, such as broadcast receivers, so their effects are
     * visible to the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ciontekPrintsAPageWithTextBarcodeAndBitmap() {
        PosApiHelper sdk = PosApiHelper.getInstance();
        CiontekMuxHelper helper = new CiontekMuxHelper(app);
        // No page is open yet, so the printer's ERR_NO_PAGE is expected to come back unchanged.
        assertEquals(PosApiHelper.ERR_NO_PAGE, helper.executePrint());

        // The SDK takes PrintInit(density, gap, thickness), and the asserts show initPrinter(3, 2,
        // 1) putting its third argument in gap (1) and its second in thickness (2).
        assertEquals(0, helper.initPrinter(3, 2, 1));
        assertEquals(1, sdk.gap);
        assertEquals(2, sdk.thickness);
        // A page is open but still empty, giving ERR_NOTHING_TO_PRINT.
        assertEquals(PosApiHelper.ERR_NOTHING_TO_PRINT, helper.executePrint());
        // Font, bold and underline are read when each item is added, so in the expected lines bold
        // 1 shows only on "Total 9.99" and underline is set only on the barcode.
        helper.printSetFont((byte) 1, (byte) 32, (byte) 0);
        helper.printSetBold(true);
        helper.printAddString("Total 9.99");
        helper.printSetBold(false);
        helper.printSetUnderline(true);
        helper.printAddBarCode("5601234", 2, 60, false);
        helper.printSetUnderline(false);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // printAddBitmap takes encoded image bytes; the expected "bitmap 96x48" line shows they
        // were decoded and sent to PrintBmp, and its align 1 against align 0 on "Thanks" shows
        // alignment changed for the bitmap alone.
        Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals(0, helper.printAddBitmap(png.toByteArray()));
        helper.printAddString("Thanks");
        // The stub reports STATE_PAGE_OPEN until PrintStart clears the page, then STATE_READY.
        assertEquals(PosApiHelper.STATE_PAGE_OPEN, helper.requestPrinterState());
        assertEquals(0, helper.executePrint());
        assertEquals(PosApiHelper.STATE_READY, helper.requestPrinterState());

        // printed belongs to the stub's single shared instance and keeps every page printed in
        // this process, so only the last page is compared.
        assertEquals(Arrays.asList(
                "text Total 9.99 [size 32 face 1 color 0 align 0 bold 1 underline 0]",
                "barcode CODE_128 5601234 2x60 [size 32 face 1 color 0 align 0 bold 0 underline 31]",
                "bitmap 96x48 [size 32 face 1 color 0 align 1 bold 0 underline 0]",
                "text Thanks [size 32 face 1 color 0 align 0 bold 0 underline 0]"),
                sdk.printed.get(sdk.printed.size() - 1));
        helper.dispose(app);
    }

    @Test
    public void myPosPaymentRefundAndPrint() throws Exception {
        // setup() takes the activity through its start-up callbacks, so it can start activities
        // for a result and register receivers.
        PrimumNativeActivity activity = Robolectric.buildActivity(PrimumNativeActivity.class).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        MyPOSHelper helper = new MyPOSHelper();

        assertEquals(0, helper.startPayment(activity, 12.5, true));
        // With the payment still waiting for its result the refund is refused with 1, and the next
        // line confirms no second activity was started.
        assertEquals(1, helper.startRefund(activity, 1, false));
        ShadowActivity.IntentForResult payment = shadowActivity.getNextStartedActivityForResult();
        assertNull(shadowActivity.getNextStartedActivityForResult());
        assertEquals(MyPOSAPI.ACTION_PAYMENT, payment.intent.getAction());
        assertEquals(12.5, payment.intent.getDoubleExtra("amount", 0), 0);
        assertEquals("EUR", payment.intent.getStringExtra("currency"));
        // print_customer_receipt is 1 when startPayment is passed true; the refund at the end
        // passes false and carries print_merchant_receipt 2 instead.
        assertEquals(1, payment.intent.getIntExtra("print_customer_receipt", 0));
        // The request code is what the helper's onData is checked against below.
        assertEquals(IntegrationConstants.INTEGRATION_CODE_MYPOS, payment.requestCode);

        // a result for another request code is not taken as the payment's
        helper.onData(IntegrationConstants.INTEGRATION_CODE_ZEBRARFID, Activity.RESULT_OK, new Intent());
        assertFalse(helper.hasData());
        assertEquals(0, helper.startPayment(activity, 12.5, true));
        payment = shadowActivity.getNextStartedActivityForResult();
        // The result is delivered to the activity, and the asserts expect it to reach the helper,
        // whose JSON keeps status, reference_number, STAN and card_brand as sent.
        shadowActivity.receiveResult(payment.intent, Activity.RESULT_OK, new Intent().putExtra("status", 0)
                .putExtra("reference_number", "R-1").putExtra("STAN", 42).putExtra("card_brand", "VISA"));
        assertTrue(helper.hasData());
        JSONObject result = new JSONObject(helper.getResult());
        assertEquals(0, result.getInt("status"));
        assertEquals("R-1", result.getString("reference_number"));
        assertEquals(42, result.getInt("STAN"));
        assertEquals("VISA", result.getString("card_brand"));

        assertEquals(0, helper.startRefund(activity, 5, false));
        ShadowActivity.IntentForResult refund = shadowActivity.getNextStartedActivityForResult();
        assertEquals(MyPOSAPI.ACTION_REFUND, refund.intent.getAction());
        assertEquals(2, refund.intent.getIntExtra("print_merchant_receipt", 0));
        // On this canceled result only status appears in the JSON; the pan extra is not copied.
        shadowActivity.receiveResult(refund.intent, Activity.RESULT_CANCELED, new Intent().putExtra("status", 2).putExtra("pan", "x"));
        assertEquals("{\"status\":2}", helper.getResult());

        assertEquals(0, helper.printCustom(activity, "Hello"));
        // The last broadcast sent by the application is taken as the print request.
        Intent print = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.mypos.action.PRINT", print.getAction());
        assertEquals(MyPOSAPI.MYPOS_PACKAGE, print.getPackage());
        assertEquals("Hello", print.getStringExtra("commands"));
        // Plays the myPOS app's reply; idle() lets the helper's receiver run before
        // hasPrinterResult is read.
        activity.sendBroadcast(new Intent("com.mypos.broadcast.PRINTING_DONE")
                .putExtra("printer_status", 0).putExtra("printing_started", true));
        idle();
        assertTrue(helper.hasPrinterResult());
        assertEquals(0, helper.getPrinterStatus());
        assertTrue(helper.getPrinterStarted());
        helper.dispose(activity);
        // After dispose no receiver for PRINTING_DONE remains registered.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.mypos.broadcast.PRINTING_DONE")).isEmpty());
    }

    @Test
    public void teyaWithoutPayAppIsUnsupported() {
        // No activity resolves ACTION_REQUEST here, so the stub's request() returns
        // HandlerAppNotAvailable and the init state is 1.
        SaltPayV2Helper helper = new SaltPayV2Helper(false);
        assertEquals(1, helper.getSaltpayInitState());
        helper.dispose(app);
    }

    /**
     * The stub dispatcher starts each request with application.startActivity, so each call takes
     * the next pending request off the queue.
     */
    private Intent payAppRequest() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * extras is read as key, value pairs; an odd count would index past the end. The answer echoes
     * the request's request_id.
     */
    private void payAppAnswers(Intent request, String type, String... extras) {
        Intent answer = new Intent(EposRequestDispatcherApi.ACTION_RESPONSE)
                .putExtra("type", type).putExtra("request_id", request.getStringExtra("request_id"));
        for (int i = 0; i < extras.length; i += 2)
            answer.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(answer);
        idle();
    }

    @Test
    public void teyaConfigurationSaleRefundAndErrors() throws Exception {
        // Registering this ResolveInfo lets resolveActivity find a pay app, so the stub starts the
        // request activity instead of failing.
        ResolveInfo payApp = new ResolveInfo();
        payApp.activityInfo = new ActivityInfo();
        payApp.activityInfo.packageName = "com.teya.payapp";
        payApp.activityInfo.name = "com.teya.payapp.EposActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(EposRequestDispatcherApi.ACTION_REQUEST), payApp);

        SaltPayV2Helper helper = new SaltPayV2Helper(false);
        // -1 while the config request waits for its answer.
        assertEquals(-1, helper.getSaltpayInitState());
        Intent config = payAppRequest();
        assertEquals("PayAppConfigRequest", config.getStringExtra("type"));
        app.sendBroadcast(new Intent(EposRequestDispatcherApi.ACTION_RESPONSE).putExtra("type", "config")
                .putExtra("request_id", config.getStringExtra("request_id"))
                .putExtra("currencies", new String[] {"EUR:978", "GBP:826"}));
        idle();
        assertEquals(0, helper.getSaltpayInitState());
        // The currencies arrive as "alpha:numeric"; only the alpha codes are kept, joined in order
        // with commas.
        assertEquals("EUR,GBP", helper.getSaltpayCurrencyList());

        // Rejected calls: USD is not in the config (1), an empty requested_amount (2), an unknown
        // action "void" (3), no requested_amount (6). None starts an activity, since the next
        // request taken is the sale.
        assertEquals(1, helper.executeTransaction("start", "{\"requested_amount\":{\"amount\":\"1\",\"currency\":\"USD\"},\"source_reference_id\":\"S0\"}"));
        assertEquals(2, helper.executeTransaction("start", "{\"requested_amount\":{},\"source_reference_id\":\"S0\"}"));
        assertEquals(3, helper.executeTransaction("void", "{\"requested_amount\":{\"amount\":\"1\",\"currency\":\"GBP\"},\"source_reference_id\":\"S0\"}"));
        assertEquals(6, helper.executeTransaction("start", "{\"source_reference_id\":\"S0\"}"));

        assertEquals(0, helper.executeTransaction("start", "{\"requested_amount\":{\"amount\":\"12.50\",\"currency\":\"GBP\"},\"source_reference_id\":\"S1\"}"));
        Intent sale = payAppRequest();
        assertEquals("SalePayment", sale.getStringExtra("type"));
        assertEquals("12.50", sale.getStringExtra("amount"));
        assertEquals("GBP", sale.getStringExtra("currency"));
        // The pay app's request_id is the source_reference_id from the JSON.
        assertEquals("S1", sale.getStringExtra("request_id"));
        payAppAnswers(sale, "sale_approved", "amount", "12.50", "masked_pan", "****1234", "payment_id", "P-1");
        JSONObject result = new JSONObject(helper.getResultData());
        assertEquals("SUCCESSFUL", result.getString("status"));
        assertEquals("SALE", result.getString("transaction_type"));
        assertEquals("P-1", result.getString("gateway_payment_id"));
        assertEquals("S1", result.getString("source_reference_id"));
        assertEquals(12.5, result.getDouble("amount"), 0);

        // gateway_payment_id P-1 from the sale is sent as the refund's sale_id.
        assertEquals(0, helper.executeTransaction("refund", "{\"requested_amount\":{\"amount\":\"12.50\",\"currency\":\"EUR\"},\"source_reference_id\":\"S2\",\"gateway_payment_id\":\"P-1\"}"));
        Intent refund = payAppRequest();
        assertEquals("RefundPayment", refund.getStringExtra("type"));
        assertEquals("EUR", refund.getStringExtra("currency"));
        assertEquals("P-1", refund.getStringExtra("sale_id"));
        payAppAnswers(refund, "refund_failed", "reason", "Declined");
        assertEquals("{\"code\":-1,\"transaction_type\":\"REFUND\",\"status\":\"Declined\"}", helper.getResultData());

        // A busy answer gives code 0 with error 9, and reading the result again gives "", so each
        // result is handed out once.
        payAppAnswers(refund, "busy");
        assertEquals("{\"code\":0,\"error\":9}", helper.getResultData());
        assertEquals("", helper.getResultData());
        helper.dispose(app);
    }
}
