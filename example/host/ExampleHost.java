/*
 * The example host: it does the gateway host's part for the GDB_HK plug-in and no more. It loads
 * GDBHKMetaDataImpl, fills the request context, the business properties, the account types and the
 * key store from a settings file, takes each service from getBizImplClasses(), sends what the
 * service packs to the bank and prints what it parses.
 *
 * Usage: <settings file> meta | balance ACCNO CURRENCY | detail ACCNO CURRENCY FROM TO
 *        | pay PAYMENTFILE | query PAYMENTFILE SEQID DATE      (dates as yyyyMMdd)
 */
package host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ebg.aqap.banks.gdb.hk.GDBHKMetaDataImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IPretreatment;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.RequestContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/**
 * Drives the GDB_HK plug-in from the command line the way a gateway host would. The constructor
 * initialises GDBHKMetaDataImpl and then turns a settings file into several things: the shared
 * request context (bank parameters and uploaded keys), the business property values, the account
 * types and the JVM trust store. That comes first because every later service call reads the
 * context published through RequestContextUtils. Each job picks a service class from
 * getBizImplClasses, builds a request, and hands the service's configFactory, pack and parse to
 * exchange, which POSTs the packed text and gives the reply back to parse. run maps the second
 * argument to one job and prints the result.
 */
