/*
 * Converts Apache2's listening port and address between a list of named ApplicationProperty
 * entries and two typed fields. The list constructor reads the fields in, and getPropertiesList
 * writes them back out, with the port as a decimal string.
 */
package org.ow2.jasmine.agent.remote.discovery.application.apache2;

import java.util.ArrayList;
import java.util.List;

import org.ow2.jasmine.agent.common.discovery.ApplicationProperty;

/**
 * A class used to map the Apache2 application specific properties between
 * List&lt;ApplicationProperty&gt; variables and named variables
 */
public class Apache2ApplicationPropertiesMap {
	public static final String LISTENING_PORT_KEY = "Listening port";
	public static final String LISTENING_ADDRESS = "Listening address";
	String listeningAddress;
	int listeningPort;


	public Apache2ApplicationPropertiesMap() {

	}

	/**
	 * The list must hold a numeric port entry, or Integer.parseInt throws NumberFormatException. A
	 * missing address leaves the field null.
	 */
	public Apache2ApplicationPropertiesMap(List<ApplicationProperty> props) {
		this.setListeningPort(Integer.parseInt(this.getPropFromList(
				LISTENING_PORT_KEY, props)));
		this.setListeningAddress(this.getPropFromList(
				LISTENING_ADDRESS, props));
	}
	
	/**
	 * Returns the value of the first entry whose name equals key, so the earliest duplicate wins,
	 * or null if none match.
	 */
	private String getPropFromList(String key, List<ApplicationProperty> props) {
		for (ApplicationProperty prop : props) {
			if (prop.getPropertyName().equals(key))
				return prop.getPropertyValue();
		}
		return null;
	}

	/**
	 * Builds a fresh list on each call. A port never set turns into "0".
	 */
	public List<ApplicationProperty> getPropertiesList() {
		List<ApplicationProperty> props = new ArrayList<ApplicationProperty>();
		props.add(new ApplicationProperty(LISTENING_PORT_KEY, String
				.valueOf(listeningPort)));
		props.add(new ApplicationProperty(LISTENING_ADDRESS, listeningAddress));
		return props;
	}

	public int getListeningPort() {
		return listeningPort;
	}

	public void setListeningPort(int listeningPort) {
		this.listeningPort = listeningPort;
	}

	public String getListeningAddress() {
		return listeningAddress;
	}

	public void setListeningAddress(String listeningAddress) {
		this.listeningAddress = listeningAddress;
	}

}
