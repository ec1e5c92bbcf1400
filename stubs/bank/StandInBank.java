/*
 * StandInBank: a STAND-IN for the bank, NOT the real bank.
 *
 * The real bank (a Hong Kong bank's corporate XML interface) cannot be reached here, so this small
 * server plays its part for local runs and tests. It keeps all state in memory, seeds it from a
 * properties file (see bank.properties) and computes every answer; nothing is canned.
 *
 * Two POST paths, served on HTTP and (when a keystore exists) HTTPS:
 *   /CGBClient_mo/BankAction        PRE (front-machine) mode: form field cgb_data=<urlencoded XML> over HTTP,
 *                                   the raw XML over HTTPS; the other shape is refused with HTTP 500
 *   /CorpEservice/CGBLHttpService   NORMAL mode: FORM_DATA=<SM2-signed envelope XML>, reply is a URL-encoded signed envelope
 *
 * Usage: java bank.StandInBank stubs/bank/bank.properties
 */
package bank;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;

public final class StandInBank {

    static final String PRE_PATH = "/CGBClient_mo/BankAction";
    static final String NORMAL_PATH = "/CorpEservice/CGBLHttpService";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    private static final Pattern XML_ENCODING = Pattern.compile("<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']");
    private static final String[] KEY_FILES = {"customer-private.key", "customer-public.key", "bank-private.key", "bank-public.key"};

    /** One account; balances change with transfers. */
    private static final class Account {
        final String number;
        final String currency;
        final boolean fixed;
        BigDecimal balance;
        BigDecimal available;
        final List<Tx> txs = new ArrayList<>();

        Account(String number, String currency, BigDecimal balance, BigDecimal available, boolean fixed) {
            this.number = number;
            this.currency = currency;
            this.balance = balance;
            this.available = available;
            this.fixed = fixed;
        }
    }

    /** One booked transaction; balanceAfter is the account balance right after it. */
    private record Tx(String date, String time, String sign, BigDecimal amount, BigDecimal balanceAfter,
                      String rcvAccNo, String rcvAccName, String dealBranch, String postscript, String onlyCode) {}

    /** A transfer request recorded under its ENTSEQNO; kind is FPS or OVRS. */
    private record Transfer(String kind, String date, boolean ok, String reason) {}

    /** A business error: becomes RETCODE/RETMSG of the reply. */
    private static final class BankError extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        BankError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A reply's bytes, and the reply XML it carries. */
    private record Answer(byte[] body, Document reply) {}

