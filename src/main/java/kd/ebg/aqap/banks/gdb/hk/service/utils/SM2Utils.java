/*
 * Signs and verifies data with SM2 on the sm2p256v1 curve using Bouncy Castle's SM2Signer, and
 * extracts raw key bytes from DER key containers. The two-argument overloads supply defaultUserID,
 * which the signer mixes into its digest, so the signer and verifier must use the same ID. sign
 * takes a private scalar as unsigned big-endian bytes, and verifySign takes an encoded curve
 * point. getPrivateKey and getPublicKey produce these forms from PKCS#8 and X.509 structures. The
 * curve parameters are shared static state that is only read.
 */
package kd.ebg.aqap.banks.gdb.hk.service.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;

/**
 * 国密SM2签名、验签工具
 */
public class SM2Utils {
    private static final X9ECParameters sm2p256v1 = GMNamedCurves.getByName("sm2p256v1");

    private static final byte[] defaultUserID = "1234567812345678".getBytes();

    public static byte[] sign(byte[] privateKey, byte[] sourceData) throws CryptoException {
        return sign(defaultUserID, privateKey, sourceData);
    }

    /**
     * 签名
     *
     * @param userId     用户Id，为null时采用国密专家组推荐的用户id："1234567812345678".getBytes()
     * @param privateKey 私钥
     * @param sourceData 源数据
     * @return 对源数据的签名（DER编码）
     * @throws CryptoException
     */
    public static byte[] sign(byte[] userId, byte[] privateKey, byte[] sourceData) throws CryptoException {
        ECDomainParameters parameters = new ECDomainParameters(sm2p256v1.getCurve(), sm2p256v1.getG(), sm2p256v1.getN());
        // Signum 1 reads the bytes as non-negative, so a key whose first byte is 0x80 or higher
        // does not become a negative number.
        ECPrivateKeyParameters priKeyParameters = new ECPrivateKeyParameters(new BigInteger(1, privateKey), parameters);
        SM2Signer signer = new SM2Signer();
        // A new SecureRandom on each call makes repeated signatures of the same data differ;
        // verification does not depend on it.
        ParametersWithRandom pwr = new ParametersWithRandom(priKeyParameters, new SecureRandom());
        CipherParameters param = (userId != null) ? new ParametersWithID(pwr, userId) : pwr;

        signer.init(true, param);
        signer.update(sourceData, 0, sourceData.length);
        return signer.generateSignature();
    }

    public static boolean verifySign(byte[] publicKey, byte[] sourceData, byte[] signData) throws IOException {
        return verifySign(defaultUserID, publicKey, sourceData, signData);
    }

    /**
     * 验签
     *
     * @param userId     用户Id，为null时采用国密专家组推荐的用户id："1234567812345678".getBytes()
     * @param publicKey  公钥，64字节时自动补上0x04前缀
     * @param sourceData 源数据
     * @param signData   签名数据（DER编码）
     * @return 验签成功返回true，失败返回false
     * @throws IOException
     */
    public static boolean verifySign(byte[] userId, byte[] publicKey, byte[] sourceData, byte[] signData) throws IOException {
        // A 64-byte key is taken as bare X and Y coordinates. Example: 64 input bytes are copied
        // to tmp[1..64] and tmp[0] is set to 0x04, the uncompressed-point marker, giving the
        // 65-byte form that decodePoint accepts.
        if (publicKey.length == 64) {
            byte[] tmp = new byte[65];
            System.arraycopy(publicKey, 0, tmp, 1, publicKey.length);
            tmp[0] = 0x04;
            publicKey = tmp;
        }

        ECDomainParameters parameters = new ECDomainParameters(sm2p256v1.getCurve(), sm2p256v1.getG(), sm2p256v1.getN());
        // decodePoint throws on bytes that do not encode a point on the curve, so a wrong key
        // fails here rather than returning false.
        ECPublicKeyParameters pubKeyParameters = new ECPublicKeyParameters(sm2p256v1.getCurve().decodePoint(publicKey), parameters);
        SM2Signer signer = new SM2Signer();
        CipherParameters param = (userId != null) ? new ParametersWithID(pubKeyParameters, userId) : pubKeyParameters;
        signer.init(false, param);
        signer.update(sourceData, 0, sourceData.length);
        return signer.verifySignature(signData);
    }

    /**
     * 从 X.509 SubjectPublicKeyInfo 中取出公钥
     *
     * @param derData DER编码的公钥信息
     * @return 公钥字节
     */
    public static byte[] getPublicKey(byte[] derData) {
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(derData);
        // For an EC key, the BIT STRING content is the encoded point, usually 65 bytes starting
        // with 0x04, which verifySign passes straight to decodePoint.
        return info.getPublicKeyData().getBytes();
    }

    /**
     * 从 PKCS#8 私钥信息中取出32字节私钥
     *
     * @param derData DER编码的私钥信息
     * @return 32字节私钥，超长时返回null
     */
    public static byte[] getPrivateKey(byte[] derData) throws IOException {
        PrivateKeyInfo pinfo = PrivateKeyInfo.getInstance(derData);
        ECPrivateKey cpk = ECPrivateKey.getInstance(pinfo.parsePrivateKey());
        final int length = 32;
        // toByteArray gives minimal two's-complement bytes, so the length can be 33 (an added zero
        // sign byte) or below 32 (leading zero bytes dropped).
        byte[] bytes = cpk.getKey().toByteArray();

        if (bytes.length == length) {
            return bytes;
        }

        // Example: 33 bytes with a zero first byte give start 1 and count 32, so the whole scalar
        // is copied. 31 bytes give start 0 and count 31, which are copied into tmp[1..31] with
        // tmp[0] left zero, restoring the fixed 32-byte width.
        final int start = (bytes[0] == 0) ? 1 : 0;
        final int count = bytes.length - start;
        if (count > length)
            return null;

        byte[] tmp = new byte[length];
        System.arraycopy(bytes, start, tmp, tmp.length - count, count);
        return tmp;
    }

}
