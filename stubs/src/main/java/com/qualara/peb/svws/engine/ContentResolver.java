/* Stand-in for the maker's content repository: a folder, system property repository.root
 * (default stubs/repository), whose files are read by the path of their URI. */
package com.qualara.peb.svws.engine;

import com.qualara.peb.spd.engine.SPDContents;
import com.qualara.security.token.SecurityToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class ContentResolver {
	public static ContentResolver contentResolverFactory(HttpServletRequest request, SecurityToken token) {
		return new ContentResolver();
	}

	/** The file at this path of the repository folder. */
	public File getFile(String path) {
		return new File(System.getProperty("repository.root", "stubs/repository"), path);
	}

	/** The file's text, or its SPDContents when that type is asked. */
	public Object getGenericObject(URI uri, Class<?> type, Locale locale) throws IOException {
		File file = getFile(uri.getPath());
		if (!file.isFile()) {
			throw new FileNotFoundException("No content at " + uri);
		}
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		return type == SPDContents.class ? new SPDContents(text) : text;
	}
}
