package com.ellefen.jdbc.ddcloudbase;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connection properties: the registered ones with their defaults, and the values from the URL
 * and the Properties argument. Names are matched without regard to case.
 */
public class ConnectionPropertyList
{
    private final Map<String, String> defaults = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Registers a property. The description, the allowed choices and the required flag describe
     * it; only the default takes part in lookups.
     */
    public void add(String name, String description, String defaultValue, String[] choices, boolean required)
    {
        defaults.put(name, defaultValue);
    }

    public void set(String name, String value)
    {
        values.put(name, value);
    }

    /**
     * The value given for the property, else its default, else null.
     */
    public String getProperty(String name)
    {
        String value = values.get(name);
        return value != null ? value : defaults.get(name);
    }

    public char[] getUser()
    {
        return String.valueOf(getProperty("user")).toCharArray();
    }

    public char[] getPassword()
    {
        return String.valueOf(getProperty("password")).toCharArray();
    }
}
