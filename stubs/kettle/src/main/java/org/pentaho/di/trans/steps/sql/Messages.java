/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.trans.steps.sql;

import org.pentaho.di.i18n.BaseMessages;

/** The messages of Kettle's own step in this package. */
public class Messages {
	public static String getString(String key, String... parameters) {
		return BaseMessages.getString(Messages.class, key, parameters);
	}
}
