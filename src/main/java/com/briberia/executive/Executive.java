/*
 * Declares what the rest of the executive can learn about where this process sits: its frame and
 * logical slot, the network addresses of this machine and of other slots, and the configured
 * system name. It also lists the services reachable from the frame and from the device, and lets
 * callers register observers of master changes. Shared constants sit alongside: system property
 * keys for the master slot, a default JMX service URL, and the MBean object name.
 */
package com.briberia.executive;

import com.briberia.executive.nodedetector.MasterObserver;
import com.briberia.executive.service.ServiceDefinition;
import com.briberia.executive.service.ServiceExecutive;

import java.net.InetAddress;
import java.util.List;

import org.apache.commons.lang.ClassUtils;

public interface Executive {
    public final static String MASTER_SLOT_ID_KEY = "com.briberia.executive.MasterSlot";
    /**
     * Like MASTER_SLOT_ID_KEY, this is a property key name, not a value, so callers read it with
     * System.getProperty.
     */
    public final static String USE_FIXED_MASTER_SLOT_ID_KEY = "com.briberia.executive.masterSlotFixed";
    /**
     * A JMX RMI connector URL that looks up the connector in an RMI registry on localhost port
     * 8086.
     */
    public final static String DEFAULT_JMX_URL = "service:jmx:rmi:///jndi/rmi://localhost:8086/jmxrmi";
    /**
     * Built as the package name plus ":name=ExecutiveManagement", so it equals
     * ExecutiveManagementMBean.MBEAN_NAME, which is derived the same way from the same package.
     */
    public final static String MBEAN_NAME = ClassUtils.getPackageName(Executive.class) + ":name=ExecutiveManagement";
    
    public int getOurFrameId();

    /**
     * Return the logical slot number that we are installed in.
     * @return The logical Slot Number that we are installed in.
     */
    public int getOurLogicalSlotId();
    public InetAddress getInetAddress(int slotNumber);
    public InetAddress getLocalInetAddress();
    /**
     * <p>This returns the addresses of the local NIC cards.
     * @return The InetAddress for each of the local NIC cards.
     */
    public InetAddress[] getInetAddresses();
    public String getUniqueLocalHostName();

    /**
     * <p>Returns the address of the control network of this machine.
     * @return IP Address of this machine.
     */
    public String getMachineAddress();
    
    /**
     * <p>Get the IP Address of this machine.
     * @return The InetAddress for the getMachineAddress() call.
     * @see #getMachineAddress()
     */
    public InetAddress getMachineInetAddress();
    
    /**
     * <p>Get the system name that was configured for this machine.
     * @return The System Name for this machine.
     */
    public String getSystemName();
    
    /**
     * Returns the list of services that are reachable from the controller.
     */
    public List<ServiceDefinition> getFrameServices();
    
    /**
     * Returns the list of services that are reachable from this device.
     */
    public List<ServiceDefinition> getDeviceServices();
    

    
    /**
     * ExecutiveManagement is one such observer; its addNode and removeNode each turn into a single
     * "nodeChanged" JMX notification.
     */
    public void registerMasterObserver(MasterObserver observer);
    
    public ServiceExecutive getServiceExecutive();
}
