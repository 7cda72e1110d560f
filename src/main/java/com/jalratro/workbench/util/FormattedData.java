/*
 * Builds a record format from the definition's field list once, in the constructor. load then
 * splits each data line into values, by fixed widths or by the delimiter, and stores them as typed
 * fields in the one RecordSet that getData returns. Repeated loads append to the same set. The
 * parallel names and types arrays let load convert each column without reading the record format
 * again.
 */
package com.jalratro.workbench.util;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;

/**
 * Reads a text file (for example the upload of a data collector) into a record set, as a format
 * definition describes it. The definition is a properties file:
 * <pre>
 * fields=PROD_CODE:STRING:20,QTY:NUMBER:16:2     (name[:STRING|NUMBER|DATE[:length[:scale]]])
 * delimiter=,          (TAB for tabs; ignored when widths is given)
 * widths=13,6          (fixed-width columns instead of a delimiter)
 * skip=1               (header lines to skip)
 * encoding=UTF-8       (charset of the data file)
 * datePattern=yyyy-MM-dd
 * </pre>
 */
public class FormattedData {
  private final Properties format = new Properties();
  private final RecordSet data;
  private final String[] names;
  private final String[] types;

  public FormattedData(InputStream formatStream) throws IOException {
    // The definition itself is always read as UTF-8. The encoding property applies only to the
    // data stream.
    format.load(new InputStreamReader(formatStream, "UTF-8"));
    String fields = format.getProperty("fields", "").trim();
    if (fields.length() == 0) {
      throw new IOException("The data format names no fields");
    }
    String[] specs = fields.split(",");
    names = new String[specs.length];
    types = new String[specs.length];
    RecordFormat recordFormat = new RecordFormat("@");
    for (int i = 0; i < specs.length; i++) {
      String[] parts = specs[i].trim().split(":");
      names[i] = parts[0].trim();
      // The type name is upper-cased, so "number" also works. Any name other than NUMBER or DATE
      // is kept as it is and later filled as a string.
      types[i] = parts.length > 1 ? parts[1].trim().toUpperCase() : "STRING";
      // Length defaults to 50 and scale to 0 when the spec omits them, so "CODE" alone becomes a
      // 50-long string field.
      int length = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 50;
      int scale = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : 0;
      // NUMBER, DATE and every other type name map to the three type codes handed to
      // RecordFieldFormat.
      int type = types[i].equals("NUMBER") ? 1 : types[i].equals("DATE") ? 11 : 22;
      recordFormat.appendField(new RecordFieldFormat(names[i], names[i], type, length, scale));
    }
    data = new RecordSet(recordFormat);
  }

  /** Appends one record per non-blank line of the data stream. */
  public void load(InputStream dataStream) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(dataStream,
        Charset.forName(format.getProperty("encoding", "UTF-8"))));
    // skip counts physical lines from the start of the stream, blank ones included.
    int skip = Integer.parseInt(format.getProperty("skip", "0").trim());
    String widths = format.getProperty("widths", "").trim();
    String delimiter = format.getProperty("delimiter", ",");
    if (delimiter.equals("TAB")) {
      delimiter = "\t";
    }
    SimpleDateFormat dateFormat = new SimpleDateFormat(format.getProperty("datePattern", "yyyy-MM-dd"));
    String line;
    int lineNumber = 0;
    while ((line = reader.readLine()) != null) {
      // lineNumber grows on every line, including blank and skipped ones, so an error names the
      // line's real position in the file.
      if (++lineNumber <= skip || line.trim().length() == 0) {
        continue;
      }
      String[] values;
      if (widths.length() > 0) {
        String[] w = widths.split(",");
        values = new String[w.length];
        int pos = 0;
        for (int i = 0; i < w.length; i++) {
          // A line shorter than the widths leaves the later columns empty, and text past the last
          // width is ignored. For example, widths 13,6 on a 15-character line give 13 characters
          // and then 2.
          int end = Math.min(line.length(), pos + Integer.parseInt(w[i].trim()));
          values[i] = pos < end ? line.substring(pos, end) : "";
          pos = end;
        }
      } else {
        // The -1 limit keeps trailing empty columns, and quoting makes the delimiter literal, so
        // "A,,3" gives three values.
        values = line.split(java.util.regex.Pattern.quote(delimiter), -1);
      }
      Record record = data.append();
      try {
        // Extra columns beyond the field list are ignored, and missing or blank columns leave
        // their field unset.
        for (int i = 0; i < names.length && i < values.length; i++) {
          String value = values[i].trim();
          if (value.length() == 0) {
            continue;
          }
          if (types[i].equals("NUMBER")) {
            record.getField(names[i]).setNumber(new BigDecimal(value));
          } else if (types[i].equals("DATE")) {
            // Every DATE field is parsed with the same datePattern.
            record.getField(names[i]).setDate(dateFormat.parse(value));
          } else {
            record.getField(names[i]).setString(value);
          }
        }
      } catch (NumberFormatException | ParseException e) {
        // NumberFormatException and ParseException are wrapped, so callers of load deal with bad
        // data as one IOException type.
        throw new IOException("Line " + lineNumber + " does not match the data format: " + line, e);
      }
      // Each record is appended before its fields are set, and posted only after all of its fields
      // have been converted.
      data.post();
    }
  }

  public RecordSet getData() {
    return data;
  }
}
