package co.saltpay.epos.models.request;

import android.content.Intent;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): a request for the pay app, written into the intent that carries it. */
public abstract class RequestModel {

    private final String requestId;

    protected RequestModel(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    /** Puts the request's type and fields into the intent for the pay app. */
    public void writeTo(Intent intent) {
        intent.putExtra("type", getClass().getSimpleName()).putExtra("request_id", requestId);
    }
}
