/*
 * Sends each payment to its payment service, since neither FPSPaymentImpl nor OVRSPaymentImpl
 * claims one through match: FPS when the payee bank's local clearing code is given (FPS packs it
 * as PAYEEBANK), overseas otherwise.
 */
package kd.ebg.aqap.banks.gdb.hk.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.hk.service.payment.fps.FPSPaymentImpl;
import kd.ebg.aqap.banks.gdb.hk.service.payment.oversea.OVRSPaymentImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IPretreatment;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.utils.string.StringUtils;

public class PretreatmentImpl implements IPretreatment {

    @Override
    public Class<? extends IPay> getPayImplClass(PaymentInfo paymentInfo) {
        if (!StringUtils.isEmpty(paymentInfo.getIncomeBankLocalClearingCode())) {
            return FPSPaymentImpl.class;
        }
        return OVRSPaymentImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款预处理", "PretreatmentImpl_0", "ebg-aqap-banks-gdb-hk");
    }
}
