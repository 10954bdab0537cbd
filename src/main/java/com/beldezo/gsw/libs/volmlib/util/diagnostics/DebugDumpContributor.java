/*
 * Lets a component snapshot its state for a debug dump, so capturing and later rendering are
 * separate steps.
 */
package com.beldezo.gsw.libs.volmlib.util.diagnostics;

public interface DebugDumpContributor {
    /** Reads the state now; the report renders what was captured. */
    Report capture();

    @FunctionalInterface
    interface Report {
        String render();
    }
}
