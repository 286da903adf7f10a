/*
 * Stand-in for the logging API of the maker's utility library, which no registry may give us:
 * the calls the project makes, handed on to java.util.logging.
 */
package org.ow2.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Messages take {0}-style arguments.
	 */
	public void info(String message, Object... args) {
		logger.log(Level.INFO, message, args);
	}

	public void warn(String message, Object... args) {
		logger.log(Level.WARNING, message, args);
	}

	public void error(String message, Object... args) {
		logger.log(Level.SEVERE, message, args);
	}
}
