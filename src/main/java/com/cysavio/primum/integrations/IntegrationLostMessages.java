/*
 * Parks integration results that arrived while no helper for their code was registered, keyed by
 * integration code. It replays them through IntegrationController on request. The map lives for
 * the process, and recoverLostMessage is the only call that removes an entry.
 */
package com.cysavio.primum.integrations;

import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

public class IntegrationLostMessages {

    private static final HashMap<Integer, LostMessages> lostMessagesMap = new HashMap<>();

    /**
     * Keeps the first result per code: a second result for the same code returns false, and the
     * earlier one stays.
     */
    public static boolean addLostMessage(int requestCode, int result, Intent intent) {

        if (lostMessagesMap.containsKey(requestCode)) {
            Log.w("primum", String.format("A lost message for this integration code %d already exist", requestCode));
            return false;
        } else {
            lostMessagesMap.put(requestCode, new LostMessages(result, intent));
            return true;
        }
    }

    public static boolean hasLostMessage(int requestCode) {
        return lostMessagesMap.containsKey(requestCode);
    }

    public static void recoverLostMessage(int integrationCode) {

        if (lostMessagesMap.containsKey(integrationCode)) {
            LostMessages lostMessage = lostMessagesMap.get(integrationCode);

            // Dispatch runs before removal. So if no helper for the code is registered, the
            // controller's attempt to park the result again is refused while the key is still
            // present, and the entry is then removed.
            IntegrationController.sendDataToHelper(integrationCode, lostMessage.getResult(), lostMessage.getIntent());

            lostMessagesMap.remove(integrationCode);
        } else {
            Log.w("primum", String.format("Unable to recover lost message for integration code %d. No lost message found", integrationCode));
        }
    }

    /**
     * Pairs one parked result code with its intent.
     */
    private static class LostMessages {
        // Fields
        private int result;
        private Intent intent;

        // Constructor
        public LostMessages(int result, Intent intent) {
            this.result = result;
            this.intent = intent;
        }

        // Getters and setters
        public int getResult() {
            return result;
        }
        public void setResult(int result) {
            this.result = result;
        }

        public Intent getIntent() {
            return intent;
        }
        public void setIntent(Intent intent) {
            this.intent = intent;
        }
    }
}
