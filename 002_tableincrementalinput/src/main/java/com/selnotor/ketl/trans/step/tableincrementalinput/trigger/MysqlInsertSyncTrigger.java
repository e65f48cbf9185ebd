/*
 * Builds the CREATE TRIGGER text that logs every row inserted into a MySQL source table into a
 * temp table. The sync-sign variant yields an empty string, so only the per-row variant produces
 * SQL. That variant writes one log row per insert with operation type 'I', zeroed status, sync
 * count and key-changed flag, the insert time, and the new key values, under the inherited column
 * list.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput.trigger;

public class MysqlInsertSyncTrigger extends InsertSyncTrigger {
	public MysqlInsertSyncTrigger(String name, String schemaName,
			String table, String[] pk, String[] pkType,
			String tempTableSchemaName,String tempTableName) {
		super(name, schemaName, table, pk, pkType ,tempTableSchemaName,tempTableName);
	}

	public MysqlInsertSyncTrigger(String schemaName, String table, String[] pk,
			String[] pkType,String tempTableSchemaName,String tempTableName) {
		super(schemaName, table, pk, pkType,tempTableSchemaName,tempTableName);
	}

	// MySQL only uses the row-level trigger without the sync sign
	@Override
	protected String generateTriggerDefineSQL() {
		return "";
	}
	@Override
	protected String generateTriggerDefineSQL_WITHOUT_SYNCSIGN() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TRIGGER ");
		// With schema "s" and trigger "t" this emits "CREATE TRIGGER s.t"; a null or empty schema
		// leaves the bare name, and the same rule qualifies the table below.
		if (srcTableSchemaName==null || srcTableSchemaName.length()==0)
		{
			sql.append(triggerName);
			
		}
		else {
			sql.append(srcTableSchemaName).append(".").append(triggerName);			
		}
		sql.append(getTabSize(1));
		sql.append(" AFTER INSERT ON ");
		if (srcTableSchemaName==null || srcTableSchemaName.length()==0)
		{
			sql.append(srcTableName);
			
		}
		else {
			sql.append(srcTableSchemaName).append(".").append(srcTableName);			
		}
		sql.append(getTabSize(1));
		sql.append("FOR EACH ROW");
		sql.append(getTabSize(1));
		sql.append("BEGIN");
		sql.append(getTabSize(1));
		sql.append("INSERT INTO ");
		sql.append(getTempTableName(2));
		sql.append(" ( OPERATETYPE , OPERATESTATUS , ENTERTIME, SYNCTIMES , PKEYCHANGED ");
		sql.append(getPrimaryKeyValueInInsert());
		sql.append(" ) ");
		sql.append(getTabSize(1));
		sql.append("VALUES( 'I' , 0 , now(), 0 , 0  ");
		sql.append(getPrimaryKeyValueInSelect());
		sql.append(getTabSize(1));
		sql.append(");");
		sql.append("\n");
		sql.append("END");
		return sql.toString();
	}
	
	@Override
	protected String getPrimaryKeyValueInSelect() {
		// Each key fills two value slots with the same new value; key id gives " ,new.id ,new.id".
		// A null key array adds no key values at all.
		StringBuffer sql = new StringBuffer(" ");
		if (primaryKey==null){
			return " \n ";
		}
		for (int i=0;i<primaryKey.length;i++){
			String pkName = primaryKey[i].toString();
			sql.append(",");
			sql.append("new.").append(pkName);
			sql.append(" ,");
			sql.append("new.").append(pkName);
		}			
		return sql.toString();
	}
}
