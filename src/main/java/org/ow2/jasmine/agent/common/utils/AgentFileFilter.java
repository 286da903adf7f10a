package org.ow2.jasmine.agent.common.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the entries with exactly the given name.
 */
public class AgentFileFilter implements FileFilter {
	private String name;

	public AgentFileFilter(String name) {
		this.name = name;
	}

	public boolean accept(File file) {
		return file.getName().equals(name);
	}
}
