package com.mypos.smartsdk;

import android.content.Intent;

/**
 * Stand-in for what the myPOS smart SDK's payment and refund requests share (vendor code that no
 * registry here serves): the fields MyPOSHelper sets through their builders.
 */
public abstract class MyPOSRequest {

    public double amount;
    public Currency currency;
    public String foreignTransactionId;
    public int printCustomerReceipt;
    public int printMerchantReceipt;

    /** The request for the myPOS payment app, its fields as extras. */
    Intent toIntent(String action) {
        return new Intent(action).setPackage(MyPOSAPI.MYPOS_PACKAGE)
                .putExtra("amount", amount)
                .putExtra("currency", currency.name())
                .putExtra("foreign_transaction_id", foreignTransactionId)
                .putExtra("print_customer_receipt", printCustomerReceipt)
                .putExtra("print_merchant_receipt", printMerchantReceipt);
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<R extends MyPOSRequest, B extends Builder<R, B>> {
        protected final R request;

        protected Builder(R request) {
            this.request = request;
        }

        public B currency(Currency currency) {
            request.currency = currency;
            return (B) this;
        }

        public B foreignTransactionId(String id) {
            request.foreignTransactionId = id;
            return (B) this;
        }

        public B printCustomerReceipt(int mode) {
            request.printCustomerReceipt = mode;
            return (B) this;
        }

        public B printMerchantReceipt(int mode) {
            request.printMerchantReceipt = mode;
            return (B) this;
        }

        public R build() {
            return request;
        }
    }
}
