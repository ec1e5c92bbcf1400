/*
 * Stand-in for the gateway host's factory of login and front fields, one overload for each way a
 * bank version declares a field.
 */
package kd.ebg.egf.common.framework.conf;

import java.util.List;
import java.util.stream.Collectors;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class BankLoginConfigUtil {

    private static BankLoginConfig config(String key, MultiLangEnumBridge name, List<MultiLangEnumBridge> desc,
                                          String defaultValue, boolean readOnly, boolean mustInput) {
        BankLoginConfig config = new BankLoginConfig();
        config.setKey(new BankLoginConfig.Key(key));
        config.setName(name);
        config.setDesc(desc);
        config.setDefaultValue(defaultValue);
        config.setReadOnly(readOnly);
        config.setMustInput(mustInput);
        config.setInputType("text");
        return config;
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       String defaultValue, boolean readOnly, boolean mustInput) {
        return config(key, name, List.of(desc), defaultValue, readOnly, mustInput);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, String defaultValue,
                                                       boolean readOnly, boolean mustInput, boolean secret) {
        BankLoginConfig config = config(key, name, List.of(), defaultValue, readOnly, mustInput);
        config.setSecret(secret);
        return config;
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, String defaultValue,
                                                       boolean readOnly, boolean mustInput, String inputType) {
        BankLoginConfig config = config(key, name, List.of(), defaultValue, readOnly, mustInput);
        config.setInputType(inputType);
        return config;
    }

    /** Options given by their names only: the name's text is the stored value. */
    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       List<MultiLangEnumBridge> optionNames, String defaultValue,
                                                       boolean readOnly, boolean mustInput, boolean secret) {
        return getMlBankLoginConfig(key, name, List.of(desc), optionNames,
                optionNames.stream().map(MultiLangEnumBridge::loadKDString).collect(Collectors.toList()),
                defaultValue, readOnly, mustInput);
    }

    /** Options given by their values only: each value is its own name. */
    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, List<String> optionValues,
                                                       String defaultValue, boolean readOnly, boolean mustInput,
                                                       boolean secret) {
        return getMlBankLoginConfig(key, name, List.of(), optionValues.stream()
                        .map(value -> new MultiLangEnumBridge(value, "", "")).collect(Collectors.toList()),
                optionValues, defaultValue, readOnly, mustInput);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, List<MultiLangEnumBridge> desc,
                                                       List<MultiLangEnumBridge> optionNames, List<String> optionValues,
                                                       String defaultValue, boolean readOnly, boolean mustInput) {
        BankLoginConfig config = config(key, name, desc, defaultValue, readOnly, mustInput);
        config.setOptionNames(optionNames);
        config.setOptionValues(optionValues);
        config.setInputType("combo");
        return config;
    }
}
