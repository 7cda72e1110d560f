package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysUserPa;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      if (JOptionPane
          .showConfirmDialog(GoodsDeliveryNoteFrame.this, MessageFormat
              .format(DataModel.getDefault().getSentence(
                  "MSG_ABOLISH_OBJECT_PROMPT"), new Object[] {
                  DataModel.getDefault().getCaption("GDN") }),
              GoodsDeliveryNoteFrame.this.getTitle(),
              0, 3) != 0)
        return;
      runAction(abolishAction);
    }
  }

  private JdbTable boxTable;

  private class BoxAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      GoodsDeliveryNoteFrame.this.boxInputPanel.setVisible(GoodsDeliveryNoteFrame.this.boxAssisCheckBox
          .isSelected());
    }
  }

  private class BoxClearAction extends AbstractAction {
    BoxClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));

      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ae) {
      boxDataSet.deleteAllRows();
    }
  }

  private class BoxDataSetBoxCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // An empty box code is stored as null and every field copied from a box is cleared, together
      // with the cached box and its detail lines.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("BXI_ENABLED");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
        dataSet.setAssignedNull("SAT_ID");
        dataSet.setAssignedNull("EGN_STR");
        dataSet.setAssignedNull("BOX");
        boxRecord = null;
        boxDetailRecordSet = null;
      } else {
        try {
          // Get box data
          Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(Box.class);
          VariantHolder ok1 = new VariantHolder();
          // Slots 0 and 1 are filled before the call; slot 0 returns the box header and slot 1 its
          // detail lines.
          TransientRecordSet[] recordSets = new TransientRecordSet[3];
          recordSets[0] = new TransientRecordSet();
          recordSets[1] = new TransientRecordSet();
          ok1.value = recordSets;
          VariantHolder ok2 = new VariantHolder();
          if (box.get(newValue.getString(), ok1, ok2)) {
            boxRecord = ((RecordSet[]) ok1.value)[0].getRecord(0);
            if (!BoolStr.getBoolean(boxRecord.getField("EFFECTIVE")
                .toString()))
              throw new Exception(
                  MessageFormat
                      .format(
                          DataModel
                              .getDefault()
                              .getSentence("MSG_OBJECT_IS_NOT_VALID"),
                          new Object[] {
                              DataModel.getDefault()
                                  .getCaption("BOX"),
                              newValue.getString() }));

            // When the document requires assorted boxes, a box without that flag is rejected
            // before any field is copied to the row.
            if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))
                && !BoolStr.getBoolean(boxRecord.getField("BXI_ENABLED")
                    .toString()))
              throw new Exception(
                  MessageFormat
                      .format(
                          DataModel
                              .getDefault()
                              .getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
                          new Object[] {
                              DataModel.getDefault()
                                  .getCaption("BOX"),
                              newValue.getString(),
                              DataModel.getDefault().getCaption(
                                  "ASSORTED_BOX") }));

            boxDetailRecordSet = ((RecordSet[]) ok1.value)[1];

            dataSet.setString("BXI_ENABLED", boxRecord.getField(
                "BXI_ENABLED").getString());
            dataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField(
                "PROD_CLS_ID").getNumber());
            dataSet.setBigDecimal("COLOR_ID", boxRecord.getField("COLOR_ID")
                .getNumber());
            dataSet.setString("EDITION", boxRecord.getField("EDITION")
                .getString());
            // A null SAT_ID is not copied, so the row keeps its previous value in that case.
            if (!boxRecord.getField("SAT_ID").isNull())
              dataSet.setBigDecimal("SAT_ID", boxRecord.getField("SAT_ID")
                  .getNumber());
            dataSet.setString("EGN_STR", boxRecord.getField("EGN_STR")
                .getString());
            // A box line always starts as one box.
            dataSet.setBigDecimal("BOX", BigDecimal.ONE);
          } else
            throw new RemoteException((String) ok2.value);
        } finally {
          // The cached box header is kept only for assorted boxes; it is dropped otherwise,
          // including when the lookup above failed.
          if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
            boxRecord = null;
        }
      }
    }
  }

  private class BoxDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) throws Exception {
      // Only saved rows with a box code have quantities to take back; a new unsaved row has not
      // yet been added to the detail lines.
      if (!dataSet.isNull("BOX_CODE") && !dataSet.isEditingNewRow()) {
        // The expected quantities are reversed first, then the actual quantities, for both the
        // assortment lines and the detail lines.
        if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
          BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), true,
              bxiDataSet, "EXPD_BOX", null, null, null, null,
              new String[] { "BOX" });

        BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), true,
            detailDataSet, "EXPD_QTY", null, null, null, null,
            new String[] { "QTY" });

        if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
          BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), true,
              bxiDataSet, "BOX", null, null, null, null);

        BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), true,
            detailDataSet, "QTY", null, null, null, null);
      }
    }
  }

  private class BoxDeleteAction extends AbstractAction {
    BoxDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));

      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent ae) {
      if (boxTable.getSelectedRowCount() > 1) {
        // Selected view rows are turned into internal row ids before any delete, because deleting
        // shifts the positions of the rows that follow.
        int[] selectedRows = boxTable.getSelectedRows();
        long[] internalRows = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          boxDataSet.goToRow(selectedRows[i]);
          internalRows[i] = boxDataSet.getInternalRow();
        }
        for (long r : internalRows) {
          boxDataSet.goToInternalRow(r);
          boxDataSet.deleteRow();
        }
      } else {
        boxDataSet.deleteRow();
      }
    }
  }

  private class BoxImportFromDcAction extends AbstractAction {
    BoxImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/import.png")));

      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "IMPORT"));
    }

    public void actionPerformed(final ActionEvent ae) {
      // A pending edit is posted first so its row is in place before imported rows are merged into
      // it.
      if (boxDataSet.isEditing())
        boxDataSet.post();

      final ObjectHolder oh = new ObjectHolder();
      // The holder starts at zero, meaning no user decision is pending.
      oh.object = 0;

      final ProcessingDialog dialog = new ProcessingDialog();

      Thread t = new Thread(new Runnable() {
        public void run() {
          String errorMessage = null;

          try {
            String filename = DataCollectorFactory.getDevice(
                dataCollectorDevice).uploadFile();

            InputStream formatStream = ResourceLocater
                .loadStream(boxImportKey + ".format");
            final FormattedData data = new FormattedData(formatStream);
            formatStream.close();

            FileInputStream dataStream = new FileInputStream(filename);
            data.load(dataStream);
            dataStream.close();

            RecordSet dataSet = data.getData();

            final DataRow keyRow = new DataRow(boxDataSet, "BOX_CODE");
            // Each record is applied on the Swing event thread and this worker waits for it, so
            // the data set is only touched from one thread and the next record sees the previous
            // one's result.
            for (int i = 0; i < dataSet.recordCount()
                && ((Integer) oh.object) == 0; i++) {
              final ObjectHolder oh1 = new ObjectHolder();
              oh1.object = true;
              final Record record = dataSet.getRecord(i);
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String boxCode = record.getField("BOX_CODE")
                        .getString();
                    BigDecimal qty = record.getField("BOX")
                        .getNumber();
                    keyRow.setString("BOX_CODE", boxCode);
                    // An existing row with the same box code gets its box count increased instead
                    // of a second row, so repeated codes in the file add up to one line per box.
                    if (boxDataSet.locate(keyRow, 32)) {
                      boxDataSet.editRow();
                      boxDataSet.setBigDecimal("BOX", boxDataSet
                          .getBigDecimal("BOX").add(qty));
                    } else {
                      boxDataSet.insertRow(false);
                      boxDataSet.setString("BOX_CODE", boxCode);
                      boxDataSet.setBigDecimal("BOX", qty);
                      boxDataSet.post();
                    }
                  } catch (Exception e) {
                    // On failure the pending edit or insert is cancelled so the half-set row is
                    // not left behind, and the message goes to the dialog, which then sets the
                    // shared holder to the user's choice.
                    boxDataSet.cancel();
                    dialog.request(e.getMessage());
                    oh1.object = false;
                  }
                }
              });

              if ((Boolean) oh1.object) {
                continue;
              }

              // The worker blocks here until the dialog writes a non-zero choice into the holder
              // and notifies it; an interrupt leaves the wait loop with whatever value is held.
              synchronized (oh) {
                while (((Integer) oh.object) == 0)
                  try {
                    oh.wait();
                  } catch (InterruptedException ie) {
                    break;
                  }
              }
              // 2 retries the current record, 3 skips it, anything else stops the import
              if (((Integer) oh.object) == 2) {
                oh.object = 0;
                // The index is stepped back so the loop's increment lands on the same record
                // again.
                i--;
                continue;
              }
              if (((Integer) oh.object) == 3) {
                oh.object = 0;
                continue;
              }
              // Any choice other than retry or skip marks the import as stopped, which also ends
              // the loop condition that requires the holder to be zero.
              oh.object = 4;
              break;
            }
          } catch (Exception e) {
            // An interrupted import is not reported as an error; other exceptions are formatted
            // and shown after the dialog closes.
            if (!(e instanceof InterruptedException))
              errorMessage = ExceptionFormat.format(e);
          }

          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                dialog.close();
                // Moving to the current row again makes bound controls pick up the rows changed
                // during the import.
                boxDataSet.goToRow(boxDataSet.getRow());
              }
            });
          } catch (Exception e2) {
            // Ignore
          }

          if (errorMessage != null) {
            final String message = errorMessage;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(GoodsDeliveryNoteFrame.this,
                    message, getTitle(), 0);
              }
            });
          }
        }
      });

      dialog.start(GoodsDeliveryNoteFrame.this, oh, resourceBundle
          .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), t);
    }
  }

  private class BoxListAction extends AbstractAction {
    BoxListAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "LIST_OF"), new Object[] { DataModel.getDefault().getCaption(
          "BOX") }), null);
    }

    public void actionPerformed(ActionEvent ae) {
      int[] selectedRows = listTable.getSelectedRows();
      // With nothing selected in the list, the current master row is used.
      if (selectedRows.length == 0)
        selectedRows = new int[] { masterDataSet.getRow() };
      long internalRow = masterDataSet.getInternalRow();

      ConditionTree tree = new ConditionTree();
      tree.setRoot(new ConditionJointNode("OR"));
      // Events are turned off while moving through the master rows so that navigation does not
      // reload details for each row; the finally block returns to the starting row and turns
      // events back on even if building the condition fails.
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      try {
        for (int r : selectedRows) {
          masterDataSet.goToRow(r);
          // Each selected note adds one AND group of type, unit and number under the OR root, so
          // the list shows boxes related to any of the selected notes.
          ConditionJointNode and = new ConditionJointNode("AND");
          tree.addChildLast(tree.getRoot(), and);
          ConditionLeafNode leaf = new ConditionLeafNode("REL_DOC_TYPE",
              22, "=");
          leaf.setString("GDN");
          tree.addChildLast(and, leaf);
          leaf = new ConditionLeafNode("REL_DOC_UNIT_ID", 1,
              "=");
          leaf.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
          tree.addChildLast(and, leaf);
          leaf = new ConditionLeafNode("REL_DOC_NUM", 22, "=");
          leaf.setString(masterDataSet.getString("STB_NUM"));
          tree.addChildLast(and, leaf);
        }
      } finally {
        masterDataSet.goToInternalRow(internalRow);
        masterDataSet.enableDataSetEvents(true);
        masterLoading = false;
      }

      DocHelper.show(GoodsDeliveryNoteFrame.this, "BXN", tree);
    }
  }

  private class BoxNewAction extends AbstractAction {
    BoxNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));

      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ae) {
      try {
        boxDataSet.insertRow(false);
      } catch (DataSetException dse) {
        // When exception listeners are registered the error is passed to them with the box table
        // as the source; otherwise it is rethrown.
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(boxDataSet, boxTable, dse));
        else
          throw dse;
      }
    }
  }

  private JLabel bxiTtlBoxLabel;

  private JCheckBox boxAssisCheckBox;

  private JLabel statusLabel;

  private JdbTextField boxCodeField;

  private JLabel infoLabel;

  private JLabel boxRowCountLabel;

  private ProductInputPanel productInputPanel;

  private BoxInputPanel boxInputPanel;

  private PssInfoPanel pssInfoPanel;

  private StorageDataSet boxDataSet;

  private StorageDataSet uidDataSet;

  private TdDataSet bxiDataSet;

  private RecordSet boxDetailRecordSet = null;

  private Record boxRecord = null;

  private RecordSet lineRecordSet = null;

  private RecordSet appCostLines = null;

  private Record sourceDocRecord = null;

  private boolean splEnabled = false;

  private String dataCollectorDevice = null;

  private String boxImportKey = null;

  private String cachedKey = null;

  private boolean limitedAddRights = false;

  private HashMap<String, ArrayList<String>> actionRights = new HashMap<String, ArrayList<String>>();

  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(GoodsDeliveryNoteFrame.class.getPackage().getName()
          + ".Res");

  private AbolishAction abolishAction = new AbolishAction();

  private boolean clearDetailIfChanged(String changedProperty) {
    // When every detail set is already empty there is nothing to lose, so the change goes ahead
    // without asking.
    if (detailDataSet.getRowCount() <= 0 && bxiDataSet.getRowCount() <= 0
        && boxDataSet.getRowCount() <= 0 && uidDataSet.getRowCount() <= 0)
      return true;

    // If the user declines, false is returned and all four sets stay as they are; if the user
    // confirms, all four are emptied together.
    if (JOptionPane.showConfirmDialog(this, MessageFormat.format(DataModel
        .getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
        new Object[] { changedProperty }), getTitle(),
        0, 3) != 0)
      return false;

    detailDataSet.deleteAllRows();
    bxiDataSet.deleteAllRows();
    boxDataSet.deleteAllRows();
    uidDataSet.deleteAllRows();

    return true;
  }

  private boolean loadUserPrivileges(String addRights) throws Exception {
    ArrayList<String> userRightList = new ArrayList<String>();
    // The list is registered under the right's key before any check, so even a failed lookup
    // leaves an entry for that key.
    actionRights.put(addRights, userRightList);

    VariantHolder ok = new VariantHolder();
    // Full rights are recorded as the single entry "*"; the per-action lookup runs only without
    // full rights and when limited rights are enabled.
    if (SysUserPaHelper.validate(null, addRights, Global.UNKNOWN_ID, ok))
      userRightList.add("*");
    else if (limitedAddRights) {
      ConditionTree condition = new ConditionTree();
      condition.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode leaf = new ConditionLeafNode("PRIV_ID",
          22, "LL");
      // Privilege ids for this right are matched by the "<right>@" prefix, and the part after the
      // first "@" is the action name; for example "X@EDIT" adds "EDIT", and ids without "@" are
      // skipped.
      leaf.setString(addRights + "@");
      condition.addChildLast(condition.getRoot(), leaf);

      HashMap<String, Object> username = new HashMap<String, Object>();
      username.put("bound", condition);

      SysUserPa pa = (SysUserPa) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUserPa.class);
      VariantHolder recordset = new VariantHolder();
      recordset.value = new TransientRecordSet();
      if (pa.listSummary(null, username, recordset, ok)) {
        RecordSet rs = (RecordSet) recordset.value;
        if (rs.recordCount() > 0)
          for (int i = 0; i < rs.recordCount(); i++) {
            String[] privAction = rs.getRecord(i).getField("PRIV_ID")
                .getString().split("@");
            if (privAction.length > 1 && !userRightList.contains(privAction[1]))
              userRightList.add(privAction[1]);
          }
      } else
        throw new Exception((String) ok.value);
    }

    // True means the user has full rights or at least one permitted action.
    return (userRightList.size() > 0 ? true : false);
  }

  @Override
  protected void afterNavigate() {
    // Values cached for the previous master row are cleared so the next row does not use them.
    appCostLines = null;
    lineRecordSet = null;
    sourceDocRecord = null;
    splEnabled = false;
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      refreshInfoPanels();
    }
  }
}
