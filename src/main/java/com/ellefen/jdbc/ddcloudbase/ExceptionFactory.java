/*
 * Turns numeric codes into SQLExceptions using texts and SQLStates loaded once from a properties
 * resource. A missing text falls back to "Error <code>" and a missing state to HY000. Other
 * failures are wrapped with an SQLState chosen by their kind, and all messages share one fixed
 * prefix.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Builds the driver's exceptions. Texts and default SQLStates come from messages.properties beside
 * this class: key CODE holds the text ({0}, {1} are the tokens), key CODE.state the SQLState.
 */
public class ExceptionFactory
{
    private static final Properties MESSAGES = new Properties();

    static
    {
        try
        {
            // getResourceAsStream gives null for a missing resource, and Properties.load then
            // throws NullPointerException, which is why that exception is caught too.
            MESSAGES.load(ExceptionFactory.class.getResourceAsStream("messages.properties"));
        }
        catch (IOException | NullPointerException ex)
        {
            // Without the texts, exceptions carry only their codes.
        }
    }

    /**
     * An exception with the code's own text and SQLState.
     */
    public SQLException create(int code)
    {
        return createException(code, null, null);
    }

    /**
     * An exception with the code's text, the tokens put in its place holders, and the given
     * SQLState (the code's own when null).
     */
    public SQLException createException(int code, String[] tokens, String state)
    {
        String text = MESSAGES.getProperty(Integer.toString(code), "Error " + code);
        if (tokens != null)
        {
            // MessageFormat treats a single quote as a quoting mark, so each quote is doubled to
            // print literally: "can't {0}" with token "x" gives "can't x". This is done only when
            // tokens are given.
            text = MessageFormat.format(text.replace("'", "''"), (Object[]) tokens);
        }
        if (state == null)
        {
            state = MESSAGES.getProperty(code + ".state", "HY000");
        }
        return new SQLException("[DDCloud]" + text, state, code);
    }

    /**
     * Wraps a failure of the I/O or conversion layers; an SQLException is returned as it is.
     */
    public SQLException wrap(Exception ex)
    {
        if (ex instanceof SQLException)
        {
            return (SQLException) ex;
        }
        // An IOException gets 08S01, the communication-failure SQLState; every other exception
        // gets HY000, and ex is kept as the cause.
        return wrapExceptionWithState(ex, ex instanceof IOException ? "08S01" : "HY000");
    }

    public SQLException wrapExceptionWithState(Exception ex, String state)
    {
        return new SQLException("[DDCloud]" + ex.getMessage(), state, ex);
    }

    /**
     * An error reported by the service, tagged with its origin.
     */
    public SQLException createServerException(String message, String state, int code, String origin)
    {
        return new SQLException("[DDCloud][" + origin + "]" + message, state, code);
    }
}