public class ExampleHost {
    /**
     * yyyyMMdd is used both to read command-line dates and to print the submit date that the query
     * command expects back.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;
    private final GDBHKMetaDataImpl meta = new GDBHKMetaDataImpl();

    /**
     * Settings keys are the login and front field ids, the property item keys, accType.<account>
     * entries, and trustStore with trustStorePassword. Any field or item without a setting takes
     * its declared default.
     */
    public ExampleHost(Properties settings) throws Exception {
        // Both init calls run before any config list is read, since the login, front and property
        // lists below come from the metadata.
        meta.baseConfigInit();
        meta.metaDataInit();
        RequestContext context = new RequestContext();
        context.setBankLoginID(settings.getProperty("bankLoginID", "example"));
        context.setCustomId(settings.getProperty("customId", "example"));
        // Login and front fields are handled alike, in one key space taken from getBankConfigId.
        List<BankLoginConfig> fields = meta.getBankLoginConfig();
        fields.addAll(meta.getBankFrontConfig());
        for (BankLoginConfig field : fields) {
            String key = field.getKey().getBankConfigId();
            String value = settings.getProperty(key, field.getDefaultValue());
            // A field of input type upload names a file, and an empty value uploads nothing. The
            // file's trimmed text is stored as UTF-8 bytes in the UserCertRepository under the
            // field key, login id and customer id, where the signing tests also put private_key
            // and public_key. Every other field goes into the bank parameters, e.g. exchangeIp,
            // exchangePort and exchangeProtocol, which exchange reads.
            if ("upload".equals(field.getInputType())) {
                if (!value.isEmpty()) {
                    SpringContextUtil.getBean(UserCertRepository.class).upload(key, context.getBankLoginID(),
                            context.getCustomId(), Files.readString(Path.of(value)).trim().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                context.getBankParameters().put(key, value);
            }
        }
        // The context is published only after its parameters are filled. Services and exchange
        // read it through RequestContextUtils, so no job may run before this point.
        RequestContextUtils.setRequestContext(context);
        for (PropertyConfigItem item : meta.getPropertyConfig().getAllPropertyConfigItems()) {
            // Falls back to the first default value, so each property item needs at least one.
            item.setCurrentValue(settings.getProperty(item.getKey(), item.getDefaultValues().get(0)));
        }
        // An entry such as accType.802000011111=fixed has its eight-character prefix stripped and
        // marks that account's type. The balance service reads this type to choose its transaction
        // for fixed accounts.
        settings.stringPropertyNames().stream().filter(key -> key.startsWith("accType."))
                .forEach(key -> BankPropertyConfig.setAccNoType(key.substring(8), settings.getProperty(key)));
        // These are JVM-wide settings for the default HTTPS trust; the password is set to empty
        // when not given.
        if (settings.containsKey("trustStore")) {
            System.setProperty("javax.net.ssl.trustStore", settings.getProperty("trustStore"));
            System.setProperty("javax.net.ssl.trustStorePassword", settings.getProperty("trustStorePassword", ""));
        }
    }

    public static void main(String[] args) throws Exception {
        // Every command needs at least the settings file and a command name, otherwise the usage
        // is printed and the process exits with status 2.
        if (args.length < 2) {
            System.err.println("usage: <settings file> meta | balance ACCNO CURRENCY | detail ACCNO CURRENCY FROM TO"
                    + " | pay PAYMENTFILE | query PAYMENTFILE SEQID DATE");
            System.exit(2);
        }
        Properties settings = new Properties();
        // The file is read through a UTF-8 reader, so non-ASCII values survive Properties.load.
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        try {
            new ExampleHost(settings).run(args);
        } catch (EBServiceException e) {
            System.out.println("service error: " + e.getMessage());
            System.exit(1);
        }
    }

    private void run(String[] args) throws Exception {
        switch (args[1]) {
            case "meta" -> printMeta();
            case "balance" -> balance(args[2], args[3]).forEach(info -> System.out.printf(
                    "%s %s balance %s available %s at %s%n", info.getBankAcnt().getAccNo(), info.getBankCurrency(),
                    info.getCurrentBalance(), info.getAvailableBalance(), info.getBalanceDateTime()));
            case "detail" -> {
                Map<String, DetailInfo> details = detail(args[2], args[3], LocalDate.parse(args[4], DATE), LocalDate.parse(args[5], DATE));
                // A record counts as a debit when its credit amount is null or zero. For example,
                // credit 0 with debit 23500.50 prints -23500.50, while credit 150000.00 prints
                // +150000.00.
                details.forEach((key, d) -> System.out.printf("%s %s %s balance %s %s %s %s  key=%s%n",
                        d.getTransTime(), d.getCreditAmount() == null || d.getCreditAmount().signum() == 0
                                ? "-" + d.getDebitAmount() : "+" + d.getCreditAmount(), d.getCurrency(),
                        d.getBalance(), d.getOppAccNo(), d.getOppAccName(), d.getExplanation(), key));
                System.out.println(details.size() + " details");
            }
            case "pay" -> {
                PaymentInfo payment = pay(readPayment(args[2]));
                printPayment(payment);
                // Prints the exact query command line, because the generated sequence id and the
                // submit date as yyyyMMdd are what query needs to find the payment again.
                System.out.println("query it with: query " + args[2] + " " + payment.getBankDetailSeqId() + " "
                        + payment.getSubmitSuccessTime().format(DATE));
            }
            case "query" -> {
                // The payment is rebuilt from the same file, so only the sequence id and submit
                // day come from the arguments. The time of day is set to midnight.
                PaymentInfo payment = readPayment(args[2]);
                payment.setBankDetailSeqId(args[3]);
                payment.setSubmitSuccessTime(LocalDate.parse(args[4], DATE).atStartOfDay());
                printPayment(query(payment));
            }
            default -> throw new IllegalArgumentException("unknown command " + args[1]);
        }
    }

    public List<BalanceInfo> balance(String accNo, String currency) throws Exception {
        // The first IBalance in getBizImplClasses order serves both ordinary and fixed accounts.
        IBalance service = service(IBalance.class);
        BankBalanceRequest request = new BankBalanceRequest(new BankAcnt(accNo), currency);
        return exchange(request, service::configFactory, service::pack, service::parse, service.isForm(),
                service.getFormKey()).getBalanceInfos();
    }

    /** The details by their unique key, asking page after page while a paged service has more. */
    public Map<String, DetailInfo> detail(String accNo, String currency, LocalDate from, LocalDate to) throws Exception {
        BankDetailRequest request = new BankDetailRequest(new BankAcnt(accNo), currency, from, to);
        IDetail service = null;
        // Every IDetail class is asked to match, and if more than one did, the last in list order
        // would win. The instance kept for the work is a new one, separate from the one that
        // answered match.
        for (Class<? extends IBankService> type : meta.getBizImplClasses()) {
            if (IDetail.class.isAssignableFrom(type) && ((IDetail) create(type)).match(request)) {
                service = (IDetail) create(type);
            }
        }
        Map<String, DetailInfo> details = new LinkedHashMap<>();
        Map<String, String> rule = meta.getDetailUniqueRule();
        // Paging state lives on this one instance. The same object packs every page, so what parse
        // records (current page, last page) carries into the next pack.
        AbstractDetailImpl paged = (AbstractDetailImpl) service;
        // The loop runs at least once, and a service without paging support stops after one round
        // trip.
        do {
            for (DetailInfo detail : exchange(request, service::configFactory, service::pack, service::parse,
                    service.isForm(), service.getFormKey()).getDetails()) {
                // Each key part comes from the record's JSON map when it has the field. Otherwise
                // it comes from the DetailInfo getter built from the field name, e.g. accNo calls
                // getAccNo, and a null getter result becomes the text null.
                JsonObject json = JsonParser.parseString(detail.getJsonMap()).getAsJsonObject();
                List<String> values = new ArrayList<>();
                for (String field : rule.keySet()) {
                    values.add(json.has(field) ? json.get(field).getAsString() : String.valueOf(DetailInfo.class
                            .getMethod("get" + Character.toUpperCase(field.charAt(0)) + field.substring(1)).invoke(detail)));
                }
                // Keys join the rule's fields with a pipe, e.g. rule accNo, ONLYCODE, TRANAMT
                // gives account|code|amount. The first record with a key is kept, so a record
                // repeated on a later page is dropped, and LinkedHashMap keeps the bank's order.
                details.putIfAbsent(String.join("|", values), detail);
            }
        } while (paged.isSupportPage() && !paged.isLastPage());
        return details;
    }

    /** Gives the payment a new bank detail sequence id and sends it with the service PretreatmentImpl names. */
    public PaymentInfo pay(PaymentInfo payment) throws Exception {
        // The id is P followed by the local time as 17 digits in the pattern yyyyMMddHHmmssSSS.
        payment.setBankDetailSeqId("P" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")));
        // PretreatmentImpl picks the class (FPS when the payee bank's local clearing code is set,
        // overseas otherwise), and a fresh instance of it is made.
        IPay service = create(service(IPretreatment.class).getPayImplClass(payment));
        BankPayRequest request = new BankPayRequest(List.of(payment));
        // The parsed result is not used here. The payment state and response code are read back
        // from the PaymentInfo the request carries, as printPayment and the jobs test do.
        exchange(request, service::configFactory, service::pack, service::parse, service.isForm(), service.getFormKey());
        // The submit time is set only after the exchange returns, so a submit that throws leaves
        // it unset; query later reads it from the payment.
        payment.setSubmitSuccessTime(LocalDateTime.now());
        return payment;
    }

    public PaymentInfo query(PaymentInfo payment) throws Exception {
        // The query service is whatever defaultQueryClass names on the chosen pay service, so FPS
        // and overseas payments are each queried by their own service's query class.
        IQueryPay service = create(create(service(IPretreatment.class).getPayImplClass(payment)).defaultQueryClass());
        BankPayRequest request = new BankPayRequest(List.of(payment));
        exchange(request, service::configFactory, service::pack, service::parse, service.isForm(), service.getFormKey());
        return payment;
    }

    private <Q, R> R exchange(Q request, Consumer<ConnectionFactory> configure, Function<Q, String> pack,
                              BiFunction<Q, String, R> parse, boolean form, String formKey) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        // The service fills in the URI and the HTTP headers; nothing else about the factory is
        // used below.
        configure.accept(factory);
        // One charset, taken from the request context, encodes the form value and the request
        // bytes and decodes the reply.
        String charset = RequestContextUtils.getCharset();
        String body = pack.apply(request);
        // Form services send formKey=<URL-encoded packed text>; others send the packed text as it
        // is.
        if (form) {
            body = formKey + "=" + URLEncoder.encode(body, charset);
        }
        Map<String, String> parameters = RequestContextUtils.getRequestContext().getBankParameters();
        URL url = new URL(parameters.get("exchangeProtocol").toLowerCase() + "://" + parameters.get("exchangeIp")
                + ":" + parameters.get("exchangePort") + factory.getUri());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Enabling output makes HttpURLConnection send the request as a POST.
        connection.setDoOutput(true);
        factory.getHttpHeaders().forEach(connection::setRequestProperty);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(charset));
        }
        // getInputStream throws an IOException for an HTTP error status, so only a successful
        // reply reaches parse.
        try (InputStream in = connection.getInputStream()) {
            return parse.apply(request, new String(in.readAllBytes(), charset));
        }
    }

