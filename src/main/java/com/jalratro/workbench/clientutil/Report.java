/*
 * Fills JasperReports templates and prints or previews them, and turns report list files into
 * actions. An action from buildReportAction reads the list entries and either offers them in a
 * popup or runs them all. For each run, launch() asks the Builder for parameters and data,
 * optionally under a Controller. run() then applies the entry's Tuner, resolves the template path
 * and creates a Report, whose constructor loads the cached template and fills it at once. print()
 * and preview() only output the filled result.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JasperViewer;

/**
 * A printed report: a JasperReports template filled with parameters and a data source.
 * <p>
 * Templates are classpath resources (or files) ending in .jrxml (compiled on first use) or .jasper;
 * a .jasper that is not found falls back to the .jrxml of the same name. The data is a Borland
 * data set, a record set, a JRDataSource, or null for one empty detail row; report fields are the
 * column or field names.
 * <p>
 * Report list files ("listFile.rpl", or "listFile_&lt;locale&gt;.rpl" first) offer the reports of
 * a screen, one a line as "key=value;key=value" with the keys name (required), caption, file (the
 * template; default name.jrxml; a bare file name is taken from the list file's folder),
 * mode (print, dialog or preview; default print), tuner (a {@link Tuner} class), tunerArg and
 * enabled (F leaves the entry out); a screen may read further keys of its own.
 */
public class Report {
  /** Fills the parameters and the data of the report entry with the given name. */
  public interface Builder {
    /**
     * Sets parameters.value and data.value for the entry name; leaving either null gives an empty
     * parameter map or a single empty detail row.
     */
    void build(String name, VariantHolder<HashMap<String, Object>> parameters, VariantHolder<Object> data);
  }

  /** Decides when (and how often) the chosen report runs, calling executor.execute() each time. */
  public interface Controller {
    /**
     * May call executor.execute() zero or more times. Each call builds, fills and outputs the
     * report anew, and its errors are shown without reaching the controller.
     */
    void execute(Executor executor);
  }

  public interface Executor {
    void execute();
  }

  /** Adjusts the parameters (or data) of a report entry just before it is filled. */
  public interface Tuner {
    /**
     * Runs after the builder and before filling, and changes to parameters reach the report
     * because the constructor copies the map only afterwards. dataSource may be null.
     */
    void tune(String arg, HashMap<String, Object> parameters, Object dataSource);
  }

  /** Tells how many times the document with the key has been printed. */
  public interface PrintTimesGetter {
    int get(Object key);
  }

  /** When set, templates receive it as parameter PRINT_TIMES_GETTER (e.g. to mark reprints). */
  public static PrintTimesGetter defaultPrintTimesGetter = null;

  /**
   * Compiled templates keyed by the name passed in. Nothing here removes an entry, so each
   * template is loaded at most once while this class is loaded.
   */
  private static final HashMap<String, JasperReport> templates = new HashMap<String, JasperReport>();

  /**
   * The filled report, produced once in the constructor; print and preview may be called on it any
   * number of times.
   */
  private final JasperPrint jasperPrint;

  public Report(String template, HashMap<String, Object> parameters, Object data) throws Exception {
    // The caller's map is copied, so adding PRINT_TIMES_GETTER leaves it unchanged.
    HashMap<String, Object> values = parameters == null ? new HashMap<String, Object>()
        : new HashMap<String, Object>(parameters);
    if (defaultPrintTimesGetter != null) {
      values.put("PRINT_TIMES_GETTER", defaultPrintTimesGetter);
    }
    // Null data becomes a data source of one empty record, so the template still has one row to
    // fill.
    jasperPrint = JasperFillManager.fillReport(loadTemplate(template), values,
        data == null ? new JREmptyDataSource(1) : toDataSource(data));
  }

  /** Prints on the default printer, or after the print dialog when withDialog is true. */
  public void print(boolean withDialog) throws Exception {
    JasperPrintManager.printReport(jasperPrint, withDialog);
  }

