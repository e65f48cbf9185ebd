/*
 * Builds the metadata for a Kettle input step that reads change rows from a shadow table that
 * triggers fill, and produces the SQL dialect pieces for that step. The stored settings are the
 * connections, source and shadow table names, key fields, reference-table joins, runtime flags and
 * retry mode. They are loaded and saved through XML (readData/getXML) or a repository
 * (readRep/saveRep). Query builders (getSelectSQL, getQuerySQL) and the status/counter update
 * builders all extract this instance's slice of the packed OPERATESTATUS and SYNCTIMES columns
 * through getStatusFunction and getSyncTimeFunction. Shadow-table DDL and trigger definitions are
 * derived from live column types read over the main connection, so databaseMeta, identity,
 * schemaName, tableName and fieldName must be set before any of those methods is called.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput;

import com.selnotor.ketl.trans.step.tableincrementalinput.trigger.TriggerFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.SQLStatement;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.shared.SharedObjectInterface;
import org.pentaho.di.trans.DatabaseImpact;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.steps.tableoutput.TableOutputMeta;
import org.w3c.dom.Node;

/**
 * Step metadata that the step, its dialog and its data object are created from (getStep,
 * getDialog, getStepData). The query and update builders read the same fields, so one instance
 * fully describes one configured step.
 */
