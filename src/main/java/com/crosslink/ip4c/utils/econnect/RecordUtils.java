/*
 * Copies field values by name from one record into another, touching only fields that exist in
 * both. Listed date fields are parsed from text, and everything else is copied as an object. The
 * copy stops at the first unparsable date, leaving earlier fields already set.
 */
package com.crosslink.ip4c.utils.econnect;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Copying between records of different layouts, such as a staged integration record into the
 * structure of a document.
 */
public final class RecordUtils {

  private RecordUtils() {
  }

  /**
   * Copies the fields of source into the fields of the same name of target. fields names the
   * fields to copy (null: all fields of source); excludedFields are left alone; dateFields hold
   * dates as text (yyyy-MM-dd, with or without a time after it) and are set as dates, a blank
   * text as null. Fields that target lacks are skipped.
   */
  public static void copyRecord(Record source, Record target, String[] fields,
      String[] excludedFields, String[] dateFields) throws ParseException {
    // With no list, the names come from source's format in field order, so every source field is
    // tried.
    if (fields == null) {
      fields = new String[source.fieldCount()];
      for (int i = 0; i < fields.length; i++) {
        fields[i] = source.getFormat().getFields().get(i).getName();
      }
    }
    List<String> excluded = excludedFields == null ? List.of() : Arrays.asList(excludedFields);
    List<String> dates = dateFields == null ? List.of() : Arrays.asList(dateFields);
    for (String name : fields) {
      RecordField from = source.getField(name);
      RecordField to = target.getField(name);
      // A name missing from either record, or excluded, is skipped without error, so a wrong name
      // in fields goes unnoticed.
      if (from == null || to == null || excluded.contains(name)) {
        continue;
      }
      if (dates.contains(name)) {
        String text = from.getString();
        if (text == null || text.trim().length() == 0) {
          to.setAsObject(null);
        } else {
          // parse(String) reads from the start and ignores trailing text, so a time after the day
          // is dropped and the result is that day at midnight; text that does not start with the
          // pattern throws ParseException.
          to.setDate(new SimpleDateFormat("yyyy-MM-dd").parse(text.trim()));
        }
      } else {
        // Non-date fields take the source value as an object, leaving any conversion to the target
        // field.
        to.setAsObject(from.getAsObject());
      }
    }
  }
}
