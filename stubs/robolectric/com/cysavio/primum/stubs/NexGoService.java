package com.cysavio.primum.stubs;

import com.cysavio.nexgoservice.INexGoService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the NexGo service, another app on the terminal. Its printer collects the appended
 * items from initPrinter on and, on print, holds the job: getPrintResult answers 0 for a job with
 * items and -1005 (nothing to print) for an empty one; getPrinterStatus answers -1001 while a run
 * or test has set paperOut. Its NFC reader answers checkNfcData with 1 (waiting) until a card is
 * presented during a reading, then 2 with the card's 16-byte block. It keeps the LED states.
 */
public class NexGoService extends INexGoService.Stub {

    public static final int NFC_WAITING = 1;
    public static final int NFC_HAS_DATA = 2;

    public boolean started;
    public boolean paperOut;
    public int grayLevel;
    public final List<String> items = new ArrayList<>();
    public final List<List<String>> printedJobs = new ArrayList<>();
    public final boolean[] leds = new boolean[3];
    private boolean nfcReading;
    private byte[] card;

    /** A card held to the reader: the 16-byte block it gives. */
    public void presentCard(byte[] block) {
        card = Arrays.copyOf(block, 16);
    }

    @Override
    public void initService() {
        started = true;
    }

    @Override
    public boolean initPrinter() {
        items.clear();
        return started && !paperOut;
    }

    @Override
    public int getPrinterStatus() {
        return paperOut ? -1001 : 0;
    }

    @Override
    public void setPrinterGrayLevel(int level) {
        grayLevel = level;
    }

    @Override
    public void appendString(String text, int fontSize, boolean isBold, boolean isItalic) {
        items.add("text:" + text + ":" + fontSize + (isBold ? ":bold" : "") + (isItalic ? ":italic" : ""));
    }

    @Override
    public void appendBitmap(byte[] imgData) {
        items.add("bitmap:" + imgData.length);
    }

    @Override
    public void appendBarcode(String content) {
        items.add("barcode:" + content);
    }

    @Override
    public void appendQRCode(String content) {
        items.add("qrcode:" + content);
    }

    @Override
    public void feedPaper(int lines) {
        items.add("feed:" + lines);
    }

    @Override
    public void cutPaper() {
        items.add("cut");
    }

    @Override
    public void print() {
        printedJobs.add(new ArrayList<>(items));
        items.clear();
    }

    @Override
    public int getPrintResult() {
        return printedJobs.isEmpty() || printedJobs.get(printedJobs.size() - 1).isEmpty() ? -1005 : 0;
    }

    @Override
    public int requestNfcReading(int timeout) {
        nfcReading = true;
        return 0;
    }

    @Override
    public int checkNfcData(byte[] buffer) {
        if (!nfcReading || card == null)
            return NFC_WAITING;
        System.arraycopy(card, 0, buffer, 0, 16);
        nfcReading = false;
        return NFC_HAS_DATA;
    }

    @Override
    public void cancelNfcReading() {
        nfcReading = false;
    }

    @Override
    public void setLedState(int led, boolean on) {
        leds[led] = on;
    }
}
