/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.ui.spoon;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Spoon, Kettle's designer, only as far as it opens a step's dialog: java org.pentaho.di.ui.spoon.Spoon
 * FILE.ktr STEPNAME opens that step's dialog and prints the step's XML after OK.
 */
public class Spoon {
	public static void main(String[] args) throws Exception {
		Display display = new Display();
		String xml = openStepDialog(new Shell(display), new TransMeta(args[0]), args[1]);
		System.out.println(xml == null ? "Cancelled." : xml);
		display.dispose();
	}

	/** Opens the dialog of the named step; the step's XML after OK, null after Cancel. */
	public static String openStepDialog(Shell shell, TransMeta transMeta, String stepname) throws Exception {
		StepMetaInterface meta = transMeta.findStep(stepname).getStepMetaInterface();
		StepDialogInterface dialog = (StepDialogInterface) meta.getClass()
				.getMethod("getDialog", Shell.class, StepMetaInterface.class, TransMeta.class, String.class)
				.invoke(meta, shell, meta, transMeta, stepname);
		return dialog.open() == null ? null : meta.getXML();
	}
}
