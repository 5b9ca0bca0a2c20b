/*
 * Registers a cash drawer helper with the integration controller and opens a drawer on request by
 * sending a system broadcast. kickDrawer chooses the method by drawer type, and dispose only
 * unregisters the helper.
 */
package com.cysavio.primum.integrations;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class POSDrawerHelper extends IntegrationHelperBase {
    
    /**
     * The only type kickDrawer acts on; every other value does nothing.
     */
    public static final int POS_TOUSEI_TS_A2180 = 4;
    
    private final Context context;

    public POSDrawerHelper(Context ctx) {
        Log.d("primum", "Registering POS Drawer helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "POS Drawer helper already registered or another registered helper is using the same helper code.");
        }
        context = ctx;
    }
    
    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public void onData(int code, int arg, Intent data) {
    }
    
    public void kickDrawer(int posType) {
        switch (posType) {
            case POS_TOUSEI_TS_A2180:
                touseiTSA2180Kick();
                break;
        }
    }
    
    private void touseiTSA2180Kick() {
        // An implicit broadcast with cashbox_open set to true; nothing here checks whether any
        // receiver handled it.
        Intent intent = new Intent("android.intent.action.CASHBOX");
        intent.putExtra("cashbox_open", true);
        context.sendBroadcast(intent);
    }
    
    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_POS_DRAWER;
    }

    @Override
    public void dispose(Context ctx) {
        // The passed ctx is not used here.
        Log.d("primum", "Unregistering POS Drawer helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "POS Drawer helper was not unregistered!");
        }
    }
}
