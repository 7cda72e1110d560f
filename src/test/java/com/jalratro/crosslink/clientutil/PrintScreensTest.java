/*
 * Reads ../shared/print-screens.txt, which holds one screen per line as a source path followed by
 * a second column, and checks each screen's report lists. The list derived from the screen's path
 * is always checked. When the second column is a document type, the list returned by
 * ReportBuilder's default list file getter is checked too. check reads a list with
 * Report.readEntries, resolves each entry's template on the classpath and compiles it with
 * JasperCompileManager. Each problem goes into the shared failures list instead of stopping the
 * run, so one run reports every broken screen.
 */
package com.jalratro.crosslink.clientutil;

import static org.junit.Assert.assertTrue;

import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.workbench.clientutil.Report;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.junit.Test;

/**
 * Every screen of ../shared/print-screens.txt finds its report list as its print action does
 * (reports/&lt;entity&gt; beside the screen, EntityFrame.getReportName) and, for a document type,
 * as printing by key does (ReportBuilder's list file getter, DocHelper.getReportListFile); each
 * entry's template (as Report.run names it) compiles. All failures are reported together.
 */
public class PrintScreensTest {
  @Test
  public void everyPrintScreenFindsItsReportListAndTemplates() throws Exception {
    List<String> failures = new ArrayList<String>();
    for (String line : Files.readAllLines(Paths.get("../shared/print-screens.txt"), StandardCharsets.UTF_8)) {
      String[] screen = line.trim().split("\\s+");
      // Skips comment lines and lines with fewer than two columns; a blank line splits to one
      // empty column and is skipped as well.
      if (screen[0].startsWith("#") || screen.length < 2) {
        continue;
      }
      // Keeps the path after /src/main/java/ and drops its last 10 characters:
      // a/src/main/java/com/x/client/CardOpenFrame.java gives com/x/client/CardOpen.
      String entity = screen[0].substring(screen[0].indexOf("/src/main/java/") + 15, screen[0].length() - 10);
      // Inserts reports/ before the last segment: com/x/client/CardOpen becomes
      // com/x/client/reports/CardOpen.
      String listFile = entity.substring(0, entity.lastIndexOf('/') + 1) + "reports" + entity.substring(entity.lastIndexOf('/'));
      check(screen[0], listFile, failures);
      if (DocHelper.isDocType(screen[1])) {
        check(screen[0] + " " + screen[1], ReportBuilder.defaultListFileGetter.getListFile(screen[1]), failures);
      }
    }
    // The message carries the count and every failure line, one per line.
    assertTrue(failures.size() + " failures:\n" + String.join("\n", failures), failures.isEmpty());
  }

  private static void check(String screen, String listFile, List<String> failures) {
    // Any exception, from reading the list or compiling a template, ends this list's check with
    // one failure line; the remaining screens are still checked.
    try {
      List<HashMap<String, String>> entries = Report.readEntries(listFile, null);
      if (entries.isEmpty()) {
        failures.add(screen + ": no report in " + listFile);
      }
      for (HashMap<String, String> entry : entries) {
        // An entry with no file value, or an empty one, uses its name plus .jrxml.
        String file = entry.get("file") == null || entry.get("file").isEmpty() ? entry.get("name") + ".jrxml"
            : entry.get("file");
        // A template named without a directory sits beside its list: A.jrxml with list
        // com/x/reports/CardOpen becomes com/x/reports/A.jrxml.
        if (file.indexOf('/') < 0) {
          file = listFile.substring(0, listFile.lastIndexOf('/') + 1) + file;
        }
        // Loaded from the classpath; compileReport throws on an invalid template, and the outer
        // catch records that.
        try (InputStream in = PrintScreensTest.class.getClassLoader().getResourceAsStream(file)) {
          if (in == null) {
            failures.add(screen + ": template not found: " + file);
          } else {
            JasperCompileManager.compileReport(in);
          }
        }
      }
    } catch (Exception e) {
      failures.add(screen + ": " + e);
    }
  }
}
