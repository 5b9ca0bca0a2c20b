package co.saltpay.epos.models.request;

import android.content.Intent;

import co.saltpay.epos.models.common.Currency;

import java.math.BigDecimal;

/** Stand-in for the Teya ePOS integration library (vendor code that no registry here serves): a sale. */
public class SalePayment extends RequestModel {

    private final BigDecimal amount;
    private final Currency currency;
    private final BigDecimal tip;
    private final String description;

    public SalePayment(String requestId, BigDecimal amount, Currency currency, BigDecimal tip, String description) {
        super(requestId);
        this.amount = amount;
        this.currency = currency;
        this.tip = tip;
        this.description = description;
    }

    @Override
    public void writeTo(Intent intent) {
        super.writeTo(intent);
        intent.putExtra("amount", amount.toPlainString()).putExtra("currency", currency.getAlphaCode())
                .putExtra("tip", tip.toPlainString()).putExtra("description", description);
    }
}
