/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Const {
	public static final String CR = System.getProperty("line.separator");
	public static final int FORM_MARGIN = 5;
	public static final int MARGIN = 4;

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static String NVL(String value, String ifNull) {
		return value == null ? ifNull : value;
	}

	public static String getStackTracker(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
