package com.beldezo.gsw.config;

import java.util.List;
import java.util.Set;

/** The settings of config.yml, read once per load. */
public record RuntimeConfig(
    boolean enabled,
    String language,
    boolean debugUpload,
    boolean metricsEnabled,
    long doubleTapMillis,
    long sneakTapMillis,
    long cooldownMillis,
    boolean requireEmptyHands,
    boolean autoFlyCreative,
    String feedback,
    Set<String> disabledWorlds,
    List<String> normalModes,
    List<String> sneakingModes,
    String spectatorExit,
    boolean restorePreviousMode,
    boolean returnToOrigin,
    boolean allowUnsafeReturn) {}
