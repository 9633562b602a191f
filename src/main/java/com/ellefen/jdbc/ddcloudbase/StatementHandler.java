/*
 * Specifies how one Statement's work reaches the service. A statement is either executed directly,
 * or prepared and then run through executePrepared, or run as a batch. Afterwards the update
 * count, the columns, and the rows or cursor of the last execution are read back.
 */
package com.ellefen.jdbc.ddcloudbase;

import com.ellefen.ddcloudutil.ObjectList;

import java.sql.SQLException;

/**
 * Runs the statements of one java.sql.Statement at the service.
 */
public interface StatementHandler
{
    /**
     * Runs sql; true when its result rows are to be read through getCursor.
     */
    boolean execute(String sql, int maxRows, int fetchSize, boolean scrollable) throws SQLException;

    /**
     * Describes sql once; the parameters, never null.
     */
    FieldDescription[] prepare(String sql) throws SQLException;

    /**
     * Runs sql with the values in parameters; true means the result rows are read as after
     * execute.
     */
    boolean executePrepared(String sql, int maxRows, int fetchSize, ParameterSet parameters, boolean scrollable)
            throws SQLException;

    /**
     * Runs sql once per parameter set; the update counts.
     */
    int[] executeBatch(String sql, ObjectList parameterSets) throws SQLException;

    /**
     * The update count of the last execution, -1 when there is none.
     */
    int getUpdateCount();

    /**
     * The columns of the last result (after prepare, of the described statement).
     */
    ColumnMetadata[] getColumns();

    /**
     * Gives the reader over the last result's rows when execute or executePrepared returned true.
     */
    AbstractCursor getCursor();

    /**
     * The rows of a result that came whole (scrollable), else null.
     */
    FieldValue[][] getRows();

    void cancel() throws SQLException;
}
