/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.exception;

public class KettleException extends Exception {
	public KettleException(String message) {
		super(message);
	}

	public KettleException(String message, Throwable cause) {
		super(message, cause);
	}
}
