/*
 * Stand-in for the gateway host's payment: what the plug-in reads, and the state it sets.
 */
package kd.ebg.aqap.common.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import lombok.Data;

@Data
public class PaymentInfo {
    private String bankDetailSeqId;
    private String accNo;
    private String currency;
    private BigDecimal actualAmount;
    private String incomeAccNo;
    private String incomeBankLocalClearingCode;
    private String incomeAccName;
    private String payeeUse;
    private String explanation;
    private LocalDateTime submitSuccessTime;
    private String payCurrency;
    private String incomeAddress;
    private boolean sameBank;
    private String incomeBankName;
    private String incomeBankAddress;
    private String incomeSwiftCode;
    private String proxyBankSwiftCode;
    private String proxyBankName;
    private String payerFeeType;
    private String proxyFeeCurrency;
    private String proxyAccNo;
    private String payerFeeCurrency;
    private String payerFeeAccNo;
    private String payProperty;
    private String accCountry;
    private String incomeProvince;
    private PaymentState paymentState;
    private String responseCode;
    private String responseMessage;

    public boolean is2SameBank() {
        return sameBank;
    }
}
