/*
 * Stand-in for the gateway host's payment response.
 */
package kd.ebg.aqap.business.payment.bank;

import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class EBBankPayResponse {
    private final List<PaymentInfo> paymentInfos;
}
