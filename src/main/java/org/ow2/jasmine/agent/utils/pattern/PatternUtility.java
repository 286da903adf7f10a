package org.ow2.jasmine.agent.utils.pattern;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * Reads pattern files and matches directories against them. A pattern file is an XML document
 * whose &lt;path&gt; elements each hold a path relative to the directory.
 */
public class PatternUtility {
	public static final String PATH_ELEMENT = "path";

	public static DiscoveryPattern convertFileToPattern(InputStream in) {
		try {
			DiscoveryPattern pattern = new DiscoveryPattern();
			NodeList paths = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName(PATH_ELEMENT);
			for (int i = 0; i < paths.getLength(); i++) {
				pattern.getPaths().add(paths.item(i).getTextContent().trim());
			}
			in.close();
			return pattern;
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable pattern file", e);
		}
	}

	/**
	 * True when every path of the pattern exists under dir.
	 */
	public static boolean matchPattern(File dir, DiscoveryPattern pattern) {
		for (String path : pattern.getPaths()) {
			if (!new File(dir, path).exists()) {
				return false;
			}
		}
		return true;
	}
}
