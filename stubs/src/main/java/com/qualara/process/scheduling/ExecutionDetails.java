/* Stand-in for the maker's job scheduler: what a job left, its artifact locations and its log. */
package com.qualara.process.scheduling;

public class ExecutionDetails {
	private final String[] artifactLocation;
	private final Log log;

	public ExecutionDetails(String[] artifactLocation, Log log) {
		this.artifactLocation = artifactLocation;
		this.log = log;
	}

	public String[] getArtifactLocation() {
		return artifactLocation;
	}

	public Log getLog() {
		return log;
	}
}
