package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReceivingReportFrame extends MasterDetailFrame {

  private JdbTextField grnNumField;

  private ProductInputPanel productInputPanel;

  private ProductBxiInputPanel productBxiInputPanel;

  private JCheckBox detailLineProcCheckBox;

  private JCheckBox bxiLineProcCheckBox;

  private JPanel boxPanel;

  private JPanel bxiLinePanel;

  private JdbLabel infoLabel;

  private JPanel boxPanel2;

  private TdDataSet boxDataSet1;

  private JTextField rcrNumField;

  private JdbTable uidTable;

  private JPanel uidPanel;

  private JCheckBox uidEnabledCheckBox;

  private TdDataSet boxDataSet3;

  private StorageDataSet boxDataSet2;

  private StorageDataSet boxDataSet;

  private Record currentRecord = null;

  private RecordSet grnRecordSet = null;

  private RecordSet cachedRecordSet1 = null;

  private RecordSet bxiRecords = null;

  private RecordSet boxRecords = null;

  private boolean clearing = false;

  private StorageDataSet uidDataSet;

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  private RedoAction redoAction = new RedoAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private class MasterDataSetEditListener extends EditAdapter {

    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_NAME"));
      // A GRN_NUM passed in through externalOptions preselects the receipt on a new row; an empty
      // value is ignored.
      if (externalOptions != null) {
        String grnNum = (String) externalOptions.get("GRN_NUM");
        if (grnNum != null && grnNum.length() > 0) {
          dataSet.setString("GRN_NUM", grnNum);
        }
      }
    }
  }

  private class MasterDataSetGrnNumColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant variant) {
      // Any change of the goods receipt number invalidates the cached lookups tied to the previous
      // receipt.
      cachedRecordSet1 = null;
      bxiRecords = null;
      boxRecords = null;
      // "*" returns at once and leaves the master fields and all detail data sets as they are.
      if (variant.getString().equals("*")) {
        return;
      }
      // An empty number is stored as null and clears every field copied from the receipt, so no
      // stale warehouse or UID settings remain.
      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("GRN_NUM");
        dataSet.setAssignedNull("BXI_ENABLED");
        dataSet.setAssignedNull("BOX_REQD");
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("UID_ADOPTED");
        dataSet.setAssignedNull("ACPT_UID_REQD");
      } else {
        try {
          loadGoodsReceipt(new Object[] {dataSet.getBigDecimal("UNIT_ID"),
              variant.getString()});
          currentRecord = grnRecordSet.getRecord(0);
          // Only a receipt that requires acceptance and whose progress is "TI" may be used; any
          // other receipt, or a failed load, is reported as a field error on the number field.
          if (currentRecord.getField("ACPT_REQD").getString().equals("F")
              || !currentRecord.getField("PROGRESS").getString().equals("TI"))
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                .getCaption("GRN"), variant.getString()));
        } catch (Exception e) {
          throw new DataAwareException(1004, e
              .getMessage(), column, grnNumField);
        }
        dataSet.setString("BXI_ENABLED", currentRecord.getField("BXI_ENABLED")
            .getString());
        dataSet.setString("BOX_REQD", currentRecord.getField("BOX_REQD")
            .getString());
        dataSet.setString("BOX_SCHD", currentRecord.getField("BOX_SCHD")
            .getString());
        dataSet.setBigDecimal("WAREH_ID", currentRecord.getField("WAREH_ID")
            .getNumber());
        dataSet.setString("UID_ADOPTED", currentRecord.getField("UID_ADOPTED")
            .getString());
        dataSet.setString("ACPT_UID_REQD", currentRecord.getField(
            "ACPT_UID_REQD").getString());
        // Lines entered for the previous receipt are discarded so they cannot be saved against the
        // new one.
        detailDataSet.deleteAllRows();
        boxDataSet2.deleteAllRows();
        boxDataSet1.deleteAllRows();
        boxDataSet3.deleteAllRows();
        boxDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
        // Reset after use so a later lookup cannot reuse this receipt's record.
        currentRecord = null;
        // The input panels look up products against the receipt's warehouse, so they follow every
        // change of receipt.
        productInputPanel.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
        productBxiInputPanel.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
        // The checkbox follows the receipt's ACPT_UID_REQD flag; its item listener then switches
        // the detail pane to match.
        if (BoolStr.getBoolean(masterDataSet.getString("ACPT_UID_REQD"))) {
          uidEnabledCheckBox.setSelected(true);
        } else {
          uidEnabledCheckBox.setSelected(false);
        }
        showRowStatus();
      }
    }
  }

  private class MasterDataSetGrnNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      GoodsReceiptNoteFrame frame = new GoodsReceiptNoteFrame();

      // The shared filter tree is rebuilt on every call, so the chooser always lists receipts of
      // this unit that require acceptance and have progress "TI", matching the check in the column
      // validator.
      filterTree.clear();
      filterTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node1 = new ConditionLeafNode("UNIT_ID",
          1, "=");
      node1.setNumber(dataSet.getBigDecimal("UNIT_ID"));
      filterTree.addChildLast(filterTree.getRoot(), node1);
      ConditionLeafNode node2 = new ConditionLeafNode("ACPT_REQD",
          22, "=");
      node2.setString("T");
      filterTree.addChildLast(filterTree.getRoot(), node2);
      ConditionLeafNode node3 = new ConditionLeafNode("PROGRESS",
          22, "=");
      node3.setString("TI");
      filterTree.addChildLast(filterTree.getRoot(), node3);

      RecordSet recordSet;
      if ((recordSet = frame.select(ReceivingReportFrame.this, filterTree,
          false)) != null) {
        Variant variant = new Variant(16);
        // Only the first selected record is used; its number passes back through validate, which
        // loads the receipt again.
        currentRecord = recordSet.getRecord(0);
        variant.setString((currentRecord.getField("GRN_NUM").getString()));
        return variant;
      } else {
        // Returning null when the chooser is cancelled leaves the column value unchanged.
        return null;
      }
    }
  }

  private class RcrNumSearchButtonAction implements ActionListener {

    public void actionPerformed(ActionEvent event) {
      // Lists receiving reports of type "R" that require acceptance, are not cancelled, and whose
      // receipt is at progress "TI"; only the first selected report fills the number field.
      ConditionTree filterTree = new ConditionTree();
      filterTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node1 = new ConditionLeafNode("DR_TYPE",
          22, "=");
      node1.setString("R");
      filterTree.addChildLast(filterTree.getRoot(), node1);
      ConditionLeafNode node2 = new ConditionLeafNode("ACPT_REQD",
          22, "=");
      node2.setString("T");
      filterTree.addChildLast(filterTree.getRoot(), node2);
      ConditionLeafNode node3 = new ConditionLeafNode("CANCELLED",
          22, "=");
      node3.setString("F");
      filterTree.addChildLast(filterTree.getRoot(), node3);
      ConditionLeafNode node4 = new ConditionLeafNode("GRN_PROGRESS",
          22, "=");
      node4.setString("TI");
      filterTree.addChildLast(filterTree.getRoot(), node4);

      RecordSet recordSet;
      if ((recordSet = new ReceivingReportFrame().select(
          ReceivingReportFrame.this, filterTree, false)) != null) {
        Record record = recordSet.getRecord(0);
        rcrNumField.setText(record.getField("RCR_NUM").getString());
      }
    }
  }

  private class RedoAction extends AbstractAction {

    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent event) {
      // The action passes itself, so the remote operation that runs is chosen by which action
      // instance fired.
      executeRemoteAction(redoAction);
    }
  }

  private class ResumeAction extends AbstractAction {

    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent event) {
      executeRemoteAction(resumeAction);
    }
  }

  private class ShowBxiLineCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      bxiLinePanel.setVisible(bxiLineProcCheckBox.isSelected());
    }
  }

  private class ShowDetailLineProcCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      boxPanel.setVisible(detailLineProcCheckBox.isSelected());
    }
  }

  private class SuspendAction extends AbstractAction {

    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent event) {
      executeRemoteAction(suspendAction);
    }
  }

  private class UIDClearAction extends AbstractAction {

    UIDClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      // The icon is loaded only at run time, so a visual designer can build the action without the
      // image resource.
      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/"
                + "clearDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes every UID row in one call; the edit listener does not adjust detail quantities
      // while the UID data set is loading.
      uidDataSet.deleteAllRows();
    }
  }

  private class UIDDeleteAction extends AbstractAction {

    UIDDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/"
                + "deleteDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (uidTable.getSelectedRowCount() > 1) {
        // Internal row ids are collected first because each delete shifts the visible row
        // positions; deleting by position in a single loop would remove the wrong rows after the
        // first one.
        int[] sel = uidTable.getSelectedRows();
        long[] rows = new long[sel.length];
        for (int i = 0; i < sel.length; ++i) {
          uidDataSet.goToRow(sel[i]);
          rows[i] = uidDataSet.getInternalRow();
        }
        for (long row : rows) {
          uidDataSet.goToInternalRow(row);
          uidDataSet.deleteRow();
        }
      } else {
        // With zero or one row selected, the dataset's current row is deleted.
        uidDataSet.deleteRow();
      }
    }
  }

  // Removing a UID row lowers the accepted quantity of its detail line, or
  // removes the line when only one unit remains.
  private class UidDataSetEditListener extends EditAdapter {

    @Override
    public void deleting(DataSet dataSet) {
      // Skips the quantity adjustment while this frame is itself emptying or reloading the UID
      // rows, so bulk deletes never cascade into the detail lines.
      if (clearing || (Boolean) detailLoadings.get(uidDataSet))
        return;
      try {
        // Raised before touching detailDataSet so that any listener fired by the detail delete or
        // update does not re-enter this adjustment; the finally block always lowers it again.
        clearing = true;
        DataRow lookupRow = new DataRow(detailDataSet, "LINE_NUM");
        lookupRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("LINE_NUM"));
        // Each UID row stands for one unit of the detail line with the same LINE_NUM; with an
        // accepted quantity of 1 the line is removed, otherwise it drops by one, e.g. 3 becomes 2.
        if (detailDataSet.locate(lookupRow, 32))
          if (detailDataSet.getBigDecimal("ACPT_QTY").compareTo(
              BigDecimal.ONE) == 0)
            detailDataSet.deleteRow();
          else
            detailDataSet.setBigDecimal("ACPT_QTY", detailDataSet.getBigDecimal(
                "ACPT_QTY").subtract(BigDecimal.ONE));
      } finally {
        clearing = false;
      }
    }
  }

  private class UidEnabledCheckBoxItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      // Held for the whole switch so the UID deletions below do not reduce detail quantities
      // through the UID edit listener.
      clearing = true;
      try {
        boolean uidEnabled = uidEnabledCheckBox.isSelected();
        if (uidEnabled) {
          detailPane.setEnabledAt(detailPane.indexOfComponent(uidPanel), true);
          detailTable.setEditable(false);
          productInputPanel.setUIDOpen(true);
          productInputPanel.setUIDOnly(true);
        } else {
          // Moves off the UID tab before disabling it, so the pane is not left showing a disabled
          // tab.
          if (detailPane.getSelectedIndex() == detailPane
              .indexOfComponent(uidPanel)) {
            detailPane.setSelectedIndex(detailPane.indexOfComponent(detailPane));
          }
          detailPane.setEnabledAt(detailPane.indexOfComponent(uidPanel), false);
          detailTable.setEditable(true);
          productInputPanel.setUIDOpen(false);
          productInputPanel.setUIDOnly(false);
        }
        // Turning UID entry on clears detail lines, since in that mode lines are built only from
        // scanned UIDs; turning it off keeps the lines and drops only the UID rows.
        if (uidEnabled)
          detailDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
        showStatus();
        showDetailStatus();
      } finally {
        clearing = false;
      }
    }
  }
}
