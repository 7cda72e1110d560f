/*
 * Holds one flat key-value map, read once from the dictionary resources, and answers text and
 * column lookups from it by key prefix: caption., label., sentence., popup. and column. The
 * default instance is built lazily on first use and shared. FormatTable derives its record formats
 * from the same map and caches them, so their field order follows the order in which the entries
 * were read.
 */
package com.jalratro.econnect;

import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.JarEntry;

/**
 * The data dictionary: captions, labels, message sentences, pop-up texts and the column models
 * (type, precision, scale) of the database columns. It is read from every dictionary/*.properties
 * file on the class path (plain properties files; see the keys below), in name order.
 */
public class DataModel {
	/**
	 * Built on the first getDefault call and never reloaded afterwards.
	 */
	private static DataModel defaultModel;

	/** Shown after a hot key in key hint lists (dictionary key "symbol.prompt"). */
	public String promptSymbol;

	private final Map<String, String> entries;
	private final FormatTable formatTable = new FormatTable();

	DataModel(Map<String, String> entries) {
		this.entries = entries;
		// A dictionary without symbol.prompt leaves the symbol empty rather than null.
		this.promptSymbol = entries.getOrDefault("symbol.prompt", "");
	}

	public static synchronized DataModel getDefault() {
		if (defaultModel == null) {
			defaultModel = new DataModel(load(DataModel.class.getClassLoader()));
		}
		return defaultModel;
	}

	/** The text of caption.KEY, or KEY itself when the dictionary lacks it. */
	public String getCaption(String key) {
		return text("caption.", key);
	}

	public String getLabel(String key) {
		return text("label.", key);
	}

	/** A java.text.MessageFormat pattern. */
	public String getSentence(String key) {
		return text("sentence.", key);
	}

	public String getPopUp(String key) {
		return text("popup.", key);
	}

	private String text(String kind, String key) {
		String s = entries.get(kind + key);
		// A missing entry falls back to the bare key, so it shows on screen as its key instead of
		// failing; for example, getCaption("RLB") without caption.RLB gives "RLB".
		return s == null ? key : s;
	}

	public FormatTable getFormatTable() {
		return formatTable;
	}

	/** The model of "TABLE.COLUMN" (entry column.TABLE.COLUMN=TYPE,precision,scale), or null. */
	public ColumnModel getColumnModel(String model) {
		String spec = model == null ? null : entries.get("column." + model);
		if (spec == null) {
			return null;
		}
		String[] p = spec.split(",");
		try {
			// The type name is looked up by reflection as a static int field of Variant, so it
			// must spell one of that class's constant names exactly.
			int type = Variant.class.getField(p[0].trim()).getInt(null);
			// For example, column.RLB.QTY=TYPE,12,2 gives precision 12 and scale 2, and a missing
			// part becomes 0. Without caption.RLB.QTY the caption is the text after the last dot,
			// "QTY".
			return new ColumnModel(type, p.length > 1 ? Integer.parseInt(p[1].trim()) : 0,
					p.length > 2 ? Integer.parseInt(p[2].trim()) : 0,
					entries.getOrDefault("caption." + model, model.substring(model.lastIndexOf('.') + 1)));
		} catch (ReflectiveOperationException | NumberFormatException e) {
			// An unknown type name or a non-numeric precision or scale fails at once, naming the
			// faulty entry.
			throw new IllegalStateException("Bad dictionary entry column." + model + "=" + spec, e);
		}
	}

	/** The attributes of a dictionary column. */
	public static final class ColumnModel implements Serializable {
		private static final long serialVersionUID = 1L;

		/** A com.borland.dx.dataset.Variant type constant. */
		public final int variantType;
		public final int precision;
		public final int scale;
		public final String caption;

		public ColumnModel(int variantType, int precision, int scale, String caption) {
			this.variantType = variantType;
			this.precision = precision;
			this.scale = scale;
			this.caption = caption;
		}
	}

	/** The record formats of the dictionary's tables. */
	public class FormatTable {
		private final Map<String, RecordFormat> formats = new HashMap<String, RecordFormat>();

		/** The format made of the table's columns in dictionary order (shared: clone it before
		 *  changing it), or null when the dictionary has no column of that table. */
		public synchronized RecordFormat getRecord(String table) {
			// Only formats that were found are cached; a table with no columns is rescanned on
			// every call.
			RecordFormat f = formats.get(table);
			if (f == null) {
				String prefix = "column." + table + ".";
				f = new RecordFormat(table);
				for (String key : entries.keySet()) {
					// For table RLB the prefix is column.RLB., so column.RLB.QTY becomes field
					// RLB.QTY, while a deeper key such as column.RLB.QTY.X is skipped.
					if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) < 0) {
						f.appendField(new RecordFieldFormat(key.substring("column.".length())));
					}
				}
				if (f.fieldCount() == 0) {
					return null;
				}
				formats.put(table, f);
			}
			return f;
		}
	}

	/** Reads every dictionary/*.properties resource, keeping the keys in file order. */
	static Map<String, String> load(ClassLoader loader) {
		Map<String, String> entries = new LinkedHashMap<String, String>();
		try {
			TreeSet<String> names = new TreeSet<String>();
			Map<String, URL> urls = new HashMap<String, URL>();
			Enumeration<URL> dirs = loader.getResources("dictionary");
			while (dirs.hasMoreElements()) {
				URL dir = dirs.nextElement();
				for (String name : list(dir)) {
					// When two class-path directories hold a file of the same name, only the first
					// one found is read.
					if (name.endsWith(".properties") && urls.putIfAbsent(name, new URL(dir + "/" + name)) == null) {
						names.add(name);
					}
				}
			}
			// Files are read in sorted name order. A key repeated in a later file replaces the
			// earlier value but keeps its first position in the map.
			for (String name : names) {
				try (InputStream in = urls.get(name).openStream()) {
					new Properties() {
						private static final long serialVersionUID = 1L;

						// Properties.load stores each pair through put, so overriding put sends
						// the pairs into the ordered map in file order instead of into the
						// Properties table.
						public synchronized Object put(Object k, Object v) {
							entries.put((String) k, (String) v);
							return null;
						}
					}.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the data dictionary", e);
		}
		return entries;
	}

	private static List<String> list(URL dir) throws IOException {
		List<String> names = new ArrayList<String>();
		if ("file".equals(dir.getProtocol())) {
			// File.list gives null when the path is not a readable directory, and that counts as
			// no files. The replacement undoes only the URL encoding of spaces.
			String[] files = new File(dir.getPath().replace("%20", " ")).list();
			for (String f : files == null ? new String[0] : files) {
				names.add(f);
			}
		} else if ("jar".equals(dir.getProtocol())) {
			Enumeration<JarEntry> e = ((JarURLConnection) dir.openConnection()).getJarFile().entries();
			while (e.hasMoreElements()) {
				String n = e.nextElement().getName();
				// "dictionary/" is 11 characters long. The checks keep direct children such as
				// dictionary/a.properties and drop both the directory entry itself and anything in
				// subdirectories. Every entry of the jar is scanned to find them.
				if (n.startsWith("dictionary/") && n.indexOf('/', 11) < 0 && n.length() > 11) {
					names.add(n.substring(11));
				}
			}
		}
		return names;
	}
}
