/*
 * Boots and holds the single executive of a frame card. getInstance runs init once, and init does
 * the start-up in order: it reads the system configuration file, works out the local and machine
 * IPv4 addresses, and publishes them, a system name and two JMX URLs as system properties. It then
 * starts the service launcher, registers the management MBean, initialises the ServiceExecutive,
 * adds a shutdown hook and starts node services. When the NodeDetection property is "true", init
 * also builds a node set; a later registerMasterObserver call supplies the slot mapper,
 * initialises that node set with the logical slot id and subscribes the observer and MBean to it.
 * The accessors return the state init leaves behind.
 */
package com.briberia.executive;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.util.VersionInfo;
import com.briberia.executive.nodedetector.MasterObserver;
import com.briberia.executive.nodedetector.NodeSetFactory;
import com.briberia.executive.nodedetector.NodeSetInterface;
import com.briberia.executive.service.ServiceDefinition;
import com.briberia.executive.service.ServiceExecutive;
import com.briberia.executive.service.ServiceLauncherThread;
import com.briberia.icontrol.tools.Log4JHelper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>FrameExecutive</code> class implements the executive for the K3
 * frame.
 */
public final class FrameExecutive implements Executive {
    private Log log =  LogFactory.getLog(FrameExecutive.class);

    /**
     * Set before init runs, so getInstance calls made during init (the JMX URL setters) get the
     * same instance back instead of starting init again.
     */
    private static boolean initialized = false;

    /**
     * Created eagerly with only field initialisers; the real setup is deferred to init through
     * getInstance.
     */
    private static final FrameExecutive fINSTANCE = new FrameExecutive();

    /** absolute max length for a system name */
    public static final int MAX_SYSTEM_NAME_LENGTH = 8; 
    
    /** map of node InetAddresses */
    private Hashtable nodeAddresses = null;

    /**
     * Only created in init when NodeDetection is "true"; getInetAddress, getInetAddresses and
     * registerMasterObserver all go through it.
     */
    private NodeSetInterface nodeSet = null;

    /**
     * Stays null when the configuration file cannot be read, which loadAddresses checks before
     * looking up the system name there.
     */
    private Configuration config;

    /**
     * Created in init before the JMX URL setters and registerMBean, which hands it to the MBean.
     */
    private ServiceExecutive serviceExecutive;

    /**
     * the machine IP address of this card. Derived from the vroom backplane interface
     * name. (eth0 equivalent)
     */
    private InetAddress localInetAddress;

    /**
     * Passed to the node set as an observer in registerMasterObserver, so registerMBean must have
     * run before that call.
     */
    private ExecutiveManagement execMBean;
    
    /** the name of the system (8 char max) */
    private String systemName;

    /** vroom IP address or localhost if no vroom backplane is configured */
    private InetAddress machineInetAddress;

    /** vroom network mask or 255.255.0.0 if no vroom backplane is configured */
    private String machineNetMask;

    /** Mapper instance object to map a machine hardware slot ID to
     * a logical slot ID */
    private MasterObserver mapper;

    /**
     * Snapshot of the nodeAddresses values taken in init, handed both to NodeSetFactory and to
     * nodeSet.init.
     */
    private InetAddress [] nodeAddressesArray;

    public NodeSetInterface getNodeSet() {
        return nodeSet;
    }

    /**
     * returns the unique instance of the Executive. initialization is deferred
     * because the constructor may throw exceptions.
     *
     * @return The singleton instance of this class
     *
     * @throws ExecutiveException if there is a problem creating the executive
     */
    public static Executive getInstance() throws ExecutiveException {
        // The flag is flipped before init, so re-entrant calls during init return the instance
        // early.
        if (!initialized) {
            initialized = true;
            fINSTANCE.init();
        }

        return fINSTANCE;
    }

