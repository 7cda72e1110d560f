package com.jalratro.crosslink.logistics.admeasure.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.text.MessageFormat;
import java.util.List;

/**
 * Client frame that assigns boxes to receiving units; listeners on adpBoxDataSet keep each box
 * row's receive-unit columns and product details consistent with what the user enters.
 */
public class BoxAllocateFrame extends FunctionFrame {

  private static enum DataSetType {
    ADP_VDE, ADP_SHOP, ADP_DTL, ADP_TD_DTL, ADP_BXI, ADP_DTL_ALLOC, ADP_BXI_ALLOC, DTL_ALLOC, DTL_TD_ALLOC, BXI_ALLOC, ADP_BOX
  };

  private javax.swing.JButton cancelButton;
  private com.borland.dbswing.JdbTextField warehNumField;
  private javax.swing.JCheckBox bxiEnabledCheck;
  private javax.swing.JButton actionButton;
  private com.borland.dbswing.TableScrollPane tableScrollPane;
  private JdbTable resultTable;

  private boolean initialized = false;

  private com.borland.dx.dataset.StorageDataSet adpDataSet;
  private com.borland.dx.dataset.StorageDataSet vendeeDataSet;
  private com.borland.dx.dataset.StorageDataSet shopDataSet;
  private com.borland.dx.dataset.StorageDataSet adpBoxDataSet;
  private com.borland.dx.dataset.StorageDataSet slcTypeDataSet;
  private boolean changed = false;

  private com.jalratro.econnect.dataformat.Record endUnitRecord = null;
  private com.jalratro.econnect.dataformat.Record endWarehRecord = null;
  private com.jalratro.econnect.dataformat.Record currentShopRecord = null;
  private com.jalratro.econnect.dataformat.Record boxRecord = null;

  /**
   * While true, the data-change and edit listeners skip revalidation and reloading, so bulk
   * changes made by the frame itself do not cascade into loadData or rebuildReceiveRows.
   */
  private boolean suppressEvents = false;
  /**
   * Set during allocation; besides muting the listeners, it lets the RCV_UNIT_NUM validator run on
   * existing rows, which it otherwise only does for new rows.
   */
  private boolean allocating = false;
  private boolean slcMode;
  private DocTypeControl docTypeControl = new DocTypeControl();
  private final java.math.BigDecimal ownerId = (java.math.BigDecimal) com.jalratro.econnect.client.Consumer
      .getDefaultConsumer().getEnv("OWNER_ID");
  private BoxAllocateFrame.StockSelectAction stockSelectAction = new BoxAllocateFrame.StockSelectAction();
  private String unitType;

  /**
   * Checks the unit columns of a row and derives its RCV_UNIT columns. A warehouse number is
   * required only in slc mode when the doc type demands it; an end warehouse is required only once
   * an end unit is set.
   */
  private void validateRowUnits(ReadWriteRow row, ReadRow oldRow) throws Exception {
    validateInput();
    if (row.isNull("VENDEE_NUM"))
      throw new ColumnRequiredException(row.getColumn("VENDEE_NUM"));
    if (row.isNull("VDE_WAREH_NUM") && this.slcMode && this.docTypeControl.warehouseRequired)
      throw new ColumnRequiredException(row.getColumn("VDE_WAREH_NUM"));
    if ((!row.isNull("END_UNIT_ID")) && row.isNull("END_WAREH_NUM") && this.slcMode
        && this.docTypeControl.warehouseRequired)
      throw new ColumnRequiredException(row.getColumn("END_WAREH_NUM"));

    // The receiving unit is the most specific unit filled in: end warehouse, then end unit, then
    // vendee warehouse, then the vendee itself. For example, a row with END_UNIT_ID and
    // VDE_WAREH_ID set but no END_WAREH_ID gets RCV_UNIT_ID from END_UNIT_ID. ID, number and name
    // use the same order so the three stay on the same unit.
    row.setBigDecimal("RCV_UNIT_ID", row.getBigDecimal(
      (!row.isNull("END_WAREH_ID")) ? "END_WAREH_ID" :
      (!row.isNull("END_UNIT_ID")) ? "END_UNIT_ID" :
      (!row.isNull("VDE_WAREH_ID")) ? "VDE_WAREH_ID" :
      "VENDEE_ID"));
    row.setString("RCV_UNIT_NUM", row.getString(
      (!row.isNull("END_WAREH_NUM")) ? "END_WAREH_NUM" :
      (!row.isNull("END_UNIT_NUM")) ? "END_UNIT_NUM" :
      (!row.isNull("VDE_WAREH_NUM")) ? "VDE_WAREH_NUM" :
      "VENDEE_NUM"));
    row.setString("RCV_UNIT_NAME", row.getString(
      (!row.isNull("END_WAREH_NAME")) ? "END_WAREH_NAME" :
      (!row.isNull("END_UNIT_NAME")) ? "END_UNIT_NAME" :
      (!row.isNull("VDE_WAREH_NAME")) ? "VDE_WAREH_NAME" :
      "VENDEE_NAME"));
  }