public class TableIncrementalInputMeta extends BaseStepMeta implements
		StepMetaInterface {
	/**
	 * Bundle class handed to BaseMessages in getSQLStatements, so the "TableOutputMeta.Error.*"
	 * keys are resolved against TableOutputMeta's message bundle.
	 */
	private static Class<?> PKG = TableOutputMeta.class;
	
	public static final String SHADOW_TABLE_SUFFIX = "_SYNC";
	/**
	 * Counter ceiling used by the update builders, while getQuerySQL uses
	 * RETRY_MODE_AFTER_MAX_TRY_TIME; both are 5, and keeping them equal makes the rows that are
	 * updated match the rows that were selected.
	 */
	public static final int MAX_TRY_TIMES = 5;
	/**
	 * Threshold in getQuerySQL: with RETRY_NONE only rows whose counter is below it are read, and
	 * with RETRY_MODE_INTERVAL rows at or above it are read again only on its multiples.
	 */
	public static final int RETRY_MODE_AFTER_MAX_TRY_TIME = 5;

	/**
	 * Main connection; its plugin id ("MSSQL", "MYSQL", "ORACLE" or another) chooses the SQL
	 * dialect in every builder below, and every builder dereferences it, so it must be non-null
	 * before they run.
	 */
	private DatabaseMeta databaseMeta;
	/**
	 * Separate connection used only when grantAtRuntime is set; it is persisted under
	 * "grant_connection" but is not returned by getUsedDatabaseConnections.
	 */
	private DatabaseMeta grantDatabaseMeta;
	/**
	 * Key columns of the source table; each name N maps to shadow columns N_OLD and N_NEW and to
	 * the join condition B.N = A.N_NEW.
	 */
	private String fieldName[];
	private String sql;
	/**
	 * The four reference arrays are parallel and indexed together: entry i joins
	 * B.referenceFieldName[i] to referenceTableFieldName[i] of
	 * referenceTableSchemaName[i].referenceTableName[i]. allocate gives them equal lengths.
	 */
	private String referenceTableFieldName[];
	private String referenceTableSchemaName[];
	private String referenceTableName[];
	private String referenceFieldName[];
	/**
	 * Numeric string naming this machine's slot: bit identity in OPERATESTATUS and bits identity*3
	 * to identity*3+2 in SYNCTIMES. It is parsed with new Integer or new Double, so a non-numeric
	 * value throws NumberFormatException inside the builders.
	 */
	private String identity;
	private String tableName;
	private String schemaName;
	
	private String shadowTableSchemaName; //影子表模式
	private String shadowTableName; //影子表名
	private String createTriggerSQL;
	private String createShadowTableSQL;

	/**
	 * These defaults last only until readData or readRep runs. readData sets each flag from a "Y"
	 * tag, so a missing tag leaves the flag false.
	 */
	private boolean createShadowTableAtRuntime = true; //默认运行时创建影子表
	private boolean createTriggerAtRuntime = true; //默认运行时创建插触发
	private boolean grantAtRuntime = false;


	public static String VERSION_RESTRICTED = "Debug 1.0.8";
	public static String VERSION_RELEASE = "1.0.8";
	private String versionName = VERSION_RESTRICTED;// 版本号
	
	/**
	 * Either RETRY_NONE (1) or RETRY_MODE_INTERVAL (2). Any other value makes getQuerySQL add no
	 * WHERE clause and makes both update builders return null.
	 */
	private int retryMode = RETRY_NONE;

	private static int RETRY_NONE = 1;
	private static int RETRY_MODE_INTERVAL = 2;
	

	
	private Date lastOperateTime = null;
	
	public DatabaseMeta getDatabaseMeta() {
		return databaseMeta;
	}

	public void setDatabaseMeta(DatabaseMeta database) {
		this.databaseMeta = database;
	}
	

	/**
	 * Returns getSelectSQL plus a filter for rows whose status bit for this identity is still 0,
	 * ordered by OPERATEID. The caller can therefore treat the largest OPERATEID it has processed
	 * as the bound for getUpdateStatusSql and getUpdateSyncTimesSql.
	 */
	public String getQuerySQL() {

		StringBuffer whereSQL = new StringBuffer();
		// RETRY_NONE reads a row only while this identity's counter is under 5. For example, a row
		// retried 5 times is no longer returned.
		if (this.retryMode == RETRY_NONE) {
			whereSQL.append(" WHERE ");
			whereSQL.append(getStatusFunction("A.OPERATESTATUS"));
			whereSQL.append(" = 0");
			whereSQL.append(" AND " + this.getSyncTimeFunction("SYNCTIMES")
					+ " <  " + RETRY_MODE_AFTER_MAX_TRY_TIME);
		} else if (this.retryMode == RETRY_MODE_INTERVAL) {
			//重试次数达到上限后，只在次数为5的倍数时再取
			whereSQL.append(" WHERE ");
			// Interval mode also reads rows whose counter has reached 5 when the counter is a
			// multiple of 5. Counters 5 and 10 qualify, while 6 through 9 are skipped.
			whereSQL.append(getStatusFunction("A.OPERATESTATUS"));
			whereSQL.append(" = 0");
			whereSQL.append(" AND (" + this.getSyncTimeFunction("SYNCTIMES")
					+ "<  " + RETRY_MODE_AFTER_MAX_TRY_TIME);
			whereSQL.append(" OR ");
			whereSQL.append(" ( " + this.getSyncTimeFunction("SYNCTIMES") + " >= " + RETRY_MODE_AFTER_MAX_TRY_TIME);
			whereSQL.append(" AND " + this.getSyncTimeFunction("SYNCTIMES") + " % " + RETRY_MODE_AFTER_MAX_TRY_TIME
					+ " =0 ))");
		}
		// The ORDER BY matters because the update builders mark everything up to a given
		// OPERATEID, which only matches the read rows when they come in ascending order.
		return this.getSelectSQL() + whereSQL.toString()
				+ " ORDER BY A.OPERATEID";
	}
	/**
	 * Wraps a column expression so that it yields this identity's single status bit as 0 or 1,
	 * which the callers compare with "= 0".
	 */
	public String getStatusFunction(String fieldName){
		String functionName = null;
		StringBuilder functionString = new StringBuilder();
		
		switch (this.getDatabaseMeta().getPluginId()) {
		// With identity "3" this yields " (A.OPERATESTATUS / POWER(2, 3)) % 2". A status of 8
		// gives 8 / 8 = 1 and 1 % 2 = 1, so bit 3 is set and the row counts as done for this
		// identity.
		case "MSSQL":
			//取本机 identity 对应的那一位
			functionName = " (" + fieldName + " / POWER(2, " + new Integer(this.identity).intValue() + ")) % 2";
			break;
		case "MYSQL":
			//状态字段转为二进制并左补零到10位，取本机 identity 对应的那一位
			int leftOrder = 10 - new Integer(this.identity).intValue();
			// With identity "3", leftOrder is 7. Position 7 of the 10-character binary string is
			// bit 3 counted from the right, the same bit MSSQL extracts. Identities 0 to 9 map to
			// positions 10 down to 1.
			functionString.append(" SUBSTRING");
			functionString.append("(");
			functionString.append("LPAD(CONV(");
			functionString.append(fieldName);
			functionString.append(" ,10,2),");
			functionString.append(10);
			functionString.append(",'0'),");
			functionString.append(leftOrder);
			functionString.append(",1)");
			functionName = functionString.toString();
			break;
		// Oracle and unknown plugins get the column unchanged, so their "= 0" tests compare the
		// whole status value rather than one bit.
		case "ORACLE":
		default:
			functionName = fieldName;
			break;
		}
		return functionName;
		
	}
	/**
	 * Wraps a column expression so that it yields this identity's 3-bit retry counter (0 to 7) as
	 * a decimal number, which the callers compare with the retry limits.
	 */
	public String getSyncTimeFunction(String fieldName){
		String functionName = null;
		StringBuilder functionString = new StringBuilder();
		
		switch (this.getDatabaseMeta().getPluginId()) {
		// With identity "2" this yields " (SYNCTIMES / POWER(2, 6)) % 8", which reads bits 6 to 8.
		// A value of 192 gives 192 / 64 = 3, and 3 % 8 = 3 retries.
		case "MSSQL":
			//每台机器占3位，取本机 identity 对应的3位
			functionName = " (" + fieldName + " / POWER(2, " + new Integer(this.identity).intValue() * 3 + ")) % 8";
			break;
		case "MYSQL":
			//同步次数字段转为二进制并左补零到30位，每台机器占3位，
			//取本机 identity 对应的3位再转回十进制
			int leftOrder = 10 - new Integer(this.identity).intValue();
			functionString.append(" CONV");
			functionString.append("(");
			
			functionString.append("SUBSTRING");
			functionString.append("(");
			functionString.append("LPAD(CONV(");
			functionString.append(fieldName);
			functionString.append(" ,10,2),");
			functionString.append(30);
			functionString.append(",'0'),");
			// With identity "2", leftOrder is 8 and the start is 8*3-2 = 22. Positions 22 to 24 of
			// the 30-character string are bits 8 down to 6, which matches the MSSQL case. Identity
			// 0 starts at 28 and reads bits 2 to 0.
			functionString.append(leftOrder * 3 - 2);
			functionString.append(",");
			functionString.append(3);
			functionString.append(")");
			
			// The outer CONV turns the 3 extracted binary digits back into decimal. For example,
			// "011" becomes 3.
			functionString.append(",2,10)");
			functionName = functionString.toString();
			break;
		// As in getStatusFunction, Oracle and unknown plugins use the raw column as the counter.
		case "ORACLE":
		default:
			functionName = fieldName;
			break;
		}
		return functionName;
		
	
	}
	/**
	 * Only MSSQL gets GETDATE(); every other plugin, including Oracle, gets now(), which is why
	 * the Oracle branches in the update builders write sysdate themselves.
	 */
	private String getNowFunction() {
		return "MSSQL".equals(this.getDatabaseMeta().getPluginId()) ? "GETDATE()" : "now()";
	}

	/**
	 * Builds the unfiltered query that joins shadow rows A to the source table B and to the
	 * reference tables C0..Cn. getFields uses it to discover the row layout and getQuerySQL adds
	 * the filter.
	 */
	public String getSelectSQL(){
		StringBuffer querySQL = new StringBuffer();

		querySQL.append("SELECT ");
		querySQL.append(" A.OPERATEID,");
		querySQL.append(" A.OPERATETYPE,");
		querySQL.append(" A.PKEYCHANGED,");

		// The per-key _NEW and _OLD columns come right after the three bookkeeping columns, so
		// readers of the row find them at fixed positions before B.*.
		for (int i = 0; i < this.getFieldName().length; i++) {

			querySQL.append(" A." + this.getFieldName()[i] + "_NEW,");
			querySQL.append(" A." + this.getFieldName()[i] + "_OLD,");

		}

		// Each column entry ends with a comma. The last one is removed afterwards, so the list
		// stays valid whether or not C aliases follow.
		querySQL.append("B.* ,");

		// The count of C aliases comes from getReferenceTableNum, which groups consecutive
		// identical schema/table pairs the same way as the join loop below. This keeps C0..Cn in
		// the column list equal to the aliases the joins define.
		if (this.getReferenceFieldName() != null
				&& this.getReferenceFieldName().length > 0) {
			for (int i = 0; i < this.getReferenceTableNum(); i++) {
				querySQL.append(" C").append(i).append(".* ,");
			}
		}
		// Removes the trailing comma. For key ["ID"] and one reference table the list ends "B.* ,
		// C0.* " before " FROM".
		querySQL.deleteCharAt(querySQL.length() - 1);
		querySQL.append(" FROM ");
		querySQL.append(this.getCombinedShadowTableName() + " A");

		// LEFT JOIN keeps shadow rows whose source row no longer exists, such as deletes, with B
		// columns as NULL. The join uses the _NEW key values.
		querySQL.append(" LEFT JOIN ");
		querySQL.append(this.getDatabaseMeta().getQuotedSchemaTableCombination(this.getSchemaName(), this.getTableName()) + " B");
		querySQL.append(" ON ");

		// With keys ["K1","K2"] this writes "B.K1 = A.K1_NEW AND B.K2 = A.K2_NEW".
		for (int i = 0; i < this.getFieldName().length; i++) {
			querySQL.append("B." + this.getFieldName()[i]);
			querySQL.append(" = ");
			querySQL.append("A." + this.getFieldName()[i] + "_NEW");
			if (i < this.getFieldName().length - 1) {
				querySQL.append(" AND ");
			}
		}

		// References are read in order. A new INNER JOIN starts only when the schema/table pair
		// differs from the previous entry; otherwise the condition is appended with AND to the
		// current join.
		if (this.getReferenceFieldName() != null
				&& this.getReferenceFieldName().length > 0) {

			String prevSchemaName = null;
			String prevTableName = null;
			
			String currentSchemaName=null;
			String currentTableName=null;
			
			// Starts at -1 so that the first table seen becomes C0. For entries
			// (S,T1,f1),(S,T1,f2),(S,T2,f3), this produces C0 with two conditions and C1 with one.
			int tableCount = -1;

			for (int i = 0; i < this.getReferenceFieldName().length; i++) {
				currentSchemaName = this.getReferenceTableSchemaName()[i];
				currentTableName = this.getReferenceTableName()[i];

				// Objects.equals lets null schema or table names compare without throwing.
				if(Objects.equals(prevSchemaName, currentSchemaName) && Objects.equals(prevTableName, currentTableName)){
					querySQL.append(" AND ");
				}else{
					tableCount++;
					querySQL.append(" INNER JOIN ");
					querySQL.append(currentSchemaName).append(".").append(currentTableName);
					querySQL.append(" AS C" + tableCount);
					querySQL.append(" ON ");
				}
						 
			
				// The condition always uses the current tableCount, so it attaches to the alias
				// that was just opened or to the one still open from the previous entry.
				querySQL.append("B" + "." + this.getReferenceFieldName()[i]);
				querySQL.append("=");
				querySQL.append("C" + tableCount + "."
						+ this.getReferenceTableFieldName()[i]);

				prevSchemaName = currentSchemaName;
				prevTableName = currentTableName;
			}

		}

		return querySQL.toString();
	}

	/**
	 * Kettle entry point for loading from a transformation XML; counters are not used and all work
	 * is done in readData.
	 */
	public void loadXML(Node stepnode, List<DatabaseMeta> databases,
			Map<String, Counter> counters) throws KettleXMLException {
		readData(stepnode, databases);
	}

	/**
	 * Returns super.clone() unchanged; the arrays and DatabaseMeta references are not re-allocated
	 * here.
	 */
	public Object clone() {
		TableIncrementalInputMeta retval = (TableIncrementalInputMeta) super
				.clone();
		return retval;
	}

	/**
	 * Restores every setting from the step XML node. Any failure, including a non-numeric
	 * retry_mode, is wrapped in a single KettleXMLException.
	 */
	private void readData(Node stepnode,
			List<? extends SharedObjectInterface> databases)
			throws KettleXMLException {
		try {
			databaseMeta = DatabaseMeta.findDatabase(databases,
					XMLHandler.getTagValue(stepnode, "connection"));
			identity = XMLHandler.getTagValue(stepnode, "identity");
			schemaName = XMLHandler.getTagValue(stepnode, "schema_name");
			tableName = XMLHandler.getTagValue(stepnode, "table_name");
			shadowTableSchemaName = XMLHandler.getTagValue(stepnode,
					"shadow_table_schema_name");

			shadowTableName = XMLHandler.getTagValue(stepnode,
					"shadow_table_name");

			Node fields = XMLHandler.getSubNode(stepnode, "key_field"); //$NON-NLS-1
			Node referenceFields = XMLHandler.getSubNode(stepnode,
					"reference_field"); //$NON-NLS-1

			// Read the keys to the indexed table...
			int nrvalues = XMLHandler.countNodes(fields, "field"); //$NON-NLS-1
			int nrReferenceValues = XMLHandler.countNodes(referenceFields,
					"reference_field"); //$NON-NLS-1

			// The arrays are sized from the node counts before they are filled, so a missing
			// key_field or reference_field section yields empty arrays rather than leaving old
			// contents.
			allocate(nrvalues, nrReferenceValues);

			for (int i = 0; i < nrvalues; i++) {
				Node line = XMLHandler.getSubNodeByNr(fields, "field", i); //$NON-NLS-1

				this.fieldName[i] = XMLHandler.getTagValue(line, "name"); //$NON-NLS-1
			}
			// Each of the four tags is fetched by the same index i, which relies on getXML writing
			// the tags of each reference entry as consecutive groups inside <reference_field>.
			for (int i = 0; i < nrReferenceValues; i++) {
				this.referenceFieldName[i] = XMLHandler.getNodeValue(XMLHandler.getSubNodeByNr(referenceFields,
						"reference_field", i));
				this.referenceTableName[i] = XMLHandler.getNodeValue(XMLHandler.getSubNodeByNr(referenceFields,
						"reference_table", i));
				this.referenceTableSchemaName[i] = XMLHandler.getNodeValue(XMLHandler.getSubNodeByNr(
						referenceFields, "reference_table_schema", i));
				this.referenceTableFieldName[i] = XMLHandler.getNodeValue(XMLHandler.getSubNodeByNr(
						referenceFields, "reference_table_field", i));
			}

			this.sql = XMLHandler.getTagValue(stepnode, "sql");

			this.createShadowTableSQL = XMLHandler.getTagValue(stepnode,
					"create_shadow_table_SQL");
			this.createTriggerSQL = XMLHandler.getTagValue(stepnode,
					"create_trigger_SQL");

			// Any value other than a case-insensitive "Y", including an absent tag, gives false,
			// which overrides the true field defaults.
			this.createShadowTableAtRuntime = "Y".equalsIgnoreCase(XMLHandler
					.getTagValue(stepnode, "create_shadow_table_at_runtime"));

			this.createTriggerAtRuntime = "Y".equalsIgnoreCase(XMLHandler
					.getTagValue(stepnode, "create_trigger_at_runtime"));

			this.grantAtRuntime = "Y".equalsIgnoreCase(XMLHandler.getTagValue(
					stepnode, "grant_at_runtime"));

			this.grantDatabaseMeta = DatabaseMeta.findDatabase(databases,
					XMLHandler.getTagValue(stepnode, "grant_connection"));
			// Const.NVL falls back to "1" (RETRY_NONE) when the tag is missing, so older step XML
			// still loads.
			this.retryMode = Integer.parseInt(Const.NVL(XMLHandler.getTagValue(stepnode, "retry_mode"), String.valueOf(RETRY_NONE)));


		} catch (Exception e) {
			// The original cause is kept as the wrapped exception, so callers can still see which
			// tag failed to parse.
			throw new KettleXMLException("Unable to load step info from XML", e); //$NON-NLS-1
		}

	}

	/**
	 * Resets to no connection and zero-length arrays, so getXML, saveRep and getSelectSQL can loop
	 * over them without null checks. With nrfields fixed at 0 the loop body does not run.
	 */
	public void setDefault() {

		databaseMeta = null;

		int nrfields = 0;
		int nrReferenceFields = 0;

		allocate(nrfields, nrReferenceFields);

		for (int i = 0; i < nrfields; i++) {
			this.fieldName[i] = "field" + i;
		}
	}

	/**
	 * Adds the output row layout by asking the database for the columns of getSelectSQL; when
	 * there is no connection it returns silently and leaves row unchanged.
	 */
	public void getFields(RowMetaInterface row, String origin,
			RowMetaInterface[] info, StepMeta nextStep, VariableSpace space)
			throws KettleStepException {
		// First try without connecting to the database... (can be S L O W)
		if (this.databaseMeta == null) {
			// An empty return here means downstream steps see no fields from this step until a
			// connection is chosen.
			return; // TODO: throw an error message in stead of failing
			// silently.
		}

		boolean param = false; // TODO: Verify this.

		// The Database is stored in the inherited databases array, which is what the cancel-query
		// support reads.
		Database db = new Database(this.loggingObject, this.databaseMeta);

		this.databases = new Database[] { db }; // Keep track of this one for
                                                // cancelQuery

		String sNewSQL = this.getSelectSQL();

		RowMetaInterface add = null;
		try {
			// First attempt, made without an explicit connect; a null result falls through to the
			// connected retry below.
			add = db.getQueryFields(sNewSQL, param);
		} catch (KettleDatabaseException dbe) {
			throw new KettleStepException(
					"Unable to get queryfields for SQL: " + Const.CR + sNewSQL,
					dbe);
		}

		// Each discovered field is stamped with origin, the step name Kettle passes in, before the
		// fields are merged into the incoming row layout.
		if (add != null) {
			for (int i = 0; i < add.size(); i++) {
				ValueMetaInterface v = add.getValueMeta(i);
				v.setOrigin(origin);
			}
			row.addRowMeta(add);
		} else {
			// Try again but with parameter.
			try {
				// The second attempt connects explicitly and passes null parameter metadata and
				// data; the finally block disconnects whether or not it succeeds.
				db.connect();

				RowMetaInterface paramRowMeta = null; // TODO verify paramRowMeta
				// is being set or fix
				// later if needed

				Object[] paramData = null; // TODO whatever you pass in will get
				// handled as ValueMetaString and
				// converted to Object[] later
				// don't know why but there was
				// no way to leave this parameter
				// null as needed since
				// paramRowMeta is a null
				// variable.

				add = db.getQueryFields(sNewSQL, param, paramRowMeta, paramData);

				// Returning here leaves the row layout without this step's fields, but the finally
				// block still disconnects.
				if (add == null) {
					return; // we can't know more :-(
				}

				for (int i = 0; i < add.size(); i++) {
					ValueMetaInterface v = add.getValueMeta(i);
					v.setOrigin(origin);
				}

				// Add to the existing row of input...
				row.addRowMeta(add);
			} catch (KettleException ke) {
				throw new KettleStepException(
						"Unable to get queryfields for SQL: " + Const.CR
								+ sNewSQL, ke);
			} finally {
				db.disconnect();
			}
		}
	} // end getFields

	/**
	 * Serialises the settings as tag/value XML that readData reads back. Tag names and nesting
	 * must stay in step with readData.
	 */
	public String getXML() {
		StringBuffer retval = new StringBuffer();

		// Connections are stored by name only, and a null connection becomes an empty name that
		// findDatabase looks up on load.
		retval.append("    ").append(
				XMLHandler.addTagValue("connection",
						databaseMeta == null ? "" : databaseMeta.getName()));
		retval.append("    ").append(
				XMLHandler.addTagValue("grant_connection",
						grantDatabaseMeta == null ? "" : grantDatabaseMeta
								.getName()));
		retval.append("    ").append(XMLHandler.addTagValue("identity",identity));
		retval.append("    ").append(
				XMLHandler.addTagValue("schema_name", schemaName));
		retval.append("    ").append(
				XMLHandler.addTagValue("table_name", tableName));
		retval.append("    ").append(
				XMLHandler.addTagValue("shadow_table_schema_name",
						shadowTableSchemaName));
		retval.append("    ").append(
				XMLHandler.addTagValue("shadow_table_name", shadowTableName));

		// Each key is wrapped in its own <field> element, matching readData's countNodes(fields,
		// "field") and the lookup of "name" inside it.
		retval.append("      <key_field>").append(Const.CR); //$NON-NLS-1

		for (int i = 0; i < this.fieldName.length; i++) {
			retval.append("      <field>");
			retval.append("        ").append(
					XMLHandler.addTagValue("name", this.fieldName[i])); //$NON-NLS-1
			retval.append("      </field>");

		}
		retval.append("        </key_field>").append(Const.CR); //$NON-NLS-1

		retval.append("      <reference_field>").append(Const.CR); //$NON-NLS-1

		// Reference entries are written as flat groups of four tags inside one <reference_field>
		// element. readData counts the inner "reference_field" tags and picks each of the four
		// tags by index.
		for (int i = 0; i < this.referenceFieldName.length; i++) {
			retval.append("        ").append(
					XMLHandler.addTagValue("reference_field",
							this.referenceFieldName[i]));
			retval.append("        ").append(
					XMLHandler.addTagValue("reference_table",
							this.referenceTableName[i]));
			retval.append("        ").append(
					XMLHandler.addTagValue("reference_table_schema",
							this.referenceTableSchemaName[i]));
			retval.append("        ").append(
					XMLHandler.addTagValue("reference_table_field",
							this.referenceTableFieldName[i]));
		}
		retval.append("        </reference_field>").append(Const.CR);

		retval.append("        ").append(XMLHandler.addTagValue("sql", sql));
		retval.append("        ").append(
				XMLHandler.addTagValue("create_shadow_table_SQL",
						createShadowTableSQL));

		retval.append("        ").append(
				XMLHandler.addTagValue("create_trigger_SQL", createTriggerSQL));
		// The boolean overload of addTagValue writes Y or N, which readData turns back into
		// booleans with equalsIgnoreCase("Y").
		retval.append("        ").append(
				XMLHandler.addTagValue("create_shadow_table_at_runtime",
						createShadowTableAtRuntime));
		retval.append("        ").append(
				XMLHandler.addTagValue("create_trigger_at_runtime",
						createTriggerAtRuntime));

		retval.append("        ").append(
				XMLHandler.addTagValue("grant_at_runtime", grantAtRuntime));
		retval.append("        ").append(XMLHandler.addTagValue("retry_mode", retryMode));

		return retval.toString();
	}

	/**
	 * Repository counterpart of readData. The attribute names must match saveRep exactly,
	 * including names that differ from the XML tags, such as "createShadowTableSQL" and
	 * "create_shadowtable_at_runtime".
	 */
	public void readRep(Repository rep, ObjectId id_step,
			List<DatabaseMeta> databases, Map<String, Counter> counters)
			throws KettleException {
		try {

			databaseMeta = rep.loadDatabaseMetaFromStepAttribute(id_step,
					"id_connection", databases); //$NON-NLS-1
			identity = rep.getStepAttributeString(id_step, "identity"); //$NON-NLS-1
			schemaName = rep.getStepAttributeString(id_step, "schema_name");
			tableName = rep.getStepAttributeString(id_step, "table_name"); //$NON-NLS-1
			shadowTableSchemaName = rep.getStepAttributeString(id_step,
					"shadow_table_schema_name");
			shadowTableName = rep.getStepAttributeString(id_step,
					"shadow_table_name");

			sql = rep.getStepAttributeString(id_step, "sql"); //$NON-NLS-1
			createShadowTableSQL = rep.getStepAttributeString(id_step,
					"createShadowTableSQL");
			createTriggerSQL = rep.getStepAttributeString(id_step,
					"createTriggerSQL");

			// Here the booleans come from the repository's boolean attributes rather than from Y
			// tag strings.
			createShadowTableAtRuntime = rep.getStepAttributeBoolean(id_step,
					"create_shadowtable_at_runtime");
			createTriggerAtRuntime = rep.getStepAttributeBoolean(id_step,
					"create_trigger_at_runtime");
			grantAtRuntime = rep.getStepAttributeBoolean(id_step,
					"grant_at_runtime");

			grantDatabaseMeta = rep.loadDatabaseMetaFromStepAttribute(id_step,
					"grant_connection", databases);
			// retry_mode is stored as a string, and a missing attribute falls back to RETRY_NONE
			// as in readData.
			retryMode = Integer.parseInt(Const.NVL(rep.getStepAttributeString(id_step, "retry_mode"), String.valueOf(RETRY_NONE)));

			int nrvalues = rep.countNrStepAttributes(id_step, "key_field"); //$NON-NLS-1
			int nrReferencevalues = rep.countNrStepAttributes(id_step,
					"reference_field"); //$NON-NLS-1

			// The array sizes come from the attribute counts for "key_field" and
			// "reference_field". saveRep writes one indexed attribute of each per entry, so each
			// count equals its array length.
			allocate(nrvalues, nrReferencevalues);

			for (int i = 0; i < nrReferencevalues; i++) {
				this.referenceFieldName[i] = rep.getStepAttributeString(id_step,
						i, "reference_field"); //$NON-NLS-1
				this.referenceTableSchemaName[i] = rep.getStepAttributeString(
						id_step, i, "reference_table_schema");
				this.referenceTableName[i] = rep.getStepAttributeString(id_step,
						i, "reference_table"); //$NON-NLS-1
				this.referenceTableFieldName[i] = rep.getStepAttributeString(
						id_step, i, "reference_table_field");
			}

			for (int i = 0; i < nrvalues; i++) {

				this.fieldName[i] = rep.getStepAttributeString(id_step, i,
						"key_field"); //$NON-NLS-1

			}

		} catch (Exception e) {
			throw new KettleException(
					"Unexpected error reading step information from the repository", //$NON-NLS-1
					e);
		}
	}

	/**
	 * Writes every setting as step attributes under the names readRep expects, then records the
	 * step's dependency on its main connection.
	 */
	public void saveRep(Repository rep, ObjectId id_transformation, ObjectId id_step)
			throws KettleException {
		try {
			// save the connections...

			rep.saveDatabaseMetaStepAttribute(id_transformation, id_step,
					"id_connection", databaseMeta);
			rep.saveDatabaseMetaStepAttribute(id_transformation, id_step,
					"grant_connection", grantDatabaseMeta);

			rep.saveStepAttribute(id_transformation, id_step, "identity", identity);
			rep.saveStepAttribute(id_transformation, id_step, "schema_name",
					schemaName);
			rep.saveStepAttribute(id_transformation, id_step, "table_name",
					tableName);
			rep.saveStepAttribute(id_transformation, id_step,
					"shadow_table_schema_name", shadowTableSchemaName);
			rep.saveStepAttribute(id_transformation, id_step, "shadow_table_name",
					shadowTableName);

			rep.saveStepAttribute(id_transformation, id_step, "sql", sql);
			rep.saveStepAttribute(id_transformation, id_step,
					"createShadowTableSQL", createShadowTableSQL);
			rep.saveStepAttribute(id_transformation, id_step, "createTriggerSQL",
					createTriggerSQL);

			// The attribute name "create_shadowtable_at_runtime" deliberately matches readRep, not
			// the XML tag.
			rep.saveStepAttribute(id_transformation, id_step,
					"create_shadowtable_at_runtime", createShadowTableAtRuntime);
			rep.saveStepAttribute(id_transformation, id_step,
					"create_trigger_at_runtime", createTriggerAtRuntime);
			rep.saveStepAttribute(id_transformation, id_step, "grant_at_runtime",
					grantAtRuntime);
			// retryMode is saved as its decimal string, which readRep parses with
			// Integer.parseInt.
			rep.saveStepAttribute(id_transformation, id_step, "retry_mode", String.valueOf(retryMode));

			// Indexed attributes use the loop index i, so entry order is kept and readRep rebuilds
			// the arrays in the same order.
			for (int i = 0; i < this.fieldName.length; i++) {

				rep.saveStepAttribute(id_transformation, id_step, i, "key_field",
						this.fieldName[i]);

			}

			for (int i = 0; i < this.referenceFieldName.length; i++) {

				rep.saveStepAttribute(id_transformation, id_step, i,
						"reference_field", this.referenceFieldName[i]);
				rep.saveStepAttribute(id_transformation, id_step, i,
						"reference_table_schema",
						this.referenceTableSchemaName[i]);
				rep.saveStepAttribute(id_transformation, id_step, i,
						"reference_table", this.referenceTableName[i]);
				rep.saveStepAttribute(id_transformation, id_step, i,
						"reference_table_field", this.referenceTableFieldName[i]);
			}

			// Also, save the step-database relationship!
			if (databaseMeta != null) {
				// Only the main connection is registered as a step-database link; the grant
				// connection is saved as an attribute but not linked.
				rep.insertStepDatabase(id_transformation, id_step,
						databaseMeta.getObjectId());
			}

		} catch (Exception e) {
			throw new KettleException(
					"Unable to save step information to the repository for id_step=" //$NON-NLS-1
							+ id_step, e);
		}
	}

	/**
	 * Reports whether a main connection is configured and whether a test connect succeeds; the
	 * shadow table, triggers and key fields are not checked.
	 */
	public void check(List<CheckResultInterface> remarks, TransMeta transMeta, StepMeta stepMeta,
			RowMetaInterface prev, String input[], String output[],
			RowMetaInterface info) {
		CheckResult cr;

		if (this.databaseMeta != null) {
			cr = new CheckResult(CheckResult.TYPE_RESULT_OK,
					"Connection exists", stepMeta); //$NON-NLS-1
			remarks.add(cr);

			// As in getFields, the Database is kept in databases so a running check can be
			// cancelled.
			Database db = new Database(this.loggingObject, this.databaseMeta);
			this.databases = new Database[] { db }; // Keep track of this one for
                                                    // cancelQuery

			try {
				db.connect();
				cr = new CheckResult(CheckResult.TYPE_RESULT_OK,
						"Connection to database OK", stepMeta); //$NON-NLS-1
				remarks.add(cr);

			} catch (KettleException e) {
				cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR, "An error occurred: "
						+ e.getMessage(), stepMeta); //$NON-NLS-1
				remarks.add(cr);
			} finally {
				// Disconnect runs in finally, so a failed connect still releases the handle.
				db.disconnect();
			}
		} else {
			cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
					"Please select or create a connection to use", stepMeta); //$NON-NLS-1
			remarks.add(cr);
		}

	}

	/**
	 * Produces CREATE or ALTER DDL for the shadow table from the column layout in prev, with
	 * OPERATEID as the key. The result carries either SQL, null SQL or an error message, never an
	 * exception.
	 */
	public SQLStatement getSQLStatements(
			RowMetaInterface prev) {

		// The statement starts with no SQL, so every error branch below returns it with only the
		// error set.
		SQLStatement retval = new SQLStatement(getShadowTableName(),
				databaseMeta, null); // default: nothing to do!

		if (databaseMeta != null) {
			if (prev != null && prev.size() > 0) {
				// The check is on the source tableName, but the DDL below targets the shadow
				// schema and table.
				if (!Const.isEmpty(tableName)) {
					Database db = new Database(loggingObject, databaseMeta);
					try {
						db.connect();

						// The shadow name is quoted through DatabaseMeta, so a generated CREATE
						// uses the same form as getCombinedShadowTableName.
						String schemaTable = databaseMeta
								.getQuotedSchemaTableCombination(
										shadowTableSchemaName, shadowTableName);
						// getDDL compares prev with the existing table and returns a create or
						// alter statement. The trailing true and "OPERATEID" ask for a technical
						// key column named OPERATEID.
						String cr_table = db.getDDL(schemaTable, prev, null,
								true, "OPERATEID");

						// For MySQL CREATE statements the last character is cut off and the engine
						// clause is added. For example, "CREATE TABLE t (...);" becomes "CREATE
						// TABLE t (...) ENGINE=innodb;".
						if ("MYSQL".equals(databaseMeta.getPluginId())
								&& cr_table.startsWith("CREATE")) {
							cr_table = cr_table.substring(0,
									cr_table.length() - 1)
									+ " ENGINE=innodb" + ";";
						}

						String sql = cr_table;

						// An empty DDL string is turned into null so that hasSQL() is false, which
						// generateShadowTableSQL turns into a null result.
						if (sql == null || sql.length() == 0) {
							sql = null;
						}

						retval.setSQL(sql);
					} catch (KettleDatabaseException dbe) {
						retval.setError(Messages
								.getString(
										"TableOutputMeta.Error.ErrorConnecting", dbe.getMessage())); //$NON-NLS-1
					} finally {
						db.disconnect();
					}
				} else {
					retval.setError(BaseMessages.getString(PKG,
							"TableOutputMeta.Error.NoTable")); //$NON-NLS-1
				}
			} else {
				retval.setError(BaseMessages.getString(PKG,
						"TableOutputMeta.Error.NoInput")); //$NON-NLS-1
			}
		} else {
			// The nested checks are ordered connection, then input fields, then source table name,
			// so only the first missing item is reported.
			retval.setError(BaseMessages.getString(PKG,
					"TableOutputMeta.Error.NoConnection")); //$NON-NLS-1
		}

		return retval;
	}

	/**
	 * Kettle calls this to open the editor for this step's settings.
	 */
	public StepDialogInterface getDialog(Shell shell, StepMetaInterface info,
			TransMeta transMeta, String name) {
		return new TableIncrementalInputDialog(shell, info, transMeta, name);
	}

	/**
	 * Creates the runtime step; it receives this metadata through stepMeta and reads the builders
	 * above while running.
	 */
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface,
			int cnr, TransMeta transMeta, Trans trans) {
		return new TableIncrementalInput(stepMeta, stepDataInterface, cnr, transMeta, trans);
	}

	/**
	 * Each step copy gets a fresh data object, so runtime state is not shared between copies.
	 */
	public StepDataInterface getStepData() {
		return new TableIncrementalInputData();
	}

	/**
	 * Reports no database impact, so impact analysis lists neither the source nor the shadow table
	 * for this step.
	 */
	public void analyseImpact(List<DatabaseImpact> impact,
			TransMeta transMeta, StepMeta stepMeta, RowMetaInterface prev,
			String input[], String output[], RowMetaInterface info)
			throws KettleStepException {
	}

	/**
	 * Only the main connection is reported when set; grantDatabaseMeta is never included, and with
	 * no main connection the base class result is used.
	 */
	@Override
	public DatabaseMeta[] getUsedDatabaseConnections() {
		if (this.databaseMeta != null) {
			return new DatabaseMeta[] { this.databaseMeta };
		} else {
			return super.getUsedDatabaseConnections();
		}
	}

	// //////////////////////// 设置 和 取值方法 /////////////////////////////////////

	/**
	 * @return Returns the tableName.
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @param name
	 *            The tableName to set.
	 */
	public void setTableName(String name) {
		tableName = name;
	}

	/**
	 * @return Returns the fieldName.
	 */
	public String[] getFieldName() {
		return fieldName;
	}

	public void setFieldName(String[] fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Replaces all five arrays with new ones. The four reference arrays always get the same
	 * length, which the parallel indexing in getSelectSQL, getXML and saveRep relies on.
	 */
	public void allocate(int nrfields, int nrReferenceFields) {
		this.fieldName = new String[nrfields];
		this.referenceTableFieldName = new String[nrReferenceFields];
		this.referenceTableSchemaName = new String[nrReferenceFields];
		this.referenceTableName = new String[nrReferenceFields];
		this.referenceFieldName = new String[nrReferenceFields];

	}

	public String[] getReferenceFieldName() {
		return referenceFieldName;
	}


	public String[] getReferenceTableFieldName() {
		return referenceTableFieldName;
	}

	public void setReferenceTableFieldName(String[] referenceTableFieldName) {
		this.referenceTableFieldName = referenceTableFieldName;
	}

	public String[] getReferenceTableSchemaName() {
		return referenceTableSchemaName;
	}

	public void setReferenceTableSchemaName(String[] referenceTableSchemaName) {
		this.referenceTableSchemaName = referenceTableSchemaName;
	}

	public String[] getReferenceTableName() {
		return referenceTableName;
	}

	public void setReferenceTableName(String[] referenceTableName) {
		this.referenceTableName = referenceTableName;
	}

	/**
	 * @param referenceFieldName
	 *            The referenceFieldName to set.
	 */
	public void setReferenceFieldName(String[] referenceFieldName) {
		this.referenceFieldName = referenceFieldName;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * @return the shadowTableSchemaName
	 */
	public String getShadowTableSchemaName() {
		return shadowTableSchemaName;
	}

	/**
	 * @param shadowTableSchemaName the shadowTableSchemaName to set
	 */
	public void setShadowTableSchemaName(String shadowTableSchemaName) {
		this.shadowTableSchemaName = shadowTableSchemaName;
	}
	
	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	/**
	 * @return the shadowTableName
	 */
	public String getShadowTableName() {
		return shadowTableName;
	}

	/**
	 * @param shadowTableName the shadowTableName to set
	 */
	public void setShadowTableName(String shadowTableName) {
		this.shadowTableName = shadowTableName;
	}

	/**
	 * Returns the Kettle value type of one source-table column, using a fresh connection per call.
	 * A name that is not a column of schemaName.tableName raises KettleDatabaseException.
	 */
	public int getDataType(String FieldName) throws KettleDatabaseException {

		Database db = new Database(this.loggingObject, this.getDatabaseMeta());
		// The connect comes before the try, so the finally block that disconnects covers only the
		// work after a successful connect.
		db.connect();
		try {
			String tableNameWithSchema = db.getDatabaseMeta().getQuotedSchemaTableCombination(this.schemaName, this.tableName);
			RowMetaInterface columnMeta = db.getTableFields(tableNameWithSchema);
			// indexOfValue returns a negative index when the column is absent, which is turned
			// into a descriptive exception rather than an index error.
			int index = columnMeta.indexOfValue(FieldName);
			
			if(index < 0){
				throw new KettleDatabaseException("Field " + FieldName
						+ " doesn't exist in table " + tableNameWithSchema);
			}

			return columnMeta.getValueMeta(index).getType();
		} finally {
			db.disconnect();
		}

	}


	/**
	 * Returns the column type of one source field as DDL text in the main connection's dialect,
	 * for the trigger builders. Plugins other than MSSQL, MYSQL and ORACLE get an empty string.
	 */
	public String getDataTypeDefinition(String FieldName)
			throws KettleDatabaseException {
		String typeDefinition = "";

		Database db = new Database(this.loggingObject, this.getDatabaseMeta());
		db.connect();
		ValueMetaInterface value;
		try {
			String tableNameWithSchema = db.getDatabaseMeta().getQuotedSchemaTableCombination(this.schemaName, this.tableName);
			RowMetaInterface columnMeta = db.getTableFields(tableNameWithSchema);
			int index = columnMeta.indexOfValue(FieldName);

			if(index < 0){
				throw new KettleDatabaseException("Field " + FieldName
						+ " doesn't exist in table " + tableNameWithSchema);
			}

			value = columnMeta.getValueMeta(index);
		} finally {
			db.disconnect();
		}

		// MySQL shares the MSSQL type mapping, so both get the same DATETIME, INT, BIGINT, DECIMAL
		// and VARCHAR names.
		switch (this.getDatabaseMeta().getPluginId()) {
		case "MSSQL":
		case "MYSQL":
			typeDefinition = getDefinitionMSSQL(value);
			break;
		case "ORACLE":
			typeDefinition = getDefinitionOracle(value);
			break;
		default:
			break;
		}
		return typeDefinition;
	}

	/**
	 * Maps a Kettle value type, length and precision to an Oracle column type name.
	 */
	public String getDefinitionOracle(ValueMetaInterface value) {
		// Oracle8i
		StringBuffer retval = new StringBuffer();

		int type = value.getType();
		int length = value.getLength();
		int precision = value.getPrecision();
		switch (type) {
		case ValueMetaInterface.TYPE_DATE:
			retval.append("DATE");
			break;
		case ValueMetaInterface.TYPE_BOOLEAN:
			retval.append("CHAR(1)");
			break;
		case ValueMetaInterface.TYPE_INTEGER:
			retval.append("INTEGER");
			break;
		// A length of 10 with precision 2 gives "NUMBER(10, 2)", length 10 with precision 0 gives
		// "NUMBER(10)", and a length of 0 or less gives bare "NUMBER".
		case ValueMetaInterface.TYPE_NUMBER:
		case ValueMetaInterface.TYPE_BIGNUMBER:
			retval.append("NUMBER");
			if (length > 0) {
				retval.append('(').append(length);
				if (precision > 0)
					retval.append(", ").append(precision);
				retval.append(')');
			}
			break;
		// A length of 50 gives "VARCHAR2(50)", an unknown length of 0 or less gives
		// "VARCHAR2(2000)", and anything from 2001 up gives CLOB.
		case ValueMetaInterface.TYPE_STRING:
			if (length >= DatabaseMeta.CLOB_LENGTH) {
				retval.append("CLOB");
			} else {
				if (length > 0 && length <= 2000)// Max_VARCHAR2_LENGTH:2000 -
				// this is not UNICODE
				// safe!
				{
					retval.append("VARCHAR2(").append(length).append(')');
				} else if (length <= 0) {
					retval.append("VARCHAR2(2000)");
				} else {
					retval.append("CLOB");
				}
			}
			break;
		case ValueMetaInterface.TYPE_BINARY:
			retval.append("BLOB");
			break;
		// Types without a case get " UNKNOWN" with a leading space, which makes the column
		// definition unusable, so such key columns cannot be mirrored on Oracle.
		default:
			retval.append(" UNKNOWN");
		}

		return retval.toString();
	}

	/**
	 * Maps a Kettle value type, length and precision to a SQL Server type name; MySQL columns use
	 * it too.
	 */
	public String getDefinitionMSSQL(ValueMetaInterface value) {
		String retval = new String();

		int type = value.getType();
		int length = value.getLength();
		int precision = value.getPrecision();
		switch (type) {
		case ValueMetaInterface.TYPE_DATE:
			retval += "DATETIME"; //$NON-NLS-1
			break;
		case ValueMetaInterface.TYPE_BOOLEAN:
			retval += "CHAR(1)"; //$NON-NLS-1
			break;
		case ValueMetaInterface.TYPE_NUMBER:
		case ValueMetaInterface.TYPE_INTEGER:
		case ValueMetaInterface.TYPE_BIGNUMBER:
			// With precision 0 the length picks the integer type: 20 gives "DECIMAL(20,0)", 12
			// gives "BIGINT", and 9 or less, including an unknown -1, gives "INT".
			if (precision == 0) {
				if (length > 18) {
					retval += "DECIMAL("; //$NON-NLS-1
					retval += length;
					retval += ",0)"; //$NON-NLS-1
				} else if (length > 9) {
					retval += "BIGINT"; //$NON-NLS-1
				} else {
					retval += "INT"; //$NON-NLS-1
				}
			} else
			// Floating point values
			{
				// A positive precision with a positive length, such as 12 and 3, gives
				// "DECIMAL(12,3)"; a negative precision falls to FLOAT(53).
				if (precision > 0) {
					if (length > 0) {
						retval += "DECIMAL("; //$NON-NLS-1
						retval += length;
						retval += ","; //$NON-NLS-1
						retval += precision;
						retval += ")"; //$NON-NLS-1
					}
				} else
				// No scientific notation for decimal values...
				{
					retval += "FLOAT(53)"; //$NON-NLS-1
				}
			}
			break;
		// Lengths from 1 to 7999 give VARCHAR(n), an unknown length of 0 or less gives
		// VARCHAR(100), and 8000 or more gives TEXT.
		case ValueMetaInterface.TYPE_STRING:
			if (length < 8000) { // 8k, this is the
				// limit
				if (length > 0) {
					retval += "VARCHAR("; //$NON-NLS-1
					retval += length;
					retval += ")"; //$NON-NLS-1
				} else {
					retval += "VARCHAR(100)";
				}
			} else
			// => TEXT field: true Variable length
			// field.
			{
				retval += "TEXT"; //$NON-NLS-1
			}
			break;
		// Binary and every other unlisted type end up as " UNKNOWN" with a leading space.
		default:
			retval += " UNKNOWN"; //$NON-NLS-1
		}

		return retval.toString();
	}

	/**
	 * Returns one type definition per key field, in fieldName order, so index i pairs with
	 * getFieldName()[i] in the trigger factory calls. Each entry opens and closes its own
	 * connection.
	 */
	public String[] getFieldType() throws KettleDatabaseException {

		String type[] = new String[this.getFieldName().length];

		for (int i = 0; i < this.getFieldName().length; i++) {
			type[i] = getDataTypeDefinition(this.getFieldName()[i]);
		}
		return type;
	}


	/**
	 * Trigger definitions and names are all built the same way. Each call reads the key column
	 * types live through getFieldType, then hands plugin id, source schema/table, key names, types
	 * and shadow schema/table to TriggerFactory.
	 */
	public String getInsertTriggerDef() throws Exception{
		
		String[] type = getFieldType();
		return TriggerFactory.createInsertTrigger(getDatabaseMeta().getPluginId(), null, this.getSchemaName(), this
				.getTableName(),this.getFieldName(), type, getShadowTableSchemaName(), this.getShadowTableName()).getTriggerDefineSQL_WITHOUT_SYNCSIGN();
	}

	public String getUpdateTriggerDef() throws Exception{
		String[] type = getFieldType();
		return TriggerFactory.createUpdateTrigger(getDatabaseMeta().getPluginId(), null, this.getSchemaName(), this
				.getTableName(),this.getFieldName(), type, this.getShadowTableSchemaName(), this
				.getShadowTableName()).getTriggerDefineSQL_WITHOUT_SYNCSIGN();
	}
	
	public String getDeleteTriggerDef() throws Exception{
		String[] type = getFieldType();
		return TriggerFactory.createDeleteTrigger(getDatabaseMeta().getPluginId(), null, this.getSchemaName(), this
				.getTableName(), this.getFieldName(), type,this.getShadowTableSchemaName(), this
				.getShadowTableName()).getTriggerDefineSQL_WITHOUT_SYNCSIGN();
	}
	
	/**
	 * Even for the name alone the column types are read from the database, so these name getters
	 * need a working connection and can throw.
	 */
	public String getInsertTriggerName() throws Exception{
		String[] type = getFieldType();
		return TriggerFactory.createInsertTrigger(getDatabaseMeta().getPluginId(), null, this.getSchemaName(), this
				.getTableName(),this.getFieldName(), type, getShadowTableSchemaName(), this.getShadowTableName()).getTriggerName();
	}

	public String getUpdateTriggerName() throws Exception{
		String[] type = getFieldType();
		return TriggerFactory.createUpdateTrigger(getDatabaseMeta().getPluginId(), null, this.getSchemaName(), this
				.getTableName(), this.getFieldName(), type,	this.getShadowTableSchemaName(), this
				.getShadowTableName()).getTriggerName();
	}
	
	public String getDeleteTriggerName() throws Exception{
		String[] type = getFieldType();
		return TriggerFactory.createDeleteTrigger(getDatabaseMeta().getPluginId(), null, this.getSchemaName(), this
				.getTableName(), this.getFieldName(),type,this.getShadowTableSchemaName(), this
				.getShadowTableName()).getTriggerName();
	}



	/**
	 * Counts runs of consecutive entries with the same schema/table pair, which equals the number
	 * of C aliases getSelectSQL opens. For example, (S,T1),(S,T1),(S,T2),(S,T1) gives 3. The
	 * arrays must be non-null.
	 */
	public int getReferenceTableNum() {

		int count = 0;

		String preSchemaName = null;
		String preTableName = null;

		for (int i = 0; i < this.getReferenceFieldName().length; i++) {

			// A pair only counts when it differs from the entry before it, so a table that
			// reappears later is counted again, just as it gets a new alias in the join.
			if (!Objects.equals(preSchemaName, this.getReferenceTableSchemaName()[i])
					|| !Objects.equals(preTableName, this.getReferenceTableName()[i])) {
				count++;
			}

			preSchemaName = this.getReferenceTableSchemaName()[i];
			preTableName = this.getReferenceTableName()[i];

		}

		return count;
	}

	public String getCreateTriggerSQL() {
		return createTriggerSQL;
	}

	public void setCreateTriggerSQL(String createTriggerSQL) {
		this.createTriggerSQL = createTriggerSQL;
	}

	/**
	 * Rebuilds the shadow-table DDL from the live table on every call and overwrites the stored
	 * field, so a value loaded by readData, readRep or setCreateShadowTableSQL is replaced here.
	 */
	public String getCreateShadowTableSQL() throws KettleStepException,
			KettleDatabaseException {
		this.createShadowTableSQL = generateShadowTableSQL();
		return createShadowTableSQL;

	}

	/**
	 * Builds the full shadow-table layout (bookkeeping columns plus _OLD/_NEW copies of each key)
	 * and passes it to getSQLStatements for DDL. It returns null when no change is needed and
	 * throws when getSQLStatements reports an error.
	 */
	private String generateShadowTableSQL() throws KettleDatabaseException,
			KettleStepException {


		String result = null;
		RowMetaInterface prev = new RowMeta();

		// These seven bookkeeping columns are the names that the query and update builders
		// reference. OPERATESTATUS and SYNCTIMES are integers because they hold the packed
		// per-identity bits and counters.
		prev.addValueMeta(new ValueMeta("OPERATEID", ValueMetaInterface.TYPE_INTEGER, -1, -1));
		prev.addValueMeta(new ValueMeta("OPERATETYPE", ValueMetaInterface.TYPE_STRING, 2, -1));
		prev.addValueMeta(new ValueMeta("OPERATESTATUS", ValueMetaInterface.TYPE_INTEGER, -1, -1));
		prev.addValueMeta(new ValueMeta("LAST_OPERATE_TIME", ValueMetaInterface.TYPE_DATE, -1, -1));
		prev.addValueMeta(new ValueMeta("PKEYCHANGED", ValueMetaInterface.TYPE_INTEGER, -1, -1));
		prev.addValueMeta(new ValueMeta("ENTERTIME", ValueMetaInterface.TYPE_DATE, -1, -1));
		prev.addValueMeta(new ValueMeta("SYNCTIMES", ValueMetaInterface.TYPE_INTEGER, -1, -1));

		// Each key column is typed from the source table through getDataType, so every key costs
		// one connection and a missing column aborts generation.
		for (int i = 0; i < this.getFieldName().length; i++) {
			int type = this.getDataType(this.getFieldName()[i]);
			prev.addValueMeta(new ValueMeta(this.getFieldName()[i] + "_OLD",
					type));
			prev.addValueMeta(new ValueMeta(this.getFieldName()[i] + "_NEW",
					type));
		}

		// prev always has at least seven fields, so getSQLStatements' "no input" error cannot
		// arise here; connection and table-name errors still can.
		SQLStatement sql = getSQLStatements(prev);
		if (!sql.hasError()) {

			if (sql.hasSQL()) {
				result = sql.getSQL();
			} else {
				result = null;
			}
		} else {
			// The error message of the SQLStatement becomes the exception text.
			throw new KettleDatabaseException(sql.getError());
		}
		return result;
	}

	public void setCreateShadowTableSQL(String createShadowTableSQL) {
		this.createShadowTableSQL = createShadowTableSQL;
	}

	public boolean isCreateShadowTableAtRuntime() {
		return createShadowTableAtRuntime;
	}

	public void setCreateShadowTableAtRuntime(boolean createAtRuntime) {
		this.createShadowTableAtRuntime = createAtRuntime;
	}

	public boolean isCreateTriggerAtRuntime() {
		return createTriggerAtRuntime;
	}

	public void setCreateTriggerAtRuntime(boolean createTriggerAtRuntime) {
		this.createTriggerAtRuntime = createTriggerAtRuntime;
	}

	public boolean isGrantAtRuntime() {
		return grantAtRuntime;
	}

	public void setGrantAtRuntime(boolean grantAtRuntime) {
		this.grantAtRuntime = grantAtRuntime;
	}

	public DatabaseMeta getGrantDatabaseMeta() {
		return grantDatabaseMeta;
	}

	public void setGrantDatabaseMeta(DatabaseMeta grantDatabaseMeta) {
		this.grantDatabaseMeta = grantDatabaseMeta;
	}

	/**
	 * Quoted schema.table of the shadow table, used as alias A in getSelectSQL and as the target
	 * of both update builders.
	 */
	public String getCombinedShadowTableName() {
		return this.getDatabaseMeta().getQuotedSchemaTableCombination(
				this.getShadowTableSchemaName(), this.getShadowTableName());
	}
	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String version_name) {
		this.versionName = version_name;
	}
	
	/**
	 * Builds the UPDATE that adds one retry to this identity's counter on all unfinished rows with
	 * OPERATEID up to finishedOperationID. It returns null when retryMode is neither RETRY_NONE
	 * nor RETRY_MODE_INTERVAL.
	 */
	public String getUpdateSyncTimesSql(int finishedOperationID){
		
		String result = null;
		
		String dbType =this.getDatabaseMeta().getPluginId();

		
		// In RETRY_NONE mode the update also requires the counter to be under MAX_TRY_TIMES,
		// matching the rows getQuerySQL returned.
		if (this.retryMode == RETRY_NONE) {
			// MSSQL has no case of its own here and takes the default branch, where getNowFunction
			// supplies GETDATE().
			switch (dbType) {
			case "MYSQL":
				// Math.pow yields a double, so the SQL literal carries ".0". With identity "2" the
				// statement adds "64.0", which is 1 in the 3-bit slot starting at bit 6. A counter
				// of 2 becomes 3.
				result = "update " + this.getCombinedShadowTableName()
						+ " set SYNCTIMES = SYNCTIMES + "
						// identity 表示该机器的唯一编号，每台机器在 SYNCTIMES 中占3位，
						// 每次重试按 2^(identity*3) 进行累加。
						+ Math.pow(2, new Double(this.getIdentity())
						.doubleValue() * 3) + ", LAST_OPERATE_TIME = now() WHERE "
						+ this.getStatusFunction("OPERATESTATUS") + " = 0 "
						+ " AND OPERATEID <= " + finishedOperationID + " AND "
						+ this.getSyncTimeFunction("SYNCTIMES") + "<"
						+ MAX_TRY_TIMES;
				break;

			case "ORACLE":
				result = "update " + this.getCombinedShadowTableName()
						+ " set SYNCTIMES = SYNCTIMES + "
						// identity 表示该机器的唯一编号，每台机器在 SYNCTIMES 中占3位，
						// 每次重试按 2^(identity*3) 进行累加。
						+ Math.pow(2, new Double(this.getIdentity())
						.doubleValue() * 3) + ", LAST_OPERATE_TIME = sysdate WHERE "
						+ this.getStatusFunction("OPERATESTATUS") + " = 0 "
						+ " AND OPERATEID <= " + finishedOperationID + " AND "
						+ this.getSyncTimeFunction("SYNCTIMES") + " < "
						+ MAX_TRY_TIMES;
				break;
			default:

				result = "update " + this.getCombinedShadowTableName()
						+ " set SYNCTIMES = SYNCTIMES + "
						// identity 表示该机器的唯一编号，每台机器在 SYNCTIMES 中占3位，
						// 每次重试按 2^(identity*3) 进行累加。
						+ Math.pow(2, new Double(this.getIdentity())
						.doubleValue() * 3) + ", LAST_OPERATE_TIME = " + getNowFunction() + " WHERE "
						+ this.getStatusFunction("OPERATESTATUS") + " = 0 "
						+ " AND OPERATEID <= " + finishedOperationID + " AND "
						+ this.getSyncTimeFunction("SYNCTIMES") + "< "
						+ MAX_TRY_TIMES;
				break;
			}
		} else if (this.retryMode == RETRY_MODE_INTERVAL) {
			// Interval mode drops the counter limit, so every unfinished row up to the bound gets
			// another retry counted.
			switch (dbType) {
			case "MSSQL":
			case "MYSQL":
				result = "update " + this.getCombinedShadowTableName()
						+ " set SYNCTIMES = SYNCTIMES + "
						// identity 表示该机器的唯一编号，每台机器在 SYNCTIMES 中占3位，
						// 每次重试按 2^(identity*3) 进行累加。
						+ Math.pow(2, new Double(this.getIdentity())
						.doubleValue() * 3) + ", LAST_OPERATE_TIME = " + getNowFunction() + " WHERE "
						+ this.getStatusFunction("OPERATESTATUS") + " = 0 "
						+ " AND OPERATEID <= " + finishedOperationID;
				break;
			case "ORACLE":
				result = "update " + this.getCombinedShadowTableName()
						+ " set SYNCTIMES = SYNCTIMES + "
						// identity 表示该机器的唯一编号，每台机器在 SYNCTIMES 中占3位，
						// 每次重试按 2^(identity*3) 进行累加。
						+ Math.pow(2, new Double(this.getIdentity())
						.doubleValue() * 3) + ", LAST_OPERATE_TIME = sysdate WHERE "
						+ this.getStatusFunction("OPERATESTATUS") + " = 0 "
						+ " AND OPERATEID <= " + finishedOperationID;
				break;
			default:

				result = "update " + this.getCombinedShadowTableName()
						+ " set SYNCTIMES = SYNCTIMES + "
						// identity 表示该机器的唯一编号，每台机器在 SYNCTIMES 中占3位，
						// 每次重试按 2^(identity*3) 进行累加。
						+ Math.pow(2, new Double(this.getIdentity())
						.doubleValue() * 3) + ", LAST_OPERATE_TIME = " + getNowFunction() + " WHERE "
						+ this.getStatusFunction("OPERATESTATUS") + " = 0 "
						+ " AND OPERATEID <= " + finishedOperationID;
				break;
			}
		}
		
		// The caller gets null for an unsupported retryMode, since neither branch sets result.
		return result;
	}
	
	/**
	 * Builds the UPDATE that marks rows up to finishedOperationID as done for this identity by
	 * adding 2^identity to OperateStatus. It returns null for an unsupported retryMode.
	 */
	public String getUpdateStatusSql(int finishedOperationID){
		
		String result = null;
		
		String dbType =this.getDatabaseMeta().getPluginId();
		

		
		// Because the WHERE clause requires this identity's bit to be 0, adding 2^identity sets
		// exactly that bit with no carry into other identities' bits.
		if (this.retryMode == RETRY_NONE) {
			switch (dbType) {
			case "MYSQL":
				// With identity "3" the added literal is "8.0". A status of 5 (binary 101) becomes
				// 13 (binary 1101), and the bits of other identities stay as they were.
				result = "update " + this.getCombinedShadowTableName()
						+ " set LAST_OPERATE_TIME = now(), OperateStatus = OperateStatus + "
						+ Math.pow(2, new Double(this.getIdentity()).doubleValue()) + " WHERE "
						+ this.getStatusFunction("OPERATESTATUS") + " = 0 "
						+ " AND OPERATEID <= " + finishedOperationID + " AND "
						+ this.getSyncTimeFunction("SYNCTIMES") + "<  "
						+ MAX_TRY_TIMES;
				
				break;

			case "ORACLE":
				result = "update " + this.getCombinedShadowTableName()
						+ " set LAST_OPERATE_TIME = sysdate, OperateStatus = OperateStatus + "
						+ Math.pow(2, new Double(this.getIdentity()).doubleValue()) + " WHERE "
						+ this.getStatusFunction("OPERATESTATUS") + " = 0 "
						+ " AND OPERATEID <= " + finishedOperationID + " AND "
						+ this.getSyncTimeFunction("SYNCTIMES") + " <  "
						+ MAX_TRY_TIMES;
				break;
			default:

				result = "update " + this.getCombinedShadowTableName()
						+ " set LAST_OPERATE_TIME = " + getNowFunction() + ", OperateStatus = OperateStatus + "
						+ Math.pow(2, new Double(this.getIdentity()).doubleValue()) + " WHERE "
						+ this.getStatusFunction("OPERATESTATUS") + " = 0 "
						+ " AND OPERATEID <= " + finishedOperationID + " AND "
						+ this.getSyncTimeFunction("SYNCTIMES") + " <  "
						+ MAX_TRY_TIMES;
				break;
			}
		} else if (this.retryMode == RETRY_MODE_INTERVAL) {
			// The interval branches repeat the selection predicate of getQuerySQL, counter under 5
			// or a multiple of 5, so only rows that could have been read are marked done.
			switch (dbType) {
			case "MSSQL":
			case "MYSQL":
				// MSSQL and MySQL share this text; getNowFunction supplies GETDATE() or now() for
				// them.
				result = "update " + this.getCombinedShadowTableName()
						+ " set LAST_OPERATE_TIME = " + getNowFunction() + ", OperateStatus = OperateStatus + "
						+ Math.pow(2, new Double(this.getIdentity()).doubleValue()) + " WHERE "
						+ this.getStatusFunction("OPERATESTATUS") + " = 0 "
						+ " AND OPERATEID <= " + finishedOperationID + " AND (" + this.getSyncTimeFunction("SYNCTIMES") + " <  "
						+ MAX_TRY_TIMES + " OR " + " ( " + this.getSyncTimeFunction("SYNCTIMES") + " >= " + MAX_TRY_TIMES
						+ " AND " + this.getSyncTimeFunction("SYNCTIMES") + " % "+ MAX_TRY_TIMES + " =0 ))";
				break;
			case "ORACLE":
				result = "update " + this.getCombinedShadowTableName()
						+ " set LAST_OPERATE_TIME = sysdate, OperateStatus = OperateStatus + "
						+ Math.pow(2, new Double(this.getIdentity()).doubleValue()) + " WHERE "
						+ this.getStatusFunction("OPERATESTATUS") + " = 0 "
						+ " AND OPERATEID <= " + finishedOperationID + " AND (" + this.getSyncTimeFunction("SYNCTIMES") + " <  "
						+ MAX_TRY_TIMES + " OR " + " ( " + this.getSyncTimeFunction("SYNCTIMES") + " >= " + MAX_TRY_TIMES
						+ " AND " + this.getSyncTimeFunction("SYNCTIMES") + " % " + MAX_TRY_TIMES + " =0 ))";
				break;
			default:

				result = "update " + this.getCombinedShadowTableName()
						+ " set LAST_OPERATE_TIME = " + getNowFunction() + ", OperateStatus = OperateStatus + "
						+ Math.pow(2, new Double(this.getIdentity()).doubleValue()) + " WHERE "
						+ this.getStatusFunction("OPERATESTATUS") + " = 0 "
						+ " AND OPERATEID <= " + finishedOperationID + " AND (" + this.getSyncTimeFunction("SYNCTIMES") + " <  "
						+ MAX_TRY_TIMES + " OR " + " ( " + this.getSyncTimeFunction("SYNCTIMES") + " >= " + MAX_TRY_TIMES
						+ " AND " + this.getSyncTimeFunction("SYNCTIMES") + " % " + MAX_TRY_TIMES + " =0 ))";
				break;
			}
		}
		
		// result stays null when retryMode matches neither mode, and the caller receives that
		// null.
		return result;
	}

	public int getRetryMode() {
		return retryMode;
	}

	public void setRetryMode(int retryMode) {
		this.retryMode = retryMode;
	}

}
