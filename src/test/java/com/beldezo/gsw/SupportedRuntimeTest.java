/*
 * Checks SupportedRuntime's gate for a 1.21 range on Java 25. Release, patch and build forms pass,
 * while other versions and null throw IllegalStateException. A Java that is too old gets a fixed
 * message naming both found versions.
 */
package com.beldezo.gsw;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SupportedRuntimeTest {
    @Test
    void acceptsThePatchAndBuildFormsOfTheBuiltRangeOnJava25Only() {
        assertEquals("1.21-1.21", SupportedRuntime.minecraftRange());
        for (String version : new String[] {"1.21", "1.21.4", "1.21.4-R0.1-SNAPSHOT", "1.21.8.build.12-stable"})
            assertDoesNotThrow(() -> SupportedRuntime.requireSupported(version, 25), version);
        for (String version : new String[] {"1.19.4-R0.1-SNAPSHOT", "1.22.1", "2.21", "1.21.4-custom", null})
            assertThrows(IllegalStateException.class, () -> SupportedRuntime.requireSupported(version, 25), version);
        // Minecraft 1.21.4 passes on its own, so Java 21 being below 25 is the only cause of this
        // refusal.
        IllegalStateException refused = assertThrows(IllegalStateException.class,
            () -> SupportedRuntime.requireSupported("1.21.4", 21));
        assertEquals("GamemodeSwitcher requires Minecraft 1.21 through 1.21 (including patch releases) and Java 25"
            + " or newer; found Minecraft 1.21.4 and Java 21.", refused.getMessage());
    }
}
