/*
 * Wraps one ServiceDefinition and drives that service's lifecycle according to its type.
 * "loadclass" services are attached in this process or commanded over a socket to a listening JVM.
 * "loadjvm" services spawn a separate java process, or apply their settings in place when the jvm
 * reference equals this JVM's own port. "webservice" services are started and stopped through an
 * HTTP manager on localhost, and "test" services only change state. start, stop, reload and
 * getServiceStatus share the state field, the socket input stream, the spawned Process and a kill
 * timer, while remote commands are Attribute name/value arrays encoded by EncodeDecode.
 */
package com.briberia.executive.service;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.commons.process.FlushStream;
import com.briberia.executive.ExecutiveBoot;
import com.briberia.executive.ExecutiveException;
import com.briberia.executive.FrameExecutive;
import com.briberia.executive.service.util.Attribute;
import com.briberia.executive.service.util.EncodeDecode;
import com.briberia.executive.service.util.JvmSocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.ObjectName;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Service implements ServiceMBean, Comparable<Service>{
	
	private static Log log = LogFactory.getLog(Service.class);

	/**
	 * All static configuration lives here; most getters delegate to it, and setEnabled and
	 * setStartParameters write through to this same definition object instead of keeping local
	 * copies.
	 */
	private final ServiceDefinition def;
	/**
	 * Built from ServiceMBean's package and the quoted string "Service.<name>", then rebuilt by
	 * setDeviceUri with ".<deviceUri>" appended; e.g. name "audio" with URI "slot3" quotes
	 * "Service.audio.slot3".
	 */
	public String MBEAN_NAME;
	/**
	 * Only RUNNING_STATE and HALTED_STATE are assigned in this class, but setState accepts any
	 * int, which getStateToString reports as an unknown state.
	 */
	private int state = HALTED_STATE;
	
	public static final int RUNNING_STATE = 1;
	public static final int HALTED_STATE = 0;
	/**
	 * Milliseconds the kill path waits in process.waitFor before the timer interrupts the waiting
	 * thread and the process is destroyed.
	 */
	private static final long MAX_WAIT_FOR_DEAD_JVM = 30000L;

	/**
	 * Passed to a spawned JVM as a -D option set to true when the restart flag for its jvm
	 * reference is set in this JVM.
	 */
	public static final String JVM_CRASH_RESTART_PROPERTY_NAME = "com.briberia.executive.JVMcrashRestart";
	// Tomcat's manager account for webservice services
	public static final String TOMCAT_USER_PROPERTY_NAME = "com.briberia.executive.tomcat.user";
	/**
	 * Read together with the user property at each webservice start and stop, and sent as HTTP
	 * Basic credentials.
	 */
	public static final String TOMCAT_PASSWORD_PROPERTY_NAME = "com.briberia.executive.tomcat.password";
	
	/**
	 * Host of a remote JVM; when null, loadclass start connects to localhost and stop and reload
	 * use the socket factory's single-argument overload.
	 */
	private InetAddress inetAddress = null;
	
	/**
	 * Only stored and reported by toString and its accessors here.
	 */
	private Integer logicalSlotId; // Slot Id
	/**
	 * Empty by default; a non-empty URI makes getStartParameters append baseURI and deviceUid
	 * entries, and deviceUid is appended to the name in the id sent with remote commands.
	 */
	private String deviceUri = "";   
	private String deviceUid = "";	
	
	/**
	 * Only stored and returned here.
	 */
	private InetAddress publicInetAddress = null;

	@Override
	public String toString() {
			
		return def.getName()+" uid: "+deviceUid+" uri: "+deviceUri +
		" InetAddress: " +(inetAddress == null ? "null" : inetAddress.getHostAddress()) + " " +
		"HardSlotID: "+logicalSlotId;
	};


	public String getDeviceUid() {
		return deviceUid;
	}

	public void setDeviceUid(String deviceUid) {
		this.deviceUid = deviceUid;
	}

	/**
	 * The MBean name starts without a device URI; setDeviceUri replaces it later.
	 */
	public Service (ServiceDefinition definition) {
		def = definition;
		MBEAN_NAME = ClassUtils.getPackageName(ServiceMBean.class)+":name="+ObjectName.quote("Service."+def.getName());
	}
	
	/**
	 * Set only when a loadclass service with an empty jvm reference is attached in this process;
	 * stop and reload call it directly and do nothing while it is null.
	 */
	private Serviceable service = null;
	
	public void setState(int state) {
		this.state = state;
	}
	
	public int getState() {
		return state;
	}
	
	public boolean isRunning() {
		return (state == RUNNING_STATE);
	}
	
	/**
	 * Input stream of the latest command socket; start reads its one-byte reply from it, while
	 * stop and reload overwrite it without reading.
	 */
	private InputStream in = null;
	
	/**
	 * The most recent java process spawned by loadProcess; the kill path waits on it and destroys
	 * it on timeout or send failure.
	 */
	private Process process = null;

	/**
	 * Recreated for each kill that waits on a process; any earlier timer is cancelled first so at
	 * most one pending interrupt exists.
	 */
	private Timer timer;

	/**
	 * Cleared just before a JVM is spawned and set just before the kill command is sent, exposed
	 * through isJvmShutdown.
	 */
	private boolean jvmShutdown = false;
	
	public boolean isJvmShutdown() {
		return jvmShutdown;
	}


	public void setJvmShutdown(boolean jvmShutdown) {
		this.jvmShutdown = jvmShutdown;
	}
	public String getDeviceUri() {
		return deviceUri;
	}


	/**
	 * A null URI is stored but leaves MBEAN_NAME unchanged; getStartParameters treats null like
	 * empty.
	 */
	public void setDeviceUri(String deviceUri) {
		this.deviceUri = deviceUri;
		if (deviceUri != null)
			MBEAN_NAME = ClassUtils.getPackageName(ServiceMBean.class)+":name="+ObjectName.quote("Service."+def.getName()+"."+deviceUri);
	}


	public String[] getArgsParameters() {
		return def.getArgsParameters();
	}
	
	public String getClassName() {
		return def.getClassName();
	}
	
	public String getClassPath() {
		return def.getClassPath();
	}
	
	/**
	 * With a device URI, returns a new array holding the definition's parameters plus two entries;
	 * e.g. {"a"} with URI "u" and uid "7" gives {"a","baseURI=u","deviceUid=7"}. Without a URI it
	 * returns whatever the definition returns.
	 */
	public String[] getStartParameters() {
		if(StringUtils.isEmpty(deviceUri))
			return def.getStartParameters();
		else{
			String dsp[] = def.getStartParameters();
			String sp[] = new String[dsp.length + 2];
			int i = 0;
			// i ends at dsp.length, so the two extra entries land in the last two slots.
			for( ; i < dsp.length ; i++)
				sp[i] = dsp[i];
			sp[i++] = "baseURI="+deviceUri;
			sp[i] = "deviceUid="+deviceUid;
			return sp;
		}
	}
	
	public String getName() {
		return def.getName();
	}
	
	public Integer getLogicalSlotId() {
		return logicalSlotId;
	}

	public void setLogicalSlotId(Integer logicalSlotId) {
		this.logicalSlotId = logicalSlotId;
	}

	public String getStateToString() {
		if (state == HALTED_STATE)
			return "HALTED_STATE";
		else
			if (state == RUNNING_STATE)
				return "RUNNING_STATE";
			else
				return "UNKNOWN STATE: "+state;
	}
	
	public String[] getDependencies() {
		return def.getDependencies();		
	}
	
	public String getType() {
		return def.getType();
	}
	
	public String getScope() {
		return def.getScope();
	}
	
	public String getJvmReference() {
		return def.getJvmReference();
	}
	
	public String[] getJvmParameters() {
		return def.getJvmParameters();
	}
	
	public String[] getSystemProperties() {
		return def.getSystemProperties();
	}
	
	public String getWebServiceName() {
		return def.getWebServiceName();
	}
	
	public InetAddress getInetAddress() {
		return inetAddress;
	}
	
	public boolean isEnabled() {
		return def.isEnabled();
	}
	
	public void setEnabled(boolean value) {
		def.setEnabled(value);
	}
	
	public void setStartParameters(String[] parameters) {
		def.setStartParameters(parameters);
	}
	
	/**
	 * Returns at once when disabled or already running. The state is set to RUNNING before any
	 * work, so unsynchronized readers of isRunning see it running during a slow start; the failure
	 * paths below reset it to HALTED, and IOExceptions are rethrown only after that reset. Type
	 * names are matched case-insensitively.
	 */
	public synchronized void start(String[] extraArgs) throws IOException {

		if(!isEnabled())
			return;
		if (isRunning())
			return;
		setState(RUNNING_STATE);	

		//**********************************************************************************
		//                      SERVICE IN LOCAL JVM
		//**********************************************************************************		

		if (def.getType().toLowerCase().equals("loadclass".toLowerCase())) {
			// An empty jvm reference means attach inside this JVM; both the Serviceable and the
			// resulting state come from the launcher's AttachState.
			if (def.getJvmReference().equals("")) { 
				ServiceLauncherThread.AttachState attachState = ServiceLauncherThread.attachServiceLocal(
						def.getName(),def.getClassName(),def.getClassPath(),addStringArray(getStartParameters(),extraArgs),def.getSystemProperties());
				service = attachState.service;
				setState(attachState.state);
				return;
			}
			
			// Connect target is the configured address, else localhost.
			InetAddress ia;
			if (getInetAddress() != null)
				ia = getInetAddress();
			else
				// the service assumed it will be run on the localhost, whose launcher listens on loopback only
				try {
					ia = InetAddress.getByName("localhost");
				} catch (UnknownHostException e) {
					log.error("class ["+def.getClassName()+"] could not get localhost address. Service ["+def.getName()+"]",e);
					setState(HALTED_STATE);
					return;				
				}
			
			int port;
			try {
				// For remote loadclass services the jvm reference is a TCP port number; a
				// non-numeric value halts the service without throwing.
				port = Integer.parseInt(def.getJvmReference());				
			} catch (NumberFormatException e) {
				log.error("class ["+def.getClassName()+"] invalid port number ["+def.getJvmReference(),e);
				setState(HALTED_STATE);
				return;
			}			

			// Retries the connection every 500 ms for up to 20 seconds so the target JVM has time
			// to open its listener; e.g. a listener that opens after 3 s is reached around the
			// seventh attempt.
			long startTime = System.currentTimeMillis();
			long endTime = startTime + 20000L;
			Socket socket = null;
			while(System.currentTimeMillis() < endTime) {
				try {					
					socket = new Socket(ia,port);
					break;
				} catch (IOException e) {
					log.debug("trying to connect to "+ia.getHostAddress()+" ... will retry on port "+port);
					socket = null;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e0) {
						//do nothing
					}
				} 
			}

			if(socket == null){
				log.error("cannot start service "+def.getName()+" . Cause: cannot connect to JVM on port "+port+" ,  class name ["+def.getClassName()+"]");
				setState(HALTED_STATE);
				return;
			}


			log.debug("connected to port "+port);
			OutputStream outs;
			try {
				in = socket.getInputStream();
				outs = socket.getOutputStream();				
			} catch (IOException e) {
				log.error("class ["+def.getClassName()+"] IOException for service ["+def.getName()+"]",e);
				setState(HALTED_STATE);
				try { socket.close(); } catch (IOException e0) { /* do nothing */ };
				throw e;		
			}										
			

			// Start command of seven attributes; startparameters merges the device-aware start
			// parameters with extraArgs, and id is the name plus deviceUid.
			Object[] cmd = new Object[7];
			cmd[0] = new Attribute("command","start");
			cmd[1] = new Attribute("servicename",def.getName());
			cmd[2] = new Attribute("classname",def.getClassName());
			cmd[3] = new Attribute("classpath",def.getClassPath());
			cmd[4] = new Attribute("startparameters",addStringArray(getStartParameters(),extraArgs));
			cmd[5] = new Attribute("systemproperties",def.getSystemProperties());
			cmd[6] = new Attribute("id",getId());
			EncodeDecode enc = new EncodeDecode();
			enc.encode(cmd);						
			
			try {				
				ByteBuffer buf = enc.getBuf();
				log.debug("sending start command on port  "+port);
				// Only the bytes up to the buffer's position are written, which is what encode
				// produced.
				outs.write(buf.array(),0,buf.position());		
				outs.flush();
				log.debug("send start command on port  "+port);
			} catch (IOException e) {
				setState(HALTED_STATE);
				try { socket.close(); } catch (IOException e0) { /* do nothing */ };
				throw e;
			}
			
			try {				
				// One reply byte of 1 means the remote side started the service; any other value,
				// including -1 at end of stream, halts it. On success the socket is left open and
				// its stream kept in the in field.
				int retCode = in.read();
				if (retCode != 1) {
					log.error("class ["+def.getClassName()+"] service ["+def.getName()+"] cannot start. Remote ServiceManagerThread returned ["+retCode+"]");
					setState(HALTED_STATE);
					socket.close();
					return;
				}
			} catch (IOException e1) {
				log.error("class ["+def.getClassName()+"] service ["+def.getName()+"] cannot start. IOException error code ",e1);
				setState(HALTED_STATE);
				try { socket.close(); } catch (IOException e0) { /* do nothing */ };
				throw e1;
			}			
			setState(RUNNING_STATE);
			return;
		}
		
		//**********************************************************************************
		//                                 SERVICE IN JVM
		//**********************************************************************************		
		
		if (def.getType().toLowerCase().equals("loadjvm".toLowerCase())) {
			// The spawn is skipped when this process's own port property equals the jvm reference,
			// in which case the service belongs to this JVM.
			String ourPort = System.getProperty("com.briberia.executive.K3PORT");
			String servicePort = def.getJvmReference();
			
			Properties userProperties = new Properties();
			// Optional per-port file executive.<jvmReference>.properties in the user's home; its
			// entries become -D options of a new JVM or system properties of this one. A read
			// error halts and rethrows.
			File userPropertiesFile = new File(System.getProperty("user.home"), "executive."+servicePort+".properties");
			if(userPropertiesFile.exists()) {
				try (FileInputStream userPropertiesIn = new FileInputStream(userPropertiesFile)) {
					userProperties.load(userPropertiesIn);
				} catch (IOException e) {
					setState(HALTED_STATE);
					throw e;
				}
			}
			
			// A new JVM is spawned when either port is unknown or the two differ.
			if ( (ourPort == null) || (servicePort == null) || (!ourPort.equals(servicePort)) ) {
				List<String> args = new ArrayList<String>();							

				// Command order: java, -cp with the fixed class path, user-file properties,
				// restart flag, executive context options, the two JMX URLs, definition JVM
				// parameters, definition system properties as -D, main class, then argument
				// parameters.
				args.add("java");
				args.add("-cp");
				args.add(ExecutiveBoot.fixClassPath(def.getClassPath()));
				
				for (Object property : userProperties.keySet()) {
					if(property instanceof String) {
						args.add("-D"+property+"="+userProperties.getProperty((String)property));
					}
					
				}

				// Boolean.getBoolean is true only when the system property
				// "com.briberia.executive.JVMRestartRef_<jvmReference>" holds "true".
				boolean restart = Boolean.getBoolean("com.briberia.executive.JVMRestartRef_"+def.getJvmReference());
				if (restart) {
					args.add("-D"+JVM_CRASH_RESTART_PROPERTY_NAME+"=true");
				}
				// Each executive lookup that throws ExecutiveException just omits its option; in
				// the system-name block a failure also drops the nomaster option, since both share
				// one try.
				try {
					args.add("-Dcom.briberia.executive.machine.inetaddress="+FrameExecutive.getInstance().getMachineInetAddress().getHostAddress());
				} catch (ExecutiveException e) {}
				try {
					args.add("-Dcom.briberia.executive.slotnumber="+FrameExecutive.getInstance().getOurLogicalSlotId());
				} catch (ExecutiveException e) {}
				args.add("-Dcom.briberia.executive.hardslotnumber="+System.getProperty("com.briberia.executive.hardslotnumber", ""));
				try {
					args.add("-Dcom.briberia.executive.systemname="+FrameExecutive.getInstance().getSystemName());
					args.add("-Dcom.briberia.executive.nomaster="+NativeInfo.isOffline());
				} catch (ExecutiveException e) {}
				try {
					args.add("-Dcom.briberia.executive.localaddress="+FrameExecutive.getInstance().getLocalInetAddress().getHostAddress());
				} catch (ExecutiveException e) {}
				// FrameModelId is forwarded from this JVM with a default of 2.
				args.add("-Dcom.briberia.monako.konnector.FrameModelId="+System.getProperty("com.briberia.monako.konnector.FrameModelId","2"));
				
				String vroomJmxUrl = buildVroomJmxUrl();			
				args.add("-Dcom.briberia.adapters.vroom.jmxurl="+vroomJmxUrl);
				// Each JMX URL is also stored in this JVM's system properties, so code here reads
				// the same values as the child.
				System.setProperty("com.briberia.adapters.vroom.jmxurl", vroomJmxUrl);
				
				String head0JmxUrl = buildHead0JmxUrl();
				args.add("-Dcom.briberia.adapters.vroom.jmxhead0url="+ head0JmxUrl);
				System.setProperty("com.briberia.adapters.vroom.jmxhead0url", head0JmxUrl);
			
				
				// The definition getters are called once per iteration and must not return null,
				// since the loops read their length.
				for (int i = 0; i<def.getJvmParameters().length; i++)
					args.add(def.getJvmParameters()[i]);
				for (int i = 0; i < def.getSystemProperties().length; i++)
					args.add("-D"+def.getSystemProperties()[i]);
				args.add(def.getClassName());
				for (int i = 0; i<def.getArgsParameters().length; i++)
					args.add(def.getArgsParameters()[i]);

				final String[] command = args.toArray(new String[args.size()]);

				if(log.isDebugEnabled()) {
					log.debug("starting JVM with: "+ArrayUtils.toString(command," "));
				}
				
				// Cleared so a new process does not inherit the flag from an earlier kill.
				setJvmShutdown(false);
				// One retry after 5 seconds; if both attempts fail the service is halted. Success
				// means only that the process was spawned, not that the service inside came up.
				if (loadProcess(command))
					setState(RUNNING_STATE);
				else {
					log.warn("retrying once the JVM start");
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) { /* ignore */ }
					if (loadProcess(command))
						setState(RUNNING_STATE);
					else
						setState(HALTED_STATE);
				}				
			} else {
				// if this is already our JVM we do not need to create SERVICE
				setState(RUNNING_STATE);
				
				// Same JVM: settings are applied in place instead, first user-file entries, then
				// -D entries from the JVM parameters, then definition system properties, each
				// later one overriding earlier keys.
				for(Object property : userProperties.keySet()) {
					if(property instanceof String) {
						System.setProperty((String)property, userProperties.getProperty((String)property));
					}
					
				}
				
				String[] props = def.getJvmParameters();
				for (String prop : props) {
					prop = StringUtils.strip(prop);
					// Only parameters that start with -D after stripping whitespace are applied;
					// e.g. "-Xmx64m" is skipped, and "-Dfoo" with no '=' sets foo to an empty
					// string.
					if (StringUtils.indexOf(prop, "-D") == 0) {
						String[] atr = prop.substring("-D".length()).split("=", 2);
						if (atr.length < 2) {
							atr = new String[] { atr[0], "" };
						}
						System.setProperty(atr[0], atr[1]);
					}
				}
				
				for (int i = 0; i < def.getSystemProperties().length; i++) {
					// Entries are split at the first '=' only, so "a=b=c" sets a to "b=c".
					String[] atr = def.getSystemProperties()[i].split("=", 2);
					if (atr.length < 2) {
						atr = new String[] { atr[0], "" };
					}
					System.setProperty(atr[0], atr[1]);
				}
			}
			return;
		}

		
		//**********************************************************************************
		//                              SERVICE IN WEBSERVICE
		//**********************************************************************************
		if (def.getType().toLowerCase().equals("webservice".toLowerCase())) {
			// Credentials come from the two system properties, with built-in defaults when unset.
			if (startWebService(def.getWebServiceName(), System.getProperty(TOMCAT_USER_PROPERTY_NAME, "tomcat"), System.getProperty(TOMCAT_PASSWORD_PROPERTY_NAME, "tomcat")))
				setState(RUNNING_STATE);
			else
				setState(HALTED_STATE);
			return;
		}
		
		// Test services need no work; they only become running.
		if (def.getType().toLowerCase().equals("test")) {
			setState(RUNNING_STATE);
			return;
		}
		

		// An unknown type logs a warning but keeps the RUNNING state set at the top of start.
		log.warn("unknown service type. ignored. Service name: "+def.getName());
	}


	private String buildVroomJmxUrl() {
		String proto = System.getProperty("com.briberia.adapters.vroom.jmxurlprototype", "service:jmx:rmi:///jndi/rmi://@/jmxrmi");
		String[] parts = proto.split("@",2);
		if(parts.length !=2){
			log.error("invalid value for com.briberia.adapters.vroom.jmxurlprototype system property. No % substitution character found");
			return "";
		}
		String url = "";
		try {
			String address = FrameExecutive.getInstance().getMachineAddress();
			url = parts[0]+address+parts[1];
		} catch (ExecutiveException e) {
			log.error("failed to get executive instance",e);
		}		
		
		return url;
	}


	/**
	 * Same substitution as buildVroomJmxUrl but from its own prototype property, so the two URLs
	 * can name different endpoints while sharing the machine address.
	 */
	private String buildHead0JmxUrl() {
		String proto = System.getProperty("com.briberia.adapters.vroom.jmxhead0urlprototype", "service:jmx:rmi:///jndi/rmi://@/jmxrmi");
		String[] parts = proto.split("@",2);
		if(parts.length !=2){
			log.error("invalid value for com.briberia.adapters.vroom.jmxhead0url system property. No % substitution character found");
			return "";
		}
		String url = "";
		try {
			String address = FrameExecutive.getInstance().getMachineAddress();
			url = parts[0]+address+parts[1];
		} catch (ExecutiveException e) {
			log.error("failed to get executive instance",e);
		}		
		
		return url;
	}


	/**
	 * Dispatches on the same types as start; unlike start it does not check isEnabled, and for
	 * loadclass it does not check isRunning.
	 */
	public synchronized void stop() {
		//**********************************************************************************
		//                             STOP LOCAL SERVICE
		//**********************************************************************************				
		if (def.getType().toLowerCase().equals("loadclass".toLowerCase())) {

			if (def.getJvmReference().equals("")) { 
				// An in-process service that was never attached leaves the state untouched.
				if (service != null) {
					service.stop();
					setState(HALTED_STATE);
				}
				return;
			}

			Socket socket;
			// Without a configured address the factory's single-argument overload picks the host.
			if (getInetAddress() == null)
				socket = JvmSocketFactory.getSocketFromJvmReference(def.getJvmReference());
			else 
				socket = JvmSocketFactory.getSocketFromJvmReference(def.getJvmReference(),getInetAddress());
			// When no socket can be obtained the state stays unchanged.
			if (socket == null) return;
			try {
				in = socket.getInputStream();
				OutputStream outs = socket.getOutputStream();
				Object[] cmd = new Object[3];
				cmd[0] = new Attribute("command","stop");
				cmd[1] = new Attribute("servicename",def.getName());
				cmd[2] = new Attribute("id",getId());
				EncodeDecode enc = new EncodeDecode();
				enc.encode(cmd);
				ByteBuffer buf = enc.getBuf();
				// The stop command sends name and id but reads no reply; the service is marked
				// HALTED whether or not the write succeeded.
				outs.write(buf.array(),0,buf.position());
			} catch (IOException e) {
				log.error("stopping service: "+def.getName(),e);
			} finally {
				try { socket.close(); } catch (IOException e) { /* absorb */ }
			}
			setState(HALTED_STATE);
			return;
		}


		//**********************************************************************************
		//                             KILL JVM
		//**********************************************************************************		
		if (def.getType().toLowerCase().equals("loadjvm".toLowerCase())) {
			if (def.getJvmReference().equals("")) {
				log.warn("Ignoring JVM kill command. No jvmReference");
				return;
			}

			// Only a service marked running is killed.
			if (!isRunning()) return;

			// The kill socket always uses the single-argument overload, not inetAddress.
			Socket socket = JvmSocketFactory.getSocketFromJvmReference(def.getJvmReference());
			if (socket == null ) return;
			try {
				OutputStream outs = socket.getOutputStream();
				Object[] cmd = new Object[1];
				cmd[0] = new Attribute("command","kill");
				EncodeDecode enc = new EncodeDecode();
				enc.encode(cmd);
				ByteBuffer buf = enc.getBuf();
				
				// Set before sending so the exit that follows counts as a requested shutdown.
				setJvmShutdown(true);
				log.warn("sending JVM kill command to: "+def.getJvmReference());
				outs.write(buf.array(),0,buf.position());				
				// With a known process, waits up to MAX_WAIT_FOR_DEAD_JVM; the timer task
				// interrupts this thread, turning waitFor into an InterruptedException, after
				// which the process is destroyed.
				if (process != null) {
					if (timer != null) timer.cancel();
					timer = new java.util.Timer("jvm kill timer");
					TimerTask task = new JvmKillTimerTask(Thread.currentThread());
					log.debug("schedule JvmKillTimerTask");
					timer.schedule(task,Service.MAX_WAIT_FOR_DEAD_JVM);
					try {
						process.waitFor();
						timer.cancel();
						log.debug("process.waitFor completed normaly");
					} catch (InterruptedException e) {
						log.debug("process.waitFor interrupted (timeout). destroying jvm");
						process.destroy();
						timer.cancel();
					}
					
					// Polls once a second until another thread changes the state, as the log text
					// expects from the observer; this method holds the monitor, so only calls that
					// do not synchronize on this instance, such as setState, can end the loop.
					while (isRunning()) {
						log.warn(getName()+" waiting for process exit cleanup and notification from JVMObserver 1 ");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) { /* absorb */}
					}
				}
				
			} catch (IOException e) {
				log.warn("error sending JVM kill command, provcess will be killed",e);
				if (process != null) {
					process.destroy();
					if (timer != null) timer.cancel();
				}				
			} finally {
				try { socket.close(); } catch (IOException e) { /* absorb */ }
			}
			
			// This wait also covers the path where sending failed and the process was destroyed.
			while (process != null && isRunning()) {
				log.warn(getName()+"waiting for process exit cleanup and notification from JVMObserver 2");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) { /* absorb */}
			}
			
			setState(HALTED_STATE);
			return;			
		}

		//**********************************************************************************
		//                             KILL SERVICE
		//**********************************************************************************		
		if (def.getType().toLowerCase().equals("webservice".toLowerCase())) {
			// A failed stop leaves the service marked RUNNING.
			if (stopWebService(def.getWebServiceName(), System.getProperty(TOMCAT_USER_PROPERTY_NAME, "tomcat"), System.getProperty(TOMCAT_PASSWORD_PROPERTY_NAME, "tomcat")))
				setState(HALTED_STATE);
			else
				setState(RUNNING_STATE);
			return;
		}
		
		// Test services only change state, as at start.
		if (def.getType().toLowerCase().equals("test")) {
			setState(HALTED_STATE);
		}
	}

	/**
	 * Asks the service's JVM for its status.
	 * @return the value sent back by the JVM, or 0 if it cannot be reached
	 */
	public int getServiceStatus(String port,InetAddress address) {
		// The reply is one byte, so results run 0 to 255, with -1 when the stream ends before a
		// reply.
		int ret = 0;
		Socket socket = null;	
		try {
			socket = JvmSocketFactory.getSocketFromJvmReference(port,address);
			if (socket == null ) return ret;
			InputStream in = socket.getInputStream();
			OutputStream outs = socket.getOutputStream();
			Object[] cmd = new Object[3];
			cmd[0] = new Attribute("command","status");
			cmd[1] = new Attribute("servicename",def.getName());
			cmd[2] = new Attribute("id",getId());
			EncodeDecode enc = new EncodeDecode();
			enc.encode(cmd);
			ByteBuffer buf = enc.getBuf();
			outs.write(buf.array(),0,buf.position());
				
			ret = in.read();			
		} catch (IOException e2) {
			// absorb the error
		} finally {
			if (socket != null)
				try { socket.close(); } catch (IOException e) { /* absorb */ }
		}
		return ret;
	}


	private boolean startWebService(String webServiceName, String user, String password) {
		return webServiceCommand("start",webServiceName,user,password);
	}


	private boolean stopWebService(String webServiceName, String user, String password) {
		return webServiceCommand("stop",webServiceName,user,password);
	}

	// TODO see if this needs url encoding
	private boolean webServiceCommand(String command, String webServiceName, String user, String password) {
		try {
			// Basic credentials are Base64 of user:password; the request targets
			// manager/<command>?path=/<name> on local port 8080, e.g. start of "app" asks
			// manager/start?path=/app.
			String encoding = Base64.getEncoder().encodeToString((user+":"+password).getBytes());  
			URL url = new URL("http://localhost:8080/manager/"+command+"?path=/"+webServiceName);  
			URLConnection connection = url.openConnection();  
			connection.setDoInput(true);  
			connection.setRequestProperty  ("Authorization", "Basic " + encoding);  
			connection.connect();  
			// NOTE: an exception here is still possible to occur (tomcat config/ no password etc)
			InputStream is = connection.getInputStream();				
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = br.readLine();
			br.close();
			// Only the first response line is read; success requires it to start with OK in any
			// letter case.
			if (line == null) return false;
			if (line.toUpperCase().startsWith("OK"))
				return true;
			return false;

		} catch (MalformedURLException e) {
			log.error("webServiceCommand "+command,e);
		} catch (IOException e1) {
			log.error("webServiceCommand "+command,e1);
		} 
		return false;
	}
	

	/**
	 * Returns false only when exec throws. On success it starts two threads draining stdout and
	 * stderr, so the child cannot block on a full pipe, plus a JVMObserverThread given this
	 * Service and the process.
	 */
	private boolean loadProcess(String[] args) {
		try {
			process = Runtime.getRuntime().exec(args);
		} catch (IOException e) {
			log.error("cannot start runtimeargs ss ["+ def.getClassName()+
			"] could not be loaded for service ["+def.getName()+"]",e);			
			return false;
		}
		
		new Thread(new FlushStream(process.getInputStream(),false,def.getName()),"PIR").start();
		new Thread(new FlushStream(process.getErrorStream(),true,def.getName()),"PER").start();
		new Thread(new JVMObserverThread(this,process),"Process observer Thread").start();
		return true;
	}


	public void setInetAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}
	
	public InetAddress getPublicInetAddress() {
		return publicInetAddress;
	}

	public void setPublicInetAddress(InetAddress publicInetAddress) {
		this.publicInetAddress = publicInetAddress;
	}
	
	public void reload() throws ServiceException {
		reload(null);
	}
		
	/**
	 * Only loadclass services are reloaded; other types return silently. The remote command
	 * carries the merged start parameters, reads no reply, and any exception is wrapped in
	 * ServiceException.
	 */
	public void reload(String[] args)throws ServiceException {
		
		try {		
			//**********************************************************************************
			//                             FORWARD COMMAND TO OUT TO SERVICE
			//**********************************************************************************		

			log.debug("reloading service: "+def.getName());

			if (!def.getType().toLowerCase().equals("loadclass".toLowerCase()))
				return;

			if (def.getJvmReference().equals("")) { 
				if (service != null)
					service.reload(addStringArray(getStartParameters(),args));
				return;
			}

			Socket socket;
			if (getInetAddress() == null)
				socket = JvmSocketFactory.getSocketFromJvmReference(def.getJvmReference());
			else 
				socket = JvmSocketFactory.getSocketFromJvmReference(def.getJvmReference(),getInetAddress());
			if (socket == null) return;
			in = socket.getInputStream();
			OutputStream outs = socket.getOutputStream();
			Object[] cmd = new Object[4];

			cmd[0] = new Attribute("command","reload");
			cmd[1] = new Attribute("servicename",def.getName());
			cmd[2] = new Attribute("startparameters",addStringArray(getStartParameters(),args));
			cmd[3] = new Attribute("id",getId());
			EncodeDecode enc = new EncodeDecode();
			enc.encode(cmd);
			ByteBuffer buf = enc.getBuf();
			outs.write(buf.array(),0,buf.position());
			socket.close();
		} catch (Exception e) {
			throw new ServiceException("cannot reload service "+getName(), e);
		}
	}

	
	/**
	 * If either array is null the other is returned as is, so null when both are; otherwise a new
	 * array of first's elements then second's, e.g. {a} and {b,c} give {a,b,c}.
	 */
	private String[] addStringArray(String[] first, String[] second) {
		if (first == null)
			return second;
		if (second == null)
			return first;
		String[] ret = new String[first.length + second.length];
		int d = 0;
		for (String element: first) {
			ret[d++] = element;
		}
		for (String element: second) {
			ret[d++] = element;
		}
		return ret;
	}


	/**
	 * Interrupts the thread that scheduled it, which is blocked in process.waitFor inside stop;
	 * cancelling the timer after waitFor returns keeps a late interrupt from firing.
	 */
	public class JvmKillTimerTask extends TimerTask {
		
		private final Thread thread;

		JvmKillTimerTask(Thread thread) {
			this.thread = thread;
		}
		
		@Override
		public void run() {
			log.debug("timeout in JvmKillTimerTask. interrupting");
			thread.interrupt();
		}
		
	}


	/**
	 * Same as start with no extra arguments, which addStringArray then ignores.
	 */
	public void start() throws IOException {
		start(null);		
	}


	public int getOrder() {
		return def.getOrder();
	}
	
	/**
	 * Name with deviceUid appended directly, e.g. "audio" and "7" give "audio7"; an empty uid
	 * yields the plain name.
	 */
	private String getId(){
		return def.getName()+deviceUid;
	}

	public String[] getPostRestartDependencies() {
		return def.getPostRestartDependencies();
	}

	public String[] getPostRestartExecutors() {
		return def.getPostRestartExecutors();
	}
	
	public String[] getOnJVMErrorCommands() {
		return def.getOnJVMErrorCommands();
	}


	/**
	 * Lower order sorts first; equal orders fall back to name plus device URI compared as strings,
	 * so instances of one definition are told apart by URI. A null URI is concatenated as "null".
	 */
	public int compareTo(Service o) {
		if(getOrder() == o.getOrder()) {
			String thisUuid = getName()+getDeviceUri();
			String oUUID = o.getName()+o.getDeviceUri();
			return thisUuid.compareTo(oUUID);
		}else if(getOrder() > o.getOrder())
				return 1;
		else
				return -1;
	}

	
}
