/*
 * Stand-in for the gateway host's balance request.
 */
package kd.ebg.aqap.business.balance.bank;

import kd.ebg.egf.common.model.bank.BankAcnt;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BankBalanceRequest {
    private BankAcnt acnt;
    private String bankCurrency;
}
