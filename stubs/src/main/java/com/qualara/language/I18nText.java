/* Stand-in for the maker's localized texts: the message bundle of the project for one locale. */
package com.qualara.language;

import java.util.ResourceBundle;

public class I18nText {
	private final ResourceBundle bundle;

	I18nText(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public String get(String key) {
		return bundle.getString(key);
	}
}
