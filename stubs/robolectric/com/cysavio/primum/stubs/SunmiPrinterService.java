package com.cysavio.primum.stubs;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Stand-in for the Sunmi printer service, another app on the terminal: it keeps the font size,
 * the raw bytes received, the drawer openings and the size of the last LCD bitmap.
 */
public class SunmiPrinterService extends IWoyouService.Stub {

    public float fontSize;
    public final ByteArrayOutputStream rawData = new ByteArrayOutputStream();
    public int drawerOpenings;
    public int lcdWidth;
    public int lcdHeight;

    @Override
    public void setFontSize(float fontSize, ICallback callback) {
        this.fontSize = fontSize;
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) {
        rawData.write(data, 0, data.length);
    }

    @Override
    public void openDrawer(ICallback callback) {
        drawerOpenings++;
    }

    @Override
    public void sendLCDBitmap(Bitmap bitmap, ICallback callback) {
        lcdWidth = bitmap.getWidth();
        lcdHeight = bitmap.getHeight();
    }
}
