/*
 * Checks the request head that Packer builds and the NORMAL-mode envelope that PreUtil packs and
 * parses, using the context values TestSupport.context sets. Signing keys are generated fresh on
 * the SM2 curve sm2p256v1 with BouncyCastle and uploaded to the UserCertRepository as Base64 DER
 * text. SM2Utils does the signing and verifying. Its private-key extraction must give a 32-byte
 * key for scalars of several sizes.
 */
package kd.ebg.aqap.banks.gdb.hk;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import kd.ebg.aqap.banks.gdb.hk.service.Packer;
import kd.ebg.aqap.banks.gdb.hk.service.utils.PreUtil;
import kd.ebg.aqap.banks.gdb.hk.service.utils.SM2Utils;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jdom2.CDATA;
import org.jdom2.Element;
import org.junit.jupiter.api.Test;

/** COMMHEAD contents, the NORMAL-mode signed envelope, and SM2 key extraction. */
class HeadAndSigningTest {
    /**
     * GBK-declared XML with non-ASCII text, which the envelope must carry unchanged through GBK
     * encoding.
     */
    private static final String DATA = "<?xml version=\"1.0\" encoding=\"GBK\"?><BEDC><MESSAGE>报文 x</MESSAGE></BEDC>";

    @Test
    void commheadCarriesCustomerAndOperatorAndPasswordOnlyInPreMode() {
        for (String mode : new String[] {"PRE", "NORMAL"}) {
            TestSupport.context(mode);
            Element head = Packer.createMessageNode(Packer.createRootNode(), "0001", "S1").getChild("COMMHEAD");
            assertEquals("C001", head.getChildText("CIFMASTER"));
            assertEquals("OP1", head.getChildText("ENTUSERID"));
            Element password = head.getChild("PASSWORD");
            if (mode.equals("PRE")) {
                assertInstanceOf(CDATA.class, password.getContent(0));
                assertEquals("pw", password.getText());
            } else {
                assertNull(password, mode);
            }
        }
    }

    @Test
    void normalPackSignsMessageWithUploadedPrivateKey() throws Exception {
        TestSupport.context("NORMAL");
        KeyPair keys = upload(sm2KeyPair());
        // The packed form is FORM_DATA= followed by the BEDC envelope, parsed here as GBK.
        String packed = PreUtil.pack(DATA);
        assertTrue(packed.startsWith("FORM_DATA="), packed);
        Element root = JDomUtils.string2Root(packed.substring("FORM_DATA=".length()), "GBK");
        Element sign = root.getChild("SIGN");
        assertEquals("C001", sign.getChildText("CSTID"));
        String message = root.getChildText("MESSAGE");
        assertEquals(DATA, message);
        // SINFO is the Base64 SM2 signature over the UTF-8 bytes of MESSAGE, and it must verify
        // against the uploaded pair's public point.
        assertTrue(SM2Utils.verifySign(point(keys), message.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(sign.getChildText("SINFO"))));
    }

    @Test
    void normalParserReturnsMessageOnlyWhenSignatureMatches() throws Exception {
        TestSupport.context("NORMAL");
        KeyPair bank = upload(sm2KeyPair());
        // The same pair is uploaded as both keys, so a reply signed with it passes, while one
        // signed by a fresh pair must throw.
        assertEquals(DATA, PreUtil.parser(envelope(bank, DATA, DATA)));
        assertThrows(EBServiceException.class, () -> PreUtil.parser(envelope(sm2KeyPair(), DATA, DATA)));
    }

    @Test
    void privateKeyIsThirtyTwoBytesForScalarsOfEveryEncodedLength() throws Exception {
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        // Scalars of 246, 251 and 256 bits (the last with its top bit set) cover a short value, a
        // full-width value, and one whose signed big-endian form needs an extra leading byte.
        BigInteger[] scalars = {BigInteger.ONE.shiftLeft(245).add(BigInteger.valueOf(12345)),
                BigInteger.ONE.shiftLeft(250).add(BigInteger.valueOf(12345)),
                curve.getN().subtract(BigInteger.valueOf(12345))};
        byte[] data = "pay 100".getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < scalars.length; i++) {
            BigInteger d = scalars[i];
            byte[] der = new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1), new ECPrivateKey(256, d)).getEncoded();
            byte[] key = SM2Utils.getPrivateKey(der);
            assertEquals(32, key.length, "scalar of " + (31 + i) + " bytes");
            // The public point d·G in uncompressed form checks the signature made with the
            // extracted key.
            byte[] pub = curve.getG().multiply(d).normalize().getEncoded(false);
            assertTrue(SM2Utils.verifySign(pub, data, SM2Utils.sign(key, data)), "scalar of " + (31 + i) + " bytes");
        }
    }

    private static KeyPair sm2KeyPair() throws Exception {
        // The BouncyCastle provider is passed in directly so that EC generation accepts the
        // sm2p256v1 parameter spec.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        gen.initialize(new ECGenParameterSpec("sm2p256v1"));
        return gen.generateKeyPair();
    }

    /** Uploads the pair as this login's private_key and the bank's public_key. */
    private static KeyPair upload(KeyPair keys) {
        UserCertRepository repo = SpringContextUtil.getBean(UserCertRepository.class);
        // Both keys are stored under the same login and customer ids, each as the Base64 text of
        // its DER encoding.
        repo.upload("private_key", "LOGIN1", "CUST1", b64(keys.getPrivate().getEncoded()));
        repo.upload("public_key", "LOGIN1", "CUST1", b64(keys.getPublic().getEncoded()));
        return keys;
    }

    private static byte[] b64(byte[] der) {
        return Base64.getEncoder().encodeToString(der).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] point(KeyPair keys) {
        // Gives the raw public point bits, the same uncompressed form the scalar test builds from
        // d·G.
        return SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()).getPublicKeyData().getBytes();
    }

    /** URL-encoded reply envelope whose SINFO signs {@code signed} with the pair's private key, carrying {@code sent}. */
    private static String envelope(KeyPair keys, String signed, String sent) throws Exception {
        // Signing one text while carrying another lets a mismatched envelope be built. The XML is
        // written and URL-encoded in GBK like a bank reply.
        byte[] sig = SM2Utils.sign(SM2Utils.getPrivateKey(keys.getPrivate().getEncoded()),
                signed.getBytes(StandardCharsets.UTF_8));
        Element root = JDomUtils.createRoot("BEDC");
        Element sign = JDomUtils.addChild(root, "SIGN");
        JDomUtils.addChild(sign, "SINFO", Base64.getEncoder().encodeToString(sig));
        JDomUtils.addChild(root, "MESSAGE", sent);
        return URLEncoder.encode(JDomUtils.root2StringNoIndentLineNoSeparator(root, "GBK"), "GBK");
    }
}
