/*
 * Generates SQL Server CREATE TRIGGER text that fires on INSERT into the source table. It uses the
 * key fragments from InsertSyncTrigger together with its own value list over INSERTED. With
 * SYNCSIGN checks, a null SYNCSIGN logs the new rows and a SYNCSIGN of 1 updates the source row to
 * 2. The variant without SYNCSIGN logs every inserted row. In both variants the log insert takes
 * five fixed values followed by two values per key.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput.trigger;

public class MSSQLInsertSyncTrigger extends InsertSyncTrigger {

    public MSSQLInsertSyncTrigger(String name, String schemaName, String table, String[] pk, String[] pkType,
            String tempTableSchemaName, String tempTableName) {
        super(name, schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);

    }

    public MSSQLInsertSyncTrigger(String schemaName, String table, String[] pk, String[] pkType,
            String tempTableSchemaName, String tempTableName) {
        super(schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);

    }

    @Override
    protected String generateTriggerDefineSQL() {
        StringBuffer sql = new StringBuffer();

        sql.append("CREATE TRIGGER ");
        sql.append(this.triggerName);
        sql.append(this.getTabSize(1));
        sql.append(" ON ");
        sql.append(this.srcTableName);
        sql.append(this.getTabSize(1));
        sql.append("FOR INSERT");
        sql.append(this.getTabSize(1));
        sql.append("AS");
        sql.append(this.getTabSize(1));
        sql.append("DECLARE");
        sql.append(this.getTabSize(2));
        sql.append("@SYNCSIGN INT ");
        sql.append(this.getPrimaryKeyInDeclare());
        sql.append(this.getTabSize(1));
        sql.append("BEGIN");
        sql.append(this.getTabSize(2));
        sql.append("SELECT @SYNCSIGN=INS.SYNCSIGN ");
        sql.append(this.getSelectFrom());
        sql.append(this.getTabSize(2));
        sql.append("FROM INSERTED INS \n");
        sql.append(this.getTabSize(2));
        // A null SYNCSIGN inserts log rows for all inserted rows, with operation type 1, status 0,
        // the current time and zero counters.
        sql.append("IF @SYNCSIGN IS NULL ");
        sql.append(this.getTabSize(3));
        sql.append("BEGIN");
        sql.append(this.getTabSize(4));
        sql.append("INSERT INTO ");
        sql.append(this.getTempTableName(5));
        sql.append(
                " ( OPERATETYPE , OPERATESTATUS , ENTERTIME, SYNCTIMES , PKEYCHANGED " + this.getPrimaryKeyValueInInsert() + " ) ");
        sql.append(this.getTabSize(4));
        sql.append("SELECT 1 , 0 , GETDATE(), 0 , 0  ");
        sql.append(this.getPrimaryKeyValueInSelect());
        sql.append(this.getTabSize(4));
        sql.append("FROM INSERTED INS ");
        sql.append(this.getTabSize(3));
        sql.append("END ");
        sql.append(this.getTabSize(2));
        // With SYNCSIGN 1 no log row is written. Instead, the source row is marked with SYNCSIGN 2
        // through the key condition from getPrimaryKeyInWhere.
        sql.append("ELSE IF @SYNCSIGN=1 ");
        sql.append(this.getTabSize(3));
        sql.append("BEGIN ");
        sql.append(this.getTabSize(4));
        sql.append("UPDATE ");
        sql.append(this.srcTableName);
        sql.append(" SET SYNCSIGN=2");
        sql.append(this.getTabSize(4));
        sql.append("WHERE ");
        sql.append(this.getPrimaryKeyInWhere());
        sql.append(this.getTabSize(3));
        sql.append("END");
        sql.append(this.getTabSize(1));
        sql.append("END");
        return sql.toString();
    }

    /**
     * Without SYNCSIGN there is no condition: the key variables are still filled, then every
     * inserted row is logged with operation type 'I'.
     */
    @Override
    protected String generateTriggerDefineSQL_WITHOUT_SYNCSIGN() {
        StringBuffer sql = new StringBuffer();

        sql.append("CREATE TRIGGER ");
        sql.append(this.triggerName);
        sql.append(this.getTabSize(1));
        sql.append(" ON ");
        sql.append(this.srcTableName);
        sql.append(this.getTabSize(1));
        sql.append("FOR INSERT");
        sql.append(this.getTabSize(1));
        sql.append("AS");
        sql.append(this.getTabSize(1));
        sql.append("DECLARE");
        sql.append(this.getTabSize(2));

        // Drops the first character, which is the comma that getPrimaryKeyInDeclare starts with.
        // For a null key array, the blank fragment loses only its leading space.
        sql.append(this.getPrimaryKeyInDeclare().substring(1));

        sql.append(this.getTabSize(1));
        sql.append("BEGIN");
        sql.append(this.getTabSize(2));
        sql.append("SELECT ");

        // Cuts up to the first comma so SELECT is followed directly by @<key>_NEW=<key>. Keys ID
        // and CODE leave " @ID_NEW=ID, @CODE_NEW=CODE".
        sql.append(this.getSelectFrom().substring(getSelectFrom().indexOf(",") + 1));

        sql.append(this.getTabSize(2));
        sql.append("FROM INSERTED INS \n");
        sql.append(this.getTabSize(2));
        sql.append(this.getTabSize(4));
        sql.append("INSERT INTO ");
        sql.append(this.getTempTableName(5));
        sql.append(
                " ( OPERATETYPE , OPERATESTATUS , ENTERTIME, SYNCTIMES , PKEYCHANGED " + this.getPrimaryKeyValueInInsert() + " ) ");
        sql.append(this.getTabSize(4));
        sql.append("SELECT 'I' , 0 , GETDATE(), 0 , 0  ");
        sql.append(this.getPrimaryKeyValueInSelect());
        sql.append(this.getTabSize(4));
        sql.append("FROM INSERTED INS ");
        sql.append(this.getTabSize(3));
        sql.append("END");
        return sql.toString();
    }

    /**
     * Emits each inserted key value twice, in key order. Key ID gives " ,INS.ID ,INS.ID", and a
     * null key array gives a blank line.
     */
    @Override
    protected String getPrimaryKeyValueInSelect() {
        StringBuffer sql = new StringBuffer(" ");
        if (primaryKey == null) {
            return " \n ";
        }
        for (int i = 0; i < primaryKey.length; i++) {
            String pkName = primaryKey[i].toString();
            sql.append(",");
            sql.append("INS.").append(pkName);
            sql.append(" ,");
            sql.append("INS.").append(pkName);
        }
        return sql.toString();
    }

}
