/*
 * Encrypts and decrypts strings with AES-GCM under a 256-bit key kept hex-encoded in settings
 * under "cihper". encrypt returns Base64 of a 16-byte IV, then the 16-byte GCM tag, then the
 * ciphertext, and decrypt splits that layout apart again. Both directions get their cipher from
 * getCipher, so they use the same stored key.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.norvonex.confluence.plugin.tablefilter.ao.service.SettingsService;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class Encrypter {

    private SettingsService settingsService;

    public Encrypter(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    public String decrypt(String b64) throws Exception {
        byte[] decoded = Base64.decodeBase64(b64);
        // Decoded layout: bytes 0 to 15 are the IV, 16 to 31 the tag, and 32 onward the
        // ciphertext.
        byte[] iv = Arrays.copyOfRange(decoded, 0, 16);
        byte[] tag = Arrays.copyOfRange(decoded, 16, 32);
        byte[] bytes = Arrays.copyOfRange(decoded, 32, decoded.length);

        Cipher cipher = getCipher(iv, Cipher.DECRYPT_MODE);
        // The ciphertext goes in first and the tag last, the order GCM decryption expects; doFinal
        // checks the tag and throws if data or key do not match.
        cipher.update(bytes);
        return new String(cipher.doFinal(tag), StandardCharsets.UTF_8);
    }

    public String encrypt(String value) throws Exception {
        byte[] iv = generateRandom();
        Cipher cipher = getCipher(iv, Cipher.ENCRYPT_MODE);
        byte[] bytes = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

        // GCM output is the ciphertext with the 16-byte tag appended, so this array holds IV + tag
        // + ciphertext; for example, a 5-byte value gives 21 cipher bytes and 16 + 16 + 5 = 37
        // combined bytes.
        byte[] combined = new byte[iv.length + 16 + bytes.length - 16];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(bytes, bytes.length - 16, combined, iv.length, 16);
        System.arraycopy(bytes, 0, combined, iv.length + 16, bytes.length - 16);

        return Base64.encodeBase64String(combined);
    }

    private Cipher getCipher(byte[] iv, int mode) throws Exception {
        // The stored hex key is read for every operation, and generateKey runs before this lookup
        // on every call, whether or not a stored key comes back.
        String key = settingsService.getOrSet("cihper", generateKey());

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] secretBytes = Hex.decodeHex(key.toCharArray());
        SecretKeySpec keySpec = new SecretKeySpec(secretBytes, "AES");
        // The 128-bit tag length matches the 16 bytes set aside for the tag in the combined
        // layout.
        cipher.init(mode, keySpec, new GCMParameterSpec(128, iv));
        return cipher;
    }

    private String generateKey() throws NoSuchAlgorithmException {
        final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        SecretKey key = keyGenerator.generateKey();
        byte[] bytes = key.getEncoded();
        return Hex.encodeHexString(bytes);
    }

    private byte[] generateRandom() {
        SecureRandom random = new SecureRandom();
        return random.generateSeed(16);
    }
}
