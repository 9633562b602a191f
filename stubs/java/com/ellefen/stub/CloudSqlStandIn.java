// A stand-in for the cloud SQL service, for the tests and for trying the driver: it is not the service.
package com.ellefen.stub;

import com.ellefen.cloud.message.ExecutionStreamId;
import com.ellefen.cloud.message.StreamMessageReader;
import com.ellefen.cloud.message.StreamMessageWriter;
import com.ellefen.ddcloudutil.DefaultStorageFactory;
import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.sql.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.*;

/**
 * A stand-in for the cloud SQL service, written for this project's tests and manual runs; it is
 * not the service. It is a small loopback HTTP (or HTTPS) server that speaks the driver's wire
 * protocol and hands every statement to an embedded H2 database: each session has
 * its own auto-commit H2 connection to {@code jdbc:h2:mem:<dataSource>;DB_CLOSE_DELAY=-1}, so
 * sessions of the same data source share one database.
 *
 * <p>Command line: {@code --port N --user name:password [--user ...] [--max-protocol N]
 * [--tls KEYSTORE:PASSWORD] [--delay MS] [--wait MS] [--idle SECONDS] [--send-limit N]
 * [--part-size N] [--char-inline N] [--binary-inline N]}. Tests start it in-process with {@link #start}.
 */
public final class CloudSqlStandIn {

    private static final String BASE = "/cloudservice/CloudSql/";
    private static final String USAGE = "usage: --port N --user name:password [--user ...]"
            + " [--max-protocol N] [--tls KEYSTORE:PASSWORD] [--delay MS] [--wait MS] [--idle SECONDS]"
            + " [--send-limit N] [--part-size N] [--char-inline N] [--binary-inline N]";
    private static final int SESSION_GONE = 222206013;
    private static final int ORIGIN_DATABASE = 2;
    private static final int ORIGIN_SERVICE = 4;
    private static final String[] LOGIN_FIELDS = {"dataSource", "userId", "password", "dataStoreUserId",
            "dataStorePassword", "extendedProperties", "extra", "clientId", "timezone"};
    /** The types the driver reads; any other H2 type goes out as VARCHAR with its getString. */
    private static final Set<Integer> KNOWN_TYPES = Set.of(-7, 16, -6, 5, 4, -5, 7, 6, 8, 2, 3,
            91, 92, 93, 1, 12, 0, -1, 2005, 2011, -2, -3, -4, 2004);
    /** Types whose values have a one-byte status (or null marker) in a row. */
    private static final Set<Integer> BYTE_STATUS = Set.of(-7, 16, -6, 5, 4, -5, 7, 6, 8, 2, 3,
            91, 92, 93, 2100);
    /** Types that a parameter sent as a string is converted to by H2 when it is bound. */
    private static final Set<Integer> CONVERTIBLE = Set.of(-7, 16, -6, 5, 4, -5, 7, 6, 8, 2, 3,
            91, 92, 93, 1, 12, -1);
    private static final Object UNCHANGED = new Object();

    private final Map<String, String> users = new HashMap<>();
    private int port;
    private int maxProtocol = 9;
    private String tls;
    private long delayMillis;
    private long waitMillis = 1000;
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
    private final ExecutorService statements = Executors.newCachedThreadPool();

    private static final class Session {
        final String id;
        final int protocolVersion;
        final Connection conn;
        volatile long lastUsed = System.nanoTime();
        final AtomicInteger lastExecution = new AtomicInteger();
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
        int fetchSize, maxRows, rowsSent, seq, lastStream, stmtId;
        boolean onRow, all;
        /** The statement's outcome (true: it has rows) while it runs. */
        Future<Boolean> pending;
        final Map<Integer, StreamValue> streams = new ConcurrentHashMap<>();
        final Map<Integer, ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();

        Execution(int id) {
            this.id = id;
        }
    }

    /** A value sent as a stream; starts maps the sequence id of each part to its first byte. */
    private record StreamValue(byte[] data, boolean chars, Map<Integer, Integer> starts) {
    }

