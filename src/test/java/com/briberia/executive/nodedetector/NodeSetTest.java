/*
 * Exercises the node set without an executive. It covers unicast detection between this card's
 * address and a second address on eth0, a lone multicast node set that must shut down promptly,
 * the filtering of beacons by frame and slot, and the validity checks on a received beacon. The
 * class setup fixes the machine address and the missing-keepalive limit before any node set is
 * built. beacon makes a packet of another frame by changing that property while the packet is
 * built and initialized, then restoring it.
 */
package com.briberia.executive.nodedetector;

import static com.briberia.executive.nodedetector.RecordingObserver.FRAME_REFERENCE;
import static com.briberia.executive.nodedetector.RecordingObserver.beacons;
import static com.briberia.executive.nodedetector.RecordingObserver.ip;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class NodeSetTest {
	private static InetAddress local;
	private static InetAddress other;
	private static InetAddress machine;

	@BeforeClass
	public static void frame() throws Exception {
		// the machine address that beacons carry
		System.setProperty("com.briberia.executive.machine.inetaddress", "10.9.0.100");
		System.setProperty("com.briberia.executive.nodeset.allowedmissingkeepalives", "2");
		local = InetAddress.getByName("10.9.0.1");
		other = InetAddress.getByName("10.9.0.2");
		machine = InetAddress.getByName("10.9.0.100");
	}

	private static BeaconPacket beacon(String frameAddress, int slot) throws Exception {
		System.setProperty("com.briberia.executive.machine.inetaddress", frameAddress);
		BeaconPacket beacon = new BeaconPacket(local, 0);
		beacon.initialize(FRAME_REFERENCE, slot);
		System.setProperty("com.briberia.executive.machine.inetaddress", "10.9.0.100");
		return beacon;
	}

	@Test
	public void cardsAreFoundByUnicastBeaconsToTheirAddresses() throws Exception {
		RecordingObserver observer = new RecordingObserver();
		InetAddress[] addresses = { local, other };
		NodeSetInterface nodes = NodeSetFactory.getInstance(local, machine, addresses);
		ip("addr add 10.9.0.2/24 dev eth0");
		// the port is still held, as by an instance that is shutting down
		DatagramSocket previous = new DatagramSocket(null);
		previous.setReuseAddress(true);
		previous.bind(new InetSocketAddress(7571));
		try {
			nodes.init(FRAME_REFERENCE, 2, addresses);
			// Closed only after init, so init must have coped with the port being in use.
			previous.close();
			nodes.registerObserver(observer);
			// Here the own card is reported with slot 2 exactly as given to init.
			assertEquals("add 10.9.0.1 2", observer.events.poll());

			Thread card = beacons("10.9.0.2", new InetSocketAddress(local, 7571), 5);
			assertEquals("add 10.9.0.2 5", observer.events.poll(10, TimeUnit.SECONDS));
			assertEquals(other, nodes.getInetAddress(5));
			card.interrupt();
			assertEquals("remove 10.9.0.2 5", observer.events.poll(10, TimeUnit.SECONDS));
			assertNull(nodes.getInetAddress(5));
		} finally {
			nodes.shutdown();
			ip("addr del 10.9.0.2/24 dev eth0");
		}
	}

	/**
	 * The 10 s timeout fails the test if init, the wait or shutdown hangs.
	 */
	@Test(timeout = 10000)
	public void multicastDetectionOfALoneCardShutsDown() throws Exception {
		NodeSetInterface nodes = NodeSetFactory.getInstance(local, machine, new InetAddress[0]);
		nodes.init(FRAME_REFERENCE, 2, new InetAddress[0]);
		// our own beacons come back meanwhile
		Thread.sleep(1000);
		nodes.shutdown();
	}

	@Test
	public void beaconsOfAnotherFrameOrOfOurSlotAreIgnored() throws Exception {
		RecordingObserver observer = new RecordingObserver();
		// Packets are fed straight to updateNode, so no socket or receiving thread is involved.
		NodeSet nodes = new NodeSet(local, machine) {
		};
		nodes.init(FRAME_REFERENCE, 2);
		nodes.registerObserver(observer);
		nodes.updateNode(other, true, beacon("10.9.0.3", 5));
		nodes.updateNode(other, true, beacon("10.9.0.100", 2));
		nodes.updateNode(other, true, beacon("10.9.0.100", 5));
		assertEquals(asList("add 10.9.0.1 2", "add 10.9.0.2 5"), new ArrayList<String>(observer.events));
	}

	@Test
	public void beaconIsValidOnlyWithItsLengthIdAndSignature() throws Exception {
		BeaconPacket sent = beacon("10.9.0.100", 5);
		assertEquals(FRAME_REFERENCE, sent.getFrameReferenceId());
		assertEquals("10.9.0.100", sent.getFrameIPString());
		assertEquals(5, sent.getSlotNumber());
		assertEquals(1, sent.getAge());
		assertFalse(sent.getMaster());

		BeaconPacket received = new BeaconPacket();
		DatagramPacket datagram = received.getDatagram();
		byte[] data = datagram.getData();
		// Only the first 20 bytes are copied, and with length 20 the packet is valid. Length 19 is
		// rejected, as is a change to byte 0 or to byte 4, each undone before the next check.
		System.arraycopy(sent.getDatagram().getData(), 0, data, 0, 20);
		datagram.setLength(20);
		assertTrue(received.isValid());
		datagram.setLength(19);
		assertFalse(received.isValid());
		datagram.setLength(20);
		data[0]++;
		assertFalse(received.isValid());
		data[0]--;
		data[4]++;
		assertFalse(received.isValid());
	}
}
