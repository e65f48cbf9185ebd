/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;

/**
 * The repository the host hands to readRep/saveRep, kept in memory: step attributes by step id, code and
 * number. Kettle 4 steps name their ids with ObjectId, Kettle 3 steps with long: both forms are served.
 */
public class Repository {
	private final Map<String, String> attributes = new HashMap<String, String>();

	private static String key(Object idStep, int nr, String code) {
		return idStep + "/" + code + "/" + nr;
	}

	/**
	 * The transformation id is ignored, and key() builds the key only from step id, code and
	 * number. Kettle's repository stores each step attribute together with its transformation's
	 * id.
	 */
	public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, int nr, String code, String value) {
		attributes.put(key(idStep, nr, code), value);
	}

	public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, String value) {
		saveStepAttribute(idTransformation, idStep, 0, code, value);
	}

	public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, boolean value) {
		saveStepAttribute(idTransformation, idStep, 0, code, value ? "Y" : "N");
	}

	public void saveStepAttribute(long idTransformation, long idStep, String code, String value) {
		attributes.put(key(idStep, 0, code), value);
	}

	public void saveStepAttribute(long idTransformation, long idStep, String code, long value) {
		saveStepAttribute(idTransformation, idStep, code, String.valueOf(value));
	}

	public String getStepAttributeString(ObjectId idStep, int nr, String code) {
		return attributes.get(key(idStep, nr, code));
	}

	public String getStepAttributeString(ObjectId idStep, String code) {
		return getStepAttributeString(idStep, 0, code);
	}

	public boolean getStepAttributeBoolean(ObjectId idStep, String code) {
		return "Y".equals(getStepAttributeString(idStep, code));
	}

	public String getStepAttributeString(long idStep, String code) {
		return attributes.get(key(idStep, 0, code));
	}

	public long getStepAttributeInteger(long idStep, String code) throws KettleException {
		String value = getStepAttributeString(idStep, code);
		return value == null ? 0 : Long.parseLong(value);
	}

	public int countNrStepAttributes(ObjectId idStep, String code) {
		int count = 0;
		while (attributes.containsKey(key(idStep, count, code))) {
			count++;
		}
		return count;
	}

	/** The connection is kept by name. */
	public void saveDatabaseMetaStepAttribute(ObjectId idTransformation, ObjectId idStep, String code,
			DatabaseMeta databaseMeta) {
		// Kettle saves the connection's object id here and finds it again by that id; this stub
		// writes and reads only the connection name.
		saveStepAttribute(idTransformation, idStep, code, databaseMeta == null ? null : databaseMeta.getName());
	}

	public DatabaseMeta loadDatabaseMetaFromStepAttribute(ObjectId idStep, String code, List<DatabaseMeta> databases) {
		String name = getStepAttributeString(idStep, code);
		return name == null ? null : DatabaseMeta.findDatabase(databases, name);
	}

	/**
	 * This body is empty: nothing is recorded. Kettle's repository stores here the link between
	 * the step and the connection it uses.
	 */
	public void insertStepDatabase(ObjectId idTransformation, ObjectId idStep, ObjectId idDatabase) {
	}
}
