package com.mirator.svc;

import com.mirator.protocol.Bind;

import gateway.GatewayStub;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One agent per test JVM (each test class runs in a JVM of its own): the shipped settings under
 * target/test-root with tables named TEST_* and gateway ports 191xx, a ServiceRunner constructed
 * on them as main does, and the gateway stand-in listening on those ports.
 */
public final class AgentEnv {
	public static final Path ROOT = Paths.get("target", "test-root").toAbsolutePath();
	public static final Path PROPS = ROOT.resolve("conf/backend.properties");
	public static final GatewayStub GATEWAY;
	private static final Properties SETTINGS = new Properties();

	static {
		try {
			if (Files.exists(ROOT.resolve("logs"))) {
				try (var files = Files.walk(ROOT.resolve("logs"))) {
					files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
				}
			}
			Files.createDirectories(ROOT.resolve("mms"));
			Files.createDirectories(ROOT.resolve("conf"));
			for (String file : new String[] {"backend.properties", "sms_sql.xml", "mms_sql.xml"}) {
				Files.copy(Paths.get("conf", file), ROOT.resolve("conf").resolve(file),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			String[][] overrides = {{"AGENT.SMS.USE", "0"}, {"AGENT.MMS.USE", "0"}, {"LOGMOVE.USE", "0"},
					{"DB.SMS.SEND", "TEST_SMS_SEND"}, {"DB.SMS.LOG", "TEST_SMS_LOG"},
					{"DB.MMS.SEND", "TEST_MMS_SEND"}, {"DB.MMS.LOG", "TEST_MMS_LOG"},
					{"SMS.DELIVER.PORT", "19101"}, {"SMS.REPORT.PORT", "19102"},
					{"MMS.DELIVER.PORT", "19201"}, {"MMS.REPORT.PORT", "19202"}};
			for (String[] setting : overrides) {
				write(setting[0], setting[1]);
			}
			new ServiceRunner(PROPS.toString(), ROOT.toString());
			try (var in = Files.newInputStream(PROPS)) {
				SETTINGS.load(in);
			}
			GATEWAY = new GatewayStub(SETTINGS);
			GATEWAY.start();
			try (Connection conn = db(); Statement stmt = conn.createStatement()) {
				List<String> tables = new ArrayList<>();
				ResultSet rs = stmt.executeQuery("SHOW TABLES LIKE 'TEST\\_%'");
				while (rs.next()) tables.add(rs.getString(1));
				for (String table : tables) stmt.execute("DROP TABLE " + table);
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private AgentEnv() {
	}

	/** Loads the class: settings, ServiceRunner and gateway are ready. */
	public static void init() {
	}

	private static void write(String key, String value) throws Exception {
		String text = Files.readString(PROPS);
		text = text.replaceFirst("(?m)^" + key.replace(".", "\\.") + "=.*$", key + "=" + value);
		Files.writeString(PROPS, text);
	}

	/** Changes one setting in the properties file and waits until PropertyLoader has reread it. */
	public static void set(String key, String value) throws Exception {
		write(key, value);
		waitFor(5, () -> value.equals(PropertyLoader.get(key)));
	}

	public interface Check {
		boolean holds() throws Exception;
	}

	/** Waits until the check holds; a check that throws does not hold yet. */
	public static void waitFor(int seconds, Check check) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		for (;;) {
			try {
				if (check.holds()) return;
			} catch (Exception e) {
				// not yet
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + seconds + " s");
			Thread.sleep(100);
		}
	}

	public static Connection db() throws Exception {
		return DriverManager.getConnection(SETTINGS.getProperty("DB.URL"), SETTINGS.getProperty("DB.USER"),
				SETTINGS.getProperty("DB.PASSWORD"));
	}

	/** Runs one statement with its parameters. */
	public static void sql(String sql, Object... params) throws Exception {
		try (Connection conn = db(); PreparedStatement ps = prepare(conn, sql, params)) {
			ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
		return ps;
	}

	/** The columns of the first row, joined by "|", or null without a row. */
	public static String row(String sql, Object... params) throws Exception {
		try (Connection conn = db(); PreparedStatement ps = prepare(conn, sql, params)) {
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) return null;
			StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) row.append('|').append(rs.getObject(i));
			return row.toString();
		}
	}

	/** Creates a DAO whose connection waits at most 1 s for a row lock. */
	public static <T> T shortLockWait(java.util.concurrent.Callable<T> dao) throws Exception {
		String url = SETTINGS.getProperty("DB.URL");
		set("DB.URL", url + "&sessionVariables=innodb_lock_wait_timeout=1");
		try {
			return dao.call();
		} finally {
			set("DB.URL", url);
		}
	}

	/** Holds a row's lock from another connection until that connection is closed. */
	public static Connection lock(String table, String id) throws Exception {
		Connection conn = db();
		conn.setAutoCommit(false);
		prepare(conn, "SELECT * FROM " + table + " WHERE MSG_ID = ? FOR UPDATE", id).executeQuery();
		return conn;
	}

	public static boolean tableExists(String table) throws Exception {
		return row("SHOW TABLES LIKE ?", table) != null;
	}

	/** Everything a service has logged today ("" before its first line). */
	public static String log(String serviceName) throws Exception {
		Path file = Paths.get(ServiceConfig.getLogFile(serviceName) + "_" + com.mirator.util.MessageUtil.currentDay() + ".log");
		return Files.exists(file) ? Files.readString(file) : "";
	}

	public static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** A service as ServiceRunner creates it: by class, named, logging to its file. */
	public static <T extends Service> T service(Class<T> cls, String name) throws Exception {
		T svc = cls.getDeclaredConstructor().newInstance();
		svc.setName(name);
		svc.initService();
		return svc;
	}

	/** A service with the steps its startService takes before its loop: initDAO, initBind, loadConfig. */
	public static <T extends Service> T bound(Class<T> cls, String name) throws Exception {
		T svc = service(cls, name);
		for (String step : new String[] {"initDAO", "initBind", "loadConfig"}) {
			cls.getMethod(step).invoke(svc);
		}
		return svc;
	}

	/**
	 * A gateway that answers every bind with the given header and body, then the first request
	 * after it with the given reply, and closes the connection when asked to. Counts its
	 * connections.
	 */
	public static final class FakePeer {
		public final int port;
		public final AtomicInteger connections = new AtomicInteger();
		public volatile byte[] header = Bind.BIND_RESPONSE_HEADER;
		public volatile byte[] body = Bind.makeResponseBody(0);
		public volatile boolean closeAfterBind;
		public volatile byte[][] reply;

		public FakePeer() throws Exception {
			ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			port = server.getLocalPort();
			Thread thread = new Thread(() -> {
				try {
					for (;;) {
						Socket socket = server.accept();
						connections.incrementAndGet();
						DataInputStream in = new DataInputStream(socket.getInputStream());
						in.readFully(new byte[10 + Bind.BIND_REQUEST_BODY_LENGTH]);
						socket.getOutputStream().write(header);
						socket.getOutputStream().write(body);
						if (reply != null) {
							byte[] request = new byte[10];
							in.readFully(request);
							in.readFully(new byte[java.nio.ByteBuffer.wrap(request).getInt(6)]);
							for (byte[] part : reply) socket.getOutputStream().write(part);
						}
						if (closeAfterBind) socket.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			thread.setDaemon(true);
			thread.start();
		}
	}
}
