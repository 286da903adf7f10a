/*
 * Converts JOnAS installation properties between a property list and typed fields, looked up and
 * written under the five key constants. Reading fills each field from the first matching entry,
 * and writing always produces all five entries in one fixed order.
 */
package org.ow2.jasmine.agent.remote.discovery.application.jonas;

import java.util.ArrayList;
import java.util.List;

import org.ow2.jasmine.agent.common.discovery.ApplicationProperty;

/**
 * A class used to map the JOnAS application specific properties between
 * List&lt;ApplicationProperty&gt; variables and named variables
 */
public class JonasApplicationPropertiesMap {
	/**
	 * These keys are the names callers look up on the Application, such as "Installation Type" and
	 * "Version".
	 */
	public static final String INSTALLATION_TYPE_KEY = "Installation Type";
	public static final String VERSION_KEY = "Version";
	public static final String JMX_CONNECTOR_KEY = "JMX Connector";
	public static final String CONFIRMED_JONAS_BASE_KEY = "Confirmed JONAS_BASE";
	public static final String CONFIRMED_JONAS_ROOT_KEY = "Confirmed JONAS_ROOT";
	JonasType jonasType;
	String jonasVersion;
	String jmxConnector;
	String confirmedJonasBase;
	String confirmedJonasRoot;

	public JonasApplicationPropertiesMap() {

	}

	public JonasApplicationPropertiesMap(List<ApplicationProperty> props) {
		// An absent type leaves jonasType null; a value that names no JonasType makes valueOf
		// throw IllegalArgumentException.
		String type = ApplicationProperty.getValue(INSTALLATION_TYPE_KEY, props);
		if (type != null)
			this.setJonasType(JonasType.valueOf(type));
		// A missing key gives a null field here.
		this.setJonasVersion(ApplicationProperty.getValue(VERSION_KEY, props));
		this.setJmxConnector(ApplicationProperty.getValue(JMX_CONNECTOR_KEY, props));
		this.setConfirmedJonasBase(ApplicationProperty.getValue(CONFIRMED_JONAS_BASE_KEY, props));
		this.setConfirmedJonasRoot(ApplicationProperty.getValue(CONFIRMED_JONAS_ROOT_KEY, props));
	}

	/**
	 * The list always has five entries in this order, with null values for unset fields, so a list
	 * missing keys comes back longer.
	 */
	public List<ApplicationProperty> getPropertiesList() {
		List<ApplicationProperty> props = new ArrayList<ApplicationProperty>();
		// A null type is written as a null value, not as the text "null".
		props.add(new ApplicationProperty(INSTALLATION_TYPE_KEY,
				jonasType == null ? null : jonasType.toString()));
		props.add(new ApplicationProperty(VERSION_KEY, jonasVersion));
		props.add(new ApplicationProperty(JMX_CONNECTOR_KEY, jmxConnector));
		props.add(new ApplicationProperty(CONFIRMED_JONAS_BASE_KEY, confirmedJonasBase));
		props.add(new ApplicationProperty(CONFIRMED_JONAS_ROOT_KEY, confirmedJonasRoot));
		return props;
	}

	public JonasType getJonasType() {
		return jonasType;
	}

	public void setJonasType(JonasType jonasType) {
		this.jonasType = jonasType;
	}

	public void setJonasVersion(String jonasVersion) {
		this.jonasVersion = jonasVersion;
	}

	public void setJmxConnector(String jmxConnector) {
		this.jmxConnector = jmxConnector;
	}

	public void setConfirmedJonasBase(String confirmedJonasBase) {
		this.confirmedJonasBase = confirmedJonasBase;
	}

	public void setConfirmedJonasRoot(String confirmedJonasRoot) {
		this.confirmedJonasRoot = confirmedJonasRoot;
	}
}
