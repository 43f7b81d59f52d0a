/*
 * Drives the agcp plugin end to end through a Gradle test project. evaluate writes a project
 * directory with an SDK path, a manifest and, optionally, agconnect-services.json, applies both
 * plugins and evaluates the project; resValues then reads the strings the plugin put in the
 * default config. assertFails checks failing builds by digging down to the root cause of Gradle's
 * exception. The tests need the sdkDir system property to point at an Android SDK, and each
 * evaluate call uses a fresh folder, so one build never sees another's files.
 */
package com.huawei.agconnect.agcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.build.gradle.BaseExtension;
import com.android.builder.model.ClassField;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Applies the plugin in Gradle after AGP, as a user's build does, and evaluates the project so
 * that AGP creates its variants.
 */
public class AGCPluginBakTest {
    private static final String APP = "com.android.application";
    private static final String APP_ID = "com.example.app";
    /**
     * The config's package name equals APP_ID, which evaluate also sets as the application id;
     * failsWhenThePackageNameDiffers replaces it to make the two disagree.
     */
    private static final String CONFIG =
            "{\"client\":{\"package_name\":\"" + APP_ID + "\",\"app_id\":\"1\"},\"region\":\"DE\"}";

    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void addsEveryLeafEncryptedAndTheKeyValuesToTheDefaultConfig() throws Exception {
        // ConfigParser.toName gives the resource name for a config path, so the test finds the
        // encrypted package name without spelling out the naming itself.
        final String name = ConfigParser.toName("/client/package_name");
        final Map<String, ClassField> values = resValues(evaluate(APP, CONFIG));
        // Three leaves and the four key values.
        assertEquals(7, values.size());
        for (final ClassField field : values.values()) {
            assertEquals("string", field.getType());
            // Every name, the four key values' included, is agc_ followed by 64 hex digits, that
            // is 32 bytes.
            assertTrue(field.getName().matches("agc_[0-9A-F]{64}"));
        }
        // The value is a 00 byte, a 16-byte IV and one 16-byte block; the 15-character package
        // name fits in that one block.
        assertTrue(values.get(name).getValue().matches("00([0-9A-F]{32}){2}"));
        // A second build draws new values.
        assertNotEquals(values.get(name).getValue(),
                resValues(evaluate(APP, CONFIG)).get(name).getValue());
    }

    @Test
    public void failsWhenThePackageNameDiffers() throws Exception {
        assertFails("ERROR: Failed to verify AGConnect-Config '/client/package_name', expected: '"
                + APP_ID + "', but was: 'com.other'", CONFIG.replace(APP_ID, "com.other"));
    }

    @Test
    public void leavesLibrariesAndAppsWithoutConfigAlone() throws Exception {
        // A library project gets no values, and neither does an app whose config is null, because
        // then no agconnect-services.json is written.
        assertTrue(resValues(evaluate("com.android.library", CONFIG)).isEmpty());
        assertTrue(resValues(evaluate(APP, null)).isEmpty());
    }

    @Test
    public void failsWhenTheConfigIsNotJson() throws Exception {
        // contains is used, so whatever parser detail follows the colon does not affect the match.
        assertFails("ERROR: Failed to parse the AGConnect-Config file as JSON: ", "{ not json");
    }

    private Project evaluate(final String androidPlugin, final String config) throws IOException {
        final File dir = mFolder.newFolder();
        // AGP finds the SDK through local.properties, and the path comes from the sdkDir system
        // property.
        write(new File(dir, "local.properties"), "sdk.dir=" + System.getProperty("sdkDir"));
        // AGP reads the package from the manifest when it creates a variant's tasks.
        final File manifest = new File(dir, "src/main/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        write(manifest, "<manifest package=\"" + APP_ID + "\" />");
        if (config != null) {
            write(new File(dir, "agconnect-services.json"), config);
        }
        final Project project = ProjectBuilder.builder().withProjectDir(dir).build();
        project.getPluginManager().apply(androidPlugin);
        project.getPluginManager().apply("com.huawei.agconnect.agcp");
        final BaseExtension android = project.getExtensions().getByType(BaseExtension.class);
        // AGP needs a compile SDK and a build tools version before it can create variants during
        // evaluation.
        android.compileSdkVersion(26);
        android.buildToolsVersion("26.0.2");
        if (androidPlugin.equals(APP)) {
            // The application id is set only for the application plugin; the mismatch test expects
            // APP_ID, which both this id and the manifest carry.
            android.getDefaultConfig().setApplicationId(APP_ID);
        }
        ((ProjectInternal) project).evaluate();
        return project;
    }

    private void assertFails(final String message, final String config) throws IOException {
        try {
            evaluate(APP, config);
            // fail throws an AssertionError, which is not a RuntimeException, so a build that
            // succeeds is not swallowed by the catch below.
            fail("The build did not fail");
        } catch (RuntimeException e) {
            // Gradle wraps the plugin's exception in its own.
            Throwable cause = e;
            // The loop reaches the innermost cause however many layers wrap it, since that is
            // where the plugin's own message sits.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            // The actual message is passed as the assertion text, so a mismatch shows what the
            // build really reported.
            assertTrue(cause.getMessage(), cause.getMessage().contains(message));
        }
    }

    private static Map<String, ClassField> resValues(final Project project) {
        // The map is keyed by resource name, which lets the tests look up the encrypted package
        // name directly.
        return project.getExtensions().getByType(BaseExtension.class).getDefaultConfig()
                .getResValues();
    }

    private static void write(final File file, final String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
