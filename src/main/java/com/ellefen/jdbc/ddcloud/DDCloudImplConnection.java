package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.LoginMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.cloud.message.ServerDescriptor;
import org.apache.http.HttpHost;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import com.ellefen.ddcloudutil.DefaultStorageFactory;
import com.ellefen.ddcloudutil.ResourceProperties;
import com.ellefen.ddcloudutil.StorageFactory;
import com.ellefen.ddcloudutil.UtilException;
import com.ellefen.jdbc.ddcloudbase.CloudBaseConnection;
import com.ellefen.jdbc.ddcloudbase.ColumnAccessor;
import com.ellefen.jdbc.ddcloudbase.ColumnDescription;
import com.ellefen.jdbc.ddcloudbase.ColumnMetaData;
import com.ellefen.jdbc.ddcloudbase.ColumnMetaDataList;
import com.ellefen.jdbc.ddcloudbase.ConnectionPropertyList;
import com.ellefen.jdbc.ddcloudbase.MetadataSource;
import com.ellefen.jdbc.ddcloudbase.StatementHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Connection implementation for the cloud driver.
 * 
 */
public class DDCloudImplConnection extends CloudBaseConnection
{
    /**
     * Default host name.
     */
    protected String serverHost = "service.example";

    /**
     * Default port.
     */
    private static final String DEFAULT_PORT = "443";
    
    /**
     * Path of the cloud SQL service.
     */
    public static final String CLOUD_SERVICE_PATH = "/cloudservice/CloudSql";
    
    /**
     * Length of {@link #CLOUD_SERVICE_PATH}.
     */
    public static final int CLOUD_SERVICE_PATH_LENGTH = 22;
    
    /**
     * Driver error codes.
     */
    public static final int ERR_PROXY_MISSING = 222206013; 
    public static final int ERR_PROXY_FAILED = 222206026;
 
    // SQLState strings.
    public static final String SQLSTATE_CONNECTION_FAILURE = "08S01"; 
    public static final String SQLSTATE_GENERAL_ERROR = "HY000";
    public static final String SQLSTATE_TIMEOUT = "HYT00";
    public static final String SQLSTATE_TIMEOUT_READ = "HYT01";
    public static final String SQLSTATE_INVALID_AUTH = "28000";
    public static final String SQLSTATE_INTEGRITY = "23000";
    public static final String SQLSTATE_CONNECTION_CLOSED = "08004"; // server rejected the connection
    public static final String SQLSTATE_DATA_EXCEPTION = "22003";
    public static final String SQLSTATE_STRING_TRUNCATION = "22001";

    // Connection properties unique to the driver
    public static final String PROP_PROXY_HOST = "proxyhost";
    public static final String PROP_PROXY_PASSWORD = "proxypassword";
    public static final String PROP_PROXY_PORT = "proxyport";
    public static final String PROP_PROXY_USER = "proxyuser";
    public static final String PROP_DATASOURCE_USER = "datasourceUserId";
    public static final String PROP_DATASOURCE_PASSWORD = "datasourcePassword";
    public static final String PROP_AUTH_METHOD = "authenticationMethod";
    public static final String PROP_WS_RETRY_COUNT = "wsretrycount";
    public static final String PROP_WS_TIMEOUT = "wstimeout";
    public static final String PROP_TRANSACTION_MODE = "transactionmode";
    public static final String TXN_MODE_IGNORE = "Ignore";
    public static final String TXN_MODE_NO_TRANSACTIONS = "NoTransactions";
    /**
     * This is an alias, so "NoTransactions" is the only distinct non-ignore value.
     */
    public static final String TXN_MODE_NONE = TXN_MODE_NO_TRANSACTIONS;
    public static final String PROP_EXTENDED_PROPERTIES = "extendedProperties";
    public static final String PROP_CONNECTOR_ID = "connectorID";
    
    /**
     * Default web service request timeout in milliseconds.
     */
    public static final int DEFAULT_WS_TIMEOUT = 120000;

    /**
     * Default web service retry count.
     */
    public static final int DEFAULT_WS_RETRY_COUNT = 3;

    /**
     * Connection's web service timeout in milliseconds.
     */
    public int wsTimeout = DEFAULT_WS_TIMEOUT;

    /**
     * Connection's web service retry count.
     */
    public int wsRetryCount = DEFAULT_WS_RETRY_COUNT;

    public int protocolErrorCount = 0;

    //
    // Modes for handling transactions. 
    //
    /* Options for handling transactions. */
    final static int TXN_IGNORE = 1;
    final static int TXN_NONE = 2;

    // Driver-level logging.
    Logger log;
    
    // Web service session ID.
    String sessionId;
    
    // Service URL string.
    private String serviceUrl;
    
    /**
     * This is true unless EncryptionMethod is "noEncryption". It selects the URL scheme and the
     * HttpHost scheme.
     */
    private boolean useSsl;
    
    /**
     * The client is replaced on every login, and it is set to null when applyConnectionProperties
     * fails.
     */
    private DefaultHttpClient httpClient;
    
    /**
     * HTTP client used for logout requests; created on demand.
     */
    private DefaultHttpClient logoutHttpClient;
    
    /**
     * Cookie store shared by the HTTP clients of this connection.
     */
    BasicCookieStore cookieStore = new BasicCookieStore();
    
    // Buffer for outgoing requests.
    private CloudHttpTransport sendBuffer;
    
    // Transaction mode.
    private int transactionMode;
    
    // Counter for web service requests.
    private int requestCounter = 0;
        
    /**
     * Channel for sending requests and receiving responses.
     */
    private final CloudHttpTransport channel;
    
    /**
     * Storage factory passed to the stream accessors.
     */
    final StorageFactory utilFactory = new DefaultStorageFactory();
    
    /**
     * Server descriptor read from the login reply.
     */
    final ServerDescriptor serverDescriptor = new ServerDescriptor(false);

    /**
     * Buffer for building request paths.
     */
    final StringBuilder requestPath = new StringBuilder(256);

    /**
     * Brackets are stripped before the tag is sent as part of the login client ID.
     */
    private static final String VENDOR_TAG = "[ExampleVendor]";
    
    /**
     * When the text between the brackets is "##", the login sends null as the extra field.
     */
    private static final String VENDOR_PLACEHOLDER = "[##]";

    /**
     * HTTP host of the service.
     */
    HttpHost httpHost;

    /**
     * Metadata source created after login.
     */
    private MetadataSource metadataSource;
    
    /**
     * Type information read after login.
     */
    public ColumnMetaDataList metadata;

    /**
     * Map from type name to one-based type index.
     */
    public HashMap<String, Short> columnTypeByName;

    /**
     * Map from data type code to one-based type index.
     */
    public HashMap<Short, Short> columnTypeByCode;

    /**
     * Flags derived from the auto-increment attribute of the type information.
     */
    boolean hasNoIdentityColumn = false;
    boolean hasBothFlags = false;
    
    boolean smallintAutoIncrement = false;
    boolean integerAutoIncrement = false;

    /**
     * Optional string to include in login messages. If the first character in this string
     * is a left paren and the last one a right paren, the parens are stripped off the string.
     */
    private String extendedProperties;
    
    /**
     * Connector ID, with the on-premise owner or the user appended.
     */
    public String connectorId;
    
    /**
     * Trace option flags for on-premise tracing.
     */
    public int onPremiseTraceOptions;    
    
    /**
     * Calendar used for time stamps during trace processing.
     */
    public Calendar traceCalendar;
    
    /**
     * Shared trace buffer.
     */
    public StringBuilder traceBuffer;

    /**
     * Calendar for the client time zone, set when a time zone was supplied as a
     * connection property.
     */
    private Calendar clientCalendar;

    /**
     * Default time zone (which we must track).
     */
    private TimeZone defaultTimeZone;

    /**
     * Calendar for default time zone: this is what we give people if they pass
     * no client calendar for some supported type that must adjust for time zone.
     */
    private Calendar defaultCalendar;
    
