/*
 * Tests the SMS and MMS log movers against the TEST_* tables. Reported rows (SEND_STATE 2) that
 * are old enough move to the log table that LOGMOVE.FORMAT names. Unreported old rows move once
 * they expire, and recent rows stay. The tests also show that a move failing on a locked row is
 * rolled back and later done once. A record life outside 28 to 48, or one that is not a number, is
 * refused when the DAO is built.
 */
package com.mirator.svc;

import static com.mirator.svc.AgentEnv.log;
import static com.mirator.svc.AgentEnv.row;
import static com.mirator.svc.AgentEnv.service;
import static com.mirator.svc.AgentEnv.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirator.dao.MultiDeliverDAO;
import com.mirator.dao.ShortDeliverDAO;
import com.mirator.dao.ShortMoveLogDAO;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reported and expired rows move into the log tables that LOGMOVE.FORMAT names. */
class LogMoverTest {
	/**
	 * 72 hours back is past 48, the highest DB.RECORDLIFE the DAO accepts, so these rows are old
	 * under any accepted setting.
	 */
	private static final LocalDateTime OLD = LocalDateTime.now().minusHours(72);
	/**
	 * The six-digit year-month suffix of the default monthly log tables, as in TEST_SMS_LOG_
	 * followed by yyyyMM.
	 */
	private static final String OLD_MONTH = OLD.format(DateTimeFormatter.ofPattern("yyyyMM"));

	@BeforeAll
	static void init() throws Exception {
		// Both deliver DAOs are built and closed once before any test; the tests then insert
		// straight into TEST_SMS_SEND and TEST_MMS_SEND.
		AgentEnv.init();
		new ShortDeliverDAO().close();
		new MultiDeliverDAO().close();
	}

