/*
 * Stand-in for the gateway host's transaction detail.
 */
package kd.ebg.aqap.common.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class DetailInfo {
    private String accNo;
    private String oppAccNo;
    private String oppAccName;
    private String oppBankName;
    private String currency;
    private BigDecimal creditAmount;
    private BigDecimal debitAmount;
    private LocalDateTime transTime;
    private LocalDate transDate;
    private BigDecimal balance;
    private String explanation;
    private String jsonMap;
}
