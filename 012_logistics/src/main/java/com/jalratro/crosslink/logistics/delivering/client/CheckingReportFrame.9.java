package com.jalratro.crosslink.logistics.delivering.client;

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
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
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
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

// Input fields, data sets and event listeners of the master/detail checking screen,
// including GDN and personnel lookup, box and UID handling, and the suspend, resume and redo actions.
// Members used here and declared elsewhere in the class:
//   private void runAction(Action action)
//   private void sendProductEvent()
//   protected void showDetailStatus()
//   protected void showRowStatus()
public class CheckingReportFrame
    extends MasterDetailFrame {

  private JdbTextField gdnNumField;
  private JdbTextField rckrNumField;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox autoRefreshCheckBox;
  private JPanel boxLastPanel;
  private JdbTable uidTable;
  private StorageDataSet uidDataSet;
  private StorageDataSet boxDataSet;
  private StorageDataSet tempDataSet;
  private TdDataSet bxiDataSet;
  private TdDataSet detailTdDataSet;
  private Record gdnRecord = null;
  private RecordSet gdnItemRecords = null;
  private Record personnelRecord = null;
  private Record productRecord = null;
  private boolean boxValidating = false;
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
      getEnv("OWNER_ID");

//-------------------------------------------------------------------------------------------------------

  //暂停.
  private class SuspendAction
      extends AbstractAction {

    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private SuspendAction suspendAction = new SuspendAction();

//-------------------------------------------------------------------------------------------------------

  //恢复.
  private class ResumeAction
      extends AbstractAction {

    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  private ResumeAction resumeAction = new ResumeAction();

//-------------------------------------------------------------------------------------------------------

  //重置.
  private class RedoAction
      extends AbstractAction {

    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private RedoAction redoAction = new RedoAction();

//-------------------------------------------------------------------------------------------------------

  //主表DataSet的EditListener.
  private class MasterDataSetEditListener
      extends EditAdapter {

    public void inserted(DataSet ds) {
      ds.setBigDecimal("UNIT_ID", ownerId);
      ds.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().
                   getEnv("OWNER_CODE"));
      ds.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().
                   getEnv("OWNER_NAME"));

      // A GDN number passed in by the caller prefills new master rows; an empty one is ignored.
      if (externalOptions != null) {
        String externalGdnNum = (String) externalOptions.get("GDN_NUM");
        if (externalGdnNum != null && externalGdnNum.length() > 0) {
          ds.setString("GDN_NUM", externalGdnNum);
        }
      }

    }
  }

//-------------------------------------------------------------------------------------------------------

  //出库单号输入框双击打开对应单据.
  private class GdnNumMouseListener
      extends MouseAdapter {

    public void mouseClicked(MouseEvent e) {
      // Opening the note needs a double click, a master row and a non-blank number.
      if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0 &&
          gdnNumField.getText().trim().length() > 0) {
        DocHelper.showByKey(CheckingReportFrame.this, "GDN",
                            new Object[] {masterDataSet.getBigDecimal("UNIT_ID"),
                            gdnNumField.getText().trim()});
      }
    }
  }

//-------------------------------------------------------------------------------------------------------

  //主表DataSet的ColumnChangeListener.
  //GDN_NUM
  private class MasterDataSetGdnNumColumnChangeListener
      extends ColumnChangeAdapter {

    //验证：
    //销售出库单号值为空：
    //BXI_ENABLED设为NULL
    //BOX_REQD设为NULL
    //WAREH_ID设为NULL
    //UID_ADOPTED设为NULL
    //RCK_UID_REQD设为NULL
    //gdnItemRecords设为null
    //销售出库单号值非空：
    //如果gdnRecord为空或单号不同，则取得单头记录
    //判断单据是否需复核且已完成，否则抛异常
    //显示单头，清空明细
    public void validate(DataSet ds, Column column, Variant newValue) {
      // An empty string is stored as null, and every value copied from the note header is nulled
      // with it, along with the cached item records.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("BXI_ENABLED");
        ds.setAssignedNull("BOX_REQD");
        ds.setAssignedNull("WAREH_ID");
        ds.setAssignedNull("UID_ADOPTED");
        ds.setAssignedNull("RCK_UID_REQD");
        gdnItemRecords = null;
      } else {
        // The remote fetch is skipped only when the header chosen in the selection window already
        // carries this same number.
        if (gdnRecord == null ||
            !gdnRecord.getField("GDN_NUM").getString().equals(newValue.getString())) {
          GoodsDeliveryNote note = (GoodsDeliveryNote) new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.class);
          VariantHolder recordSets = new VariantHolder();
          recordSets.value = new TransientRecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), null, null};
          VariantHolder errString = new VariantHolder();
          try {
            BigDecimal unitId = ds.getBigDecimal("UNIT_ID");
            if(!note.get(new Object[] {unitId,newValue.getString()}, recordSets, errString)){
              throw new Exception((String) errString.value);
            }
            else{
              gdnRecord = ((RecordSet[])recordSets.value)[0].getRecord(0);
              gdnItemRecords = ((RecordSet[])recordSets.value)[1];
              // The note must need checking (RCK_REQD not "F") and be at progress "FI"; anything
              // else is rejected with the same message as a failed fetch.
              if (gdnRecord.getField("RCK_REQD").getString().equals("F") ||
                  !gdnRecord.getField("PROGRESS").getString().equals("FI")) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_DOC_IS_NOT_VALID"),
                    new Object[] {DataModel.getDefault().getCaption("GDN"),
                    newValue.getString()}));
              }
            }
          } catch (Exception e) {
            // Every failure, remote or rule, is rethrown as code 1004 tied to this column and
            // field, so the value is refused and the message is shown against the GDN number
            // field.
            throw new DataAwareException(1004, e.getMessage(),
                                         column, gdnNumField);
          }
        }
        ds.setString("BXI_ENABLED", gdnRecord.getField("BXI_ENABLED").getString());
        ds.setString("BOX_REQD", gdnRecord.getField("BOX_REQD").getString());
        ds.setBigDecimal("WAREH_ID", gdnRecord.getField("WAREH_ID").getNumber());
        ds.setString("UID_ADOPTED", gdnRecord.getField("UID_ADOPTED").getString());
        ds.setString("RCK_UID_REQD", gdnRecord.getField("RCK_UID_REQD").getString());
        // A new note invalidates everything entered for the previous one, so details, box item,
        // box and UID rows are all emptied before the product panels switch to the new warehouse.
        detailDataSet.deleteAllRows();
        bxiDataSet.deleteAllRows();
        boxDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
        productInputPanel.setUnitId(ds.getBigDecimal("WAREH_ID"));
        productBxiInputPanel.setUnitId(ds.getBigDecimal("WAREH_ID"));

        // Clears the record fetched or picked for this number so the next validation of GDN_NUM
        // goes back to the server instead of trusting a stale header; the custom edit listener
        // sets it just before a pick so the matching number skips the remote call once.
        gdnRecord = null;
        showRowStatus();
      }
    }
  }