    /**
     * performs the deferred initialization of the executive
     *
     * @throws ExecutiveException
     */
    private void init() throws ExecutiveException {
        long startTime = System.currentTimeMillis();
        log.info("******************************************************************");
	    log.info("*  Starting application...");
	    log.info("*  Version: " + VersionInfo.getSoftwareVersion());
	    log.info("******************************************************************");

        // Keeps the slot number given at launch under hardslotnumber, because
        // registerMasterObserver later overwrites slotnumber with the logical id, and
        // NativeSupport.getOurSlotId falls back to hardslotnumber when the native library gives no
        // slot.
        String hardId = System.getProperty("com.briberia.executive.slotnumber");

        if (hardId != null) {
            System.setProperty("com.briberia.executive.hardslotnumber", hardId);
        }
        
        ServiceLauncherThread.dumpClassLoader(FrameExecutive.class, log);

        String nodeConfigFile = System.getProperty(
                "com.briberia.executive.KXSYSTEM_CONFIG_FILE");

        if (nodeConfigFile == null) {
            log.fatal("no node configuration file. is com.briberia.executive.KXSYSTEM_CONFIG_FILE defined?");
        }

        // Runs first because it sets machineAddress, machineInetAddress and systemName, which the
        // steps below may override and the JMX URL setters read.
        loadAddresses(nodeConfigFile);

        if (NativeInfo.isLinux()) {
            // get local InetAddress
            localInetAddress = null;

            try {
                Enumeration<NetworkInterface> enu = NetworkInterface.getNetworkInterfaces();

                while (enu.hasMoreElements()) {
                    NetworkInterface ni = enu.nextElement();

                    // Each matching IPv4 address overwrites the previous one, so the last one
                    // found in enumeration order across eth0, usb0 and wanMgmt is kept.
                    if ((ni.getName().equals("eth0")) || (ni.getName().equals("usb0"))   ||  (ni.getName().equals("wanMgmt"))){                        
                        Enumeration<InetAddress> e = ni.getInetAddresses();

                        while (e.hasMoreElements()) {
                            InetAddress ia = e.nextElement();

                            // we only support ipv4 addresses
                            if (ia.getAddress().length == 4) {
                                log.debug("Network interface " +
                                    ni.getDisplayName() +
                                    " InetAddress " + ia.toString());

                                localInetAddress = ia;
                            }
                        }
                    }
                }
            } catch (SocketException e1) {
                log.fatal(
                    "Cannot get network interfaces. NETWORKING MIGTH BE DISABLED");

                throw new ExecutiveException("cannot get network interface",
                    e1);
            }

            if (localInetAddress == null) {
                throw new ExecutiveException(
                        "cannot get network interface: no eth0 interface found");
            } else {
                log.debug("local address " + localInetAddress.toString());
            }
        }else{
        	// if OS different from Linux, get the address from getLocalhost
        	 try {
                 // Off Linux the local host address also replaces the machine address read from
                 // the configuration.
                 localInetAddress = InetAddress.getLocalHost();
                 machineInetAddress = localInetAddress;
                 machineAddress = localInetAddress.getHostAddress();

                 log.debug("local address " + localInetAddress.toString());
             } catch (UnknownHostException e2) {
                 log.fatal("cannot get local host address.");
                 throw new ExecutiveException("cannot get local host address", e2);
             }
        }


        // Offline and single-node modes both point the machine address at this card's own address
        // and republish the property that loadAddresses set.
        if (NativeInfo.isOffline()) {
            machineInetAddress = localInetAddress;
            machineAddress = localInetAddress.getHostAddress();
            System.setProperty("com.briberia.executive.machine.inetaddress",
                machineAddress);
            log.warn("  Running in NO MASTER mode. NO USER INTERACTION POSSIBLE UNTIL CONNECTION TO MASTER IS RESTORED AND CARD IS REBOOTED.");
        }

        if (NativeInfo.isSingleNode()) {
            machineInetAddress = localInetAddress;
            machineAddress = localInetAddress.getHostAddress();
            System.setProperty("com.briberia.executive.machine.inetaddress",
                machineAddress);
        }

        System.setProperty("com.briberia.executive.localaddress",
            localInetAddress.getHostAddress());

        // toArray with a zero-length array returns a new InetAddress array sized to the map.
        nodeAddressesArray = (InetAddress []) nodeAddresses.values().toArray(new InetAddress [0]);

        // publish the vroom JMX URLs as system properties
        serviceExecutive = new ServiceExecutive();
        // Both setters call getInstance, which returns this instance without re-running init
        // because initialized is already true; they come after the address steps above so the URLs
        // carry the final machine address.
        setVroomJmxUrl();
        setFrameHead0JmxUrl();
        
        startServiceLauncherThread();
        
        // The MBean wraps serviceExecutive, so serviceExecutive must exist before this call.
        registerMBean();
  
        try {
            // A configuration error is only logged; start-up continues and node services are still
            // started.
            serviceExecutive.init();
        } catch (ConfigurationException e) {
            log.fatal("cannot initialize ServiceExecutive", e);
        }

        // register executive shutdown hook
        ShutdownHook shutdownHook = new ShutdownHook(this);
        // The hook's run calls shutdown, which delegates to the ServiceExecutive.
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        String nodeDetection = System.getProperty(
                "com.briberia.executive.NodeDetection");

        // Case and surrounding spaces are ignored, so " TRUE " enables node detection; any other
        // value, or no property, leaves nodeSet null.
        if ((nodeDetection != null) &&
                nodeDetection.trim().toLowerCase().equals("true")) {
            nodeSet = NodeSetFactory.getInstance(localInetAddress,
                    machineInetAddress, nodeAddressesArray);

            ByteBuffer bb = ByteBuffer.allocate(4);
            assert (machineInetAddress.getAddress().length == 4);
            bb.put(machineInetAddress.getAddress());

            machineIP = bb.getInt(0);
        }

        // Last step, after the hook, the MBean and the optional node set are in place.
        serviceExecutive.startNodeServices();

        log.info("Application started in " +
            (System.currentTimeMillis() - startTime) + " ms.");
    }


