package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.internalbusiness.config.intf.IrcType;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

public class InternalReturnContractGenerateFrame extends FunctionFrame {
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(InternalReturnContractGenerateFrame.class.getPackage().getName()
          + ".Res");

  private JCheckBox autoActionCheckBox;
  private JComboBox groupByComboBox;
  private String currentKey = null;
  private JCheckBox bxiCheckBox;
  private JdbTable detailTable;
  private JCheckBox showDetailCheckBox;
  private JCheckBox optionCheckBox;
  private ProductInputPanel productInputPanel;
  private JCheckBox groupCheckBox;
  private JCheckBox delivWarehCheckBox;
  private JdbTable resultTable;
  private JdbLabel boxValueLabel;
  private JdbLabel bxiCaptionLabel;
  private JButton actionButton;

  private StorageDataSet mainDataSet;
  private TdDataSet bxiDetailData;
  private TdDataSet detailTreeData;
  private TdDataSet resultTdDataSet;
  private TdDataSet bxiGroupData;
  private StorageDataSet groupDataSet;
  private StorageDataSet ircTypeDataSet;
  private StorageDataSet warehouseDataSet;
  private StorageDataSet productDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet prodCatDataSet;
  private StorageDataSet satDataSet;
  private StorageDataSet headerData;

  private boolean allowAutoAction = false;
  private String deliveryMode = "";
  private ConditionTree conditionTree = null;
  private boolean bxiEnabled = false;
  private boolean accumulating = false;
  private boolean bindSpecWhenSet = false;
  private boolean bindSpecWhenFree = false;
  private boolean bxiUnitVisible = false;
  private boolean allowNoSat = true;
  private boolean autoCalcQty = true;
  private String bxiDisplayMode = "";
  private boolean priceAbsentable = false;
  private String priceSource = null;
  private BigDecimal defaultTaxRate;

  private BigDecimal selectedId = Global.UNKNOWN_ID;
  private BigDecimal currentId = Global.UNKNOWN_ID;

  private String defaultFilterType = "DOC";
  private String currentDocType = "DOC";
  private ArrayList<String> selectedKeys = null;
  private ArrayList<String> selectedNames = null;
  private String ownerUnitType;
  private String ownerUnit;
  // 类型列表缓存, 下标 1 对应 BXI_ENABLED 为 T
  private RecordSet[] recordSetCache = new RecordSet[2];
  private String uiConfig = "";

  // 加载内部退货合同类型
  private void loadIrcTypes() throws Exception {
    headerData.deleteAllRows();
    // Index 1 holds the types with BXI_ENABLED = T and index 0 those with F. Each list is fetched
    // from the server once and then reused whenever the checkbox flips back.
    if (recordSetCache[bxiEnabled ? 1 : 0] == null) {
      ConditionTree filter = new ConditionTree();
      filter.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode condition = new ConditionLeafNode("BXI_ENABLED",
          22, "=");
      condition.setString(bxiEnabled ? "T" : "F");
      filter.addChildLast(filter.getRoot(), condition);

      HashMap context = new HashMap();
      context.put("filter", filter);

      VariantHolder exception = new VariantHolder();
      VariantHolder ircTypes = new VariantHolder();
      ircTypes.value = new TransientRecordSet();
      if (!((IrcType) new RMIProxy(Consumer.getDefaultConsumer().getSession())
          .newStub(IrcType.class)).list(context, ircTypes, exception)) {
        // A false return from the remote list call means failure; the message the server placed in
        // the holder becomes the exception text.
        throw new RemoteException((String) exception.value);
      }
      recordSetCache[bxiEnabled ? 1 : 0] = (RecordSet) ircTypes.value;
    }

    ircTypeDataSet.empty();
    DataSetHelper.loadFromRecordSet(ircTypeDataSet,
        recordSetCache[bxiEnabled ? 1 : 0]);
    // The header always ends up with exactly one row, even when no types were returned.
    headerData.empty();
    headerData.insertRow(false);

    // The remembered key is kept only if it still exists among the loaded types. Otherwise the
    // code falls back to the current row's type, which is normally the first row after loading.
    // With no types at all, IRC_TYPE stays unset on the fresh header row.
    if (ircTypeDataSet.rowCount() > 0) {
      String code = null;
      if (currentKey != null) {
        DataRow dr = new DataRow(ircTypeDataSet, new String[] {"IRC_TYPE"});
        dr.setString("IRC_TYPE", currentKey);
        if (ircTypeDataSet.locate(dr, 32)) {
          code = currentKey;
        }
      }
      if (code == null) {
        code = ircTypeDataSet.getString("IRC_TYPE");
      }
      headerData.setString("IRC_TYPE", code);
    }
  }

