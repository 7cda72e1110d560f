package com.jalratro.crosslink.sales.regulation.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnChangeListener;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Master/detail frame for regulation orders; when the master's BXI_ENABLED flag is set, lines are
 * edited as box entries in bxiDataSet and merged into detailDataSet before save.
 */
public class RegulationOrderFrame extends MasterDetailFrame {
  //~ Instance fields --------------------------------------------------------

  private JPanel detailPanel2;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JdbTable bxiTable;
  private TableScrollPane tableScrollPane;
  private JLabel statusLabel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JCheckBox bxiEnabledCheckBox;
  private TdDataSet bxiDataSet;

  private boolean allowNegativeBox = false;
  private boolean bulkBxiAllowed = true;

  /**
   * 登录者企业ID
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private Record selectedRecord = null;
  private Record currentBxiRecord = null;
  private Record currentRecord = null;

  private RedoAction redoAction = new RedoAction();
  private AbolishAction abolishAction = new AbolishAction();

  //~ Methods ----------------------------------------------------------------

  /**
   * 保存前将装箱明细合并到明细数据集
   *
   * @return boolean
   */
  protected boolean beforeSave() {
    if (BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"))) {
      boolean bxiEnabled = true;

      // Status bit 2 marks an updated master row; the original row shows whether box entry was
      // already on before this edit.
      if ((this.masterDataSet.getStatus() & 2) != 0) {
        DataRow oldMasterRow = new DataRow(this.masterDataSet);

        this.masterDataSet.getOriginalRow(this.masterDataSet, oldMasterRow);
        bxiEnabled = BoolStr.getBoolean(oldMasterRow.getString("BXI_ENABLED"));
      }

      // If box entry was on before, detail rows are rebuilt from their saved state and the box
      // deltas are merged in. If it has just been switched on, the existing detail rows are
      // dropped, since the box lines replace them.
      if (bxiEnabled) {
        this.detailDataSet.reset();
      } else {
        this.detailDataSet.deleteAllRows();
      }

      // Box deltas are merged into detail rows keyed by class, color, spec and edition, with QTY
      // scaled by BOX; for example, 2 boxes of 6 give a detail QTY of 12.
      DataSetHelper.mergeTdDeltaToDataSet(this.bxiDataSet, new String[] {
                                          "QTY"
          }, new String[] {
                                          "BOX"
          }, this.detailDataSet,
          new String[] {
                                          "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"
          },
          new String[] {
                                          "PROD_ID", "PROD_CODE"
          }, new String[] {
                                          "QTY"
          });
    }

    // Save always proceeds; this step never vetoes it.
    return true;
  }

