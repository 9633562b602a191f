package com.ellefen.jdbc.ddcloudbase;

/**
 * A parameter of a prepared statement as the service described it.
 */
public class FieldDescription extends ColumnMetadata
{
    /**
     * 1 for an IN parameter.
     */
    public byte mode;

    /**
     * Internal type code, from FieldValue.typeCodeFor.
     */
    public int valueType;
}
