/*
 * Records master-observer callbacks as strings in an unbounded blocking queue that tests poll with
 * timeouts. It offers two helpers: ip runs the ip command and asserts that it succeeds, and
 * beacons starts a thread that keeps sending one initialized beacon. mapLogicalSlotToHard undoes
 * mapHardSlotToLogical, so 12 maps back to 2.
 */
package com.briberia.executive.nodedetector;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A master observer that queues what it is told, "add ADDRESS SLOT" and "remove ADDRESS SLOT", and
 * maps hard slot h to logical slot h + 10; with the tools of the node detection tests.
 */
public class RecordingObserver implements MasterObserver {
	/** the machine address of the test configuration, 10.9.0.100, as a frame reference id */
	public static final int FRAME_REFERENCE = 0x0a090064;

	/**
	 * A blocking queue lets a test wait, through poll with a timeout, for a callback that has not
	 * happened yet.
	 */
	public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	public void addNode(InetAddress inetAddress, int slotNumber) {
		events.add("add " + inetAddress.getHostAddress() + " " + slotNumber);
	}

	public void removeNode(InetAddress inetAddress, int slotNumber) {
		events.add("remove " + inetAddress.getHostAddress() + " " + slotNumber);
	}

	public int mapHardSlotToLogical(int hardSlot) {
		return hardSlot + 10;
	}

	public int mapLogicalSlotToHard(int logicalSlot) {
		return logicalSlot - 10;
	}

	/** Runs ip with the arguments given, in bin/test's namespace. */
	public static void ip(String arguments) throws Exception {
		// exec splits the argument string on spaces; any non-zero exit status fails the test.
		assertEquals(0, Runtime.getRuntime().exec("ip " + arguments).waitFor());
	}

	/** Sends the beacon of a card of this frame in slot, from address to to, every 200 ms until interrupted. */
	public static Thread beacons(String address, InetSocketAddress to, int slot) {
		Thread card = new Thread(() -> {
			// The socket is bound to the given address, so beacons leave from it and receivers see
			// that address as the sender.
			try (DatagramSocket socket = new MulticastSocket(new InetSocketAddress(address, 0))) {
				BeaconPacket beacon = new BeaconPacket(to.getAddress(), to.getPort());
				beacon.initialize(FRAME_REFERENCE, slot);
				// An interrupt during sleep ends the loop through the InterruptedException catch;
				// any other failure is rethrown on this thread, not on the test's.
				while (!Thread.interrupted()) {
					socket.send(beacon.getDatagram());
					Thread.sleep(200);
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		card.start();
		return card;
	}
}