  @Override
  protected void afterNavigate() {
    super.afterNavigate();

    // The unit scope only needs resyncing when a panel that depends on it is showing.
    if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible()) {
      syncUnitScope();
    }
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems,
                                    new String[] {
                                    "FSCL_UNIT_CODE", "SRC_UNIT_NUM", "SRC_FSCL_UNIT_CODE",
                                    "DELIV_WAREH_NUM", "DEST_UNIT_NUM", "DEST_FSCL_UNIT_CODE",
                                    "RCV_WAREH_NUM", "OPR_NUM", "CHKR_NUM"
                                  },
                                    new ConditionValuePickable() {
          public boolean pick(ConditionItem conditionItem,
                              VariantHolder<Object> value) {
            Object pickedValue = null;
            String conditionItemName = conditionItem.name;

            if (conditionItemName.equals("SRC_UNIT_NUM")
                || conditionItemName.equals("DELIV_WAREH_NUM")
                || conditionItemName.equals("RCV_WAREH_NUM")
                || conditionItemName.equals("DEST_UNIT_NUM")) {
              // Source units are picked as "VE" entities and warehouses as "WH"; a destination
              // unit is picked with no entity-type filter.
              String entityType = "VE";

              if (conditionItemName.equals("DELIV_WAREH_NUM")
                  || conditionItemName.equals("RCV_WAREH_NUM")) {
                entityType = "WH";
              } else if (conditionItemName.equals("DEST_UNIT_NUM")) {
                entityType = null;
              }

              RecordSet sysOwnerUnits;
              sysOwnerUnits = SysOwnerUnitSelectDialog.select(RegulationOrderFrame.this,
                                                              ownerId, entityType, null, true,
                                                              true);

              if (sysOwnerUnits != null) {
                final int sysOwnerUnitCount = sysOwnerUnits.recordCount();

                // With several selections the condition gets an array of numbers; with exactly one
                // selection it gets a single string.
                if (sysOwnerUnitCount > 1) {
                  String[] ss = new String[sysOwnerUnitCount];

                  for (int i = 0; i < ss.length; i++) {
                    ss[i] = sysOwnerUnits.getRecord(i).getField("UNIT_NUM")
                        .getString();
                  }

                  pickedValue = ss;
                } else {
                  pickedValue = sysOwnerUnits.getRecord(0).getField("UNIT_NUM")
                      .getString();
                }
              }
            } else if (conditionItemName.equals("FSCL_UNIT_CODE")
                       || conditionItemName.equals("SRC_FSCL_UNIT_CODE")
                       || conditionItemName.equals("DEST_FSCL_UNIT_CODE")) {
              RecordSet sysOwnerUnits;

              if ((sysOwnerUnits = SysOwnerUnitSelectDialog.select(RegulationOrderFrame.this,
                     ownerId, null, null, true, true)) != null) {
                final int sysOwnerUnitCount = sysOwnerUnits.recordCount();

                if (sysOwnerUnitCount > 1) {
                  String[] ss = new String[sysOwnerUnitCount];

                  for (int i = 0; i < ss.length; i++) {
                    ss[i] = sysOwnerUnits.getRecord(i).getField("UNIT_CODE")
                        .getString();
                  }

                  pickedValue = ss;
                } else {
                  pickedValue = sysOwnerUnits.getRecord(0).getField("UNIT_CODE")
                      .getString();
                }
              }
            } else if (conditionItemName.equals("OPR_NUM")
                       || conditionItemName.equals("CHKR_NUM")) {
              RecordSet sysOwnerPersonnels;
              sysOwnerPersonnels = SysOwnerPersonnelSelectDialog.select(RegulationOrderFrame.this,
                                                                        ownerId, "US", null, true,
                                                                        true);

              if (sysOwnerPersonnels != null) {
                final int sysOwnerUnitCount = sysOwnerPersonnels.recordCount();

                if (sysOwnerUnitCount > 1) {
                  String[] ss = new String[sysOwnerUnitCount];

                  for (int i = 0; i < ss.length; i++) {
                    ss[i] = sysOwnerPersonnels.getRecord(i).getField("PRSNL_NUM")
                        .getString();
                  }

                  pickedValue = ss;
                } else {
                  pickedValue = sysOwnerPersonnels.getRecord(0)
                      .getField("PRSNL_NUM").getString();
                }
              }
            }

            // The held value is left untouched when the dialog is cancelled, and returning false
            // tells the caller nothing was picked.
            if (pickedValue != null) {
              value.value = pickedValue;
            }

            return (pickedValue != null);
          }
        });
  }

