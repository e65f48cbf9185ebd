/*
 * Builds the text of an Oracle row-level trigger that, after each delete on the source table,
 * locks the temp table, takes the next OPERATEID and records a 'D' entry with the deleted row's
 * key values. A second definition depends on a SYNCSIGN column: it declares one variable per key,
 * reads SYNCSIGN and the keys from DELETED, then either queues a type 3 entry or sets SYNCSIGN=3
 * on the source row. The private helpers each render one key-dependent fragment from the parallel
 * primaryKey and primaryKeyType arrays. All five helpers return a short placeholder instead when
 * primaryKey is null.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput.trigger;

/**
 * Oracle DELETE synchronous trigger: records the primary keys of deleted rows
 * of the source table into the temp table.
 */
public class ORACLEDeleteSyncTrigger extends DeleteSyncTrigger
{



    public ORACLEDeleteSyncTrigger(String name, String schemaName, String table,
                                   String[] pk, String[] pkType,
                                   String tempTableSchemaName, String tempTableName)
    {
        super(name, schemaName, table,pk,pkType,tempTableSchemaName,tempTableName);
    }

    public ORACLEDeleteSyncTrigger(String schemaName, String tableName, String[] pks, String[] fieldTypes, String inc_tech_table_schema, String TempTableName) {
        super(schemaName,tableName,pks,fieldTypes,inc_tech_table_schema,TempTableName);
    }

    private String getPrimaryKeyInDeclare()
    {

        if(this.primaryKey==null)
            return " \n ";

        StringBuffer sql = new StringBuffer(" ");
        for(int i=0;i<this.primaryKey.length ; i++)
        {
            String pkName = this.primaryKey[i].toString();
            String typeName = convertTypeName(primaryKeyType[i]);
            sql.append(",");
            sql.append(this.getTabSize(2));
            sql.append("@").append(pkName).append("_OLD  ").append(typeName);

        }
        sql.append("\n");
        return sql.toString();


    }

    private String getPKParasFromDEL()
    {

        if(this.primaryKey==null)
            return " \n ";

        StringBuffer sql = new StringBuffer(" ");
        for(int i=0;i<this.primaryKey.length ; i++)
        {
            String pkName = this.primaryKey[i].toString();
            sql.append(",");
            sql.append(this.getTabSize(2));
            sql.append("@").append(pkName).append("_OLD = DEL.").append(pkName);
        }
        return sql.toString();
    }

    /**
     * Emits two values per key, the DELETED value and then NULL, e.g. ", DEL.ID, NULL" for key ID;
     * their count must equal the key columns that getPrimaryKeyValueInInsert names in the same
     * INSERT.
     */
    private String getPKParasForInsert()
    {

        if(this.primaryKey==null)
            return " \n ";

        StringBuffer sql = new StringBuffer(" ");
        for(int i=0;i<this.primaryKey.length ; i++)
        {
            String pkName = this.primaryKey[i].toString();
            sql.append(", DEL.").append(pkName);
            sql.append(", NULL");
        }

        return sql.toString();
    }

    private String getPKParasInWhere()
    {

        if(this.primaryKey==null)
            return " true\n ";

        StringBuffer sql = new StringBuffer("");
        for(int i=0;i<this.primaryKey.length ; i++)
        {
            String pkName = this.primaryKey[i].toString();

            sql.append("\"").append(pkName).append("\"");
            sql.append("=@").append(pkName).append("_OLD ");

            if(i<this.primaryKey.length-1)
                sql.append(" AND ");


        }
        return sql.toString();
    }


