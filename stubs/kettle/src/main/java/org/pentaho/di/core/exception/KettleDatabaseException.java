/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.exception;

public class KettleDatabaseException extends KettleException {
	public KettleDatabaseException(String message) {
		super(message);
	}

	public KettleDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
