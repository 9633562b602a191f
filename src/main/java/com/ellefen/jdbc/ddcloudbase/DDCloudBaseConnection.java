/*
 * Gives every connection one exception factory, shared with its warning chain, plus its wrapping
 * BaseConnection.
 */
package com.ellefen.jdbc.ddcloudbase;

/**
 * What the driver's classes reach on a connection: its exceptions, the java.sql.Connection that
 * wraps it and its warnings.
 */
public abstract class DDCloudBaseConnection
{
    /**
     * This is declared before warnings so that the WarningList receives an initialized factory,
     * because field initializers run in textual order.
     */
    public final ExceptionFactory exceptions = new ExceptionFactory();

    public BaseConnection baseConnection;

    public final WarningList warnings = new WarningList(exceptions);
}