  public void preview() {
    // The false argument keeps the program running when the viewer window is closed.
    JasperViewer.viewReport(jasperPrint, false);
  }

  private static synchronized JasperReport loadTemplate(String template) throws Exception {
    JasperReport report = templates.get(template);
    if (report == null) {
      URL url = locate(template);
      // If "rpt/Order.jasper" is not found, it is retried as "rpt/Order.jrxml", and the result is
      // cached under the name asked for.
      if (url == null && template.endsWith(".jasper")) {
        url = locate(template.substring(0, template.length() - 7) + ".jrxml");
      }
      if (url == null) {
        throw new FileNotFoundException("Report template not found: " + template);
      }
      try (InputStream in = url.openStream()) {
        // The URL's own ending decides between loading a compiled object and compiling, so a
        // fallback .jrxml is compiled.
        report = url.getPath().endsWith(".jasper") ? (JasperReport) JRLoader.loadObject(in)
            : JasperCompileManager.compileReport(in);
      }
      templates.put(template, report);
    }
    return report;
  }

  private static URL locate(String name) throws IOException {
    // The classpath is tried before the file system; a file name is relative to the working
    // directory and must be a regular file.
    URL url = Report.class.getClassLoader().getResource(name);
    if (url == null && new File(name).isFile()) {
      url = new File(name).toURI().toURL();
    }
    return url;
  }

  private static JRDataSource toDataSource(Object data) {
    if (data instanceof JRDataSource) {
      return (JRDataSource) data;
    }
    if (data instanceof DataSet) {
      return buildReportDataSet((DataSet) data);
    }
    if (data instanceof RecordSet) {
      return buildReportDataSet((RecordSet) data);
    }
    // Any other type is rejected; null never reaches here because the constructor handles it.
    throw new IllegalArgumentException("Unsupported report data: " + data.getClass().getName());
  }

  /** The rows of a data set as a report data source (the data set's cursor is not moved). */
  public static JRDataSource buildReportDataSet(DataSet dataSet) {
    List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
    Variant v = new Variant();
    // Reads each cell by column and row index instead of moving the cursor, reusing one Variant
    // for every cell; null cells become null map values.
    for (int row = 0; row < dataSet.rowCount(); row++) {
      HashMap<String, Object> values = new HashMap<String, Object>();
      for (int i = 0; i < dataSet.getColumnCount(); i++) {
        // A name used by two columns stands for the first of them, as in the data set itself.
        if (!values.containsKey(dataSet.getColumn(i).getColumnName())) {
          dataSet.getVariant(i, row, v);
          values.put(dataSet.getColumn(i).getColumnName(), v.isNull() ? null : v.getAsObject());
        }
      }
      rows.add(values);
    }
    return new JRMapCollectionDataSource(rows);
  }

  /** The records of a record set as a report data source (fields under their own names). */
  public static JRDataSource buildReportDataSet(RecordSet recordSet) {
    List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
    for (int i = 0; i < recordSet.recordCount(); i++) {
      // A null map puts every field under its own name.
      rows.add(buildParametersFromRecord(recordSet.getRecord(i), null));
    }
    return new JRMapCollectionDataSource(rows);
  }

  /**
   * The columns of the current row as report parameters: all of them under their own names, or,
   * when a map from column name to parameter name is given, only the mapped columns under the
   * mapped names.
   */
  public static HashMap<String, Object> buildParametersFromRow(ReadRow row, Map<String, ?> fieldToParameterNames) {
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    Variant v = new Variant();
    for (int i = 0; i < row.getColumnCount(); i++) {
      String name = parameterName(row.getColumn(i).getColumnName(), fieldToParameterNames);
      // A column whose mapped name is null is left out, and when two columns give the same name
      // the first one wins. The map {CUST_NO: "customer"} gives just "customer" with that column's
      // value.
      if (name != null && !parameters.containsKey(name)) {
        row.getVariant(i, v);
        parameters.put(name, v.isNull() ? null : v.getAsObject());
      }
    }
    return parameters;
  }

