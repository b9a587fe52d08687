/*
 * Tests that delivery reports from the gateway are written into TEST_SMS_SEND and TEST_MMS_SEND.
 * Each test inserts a message and sends it through the bound deliverer, and the gateway pushes a
 * report for it. The reporter's doRecvPacket then writes the report, and the row must hold exactly
 * what the gateway says it sent. The gateway must also record an acknowledgement. Further tests
 * cover REPORT.MODE 1, the DAO's write at 100 queued reports, and a failed batch keeping its
 * reports for retry.
 */
package com.mirator.svc;

import static com.mirator.svc.AgentEnv.GATEWAY;
import static com.mirator.svc.AgentEnv.bound;
import static com.mirator.svc.AgentEnv.row;
import static com.mirator.svc.AgentEnv.sql;
import static com.mirator.svc.AgentEnv.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirator.dao.MultiDeliverDAO;
import com.mirator.dao.MultiReportDAO;
import com.mirator.dao.ShortDeliverDAO;
import com.mirator.dao.ShortReportDAO;
import com.mirator.model.ReportInfo;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The reports the gateway pushes land in the send tables. */
class ReporterTest {
	/**
	 * The columns compared with the gateway's event line; SEND_TIME is formatted as digits only,
	 * so it matches the gateway's text.
	 */
	private static final String REPORT_COLUMNS = "SEND_STATE, SEND_STATUS, DATE_FORMAT(SEND_TIME, '%Y%m%d%H%i%s'), TELECOM";

	@BeforeAll
	static void init() throws Exception {
		AgentEnv.init();
		new ShortDeliverDAO().close();
		new MultiDeliverDAO().close();
	}

	/** What the gateway sent for a message, as the send table should hold it. */
	private static String sent(String kind, String id) {
		String prefix = "REPORT " + kind + " SENT [MSGID : " + id + "][STATUS : ";
		// orElseThrow fails the test when the gateway never reported this message.
		String event = GATEWAY.events.stream().filter(e -> e.startsWith(prefix)).findFirst().orElseThrow();
		// An event ending in 0][SEND_TIME : t][TELECOM : SKT] splits into 0, t and SKT. These are
		// joined behind state 2 in the | form that row returns.
		String[] parts = event.substring(prefix.length()).split("\\]\\[SEND_TIME : |\\]\\[TELECOM : |\\]");
		return "2|" + parts[0] + "|" + parts[1] + "|" + parts[2];
	}

	private static void sms(String id) throws Exception {
		sql("INSERT INTO TEST_SMS_SEND (MSG_ID, SEND_PHONE, RECV_PHONE, MESSAGE) VALUES (?, '0212345678', '01012345671', 'hi')", id);
	}

	private static SMSReporter smsReporter() throws Exception {
		return bound(SMSReporter.class, "SMS_REPORTER");
	}

	private static void deliverSms() throws Exception {
		bound(SMSDeliver.class, "SMS_DELIVER").doDeliver();
	}

	@Test
	void smsReportsAreWrittenAndAcknowledged() throws Exception {
		SMSReporter reporter = smsReporter();
		sms("R1");
		deliverSms();
		String query = "SELECT " + REPORT_COLUMNS + " FROM TEST_SMS_SEND WHERE MSG_ID = 'R1'";
		// Up to ten receives, stopping as soon as SEND_STATE reads 2, because the report may not
		// have arrived at the first read.
		for (int i = 0; i < 10 && !row(query).startsWith("2|"); i++) reporter.doRecvPacket();
		assertEquals(sent("SMS", "R1"), row(query));
		waitFor(5, () -> GATEWAY.events.contains("REPORT SMS ACKNOWLEDGED [MSGID : R1]"));
		reporter.stopService();
	}

	@Test
	void batchModeWritesQueuedReportsWhenTheLineIsIdle() throws Exception {
		AgentEnv.set("REPORT.MODE", "1");
		try {
			SMSReporter reporter = smsReporter();
			sms("B1");
			deliverSms();
			// Waiting until the gateway has sent B1's report makes the next receive pick it up.
			waitFor(10, () -> GATEWAY.events.stream().anyMatch(e -> e.startsWith("REPORT SMS SENT [MSGID : B1]")));
			reporter.doRecvPacket();
			String query = "SELECT " + REPORT_COLUMNS + " FROM TEST_SMS_SEND WHERE MSG_ID = 'B1'";
			// In batch mode the received report is only queued, so the row is still at state 1.
			assertTrue(row(query).startsWith("1|"));
			// This receive finds the line idle and writes the queued report.
			reporter.doRecvPacket();
			assertEquals(sent("SMS", "B1"), row(query));
			reporter.stopService();
		} finally {
			AgentEnv.set("REPORT.MODE", "0");
		}
	}

