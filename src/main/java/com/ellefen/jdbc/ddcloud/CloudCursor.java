/*
 * Adapts one StatementExecutor's rows to the AbstractCursor interface. next advances the executor
 * one row, getValue reads a column of the current row, and close ends the execution before the
 * base cleanup runs.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.jdbc.ddcloudbase.AbstractCursor;
import com.ellefen.jdbc.ddcloudbase.ColumnAccessor;

import java.sql.SQLException;

/**
 * Wraps one StatementExecutor, which the handler assigns after construction and this cursor closes.
 */
public class CloudCursor extends AbstractCursor {
	final DDCloudImplConnection connection;
	StatementExecutor results;

	CloudCursor(DDCloudImplConnection connection) {
		this.connection = connection;
	}

	@Override
	public ColumnAccessor getValue(int columnIndex, int bindIndex)
			throws SQLException {
		return results.getColumn(columnIndex, bindIndex).value;
	}

	@Override
	public int getResultType() {
		return 2;
	}

	@Override
	public boolean next(int fetchSize) throws SQLException {
		// fetchSize is ignored, so each call moves exactly one row.
		return results.nextRow();
	}

	@Override
	public void close() throws SQLException {
		// results stays null until the handler assigns it, so closing an unassigned cursor skips
		// the executor.
		if (results != null) {
			results.closeExecution();
		}
		super.close();
	}
}
