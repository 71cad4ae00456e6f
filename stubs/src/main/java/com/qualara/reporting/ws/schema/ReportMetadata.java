/* Stand-in for the maker's web service schema: report header and footer metadata, empty for SPD. */
package com.qualara.reporting.ws.schema;

public class ReportMetadata {
}
