/*
 * Stand-in for the logging API of the maker's utility library, which no registry may give us:
 * one java.util.logging logger for each class.
 */
package org.ow2.util.log;

import java.util.logging.Logger;

public class LogFactory {
	public static Log getLog(Class<?> clazz) {
		return new Log(Logger.getLogger(clazz.getName()));
	}
}
