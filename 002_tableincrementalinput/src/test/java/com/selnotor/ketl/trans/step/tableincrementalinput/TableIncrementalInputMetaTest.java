/*
 * Exercises the step's settings and generated SQL with no database server. A helper builds a meta
 * with two key fields and three reference mappings over two reference tables. The tests round-trip
 * that meta through XML and a Repository, compare the Oracle and MSSQL query and update SQL
 * exactly, and check the trigger definitions that TriggerFactory builds for each database type
 * from key types given directly.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.repository.StringObjectId;

import com.selnotor.ketl.trans.step.tableincrementalinput.trigger.SyncTrigger;
import com.selnotor.ketl.trans.step.tableincrementalinput.trigger.TriggerFactory;

/** The step's settings and the SQL it builds, without a server. */
public class TableIncrementalInputMetaTest {

	/**
	 * Builds a DatabaseMeta from only a name and a type element, which is enough for SQL
	 * generation but not for connecting.
	 */
	private static DatabaseMeta connection(String name, String type) throws Exception {
		return new DatabaseMeta(XMLHandler.loadXMLString("<connection><name>" + name + "</name><type>" + type
				+ "</type></connection>").getDocumentElement());
	}

	private static TableIncrementalInputMeta meta(DatabaseMeta databaseMeta) {
		TableIncrementalInputMeta meta = new TableIncrementalInputMeta();
		meta.setDatabaseMeta(databaseMeta);
		meta.setIdentity("1");
		meta.setSchemaName("S");
		meta.setTableName("T");
		meta.setShadowTableSchemaName("S");
		meta.setShadowTableName("T_SYNC");
		// Allocates two key fields and three reference entries, and each array set below has the
		// matching length.
		meta.allocate(2, 3);
		meta.setFieldName(new String[] { "ID", "CODE" });
		// The reference entries pair step fields with reference columns: ID and CODE join R1 on
		// RID and RCODE, and ID joins R2 on RID2.
		meta.setReferenceFieldName(new String[] { "ID", "CODE", "ID" });
		meta.setReferenceTableSchemaName(new String[] { "S", "S", "S" });
		meta.setReferenceTableName(new String[] { "R1", "R1", "R2" });
		meta.setReferenceTableFieldName(new String[] { "RID", "RCODE", "RID2" });
		return meta;
	}

	@Test
	public void settingsRoundTripThroughXmlAndRepository() throws Exception {
		List<DatabaseMeta> databases = new ArrayList<DatabaseMeta>();
		databases.add(connection("main", "MYSQL"));
		databases.add(connection("grant", "ORACLE"));
		TableIncrementalInputMeta meta = meta(databases.get(0));
		meta.setGrantDatabaseMeta(databases.get(1));
		meta.setGrantAtRuntime(true);
		meta.setCreateTriggerAtRuntime(false);
		meta.setSql("SELECT * FROM T WHERE A < 1");
		meta.setRetryMode(2);
		// This XML, with both connections, the grant flags, the custom SQL and the retry mode set,
		// is the reference that every reload must reproduce exactly.
		String xml = meta.getXML();

		TableIncrementalInputMeta loaded = new TableIncrementalInputMeta();
		// loadXML expects the step body wrapped in a step element, as in a ktr, plus the
		// connection list for the two connections.
		loaded.loadXML(XMLHandler.loadXMLString("<step>" + xml + "</step>").getDocumentElement(), databases,
				new HashMap<String, Counter>());
		assertEquals(xml, loaded.getXML());
		assertEquals("RCODE", loaded.getReferenceTableFieldName()[1]);
		assertEquals(2, loaded.getRetryMode());

		// Saves into a Repository and reads back by the same step id, so the repository path must
		// keep everything the XML keeps.
		Repository rep = new Repository();
		meta.saveRep(rep, new StringObjectId("trans"), new StringObjectId("step"));
		TableIncrementalInputMeta read = new TableIncrementalInputMeta();
		read.readRep(rep, new StringObjectId("step"), databases, new HashMap<String, Counter>());
		assertEquals(xml, read.getXML());
		assertEquals(2, read.getRetryMode());
	}

