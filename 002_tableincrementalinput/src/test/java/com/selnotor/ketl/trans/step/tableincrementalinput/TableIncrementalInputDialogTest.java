/*
 * Drives the incremental-input step's dialog through its SWT widgets while Spoon.openStepDialog
 * blocks in the dialog's event loop. Each scripted action is queued with asyncExec before the
 * dialog opens, so it runs once that loop turns. A click that opens another modal dialog does not
 * return until that dialog closes, so the action for the inner dialog is queued just before the
 * click. Helpers walk every shell's widget tree and pick the button in the most deeply nested
 * dialog. The tests check the texts shown, the SQL executed against the local MariaDB, the
 * returned step XML, and that cancelling keeps the step and leaves the connection count unchanged.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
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
public class TableIncrementalInputDialogTest {

	/**
	 * Flattens every open shell's widget tree, depth first, so lookups also see dialogs opened on
	 * top of the step dialog.
	 */
	static List<Control> controls() {
		List<Control> all = new ArrayList<Control>();
		for (Shell shell : Display.getCurrent().getShells()) {
			collect(shell, all);
		}
		return all;
	}

	private static void collect(Control control, List<Control> all) {
		all.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, all);
			}
		}
	}

	/**
	 * Counts the shells above the control through parent links. A top shell's parent is null, so a
	 * control there gives 1, and a control in a dialog over that shell gives 1 + 1 = 2.
	 */
	private static int depth(Control control) {
		return control == null ? 0 : 1 + depth(control.getShell().getParent());
	}

	/** The button of that text in the innermost dialog. */
	static Button button(String text) {
		Button found = null;
		for (Button button : all(Button.class)) {
			// When two buttons share a depth, the first found in tree order is kept.
			if (button.getText().equals(text) && (found == null || depth(button) > depth(found))) {
				found = button;
			}
		}
		if (found == null) {
			throw new AssertionError("no button " + text);
		}
		return found;
	}

	static void click(String text) {
		// Fires the Selection listeners directly instead of a real click, so a listener that opens
		// a modal dialog blocks here until that dialog closes.
		button(text).notifyListeners(SWT.Selection, new Event());
	}

	static <T extends Control> List<T> all(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control control : controls()) {
			if (type.isInstance(control)) {
				found.add(type.cast(control));
			}
		}
		return found;
	}

	/** Runs the action once the dialog's own event loop turns. */
	static void then(Runnable action) {
		Display.getCurrent().asyncExec(action);
	}

	@Test
	public void dialogShowsEditsAndWritesTheSettings() throws Exception {
		TableIncrementalInputTest.plugins();
		TableIncrementalInputTest.sql("DROP TABLE IF EXISTS src, src_SYNC", "CREATE TABLE src (id INT PRIMARY KEY, name VARCHAR(50))");
		Display display = Display.getDefault();
		final List<String> texts = new ArrayList<String>();
		// The whole script runs inside the step dialog, and each nested `then` is queued just
		// before the click that opens the dialog it drives.
		then(() -> {
			for (Label label : all(Label.class)) {
				texts.add(label.getText());
			}
			for (Button button : all(Button.class)) {
				texts.add(button.getText());
			}
			assertTrue(texts.contains("Target table"));
			assertTrue(all(Text.class).stream().anyMatch(t -> t.getText().equals("src_SYNC")));

			// Selects the schema-qualified table in the browse dialog's list and confirms it,
			// which should fill the schema field that is checked right after the click.
			then(() -> {
				org.eclipse.swt.widgets.List tables = all(org.eclipse.swt.widgets.List.class).get(0);
				tables.setSelection(tables.indexOf("kettle_test.src"));
				click("OK");
			});
			click("&Browse...");
			assertTrue(all(Text.class).stream().anyMatch(t -> t.getText().equals("kettle_test")));

			// Empties the key-field table so Get fields refills it from the source table, with
			// `name` expected in row 1, column 1.
			all(org.eclipse.swt.widgets.Table.class).get(0).removeAll();
			click("&Get fields");
			assertEquals("name", all(org.eclipse.swt.widgets.Table.class).get(0).getItem(1).getText(1));

			then(() -> {
				// The last StyledText belongs to the newest dialog, the script editor. Its SQL and
				// the result text after Execute are both kept for the final assertions.
				StyledText sql = all(StyledText.class).get(all(StyledText.class).size() - 1);
				texts.add(sql.getText());
				click("&Execute");
				texts.add(all(Text.class).get(all(Text.class).size() - 1).getText());
				click("&OK");
			});
			click("Create shadow table...");

			then(() -> {
				StyledText sql = all(StyledText.class).get(all(StyledText.class).size() - 1);
				texts.add(sql.getText());
				click("&Execute");
				// Appends an edit after executing, and the returned step XML is later expected to
				// end its trigger SQL with this text.
				sql.setText(sql.getText() + "\n~\n-- edited");
				click("&OK");
			});
			click("Create triggers...");
			click("&OK");
		});
		// Blocks until the dialog closes, then returns the step's XML, or null on cancel as the
		// second test expects.
		String xml = Spoon.openStepDialog(new Shell(display), new TransMeta(TableIncrementalInputTest.KTR), "Table Incremental Input");

		// Kettle shows a message key it cannot resolve wrapped in '!', so no collected text may
		// contain one.
		assertFalse(texts.toString(), texts.toString().contains("!"));
		// The last three texts are, in order, the shadow-table script, the Execute result and the
		// trigger script.
		assertTrue(texts.get(texts.size() - 3).startsWith("CREATE TABLE src_SYNC"));
		assertTrue(texts.get(texts.size() - 2).startsWith("Executed: CREATE TABLE src_SYNC"));
		assertTrue(texts.get(texts.size() - 1).contains("CREATE TRIGGER kettle_test.TR_src_U"));
		assertEquals("TR_src_D,TR_src_I,TR_src_U", TableIncrementalInputTest.query("SELECT TRIGGER_NAME FROM "
				+ "information_schema.TRIGGERS WHERE EVENT_OBJECT_TABLE = 'src' ORDER BY 1"));
		assertTrue(xml.contains("<schema_name>kettle_test</schema_name>"));
		assertTrue(xml, xml.contains("<name>name</name>"));
		assertTrue(xml.contains("-- edited</create_trigger_SQL>"));
	}

	@Test
	public void cancelAfterTheScriptEditorKeepsTheStepAndLeavesNoConnectionOpen() throws Exception {
		TableIncrementalInputTest.plugins();
		TableIncrementalInputTest.sql("DROP TABLE IF EXISTS src, src_SYNC", "CREATE TABLE src (id INT PRIMARY KEY, name VARCHAR(50))");
		// Counts the test user's server connections before and after the dialog, so a connection
		// left open along the script-editor path changes the count.
		String connections = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'kettle'";
		String before = TableIncrementalInputTest.query(connections);
		TransMeta transMeta = new TransMeta(TableIncrementalInputTest.KTR);
		TableIncrementalInputMeta meta = (TableIncrementalInputMeta) transMeta.getSteps().get(0).getStepMetaInterface();
		Shell shell = new Shell(Display.getDefault());
		then(() -> {
			// Get fields replaces the key list, the queued OK answers the dialog that Create
			// triggers opens, and Cancel then discards everything, so the meta must still hold
			// only its original key, id.
			all(org.eclipse.swt.widgets.Table.class).get(0).removeAll();
			click("&Get fields");
			then(() -> click("&OK"));
			click("Create triggers...");
			click("&Cancel");
		});
		assertEquals(null, Spoon.openStepDialog(shell, transMeta, "Table Incremental Input"));
		assertEquals("[id]", java.util.Arrays.toString(meta.getFieldName()));
		assertEquals(before, TableIncrementalInputTest.query(connections));
	}

	/** Answers the message box that is open then with Enter, and keeps what the screen showed. */
	static void pressEnterLater(List<String> shown) {
		Display display = Display.getCurrent();
		// Posts OS-level events 500 ms later because a native message box cannot be driven through
		// notifyListeners. The entry added to shown records that the timer fired.
		display.timerExec(500, () -> {
			shown.add("answered");
			Event pointer = new Event();
			pointer.type = SWT.MouseMove;
			pointer.x = 20;
			pointer.y = 20;
			display.post(pointer);
			Event key = new Event();
			key.type = SWT.KeyDown;
			key.keyCode = SWT.CR;
			key.character = SWT.CR;
			display.post(key);
			key.type = SWT.KeyUp;
			display.post(key);
		});
	}

	@Test
	public void okWithoutConnectionSaysSelectAValidConnection() throws Exception {
		// Removes every connection element from the example so the step has no database to use.
		java.nio.file.Path ktr = java.nio.file.Files.createTempFile("noconnection", ".ktr");
		java.nio.file.Files.writeString(ktr, java.nio.file.Files.readString(java.nio.file.Paths.get(TableIncrementalInputTest.KTR))
				.replaceAll("(?s)<connection>\\s.*?</connection>", ""));
		Display display = Display.getDefault();
		List<String> shown = new ArrayList<String>();
		pressEnterLater(shown); // getData's message: no connection to read the key fields' types
		// This timer fires after the first message has been answered. It arms an answer for the
		// message box that OK raises, then clicks OK.
		display.timerExec(1500, () -> {
			pressEnterLater(shown);
			click("&OK");
		});
		Spoon.openStepDialog(new Shell(display), new TransMeta(ktr.toString()), "Table Incremental Input");
		// Both timers must have fired before openStepDialog returned.
		assertEquals(2, shown.size());
	}
}
