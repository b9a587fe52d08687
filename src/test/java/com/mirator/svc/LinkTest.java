/*
 * Tests link checks on live SMS links and how a dead MMS link ends its run. The bound SMS pair
 * sits idle past 30 s, then each side sends a check that the gateway must record. Meanwhile an MMS
 * deliverer aimed at a peer that closes right after bind must log one stop and then reconnect.
 */
package com.mirator.svc;

import static com.mirator.svc.AgentEnv.GATEWAY;
import static com.mirator.svc.AgentEnv.log;
import static com.mirator.svc.AgentEnv.bound;
import static com.mirator.svc.AgentEnv.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** After 30 s of quiet a link check goes out; a dead link ends the run and the service reconnects. */
class LinkTest {

	@Test
	void linkChecksAreAnsweredAndADeadLinkEndsTheRun() throws Exception {
		AgentEnv.init();
		AgentEnv.FakePeer deadPeer = new AgentEnv.FakePeer();
		deadPeer.closeAfterBind = true;
		AgentEnv.set("MMS.DELIVER.PORT", String.valueOf(deadPeer.port));
		AgentEnv.set("AGENT.MMS.USE", "1");
		MMSDeliver dead = new MMSDeliver();
		dead.setName("MMS_DELIVER");
		dead.checkRun();
		dead.Start();
		waitFor(10, () -> deadPeer.connections.get() == 1);

		SMSDeliver deliver = bound(SMSDeliver.class, "SMS_DELIVER");
		SMSReporter reporter = bound(SMSReporter.class, "SMS_REPORTER");
		// 30.5 s is just past the 30 s of quiet, so the link checks below are due.
		Thread.sleep(30500);

		deliver.doLinkCheck();
		assertTrue(log("SMS_DELIVER").contains("LINK CHECK IS COMPLETE"));
		reporter.doLinkCheck();
		reporter.doRecvPacket();
		reporter.doLinkCheck();
		assertTrue(log("SMS_REPORTER").contains("LINK CHECK IS COMPLETE"));
		assertTrue(GATEWAY.events.contains("LINK CHECK SMS DELIVER"));
		assertTrue(GATEWAY.events.contains("LINK CHECK SMS REPORT"));

		// A second connection on the peer shows that the service saw the closed socket, ended its
		// run once and connected again.
		waitFor(25, () -> deadPeer.connections.get() == 2);
		assertTrue(log("MMS_DELIVER").contains("SOCKET IS CLOSED"));
		assertEquals(1, AgentEnv.count(log("MMS_DELIVER"), "Service Stoped."));
		dead.stopThread();
	}
}
