/*
 * Stand-in for the gateway host's description of one field that a user fills in for a bank login.
 */
package kd.ebg.egf.common.model.bank.login;

import java.util.List;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.ShowByFieldAndVal;
import lombok.Data;
import lombok.Value;

@Data
public class BankLoginConfig {
    private Key key;
    private MultiLangEnumBridge name;
    private List<MultiLangEnumBridge> desc;
    private List<MultiLangEnumBridge> optionNames;
    private List<String> optionValues;
    private String defaultValue;
    private boolean readOnly;
    private boolean mustInput;
    private boolean secret;
    private String inputType;
    private String type;
    private ShowByFieldAndVal showByFieldAndVal;

    @Value
    public static class Key {
        String bankConfigId;
    }
}
