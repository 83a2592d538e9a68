/*
 * Starts a FrameExecutive inside this JVM from system properties (configuration files, slot, frame
 * and ports), then reads its identity, network settings and reports through a JMX proxy on the
 * configured port. Every property is set before getInstance, so the executive that call creates
 * sees them. updateMachineConfiguration is then expected to write the given properties, one
 * key=value line each in array order, to the file named by KXSYSTEM_PROPERTIES_FILE, and to write
 * nothing once that property is cleared.
 */
package com.briberia.executive;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briberia.executive.service.util.Property;

import java.io.File;
import java.nio.file.Files;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

/**
 * The facts and reports of an executive in this JVM, not on a development system, whose machine
 * configuration holds a machine address alone, read over JMX.
 */
public class ExecutiveFactsTest {

	@Test
	public void factsReportsAndMachineConfigurationOverJmx() throws Exception {
		File written = new File(ExecutiveProcess.WORK, "kxsystem-written.properties");
		ExecutiveProcess.WORK.mkdirs();
		// Deleted first, so the later line-by-line comparison sees only what this run writes.
		written.delete();
		System.setProperty("com.briberia.executive.KXSYSTEM_CONFIG_FILE", "src/test/resources/bare.xml");
		System.setProperty("com.briberia.executive.KXSYSTEM_PROPERTIES_FILE", written.getPath());
		// no service list: no services to start
		System.setProperty("com.briberia.executive.FRAME_CONFIGURATION_FILE", "no-services.xml");
		System.setProperty("com.briberia.executive.slotnumber", "3");
		System.setProperty("com.briberia.executive.framenumber", "4");
		System.setProperty("com.briberia.executive.K3PORT", "5401");
		System.setProperty("com.briberia.executive.JMXPORT", "8486");
		FrameExecutive.getInstance();
		// Port 8486 is the JMXPORT set above; try-with-resources closes the connector when the
		// checks end.
		try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:8486/jmxrmi"))) {
			ExecutiveManagementMBean executive = JMX.newMBeanProxy(jmx.getMBeanServerConnection(),
					new ObjectName(ExecutiveManagementMBean.MBEAN_NAME), ExecutiveManagementMBean.class);
			assertEquals(4, executive.getOurFrameID());
			// no master observer: the hard slot
			assertEquals(3, executive.getOurSlot());
			assertEquals("k3frame4", executive.getUniqueLocalHostName());
			assertEquals("10.9.0.100", executive.getMachineAddress());
			assertEquals("255.255.0.0", executive.getMachineNetMask());
			// from the last eight characters of the machine address, ".9.0.100"
			assertEquals("S9-0-100", executive.getSystemName());
			assertTrue(executive.getSystemPropertiesReport().contains("\ncom.briberia.executive.systemname=S9-0-100\n"));
			// Only the first line of the host's dmesg output is compared, because the kernel log
			// can grow between the two reads.
			String dmesg = new String(Runtime.getRuntime().exec("dmesg").getInputStream().readAllBytes());
			String report = executive.getDMesgReport();
			assertTrue(report.startsWith(dmesg.substring(0, dmesg.indexOf('\n'))));
			assertTrue(report.endsWith("\nsyserr:\n"));

			Property[] configuration = { new Property("IPAddress.machine.vroom", "10.9.0.7"), new Property("IPAddress.netmask", "255.0.0.0") };
			executive.updateMachineConfiguration(configuration);
			assertEquals(asList("IPAddress.machine.vroom=10.9.0.7", "IPAddress.netmask=255.0.0.0"), Files.readAllLines(written.toPath()));
			// With the file gone and the property cleared, a second update with the same
			// properties must not recreate the file.
			written.delete();
			System.clearProperty("com.briberia.executive.KXSYSTEM_PROPERTIES_FILE");
			executive.updateMachineConfiguration(configuration);
			assertFalse(written.exists());
		}
	}
}
