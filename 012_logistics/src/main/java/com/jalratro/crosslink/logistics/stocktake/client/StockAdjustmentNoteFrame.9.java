package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

public class StockAdjustmentNoteFrame
    extends MasterDetailFrame {

  private TdDataSet bxiDataSet;

  private RedoAction redoAction = new RedoAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private PostAction postAction = new PostAction();

  private JPanel boxPanel;
  private JPanel assortedPanel;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private StorageDataSet boxDataSet;
  private ProductBxiInputPanel productBxiInputPanel;
  // Owner unit looked up for the entered warehouse number
  private Record unitRecord = null;

  /**
   * Keeps one detail grid per stock form: switching forms empties the grids that do not belong to
   * the new form and brings its tab to the front. A form value matching none of the branches
   * changes no grid.
   */
  private class MasterDataSetStkFormColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      String stkForm = variant.getString();
      if (stkForm.equals(StockForm.BULK)) {
        // BULK uses the plain detail grid, so box and box-item rows are discarded.
        boxDataSet.deleteAllRows();
        bxiDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
      }
      else if (stkForm.equals(StockForm.ASSORTED)) {
        // ASSORTED uses the box-item grid on the assorted tab.
        boxDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() != assortedPanel) {
          detailPane.setSelectedComponent(assortedPanel);
        }
      }
      else if (stkForm.equals(StockForm.BULK_BOXED) || stkForm.equals(StockForm.ASSORTED_BOXED)) {
        // Both boxed forms share the box tab; only box rows are kept.
        bxiDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() != boxPanel) {
          detailPane.setSelectedComponent(boxPanel);
        }
      }
      showRowStatus();
    }

  }

  private class MasterDataSetWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant variant) throws Exception,
            DataSetException {
          // An empty number is stored as null and every field derived from the warehouse is
          // cleared with it.
          if (variant.getString().toString().length() == 0) {
            variant.setNull(1);
            dataSet.setAssignedNull("WAREH_ID");
            dataSet.setAssignedNull("WAREH_NAME");
            dataSet.setAssignedNull("LOC_ADOPTED");
            dataSet.setAssignedNull("FSCL_UNIT_ID");
            dataSet.setAssignedNull("FSCL_UNIT_CODE");
            dataSet.setAssignedNull("FSCL_UNIT_NAME");

          }
          else {
            // The owner-unit lookup is skipped when unitRecord already holds the record for this
            // number; it is cleared at the end of a successful validate, so the cache only spans
            // one validation.
            if(unitRecord==null || !unitRecord.getField("UNIT_NUM").getString().equals(variant.getString()))
            {
              SysOwnerUnit sysOwnerUnitDelegate = (SysOwnerUnit)
                  new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysOwnerUnit.class);
              VariantHolder unitHolder = new VariantHolder();
              unitHolder.value = new TransientRecordSet();
              VariantHolder message = new VariantHolder();

              if (!sysOwnerUnitDelegate.get(dataSet.getBigDecimal("UNIT_ID"),
                                            variant.getString(), "WH", unitHolder, message)) {
                // Throwing from validate rejects the new value, so the column keeps its previous
                // warehouse number and the message from the service is shown.
                throw new Exception((String) message.value);
              }
              // Only the first record returned is used; an empty result set is not checked here.
              unitRecord = ((RecordSet) unitHolder.value).getRecord(0);
           }

            Warehouse warehouseDelegate = (Warehouse)
                new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(Warehouse.class);
            VariantHolder dataSet2 = new VariantHolder();
            dataSet2.value = new TransientRecordSet();
            VariantHolder message2 = new VariantHolder();

            if (!warehouseDelegate.get(unitRecord.getField("UNIT_ID").getNumber(), dataSet2, message2)) {
              throw new Exception((String) message2.value);
            }
            Record warehouseRecord = ((RecordSet) dataSet2.value).getRecord(0);
            dataSet.setString("LOC_ADOPTED", warehouseRecord.getField("LOC_ADOPTED").getString());
            // With no fiscal unit on the warehouse, the note's own unit stands in as the fiscal
            // unit.
            if (warehouseRecord.getField("FSCL_UNIT_ID").isNull()) {
              dataSet.setBigDecimal("FSCL_UNIT_ID", dataSet.getBigDecimal("UNIT_ID"));
              dataSet.setString("FSCL_UNIT_CODE", dataSet.getString("UNIT_CODE"));
              dataSet.setString("FSCL_UNIT_NAME", dataSet.getString("UNIT_NAME"));
            }
            else {
              dataSet.setBigDecimal("FSCL_UNIT_ID",
                                    warehouseRecord.getField("FSCL_UNIT_ID").getNumber());
              dataSet.setString("FSCL_UNIT_CODE",
                                warehouseRecord.getField("FSCL_UNIT_CODE").getString());
              dataSet.setString("FSCL_UNIT_NAME",
                                warehouseRecord.getField("FSCL_UNIT_NAME").getString());
            }

            Object us = null;
            // WAREH_ID and WAREH_NAME come from the owner unit record, not the warehouse record;
            // the warehouse service is queried by that same unit id.
            dataSet.setBigDecimal("WAREH_ID", unitRecord.getField("UNIT_ID").getNumber());
            dataSet.setString("WAREH_NAME", unitRecord.getField("UNIT_NAME").getString());
            // Both product input panels are pointed at the new warehouse so later entries are
            // looked up against it.
            productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
            // Changing the warehouse discards every detail grid, because rows entered for one
            // warehouse are not kept under another.
            detailDataSet.deleteAllRows();
            bxiDataSet.deleteAllRows();
            boxDataSet.deleteAllRows();
            unitRecord = null;
          }
        }

        /**
         * The detail panels are refreshed only while one of them is visible, after the new
         * warehouse has been accepted.
         */
        public void changed(DataSet dataSet, Column column, Variant variant) {
          if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            refreshDetailPanels();
          }
          showRowStatus();
        }
      }

  /**
   * Each action below passes its own instance to runAction, which carries out the operation named
   * by the caption.
   */
  private class PostAction extends AbstractAction {
    PostAction() {
      super(DataModel.getDefault().getCaption("POST_ACCOUNT"),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(postAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

}
