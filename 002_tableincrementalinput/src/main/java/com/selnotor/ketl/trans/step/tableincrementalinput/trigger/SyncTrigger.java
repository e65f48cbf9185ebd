/*
 * Holds the monitored table, its key columns and types, and the change-log table for one trigger,
 * and supplies the fragment helpers that subclasses concatenate into trigger DDL. Subclasses
 * implement generateTriggerDefineSQL, generateTriggerDefineSQL_WITHOUT_SYNCSIGN and
 * generateTriggerName. The public getters call these; the define and drop text is cached after the
 * first call, while the WITHOUT_SYNCSIGN text is rebuilt on every call. primaryKey and
 * primaryKeyType are parallel arrays read by the same index.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput.trigger;

/**
 * 存放定义触发器的基类，用于生成创建监视目标表数据变化的触发器的SQL语句
 * 
 */
public abstract class SyncTrigger {
	/** tab space */
	private static final String TAB_SPACE = "   ";
	/** trigger name */
	protected String triggerName;
	/** create trigger SQL */
	protected String triggerDefineSQL;
	/** drop trigger SQL */
	protected String triggerDropSQL;

	/** the monitor table name */
	protected String srcTableName;

	/** the monitor table's schema name */
	protected String srcTableSchemaName;
	/** the primary key **/
	protected String[] primaryKey;
	/** the primary key type **/
	protected String[] primaryKeyType;

	/** the temp table's schema name */
	protected String tempTableSchemaName;

	/**
	 * Log table name, combined with tempTableSchemaName by getTempTableName.
	 */
	protected String tempTableName;

	/**
	 * 生成SyncTrigger对象
	 * 
	 * @param name
	 *            触发器名字
	 * @param schemaName
	 *            监视表的schema名
	 * @param tableName
	 *            监视表的表名
	 * @param pk
	 *            监视表的主键
	 * @param pkType
	 *            监视表的主键类型
	 * @param tempTableSchemaName
	 *            临时表的schema名
	 * @param tempTableName
	 *            临时表的表名
	 */
	public SyncTrigger(String name, String schemaName, String tableName,
			String[] pk, String[] pkType, String tempTableSchemaName,
			String tempTableName) {

		this.triggerName = name;
		this.srcTableSchemaName = schemaName;
		this.srcTableName = tableName;
		this.primaryKey = pk;
		this.primaryKeyType = pkType;

		this.tempTableSchemaName = tempTableSchemaName;
		this.tempTableName = tempTableName;

	}

	/**
	 * 生成SyncTrigger对象
	 * 
	 * @param schemaName
	 *            监视表的schema名
	 * @param tableName
	 *            监视表的表名
	 * @param pk
	 *            监视表的主键
	 * @param pkType
	 *            监视表的主键类型
	 * @param tempTableSchemaName
	 *            临时表的schema名
	 * @param tempTableName
	 *            临时表的表名
	 */
	public SyncTrigger(String schemaName, String tableName, String[] pk,
			String[] pkType, String tempTableSchemaName, String tempTableName) {
		this.srcTableSchemaName = schemaName;
		this.srcTableName = tableName;
		// generateTriggerName runs while the object is still being built. At that point schema and
		// table are set, but primaryKey, primaryKeyType and the log table fields are still null,
		// and a subclass's own field initialisers have not run yet.
		this.triggerName = generateTriggerName();
		this.primaryKey = pk;
		this.primaryKeyType = pkType;

		this.tempTableSchemaName = tempTableSchemaName;
		this.tempTableName = tempTableName;
	}

	/**
	 * 得到创建触发器的SQL语句
	 * 
	 * @return
	 */
	public String getTriggerDefineSQL() {
		// Built once and kept, so a later setTriggerName does not change the returned text.
		if (triggerDefineSQL == null) {
			triggerDefineSQL = generateTriggerDefineSQL();
		}

		return triggerDefineSQL;
	}

	public String getTriggerDefineSQL_WITHOUT_SYNCSIGN() {
		// No caching here: the text is regenerated on every call and reflects the current fields.
		return generateTriggerDefineSQL_WITHOUT_SYNCSIGN();

	}

	protected String getTempTableName(int type) {

		StringBuffer sql = new StringBuffer();

		// The name is prefixed with "schema." only when tempTableSchemaName is non-empty.
		if (tempTableSchemaName == null || tempTableSchemaName.length() == 0) {
			sql.append(tempTableName);
		} else {
			sql.append(tempTableSchemaName).append(".").append(tempTableName);
		}

		return sql.toString();

	}

