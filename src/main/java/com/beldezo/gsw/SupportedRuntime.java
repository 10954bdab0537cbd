/*
 * Checks at startup that the server's Minecraft version and Java feature release fall within what
 * the plugin supports. The supported range is read once, during class initialization, from a
 * properties resource packed with the build. requireSupported parses the server version string and
 * compares its major and minor numbers against that range. It throws with a readable message when
 * either check fails.
 */
package com.beldezo.gsw;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SupportedRuntime {
    private static final Pattern RANGE = Pattern.compile("(\\d+)\\.(\\d+)-(\\d+)\\.(\\d+)");
    /**
     * Accepts strings such as 1.21, 1.21.4-R0.1-SNAPSHOT or 1.21.4.build.12-stable, capturing only
     * the first two numbers.
     */
    private static final Pattern MINECRAFT_VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.\\d+)?(?:\\.build\\.\\d+-(?:stable|beta|alpha)|-R\\d+\\.\\d+(?:-SNAPSHOT)?)?");
    /**
     * Any exception from loadRange escapes the static initializer, so the class fails to
     * initialize and no check can run.
     */
    private static final String MINECRAFT_RANGE = loadRange();

    private SupportedRuntime() {}

    public static String minecraftRange() {
        return MINECRAFT_RANGE;
    }

    static void requireSupported(String bukkitVersion, int javaFeature) {
        // Java below 25 is rejected whatever the Minecraft version.
        if (javaFeature < 25 || !supportsMinecraft(bukkitVersion)) {
            throw new IllegalStateException("GamemodeSwitcher requires Minecraft "
                + MINECRAFT_RANGE.replace("-", " through ")
                + " (including patch releases) and Java 25 or newer; found Minecraft "
                + bukkitVersion + " and Java " + javaFeature + ".");
        }
    }

    private static boolean supportsMinecraft(String bukkitVersion) {
        // A null or non-matching version string counts as unsupported instead of throwing.
        Matcher version = bukkitVersion == null ? null : MINECRAFT_VERSION.matcher(bukkitVersion);
        if (version == null || !version.matches()) return false;
        Matcher range = RANGE.matcher(MINECRAFT_RANGE);
        if (!range.matches()) return false;
        int major = Integer.parseInt(version.group(1));
        int minor = Integer.parseInt(version.group(2));
        // Both ends must share the version's major number, and then the minor number is checked
        // inclusively. For example, 1.21.4 against 1.20-1.21 gives major 1 and minor 21, which
        // passes.
        return major == Integer.parseInt(range.group(1))
            && major == Integer.parseInt(range.group(3))
            && minor >= Integer.parseInt(range.group(2))
            && minor <= Integer.parseInt(range.group(4));
    }

    private static String loadRange() {
        try (InputStream input = SupportedRuntime.class.getClassLoader()
            .getResourceAsStream("gamemodeswitcher-build.properties")) {
            if (input == null)
                throw new IllegalStateException("GamemodeSwitcher build metadata is missing: gamemodeswitcher-build.properties");
            Properties properties = new Properties();
            properties.load(input);
            // A missing key becomes an empty string, which fails the pattern and is reported like
            // any malformed range.
            String range = properties.getProperty("minecraftRange", "").strip();
            if (!RANGE.matcher(range).matches())
                throw new IllegalStateException("GamemodeSwitcher build metadata has an invalid Minecraft range: " + range);
            return range;
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read GamemodeSwitcher build metadata", exception);
        }
    }
}
