package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InternalReturnContractFrame extends MasterDetailFrame {
  private JLabel prodCatIdLabel;
  private JdbTextField contractNoField;
  private JdbTextField customerField;
  private JdbTextField amountField;
  private JdbTextField dateField;
  private JdbTextField discountField;
  private JdbTextField ttlRcvValField;
  private JdbTextField discRateField;
  private JdbTextField ttlDelivMkvField;
  private JdbTextField ttlMkvField;
  private JdbLabel bxiTtlQtyValueLabel;
  private JLabel infoLabel;
  private JdbLabel bxiTtlValValueLabel;
  private JdbTextField delivWarehNameField;
  private JdbLabel footerTtlValSumLabel;
  private JLabel footerTtlValLabel;
  private ProductBxiInputPanel bxiInputPanel;
  private JCheckBox bxiAssisInputCheck;
  private JdbLabel bxiTtlBoxValueLabel;
  private JdbTable bxiTable;
  private ProductInputPanel productInputPanel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JPanel infoPanel;
  private JdbLabel detailMkvSumLabel;
  private JLabel detailTtlMkvLabel;
  private JdbLabel detailTaxSumLabel;
  private JLabel detailTtlTaxLabel;
  private JdbLabel detailValSumLabel;
  private JLabel detailTtlValLabel;
  private JCheckBox spreadCheckBox;
  private JCheckBox assisInputCheckBox;
  private JdbTextField rcvWarehNameField;
  private JLabel ircAttr1Label;
  private JdbComboBox ircAttr1ComboBox;
  private JLabel ircAttr2Label;
  private JdbComboBox ircAttr2ComboBox;

  private StorageDataSet bxiDetailDataSet;
  private TdDataSet productDataSet;
  private TdDataSet bxiDataSet;
  private StorageDataSet ircDataSet;
  private StorageDataSet storageDataSet;
  private StorageDataSet warehouseDataSet;
  private StorageDataSet lookupDataSet;
  private StorageDataSet exblTermCaptionDataSet;
  private StorageDataSet typeDataSet;
  private StorageDataSet custSuppDataSet;
  private StorageDataSet ircTypeDataSet;
  private StorageDataSet ircAttr1DataSet;
  private StorageDataSet ircAttr2DataSet;
  private String mandatoryFields;
  private StorageDataSet imrnTypeDataSet;
  private StorageDataSet reportTypeDataSet;
  private String priceType = "";
  private String delivMode;
  private String deliverableWarehouseTypes;
  private String ownerCode;

  private boolean productInputLockedAtWrongFormula;
  private boolean bxiInputLockedAtWrongFormula;
  private boolean bxiUnitVisible = false;
  private boolean bxiQtyVisible = true;
  private boolean bulkBxiEnabled = true;
  private String bxiDisplayMode = "";
  private String classColumnsFormula;
  private String productStockLimitFilter;
  private String bxiStockLimitFilter;

  private String ircAttributes = "";
  private JLabel exblRateLabel;
  private StorageDataSet balanceAdjustModeDataSet;
  private JLabel rtnTypeLabel;

  protected void prepared(Object info) {
    // The info array is positional: 0..5 lookup, warehouse, cust/supp, type, storage and irc sets;
    // 6..8 the expanded spec keys, captions and default; 9..11 imrn type, balance adjust mode and
    // exbl term captions; 12 irc types; 13 report types; 14 and 15 the IRC_ATTR_1 and IRC_ATTR_2
    // dictionaries. Changing the server order breaks these casts.
    Object[] a = (Object[])info;

    DataSetHelper.loadFromRecordSet(this.lookupDataSet, (RecordSet)a[0]);

    DataSetHelper.loadFromRecordSet(this.warehouseDataSet, (RecordSet)a[1]);

    DataSetHelper.loadFromRecordSet(this.custSuppDataSet, (RecordSet)a[2]);

    DataSetHelper.loadFromRecordSet(this.typeDataSet, (RecordSet)a[3]);

    DataSetHelper.loadFromRecordSet(this.storageDataSet, (RecordSet)a[4]);

    DataSetHelper.loadFromRecordSet(this.ircDataSet, (RecordSet)a[5]);

    // Keep only the empty entry and "SLC":
    DataSetHelper.loadFromRecordSet(this.ircTypeDataSet, (RecordSet)a[12]);
    // The blank CODE row is added before filtering so that an empty choice stays in the list; the
    // loop keeps blank codes because of the trim().length() test.
    this.ircTypeDataSet.insertRow(false);
    this.ircTypeDataSet.setString("CODE", "");    
    this.ircTypeDataSet.post();

    // After deleting the current row the next row shifts into index i, so i is stepped back;
    // without it every other non-"SLC" code would survive.
    for (int i=0;i<this.ircTypeDataSet.rowCount();i++){
      this.ircTypeDataSet.goToRow(i);
      String ircTypeKey = this.ircTypeDataSet.getString("CODE");
      if (ircTypeKey.trim().length()>0 && !"SLC".equals(ircTypeKey)){
        this.ircTypeDataSet.deleteRow();
        this.ircTypeDataSet.post();
        i--;
      }
    }

    //Load IRC_ATTR_1,IRC_ATTR_2
    if (this.ircAttributes != null && this.ircAttributes.length() > 0) {
      // Only the exact names IRC_ATTR_1 and IRC_ATTR_2 load a dictionary; any other entry in the
      // semicolon list is ignored here.
      String[] attrs = this.ircAttributes.split(";");
      for (String attr : attrs) {
        if (attr.equals("IRC_ATTR_1")) {
          DataSetHelper.loadFromRecordSet(this.ircAttr1DataSet,
                                          (RecordSet) a[14]); //IRC_ATTR_1

        }
        else if (attr.equals("IRC_ATTR_2")) {
          DataSetHelper.loadFromRecordSet(this.ircAttr2DataSet,
                                          (RecordSet) a[15]); //IRC_ATTR_2

        }
      }
    }

    // Initialize product class columns:
    StringBuffer expColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;TAX_RATE;MK_UNIT_PRICE;DISC_RATE;FNL_PRICE");
    // The class columns must be extended before expColumns is used in the key column spec below,
    // because extend may append to the buffer.
    DocProductClassColumnsExtender.extend(this.classColumnsFormula, this.detailDataSet, expColumns, null);

    // Tell product table about specifications:
    this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // Tell bxi table about specifications:
    this.bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    this.bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // The key column strings list, per key, the columns carried with it; PROD_CLS_CODE carries
    // everything gathered in expColumns, so the buffer must be complete at this point.
    this.productDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + expColumns.toString()
        , "COLOR_CODE:#*=COLOR_ID;COLOR_NAME"
        , "EDITION:#*=EDITION_DESC"
        , "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
        , "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
    });
    this.productDataSet.setValueColumns(new String[] {
        "QTY=#S", "VAL=S", "TAX=S", "MKV=S",
        "DELIV_QTY=#S", "DELIV_VAL=S", "DELIV_TAX=S", "DELIV_MKV=S",
        "RCV_QTY=#S", "RCV_VAL=S", "RCV_TAX=S", "RCV_MKV=S",
    });
    this.productDataSet.setEnabledValueColumns(new String[] {
        "QTY", "VAL", "TAX", "MKV",
        "DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV",
        "RCV_QTY", "RCV_VAL", "RCV_TAX", "RCV_MKV",
    });
    // Spec numbers expand into one column per value taken from a[6], captioned from a[7], with
    // a[8] used where no spec is given; the bxi data set below uses the same three values so both
    // grids show the same spec columns.
    this.productDataSet.setExpandedKeyValues((ArrayList<Object>)a[6]);
    this.productDataSet.setExpandedKeyCaptions((HashMap)a[7]);
    this.productDataSet.setExpandedKeyName("SPEC_NUM");
    this.productDataSet.setDefaultExpandedKeyValue((Variant)a[8]);

    // This read-only setting is overwritten later in this method, where QTY is made editable
    // again.
    this.bxiDetailDataSet.getColumn("QTY").setReadOnly(this.bxiQtyVisible? false:true); //内部业务零件库详细面板读写属性与零件库输入界面一致

    // Initialize bxi detail product class columns:
    StringBuffer bxiExpColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;TAX_RATE;MK_UNIT_PRICE;DISC_RATE;FNL_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(this.classColumnsFormula, this.bxiDetailDataSet, bxiExpColumns, null);

    if (this.bulkBxiEnabled) {
      this.bxiDetailDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      this.bxiDetailDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      this.bxiInputPanel.setBulkBxiEnabled(true);
    }

    // Display mode "N" or "B", in any case, shows the SAT_NAME column.
    boolean satNameVisible = (this.bxiDisplayMode.equalsIgnoreCase("N")
                             || this.bxiDisplayMode.equalsIgnoreCase("B"))? true:false;
    if (satNameVisible) {
      this.bxiDetailDataSet.getColumn("SAT_NAME").setVisible(1);
    }

    // Bxi quantities are shown unless bxiQtyVisible is false and the mode is "N"; the same flag
    // decides whether QTY carries "#" in the value spec below.
    boolean qtyVisible = this.bxiQtyVisible? true: !this.bxiDisplayMode.equalsIgnoreCase("N");
    this.bxiInputPanel.setBxiDetailVisible(qtyVisible);

    this.bxiDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + bxiExpColumns.toString()
        ,"COLOR_CODE:#*=COLOR_ID;COLOR_NAME"
        ,"EDITION:#*=EDITION_DESC"

        ,"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME"

        ,"SPEC_NUM::SPEC_GRP_ID=SPEC_ID"
        ,"*=BOX;BOX_QTY;BOX_VAL"
        + ";DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL"
        + ";RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL"
        + ";REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"
    });

    this.bxiDataSet.setValueColumns(new String[] {
        "QTY=" + (qtyVisible? "#":"") + "S", //S为求和
    });
    this.bxiDataSet.setEnabledValueColumns(new String[] {
        "QTY"
    });
    this.bxiDataSet.setExpandedKeyValues((ArrayList<Object>)a[6]);
    this.bxiDataSet.setExpandedKeyCaptions((HashMap)a[7]);
    this.bxiDataSet.setExpandedKeyName("SPEC_NUM");
    this.bxiDataSet.setDefaultExpandedKeyValue((Variant)a[8]);

    try {
      // The existing listener is taken out and called first from the new one, so its calculations,
      // which may fill QTY$SUM, run before the box figures are worked out from it.
      final com.borland.dx.dataset.CalcFieldsListener oldListener = this.bxiDataSet.getCalcFieldsListener();
      if (oldListener != null) {
        this.bxiDataSet.removeCalcFieldsListener(oldListener);
      }

      this.bxiDataSet.addCalcFieldsListener(new com.borland.dx.dataset.CalcFieldsListener() {
        public void calcFields(ReadRow row, DataRow calcRow, boolean ok) {
          if (oldListener != null) {
            oldListener.calcFields(row, calcRow, ok);
          }

          if (row.isNull("BOX")) {
            calcRow.setAssignedNull("BOX_QTY");
            calcRow.setAssignedNull("BOX_VAL");
          }
          else {
            // Box quantity is boxes times the per-box quantity sum, and value is final price times
            // that; for example 3 boxes of 12 at 5.00 give BOX_QTY 36 and BOX_VAL 180.00. A null
            // box count leaves both results null instead of zero.
            calcRow.setBigDecimal("BOX_QTY", row.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
            calcRow.setBigDecimal("BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("BOX_QTY")));
          }

          if (row.isNull("DELIV_BOX")) {
            calcRow.setAssignedNull("DELIV_BOX_QTY");
            calcRow.setAssignedNull("DELIV_BOX_VAL");
          }
          else {
            // Delivered and received box figures follow the same rule as the ordered ones, each
            // from its own box count.
            calcRow.setBigDecimal("DELIV_BOX_QTY", row.getBigDecimal("DELIV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
            calcRow.setBigDecimal("DELIV_BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("DELIV_BOX_QTY")));
          }

          if (row.isNull("RCV_BOX")) {
            calcRow.setAssignedNull("RCV_BOX_QTY");
            calcRow.setAssignedNull("RCV_BOX_VAL");
          }
          else {
            calcRow.setBigDecimal("RCV_BOX_QTY", row.getBigDecimal("RCV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
            calcRow.setBigDecimal("RCV_BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("RCV_BOX_QTY")));
          }

        }
      });
    }
    catch (final Exception e) {}

    this.bxiTtlBoxValueLabel.setColumnName("BOX_SUM");
    this.bxiTtlQtyValueLabel.setColumnName("BOX_QTY_SUM");
    this.bxiTtlValValueLabel.setColumnName("BOX_VAL_SUM");
    // Bxi detail QTY ends editable whatever bxiQtyVisible set earlier.
    this.bxiDetailDataSet.getColumn("QTY").setReadOnly(false);

    // Add IRC_ATTR_1,IRC_ATTR_2 columns to the master data set
    if (this.ircAttributes != null && this.ircAttributes.length() > 0) {
      String[] attrs = this.ircAttributes.split(";");
      for (String attr : attrs) {
        //添加隐藏字段
        Column column = new Column();
        // Each configured attribute gets a hidden IRC column on the master set holding the code.
        column.setModel("IRC." + attr);
        column.setVisible(0);
        this.masterDataSet.addColumn(column);

        //添加字典显示字段
        column = new Column();
        column.setModel("SYS_CODE_DESC." + attr + "_DESC");
        // Only IRC_ATTR_1 and IRC_ATTR_2 get a description column, filled by a pick list that maps
        // the CODE in the matching dictionary to DESCRIPTION; other names get only the hidden
        // column.
        if (attr.equals("IRC_ATTR_1") || attr.equals("IRC_ATTR_2")) {
          column.setPickList(new PickListDescriptor(attr.equals("IRC_ATTR_1")?this.ircAttr1DataSet:this.ircAttr2DataSet,
                                                    new String[] {"CODE"},
                                                    new String[]{"DESCRIPTION"},
                                                    new String[]{attr},
                                                    "DESCRIPTION", true));
        } else {
          continue;
        }
        this.masterDataSet.addColumn(column);
      }
    }

    if (this.ircAttributes != null && this.ircAttributes.length() > 0) {
      String[] attrs = this.ircAttributes.split(";");
      for (String attr : attrs) {
        if (attr.equals("IRC_ATTR_1")) {
          this.ircAttr1ComboBox.setVisible(true);
          this.ircAttr1Label.setVisible(true);
          // The combo boxes are bound to the description columns, which exist only after the
          // columns above have been added.
          this.ircAttr1ComboBox.setDataSet(this.masterDataSet);
          this.ircAttr1ComboBox.setColumnName("IRC_ATTR_1_DESC");
        }
        else if (attr.equals("IRC_ATTR_2")) {
          this.ircAttr2ComboBox.setVisible(true);
          this.ircAttr2Label.setVisible(true);
          this.ircAttr2ComboBox.setDataSet(this.masterDataSet);
          this.ircAttr2ComboBox.setColumnName("IRC_ATTR_2_DESC");
        }
      }

      // After new columns and combo boxes are bound, the data-aware components are listed again so
      // the frame tracks the new bindings; detail sets without a component map get an empty one.
      HashMap dataSet2componentsMap = new HashMap();
      dataSet2componentsMap.put(this.masterDataSet, this.masterComponents);

      for (StorageDataSet dataSet: (ArrayList<StorageDataSet>)(ArrayList)this.detailDataSets) {
        HashMap componentsMap = (HashMap)this.detailComponents.get(dataSet);

        if (componentsMap == null) {
          componentsMap = new HashMap();
          this.detailComponents.put(dataSet, componentsMap);
        }

        dataSet2componentsMap.put(dataSet, componentsMap);
      }

      // List data aware components:
      DataSetHelper.listDataAwareComponents(getContentPane(), dataSet2componentsMap);
    }

    GridBagLayout f = (GridBagLayout)this.masterPanel.getLayout();
    GridBagConstraints c;
    // Where a custom attribute combo box is hidden, the field before it takes its place
    if (!this.ircAttr1ComboBox.isVisible()) {
      c = f.getConstraints(this.delivWarehNameField);
      c.gridwidth = 4;
      f.setConstraints(this.delivWarehNameField, c);
    }
    if (!this.ircAttr2ComboBox.isVisible()) {
      c = f.getConstraints(this.rcvWarehNameField);
      c.gridwidth = 4;
      f.setConstraints(this.rcvWarehNameField, c);
    }

    DataSetHelper.loadFromRecordSet(this.imrnTypeDataSet, (RecordSet)a[9]);

    DataSetHelper.loadFromRecordSet(this.balanceAdjustModeDataSet, (RecordSet)a[10]);

    DataSetHelper.loadFromRecordSet(this.exblTermCaptionDataSet, (RecordSet)a[11]);

    DataSetHelper.loadFromRecordSet(this.reportTypeDataSet,(RecordSet)a[13]);

    this.suspendedLabel.setVisible(false);
    this.cancelledLabel.setVisible(false);

    // Cost columns, totals and their labels are hidden only when the cost view control is on and
    // the user lacks DOC_STOCK_COST_VIEW.
    boolean forbidden = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
    VariantHolder forbiddenCauseHolder = new VariantHolder();
   
	// 业务单据成本信息的查看权限控制
	if (forbidden && !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, forbiddenCauseHolder)){  	
	    this.detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
	    this.detailDataSet.getColumn("DISC_RATE").setVisible(0);
	    this.detailDataSet.getColumn("FNL_PRICE").setVisible(0);
	    this.detailDataSet.getColumn("VAL").setVisible(0);
	    this.detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
	    this.detailDataSet.getColumn("MKV").setVisible(0);
	    this.detailDataSet.getColumn("TAX_RATE").setVisible(0);
	    this.detailDataSet.getColumn("TAX").setVisible(0);
	    this.detailDataSet.getColumn("DELIV_VAL").setVisible(0);
	    this.detailDataSet.getColumn("DELIV_TAX").setVisible(0);
	    this.detailDataSet.getColumn("DELIV_MKV").setVisible(0);
	    this.detailDataSet.getColumn("RCV_VAL").setVisible(0);
	    this.detailDataSet.getColumn("RCV_TAX").setVisible(0);
	    this.detailDataSet.getColumn("RCV_MKV").setVisible(0);
	    
	    this.detailTtlValLabel.setVisible(false);
	    this.detailValSumLabel.setVisible(false);
	   
	    this.detailTtlTaxLabel.setVisible(false);
	    this.detailTaxSumLabel.setVisible(false);
	    
	    this.detailTtlMkvLabel.setVisible(false);
	    this.detailMkvSumLabel.setVisible(false);

	    this.bxiDataSet.getColumn("UNIT_PRICE").setVisible(0);
	    this.bxiDataSet.getColumn("DISC_RATE").setVisible(0);
	    this.bxiDataSet.getColumn("FNL_PRICE").setVisible(0);
	    this.bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);

	    this.masterDataSet.getColumn("TTL_VAL").setVisible(0);
	    this.masterDataSet.getColumn("TTL_TAX").setVisible(0);
	    this.masterDataSet.getColumn("TTL_MKV").setVisible(0);
	    this.masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
	    this.masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
	    this.masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
	    this.masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
	    this.masterDataSet.getColumn("TTL_RCV_TAX").setVisible(0);
	    this.masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
	    
	    this.footerTtlValLabel.setVisible(false);
	    this.footerTtlValSumLabel.setVisible(false);

	    // Clearing the column name unbinds these fields so they no longer show master values.
	    this.amountField.setColumnName(null);
	    this.customerField.setColumnName(null);
	    this.contractNoField.setColumnName(null);

	    this.ttlMkvField.setColumnName(null);
	    this.ttlDelivMkvField.setColumnName(null);
	    this.discRateField.setColumnName(null);

	    this.ttlRcvValField.setColumnName(null);
	    this.discountField.setColumnName(null);
	    this.dateField.setColumnName(null);    
    }
	
	this.priceType = SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");
    this.delivMode = SysParameterHelper.getValue("INTERNAL_RETURN_DATA_PRIVILEGE_FIELD");
	
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      // doClick runs the checkbox's own action, so the panel reacts as if the user had ticked it,
      // not just the checked state being set.
      this.spreadCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      this.assisInputCheckBox.doClick();
    }
    
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      this.bxiAssisInputCheck.doClick();
    }
    
    if ((this.mandatoryFields != null) && (this.mandatoryFields.length() > 0)) {
      // Only these three columns have labels that can be marked; other names in mandatoryFields
      // are skipped, as are empty entries from doubled semicolons.
      final Object[][] map = new Object[][] {
          {"EXBL_RATE", this.exblRateLabel}
          , {"PROD_CAT_ID", this.prodCatIdLabel}
          , {"RTN_TYPE", this.rtnTypeLabel}
      };
      HashMap<String, JLabel> labelMap = new HashMap<String, JLabel>();
      for (int i = 0; i < map.length; i++) {
        labelMap.put(map[i][0].toString(), (JLabel)map[i][1]);
      }
      for (String columnName: this.mandatoryFields.split(";")) {
        if (columnName.length() != 0 && labelMap.containsKey(columnName)) {
          labelMap.get(columnName).setForeground(SystemColor.activeCaption);
        }
      }
    }
    
    // delivMode is read from a system parameter; the privilege check goes to the delivering side
    // for "DELIVER" and the receiving side for "RECEIVER", otherwise neither.
    this.dataSetFilterPanel.getVariables().put("PRIV_VDR_WAREH", this.delivMode.equals("DELIVER")?"INTERNAL_RETURN_CONTRACT_VIEW":null);
    this.dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",this.delivMode.equals("RECEIVER")?"INTERNAL_RETURN_CONTRACT_VIEW":null);
    this.dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", this.deliverableWarehouseTypes);
    this.dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", this.ownerCode);
    this.productInputPanel.setStockLimit(this.productStockLimitFilter);
    this.bxiInputPanel.setStockLimit(this.bxiStockLimitFilter);
    this.productInputPanel.setFreezeAtWrong(this.productInputLockedAtWrongFormula);
    this.bxiInputPanel.setFreezeAtWrong(this.bxiInputLockedAtWrongFormula);
    // Bxi unit columns are hidden after the extension above has added them, so this must stay
    // below the extend call.
    if (!this.bxiUnitVisible) {
      this.bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      this.bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
  }
}
