package com.ibm.jsse2;

/**
 * The one provider that every look-up asks, when the property com.ibm.jsse2.provider names it.
 */
final class ProviderSelection {
    static final String PROPERTY = "com.ibm.jsse2.provider";

    private ProviderSelection() {
    }

    static boolean isActive() {
        String name = getProviderName();
        return name != null && !name.isEmpty();
    }

    static String getProviderName() {
        return PropertyReader.getString(PROPERTY, null);
    }
}
