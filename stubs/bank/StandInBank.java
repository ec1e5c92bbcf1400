/*
 * StandInBank: a STAND-IN for the bank, NOT the real bank.
 *
 * The real bank (a Hong Kong bank's corporate XML interface) cannot be reached here, so this small
 * server plays its part for local runs and tests. It keeps all state in memory, seeds it from a
 * properties file (see bank.properties) and computes every answer; nothing is canned.
 *
 * Two POST paths, served on HTTP and (when a keystore exists) HTTPS:
 *   /CGBClient_mo/BankAction        PRE (front-machine) mode: raw XML or form field cgb_data=<urlencoded XML>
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
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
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
    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters SM2 = new ECDomainParameters(CURVE);
    private static final String[] KEY_FILES = {"customer-private.key", "customer-public.key", "bank-private.key", "bank-public.key"};

    /** One account; balances change with transfers. */
    private static final class Account {
        final String no, currency;
        final boolean fixed;
        BigDecimal balance, available;
        final List<Tx> txs = new ArrayList<>();
        Account(String no, String currency, BigDecimal balance, BigDecimal available, boolean fixed) {
            this.no = no; this.currency = currency; this.balance = balance; this.available = available; this.fixed = fixed;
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
        BankError(String code, String message) { super(message); this.code = code; }
    }

    private final String customer, operator, password;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Transfer> transfers = new HashMap<>();
    private int txCounter;
    private ECPublicKeyParameters customerPublic;
    private ECPrivateKeyParameters bankPrivate;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    // ------------------------------------------------------------------ start / stop

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: bank.StandInBank <settings.properties>");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(args[0]), UTF_8)) {
            settings.load(r);
        }
        start(settings); // the HTTP server threads keep the JVM running
    }

    public static StandInBank start(Properties settings) throws Exception {
        StandInBank bank = new StandInBank(settings);
        bank.listen(settings);
        return bank;
    }

    public int port() { return http.getAddress().getPort(); }

    public int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
    }

    private StandInBank(Properties s) throws Exception {
        customer = s.getProperty("customer", "").trim();
        operator = s.getProperty("operator", "").trim();
        password = s.getProperty("password", "").trim();
        seed(s);
        loadKeys(Path.of(s.getProperty("keysDir", "target/keys")));
    }

    private void listen(Properties s) throws Exception {
        String host = s.getProperty("host", "127.0.0.1").trim();
        pool = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(s.getProperty("port", "8090").trim())), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
        System.out.println("StandInBank (a stand-in, not the real bank) HTTP on http://" + host + ":" + port());

        Path keystore = Path.of(s.getProperty("keystore", "target/bank.p12").trim());
        if (!Files.exists(keystore)) {
            System.out.println("StandInBank HTTPS is off: keystore " + keystore.toAbsolutePath() + " not found");
            return;
        }
        char[] pw = s.getProperty("keystorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(host, Integer.parseInt(s.getProperty("httpsPort", "8443").trim())), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.setExecutor(pool);
        https.start();
        System.out.println("StandInBank HTTPS on https://" + host + ":" + httpsPort());
    }

    // ------------------------------------------------------------------ seed and keys

    private void seed(Properties s) {
        for (String key : new TreeSet<>(s.stringPropertyNames())) {
            if (!key.startsWith("account.")) continue;
            String[] f = s.getProperty(key).split(",");
            if (f.length != 4) throw new IllegalArgumentException("bad seed line " + key);
            String no = key.substring("account.".length());
            accounts.put(no, new Account(no, f[0].trim(), money(f[1]), money(f[2]), "fixed".equalsIgnoreCase(f[3].trim())));
        }
        // tx.<n> in numeric order, grouped by account
        List<String> txKeys = new ArrayList<>();
        for (String key : s.stringPropertyNames()) if (key.startsWith("tx.")) txKeys.add(key);
        txKeys.sort(Comparator.comparingInt(k -> Integer.parseInt(k.substring(3))));
        Map<Account, List<String[]>> raw = new LinkedHashMap<>();
        for (String key : txKeys) {
            String[] f = s.getProperty(key).split("\\|", -1);
            Account a = f.length == 9 ? accounts.get(f[0].trim()) : null;
            if (a == null) throw new IllegalArgumentException("bad seed line " + key);
            raw.computeIfAbsent(a, x -> new ArrayList<>()).add(f);
        }
        // replay from an opening balance chosen so that the last balance equals the seeded balance
        for (Map.Entry<Account, List<String[]>> e : raw.entrySet()) {
            Account a = e.getKey();
            List<String[]> list = e.getValue();
            list.sort(Comparator.comparing(f -> f[1].trim() + f[2].trim()));
            BigDecimal running = a.balance;
            for (String[] f : list) running = running.subtract(signed(f[3].trim(), money(f[4])));
            for (String[] f : list) {
                BigDecimal amount = money(f[4]);
                running = running.add(signed(f[3].trim(), amount));
                a.txs.add(new Tx(f[1].trim(), f[2].trim(), f[3].trim(), amount, running,
                        f[5].trim(), f[6].trim(), f[7].trim(), f[8].trim(), nextOnlyCode()));
            }
        }
    }

    private void loadKeys(Path dir) throws Exception {
        boolean all = Arrays.stream(KEY_FILES).allMatch(n -> Files.exists(dir.resolve(n)));
        if (!all) {
            Files.createDirectories(dir);
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
            gen.initialize(new ECGenParameterSpec("sm2p256v1"), new SecureRandom());
            KeyPair cust = gen.generateKeyPair(), bank = gen.generateKeyPair();
            byte[][] der = {cust.getPrivate().getEncoded(), cust.getPublic().getEncoded(),
                    bank.getPrivate().getEncoded(), bank.getPublic().getEncoded()};
            for (int i = 0; i < KEY_FILES.length; i++) {
                Files.writeString(dir.resolve(KEY_FILES[i]), Base64.getEncoder().encodeToString(der[i]), US_ASCII);
            }
            System.out.println("StandInBank generated new SM2 key pairs in " + dir.toAbsolutePath());
        }
        byte[] pub = readKey(dir.resolve("customer-public.key"));
        customerPublic = new ECPublicKeyParameters(
                CURVE.getCurve().decodePoint(SubjectPublicKeyInfo.getInstance(pub).getPublicKeyData().getBytes()), SM2);
        byte[] priv = readKey(dir.resolve("bank-private.key"));
        bankPrivate = new ECPrivateKeyParameters(
                ECPrivateKey.getInstance(PrivateKeyInfo.getInstance(priv).parsePrivateKey()).getKey(), SM2);
    }

    private static byte[] readKey(Path p) throws IOException {
        return Base64.getDecoder().decode(Files.readString(p, US_ASCII).replaceAll("\\s", ""));
    }

    // ------------------------------------------------------------------ HTTP

    private record Answer(byte[] body, String contentType, Document reply) {}

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (!"POST".equals(ex.getRequestMethod()) || !(PRE_PATH.equals(path) || NORMAL_PATH.equals(path))) {
                System.out.println("bank " + ex.getRequestMethod() + " " + path + " -> 404");
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] in = ex.getRequestBody().readAllBytes();
            Answer a = PRE_PATH.equals(path) ? pre(in) : normal(in);
            Element head = a.reply.getRootElement().getChild("MESSAGE").getChild("COMMHEAD");
            System.out.println("bank " + path + " TRANCODE=" + text(head, "TRANCODE") + " RETCODE=" + text(head, "RETCODE"));
            ex.getResponseHeaders().set("Content-Type", a.contentType);
            ex.sendResponseHeaders(200, a.body.length);
            ex.getResponseBody().write(a.body);
        } catch (Exception e) {
            System.out.println("bank " + path + " failed: " + e);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** PRE mode: body is the request XML, or a form whose cgb_data field holds it. */
    private Answer pre(byte[] in) throws JDOMException, IOException {
        byte[] xml = in.length > 0 && in[0] == '<' ? in : formField(in, "cgb_data");
        Charset cs = declaredCharset(xml);
        Document reply = transact(parse(xml), true);
        byte[] body = writer(cs).outputString(reply).getBytes(cs);
        return new Answer(body, "text/xml; charset=" + cs.name(), reply);
    }

    /** NORMAL mode: FORM_DATA=<envelope with SM2 signature over the inner request>. */
    private Answer normal(byte[] in) throws JDOMException, IOException {
        byte[] prefix = "FORM_DATA=".getBytes(US_ASCII);
        byte[] xml = startsWith(in, prefix) ? Arrays.copyOfRange(in, prefix.length, in.length) : in;
        Charset cs = declaredCharset(xml);
        Element env = parse(xml).getRootElement();
        Element sign = env.getChild("SIGN");
        String message = env.getChildText("MESSAGE");
        Document req = new SAXBuilder().build(new StringReader(message));
        Document reply;
        if (!customer.equals(text(sign, "CSTID"))) {
            reply = reply(req, "001", "客户号错误", null);
        } else if (!verify(message, text(sign, "SINFO"))) {
            reply = reply(req, "002", "签名验证失败", null);
        } else {
            reply = transact(req, false);
        }
        String replyText = writer(cs).outputString(reply);
        Element signOut = new Element("SIGN").addContent(List.of(el("DTYPE", "0"), el("CSTID", customer), el("CERTNO", ""),
                el("SVERSION", "3"), el("SMETH", "SM2256"), el("SINFO", sign(replyText))));
        Document envelope = new Document(new Element("BEDC").addContent(signOut).addContent(el("MESSAGE", replyText)));
        String body = URLEncoder.encode(writer(cs).outputString(envelope), cs);
        return new Answer(body.getBytes(US_ASCII), "text/plain; charset=" + cs.name(), reply);
    }

    // ------------------------------------------------------------------ transactions

    private Document transact(Document req, boolean pre) {
        Element msg = req.getRootElement().getChild("MESSAGE");
        Element head = msg.getChild("COMMHEAD");
        Element body = msg.getChild("BODY");
        String code = text(head, "TRANCODE");
        try {
            if (!customer.equals(text(head, "CIFMASTER"))) throw new BankError("001", "客户号错误");
            if (!operator.equals(text(head, "ENTUSERID"))) throw new BankError("001", "操作员错误");
            if (pre && !password.equals(text(head, "PASSWORD"))) throw new BankError("001", "登录密码错误");
            Element out;
            synchronized (this) {
                out = switch (code) {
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
            }
            return reply(req, "000", "交易成功", out);
        } catch (BankError e) {
            return reply(req, e.code, e.getMessage(), null);
        }
    }

    private Element balance(Element b) throws BankError {
        Account a = account(text(b, "ACCOUNT"), text(b, "CURRTYPE"));
        return body(el("ACCOUNT", a.no), el("CURRTYPE", a.currency),
                el("BALANCE", show(a.balance)), el("OKBALANCE", show(a.available)));
    }

    private Element fixedBalance(Element b) throws BankError {
        Account a = account(text(b, "ACCOUNT"), text(b, "CURRENCY"));
        if (!a.fixed) throw new BankError("003", "非定期账户: " + a.no);
        return body(el("ACCOUNT", a.no), el("CURRENCY", a.currency), el("BALANCE", show(a.balance)));
    }

    private Element details(Element b, boolean paged) throws BankError {
        Account a = account(text(b, "ACCOUNT"), text(b, "CURRTYPE"));
        String from = text(b, "BEGINDATE"), to = text(b, "ENDDATE");
        List<Tx> hits = a.txs.stream()
                .filter(t -> t.date.compareTo(from) >= 0 && t.date.compareTo(to) <= 0)
                .sorted(Comparator.comparing(t -> t.date + t.time))
                .toList();
        if (hits.isEmpty()) throw new BankError("251", "查询期间内无交易记录");
        Element out = new Element("BODY");
        String lastPage = null;
        if (paged) {
            int size = Integer.parseInt(text(b, "PAGESIZE")), page = Integer.parseInt(text(b, "PAGENO"));
            int pages = (hits.size() + size - 1) / size;
            if (page > pages) return out.addContent(el("ERRORCODE", "EBBP1012"));
            hits = hits.subList((page - 1) * size, Math.min(hits.size(), page * size));
            lastPage = page == pages ? "Y" : "N";
        }
        Element records = new Element("RECORDS");
        for (Tx t : hits) {
            records.addContent(new Element("RECORD").addContent(List.of(
                    el("DEALDATE", t.date), el("DEALTIME", t.time), el("LOANSIGN", t.sign),
                    el("TRANAMT", show(t.amount)), el("BALANCEAMT", show(t.balanceAfter)),
                    el("RCVACCNO", t.rcvAccNo), el("RCVACCNAME", t.rcvAccName), el("DEALBRANCH", t.dealBranch),
                    el("POSTSCRIPT", t.postscript), el("ONLYCODE", t.onlyCode))));
        }
        out.addContent(records);
        if (lastPage != null) out.addContent(el("LASTPAGE", lastPage));
        return out;
    }

    /** 2063 (FPS) and 0012 (overseas): accepted always, recorded as success or failure under ENTSEQNO. */
    private Element transfer(Element head, Element b, String kind) throws BankError {
        String seq = text(head, "ENTSEQNO");
        if (transfers.containsKey(seq)) throw new BankError("004", "流水号重复: " + seq);
        boolean fps = kind.equals("FPS");
        String currency = text(b, fps ? "REMITCUR" : "PAYCURRTYPE");
        String branch = fps ? text(b, "PAYEEBANK")
                : !text(b, "SKHSWIFTCODE").isEmpty() ? text(b, "SKHSWIFTCODE") : text(b, "RECVBANKNAME");
        Account a = accounts.get(text(b, "PAYACC"));
        BigDecimal amount = money(text(b, "REMITAMOUNT"));
        LocalDateTime now = LocalDateTime.now();
        String reason = "";
        if (a == null) reason = "付款账号不存在";
        else if (!a.currency.equalsIgnoreCase(currency)) reason = "币种与付款账户不符";
        else if (amount.compareTo(a.available) > 0) reason = "余额不足";
        else {
            a.balance = a.balance.subtract(amount);
            a.available = a.available.subtract(amount);
            a.txs.add(new Tx(DATE.format(now), TIME.format(now), "-", amount, a.balance, text(b, "BENEFCORPACCT"),
                    text(b, "BENEFCORPNAME"), branch, text(b, "REMITMEMO"), nextOnlyCode()));
        }
        transfers.put(seq, new Transfer(kind, DATE.format(now), reason.isEmpty(), reason));
        return body(el("ENTSEQNO", seq));
    }

    private Element fpsStatus(Element b) throws BankError {
        String seq = text(b, "ORIGENTSEQNO"), from = text(b, "STARTRANSDATE"), to = text(b, "ENDTRANSDATE");
        Transfer t = transfers.get(seq);
        if (t == null || !t.kind.equals("FPS") || (!from.isEmpty() && t.date.compareTo(from) < 0)
                || (!to.isEmpty() && t.date.compareTo(to) > 0)) {
            throw new BankError("005", "未找到该笔转账: " + seq);
        }
        return body(el("ORIGENTSEQNO", seq), el("TRANSTATUS", t.ok ? "1" : "2"), el("SHOWERRORMSG", t.reason));
    }

    private Element overseasStatus(Element b) throws BankError {
        String seq = text(b, "ORIGENTSEQNO");
        Transfer t = transfers.get(seq);
        if (t == null || !t.kind.equals("OVRS") || !t.date.equals(text(b, "ORIGENTDATE"))) {
            throw new BankError("005", "未找到该笔转账: " + seq);
        }
        return body(el("ORIGENTSEQNO", seq), el("HOSTSTATUS", t.ok ? "0" : "1"), el("ERRORR", t.reason));
    }

    private Account account(String no, String currency) throws BankError {
        Account a = accounts.get(no);
        if (a == null) throw new BankError("003", "账号不存在: " + no);
        if (!a.currency.equalsIgnoreCase(currency)) throw new BankError("003", "币种与账户不符: " + currency);
        return a;
    }

    private String nextOnlyCode() {
        return String.format("T%06d", ++txCounter);
    }

    // ------------------------------------------------------------------ reply building

    /** The reply: COMMHEAD echoing the request's head plus RETCODE/RETMSG; BODY only on success. */
    private static Document reply(Document req, String code, String msg, Element body) {
        Element msgIn = req == null ? null : req.getRootElement().getChild("MESSAGE");
        Element headIn = msgIn == null ? null : msgIn.getChild("COMMHEAD");
        Element head = new Element("COMMHEAD");
        for (String n : new String[]{"TRANCODE", "CIFMASTER", "ENTSEQNO", "TRANDATE", "TRANTIME"}) {
            head.addContent(el(n, text(headIn, n)));
        }
        head.addContent(el("RETCODE", code)).addContent(el("RETMSG", msg));
        Element message = new Element("MESSAGE").addContent(head);
        if (body != null) message.addContent(body);
        return new Document(new Element("BEDC").addContent(message));
    }

    private static Element body(Element... children) {
        return new Element("BODY").addContent(List.of(children));
    }

    private static Element el(String name, String text) {
        return new Element(name).setText(text);
    }

    // ------------------------------------------------------------------ SM2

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
        if (text == null || signature.isEmpty()) return false;
        try {
            SM2Signer verifier = new SM2Signer();
            verifier.init(false, customerPublic);
            byte[] data = text.getBytes(UTF_8);
            verifier.update(data, 0, data.length);
            return verifier.verifySignature(Base64.getDecoder().decode(signature.replaceAll("\\s", "")));
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ small helpers

    private static Document parse(byte[] xml) throws JDOMException, IOException {
        return new SAXBuilder().build(new ByteArrayInputStream(xml));
    }

    /** Serializer with the given declared encoding, no indentation and no line separators. */
    private static XMLOutputter writer(Charset cs) {
        return new XMLOutputter(Format.getRawFormat().setEncoding(cs.name()).setLineSeparator(LineSeparator.NONE));
    }

    private static Charset declaredCharset(byte[] xml) {
        Matcher m = XML_ENCODING.matcher(new String(xml, 0, Math.min(xml.length, 200), ISO_8859_1));
        try {
            return m.find() ? Charset.forName(m.group(1)) : UTF_8;
        } catch (IllegalArgumentException e) {
            return UTF_8;
        }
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

    private static boolean startsWith(byte[] in, byte[] prefix) {
        return in.length >= prefix.length && Arrays.equals(in, 0, prefix.length, prefix, 0, prefix.length);
    }

    private static String text(Element parent, String name) {
        String t = parent == null ? null : parent.getChildTextTrim(name);
        return t == null ? "" : t;
    }

    private static BigDecimal money(String s) {
        return new BigDecimal(s.trim().replace(",", "")).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal signed(String sign, BigDecimal amount) {
        return "-".equals(sign) ? amount.negate() : amount;
    }

    private static String show(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
