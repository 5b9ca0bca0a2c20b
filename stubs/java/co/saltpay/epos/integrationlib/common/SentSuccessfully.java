package co.saltpay.epos.integrationlib.common;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): the request was handed to the pay app. */
public class SentSuccessfully implements RequestSendingResult {
}
