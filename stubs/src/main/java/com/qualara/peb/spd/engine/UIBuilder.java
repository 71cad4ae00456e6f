/* Stand-in for the maker's SPD prompt renderer: plain HTML, a label and a text input per prompt,
 * then the hidden inputs of the AJAX call. */
package com.qualara.peb.spd.engine;

import com.qualara.language.I18nText;
import com.qualara.security.token.SecurityToken;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class UIBuilder {
	/** Makes the download links of prompts; none here. */
	public interface DownloadURLGenerator {
	}

	private static final String[] HIDDEN = {"uriLocation", "uriParameters", "serviceClass", "repositoryCredentialName"};
	private static final String[] TRANSLATABLES = {"spd/error/GeneralException", "spd/result/errorRunningSyntax"};

	private final PrintWriter out;
	private final SPDContents contents;
	private final Map<String, Object> params;
	private final I18nText i18n;

	public UIBuilder(PrintWriter out, SPDContents contents, Map<String, Object> params, String contextPath,
			I18nText i18n, SecurityToken token, HttpSession session, DownloadURLGenerator generator) {
		this.out = out;
		this.contents = contents;
		this.params = params;
		this.i18n = i18n;
	}

	public void renderJSTranslatables() {
		out.println("<script type='text/javascript'>var spdTranslatables = {};");
		for (String key : TRANSLATABLES) {
			out.println("spdTranslatables['" + key + "'] = '" + i18n.get(key).replace("\\", "\\\\").replace("'", "\\'") + "';");
		}
		out.println("</script>");
	}

	public void writePromptUI() {
		String prompts = contents.getProperties().get("prompts");
		for (String name : prompts == null ? new String[0] : prompts.split(",")) {
			String id = escape(name.trim());
			out.println("<label for='" + id + "'>" + id + "</label> <input type='text' id='" + id
					+ "' name='" + id + "' value='" + value(name.trim()) + "'/><br/>");
		}
		for (String name : HIDDEN) {
			if (value(name).length() > 0) {
				out.println("<input type='hidden' name='" + name + "' value='" + value(name) + "'/>");
			}
		}
	}

	/** The parameter's value, the first of a String[], HTML-escaped; empty when it has none. */
	private String value(String name) {
		Object value = params.get(name);
		if (value instanceof String[]) {
			value = ((String[]) value).length > 0 ? ((String[]) value)[0] : null;
		}
		return value == null ? "" : escape(value.toString());
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