//-------------------------------------------------------------------------------------------------------

  //主表DataSet的ColumnChangeListener.
  //BXI_ENABLED
  private class MasterDataSetBxiEnabledColumnChangeListener
      extends ColumnChangeAdapter {

    public void changed(DataSet ds, Column column, Variant newValue) {
      // Box item rows depend on BXI_ENABLED, so any change to it discards them.
      bxiDataSet.deleteAllRows();
      showRowStatus();
    }
  }

//-------------------------------------------------------------------------------------------------------

  //主表DataSet的ColumnChangeListener.
  //BOX_REQD
  private class MasterDataSetBoxReqdColumnChangeListener
      extends ColumnChangeAdapter {

    public void changed(DataSet ds, Column column, Variant newValue) {
      // Box rows depend on BOX_REQD, so any change to it discards them.
      boxDataSet.deleteAllRows();
      showRowStatus();
    }
  }

//-------------------------------------------------------------------------------------------------------

  //主表DataSet的ColumnCustomEditListener.
  //GDN_NUM
  private class MasterDataSetGdnNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    //销售出库单维护窗口中选择销售出库单.
    public Variant customEdit(DataSet ds, Column column) {
      Variant value;
      RecordSet gdnRs;

      GoodsDeliveryNoteFrame gdnFrame = new GoodsDeliveryNoteFrame();
      // The shared filter is rebuilt each time so that only notes of this unit that need checking
      // and are at progress "FI" can be picked, the same rule the validator enforces.
      filterTree.clear();

      filterTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode clUnitId = new ConditionLeafNode("UNIT_ID",
          1, "=");
      clUnitId.setNumber(ds.getBigDecimal("UNIT_ID"));
      filterTree.addChildLast(filterTree.getRoot(), clUnitId);

      ConditionLeafNode clRckReqd = new ConditionLeafNode("RCK_REQD", 22,
          "=");
      clRckReqd.setString("T");
      filterTree.addChildLast(filterTree.getRoot(), clRckReqd);

      ConditionLeafNode clProgress = new ConditionLeafNode("PROGRESS",
          22, "=");
      clProgress.setString("FI");
      filterTree.addChildLast(filterTree.getRoot(), clProgress);

      gdnRs = gdnFrame.select(CheckingReportFrame.this, filterTree, false);
      if (gdnRs != null) {
        value = new Variant(16);
        // Keeping the picked header lets the next validation of this number skip the remote fetch.
        gdnRecord = gdnRs.getRecord(0);
        value.setString(gdnRecord.getField("GDN_NUM").getString());
        return value;
      } else {
        // Returning null leaves the column unchanged when the selection is cancelled.
        return null;
      }
    }
  }

