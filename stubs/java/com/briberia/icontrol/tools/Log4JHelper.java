// Stand-in for the maker's library (com.briberia.icontrol.tools), which can't be had: called members only.
package com.briberia.icontrol.tools;

import com.briberia.commons.logging.Log4jManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class Log4JHelper {
	private static boolean redirected = false;

	private Log4JHelper() {
	}

	/**
	 * Sends each line written to System.out and System.err to log4j. log4j is initialised first,
	 * so that its console appender keeps the real console; a second call changes nothing.
	 */
	public static synchronized void redirectStandardOutputs() {
		if (redirected) {
			return;
		}
		redirected = true;
		Log4jManager.getInstance();
		System.setOut(new PrintStream(new LogStream(Logger.getLogger("stdout"), Level.INFO, System.out), true));
		System.setErr(new PrintStream(new LogStream(Logger.getLogger("stderr"), Level.ERROR, System.err), true));
	}

	/**
	 * Logs each line written to it. What log4j itself writes while logging goes to the real
	 * stream, so that nothing loops.
	 */
	private static final class LogStream extends OutputStream {
		private final ThreadLocal<Boolean> logging = new ThreadLocal<Boolean>();
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();
		private final Logger logger;
		private final Level level;
		private final PrintStream real;

		LogStream(Logger logger, Level level, PrintStream real) {
			this.logger = logger;
			this.level = level;
			this.real = real;
		}

		@Override
		public synchronized void write(int b) {
			if (logging.get() != null) {
				real.write(b);
				return;
			}
			if (b != '\n') {
				line.write(b);
				return;
			}
			String text = line.toString().replaceAll("\r$", "");
			line.reset();
			logging.set(Boolean.TRUE);
			try {
				logger.log(level, text);
			} finally {
				logging.remove();
			}
		}
	}
}
