/*
 * Loads Attribute through an ExecutiveClassLoader, with RMI set to use KxRMIClassLoaderSpi as its
 * class loader provider. It checks that RMI annotates that class with the loader's URLs, and that
 * other classes get the same annotation as from RMI's default provider.
 */
package com.briberia.executive.service.util;

import static org.junit.Assert.assertEquals;

import com.briberia.executive.ExecutiveClassLoader;

import java.io.File;
import java.net.URL;
import java.rmi.server.RMIClassLoader;

import org.junit.Test;

public class KxRMIClassLoaderSpiTest {

	@Test
	public void classesOfAnExecutiveClassLoaderAreAnnotatedWithItsUrls() throws Exception {
		// as bin/executive sets it, before RMI first loads its class loader provider
		System.setProperty("java.rmi.server.RMIClassLoaderSpi", KxRMIClassLoaderSpi.class.getName());
		URL classes = new File("target/classes").toURI().toURL();
		URL tests = new File("target/test-classes").toURI().toURL();
		// The platform class loader as parent can't see target/classes, so loadClass defines
		// Attribute in loader itself rather than taking it from the application class loader.
		ExecutiveClassLoader loader = new ExecutiveClassLoader(new URL[] { classes, tests }, ClassLoader.getPlatformClassLoader());
		Class<?> attribute = loader.loadClass(Attribute.class.getName());

		// The annotation is the loader's URLs in order, separated by one space.
		assertEquals(classes + " " + tests, RMIClassLoader.getClassAnnotation(attribute));
		// String comes from the boot class loader, so its annotation is expected to be whatever
		// the default provider gives.
		assertEquals(RMIClassLoader.getDefaultProviderInstance().getClassAnnotation(String.class), RMIClassLoader.getClassAnnotation(String.class));
	}
}
