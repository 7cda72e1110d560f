/*
 * Client-side cache and converter for product specs, kept in static fields shared by all callers
 * until clear() resets them. load() fetches every spec record once through an RMI Spec stub. It
 * then uses system parameters to build a sorted list of spec numbers with plain and multi-line
 * captions. Each position i in that list is the column named prefix$i in the rows and records that
 * the fill and calculate methods handle. Those methods convert between such columns and an eigen
 * string of the form id=value|id=value@owner. The accessors call load() lazily when their field is
 * still null, and checkFreeBxi applies a parameter-driven warn or error rule per spec id.
 */
package com.jalratro.crosslink.product.config.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.intf.Spec;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.clientutil.SilentException;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.FocusManager;
import javax.swing.JInternalFrame;

public class SpecHelper {
  /**
   * Full spec record set returned by the server. It is null until load() runs, and every lookup by
   * id, code or group/number searches it.
   */
  private static RecordSet specRecords = null;
  /**
   * Per-group arrays of (SPEC_ID, SPEC_NUM) sorted by SPEC_ID, filled on demand by
   * getSpecsByGroupId and keyed by group id.
   */
  private static HashMap<String, CodeValue[]> specsByGroupCache = null;
  /**
   * Distinct spec numbers from groups that pass the filter, in string order, with the default spec
   * number possibly appended. Index i in this list is the index of column prefix$i.
   */
  private static ArrayList<Variant> specNumbers = null;
  /**
   * The caption map that is handed out: the very same object as plainCaptions or
   * multiLineCaptions, depending on the multi-line header parameter.
   */
  private static HashMap<Variant, String> specCaptions = null;
  private static HashMap<Variant, String> plainCaptions = null;
  private static HashMap<Variant, String> multiLineCaptions = null;
  /**
   * Group ids in the order they are first met. The list is only filled in multi-line header mode
   * and is empty otherwise.
   */
  private static ArrayList<Variant> groupHeaders = null;
  private static JdbTable.MultiLineHeaderMode headerMode = null;
  /**
   * A negative value means "not built yet", and load() treats it as a reason to rebuild the
   * layout.
   */
  private static int headerFixedLineCount = -1;
  private static Variant defaultSpecNumber = null;
  /**
   * Position of defaultSpecNumber in specNumbers. It stays -1 when no default is configured.
   */
  private static int defaultSpecIndex = -1;

  /**
   * Control table parsed from FREE_PRODUCT_BXI_TOTAL_CONTROL. It stays null while that parameter
   * is empty.
   */
  private static PatternedCodeTable freeBxiControl = null;

  static {
    // Passes this class and the method name "clear" to BufferPool, so the pool can drop these
    // static caches.
    BufferPool.register(SpecHelper.class, "clear");
  }

