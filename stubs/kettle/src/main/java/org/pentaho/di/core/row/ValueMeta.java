/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.row;

public class ValueMeta implements ValueMetaInterface {
	/** Type names by type code, as Kettle shows them. */
	public static final String[] typeCodes = { "-", "Number", "String", "Date", "Boolean", "Integer", "BigNumber",
			"Serializable", "Binary" };

	private final String name;
	private final int type;
	private int length;
	private final int precision;
	private String origin;

	public ValueMeta(String name, int type) {
		this(name, type, -1, -1);
	}

	public ValueMeta(String name, int type, int length, int precision) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.precision = precision;
	}

	public static int getType(String typeName) {
		for (int i = 1; i < typeCodes.length; i++) {
			if (typeCodes[i].equalsIgnoreCase(typeName)) {
				return i;
			}
		}
		return TYPE_NONE;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPrecision() {
		return precision;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String toString() {
		return name + " " + typeCodes[type] + "(" + length + ", " + precision + ")";
	}
}
