/*
 * Unit checks for the rules under the services: the status codes validMessage sets, how strings
 * and phone numbers are cut and cleaned, date comparison, stream reads and copies, the log's
 * console fallback, paths built from the root, report time and telecom formats, per-vendor error
 * codes, and service name lookups. Each test feeds fixed inputs and asserts the exact output, so a
 * change to any of these rules shows up here first.
 */
package com.mirator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirator.model.BasicMessage;
import com.mirator.model.ExtendMessage;
import com.mirator.model.ReportInfo;
import com.mirator.svc.PropertyLoader;
import com.mirator.svc.ServiceConfig;
import com.mirator.svc.ServiceRunner;
import com.mirator.util.DBUtil;
import com.mirator.util.LogUtil;
import com.mirator.util.MessageUtil;
import com.mirator.util.StreamUtil;
import com.mirator.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** The rules the services rest on: message checks, byte cutting, dates, reports, vendors, service names. */
class RulesTest {

	/**
	 * Fills every field with a value that passes validMessage, so a test can break one field at a
	 * time and see that field's own code.
	 */
	private static <T extends BasicMessage> T valid(T msg, String type) {
		msg.setUserMsgID("ID1");
		msg.setUserSender("0212345678");
		msg.setUserReceiver("01012345678");
		msg.setUserMessage("hello");
		msg.setUserMsgType(type);
		msg.setUserRequestDate("20261217120000");
		return msg;
	}

	/**
	 * Applies one change to a valid type 1 message, runs validMessage and returns the status it
	 * set; "0" means every check passed.
	 */
	private static String status(Consumer<BasicMessage> change) {
		BasicMessage msg = valid(new BasicMessage(), "1");
		change.accept(msg);
		msg.validMessage();
		return msg.getSendStatus();
	}

	@Test
	void validMessageGivesTheFirstFailingCode() {
		assertEquals("0", status(m -> { }));
		// The ID must be non-empty and at most 20 characters; 21 characters gives 40.
		assertEquals("40", status(m -> m.setUserMsgID("")));
		assertEquals("40", status(m -> m.setUserMsgID("123456789012345678901")));
		// A 16-digit sender fails with 41.
		assertEquals("41", status(m -> m.setUserSender("0212345678901234")));
		assertEquals("42", status(m -> m.setUserReceiver("")));
		// Receivers of 9 or 16 digits, and one not starting with 0, fail with 42, while the
		// 11-digit receiver from valid passes.
		assertEquals("42", status(m -> m.setUserReceiver("010123456")));
		assertEquals("42", status(m -> m.setUserReceiver("0101234567890123")));
		assertEquals("42", status(m -> m.setUserReceiver("1012345678")));
		// Type 3 is refused by BasicMessage here but accepted by ExtendMessage in the next test.
		assertEquals("43", status(m -> m.setUserMsgType("3")));
		// The receiver "123" alone would fail with 42, so the expected 44 shows that the
		// empty-message check runs ahead of the receiver check.
		assertEquals("44", status(m -> {
			m.setUserReceiver("123");
			m.setUserMessage("");
		}));

		// Type 2 passes; its 100-character Korean text is cut to 45 characters, and an 8-digit
		// request date is extended to 14 characters.
		BasicMessage sms = valid(new BasicMessage(), "2");
		sms.setUserMessage("가".repeat(100));
		sms.setUserRequestDate("20261217");
		sms.validMessage();
		assertEquals("0", sms.getSendStatus());
		assertEquals("가".repeat(45), sms.getUserMessage());
		assertEquals(14, sms.getUserRequestDate().length());
	}

	@Test
	void extendMessageTakesTypes3And4AndCutsTheSubject() {
		// ExtendMessage refuses type 1 with 43.
		ExtendMessage lms = valid(new ExtendMessage(), "1");
		lms.validMessage();
		assertEquals("43", lms.getSendStatus());

		// An empty subject is replaced by a default subject instead of failing the message.
		ExtendMessage mms = valid(new ExtendMessage(), "4");
		mms.setUserSubject("");
		mms.validMessage();
		assertEquals("0", mms.getSendStatus());
		assertEquals("제목없음", mms.getUserSubject());

		// On a second run, the subject is cut from 30 to 20 characters and the text from 2100 to
		// 2000.
		mms.setUserSubject("제".repeat(30));
		mms.setUserMessage("a".repeat(2100));
		mms.validMessage();
		assertEquals("제".repeat(20), mms.getUserSubject());
		assertEquals(2000, mms.getUserMessage().length());
	}

	@Test
	void messageUtilCutsNumbersAndCompares() {
		// CutString keeps "ab가" at a limit of 5, leaves a shorter string whole, returns "" for
		// "abcdef" at 1, and keeps "30°C" whole at 4; StringUtil.substring clamps an end past the
		// length, so (1, 5) on "abc" gives "bc".
		assertEquals("ab가", MessageUtil.CutString("ab가나", 5));
		assertEquals("ab", MessageUtil.CutString("ab", 5));
		assertEquals("", MessageUtil.CutString("abcdef", 1));
		assertEquals("30°C", MessageUtil.CutString("30°C", 4));
		assertEquals("bc", StringUtil.substring("abc", 1, 5));
		// doNumber trims and strips dashes, and turns null into "".
		assertEquals("01012345678", MessageUtil.doNumber(" 010-1234-5678 "));
		assertEquals("", MessageUtil.doNumber(null));
		// isBeforeDate compares 14-digit timestamps: one second before midnight is before, one
		// second after is not, and a month of 13 also yields true.
		assertTrue(MessageUtil.isBeforeDate("20261216235959", "20261217000000"));
		assertFalse(MessageUtil.isBeforeDate("20261217000001", "20261217000000"));
		assertTrue(MessageUtil.isBeforeDate("20261317000000", "20261217000000"));
	}

