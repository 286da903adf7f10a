package org.ow2.jasmine.agent.utils.filesystem.discovery;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.osgi.framework.FrameworkUtil;
import org.ow2.jasmine.agent.utils.pattern.DiscoveryPattern;
import org.ow2.jasmine.agent.utils.pattern.PatternUtility;

/**
 * Searches the directories named by the framework property {@link #ROOTS_PROPERTY} (separated
 * by the path separator), and every directory below them, for the ones matching a pattern.
 */
@Component
@Provides
@Instantiate
public class FileSystemDiscovery {
	public static final String ROOTS_PROPERTY = "discovery.roots";

	public List<File> searchPattern(DiscoveryPattern pattern) {
		List<File> found = new ArrayList<File>();
		String roots = FrameworkUtil.getBundle(FileSystemDiscovery.class).getBundleContext()
				.getProperty(ROOTS_PROPERTY);
		if (roots != null) {
			for (String root : roots.split(File.pathSeparator)) {
				search(new File(root), pattern, found);
			}
		}
		return found;
	}

	private void search(File dir, DiscoveryPattern pattern, List<File> found) {
		if (PatternUtility.matchPattern(dir, pattern)) {
			found.add(dir);
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Links are not followed, so that a link to a parent cannot loop.
				if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
					search(child, pattern, found);
				}
			}
		}
	}
}
