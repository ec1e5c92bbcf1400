/*
 * Runs each job end to end through ExampleHost against a StandInBank that is started on free
 * loopback ports before every test and stopped after it. A keystore for the bank's HTTPS port is
 * made once with the JDK's keytool in a temporary directory. The bank is also given that directory
 * as keysDir, and the host's private_key and public_key files point into it. Host settings come
 * from the example properties files, with the exchange port and key paths replaced and any
 * overrides applied last.
 */
package kd.ebg.aqap.banks.gdb.hk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import bank.StandInBank;
import host.ExampleHost;
import kd.ebg.aqap.banks.gdb.hk.service.payment.PretreatmentImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, through the example host against the stand-in bank on a free loopback port. */
class JobsTest {
    private static final String HKD_ACC = "801000012345";
    @TempDir
    static Path keys;
    private StandInBank bank;

    @BeforeAll
    static void makeKeystore() throws Exception {
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "bank", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.resolve("bank.p12").toString(), "-storepass", "changeit")
                .inheritIO().start();
        // A non-zero keytool exit fails the setup, so no test runs without the keystore.
        assertEquals(0, keytool.waitFor());
    }

    @BeforeEach
    void startBank() throws Exception {
        Properties settings = load("stubs/bank/bank.properties");
        // Port 0 for both listeners lets the system pick free ports; the real ones come back from
        // bank.port() and bank.httpsPort().
        settings.setProperty("port", "0");
        settings.setProperty("keysDir", keys.toString());
        settings.setProperty("httpsPort", "0");
        settings.setProperty("keystore", keys.resolve("bank.p12").toString());
        bank = StandInBank.start(settings);
    }

    @AfterEach
    void stopBank() {
        bank.stop();
    }

    private ExampleHost host(String file, String... overrides) throws Exception {
        Properties settings = load("example/" + file);
        settings.setProperty("exchangePort", String.valueOf(bank.port()));
        settings.setProperty("private_key", keys.resolve("customer-private.key").toString());
        settings.setProperty("public_key", keys.resolve("bank-public.key").toString());
        // Overrides come in name, value pairs and are applied last, so they win over both the file
        // and the port and key paths set above.
        for (int i = 0; i < overrides.length; i += 2) {
            settings.setProperty(overrides[i], overrides[i + 1]);
        }
        return new ExampleHost(settings);
    }

    private static Properties load(String file) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private static LocalDate day(int dayOfMonth) {
        return LocalDate.of(2026, 12, dayOfMonth);
    }

    @Test
    void metadataDescribesTheBankVersion() {
        GDBHKMetaDataImpl meta = new GDBHKMetaDataImpl();
        meta.baseConfigInit();
        meta.metaDataInit();
        // The login fields come in the order the host walks them. private_key has type PGP_CONFIG,
        // and public_key is shown depending on another field's value.
        assertEquals("GDB_HK", meta.getBankVersionID());
        assertEquals(meta.getBankVersionID(), meta.getPropertyConfig().getBankVersionID());
        List<BankLoginConfig> login = meta.getBankLoginConfig();
        assertEquals(List.of("CUST_NO", "OPERATOR", "PASSWORD", "CLOUD_TYPE", "private_key", "public_key"), keys(login));
        assertEquals("PGP_CONFIG", login.get(4).getType());
        assertEquals("!前置机模式", login.get(5).getShowByFieldAndVal().val());
        List<BankLoginConfig> front = meta.getBankFrontConfig();
        assertEquals(List.of("exchangeIp", "exchangePort", "exchangeProtocol", "exchangeUri", "charset"), keys(front));
        assertEquals("HTTPS", front.get(2).getDefaultValue());
        assertEquals("GBK", front.get(4).getDefaultValue());
        assertEquals(List.of("CLOUD_TYPE", "gdb_hk_detail_select", "accNoType"), meta.getPropertyConfig()
                .getAllPropertyConfigItems().stream().map(item -> item.getKey()).collect(Collectors.toList()));
        assertTrue(meta.getBizImplClasses().contains(PretreatmentImpl.class));
        // The rule's key order, accNo then ONLYCODE then TRANAMT, is the order in which the host
        // joins the parts of each detail key.
        assertEquals(List.of("accNo", "ONLYCODE", "TRANAMT"), List.copyOf(meta.getDetailUniqueRule().keySet()));
    }

    private static List<String> keys(List<BankLoginConfig> fields) {
        return fields.stream().map(field -> field.getKey().getBankConfigId()).collect(Collectors.toList());
    }

    @Test
    void balanceOfAnOrdinaryAccount() throws Exception {
        BalanceInfo balance = host("pre-http.properties").balance(HKD_ACC, "HKD").get(0);
        assertEquals(new BigDecimal("1250000.00"), balance.getCurrentBalance());
        assertEquals(new BigDecimal("1200000.00"), balance.getAvailableBalance());
        assertEquals("HKD", balance.getBankCurrency());
    }

    @Test
    void balanceOfAFixedAccountUses2070() throws Exception {
        BalanceInfo balance = host("pre-http.properties").balance("802000011111", "HKD").get(0);
        assertEquals(new BigDecimal("500000.00"), balance.getCurrentBalance());
        // A fixed account's reply gives no available balance.
        assertNull(balance.getAvailableBalance());
    }

    @Test
    void detailsOfADateRangeWith0024() throws Exception {
        ExampleHost host = host("pre-http.properties");
        List<DetailInfo> details = List.copyOf(host.detail(HKD_ACC, "HKD", day(1), day(3)).values());
        // Nine records come back over three days. A later range with no records gives an empty
        // map, not an error.
        assertEquals(9, details.size());
        assertCreditThenDebit(details);
        assertEquals("深圳华南电子有限公司", details.get(1).getOppAccName());
        assertTrue(host.detail(HKD_ACC, "HKD", day(20), day(21)).isEmpty());
    }

    /** The first two records of 1 December: a credit at 09:15:02, then a debit at 10:30:44. */
    private static void assertCreditThenDebit(List<DetailInfo> details) {
        assertEquals(new BigDecimal("150000.00"), details.get(0).getCreditAmount());
        assertEquals(LocalDateTime.of(2026, 12, 1, 9, 15, 2), details.get(0).getTransTime());
        assertEquals(new BigDecimal("23500.50"), details.get(1).getDebitAmount());
        assertEquals(LocalDateTime.of(2026, 12, 1, 10, 30, 44), details.get(1).getTransTime());
    }

    @Test
    void pagedDetailsWith0132() throws Exception {
        Map<String, DetailInfo> details = host("pre-http.properties", "gdb_hk_detail_select", "0132")
                .detail(HKD_ACC, "HKD", day(1), day(10));
        // The paged service yields 25 distinct records over ten days. The first key begins with
        // the account number because accNo is the first rule field.
        assertEquals(25, details.size());
        assertTrue(details.keySet().iterator().next().startsWith(HKD_ACC + "|"));
        assertCreditThenDebit(List.copyOf(details.values()));
    }

    @Test
    void fpsPaymentAndItsStatus() throws Exception {
        ExampleHost host = host("pre-http.properties");
        PaymentInfo payment = host.pay(ExampleHost.readPayment("example/fps-payment.json"));
        assertEquals(PaymentState.SUBMITED, payment.getPaymentState());
        assertEquals(PaymentState.SUCCESS, host.query(payment).getPaymentState());
        // After the successful payment the balance falls from 1250000.00 to 1248499.88, a drop of
        // 1500.12.
        assertEquals(new BigDecimal("1248499.88"), host.balance(HKD_ACC, "HKD").get(0).getCurrentBalance());

        // A second payment from the same file gets its own sequence id from pay. Its raised amount
        // makes the query report FAIL with a non-empty message.
        PaymentInfo tooLarge = ExampleHost.readPayment("example/fps-payment.json");
        tooLarge.setActualAmount(new BigDecimal("9999999"));
        host.pay(tooLarge);
        assertEquals(PaymentState.FAIL, host.query(tooLarge).getPaymentState());
        assertFalse(tooLarge.getResponseMessage().isEmpty());
    }

    @Test
    void overseasPaymentAndItsStatus() throws Exception {
        ExampleHost host = host("pre-http.properties");
        PaymentInfo payment = host.pay(ExampleHost.readPayment("example/overseas-payment.json"));
        assertEquals(PaymentState.SUBMITED, payment.getPaymentState());
        assertEquals(PaymentState.SUCCESS, host.query(payment).getPaymentState());
        assertEquals(new BigDecimal("82499.50"), host.balance("801000067890", "USD").get(0).getCurrentBalance());
    }

    /** The bank takes only the cgb_data form over HTTP (the other PRE tests) and only raw XML over HTTPS. */
    @Test
    void frontMachineModeSendsRawXmlOverHttpsAndChecksThePassword() throws Exception {
        // The HTTPS port is trusted through the generated PKCS12 file, which holds the bank's
        // certificate.
        ExampleHost overHttps = host("pre-https.properties", "exchangePort", String.valueOf(bank.httpsPort()),
                "trustStore", keys.resolve("bank.p12").toString());
        assertEquals(new BigDecimal("1250000.00"), overHttps.balance(HKD_ACC, "HKD").get(0).getCurrentBalance());
        // A wrong PASSWORD over HTTP makes balance throw with 001 in the message.
        ExampleHost host = host("pre-http.properties", "PASSWORD", "wrong");
        EBServiceException error = assertThrows(EBServiceException.class, () -> host.balance(HKD_ACC, "HKD"));
        assertTrue(error.getMessage().contains("001"), error.getMessage());
    }

    @Test
    void normalModeSignsBothWays() throws Exception {
        ExampleHost host = host("normal.properties");
        // In NORMAL mode, requests are signed with the customer key and replies are checked with
        // the bank key. Balance, 25 details and an FPS submit all succeed under that signing.
        assertEquals(new BigDecimal("1250000.00"), host.balance(HKD_ACC, "HKD").get(0).getCurrentBalance());
        assertEquals(25, host.detail(HKD_ACC, "HKD", day(1), day(10)).size());
        assertEquals(PaymentState.SUBMITED, host.pay(ExampleHost.readPayment("example/fps-payment.json")).getPaymentState());
    }
}
