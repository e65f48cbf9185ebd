/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.ui.core.widget;

public class ColumnInfo {
	public static final int COLUMN_TYPE_TEXT = 1;

	private final String name;

	public ColumnInfo(String name, int type, boolean readOnly) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
