/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core;

public class Props {
	public static final int WIDGET_STYLE_DEFAULT = 0;
	public static final int WIDGET_STYLE_FIXED = 1;
	public static final int WIDGET_STYLE_TAB = 4;
}
