/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.trans.steps.datagrid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Node;

/**
 * Kettle's Data Grid step, only so that a transformation can feed rows: the rows are written in the step
 * (&lt;fields&gt;&lt;field&gt;&lt;name&gt;, &lt;data&gt;&lt;line&gt;&lt;item&gt;), every value a String.
 */
public class DataGridMeta implements StepMetaInterface {
	private final RowMetaInterface fields = new RowMeta();
	private final List<Object[]> lines = new ArrayList<Object[]>();

	public void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters) {
		Node fieldsNode = XMLHandler.getSubNode(stepnode, "fields");
		for (int i = 0; i < XMLHandler.countNodes(fieldsNode, "field"); i++) {
			Node field = XMLHandler.getSubNodeByNr(fieldsNode, "field", i);
			// Every field is typed as String. Kettle's Data Grid also reads each field's type and
			// format.
			fields.addValueMeta(new ValueMeta(XMLHandler.getTagValue(field, "name"), ValueMetaInterface.TYPE_STRING));
		}
		Node data = XMLHandler.getSubNode(stepnode, "data");
		for (int i = 0; i < XMLHandler.countNodes(data, "line"); i++) {
			Node line = XMLHandler.getSubNodeByNr(data, "line", i);
			Object[] row = new Object[fields.size()];
			for (int j = 0; j < row.length; j++) {
				row[j] = XMLHandler.getNodeValue(XMLHandler.getSubNodeByNr(line, "item", j));
			}
			lines.add(row);
		}
	}

	/**
	 * This returns an empty string, so a saved step loses its grid. Kettle writes the fields and
	 * data lines back as XML.
	 */
	public String getXML() {
		return "";
	}

	public StepDataInterface getStepData() {
		return new StepDataInterface() {
		};
	}

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface data, int copyNr, TransMeta transMeta, Trans trans) {
		return new BaseStep(stepMeta, data, copyNr, transMeta, trans) {
			public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
				for (Object[] line : lines) {
					putRow(fields, line.clone());
				}
				setOutputDone();
				return false;
			}

			public void run() {
				runStepThread(this, DataGridMeta.this, data);
			}
		};
	}
}