    /**
     * Trigger definition that relies on a SYNCSIGN column in the source table.
     */
    protected String generateTriggerDefineSQL()
    {
        // A delete with SYNCSIGN null queues a record with OPERATETYPE 3 and status 0; SYNCSIGN 1
        // instead marks the source row with SYNCSIGN=3 and queues nothing, and any other value
        // does neither.
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TRIGGER ");
        sql.append(this.triggerName);
        sql.append(this.getTabSize(1));
        sql.append("ON ");
        sql.append(this.srcTableName);
        sql.append(this.getTabSize(1));
        sql.append("FOR DELETE");
        sql.append(this.getTabSize(1));
        sql.append("AS");
        sql.append(this.getTabSize(1));
        sql.append("DECLARE");
        sql.append(this.getTabSize(2));
        sql.append("@SYNCSIGN   int");
        sql.append(this.getPrimaryKeyInDeclare());
        sql.append(this.getTabSize(1));
        sql.append("BEGIN");
        sql.append(this.getTabSize(2));
        sql.append("SELECT @SYNCSIGN = DEL.SYNCSIGN");
        sql.append(this.getPKParasFromDEL());
        sql.append(this.getTabSize(2));
        sql.append("FROM DELETED DEL\n");
        sql.append(this.getTabSize(2));
        sql.append("IF @SYNCSIGN IS NULL");
        sql.append(this.getTabSize(3));
        sql.append("BEGIN");
        sql.append(this.getTabSize(4));
        sql.append("INSERT INTO ").append(getTempTableName(5));
        sql.append(" ( OPERATETYPE , OPERATESTATUS , ENTERTIME, SYNCTIMES , PKEYCHANGED ");
        sql.append(getPrimaryKeyValueInInsert());
        sql.append(" )");
        sql.append(this.getTabSize(4));
        sql.append("SELECT  3 , 0 , GETDATE(), 0 , 0 ");
        sql.append(this.getPKParasForInsert());
        sql.append(this.getTabSize(4));
        sql.append("FROM DELETED DEL;");
        sql.append(this.getTabSize(3));
        sql.append("END");
        sql.append(this.getTabSize(3));
        sql.append("ELSE IF @SYNCSIGN=1 ");
        sql.append(this.getTabSize(4));
        sql.append("BEGIN ");
        sql.append(this.getTabSize(5));
        sql.append("UPDATE ").append(this.srcTableName);
        sql.append(" SET  SYNCSIGN=3 ");
        sql.append(this.getTabSize(5));
        sql.append("WHERE ");
        sql.append(this.getPKParasInWhere());
        sql.append(this.getTabSize(4));
        sql.append("END");
        sql.append(this.getTabSize(1));
        sql.append("END");

        return sql.toString();
    }


    /**
     * Produces a trigger that references no SYNCSIGN column and fires once per deleted row through
     * FOR EACH ROW, so :old holds that row's values.
     */
    protected String generateTriggerDefineSQL_WITHOUT_SYNCSIGN()
    {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE OR REPLACE TRIGGER ");
        // A null or empty schema leaves the trigger name unqualified; otherwise it becomes
        // schema.trigger, and the table name below follows the same rule.
        if(srcTableSchemaName==null || srcTableSchemaName.length()==0)
        {
            sql.append(this.triggerName);
        }
        else
        {
            sql.append(srcTableSchemaName).append(".").append(this.triggerName);
        }

        sql.append(this.getTabSize(1));
        sql.append(" AFTER DELETE ON ");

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
        // The exclusive lock lasts until the deleting transaction ends, so two sessions cannot
        // read the same MAX(OPERATEID) and write duplicate ids.
        sql.append("LOCK TABLE ").append(getTempTableName(2)).append(" IN EXCLUSIVE MODE;");
        sql.append(this.getTabSize(1));
        sql.append("SELECT MAX(OPERATEID) INTO v_temp FROM ").append(getTempTableName(2)).append(";");
        sql.append(this.getTabSize(1));
        // MAX returns null on an empty temp table, so numbering starts at 1; otherwise the id is
        // the current maximum plus one, e.g. 41 becomes 42.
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
        sql.append(getPrimaryKeyValueInInsert());
        sql.append(" ) ");
        sql.append(this.getTabSize(1));
        // 'D' marks a delete; status, sync count and key-changed flag start at 0, and ENTERTIME
        // takes the database clock.
        sql.append("VALUES( v_temp, 'D' , 0 , sysdate, 0 , 0  ");
        sql.append(this.getPrimaryKeyValueInSelect());
        sql.append(this.getTabSize(1));
        sql.append(");");
        sql.append("\n");
        sql.append("END;");

        return sql.toString();
    }

    /**
     * Supplies the old row's keys for the VALUES list, two per key: {"ID","CODE"} gives " ,:old.ID
     * ,:old.ID,:old.CODE ,:old.CODE". The count must match the key columns listed by
     * getPrimaryKeyValueInInsert.
     */
    protected String getPrimaryKeyValueInSelect()
    {
        StringBuffer sql = new StringBuffer(" ");

        if(this.primaryKey==null)
            return " \n ";
        for(int i=0;i<this.primaryKey.length ; i++)
        {
            String pkName = this.primaryKey[i].toString();
            sql.append(",");
            sql.append(":old.").append(pkName);
            sql.append(" ,");
            sql.append(":old.").append(pkName);
        }
        return sql.toString();
    }

}
