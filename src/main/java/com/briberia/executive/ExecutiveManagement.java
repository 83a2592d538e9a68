/*
 * Exposes the executive over JMX. Attribute reads are forwarded to a FrameExecutive, and service
 * start, reload, stop and status calls are forwarded to a ServiceExecutive. As a MasterObserver it
 * turns every addNode and removeNode into the "nodeChanged" notification sent by update, which a
 * client can also trigger through setUpdate. It also writes machine configuration to a file named
 * by a system property, and builds text reports from dmesg and the JVM's system properties.
 */
package com.briberia.executive;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.NotificationEmitterSupport;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.executive.nodedetector.MasterObserver;
import com.briberia.executive.service.ServiceExecutive;
import com.briberia.executive.service.util.Property;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.Notification;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecutiveManagement extends NotificationEmitterSupport implements ExecutiveManagementMBean, MasterObserver {
	private static Log log = LogFactory.getLog(ExecutiveManagement.class);

	private final FrameExecutive exec;
	/**
	 * Not final, but private and only assigned in the constructor.
	 */
	private ServiceExecutive serviceExecutive;

	public ExecutiveManagement(FrameExecutive exec, ServiceExecutive serviceExecutive) {
		this.exec = exec;
		this.serviceExecutive = serviceExecutive;
	}

	@Override
	public int getOurFrameID() {
		return exec.getOurFrameId();
	}

	@Override
	public int getOurSlot() {
		return exec.getOurLogicalSlotId();
	}

	@Override
	public InetAddress getInetAddress(int slotNumber) {
		return exec.getInetAddress(slotNumber);
	}

	@Override
	public InetAddress[] getInetAddresses() {
		return exec.getInetAddresses();
	}

	@Override
	public String getSystemName() {
		return exec.getSystemName();
	}

	@Override
	public String getUniqueLocalHostName() {
		return exec.getUniqueLocalHostName();
	}

	@Override
	public String getMachineAddress() {
		return exec.getMachineAddress();
	}

	@Override
	public InetAddress getMachineInetAddress() {
		return exec.getMachineInetAddress();
	}

	/* pokable methods */

	@Override
	public synchronized void update() {
		// Every notification has type "nodeChanged", source "nodes" and sequence number 0, so
		// listeners cannot tell them apart or order them by sequence.
		Notification notification = new Notification("nodeChanged", "nodes", 0);

		sendNotification(notification);
	}

	@Override
	public void updateMachineConfiguration(Property[] props) {
		String outputFileName = System.getProperty("com.briberia.executive.KXSYSTEM_PROPERTIES_FILE");
		// Without the property the call only logs a fatal message and writes nothing.
		if (outputFileName == null) {
			log.fatal("no node configuration file. is com.briberia.executive.KXSYSTEM_PROPERTIES_FILE defined?");
			return;
		}

		FileOutputStream outf;
		try {
			// Opening truncates an existing file, so the file ends up holding only the properties
			// given in this call.
			outf = new FileOutputStream(outputFileName);
		} catch (FileNotFoundException e) {
			File file = new File(outputFileName);

			// A second open failing here is an IOException too, so it lands in the same handler,
			// is logged and aborts the update.
			try {
				file.createNewFile();
				outf = new FileOutputStream(outputFileName);
			} catch (IOException ex) {
				log.fatal("cannot create configuration file " + outputFileName, ex);
				return;
			}
		}

		PrintStream out = new PrintStream(outf);
		// One "key=value" line per property in array order; for example key "a" with value "1" is
		// written as "a=1".
		for (Property prop : props) {
			out.println(prop.getKey() + "=" + prop.getValue());
		}
		// Closing first hands the buffered bytes to the OS so that the sync run next can flush
		// them to disk.
		out.close();

		// flush writes to disk
		ProcessUtil.loadProcess("/bin/sync", "sync");
	}

	@Override
	public void startService(String name, String deviceUri, String deviceUid) {
		// Starting a service goes through allocateAndStartService.
		serviceExecutive.allocateAndStartService(name, deviceUri, deviceUid);
	}

	@Override
	public void reloadService(String name, String deviceUri, String deviceUid) throws ServiceException {
		serviceExecutive.reloadService(name, deviceUri, deviceUid);
	}

	@Override
	public void stopService(String name, String deviceUri, String deviceUid) {
		serviceExecutive.stopService(name, deviceUri, deviceUid);
	}

	@Override
	public void startServices(String jvmRef) {
		serviceExecutive.startServices(jvmRef);
	}

	@Override
	public void stopServices(String jvmRef) {
		serviceExecutive.stopServices(jvmRef);
	}

	/**
	 * Get output from dmesg, followed by its error output.
	 * 
	 * @see com.briberia.executive.ExecutiveManagementMBean#getDMesgReport()
	 */
	@Override
	public String getDMesgReport() throws IOException {
		StringWriter stdout = new StringWriter();
		// Standard error is captured separately and appended after a "syserr:" marker, which
		// appears even when stderr is empty.
		StringWriter stderr = new StringWriter();
		ProcessUtil.loadProcess("dmesg", stdout, stderr);

		stdout.write("\nsyserr:\n");
		stdout.write(stderr.toString());

		return stdout.toString();
	}

	@Override
	public String getSystemPropertiesReport() {
		StringBuffer buf = new StringBuffer();
		Properties properties = System.getProperties();
		// Lines come out in the properties table's iteration order, not sorted, each as key=value
		// followed by a newline.
		for (Iterator iterator = properties.entrySet().iterator(); iterator.hasNext();) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> property = (Map.Entry<String, String>) iterator.next();
			buf.append(property.getKey()).append("=").append(property.getValue()).append("\n");

		}

		return buf.toString();
	}

	@Override
	public String getMachineNetMask() {
		return exec.getMachineNetMask();
	}

	@Override
	public void reloadService(String name, String deviceUri, String deviceUid, String[] args)
			throws ServiceException {
		serviceExecutive.reloadService(name, deviceUri, deviceUid, args);

	}

	@Override
	public boolean isRunning(String name, String deviceUri, String deviceUid) throws ServiceException {
		return serviceExecutive.isRunning(name, deviceUri, deviceUid);
	}

	@Override
	public void startService(String name, String deviceUri, String deviceUid, String[] args) {
		serviceExecutive.allocateAndStartService(name, deviceUri, deviceUid, args);
	}
	
	@Override
	public void setUpdate() {
		// The MBean operation form of update, for clients that want to force a node-change
		// notification.
		update();
	}

	@Override
	public void poke() {
        // do nothing
    }

	@Override
	public void addNode(InetAddress node, int logicalSlotId) {
		// The node and slot are ignored; any change sends the same notification, and listeners
		// must query the attributes to see what changed.
		update();        
	}

	@Override
	public void removeNode(InetAddress node, int logicalSlotId) {
		update();        
	}

	@Override
	public int mapHardSlotToLogical(int hardSlotId) {
		// Always throws an unchecked exception wrapping a "not supported" message; the same holds
		// for the reverse mapping.
		throw new UndeclaredThrowableException(new Throwable("not supported"));
	}

	@Override
	public int mapLogicalSlotToHard(int logicalSlotId) {
		throw new UndeclaredThrowableException(new Throwable("not supported"));
	}
}
