/*
 * Abstract base for value holders, keeping the BaseConnection given at construction in a final
 * field.
 */
package com.ellefen.jdbc.ddcloudbase;

/**
 * Root of the value holders that read through a request.
 */
public abstract class BaseData extends FieldValue
{
    public final BaseConnection baseConnection;

    protected BaseData(BaseConnection connection, int code)
    {
        this.baseConnection = connection;
    }
}
