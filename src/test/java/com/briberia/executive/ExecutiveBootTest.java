/*
 * Checks ExecutiveBoot's class-path cleanup: surrounding quotes are stripped only as a matched
 * pair, and colons become the path separator except after a drive letter.
 */
package com.briberia.executive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExecutiveBootTest {

	@Test
	public void classPathKeepsColonsOnUnixAndLosesSurroundingQuotes() {
		assertEquals("a.jar:b.jar", ExecutiveBoot.fixClassPath("\"a.jar:b.jar\""));
		assertEquals("\"a.jar", ExecutiveBoot.fixClassPath("\"a.jar"));
		assertEquals("\"", ExecutiveBoot.removeQuotes("\""));
		assertEquals("", ExecutiveBoot.removeQuotes("\"\""));
	}

	@Test
	public void classPathKeepsDriveLettersWhereTheSeparatorIsASemicolon() {
		String separator = System.getProperty("path.separator");
		// Forces the semicolon separator on any OS and restores the real value in finally, so
		// later tests are unaffected.
		System.setProperty("path.separator", ";");
		try {
			assertEquals("C:\\k3\\a.jar;D:\\b.jar;c.jar", ExecutiveBoot.fixClassPath("\"C:\\k3\\a.jar:D:\\b.jar;c.jar\""));
		} finally {
			System.setProperty("path.separator", separator);
		}
	}
}
