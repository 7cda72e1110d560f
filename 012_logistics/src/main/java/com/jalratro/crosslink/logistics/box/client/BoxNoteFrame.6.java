package com.jalratro.crosslink.logistics.box.client;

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
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * 箱单
 */
public class BoxNoteFrame extends MasterDetailFrame {

  private Record bxiRecord = null;

  private Record inputRecord = null;

  private Record classRecord = null;

  private Record editRecord = null;

  /**
   * 是否有正在调整中的数据
   */
  private boolean adjusting = false;

  private String columnFormula;

  private ConfirmAction confirmAction = new ConfirmAction();
  private AbolishAction abolishAction = new AbolishAction();
  private JdbButton actionButton;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JCheckBox bxiAssisInputCheckBox;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox spreadCheckBox;
  private JCheckBox assisInputCheckBox;
  private JCheckBox assisInfoCheckBox;
  private JdbTextField locNumField;
  private StorageDataSet uidDataSet;
  private TdDataSet detailTdDataSet;
  private TdDataSet auxTdDataSet;
  private JdbTable bxiTable;
  private JPanel panel;

  private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = new Variant(Variant.STRING);

      RecordSet recordSet;
      if (dataSet.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(BoxNoteFrame.this, null, false, false);
      } else {
        recordSet = ColorInProductSelectDialog.select(BoxNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }

      // A null return means the dialog was cancelled and the cell keeps its value. The chosen
      // record stays in classRecord so the COLOR_ID validator can use it without another lookup.
      if (recordSet != null) {
        classRecord = recordSet.getRecord(0);
        result.setString(classRecord.getField("COLOR_CODE").getString());
        return result;
      }

      return null;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      if (adjusting) { // 不处理调整中的情况
        return;
      }
      // The color is only validated when neither inputRecord nor bxiRecord is set, meaning no
      // panel or class-code lookup has already filled the row. classRecord may already hold the
      // row picked in the color dialog; otherwise it is fetched from PROD_CLS_ID and the new
      // COLOR_ID.
      if (inputRecord == null && bxiRecord == null && !newValue.isNull()) {
        if (classRecord == null) {
          // The lookup needs a product class, so without one the class code is reported as the
          // required column.
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          }
          VariantHolder classRSVH = new VariantHolder();
          VariantHolder msgVH = new VariantHolder();
          if (!ProductColorHelper.get(new Object[] { dataSet.getBigDecimal("PROD_CLS_ID"), newValue.getBigDecimal() }, classRSVH, msgVH)) {
            throw new RuntimeException((String) msgVH.value);
          }
          classRecord = ((RecordSet) classRSVH.value).getRecord(0);
        }
        // classRecord is cleared in finally whether or not the copy succeeds, so a stale selection
        // never feeds the next validation.
        try {
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID", classRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE", classRecord.getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME", classRecord.getField("PROD_NAME").getString());
            dataSet.setString("UID_ADOPTED", classRecord.getField("UID_ADOPTED").getString());
            dataSet.setString("SPEC_GRP_ID", classRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT", classRecord.getField("QTY_DIGIT").getNumber());
          }

          // The edition is filled in only when the class is single-edition, carries an edition and
          // that edition differs from the row's current value.
          String edition = null;
          if (!BoolStr.getBoolean(classRecord.getField("MULTI_EDITION").getString()) && !classRecord.getField("EDITION").isNull()
              && !classRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION"))) {
            edition = classRecord.getField("EDITION").getString();
          }
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          classRecord = null;
        }
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      if (adjusting)
        return;

      // Skipped when inputRecord is set or a color selection (classRecord) is pending, since those
      // paths fill the class columns themselves.
      if (inputRecord == null && classRecord == null) {
        String newCode = newValue.getString();
        // An empty code clears every column derived from the class, including the extended
        // columns, the color and the edition.
        if (newCode.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("UID_ADOPTED");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          dataSet.setAssignedNull("QTY_DIGIT");

          DocProductClassColumnsExtender.clearExtendedColumnValues(columnFormula, (StorageDataSet) dataSet);

          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("EDITION");
        } else {
          // A class record left in bxiRecord for this same code is reused. Otherwise the class is
          // looked up and the entered value is replaced with the canonical code from the result.
          if (bxiRecord == null || !bxiRecord.getField("PROD_CLS_CODE").getString().equals(newCode)) {
            VariantHolder classRSVH = new VariantHolder();
            // The holder is passed in with a two-slot array whose first slot is a fresh record
            // set, and the result is read back as RecordSet[] slot 0.
            TransientRecordSet colorAndeditionRS[] = new TransientRecordSet[2];
            colorAndeditionRS[0] = new TransientRecordSet();
            classRSVH.value = colorAndeditionRS;
            VariantHolder msgVH = new VariantHolder();
            if (!ProductClassHelper.get(newCode, true, BoxNoteFrame.this, classRSVH, msgVH)) {
              throw new Exception((String) msgVH.value);
            }
            bxiRecord = ((RecordSet[]) classRSVH.value)[0].getRecord(0);
            newValue.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
          }
          try {
            dataSet.setBigDecimal("PROD_CLS_ID", bxiRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_NAME", bxiRecord.getField("PROD_NAME").getString());
            dataSet.setString("UID_ADOPTED", bxiRecord.getField("UID_ADOPTED").getString());
            dataSet.setString("SPEC_GRP_ID", bxiRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT", bxiRecord.getField("QTY_DIGIT").getNumber());

            DocProductClassColumnsExtender.fillInExtendedColumnValues(columnFormula, (StorageDataSet) dataSet, bxiRecord);

            BigDecimal colorId = null;
            // A color or edition is set only when the class is single-color or single-edition and
            // has a value. With several choices the user picks, and the existing value is left as
            // it is.
            if (!BoolStr.getBoolean(bxiRecord.getField("MULTI_COLOR").getString()) && !bxiRecord.getField("COLOR_ID").isNull()) {
              colorId = bxiRecord.getField("COLOR_ID").getNumber();
            }
            String edition = null;
            if (!BoolStr.getBoolean(bxiRecord.getField("MULTI_EDITION").getString()) && !bxiRecord.getField("EDITION").isNull()) {
              edition = bxiRecord.getField("EDITION").getString();
            }
            if (colorId != null) {
              dataSet.setBigDecimal("COLOR_ID", colorId);
            }
            if (edition != null) {
              dataSet.setString("EDITION", edition);
            }
          } finally {
            bxiRecord = null;
          }
        }
      }
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      // Without a product class there is nothing to list editions for, so the edit is declined.
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      }

      RecordSet recordSet = EditionInProductSelectDialog.select(BoxNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (recordSet != null) {
        editRecord = recordSet.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result.setString(editRecord.getField("EDITION").getString());
        return result;
      }
      return null;
    }
  }

  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

    @Override
    public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
      // Key validation for the box-item rows is the same as for the detail rows.
      detailTdDataSet.getKeysValidateListener().validate(tdDataSet, row);
    }
  }

  private class BxiTdDataSetLoadRowListener implements LoadRowListener {

    @Override
    public void loadRow(int rowIndex, ReadWriteRow loadedRow) {
      // A color that cannot be resolved leaves COLOR_CODE unset instead of failing the row load.
      try {
        loadedRow.setString("COLOR_CODE", ColorHelper.getByColorId(loadedRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception e) {
      }

      // Spreads the eigen string into the per-spec QTY columns of the loaded row.
      SpecHelper.fillInEigenString(loadedRow.getString("EGN_STR"), loadedRow, "QTY", true);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      // 交给明细数据集的同名列处理
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Rounds the quantity half-up to the product's QTY_DIGIT decimal places. For example, with
        // QTY_DIGIT 2, 1.235 becomes 1.24. This assumes QTY_DIGIT is already set on the row.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiTdDataSetEditListener extends EditAdapter {

    @Override
    public void inserted(DataSet dataSet) {
      showDetailStatus();
    }
  }

  private class DetailDataSetEditListener extends EditAdapter {

    @Override
    public void deleting(DataSet dataSet) {
      // Does nothing while another adjustment is running or while the detail data set is still
      // loading, so loaded or cascaded rows never trigger the cleanup.
      if (adjusting || (Boolean) detailLoadings.get(detailDataSet)) {
        return;
      }
      try {
        adjusting = true;

        DataRow locateRow = new DataRow(uidDataSet, "PROD_ID");
        locateRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
        // Removes every uidDataSet row for the deleted detail line's PROD_ID, looping because
        // locate finds one match at a time. The adjusting flag is set first so the listeners that
        // react to these deletions return early.
        while (uidDataSet.locate(locateRow, 32)) {
          uidDataSet.deleteRow();
        }
      } finally {
        adjusting = false;
      }
    }
  }

  /**
   * 详细数据集导航事件监听器类
   */
  private class DetailDataSetNavigationListener implements NavigationListener {

    @Override
    public void navigated(NavigationEvent event) {
      // Sends the PSS event on navigation only when the spread view is off.
      if (!spreadCheckBox.isSelected()) {
        sendPssEvent();
      }
      // The detail status is shown only for documents with UID_ENABLED.
      if (BoolStr.getBoolean(masterDataSet.getString("UID_ENABLED"))) {
        showDetailStatus();
      }
    }
  }

  private class BxiDeleteAction extends AbstractAction {

    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (bxiTable.getSelectedRowCount() > 1) {
        // The selected view rows are first turned into internal row ids, because deleting rows one
        // by one would shift the view indexes of the rows that follow.
        int[] rows = bxiTable.getSelectedRows();
        long[] internalRows = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          auxTdDataSet.goToRow(rows[i]);
          internalRows[i] = auxTdDataSet.getInternalRow();
        }
        for (long internalRow : internalRows) {
          auxTdDataSet.goToInternalRow(internalRow);
          auxTdDataSet.deleteRow();
        }
      } else {
        auxTdDataSet.deleteRow();
      }
    }
  }

  private class BxiNewAction extends AbstractAction {

    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        auxTdDataSet.insertRow(false);
      } catch (DataSetException dsex) {
        // Dispatches the error to registered DataSet exception listeners when there are any, and
        // rethrows it otherwise.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(auxTdDataSet, bxiTable, dsex));
        } else // No registered listeners
          throw dsex;
      }
    }
  }

  private class BxiAssisInputCheckItemListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
      // The unit scope is refreshed only when the panel becomes visible.
      if (productBxiInputPanel.isVisible()) {
        updateUnitScope();
      }
    }
  }

  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (column.getColumnName().equals("SAT_NUM")) {
        // A changed SAT number first drops the old SAT_ID. An empty number leaves the row with no
        // SAT, and otherwise the matching spec quantities, eigen string and id are filled in.
        dataSet.setAssignedNull("SAT_ID");
        final String satNum = newValue.getString();
        if (satNum.length() == 0) {
          return;
        }

        Record record = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), satNum);
        String egnStr = record.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
        dataSet.setBigDecimal("SAT_ID", record.getField("SAT_ID").getNumber());
        dataSet.setString("EGN_STR", egnStr);
      } else if (column.getColumnName().startsWith("QTY$") && !dataSet.isNull("SAT_ID")) {
        if (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0 || newValue.isNull() != dataSet.isNull(column.getColumnName())) {
          dataSet.setAssignedNull("SAT_ID");
          dataSet.setAssignedNull("SAT_NUM");
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {

    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      auxTdDataSet.deleteAllRows();
    }
  }

  private class AbolishAction extends AbstractAction {

    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Asks for confirmation first; any answer other than yes (0) cancels the abolish.
      if (JOptionPane.showConfirmDialog(BoxNoteFrame.this, MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("BXN")),
          BoxNoteFrame.this.getTitle(), 0, 3) != 0) {
        return;
      }

      runAction(abolishAction);
    }
  }

  private class ConfirmAction extends AbstractAction {

    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  private class DetailAssisInfoCheckItemListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
      // The info panel is refreshed with both the unit scope and a PSS event as soon as it is
      // shown.
      if (pssInfoPanel.isVisible()) {
        updateUnitScope();
        sendPssEvent();
      }
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(assisInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        updateUnitScope();
      }
    }
  }

}
