/*
 * URLClassLoader whose search path can grow after construction, because myAddURL exposes the
 * protected addURL; getClassAnnotation reflects every URL added so far.
 */
package com.briberia.executive;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.stream.Collectors;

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
		// A URL added here goes after those already present, so classes found earlier on the path
		// still win.
		addURL(url);
	}

	/**
	 * @return the URLs of this loader, space-separated, as the RMI codebase annotation
	 */
	public String getClassAnnotation() {
		return Arrays.stream(getURLs()).map(URL::toExternalForm).collect(Collectors.joining(" "));
	}
}
