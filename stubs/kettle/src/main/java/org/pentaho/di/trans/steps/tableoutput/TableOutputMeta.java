/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.trans.steps.tableoutput;

/** Kettle's Table Output step: here only the package its messages are looked up by. */
public class TableOutputMeta {
}
