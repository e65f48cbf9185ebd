/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.core.row.RowMetaInterface;

/** The fields of a query, kept per connection name and SQL. */
public class DBCache {
	private static final DBCache instance = new DBCache();

	private final Map<String, RowMetaInterface> cache = new HashMap<String, RowMetaInterface>();

	public static DBCache getInstance() {
		return instance;
	}

	public synchronized RowMetaInterface get(String connection, String sql) {
		return cache.get(connection + "\n" + sql);
	}

	public synchronized void put(String connection, String sql, RowMetaInterface fields) {
		cache.put(connection + "\n" + sql, fields);
	}
}
