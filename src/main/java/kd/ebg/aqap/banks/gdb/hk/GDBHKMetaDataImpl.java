/*
 * Describes the GDB_HK bank version to the framework: exchange defaults, bank names, and the
 * login, front-end and key-file fields users fill in. It also lists the service classes for
 * balance, detail and payment operations and the fields that make a detail record unique.
 * getBankFrontConfig and getBankLoginConfig start from the template's lists and edit them rather
 * than building new ones. getPropertyConfig returns a BankBusinessConfig, whose CLOUD_TYPE labels
 * are reused here for the login field and for the visibility condition of the key-upload fields.
 */
package kd.ebg.aqap.banks.gdb.hk;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.hk.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.gdb.hk.service.detail.DetailImpl;
import kd.ebg.aqap.banks.gdb.hk.service.detail.DetailPageImpl;
import kd.ebg.aqap.banks.gdb.hk.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.gdb.hk.service.payment.fps.FPSPaymentImpl;
import kd.ebg.aqap.banks.gdb.hk.service.payment.fps.QueryFPSImpl;
import kd.ebg.aqap.banks.gdb.hk.service.payment.oversea.OVRSPaymentImpl;
import kd.ebg.aqap.banks.gdb.hk.service.payment.oversea.QueryOVRSImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.framework.meta.MetaDataConfigType;
import kd.ebg.egf.common.model.bank.ShowByFieldAndVal;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class GDBHKMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    public static final String CUST_NO = "CUST_NO";
    public static final String OPERATOR = "OPERATOR";
    public static final String PASSWORD = "PASSWORD";
    /**
     * Lower-case field keys used for the two upload fields built in getBankPGPConfig.
     */
    public static final String privateKey = "private_key";
    public static final String publicKey = "public_key";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTPS", false);
        setTimeOut(3);
        // Matches the "GBK" default of the charset field rebuilt in getBankFrontConfig.
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("广发银行（中国香港）", "GDBHKMetaDataImpl_0", "ebg-aqap-banks-gdb-hk"));
        // Must equal BankBusinessConfig.getBankVersionID, which returns the same "GDB_HK".
        this.setBankVersionID("GDB_HK");
        this.setBankShortName("GDB");
        this.setBankVersionName(ResManager.loadKDString("广发银行（中国香港）直联版", "GDBHKMetaDataImpl_1", "ebg-aqap-banks-gdb-hk"));
        this.setDescription(ResManager.loadKDString("广发银行", "GDBHKMetaDataImpl_2", "ebg-aqap-banks-gdb-hk"));
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Four login fields in display order: customer number, operator, operator password and
        // cloud mode. The cloud mode field offers the same CLOUD_TYPE_KEY_N and CLOUD_TYPE_KEY_Y
        // labels as the property item. Its description sends users to the property configuration
        // to change the mode.
        return Lists.newArrayList(
                // 客户号，标识企业身份
                BankLoginConfigUtil.getMlBankLoginConfig(CUST_NO,
                        new MultiLangEnumBridge("网银客户号", "GDBHKMetaDataImpl_3", "ebg-aqap-banks-gdb-hk"),
                        new MultiLangEnumBridge("标识企业身份，与网银的客户号一致。", "GDBHKMetaDataImpl_4", "ebg-aqap-banks-gdb-hk"),
                        "",
                        false, false),
                // 操作员
                BankLoginConfigUtil.getMlBankLoginConfig(OPERATOR,
                        new MultiLangEnumBridge("操作员", "GDBHKMetaDataImpl_5", "ebg-aqap-banks-gdb-hk"),
                        new MultiLangEnumBridge("在网上银行的各种级别操作员的登录名，转账交易限定为'操作复核员'", "GDBHKMetaDataImpl_6", "ebg-aqap-banks-gdb-hk"),
                        "",
                        false, false),
                // 操作员密码
                BankLoginConfigUtil.getMlBankLoginConfig(PASSWORD,
                        new MultiLangEnumBridge("操作员密码", "GDBHKMetaDataImpl_7", "ebg-aqap-banks-gdb-hk"),
                        "",
                        false, false, true),
                // 云直联模式
                BankLoginConfigUtil.getMlBankLoginConfig("CLOUD_TYPE",
                        new MultiLangEnumBridge("云直联模式", "GDBHKMetaDataImpl_150", "ebg-aqap-banks-gdb-hk"),
                        new MultiLangEnumBridge("以客户在银行开通的模式为准，" +
                                "标准模式云直联仅支持无前置机版本，如需切换模式，请到[银行参数配置]->[基础参数]->[云直联模式]修改。",
                                "GDBHKMetaDataImpl_50", "ebg-aqap-banks-gdb-hk"),
                        Arrays.asList(
                                BankBusinessConfig.CLOUD_TYPE_KEY_N,
                                BankBusinessConfig.CLOUD_TYPE_KEY_Y
                        ),
                        "",
                        true,
                        true, false)
        );
    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {

        // Starts from the template's fields and only replaces the protocol, URI and charset
        // entries, so the other inherited fields keep their order. The rebuilt protocol field
        // offers HTTPS, HTTP and TCP and defaults to the inherited protocol in upper case.
        List<BankLoginConfig> bankFrontConfig = super.getBankFrontConfig();
        //协议
        BankLoginConfig exProtocol = BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol",
                getMlExProtocolName(),
                Lists.newArrayList("HTTPS", "HTTP", "TCP"),
                protocol.toUpperCase(),
                isProtocolReadonly,
                false,
                false);
        //移除框架自带的通信协议,以修改模式重新添加
        bankFrontConfig.removeIf(bankLoginConfig ->
                bankLoginConfig.getKey().getBankConfigId().equalsIgnoreCase("exchangeProtocol"));
        // URI路径
        BankLoginConfig url = BankLoginConfigUtil.getMlBankLoginConfig("exchangeUri",
                new MultiLangEnumBridge("URI路径", "GDBHKMetaDataImpl_60", "ebg-aqap-banks-gdb-hk"),
                new MultiLangEnumBridge("前置机版本为：/CGBClient_mo/BankAction；免前置机版本为：/CorpEservice/CGBLHttpService。", "GDBHKMetaDataImpl_61", "ebg-aqap-banks-gdb-hk"),
                "/CGBClient_mo/BankAction",
                false,
                true);

        // The inherited exchangeProtocol entries were all removed just above, so the list now
        // holds exactly this one. The URI field defaults to the front-machine path; its
        // description gives the alternative path for the version without a front machine.
        bankFrontConfig.add(exProtocol);
        bankFrontConfig.add(url);
        //移除原有字符集字段，再重新添加
        for (Iterator<BankLoginConfig> iterator = bankFrontConfig.iterator(); iterator.hasNext(); ) {
            BankLoginConfig next = iterator.next();
            if ("charset".equalsIgnoreCase(next.getKey().getBankConfigId())) {
                iterator.remove();
                break;
            }
        }

        // Replacement charset field offering GBK and UTF-8 with GBK as default; it is appended
        // after every other field.
        List<BankLoginConfig> configs = Lists.newArrayList(
                //字符集
                BankLoginConfigUtil.getMlBankLoginConfig("charset",
                        new MultiLangEnumBridge("字符集", "GDBHKMetaDataImpl_71", "ebg-aqap-banks-gdb-hk"),
                        Lists.newArrayList(
                                new MultiLangEnumBridge("字符集选择，根据实际银行提供的证书模式进行选择:",
                                        "GDBHKMetaDataImpl_70", "ebg-aqap-banks-gdb-hk"),
                                new MultiLangEnumBridge("1）GBK，默认选项；",
                                        "GDBHKMetaDataImpl_72", "ebg-aqap-banks-gdb-hk"),
                                new MultiLangEnumBridge("2）UTF-8，无前置机模式可以选择；",
                                        "GDBHKMetaDataImpl_73", "ebg-aqap-banks-gdb-hk")),
                        Lists.newArrayList(
                                new MultiLangEnumBridge("GBK", "", ""),
                                new MultiLangEnumBridge("UTF-8", "", "")
                        ),
                        Lists.newArrayList("GBK", "UTF-8"),
                        "GBK",
                        false, false)
        );
        bankFrontConfig.addAll(configs);
        return bankFrontConfig;
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Both DetailImpl and DetailPageImpl are registered; the gdb_hk_detail_select property,
        // read through BankBusinessConfig.isPage, records which interface is selected.
        return Lists.newArrayList(TodayBalanceImpl.class,
                DetailImpl.class,
                FPSPaymentImpl.class,
                QueryFPSImpl.class,
                OVRSPaymentImpl.class,
                QueryOVRSImpl.class,
                PretreatmentImpl.class,
                DetailPageImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty lists: this bank version registers no custom batch or detail sequence ID creators.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns a new instance on every call, but its property items are static fields, so all
        // instances share the same current values.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // Detail uniqueness is built from account number, ONLYCODE and transaction amount, all
        // compared as strings. LinkedHashMap keeps that insertion order.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("ONLYCODE", DetailUniqueTypeEnum.STRING.getType());
        result.put("TRANAMT", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
    /*
     *  用户私钥
     *  银行公钥
     */
    public List<BankLoginConfig> getBankPGPConfig() {
        // One visibility condition tied to CLOUD_TYPE, shared by both key fields. It is built from
        // the label that BankBusinessConfig pairs with "PRE", prefixed with "!". Because
        // loadKDString is used, the text is that label in the current language.
        ShowByFieldAndVal showByFieldAndVal = new ShowByFieldAndVal("CLOUD_TYPE", "!" + BankBusinessConfig.CLOUD_TYPE_KEY_Y.loadKDString());
        // 用户私钥
        BankLoginConfig privateKeyConfig = BankLoginConfigUtil.getMlBankLoginConfig(privateKey,
                new MultiLangEnumBridge("用户私钥", "GDBHKMetaDataImpl_152", "ebg-aqap-banks-gdb-hk"),
                "",
                false, false, "upload");
        privateKeyConfig.setShowByFieldAndVal(showByFieldAndVal);
        // 银行公钥
        BankLoginConfig publicKeyConfig = BankLoginConfigUtil.getMlBankLoginConfig(publicKey,
                new MultiLangEnumBridge("银行公钥", "GDBHKMetaDataImpl_153", "ebg-aqap-banks-gdb-hk"),
                "",
                false, false, "upload");
        publicKeyConfig.setShowByFieldAndVal(showByFieldAndVal);
        return Lists.newArrayList(
                privateKeyConfig,
                publicKeyConfig);
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        // Appends the two key-file fields to the template's login fields after tagging them as
        // PGP_CONFIG type; getBankPGPConfig itself returns them untagged.
        List<BankLoginConfig> list = super.getBankLoginConfig();
        List<BankLoginConfig> configs = getBankPGPConfig();
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.PGP_CONFIG.getName());
        }
        list.addAll(configs);
        return list;
    }
}
