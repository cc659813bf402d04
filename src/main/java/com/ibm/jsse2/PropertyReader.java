package com.ibm.jsse2;

import sun.security.action.GetPropertyAction;

/**
 * Reads system properties; a property whose name is blank reads as not set.
 */
final class PropertyReader {

    private PropertyReader() {
    }

    static String getString(String name, String unset) {
        return name.isEmpty() ? unset : GetPropertyAction.privilegedGetProperty(name, unset);
    }

    static boolean getBoolean(String name, boolean unset) {
        String value = getString(name, null);
        return value == null ? unset : Boolean.parseBoolean(value.trim());
    }
}
