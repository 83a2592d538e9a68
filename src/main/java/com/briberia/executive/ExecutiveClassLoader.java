package com.briberia.executive;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of the executive's classes: a parent-first URLClassLoader over the class path
 * that ExecutiveBoot is given. Services add their own class path to it through myAddURL.
 */
public class ExecutiveClassLoader extends URLClassLoader {

	public ExecutiveClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/**
	 * Called by reflection from ServiceLauncherThread.attachServiceLocal.
	 */
	public void myAddURL(URL url) {
		addURL(url);
	}

	/**
	 * @return the URLs of this loader, space-separated, as the RMI codebase annotation
	 */
	public String getClassAnnotation() {
		StringBuffer annotation = new StringBuffer();
		for (URL url : getURLs()) {
			if (annotation.length() > 0) {
				annotation.append(' ');
			}
			annotation.append(url.toExternalForm());
		}
		return annotation.toString();
	}
}
