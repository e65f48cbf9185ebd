/*
 * Holds per-step runtime state: the output row layout built in init and the count of rows emitted
 * so far.
 */
package com.selnotor.di.trans.steps.ganji;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class GanjiData extends BaseStepData implements StepDataInterface {
	
	public RowMetaInterface outputRowMeta;	
	public int rowCount;
	
}
