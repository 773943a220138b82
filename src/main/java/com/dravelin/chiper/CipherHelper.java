package com.dravelin.chiper;

import android.content.Context;

import com.dravelin.feacapan.R;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Key material for the HS envelope: a random key per request, and the shared key and IV from the
 * settings (the server stand-in reads the same settings file).
 */
public class CipherHelper {

    public static byte[] createRandomKey(int length) {
        byte[] key = new byte[length];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static byte[] getEncryptKey(Context context) {
        return context.getString(R.string.encrypt_key).getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] getEncryptIv(Context context) {
        return context.getString(R.string.encrypt_iv).getBytes(StandardCharsets.UTF_8);
    }
}
