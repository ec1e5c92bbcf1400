/*
 * Queries the status of one previously submitted FPS payment with message 2065. It searches the
 * payment's submit day for its original sequence number and maps the returned TRANSTATUS onto that
 * single PaymentInfo. A non-success response head leaves the payment UNKNOWN without reading the
 * body.
 */
package kd.ebg.aqap.banks.gdb.hk.service.payment.fps;

import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.hk.BankBusinessConfig;
import kd.ebg.aqap.banks.gdb.hk.service.Packer;
import kd.ebg.aqap.banks.gdb.hk.service.Parser;
import kd.ebg.aqap.banks.gdb.hk.service.utils.PreUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryFPSImpl extends AbstractQueryPayImpl implements IQueryPay {

    // 单笔查询
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);

        Element root = Packer.createRootNode();
        // The query carries its own fresh sequence number; the payment being looked up is
        // identified by ORIGENTSEQNO below.
        Element message = Packer.createMessageNode(root, "2065", Packer.getSeqNo());
        Element body = JDomUtils.addChild(message, "BODY");
        // Start and end are both the submit-success day, so the search covers exactly that
        // calendar day; getSubmitSuccessTime must be set or this line throws.
        JDomUtils.addChild(body, "STARTRANSDATE", paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(body, "ENDTRANSDATE", paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.BASIC_ISO_DATE));
        // This is the same bank detail sequence id that FPSPaymentImpl.pack used as the message
        // sequence number.
        JDomUtils.addChild(body, "ORIGENTSEQNO", paymentInfo.getBankDetailSeqId());
        String result = JDomUtils.root2StringNoIndentLineNoSeparator(root,
                RequestContextUtils.getCharset());
        return PreUtil.pack(result);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseData) {

        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);

        // 解码
        String result = PreUtil.parser(responseData);
        Element root = JDomUtils.string2Root(result, RequestContextUtils.getCharset());

        BankResponse bankResponse = Parser.parserHeadXml(root);
        // When the head code is not "000", the payment becomes UNKNOWN and the body is never read.
        if (!"000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }

        Element message = JDomUtils.getChildElement(root, "MESSAGE");
        Element body = JDomUtils.getChildElement(message, "BODY");

        // SHOWERRORMSG is passed as the message for every state except SUCCESS, which gets an
        // empty message.
        String TRANSTATUS = JDomUtils.getChildText(body, "TRANSTATUS");
        String SHOWERRORMSG = JDomUtils.getChildText(body, "SHOWERRORMSG");
        // TRANSTATUS "1" maps to SUCCESS, "2" to FAIL, "0" to SUBMITED, and anything else,
        // including a missing element, to UNKNOWN. The status value itself is stored as the
        // response code.
        if ("1".equals(TRANSTATUS)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", TRANSTATUS, "");
        } else if ("2".equals(TRANSTATUS)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", TRANSTATUS, SHOWERRORMSG);
        } else if ("0".equals(TRANSTATUS)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", TRANSTATUS, SHOWERRORMSG);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", TRANSTATUS, SHOWERRORMSG);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "2065";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("FPS交易状态查询", "QueryFPSImpl_0", "ebg-aqap-banks-gdb-hk");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The endpoint and content type follow the same exchangeUri and pre-cloud rules as the
        // payment submission.
        String url = RequestContextUtils.getBankParameterValue("exchangeUri");
        factory.setUri(url);
        if (BankBusinessConfig.isPreCloud()) {
            factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
        }
    }

    @Override
    public boolean isForm() {
        // The body is sent as the cgb_data form field only in pre-cloud mode over http.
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
