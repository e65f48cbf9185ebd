/*
 * Sends one SMS per input row through a smslib Service, which init starts on a serial modem
 * gateway and dispose stops. Kettle calls init first, then processRow for each row until it
 * returns false, then dispose, so processRow always finds the service that init built. Each output
 * row is the input row with a string result field set to SENT or FAILED; that field is appended at
 * the end when the input lacks it.
 */
package com.selnotor.di.trans.steps.sms;

import java.util.Arrays;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.smslib.OutboundMessage;
import org.smslib.SerialModemGateway;
import org.smslib.Service;

/**
 * 每一行通过串口上的 GSM 调制解调器发送一条短信，发送结果写入结果字段
 */
public class SMS extends BaseStep implements StepInterface {
	private SMSMeta meta;
	private SMSData data;
	/**
	 * Null until init creates it, so dispose checks it before stopping.
	 */
	private Service service;
	private RowMetaInterface outputRowMeta;

	public SMS(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi)
			throws KettleException {
		meta = (SMSMeta) smi;
		data = (SMSData) sdi;

		Object[] r = getRow();
		if (r == null) {
			setOutputDone();
			return false;
		}

		if (first) {
			first = false;
			// Built once, from the first row's layout, because every row in a Kettle stream shares
			// that layout.
			outputRowMeta = new RowMeta();
			outputRowMeta.addRowMeta(getInputRowMeta());
			// 输入中没有结果字段时追加到行尾
			if (outputRowMeta.indexOfValue(meta.getSendResultField()) < 0) {
				outputRowMeta.addValueMeta(new ValueMeta(meta.getSendResultField(), ValueMetaInterface.TYPE_STRING));
			}
		}

		// copyOf pads with null when the result field was appended: 3 input values and an output
		// layout of 4 give a 4-slot row whose last slot is null. If the field already exists, the
		// length is unchanged and its old value is overwritten below.
		Object[] row = Arrays.copyOf(r, outputRowMeta.size());
		// indexOfValue gives -1 for a field name that the input lacks, and indexing with -1 throws
		// ArrayIndexOutOfBoundsException.
		Object cellNo = r[getInputRowMeta().indexOfValue(meta.getCellNoField())];
		Object message = r[getInputRowMeta().indexOfValue(meta.getMessageField())];
		// A null cell number is passed on as null, and a null message is sent as an empty text.
		boolean sent = service.sendMessage(new OutboundMessage(cellNo == null ? null : cellNo.toString(),
				message == null ? "" : message.toString()));
		// A failed send is logged and marked FAILED, but the step goes on with the next row.
		if (!sent) {
			logError("Unable to send SMS to [" + cellNo + "]");
		}
		row[outputRowMeta.indexOfValue(meta.getSendResultField())] = sent ? "SENT" : "FAILED";
		putRow(outputRowMeta, row);
		return true;
	}

	/**
	 * 初始步骤：在调制解调器上启动短信服务
	 */
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		meta = (SMSMeta) smi;
		data = (SMSData) sdi;

		// The service is built only after BaseStep's own init succeeds; the gateway id is "modem."
		// plus the port, e.g. port COM1 gives modem.COM1.
		if (super.init(smi, sdi)) {
			try {
				service = new Service();
				service.addGateway(new SerialModemGateway("modem." + meta.getPort(), meta.getPort(), meta.getRate(),
						meta.getCellBand(), meta.getCellMode()));
				service.startService();
				return true;
			} catch (Exception e) {
				logError("Unable to start the SMS service : " + e.getMessage());
			}
		}
		return false;
	}

	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		if (service != null) {
			service.stopService();
		}
		super.dispose(smi, sdi);
	}

	public void run() {
		runStepThread(this, meta, data);
	}
}
