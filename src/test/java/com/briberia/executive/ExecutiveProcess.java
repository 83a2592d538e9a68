/*
 * Runs bin/executive as a child process with the test configuration and a record file path, and
 * merges its stdout and stderr. A reader thread copies every output line into an in-memory buffer
 * and into executive.log under WORK. The constructor blocks until that output contains
 * "Application started" or the process dies, then connects to the default JMX URL and builds a
 * proxy of ExecutiveManagementMBean that can also emit notifications. close undoes this in reverse
 * order: the connector first, then the process, then every descendant it had.
 */
package com.briberia.executive;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The executive started by bin/executive in a child process, with the test configuration of
 * src/test/resources and the options given, and reached over JMX once it has started.
 */
public class ExecutiveProcess implements AutoCloseable {
	public static final File WORK = new File("target/test-work");
	public static final File RECORD = new File(WORK, "record");

	private final Process process;
	/**
	 * StringBuffer, because the reader thread appends while the constructor's waitFor reads it
	 * from the test thread.
	 */
	private final StringBuffer output = new StringBuffer();
	private final JMXConnector connector;
	public final MBeanServerConnection connection;
	public final ExecutiveManagementMBean executive;

	public ExecutiveProcess(String... options) throws Exception {
		WORK.mkdirs();
		// Deleted so that record() reflects only this executive; RecordingService appends to the
		// file.
		RECORD.delete();
		List<String> command = new ArrayList<String>(Arrays.asList("bin/executive",
				"-Dcom.briberia.executive.KXSYSTEM_CONFIG_FILE=src/test/resources/kxsystem.xml",
				"-Dcom.briberia.executive.FRAME_CONFIGURATION_FILE=src/test/resources/frame.xml",
				"-Dtest.record=" + RECORD.getAbsolutePath()));
		command.addAll(Arrays.asList(options));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Opened in append mode, so the log accumulates across executives started by different
		// tests.
		Writer log = new FileWriter(new File(WORK, "executive.log"), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					output.append(line).append('\n');
					log.write(line + "\n");
					log.flush();
				}
				log.close();
			} catch (IOException e) {
			}
		});
		// A daemon thread cannot keep the test JVM alive while it is blocked on a stream that is
		// still open; it closes the log only when the stream ends.
		reader.setDaemon(true);
		reader.start();
		waitFor(() -> output.indexOf("Application started") >= 0 || !process.isAlive());
		// The wait also ends when the process exits, so this separates a failed start and puts the
		// collected output in the failure message.
		if (!process.isAlive()) {
			fail("the executive did not start:\n" + output);
		}
		connector = JMXConnectorFactory.connect(new JMXServiceURL(Executive.DEFAULT_JMX_URL));
		connection = connector.getMBeanServerConnection();
		executive = JMX.newMBeanProxy(connection, new ObjectName(ExecutiveManagementMBean.MBEAN_NAME),
				ExecutiveManagementMBean.class, true);
	}

	/** The class path that bin/executive gives ExecutiveBoot: the main jar and its dependencies. */
	public static String classPath() {
		StringBuilder classPath = new StringBuilder(new File("target/executive-1.0.jar").getAbsolutePath());
		for (File jar : new File("target/lib").listFiles()) {
			classPath.append(File.pathSeparator).append(jar.getAbsolutePath());
		}
		return classPath.toString();
	}

	/** What the RecordingServices have written so far. */
	public static List<String> record() throws IOException {
		return RECORD.exists() ? Files.readAllLines(RECORD.toPath()) : new ArrayList<String>();
	}

	/** The process of the service JVM whose launcher listens on port. */
	public ProcessHandle serviceJVM(int port) {
		// A process whose command line is unavailable counts as an empty string and never matches;
		// the result is null when no descendant matches.
		return process.descendants().filter(p -> p.info().commandLine().orElse("").contains("K3PORT=" + port))
				.findFirst().orElse(null);
	}

	/** Waits up to 60 s for condition. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms; once the deadline passes, assertTrue fails the test instead of
		// returning.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Ends the executive as the system does, and whatever it left running. */
	public void close() throws Exception {
		connector.close();
		// Descendants are collected before destroy, because after the executive exits they can no
		// longer be reached through process.descendants().
		List<ProcessHandle> children = new ArrayList<ProcessHandle>();
		process.descendants().forEach(children::add);
		process.destroy();
		// Allows up to 60 s for a normal exit before a forced kill; the descendants collected
		// earlier are force-killed in either case.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		for (ProcessHandle child : children) {
			child.destroyForcibly();
		}
	}
}
