package com.valtadex;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * Llave privada y certificado de un CSD o de una e.firma, para sellar CFDI y firmar las
 * peticiones a los servicios del SAT.
 */
public class LbsCrypt {

    // Made once: building the provider is slow.
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private PrivateKey privateKey;
    private byte[] certificado;
    private BigInteger serial;
    private String issuer;

    /**
     * Both streams are read to the end and closed.
     *
     * @param key la llave privada: PKCS#8 EncryptedPrivateKeyInfo en DER, cifrada con password
     * @param password la contraseña de la llave
     * @param cer el certificado X.509 en DER
     * @throws javax.security.cert.CertificateException is never thrown; it is declared because
     *         the callers catch it.
     */
    @SuppressWarnings("removal")
    public LbsCrypt(InputStream key, String password, InputStream cer)
            throws GeneralSecurityException, IOException, javax.security.cert.CertificateException
    {
        try (key; cer) {
            // The JDK cannot decrypt PBES2 with 3DES, the scheme the SAT uses, so the key is
            // decrypted with BouncyCastle.
            PKCS8EncryptedPrivateKeyInfo encrypted
                    = new PKCS8EncryptedPrivateKeyInfo(InputStreamToByteArray(key));
            try {
                privateKey = new JcaPEMKeyConverter().getPrivateKey(encrypted.decryptPrivateKeyInfo(
                        new JceOpenSSLPKCS8DecryptorProviderBuilder()
                                .setProvider(BC)
                                .build(password.toCharArray())));
            } catch (PKCSException | OperatorCreationException e) {
                // A wrong password or a damaged key ends here.
                throw new GeneralSecurityException(e.getMessage(), e);
            }

            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(cer);
            certificado = cert.getEncoded();
            serial = cert.getSerialNumber();
            issuer = cert.getIssuerX500Principal().getName();
        }
    }

    /**
     * The SAT writes the certificate number as ASCII digits in the serial's bytes, so the
     * NoCertificado is those bytes read as text.
     */
    public String getCertNo() {
        return new String(serial.toByteArray(), StandardCharsets.US_ASCII);
    }

    /**
     * The certificate DER in Base64, one line, as the Certificado attribute takes it.
     */
    public String getB64Certificado() {
        return Base64.getEncoder().encodeToString(certificado);
    }

    /**
     * The serial as a decimal integer, as xmldsig's X509SerialNumber takes it.
     */
    public String getSerialNumber() {
        return serial.toString();
    }

    /**
     * The issuer's distinguished name (RFC 2253), as xmldsig's X509IssuerName takes it.
     */
    public String getIssuerName() {
        return issuer;
    }

    /**
     * Sello de un CFDI 3.3 o 4.0: SHA256withRSA, en Base64.
     */
    public String sellarCfdi33(byte[] data)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        return sign("SHA256withRSA", data);
    }

    /**
     * Sello de un CFDI 3.2 y firma de las peticiones de descarga masiva: SHA1withRSA, en Base64.
     */
    public String sellarCfdi32(byte[] data)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        return sign("SHA1withRSA", data);
    }

    private String sign(String algorithm, byte[] data)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(privateKey);
        signature.update(data);
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * SHA-1 digest of the UTF-8 text, in Base64 (xmldsig DigestValue).
     */
    public static String sha1WithB64(String s) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return Base64.getEncoder().encodeToString(md.digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] getFileBytes(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * Reads the stream to its end; the stream is left open.
     */
    public static byte[] InputStreamToByteArray(InputStream is) throws IOException {
        return is.readAllBytes();
    }
}
