package com.cysavio.primum.utils;

import java.util.Arrays;

/**
 * First-in, first-out byte queue: bytes added with addToBuffer are read back oldest first. It
 * grows past its initial capacity as needed.
 */
public class FifoBuffer {

    private byte[] buffer;
    private int start;
    private int count;

    public FifoBuffer(int capacity) {
        buffer = new byte[Math.max(capacity, 1)];
    }

    public void addToBuffer(byte[] data) {
        if (start + count + data.length > buffer.length) {
            // Move the pending bytes to the front, growing the array when they still don't fit
            byte[] target = count + data.length > buffer.length
                    ? new byte[Math.max(buffer.length * 2, count + data.length)] : buffer;
            System.arraycopy(buffer, start, target, 0, count);
            buffer = target;
            start = 0;
        }
        System.arraycopy(data, 0, buffer, start + count, data.length);
        count += data.length;
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Returns the oldest n bytes (at most size()) and removes them.
     */
    public byte[] readBytesFromBuffer(int n) {
        int length = Math.min(n, count);
        byte[] out = Arrays.copyOfRange(buffer, start, start + length);
        start += length;
        count -= length;
        if (count == 0)
            start = 0;
        return out;
    }

    public void clear() {
        start = 0;
        count = 0;
    }
}
