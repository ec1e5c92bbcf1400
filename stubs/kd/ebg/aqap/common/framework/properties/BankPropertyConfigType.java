/*
 * Stand-in for the gateway host's groups of bank business properties.
 */
package kd.ebg.aqap.common.framework.properties;

public enum BankPropertyConfigType {
    BAL_DETAIL_PARAM;

    public String getName() {
        return name();
    }
}
