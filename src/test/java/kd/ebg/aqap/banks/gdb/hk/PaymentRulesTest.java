/*
 * Checks how the FPS and overseas payment classes pack a payment into request XML, and how they
 * turn submit and status-query replies into a payment state. Each test starts from a default
 * PaymentInfo made by TestSupport.payment and changes one field through a Consumer. It then wraps
 * the payment in a one-payment BankPayRequest. Pack tests read the MESSAGE element back from the
 * packed text. Parse tests feed in a reply built by TestSupport.reply and read the payment's state
 * and response message.
 */
package kd.ebg.aqap.banks.gdb.hk;

import static kd.ebg.aqap.banks.gdb.hk.TestSupport.payment;
import static kd.ebg.aqap.banks.gdb.hk.TestSupport.reply;
import static kd.ebg.aqap.banks.gdb.hk.TestSupport.request;
import static kd.ebg.aqap.common.entity.biz.status.PaymentState.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.function.Consumer;

import kd.ebg.aqap.banks.gdb.hk.service.payment.fps.FPSPaymentImpl;
import kd.ebg.aqap.banks.gdb.hk.service.payment.fps.QueryFPSImpl;
import kd.ebg.aqap.banks.gdb.hk.service.payment.oversea.OVRSPaymentImpl;
import kd.ebg.aqap.banks.gdb.hk.service.payment.oversea.QueryOVRSImpl;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBServiceException;

import org.jdom2.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FPS and overseas request fields, and submit and status-query state mapping. */
class PaymentRulesTest {

    /**
     * Each test gets a new PRE-mode context. TestSupport.context also clears gdb_hk_detail_select,
     * so every test starts with that property unset.
     */
    @BeforeEach
    void setUp() {
        TestSupport.context("PRE");
    }

    /**
     * Applies the edit to a default payment, packs it with FPSPaymentImpl and returns the whole
     * MESSAGE element, so callers can read both COMMHEAD and BODY.
     */
    private static Element fpsMessage(Consumer<PaymentInfo> edit) {
        PaymentInfo p = payment();
        edit.accept(p);
        return TestSupport.message(new FPSPaymentImpl().pack(request(p)));
    }

    /**
     * Works like fpsMessage but uses OVRSPaymentImpl and returns only BODY, since the overseas
     * tests check body fields alone. An exception thrown by pack, such as for an unknown country,
     * passes straight out to the caller.
     */
    private static Element ovrsBody(Consumer<PaymentInfo> edit) {
        PaymentInfo p = payment();
        edit.accept(p);
        return TestSupport.message(new OVRSPaymentImpl().pack(request(p))).getChild("BODY");
    }

    /**
     * The default amount 100.129 is expected as 100.12, so pack must cut the third decimal;
     * rounding half up would give 100.13. An empty payee use is expected to fall back to CXBSNS,
     * while a set one such as SALARY is sent unchanged. ENTSEQNO comes from the bank detail
     * sequence ID SEQ42.
     */
    @Test
    void fpsPackTruncatesAmountDefaultsPurposeAndUsesDetailSeqId() {
        Element message = fpsMessage(p -> p.setPayeeUse(""));
        assertEquals("SEQ42", message.getChild("COMMHEAD").getChildText("ENTSEQNO"));
        assertEquals("100.12", message.getChild("BODY").getChildText("REMITAMOUNT"));
        assertEquals("CXBSNS", message.getChild("BODY").getChildText("PAYPURS"));
        assertEquals("SALARY", fpsMessage(p -> p.setPayeeUse("SALARY")).getChild("BODY").getChildText("PAYPURS"));
    }

    /**
     * Reply code 520 with no BODY is expected to leave both kinds of payment UNKNOWN rather than
     * FAIL. RETMSG (msg520, built by TestSupport.reply) is copied into the response message.
     */
    @Test
    void submitErrorReplyLeavesThePaymentUnknown() {
        PaymentInfo fps = payment();
        new FPSPaymentImpl().parse(request(fps), reply("520", null));
        PaymentInfo overseas = payment();
        new OVRSPaymentImpl().parse(request(overseas), reply("520", null));
        for (PaymentInfo p : new PaymentInfo[] {fps, overseas}) {
            assertEquals(UNKNOWN, p.getPaymentState());
            assertEquals("msg520", p.getResponseMessage());
        }
    }

