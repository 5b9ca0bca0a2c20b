package co.saltpay.epos.integrationlib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import co.saltpay.epos.integrationlib.common.FailureSendingRequest;
import co.saltpay.epos.integrationlib.common.RequestSendingResult;
import co.saltpay.epos.integrationlib.common.SentSuccessfully;
import co.saltpay.epos.models.common.Currency;
import co.saltpay.epos.models.request.RequestModel;
import co.saltpay.epos.models.response.EposDisabledResponse;
import co.saltpay.epos.models.response.PayAppBusy;
import co.saltpay.epos.models.response.PayAppConfigResponse;
import co.saltpay.epos.models.response.RefundPaymentResponse;
import co.saltpay.epos.models.response.ResponseModel;
import co.saltpay.epos.models.response.ResponseModel.FailureReason;
import co.saltpay.epos.models.response.SalePaymentResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Teya ePOS integration library's dispatcher (vendor code that no registry here
 * serves). request() hands a request to the pay app as an activity intent (ACTION_REQUEST, with
 * the request's type and fields as extras). The pay app answers with ACTION_RESPONSE broadcasts
 * (extras "type", "request_id" and the answer's fields), which become response objects for the
 * listener of the latest init, on the main thread.
 */
public class EposRequestDispatcherApi {

    public static final String ACTION_REQUEST = "co.saltpay.epos.action.REQUEST";
    public static final String ACTION_RESPONSE = "co.saltpay.epos.action.RESPONSE";

    public static final Companion Companion = new Companion();

    // one response receiver per application; answers go to the listener of the latest init
    private static Application registeredWith;
    private static volatile EposResponseListener latestListener;

    private final Application application;

    public static final class Companion {
        public EposRequestDispatcherApi init(Application application, EposResponseListener listener) {
            return new EposRequestDispatcherApi(application, listener);
        }
    }

    private EposRequestDispatcherApi(Application application, EposResponseListener listener) {
        this.application = application;
        latestListener = listener;
        if (registeredWith == application)
            return;
        registeredWith = application;
        ContextCompat.registerReceiver(application, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent answer) {
                ResponseModel response = toResponse(answer);
                if (response != null)
                    latestListener.onResponse(response);
            }
        }, new IntentFilter(ACTION_RESPONSE), ContextCompat.RECEIVER_EXPORTED);
    }

    public RequestSendingResult request(RequestModel request) {
        Intent intent = new Intent(ACTION_REQUEST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            request.writeTo(intent);
            if (application.getPackageManager().resolveActivity(intent, 0) == null)
                return new FailureSendingRequest.HandlerAppNotAvailable();
            application.startActivity(intent);
            return new SentSuccessfully();
        } catch (RuntimeException e) {
            return new FailureSendingRequest.Unknown(e);
        }
    }

    private static ResponseModel toResponse(Intent answer) {
        String id = answer.getStringExtra("request_id");
        String type = String.valueOf(answer.getStringExtra("type"));
        String amount = answer.getStringExtra("amount");
        String pan = answer.getStringExtra("masked_pan");
        String paymentId = answer.getStringExtra("payment_id");
        String reason = answer.getStringExtra("reason");
        switch (type) {
            case "config":
                // currencies as "alpha:numeric", for example "EUR:978"
                List<Currency> currencies = new ArrayList<>();
                String[] codes = answer.getStringArrayExtra("currencies");
                for (String code : codes == null ? new String[0] : codes)
                    currencies.add(new Currency(code.split(":")[0], code.split(":")[1]));
                return new PayAppConfigResponse(id, currencies);
            case "sale_approved":
                return new SalePaymentResponse.Approved(id, new BigDecimal(amount), pan, paymentId,
                        answer.getLongExtra("created_at", 0));
            case "sale_failed":
                return new SalePaymentResponse.Failed(id, FailureReason.valueOf(reason));
            case "refund_approved":
                return new RefundPaymentResponse.Approved(id, new BigDecimal(amount), pan, paymentId);
            case "refund_failed":
                return new RefundPaymentResponse.Failed(id, FailureReason.valueOf(reason));
            case "epos_disabled":
                return new EposDisabledResponse(id);
            case "busy":
                return new PayAppBusy(id);
            default:
                return null;
        }
    }
}
