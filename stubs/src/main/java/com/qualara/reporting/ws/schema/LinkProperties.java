/* Stand-in for the maker's web service schema: link properties of a report, unused by SPD. */
package com.qualara.reporting.ws.schema;

public class LinkProperties {
}
