/*
 * Looks up a message of this package by key and fills in any params.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput;

import org.pentaho.di.i18n.BaseMessages;

public class Messages {
	public static String getString(String key, String... params) {
		return BaseMessages.getString(Messages.class, key, params);
	}
}
