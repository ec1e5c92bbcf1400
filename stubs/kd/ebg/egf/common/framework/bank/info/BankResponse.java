/*
 * Stand-in for the gateway host's head of a bank reply: its code and message.
 */
package kd.ebg.egf.common.framework.bank.info;

import lombok.Data;

@Data
public class BankResponse {
    private String responseCode;
    private String responseMessage;
}
