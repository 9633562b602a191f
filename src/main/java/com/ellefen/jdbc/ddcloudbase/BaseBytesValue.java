/*
 * Abstract holder for a value kept as raw bytes, in an array allocated at construction with the
 * given length.
 */
package com.ellefen.jdbc.ddcloudbase;

/**
 * A value held as the bytes read.
 */
public abstract class BaseBytesValue extends BaseValue
{
    public int length;
    public byte[] bytes;

    protected BaseBytesValue(BaseConnection connection, int code, int length)
    {
        super(connection, code);
        this.bytes = new byte[length];
    }
}
