package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StocktakeListFrame extends MasterDetailFrame {
  // Field Declaration
  private JdbTextField searchField;
  private JdbTextField sttNumField;
  private JdbButton warehNumButton;

  private JdbTextField warehNumField;
  private JdbTextField locAdoptedField;

  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;

  private JdbTextField stkrNumField;

  private JLabel hintLabel;
  private JPanel boxRightPanel;

  private JdbTable uidTable;

  private StorageDataSet boxDataSet;
  private TdDataSet bxiDataSet;
  private StorageDataSet uidDataSet;

  private ProductBxiInputPanel bxiInputPanel;

  // Guards against re-entering the detail sync while a UID row is being deleted
  private boolean detailSyncing = false;

  private Record productRecord = null;

  private Record warehRecord = null;

  private Record stocktakeRecord = null;

  private Record stkrRecord = null;

  private RedoAction redoAction = new RedoAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private PostAction postAction = new PostAction();

  private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

    public void validate(final TdDataSet dataSet, final ReadWriteRow readWriteRow) {
      // A product is resolved only when both class code and spec number are present. Otherwise
      // PROD_CODE is assigned null so a stale code does not remain.
      if (readWriteRow.getString("PROD_CLS_CODE").length() != 0 && readWriteRow.getString("SPEC_NUM").length() != 0) {
        VariantHolder prodVh = new VariantHolder();
        prodVh.value = new TransientRecordSet();

        VariantHolder emVh = new VariantHolder();

        try {
          if (!ProductHelper.getByNumber(new Object[] { readWriteRow.getString("PROD_CLS_CODE"), readWriteRow.getString("COLOR_CODE"),
              "#" + readWriteRow.getString("SPEC_NUM"), readWriteRow.getString("EDITION") }, false, null, prodVh, emVh))
            throw new Exception((String) emVh.value);

          // Only the first matching product is used.
          productRecord = ((RecordSet) prodVh.value).getRecord(0);

          dataSet.getDataSet().setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
        } catch (Exception ee) {
          throw new DataSetException(ee.getMessage());
        }
      } else {
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
    }
  }

  private class UidDataSetEditListener extends EditAdapter {

    @Override
    public void deleting(final DataSet dataSet) {
      // Skip the sync while detail rows are loading or another sync is running; otherwise clearing
      // or reloading UIDs would also decrement the detail lines.
      if (!(detailSyncing || (Boolean) detailLoadings.get(uidDataSet)))
        try {
          // Set before touching detailDataSet and cleared in finally, so a deletion that cascades
          // back here does not adjust quantities twice.
          detailSyncing = true;

          DataRow lineNumRow = new DataRow(detailDataSet, "LINE_NUM");

          lineNumRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("LINE_NUM"));

          // Find the detail line that matches the UID being deleted. The current detail row is
          // tested first so locate() runs only when the cursor sits elsewhere; either way the
          // match becomes the current row.
          if (detailDataSet.getRowCount() > 0 && (detailDataSet.getBigDecimal("LINE_NUM").compareTo(
              dataSet.getBigDecimal("LINE_NUM")) == 0 || detailDataSet.locate(lineNumRow, Locate.FIRST)))
            if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ONE) == 0)
              detailDataSet.deleteRow();
            else detailDataSet.setBigDecimal("QTY", detailDataSet.getBigDecimal("QTY").subtract(BigDecimal.ONE));
        } finally {
          detailSyncing = false;
        }
    }
  }

  private class MasterDataSetStkFormColumnChangeListener extends ColumnChangeAdapter {

    public void changed(final DataSet dataSet, Column column, Variant variant) {
      String stkForm = variant.getString();

      // Switching stock form drops the detail sets that do not belong to it. Bulk keeps only
      // detailDataSet, assorted keeps only bxiDataSet, and the boxed forms keep only boxDataSet.
      // UIDs are always cleared.
      if (stkForm.equals(StockForm.BULK)) {
        boxDataSet.deleteAllRows();
        bxiDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
      } else if (stkForm.equals(StockForm.ASSORTED)) {
        boxDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
      } else if (stkForm.equals(StockForm.BULK_BOXED) || stkForm.equals(StockForm.ASSORTED_BOXED)) {
        bxiDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
      }

      showRowStatus();
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {

    public void inserted(final DataSet dataSet) {
      // A new master row starts owned by the current session's owner unit. A non-empty STT_NUM
      // from externalOptions is prefilled.
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

      if (externalOptions != null) {
        String sttNum = (String) externalOptions.get("STT_NUM");

        if (sttNum != null && sttNum.length() > 0) dataSet.setString("STT_NUM", sttNum);
      }
    }
  }

  private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(final DataSet dataSet, Column column, Variant variant) throws Exception {
      if (variant.getString().length() == 0) {
        // An empty number is stored as null, and the dependent id and name are cleared with it.
        variant.setNull(1);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
      } else {
        VariantHolder vh = new VariantHolder();
        vh.value = new TransientRecordSet();

        VariantHolder emVh = new VariantHolder();

        // warehRecord is already filled when the picker dialog chose this number, so the lookup is
        // skipped. It is cleared at the end so a later typed value is looked up again.
        if (warehRecord == null || !warehRecord.getField("UNIT_NUM").getString().equals(variant.getString()))
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), variant.toString(), "WH", true, StocktakeListFrame.this, vh,
                emVh)) throw new Exception((String) emVh.value);

            warehRecord = ((RecordSet) vh.value).getRecord(0);

            // The field is rewritten with the canonical number from the found record.
            variant.setString(warehRecord.getField("UNIT_NUM").getString());
          } catch (Exception ee) {
            throw new DataAwareException(1004, ee.getMessage(), column, warehNumField);
          }

        // LOC_ADOPTED comes from a second, remote Warehouse lookup keyed by the unit id. A failure
        // there points the error at locAdoptedField.
        Warehouse warehouse = (Warehouse) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);

        try {
          if (!warehouse.get(warehRecord.getField("UNIT_ID").getNumber(), vh, emVh))
            throw new Exception((String) emVh.value);

          dataSet.setString("LOC_ADOPTED", ((RecordSet) vh.value).getRecord(0).getField("LOC_ADOPTED").getString());
        } catch (Exception ee) {
          throw new DataAwareException(1004, ee.getMessage(), column, locAdoptedField);
        }

        dataSet.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());

        warehRecord = null;

        // The input panels are re-scoped to the new warehouse only after WAREH_ID is set.
        productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        bxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
      }
    }

    public void changed(final DataSet dataSet, final Column column, final Variant variant) {
      // Input panels are refreshed only when one of them is visible.
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) refreshInputPanels();

      showRowStatus();
    }
  }

  private class MasterDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(final DataSet dataSet, Column column) {
      RecordSet unitRs = SysOwnerUnitSelectDialog.select(StocktakeListFrame.this, dataSet.getBigDecimal("UNIT_ID"), "WH", null,
          false, true, "STOCKTAKE_LIST_ADD");

      if (unitRs != null) {
        warehRecord = unitRs.getRecord(0);

        Variant newVta = new Variant(Variant.STRING);
        newVta.setString(warehRecord.getField("UNIT_NUM").getString());
        return newVta;
      }
      return null;
    }
  }

  private class MasterDataSetStkrNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(final DataSet dataSet, Column column, Variant variant) throws Exception {
      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("STKR_ID");
        dataSet.setAssignedNull("STKR_NAME");
      } else {
        // As with the warehouse, a record chosen in the dialog skips the lookup. The field is
        // reset to null after use.
        if (stkrRecord == null || !stkrRecord.getField("PRSNL_NUM").getString().equals(variant.getString())) {
          VariantHolder vh = new VariantHolder();
          vh.value = new TransientRecordSet();

          VariantHolder emVh = new VariantHolder();

          try {
            if (!SysPersonnelHelper.get(dataSet.getBigDecimal("UNIT_ID"), variant.toString(), "EM", true, StocktakeListFrame.this,
                vh, emVh)) throw new Exception((String) emVh.value);

            stkrRecord = ((RecordSet) vh.value).getRecord(0);

            variant.setString(stkrRecord.getField("PRSNL_NUM").getString());
          } catch (Exception ee) {
            throw new DataAwareException(1004, ee.getMessage(), column, stkrNumField);
          }
        }

        dataSet.setBigDecimal("STKR_ID", stkrRecord.getField("PRSNL_ID").getNumber());
        dataSet.setString("STKR_NAME", stkrRecord.getField("FULL_NAME").getString());

        stkrRecord = null;
      }
    }
  }

  private class MasterDataSetStkrNumColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(final DataSet dataSet, Column column) {
      RecordSet prsnlRs = SysOwnerPersonnelSelectDialog.select(StocktakeListFrame.this, dataSet.getBigDecimal("UNIT_ID"), "EM",
          null, false, true);

      if (prsnlRs != null) {
        stkrRecord = prsnlRs.getRecord(0);

        Variant newVta = new Variant(Variant.STRING);
        newVta.setString(stkrRecord.getField("PRSNL_NUM").getString());
        return newVta;
      }
      return null;
    }
  }

  private class MasterDataSetSttNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(final DataSet dataSet, Column column, Variant variant) throws Exception {
      if (variant.getString().length() == 0) {
        variant.setNull(1);

        warehNumField.setEditable(true);
        warehNumButton.setEnabled(true);
      } else {
        // The stocktake is reloaded unless the cached record has the same number and STT_PROD_SCP
        // "A"; any other scope forces a fresh load.
        if (stocktakeRecord == null || !stocktakeRecord.getField("STT_NUM").getString().equals(variant.getString())
            || !stocktakeRecord.getField("STT_PROD_SCP").getString().equals("A")) try {
          loadStocktake(dataSet.getBigDecimal("UNIT_ID"), variant.getString());
        } catch (Exception ee) {
          throw new DataAwareException(1004, ee.getMessage(), column, sttNumField);
        }

        try {
          // The stocktake must belong to the chosen warehouse (if any) and still be counting
          if (dataSet.getString("WAREH_NUM").length() > 0 && !stocktakeRecord.getField("WAREH_NUM").getString()
              .equals(dataSet.getString("WAREH_NUM"))
              || !stocktakeRecord.getField("PROGRESS").getString().equals("CN")) throw new Exception(
              MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
                  DataModel.getDefault().getCaption("STT"), variant.getString()));
        } catch (Exception ee) {
          throw new DataAwareException(1004, ee.getMessage(), column, sttNumField);
        }

        // The warehouse is taken from the stocktake and locked, so it cannot diverge from the
        // stocktake. Clearing the stocktake number unlocks it again.
        dataSet.setBigDecimal("WAREH_ID", stocktakeRecord.getField("WAREH_ID").getNumber());
        dataSet.setString("WAREH_NUM", stocktakeRecord.getField("WAREH_NUM").toString());
        dataSet.setString("WAREH_NAME", stocktakeRecord.getField("WAREH_NAME").toString());
        warehNumField.setEditable(false);
        warehNumButton.setEnabled(false);

        stocktakeRecord = null;
      }
    }
  }

  private class MasterDataSetSttNumColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(final DataSet dataSet, Column column) {
      StocktakeFrame stFrame = new StocktakeFrame();

      // filterTree is reused, so it is cleared first. The picker lists only stocktakes of this
      // unit that are counting ("CN") and not cancelled, and of the chosen warehouse when one is
      // set.
      filterTree.clear();

      filterTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode unitidNode = new ConditionLeafNode("UNIT_ID", 1, "=");
      unitidNode.setNumber(dataSet.getBigDecimal("UNIT_ID"));
      filterTree.addChildLast(filterTree.getRoot(), unitidNode);

      if (dataSet.getString("WAREH_NUM").length() > 0) {
        ConditionLeafNode warehnumNode = new ConditionLeafNode("WAREH_NUM", 22, "=");
        warehnumNode.setString(dataSet.getString("WAREH_NUM"));
        filterTree.addChildLast(filterTree.getRoot(), warehnumNode);
      }

      ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS", 22, "=");
      progressNode.setString("CN");
      filterTree.addChildLast(filterTree.getRoot(), progressNode);
      ConditionLeafNode cancNode = new ConditionLeafNode("CANCELLED", 22, "=");
      cancNode.setString("F");
      filterTree.addChildLast(filterTree.getRoot(), cancNode);

      RecordSet stkRs = stFrame.select(StocktakeListFrame.this, filterTree, false);

      if (stkRs != null) {
        Variant newVta = new Variant(Variant.STRING);
        // The choice is cached so the validate step can skip reloading it.
        stocktakeRecord = stkRs.getRecord(0);
        newVta.setString(stocktakeRecord.getField("STT_NUM").getString());

        return newVta;
      }

      return null;
    }
  }

  private class SttNumMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent me) {
      // A double-click opens the stocktake document, only when a master row exists and the number
      // is not blank.
      if (me.getClickCount() >= 2 && masterDataSet.getRowCount() > 0 && sttNumField.getText().trim().length() > 0)
        DocHelper.showByKey(StocktakeListFrame.this, "STT", new Object[] {
            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), sttNumField.getText() });
    }
  }

  private class RedoAction extends AbstractAction {

    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    /**
     * Each action hands itself to runOperation, which tells the operations apart by instance.
     */
    public void actionPerformed(ActionEvent e) {
      runOperation(redoAction);
    }
  }

  private class SuspendAction extends AbstractAction {

    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {

    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(resumeAction);
    }
  }

  private class PostAction extends AbstractAction {

    PostAction() {
      super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(postAction);
    }
  }

  private class UIDDeleteAction extends AbstractAction {

    UIDDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      // No icon is loaded at design time.
      if (!Beans.isDesignTime()) putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/deleteDetail.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (uidTable.getSelectedRowCount() > 1) {
        int[] rows = uidTable.getSelectedRows();

        // Remember internal rows first, since deleting shifts the visible row positions
        long[] lrows = new long[rows.length];

        for (int i = 0; i < rows.length; i++) {
          uidDataSet.goToRow(rows[i]);
          lrows[i] = uidDataSet.getInternalRow();
        }

        for (long lrow : lrows) {
          uidDataSet.goToInternalRow(lrow);
          uidDataSet.deleteRow();
        }
      } else uidDataSet.deleteRow();
    }
  }

  private class UIDClearAction extends AbstractAction {

    UIDClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/clearDetail.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // Each deleted UID goes through UidDataSetEditListener, so the matching detail quantities
      // drop too.
      uidDataSet.deleteAllRows();
    }
  }
}
