/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core;

import org.pentaho.di.trans.step.StepMeta;

public class CheckResult implements CheckResultInterface {
	public static final int TYPE_RESULT_OK = 1;
	public static final int TYPE_RESULT_WARNING = 3;
	public static final int TYPE_RESULT_ERROR = 4;

	private final int type;
	private final String text;

	/**
	 * Unlike Kettle's, this stub drops the step argument.
	 */
	public CheckResult(int type, String text, StepMeta stepMeta) {
		this.type = type;
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
