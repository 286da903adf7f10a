package org.ow2.jasmine.agent.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Reads the keys of a properties file. A file that cannot be read gives no values.
 */
public class PropertyManager {
	private static Log logger = LogFactory.getLog(PropertyManager.class);

	private Properties properties = new Properties();

	public PropertyManager(String path) {
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		} catch (IOException e) {
			logger.warn("Unable to read the properties file {0}: {1}", path, e.getMessage());
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
