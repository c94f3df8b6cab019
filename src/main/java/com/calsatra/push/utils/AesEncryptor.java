/*
 * Encrypts one string per call: it reads the key resource, sets up a fresh cipher, encrypts the
 * UTF-8 bytes and returns them as single-line Base64, throwing any key or cipher failure to the
 * caller.
 */
package com.calsatra.push.utils;

import android.util.Base64;

import com.calsatra.push.R;
import com.calsatra.push.Smart24;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the SMS fallback payloads: AES/ECB/PKCS5Padding under the key the monitoring
 * service shares (setting sms_encryption_key, 16, 24 or 32 bytes), sent as Base64 text.
 */
public final class AesEncryptor {
    private AesEncryptor() {
    }

    public static String encrypt(String plainText) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key length is the UTF-8 byte count, not the character count, and any length but 16,
        // 24 or 32 bytes makes init throw InvalidKeyException.
        byte[] key = Smart24.getAppContext().getString(R.string.sms_encryption_key).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Padding rounds up to whole 16-byte blocks: 5 bytes give 16, and exactly 16 give 32.
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