//-------------------------------------------------------------------------------------------------------

  //主表DataSet的ColumnChangeListener.
  //RCKR_NUM
  private class MasterDataSetRckrNumColumnChangeListener
      extends ColumnChangeAdapter {

    //验证：
    //提货人号码值为空：
    //清空RCKR_ID
    //清空RCKR_NAME
    //提货人号码值非空：
    //如果personnelRecord为空，then取得责任人记录，并设置变量newValue的值为PRSNL_NUM字段值
    //如果personnelRecord非空但NUM != newValue，then取得责任人记录，并更新变量newValue的值为PRSNL_NUM字段值
    //设置RCKR_ID、RCKR_NAME(personnelRecord中对应字段FULL_NAME)对应的字段值
    public void validate(DataSet ds, Column column, Variant newValue) {
      // An empty number is stored as null and the receiver id and name are nulled to stay in step.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("RCKR_ID");
        ds.setAssignedNull("RCKR_NAME");
      } else {
        if (personnelRecord == null ||
            !personnelRecord.getField("PRSNL_NUM").getString().equals(newValue.getString())) {
          VariantHolder matchWorkersOutput = new VariantHolder();
          matchWorkersOutput.value = new TransientRecordSet();
          VariantHolder matchWorkersErrString = new VariantHolder();
          try {
              if(!SysPersonnelHelper.get(ds.getBigDecimal("UNIT_ID"),
                                      newValue.toString(),
                                      "EM", true, CheckingReportFrame.this,
                                      matchWorkersOutput, matchWorkersErrString)){
                  throw new Exception((String) matchWorkersErrString.value);
              }
              else{
                  personnelRecord = ( (RecordSet) matchWorkersOutput.value).
                                      getRecord(0);
                  // Writes back the number as the personnel record holds it, so the stored value
                  // matches the record even when the lookup matched other typed input.
                  newValue.setString(personnelRecord.getField("PRSNL_NUM").getString());
              }
          }
          catch (Exception e) {
              throw new DataAwareException(1004, e.getMessage(),
                                   column, rckrNumField);
          }
        }

        ds.setBigDecimal("RCKR_ID",
                         personnelRecord.getField("PRSNL_ID").getNumber());
        ds.setString("RCKR_NAME", personnelRecord.getField("FULL_NAME").getString());
        // Clears the picked or fetched personnel so that a later validation of a different or
        // retyped number looks the person up again; a number equal to the last pick only skips the
        // lookup once.
        personnelRecord = null;
      }
    }
  }

//-------------------------------------------------------------------------------------------------------

  //主表DataSet的ColumnCustomEditListener.
  //RCKR_NUM
  private class MasterDataSetRckrNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    //责任人选择对话框的窗口中选择责任人.
    public Variant customEdit(DataSet ds, Column column) {
      Variant value;
      RecordSet prsnlRs;
      prsnlRs = SysOwnerPersonnelSelectDialog.select(CheckingReportFrame.this,
                                                     ds.getBigDecimal("UNIT_ID"), "EM", null, false, true);
      if (prsnlRs != null) {
          // Keeping the picked person lets validation of its number skip the personnel lookup.
          personnelRecord = prsnlRs.getRecord(0);
          value = new Variant(16);
          value.setString(personnelRecord.getField("PRSNL_NUM").getString());
          return value;
      } else {
          return null;
      }
    }
  }

//-------------------------------------------------------------------------------------------------------

  //detail个性化方案TdDataSet的NavigationListener.
  private class DetailTdDataSetNavigationListener
      implements NavigationListener {

    public void navigated(NavigationEvent e) {
      if (autoRefreshCheckBox.isSelected()) {
        sendProductEvent();
      }

      // The detail status is refreshed on navigation only when the note uses UIDs.
      if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"))) {
        showDetailStatus();
      }
    }
  }

