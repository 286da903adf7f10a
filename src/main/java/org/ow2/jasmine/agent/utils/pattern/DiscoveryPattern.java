package org.ow2.jasmine.agent.utils.pattern;

import java.util.ArrayList;
import java.util.List;

/**
 * The paths, relative to a directory, that must all exist under it for the directory to match.
 */
public class DiscoveryPattern {
	private List<String> paths = new ArrayList<String>();

	public List<String> getPaths() {
		return paths;
	}
}
