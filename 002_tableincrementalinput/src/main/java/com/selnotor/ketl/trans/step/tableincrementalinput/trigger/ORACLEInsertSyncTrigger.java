/*
 * Builds an Oracle row-level trigger that, after each insert into the source table, locks the temp
 * table, computes the next OPERATEID and records an 'I' entry with the new row's key values. Only
 * the definition without SYNCSIGN produces SQL here, since generateTriggerDefineSQL returns an
 * empty string. Trigger, schema and table names come from superclass fields, and the key columns
 * and values come from getPrimaryKeyValueInInsert and getPrimaryKeyValueInSelect, which this class
 * does not define.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput.trigger;

/**
 * Oracle INSERT synchronous trigger: records the primary keys of inserted rows
 * of the source table into the temp table.
 */
public class ORACLEInsertSyncTrigger extends InsertSyncTrigger
{
    public ORACLEInsertSyncTrigger(String name, String schemaName, String table,
                                   String[] pk, String[] pkType,
                                   String tempTableSchemaName, String tempTableName)
    {
        super(name,schemaName,table,pk,pkType,tempTableSchemaName,tempTableName);
    }

    public ORACLEInsertSyncTrigger(String schemaName, String tableName, String[] pks, String[] fieldTypes, String inc_tech_table_schema, String TempTableName) {
        super(schemaName,tableName,pks,fieldTypes,inc_tech_table_schema,TempTableName);
    }

    /**
     * Not supported for Oracle; always returns an empty definition.
     */
    protected String generateTriggerDefineSQL()
    {
        return "";
    }


    /**
     * The trigger fires once for each inserted row through FOR EACH ROW.
     */
    protected String generateTriggerDefineSQL_WITHOUT_SYNCSIGN()
    {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE OR REPLACE TRIGGER ");
        // A null or empty schema leaves the trigger and table names unqualified; otherwise both
        // are written as schema.name.
        if(srcTableSchemaName==null || srcTableSchemaName.length()==0)
        {
            sql.append(this.triggerName);
        }
        else
        {
            sql.append(srcTableSchemaName).append(".").append(this.triggerName);
        }

        sql.append(this.getTabSize(1));
        sql.append(" AFTER INSERT ON ");

        if(srcTableSchemaName==null || srcTableSchemaName.length()==0)
        {
            sql.append(this.srcTableName);
        }
        else
        {
            sql.append(srcTableSchemaName).append(".").append(this.srcTableName);
        }
        sql.append(this.getTabSize(1));
        sql.append("FOR EACH ROW");
        sql.append(this.getTabSize(1));
        sql.append("DECLARE");
        sql.append(this.getTabSize(2));
        sql.append("v_temp INT;");
        sql.append(this.getTabSize(1));
        sql.append("BEGIN");
        sql.append(this.getTabSize(1));
        // Holding the exclusive lock until the inserting transaction ends means concurrent inserts
        // cannot read the same MAX(OPERATEID) and reuse an id.
        sql.append("LOCK TABLE ").append(getTempTableName(2)).append(" IN EXCLUSIVE MODE;");
        sql.append(this.getTabSize(1));
        sql.append("SELECT MAX(OPERATEID) INTO v_temp FROM ").append(getTempTableName(2)).append(";");
        sql.append(this.getTabSize(1));
        // An empty temp table gives a null MAX, so the first id is 1; otherwise it is the maximum
        // plus one, e.g. 7 becomes 8.
        sql.append("IF(v_temp is null) THEN");
        sql.append(this.getTabSize(2));
        sql.append("v_temp:=1;");
        sql.append(this.getTabSize(1));
        sql.append("ELSE");
        sql.append(this.getTabSize(2));
        sql.append("v_temp:=v_temp+1;");
        sql.append(this.getTabSize(1));
        sql.append("END IF;");
        sql.append(this.getTabSize(1));
        sql.append("INSERT INTO ").append(getTempTableName(2));
        sql.append(" ( OPERATEID, OPERATETYPE , OPERATESTATUS , ENTERTIME, SYNCTIMES , PKEYCHANGED ");
        sql.append(this.getPrimaryKeyValueInInsert());
        sql.append(" ) ");
        sql.append(this.getTabSize(1));
        // 'I' marks an insert; status, sync count and key-changed flag start at 0, and ENTERTIME
        // is the database time. The values that follow must match, one for one, the columns named
        // above.
        sql.append("VALUES( v_temp, 'I' , 0 , sysdate, 0 , 0  ");
        sql.append(this.getPrimaryKeyValueInSelect());
        sql.append(this.getTabSize(1));
        sql.append(");");
        sql.append("\n");
        sql.append("END;");
        return sql.toString();
    }

}
