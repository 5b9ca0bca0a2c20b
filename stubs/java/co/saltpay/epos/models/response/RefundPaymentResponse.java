package co.saltpay.epos.models.response;

import java.math.BigDecimal;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): the outcome of a refund. */
public abstract class RefundPaymentResponse extends ResponseModel {

    protected RefundPaymentResponse(String requestId) {
        super(requestId);
    }

    public static class Approved extends RefundPaymentResponse {
        private final BigDecimal amount;
        private final String maskedPan;
        private final String refundId;

        public Approved(String requestId, BigDecimal amount, String maskedPan, String refundId) {
            super(requestId);
            this.amount = amount;
            this.maskedPan = maskedPan;
            this.refundId = refundId;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public String getMaskedPan() {
            return maskedPan;
        }

        public String getRefundId() {
            return refundId;
        }
    }

    public static class Failed extends RefundPaymentResponse {
        private final FailureReason reason;

        public Failed(String requestId, FailureReason reason) {
            super(requestId);
            this.reason = reason;
        }

        public FailureReason getReason() {
            return reason;
        }
    }
}
