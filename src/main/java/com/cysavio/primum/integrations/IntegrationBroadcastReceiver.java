/*
 * Receives integration results sent as broadcasts and passes them to IntegrationController. The
 * target helper comes from the INTEGRATION_CODE extra and the outcome from RESULT_CODE.
 */
package com.cysavio.primum.integrations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IntegrationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int integrationCode = intent.getIntExtra("INTEGRATION_CODE", 0);
        // A missing code reads as 0 and is tested against the same lower bound, so codes below
        // INTEGRATION_CODE_HELPERS_BASE never reach dispatch.
        if (integrationCode < IntegrationConstants.INTEGRATION_CODE_HELPERS_BASE) {
            Log.e("primum", "Error in class IntegrationBroadcastReceiver. Received a message with an invalid integration code. Received code: " + integrationCode);
            return;
        }

        int resultCode = intent.getIntExtra("RESULT_CODE", 0);
        IntegrationController.sendDataToHelper(integrationCode, resultCode, intent);
    }
}
