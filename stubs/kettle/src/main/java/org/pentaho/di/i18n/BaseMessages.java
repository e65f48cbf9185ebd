/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of a package, from its messages/messages_en_US.properties, falling back on Kettle's global
 * messages; a key found in neither gives !key!, as in Kettle.
 */
public class BaseMessages {
	private static final String GLOBAL = "org.pentaho.di.i18n.messages.messages";

	public static String getString(Class<?> packageClass, String key, String... parameters) {
		String bundle = packageClass.getPackage().getName() + ".messages.messages";
		for (String name : new String[] { bundle, GLOBAL }) {
			try {
				String message = ResourceBundle.getBundle(name, Locale.US, packageClass.getClassLoader()).getString(key);
				return parameters.length == 0 ? message : MessageFormat.format(message, (Object[]) parameters);
			} catch (MissingResourceException e) {
				// try the next bundle
			}
		}
		return "!" + key + "!";
	}
}
