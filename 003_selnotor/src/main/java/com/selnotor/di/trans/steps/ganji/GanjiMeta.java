/*
 * Holds the step's settings in parallel arrays. urls, required and listPageCount have one entry
 * per list page, and fieldNames and keyNames have one per output field; the same index pairs their
 * values. loadXML fills the arrays from the step node, and getXML writes them back under the same
 * tag names, so the two methods must change together. getStep and getStepData create the Ganji
 * step and its GanjiData, which run with these settings. versionName is kept only in memory;
 * neither XML method touches it.
 */
package com.selnotor.di.trans.steps.ganji;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Node;

/**
 * 赶集网信息采集器的设置：每个列表页地址（是否采集、采集几页列表），以及输出字段与内容页上对应的属性名
 */
public class GanjiMeta extends BaseStepMeta implements StepMetaInterface {
	private String[] urls;
	private String[] required;
	private String[] listPageCount;
	private String[] fieldNames;
	private String[] keyNames;
	/**
	 * The default, which loadXML also applies when the row_limit tag is absent.
	 */
	private int rowLimit = Integer.MAX_VALUE;
	private String versionName;

	public void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters)
			throws KettleXMLException {
		try {
			Node urlsNode = XMLHandler.getSubNode(stepnode, "urls");
			int nrUrls = XMLHandler.countNodes(urlsNode, "url");
			// All three arrays are sized by the url count, so index i in each describes the same
			// list page; a url without a required or list_page_count tag gets null at that index.
			urls = new String[nrUrls];
			required = new String[nrUrls];
			listPageCount = new String[nrUrls];
			for (int i = 0; i < nrUrls; i++) {
				Node url = XMLHandler.getSubNodeByNr(urlsNode, "url", i);
				urls[i] = XMLHandler.getTagValue(url, "address");
				required[i] = XMLHandler.getTagValue(url, "required");
				listPageCount[i] = XMLHandler.getTagValue(url, "list_page_count");
			}

			Node fields = XMLHandler.getSubNode(stepnode, "fields");
			int nrFields = XMLHandler.countNodes(fields, "field");
			fieldNames = new String[nrFields];
			keyNames = new String[nrFields];
			for (int i = 0; i < nrFields; i++) {
				Node field = XMLHandler.getSubNodeByNr(fields, "field", i);
				fieldNames[i] = XMLHandler.getTagValue(field, "name");
				keyNames[i] = XMLHandler.getTagValue(field, "key");
			}

			String limit = XMLHandler.getTagValue(stepnode, "row_limit");
			// A non-numeric value such as "abc" makes parseInt throw, and the catch below turns
			// that into a KettleXMLException.
			rowLimit = limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
		} catch (Exception e) {
			throw new KettleXMLException("Unable to load step info from XML", e);
		}
	}

	public String getXML() {
		StringBuffer retval = new StringBuffer();
		// getXML needs the arrays set, as loadXML sets them; on a new instance they are null. A
		// null entry is written as an empty tag, which loadXML reads back as null.
		retval.append("    <urls>");
		// Indexes required and listPageCount by the position in urls, so all three arrays must
		// have the same length, as loadXML leaves them.
		for (int i = 0; i < urls.length; i++) {
			retval.append("      <url>");
			retval.append("        ").append(XMLHandler.addTagValue("address", urls[i]));
			retval.append("        ").append(XMLHandler.addTagValue("required", required[i]));
			retval.append("        ").append(XMLHandler.addTagValue("list_page_count", listPageCount[i]));
			retval.append("      </url>");
		}
		retval.append("    </urls>");
		retval.append("    <fields>");
		for (int i = 0; i < fieldNames.length; i++) {
			retval.append("      <field>");
			retval.append("        ").append(XMLHandler.addTagValue("name", fieldNames[i]));
			retval.append("        ").append(XMLHandler.addTagValue("key", keyNames[i]));
			retval.append("      </field>");
		}
		retval.append("    </fields>");
		// Always written, so a step saved with the default stores 2147483647 and reloads to the
		// same value.
		retval.append("    ").append(XMLHandler.addTagValue("row_limit", rowLimit));
		return retval.toString();
	}

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
			Trans trans) {
		return new Ganji(stepMeta, stepDataInterface, cnr, tr, trans);
	}

	public StepDataInterface getStepData() {
		return new GanjiData();
	}

	/**
	 * Each getter returns the array itself, so a caller that changes an element changes these
	 * settings.
	 */
	public String[] getUrls() {
		return urls;
	}

	public String[] getRequired() {
		return required;
	}

	public String[] getListPageCount() {
		return listPageCount;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	public String[] getKeyNames() {
		return keyNames;
	}

	public int getRowLimit() {
		return rowLimit;
	}

	public void setRowLimit(int rowLimit) {
		this.rowLimit = rowLimit;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
