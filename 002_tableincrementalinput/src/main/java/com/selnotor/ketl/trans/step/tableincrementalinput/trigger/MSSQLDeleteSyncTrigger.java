/*
 * Generates SQL Server CREATE TRIGGER text that fires on DELETE from the source table and records
 * the deleted keys in the temp table named by getTempTableName. Private helpers turn the primary
 * key arrays into comma-led fragments: variable declarations, assignments from DELETED, insert
 * values and a WHERE clause. The two generators splice these fragments together. The SYNCSIGN form
 * logs rows whose SYNCSIGN is null and otherwise marks the source row, while the form without
 * SYNCSIGN logs every deleted row. Both generators read triggerName and srcTableName straight from
 * the fields, so they emit whatever those fields hold at the time.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput.trigger;

public class MSSQLDeleteSyncTrigger extends DeleteSyncTrigger {

    public MSSQLDeleteSyncTrigger(String name, String schemaName, String table, String[] pk, String[] pkType,
            String tempTableSchemaName, String tempTableName) {
        super(name, schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);

    }

    public MSSQLDeleteSyncTrigger(String schemaName, String table, String[] pk, String[] pkType,
            String tempTableSchemaName, String tempTableName) {
        super(schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);

    }

    private String getPrimaryKeyInDeclare() {
        if (primaryKey == null) {
            return " \n ";
        }

        StringBuffer sql = new StringBuffer(" ");
        for (int i = 0; i < primaryKey.length; i++) {
            String pkName = primaryKey[i].toString();

            String typeName = this.convertTypeName(primaryKeyType[i]);
            sql.append(",");
            sql.append(this.getTabSize(2));
            sql.append("@");
            sql.append(pkName);
            sql.append("_OLD  ");
            sql.append(typeName);
        }

        sql.append("\n");

        return sql.toString();
    }

    private String getPKParasFromDEL() {
        if (primaryKey == null) {
            return " \n ";
        }

        StringBuffer sql = new StringBuffer(" ");

        for (int i = 0; i < primaryKey.length; i++) {
            String pkName = primaryKey[i].toString();
            sql.append(",");
            sql.append(this.getTabSize(2));

            sql.append("@");
            sql.append(pkName);
            sql.append("_OLD = DEL.");
            sql.append(pkName);
        }

        return sql.toString();
    }

    /**
     * Adds two insert values per key: the deleted key value and NULL. Key ID gives " , DEL.ID,
     * NULL". These values follow the five fixed ones in the SELECT, so together they must match
     * the INSERT column list.
     */
    private String getPKParasForInsert() {
        if (primaryKey == null) {
            return " \n ";
        }

        StringBuffer sql = new StringBuffer(" ");

        for (int i = 0; i < primaryKey.length; i++) {
            String pkName = primaryKey[i].toString();
            sql.append(", DEL.");
            sql.append(pkName);
            sql.append(", NULL");
        }

        return sql.toString();
    }

    private String getPKParasInWhere() {
        if (primaryKey == null) {
            return " true\n ";
        }

        StringBuffer sql = new StringBuffer("");
        for (int i = 0; i < primaryKey.length; i++) {
            String pkName = primaryKey[i].toString();
            sql.append("\"");
            sql.append(pkName);
            sql.append("\"=@");
            sql.append(pkName);
            sql.append("_OLD ");
            if (i < primaryKey.length - 1) {
                sql.append(" AND ");
            }
        }

        return sql.toString();
    }

    /**
     * This variant has no SYNCSIGN check. It copies the key values into variables, then logs every
     * deleted row with operation type 'D', status 0, the current time and zero counters.
     */
    @Override
    protected String generateTriggerDefineSQL_WITHOUT_SYNCSIGN() {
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

        // Skips everything up to and including the first comma, so the first declaration directly
        // follows DECLARE. With a null key array, indexOf returns -1, the offset becomes 0 and the
        // whole blank fragment is kept.
        sql.append(this.getPrimaryKeyInDeclare().substring(getPrimaryKeyInDeclare().indexOf(",") + 1));

        sql.append(this.getTabSize(1));
        sql.append("BEGIN");
        sql.append(this.getTabSize(2));
        sql.append("SELECT ");

        // Applies the same comma stripping as the declaration, so SELECT is followed directly by
        // the first assignment.
        sql.append(this.getPKParasFromDEL().substring(getPKParasFromDEL().indexOf(",") + 1));

        sql.append(this.getTabSize(2));
        sql.append("FROM DELETED DEL\n");
        sql.append(this.getTabSize(2));
        sql.append(this.getTabSize(4));
        sql.append("INSERT INTO ");
        sql.append(this.getTempTableName(5));
        sql.append(
                " ( OPERATETYPE , OPERATESTATUS , ENTERTIME, SYNCTIMES , PKEYCHANGED " + this.getPrimaryKeyValueInInsert() + " )");
        sql.append(this.getTabSize(4));
        sql.append("SELECT  'D' , 0 , GETDATE(), 0 , 0 ");
        sql.append(this.getPKParasForInsert());
        sql.append(this.getTabSize(4));
        sql.append("FROM DELETED DEL");
        sql.append(this.getTabSize(1));
        sql.append("END");
        return sql.toString();
    }

    @Override
    protected String generateTriggerDefineSQL() {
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
        // Here the leading comma is kept because it separates the key variables from @SYNCSIGN.
        sql.append(this.getPrimaryKeyInDeclare());

        sql.append(this.getTabSize(1));
        sql.append("BEGIN");
        sql.append(this.getTabSize(2));
        sql.append("SELECT @SYNCSIGN = DEL.SYNCSIGN");
        sql.append(this.getPKParasFromDEL());
        sql.append(this.getTabSize(2));
        sql.append("FROM DELETED DEL\n");
        sql.append(this.getTabSize(2));
        // Deleted rows with no SYNCSIGN are logged with operation type 3. The ELSE branch runs
        // only when none of the deleted rows has a null SYNCSIGN.
        sql.append("IF EXISTS (SELECT 1 FROM DELETED WHERE SYNCSIGN IS NULL)");
        sql.append(this.getTabSize(3));
        sql.append("BEGIN");
        sql.append(this.getTabSize(4));
        sql.append("INSERT INTO ");
        sql.append(this.getTempTableName(5));
        sql.append(
                " ( OPERATETYPE , OPERATESTATUS , ENTERTIME, SYNCTIMES , PKEYCHANGED " + this.getPrimaryKeyValueInInsert() + " )");
        sql.append(this.getTabSize(4));
        sql.append("SELECT  3 , 0 , GETDATE(), 0 , 0 ");
        sql.append(this.getPKParasForInsert());
        sql.append(this.getTabSize(4));
        sql.append("FROM DELETED DEL WHERE DEL.SYNCSIGN IS NULL;");
        sql.append(this.getTabSize(3));
        sql.append("END");
        sql.append(this.getTabSize(3));
        // When the captured SYNCSIGN is 1, the source row matching the old key values gets
        // SYNCSIGN 3 instead of a log entry. Any other value leaves the trigger with no action.
        sql.append("ELSE IF @SYNCSIGN=1 ");
        sql.append(this.getTabSize(4));
        sql.append("BEGIN ");
        sql.append(this.getTabSize(5));
        sql.append("UPDATE ");
        sql.append(this.srcTableName);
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

}
