/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.row;

import java.util.ArrayList;
import java.util.List;

public class RowMeta implements RowMetaInterface {
	private final List<ValueMetaInterface> valueMetaList = new ArrayList<ValueMetaInterface>();

	public int size() {
		return valueMetaList.size();
	}

	public ValueMetaInterface getValueMeta(int index) {
		return valueMetaList.get(index);
	}

	public List<ValueMetaInterface> getValueMetaList() {
		return valueMetaList;
	}

	/** Like Kettle's, the look-up ignores case. */
	public int indexOfValue(String name) {
		for (int i = 0; i < valueMetaList.size(); i++) {
			if (valueMetaList.get(i).getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Duplicate names are added as they are, unlike Kettle, which renames the copy with a number
	 * suffix.
	 */
	public void addValueMeta(ValueMetaInterface valueMeta) {
		valueMetaList.add(valueMeta);
	}

	public void addRowMeta(RowMetaInterface rowMeta) {
		valueMetaList.addAll(rowMeta.getValueMetaList());
	}

	public String[] getFieldNames() {
		String[] names = new String[size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = valueMetaList.get(i).getName();
		}
		return names;
	}

	public String toStringMeta() {
		return valueMetaList.toString();
	}
}