	private static void insert(String table, String id, String state, LocalDateTime requested) throws Exception {
		sql("INSERT INTO " + table + " (MSG_ID, RECV_PHONE, SEND_STATE, REQUEST_DATE) VALUES (?, '01012345678', ?, ?)",
				id, state, requested.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
	}

	/**
	 * Returns the first table holding the id, from the send tables and every log name the tested
	 * formats can produce, or null. tableExists is checked first so that log tables not yet
	 * created are skipped rather than queried.
	 */
	private static String where(String id) throws Exception {
		for (String table : new String[] {"TEST_SMS_SEND", "TEST_MMS_SEND", "TEST_SMS_LOG", "TEST_SMS_LOG_" + OLD.getYear(),
				"TEST_SMS_LOG_" + OLD_MONTH, "TEST_MMS_LOG_" + OLD_MONTH}) {
			if (AgentEnv.tableExists(table) && row("SELECT MSG_ID FROM " + table + " WHERE MSG_ID = ?", id) != null) return table;
		}
		return null;
	}

	@Test
	void smsRowsMoveWhenReportedAndExpireWhenNeverReported() throws Exception {
		insert("TEST_SMS_SEND", "REPORTED", "2", OLD);
		insert("TEST_SMS_SEND", "EXPIRED", "1", OLD);
		insert("TEST_SMS_SEND", "RECENT", "1", LocalDateTime.now().minusHours(1));
		SMSLogMover mover = service(SMSLogMover.class, "SMS_LOGMOVER");
		mover.initDAO();
		mover.doService();
		assertEquals("TEST_SMS_LOG_" + OLD_MONTH, where("REPORTED"));
		assertTrue(log("SMS_LOGMOVER").contains("LOG TABLE CREATION IS COMPLETE"));
		assertTrue(log("SMS_LOGMOVER").contains("[LOG DATA MOVE COUNT : 1 ]"));

		// A fresh instance runs a second pass, and the expired row is checked only after it. The
		// reported row's move was already logged by the first pass.
		SMSLogMover restarted = service(SMSLogMover.class, "SMS_LOGMOVER");
		restarted.initDAO();
		restarted.doService();
		assertEquals("TEST_SMS_LOG_" + OLD_MONTH, where("EXPIRED"));
		assertEquals("TEST_SMS_SEND", where("RECENT"));
		assertTrue(log("SMS_LOGMOVER").contains("[EXPIRE DATA MOVE COUNT : 1 ]"));
		// The moved row keeps its state and phone; row joins columns with |, giving 2|01012345678.
		assertEquals("2|01012345678", row("SELECT SEND_STATE, RECV_PHONE FROM TEST_SMS_LOG_" + OLD_MONTH + " WHERE MSG_ID = 'REPORTED'"));
	}

	@Test
	void mmsRowsMoveIntoTheMmsLogTable() throws Exception {
		insert("TEST_MMS_SEND", "MMS_DONE", "2", OLD);
		MMSLogMover mover = service(MMSLogMover.class, "MMS_LOGMOVER");
		mover.initDAO();
		mover.doService();
		// A second pass runs with the row already moved; the row must still be found once, in the
		// monthly MMS log table.
		mover.doService();
		assertEquals("TEST_MMS_LOG_" + OLD_MONTH, where("MMS_DONE"));
		assertTrue(log("MMS_LOGMOVER").contains("LOG TABLE CREATION IS COMPLETE"));
		assertTrue(log("MMS_LOGMOVER").contains("[LOG DATA MOVE COUNT : 1 ]"));
	}

	@Test
	void aFailedMoveIsRolledBackSoTheNextRunMovesTheRowOnce() throws Exception {
		insert("TEST_SMS_SEND", "HELD", "2", OLD);
		ShortMoveLogDAO dao = AgentEnv.shortLockWait(ShortMoveLogDAO::new);
		// The log table is created before the lock is taken, so the failure below comes from the
		// held row.
		dao.checkLogTable("TEST_SMS_LOG_" + OLD_MONTH);
		// Another connection holds the HELD row, so logMove must throw SQLException. Once the lock
		// is released, the retry must leave the row in the log table.
		try (Connection held = AgentEnv.lock("TEST_SMS_SEND", "HELD")) {
			assertThrows(SQLException.class, dao::logMove);
		}
		dao.logMove();
		dao.close();
		assertEquals("TEST_SMS_LOG_" + OLD_MONTH, where("HELD"));
	}

	@Test
	void logTableNamesFollowLogmoveFormat() throws Exception {
		String[][] cases = {{"one", "FORMAT_ONE", "TEST_SMS_LOG"}, {"yyyy", "FORMAT_YEAR", "TEST_SMS_LOG_" + OLD.getYear()}};
		try {
			for (String[] c : cases) {
				AgentEnv.set("LOGMOVE.FORMAT", c[0]);
				insert("TEST_SMS_SEND", c[1], "2", OLD);
				ShortMoveLogDAO dao = new ShortMoveLogDAO();
				dao.logMove();
				dao.logMove();
				dao.close();
				// Format one gives the single table TEST_SMS_LOG, and yyyy gives one table per
				// year.
				assertEquals(c[2], where(c[1]));
			}
		} finally {
			// Restores the monthly format the other tests expect, even when an assertion fails.
			AgentEnv.set("LOGMOVE.FORMAT", "yyyyMM");
		}
	}

	@Test
	void recordLifeOutside28To48IsRefused() throws Exception {
		// 27 and 49 sit just outside the range, a non-number has its own message, and null marks
		// 28, which must be accepted.
		String[][] cases = {{"27", "DB.RECORDLIFE INFO IS BETWEEN 28 AND 48"}, {"49", "DB.RECORDLIFE INFO IS BETWEEN 28 AND 48"},
				{"hours", "DB.RECORDLIFE INFO IS ONLY NUMBER"}, {"28", null}};
		try {
			for (String[] c : cases) {
				AgentEnv.set("DB.RECORDLIFE", c[0]);
				if (c[1] == null) {
					new ShortMoveLogDAO().close();
				} else {
					assertEquals(c[1], assertThrows(Exception.class, ShortMoveLogDAO::new).getMessage());
				}
			}
		} finally {
			// 48 is the setting the other tests rely on.
			AgentEnv.set("DB.RECORDLIFE", "48");
		}
	}
}
