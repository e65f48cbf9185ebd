/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.ui.core.widget;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.ui.core.PropsUI;

/**
 * A grid of text cells: column 0 holds the row number, a click on another cell edits it, and an edited last
 * row gets a new empty row after it.
 */
public class TableView extends Composite {
	public Table table;

	private final List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();

	public TableView(VariableSpace space, Composite parent, int style, ColumnInfo[] columnInfo, int nrRows,
			ModifyListener lsm, PropsUI props) {
		// The space and props arguments are ignored. Kettle's TableView uses them to substitute
		// variables and to apply Spoon's look.
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		table = new Table(this, style);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		new TableColumn(table, SWT.RIGHT).setText("#");
		for (ColumnInfo column : columnInfo) {
			new TableColumn(table, SWT.LEFT).setText(column.getName());
		}
		for (int i = 0; i < Math.max(nrRows, 1); i++) {
			new TableItem(table, SWT.NONE);
		}
		setRowNums();
		optWidth(true);
		if (lsm != null) {
			addModifyListener(lsm);
		}
		final TableEditor editor = new TableEditor(table);
		editor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, e -> {
			Point point = new Point(e.x, e.y);
			for (TableItem item : table.getItems()) {
				for (int column = 1; column < table.getColumnCount(); column++) {
					if (item.getBounds(column).contains(point)) {
						edit(editor, item, column);
						return;
					}
				}
			}
		});
	}

	private void edit(TableEditor editor, TableItem item, int column) {
		// Every cell is edited in a plain Text, whatever type its ColumnInfo names. Kettle edits
		// cells according to the column type, for example with combo boxes.
		Text text = new Text(table, SWT.NONE);
		text.setText(item.getText(column));
		text.addModifyListener(e -> {
			item.setText(column, text.getText());
			if (table.indexOf(item) == table.getItemCount() - 1) {
				new TableItem(table, SWT.NONE);
				setRowNums();
			}
			for (ModifyListener listener : modifyListeners) {
				listener.modifyText(e);
			}
		});
		text.addListener(SWT.FocusOut, e -> text.dispose());
		text.addListener(SWT.DefaultSelection, e -> text.dispose());
		editor.setEditor(text, item, column);
		text.setFocus();
	}

	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}

	private boolean isEmpty(TableItem item) {
		for (int column = 1; column < table.getColumnCount(); column++) {
			if (item.getText(column).length() > 0) {
				return false;
			}
		}
		return true;
	}

	public int nrNonEmpty() {
		int count = 0;
		for (TableItem item : table.getItems()) {
			count += isEmpty(item) ? 0 : 1;
		}
		return count;
	}

	public TableItem getNonEmpty(int nr) {
		for (TableItem item : table.getItems()) {
			if (!isEmpty(item) && nr-- == 0) {
				return item;
			}
		}
		return null;
	}

	/** Removes the empty rows, keeping one row in an empty table. */
	public void removeEmptyRows() {
		for (TableItem item : table.getItems()) {
			if (isEmpty(item) && table.getItemCount() > 1) {
				item.dispose();
			}
		}
	}

	public void setRowNums() {
		for (int i = 0; i < table.getItemCount(); i++) {
			table.getItem(i).setText(0, String.valueOf(i + 1));
		}
	}

	/**
	 * The header flag is ignored. Each column is packed to its content and then widened to at
	 * least 60 pixels.
	 */
	public void optWidth(boolean header) {
		for (TableColumn column : table.getColumns()) {
			column.pack();
			column.setWidth(Math.max(column.getWidth(), 60));
		}
	}
}
