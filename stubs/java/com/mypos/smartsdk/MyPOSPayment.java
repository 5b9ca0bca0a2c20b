package com.mypos.smartsdk;

/**
 * Stand-in for the myPOS smart SDK's payment request (vendor code that no registry here serves),
 * with the builder MyPOSHelper uses.
 */
public class MyPOSPayment extends MyPOSRequest {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends MyPOSRequest.Builder<MyPOSPayment, Builder> {
        Builder() {
            super(new MyPOSPayment());
        }

        public Builder productAmount(double amount) {
            request.amount = amount;
            return this;
        }
    }
}
