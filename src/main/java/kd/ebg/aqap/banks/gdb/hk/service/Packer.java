/*
 * Builds the common skeleton shared by every request: a BEDC root, a MESSAGE child and a COMMHEAD
 * header filled from the transaction code, a sequence number, the current clock and the bank
 * parameters. Callers create the root, pass it to createMessageNode, add their own BODY to the
 * MESSAGE that comes back, and then serialise the root.
 */
package kd.ebg.aqap.banks.gdb.hk.service;

import java.util.Date;

import kd.ebg.aqap.banks.gdb.hk.BankBusinessConfig;
import kd.ebg.egf.common.codeless.PackerUtil.JDomExtUtils;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Packer {
    public static Element createRootNode() {
        return JDomUtils.createRoot("BEDC");
    }

    /**
     * CUST_NO and OPERATOR are read from the current request context's bank parameters. PASSWORD
     * is read and added as CDATA only in pre-cloud mode. RETCODE is always sent as 000. The method
     * returns MESSAGE rather than COMMHEAD, so the caller's BODY sits beside the header.
     */
    public static Element createMessageNode(Element root, String transCode, String seqNO) {
        Element message = JDomUtils.addChild(root, "MESSAGE");
        Element commhead = JDomUtils.addChild(message, "COMMHEAD");
        JDomUtils.addChild(commhead, "TRANCODE", transCode);
        String custNo = RequestContextUtils.getBankParameterValue("CUST_NO");
        JDomUtils.addChild(commhead, "CIFMASTER", custNo);
        JDomUtils.addChild(commhead, "ENTSEQNO", seqNO);
        JDomUtils.addChild(commhead, "TRANDATE", DateTimeUtils.format(new Date(), "yyyyMMdd"));
        JDomUtils.addChild(commhead, "TRANTIME", DateTimeUtils.format(new Date(), "HHmmss"));
        JDomUtils.addChild(commhead, "RETCODE", "000");
        String operator = RequestContextUtils.getBankParameterValue("OPERATOR");
        JDomUtils.addChild(commhead, "ENTUSERID", operator);

        if (BankBusinessConfig.isPreCloud()) {
            String password = RequestContextUtils.getBankParameterValue("PASSWORD");
            JDomExtUtils.addChildCDData(commhead, "PASSWORD", password);
        }

        return message;
    }


    /**
     * The result is the current date as yyyyMMdd followed directly by the Sequence.gen8Sequence
     * value, with no separator between them.
     */
    public static String getSeqNo() {
        String dateStr=DateTimeUtils.format(new Date(), "yyyyMMdd");
        String sequence = Sequence.gen8Sequence();
        return dateStr+sequence;
    }
}
