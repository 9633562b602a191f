/*
 * Lets a catalog reader report extra columns one at a time and learn where they start after the
 * JDBC-defined ones.
 */
package com.ellefen.jdbc.ddcloudbase;

/**
 * Receives the columns of a catalog result beyond the JDBC-defined ones.
 */
public interface ColumnSink
{
    /**
     * The number of JDBC-defined columns, plus offset.
     */
    int columnOffset(int offset);

    void add(ColumnDescriptor column);
}
