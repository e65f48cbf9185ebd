/*
 * Builds a database-specific SyncTrigger for insert, delete or update capture, picking the
 * concrete class by an exact, case-sensitive match on the type string. All three methods pass the
 * same source-table, key and temp-table arguments through unchanged. They then apply an explicit
 * trigger name only when one is given.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput.trigger;

public class TriggerFactory {

	public static SyncTrigger createInsertTrigger(String type, String triggerName, String schemaName, String table, String[] pk, String[] pkType,
			String tempTableSchemaName,  String tempTableName) throws Exception {
		SyncTrigger trigger = null;
		// A null type makes this String switch throw NullPointerException, and a lower-case value
		// such as "mssql" falls through to default and throws.
		switch(type){
			case "MSSQL":
				trigger = new MSSQLInsertSyncTrigger(schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);
				break;
			case "ORACLE":
				trigger = new ORACLEInsertSyncTrigger(schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);
				break;
			case "MYSQL":
				trigger = new MysqlInsertSyncTrigger(schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);
				break;
			// Unlike the delete and update methods, this one has no KINGBASEES case, so an insert
			// request for KINGBASEES throws here instead of returning null.
			default:
				throw new Exception("Unsupported database type!");
		}
		// A null triggerName leaves the trigger's name unset rather than clearing it.
		if (trigger != null && triggerName != null) trigger.setTriggerName(triggerName);
		return trigger;
	}
	public static SyncTrigger createDeleteTrigger(String type, String triggerName, String schemaName, String table, String[] pk, String[] pkType,
			String tempTableSchemaName,  String tempTableName) throws Exception {
		SyncTrigger trigger = null;
		switch(type){
		case "MSSQL":
			trigger = new MSSQLDeleteSyncTrigger(schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);
			break;
		case "ORACLE":
			trigger = new ORACLEDeleteSyncTrigger(schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);
			break;
		case "MYSQL":
			trigger = new MysqlDeleteSyncTrigger(schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);
			break;
		case "KINGBASEES":
			// no trigger is created for KINGBASEES; null is returned
			break;
		default:
			throw new Exception("unsupported database!");
		}
		// Callers must handle a null result, which this method returns only for KINGBASEES.
		if (trigger != null && triggerName != null) trigger.setTriggerName(triggerName);
		return trigger;
	}
	public static SyncTrigger createUpdateTrigger(String type, String triggerName, String schemaName, String table, String[] pk, String[] pkType,
			String tempTableSchemaName,  String tempTableName) throws Exception {
		SyncTrigger trigger = null;
		switch(type){
			case "MSSQL":
				trigger = new MSSQLUpdateSyncTrigger(schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);
				break;
			case "ORACLE":
				trigger = new ORACLEUpdateSyncTrigger(schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);
				break;
			case "MYSQL":
				trigger = new MysqlUpdateSyncTrigger(schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);
				break;
			case "KINGBASEES":
				// no trigger is created for KINGBASEES; null is returned
				break;
			default:
				throw new Exception("unsupported database!");
		}
		if (trigger != null && triggerName != null) trigger.setTriggerName(triggerName);
		return trigger;
	}
	
}
