/*
 * Builds and reads the bank message for a single overseas remittance. pack takes the first
 * PaymentInfo of the request and fills a BODY element under a message node keyed by transaction
 * code "0012" and the payment's bank detail sequence id. It then serialises the XML in the request
 * charset and hands it to PreUtil.pack. parse reverses the PreUtil step, reads only the header
 * response code and sets a state on every payment of the request. defaultQueryClass names
 * QueryOVRSImpl as the status query for these payments, while configFactory, isForm and getFormKey
 * decide the endpoint and whether the packed text is posted as a form field.
 */
package kd.ebg.aqap.banks.gdb.hk.service.payment.oversea;

import static kd.ebg.egf.common.utils.xml.JDomUtils.addChild;
import static kd.ebg.egf.common.utils.xml.JDomUtils.root2StringNoIndentLineNoSeparator;
import static kd.ebg.egf.common.utils.xml.JDomUtils.string2Root;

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
import kd.ebg.aqap.common.utils.ISOCountryUtils;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

import org.jdom2.Element;

/**
 * OVRS付款
 *
 */
public class OVRSPaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // pack reads only the element at index 0, so this limit keeps each request to the one
        // payment it actually encodes.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryOVRSImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);

        Element rootNode = Packer.createRootNode();
        // The bank detail sequence id serves as this message's sequence number; QueryOVRSImpl
        // later sends the same id back as ORIGENTSEQNO to identify the payment.
        Element message = Packer.createMessageNode(rootNode, "0012", paymentInfo.getBankDetailSeqId());

        Element body = addChild(message, "BODY");
        addChild(body, "PAYACC", paymentInfo.getAccNo());
        addChild(body, "PAYCURRTYPE", paymentInfo.getPayCurrency());
        addChild(body, "REMITCUR", paymentInfo.getPayCurrency());
        // The amount is truncated to two decimals, not rounded: 1234.567 becomes "1234.56", and a
        // value with fewer decimals is padded, so 10 becomes "10.00".
        addChild(body, "REMITAMOUNT", paymentInfo.getActualAmount().setScale(2, RoundingMode.DOWN).toString());
        addChild(body, "BENEFCORPACCT", paymentInfo.getIncomeAccNo());
        addChild(body, "BENEFCORPNAME", paymentInfo.getIncomeAccName());
        addChild(body, "BENEFCORPADD", paymentInfo.getIncomeAddress());
        // The same-bank flag also decides which beneficiary-bank fields follow: bank name and
        // address for a same-bank payee, or the SWIFT codes and intermediary bank otherwise.
        addChild(body, "ISGFBANK", paymentInfo.is2SameBank() ? "Y" : "N");
        if (paymentInfo.is2SameBank()) {
            addChild(body, "RECVBANKNAME", paymentInfo.getIncomeBankName());
            addChild(body, "RECVBANKADD", paymentInfo.getIncomeBankAddress());
        } else {
            addChild(body, "SKHSWIFTCODE", paymentInfo.getIncomeSwiftCode());
            addChild(body, "AGENCYBANKSWIFT", paymentInfo.getProxyBankSwiftCode());
            addChild(body, "AGENCYBANKNAME", paymentInfo.getProxyBankName());
        }
        // Fee-type codes 01, 02 and 03 map to OUR, BEN and SHA; any other value, including null,
        // sends an empty CHAREGEASSUME element.
        if ("01".equals(paymentInfo.getPayerFeeType())) {
            addChild(body, "CHAREGEASSUME", "OUR");
        } else if ("02".equals(paymentInfo.getPayerFeeType())) {
            addChild(body, "CHAREGEASSUME", "BEN");
        } else if ("03".equals(paymentInfo.getPayerFeeType())) {
            addChild(body, "CHAREGEASSUME", "SHA");
        } else {
            addChild(body, "CHAREGEASSUME", "");
        }
        addChild(body, "FXCUR", paymentInfo.getProxyFeeCurrency());
        addChild(body, "PURCHASECUR", paymentInfo.getProxyAccNo());
        addChild(body, "CHAREGECUR", paymentInfo.getPayerFeeCurrency());
        addChild(body, "CHARGEACCT", paymentInfo.getPayerFeeAccNo());
        addChild(body, "REMITMEMO", paymentInfo.getExplanation());
        addChild(body, "MEMO", "");
        String payProperty = paymentInfo.getPayProperty();
        String payType;
        // payProperty "0", "1" and "2" map to A, P and R, compared ignoring case; any other value,
        // including null, yields "3".
        if ("0".equalsIgnoreCase(payProperty)) {
            payType = "A";
        } else if ("1".equalsIgnoreCase(payProperty)) {
            payType = "P";
        } else if ("2".equalsIgnoreCase(payProperty)) {
            payType = "R";
        } else {
            payType = "3";
        }
        addChild(body, "PAYTYPE", payType);
        addChild(body, "PAYMENTPROPERTY", "F");
        addChild(body, "APPRSIGN", "0");


        // The country is looked up first by name and then by the same value as a code, so either
        // form of the account country is accepted; only its numeric code goes into STATE, and a
        // country found by neither is a service error.
        CountryISOCode accCountryISOCode = ISOCountryUtils.getInstance().getCountryInfoByName(paymentInfo.getAccCountry());
        if (accCountryISOCode == null) {
            accCountryISOCode = ISOCountryUtils.getInstance().getCountryInfo(paymentInfo.getAccCountry());
        }
        if (accCountryISOCode == null) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("无法识别账户国家：%s。", "OVRSPaymentImpl_1", "ebg-aqap-banks-gdb-hk"), paymentInfo.getAccCountry()));
        }
        addChild(body, "STATE", accCountryISOCode.getNumberCode());
        addChild(body, "Part_city", paymentInfo.getIncomeProvince());
        // The XML is serialised without indentation or line separators in the request charset
        // before PreUtil wraps it.
        String requestDataXml = root2StringNoIndentLineNoSeparator(rootNode, RequestContextUtils.getCharset());

        return PreUtil.pack(requestDataXml);

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseData) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // PreUtil.parser undoes the wrapping before the reply can be read as XML.
        responseData = PreUtil.parser(responseData);
        Element rootNode = string2Root(responseData, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parserHeadXml(rootNode);
        // Only the header code is checked: "000" marks the payments SUBMITED, with the final
        // outcome left to the query, and any other code marks them UNKNOWN rather than FAIL, so a
        // non-000 reply never ends a payment as failed here.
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
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("OVERSEA交易", "OVRSPaymentImpl_0", "ebg-aqap-banks-gdb-hk");
    }


    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always false, so this class never claims a payment through this check.
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The endpoint comes from the bank parameter exchangeUri; in the pre-cloud setup the
        // content type is set for a URL-encoded form, consistent with isForm.
        String url = RequestContextUtils.getBankParameterValue("exchangeUri");
        factory.setUri(url);
        if (BankBusinessConfig.isPreCloud()) {

            factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
        }
    }

    @Override
    public boolean isForm() {
        // Form posting applies only when pre-cloud is set and the exchange protocol is http in any
        // letter case.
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
        // Names the form field that carries the packed message whenever isForm returns true.
        return "cgb_data";
    }


}
