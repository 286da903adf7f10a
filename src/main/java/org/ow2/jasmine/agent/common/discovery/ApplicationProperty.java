package org.ow2.jasmine.agent.common.discovery;

import java.util.List;

/**
 * A named value that a discovery service reports about an application.
 */
public class ApplicationProperty {
	private String propertyName;
	private String propertyValue;

	public ApplicationProperty(String propertyName, String propertyValue) {
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

	/**
	 * The value of the first property of the list with that name, or null.
	 */
	public static String getValue(String name, List<ApplicationProperty> properties) {
		for (ApplicationProperty property : properties) {
			if (property.getPropertyName().equals(name)) {
				return property.getPropertyValue();
			}
		}
		return null;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}
}
