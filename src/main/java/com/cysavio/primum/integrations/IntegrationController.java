/*
 * Keeps a static, process-wide list of integration helpers and routes incoming results to them by
 * integration code. Helpers add and remove themselves through the protected register and
 * unregister calls, with at most one helper per code. sendDataToHelper matches the request code
 * against that list. When nothing matches, the result is parked in IntegrationLostMessages so it
 * can be replayed through recoverLostMessage after a helper for that code registers.
 */
package com.cysavio.primum.integrations;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IntegrationController {
    private static List<IntegrationHelperBase> helpersList = new ArrayList<>();

    /**
     * Returns false for null, or when a listed helper already uses the same code. In that case the
     * first registration stays and the newcomer is not added.
     */
    protected static boolean registerIntegrationHelper(IntegrationHelperBase helper){

        if((helper) == null)
        {
            Log.e("primum", "Trying to register a NULL instance of IntegrationHelperBase");
            return false;
        }

        int helperCode = helper.getIntegrationCode();

        if(!helpersList.isEmpty()){
            for (IntegrationHelperBase helperCheck : helpersList) {
                if(helperCheck.getIntegrationCode() == helperCode){
                    return false;
                }
            }
        }

        Log.i("primum", "Registering helper with code " + helperCode);
        helpersList.add(helper);
        return true;
    }

    /**
     * Matches by code rather than by identity, so disposing any helper removes whichever
     * registered helper holds that code. Returns true even when nothing matched.
     */
    protected static boolean unregisterIntegrationHelper(IntegrationHelperBase helper){

        if((helper) == null)
        {
            Log.e("primum", "Trying to unregister a NULL instance of IntegrationHelperBase");
            return false;
        }

        int helperCode = helper.getIntegrationCode();

        if(!helpersList.isEmpty()){
            for (IntegrationHelperBase helperCheck : helpersList) {
                if(helperCheck.getIntegrationCode() == helperCode){
                    Log.i("primum", "Unregistering helper with code " + helperCode);

                    if (!helpersList.remove(helperCheck)) {
                        Log.e("primum", "Failed to unregister helper");
                        return false;
                    }
                    // Leaving the loop right after the removal stops the for-each from advancing
                    // over a list it has just changed, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }

        return true;
    }

    public static boolean isRegistered(int integration_code) {
        if(!helpersList.isEmpty()){
            for (IntegrationHelperBase helper : helpersList) {
                if(helper != null && helper.getIntegrationCode() == integration_code){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every helper with a matching code receives the data, although registration keeps codes
     * unique. The request code is passed through so each helper can check it again.
     */
    public static void sendDataToHelper(int requestCode, int resultCode, Intent data) {
        boolean foundMessageListener = false;
        if(!helpersList.isEmpty()){
            for (IntegrationHelperBase helper : helpersList) {
                if(helper != null && helper.getIntegrationCode() == requestCode){
                    helper.onData(requestCode, resultCode, data);
                    foundMessageListener = true;
                }
            }
        }

        // Parking keeps only the first unclaimed result per code; later ones are refused there.
        if(!foundMessageListener) {
            Log.w("primum", "No registered helpers found for request code " + requestCode + ". Storing data on LostMessages.");
            IntegrationLostMessages.addLostMessage(requestCode, resultCode, data);
        }
    }
}
