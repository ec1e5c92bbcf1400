/*
 * Stand-in for the gateway host's base of a bank version's business properties. The host keeps the
 * account type chosen for each account number; this stand-in keeps it in memory.
 */
package kd.ebg.aqap.common.framework.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public abstract class BankPropertyConfig {
    public static final String ACC_NO_TYPE_KEY = "accNoType";
    private static final Map<String, String> ACC_NO_TYPES = new ConcurrentHashMap<>();

    public abstract String getBankVersionID();

    public abstract List<PropertyConfigItem> getAllPropertyConfigItems();

    public boolean isForeignBank() {
        return false;
    }

    /** The host's own common items; this stand-in has none, so the list starts empty. */
    public List<PropertyConfigItem> getBankAddtionalPropertyConfigItems(boolean balance, boolean detail, boolean payment) {
        return new ArrayList<>();
    }

    /** Adds the account-type item, whose options pair the names with the stored codes. */
    public void specialAccNoTypeMl(List<PropertyConfigItem> items, List<MultiLangEnumBridge> names, List<String> codes) {
        items.add(PropertyConfigItem.builder()
                .key(ACC_NO_TYPE_KEY)
                .mlName(new MultiLangEnumBridge("账户类别", "", ""))
                .mlSourceNames(names)
                .sourceValues(codes)
                .defaultValues(new ArrayList<>(codes.subList(0, 1)))
                .build());
    }

    public void setAccTypeDesc(List<PropertyConfigItem> items, List<MultiLangEnumBridge> desc) {
        items.stream().filter(item -> ACC_NO_TYPE_KEY.equals(item.getKey())).forEach(item -> item.setMlDesc(desc));
    }

    public static String getAccNoType(String accNo) {
        return accNo == null ? null : ACC_NO_TYPES.get(accNo);
    }

    public static void setAccNoType(String accNo, String type) {
        ACC_NO_TYPES.put(accNo, type);
    }
}
