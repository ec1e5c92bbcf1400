/*
 * Stand-in for the gateway host's balance service.
 */
package kd.ebg.aqap.business.balance.atomic;

import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * Declares the balance service: a request is packed to text, and the bank's reply text is parsed
 * together with that same request.
 */
public interface IBalance extends IBankService {
    String pack(BankBalanceRequest request);

    EBBankBalanceResponse parse(BankBalanceRequest request, String response);

    void configFactory(ConnectionFactory factory);

    boolean isForm();

    String getFormKey();
}
