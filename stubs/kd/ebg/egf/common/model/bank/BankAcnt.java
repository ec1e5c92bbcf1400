/*
 * Stand-in for the gateway host's bank account.
 */
package kd.ebg.egf.common.model.bank;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BankAcnt {
    private String accNo;
}
