/*
 * Describes one extra catalog column; only the SQL type is fixed at construction, while label,
 * name and the flags are set afterwards through public fields.
 */
package com.ellefen.jdbc.ddcloudbase;

/**
 * A column that a catalog result has beyond the JDBC-defined ones.
 */
public class ColumnDescriptor
{
    public final int sqlType;
    public String label;
    public String name;
    public int scale;
    public int flags;
    public boolean caseSensitive;
    public boolean writable;
    public boolean searchable;
    public int nullable;

    public ColumnDescriptor(int sqlType)
    {
        this.sqlType = sqlType;
    }
}
