/*
 * Holds one execution's parameter values in a fixed-size array filled from within the package.
 */
package com.ellefen.jdbc.ddcloudbase;

/**
 * The values of one execution's parameters.
 */
public class ParameterSet
{
    final ParameterValue[] values;

    ParameterSet(int count)
    {
        values = new ParameterValue[count];
    }

    /**
     * The value of the 1-based parameter.
     */
    public ParameterValue getValue(int index)
    {
        // Indexes are 1-based as in JDBC; 0 or more than the count throws
        // ArrayIndexOutOfBoundsException.
        return values[index - 1];
    }
}
