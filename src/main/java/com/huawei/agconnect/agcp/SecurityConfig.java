/*
 * Encrypts resource field values with AES-CBC under a key that Keys.buildAesKey builds from four
 * fresh 16-byte random values. It returns the encrypted fields together with those four values,
 * stored as hex string fields under fixed names. Each field keeps its type and name; only its
 * value is replaced, by the hex of a zero byte, the IV and the ciphertext. The result is a new
 * sorted map, and the input map is only read.
 */
package com.huawei.agconnect.agcp;

import com.android.builder.internal.ClassFieldImpl;
import com.android.builder.model.ClassField;
import com.google.common.collect.Maps;
import com.huawei.agconnect.config.impl.Hex;
import com.huawei.agconnect.config.impl.Keys;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

class SecurityConfig {
    private static final String RX_NAME = "agc_D96112F0F656550C8068DE16CF313478D253DDAF4E18EEE01F6D94CA6DD5013F";
    private static final String RY_NAME = "agc_1F79ACBA9BD8A7666759524C3052C88689CBB5873811854517CBBE65DC268EAA";
    private static final String RZ_NAME = "agc_F56D9E20C47154729D3F411FD73FA2BDDF0330EB0A9873ACC352CC371FC5A767";
    private static final String SL_NAME = "agc_B9EAB77AB7FDFB9A9577EEAC5B15C13D00CD198883FD8D2BCF6CD048B1DB8EAC";

    static Map<String, ClassField> encrypt(final Map<String, ClassField> resValues)
            throws UnsupportedEncodingException, GeneralSecurityException {
        // A tree map orders the output by resource name, so the fixed names sort in among the
        // hashed ones.
        final Map<String, ClassField> outResValues = Maps.newTreeMap();
        // New random bytes on every call mean each build produces different key material and
        // different ciphertexts for the same config.
        final byte[] rxBytes = getSecureRandom(16);
        final String rxHex = Hex.encodeHexString(rxBytes);
        final byte[] ryBytes = getSecureRandom(16);
        final String ryHex = Hex.encodeHexString(ryBytes);
        final byte[] rzBytes = getSecureRandom(16);
        final String rzHex = Hex.encodeHexString(rzBytes);
        final byte[] slBytes = getSecureRandom(16);
        final String slHex = Hex.encodeHexString(slBytes);
        // These four values are the arguments from which the key below is built, and they are
        // written out unencrypted beside the ciphertexts.
        outResValues.put(RX_NAME, ClassFields.newString(RX_NAME, rxHex));
        outResValues.put(RY_NAME, ClassFields.newString(RY_NAME, ryHex));
        outResValues.put(RZ_NAME, ClassFields.newString(RZ_NAME, rzHex));
        outResValues.put(SL_NAME, ClassFields.newString(SL_NAME, slHex));
        final SecretKey key = Keys.buildAesKey(rxBytes, ryBytes, rzBytes, slBytes);
        for (Map.Entry<String, ClassField> entry : resValues.entrySet()) {
            final ClassField cf = entry.getValue();
            final byte[] text = cf.getValue().getBytes("UTF-8");
            final byte[] ciphertext = encryptAes128(key, text);
            final String ciphertextHex = Hex.encodeHexString(ciphertext);
            // The map key is kept as is, while type and name are copied from the field itself.
            outResValues.put(entry.getKey(),
                    new ClassFieldImpl(cf.getType(), cf.getName(), ciphertextHex));
        }
        return outResValues;
    }

    private static byte[] encryptAes128(final SecretKey key, final byte[] text)
            throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // No IV is passed, so in CBC mode the provider generates a random one, which getIV reads
        // back after encrypting.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        final byte[] cipherText = cipher.doFinal(text);
        final byte[] iv = cipher.getIV();
        if (iv == null) {
            throw new GeneralSecurityException("Fail to receive IV.");
        }
        // Layout: one zero byte, then the IV, then the ciphertext.
        final byte[] cipherTextWithIV = new byte[1 + iv.length + cipherText.length];
        cipherTextWithIV[0] = 0x00;
        System.arraycopy(iv, 0, cipherTextWithIV, 1, iv.length);
        System.arraycopy(cipherText, 0, cipherTextWithIV, 1 + iv.length, cipherText.length);
        return cipherTextWithIV;
    }

    private static byte[] getSecureRandom(final int size) {
        // Returns exactly size bytes from a new SecureRandom; encrypt asks for 16 each time.
        final SecureRandom random = new SecureRandom();
        final byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }
}
