/*
 * Lets a catalog request free its state once the message exists.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;

/**
 * State that a catalog request releases once its message is built.
 */
public interface ExecutionContext
{
    void close() throws SQLException;
}
