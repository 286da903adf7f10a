package org.ow2.jasmine.agent.common.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * An application found by a discovery service: its type, where it is installed, its state and
 * the properties that the service read.
 */
public class Application {
	private String applicationType;
	private String rootLocation;
	private ApplicationState state = ApplicationState.UNKNOWN;
	private List<ApplicationProperty> applicationProperties = new ArrayList<ApplicationProperty>();

	public String getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public String getRootLocation() {
		return rootLocation;
	}

	public void setRootLocation(String rootLocation) {
		this.rootLocation = rootLocation;
	}

	public ApplicationState stateAsApplicationState() {
		return state;
	}

	public void setState(ApplicationState state) {
		this.state = state;
	}

	public List<ApplicationProperty> getApplicationProperties() {
		return applicationProperties;
	}

	public void setApplicationProperties(List<ApplicationProperty> applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	/**
	 * The value of the first property with that name, or null.
	 */
	public String getProperty(String name) {
		return ApplicationProperty.getValue(name, applicationProperties);
	}
}
