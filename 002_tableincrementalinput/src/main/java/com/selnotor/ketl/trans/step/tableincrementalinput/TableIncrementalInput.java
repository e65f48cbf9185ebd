/*
 * Streams the rows of an incremental change query into a Kettle transformation and records how far
 * it got. init connects and can optionally create the shadow table, grant access on it and install
 * insert, update and delete triggers on the source. processRow opens the query once, then emits
 * rows one behind a look-ahead row and remembers each emitted row's OPERATEID. When the rows run
 * out, that id is written back either as finished or as a sync-times update, depending on whether
 * the transformation had errors. run drives processRow until it returns false and then always
 * disposes of the query and the connection.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class TableIncrementalInput extends BaseStep implements StepInterface {
	public static final int MAX_SYNC_NUMBER = 10;
	// 通过查询与捕捉差异将需要同步的数据块多次的限定条数
	private static final long RESTRICT_MAX_LINE = 10;
	public static final int BIT_NUMBER_FOR_SYNC_TIMES = 3;
	
	
	/**
	 * Matched against database plugin ids; the switches below act only on ORACLE and MYSQL.
	 */
	public static final String DATABASE_TYPE_MSSQL = "MSSQL";
	public static final String DATABASE_TYPE_MYSQL = "MYSQL";
	public static final String DATABASE_TYPE_ORACLE = "ORACLE";
	public static final String DATABASE_TYPE_KINGBASE = "KINGBASEES";

	/**
	 * Both are set in init from its arguments and read by every other method, so init must run
	 * first.
	 */
	private TableIncrementalInputMeta meta;
	private TableIncrementalInputData data;

	public TableIncrementalInput(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			TransMeta transMeta, Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi)
			throws KettleException {
		// The first call opens the query, which already reads the current row and one look-ahead
		// row; later calls only fetch a new look-ahead row.
		if (first) {
			first = false;
			// Here we read from the main table
			boolean success = doQuery(null);
			if (!success) {
				return false;
			}
		} else {
			// Once thisrow is null the result set is exhausted, so no further fetch is made.
			if (data.thisrow != null) {
				/* we actually fetch a row from the resultSet one row ahead, on the next iteration 'thisrow' is pushed to the next steps...
				 * If there are no more rows, nextrow is null and we stop this step.
				 */
				data.nextrow = data.db.getRow(data.rs);
				if (data.nextrow != null)
					linesInput++;
			}
		}

		// This is looked up on every call; a query without an OPERATEID column gives -1 here, and
		// the array access below then throws, which run catches as an error.
		final int opIdx = data.rowMeta.indexOfValue("OPERATEID");

		if (log.isBasic()) {
			logBasic("Operate ID Index=" + opIdx);
		}

		if (data.thisrow == null) // Stop processing if the table data is empty, this prevents a invalid operation id to be stored in the database
		{
			setOutputDone(); // signal end to receiver(s)

			// Without errors the status of the last finished operation is updated, otherwise its sync times are updated
			if (getTrans().getErrors() <= 0) {
				if (data.finishedOperationID > 0) {
					data.db.execStatement(meta.getUpdateStatusSql(data.finishedOperationID));
				}
			} else {
				data.db.execStatement(meta.getUpdateSyncTimesSql(data.finishedOperationID));
			}
			
			return false; // end of data or error.
		}

		// We always give the Data[] object to the next steps, in this case, only 1
		putRow(data.rowMeta, data.thisrow); // fill the rowset(s). (wait for empty)

		// The column value must parse as an integer; the id of the last emitted row is the one
		// used at end of data.
		data.finishedOperationID = new Integer(data.thisrow[opIdx].toString());
		// The look-ahead row moves into place, and the next call fetches a new nextrow.
		data.thisrow = data.nextrow;

		if ((linesInput > 0) && (linesInput % 50000 == 0)) {
			logBasic("linenr " + linesInput);
		}
		
		// linesInput includes the look-ahead row. With at least eleven rows and a non-release
		// version, the first call leaves it at 2 and each later call adds 1, so call 10 reaches 11
		// and stops after 10 rows have been emitted. Returning here skips the end-of-data status
		// update above.
		if(linesInput > RESTRICT_MAX_LINE && !meta.getVersionName().equals(TableIncrementalInputMeta.VERSION_RELEASE)) {
			return false;
		}
		
		return true;
	}

	private void closePreviousQuery() throws KettleDatabaseException {
		// Close the previous SQL statement
		data.db.closeQuery(data.rs);
	}

	/**
	 * Execute the query.
	 * 
	 * @param parameters
	 *            parameters of the query, not used
	 * @return true if query was executed successfully.
	 * @throws KettleDatabaseException
	 */
	private boolean doQuery(RowMeta parameters) throws KettleDatabaseException {
		boolean success = true;

		String sql = null;
		// A null or blank custom SQL falls back to the generated query SQL.
		if (this.meta.getSql() == null || this.meta.getSql().trim().length() == 0) {
			sql = this.meta.getQuerySQL();
		} else {
			sql = this.meta.getSql();
		}
		
		data.rs = data.db.openQuery(sql); // parameters == null

		// Without a result set the whole transformation is stopped, and processRow returns false
		// at once.
		if (data.rs == null) {
			logError("Couldn't open Query [" + sql + "]");
			setErrors(1);
			stopAll();
			success = false;

			return success;
		}

		// We don't support lazy conversion here
		data.rowMeta = data.db.getReturnRowMeta();
		if (data.rowMeta != null) {
			for (ValueMetaInterface valueMeta : data.rowMeta.getValueMetaList()) {
				valueMeta.setOrigin(getStepname());
			}
		}

		// Get the first row, all others are ahead of it...
		data.thisrow = data.db.getRow(data.rs);
		// After this, linesInput is 2 when the table has at least two rows, 1 when it has one row,
		// and 0 when it has none.
		if (data.thisrow != null) {
			linesInput++;
			// Look ahead
			data.nextrow = data.db.getRow(data.rs);
			if (data.nextrow != null)
				linesInput++;
		}

		return success;
	}

	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		logBasic("Finished reading query, closing connection.");

		// A failure while closing the result set is logged and stops the transformation, but the
		// disconnect below still runs.
		try {
			closePreviousQuery();
		} catch (KettleException e) {
			logError("Unexpected error closing query : " + e.toString());
			setErrors(1);
			stopAll();
		}

		data.db.disconnect();

		super.dispose(smi, sdi);
	}

	/** Stop the running query */
	public void stopRunning() {
		// The query is cancelled only when init has created the database object.
		try {
			if (data.db != null)
				data.db.cancelQuery();
		} catch (KettleDatabaseException e) {
		} // ignore this, probably harmless.
	}

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		this.meta = (TableIncrementalInputMeta) smi;
		this.data = (TableIncrementalInputData) sdi;

		// The connection is opened only after the base init succeeds. Any failure in connect or in
		// the setup calls is logged, sets one error, stops the transformation and makes init
		// return false.
		if (super.init(smi, sdi)) {
			data.db = new Database(BaseStepMeta.loggingObject, meta.getDatabaseMeta());
			try {
				data.db.connect();
				if ("Sybase".equals(meta.getDatabaseMeta().getPluginId())) {
					data.db.setCommit(100); // needed for performance on Sybase
				}
				if (log.isDetailed()) {
					logDetailed("Connected to database...");
				}

				// The shadow table is created before the grant, which names it, and before the
				// triggers are installed.
				if (meta.isCreateShadowTableAtRuntime()) {
					// 如果影子表不存在就创建之
					this.createShadowTable(this.meta, this.data);
				}
				
				if( this.meta.isGrantAtRuntime() ) {
					this.grant();
				}

				// 在源表上开启变化捕获
				if (meta.isCreateTriggerAtRuntime()) {
					this.createTrigger(this.meta, this.data);
				}
				
				return true;
			} catch (KettleException e) {
				logError("An error occurred, processing will be stopped: " + e.getMessage());
				setErrors(1);
				stopAll();
			} catch (Exception e) {
				logError("An error occurred, processing will be stopped: " + e.getMessage());
				setErrors(1);
				stopAll();
			}
		}
		return false;
	}
	
	
	/**
	 * Only an Oracle grant connection does anything; any other plugin id is a no-op. It opens a
	 * separate connection from the grant database metadata and grants SELECT, UPDATE, INSERT and
	 * DELETE on the quoted shadow table to the configured schema name, or to the main connection's
	 * user when none is set, then disconnects in every case.
	 */
	private void grant() throws KettleDatabaseException {
		String type = this.meta.getGrantDatabaseMeta().getPluginId();
		String sql;

		switch (type) {
		case DATABASE_TYPE_ORACLE:
			Database oracleDb = new Database(BaseStepMeta.loggingObject, this.meta.getGrantDatabaseMeta());
			oracleDb.connect();
			String sourceUsername = this.meta.getSchemaName() == null ? data.db.getDatabaseMeta().getUsername() : this.meta.getSchemaName();
			sql = "GRANT SELECT,UPDATE,INSERT,DELETE ON " + this.meta.getGrantDatabaseMeta().getQuotedSchemaTableCombination(this.meta.getShadowTableSchemaName(), this.meta.getShadowTableName()) + " TO "
					+ sourceUsername;
			try {
				oracleDb.execStatement(sql);
			} finally {
				oracleDb.disconnect();
			}
			break;
		default:
			break;
		}
	}

	private void createShadowTable(TableIncrementalInputMeta meta, TableIncrementalInputData data) throws KettleDatabaseException, KettleStepException, Exception {
		// The create script runs only when the combined shadow table name is not found on the main
		// connection.
		if (!data.db.checkTableExists(meta.getCombinedShadowTableName())) {
			SQLExecutor sqlExecutor = new SQLExecutor(data.db.getDatabaseMeta(), meta.getCreateShadowTableSQL(), log);
			String result = sqlExecutor.run();

			if (log.isBasic()) {
				logBasic(result);
			}
		}
	}

	private void createTrigger(TableIncrementalInputMeta meta, TableIncrementalInputData data) throws KettleDatabaseException, KettleStepException, Exception {
		// A configured single trigger script is run as it stands; otherwise each of the insert,
		// update and delete triggers is created on its own, and only when checkProceduresExists
		// does not find it.
		if (meta.getCreateTriggerSQL() != null) {
			SQLExecutor sqlExecutor = new SQLExecutor(data.db.getDatabaseMeta(), meta.getCreateTriggerSQL(), log);
			String result = sqlExecutor.run();

			// A result containing "multiple triggers" is not logged.
			if (result.indexOf("multiple triggers") == -1) {
				if (log.isBasic()) {
					logBasic(result);
				}
			}
		} else {
			if (!this.checkProceduresExists(this.meta.getSchemaName(), meta.getInsertTriggerName(), data.db)) {
				SQLExecutor sqlExecutor = new SQLExecutor(data.db.getDatabaseMeta(), meta.getInsertTriggerDef() + "\n~", log);
				String result = sqlExecutor.run();

				if (result.indexOf("multiple triggers") == -1) {
					if (log.isBasic()) {
						logBasic(result);
					}
				}
			}

			if (!this.checkProceduresExists(this.meta.getSchemaName(), meta.getUpdateTriggerName(), data.db)) {
				SQLExecutor sqlExecutor = new SQLExecutor(data.db.getDatabaseMeta(), meta.getUpdateTriggerDef() + "\n~", log);
				String result = sqlExecutor.run();

				if (result.indexOf("multiple triggers") == -1) {
					if (log.isBasic()) {
						logBasic(result);
					}
				}
			}

			if (!this.checkProceduresExists(this.meta.getSchemaName(), meta.getDeleteTriggerName(), data.db)) {
				SQLExecutor sqlExecutor = new SQLExecutor(data.db.getDatabaseMeta(), meta.getDeleteTriggerDef() + "\n~", log);
				String result = sqlExecutor.run();

				if (result.indexOf("multiple triggers") == -1) {
					if (log.isBasic()) {
						logBasic(result);
					}
				}
			}
		}
	}

	@Override
	public void run() {
		try {
			logBasic("Starting to run...");
			// The loop ends when the step is stopped or when processRow reports end of data or the
			// row limit; the finally block then always closes the query and the connection.
			while (!isStopped() && processRow(meta, data))
				;
		} catch (Exception e) {
			logError("Unexpected error : " + e.toString());
			logError(Const.getStackTracker(e));
			setErrors(1);
			stopAll();
		} finally {
			dispose(meta, data);
			logSummary();
			markStop();
		}
	}
	
	
	/**
	 * 
	 * <code>checkProceduresExists</code> 通过检查是否存在与增量标识相关的同步存储过程来看是否进行初始化
	 * 
	 * @param schemaName
	 * @param procedureName
	 * @param db
	 * @return true if the procedure or trigger exists
	 * @throws KettleDatabaseException
	 */
	public boolean checkProceduresExists(String schemaName, String procedureName, Database db) throws KettleDatabaseException {
		ResultSet rs = null;
		Statement stmt = null;
		
		boolean result = false;
		String sql;
		
 		try {
			// The branch is chosen by the main connection's plugin id. Any other type reports
			// false, so createTrigger then runs every trigger definition.
			switch (meta.getDatabaseMeta().getPluginId()) {
 			// 查询存储过程是否存在
 			case DATABASE_TYPE_ORACLE:
				Connection conn = db.getConnection();
				
				try{
					// JDBC metadata is searched by schema and procedure name; a null catalog
					// leaves the catalog out of the match.
					rs = conn.getMetaData().getProcedures(null, schemaName, procedureName);
					if (rs != null && rs.next()) {  
						result = true;                  
					}
				} finally {
					try {
		                if(rs!=null)rs.close();
		            } catch (SQLException e) {
		                e.printStackTrace();
		            }
				}
				break;
				
				// 查询触发器是否存在
			case DATABASE_TYPE_MYSQL:
				String tempSchemaName;
				
				// The information_schema trigger table is searched, and the schema defaults to the
				// connection's database name when none is given.
				if(schemaName != null) {
					tempSchemaName = schemaName;
				} else {
					tempSchemaName = meta.getDatabaseMeta().getDatabaseName();
				}
				sql = " SELECT * FROM information_schema.TRIGGERS T WHERE TRIGGER_SCHEMA=? AND TRIGGER_NAME = ?";
				
				PreparedStatement pstmt = data.db.getConnection().prepareStatement(sql);
				stmt = pstmt;
				pstmt.setString(1, tempSchemaName);
				pstmt.setString(2, procedureName);
				rs = pstmt.executeQuery();
				if (rs != null && rs.next()) {  
					result = true;                  
				}
				break;

			default:
				break;
			}
		} catch (Exception e) {
			log.logError(toString(), Const.getStackTracker(e));
			throw new KettleDatabaseException("Unable to determine if trigger exists [" + procedureName + "]", e);
		} finally {
			if (stmt != null) try { stmt.close(); } catch (SQLException ignore) {
				;
			}
			if (rs != null) try { rs.close(); } catch (SQLException ignore) {
				;
			}
	    }

		return result;
	}
}
