/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.ui.core.widget;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.pentaho.di.core.variables.VariableSpace;

/** A text editor for scripts. */
public class StyledTextComp extends StyledText {
	public StyledTextComp(VariableSpace space, Composite parent, int style, String varName) {
		super(parent, style);
	}
}
