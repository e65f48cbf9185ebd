/*
 * Connects once, runs each non-blank piece of the script in order, and disconnects in the finally
 * block, so the connection is closed even after an error. A failing statement is logged and
 * reported but does not stop the later ones. A failed connect runs nothing and yields a single
 * error line.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.logging.LogChannelInterface;

/**
 * 在一个连接上执行脚本：语句之间以只有 ~ 的行分隔（触发器体内含有 ;），没有 ~ 的脚本作为一条语句执行。
 * 返回每条语句和每个错误的文字报告。
 */
public class SQLExecutor {
	private DatabaseMeta databaseMeta;
	private String script;
	private LogChannelInterface log;

	public SQLExecutor(DatabaseMeta databaseMeta, String script, LogChannelInterface log) {
		this.databaseMeta = databaseMeta;
		this.script = script;
		this.log = log;
	}

	public String run() {
		StringBuffer report = new StringBuffer();
		Database db = new Database(this, databaseMeta);
		try {
			db.connect();
			// (?m) makes ^ and $ match at each line, so only a line holding nothing but ~ and
			// blanks splits; e.g. "A;\n ~ \nB;" gives "A;\n" and "\nB;", trimmed to "A;" and "B;".
			for (String statement : script.split("(?m)^\\s*~\\s*$")) {
				if (statement.trim().length() == 0) {
					continue;
				}
				try {
					db.execStatement(statement.trim());
					report.append("Executed: ").append(statement.trim()).append(Const.CR);
				} catch (KettleDatabaseException e) {
					log.logError("SQLExecutor", e.getMessage());
					report.append("Error: ").append(e.getMessage()).append(Const.CR);
				}
			}
		} catch (KettleDatabaseException e) {
			log.logError("SQLExecutor", e.getMessage());
			report.append("Error: ").append(e.getMessage()).append(Const.CR);
		} finally {
			db.disconnect();
		}
		return report.toString();
	}
}
