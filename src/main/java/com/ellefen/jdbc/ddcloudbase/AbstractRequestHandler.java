/*
 * Lays out what the metadata layer needs from a catalog handler: table type rows, type
 * information, numbered catalog requests and a result type check. The capability values are boxed,
 * so each field stays null until the subclass sets it, which keeps an unset value apart from false
 * or zero.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;

/**
 * Base of the catalog request handler. The numbered fields hold the service's capability values as
 * the handler sets them from the server descriptor (C ints, D booleans, E strings) and its own
 * flags; no DatabaseMetaData getter reads them.
 */
public abstract class AbstractRequestHandler extends MetadataSource
{
    /**
     * String capabilities; only the listed numbers exist, and an unset one is null.
     */
    protected String fieldE0, fieldE1, fieldE3, fieldE6, fieldE7, fieldE8, fieldE9, fieldE10, fieldE11, fieldE12,
        fieldE13, fieldE14, fieldE15, fieldE18;

    /**
     * Reading any of these into an int before it is set throws NullPointerException on unboxing.
     */
    protected Integer fieldC0, fieldC1, fieldC7, fieldC8, fieldC9, fieldC10, fieldC11, fieldC12, fieldC13, fieldC14,
        fieldC15, fieldC16, fieldC17, fieldC18, fieldC19, fieldC20, fieldC21, fieldC22, fieldC23, fieldC24,
        fieldC25, fieldC26, fieldC27;

    /**
     * The same rule as for the Integer fields holds: unboxing an unset one to boolean throws
     * NullPointerException.
     */
    protected Boolean fieldD0, fieldD1, fieldD3, fieldD4, fieldD5, fieldD6, fieldD7, fieldD9, fieldD10, fieldD11,
        fieldD12, fieldD13, fieldD14, fieldD15, fieldD16, fieldD17, fieldD18, fieldD19, fieldD20, fieldD21,
        fieldD22, fieldD23, fieldD24, fieldD26, fieldD27, fieldD28, fieldD29, fieldD30, fieldD31, fieldD32,
        fieldD33, fieldD34, fieldD35, fieldD36, fieldD37, fieldD38, fieldD39, fieldD40, fieldD41, fieldD42,
        fieldD43, fieldD44, fieldD45, fieldD46, fieldD47, fieldD48, fieldD49, fieldD50, fieldD54, fieldD55,
        fieldD56, fieldD57, fieldD58, fieldD59, fieldD60, fieldD61, fieldD62, fieldD63, fieldD65, fieldD66,
        fieldD67, fieldD68, fieldD69, fieldD70, fieldD73, fieldD74, fieldD75, fieldD76, fieldD77, fieldD78,
        fieldD80, fieldD81;

    /**
     * The handler's own flags, kept apart from the service values in the D fields.
     */
    protected Boolean flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, flag9, flag10,
        flag11, flag12, flag13, flag14, flag15, flag16, flag17, flag18, flag19, flag20,
        flag21, flag22, flag23, flag24, flag25, flag26, flag27, flag28, flag29, flag30,
        flag31, flag32, flag33, flag34, flag35, flag36, flag37, flag38, flag39, flag40,
        flag41, flag42, flag43;

    protected Integer modeValue;

    /**
     * Passed to the value getters when the handler reads catalog rows.
     */
    protected final ExceptionFactory exceptions = new ExceptionFactory();

    /**
     * Column 1 of every row of the table types request.
     */
    protected abstract ResultRows fetchRows() throws SQLException;

    /**
     * The service's type information.
     */
    protected abstract ColumnMetaDataList getMetaData(ExecutionContext context) throws SQLException;

    /**
     * Sends the catalog request of the given type with its arguments; null for a type it does not
     * know.
     */
    protected abstract AbstractCursor executeRequest(int requestType, RequestParams params,
            ExecutionContext context, ColumnSink sink) throws SQLException;

    public abstract boolean supportsResultType(int type, int concurrency) throws SQLException;
}
