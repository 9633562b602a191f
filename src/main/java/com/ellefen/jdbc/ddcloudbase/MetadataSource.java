package com.ellefen.jdbc.ddcloudbase;

/**
 * Answers catalog requests for DatabaseMetaData.
 */
public abstract class MetadataSource
{
    /**
     * Whether the service counts batch updates per request.
     */
    public boolean batchCountsSupported;
}
