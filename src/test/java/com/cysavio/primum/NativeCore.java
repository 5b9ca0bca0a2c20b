package com.cysavio.primum;

import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Reads what the native core's stand-in (stubs/native) logged under its tag. */
public final class NativeCore {

    private NativeCore() {}

    private static List<String> lines(String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag("primum.core")))
            if (item.msg.startsWith(prefix))
                lines.add(item.msg.substring(prefix.length()));
        return lines;
    }

    /** Router messages as "url=... text=... code=...". */
    public static List<String> routerMessages() {
        return lines("router ");
    }

    /** Device messages sent for one device id, as the bytes the core received. */
    public static List<byte[]> deviceMessages(long deviceId) {
        List<byte[]> messages = new ArrayList<>();
        for (String line : lines("device id=" + deviceId + " ")) {
            String hex = line.substring(line.indexOf("bytes=") + 6);
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            messages.add(bytes);
        }
        return messages;
    }

    /** Waits up to five seconds for a device message from a worker thread; returns the newest. */
    public static byte[] awaitDeviceMessage(long deviceId, int count) throws InterruptedException {
        for (int i = 0; i < 500 && deviceMessages(deviceId).size() < count; i++)
            Thread.sleep(10);
        List<byte[]> messages = deviceMessages(deviceId);
        return messages.size() < count ? null : messages.get(count - 1);
    }

    /** The 4-byte little-endian field at offset of a device message. */
    public static int int32(byte[] message, int offset) {
        return ByteBuffer.wrap(message, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** The payload after a BluetoothHelper-style header (message id, length). */
    public static String payload(byte[] message) {
        return new String(message, 8, int32(message, 4));
    }
}
