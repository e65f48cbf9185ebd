/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.xml;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleXMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLHandler {

	public static Document loadXMLFile(String filename) throws KettleXMLException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename));
		} catch (Exception e) {
			throw new KettleXMLException("Unable to read file [" + filename + "]", e);
		}
	}

	public static Document loadXMLString(String xml) throws KettleXMLException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new KettleXMLException("Unable to parse XML", e);
		}
	}

	/** The value of the first child element named tag, null when missing or empty. */
	public static String getTagValue(Node node, String tag) {
		return getNodeValue(getSubNode(node, tag));
	}

	public static String getNodeValue(Node node) {
		// Reads all text beneath the node, whereas Kettle's getNodeValue returns the first child
		// node with a non-empty value.
		if (node == null || node.getTextContent().length() == 0) {
			return null;
		}
		return node.getTextContent();
	}

	public static Node getSubNode(Node node, String tag) {
		return getSubNodeByNr(node, tag, 0);
	}

	public static Node getSubNodeByNr(Node node, String tag, int nr) {
		int count = 0;
		for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (tag.equals(child.getNodeName()) && count++ == nr) {
				return child;
			}
		}
		return null;
	}

	public static int countNodes(Node node, String tag) {
		int count = 0;
		while (getSubNodeByNr(node, tag, count) != null) {
			count++;
		}
		return count;
	}

	public static String addTagValue(String tag, String value) {
		if (value == null || value.length() == 0) {
			return "<" + tag + "/>" + Const.CR;
		}
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		return "<" + tag + ">" + escaped + "</" + tag + ">" + Const.CR;
	}

	public static String addTagValue(String tag, boolean value) {
		return addTagValue(tag, value ? "Y" : "N");
	}

	public static String addTagValue(String tag, long value) {
		return addTagValue(tag, String.valueOf(value));
	}
}
