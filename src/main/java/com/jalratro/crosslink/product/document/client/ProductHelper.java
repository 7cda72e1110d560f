/*
 * Resolves a product number to a product record on the client, caching results and falling back to
 * an interactive search when the server finds no match. getByNumberEr normalizes the input, picks
 * either the global cache or one keyed by context, and calls the server's Product stub only on a
 * cache miss. When selectable is set, a failed lookup triggers a search by a configured input
 * field, and the user picks a result from ProductSimpleSelectDialog. The caches, the shared record
 * format and the cached parameter are static and are reset together by clear, which is registered
 * with BufferPool.
 */
package com.jalratro.crosslink.product.document.client;

import com.jalratro.crosslink.product.document.homeintf.ProductExtCodeParserHome;
import com.jalratro.crosslink.product.document.intf.Product;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * 产品助手
 */
public class ProductHelper {
  /**
   * Cache for calls without context, keyed by the normalized number; it is emptied when it holds
   * more than 2000 entries before an insert.
   */
  private static HashMap<String, Record> recordCache = null;

  /**
   * One record cache per context tag; the whole map is emptied once it holds more than 10 tags.
   */
  private static HashMap<String, HashMap<String, Record>> contextRecordCaches = null;

  /**
   * Format of the first record fetched; later records are rewrapped in this format so the cached
   * records share one format object.
   */
  private static RecordFormat recordFormat = null;

  private static ProductExtCodeParserHome extCodeParser = null;

  /**
   * Cached PRODUCT_SELECTABLE_INPUT_FIELD value in the form field[:min[-max][:match]].
   */
  private static String selectableInputField = null;

