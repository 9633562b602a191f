/*
 * Turns driver request codes into cloud protocol messages, sends each one through a
 * StatementExecutor, and returns the rows, either directly or wrapped in a CloudCursor. The
 * constructor copies values from the connection's server descriptor into inherited fields and sets
 * inherited flags from the connection's transaction mode. Every send goes through
 * sendWithFailover, which allows one re-login and retry on the two proxy error codes. The metadata
 * readers close their own executor in a finally block. The executor built by executeRequest is
 * handed to the cursor it returns, and closing that cursor closes the executor.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.AuthMessage;
import com.ellefen.cloud.message.ConnectionInfoMessage;
import com.ellefen.cloud.message.EmptyMessage;
import com.ellefen.cloud.message.EmptyMessages;
import com.ellefen.cloud.message.ExtendedMessage;
import com.ellefen.cloud.message.FlaggedMessage;
import com.ellefen.cloud.message.FourStringMessage;
import com.ellefen.cloud.message.IntArrayMessage;
import com.ellefen.cloud.message.Message;
import com.ellefen.cloud.message.NamedValueMessage;
import com.ellefen.cloud.message.PingMessage;
import com.ellefen.cloud.message.ServerDescriptor;
import com.ellefen.cloud.message.SixStringMessage;
import com.ellefen.cloud.message.StringValueMessage;
import com.ellefen.cloud.message.ThreeStringBaseMessage;
import com.ellefen.cloud.message.ThreeStringMessageA;
import com.ellefen.cloud.message.ThreeStringMessageB;
import com.ellefen.cloud.message.ThreeStringMessageC;
import com.ellefen.cloud.message.TwoStringMessage;
import com.ellefen.cloud.message.TypedValueMessage;
import com.ellefen.cloud.message.ValueMessage;
import com.ellefen.jdbc.ddcloudbase.AbstractCursor;
import com.ellefen.jdbc.ddcloudbase.AbstractRequestHandler;
import com.ellefen.jdbc.ddcloudbase.ColumnAccessor;
import com.ellefen.jdbc.ddcloudbase.ColumnDescriptor;
import com.ellefen.jdbc.ddcloudbase.ColumnMetaData;
import com.ellefen.jdbc.ddcloudbase.ColumnMetaDataList;
import com.ellefen.jdbc.ddcloudbase.ColumnSink;
import com.ellefen.jdbc.ddcloudbase.ExecutionContext;
import com.ellefen.jdbc.ddcloudbase.RequestParams;
import com.ellefen.jdbc.ddcloudbase.ResultRows;

import java.sql.SQLException;

public class CloudRequestHandler extends AbstractRequestHandler {

	private final DDCloudImplConnection connection;

	/**
	 * connection.serverDescriptor must already be set, because every descriptor-backed field is
	 * read from it here. Each inherited field receives the descriptor value at the index used in
	 * its assignment, so changing an index changes which descriptor value that field exposes.
	 */
	CloudRequestHandler(DDCloudImplConnection connection) throws SQLException {
		this.connection = connection;

		ServerDescriptor factory = connection.serverDescriptor;
		fieldE3 = factory.getValueE(3);
		fieldC0 = factory.getValueC(0);
		fieldC1 = factory.getValueC(1);
		fieldE10 = factory.getValueE(10);
		fieldE9 = factory.getValueE(9);
		fieldE1 = factory.getValueE(1);
		fieldE7 = factory.getValueE(7);
		fieldE0 = factory.getValueE(0);
		fieldE11 = factory.getValueE(11);
		fieldE6 = factory.getValueE(6);
		fieldE18 = factory.getValueE(18);
		fieldD7 = factory.getValueD(7);
		fieldD12 = factory.getValueD(12);
		fieldD13 = factory.getValueD(13);
		fieldD11 = factory.getValueD(11);
		fieldD10 = factory.getValueD(10);
		fieldD9 = factory.getValueD(9);
		fieldD18 = factory.getValueD(18);
		fieldD14 = factory.getValueD(14);
		fieldD16 = factory.getValueD(16);
		fieldD19 = factory.getValueD(19);
		fieldD15 = factory.getValueD(15);
		fieldD17 = factory.getValueD(17);
		fieldD49 = factory.getValueD(49);
		fieldD50 = factory.getValueD(50);
		fieldE12 = factory.getValueE(12);
		fieldE8 = factory.getValueE(8);
		fieldE13 = factory.getValueE(13);
		fieldE14 = factory.getValueE(14);
		fieldE15 = factory.getValueE(15);
		fieldD32 = factory.getValueD(32);
		fieldD20 = factory.getValueD(20);
		fieldD21 = factory.getValueD(21);
		fieldD31 = factory.getValueD(31);
		fieldD78 = factory.getValueD(78);
		fieldD37 = factory.getValueD(37);
		fieldD38 = factory.getValueD(38);
		fieldD60 = factory.getValueD(60);
		fieldD42 = factory.getValueD(42);
		fieldD44 = factory.getValueD(44);
		fieldD43 = factory.getValueD(43);
		fieldD46 = factory.getValueD(46);
		fieldD55 = factory.getValueD(55);
		fieldD48 = factory.getValueD(48);
		fieldD33 = factory.getValueD(33);
		fieldD39 = factory.getValueD(39);
		fieldD22 = factory.getValueD(22);
		fieldD24 = factory.getValueD(24);
		fieldD23 = factory.getValueD(23);
		fieldD61 = factory.getValueD(61);
		fieldD40 = factory.getValueD(40);
		fieldD47 = factory.getValueD(47);
		fieldD65 = factory.getValueD(65);
		fieldD68 = factory.getValueD(68);
		fieldD69 = factory.getValueD(69);
		fieldD66 = factory.getValueD(66);
		fieldD67 = factory.getValueD(67);
		fieldD6 = factory.getValueD(6);
		fieldD26 = factory.getValueD(26);
		fieldD29 = factory.getValueD(29);
		fieldD30 = factory.getValueD(30);
		fieldD27 = factory.getValueD(27);
		fieldD28 = factory.getValueD(28);
		fieldD62 = factory.getValueD(62);
		fieldD63 = factory.getValueD(63);
		fieldD70 = factory.getValueD(70);
		fieldD73 = factory.getValueD(73);
		fieldD74 = factory.getValueD(74);
		fieldD75 = factory.getValueD(75);
		fieldD76 = factory.getValueD(76);
		fieldD77 = factory.getValueD(77);
		fieldD34 = factory.getValueD(34);
		fieldD80 = factory.getValueD(80);
		fieldD81 = factory.getValueD(81);
		fieldD56 = factory.getValueD(56);
		fieldD57 = factory.getValueD(57);
		fieldD58 = factory.getValueD(58);
		fieldD59 = factory.getValueD(59);
		fieldD3 = factory.getValueD(3);
		fieldD4 = factory.getValueD(4);
		fieldC16 = factory.getValueC(16);
		fieldC23 = factory.getValueC(23);
		fieldC11 = factory.getValueC(11);
		fieldC13 = factory.getValueC(13);
		fieldC14 = factory.getValueC(14);
		fieldC15 = factory.getValueC(15);
		fieldC25 = factory.getValueC(25);
		fieldC12 = factory.getValueC(12);
		fieldC20 = factory.getValueC(20);
		fieldC7 = factory.getValueC(7);
		fieldC9 = factory.getValueC(9);
		fieldC19 = factory.getValueC(19);
		fieldC17 = factory.getValueC(17);
		fieldC10 = factory.getValueC(10);
		fieldC21 = factory.getValueC(21);
		fieldC8 = factory.getValueC(8);
		fieldC24 = factory.getValueC(24);
		fieldC26 = factory.getValueC(26);
		fieldC22 = factory.getValueC(22);
		fieldC18 = factory.getValueC(18);
		// The mode is read once and used twice. TXN_NONE leaves flag1, flag2 and flag36 false and
		// sets modeValue to 0. Any other mode sets those three flags true and modeValue to 1.
		int mode = connection.getTransactionMode();
		if (mode == DDCloudImplConnection.TXN_NONE) {
			flag1 = Boolean.FALSE;
			flag2 = Boolean.FALSE;
		} else {
			flag1 = Boolean.TRUE;
			flag2 = Boolean.TRUE;
		}
		flag3 = Boolean.FALSE;
		flag4 = Boolean.FALSE;
		flag5 = Boolean.FALSE;
		flag6 = Boolean.FALSE;
		flag7 = Boolean.FALSE;
		flag8 = Boolean.FALSE;
		flag9 = Boolean.FALSE;
		flag10 = Boolean.FALSE;
		flag11 = Boolean.FALSE;
		flag12 = Boolean.FALSE;
		flag13 = Boolean.FALSE;
		flag14 = Boolean.FALSE;
		flag15 = Boolean.FALSE;
		flag16 = Boolean.FALSE;
		flag17 = Boolean.FALSE;
		flag18 = Boolean.FALSE;
		flag19 = Boolean.FALSE;
		flag20 = Boolean.FALSE;
		flag21 = Boolean.FALSE;
		flag22 = Boolean.FALSE;
		flag23 = Boolean.FALSE;
		flag24 = Boolean.FALSE;
		flag25 = Boolean.FALSE;
		flag26 = Boolean.FALSE;
		flag27 = Boolean.FALSE;
		flag28 = Boolean.FALSE;
		flag29 = Boolean.FALSE;
		flag30 = Boolean.FALSE;
		flag31 = Boolean.FALSE;
		// Of flag3 through flag34, flag32 is the only one set true.
		flag32 = Boolean.TRUE;
		flag33 = Boolean.FALSE;
		flag34 = Boolean.FALSE;
		fieldD45 = factory.getValueD(45);
		fieldD5 = factory.getValueD(5);
		flag35 = Boolean.FALSE;
		flag36 = Boolean.FALSE;
		flag37 = Boolean.FALSE;
		flag38 = Boolean.FALSE;
		if (mode == DDCloudImplConnection.TXN_NONE) {
			modeValue = new Integer(0);
		} else {
			// flag36 was set false a few lines above and is switched on here only when the
			// connection has a transaction mode other than TXN_NONE.
			flag36 = Boolean.TRUE;
			modeValue = new Integer(1);
		}
		fieldD0 = factory.getValueD(0);
		fieldD1 = factory.getValueD(1);
		flag43 = false;
		fieldD35 = factory.getValueD(35);
		fieldD36 = factory.getValueD(36);
		flag39 = Boolean.FALSE;
		flag40 = Boolean.TRUE;
		fieldD54 = factory.getValueD(54);
		flag41 = Boolean.TRUE;
		fieldD41 = factory.getValueD(41);
		flag42 = Boolean.TRUE;
		fieldC27 = factory.getValueC(27);
	}

	@Override
	protected ResultRows fetchRows() throws SQLException {
		// Collects column 1 of each row of the TABLE_TYPES reply as text, in row order.
		ResultRows rows = new ResultRows();
		Message message = EmptyMessages.TABLE_TYPES;
		StatementExecutor ce = new StatementExecutor(connection);
		try {
			// A proxy error may trigger one re-login and resend before the loop reads any rows.
			sendWithFailover(message, ce);
			while (ce.nextRow()) {
				ColumnAccessor col = ce.getColumn(1, -1).value;
				rows.add(col.getString(-1, exceptions));
			}
		} finally {
			// The executor is closed even when the send or a row read throws, so a failed metadata
			// query does not leave its execution open.
			ce.closeExecution();
		}
		return rows;
	}

	/**
	 * ctx is ignored, and every caller receives the same list held by the connection.
	 */
	@Override
	protected ColumnMetaDataList getMetaData(ExecutionContext ctx)
			throws SQLException {
		return connection.metadata;
	}

	/**
	 * Builds one ColumnMetaData per row of the TYPE_INFO reply. Columns 16 and 17 are skipped, and
	 * column 18 supplies numPrecRadix.
	 */
	public ColumnMetaDataList readTypeInfo() throws SQLException {
		ColumnMetaDataList list = new ColumnMetaDataList();

		Message msg = EmptyMessages.TYPE_INFO;
		StatementExecutor ce = new StatementExecutor(connection);
		try {
			sendWithFailover(msg, ce);
			// Each reply row becomes one ColumnMetaData, and rows are added in the order the
			// server sends them.
			while (ce.nextRow()) {
				ColumnMetaData cmd = new ColumnMetaData();
				ResultColumn col1 = ce.getColumn(1, -1);
				cmd.typeName = col1.value.getString(-1, exceptions);
				ResultColumn col2 = ce.getColumn(2, -1);
				// Numeric and boolean columns are checked with isNull first, so a SQL NULL is
				// stored as a Java null rather than as a converted value. Text columns go straight
				// to getString.
				if (col2.value.isNull()) {
					cmd.dataType = null;
				} else {
					cmd.dataType = col2.value.getShort(exceptions);
				}
				ResultColumn col3 = ce.getColumn(3, -1);
				if (col3.value.isNull()) {
					cmd.precision = null;
				} else {
					cmd.precision = col3.value.getInt(exceptions);
				}
				ResultColumn col4 = ce.getColumn(4, -1);
				cmd.literalPrefix = col4.value.getString(-1, exceptions);
				ResultColumn col5 = ce.getColumn(5, -1);
				cmd.literalSuffix = col5.value.getString(-1, exceptions);
				ResultColumn col6 = ce.getColumn(6, -1);
				cmd.createParams = col6.value.getString(-1, exceptions);
				ResultColumn col7 = ce.getColumn(7, -1);
				if (col7.value.isNull()) {
					cmd.nullable = null;
				} else {
					cmd.nullable = col7.value.getShort(exceptions);
				}
				ResultColumn col8 = ce.getColumn(8, -1);
				if (col8.value.isNull()) {
					cmd.caseSensitive = null;
				} else {
					cmd.caseSensitive = col8.value.getBoolean(exceptions);
				}
				ResultColumn col9 = ce.getColumn(9, -1);
				if (col9.value.isNull()) {
					cmd.searchable = null;
				} else {
					cmd.searchable = col9.value.getShort(exceptions);
				}
				ResultColumn col10 = ce.getColumn(10, -1);
				if (col10.value.isNull()) {
					cmd.unsignedAttribute = null;
				} else {
					cmd.unsignedAttribute = col10.value.getBoolean(exceptions);
				}
				ResultColumn col11 = ce.getColumn(11, -1);
				if (col11.value.isNull()) {
					cmd.fixedPrecScale = null;
				} else {
					cmd.fixedPrecScale = col11.value.getBoolean(exceptions);
				}
				ResultColumn col12 = ce.getColumn(12, -1);
				if (col12.value.isNull()) {
					cmd.autoIncrement = null;
				} else {
					cmd.autoIncrement = col12.value.getBoolean(exceptions);
				}
				ResultColumn col13 = ce.getColumn(13, -1);
				cmd.localTypeName = col13.value.getString(-1, exceptions);
				ResultColumn col14 = ce.getColumn(14, -1);
				if (col14.value.isNull()) {
					cmd.minimumScale = null;
				} else {
					cmd.minimumScale = col14.value.getShort(exceptions);
				}
				ResultColumn col15 = ce.getColumn(15, -1);
				if (col15.value.isNull()) {
					cmd.maximumScale = null;
				} else {
					cmd.maximumScale = col15.value.getShort(exceptions);
				}
				ResultColumn col18 = ce.getColumn(18, -1);
				if (col18.value.isNull()) {
					cmd.numPrecRadix = null;
				} else {
					cmd.numPrecRadix = col18.value.getInt(exceptions);
				}
				list.add(cmd);
			}
		} finally {
			// The finally block closes the executor whether the loop finishes or throws.
			ce.closeExecution();
		}
		return list;
	}

	/**
	 * Maps a request code to a message builder, sends the message, and returns a cursor over the
	 * reply. Codes with no case, such as 3, 4, 22 or anything above 24, return null at once and
	 * leave params and ec untouched.
	 */
	@Override
	protected AbstractCursor executeRequest(int requestType,
			RequestParams params, ExecutionContext ec, ColumnSink sink)
			throws SQLException {
		Message msg = null;
		switch (requestType) {
		case 1:
			msg = buildAuthMessage(params);
			break;
		case 2:
			msg = buildFourStringMessage(params);
			break;
		case 5:
			msg = buildThreeStringBaseMessageA(params);
			break;
		case 6:
			msg = buildTypedValueMessageA(params);
			break;
		case 7:
			msg = buildConnectionInfoMessage(params);
			break;
		case 8:
			// The catalogs request carries no parameters, so params may be null for code 8.
			msg = EmptyMessages.CATALOGS;
			break;
		case 9:
			msg = buildNamedValueMessage(params);
			break;
		case 10:
			msg = buildSixStringMessage(params);
			break;
		case 11:
			msg = buildThreeStringMessageA(params);
			break;
		case 12:
			msg = buildThreeStringMessageB(params);
			break;
		case 13:
			msg = buildFlaggedMessage(params);
			break;
		case 14:
			msg = buildThreeStringMessageC(params);
			break;
		case 15:
			msg = buildTwoStringMessage(params);
			break;
		case 16:
			msg = buildPingMessage(params);
			break;
		case 17:
			msg = buildIntArrayMessage(params);
			break;
		case 18:
			msg = buildEmptyMessage(params);
			break;
		case 19:
			msg = buildValueMessage(params);
			break;
		case 20:
			msg = buildExtendedMessage(params);
			break;
		case 21:
			msg = buildStringValueMessage(params);
			break;
		case 23:
			msg = buildThreeStringBaseMessageB(params);
			break;
		case 24:
			msg = buildTypedValueMessageB(params);
			break;
		default:
			// This return comes before params is cleared and ec is closed, so for unknown codes
			// the caller still owns both.
			return null;
		}
		// params is cleared only after the switch, once the chosen builder has read every entry it
		// needs.
		if (params != null) {
			params.clear();
		}
		if (ec != null) {
			// Any previous execution context is closed before the new request is sent.
			ec.close();
		}
		// This executor is not closed here, because the returned cursor takes ownership of it. It
		// is not closed if the send throws.
		StatementExecutor ce = new StatementExecutor(connection);
		sendWithFailover(msg, ce);
		if (sink != null) {
			// Example: with 5 executor columns and a sink offset of 3, cnt becomes 2, and
			// descriptors are added for columns[3] and columns[4]. An offset of 0, or an offset
			// that is not below the column count, adds nothing.
			int cnt = ce.columns.length;
			int base = sink.columnOffset(0);
			// columns beyond the sink's offset are appended as read-only descriptors
			if (base != 0 && cnt > base) {
				cnt -= base;
				for (int i = 0; i < cnt; i++) {
					ResultColumn src = ce.columns[base + i];
					ColumnDescriptor desc = new ColumnDescriptor(src.sqlType);
					// The column label serves as both the descriptor's label and its name.
					desc.label = desc.name = src.columnLabel;
					desc.scale = src.scale;
					// The column's accessMode is copied into the descriptor's flags. The other
					// attributes are fixed values that do not depend on the column.
					desc.flags = src.accessMode;
					desc.caseSensitive = false;
					desc.writable = false;
					desc.searchable = true;
					desc.nullable = 1;
					sink.add(desc);
				}
			}
		}
		CloudCursor cursor = new CloudCursor(connection);
		cursor.results = ce;
		return cursor;
	}

	/**
	 * Every type and concurrency pair is reported as supported.
	 */
	@Override
	public boolean supportsResultType(int type, int concurrency)
			throws SQLException {
		return true;
	}

	/**
	 * Sends the message, allowing at most one failover. Any error code other than
	 * ERR_PROXY_MISSING or ERR_PROXY_FAILED is rethrown at once. Example: the first attempt fails
	 * with ERR_PROXY_FAILED, so login(true) runs, retryCnt becomes 1 and warning 18007 is
	 * reported. If the second attempt succeeds, warning 18006 is reported with "1". If it fails
	 * with a proxy error again, that error is thrown.
	 */
	private final void sendWithFailover(Message message,
			StatementExecutor results) throws SQLException {
		int retryCnt = 0;
		while (true) {
			try {
				results.executeMessage(message);
				if (retryCnt > 0) {
					// The retry count is passed as the warning's single string argument.
					String retries = "" + retryCnt;
					connection.warnings
							.report(18006, new String[] { retries });
				}
				return;
			} catch (SQLException err) {
				int errorCode = err.getErrorCode();
				if ((errorCode != DDCloudImplConnection.ERR_PROXY_MISSING)
						&& (errorCode != DDCloudImplConnection.ERR_PROXY_FAILED)) {
					throw err;
				} else if (retryCnt < 1) {
					connection.log.config("Attempting failover login");
					// The login argument is true only for ERR_PROXY_FAILED and false for
					// ERR_PROXY_MISSING. If the login itself throws, that exception leaves this
					// method without any further retry.
					connection.login(errorCode == DDCloudImplConnection.ERR_PROXY_FAILED);
					retryCnt++;
					connection.warnings
							.report(18007, null);
				} else {
					throw err;
				}
			}
		}
	}

	/**
	 * Like most builders, this one requires non-null params. Each entry must have the type of its
	 * cast, and entry 4 here must be a String array, or a ClassCastException is thrown.
	 */
	private final Message buildAuthMessage(RequestParams params)
			throws SQLException {
		AuthMessage msg1 = new AuthMessage();
		msg1.setHost((String) params.get(1));
		msg1.setUser((String) params.get(2));
		msg1.setPassword((String) params.get(3));
		msg1.setOptions((String[]) params.get(4));
		return msg1;
	}

	/**
	 * Reads entries 1 to 3, the same entries as the auth message, but without the options array.
	 */
	private final Message buildPingMessage(RequestParams params)
			throws SQLException {
		PingMessage msg1 = new PingMessage();
		msg1.setHost((String) params.get(1));
		msg1.setUser((String) params.get(2));
		msg1.setPassword((String) params.get(3));
		return msg1;
	}

	private final Message buildFourStringMessage(RequestParams params)
			throws SQLException {
		FourStringMessage msg = new FourStringMessage();
		msg.setHost((String) params.get(1));
		msg.setUser((String) params.get(2));
		msg.setPassword((String) params.get(3));
		msg.setDatabase((String) params.get(4));
		return msg;
	}

	/**
	 * All four entries, 1 to 4, are read as strings.
	 */
	private final Message buildNamedValueMessage(RequestParams params)
			throws SQLException {
		NamedValueMessage msg = new NamedValueMessage();
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		msg.setValue((String) params.get(4));
		return msg;
	}

	/**
	 * Entry 4 is skipped: the first three values come from entries 1 to 3 and the last three from
	 * entries 5 to 7.
	 */
	private final Message buildSixStringMessage(RequestParams params)
			throws SQLException {
		SixStringMessage msg = new SixStringMessage();
		msg.setHost((String) params.get(1));
		msg.setUser((String) params.get(2));
		msg.setPassword((String) params.get(3));
		msg.setDatabase((String) params.get(5));
		msg.setSchema((String) params.get(6));
		msg.setRole((String) params.get(7));
		return msg;
	}

	private final Message buildThreeStringMessageA(RequestParams params)
			throws SQLException {
		ThreeStringMessageA msg = new ThreeStringMessageA();
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		return msg;
	}

	/**
	 * Unlike variants A and C, which read entries 1 to 3, this variant reads entries 5 to 7.
	 */
	private final Message buildThreeStringMessageB(RequestParams params)
			throws SQLException {
		ThreeStringMessageB msg = new ThreeStringMessageB();
		msg.setFirst((String) params.get(5));
		msg.setSecond((String) params.get(6));
		msg.setThird((String) params.get(7));
		return msg;
	}

	private final Message buildThreeStringMessageC(RequestParams params)
			throws SQLException {
		ThreeStringMessageC msg = new ThreeStringMessageC();
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		return msg;
	}

	/**
	 * Entries 4 and 14 are unboxed, so a missing or null value there throws NullPointerException.
	 */
	private final Message buildFlaggedMessage(RequestParams params)
			throws SQLException {
		FlaggedMessage msg = new FlaggedMessage();
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		msg.setAutoCommit(((Boolean) params.get(4)).booleanValue());
		msg.setReadOnly(((Boolean) params.get(14)).booleanValue());
		return msg;
	}

	/**
	 * The port comes from entry 1, while the strings come from entries 9 to 11. Entries 1 and 12
	 * are unboxed and must not be null.
	 */
	private final Message buildConnectionInfoMessage(RequestParams params)
			throws SQLException {
		ConnectionInfoMessage msg = new ConnectionInfoMessage();
		msg.setHost((String) params.get(9));
		msg.setDatabase((String) params.get(10));
		msg.setUser((String) params.get(11));
		msg.setPort(((Integer) params.get(1)).intValue());
		msg.setSecure(((Boolean) params.get(12)).booleanValue());
		return msg;
	}

	private final Message buildEmptyMessage(RequestParams params)
			throws SQLException {
		EmptyMessage msg = new EmptyMessage();
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		return msg;
	}

	/**
	 * This is the only builder that accepts null params. In that case it returns a message with
	 * neither field set.
	 */
	private final Message buildTwoStringMessage(RequestParams params)
			throws SQLException {
		TwoStringMessage msg = new TwoStringMessage();
		if (params != null) {
			msg.setSecond((String) params.get(2));
			msg.setFirst((String) params.get(1));
		}
		return msg;
	}

	/**
	 * Request codes 5 and 23 share this message class and differ only in the constructor argument,
	 * 33 here and 28 in variant B.
	 */
	private final Message buildThreeStringBaseMessageA(RequestParams params)
			throws SQLException {
		ThreeStringBaseMessage msg = new ThreeStringBaseMessage(33);
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		return msg;
	}

	/**
	 * Request codes 6 and 24 share this message class and differ only in the constructor argument,
	 * 32 here and 27 in variant B.
	 */
	private final Message buildTypedValueMessageA(RequestParams params)
			throws SQLException {
		TypedValueMessage msg = new TypedValueMessage(32);
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		msg.setValue((String) params.get(4));
		return msg;
	}

	/**
	 * Reads the same entries 1 to 3 as variant A, with the constructor argument 28.
	 */
	private final Message buildThreeStringBaseMessageB(RequestParams params)
			throws SQLException {
		ThreeStringBaseMessage msg = new ThreeStringBaseMessage(28);
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		return msg;
	}

	/**
	 * Reads the same entries 1 to 4 as variant A, with the constructor argument 27.
	 */
	private final Message buildTypedValueMessageB(RequestParams params)
			throws SQLException {
		TypedValueMessage msg = new TypedValueMessage(27);
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		msg.setValue((String) params.get(4));
		return msg;
	}

	/**
	 * Reads entries 1 to 4 as strings, the same layout as the named-value message.
	 */
	private final Message buildStringValueMessage(RequestParams params)
			throws SQLException {
		StringValueMessage msg = new StringValueMessage();
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		msg.setValue((String) params.get(4));
		return msg;
	}

	private final Message buildExtendedMessage(RequestParams params)
			throws SQLException {
		ExtendedMessage msg = new ExtendedMessage();
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		return msg;
	}

	private final Message buildValueMessage(RequestParams params)
			throws SQLException {
		ValueMessage msg = new ValueMessage();
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		return msg;
	}

	/**
	 * Entry 4 must be an int array, and the other entries are strings.
	 */
	private final Message buildIntArrayMessage(RequestParams params)
			throws SQLException {
		IntArrayMessage msg = new IntArrayMessage();
		msg.setFirst((String) params.get(1));
		msg.setSecond((String) params.get(2));
		msg.setThird((String) params.get(3));
		msg.setValues((int[]) params.get(4));
		return msg;
	}
}