  /**
   * Runs in two independent stages, each redone only if its state is missing: fetching the
   * records, then building the column layout. The default-spec step at the end runs on every call.
   */
  public synchronized static void load() {
    if (specRecords == null) {
      // Load records of Spec
      Spec _spec =
        new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(Spec.class);
      // Out-parameter holders for the remote call. records_h gets an empty TransientRecordSet as
      // the container to fill.
      VariantHolder status_h = new VariantHolder();
      VariantHolder records_h = new VariantHolder();
      records_h.value = new TransientRecordSet();
      boolean status;
      try {
          status = _spec.list(null, records_h, status_h);
          // A false status carries its message in status_h. The wrapping RuntimeException keeps
          // only that message, not the cause.
          if (!status) {
              throw new Exception((String)status_h.value);
          }
      }
      catch (Exception e) {
          throw new RuntimeException(e.getMessage());
      }
      specRecords = (RecordSet)records_h.value;
    }

    // If any of (specNumbers, specCaptions, groupHeaders,
    // headerMode) has not been loaded, then load all of them...
    if (specNumbers == null ||
		specCaptions == null ||
        groupHeaders == null ||
		headerMode == null ||
		headerFixedLineCount < 0) {
      // The layout is built into temporaries and assigned to the static fields only at the end, so
      // a failure partway through leaves the fields unset.
      ArrayList<Variant> tempSpecNumbers = new ArrayList<Variant>();
      HashMap<Variant, String> tempSpecPlainCaptions =
          new HashMap<Variant, String>();
      HashMap<Variant, String> tempSpecMultiLineCaptions =
          new HashMap<Variant, String>();
      ArrayList<Variant> tempGroupHeaders = new ArrayList<Variant>();
      
      // Determine if using multiline spec header mode
      boolean isMultiLineSpecHeader =
		BoolStr.getBoolean(SysParameterHelper.getValue(
		  "PRODUCT_SPEC_SPREADED_HEADER_MULTI_LINE"));

      // Determine spec filter mode
      String specFilterMode =
          SysParameterHelper.getValue(
          "PRODUCT_SPEC_SPREADED_GROUP_CONTROL_MODE");
      // Only the first letter of the mode matters. For example, "I=A;B" includes groups A and B
      // only, "E=A" excludes group A, and any other leading letter disables filtering.
      boolean isFilterByInclude =
          specFilterMode.toUpperCase().startsWith("I");
      boolean isFilterByExclude =
          specFilterMode.toUpperCase().startsWith("E");
      // The list is wrapped in ';' so that each id can be matched as ";id;". For "I=A;B" it
      // becomes ";A;B;". Without an '=' at index 1 the list is empty, so include mode then skips
      // every row.
      String specFilterList =
          ((isFilterByInclude || isFilterByExclude) &&
           specFilterMode.length() > 2 && specFilterMode.charAt(1) == '=' ?
          ";" + specFilterMode.substring(2, specFilterMode.length()).trim() + ";" : "");
          
      // Determine spec header dynmic mode
      String type =
          SysParameterHelper.getValue("PRODUCT_SPEC_SPREADED_HEADER_DYNAMIC_MODE").toUpperCase();
      // "F" gives fixed mode with no fixed line count, "R" gives filling mode with 2 lines, and
      // anything else gives highlight mode with 1 line.
      if (type.equals("F")) {
          headerMode = JdbTable.MultiLineHeaderMode.fixed;
          headerFixedLineCount = -1;
      }
      else if (type.equals("R")) {
          headerMode = JdbTable.MultiLineHeaderMode.filling;
          headerFixedLineCount = 2;
      }
      else {
          headerMode = JdbTable.MultiLineHeaderMode.highlight;
          headerFixedLineCount = 1;
      }

      // First build headers, start at an empty array
      ArrayList<String> groupIDs = new ArrayList<String>();
      for (int row = 0; row < specRecords.recordCount(); row++) {
          String groupID =
              specRecords.getRecord(row).getField("SPEC_GRP_ID").getString();
          // Skips rows whose group is not in the include list, or is in the exclude list.
          if ((isFilterByInclude &&
               specFilterList.indexOf(";" + groupID + ";") < 0) ||
              (isFilterByExclude &&
               specFilterList.indexOf(";" + groupID + ";") >= 0))
          {
              continue;
          }
        String number =
            specRecords.getRecord(row).getField("SPEC_NUM").getString();
        // Find the place where the spec should be inserted
        int index = 0;
        int result = -1;
        // Insertion sort by string comparison. With ["10","20"] and number "15", "15" > "10" but
        // "15" < "20", so it is inserted at index 1. Because the order is by string, "100" sorts
        // before "20".
        for (;index < tempSpecNumbers.size(); index++) {
            result = number.compareTo(tempSpecNumbers.get(index).getString());
            if (result <= 0) {
                break;
            }
        }
        // If not found, then add to the temporery array...
        if (result != 0) {
          Variant tempVariant = new Variant();
          tempVariant.setString(number);
          tempSpecNumbers.add(index, tempVariant);
        }
        // If not found, then add to the group headers array...
        if (groupIDs.indexOf(groupID) < 0) {
            groupIDs.add(groupID);
        }
      }

      // Merge sorted spec headers and group name.
      for (Variant spec : tempSpecNumbers) {
          // Builds one caption line per group. With groups G1 and G2 and spec "10" named "Small"
          // only in G1, highlight mode gives "Small" + separator + " ", and filling mode gives
          // "10" + separator + "Small" + separator + " ".
          String multiLineCaption = "";
          if (headerMode == JdbTable.MultiLineHeaderMode.filling) {
              multiLineCaption = spec.getString();
          }
      	  for (int i = 0; i < groupIDs.size(); i++)
      	  {
      		  String groupId = groupIDs.get(i);
              if (i > 0 || headerMode == JdbTable.MultiLineHeaderMode.filling) {
                  multiLineCaption +=
                      System.getProperty("line.separator");
              }
              // Finds the record of this spec number within this group. A blank placeholder keeps
              // the lines of all captions aligned by group.
              int row = specRecords.locate(
                  0,
                  new String[] {"SPEC_GRP_ID", "SPEC_NUM"},
                  new Object[] {groupId, spec.getString()}, 0);
              if (row >= 0) {
                  String name =
                      specRecords.getRecord(row).getField("SPEC_NAME").
                      getString();
                  multiLineCaption += name;
              }
              else {
                  multiLineCaption += " ";
              }
      	  }
      	  // The plain caption is just the spec number itself.
      	  tempSpecPlainCaptions.put(spec, spec.getString());
          tempSpecMultiLineCaptions.put(spec, multiLineCaption);
      }

      // At last, assign contents of temporery array to headers array
      specNumbers = tempSpecNumbers ;
      // Both maps are always kept, so getSpecCaptions(boolean) and listLayout(..., boolean) can
      // pick either one regardless of this parameter.
      if (isMultiLineSpecHeader) {
        specCaptions = tempSpecMultiLineCaptions ;
      }
      else {
        specCaptions = tempSpecPlainCaptions ;
      }
      plainCaptions = tempSpecPlainCaptions;
      multiLineCaptions = tempSpecMultiLineCaptions;
      // Group headers are only filled for multi-line spec headers
      if (isMultiLineSpecHeader) {
        // Wraps each group id in a Variant, in the same order used for the caption lines.
        for (int i = 0; i < groupIDs.size(); i++)
        {
    	    Variant id = new Variant();
    	    id.setString(groupIDs.get(i));
    	    tempGroupHeaders.add(id);
        }
      }
      // At last, assign contents of temporery array to headers array
      groupHeaders = tempGroupHeaders;
    }

    // A new Variant is created on every call. The indexOf lookups rely on Variant equality
    // matching equal strings, the same way the lookups elsewhere in this class do.
    defaultSpecNumber = new Variant();
    defaultSpecNumber.setString(
        SysParameterHelper.getValue("DEFAULT_SPEC_NUMBER"));
    if (defaultSpecNumber.getString().length() > 0) {
      // A configured default that no filtered group contains is appended as an extra last column.
      // Its caption is its number in both maps, and therefore also in specCaptions, which is one
      // of them.
      if (specNumbers.indexOf(defaultSpecNumber) < 0) {
          specNumbers.add(defaultSpecNumber);
          plainCaptions.put(defaultSpecNumber, defaultSpecNumber.getString());
          multiLineCaptions.put(defaultSpecNumber, defaultSpecNumber.getString());
      }
      // Used by the fill methods as the column that absorbs values of specs without a layout
      // column.
      defaultSpecIndex = specNumbers.indexOf(defaultSpecNumber);
    }
  }