    public static final int PROTOCOL_FLAG = 1;
    
    /**
     * Size up to which varbinary values are kept in memory. Default is 32768.
     */
    public int varbinaryLongThreshold;
    
    /**
     * Size up to which varchar values are kept in memory. Default is 32768.
     */
    public int varcharLongThreshold;
    
    /**
     * Flag whether we should request EXTENDED INFO from the server.
     */
    public boolean requestD2CInfo;
    
    /**
     * Array of counts returned by server (when non-null) during a batch.
     */
    public int[] serverBatchCounts;
    
    /**
     * Protocol version negotiated with the server.
     */
    public int protocolVersion;
    
    /**
     * Origin for errors that come from servers.
     */
    private static final String SERVICE_ORIGIN = "Service";
    /**
     * This has the same text as SERVICE_ORIGIN and is used when the descriptor gives no origin
     * name.
     */
    private static final String SERVICE_ORIGIN_DEFAULT = "Service";

    /**
     * Logging configuration file name.
     */
    public static final String LOGGING_CONFIG_FILE = "ddcloudlogging.properties";
    
    /**
     * Connection property naming the logging configuration file.
     */
    public static final String LOGGING_CONFIG_PROPERTY = "logconfigfile";

    /**
     * Flag whether loading the logging configuration has been attempted.
     */
    static boolean loggingConfigured = false;

    /**
     * Create a DDCloudImplConnection.
     */
    public DDCloudImplConnection()
    {
        this.channel = new CloudHttpTransport(this, 1024, 2048);
    }