    private final String customer;
    private final String operator;
    private final String password;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Transfer> transfers = new HashMap<>();
    private int txCounter;
    private AsymmetricKeyParameter customerPublic;
    private AsymmetricKeyParameter bankPrivate;
    private HttpServer http;
    private HttpsServer https;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: bank.StandInBank <settings.properties>");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(args[0]), UTF_8)) {
            settings.load(reader);
        }
        start(settings); // the HTTP server's dispatcher thread keeps the JVM running
    }

    public static StandInBank start(Properties settings) throws Exception {
        StandInBank bank = new StandInBank(settings);
        bank.listen(settings);
        return bank;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    private StandInBank(Properties settings) throws Exception {
        customer = settings.getProperty("customer", "").trim();
        operator = settings.getProperty("operator", "").trim();
        password = settings.getProperty("password", "").trim();
        seed(settings);
        loadKeys(Path.of(settings.getProperty("keysDir", "target/keys")));
    }

    private void listen(Properties settings) throws Exception {
        String host = settings.getProperty("host", "127.0.0.1").trim();
        http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(settings.getProperty("port", "8090").trim())), 0);
        http.createContext(PRE_PATH, this::serve);
        http.createContext(NORMAL_PATH, this::serve);
        http.start();
        System.out.println("StandInBank (a stand-in, not the real bank) HTTP on http://" + host + ":" + port());

        Path keystore = Path.of(settings.getProperty("keystore", "target/bank.p12").trim());
        if (!Files.exists(keystore)) {
            System.out.println("StandInBank HTTPS is off: keystore " + keystore.toAbsolutePath() + " not found");
            return;
        }
        char[] keystorePassword = settings.getProperty("keystorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, keystorePassword);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, keystorePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(host, Integer.parseInt(settings.getProperty("httpsPort", "8443").trim())), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext(PRE_PATH, this::serve);
        https.createContext(NORMAL_PATH, this::serve);
        https.start();
        System.out.println("StandInBank HTTPS on https://" + host + ":" + httpsPort());
    }

    private void seed(Properties settings) {
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("account.")) {
                String[] fields = settings.getProperty(key).split(",");
                String number = key.substring("account.".length());
                accounts.put(number, new Account(number, fields[0].trim(), money(fields[1]), money(fields[2]),
                        "fixed".equalsIgnoreCase(fields[3].trim())));
            }
        }
        Map<Account, List<String[]>> raw = new LinkedHashMap<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("tx.")) {
                String[] fields = settings.getProperty(key).split("\\|", -1);
                raw.computeIfAbsent(accounts.get(fields[0].trim()), account -> new ArrayList<>()).add(fields);
            }
        }
        // replay in time order from an opening balance chosen so that the last balance equals the seeded balance
        for (Map.Entry<Account, List<String[]>> entry : raw.entrySet()) {
            Account account = entry.getKey();
            List<String[]> list = entry.getValue();
            list.sort(Comparator.comparing(fields -> fields[1].trim() + fields[2].trim()));
            BigDecimal running = account.balance;
            for (String[] fields : list) {
                running = running.subtract(signed(fields[3].trim(), money(fields[4])));
            }
            for (String[] fields : list) {
                BigDecimal amount = money(fields[4]);
                running = running.add(signed(fields[3].trim(), amount));
                account.txs.add(new Tx(fields[1].trim(), fields[2].trim(), fields[3].trim(), amount, running,
                        fields[5].trim(), fields[6].trim(), fields[7].trim(), fields[8].trim(), nextOnlyCode()));
            }
        }
    }

    private void loadKeys(Path dir) throws Exception {
        boolean all = Arrays.stream(KEY_FILES).allMatch(name -> Files.exists(dir.resolve(name)));
        if (!all) {
            Files.createDirectories(dir);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
            generator.initialize(new ECGenParameterSpec("sm2p256v1"), new SecureRandom());
            KeyPair customerKeys = generator.generateKeyPair();
            KeyPair bankKeys = generator.generateKeyPair();
            byte[][] der = {customerKeys.getPrivate().getEncoded(), customerKeys.getPublic().getEncoded(),
                    bankKeys.getPrivate().getEncoded(), bankKeys.getPublic().getEncoded()};
            for (int index = 0; index < KEY_FILES.length; index++) {
                Files.writeString(dir.resolve(KEY_FILES[index]), Base64.getEncoder().encodeToString(der[index]), US_ASCII);
            }
            System.out.println("StandInBank generated new SM2 key pairs in " + dir.toAbsolutePath());
        }
        customerPublic = PublicKeyFactory.createKey(readKey(dir.resolve("customer-public.key")));
        bankPrivate = PrivateKeyFactory.createKey(readKey(dir.resolve("bank-private.key")));
    }

    private static byte[] readKey(Path path) throws IOException {
        return Base64.getDecoder().decode(Files.readString(path, US_ASCII).trim());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] in = exchange.getRequestBody().readAllBytes();
            Answer answer = PRE_PATH.equals(path) ? pre(in, exchange instanceof HttpsExchange) : normal(in);
            Element head = answer.reply.getRootElement().getChild("MESSAGE").getChild("COMMHEAD");
            System.out.println("bank " + path + " TRANCODE=" + text(head, "TRANCODE") + " RETCODE=" + text(head, "RETCODE"));
            exchange.sendResponseHeaders(200, answer.body.length);
            exchange.getResponseBody().write(answer.body);
        } catch (Exception e) {
            System.out.println("bank " + path + " failed: " + e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** PRE mode: over HTTPS the body is the request XML, over HTTP a form whose cgb_data field holds it. */
    private Answer pre(byte[] in, boolean tls) throws JDOMException, IOException {
        byte[] xml = tls ? in : formField(in, "cgb_data");
        Charset charset = declaredCharset(xml);
        Document reply = transact(parse(xml), true);
        return new Answer(writer(charset).outputString(reply).getBytes(charset), reply);
    }

    /** NORMAL mode: FORM_DATA=<envelope with SM2 signature over the inner request>. */
    private Answer normal(byte[] in) throws JDOMException, IOException {
        byte[] xml = Arrays.copyOfRange(in, "FORM_DATA=".length(), in.length);
        Charset charset = declaredCharset(xml);
        Element envelopeIn = parse(xml).getRootElement();
        Element sign = envelopeIn.getChild("SIGN");
        String message = envelopeIn.getChildText("MESSAGE");
        Document request = new SAXBuilder().build(new StringReader(message));
        Document reply;
        if (!customer.equals(text(sign, "CSTID"))) {
            reply = reply(request, "001", "客户号错误", null);
        } else if (!verify(message, text(sign, "SINFO"))) {
            reply = reply(request, "002", "签名验证失败", null);
        } else {
            reply = transact(request, false);
        }
        String replyText = writer(charset).outputString(reply);
        Element signOut = new Element("SIGN").addContent(List.of(el("DTYPE", "0"), el("CSTID", customer), el("CERTNO", ""),
                el("SVERSION", "3"), el("SMETH", "SM2256"), el("SINFO", sign(replyText))));
        Document envelope = new Document(new Element("BEDC").addContent(signOut).addContent(el("MESSAGE", replyText)));
        String body = URLEncoder.encode(writer(charset).outputString(envelope), charset);
        return new Answer(body.getBytes(US_ASCII), reply);
    }

    private Document transact(Document request, boolean pre) {
        Element message = request.getRootElement().getChild("MESSAGE");
        Element head = message.getChild("COMMHEAD");
        Element body = message.getChild("BODY");
        String code = text(head, "TRANCODE");
        try {
            if (!customer.equals(text(head, "CIFMASTER"))) {
                throw new BankError("001", "客户号错误");
            }
            if (!operator.equals(text(head, "ENTUSERID"))) {
                throw new BankError("001", "操作员错误");
            }
            if (pre && !password.equals(text(head, "PASSWORD"))) {
                throw new BankError("001", "登录密码错误");
            }
            Element out = switch (code) {
                case "0001" -> balance(body);
                case "2070" -> fixedBalance(body);
                case "0024" -> details(body, false);
                case "0132" -> details(body, true);
                case "2063" -> transfer(head, body, "FPS");
                case "0012" -> transfer(head, body, "OVRS");
                case "2065" -> fpsStatus(body);
                case "1004" -> overseasStatus(body);
                default -> throw new BankError("009", "不支持的交易码: " + code);
            };
            return reply(request, "000", "交易成功", out);
        } catch (BankError e) {
            return reply(request, e.code, e.getMessage(), null);
        }
    }

    private Element balance(Element body) throws BankError {
        Account account = account(text(body, "ACCOUNT"));
        return body(el("ACCOUNT", account.number), el("CURRTYPE", account.currency),
                el("BALANCE", show(account.balance)), el("OKBALANCE", show(account.available)));
    }

    private Element fixedBalance(Element body) throws BankError {
        Account account = account(text(body, "ACCOUNT"));
        if (!account.fixed) {
            throw new BankError("003", "非定期账户: " + account.number);
        }
        return body(el("ACCOUNT", account.number), el("CURRENCY", account.currency), el("BALANCE", show(account.balance)));
    }

    private Element details(Element body, boolean paged) throws BankError {
        Account account = account(text(body, "ACCOUNT"));
        String from = text(body, "BEGINDATE");
        String to = text(body, "ENDDATE");
        List<Tx> hits = account.txs.stream()
                .filter(tx -> tx.date.compareTo(from) >= 0 && tx.date.compareTo(to) <= 0)
                .sorted(Comparator.comparing(tx -> tx.date + tx.time))
                .toList();
        if (hits.isEmpty()) {
            throw new BankError("251", "查询期间内无交易记录");
        }
        Element out = new Element("BODY");
        String lastPage = null;
        if (paged) {
            int size = Integer.parseInt(text(body, "PAGESIZE"));
            int page = Integer.parseInt(text(body, "PAGENO"));
            int pages = (hits.size() + size - 1) / size;
            if (page > pages) {
                return out.addContent(el("ERRORCODE", "EBBP1012"));
            }
            hits = hits.subList((page - 1) * size, Math.min(hits.size(), page * size));
            lastPage = page == pages ? "Y" : "N";
        }
        Element records = new Element("RECORDS");
        for (Tx tx : hits) {
            records.addContent(new Element("RECORD").addContent(List.of(
                    el("DEALDATE", tx.date), el("DEALTIME", tx.time), el("LOANSIGN", tx.sign),
                    el("TRANAMT", show(tx.amount)), el("BALANCEAMT", show(tx.balanceAfter)),
                    el("RCVACCNO", tx.rcvAccNo), el("RCVACCNAME", tx.rcvAccName), el("DEALBRANCH", tx.dealBranch),
                    el("POSTSCRIPT", tx.postscript), el("ONLYCODE", tx.onlyCode))));
        }
        out.addContent(records);
        if (lastPage != null) {
            out.addContent(el("LASTPAGE", lastPage));
        }
        return out;
    }

    /** 2063 (FPS) and 0012 (overseas): accepted always, recorded as success or failure under ENTSEQNO. */
    private Element transfer(Element head, Element body, String kind) throws BankError {
        String seq = text(head, "ENTSEQNO");
        if (transfers.containsKey(seq)) {
            throw new BankError("004", "流水号重复: " + seq);
        }
        String branch = kind.equals("FPS") ? text(body, "PAYEEBANK")
                : !text(body, "SKHSWIFTCODE").isEmpty() ? text(body, "SKHSWIFTCODE") : text(body, "RECVBANKNAME");
        Account account = accounts.get(text(body, "PAYACC"));
        BigDecimal amount = money(text(body, "REMITAMOUNT"));
        LocalDateTime now = LocalDateTime.now();
        String reason = "";
        if (amount.compareTo(account.available) > 0) {
            reason = "余额不足";
        } else {
            account.balance = account.balance.subtract(amount);
            account.available = account.available.subtract(amount);
            account.txs.add(new Tx(DATE.format(now), TIME.format(now), "-", amount, account.balance, text(body, "BENEFCORPACCT"),
                    text(body, "BENEFCORPNAME"), branch, text(body, "REMITMEMO"), nextOnlyCode()));
        }
        transfers.put(seq, new Transfer(kind, DATE.format(now), reason.isEmpty(), reason));
        return body(el("ENTSEQNO", seq));
    }

    private Element fpsStatus(Element body) throws BankError {
        String seq = text(body, "ORIGENTSEQNO");
        String from = text(body, "STARTRANSDATE");
        String to = text(body, "ENDTRANSDATE");
        Transfer transfer = transfers.get(seq);
        if (transfer == null || !transfer.kind.equals("FPS") || (!from.isEmpty() && transfer.date.compareTo(from) < 0)
                || (!to.isEmpty() && transfer.date.compareTo(to) > 0)) {
            throw new BankError("005", "未找到该笔转账: " + seq);
        }
        return body(el("ORIGENTSEQNO", seq), el("TRANSTATUS", transfer.ok ? "1" : "2"), el("SHOWERRORMSG", transfer.reason));
    }

    private Element overseasStatus(Element body) throws BankError {
        String seq = text(body, "ORIGENTSEQNO");
        Transfer transfer = transfers.get(seq);
        if (transfer == null || !transfer.kind.equals("OVRS") || !transfer.date.equals(text(body, "ORIGENTDATE"))) {
            throw new BankError("005", "未找到该笔转账: " + seq);
        }
        return body(el("ORIGENTSEQNO", seq), el("HOSTSTATUS", transfer.ok ? "0" : "1"), el("ERRORR", transfer.reason));
    }

    private Account account(String number) throws BankError {
        Account account = accounts.get(number);
        if (account == null) {
            throw new BankError("003", "账号不存在: " + number);
        }
        return account;
    }

    private String nextOnlyCode() {
        return String.format("T%06d", ++txCounter);
    }

    /** The reply: COMMHEAD echoing the request's head plus RETCODE/RETMSG; BODY only on success. */
    private static Document reply(Document request, String code, String retMsg, Element body) {
        Element headIn = request.getRootElement().getChild("MESSAGE").getChild("COMMHEAD");
        Element head = new Element("COMMHEAD");
        for (String name : new String[]{"TRANCODE", "CIFMASTER", "ENTSEQNO", "TRANDATE", "TRANTIME"}) {
            head.addContent(el(name, text(headIn, name)));
        }
        head.addContent(el("RETCODE", code)).addContent(el("RETMSG", retMsg));
        Element message = new Element("MESSAGE").addContent(head);
        if (body != null) {
            message.addContent(body);
        }
        return new Document(new Element("BEDC").addContent(message));
    }

    private static Element body(Element... children) {
        return new Element("BODY").addContent(List.of(children));
    }

    private static Element el(String name, String text) {
        return new Element(name).setText(text);
    }

    private String sign(String text) {
        try {
            SM2Signer signer = new SM2Signer(); // default user ID 1234567812345678, SM3, DER signature
            signer.init(true, new ParametersWithRandom(bankPrivate, new SecureRandom()));
            byte[] data = text.getBytes(UTF_8);
            signer.update(data, 0, data.length);
            return Base64.getEncoder().encodeToString(signer.generateSignature());
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean verify(String text, String signature) {
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, customerPublic);
        byte[] data = text.getBytes(UTF_8);
        verifier.update(data, 0, data.length);
        return verifier.verifySignature(Base64.getDecoder().decode(signature));
    }

    private static Document parse(byte[] xml) throws JDOMException, IOException {
        return new SAXBuilder().build(new ByteArrayInputStream(xml));
    }

    /** Serializer with the given declared encoding, no indentation and no line separators. */
    private static XMLOutputter writer(Charset charset) {
        return new XMLOutputter(Format.getRawFormat().setEncoding(charset.name()).setLineSeparator(LineSeparator.NONE));
    }

    private static Charset declaredCharset(byte[] xml) {
        Matcher matcher = XML_ENCODING.matcher(new String(xml, ISO_8859_1));
        return matcher.find() ? Charset.forName(matcher.group(1)) : UTF_8;
    }

    /** A form field percent-decoded to bytes (the encoding was done in the XML's charset). */
    private static byte[] formField(byte[] in, String name) {
        for (String pair : new String(in, ISO_8859_1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), ISO_8859_1).getBytes(ISO_8859_1);
            }
        }
        return new byte[0];
    }

    private static String text(Element parent, String name) {
        String text = parent == null ? null : parent.getChildTextTrim(name);
        return text == null ? "" : text;
    }

    private static BigDecimal money(String value) {
        return new BigDecimal(value.trim().replace(",", "")).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal signed(String sign, BigDecimal amount) {
        return "-".equals(sign) ? amount.negate() : amount;
    }

    private static String show(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
