/*
 * Brings up an IP alias on eth0:0 using the machine address and netmask read from the executive's
 * management bean over JMX, and takes it down again on stop or at JVM exit. start connects to the
 * JMX server, reads both values, closes the connector, then checks with a script whether the alias
 * is already up. If it is, start only registers the shutdown hook. Otherwise it resolves the
 * address, optionally pings it to detect a duplicate, registers the hook, runs ifconfig and sends
 * a gratuitous ARP. On development systems both start and stop return at once.
 */
package com.briberia.executive.service.services;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.executive.Executive;
import com.briberia.executive.ExecutiveManagementMBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IPAliasingService implements Serviceable {

	private static final Log log              = LogFactory.getLog(IPAliasingService.class);

	private String frameInetAddress;

	private ExecutiveManagementMBean execMBean;

	private String                   frameNetMask;

	// this boolean indicate if we have to check if IP address is already in use
	// or not
	private boolean                  checkForDuplicate        = false;

	/**
	 * Eagerly created single instance; the private constructor leaves getInstance as the only way
	 * to reach it.
	 */
	private static Serviceable       instance                 = new IPAliasingService();

	public static Serviceable getInstance() {
		return instance;
	}

	private IPAliasingService() {
	}

	public void start(String[] startArgs) throws ServiceException {

		if (NativeInfo.isDevelopmentSystem())
			return;

		// first of all binds to the executive JMX server
		JMXServiceURL url = null;
		try {
			// The system property, when set, overrides Executive.DEFAULT_JMX_URL.
			String urls = System.getProperty("com.briberia.executive.jmxurl");
			if (urls == null)
				urls = Executive.DEFAULT_JMX_URL;
			url = new JMXServiceURL(urls);
		}
		catch (MalformedURLException e1) {
			throw new ServiceException("invalid executive JMX URL", e1);
		}

		MBeanServerConnection executiveMbsc;
		JMXConnector jmxc;

		try {
			jmxc = JMXConnectorFactory.connect(url, null);
			executiveMbsc = jmxc.getMBeanServerConnection();

			// The proxy is used only for the two reads below, which must happen before the
			// connector is closed.
			execMBean = (ExecutiveManagementMBean) MBeanUtils.getMBeanProxy(
					executiveMbsc, ExecutiveManagementMBean.MBEAN_NAME,
					ExecutiveManagementMBean.class);

		}
		catch (IOException e) {
			log.fatal("cannot connect to executive MBean server", e);
			throw new ServiceException("cannot connect to executive MBean server");
		}

		frameInetAddress = execMBean.getMachineAddress();
		frameNetMask = execMBean.getMachineNetMask();
		try {
			jmxc.close();
		}
		catch (IOException e) {
			// the values are read: nothing is lost
		}

		// we check if the ipalias is already bounded
		if (isAliasBounded(frameInetAddress)) {
			Runtime.getRuntime().addShutdownHook(
					new IPAliasingShutdownHook(this));
			return;
		}

		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(frameInetAddress);
		}
		catch (UnknownHostException e) {
			throw new ServiceException(
					"IPAliasing cannot resolve name " + frameInetAddress, e);
		}

		// Runs only when checkForDuplicate is true; it is initialised to false.
		if (checkForDuplicate) {
			// looks to see if the IP address is already used
			boolean reacheable = true;
			// we keep running this test for 5 seconds
			long end = System.currentTimeMillis() + 5000;

			// Pings repeatedly until one gets no answer or 5 seconds pass. reacheable stays true
			// only if every attempt was answered, meaning another host holds the address.
			while (reacheable & System.currentTimeMillis() < end) {
				if (!isReachable(frameInetAddress, 1000)) // if we dont receive
															// answer we quit
															// the loop
					reacheable = false;
			}

			if (reacheable) // true means that system is already using the
							// address
			{
				log
						.error("IPAliasing address "
								+ inetAddress
								+ " already in use. IPAliasing service abort");
				throw new ServiceException(
						"IPAliasing address "
								+ inetAddress
								+ " already in use. IPAliasing service abort");
			}
		}

		// Registered before the commands run, so any later JVM exit calls stop and takes eth0:0
		// down.
		Runtime.getRuntime().addShutdownHook(new IPAliasingShutdownHook(this));

		String args = "/sbin/ifconfig eth0:0 " + frameInetAddress + " netmask "
				+ frameNetMask;
		log.info("starting IPAliasing native: " + args);
		ProcessUtil.loadProcess(args, "IPAliasing");

		// then we send a gratuitous arp message on the cluster
		args = "/bin/gratarp -i eth0 -a " + frameInetAddress;
		log.info("executing gratuitous ARP command: " + args);
		ProcessUtil.loadProcess(args, "gratuitous ARP");
	}

	private boolean isAliasBounded(String frameInetAddress) {

		// A zero exit status from the script is taken to mean the alias is already up.
		return 0 == ProcessUtil.loadProcess(
				"/usr/local/k3/bin/isipalias.bash", "ifconfig test");
	}

	public void reload(String[] args) throws ServiceException {
		// not available for this one
	}

	/**
	 * Also invoked from IPAliasingShutdownHook, so it runs at JVM exit whether or not start
	 * created the alias.
	 */
	public void stop() {		
		if (NativeInfo.isDevelopmentSystem())
			return;

		String args = "/sbin/ifconfig eth0:0 down";
		log.info("starting IPAliasing native: " + args);
		ProcessUtil.loadProcess(args, "IPAliasing");
	}

	/**
	 * @param address
	 *            address to verify
	 * @param timeout
	 *            in ms
	 * @return true if we receive an answer
	 */
	private boolean isReachable(String address, int timeout) {
		// A zero exit status means ping got a reply. The timeout becomes ping's -w deadline in
		// seconds, so 1000 gives "-w 1.0": two probes half a second apart within one second.
		return 0 == ProcessUtil
				.loadProcess("ping -i 0.5 -c 2 -w " + timeout / 1000.0 + " "
						+ address, "ping");

	}
}
