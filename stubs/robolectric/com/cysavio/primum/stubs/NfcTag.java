package com.cysavio.primum.stubs;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an NFC tag held to the reader (a device Robolectric has no stand-in for; its
 * IsoDep shadow answers IsoDep commands itself). tag() gives the Tag the reader hands to the app;
 * its tag service, this binder, answers connect, presence and transceive from what the tag holds:
 * whether it is still in the field, its transceive limit, and the answer to each command (hex),
 * "6D00" (instruction not supported) for any other. It keeps the commands it received.
 */
public class NfcTag extends INfcTag.Stub {

    public boolean present = true;
    public final Map<String, byte[]> answers = new HashMap<>();
    public final List<byte[]> received = new ArrayList<>();
    private final byte[] id;
    private final int maxTransceiveLength;
    private final int[] techs;
    private final Bundle[] extras;

    private NfcTag(byte[] id, int maxTransceiveLength, int[] techs, Bundle[] extras) {
        this.id = id;
        this.maxTransceiveLength = maxTransceiveLength;
        this.techs = techs;
        this.extras = extras;
    }

    private static Bundle nfcAExtras(short sak) {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, sak);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
        return nfcA;
    }

    /** An ISO 14443-4 card (IsoDep over NfcA), such as a phone emulating one. */
    public static NfcTag isoDep(byte[] id, int maxTransceiveLength) {
        Bundle isoDep = new Bundle();
        isoDep.putByteArray(IsoDep.EXTRA_HIST_BYTES, new byte[0]);
        return new NfcTag(id, maxTransceiveLength, new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP},
                new Bundle[] {nfcAExtras((short) 0x20), isoDep});
    }

    /** A MIFARE Classic card (NfcA with its MIFARE Classic technology). */
    public static NfcTag mifareClassic(byte[] id, int maxTransceiveLength) {
        return new NfcTag(id, maxTransceiveLength, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                new Bundle[] {nfcAExtras((short) 0x08), new Bundle()});
    }

    public Tag tag() {
        Tag tag = new Tag(id, techs, extras, 1, 0, this);
        // Robolectric's shadow of BasicTagTechnology connects without telling the Tag, whose
        // transceive then refuses; the tag records its first technology as connected up front.
        tag.setConnectedTechnology(techs[0]);
        return tag;
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data)
            text.append(String.format("%02X", b));
        return text.toString();
    }

    @Override
    public int connect(int nativeHandle, int technology) {
        return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_CONNECT;
    }

    @Override
    public int reconnect(int nativeHandle) {
        return connect(nativeHandle, 0);
    }

    @Override
    public int[] getTechList(int nativeHandle) {
        return techs;
    }

    @Override
    public boolean isNdef(int nativeHandle) {
        return false;
    }

    @Override
    public boolean isPresent(int nativeHandle) {
        return present;
    }

    @Override
    public TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        if (!present)
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        received.add(data);
        byte[] answer = answers.get(hex(data));
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer != null ? answer : new byte[] {0x6D, 0x00});
    }

    @Override
    public NdefMessage ndefRead(int nativeHandle) {
        return null;
    }

    @Override
    public int ndefWrite(int nativeHandle, NdefMessage msg) {
        return ErrorCodes.ERROR_IO;
    }

    @Override
    public int ndefMakeReadOnly(int nativeHandle) {
        return ErrorCodes.ERROR_IO;
    }

    @Override
    public boolean ndefIsWritable(int nativeHandle) {
        return false;
    }

    @Override
    public int formatNdef(int nativeHandle, byte[] key) {
        return ErrorCodes.ERROR_IO;
    }

    @Override
    public Tag rediscover(int nativeHandle) {
        return present ? tag() : null;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return maxTransceiveLength;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }
}
