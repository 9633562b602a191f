/*
 * Answers DatabaseMetaData calls for one BaseConnection in three ways. Catalog queries pack their
 * arguments into RequestParams by position and send a numbered request to the connection's
 * metadata source. The cursor that comes back is wrapped in a BaseResultSet whose columns are the
 * JDBC-named ones, all given one SQL type, followed by any the service describes through a
 * ColumnSink. getTypeInfo and getTableTypes build rows in memory from the source instead, and the
 * other answered calls delegate to the inner connection or read version parts from properties
 * files.
 */
package com.ellefen.jdbc.ddcloudbase;

import com.ellefen.ddcloudutil.ResourceProperties;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * DatabaseMetaData: the catalog calls go to the connection's metadata source as numbered requests,
 * whose builders read their arguments from fixed positions of the request parameters.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData
{
    /**
     * Key columns shared by getCrossReference, getExportedKeys and getImportedKeys, which differ
     * only in request number and in where the table arguments sit.
     */
    private static final String KEYS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,"
        + "FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY";
    /**
     * Shared by getBestRowIdentifier and getVersionColumns, whose results have the same column
     * layout.
     */
    private static final String ROW_ID = "SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,"
        + "DECIMAL_DIGITS,PSEUDO_COLUMN";

    /**
     * The wrapper this object was made for; getConnection returns it, and every delegated call
     * goes through its implConnection.
     */
    private final BaseConnection connection;

    BaseDatabaseMetaData(BaseConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Fetched afresh on every call rather than cached; the cast requires the source to be an
     * AbstractRequestHandler, or a ClassCastException is thrown.
     */
    private AbstractRequestHandler source() throws SQLException
    {
        return (AbstractRequestHandler) connection.implConnection.getMetadataSource();
    }

    /**
     * Positions are 1-based and follow argument order, nulls included: params(c, s, t) puts c at
     * 1, s at 2 and t at 3. Callers that need gaps, such as getBestRowIdentifier, put later
     * positions by hand.
     */
    private static RequestParams params(Object... values)
    {
        RequestParams params = new RequestParams();
        for (int i = 0; i < values.length; i++)
        {
            params.put(i + 1, values[i]);
        }
        return params;
    }

    /**
     * Sends a catalog request; the result has the JDBC-defined columns (comma-separated names),
     * then the ones the service sends beyond them.
     */
    private ResultSet request(int requestType, RequestParams params, String names) throws SQLException
    {
        // The list must stay mutable because the sink below appends to it; defined counts only the
        // JDBC-named columns, for example 10 for getTables.
        List<ColumnMetadata> columns = columns(names);
        int defined = columns.size();
        // The request goes to the source with a null third argument and a sink that receives the
        // service's own column descriptors.
        AbstractCursor cursor = source().executeRequest(requestType, params, null, new ColumnSink()
        {
            // Shifts a position among the service's own columns past the defined ones: with 10
            // defined columns, offset 0 maps to 10 and offset 2 to 12.
            public int columnOffset(int offset)
            {
                return defined + offset;
            }

            public void add(ColumnDescriptor descriptor)
            {
                // Each extra column takes the service's label, SQL type and scale, and is appended
                // after the defined ones.
                ColumnMetadata extra = column(descriptor.label, descriptor.sqlType);
                extra.scale = descriptor.scale;
                columns.add(extra);
            }
        });
        // The array is taken after executeRequest returns, so it holds whatever extras the sink
        // had added by then.
        return new BaseResultSet(connection, null, columns.toArray(new ColumnMetadata[0]), cursor, null);
    }

    /**
     * The name doubles as the label, and every column is reported nullable.
     */
    private static ColumnMetadata column(String name, int sqlType)
    {
        ColumnMetadata column = new ColumnMetadata();
        column.columnName = column.columnLabel = name;
        column.sqlType = sqlType;
        column.nullable = true;
        return column;
    }

    /**
     * The columns of the comma-separated names.
     */
    private static List<ColumnMetadata> columns(String names)
    {
        List<ColumnMetadata> columns = new ArrayList<>();
        // Splits on commas without trimming, so the names carry no spaces; a one-name string such
        // as "TABLE_CAT" yields a single column, and every column gets sqlType 12.
        for (String name : names.split(","))
        {
            columns.add(column(name, 12));
        }
        return columns;
    }

    private ResultSet rows(String names, Object[][] rows)
    {
        // Builds a result set over rows already in memory, with no cursor; each row's values line
        // up with the names in order.
        return new BaseResultSet(connection, null, columns(names).toArray(new ColumnMetadata[0]), null, rows);
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types)
            throws SQLException
    {
        // The types filter goes in at position 4 as the String array itself, and a null array
        // stays null.
        return request(1, params(catalog, schemaPattern, tablePattern, types), "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,"
            + "TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION");
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
            throws SQLException
    {
        // Four filters sit at positions 1 to 4, and any columns the service adds come after these
        // 24.
        return request(2, params(catalog, schemaPattern, tablePattern, columnPattern), "TABLE_CAT,TABLE_SCHEM,"
            + "TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,NUM_PREC_RADIX,"
            + "NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,"
            + "IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN");
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern)
            throws SQLException
    {
        // Procedures and procedure columns use requests 5 and 6, with their filters in argument
        // order from position 1.
        return request(5, params(catalog, schemaPattern, procedurePattern), "PROCEDURE_CAT,PROCEDURE_SCHEM,"
            + "PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,PROCEDURE_TYPE,SPECIFIC_NAME");
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern,
            String columnPattern) throws SQLException
    {
        return request(6, params(catalog, schemaPattern, procedurePattern, columnPattern), "PROCEDURE_CAT,"
            + "PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,"
            + "RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,"
            + "IS_NULLABLE,SPECIFIC_NAME");
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
            throws SQLException
    {
        // The scope int goes to position 1, and catalog, schema, table and nullable go to 9
        // through 12. Positions 2 to 8 stay unset, so the request-7 builder reads these from fixed
        // slots.
        RequestParams params = params(scope);
        params.put(9, catalog);
        params.put(10, schema);
        params.put(11, table);
        params.put(12, nullable);
        return request(7, params, ROW_ID);
    }

    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        // No filters: params() gives an empty RequestParams, not null.
        return request(8, params(), "TABLE_CAT");
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnPattern)
            throws SQLException
    {
        return request(9, params(catalog, schema, table, columnPattern), "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,"
            + "COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE");
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
    {
        // The null at position 4 pushes the foreign table's catalog, schema and name to positions
        // 5, 6 and 7, the same slots getImportedKeys fills.
        return request(10, params(parentCatalog, parentSchema, parentTable, null, foreignCatalog, foreignSchema,
            foreignTable), KEYS);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // The table goes to positions 1 to 3, the parent-side slots of getCrossReference.
        return request(11, params(catalog, schema, table), KEYS);
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Positions 1 to 4 are null, and the table goes to 5 to 7, filling only the foreign-side
        // slots of getCrossReference.
        return request(12, params(null, null, null, null, catalog, schema, table), KEYS);
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
            throws SQLException
    {
        // unique is boxed at position 4 and approximate is put by hand at 14, leaving 5 to 13
        // unset.
        RequestParams params = params(catalog, schema, table, unique);
        params.put(14, approximate);
        return request(13, params, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE,INDEX_QUALIFIER,INDEX_NAME,TYPE,"
            + "ORDINAL_POSITION,COLUMN_NAME,ASC_OR_DESC,CARDINALITY,PAGES,FILTER_CONDITION");
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        return request(14, params(catalog, schema, table), "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ,"
            + "PK_NAME");
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        // Passes null params rather than an empty set, unlike getCatalogs; the two-argument form
        // below sends the same request 15 with its filters at 1 and 2.
        return request(15, null, "TABLE_SCHEM,TABLE_CATALOG");
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        return request(15, params(catalog, schemaPattern), "TABLE_SCHEM,TABLE_CATALOG");
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tablePattern)
            throws SQLException
    {
        return request(16, params(catalog, schemaPattern, tablePattern), "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,GRANTOR,"
            + "GRANTEE,PRIVILEGE,IS_GRANTABLE");
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typePattern, int[] types)
            throws SQLException
    {
        // The type codes go in at position 4 as the int array itself.
        return request(17, params(catalog, schemaPattern, typePattern, types), "TYPE_CAT,TYPE_SCHEM,TYPE_NAME,"
            + "CLASS_NAME,DATA_TYPE,REMARKS,BASE_TYPE");
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
    {
        // Same column names as getBestRowIdentifier, but request 18 and only the three table
        // filters at 1 to 3.
        return request(18, params(catalog, schema, table), ROW_ID);
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typePattern) throws SQLException
    {
        return request(19, params(catalog, schemaPattern, typePattern), "TYPE_CAT,TYPE_SCHEM,TYPE_NAME,"
            + "SUPERTYPE_CAT,SUPERTYPE_SCHEM,SUPERTYPE_NAME");
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tablePattern) throws SQLException
    {
        return request(20, params(catalog, schemaPattern, tablePattern), "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,"
            + "SUPERTABLE_NAME");
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typePattern, String attributePattern)
            throws SQLException
    {
        return request(21, params(catalog, schemaPattern, typePattern, attributePattern), "TYPE_CAT,TYPE_SCHEM,"
            + "TYPE_NAME,ATTR_NAME,DATA_TYPE,ATTR_TYPE_NAME,ATTR_SIZE,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,REMARKS,"
            + "ATTR_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SCOPE_CATALOG,"
            + "SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE");
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionPattern)
            throws SQLException
    {
        // Functions and function columns use requests 23 and 24, with their filters in argument
        // order from position 1.
        return request(23, params(catalog, schemaPattern, functionPattern), "FUNCTION_CAT,FUNCTION_SCHEM,"
            + "FUNCTION_NAME,REMARKS,FUNCTION_TYPE,SPECIFIC_NAME");
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionPattern,
            String columnPattern) throws SQLException
    {
        return request(24, params(catalog, schemaPattern, functionPattern, columnPattern), "FUNCTION_CAT,"
            + "FUNCTION_SCHEM,FUNCTION_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,"
            + "NULLABLE,REMARKS,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SPECIFIC_NAME");
    }

    /**
     * The type information the connection read when it logged in.
     */
    @Override
    public ResultSet getTypeInfo() throws SQLException
    {
        // The source's getMetaData is called with a null argument, and each entry supplies its own
        // row through toRow. The result has one row per type, so an empty list gives a result set
        // with no rows.
        ColumnMetaDataList types = source().getMetaData(null);
        Object[][] rows = new Object[types.size()][];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = types.get(i).toRow();
        }
        return rows("TYPE_NAME,DATA_TYPE,PRECISION,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE,"
            + "CASE_SENSITIVE,SEARCHABLE,UNSIGNED_ATTRIBUTE,FIXED_PREC_SCALE,AUTO_INCREMENT,LOCAL_TYPE_NAME,"
            + "MINIMUM_SCALE,MAXIMUM_SCALE,SQL_DATA_TYPE,SQL_DATETIME_SUB,NUM_PREC_RADIX", rows);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException
    {
        // Each fetched row becomes a one-column row under TABLE_TYPE, holding that row's value as
        // is.
        ResultRows types = source().fetchRows();
        Object[][] rows = new Object[types.size()][];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = new Object[] {types.get(i)};
        }
        return rows("TABLE_TYPE", rows);
    }

    @Override
    public String getCatalogSeparator() throws SQLException
    {
        // The catalog separator and default-catalog support come from the inner connection, not
        // from the metadata source.
        return connection.implConnection.getCatalogSeparator();
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        return connection.implConnection.supportsDefaultCatalog();
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException
    {
        // The column-name and table-name limits both report the same identifier length.
        return connection.implConnection.getMaxIdentifierLength();
    }

    @Override
    public int getMaxTableNameLength() throws SQLException
    {
        return connection.implConnection.getMaxIdentifierLength();
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException
    {
        // Asks about the type with CONCUR_READ_ONLY as the concurrency, so a type counts as
        // supported when the read-only form of it is.
        return source().supportsResultType(type, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
    {
        return source().supportsResultType(type, concurrency);
    }

    @Override
    public String getURL() throws SQLException
    {
        return connection.url;
    }

    @Override
    public String getUserName() throws SQLException
    {
        // Read from the connection's "user" property, whether it came from the URL or from the
        // info argument.
        return connection.getProperty("user");
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        return connection.isReadOnly();
    }

    @Override
    public String getDriverName() throws SQLException
    {
        // The driver's fully qualified class name, not a product name.
        return connection.driver.getClass().getName();
    }

    /**
     * Loads base.properties from beside this class on every call; a missing key yields "-1", and
     * any failure while loading also yields "-1".
     */
    private static String versionPart(String key)
    {
        try
        {
            return new ResourceProperties(BaseDatabaseMetaData.class, "base.properties").load().getProperty(key, "-1");
        }
        catch (Exception ex)
        {
            return "-1";
        }
    }

    /**
     * major.minor.servicePack from base.properties and the build id from the driver's own properties
     * file.
     */
    @Override
    public String getDriverVersion() throws SQLException
    {
        String build;
        try
        {
            // The file name is the lower-cased tag plus .properties, so tag DDCloud gives
            // ddcloud.properties, loaded beside the driver class; a missing buildid or any load
            // failure gives "??".
            Properties props = new ResourceProperties(connection.driver.getClass(),
                connection.driverTag.toLowerCase() + ".properties").load();
            build = props.getProperty("buildid", "??");
        }
        catch (Exception ex)
        {
            build = "??";
        }
        return versionPart("driverMajorVersion") + "." + versionPart("driverMinorVersion") + "."
            + versionPart("servicePackNumber") + "." + build;
    }

    @Override
    public int getDriverMajorVersion()
    {
        // Parses the same string getDriverVersion uses, so a missing file gives -1; a value that
        // is not an int makes parseInt throw NumberFormatException, which escapes as an unchecked
        // exception.
        return Integer.parseInt(versionPart("driverMajorVersion"));
    }

    @Override
    public int getDriverMinorVersion()
    {
        return Integer.parseInt(versionPart("driverMinorVersion"));
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        // Returns the wrapper, not the inner cloud connection.
        return connection;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Uses the connection's shared helper: it returns this object when it implements iface,
        // and otherwise throws not-supported.
        return BaseConnection.unwrap(this, iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    // Methods no job of the driver reaches.
    public boolean allProceduresAreCallable() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean allTablesAreSelectable() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean nullsAreSortedHigh() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean nullsAreSortedLow() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean nullsAreSortedAtStart() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean nullsAreSortedAtEnd() throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * Product name and version are not reported; getDriverName and getDriverVersion above answer
     * about the driver instead.
     */
    public String getDatabaseProductName() throws SQLException { throw BaseConnection.unsupported(); }
    public String getDatabaseProductVersion() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean usesLocalFiles() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean usesLocalFilePerTable() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean storesUpperCaseIdentifiers() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean storesLowerCaseIdentifiers() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean storesMixedCaseIdentifiers() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw BaseConnection.unsupported(); }
    public String getIdentifierQuoteString() throws SQLException { throw BaseConnection.unsupported(); }
    public String getSQLKeywords() throws SQLException { throw BaseConnection.unsupported(); }
    public String getNumericFunctions() throws SQLException { throw BaseConnection.unsupported(); }
    public String getStringFunctions() throws SQLException { throw BaseConnection.unsupported(); }
    public String getSystemFunctions() throws SQLException { throw BaseConnection.unsupported(); }
    public String getTimeDateFunctions() throws SQLException { throw BaseConnection.unsupported(); }
    public String getSearchStringEscape() throws SQLException { throw BaseConnection.unsupported(); }
    public String getExtraNameCharacters() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsColumnAliasing() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean nullPlusNonNullIsNull() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsConvert() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsConvert(int p1, int p2) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsTableCorrelationNames() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsExpressionsInOrderBy() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsOrderByUnrelated() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsGroupBy() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsGroupByUnrelated() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsGroupByBeyondSelect() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsLikeEscapeClause() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsMultipleResultSets() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsMultipleTransactions() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsNonNullableColumns() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsMinimumSQLGrammar() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsCoreSQLGrammar() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsExtendedSQLGrammar() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsANSI92FullSQL() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsOuterJoins() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsFullOuterJoins() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsLimitedOuterJoins() throws SQLException { throw BaseConnection.unsupported(); }
    public String getSchemaTerm() throws SQLException { throw BaseConnection.unsupported(); }
    public String getProcedureTerm() throws SQLException { throw BaseConnection.unsupported(); }
    public String getCatalogTerm() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean isCatalogAtStart() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsSchemasInDataManipulation() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsPositionedDelete() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsPositionedUpdate() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsSelectForUpdate() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsStoredProcedures() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsSubqueriesInComparisons() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsSubqueriesInExists() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsSubqueriesInIns() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsCorrelatedSubqueries() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsUnion() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsUnionAll() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxBinaryLiteralLength() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxCharLiteralLength() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxColumnsInGroupBy() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxColumnsInIndex() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxColumnsInOrderBy() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxColumnsInSelect() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxColumnsInTable() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxConnections() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxCursorNameLength() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxIndexLength() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxSchemaNameLength() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxProcedureNameLength() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxCatalogNameLength() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxRowSize() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxStatementLength() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxStatements() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxTablesInSelect() throws SQLException { throw BaseConnection.unsupported(); }
    public int getMaxUserNameLength() throws SQLException { throw BaseConnection.unsupported(); }
    public int getDefaultTransactionIsolation() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsTransactions() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsTransactionIsolationLevel(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean ownUpdatesAreVisible(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean ownDeletesAreVisible(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean ownInsertsAreVisible(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean othersUpdatesAreVisible(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean othersDeletesAreVisible(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean othersInsertsAreVisible(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean updatesAreDetected(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean deletesAreDetected(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean insertsAreDetected(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsBatchUpdates() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsSavepoints() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsNamedParameters() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsMultipleOpenResults() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsGetGeneratedKeys() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsResultSetHoldability(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public int getResultSetHoldability() throws SQLException { throw BaseConnection.unsupported(); }
    public int getDatabaseMajorVersion() throws SQLException { throw BaseConnection.unsupported(); }
    public int getDatabaseMinorVersion() throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * JDBC version numbers are not reported; only the driver version calls above answer with
     * numbers.
     */
    public int getJDBCMajorVersion() throws SQLException { throw BaseConnection.unsupported(); }
    public int getJDBCMinorVersion() throws SQLException { throw BaseConnection.unsupported(); }
    public int getSQLStateType() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean locatorsUpdateCopy() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsStatementPooling() throws SQLException { throw BaseConnection.unsupported(); }
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw BaseConnection.unsupported(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw BaseConnection.unsupported(); }
    public ResultSet getPseudoColumns(String p1, String p2, String p3, String p4) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { throw BaseConnection.unsupported(); }
}
