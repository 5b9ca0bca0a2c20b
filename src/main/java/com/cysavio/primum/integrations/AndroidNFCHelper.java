/*
 * Receives NFC tag events from IntegrationController, remembers the latest tag, and offers
 * low-level connect, transceive and disconnect on it for callers that poll the helper. The
 * constructor registers the helper and sets nfcReady only when registration succeeds; onData
 * ignores events until that flag is set and filters them by getIntegrationCode. Each accepted tag
 * replaces the IsoDep and NfcA handles and the tag type, and may replace the shared response
 * buffer. Callers therefore follow hasData, tagConnect, sendCommand, then read getTagBuffer, then
 * call tagDisconnect or invalidateTag. dispose invalidates the tag and unregisters the helper.
 */
package com.cysavio.primum.integrations;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.util.Log;

import com.cysavio.primum.PrimumApplication;

public class AndroidNFCHelper extends IntegrationHelperBase {
    /**
     * Upper bound applied only to the IsoDep buffer; the NfcA buffer takes the tag's full reported
     * length.
     */
    private static final int ANDROID_NFC_MAX_BUFFER_SIZE = 512;

    /**
     * The connection methods return these codes, with 0 for success, while sendCommand returns a
     * non-negative response length on success, so callers should test for a negative result rather
     * than for equality with success.
     */
    private static final int ANDROID_NFC_OPERATION_SUCCESS = 0;
    private static final int ANDROID_NFC_OPERATION_FAILED = -1;
    private static final int ANDROID_NFC_OPERATION_NOTAG = -2;
    private static final int ANDROID_NFC_OPERATION_INVALID_SIZE = -3;
    private static final int ANDROID_NFC_OPERATION_DISCONNECTED = -4;

    /**
     * Classification reported by getTagType; onData sets these values from the tag's technology
     * list.
     */
    private static final int TAG_TYPE_UNKNOWN = 0;
    private static final int TAG_TYPE_MIFARE_ULTRALIGHT_C = 1;
    private static final int TAG_TYPE_MIFARE_ULTRALIGHT = 2;
    private static final int TAG_TYPE_MIFARE_CLASSIC = 3;
    private static final int TAG_TYPE_ANDROID_HCE = 99;

    private Tag tagNfc;
    private NfcA mNfca;
    private IsoDep mIsoDep;
    /**
     * UID of the last accepted tag; invalidateTag does not clear it, so getTagId keeps returning
     * it.
     */
    private byte[] tagData;
    /**
     * Shared response buffer that sendCommand fills from index 0; only the first returned-length
     * bytes belong to the last response.
     */
    private byte[] tagBuffer;
    private int tagType;
    private int tagBufferSize;
    /**
     * False when registration was refused, which makes onData drop every event for this instance.
     */
    private boolean nfcReady;

