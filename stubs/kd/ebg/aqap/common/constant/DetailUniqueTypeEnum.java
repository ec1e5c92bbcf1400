/*
 * Stand-in for the gateway host's value types of a detail unique rule.
 */
package kd.ebg.aqap.common.constant;

public enum DetailUniqueTypeEnum {
    STRING("String");

    private final String type;

    DetailUniqueTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
