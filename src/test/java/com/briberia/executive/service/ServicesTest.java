/*
 * Each test starts its own executive through ExecutiveProcess in try-with-resources, so every test
 * begins from a fresh startup and the process is closed even when an assertion fails. The tests
 * drive it through the proxy card.executive and, for MBean attributes, through card.connection.
 * They check results in the lines that record() returns, where service starts, stops and reloads
 * show up in the order they happened. Other parts are observed from outside: a crashed JVM, the
 * system properties seen over JMX on port 8187, a properties path under user.home, and a
 * TomcatManager on port 8080.
 */
package com.briberia.executive.service;

import static com.briberia.executive.ExecutiveProcess.record;
import static com.briberia.executive.ExecutiveProcess.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briberia.commons.lang.ServiceException;
import com.briberia.executive.ExecutiveManagementMBean;
import com.briberia.executive.ExecutiveProcess;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.management.ObjectName;
import javax.management.Query;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import tomcat.TomcatManager;

/**
 * The node and frame services of src/test/resources/services.xml, in an executive started by
 * bin/executive and driven over JMX.
 */
public class ServicesTest {

	/**
	 * Keeps only the "start NAME" lines of the record, in record order, so callers can compare
	 * start order or count how often one service started.
	 */
	private static List<String> starts() throws Exception {
		return record().stream().filter(line -> line.startsWith("start ")).collect(Collectors.toList());
	}

	@Test
	public void nodeServicesStartInOrderAfterTheirDependencies() throws Exception {
		try (ExecutiveProcess card = new ExecutiveProcess()) {
			// Second depends on Third, which comes later in order
			assertEquals(asList("start First", "start Third", "start Second", "start Remote", "start Watcher"), starts());
			// isRunning throws ServiceException for an unknown name (see below), so these four
			// calls returning false show that the names are known but not running after startup.
			assertFalse(card.executive.isRunning("Broken", "", ""));
			assertFalse(card.executive.isRunning("NeedsBroken", "", ""));
			assertFalse(card.executive.isRunning("LoopA", "", ""));
			assertFalse(card.executive.isRunning("LoopB", "", ""));
		}
	}

	@Test
	public void servicesAreControlledOverJmx() throws Exception {
		try (ExecutiveProcess card = new ExecutiveProcess()) {
			ExecutiveManagementMBean executive = card.executive;
			// Later is not among the services started at startup, so here it runs only because of
			// this call.
			executive.startService("Later", "", "");
			assertTrue(executive.isRunning("Later", "", ""));
			executive.stopService("Later", "", "");
			assertFalse(executive.isRunning("Later", "", ""));
			// fail() is reached only if isRunning returns normally for a name the executive does
			// not know.
			try {
				executive.isRunning("Unknown", "", "");
				fail();
			} catch (ServiceException e) {
			}

			executive.reloadService("Remote", "", "", new String[] { "again" });
			// The record line is polled with waitFor rather than checked at once, so the test
			// doesn't rely on the reload having finished when reloadService returns.
			waitFor(() -> record().contains("reload Remote again"));
			// Finds Remote's MBean by its Name attribute among all MBeans of the domain; if none
			// matches, next() throws and the test fails here. The same ObjectName is queried again
			// after the stop below.
			ObjectName remote = card.connection.queryNames(new ObjectName("com.briberia.executive.service:*"),
					Query.eq(Query.attr("Name"), Query.value("Remote"))).iterator().next();
			assertEquals("RUNNING_STATE", card.connection.getAttribute(remote, "StateToString"));

			// the JVM's dependents stop first, while it still runs
			executive.stopService("ServiceJVM", "", "");
			// Checked without waitFor, so stopService is expected to return only after Remote's
			// stop has been recorded.
			assertTrue(record().contains("stop Remote"));
			assertFalse(executive.isRunning("ServiceJVM", "", ""));
			// Remote's MBean is still registered after the stop, and now reports HALTED_STATE.
			assertEquals("HALTED_STATE", card.connection.getAttribute(remote, "StateToString"));

			// "5101" is the same value passed to serviceJVM and used in executive.5101.properties
			// in the other tests; starting it is expected to bring up ServiceJVM and its dependent
			// Remote.
			executive.startServices("5101");
			assertTrue(executive.isRunning("ServiceJVM", "", ""));
			assertTrue(executive.isRunning("Remote", "", ""));
			// Two starts of Remote: one at startup and one from startServices; the reload adds a
			// "reload" line, not a "start" line.
			assertEquals(2, starts().stream().filter("start Remote"::equals).count());
			executive.stopServices("5101");
			assertFalse(executive.isRunning("Remote", "", ""));
			assertFalse(executive.isRunning("ServiceJVM", "", ""));
		}
	}

