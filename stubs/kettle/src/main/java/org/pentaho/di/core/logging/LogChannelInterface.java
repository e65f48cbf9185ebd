/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.logging;

public interface LogChannelInterface {
	boolean isBasic();

	boolean isDetailed();

	void logBasic(String subject, String... message);

	void logDetailed(String subject, String... message);

	void logDebug(String subject, String... message);

	void logError(String subject, String... message);
}
