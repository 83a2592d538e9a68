package com.briberia.executive.service.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briberia.executive.Executive;
import com.briberia.executive.ExecutiveProcess;

import org.junit.Test;

public class IPAliasingServiceTest {

	private static String eth0() throws Exception {
		// readAllBytes reads until the command closes its output, so the whole listing is
		// returned.
		return new String(Runtime.getRuntime().exec("ip -4 addr show dev eth0").getInputStream().readAllBytes());
	}

	@Test
	public void machineAddressIsAliasedOnEth0UntilStopped() throws Exception {
		try (ExecutiveProcess card = new ExecutiveProcess("-Dcom.briberia.executive.development=false",
				"-Dcom.briberia.executive.jmxurl=" + Executive.DEFAULT_JMX_URL)) {
			// (?s) lets .* run across lines; the output is the assertion message, so a failure
			// shows the listing.
			assertTrue(eth0(), eth0().matches("(?s).*inet 10\\.9\\.0\\.100/24 .* eth0:0\n.*"));
			card.executive.stopService("IPAliasing", "", "");
			assertFalse(eth0().contains("10.9.0.100"));
		}
	}
}
