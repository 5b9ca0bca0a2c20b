package com.mypos.smartsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the myPOS smart SDK's entry points (vendor code that no registry here serves),
 * with the members MyPOSHelper calls. Payments and refunds start the myPOS payment app for a
 * result, with the request's fields as extras; its answer comes back as that activity result.
 * Broadcasts go to the myPOS app's package.
 */
public class MyPOSAPI {

    public static final String MYPOS_PACKAGE = "com.mypos";
    public static final String ACTION_PAYMENT = "com.mypos.action.PAYMENT";
    public static final String ACTION_REFUND = "com.mypos.action.REFUND";

    public static void openPaymentActivity(Activity activity, MyPOSPayment payment, int requestCode) {
        activity.startActivityForResult(payment.toIntent(ACTION_PAYMENT), requestCode);
    }

    public static void openRefundActivity(Activity activity, MyPOSRefund refund, int requestCode) {
        activity.startActivityForResult(refund.toIntent(ACTION_REFUND), requestCode);
    }

    public static void sendExplicitBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(MYPOS_PACKAGE));
    }
}
