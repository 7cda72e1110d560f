package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.math.BigDecimal;
import javax.swing.JCheckBox;

public class GoodsReceiptNoteFrame
  extends MasterDetailFrame {
  /**
   * Read once from the default consumer's environment when the frame is created, and used as the
   * owner for every picker dialog.
   */
  private BigDecimal ownerId
      = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private JdbComboBox rcvModeCombo;
  private JCheckBox checkBox;
  private StorageDataSet auxDataSet;
  private StorageDataSet bufferDataSet;
  private RecordSet receiveModeSet;
  private String currentCode;

  protected void prepareConditions() {
    // Every name listed here needs a matching branch in pick below. A listed name with no branch
    // always returns false.
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {"WAREH_NUM",
                                    "FSCL_UNIT_CODE", "LGC_WAREH_NUM",
                                    "SRC_DOC_UNIT_CODE", "DELIV_UNIT_CODE",
                                    "DELIV_WAREH_CODE",
                                    "DELIV_FSCL_UNIT_CODE", "ST_UNIT_CODE",
                                    "ST_WAREH_NUM",
                                    "OPR_NUM", "TKOVR_NUM", "RCVR_NUM", "STORER_NUM"},
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
        Object value = null;

        // Warehouse items pass "WH" to the unit dialog, while the unit-code items below call the
        // overload without it.
        if (item.name.equals("WAREH_NUM") || item.name.equals("LGC_WAREH_NUM")) {
          RecordSet record = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this, ownerId, "WH", null, true, true);
          if (record != null) {
            // Several selected records give a String[] and a single record gives a plain String,
            // so the holder's value can have either type.
            if (record.recordCount() > 1) {
              value = new String[record.recordCount()];
              for (int i = 0; i < record.recordCount(); i++) {
                ( (String[]) value)[i] = record.getRecord(i).getField("UNIT_NUM").
                    getString();
              }
            }
            else {
              value = record.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        }
        else if (item.name.equals("FSCL_UNIT_CODE")||item.name.equals("DELIV_UNIT_CODE")) {
          RecordSet record = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this,ownerId,null,true,true);
          if(record!=null){
            if (record.recordCount() > 1) {
              value = new String[record.recordCount()];
              for (int i = 0; i < record.recordCount(); i++) {
                ( (String[]) value)[i] = record.getRecord(i).getField("UNIT_CODE").
                    getString();
              }
            }
            else {
              value = record.getRecord(0).getField("UNIT_CODE").
                  getString();
            }
          }
        }
        else if (item.name.equals("DELIV_WAREH_CODE")||item.name.equals("ST_WAREH_NUM")) {
          RecordSet record = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this,ownerId,"WH",null,true,true);
          if(record!=null){
            String fieldColumn = "UNIT_NUM";
            // Both items open the same warehouse dialog, but DELIV_WAREH_CODE takes the unit code
            // while ST_WAREH_NUM takes the unit number.
            if(item.name.equals("DELIV_WAREH_CODE"))fieldColumn="UNIT_CODE";
            if (record.recordCount() > 1) {
              value = new String[record.recordCount()];
              for (int i = 0; i < record.recordCount(); i++) {
                ( (String[]) value)[i] = record.getRecord(i).getField(fieldColumn).
                    getString();
              }
            }
            else {
              value = record.getRecord(0).getField(fieldColumn).
                  getString();
            }
          }
        }
        else if (item.name.equals("SRC_DOC_UNIT_CODE")||item.name.equals("DELIV_FSCL_UNIT_CODE")||item.name.equals("ST_UNIT_CODE")) {
          RecordSet record = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this,ownerId,null,true,true);
          if(record!=null){
            if (record.recordCount() > 1) {
              value = new String[record.recordCount()];
              for (int i = 0; i < record.recordCount(); i++) {
                ( (String[]) value)[i] = record.getRecord(i).getField("UNIT_CODE").
                    getString();
              }
            }
            else {
              value = record.getRecord(0).getField("UNIT_CODE").
                  getString();
            }
          }
        }
        else if (item.name.equals("OPR_NUM")||
                 item.name.equals("TKOVR_NUM")||
                 item.name.equals("RCVR_NUM")||
                 item.name.equals("STORER_NUM")) {
          // All four personnel items share one dialog and always return PRSNL_NUM values.
          RecordSet record = SysOwnerPersonnelSelectDialog.select(
              GoodsReceiptNoteFrame.this,ownerId,"US",null,true,true);
          if (record != null) {
            if (record.recordCount() > 1) {
              value = new String[record.recordCount()];
              for (int i = 0; i < record.recordCount(); i++) {
                ( (String[]) value)[i] = record.getRecord(i).getField("PRSNL_NUM").
                    getString();
              }
            }
            else {
              value = record.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }

        if (value != null) {
          holder.value = value;
        }

        // When the dialog is cancelled or the name matches no branch, value stays null, the holder
        // is left untouched and false is returned.
        return value != null ? true : false;

      }
    });
  }

  protected boolean beforeCancel() {
    // Only an unsaved new row gets its buffer reset. Cancelling an edit of an existing row keeps
    // the buffer as it is.
    if (masterDataSet.isEditingNewRow()) {
      // The buffer is emptied before reloading so that the receive-mode rows are not appended
      // twice.
      bufferDataSet.empty();
      DataSetHelper.loadFromRecordSet(bufferDataSet,receiveModeSet);
    }
    // Always true, so the cancel is never blocked here.
    return true;
  }

  /**
   * Runs after every save, new or edited. It restores the buffer from receiveModeSet and binds the
   * combo back to RCV_MODE_DESC.
   */
  protected void afterSave() {
    bufferDataSet.empty();
    DataSetHelper.loadFromRecordSet(bufferDataSet,receiveModeSet);
    // The column is set after the buffer reload so the combo shows the freshly loaded rows.
    rcvModeCombo.setColumnName("RCV_MODE_DESC");
  }

}
