/*
 * Holds the per-run state that TableIncrementalInput shares across its calls: the database
 * connection, the open result set, its row metadata, and the current and look-ahead rows.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput;

import java.sql.ResultSet;

import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

/**
 * 
 * <code>Table Incremental Input</code> Data
 * 
 */
public class TableIncrementalInputData extends BaseStepData implements StepDataInterface {
	/**
	 * nextrow is read one fetch ahead of thisrow; a null thisrow means no rows remain to emit.
	 */
	public Object[] nextrow;
	public Object[] thisrow;

	public Database db = null;
	public ResultSet rs;
	public String lookupStep;
	public RowMetaInterface rowMeta;

	/** Operation id of the last row passed on */
	public int finishedOperationID;

	public TableIncrementalInputData() {
		super();

		this.thisrow = null;
		this.nextrow = null;
		this.rs = null;
		this.lookupStep = null;
	}
}
