/*
 * Declares the hooks a concrete cloud connection implements for metadata, properties,
 * transactions, open and close, statements and calendars. These sit on top of the exception
 * factory, wrapper and warning chain it inherits.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * The hooks through which the base layer drives a cloud connection.
 */
public abstract class CloudBaseConnection extends DDCloudBaseConnection
{
    /**
     * Each connection has one property list, and its name lookups ignore case.
     */
    protected final ConnectionPropertyList connectionProperties = new ConnectionPropertyList();

    protected int warningCount;

    /**
     * Query timeout in seconds, set by Statement.setQueryTimeout; 0 means none.
     */
    public int queryTimeout;

    protected abstract MetadataSource getMetadataSource() throws SQLException;

    protected abstract boolean supportsDefaultCatalog();

    protected abstract void addConnectionProperties(ConnectionPropertyList props);

    public abstract int getMaxIdentifierLength();

    public abstract void applyConnectionProperties() throws SQLException;

    public abstract boolean hasLogFile();

    protected abstract String getCatalogSeparator() throws SQLException;

    public abstract void logout() throws SQLException;

    protected abstract void beginTransaction() throws SQLException;

    protected abstract void endTransaction() throws SQLException;

    public abstract boolean isReadOnlyMode();

    protected abstract void onOpen() throws SQLException;

    protected abstract void onClose() throws SQLException;

    protected abstract StatementHandler createStatementHandler(int type, int concurrency) throws SQLException;

    public abstract int[] getServerBatchCounts() throws SQLException;

    /**
     * The calendar in which dates and times are read and sent when the caller gives none.
     */
    public abstract Calendar getClientCalendar();

    /**
     * The base layer has no accessors of its own for the internal type codes.
     */
    public ColumnAccessor createColumnAccessor(int intendedType, ColumnDescription description)
    {
        // Callers must accept null, the answer here for every type and description; a subclass
        // overrides this to return its own accessors.
        return null;
    }
}
