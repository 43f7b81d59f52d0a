/*
 * Flattens a JSON file into string resource fields: each leaf value is stored under "agc_" plus
 * the hex SHA-256 of its slash-joined key path. Lookups by path hash the path the same way. parse
 * fills the map, after which getValues and getValue read it; getValues hands out the map itself
 * rather than a copy.
 */
package com.huawei.agconnect.agcp;

import com.android.builder.internal.ClassFieldImpl;
import com.android.builder.model.ClassField;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.huawei.agconnect.config.impl.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.gradle.api.logging.Logging;

class ConfigParser {
    private static final String RES_TYPE_STRING = "string";
    private static final String RES_NAME_PREFIX = "agc_";
    private static final char PATH_SEPARATOR = '/';

    /**
     * Keyed by hashed resource name, with the name also held inside each field.
     */
    private final Map<String, ClassField> mValues = Maps.newHashMap();

    void parse(final File config)
            throws FileNotFoundException, UnsupportedEncodingException,
                   NoSuchAlgorithmException, JsonParseException {
        // Clears earlier results so that a second parse replaces them instead of merging.
        mValues.clear();
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(config), "UTF-8");
            final JsonElement root = new JsonParser().parse(reader);
            toResValues(root, "");
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    Map<String, ClassField> getValues() {
        return mValues;
    }

    String getValue(final String path) {
        final String name;
        try {
            name = toName(path);
        } catch (Exception e) {
            // A hashing failure or an unknown path both read as an empty string, never null.
            return "";
        }
        final ClassField value = mValues.get(name);
        if (value != null) {
            return value.getValue();
        }
        return "";
    }

    private void toResValues(final JsonElement element, final String path)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Objects recurse with each key appended, e.g. {"client":{"package_name":"x"}} reaches its
        // leaf with path /client/package_name; an empty object adds nothing.
        if (element.isJsonObject()) {
            final JsonObject jsonObj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
                toResValues(entry.getValue(), path + PATH_SEPARATOR + entry.getKey());
            }
        } else {
            // Arrays, primitives and JSON null are all leaves; arrays are not descended into, so
            // an array's contents share its one path.
            final String name = toName(path);
            final String value = toValue(element);
            Logging.getLogger(getClass()).info("--I- " + name + "(" + path + ")");
            mValues.put(name, new ClassFieldImpl(RES_TYPE_STRING, name, value));
        }
    }

    static String toName(final String path)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // A 32-byte digest gives 64 hex digits, so every name built here is 68 characters long.
        return RES_NAME_PREFIX + Hex.encodeHexString(sha256(path.getBytes("UTF-8")));
    }

    private static String toValue(final JsonElement element) {
        try {
            // Strings come back unquoted, and a one-element array yields its element; null or a
            // two-element array has no single string form and falls back to its JSON text, e.g.
            // [1,2].
            return element.getAsString();
        } catch (Exception e) {
            return element.toString();
        }
    }

    private static byte[] sha256(final byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
