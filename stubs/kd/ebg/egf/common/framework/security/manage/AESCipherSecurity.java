/*
 * Stand-in for the gateway host's cipher envelope of stored files. The stand-in key store keeps its
 * files unencrypted, so the stored content is the data itself, at version 0.
 */
package kd.ebg.egf.common.framework.security.manage;

public class AESCipherSecurity {
    public CipherInfo getCipherInfo(String content) {
        return new CipherInfo(0, content);
    }
}
