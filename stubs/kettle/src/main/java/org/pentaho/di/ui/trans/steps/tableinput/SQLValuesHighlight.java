/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.ui.trans.steps.tableinput;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;

/** Shows the SQL keywords of a line in blue. */
public class SQLValuesHighlight implements LineStyleListener {
	private static final Pattern KEYWORD = Pattern.compile("(?i)\\b(SELECT|FROM|WHERE|AND|OR|NOT|NULL|AS|ON|JOIN|LEFT|INNER"
			+ "|ORDER|BY|GROUP|INSERT|INTO|VALUES|UPDATE|SET|DELETE|CREATE|TABLE|TRIGGER|BEGIN|END|FOR|EACH|ROW|AFTER|IF)\\b");

	/**
	 * This stub styles only listed keywords, unlike Kettle's class, which also colors comments,
	 * strings and numbers.
	 */
	public void lineGetStyle(LineStyleEvent event) {
		List<StyleRange> styles = new ArrayList<StyleRange>();
		Matcher matcher = KEYWORD.matcher(event.lineText);
		while (matcher.find()) {
			styles.add(new StyleRange(event.lineOffset + matcher.start(), matcher.end() - matcher.start(),
					Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE), null, SWT.BOLD));
		}
		event.styles = styles.toArray(new StyleRange[0]);
	}
}
