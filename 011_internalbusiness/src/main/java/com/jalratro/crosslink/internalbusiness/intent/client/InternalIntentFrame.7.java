package com.jalratro.crosslink.internalbusiness.intent.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;

public class InternalIntentFrame extends MasterDetailFrame {

    private JMenuItem menuItem;
    private JdbTable bxiTable;
    private ProductBxiInputPanel productBxiInputPanel;
    private JCheckBox checkBox;
    private JdbLabel infoLabel2;
    private StorageDataSet bxiDataSet;
    private TdDataSet detailTdDataSet;
    private TdDataSet altDetailDataSet;
    private ConditionTree conditionTree = new ConditionTree(); //查询的全局条件
    private String deliveryMode; //校验仓库权限的方式
    private boolean negativeBoxAllowed = false; //装箱规格中“箱数”列是否允许负值
    private boolean bulkBxiEnabled = true; //是否允许批量明细
    private String bxiSelectCondition = null; //选择多条商品装箱规格的过滤条件
    private HashMap<String,Object> bxiSelectParams = null;
    private StorageDataSet attr2PickDataSet;
    private ConfirmAction confirmAction = new ConfirmAction();
    private CheckAction checkAction = new CheckAction();
    private AbolishAction abolishAction = new AbolishAction();
    private Record bxiRecord = null;
    private Record cachedSpecRecord = null;

