/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core;

import org.pentaho.di.core.database.DatabaseMeta;

public class SQLStatement {
	private String sql;
	private String error;

	/**
	 * Step name and connection are dropped here; Kettle's SQLStatement keeps both.
	 */
	public SQLStatement(String stepname, DatabaseMeta databaseMeta, String sql) {
		this.sql = sql;
	}

	public boolean hasSQL() {
		return sql != null && sql.length() > 0;
	}

	public String getSQL() {
		return sql;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	public boolean hasError() {
		return error != null;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
