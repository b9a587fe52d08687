/*
 * Runs one ServiceRunner for the whole class and checks it in a fixed order. Services whose run
 * key is 1 start and carry a message through to its report. ShutdownService ends a service and
 * takes that instance out of the SERVICES map. Switching AGENT.SMS.USE to 0 and back stops the
 * reporter and binds it again without ending its thread. A separate process checks the message
 * given when an argument is missing.
 */
package com.mirator.svc;

import static com.mirator.svc.AgentEnv.GATEWAY;
import static com.mirator.svc.AgentEnv.log;
import static com.mirator.svc.AgentEnv.row;
import static com.mirator.svc.AgentEnv.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Start, live settings and shutdown, through one running ServiceRunner. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceRunnerTest {

	@BeforeAll
	static void startAgent() throws Exception {
		AgentEnv.init();
		AgentEnv.set("AGENT.SMS.USE", "1");
		// Only the SMS run key is set to 1 before start, and the test below asserts that
		// MMS_DELIVER never connects.
		new ServiceRunner(AgentEnv.PROPS.toString(), AgentEnv.ROOT.toString()).start();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Service> services() throws Exception {
		// Reads the private static SERVICES map, keyed by service name, by reflection.
		Field field = ServiceRunner.class.getDeclaredField("SERVICES");
		field.setAccessible(true);
		return (Map<String, Service>) field.get(null);
	}

	@Test
	@Order(1)
	void startsTheServicesWhoseRunKeyIsOne() throws Exception {
		waitFor(30, () -> AgentEnv.tableExists("TEST_SMS_SEND"));
		AgentEnv.sql("INSERT INTO TEST_SMS_SEND (MSG_ID, SEND_PHONE, RECV_PHONE, MESSAGE) VALUES ('RUN1', '0212345678', '01012345678', 'hello')");
		// 2|0 means state 2 and status 0, written once the report has come back.
		waitFor(30, () -> "2|0".equals(row("SELECT SEND_STATE, SEND_STATUS FROM TEST_SMS_SEND WHERE MSG_ID = 'RUN1'")));
		assertTrue(GATEWAY.events.contains("DELIVER SMS [MSGID : RUN1][RECEIVER : 01012345678][TYPE : 1]"));
		assertTrue(log("SMS_DELIVER").contains("BIND OK"));
		assertTrue(log("SMS_REPORTER").contains("[MSGID : RUN1]"));
		assertFalse(log("MMS_DELIVER").contains("CONNECTING"));
		assertTrue(services().containsKey("SMS_REPORTER"));
	}

	@Test
	@Order(2)
	void shutdownServiceKillsTheServiceAndUnregistersIt() throws Exception {
		Service deliver = services().get("SMS_DELIVER");
		// Called through run(), so the shutdown happens on this thread before the join.
		new ShutdownService(deliver).run();
		deliver.join(5000);
		assertFalse(deliver.isAlive());
		assertTrue(log("SMS_DELIVER").contains("Service Killed."));
		assertTrue(log("SMS_DELIVER").contains("DATABASE CONNECTION IS DISCONNECTED"));
		waitFor(5, () -> GATEWAY.events.contains("CONNECTION CLOSED SMS DELIVER"));
		// The map must no longer hold this instance under SMS_DELIVER.
		assertNotSame(deliver, services().get("SMS_DELIVER"));
	}

	@Test
	@Order(3)
	void runKeyZeroStopsTheServiceAndOneStartsItAgain() throws Exception {
		Service reporter = services().get("SMS_REPORTER");
		AgentEnv.set("AGENT.SMS.USE", "0");
		waitFor(30, () -> GATEWAY.events.contains("CONNECTION CLOSED SMS REPORT"));
		assertTrue(log("SMS_REPORTER").contains("Service Stoped."));
		// The thread outlives the stop; the same thread is expected to bind again below.
		assertTrue(reporter.isAlive());

		AgentEnv.set("AGENT.SMS.USE", "1");
		// A second BIND OK in the reporter's log shows the rebind; the wait of up to 40 s leaves
		// time for it.
		waitFor(40, () -> AgentEnv.count(log("SMS_REPORTER"), "BIND OK") == 2);
		assertTrue(reporter.isAlive());
	}

	@Test
	void withoutBothArgumentsItSaysSo() throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"com.mirator.svc.ServiceRunner", "only-one").redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		// With a single argument the runner must exit with status 255 and print only this line.
		assertEquals(255, process.waitFor());
		assertEquals("PARAMETER IS MISSING", out.trim());
	}
}
