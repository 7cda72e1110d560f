package com.jalratro.crosslink.logistics.transfer.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TransferNoteFrame
    extends MasterDetailFrame {

  private JLabel label14;
  private JCheckBox bxiCheck;
  private JCheckBox bxiAssisInputCheck;
  private JCheckBox checkBox3;
  private PssInfoPanel pssInfoPanel;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel panel;
  private JCheckBox autoRefreshCheckBox;
  private JdbTable detailTable;
  private JLabel statusLabel;
  private StorageDataSet bxiStorageDataSet;
  private TdDataSet detailTdSet;
  private TdDataSet batchDataSet;

  private boolean allowNegativeQty = false;
  private Record bxiRecord = null;
  private Record colorRecord = null;
  private Record specRecord = null;
  private boolean bulkBxiEnabled = true;
  private String bxiSelectKey = null;
  private HashMap<String, Object> bxiSelectParams = null;

  private ConfirmAction confirmAction = new ConfirmAction();
  private CheckAction checkAction = new CheckAction();
  private CompleteReceiveAction completeReceiveAction
      = new CompleteReceiveAction();

  private class DeatilDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent e) {
      // The detail view is refreshed on navigation only while auto refresh is off.
      if (!autoRefreshCheckBox.isSelected()) {
        refreshDetailView();
      }
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(confirmAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(checkAction);
    }
  }

  private class CompleteReceiveAction extends AbstractAction {
    CompleteReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault()
          .getCaption("FINISH_ACTION"),
          DataModel.getDefault().getCaption("RECEIVE")), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(completeReceiveAction);
    }
  }

  private class DetailAssisInfoCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(checkBox3.isSelected());

      // The warehouse scope is synced before refreshing, so the info panel reflects the current
      // warehouse.
      if (pssInfoPanel.isVisible()) {
        syncWarehouseScope();
        refreshDetailView();
      }
    }
  }

  private class DetailAssisInputCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(bxiCheck.isSelected());

      if (productInputPanel.isVisible()) {
        syncWarehouseScope();
      }
    }
  }

  private class BxiAssisInputCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(bxiAssisInputCheck.isSelected());

      if (productBxiInputPanel.isVisible()) {
        syncWarehouseScope();
      }
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener
      implements com.borland.dx.dataset.ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet recordSet;

      // Without a product class, any color can be picked; with one, the choice is limited to that
      // product's colors. The first selected record is kept in colorRecord.
      if (ds.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(TransferNoteFrame.this,
            null, false, false);
      }
      else {
        recordSet = ColorInProductSelectDialog.select(TransferNoteFrame.this,
            ds.getBigDecimal("PROD_CLS_ID"), false);
      }

      if (recordSet != null) {
        colorRecord = recordSet.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(colorRecord.getField("COLOR_CODE").getString());
        return variant;
      }

      return null;
    }
  }

  /**
   * The Bxi listeners below forward to the listener on the same column of detailDataSet, so both
   * datasets share one set of validation and edit rules.
   */
  private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value)
        throws Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
          .validate(ds, column, value);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements com.borland.dx.dataset.ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnCustomEditListener().customEdit(ds, column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value)
        throws Exception {
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
          .validate(ds, column, value);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener
      implements com.borland.dx.dataset.ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      return detailDataSet.getColumn("EDITION")
          .getColumnCustomEditListener().customEdit(ds, column);
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener
      implements com.borland.dx.dataset.ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      return detailDataSet.getColumn("COLOR_CODE")
          .getColumnCustomEditListener().customEdit(ds, column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value)
        throws Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
          .validate(ds, column, value);
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      // The spec dialog is limited to the row's PROD_CLS_ID. The first selected record is kept in
      // specRecord for the next BLK_SPEC_NUM validation.
      RecordSet recordSct = SpecInProductSelectDialog.select(
          TransferNoteFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);

      if (recordSct != null) {
        specRecord = recordSct.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(recordSct.getRecord(0).getField("SPEC_NUM").getString());
        return variant;
      }

      return null;
    }
  }

  private class BxiDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) {
      if (!value.isNull()) {
        // The quantity is rounded half-up to the row's QTY_DIGIT scale. With QTY_DIGIT 0, 2.5
        // becomes 3; with QTY_DIGIT 2, 1.005 becomes 1.01.
        value.setBigDecimal(value.getBigDecimal()
            .setScale(ds.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class BxiDataSetMkUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant value) {
      recalcAmounts(column);
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant value) {
      syncPrices(column);
    }
  }

  private class BxiDataSetTaxRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant value) {
      recalcAmounts(column);
    }
  }

  /**
   * syncPrices runs before recalcAmounts here, so amounts use the synced prices; the unit-price
   * listener runs them in the opposite order.
   */
  private class BxiDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant value) {
      syncPrices(column);
      recalcAmounts(column);
    }
  }

  private class BxiDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant value) {
      recalcAmounts(column);
      syncPrices(column);
    }
  }

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, 
          DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // A failed insert goes to the registered DataSetException listeners, and is rethrown only
        // when none are registered.
        detailTdSet.insertRow(false);
      }
      catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailTdSet, detailTable, ex));
        }
        else {
          throw ex;
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, 
          DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      detailTdSet.deleteAllRows();
    }
  }

  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, 
          DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      HashMap map = new HashMap();

      // bulkBxiEnabled is passed to the dialog in the parameter map under BULK_BXI_ENABLED.
      map.put("BULK_BXI_ENABLED", bulkBxiEnabled);

      RecordSet rs;

      if ((rs = ProductBxiSelectDialog.select(
          TransferNoteFrame.this, bxiSelectKey, bxiSelectParams, null, map,
          true, false)) != null) {
        // An unfilled new row (no PROD_CLS_ID) is discarded rather than posted, so it cannot fail
        // validation or leave an empty line. Any other pending edit is posted before the batch
        // rows are appended.
        if (detailTdSet.isEditingNewRow() && detailTdSet.isNull("PROD_CLS_ID")) {
          detailTdSet.cancel();
        }
        else {
          detailTdSet.post();
        }

        // The cursor moves to the last row so the inserted rows land after the existing ones.
        detailTdSet.last();

        for (int i = 0; i < rs.recordCount(); ++i) {
          bxiRecord = rs.getRecord(i);

          String prodClsCode = bxiRecord.getField("PROD_CLS_CODE")
              .getString();
          BigDecimal colorId = bxiRecord.getField("COLOR_ID").getNumber();
          String edition = bxiRecord.getField("EDITION").getString();
          String eiginStr = bxiRecord.getField("EGN_STR").getString();
          String satNum = bxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();

          detailTdSet.insertRow(false);

          bxiRecord = rs.getRecord(i);
          detailTdSet.setString("PROD_CLS_CODE", prodClsCode);
          detailTdSet.setBigDecimal("COLOR_ID", colorId);
          detailTdSet.setString("EDITION", edition);
          detailTdSet.setString("EGN_STR", eiginStr);

          // SAT_NUM takes precedence over BLK_SPEC_NUM. When both are empty, the quantities come
          // straight from the record's eigen string.
          if (satNum.length() > 0) {
            detailTdSet.setString("SAT_NUM", satNum);
          }
          else if (blkSpecNum.length() > 0) {
            detailTdSet.setString("BLK_SPEC_NUM", blkSpecNum);
          }
          else {
            SpecHelper.fillInEigenString(eiginStr, detailTdSet, "QTY", true);
          }

          // Each inserted line starts with one box.
          detailTdSet.setBigDecimal("BOX", BigDecimal.ONE);
          detailTdSet.post();
        }
      }
    }
  }

  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, 
          DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (detailTable.getSelectedRowCount() > 1) {
        int[] sr = detailTable.getSelectedRows();

        // Selected view rows are first mapped to internal row ids, because deleting a row shifts
        // the view positions of the rows after it; deleting by view index directly would remove
        // the wrong rows.
        long[] sir = new long[sr.length];

        for (int i = 0; i < sr.length; ++i) {
          detailTdSet.goToRow(sr[i]);
          sir[i] = detailTdSet.getInternalRow();
        }

        // Deletion happens only after all internal ids are collected, so each goToInternalRow
        // still finds its row whatever was deleted before it.
        for (long internalRow : sir) {
          detailTdSet.goToInternalRow(internalRow);
          detailTdSet.deleteRow();
        }
      }
      else {
        detailTdSet.deleteRow();
      }
    }
  }

  private class BxiTdDataSetLoadRowListener
      implements LoadRowListener {
    public void loadRow(int rowNum, ReadWriteRow row) {
      try {
        // Any failure to resolve the color code is swallowed, so a missing or unknown COLOR_ID
        // leaves COLOR_CODE unset without stopping the row load.
        row.setString("COLOR_CODE",
            ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID"))
            .getField("COLOR_CODE")
            .getString());
      }
      catch (Exception e) {
      }

      String eiginStr = row.getString("EGN_STR");

      SpecHelper.fillInEigenString(eiginStr, row, "QTY", true);

      if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        // For a bulk spec row (SAT_ID equal to Global.UNKNOWN_ID), the spec id is the part of
        // EGN_STR before the first "=". An EGN_STR of "123=1" gives spec id 123.
        BigDecimal specId = new BigDecimal(eiginStr.split("=")[0]);

        row.setBigDecimal("BLK_SPEC_ID", specId);
        row.setString("BLK_SPEC_NUM",
            SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
      }

      // Dataset events are turned off around reset so clearing bxiStorageDataSet fires no
      // listeners; the finally block turns them back on even if reset throws.
      bxiStorageDataSet.enableDataSetEvents(false);

      try {
        bxiStorageDataSet.reset();
      }
      finally {
        bxiStorageDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetStoreListener
      implements StoreListener {
    public void dataStored(StoreEvent e) {
      bxiStorageDataSet.enableDataSetEvents(false);

      try {
        bxiStorageDataSet.reset();
      }
      finally {
        bxiStorageDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) {
      if (column.getColumnName().equals("SAT_NUM")) {
        // SAT_ID is cleared before the empty check, so blanking SAT_NUM also drops the previous
        // size-assortment link.
        ds.setAssignedNull("SAT_ID");

        if (value.getString().length() == 0) {
          return;
        }

        if (!ds.isNull("BLK_SPEC_ID")) {
          ds.setAssignedNull("BLK_SPEC_NUM");
        }

        // The entered number is looked up within the row's SPEC_GRP_ID. Its eigen string fills the
        // QTY$ columns before SAT_ID and EGN_STR are stored.
        Record record2 = SatHelper.getBySatNumber(ds.getString("SPEC_GRP_ID"),
            value.getString());
        String eiginStr = record2.getField("EGN_STR").getString();

        SpecHelper.fillInEigenString(eiginStr, ds, "QTY", true);

        ds.setBigDecimal("SAT_ID", record2.getField("SAT_ID").getNumber());
        ds.setString("EGN_STR", eiginStr);
      }
      else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        if (value.isNull() || value.getString().length() <= 0) {
          ds.setAssignedNull("BLK_SPEC_ID");

          // SAT_ID is cleared only when it holds the bulk marker, so clearing BLK_SPEC_NUM leaves
          // a real assortment link in place.
          if (ds.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            ds.setAssignedNull("SAT_ID");
          }
        }
        else {
          // Use the spec picked in the dialog, else look the product up by number
          if (specRecord == null) {
            VariantHolder vh1 = new VariantHolder();
            VariantHolder vh2 = new VariantHolder();

            vh1.value = new TransientRecordSet();

            try {
              // The lookup key is class code, color code, "#" plus the typed spec number, and
              // edition. A false result carries its message in vh2 and is rethrown as a
              // DataSetException.
              if (!ProductHelper.getByNumber(
                  new Object[]{
                  ds.getString("PROD_CLS_CODE"),
                  ds.getString("COLOR_CODE"),
                  "#" + value.getString(),
                  ds.getString("EDITION")},
                  false, null, vh1, vh2)) {
                throw new Exception((String) vh2.value);
              }

              specRecord = ((RecordSet) vh1.value).getRecord(0);
            }
            catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }
          BigDecimal specId = specRecord.getField("SPEC_ID").getNumber();

          specRecord = null;

          ds.setAssignedNull("SAT_NUM");
          ds.setAssignedNull("BLK_SPEC_ID");

          // A bulk spec row holds one unit of a single spec. Spec id 45 gives EGN_STR "45=1", and
          // SAT_ID is set to Global.UNKNOWN_ID to mark the row as bulk rather than an assortment.
          String eiginStr = specId + "=1";

          SpecHelper.fillInEigenString(eiginStr, ds, "QTY", true);

          ds.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          ds.setString("EGN_STR", eiginStr);
          ds.setBigDecimal("BLK_SPEC_ID", specId);
        }
      }
      else if (column.getColumnName().startsWith("QTY$")) {
        // Once a row is tied to an assortment, a QTY$ value that differs from the stored one, or
        // changes nullness, breaks that tie. SAT_ID and SAT_NUM are then cleared, and BLK_SPEC_NUM
        // is cleared too when a bulk spec id is set.
        if (!ds.isNull("SAT_ID")) {
          if (value.getBigDecimal().compareTo(ds.getBigDecimal(column.
              getColumnName())) != 0 ||
              value.isNull() !=
              ds.isNull(column.getColumnName())) {
            ds.setAssignedNull("SAT_ID");
            ds.setAssignedNull("SAT_NUM");

            if (!ds.isNull("BLK_SPEC_ID")) {
              ds.setAssignedNull("BLK_SPEC_NUM");
            }
          }
        }
      }
      else if (column.getColumnName().equals("BOX")) {
        // BOX may not be negative unless allowNegativeQty is set; zero and null are accepted.
        if (!value.isNull() && !allowNegativeQty) {
          if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
            throw new DataSetException(MessageFormat.format(
                DataModel.getDefault().getSentence(
                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                DataModel.getDefault().getCaption("TFN_BXI.BOX"), 0));
          }
        }
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet ds, ReadWriteRow row) {
      batchDataSet.getKeysValidateListener().validate(ds, row);
    }
  }

}
