/*
 * Builds a hybrid-encrypted envelope for a text payload. Key bytes from
 * CipherHelper.createRandomKey are hashed with MD5 into a 16-character AES key that encrypts the
 * text. That key is then encrypted with the key and IV that CipherHelper supplies for the context.
 * The output is a fixed ASCII header, a 4-byte big-endian length, the wrapped key and then the
 * encrypted text. aesEncrypt fits key and IV strings to 16 characters and returns null if anything
 * fails.
 */
package com.dravelin.verify;

import android.content.Context;

import com.dravelin.chiper.CipherHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HSEnvelopUtils {

    /**
     * Both aesEncrypt calls must succeed, because a null return makes the length read below throw
     * NullPointerException.
     */
    public static byte[] buildEnvelope(Context context, String text) {

        byte[] key = CipherHelper.createRandomKey(16);
        String sKey = "";

        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(key);
            byte[] digest = digester.digest();
            StringBuffer hexString = new StringBuffer("");
            // Each digest byte becomes two lowercase hex characters. For example -1 becomes 255
            // and prints 'ff', and 10 prints '0a' because of the leading zero, so the 16-byte MD5
            // gives 32 characters.
            for (int i = 0; i < digest.length; i++) {
                int temp = digest[i];
                if (temp < 0) {
                    temp += 256;
                }
                if (temp < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(temp));
            }
            sKey = hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            sKey = key.toString();
        }

        // Only the first 16 hex characters are kept, so the text key is 16 ASCII bytes; keyBytes,
        // the same 16 bytes, is what gets wrapped.
        String ky = sKey.substring(0, 16);
        byte[] keyBytes = ky.getBytes();
        // The wrapping key and the IV come from CipherHelper as bytes and are turned into Strings
        // with the platform charset before aesEncrypt re-encodes them as UTF-8.
        byte[] pass = CipherHelper.getEncryptKey(context);
        String p = new String(pass);
        byte[] ivBytes = CipherHelper.getEncryptIv(context);
        String iv = new String(ivBytes);

        // The same IV is used to encrypt the payload and to wrap the key.
        byte[] encryptText = HSEnvelopUtils.aesEncrypt(text.getBytes(),ky,iv);
        byte[] encryptKey  = HSEnvelopUtils.aesEncrypt(keyBytes,p,iv);
        int len = encryptKey.length;

        // The wrapped key's length is written big-endian. Sixteen key bytes under PKCS5 padding
        // encrypt to 32 bytes, so b holds 00 00 00 20.
        byte[] b = new byte[4];
        b[0] = (byte) ((len >> 24) & 0xFF);
        b[1] = (byte) ((len >> 16) & 0xFF);
        b[2] = (byte) ((len >> 8) & 0xFF);
        b[3] = (byte) (len & 0xFF);

        byte[] h = "HS".getBytes();
        byte[] v = "01".getBytes();
        byte[] r = "0000".getBytes();

        // The layout is 'HS' (2 bytes) + '01' (2) + '0000' (4) + length (4) + wrapped key +
        // encrypted text. With a 32-byte wrapped key, the encrypted text starts at offset 44.
        byte[] envelope = new byte[h.length + v.length + r.length + b.length + encryptKey.length + encryptText.length];

        System.arraycopy(h, 0, envelope, 0, h.length);
        System.arraycopy(v, 0, envelope, h.length, v.length);
        System.arraycopy(r, 0, envelope, h.length + v.length, r.length);
        System.arraycopy(b, 0, envelope, h.length + v.length + r.length, b.length);
        System.arraycopy(encryptKey, 0, envelope, h.length + v.length + r.length + b.length, encryptKey.length);
        System.arraycopy(encryptText, 0, envelope, h.length + v.length + r.length + b.length + encryptKey.length,
                encryptText.length);
        return envelope;
    }

    /**
     * A Provider named Crypto whose only service entries map SecureRandom.SHA1PRNG to a Harmony
     * implementation class name and mark it as software.
     */
    public final static class CryptoProvider extends Provider {
        public CryptoProvider() {
            super("Crypto", 1.0,
                    "HARMONY (SHA1 digest; SecureRandom; SHA1withDSA signature)");
            put("SecureRandom.SHA1PRNG",
                    "org.apache.harmony.security.provider.crypto.SHA1PRNG_SecureRandomImpl");
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

    /**
     * Encrypts with AES/CBC/PKCS5Padding using the UTF-8 bytes of sKey and sIv, each fitted to 16
     * characters. Any exception, such as a key whose byte length is not a valid AES size, makes it
     * return null.
     */
    public static byte[] aesEncrypt(byte[] encryptText, String sKey, String sIv) {

        try {
            // pad the key with spaces up to 16 chars
            StringBuffer sf = new StringBuffer();
            sf.append(sKey);
            // For example, key 'abc' becomes 'abc' plus 13 spaces, and a 32-character key keeps
            // only its first 16 characters.
            while (sf.length() < 16) {
                sf.append(" ");
            }
            String ky = sf.substring(0,16);

            byte[] keyBytes = null;
            try {
                keyBytes = ky.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes,"AES");
            //"算法/模式/补码方式"
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // pad the IV with spaces up to 16 chars
            StringBuffer sf1 = new StringBuffer(16);
            sf1.append(sIv);
            while (sf1.length() < 16) {
                sf1.append(" ");
            }

            String iv = sf1.substring(0,16);

            byte[] ivBytes = null;
            try {
                ivBytes = iv.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE,skeySpec,ivSpec);
            byte[] encrypted = cipher.doFinal(encryptText);
            return encrypted;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when a step above threw.
        return null;
    }
}