    /**
     * Fee types 01 to 03 map to OUR, BEN and SHA, while 04 and null both give an empty
     * CHAREGEASSUME. Pay properties 0, 1 and 2 become letters, but 9 is expected as 3. Each
     * assertion's failure message is its input key, so a failing entry names itself.
     */
    @Test
    void overseasPackMapsFeeTypeAndPayProperty() {
        Map<String, String> fees = Map.of("01", "OUR", "02", "BEN", "03", "SHA", "04", "");
        fees.forEach((fee, expected) ->
                assertEquals(expected, ovrsBody(p -> p.setPayerFeeType(fee)).getChildText("CHAREGEASSUME"), fee));
        assertEquals("", ovrsBody(p -> p.setPayerFeeType(null)).getChildText("CHAREGEASSUME"));
        Map<String, String> types = Map.of("0", "A", "1", "P", "2", "R", "9", "3");
        types.forEach((prop, expected) ->
                assertEquals(expected, ovrsBody(p -> p.setPayProperty(prop)).getChildText("PAYTYPE"), prop));
    }

    /**
     * The country name and its two-letter code are both expected to give the numeric code 826. An
     * unknown name makes pack throw with that name in the message. The same-bank flag decides
     * which bank field is sent: when set, ISGFBANK is Y and only RECVBANKNAME appears; otherwise
     * ISGFBANK is N and only SKHSWIFTCODE appears.
     */
    @Test
    void overseasPackSendsNumericCountryAndBankFieldsBySameBankFlag() {
        for (String country : new String[] {"United Kingdom", "GB"}) {
            assertEquals("826", ovrsBody(p -> p.setAccCountry(country)).getChildText("STATE"), country);
        }
        EBServiceException unknown = assertThrows(EBServiceException.class, () -> ovrsBody(p -> p.setAccCountry("Narnia")));
        assertTrue(unknown.getMessage().contains("Narnia"), unknown.getMessage());
        Element same = ovrsBody(p -> {
            p.setSameBank(true);
            p.setIncomeBankName("GDB HK");
        });
        assertEquals("Y", same.getChildText("ISGFBANK"));
        assertEquals("GDB HK", same.getChildText("RECVBANKNAME"));
        assertNull(same.getChild("SKHSWIFTCODE"));
        Element other = ovrsBody(p -> p.setIncomeSwiftCode("HSBCHKHH"));
        assertEquals("N", other.getChildText("ISGFBANK"));
        assertEquals("HSBCHKHH", other.getChildText("SKHSWIFTCODE"));
        assertNull(other.getChild("RECVBANKNAME"));
    }

    /**
     * TRANSTATUS 0 is expected as SUBMITED, and an unlisted 7 as UNKNOWN. A 520 reply stays
     * UNKNOWN even with TRANSTATUS 1 in its body, so the return code must be checked before the
     * status.
     */
    @Test
    void fpsQueryMapsTranStatus() {
        Map<String, PaymentState> states = Map.of("0", SUBMITED, "7", UNKNOWN);
        states.forEach((status, expected) -> {
            PaymentInfo p = payment();
            new QueryFPSImpl().parse(request(p), reply("000", "<TRANSTATUS>" + status + "</TRANSTATUS>"));
            assertEquals(expected, p.getPaymentState(), status);
        });
        PaymentInfo p = payment();
        new QueryFPSImpl().parse(request(p), reply("520", "<TRANSTATUS>1</TRANSTATUS>"));
        assertEquals(UNKNOWN, p.getPaymentState());
    }

    /**
     * HOSTSTATUS 1 is expected as FAIL, with ERRORR copied into the response message, and 5 as
     * UNKNOWN. With RETCODE 520, even status 0 leaves the payment UNKNOWN.
     */
    @Test
    void overseasQueryMapsHostStatus() {
        Map<String, PaymentState> states = Map.of("1", FAIL, "5", UNKNOWN);
        states.forEach((status, expected) -> {
            PaymentInfo p = payment();
            new QueryOVRSImpl().parse(request(p), reply("000",
                    "<HOSTSTATUS>" + status + "</HOSTSTATUS><ERRORR>bad swift</ERRORR>"));
            assertEquals(expected, p.getPaymentState(), status);
            if (expected == FAIL) {
                assertEquals("bad swift", p.getResponseMessage());
            }
        });
        PaymentInfo p = payment();
        new QueryOVRSImpl().parse(request(p), reply("520", "<HOSTSTATUS>0</HOSTSTATUS>"));
        assertEquals(UNKNOWN, p.getPaymentState());
    }
}
