/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.exception;

public class KettleXMLException extends KettleException {
	public KettleXMLException(String message) {
		super(message);
	}

	public KettleXMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
