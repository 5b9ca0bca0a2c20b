package co.saltpay.epos.integrationlib.common;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): the request could not be handed to the pay app. */
public abstract class FailureSendingRequest implements RequestSendingResult {

    /** No pay app is installed to take the request. */
    public static class HandlerAppNotAvailable extends FailureSendingRequest {
    }

    /** Handing the request over failed. */
    public static class Unknown extends FailureSendingRequest {
        private final Throwable throwable;

        public Unknown(Throwable throwable) {
            this.throwable = throwable;
        }

        public Throwable getThrowable() {
            return throwable;
        }
    }
}
