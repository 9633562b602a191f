/*
 * Reads a DATE column as raw bytes and converts them to date fields or a java.sql.Date on request.
 * writeValue copies a length-prefixed byte run from the response into the inherited bytes buffer
 * and records its size. decodeFields later unpacks year, month and day from that buffer, so the
 * conversions only give meaningful results after a non-null read. The copy constructor carries
 * over the decoded fields, null flag, size and raw bytes.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseData;
import com.ellefen.jdbc.ddcloudbase.BaseDateData;
import com.ellefen.jdbc.ddcloudbase.DateTimeFields;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

public class DateCodec extends BaseDateData implements ColumnCodec {
    
    private static final int DATE_BYTE_LENGTH = 4;
    
    private int year, month, day;
    
    /**
     * Client calendar fetched by toSqlDate the first time no calendar is passed, then reused on
     * later calls.
     */
    private Calendar calendar;

    DateCodec(BaseConnection p_connection) {
        super(p_connection, ColumnCodec.DATE_CODE, DATE_BYTE_LENGTH);
    }
    
    public DateCodec(DateCodec p_value) {
        super(p_value.baseConnection, ColumnCodec.DATE_CODE, DATE_BYTE_LENGTH);
        this.year = p_value.year;
        this.month = p_value.month;
        this.day = p_value.day;
        if (!(isNull = p_value.isNull)) {
            if ((size = p_value.size) > 0)
                System.arraycopy(p_value.bytes, 0, bytes, 0, p_value.size);
        }
    }
    
    @Override
    public BaseData copy() throws SQLException {
        return new DateCodec(this);
    }

    public void writeValue(StatementExecutor p_result)
            throws SQLException {

        MessageReader in = p_result.response;
        int offset = 0;
        try {
            byte length = in.readByte();
            if (length < 0) {
                if (length == -3) {
                    return;
                }
                else if (length == -1) {
                    isNull = true;
                    return;
                }
                else {
                    in.readUnsignedByte();
                    throw ((DDCloudImplConnection)baseConnection.implConnection).readErrors(in, p_result);
                }
            }
            isNull = false;
            // The length byte is signed, so only 0 to 127 reach this check. A run longer than the
            // buffer fails with error 18008 and SQLState HYC00 before any payload bytes are
            // consumed.
            if (length > bytes.length - offset) {
                throw baseConnection.getExceptions().createException(18008, new String[] {
                    Integer.toString(length), Integer.toString(bytes.length)
                }, "HYC00");
            }
            in.readBytes(bytes, offset, length);
            size = length;
        }
        catch (IOException e) {
            throw baseConnection.getExceptions().wrap(e);
        }
    }

    public boolean tryWriteValue(StatementExecutor p_result) throws SQLException {
        writeValue(p_result);
        return true;
    }
    
    @Override
    protected DateTimeFields toDateFields(Calendar p_calendar) {
        decodeFields();
        return new DateTimeFields(year, month, day, 0, 0, 0, 0, p_calendar);
    }

    @Override
    protected Date toSqlDate(Calendar p_calendar) {
        decodeFields();
        if (p_calendar == null) {
            if (calendar == null)
                calendar = baseConnection.implConnection.getClientCalendar();
            p_calendar = calendar;
        }
        // clear zeroes hour, minute, second and millisecond, so the Date marks midnight of that
        // day in the calendar's zone. The calendar passed in is left holding these fields.
        p_calendar.clear();
        p_calendar.set(Calendar.YEAR, year);
        p_calendar.set(Calendar.MONTH, month);
        p_calendar.set(Calendar.DAY_OF_MONTH, day);
        return new Date(p_calendar.getTimeInMillis());
    }
    
    /**
     * Reads a big-endian two-byte year, then a one-based month shifted to Calendar's zero-based
     * months, then the day. For bytes 1, 2, 3, 4 this gives year 258, month 2 and day 4.
     */
    final void decodeFields() {
        this.year = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
        this.month = bytes[2] - 1;
        this.day = bytes[3];
    }
}
