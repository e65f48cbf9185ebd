/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.ui.core.database.dialog;

import java.sql.ResultSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;

/** Lists the tables of a connection, from its JDBC metadata, and gives the chosen schema and table. */
public class DatabaseExplorerDialog {
	private final Shell parent;
	private final DatabaseMeta databaseMeta;
	private String schemaName;
	private String tableName;
	private boolean chosen;

	public DatabaseExplorerDialog(Shell parent, int style, DatabaseMeta databaseMeta, List<DatabaseMeta> databases) {
		this.parent = parent;
		this.databaseMeta = databaseMeta;
	}

	public void setSelectedSchemaAndTable(String schemaName, String tableName) {
		this.schemaName = schemaName;
		this.tableName = tableName;
	}

	public boolean open() {
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText("Database Explorer on [" + databaseMeta.getName() + "]");
		shell.setLayout(new GridLayout(2, true));
		org.eclipse.swt.widgets.List wTables = new org.eclipse.swt.widgets.List(shell, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		wTables.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		Database db = new Database(null, databaseMeta);
		try {
			db.connect();
			// Only objects of type TABLE are asked for, with the connection's database name as
			// catalog. Kettle's explorer shows views, synonyms and other objects as well.
			ResultSet rs = db.getConnection().getMetaData().getTables(databaseMeta.getDatabaseName(), null, "%", new String[] { "TABLE" });
			while (rs.next()) {
				// Some drivers give no schema. In that case the catalog stands in front of the
				// dot, so a table t in catalog c shows as "c.t".
				String schema = rs.getString("TABLE_SCHEM") == null ? rs.getString("TABLE_CAT") : rs.getString("TABLE_SCHEM");
				wTables.add(schema + "." + rs.getString("TABLE_NAME"));
			}
			rs.close();
		} catch (KettleDatabaseException | java.sql.SQLException e) {
			Label wError = new Label(shell, SWT.WRAP);
			wError.setText(e.getMessage());
			wError.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		} finally {
			db.disconnect();
		}
		wTables.setSelection(wTables.indexOf(schemaName + "." + tableName));
		Button wOK = new Button(shell, SWT.PUSH);
		wOK.setText("OK");
		Button wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText("Cancel");
		wOK.addListener(SWT.Selection, e -> {
			if (wTables.getSelectionCount() == 1) {
				String selected = wTables.getSelection()[0];
				schemaName = selected.substring(0, selected.indexOf('.'));
				tableName = selected.substring(selected.indexOf('.') + 1);
				chosen = true;
			}
			shell.dispose();
		});
		wCancel.addListener(SWT.Selection, e -> shell.dispose());
		shell.setSize(400, 400);
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return chosen;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public String getTableName() {
		return tableName;
	}
}
