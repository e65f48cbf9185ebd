/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Runs a transformation as Pan does, one step after the other in hop order: every step is created and
 * initialised, then each runs on the rows the steps before it put.
 */
public class Trans {
	private final TransMeta transMeta;
	private final List<BaseStep> steps = new ArrayList<BaseStep>();
	private int initErrors;

	public Trans(TransMeta transMeta) {
		this.transMeta = transMeta;
	}

	public List<BaseStep> getSteps() {
		return steps;
	}

	public BaseStep findRunThread(String stepname) {
		for (BaseStep step : steps) {
			if (step.getStepname().equals(stepname)) {
				return step;
			}
		}
		return null;
	}

	/** Creates and initialises every step; false when one did not initialise. */
	public boolean prepareExecution() {
		List<StepDataInterface> data = new ArrayList<StepDataInterface>();
		for (StepMeta stepMeta : transMeta.getSteps()) {
			StepMetaInterface meta = stepMeta.getStepMetaInterface();
			data.add(meta.getStepData());
			steps.add((BaseStep) meta.getStep(stepMeta, data.get(data.size() - 1), 0, transMeta, this));
		}
		for (int i = 0; i < steps.size(); i++) {
			if (!steps.get(i).init(transMeta.getSteps().get(i).getStepMetaInterface(), data.get(i))) {
				steps.get(i).logError("Error initializing step [" + steps.get(i).getStepname() + "]");
				initErrors++;
			}
		}
		return initErrors == 0;
	}

	/** Runs the prepared steps in hop order; false when errors were counted. */
	public boolean startThreads() {
		for (int i = 0; i < steps.size(); i++) {
			BaseStep step = steps.get(i);
			for (StepMeta previous : transMeta.getPreviousSteps(transMeta.getSteps().get(i))) {
				BaseStep from = findRunThread(previous.getName());
				step.setInputRows(from.getOutputRowMeta(), from.getOutputRows());
			}
			step.run();
		}
		return getErrors() == 0;
	}

	public boolean execute() {
		return prepareExecution() && startThreads();
	}

	public long getErrors() {
		long errors = initErrors;
		for (BaseStep step : steps) {
			errors += step.getErrors();
		}
		return errors;
	}

	public void stopAll() {
		for (BaseStep step : steps) {
			step.setStopped(true);
		}
	}
}
