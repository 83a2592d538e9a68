/*
 * Runs a loopback command server inside a JVM that attaches, stops, reloads and reports on
 * Serviceable instances loaded by class name. main reads the executive and JMX ports from system
 * properties, sets up logging and a JMX server with one connector per listed port, then starts
 * this thread. run accepts one connection at a time and passes its streams to handler, which
 * decodes a length-prefixed attribute list and dispatches on its command. A start goes through
 * attachService, which checks the id map, then attachServiceLocal, which sets system properties,
 * extends the class loader and class path, and instantiates and starts the service. The services
 * map, keyed by id, is read and written only by handler and attachService.
 */
package com.briberia.executive.service;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.commons.logging.Log4cxxManager;
import com.briberia.commons.logging.Log4jManager;
import com.briberia.commons.management.JMXServerUtils;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.executive.service.util.Attribute;
import com.briberia.executive.service.util.EncodeDecode;
import com.briberia.icontrol.tools.Log4JHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogManager;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class ServiceLauncherThread extends Thread {
	
	private final static Log log = LogFactory.getLog(ServiceLauncherThread.class);
	private ServerSocket serverSocket;
	private ClassLoader classLoader = null;

	//--- services attached to the active JVM.
	private HashMap<String, Serviceable> services = new HashMap<String, Serviceable>(); 
	/**
	 * Loopback TCP port for commands, set once by the constructor and used by run to bind.
	 */
	private int portNumber;
	
	//------------------------------------------------------------------------------------------------------------------------
	// ctor ServiceLauncherThread
	//------------------------------------------------------------------------------------------------------------------------
	public ServiceLauncherThread(int portNumber) {
		// This name appears in thread dumps and in the uncaught-exception log that main installs.
		this.setName("Service Launcher");
		this.portNumber = portNumber;
	}

	//------------------------------------------------------------------------------------------------------------------------
	// run api from java.lang.Thread
	//------------------------------------------------------------------------------------------------------------------------
	public void run() {
		//--- open server socket ---
		try {
			//--- only this machine's executive and tools may send commands: loopback only ---
			this.serverSocket = new ServerSocket(this.portNumber, 50, InetAddress.getByName("localhost"));
			if (log.isDebugEnabled()) {
				log.debug("run - Server on port " + this.portNumber + " started");
			}
		} catch (IOException e) {
			// If binding fails, serverSocket stays null, so the accept loop below never runs and
			// the thread ends right after logging; no retry is made.
			log.fatal("run - Could not listen on port:" + this.portNumber, e);
		} 

		//--- we want to be listening to connections all the time.
		while (this.serverSocket != null) {
			//--- trap any exception that could occur ---
			Socket handlerSocket = null;
			try {
				// accept blocks until a client connects; connections are served strictly one after
				// another, and up to 50 more wait in the backlog meanwhile.
				handlerSocket = this.serverSocket.accept();
				OutputStream out = handlerSocket.getOutputStream();
				InputStream in = handlerSocket.getInputStream();
				if (log.isDebugEnabled()) {
					log.debug("accepting connection on port " + this.portNumber );
				}
				// handler may close the streams itself on bad input; the finally below closes the
				// socket in every case, so each connection carries at most one command.
				handler(in, out);
			} catch (Exception exc) {
				//--- a java.net.SocketException is thrown when the socket is closed. ---
				if (!(exc instanceof SocketException)) {
					// A SocketException is dropped silently; any other failure, such as a
					// ClassCastException from a badly typed attribute, is logged and the loop
					// moves on to the next connection.
					log.error("ServiceManagerThread", exc);
				}
			} finally {
				//--- the the current handlerSocket still exists, then we fully close it. ---
				if (handlerSocket != null) {
					// A failure to close is ignored because this connection is finished either
					// way.
					try { handlerSocket.close(); } catch ( IOException e) {}
				}
			}
		}
		// Reached only when serverSocket is null at the loop check, which happens only when the
		// bind above failed, since nothing else assigns it.
		log.debug("run thread : exit");
	}

	//------------------------------------------------------------------------------------------------------------------------
	// command handler
	//------------------------------------------------------------------------------------------------------------------------
	private void handler(InputStream in, OutputStream out) throws IOException {
		//--- parse the notification.
		HashMap<String, Object> cmdMap = new HashMap<String, Object>();
		String command = null;
		String className = null;
		String classPath = null;
		String serviceName = null;
		String id;
		
		// The frame header is two bytes taken by a single read call; a short read of one byte ends
		// the connection just as end of stream does.
		ByteBuffer lenBuf = ByteBuffer.allocate(2);
		//--- read the lenght ---
		int len = in.read(lenBuf.array(), 0, 2);
		if (len != 2) {
			in.close();
			out.close();
			return;
		}
		//--- the length is an unsigned 16 bit value ---
		int required = lenBuf.getShort() & 0xffff;
		// ByteBuffer reads big-endian and the mask keeps the value unsigned: header bytes 0xFF
		// 0xFE give 65534 rather than -2, so a body holds at most 65535 bytes, and an empty body
		// ends the connection.
		if (required == 0) {
			in.close();
			out.close();
			return;
		}
		
		//--- Here we should check for the length of the command ---
		ByteBuffer buf = ByteBuffer.allocate(required);
		int read = 0;
		// read may return fewer bytes than asked, so the offset advances until the body is
		// complete, e.g. 300 required arriving as 200 then 100; end of stream before that drops
		// the command.
		while (read < required) {
			int count = in.read(buf.array(), read, required - read);
			if (count == -1) {
				in.close();
				out.close();
				return;
			}
			read += count;
		}
		
		//--- Here we should try to decode a serialized object ---
		EncodeDecode dec = new EncodeDecode();
		Object[] cmd;
		try {
			// The body must decode to an Object[]; any other type raises ClassCastException, a
			// null result is rejected below, and each element is later cast to Attribute.
			cmd = (Object[]) dec.decode(buf);
		} catch (ClassCastException e) {
			log.fatal("invalid stream received");
			in.close();
			out.close();
			return;
		}
		
		if (cmd == null) {
			log.fatal("invalid stream received");
			in.close();
			out.close();
			return;
		}
		
		// A repeated key keeps its last value. Keys read below are command, servicename, id,
		// classname, classpath, startparameters and systemproperties.
		for (int index=0; index < cmd.length; index++) {
			Attribute attr = (Attribute) cmd[index];
			cmdMap.put(attr.key, attr.value);
		}
		
		//--- the notification includes a command to be processed
		command = (String) cmdMap.get("command");
		if (command == null) {
			in.close();
			out.close();
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("processing command: " + command);
		}
		
		//--- client would like to shutdown ---
		if (command.equals("kill")) {
			// kill stops every attached service in map order, clears the map and exits the JVM
			// with status 0; no reply byte is written.
			Iterator<Serviceable> it = services.values().iterator();
			while(it.hasNext()) {
				Serviceable ser = it.next();
				if (ser != null) {
					ser.stop();
				}
			}
			services.clear();
			out.flush();
			in.close();
			out.close();
			System.exit(0);
		}

		// A command other than start, stop, reload or status falls through with no reply, and run
		// then closes the socket.
		if (command.equals("start")) {
			//--- process start commands ---
			serviceName = (String) cmdMap.get("servicename");
			// A missing servicename or id is answered with one byte 0xFF, the low eight bits of
			// -1.
			if (serviceName == null) {
				log.error("start command received with no service name");
				out.write(-1);
				return;
			}
			id = (String) cmdMap.get("id");
			if (id == null) {
				log.error("start command received with no service id");
				out.write(-1);
				return;
			}
			if (log.isDebugEnabled()) {
				log.debug("Received request to start service [" + serviceName + "]");
			}
			
			className = (String) cmdMap.get("classname");
			classPath = (String) cmdMap.get("classpath");
			// Both lists arrive as Object[] whose elements must be Strings; an absent key gives an
			// empty array.
			Object[] param = (Object[]) cmdMap.getOrDefault("startparameters", new Object[0]);
			String[] parameters = new String[param.length];
			for (int index = 0; index < param.length; index++) {
				parameters[index] = (String) param[index]; 
			}
			
			param = (Object[]) cmdMap.getOrDefault("systemproperties", new Object[0]);
			String[] systemProperties = new String[param.length];
			for (int index = 0; index < param.length; index++) {
				systemProperties[index] = (String) param[index]; 
			}
					
			// The reply stays 0 when classname is absent, so nothing is loaded; otherwise it is
			// the attach result, 1 for attached or already attached and 0 for a failure.
			int state = 0;
			if (className != null) { 
				state = this.attachService(serviceName, id, className, classPath, parameters, systemProperties);
			}
			
			//--- write state ---
			out.write((byte) state);
			return;
			
		} else if (command.equals("stop")) {
			//--- process stop commands ---
			serviceName = (String) cmdMap.get("servicename");
			id = (String) cmdMap.get("id");
			// Services are found by id; servicename is used only in log messages. An unknown id
			// does nothing, and stop never sends a reply byte.
			Serviceable service = services.get(id);

			//--- stop the service if it is attached ---
			try {
				if (service != null) {
					long s = System.currentTimeMillis();
					log.warn("[" + serviceName + "] stopping");
					service.stop();
					log.warn("[" + serviceName + "] stopped in " + (System.currentTimeMillis() - s) + "ms");
					// The entry is removed only after stop returns; if stop throws, the id stays
					// attached, and a later start with that id returns 1 without starting
					// anything.
					services.remove(id);
				}
			} catch (Exception e) {
				log.error("[" + serviceName + "] could not be stopped ", e);
			}
			return;
			
		} else if (command.equals("reload")) {
			//--- process reload commands ---
			serviceName = (String) cmdMap.get("servicename");
			id = (String) cmdMap.get("id");
			Object[] param = (Object[]) cmdMap.getOrDefault("startparameters", new Object[0]);
			String[] parameters = new String[param.length];
			for (int index = 0; index < param.length; index++) {
				parameters[index] = (String) param[index]; 
			}
			Serviceable service = services.get(id);

			//--- reload the service if it is attached ---
			if (service != null) {
				try {
					// reload hands the new parameters to the running instance without removing or
					// recreating it; a ServiceException is logged and the service stays attached.
					// No reply byte is written.
					service.reload(parameters);
				} catch(ServiceException e) {
					log.error("[" + serviceName + "] could not be reloded", e);
				} 
			}
			return;
			
		} else if (command.equals("status")) {
			//--- process status commands ---
			serviceName = (String) cmdMap.get("servicename");
			id = (String) cmdMap.get("id");
			Serviceable service = services.get(id);

			// The status reply is one byte, 1 when this id is attached and 0 otherwise; another id
			// under the same service name does not count.
			out.write(service == null ? 0 : 1);
			return;
			
		}
		
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// service attachment
	//------------------------------------------------------------------------------------------------------------------------
	private int attachService(String serviceName, String id, String className, String classPath, String[] startParameters, String[] systemProperties) {
		//--- check if we already have the service attached ---
		if (services.containsKey(id)) {
			// An id already attached answers 1 without loading or starting again, so repeating
			// start for one id has no further effect.
			return 1;
		}
		
		// Only a started service, state 1, is recorded; after a failure the instance is dropped
		// and the id stays free for a retry.
		AttachState attachState = attachServiceLocal(serviceName, className, classPath, startParameters, systemProperties);
		if (attachState.state == 1) {
			//--- we add the id to the list of attached services. --- 
			services.put(id, attachState.service);
		}
		//--- return the state of attachment ---
		return attachState.state;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// service attachment in the current JVM
	//------------------------------------------------------------------------------------------------------------------------
	public static AttachState attachServiceLocal(String serviceName, String className, String classPath, String[] startParameters, String[] systemProperties) {
		// AttachState begins with state 0 and no service, so every early return below reports
		// failure.
		AttachState attachState = new AttachState();
		boolean DEBUG = log.isDebugEnabled();
		if (DEBUG) {
			log.debug("attachService, className="+className+" classPath="+classPath);
		}
		
		for (String systemProperty: systemProperties) {
			// Each entry splits at its first '=' only, so "a=b=c" sets property a to "b=c"; an
			// entry without '=' makes atr[1] throw, which is logged while the remaining entries
			// are still set. These properties are JVM-wide and stay set even when the attach
			// fails.
			String[] atr = systemProperty.split("=", 2);
			try {
				String previous = System.setProperty(atr[0], atr[1]);
				if (DEBUG) {
					if (previous == null) {
						log.debug("setting system property: " + atr[0] + "=" + atr[1]);  
					} else {
						log.debug("setting system property: " + atr[0] + " from: " + previous + "  to: " + atr[1]);
					}
				}
			} catch (Exception e) {
				log.error("cannot set system property: " + systemProperty);
				if (DEBUG) log.debug("cannot set system property error code: " + e.getMessage());
			}
		}
		
		//--- attach service ---
		URL[] urls = new URL[0];
		try {
			//--- the ClassPath is converted to URL elements. If one of the URL is malformed the no jar could be added. ---
			urls = getURLs(classPath);
			//--- Print the current class loader ---
			dumpClassLoader(ServiceLauncherThread.class, log);

			//--- Here we add the URLs to the current class loader ---
	        ClassLoader classLoader = ServiceLauncherThread.class.getClassLoader();
	        Class[] paramTypes = new Class[1];
	        paramTypes[0] = URL.class;
	        Object[] params = new Object[1];
	        // The loader of this class must expose a public myAddURL(URL), looked up on the
	        // loader's runtime class; if it is missing, NoSuchMethodException reaches the outer
	        // catch and the result is 0. URLs are added in class path order.
	        Method method = classLoader.getClass().getMethod("myAddURL", paramTypes);
			for (URL url: urls) {
				params[0] = url;
				method.invoke(classLoader, params);
				if (DEBUG) {
					log.debug("adding url: " + url.toExternalForm()); 
				}
			}
			
			//--- in case we do not have urls available then the service is unavailable.
			if (urls == null) {
				attachState.state = -1;
				return attachState;
			}

			//--- load the service class ---
			Class serviceClass = Class.forName(className);
			if (DEBUG) log.debug("class [" + className +  "] loaded");
			
			//--- create instance without any arguments ---
			try {
				// A public no-arg constructor is tried first, and only when none exists is a
				// public static getInstance() called; a class that is not a Serviceable fails with
				// ClassCastException on assignment, which the catches below turn into state 0.
				Constructor<Serviceable> noArgConstructor = serviceClass.getConstructor();
				attachState.service = noArgConstructor.newInstance();
			
			} catch (NoSuchMethodException e) {
				log.debug("class [" + className +  "] public default constructor doesn't exist. We will try the getInstance method.");
				try {
					Method method1 = serviceClass.getMethod("getInstance");
					attachState.service = (Serviceable) method1.invoke(null);
				} catch (Exception e1) {
					//--- couldn't attach class ---
					log.error("class [" + className +  "] could not be loaded. error code [" + e1.getMessage(), e1);
					attachState.state = 0;
					return attachState;
				} 
			} catch (Exception e) {
				//--- couldn't attach class ---
				log.error("class [" + className +  "] could not be loaded.", e);
				attachState.state = 0;
				return attachState;
			} 
			
			if (DEBUG) log.debug("service for class [" + className +  "] instantiated");
			
		} catch(Exception e) {
			//--- couldn't attach class ---
			log.error("class [" + className +  "]", e);
			// The URLs added so far are logged to show which class path the failed lookup used.
			log.error("using URLs: ");
			for (URL url: urls) {
				log.error("url: " + url.toExternalForm());
				
			}
			//--- Print the current class loader ---
			dumpClassLoader(ServiceLauncherThread.class, log);
			attachState.state = 0;
			return attachState;
		} catch( Error err) {
			//--- couldn't attach class ---
			log.error("class [" + className +  "]", err);
			// Errors are caught separately because linkage failures such as NoClassDefFoundError
			// or ExceptionInInitializerError are not Exceptions; they give the same result 0.
			log.error("using URLs: ");
			for (URL url: urls) {
				log.error("url: " + url.toExternalForm());
				
			}
			//--- Print the current class loader ---
			dumpClassLoader(ServiceLauncherThread.class, log);
			attachState.state = 0;
			return attachState;
		}

		//--- start service ---
		try {
			// Any Throwable from start, Errors included, makes the result 0, and attachService
			// then discards the instance; the system properties and class path entries added above
			// stay in effect.
			attachState.service.start(startParameters);
			attachState.state = 1;
		} catch(Throwable e) {
			log.error("[" + serviceName + "] FAILED", e);
			attachState.state = 0;
		}
		return attachState;
	}

	//------------------------------------------------------------------------------------------------------------------------
	// ClassLoader
	//------------------------------------------------------------------------------------------------------------------------
	public ClassLoader getClassLoader() {
		return classLoader;
	}
	
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// helpers
	//------------------------------------------------------------------------------------------------------------------------
	private static URL[] getURLs(String classPath) {
		ArrayList<URL> vUrls = new ArrayList<URL>();
		String systemP = System.getProperty("java.class.path");
		// Both lists split on ';' and ':', and entries are compared as absolute Files. Example:
		// with java.class.path "/app/x.jar", classPath "/app/x.jar:lib/y.jar" and working
		// directory /app, only /app/lib/y.jar becomes a URL and the property becomes
		// "/app/x.jar:/app/lib/y.jar:".
		String systemPaths[] = systemP.split("[;:]");
		Set<File> systemFiles = new HashSet<File>(systemPaths.length);
		for (int i = systemPaths.length-1; i >= 0; --i) {
			systemFiles.add( (new File(systemPaths[i])).getAbsoluteFile() );
		}
		String[] paths = classPath.split("[;:]");
		StringBuffer bufCP = new StringBuffer(systemP);
		bufCP.append(File.pathSeparatorChar);
		boolean DEBUG = log.isDebugEnabled();
		//--- try to add the URL elements array ---
		for (int i=0; i < paths.length; i++) {
			String path = paths[i];
			File file = (new File(path)).getAbsoluteFile();
			// A missing file is only warned about; its URL is still added.
			if (!file.exists()) {
				log.warn("file does not exist: " + paths[i]);
			}
			if (!systemFiles.contains(file)) {
				URI uri = file.toURI();
				try {
					vUrls.add( uri.toURL() );
					bufCP.append(file.getAbsolutePath()).append(File.pathSeparatorChar);
				} catch (MalformedURLException e) {
					log.error("malformed " + paths[i]);
					// One malformed entry discards every URL gathered so far and returns null
					// before java.class.path is touched.
					return null;
				}
			} else {
				if (DEBUG) log.debug("found duplicate; ignoring: " + paths[i]);
			}
		}
		URL[] urls = new URL[vUrls.size()];
		for (int i = 0; i<vUrls.size(); i++) {
			urls[i] = vUrls.get(i);
		}
		vUrls = null;
		// Rewriting the property makes later calls here treat these entries as already present and
		// skip them.
		System.setProperty("java.class.path", bufCP.toString());
		if (DEBUG) log.debug("out getURL: with [" + urls.length + "] elements");
		return urls;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// debug helpers
	//------------------------------------------------------------------------------------------------------------------------
	public static void dumpClassLoader(Class clazz, Log log) {
		// The defining loader and the thread's context loader are both logged because they can
		// differ; nothing is printed unless debug is enabled.
		if (log.isDebugEnabled()) {
			log.debug("for class: " + clazz.getName());
			ClassLoader ocl = clazz.getClassLoader();
			ClassLoader tcl = Thread.currentThread().getContextClassLoader();
			log.debug("class class loader: " + ocl);
			log.debug("thread class loader: " + tcl);
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// main thread execution
	//------------------------------------------------------------------------------------------------------------------------
	public static void main(String[] args) {
	
		// Lowers java.util.logging's root logger to WARNING before anything else logs.
		LogManager.getLogManager().getLogger("").setLevel(Level.WARNING);
            
    	//Klogging routine starts here
        Log4JHelper.redirectStandardOutputs();
        /**
         * Log every uncaught exception
         */
        Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler()
		{
		    private final Logger log = org.apache.log4j.LogManager.getLogger("KX");
		    public void uncaughtException(Thread t, Throwable e)
            {
                // Installed before any configuration is read, so a later uncaught exception, such
                // as a NumberFormatException from a bad port string on this thread, is logged as
                // fatal.
                log.fatal("Uncaught exception on Thread: " + t.getName(), e);
            }
		}); 
		String executivePortNumberS = System.getProperty("com.briberia.executive.K3PORT"); 
		// Both port properties are required; when either is absent, main returns before any server
		// or thread is created.
		if (executivePortNumberS == null) {
			return;
		}
		String jmxPortNumber = System.getProperty("com.briberia.executive.JMXPORT");
		if( jmxPortNumber == null)
		{
			return;
		}
		/**
		 * JMX server - starts here
		 */
		MBeanServer jmxserver = MBeanServerFactory.createMBeanServer();
		//Get the Agent from the environment
        try
        {
			// The delegate MBean's MBeanServerId becomes the agent id; if the lookup fails, null
			// is stored instead.
			ObjectName delegateObjName = new ObjectName("JMImplementation:type=MBeanServerDelegate");
			String serverId = (String) jmxserver.getAttribute(delegateObjName, "MBeanServerId");
			MBeanUtils.setAgentId(serverId);
        }
        catch (Exception e)
        {
            MBeanUtils.setAgentId(null);
            log.warn("Could not get MBean Agent Id", e);
        }
        /** Add platform MBeans to the MBeanServer */
        try
        {
            JMXServerUtils.registerPlatformMBeans(jmxserver);
        }
        catch (JMException e)
        {
            log.error("Cannot register platform MBeans", e);
        }
        // JMXPORT may list several ports separated by commas, e.g. "9010,9011" gives two
        // connectors, and Integer.decode also takes hex or octal forms. A port that fails is
        // retried once after five seconds, then logged as fatal and skipped while startup
        // continues.
        String[] jmxportsString = jmxPortNumber.split(",");

        for(String element: jmxportsString)
        {
            int jmxport = Integer.decode(element);
            try
            {
                JMXServerUtils.addJMXConnector(jmxserver, jmxport);
                log.debug("run - JMX Server on port " + jmxport + " started");
            }
            catch (IOException e)
            {
                log.warn("Could not listen on port:" + jmxPortNumber + " retrying");
                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e1)
                {
                }
                try
                {
                    JMXServerUtils.addJMXConnector(jmxserver, jmxport);
                }
                catch (IOException e1)
                {
                    log.fatal("Could not listen on port:" + jmxPortNumber, e);
                }
            }
        }
		// Initialize Log4j 
		Log4jManager.getInstance();
		// Initialize Log4cxx in native code, if enabled
		if(Boolean.getBoolean("com.briberia.executive.initNativeLogging"))
		{
			// Native logging starts only when the property is "true", ignoring case, as
			// Boolean.getBoolean reads it.
			Log4cxxManager.getInstance();
		}
		
		//--- int the port number and start service ---
		int portNumber = Integer.decode(executivePortNumberS);

		// The command thread starts last, after JMX and logging are ready; main then returns while
		// this non-daemon thread keeps the JVM running.
		ServiceLauncherThread serviceManager = new ServiceLauncherThread(portNumber);
		serviceManager.start();
	}

	/**
	 * Result of attaching a service: the attachment state and the service instance.
	 */
	public static class AttachState {
		/**
		 * 1 only after the instance was created and its start returned; 0, the default, for any
		 * load, instantiation or start failure.
		 */
		public int state;
		/**
		 * Set whenever an instance was created, even when start then failed; null when creation
		 * failed.
		 */
		public Serviceable service;
	}

	
}
