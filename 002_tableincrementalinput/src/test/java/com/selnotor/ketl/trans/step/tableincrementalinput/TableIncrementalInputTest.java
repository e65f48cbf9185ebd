/*
 * Runs the step from the example transformation against a local MariaDB test database. A @Before
 * method resets the source table and runs the step once, which creates the shadow table and the
 * three triggers and outputs nothing. Each test then changes rows with plain SQL, runs the step
 * again, and checks the rows output and the status and sync-count columns left in the shadow
 * table. The sql and query helpers open a fresh connection per call, and run keeps the last Trans
 * so a test can read its step's output row meta.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

/** The step on the local MariaDB, run from the example transformation as Pan runs it. */
public class TableIncrementalInputTest {
	static final String KTR = "../examples/tableincrementalinput.ktr";

	@BeforeClass
	public static void plugins() {
		// Points Kettle's plugin search at the parent directory, so the built step plugins load.
		System.setProperty("kettle.plugins", "..");
	}

	static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/kettle_test", "kettle", "kettle");
				Statement s = c.createStatement()) {
			for (String statement : statements) {
				s.execute(statement);
			}
		}
	}

	static String query(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/kettle_test", "kettle", "kettle");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			List<String> values = new ArrayList<String>();
			while (rs.next()) {
				values.add(rs.getString(1));
			}
			// Joins the first column of every row with commas, so a multi-row result compares as
			// one string and no rows give an empty string.
			return String.join(",", values);
		}
	}

	private Trans trans;

	/**
	 * Applies the settings to the first step's meta before preparation. Passing error as true
	 * gives that step one error before its threads start, which sends the run down its error path.
	 */
	private List<Object[]> run(boolean error, Consumer<TableIncrementalInputMeta> settings) throws Exception {
		TransMeta transMeta = new TransMeta(KTR);
		settings.accept((TableIncrementalInputMeta) transMeta.getSteps().get(0).getStepMetaInterface());
		trans = new Trans(transMeta);
		assertTrue(trans.prepareExecution());
		if (error) {
			trans.getSteps().get(0).setErrors(1);
		}
		trans.startThreads();
		return trans.getSteps().get(0).getOutputRows();
	}

	private List<Object[]> run(String identity) throws Exception {
		return run(false, meta -> meta.setIdentity(identity));
	}

	@Before
	public void sourceTable() throws Exception {
		sql("DROP TABLE IF EXISTS src, src_SYNC, ref1, ref2", "CREATE TABLE src (id INT PRIMARY KEY, name VARCHAR(50))",
				"INSERT INTO src VALUES (1, 'one'), (2, 'two')");
		// This first run on an empty change log creates the shadow table and triggers, so the two
		// rows already in src are not output.
		assertEquals(0, run("1").size());
	}

	@Test
	public void capturesChangesAndMarksThemDonePerIdentity() throws Exception {
		assertEquals("TR_src_D,TR_src_I,TR_src_U", query("SELECT TRIGGER_NAME FROM information_schema.TRIGGERS "
				+ "WHERE TRIGGER_SCHEMA = 'kettle_test' AND EVENT_OBJECT_TABLE = 'src' ORDER BY 1"));
		// Captures stderr to show that a second run creates no trigger and so prints nothing
		// there.
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors));
		try {
			assertEquals(0, run("1").size());
		} finally {
			System.setErr(err);
		}
		assertEquals("a second run makes no trigger", "", errors.toString());

		// One insert, one update and one delete get OPERATEIDs 1, 2 and 3, in that order.
		sql("INSERT INTO src VALUES (3, 'three')", "UPDATE src SET name = 'uno' WHERE id = 1", "DELETE FROM src WHERE id = 2");
		List<Object[]> rows = run("1");
		assertEquals(Arrays.asList("OPERATEID", "OPERATETYPE", "PKEYCHANGED", "id_NEW", "id_OLD", "id", "name"),
				Arrays.asList(trans.getSteps().get(0).getOutputRowMeta().getFieldNames()));
		assertEquals("[1, I, 0, 3, 3, 3, three]", Arrays.toString(rows.get(0)));
		assertEquals("[2, U, 0, 1, 1, 1, uno]", Arrays.toString(rows.get(1)));
		// The deleted row has no source row left, so its joined id and name come out null, while
		// both key columns keep 2.
		assertEquals("[3, D, 0, 2, 2, null, null]", Arrays.toString(rows.get(2)));
		assertEquals(3, rows.size());

		// Identity 1 has now marked all three changes done, but identity 2 has its own status bit
		// and still sees them, once.
		assertEquals(0, run("1").size());
		assertEquals(3, run("2").size());
		assertEquals(0, run("2").size());
	}

	@Test
	public void errorCountedRaisesSyncTimesAndMarksNothingDone() throws Exception {
		sql("INSERT INTO src VALUES (3, 'three')");
		// The error run still outputs the row but adds 8 to SYNCTIMES, counting one failure for
		// identity 1, and leaves OPERATESTATUS at 0, so the next run outputs the row again.
		assertEquals(1, run(true, meta -> { }).size());
		assertEquals("8", query("SELECT SYNCTIMES FROM src_SYNC"));
		assertEquals("0", query("SELECT OPERATESTATUS FROM src_SYNC"));
		assertEquals(1, run("1").size());
	}

	@Test
	public void trialVersionStopsEarlyAndMarksNothingDone() throws Exception {
		// Inserts twelve rows, ids 10 to 21.
		for (int i = 10; i < 22; i++) {
			sql("INSERT INTO src VALUES (" + i + ", 'n')");
		}
		List<Object[]> rows = run("1");
		// The restricted version returns fewer than twelve rows and marks none of them done, so a
		// rerun returns the same count and all twelve stay pending.
		assertTrue(rows.size() < 12);
		assertEquals(TableIncrementalInputMeta.VERSION_RESTRICTED,
				((TableIncrementalInputMeta) new TransMeta(KTR).getSteps().get(0).getStepMetaInterface()).getVersionName());
		assertEquals(rows.size(), run("1").size());
		assertEquals("12", query("SELECT COUNT(*) FROM src_SYNC WHERE OPERATESTATUS = 0"));
	}

	@Test
	public void customSqlReplacesGeneratedQuery() throws Exception {
		// The custom SQL replaces the generated query, and its own columns form the output row.
		List<Object[]> rows = run(false, meta -> meta.setSql("SELECT 7 AS OPERATEID, 'custom' AS NOTE"));
		assertEquals("[7, custom]", Arrays.toString(rows.get(0)));
		assertEquals(1, rows.size());
	}

	@Test
	public void joinsReferenceTables() throws Exception {
		sql("CREATE TABLE ref1 (rid INT, rname VARCHAR(50), label VARCHAR(10))", "CREATE TABLE ref2 (rid2 INT, extra VARCHAR(10))",
				"INSERT INTO ref1 VALUES (3, 'three', 'L3')", "INSERT INTO ref2 VALUES (3, 'E3')", "INSERT INTO src VALUES (3, 'three')");
		List<Object[]> rows = run(false, meta -> {
			// One key field and three reference entries over two distinct tables give
			// getReferenceTableNum 2. The output appends ref1's rid, rname and label, then ref2's
			// rid2 and extra, after the source columns.
			meta.allocate(1, 3);
			meta.getFieldName()[0] = "id";
			meta.setReferenceFieldName(new String[] { "id", "name", "id" });
			meta.setReferenceTableSchemaName(new String[] { "kettle_test", "kettle_test", "kettle_test" });
			meta.setReferenceTableName(new String[] { "ref1", "ref1", "ref2" });
			meta.setReferenceTableFieldName(new String[] { "rid", "rname", "rid2" });
			assertEquals(2, meta.getReferenceTableNum());
		});
		assertEquals("[1, I, 0, 3, 3, 3, three, 3, three, L3, 3, E3]", Arrays.toString(rows.get(0)));
	}

	@Test
	public void sourceTableInASchemaOtherThanTheConnections() throws Exception {
		// Drops what the @Before run created, so the next run rebuilds it under the other
		// connection.
		sql("DROP TABLE src_SYNC", "DROP TRIGGER TR_src_I", "DROP TRIGGER TR_src_U", "DROP TRIGGER TR_src_D");
		Consumer<TableIncrementalInputMeta> settings = meta -> {
			try {
				// This connection's default database is information_schema, so the step must
				// qualify both the source table and the shadow table with kettle_test.
				meta.setDatabaseMeta(new org.pentaho.di.core.database.DatabaseMeta(XMLHandler.loadXMLString("<connection>"
						+ "<name>other</name><type>MYSQL</type><server>localhost</server><port>3306</port><database>information_schema"
						+ "</database><username>kettle</username><password>kettle</password></connection>").getDocumentElement()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			meta.setSchemaName("kettle_test");
			meta.setShadowTableSchemaName("kettle_test");
		};
		assertEquals(0, run(false, settings).size());
		sql("INSERT INTO src VALUES (3, 'three')");
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors));
		try {
			assertEquals("[1, I, 0, 3, 3, 3, three]", Arrays.toString(run(false, settings).get(0)));
		} finally {
			System.setErr(err);
		}
		assertEquals("the shadow table is found in its schema", "", errors.toString());
	}

	@Test
	public void getFieldsAndCheckReportTheConnection() throws Exception {
		TableIncrementalInputMeta meta = (TableIncrementalInputMeta) new TransMeta(KTR).getSteps().get(0).getStepMetaInterface();
		RowMetaInterface row = new RowMeta();
		meta.getFields(row, "origin", null, null, null);
		// getFields lists the shadow table's operation columns first, then the key's new and old
		// values, then the source columns.
		assertEquals("[OPERATEID, OPERATETYPE, PKEYCHANGED, id_NEW, id_OLD, id, name]", Arrays.toString(row.getFieldNames()));

		List<CheckResultInterface> remarks = new ArrayList<CheckResultInterface>();
		meta.check(remarks, null, null, null, null, null, null);
		// With the example's connection, check gives two remarks and the second is OK. Without a
		// connection, the first remark is an error.
		assertEquals(2, remarks.size());
		assertEquals(CheckResult.TYPE_RESULT_OK, remarks.get(1).getType());
		remarks.clear();
		meta.setDatabaseMeta(null);
		meta.check(remarks, null, null, null, null, null, null);
		assertEquals(CheckResult.TYPE_RESULT_ERROR, remarks.get(0).getType());
	}

	@Test
	public void grantAtRuntimeOnOracleNeedsItsConnection() throws Exception {
		TransMeta transMeta = new TransMeta(KTR);
		TableIncrementalInputMeta meta = (TableIncrementalInputMeta) transMeta.getSteps().get(0).getStepMetaInterface();
		meta.setGrantAtRuntime(true);
		meta.setGrantDatabaseMeta(new org.pentaho.di.core.database.DatabaseMeta(XMLHandler.loadXMLString(
				"<connection><name>ora</name><type>ORACLE</type></connection>").getDocumentElement()));
		// The Oracle grant connection has no server details, so preparation fails.
		assertFalse(new Trans(transMeta).prepareExecution());
	}
}
