/*
 * Submits one FPS payment per request as message 2063, built from the first PaymentInfo, and marks
 * it submitted or unknown from the response head code alone. The final outcome is resolved later
 * by QueryFPSImpl, which defaultQueryClass names. Because match always returns false, this class
 * is never chosen by matching a payment. Endpoint and form posting follow the same pre-cloud rules
 * as the other services here.
 */
package kd.ebg.aqap.banks.gdb.hk.service.payment.fps;

import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.hk.BankBusinessConfig;
import kd.ebg.aqap.banks.gdb.hk.service.Packer;
import kd.ebg.aqap.banks.gdb.hk.service.Parser;
import kd.ebg.aqap.banks.gdb.hk.service.utils.PreUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class FPSPaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // A batch size of 1 means each request carries one PaymentInfo, which is why pack reads
        // only index 0.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryFPSImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        Element root = Packer.createRootNode();
        // The sequence number is the payment's bank detail sequence id, the same value
        // QueryFPSImpl sends as ORIGENTSEQNO to find this transfer.
        Element message = Packer.createMessageNode(root, "2063", paymentInfo.getBankDetailSeqId());
        Element body = JDomUtils.addChild(message, "BODY");
        JDomUtils.addChild(body, "REMITTYPE", "01");

        JDomUtils.addChild(body, "PAYACC", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "REMITCUR", paymentInfo.getCurrency());
        // The amount is truncated, not rounded, to two decimals: 100.129 is sent as "100.12".
        JDomUtils.addChild(body, "REMITAMOUNT", paymentInfo.getActualAmount().setScale(2, RoundingMode.DOWN).toString());
        // The payee account type is always BBAN, and PAYEEBANK takes the payee's local clearing
        // code.
        JDomUtils.addChild(body, "PAYEEACTYPE", "BBAN");
        JDomUtils.addChild(body, "BENEFCORPACCT", paymentInfo.getIncomeAccNo());

        JDomUtils.addChild(body, "PAYEEBANK", paymentInfo.getIncomeBankLocalClearingCode());
        JDomUtils.addChild(body, "BENEFCORPNAME", paymentInfo.getIncomeAccName());
        // PAYEEIDTYPE is always sent as an empty element.
        JDomUtils.addChild(body, "PAYEEIDTYPE", "");
        // The purpose defaults to CXBSNS unless payeeUse is non-empty.
        String PAYPURS = "CXBSNS";
        if (!StringUtils.isEmpty(paymentInfo.getPayeeUse())) {
            PAYPURS = paymentInfo.getPayeeUse();
        }
        JDomUtils.addChild(body, "PAYPURS", PAYPURS);
        // The same explanation fills both REMITMEMO and MEMO.
        JDomUtils.addChild(body, "REMITMEMO", paymentInfo.getExplanation());
        JDomUtils.addChild(body, "MEMO", paymentInfo.getExplanation());

        String result = JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
        return PreUtil.pack(result);
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseData) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        // 解码
        String result = PreUtil.parser(responseData);
        Element root = JDomUtils.string2Root(result, RequestContextUtils.getCharset());

        BankResponse bankResponse = Parser.parserHeadXml(root);
        // Only the head code is checked. "000" marks the payment SUBMITED, not SUCCESS, and any
        // other code marks it UNKNOWN, never FAIL, which leaves the outcome to the status query.
        if (!"000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "2063";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("FPS交易", "FPSPaymentImpl_0", "ebg-aqap-banks-gdb-hk");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always false, so this implementation is never selected through match.
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        String url = RequestContextUtils.getBankParameterValue("exchangeUri");
        factory.setUri(url);
        if (BankBusinessConfig.isPreCloud()) {
            factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
        }
    }

    @Override
    public boolean isForm() {
        // Form posting requires pre-cloud mode and the http protocol, the same rule as the other
        // services here.
        if (!BankBusinessConfig.isPreCloud()) {
            return false;
        }
        String exchangeProtocol = RequestContextUtils.getExchangeProtocol();
        if ("http".equalsIgnoreCase(exchangeProtocol)) {
            return true;
        }
        return false;
    }

    @Override
    public String getFormKey() {
        return "cgb_data";
    }
}
