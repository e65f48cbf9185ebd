/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.trans;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.pentaho.di.core.Counter;
import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.steps.datagrid.DataGridMeta;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A transformation read from a .ktr file: its connections, its steps (each step's type is a plug-in id,
 * resolved through the plugin.xml files found under the folder named by the property kettle.plugins, by
 * default the working folder; Kettle's own Data Grid step is built in) and its hops.
 */
public class TransMeta implements VariableSpace {
	private final List<DatabaseMeta> databases = new ArrayList<DatabaseMeta>();
	private final List<StepMeta> steps = new ArrayList<StepMeta>();
	private final List<String[]> hops = new ArrayList<String[]>();

	public TransMeta(String filename) throws KettleException {
		Node transNode = XMLHandler.loadXMLFile(filename).getDocumentElement();
		for (int i = 0; i < XMLHandler.countNodes(transNode, "connection"); i++) {
			databases.add(new DatabaseMeta(XMLHandler.getSubNodeByNr(transNode, "connection", i)));
		}
		Node order = XMLHandler.getSubNode(transNode, "order");
		for (int i = 0; i < XMLHandler.countNodes(order, "hop"); i++) {
			Node hop = XMLHandler.getSubNodeByNr(order, "hop", i);
			// Only the from and to tags are read. Kettle also reads each hop's enabled flag and
			// leaves disabled hops out when it looks for a step's previous steps; here every hop
			// counts.
			hops.add(new String[] { XMLHandler.getTagValue(hop, "from"), XMLHandler.getTagValue(hop, "to") });
		}
		List<StepMeta> unordered = new ArrayList<StepMeta>();
		for (int i = 0; i < XMLHandler.countNodes(transNode, "step"); i++) {
			Node stepNode = XMLHandler.getSubNodeByNr(transNode, "step", i);
			StepMetaInterface meta = loadStepPlugin(XMLHandler.getTagValue(stepNode, "type"));
			meta.loadXML(stepNode, databases, new HashMap<String, Counter>());
			unordered.add(new StepMeta(XMLHandler.getTagValue(stepNode, "name"), meta));
		}
		// hop order: a step comes after every step that hops to it
		while (!unordered.isEmpty()) {
			int before = unordered.size();
			for (StepMeta stepMeta : new ArrayList<StepMeta>(unordered)) {
				boolean ready = true;
				for (String[] hop : hops) {
					ready &= !hop[1].equals(stepMeta.getName()) || findStep(hop[0]) != null;
				}
				if (ready) {
					steps.add(stepMeta);
					unordered.remove(stepMeta);
				}
			}
			if (unordered.size() == before) {
				throw new KettleException("The hops of [" + filename + "] form a loop or name a missing step");
			}
		}
	}

	private static StepMetaInterface loadStepPlugin(String id) throws KettleException {
		if ("DataGrid".equals(id)) {
			return new DataGridMeta();
		}
		// Kettle finds step plug-ins through its plug-in registry. This stub walks at most four
		// folder levels below kettle.plugins and takes the first plugin.xml whose id attribute
		// matches.
		try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("kettle.plugins", ".")), 4)) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.endsWith("plugin.xml"))::iterator) {
				Element plugin = XMLHandler.loadXMLFile(file.toString()).getDocumentElement();
				if (id.equals(plugin.getAttribute("id"))) {
					return (StepMetaInterface) Class.forName(plugin.getAttribute("classname")).getConstructor().newInstance();
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new KettleException("Unable to load step plug-in [" + id + "]", e);
		}
		throw new KettleException("No plugin.xml found for step type [" + id + "]");
	}

	public List<StepMeta> getSteps() {
		return steps;
	}

	public StepMeta findStep(String name) {
		for (StepMeta stepMeta : steps) {
			if (stepMeta.getName().equals(name)) {
				return stepMeta;
			}
		}
		return null;
	}

	public List<StepMeta> getPreviousSteps(StepMeta stepMeta) {
		List<StepMeta> previous = new ArrayList<StepMeta>();
		for (String[] hop : hops) {
			if (hop[1].equals(stepMeta.getName())) {
				for (StepMeta from : steps) {
					if (from.getName().equals(hop[0])) {
						previous.add(from);
					}
				}
			}
		}
		return previous;
	}

	public List<DatabaseMeta> getDatabases() {
		return databases;
	}

	public int nrDatabases() {
		return databases.size();
	}

	public DatabaseMeta getDatabase(int i) {
		return databases.get(i);
	}

	public DatabaseMeta findDatabase(String name) {
		return DatabaseMeta.findDatabase(databases, name);
	}

	public DBCache getDbCache() {
		return DBCache.getInstance();
	}
}
