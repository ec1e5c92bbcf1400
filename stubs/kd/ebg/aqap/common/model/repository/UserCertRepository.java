/*
 * Stand-in for the gateway host's key store. A plain storage: the files that the host uploads are
 * kept in memory, unencrypted, as Base64 of their bytes (see AESCipherSecurity and DesUtil).
 */
package kd.ebg.aqap.common.model.repository;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ebg.aqap.common.model.CertInfo;

public class UserCertRepository {
    private final Map<String, CertInfo> certs = new ConcurrentHashMap<>();

    public void upload(String bankConfigID, String bankLoginID, String customID, byte[] file) {
        certs.put(bankConfigID + "/" + bankLoginID + "/" + customID, new CertInfo(Base64.getEncoder().encodeToString(file)));
    }

    public CertInfo findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(String bankConfigID, String bankLoginID,
                                                                           String customID) {
        return certs.get(bankConfigID + "/" + bankLoginID + "/" + customID);
    }
}
