package com.ibm.jsse2;

/**
 * Switches read once from system properties.
 */
final class FeatureFlags {
    // the legacy provider fallback, on when com.ibm.jsse2.legacy is true
    static final boolean legacyEnabled = PropertyReader.getBoolean("com.ibm.jsse2.legacy", false);

    private FeatureFlags() {
    }
}
