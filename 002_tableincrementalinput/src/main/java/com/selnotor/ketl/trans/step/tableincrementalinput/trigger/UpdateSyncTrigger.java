/*
 * Base for update-capture triggers that exposes the inherited trigger definition SQL under an
 * update-specific method and supplies a default trigger name when none was set.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput.trigger;

public abstract class UpdateSyncTrigger extends SyncTrigger {

	public UpdateSyncTrigger(String name, String schemaName, String table,
			String[] pk, String[] pkType, String tempTableSchemaName,
			String tempTableName) {
		super(name, schemaName, table, pk, pkType, tempTableSchemaName,
				tempTableName);
	}
	
	public UpdateSyncTrigger(String schemaName, String table,
			String[] pk, String[] pkType, String tempTableSchemaName,
			String tempTableName) {
		super(schemaName, table, pk, pkType, tempTableSchemaName,
				tempTableName);
	}

	public String getUpdateTriggerDefineSQL(){
		return this.getTriggerDefineSQL();
	}
	
	@Override
	protected String generateTriggerName(){
		// A name already set, for example by TriggerFactory, takes precedence and is never
		// replaced.
		if(this.triggerName != null) return this.triggerName;
		// For source table ORDERS this builds TR_ORDERS_U and caches it in triggerName, so later
		// calls return it directly.
		StringBuffer triggerNameBuff = new StringBuffer("TR_");
		triggerNameBuff.append(this.srcTableName);
		triggerNameBuff.append("_U");
		this.triggerName = triggerNameBuff.toString();
		return this.triggerName;
	}
	
}