    /**
     * Checks warehouse access by the configured mode. DELIVER checks only the delivering
     * warehouse, RECEIVER only the receiving one, and "DELIVER AND RECEIVER" needs both. Any other
     * mode passes if either warehouse passes.
     */
    private boolean canAccessWarehouse(String userId, VariantHolder<String> msgBuff) {
        if (deliveryMode.equals("DELIVER")) {
            return SysUserPaHelper.validate(null, userId, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), msgBuff);
        } else if (deliveryMode.equals("RECEIVER")) {
            return SysUserPaHelper.validate(null, userId, masterDataSet.getBigDecimal("RCV_WAREH_ID"), msgBuff);
        } else if (deliveryMode.equals("DELIVER AND RECEIVER")) {
            if (SysUserPaHelper.validate(null, userId, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), msgBuff) && SysUserPaHelper.validate(null, userId, masterDataSet.getBigDecimal("RCV_WAREH_ID"), msgBuff)) {
                return true;
            } else {
                return false;
            }
        } else {
            // Both checks may run, so msgBuff can hold the message from the later failed check.
            if (!SysUserPaHelper.validate(null, userId, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), msgBuff) && !SysUserPaHelper.validate(null, userId, masterDataSet.getBigDecimal("RCV_WAREH_ID"), msgBuff)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Adds one empty box-spec line to altDetailDataSet. A failure goes to the registered
     * DataSetException listeners, so the user sees it against bxiTable. It is rethrown only when
     * no listener is registered.
     */
    private class BxiNewAction extends AbstractAction {

        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                    getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
          try {
            altDetailDataSet.insertRow(false);
          }
          catch (DataSetException ex) {
            if (DataSetException.getExceptionListeners() != null) {
              DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(altDetailDataSet, bxiTable, ex));
            }
            else {
              throw ex;
            }
          }
        }
    }

    private class BxiDeleteAction
        extends AbstractAction {

        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .
                    getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        /**
         * Deletes every selected box-spec line, or only the current one when one or none is
         * selected.
         */
        public void actionPerformed(ActionEvent e) {

            // Visible row indexes shift after each delete, so the internal row ids of all selected
            // lines are collected first. Rows are then deleted by id. Deleting by the original
            // indexes would hit the wrong rows after the first removal.
            if (bxiTable.getSelectedRowCount() > 1) {
                int[] rows = bxiTable.getSelectedRows();
                long[] irows = new long[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    altDetailDataSet.goToRow(rows[i]);
                    irows[i] = altDetailDataSet.getInternalRow();
                }
                for (long irow : irows) {
                    altDetailDataSet.goToInternalRow(irow);
                    altDetailDataSet.deleteRow();
                }
            }
            else {
                // With a single selection the current row is the selected one, so it is deleted
                // directly.
                altDetailDataSet.deleteRow();
            }

        }
    }

    private class BxiClearAction
        extends AbstractAction {

        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .
                    getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            altDetailDataSet.deleteAllRows();
        }
    }

    private class BxiBatchAction
        extends AbstractAction {

        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .
                    getResource(
                        "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINES"));
        }

        /**
         * Opens the multi-select dialog. Each chosen box spec becomes one new line with a box
         * count of 1. A null result means the dialog was cancelled and nothing changes.
         */
        public void actionPerformed(ActionEvent e) {
            HashMap extraParams = new HashMap();
            extraParams.put("BULK_BXI_ENABLED", bulkBxiEnabled);
            RecordSet rs = ProductBxiSelectDialog.select(
                    InternalIntentFrame.this,
                    bxiSelectCondition,
                    bxiSelectParams,
                    conditionTree,
                    extraParams,
                    true,
                    false);
            if (rs != null) {
                // A blank new line that has no product yet is dropped, not posted. Otherwise it
                // could fail validation or leave an empty line. Any other pending edit is posted
                // first so it is not lost.
                if (altDetailDataSet.isEditingNewRow() && altDetailDataSet.isNull("PROD_CLS_ID")) {
                    altDetailDataSet.cancel();
                } else {
                    altDetailDataSet.post();
                }
                // Moves to the end so the inserted lines follow the existing ones.
                altDetailDataSet.last();
                String prodNO;
                String edition;
                String eigen;
                String satNumber;
                String specNumber;
                BigDecimal colorId;
                for (int i = 0; i < rs.recordCount(); i ++) {
                    bxiRecord = rs.getRecord(i);
                    prodNO = bxiRecord.getField("PROD_CLS_CODE").getString();
                    colorId = bxiRecord.getField("COLOR_ID").getNumber();
                    edition = bxiRecord.getField("EDITION").getString();
                    eigen = bxiRecord.getField("EGN_STR").getString();
                    satNumber = bxiRecord.getField("SAT_NUM").getString();
                    specNumber = bxiRecord.getField("BLK_SPEC_NUM").getString();

                    altDetailDataSet.insertRow(false);
                    bxiRecord = rs.getRecord(i);
                    altDetailDataSet.setString("PROD_CLS_CODE", prodNO);
                    altDetailDataSet.setBigDecimal("COLOR_ID", colorId);
                    altDetailDataSet.setString("EDITION", edition);
                    altDetailDataSet.setString("EGN_STR", eigen);
                    // Only one source fills the size quantities. A colour-size number wins over a
                    // mixed spec. When neither is given, the quantities come straight from the
                    // eigen string.
                    if (satNumber.length() > 0) { //有色菲
                        altDetailDataSet.setString("SAT_NUM", satNumber);
                    } else if (specNumber.length() > 0) { //有混装规格
                        altDetailDataSet.setString("BLK_SPEC_NUM", specNumber);
                    } else { //无色菲、无混装规格
                        SpecHelper.fillInEigenString(eigen, altDetailDataSet, "QTY", true);
                    }

                    altDetailDataSet.setBigDecimal("BOX", BigDecimal.ONE);
                    altDetailDataSet.post();
                }
            }
        }
    }

    private class BxiAssisInputCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // The assisted input panel follows the check box. The warehouse scope is refreshed
            // only when the panel is shown.
            productBxiInputPanel.setVisible(checkBox.isSelected());
            if (productBxiInputPanel.isVisible()) {
                refreshWarehouseScope();
            }
        }
    }

    private class BxiTdDataSetColumnChangeListener
        extends ColumnChangeAdapter {

        /**
         * Keeps the colour-size, mixed-spec and size-quantity columns consistent. Only one of them
         * defines the line's sizes at a time.
         */
        public void validate(DataSet dataSet, Column column, Variant value) {
          /*
           * 色菲修改联动箱数
           */
          if (column.getColumnName().equals("SAT_NUM")) {
            // The old colour-size id is cleared before the new number is checked. An empty number
            // therefore leaves the line with no colour-size.
            dataSet.setAssignedNull("SAT_ID");
            if (value.getString().length() == 0) {
              return;
            }

            // A colour-size replaces any mixed spec, so the spec number shown is cleared.
            if (!dataSet.isNull("BLK_SPEC_ID")) {
              dataSet.setAssignedNull("BLK_SPEC_NUM");
            }
            /* 根据色菲编码查询色菲的合格证规格：1或数量 */
            Record satRec = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), value.getString());
            String egnStr = satRec.getField("EGN_STR").getString();
            /* 同步设置图样 */
            SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
            dataSet.setBigDecimal("SAT_ID", satRec.getField("SAT_ID").getNumber());
            dataSet.setString("EGN_STR", egnStr);
          }

          /*
           * 混装规格修改联动箱数
           */
          else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
            // Clearing the mixed spec also clears SAT_ID, but only when it holds the UNKNOWN_ID
            // marker set by a mixed spec. A real colour-size id is kept.
            if (value.isNull() || value.getString().length() == 0) {
              dataSet.setAssignedNull("BLK_SPEC_ID");
              if (dataSet.getBigDecimal("SAT_ID").
                  compareTo(Global.UNKNOWN_ID) == 0) {
                dataSet.setAssignedNull("SAT_ID");
              }
              return;
            }

            BigDecimal specId = null;
            /* 根据混装规格查询混装规格缓存是否已存在 */
            if (cachedSpecRecord == null) {
              VariantHolder data = new VariantHolder();
              data.value = new TransientRecordSet();

              VariantHolder msgBuff = new VariantHolder();

              try {
                if (!ProductHelper.getByNumber(
                    new Object[] {dataSet.getString("PROD_CLS_CODE"), //商品编码
                    dataSet.getString("COLOR_CODE"), //色品编码
                    "#" + value.getString(), //规格编码：#1
                    dataSet.getString("EDITION")}, //版本
                    false,
                    null, data, msgBuff)) {//返回值
                  throw new Exception( (String) msgBuff.value);
                }
                else {
                  cachedSpecRecord = ( (RecordSet) data.value).getRecord(0);
                }
              } catch (Exception e) {
                throw new DataSetException(e.getMessage());
              }
            }
            specId =  cachedSpecRecord.getField("SPEC_ID").getNumber();
            // The cached record is used for one change only. Clearing it stops a later typed
            // number from reusing a dialog pick.
            cachedSpecRecord = null;
            dataSet.setAssignedNull("SAT_NUM");
            dataSet.setAssignedNull("BLK_SPEC_ID");

            // A mixed spec line is stored as one spec with quantity 1. For example, spec id 105
            // gives EGN_STR "105=1". UNKNOWN_ID in SAT_ID marks this form, and loadRow relies on
            // both when it rebuilds BLK_SPEC_ID.
            String egnStr = specId + "=1";
            SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
            dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
            dataSet.setString("EGN_STR", egnStr);
            dataSet.setBigDecimal("BLK_SPEC_ID", specId);
          }

          /**
           * 修改图样，色菲置为未知
           */
          else if (column.getColumnName().startsWith("QTY$")) {
            // Editing a size quantity by hand breaks the link to the colour-size or mixed spec, so
            // those references are cleared. This happens only when the value really differs,
            // either in amount or in nullness.
            if (!dataSet.isNull("SAT_ID")) {
              if ( (value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0
                   ||
                   value.isNull() != dataSet.isNull(column.getColumnName()))) {
                dataSet.setAssignedNull("SAT_ID");
                dataSet.setAssignedNull("SAT_NUM");
                if (!dataSet.isNull("BLK_SPEC_ID")) {
                  dataSet.setAssignedNull("BLK_SPEC_NUM");
                }
              }
            }
          } else if (column.getColumnName().equals("BOX") && !value.isNull()) {
            // Null box counts are accepted. Negative ones are rejected unless negativeBoxAllowed
            // is set.
            if (!negativeBoxAllowed && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
              throw new DataSetException(MessageFormat.format(DataModel.
                  getDefault().getSentence(
                  "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                  DataModel.getDefault().getCaption("IBI_BXI.BOX"), 0));
            }
          }
        }
    }

    private class BxiTdDataSetLoadRowListener
        implements LoadRowListener {

        /**
         * Rebuilds the display-only columns of a loaded line from its stored ids and eigen string.
         */
        public void loadRow(int row, ReadWriteRow readWriteRow) {
          /* 同步处理装箱规格色品编码 */
          try {
            readWriteRow.setString("COLOR_CODE",
                                   ColorHelper.getByColorId(readWriteRow.
                getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
          } catch (Exception e) {}
          String egn = readWriteRow.getString("EGN_STR");
          SpecHelper.fillInEigenString(egn, readWriteRow, "QTY", true);
          // An UNKNOWN_ID colour-size marks a mixed spec line. Its spec id is the part of EGN_STR
          // before "=". For example, "105=1" gives 105.
          if (readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            BigDecimal blkSpecId = new BigDecimal(egn.split("=")[0]);
            readWriteRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
            readWriteRow.setString("BLK_SPEC_NUM",
                                   SpecHelper.getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
          }
          else {
            readWriteRow.setAssignedNull("BLK_SPEC_ID");
            readWriteRow.setAssignedNull("BLK_SPEC_NUM");
          }
          // Events are switched off during the reset so it does not fire listeners, and the
          // finally block always turns them back on.
          bxiDataSet.enableDataSetEvents(false);
          try {
            bxiDataSet.reset();
          }
          finally {
            bxiDataSet.enableDataSetEvents(true);
          }
        }
    }

    private class BxiTdDataSetStoreListener
        implements StoreListener {

        public void dataStored(StoreEvent e) {
            bxiDataSet.enableDataSetEvents(false);
            try {
                bxiDataSet.reset();
            }
            finally {
                bxiDataSet.enableDataSetEvents(true);
            }
        }
    }

    /**
     * Key checks for box-spec lines reuse the detail data set's rule, so both kinds of line follow
     * the same key constraints.
     */
    private class BxiTdDataSetTdKeysValidateListener
        implements TdKeysValidateListener {

        public void validate(TdDataSet dataSet, ReadWriteRow newRow) {
          detailTdDataSet.getKeysValidateListener().validate(dataSet, newRow);
        }
    }

    /**
     * The listeners below forward product, colour and edition handling to the detail data set's
     * own column listeners. Box-spec lines then behave like detail lines.
     */
    private class BxiDataSetProdClsCodeColumnChangeListener
        extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws
            Exception {
            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().
                validate(dataSet, column, value);
        }
    }

    private class BxiDataSetProdClsCodeColumnCustomEditListener
        implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("PROD_CLS_CODE").
                getColumnCustomEditListener().
                customEdit(dataSet, column);
        }
    }

    private class BxiDataSetProdCodeColumnChangeListener
        extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws
            Exception {
            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().
                validate(dataSet, column, value);
        }
    }

    private class BxiDataSetColorCodeColumnCustomEditListener
        implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("COLOR_CODE").
                getColumnCustomEditListener().
                customEdit(dataSet, column);
        }
    }

    private class BxiDataSetColorIdColumnChangeListener
        extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws
            DataSetException, Exception {
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().
                validate(dataSet, column, value);
        }
    }


    private class BxiDataSetEditionColumnCustomEditListener
        implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("EDITION").
                getColumnCustomEditListener().
                customEdit(dataSet, column);
        }
    }


    private class BxiDataSetBlkSpecNumColumnCustomEditListener
        implements ColumnCustomEditListener {

        /**
         * Lets the user pick a spec for the line's product. The picked record is cached for the
         * BLK_SPEC_NUM validation that follows. Returning null leaves the value unchanged.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = SpecInProductSelectDialog.
                select(InternalIntentFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"),
                       false);
            if (rs != null) {
                cachedSpecRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
                return v;
            }
            return null;
        }
    }

    private class BxiDataSetQtyColumnChangeListener
        extends ColumnChangeAdapter {

      public void changed(DataSet dataSet, Column column, Variant value) {
            calcAmounts(column);
        }

        /**
         * Rounds a quantity half-up to the line's QTY_DIGIT places. For example, 1.235 with
         * QTY_DIGIT 2 becomes 1.24.
         */
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (!value.isNull()) {
                value.setBigDecimal(value.getBigDecimal().setScale(dataSet.
                    getBigDecimal("QTY_DIGIT").
                    intValue(),
                    BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    private class BxiDataSetFnlPriceColumnChangeListener
        extends ColumnChangeAdapter {

      /**
       * The price fields are recalculated before the amounts, so the amounts use the updated
       * prices.
       */
      public void changed(DataSet dataSet, Column column, Variant value) {
            calcPriceFields(column);
            calcAmounts(column);
        }
    }

    private class BxiDataSetDiscRateColumnChangeListener
        extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant value) {
          calcPriceFields(column);
        }
    }

    private class BxiDataSetUnitPriceColumnChangeListener
        extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant value) {
          calcAmounts(column);
        }
    }

    private class BxiDataSetMkUnitPriceColumnChangeListener
        extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant value) {
          calcAmounts(column);
        }
    }

    private class BxiDataSetTaxRateColumnChangeListener
       extends ColumnChangeAdapter {

      public void changed(DataSet dataSet, Column column, Variant value) {
        calcAmounts(column);
      }
   }
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }
        /**
         * Abolishing goes ahead only after the user answers Yes.
         */
        public void actionPerformed(ActionEvent e) {
            int option = JOptionPane.showConfirmDialog(
                InternalIntentFrame.this,
                MessageFormat.format(
                    DataModel.getDefault().getSentence(
                        "MSG_ABOLISH_OBJECT_PROMPT"),
                    DataModel.getDefault()
                        .getCaption("IBI")
                        ),
                getTitle(),
                javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.QUESTION_MESSAGE
                );
            if (option != javax.swing.JOptionPane.YES_OPTION) {
                return;
            }

            runIntentAction(abolishAction);
        }
    }


    private class CheckAction
        extends AbstractAction {

        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runIntentAction(checkAction);
        }
    }



    private class ConfirmAction
        extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runIntentAction(confirmAction);
        }
    }

}
