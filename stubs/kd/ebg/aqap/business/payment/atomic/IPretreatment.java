/*
 * Stand-in for the gateway host's payment pre-treatment service: before a payment is sent, it names
 * the payment service that sends it.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.api.IBankService;

public interface IPretreatment extends IBankService {
    Class<? extends IPay> getPayImplClass(PaymentInfo paymentInfo);
}