  /** The fields of a record as report parameters, named as buildParametersFromRow names them. */
  public static HashMap<String, Object> buildParametersFromRecord(Record record, Map<String, ?> fieldToParameterNames) {
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    RecordFormat format = record.getFormat();
    for (int i = 0; i < format.fieldCount(); i++) {
      String field = format.getFields().get(i).getName();
      String name = parameterName(field, fieldToParameterNames);
      // Unlike the row version there is no first-wins check, so a later field with the same
      // parameter name overwrites an earlier one.
      if (name != null) {
        parameters.put(name, record.getField(field).getAsObject());
      }
    }
    return parameters;
  }

  private static String parameterName(String field, Map<String, ?> fieldToParameterNames) {
    if (fieldToParameterNames == null) {
      return field;
    }
    Object name = fieldToParameterNames.get(field);
    return name == null ? null : name.toString();
  }

  public static ActionListener buildReportAction(Component anchor, String listFile, Builder builder) {
    return buildReportAction(anchor, listFile, null, builder, null);
  }

  public static ActionListener buildReportAction(Component anchor, String listFile, Builder builder,
      Controller controller) {
    return buildReportAction(anchor, listFile, null, builder, controller);
  }

  /**
   * An action that runs the reports of a list file (only those whose name or caption is among
   * names, when names are given). With an anchor and several reports, a popup menu under the anchor
   * offers them; otherwise every report runs. The builder supplies each report's data, and the
   * controller, when given, decides when the report runs.
   */
  public static ActionListener buildReportAction(final Component anchor, final String listFile,
      final String[] names, final Builder builder, final Controller controller) {
    return new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        try {
          // The list is read on every action, so the entries reflect the list file as it is at
          // that moment.
          List<HashMap<String, String>> entries = readEntries(listFile, names);
          if (entries.isEmpty()) {
            // An empty list after filtering is reported through the error dialog below, like any
            // other failure.
            throw new FileNotFoundException("No report is listed in " + listFile);
          }
          if (anchor != null && entries.size() > 1) {
            JPopupMenu menu = new JPopupMenu();
            for (final HashMap<String, String> entry : entries) {
              JMenuItem item = new JMenuItem(caption(entry));
              item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                  launch(anchor, listFile, entry, builder, controller);
                }
              });
              menu.add(item);
            }
            // The menu opens just below the anchor's left edge, and the chosen item launches only
            // that entry.
            menu.show(anchor, 0, anchor.getHeight());
          } else {
            // Without an anchor every entry runs in list order, so one action may print several
            // reports.
            for (HashMap<String, String> entry : entries) {
              launch(anchor, listFile, entry, builder, controller);
            }
          }
        } catch (Exception ex) {
          showError(anchor, ex, listFile);
        }
      }
    };
  }

  private static void launch(final Component anchor, final String listFile, final HashMap<String, String> entry,
      final Builder builder, Controller controller) {
    Executor executor = new Executor() {
      public void execute() {
        try {
          VariantHolder<HashMap<String, Object>> parameters = new VariantHolder<HashMap<String, Object>>();
          VariantHolder<Object> data = new VariantHolder<Object>();
          // The builder runs inside the executor, so each run a controller makes gets freshly
          // built parameters and data.
          builder.build(entry.get("name"), parameters, data);
          run(listFile, entry, parameters.value, data.value);
        } catch (Exception ex) {
          // A failure in one run is shown under the report's caption and does not stop the other
          // runs.
          showError(anchor, ex, caption(entry));
        }
      }
    };
    if (controller != null) {
      controller.execute(executor);
    } else {
      executor.execute();
    }
  }

  /** Runs one entry of a report list: tuner, template and output as the entry says. */
  static void run(String listFile, HashMap<String, String> entry, HashMap<String, Object> parameters,
      Object data) throws Exception {
    if (parameters == null) {
      // Replaced by an empty map so the tuner and the Report always get a map.
      parameters = new HashMap<String, Object>();
    }
    String tuner = entry.get("tuner");
    // The tuner class is loaded by name and needs a no-argument constructor. A fresh instance is
    // made for every run and receives tunerArg, which may be null.
    if (tuner != null && tuner.length() > 0) {
      ((Tuner) Class.forName(tuner).getDeclaredConstructor().newInstance()).tune(entry.get("tunerArg"),
          parameters, data);
    }
    String file = entry.get("file");
    if (file == null || file.length() == 0) {
      file = entry.get("name") + ".jrxml";
    }
    // A path without '/' is placed next to the list file: list "rpt/order/list" with name invoice
    // gives "rpt/order/invoice.jrxml". A list file without '/' leaves the name as it is.
    if (file.indexOf('/') < 0 && listFile.lastIndexOf('/') >= 0) {
      file = listFile.substring(0, listFile.lastIndexOf('/') + 1) + file;
    }
    Report report = new Report(file, parameters, data);
    String mode = entry.get("mode");
    // The mode is matched ignoring case; a missing or unknown mode prints without a dialog.
    if ("preview".equalsIgnoreCase(mode)) {
      report.preview();
    } else {
      report.print("dialog".equalsIgnoreCase(mode));
    }
  }

  /** Whether the report list file is there (as readEntries looks for it). */
  public static boolean hasList(String listFile) {
    try {
      // With default locale de_DE and list file "list", the first name tried is "list_de_DE.rpl".
      return locate(listFile + "_" + Locale.getDefault() + ".rpl") != null || locate(listFile + ".rpl") != null;
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  /**
   * The entries of a report list file that have a name (and match names, when given); an entry
   * set to enabled=F is left out.
   */
  public static List<HashMap<String, String>> readEntries(String listFile, String[] names) throws IOException {
    ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
    // Only one file is read: when the locale file exists it replaces the plain one entirely rather
    // than adding to it.
    URL url = locate(listFile + "_" + Locale.getDefault() + ".rpl");
    if (url == null) {
      url = locate(listFile + ".rpl");
    }
    if (url == null) {
      throw new FileNotFoundException("Report list not found: " + listFile);
    }
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        HashMap<String, String> entry = new HashMap<String, String>();
        for (String pair : line.split(";")) {
          int eq = pair.indexOf('=');
          if (eq > 0) {
            // Pairs lacking '=' or a key are ignored, the value is split at the first '=', and a
            // repeated key keeps its last value.
            entry.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
          }
        }
        String name = entry.get("name");
        // An entry needs a non-empty name, and enabled set to F or false in any case drops it.
        // When names are given, they must contain the entry's name or its caption.
        if (name != null && name.length() > 0 && !"F".equalsIgnoreCase(entry.get("enabled"))
            && !"false".equalsIgnoreCase(entry.get("enabled")) && (names == null || Arrays.asList(names).contains(name)
            || Arrays.asList(names).contains(entry.get("caption")))) {
          entries.add(entry);
        }
      }
    }
    return entries;
  }

  private static String caption(HashMap<String, String> entry) {
    String caption = entry.get("caption");
    // Falls back to the name when the caption is missing or empty.
    return caption == null || caption.length() == 0 ? entry.get("name") : caption;
  }

  private static void showError(Component parent, Exception ex, String title) {
    // The stack trace goes to standard error; the dialog shows the message, or the exception's
    // toString when it has none.
    ex.printStackTrace();
    JOptionPane.showMessageDialog(parent, ex.getMessage() == null ? ex.toString() : ex.getMessage(), title,
        JOptionPane.ERROR_MESSAGE);
  }
}
