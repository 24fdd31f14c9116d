/*
 * Typed access to the settings of an ExtendedProperties; every getter gives its default when the
 * key is absent.
 */
package org.apache.java.util;

public class Configurations {

    protected ExtendedProperties properties;

    public Configurations(ExtendedProperties properties) {
        this.properties = properties;
    }

    public String getString(String key, String defaultValue) {
        String value = properties.getProperty(key);
        return (value == null) ? defaultValue : value.trim();
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        return (value == null) ? defaultValue : Long.parseLong(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        return (value == null) ? defaultValue : Boolean.valueOf(value).booleanValue();
    }
}