    /**
     * Get the metadata source.
     */
    @Override
    protected MetadataSource getMetadataSource() throws SQLException
    {
        return metadataSource;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean supportsDefaultCatalog()
    {
        return true;
    }

    /**
     * {@inheritDoc}. Describes the properties the driver accepts.
     */
    @Override
    protected void addConnectionProperties(ConnectionPropertyList props)
    {
        props.add("user","user ID",
                "", // default value
                null,
                true);
        props.add("password","Password",
                "", // default value
                null,
                true);
        props.add("portNumber","Port Number",
                DEFAULT_PORT, // default value
                null,
                true);
        props.add("databaseName","Database Name",
                "", // default value
                null,
                false);
        props.add("datasourceUserId", "Data Store User Id",
        		"", // default value
                null,
                false);
        props.add("datasourcePassword", "Data Store Password",
        		"", // default value
                null,
                false);
        props.add("serverName", "Server Name",
        		serverHost, // default value
                null,
                false);
        props.add("proxyhost","Proxy Host",
                "", // default value
                null,
                false);
        props.add("proxyport","Proxy Port",
                "", // default value
                null,
                false);
        props.add("proxyuser","Proxy User",
                "", // default value
                null,
                false);
        props.add("proxypassword","Proxy Password",
                "", // default value
                null,
                false);

        props.add("loginTimeout", "Login Timeout", "0", null, false);
        props.add("wstimeout", "Web Service Timeout",
        		Integer.toString(DEFAULT_WS_TIMEOUT),
                null,
                false);
        props.add("wsretrycount", "Web Service Retry Count",
        		Integer.toString(DEFAULT_WS_RETRY_COUNT),
                null,
                false);
        // Only the two listed transaction modes are offered. Any value other than "Ignore" acts as
        // NoTransactions.
        props.add("transactionmode", "Transaction Mode",
        		TXN_MODE_NO_TRANSACTIONS,
                new String[] {DDCloudImplConnection.TXN_MODE_NO_TRANSACTIONS, 
                		      DDCloudImplConnection.TXN_MODE_IGNORE},
                false);

        props.add("logconfigfile", "Log Config File",
        		LOGGING_CONFIG_FILE,
                null,
                false);
        
        props.add("bulkLoadBatchSize", "Specifies the number of rows that the driver sends to the database at a time during bulk operations.", 
        		"10000", null, false);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxIdentifierLength()
    {
    	return 4;
    }

    /**
     * Our message channel's send buffer. This is only created when needed.
     */
    public CloudHttpTransport getSendBuffer()
    {
        if (sendBuffer == null) 
        {
            // The buffer is created on first use, with capacity from field 29 of the server
            // descriptor plus 1024. Later calls reuse it at that size.
            sendBuffer = new CloudHttpTransport(
            					this, 0, 
            		            serverDescriptor.getValueC(29) + 1024);
        }
        
        return sendBuffer;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void applyConnectionProperties() throws SQLException
    {
    	int xprops_len;
    	
    	// Extended properties string, if present, is included in login messages.
    	this.extendedProperties = getPropertyOrDefault    		
    		(PROP_EXTENDED_PROPERTIES, // PropertyName
    		 null); // DefaultStr. null means "no such property".

    	// silently remove parens if present.
    	if (this.extendedProperties != null &&
    		((xprops_len = this.extendedProperties.length()) > 0) &&
    		(this.extendedProperties.charAt(0) == '(') &&
    		(this.extendedProperties.charAt(xprops_len-1) == ')') )
    	{
        	this.extendedProperties = 
        			this.extendedProperties.substring(1, xprops_len-1);
    	}
    	
    	// An absent or empty connectorID leaves connectorId null and skips the suffix below.
    	this.connectorId = getPropertyOrDefault(PROP_CONNECTOR_ID, 
    			                                null);
    	if (this.connectorId != null)
    	{
    		String opkey;
    		// ...append the on-premise owner if set, else the user
    		if ((opkey = this.connectionProperties.getProperty("OPowner")) != null)
    		{
    			// The owner or user is appended with no separator. For example, "abc" with owner
    			// "x1" gives "abcx1".
    			StringBuilder idBuf = new StringBuilder(this.connectorId.length() 
    											+ opkey.length());
    			idBuf.append(this.connectorId);
    			idBuf.append(opkey);
    			this.connectorId = idBuf.toString();
    		}
    		else
    		{
    			char[] userChars;
    			if ((userChars = this.connectionProperties.getUser()) != null)
    			{
    				StringBuilder idBuf = new StringBuilder(this.connectorId.length() 
    												+ userChars.length);
    				idBuf.append(this.connectorId);
    				idBuf.append(userChars);    			
    				this.connectorId = idBuf.toString();    			
    			}
    		}
    	}
    	
    	// Use transactionmode to determine the transaction mode. Any value other
    	// than "Ignore" means no transactions.
    	if (getPropertyOrDefault(PROP_TRANSACTION_MODE, 
    			                 TXN_MODE_NO_TRANSACTIONS).
    			equalsIgnoreCase(TXN_MODE_IGNORE))
    	{
            this.transactionMode = TXN_IGNORE;
    	}
    	else
    	{
            this.transactionMode = TXN_NONE;
    	}
    	
    	// Handle explicit encryption methods, defaulting to SSL if not specified.
    	String encMethod = this.connectionProperties.getProperty("EncryptionMethod");
    	if (encMethod != null) 
    	{
    		// The encryption values are matched exactly, including case. Any other value fails the
    		// connect with error 6103.
    		if (encMethod.equals("noEncryption")) 
    		{
    			this.useSsl = false;
    		} 
    		else if (encMethod.equals("SSL")) 
    		{
    			this.useSsl = true;
    		} 
    		else 
    		{
    			String [] tokens = { 
    				"EncryptionMethod=" + encMethod 
    				};
    			throw this.exceptions.createException
    				(6103, tokens, "08001");
    		}
    	} 
    	else 
    	{
    		this.useSsl = true;
    	}
    	
    	// Trace option flags, and processing logic for them.
    	encMethod = this.connectionProperties.getProperty("OnPremiseTraceOptions");
    	if (encMethod != null)
    	{
    		// The value must be a decimal integer. Only bit 1 is tested here, and it prepares the
    		// UTC calendar and buffer used when tracing requests and replies.
    		this.onPremiseTraceOptions = Integer.parseInt(encMethod);
    		if ((this.onPremiseTraceOptions&1) != 0)
    		{
    			// Requesting logging of requests and replies: make sure we have
    			// calendar and buffer ready for use.
    			this.traceCalendar = Calendar.getInstance
    				(TimeZone.getTimeZone("UTC"));
    			this.traceBuffer = new StringBuilder(32);
    		}
    	}
    	else
    	{
    		this.onPremiseTraceOptions = 0;
    	}

    	// The 'varcharToLongThreshold' and 'varbinaryToLongThreshold' properties, if present,
    	// tell the driver up to which size values are kept in memory.
    	String longThreshold = this.connectionProperties.getProperty("varcharToLongThreshold");
    	if (longThreshold != null)
    	{
    		// No range check is made. createColumnAccessor compares precision with <=, so a
    		// precision equal to the threshold (for example 32768) stays in memory.
    		this.varcharLongThreshold = Integer.parseInt(longThreshold);
    	}
    	else
    	{
    		this.varcharLongThreshold = 32768;
    	}
    	
    	longThreshold = this.connectionProperties.getProperty("varbinaryToLongThreshold");
    	if (longThreshold != null)
    	{
    		this.varbinaryLongThreshold = Integer.parseInt(longThreshold);
    	}
    	else
    	{
    		this.varbinaryLongThreshold = 32768;
    	}
     	
    	// Extended info flag.
    	encMethod = this.connectionProperties.getProperty("requestD2Cinfo");
    	if (encMethod != null)
    	{
    		this.requestD2CInfo = Boolean.parseBoolean(encMethod);
    	}
    	else
    	{
    		this.requestD2CInfo = false;
    	}

    	// Look up host, port, timeout and retry count; negative timeout or retry count is an error.
    	String serverHost = this.connectionProperties.getProperty("serverName");
    	String portNumber = this.connectionProperties.getProperty("portNumber");
    	
    	this.wsTimeout = Integer.parseInt(this.connectionProperties.getProperty(PROP_WS_TIMEOUT));
    	// Zero is accepted as a timeout. Only negative values are rejected, with error 6103 and
    	// state 08001.
    	if (this.wsTimeout < 0)
    	{
    		String[] tokens = {PROP_WS_TIMEOUT};
    		throw this.exceptions.createException
    			   	(6103, tokens, "08001");
    	}    
    	
    	this.wsRetryCount = Integer.parseInt(this.connectionProperties.getProperty(PROP_WS_RETRY_COUNT));
    	// A retry count of zero is accepted. Only negative values are rejected.
    	if (this.wsRetryCount < 0)
    	{
    		String[] tokens = {PROP_WS_RETRY_COUNT};
    		throw this.exceptions.createException
    				(6103, tokens, "08001");
    	}

    	// Build up the URL for submitting service requests.
    	this.requestPath.setLength(0);
    	if (this.useSsl)
        {
            this.requestPath.append("https://");
        }    
    	else
    	{
            this.requestPath.append("http://");    		
    	}
    	
    	if (serverHost == null)
    	{
    		serverHost = this.serverHost;
    	}
    	
    	if (portNumber == null)
    	{
    		portNumber = DEFAULT_PORT;
    	}
    	
    	
    	this.requestPath.append(serverHost);
    	this.requestPath.append(":");
    	this.requestPath.append(portNumber);
    	this.requestPath.append(CLOUD_SERVICE_PATH);
    	this.serviceUrl = this.requestPath.toString();
    	
    	// The port must be a decimal integer; otherwise parseInt throws before any request is
    	// made.
    	this.httpHost = new HttpHost
    		(serverHost, 
    		 Integer.parseInt(portNumber), 
    		 this.useSsl ? "https" : "http");
    	// The buffer is reset to the bare service path here, and login and logout later append to
    	// it. This must happen before login(false) below.
    	this.requestPath.setLength(0);
    	this.requestPath.append(CLOUD_SERVICE_PATH);

    	try
    	{
    		// Log in and read the type information.
    		login(false);
    		
            this.columnTypeByName = new HashMap<String,Short>();
            this.columnTypeByCode = new HashMap<Short,Short>();
            
            this.metadataSource = new CloudRequestHandler(this);
            this.metadata = ((CloudRequestHandler) this.metadataSource).readTypeInfo();
            boolean minus6HasFlag = false;
            boolean minus6HasNoFlag = false;
            
            // ...record each type's one-based index by type name and by type code.
    		for (int cx = 0; cx < this.metadata.getCount(); ++cx)
    		{
    			ColumnMetaData d = this.metadata.get(cx);
    			// Indexes are stored one-based. For example, a type at index 0 maps to 1. A
    			// duplicate name or code keeps the last entry seen.
    			this.columnTypeByName.
    				put(d.typeName, (short) (d.index.shortValue()+1));
    			this.columnTypeByCode.
					put(d.dataType, (short) (d.index.shortValue()+1));
    			
    			// The codes -6, 5 and 4 are the java.sql.Types values TINYINT, SMALLINT and
    			// INTEGER. Only the autoIncrement attribute of these three types feeds the flags.
    			if (d.dataType.shortValue() == -6)
    			{
    				if (d.autoIncrement)
    				{
    					minus6HasFlag = true;
    				}
    				else
    				{
    					minus6HasNoFlag = true;
    				}
    			}
    			else
    			if (d.dataType.shortValue() == 5)
    			{
    				if (d.autoIncrement)
    				{
    					this.smallintAutoIncrement = true;
    				}
    			}
    			else
    			if (d.dataType.shortValue() == 4)
    			{
    				if (d.autoIncrement)
    				{
    					this.integerAutoIncrement = true;
    				}
    			}
           	}
    		
    		// If both auto-increment and plain -6 types exist, only hasBothFlags is set. If none
    		// of the -6 types is auto-increment, hasNoIdentityColumn is set. If only
    		// auto-increment ones exist, neither flag is set.
    		if (minus6HasNoFlag && minus6HasFlag)
    		{
    			this.hasBothFlags = true;
    		}
    		else
    		if (!minus6HasFlag)
    		{
    			this.hasNoIdentityColumn = true;
    		}
    		
    		// Without batch count support, zero the counts array now.
    		if (this.serverBatchCounts != null &&
    			!this.metadataSource.batchCountsSupported)
    		{
    			if (this.serverBatchCounts.length > 0)
    			{
    				this.serverBatchCounts[0] = 0;
    			}
    			if (this.serverBatchCounts.length > 1)
    			{
    				this.serverBatchCounts[1] = 0;
    			}
    		}
        }
    	catch (SQLException sqlx)
    	{
        	// On any failure after the client was created, its connection pool is shut down before
        	// the exception is rethrown unchanged, so a failed connect holds no pooled sockets.
        	if (this.httpClient != null)
    		{
        		this.httpClient.getConnectionManager().shutdown();
        		this.httpClient = null;
    		}
        	
        	throw sqlx;
    	}
    }
    
    /**
     * Indicates whether this connection has a log file.
     */
    @Override
    public boolean hasLogFile()
    {
    	return true;
    }

    /**
     * Retrieve the transaction mode (as in "ignore SQLTransaction requests"
     * or "fail SQLTransaction requests".
     * 
     * @return Transaction mode.
     */
    final int getTransactionMode()
    {
    	return this.transactionMode;
    }
        
    /**
     * Read a system property, wrapping the call in a privileged action.
     * 
     * @param propName Name of system property to be read.
     * @return String for indicated property, which may be <code>null</code>
     */
    static String readSystemProperty(final String propName)
    {
        // The lookup runs as a privileged action, so it can succeed under a security manager even
        // when calling code lacks the property permission.
        return AccessController.doPrivileged(
                new PrivilegedAction<String>()
                {
                    public String run()
                    {
                        return System.getProperty(propName);
                    }
                }
            ); // end of PrivilegedAction
    }
    
    /**
     * Log in to the web service. After a successful return to this routine, we
     * know that the web service has a session. 
     * 
     * @param keepSessionId Flag indicating whether the existing session ID is kept;
     *        when false it is cleared before logging in.
     *        
     * @exception SQLException Authentication failure.
     */
    final void login(boolean keepSessionId) throws SQLException
    {	
    	// If we're re-logging in, we must clean out the old httpClient first
    	if (this.httpClient != null) 
        {
    		// The old client's pool is shut down and the shared cookies are cleared, so cookies
    		// from the previous session are not sent with the new login.
    		this.httpClient.getConnectionManager().shutdown();
    		this.cookieStore.clear();
        }
    	
    	// No matter what else, we need an HTTP client to communicate with the server
    	this.httpClient = createHttpClient();

		// If there's an old logoutHttpClient hanging around, get rid of it.
		if (this.logoutHttpClient != null) 
    	{
			this.logoutHttpClient.getConnectionManager().shutdown();
			this.logoutHttpClient = null;
    	}
        
    	// Extract database name, user ID, and password from connection
    	// properties. Raise exception if any are empty.
        String dbUser = String.valueOf
            (this.connectionProperties.getUser());

        // Empty user, password or database name is rejected with 6097, naming the property, before
        // any request is sent.
        if (dbUser == null ||
            dbUser.length() == 0)
        {
            throw this.exceptions.createException
                (6097,
                 new String[] {"user"},
                 "08001");
        }

        String dbPass = String.valueOf
            (this.connectionProperties.getPassword());
        
        if (dbPass == null || dbPass.length() == 0)
        {
            throw this.exceptions.createException
                (6097,
                 new String[] {"password"},
                 "08001");
        }

        String dbName = this.connectionProperties.getProperty("DATABASENAME");
        
        if (dbName == null || dbName.length() == 0)
        {
            throw this.exceptions.createException
                (6097,
                 new String[] {"databaseName"},
                 "08001");
        }
        
        // ...now we can set up the Logger for this connection.
        this.log = Logger.getLogger("datadirect.jdbc.ddcloud." + 
        							dbUser + "." +
        							dbName 
			   						);
        this.channel.logger = this.log;
        
        // Unless the existing session is kept, null out this.sessionId
        // before logging in again.
        if (!keepSessionId)
        {
        	// Clearing the ID means a failed login leaves no session ID from a previous login
        	// behind.
        	this.sessionId = null;
        }
        
        MessageWriter msgOut = this.channel.prepareRequest();

    	try
    	{
	    	LoginMessage ddloginMsg = new LoginMessage();
	    	int loginProtocolVersion;
	    	
	    	// Start with version 9; we fall back for old servers.
	    	this.protocolVersion =
	    		loginProtocolVersion = 9;
	    	ddloginMsg.setProtocolVersion(loginProtocolVersion);
	        
	        // Set the login message fields.
	        ddloginMsg.setDataSource
	        	(dbName);
	        ddloginMsg.setUserId
	        	(dbUser);
	        ddloginMsg.setPassword
	        	(dbPass);
	        ddloginMsg.setDataStoreUserId
	        	(this.connectionProperties.getProperty(PROP_DATASOURCE_USER));
	        ddloginMsg.setDataStorePassword
	        	(this.connectionProperties.getProperty(PROP_DATASOURCE_PASSWORD));
	        ddloginMsg.setOptionalString(this.extendedProperties);
	        
	        // Take the placeholder without its brackets; send null if that
	        // is "##".
	        String dbMarker;
	        // With the placeholder "[##]", the inner text is "##", so null is sent as the extra
	        // field.
	        if (VENDOR_PLACEHOLDER.substring(1, VENDOR_PLACEHOLDER.length()-1).
	        		toUpperCase().equals("##"))
	        {
	        	dbMarker = null;
	        }
	        else
	        {
	        	dbMarker = VENDOR_PLACEHOLDER.substring(1, VENDOR_PLACEHOLDER.length()-1);
	        }        
	        ddloginMsg.setExtra(dbMarker);
	        
	        // Our client ID is the tag without brackets, "JDBC" and the driver version.
	        String processedTag;
	        // Tags up to 100 characters lose both brackets. Longer tags keep characters 1 to 99,
	        // so the closing bracket is not removed.
	        if (VENDOR_TAG.length() > 100)
	        {
	        	processedTag = VENDOR_TAG.substring(1, 100);
	        }
	        else
	        {
	        	processedTag = VENDOR_TAG.substring(1, VENDOR_TAG.length()-1);
	        }
	
	        
	        // The client ID has the form "ExampleVendor JDBC (major.minor.servicePack.buildID)".
	        String cidValue =
	        	processedTag +
	        	" " + 
	         	"JDBC" +
	        	" (" + buildDriverVersion() + ")";	        
	        ddloginMsg.setClientId(cidValue);
	        
	        // See if the property specifies the client time zone.
	        String timeZoneProp = this.connectionProperties.getProperty("clientTimezone");
	        if (timeZoneProp == null)
	        {
	        	// Store default time zone calendar and server timezone string to last time 
	        	// we saw the local default.
	        	this.defaultCalendar = Calendar.getInstance
	        			(this.defaultTimeZone = TimeZone.getDefault());
	        	timeZoneProp = this.defaultTimeZone.getID();
	        	// The zone ID "Universal" is sent as "GMT". Every other default ID is sent
	        	// unchanged.
	        	if (timeZoneProp.equals("Universal"))
	        	{
	        		timeZoneProp = "GMT";
	        	}
	        }
	        else
	        {
	        	// For an unknown ID, TimeZone.getTimeZone returns GMT. The raw property string is
	        	// still what the login sends.
	        	this.clientCalendar = Calendar.getInstance
	        		(TimeZone.getTimeZone
	        		 	(timeZoneProp));
	        }
	        // Set the timezone string sent to the service.
	        ddloginMsg.setTimezone(timeZoneProp);
	        
	        // Authentication flags: 3 for internal ID authentication, 1 otherwise.
            String authMethod = this.connectionProperties.getProperty(PROP_AUTH_METHOD);
            // The flag values are 1 or 3, plus 8 for extended info. For example,
            // internalProgressID with extended info gives 11.
            int authFlags = ((authMethod != null &&
	        			      authMethod.equalsIgnoreCase(
	        			    		  "internalProgressID")) ?
	        			     3 :
                             1);

            // If we are requesting EXTENDED INFO processing, add appropriate protocol flag.
	        if (this.requestD2CInfo)
	        {
	        	authFlags += 8;
	        }
	        ddloginMsg.setFlags(authFlags);
	        
	        // Loop for the sake of a single fallback when our client is speaking a newer 
	        // protocol than the target server supports.
	        boolean retryAllowed = true;
	        loginLoop:
	        while (true)
	        {
		        ddloginMsg.write(msgOut);
		        // Byte 255 terminates the request's message list, just as it terminates the reply.
		        msgOut.writeByte(255);
		            		      
	            // Set the path, ready to send request.
	            this.requestPath.setLength(CLOUD_SERVICE_PATH.length());
		        this.requestPath.append("/login");
		        
		    	// Submit the request.
		    	MessageReader msgReader = 
		    		this.channel.doPost
		    			(this.requestPath.toString(),
		    			 false);
		        
		        // Assume we will read no warnings stemming from this login request.
		        this.warningCount = 0;
	
		        // While we've not hit end of response, start reading messages.
		        int messageType = msgReader.readUnsignedByte();	
		        while (messageType != 255)
		        {
		        	switch (messageType)
		        	{
		        	case 1: // session ID
		        		this.sessionId = msgReader.readString();
		        		break;
	
		        	case 3: // server descriptor
		        		// The extended-info setting is given to the descriptor before it reads, so
		        		// it matches what the login requested.
		        		this.serverDescriptor.setExtendedInfo(this.requestD2CInfo);
		        		this.serverDescriptor.read(msgReader);
		        		this.serverBatchCounts = this.serverDescriptor.getBatchCounts();
		        		break;
		        		
		        	case 5: // error
		        		SQLException exBaton = null;
		        		SQLException exSegNext;
		        		ErrorMessage msgError = new ErrorMessage(5);
		        		        		            		
		        		do
		        		{
		        			msgError.read(msgReader);
		        			exSegNext = buildSqlException(msgError);
            	    		
		        			// Maybe, this error is telling us what protocol versions the server supports.
		        			// If we haven't dealt with it yet, do so now.
		        			if (msgError.getErrorCode() == 0 && retryAllowed &&
		        				msgError.getMessage().contains("Protocol"))
		        			{
		        				String msg = msgError.getMessage();
		        				int upToAt = msg.indexOf("up to ");
		        				if (upToAt > -1)
		        				{
		        					try
		        					{
		           				 		// The server reports its highest protocol version as text
		           				 		// after "up to ", and the final character is dropped
		           				 		// before parsing. For example, "... Protocol versions up
		           				 		// to 7." yields 7, which replaces the starting version 9.
		           				 		this.protocolVersion = 
		           				 			 Integer.parseInt
		           				 	 			(msg.substring(upToAt+6, msg.length()-1));
		           				 		// And resend login.
		           				 		ddloginMsg.setProtocolVersion
		           				 			(this.protocolVersion);
		           				 		// The retried login is written to a fresh request from the
		           				 		// channel, and retryAllowed is cleared, so a second
		           				 		// protocol complaint is thrown like any other error
		           				 		// instead of looping.
		           				 		msgOut = this.channel.prepareRequest();
		           				 		retryAllowed = false;
		           				 		continue loginLoop;
		        					}
		           				 	catch (NumberFormatException nfx)
		           				 	{
		           				 		// Report the error as it is.
		           				 	}
		        				}
		        			}
		        			
		        			if (exBaton == null)
		            	    {
		        				exBaton = exSegNext;
		            	    }
		            	    else
		            	    {
		            	    	// setNextException appends to the end of the chain, so the
		            	    	// exceptions keep the server's order.
		            	    	exBaton.setNextException(exSegNext);
		            	    }
	
		        			// Get one more message tag, if we expect another.
		        			exSegNext = null;
		                	
		                	try
		                	{
		                		messageType = msgReader.readUnsignedByte();
		                	}
		                	catch (Throwable thr)
		                	{
		                		// Raise exception....
		                		throw exBaton;
		                	}
	
		        		} while (messageType == 5);
		        		
		        		// Any server error during login ends it, except the single protocol
		        		// fallback above. All consecutive error messages are chained onto the
		        		// first exception.
		        		throw exBaton;
	    	
		        	case 6: // warning
		        		handleServerMessage(msgReader);
		        		break;
	
		        	default:		        			        		
		        		// An unknown message tag ends the login with error 18001.
		        		throw this.exceptions.create
		        			(18001);		        			
		        	}
		        	
		        	messageType = msgReader.readUnsignedByte();
		        }
		        return;
	        }	        
        }
    	catch (IOException iox)
    	{
    		// Timeouts during login are reported with SQLState HYT01.
    		throw toSqlException(iox, true); 
    	} 
    }

    /**
     * Configure the HTTPClient instance that we'll use to connect to the service,
     * with proxy settings, timeouts and the connection's cookie store.
     * 
     * @return Apache HTTP client object.
     */
    public DefaultHttpClient createHttpClient()
    {
    	DefaultHttpClient dHttpClient = new DefaultHttpClient();
    	
	    String pHost = this.connectionProperties.getProperty(PROP_PROXY_HOST);
	    String pPort = this.connectionProperties.getProperty(PROP_PROXY_PORT);     

	    // A proxy is used only when both host and port are non-empty. A non-numeric port throws
	    // NumberFormatException. The proxy user and password may be null.
	    if (!(pHost == null || pPort == null || pHost.length() == 0 || pPort.length() == 0))
	    {
	    	int iPort = Integer.parseInt(pPort);
	    	
	        String pUser = this.connectionProperties.getProperty(PROP_PROXY_USER);
	        String pPass = this.connectionProperties.getProperty(PROP_PROXY_PASSWORD);
	        
	    	dHttpClient.getCredentialsProvider().setCredentials
	    		(new AuthScope
	    				(pHost,
	    				 iPort),
	    		 new UsernamePasswordCredentials
	    		 		(pUser,
	    		 		 pPass));
	    	
	    	HttpHost proxy = new HttpHost(pHost, iPort);
	    	dHttpClient.getParams().
	    		setParameter("http.route.default-proxy", proxy);
	    }
	    
	    // Set timeouts for connecting and reading from the connection.
	    HttpParams httpParams = dHttpClient.getParams();
	    // The same wsTimeout value limits both connect and socket reads. For the Apache client,
	    // zero means no timeout.
	    HttpConnectionParams.setConnectionTimeout
	    	(httpParams, this.wsTimeout); // catch connection timeout
	    HttpConnectionParams.setSoTimeout
			(httpParams, this.wsTimeout); // catch socket-read timeout
	        
	    httpParams.setParameter
	    	("http.protocol.cookie-policy", "compatibility");
	    // Both clients share one cookie store, so cookies set by the login reply are also sent on
	    // requests from the logout client.
	    dHttpClient.setCookieStore(this.cookieStore);
	    
	    return dHttpClient;
    }
    
    /**
     * Build the driver version string of the form
     * <p>major.minor.servicePack.buildID</p>
     * from the driver's properties files.
     * 
     * @return String containing the driver version.
     */
    private final String buildDriverVersion() 
    {
		String tag = super.baseConnection.driverTag.toLowerCase();
		String versionNumber = "";
		
		// A version part that cannot be read becomes -1. If everything fails, the version reads
		// "-1.-1.-1.??".
		int majorVersion = readVersionPart("driverMajorVersion", tag);
		int minorVersion = readVersionPart("driverMinorVersion", tag);
		int servicePack = readVersionPart("servicePackNumber", tag);
		
		versionNumber += majorVersion + "." + minorVersion + "." + servicePack;

		String buildID = "??";		
		try
		{			
			ResourceProperties appl = 
				new ResourceProperties
					(super.baseConnection.driver.getClass(), 
					  super.baseConnection.driverTag.toLowerCase()+".properties");
			buildID = appl.load().getProperty("buildid","??");
		}
		catch (Exception ex)
		{
			// Keep the default build ID.
		}
		
        return versionNumber + "." + buildID;
    }

    /**
     * Read an integer version part from the driver's properties file, falling back
     * to the base properties file.
     * 
     * @param key Key in the property set of desired property value.
     * 
     * @param tag Name of property set, not including the properties suffix.
     * 
     * @return The value or -1 on failure.
     */
    private final int readVersionPart
        (String key,
         String tag)
    {
        try
	    {
            Class<?> wrapper = getClass();
            ResourceProperties appl = new ResourceProperties
                (wrapper,
                 tag + ".properties");
            String s = appl.load().getProperty
                (key, "");
            // A missing or empty value falls back to base.properties, which is loaded relative to
            // BaseDatabaseMetaData.
            if (s.length() == 0)
            {
            	// If we didn't get a version number this way, try using the basic properties
            	// file in the ddcloudbase class path.
            	appl =  new ResourceProperties(Class.forName("com.ellefen.jdbc.ddcloudbase.BaseDatabaseMetaData"), 
    						     "base" + ".properties");
            	s = appl.load().getProperty(key, "");
            }
            // A non-numeric value ends in the catch block and returns -1.
            return Integer.parseInt(s);
	    }
        catch (Exception ex)
        {
        	return -1;
        }
        
    }

    /**
     * Get the string for a catalog separator from the server descriptor.
     */
    @Override
    protected String getCatalogSeparator() throws SQLException
    {
        return this.serverDescriptor.getValueE(17);
    }

    /**
     * {@inheritDoc}. Sends the logout request and clears sessionID because it
     * should no longer be valid. Also shuts down the HTTP clients.
     */
    @Override
    public void logout() throws SQLException
    {
    	try
    	{
    		// Without a session nothing is sent, and the HTTP clients are left as they are.
    		if (this.sessionId == null)
        	{
        		return;
        	}
        	
    		// Using the current state of the connection, build logout request.
        	this.requestPath.setLength(CLOUD_SERVICE_PATH.length());
        	this.requestPath.append("/logout");
        	
        	MessageReader msgReader = 
        		this.channel.doGet
        			(this.requestPath.toString(),
        			 true,
        			 false);
            
            // I/O errors while reading the reply are only logged.
        	try
        	{
            	int messageType = msgReader.readUnsignedByte();	
            	while (messageType != 255)
            	{
            	    switch (messageType)
            	    {
            	    // A server error is thrown from here. The finally block still clears
            	    // sessionId.
            	    case 5: // error
            	        // Raise the exception.
            	        throw readErrors
            	        	(msgReader, 
            	        	 null);
            	        
            	    case 6: // warning
                		this.handleServerMessage
                			(msgReader);
                		break;
            	    
            	    default:            	                
            	        throw this.exceptions.create
            	        	(18001);
            	    }
            	        
            	    messageType = msgReader.readUnsignedByte();
            	}
        	}
        	catch (IOException iox)
        	{
        		// I/O errors while reading the logout reply are only logged, so logout continues
        		// and shuts down the clients.
        		if (this.log.isLoggable(Level.CONFIG))
            	{
                	this.log.logp
                		(Level.CONFIG,
                		 this.log.getName(),
                		 this.sessionId,
                		 "IOException: " + iox.getMessage(),
                		 iox);            		
            	}        		
        	}
        	
        	// shutdown principal httpclient
        	this.httpClient.getConnectionManager().shutdown();
        	// shutdown logout-specific httpclient
        	if (this.logoutHttpClient != null) 
        	{
    			this.logoutHttpClient.getConnectionManager().shutdown();
    			this.logoutHttpClient = null;
        	}
    	}
    	finally
    	{
        	// In any case, there is now no session.
    		this.sessionId = null;
    	}
    }
    
    /**
     * Begin a transaction: allowed only when transactions are ignored.
     */
    @Override
    protected void beginTransaction() throws SQLException
    {
        // Beginning a transaction succeeds only in Ignore mode. NoTransactions mode raises 18004
        // with state HYC00.
        if (this.transactionMode == TXN_IGNORE)
        {
            return;
        }
        throw this.exceptions.createException
            (18004, null,
             "HYC00");
    }
    
    /**
     * Raise an error when transactions are ignored, otherwise do nothing.
     */
    @Override
    protected void endTransaction() throws SQLException
    {
        // In Ignore mode, ending a transaction raises 18005 with state 25000. In NoTransactions
        // mode it does nothing.
        if (this.transactionMode == TXN_IGNORE)
        {
           throw this.exceptions.createException
    		   (18005, null,
                   "25000" // Invalid transaction state
    		    ); 
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadOnlyMode()
    {
    	return true;
    }
    
    /**
     * No work is needed on open; setup is done in <code>applyConnectionProperties()</code>.
     */
    @Override
    protected void onOpen() throws SQLException
    {        
    }
    
    /**
     * No work is needed on close.
     */
    @Override
    protected void onClose() throws SQLException
    {
    }
    
    /**
     * Create the statement handler for this connection.
     */
    @Override
    protected StatementHandler createStatementHandler(int rst, int rsc) throws SQLException
    {        
        // The result set type and concurrency arguments are not used.
        return new CloudResultSetFactory(this);
    }

    /**
     * Get the ID for the next web service request. These may wrap, at least for now.
     * 
     * @return ID for next web service request.
     */
    final int nextRequestId()
    {
        // The first ID is 1. After Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
        return ++this.requestCounter;
    }

    /**
     * Get URL string for the internal web service request, without query string.
     * 
     * @return Service URL string.
     */
    final String getServiceUrl()
    {
        return this.serviceUrl;
    }

    /**
     * Convert an <code>IOException</code> to a <code>SQLException</code>.
     * @param iox <code>IOException</code> to be converted.
     * @param rawrsp Flag selecting SQLState HYT01 rather than HYT00 for timeouts.   
     * @return Converted <code>SQLException</code>.
     */
    final SQLException toSqlException
        (IOException iox, boolean rawrsp)
    {
	    if (this.log.isLoggable(Level.CONFIG))
    	{
        	this.log.logp
        		(Level.CONFIG,
        		 this.log.getName(),
        		 this.sessionId,
        		 "IOException: " + iox.getMessage(),
        		 iox);            		
    	}
	    String reason;
	    
        // SocketException is grouped with the timeouts so that a reset connection is reported as a
        // timeout state. rawrsp picks HYT01 over HYT00, and login passes true.
        if ((iox instanceof SocketTimeoutException) ||
            (iox instanceof ConnectTimeoutException) ||
            (iox instanceof SocketException)) // catch 'Connection reset'
        {
        	reason = rawrsp ?
                     SQLSTATE_TIMEOUT_READ :
                     SQLSTATE_TIMEOUT;
        	return this.exceptions.wrapExceptionWithState(iox, reason);
        }
        else if (iox instanceof UnknownHostException)
        {
        	// The exception is rewrapped to put "Unknown host:" in the message. Its type is lost,
        	// so it falls through to the generic wrap below.
        	iox = new IOException("Unknown host:" + iox.getMessage());
        }
        else
        if (iox instanceof NoHttpResponseException)
        {
        	// When the server sends no HTTP response, the state is 08S01 (connection failure)
        	// rather than a timeout.
        	return this.exceptions.wrapExceptionWithState(iox, SQLSTATE_CONNECTION_FAILURE);
        }
        return this.exceptions.wrap(iox);	    	
    }
    
    /**
     * Convert a <code>UtilException</code> to a <code>SQLException</code>.
     * @param uex <code>UtilException</code> to be converted.
     * 
     * @return Converted <code>SQLException</code>.
     */
    final SQLException convertUtilException
        (UtilException uex)
    {
    	if (this.log.isLoggable(Level.CONFIG))
    	{
    		this.log.logp
	    		(Level.CONFIG,
	    		 this.log.getName(),
	    		 this.sessionId,
	    		 "UtilException: " + uex.getMessage(),
	    		 uex);
    	}
    	
		return this.exceptions.wrap
	    	(uex);	    	
    }
    
    /*
     * Convert an error message into a string to be written on the logging stream.
     * 
     * @param msgErr Error message.
     * 
     * @return Formatted version of the message.
     */
    private static String formatErrorMessage
    	(ErrorMessage msgErr)
    {
    	// The output has the form "ERROR - CODE: 0 SQLSTATE: HY000 ORIGIN: ... ROW: ... COLUMN:
    	// ... MESSAGE: ...".
    	StringBuilder msgBuf = new StringBuilder(256);
        
	   	msgBuf.append("ERROR - CODE: ");
	   	msgBuf.append(msgErr.getErrorCode());
	   	msgBuf.append(" SQLSTATE: ");
	   	msgBuf.append(msgErr.getSqlState());
	   	msgBuf.append(" ORIGIN: ");
	   	msgBuf.append(ErrorMessage.originName(msgErr.getOriginCode()));
	   	msgBuf.append(" ROW: ");
	   	msgBuf.append(msgErr.getRow());
	   	msgBuf.append(" COLUMN: ");
	   	msgBuf.append(msgErr.getColumn());
	   	msgBuf.append(" MESSAGE: ");
	   	msgBuf.append(msgErr.getMessage());
		
	   	return msgBuf.toString();
    }

    /**
     * Given a message reader that should contain an error message, build up an exception
     * chain from the message or messages.
     * 
     * @param rspReader Reader for the response body.
     * @param st Statement notified when the response terminator follows the errors; may be null.
     * 
     * @return <code>SQLException</code> chain for the errors.
     * 
     * @exception IOException I/O exception arising during processing of messages from 
     *          service. 
     */
    final SQLException readErrors
    	(MessageReader rspReader,
       	 StatementExecutor st) throws IOException
    {
        SQLException exBaton = null;
        SQLException exSegNext;
		ErrorMessage msgErr = new ErrorMessage(5);
		        		            		
		do
		{
			msgErr.read(rspReader);
			exSegNext = buildSqlException(msgErr);
	
			if (exBaton == null)
    	    {
				exBaton = exSegNext;
    	    }
    	    else
    	    {
    	    	exBaton.setNextException(exSegNext);
    	    }

			// Get one more message tag, if we expect another.
			try
        	{
				int messageType;
        		// The tag that follows the last error is consumed here, so callers cannot read it
        		// again. A 255 terminator is reported to the statement only when one is given.
        		if ((messageType = rspReader.readUnsignedByte()) != 5)
        		{
		            if (messageType == 255 && st != null)
		            {
		            	st.finish();
		            }
        			return exBaton;
        		}
        	}
        	catch (Throwable thr)
        	{
        		// A failure reading the next tag still returns the errors collected so far rather
        		// than the read failure.
        		return exBaton;
        	}
		} while (true);	
    }

    /**
     * Given a message that includes a code, message string, etc., realize and set up a
     * <code>SQLException</code> object and return that object.
     * 
     * @param msgErr Error message to be converted to an exception.
     * @return Built-up <code>SQLException</code>.
     */
    final SQLException buildSqlException
        (ErrorMessage msgErr)
    {
        // Every server error is logged at CONFIG before it is converted.
        if (this.log.isLoggable(Level.CONFIG))
    	{
            String ebuf = formatErrorMessage(msgErr);
                        
    		this.log.logp
                (Level.CONFIG, 
                 this.log.getName(),
                 this.sessionId, 
                 ebuf);
    	}
        
        
        String errStr = getOrigin(msgErr);
    	String msgMesg = msgErr.getMessage(),
    		   sqlState = msgErr.getSqlState();
    	
    	// When message, SQLState or origin is missing, the error is recorded in a new temp file
    	// named "ddcloud*.log", one file per such error. File errors are ignored, and defaults
    	// then fill the gaps.
    	if (msgMesg == null || sqlState == null || 
    		errStr == null)
    	{
    		File sysLog;
    		
    		// Record the incomplete error in a temporary file.
    		try
			{
    			sysLog = File.createTempFile("ddcloud", ".log");
    			FileOutputStream oStrm = 
    				new FileOutputStream(sysLog, true);
	    		PrintStream pStr = new PrintStream(oStrm);
	    		
	    		pStr.print("\t");
	    		pStr.println(new Date());
	    		pStr.print("message:  ");
	    		pStr.println(msgMesg != null ? msgMesg : "<null>");
	    		pStr.print("SQLState: ");
	    		pStr.println(sqlState != null ? sqlState : "<null>");
	    		pStr.print("Origin:   ");
	    		if (errStr == null)
	    		{
	    			pStr.println(msgErr.getOriginCode());
	    		}
	    		else
	    		{
	    			pStr.println(errStr);
	    		}
	    		pStr.print("errCode:  ");
	    		pStr.println(msgErr.getErrorCode());
				pStr.flush();
				pStr.close();
			}
			catch (FileNotFoundException fnfx) 
    		{
				// ignored
			} 
    		catch (IOException iox) 
    		{
    			// ignored
			}
    		
    		// Message parts still missing? Construct our own message.
    		msgMesg = msgMesg != null ? 
    				  msgMesg : 
    				  "No error message";
    		// Missing parts default to "No error message", HY000 and "Service".
    		sqlState = sqlState != null ? 
    				   sqlState : 
    				   SQLSTATE_GENERAL_ERROR;
    		errStr = errStr != null ? 
					 errStr : 
					 SERVICE_ORIGIN;    				  
    	}
    	
    	return this.exceptions.createServerException
    		(msgMesg,
    		 sqlState, 
    		 msgErr.getErrorCode(),
    		 errStr);
    }
    
    /**
     * Given a message that includes a code, message string, etc., realize and set up a
     * <code>BatchUpdateException</code> object and return that object. This is slightly
     * different than the <code>SQLException</code> case: we need to carry along all the update
     * counts that we expect to have been set by the caller.
     * 
     * @param msgErr Error message to be converted to an exception.
     * @param updateCounts Update counts for the batch up until the error.
     * @return Built-up <code>BatchUpdateException</code>.
     */
    final BatchUpdateException buildBatchException
		(ErrorMessage msgErr,
		 int [] updateCounts)
    {
        if (this.log.isLoggable(Level.CONFIG))
        {
            String ebuf = formatErrorMessage(msgErr);
            
            
            this.log.logp
                (Level.CONFIG, 
                 this.log.getName(),
                 this.sessionId, 
                 ebuf);
        }
        
        String errStr = getOrigin(msgErr);
        
        SQLException sqlx = this.exceptions.createServerException
            (msgErr.getMessage(),
             msgErr.getSqlState(), 
             msgErr.getErrorCode(),
             errStr);
        
        // Only message, state, code and the counts are carried into the BatchUpdateException.
        return new BatchUpdateException
        	(sqlx.getMessage(),
        	 sqlx.getSQLState(),
        	 sqlx.getErrorCode(),
        	 updateCounts);
    }
    
    /**
     * Extract the origin from an error message, returning a <code>String</code> that denotes the
     * origin.
     * 
     * @param msg Message with origin information
     * @return String denoting the origin. This may be one of several strings, but most likely 
     *         is just "Service".
     */
    private final String getOrigin
    	(ErrorMessage msg)
    {        
        String errStr = null;
        
        // Origin code 2 returns descriptor field 2 even when it is null, which buildSqlException
        // replaces with "Service". Code 3 falls back to the default when the field is null.
        switch (msg.getOriginCode())
        {
        case 2:
        	errStr = this.serverDescriptor.getValueE(2);
        	break;
            
        case 4:
        	errStr = SERVICE_ORIGIN;
            break;
            
        case 3:
        	errStr = this.serverDescriptor.getValueE(2);
        	if (errStr == null)
        		errStr = SERVICE_ORIGIN_DEFAULT;
            break;
        
        default:
        	errStr = SERVICE_ORIGIN_DEFAULT;
        }
        
        return errStr;
    }
    
    /**
     * Create a column accessor.
     */
    @Override
    public ColumnAccessor createColumnAccessor
        ( int intendedType,
         ColumnDescription description)
    {
        int columnSize;
        
        switch (intendedType)
        {
        case ColumnCodec.STRING_CODE: // character data, in memory up to the varchar threshold
        	// Character columns with precision up to the threshold are decoded in memory. Larger
        	// ones break to the stream accessor at the end.
        	if ((columnSize = description.getPrecision()) <= this.varcharLongThreshold)
        	{
        		return new DecodedStringValue(super.baseConnection, columnSize, this.utilFactory);
        	}
        	break;

        case ColumnCodec.INTEGER_CODE:
            return new SmallIntCodec(super.baseConnection);
            
        case ColumnCodec.DOUBLE_CODE:
            return new FloatCodec(super.baseConnection);
            
        case ColumnCodec.SMALLINT_CODE:
            return new ByteValue(super.baseConnection);
            
        case ColumnCodec.BOOLEAN_CODE:
            return new BooleanCodec(super.baseConnection);
            
        case ColumnCodec.BIGINT_CODE:
            return new ShortCodec(super.baseConnection);
            
        // Long character data always breaks to the stream accessor.
        case ColumnCodec.LONG_STRING_CODE: // long character data
        	break;
            
        case ColumnCodec.REAL_CODE:
            return new LongCodec(super.baseConnection);
            
        case ColumnCodec.TINYINT_CODE:
            return new ByteCodec(super.baseConnection);
            
        case ColumnCodec.BINARY_CODE: // binary data, in memory up to the varbinary threshold
        	// Binary columns above the threshold fall through to the 60 case and are read as a
        	// stream.
        	if ((columnSize = description.getPrecision()) <= this.varbinaryLongThreshold)
        	{
        		return new IntegerCodec(super.baseConnection, columnSize);
        	}
        	// otherwise falls through to the binary stream
        	
        case ColumnCodec.LONG_BINARY_CODE: // long binary data
            return new BinaryStreamValue(super.baseConnection, this, utilFactory);
            
        case ColumnCodec.UNSIGNED_TINYINT_CODE:
            return new ShortValue(super.baseConnection);
            
        case ColumnCodec.TIMESTAMP_CODE:
        	return new DateValue(super.baseConnection, description.getScale());
            
        case ColumnCodec.TIMESTAMP_MILLIS_CODE:
        	return new TimestampValue(super.baseConnection, description.getScale());
        	
        case ColumnCodec.DATE_CODE:
            return new DateCodec(super.baseConnection);
            
        case ColumnCodec.TIME_CODE:
            return new TimeValue(super.baseConnection);
            
        case ColumnCodec.DECIMAL_CODE:
        	int precision =	description.getPrecision(),
        	    scale = description.getScale();
            // The byte length is derived from the column's precision and scale.
            return new DecimalCodec(super.baseConnection,
            					  this, 
            					  DecimalCodec.byteLength
            					  	(precision, scale),
            					  precision, scale);
        	
        default:
            // Types not listed here are handled by the base class.
            return super.createColumnAccessor(intendedType, description);
        }
        
        // Character data beyond the threshold is read as a stream.
        return new CharStreamValue(super.baseConnection, this, utilFactory);
    }

    /**
     * Load the logging configuration from "ddcloudlogging.properties" in the current
     * directory, once. Failures are logged.
     */
    static synchronized void loadLoggingConfig()
    {
        // The flag is set even when the file is missing or fails to load, so loading is attempted
        // only once per class load.
        if (loggingConfigured) 
        	return;
        
        // This fixed name is resolved against the working directory of the process.
        File cfgFile = new File("ddcloudlogging.properties");
        
        if (cfgFile.exists())
        {
            //
            // If we find the file, we use its contents to set up the
            // logging package.
            //
	    	LogManager lm = LogManager.getLogManager();
	    	
	        try 
	        {
				FileInputStream propStream = new FileInputStream(cfgFile);
				lm.readConfiguration(propStream);
	            propStream.close();
			}
	        catch (FileNotFoundException fnfe) 
	        {
	            logConfigFailure
	                (cfgFile, fnfe);
			}
	        catch (SecurityException se) 
	        {
	            logConfigFailure
	                (cfgFile, se);
			}
	        catch (IOException ioe) 
	        {
	            logConfigFailure
        	        (cfgFile, ioe);
			}
        }
        
        loggingConfigured = true;
   }
    
    /**
     * Make up the string that can be used to activate spy logging, if the spy logger
     * for the connection is loggable at FINER.
     * 
     * @param connName First part of the logger name.
     * @param sessNum Second part of the logger name.
     * 
     * @return String for logging activation, or <code>null</code>.
     */
    public static String getSpyLogName
        (String connName,
         String sessNum)
    {
        loadLoggingConfig();
        
		String qualName = "datadirect.jdbc.spy." + 
						  connName + "." +
						  sessNum;
		Logger log = Logger.getLogger
			(qualName);
		
		// Spy logging is activated only when the spy logger accepts FINER. Otherwise null is
		// returned.
		if (!log.isLoggable(Level.FINER))
		{
			return null;
		}

    	// The result has the form
    	// "(log=(generic)com.ellefen.jdbc.ddcloud.DDCloudCommonLoggingWriter:datadirect.jdbc.spy.c.s;logIS=yes)",
    	// where ";logIS=yes" is added only at FINEST.
    	StringBuilder strBuf = new StringBuilder();
    	
    	strBuf.append("("); // open property list
    	strBuf.append("log=(generic)com.ellefen.jdbc.ddcloud.DDCloudCommonLoggingWriter:"); 
    	strBuf.append(qualName);
    	// Finest-level requests response data as well
    	if (log.isLoggable(Level.FINEST))
    	{
        	strBuf.append(";logIS=yes");
    	}
    	strBuf.append(")"); // close property list    	
    	
    	return strBuf.toString();
   }
    
    /**
     * Log a failure to load the logging configuration file.
     * 
     * @param cfgPropFile Properties-file config
     * @param ex Exception raised while loading
     */
    private static void logConfigFailure
        (File cfgPropFile,
         Exception ex)
    {
    	Logger l = Logger.getLogger
    		("datadirect.jdbc.ddcloud");
    	
        l.config(
        "Failed to initialize logging from file: " + 
            cfgPropFile.getAbsolutePath() + 
        " Exception message: " + 
            ex.getMessage());
    }

    /**
     * Get the named property, using the indicated default if the property is 
     * nonexistent or an empty string.
     * 
     * @param propName Name of property.
     * @param defStr Default string if property is absent or an empty string.
     * 
     * @return String to use for property value.
     */
    final String getPropertyOrDefault
        (String propName,
         String defStr)
    {
        String str = this.connectionProperties.getProperty(propName);            

        // An empty string is treated like an absent property.
        if (str == null ||
        	str.length() == 0)
        {
        	return defStr;
        }
        
        return str;
        
    }

    /**
     * Handle a warning message sent by the service and add it to the
     * connection's warnings.
     * 
     * @param rspReader The reader for the response body in which this message
     *        was sent.
     */
    public void handleServerMessage
        (MessageReader rspReader) throws IOException
    {
    	// The field order must match the wire format. The first int is passed as the warning's
    	// last argument, and the next three are read and discarded.
    	int vendorCode = rspReader.readInt();
    	
    	// Skip three fields.
    	rspReader.readInt();
    	rspReader.readInt();
    	rspReader.readInt();

        String sqlState = rspReader.readString();
        String serverMsg = rspReader.readString();

        super.warnings.addWarning
        	(6001,
        	 new String[] {serverMsg},
        	 sqlState,
        	 vendorCode);
    }

    /**
     * Get the session's client calendar: the calendar for the client time zone
     * property if set, otherwise a calendar for the current default time zone.
     * 
     * @return Client calendar instance.
     */
    public Calendar getClientCalendar()
    {
        // If set by the user, our calendar overrides the default.
    	if (this.clientCalendar != null)
    	{
    		return this.clientCalendar;
    	}
    	
    	TimeZone runningTimeZone = TimeZone.getDefault();
    	
    	// The calendar is rebuilt when the JVM default zone no longer equals the one last cached.
    	// This includes the first call, if login has not yet recorded a zone.
    	if (!runningTimeZone.equals(this.defaultTimeZone))
    	{
    		this.defaultCalendar = Calendar.getInstance
    			(this.defaultTimeZone = runningTimeZone);
    	}
    	return this.defaultCalendar;
    }

    /**
     * Get a reference to the Apache HTTP client that we should be using
     * for this connection.
     * 
     * @return the {@link HttpClient} for this Connection
     */
    public HttpClient getHttpClient()
    {
    	return this.httpClient;
    }
    
    /**
     * Get a reference to the Apache HTTP client that we should be using
     * for logout requests [on this connection]
     * 
     * @return the {@link HttpClient} to be used on a logout request
     */
    public HttpClient getLogoutHttpClient()
    {
    	// The logout client is created lazily with the current proxy and timeout settings, and
    	// login discards it.
    	if (this.logoutHttpClient == null)
    	{
    		this.logoutHttpClient = createHttpClient();
    	}
    	return this.logoutHttpClient;
    }
    

    /**
     * Return the counts per request under the current batch.
     */
    @Override
    public int[] getServerBatchCounts()
    	throws SQLException
    {
    	// The descriptor's array is returned as is and may be null. Callers see the same array the
    	// connection holds.
    	return this.serverBatchCounts;
    }
}
