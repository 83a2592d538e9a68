/*
 * Boots a JVM from the boot jar with ServiceLauncherThread as its second phase, making it a
 * service launcher on K3PORT 5201 with JMX on 8287. The test drives that launcher with Service
 * objects and raw encoded commands, and checks the results through the record file. Stopping a
 * loadjvm service must end the launcher JVM with status 0.
 */
package com.briberia.executive.service;

import static com.briberia.executive.ExecutiveProcess.record;
import static com.briberia.executive.ExecutiveProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briberia.executive.ExecutiveProcess;
import com.briberia.executive.RecordingService;
import com.briberia.executive.service.util.Attribute;
import com.briberia.executive.service.util.EncodeDecode;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

/**
 * A service JVM started as the executive starts one, commanded over its port by Service.
 */
public class ServiceLauncherTest {

	private static Service service(String name, String type, String className) {
		// Every definition uses 5201 as its JVM reference, so each Service built here talks to the
		// single launcher the test starts; the name doubles as the first start parameter, which
		// RecordingService keeps.
		ServiceDefinition def = new ServiceDefinition();
		def.setName(name);
		def.setType(type);
		def.setEnabled(true);
		def.setJvmReference("5201");
		def.setClassName(className);
		def.setClassPath("target/test-classes");
		def.setStartParameters(new String[] { name });
		// a property without a value, as -Dtest.flag gives one
		def.setSystemProperties(new String[] { "test.flag" });
		return new Service(def);
	}

	/** Sends a command of attributes to the launcher on 5201. @return its one-byte answer, -1 for none */
	private static int send(Attribute... command) throws Exception {
		// Only the bytes up to the buffer's position, the part encode filled, are written; a
		// launcher that neither answers nor closes makes read throw after the 10 s timeout.
		EncodeDecode enc = new EncodeDecode();
		enc.encode((Object[]) command);
		ByteBuffer buf = enc.getBuf();
		try (Socket socket = new Socket(InetAddress.getByName("localhost"), 5201)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(buf.array(), 0, buf.position());
			return socket.getInputStream().read();
		}
	}

	@Test
	public void serviceJvmAttachesServicesAndEndsOnKill() throws Exception {
		ExecutiveProcess.WORK.mkdirs();
		ExecutiveProcess.RECORD.delete();
		// CLASSPATH gives ExecutiveBoot the executive's class path, and BOOT_PHASE2_CLASS names
		// the class it runs next.
		Process jvm = new ProcessBuilder("java", "--add-exports=java.rmi/sun.rmi.server=ALL-UNNAMED",
				"-cp", "target/executive-1.0-boot.jar",
				"-Dcom.briberia.executive.CLASSPATH=" + ExecutiveProcess.classPath(),
				"-Dcom.briberia.executive.BOOT_PHASE2_CLASS=com.briberia.executive.service.ServiceLauncherThread",
				"-Dcom.briberia.executive.K3PORT=5201", "-Dcom.briberia.executive.JMXPORT=8287",
				"-Dtest.record=" + ExecutiveProcess.RECORD.getAbsolutePath(),
				"com.briberia.executive.ExecutiveBoot").inheritIO().start();
		try {
			Service attached = service("Attached", "loadclass", RecordingService.class.getName());
			// Extra arguments follow the definition's parameter, giving "start Attached extra" in
			// the record.
			attached.start(new String[] { "extra" });
			assertTrue(attached.isRunning());
			assertTrue(record().contains("start Attached extra"));
			// A connection on the card address must be refused, so reaching the port fails the
			// test.
			try (Socket outside = new Socket("10.9.0.1", 5201)) {
				fail("the launcher answers on the card's address");
			} catch (ConnectException e) {
			}
			// a command that fails leaves the launcher serving; a start without system properties sets none
			assertEquals(-1, send(new Attribute("command", "status"), new Attribute("id", Short.valueOf((short) 1))));
			assertEquals(1, send(new Attribute("command", "start"), new Attribute("servicename", "Bare"), new Attribute("id", "Bare"),
					new Attribute("classname", RecordingService.class.getName()), new Attribute("classpath", "target/test-classes"),
					new Attribute("startparameters", new Object[] { "Bare" })));
			assertEquals(1, attached.getServiceStatus("5201", InetAddress.getByName("localhost")));

			attached.reload(new String[] { "again" });
			waitFor(() -> record().contains("reload Attached again"));
			attached.stop();
			// Polled until the status reads 0, because the stop may not have finished when stop
			// returns.
			waitFor(() -> attached.getServiceStatus("5201", InetAddress.getByName("localhost")) == 0);
			assertTrue(record().contains("stop Attached"));

			Service missing = service("Missing", "loadclass", "com.briberia.executive.NoSuchService");
			// A class that cannot be loaded leaves the service not running, and start does not
			// throw.
			missing.start();
			assertFalse(missing.isRunning());

			try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:8287/jmxrmi"))) {
				assertTrue(jmx.getMBeanServerConnection().isRegistered(new ObjectName("java.lang:type=Runtime")));
			}

			Service launcher = service("Launcher", "loadjvm", "com.briberia.executive.ExecutiveBoot");
			// Marked as running without being started, so stop sends its command to the launcher
			// already running on 5201, which then exits.
			launcher.setState(Service.RUNNING_STATE);
			launcher.stop();
			assertEquals(0, jvm.waitFor());
		} finally {
			// A forced kill in finally has no effect on a JVM that has already exited.
			jvm.destroyForcibly();
		}
	}
}
