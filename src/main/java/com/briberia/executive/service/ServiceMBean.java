/*
 * Declares the management view of one configured service: most members return values fixed when
 * the service was read from configuration, while the enabled flag and the start parameters are the
 * only state a caller can set. Together with getOrder and isEnabled, the start and stop operations
 * let a controlling component choose which services to run, in what order, and drive their
 * lifecycle. The interface holds no state and enforces no call order, so what start does with
 * earlier settings is up to each implementation.
 */
package com.briberia.executive.service;

import java.io.IOException;
import java.net.InetAddress;

/*
**	Comments : 
**		Maps the data of <service> node within the ASE configuration file.  
**		An instance of this interface represents an application managed by the ASE.
*/

public interface ServiceMBean
{
	/*
	**	@method	: getName 
	**
	**	@param	: None
	**
	**	@return	: String
	**
	**	@ Comment: Returns a String equivalent to the value positioned at <name> child of a given <service> element within 
	**  the ASE configuration file. It does not have any set operation, since the name attribute is used within the Service class 
	**  during the instantiation phase.
	**  ServiceMBeans's instances have a 1..1 cardinality against a Service's instances. 
	**  There is a Service Instance for each ServiceMBeans's instances.    
	*/
	public String getName();
	
	
		/*
	**	@method	: getStateToString 
	**
	**	@param	: None
	**
	**	@return	: String
	**
	**	@ Comment: Returns  a String representation (STARTED,STARTING,STOPPED,STOPPING) of the ServiceMBean's lifecycle state
	**         	 (started, starting, stopped, stopping)  
	*/
	public String getStateToString();

	
	/*
	**	@method	: getDependencies 
	**
	**	@param	: None
	**
	**	@return	: String []
	**
	**	@ Comment: Returns a String [] which contains the list of all ServiceMBeans's dependencies.
	**  A ServiceMBean can be dependent on several other ServiceMbeans.
	** 	Each String element belonging to the String [] refers to another ServiceMBean.
	**  It does not have any set operation, since the dependency attribute is used within the Service class during the 
	**	instantiation phase, meanwhile the configuration is being read.
	*/
	public String[] getDependencies();
	
	
	/*
	**	@method	: getType 
	**
	**	@param	: None
	**
	**	@return	: String
	**
	**	@ Comment: Returns a String which contains the value located at <type> element of a given ServiceMBeans's
	**	instances, according to the ASE configuration file. It does not have any set operation.
	*/
	public String getType();
	
	
	/*
	**	@method	: isRunning 
	**
	**	@param	: None
	**
	**	@return	: Boolean
	**
	**	@ Comment: Returns a boolean value indicating whether a given ServiceMBean instance runs
	**			   independently from the Java Virtual Machine or not.
	*/
	public boolean isRunning();
	
	
	/*
	**	@method	: getScope 
	**
	**	@param	: None
	**
	**	@return	: String
	**
	**	@ Comment: Returns a String which maps the value located at <scope> element of a given 
	**			   ServiceMBeans' instances.
	**			   Returns "system" for those ManagedBeans which belongs or depends on the system to run.
	**			   Returns "machine" for those ManagedBeans which belongs to a machine and spans 
	**			   the Application instances.
	**			   Returns "application" for those ManagedBeans which belongs to an application. 	
	**		Just like their values, there are legal constants which equal them: SYSTEM_SCOPE, MACHINE_SCOPE
	**		and APPLICATION_SCOPE.  
	*/
	public String  getScope();
	 
	
	/*
	**	@method	: getJvmReference
	**
	**	@param  : None 
	**
	**	@return	: String
	**
	**	@Comment: Returns a String which contains the value located at the <jvm-reference> element of a given
	**			  ServiceMBeans' instances.
	**			  The returned value is expected to be a legal JVM name or GROUP name within the configuration file.
	*/
	public String getJvmReference();


	
	/*
	**	@method	: getJvmParameters
	**
	**	@param  : None
	**
	**	@return	: String []
	**
	**	@Comment: Returns a String [] which contains the list of String objects set at elements <parameter> of a 
	**	        given ServiceMBeans' instances.
	*/
	public String[] getJvmParameters();
	
	
	/*
	**	@method	: getSystemProperties
	**
	**	@param  : None
	**
	**	@return	: String []
	**
	**	@Comment: Returns a String [] which contains the list of String objects set at elements <system-property> of a 
	**	        given ServiceMBeans' instances.
	*/
	public String[] getSystemProperties();

	
	/*
	**	@method	: getWebServiceName
	**
	**	@param  : None
	**
	**	@return	: String
	**
	**	@Comment: Returns a String which contains the value set at the <WebServiceName> element of a given ServiceMBeans'
	** 	          instances. The returned value is the web service name exposed by a given ServiceMbeans' instance.
	*/
	public String getWebServiceName();	
	
	
	/*
	**	@method	: getInetAddress
	**
	**	@param  : None
	**
	**	@return	: InetAddress
	**
	**	@Comment: Returns a InetAddress object which maps the value set at the <inetAddress> element of a given ServiceMBeans'
	** 	          instances.   
	*/
	public InetAddress getInetAddress();		
	 
	
	/*
	**	@method	: getLogicalSlotId
	**
	**	@param  : None
	**
	**	@return	: Integer
	**
	**	@Comment: Returns a Integer  object which maps the value set at the <LogicalSlotId> element of a given ServiceMBeans'
	** 	          instances. The returned value is the Global ID used to access the subrack objects.
	*/
	public Integer getLogicalSlotId();	
	
	
	/**
	 * Called by the strategy to determine if the service is enabled to be started at-all.
	 * For a service to be run it must have all the INITIAL startup  dependencies fulfilled.
	 * ie processController points at the correct process, loadBalancingGroup is not isolated
	 * and all the directly related services, are also enabled.
	 *
     * i.e. Are we subscribed for this service???
	 * @return true if  all the services that this service depends on are enabled
	 */
	public abstract boolean isEnabled();
	
	/**
	 * Obtains the value used to order services when starting them upon initialisation.
	 * 
	 * @return	the service start order, where higher values are started first	
	 */
	public abstract int getOrder();
	
	/**
	 * Counterpart of isEnabled and the only way this interface offers to change that flag, so any
	 * rule for deciding whether a service may run lives in implementations or in whoever calls
	 * this setter.
	 */
	void setEnabled(boolean ableToRun);

	/**
	 * start() takes no arguments, so this setter is the only means the interface provides for
	 * handing start parameters to a service; there is no matching getter, and the values can be
	 * observed only through what the implementation does with them.
	 */
	void setStartParameters(String[] parameters);

	/**
	 * start may throw IOException, a checked exception that callers must handle or declare,
	 * whereas stop declares none, so a stop failure can surface only as an unchecked exception.
	 * The public and abstract modifiers are implicit for interface methods and change nothing.
	 */
	public abstract void start() throws IOException;
	
	/**
	 * Stops the service
	 */
	public abstract void stop();
	

}
