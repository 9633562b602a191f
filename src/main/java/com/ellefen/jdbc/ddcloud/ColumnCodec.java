/*
 * Contract for column readers that pull one cell from a StatementExecutor's response, plus the
 * numeric type codes that implementations pass to their base classes. Scalar types use codes 51 to
 * 61, and the temporal, decimal and binary types use 151 to 156.
 */
package com.ellefen.jdbc.ddcloud;

import java.sql.SQLException;

public interface ColumnCodec {

    public void writeValue(StatementExecutor p_result) throws SQLException;
    
    /**
     * Each implementation in this package calls writeValue and returns true.
     */
    public boolean tryWriteValue(StatementExecutor p_result) throws SQLException;

    public final static int STRING_CODE = 51;
    public final static int INTEGER_CODE = 52;
    public final static int DOUBLE_CODE = 53;
    public final static int SMALLINT_CODE = 54;
    public final static int BOOLEAN_CODE = 55;
    public final static int BIGINT_CODE = 56;
    public final static int LONG_STRING_CODE = 57;
    public final static int REAL_CODE = 58;
    public final static int TINYINT_CODE = 59;
    public final static int LONG_BINARY_CODE = 60;
    public final static int UNSIGNED_TINYINT_CODE = 61;
    
    public final static int TIMESTAMP_CODE = 151;
    public final static int TIMESTAMP_MILLIS_CODE = 152;
    public final static int DATE_CODE = 153;
    public final static int TIME_CODE = 154;
    public final static int DECIMAL_CODE = 155;
    public final static int BINARY_CODE = 156;

}