  static {
    BufferPool.register(ProductHelper.class, "clear");

    // A failure to obtain the parser is only printed; extCodeParser then stays null and numbers
    // are used as given.
    try {
      extCodeParser = WaiterFactory
          .getWaiter(ProductExtCodeParserHome.class);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Resets all cached state except extCodeParser, so the next lookup takes its format from a new
   * record and reads the parameter again.
   */
  public synchronized static void clear() {
    recordCache = null;
    contextRecordCaches = null;
    recordFormat = null;
    selectableInputField = null;
  }

  /**
   * Passes no context, so lookups use the global cache.
   */
  public static boolean getByNumber(Object number, boolean selectable,
      Component sender, VariantHolder<Object> returnDataHolder,
      VariantHolder<String> messageHolder) {
    return getByNumberEr(null, null, number, selectable, sender,
        returnDataHolder, messageHolder);
  }

  /**
   * Returns true with a one-record set in returnDataHolder, or false with the error message in
   * messageHolder; every exception becomes that false result.
   */
  public static boolean getByNumberEr(String contextDataClass,
      Object contextData, Object number, boolean selectable, Component sender,
      VariantHolder<Object> returnDataHolder, VariantHolder<String> messageHolder) {
    try {
      String actualNumber;

      // An array is joined with a newline after each element, e.g. {"A","B"} becomes "A\nB\n", and
      // is not passed to the parser.
      if (number.getClass().isArray()) {
        StringBuffer buffer = new StringBuffer();

        for (Object number1 : (Object[]) number)
          buffer.append(number1).append("\n");

        actualNumber = buffer.toString();
      } else {
        actualNumber = (String) number;

        // Only the text before the first tab is parsed. If element 1 is set, the result is element
        // 2, a tab and element 1, which replaces the original suffix. Otherwise element 2 keeps
        // the original text after the tab, so "X\tY" becomes element 2 followed by "\tY".
        if (extCodeParser != null) {
          int pos = actualNumber.indexOf('\t');

          String parsedResults[] = extCodeParser.parse(pos >= 0 ? actualNumber
              .substring(0, pos) : actualNumber);

          if (parsedResults[1] != null)
            actualNumber = parsedResults[2] + '\t' + parsedResults[1];
          else
            actualNumber = parsedResults[2]
                + (pos >= 0 ? ("" + '\t' + actualNumber.substring(pos + 1)) : "");
        }
      }

      HashMap recordCache = null;

      if (contextDataClass == null) {
        if (ProductHelper.recordCache == null)
          ProductHelper.recordCache = new HashMap();

        recordCache = ProductHelper.recordCache;
      } else {
        // The tag is the context class and a newline, followed by the string data or by each map
        // key and value with newlines. Any other data type nulls the tag, so nothing is cached.
        String tag = contextDataClass + "\n";

        if (contextData != null)
          if (contextData instanceof String)
            tag += contextData;
          else if (contextData instanceof HashMap) {
            Set contextDataSet = ((HashMap) contextData).entrySet();

            for (Iterator iterator = contextDataSet.iterator(); iterator
                .hasNext();) {
              Map.Entry entry = (Map.Entry) iterator.next();

              tag += entry.getKey() + "\n" + entry.getValue() + "\n";
            }
          } else
            tag = null;

        if (tag != null) {
          if (contextRecordCaches == null)
            contextRecordCaches = new HashMap();
          else if (contextRecordCaches.size() > 10)
            contextRecordCaches.clear();

          recordCache = (HashMap) contextRecordCaches.get(tag);

          if (recordCache == null)
            contextRecordCaches.put(tag, recordCache = new HashMap());
        }
      }

      Record record = null;

      if (recordCache != null)
        record = (Record) recordCache.get(actualNumber);

      if (record == null) {
        // On a cache miss, a stub is built on the default consumer's session.
        Product product = (new RMIProxy(Consumer.getDefaultConsumer()
            .getSession())).newStub(Product.class);

        VariantHolder holder = new VariantHolder();
        holder.value = new TransientRecordSet();

        // 调用服务器操作
        if (product.getByNumberEr(contextDataClass, contextData, number, holder,
            messageHolder))
          record = ((RecordSet) holder.value).getRecord(0);
        else {
          // Example parameters: "CODE:4-8" searches field CODE for inputs of 4 to 8 bytes with
          // match LL, "CODE:6" requires exactly 6, and "CODE" accepts any length; an empty value
          // disables the search.
          if (selectable) {
            if (selectableInputField == null)
              selectableInputField = SysParameterHelper
                  .getValue("PRODUCT_SELECTABLE_INPUT_FIELD");

            if (selectableInputField.length() > 0) {
              String[] selectableConfigs = selectableInputField.split(":");
              String inputFieldName = selectableConfigs[0];
              int minInputLength = 0;
              int maxInputLength = Integer.MAX_VALUE;

              if (selectableConfigs.length > 1) {
                String[] lengthConfigs = selectableConfigs[1].split("-");

                Integer.parseInt(lengthConfigs[0]);
                if (lengthConfigs.length == 1) {
                    minInputLength =  Integer.parseInt(lengthConfigs[0]);
                    maxInputLength =  minInputLength;
                } else {
                    minInputLength = Integer.parseInt(lengthConfigs[0]);
                    maxInputLength =  Integer.parseInt(lengthConfigs[1]);
                }
              }
              String match = "LL";
              if (selectableConfigs.length > 2){
                  match = selectableConfigs[2];
              }
              int pos = actualNumber.indexOf('\t');
              String inputFieldValue = (pos >= 0 ? actualNumber.substring(0,
                  pos) : actualNumber);

              // Cleared so that a record found only by searching is cached under its PROD_CODE, or
              // not cached at all if nothing is picked.
              actualNumber = null;

              // Length is counted in bytes of the default charset, so a multibyte character counts
              // more than once.
              int length = inputFieldValue.getBytes().length;

              if (length >= minInputLength && length <= maxInputLength) {
                ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
                    inputFieldName, 22, match);
                conditionLeafNode.setString(inputFieldValue);

                // 服务器搜索数据
                ConditionTree filter = new ConditionTree(conditionLeafNode);
                HashMap criteria = new HashMap();
                criteria.put("filter", filter);

                holder.value = new TransientRecordSet();

                if (!product.listEr(contextDataClass, contextData, criteria,
                    holder, messageHolder))
                  throw new Exception(messageHolder.value);

                RecordSet recordSet = (RecordSet) holder.value;

                if (recordSet.recordCount() > 0) {
                  // Focus is saved before the dialog opens and restored afterwards; a table cell
                  // editor hands focus to its enclosing JTable instead.
                  Component oldFocusOwner = KeyboardFocusManager
                      .getCurrentKeyboardFocusManager().getFocusOwner();

                  int[] selectedRows = ProductSimpleSelectDialog.select(
                      sender, recordSet, false);

                  if (selectedRows != null && selectedRows.length > 0) {
                    record = recordSet.getRecord(selectedRows[0]);
                    actualNumber = record.getField("PROD_CODE").getString();
                  }

                  // 获取焦点
                  if (oldFocusOwner != null) {
                    if (oldFocusOwner instanceof TableCellEditor) {
                      do {
                        oldFocusOwner = oldFocusOwner.getParent();
                      } while (oldFocusOwner != null
                          && !(oldFocusOwner instanceof JTable));
                    }

                    if (oldFocusOwner != null)
                      oldFocusOwner.requestFocusInWindow();
                  }
                }
              }
            }
          }

          // If the server found nothing and nothing was picked, the call fails with the server's
          // message.
          if (record == null) {
            throw new Exception(messageHolder.value);
          }
        }

        // The first fetched record defines the shared format, and later ones are copied byte for
        // byte into it.
        if (ProductHelper.recordFormat == null)
          ProductHelper.recordFormat = record.getFormat();
        else {
          Record newRecord = new Record(ProductHelper.recordFormat);
          newRecord.setBytes(record.getBytes());
          record = newRecord;
        }

        if (recordCache != null && actualNumber != null) {
          if (recordCache.size() > 2000)
            recordCache.clear();

          recordCache.put(actualNumber, record);
        }
      }

      if (returnDataHolder != null) {
        RecordSet recordSet = new RecordSet(ProductHelper.recordFormat);

        // The cached record is cloned, so callers cannot change what is stored.
        recordSet.append((Record) record.clone());
        returnDataHolder.value = recordSet;
      }

      return true;
    } catch (Exception e) {
      messageHolder.value = e.getMessage();

      return false;
    }
  }

  /**
   * The remaining methods open the product frame or the selection dialogs without extra logic.
   */
  public static void show(Component parent, ConditionTree filter) {
    new ProductFrame().show(parent, filter);
  }

  public static RecordSet select(Component parent, ConditionTree filter,
      boolean multiple, boolean density) {
    return ProductSelectDialog.select(parent, filter, multiple, density);
  }

  public static RecordSet selectEr(Component parent, String contextClassName,
      Object contextData, ConditionTree filter, boolean multiple, boolean density) {
    return ProductSelectDialog.selectEr(parent, contextClassName, contextData,
        filter, multiple, density);
  }
}
