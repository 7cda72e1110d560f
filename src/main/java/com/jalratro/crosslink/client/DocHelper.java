/*
 * Opens, selects and fetches documents by a type key. A static table built from DocType.map maps
 * each key to a module name and a class prefix. createFrame turns that pair into a frame class
 * name and instantiates it by reflection, and each show, showByKey and select method hands its
 * work to that fresh frame. get reads one record through a remote entity stub, and
 * getReportListFile turns the same pair into a resource path.
 */
package com.jalratro.crosslink.client;

import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.DocType;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.Component;
import java.util.HashMap;

public class DocHelper
{
  /**
   * Keyed by the first column of each DocType.map row and holding the second and third columns. A
   * repeated key keeps the last row's value.
   */
  private final static HashMap<String, String[]> docTypes =
      new HashMap<String, String[]>();

  static
  {
    for (int i = 0; i < DocType.map.length; i++)
    {
      docTypes.put(DocType.map[i][0], new String[]
                   {DocType.map[i][1], DocType.map[i][2]});
    }
  }

  /**
   * Builds a new frame on every call. An unknown type throws, and reflection failures are rethrown
   * unchecked with only their message.
   */
  private static MasterDetailFrame createFrame(String type)
  {
    String[] provider = docTypes.get(type);
    if (provider == null)
      throw new RuntimeException("Unknown doc type: " + type + ".");

    // For example, module "sale" with prefix "Order" loads
    // com.jalratro.crosslink.sale.client.OrderFrame. The class needs a public no-arg
    // constructor.
    String clsName = "com.jalratro.crosslink." + provider[0] + ".client." +
        provider[1] +
        "Frame";
    try
    {
      return (MasterDetailFrame) Class.forName(clsName).newInstance();
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex.getMessage());
    }
  }

  /**
   * Reports whether createFrame would recognise the key.
   */
  public static boolean isDocType(String type)
  {
    return docTypes.containsKey(type);
  }

  public static void show(Component parent, String type,
                          ConditionTree defaultCondition)
  {
    MasterDetailFrame frame = createFrame(type);
    frame.show(parent, defaultCondition);
  }

  public static void show(Component parent, String type,
                          HashMap<String, Object> parameters,
                          ConditionTree defaultCondition)
  {
    MasterDetailFrame frame = createFrame(type);
    frame.show(parent, parameters, defaultCondition);
  }

  public static void showByKey(Component parent, String type,
                               Object primaryKey)
  {
    MasterDetailFrame frame = createFrame(type);
    frame.showByKey(parent, primaryKey);
  }

  public static void showByKey(Component parent, String type,
                               HashMap<String, Object> parameters,
                               Object primaryKey)
  {
    MasterDetailFrame frame = createFrame(type);
    frame.showByKey(parent, parameters, primaryKey);
  }

  public static void showByKeyString(Component parent, String type,
                                     String keyString)
  {
    MasterDetailFrame frame = createFrame(type);
    frame.showByKeyString(parent, keyString);
  }

  /**
   * A null type returns null without building a frame; an unknown non-null type throws from
   * createFrame.
   */
  public static RecordSet select(Component parent,
                                 String type,
                                 ConditionTree restrictCondition,
                                 boolean multiSelection, boolean ok)
  {
    if (type == null)
      return null;
    MasterDetailFrame frame = createFrame(type);
    return frame.select(parent, restrictCondition, multiSelection, ok);
  }

  public static RecordSet select(Component parent, String type,
                                 HashMap<String, Object> context,
                                 ConditionTree restrictCondition,
                                 boolean multiSelection, boolean ok)
  {
    if (type == null)
      return null;
    MasterDetailFrame frame = createFrame(type);
    return frame.select(parent, context, restrictCondition, multiSelection, ok);
  }

  /**
   * The remote interface's class name comes from DocIntf.getRemote. A false return from get throws
   * with the message from errorInfo; otherwise the method returns whatever the entity placed in
   * curRecord.
   */
  public static Object get(String type, Object primaryKey) throws Exception
  {
    Class remEntityClass = Class.forName(DocIntf.getRemote(type));

    EntityMonoReadable remEntity;
    remEntity = (EntityMonoReadable) new RMIProxy(Consumer.getDefaultConsumer().
                                                  getSession()).newStub(
        remEntityClass);

    VariantHolder curRecord = new VariantHolder();
    curRecord.value = null;
    VariantHolder errorInfo = new VariantHolder();
    if (!remEntity.get(primaryKey, curRecord, errorInfo))
      throw new Exception( (String) errorInfo.value);

    return curRecord.value;
  }

  /**
   * Unknown types throw, as in createFrame.
   */
  public static String getReportListFile(String type)
  {
    String[] provider = docTypes.get(type);
    if (provider == null)
      throw new RuntimeException("Unknown doc type: " + type + ".");

    String resName = "com.jalratro.crosslink." + provider[0] +
        ".client.reports." + provider[1];
    // Returns a slash-separated resource path with no extension, for example
    // com/jalratro/crosslink/sale/client/reports/Order.
    return resName.replace('.', '/');
  }
}