	@Test
	void batchProcWritesAtAHundredQueuedReports() throws Exception {
		ShortReportDAO dao = new ShortReportDAO();
		for (int i = 0; i < 100; i++) {
			sql("INSERT INTO TEST_SMS_SEND (MSG_ID, RECV_PHONE, SEND_STATE) VALUES (?, '01012345678', '1')", "Q" + i);
			ReportInfo report = new ReportInfo();
			report.setUserUniqueNo("Q" + i);
			report.setUserSendStatus(5);
			// Just before the 100th report is queued, batchProc(false) must write nothing, because
			// 99 queued reports are below the threshold.
			if (i == 99) {
				dao.batchProc(false);
				assertEquals("0", row("SELECT COUNT(*) FROM TEST_SMS_SEND WHERE SEND_STATUS = 5"));
			}
			dao.pushQueue(report);
		}
		// Now that 100 reports are queued, the same call writes them all.
		dao.batchProc(false);
		assertEquals("100", row("SELECT COUNT(*) FROM TEST_SMS_SEND WHERE SEND_STATUS = 5"));
		dao.close();
	}

	@Test
	void aFailedBatchIsRolledBackAndKeepsItsReportsForTheNextTry() throws Exception {
		sql("INSERT INTO TEST_SMS_SEND (MSG_ID, RECV_PHONE, SEND_STATE) VALUES ('HELD', '01012345678', '1')");
		sql("INSERT INTO TEST_MMS_SEND (MSG_ID, MSG_TYPE, RECV_PHONE, SEND_STATE) VALUES ('HELD', '3', '01012345678', '1')");
		ShortReportDAO sms = AgentEnv.shortLockWait(ShortReportDAO::new);
		MultiReportDAO mms = AgentEnv.shortLockWait(MultiReportDAO::new);
		ReportInfo report = new ReportInfo();
		report.setUserUniqueNo("HELD");
		report.setUserSendStatus(6);
		sms.pushQueue(report);
		mms.pushQueue(report);
		// Other connections hold both HELD rows, so both batch writes must fail. Once the locks
		// are released, the retry must write state 2 and status 6, which shows that each failed
		// batch kept its report.
		try (Connection smsRow = AgentEnv.lock("TEST_SMS_SEND", "HELD"); Connection mmsRow = AgentEnv.lock("TEST_MMS_SEND", "HELD")) {
			assertThrows(SQLException.class, () -> sms.batchProc(true));
			assertThrows(SQLException.class, () -> mms.batchProc(true));
		}
		sms.batchProc(true);
		mms.batchProc(true);
		assertEquals("2|6", row("SELECT SEND_STATE, SEND_STATUS FROM TEST_SMS_SEND WHERE MSG_ID = 'HELD'"));
		assertEquals("2|6", row("SELECT SEND_STATE, SEND_STATUS FROM TEST_MMS_SEND WHERE MSG_ID = 'HELD'"));
		sms.close();
		mms.close();
	}

	@Test
	void mmsReportsAreWrittenAndAcknowledged() throws Exception {
		MMSReporter reporter = bound(MMSReporter.class, "MMS_REPORTER");
		sql("INSERT INTO TEST_MMS_SEND (MSG_ID, MSG_TYPE, SEND_PHONE, RECV_PHONE, SUBJECT, MESSAGE) VALUES ('MR1', '3', '0212345678', '01012345672', 's', 'long')");
		bound(MMSDeliver.class, "MMS_DELIVER").doDeliver();
		String query = "SELECT " + REPORT_COLUMNS + " FROM TEST_MMS_SEND WHERE MSG_ID = 'MR1'";
		for (int i = 0; i < 10 && !row(query).startsWith("2|"); i++) reporter.doRecvPacket();
		assertEquals(sent("MMS", "MR1"), row(query));
		waitFor(5, () -> GATEWAY.events.contains("REPORT MMS ACKNOWLEDGED [MSGID : MR1]"));
		reporter.stopService();
	}
}
