/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleException;

public interface StepInterface {
	boolean init(StepMetaInterface smi, StepDataInterface sdi);

	boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException;

	void dispose(StepMetaInterface smi, StepDataInterface sdi);

	void run();
}
