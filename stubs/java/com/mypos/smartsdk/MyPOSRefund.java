package com.mypos.smartsdk;

/**
 * Stand-in for the myPOS smart SDK's refund request (vendor code that no registry here serves),
 * with the builder MyPOSHelper uses.
 */
public class MyPOSRefund extends MyPOSRequest {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends MyPOSRequest.Builder<MyPOSRefund, Builder> {
        Builder() {
            super(new MyPOSRefund());
        }

        public Builder refundAmount(double amount) {
            request.amount = amount;
            return this;
        }
    }
}
