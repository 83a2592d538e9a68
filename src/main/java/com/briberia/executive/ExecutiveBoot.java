/*
 * Boots the executive in two phases and passes no command line arguments on. start installs an RMI
 * security manager and reads a class path and a phase-two class name from system properties. It
 * then builds an ExecutiveClassLoader over that path with this class's loader as parent, makes it
 * the thread context loader, and reflectively calls the phase-two class's static main with an
 * empty argument array. If either property is missing, start returns silently; if a later step
 * fails, it prints a stack trace and returns.
 */
package com.briberia.executive;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class ExecutiveBoot {
	/**
	 * One file URL per class path entry, in path order; only start fills and reads it.
	 */
	private URL[] urls;

	private void start() {
		System.setSecurityManager(new AllPermissionRMISecurityManager());
		String execClassPath = System.getProperty("com.briberia.executive.CLASSPATH");
		if (execClassPath == null) {
			return;
		}
		execClassPath = fixClassPath(execClassPath);

		String execBootPhase2ClassName = System.getProperty("com.briberia.executive.BOOT_PHASE2_CLASS");
		if (execBootPhase2ClassName == null) {
			return;
		}

		// Passing the class name through fixClassPath mainly strips quotes that wrap the whole
		// value.
		execBootPhase2ClassName = fixClassPath(execBootPhase2ClassName);

		// On Windows fixClassPath has already turned every separating colon into ';', so this
		// split sees one separator.
		String[] paths = execClassPath.split(File.pathSeparator);
		urls = new URL[paths.length];
		try {
			for (int i = 0; i < paths.length; i++) {
				urls[i] = new File(paths[i]).toURI().toURL();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}

		ClassLoader parentLoader = this.getClass().getClassLoader();
		ClassLoader classLoader = new ExecutiveClassLoader(urls, parentLoader);

		// Set before loading the class so that phase-two code resolving classes through the thread
		// context loader sees the executive class path.
		Thread.currentThread().setContextClassLoader(classLoader);
		try {
			Class execClass = classLoader.loadClass(execBootPhase2ClassName);

			try {
				Class[] paramTypes = { String[].class };
				String[] args = {};
				Object[] argValues = { args };

				Method method = execClass.getMethod("main", paramTypes);

				// The target is null because main is static, and the String[] is wrapped in an
				// Object[] so it reaches main as its single parameter.
				method.invoke(null, argValues);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for null input; otherwise it normalises separators first and then strips quotes
	 * that wrap the whole string.
	 */
	public static String fixClassPath(String classPath) {
		String pathSeparator = System.getProperty("path.separator");
		if (classPath == null) {
			return null;
		}

		String cp;
		// Only when the platform separator is ';'. Example: "C:\a;lib:D:\b" keeps both drive
		// colons, because each follows a letter at the start of an entry. It becomes
		// "C:\a;lib;D:\b".
		if (pathSeparator.equals(";")) {
			// a colon after a drive letter that begins an entry, as in C:\k3, is no separator
			cp = classPath.replaceAll("(?<!(?:^|[;:\"])[A-Za-z]):", ";");
		} else {
			cp = classPath;
		}

		return removeQuotes(cp);
	}

	public static String removeQuotes(String cp) {
		// Unchanged unless the string is at least two characters and starts and ends with '"'. For
		// example "\"x\"" gives "x", while a lone '"' is returned as is.
		if ((cp.length() < 2) || (cp.charAt(0) != '"') || (cp.charAt(cp.length() - 1) != '"')) {
			return cp;
		}

		return cp.substring(1, cp.length() - 1);
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
		// Command line arguments are ignored; all configuration comes from system properties.
		ExecutiveBoot exb = new ExecutiveBoot();
		exb.start();
	}
}
