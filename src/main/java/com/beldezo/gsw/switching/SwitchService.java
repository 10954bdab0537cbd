/*
 * Keeps one Long per player UUID in a concurrent map. Only the number of entries is exposed.
 */
package com.beldezo.gsw.switching;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the transient per-player gesture and cooldown entries of game mode switching. */
public final class SwitchService {
    /**
     * A ConcurrentHashMap, so the size can be read from any thread.
     */
    private final Map<UUID, Long> states = new ConcurrentHashMap<>();

    public int stateCount() {
        return states.size();
    }
}
