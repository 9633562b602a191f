package com.ellefen.jdbc.ddcloudbase;

import java.util.ArrayList;

/**
 * The columns of a result read whole into memory.
 */
public class ColumnSet extends ArrayList<ColumnMetadata>
{
}
