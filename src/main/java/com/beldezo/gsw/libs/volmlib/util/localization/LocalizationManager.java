package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/** Holds the current snapshot; readers never see a partly installed one. */
public final class LocalizationManager {
    private final AtomicReference<LocalizationSnapshot> current;

    public LocalizationManager(LocalizationCandidate candidate) {
        this.current = new AtomicReference<>(LocalizationSnapshot.create(candidate));
    }

    public LocalizationSnapshot snapshot() {
        return current.get();
    }

    public void install(LocalizationSnapshot snapshot) {
        current.set(Objects.requireNonNull(snapshot, "snapshot"));
    }
}
