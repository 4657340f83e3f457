/*
 * Turns a Base64 license key into plain text by RSA-decrypting it with the public key of a
 * certificate embedded in the class. decrypt decodes the Base64, splits the bytes into blocks,
 * decrypts each block on its own and joins the results as UTF-8. The certificate is parsed once
 * and kept in a static field. Every failure, including null or empty input, leaves as
 * IllegalArgumentException, which the license manager's callers rely on.
 */
package com.norvonex.confluence.extra.cipe.config.license;

import com.atlassian.user.util.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

public class LicenseDecryptor {

    private static X509Certificate cert = null;

    public static String decrypt(String cryptedBase64License) throws IllegalArgumentException {
        try {
            // A null argument throws NullPointerException here, and the catch below converts that
            // too.
            if (cryptedBase64License.length() == 0)
                throw new IllegalArgumentException("Zero length argument");
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, getCert().getPublicKey());

            ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64Encoder.decode(cryptedBase64License.getBytes()));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int bytesToRead;
            // The stream wraps a byte array, so available() is exactly the number of bytes left.
            // Each block is at most 128 bytes: for 300 decoded bytes the loop decrypts blocks of
            // 128, 128 and 44.
            while (inputStream.available() > 0) {
                bytesToRead = inputStream.available();
                if (bytesToRead > 128) bytesToRead = 128;
                byte[] cryptedBytesPart = new byte[bytesToRead];
                inputStream.read(cryptedBytesPart);
                // doFinal resets the cipher to its initialised state, so the same instance can
                // decrypt the next block.
                outputStream.write(cipher.doFinal(cryptedBytesPart));
            }
            return outputStream.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static X509Certificate getCert() throws CertificateException {
        if (cert == null) {
            String printableCert = "-----BEGIN CERTIFICATE-----\n" +
                    "MIICuzCCAiSgAwIBAgIBADANBgkqhkiG9w0BAQQFADBOMRIwEAYDVQQKEwlTdGls\n" +
                    "dFNvZnQxHzAdBgNVBAMTFlN0aWx0U29mdCBMaWNlbnNlIENlcnQxCzAJBgNVBAYT\n" +
                    "AlVTMQowCAYDVQQIEwEtMB4XDTEwMDgzMTE0NTEyNFoXDTIwMDgyODE0NTEyNFow\n" +
                    "TjESMBAGA1UEChMJU3RpbHRTb2Z0MR8wHQYDVQQDExZTdGlsdFNvZnQgTGljZW5z\n" +
                    "ZSBDZXJ0MQswCQYDVQQGEwJVUzEKMAgGA1UECBMBLTCBnzANBgkqhkiG9w0BAQEF\n" +
                    "AAOBjQAwgYkCgYEAzvOvy8MXHSnL4Vq5KlQ6H76VGZRAyDnJfHNfaTT0pXPOSgj+\n" +
                    "RLxtPMFiiebqzcFHKdUIOVgLyb6pIyi0oCsLmkbHc6sNXKnKHLn6SRf9JtcLwfmt\n" +
                    "FYoyaYgqy0n8sI5luFA/Cd2lHP3WqsUCtuM/zvkE25ciJuFwPf9giz7keZUCAwEA\n" +
                    "AaOBqDCBpTAdBgNVHQ4EFgQUsI9LoZWeMVqDCStjW28+gIuVz28wdgYDVR0jBG8w\n" +
                    "bYAUsI9LoZWeMVqDCStjW28+gIuVz2+hUqRQME4xEjAQBgNVBAoTCVN0aWx0U29m\n" +
                    "dDEfMB0GA1UEAxMWU3RpbHRTb2Z0IExpY2Vuc2UgQ2VydDELMAkGA1UEBhMCVVMx\n" +
                    "CjAIBgNVBAgTAS2CAQAwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQQFAAOBgQAs\n" +
                    "/ZhhnCWsN9Zb/C2Lq5C7To6piDj5aKfaJec62Fg3y/6OSnVuUXov85hynzwS0/Wc\n" +
                    "+m9LKFM1nnO7oVbQqtvB7T+msYbcLl8xTr/K/7GoTJYhEwlK/KdTLBnGdapg2aVo\n" +
                    "X7fU68wgtmDll95iyayhtyUx0B6X0QazS0P1RxvpiA==\n" +
                    "-----END CERTIFICATE-----";
            ByteArrayInputStream certInputStream = new ByteArrayInputStream(printableCert.getBytes());
            // Parsing happens only on the first call, and later calls return the same certificate
            // object.
            cert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(certInputStream);
        }
        return cert;
    }
}
