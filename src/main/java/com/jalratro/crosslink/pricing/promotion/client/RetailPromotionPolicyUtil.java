/*
 * Builds one display line per policy from either a parameter string or a row's columns. Both
 * describePolicy overloads reduce their source to a lookup from parameter ID to text and hand it
 * to describe. describe starts with the policy type's code description, walks the type's parameter
 * list from PP_MAP, and appends "caption=value" pairs. Code values are translated through the
 * system code table and long values are shortened. describeStatus takes the policy line and
 * appends the non-empty status columns in brackets.
 */
package com.jalratro.crosslink.pricing.promotion.client;

import com.borland.dx.dataset.ReadRow;
import com.jalratro.crosslink.pricing.promotion.types.RetailPromotionPolicyType;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.config.client.SysCodeHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.function.Function;

/**
 * Builds the one-line texts that describe a retail promotion policy: its type and the parameters
 * that type uses (RetailPromotionPolicyType.PP_MAP), taken either from the parameter string
 * "ID=value|ID=value" or from the parameter columns of a row. The status text adds what a counter
 * bill has reached so far.
 */
public class RetailPromotionPolicyUtil {
  /** Longest value shown for one parameter; longer values are cut and end with "...". */
  public static final int MAX_VALUE_LENGTH = 30;

  /** Parameters whose values are codes of a system code table. */
  private static final HashMap<String, String> codeTypes = new HashMap<String, String>();

  static {
    // These flag parameters are looked up in the code table named BOOLEAN, so their stored values
    // are shown by that table's descriptions.
    for (String p : new String[] {"PS_INCLD", "PRSV_DISC", "PS_CB", "SPEC_OFR", "BF_SPEC_OFR"})
      codeTypes.put(p, "BOOLEAN");
    codeTypes.put("PS_WAY", "PS_WAY");
    codeTypes.put("PS_PRC_CTRL", "PS_PRC_CTRL");
  }

  /** Status columns of a counter promotion row, shown in this order after the policy. */
  private static final String[] statusColumns = {"TIMES", "CUR_PU_QTY", "CUR_PU_VAL",
      "CUR_PS_QTY", "MAX_PS_QTY", "CUR_PS_VAL", "MAX_PS_VAL"};

  public static String describePolicy(String tppType, String paramString, int maxValueLength) {
    HashMap<String, String> values = new HashMap<String, String>();
    if (paramString != null)
      for (String pair : paramString.split("\\|")) {
        // A pair without '=' or with nothing before it (i <= 0) is skipped, so "=5" adds nothing;
        // a repeated ID keeps the value of its last pair.
        int i = pair.indexOf('=');
        if (i > 0)
          values.put(pair.substring(0, i), pair.substring(i + 1));
      }
    return describe(tppType, values::get, maxValueLength);
  }

  public static String describePolicy(String tppType, ReadRow row, int maxValueLength) {
    return describe(tppType, id -> text(row, id), maxValueLength);
  }

  public static String describeStatus(String tppType, ReadRow row, int maxValueLength) {
    StringBuilder sb = new StringBuilder(describePolicy(tppType, row, maxValueLength));
    String sep = " [";
    for (String column : statusColumns) {
      String value = text(row, column);
      if (value == null || value.length() == 0)
        continue;
      sb.append(sep).append(DataModel.getDefault().getCaption("TPP_DTL." + column)).append('=')
          .append(value);
      sep = ", ";
    }
    // The bracket is only closed when a status value was appended, which is the only way sep has
    // become ", "; with no status values the policy line is returned unchanged.
    return sep.equals(", ") ? sb.append(']').toString() : sb.toString();
  }

  private static String describe(String tppType, Function<String, String> values,
      int maxValueLength) {
    StringBuilder sb = new StringBuilder(codeDescription("TPP_TYPE", tppType));
    String[] parameters = null;
    // The loop does not stop at the first match, so if several groups share the type, the last
    // one's parameters are used.
    for (Object[] group : RetailPromotionPolicyType.PP_MAP)
      if (group[0].equals(tppType))
        parameters = (String[]) group[1];
    if (parameters == null)
      return sb.toString();
    String sep = ": ";
    for (String id : parameters) {
      // A code list is shown by its description when one was given; the *_DESC entries
      // themselves are not listed.
      if (id.endsWith("_DESC"))
        continue;
      String value = values.apply(id + "_DESC");
      if (value == null || value.length() == 0)
        value = values.apply(id);
      if (value == null || value.length() == 0)
        continue;
      if (codeTypes.containsKey(id))
        value = codeDescription(codeTypes.get(id), value);
      // With maxValueLength 30, a 35-character value becomes its first 27 characters plus "...",
      // 30 in all; a limit of 3 or less turns shortening off.
      if (maxValueLength > 3 && value.length() > maxValueLength)
        value = value.substring(0, maxValueLength - 3) + "...";
      sb.append(sep).append(codeDescription("TPP_PARM", id)).append('=').append(value);
      sep = ", ";
    }
    return sb.toString();
  }

  private static String text(ReadRow row, String column) {
    // A column the row does not have counts the same as a null value, so describe and
    // describeStatus simply skip it.
    if (row.hasColumn(column) == null || row.isNull(column))
      return null;
    Object value = row.getObject(column);
    // Trailing zeros are dropped without scientific notation: 12.500 gives "12.5" and 100.00 gives
    // "100".
    return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
        : value.toString();
  }

  private static String codeDescription(String codeType, String code) {
    if (code == null)
      return "";
    Record record = SysCodeHelper.getByCode(codeType, code);
    // A code with no entry in the table is shown as the raw code.
    return record == null ? code : record.getField("DESCRIPTION").getString();
  }
}
