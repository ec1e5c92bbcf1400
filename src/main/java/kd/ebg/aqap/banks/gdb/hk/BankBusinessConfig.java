/*
 * Defines the configurable business properties of the GDB_HK bank version. It builds the item list
 * from the framework's additional items plus two bank-specific selectors: the cloud direct-connect
 * mode and the detail query interface. It also registers two account types with their explanatory
 * text. Service code reads the current values at runtime through the static helpers isPreCloud,
 * isFixed and isPage. Each helper compares a constant against the stored value with
 * equalsIgnoreCase, so a missing (null) value yields false.
 */
package kd.ebg.aqap.banks.gdb.hk;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        // Same ID that GDBHKMetaDataImpl.metaDataInit sets as the bank version ID.
        return "GDB_HK";
    }

    /**
     * Declared before cloud_type so it already holds "PRE" when the static initializer of
     * cloud_type reads it as the default value; textual order of static fields decides this.
     */
    static String cloudType = "PRE";

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The list returned here is appended to below, so it must be mutable; the three false
        // flags are passed straight to the base helper.
        List<PropertyConfigItem> items = getBankAddtionalPropertyConfigItems(false, false, false);
        items.addAll(Lists.newArrayList(cloud_type, GDB_HK_DETAIL_SELECT));
        // Display names and stored codes pair up by position: the ordinary type stores "normal"
        // and the time-deposit type stores "fixed", the code isFixed tests for.
        specialAccNoTypeMl(items,
                Lists.newArrayList(
                        new MultiLangEnumBridge("普通类",
                                "BankBusinessConfig_3", "ebg-aqap-banks-gdb-hk"),
                        new MultiLangEnumBridge("定期户",
                                "BankBusinessConfig_4", "ebg-aqap-banks-gdb-hk")),
                Lists.newArrayList("normal", "fixed"));
        // The description tells users that fixed accounts can only query the current day's
        // balance, not historical balances.
        setAccTypeDesc(items,
                Lists.newArrayList(
                        new MultiLangEnumBridge("账户类别：账户切换后对业务的处理差异如下",
                                "BankBusinessConfig_5", "ebg-aqap-banks-gdb-hk"),
                        new MultiLangEnumBridge("1）普通类：普通账户类型，使用标准接口完成业务处理。",
                                "BankBusinessConfig_6", "ebg-aqap-banks-gdb-hk"),
                        new MultiLangEnumBridge("2）定期户：定期产品账户仅支持查询当日余额（定期帳戶餘額查詢2070），无法查询历史余额。",
                                "BankBusinessConfig_7", "ebg-aqap-banks-gdb-hk")
                ));
        return items;
    }


    @Override
    public boolean isForeignBank() {
        return true;
    }


    /**
     * Labels of the two cloud modes, NORMAL and PRE; declared before cloud_type, which reads them.
     */
    public static final MultiLangEnumBridge CLOUD_TYPE_KEY_N = new MultiLangEnumBridge("标准模式",
            "BankBusinessConfig_8", "ebg-aqap-banks-gdb-hk");
    public static final MultiLangEnumBridge CLOUD_TYPE_KEY_Y = new MultiLangEnumBridge("前置机模式",
            "BankBusinessConfig_9", "ebg-aqap-banks-gdb-hk");

    /**
     * 云直联模式（NORMAL / PRE）
     */
    private static final PropertyConfigItem cloud_type = PropertyConfigItem.builder()
            .key("CLOUD_TYPE")
            .mlName(new MultiLangEnumBridge("云直联模式", "BankBusinessConfig_1",
                "ebg-aqap-banks-gdb-hk"))
            .mlDesc(Lists.newArrayList(
                new MultiLangEnumBridge("以客户在银行开通的模式为准，标准模式云直联仅支持无前置机版本。",
                    "BankBusinessConfig_2", "ebg-aqap-banks-gdb-hk")))
            .mlSourceNames(Lists.newArrayList(BankBusinessConfig.CLOUD_TYPE_KEY_N, BankBusinessConfig.CLOUD_TYPE_KEY_Y))
            .sourceValues(Lists.newArrayList("NORMAL", "PRE"))
            .defaultValues(Lists.newArrayList(cloudType))
            .mustInput(true)
            .build();

    //云直联模式是否为PRE
    public static boolean isPreCloud() {
        // cloud_type is static, so every caller reads the same item; an unset value gives false
        // and is handled like NORMAL.
        return "PRE".equalsIgnoreCase(cloud_type.getCurrentValue());
    }

    //是否为定期户
    public static boolean isFixed(String accNo) {
        // Looks up the account type configured for accNo through the base class; only the code
        // "fixed", in any case, returns true.
        return "fixed".equalsIgnoreCase(BankPropertyConfig.getAccNoType(accNo));
    }
    /**
     * 是否使用分页查询交易明细
     */
    private static final PropertyConfigItem GDB_HK_DETAIL_SELECT = PropertyConfigItem.builder()
            .key("gdb_hk_detail_select")
            .mlName(new MultiLangEnumBridge("交易明细接口选择",
                            "BankBusinessConfig_250", "ebg-aqap-banks-gdb-hk"))
            .mlDesc(Lists.newArrayList(
                     new MultiLangEnumBridge("交易明细查询接口选择：",
                                    "BankBusinessConfig_251", "ebg-aqap-banks-gdb-hk"),
                    new MultiLangEnumBridge("注意：切换交易明细接口后，明细主键更新，已经使用旧接口查询过的历史明细，不会再重复查询更新。",
                                    "BankBusinessConfig_252", "ebg-aqap-banks-gdb-hk")
                    ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("0024查询账户明细"
                            , "BankBusinessConfig_254", "ebg-aqap-banks-gdb-hk"),
                    new MultiLangEnumBridge("0132分页查询账户明细"
                            , "BankBusinessConfig_253", "ebg-aqap-banks-gdb-hk")
                    ))
            .sourceValues(Lists.newArrayList("0024","0132"))
            .defaultValues(Lists.newArrayList("0024"))
            .mustInput(true)
            .type(BankPropertyConfigType.BAL_DETAIL_PARAM.getName())
            .build();
    //是否使用分页接口查询交易明细
    public static boolean isPage() {
        // True only when "0132" (the paged detail query) is selected; the default "0024" and an
        // unset value both give false.
        return "0132".equalsIgnoreCase(GDB_HK_DETAIL_SELECT.getCurrentValue());
    }

}
