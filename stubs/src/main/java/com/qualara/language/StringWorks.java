/* Stand-in for the maker's string utilities: gives the texts of the project's message bundle. */
package com.qualara.language;

import java.util.Locale;
import java.util.ResourceBundle;

public class StringWorks {
	public static I18nText getI18nText(Locale locale) {
		return new I18nText(ResourceBundle.getBundle("messages", locale));
	}
}
