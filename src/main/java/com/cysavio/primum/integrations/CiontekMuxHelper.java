/*
 * Forwards printer operations to the PosApiHelper SDK singleton: setting up the printer, adding
 * strings, logos, bitmaps, barcodes and text styles, starting the print and querying status. Every
 * printing method returns the SDK's result code unchanged. The helper registers itself with
 * IntegrationController on construction and unregisters in dispose(); onData ignores activity
 * results.
 */
package com.cysavio.primum.integrations;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ctk.sdk.PosApiHelper;

public class CiontekMuxHelper extends IntegrationHelperBase {

    private final PosApiHelper posApiHelper = PosApiHelper.getInstance();
    private final Context context;

    public CiontekMuxHelper(Context c) {
        Log.d("primum", "Registering Ciontek Mux helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "Ciontek Mux helper already registered or another registered helper is using the same helper code.");
        }

        context = c;
        // Logs the SDK version once, when the helper is built.
        Log.d("primum", "Ciontek API Helper version " +posApiHelper.SysApiVerson());
    }

    public int initPrinter(int printStartDensity, int printThickness, int gapOrBlackMark) {

        // The SDK takes gapOrBlackMark before printThickness, so the two arguments are swapped
        // here, and the fourth argument is always 0.
        return posApiHelper.PrintInit(printStartDensity, gapOrBlackMark, printThickness, 0);
    }

    public int executePrint() {
        return posApiHelper.PrintStart();
    }

    public int requestPrinterState() {
        return posApiHelper.PrintCheckStatus();
    }

    public int printSetFont(byte typeFace, byte fontSize, byte color) {

        // Callers pass (typeFace, fontSize, color), while PrintSetFont
        // expects (fontSize, typeFace, color).
        return posApiHelper.PrintSetFont(fontSize, typeFace, color);
    }

    public int printAddString(String data) {
        return posApiHelper.PrintStr(data);
    }

    // For Ciontek, just send the icons array as it is.
    public int printAddLogo(byte [] iconData) {
        return posApiHelper.PrintLogo(iconData);
    }

    public int printAddBitmap(byte [] imageData) {

        // decodeByteArray returns null when the bytes cannot be decoded, and that null is passed
        // to PrintBmp as is.
        Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

        // Alignment is switched to 1 only for the bitmap and then set to 0, so later strings print
        // at 0 whatever the alignment was before.
        posApiHelper.PrintSetAlign(1);
        int error = posApiHelper.PrintBmp(image);
        posApiHelper.PrintSetAlign(0);

        return error;
    }

    public int printAddBarCode(String codeString, int barWidth, int barHeight, boolean isQRCode) {

        // Any false flag prints a CODE_128 barcode; there is no other linear symbology.
        String mode = isQRCode ? "QR_CODE" : "CODE_128";
        return posApiHelper.PrintBarcode(codeString, barWidth, barHeight, mode);
    }

    public int printSetUnderline(boolean enable) {

        if (enable) {
            // Enabling passes 0x1f and disabling passes 0; bold below uses 0x01 and 0 in the same
            // way.
            return posApiHelper.PrintSetUnderline(0x1f);
        }

        return posApiHelper.PrintSetUnderline(0x0);
    }

    public int printSetBold(boolean enable) {

        if (enable) {
            return posApiHelper.PrintSetBold(0x01);
        }

        return posApiHelper.PrintSetBold(0x0);
    }

    @Override
    public void dispose(Context c) {

        Log.d("primum", "Unregistering Ciontek Mux helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "Ciontek Mux helper was not unregistered!");
        }
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_CIONTEK_MUX;
    }
}
