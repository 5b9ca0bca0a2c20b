// Contract of the NexGo service (another app on the terminal: printer, NFC reader, LEDs), with
// the members NexGoPOSHelper calls.
package com.cysavio.nexgoservice;

interface INexGoService {
    void initService();
    boolean initPrinter();
    int getPrinterStatus();
    void setPrinterGrayLevel(int level);
    void appendString(String text, int fontSize, boolean isBold, boolean isItalic);
    void appendBitmap(in byte[] imgData);
    void appendBarcode(String content);
    void appendQRCode(String content);
    void feedPaper(int lines);
    void cutPaper();
    void print();
    int getPrintResult();
    int requestNfcReading(int timeout);
    int checkNfcData(out byte[] buffer);
    void cancelNfcReading();
    void setLedState(int led, boolean on);
}
