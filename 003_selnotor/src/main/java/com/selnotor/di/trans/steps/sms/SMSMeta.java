/*
 * Holds the SMS step's settings and moves them between the transformation XML, the repository and
 * the editor. The settings are a device manufacturer (kept as cell band), a model, a serial port,
 * a baud rate, and the names of the cell number, message and send result fields. getXML and
 * loadXML use the same tag names that saveRep and readRep use as attribute keys, so both stores
 * carry the same seven values. check reports on the incoming stream and the required settings. The
 * factory methods return the SMS step, a new SMSData and an SMSDialog.
 */
package com.selnotor.di.trans.steps.sms;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Node;

public class SMSMeta extends BaseStepMeta implements StepMetaInterface {
	/**
	 * The strings are null until loaded or set, because setDefault does not fill them; the dialog
	 * then shows its own defaults.
	 */
	private String port;
	/**
	 * Stored and exposed under the name cell band (tag cell_band, getCellBand and setCellBand); no
	 * accessor uses this field's own name.
	 */
	private String manufacture;
	private String cellMode;
	/**
	 * 0 means unset; the dialog then shows its default rate.
	 */
	private int rate;
	private String cellNoField;
	private String messageField;
	private String sendResultField;

	@Override
	public void loadXML(Node stepnode, List<DatabaseMeta> databases,
			Map<String, Counter> counters) throws KettleXMLException {
		// Only the step node is read; databases and counters are not used.
		readData(stepnode);

	}

	public Object clone() {
		// Copies through super.clone only; every field here is a String or an int.
		Object retval = super.clone();
		return retval;
	}

	private void readData(Node stepnode) {
		this.manufacture = XMLHandler.getTagValue(stepnode, "cell_band");
		this.cellMode = XMLHandler.getTagValue(stepnode, "cell_mode");
		this.port = XMLHandler.getTagValue(stepnode, "port");
		// The rate tag must hold a decimal integer, as getXML writes it. Otherwise new Integer
		// throws NumberFormatException, which loadXML does not catch.
		this.rate = new Integer(XMLHandler.getTagValue(stepnode, "rate")).intValue();
		this.cellNoField = XMLHandler.getTagValue(stepnode, "cell_no_field");
		this.messageField = XMLHandler.getTagValue(stepnode, "message_field");
		this.sendResultField = XMLHandler.getTagValue(stepnode, "send_result_field");
	}

	/**
	 * Left empty, so a new step keeps null strings and rate 0 until the dialog's ok writes values.
	 */
	public void setDefault() {}

	public void readRep(Repository rep, long id_step, List<DatabaseMeta> databases,
			Map<String, Counter> counters) throws KettleException {
		this.manufacture = rep.getStepAttributeString(id_step, "cell_band");
		this.cellMode = rep.getStepAttributeString(id_step, "cell_mode");
		this.port = rep.getStepAttributeString(id_step, "port");
		// The repository returns a long, which is narrowed to int here.
		this.rate = (int) rep.getStepAttributeInteger(id_step, "rate");
		this.cellNoField = rep.getStepAttributeString(id_step, "cell_no_field");
		this.messageField = rep.getStepAttributeString(id_step, "message_field");
		this.sendResultField = rep.getStepAttributeString(id_step, "send_result_field");
	}

	public void saveRep(Repository rep, long id_transformation, long id_step)
			throws KettleException {
		rep.saveStepAttribute(id_transformation, id_step, "cell_band", this.manufacture);
		rep.saveStepAttribute(id_transformation, id_step, "cell_mode", this.cellMode);
		rep.saveStepAttribute(id_transformation, id_step, "port", this.port);
		rep.saveStepAttribute(id_transformation, id_step, "rate", this.rate);
		rep.saveStepAttribute(id_transformation, id_step, "cell_no_field", this.cellNoField);
		rep.saveStepAttribute(id_transformation, id_step, "message_field", this.messageField);
		rep.saveStepAttribute(id_transformation, id_step, "send_result_field", this.sendResultField);
	}

	/**
	 * Leaves rowMeta unchanged, so this step declares no added field to the steps after it.
	 */
	public void getFields(RowMetaInterface rowMeta, String origin, RowMetaInterface[] info,
			StepMeta nextStep, VariableSpace space) throws KettleStepException {
	}

