/*
 * Scans every .java file under src/main/java with regular expressions, after stripping comments,
 * and checks two kinds of literal keys. The stripped text is cached once in sources for both
 * tests. dictionaryHasEveryLiteralKey looks up each literal given to getCaption, getLabel,
 * getSentence, getPopUp, setModel or new RecordFieldFormat in the default DataModel.
 * bundlesHaveEveryLiteralKey first maps each ResourceBundle.getBundle assignment to a bundle name,
 * per file and per "Class.field". It then resolves each getString, getObject or getStringArray
 * read to one of those holders and looks for the key in the loaded bundle. Both tests gather
 * misses into sorted sets by place and fail with the summary from report.
 */
package com.jalratro.econnect;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Every literal key that the sources (src/main/java under the project root, the working
 * directory) ask the data dictionary or a package's Res bundle for is there, so no
 * screen shows a bare key and no class stops on a MissingResourceException.
 */
public class DictionaryCoverageTest {
	private static final Pattern COMMENT = Pattern.compile("(\"[^\"\\\\\\n]*(?:\\\\.[^\"\\\\\\n]*)*\"|'(?:\\\\.|[^'\\\\])')|//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
	/**
	 * Group 1 is the method name and group 2 the key; only a single literal argument without an
	 * escaped quote matches.
	 */
	private static final Pattern TEXT = Pattern.compile("\\b(getCaption|getLabel|getSentence|getPopUp)\\s*\\(\\s*\"([^\"]+)\"\\s*\\)");
	private static final Pattern MODEL = Pattern.compile("(?:\\bsetModel|\\bnew\\s+RecordFieldFormat)\\s*\\(\\s*\"([^\"]+)\"\\s*\\)");
	private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
	/**
	 * Group 1 is the package and group 2 the simple name; wildcard and static imports do not
	 * match.
	 */
	private static final Pattern IMPORT = Pattern.compile("^\\s*import\\s+([\\w.]+)\\.(\\w+)\\s*;", Pattern.MULTILINE);
	/** name = ResourceBundle.getBundle(X.class.getPackage().getName() + ".Res"); the bundle of X's package. */
	private static final Pattern HOLDER = Pattern.compile("\\b(\\w+)\\s*=\\s*(?:java\\.util\\.)?ResourceBundle\\s*\\.\\s*getBundle\\s*\\(([^;]*)\\)\\s*;");
	/**
	 * Only the first extends in a file is used, as the one superclass whose holders a read may
	 * inherit.
	 */
	private static final Pattern EXTENDS = Pattern.compile("\\bextends\\s+(?:[\\w]+\\.)*(\\w+)");
	/**
	 * Finds X.class inside the getBundle argument; the name may be qualified.
	 */
	private static final Pattern CLASS = Pattern.compile("([\\w.]+)\\s*\\.\\s*class\\b");
	/** [Owner.]holder.getString("KEY") (a key may be split into "A" + "B"). */
	private static final Pattern READ = Pattern.compile("(?:\\b(\\w+)\\s*\\.\\s*)?\\b(\\w+)\\s*\\.\\s*(?:getString|getObject|getStringArray)\\s*\\(\\s*(\"[^\"]*(?:\"\\s*\\+\\s*\"[^\"]*)*\")\\s*\\)");

	/**
	 * Filled on the first call to sources() and shared by both tests.
	 */
	private static Map<Path, String> sources;

	/** The sources without comments, by path. */
	private static synchronized Map<Path, String> sources() throws IOException {
		if (sources != null) {
			return sources;
		}
		Map<Path, String> read = new TreeMap<Path, String>();
		// A relative path, so it resolves against the working directory, which must be the project
		// root.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
				String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
				// Literals are put back as they were; quoteReplacement keeps a $ or \ inside them
				// from being read as replacement syntax. Comments become one space, so the tokens
				// on either side don't merge.
				read.put(f, COMMENT.matcher(text).replaceAll(m -> m.group(1) == null ? " " : Matcher.quoteReplacement(m.group(1))));
			}
		}
		return sources = read;
	}

	@Test
	public void dictionaryHasEveryLiteralKey() throws IOException {
		DataModel dm = DataModel.getDefault();
		Map<String, TreeSet<String>> missing = new TreeMap<String, TreeSet<String>>();
		for (Map.Entry<Path, String> e : sources().entrySet()) {
			// Names 3 to 6 of the path, without the file name:
			// src/main/java/com/jalratro/econnect/x/Y.java has 8 names, min(7, 7) = 7, so part is
			// com/jalratro/econnect/x.
			String part = e.getKey().subpath(3, Math.min(7, e.getKey().getNameCount() - 1)).toString();
			for (Matcher m = TEXT.matcher(e.getValue()); m.find();) {
				String key = m.group(2), kind = m.group(1);
				// DataModel hands back the very key object it was given when it has no entry.
				String text = kind.equals("getCaption") ? dm.getCaption(key) : kind.equals("getLabel") ? dm.getLabel(key)
						: kind.equals("getSentence") ? dm.getSentence(key) : dm.getPopUp(key);
				if (text == key) {
					// substring(3) drops "get", so getPopUp is filed under "popup", for example
					// "com/jalratro/econnect/x popup".
					missing.computeIfAbsent(part + " " + kind.substring(3).toLowerCase(), k -> new TreeSet<String>()).add(key);
				}
			}
			for (Matcher m = MODEL.matcher(e.getValue()); m.find();) {
				// A null column model means the name passed to setModel or RecordFieldFormat has
				// no dictionary column.
				if (dm.getColumnModel(m.group(1)) == null) {
					missing.computeIfAbsent(part + " column", k -> new TreeSet<String>()).add(m.group(1));
				}
			}
		}
		assertTrue(report("dictionary entries", missing), missing.isEmpty());
	}

	@Test
	public void bundlesHaveEveryLiteralKey() throws IOException {
		Map<Path, String> sources = sources();
		Map<Path, Map<String, String>> holders = new HashMap<Path, Map<String, String>>();
		Map<String, String> owned = new HashMap<String, String>(); // "Class.holder" -> bundle
		for (Map.Entry<Path, String> e : sources.entrySet()) {
			Matcher pm = PACKAGE.matcher(e.getValue());
			// A file without a package statement resolves holders against the empty package.
			String pkg = pm.find() ? pm.group(1) : "";
			Map<String, String> imports = new HashMap<String, String>();
			for (Matcher m = IMPORT.matcher(e.getValue()); m.find();) {
				// Maps each imported simple name to its package, to resolve X.class below.
				imports.put(m.group(2), m.group(1));
			}
			// The file name up to its first dot: Foo.java gives Foo.
			String owner = e.getKey().getFileName().toString().replaceFirst("\\..*", "");
			for (Matcher m = HOLDER.matcher(e.getValue()); m.find();) {
				Matcher c = CLASS.matcher(m.group(2));
				// Without an X.class in the argument, the bundle is taken as that of the file's
				// own class.
				String cls = c.find() ? c.group(1).replaceAll("\\s", "") : owner;
				// A lowercase first letter means a qualified name: com.a.B.class gives com.a.Res.
				// Otherwise the first segment of the name is looked up among the imports, falling
				// back to the file's own package: Other.class with import com.x.Other gives
				// com.x.Res.
				String bundle = (Character.isLowerCase(cls.charAt(0)) ? cls.substring(0, cls.lastIndexOf('.'))
						: imports.getOrDefault(cls.replaceFirst("\\..*", ""), pkg)) + ".Res";
				// Per file by field name, for unqualified reads in the same file.
				holders.computeIfAbsent(e.getKey(), k -> new HashMap<String, String>()).put(m.group(1), bundle);
				// By "Class.field", for reads qualified with the class name and for holders
				// inherited through extends.
				owned.put(owner + "." + m.group(1), bundle);
			}
		}
		Map<String, TreeSet<String>> missing = new TreeMap<String, TreeSet<String>>();
		Map<String, ResourceBundle> bundles = new HashMap<String, ResourceBundle>();
		for (Map.Entry<Path, String> e : sources.entrySet()) {
			Map<String, String> local = holders.getOrDefault(e.getKey(), new HashMap<String, String>());
			Matcher sm = EXTENDS.matcher(e.getValue());
			String sup = sm.find() ? sm.group(1) : ""; // a holder inherited from the superclass
			for (Matcher m = READ.matcher(e.getValue()); m.find();) {
				String q = m.group(1), name = m.group(2);
				// An unqualified or this. read uses the file's own holder or else the superclass's
				// holder of that name; Owner.field uses the holder recorded for that class. A read
				// that matches no holder is skipped, so getString calls on other objects are never
				// reported.
				String bundle = q == null || q.equals("this") ? local.getOrDefault(name, owned.get(sup + "." + name))
						: owned.get(q + "." + name);
				if (bundle == null) {
					continue;
				}
				// Joins a split literal: "A" + "B" becomes "AB", and the outer quotes are then cut
				// off.
				String key = m.group(3).replaceAll("\"\\s*\\+\\s*\"", "");
				key = key.substring(1, key.length() - 1);
				// Each bundle is loaded once; computeIfAbsent stores no null result, so a missing
				// bundle is looked up again at every read.
				ResourceBundle rb = bundles.computeIfAbsent(bundle, b -> {
					try {
						return ResourceBundle.getBundle(b);
					} catch (MissingResourceException x) {
						return null;
					}
				});
				if (rb == null || !rb.containsKey(key)) {
					// Keys read from a bundle that cannot be loaded are filed under its name with
					// " (no bundle)".
					missing.computeIfAbsent(bundle + (rb == null ? " (no bundle)" : ""), k -> new TreeSet<String>()).add(key);
				}
			}
		}
		assertTrue(report("bundle keys", missing), missing.isEmpty());
	}

	private static String report(String what, Map<String, TreeSet<String>> missing) {
		List<String> lines = new ArrayList<String>();
		missing.forEach((where, keys) -> lines.add(where + " (" + keys.size() + "): " + String.join(", ", keys)));
		// Counts distinct place-and-key pairs after removing a leading three-digit_word prefix
		// from the place, so places that differ only in that prefix count a key once.
		long distinct = missing.entrySet().stream().flatMap(e -> e.getValue().stream()
				.map(k -> e.getKey().replaceFirst("^\\d{3}_\\w+ ", "") + " " + k)).distinct().count();
		// For example "3 distinct bundle keys missing:" followed by one line per place with its
		// count and keys.
		return distinct + " distinct " + what + " missing:\n" + String.join("\n", lines);
	}
}
