/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.trans.step;

import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;

public class BaseStepMeta implements Cloneable {
	/** The parent that steps hand to a Database they create. */
	public static final Object loggingObject = "BaseStepMeta";

	private boolean changed;
	protected Database[] databases;

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public void setChanged() {
		setChanged(true);
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean hasChanged() {
		return changed;
	}

	/**
	 * Always empty here; Kettle's returns the connections of databases.
	 */
	public DatabaseMeta[] getUsedDatabaseConnections() {
		return new DatabaseMeta[0];
	}
}