    /** What the rows of a result need to know of a column. */
    private record Column(int type, int precision, int length) {
    }

    private CloudSqlStandIn(String[] args) {
        for (int i = 0; i < args.length; i += 2) {
            String option = args[i];
            if (i + 1 == args.length) {
                throw new IllegalArgumentException("missing value for " + option + "\n" + USAGE);
            }
            String value = args[i + 1];
            switch (option) {
                case "--port" -> port = Integer.parseInt(value);
                case "--user" -> users.put(value.substring(0, colon(value, false)),
                        value.substring(value.indexOf(':') + 1));
                case "--max-protocol" -> maxProtocol = Integer.parseInt(value);
                case "--tls" -> tls = value;
                case "--delay" -> delayMillis = Long.parseLong(value);
                case "--wait" -> waitMillis = Long.parseLong(value);
                case "--idle" -> idleNanos = TimeUnit.SECONDS.toNanos(Long.parseLong(value));
                case "--send-limit" -> sendLimit = Integer.parseInt(value);
                case "--part-size" -> partSize = Math.max(1, Integer.parseInt(value));
                case "--char-inline" -> charInline = Integer.parseInt(value);
                case "--binary-inline" -> binaryInline = Integer.parseInt(value);
                default -> throw new IllegalArgumentException("unknown option " + option + "\n" + USAGE);
            }
        }
        if (users.isEmpty()) {
            throw new IllegalArgumentException("at least one --user is needed\n" + USAGE);
        }
    }

