/*
 * Runs a grid where many shop-employee rows are typed or imported into one in-memory
 * StorageDataSet and then sent to the server's SellerLoad service in a single generate call. On
 * first open a background worker fetches three code tables and checks the user's permission; its
 * hook loads those tables into the pick-list datasets or closes the frame. Typing a shop code or
 * employee number runs a server lookup that fills the hidden ID and name columns, and the shared
 * applyingLookup flag stops the column listeners from reacting to the writes a lookup makes. Ditto
 * copies the selected row into pendingRecord and clicks New, which inserts a row and consumes that
 * copy. Button enablement and the row count label are recomputed from loadDataSet after data
 * changes.
 */
package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.retail.document.intf.SellerLoad;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 售货员批量录入客户端框架。
 */

public class SellerLoadFrame extends FunctionFrame {

  /**
   * Keeps the toolbar in step with the grid: every data change event except ID 3 recomputes button
   * states and the line count.
   */
  private class MasterDataSetChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent e) {
      if (e.getID() != 3) {
        updateActionStates();
      }
    }

    public void postRow(DataChangeEvent e) throws Exception {
      DataSet ds = listTable.getDataSet();

      // The table may have no dataset bound, so loadDataSet stands in for the open check.
      if (ds == null) {
        ds = loadDataSet;
      }

      // A closed dataset is skipped instead of being posted.
      if (!ds.isOpen()) {
        return;
      }

      super.postRow(e);
    }
  }

  /**
   * Seeds new rows and guards posts: inserting runs with the cursor still on the old row and
   * remembers its discount rate, and inserted writes that rate into the new row.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet ds) {
      // Carries the rate forward, e.g. inserting while on a row with 0.85 starts the new row at
      // 0.85, and a null rate stays null.
      ds.setBigDecimal("MIN_RT_DISC_RATE", defaultMinRtDiscRate);
      // These hidden code columns drive the three _DESC pick-list columns, so a new row starts
      // with descriptions for the codes "A", "T" and "A".
      ds.setString("PRSNL_STATUS", "A");
      ds.setString("SHARED", "T");
      ds.setString("EMPL_STATUS", "A");
    }

    public void inserting(DataSet ds) throws Exception {
      defaultMinRtDiscRate = ds.isNull("MIN_RT_DISC_RATE") ? null : ds
          .getBigDecimal("MIN_RT_DISC_RATE");
    }

    /**
     * New and edited rows pass the same required-field check, so a post with any blank required
     * column is refused with ColumnRequiredException.
     */
    public void adding(DataSet ds, ReadWriteRow row) throws Exception {
      checkRequiredColumns(ds, row, null);
    }

    public void updating(DataSet ds, ReadWriteRow row, ReadRow oldRow)
        throws Exception {
      checkRequiredColumns(ds, row, oldRow);
    }
  }

  private class MasterDataSetShopCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves a typed shop code against the server and, on a match, rewrites the code in its
     * canonical form and fills SHOP_ID, SHOP_NAME and any other row column the unit record shares
     * by name.
     */
    public void validate(DataSet ds, Column col, Variant newValue)
        throws Exception {
      // Trimming runs before the guard, so even codes written during a lookup are stored trimmed,
      // e.g. " S01 " becomes "S01".
      newValue.setString(newValue.getString().trim());

      // While a lookup is copying fields into the row, writes that reach this column must not
      // start another lookup.
      if (applyingLookup) {
        return;
      }

      // A blank code becomes an assigned null and clears SHOP_ID.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("SHOP_ID");
      } else {
        // The holder is given an empty TransientRecordSet for the helper to fill; state receives
        // the helper's message.
        VariantHolder vh = new VariantHolder();

        vh.value = new TransientRecordSet();

        VariantHolder state = new VariantHolder();

        try {
          // True means the code matched; only the first returned record is used.
          if (SysUnitHelper.get(null, newValue.toString(), null, true,
              SellerLoadFrame.this, vh, state)) {
            Record rec = ((RecordSet) vh.value).getRecord(0);

            newValue.setString(rec.getField("UNIT_CODE").getString());

            // Set only after the code itself is rewritten, so the copies below, including any into
            // SHOP_CODE or EMPL_NUM, skip those columns' lookups.
            applyingLookup = true;

            try {
              ds.setBigDecimal("SHOP_ID", rec.getField("UNIT_ID").getNumber());
              ds.setString("SHOP_NAME", rec.getField("UNIT_NAME").getString());

              // Copies the remaining unit fields into same-named columns, converted to each
              // column's data type; identity, operator and update-time fields are excluded, and
              // fields with no matching column are ignored.
              for (int i = 0; i < rec.fieldCount(); i++) {
                String fieldName = rec.getFormat()
                    .getFields().get(i).getName();

                if (fieldName.equals("UNIT_ID")
                    || fieldName.equals("UNIT_CODE")
                    || fieldName.equals("UNIT_NAME")
                    || fieldName.equals("OPR_ID")
                    || fieldName.equals("OPR_CODE")
                    || fieldName.equals("OPR_NAME")
                    || fieldName.equals("UPD_TIME")) {
                  continue;
                }

                if (ds.hasColumn(fieldName) == null) {
                  continue;
                }

                ds.setVariant(fieldName, DataSetHelper.getValueFromField(ds
                    .getColumn(fieldName).getDataType(), rec.getField(fieldName)));
              }
            } finally {
              // Reset in finally so a failed write cannot leave lookups switched off for later
              // edits.
              applyingLookup = false;
            }
          } else {
            // No match keeps the typed code but clears the shop ID and name, which makes the row
            // fail checkRequiredColumns on SHOP_NAME.
            ds.setAssignedNull("SHOP_ID");
            ds.setAssignedNull("SHOP_NAME");
          }
        } catch (Exception e) {
          // Any lookup failure is turned into an invalid-value error tied to this column,
          // rejecting the edit with the server's message.
          throw new DataAwareException(DataAwareException.INVALID_VALUE, e
              .getMessage(), col);
        }
      }

      // Refreshed here because a successful lookup changes row values outside normal data change
      // events.
      updateActionStates();
    }
  }

  private class MasterDataSetShopCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the unit selection dialog for the current OWNER_ID and returns the chosen UNIT_CODE as
     * a string value, or null if the dialog returns nothing.
     */
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet rs = SysOwnerUnitSelectDialog.select(SellerLoadFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), null,
          null, false, true);

      if (rs != null) {
        Variant newValue = new Variant(Variant.STRING);

        newValue.setString(rs.getRecord(0).getField("UNIT_CODE").getString());

        return newValue;
      }

      return null;
    }
  }

  private class MasterDataSetEmplNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves an employee number for the current owner with personnel type "EM" and fills EMPL_ID
     * and EMPL_NAME from PRSNL_ID and FULL_NAME.
     */
    public void validate(DataSet ds, Column col, Variant newValue)
        throws Exception {
      // Same guard as the shop-code listener: writes made during a shop lookup are not looked up
      // again.
      if (applyingLookup) {
        return;
      }

      // Only the emptiness test trims; a blank number becomes an assigned null and clears the ID
      // and name.
      if (newValue.getString().trim().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("EMPL_ID");
        ds.setAssignedNull("EMPL_NAME");
      } else {
        try {
          BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
              .getEnv("OWNER_ID");
          VariantHolder recordSet = new VariantHolder();

          recordSet.value = new TransientRecordSet();

          VariantHolder msg = new VariantHolder();

          if (SysPersonnelHelper.get(ownerId, newValue.toString(), "EM", true,
              SellerLoadFrame.this, recordSet, msg)) {
            Record rec = ((RecordSet) recordSet.value).getRecord(0);

            ds.setBigDecimal("EMPL_ID", rec.getField("PRSNL_ID").getNumber());
            ds.setString("EMPL_NAME", rec.getField("FULL_NAME").getString());
          } else {
            ds.setAssignedNull("EMPL_ID");
            ds.setAssignedNull("EMPL_NAME");
          }
        } catch (Exception e) {
          // Failures become an invalid-value error on this column, as for the shop code.
          throw new DataAwareException(DataAwareException.INVALID_VALUE, e
              .getMessage(), col);
        }
      }
    }
  }

  private class MasterDataSetEmplNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the personnel selection dialog with type "EM", keeps the picked record in
     * selectedPersonnelRecord and returns its PRSNL_NUM, or null when nothing is chosen.
     */
    public Variant customEdit(DataSet ds, Column col) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      RecordSet rs;

      rs = SysOwnerPersonnelSelectDialog.select(SellerLoadFrame.this, ownerId,
          "EM", null, false, false);

      if (rs != null) {
        selectedPersonnelRecord = rs.getRecord(0);

        Variant newValue = new Variant(Variant.STRING);

        newValue.setString(selectedPersonnelRecord.getField("PRSNL_NUM")
            .getString());

        return newValue;
      }

      return null;
    }
  }

  private class ClearAction extends AbstractAction {
    ClearAction() {
      // Each toolbar action takes its caption and tooltip from DataModel and loads its icon from
      // the class path only outside design time.
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes every grid row locally; nothing is sent to the server.
      loadDataSet.deleteAllRows();
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/close.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // The frame is set to DO_NOTHING_ON_CLOSE, so closing goes through this event and
      // internalFrameClosing, which stops the worker and disposes the frame.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class DittoAction extends AbstractAction {
    DittoAction() {
      super(DataModel.getDefault().getCaption("DITTO"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/copy.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DITTO"));
    }

    public void actionPerformed(ActionEvent e) {
      // Needs a selected table row to copy from.
      if (listTable.getSelectedRowCount() <= 0) {
        return;
      }

      // The selected row is copied into a detached DataRow, its columns are described in a
      // RecordFormat built from the dataset's metadata, and the values are saved into
      // pendingRecord.
      DataRow row = new DataRow(loadDataSet);

      loadDataSet.getDataRow(listTable.getSelectedRow(), row);

      RecordFormat rf = new RecordFormat("@");

      DataSetHelper.saveMetaToRecordFormat(loadDataSet, rf);

      pendingRecord = new Record(rf);

      DataSetHelper.saveRowToRecord(row, pendingRecord);
      // Goes through NewAction, whose insert is followed by applyPendingRecord filling the new row
      // from this copy.
      newButton.doClick();
    }
  }

  private class GenerateAction extends AbstractAction {
    GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/generate.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "GENERATE"));
    }

    public void actionPerformed(ActionEvent e) {
      // The server call runs on the worker, not on the Swing event thread.
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Posting first runs the required-field check on the row being typed and includes it in
          // the count; a refused post throws and the server is never called.
          if (loadDataSet.isEditing()) {
            loadDataSet.post();
          }

          if (loadDataSet.getRowCount() <= 0) {
            return null;
          }

          VariantHolder state = new VariantHolder();
          RecordSet iDataSet = new RecordSet();

          // Every row of loadDataSet is serialized into one RecordSet, so the whole grid goes in a
          // single generate call.
          DataSetHelper.saveToRecordSet(loadDataSet, iDataSet, true, null);

          // A false result means the server refused the batch; its message in state becomes the
          // exception text.
          if (!new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(SellerLoad.class).generate(null,
              iDataSet, state)) {
            throw new Exception((String) state.value);
          }

          return null;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // When the work returns, the sent rows are cleared from the grid and a done message is
          // shown.
          loadDataSet.deleteAllRows();
          listTable.setDataSet(loadDataSet);
          JOptionPane.showMessageDialog(SellerLoadFrame.this, DataModel
              .getDefault().getSentence("MSG_DONE"), getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
        }
      });
      worker.start();
    }
  }

  private class ImportAction extends AbstractAction {
    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/import.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      listTable.loadFromFile();
    }
  }

  private class NewAction extends AbstractAction {
    public NewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/add.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW"));
    }

    public void actionPerformed(ActionEvent e) {
      // The dataset is opened in initComponents; if it is not open, nothing is inserted.
      if (!loadDataSet.isOpen()) {
        return;
      }

      // Insertion runs the edit listener's inserting and inserted steps first, so a dittoed row
      // gets its defaults and then has them overwritten by the copied values.
      loadDataSet.insertRow(false);
      applyPendingRecord();
    }
  }

  private class RemoveAction extends AbstractAction {
    RemoveAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Deletes only the current row.
      loadDataSet.deleteRow();
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    /**
     * Does the one-time setup: attaches the worker's progress display to the frame, registers
     * loadDataSet for exception reporting, then fetches lookups and checks access in the
     * background.
     */
    public void internalFrameOpened(InternalFrameEvent e) {
      // firstOpen is cleared only in the success hook, so this body runs at most once per
      // successful start.
      if (!firstOpen) {
        return;
      }

      worker.attachDesktop(getTitle(), 3,
          bottomPanel, new Component[] { toolBar, listPanel, footerPanel });
      DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
          new DataSet[] { loadDataSet }, SellerLoadFrame.this);
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Both calls run inside the worker, so accessGranted is set before the hook reads it.
          Object lookups = fetchLookups();

          checkAccess();

          return lookups;
        }
      });
      worker.setCorrector(new WireWorker.Corrector() {
        // On error or resume the callbacks are cleared and the frame is closed, since it cannot
        // work without its lookups and permission check.
        public void correct(Throwable t) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      worker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // Callbacks are cleared first so later worker runs, such as Generate, do not inherit
          // this start-up corrector and resumer.
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          firstOpen = false;
          // 加载查询数据集
          boolean ok = true;

          try {
            // Fills the three pick-list datasets; a failure is shown and the frame then closes.
            loadLookups(result);
          } catch (Exception e) {
            ok = false;
            JOptionPane.showMessageDialog(SellerLoadFrame.this,
                ExceptionFormat.format(e), getTitle(),
                JOptionPane.ERROR_MESSAGE);
          }

          // 检查用户权限
          if (!accessGranted || !ok) {
            // The frame closes if the user lacks the SELLER_LOAD permission or the lookups failed
            // to load.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

            return;
          }

          updateActionStates();
        }
      });
      worker.start();
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // Stops any running background call before the frame is disposed.
      worker.interrupt();
      dispose();
    }

    public void internalFrameClosed(InternalFrameEvent e) {
      // If the toolbar's top-level ancestor is a Window at this point, as when it has been floated
      // out, that window is disposed too.
      Container c = toolBar.getTopLevelAncestor();

      if (c instanceof Window) {
        ((Window) c).dispose();
      }

      // Matches the registration made on first open.
      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
          new DataSet[] { loadDataSet });
    }
  }

  /**
   * Holds the rows being entered; the grid, every action and the generate call all work on it.
   */
  private StorageDataSet loadDataSet;
  private JToolBar toolBar;
  private JPanel listPanel;
  private JdbTable listTable;
  private JLabel lineCountLabel;
  private JLabel lineCountCaptionLabel;
  private JPanel footerPanel;
  private TableScrollPane tableScrollPane;
  private JPanel bottomPanel;
  private JButton closeButton;
  private JButton newButton;
  private JButton dittoButton;
  private JButton importButton;
  private JButton removeButton;
  private JButton clearButton;
  private JButton generateButton;
  /**
   * Pick-list sources for the three _DESC columns, filled by loadLookups.
   */
  private StorageDataSet penaltyStatusDataSet;
  private StorageDataSet sharedDataSet;
  private StorageDataSet emplStatusDataSet;
  /**
   * Set while a shop-code lookup writes into the row, so both column change listeners skip their
   * own lookups.
   */
  private boolean applyingLookup = false;
  private boolean firstOpen = true;
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * Written by checkAccess on the worker and read in the start-up hook.
   */
  private boolean accessGranted;
  /**
   * One-shot copy from Ditto, applied and cleared by applyPendingRecord on the next insert.
   */
  private Record pendingRecord = null;
  private Record selectedPersonnelRecord = null;
  /**
   * Rate taken from the row the cursor was on just before an insert.
   */
  private BigDecimal defaultMinRtDiscRate = null;
  /**
   * Actions are built as fields, before the constructor body, so initComponents can bind the
   * buttons to them.
   */
  private CloseAction closeAction = new CloseAction();
  private ClearAction clearAction = new ClearAction();
  private NewAction newAction = new NewAction();
  private RemoveAction removeAction = new RemoveAction();
  private GenerateAction generateAction = new GenerateAction();
  private ImportAction importAction = new ImportAction();
  private DittoAction dittoAction = new DittoAction();

  public SellerLoadFrame() {
    try {
      // Exceptions from building the UI are only printed; the frame is still packed.
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  private void initComponents() throws Exception {

    loadDataSet = new StorageDataSet();
    penaltyStatusDataSet = new StorageDataSet();
    sharedDataSet = new StorageDataSet();
    emplStatusDataSet = new StorageDataSet();

    Column shopId = new Column();

    shopId.setModel("SHOP.SHOP_ID");
    shopId.setVisible(0);

    Column ownerId = new Column();

    ownerId.setModel("SYS_UNIT_OWNER.OWNER_ID");
    ownerId.setVisible(0);

    Column shopCode = new Column();

    shopCode.setHeaderForeground(SystemColor.activeCaption);
    shopCode.setModel("SHOP.SHOP_CODE");
    // Custom-editable columns get an edit button that calls the matching custom edit listener.
    shopCode.setCustomEditable(true);
    shopCode
        .addColumnChangeListener(new MasterDataSetShopCodeColumnChangeListener());
    shopCode
        .addColumnCustomEditListener(new MasterDataSetShopCodeColumnCustomEditListener());

    Column shopNum = new Column();

    shopNum.setVisible(0);
    shopNum.setModel("SHOP.SHOP_NUM");

    Column shopName = new Column();

    shopName.setEditable(false);
    shopName.setModel("SHOP.SHOP_NAME");

    Column emplId = new Column();

    emplId.setModel("EMPLOYEE.EMPL_ID");
    emplId.setVisible(0);

    Column emplNum = new Column();

    emplNum.setModel("EMPLOYEE.EMPL_NUM");
    emplNum.setHeaderForeground(SystemColor.activeCaption);
    emplNum.setCustomEditable(true);
    emplNum
        .addColumnChangeListener(new MasterDataSetEmplNumColumnChangeListener());
    emplNum
        .addColumnCustomEditListener(new MasterDataSetEmplNumColumnCustomEditListener());

    Column emplName = new Column();

    emplName.setHeaderForeground(SystemColor.activeCaption);
    emplName.setModel("EMPLOYEE.EMPL_NAME");

    Column minRtDiscRate = new Column();

    minRtDiscRate.setModel("SHOP_EMP.MIN_RT_DISC_RATE");

    Column smpdCode = new Column();

    smpdCode.setModel("SHOP_EMP.SMPD_CODE");

    Column shared = new Column();

    shared.setVisible(0);
    shared.setModel("SYS_PRSNL.SHARED");

    Column sharedDesc = new Column();

    // Each _DESC column shows the DESCRIPTION of the lookup row whose CODE equals the hidden code
    // column named in the descriptor.
    sharedDesc.setPickList(new PickListDescriptor(sharedDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SHARED" }, "DESCRIPTION", true));
    sharedDesc.setModel("SYS_CODE_DESC.SHARED_DESC");
    sharedDesc.setHeaderForeground(SystemColor.activeCaption);

    Column penaltyStatus = new Column();

    penaltyStatus.setVisible(0);
    penaltyStatus.setModel("SYS_PRSNL.PRSNL_STATUS");

    Column penaltyStatusDesc = new Column();

    penaltyStatusDesc.setPickList(new PickListDescriptor(penaltyStatusDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PRSNL_STATUS" }, "DESCRIPTION", true));
    penaltyStatusDesc.setModel("SYS_CODE_DESC.PRSNL_STATUS_DESC");
    penaltyStatusDesc.setHeaderForeground(SystemColor.activeCaption);

    Column emplStatus = new Column();

    emplStatus.setVisible(0);
    emplStatus.setModel("EMPLOYEE.EMPL_STATUS");

    Column emplStatusDesc = new Column();

    emplStatusDesc.setHeaderForeground(SystemColor.activeCaption);
    emplStatusDesc.setPickList(new PickListDescriptor(emplStatusDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EMPL_STATUS" }, "DESCRIPTION", true));
    emplStatusDesc.setModel("SYS_CODE_DESC.EMPL_STATUS_DESC");
    loadDataSet.setColumns(new Column[] { shopId, ownerId, shopCode, shopNum,
        shopName, emplId, emplNum, emplName, minRtDiscRate, smpdCode, shared,
        sharedDesc, penaltyStatus, penaltyStatusDesc, emplStatus, emplStatusDesc });
    loadDataSet.addEditListener(new MasterDataSetEditListener());
    loadDataSet.addDataChangeListener(new MasterDataSetChangeListener());

    // set title
    setTitle(MessageFormat.format(DataModel.getDefault()
        .getCaption("LOADER_OF"), new Object[] {
        DataModel.getDefault().getCaption("SHOP_EMP") }));
    // set layout
    getContentPane().setLayout(new BorderLayout());
    // set default close operation
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    // add listeners
    addInternalFrameListener(new ThisInternalFrameListener());
    setResizable(true);
    setMaximizable(true);
    setIconifiable(true);
    setClosable(true);
    // init tool bar
    toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
        .getCaption("TOOL_BAR_OF"), new Object[] { DataModel.getDefault()
        .getCaption("SHOP_EMP") }));
    getContentPane().add(toolBar, BorderLayout.NORTH);
    // add close button
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();
    // add new button
    newButton = new JButton();
    newButton.setAction(newAction);
    newButton.setText("");
    toolBar.add(newButton);
    // add ditto button
    dittoButton = new JButton();
    dittoButton.setAction(dittoAction);
    dittoButton.setText("");
    toolBar.add(dittoButton);
    // add import button
    importButton = new JButton();
    importButton.setAction(importAction);
    importButton.setText("");
    toolBar.add(importButton);
    toolBar.addSeparator();
    // add remove button
    removeButton = new JButton();
    removeButton.setAction(removeAction);
    removeButton.setText("");
    toolBar.add(removeButton);
    // add clear button
    clearButton = new JButton();
    clearButton.setAction(clearAction);
    clearButton.setText("");
    toolBar.add(clearButton);
    toolBar.addSeparator();
    // add generate button
    generateButton = new JButton();
    generateButton.setAction(generateAction);
    generateButton.setText("");
    toolBar.add(generateButton);
    toolBar.addSeparator();

    // add list panel
    listPanel = new JPanel();
    listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    listPanel.setLayout(new BorderLayout());
    getContentPane().add(listPanel, BorderLayout.CENTER);
    // add list table
    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.setDataSet(loadDataSet);
    // Opened here so NewAction can insert rows before the start-up worker has finished.
    loadDataSet.open();
    tableScrollPane = new TableScrollPane();
    // 调整列表大小
    tableScrollPane.setPreferredSize(new Dimension(
        listTable.getRowHeight() * 35, listTable.getRowHeight() * 20));
    // add table
    tableScrollPane.setViewportView(listTable);
    listPanel.add(tableScrollPane, BorderLayout.CENTER);
    // add footer panel
    footerPanel = new JPanel();
    FlowLayout footerPanelLayout = new FlowLayout();

    footerPanelLayout.setAlignment(FlowLayout.RIGHT);
    footerPanel.setLayout(footerPanelLayout);
    listPanel.add(footerPanel, BorderLayout.SOUTH);
    // add line count label
    lineCountCaptionLabel = new JLabel();
    lineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    footerPanel.add(lineCountCaptionLabel);
    lineCountLabel = new JLabel();
    // Placeholder until updateActionStates writes the real row count.
    lineCountLabel.setText("0"); //$NON-NLS-1$
    footerPanel.add(lineCountLabel);
    // add bottom panel
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    // Left empty; the worker is attached to it on first open.
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);
  }

  /**
   * 查询基础数据，查询数据集包括: 布尔代码，人员状态，员工状态。
   */
  private Object fetchLookups() throws Exception {
    // Runs on the worker thread during start-up, one server query per code table.
    RecordSet booleanCodes = SysCodeHelper.getRecordSet("BOOLEAN");
    RecordSet prsnlStatusCodes = SysCodeHelper.getRecordSet("PRSNL_STATUS");
    RecordSet emplStatusCodes = SysCodeHelper.getRecordSet("EMPL_STATUS");

    // The order is fixed: loadLookups reads index 0 for SHARED, 1 for PRSNL_STATUS and 2 for
    // EMPL_STATUS.
    return new RecordSet[] { booleanCodes, prsnlStatusCodes, emplStatusCodes };
  }

  /**
   * 加载查询数据至查询数据集。
   */
  private void loadLookups(Object lookups) throws Exception {
    // Expects exactly the three-element array built by fetchLookups; anything else fails the cast
    // or index and the frame closes.
    DataSetHelper.loadFromRecordSet(sharedDataSet,
        ((RecordSet[]) lookups)[0]);
    DataSetHelper.loadFromRecordSet(penaltyStatusDataSet,
        ((RecordSet[]) lookups)[1]);
    DataSetHelper.loadFromRecordSet(emplStatusDataSet,
        ((RecordSet[]) lookups)[2]);
  }

  /**
   * 检验用户权限。
   */
  private void checkAccess() throws Exception {
    VariantHolder msg = new VariantHolder();

    // The result sets accessGranted; the message returned in msg is not shown.
    accessGranted = SysUserPaHelper.validate(null, "SELLER_LOAD", Global.UNKNOWN_ID,
        msg);
  }

  /**
   * 更新按钮的可用状态。
   */
  private void updateActionStates() {
    // New is always enabled; Remove needs a stored row or a new row being edited, e.g. an empty
    // grid with one row being typed enables Remove, Clear and Ditto but not Generate.
    newAction.setEnabled(true);
    removeAction.setEnabled(loadDataSet.getRowCount() > 0
        || loadDataSet.isEditingNewRow());
    clearAction.setEnabled(removeAction.isEnabled());
    dittoAction.setEnabled(removeAction.isEnabled());
    // Generate counts only stored rows; an unposted row is posted when Generate runs.
    generateAction.setEnabled(loadDataSet.getRowCount() > 0);
    // 更新行数
    lineCountLabel.setText(Integer.toString(loadDataSet.getRowCount()));
  }

  /**
   * 校验必须输入项。
   */
  private void checkRequiredColumns(DataSet ds, ReadWriteRow row,
      ReadRow oldRow)
      throws Exception {
    // Checks run in this order and stop at the first blank value after trimming, so only one
    // missing column is reported per post.
    if (row.getString("SHOP_CODE").trim().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SHOP_CODE"));
    }

    // SHOP_NAME is read-only and filled only by the shop-code lookup, so a blank name is reported
    // against the editable SHOP_CODE column.
    if (row.getString("SHOP_NAME").trim().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SHOP_CODE"));
    }

    if (row.getString("EMPL_NUM").trim().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("EMPL_NUM"));
    }

    if (row.getString("EMPL_NAME").trim().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("EMPL_NAME"));
    }

    if (row.getString("PRSNL_STATUS_DESC").trim().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PRSNL_STATUS_DESC"));
    }

    if (row.getString("SHARED_DESC").trim().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SHARED_DESC"));
    }

    if (row.getString("EMPL_STATUS_DESC").trim().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("EMPL_STATUS_DESC"));
    }
  }

  /**
   * 将复制的记录填入新插入的行。
   */
  private void applyPendingRecord() {
    // Without a pending copy, a new row keeps only the edit listener's defaults.
    if (pendingRecord == null) {
      return;
    }

    for (int i = 0; i < loadDataSet.getColumnCount(); i++) {
      // 只复制非计算列
      if (loadDataSet.getColumn(i).getCalcType() != 0) {
        continue;
      }

      Variant v = new Variant();

      DataSetHelper.loadValueFromField(0, v, pendingRecord
          .getField(loadDataSet.getColumn(i).getColumnName()));
      // Values go into the current row, which NewAction has just inserted.
      loadDataSet.setVariant(i, v);
    }

    // Cleared so the next New inserts a plain row again.
    pendingRecord = null;
  }
}
