/* Stand-in for the maker's web service schema: a named render property. */
package com.qualara.reporting.ws.schema;

public class Property {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
