/*
 * Holds the snapshot currently in use. The constructor validates the first candidate, and install
 * swaps in a snapshot that was built elsewhere.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

public final class LocalizationManager {
    /**
     * Volatile, so a snapshot installed on one thread is seen by readers on other threads without
     * a lock.
     */
    private volatile LocalizationSnapshot current;

    public LocalizationManager(LocalizationCandidate candidate) {
        this.current = LocalizationSnapshot.create(candidate);
    }

    public LocalizationSnapshot snapshot() {
        return current;
    }

    public void install(LocalizationSnapshot snapshot) {
        current = snapshot;
    }
}
