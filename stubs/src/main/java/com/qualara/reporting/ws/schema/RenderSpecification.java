/* Stand-in for the maker's web service schema: what a render is asked for, as render properties. */
package com.qualara.reporting.ws.schema;

public class RenderSpecification {
	private Property[] renderProperties;

	public Property[] getRenderProperties() {
		return renderProperties;
	}
}