	/**
	 * 得到字符串，用于拼接SQL语句
	 * 
	 * @return
	 */
	protected String getPrimaryKeyValueInInsert() {
		StringBuffer sql = new StringBuffer(" ");

		if (primaryKey == null) {
			return " \n ";
		}
		for (int i = 0; i < primaryKey.length; i++) {
			sql.append(", ");
			String pkName = primaryKey[i].toString();

			String oldName = new StringBuilder(pkName).append("_OLD")
					.toString();
			String newName = new StringBuilder(pkName).append("_NEW")
					.toString();
			sql.append(oldName);
			sql.append(" , ");
			sql.append(newName);

		}

		return sql.toString();
	}

	/**
	 * 生成Update和Delete触发器需要的主键值字符串
	 * 
	 * @return
	 */
	protected String getPrimaryKeyValueInSelect() {
		// Both entries of each pair are :new values; for key {ID} the result is " ,:new.ID
		// ,:new.ID".
		StringBuffer sql = new StringBuffer(" ");

		if (primaryKey == null) {
			return " \n ";
		}
		for (int i = 0; i < primaryKey.length; i++) {

			String pkName = primaryKey[i].toString();

			sql.append(",");
			sql.append(":new.").append(pkName);
			sql.append(" ,");
			sql.append(":new.").append(pkName);

		}
		return sql.toString();
	}

	/**
	 * 得到WHERE条件中主键值匹配的字符串
	 * 
	 * @return
	 */
	protected String getPrimaryKeyInWhere() {
		// Keys {ID, CODE} build " ID=@ID_NEW AND CODE=@CODE_NEW AND ", and cutting at the last
		// "AND " leaves " ID=@ID_NEW AND CODE=@CODE_NEW ". An empty key array has no "AND ", so
		// substring(0, -1) throws StringIndexOutOfBoundsException.
		StringBuffer sql = new StringBuffer(" ");

		if (primaryKey == null) {
			return " true\n ";
		}
		for (int i = 0; i < primaryKey.length; i++) {
			String pkName = primaryKey[i].toString();
			sql.append(pkName);
			sql.append("=@");
			sql.append(pkName);

			sql.append("_NEW AND ");
		}
		String temp = sql.toString();
		return temp.substring(0, temp.lastIndexOf("AND "));
	}

	/**
	 * 得到删除触发器的SQL语句
	 * 
	 * @return
	 */
	public String getTriggerDropSQL() {
		// Cached like the define text, so it keeps the trigger name in effect at the first call.
		if (triggerDropSQL == null) {
			triggerDropSQL = generateTriggerDropSQL();
		}
		return triggerDropSQL;
	}

	/**
	 * 生成删除触发器的SQL语句
	 * 
	 * @return
	 */
	protected String generateTriggerDropSQL() {
		StringBuffer sql = new StringBuffer("DROP TRIGGER ");
		sql.append(triggerName);

		return sql.toString();
	}

	/**
	 * 用于生成换行和TAB
	 * 
	 * @param size
	 * @return
	 */
	protected String getTabSize(int size) {

		// Each call starts a new line and then adds three spaces per level: getTabSize(2) is a
		// newline plus six spaces, and getTabSize(0) is just a newline.
		StringBuffer tabs = new StringBuffer("\n");
		for (int i = 0; i < size; i++) {

			tabs.append(TAB_SPACE);
		}
		return tabs.toString();

	}

	/**
	 * 将主键类型转换为标准类型
	 * 
	 * @param typeName
	 * @return
	 */
	protected String convertTypeName(String typeName) {

		// Matching ignores case, so "INT IDENTITY" becomes "int". Any other name, including other
		// types followed by IDENTITY, is returned unchanged, and a null name throws
		// NullPointerException.
		if (typeName.equalsIgnoreCase("int identity")) {
			typeName = "int";
		} else if (typeName.equalsIgnoreCase("smallint identity")) {
			typeName = "smallint";
		} else if (typeName.equalsIgnoreCase("bigint identity")) {
			typeName = "bigint";
		} else if (typeName.equalsIgnoreCase("tinyint identity")) {
			typeName = "tinyint";
		}
		return typeName;
	}

	/**
	 * 生成创建触发器的SQL语句
	 * 
	 * @return
	 */
	protected abstract String generateTriggerDefineSQL();

	protected abstract String generateTriggerDefineSQL_WITHOUT_SYNCSIGN();

	/**
	 * 生成触发器名称
	 * 
	 * @return
	 */
	protected abstract String generateTriggerName();

	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

}
