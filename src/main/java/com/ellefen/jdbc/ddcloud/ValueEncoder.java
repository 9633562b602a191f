/*
 * Base for the per-parameter encoders: prepare picks a subclass and sets sqlType and mode, encode
 * writes each value into the request, and the executor is passed along so that a subclass can
 * upload data.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.ParameterValue;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Writes one parameter of a prepared statement: its description, and its value in each execution
 * or batch set. An encoder may send a value equal to the last one it sent as an unchanged marker;
 * resend forces the next value out in full.
 */
abstract class ValueEncoder {
    final DDCloudImplConnection connection;
    /**
     * Starts true, so the first value is sent in full.
     */
    boolean resend = true;
    int sqlType;
    byte mode;
    private boolean signed;
    private int precision;
    private int scale;

    ValueEncoder(DDCloudImplConnection connection) {
        this.connection = connection;
    }

    void setSigned(boolean signed) {
        this.signed = signed;
    }

    void setPrecision(int precision) {
        this.precision = precision;
    }

    void setScale(int scale) {
        this.scale = scale;
    }

    abstract void encode(ParameterValue data, MessageWriter out, StatementExecutor p_result) throws SQLException;

    /**
     * SQL type, precision, scale and mode, in that order.
     */
    final void writeDescription(MessageWriter out) throws IOException {
        out.writeInt(sqlType);
        out.writeInt(precision);
        out.writeInt(scale);
        out.writeByte(mode);
    }

    /**
     * The byte widens with its sign, so a mode above 127 comes back negative.
     */
    final int getMode() {
        return mode;
    }
}
