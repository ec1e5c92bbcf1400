/*
 * Stand-in for the gateway host's base of balance services, with its setters of a balance's
 * fields from the bank's text.
 */
package kd.ebg.aqap.business.balance.atomic;

import java.math.BigDecimal;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;

public abstract class AbstractBalanceImpl implements IBalance {
    protected void setCurrentBalance(BalanceInfo balanceInfo, String balance) {
        balanceInfo.setCurrentBalance(new BigDecimal(balance.trim()));
    }

    protected void setBankCurrency(BalanceInfo balanceInfo, String currency) {
        balanceInfo.setBankCurrency(currency);
    }
}
