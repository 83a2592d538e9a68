package com.briberia.executive.service;

/**
 * Configuration of one service: how it is started, where it runs, and what it depends on.
 */
public class ServiceDefinition implements Comparable<ServiceDefinition> {
	private String className = null;
	/**
	 * These four arrays are null until set. The copy constructor keeps a null array null.
	 */
	private String[] startParameters, jvmParameters, argsParameters, systemProperties;
	private String name = "unknown";
	private String type = "unknown";
	private String classPath = ".";
	
	/**
	 * The different starting mechanisms
	 * TYPE_NEW_JVM : Start a new jvm with the specified class
	 * TYPE_ATTACH : load it into the single jvm
	 * TYPE_START_WEB_SERVICE : deploy in the web service
	 */
	public static final String TYPE_ATTACH = "loadclass"; // load class
	public static final String TYPE_NEW_JVM = "loadjvm"; // new jvm
	public static final String TYPE_START_WEB_SERVICE = "webservice"; // web service
	
	private String scope = "unknown";
	
	/**
	 * The scope of a service can be global (frame)
	 * Node (specific), Device.
	 */
	public static final String SCOPE_FRAME="frame";
	public static final String SCOPE_NODE="node";
	public static final String SCOPE_DEVICE="device";
	
	
	
	
	
	private boolean enabled = false;
	private String jvmReference = "";
	/**
	 * The dependency and post-restart lists default to empty arrays, not null.
	 */
	private String[] dependencies = {};
	private String[] postRestartDependencies = {};
	private String[] postRestartExecutors = {};
	/**
	 * Null by default, unlike the lists above.
	 */
	private String[] onJVMErrorCommands;
	private String webServiceName="unknown";
	/**
	 * Used first by compareTo; services with no order set sort at 100.
	 */
	private int order=100;
	
	public ServiceDefinition() {
	}
	
	/**
	 * The four parameter arrays and dependencies are copied, so the source and the copy can change
	 * them separately.
	 */
	public ServiceDefinition(ServiceDefinition sdef){
		setClassName(sdef.getClassName());
		
		setStartParameters(copyArray(sdef.getStartParameters()));
		setJvmParameters(copyArray(sdef.getJvmParameters()));
		setArgsParameters(copyArray(sdef.getArgsParameters()));
		setSystemProperties(copyArray(sdef.getSystemProperties()));
		setName(sdef.getName());
		setType(sdef.getType());
		setClassPath(sdef.getClassPath());
		setScope(sdef.getScope());
		setEnabled(sdef.isEnabled());
		setJvmReference(sdef.getJvmReference());
		setDependencies(copyArray(sdef.getDependencies()));
		setWebServiceName(sdef.getWebServiceName());
		
		setOrder(sdef.getOrder());
		// These three arrays are assigned directly, so the copy and the source share them.
		setPostRestartDependencies(sdef.getPostRestartDependencies());
		setPostRestartExecutors(sdef.getPostRestartExecutors());
		setOnJVMErrorCommands(sdef.getOnJVMErrorCommands());

			}
	
	private String[] copyArray(String[] orig){
		// Shallow copy. The strings are shared, which is harmless because String cannot change.
		if (orig == null) return null;
		String[] dest = new String[orig.length];
		System.arraycopy(orig, 0, dest, 0, dest.length);
		return dest;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public String[] getStartParameters() {
		return startParameters;
	}

	public void setStartParameters(String[] startParameters) {
		this.startParameters = startParameters;
	}

	public void setClassName(String name) {
		this.className = name;
	}
	
	public String getClassName() {
		return className;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void setDependencies(String[] dependencies){
		this.dependencies = dependencies;
	}
	
	public String[] getDependencies(){
		return dependencies;
	}

	public void setType(String type){
		this.type = type;
	}
	
	public String getType(){
		return type;
	}
	
	/**
	 * @return the scope
	 */
	public String getScope() {
		return scope;
	}
	/**
	 * @param scope the scope to set
	 */
	public void setScope(String scope) {
		this.scope = scope;
	}
	/**
	 * @return the classPath
	 */
	public String getClassPath() {
		return classPath;
	}
	/**
	 * @param classPath the classPath to set
	 */
	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}
	
	/**
	 * @return the jvmReference
	 */
	public String getJvmReference() {
		return jvmReference;
	}
	/**
	 * @param jvmReference the jvmReference to set
	 */
	public void setJvmReference(String jvmReference) {
		this.jvmReference = jvmReference;
	}

	/**
	 * @return the argsParameters
	 */
	public String[] getArgsParameters() {
		return argsParameters;
	}

	/**
	 * @param argsParameters the argsParameters to set
	 */
	public void setArgsParameters(String[] argsParameters) {
		this.argsParameters = argsParameters;
	}

	/**
	 * @return the jvmParameters
	 */
	public String[] getJvmParameters() {
		return jvmParameters;
	}

	/**
	 * @param jvmParameters the jvmParameters to set
	 */
	public void setJvmParameters(String[] jvmParameters) {
		this.jvmParameters = jvmParameters;
	}

	/**
	 * @return the systemProperties
	 */
	public String[] getSystemProperties() {
		return systemProperties;
	}

	/**
	 * @param systemProperties the systemProperties to set
	 */
	public void setSystemProperties(String[] systemProperties) {
		this.systemProperties = systemProperties;
	}

	/**
	 * @return the webServiceName
	 */
	public String getWebServiceName() {
		return webServiceName;
	}

	/**
	 * @param webServiceName the webServiceName to set
	 */
	public void setWebServiceName(String webServiceName) {
		this.webServiceName = webServiceName;
	}
	
	public void setOrder(int order){
		this.order = order;
	}
	public int getOrder(){
		return order;
	}

	public String[] getPostRestartDependencies() {
		return postRestartDependencies;
	}

	public void setPostRestartDependencies(String[] postRestartDependencies) {
		this.postRestartDependencies = postRestartDependencies;
	}

	public String[] getPostRestartExecutors() {
		return postRestartExecutors;
	}

	public void setPostRestartExecutors(String[] postRestartExecutors) {
		this.postRestartExecutors = postRestartExecutors;
	}

	
	public String[] getOnJVMErrorCommands() {
		return onJVMErrorCommands;
	}

	public void setOnJVMErrorCommands(String[] commands) {
		this.onJVMErrorCommands = commands;
	}
	
	/**
	 * Orders by order value, then by name.
	 */
	public int compareTo(ServiceDefinition o) {
		
		// Equal order falls back to name, e.g. order 50 "b" comes before order 100 "a", and two
		// services with order 100 compare as "a" before "b".
		if (this.getOrder()==o.getOrder()){			
			return this.getName().compareTo(o.getName());
		} else if (this.getOrder() > o.getOrder()){
			return 1;
		} else {
			return -1;
		}
		
	}

	@Override
	public String toString(){
		return name + " scope: "  + scope + " enabled: " + enabled + "JVM: "+jvmReference + " order: " +order + " type: " + type;
	}
	


}
