package com.norvonex.confluence.quiz.utils;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.spring.container.ContainerManager;
import com.norvonex.confluence.quiz.entity.AttachmentParams;
import com.norvonex.confluence.quiz.entity.MailParams;
import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.ObjectMapper;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Seals mail link and attachment parameters so a learner can neither read nor change them: JSON,
 * encrypted with AES/GCM under one secret key of this install, as Base64 of IV and ciphertext. A
 * changed or foreign token fails to decrypt. The key is made once and kept in the host's global
 * settings, so links stay valid after a restart and on every node.
 */
public class QuizEncrypter {

    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String KEY_NAME = "com.norvonex.confluence.quiz.link-key";

    private QuizEncrypter() {
    }

    public static String encrypt(MailParams params) throws Exception {
        return Base64.encodeBase64String(seal(MAPPER.writeValueAsBytes(params)));
    }

    public static MailParams decrypt(String value) throws Exception {
        return MAPPER.readValue(open(value), MailParams.class);
    }

    /**
     * URL-safe Base64 without padding, so the token can stand as a path segment or parameter as it
     * is.
     */
    public static String encryptAsEncodedUrl(AttachmentParams params) throws Exception {
        return Base64.encodeBase64URLSafeString(seal(MAPPER.writeValueAsBytes(params)));
    }

    public static AttachmentParams decryptAttachmentParams(String value) throws Exception {
        return MAPPER.readValue(open(value), AttachmentParams.class);
    }

    private static byte[] seal(byte[] plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain);
        byte[] combined = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, combined, IV_LENGTH, sealed.length);
        return combined;
    }

    /**
     * Reads standard or URL-safe Base64; a token too short to hold an IV and tag, or one whose tag
     * does not verify, throws.
     */
    private static byte[] open(String value) throws Exception {
        byte[] combined = Base64.decodeBase64(value);
        if (combined.length < IV_LENGTH + 16) {
            throw new IllegalArgumentException("Token too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, combined, 0, IV_LENGTH));
        return cipher.doFinal(combined, IV_LENGTH, combined.length - IV_LENGTH);
    }

    private static synchronized SecretKey key() {
        BandanaManager bandana = (BandanaManager) ContainerManager.getComponent("bandanaManager");
        String stored = (String) bandana.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, KEY_NAME);
        if (stored == null) {
            stored = Base64.encodeBase64String(generateKey().getEncoded());
            bandana.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, KEY_NAME, stored);
        }
        return new SecretKeySpec(Base64.decodeBase64(stored), "AES");
    }

    private static SecretKey generateKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
