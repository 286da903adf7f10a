/*
 * Converts between a list of named ApplicationProperty values and three typed fields: listening
 * addresses, port and maximum connections. The list constructor looks each key up and turns
 * numeric text into ints, and getPropertiesList builds the list back from the fields. On the way
 * in, a missing number becomes 0; on the way out, 0 becomes a null value, so an absent setting
 * reads back as absent.
 */
package org.ow2.jasmine.agent.remote.discovery.application.postgresql;

import java.util.ArrayList;
import java.util.List;

import org.ow2.jasmine.agent.common.discovery.ApplicationProperty;

public class PostgreSQLApplicationPropertiesMap {

	public static final String LISTEN_KEY = "Listening addresses";

	public static final String PORT_KEY = "Listening port";
	  
	public static final String MAX_KEY = "Maximum Connections";

	private int port;
	
	private String listeningAddresses;
	
	private int maxConnections;
	
	public PostgreSQLApplicationPropertiesMap(){
		
	}
	
	/**
	 * Absent keys leave the addresses null and the ints at 0; a non-numeric port or maximum throws
	 * NumberFormatException out of this constructor.
	 */
	public PostgreSQLApplicationPropertiesMap(List<ApplicationProperty> applicationProperties) {
		setListeningAddresses(getPropFromList(LISTEN_KEY, applicationProperties));
		setMaxConnections(setValue(getPropFromList(MAX_KEY, applicationProperties)));
		setPort(setValue(getPropFromList(PORT_KEY, applicationProperties)));
	}

	/**
	 * Returns 0 for null and parseInt otherwise, e.g. "5432" gives 5432 while "abc" throws.
	 */
	public int setValue(String valueString){
		int value = 0;
		if(valueString == null){
		}else{
			value = Integer.parseInt(valueString);
		}
		return value;
	}
	/**
	 * Linear scan where the first property whose name equals the key wins, so later duplicates are
	 * ignored; null when no name matches.
	 */
	private String getPropFromList(String key, List<ApplicationProperty> applicationProperties) {
		for(ApplicationProperty prop :applicationProperties){
			if(prop.getPropertyName().equals(key)){
				return prop.getPropertyValue();
			}
		}
		return null;
	}
	
	/**
	 * Always three entries in this fixed order, with any zero int written as a null value.
	 */
	public List<ApplicationProperty> getPropertiesList(){
		List<ApplicationProperty> apList = new ArrayList<ApplicationProperty>();
		apList.add(new ApplicationProperty(LISTEN_KEY, listeningAddresses));
		apList.add(new ApplicationProperty(PORT_KEY, getValue(port)));
		apList.add(new ApplicationProperty(MAX_KEY, getValue(maxConnections)));
		return apList;
		
	}
	
	/**
	 * Maps 0 to null and any other value to its decimal text, e.g. 100 gives "100" and -1 gives
	 * "-1".
	 */
	public String getValue(int valueInt){
		String value = null;
		if(String.valueOf(valueInt).equals("0")){
		}else{
			value = String.valueOf(valueInt);
		}
		return value;
	}
	
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getListeningAddresses() {
		return listeningAddresses;
	}

	public void setListeningAddresses(String listeningAddresses) {
		this.listeningAddresses = listeningAddresses;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}
}
