package co.saltpay.epos.integrationlib.common;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): whether a request reached the pay app. */
public interface RequestSendingResult {
}
