/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.ui.core;

import org.eclipse.swt.widgets.Control;
import org.pentaho.di.core.Props;

/** Spoon's look settings: the stand-in keeps the platform's look. */
public class PropsUI extends Props {
	private static final PropsUI instance = new PropsUI();

	public static PropsUI getInstance() {
		return instance;
	}

	public void setLook(Control control) {
		setLook(control, WIDGET_STYLE_DEFAULT);
	}

	public void setLook(Control control, int style) {
	}

	public int getMiddlePct() {
		return 35;
	}
}