	@Test
	public void oracleAndMssqlSqlIsBuiltWithoutAServer() throws Exception {
		TableIncrementalInputMeta oracle = meta(connection("o", "ORACLE"));
		assertTrue(oracle.getQuerySQL(), oracle.getQuerySQL().endsWith(
				" WHERE A.OPERATESTATUS = 0 AND SYNCTIMES <  5 ORDER BY A.OPERATEID"));
		// Expected strings are compared character for character, double spaces included. For
		// operate id 7, Oracle's status update marks pending rows up to 7 by adding 2, and its
		// sync-times update adds 8.
		assertEquals("update S.T_SYNC set LAST_OPERATE_TIME = sysdate, OperateStatus = OperateStatus + 2.0 WHERE "
				+ "OPERATESTATUS = 0  AND OPERATEID <= 7 AND SYNCTIMES <  5", oracle.getUpdateStatusSql(7));
		assertEquals("update S.T_SYNC set SYNCTIMES = SYNCTIMES + 8.0, LAST_OPERATE_TIME = sysdate WHERE "
				+ "OPERATESTATUS = 0  AND OPERATEID <= 7 AND SYNCTIMES < 5", oracle.getUpdateSyncTimesSql(7));

		TableIncrementalInputMeta mssql = meta(connection("m", "MSSQL"));
		assertTrue(mssql.getUpdateStatusSql(7).contains("OperateStatus = OperateStatus + 2.0"));
		// The MSSQL query reads identity 1's status bit as (status / 2^1) % 2 and its counter as
		// (SYNCTIMES / 2^3) % 8. One failure adds 8, so the counter reads 1, and a row stops being
		// selected once the counter reaches 5.
		assertTrue(mssql.getQuerySQL(), mssql.getQuerySQL().contains(
				" WHERE  (A.OPERATESTATUS / POWER(2, 1)) % 2 = 0 AND  (SYNCTIMES / POWER(2, 3)) % 8 <  5"));
		assertTrue(mssql.getUpdateSyncTimesSql(7), mssql.getUpdateSyncTimesSql(7).contains("LAST_OPERATE_TIME = GETDATE() WHERE"));
		// Oracle's insert trigger needs the key field's type, which cannot be read without a
		// server, so a KettleDatabaseException is required here.
		try {
			oracle.getInsertTriggerDef();
			fail("a key field's type that can't be read makes no trigger");
		} catch (KettleDatabaseException expected) {
		}

		for (String type : new String[] { "MSSQL", "ORACLE" }) {
			String[] keys = { "ID" };
			String[] keyTypes = { "int" };
			SyncTrigger insert = TriggerFactory.createInsertTrigger(type, null, "S", "T", keys, keyTypes, "S", "T_SYNC");
			SyncTrigger update = TriggerFactory.createUpdateTrigger(type, null, "S", "T", keys, keyTypes, "S", "T_SYNC");
			SyncTrigger delete = TriggerFactory.createDeleteTrigger(type, null, "S", "T", keys, keyTypes, "S", "T_SYNC");
			assertEquals("TR_T_I TR_T_U TR_T_D", insert.getTriggerName() + " " + update.getTriggerName() + " " + delete.getTriggerName());
			for (SyncTrigger trigger : new SyncTrigger[] { insert, update, delete }) {
				String sql = trigger.getTriggerDefineSQL_WITHOUT_SYNCSIGN();
				// Every trigger names itself, writes to the shadow table and fills the new-key
				// column ID_NEW.
				assertTrue(sql, sql.contains(trigger.getTriggerName()) && sql.contains("S.T_SYNC") && sql.contains("ID_NEW"));
				// Oracle numbers each change MAX(OPERATEID) + 1, one session at a time
				assertEquals(sql, type.equals("ORACLE"), sql.contains("LOCK TABLE S.T_SYNC IN EXCLUSIVE MODE;"));
			}
			if (type.equals("MSSQL")) {
				// The MSSQL insert trigger writes the inserted key into both the old-key and
				// new-key columns.
				assertTrue(insert.getTriggerDefineSQL_WITHOUT_SYNCSIGN().contains(",INS.ID ,INS.ID"));
				// a changed key moves the pending insert, which the insert trigger records as 'I'
				assertTrue(update.getTriggerDefineSQL_WITHOUT_SYNCSIGN().contains("WHERE ID_OLD = @ID_OLD AND OPERATETYPE ='I'"));
				// an update that keeps the key records it as the new key too, which the step joins on
				assertTrue(update.getTriggerDefineSQL_WITHOUT_SYNCSIGN().contains("@PKCHANGED  , @ID_OLD , @ID_NEW \n"));
				// a delete of rows with and without a sync sign records those without
				assertTrue(delete.getTriggerDefineSQL().contains("FROM DELETED DEL WHERE DEL.SYNCSIGN IS NULL;"));
			}
		}
	}
}
