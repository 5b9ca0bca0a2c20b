package co.saltpay.epos.models.request;

import android.content.Intent;

import co.saltpay.epos.models.common.Currency;

import java.math.BigDecimal;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): a refund of an earlier sale. */
public class RefundPayment extends RequestModel {

    private final boolean standalone;
    private final BigDecimal amount;
    private final Currency currency;
    private final String saleId;

    public RefundPayment(String requestId, boolean standalone, BigDecimal amount, Currency currency, String saleId) {
        super(requestId);
        this.standalone = standalone;
        this.amount = amount;
        this.currency = currency;
        this.saleId = saleId;
    }

    @Override
    public void writeTo(Intent intent) {
        super.writeTo(intent);
        intent.putExtra("standalone", standalone).putExtra("amount", amount.toPlainString())
                .putExtra("currency", currency.getAlphaCode()).putExtra("sale_id", saleId);
    }
}
