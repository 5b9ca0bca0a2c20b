package co.saltpay.epos.models.response;

import java.math.BigDecimal;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): the outcome of a sale. */
public abstract class SalePaymentResponse extends ResponseModel {

    protected SalePaymentResponse(String requestId) {
        super(requestId);
    }

    public static class Approved extends SalePaymentResponse {
        private final BigDecimal amount;
        private final String maskedPan;
        private final String saleId;
        private final long creationDateEpochTimestamp;

        public Approved(String requestId, BigDecimal amount, String maskedPan, String saleId, long creationDateEpochTimestamp) {
            super(requestId);
            this.amount = amount;
            this.maskedPan = maskedPan;
            this.saleId = saleId;
            this.creationDateEpochTimestamp = creationDateEpochTimestamp;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public String getMaskedPan() {
            return maskedPan;
        }

        public String getSaleId() {
            return saleId;
        }

        public long getCreationDateEpochTimestamp() {
            return creationDateEpochTimestamp;
        }
    }

    public static class Failed extends SalePaymentResponse {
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
