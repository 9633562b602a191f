/*
 * Gives a column's precision and scale so an accessor can be chosen.
 */
package com.ellefen.jdbc.ddcloudbase;

/**
 * Size of a column, for choosing its accessor.
 */
public interface ColumnDescription
{
    int getPrecision();

    int getScale();
}
