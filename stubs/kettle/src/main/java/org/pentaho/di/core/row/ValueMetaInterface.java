/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.row;

public interface ValueMetaInterface {
	int TYPE_NONE = 0;
	int TYPE_NUMBER = 1;
	int TYPE_STRING = 2;
	int TYPE_DATE = 3;
	int TYPE_BOOLEAN = 4;
	int TYPE_INTEGER = 5;
	int TYPE_BIGNUMBER = 6;
	int TYPE_SERIALIZABLE = 7;
	int TYPE_BINARY = 8;

	String getName();

	int getType();

	int getLength();

	void setLength(int length);

	int getPrecision();

	void setOrigin(String origin);
}