	/**
	 * Adds one remark per check in a fixed order. It warns if there are no incoming fields and
	 * errors if there are no input steps. It then adds an error for each of manufacturer, model,
	 * message field and cell number field that is null or empty. Port, rate and the send result
	 * field are not checked.
	 */
	public void check(List<CheckResultInterface> remarks, TransMeta transMeta,
			StepMeta stepinfo, RowMetaInterface prev, String[] input, String[] output,
			RowMetaInterface info) {
		if ((prev == null) || (prev.size() == 0)) {
			CheckResult cr = new CheckResult(
					CheckResult.TYPE_RESULT_WARNING,
					org.pentaho.di.trans.steps.dummytrans.Messages.getString("SMS.CheckResult.NotReceivingFields"),
					stepinfo);

			remarks.add(cr);
		} else {
			// The count of incoming fields is passed to the message as a string argument.
			CheckResult cr = new CheckResult(
					CheckResult.TYPE_RESULT_OK,
					org.pentaho.di.trans.steps.dummytrans.Messages.getString("SMS.CheckResult.StepRecevingData",
							prev.size() + ""),

					stepinfo);

			remarks.add(cr);
		}

		if (input.length > 0) {
			CheckResult cr = new CheckResult(
					CheckResult.TYPE_RESULT_OK,
					org.pentaho.di.trans.steps.dummytrans.Messages.getString("SMS.CheckResult.StepRecevingData2"),
					stepinfo);

			remarks.add(cr);
		} else {
			CheckResult cr = new CheckResult(
					CheckResult.TYPE_RESULT_ERROR,
					org.pentaho.di.trans.steps.dummytrans.Messages.getString("SMS.CheckResult.NoInputReceivedFromOtherSteps"),
					stepinfo);

			remarks.add(cr);
		}

		if ((this.manufacture != null) && (this.manufacture.length() > 0)) {
			CheckResult cr = new CheckResult(
					CheckResult.TYPE_RESULT_OK,
					org.pentaho.di.trans.steps.dummytrans.Messages.getString("SMS.CheckResult.Manufacture"),
					stepinfo);

			remarks.add(cr);
		} else {
			CheckResult cr = new CheckResult(
					CheckResult.TYPE_RESULT_ERROR,
					org.pentaho.di.trans.steps.dummytrans.Messages.getString("SMS.CheckResult.NoManufacture"),
					stepinfo);

			remarks.add(cr);
		}

		if ((this.cellMode != null) && (this.cellMode.length() > 0)) {
			CheckResult cr = new CheckResult(
					CheckResult.TYPE_RESULT_OK,
					org.pentaho.di.trans.steps.dummytrans.Messages.getString("SMS.CheckResult.Mode"),
					stepinfo);

			remarks.add(cr);
		} else {
			CheckResult cr = new CheckResult(
					CheckResult.TYPE_RESULT_ERROR,
					org.pentaho.di.trans.steps.dummytrans.Messages.getString("SMS.CheckResult.NoMode"),
					stepinfo);

			remarks.add(cr);
		}

		if ((this.messageField != null) && (this.messageField.length() > 0)) {
			CheckResult cr = new CheckResult(
					CheckResult.TYPE_RESULT_OK,
					org.pentaho.di.trans.steps.dummytrans.Messages.getString("SMS.CheckResult.MessageField"),
					stepinfo);

			remarks.add(cr);
		} else {
			CheckResult cr = new CheckResult(
					CheckResult.TYPE_RESULT_ERROR,
					org.pentaho.di.trans.steps.dummytrans.Messages.getString("SMS.CheckResult.NoMessageField"),
					stepinfo);

			remarks.add(cr);
		}

		if ((this.cellNoField != null) && (this.cellNoField.length() > 0)) {
			CheckResult cr = new CheckResult(
					CheckResult.TYPE_RESULT_OK,
					org.pentaho.di.trans.steps.dummytrans.Messages.getString("SMS.CheckResult.CellNoField"),
					stepinfo);

			remarks.add(cr);
		} else {
			CheckResult cr = new CheckResult(
					CheckResult.TYPE_RESULT_ERROR,
					org.pentaho.di.trans.steps.dummytrans.Messages.getString("SMS.CheckResult.NoCellNoField"),
					stepinfo);

			remarks.add(cr);
		}
	}

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface,
			int cnr, TransMeta tr, Trans trans) {
		// Builds the runtime step for copy number cnr, sharing this meta's stepMeta and data
		// object.
		return new SMS(stepMeta, stepDataInterface, cnr, tr, trans);
	}

	public StepDataInterface getStepData() {
		return new SMSData();
	}

	public String getPort() {
		return this.port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getCellBand() {
		return this.manufacture;
	}

	public void setCellBand(String cellBand) {
		this.manufacture = cellBand;
	}

	public String getCellMode() {
		return this.cellMode;
	}

	public void setCellMode(String cellMode) {
		this.cellMode = cellMode;
	}

	public int getRate() {
		return this.rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public String getXML() {
		StringBuffer retval = new StringBuffer();

		// Null strings are written as empty tags, so the XML always holds all seven tags; rate is
		// written as its integer.
		retval.append("    ").append(XMLHandler.addTagValue("cell_band", this.manufacture == null ? "" : this.manufacture));
		retval.append("    ").append(XMLHandler.addTagValue("cell_mode", this.cellMode == null ? "" : this.cellMode));
		retval.append("    ").append(XMLHandler.addTagValue("port", this.port == null ? "" : this.port));
		retval.append("    ").append(XMLHandler.addTagValue("rate", this.rate));
		retval.append("    ").append(XMLHandler.addTagValue("cell_no_field", this.cellNoField == null ? "" : this.cellNoField));
		retval.append("    ").append(XMLHandler.addTagValue("message_field", this.messageField == null ? "" : this.messageField));
		retval.append("    ").append(XMLHandler.addTagValue("send_result_field", this.sendResultField == null ? "" : this.sendResultField));

		return retval.toString();
	}

	public String getCellNoField() {
		return this.cellNoField;
	}

	public void setCellNoField(String cellNoField) {
		this.cellNoField = cellNoField;
	}

	public String getMessageField() {
		return this.messageField;
	}

	public void setMessageField(String messageField) {
		this.messageField = messageField;
	}

	public String getSendResultField() {
		return this.sendResultField;
	}

	public void setSendResultField(String sendResultField) {
		this.sendResultField = sendResultField;
	}
//3个STEP涉及的类：这里是对话框
	public StepDialogInterface getDialog(Shell shell, StepMetaInterface info,
			TransMeta transMeta, String name) {
		// SMSDialog casts info to SMSMeta, so info must be this step's meta.
		return new SMSDialog(shell, info, transMeta, name);
	}
}
