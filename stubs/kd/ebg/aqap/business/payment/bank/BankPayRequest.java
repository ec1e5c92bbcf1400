/*
 * Stand-in for the gateway host's payment (or payment status) request.
 */
package kd.ebg.aqap.business.payment.bank;

import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BankPayRequest {
    private List<PaymentInfo> paymentInfos;
}
