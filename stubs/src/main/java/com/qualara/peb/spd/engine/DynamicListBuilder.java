/* Stand-in for the maker's dynamic list builder: parameter listLocation names a list file in the
 * repository, one value a line, and each value becomes an option. */
package com.qualara.peb.spd.engine;

import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.security.token.SecurityToken;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

public class DynamicListBuilder {
	public String generateList(HttpServletRequest request, SecurityToken token) throws Exception {
		String location = request.getParameter("listLocation");
		if (location == null) {
			throw new IllegalArgumentException("No listLocation");
		}
		String list = (String) ContentResolver.contentResolverFactory(request, token)
				.getGenericObject(new URI(location), String.class, request.getLocale());
		StringBuilder html = new StringBuilder();
		for (String value : list.split("\r?\n")) {
			if (value.trim().length() > 0) {
				value = UIBuilder.escape(value.trim());
				html.append("<option value='").append(value).append("'>").append(value).append("</option>\n");
			}
		}
		return html.toString();
	}
}