  /**
   * Adds qty to BOX on every box-detail row that matches the current treeData row on product
   * class, color, edition and SAT number. More than one row can match, and each match gets the
   * full amount. No match leaves the data unchanged.
   */
  private void accumulateQuantity(DataSet treeData, BigDecimal qty) {
    for (int i = 0, c = bxiDetailData.rowCount(); i < c; i++) {
      bxiDetailData.goToRow(i);
      // Numeric keys are compared with compareTo, so values that differ only in scale, such as 1.0
      // and 1.00, still match. Null values in these columns are not handled here.
      if (bxiDetailData.getBigDecimal("PROD_CLS_ID").compareTo(
          treeData.getBigDecimal("PROD_CLS_ID")) == 0
          && bxiDetailData.getBigDecimal("COLOR_ID").compareTo(
              treeData.getBigDecimal("COLOR_ID")) == 0
          && bxiDetailData.getString("EDITION").equals(
              treeData.getString("EDITION"))
          && bxiDetailData.getString("SAT_NUM").equals(
              treeData.getString("SAT_NUM"))) {
        bxiDetailData.setBigDecimal("BOX",
            bxiDetailData.getBigDecimal("BOX").add(qty));
      }
    }
  }

  /**
   * The indexes into loadedData must match the order filled in loadSettings: 5 to 7 hold the spec
   * values, captions and default spec number, 8 the product categories and 9 the SAT list.
   */
  private void applyLoadedData(Object loadedData) throws Exception {
    Object[] objs = (Object[]) loadedData;

    DataSetHelper.loadFromRecordSet(warehouseDataSet, (RecordSet) objs[0]);
    Vector v = new Vector();
    v.add(new CodeValue("DOC", //$NON-NLS-1$
        DataModel.getDefault().getCaption("DOC")));
    v.add(new CodeValue("DELIV_WAREH", //$NON-NLS-1$
        DataModel.getDefault().getCaption("DELIV_WAREH")));
    // The combo order is fixed. Index 0 is DOC and index 1 is DELIV_WAREH, and the GROUP_BY
    // setting below selects by these indexes.
    groupByComboBox.setModel(new DefaultComboBoxModel(v));

    DataSetHelper.loadFromRecordSet(productDataSet, (RecordSet) objs[1]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) objs[2]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) objs[3]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) objs[4]);
    DataSetHelper.loadFromRecordSet(prodCatDataSet, (RecordSet) objs[8]);
    DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) objs[9]);

    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    resultTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    detailTreeData.setKeyColumns(new String[] {
        "IBC_NUM=DOC_DATE",
        "DELIV_WAREH_NUM:*=DELIV_WAREH_ID;DELIV_WAREH_NAME", // 发出仓库
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID", // 品种
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", // 颜色
        "EDITION:#*=EDITION_DESC", // 版本号
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", // 规格
        "*=RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME" // 接收仓库
    });
    detailTreeData.setValueColumns(new String[] {"RCV_QTY=#S",
        "RR_QTY=#S",
        "QTY=#S"
    });
    detailTreeData.setEnabledValueColumns(new String[] {"RCV_QTY", "RR_QTY",
        "QTY"});
    detailTreeData.setExpandedKeyValues((ArrayList) objs[5]);
    detailTreeData.setExpandedKeyCaptions((HashMap) objs[6]);
    detailTreeData.setExpandedKeyName("SPEC_NUM");
    detailTreeData.setArrangeType(TdArrangeType.byColumn);
    detailTreeData.setDefaultExpandedKeyValue((Variant) objs[7]);

    resultTdDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID"
            + ";MK_UNIT_PRICE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE", // 品种
        "IBC_NUM",
        "DELIV_WAREH_NUM=DELIV_WAREH_ID;DELIV_WAREH_NAME", // 发出仓库
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", // 颜色
        "EDITION:#*=EDITION_DESC", // 版本号
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", // 规格
        "*=RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;REMARKS" // 接收仓库
    });
    resultTdDataSet.setValueColumns(new String[] {"QTY=#S"});
    resultTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
    resultTdDataSet.setExpandedKeyValues((ArrayList) objs[5]);
    resultTdDataSet.setExpandedKeyCaptions((HashMap) objs[6]);
    resultTdDataSet.setExpandedKeyName("SPEC_NUM");
    resultTdDataSet.setDefaultExpandedKeyValue((Variant) objs[7]);

    // The spec breakdown of QTY is hidden only when products without a SAT are not allowed and the
    // display mode is N. Every other combination shows it.
    boolean showSpec = !allowNoSat
                       && bxiDisplayMode.equalsIgnoreCase("N")
                       ? false
                       : true;
    bxiDetailData.setKeyColumns(new String[] {
        "IBC_NUM=DOC_DATE",
        "DELIV_WAREH_NUM:*=DELIV_WAREH_ID;DELIV_WAREH_NAME", // 发出仓库
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;"
            + "SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME", // 品种
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", // 颜色
        "EDITION:#*=EDITION_DESC", // 版本号
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;"
            + "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID", // 规格
        "*=RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;" // 接收仓库
            + "BOX_QTY;BOX;RCV_BOX;RR_BOX"
    });
    bxiDetailData.setValueColumns(new String[] {"QTY=" + (showSpec ? "#" : "")
        + "S"});
    bxiDetailData.setEnabledValueColumns(new String[] {"QTY"});
    bxiDetailData.setExpandedKeyValues((ArrayList) objs[5]);
    bxiDetailData.setExpandedKeyCaptions((HashMap) objs[6]);
    bxiDetailData.setExpandedKeyName("SPEC_NUM");
    bxiDetailData.setDefaultExpandedKeyValue((Variant) objs[7]);

    bxiGroupData.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;"
            + "SPEC_GRP_ID;MK_UNIT_PRICE;UNIT_PRICE;DISC_RATE;FNL_PRICE;"
            + "TAX_RATE;BXI_UNIT_CODE;BXI_UNIT_NAME", // 品种
        "IBC_NUM",
        "DELIV_WAREH_NUM:*=DELIV_WAREH_ID;DELIV_WAREH_NAME", // 发出仓库
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", // 颜色
        "EDITION:#*=EDITION_DESC", // 版本号
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;"
            + "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID", // 规格
        "*=RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;" // 接收仓库
            + "BOX;BOX_QTY;BOX_SUM;BOX_QTY_SUM;REMARKS"
    });
    bxiGroupData.setValueColumns(new String[] {"QTY=" + (showSpec ? "#" : "")
        + "S"});
    bxiGroupData.setEnabledValueColumns(new String[] {"QTY"});
    bxiGroupData.setExpandedKeyValues((ArrayList) objs[5]);
    bxiGroupData.setExpandedKeyCaptions((HashMap) objs[6]);
    bxiGroupData.setExpandedKeyName("SPEC_NUM");
    bxiGroupData.setDefaultExpandedKeyValue((Variant) objs[7]);
    try {
      // The previous calc listener is detached and wrapped so that it still runs first; without
      // the removal, calling this method again would stack another listener on the same data set.
      final CalcFieldsListener prevListener = bxiGroupData
          .getCalcFieldsListener();
      if (prevListener != null) {
        bxiGroupData.removeCalcFieldsListener(prevListener);
      }
      bxiGroupData.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow readRow, DataRow dataRow,
            boolean newlyInserted) {
          if (prevListener != null) {
            prevListener.calcFields(readRow, dataRow, newlyInserted);
          }
          // This runs after the wrapped listener, so any BOX_QTY value that listener sets is
          // overwritten here.
          if (readRow.isNull("BOX")) {
            dataRow.setAssignedNull("BOX_QTY");
          } else {
            // BOX_QTY is BOX times the row's QTY$SUM, read from dataRow so it uses the sum as
            // calculated for this row. For example, BOX 3 and QTY$SUM 12 give 36. A null BOX gives
            // a null BOX_QTY rather than zero.
            dataRow.setBigDecimal("BOX_QTY",
                readRow.getBigDecimal("BOX").multiply(
                    dataRow.getBigDecimal("QTY$SUM")));
          }
        }
      });
    } catch (Exception ex) {
    }

    boxValueLabel.setColumnName("BOX_SUM");
    bxiCaptionLabel.setColumnName("BOX_QTY_SUM");

    boolean bv = bxiDisplayMode.equalsIgnoreCase("N")
                 || bxiDisplayMode.equalsIgnoreCase("B");
    mainDataSet.getColumn("SAT_NAME").setVisible(bv ? 1 : 0);
    bxiGroupData.getColumn("SAT_NAME").setVisible(bv ? 1 : 0);
    mainDataSet.getColumn("BXI_UNIT_CODE").setVisible(bxiUnitVisible ? 1 : 0);
    mainDataSet.getColumn("BXI_UNIT_NAME").setVisible(bxiUnitVisible ? 1 : 0);
    bxiGroupData.getColumn("BXI_UNIT_CODE").setVisible(bxiUnitVisible ? 1 : 0);
    bxiGroupData.getColumn("BXI_UNIT_NAME").setVisible(bxiUnitVisible ? 1 : 0);
    mainDataSet.getColumn("BLK_SPEC_NUM").setVisible(autoCalcQty ? 1 : 0);
    mainDataSet.getColumn("BLK_SPEC_NAME").setVisible(autoCalcQty ? 1 : 0);
    bxiGroupData.getColumn("BLK_SPEC_NUM").setVisible(autoCalcQty ? 1 : 0);
    bxiGroupData.getColumn("BLK_SPEC_NAME").setVisible(autoCalcQty ? 1 : 0);

    // The selected keys start from the group data set's keys. The selectedNames list repeats
    // COLOR_CODE, and applyColumnSettings receives it as it stands.
    String[] keys = extractGroupKeys(groupDataSet);
    selectedKeys = new ArrayList<String>();
    for (int i = 0; i < keys.length; i++) {
      selectedKeys.add(keys[i]);
    }
    selectedNames = new ArrayList<String>();
    for (String s : "SPEC_NUM;SPEC_CODE;SPEC_NAME;COLOR_NAME;COLOR_CODE;COLOR_CODE;EDITION_DESC;SAT_NAME"
             .split(";")) {
      selectedNames.add(s);
    }
    applyColumnSettings();

    // 读取界面配置
    if (uiConfig != null && uiConfig.trim().length() > 0) {
      for (String item : uiConfig.split(";")) {
        String[] s = item.split("=");
        if (s.length < 2 || s[1].trim().length() == 0) {
          continue;
        }
        if (s[0].equals("GROUP_BY")) {
          if (s[1].equals("DELIV_WAREH")) {
            groupByComboBox.setSelectedIndex(1);
          } else {
            groupByComboBox.setSelectedIndex(0);
          }
        } else if (s[0].equals("AUTO_CHK")) {
          // AUTO_CHK can only turn the box on, and only when auto action is allowed. It never
          // clears the box.
          if (BoolStr.getBoolean(s[1]) && allowAutoAction) {
            autoActionCheckBox.setSelected(true);
          }
        } else if (s[0].equals("IRC_TYPE")) {
          currentKey = s[1];
          // A header row is made only if none exists and none is being inserted, so IRC_TYPE has
          // somewhere to go. The type is applied only when it is among the loaded types.
          // currentKey is kept either way, for the next loadIrcTypes.
          if (headerData.rowCount() == 0 && !headerData.isEditingNewRow()) {
            headerData.insertRow(false);
          }
          if (ircTypeDataSet.rowCount() > 0) {
            DataRow dr = new DataRow(ircTypeDataSet,
                new String[] {"IRC_TYPE"});
            dr.setString("IRC_TYPE", currentKey);
            if (ircTypeDataSet.locate(dr, 32)) {
              headerData.setString("IRC_TYPE", currentKey);
            }
          }
        } else if (s[0].equals("BXI_ENALBED")) {
          if (BoolStr.getBoolean(s[1])) {
            // doClick fires the checkbox's action handlers, so the toggle takes effect as if the
            // user had clicked. Since it toggles, it assumes the box starts unchecked.
            bxiCheckBox.doClick();
          }
        } else if (s[0].equals("SPLITTED")) {
          if (BoolStr.getBoolean(s[1])) {
            delivWarehCheckBox.doClick();
          }
        } else if (s[0].equals("SPREADED")) {
          // SPREADED is honoured only while the box view is off. It clicks the group box first and
          // then the detail box, in that order.
          if (BoolStr.getBoolean(s[1]) && !bxiEnabled) {
            groupCheckBox.doClick();
            showDetailCheckBox.doClick();
          }
        }
      }
    }
    // This runs last so that the box's enabled state follows allowAutoAction whatever the saved
    // settings did.
    autoActionCheckBox.setEnabled(allowAutoAction);
  }

  /**
   * Runs the lookups and reads the parameters. The returned array of ten entries is the input that
   * applyLoadedData expects, in this exact order.
   */
  private Object loadSettings() throws Exception {
    Object[] objs = new Object[10];
    objs[0] = BrandHelper.getRecordSet();

    objs[1] = SysCodeHelper.getRecordSet("SEASON"); // 季节

    objs[2] = ColorHelper.getRecordSet();

    objs[3] = SpecHelper.getRecordSet(); // 规格

    objs[4] = SysCodeHelper.getRecordSet("EDITION"); // 版本

    objs[5] = SpecHelper.getSpecValues();

    objs[6] = SpecHelper.getSpecCaptions();

    objs[7] = SpecHelper.getDefaultSpecNumber();

    objs[8] = ProductCategoryHelper.getRecordSet();

    objs[9] = SatHelper.getRecordSet();

    deliveryMode = SysParameterHelper.getValue("INTERNAL_RETURN_DATA_PRIVILEGE_FIELD");
    // The IRC entries of the warehouse type tables are '|' separated and are turned into ';'
    // lists. A missing or empty entry falls back to WH. For example, "WH|ST" becomes "WH;ST".
    ownerUnitType = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] {"IRC"}, null);
    if (ownerUnitType != null && ownerUnitType.length() > 0) {
      ownerUnitType = ownerUnitType.replaceAll("\\|", ";");
    } else {
      ownerUnitType = "WH";
    }
    ownerUnit = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] {"IRC"}, null);
    if (ownerUnit != null && ownerUnit.length() > 0) {
      ownerUnit = ownerUnit.replaceAll("\\|", ";");
    } else {
      ownerUnit = "WH";
    }
    PatternedCodeTable ptb = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING")); // 单位换算是否绑定规格
    // Spec binding is set separately for the F and V variants of IRC.
    bindSpecWhenSet = BoolStr.getBoolean(ptb.get(new String[] {"IRC", "F"}, null));
    bindSpecWhenFree = BoolStr.getBoolean(ptb.get(new String[] {"IRC", "V"}, null));

    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {"IRC"}, null));
    allowNoSat = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] {"IRC"}, null));
    autoCalcQty = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] {"IRC"}, null));
    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {"IRC"}, null);
    // The display mode is never null after this point, so the equalsIgnoreCase checks in
    // applyLoadedData stay valid.
    if (bxiDisplayMode == null) {
      bxiDisplayMode = "";
    }
    priceSource = SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");
    priceAbsentable = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_ABSENTABLE"));
    try {
      // A missing or unparsable default tax rate becomes zero instead of aborting the load.
      defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
    } catch (Exception ex) {
      defaultTaxRate = BigDecimal.ZERO;
    }

    uiConfig = SysParameterHelper.getValue("UI_INTERNAL_RETURN_CONTRACT_GENERATE");
    // The parameter fields above, including bxiEnabled-dependent state, have to be set before the
    // types are loaded.
    this.loadIrcTypes();

    return objs;
  }

  /**
   * Copies the group header into ds only while splitting by delivery warehouse is selected.
   * Otherwise ds is left untouched.
   */
  private void fillFromGroupHeader(DataSet ds) throws Exception {
    if (delivWarehCheckBox.isSelected()) {
      // A pending group edit is posted first so that the values read below are the committed ones.
      if (groupDataSet.isEditing()) {
        groupDataSet.post();
      }
      if (groupDataSet.rowCount() == 0) {
        throw new Exception(resourceBundle
            .getString("MSG_GROUP_INFO_HAS_NOT_BEEN_SET")); // 没有设置单据分组信息
      }
      // accumulating is forced to true while ds is written and restored in finally, even if a
      // setter throws. Callers that check this flag can then tell these writes apart from user
      // edits.
      boolean acc = accumulating;
      try {
        accumulating = true;
        // IBC_NUM is copied only when the current document type is the default filter type.
        if (currentDocType.equals(defaultFilterType)) {
          ds.setString("IBC_NUM", groupDataSet.getString("IBC_NUM"));
        }
        // The warehouses are filled only where ds has none yet, so existing values are kept.
        // REMARKS, by contrast, is always overwritten.
        if (ds.isNull("DELIV_WAREH_NUM")) {
          ds.setBigDecimal("DELIV_WAREH_ID",
              groupDataSet.getBigDecimal("DELIV_WAREH_ID"));
          ds.setString("DELIV_WAREH_NUM",
              groupDataSet.getString("DELIV_WAREH_NUM"));
          ds.setString("DELIV_WAREH_NAME",
              groupDataSet.getString("DELIV_WAREH_NAME"));
        }
        if (ds.isNull("RCV_WAREH_NUM")) {
          ds.setBigDecimal("RCV_WAREH_ID",
              groupDataSet.getBigDecimal("RCV_WAREH_ID"));
          ds.setString("RCV_WAREH_NUM", groupDataSet.getString("RCV_WAREH_NUM"));
          ds.setString("RCV_WAREH_NAME",
              groupDataSet.getString("RCV_WAREH_NAME"));
        }
        ds.setString("REMARKS", groupDataSet.getString("REMARKS"));
      } finally {
        accumulating = acc;
      }
    }
  }
}
