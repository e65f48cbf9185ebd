/*
 * Shows a modal dialog with a script area, a read-only result box and three buttons, and runs the
 * event loop inside open() until the dialog closes. Execute passes the current text to SQLExecutor
 * and shows the report it returns. OK copies the text into the sql field before closing, so
 * getSql() afterwards gives the edited script. Cancel, or closing the window frame, leaves the
 * field as it was.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.ui.core.widget.StyledTextComp;

/**
 * 编辑 SQL 脚本的对话框：Execute 在连接上执行编辑后的脚本并显示报告，OK 保留编辑，Cancel 保留原来的脚本。
 */
public class SQLEditor {
	private Shell parent;
	private DatabaseMeta databaseMeta;
	private String sql;

	public SQLEditor(Shell parent, int style, DatabaseMeta databaseMeta, DBCache dbCache, String sql) {
		this.parent = parent;
		this.databaseMeta = databaseMeta;
		this.sql = sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	public void open() {
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText("SQL Editor");
		shell.setLayout(new GridLayout(3, false));

		// Spans all three grid columns and grows in both directions, so the script area takes
		// whatever room the result box leaves.
		final StyledTextComp wSql = new StyledTextComp(null, shell, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL, "");
		wSql.setText(sql == null ? "" : sql);
		wSql.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		final Text wResult = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		GridData fdResult = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		// About 100 pixels high and not grabbing extra vertical space, so resizing the dialog
		// grows only the script area.
		fdResult.heightHint = 100;
		wResult.setLayoutData(fdResult);

		Button wExecute = new Button(shell, SWT.PUSH);
		wExecute.setText("&Execute");
		Button wOK = new Button(shell, SWT.PUSH);
		wOK.setText("&OK");
		Button wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText("&Cancel");

		wExecute.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// Runs the text as it is now, on a new connection for each click and on the UI
				// thread, so the dialog does not respond until the script finishes; the sql field
				// is not touched.
				wResult.setText(new SQLExecutor(databaseMeta, wSql.getText(), new LogChannel("SQLEditor")).run());
			}
		});
		wOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// Must happen before dispose, because an SWT widget's text cannot be read once it
				// is disposed.
				sql = wSql.getText();
				shell.dispose();
			}
		});
		wCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				shell.dispose();
			}
		});

		shell.setSize(700, 500);
		shell.open();
		Display display = parent.getDisplay();
		// Returns only after a button or the window frame has disposed the shell, so callers can
		// read getSql() right after open().
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
