/*
 * Builds the DDL text for triggers that record UPDATEs on a monitored table into a change-log
 * table, using the inherited table, key and log-table fields and fragment helpers.
 * generateTriggerDefineSQL_WITHOUT_SYNCSIGN produces an Oracle row-level trigger that numbers each
 * log row and stores old and new key values. generateTriggerDefineSQL assembles a cursor-driven
 * batch trigger over Inserted/Deleted that checks a SYNCSIGN column first. Each private method
 * returns one fragment, and the generators concatenate them in a fixed order. Variable names,
 * cursor columns and fetch targets made by different helpers must therefore agree on the order of
 * primaryKey.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput.trigger;

public class ORACLEUpdateSyncTrigger extends UpdateSyncTrigger {

	public ORACLEUpdateSyncTrigger(String name, String schemaName,
			String table, String[] pk, String[] pkType,
			String tempTableSchemaName, String tempTableName) {
		super(name, schemaName, table, pk, pkType, tempTableSchemaName,
				tempTableName);
	}

	public ORACLEUpdateSyncTrigger(String schemaName, String table,
			String[] pk, String[] pkType, String tempTableSchemaName,
			String tempTableName) {
		super(schemaName, table, pk, pkType, tempTableSchemaName, tempTableName);
	}

	/**
	 * Appends the key columns of the log table after PKEYCHANGED, which is why each pair starts
	 * with a comma; for keys {ID, CODE} the result is " , ID_OLD , ID_NEW , CODE_OLD , CODE_NEW ".
	 * A null key array yields only whitespace, so the column list ends at PKEYCHANGED.
	 */
	protected String getPrimaryKeyValueInInsert() {
		StringBuffer sql = new StringBuffer(" ");

		if (primaryKey == null) {
			return " \n ";
		}
		for (int i = 0; i < primaryKey.length; i++) {
			sql.append(", ");
			String pkName = primaryKey[i].toString();

			sql.append(pkName);
			sql.append("_OLD , ");
			sql.append(pkName);
			sql.append("_NEW ");

		}

		return sql.toString();

	}

	/**
	 * 得到DECLARE部分中的主键字段信息
	 * 
	 * @return
	 */
	private String getPrimaryKeyInDeclare() {
		// Each key gets three variables, @X_OLD, @X_NEW and @X_NEW2, typed by the primaryKeyType
		// entry at the same index after convertTypeName strips IDENTITY. The leading comma
		// continues the DECLARE list after "@PKCHANGED INT", and primaryKeyType must be at least
		// as long as primaryKey.
		if (primaryKey == null) {
			return " \n ";
		}
		StringBuffer sql = new StringBuffer("");
		for (int i = 0; i < primaryKey.length; i++) {
			String pkName = primaryKey[i].toString();
			String typeName = convertTypeName(primaryKeyType[i]
					.toString());
			sql.append(",");
			sql.append(getTabSize(2));
			sql.append("@");
			sql.append(pkName);
			sql.append("_OLD  ");
			sql.append(typeName);
			sql.append(",");
			sql.append(getTabSize(2));
			sql.append("@");
			sql.append(pkName);
			sql.append("_NEW  ");
			sql.append(typeName);
			sql.append(",");
			sql.append(getTabSize(2));
			sql.append("@");
			sql.append(pkName);
			sql.append("_NEW2  ");
			sql.append(typeName);
		}

		return sql.toString();
	}

	/**
	 * 从表Deleted中获取主键
	 * 
	 * @return
	 */
	private String getDeleteCursorInDeclare() {
		// The selected key columns stay in primaryKey order because fetchCursor reads this cursor
		// into the @X_OLD variables in that same order.
		StringBuffer sql = new StringBuffer(
				"\nDeclare cursor_Deleted CURSOR FOR ");

		sql.append("SELECT ");
		for (int i = 0; i < primaryKey.length; i++) {

			String pkName = primaryKey[i].toString();
			sql.append("del.");
			sql.append(pkName);
			if (i < primaryKey.length - 1) {
				sql.append(",");
			}
		}
		sql.append(" FROM Deleted del");
		sql.append("\n");
		return sql.toString();
	}

	/**
	 * 从表Inserted中获取主键
	 * 
	 * @return
	 */
	private String getInsertCursorInDeclare() {
		// Every key is followed by a comma because SYNCSIGN is always the last selected column.
		// This matches fetchCursor, which fetches the @X_NEW variables and then @SYNCSIGN.
		StringBuffer sql = new StringBuffer(
				"Declare cursor_Inserted CURSOR FOR");
		sql.append(" SELECT ");
		for (int i = 0; i < primaryKey.length; i++) {

			String pkName = primaryKey[i].toString();
			sql.append("ins.");
			sql.append(pkName);
			sql.append(",");
		}
		sql.append("ins.");
		sql.append("SYNCSIGN");
		sql.append(" FROM Inserted ins");
		sql.append("\n");
		return sql.toString();
	}

	/**
	 * Same cursor with key columns only; commas go only between keys, pairing with
	 * fetchCursor_WITHOUT_SYNCSIGN, which fetches keys only.
	 */
	private String getInsertCursorInDeclare_WITHOUT_SYNCSIGN() {
		StringBuffer sql = new StringBuffer(
				"Declare cursor_Inserted CURSOR FOR");
		sql.append(" SELECT ");
		for (int i = 0; i < primaryKey.length; i++) {

			String pkName = primaryKey[i].toString();
			sql.append("ins.");
			sql.append(pkName);
			if (i < primaryKey.length - 1) {
				sql.append(",");
			}
		}
		sql.append(" FROM Inserted ins");
		sql.append("\n");
		return sql.toString();
	}

	/**
	 * 得到SELECT部分中用于保存主键字段的变量信息
	 * 
	 * @return
	 */
	private String getPrimaryKeyInSelect() {
		// Produces two assignments: one SELECT filling every @X_OLD from DELETED, then one filling
		// every @X_NEW from INSERTED; the DELETED statement comes first in the returned text.
		if (primaryKey == null) {
			return " \n ";
		}
		StringBuffer sqlFromDEL = new StringBuffer("");
		sqlFromDEL.append(getTabSize(2));
		sqlFromDEL.append("SELECT ");
		StringBuffer sqlFromINS = new StringBuffer("");
		sqlFromINS.append(getTabSize(2));
		sqlFromINS.append("SELECT ");

		for (int i = 0; i < primaryKey.length; i++) {
			String pkName = primaryKey[i].toString();

			sqlFromDEL.append(" @");
			sqlFromDEL.append(pkName);
			sqlFromDEL.append("_OLD = DEL.");
			sqlFromDEL.append(pkName);

			sqlFromINS.append(" @");
			sqlFromINS.append(pkName);
			sqlFromINS.append("_NEW = INS.");
			sqlFromINS.append(pkName);
			if (i < primaryKey.length - 1) {
				sqlFromDEL.append(",");
				sqlFromINS.append(",");
			}
		}
		sqlFromDEL.append(getTabSize(2));
		sqlFromDEL.append("FROM DELETED DEL \n");
		sqlFromINS.append(getTabSize(2));
		sqlFromINS.append("FROM INSERTED INS \n");
		sqlFromDEL.append(sqlFromINS);

		return sqlFromDEL.toString();

	}

	/**
	 * 得到SELECT部分中用于保存主键新的值变量
	 * 
	 * @return
	 */
	private String getPrimaryKeyInSelectNEW2(int pkChanged) {
		// With pkChanged 0 each key's @X_NEW2 is set to NULL at indent level 4. With 1 it copies
		// @X_NEW at level 6. Any other value leaves only "SELECT @X" for each key.
		if (primaryKey == null) {
			return " \n ";
		}
		StringBuffer sql = new StringBuffer(" ");
		for (int i = 0; i < primaryKey.length; i++) {
			if (pkChanged == 1) {
				sql.append(getTabSize(6));
			} else {
				sql.append(getTabSize(4));
			}

			sql.append("SELECT @");
			sql.append(primaryKey[i].toString());

			if (pkChanged == 0) {
				// xx_New2 = null
				sql.append("_NEW2 = NULL ");
			} else if (pkChanged == 1) {
				// @xx_New2 = @xx_new
				sql.append("_NEW2 = @");
				sql.append(primaryKey[i].toString());
				sql.append("_NEW");
			}

		}

		return sql.toString();

	}

	/**
	 * 得到判断主键值是否改变的条件
	 * 
	 * @return
	 */
	private String getPrimaryKeyInUpdate() {
		// For keys {ID, CODE} this gives " :new.ID<>:old.ID OR :new.CODE<>:old.CODE", true when
		// any key column differs. A null key array gives the literal FALSE.
		if (primaryKey == null) {
			return " FALSE ";
		}

		StringBuffer sql = new StringBuffer(" ");
		for (int i = 0; i < primaryKey.length; i++) {
			sql
					.append(new StringBuilder(":new.").append(
							primaryKey[i].toString()).toString());
			sql.append("<>");
			sql.append(new StringBuilder(":old.").append(
					primaryKey[i].toString()).toString());
			if (i < primaryKey.length - 1) {
				sql.append(" OR ");
			}
		}

		return sql.toString();

	}

	/**
	 * 得到插入临时表时主键旧值和新值的变量
	 * 
	 * @return
	 */
	private String getPrimaryKeyValueInSelectForDEL() {
		// Supplies values for the X_OLD and X_NEW log columns: the old key and @X_NEW2, which
		// holds NULL unless the key changed; for key {ID} the text is " , @ID_OLD , @ID_NEW2 ".
		if (primaryKey == null) {
			return " \n ";
		}
		StringBuffer sql = new StringBuffer(" ");

		for (int i = 0; i < primaryKey.length; i++) {
			String pkName = primaryKey[i].toString();
			sql.append(", ");
			sql.append(new StringBuilder("@").append(pkName).append("_OLD")
					.toString());
			sql.append(" , @");
			sql.append(pkName);
			sql.append("_NEW2 ");
		}
		return sql.toString();
	}

	/**
	 * Both cursors are opened together and are later fetched, closed and deallocated as a pair, so
	 * each loop step reads one row from each.
	 */
	private String openCursor() {
		StringBuffer sql = new StringBuffer("\n");
		sql.append("OPEN cursor_Deleted");
		sql.append("\n");
		sql.append("OPEN cursor_Inserted");
		sql.append("\n");

		return sql.toString();
	}

	private String fetchCursor_WITHOUT_SYNCSIGN() {
		// Same fetch pair as fetchCursor, but without @SYNCSIGN and without statement terminators.
		StringBuffer sql = new StringBuffer("\n");
		sql.append("fetch cursor_Deleted into ");
		for (int i = 0; i < primaryKey.length; i++) {

			sql
					.append(new StringBuilder("@").append(primaryKey[i])
							.toString());
			sql.append("_OLD");
			if (i != primaryKey.length - 1) {
				sql.append(",");
			}
		}
		sql.append("\n");
		sql.append("fetch cursor_Inserted into ");
		for (int i = 0; i < primaryKey.length; i++) {

			sql
					.append(new StringBuilder("@").append(primaryKey[i])
							.toString());
			sql.append("_NEW");
			if (i < primaryKey.length - 1) {
				sql.append(",");
			}
		}
		sql.append("\n");

		return sql.toString();
	}

	private String fetchCursor() {
		// For key {ID} this yields "fetch cursor_Deleted into @ID_OLD;" and "fetch cursor_Inserted
		// into @ID_NEW,@SYNCSIGN;". It is emitted once before the WHILE loop and again at the end
		// of each pass to advance both cursors.
		StringBuffer sql = new StringBuffer("\n");
		sql.append("fetch cursor_Deleted into ");
		for (int i = 0; i < primaryKey.length; i++) {
			sql
					.append(new StringBuilder("@").append(primaryKey[i])
							.toString());
			sql.append("_OLD");
			if (i != primaryKey.length - 1) {
				sql.append(",");
			} else {
				sql.append(";");
			}
		}
		sql.append("\n");

		sql.append("fetch cursor_Inserted into ");
		for (int i = 0; i < primaryKey.length; i++) {
			sql
					.append(new StringBuilder("@").append(primaryKey[i])
							.toString());
			sql.append("_NEW");
			sql.append(",");
		}
		sql.append("@SYNCSIGN;");
		sql.append("\n");

		return sql.toString();
	}

	private String closeCursor() {
		// Closing comes before deallocateCursor in the generated text; each of the two releases
		// both cursors opened by openCursor.
		StringBuffer sql = new StringBuffer("\n");
		sql.append("CLOSe cursor_Deleted");
		sql.append("\n");
		sql.append("CLOSe cursor_Inserted");
		sql.append("\n");

		return sql.toString();
	}

	private String deallocateCursor() {
		StringBuffer sql = new StringBuffer();
		sql.append("DEALLOCATE cursor_Deleted");
		sql.append("\n");
		sql.append("DEALLOCATE cursor_Inserted");
		sql.append("\n");
		return sql.toString();
	}

	/**
	 * 生成创建更新触发器的SQL语句
	 */
	protected String generateTriggerDefineSQL() {
		// Text order matters: variables and cursors are declared, then SYNCSIGN and the keys are
		// read, then the cursors are opened and fetched, and the loop runs while @@FETCH_STATUS is
		// 0.
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TRIGGER ");
		sql.append(triggerName);
		sql.append(getTabSize(1));
		sql.append("ON ");
		sql.append(srcTableName);
		sql.append(getTabSize(1));
		sql.append("FOR UPDATE");
		sql.append(getTabSize(1));
		sql.append("AS");
		sql.append(getTabSize(1));
		sql.append("DECLARE");
		sql.append(getTabSize(2));
		sql.append("@SYNCSIGN    INT,");
		sql.append(getTabSize(2));
		sql.append("@PKCHANGED   INT ");
		sql.append(getPrimaryKeyInDeclare());
		sql.append(getDeleteCursorInDeclare());
		sql.append(getInsertCursorInDeclare());
		sql.append(getTabSize(1));
		sql.append("BEGIN");
		sql.append(getTabSize(2));
		sql.append("SELECT @SYNCSIGN = INS.SYNCSIGN");
		sql.append(getTabSize(2));
		sql.append("FROM INSERTED INS;\n");
		sql.append(getPrimaryKeyInSelect());
		sql.append(getTabSize(2));
		sql.append(openCursor());
		sql.append(fetchCursor());
		sql.append(getTabSize(2));
		sql.append("WHILE @@FETCH_STATUS = 0\n");
		sql.append(getTabSize(3));
		sql.append("Begin\n");
		sql.append(getTabSize(4));
		// A NULL SYNCSIGN marks an ordinary update. The branch clears @X_NEW2 and sets @PKCHANGED
		// when any key differs. In that case it copies the new key into @X_NEW2 and rewrites
		// pending log rows, then inserts an OPERATETYPE 2 row.
		sql.append("IF @SYNCSIGN IS NULL");
		sql.append(getTabSize(4));
		sql.append("BEGIN");
		sql.append(getPrimaryKeyInSelectNEW2(0));
		sql.append("SELECT @PKCHANGED=0");
		sql.append(getTabSize(5));
		sql.append("IF ( ");
		sql.append(getPrimaryKeyInUpdate());
		sql.append(" )");
		sql.append(getTabSize(6));
		sql.append("BEGIN");
		sql.append(getTabSize(7));
		sql.append("SELECT @PKCHANGED=1");
		sql.append(getTabSize(6));
		sql.append("END");
		sql.append(getTabSize(5));
		sql.append("IF @PKCHANGED=1");
		sql.append(getTabSize(6));
		sql.append("BEGIN");
		sql.append(getPrimaryKeyInSelectNEW2(1));
		sql.append(getUpdateSql());

		sql.append(getTabSize(6));
		sql.append("END");
		sql.append(getTabSize(5));
		sql.append("INSERT INTO ");
		sql.append(getTempTableName(5)); // 插入到临时表中
		sql.append(" ( OPERATETYPE , OPERATESTATUS , ENTERTIME, SYNCTIMES , PKEYCHANGED ");
		sql.append(getPrimaryKeyValueInInsert());
		sql.append(" )");
		sql.append(getTabSize(5));
		// 修改、 未同步、 时间、 未同步过 、主键值是否改变
		sql.append("SELECT  2 , 0 , GETDATE(), 0 , @PKCHANGED ");
		sql.append(getPrimaryKeyValueInSelectForDEL());
		sql.append(getTabSize(5));
		sql.append(getTabSize(4));
		sql.append("END");
		sql.append(getTabSize(3));
		// SYNCSIGN values 1, 2 or 3 log nothing; instead the source row matched by the @X_NEW key
		// values is reset to SYNCSIGN NULL.
		sql.append("ELSE IF @SYNCSIGN=1 OR @SYNCSIGN=2 OR @SYNCSIGN=3");
		sql.append(getTabSize(4));
		sql.append("BEGIN");
		sql.append(getTabSize(5));
		sql.append("UPDATE ");
		sql.append(srcTableName);
		sql.append(getTabSize(5));
		sql.append("SET SYNCSIGN=NULL ");
		sql.append(getTabSize(5));
		sql.append("WHERE ");
		sql.append(getPrimaryKeyInWhere());
		sql.append(getTabSize(4));
		sql.append("END");
		// Fetching again at the end of the loop body advances both cursors, so @@FETCH_STATUS can
		// end the loop.
		sql.append(fetchCursor());
		sql.append(getTabSize(3));
		sql.append("END");
		sql.append(getTabSize(2));
		sql.append(closeCursor());
		sql.append(getTabSize(2));
		sql.append(deallocateCursor());
		sql.append(getTabSize(2));
		sql.append("END");

		return sql.toString();
	}

	/**
	 * 生成Oracle触发器的SQL语句
	 */
	@Override
	protected String generateTriggerDefineSQL_WITHOUT_SYNCSIGN() {
		// Fires once per updated row. Trigger and table names are schema-qualified only when
		// srcTableSchemaName is non-empty; otherwise bare names are used.
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE OR REPLACE TRIGGER ");

		if (srcTableSchemaName == null || srcTableSchemaName.length() == 0) {
			sql.append(triggerName);
		} else {
			sql.append(srcTableSchemaName).append(".").append(triggerName);
		}

		sql.append(getTabSize(1));
		sql.append(" AFTER UPDATE ON ");
		if (srcTableSchemaName == null || srcTableSchemaName.length() == 0) {
			sql.append(srcTableName);
		} else {
			sql.append(srcTableSchemaName).append(".").append(srcTableName);
		}

		sql.append(getTabSize(1));
		sql.append("FOR EACH ROW");
		sql.append(getTabSize(1));
		sql.append("DECLARE");
		sql.append(getTabSize(2));
		sql.append("PKCHANGED  INT;");

		sql.append(getTabSize(2));
		sql.append("v_temp INT;");

		sql.append(getTabSize(1));
		sql.append("BEGIN");

		sql.append(getTabSize(1));
		// The exclusive lock makes concurrent updating sessions wait, so two of them cannot read
		// the same MAX(OPERATEID) and log the same id. Oracle holds the lock until the transaction
		// ends.
		sql.append("LOCK TABLE ").append(getTempTableName(2)).append(" IN EXCLUSIVE MODE;");
		sql.append(getTabSize(1));
		sql.append("SELECT MAX(OPERATEID) INTO v_temp FROM ").append(
				getTempTableName(2)).append(";");
		sql.append(getTabSize(1));
		// An empty log table gives v_temp NULL, so numbering starts at 1; otherwise a maximum of
		// 41, for example, makes this row 42.
		sql.append("IF(v_temp is null) THEN");
		sql.append(getTabSize(2));
		sql.append("v_temp:=1;");
		sql.append(getTabSize(1));
		sql.append("ELSE");
		sql.append(getTabSize(2));
		sql.append("v_temp:=v_temp+1;");
		sql.append(getTabSize(1));
		sql.append("END IF;");

		// PKCHANGED becomes 1 when any key's new value differs from its old one, else 0. A key
		// moving to or from NULL compares as unknown and takes the ELSE branch.
		sql.append(getTabSize(1));
		sql.append("if (").append(getPrimaryKeyInUpdate()).append(")")
				.append(" then ");
		sql.append(getTabSize(2));
		sql.append("PKCHANGED := 1 ;");
		sql.append(getTabSize(1));
		sql.append("ELSE");
		sql.append(getTabSize(2));
		sql.append("PKCHANGED := 0 ;");
		sql.append(getTabSize(1));
		sql.append("end if;");

		sql.append(getTabSize(1));
		sql.append("INSERT INTO ");
		sql.append(getTempTableName(2)); // 插入到临时表中
		sql
				.append(" ( OPERATEID, OPERATETYPE , OPERATESTATUS , ENTERTIME, SYNCTIMES , PKEYCHANGED ");
		sql.append(getPrimaryKeyValueInInsert());
		sql.append(" ) ");
		sql.append(getTabSize(1));
		// 操作ID、 修改、 未同步、 时间、 未同步过 、主键值是否改变
		sql.append("VALUES(  v_temp, 'U' , 0 , sysdate, 0 , PKCHANGED  ");
		sql.append(getPrimaryKeyValues());

		sql.append(getTabSize(1));
		sql.append(");");
		sql.append("\n");

		sql.append("END;");

		return sql.toString();
	}

	protected String getPrimaryKeyValues() {
		// For keys {ID, CODE} this returns " ,:old.ID ,:new.ID,:old.CODE ,:new.CODE", lining up
		// with the ID_OLD, ID_NEW, CODE_OLD, CODE_NEW columns. A null key array returns only
		// whitespace, so VALUES ends at PKCHANGED.
		StringBuffer sql = new StringBuffer(" ");

		if (primaryKey == null) {
			return " \n ";
		}
		for (int i = 0; i < primaryKey.length; i++) {
			String pkName = primaryKey[i].toString();
			sql.append(",");
			sql.append(":old.").append(pkName);
			sql.append(" ,");
			sql.append(":new.").append(pkName);

		}

		return sql.toString();

	}

	private Object getUpdateSql() {

		if (primaryKey == null) {
			return " \n ";
		}

		StringBuffer sql = new StringBuffer(" UPDATE ");
		sql.append(getTempTableName(5));
		sql.append(" SET ");
		for (int i = 0; i < primaryKey.length; i++) {
			String pkName = primaryKey[i].toString();
			sql.append(new StringBuilder(pkName).append("_OLD").toString());
			sql.append(" = ");
			sql.append("@");
			sql.append(pkName);
			sql.append("_NEW2 ");
			if (i != primaryKey.length - 1) {
				sql.append(",");
			}
		}

		sql.append(" WHERE ");

		for (int i = 0; i < primaryKey.length; i++) {
			String pkName = primaryKey[i].toString();
			sql.append(new StringBuilder(pkName).append("_OLD").toString());
			sql.append(" = ");
			sql.append("@");
			sql.append(new StringBuilder(pkName).append("_OLD").toString());
			if (i != primaryKey.length - 1) {
				sql.append(" AND ");
			}
		}

		sql.append(" AND OPERATETYPE =1");
		return sql.toString();
	}
}
