/*
 * Decrypts base64 licence text with the public key of an X.509 certificate supplied at
 * construction, and returns the plaintext as UTF-8. The decoded bytes are cut into blocks of at
 * most 128 bytes. Each block is decrypted by its own doFinal call, which resets the cipher for the
 * next block, and the outputs are concatenated. A failure while parsing the certificate or
 * decrypting is logged and then thrown as IllegalArgumentException.
 */
package com.norvonex.lib.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class NorvonexLicenseDecryptor {

    final private X509Certificate cert;
    private static final Logger logger = Logger.getLogger(NorvonexLicenseDecryptor.class);

    /**
     * Expects a printable (PEM) X.509 certificate; its public key decrypts licences. Without one
     * (null) nothing can be decrypted, and every licence is refused.
     */
    public NorvonexLicenseDecryptor(String printableCert) {
        if (printableCert == null) {
            cert = null;
            return;
        }
        try {
            ByteArrayInputStream bis1 = new ByteArrayInputStream(printableCert.getBytes());
            // A parse failure is logged and rethrown as IllegalArgumentException.
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cert = (X509Certificate) cf.generateCertificate(bis1);
        } catch (CertificateException e) {
            logger.error("Error parsing open key", e);
            throw new IllegalArgumentException(e);
        }
    }

    public String decrypt(String cryptedBase64License) throws IllegalArgumentException {
        try {
            // These checks throw inside the try block, so the catch below logs them and rewraps
            // them, keeping the original message as the cause.
            if (cryptedBase64License == null) {
                throw new IllegalArgumentException("License is Null");
            }
            if (cryptedBase64License.length() == 0) {
                throw new IllegalArgumentException("Zero length argument");
            }

            Cipher cipher = Cipher.getInstance("RSA");
            // With no certificate, getCert returns null and getPublicKey throws here. That error
            // is caught and rewrapped like any other, which is how every licence gets refused.
            cipher.init(Cipher.DECRYPT_MODE, getCert().getPublicKey());

            ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decodeBase64(cryptedBase64License.getBytes()));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            while (inputStream.available() > 0) {
                int partLength = inputStream.available();
                // Chunking example: 300 decoded bytes are read as blocks of 128, 128 and 44.
                if (partLength > 128) {
                    partLength = 128;
                }
                byte[] cryptedBytesPart = new byte[partLength];
                inputStream.read(cryptedBytesPart);
                outputStream.write(cipher.doFinal(cryptedBytesPart));

            }
            // The bytes are joined before decoding, so a multi-byte UTF-8 character split across
            // two blocks still decodes correctly.
            return outputStream.toString("UTF-8");

        } catch (Exception e) {
            logger.error("Decryption error", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the field unchanged; it is null when the constructor received no certificate.
     */
    private X509Certificate getCert() throws CertificateException {
        return cert;
    }


}
