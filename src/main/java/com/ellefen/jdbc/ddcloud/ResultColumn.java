package com.ellefen.jdbc.ddcloud;

import com.ellefen.jdbc.ddcloudbase.ColumnAccessor;
import com.ellefen.jdbc.ddcloudbase.ColumnMetadata;

/**
 * A result column as readColumns describes it, with the holder that reads its values.
 */
class ResultColumn extends ColumnMetadata {
    /**
     * The holder of the current row's value.
     */
    ColumnAccessor value;

    /**
     * The same holder, as the reader of the column's values.
     */
    ColumnCodec reader;

    /**
     * Internal type code of the holder.
     */
    int internalType;
}
