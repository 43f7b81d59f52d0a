package com.huawei.agconnect.config.impl;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the AES key from the random values that are stored beside the encrypted resources.
 */
public final class Keys {
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 128;

    private Keys() {
    }

    /**
     * The three r-values are joined into one secret and sl is its salt, so the same four values
     * always give the same key.
     */
    public static SecretKey buildAesKey(final byte[] rx, final byte[] ry, final byte[] rz,
            final byte[] sl) throws GeneralSecurityException {
        // The order matters: rx, ry and rz are joined as hex, so swapping any two gives another
        // key. Three 16-byte values give 96 characters.
        final char[] secret = (Hex.encodeHexString(rx) + Hex.encodeHexString(ry)
                + Hex.encodeHexString(rz)).toCharArray();
        // 128 bits gives a 16-byte AES key. Changing ITERATIONS or KEY_BITS changes the key that
        // the same four values give.
        final PBEKeySpec spec = new PBEKeySpec(secret, sl, ITERATIONS, KEY_BITS);
        final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(spec).getEncoded();
        // Clears the spec's own copy of the password once the key bytes have been taken.
        spec.clearPassword();
        return new SecretKeySpec(key, "AES");
    }
}
