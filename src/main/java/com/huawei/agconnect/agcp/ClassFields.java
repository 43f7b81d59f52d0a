package com.huawei.agconnect.agcp;

import com.android.builder.internal.ClassFieldImpl;
import com.android.builder.model.ClassField;

/**
 * Makes the string resources that SecurityConfig stores its key material in.
 */
final class ClassFields {
    private static final String RES_TYPE_STRING = "string";

    private ClassFields() {
    }

    /**
     * The type is always "string", so every field made here is read back as a string resource.
     */
    static ClassField newString(final String name, final String value) {
        return new ClassFieldImpl(RES_TYPE_STRING, name, value);
    }
}
