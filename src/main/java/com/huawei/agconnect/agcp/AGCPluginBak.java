/*
 * Gradle plugin that, for an Android application project, reads a JSON config file from the
 * project directory and checks that its package name matches each variant's application ID. It
 * then adds the file's leaf values to the default config as encrypted string resources. apply
 * gates on the Android application plugin. parseAGCConfigToResValue runs ConfigParser, then
 * verifyConfig, then SecurityConfig.encrypt. The variant check itself runs later, through a
 * callback for each variant.
 */
package com.huawei.agconnect.agcp;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.dsl.DefaultConfig;
import com.android.builder.model.ClassField;

import java.io.File;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class AGCPluginBak implements Plugin<Project> {
    private static final String CONFIG_FILE_NAME = "agconnect-services.json";

    private static final String PACKAGE_NAME_PATH = "/client/package_name";

    @Override
    public void apply(Project project) {
        // Checked only at the moment this plugin is applied, so the Android application plugin
        // must be applied first; otherwise nothing is done.
        if (!project.getPlugins().hasPlugin("com.android.application")) {
            return;
        }
        parseAGCConfigToResValue(project);
    }

    private static void parseAGCConfigToResValue(final Project project) {
        final AppExtension android = project.getExtensions().getByType(AppExtension.class);
        final DefaultConfig defaultConfig = android.getDefaultConfig();

        final File configFile = new File(project.getProjectDir(), CONFIG_FILE_NAME);
        // A missing file is skipped silently, while parse or encryption failures stop the build
        // with a GradleException.
        if (!configFile.exists()) {
            return;
        }

        final ConfigParser configParser;
        try {
            configParser = new ConfigParser();
            configParser.parse(configFile);
        } catch (Exception e) {
            throw new GradleException("ERROR: Failed to parse the AGConnect-Config file as JSON: "
                    + e.getMessage());
        }

        // The package name is read from the parsed plaintext values; a missing path yields an
        // empty string, which fails the check below for any non-empty application ID.
        verifyConfig(android, defaultConfig.getApplicationId(), configParser.getValue(PACKAGE_NAME_PATH));

        final Map<String, ClassField> configValues;
        try {
            configValues = SecurityConfig.encrypt(configParser.getValues());
        } catch (Exception e) {
            throw new GradleException("ERROR: Failed to protect the AGConnect-Config: "
                    + e.getMessage());
        }
        defaultConfig.addResValues(configValues);
    }

    private static void verifyConfig(
            final AppExtension android, final String defAppId, final String pkgName) {
        // all() runs the action for variants already present and for each one added later, so the
        // check happens as variants are created rather than during this call.
        android.getApplicationVariants().all(new Action<ApplicationVariant>() {
            @Override
            public void execute(final ApplicationVariant appVariant) {
                verifyPackageName(appVariant);
            }

            private void verifyPackageName(final ApplicationVariant appVariant) {
                String appId = appVariant.getApplicationId();
                // Example: a variant with no application ID of its own uses the defaultConfig one,
                // so "com.example.app" there must equal the file's /client/package_name exactly.
                if (appId == null || appId.isEmpty()) {
                    appId = defAppId;
                }
                if (pkgName == null || !pkgName.equals(appId)) {
                    throw new GradleException("ERROR: Failed to verify AGConnect-Config '"
                            + PACKAGE_NAME_PATH + "', expected: '" + appId + "', but was: '" + pkgName + "'");
                }
            }
        });
    }
}
