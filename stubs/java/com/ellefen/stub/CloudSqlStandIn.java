package com.ellefen.stub;

import com.ellefen.cloud.message.ExecutionStreamId;
import com.ellefen.cloud.message.StreamMessageReader;
import com.ellefen.cloud.message.StreamMessageWriter;
import com.ellefen.ddcloudutil.DefaultStorageFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the cloud SQL service, written for this project's tests and manual runs; it is
 * not the service. It is a small loopback HTTP (or HTTPS) server that speaks the driver's wire
 * protocol (see PROTOCOL.md) and hands every statement to an embedded H2 database: each session
 * gets its own H2 connection to {@code jdbc:h2:mem:<dataSource>;DB_CLOSE_DELAY=-1}.
 *
 * <p>Command line: {@code --port N --user name:password [--user ...] [--max-protocol N]
 * [--tls KEYSTORE:PASSWORD] [--delay MS] [--idle SECONDS] [--send-limit N] [--part-size N]
 * [--char-inline N] [--binary-inline N]}. Tests start it in-process with {@link #start}.
 */
public final class CloudSqlStandIn {

    private static final String BASE = "/cloudservice/CloudSql/";
    private static final String USAGE = "usage: --port N --user name:password [--user ...]"
            + " [--max-protocol N] [--tls KEYSTORE:PASSWORD] [--delay MS] [--idle SECONDS]"
            + " [--send-limit N] [--part-size N] [--char-inline N] [--binary-inline N]";
    private static final int SESSION_GONE = 222206013;
    private static final int ORIGIN_DATABASE = 2;
    private static final int ORIGIN_SERVICE = 4;
    /** The types the driver reads; any other type goes out as VARCHAR with its getString. */
    private static final Set<Integer> KNOWN_TYPES = Set.of(-7, 16, -6, 5, 4, -5, 7, 6, 8, 2, 3,
            91, 92, 93, 1, 12, 0, -1, 2005, 2011, -2, -3, -4, 2004);
    /** The types a string parameter is converted to by H2 before it is bound. */
    private static final Set<Integer> CONVERTIBLE_TYPES = Set.of(-7, 16, -6, 5, 4, -5, 7, 6, 8,
            2, 3, 91, 92, 93, 1, 12, -1);
    private static final Object UNCHANGED = new Object();

    private final Map<String, String> users = new HashMap<>();
    private int port;
    private int maxProtocol = 9;
    private String tls;
    private long delayMillis;
    private long idleNanos;
    private int sendLimit = 65536;
    private int partSize = 65536;
    private int charInline = 32768;
    private int binaryInline = 32768;

    private final boolean verbose = System.getProperty("standin.verbose") != null;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    private static final class Session {
        final String id;
        final int protocolVersion;
        final Connection conn;
        volatile long lastUsed = System.nanoTime();
        final AtomicInteger nextExecution = new AtomicInteger();
        final Map<Integer, Execution> executions = new ConcurrentHashMap<>();
        final Map<Integer, Statement> running = new ConcurrentHashMap<>();
        final Map<String, Object[]> lastParams = new ConcurrentHashMap<>();

        Session(String id, int protocolVersion, Connection conn) {
            this.id = id;
            this.protocolVersion = protocolVersion;
            this.conn = conn;
        }
    }

    /** An open result, its stream values and the uploads made under one execution id. */
    private static final class Execution {
        final int id;
        Statement stmt;
        ResultSet rs;
        Column[] cols;
        int fetchSize;
        int maxRows;
        int rowsSent;
        int seq;
        boolean onRow;
        int nextStream;
        final Map<Integer, StreamValue> streams = new ConcurrentHashMap<>();
        final Map<Integer, ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();

        Execution(int id) {
            this.id = id;
        }
    }

    /** A value sent as a stream; starts maps each part's sequence id to its first byte. */
    private record StreamValue(byte[] data, boolean chars, Map<Integer, Integer> starts) {
    }

    private record Column(int type, int precision, int scale, String typeName, boolean signed,
            int length, boolean autoIncrement, boolean caseSensitive, boolean currency,
            boolean searchable, int nullable, String name, String label, String schema,
            String table, String catalog) {
    }

    private CloudSqlStandIn(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (i + 1 == args.length) {
                throw new IllegalArgumentException("missing value for " + option + "\n" + USAGE);
            }
            String value = args[++i];
            switch (option) {
                case "--port" -> port = Integer.parseInt(value);
                case "--user" -> {
                    int colon = value.indexOf(':');
                    if (colon < 0) {
                        throw new IllegalArgumentException("--user needs name:password");
                    }
                    users.put(value.substring(0, colon), value.substring(colon + 1));
                }
                case "--max-protocol" -> maxProtocol = Integer.parseInt(value);
                case "--tls" -> {
                    if (value.lastIndexOf(':') < 0) {
                        throw new IllegalArgumentException("--tls needs KEYSTORE:PASSWORD");
                    }
                    tls = value;
                }
                case "--delay" -> delayMillis = Long.parseLong(value);
                case "--idle" -> idleNanos = TimeUnit.SECONDS.toNanos(Long.parseLong(value));
                case "--send-limit" -> sendLimit = Integer.parseInt(value);
                case "--part-size" -> partSize = Integer.parseInt(value);
                case "--char-inline" -> charInline = Integer.parseInt(value);
                case "--binary-inline" -> binaryInline = Integer.parseInt(value);
                default -> throw new IllegalArgumentException("unknown option " + option + "\n" + USAGE);
            }
        }
        if (users.isEmpty()) {
            throw new IllegalArgumentException("at least one --user is needed\n" + USAGE);
        }
    }

    public static void main(String[] args) throws Exception {
        CloudSqlStandIn standIn = start(args);
        System.out.println("listening on " + standIn.getPort());
        System.out.flush();
    }

    /** Starts a stand-in with the command line options and returns it. */
    public static CloudSqlStandIn start(String... args) throws Exception {
        CloudSqlStandIn standIn = new CloudSqlStandIn(args);
        standIn.open();
        return standIn;
    }

    private void open() throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            int colon = tls.lastIndexOf(':');
            char[] password = tls.substring(colon + 1).toCharArray();
            KeyStore keyStore = KeyStore.getInstance(new File(tls.substring(0, colon)), password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            server = https;
        }
        AtomicInteger threads = new AtomicInteger();
        executor = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "standin-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server and closes every session; the in-memory databases stay. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        forgetSessions();
    }

    /** Drops every session, as a restart of the service would. */
    public void forgetSessions() {
        for (Session s : sessions.values()) {
            closeSession(s);
        }
    }

    /** What the stand-in received: one line per request and one per login. */
    public List<String> log() {
        return log;
    }

    private void log(String line) {
        log.add(line);
        if (verbose) {
            System.err.println(line);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        Runnable after = null;
        try {
            String uri = exchange.getRequestURI().toString();
            StringBuilder line = new StringBuilder(exchange.getRequestMethod()).append(' ').append(uri);
            String hostId = exchange.getRequestHeaders().getFirst("X-DataDirect-OPAS-Hostid");
            String msgTs = exchange.getRequestHeaders().getFirst("MsgTS");
            if (hostId != null) {
                line.append(" X-DataDirect-OPAS-Hostid=").append(hostId);
            }
            if (msgTs != null) {
                line.append(" MsgTS=").append(msgTs);
            }
            log(line.toString());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String op = path.startsWith(BASE) ? path.substring(BASE.length()) : path;
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            StreamMessageWriter w = writer(buf);
            try {
                if (op.equals("login")) {
                    login(body, w);
                } else {
                    if (delayMillis > 0) {
                        Thread.sleep(delayMillis);
                    }
                    Session s = session(exchange.getRequestHeaders().getFirst("Authorization"));
                    if (s == null) {
                        writeError(w, SESSION_GONE, "08S01", "The session is not valid or has ended",
                                ORIGIN_SERVICE);
                    } else {
                        switch (op) {
                            case "logout" -> closeSession(s);
                            case "execute" -> execute(s, number(query, "stmt_id"), body, w, buf);
                            case "continue" -> next(s, query, w, buf);
                            case "clear" -> clear(s, query);
                            case "cancel" -> after = cancel(s, number(query, "stmt_id"));
                            case "upload" -> upload(s, query, body, w);
                            default -> writeError(w, 0, "HY000", "Unknown request " + op, ORIGIN_SERVICE);
                        }
                    }
                }
            } catch (SQLException e) {
                buf.reset();
                writeError(w, e);
            }
            w.writeUnsignedByte(255);
            w.finish();
            reply = buf.toByteArray();
        } catch (Exception e) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            StreamMessageWriter w = writer(buf);
            writeError(w, 0, "HY000", "Stand-in failed: " + e, ORIGIN_SERVICE);
            w.writeUnsignedByte(255);
            w.finish();
            reply = buf.toByteArray();
        }
        try (exchange) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (IOException e) {
            // the client went away
        }
        if (after != null) {
            after.run();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static int number(Map<String, String> query, String name) {
        String value = query.get(name);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static StreamMessageWriter writer(ByteArrayOutputStream buf) {
        StreamMessageWriter w = new StreamMessageWriter(new DefaultStorageFactory());
        w.reset(buf);
        return w;
    }

    private static StreamMessageReader reader(byte[] body) {
        StreamMessageReader r = new StreamMessageReader(new DefaultStorageFactory());
        r.setInput(new ByteArrayInputStream(body));
        return r;
    }

    private static byte[] bytes(StreamMessageReader r, int n) throws IOException {
        byte[] b = new byte[n];
        r.readBytes(b, 0, n);
        return b;
    }

    private static void writeId(StreamMessageWriter w, int exec, int stream, int seq) throws IOException {
        new ExecutionStreamId(exec, stream, seq).write(w);
    }

    private static void writeError(StreamMessageWriter w, int code, String state, String message,
            int origin) throws IOException {
        w.writeUnsignedByte(5);
        w.writeInt(code);
        w.writeString(state);
        w.writeString(message);
        w.writeInt(origin);
        w.writeInt(0);
        w.writeInt(0);
    }

    private static void writeError(StreamMessageWriter w, SQLException e) throws IOException {
        writeError(w, e.getErrorCode(), e.getSQLState(), e.getMessage(), ORIGIN_DATABASE);
    }

    // ---- sessions ----

    private void login(byte[] body, StreamMessageWriter w) throws IOException, SQLException {
        StreamMessageReader r = reader(body);
        r.readUnsignedByte();
        int protocolVersion = r.readInt();
        String dataSource = r.readString();
        String user = r.readString();
        String password = r.readString();
        String dataStoreUser = r.readString();
        String dataStorePassword = r.readString();
        String extended = r.readString();
        String extra = r.readString();
        String clientId = r.readString();
        String timezone = r.readString();
        int flags = r.readInt();
        log("login protocolVersion=" + protocolVersion + " dataSource=" + dataSource + " userId=" + user
                + " password=" + password + " dataStoreUserId=" + dataStoreUser
                + " dataStorePassword=" + dataStorePassword + " extendedProperties=" + extended
                + " extra=" + extra + " clientId=" + clientId + " timezone=" + timezone + " flags=" + flags);
        if (protocolVersion > maxProtocol) {
            writeError(w, 0, "08001", "Unsupported Protocol version: supported versions up to "
                    + maxProtocol + ".", ORIGIN_SERVICE);
            return;
        }
        if (user == null || password == null || !password.equals(users.get(user))) {
            writeError(w, 1, "28000", "Invalid user or password", ORIGIN_DATABASE);
            return;
        }
        String database = dataSource == null || dataSource.isEmpty() ? "default" : dataSource;
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
        byte[] token = new byte[24];
        random.nextBytes(token);
        Session s = new Session(Base64.getUrlEncoder().withoutPadding().encodeToString(token),
                protocolVersion, conn);
        sessions.put(s.id, s);
        w.writeUnsignedByte(1);
        w.writeString(s.id);
        w.writeUnsignedByte(3);
        int[] ints = new int[38];
        ints[29] = partSize;
        ints[30] = sendLimit;
        ints[33] = charInline;
        ints[34] = binaryInline;
        ints[37] = 4;
        w.writeCompressedInt(ints.length);
        for (int value : ints) {
            w.writeInt(value);
        }
        w.writeCompressedInt(19);
        for (int i = 0; i < 19; i++) {
            w.writeString(i == 2 ? "H2" : i == 17 ? "." : "");
        }
        w.writeCompressedInt(82);
        for (int i = 0; i < 82; i++) {
            w.writeBoolean(false);
        }
        if ((flags & 8) != 0) {
            w.writeCompressedInt(2);
            w.writeInt(1);
            w.writeInt(1);
        }
    }

    private Session session(String id) {
        long now = System.nanoTime();
        if (idleNanos > 0) {
            for (Session s : sessions.values()) {
                if (now - s.lastUsed > idleNanos) {
                    closeSession(s);
                }
            }
        }
        Session s = id == null ? null : sessions.get(id);
        if (s != null) {
            s.lastUsed = now;
        }
        return s;
    }

    private void closeSession(Session s) {
        if (sessions.remove(s.id, s)) {
            for (Execution x : s.executions.values()) {
                closeResult(x);
            }
            s.executions.clear();
            try {
                s.conn.close();
            } catch (SQLException e) {
                // already closed
            }
        }
    }

    private static void closeResult(Execution x) {
        synchronized (x) {
            try {
                if (x.rs != null) {
                    x.rs.close();
                }
                if (x.stmt != null) {
                    x.stmt.close();
                }
            } catch (SQLException e) {
                // nothing more to do with it
            }
            x.stmt = null;
            x.rs = null;
        }
    }

    // ---- /execute ----

    private void execute(Session s, int stmtId, byte[] body, StreamMessageWriter w, ByteArrayOutputStream buf)
            throws IOException, SQLException {
        StreamMessageReader r = reader(body);
        int message = r.readUnsignedByte();
        switch (message) {
            case 13 -> {
                int maxRows = r.readInt();
                int flag = r.readByte();
                int fetchSize = r.readInt();
                String sql = r.readString();
                run(s, stmtId, s.conn.createStatement(), sql, maxRows, flag == 1, fetchSize, w, buf);
            }
            case 48 -> {
                int maxRows = r.readInt();
                int flag = r.readByte();
                int fetchSize = r.readInt();
                String sql = r.readString();
                int[][] params = descriptions(r);
                PreparedStatement ps = s.conn.prepareStatement(sql);
                try {
                    bindSet(s, sql, r, ps, params);
                } catch (SQLException | IOException | RuntimeException e) {
                    ps.close();
                    throw e;
                }
                run(s, stmtId, ps, null, maxRows, flag == 1, fetchSize, w, buf);
            }
            case 49 -> describe(s, r.readString(), w);
            case 52 -> batch(s, stmtId, r, w);
            default -> catalog(s, message, r, w, buf);
        }
    }

    /** Runs st (sql == null: a prepared statement) and writes its update count or first part of rows. */
    private void run(Session s, int stmtId, Statement st, String sql, int maxRows, boolean all,
            int fetchSize, StreamMessageWriter w, ByteArrayOutputStream buf) throws IOException {
        ResultSet rs;
        Column[] cols;
        try {
            if (maxRows > 0) {
                st.setMaxRows(maxRows);
            }
            s.running.put(stmtId, st);
            boolean query = sql == null ? ((PreparedStatement) st).execute() : st.execute(sql);
            if (!query) {
                int count = st.getUpdateCount();
                st.close();
                w.writeUnsignedByte(11);
                w.writeInt(count);
                return;
            }
            rs = st.getResultSet();
            cols = columns(rs.getMetaData());
        } catch (SQLException e) {
            try {
                st.close();
            } catch (SQLException ignored) {
                // the error that counts is e
            }
            writeError(w, e);
            return;
        } finally {
            s.running.remove(stmtId, st);
        }
        Execution x = new Execution(s.nextExecution.incrementAndGet());
        x.stmt = st;
        x.rs = rs;
        x.cols = cols;
        x.fetchSize = fetchSize;
        x.maxRows = maxRows;
        w.writeUnsignedByte(all ? 51 : 10);
        writeColumns(w, cols);
        writeRows(s, x, w, buf, all);
    }

    private static int[][] descriptions(StreamMessageReader r) throws IOException {
        int[][] params = new int[r.readInt()][];
        for (int i = 0; i < params.length; i++) {
            int type = r.readInt();
            r.readInt();
            r.readInt();
            params[i] = new int[] {type, r.readByte()};
        }
        return params;
    }

    /** Reads one parameter set and binds it; a -3 value takes the one last used for this SQL text. */
    private void bindSet(Session s, String sql, StreamMessageReader r, PreparedStatement ps, int[][] params)
            throws IOException, SQLException {
        Object[] last = s.lastParams.compute(sql,
                (k, old) -> old != null && old.length == params.length ? old : new Object[params.length]);
        for (int i = 0; i < params.length; i++) {
            int type = params[i][0];
            int mode = params[i][1];
            if (mode != 1 && mode != 2) {
                continue;
            }
            Object value = readParam(s, r, type);
            if (value == UNCHANGED) {
                value = last[i];
            } else {
                last[i] = value;
            }
            bind(ps, i + 1, type, value);
        }
    }

    private Object readParam(Session s, StreamMessageReader r, int type) throws IOException {
        switch (type) {
            case 5, -6, 92, 93, 2100 -> {
                int tag = r.readByte();
                if (tag == -1) {
                    return null;
                } else if (tag == -3) {
                    return UNCHANGED;
                } else if ((type == 5 || type == -6) && tag == 2) {
                    return r.readShort();
                } else if (type == 92 && tag == 3) {
                    return LocalTime.of(r.readByte(), r.readByte(), r.readByte());
                } else if (type == 93 && (tag == 7 || tag == 11)) {
                    int year = r.readShort();
                    int month = r.readByte();
                    int day = r.readByte();
                    int hour = r.readByte();
                    int minute = r.readByte();
                    int second = r.readByte();
                    return LocalDateTime.of(year, month, day, hour, minute, second, tag == 11 ? r.readInt() : 0);
                } else if (type == 2100 && (tag == 8 || tag == 12)) {
                    long millis = r.readLong();
                    Instant instant = tag == 8 ? Instant.ofEpochMilli(millis)
                            : Instant.ofEpochSecond(Math.floorDiv(millis, 1000), r.readInt());
                    return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
                }
                throw new IOException("Unexpected value tag " + tag + " for parameter type " + type);
            }
            default -> {
                boolean binary = type == -2 || type == -3 || type == -4 || type == 2004;
                boolean longChars = type == -1 || type == 2005 || type == 2011;
                int n = r.readCompressedInt();
                byte[] data;
                if (n == -1) {
                    return null;
                } else if (n == -3) {
                    return UNCHANGED;
                } else if (n == -4 && (binary || longChars)) {
                    if (r.readUnsignedByte() != 12) {
                        throw new IOException("Expected an upload id");
                    }
                    ExecutionStreamId id = new ExecutionStreamId();
                    id.read(r);
                    r.readCompressedLong();
                    data = upload(s, id.executionId, id.streamId);
                } else if (n >= 0) {
                    data = bytes(r, n);
                } else {
                    throw new IOException("Unexpected value length " + n + " for parameter type " + type);
                }
                return binary ? data : new String(data, StandardCharsets.UTF_8);
            }
        }
    }

    private static byte[] upload(Session s, int exec, int stream) throws IOException {
        Execution x = s.executions.get(exec);
        ByteArrayOutputStream upload = x == null ? null : x.uploads.get(stream);
        if (upload == null) {
            throw new IOException("No upload " + exec + "/" + stream);
        }
        synchronized (upload) {
            return upload.toByteArray();
        }
    }

    private static void bind(PreparedStatement ps, int index, int type, Object value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.NULL);
        } else if (value instanceof Short v) {
            ps.setShort(index, v);
        } else if (value instanceof byte[] v) {
            ps.setBytes(index, v);
        } else if (value instanceof String v && CONVERTIBLE_TYPES.contains(type)) {
            ps.setObject(index, v, type);
        } else if (value instanceof String v) {
            ps.setString(index, v);
        } else {
            ps.setObject(index, value);
        }
    }

    private void describe(Session s, String sql, StreamMessageWriter w) throws IOException, SQLException {
        try (PreparedStatement ps = s.conn.prepareStatement(sql)) {
            ParameterMetaData pm = ps.getParameterMetaData();
            int count = pm.getParameterCount();
            ByteArrayOutputStream params = new ByteArrayOutputStream();
            StreamMessageWriter pw = writer(params);
            pw.writeInt(count);
            for (int i = 1; i <= count; i++) {
                int h2Type = pm.getParameterType(i);
                int type = h2Type == Types.NULL ? Types.VARCHAR : type(h2Type);
                int precision = pm.getPrecision(i);
                pw.writeInt(type);
                pw.writeInt(precision);
                pw.writeInt(pm.getScale(i));
                pw.writeByte((byte) pm.getParameterMode(i));
                pw.writeString(h2Type == Types.NULL ? "VARCHAR" : pm.getParameterTypeName(i));
                pw.writeBoolean(pm.isSigned(i));
                pw.writeInt(precision);
            }
            ResultSetMetaData md = ps.getMetaData();
            Column[] cols = md == null ? null : columns(md);
            w.writeUnsignedByte(50);
            byte[] b = params.toByteArray();
            w.writeBytes(b, 0, b.length);
            if (cols == null) {
                w.writeUnsignedByte(8);
            } else {
                w.writeUnsignedByte(10);
                writeColumns(w, cols);
            }
        }
    }

    private void batch(Session s, int stmtId, StreamMessageReader r, StreamMessageWriter w)
            throws IOException, SQLException {
        String sql = r.readString();
        int[][] params = descriptions(r);
        try (PreparedStatement ps = s.conn.prepareStatement(sql)) {
            for (int token = r.readUnsignedByte(); token != 54; token = r.readUnsignedByte()) {
                if (token == 12) {
                    ExecutionStreamId id = new ExecutionStreamId();
                    id.read(r);
                    r = reader(upload(s, id.executionId, 0));
                } else if (token == 53) {
                    bindSet(s, sql, r, ps, params);
                    ps.addBatch();
                } else {
                    throw new IOException("Unexpected token " + token + " in a batch");
                }
            }
            int[] counts;
            try {
                s.running.put(stmtId, ps);
                counts = ps.executeBatch();
            } catch (BatchUpdateException e) {
                writeCounts(w, e.getUpdateCounts());
                writeError(w, e);
                return;
            } finally {
                s.running.remove(stmtId, ps);
            }
            writeCounts(w, counts);
        }
    }

    private static void writeCounts(StreamMessageWriter w, int[] counts) throws IOException {
        w.writeUnsignedByte(55);
        w.writeInt(counts == null ? 0 : counts.length);
        if (counts != null) {
            for (int count : counts) {
                w.writeInt(count);
            }
        }
    }

    private void catalog(Session s, int message, StreamMessageReader r, StreamMessageWriter w,
            ByteArrayOutputStream buf) throws IOException, SQLException {
        DatabaseMetaData md = s.conn.getMetaData();
        ResultSet rs = switch (message) {
            case 19 -> md.getTypeInfo();
            case 21 -> md.getCatalogs();
            case 37 -> md.getTableTypes();
            case 41 -> md.getTables(r.readString(), r.readString(), r.readString(), strings(r));
            case 18 -> md.getColumns(r.readString(), r.readString(), r.readString(), r.readString());
            case 33 -> md.getProcedures(r.readString(), r.readString(), r.readString());
            case 32 -> md.getProcedureColumns(r.readString(), r.readString(), r.readString(), r.readString());
            case 23 -> md.getBestRowIdentifier(r.readString(), r.readString(), r.readString(),
                    r.readCompressedInt(), r.readBoolean());
            case 40 -> md.getColumnPrivileges(r.readString(), r.readString(), r.readString(), r.readString());
            case 25 -> md.getCrossReference(r.readString(), r.readString(), r.readString(),
                    r.readString(), r.readString(), r.readString());
            case 26 -> md.getExportedKeys(r.readString(), r.readString(), r.readString());
            case 29 -> md.getImportedKeys(r.readString(), r.readString(), r.readString());
            case 30 -> md.getIndexInfo(r.readString(), r.readString(), r.readString(),
                    r.readBoolean(), r.readBoolean());
            case 31 -> md.getPrimaryKeys(r.readString(), r.readString(), r.readString());
            case 20 -> md.getSchemas(r.readString(), r.readString());
            case 42 -> md.getTablePrivileges(r.readString(), r.readString(), r.readString());
            case 43 -> md.getUDTs(r.readString(), r.readString(), r.readString(), ints(r));
            case 44 -> md.getVersionColumns(r.readString(), r.readString(), r.readString());
            case 35 -> md.getSuperTypes(r.readString(), r.readString(), r.readString());
            case 34 -> md.getSuperTables(r.readString(), r.readString(), r.readString());
            case 22 -> md.getAttributes(r.readString(), r.readString(), r.readString(), r.readString());
            case 28 -> md.getFunctions(r.readString(), r.readString(), r.readString());
            case 27 -> md.getFunctionColumns(r.readString(), r.readString(), r.readString(), r.readString());
            default -> throw new IOException("Unknown message " + message);
        };
        Execution x = new Execution(s.nextExecution.incrementAndGet());
        x.stmt = rs.getStatement();
        x.rs = rs;
        try {
            x.cols = columns(rs.getMetaData());
        } catch (SQLException e) {
            closeResult(x);
            throw e;
        }
        w.writeUnsignedByte(10);
        writeColumns(w, x.cols);
        writeRows(s, x, w, buf, true);
    }

    private static String[] strings(StreamMessageReader r) throws IOException {
        int n = r.readCompressedInt();
        if (n < 0) {
            return null;
        }
        String[] values = new String[n];
        for (int i = 0; i < n; i++) {
            values[i] = r.readString();
        }
        return values;
    }

    private static int[] ints(StreamMessageReader r) throws IOException {
        int n = r.readCompressedInt();
        if (n < 0) {
            return null;
        }
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = r.readInt();
        }
        return values;
    }

    // ---- results ----

    /** The type sent for an H2 type: TIMESTAMP WITH TIME ZONE is 2100, unknown ones are VARCHAR. */
    private static int type(int h2Type) {
        if (h2Type == Types.TIMESTAMP_WITH_TIMEZONE) {
            return 2100;
        }
        return KNOWN_TYPES.contains(h2Type) ? h2Type : Types.VARCHAR;
    }

    private static Column[] columns(ResultSetMetaData md) throws SQLException {
        Column[] cols = new Column[md.getColumnCount()];
        for (int i = 1; i <= cols.length; i++) {
            int precision = md.getPrecision(i);
            cols[i - 1] = new Column(type(md.getColumnType(i)), precision, md.getScale(i),
                    md.getColumnTypeName(i), md.isSigned(i), Math.max(precision, md.getColumnDisplaySize(i)),
                    md.isAutoIncrement(i), md.isCaseSensitive(i), md.isCurrency(i), md.isSearchable(i),
                    md.isNullable(i), md.getColumnName(i), md.getColumnLabel(i), md.getSchemaName(i),
                    md.getTableName(i), md.getCatalogName(i));
        }
        return cols;
    }

    private static void writeColumns(StreamMessageWriter w, Column[] cols) throws IOException {
        w.writeInt(cols.length);
        for (Column c : cols) {
            w.writeInt(c.type);
            w.writeInt(c.precision);
            w.writeInt(c.scale);
            w.writeByte((byte) 1);
            w.writeString(c.typeName);
            w.writeBoolean(c.signed);
            w.writeInt(c.length);
            w.writeBoolean(c.autoIncrement);
            w.writeBoolean(c.caseSensitive);
            w.writeBoolean(c.currency);
            w.writeBoolean(c.searchable);
            w.writeByte((byte) c.nullable);
            w.writeString(c.name);
            w.writeString(c.label);
            w.writeString(c.schema);
            w.writeString(c.table);
            w.writeString(c.catalog);
        }
    }

    /**
     * Writes rows of x: all of them, or one part that ends after fetchSize rows or once the reply
     * passes the part size, followed by 12 + id when more rows remain, else by 8.
     */
    private void writeRows(Session s, Execution x, StreamMessageWriter w, ByteArrayOutputStream buf,
            boolean all) throws IOException {
        synchronized (x) {
            int rows = 0;
            while (true) {
                boolean more;
                try {
                    more = x.rs != null && (x.maxRows <= 0 || x.rowsSent < x.maxRows)
                            && (x.onRow || (x.onRow = x.rs.next()));
                } catch (SQLException e) {
                    writeError(w, e);
                    finish(s, x);
                    return;
                }
                if (!more) {
                    w.writeUnsignedByte(8);
                    finish(s, x);
                    return;
                }
                if (!all && rows > 0 && ((x.fetchSize > 0 && rows >= x.fetchSize) || buf.size() > partSize)) {
                    writeId(w, x.id, 0, ++x.seq);
                    s.executions.put(x.id, x);
                    return;
                }
                w.writeUnsignedByte(7);
                x.onRow = false;
                x.rowsSent++;
                rows++;
                for (int i = 0; i < x.cols.length; i++) {
                    Column c = x.cols[i];
                    Object value;
                    try {
                        value = read(x.rs, i + 1, c, s.protocolVersion);
                    } catch (SQLException e) {
                        writeFailed(w, c, e);
                        finish(s, x);
                        return;
                    }
                    writeValue(w, x, c, value, s.protocolVersion);
                }
            }
        }
    }

    /** Closes the result of x; x stays known only while it holds streams or uploads. */
    private static void finish(Session s, Execution x) {
        closeResult(x);
        if (x.streams.isEmpty() && x.uploads.isEmpty()) {
            s.executions.remove(x.id, x);
        } else {
            s.executions.put(x.id, x);
        }
    }

    private static Object read(ResultSet rs, int i, Column c, int protocolVersion) throws SQLException {
        Object value = switch (c.type) {
            case -7, 16 -> rs.getBoolean(i);
            case -6, 4 -> rs.getInt(i);
            case 5 -> rs.getShort(i);
            case -5 -> rs.getLong(i);
            case 7 -> rs.getFloat(i);
            case 6, 8 -> rs.getDouble(i);
            case 2, 3 -> rs.getBigDecimal(i);
            case 91 -> rs.getObject(i, LocalDate.class);
            case 92 -> rs.getObject(i, LocalTime.class);
            case 93 -> rs.getObject(i, LocalDateTime.class);
            case 2100 -> rs.getObject(i, OffsetDateTime.class);
            case -2, -3, -4, 2004 -> rs.getBytes(i);
            default -> rs.getString(i);
        };
        if (rs.wasNull()) {
            return null;
        }
        if (value instanceof BigDecimal d) {
            int scaleBytes = protocolVersion > 8 ? 2 : 1;
            int limit = protocolVersion > 8 ? Short.MAX_VALUE : Byte.MAX_VALUE;
            if (Math.abs(d.scale()) > limit || d.unscaledValue().toByteArray().length + scaleBytes > 127) {
                throw new SQLException("Numeric value out of the range the protocol can carry", "22003");
            }
        }
        return value;
    }

    /** Writes status -2 in the width of the column's status, then the error. */
    private void writeFailed(StreamMessageWriter w, Column c, SQLException e) throws IOException {
        switch (c.type) {
            case -7, 16, -6, 5, 4, -5, 7, 6, 8, 2, 3, 91, 92, 93, 2100 -> w.writeByte((byte) -2);
            case -2, -3 -> {
                if (c.precision <= binaryInline) {
                    w.writeInt(-2);
                } else {
                    w.writeCompressedInt(-2);
                }
            }
            default -> w.writeCompressedInt(-2);
        }
        writeError(w, e);
    }

    private void writeValue(StreamMessageWriter w, Execution x, Column c, Object value, int protocolVersion)
            throws IOException {
        switch (c.type) {
            case -7, 16 -> w.writeByte((byte) (value == null ? -1 : (Boolean) value ? 1 : 0));
            case -6, 5, 4, -5, 7, 6, 8, 91, 92, 93, 2100 -> {
                if (value == null) {
                    w.writeByte((byte) -1);
                } else {
                    writeFixed(w, c.type, value);
                }
            }
            case 2, 3 -> {
                if (value == null) {
                    w.writeByte((byte) -1);
                } else {
                    BigDecimal d = (BigDecimal) value;
                    byte[] unscaled = d.unscaledValue().toByteArray();
                    if (protocolVersion > 8) {
                        w.writeByte((byte) (2 + unscaled.length));
                        w.writeShort((short) d.scale());
                    } else {
                        w.writeByte((byte) (1 + unscaled.length));
                        w.writeByte((byte) d.scale());
                    }
                    w.writeBytes(unscaled, 0, unscaled.length);
                }
            }
            case -2, -3, -4, 2004 -> {
                byte[] b = (byte[]) value;
                if ((c.type == -2 || c.type == -3) && c.precision <= binaryInline) {
                    w.writeInt(b == null ? -1 : b.length);
                    if (b != null) {
                        w.writeBytes(b, 0, b.length);
                    }
                } else {
                    writeLong(w, x, b, b != null && b.length > binaryInline, false);
                }
            }
            default -> {
                byte[] b = value == null ? null : ((String) value).getBytes(StandardCharsets.UTF_8);
                writeLong(w, x, b, b != null && c.length > charInline && b.length > charInline, true);
            }
        }
    }

    private static void writeFixed(StreamMessageWriter w, int type, Object value) throws IOException {
        if (type == 91) {
            LocalDate d = (LocalDate) value;
            w.writeByte((byte) 4);
            w.writeUnsignedByte(d.getYear() >> 8);
            w.writeUnsignedByte(d.getYear());
            w.writeByte((byte) d.getMonthValue());
            w.writeByte((byte) d.getDayOfMonth());
        } else if (type == 92) {
            LocalTime t = (LocalTime) value;
            w.writeByte((byte) 7);
            w.writeByte((byte) t.getHour());
            w.writeByte((byte) t.getMinute());
            w.writeByte((byte) t.getSecond());
            w.writeInt(t.getNano());
        } else if (type == 93) {
            LocalDateTime t = (LocalDateTime) value;
            w.writeByte((byte) 11);
            w.writeUnsignedByte(t.getYear() >> 8);
            w.writeUnsignedByte(t.getYear());
            w.writeByte((byte) t.getMonthValue());
            w.writeByte((byte) t.getDayOfMonth());
            w.writeByte((byte) t.getHour());
            w.writeByte((byte) t.getMinute());
            w.writeByte((byte) t.getSecond());
            w.writeInt(t.getNano());
        } else if (type == 2100) {
            Instant instant = ((OffsetDateTime) value).toInstant();
            w.writeByte((byte) 12);
            w.writeLong(instant.toEpochMilli());
            w.writeInt(instant.getNano());
        } else {
            w.writeByte((byte) 0);
            switch (type) {
                case -6 -> w.writeUnsignedByte((Integer) value);
                case 5 -> w.writeShort((Short) value);
                case 4 -> w.writeInt((Integer) value);
                case -5 -> w.writeLong((Long) value);
                case 7 -> w.writeFloat((Float) value);
                default -> w.writeDouble((Double) value);
            }
        }
    }

    /** Writes a value with a cint length, or as a stream to be fetched with /continue. */
    private static void writeLong(StreamMessageWriter w, Execution x, byte[] b, boolean stream, boolean chars)
            throws IOException {
        if (b == null) {
            w.writeCompressedInt(-1);
        } else if (stream) {
            int streamId = ++x.nextStream;
            Map<Integer, Integer> starts = new ConcurrentHashMap<>();
            starts.put(0, 0);
            x.streams.put(streamId, new StreamValue(b, chars, starts));
            w.writeCompressedInt(-4);
            writeId(w, x.id, streamId, 0);
            w.writeCompressedLong(b.length);
        } else {
            w.writeCompressedInt(b.length);
            w.writeBytes(b, 0, b.length);
        }
    }

    // ---- /continue, /clear, /cancel, /upload ----

    private void next(Session s, Map<String, String> query, StreamMessageWriter w, ByteArrayOutputStream buf)
            throws IOException {
        int exec = number(query, "exec_id");
        int streamId = number(query, "stream_id");
        int seq = number(query, "seq_id");
        Execution x = s.executions.get(exec);
        StreamValue v = x == null || streamId == 0 ? null : x.streams.get(streamId);
        Integer start = v == null ? null : v.starts.get(seq);
        if (x == null || (streamId != 0 && start == null)) {
            writeError(w, 0, "HY000", "No such result or stream: " + exec + "/" + streamId + "/" + seq,
                    ORIGIN_SERVICE);
        } else if (streamId == 0) {
            writeRows(s, x, w, buf, false);
        } else {
            byte[] data = v.data;
            int end = (int) Math.min(data.length, (long) start + Math.max(1, partSize));
            if (v.chars) {
                while (end > start && end < data.length && (data[end] & 0xC0) == 0x80) {
                    end--;
                }
                if (end == start) {
                    end++;
                    while (end < data.length && (data[end] & 0xC0) == 0x80) {
                        end++;
                    }
                }
            }
            w.writeCompressedInt(end - start);
            w.writeBytes(data, start, end - start);
            if (end == data.length) {
                w.writeCompressedInt(0);
            } else {
                v.starts.put(seq + 1, end);
                w.writeCompressedInt(-4);
                writeId(w, exec, streamId, seq + 1);
            }
        }
    }

    private void clear(Session s, Map<String, String> query) {
        int exec = number(query, "exec_id");
        int streamId = number(query, "stream_id");
        Execution x = s.executions.get(exec);
        if (x == null) {
            return;
        }
        if (streamId > 0) {
            x.streams.remove(streamId);
        } else {
            s.executions.remove(exec, x);
            closeResult(x);
        }
    }

    private Runnable cancel(Session s, int stmtId) {
        Statement st = s.running.get(stmtId);
        return st == null ? null : () -> {
            try {
                st.cancel();
            } catch (SQLException e) {
                // it has ended already
            }
        };
    }

    private void upload(Session s, Map<String, String> query, byte[] body, StreamMessageWriter w)
            throws IOException {
        int exec = number(query, "exec_id");
        int streamId = number(query, "stream_id");
        int seq = number(query, "seq_id");
        Execution x;
        if (exec == 0) {
            x = new Execution(s.nextExecution.incrementAndGet());
            s.executions.put(x.id, x);
        } else {
            x = s.executions.computeIfAbsent(exec, Execution::new);
        }
        ByteArrayOutputStream upload = x.uploads.computeIfAbsent(streamId, k -> new ByteArrayOutputStream());
        synchronized (upload) {
            if (streamId == 0) {
                upload.writeBytes(body);
            } else {
                StreamMessageReader r = reader(body);
                for (int n = r.readInt(); n > 0; n = r.readInt()) {
                    upload.writeBytes(bytes(r, n));
                }
            }
        }
        writeId(w, x.id, streamId, seq);
        writeId(w, x.id, streamId, seq + 1);
    }
}
