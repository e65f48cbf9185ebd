/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.pan;

import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepMeta;

/**
 * Pan, Kettle's command-line runner: runs the transformation of a .ktr file and prints every row that
 * reaches the end of the hops, with its field names. Exits with 1 when a step failed.
 */
public class Pan {
	public static void main(String[] args) throws Exception {
		TransMeta transMeta = new TransMeta(args[0]);
		Trans trans = new Trans(transMeta);
		boolean success = trans.execute();
		for (BaseStep step : trans.getSteps()) {
			boolean last = true;
			for (StepMeta stepMeta : transMeta.getSteps()) {
				last &= !transMeta.getPreviousSteps(stepMeta).contains(transMeta.findStep(step.getStepname()));
			}
			if (last && step.getOutputRowMeta() != null) {
				System.out.println(String.join(" | ", step.getOutputRowMeta().getFieldNames()));
				for (Object[] row : step.getOutputRows()) {
					StringBuilder line = new StringBuilder();
					for (Object value : row) {
						line.append(line.length() == 0 ? "" : " | ").append(value);
					}
					System.out.println(line);
				}
			}
		}
		System.out.println(success ? "Transformation finished." : "Transformation failed: " + trans.getErrors() + " error(s).");
		System.exit(success ? 0 : 1);
	}
}
