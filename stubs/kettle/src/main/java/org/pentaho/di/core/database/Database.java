/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.core.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;

/** A connection over JDBC. */
public class Database {
	private final DatabaseMeta databaseMeta;
	private Connection connection;
	private Statement queryStatement;
	private RowMetaInterface returnRowMeta;

	/**
	 * The parent is ignored in this stub; Kettle's Database uses it as its logging parent.
	 */
	public Database(Object parent, DatabaseMeta databaseMeta) {
		this.databaseMeta = databaseMeta;
	}

	public DatabaseMeta getDatabaseMeta() {
		return databaseMeta;
	}

	public Connection getConnection() {
		return connection;
	}

	public void connect() throws KettleDatabaseException {
		// Only connections that have a JDBC URL (MYSQL here) can connect in this stub, whereas
		// Kettle supports many database types.
		if (databaseMeta == null || databaseMeta.getURL() == null) {
			throw new KettleDatabaseException("No JDBC driver for connection [" + databaseMeta + "] of type "
					+ (databaseMeta == null ? null : databaseMeta.getPluginId()));
		}
		try {
			connection = DriverManager.getConnection(databaseMeta.getURL(), databaseMeta.getUsername(),
					databaseMeta.getPassword());
		} catch (SQLException e) {
			throw new KettleDatabaseException("Error connecting to database [" + databaseMeta + "] : " + e.getMessage(), e);
		}
	}

