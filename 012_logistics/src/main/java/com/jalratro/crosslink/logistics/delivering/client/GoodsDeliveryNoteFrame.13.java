package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.box.client.DeliverBoxUpFrame;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class GoodsDeliveryNoteFrame
    extends MasterDetailFrame {

  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      GoodsDeliveryNoteFrame.class.getPackage().getName() + ".Res");

  private JCheckBox businessOptionBox1;
  private JLabel infoLabel;
  private JdbTable bxiTable;
  private ProductInputPanel productInputPanel;
  private JCheckBox detailAssistInfoCheckBox;
  private PssInfoPanel pssInfoPanel;
  private StorageDataSet bxiDetailDataSet;
  private StorageDataSet uidDataSet;
  private TdDataSet bxiDataSet;
  private TdDataSet detailTdDataSet;
  private Record productRecord = null;
  private Record currentBxiRecord = null;
  private Record colorRecord = null;
  private Record editionRecord = null;
  private Record blkSpecRecord = null;
  private boolean deleteSuppressed = false;
  private boolean allowNegativeBox = false;
  private String cachedKey = null;

  private ConfirmAction confirmAction = new ConfirmAction();

  private DeliverAction deliverAction = new DeliverAction();

  private class DetailDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {

    public void changed(DataSet set, Column column, Variant oldValue) {
      recalcPrices(column);
    }
  }

  private class DeliverAction extends AbstractAction {

    DeliverAction() {
      super(DataModel.getDefault().getCaption("DELIVER"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      runAction(deliverAction);
    }
  }

  private class ConfirmAction extends AbstractAction {

    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      runAction(confirmAction);
    }
  }

  private class DeliverScanAction extends AbstractAction {

    DeliverScanAction() {
      super(resourceBundle.getString("DELIVER_SCAN"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      DeliverBoxUpFrame deliverBoxUpFrame = new DeliverBoxUpFrame();
      Workbench.workArea.add(deliverBoxUpFrame);
      // The box-up frame receives the note by document type GDN and the current note number.
      deliverBoxUpFrame.open("DOC_TYPE=" + "GDN" + ";" +
                             "DOC_NUM=" +
                             masterDataSet.getString("GDN_NUM"));
    }
  }

  private class DeliverCkrAction extends AbstractAction {

    DeliverCkrAction() {
      super(resourceBundle.getString("DELIVER_CHECKING_REPORT"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      CheckingReportFrame checkingReportFrame = new CheckingReportFrame();
      Workbench.workArea.add(checkingReportFrame);
      // The checking report is opened for the current note's unit, number and progress.
      checkingReportFrame.register("DOC_TYPE=" + "GDN" + ";" +
                                   "UNIT_ID=" +
                                   masterDataSet.getBigDecimal("UNIT_ID").toString() + ";" +
                                   "DOC_NUM=" +
                                   masterDataSet.getString("GDN_NUM") + ";" +
                                   "PROGRESS=" +
                                   masterDataSet.getString("PROGRESS"));
    }
  }

  private class BxiTdDataSetColumnChangeListener
      extends com.borland.dx.dataset.ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value) {
      // While the detail delete listener is removing rows, column validation is skipped so the
      // cascade does not rewrite set or spec fields.
      if (deleteSuppressed) {
        return;
      }
      if (column.getColumnName().equals("SAT_NUM")) {
        // The old set id is dropped before the new number is resolved, so an empty SAT_NUM leaves
        // the row with no set.
        dataSet.setAssignedNull("SAT_ID");
        if (value.getString().length() == 0) {
          return;
        }
        // A set and a blank spec are exclusive; picking a set clears the blank-spec number.
        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }
        Record satRecord = SatHelper.getBySatNumber(dataSet.getString(
            "SPEC_GRP_ID"), value.getString());
        String eigens = satRecord.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(eigens, dataSet, "QTY", true);
        dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
        dataSet.setString("EGN_STR", eigens);
      }
      else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        if (value.isNull() || value.getString().length() == 0) {
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // SAT_ID is cleared only when it holds the blank-spec marker; a real set id is kept.
          if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) ==
              0) {
            dataSet.setAssignedNull("SAT_ID");
          }
        }
        else {
          if (blkSpecRecord == null) {
            VariantHolder vh = new VariantHolder();
            vh.value = new TransientRecordSet();
            VariantHolder cause = new VariantHolder();
            try {
              // A blank-spec number is looked up as a product number whose spec part is "#" plus
              // the typed value; a record already picked in a dialog skips this lookup.
              if (!ProductHelper.getByNumber(new Object[] {dataSet.getString("PROD_CLS_CODE"), dataSet.getString("COLOR_CODE"), "#" + value.getString(), dataSet.getString("EDITION")}, false, null, vh, cause)) {
                throw new Exception( (String) cause.value);
              }
              blkSpecRecord = ( (RecordSet) vh.value).getRecord(0);
            }
            catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }
          BigDecimal specId = blkSpecRecord.getField("SPEC_ID").getNumber();
          // The cached record is consumed here so the next edit of BLK_SPEC_NUM performs a fresh
          // lookup.
          blkSpecRecord = null;
          // Choosing a blank spec replaces any set: SAT_NUM is cleared first, and BLK_SPEC_ID is
          // cleared before the quantities are refilled so stale values do not survive.
          dataSet.setAssignedNull("SAT_NUM");
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // The eigen string gives the whole quantity to one spec, e.g. spec id 42 becomes "42=1".
          String egns = specId + "=1";
          SpecHelper.fillInEigenString(egns, dataSet, "QTY", true);
          // UNKNOWN_ID in SAT_ID marks the row as a blank-spec row; the load listener and the
          // empty-value branch both rely on this marker.
          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR", egns);
          dataSet.setBigDecimal("BLK_SPEC_ID", specId);
        }
      }
      else if (column.getColumnName().startsWith("QTY$")) {
        // Editing any size quantity by hand breaks the set's fixed ratios, so the set and any
        // blank spec are detached when the value really changes.
        if (!dataSet.isNull("SAT_ID")) {
          if (value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.
              getColumnName())) != 0 ||
              value.isNull() != dataSet.isNull(column.getColumnName())) {
            dataSet.setAssignedNull("SAT_ID");
            dataSet.setAssignedNull("SAT_NUM");
            if (!dataSet.isNull("BLK_SPEC_ID")) {
              dataSet.setAssignedNull("BLK_SPEC_NUM");
            }
          }
        }
      }
      else if (column.getColumnName().equals("BOX")) {
        // Negative box counts are refused unless allowNegativeBox is set; a null value is allowed.
        if (value.isNull() == false &&
            allowNegativeBox == false &&
            value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("STB_BXI.BOX"),
              0));
        }
      }
    }
  }

  private class BxiTdDataSetLoadRowListener
      implements com.borland.dx.dataset.LoadRowListener {

    /**
     * Runs for each loaded row to fill display-only fields that are not stored, and to rebuild the
     * size quantity columns from EGN_STR.
     */
    public void loadRow(int phyRowNum, ReadWriteRow readWriteRow) {
      // Update COLOR_CODE
      try {
        // A failed colour lookup is ignored so one bad colour id does not stop the load;
        // COLOR_CODE is then left as loaded.
        readWriteRow.setString("COLOR_CODE",
                               ColorHelper.getByColorId(readWriteRow.
            getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      }
      catch (Exception e) {
      }
      // Update BLK_SPEC_ID
      String eigens = readWriteRow.getString("EGN_STR");
      SpecHelper.fillInEigenString(eigens, readWriteRow, "QTY", true);
      // For a blank-spec row the eigen string holds a single "specId=qty" pair, so the part before
      // "=" is the spec id.
      if (readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal specId = new BigDecimal(eigens.split("=")[0]);
        readWriteRow.setBigDecimal("BLK_SPEC_ID", specId);
        readWriteRow.setString("BLK_SPEC_NUM",
                               SpecHelper.getBySpecId(specId).getField("SPEC_NUM").
                               getString());
      }
      else {
        readWriteRow.setAssignedNull("BLK_SPEC_ID");
        readWriteRow.setAssignedNull("BLK_SPEC_NUM");
      }
      // Reset BXI details
      bxiDetailDataSet.enableDataSetEvents(false);
      try {
        bxiDetailDataSet.reset();
      }
      finally {
        bxiDetailDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetStoreListener
      implements com.borland.dx.dataset.StoreListener {

    public void dataStored(StoreEvent ev) {
      // Reset BXI details
      bxiDetailDataSet.enableDataSetEvents(false);
      try {
        bxiDetailDataSet.reset();
      }
      finally {
        bxiDetailDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener
      implements com.borland.dx.dataset.TdKeysValidateListener {

    public void validate(TdDataSet tdDataSet, ReadWriteRow readWriteRow) {
      // Key validation is delegated to the detail dataset's listener so both datasets apply the
      // same key rules.
      detailTdDataSet.getKeysValidateListener().validate(tdDataSet, readWriteRow);
    }
  }

  private class DetailDataSetColorIdColumnChangeListener
      extends com.borland.dx.dataset.ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        com.jalratro.econnect.session.RemoteException {
      // Skipped when the row is being filled from a chosen product or box line, or when the colour
      // is cleared.
      if (productRecord != null || currentBxiRecord != null ||
          newValue.isNull()) {
        return;
      }
      // Get or validate color
      if (colorRecord == null) {
        // A colour can only be resolved within a product, so the product code is required first.
        if (dataSet.isNull("PROD_CLS_ID")) {
          throw new com.jalratro.workbench.clientdataset.
              ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
        }
        VariantHolder vh = new VariantHolder();
        VariantHolder cause = new VariantHolder();
        if (!ProductColorHelper.get(new Object[] {dataSet.getBigDecimal(
                                        "PROD_CLS_ID"), newValue.
                                    getBigDecimal()}, vh, cause)) {
          throw new RuntimeException( (String) cause.value);
        }
        colorRecord = ( (RecordSet) vh.value).getRecord(0);
      }
      try {
        // Product fields are filled from the colour record only when the row has no product yet;
        // an existing product is not overwritten.
        if (dataSet.isNull("PROD_CLS_ID")) {
          dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
          dataSet.setString("UID_ADOPTED", colorRecord.getField("UID_ADOPTED").getString());
          dataSet.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
        }
        // A single-edition colour forces its edition onto the row
        String edition =
            BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").
                               getString()) ||
            colorRecord.getField("EDITION").isNull() ||
            colorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION")) ?
            null :
            colorRecord.getField("EDITION").getString();
        if (edition != null) {
          dataSet.setString("EDITION", edition);
        }
      }
      finally {
        // Cleared in finally so a stale dialog choice never applies to a later edit, even when
        // filling fails.
        colorRecord = null;
      }
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = null;
      if (dataSet.isNull("PROD_CLS_ID")) {
        // Without a product, the dialog lists colours across products; with one, only that
        // product's colours are offered.
        rs = ProductColorSelectDialog.select(GoodsDeliveryNoteFrame.this, null, false, false);
      }
      else {
        rs = ColorInProductSelectDialog.select(GoodsDeliveryNoteFrame.this,
            dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }
      if (rs != null) {
        colorRecord = rs.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(colorRecord.getField("COLOR_CODE").getString());
        return newValue;
      }
      else {
        return null;
      }
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // An edition can only be chosen within a known product, so the editor does nothing until a
      // product is set.
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      }
      RecordSet rs = EditionInProductSelectDialog.select(
          GoodsDeliveryNoteFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (rs != null) {
        editionRecord = rs.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(editionRecord.getField("EDITION").getString());
        return newValue;
      }
      else {
        return null;
      }
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener
      extends com.borland.dx.dataset.ColumnChangeAdapter {

    /**
     * Prices are recalculated before amounts because the amounts use the prices just derived.
     */
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalcPrices(column);
      recalculateAmounts(column);
    }
  }

  private class DetailDataSetMkUnitPriceColumnChangeListener
      extends com.borland.dx.dataset.ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalculateAmounts(column);
    }
  }

  private class CheckingReportListAction
      extends AbstractAction {

    CheckingReportListAction() {
      super(MessageFormat.format(DataModel.getDefault().
                                 getCaption("LIST_OF"),
                                 DataModel.getDefault().
                                 getCaption("CKR")),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      // With no rows selected, the current master row is used alone.
      int[] rows = listTable.getSelectedRows();
      if (rows.length == 0) {
        rows = new int[] {masterDataSet.getRow()};
      }
      // The current row is saved so the selection loop can move the cursor and restore it
      // afterwards.
      long oldInternalRow = masterDataSet.getInternalRow();

      ConditionTree tree = new ConditionTree();
      // Each selected note adds one AND group of UNIT_ID and number, and the groups are ORed so
      // the report covers all chosen notes.
      tree.setRoot(new ConditionJointNode("OR"));
      // masterLoading and disabled events keep the cursor moves from triggering detail reloads.
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      String firstGdnNum = null;
      try {
        for (int i = 0; i < rows.length; i++) {
          masterDataSet.goToRow(rows[i]);
          ConditionJointNode jnAnd = new ConditionJointNode("AND");
          tree.addChildLast(tree.getRoot(), jnAnd);
          ConditionLeafNode ln = new ConditionLeafNode("UNIT_ID", 1, "=");
          ln.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
          tree.addChildLast(jnAnd, ln);
          ln = new ConditionLeafNode("GDN_NUM", 22, "=");
          ln.setString(masterDataSet.getString("STB_NUM"));
          tree.addChildLast(jnAnd, ln);
          // Only the first selected note's number is passed as the default for the report.
          if (firstGdnNum == null) {
            firstGdnNum = masterDataSet.getString("STB_NUM");
          }
        }
      }
      finally {
        masterDataSet.goToInternalRow(oldInternalRow);
        masterDataSet.enableDataSetEvents(true);
        masterLoading = false;
      }
      HashMap explicitValues = new HashMap();
      explicitValues.put("GDN_NUM", firstGdnNum);
      DocHelper.show(GoodsDeliveryNoteFrame.this, "CKR",
                     explicitValues, tree);
    }
  }

  private class BxiNewAction
      extends AbstractAction {

    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (Beans.isDesignTime() == false) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent evt) {
      try {
        // Insert failures go to the registered exception listeners with the box table as context;
        // if none exist, the exception is rethrown.
        bxiDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(bxiDataSet, bxiTable, ex));
          return;
        }
        throw ex;
      }
    }
  }

  private class DetailDataSetEditListener
      extends com.borland.dx.dataset.EditAdapter {

    /**
     * Deleting a detail row also removes every UID row for the same product.
     */
    public void deleting(DataSet dataSet) {
      if (deleteSuppressed) {
        return;
      }
      else if ( (Boolean) detailLoadings.get(detailDataSet)) {
        return;
      }
      try {
        // The flag is raised before the cascade so the nested deletes do not re-enter this
        // listener; finally always lowers it.
        deleteSuppressed = true;
        com.borland.dx.dataset.DataRow distrib = new com.borland.dx.dataset.
            DataRow(uidDataSet, "PROD_ID");
        distrib.
            setBigDecimal("PROD_ID",
                          dataSet.getBigDecimal("PROD_ID"));
        // locate is repeated until no match remains, since each deleteRow removes only one
        // matching row.
        while (uidDataSet.locate(distrib, 32)) {
          uidDataSet.deleteRow();
        }
      }
      finally {
        deleteSuppressed = false;
      }
    }
  }

  private class DetailAssisInfoCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      // The panel is refreshed only when it becomes visible; hiding it does no work.
      pssInfoPanel.setVisible(detailAssistInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        refreshAssistPanels();
        notifyPssInfo();
      }
    }
  }
  private class DetailAssisInputCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      productInputPanel.setVisible(businessOptionBox1.isSelected());
      if (productInputPanel.isVisible())
        refreshAssistPanels();
    }
  }

}
