/*
 * Runs SQL statements for one connection over an HTTP transport. Each request is a byte-token
 * message posted to an execute path keyed by a fresh statement id, and the token stream that comes
 * back is parsed. Every execute method first calls reset, then writes and posts its request and
 * loops over the reply tokens: error tokens become exceptions, server messages go to the
 * connection, continuation ids make readResponse fetch the next response part, and a column-set
 * token makes readColumns build the ResultColumn array that nextRow then fills row by row. Each
 * execution replaces the shared response reader, columns, ids and finished flag, so rows must be
 * read before the next execution starts. closeExecution drains or clears what is left, and
 * ChunkedUploader sends large batches and streamed values in separate upload requests.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.ExecutionStreamId;
import com.ellefen.cloud.message.Message;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.ddcloudutil.CharsetConverter;
import com.ellefen.ddcloudutil.EncodingException;
import com.ellefen.ddcloudutil.ObjectList;
import com.ellefen.jdbc.ddcloudbase.ColumnSet;
import com.ellefen.jdbc.ddcloudbase.FieldDescription;
import com.ellefen.jdbc.ddcloudbase.FieldValue;
import com.ellefen.jdbc.ddcloudbase.ParameterSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.ArrayList;

class StatementExecutor {
    private static final String CLEAR_PATH = "/cloudservice/CloudSql/clear?exec_id=";
    private static final String CANCEL_PATH = "/cloudservice/CloudSql/cancel?stmt_id=";
    private static final String EXECUTE_PATH = "/cloudservice/CloudSql/execute?stmt_id=";
    /**
     * Zero-length column array that stands for no open result set; closeExecution only drains rows
     * when columns is longer than this.
     */
    private static final ResultColumn[] EMPTY_COLUMNS = new ResultColumn[0];
    final DDCloudImplConnection connection;
    /**
     * Transport for request and response messages; the constructor sizes its buffers from the
     * server's limits plus 1024 bytes of slack.
     */
    public final CloudHttpTransport channel;
    /** Size at which an upload is split into chunks. The channel buffer allows 1024 bytes
     *  more, so a message may grow slightly beyond this limit. */
    private final int sendLimit;
    /**
     * Receive-side limit read from the server descriptor; the channel's receive buffer is this
     * value plus 1024.
     */
    private final int receiveLimit;
    /**
     * Reused buffer for upload URLs; sendChunk clears it before each use, so it keeps nothing
     * between calls.
     */
    private final StringBuilder urlBuilder = new StringBuilder(256);
    /**
     * Time in milliseconds of the last reset or nextRow call; readResponse compares the time
     * elapsed since then with the query timeout.
     */
    private long lastActivityTime;
    /**
     * Id of the current statement, drawn from the connection in reset and set to zero by
     * closeExecution; it keys the execute, cancel and upload URLs.
     */
    int stmtId;
    /**
     * Execution id taken from the latest stream id read from the server; zero means there is
     * nothing to clear on the server.
     */
    int execId;
    /**
     * Counter of streamed uploads in this execution, zeroed by reset; each upload takes the next
     * value as its stream id, so the first upload uses 1.
     */
    int chunkSeq;
    /**
     * Set once the rows of the response are used up or an error has ended them; nextRow then
     * returns false without reading.
     */
    private boolean finished;
    /**
     * Rows collected in full when a reply carries a complete result inline; null otherwise.
     */
    RowBatch rowBatch;
    /**
     * Reader for the reply being parsed; readResponse replaces it with each continuation part, and
     * nextRow reads rows from it.
     */
    MessageReader response;
    /**
     * Update count from the last reply, or -1 when no count token has arrived.
     */
    int rowCount = -1;
    /**
     * Columns of the open result, addressed 1-based through getColumn; readColumns replaces the
     * whole array.
     */
    ResultColumn[] columns = EMPTY_COLUMNS;

    StatementExecutor(final DDCloudImplConnection connection) {
        this.connection = connection;
        // Both limits are values reported by the connection's server descriptor; the send limit
        // decides when executeBatch and ChunkedUploader start a new chunk.
        this.sendLimit = connection.serverDescriptor.getValueC(30);
        this.receiveLimit = connection.serverDescriptor.getValueC(29);
        this.channel = new CloudHttpTransport(connection, this.sendLimit + 1024, this.receiveLimit + 1024);
    }

    /**
     * Sends a clear (true) or a cancel (false) for the current statement and checks the reply. A
     * clear uses the execution id when one is set and zeroes it, so it is not sent for that id
     * again; with no execution id it puts the statement id in the same parameter. The reply is
     * read up to the 255 end token: an error token throws the connection's errors, and any
     * unlisted token throws error 18001.
     */
    final void sendClearOrCancel(final boolean clear) throws SQLException {
        try {
            String path;
            if (clear) {
                if (this.execId != 0) {
                    path = "/cloudservice/CloudSql/clear?exec_id=" + this.execId;
                    this.execId = 0;
                } else {
                    path = "/cloudservice/CloudSql/clear?exec_id=" + this.stmtId;
                }
            } else {
                path = "/cloudservice/CloudSql/cancel?stmt_id=" + this.stmtId;
            }

            this.response = this.channel.doGet(path, true, true);

            for(int token = this.response.readUnsignedByte(); token != 255; token = this.response.readUnsignedByte()) {
                switch (token) {
                    case 5:
                        throw this.connection.readErrors(this.response, this);
                    case 6:
                        this.connection.handleServerMessage(this.response);
                        // One byte that follows each server message in this reply is read and
                        // discarded before the next token.
                        this.response.readUnsignedByte();
                        break;
                    default:
                        throw this.connection.exceptions.create(18001);
                }
            }

        } catch (IOException ex) {
            // I/O failures are converted into SQLExceptions by the connection.
            throw this.connection.toSqlException(ex, false);
        }
    }

    /**
     * Ends the current execution. If a result set is open, not finished and has no known execution
     * id, it skips the remaining rows of the current reply to reach a trailing stream id, then
     * clears that execution on the server. The statement id is zeroed first, whichever path
     * follows.
     */
    final void closeExecution() throws SQLException {
        this.stmtId = 0;
        if (this.columns.length != 0 && !this.finished) {
            if (this.execId == 0) {
                try {
                    int token = this.response.readUnsignedByte();

                    // skip the remaining rows until a column cannot be skipped
                    skipRows:
                    while(token == 7) {
                        // Each row starts with token 7; every column's reader skips its own value,
                        // and the next token is read only after all columns are skipped.
                        int index = 0;

                        while(true) {
                            if (index < this.columns.length) {
                                if (this.columns[index].reader.tryWriteValue(this)) {
                                    index++;
                                    continue;
                                }
                                // A column that cannot be skipped stops the draining with token
                                // still 7, so no execution id is read and the clear below runs
                                // only if execId was already set.
                                break skipRows;
                            }

                            token = this.response.readUnsignedByte();
                            break;
                        }
                    }

                    // Token 12 carries the execution id of a reply that continues; recording it
                    // lets the clear below release the rest on the server.
                    if (token == 12) {
                        ExecutionStreamId streamId = new ExecutionStreamId();
                        streamId.read(this.response);
                        this.execId = streamId.executionId;
                    }
                } catch (IOException ex) {
                    throw this.connection.toSqlException(ex, false);
                }
            }

            // finished is set even when draining stopped early, so later nextRow calls return
            // false.
            this.finished = true;
        }

        if (this.execId != 0) {
            try {
                // execId is zeroed before the request, so if the clear fails a later call does not
                // send it again.
                String path = "/cloudservice/CloudSql/clear?exec_id=" + this.execId;
                this.execId = 0;
                this.response = this.channel.doGet(path, true, false);

                for(int token = this.response.readUnsignedByte(); token != 255; token = this.response.readUnsignedByte()) {
                    switch (token) {
                        case 5:
                            throw this.connection.readErrors(this.response, this);
                        case 6:
                            this.connection.handleServerMessage(this.response);
                            // As in sendClearOrCancel, the byte after each server message is
                            // discarded.
                            this.response.readUnsignedByte();
                            break;
                        default:
                            throw this.connection.exceptions.create(18001);
                    }
                }

            } catch (IOException ex) {
                throw this.connection.toSqlException(ex, false);
            }
        }
    }

    /**
     * This runs at the start of every execution. It drops the previous result state, takes the
     * execution's statement id and starts the timeout clock.
     */
    private void reset() {
        this.stmtId = this.connection.nextRequestId();
        this.columns = EMPTY_COLUMNS;
        this.rowCount = -1;
        this.execId = 0;
        // Zeroing chunkSeq makes upload stream ids restart at 1 for this execution.
        this.chunkSeq = 0;
        this.finished = false;
        this.rowBatch = null;
        this.lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Asks the server to describe a statement without running it. Returns one FieldDescription per
     * reported field, or null if the reply holds no description token. The reply is read to the
     * 255 end token, and tokens the switch does not list are ignored without error.
     */
    final FieldDescription[] describeQuery(final String sql) throws SQLException {
        FieldDescription[] descriptions = null;
        this.reset();

        try {
            MessageWriter writer = this.channel.prepareRequest();
            // Request layout: request code, SQL text, then the 255 end marker.
            writer.writeByte(49);
            writer.writeString(sql);
            writer.writeByte(255);
            this.response = this.channel.doPost(
                    "/cloudservice/CloudSql/execute?stmt_id=" + this.stmtId, true);

            for(int token = this.response.readUnsignedByte(); token != 255; token = this.response.readUnsignedByte()) {
                switch (token) {
                    case 5:
                        this.finished = true;
                        throw this.connection.readErrors(this.response, this);
                    case 6:
                        this.connection.handleServerMessage(this.response);
                        break;
                    // A column set ends any result for this request, so it falls through to mark
                    // the executor finished.
                    case 10:
                        this.readColumns(this.response);
                        // fall through
                    case 8:
                        this.finished = true;
                        break;
                    case 50:
                        // Each description is seven values in a fixed order, so a count of 2 reads
                        // 14 values. The value type code is derived from the SQL type, not read
                        // from the reply.
                        int count = this.response.readInt();
                        descriptions = new FieldDescription[count];

                        for(int index = 0; index < count; ++index) {
                            FieldDescription description = new FieldDescription();
                            description.sqlType = this.response.readInt();
                            description.precision = this.response.readInt();
                            description.scale = this.response.readInt();
                            description.mode = this.response.readByte();
                            description.typeName = this.response.readString();
                            description.signed = this.response.readBoolean();
                            description.length = this.response.readInt();
                            description.valueType = FieldValue.typeCodeFor(description.sqlType);
                            descriptions[index] = description;
                        }
                        break;
                }
            }
        } catch (IOException ex) {
            throw this.connection.toSqlException(ex, false);
        }

        return descriptions;
    }

    /**
     * Runs one SQL statement for many parameter sets and returns the server's update counts, or
     * null if no count token arrives. Sets are written into this request until it grows past
     * sendLimit. ChunkedUploader sends the remaining sets, and this request then carries only the
     * stream id of their first chunk.
     */
    final int[] executeBatch(final String sql, final ObjectList parameterSets, final ValueEncoder[] parameters) throws SQLException {
        int[] updateCounts = null;
        boolean chunked = false;
        this.reset();

        try {
            MessageWriter writer = this.channel.prepareRequest();
            writer.writeByte(52);
            writer.writeString(sql);
            int parameterCount = parameters.length;
            // Header order: request code, SQL, parameter count, then every parameter's
            // description, before any values.
            writer.writeInt(parameterCount);

            for(int index = 0; index < parameterCount; ++index) {
                parameters[index].writeDescription(writer);
            }

            int setCount = parameterSets.size();

            for(int setIndex = 0; setIndex < setCount; ++setIndex) {
                // The size check runs before each set, so a set is never split and a request may
                // pass sendLimit by one set. Example: with a limit of 32000 and 32100 bytes
                // written after the set at index 40, the sets from index 41 onward are chunked. If
                // the header alone exceeds the limit, every set is chunked.
                if (writer.getBytesWritten() > this.sendLimit) {
                    // the rest of the parameter sets goes up in separate chunks
                    ExecutionStreamId streamId = (new ChunkedUploader()).buildChunks(setIndex, parameterSets, parameters);
                    streamId.write(writer);
                    // buildChunks writes the end-of-sets byte in its last chunk, so it is left out
                    // of this request below.
                    chunked = true;
                    break;
                }

                writer.writeByte(53);
                ParameterSet parameterSet = (ParameterSet)parameterSets.get(setIndex);

                for(int index = 0; index < parameterCount; ++index) {
                    ValueEncoder parameter = parameters[index];
                    int mode = parameter.getMode();
                    // Only parameters with mode 1 or 2 get a value; others contribute only their
                    // description. Parameter values are looked up 1-based, hence index + 1.
                    if (mode == 1 || mode == 2) {
                        parameter.encode(parameterSet.getValue(index + 1), writer, this);
                    }
                }
            }

            if (!chunked) {
                writer.writeByte(54);
            }

            writer.writeByte(255);
            this.response = this.channel.doPost(
                    "/cloudservice/CloudSql/execute?stmt_id=" + this.stmtId, false);
            // Errors that come after the update counts become one BatchUpdateException carrying
            // those counts, with later errors chained to it through setNextException. An error
            // before any counts is thrown at once.
            BatchUpdateException batchException = null;
            SQLException lastException = null;

            int token = this.response.readUnsignedByte();
            while (token != 255) {
                switch (token) {
                    case 5: {
                        ErrorMessage error = new ErrorMessage(5);
                        error.read(this.response);
                        if (updateCounts == null) {
                            throw this.connection.buildSqlException(error);
                        }

                        SQLException current;
                        if (batchException == null) {
                            batchException = this.connection.buildBatchException(error, updateCounts);
                            current = batchException;
                        } else {
                            current = this.connection.buildSqlException(error);
                            // lastException is never null here, because it is assigned together
                            // with batchException on the first error.
                            lastException.setNextException(current);
                        }

                        lastException = current;
                        token = this.response.readUnsignedByte();
                        continue;
                    }
                    case 6:
                        this.connection.handleServerMessage(this.response);
                        token = this.response.readUnsignedByte();
                        continue;
                    case 12:
                        // A continuation id fetches the next part of the reply, and readResponse
                        // returns that part's first token.
                        token = this.readResponse();
                        continue;
                    case 55: {
                        int count = this.response.readInt();
                        // A later count token replaces the array, and errors read after it carry
                        // the new counts.
                        updateCounts = new int[count];

                        for(int index = 0; index < count; ++index) {
                            updateCounts[index] = this.response.readInt();
                        }

                        token = this.response.readUnsignedByte();
                        continue;
                    }
                    default:
                        throw this.connection.exceptions.create(18001);
                }
            }

            // The chained exception is thrown only after the whole reply has been read.
            if (batchException != null) {
                throw batchException;
            }

            return updateCounts;
        } catch (IOException ex) {
            throw this.connection.toSqlException(ex, false);
        }
    }

    /**
     * Runs one statement with a single parameter set. Returns true when a result set follows, with
     * response left at its first row for nextRow. Returns false when the reply ends without one;
     * any update count is then in rowCount.
     */
    final boolean executeWithParams(final String sql, final int maxRows, final int fetchSize, final ParameterSet parameterSet, final ValueEncoder[] parameters, final boolean scrollable) throws SQLException {
        boolean hasResultSet = false;

        this.reset();

        try {
            MessageWriter writer = this.channel.prepareRequest();
            // Request layout: code, maxRows, scrollable flag as one byte, fetchSize, SQL,
            // parameter count, descriptions, values, end marker.
            writer.writeByte(48);
            writer.writeInt(maxRows);
            writer.writeByte(scrollable ? 1 : 0);
            writer.writeInt(fetchSize);
            writer.writeString(sql);
            int parameterCount = parameters.length;
            writer.writeInt(parameterCount);

            int index;
            for(index = 0; index < parameterCount; ++index) {
                parameters[index].writeDescription(writer);
            }

            for(index = 0; index < parameterCount; ++index) {
                ValueEncoder parameter = parameters[index];
                int mode = parameter.getMode();
                if (mode == 1 || mode == 2) {
                    parameter.encode(parameterSet.getValue(index + 1), writer, this);
                }
            }

            writer.writeByte(255);
            this.response = this.channel.doPost(
                    "/cloudservice/CloudSql/execute?stmt_id=" + this.stmtId, false);

            int token = this.response.readUnsignedByte();
            // The loop stops at the first column set without reading further, so its rows stay
            // unread in the reply.
            while (token != 255 && !hasResultSet) {
                switch (token) {
                    case 5:
                        throw this.connection.readErrors(this.response, this);
                    case 6:
                        this.connection.handleServerMessage(this.response);
                        token = this.response.readUnsignedByte();
                        continue;
                    case 10:
                        this.readColumns(this.response);
                        hasResultSet = true;
                        continue;
                    case 11:
                        this.rowCount = this.response.readInt();
                        token = this.response.readUnsignedByte();
                        continue;
                    case 12:
                        token = this.readResponse();
                        continue;
                    // Token 51 brings a result that is read in full at once. Its rows are copied
                    // into rowBatch, then columns is reset to empty, so closeExecution does not
                    // try to drain it.
                    case 51:
                        this.readColumns(this.response);
                        this.rowBatch = new RowBatch();
                        // collectRows goes through nextRow, which reads to the end of the rows and
                        // sets finished.
                        this.rowBatch.collectRows();
                        this.columns = EMPTY_COLUMNS;
                        token = this.response.readUnsignedByte();
                        continue;
                    default:
                        throw this.connection.exceptions.create(18001);
                }
            }

            return hasResultSet;
        } catch (IOException ex) {
            throw this.connection.toSqlException(ex, false);
        }
    }

    /**
     * Runs a statement without parameters; the request and return value match executeWithParams,
     * and retry is passed to the transport's post call.
     */
    final boolean executeCursor(final String sql, final int maxRows, final int fetchSize, final boolean scrollable, final boolean retry) throws SQLException {
        boolean hasResultSet = false;

        this.reset();

        try {
            MessageWriter writer = this.channel.prepareRequest();
            writer.writeByte(13);
            writer.writeInt(maxRows);
            writer.writeByte(scrollable ? 1 : 0);
            writer.writeInt(fetchSize);
            writer.writeString(sql);
            writer.writeByte(255);

            this.response = this.channel.doPost(
                    "/cloudservice/CloudSql/execute?stmt_id=" + this.stmtId, retry);

            int token = this.response.readUnsignedByte();
            while (token != 255 && !hasResultSet) {
                switch (token) {
                    case 5:
                        // Marking finished before throwing keeps nextRow from reading a reply that
                        // ended in an error.
                        this.finished = true;
                        throw this.connection.readErrors(this.response, this);
                    case 6:
                        this.connection.handleServerMessage(this.response);
                        token = this.response.readUnsignedByte();
                        continue;
                    case 10:
                        this.readColumns(this.response);
                        hasResultSet = true;
                        continue;
                    case 11:
                        this.rowCount = this.response.readInt();
                        token = this.response.readUnsignedByte();
                        continue;
                    case 12:
                        token = this.readResponse();
                        continue;
                    case 51:
                        this.readColumns(this.response);
                        this.rowBatch = new RowBatch();
                        this.rowBatch.collectRows();
                        this.columns = EMPTY_COLUMNS;
                        token = this.response.readUnsignedByte();
                        continue;
                    default:
                        throw this.connection.exceptions.create(18001);
                }
            }

            return hasResultSet;
        } catch (IOException ex) {
            throw this.connection.toSqlException(ex, false);
        }
    }

    /**
     * Sends a prebuilt message and requires the reply to carry a column set; it returns with
     * columns built and response positioned just after them. Reaching the end token or any other
     * unlisted token first throws error 18001.
     */
    final void executeMessage(final Message message) throws SQLException {
        this.reset();
        MessageWriter writer = this.channel.prepareRequest();

        try {
            message.write(writer);
            writer.writeByte(255);
            this.response = this.channel.doPost(
                    "/cloudservice/CloudSql/execute?stmt_id=" + this.stmtId, true);

            int token = this.response.readUnsignedByte();
            while (token != 10) {
                switch (token) {
                    case 5:
                        this.finished = true;
                        throw this.connection.readErrors(this.response, this);
                    case 6:
                        this.connection.handleServerMessage(this.response);
                        token = this.response.readUnsignedByte();
                        continue;
                    case 12:
                        token = this.readResponse();
                        continue;
                    default:
                        throw this.connection.exceptions.create(18001);
                }
            }

            this.readColumns(this.response);
        } catch (IOException ex) {
            throw this.connection.toSqlException(ex, false);
        }
    }

    /**
     * Builds the ResultColumn array from a column-set token, reading each column's fields in fixed
     * wire order. For each column it then chooses a value holder and an internal type code from
     * the SQL type. The same holder serves as the column's reader, which nextRow and
     * closeExecution use to decode or skip each value.
     */
    private void readColumns(final MessageReader reader) throws SQLException, IOException {
        int count = reader.readInt();
        this.columns = new ResultColumn[count];

        for(int index = 0; index < count; ++index) {
            ResultColumn column = new ResultColumn();
            column.sqlType = reader.readInt();
            column.precision = reader.readInt();
            column.scale = reader.readInt();
            column.accessMode = reader.readByte();
            column.typeName = reader.readString();
            column.signed = reader.readBoolean();
            column.length = reader.readInt();
            column.autoIncrement = reader.readBoolean();
            column.caseSensitive = reader.readBoolean();
            column.currency = reader.readBoolean();
            // For a flagged column, the searchable level is looked up by type name, then by SQL
            // type code; if neither is found it is 4. An unflagged column gets 1.
            if (reader.readBoolean()) {
                Short searchable = this.connection.columnTypeByName.get(column.typeName);
                if (searchable == null) {
                    searchable = this.connection.columnTypeByCode.get((short)column.sqlType);
                }

                if (searchable == null) {
                    column.searchable = 4;
                } else {
                    column.searchable = searchable.shortValue();
                }
            }else{
                column.searchable = 1;
            }

            // A nullability byte of 0 means not nullable; every other value counts as nullable.
            int nullability = reader.readByte();
            column.notNullable = nullability == 0;
            column.nullable = nullability != 0;
            column.columnName = reader.readString();
            column.columnLabel = reader.readString();
            column.schemaName = reader.readString();
            column.tableName = reader.readString();
            column.catalogName = reader.readString();

            // pick the value holder and internal type code for the column's SQL type
            switch (column.sqlType) {
                case -7:
                case 16:
                    column.value = new BooleanCodec(this.connection.baseConnection);
                    column.internalType = ColumnCodec.BOOLEAN_CODE;
                    break;
                case -6:
                    if (column.signed) {
                        column.value = new ByteCodec(this.connection.baseConnection);
                        column.internalType = ColumnCodec.TINYINT_CODE;
                    } else {
                        column.value = new ShortValue(this.connection.baseConnection);
                        column.internalType = ColumnCodec.UNSIGNED_TINYINT_CODE;
                    }
                    break;
                case -5:
                    column.value = new ShortCodec(this.connection.baseConnection);
                    column.internalType = ColumnCodec.BIGINT_CODE;
                    break;
                case -3:
                case -2:
                    // Binary columns wider than varbinaryLongThreshold fall through to the stream
                    // holder.
                    if (column.precision <= this.connection.varbinaryLongThreshold) {
                        column.value = new IntegerCodec(this.connection.baseConnection, column.precision);
                        column.internalType = ColumnCodec.BINARY_CODE;
                        break;
                    }
                case -4:
                case 2004:
                    column.value = new BinaryStreamValue(this.connection.baseConnection, this.connection, this.connection.utilFactory);
                    column.internalType = ColumnCodec.LONG_BINARY_CODE;
                    break;
                case 0:
                case 1:
                case 12:
                    // Character columns longer than varcharLongThreshold fall through to the char
                    // stream holder.
                    if (column.length <= this.connection.varcharLongThreshold) {
                        column.value = new DecodedStringValue(this.connection.baseConnection, column.length, this
                                .connection.utilFactory);
                        column.internalType = ColumnCodec.STRING_CODE;
                        break;
                    }
                case -1:
                case 2005:
                case 2011:
                    column.value = new CharStreamValue(this.connection.baseConnection, this.connection, this
                            .connection.utilFactory);
                    column.internalType = ColumnCodec.LONG_STRING_CODE;
                    break;
                case 2:
                case 3:
                    // The decimal holder's byte size is computed by DecimalCodec.byteLength from
                    // precision and scale.
                    column.value = new DecimalCodec(this.connection.baseConnection, this.connection, DecimalCodec
                            .byteLength(column.precision, column.scale), column.precision, column.scale);
                    column.internalType = ColumnCodec.DECIMAL_CODE;
                    break;
                case 4:
                    column.value = new SmallIntCodec(this.connection.baseConnection);
                    column.internalType = ColumnCodec.INTEGER_CODE;
                    break;
                case 5:
                    column.value = new ByteValue(this.connection.baseConnection);
                    column.internalType = ColumnCodec.SMALLINT_CODE;
                    break;
                case 6:
                case 8:
                    column.value = new FloatCodec(this.connection.baseConnection);
                    column.internalType = ColumnCodec.DOUBLE_CODE;
                    break;
                case 7:
                    column.value = new LongCodec(this.connection.baseConnection);
                    column.internalType = ColumnCodec.REAL_CODE;
                    break;
                case 91:
                    column.value = new DateCodec(this.connection.baseConnection);
                    column.internalType = ColumnCodec.DATE_CODE;
                    break;
                case 92:
                    column.value = new TimeValue(this.connection.baseConnection);
                    column.internalType = ColumnCodec.TIME_CODE;
                    break;
                case 93:
                    column.value = new DateValue(this.connection.baseConnection, column.scale);
                    column.internalType = ColumnCodec.TIMESTAMP_CODE;
                    break;
                case 2100:
                    column.value = new TimestampValue(this.connection.baseConnection, column.scale);
                    column.internalType = ColumnCodec.TIMESTAMP_MILLIS_CODE;
                    // The holder and internal type are chosen for code 2100, then sqlType is
                    // rewritten to 93, so callers see 93.
                    column.sqlType = 93;
                    break;
                default:
                    // Any SQL type code not listed ends the read with error 18001.
                    throw this.connection.exceptions.create(18001);
            }

            // The value holder doubles as the column's reader, so every holder chosen above must
            // implement ColumnCodec.
            column.reader = (ColumnCodec)column.value;
            this.columns[index] = column;
        }

    }

    /**
     * Advances to the next row, decodes it into the column holders and returns true, or returns
     * false at the end of the rows. Continuation ids are followed first. Token 8 or 255 ends the
     * rows, and an error token marks the executor finished and throws.
     */
    final boolean nextRow() throws SQLException {
        if (this.finished) {
            return false;
        } else {
            // Each call restarts the timeout clock, so readResponse measures the timeout from the
            // latest row request rather than from the start of the execution.
            this.lastActivityTime = System.currentTimeMillis();

            try {
                int token;
                for(token = this.response.readUnsignedByte(); token == 12; token = this.readResponse()) {
                    ;
                }

                if (token != 8 && token != 255) {
                    if (token == 7) {
                        for(int index = 0; index < this.columns.length; ++index) {
                            // Holders are filled in place in column order and overwritten by the
                            // next row; RowBatch copies them to keep rows.
                            this.columns[index].reader.writeValue(this);
                        }

                        return true;
                    } else if (token == 5) {
                        this.finished = true;
                        throw this.connection.readErrors(this.response, this);
                    } else {
                        throw this.connection.exceptions.create(18001);
                    }
                } else {
                    this.finished = true;
                    return false;
                }
            } catch (IOException ex) {
                throw this.connection.toSqlException(ex, false);
            }
        }
    }

    final ResultColumn getColumn(final int columnIndex, final int unused) throws SQLException {
        // columnIndex is 1-based; 0 or a value above the column count throws
        // ArrayIndexOutOfBoundsException.
        return this.columns[columnIndex - 1];
    }

    /** Reads the stream id of a continued response and fetches its next part; clears the execution once the timeout is exceeded. */
    private int readResponse() throws IOException, SQLException {
        ExecutionStreamId streamId = new ExecutionStreamId();
        streamId.read(this.response);
        this.execId = streamId.executionId;
        // queryTimeout is compared in seconds against elapsed milliseconds: with a timeout of 30,
        // a gap of 31000 ms clears the execution and throws 6085. A timeout of 0 or less turns the
        // check off. execId was set just above, so the clear targets this execution.
        if (this.connection.queryTimeout > 0 && this.connection.queryTimeout * 1000 < System.currentTimeMillis() - this.lastActivityTime) {
            this.sendClearOrCancel(true);
            throw this.connection.exceptions.create(6085);
        } else {
            // The new reader replaces response, and its first token goes back to the caller's
            // token loop.
            this.response = this.channel.sendContinue(streamId);
            return this.response.readUnsignedByte();
        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void finish() {
        this.finished = true;
    }

    /**
     * Holds every row of a result read in full; each list element is one row of copied column
     * values.
     */
    class RowBatch {
        final ColumnSet rowReader;
        final ArrayList<FieldValue[]> batches;

        /**
         * Snapshots the current columns into a ColumnSet, so it has to be built after readColumns
         * and before columns is replaced.
         */
        RowBatch() {
            this.batches = new ArrayList<>();
            this.rowReader = new ColumnSet();

            for(int index = 0; index < StatementExecutor.this.columns.length; ++index) {
                this.rowReader.add(StatementExecutor.this.columns[index]);
            }

        }

        /**
         * Reads rows through nextRow until it returns false. Each holder is copied because nextRow
         * overwrites holders on the next row; for example, 3 rows of 2 columns add 3 arrays of 2
         * copies.
         */
        final void collectRows() throws SQLException {
            for(boolean hasRow = StatementExecutor.this.nextRow(); hasRow; hasRow = StatementExecutor.this.nextRow()) {
                FieldValue[] row = new FieldValue[StatementExecutor.this.columns.length];

                for(int index = 0; index < StatementExecutor.this.columns.length; ++index) {
                    row[index] = StatementExecutor.this.columns[index].value.copy();
                }

                this.batches.add(row);
            }

        }

        /**
         * Returns the collected rows as an array in read order; each row array is the same object
         * held in the list.
         */
        final FieldValue[][] getBatches() {
            int size = this.batches.size();
            FieldValue[][] rows = new FieldValue[size][];

            for(int index = 0; index < size; ++index) {
                rows[index] = this.batches.get(index);
            }

            return rows;
        }
    }

    /**
     * Sends data too large for one request as a series of upload requests on its own transport,
     * whose send buffer matches the main one and whose receive buffer is 1024 bytes.
     */
    class ChunkedUploader {
        private final CloudHttpTransport channel;

        ChunkedUploader() {
            this.channel = new CloudHttpTransport(StatementExecutor.this.connection, StatementExecutor.this.sendLimit + 1024, 1024);
        }

        /**
         * Writes the parameter sets from startIndex onward into chunks and returns the stream id
         * the server gave for the first chunk. A chunk is sent with more=1 as soon as it has grown
         * past sendLimit, checked before each set. The final chunk ends with the end-of-sets byte
         * and is sent with more=0. With a single chunk, the returned id comes from that final
         * send.
         */
        final ExecutionStreamId buildChunks(final int startIndex, final ObjectList parameterSets, final ValueEncoder[] parameters) throws SQLException {
            ExecutionStreamId received = new ExecutionStreamId();
            ExecutionStreamId sent = new ExecutionStreamId();
            // The upload starts under the current execution id; sendChunk updates both ids from
            // each reply.
            sent.executionId = StatementExecutor.this.execId;
            ExecutionStreamId first = null;

            try {
                MessageWriter writer = this.channel.prepareRequest();
                int parameterCount = parameters.length;
                int setCount = parameterSets.size();

                for(int setIndex = startIndex; setIndex < setCount; ++setIndex) {
                    if (writer.getBytesWritten() > StatementExecutor.this.sendLimit) {
                        this.sendChunk(received, sent, 1);
                        if (first == null) {
                            first = received.clone();
                        }

                        writer = this.channel.prepareRequest();
                    }

                    writer.writeByte(53);
                    ParameterSet parameterSet = (ParameterSet)parameterSets.get(setIndex);

                    for(int index = 0; index < parameterCount; ++index) {
                        ValueEncoder parameter = parameters[index];
                        int mode = parameter.getMode();
                        if (mode == 1 || mode == 2) {
                            parameter.encode(parameterSet.getValue(index + 1), writer, StatementExecutor.this);
                        }
                    }
                }

                writer.writeByte(54);
                this.sendChunk(received, sent, 0);
                if (first == null) {
                    first = received.clone();
                }

                return first;
            } catch (IOException ex) {
                throw StatementExecutor.this.connection.toSqlException(ex, false);
            }
        }

        /**
         * Uploads a stream parameter and returns its total length with the id of its first chunk.
         * The data goes as length-prefixed blocks: first the initialLength bytes already in
         * buffer, then blocks refilled from stream up to that same size. A block shorter than the
         * buffer means the stream has ended, so a 0 length closes the data and the last chunk is
         * sent with more=0.
         */
        final UploadResult uploadStream(final byte[] buffer, final int initialLength, final InputStream stream) throws SQLException {
            int bufferLength = initialLength;
            ExecutionStreamId received = new ExecutionStreamId();
            ExecutionStreamId sent = new ExecutionStreamId();
            sent.executionId = StatementExecutor.this.execId;
            // The counter is incremented first, so each upload of this execution gets its own
            // stream id, starting at 1 after reset.
            ++StatementExecutor.this.chunkSeq;
            sent.streamId = StatementExecutor.this.chunkSeq;
            ExecutionStreamId first = null;
            long total = initialLength;

            try {
                MessageWriter writer = this.channel.prepareRequest();
                writer.writeInt(initialLength);
                writer.writeBytes(buffer, 0, initialLength);

                while(true) {
                    int filled = 0;

                    int read;
                    // Reads until the buffer is full or the stream ends; read is -1 after the loop
                    // only when the end was reached.
                    while((read = stream.read(buffer, filled, bufferLength - filled)) != -1) {
                        filled += read;
                        if (filled >= bufferLength) {
                            break;
                        }
                    }

                    // A chunk is sent only when the buffer was filled and the request has passed
                    // sendLimit; -4 in the length slot marks that the data goes on in the next
                    // chunk.
                    if (read != -1 && writer.getBytesWritten() > StatementExecutor.this.sendLimit) {
                        writer.writeInt(-4);
                        this.sendChunk(received, sent, 1);
                        if (first == null) {
                            first = received.clone();
                        }

                        writer = this.channel.prepareRequest();
                    }

                    if (filled > 0) {
                        writer.writeInt(filled);
                        writer.writeBytes(buffer, 0, filled);
                    }

                    total += filled;
                    // Example: initialLength 4096 with 5904 more bytes in the stream gives a first
                    // block of 4096, a full refill of 4096, then 1808 bytes with end of stream, so
                    // the data closes with total 10000. When the remaining length is an exact
                    // multiple of the buffer, the last refill is empty and only the 0 terminator
                    // is written.
                    if (filled != bufferLength) {
                        writer.writeInt(0);
                        this.sendChunk(received, sent, 0);
                        if (first == null) {
                            first = received.clone();
                        }

                        return new UploadResult(total, first);
                    }
                }
            } catch (IOException ex) {
                throw StatementExecutor.this.connection.toSqlException(ex, false);
            }
        }

        /**
         * Follows the same protocol as uploadStream for character data. Each block of chars is
         * encoded through the connection's converter and sent with its byte count, and totalLength
         * counts chars, not bytes.
         */
        final UploadResult uploadReader(final char[] buffer, final int initialLength, final Reader reader) throws SQLException {
            int bufferLength = initialLength;
            ExecutionStreamId received = new ExecutionStreamId();
            ExecutionStreamId sent = new ExecutionStreamId();
            sent.executionId = StatementExecutor.this.execId;
            ++StatementExecutor.this.chunkSeq;
            sent.streamId = StatementExecutor.this.chunkSeq;
            ExecutionStreamId first = null;
            CharsetConverter converter = StatementExecutor.this.connection.utilFactory;
            long total = initialLength;

            try {
                MessageWriter writer = this.channel.prepareRequest();
                // The byte buffer holds initialLength times the widest encoded char, so any block
                // of at most initialLength chars fits.
                byte[] bytes = converter.getByteBuffer(initialLength * converter.getMaxBytesPerChar());
                int byteCount = converter.encode(buffer, 0, initialLength, bytes, 0);
                writer.writeInt(byteCount);
                writer.writeBytes(bytes, 0, byteCount);

                while(true) {
                    int filled = 0;

                    int read;
                    while((read = reader.read(buffer, filled, bufferLength - filled)) != -1) {
                        filled += read;
                        if (filled >= bufferLength) {
                            break;
                        }
                    }

                    if (read != -1 && writer.getBytesWritten() > StatementExecutor.this.sendLimit) {
                        writer.writeInt(-4);
                        this.sendChunk(received, sent, 1);
                        if (first == null) {
                            first = received.clone();
                        }

                        writer = this.channel.prepareRequest();
                    }

                    if (filled > 0) {
                        byteCount = converter.encode(buffer, 0, filled, bytes, 0);
                        writer.writeInt(byteCount);
                        writer.writeBytes(bytes, 0, byteCount);
                    }

                    total += filled;
                    if (filled != bufferLength) {
                        writer.writeInt(0);
                        this.sendChunk(received, sent, 0);
                        if (first == null) {
                            first = received.clone();
                        }

                        return new UploadResult(total, first);
                    }
                }
            } catch (IOException ex) {
                throw StatementExecutor.this.connection.toSqlException(ex, false);
            } catch (EncodingException ex) {
                // Encoding failures are wrapped by the connection's exception factory.
                throw StatementExecutor.this.connection.exceptions.wrap(ex);
            }
        }

        /**
         * Posts the current chunk to the upload path, with sent's ids in the query, the more flag
         * and the statement id, then reads the reply to its end token. Server messages are handed
         * to the connection, an error token throws, and any unlisted token throws error 18001.
         */
        private void sendChunk(final ExecutionStreamId received, final ExecutionStreamId sent, final int more) throws SQLException {
            try {
                StatementExecutor.this.urlBuilder.setLength(0);
                StatementExecutor.this.urlBuilder.append("/cloudservice/CloudSql/upload");
                sent.appendQuery(StatementExecutor.this.urlBuilder, 3);
                StatementExecutor.this.urlBuilder.append("&more=");
                StatementExecutor.this.urlBuilder.append(more);
                StatementExecutor.this.urlBuilder.append("&stmt_id=");
                StatementExecutor.this.urlBuilder.append(StatementExecutor.this.stmtId);
                MessageReader reader = this.channel.doPost(StatementExecutor.this.urlBuilder.toString(), true);
                int idCount = 0;

                for(int token = reader.readUnsignedByte(); token != 255; token = reader.readUnsignedByte()) {
                    switch (token) {
                        case 5:
                            // Errors are read here with no executor passed, unlike the execute
                            // paths.
                            throw StatementExecutor.this.connection.readErrors(reader, null);
                        case 6:
                            StatementExecutor.this.connection.handleServerMessage(reader);
                            break;
                        case 12:
                            // the first id belongs to the execution, later ones to the stream
                            ++idCount;
                            if (idCount == 1) {
                                received.read(reader);
                                StatementExecutor.this.execId = received.executionId;
                            } else {
                                sent.read(reader);
                            }
                            break;
                        default:
                            throw StatementExecutor.this.connection.exceptions.create(18001);
                    }
                }

            } catch (IOException ex) {
                throw StatementExecutor.this.connection.toSqlException(ex, false);
            }
        }
    }

    /**
     * totalLength holds the number of bytes or chars uploaded, counting the initial block.
     * firstChunkId holds the id returned for the first chunk.
     */
    static class UploadResult {
        long totalLength;
        ExecutionStreamId firstChunkId;

        public UploadResult(final long totalLength, final ExecutionStreamId firstChunkId) {
            this.totalLength = totalLength;
            this.firstChunkId = firstChunkId;
        }
    }
}
