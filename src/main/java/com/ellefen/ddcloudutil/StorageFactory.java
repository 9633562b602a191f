package com.ellefen.ddcloudutil;

/**
 * The converter type a connection hands to its message readers, writers and values.
 */
public interface StorageFactory extends CharsetConverter
{
}
