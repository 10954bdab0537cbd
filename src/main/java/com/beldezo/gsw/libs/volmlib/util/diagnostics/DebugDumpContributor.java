package com.beldezo.gsw.libs.volmlib.util.diagnostics;

/** Adds a section to the plug-in's debug dump. */
public interface DebugDumpContributor {
    /** Reads the state now; the report renders what was captured. */
    Report capture();

    @FunctionalInterface
    interface Report {
        String render();
    }
}
