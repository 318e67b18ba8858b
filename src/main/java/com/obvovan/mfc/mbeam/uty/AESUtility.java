package com.obvovan.mfc.mbeam.uty;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding, as the pull-print record is sent.
 */
public class AESUtility {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * @param key  16, 24 or 32 key bytes
     * @param iv   16 bytes
     * @param data cipher text, a whole number of blocks
     * @return the plain bytes
     */
    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
