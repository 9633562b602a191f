/*
 * Keeps a connection's warnings as one SQLWarning chain guarded by this object's lock, built from
 * the same codes and texts as the exceptions.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The connection's chain of warnings, from the service and from the driver.
 */
public class WarningList
{
    private final ExceptionFactory exceptions;
    private SQLWarning first;

    WarningList(ExceptionFactory exceptions)
    {
        this.exceptions = exceptions;
    }

    /**
     * Adds a warning with the code's text and the tokens, the given SQLState and vendor code.
     */
    public synchronized void addWarning(int code, String[] tokens, String state, int vendorCode)
    {
        SQLException ex = exceptions.createException(code, tokens, state);
        // The exception only carries the text and SQLState; the warning takes its own vendor code.
        SQLWarning warning = new SQLWarning(ex.getMessage(), ex.getSQLState(), vendorCode);
        if (first == null)
        {
            first = warning;
        }
        else
        {
            // setNextWarning links at the end of the chain, so warnings stay in the order they
            // were added.
            first.setNextWarning(warning);
        }
    }

    /**
     * Adds a driver warning under its own code.
     */
    public void report(int code, String[] tokens)
    {
        addWarning(code, tokens, null, code);
    }

    public synchronized SQLWarning get()
    {
        return first;
    }

    public synchronized void clear()
    {
        first = null;
    }
}