  /**
   * Resets every cache, so the next accessor call reloads from the server and rereads the system
   * parameters.
   */
  public synchronized static void clear(){
      specRecords = null;
      specsByGroupCache = null;
      specNumbers = null;
      specCaptions = null;
      plainCaptions = null;
      multiLineCaptions = null;
      groupHeaders = null;
      headerMode = null;
      headerFixedLineCount = -1;
      defaultSpecNumber = null;
      defaultSpecIndex = -1;

      freeBxiControl = null;
  }


  /**
   * Same lazy load as get(). Only a missing record set triggers load() here.
   */
  public static RecordSet getRecordSet(){
     if(specRecords == null){
         // Load records of Spec
         load();
     }
     return specRecords;
  }
  

  public static RecordSet get(){
      if (specRecords == null) {
        load();
      }
      return specRecords;
    }
  
  
  /**
   * Not synchronized. It returns the cached array for the group, or builds one from all records,
   * ignoring the group filter used by load(). For a group with no specs, an empty array is cached.
   */
  public static CodeValue[] getSpecsByGroupId(String gid) {
    CodeValue[] specs = null;
    if (specsByGroupCache == null) {
        specsByGroupCache = new HashMap<String, CodeValue[]>();
    }
    else {
        specs = specsByGroupCache.get(gid);
    }
    if (specs == null) {
        // Load records of Spec
        if (specRecords == null) {
            load();
        }
        ArrayList<CodeValue> temp = new ArrayList<CodeValue>();
        for (int i = 0; i < specRecords.recordCount(); i++) {
        	if (specRecords.getRecord(i).getField("SPEC_GRP_ID").getString().equals(gid)) {
        		temp.add(new CodeValue(specRecords.getRecord(i).getField("SPEC_ID").getNumber(),
        			specRecords.getRecord(i).getField("SPEC_NUM").getString()));
        	}
        }
        specs = temp.toArray(new CodeValue[0]);
        // Sorts by SPEC_ID, so calculateEigenString emits entries in ascending id order.
        Arrays.sort(specs, new Comparator<CodeValue>() {
            public int compare(CodeValue o1, CodeValue o2)
            {
            	return ((BigDecimal)o1.code).compareTo((BigDecimal)o2.code);
            }
        });
        specsByGroupCache.put(gid, specs);
    }
    return specs;
  }
  
  
  /**
   * Searches for the first record with the given SPEC_ID. When none exists, it throws a
   * RuntimeException whose text is MSG_UNKNOWN_OBJECT formatted with the column caption and the
   * id.
   */
  public static Record getBySpecId(BigDecimal id) {
  // Load records of Spec
  if (specRecords == null) {
    load();
  }

  int row = specRecords.locate(0, "SPEC_ID", id, 0);
  if (row >= 0) {
    return specRecords.getRecord(row);
  }
  else {
    throw new RuntimeException(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
              DataModel.getDefault().getCaption("SPEC.SPEC_ID"),
              id));
  }
}


  /**
   * Same lookup and failure as getBySpecId, keyed on SPEC_CODE.
   */
  public static Record getBySpecCode(String spec_code) {
  // Load records of Spec
  if (specRecords == null) {
    load();
  }

  int row = specRecords.locate(0, "SPEC_CODE", spec_code, 0);
    if (row >= 0) {
      return specRecords.getRecord(row);
    }
    else {
      throw new RuntimeException(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                DataModel.getDefault().getCaption("SPEC.SPEC_CODE"), 
                spec_code));
    }
  }
  
  /**
   * Looks up a record by group id and spec number together, since the same number may appear in
   * several groups.
   */
  public static Record getBySpecNumber(String gid, String tag) {
	  // Load records of Spec
	  if (specRecords == null) {
	    load();
	  }

	  int row = specRecords.locate(0, new String[] {"SPEC_GRP_ID","SPEC_NUM"}, new Object[] {gid, tag}, 0);
	    if (row >= 0) {
	      return specRecords.getRecord(row);
	    }
	    else {
	      throw new RuntimeException(MessageFormat.format(
	                DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
	                DataModel.getDefault().getCaption("SPEC.SPEC_NUM"), 
	                tag));
	    }
	  }

	  /**
	   * Throws the same RuntimeException as getBySpecNumber when the pair is unknown.
	   */
	  public static String getCaptionBySpecNumber(String gid, String numeric_code) {
	    return getBySpecNumber(gid, numeric_code).getField("SPEC_NAME").getString();
	  }

  /**
   * Returns the shared list itself, so changes made by the caller alter the layout seen by every
   * other user.
   */
  public static ArrayList<Variant> getSpecValues()
  {
      if (specNumbers == null)
      {
    	  load();
      }  
  	return specNumbers;
  }

  public static HashMap<Variant, String> getSpecCaptions()
  {
      if (specCaptions == null)
      {
    	  load();
      }  
  	return specCaptions;
  }

  /**
   * Chooses a caption map explicitly, ignoring the multi-line header parameter.
   */
  public static HashMap<Variant, String> getSpecCaptions(boolean isMultiLine)
  {
      if (plainCaptions == null || multiLineCaptions == null)
      {
    	  load();
      }
	return (isMultiLine ? multiLineCaptions : plainCaptions);
  }

  public static ArrayList<Variant> getSpecGroupMap()
  {
      if (groupHeaders == null)
      {
    	  load();
      }  
  	return groupHeaders;
  }

  public static JdbTable.MultiLineHeaderMode getSpecHeaderMode()
  {
      if (headerMode == null)
      {
    	  load();
      }  
  	return headerMode;
  }

  /**
   * For fixed mode this stays -1, so each call goes through load() again.
   */
  public static int getSpecHeaderFixedLineCount()
  {
      if (headerFixedLineCount < 0)
      {
    	  load();
      }  
  	return headerFixedLineCount;
  }

  /**
   * Refills caller-supplied containers with the current layout. A null argument is skipped.
   * Captions come from the map chosen by the multi-line parameter.
   */
  public static void listLayout(
  		ArrayList<Variant> orders,
  		HashMap<Variant, String> captions)
  {
      if (specNumbers == null || specCaptions == null)
      {
    	  load();
      }
      if (orders != null)
      {
      	orders.clear();
      	orders.addAll(specNumbers);
      }
      if (captions != null)
      {
	      captions.clear();
	      for (Variant k : specNumbers)
	      {
	    	  captions.put(k, specCaptions.get(k));
	      }
      }
  }

  /**
   * Same as the two-argument form, except the caller chooses plain or multi-line captions.
   */
  public static void listLayout(
  		ArrayList<Variant> orders,
    	HashMap<Variant, String> captions,
    	boolean isMultiLine)
  {
      if (specNumbers == null || multiLineCaptions == null ||
    		  plainCaptions == null)
      {
    	  load();
      }
      if (orders != null)
      {
      	orders.clear();
      	orders.addAll(specNumbers);
      }
      if (captions != null)
      {
	      captions.clear();
	      for (Variant k : specNumbers)
	      {
	    	  captions.put(k, isMultiLine ?
	    		  multiLineCaptions.get(k) : plainCaptions.get(k));
	      }
      }
  }

  public static Variant getDefaultSpecNumber()
  {
    if (defaultSpecNumber == null) {
      load();
    }
    return defaultSpecNumber;
  }

  /**
   * defaultSpecNumber is the guard because it is set on every load() call, even when no default is
   * configured.
   */
  public static int getDefaultSpecIndex()
  {
    if (defaultSpecNumber == null) {
      load();
    }
    return defaultSpecIndex;
  }

  /**
   * 从内容均匀的特征字串中解析并返回核心数据.<br>
   * 构造: [[SPEC_ID1]=[PERCENTAGE1]{'|'[SPEC_ID2]=[PERCENTAGE2]...}]{'@'[OWNER_CODE]}<br>
   * @param eigenString String 特征字串
   * @return BigDecimal[][] 核心数据
   */
  public static BigDecimal[][] splitEigenString(String eigenString) {
      // Parses "id=value|id=value@owner" into rows of {id, value}. For example, "101=30|102=70@5"
      // gives {{101,30},{102,70}}. Null, empty, or owner-only input gives a zero-length array.
      if (eigenString == null || eigenString.length() == 0) {
          return new BigDecimal[0][2];
      }
      // The owner part after '@' is dropped before parsing.
      int index = eigenString.indexOf('@');
      if (index >= 0) {
          eigenString = eigenString.substring(0, index);
      }
      if (eigenString.length() == 0) {
          return new BigDecimal[0][2];
      }
      String[] section = eigenString.split("\\|");
      BigDecimal[][] eigen = new BigDecimal[section.length][2];
      for (int i = 0; i < eigen.length; i++) {
          // An entry without "=" gets value 0. Text that is not numeric makes the BigDecimal
          // constructor throw NumberFormatException.
          String[] temp = section[i].split("=");
          eigen[i][0] = new BigDecimal(temp[0]);
          if (temp.length > 1) {
              eigen[i][1] = new BigDecimal(temp[1]);
          }
          else {
              eigen[i][1] = new BigDecimal(0);
          }
      }
      return eigen;
  }


  /**
   * 绑定特征字串与自由产品拥有者.<br>
   * @param eigenString String 旧的特征字串
   * @param ownerCode BigDecimal 自由产品拥有者代码
   * @return String 新的特征字串
   */
  public static String bindEigenStringOwner(String eigenString,
                                            BigDecimal ownerCode)
  {
    // Replaces any existing owner or appends one. "101=30@5" with owner 7 becomes "101=30@7", and
    // "101=30" becomes "101=30@7".
    int index = eigenString.indexOf('@');
    if (index >= 0) {
      return eigenString.substring(0, index + 1) + ownerCode;
    }
    return eigenString + '@' + ownerCode;
  }


  /**
   * 从内容均匀的特征字串中解析并返回自由产品拥有者.<br>
   * @param eigenString String 旧的特征字串
   * @return BigDecimal 自由产品拥有者代码
   */
  public static BigDecimal getEigenStringOwner(String eigenString)
  {
    // Returns null both when there is no '@' and when the text after it is not a number.
    int index = eigenString.indexOf('@');
    BigDecimal ownerCode;
    if (index >= 0) {
      try {
        ownerCode = new BigDecimal(eigenString.substring(index + 1));
      }
      catch (NumberFormatException e) {
        ownerCode = null;
      }
    }
    else {
      ownerCode = null;
    }
    return ownerCode;
  }


  /**
   * 剥离内容均匀的特征字串的自由产品拥有者.<br>
   * @param eigenString String 旧的特征字串
   * @return String 新的特征字串(不含自由产品拥有者)
   */
  public static String stripEigenStringOwner(String eigenString)
  {
    // Returns the input unchanged when it has no owner part.
    int index = eigenString.indexOf('@');
    if (index < 0) {
      return eigenString;
    }
    return eigenString.substring(0, index);
  }


  /**
   * 判断自由拼货量限额控制设置与自由配件量.<br>
   * @param specId BigDecimal
   */
  public static void checkFreeBxi(BigDecimal specId) throws Exception
  {
    // Load the control table on first use
    if (freeBxiControl == null) {
      // The parameter is read only until a non-empty value is found. After that the parsed table
      // is reused until clear().
      String controlTable =
          SysParameterHelper.getValue("FREE_PRODUCT_BXI_TOTAL_CONTROL");
      if (controlTable.length() > 0) {
        freeBxiControl = new PatternedCodeTable(controlTable);
      }
    }
    if (freeBxiControl != null) {
      // Looks up the action for this spec id. Only "W" (confirm) and "E" (reject) have an effect;
      // any other result, including null, passes silently.
      String action = freeBxiControl.get(null, new BigDecimal[] {specId});
      if (action != null &&
          (action.equalsIgnoreCase("W") || action.equalsIgnoreCase("E"))) {
        // Walks up from the focused component, or from the desktop frame when nothing has focus,
        // to the nearest Frame, Dialog or JInternalFrame. This gives the dialog a parent and a
        // title.
        Component parentComponent =
            FocusManager.getCurrentManager().getFocusOwner();
        if (parentComponent == null) {
          parentComponent = Workbench.desktopFrame;
        }
        while (true) {
          if (parentComponent instanceof Frame ||
              parentComponent instanceof Dialog ||
              parentComponent instanceof JInternalFrame) {
            break;
          }
          if (parentComponent.getParent() == null) {
            break;
          }
          parentComponent = parentComponent.getParent();
        }
        String title;
        if (parentComponent instanceof Frame) {
          title = ( (Frame) parentComponent).getTitle();
        }
        else if (parentComponent instanceof Dialog) {
          title = ( (Dialog) parentComponent).getTitle();
        }
        else if (parentComponent instanceof JInternalFrame) {
          title = ( (JInternalFrame) parentComponent).getTitle();
        }
        else {
          title = Workbench.desktopFrame.getTitle();
        }
        // "E" fails immediately with the localized message, before any dialog is shown.
        if (!action.equalsIgnoreCase("W")) {
          throw new Exception(resources.getString(
              "MSG_INVALID_FREE_BXI_TOTAL_QUANTITY"));
        }
        // For "W", any answer other than 0 raises SilentException, which stops the caller without
        // a further message.
        if (JOptionPane.showConfirmDialog(
            parentComponent,
            resources.getString("MSG_SUSPECTED_FREE_BXI_TOTAL_QUANTITY"),
            title, 0,
            3) != 0) {
          throw new SilentException();
        }
      }
    }
  }

  /**
   * 从一个特征字串里构建多规格读写记录.<br>
   * 多规格读写记录须分依
   * row.getColumn(columnPrefix+"$0"),row.getColumn(columnPrefix+"$1"),...
   * @param eigenString String
   * @param row ReadWriteRow
   * @param columnPrefix String
   * @param filledNoExist boolean
   */
  public static void fillInEigenString(
      String eigenString, ReadWriteRow row, String columnPrefix,
      boolean filledNoExist) {
    // Writes the eigen string values into the columns prefix$0..prefix$(n-1) of the row, where n
    // is the layout size. The row must have those columns.
    BigDecimal[][] eigen = splitEigenString(eigenString);
    HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
    // Load records of Spec
    if (specRecords == null) {
      getRecordSet();
    }
    if (specNumbers == null || specCaptions == null) {
      listLayout(null, null);
    }

    Variant specNumber = new Variant();
    BigDecimal totalOther = BigDecimal.ZERO;
    // Maps each eigen entry to the layout position of its spec number. A later entry for the same
    // position replaces an earlier one in the map.
    for (int i = 0; i < eigen.length; i++) {
      int record = specRecords.locate(
          0, "SPEC_ID", eigen[i][0], 0);
      int pos;
      if (record >= 0) {
        specNumber.setString(specRecords.getRecord(record).getField("SPEC_NUM").
                             getString());
        pos = specNumbers.indexOf(specNumber);
      }
      else {
        pos = -1;
      }
      if (pos >= 0) {
        map.put(pos, i);
      }
      else {
        // Values for unknown ids, or for specs whose number is not in the layout, are summed. For
        // example, with "101=30|102=70|999=5", where 999 is unknown and the default is at position
        // 1, column $1 receives 75.
        totalOther = totalOther.add(eigen[i][1]);
      }
    }
    // In this mode every layout column is written, and columns without a value are set to
    // unassigned null. Otherwise only the mapped columns are touched.
    if (filledNoExist) {
      for (int i = 0; i < specNumbers.size(); i++) {
        Integer index = map.get(i);
        BigDecimal value;
        if (index == null) {
          value = null;
        }
        else {
          value = eigen[index][1];
        }
        // The leftover total goes to the default column even when the string has no entry of its
        // own for it. When there is no default (index -1), the total is dropped.
        if (i == defaultSpecIndex && totalOther.compareTo(BigDecimal.ZERO) != 0) {
          if (value == null) {
            value = totalOther;
          }
          else {
            value = value.add(totalOther);
          }
        }
        String columnName = columnPrefix + "$" + i;
        // Writes only when the null state or the numeric value differs, so unchanged columns are
        // not touched.
        if ( (value == null) != row.isNull(columnName) ||
            (value != null &&
             row.getBigDecimal(columnName).compareTo(value) != 0)) {
          // Read-only columns are unlocked just for this write. The finally block restores the
          // flag even when the setter throws.
          boolean beReadOnly = row.getColumn(columnName).isReadOnly();
          try {
            if (beReadOnly) {
              row.getColumn(columnName).setReadOnly(false);
            }
            if (value == null) {
              row.setUnassignedNull(columnName);
            }
            else {
              row.setBigDecimal(columnName, value);
            }
          }
          finally {
            if (beReadOnly) {
              row.getColumn(columnName).setReadOnly(true);
            }
          }
        }
      }
    }
    else {
      // Only positions present in the string are written. The leftover total therefore reaches the
      // default column only when the string also names the default spec.
      Iterator<Integer> iterator = map.keySet().iterator();
      while (iterator.hasNext()) {
        int i = iterator.next().intValue();
        BigDecimal value = eigen[map.get(i)][1];
        if (i == defaultSpecIndex && totalOther.compareTo(BigDecimal.ZERO) != 0) {
          value = value.add(totalOther);
        }
        String columnName = columnPrefix + "$" + i;
        if (row.isNull(columnName) ||
            row.getBigDecimal(columnName).compareTo(value) != 0) {
          boolean beReadOnly = row.getColumn(columnName).isReadOnly();
          try {
            if (beReadOnly) {
              row.getColumn(columnName).setReadOnly(false);
            }
            row.setBigDecimal(columnName, value);
          }
          finally {
            if (beReadOnly) {
              row.getColumn(columnName).setReadOnly(true);
            }
          }
        }
      }
    }
  }

  /**
   * 从一个特征字串里构建多规格读写记录.<br>
   * 多规格读写记录须分依
   * row.getField(columnPrefix+"$0"),row.getField(columnPrefix+"$1"),...
   * @param eigenString String
   * @param record Record
   * @param columnPrefix String
   * @param filledNoExist boolean
   */
  public static void fillInEigenString(
	String eigenString, Record record, String columnPrefix,
	boolean filledNoExist) {
    // Same mapping and leftover rules as the ReadWriteRow version, applied to Record fields.
    BigDecimal[][] eigen = splitEigenString(eigenString);
    HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
    // Load records of Spec
    if (specRecords == null) {
      getRecordSet();
    }
    if (specNumbers == null || specCaptions == null) {
      listLayout(null, null);
    }

    Variant specNumber = new Variant();
    BigDecimal totalOther = BigDecimal.ZERO;
    for (int i = 0; i < eigen.length; i++) {
      int record1 = specRecords.locate(
          0, "SPEC_ID", eigen[i][0], 0);
      int pos;
      if (record1 >= 0) {
        specNumber.setString(specRecords.getRecord(record1).getField("SPEC_NUM").
                             getString());
        pos = specNumbers.indexOf(specNumber);
      }
      else {
        pos = -1;
      }
      if (pos >= 0) {
        map.put(pos, i);
      }
      else {
        totalOther = totalOther.add(eigen[i][1]);
      }
    }
    // Unlike the row version, every field is written even when its value is unchanged. Columns
    // without a value are cleared.
    if (filledNoExist) {
      for (int i = 0; i < specNumbers.size(); i++) {
        Integer index = map.get(i);
        BigDecimal bn;
        if (index == null) {
          bn = null;
        }
        else {
          bn = eigen[index][1];
        }
        if (i == defaultSpecIndex && totalOther.compareTo(BigDecimal.ZERO) != 0) {
          if (bn == null) {
            bn = totalOther;
          }
          else {
            bn = bn.add(totalOther);
          }
        }
        String columnName  = columnPrefix +  "$" + i;
        if(bn == null){
          record.getField(columnName).clear();
        }else{
          record.getField(columnName).setNumber(bn);
        }
      }
    }
    else {
      // Writes only the positions present in the string, adding the leftover total at the default
      // position.
      Iterator<Integer> iterator = map.keySet().iterator();
      while (iterator.hasNext()) {
        int i = iterator.next().intValue();
        BigDecimal value = eigen[map.get(i)][1];
        if (i == defaultSpecIndex && totalOther.compareTo(BigDecimal.ZERO) != 0) {
          value = value.add(totalOther);
        }
        String columnName = columnPrefix + "$" + i;
        record.getField(columnName).setNumber(value);
      }
    }
  }

  /**
   * 将一个多规格读写记录转成特征字串.<br>
   * @param row ReadWriteRow
   * @param colSPEC_TYPE String
   * @param columnPrefix String
   * @return String
   */
  public static String calculateEigenString(
      ReadWriteRow row, String colSPEC_TYPE, String columnPrefix) {
    // The inverse of fillInEigenString, without an owner part. With an empty type column, every
    // prefix$i column is summed into a single UNKNOWN_ID entry. Otherwise each spec of that group,
    // in SPEC_ID order, that has a non-null layout column gives one id=value entry.
    StringBuffer eigenString = new StringBuffer();
    // Load records of Spec
    if (specRecords == null) {
      getRecordSet();
    }
    if (specNumbers == null) {
      listLayout(null, null);
    }

    String type = row.getString(colSPEC_TYPE);
    // Up to four decimals, with no grouping and no trailing zeros: 12.50 formats as "12.5" and 0
    // as "0".
    DecimalFormat df = new DecimalFormat("#########0.####");
    if (type.length() == 0) {
      BigDecimal total = new BigDecimal(0);
      for (int i = 0; ; i++) {
        String columnName = columnPrefix + "$" + i;
        // Columns are counted from $0 until hasColumn returns null, so the loop needs the columns
        // to be contiguous.
        if (null == row.hasColumn(columnName)) {
          break;
        }
        if (!row.isNull(columnName)) {
          total = total.add(row.getBigDecimal(columnName));
        }
      }
      eigenString.append(Global.UNKNOWN_ID.toString()).append("=").append(df.
          format(total));
    }
    else {
      // Specs of the group that are missing from the layout, for example because they were
      // filtered out, are left out of the string. A group with no non-null columns yields "".
      CodeValue[] specArray = getSpecsByGroupId(type);
      Variant specNumber = new Variant();
      for (CodeValue cv : specArray) {
        specNumber.setString((String)cv.value);
        int pos = specNumbers.indexOf(specNumber);
        if (pos >= 0 &&
            !row.isNull(columnPrefix + "$" + pos)) {
          if (eigenString.length() > 0) {
            eigenString.append("|");
          }
          eigenString.append(cv.code.toString());
          eigenString.append("=").append(df.format(row.getBigDecimal(columnPrefix +
              "$" + pos)));
        }
      }
    }
    return eigenString.toString();
  }
  /**
   * 将一个多规格读写记录转成特征字串.<br>
   * @param record Record
   * @param colSPEC_TYPE String
   * @param columnPrefix String
   * @return String
   */
  public static String calculateEigenString(
      Record record, String colSPEC_TYPE, String columnPrefix) {
    // Same as the ReadWriteRow version, reading Record fields instead of row columns.
    StringBuffer eigenString = new StringBuffer();
    // Load records of Spec
    if (specRecords == null) {
      getRecordSet();
    }
    if (specNumbers == null) {
      listLayout(null, null);
    }

    String type = record.getField(colSPEC_TYPE).getString();
    DecimalFormat df = new DecimalFormat("#########0.####");
    if (type.length() == 0) {
      BigDecimal total = new BigDecimal(0);
      for (int i = 0; ; i++) {
        String columnName = columnPrefix + "$" + i;
        // The sum stops at the first missing field, so a gap in the numbering ends the total
        // early.
        if (null == record.getField(columnName)) {
          break;
        }
        if (!record.getField(columnName).isNull()) {
          total = total.add(record.getField(columnName).getNumber());
        }
      }
      eigenString.append(Global.UNKNOWN_ID.toString()).append("=").append(df.
          format(total));
    }
    else {
      CodeValue[] specArray = getSpecsByGroupId(type);
      Variant specNumber = new Variant();
      for (CodeValue cv : specArray) {
        specNumber.setString((String)cv.value);
        int pos = specNumbers.indexOf(specNumber);
        if (pos >= 0 &&
            !record.getField(columnPrefix + "$" + pos).isNull()) {
          if (eigenString.length() > 0) {
            eigenString.append("|");
          }
          eigenString.append(cv.code.toString());
          eigenString.append("=").append(df.format(record.getField(columnPrefix +
              "$" + pos).getNumber()));
        }
      }
    }
    return eigenString.toString();
  }

  /**
   * Localized messages for checkFreeBxi, loaded from the Res bundle in this class's package when
   * the class is initialized.
   */
  private static ResourceBundle resources =
      ResourceBundle.getBundle(SpecHelper.class.getPackage().getName() +
                               ".Res");
}
