/*
 * Holds one type-information row as nullable boxed fields and lays them out in getTypeInfo column
 * order. index is assigned by ColumnMetaDataList when the row is added.
 */
package com.ellefen.jdbc.ddcloudbase;

/**
 * One row of the service's type information, in the order of DatabaseMetaData.getTypeInfo. index is
 * the row's position in its list.
 */
public class ColumnMetaData
{
    public String typeName;
    public Short dataType;
    public Integer precision;
    public String literalPrefix;
    public String literalSuffix;
    public String createParams;
    public Short nullable;
    public Boolean caseSensitive;
    public Short searchable;
    public Boolean unsignedAttribute;
    public Boolean fixedPrecScale;
    public Boolean autoIncrement;
    public String localTypeName;
    public Short minimumScale;
    public Short maximumScale;
    public Integer numPrecRadix;
    public Integer index;

    /**
     * The row as getTypeInfo returns it; SQL_DATA_TYPE and SQL_DATETIME_SUB are not kept.
     */
    Object[] toRow()
    {
        // The array has eighteen entries: the two nulls sit at positions 16 and 17 so that
        // numPrecRadix lands in column 18, and index is not part of the row.
        return new Object[] {typeName, dataType, precision, literalPrefix, literalSuffix, createParams,
            nullable, caseSensitive, searchable, unsignedAttribute, fixedPrecScale, autoIncrement, localTypeName,
            minimumScale, maximumScale, null, null, numPrecRadix};
    }
}
