/*
 * Carries the per-column facts reported through ResultSetMetaData and ParameterMetaData as plain
 * mutable public fields; FieldDescription extends it for parameters.
 */
package com.ellefen.jdbc.ddcloudbase;

/**
 * What ResultSetMetaData and ParameterMetaData tell of one column or parameter.
 */
public class ColumnMetadata
{
    public int sqlType;
    public int precision;
    public int scale;
    public byte accessMode;
    public String typeName;
    public boolean signed;
    /**
     * Display length; for character columns, the most chars a value has.
     */
    public int length;
    public boolean autoIncrement;
    public boolean caseSensitive;
    public boolean currency;
    public short searchable;
    public boolean notNullable;
    public boolean nullable;
    public String columnName;
    public String columnLabel;
    public String schemaName;
    public String tableName;
    public String catalogName;
}
