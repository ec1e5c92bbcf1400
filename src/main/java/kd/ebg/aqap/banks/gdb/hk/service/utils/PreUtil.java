/*
 * Wraps outgoing request text in a signed XML envelope and unwraps incoming responses after
 * checking their signature, with SM2Util doing the key lookup and SM2 work. pack signs the raw
 * data, puts the signature and the customer number from the request context under SIGN, places the
 * data in a CDATA MESSAGE element, and prefixes the serialized XML with FORM_DATA=. parser
 * reverses this by URL-decoding, parsing, verifying MESSAGE against SINFO and returning MESSAGE.
 * When BankBusinessConfig.isPreCloud() is true, both methods pass the text through unchanged.
 */
package kd.ebg.aqap.banks.gdb.hk.service.utils;

import java.net.URLDecoder;

import kd.ebg.aqap.banks.gdb.hk.BankBusinessConfig;
import kd.ebg.egf.common.codeless.PackerUtil.JDomExtUtils;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PreUtil {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PreUtil.class);


    public static String pack(String data) {
        // In pre-cloud mode the data is only logged and sent unsigned, so no key material is read.
        if (BankBusinessConfig.isPreCloud()) {
            logger.info("请求数据：" + data);
            return data;
        }
        // The signature covers exactly the string later stored in MESSAGE, so the receiver can
        // verify it against the same text.
        String sign = SM2Util.Sign(data);
        Element root = JDomUtils.createRoot("BEDC");
        Element SIGN = JDomUtils.addChild(root, "SIGN");
        JDomUtils.addChild(SIGN, "DTYPE", "0");
        String CUST_NO = RequestContextUtils.getBankParameterValue("CUST_NO");
        JDomUtils.addChild(SIGN, "CSTID", CUST_NO);
        JDomUtils.addChild(SIGN, "CERTNO", "");
        JDomUtils.addChild(SIGN, "SVERSION", "3");
        JDomUtils.addChild(SIGN, "SMETH", "SM2256");
        JDomUtils.addChild(SIGN, "SINFO", sign);
        JDomExtUtils.addChildCDData(root, "MESSAGE", data);
        String result = JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());

        // The prefix makes the envelope a form field value; the XML itself is not URL-encoded
        // here.
        result = "FORM_DATA=" + result;
        return result;
    }

    public static String parser(String response) {
        if (BankBusinessConfig.isPreCloud()) {
            return response;
        }
        try {
            // Decoding must come before parsing because the response arrives URL-encoded; it uses
            // the same request charset as the XML parse below.
            response = URLDecoder.decode(response, RequestContextUtils.getCharset());
            logger.info("响应数据：" + response);
            response = response.replace("<![CDATA", "<![CDATA[");
            Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
            Element SIGN = JDomUtils.getChildElement(root, "SIGN");
            String SINFO = JDomUtils.getChildText(SIGN, "SINFO");
            String msg = JDomUtils.getChildText(root, "MESSAGE");
            if (!SM2Util.Verify(msg, SINFO)) {
                throw EBExceiptionUtil.serviceException("SM2Verify error");
            }
            return msg;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
