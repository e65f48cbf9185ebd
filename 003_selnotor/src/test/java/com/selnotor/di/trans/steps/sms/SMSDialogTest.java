/*
 * Opens the SMS step's dialog from a temporary copy of a ktr and drives it through its widgets.
 * open queues an action with asyncExec before Spoon.openStepDialog blocks, so the action runs
 * inside the dialog. It takes the direct children of the newest shell, records each child's text
 * into shown in order, and then runs the action. set and click search that flat child list, and
 * the tests check the defaults shown, the settings OK writes back, and that Cancel writes nothing.
 */
package com.selnotor.di.trans.steps.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.ui.spoon.Spoon;

/** The dialog under Xvfb, opened as Spoon opens it, driven through its widgets. */
public class SMSDialogTest {
	private final List<String> shown = new ArrayList<String>();
	private Control[] controls;

	/** Opens the SMS step's dialog of the ktr; the action runs in the dialog, with its widgets in controls. */
	private String open(String ktr, TransMeta[] transMeta, Runnable action) throws Exception {
		SMSTest.plugins();
		Path file = Files.createTempFile("sms", ".ktr");
		Files.writeString(file, ktr);
		transMeta[0] = new TransMeta(file.toString());
		Display display = Display.getDefault();
		display.asyncExec(() -> {
			// The newest shell is taken as the dialog. Every direct child must be a Label, Text or
			// Button, since anything other than a Label or Text is cast to Button.
			Shell dialog = display.getShells()[display.getShells().length - 1];
			controls = dialog.getChildren();
			for (Control control : controls) {
				shown.add(control instanceof Label ? ((Label) control).getText()
						: control instanceof Text ? ((Text) control).getText() : ((Button) control).getText());
			}
			action.run();
		});
		return Spoon.openStepDialog(new Shell(display), transMeta[0], "SMS");
	}

	/**
	 * Sets the Text that directly follows the label with that text in child order. If no label
	 * matches, nothing changes.
	 */
	private void set(String label, String value) {
		for (int i = 0; i < controls.length; i++) {
			if (controls[i] instanceof Label && ((Label) controls[i]).getText().equals(label)) {
				((Text) controls[i + 1]).setText(value);
			}
		}
	}

	private void click(String text) {
		for (Control control : controls) {
			if (control instanceof Button && ((Button) control).getText().equals(text)) {
				control.notifyListeners(SWT.Selection, new Event());
				// Only the first button with that text is fired.
				return;
			}
		}
	}

	@Test
	public void showsTheDefaultsAndOkWritesTheSettings() throws Exception {
		// Removes the settings from the manufacturer through the port and sets the rate to 0, so
		// the dialog must show its defaults.
		String ktr = Files.readString(Paths.get(SMSTest.KTR)).replaceAll("(?s)<cell_band>.*</port>", "")
				.replace("<rate>57600</rate>", "<rate>0</rate>");
		TransMeta[] transMeta = new TransMeta[1];
		String xml = open(ktr, transMeta, () -> {
			set("Baud rate", "fast");
			set("Port", "COM3");
			click("&OK");
		});
		// Kettle wraps a message key it cannot resolve in '!', so no shown text may contain one.
		assertFalse(shown.toString(), shown.toString().contains("!"));
		assertEquals("[Step name, SMS, Manufacturer, Nokia, Model, 6070, Port, COM1, Baud rate, 57600, Cell number field, number, "
				+ "Message field, text, Result field, result, Hint]", shown.subList(0, 17).toString());
		SMSMeta meta = (SMSMeta) transMeta[0].findStep("SMS").getStepMetaInterface();
		// The port typed in is kept, while the non-numeric rate "fast" leaves the saved rate at
		// 57600.
		assertEquals("Nokia 6070 COM3 57600", meta.getCellBand() + " " + meta.getCellMode() + " " + meta.getPort() + " " + meta.getRate());
		assertEquals(meta.getXML(), xml);
	}

	@Test
	public void cancelLeavesTheSettings() throws Exception {
		TransMeta[] transMeta = new TransMeta[1];
		String xml = open(Files.readString(Paths.get(SMSTest.KTR)), transMeta, () -> {
			set("Port", "COM9");
			click("&Cancel");
		});
		// Cancel returns null and leaves the port as read from the file.
		assertNull(xml);
		assertEquals("COM1", ((SMSMeta) transMeta[0].findStep("SMS").getStepMetaInterface()).getPort());
	}
}