	public void disconnect() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException ignore) {
		}
		connection = null;
	}

	/**
	 * Empty in this stub, so statements stay in JDBC's default auto-commit; Kettle's setCommit
	 * turns auto-commit off for sizes above zero.
	 */
	public void setCommit(int commitSize) {
	}

	public void execStatement(String sql) throws KettleDatabaseException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new KettleDatabaseException("Couldn't execute SQL: " + sql + Const.CR + e.getMessage(), e);
		}
	}

	public ResultSet openQuery(String sql) throws KettleDatabaseException {
		try {
			queryStatement = connection.createStatement();
			ResultSet rs = queryStatement.executeQuery(sql);
			returnRowMeta = getRowMeta(rs.getMetaData());
			return rs;
		} catch (SQLException e) {
			throw new KettleDatabaseException("An error occurred executing SQL: " + Const.CR + sql + Const.CR + e.getMessage(), e);
		}
	}

	public RowMetaInterface getReturnRowMeta() {
		return returnRowMeta;
	}

	/** The next row, each value typed as its value meta says; null after the last. */
	public Object[] getRow(ResultSet rs) throws KettleDatabaseException {
		try {
			if (!rs.next()) {
				return null;
			}
			Object[] row = new Object[returnRowMeta.size()];
			for (int i = 0; i < row.length; i++) {
				int column = i + 1;
				switch (returnRowMeta.getValueMeta(i).getType()) {
				case ValueMetaInterface.TYPE_INTEGER:
					row[i] = rs.getLong(column);
					break;
				case ValueMetaInterface.TYPE_NUMBER:
					row[i] = rs.getDouble(column);
					break;
				case ValueMetaInterface.TYPE_BIGNUMBER:
					row[i] = rs.getBigDecimal(column);
					break;
				case ValueMetaInterface.TYPE_DATE:
					java.sql.Timestamp timestamp = rs.getTimestamp(column);
					row[i] = timestamp == null ? null : new java.util.Date(timestamp.getTime());
					break;
				case ValueMetaInterface.TYPE_BOOLEAN:
					row[i] = rs.getBoolean(column);
					break;
				case ValueMetaInterface.TYPE_BINARY:
					row[i] = rs.getBytes(column);
					break;
				default:
					row[i] = rs.getString(column);
				}
				if (rs.wasNull()) {
					row[i] = null;
				}
			}
			return row;
		} catch (SQLException e) {
			throw new KettleDatabaseException("Couldn't get row from result set: " + e.getMessage(), e);
		}
	}

	public void closeQuery(ResultSet rs) throws KettleDatabaseException {
		try {
			if (rs != null) {
				rs.close();
			}
			if (queryStatement != null) {
				queryStatement.close();
			}
		} catch (SQLException e) {
			throw new KettleDatabaseException("Couldn't close query: " + e.getMessage(), e);
		}
	}

	public void cancelQuery() throws KettleDatabaseException {
		try {
			if (queryStatement != null) {
				queryStatement.cancel();
			}
		} catch (SQLException e) {
			throw new KettleDatabaseException("Couldn't cancel query: " + e.getMessage(), e);
		}
	}

	public boolean checkTableExists(String tableName) throws KettleDatabaseException {
		try (Statement statement = connection.createStatement()) {
			statement.executeQuery("SELECT 1 FROM " + tableName + " WHERE 1=0").close();
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	public RowMetaInterface getTableFields(String tableName) throws KettleDatabaseException {
		return getQueryFields("SELECT * FROM " + tableName, false);
	}

	/**
	 * param, inform and data are ignored in this stub, so parameter markers get no values, unlike
	 * Kettle, which can use them to describe a parameterized query.
	 */
	public RowMetaInterface getQueryFields(String sql, boolean param, RowMetaInterface inform, Object[] data)
			throws KettleDatabaseException {
		return getQueryFields(sql, param);
	}

	/** Kettle looks in the cache first; not connected and not cached gives null. */
	public RowMetaInterface getQueryFields(String sql, boolean param) throws KettleDatabaseException {
		RowMetaInterface fields = DBCache.getInstance().get(databaseMeta.getName(), sql);
		if (fields != null || connection == null) {
			return fields;
		}
		try (Statement statement = connection.createStatement()) {
			statement.setMaxRows(1);
			fields = getRowMeta(statement.executeQuery(sql).getMetaData());
		} catch (SQLException e) {
			throw new KettleDatabaseException("Couldn't get field info from [" + sql + "]" + Const.CR + e.getMessage(), e);
		}
		DBCache.getInstance().put(databaseMeta.getName(), sql, fields);
		return fields;
	}

	private static RowMetaInterface getRowMeta(ResultSetMetaData metaData) throws SQLException {
		RowMetaInterface rowMeta = new RowMeta();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			int length = metaData.getPrecision(i);
			int precision = metaData.getScale(i);
			int type;
			switch (metaData.getColumnType(i)) {
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				type = ValueMetaInterface.TYPE_INTEGER;
				precision = 0;
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				type = precision == 0 && length <= 18 ? ValueMetaInterface.TYPE_INTEGER : ValueMetaInterface.TYPE_BIGNUMBER;
				break;
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				type = ValueMetaInterface.TYPE_NUMBER;
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				type = ValueMetaInterface.TYPE_DATE;
				break;
			case Types.BIT:
			case Types.BOOLEAN:
				type = ValueMetaInterface.TYPE_BOOLEAN;
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				type = ValueMetaInterface.TYPE_BINARY;
				break;
			default:
				type = ValueMetaInterface.TYPE_STRING;
				precision = -1;
			}
			rowMeta.addValueMeta(new ValueMeta(metaData.getColumnLabel(i), type, length, precision));
		}
		return rowMeta;
	}

	/** MySQL's CREATE TABLE for the fields, ending in ';'. */
	public String getDDL(String tableName, RowMetaInterface fields, String tk, boolean useAutoinc, String pk) {
		StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(tableName).append(Const.CR).append("(").append(Const.CR);
		for (int i = 0; i < fields.size(); i++) {
			ValueMetaInterface v = fields.getValueMeta(i);
			ddl.append(i == 0 ? "  " : ", ").append(v.getName()).append(' ');
			if (useAutoinc && v.getName().equalsIgnoreCase(pk)) {
				ddl.append("BIGINT AUTO_INCREMENT NOT NULL PRIMARY KEY");
			} else {
				ddl.append(getFieldDefinition(v));
			}
			ddl.append(Const.CR);
		}
		return ddl.append(")").append(Const.CR).append(";").toString();
	}

	private static String getFieldDefinition(ValueMetaInterface v) {
		switch (v.getType()) {
		case ValueMetaInterface.TYPE_INTEGER:
			return "BIGINT";
		case ValueMetaInterface.TYPE_NUMBER:
			return "DOUBLE";
		case ValueMetaInterface.TYPE_BIGNUMBER:
			return v.getLength() > 0 ? "DECIMAL(" + v.getLength() + ", " + Math.max(v.getPrecision(), 0) + ")" : "DECIMAL(65, 30)";
		case ValueMetaInterface.TYPE_DATE:
			return "DATETIME";
		case ValueMetaInterface.TYPE_BOOLEAN:
			return "CHAR(1)";
		case ValueMetaInterface.TYPE_BINARY:
			return "LONGBLOB";
		default:
			return v.getLength() > 0 && v.getLength() < 16384 ? "VARCHAR(" + v.getLength() + ")" : "LONGTEXT";
		}
	}
}
