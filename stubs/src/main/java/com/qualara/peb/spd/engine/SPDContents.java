/* Stand-in for the maker's SPD file: a properties file whose "prompts" lists the prompt names,
 * whose "syntax" is the job's text with ${name} for a value, and whose other entries are defaults. */
package com.qualara.peb.spd.engine;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SPDContents {
	private final Map<String, String> properties = new HashMap<String, String>();

	public SPDContents(String text) throws IOException {
		Properties parsed = new Properties();
		parsed.load(new StringReader(text));
		for (String name : parsed.stringPropertyNames()) {
			properties.put(name, parsed.getProperty(name));
		}
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
