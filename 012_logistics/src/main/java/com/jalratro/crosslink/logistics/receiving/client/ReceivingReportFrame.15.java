package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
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
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.sql.Date;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;

public class ReceivingReportFrame
    extends MasterDetailFrame {
/**
   * 产品输入框对象(Assistant模式)。 *
   */
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;

  private JCheckBox spreadCheckBox;
  private JCheckBox detailAssisInputCheckBox;
  private JCheckBox detailAssisInfoCheckBox;
  private JdbLabel infoLabel;

  private TdDataSet classDataSet;
  private StorageDataSet qtyBoxDataSet;
  private StorageDataSet dialogDataSet;
  private StorageDataSet filterDataSet;
  private StorageDataSet assisDataSet;

  private RecordSet cachedRecordSet1 = null;
  private RecordSet bxiRecords = null;
  private RecordSet boxRecords = null;
  private Record prodRecord = null;
  private Record bxiRecord = null;
  private Record editionRecord = null;
  private Record colorRecord = null;

  /**
   * 缓存箱数读入/改写信息。 *
   */
  private RecordSet boxRecordSet3;

  /**
   * 标志是否正在进行数据集随表头行变化的清理工作和筛选。 *
   */
  private boolean clearing = false;

  /**
   * 对应每一个来料明细的小票记录数据集。 *
   */
  private StorageDataSet uidDataSet;

  private boolean acptBoxOverrideAllowed = false;

  /**
   * 文件类别。 *
   */
  private String documentType;

  private ConfirmAction confirmAction = new ConfirmAction();

  /**
   * Opens a color picker limited to the row's product when one is set, else over all product
   * colors; the chosen record is kept so the id change can use it without another lookup.
   */
  private class DetailDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;
      if (dataSet.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(ReceivingReportFrame.this,
            null, false, false);
      }
      else {
        recordSet = ColorInProductSelectDialog.select(
            ReceivingReportFrame.this,
            dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }

      if (null != recordSet) {
        colorRecord = recordSet.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(colorRecord.getField("COLOR_CODE").getString());
        return v;
      }

      return null;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener
    extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        RemoteException {
      // Auto-filling only runs when the value was typed rather than produced by a product or class
      // selection, and only for a non-null color.
      if (null == prodRecord && null == bxiRecord
          && !newValue.isNull()) {
        //补充色号相关信息
        if (null == colorRecord) { //未进行色号选择操作。
          if (dataSet.isNull("PROD_CLS_ID")) { //未选择产品编码
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          }

          VariantHolder vh1 = new VariantHolder();
          VariantHolder vh2 = new VariantHolder();

          // On failure vh2 carries the message, which is rethrown so the new color value is
          // rejected.
          if (!ProductColorHelper.get(
              new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"),
              newValue.getBigDecimal()}, vh1, vh2)) {
            //失败
            throw new RuntimeException( ( (String) vh2.value));
          }

          colorRecord = ( (RecordSet) vh1.value).getRecord(0);
        }

        try {
          if (dataSet.isNull("PROD_CLS_ID")) {
            //填充其他相关信息
            dataSet.setBigDecimal("PROD_CLS_ID",
                                  colorRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE",
                              colorRecord.getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME",
                              colorRecord.getField("PROD_NAME").getString());
            dataSet.setString("UID_ADOPTED",
                              colorRecord.getField("UID_ADOPTED").getString());
            dataSet.setString("SPEC_GRP_ID",
                              colorRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                                  colorRecord.getField("QTY_DIGIT").getNumber());
          }

          String edition;

          // The edition is copied only for a single-edition product that has an edition differing
          // from the row's, so an edition the user already set is kept whenever it matches or the
          // product allows several.
          if (! (BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()))
              && !colorRecord.getField("EDITION").isNull()
              && ! (colorRecord.getField("EDITION").getString().equals(dataSet.
              getString("EDITION")))) { //版次不同
            edition = colorRecord.getField("EDITION").getString();
          }
          else {
            edition = null;
          }

          if (null != edition) {
            dataSet.setString("EDITION", edition);
          }
        }
        finally {
          // The selection record is cleared even when filling fails, so a later typed value is
          // never matched against a stale selection.
          colorRecord = null; //清除
        }
      }
    }
  }

  /**
   * Keeps the chosen class record so the code validation fills the row from it instead of fetching
   * it again.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;
      if ( (recordSet = ProductClassSelectDialog.select(
          ReceivingReportFrame.this,
          null, false, false)) != null) {
        bxiRecord = recordSet.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
        return v;
      }

      return null;
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      // Skipped while a product or color selection is being applied, and while rows are cleared,
      // so the cascading clears below do not re-enter this validation.
      if (null == prodRecord && null == colorRecord && !clearing) {
        String pcCode = newValue.getString();
        // An empty code clears every column derived from the product class, including color,
        // edition, sales date and vendor, so no row keeps data of a former product.
        if (pcCode.length() == 0) { //要清除产品编码
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("UID_ADOPTED");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          dataSet.setAssignedNull("QTY_DIGIT");
          DocProductClassColumnsExtender.clearExtendedColumnValues(
              documentType, (StorageDataSet) dataSet);

          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("EDITION");
          dataSet.setAssignedNull("SALES_DATE");

          dataSet.setAssignedNull("VENDER_ID");
          dataSet.setAssignedNull("VENDER_CODE");
          dataSet.setAssignedNull("VENDER_NAME");
        }
        else { //输入新的产品编码
          // A code typed by hand has no record from the selection dialog, so the class is fetched
          // by code and the value is replaced by the stored code.
          if (null == bxiRecord) {

            VariantHolder vhrs = new VariantHolder();
            vhrs.value = new TransientRecordSet[2];
            ( ( (TransientRecordSet[]) vhrs.value)[0]) = new TransientRecordSet();

            VariantHolder vhError = new VariantHolder();
            if (!ProductClassHelper.get(pcCode, true, ReceivingReportFrame.this,
                                        vhrs, vhError)) {
              throw new Exception( (String) vhError.value);
            }
            bxiRecord = ( ( (RecordSet[]) vhrs.value)[0]).getRecord(0);
            newValue.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
          }

          try {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                  bxiRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_NAME",
                              bxiRecord.getField("PROD_NAME").getString());
            dataSet.setString("UID_ADOPTED",
                              bxiRecord.getField("UID_ADOPTED").getString());
            dataSet.setString("SPEC_GRP_ID",
                              bxiRecord.getField("SPEC_GRP_ID").getString());

            dataSet.setDate("SALES_DATE",
                            new Date(bxiRecord.getField("SALES_DATE").getDate().
                                     getTime()));

            dataSet.setBigDecimal("VENDER_ID",
                                  bxiRecord.getField("VENDER_ID").getNumber());
            dataSet.setString("VENDER_CODE",
                              bxiRecord.getField("VENDER_CODE").getString());
            dataSet.setString("VENDER_NAME",
                              bxiRecord.getField("VENDER_NAME").getString());

            dataSet.setBigDecimal("QTY_DIGIT",
                                  bxiRecord.getField("QTY_DIGIT").getNumber());
            DocProductClassColumnsExtender.fillInExtendedColumnValues(
                documentType, (StorageDataSet) dataSet, bxiRecord);

            String edition;
            BigDecimal colorId;

            // Color and edition are filled only for products with a single color or edition;
            // otherwise the user must pick them and the current values stay.
            if (! (BoolStr.getBoolean(bxiRecord.getField("MULTI_COLOR").getString()))
                && !bxiRecord.getField("COLOR_ID").isNull()) {
              colorId = bxiRecord.getField("COLOR_ID").getNumber();
            }
            else {
              colorId = null;
            }
            if (! (BoolStr.getBoolean(bxiRecord.getField("MULTI_EDITION").
                                      getString()))
                && !bxiRecord.getField("EDITION").isNull()) {
              edition = bxiRecord.getField("EDITION").getString();
            }
            else {
              edition = null;
            }

            if (null != colorId) {
              dataSet.setBigDecimal("COLOR_ID", colorId);
            }
            if (null != edition) {
              dataSet.setString("EDITION", edition);
            }
          }
          finally {
            // Cleared in finally so the next edit starts without a leftover selection.
            bxiRecord = null; //清除
          }
        }

      }
    }
  }

  private class BxiTdDataSetLoadRowListener
      implements LoadRowListener {
    public void loadRow(int i, ReadWriteRow rwRow) {
      try {
        // A missing or unknown color id leaves COLOR_CODE as it was; any failure of the lookup is
        // swallowed so one bad row does not stop the load.
        rwRow.setString("COLOR_CODE",
                        ColorHelper.getByColorId(rwRow.getBigDecimal(
            "COLOR_ID")).getField("COLOR_CODE").getString());
      }
      catch (Exception e) {
      }

      String egnStr = rwRow.getString("EGN_STR");
      SpecHelper.fillInEigenString(egnStr, rwRow, "QTY", true);

      //重建块品规内容
      if (rwRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) { //品规块
        // The part of EGN_STR before the first "=" is parsed as the spec id, so a block row whose
        // string lacks a leading number makes this constructor throw.
        BigDecimal sptId = new BigDecimal( (egnStr.split("="))[0]);
        rwRow.setBigDecimal("BLK_SPEC_ID", sptId);
        rwRow.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(sptId).getField(
            "SPEC_NUM").getString());
      }
      else { //纯产品边
        rwRow.setAssignedNull("BLK_SPEC_ID");
        rwRow.setAssignedNull("BLK_SPEC_NUM");
      }

      // Events are switched off around the reset so clearing the box-quantity set does not fire
      // its listeners while the detail row is still loading; the finally block turns them back on
      // even if the reset throws.
      qtyBoxDataSet.enableDataSetEvents(false);
      try {
        qtyBoxDataSet.reset();
      }
      finally {
        qtyBoxDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetStoreListener
      implements StoreListener {
    public void dataStored(StoreEvent storeEvent) {
      qtyBoxDataSet.enableDataSetEvents(false);
      try {
        qtyBoxDataSet.reset();
      }
      finally {
        qtyBoxDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet tableDataSet, ReadWriteRow readWriteRow) {
      classDataSet.getKeysValidateListener().validate(tableDataSet, readWriteRow);
    }
  }

  private class ConfirmAction
      extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The cached record sets are dropped before the remote confirm so later reads fetch fresh
      // data.
      cachedRecordSet1 = null;
      bxiRecords = null;
      boxRecords = null;

      executeRemoteAction(confirmAction);
    }

  }

  private class DetailAssisInputCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(detailAssisInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        refreshPanels();
      }
    }
  }

  private class DetailAssisInfoCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(detailAssisInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        refreshPanels();
        notifyPssInfo();
      }
    }
  }

  /**
   *
   * 来料明细数据集变栏位值事件监听器。
   *
   */
  private class DetailDataSetAcptQtyColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     *
     * 先按产品的数量小数位数调整新值，再交由窗体继续处理。
     *
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      if (!newValue.isNull()) {
        // Rounded half up to the product's QTY_DIGIT places, e.g. 2.345 with QTY_DIGIT 2 becomes
        // 2.35; a null QTY_DIGIT makes this call fail.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.
            getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
      propagateColumnChange(dataSet, column, newValue);
    }

  }

  private class DetailDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {

      RecordSet recordSet;

      // Editions can only be picked for a row that already has a product class.
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      }

      if ( (recordSet = EditionInProductSelectDialog.select(
          ReceivingReportFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false)) != null) {
        editionRecord = recordSet.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(editionRecord.getField("EDITION").getString());
        return v;
      }

      return null;
    }
  }

  private class BxiTdDataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent navigationEvent) {
      // Box filters are refreshed only when overrides are allowed and no clearing is under way;
      // the status line is updated on every move.
      if (!clearing) {
        if (acptBoxOverrideAllowed) {
          assisDataSet.refilter();
        }
      }
      showDetailStatus();
    }
  }

  private class DetailDataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent navigationEvent) {
      // In spread mode the info panel and filters are not driven by the current detail row.
      if (!spreadCheckBox.isSelected()) {
        notifyPssInfo();
      }

      if (!clearing) {
        if (acptBoxOverrideAllowed && !spreadCheckBox.isSelected()) {
          filterDataSet.refilter();
        }
      }
      showDetailStatus();
    }
  }

  private class BxiTdDataSetEditListener
      extends EditAdapter {
    /**
     * When box overrides are allowed the cached box records are kept as they are.
     */
    public void deleting(DataSet dataSet) throws Exception {
      if (acptBoxOverrideAllowed) {
        return;
      }

      if (null != boxRecordSet3 && boxRecordSet3.recordCount() > 0) {
        int idx1 = -1;

        boolean bDeleted = false;
        // Every cached box record with the deleted row's line number is removed, since one line
        // may have several.
        while ( (idx1 = boxRecordSet3.locate(0, "LINE_NUM",
                                             dataSet.getBigDecimal("LINE_NUM"),
                                             32)) >= 0) {
          boxRecordSet3.delete(idx1);
          bDeleted = true;
        }

        // The dialog set is refilled only when something was removed, avoiding a reload on every
        // delete.
        if (bDeleted) { //表示确实有原此线号记录被删除了
          fillDataSet(dialogDataSet, boxRecordSet3);
        }
      }
    }
  }

  private class DetailDataSetEditListener
      extends EditAdapter {
    public void deleting(DataSet dataSet) {
      // Skipped while already clearing or while the detail set is being loaded, so loading or
      // nested deletes do not remove tickets.
      if (clearing || (Boolean) detailLoadings.get(detailDataSet)) {
        return;
      }

      try {
        // The flag stops the navigation listeners from refiltering while the matching ticket rows
        // are deleted.
        clearing = true;

        DataRow rowBuffer = new DataRow(uidDataSet, "LINE_NUM");

        rowBuffer.setBigDecimal("LINE_NUM",
                                dataSet.getBigDecimal("LINE_NUM"));

        // All ticket rows with the same line number are deleted, leaving none tied to the removed
        // detail line.
        while (uidDataSet.locate(rowBuffer, 32)) {
          uidDataSet.deleteRow();
        }
      }
      finally {
        clearing = false;
      }
    }
  }

}
