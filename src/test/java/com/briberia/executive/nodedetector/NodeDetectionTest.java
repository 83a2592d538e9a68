/*
 * Starts a FrameExecutive in this JVM with node detection on, then registers a recording master
 * observer and a JMX notification listener. It follows one simulated card through discovery and
 * loss. The card is a thread sending multicast beacons from an extra address that ip adds to eth0,
 * and interrupting that thread stops the beacons. Each step is checked three ways: through the
 * observer's events, through the executive's address lookup by slot, and through a JMX
 * notification.
 */
package com.briberia.executive.nodedetector;

import static com.briberia.executive.nodedetector.RecordingObserver.beacons;
import static com.briberia.executive.nodedetector.RecordingObserver.ip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.briberia.executive.ExecutiveManagementMBean;
import com.briberia.executive.FrameExecutive;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

/**
 * Node detection as the executive joins it, on the eth0 of bin/test's namespace (10.9.0.1); a
 * second address on eth0 stands for another card of the frame.
 */
public class NodeDetectionTest {

	@Test
	public void cardsOfTheFrameAreFoundByMulticastBeacons() throws Exception {
		System.setProperty("com.briberia.executive.KXSYSTEM_CONFIG_FILE", "src/test/resources/kxsystem.xml");
		// no service list: no services to start
		System.setProperty("com.briberia.executive.FRAME_CONFIGURATION_FILE", "no-services.xml");
		System.setProperty("com.briberia.executive.NodeDetection", "true");
		System.setProperty("com.briberia.executive.slotnumber", "2");
		System.setProperty("com.briberia.executive.K3PORT", "5301");
		System.setProperty("com.briberia.executive.JMXPORT", "8386");
		System.setProperty("com.briberia.executive.nodeset.allowedmissingkeepalives", "2");
		FrameExecutive executive = (FrameExecutive) FrameExecutive.getInstance();
		RecordingObserver observer = new RecordingObserver();
		BlockingQueue<Notification> notifications = new LinkedBlockingQueue<Notification>();
		try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:8386/jmxrmi"))) {
			jmx.getMBeanServerConnection().addNotificationListener(new ObjectName(ExecutiveManagementMBean.MBEAN_NAME),
					(notification, handback) -> notifications.add(notification), null, null);

			// Registration at once reports this card under logical slot 12, which is hard slot 2
			// plus the observer's offset of 10; getOurSlot then returns that logical slot.
			executive.registerMasterObserver(observer);
			assertEquals("add 10.9.0.1 12", observer.events.poll());
			assertEquals(12, JMX.newMBeanProxy(jmx.getMBeanServerConnection(), new ObjectName(ExecutiveManagementMBean.MBEAN_NAME),
					ExecutiveManagementMBean.class).getOurSlot());
			// poll returns null after 10 s without a notification, and getType then fails the test
			// with a NullPointerException.
			assertEquals("nodeChanged", notifications.poll(10, TimeUnit.SECONDS).getType());

			ip("addr add 10.9.0.2/24 dev eth0");
			// The remote card appears with slot 5, the slot carried in its beacon, and the
			// executive looks it up by that slot.
			Thread card = beacons("10.9.0.2", new InetSocketAddress("230.8.8.8", 7572), 5);
			assertEquals("add 10.9.0.2 5", observer.events.poll(10, TimeUnit.SECONDS));
			assertEquals(InetAddress.getByName("10.9.0.2"), executive.getInetAddress(5));
			assertEquals(2, executive.getInetAddresses().length);
			assertEquals("nodeChanged", notifications.poll(10, TimeUnit.SECONDS).getType());

			card.interrupt();
			// allowedmissingkeepalives is 2, so the card is removed once its beacons stop.
			assertEquals("remove 10.9.0.2 5", observer.events.poll(10, TimeUnit.SECONDS));
			assertNull(executive.getInetAddress(5));
			assertEquals(Arrays.asList(InetAddress.getByName("10.9.0.1")), Arrays.asList(executive.getInetAddresses()));
			assertNotNull(notifications.poll(10, TimeUnit.SECONDS));
		} finally {
			// Runs even when an assertion fails, so the extra address does not stay on eth0 for
			// later tests.
			ip("addr del 10.9.0.2/24 dev eth0");
		}
	}
}