	private void startServiceLauncherThread() {
		// Calls the launcher's static entry point with null arguments.
		ServiceLauncherThread.main(null);
	}
	
    private void registerMBean()   {
    	execMBean = new ExecutiveManagement(this, serviceExecutive);
       
    	try {
            // A registration failure is logged as a warning and the executive keeps running
            // without the MBean.
            MBeanUtils.registerMBean(execMBean, ExecutiveManagementMBean.MBEAN_NAME, ExecutiveManagementMBean.class);
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("Failed to register executive MBean '" + ExecutiveManagementMBean.MBEAN_NAME + "': " + e.getMessage());
            }
        }
        
    }
    
	/**
     * returns the id of the local frame.
     *
     * @return the id of this frame
     */
    public int getOurFrameId() {
        // NativeSupport prefers the framenumber system property, then the native library, and
        // otherwise returns -1.
        return NativeSupport.getOurFrameId();
    }

    /**
     * returns the logical slot id of the local card, mapped from the hardware
     * slot id by the registered master observer. Without a registered
     * observer the hardware slot id is returned.
     *
     * @return the logical slot id of this frame
     */
    public int getOurLogicalSlotId() {
        // Comes from the native library, or from the hardslotnumber property when that gives no
        // valid id.
        int hardSlot = NativeSupport.getOurSlotId();
        
        // mapper is set by registerMasterObserver; before that the hard slot id is returned
        // unchanged, with an error logged on each call.
        if( mapper != null) {
    		return mapper.mapHardSlotToLogical(hardSlot);
    	} else {
    		log.error("executive: CANNOT MAP HARD SLOT id. No mapper registeres");
    		return hardSlot;
    	}
    }
    
    
    public InetAddress getInetAddress(int logicalSlotId) {
        // Delegates to the node set, which exists only when node detection was enabled in init.
        return nodeSet.getInetAddress(logicalSlotId);
    }


    /**
     * Method getInetAddresses.
     *
     * @return InetAddress[] The array of InetAddresses
     */
    public InetAddress[] getInetAddresses() {
        return nodeSet.getInetAddresses();
    }

    /**
     * Generates a machine name that is unique to the local machine.
     *
     * @return the name
     */
    public String getUniqueLocalHostName() {
        // For example frame 3 gives "k3frame3", and a frame id of -1 gives "k3frame-1".
        return "k3frame" + getOurFrameId();
    }

   
    /** vroom IP address or localhost if no vroom backplane is configured */
    private String machineAddress = null;
    
    

    /** machine service names mapped to InetAddresses */
    private Map machineAddresses = new Hashtable();
    
    
    /**
     * Machine IPv4 address as a big-endian int, set only when node detection is enabled and
     * otherwise 0; passed to nodeSet.init.
     */
    private int machineIP;

    /**
     * Method getMachineAddress.
     *
     * @return String
     */
    public String getMachineAddress() {
        return machineAddress;
    }

    /**
     * Method getLocalInetAddress.
     *
     * @return InetAddress
     */
    public InetAddress getLocalInetAddress() {
        return localInetAddress;
    }

    /**
    * Loads the machine and slot addresses and the system name from the
    * configuration file.
    *
    * @param file the configuration file
    */
    private void loadAddresses(String file) {
        ConfigurationFactory factory = new ConfigurationFactory(file);

        nodeAddresses = new Hashtable();

        try {
            config = factory.getConfiguration();

            // Required on Linux production systems; when it is missing there the process ends with
            // status 1.
            machineAddress = (String) config.getProperty("IPAddress.machine.vroom");

            if (( machineAddress == null ) && NativeInfo.isLinux() && !NativeInfo.isDevelopmentSystem()) {
                log.error("IPAddress.machine.vroom is undefined in the kxsystem.properties file. Aborting");
                System.exit(1);
            }

            // On development systems the local host name replaces the configured value whether or
            // not one was given.
            if (NativeInfo.isDevelopmentSystem()) {
                try {
                    machineAddress = InetAddress.getLocalHost().getHostName();

                    log.warn("IPAddress.machine.vroom is ignored on development setup; Using local IP address " +
                        machineAddress + " for testing");
                } catch (UnknownHostException e) {
                }
            } 


            try{
            	// On failure machineInetAddress keeps its previous value and only an error is
            	// logged.
            	machineInetAddress = InetAddress.getByName(machineAddress);
            }catch(UnknownHostException e){
            	log.error("IPAddress.machine.vroom is invalid in the kxsystem.properties file. " 
            			+ machineAddress);
            }

            System.setProperty("com.briberia.executive.machine.inetaddress",
                machineAddress);

            machineNetMask = (String) config.getProperty("IPAddress.netmask");

            if (machineNetMask == null) {
                machineNetMask = "255.255.0.0";
            }

            // Cleared so that a reload does not keep entries from an earlier file.
            machineAddresses.clear();

            // subset strips the "IPAddress.machine." prefix, so the key IPAddress.machine.vroom
            // appears here as "vroom"; entries that cannot be resolved are logged and left out of
            // the map.
            Configuration acon = config.subset("IPAddress.machine");

            for (Iterator it = acon.getKeys(); it.hasNext();) {
                String machineService = (String) it.next();
                String saddr = acon.getString(machineService);

                try {

                	machineAddresses.put(machineService, InetAddress.getByName(saddr));
                } catch (UnknownHostException e) {
                    log.error(
                        "invalid host address in configuration file kxsystem.properties. service: " +
                        machineService + " IP: " + saddr);
                }
            }

            // Slot addresses are only resolved to check them; none is stored.
            Configuration ipConfig = config.subset("IPAddress.slot");

            for (Iterator it = ipConfig.getKeys(); it.hasNext();) {
                String slotKey = (String) it.next();
                String saddr = ipConfig.getString(slotKey);

                // only validates the slot address
                try {
                    InetAddress.getByName(saddr);
                } catch (UnknownHostException e1) {
                    log.fatal("invalid IP address [" + saddr +
                        "] in configuration file [" + file + "] ");
                }
            }
        } catch (ConfigurationException e) {
            // On a development system a missing or unreadable file is tolerated by using the local
            // host name; otherwise a fatal message is logged and config stays null.
            if (NativeInfo.isDevelopmentSystem()) {
                try {
                    machineAddress = InetAddress.getLocalHost().getHostName();

                    log.warn("IPAddress.machine.vroom is ignored on development setup; Using local IP address " +
                        machineAddress + " for testing");
                } catch (UnknownHostException e2) {
                }
            } else {
                log.fatal("invalid or missing configuration file [" + file +
                    "] ");
            }
        }
        
        // Priority is the system property, then the configuration file, then a name derived from
        // the machine address.
        systemName = System.getProperty("com.briberia.executive.systemname");

        if (systemName == null && config != null) {
            // check if system name is defined in kxsystem.properties file
            systemName = (String) config.getProperty("com.briberia.executive.systemname");
        }
        
        if (systemName == null) {
            // still unresolved. get system name from machine IP address
            if ((machineAddress.length()) > MAX_SYSTEM_NAME_LENGTH) {
                systemName = machineAddress.substring(machineAddress.length() - MAX_SYSTEM_NAME_LENGTH);
                systemName = systemName.replace('.', '-');

                if (systemName.charAt(0) == '-') {
                    systemName = "S" + systemName.substring(1);
                }

            } else {
                systemName = machineAddress;
            }
        }
        
        // over-write old system property
        System.setProperty("com.briberia.executive.systemname", systemName);
    }

    public ServiceExecutive getServiceExecutive() {
        return serviceExecutive;
    }
   

    public void shutdown() {
        log.info("executing shutdown");
        // Called by ShutdownHook when the JVM shuts down.
        getServiceExecutive().shutdown();
    }

    /**
    * Starts the executive.
    *
    * @param args unused
    *
    * @throws ExecutiveException if the executive cannot be initialized
    */
    public static void main(String[] args) throws ExecutiveException {
        // only log Warning and above on console
        java.util.logging.LogManager.getLogManager().getLogger("")
                                    .setLevel(java.util.logging.Level.WARNING);
        // Runs before getInstance so that output printed during initialisation is already
        // redirected.
        Log4JHelper.redirectStandardOutputs();

        // The first call runs the whole start-up sequence in init.
        FrameExecutive.getInstance();
    }

	public String getSystemName() {
		return systemName;
	}

    public List<ServiceDefinition> getFrameServices() {
        return serviceExecutive.getFrameServices();
    }

    public List<ServiceDefinition> getDeviceServices() {
        return serviceExecutive.getDeviceServices();
    }

    public void registerMasterObserver(MasterObserver masterObserver) {
        // These asserts only run with assertions enabled; the method expects node detection to
        // have created nodeSet.
        assert (masterObserver != null);
        assert (nodeSet != null);

        // Set before getOurLogicalSlotId is called so that the id below is already mapped through
        // this observer.
        this.mapper = masterObserver;
        try {
            int ourLogicalSlotId = FrameExecutive.getInstance().getOurLogicalSlotId();
            // Overwrites slotnumber with the logical id; the launch value survives under
            // hardslotnumber, which init set.
            System.setProperty("com.briberia.executive.slotnumber",
                    "" + ourLogicalSlotId);
            // The node set is initialised only here, once the logical slot id is known, and then
            // notifies both the observer and the executive MBean.
            nodeSet.init(machineIP, ourLogicalSlotId, nodeAddressesArray);
            nodeSet.registerObserver(masterObserver);
            nodeSet.registerObserver(execMBean);

        } catch (ExecutiveException e) {
            // Any step in the try after the failing call is skipped.
            log.error("cannot set com.briberia.executive.slotnumber system property");
        }
    }

    
    /**
     * Sets the com.briberia.adapters.vroom.jmxurl system property from its
     * prototype, substituting the machine address for '@'.
     */
    private void setVroomJmxUrl() {
        // Falls back to a default prototype when the property is unset.
        String proto =
            System.getProperty(
                "com.briberia.adapters.vroom.jmxurlprototype",
                "service:jmx:rmi:///jndi/rmi://@/jmxrmi");
        
        
        String[] parts = proto.split("@", 2);

        // Without any '@' the split gives one part and the jmxurl property is left unset.
        if (parts.length != 2) {
            log.error(
                "invalid value for com.briberia.adapters.vroom.jmxurlprototype system property. No % substitution character found");
            return;
        }

        String url = "";
        try {
        	// Returns the instance under construction, since init set initialized first.
        	String address = FrameExecutive.getInstance().getMachineAddress();
            url = parts[0] + address + parts[1];
        } catch (ExecutiveException e) {
            log.error("failed to get executive instance", e);
        }

        if (log.isInfoEnabled()) {
            log.debug("com.briberia.adapters.vroom.jmxurl set to : " + url);
        }

        // If getInstance had thrown, url stays empty and an empty property is published.
        System.setProperty("com.briberia.adapters.vroom.jmxurl", url);
    }

    /**
     * Sets the com.briberia.adapters.vroom.jmxhead0url system property from its
     * prototype, substituting the machine address for '@'.
     */
    private void setFrameHead0JmxUrl() {
        // Same substitution as setVroomJmxUrl, using its own prototype property and default and
        // publishing jmxhead0url.
        String proto =
            System.getProperty(
                "com.briberia.adapters.vroom.jmxhead0urlprototype",
                "service:jmx:rmi:///jndi/rmi://@/jmxrmi");

        String[] parts = proto.split("@", 2);

        if (parts.length != 2) {
            log.error(
                "invalid value for com.briberia.adapters.vroom.jmxhead0url system property. No % substitution character found");
            return;
        }

        String url = "";
        try {
        	String address = FrameExecutive.getInstance().getMachineAddress();
            url = parts[0] + address + parts[1];
        } catch (ExecutiveException e) {
            log.error("failed to get executive instance", e);
        }

        if (log.isInfoEnabled()) {
            log.debug("com.briberia.adapters.vroom.jmxhead0url set to : " + url);
        }

        System.setProperty("com.briberia.adapters.vroom.jmxhead0url", url);
    }

    public InetAddress getMachineInetAddress() {
        return machineInetAddress;
    }

    public String getMachineNetMask(){
    	return machineNetMask;
    }

    
}