//~ Inner Classes ----------------------------------------------------------

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Returns without acting unless the user confirms with the first option (0).
      if (JOptionPane.showConfirmDialog(RegulationOrderFrame.this,
                                        MessageFormat.format(DataModel.getDefault()
                                                             .getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                                                             DataModel.getDefault().getCaption("RGO")),
                                        getTitle(), 0, 3) != 0) {
        return;
      }

      // abolishAction is passed to runAction, which carries out the abolish.
      runAction(abolishAction);
    }
   }

  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(bxiEnabledCheckBox.isSelected());

      if (productBxiInputPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader()
                                         .getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      Map<String, Object> criterions = new HashMap<String, Object>();
      criterions.put("BULK_BXI_ENABLED", Boolean.valueOf(bulkBxiAllowed));

      RecordSet productBxis;

      if ((productBxis = ProductBxiSelectDialog.select(RegulationOrderFrame.this,
                                                       null, criterions, true,
                                                       false)) != null) {
        // A blank new row, with no product class, is discarded rather than posted, so a failed
        // post does not stop the batch insert.
        if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
          bxiDataSet.cancel();
        } else {
          bxiDataSet.post();
        }

        // New lines are appended after the last existing row.
        bxiDataSet.last();

        for (int i = 0; i < productBxis.recordCount(); i++) {
          currentBxiRecord = productBxis.getRecord(i);

          // The field values are read before insertRow, so the new row is filled from values
          // already in hand.
          String prodClsCode = currentBxiRecord.getField("PROD_CLS_CODE")
              .getString();
          BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
          String edition = currentBxiRecord.getField("EDITION").getString();
          String eigenStr = currentBxiRecord.getField("EGN_STR").getString();
          String satNum = currentBxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM")
              .getString();

          bxiDataSet.insertRow(false);

          currentBxiRecord = productBxis.getRecord(i);
          bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
          bxiDataSet.setBigDecimal("COLOR_ID", colorId);
          bxiDataSet.setString("EDITION", edition);
          bxiDataSet.setString("EGN_STR", eigenStr);

          // An assortment number takes priority over a bulk spec; when neither is given,
          // quantities come straight from the eigen string.
          if (satNum.length() > 0) {
            bxiDataSet.setString("SAT_NUM", satNum);
          } else if (blkSpecNum.length() > 0) {
            bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          } else {
            SpecHelper.fillInEigenString(eigenStr, bxiDataSet, "QTY", true);
          }

          // Each batch-added line starts at one box.
          bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          bxiDataSet.post();
        }
      }
    }
   }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader()
                                         .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      bxiDataSet.deleteAllRows();
    }
   }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet specs;

      specs = SpecInProductSelectDialog.select(RegulationOrderFrame.this,
                                               dataSet.getBigDecimal("PROD_CLS_ID"),
                                               false);

      if (specs != null) {
        // Only the first selected spec is used; it is kept in selectedRecord so the BLK_SPEC_NUM
        // validation can skip a lookup.
        selectedRecord = specs.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(specs.getRecord(0).getField("SPEC_NUM").getString());

        return v;
      }

      return null;
    }
   }

  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The color, edition and product column editors reuse the detail data set's listeners, so
      // box lines are validated the same way as detail lines.
      ColumnCustomEditListener columnCustomEditListener = detailDataSet
                                                          .getColumn("COLOR_CODE")
                                                          .getColumnCustomEditListener();

      return columnCustomEditListener.customEdit(dataSet, column);
    }
   }

  private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws DataSetException,
               Exception {
      ColumnChangeListener detailColumnChangeListener = detailDataSet
                                                        .getColumn("COLOR_ID")
                                                        .getColumnChangeListener();

      detailColumnChangeListener.validate(dataSet, column, newValue);
    }
   }

  private class BxiDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      // Changing the discount rate, unit price or final price keeps the related price columns
      // consistent; changes to the final price, market price, quantity or tax rate also recompute
      // the amounts.
      syncPriceFields(column);
    }
   }

  private class BxiDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      ColumnCustomEditListener columnCustomEditListener = detailDataSet
                                                          .getColumn("EDITION")
                                                          .getColumnCustomEditListener();

      return columnCustomEditListener.customEdit(dataSet, column);
    }
   }

  private class BxiDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      syncPriceFields(column);
      recalculateAmounts(column);
    }
   }

  private class BxiDataSetMkUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalculateAmounts(column);
    }
   }

  private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      ColumnChangeListener detailColumnChangeListener = detailDataSet
                                                        .getColumn("PROD_CLS_CODE")
                                                        .getColumnChangeListener();

      detailColumnChangeListener.validate(dataSet, column, newValue);
    }
   }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      ColumnCustomEditListener columnCustomEditListener = detailDataSet
                                                          .getColumn("PROD_CLS_CODE")
                                                          .getColumnCustomEditListener();

      return columnCustomEditListener.customEdit(dataSet, column);
    }
   }

  private class BxiDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      ColumnChangeListener detailColumnChangeListener = detailDataSet
                                                        .getColumn("PROD_CODE")
                                                        .getColumnChangeListener();

      detailColumnChangeListener.validate(dataSet, column, newValue);
    }
   }

  private class BxiDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalculateAmounts(column);
    }

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.isNull()) {
        return;
      }

      // Quantities are rounded half-up to the row's QTY_DIGIT scale; for example, 2.345 with 2
      // digits becomes 2.35.
      newValue.setBigDecimal(newValue.getBigDecimal()
                                     .setScale(dataSet.getBigDecimal("QTY_DIGIT")
                                                      .intValue(),
                                               BigDecimal.ROUND_HALF_UP));
    }
   }

  private class BxiDataSetTaxRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalculateAmounts(column);
    }
   }

  private class BxiDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      syncPriceFields(column);
    }
   }

  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader()
                                         .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Internal row ids are collected before any deletion, because deleting a row shifts the
      // visual row indexes of the selection.
      if (bxiTable.getSelectedRowCount() > 1) {
        int[] rowIndexs = bxiTable.getSelectedRows();
        long[] rowIds = new long[rowIndexs.length];

        for (int i = 0; i < rowIndexs.length; i++) {
          bxiDataSet.goToRow(rowIndexs[i]);
          rowIds[i] = bxiDataSet.getInternalRow();
        }

        for (long rowId : rowIds) {
          bxiDataSet.goToInternalRow(rowId);
          bxiDataSet.deleteRow();
        }
      } else {
        bxiDataSet.deleteRow();
      }
    }
   }

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader()
                                         .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        bxiDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // An insert failure goes to the registered exception listeners when there are any;
        // otherwise it is rethrown.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
                          .dispatch(new ExceptionEvent(bxiDataSet, bxiTable,
                                                       ex));
        } else {
          throw ex;
        }
      }
    }
   }

  private class BxiTdDataSetColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (column.getColumnName().equals("SAT_NUM")) {
        // Any change to SAT_NUM first drops the old SAT_ID, so an empty new value leaves the line
        // with no assortment.
        dataSet.setAssignedNull("SAT_ID");

        if (newValue.getString().length() == 0) {
          return;
        }

        // A line has either a size assortment or a bulk spec; setting an assortment clears the
        // bulk spec number when a bulk spec is present.
        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }

        Record satRecord = SatHelper.getBySatNumber(dataSet.getString(
                "SPEC_GRP_ID"), newValue.getString());
        String eigenString = satRecord.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
        dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
        dataSet.setString("EGN_STR", eigenString);
      } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        if (newValue.isNull() || (newValue.getString().length() <= 0)) {
          dataSet.setAssignedNull("BLK_SPEC_ID");

          if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            dataSet.setAssignedNull("SAT_ID");
          }
        } else {
          // When the value was typed rather than picked from the dialog, the spec is resolved by
          // product lookup, with "#" prepended to the spec number in the condition; a failed
          // lookup is rethrown as DataSetException, which rejects the edit.
          if (selectedRecord == null) {
            VariantHolder recordSet = new VariantHolder();
            recordSet.value = new TransientRecordSet();

            VariantHolder errorMessage = new VariantHolder();

            Object[] condition = new Object[] {
                dataSet.getString("PROD_CLS_CODE"),
                dataSet.getString("COLOR_CODE"), "#" + newValue.getString(),
                dataSet.getString("EDITION")
            };

            try {
              if (ProductHelper.getByNumber(condition, false, null, recordSet,
                                            errorMessage)) {
                selectedRecord = ((RecordSet) recordSet.value).getRecord(0);
              } else {
                throw new Exception((String) errorMessage.value);
              }
            } catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }

          BigDecimal blkSpecId = selectedRecord.getField("SPEC_ID").getNumber();
          // selectedRecord is consumed here and reset to null, so the next BLK_SPEC_NUM edit falls
          // back to a lookup unless the spec dialog sets it again.
          selectedRecord = null;
          dataSet.setAssignedNull("SAT_NUM");
          dataSet.setAssignedNull("BLK_SPEC_ID");

          // The eigen string for a single bulk spec is "<specId>=1"; for example, spec 42 gives
          // "42=1", which fills one unit into that spec's QTY column.
          String eigenString = blkSpecId + "=1";
          SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
          // SAT_ID is set to Global.UNKNOWN_ID to mark a bulk-spec line; clearing BLK_SPEC_NUM
          // later only nulls SAT_ID when it still holds this marker.
          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR", eigenString);
          dataSet.setBigDecimal("BLK_SPEC_ID", blkSpecId);
        }
      } else if (column.getColumnName().startsWith("QTY$")) {
        // A quantity cell only breaks the size-assortment link when SAT_ID is set and the value
        // actually changes, either numerically or between null and non-null; re-entering the same
        // number keeps SAT_ID and SAT_NUM.
        if (!dataSet.isNull("SAT_ID")
            && ((newValue.getBigDecimal()
                         .compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0)
                || (newValue.isNull() != dataSet
                                         .isNull(column.getColumnName())))) {
          dataSet.setAssignedNull("SAT_ID");
          dataSet.setAssignedNull("SAT_NUM");

          if (!dataSet.isNull("BLK_SPEC_ID")) {
            dataSet.setAssignedNull("BLK_SPEC_NUM");
          }
        }
      } else if (column.getColumnName().equals("BOX")) {
        // Negative box counts are rejected unless allowNegativeBox is set; a null box count is
        // accepted.
        if (!newValue.isNull() && !allowNegativeBox
            && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                                                          .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                          DataModel.getDefault()
                                                          .getCaption("RGO_BXI.BOX"),
                                                          Integer.valueOf(0)));
        }
      }
    }
   }
}