//-------------------------------------------------------------------------------------------------------

  //detail个性化方案TdDataSet的TdKeysValidateListener.
  private class DetailTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {

    public void validate(TdDataSet tdDs, ReadWriteRow row) {
      // Without both a class code and a spec number no product can be identified, so PROD_CODE is
      // nulled rather than left from an earlier key.
      if (row.getString("PROD_CLS_CODE").length() == 0 ||
          row.getString("SPEC_NUM").length() == 0) {
        tdDs.getDataSet().setAssignedNull("PROD_CODE");
      } else {
        VariantHolder productOutput = new VariantHolder();
        productOutput.value = new TransientRecordSet();
        VariantHolder productErrString = new VariantHolder();
        try {
          Object[] variants = null;

          variants = new Object[] {
                     row.getString("PROD_CLS_CODE"),
                     row.getString("COLOR_CODE"),
                     "#" + row.getString("SPEC_NUM"),
                     row.getString("EDITION")};
          if (!ProductHelper.getByNumber(variants,
                                         false, null,
                                         productOutput,
                                         productErrString)) {
            throw new Exception((String) productErrString.value);
          } else {
            productRecord = ((RecordSet) productOutput.value).
                                      getRecord(0);
            tdDs.getDataSet().setString("PROD_CODE",
                                        productRecord.getField("PROD_CODE").
                                        getString());
          }
        } catch (Exception e) {
          // Lookup failures become a DataSetException so the key entry is rejected by the data
          // set.
          throw new DataSetException(e.getMessage());
        }
      }
    }
  }

//-------------------------------------------------------------------------------------------------------

  //勾选切换明细的展开显示方式.
  private class DetailSpreadedCheckActionListener
      implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      try {
        // Pending detail edits are posted before the table is rebound; if posting fails the check
        // box is flipped back so it keeps matching the unchanged binding.
        detailTable.getDataSet().post();
      } catch (DataSetException dse) {
        autoRefreshCheckBox.setSelected(!autoRefreshCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              detailDataSet, detailTable, dse));
        } else {
          // With no exception listener registered the failure is rethrown instead of being lost.
          throw dse;
        }
        return;
      }

      // When ticked the table shows the detail through detailTdDataSet and the pair is registered
      // in detailTdDataSets; when cleared the table shows the plain detail and the entry is
      // removed.
      if (autoRefreshCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(autoRefreshCheckBox.isSelected());

      // Moving to the current row again refreshes the views bound to the rebound table.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

      showDetailStatus();
    }
  }

//-------------------------------------------------------------------------------------------------------

  private class UIDDeleteAction
      extends AbstractAction {

    UIDDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      // The icon is loaded only at run time so the action can still be built in a designer.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader()
                               .getResource(
                                   "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Internal row ids are collected first because each delete shifts the visible row positions;
      // deleting by the selected indexes directly would remove the wrong rows after the first.
      if (uidTable.getSelectedRowCount() > 1) {
        int[] selectedRows = uidTable.getSelectedRows();
        long[] iRows = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          uidDataSet.goToRow(selectedRows[i]);
          iRows[i] = uidDataSet.getInternalRow();
        }
        for (long iRow : iRows) {
          uidDataSet.goToInternalRow(iRow);
          uidDataSet.deleteRow();
        }
      } else {
        // With one or no selected rows only the current row is deleted.
        uidDataSet.deleteRow();
      }
    }
  }

//-------------------------------------------------------------------------------------------------------

  private class UIDClearAction
      extends AbstractAction {

    UIDClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader()
                               .getResource(
                                   "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      uidDataSet.deleteAllRows();
    }
  }

//-------------------------------------------------------------------------------------------------------

  //删除UID时，对应明细行数量减一，数量为一时删除该明细行.
  private class UidDataSetEditListener
      extends EditAdapter {

    public void deleting(DataSet ds) {
      // boxValidating guards against re-entry while this listener changes the detail, and deletes
      // made while the UID set is loading must not touch quantities; detailLoadings must hold an
      // entry for uidDataSet here, or the unboxing fails.
      if (!boxValidating &&
          !(Boolean) detailLoadings.get(uidDataSet)) {
        try {
          boxValidating = true;
          DataRow dr = new DataRow(detailDataSet, "LINE_NUM");
          dr.setBigDecimal("LINE_NUM", ds.getBigDecimal("LINE_NUM"));
          // The UID row is matched to its detail line by LINE_NUM; with no matching line nothing
          // changes.
          if (detailDataSet.locate(dr, 32)) {
            // A quantity of exactly one means this UID was the last unit of the line, so the line
            // goes; otherwise it drops by one, e.g. 3 becomes 2.
            if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ONE) == 0) {
              detailDataSet.deleteRow();
            } else {
              detailDataSet.setBigDecimal("QTY",
                                          detailDataSet.getBigDecimal("QTY").
                                          subtract(BigDecimal.ONE));
            }
          }
        } finally {
          boxValidating = false;
        }
      }
    }
  }

}
