// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
package com.briberia.commons.management;

import java.util.List;

import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationEmitter;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;
import javax.management.StandardMBean;

/**
 * Registers MBeans in the MBean server of this JVM's agent and makes proxies of remote ones.
 */
public final class MBeanUtils {
	private static String agentId;

	private MBeanUtils() {
	}

	/**
	 * @param id the MBeanServerId of the server that registerMBean uses; null takes the first one
	 */
	public static void setAgentId(String id) {
		agentId = id;
	}

	/**
	 * Registers object under name, exposing the operations and attributes of mbeanInterface.
	 * Notification emitters keep sending their notifications.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void registerMBean(Object object, String name, Class mbeanInterface) throws JMException {
		List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(agentId);
		if (servers.isEmpty()) {
			throw new JMException("no MBean server with agent id " + agentId);
		}
		StandardMBean mbean;
		if (object instanceof NotificationEmitter) {
			mbean = new StandardEmitterMBean(object, mbeanInterface, (NotificationEmitter) object);
		} else {
			mbean = new StandardMBean(object, mbeanInterface);
		}
		servers.get(0).registerMBean(mbean, new ObjectName(name));
	}

	/**
	 * @return a proxy of the MBean name on connection, implementing mbeanInterface
	 */
	public static <T> T getMBeanProxy(MBeanServerConnection connection, String name, Class<T> mbeanInterface) {
		try {
			return JMX.newMBeanProxy(connection, new ObjectName(name), mbeanInterface,
					NotificationEmitter.class.isAssignableFrom(mbeanInterface));
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException(name, e);
		}
	}
}