    /**
     * Returns a fresh instance of the first class, in getBizImplClasses order, that is assignable
     * to kind. Each call makes a new object, so no state is shared between calls.
     */
    private <T> T service(Class<T> kind) throws Exception {
        for (Class<? extends IBankService> type : meta.getBizImplClasses()) {
            if (kind.isAssignableFrom(type)) {
                return kind.cast(create(type));
            }
        }
        throw new IllegalStateException("no " + kind.getSimpleName() + " service");
    }

    private static <T> T create(Class<T> type) throws Exception {
        // Every service class needs an accessible no-argument constructor.
        return type.getDeclaredConstructor().newInstance();
    }

    public static PaymentInfo readPayment(String file) throws Exception {
        try (Reader reader = Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8)) {
            // Gson fills PaymentInfo fields by name from the JSON, and fields absent from the file
            // keep their defaults.
            return new Gson().fromJson(reader, PaymentInfo.class);
        }
    }

    private static void printPayment(PaymentInfo payment) {
        System.out.printf("payment %s: %s code=%s message=%s%n", payment.getBankDetailSeqId(),
                payment.getPaymentState(), payment.getResponseCode(), payment.getResponseMessage());
    }

    private void printMeta() throws Exception {
        System.out.printf("bank %s (%s), version %s: %s, %s; protocol %s, charset %s, timeout %d%n", meta.getBankName(),
                meta.getBankShortName(), meta.getBankVersionID(), meta.getBankVersionName(), meta.getDescription(),
                meta.getProtocol(), meta.getCharSet(), meta.getTimeOut());
        System.out.println("login fields:");
        meta.getBankLoginConfig().forEach(ExampleHost::printField);
        System.out.println("front fields:");
        meta.getBankFrontConfig().forEach(ExampleHost::printField);
        System.out.println("business properties:");
        for (PropertyConfigItem item : meta.getPropertyConfig().getAllPropertyConfigItems()) {
            // Options print as value to display name, and the multilingual description prints one
            // line per entry beneath.
            System.out.printf("  %s \"%s\" options %s default %s%s%s%n", item.getKey(), item.getMlName().loadKDString(),
                    options(item.getMlSourceNames(), item.getSourceValues()), item.getDefaultValues(),
                    item.isMustInput() ? " required" : "", item.getType() == null ? "" : " type " + item.getType());
            texts(item.getMlDesc()).forEach(line -> System.out.println("      " + line));
        }
        System.out.println("services:");
        for (Class<? extends IBankService> type : meta.getBizImplClasses()) {
            IBankService service = create(type);
            System.out.printf("  %s [%s] %s%n", type.getSimpleName(), service.getBizCode(), service.getBizDesc());
        }
        System.out.println("detail unique rule: " + meta.getDetailUniqueRule());
    }

    private static void printField(BankLoginConfig field) {
        System.out.printf("  %s \"%s\" %s default \"%s\"%s%s%s%s%s%s%n", field.getKey().getBankConfigId(),
                field.getName().loadKDString(), field.getInputType(), field.getDefaultValue(),
                field.getOptionValues() == null ? "" : " options " + options(field.getOptionNames(), field.getOptionValues()),
                field.isReadOnly() ? " readonly" : "", field.isMustInput() ? " required" : "", field.isSecret() ? " secret" : "",
                field.getType() == null ? "" : " type " + field.getType(),
                field.getShowByFieldAndVal() == null ? "" : " shown when " + field.getShowByFieldAndVal().field()
                        + " = " + field.getShowByFieldAndVal().val());
        texts(field.getDesc()).forEach(line -> System.out.println("      " + line));
    }

    private static Map<String, String> options(List<MultiLangEnumBridge> names, List<String> values) {
        Map<String, String> options = new LinkedHashMap<>();
        // Names and values are paired by index, so names must be at least as long as values. A
        // repeated value keeps its first position but takes the later name.
        for (int i = 0; i < values.size(); i++) {
            options.put(values.get(i), names.get(i).loadKDString());
        }
        return options;
    }

    private static List<String> texts(List<MultiLangEnumBridge> texts) {
        // A null list gives no lines.
        return texts == null ? List.of() : texts.stream().map(MultiLangEnumBridge::loadKDString).collect(Collectors.toList());
    }
}
