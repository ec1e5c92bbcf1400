/*
 * Stand-in for the gateway host's payment helpers: sets a payment's state with the bank's code and
 * message.
 */
package kd.ebg.aqap.business.payment.utils;

import java.util.List;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;

public class EBGBusinessUtils {
    public static void setPaymentState(List<PaymentInfo> paymentInfos, PaymentState state, String bankState,
                                       String code, String message) {
        paymentInfos.forEach(paymentInfo -> setPaymentState(paymentInfo, state, bankState, code, message));
    }

    public static void setPaymentState(PaymentInfo paymentInfo, PaymentState state, String bankState,
                                       String code, String message) {
        paymentInfo.setPaymentState(state);
        paymentInfo.setResponseCode(code);
        paymentInfo.setResponseMessage(message);
    }
}
