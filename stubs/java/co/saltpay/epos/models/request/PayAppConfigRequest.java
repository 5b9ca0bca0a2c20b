package co.saltpay.epos.models.request;

import android.content.Intent;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): asks the pay app for its configuration. */
public class PayAppConfigRequest extends RequestModel {

    public enum ReceiptHandlingMode {
        IncludedOnPaymentFlows
    }

    private final ReceiptHandlingMode receiptHandlingMode;
    private final boolean printByEpos;

    public PayAppConfigRequest(String requestId, ReceiptHandlingMode receiptHandlingMode, boolean printByEpos) {
        super(requestId);
        this.receiptHandlingMode = receiptHandlingMode;
        this.printByEpos = printByEpos;
    }

    @Override
    public void writeTo(Intent intent) {
        super.writeTo(intent);
        intent.putExtra("receipt_handling_mode", receiptHandlingMode.name()).putExtra("print_by_epos", printByEpos);
    }
}
