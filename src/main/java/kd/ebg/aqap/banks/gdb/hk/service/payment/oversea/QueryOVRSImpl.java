/*
 * Asks the bank for the outcome of one earlier overseas payment and turns the reply into a payment
 * state. pack builds a message with code "1004" and a fresh sequence number from Packer.getSeqNo,
 * and its BODY names the original payment by its bank detail sequence id and submit date. parse
 * unwraps the reply and checks the header code; only when the header is accepted does it read
 * HOSTSTATUS and ERRORR from MESSAGE/BODY. Connection setup and form handling match the payment
 * class, so both go to the same exchangeUri endpoint.
 */
package kd.ebg.aqap.banks.gdb.hk.service.payment.oversea;

import static kd.ebg.egf.common.utils.xml.JDomUtils.addChild;
import static kd.ebg.egf.common.utils.xml.JDomUtils.getChildElement;
import static kd.ebg.egf.common.utils.xml.JDomUtils.getChildText;
import static kd.ebg.egf.common.utils.xml.JDomUtils.root2StringNoIndentLineNoSeparator;
import static kd.ebg.egf.common.utils.xml.JDomUtils.string2Root;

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

import org.jdom2.Element;

/**
 * 单笔交易查询
 */
public class QueryOVRSImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // pack and parse read only index 0, so each query carries exactly one payment.
        return 1;
    }


    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);

        Element rootNode = Packer.createRootNode();
        // Unlike the payment message, the query gets its own new sequence number; the original one
        // travels in ORIGENTSEQNO instead.
        Element message = Packer.createMessageNode(rootNode, "1004", Packer.getSeqNo());
        Element body = addChild(message, "BODY");
        addChild(body, "ORIGENTSEQNO", paymentInfo.getBankDetailSeqId());
        // The submit time is written as eight digits, year, month and day with no separators; this
        // needs a non-null submit time on the payment.
        addChild(body, "ORIGENTDATE", paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.BASIC_ISO_DATE));
        String requestDataXml = root2StringNoIndentLineNoSeparator(rootNode, RequestContextUtils.getCharset());

        return PreUtil.pack(requestDataXml);

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseData) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        responseData = PreUtil.parser(responseData);
        Element rootNode = string2Root(responseData, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parserHeadXml(rootNode);
        // A non-000 header means the query itself got no usable answer, so the payment is set
        // UNKNOWN without reading the body.
        if (!"000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());

        } else {
            Element body = getChildElement(getChildElement(rootNode, "MESSAGE"), "BODY");
            String status = getChildText(body, "HOSTSTATUS");
            String statusDesc = getChildText(body, "ERRORR");

            // HOSTSTATUS "0" is success with an empty message, and "1" is failure carrying the
            // ERRORR text; any other value, or null, keeps the payment UNKNOWN with that text.
            if ("0".equals(status)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", status, "");
            } else if ("1".equals(status)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", status, statusDesc);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", status, statusDesc);
            }

        }
        // Every payment of the request is returned, but only the first one had its state set here.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The business code is the same as the transaction code packed into the query message.
        return "1004";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("OVERSEA交易状态查询", "QueryOVRSImpl_0", "ebg-aqap-banks-gdb-hk");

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
        // The same rule as the payment class applies: form posting happens only for pre-cloud over
        // http, under the field name cgb_data.
        if (!BankBusinessConfig.isPreCloud()) {
            return false;
        }
        String protocol = RequestContextUtils.getExchangeProtocol();
        if ("http".equalsIgnoreCase(protocol)) {
            return true;
        }
        return false;
    }

    @Override
    public String getFormKey() {
        return "cgb_data";
    }


}