  private void validateWarehNum(ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (this.warehNumField.getText().trim().length() == 0)
      throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
          this.adpDataSet.getColumn("WAREH_NUM"), this.warehNumField);
  }

  private void validateRow(com.borland.dx.dataset.DataSet aDataSet,
      com.borland.dx.dataset.ReadWriteRow row1,
      com.borland.dx.dataset.ReadRow row2) throws Exception {
    // Receive-unit columns are derived from the unit chain only in slc mode; otherwise
    // RCV_UNIT_NUM is entered directly and resolved by its own column listener.
    if (this.slcMode) {
      row1.setBigDecimal("RCV_UNIT_ID", row1.getBigDecimal(
        (!row1.isNull("END_WAREH_ID")) ? "END_WAREH_ID" :
        (!row1.isNull("END_UNIT_ID")) ? "END_UNIT_ID" :
        (!row1.isNull("VDE_WAREH_ID")) ? "VDE_WAREH_ID" :
        "VENDEE_ID"));
      row1.setString("RCV_UNIT_NUM", row1.getString(
        (!row1.isNull("END_WAREH_NUM")) ? "END_WAREH_NUM" :
        (!row1.isNull("END_UNIT_NUM")) ? "END_UNIT_NUM" :
        (!row1.isNull("VDE_WAREH_NUM")) ? "VDE_WAREH_NUM" :
        "VENDEE_NUM"));
      row1.setString("RCV_UNIT_NAME", row1.getString(
        (!row1.isNull("END_WAREH_NAME")) ? "END_WAREH_NAME" :
        (!row1.isNull("END_UNIT_NAME")) ? "END_UNIT_NAME" :
        (!row1.isNull("VDE_WAREH_NAME")) ? "VDE_WAREH_NAME" :
        "VENDEE_NAME"));
    }
    // A box row must carry a box code before it is accepted.
    if ((aDataSet == this.adpBoxDataSet) && (row1.getString("BOX_CODE").length() == 0))
      throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
          row1.getColumn("BOX_CODE"), this.resultTable);
    // Runs after every accepted add or update so the receive rows reflect the new row.
    rebuildReceiveRows(false, false);
  }

  /**
   * Same empty-field test as validateWarehNum, but shows a message and returns false instead of
   * throwing, for callers that must not raise.
   */
  private boolean checkWarehNum() {
    if (this.warehNumField.getText().trim().length() == 0) {
      JOptionPane.showMessageDialog(this,
          MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
            DataModel.getDefault().getCaption("WAREH.WAREH_NUM")),
          getTitle(),
          0);
      return false;
    }
    return true;
  }

  // Removes the boxes received by the current vendee's units, then the vendee row itself.
  private void deleteVendee() {
    try {
      List list = getReceiveUnitIds(this.vendeeDataSet.getBigDecimal("VENDEE_ID"));
      // Walks backwards because deleteRow shifts the following rows down; going forwards would
      // skip the row after each deleted one.
      for (int i = this.adpBoxDataSet.rowCount() - 1; i >= 0; i--) {
        this.adpBoxDataSet.goToRow(i);
        if (list.contains(this.adpBoxDataSet.getBigDecimal("RCV_UNIT_ID")))
          this.adpBoxDataSet.deleteRow();
      }
      // The vendee row is removed only after its boxes, while its VENDEE_ID was still used to find
      // the receiving units.
      this.vendeeDataSet.deleteRow();
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, ExceptionFormat.format(e), getTitle(), 0);
    }
  }

  private class AdpBoxDataSetBoxCodeColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {

    public void validate(com.borland.dx.dataset.DataSet aDataSet,
        com.borland.dx.dataset.Column aColumn,
        com.borland.dx.dataset.Variant aVariant) throws Exception {
      if (aVariant.getString().length() == 0) {
        // An empty box code is stored as null, and the receive unit number is cleared with it.
        aVariant.setNull(1);
        aDataSet.setAssignedNull("RCV_UNIT_NUM");

        boxRecord = null;
      } else {
        try {
          com.jalratro.econnect.rmi.RMIProxy proxy = new com.jalratro.econnect.rmi.RMIProxy(
              com.jalratro.econnect.client.Consumer.getDefaultConsumer()
                  .getSession());

          Box box = (Box) proxy.newStub(Box.class);

          com.jalratro.econnect.dataformat.VariantHolder recordSetsHolder = new com.jalratro.econnect.dataformat.VariantHolder();

          // Three slots are allocated but only the first two are filled before the call; only slot
          // 0 is read afterwards.
          recordSetsHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet[3];

          ((com.jalratro.econnect.dataformat.RecordSet[]) recordSetsHolder.value)[0] =
          new com.jalratro.econnect.dataformat.TransientRecordSet();
          ((com.jalratro.econnect.dataformat.RecordSet[]) recordSetsHolder.value)[1] =
          new com.jalratro.econnect.dataformat.TransientRecordSet();

          com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();

          if (!box.get(aVariant.getString(), recordSetsHolder, errorHolder)) {
            throw new com.jalratro.econnect.session.RemoteException(
                (String) errorHolder.value);
          }

          boxRecord = ((com.jalratro.econnect.dataformat.RecordSet[]) recordSetsHolder.value)[0]
              .getRecord(0);

          // The box's BXI_ENABLED flag must match the checkbox, so a box of the other kind is
          // rejected before any of its product data is copied into the row.
          if (!boxRecord.getField("BXI_ENABLED").getString().equals(
              BoolStr.getString(bxiEnabledCheck.isSelected()))) {
            throw new Exception(java.text.MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
              DataModel.getDefault().getCaption("BOX"),
              aVariant.getString(),
              DataModel.getDefault().getCaption("ADP_BOX")));
          }

          aDataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField(
            "PROD_CLS_ID").getNumber());
          aDataSet.setString("PROD_CLS_CODE", boxRecord.getField("PROD_CLS_CODE")
              .getString());
          aDataSet.setBigDecimal("PROD_ID", boxRecord.getField("PROD_ID").getNumber());
          aDataSet.setString("PROD_CODE", boxRecord.getField("PROD_CODE")
              .getString());
          aDataSet.setString("PROD_NAME", boxRecord.getField("PROD_NAME")
              .getString());
          aDataSet.setBigDecimal("TTL_QTY", boxRecord.getField("TTL_QTY").getNumber());
        } finally {
          boxRecord = null;
        }
      }
    }
  } // End of AdpBoxDataSetBoxCodeColumnChangeListener

  private class AdpBoxDataSetDataChangeListener extends
      com.borland.dx.dataset.DataChangeAdapter {

    public void dataChanged(com.borland.dx.dataset.DataChangeEvent anEvent) {
      // Any user change to the box data marks the frame as changed and reloads; changes made while
      // suppressed or allocating do neither.
      if (!suppressEvents && !allocating) {
        changed = true;
        loadData();
      }
    }
  } // End of AdpBoxDataSetDataChangeListener

  private class AdpBoxDataSetEditListener extends
      com.borland.dx.dataset.EditAdapter {

    public void adding(com.borland.dx.dataset.DataSet aDataSet,
        com.borland.dx.dataset.ReadWriteRow row) throws Exception {
      if (!suppressEvents && !allocating) {
        validateRow(aDataSet, row, null);
      }
    }

    public void deleted(com.borland.dx.dataset.DataSet aDataSet) {
      // A new row being cancelled before it was posted does not trigger a rebuild.
      if (!suppressEvents && !aDataSet.isEditingNewRow()) {
        rebuildReceiveRows(false, true);
      }
    }

    @Override
    public void deleting(com.borland.dx.dataset.DataSet aDataSet) throws Exception {
    }

    public void updating(com.borland.dx.dataset.DataSet aDataSet,
        com.borland.dx.dataset.ReadWriteRow row1,
        com.borland.dx.dataset.ReadRow row2) throws Exception {
      if (!suppressEvents && !allocating) {
        validateRow(aDataSet, row1, row2);
      }
    }
  } // End of AdpBoxDataSetEditListener

  private class AdpBoxDataSetEndUnitNumColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {

    public void validate(com.borland.dx.dataset.DataSet aDataSet,
        com.borland.dx.dataset.Column aColumn,
        com.borland.dx.dataset.Variant aVariant) throws Exception {
      // Clearing the end unit also clears the whole end warehouse, since the warehouse belongs to
      // that unit.
      if (aVariant.getString().length() == 0) {
        aVariant.setNull(1);

        aDataSet.setAssignedNull("END_UNIT_ID");
        aDataSet.setAssignedNull("END_UNIT_NAME");

        aDataSet.setAssignedNull("END_WAREH_ID");
        aDataSet.setAssignedNull("END_WAREH_NUM");
        aDataSet.setAssignedNull("END_WAREH_NAME");
      } else {
        java.math.BigDecimal vendeeId = aDataSet.getBigDecimal("VENDEE_ID");

        // The end unit is looked up under the vendee, so a vendee is required first; a zero ID
        // counts as missing.
        if (vendeeId == null || vendeeId.intValue() == 0) {
          throw new Exception(java.text.MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
            DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")));
        }

        // endUnitRecord may already hold the unit picked in the selection dialog; the server
        // lookup is skipped when its number matches what was entered.
        if (endUnitRecord == null
            || !endUnitRecord.getField("UNIT_NUM").getString().equals(
                aVariant.getString())) {
          com.jalratro.econnect.dataformat.VariantHolder recordSetsHolder = new com.jalratro.econnect.dataformat.VariantHolder();

          recordSetsHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet();

          com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();

          try {
            if (!SysUnitHelper.get(
              vendeeId,
              aVariant.toString(),
              "VE",
              true,
              BoxAllocateFrame.this,
              recordSetsHolder,
              errorHolder)) {
              throw new Exception((String) errorHolder.value);
            }

            endUnitRecord = ((com.jalratro.econnect.dataformat.RecordSet) recordSetsHolder.value).getRecord(0);

            // Replaces the typed value with the number as stored, so the column holds the
            // looked-up unit's own spelling.
            aVariant.setString(endUnitRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new com.jalratro.workbench.clientdataset.DataAwareException(
                1004, e.getMessage(), aColumn);
          }
        }

        aDataSet.setBigDecimal("END_UNIT_ID", endUnitRecord.getField("UNIT_ID")
            .getNumber());
        aDataSet.setString("END_UNIT_NAME", endUnitRecord.getField("UNIT_NAME")
            .getString());

        // Changing the end unit drops the end warehouse number, since a warehouse chosen for the
        // previous unit no longer applies.
        aDataSet.setAssignedNull("END_WAREH_NUM");

        // Reset so the next validation cannot reuse this record for a different value.
        endUnitRecord = null;
      }
    }
  } // End of AdpBoxDataSetEndUnitNumColumnChangeListener

  /**
   * Opens the unit picker for END_UNIT_NUM; the chosen record is kept in endUnitRecord so the
   * following validate call can use it without another lookup.
   */
  private class AdpBoxDataSetEndUnitNumColumnCustomEditListener implements
      com.borland.dx.dataset.ColumnCustomEditListener {

    public com.borland.dx.dataset.Variant customEdit(
        com.borland.dx.dataset.DataSet aDataSet,
        com.borland.dx.dataset.Column aColumn) {
      java.math.BigDecimal vendeeId = aDataSet.getBigDecimal("VENDEE_ID");

      // Without a vendee there is nothing to pick from; null leaves the column unchanged.
      if (vendeeId == null || vendeeId.intValue() == 0) {
        JOptionPane.showMessageDialog(BoxAllocateFrame.this,
            java.text.MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")),
            getTitle(),
            0);

        return null;
      }

      com.jalratro.econnect.dataformat.RecordSet recordSet = SysOwnerUnitSelectDialog
          .select(BoxAllocateFrame.this, vendeeId,
              "VE", null, false, true);

      if (recordSet != null) {
        endUnitRecord = recordSet.getRecord(0);

        com.borland.dx.dataset.Variant variant = new com.borland.dx.dataset.Variant(
            16);

        variant.setString(endUnitRecord.getField("UNIT_NUM").getString());

        return variant;
      } else {
        return null;
      }
    }
  } // End of AdpBoxDataSetEndUnitNumColumnCustomEditListener

  private class AdpBoxDataSetEndWarehNumColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {

    public void validate(com.borland.dx.dataset.DataSet aDataSet,
        com.borland.dx.dataset.Column aColumn,
        com.borland.dx.dataset.Variant aVariant) throws Exception {
      if (aVariant.getString().length() == 0) {
        aVariant.setNull(1);

        aDataSet.setAssignedNull("END_WAREH_ID");
        aDataSet.setAssignedNull("END_WAREH_NAME");
      } else {
        java.math.BigDecimal endUnitId = aDataSet.getBigDecimal("END_UNIT_ID");

        // An end warehouse is looked up under its end unit, so the end unit must be set first.
        if (endUnitId == null || endUnitId.intValue() == 0) {
          throw new Exception(java.text.MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
            DataModel.getDefault().getCaption("END_UNIT.END_UNIT_NUM")));
        }

        // Reuses the record chosen in the picker when its number matches; otherwise the number is
        // looked up under the end unit with the current unitType.
        if (endWarehRecord == null
            || !endWarehRecord.getField("UNIT_NUM").getString().equals(aVariant.getString())) {
          com.jalratro.econnect.dataformat.VariantHolder recordSetsHolder = new com.jalratro.econnect.dataformat.VariantHolder();

          recordSetsHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet();

          com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();

          try {
            if (!SysUnitHelper.get(endUnitId, aVariant.toString(), unitType,
                true, BoxAllocateFrame.this, recordSetsHolder, errorHolder)) {
              throw new Exception((String) errorHolder.value);
            }

            endWarehRecord = ((com.jalratro.econnect.dataformat.RecordSet) recordSetsHolder.value).getRecord(0);

            aVariant.setString(endWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new com.jalratro.workbench.clientdataset.DataAwareException(
                1004, e.getMessage(), aColumn);
          }
        }

        aDataSet.setBigDecimal("END_WAREH_ID", endWarehRecord.getField("UNIT_ID")
            .getNumber());
        aDataSet.setString("END_WAREH_NAME", endWarehRecord.getField("UNIT_NAME")
            .getString());

        // Reset so a later entry cannot reuse this warehouse record.
        endWarehRecord = null;
      }
    }
  } // End of AdpBoxDataSetEndWarehNumColumnChangeListener

  /**
   * Picker for END_WAREH_NUM; it hands the chosen record to the column validator through
   * endWarehRecord.
   */
  private class AdpBoxDataSetEndWarehNumColumnCustomEditListener implements
      com.borland.dx.dataset.ColumnCustomEditListener {

    public com.borland.dx.dataset.Variant customEdit(
        com.borland.dx.dataset.DataSet aDataSet,
        com.borland.dx.dataset.Column aColumn) {
      java.math.BigDecimal endUnitId = aDataSet.getBigDecimal("END_UNIT_ID");

      if (endUnitId == null || endUnitId.intValue() == 0) {
        JOptionPane.showMessageDialog(BoxAllocateFrame.this,
            java.text.MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              DataModel.getDefault().getCaption("END_UNIT.END_UNIT_NUM")),
            getTitle(),
            0);

        return null;
      }

      com.jalratro.econnect.dataformat.RecordSet recordSet = SysOwnerUnitSelectDialog
          .select(BoxAllocateFrame.this, endUnitId, unitType, null,
              false, true);

      if (recordSet != null) {
        endWarehRecord = recordSet.getRecord(0);

        com.borland.dx.dataset.Variant variant = new com.borland.dx.dataset.Variant(
            16);

        variant.setString(endWarehRecord.getField("UNIT_NUM").getString());

        return variant;
      } else {
        return null;
      }
    }
  } // End of AdpBoxDataSetEndWarehNumColumnCustomEditListener

  /**
   * Resolves a directly typed receive unit number. It only acts on new rows or during allocation;
   * edits to existing rows pass through unchecked.
   */
  private class AdpBoxDataSetRcvUnitNumColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {

    public void validate(com.borland.dx.dataset.DataSet aDataSet,
        com.borland.dx.dataset.Column aColumn,
        com.borland.dx.dataset.Variant aVariant) {
      if (!allocating && !aDataSet.isEditingNewRow()) {
        return;
      }

      if (aVariant.getString().length() == 0) {
        aVariant.setNull(1);

        aDataSet.setAssignedNull("RCV_UNIT_ID");
        aDataSet.setAssignedNull("RCV_UNIT_NAME");
      } else {
        com.jalratro.econnect.dataformat.VariantHolder recordSetsHolder = new com.jalratro.econnect.dataformat.VariantHolder();
        com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();

        // In slc mode the receive unit is derived in validateRow, so no lookup is done here.
        if (!slcMode) {
          // The receiving warehouse may not equal the delivering warehouse. The row's receive ID
          // and number are cleared and the method returns without throwing, so the edit itself is
          // not rejected.
          if (aVariant.getString().trim().equals(
              warehNumField.getText().trim())) {
            JOptionPane
                .showMessageDialog(
                  BoxAllocateFrame.this,
                  java.text.MessageFormat.format(
                    DataModel.getDefault()
                        .getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                    DataModel.getDefault().getCaption("RCV_WAREH"),
                    DataModel.getDefault().getCaption("DELIV_WAREH")),
                  getTitle(),
                  0);
            aDataSet.setAssignedNull("RCV_UNIT_ID");
            aDataSet.setAssignedNull("RCV_UNIT_NUM");
            return;
          }

          recordSetsHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet();

          try {
            // Receive units are looked up under the owner from the session environment rather than
            // under the vendee.
            if (!SysUnitHelper.get(ownerId, aVariant.toString(), unitType,
                true, BoxAllocateFrame.this, recordSetsHolder, errorHolder)) {
              throw new Exception((String) errorHolder.value);
            }

            currentShopRecord = ((com.jalratro.econnect.dataformat.RecordSet) recordSetsHolder.value).getRecord(0);
            aVariant.setString(currentShopRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new com.jalratro.workbench.clientdataset.DataAwareException(
                1004, e.getMessage(), aColumn);
          }

          aDataSet.setBigDecimal("RCV_UNIT_ID", currentShopRecord.getField(
            "UNIT_ID").getNumber());
          aDataSet.setString("RCV_UNIT_NAME", currentShopRecord.getField(
            "UNIT_NAME").getString());

          // Makes sure the resolved unit has a row in shopDataSet, looked up by SHOP_ID, and
          // appends one with its number when none is found.
          DataRow row = new DataRow(shopDataSet, "SHOP_ID");
          row.setBigDecimal("SHOP_ID", currentShopRecord.getField("UNIT_ID")
              .getNumber());

          if (!shopDataSet.locate(row, 32)) {
            shopDataSet.insertRow(false);
            shopDataSet.setString("SHOP_NUM", aVariant.toString());
          }

          // Cleared so the record is not carried into the next validation.
          currentShopRecord = null;
        }
      }
    }
  } // End of AdpBoxDataSetRcvUnitNumColumnChangeListener

}
