/*
 * Stand-in for the gateway host's payment service.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public interface IPay extends IBankService {
    int getBatchSize();

    Class<? extends IQueryPay> defaultQueryClass();

    String pack(BankPayRequest request);

    EBBankPayResponse parse(BankPayRequest request, String response);

    boolean match(PaymentInfo paymentInfo);

    void configFactory(ConnectionFactory factory);

    boolean isForm();

    String getFormKey();
}
