/*
 * Base class for insert-sync triggers. Besides the _I trigger name, it builds two SQL fragments
 * from the primary key arrays: a DECLARE list of @<key>_NEW variables typed through
 * convertTypeName, and a SELECT list that assigns each variable from the inserted column.
 * Subclasses splice these fragments into their trigger text. Both fragments begin with a comma, so
 * they can follow an earlier item or have that comma stripped.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput.trigger;

public abstract class InsertSyncTrigger extends SyncTrigger {

    public InsertSyncTrigger(String name, String schemaName, String table, String[] keys, String[] keyTypes,
            String tempTableSchemaName, String tempTableName) {
        super(name, schemaName, table, keys, keyTypes, tempTableSchemaName, tempTableName);

    }

    public InsertSyncTrigger(String schemaName, String table, String[] keys, String[] keyTypes,
            String tempTableSchemaName, String tempTableName) {
        super(schemaName, table, keys, keyTypes, tempTableSchemaName, tempTableName);

    }

    public String getInsertTriggerDefineSQL() {
        return this.getTriggerDefineSQL();
    }

    protected String getSelectFrom() {
        StringBuffer sql = new StringBuffer(" ");
        if (primaryKey == null) {
            return " \n ";
        }
        for (int i = 0; i < primaryKey.length; i++) {
            String pkName = primaryKey[i].toString();
            sql.append(", ");
            sql.append("@");
            sql.append(pkName);
            sql.append("_NEW=");
            sql.append(pkName);
        }

        return sql.toString();
    }

    /**
     * Entries are paired by index, so primaryKeyType needs at least as many elements as
     * primaryKey. Unlike getSelectFrom, the result starts directly with the comma and has no
     * leading space.
     */
    protected String getPrimaryKeyInDeclare() {
        StringBuffer sql = new StringBuffer("");
        if (primaryKey == null) {
            return " \n ";
        }
        for (int i = 0; i < primaryKey.length; i++) {
            String pkName = primaryKey[i].toString();
            sql.append(",");
            sql.append(this.getTabSize(2));
            sql.append("@");
            sql.append(pkName);
            sql.append("_NEW  ");
            sql.append(this.convertTypeName(primaryKeyType[i]));
        }

        return sql.toString();
    }

    /**
     * Cached in the same way as the delete variant, so srcTableName ORDERS gives TR_ORDERS_I.
     */
    @Override
    protected String generateTriggerName() {
        if (triggerName != null) {
            return triggerName;
        }

        StringBuffer triggerNameBuff = new StringBuffer("TR_");
        triggerNameBuff.append(this.srcTableName);
        triggerNameBuff.append("_I");
        this.triggerName = triggerNameBuff.toString();

        return triggerName;
    }

}
