/*
 * Connects PreUtil to SM2Utils by loading key text stored per bank login and customer, then
 * signing or verifying with SM2. getSecretKey reads the stored record, unwraps its AES cipher
 * envelope, Base64-decodes it and decrypts it with DesUtil, using the customer id and the cipher
 * version. sign and verifySign expect that text to be Base64 of a DER-encoded PKCS#8 private key
 * or X.509 SubjectPublicKeyInfo. They reduce it to raw key bytes through SM2Utils and use the
 * default user ID. Signatures travel as standard Base64 strings.
 */
package kd.ebg.aqap.banks.gdb.hk.service.utils;

import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.apache.commons.codec.binary.Base64;

public class SM2Util {

    public static String Sign(String msg) {
        // The key is looked up and decrypted again on every call; nothing is cached.
        String privateKey = getSecretKey("private_key");
        return sign(privateKey, msg);
    }

    public static boolean Verify(String msg, String strSignature) {
        String publicKey = getSecretKey("public_key");

        return verifySign(publicKey, msg, strSignature);
    }

    /**
     * metakey chooses which stored item is read ("private_key" or "public_key"), and the lookup
     * also depends on the bank login ID and customer id of the current request context.
     */
    public static String getSecretKey(String metakey) {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(
                metakey, RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getCustomId());
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(certInfo.getFileContent());
        // The cipher version is passed on to the decryption step so that it matches how the stored
        // data was encrypted.
        int version = cipherInfo.getCipherVersion();
        byte[] certBytes = Base64.decodeBase64(cipherInfo.getCipherData());
        byte[] plainData = DesUtil.decryptProxyCert(certBytes, RequestContextUtils.getCustomId(), version, "");
        return StringUtils.byteToString(plainData);
    }

    private static String sign(String privateKeyBase64, String data) {
        try {
            // The message bytes are always UTF-8, whatever the request charset, so both sides must
            // sign the same string in UTF-8.
            byte[] dataBytes = data.getBytes("UTF-8");
            byte[] privateKeyBytes = java.util.Base64.getDecoder().decode(privateKeyBase64);
            // For a key whose value is longer than 32 bytes, getPrivateKey returns null,
            // SM2Utils.sign then fails, and the failure is wrapped below as a sign error.
            privateKeyBytes = SM2Utils.getPrivateKey(privateKeyBytes);

            // 调用签名方法
            byte[] signatureBytes = SM2Utils.sign(privateKeyBytes, dataBytes);

            return java.util.Base64.getEncoder().encodeToString(signatureBytes);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException("sign error:", e);
        }
    }

    private static boolean verifySign(String publicKeyBase64, String data, String signature) {
        try {
            byte[] dataBytes = data.getBytes("UTF-8");
            byte[] publicKeyBytes = java.util.Base64.getDecoder().decode(publicKeyBase64);
            publicKeyBytes = SM2Utils.getPublicKey(publicKeyBytes);

            // SINFO must be standard Base64; a malformed value throws here and is wrapped as a
            // verifySign error.
            byte[] signatureBytes = java.util.Base64.getDecoder().decode(signature);

            // 调用验签方法
            return SM2Utils.verifySign(publicKeyBytes, dataBytes, signatureBytes);
        } catch (Exception e) {
            // Bad key or signature encoding becomes a service exception, not false; only a
            // well-formed signature that does not match returns false.
            throw EBExceiptionUtil.serviceException("verifySign error:", e);
        }
    }


}
