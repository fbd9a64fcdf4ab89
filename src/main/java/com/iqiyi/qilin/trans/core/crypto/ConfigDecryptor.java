/*
 * Decrypts one config string: Base64 decode, AES decrypt with the key's UTF-8 bytes, then read the
 * result as UTF-8.
 */
package com.iqiyi.qilin.trans.core.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server sends its config as Base64 of AES (ECB, PKCS5 padding) with the app's config key.
 */
public class ConfigDecryptor {
    public static String decrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key must be 16, 24 or 32 bytes in UTF-8, or init throws InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        // Bad Base64 or bad padding throws to the caller.
        return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
