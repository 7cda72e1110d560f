/*
 * Lists stock warnings in a read-only frame built on SingleDataSetFrame. prepareData fetches the
 * warning-type and edition code lists. prepared puts the warning types in the combo and loads the
 * editions into the pick data set behind the edition description column. listEntity turns the
 * three scope check boxes into a bit mask and asks a remote StockWarning stub for rows matching
 * that mask, the chosen warning type and the query condition. prepareConditions attaches selection
 * dialogs to the warehouse, product and product class condition fields. Only viewing is permitted,
 * and only after a privilege check.
 */
package com.jalratro.crosslink.logistics.monitor.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.monitor.intf.StockWarning;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 库存预警
 */
public class WarehouseStockWarningFrame extends SingleDataSetFrame{

   private JPanel checkBoxPanel;
   private JPanel bottomPanel;
   private JCheckBox companyCheck;
   private JCheckBox lowerUnitCheck;
   private JCheckBox mtrdWarehCheck;
   private JLabel warnTypeLabel;
   private JComboBox warnTypeCombo;
   /**
    * Created in initLayout before the edition pick list refers to it; prepared later fills it with
    * the EDITION code records.
    */
   private StorageDataSet pickDataSet;
    
   /**
    * Each picker opens the dialog that matches its condition name. Choosing several records gives
    * a String[] of the key field, and choosing one gives a single String: picking warehouses A and
    * B yields {"A","B"}. The warehouse dialog is scoped by the OWNER_ID environment value and the
    * "WH" type.
    */
   protected void prepareConditions() {
      ConditionItemsHelper.bindPicker(conditionItems,
            new String[]{"WAREH_NUM","PROD_CODE","PROD_CLS_CODE"},
            new ConditionValuePickable(){
               public boolean pick(ConditionItem conditionItem,
                  VariantHolder<Object> result) {
                  Object value = null;
                  if (conditionItem.name.equals("WAREH_NUM")) {
                     RecordSet recordSet = null;
                     if ((recordSet = SysOwnerUnitSelectDialog.select(
                           WarehouseStockWarningFrame.this,
                           (BigDecimal) Consumer.getDefaultConsumer().
                              getEnv("OWNER_ID"), "WH", null, true, true)) != null) {
                        if (recordSet.recordCount() > 1) {
                           value = new String[recordSet.recordCount()];
                           
                           for (int i = 0; i < recordSet.recordCount(); i++) {
                              ((String[]) value)[i] = recordSet.getRecord(i)
                              .getField("UNIT_NUM").getString();
                           }
                        } else  value = recordSet.getRecord(0).getField(
                              "UNIT_NUM").getString();
                     }
                  } else if (conditionItem.name.equals("PROD_CODE")) {
                        RecordSet recordSet = null;
                        if ((recordSet = ProductSelectDialog.select(
                              WarehouseStockWarningFrame.this,
                              null,true,false)) != null) {
                           if (recordSet.recordCount() > 1) {
                              value = new String[recordSet.recordCount()];

                              for (int i = 0; i < recordSet.recordCount(); i++) {
                                 ((String[]) value)[i] = recordSet.getRecord(i)
                                    .getField("PROD_CODE").getString();
                              }
                           } else {
                              value = recordSet.getRecord(0).getField("PROD_CODE").getString();
                           }
                        }
                     } else if (conditionItem.name.
                           equals("PROD_CLS_CODE")){
                        RecordSet recordSet = null;
                        if ((recordSet = ProductClassSelectDialog.select(
                              WarehouseStockWarningFrame.this, 
                              null,true,false)) != null) {
                           if (recordSet.recordCount() > 1) {
                              value = new String[recordSet.recordCount()];

                              for (int i = 0; i < recordSet.recordCount(); i++) {
                                 ((String[]) value)[i] = recordSet.getRecord(i)
                                    .getField("PROD_CLS_CODE").getString();
                              }
                           } else {
                              value = recordSet.getRecord(0).getField("PROD_CLS_CODE").getString();
                           }
                        }
                     }
                  // Only a picked value overwrites the holder, so cancelling a dialog keeps the
                  // condition's earlier value; the return value reports whether anything was
                  // picked.
                  if (value != null) {
                     result.value = value;
                  }
                  if (value != null) {
                     return true;
                  } else return false;
               }
            });
      }
    
    /**
     * Sets entityClass to StockWarning. prepared relies on the array order: index 0 holds the
     * warning types and index 1 the editions.
     */
    protected Object prepareData() throws Exception {
     entityClass=StockWarning.class;
     Object[] data=new Object[2];
    data[0]=SysCodeHelper.getRecordSet("STK_WARN_TYPE");
    data[1]=SysCodeHelper.getRecordSet("EDITION");
     return data;
    }
    
