/*
 * Stand-in for the gateway host's transaction detail service.
 */
package kd.ebg.aqap.business.detail.atomic;

import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * Declares the detail service over a date range: a request is packed to text, and the bank's reply
 * text is parsed together with that same request.
 */
public interface IDetail extends IBankService {
    String pack(BankDetailRequest request);

    EBBankDetailResponse parse(BankDetailRequest request, String response);

    void configFactory(ConnectionFactory factory);

    boolean isForm();

    String getFormKey();

    boolean match(BankDetailRequest request);
}
