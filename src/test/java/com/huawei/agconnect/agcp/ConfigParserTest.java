/*
 * Writes a small JSON file and checks how ConfigParser flattens it into strings keyed by
 * slash-separated paths.
 */
package com.huawei.agconnect.agcp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigParserTest {
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void flattensNestedKeysAndKeepsArraysAndNullsAsJsonText() throws Exception {
        final File file = mFolder.newFile();
        Files.write(file.toPath(), "{\"a\":{\"b\":{\"c\":\"x\"}},\"arr\":[1,2],\"n\":null,\"num\":3}"
                .getBytes(StandardCharsets.UTF_8));
        final ConfigParser parser = new ConfigParser();
        parser.parse(file);
        // There are four leaves, /a/b/c, /arr, /n and /num; the objects a and b add no entries of
        // their own.
        assertEquals(4, parser.getValues().size());
        assertEquals("x", parser.getValue("/a/b/c"));
        // An array is not walked into; its compact JSON text becomes the value.
        assertEquals("[1,2]", parser.getValue("/arr"));
        assertEquals("null", parser.getValue("/n"));
        assertEquals("3", parser.getValue("/num"));
        // An absent path yields an empty string, not null.
        assertEquals("", parser.getValue("/absent"));
    }
}
