/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.row;

import java.util.List;

public interface RowMetaInterface {
	int size();

	ValueMetaInterface getValueMeta(int index);

	List<ValueMetaInterface> getValueMetaList();

	int indexOfValue(String name);

	void addValueMeta(ValueMetaInterface valueMeta);

	void addRowMeta(RowMetaInterface rowMeta);

	String[] getFieldNames();

	String toStringMeta();
}
