/*
 * Checks that a flash property set through FlashEnvUtil is read back, and that a name that was
 * never set gives the default. It then runs main in a child JVM whose PATH finds no programs, and
 * expects the default even for the name set before.
 */
package com.briberia.executive.service.util;

import static org.junit.Assert.assertEquals;

import com.briberia.executive.ExecutiveProcess;

import java.io.File;

import org.junit.Test;

public class FlashEnvUtilTest {

	/**
	 * Prints with print, not println, so the parent can compare the output to "default" exactly.
	 */
	public static void main(String[] args) {
		System.out.print(FlashEnvUtil.getFlashProperty(args[0], "default"));
	}

	@Test
	public void flashPropertyIsReadBackAndDefaultsWithoutTheTools() throws Exception {
		// nanoTime makes a value that an earlier run can't have left behind, so reading it back
		// proves this run's set.
		String value = "v" + System.nanoTime();
		FlashEnvUtil.setFlashProperty("executive_test", value);
		assertEquals(value, FlashEnvUtil.getFlashProperty("executive_test", "default"));
		assertEquals("dflt", FlashEnvUtil.getFlashProperty("executive_unset_" + System.nanoTime(), "dflt"));

		ProcessBuilder withoutTools = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				ExecutiveProcess.classPath() + File.pathSeparator + "target/test-classes", FlashEnvUtilTest.class.getName(), "executive_test");
		// The child can't find any program by PATH, and getFlashProperty is then expected to fall
		// back to its default.
		withoutTools.environment().put("PATH", "/nonexistent");
		assertEquals("default", new String(withoutTools.start().getInputStream().readAllBytes()));
	}
}
