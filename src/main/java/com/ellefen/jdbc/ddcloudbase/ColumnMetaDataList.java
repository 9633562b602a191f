/*
 * Keeps type rows and stamps each with its position when it is added.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.util.ArrayList;

/**
 * The service's type information, one element per type.
 */
public class ColumnMetaDataList extends ArrayList<ColumnMetaData>
{
    @Override
    public boolean add(ColumnMetaData element)
    {
        // Positions start at 0; add(int, E) and addAll do not pass through here and leave index
        // unset.
        element.index = size();
        return super.add(element);
    }

    public int getCount()
    {
        return size();
    }
}
