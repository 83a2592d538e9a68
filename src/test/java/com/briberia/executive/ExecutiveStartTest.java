/*
 * Starts the executive through bin/executive and checks over JMX that, with the test
 * configuration, it reports the local host name as the machine address, TESTCARD as the system
 * name and the service First as running, and that its system properties put the host name into the
 * adapter JMX URL.
 */
package com.briberia.executive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class ExecutiveStartTest {

	@Test
	public void startsThroughExecutiveBootAsTheCardDoes() throws Exception {
		try (ExecutiveProcess card = new ExecutiveProcess()) {
			// development system: the local host stands for the configured machine address
			String host = InetAddress.getLocalHost().getHostName();
			assertEquals(host, card.executive.getMachineAddress());
			assertEquals("TESTCARD", card.executive.getSystemName());
			assertTrue(card.executive.isRunning("First", "", ""));
			String properties = card.executive.getSystemPropertiesReport();
			assertTrue(properties.contains("com.briberia.executive.localaddress=10.9.0.1\n"));
			assertTrue(properties.contains("com.briberia.adapters.vroom.jmxurl=service:jmx:rmi:///jndi/rmi://" + host + "/jmxrmi\n"));
		}
	}
}
