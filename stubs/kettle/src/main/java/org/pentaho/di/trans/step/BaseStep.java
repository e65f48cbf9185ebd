/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.trans.step;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

/** A step's life in the host: the rows it is handed, the rows it puts, its counters and its log. */
public abstract class BaseStep implements StepInterface {
	protected boolean first = true;
	protected long linesInput;
	protected LogChannelInterface log;

	private final StepMeta stepMeta;
	private final Trans trans;
	private long linesRead;
	private long linesWritten;
	private long errors;
	private boolean stopped;
	private RowMetaInterface inputRowMeta;
	private List<Object[]> inputRows = new ArrayList<Object[]>();
	private RowMetaInterface outputRowMeta;
	private final List<Object[]> outputRows = new ArrayList<Object[]>();

	public BaseStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
		this.stepMeta = stepMeta;
		this.trans = trans;
		this.log = new LogChannel(stepMeta.getName());
	}

	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		return true;
	}

	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
	}

	public String getStepname() {
		return stepMeta.getName();
	}

	public Trans getTrans() {
		return trans;
	}

	/** The host hands the rows of the steps before this one. */
	public void setInputRows(RowMetaInterface rowMeta, List<Object[]> rows) {
		inputRowMeta = rowMeta;
		inputRows = rows;
	}

	public RowMetaInterface getInputRowMeta() {
		return inputRowMeta;
	}

	/** The next input row, null when there is none left. */
	public Object[] getRow() {
		// Kettle's getRow waits on the row sets of the running steps before it. Here it reads the
		// list handed earlier by setInputRows, so it gives null as soon as that list is used up.
		if (linesRead >= inputRows.size()) {
			return null;
		}
		return inputRows.get((int) linesRead++);
	}

	public void putRow(RowMetaInterface rowMeta, Object[] row) {
		// Rows are kept in memory for Trans and Pan to read, instead of being passed to the next
		// steps' row sets. Only the meta of the last put row is kept.
		outputRowMeta = rowMeta;
		outputRows.add(row);
		linesWritten++;
	}

	public RowMetaInterface getOutputRowMeta() {
		return outputRowMeta;
	}

	public List<Object[]> getOutputRows() {
		return outputRows;
	}

	/**
	 * This body is empty. In Kettle this tells the following steps that no more rows will come.
	 */
	public void setOutputDone() {
	}

	public long getLinesRead() {
		return linesRead;
	}

	public boolean checkFeedback(long lines) {
		// The interval is fixed at 50000 lines here, where Kettle takes the feedback size from the
		// transformation.
		return lines > 0 && lines % 50000 == 0;
	}

	public long getErrors() {
		return errors;
	}

	public void setErrors(long errors) {
		this.errors = errors;
	}

	public void stopAll() {
		trans.stopAll();
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void logBasic(String message) {
		log.logBasic(message);
	}

	public void logDetailed(String message) {
		log.logDetailed(message);
	}

	public void logError(String message) {
		log.logError(message);
	}

	public void logSummary() {
		// O and U are always printed as 0 here, while Kettle reports the step's output and updated
		// line counts.
		logBasic("Finished processing (I=" + linesInput + ", O=0, R=" + linesRead + ", W=" + linesWritten + ", U=0, E=" + errors + ")");
	}

	public void markStop() {
	}

	public static void runStepThread(StepInterface stepInterface, StepMetaInterface meta, StepDataInterface data) {
		BaseStep step = (BaseStep) stepInterface;
		try {
			while (step.processRow(meta, data) && !step.isStopped()) {
			}
		} catch (Throwable t) {
			step.logError("Unexpected error : " + t.toString());
			step.logError(Const.getStackTracker(t));
			step.setErrors(1);
			step.stopAll();
		} finally {
			step.dispose(meta, data);
			step.logSummary();
			step.markStop();
		}
	}
}
