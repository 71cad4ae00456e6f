/* Stand-in for the maker's job scheduler: the log of a job. */
package com.qualara.process.scheduling;

public class Log {
	private final String text;

	public Log(String text) {
		this.text = text;
	}

	public String getLogAsString() {
		return text;
	}
}
