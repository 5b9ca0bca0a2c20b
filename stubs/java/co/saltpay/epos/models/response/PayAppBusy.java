package co.saltpay.epos.models.response;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): the pay app is busy with another request. */
public class PayAppBusy extends ResponseModel {

    public PayAppBusy(String requestId) {
        super(requestId);
    }
}
