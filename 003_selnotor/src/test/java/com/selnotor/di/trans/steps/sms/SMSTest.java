/*
 * Runs the example SMS transformation, whose Data Grid feeds numbers and texts to the SMS step,
 * and checks the rows the step outputs with a result field appended. run writes the ktr to a
 * temporary file and executes it, and rows joins the SMS step's output rows into one string. Other
 * tests cover a row without a number, an empty port that stops preparation, the XML and repository
 * round trips, and the check remarks.
 */
package com.selnotor.di.trans.steps.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

/** The SMS step fed by the example's Data Grid, run as Pan runs it, on the stand-in modem. */
public class SMSTest {
	static final String KTR = "../examples/sms.ktr";

	@BeforeClass
	public static void plugins() {
		System.setProperty("kettle.plugins", "..");
	}

	private static Trans run(String ktr) throws Exception {
		Path file = Files.createTempFile("sms", ".ktr");
		Files.writeString(file, ktr);
		Trans trans = new Trans(new TransMeta(file.toString()));
		trans.execute();
		return trans;
	}

	private static String rows(Trans trans) {
		List<String> rows = new ArrayList<String>();
		for (Object[] row : trans.findRunThread("SMS").getOutputRows()) {
			rows.add(Arrays.toString(row));
		}
		// Rows are joined with single spaces, so each bracketed row stays distinct in one string.
		return String.join(" ", rows);
	}

	@Test
	public void sendsOneMessagePerRow() throws Exception {
		Trans trans = run(Files.readString(Paths.get(KTR)));
		assertEquals(0, trans.getErrors());
		assertEquals("[13800000001, Your order has shipped, SENT] [13800000002, Your order has arrived, SENT]", rows(trans));
		assertEquals("[number, text, result]", Arrays.toString(trans.findRunThread("SMS").getOutputRowMeta().getFieldNames()));
	}

	@Test
	public void aRowWithoutNumberFailsAndTheNextIsStillSent() throws Exception {
		// Inserts a grid line with an empty number and the text "lost" before the second message.
		String ktr = Files.readString(Paths.get(KTR)).replace("<line><item>13800000002</item>",
				"<line><item></item><item>lost</item></line><line><item>13800000002</item>");
		// The empty number comes out as null with FAILED, and sending goes on with the next row.
		assertEquals("[13800000001, Your order has shipped, SENT] [null, lost, FAILED] "
				+ "[13800000002, Your order has arrived, SENT]", rows(run(ktr)));
	}

	@Test
	public void noModemOnThePortStopsInit() throws Exception {
		String ktr = Files.readString(Paths.get(KTR)).replace("<port>COM1</port>", "<port></port>");
		Path file = Files.createTempFile("sms", ".ktr");
		Files.writeString(file, ktr);
		// With an empty port the step's init fails, so prepareExecution returns false.
		assertFalse(new Trans(new TransMeta(file.toString())).prepareExecution());
	}

	@Test
	public void settingsRoundTripThroughXmlAndRepository() throws Exception {
		SMSMeta meta = (SMSMeta) new TransMeta(KTR).findStep("SMS").getStepMetaInterface();
		SMSMeta loaded = new SMSMeta();
		loaded.loadXML(XMLHandler.loadXMLString("<step>" + meta.getXML() + "</step>").getDocumentElement(), null, null);
		assertEquals(meta.getXML(), loaded.getXML());

		Repository rep = new Repository();
		// Saves with transformation id 1 and step id 2, then reads back by step id 2, which must
		// restore the rate as well as the XML.
		meta.saveRep(rep, 1L, 2L);
		SMSMeta read = new SMSMeta();
		read.readRep(rep, 2L, null, null);
		assertEquals(meta.getXML(), read.getXML());
		assertEquals(57600, read.getRate());
	}

	@Test
	public void checkRemarksOnInputAndSettings() throws Exception {
		SMSMeta meta = (SMSMeta) new TransMeta(KTR).findStep("SMS").getStepMetaInterface();
		RowMeta prev = new RowMeta();
		prev.addValueMeta(new ValueMeta("number", ValueMetaInterface.TYPE_STRING));
		List<CheckResultInterface> remarks = new ArrayList<CheckResultInterface>();
		meta.check(remarks, null, null, prev, new String[] { "Messages" }, new String[0], null);
		// In Kettle's CheckResult numbering, 1 is OK, 3 a warning and 4 an error. With an input
		// field and one input step, all six remarks are OK, while a fresh meta with no input gives
		// a warning first and then five errors.
		assertEquals("[1, 1, 1, 1, 1, 1]", types(remarks));

		remarks.clear();
		new SMSMeta().check(remarks, null, null, null, new String[0], new String[0], null);
		assertEquals("[3, 4, 4, 4, 4, 4]", types(remarks));
		assertEquals("Not receiving any fields from previous steps!", remarks.get(0).getText());
	}

	/**
	 * Turns the remarks into their numeric types, in order, for a compact comparison.
	 */
	private static String types(List<CheckResultInterface> remarks) {
		List<Integer> types = new ArrayList<Integer>();
		for (CheckResultInterface remark : remarks) {
			types.add(remark.getType());
		}
		return types.toString();
	}
}
