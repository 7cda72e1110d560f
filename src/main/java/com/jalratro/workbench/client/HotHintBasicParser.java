/*
 * Builds an HTML hint for a field value from the object a subclass looks up, and hands detail
 * requests to the subclass's displayer. getHint calls getData once and then getTitle. A Record
 * adds one labelled line per non-empty field, and any other object adds its toString. Every
 * inserted text passes through escape, so markup characters in the data show literally.
 */
package com.jalratro.workbench.client;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;

/**
 * Turns a value typed into a field (a customer number, a product code...) into a short hint about
 * the object it names, and opens the object's screen on request. Subclasses fetch the object.
 */
public abstract class HotHintBasicParser {
  /** The object the value names (a Record), or null when there is none. */
  protected abstract Object getData(Object fieldValue);

  /**
   * Shown in bold as the first line of every hint.
   */
  protected abstract String getTitle();

  protected abstract HotHintDetailDisplayable getDisplayer();

  /** An HTML hint: the title and the non-empty fields of the object; null when there is no object. */
  public String getHint(Object fieldValue) {
    Object data = getData(fieldValue);
    if (data == null) {
      return null;
    }
    StringBuilder hint = new StringBuilder("<html><b>").append(escape(getTitle())).append("</b>");
    if (data instanceof Record) {
      Record record = (Record) data;
      // Fields appear in the order of the record format, each labelled by its format's label.
      for (Object f : record.getFormat().getFields()) {
        RecordFieldFormat format = (RecordFieldFormat) f;
        String value = record.getField(format.getName()).getString();
        // Empty values are skipped, so a record whose fields are all empty yields only the bold
        // title.
        if (value.length() > 0) {
          hint.append("<br>").append(escape(format.getLabel())).append(": ").append(escape(value));
        }
      }
    } else {
      hint.append("<br>").append(escape(data.toString()));
    }
    return hint.append("</html>").toString();
  }

  /**
   * The raw field value is passed on as typed; getData is not called here.
   */
  public void showDetail(Object fieldValue) {
    getDisplayer().display(fieldValue);
  }

  private static String escape(String text) {
    // Null becomes an empty string. The & is replaced first so the entities added for < and > are
    // not escaped again.
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
