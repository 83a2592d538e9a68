// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
package com.briberia.commons.management;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.PlatformManagedObject;
import java.rmi.registry.LocateRegistry;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Fills an MBean server with the platform MXBeans and serves it over JMX RMI connectors.
 */
public final class JMXServerUtils {

	private JMXServerUtils() {
	}

	/**
	 * Registers this JVM's platform MXBeans (memory, threads, runtime...) in server.
	 */
	public static void registerPlatformMBeans(MBeanServer server) throws JMException {
		for (Class<? extends PlatformManagedObject> type : ManagementFactory.getPlatformManagementInterfaces()) {
			for (PlatformManagedObject bean : ManagementFactory.getPlatformMXBeans(type)) {
				if (!server.isRegistered(bean.getObjectName())) {
					server.registerMBean(bean, bean.getObjectName());
				}
			}
		}
	}

	/**
	 * Creates an RMI registry on port and serves server at
	 * service:jmx:rmi:///jndi/rmi://localhost:PORT/jmxrmi.
	 */
	public static void addJMXConnector(MBeanServer server, int port) throws IOException {
		LocateRegistry.createRegistry(port);
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
		JMXConnectorServerFactory.newJMXConnectorServer(url, null, server).start();
	}
}
