/*
 * Checks that the Apache2 and PostgreSQL property maps read typed fields from a property list and
 * write them back.
 */
package org.ow2.jasmine.agent.remote.discovery.application;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.ow2.jasmine.agent.common.discovery.ApplicationProperty;
import org.ow2.jasmine.agent.remote.discovery.application.apache2.Apache2ApplicationPropertiesMap;
import org.ow2.jasmine.agent.remote.discovery.application.postgresql.PostgreSQLApplicationPropertiesMap;

public class PropertiesMapTest {
	/**
	 * Takes alternating names and values; an odd count makes the last name index past the end.
	 */
	private static List<ApplicationProperty> list(String... namesAndValues) {
		List<ApplicationProperty> props = new ArrayList<ApplicationProperty>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			props.add(new ApplicationProperty(namesAndValues[i], namesAndValues[i + 1]));
		}
		return props;
	}

	/**
	 * Renders each entry as "name=value", a null value as "null", so list order and missing values
	 * both show in comparisons.
	 */
	private static List<String> text(List<ApplicationProperty> props) {
		List<String> text = new ArrayList<String>();
		for (ApplicationProperty prop : props) {
			text.add(prop.getPropertyName() + "=" + prop.getPropertyValue());
		}
		return text;
	}

	@Test
	public void apache2MapGoesFromListToFieldsAndBack() {
		Apache2ApplicationPropertiesMap map = new Apache2ApplicationPropertiesMap(
				list("Listening address", "127.0.0.1", "Listening port", "8080"));
		assertEquals(8080, map.getListeningPort());
		assertEquals("127.0.0.1", map.getListeningAddress());
		// The Apache2 map writes the port before the address, the reverse of the input order.
		assertEquals(Arrays.asList("Listening port=8080", "Listening address=127.0.0.1"),
				text(map.getPropertiesList()));
	}

	@Test(expected = NumberFormatException.class)
	public void apache2MapRejectsAMissingPort() {
		// With no port entry, parsing the missing value throws NumberFormatException.
		new Apache2ApplicationPropertiesMap(list("Listening address", "127.0.0.1"));
	}

	@Test
	public void postgreSQLMapGoesFromListToFieldsAndBack() {
		List<ApplicationProperty> props = list("Listening addresses", "'*'", "Listening port", "5432",
				"Maximum Connections", "100");
		PostgreSQLApplicationPropertiesMap map = new PostgreSQLApplicationPropertiesMap(props);
		assertEquals(5432, map.getPort());
		assertEquals(100, map.getMaxConnections());
		assertEquals(text(props), text(map.getPropertiesList()));
	}

	@Test
	public void postgreSQLMapKeepsAMissingPortAsZeroAndWritesItBackAsMissing() {
		List<ApplicationProperty> props = list("Listening addresses", "localhost", "Listening port", null,
				"Maximum Connections", "20");
		// The PostgreSQL map stores a missing port as 0 and writes it back as a null value, so the
		// rendered lists match.
		PostgreSQLApplicationPropertiesMap map = new PostgreSQLApplicationPropertiesMap(props);
		assertEquals(0, map.getPort());
		assertEquals(text(props), text(map.getPropertiesList()));
	}
}
