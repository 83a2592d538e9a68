/*
 * Management interface through which JMX exposes ExecutiveManagement. It offers getters for
 * location and network identity, operations to write machine configuration and to start, reload,
 * stop and query services, diagnostic reports, and setUpdate to force a node-change notification.
 * NotificationEmitter lets clients subscribe to those notifications, and Pokable contributes poke.
 */
package com.briberia.executive;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.Pokable;
import com.briberia.executive.service.util.Property;

import java.io.IOException;
import java.net.InetAddress;

import javax.management.NotificationEmitter;

import org.apache.commons.lang.ClassUtils;

public interface ExecutiveManagementMBean extends NotificationEmitter, Pokable {
	/**
	 * Same string as Executive.MBEAN_NAME, since both come from the same package name.
	 */
	final String MBEAN_NAME =
		ClassUtils.getPackageName(ExecutiveManagementMBean.class) + ":name=ExecutiveManagement";

	int getOurFrameID();

	int getOurSlot();

	InetAddress getInetAddress(int slotNumber);

	InetAddress[] getInetAddresses();

	String getUniqueLocalHostName();

	String getMachineAddress();

	String getMachineNetMask();

	InetAddress getMachineInetAddress();

	String getSystemName();

	void updateMachineConfiguration(Property[] props);

	void startService(String name, String deviceUri, String deviceUid);
	
	/**
	 * The overloads differ only in the argument array forwarded to the service executive.
	 */
	void startService(String name, String deviceUri, String deviceUid, String[] arguments);

	void reloadService(String name, String deviceUri, String deviceUid) throws ServiceException;

	void stopService(String name, String deviceUri, String deviceUid);

	void startServices(String jvmRef);

	void stopServices(String jvmRef);

	String getDMesgReport() throws IOException;

	String getSystemPropertiesReport();

	void reloadService(String name, String deviceUri, String deviceUid, String[] arguments)
			throws ServiceException;

	boolean isRunning(String name, String deviceUri, String deviceUid) throws ServiceException;

	void setUpdate();
}
