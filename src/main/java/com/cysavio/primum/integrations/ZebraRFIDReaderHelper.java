/*
 * Collects RFID tag readings that arrive as Intent results and hands them out one at a time.
 * onData checks the request code, takes the tag id and EPC from the extras and stores them as
 * "id|epc". hasData and getTagData let callers drain the list, and dispose clears it.
 */
package com.cysavio.primum.integrations;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class ZebraRFIDReaderHelper extends IntegrationHelperBase {
    private ArrayList<String> rfidTagList;

    public ZebraRFIDReaderHelper() {
        Log.d("primum", "Registering Zebra RFID Reader helper...");
        if (!IntegrationController.registerIntegrationHelper(this))
            Log.w("primum", "Zebra RFID Reader helper already registered or another registered helper is using the same helper code.");

        rfidTagList = new ArrayList<>();
    }

    /**
     * Removes and returns the newest tag first. After "A|1" and then "B|2", the first call returns
     * "B|2". Returns "" when the list is empty.
     */
    public String getTagData() {
        if (rfidTagList.isEmpty()) {
            Log.w("primum", "Zebra RFID Reader helper warning: getTagData called but the tag list is empty!");
            return "";
        }

        int idxLastTag = rfidTagList.size() - 1;
        return rfidTagList.remove(idxLastTag);
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        // Results meant for another request code are ignored, so no other helper's data reaches
        // this list.
        if (requestCode != getIntegrationCode()) {
            Log.e("primum", "Zebra RFID Reader helper error. Invalid helper code received on callback 'onResult'.");
            return;
        }

        String tagId = data.getStringExtra("TAG_ID");
        String tagValue = data.getStringExtra("TAG_EPC");
        // Both extras are required; a result with only one of them is logged and dropped.
        if ((tagId == null) || (tagValue == null)) {
            Log.e("primum", "Zebra RFID helper error. Invalid data received. Expecting to receive a tag id on key TAG_ID and the EPC data on key TAG_EPC");
            return;
        }

        String tagData = tagId + "|" + tagValue;
        Log.d("primum", "Zebra RFID Reader helper debug: Adding tag data: " + tagData);
        rfidTagList.add(tagData);
    }

    @Override
    public boolean hasData() {
        return !rfidTagList.isEmpty();
    }

    @Override
    public void dispose(Context context) {
        Log.d("primum", "Unregistering Zebra RFID Reader helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this))
            Log.w("primum", "Zebra RFID Reader helper was not unregistered!");

        // Clears tags that were never read, so none are left once the helper is unregistered.
        if (hasData())
            rfidTagList.clear();
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_ZEBRARFID;
    }
}
