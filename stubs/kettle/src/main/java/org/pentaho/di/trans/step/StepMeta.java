/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.trans.step;

public class StepMeta {
	private final String name;
	private final StepMetaInterface stepMetaInterface;

	public StepMeta(String name, StepMetaInterface stepMetaInterface) {
		this.name = name;
		this.stepMetaInterface = stepMetaInterface;
	}

	public String getName() {
		return name;
	}

	public StepMetaInterface getStepMetaInterface() {
		return stepMetaInterface;
	}
}
