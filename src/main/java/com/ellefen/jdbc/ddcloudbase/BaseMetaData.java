/*
 * Answers both ResultSetMetaData and ParameterMetaData queries from one ColumnMetadata array. The
 * same class describes result columns and, when given FieldDescription entries, statement
 * parameters. Every indexed getter goes through column, which maps the 1-based index into the
 * array and rejects anything outside it with SQLState 07009. The answers about writability are
 * fixed and do not depend on the column.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * ResultSetMetaData of result columns and ParameterMetaData of parameters, from their descriptions.
 */
public class BaseMetaData implements ResultSetMetaData, ParameterMetaData
{
    /**
     * The constructor keeps the caller's array, so its length sets both the column count and the
     * parameter count.
     */
    private final ColumnMetadata[] columns;

    BaseMetaData(ColumnMetadata[] columns)
    {
        this.columns = columns;
    }

    /**
     * Maps a 1-based index to the array: with three entries, 3 reads columns[2], while 0 or 4
     * fails with 07009 (invalid descriptor index).
     */
    private ColumnMetadata column(int index) throws SQLException
    {
        if (index < 1 || index > columns.length)
        {
            throw new SQLException("[DDCloud]Column index " + index + " is out of range.", "07009");
        }
        return columns[index - 1];
    }

    @Override
    public int getColumnCount() throws SQLException
    {
        return columns.length;
    }

    /**
     * Equals the column count, since one array serves both roles.
     */
    @Override
    public int getParameterCount() throws SQLException
    {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) throws SQLException
    {
        return column(column).columnName;
    }

    /**
     * A null label falls back to the column name, so a column without an alias still reports a
     * label.
     */
    @Override
    public String getColumnLabel(int column) throws SQLException
    {
        String label = column(column).columnLabel;
        return label != null ? label : column(column).columnName;
    }

    @Override
    public int getColumnType(int column) throws SQLException
    {
        return column(column).sqlType;
    }

    /**
     * Reads the same sqlType field as getColumnType.
     */
    @Override
    public int getParameterType(int param) throws SQLException
    {
        return column(param).sqlType;
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException
    {
        return column(column).typeName;
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException
    {
        return column(param).typeName;
    }

    @Override
    public int getPrecision(int column) throws SQLException
    {
        return column(column).precision;
    }

    @Override
    public int getScale(int column) throws SQLException
    {
        return column(column).scale;
    }

    /**
     * notNullable wins even if nullable is also set; when neither flag is set, the answer is
     * columnNullableUnknown.
     */
    @Override
    public int isNullable(int column) throws SQLException
    {
        ColumnMetadata c = column(column);
        return c.notNullable ? columnNoNulls : c.nullable ? columnNullable : columnNullableUnknown;
    }

    @Override
    public boolean isSigned(int column) throws SQLException
    {
        return column(column).signed;
    }

    /**
     * Only FieldDescription entries carry a mode; a plain result column description gives
     * parameterModeUnknown.
     */
    @Override
    public int getParameterMode(int param) throws SQLException
    {
        return column(param) instanceof FieldDescription ? ((FieldDescription) column(param)).mode : parameterModeUnknown;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException
    {
        return column(column).autoIncrement;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException
    {
        return column(column).caseSensitive;
    }

    /**
     * Any nonzero searchable value counts as true.
     */
    @Override
    public boolean isSearchable(int column) throws SQLException
    {
        return column(column).searchable != 0;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException
    {
        return column(column).currency;
    }

    /**
     * The display size is taken from the description's length.
     */
    @Override
    public int getColumnDisplaySize(int column) throws SQLException
    {
        return column(column).length;
    }

    @Override
    public String getSchemaName(int column) throws SQLException
    {
        return column(column).schemaName;
    }

    @Override
    public String getTableName(int column) throws SQLException
    {
        return column(column).tableName;
    }

    @Override
    public String getCatalogName(int column) throws SQLException
    {
        return column(column).catalogName;
    }

    /**
     * Always true, and the index is not checked here, so any number gives true rather than 07009;
     * isWritable and isDefinitelyWritable likewise always give false.
     */
    @Override
    public boolean isReadOnly(int column) throws SQLException
    {
        return true;
    }

    @Override
    public boolean isWritable(int column) throws SQLException
    {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        return false;
    }

    /**
     * Delegates to BaseConnection.unwrap.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return BaseConnection.unwrap(this, iface);
    }

    /**
     * True exactly for types this object is an instance of, such as ResultSetMetaData or
     * ParameterMetaData.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    // Methods no job of the driver reaches.
    public String getColumnClassName(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * Like getColumnClassName, this throws the exception from BaseConnection.unsupported.
     */
    public String getParameterClassName(int p1) throws SQLException { throw BaseConnection.unsupported(); }
}
