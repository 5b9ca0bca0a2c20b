package co.saltpay.epos.integrationlib;

import co.saltpay.epos.models.response.ResponseModel;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): receives the pay app's answers on the main thread. */
public interface EposResponseListener {
    void onResponse(ResponseModel responseModel);
}
