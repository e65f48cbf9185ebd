/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.database;

import java.util.List;

import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.shared.SharedObjectInterface;
import org.w3c.dom.Node;

/** A connection as a transformation's &lt;connection&gt; holds it. */
public class DatabaseMeta implements SharedObjectInterface {
	public static final int CLOB_LENGTH = 9999999;

	private final String name;
	private final String type;
	private final String hostname;
	private final String port;
	private final String databaseName;
	private final String username;
	private final String password;

	public DatabaseMeta(Node connectionNode) {
		name = XMLHandler.getTagValue(connectionNode, "name");
		type = XMLHandler.getTagValue(connectionNode, "type");
		hostname = XMLHandler.getTagValue(connectionNode, "server");
		port = XMLHandler.getTagValue(connectionNode, "port");
		databaseName = XMLHandler.getTagValue(connectionNode, "database");
		username = XMLHandler.getTagValue(connectionNode, "username");
		// The password is kept as written; Kettle decrypts passwords that are stored encrypted in
		// the XML.
		password = XMLHandler.getTagValue(connectionNode, "password");
	}

	public static DatabaseMeta findDatabase(List<? extends SharedObjectInterface> databases, String name) {
		for (SharedObjectInterface database : databases) {
			if (database.getName().equalsIgnoreCase(name)) {
				return (DatabaseMeta) database;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	/** The connection type: MYSQL, MSSQL, ORACLE ... */
	public String getPluginId() {
		return type;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/** JDBC URL; only MYSQL connections have a driver here (MariaDB's). */
	public String getURL() {
		return "MYSQL".equals(type) ? "jdbc:mariadb://" + hostname + ":" + port + "/" + databaseName : null;
	}

	public ObjectId getObjectId() {
		return new StringObjectId(name);
	}

	/**
	 * No quoting in this stub; Kettle quotes schema and table names where the database needs it.
	 */
	public String getQuotedSchemaTableCombination(String schemaName, String tableName) {
		return schemaName == null || schemaName.length() == 0 ? tableName : schemaName + "." + tableName;
	}

	public String toString() {
		return name;
	}
}
