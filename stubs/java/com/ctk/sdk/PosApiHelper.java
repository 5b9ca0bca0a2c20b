package com.ctk.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Ciontek printer SDK (vendor code that no registry here serves), with the
 * members CiontekMuxHelper calls. It keeps a page: PrintInit starts one with its density, gap and
 * thickness; the font, alignment, bold and underline settings apply to the items added after
 * them; PrintStart prints the page to android.util.Log (tag "ciontek") and keeps it in printed.
 * Calls return 0, or a negative status where a printer fails.
 */
public class PosApiHelper {

    public static final int OK = 0;
    public static final int ERR_NO_PAGE = -1;
    public static final int ERR_NO_BITMAP = -2;
    public static final int ERR_NOTHING_TO_PRINT = -3;
    public static final int STATE_READY = 0;
    public static final int STATE_PAGE_OPEN = 1;

    private static final PosApiHelper instance = new PosApiHelper();

    public int density, gap, thickness;
    public List<String> page;
    public final List<List<String>> printed = new ArrayList<>();
    private int fontSize = 24, typeFace, color, align, bold, underline;

    public static PosApiHelper getInstance() {
        return instance;
    }

    public String SysApiVerson() {
        return "stand-in 1.0";
    }

    public int PrintInit(int density, int gap, int thickness, int reserved) {
        this.density = density;
        this.gap = gap;
        this.thickness = thickness;
        page = new ArrayList<>();
        return OK;
    }

    public int PrintCheckStatus() {
        return page == null ? STATE_READY : STATE_PAGE_OPEN;
    }

    public int PrintSetFont(byte fontSize, byte typeFace, byte color) {
        this.fontSize = fontSize;
        this.typeFace = typeFace;
        this.color = color;
        return OK;
    }

    public int PrintSetAlign(int align) {
        this.align = align;
        return OK;
    }

    public int PrintSetBold(int bold) {
        this.bold = bold;
        return OK;
    }

    public int PrintSetUnderline(int underline) {
        this.underline = underline;
        return OK;
    }

    private int add(String item) {
        if (page == null)
            return ERR_NO_PAGE;
        page.add(String.format("%s [size %d face %d color %d align %d bold %d underline %d]",
                item, fontSize, typeFace, color, align, bold, underline));
        return OK;
    }

    public int PrintStr(String text) {
        return add("text " + text);
    }

    public int PrintBarcode(String content, int width, int height, String type) {
        return add(String.format("barcode %s %s %dx%d", type, content, width, height));
    }

    public int PrintLogo(byte[] logo) {
        return logo == null ? ERR_NO_BITMAP : add("logo " + logo.length + " bytes");
    }

    public int PrintBmp(Bitmap bitmap) {
        return bitmap == null ? ERR_NO_BITMAP : add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public int PrintStart() {
        if (page == null)
            return ERR_NO_PAGE;
        if (page.isEmpty())
            return ERR_NOTHING_TO_PRINT;
        for (String line : page)
            Log.i("ciontek", line);
        printed.add(page);
        page = null;
        return OK;
    }
}
