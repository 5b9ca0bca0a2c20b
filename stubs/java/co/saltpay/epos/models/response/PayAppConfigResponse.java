package co.saltpay.epos.models.response;

import co.saltpay.epos.models.common.Currency;

import java.util.List;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): the pay app's configuration. */
public class PayAppConfigResponse extends ResponseModel {

    private final List<Currency> availableCurrencies;

    public PayAppConfigResponse(String requestId, List<Currency> availableCurrencies) {
        super(requestId);
        this.availableCurrencies = availableCurrencies;
    }

    public List<Currency> getAvailableCurrencies() {
        return availableCurrencies;
    }
}
