/*
 * Stand-in for the gateway host's encrypted data with the version of its encryption.
 */
package kd.ebg.egf.common.framework.security.manage;

import lombok.Value;

@Value
public class CipherInfo {
    int cipherVersion;
    String cipherData;
}
