/*
 * Adapts the base layer's statement calls to one StatementExecutor per statement. prepare
 * describes the SQL and builds one encoder per parameter, and executePrepared and executeBatch
 * pass those encoders on; until prepare runs, the array is empty. After an execution, rows come
 * either through getCursor, which wraps this executor, or through getRows and getColumns, which
 * use the executor's RowBatch when it holds one.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.ddcloudutil.ObjectList;
import com.ellefen.jdbc.ddcloudbase.AbstractCursor;
import com.ellefen.jdbc.ddcloudbase.ColumnMetadata;
import com.ellefen.jdbc.ddcloudbase.FieldDescription;
import com.ellefen.jdbc.ddcloudbase.FieldValue;
import com.ellefen.jdbc.ddcloudbase.ParameterSet;
import com.ellefen.jdbc.ddcloudbase.StatementHandler;

import java.sql.SQLException;

/**
 * Runs one statement's executions through its own StatementExecutor, and hands the rows on as a
 * CloudCursor, or whole from the executor's RowBatch.
 */
class CloudResultSetFactory implements StatementHandler {
    private final DDCloudImplConnection connection;
    private final StatementExecutor executor;
    /**
     * Replaced as a whole by each prepare, with one encoder per described parameter, in order.
     */
    private ValueEncoder[] encoders = new ValueEncoder[0];

    CloudResultSetFactory(DDCloudImplConnection connection) {
        this.connection = connection;
        this.executor = new StatementExecutor(connection);
    }

    public boolean execute(String sql, int maxRows, int fetchSize, boolean scrollable) throws SQLException {
        return executor.executeCursor(sql, maxRows, fetchSize, scrollable, false);
    }

    /**
     * Describes the statement and gives each parameter the encoder for its described SQL type.
     */
    public FieldDescription[] prepare(String sql) throws SQLException {
        FieldDescription[] descriptions = executor.describeQuery(sql);
        // A null description is treated as no parameters, which leaves an empty encoder array.
        if (descriptions == null) {
            descriptions = new FieldDescription[0];
        }
        encoders = new ValueEncoder[descriptions.length];
        for (int i = 0; i < descriptions.length; i++) {
            ValueEncoder encoder;
            // Codes -2, -3, -4 and 2004 get a StreamEncoder that sends bytes, and -1, 2005 and
            // 2011 get one that sends characters; any code not listed falls back to
            // StringColumnCodec.
            switch (descriptions[i].sqlType) {
                case 5:
                case -6:
                    encoder = new ShortValueCodec(connection);
                    break;
                case 92:
                    encoder = new TimeCodec(connection);
                    break;
                case 93:
                    encoder = new TimestampCodec(connection);
                    break;
                case 2100:
                    encoder = new IntervalCodec(connection);
                    break;
                case -2:
                case -3:
                case -4:
                case 2004:
                    encoder = new StreamEncoder(connection, false);
                    break;
                case -1:
                case 2005:
                case 2011:
                    encoder = new StreamEncoder(connection, true);
                    break;
                default:
                    encoder = new StringColumnCodec(connection);
            }
            // Only type and mode come from the description; precision and scale keep their default
            // 0, and writeDescription sends all four.
            encoder.sqlType = descriptions[i].sqlType;
            encoder.mode = descriptions[i].mode;
            encoders[i] = encoder;
        }
        return descriptions;
    }

    public boolean executePrepared(String sql, int maxRows, int fetchSize, ParameterSet parameters,
            boolean scrollable) throws SQLException {
        return executor.executeWithParams(sql, maxRows, fetchSize, parameters, encoders, scrollable);
    }

    public int[] executeBatch(String sql, ObjectList parameterSets) throws SQLException {
        return executor.executeBatch(sql, parameterSets, encoders);
    }

    public int getUpdateCount() {
        return executor.rowCount;
    }

    public ColumnMetadata[] getColumns() {
        // With a RowBatch, the columns come from its row reader, otherwise from the executor's
        // column list, so both getters follow the same execution.
        return executor.rowBatch != null ? executor.rowBatch.rowReader.toArray(new ColumnMetadata[0])
                : executor.columns;
    }

    public AbstractCursor getCursor() {
        CloudCursor cursor = new CloudCursor(connection);
        // The cursor reads through the executor itself, so a later execution on this factory
        // changes the executor state the cursor reads.
        cursor.results = executor;
        return cursor;
    }

    public FieldValue[][] getRows() {
        // Null when the last execution left no RowBatch.
        return executor.rowBatch != null ? executor.rowBatch.getBatches() : null;
    }

    public void cancel() throws SQLException {
        executor.sendClearOrCancel(false);
    }
}
