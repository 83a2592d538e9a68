/*
 * Opens a JMX agent in this JVM through jcmd, shows one AlertPopupServer here and a second in its
 * own JVM, and drives both with separate PopupClient processes whose exit status is checked. The
 * text on screen is read from the first component of the local frame's content pane. popup and
 * client are shared with PopupKillTest.
 */
package com.briberia.executive.alerts;

import static org.junit.Assert.assertEquals;

import com.briberia.executive.ExecutiveProcess;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.junit.Test;

/**
 * Popups on the Xvfb display of bin/test: one in this JVM, served on 8082 by the JDK's JMX agent,
 * the other in a JVM of its own on 8083, as the README starts them.
 */
public class PopupTest {

	/** A popup JVM on head, with the JDK's JMX agent on port, once it can be reached. */
	static Process popup(int port, int head) throws Exception {
		Process popup = new ProcessBuilder("java", "-Dcom.sun.management.jmxremote.port=" + port,
				"-Dcom.sun.management.jmxremote.host=localhost", "-Dcom.sun.management.jmxremote.authenticate=false",
				"-Dcom.sun.management.jmxremote.ssl=false", "-cp", ExecutiveProcess.classPath(),
				AlertPopupServer.class.getName(), "" + head).inheritIO().start();
		// Returns only once the popup's MBean is registered, so a client started right afterwards
		// can reach it; any failure to connect counts as not ready yet.
		ExecutiveProcess.waitFor(() -> {
			try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"))) {
				return jmx.getMBeanServerConnection().isRegistered(new ObjectName(AlertPopupServerMBean.MBEAN_NAME));
			} catch (Exception e) {
				return false;
			}
		});
		return popup;
	}

	/** Runs PopupClient with arguments. @return its exit status */
	static int client(String... arguments) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", ExecutiveProcess.classPath(), PopupClient.class.getName()));
		command.addAll(Arrays.asList(arguments));
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	@Test
	public void popupShowsTheMessagesThatTheClientSends() throws Exception {
		// jcmd's ManagementAgent.start opens the JDK agent inside this JVM on 8082, without
		// authentication or SSL, matching the -D options that child popups get.
		assertEquals(0, new ProcessBuilder("jcmd", "" + ProcessHandle.current().pid(), "ManagementAgent.start", "jmxremote.port=8082",
				"jmxremote.host=localhost", "jmxremote.authenticate=false", "jmxremote.ssl=false").inheritIO().start().waitFor());
		// there is no head 5: the popup covers the default screen
		AlertPopupServer.main(new String[] { "5" });
		// The frame is looked up among every AWT frame of this JVM; get throws
		// NoSuchElementException if main created none.
		AlertPopupServer shown = (AlertPopupServer) Arrays.stream(Frame.getFrames()).filter(frame -> frame instanceof AlertPopupServer).findFirst().get();
		assertEquals(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds(),
				shown.getBounds());
		JTextPane text = (JTextPane) ((JPanel) shown.getContentPane()).getComponent(0);

		Process other = popup(8083, 0);
		try {
			assertEquals(0, client("-s", "S001", "more", "words"));
			assertEquals(0, client("-a", "S002", "-o", "text"));
			// Messages from successive client calls accumulate, separated by a blank line.
			assertEquals("Frame alarm  more words\n\nCard alarm text", text.getText());
			// An unknown option makes the client exit with 1 and leaves the text unchanged.
			assertEquals(1, client("-s", "S003", "-x"));
			assertEquals("Frame alarm  more words\n\nCard alarm text", text.getText());

			// An id that has no message text shows its lookup key after "Error code".
			shown.setMessageId("S999");
			assertEquals("Error code com.briberia.executive.alert.message.S999", text.getText());
		} finally {
			other.destroy();
		}
	}
}
