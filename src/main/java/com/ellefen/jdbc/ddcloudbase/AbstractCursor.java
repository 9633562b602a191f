/*
 * Subclasses supply column values, the result type and row advance; close does nothing unless
 * overridden, so callers may always call it.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;

/**
 * A forward-only source of rows.
 */
public abstract class AbstractCursor
{
    /**
     * The value of the 1-based column in the current row.
     */
    public abstract ColumnAccessor getValue(int column, int bindIndex) throws SQLException;

    public abstract int getResultType();

    public abstract boolean next(int fetchSize) throws SQLException;

    public void close() throws SQLException
    {
    }
}
