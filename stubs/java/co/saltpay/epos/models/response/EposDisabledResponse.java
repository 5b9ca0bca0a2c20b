package co.saltpay.epos.models.response;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): ePOS requests are disabled in the pay app. */
public class EposDisabledResponse extends ResponseModel {

    public EposDisabledResponse(String requestId) {
        super(requestId);
    }
}
