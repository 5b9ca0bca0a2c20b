package co.saltpay.epos.models.response;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): an answer of the pay app to a request. */
public abstract class ResponseModel {

    /** Why the pay app failed a payment. */
    public enum FailureReason {
        Cancelled, Declined, TimedOut, Unknown
    }

    private final String requestId;

    protected ResponseModel(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
