/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.shared;

public interface SharedObjectInterface {
	String getName();
}
