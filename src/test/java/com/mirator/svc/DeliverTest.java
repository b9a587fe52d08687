package com.mirator.svc;

import static com.mirator.svc.AgentEnv.GATEWAY;
import static com.mirator.svc.AgentEnv.bound;
import static com.mirator.svc.AgentEnv.log;
import static com.mirator.svc.AgentEnv.row;
import static com.mirator.svc.AgentEnv.service;
import static com.mirator.svc.AgentEnv.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirator.dao.MultiDeliverDAO;
import com.mirator.dao.ShortDeliverDAO;
import com.mirator.protocol.Bind;
import com.mirator.protocol.DeliverMultiMedia;
import com.mirator.protocol.DeliverShort;
import com.mirator.util.ByteUtil;

import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SMS and MMS/LMS delivery, and the rules they rest on. */
class DeliverTest {

	@BeforeAll
	static void init() {
		AgentEnv.init();
	}

	/**
	 * Produces the request date in the send table's format, N hours back from now; the timeout
	 * cases depend on it.
	 */
	private static String hoursAgo(int hours) {
		return LocalDateTime.now().minusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	private static void sms(String id, String receiver, int hoursAgo) throws Exception {
		sql("INSERT INTO TEST_SMS_SEND (MSG_ID, SEND_PHONE, RECV_PHONE, MESSAGE, REQUEST_DATE) VALUES (?, '0212345678', ?, '안녕하세요', ?)",
				id, receiver, hoursAgo(hoursAgo));
	}

	private static void mms(String id, String type, String fileName) throws Exception {
		sql("INSERT INTO TEST_MMS_SEND (MSG_ID, MSG_TYPE, SEND_PHONE, RECV_PHONE, SUBJECT, MESSAGE, FILENAME) VALUES (?, ?, '0212345678', '01012345678', '제목', 'long text', ?)",
				id, type, fileName);
	}

	/**
	 * Returns "SEND_STATE|SEND_STATUS|TELECOM"; the tests expect "1|null|null" for a row sent to
	 * the gateway and "2|code|000" for one refused before sending or by the gateway.
	 */
	private static String state(String table, String id) throws Exception {
		return row("SELECT SEND_STATE, SEND_STATUS, TELECOM FROM " + table + " WHERE MSG_ID = ?", id);
	}

	/**
	 * Writes random bytes seeded by the size into the mms folder, so the content repeats across
	 * runs and can be compared with what the gateway received.
	 */
	private static byte[] jpg(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		Files.write(AgentEnv.ROOT.resolve("mms").resolve(name), bytes);
		return bytes;
	}

	private static SMSDeliver smsDeliver() throws Exception {
		return bound(SMSDeliver.class, "SMS_DELIVER");
	}

	private static MMSDeliver mmsDeliver() throws Exception {
		return bound(MMSDeliver.class, "MMS_DELIVER");
	}

	@Test
	void smsDeliverySendsValidRowsAndReportsTheOthers() throws Exception {
		// Dropping the table first shows that initDAO creates it when it is missing.
		sql("DROP TABLE IF EXISTS TEST_SMS_SEND");
		SMSDeliver deliver = service(SMSDeliver.class, "SMS_DELIVER");
		deliver.initDAO();
		assertTrue(AgentEnv.tableExists("TEST_SMS_SEND"));
		// S1 is valid, S2 has a 3-digit receiver (42), and S3 is 30 hours old, older than the
		// timeout (48).
		sms("S1", "01012345678", 0);
		sms("S2", "123", 0);
		sms("S3", "01012345678", 30);
		deliver.initBind();
		deliver.loadConfig();
		deliver.doDeliver();

		assertTrue(GATEWAY.events.contains("DELIVER SMS [MSGID : S1][RECEIVER : 01012345678][TYPE : 1]"));
		assertEquals("1|null|null", state("TEST_SMS_SEND", "S1"));
		assertEquals("2|42|000", state("TEST_SMS_SEND", "S2"));
		assertEquals("2|48|000", state("TEST_SMS_SEND", "S3"));
		// Refused rows never reach the gateway, but each one is written to the service log.
		assertFalse(GATEWAY.events.toString().contains("S2]") || GATEWAY.events.toString().contains("S3]"));
		assertTrue(log("SMS_DELIVER").contains("[MSGID : S2]"));
	}

	@Test
	void mmsAndLmsDeliverySendsTheBodyAndTheFileWhole() throws Exception {
		MMSDeliver deliver = mmsDeliver();
		byte[] photo = jpg("photo.jpg", 5000);
		// L1 is an LMS without a file; M2 names a file that is not in the mms folder and gets 47.
		mms("L1", "3", null);
		mms("M1", "4", "photo.jpg");
		mms("M2", "4", "missing.jpg");
		deliver.doDeliver();

		assertTrue(GATEWAY.events.contains("DELIVER MMS [MSGID : L1][RECEIVER : 01012345678][TYPE : 3]"));
		assertTrue(GATEWAY.events.contains("DELIVER MMS [MSGID : M1][RECEIVER : 01012345678][TYPE : 4][FILE : photo.jpg][SIZE : 5000]"));
		// The gateway must receive the file byte for byte.
		assertArrayEquals(photo, GATEWAY.files.get("M1"));
		assertEquals("1|null|null", state("TEST_MMS_SEND", "L1"));
		assertEquals("2|47|000", state("TEST_MMS_SEND", "M2"));
	}

	@Test
	void checkFileRefusesLongNamesOtherExtensionsAndLargeFiles() throws Exception {
		MMSDeliver deliver = mmsDeliver();
		// 37 + 4 = 41 characters, one over the 40-byte name field, so F1 gets 46 like the .gif;
		// 300001 bytes gets 47, while 300000 bytes with an upper-case .JPEG passes, so the size
		// limit is inclusive and the extension check ignores case.
		String longName = "a".repeat(37) + ".jpg";
		jpg(longName, 100);
		jpg("photo.gif", 100);
		jpg("large.jpg", 300001);
		jpg("Upper.JPEG", 300000);
		mms("F1", "4", longName);
		mms("F2", "4", "photo.gif");
		mms("F3", "4", "large.jpg");
		mms("F4", "4", "Upper.JPEG");
		deliver.doDeliver();

		assertEquals("2|46|000", state("TEST_MMS_SEND", "F1"));
		assertEquals("2|46|000", state("TEST_MMS_SEND", "F2"));
		assertEquals("2|47|000", state("TEST_MMS_SEND", "F3"));
		assertEquals("1|null|null", state("TEST_MMS_SEND", "F4"));
		assertEquals(300000, GATEWAY.files.get("F4").length);
	}

	@Test
	void deliverTimeoutOutside12To24Becomes24() throws Exception {
		// Constructing the DAO makes sure TEST_SMS_SEND exists before the inserts.
		new ShortDeliverDAO().close();
		// Each case is the timeout setting, the ID and the age in hours; 30 and 5 lie outside 12
		// to 24 and become 24, so the 26-hour row expires and the 13-hour row is sent, while 18 is
		// kept, so the 20-hour row expires.
		String[][] cases = {{"30", "T30", "26"}, {"5", "T5", "13"}, {"18", "T18", "20"}};
		try {
			for (String[] c : cases) {
				AgentEnv.set("DELIVER.TIMEOUT", c[0]);
				sms(c[1], "01012345678", Integer.parseInt(c[2]));
				smsDeliver().doDeliver();
			}
		} finally {
			AgentEnv.set("DELIVER.TIMEOUT", "24");
		}
		assertEquals("2|48|000", state("TEST_SMS_SEND", "T30"));
		assertEquals("1|null|null", state("TEST_SMS_SEND", "T5"));
		assertEquals("2|48|000", state("TEST_SMS_SEND", "T18"));
	}

	@Test
	void checkHeaderRefusesAWrongVersionCommandOrLength() throws Exception {
		// FakePeer answers with whatever header and body each case sets, which lets the test
		// produce malformed bind replies.
		AgentEnv.FakePeer peer = new AgentEnv.FakePeer();
		byte[] ok = Bind.BIND_RESPONSE_HEADER;
		byte[] version = ok.clone();
		ByteUtil.setBytes(version, 0, "SAM21");
		byte[] command = ok.clone();
		ByteUtil.setBytes(command, 5, "6");
		byte[] length = ok.clone();
		ByteUtil.setInt(length, 6, 5);
		// A well-formed header with code 3 is logged with that code; a wrong version, command or
		// length is logged as code 7, for both the deliverer and the reporter.
		Object[][] cases = {{ok, 0, "BIND OK"}, {ok, 3, "BIND FAIL [ERROR CODE : 3]"},
				{version, 0, "BIND FAIL [ERROR CODE : 7]"}, {command, 0, "BIND FAIL [ERROR CODE : 7]"},
				{length, 0, "BIND FAIL [ERROR CODE : 7]"}};
		try {
			AgentEnv.set("SMS.DELIVER.PORT", String.valueOf(peer.port));
			AgentEnv.set("SMS.REPORT.PORT", String.valueOf(peer.port));
			for (Object[] c : cases) {
				peer.header = (byte[]) c[0];
				peer.body = Bind.makeResponseBody((Integer) c[1]);
				SMSDeliver deliver = service(SMSDeliver.class, "SMS_DELIVER");
				deliver.initBind();
				SMSReporter reporter = service(SMSReporter.class, "SMS_REPORTER");
				reporter.initBind();
				assertTrue(lastBind("SMS_DELIVER").startsWith((String) c[2]), c[2] + " / " + lastBind("SMS_DELIVER"));
				assertTrue(lastBind("SMS_REPORTER").startsWith((String) c[2]), c[2] + " / " + lastBind("SMS_REPORTER"));
			}
		} finally {
			AgentEnv.set("SMS.DELIVER.PORT", "19101");
			AgentEnv.set("SMS.REPORT.PORT", "19102");
		}
	}

	@Test
	void aRefusedMessageIsReportedAndAnAckForAnotherMessageEndsTheRun() throws Exception {
		// Both send tables must exist before rows are inserted.
		new ShortDeliverDAO().close();
		new MultiDeliverDAO().close();
		AgentEnv.FakePeer peer = new AgentEnv.FakePeer();
		try {
			AgentEnv.set("SMS.DELIVER.PORT", String.valueOf(peer.port));
			AgentEnv.set("MMS.DELIVER.PORT", String.valueOf(peer.port));
			sms("REFUSED", "01012345678", 0);
			// The gateway's code 3 for this message becomes its status, with state 2.
			peer.reply = new byte[][] {DeliverShort.DELIVER_RESPONSE_HEADER, DeliverShort.makeResponseBody("REFUSED", 3)};
			smsDeliver().doDeliver();
			assertEquals("2|3|000", state("TEST_SMS_SEND", "REFUSED"));
			mms("REFUSED", "3", null);
			peer.reply = new byte[][] {DeliverMultiMedia.DELIVER_RESPONSE_HEADER, DeliverMultiMedia.makeResponseBody("REFUSED", 3)};
			mmsDeliver().doDeliver();
			assertEquals("2|3|000", state("TEST_MMS_SEND", "REFUSED"));

			sms("UNACKED", "01012345678", 0);
			// An ack naming another message makes doDeliver throw, and the row stays at state 0,
			// as it was inserted.
			peer.reply = new byte[][] {DeliverShort.DELIVER_RESPONSE_HEADER, DeliverShort.makeResponseBody("OTHER", 0)};
			assertThrows(Exception.class, () -> smsDeliver().doDeliver());
			assertEquals("0|null|null", state("TEST_SMS_SEND", "UNACKED"));
			mms("UNACKED", "3", null);
			peer.reply = new byte[][] {DeliverMultiMedia.DELIVER_RESPONSE_HEADER, DeliverMultiMedia.makeResponseBody("OTHER", 0)};
			assertThrows(Exception.class, () -> mmsDeliver().doDeliver());
			assertEquals("0|null|null", state("TEST_MMS_SEND", "UNACKED"));
		} finally {
			AgentEnv.set("SMS.DELIVER.PORT", "19101");
			AgentEnv.set("MMS.DELIVER.PORT", "19201");
		}
	}

	/**
	 * Takes today's log from the last "BIND " to the end of that line.
	 */
	private static String lastBind(String service) throws Exception {
		String log = log(service);
		String line = log.substring(log.lastIndexOf("BIND "));
		return line.substring(0, line.indexOf('\n'));
	}
}
