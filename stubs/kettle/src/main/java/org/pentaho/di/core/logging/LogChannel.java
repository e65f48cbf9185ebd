/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes each line, with the time and the subject, to standard output (errors to standard error). */
public class LogChannel implements LogChannelInterface {
	private final String subject;

	public LogChannel(String subject) {
		this.subject = subject;
	}

	public boolean isBasic() {
		return true;
	}

	public boolean isDetailed() {
		return false;
	}

	private void println(java.io.PrintStream out, String level, String text, String... message) {
		StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
		line.append(" - ").append(subject).append(" - ").append(level).append(text);
		for (String part : message) {
			line.append(" - ").append(part);
		}
		out.println(line);
	}

	public void logBasic(String text, String... message) {
		println(System.out, "", text, message);
	}

	public void logDetailed(String text, String... message) {
	}

	public void logDebug(String text, String... message) {
	}

	public void logError(String text, String... message) {
		println(System.err, "ERROR ", text, message);
	}
}
