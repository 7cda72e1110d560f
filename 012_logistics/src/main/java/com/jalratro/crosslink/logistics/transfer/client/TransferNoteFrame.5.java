package com.jalratro.crosslink.logistics.transfer.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TransferNoteFrame 
 
    extends MasterDetailFrame{
  private JdbTextField ttlValField;
  private JdbTextField ttlDelivValField;
  private JdbTextField ttlRcvValField;
  private JdbTextField ttlTaxField;
  private JdbTextField ttlDelivTaxField;
  private JdbTextField ttlRcvTaxField;
  private JdbTextField ttlMkvField;
  private JdbTextField ttlDelivMkvField;
  private JdbTextField ttlRcvMkvField;
  private JdbTextField delivWarehNameField;
  private JdbTextField rcvWarehNameField;
  private JCheckBox bxiCheck;
  private JCheckBox bxiAssisInputCheck;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JLabel detailTtlMkvLabel;
  private JLabel detailTtlTaxLabel;
  private JdbLabel dbLabel2;
  private JdbLabel dbLabel3;
  private JLabel detailTtlValLabel;
  private JdbLabel dbLabel4;
  private JLabel bulkSpecNameLabel;
  private JLabel bulkSpecLabel;
  private JCheckBox autoRefreshCheckBox;
  private JdbTable boxTable;
  private JComboBox unitHierCombo;
  private JLabel label49;
  private JdbLabel boxSumLabel;
  private JLabel tfnAttr1Label;
  private JdbComboBox tfnAttr1Combo;
  private JLabel tfnAttr2Label;
  private JdbComboBox tfnAttr2Combo;
  private JdbTextField delivAddrField;
  private JLabel delivAddrLabel;
  private JdbTextField delivPstdField;
  private JdbTextField delivPvnField;
  private JdbTextField delivCtyField;
  private JdbTextField delivDistField;
  private JdbLabel dbLabel10;
  private JLabel footerTtlValLabel;
  private JdbLabel boxQtySumLabel;
  private JLabel boxValLabel;
  private JdbLabel boxValSumLabel;
  private JPanel attrPanel;
  private PropertyListPanel propertyListPanel;
  private StorageDataSet bxiStorageDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet extraDataSet;
  private StorageDataSet deliverWarehDataSet;
  private StorageDataSet storageDataSet5;
  private StorageDataSet productClassDataSet;
  private StorageDataSet rcvWarehDataSet;
  private StorageDataSet storageDataSet8;
  private StorageDataSet storageDataSet9;
  private TdDataSet boxDataSet;
  private TdDataSet batchDataSet;
  private StorageDataSet keyValueDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet storageDataSet12;
  private StorageDataSet storageDataSet13;
  private StorageDataSet attrDataSet;
  private String pendingText = "";
  private String delivWarehTypes;
  private String rcvWarehTypes;
  private String productInputStockLimit;
  private String bxiStockLimit;
  private boolean productInputFreezeAtWrong;
  private boolean bxiFreezeAtWrong;
  private boolean bxiUnitEnabled = false;
  private boolean bxiQtyEditable = true;
  private boolean bulkBxiEnabled = true;
  private String productBxiDisplayMode = "";
  private boolean taxEditable = false;
  private String extenderName;
  private String tfnAttrColumns = "";
  private boolean unitHierEnabled = false;
  private boolean addressManualEditingDisabled = false;
  private RecordSet attrRecords = new RecordSet();
  private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<>();
  private String accessMode;

  /**
   * Loads the opening data and sets up the data sets and components.
   *
   * @param openingData Opening data
   */

  protected void prepared(Object openingData) {
    // openingData must be an array of at least 16 entries. Entries 13 and 14 are only read when
    // the matching TFN attribute is configured, and entry 15 is always read.
    Object[] openingDatas = (Object[]) openingData;
     DataSetHelper.loadFromRecordSet(storageDataSet5, (RecordSet) openingDatas[0]);
     DataSetHelper.loadFromRecordSet(deliverWarehDataSet, (RecordSet) openingDatas[1]);
     DataSetHelper.loadFromRecordSet(rcvWarehDataSet, (RecordSet) openingDatas[2]);
     DataSetHelper.loadFromRecordSet(storageDataSet8, (RecordSet) openingDatas[3]);
     DataSetHelper.loadFromRecordSet(productClassDataSet, (RecordSet) openingDatas[4]);
     DataSetHelper.loadFromRecordSet(extraDataSet, (RecordSet) openingDatas[5]);
     DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) openingDatas[6]);
     DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) openingDatas[11]);
     RecordSet set = (RecordSet) openingDatas[12];
     DataSetHelper.loadFromRecordSet(storageDataSet9, set);
     // The combo gets a blank entry first, so "no unit hierarchy" is selectable. The remaining
     // entries follow the record order of openingDatas[12].
     Vector vector = new Vector();
     vector.add(new CodeValue("",""));
     for (int i = 0; i < set.recordCount(); i++) {
         vector.add(new CodeValue(set.getRecord(i).getField("UNIT_HIER_ID").
                                  getString(),
                                  set.getRecord(i).getField("UNIT_HIER_NAME").
                                  getString()));
     }
     unitHierCombo.setModel(new DefaultComboBoxModel(vector));
     // A blank row is inserted at the top of storageDataSet9, so the data set lines up with the
     // blank first entry in unitHierCombo. UNIT_HIER_ID is set to null rather than to an empty
     // string.
     storageDataSet9.first();
     storageDataSet9.insertRow(true);
     storageDataSet9.setAssignedNull("UNIT_HIER_ID");
     storageDataSet9.setString("UNIT_HIER_NAME", "");
     storageDataSet9.post();
     // Only TFN_ATTR_1 and TFN_ATTR_2 are recognised in the semicolon list; any other name is
     // skipped here.
     if(tfnAttrColumns!= null && tfnAttrColumns.length() > 0){
         for(String text:tfnAttrColumns.split(";")){
             if(text.equals("TFN_ATTR_1")){
                 DataSetHelper.loadFromRecordSet(storageDataSet12, (RecordSet)openingDatas[13]);


             }else if(text.equals("TFN_ATTR_2")){
                 DataSetHelper.loadFromRecordSet(storageDataSet13, (RecordSet)openingDatas[14]);
             }
         }
     }

     RecordSet recordset = (RecordSet) openingDatas[15];
     try {
       propertyListPanel.build(recordset);
     } catch (Exception ex) {

     }
     // The attribute tab stays only when at least one property record was supplied.
     if (recordset.recordCount() == 0) {
       detailPane.removeTabAt(detailPane.indexOfComponent(attrPanel));
     }
     // attrRecords takes a snapshot of attrDataSet after the property panel has been built.
     DataSetHelper.saveToRecordSet(attrDataSet, attrRecords, true, null);
     // Data-aware property editors are collected from the panel and from one level of nested
     // JPanels. Deeper nesting is not searched.
     for (int i = 0; i < propertyListPanel.getComponentCount(); i++) {
       if (propertyListPanel.getComponent(i) instanceof DataSetAware) {
         dataAwareComponents.add((DataSetAware) propertyListPanel.getComponent(i));
       } else if (propertyListPanel.getComponent(i) instanceof JPanel) {
         JPanel jpnl = (JPanel) propertyListPanel.getComponent(i);
         for (int ii = 0; ii < jpnl.getComponentCount(); ii++) {
           if (jpnl.getComponent(ii) instanceof DataSetAware) {
             dataAwareComponents.add((DataSetAware) jpnl.getComponent(ii));
           }
         }
       }
     }
    
     // The extender may append columns to detailAttrs. It must run before detailAttrs is used in
     // the batchDataSet key columns below, or the extra columns would not travel with the product
     // key.
     StringBuffer detailAttrs = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;TAX_RATE;MK_UNIT_PRICE;DISC_RATE;FNL_PRICE"
                                                 );
     DocProductClassColumnsExtender.extend(extenderName, detailDataSet, detailAttrs,
                                           null);
	 // Both tables group their size headers by SPEC_GRP_ID, so the spec header settings have to
	 // match for the detail and the box views.
	 detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
     detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
	 detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
     detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
     boxTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
     boxTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
     boxTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
     boxTable.setHeaderGroupColumnName("SPEC_GRP_ID");

     // SPEC_NUM is the expanded key. Each spec value becomes its own column, using the values,
     // captions and default from openingDatas[7] to [9].
     batchDataSet.setKeyColumns(new String[]{
                                "PROD_CLS_CODE:*=" + detailAttrs.toString(),
                                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                "EDITION:#*=EDITION_DESC",
                                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                                "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
     });
     batchDataSet.setValueColumns(new String[] {
                                  "QTY=#S",
                                  "VAL=S",
                                  "TAX=S",
                                  "MKV=S",
                                  "DELIV_QTY=#S",
                                  "DELIV_VAL=S",
                                  "DELIV_TAX",
                                  "DELIV_MKV",
                                  "RCV_QTY=#S",
                                  "RCV_VAL=S",
                                  "RCV_TAX=S",
                                  "RCV_MKV=S"

     });
     // Of the value columns, only QTY, VAL, MKV and TAX can be edited in the batch view. The
     // delivered and received figures are shown but not entered here.
     batchDataSet.setEnabledValueColumns(new String[] {
                                         "QTY", "VAL", "MKV","TAX"
                                         });

     batchDataSet.setExpandedKeyValues(
         (ArrayList) openingDatas[7]);
     batchDataSet.setExpandedKeyCaptions(
         (HashMap) openingDatas[8]);
     batchDataSet.setExpandedKeyName("SPEC_NUM");
     batchDataSet.setDefaultExpandedKeyValue(
         (Variant) openingDatas[9]);
     DataSetHelper.loadFromRecordSet(keyValueDataSet, (RecordSet) openingDatas[10]);
     // QTY is read-only only while the extender and key setup below run. It is made writable again
     // after the box listener is installed.
     bxiStorageDataSet.getColumn("QTY").setReadOnly(!bxiQtyEditable);
     StringBuffer boxAttrs = new StringBuffer("PROD_CLS_ID;PROD_NAME;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE" +
                                                ";MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
     DocProductClassColumnsExtender.extend(extenderName, bxiStorageDataSet, boxAttrs,
                                           null);
     if (bulkBxiEnabled) {
       bxiStorageDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
       bxiStorageDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
       productBxiInputPanel.setBulkBxiEnabled(true);
     }

     if(productBxiDisplayMode.equalsIgnoreCase("N")
             || productBxiDisplayMode.equalsIgnoreCase("B")){
         bxiStorageDataSet.getColumn("SAT_NAME").setVisible(1);
     }
    
     // The box detail stays visible unless QTY is not editable and the display mode is "N". For
     // example, bxiQtyEditable false with mode "B" still shows the detail.
     boolean bxiDetailVisible = (bxiQtyEditable || (! productBxiDisplayMode.equalsIgnoreCase("N")));
     productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
     boxDataSet.setKeyColumns(new String[] {
                              "PROD_CLS_CODE:*=" + boxAttrs.toString(),
                              "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                              "EDITION:#*=EDITION_DESC",
                              "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                              "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",                              
                              "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"
     });
     // The "#" flag is added only when the box detail is visible. That gives "QTY=#S" when visible
     // and "QTY=S" when not.
     boxDataSet.setValueColumns(new String[] {"QTY=" + (bxiDetailVisible ? "#" : "") + "S" });
    boxDataSet.setEnabledValueColumns(new String[] {
                                      "QTY"
                                      });

    boxDataSet.setExpandedKeyValues((ArrayList)openingDatas[7]);
    boxDataSet.setExpandedKeyCaptions((HashMap)
                                               openingDatas[8]);
    boxDataSet.setExpandedKeyName("SPEC_NUM");

    boxDataSet.
        setDefaultExpandedKeyValue((Variant)
                                      openingDatas[9]);

    // Any listener already on boxDataSet is removed and then called from inside the new one, so it
    // is not run twice. It runs first, so its results are in place before the box figures are
    // computed.
    try {
      // Chain the existing listener and compute the box quantities and values
      final CalcFieldsListener previousListener = boxDataSet.getCalcFieldsListener();
      if (previousListener != null) {
        boxDataSet.removeCalcFieldsListener(previousListener);
      }
      boxDataSet.addCalcFieldsListener(
          new CalcFieldsListener() {
        public void calcFields(ReadRow readRow, DataRow calcRow,
                               boolean isPreCalc) {
          if (previousListener != null) {
            previousListener.calcFields(readRow, calcRow, isPreCalc);
          }
          // For each of the BOX, DELIV_BOX and RCV_BOX columns, a null box count makes both its
          // quantity and its value null rather than zero.
          if (readRow.isNull("BOX")) {
            calcRow.setAssignedNull("BOX_QTY");
            calcRow.setAssignedNull("BOX_VAL");
          }
          else {
            // Box quantity is the box count times the per-box total QTY$SUM. For example, BOX 3
            // with QTY$SUM 12 gives BOX_QTY 36, and with FNL_PRICE 5 it gives BOX_VAL 180.
            calcRow.setBigDecimal("BOX_QTY",
                readRow.getBigDecimal("BOX").multiply(
                calcRow.getBigDecimal("QTY$SUM")));
            // The value uses the quantity just computed, so the quantity has to be set first.
            calcRow.setBigDecimal("BOX_VAL",
                readRow.getBigDecimal("FNL_PRICE").multiply(calcRow.
                getBigDecimal("BOX_QTY")));
          }
          if (readRow.isNull("DELIV_BOX")) {
            calcRow.setAssignedNull("DELIV_BOX_QTY");
            calcRow.setAssignedNull("DELIV_BOX_VAL");
          }
          else {
            calcRow.setBigDecimal("DELIV_BOX_QTY",
                                  readRow.getBigDecimal("DELIV_BOX").
                                  multiply(calcRow.getBigDecimal("QTY$SUM")));
            calcRow.setBigDecimal("DELIV_BOX_VAL",
                                  readRow.getBigDecimal("FNL_PRICE").multiply(
                calcRow.getBigDecimal("DELIV_BOX_QTY")));
          }
          if (readRow.isNull("RCV_BOX")) {
            calcRow.setAssignedNull("RCV_BOX_QTY");
            calcRow.setAssignedNull("RCV_BOX_VAL");
          }
          else {
            calcRow.setBigDecimal("RCV_BOX_QTY",
                readRow.getBigDecimal("RCV_BOX").multiply(
                calcRow.getBigDecimal("QTY$SUM")));
            calcRow.setBigDecimal("RCV_BOX_VAL",
                                  readRow.getBigDecimal("FNL_PRICE").multiply(
                calcRow.getBigDecimal("RCV_BOX_QTY")));
          }
        }
      });
    }
    catch (Exception ex1) {
    }
     boxSumLabel.setColumnName("BOX_SUM");
     boxQtySumLabel.setColumnName("BOX_QTY_SUM");
     boxValSumLabel.setColumnName("BOX_VAL_SUM");
     bxiStorageDataSet.getColumn("QTY").setReadOnly(false);

    // Each configured attribute adds a hidden code column and a description column. The
    // description column looks up DESCRIPTION in storageDataSet12 or storageDataSet13 by matching
    // CODE to the attribute column. Only the two recognised names get a description column.
    if (tfnAttrColumns != null && tfnAttrColumns.length() > 0) {
      for (String text : tfnAttrColumns.split(";")) {
        Column column1 = new Column();
        column1.setModel("TFN." + text);
        column1.setVisible(0);
        masterDataSet.addColumn(column1);
        Column column2 = new Column();
        column2.setModel("SYS_CODE_DESC." + text + "_DESC");
        if (text.equals("TFN_ATTR_1")) {
          column2.setPickList(new PickListDescriptor(storageDataSet12,
              new String[] {"CODE"}, new String[] {"DESCRIPTION"},
              new String[] {text}, "DESCRIPTION", true));
          masterDataSet.addColumn(column2);
        }
        else if (text.equals("TFN_ATTR_2")) {
          column2.setPickList(new PickListDescriptor(storageDataSet13,
              new String[] {"CODE"}, new String[] {"DESCRIPTION"},
              new String[] {text}, "DESCRIPTION", true));
          masterDataSet.addColumn(column2);
        }
      }
    }

    if(tfnAttrColumns!= null && tfnAttrColumns.length() > 0){
        for(String text:tfnAttrColumns.split(";")){
            if(text.equals("TFN_ATTR_1")){
                tfnAttr1Combo.setVisible(true);
                tfnAttr1Label.setVisible(true);
                tfnAttr1Combo.setDataSet(masterDataSet);
                tfnAttr1Combo.setColumnName("TFN_ATTR_1_DESC");

            }else if(text.equals("TFN_ATTR_2")){
                tfnAttr2Combo.setVisible(true);
                tfnAttr2Label.setVisible(true);
                tfnAttr2Combo.setDataSet(masterDataSet);
                tfnAttr2Combo.setColumnName("TFN_ATTR_2_DESC");
            }
        }
        // The content pane is scanned again so the combos bound above are registered in
        // masterComponents and detailComponents. A detail map is created for any detail data set
        // that lacks one.
        HashMap hm = new HashMap();
        HashMap hm1 = null;
        hm.put(masterDataSet, masterComponents);
        for(StorageDataSet ds : (ArrayList<StorageDataSet>)(ArrayList)detailDataSets){
            hm1 = (HashMap)detailComponents.get(ds);
            if(hm1 == null){
                hm1 = new HashMap();
                detailComponents.put(ds, hm1);
            }
            hm.put(ds, hm1);
        }
        DataSetHelper.listDataAwareComponents(this.getContentPane(), hm);

    }

    // When an attribute combo stays hidden, the warehouse field on the same row is widened to four
    // grid cells to take its space.
    GridBagLayout ge = (GridBagLayout)masterPanel.getLayout();
    GridBagConstraints gc ;
    if(!tfnAttr1Combo.isVisible()){
        gc = ge.getConstraints(delivWarehNameField);
        gc.gridwidth = 4;
        ge.setConstraints(delivWarehNameField,gc);
    }

    if(!tfnAttr2Combo.isVisible()){
        gc = ge.getConstraints(rcvWarehNameField);
        gc.gridwidth = 4;
        ge.setConstraints(rcvWarehNameField,gc);
    }

     bulkSpecLabel.setVisible(false);
     bulkSpecNameLabel.setVisible(false);
     // Price view permission control
     boolean logisticsPriceViewControl = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_LOGISTICS_PRICE_VIEW_CONTROL"));
     boolean retailPriceViewControl =BoolStr.getBoolean(
             SysParameterHelper.
             getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));

     // aclSummary is shared by both permission checks below.
     VariantHolder aclSummary = new VariantHolder();
     if (logisticsPriceViewControl &&
         !SysUserPaHelper.
         validate(null, "DOC_LOGISTICS_PRICE_VIEW",
                  Global.UNKNOWN_ID,
                  aclSummary)) {
         // Without logistics price permission, every cost price, value and tax column is hidden in
         // the detail, box and master data sets, together with their labels.
         detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
         detailDataSet.getColumn("DISC_RATE").setVisible(0);
         detailDataSet.getColumn("FNL_PRICE").setVisible(0);
         detailDataSet.getColumn("VAL").setVisible(0);
         detailDataSet.getColumn("TAX_RATE").setVisible(0);
         detailDataSet.getColumn("TAX").setVisible(0);
         detailDataSet.getColumn("DELIV_VAL").setVisible(0);
         detailDataSet.getColumn("DELIV_TAX").setVisible(0);
         detailDataSet.getColumn("RCV_VAL").setVisible(0);
         detailDataSet.getColumn("RCV_TAX").setVisible(0);
         detailTtlValLabel.setVisible(false);
         dbLabel4.setVisible(false);
         detailTtlTaxLabel.setVisible(false);
         dbLabel3.setVisible(false);

         boxDataSet.getColumn("UNIT_PRICE").setVisible(0);
         boxDataSet.getColumn("DISC_RATE").setVisible(0);
         boxDataSet.getColumn("FNL_PRICE").setVisible(0);
         boxDataSet.getColumn("BOX_VAL").setVisible(0);
         boxDataSet.getColumn("TAX_RATE").setVisible(0);
         boxDataSet.getColumn("DELIV_BOX_VAL").setVisible(0);
         boxDataSet.getColumn("RCV_BOX_VAL").setVisible(0);
         boxValLabel.setVisible(false);
         boxValSumLabel.setVisible(false);

         masterDataSet.getColumn("TTL_VAL").setVisible(0);
         masterDataSet.getColumn("TTL_TAX").setVisible(0);
         masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
         masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
         masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
         masterDataSet.getColumn("TTL_RCV_TAX").setVisible(0);
         footerTtlValLabel.setVisible(false);
         dbLabel10.setVisible(false);

         // The total fields are unbound as well, so the hidden amounts cannot show through the
         // text fields.
         ttlValField.setColumnName(null);
         ttlTaxField.setColumnName(null);
         ttlDelivValField.setColumnName(null);
         ttlDelivTaxField.setColumnName(null);
         ttlRcvValField.setColumnName(null);
         ttlRcvTaxField.setColumnName(null);

        }
        // Without retail price permission, the market price and market value columns are hidden
        // and their totals are unbound in the same way.
        if (retailPriceViewControl &&
            !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW",
                                      Global.UNKNOWN_ID, aclSummary)) {
         detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
         detailDataSet.getColumn("MKV").setVisible(0);
         detailDataSet.getColumn("DELIV_MKV").setVisible(0);
         detailDataSet.getColumn("RCV_MKV").setVisible(0);
         detailTtlMkvLabel.setVisible(false);
         dbLabel2.setVisible(false);

         boxDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);

         masterDataSet.getColumn("TTL_MKV").setVisible(0);
         masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
         masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
         ttlMkvField.setColumnName(null);
         ttlDelivMkvField.setColumnName(null);
         ttlRcvMkvField.setColumnName(null);
        }
     this.
         pendingText = SysParameterHelper.
                                 getValue("TRANSFER_PRICE_SOURCE");
     if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
       // doClick is used so the checkbox's own listeners run, just as if the user had ticked it.
       autoRefreshCheckBox.doClick();
     }
     // accessMode is dereferenced below, so the TRANSFER_DATA_PRIVILEGE_FIELD parameter has to
     // have a value.
     accessMode = SysParameterHelper.getValue("TRANSFER_DATA_PRIVILEGE_FIELD");
     if (BoolStr.
         getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
       bxiCheck.doClick();
     }
     if (BoolStr.
         getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
       bxiAssisInputCheck.doClick();
     }
     productInputPanel.setStockLimit(productInputStockLimit);
     productBxiInputPanel.setStockLimit(bxiStockLimit);
     productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
     productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
     if (!bxiUnitEnabled) {
       boxDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
       boxDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
     }
     // TAX follows the editability of TAX_RATE. The table is detached and reattached so it picks
     // up the changed column state.
     if (taxEditable) {
       detailDataSet.getColumn("TAX").setEditable(detailDataSet.getColumn(
           "TAX_RATE").isEditable());
       if (detailTable.getDataSet() == detailDataSet) {
           
         detailTable.setDataSet(null);
         detailTable.setDataSet(detailDataSet);
       }
     }
     refreshDetailColumns();
     label49.setVisible(unitHierEnabled);
     unitHierCombo.setVisible(unitHierEnabled);
     // The toolbar component just before label49 is hidden along with it. This depends on that
     // component sitting directly ahead of label49 in the toolbar.
     if (!unitHierEnabled) mainToolBar.getComponent(mainToolBar.getComponentIndex(label49) - 1).setVisible(false);

     // "DELIVER" limits the filter by delivering warehouse, "RECEIVER" by receiving warehouse, and
     // "DELIVER AND RECEIVER" by both. Any other value leaves both variables null.
     dataSetFilterPanel.getVariables().put("PRIV_DELIV_WAREH", accessMode.equals("DELIVER") ||accessMode.equals("DELIVER AND RECEIVER") ? "TRANSFER_NOTE_VIEW":null);
     dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",accessMode.equals("RECEIVER") ||accessMode.equals("DELIVER AND RECEIVER")?"TRANSFER_NOTE_VIEW":null);

     dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", delivWarehTypes);
     dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", rcvWarehTypes);

     // When manual address editing is disabled, the address fields are marked false in
     // masterComponents.
     if (addressManualEditingDisabled) {
       for (DataSetAware dataSetAware : new DataSetAware[] {
            delivPstdField,delivPvnField,this.delivCtyField,this.delivDistField,this.delivAddrField
       }) masterComponents.put(dataSetAware, false);
       
   }
  }

}
