/*
 * Unit checks of the balance and detail services' pack and parse, run against replies that
 * TestSupport.reply builds from a return code and a body. Each test starts from a PRE-mode context
 * with ACC1 marked normal and FIX1 marked fixed, the account type the balance service reads to
 * choose its transaction. The detail tests cover which of DetailImpl and DetailPageImpl claims a
 * request, and which replies give an empty list and which throw. They also cover how LOANSIGN and
 * the date fields map onto a DetailInfo, and how DetailPageImpl's page counter and last-page flag
 * move.
 */
package kd.ebg.aqap.banks.gdb.hk;

import static kd.ebg.aqap.banks.gdb.hk.TestSupport.reply;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import kd.ebg.aqap.banks.gdb.hk.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.gdb.hk.service.detail.DetailImpl;
import kd.ebg.aqap.banks.gdb.hk.service.detail.DetailPageImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.model.bank.BankAcnt;

import org.jdom2.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Balance return-code handling and fixed accounts; detail service choice, empty outcomes, record mapping and paging. */
class BalanceAndDetailRulesTest {
    private static final BankBalanceRequest BALANCE = new BankBalanceRequest(new BankAcnt("ACC1"), "HKD");
    private static final BankBalanceRequest FIXED = new BankBalanceRequest(new BankAcnt("FIX1"), "USD");
    private static final BankDetailRequest DETAIL = new BankDetailRequest(new BankAcnt("ACC1"), "HKD",
            LocalDate.of(2024, 3, 1), LocalDate.of(2024, 3, 2));
    /**
     * A success reply whose body carries ERRORCODE EBBP1012 is treated as an empty result by both
     * detail services.
     */
    private static final String EMPTY_PAGE = "<ERRORCODE>EBBP1012</ERRORCODE>";

    @BeforeEach
    void setUp() {
        TestSupport.context("PRE");
        BankPropertyConfig.setAccNoType("ACC1", "normal");
        BankPropertyConfig.setAccNoType("FIX1", "fixed");
    }

    @Test
    void balanceRefusesNonSuccessCodeAndMissingBody() {
        TodayBalanceImpl impl = new TodayBalanceImpl();
        for (BankBalanceRequest req : List.of(BALANCE, FIXED)) {
            EBServiceException e = assertThrows(EBServiceException.class, () -> impl.parse(req, reply("305", "")));
            assertTrue(e.getMessage().contains("305"), e.getMessage());
            assertThrows(EBServiceException.class, () -> impl.parse(req, reply("000", null)));
        }
    }

    @Test
    void fixedAccountUses2070WithCurrencyAndTakesCurrencyFromRequest() {
        TodayBalanceImpl impl = new TodayBalanceImpl();
        Element message = TestSupport.message(impl.pack(FIXED));
        assertEquals("2070", message.getChild("COMMHEAD").getChildText("TRANCODE"));
        assertEquals("USD", message.getChild("BODY").getChildText("CURRENCY"));
        assertNull(message.getChild("BODY").getChild("CURRTYPE"));
        BalanceInfo info = impl.parse(FIXED, reply("000", "<BALANCE>12.50</BALANCE>")).getBalanceInfos().get(0);
        assertEquals(new BigDecimal("12.50"), info.getCurrentBalance());
        assertEquals("USD", info.getBankCurrency());
    }

    @Test
    void detailSelectMatchesExactlyOneOfTheTwoDetailServices() {
        for (String select : new String[] {"0024", "0132"}) {
            TestSupport.property("gdb_hk_detail_select", select);
            boolean paged = select.equals("0132");
            assertEquals(!paged, new DetailImpl().match(DETAIL), select);
            assertEquals(paged, new DetailPageImpl().match(DETAIL), select);
        }
    }

    @Test
    void detailNoDataSignalsGiveEmptyListAndOtherCodesThrow() {
        DetailImpl impl = new DetailImpl();
        for (String r : List.of(reply("000", EMPTY_PAGE), reply("242", null))) {
            assertTrue(impl.parse(DETAIL, r).getDetails().isEmpty(), r);
        }
        EBServiceException e = assertThrows(EBServiceException.class, () -> impl.parse(DETAIL, reply("999", null)));
        assertTrue(e.getMessage().contains("999"), e.getMessage());
        assertThrows(EBServiceException.class, () -> impl.parse(DETAIL,
                reply("000", "<RECORDS><RECORD><LOANSIGN>+</LOANSIGN><TRANAMT>1</TRANAMT></RECORD></RECORDS>")));
    }

    @Test
    void detailRecordsMapSignToSideAndMissingTimeToMidnight() {
        List<DetailInfo> details = new DetailImpl().parse(DETAIL, reply("000", "<RECORDS>"
                + "<RECORD><DEALDATE>20240301</DEALDATE><LOANSIGN>+</LOANSIGN><TRANAMT>5.10</TRANAMT></RECORD>"
                + "<RECORD><DEALDATE>20240302</DEALDATE><DEALTIME>093015</DEALTIME><LOANSIGN>-</LOANSIGN>"
                + "<TRANAMT>7.20</TRANAMT></RECORD></RECORDS>")).getDetails();
        DetailInfo credit = details.get(0);
        DetailInfo debit = details.get(1);
        assertEquals(new BigDecimal("5.10"), credit.getCreditAmount());
        assertEquals(BigDecimal.ZERO, credit.getDebitAmount());
        assertEquals(LocalDateTime.of(2024, 3, 1, 0, 0), credit.getTransTime());
        assertEquals(new BigDecimal("7.20"), debit.getDebitAmount());
        assertEquals(BigDecimal.ZERO, debit.getCreditAmount());
        assertEquals(LocalDateTime.of(2024, 3, 2, 9, 30, 15), debit.getTransTime());
    }

    @Test
    void pagedParseAdvancesUntilLastPageOrEmptyPage() {
        DetailPageImpl impl = new DetailPageImpl();
        // pack runs first, as in a real exchange, before parse moves the page counter.
        impl.pack(DETAIL);
        // LASTPAGE N moves the counter to 2 and leaves paging open; LASTPAGE Y then closes it.
        impl.parse(DETAIL, reply("000", "<LASTPAGE>N</LASTPAGE><RECORDS/>"));
        assertEquals("2", impl.getCurrentPage());
        assertFalse(impl.isLastPage());
        impl.parse(DETAIL, reply("000", "<LASTPAGE>Y</LASTPAGE><RECORDS/>"));
        assertTrue(impl.isLastPage());
        DetailPageImpl empty = new DetailPageImpl();
        // An empty page reached at page 3 ends paging without advancing the counter.
        empty.setCurrentPage("3");
        assertTrue(empty.parse(DETAIL, reply("000", EMPTY_PAGE)).getDetails().isEmpty());
        assertTrue(empty.isLastPage());
        assertEquals("3", empty.getCurrentPage());
    }

    @Test
    void pagedNonSuccessCodeEndsPaging() {
        DetailPageImpl noData = new DetailPageImpl();
        assertTrue(noData.parse(DETAIL, reply("251", null)).getDetails().isEmpty());
        assertTrue(noData.isLastPage());
        DetailPageImpl failed = new DetailPageImpl();
        assertThrows(EBServiceException.class, () -> failed.parse(DETAIL, reply("999", null)));
        assertTrue(failed.isLastPage());
    }
}
