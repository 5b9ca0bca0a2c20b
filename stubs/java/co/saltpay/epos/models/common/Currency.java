package co.saltpay.epos.models.common;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): a currency the pay app accepts. */
public class Currency {

    private final String alphaCode;
    private final String numericCode;

    public Currency(String alphaCode, String numericCode) {
        this.alphaCode = alphaCode;
        this.numericCode = numericCode;
    }

    public String getAlphaCode() {
        return alphaCode;
    }

    public String getNumericCode() {
        return numericCode;
    }
}
