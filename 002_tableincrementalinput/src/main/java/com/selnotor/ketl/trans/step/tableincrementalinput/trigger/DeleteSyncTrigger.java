/*
 * Base class for delete-sync triggers. It adds a public accessor that returns the inherited
 * trigger definition SQL and sets the trigger name pattern with a _D suffix. The database-specific
 * SQL is left to subclasses such as the SQL Server one.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput.trigger;

public abstract class DeleteSyncTrigger extends SyncTrigger {

    public DeleteSyncTrigger(String name, String schemaName, String tableName, String[] pk, String[] pkType,
            String tempTableSchemaName, String tempTableName) {
        super(name, schemaName, tableName, pk, pkType, tempTableSchemaName, tempTableName);
    }

    public DeleteSyncTrigger(String schemaName, String tableName, String[] pk, String[] pkType,
            String tempTableSchemaName, String tempTableName) {
        super(schemaName, tableName, pk, pkType, tempTableSchemaName, tempTableName);
    }

    public String getDeleteTriggerDefineSQL() {
        return getTriggerDefineSQL();
    }

    /**
     * Builds the name once and caches it in triggerName, and a name already held there is returned
     * unchanged. For srcTableName ORDERS the result is TR_ORDERS_D.
     */
    @Override
    protected String generateTriggerName() {
        if (triggerName != null) {
            return triggerName;
        }
        StringBuffer triggerNameBuff = new StringBuffer("TR_");
        triggerNameBuff.append(srcTableName);
        triggerNameBuff.append("_D");

        triggerName = triggerNameBuff.toString();
        return triggerName;
    }

}
