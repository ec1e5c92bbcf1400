/*
 * Stand-in for the gateway host's kinds of metadata fields.
 */
package kd.ebg.egf.common.framework.meta;

public enum MetaDataConfigType {
    PGP_CONFIG;

    public String getName() {
        return name();
    }
}