    public AndroidNFCHelper() {
        Log.d("primum", "Registering Android NFC helper...");
        // A false result from registerIntegrationHelper leaves nfcReady false and
        // PrimumApplication.androidNfcDriverRegistered unchanged.
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "Android NFC helper already registered or another registered helper is using the same helper code.");
            nfcReady = false;
        } else {
            PrimumApplication.androidNfcDriverRegistered = true;
            nfcReady = true;
        }
        tagType = TAG_TYPE_UNKNOWN;
        tagBufferSize = 0;
        tagNfc = null;
        mNfca = null;
    }

    @Override
    public void onData(int integration_event_code, int integration_event_subcode, Intent intent) {
        if (!isNfcReady()) {
            Log.v("primum", "Skipping tag... Cause: Driver not ready yet");
            return;
        }

        if (integration_event_code != getIntegrationCode()) {
            Log.e("primum", "Android NFC helper error. Invalid helper code received on callback 'onResult'.");
            return;
        }

        // The event intent carries the discovered Tag under the extra key "tag"; events without it
        // are ignored and the previous tag stays current.
        Tag tag = intent.getParcelableExtra("tag");
        if (tag == null) {
            return;
        }

        // The previous tag's handles are closed and cleared first so they cannot leak into the new
        // tag. tagBuffer and tagBufferSize are only replaced when an NfcA or IsoDep entry is found.
        tagDisconnect();
        tagData = tag.getId();
        tagType = TAG_TYPE_UNKNOWN;
        mNfca = null;
        mIsoDep = null;

        // Later entries can override earlier ones. With a list of NfcA then IsoDep, mNfca is set
        // and its buffer allocated, then IsoDep replaces tagBuffer and tagBufferSize and stops the
        // loop, leaving both handles set. An IsoDep listed first hides any later NfcA. A
        // MifareClassic or Ultralight entry sets tagType but no handle.
        String[] techList = tag.getTechList();
        for (String tech : techList) {
            if (tech.equals(MifareUltralight.class.getName())) {
                MifareUltralight ultralight = MifareUltralight.get(tag);
                // Ultralight types other than the two handled leave tagType as it was.
                switch (ultralight.getType()) {
                    case MifareUltralight.TYPE_ULTRALIGHT:
                        tagType = TAG_TYPE_MIFARE_ULTRALIGHT;
                        break;
                    case MifareUltralight.TYPE_ULTRALIGHT_C:
                        tagType = TAG_TYPE_MIFARE_ULTRALIGHT_C;
                        break;
                }
            } else if(tech.equals(MifareClassic.class.getName())) {
                tagType = TAG_TYPE_MIFARE_CLASSIC;
            } else if (tech.equalsIgnoreCase(IsoDep.class.getName())) {
                tagType = TAG_TYPE_ANDROID_HCE;
                mIsoDep = IsoDep.get(tag);
                tagBufferSize = mIsoDep.getMaxTransceiveLength();
                // Example: a reported maximum of 1024 is cut to 512, while 261 is kept.
                if(tagBufferSize > ANDROID_NFC_MAX_BUFFER_SIZE) {
                    tagBufferSize = ANDROID_NFC_MAX_BUFFER_SIZE;
                }
                tagBuffer = new byte[tagBufferSize];
                break;
            } else if(tech.equals(NfcA.class.getName())) {
                mNfca = NfcA.get(tag);
                tagBufferSize = mNfca.getMaxTransceiveLength();
                tagBuffer = new byte[tagBufferSize];
            }
        }

        logTagFound();
        // tagNfc is set last and for any tag, even one with neither NfcA nor IsoDep, so hasData
        // can be true while tagConnect and sendCommand return NOTAG.
        tagNfc = tag;
    }

    @Override
    public boolean hasData() {
        // True from the first accepted tag until invalidateTag; it does not show that the tag is
        // still in range or connected.
        return tagNfc != null;
    }

    /**
     * @return true if NFC is available on the device
     */
    public boolean hasNfcAdapter() {
        return PrimumApplication.getNfcAdapter() != null;
    }

    /**
     * @return true if the Android NFC Adapter is currently enabled
     */
    public boolean isNfcEnabled() {
        if(PrimumApplication.getNfcAdapter() == null) {
            return false;
        }
        return PrimumApplication.getNfcAdapter().isEnabled();
    }

    /**
     * @return current tag uid, or null if no tag has been found
     */
    public byte[] getTagId() {
        return tagData;
    }

    /**
     * @return true if the current tag implements the NfcA technology
     */
    public boolean supportsNfcA() {
        return mNfca != null;
    }

    /**
     * @return true if the current tag implements the IsoDep technology
     */
    public boolean supportsIsoDep() {
        return mIsoDep != null;
    }

    /**
     * @return current tag type polled by Primum, according to the supported technologies
     */
    public int getTagType() {
        return tagType;
    }

    /**
     * @return buffer size for Android NFC operations
     */
    public int getTagBufferSize() {
        return tagBufferSize;
    }

    /**
     * Returns the live array rather than a copy, so its contents change on the next sendCommand or
     * when a new tag reallocates it.
     */
    public byte[] getTagBuffer() {
        return tagBuffer;
    }

    /**
     * Performs a low-level connect to the current NFC tag
     */
    public int tagConnect() {
        // IsoDep is preferred whenever both handles exist, matching tagDisconnect and sendCommand.
        if (mNfca == null && mIsoDep == null) {
            return ANDROID_NFC_OPERATION_NOTAG;
        }
        try {
            if (mIsoDep != null) {
                Log.d("primum", "Android NFC: Connecting using IsoDep");
                mIsoDep.connect();
            } else {
                Log.d("primum", "Android NFC: Connecting using Nfc-A");
                mNfca.connect();
            }

            return ANDROID_NFC_OPERATION_SUCCESS;
        } catch(Exception ex) {
            Log.e("primum", "Android NFC: Error sending command");
            ex.printStackTrace();

            return ANDROID_NFC_OPERATION_FAILED;
        }
    }

    /**
     * Close the connection to the active NFC tag
     */
    public int tagDisconnect() {
        if (mNfca == null && mIsoDep == null) {
            return ANDROID_NFC_OPERATION_NOTAG;
        }
        try {
            // Only the preferred handle is closed, so when both IsoDep and NfcA are set the NfcA
            // handle is left as it is; invalidateTag closes both.
            if (mIsoDep != null) {
                if (mIsoDep.isConnected()) {
                    mIsoDep.close();
                }
            } else {
                if (mNfca.isConnected()) {
                    mNfca.close();
                }
            }

            return ANDROID_NFC_OPERATION_SUCCESS;
        } catch(Exception ex) {
            Log.e("primum", "Android NFC: Error sending command");
            ex.printStackTrace();

            return ANDROID_NFC_OPERATION_FAILED;
        }
    }

    /**
     * Check if the current tag is connected
     * @return True if the tag is connected, False otherwise
     */
    public boolean isTagConnected() {
        if (mNfca == null && mIsoDep == null) {
            return false;
        }
        boolean isConnected = false;
        try {
            if (mIsoDep != null) {
                isConnected = mIsoDep.isConnected();
            } else {
                isConnected = mNfca.isConnected();
            }
        } catch(Exception ignored) { }

        return isConnected;
    }

    /**
     * Sends a command to the NFC tag
     * @param command Raw APDU command to be transmitted
     * @return a negative error code, or the tag response size if everything went ok
     */
    public int sendCommand(byte[] command) {
        // Return codes: -2 when no handle exists, -4 when the preferred handle is not connected or
        // querying it fails, -3 when the response is larger than tagBufferSize, -1 when transceive
        // throws, otherwise the response length, which may be zero.
        if (mNfca == null && mIsoDep == null) {
            return ANDROID_NFC_OPERATION_NOTAG;
        }
        try {
            if (mIsoDep != null) {
                if (!mIsoDep.isConnected()) {
                    return ANDROID_NFC_OPERATION_DISCONNECTED;
                }
            } else if (!mNfca.isConnected()) {
                return ANDROID_NFC_OPERATION_DISCONNECTED;
            }
        } catch (Exception ex) {
            return ANDROID_NFC_OPERATION_DISCONNECTED;
        }
        try {
            byte[] responseApdu;
            if (mIsoDep != null) {
                responseApdu = mIsoDep.transceive(command);
            } else {
                responseApdu = mNfca.transceive(command);
            }
            int responseLength = responseApdu.length;
            // Example: with tagBufferSize 256, a 258-byte response returns -3 and tagBuffer keeps
            // its older contents, while a 10-byte response overwrites bytes 0 to 9 and returns 10.
            if (responseLength > tagBufferSize) { //response is above the buffer size
                return ANDROID_NFC_OPERATION_INVALID_SIZE;
            }
            System.arraycopy(responseApdu, 0, tagBuffer, 0, responseLength);

            return responseLength;
        } catch(Exception ex) {
            Log.e("primum", "Android NFC: Error sending command. " + ex.getMessage());
            ex.printStackTrace();

            return ANDROID_NFC_OPERATION_FAILED;
        }
    }

    /**
     * Close the connection to the active NFC tag and forget it
     */
    public void invalidateTag() {
        // Each handle is closed independently and close errors are swallowed, so the handles and
        // tagNfc are always cleared; tagData, tagType and tagBuffer are kept.
        if (mIsoDep != null) {
            try {
                if (mIsoDep.isConnected()) {
                    mIsoDep.close();
                }
            } catch(Exception ignored) { }
            mIsoDep = null;
        }
        if (mNfca != null) {
            try {
                if (mNfca.isConnected()) {
                    mNfca.close();
                }
            } catch(Exception ignored) { }
            mNfca = null;
        }

        tagNfc = null;

        Log.d("primum", "Android NFC: Tag invalidated");
    }

    private void logTagFound() {
        // Called after the tech-list scan, so the logged type and handles describe the new tag.
        Log.d("primum", "NFC Tag found with ID: " + PrimumApplication.bytesToHex(tagData));
        String tagTypeStr;
        switch (tagType) {
            case TAG_TYPE_MIFARE_ULTRALIGHT_C:
                tagTypeStr = "Mifare Ultralight C";
                break;
            case TAG_TYPE_MIFARE_ULTRALIGHT:
                tagTypeStr = "Mifare Ultralight";
                break;
            case TAG_TYPE_MIFARE_CLASSIC:
                tagTypeStr = "Mifare Classic";
                break;
            case TAG_TYPE_ANDROID_HCE:
                tagTypeStr = "Android HCE";
                break;
            default:
                tagTypeStr = "Unknown";
                break;
        }
        Log.d("primum", "NFC tag type: " + tagTypeStr);

        if (mNfca != null) {
            Log.d("primum", "NFC tag supports NfcA");
            Log.d("primum", "NFC tag max transceiver size: " + mNfca.getMaxTransceiveLength());
        }

        if (mIsoDep != null) {
            Log.d("primum", "NFC tag supports IsoDep");
            Log.d("primum", "NFC tag max transceiver size: " + mIsoDep.getMaxTransceiveLength());
        }
    }

    public boolean isNfcReady() {
        return nfcReady;
    }

    @Override
    public void dispose(Context applicationContext) {
        // The tag is invalidated before unregistering, so its handles are closed even if
        // unregistration fails.
        if (tagNfc != null) {
            invalidateTag();
        }

        Log.d("primum", "Unregistering Android NFC helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "Android NFC helper was not unregistered!");
        }
        // The global flag is cleared whether or not unregistration succeeded.
        PrimumApplication.androidNfcDriverRegistered = false;
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_ANDROID_NFC;
    }
}
