/*
 * Binds each device-service helper to a stub through Robolectric's bindService mapping and checks
 * both directions. Calls made before the connection is delivered fail or are refused, and calls
 * made after it reach the stub. The stub's replies reach the native core either as router messages
 * with a url, JSON text and code, or as per-device messages. idle() runs the main looper, where
 * connections and message handlers are delivered, so each test idles after binding and after
 * sending.
 */
package com.cysavio.primum.integrations;

import static com.cysavio.primum.NativeCore.payload;
import static com.cysavio.primum.NativeCore.routerMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import com.cysavio.primum.NativeCore;
import com.cysavio.primum.PrimumNativeActivity;
import com.cysavio.primum.SunmiServiceHelper;
import com.cysavio.primum.stubs.MessengerService;
import com.cysavio.primum.stubs.NexGoService;
import com.cysavio.primum.stubs.SunmiPrinterService;
import com.cysavio.primum.stubs.SunmiS2ScaleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import woyou.aidlservice.jiuiv5.IWoyouService;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Maps an explicit component to the stub binder, so a bind to that package and class connects
     * to the stub.
     */
    private void serve(String pkg, String cls, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(pkg, cls), binder);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertRouted(String url, String text, int code) {
        // Router messages are matched as url, text and code strings, and the whole list is the
        // failure message so a miss shows what was routed.
        assertTrue(routerMessages().toString(), routerMessages().contains("url=" + url + " text=" + text + " code=" + code));
    }

    @Test
    public void sunmiPrinterServiceGetsFontRawDataDrawerAndLcdBitmap() {
        SunmiPrinterService printer = new SunmiPrinterService();
        // The printer stub is bound by an intent whose action is the interface name and whose
        // package is set, resolving to the service component.
        Intent bind = new Intent(IWoyouService.class.getName()).setPackage("woyou.aidlservice.jiuiv5");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService"), printer);
        SunmiServiceHelper helper = new SunmiServiceHelper(app);
        // The connection is delivered only once the looper idles, so the first call answers
        // ERROR_SERVICE_NOT_READY.
        assertEquals(SunmiServiceHelper.ERROR_SERVICE_NOT_READY, helper.openDrawer());
        idle();

        assertEquals(SunmiServiceHelper.ERROR_OK, helper.setPrinterFontSize(24f));
        assertEquals(SunmiServiceHelper.ERROR_OK, helper.printRAWData(new byte[] {0x1b, 0x40, 'A'}));
        assertEquals(SunmiServiceHelper.ERROR_OK, helper.openDrawer());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 128 by 40 PNG is passed as bytes, and the stub's recorded width and height show it
        // arrived at that size.
        Bitmap.createBitmap(128, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals(SunmiServiceHelper.ERROR_OK, helper.lcdDisplay(png.toByteArray()));

        assertEquals(24f, printer.fontSize, 0f);
        assertArrayEquals(new byte[] {0x1b, 0x40, 'A'}, printer.rawData.toByteArray());
        assertEquals(1, printer.drawerOpenings);
        assertEquals(128, printer.lcdWidth);
        assertEquals(40, printer.lcdHeight);
        helper.dispose(app);
    }

    @Test
    public void scaleReadingsReachTheCoreUntilCancelled() throws Exception {
        SunmiS2ScaleService scale = new SunmiS2ScaleService();
        serve("com.cysavio.sunmis2service", "com.cysavio.sunmis2service.SunmiS2Service", scale);
        SunmiS2ScaleHelper helper = new SunmiS2ScaleHelper(app);
        // Before the bind is delivered, the seal state reads -1 and the acceleration data is null.
        assertEquals(-1, helper.readSealState());
        assertNull(helper.readAcceleData());
        idle();
        assertTrue(helper.isServiceConnected());

        // While reading is on, getData sends 0/0 and placing 1250 gives net 1250. tare gives tare
        // 1250 and net 0, and placing 1500 gives net 1500-1250 = 250. digitalTare(100) gives net
        // 1500-100 = 1400 with tare 100, and zero clears both.
        helper.getData();
        scale.place(1250);
        helper.tare();
        scale.place(1500);
        helper.digitalTare(100);
        helper.zero();
        // After cancelGetData, the 2000 placement adds no message, so the list ends at six.
        helper.cancelGetData();
        scale.place(2000);
        String url = "url=ON:SUNMIS2SCALE text=";
        assertEquals(Arrays.asList(
                url + "{\"net\":0,\"tare\":0,\"status\":0} code=0",
                url + "{\"net\":1250,\"tare\":0,\"status\":0} code=0",
                url + "{\"net\":0,\"tare\":1250,\"status\":0} code=0",
                url + "{\"net\":250,\"tare\":1250,\"status\":0} code=0",
                url + "{\"net\":1400,\"tare\":100,\"status\":0} code=0",
                url + "{\"net\":0,\"tare\":0,\"status\":0} code=0"), routerMessages());

        assertArrayEquals(new int[] {0, 0, 1000}, helper.readAcceleData());
        assertEquals(1, helper.readSealState());
        helper.restart();
        assertEquals(1, scale.restarts);
        helper.dispose(app);
    }

    @Test
    public void payByrdPaymentAndRefundRepliesAreRoutedAndAcknowledged() {
        MessengerService service = new MessengerService(-1, -1, 3);
        serve("com.cysavio.paybyrdwinrestservice", "com.cysavio.paybyrdwinrestservice.PayByrdService", service.binder());
        PayByrdHelper helper = new PayByrdHelper(app);
        // Payment is refused before initService binds, and accepted once the connection is
        // delivered.
        assertFalse(helper.startPayment(1250));
        assertTrue(helper.initService());
        idle();

        assertTrue(helper.startPayment(1250));
        // The quote in the transaction id is escaped with a backslash in the routed JSON; the
        // payment reply uses code 1 and the refund reply code 2.
        assertTrue(helper.startRefund(500, "T\"9"));
        idle();
        assertRouted("ON:PAYBYRDSERVICE", "{\"reply\":1250,\"status\":0}", 1);
        assertRouted("ON:PAYBYRDSERVICE", "{\"reply\":500,\"status\":0,\"transactionIdentifier\":\"T\\\"9\"}", 2);
        // each reply is acknowledged once, and the acknowledge gets no answer
        assertEquals(2, service.received(3).size());
        // The router list holds just the payment and refund replies.
        assertEquals(2, routerMessages().size());
        helper.dispose(app);
    }

    @Test
    public void sunmiP2SENfcMessageIsAnsweredToTheRegisteredClient() {
        MessengerService service = new MessengerService(0, 8);
        // Package and class are read from the helper's private constants, so the stub answers
        // whatever component the helper binds.
        serve(ReflectionHelpers.getStaticField(SunmiP2SEMuxHelper.class, "SERVICE_PACKAGE"),
                ReflectionHelpers.getStaticField(SunmiP2SEMuxHelper.class, "SERVICE_CLASS"), service.binder());
        SunmiP2SEMuxHelper helper = new SunmiP2SEMuxHelper(app);
        // pingService returns 1 before the bind and 0 after, and the stub records the helper's
        // client once it is connected.
        assertEquals(1, helper.pingService());
        assertTrue(helper.initService());
        idle();
        assertTrue(service.hasClient());

        // The backslash in the NFC text is escaped in the routed JSON, and the NFC reply is routed
        // with code 1 while the ping reply uses code 15.
        assertEquals(0, helper.sendNfcMessage("card \\ read"));
        assertEquals(0, helper.pingService());
        idle();
        assertRouted("ON:SUNMIP2SESRV", "{\"reply\":0,\"status\":0,\"nfc_data\":\"card \\\\ read\"}", 1);
        assertRouted("ON:SUNMIP2SESRV", "{\"reply\":0,\"status\":0}", 15);
        helper.dispose(app);
        // The stub reports no client only after the idle that follows dispose.
        idle();
        assertFalse(service.hasClient());
    }

    @Test
    public void sibsHalPrintJobGoesOutAsJsonArrayAndRepliesReachTheDevice() {
        MessengerService service = new MessengerService(0, 8);
        serve("com.cysavio.sibshalinterfaceservice", "com.cysavio.sibshalinterfaceservice.SIBSHalInterfaceService", service.binder());
        SIBSHALHelper helper = new SIBSHALHelper(42);
        assertTrue(helper.initService(app));
        // Printer lines are accepted before the bind, but print fails until the connection is
        // delivered.
        assertTrue(helper.addPrinterData("Total", "9.99", 2, 24, 0));
        assertFalse(helper.print());
        idle();

        assertTrue(helper.addPrinterData("Thanks", "", 1, 16, 0));
        // After the bind, print succeeds once and an immediate second print returns false; the job
        // sent as message 1 is a JSON array holding both lines, including the one added before the
        // bind.
        assertTrue(helper.print());
        assertFalse(helper.print());
        idle();
        String job = service.received(1).get(0).getData().getString("print_job");
        assertTrue(job, job.startsWith("[{") && job.contains("\"valueLeft\":\"Total\"") && job.contains("},{")
                && job.contains("\"valueLeft\":\"Thanks\"") && job.endsWith("}]"));
        // The stub's reply reaches device 42 as a per-device message with 1 at offset 0.
        byte[] reply = NativeCore.deviceMessages(42).get(0);
        assertEquals(1, NativeCore.int32(reply, 0));
        assertEquals("{\"reply\":0,\"status\":0}", payload(reply));
        helper.dispose(app);
    }

    @Test
    public void nexGoSmartPosPrinterMessageIsRouted() {
        MessengerService service = new MessengerService(0, 8);
        serve("com.cysavio.nexgosposinterfaceservice", "com.cysavio.nexgosposinterfaceservice.NexGoSPOSInterfaceService", service.binder());
        NexGoSPOSMuxHelper helper = new NexGoSPOSMuxHelper(app);
        // Printer messages return 1 before the bind and 0 after; the printer reply is routed with
        // code 1 and the state request with code 2.
        assertEquals(1, helper.sendPrinterMessage("hello"));
        assertTrue(helper.initService());
        idle();

        assertEquals(0, helper.sendPrinterMessage("hello"));
        assertEquals(0, helper.requestPrinterState());
        idle();
        assertRouted("ON:NEXGOSPOSSRV", "{\"reply\":0,\"status\":0,\"printer_data\":\"hello\"}", 1);
        assertRouted("ON:NEXGOSPOSSRV", "{\"reply\":0,\"status\":0}", 2);
        // the service went away: dispose still releases the binding
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        helper.dispose(app);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void paxPrintAndBarcodeScannerActivity() {
        MessengerService service = new MessengerService(0, 8);
        serve("com.cysavio.winrestinterfaceservice", "com.cysavio.winrestinterfaceservice.PAXInterfaceService", service.binder());
        // This helper takes the activity because the barcode scan is started from it for a result.
        PrimumNativeActivity activity = Robolectric.buildActivity(PrimumNativeActivity.class).setup().get();
        PAXNeptuneHelper helper = new PAXNeptuneHelper(activity);
        assertTrue(helper.initService());
        idle();
        assertEquals(0, helper.requestPrint("receipt"));
        assertEquals(0, helper.setBeepOptions(true, 3, 200));
        idle();
        assertRouted("ON:PAXNEPTUNESRV", "{\"reply\":0,\"status\":0,\"pax_print_job\":\"receipt\"}", 1);
        // Beep options reach the stub as message 7 carrying volume level 3.
        assertEquals(3, service.received(7).get(0).getData().getInt("beep_volume_level"));

        ShadowActivity shadowActivity = shadowOf(activity);
        helper.startBarcodeScan("Scan", "Cancel", 0xFFFFFF, 0, 0, 0xFFFFFF);
        Intent scan = shadowActivity.getNextStartedActivityForResult().intent;
        // The scanner is built from the intent the helper started, so it gets exactly the extras
        // the helper sent.
        PAXBarcodeScannerActivity scanner = Robolectric.buildActivity(PAXBarcodeScannerActivity.class, scan).setup().get();
        ((EditText) ReflectionHelpers.getField(scanner, "scanData")).setText("5601234567890");
        // After text is entered, the scanner finishes on its own between 900 and 1100 ms later
        // with RESULT_OK; fed back to the activity, that result is routed with the barcode as text
        // and code 16.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(scanner.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowActivity.receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertRouted("ON:PAXNEPTUNESRV", "5601234567890", 16);

        int routed = routerMessages().size();
        helper.startBarcodeScan("Scan", "Cancel", 0xFFFFFF, 0, 0, 0xFFFFFF);
        scan = shadowActivity.getNextStartedActivityForResult().intent;
        scanner = Robolectric.buildActivity(PAXBarcodeScannerActivity.class, scan).setup().get();
        // Clicking the first view of the second child under the content root cancels the scan, and
        // a cancelled result routes nothing.
        android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((android.view.ViewGroup) buttons.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        shadowActivity.receiveResult(scan, Activity.RESULT_CANCELED, shadowOf(scanner).getResultIntent());
        assertEquals(routed, routerMessages().size());
        helper.dispose(activity);
    }

    @Test
    public void verifonePaymentReplyAndConnectionLossReachTheDevice() {
        MessengerService service = new MessengerService(0, 1);
        ComponentName component = new ComponentName("com.cysavio.verifonepsdkinterfaceservice",
                "com.cysavio.verifonepsdkinterfaceservice.VerifonePSDKInterfaceService");
        serve(component.getPackageName(), component.getClassName(), service.binder());
        VerifonePSDKHelper helper = new VerifonePSDKHelper(77);
        // Before initService, startPayment returns 224, and pingService gives the same value after
        // the connection is lost.
        assertEquals(224, helper.startPayment(12.5, "R1"));
        assertTrue(helper.initService(app, "{\"currency\":\"EUR\",\"tip\":true,\"timeout\":30,\"rate\":1.5}"));
        idle();
        // The JSON settings arrive as message 0 in a Bundle: currency as a string, tip as a
        // boolean and timeout as an int, while the fractional rate is not carried over.
        Bundle setup = service.received(0).get(0).getData();
        assertEquals("EUR", setup.getString("currency"));
        assertTrue(setup.getBoolean("tip"));
        assertEquals(30, setup.getInt("timeout"));
        assertFalse(setup.containsKey("rate"));

        assertEquals(0, helper.startPayment(12.5, "R\"1"));
        idle();
        byte[] reply = NativeCore.deviceMessages(77).get(0);
        // The payment reply reaches device 77 with 17 at offset 0 and a JSON payload that echoes
        // amount and reference, with the quote in the reference escaped.
        assertEquals(17, NativeCore.int32(reply, 0));
        assertEquals("{\"what\": 17, \"reply\":0,\"status\":0,\"amount\":\"12.5\",\"ref\":\"R\\\"1\"}", payload(reply));

        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(component);
        idle();
        // Losing the service adds a second device message with what 31 and status -5.
        byte[] lost = NativeCore.deviceMessages(77).get(1);
        assertEquals("{\"what\": 31, \"reply\":0,\"status\":-5}", payload(lost));
        assertEquals(224, helper.pingService());
        helper.dispose(app);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void nexGoPosPrinterNfcLedsAndSibsPayment() {
        NexGoService device = new NexGoService();
        serve("com.cysavio.nexgoservice", "com.cysavio.nexgoservice.NexGoService", device);
        PrimumNativeActivity activity = Robolectric.buildActivity(PrimumNativeActivity.class).setup().get();
        NexGoPOSHelper helper = new NexGoPOSHelper();
        // initService fails while no package under the payment app's name is installed.
        assertFalse(helper.initService(activity, false));
        // no payment app, so nothing was bound: a device refuses to unbind it
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        // dispose has to finish although unbind now throws IllegalArgumentException.
        helper.dispose(activity);
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(false);
        // The payment result later delivered to the activity ends up in this registered helper's
        // data.
        IntegrationController.registerIntegrationHelper(helper);

        String mpos = "pt.sibs.android.mpos.sibsPagamentosQly.NexGo";
        PackageInfo info = new PackageInfo();
        info.packageName = mpos;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Once a package info under that name is installed, initService succeeds, the stub is
        // started and service status reads 1.
        assertTrue(helper.initService(activity, false));
        idle();
        assertTrue(device.started);
        assertEquals(1, helper.getServiceStatus());

        // Text appended before initPrinter is refused, and getPrintResult reads 0.
        assertFalse(helper.appendString("early", 24, false, false));
        assertEquals(0, helper.getPrintResult());
        assertTrue(helper.initPrinter());
        assertTrue(helper.appendString("Total 9.99", 24, true, false));
        assertTrue(helper.appendBarcode("5601234"));
        assertTrue(helper.cutPaper());
        assertTrue(helper.print());
        // Right after print the status reads 3 and appends are refused; it returns to 1 once
        // getPrintResult has been read.
        assertEquals(3, helper.getServiceStatus());
        assertFalse(helper.appendQRCode("late"));
        assertEquals(0, helper.getPrintResult());
        assertEquals(1, helper.getServiceStatus());
        // The stub records the job as its lines in order: bold text at size 24, the barcode, then
        // the cut.
        assertEquals(Arrays.asList("text:Total 9.99:24:bold", "barcode:5601234", "cut"), device.printedJobs.get(0));

        device.paperOut = true;
        // With paper out, the printer status is -1001, the service status is 4 and the first LED
        // is on; with paper back, the status is 0 and the LED is off.
        assertEquals(-1001, helper.getPrinterStatus());
        assertEquals(4, helper.getServiceStatus());
        assertTrue(device.leds[0]);
        device.paperOut = false;
        assertEquals(0, helper.getPrinterStatus());
        assertFalse(device.leds[0]);

        byte[] block = new byte[16];
        // An NFC read started with a 5000 ms limit stays waiting until the stub presents a card,
        // and then all 16 card bytes are copied into block.
        assertEquals(0, helper.requestNfcReading(5000));
        assertEquals(NexGoService.NFC_WAITING, helper.checkNfcData(block));
        byte[] card = new byte[16];
        Arrays.fill(card, (byte) 0x5A);
        device.presentCard(card);
        assertEquals(NexGoService.NFC_HAS_DATA, helper.checkNfcData(block));
        assertArrayEquals(card, block);

        assertTrue(helper.startPayment("REF7", 1000));
        ShadowActivity.IntentForResult payment = shadowOf(activity).getNextStartedActivityForResult();
        // Payment is started for a result in the payment app with request code 0x10003. The
        // reference and amount travel as Base64 JSON inside the DATA_MPOS bundle, with the amount
        // 1000 sent as a string.
        assertEquals(0x10003, payment.requestCode);
        assertEquals(mpos, payment.intent.getComponent().getPackageName());
        Bundle mposData = payment.intent.getBundleExtra("DATA_MPOS");
        assertEquals("{\"ammount\":\"1000\",\"reference\":\"REF7\"}",
                new String(Base64.decode(mposData.getString("BASE64REFERENCE"), Base64.DEFAULT)));
        // getTpaAnswer holds the result extras: status 0 at index 1, the reference at 4 and amount
        // 10.00 at 5, with -1 first and empty strings elsewhere.
        shadowOf(activity).receiveResult(payment.intent, Activity.RESULT_OK,
                new Intent().putExtra("CALL_IN_STATUS", "0").putExtra("CALL_IN_REF", "REF7").putExtra("CALL_IN_AMOUNT", "10.00"));
        assertTrue(helper.hasData());
        List<String> answer = Arrays.asList(helper.getTpaAnswer());
        assertEquals(Arrays.asList("-1", "0", "", "", "REF7", "10.00", ""), answer);
        helper.dispose(activity);
    }
}
