package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.DocAdjustedPreviewDialog;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class SalesContractFrame
    extends MasterDetailFrame {
  private JLabel infoLabel;
  private JdbTextField contractNoField;

  private JdbTable bxiTable;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private CaInfoPanel caInfoPanel;
  private JdbTextArea remarkArea;

  private JCheckBox bxiInputCheckBox;
  private JdbComboBox pucAttr1Combo;
  private JdbComboBox pucAttr2Combo;
  private JdbTextField codeField;

  private TdDataSet bxiDataSet;

  private boolean bxiUnitVisible = false;
  private String currentKey = null;
  private boolean attr1Enabled = false;
  private boolean attr2Enabled = false;

  private RecordSet detailRecords;
  private RecordSet bxiDetailRecords;
  private String baseSlcNum;

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
      getEnv("OWNER_ID");

  private AbolishAction abolishAction = new AbolishAction();

  /**
   * Returns false only when details exist and the user declines; on consent both detail and box
   * detail rows are deleted. With no rows at all it returns true without asking.
   */
  private boolean confirmClearDetails(String clearItemName) {
    if (detailDataSet.getRowCount() > 0
        || bxiDataSet.getRowCount() > 0) {
      String msg = java.text.MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), new Object[] {clearItemName});
      // 0 = yes/no options, 3 = question message; 0 = yes
      if (JOptionPane.showConfirmDialog(this, msg, this.getTitle(),
                                        0,
                                        3) !=
          0) {
        return false;
      }
      else {
        detailDataSet.deleteAllRows();
        bxiDataSet.deleteAllRows();
        return true;
      }
    }
    return true;
  }

  @Override
  protected void afterNavigate() {
	  super.afterNavigate();
    
    if (attr1Enabled || attr2Enabled) { //载入属性1、属性2选项；
      loadAttrSets(masterDataSet.getBigDecimal("VENDEE_ID"));

      // Reloading the attribute options can leave a combo empty while the record holds a value;
      // going back to the same row makes the combo pick the value up from the new option list.
      if (pucAttr1Combo.getSelectedItem() == null &&
          masterDataSet.hasColumn("PUC_ATTR_1") != null &&
          !masterDataSet.isNull("PUC_ATTR_1") ||
          pucAttr2Combo.getSelectedItem() == null &&
          masterDataSet.hasColumn("PUC_ATTR_2") != null &&
          !masterDataSet.isNull("PUC_ATTR_2")) {
        masterDataSet.goToRow(masterDataSet.getLongRow());
      }
    }

    // Unit scopes depend on the current master row, so they are refreshed after every navigation
    // while either panel is shown.
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      updateUnitScopes();
    }
    if (caInfoPanel.isVisible()) {
      sendCaEvent();
    }
    
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {
                                    "VENDEE_CODE", "VENDEE_NUM",
                                    "VDE_FSCL_UNIT_CODE", "VDR_FSCL_UNIT_CODE",
                                    "VDE_WAREH_NUM", "VDR_WAREH_NUM",
                                    "END_UNIT_NUM", "END_WAREH_NUM",
                                    "ST_UNIT_NUM", "ST_WAREH_NUM",
                                    "PROD_CAT_ID",
                                    "OPR_CODE", "CHKR_NUM",
                                    "AC_BNDR_NUM",}, new ConditionValuePickable() {
          public boolean pick(ConditionItem conditionItem,
                              VariantHolder<Object> returnedValueHolder) {
            Object resultValue = null;
            String itemName = conditionItem.name;

            // These items select units; only VENDEE_CODE narrows the dialog to unit type VE, the
            // rest use no type filter and return unit codes.
            if (itemName.equals("VENDEE_CODE") 
                || itemName.equals("VDE_FSCL_UNIT_CODE") 
                || itemName.equals("VDR_FSCL_UNIT_CODE") 
                || itemName.equals("ST_UNIT_NUM") 
                || itemName.equals("END_UNIT_NUM")) {
            	String unitType = null;
            	if(itemName.equals("VENDEE_CODE")) {
            		unitType = "VE";
            	}
            	
            	RecordSet selRS = SysOwnerUnitSelectDialog.select(SalesContractFrame.this,
                        SalesContractFrame.this.
                        ownerId, unitType, null, true, true);            	
            	if (selRS != null) {
            		// Several selections are returned as a String array, one as a single String;
            		// the dialog is assumed never to return an empty record set.
            		if (selRS.recordCount() > 1) {
            			String resultStr[] = new String[selRS.recordCount()];
            			for (int i = 0; i < resultStr.length; i++) {
            				resultStr[i] = selRS.getRecord(i).getField("UNIT_CODE").
            				getString();
            			}
            			resultValue = resultStr;
            		}
            		else {
            			resultValue = selRS.getRecord(0).getField("UNIT_CODE").getString();
            		}
            	}
            }
            else if(itemName.equals("VENDEE_NUM") 
                || itemName.equals("VDE_WAREH_NUM") 
                || itemName.equals("VDR_WAREH_NUM") 
                || itemName.equals("ST_WAREH_NUM") 
                || itemName.equals("END_WAREH_NUM")) {
            	String unitType = "WH";
            	if(itemName.equals("VENDEE_NUM")) {
            		unitType = "VE";
            	}
            	
            	RecordSet selRS = SysOwnerUnitSelectDialog.select(SalesContractFrame.this,
                        SalesContractFrame.this.
                        ownerId, unitType, null, true, true);            	
            	if (selRS != null) {
            		if (selRS.recordCount() > 1) {
            			String resultStr[] = new String[selRS.recordCount()];
            			for (int i = 0; i < resultStr.length; i++) {
            				resultStr[i] = selRS.getRecord(i).getField("UNIT_NUM").
            				getString();
            			}
            			resultValue = resultStr;
            		}
            		else {
            			resultValue = selRS.getRecord(0).getField("UNIT_NUM").getString();
            		}
            	}
            }
            else if (itemName.equals("PROD_CAT_ID")) {
              RecordSet selRS = null;
              if ( (selRS = (new ProductCategoryFrame()).select(
                  SalesContractFrame.this, true, true)) != null) {
                if (selRS.recordCount() > 1) {
                  String resultStr[] = new String[selRS.recordCount()];
                  for (int i = 0; i < resultStr.length; i++) {
                    resultStr[i] = selRS.getRecord(i).getField("PROD_CAT_ID").
                        getString();
                  }
                  resultValue = resultStr;
                }
                else {
                  resultValue = selRS.getRecord(0).getField("PROD_CAT_ID").getString();
                }
              }
            }
            else if(itemName.equals("OPR_CODE") || itemName.equals("CHKR_NUM")) {
            	RecordSet selRS = null;
            	if ((selRS = SysOwnerPersonnelSelectDialog.select(SalesContractFrame.this,
                        SalesContractFrame.this.
                        ownerId, "US", null, true, true)) != null) {
                if (selRS.recordCount() > 1) {
                  String resultStr[] = new String[selRS.recordCount()];
                  for (int i = 0; i < resultStr.length; i++) {
	                    // OPR_CODE returns personnel codes, CHKR_NUM personnel numbers.
	                    resultStr[i] = selRS.getRecord(i).
	                        getField(itemName.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").
	                        getString();
                  }
                  resultValue = resultStr;
                }
                else {
                	resultValue = selRS.getRecord(0).
                      getField(itemName.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").
                      getString();
                }
            	}
            }
            else if(itemName.equals("AC_BNDR_NUM")) {
            	RecordSet selRS = SysOwnerPersonnelSelectDialog.select(SalesContractFrame.this,
                        SalesContractFrame.this.
                        ownerId,
                        null, true, true);
            	if (selRS != null) {
            		if (selRS.recordCount() > 1) {
            			String resultStr[] = new String[selRS.recordCount()];
            			for (int i = 0; i < resultStr.length; i++) {
            				resultStr[i] = selRS.getRecord(i).getField("PRSNL_NUM").
            				getString();
            			}
            			resultValue = resultStr;
            		}
            		else {
            			resultValue = selRS.getRecord(0).getField("PRSNL_NUM").getString();
            		}
            	}
            }
            
            // A null result means the dialog was cancelled; the holder is left unchanged and false
            // tells the caller nothing was picked.
            if (resultValue != null) {
              returnedValueHolder.value = resultValue;
            }

            if (resultValue != null) {
              return true;
            }
            else {
              return false;
            }
          }
        });

  }

  
  private void disableMasterInputs() {
    @SuppressWarnings("unused")
	HashMap<Object, Object> macMap = new HashMap<Object, Object>();
    // Works on a copy so removing the remark area does not alter the shared component map; only
    // the remark stays editable.
    HashMap compMasterComponents = (HashMap)masterComponents.clone();

    compMasterComponents.remove(remarkArea);
    DataSetHelper.enableDataAwareComponents(compMasterComponents,
                                            false);
  }

  private void loadContractRecords() {
    try{
    // Cleared first so a failed load leaves both fields null instead of holding the previous
    // contract.
    detailRecords = null;
    bxiDetailRecords = null;
    TransientRecordSet[] rsArray ;
    
    baseSlcNum = masterDataSet.getString("BASE_SLC_NUM");

    VariantHolder returnedValueHolder = new VariantHolder();
    // slot 1 holds the detail records, slot 2 the box detail records
    rsArray = new TransientRecordSet[5];
    rsArray[1] = new TransientRecordSet();
    rsArray[2] = new TransientRecordSet();
    returnedValueHolder.value = rsArray;
    VariantHolder errorInfoHolder = new VariantHolder();
    RecordSet[] resultPackets;
    SalesContract bean = (SalesContract)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesContract.class);
    if (bean.get(new Object[] {masterDataSet.getBigDecimal("UNIT_ID"),baseSlcNum},
                    returnedValueHolder,
                    errorInfoHolder)) {
      resultPackets = (RecordSet[])returnedValueHolder.value;
      detailRecords = resultPackets[1];
      // Box details are kept only for contracts with boxes enabled.
      bxiDetailRecords = BoolStr.getBoolean(masterDataSet.getString(
          "BXI_ENABLED")) ? resultPackets[2] : null;
    }
    else {
      // A false result carries its message in the error holder; the outer catch rewraps it keeping
      // only the message.
      throw new RuntimeException( (String) errorInfoHolder.value);
    }
    } catch(Exception e) {
    	throw new RuntimeException(e.getMessage());
    }
  }

  private RecordSet[][] collectContractRecords() throws Exception {
    RecordSet[] recordSets;
    VariantHolder returnedValueHolder;
    
    returnedValueHolder = new VariantHolder();
    VariantHolder errorInfoHolder;

    // Slots 1 and 2 are pre-filled so the server call can return detail and box detail records in
    // place; other slots stay null.
    TransientRecordSet[] rsArray = new TransientRecordSet[5];
    rsArray[1] = new TransientRecordSet();
    rsArray[2] = new TransientRecordSet();
    returnedValueHolder.value = rsArray;
    errorInfoHolder = new VariantHolder();
    
    SalesContract bean = (SalesContract)new RMIProxy(Consumer.
        getDefaultConsumer().getSession()).newStub(SalesContract.class);
    
    {
      // Always reloads the base contract so the preview compares current edits against the stored
      // base, not against stale cached records.
      baseSlcNum = masterDataSet.getString("BASE_SLC_NUM");
      if (bean.get(new Object[] {masterDataSet.getBigDecimal("UNIT_ID"),baseSlcNum},
                      returnedValueHolder,
                      errorInfoHolder)) {
        recordSets = (RecordSet[]) returnedValueHolder.value;
        detailRecords = recordSets[1];
        bxiDetailRecords = BoolStr.getBoolean(masterDataSet.getString(
            "BXI_ENABLED")) ? recordSets[2] : null;
      }
      else {
        throw new RuntimeException( (String) errorInfoHolder.value);
      }
    }

    RecordSet detailRS = new RecordSet();
    // Pending edits are posted first so the saved record sets include the row being edited.
    detailDataSet.post();
    DataSetHelper.saveToRecordSet(detailDataSet, detailRS, true,null);

    RecordSet bxi = null;
    // Box details are saved only when boxes are enabled; otherwise the second element of each pair
    // is null.
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      bxi = new RecordSet();
      bxiDataSet.post();
      DataSetHelper.saveToRecordSet(bxiDataSet, bxi, true,null);
    }

    // Row 0 is the base contract (details, box details), row 1 the current edits in the same
    // order.
    return new RecordSet[][] { {detailRecords, bxiDetailRecords},
        {detailRS, bxi}};
  }

  private class BxiAssisInputCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent evt) {
      productBxiInputPanel.setVisible(bxiInputCheckBox.isSelected());
      if (productBxiInputPanel.isVisible()) {
        updateUnitScopes();
      }
    }
  }

  private class BxiAdjustPreviewActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return collectContractRecords();
        }
      });

      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook is one-shot; clearing it keeps a later worker run from re-applying this
          // adjustment.
          worker.setHook(null);

          HashMap<Object, Object> attributeMap = new HashMap<Object, Object>();
          attributeMap.put("editable", bxiTable.isEditable());
          attributeMap.put("bxiUnitVisible", bxiUnitVisible);
          boolean reqdDateVisible = masterDataSet.getString("RQD_CTRL").equals(
              "PD");
          attributeMap.put("reqdDateVisible", reqdDateVisible);

          DeltaRecordSet drs = DocAdjustedPreviewDialog.preview(getTopLevelAncestor(),
              attributeMap, ( (RecordSet[][]) result)[0],
              ( (RecordSet[][]) result)[1]);

          // A cancelled preview or one with no differences leaves the box data set untouched.
          if (drs == null || drs.recordCount() == 0) {
            return;
          }

          DataRow key = null;
          int n = drs.recordCount();
          BigDecimal adjustBox = null;
          boolean valueChanged = false;
          // A null entry stands for REQD_DATE when the required date is hidden, so that field is
          // neither compared nor copied back.
          String[] fieldNames = new String[] {reqdDateVisible ? "REQD_DATE" : null, "REMARKS"};
          // Rows in the box data set are matched on product class, colour, edition and size
          // string; an adjustment for a combination not yet present inserts a new row.
          key = new DataRow(bxiDataSet, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
          // state 1 = added, 2 = changed, 3 = deleted; pass 0 applies the new record, pass 1 reverses the old one
          for (int j = 0; j < n; j++) {
            int state = drs.getState(j);
            // Each delta record is visited twice: pass 0 adds the new BOX value (or subtracts it
            // when the record was deleted), pass 1 subtracts the old BOX value of a changed
            // record, so a change from 3 to 5 boxes nets +5 then -3 = +2 on the matching row.
            for (int i2 = 0; i2 < 2; i2++) {
              // Reset per pass so a value from the previous pass or record never leaks into this
              // one; states other than 1, 2 and 3 leave it at zero and are skipped below unless a
              // field changed.
              adjustBox = BigDecimal.ZERO;
              if (i2 == 0 && (state == 1 ||
                                   state == 2)) {
                adjustBox = drs.getNewRecord(j).getField("BOX").getNumber();
              }
              else if (i2 == 0 && state == 3) {
                adjustBox = drs.getNewRecord(j).getField("BOX").getNumber();
                adjustBox = adjustBox.negate();
              }
              else if (i2 == 1 && state == 2) {
                adjustBox = drs.getOldRecord(j).getField("BOX").getNumber();
                adjustBox = adjustBox.negate();
              }

              // Only a changed record on its first pass can carry a REQD_DATE or REMARKS edit
              // without a box change; valueChanged is not reset here, so for other passes it keeps
              // the value from the last changed record.
              if (i2 == 0 && state == 2) {
                for (String fieldName : fieldNames) {
                  if (fieldName != null) {
                    // XOR catches a value going from null to set or set to null; equal nullness
                    // falls through to comparing the values themselves.
                    valueChanged = drs.getNewRecord(j).getField(fieldName).isNull() ^ drs.getOldRecord(j).getField(
                        fieldName).isNull();
                    if (!valueChanged) {
                      if (fieldName.equals("REMARKS")) {
                        valueChanged = !drs.getNewRecord(j).getField(fieldName).isNull() &&
                            !drs.getNewRecord(j).getField(fieldName).getString().equals(
                                drs.getOldRecord(j).getField(fieldName).getString());
                      }
                      else {
                        valueChanged = !drs.getNewRecord(j).getField(fieldName).isNull() &&
                        !drs.getNewRecord(j).getField(fieldName).getDate().equals(
                            drs.getOldRecord(j).getField(fieldName).getDate());
                      }
                    }
                    if (valueChanged) {
                      break;
                    }
                  }
                }
              }

              // Nothing to apply: no box difference and no edited date or remark.
              if (adjustBox.compareTo(BigDecimal.ZERO) == 0 && !valueChanged) {
                continue;
              }

              Record rec = i2 == 0 ?
                                           drs.getNewRecord(j) :
                                           drs.getOldRecord(j);
              key.setBigDecimal("PROD_CLS_ID", rec.getField("PROD_CLS_ID").getNumber());
              key.setBigDecimal("COLOR_ID", rec.getField("COLOR_ID").getNumber());
              key.setString("EDITION", rec.getField("EDITION").getString());
              key.setString("EGN_STR", rec.getField("EGN_STR").getString());
              // The 32 flag is the locate option passed to the data set; a match adds the signed
              // adjustment to the existing BOX rather than replacing it.
              if (bxiDataSet.locate(key, 32)) {
                bxiDataSet.editRow();
                bxiDataSet.setBigDecimal("BOX", bxiDataSet.getBigDecimal("BOX").add(adjustBox));
              }
              else {
                // New rows start from the adjustment alone, so a reversal of an unknown row yields
                // a negative BOX that is deleted below unless a field changed.
                bxiDataSet.insertRow(false);
                bxiDataSet.setString("PROD_CLS_CODE", rec.getField("PROD_CLS_CODE").getString());
                bxiDataSet.setString("COLOR_CODE", rec.getField("COLOR_CODE").getString());
                bxiDataSet.setString("EDITION", rec.getField("EDITION").getString());
                SpecHelper.fillInEigenString(rec.getField("EGN_STR").getString(),
                                                 bxiDataSet, "QTY", true);
                bxiDataSet.setString("SAT_NUM", rec.getField("SAT_NUM").getString());
                bxiDataSet.setString("EGN_STR", rec.getField("EGN_STR").getString());
                bxiDataSet.setBigDecimal("BOX", adjustBox);
              }

              // Date and remark are copied only from the new record, never from the old one being
              // reversed.
              if (i2 == 0) {
                if (reqdDateVisible) {
                  if (rec.getField("REQD_DATE").isNull()) {
                    bxiDataSet.setAssignedNull("REQD_DATE");
                  }
                  else {
                    bxiDataSet.setDate("REQD_DATE", new Date(rec.getField("REQD_DATE").getDate().getTime()));
                  }
                }
                bxiDataSet.setString("REMARKS",
                                         rec.getField("REMARKS").getString());

              }

              // A row whose boxes net to zero is removed unless it carries an edited date or
              // remark.
              if (valueChanged || bxiDataSet.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) != 0) {
                bxiDataSet.post();
              }
              else {
                bxiDataSet.deleteRow();
              }
            }

          }

          // Re-navigating to the current row refreshes the bound controls after the bulk edits.
          if (bxiDataSet.getRowCount() > 0) {
            bxiDataSet.goToRow(bxiDataSet.getRow());
          }

        }
      });

      worker.start();
    }
  }

  private class AdjustHistoryAction
      extends AbstractAction {
    AdjustHistoryAction() {
      super(DataModel.getDefault().getCaption("HISTORY"), null);
    }

    public void actionPerformed(ActionEvent e) {
      ConditionTree cnnTree = new ConditionTree();
      cnnTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode leafNode;
      // Lists the checked contracts based on this contract's PSC_NUM.
      leafNode = new ConditionLeafNode("BASE_PSC_NUM",
                                       22, "=");
      leafNode.setString(masterDataSet.getString("PSC_NUM"));
      cnnTree.addChildLast(cnnTree.getRoot(), leafNode);
      leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
      leafNode.setString("CK");
      cnnTree.addChildLast(cnnTree.getRoot(), leafNode);
      DocHelper.show(SalesContractFrame.this, "SLC", cnnTree);
    }
  }

  private class BaseSlcNumFieldMouseListener
      extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (masterDataSet.rowCount() > 0 &&
            !masterDataSet.getString("BASE_SLC_NUM").trim().equals("")) {
          Object[] key = new Object[] {
              masterDataSet.getBigDecimal("UNIT_ID"),
              masterDataSet.getString("BASE_SLC_NUM")};
          DocHelper.showByKey(SalesContractFrame.this, "SLC", key);
        }
      }
    }
  }

  private class AdjustAction
      extends AbstractAction {
    AdjustAction() {
      super(DataModel.getDefault().getCaption("ADJUST"), null);
    }

    public void actionPerformed(ActionEvent e) {
      DataRow activeRow = new DataRow(masterDataSet);
      // The selected list row is captured as a record before newButton resets the master data set,
      // since the new row would overwrite it.
      masterDataSet.getDataRow(listTable.getSelectedRow(), activeRow);
      RecordFormat rf = new RecordFormat("@");
      DataSetHelper.saveMetaToRecordFormat(masterDataSet, rf);
      Record activeRocord = new Record(rf);
      DataSetHelper.saveRowToRecord(activeRow, activeRocord);
      newButton.doClick();

      HashMap<String, Object> unstorableFields = null;
      Object unfillObject = null;

      unstorableFields = new HashMap<String, Object>();
      // These fields are not copied from the source contract, so the new record keeps its own
      // number, contract number and date.
      unstorableFields.put("SLC_NUM", unfillObject);
      unstorableFields.put("PSC_NUM", unfillObject);
      unstorableFields.put("DOC_DATE", unfillObject);

      DataSetHelper.loadRowFromRecord(masterDataSet, activeRocord,
                                                    true, unstorableFields);
      // The new contract points back at the source through its base numbers, which the history and
      // base-number links use.
      masterDataSet.setString("BASE_PSC_NUM", activeRocord.getField("PSC_NUM").getString());
      masterDataSet.setString("BASE_SLC_NUM", activeRocord.getField("SLC_NUM").getString());
      masterDataSet.setString("BXI_ENABLED", activeRocord.getField("BXI_ENABLED").getString());

      // special process after the above default processing
      disableMasterInputs();
    }
  }

  private class AbolishAction
      extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent event) {
      String message = java.text.MessageFormat.format(
          DataModel.getDefault().getSentence(
          "MSG_ABOLISH_OBJECT_PROMPT"),
          new Object[] {DataModel.getDefault().getCaption("SLC")});

      int n = JOptionPane.showConfirmDialog(SalesContractFrame.this,
                                            message, getTitle(),
                                            0,
                                            3);
      // Anything other than yes, including closing the dialog, cancels the abolish.
      if (n != 0) {
        return;
      }
      runContractAction(abolishAction);
    }
  }

  
}
