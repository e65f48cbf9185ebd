/*
 * Resolves the texts of this package's messages by key, substituting params.
 */
package com.selnotor.di.trans.steps.sms;

import org.pentaho.di.i18n.BaseMessages;

public class Messages {
	public static String getString(String key, String... params) {
		return BaseMessages.getString(Messages.class, key, params);
	}
}
