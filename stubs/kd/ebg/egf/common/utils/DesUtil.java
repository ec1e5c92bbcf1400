/*
 * Stand-in for the gateway host's decryption of stored key files. The stand-in key store keeps its
 * files unencrypted (version 0), so the data comes back as it is.
 */
package kd.ebg.egf.common.utils;

public class DesUtil {
    public static byte[] decryptProxyCert(byte[] data, String customId, int version, String salt) {
        return data;
    }
}