    private static int colon(String value, boolean last) {
        int colon = last ? value.lastIndexOf(':') : value.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("expected a colon in " + value + "\n" + USAGE);
        }
        return colon;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("listening on " + start(args).getPort());
        System.out.flush();
    }

    /** Starts a stand-in with the given command line options and returns it. */
    public static CloudSqlStandIn start(String... args) throws Exception {
        // Replies go out without waiting for the client's acknowledgement of their headers.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        CloudSqlStandIn standIn = new CloudSqlStandIn(args);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), standIn.port);
        if (standIn.tls == null) {
            standIn.server = HttpServer.create(address, 0);
        } else {
            int colon = colon(standIn.tls, true);
            char[] password = standIn.tls.substring(colon + 1).toCharArray();
            KeyStore keyStore = KeyStore.getInstance(new File(standIn.tls.substring(0, colon)), password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            standIn.server = https;
        }
        standIn.executor = Executors.newFixedThreadPool(16);
        standIn.server.setExecutor(standIn.executor);
        standIn.server.createContext(BASE, standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server and drops every session; the in-memory databases stay. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        forgetSessions();
        statements.shutdownNow();
    }

    /** Drops every session, as a restart of the service would. */
    public void forgetSessions() {
        sessions.values().forEach(this::closeSession);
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
        Statement toCancel = null;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            String hostId = exchange.getRequestHeaders().getFirst("X-DataDirect-OPAS-Hostid");
            String msgTs = exchange.getRequestHeaders().getFirst("MsgTS");
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + (hostId == null ? "" : " X-DataDirect-OPAS-Hostid=" + hostId)
                    + (msgTs == null ? "" : " MsgTS=" + msgTs));
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String op = path.startsWith(BASE) ? path.substring(BASE.length()) : path;
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            StreamMessageWriter w = writer(buf);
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
                        case "cancel" -> toCancel = s.running.get(number(query, "stmt_id"));
                        case "upload" -> upload(s, query, body, w);
                        default -> writeError(w, 0, "HY000", "Unknown request " + op, ORIGIN_SERVICE);
                    }
                }
            }
            w.writeUnsignedByte(255);
        } catch (Exception e) {
            buf.reset();
            StreamMessageWriter w = writer(buf);
            if (e instanceof SQLException sqlException) {
                writeError(w, sqlException);
            } else {
                writeError(w, 0, "HY000", "Stand-in failed: " + e, ORIGIN_SERVICE);
            }
            w.writeUnsignedByte(255);
        }
        try (exchange) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, buf.size());
            try (OutputStream out = exchange.getResponseBody()) {
                buf.writeTo(out);
            }
        } catch (IOException e) {
            // the client went away
        }
        try {
            if (toCancel != null) {
                toCancel.cancel(); // after the reply, as /cancel asks
            }
        } catch (SQLException e) {
            // it has ended already
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static int number(Map<String, String> query, String name) {
        return Integer.parseInt(query.getOrDefault(name, "0"));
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

    private static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // nothing more to do with it
        }
    }

    // ---- sessions ----

    private void login(byte[] body, StreamMessageWriter w) throws IOException, SQLException {
        StreamMessageReader r = reader(body);
        r.readUnsignedByte();
        int protocolVersion = r.readInt();
        String[] f = new String[LOGIN_FIELDS.length];
        StringBuilder line = new StringBuilder("login protocolVersion=").append(protocolVersion);
        for (int i = 0; i < f.length; i++) {
            f[i] = r.readString();
            line.append(' ').append(LOGIN_FIELDS[i]).append('=').append(f[i]);
        }
        int flags = r.readInt();
        log(line.append(" flags=").append(flags).toString());
        if (protocolVersion > maxProtocol) {
            writeError(w, 0, "08001", "Unsupported Protocol version: supported versions up to "
                    + maxProtocol + ".", ORIGIN_SERVICE);
            return;
        }
        // The descriptor comes first, so that a login error already carries its origin name.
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
        if (f[1] == null || f[2] == null || !f[2].equals(users.get(f[1]))) {
            writeError(w, 1, "28000", "Invalid user or password", ORIGIN_DATABASE);
            return;
        }
        String database = f[0] == null || f[0].isEmpty() ? "default" : f[0];
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
        byte[] token = new byte[24];
        random.nextBytes(token);
        Session s = new Session(Base64.getUrlEncoder().withoutPadding().encodeToString(token),
                protocolVersion, conn);
        sessions.put(s.id, s);
        w.writeUnsignedByte(1);
        w.writeString(s.id);
    }

    /** The session with this id, or null; sessions idle too long are dropped first. */
    private Session session(String id) {
        long now = System.nanoTime();
        if (idleNanos > 0) {
            sessions.values().stream().filter(s -> now - s.lastUsed > idleNanos).forEach(this::closeSession);
        }
        Session s = id == null ? null : sessions.get(id);
        if (s != null) {
            s.lastUsed = now;
        }
        return s;
    }

    private void closeSession(Session s) {
        if (sessions.remove(s.id, s)) {
            s.executions.values().forEach(CloudSqlStandIn::closeResult);
            s.executions.clear();
            closeQuietly(s.conn);
        }
    }

    private static void closeResult(Execution x) {
        synchronized (x) {
            closeQuietly(x.rs);
            closeQuietly(x.stmt);
            x.stmt = null;
            x.rs = null;
        }
    }

    // ---- /execute ----

    private void execute(Session s, int stmtId, byte[] body, StreamMessageWriter w, ByteArrayOutputStream buf)
            throws IOException, SQLException {
        StreamMessageReader r = reader(body);
        int message = r.readUnsignedByte();
        if (message == 13 || message == 48) {
            int maxRows = r.readInt();
            boolean all = r.readByte() == 1;
            int fetchSize = r.readInt();
            run(s, stmtId, r.readString(), message == 48 ? r : null, maxRows, all, fetchSize, w, buf);
        } else if (message == 49) {
            describe(s, r.readString(), w);
        } else if (message == 52) {
            batch(s, stmtId, r, w);
        } else {
            catalog(s, message, r, w, buf);
        }
    }

    /**
     * Runs sql, as a prepared statement when its parameters are to be read from params, and writes
     * its update count or the first part of its rows.
     */
    private void run(Session s, int stmtId, String sql, StreamMessageReader params, int maxRows, boolean all,
            int fetchSize, StreamMessageWriter w, ByteArrayOutputStream buf) throws IOException, SQLException {
        Statement st = params == null ? s.conn.createStatement() : s.conn.prepareStatement(sql);
        try {
            if (params != null) {
                bindSet(s, sql, params, (PreparedStatement) st, descriptions(params));
            }
            if (maxRows > 0) {
                st.setMaxRows(maxRows);
            }
        } catch (SQLException | IOException | RuntimeException e) {
            closeQuietly(st);
            throw e;
        }
        Execution x = new Execution(s.lastExecution.incrementAndGet());
        x.stmt = st;
        x.stmtId = stmtId;
        x.maxRows = maxRows;
        x.fetchSize = fetchSize;
        x.all = all;
        s.running.put(stmtId, st);
        x.pending = statements.submit(() -> params == null ? st.execute(sql) : ((PreparedStatement) st).execute());
        answer(s, x, w, buf);
    }

    /**
     * Writes the outcome of x's statement once it has ended, or, while it runs longer than --wait,
     * 12 and an id under which /continue asks again.
     */
    private void answer(Session s, Execution x, StreamMessageWriter w, ByteArrayOutputStream buf)
            throws IOException, SQLException {
        try {
            x.pending.get(waitMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            s.executions.put(x.id, x);
            writeId(w, x.id, 0, ++x.seq);
            return;
        } catch (InterruptedException | ExecutionException e) {
            // the outcome is read below
        }
        s.running.remove(x.stmtId, x.stmt);
        s.executions.remove(x.id, x);
        boolean hasRows;
        try {
            hasRows = x.pending.get();
        } catch (InterruptedException | ExecutionException e) {
            closeResult(x);
            throw e.getCause() instanceof SQLException cause ? cause : new SQLException(e);
        }
        if (x.maxRows > 0) {
            // The service tells the client of the row limit it applies.
            w.writeUnsignedByte(6);
            w.writeInt(0);
            w.writeInt(0);
            w.writeInt(0);
            w.writeInt(0);
            w.writeString("01000");
            w.writeString("Rows are limited to " + x.maxRows);
        }
        if (!hasRows) {
            w.writeUnsignedByte(11);
            w.writeInt(x.stmt.getUpdateCount());
            closeResult(x);
            return;
        }
        result(s, x.stmt, x.stmt.getResultSet(), x.all ? 51 : 10, x.maxRows, x.fetchSize, w, buf);
    }

    /** Writes the column block after token, then all rows (token 10 without a statement, or 51) or a part. */
    private void result(Session s, Statement st, ResultSet rs, int token, int maxRows, int fetchSize,
            StreamMessageWriter w, ByteArrayOutputStream buf) throws IOException, SQLException {
        Execution x = new Execution(s.lastExecution.incrementAndGet());
        x.stmt = st;
        x.rs = rs;
        x.maxRows = maxRows;
        x.fetchSize = fetchSize;
        try {
            w.writeUnsignedByte(token);
            x.cols = columns(rs.getMetaData(), w);
        } catch (SQLException e) {
            closeResult(x);
            throw e;
        }
        writeRows(s, x, w, buf, token == 51 || st == null);
    }

    /** Reads parameter descriptions; returns {sqlType, mode} for each. */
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
            if (params[i][1] != 1 && params[i][1] != 2) {
                continue;
            }
            Object value = readParam(s, r, type);
            if (value == UNCHANGED) {
                value = last[i];
            } else {
                last[i] = value;
            }
            if (value instanceof String v && CONVERTIBLE.contains(type)) {
                ps.setObject(i + 1, v, type);
            } else {
                ps.setObject(i + 1, value);
            }
        }
    }

    private Object readParam(Session s, StreamMessageReader r, int type) throws IOException {
        if (type == 5 || type == -6 || type == 92 || type == 93 || type == 2100) {
            int tag = r.readByte();
            if (tag == -1 || tag == -3) {
                return tag == -1 ? null : UNCHANGED;
            } else if ((type == 5 || type == -6) && tag == 2) {
                return r.readShort();
            } else if (type == 92 && tag == 3) {
                return LocalTime.of(r.readByte(), r.readByte(), r.readByte());
            } else if (type == 93 && (tag == 7 || tag == 11)) {
                int year = r.readShort();
                LocalDateTime t = LocalDateTime.of(year, r.readByte(), r.readByte(), r.readByte(),
                        r.readByte(), r.readByte());
                return tag == 11 ? t.withNano(r.readInt()) : t;
            } else if (type == 2100 && (tag == 8 || tag == 12)) {
                long millis = r.readLong();
                Instant instant = tag == 8 ? Instant.ofEpochMilli(millis)
                        : Instant.ofEpochSecond(Math.floorDiv(millis, 1000), r.readInt());
                return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
            }
            throw new IOException("Unexpected value tag " + tag + " for parameter type " + type);
        }
        boolean binary = type == -2 || type == -3 || type == -4 || type == 2004;
        boolean longChars = type == -1 || type == 2005 || type == 2011;
        int n = r.readCompressedInt();
        byte[] data;
        if (n == -1 || n == -3) {
            return n == -1 ? null : UNCHANGED;
        } else if (n == -4 && (binary || longChars) && r.readUnsignedByte() == 12) {
            ExecutionStreamId id = new ExecutionStreamId();
            id.read(r);
            r.readCompressedLong();
            data = uploaded(s, id.executionId, id.streamId);
        } else if (n >= 0) {
            data = bytes(r, n);
        } else {
            throw new IOException("Unexpected value length " + n + " for parameter type " + type);
        }
        return binary ? data : new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] uploaded(Session s, int exec, int stream) throws IOException {
        Execution x = s.executions.get(exec);
        ByteArrayOutputStream upload = x == null ? null : x.uploads.get(stream);
        if (upload == null) {
            throw new IOException("No upload " + exec + "/" + stream);
        }
        synchronized (upload) {
            return upload.toByteArray();
        }
    }

    private void describe(Session s, String sql, StreamMessageWriter w) throws IOException, SQLException {
        try (PreparedStatement ps = s.conn.prepareStatement(sql)) {
            ParameterMetaData pm = ps.getParameterMetaData();
            w.writeUnsignedByte(50);
            w.writeInt(pm.getParameterCount());
            for (int i = 1; i <= pm.getParameterCount(); i++) {
                boolean unknown = pm.getParameterType(i) == Types.NULL;
                w.writeInt(unknown ? Types.VARCHAR : type(pm.getParameterType(i)));
                w.writeInt(pm.getPrecision(i));
                w.writeInt(pm.getScale(i));
                w.writeByte((byte) pm.getParameterMode(i));
                w.writeString(unknown ? "VARCHAR" : pm.getParameterTypeName(i));
                w.writeBoolean(pm.isSigned(i));
                w.writeInt(pm.getPrecision(i));
            }
            ResultSetMetaData md = ps.getMetaData();
            w.writeUnsignedByte(md == null ? 8 : 10);
            if (md != null) {
                columns(md, w);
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
                    r = reader(uploaded(s, id.executionId, 0));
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
        counts = counts == null ? new int[0] : counts;
        w.writeUnsignedByte(55);
        w.writeInt(counts.length);
        for (int count : counts) {
            w.writeInt(count);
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
        result(s, null, rs, 10, 0, 0, w, buf);
    }

    private static String[] strings(StreamMessageReader r) throws IOException {
        int n = r.readCompressedInt();
        String[] values = n < 0 ? null : new String[n];
        for (int i = 0; i < n; i++) {
            values[i] = r.readString();
        }
        return values;
    }

    private static int[] ints(StreamMessageReader r) throws IOException {
        int n = r.readCompressedInt();
        int[] values = n < 0 ? null : new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = r.readInt();
        }
        return values;
    }

    // ---- results ----

    /** The type sent for an H2 type: TIMESTAMP WITH TIME ZONE is 2100, unknown ones are VARCHAR. */
    private static int type(int h2Type) {
        return h2Type == Types.TIMESTAMP_WITH_TIMEZONE ? 2100 : KNOWN_TYPES.contains(h2Type) ? h2Type : Types.VARCHAR;
    }

    /** Writes the column block (after its token) and returns what the rows need. */
    private static Column[] columns(ResultSetMetaData md, StreamMessageWriter w) throws SQLException, IOException {
        Column[] cols = new Column[md.getColumnCount()];
        w.writeInt(cols.length);
        for (int i = 1; i <= cols.length; i++) {
            Column c = new Column(type(md.getColumnType(i)), md.getPrecision(i),
                    Math.max(md.getPrecision(i), md.getColumnDisplaySize(i)));
            cols[i - 1] = c;
            w.writeInt(c.type);
            w.writeInt(c.precision);
            w.writeInt(md.getScale(i));
            w.writeByte((byte) 1);
            w.writeString(md.getColumnTypeName(i));
            w.writeBoolean(md.isSigned(i));
            w.writeInt(c.length);
            w.writeBoolean(md.isAutoIncrement(i));
            w.writeBoolean(md.isCaseSensitive(i));
            w.writeBoolean(md.isCurrency(i));
            w.writeBoolean(md.isSearchable(i));
            w.writeByte((byte) md.isNullable(i));
            w.writeString(md.getColumnName(i));
            w.writeString(md.getColumnLabel(i));
            w.writeString(md.getSchemaName(i));
            w.writeString(md.getTableName(i));
            w.writeString(md.getCatalogName(i));
        }
        return cols;
    }

    /**
     * Writes rows of x: all of them, or one part that ends after fetchSize rows or once the reply
     * passes the part size, followed by 12 + id when more rows remain, else by 8.
     */
    private void writeRows(Session s, Execution x, StreamMessageWriter w, ByteArrayOutputStream buf,
            boolean all) throws IOException {
        synchronized (x) {
            for (int rows = 0; ; rows++) {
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
                for (int i = 0; i < x.cols.length; i++) {
                    Column c = x.cols[i];
                    Object value;
                    try {
                        value = read(x.rs, i + 1, c, s.protocolVersion);
                    } catch (SQLException e) {
                        if (BYTE_STATUS.contains(c.type)) {
                            w.writeByte((byte) -2);
                        } else if (inlineBinary(c)) {
                            w.writeInt(-2);
                        } else {
                            w.writeCompressedInt(-2);
                        }
                        writeError(w, e);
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

    private boolean inlineBinary(Column c) {
        return (c.type == -2 || c.type == -3) && c.precision <= binaryInline;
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
        if (value instanceof BigDecimal d && (Math.abs(d.scale()) > (protocolVersion > 8 ? Short.MAX_VALUE : 127)
                || d.unscaledValue().toByteArray().length + (protocolVersion > 8 ? 2 : 1) > 127)) {
            throw new SQLException("Numeric value out of the range the protocol can carry", "22003");
        }
        return value;
    }

    private void writeValue(StreamMessageWriter w, Execution x, Column c, Object value, int protocolVersion)
            throws IOException {
        if (BYTE_STATUS.contains(c.type) && value == null) {
            w.writeByte((byte) -1);
        } else if (value instanceof Boolean b) {
            w.writeByte((byte) (b ? 1 : 0));
        } else if (value instanceof BigDecimal d) {
            byte[] unscaled = d.unscaledValue().toByteArray();
            if (protocolVersion > 8) {
                w.writeByte((byte) (2 + unscaled.length));
                w.writeShort((short) d.scale());
            } else {
                w.writeByte((byte) (1 + unscaled.length));
                w.writeByte((byte) d.scale());
            }
            w.writeBytes(unscaled, 0, unscaled.length);
        } else if (value instanceof LocalDate d) {
            w.writeByte((byte) 4);
            writeDate(w, d);
        } else if (value instanceof LocalTime t) {
            w.writeByte((byte) 7);
            writeTime(w, t);
        } else if (value instanceof LocalDateTime t) {
            w.writeByte((byte) 11);
            writeDate(w, t.toLocalDate());
            writeTime(w, t.toLocalTime());
        } else if (value instanceof OffsetDateTime t) {
            w.writeByte((byte) 12);
            w.writeLong(t.toInstant().toEpochMilli());
            w.writeInt(t.getNano());
        } else if (BYTE_STATUS.contains(c.type)) {
            w.writeByte((byte) 0);
            switch (c.type) {
                case -6 -> w.writeUnsignedByte((Integer) value);
                case 5 -> w.writeShort((Short) value);
                case 4 -> w.writeInt((Integer) value);
                case -5 -> w.writeLong((Long) value);
                case 7 -> w.writeFloat((Float) value);
                default -> w.writeDouble((Double) value);
            }
        } else if (inlineBinary(c)) {
            byte[] b = (byte[]) value;
            w.writeInt(b == null ? -1 : b.length);
            if (b != null) {
                w.writeBytes(b, 0, b.length);
            }
        } else if (c.type == -2 || c.type == -3 || c.type == -4 || c.type == 2004) {
            byte[] b = (byte[]) value;
            writeLong(w, x, b, b != null && b.length > binaryInline, false);
        } else {
            byte[] b = value == null ? null : ((String) value).getBytes(StandardCharsets.UTF_8);
            writeLong(w, x, b, b != null && c.length > charInline && b.length > charInline, true);
        }
    }

    private static void writeDate(StreamMessageWriter w, LocalDate d) throws IOException {
        w.writeUnsignedByte(d.getYear() >> 8);
        w.writeUnsignedByte(d.getYear());
        w.writeByte((byte) d.getMonthValue());
        w.writeByte((byte) d.getDayOfMonth());
    }

    private static void writeTime(StreamMessageWriter w, LocalTime t) throws IOException {
        w.writeByte((byte) t.getHour());
        w.writeByte((byte) t.getMinute());
        w.writeByte((byte) t.getSecond());
        w.writeInt(t.getNano());
    }

    /** Writes a value with a cint length, or as a stream that the driver fetches with /continue. */
    private static void writeLong(StreamMessageWriter w, Execution x, byte[] b, boolean stream, boolean chars)
            throws IOException {
        if (b == null) {
            w.writeCompressedInt(-1);
        } else if (stream) {
            int streamId = ++x.lastStream;
            x.streams.put(streamId, new StreamValue(b, chars, new ConcurrentHashMap<>(Map.of(0, 0))));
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
            throws IOException, SQLException {
        int exec = number(query, "exec_id");
        int streamId = number(query, "stream_id");
        int seq = number(query, "seq_id");
        Execution x = s.executions.get(exec);
        if (x != null && x.pending != null) {
            answer(s, x, w, buf);
            return;
        }
        StreamValue v = x == null || streamId == 0 ? null : x.streams.get(streamId);
        Integer start = v == null ? null : v.starts.get(seq);
        if (x == null || (streamId != 0 && start == null)) {
            writeError(w, 0, "HY000", "No such result or stream: " + exec + "/" + streamId + "/" + seq,
                    ORIGIN_SERVICE);
            return;
        }
        if (streamId == 0) {
            writeRows(s, x, w, buf, false);
            return;
        }
        byte[] data = v.data;
        int end = (int) Math.min(data.length, (long) start + partSize);
        if (v.chars) {
            // a character part never ends before a UTF-8 continuation byte
            while (end > start && end < data.length && (data[end] & 0xC0) == 0x80) {
                end--;
            }
            if (end == start) {
                do {
                    end++;
                } while (end < data.length && (data[end] & 0xC0) == 0x80);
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

    private void clear(Session s, Map<String, String> query) {
        int streamId = number(query, "stream_id");
        Execution x = s.executions.get(number(query, "exec_id"));
        if (x != null && streamId > 0) {
            x.streams.remove(streamId);
        } else if (x != null) {
            s.executions.remove(x.id, x);
            if (x.pending != null) {
                try {
                    x.stmt.cancel();
                } catch (SQLException e) {
                    // it has ended already
                }
            }
            closeResult(x);
        }
    }

    private void upload(Session s, Map<String, String> query, byte[] body, StreamMessageWriter w)
            throws IOException {
        int exec = number(query, "exec_id");
        int streamId = number(query, "stream_id");
        int seq = number(query, "seq_id");
        Execution x = s.executions.computeIfAbsent(exec == 0 ? s.lastExecution.incrementAndGet() : exec,
                Execution::new);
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
