package com.ellefen.jdbc.ddcloudbase;

/**
 * One row of the service's type information, in the order of DatabaseMetaData.getTypeInfo: TYPE_NAME
 * in tableCatalog, DATA_TYPE in tableSchema, PRECISION in tableName, LITERAL_PREFIX in columnName,
 * LITERAL_SUFFIX in dataType, CREATE_PARAMS in typeName, NULLABLE in columnSize, CASE_SENSITIVE in
 * bufferLength, SEARCHABLE in decimalDigits, UNSIGNED_ATTRIBUTE in numPrecRadix, FIXED_PREC_SCALE in
 * nullable, AUTO_INCREMENT in remarks, LOCAL_TYPE_NAME in columnDefault, MINIMUM_SCALE in
 * sqlDataType, MAXIMUM_SCALE in sqlDatetimeSub and NUM_PREC_RADIX in charOctetLength. index is the
 * row's position in its list.
 */
public class ColumnMetaData
{
    public String tableCatalog;
    public Short tableSchema;
    public Integer tableName;
    public String columnName;
    public String dataType;
    public String typeName;
    public Short columnSize;
    public Boolean bufferLength;
    public Short decimalDigits;
    public Boolean numPrecRadix;
    public Boolean nullable;
    public Boolean remarks;
    public String columnDefault;
    public Short sqlDataType;
    public Short sqlDatetimeSub;
    public Integer charOctetLength;
    public Integer index;

    /**
     * The row as getTypeInfo returns it; SQL_DATA_TYPE and SQL_DATETIME_SUB are not kept.
     */
    Object[] toRow()
    {
        return new Object[] {tableCatalog, tableSchema, tableName, columnName, dataType, typeName,
            columnSize, bufferLength, decimalDigits, numPrecRadix, nullable, remarks, columnDefault,
            sqlDataType, sqlDatetimeSub, null, null, charOctetLength};
    }
}