    /**
     * Expects the two-element array from prepareData. The editions go into pickDataSet for column
     * 10's lookup, and the warning types become CodeValue combo items built from CODE and
     * DESCRIPTION.
     */
    protected void prepared(Object data) {
     Object[] data2=(Object[])data;
     RecordSet typeRecordSet=(RecordSet)data2[0];
     DataSetHelper.loadFromRecordSet(pickDataSet,(RecordSet)data2[1]);
     Vector data3=new Vector();
     // The empty CodeValue is the first combo item, so a listing with no type chosen sends the
     // empty string as the type code to listEntity's remote call.
     data3.add(new CodeValue("",""));
     for(int i=0;i<typeRecordSet.recordCount();i++){
        data3.add(new CodeValue(typeRecordSet.getRecord(i).getField("CODE").getString(),
                          typeRecordSet.getRecord(i).getField("DESCRIPTION").getString()));
     }
     
    warnTypeCombo.setModel(new DefaultComboBoxModel(data3));
    }
    
    /**
     * canView comes from validating the WAREHOUSE_STOCK_WARNING privilege against
     * Global.UNKNOWN_ID; insert, modify and delete are switched off unconditionally, so the frame
     * is read-only.
     */
    protected void checkPrivileges() throws Exception {
      VariantHolder message = new VariantHolder();
      this.canView = SysUserPaHelper.validate(
            null, "WAREHOUSE_STOCK_WARNING", Global.UNKNOWN_ID, message);
      this.canInsert = false;
      this.canModify = false;
      this.canDelete = false;
    }