	@Test
	void streamUtilReadsUntilTheEndOfTheStreamAndNoFurther() throws Exception {
		// read returns the count actually read, 2, when the stream holds fewer bytes than the
		// 4-byte buffer, and the sized read returns an array of just those 2.
		assertEquals(2, StreamUtil.read(new ByteArrayInputStream(new byte[] {1, 2}), new byte[4]));
		assertArrayEquals(new byte[] {1, 2}, StreamUtil.read(new ByteArrayInputStream(new byte[] {1, 2}), 4));
		File file = File.createTempFile("stream", ".bin");
		file.deleteOnExit();
		// Writing 4 bytes from a 2-byte stream throws EOFException, yet the 2 bytes already read
		// are in the file.
		assertThrows(EOFException.class, () -> StreamUtil.WriteStream2File(new ByteArrayInputStream(new byte[] {1, 2}), file, 4));
		assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(file.toPath()));
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// StreamCopy keeps reading across the join of the two streams until both are exhausted.
		StreamUtil.StreamCopy(new SequenceInputStream(new ByteArrayInputStream(new byte[] {1}), new ByteArrayInputStream(new byte[] {2})), copy);
		assertArrayEquals(new byte[] {1, 2}, copy.toByteArray());
	}

	@Test
	void aLogThatFallsBackToTheConsoleLeavesItOpen() {
		PrintStream console = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(bytes, true);
		System.setOut(capture);
		try {
			// pom.xml is a file, so no log directory can be made under it and the line goes to
			// System.out; the captured stream must stay open for the next println, which
			// checkError confirms.
			LogUtil.log("pom.xml/logs/test", "first");
			System.out.println("second");
		} finally {
			System.setOut(console);
		}
		assertFalse(capture.checkError());
		assertTrue(bytes.toString().contains("first") && bytes.toString().contains("second"));
	}

	@Test
	void settingsTakeTheRootPathAsItIs() {
		// The root is joined to the relative path with "/" and not normalized, so a Windows-style
		// root keeps its backslash.
		new ServiceRunner("conf/backend.properties", "C:\\agent");
		assertEquals("C:\\agent/conf/sms_sql.xml", PropertyLoader.get("DB.SMS.SQL"));
	}

	@Test
	void reportInfoFormatsTheSendTimePerDatabaseAndDefaultsTheTelecom() {
		ReportInfo report = new ReportInfo();
		report.setUserSendTime("2026-12-17 09:08:07");
		// SQL Server keeps the dashed form, while MySQL and Oracle get 14 digits; "2026" yields
		// the current time instead, and only the first 8 characters are compared so the check
		// holds within the same day.
		assertEquals("2026-12-17 09:08:07", report.getUserSendTime("Microsoft SQL Server"));
		assertEquals("20261217090807", report.getUserSendTime("MySQL"));
		assertEquals("20261217090807", report.getUserSendTime("Oracle"));
		report.setUserSendTime("2026");
		assertEquals(MessageUtil.currentDate().substring(0, 8), report.getUserSendTime().substring(0, 8));

		// A blank telecom becomes "000", and a long one is cut to 5 characters.
		report.setUserTelecom(" ");
		assertEquals("000", report.getUserTelecom());
		report.setUserTelecom("TELECOM");
		assertEquals("TELEC", report.getUserTelecom());
	}

	@Test
	void dbUtilMapsErrorCodesPerVendor() {
		// Each vendor has its own code per condition; a condition without a code for the vendor
		// gives 0, and an unknown vendor gives -99999.
		assertEquals(1146, DBUtil.getErrorCode("MySQL", DBUtil.TABLE_NOT_EXIST));
		assertEquals(1050, DBUtil.getErrorCode("MySQL", DBUtil.TABLE_ALREADY_EXIST));
		assertEquals(942, DBUtil.getErrorCode("Oracle", DBUtil.TABLE_NOT_EXIST));
		assertEquals(2714, DBUtil.getErrorCode("Microsoft SQL Server", DBUtil.TABLE_ALREADY_EXIST));
		assertEquals(0, DBUtil.getErrorCode("MySQL", DBUtil.REMOVED_SESSION));
		assertEquals(-99999, DBUtil.getErrorCode("MariaDB", DBUtil.TABLE_NOT_EXIST));

		// The disconnect codes are per vendor too: 1146 is not one for MySQL, and MariaDB does not
		// match even a MySQL code.
		assertTrue(DBUtil.isDisConnected("MySQL", 1045));
		assertTrue(DBUtil.isDisConnected("Oracle", 3113));
		assertTrue(DBUtil.isDisConnected("Microsoft SQL Server", 18456));
		assertFalse(DBUtil.isDisConnected("MySQL", 1146));
		assertFalse(DBUtil.isDisConnected("MariaDB", 1045));
	}

	@Test
	void serviceConfigLooksUpKnownNamesOnly() {
		// Names are trimmed before lookup, and a name outside the table gives null from each of
		// the three lookups.
		assertEquals("com.mirator.svc.MMSLogMover", ServiceConfig.getServiceClass(" MMS_LOGMOVER "));
		assertEquals("AGENT.SMS.USE", ServiceConfig.getRunConfig("SMS_REPORTER"));
		assertTrue(ServiceConfig.getLogFile("MMS_REPORTER").endsWith("/logs/MMSReporter/mmsReporter"));
		assertNull(ServiceConfig.getServiceClass("FAX_DELIVER"));
		assertNull(ServiceConfig.getRunConfig("FAX_DELIVER"));
		assertNull(ServiceConfig.getLogFile("FAX_DELIVER"));
	}
}
