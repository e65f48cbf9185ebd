/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.exception;

public class KettleStepException extends KettleException {
	public KettleStepException(String message) {
		super(message);
	}

	public KettleStepException(String message, Throwable cause) {
		super(message, cause);
	}
}
