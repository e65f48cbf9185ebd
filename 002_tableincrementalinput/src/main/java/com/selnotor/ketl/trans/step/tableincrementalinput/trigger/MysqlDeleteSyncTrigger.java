/*
 * Builds the text of delete triggers that record deleted rows' primary keys in a log table.
 * generateTriggerDefineSQL emits a T-SQL style body: it reads SYNCSIGN and @X_OLD values from
 * DELETED, logs operation type 3 when SYNCSIGN is null, and sets SYNCSIGN to 3 on the source row
 * when it is 1. generateTriggerDefineSQL_WITHOUT_SYNCSIGN emits a MySQL row trigger, AFTER DELETE
 * ... FOR EACH ROW, that inserts a 'D' row with now() and old.<key> values. The helpers read the
 * inherited primaryKey, primaryKeyType, srcTableName and srcTableSchemaName.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput.trigger;

public class MysqlDeleteSyncTrigger extends DeleteSyncTrigger {

	public MysqlDeleteSyncTrigger(String name, String schemaName, String table, String[] pk, String[] pkType, String tempTableSchemaName,String tempTableName) {
		super(name, schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);
	}

	public MysqlDeleteSyncTrigger(String schemaName, String table, String[] pk, String[] pkType, String tempTableSchemaName,String tempTableName) {
		super(schemaName, table, pk, pkType,tempTableSchemaName, tempTableName);
	}

	private String getPrimaryKeyInDeclare() {
		if(primaryKey == null){
			return " \n ";
		}
		StringBuffer sql = new StringBuffer(" ");
		for(int i = 0; i < primaryKey.length; i++){
			String pkName = primaryKey[i].toString();
			String typeName = convertTypeName(primaryKeyType[i]);
			
			sql.append(",");
			sql.append(getTabSize(2));
			sql.append("@");
			sql.append(pkName);
			sql.append("_OLD  ");
			sql.append(typeName);
		}
		sql.append("\n");
		return sql.toString();
	}
	
	private String getPKParasFromDEL(){
		if(primaryKey == null){
			return " \n ";
		}
		StringBuffer sql = new StringBuffer(" ");
		for(int i = 0; i < primaryKey.length; i++){
			String pkName = primaryKey[i].toString();
			
			sql.append(",");
			sql.append(getTabSize(2));
			sql.append("@");
			sql.append(pkName);
			sql.append("_OLD = DEL.");
			sql.append(pkName);
		}
		return sql.toString();
	}
	/**
	 * A deleted row has no new key, so each key supplies "DEL.X" followed by NULL for the
	 * new-value slot.
	 */
	private String getPKParasForInsert(){
		if(primaryKey == null){
			return " \n ";
		}
		StringBuffer sql = new StringBuffer(" ");
		for(int i = 0; i < primaryKey.length; i++){
			String pkName = primaryKey[i].toString();
			
			sql.append(", DEL.");
			sql.append(pkName);
			sql.append(", NULL");
		}
		return sql.toString();
	}
	private String getPKParasInWhere(){
		if(primaryKey == null){
			return " true\n ";
		}
		StringBuffer sql = new StringBuffer("");
		for(int i = 0; i < primaryKey.length; i++){
			String pkName = primaryKey[i].toString();
			
			sql.append("\"");
			sql.append(pkName);
			sql.append("\"=@");
			sql.append(pkName);
			sql.append("_OLD ");
			if(i < primaryKey.length - 1){
				sql.append(" AND ");
			}	
		}
		return sql.toString();
	}
	
	@Override
	protected String generateTriggerDefineSQL() {
		StringBuffer sql = new StringBuffer(); 
		sql.append("CREATE TRIGGER ");
		sql.append(triggerName);
		sql.append(getTabSize(1));
		
		sql.append("ON ");
		sql.append(srcTableName);
		sql.append(getTabSize(1));
		
		sql.append("FOR DELETE");
		sql.append(getTabSize(1));
		
		sql.append("AS");
		sql.append(getTabSize(1));
		sql.append("DECLARE");
		sql.append(getTabSize(2));
		sql.append("@SYNCSIGN   int");
		sql.append(getPrimaryKeyInDeclare());
		
		sql.append(getTabSize(1));
		sql.append("BEGIN");
		sql.append(getTabSize(2));
		sql.append("SELECT @SYNCSIGN = DEL.SYNCSIGN");
		 
		sql.append(getPKParasFromDEL());
		sql.append(getTabSize(2));
		sql.append("FROM DELETED DEL\n");
		
		sql.append(getTabSize(2));
		sql.append("IF @SYNCSIGN IS NULL");
		sql.append(getTabSize(3));
		sql.append("BEGIN");
		sql.append(getTabSize(4));
		sql.append("INSERT INTO ");
		sql.append(getTempTableName(5));
		sql.append(" ( OPERATETYPE , OPERATESTATUS , ENTERTIME, SYNCTIMES , PKEYCHANGED ");
		sql.append( getPrimaryKeyValueInInsert());
		sql.append(" )");
		sql.append(getTabSize(4));
		sql.append("SELECT  3 , 0 , GETDATE(), 0 , 0 ");
		sql.append(getPKParasForInsert());
		sql.append(getTabSize(4));
		sql.append("FROM DELETED DEL;");
		sql.append(getTabSize(3));
		sql.append("END");
		
		sql.append(getTabSize(3));
		sql.append("ELSE IF @SYNCSIGN=1 ");
		sql.append(getTabSize(4));
		sql.append("BEGIN ");
		sql.append(getTabSize(5));
		sql.append("UPDATE ");
		sql.append(srcTableName);
		sql.append(" SET  SYNCSIGN=3 ");
		sql.append(getTabSize(5));
		sql.append("WHERE ");
		sql.append(getPKParasInWhere());
		sql.append(getTabSize(4));
		sql.append("END");
		
		sql.append(getTabSize(1));
		sql.append("END");		
		return sql.toString();
	}

	@Override
	protected String generateTriggerDefineSQL_WITHOUT_SYNCSIGN() {
		StringBuffer sql = new StringBuffer(); 
		sql.append("CREATE TRIGGER ");
		// The schema prefix is added only when srcTableSchemaName is non-null and non-empty, and
		// the table name below follows the same rule.
		if ((srcTableSchemaName == null)||(srcTableSchemaName.length() == 0)){
			sql.append(triggerName);
		}else{
			sql.append(srcTableSchemaName).append(".").append(triggerName);
		}
		sql.append(getTabSize(1));
		
		sql.append(" AFTER DELETE ON ");
		if ((srcTableSchemaName == null)||(srcTableSchemaName.length() == 0)){
			sql.append(srcTableName);
		}else{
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
		sql.append( getPrimaryKeyValueInInsert());
		sql.append(" ) ");
		sql.append(getTabSize(1));
		// Logs operation 'D', status 0, the current time, sync count 0 and no key change, then the
		// key values.
		sql.append("VALUES( 'D' , 0 , now(), 0 , 0  ");

		sql.append(getPrimaryKeyValueInSelect());
		sql.append(getTabSize(1));
		sql.append(");");
		sql.append("\n");
		
		sql.append("END");
		
		return sql.toString();
	}
	@Override
	protected String getPrimaryKeyValueInSelect(){
		StringBuffer sql = new StringBuffer(" ");
		if(primaryKey == null){
			return " \n ";
		}
		for(int i = 0; i < primaryKey.length; i++){
			String pkName = primaryKey[i].toString();
			
			sql.append(",");
			sql.append("old.").append(pkName);sql.append(" ,");sql.append("old.").append(pkName);
		}
		return sql.toString();
	}		
}