   protected Object listEntity(Object condition) throws Exception {
      // If no scope box is ticked, the company box is ticked here, so the mask below is never 0;
      // the change also shows in the UI.
      if (!companyCheck.isSelected() && !lowerUnitCheck.isSelected() && !mtrdWarehCheck.isSelected()) {
         companyCheck.setSelected(true);
      }
      VariantHolder result = new VariantHolder();
      result.value=new TransientRecordSet();
      VariantHolder info = new VariantHolder();
      StockWarning stockWarning = new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).
               newStub(StockWarning.class);
      // bit flags: 1 = company, 2 = lower units, 4 = managed warehouses
      int side = 0;
      if (companyCheck.isSelected()) {
         side |= 1;
      }
      if (lowerUnitCheck.isSelected()) {
         side |= 2;
      }
      if (mtrdWarehCheck.isSelected()) {
         side |= 4;
      }
      // The result holder starts with an empty TransientRecordSet. If list returns false, the
      // message the server put in info is raised as a RemoteException instead of returning rows.
      if (!stockWarning.list(side,(
            (CodeValue) warnTypeCombo.getSelectedItem()).code.toString(), 
            condition, result, info)) {
         throw new RemoteException((String) info.value);
      }
      return result.value;
   }
 
   
   /**
    * The initial bounds are overridden by pack's preferred size; errors from initLayout are only
    * printed, leaving a partly built frame.
    */
   public WarehouseStockWarningFrame() {
      this.setBounds(0,0, 730,660);
      try {
          initLayout();
      } catch (Exception e) {
          e.printStackTrace();
      }
      this.pack();
  }
   /**
    * The columns are bound to data model entries, and their array order below sets the table's
    * column order. setVisible(0) hides the id columns and the raw edition code.
    */
   private void initLayout() throws Exception{
      pickDataSet=new StorageDataSet();
      Column col=new Column();
      col.setVisible(0);
      col.setModel("WAREH_STK_LMT.WAREH_ID");
      Column col2=new Column();
      col2.setModel("WAREH.WAREH_NUM");
      Column col3=new Column();
      col3.setModel("WAREH.WAREH_NAME");
      Column col4=new Column();
      col4.setVisible(0);
      col4.setModel("WAREH_STK_LMT.PROD_ID");
      Column col5=new Column();
      col5.setVisible(0);
      col5.setModel("PROD_CLS.PROD_CLS_ID");
      Column col6=new Column();
      col6.setModel("PRODUCT.PROD_CODE");
      Column col7=new Column();
      col7.setModel("PROD_CLS.PROD_CLS_CODE");
      Column col8=new Column();
      col8.setEditable(false);
      col8.setModel("PROD_CLS.PROD_NAME");
      Column col9=new Column();
      col9.setModel("PRODUCT.EDITION");
      col9.setVisible(0);
      Column col10=new Column();
      col10.setModel("SYS_CODE_DESC.EDITION_DESC");
      // The lookup matches the row's EDITION value against pickDataSet's CODE and shows the
      // matching DESCRIPTION; it finds matches only after prepared has loaded the editions.
      col10.setPickList(new PickListDescriptor(pickDataSet, 
            new String[]{"CODE"},new String[]{"DESCRIPTION"}, 
            new String[]{"EDITION"}, "DESCRIPTION", true));
      Column col11=new Column();
      col11.setModel("WAREH_STK.STK_ON_HAND");
      Column col12=new Column();
      col12.setModel("WAREH_STK.QTY_EXPD");
      Column col13=new Column();
      col13.setModel("WAREH_STK.QTY_IN_TRAN");
      Column col14=new Column();
      col14.setModel("WAREH_STK.QTY_BKD");
      Column col15=new Column();
      col15.setModel("WAREH_STK.QTY_CMTD");
      Column col16=new Column();
      col16.setModel("WAREH_STK.QTY_HLDN");
      Column col17=new Column();
      col17.setModel("WAREH_STK.QTY_AST");
      Column col18=new Column();
      col18.setModel("WAREH_STK.QTY_BXD");
      Column col19=new Column();
      col19.setModel("WAREH_STK.QTY_PCKD");
      Column col20=new Column();
      col20.setModel("WAREH_STK_LMT.MAX_STK");
      Column col21=new Column();
      col21.setModel("WAREH_STK_LMT.MIN_STK");
      dataSet.setColumns(new Column[]{col,col2,col3,col4,col5,col6,col7,col8,col9,col10,col11,
            col12,col13,col14,col15,col16,col17,col18,col19,col20,col21});
      setTitle(DataModel.getDefault().getCaption("WAREH_STK_LMT"));
      // The list pane's preferred size is 35 by 15 row heights; with 18-pixel rows that is 630 by
      // 270 pixels.
      listTablePane.setPreferredSize(new Dimension(
            listTable.getRowHeight() * 35, listTable.getRowHeight() * 15));
      GridBagLayout gb=new GridBagLayout();
      // Five-pixel margins on the left and right and above and below; the content sits in columns
      // 1 and 2 and rows 0 to 2.
      int[] columnWidthArray={5,0,0,5}; 
      gb.columnWidths=columnWidthArray; 
      int[] rowHeightArray={5,0,5}; 
      gb.rowHeights=rowHeightArray; 
      filterModePanel.setLayout(gb);
      warnTypeLabel=new JLabel();
      filterModePanel.add(warnTypeLabel,new GridBagConstraints(1,0,1,1,0.0,0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0),
            0,0));
      warnTypeLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.STK_WARN_TYPE_DESC"));
      warnTypeCombo=new JComboBox();
      filterModePanel.add(warnTypeCombo,new GridBagConstraints(2,0,1,1,1,0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
            new Insets(0,0,0,0),0,0));
      checkBoxPanel=new JPanel();
      GridBagLayout gb2=new GridBagLayout();
      checkBoxPanel.setLayout(gb2);
      // The check box panel spans both content columns in row 1, under the warning-type label and
      // combo.
      filterModePanel.add(checkBoxPanel,new GridBagConstraints(1,1,2,1,0.0,0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, 
            new Insets(0,0,0,0),0,0));
      companyCheck=new JCheckBox();
      // Company scope starts selected, the same scope listEntity falls back to when all three
      // boxes are cleared.
      companyCheck.setSelected(true);
      checkBoxPanel.add(companyCheck,new GridBagConstraints(0,0,1,1,0.0,0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0,0,0,0),0,0));
      companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));
      lowerUnitCheck=new JCheckBox();
      checkBoxPanel.add(lowerUnitCheck,new GridBagConstraints(1,0,1,1,0.0,0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0,0,0,0),0,0));
      lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
      mtrdWarehCheck=new JCheckBox();
      checkBoxPanel.add(mtrdWarehCheck,new GridBagConstraints(2,0,1,1,0.0,0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0,0,0,0),0,0));
      mtrdWarehCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));
      bottomPanel=new JPanel();
      bottomPanel.setLayout(new BorderLayout());
      // bottomPanel has weighty 1.0 and takes up extra vertical space, which keeps the filter rows
      // above it at the top.
      filterModePanel.add(bottomPanel,new GridBagConstraints(1,2,1,1, 0.0,1.0, 
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0,0,0,0),0,0));
   }
 }
