/*
 * Reads the head of a bank reply: the COMMHEAD's RETCODE and RETMSG under MESSAGE.
 */
package kd.ebg.aqap.banks.gdb.hk.service;

import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Parser {
    public static BankResponse parserHeadXml(Element root) {
        Element commhead = JDomUtils.getChildElement(JDomUtils.getChildElement(root, "MESSAGE"), "COMMHEAD");
        BankResponse bankResponse = new BankResponse();
        bankResponse.setResponseCode(JDomUtils.getChildText(commhead, "RETCODE"));
        bankResponse.setResponseMessage(JDomUtils.getChildText(commhead, "RETMSG"));
        return bankResponse;
    }
}
