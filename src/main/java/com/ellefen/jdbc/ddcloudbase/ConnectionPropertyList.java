/*
 * Keeps connection properties in two case-insensitive maps, registered defaults and given values,
 * and answers each lookup from the value first and the default second. fill reads the URL and then
 * the Properties argument, so a later set of the same name replaces an earlier one.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.DriverPropertyInfo;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The connection properties: the registered ones with their defaults, and the values from the URL
 * and the Properties argument. Names are matched without regard to case.
 */
public class ConnectionPropertyList
{
    private final Map<String, String> defaults = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, DriverPropertyInfo> described = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Registers a property. The description, the allowed choices and the required flag describe
     * it for getPropertyInfo; only the default takes part in lookups.
     */
    public void add(String name, String description, String defaultValue, String[] choices, boolean required)
    {
        // Registering a name again replaces both its default and its description.
        defaults.put(name, defaultValue);
        DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
        info.description = description;
        info.choices = choices;
        info.required = required;
        described.put(name, info);
    }

    /**
     * Sets the host and port of a URL jdbc:ellefen:ddcloud://host:port;name=value;..., its
     * properties, then those of info.
     */
    public void fill(String url, Properties info)
    {
        // Everything after the first "//" is split on ';', so a tail of "db:1234;user=a;x" gives
        // the parts "db:1234", "user=a" and "x".
        String[] parts = url.substring(url.indexOf("//") + 2).split(";");
        // The last colon separates the port, so "db:1234" sets serverName "db" and portNumber
        // "1234"; without a colon only serverName is set.
        int colon = parts[0].lastIndexOf(':');
        set("serverName", colon < 0 ? parts[0] : parts[0].substring(0, colon));
        if (colon >= 0)
        {
            set("portNumber", parts[0].substring(colon + 1));
        }
        for (int i = 1; i < parts.length; i++)
        {
            int eq = parts[i].indexOf('=');
            // Parts with no '=' or an empty name, such as "x" or "=v", are skipped; names are
            // trimmed but values are kept as written.
            if (eq > 0)
            {
                set(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
            }
        }
        // Entries of info come after the URL's, and names compare without case, so "USER" in info
        // overrides "user" from the URL.
        if (info != null)
        {
            for (Map.Entry<Object, Object> e : info.entrySet())
            {
                set(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
    }

    /**
     * One entry per registered property, with the value given, else the default.
     */
    public DriverPropertyInfo[] getPropertyInfo()
    {
        // Each stored DriverPropertyInfo is updated in place, so arrays returned earlier see the
        // new values too; entries come in name order, ignoring case.
        for (DriverPropertyInfo info : described.values())
        {
            info.value = getProperty(info.name);
        }
        return described.values().toArray(new DriverPropertyInfo[0]);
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
