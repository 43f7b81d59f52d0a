/*
 * Calls SecurityConfig.encrypt on one string and checks the count and hex shape of the result,
 * then checks that Keys.buildAesKey is repeatable.
 */
package com.huawei.agconnect.agcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.android.builder.internal.ClassFieldImpl;
import com.android.builder.model.ClassField;
import com.huawei.agconnect.config.impl.Keys;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * Checks the form of the output only: nothing here decrypts it.
 */
public class SecurityConfigTest {
    /**
     * One input value: five bytes of text under the name agc_a.
     */
    private static final Map<String, ClassField> VALUES =
            Collections.singletonMap("agc_a", new ClassFieldImpl("string", "agc_a", "hello"));

    @Test
    public void addsFourKeyValuesAndPrefixesEachCiphertextWithZeroAndIv() throws Exception {
        final Map<String, ClassField> out = SecurityConfig.encrypt(VALUES);
        assertEquals(5, out.size());
        int keyValues = 0;
        for (final ClassField field : out.values()) {
            // Any name that is not in the input is one of the added key values, each 16 bytes
            // written as 32 hex digits.
            if (!VALUES.containsKey(field.getName())) {
                assertTrue(field.getValue().matches("[0-9A-F]{32}"));
                keyValues++;
            }
        }
        assertEquals(4, keyValues);
        // The encrypted entry keeps its name and its string type.
        assertEquals("string", out.get("agc_a").getType());
        // Zero byte, IV, then the 5 bytes padded to one block.
        assertTrue(out.get("agc_a").getValue().matches("00[0-9A-F]{32}[0-9A-F]{32}"));
    }

    @Test
    public void drawsNewValuesOnEachCall() throws Exception {
        final Map<String, ClassField> first = SecurityConfig.encrypt(VALUES);
        final Map<String, ClassField> second = SecurityConfig.encrypt(VALUES);
        for (final String name : first.keySet()) {
            // Every entry differs between the two calls, the ciphertext included, because each
            // call draws new key values and a new IV.
            assertNotEquals(first.get(name).getValue(), second.get(name).getValue());
        }
    }

    @Test
    public void buildsTheSameKeyFromTheSameValues() throws Exception {
        final byte[] r = new byte[16];
        final byte[] key = Keys.buildAesKey(r, r, r, r).getEncoded();
        // 128 key bits give 16 bytes.
        assertEquals(16, key.length);
        // A second derivation from the same four arrays yields the same bytes.
        assertArrayEquals(key, Keys.buildAesKey(r, r, r, r).getEncoded());
    }
}
