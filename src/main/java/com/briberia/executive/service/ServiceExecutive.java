/*
 * Reads a frame configuration file into service definitions, sorts them into node, frame and
 * device lists, and then creates, registers and starts Service objects on demand. init parses the
 * configuration once under initLock and builds the definitions through createServices. The
 * allocate-and-start methods look up a definition by name, reuse or create a Service keyed by name
 * plus device URI, and start it after its dependencies. Stopping works the other way, stopping
 * dependents first. jvmDiedNotification marks a dead JVM's services as halted, runs the configured
 * error commands and, unless a system property forbids it, restarts that JVM's node services and
 * their follow-ups.
 */
package com.briberia.executive.service;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.process.ProcessUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceExecutive {
  /**
   * The full property key is this prefix followed by a JVM reference. jvmDiedNotification sets it
   * to "true" while the crashed JVM's services are restarted and to "false" afterwards.
   */
  public static final String JVM_RESTART_REFERENCE_PROPERTY_PREFIX = "com.briberia.executive.JVMRestartRef_";

  private final Log log = LogFactory.getLog(ServiceExecutive.class);
  
  /**
   * Stays null until init loads the file, and createServices reads from it.
   */
  private Configuration config;
  /**
   * Keyed by service name followed by device URI, so an instance with an empty URI is keyed by its
   * name alone. The UID is not part of the key.
   */
  private final Map<String, Service> services = new HashMap<String, Service>();
  /**
   * Every parsed definition, by name. A repeated name replaces the earlier entry here, but the
   * earlier definition stays in the scope list it was added to.
   */
  private final Map<String, ServiceDefinition> allServiceDefinitions = new HashMap<String, ServiceDefinition>();
  /**
   * The three scope lists are sorted by ServiceDefinition's natural order once parsing ends. A
   * definition without a scope is in none of them.
   */
  private final List<ServiceDefinition> nodeServiceDefinitions = new ArrayList<ServiceDefinition>();
  private final List<ServiceDefinition> frameServiceDefinitions = new ArrayList<ServiceDefinition>();
  private final List<ServiceDefinition> deviceServiceDefinitions = new ArrayList<ServiceDefinition>();
  /**
   * Set before the file is loaded, so a load failure is not retried: later init calls return with
   * config still null.
   */
  private boolean initDone = false;
  private final Object initLock = new Object();

  
  public ServiceExecutive() {
  }

  /**
   * Loads the frame configuration and creates the service definitions.
   * 
   */
  public void init() throws ConfigurationException {
    // Holding initLock makes the check and the set atomic. startNodeServices holds the same lock
    // and calls init again, which works because Java monitors are reentrant.
    synchronized (initLock) {
      if (initDone) {
        return;
      }
      initDone = true;
      // The configuration file name comes from this system property, and FrameConfig1.xml is used
      // when it is unset.
      String frameConfig = System.getProperty("com.briberia.executive.FRAME_CONFIGURATION_FILE");
      if (frameConfig == null) {
        log.warn("cannot find com.briberia.executive.FRAME_CONFIGURATION_FILE property. Using FrameConfig1.xml");
        frameConfig = "FrameConfig1.xml";
      }
      // The factory is built on the file name, and getConfiguration loads it. A failure is logged
      // as fatal and rethrown to the caller.
      ConfigurationFactory ef = new ConfigurationFactory(frameConfig);
      try {
        config = ef.getConfiguration();
      } catch (ConfigurationException e) {
        log.fatal("invalid service definition resource: cannot get config");
        throw e;
      }
      // Must run after config is assigned, because createServices reads every definition from it.
      createServices();
    }
  }

  /**
   * Starts the node services, initializing the executive first if needed.
   */
  public void startNodeServices() {
    synchronized (initLock) {
      if (!initDone) {
        try {
          // A configuration failure is only printed here. Execution goes on, and with nothing
          // parsed the node list is empty, so nothing starts.
          init();
        } catch (ConfigurationException e) {
          e.printStackTrace();
        }
      }
      // Starts each node-scope definition in sorted order, with an empty URI and UID and no
      // arguments.
      allocateAndStartServices(nodeServiceDefinitions);
    }
  }


  /**
   * start a service
   * 
   * @param name
   *          service name
   */
  public void allocateAndStartService(String name) {
    // An unknown name yields a null definition, which the private overload ignores without
    // logging.
    ServiceDefinition serviceDefinition = allServiceDefinitions.get(name);
    allocateAndStartService(serviceDefinition, "", "", null);
  }

  /**
   * start a service
   * 
   * @param name
   *          service name
   * @param uri
   *          internet address of the device on which the service is to be started
   */
  public void allocateAndStartService(String name, String uri, String uid) {
    ServiceDefinition serviceDefinition = allServiceDefinitions.get(name);
    allocateAndStartService(serviceDefinition, uri, uid, null);
  }

  /**
   * start a service
   * 
   * @param name
   *          service name
   * @param uri
   *          internet address of the device on which the service is to be started
   * @param args
   *          extra parameters
   */
  public void allocateAndStartService(String name, String uri, String uid, String[] args) {
    ServiceDefinition serviceDefinition = allServiceDefinitions.get(name);
    allocateAndStartService(serviceDefinition, uri, uid, args);
  }

  /**
   * start the given services
   * 
   * @param serviceDefinitions
   *          definitions of the services to start
   */
  private void allocateAndStartServices(List<ServiceDefinition> serviceDefinitions) {
    // Each definition is started on its own, so one that fails to start does not stop the loop.
    for (ServiceDefinition serviceDefinition : serviceDefinitions) {
      allocateAndStartService(serviceDefinition, "", "", null);
    }
  }

  /**
   * start a service
   * 
   * @param serviceDefinition
   *          service definition
   */
  private synchronized void allocateAndStartService(ServiceDefinition serviceDefinition, String uri, String uid, String[] args) {
    // A null definition, which is what an unknown name produces, makes this a no-op.
    if (serviceDefinition == null) {
      return;
    }
    // A null URI is treated as empty so that the map key matches one built with "".
    if (uri == null) {
      uri = "";
    }
    // An existing instance for this name and URI is reused, keeping the UID it was allocated with
    // even if a different uid is passed now.
    Service service = services.get(serviceDefinition.getName() + uri);
    if (service == null) {
      service = allocateService(serviceDefinition, uri, uid);
    }
    startService(service, args);
  }

  /**
   * Always builds a new Service and stores it, replacing any entry under the same key.
   * startService also calls it for dependencies, always with an empty URI.
   */
  private synchronized Service allocateService(ServiceDefinition serviceDefinition, String uri, String uid) {
    Service service = new Service(serviceDefinition);

    // A loadjvm service referencing our own port is this JVM, so it is already running.
    String ourPort = System.getProperty("com.briberia.executive.K3PORT");
    String servicePort = serviceDefinition.getJvmReference();
    if (ourPort != null && servicePort != null) {
      // The type is compared case-insensitively, so "LoadJVM" also matches.
      if (ourPort.equals(servicePort)
          && serviceDefinition.getType().toLowerCase().equals("loadjvm".toLowerCase())) {
        // Marking the service running and enabled makes startService skip launching it, and
        // dependents count it as started.
        service.setState(Service.RUNNING_STATE);
        service.setEnabled(true);
      }
    }

    service.setDeviceUri(uri);
    service.setDeviceUid(uid);
    // Keyed by the service's name followed by the URI, the same shape of key that
    // allocateAndStartService looks up.
    services.put(service.getName() + uri, service);
    // If registration fails, the failure is only logged and the service stays in the map.
    this.registerMBean(service);

    return service;
  }

  private void createServices() throws ConfigurationException {
    // Anything other than an ArrayList of names, including a missing services element, aborts init
    // with a ConfigurationException.
    Object prop = config.getProperty("services.service.[@name]");
    if (!(prop instanceof ArrayList)) {
      log.fatal("invalid service definition resource");
      throw new ConfigurationException("invalid service definition resource");
    }
    ArrayList<String> ap = (ArrayList) prop;
    // Position i in the name list is also the index used in every services.service(i) key below,
    // which ties each field to its service.
    for (int i = 0; i < ap.size(); i++) {
      String serviceName = ap.get(i);

      ServiceDefinition serviceDefinition = new ServiceDefinition();
      serviceDefinition.setName(serviceName);
      String sprop = config.getString("services.service(" + i + ").enabled");
      if (sprop == null) {
        sprop = config.getString("services.service(" + i + ").[@enabled]");
      }
      // The check is case-insensitive, so "TRUE" enables the service. Any other value, or no value
      // at all, disables it.
      if ((sprop != null) && (sprop.toLowerCase().equals("true"))) {
        serviceDefinition.setEnabled(true);
      } else {
        serviceDefinition.setEnabled(false);
      }

      sprop = config.getString("services.service(" + i + ").class");
      if (sprop == null) {
        sprop = config.getString("services.service(" + i + ").[@class]");
      }
      // Class name and class path are left unset when neither form is present.
      if (sprop != null) {
        serviceDefinition.setClassName(sprop);
      }
      sprop = config.getString("services.service(" + i + ").classPath");
      if (sprop == null) {
        sprop = config.getString("services.service(" + i + ").[@classPath]");
      }
      if (sprop != null) {
        serviceDefinition.setClassPath(sprop);
      }
      sprop = config.getString("services.service(" + i + ").JVMReference");
      if (sprop == null) {
        sprop = config.getString("services.service(" + i + ").[@JVMReference]");
      }
      if (sprop != null) {
        serviceDefinition.setJvmReference(sprop);
      }
      String[] sp = config.getStringArray("services.service(" + i + ").JVMParameter");
      // The common JVM parameters come first, then the highMem or lowMem set chosen by the
      // com.briberia.executive.highMemory flag. With 2 common and 1 lowMem entry the array holds 3,
      // common first.
      boolean highMem = Boolean.getBoolean("com.briberia.executive.highMemory");
      // Boolean.getBoolean is true only when the property's value is "true", ignoring case. An
      // unset property selects the JVMParameter_lowMem list.
      String[] memJVMParameters = config.getStringArray("services.service(" + i + ").JVMParameter_"
          + (highMem ? "highMem" : "lowMem"));

      // The array is sized to exactly the two lists, so j ends equal to parameters.length.
      String parameters[] = new String[sp.length + memJVMParameters.length];
      int j = 0;
      for (String param : sp) {
        parameters[j++] = param;
      }
      for (String param : memJVMParameters) {
        parameters[j++] = param;
      }
      serviceDefinition.setJvmParameters(parameters);
      for (String element : parameters) {
        log.debug("JVMPARAMETER :" + element);
      }

      // Argument and start parameter lists are stored as read, in configuration order.
      sp = config.getStringArray("services.service(" + i + ").argsParameter");
      serviceDefinition.setArgsParameters(sp);
      
      sp = config.getStringArray("services.service(" + i + ").startParameter");
      serviceDefinition.setStartParameters(sp);
      
      // System properties are gathered in a fixed order: common entries first, then the
      // OS-specific list, then the inherited values.
      Collection<String> col = new ArrayList<String>();
      sp = config.getStringArray("services.service(" + i + ").systemProperty");
      for (String element : sp) {
        col.add(element);
      }
      // Any os.name containing "linux" after lowercasing picks the Linux list, and every other OS
      // uses the Windows list.
      if (System.getProperty("os.name").toLowerCase().matches(".*linux.*")) {
        sp = config.getStringArray("services.service(" + i + ").LinuxSystemProperty");
      } else {
        sp = config.getStringArray("services.service(" + i + ").WindowsSystemProperty");
      }
      for (String element : sp) {
        col.add(element);
      }
      // Each entry here names a property of this JVM and is copied as name=value. For example,
      // user.language set to "en" becomes "user.language=en". A name unset in this JVM is skipped.
      sp = config.getStringArray("services.service(" + i + ").inheritedSystemProperty");
      for (String newProp : sp) {
        String value = System.getProperty(newProp);
        if (value != null) {
          col.add(newProp + "=" + value);
        }
      }
      sp = col.toArray(new String[0]);
      serviceDefinition.setSystemProperties(sp);
      for (String element : sp) {
        log.debug("SYSTEM PROPERTY :" + element);
      }
      // Dependency names are later resolved against allServiceDefinitions by startService, and
      // stopService scans them to find dependents.
      String ss[] = config.getStringArray("services.service(" + i + ").dependency");
      if (ss != null) {
        serviceDefinition.setDependencies(ss);
      }

      ss = config.getStringArray("services.service(" + i + ").postRestartSDependency");
      if (ss != null) {
        serviceDefinition.setPostRestartDependencies(ss);
      }
      
      ss = config.getStringArray("services.service(" + i + ").postRestartExecutor");
      if (ss != null) {
        serviceDefinition.setPostRestartExecutors(ss);
      }
      
      sprop = config.getString("services.service(" + i + ").order");
      if (sprop == null) {
        // The attribute form is read through getProperty and cast to String.
        sprop = (String) config.getProperty("services.service(" + i + ").[@order]");
      }
      if (sprop != null) {
        try {
          // "10" becomes order 10. A value such as "ten" throws NumberFormatException, which is
          // swallowed, so the definition keeps its default order.
          int iprop = Integer.parseInt(sprop);
          serviceDefinition.setOrder(iprop);
        } catch (Exception e) {
        }
      }

      sprop = config.getString("services.service(" + i + ").scope");
      if (sprop == null) {
        sprop = (String) config.getProperty("services.service(" + i + ").[@scope]");
      }
      // Scope matching ignores case: "Frame" goes to the frame list, "DEVICE" to the device list,
      // and any other value, such as "node", to the node list. A missing scope is logged, and the
      // definition can then be started only by name.
      if (sprop != null) {
        serviceDefinition.setScope(sprop);
        if (sprop.toLowerCase().equals("frame".toLowerCase())) {
          frameServiceDefinitions.add(serviceDefinition);
        } else if (sprop.toLowerCase().equals("device".toLowerCase())) {
          deviceServiceDefinitions.add(serviceDefinition);
        } else {
          nodeServiceDefinitions.add(serviceDefinition);
        }
      } else {
        log.error("service scope undefined for service: " + serviceName);
      }

      sprop = config.getString("services.service(" + i + ").type");
      if (sprop == null) {
        sprop = config.getString("services.service(" + i + ").[@type]");
      }
      // Without a type, the definition's type stays unset.
      if (sprop != null) {
        serviceDefinition.setType(sprop);
      } else {
        log.error("service type undefined for service: " + serviceName);
      }

      sprop = config.getString("services.service(" + i + ").webservicename");
      if (sprop == null) {
        sprop = config.getString("services.service(" + i + ").[@webservicename]");
      }
      if (sprop != null) {
        serviceDefinition.setWebServiceName(sprop);
      }
      
      // StringUtils.equalsIgnoreCase accepts a null type and then returns false, so only loadjvm
      // definitions get error commands. The OS test here uses NativeInfo rather than os.name.
      if(StringUtils.equalsIgnoreCase(serviceDefinition.getType(),"loadjvm")){
        if(NativeInfo.isLinux()){
          ss = config.getStringArray("services.service(" + i + ").onJVMErrorLinux");
        } else {
          ss = config.getStringArray("services.service(" + i + ").onJVMErrorWindows");
        }
        // An empty list leaves the definition's error commands unset.
        if (ss != null && ss.length != 0) {
          serviceDefinition.setOnJVMErrorCommands(ss);
        }
      }

      // The definition is stored even if its scope or type was missing.
      allServiceDefinitions.put(serviceName, serviceDefinition);
    }
    // Sorting happens once, after all definitions are parsed. It fixes the order in which
    // startNodeServices and startServices start node services.
    Collections.sort(nodeServiceDefinitions);
    Collections.sort(deviceServiceDefinitions);
    Collections.sort(frameServiceDefinitions);
  }


  
  /**
   * start a service and the services it depends on
   * 
   * @param serv
   *          service
   */
  public void startService(Service serv, String[] args) {
    // A fresh list per top-level call holds the chain of services being started, which is how
    // dependency loops are detected.
    startService(serv, new ArrayList<Service>(), args);
  }
  
  private synchronized void startService(Service serv, List<Service> servicesToStart, String[] args) {
    // A disabled service returns before joining the chain. A disabled dependency that has a
    // definition is allocated but never started, so the count below blocks its dependents.
    if (!serv.isEnabled()) {
      // ignore disabled services
      return;
    }
    // A service already in the chain means a cycle; for example, A needs B and B needs A, and the
    // second visit to A stops here.
    if (servicesToStart.contains(serv)) {
      log.error("loop detected in service dependency definition");
      return;
    }
    servicesToStart.add(serv);
    // The address is cleared on every start attempt, even when the service turns out to be already
    // running.
    serv.setInetAddress(null);

    log.debug("starting service " + serv.getName());
    if (serv.isRunning()) {
      log.debug("starting service " + serv.getName() + " already running");
      return;
    }
    String[] depServices = serv.getDependencies();
    for (int i = 0; depServices != null && i < depServices.length; i++) {
      ServiceDefinition subDef = allServiceDefinitions.get(depServices[i]);
      log.debug("starting service " + serv.getName() + ": requires service " + depServices[i]);
      if (subDef == null) {
        log.warn("starting service " + serv.getName() + ": required service " + depServices[i]
            + " not found. It might have been disabled in the service configuration");
      } else {
        // Dependencies are looked up by name alone, so only the instance with an empty URI is used
        // or created.
        Service sub = services.get(depServices[i]);
        if (sub == null) {
          sub = allocateService(subDef, "", "");
        }
        if (sub.isRunning()) {
          log.debug("starting service " + serv.getName() + ": dependent service " + sub.getName() + " is already running");
        } else {
          log.debug("starting service " + serv.getName() + ": dependent service " + sub.getName() + " will be started");
          this.startService(sub, servicesToStart, args);
          if (!sub.isRunning()) {
            log.warn("dependent service " + sub.getName() + " could not be started.");
            // After the first dependency that fails to start, the remaining ones are not
            // attempted. The count below then falls short.
            break;
          }
        }
      }
    }
    // A dependency with no Service instance counts as started. For example, with 3 dependencies,
    // one of them an unknown name, one running and one not, startedCount is 2, not 3, and this
    // service is not started.
    int startedCount = 0;
    for (int i = 0; depServices != null && i < depServices.length; i++) {
      Service sub = services.get(depServices[i]);
      if (sub == null) {
        // Probably disabled. Warning has been displayed above.
        startedCount++;
        continue;
      }
      if (sub.isRunning()) {
        startedCount++;
      }
    }
    if (depServices != null && (startedCount != depServices.length)) {
      log.error("service " + serv.getName() + " will not be started. At least one dependent service could not be started. startedCount " + startedCount
          + " depServices.length " + depServices.length);
    } else {
      if (serv.isRunning()) {
        // maybe starting a dependent service has started this one
        return;
      }
      long s = System.currentTimeMillis();
      log.info("[" + serv.getName() + "] starting");
      long freeMemory0 = 0;
      long freeMemory1 = 0;
      // The garbage collection and memory reading happen only with debug logging on. The
      // difference in free memory gives an approximate figure, divided by 1000 for K.
      if (log.isDebugEnabled()) {
        Runtime.getRuntime().gc();
        freeMemory0 = Runtime.getRuntime().freeMemory();
      }
      try {
        // An IOException is retried exactly once. If the second attempt fails too, it is logged
        // and the method returns with the service still in the chain. Other exceptions propagate.
        serv.start(args);
      } catch (IOException e) {
        try {
          serv.start(args);
        } catch (IOException e1) {
          log.error("service " + serv.getName() + " could not start.", e1);
          return;
        }
        
      }
      if (serv.isRunning()) {
        if (log.isDebugEnabled()) {
          freeMemory1 = Runtime.getRuntime().freeMemory();
          log.debug("[" + serv.getName() + "] started in " + (System.currentTimeMillis() - s) + "ms, memory used " + (freeMemory0 - freeMemory1) / 1000 + " K");
        } else {
          log.info("[" + serv.getName() + "] started in " + (System.currentTimeMillis() - s) + "ms");
        }
      } else {
        log.info("service " + serv.getName() + " could not start.");
      }
      // Taking the service off the chain lets a later sibling that also depends on it pass the
      // loop check.
      servicesToStart.remove(serv);
    }
  }

  /**
   * stop a service and the services depending on it
   * 
   * @param serv
   *          service
   */
  void stopService(Service serv) {
    // A fresh list per top-level call detects loops among dependents.
    stopService(serv, new ArrayList<Service>());
  }
  
  private synchronized void stopService(Service serv, List<Service> servicesToStop) {

    if (servicesToStop.contains(serv)) {
      log.error("loop detected in service dependency definition");
      return;
    }
    // Unlike starting, stopping walks toward dependents. Any definition that lists this service as
    // a dependency has every instance of it stopped first, whatever its URI, recursively.
    servicesToStop.add(serv);
    log.debug("stopping service " + serv.getName());
    if (!serv.isRunning()) {
      log.debug("stopping service " + serv.getName() + " already stopped");
      return;
    }
    Collection<ServiceDefinition> defs = allServiceDefinitions.values();
    for (ServiceDefinition def : defs) {
      String dep[] = def.getDependencies();
      for (String element : dep) {
        if (element.equals(serv.getName())) {
          // find all instances of sub service(with different ip)
          for (Service s : services.values()) {
            if (s.getName().equals(def.getName())) {
              if (s.isRunning()) {
                log.debug("stopping service " + serv.getName() + ": dependent service " + s.getName() + " will be stopped");
                this.stopService(s, servicesToStop);
              }
            }
          }
        }
      }
    }
    // Checked again because stopping a dependent may already have stopped this service. The
    // service leaves the chain only after it is stopped.
    if (serv.isRunning()) {
      log.debug("stopping service " + serv.getName() + " NOW");
      serv.stop();
      servicesToStop.remove(serv);
    }
  }

  /**
   * Stops services only on a development system or when the CleanShutdown property is "true";
   * otherwise nothing is stopped.
   */
  public void shutdown() {
    if (NativeInfo.isDevelopmentSystem()
        || Boolean.getBoolean("com.briberia.executive.service.ServiceExecutive.CleanShutdown")) {
      // The instances are copied into an array before the loop, and each is stopped directly
      // without any dependency ordering.
      Service serv[] = services.values().toArray(new Service[0]);
      for (Service service : serv) {
        service.stop();
      }
    }
  }

  /**
   * The MBean name comes from the service's MBEAN_NAME field. A registration failure, such as a
   * name that is already taken, is only logged as a warning.
   */
  private void registerMBean(Service sMBean) {
    try {
      MBeanUtils.registerMBean(sMBean, sMBean.MBEAN_NAME, ServiceMBean.class);
    } catch (Exception e) {
      // MBean already registered?
      if (log.isWarnEnabled()) {
        log.warn("Failed to register executive MBean '" + sMBean.MBEAN_NAME + "': " + e.getMessage());
      }
    }
  }

  /**
   * Returns the internal list itself, so callers see later changes to it and can change it.
   */
  public List<ServiceDefinition> getFrameServices() {
    return frameServiceDefinitions;
  }
  
  public List<ServiceDefinition> getDeviceServices() {
    return deviceServiceDefinitions;
  }

  /**
   * The instance is found by name plus URI, and the UID is not used. An unknown key returns
   * silently, unlike startService, which logs an error.
   */
  public void stopService(String name, String deviceUri, String deviceUid) {
    Service service = services.get(name + deviceUri);
    if (service == null) {
      return;
    }
    long s = System.currentTimeMillis();
    log.info("[" + name + "] stopping");
    stopService(service);
    log.info("[" + name + "] stopped in " + (System.currentTimeMillis() - s) + "ms");
  }

  public void startService(String name, String deviceUri, String deviceUid) {
    Service service = services.get(name + deviceUri);
    if (service == null) {
      log.error("Cannot start service, service not found '" + name + deviceUri + "'");
      return;
    }
    // Starts with no extra arguments, together with any dependencies.
    startService(service, null);
  }

  /**
   * Only node-scope definitions whose JVM reference equals jvmRef are started, in sorted order.
   */
  public void startServices(String jvmRef) {
    List<ServiceDefinition> defs = new ArrayList<ServiceDefinition>();
    for (ServiceDefinition serviceDefinition : nodeServiceDefinitions) {
      if (serviceDefinition.getJvmReference().equals(jvmRef)) {
        defs.add(serviceDefinition);
      }
    }
    allocateAndStartServices(defs);
  }

  /**
   * Called with the service that represents the dead JVM, so its JVM reference selects the
   * affected services.
   */
  public void jvmDiedNotification(Service jvmService, int ret) {
    String jvmRef = jvmService.getJvmReference();
    // Every service hosted by the dead JVM is marked as halted before the restart, so the restart
    // starts them again.
    for (Iterator<Service> iterator = services.values().iterator(); iterator.hasNext();) {
      Service service = iterator.next();
      // This matches instances of any scope, including the JVM service itself.
      if (service.getJvmReference().equals(jvmRef)) {
        service.setState(Service.HALTED_STATE);
      }
    }

    // only a JVM that was not stopped on executive request is handled as crashed
    if (!jvmService.isJvmShutdown()) {
      jvmService.setJvmShutdown(false);
      String[] commands = jvmService.getOnJVMErrorCommands();
      if (commands != null && commands.length != 0) {
        for (String command : commands) {
          // Commands run one after another, and each return code is only logged, so a failing
          // command does not stop the rest.
          int returnCode = ProcessUtil.loadProcess(command, "onJVMError command [" + command + "]");
          log.info("Command [" + command + "]  returned " + returnCode);
        }
      }
      // Only a value of "true" for this property stops the restart. An unset property allows it.
      if (!Boolean.getBoolean("com.briberia.executive.service.DO_NOT_RESTART_CRASHED_JVM")) {
        // The restart flag is "true" only while startServices runs, and it is reset only if
        // startServices returns normally.
        System.setProperty(JVM_RESTART_REFERENCE_PROPERTY_PREFIX + jvmRef, "true");
        startServices(jvmRef);
        System.setProperty(JVM_RESTART_REFERENCE_PROPERTY_PREFIX + jvmRef, "false");
        // The delay defaults to 1000 ms. An interruption just ends the wait early.
        int delay = Integer.getInteger("com.briberia.executive.service.PostRestartDelay", 1000);
        try {
          Thread.sleep(delay);
        } catch (InterruptedException e) {
        }
        // Each named service is stopped, together with its dependents, and then started again by
        // name with an empty URI.
        String[] servicesToRestart = jvmService.getPostRestartDependencies();
        for (String serviceName : servicesToRestart) {
          log.warn("reloading service: " + serviceName + " because JVM " + jvmService.getName() + " was restarted!");
          stopService(serviceName, "", "");
          startService(serviceName, "", "");
        }
        String[] executors = jvmService.getPostRestartExecutors();
        // Each class must have a public static no-argument getInstance that returns a
        // PostRestartExecutor. Any failure is logged, and the next class is still tried.
        for (String executorClassName : executors) {
          try {
            Class<?> executorClass = Class.forName(executorClassName);
            Method getInstance = executorClass.getMethod("getInstance");
            PostRestartExecutor executor = (PostRestartExecutor) getInstance.invoke(null);

            log.info("jvmDiedNotification - Executing the postRestartExecutor [" + executorClassName + "]");
            executor.execute();
          } catch (Exception e) {
            log.warn("jvmDiedNotification - Could not execute the postRestartExecutor [" + executorClassName +"]", e);
          }
        }
      }
    }
  }

  /**
   * Only loadjvm definitions with this JVM reference are stopped directly. Other services are
   * stopped only if they depend on one of them.
   */
  public void stopServices(String jvmRef) {
    for (ServiceDefinition def : allServiceDefinitions.values()) {
      if (def.getJvmReference().equals(jvmRef)) {
        if (def.getType().toLowerCase().equals("loadjvm".toLowerCase())) {
          stopService(def.getName(), "", "");
        }
      }
    }
  }

  public void reloadService(String name, String deviceUri, String deviceUid) throws ServiceException {
    // without extra arguments, as Service.reload() does
    reloadService(name, deviceUri, deviceUid, null);
  }

  public void reloadService(String name, String deviceUri, String deviceUid, String[] args) throws ServiceException {
    ServiceDefinition serviceDefinition = allServiceDefinitions.get(name);
    // An unknown name or a missing instance for this URI gives a ServiceException instead of a
    // silent return.
    Service service = serviceDefinition == null ? null : services.get(serviceDefinition.getName() + deviceUri);
    if (service == null) {
      throw new ServiceException("Cannot reload service, service not found '" + name + deviceUri + "'");
    }
    long s = System.currentTimeMillis();
    log.info("[" + name + "] reloading");
    service.reload(args);
    log.info("[" + name + "] reloaded in " + (System.currentTimeMillis() - s) + "ms");
  }


  /**
   * Any failure, such as an unknown name or a missing instance for this URI, becomes a
   * ServiceException with no message.
   */
  public boolean isRunning(String name, String deviceUri, String deviceUid) throws ServiceException {
    try {
      ServiceDefinition serviceDefinition = allServiceDefinitions.get(name);
      Service service = services.get(serviceDefinition.getName() + deviceUri);
      return service.isRunning();
    } catch (Exception e) {
      throw new ServiceException();
    }
  }
}
