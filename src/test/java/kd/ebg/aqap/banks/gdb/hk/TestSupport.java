/*
 * Supplies the shared fixtures for the payment tests: a request context with fixed bank parameters
 * installed through RequestContextUtils, business-property overrides, bank replies in the XML
 * shape the parsers read, a default payment and its one-payment request. PaymentRulesTest calls
 * context before each test and then combines payment, request, message and reply.
 */
package kd.ebg.aqap.banks.gdb.hk;

import java.math.BigDecimal;
import java.util.List;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/** Shared fixtures: a fresh request context and known business-property values. */
final class TestSupport {
    private TestSupport() {
    }

    /** Fresh context (GBK, CUST_NO C001, OPERATOR OP1, PASSWORD pw); CLOUD_TYPE = cloudType, others unset. */
    static RequestContext context(String cloudType) {
        RequestContext ctx = new RequestContext();
        ctx.setBankLoginID("LOGIN1");
        ctx.setCustomId("CUST1");
        ctx.getBankParameters().putAll(java.util.Map.of("CUST_NO", "C001", "OPERATOR", "OP1", "PASSWORD", "pw",
                "charset", "GBK", "exchangeProtocol", "http", "exchangeUri", "/x"));
        RequestContextUtils.setRequestContext(ctx);
        property("CLOUD_TYPE", cloudType);
        property("gdb_hk_detail_select", null);
        return ctx;
    }

    /**
     * Sets the value on every config item whose key matches, so a key with no item changes
     * nothing.
     */
    static void property(String key, String value) {
        for (PropertyConfigItem item : new BankBusinessConfig().getAllPropertyConfigItems()) {
            if (key.equals(item.getKey())) {
                item.setCurrentValue(value);
            }
        }
    }

    /** A bank reply in PRE mode (passed through unchanged); body null means no BODY element. */
    static String reply(String retCode, String body) {
        // For example, reply("520", null) gives RETCODE 520, RETMSG msg520 and no BODY. The GBK
        // declaration matches the charset parameter put into the context.
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><BEDC><MESSAGE><COMMHEAD><RETCODE>" + retCode
                + "</RETCODE><RETMSG>msg" + retCode + "</RETMSG></COMMHEAD>"
                + (body == null ? "" : "<BODY>" + body + "</BODY>") + "</MESSAGE></BEDC>";
    }

    /** MESSAGE element of a packed PRE-mode request. */
    static Element message(String packed) {
        return JDomUtils.string2Root(packed, "GBK").getChild("MESSAGE");
    }

    /**
     * The amount 100.129 has three decimals so the tests can see how pack trims it. Fee type 01
     * and country GB are the defaults that the overseas tests override one field at a time.
     */
    static PaymentInfo payment() {
        PaymentInfo p = new PaymentInfo();
        p.setBankDetailSeqId("SEQ42");
        p.setAccNo("ACC1");
        p.setActualAmount(new BigDecimal("100.129"));
        p.setPayerFeeType("01");
        p.setAccCountry("GB");
        return p;
    }

    /**
     * Wraps the payment in a one-element list; pack and parse are only tested with a single
     * payment.
     */
    static BankPayRequest request(PaymentInfo p) {
        return new BankPayRequest(List.of(p));
    }
}