	@Test
	public void crashedServiceJvmIsStartedAgain() throws Exception {
		File jvmError = new File(ExecutiveProcess.WORK, "jvm-error");
		// Deleted first so that the file's existence later can only come from this run; delete()
		// just returns false when there is nothing to delete.
		jvmError.delete();
		try (ExecutiveProcess card = new ExecutiveProcess()) {
			ProcessHandle crashed = card.serviceJVM(5101);
			// Kills the service JVM's process without letting it shut down on its own.
			crashed.destroyForcibly();
			waitFor(() -> record().contains("executed"));
			assertTrue(jvmError.exists());
			List<String> record = record();
			// The last four record lines: Remote is started again, Watcher is stopped and started,
			// and "executed" comes last.
			assertEquals(asList("start Remote", "stop Watcher", "start Watcher", "executed"),
					record.subList(record.size() - 4, record.size()));
			assertTrue(card.executive.isRunning("ServiceJVM", "", ""));
			// A different pid shows that a new process was started.
			assertNotEquals(crashed.pid(), card.serviceJVM(5101).pid());
		}
	}

	@Test
	public void serviceJvmGetsTheExecutivesProperties() throws Exception {
		// the system name given as a property wins over the configured one
		try (ExecutiveProcess card = new ExecutiveProcess("-Dcom.briberia.executive.slotnumber=3", "-Dcom.briberia.executive.systemname=PROPCARD");
				JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:8187/jmxrmi"))) {
			// Reads the system properties of the JVM that serves JMX on localhost:8187 through its
			// RuntimeMXBean.
			Map<String, String> properties = ManagementFactory.newPlatformMXBeanProxy(jmx.getMBeanServerConnection(),
					ManagementFactory.RUNTIME_MXBEAN_NAME, RuntimeMXBean.class).getSystemProperties();
			assertEquals("PROPCARD", properties.get("com.briberia.executive.systemname"));
			assertEquals("3", properties.get("com.briberia.executive.slotnumber"));
			// hardslotnumber is not passed on the command line, yet it is expected to equal the
			// given slotnumber, 3.
			assertEquals("3", properties.get("com.briberia.executive.hardslotnumber"));
			assertEquals("10.9.0.1", properties.get("com.briberia.executive.localaddress"));
			// The machine address property must match the address the executive itself reports.
			assertEquals(card.executive.getMachineInetAddress().getHostAddress(), properties.get("com.briberia.executive.machine.inetaddress"));
			assertEquals("false", properties.get("com.briberia.executive.nomaster"));
			assertEquals("2", properties.get("com.briberia.monako.konnector.FrameModelId"));
			assertTrue(properties.get("com.briberia.adapters.vroom.jmxurl").startsWith("service:jmx:rmi:///jndi/rmi://"));
		}
	}

	@Test
	public void unreadableServiceJvmPropertiesFileHaltsTheJvmUntilRemoved() throws Exception {
		File home = new File(ExecutiveProcess.WORK, "home");
		// a folder: it exists but can't be read as properties
		File properties = new File(home, "executive.5101.properties");
		// Creates home as well, so user.home below points at an existing folder.
		properties.mkdirs();
		try (ExecutiveProcess card = new ExecutiveProcess("-Duser.home=" + home.getAbsolutePath())) {
			// With the unreadable path present, neither ServiceJVM nor its dependent Remote is
			// expected to be running after startup.
			assertFalse(card.executive.isRunning("ServiceJVM", "", ""));
			assertFalse(card.executive.isRunning("Remote", "", ""));
			// The folder is empty, so delete() succeeds; a start is then expected to work without
			// restarting the executive.
			properties.delete();
			card.executive.startService("ServiceJVM", "", "");
			assertTrue(card.executive.isRunning("ServiceJVM", "", ""));
		}
	}

	@Test
	public void webServicesAreStartedAndStoppedInTomcat() throws Exception {
		// The server answers on localhost:8080 for user manager, password secret, and knows only
		// the context /app; the executive gets the same credentials as properties.
		TomcatManager tomcat = new TomcatManager(8080, "manager", "secret", "app");
		try (ExecutiveProcess card = new ExecutiveProcess("-Dcom.briberia.executive.tomcat.user=manager",
				"-Dcom.briberia.executive.tomcat.password=secret")) {
			card.executive.startService("Web", "", "");
			assertTrue(tomcat.isRunning("/app"));
			assertTrue(card.executive.isRunning("Web", "", ""));
			card.executive.stopService("Web", "", "");
			assertFalse(tomcat.isRunning("/app"));
			assertFalse(card.executive.isRunning("Web", "", ""));

			// startService is expected not to throw here, yet WrongWeb does not end up running.
			card.executive.startService("WrongWeb", "", "");
			assertFalse(card.executive.isRunning("WrongWeb", "", ""));
		} finally {
			// Runs even when an assertion or close() throws, so port 8080 is freed for later
			// tests.
			tomcat.stop();
		}
	}
}
