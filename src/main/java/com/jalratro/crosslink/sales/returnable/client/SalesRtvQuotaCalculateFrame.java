/*
 * Internal frame where the user builds a list of vendees and, optionally, product classes, picks a
 * date range and two calculation switches, and then has the server-side SalesRtvQuota service
 * calculate for each vendee in turn. Two in-memory StorageDataSets back the vendee and
 * product-class tables. Column validators turn each typed or picked code into its ID and name, and
 * the shared record fields let the selection dialogs pass an already-fetched record to a
 * validator. On first open a background worker checks the user's permission and sets the from
 * date, and the frame closes if either step fails. The same worker later runs the calculation, and
 * the toolbar actions are re-enabled from the row counts whenever the data changes.
 */
package com.jalratro.crosslink.sales.returnable.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.sales.returnable.intf.SalesRtvQuota;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SalesRtvQuotaCalculateFrame extends FunctionFrame {
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      // Icons are loaded from the classpath only at run time, so a GUI builder can instantiate the
      // action without the image resources.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // The frame's default close operation is DO_NOTHING_ON_CLOSE, so closing only happens
      // through this event, which ThisInternalFrameListener answers by interrupting the worker and
      // disposing the frame.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class ProdClsBatchAction extends AbstractAction {
    ProdClsBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batch.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      RecordSet prodClasses;

      // A null result means the dialog returned no selection, and then nothing changes.
      if ((prodClasses = ProductClassSelectDialog.select(SalesRtvQuotaCalculateFrame.this, null, true,
                                                         false)) != null) {
        // Posting first commits any row still being edited, so the inserted rows do not merge with
        // it.
        prodClsDataSet.post();

        for (int i = 0; i < prodClasses.recordCount(); i++) {
          // The chosen record is stored in prodClsRecord before the code is set. The code column's
          // validator sees that the cached code matches, takes ID and name from this record and
          // skips a second server lookup, then clears the field again.
          prodClsRecord = prodClasses.getRecord(i);
          prodClsDataSet.insertRow(false);
          prodClsDataSet.setString("PROD_CLS_CODE", prodClsRecord.getField("PROD_CLS_CODE").getString());
          prodClsDataSet.post();
        }
      }
    }
  }

  private class ProdClsClearAction extends AbstractAction {
    ProdClsClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes every product-class row. With no rows, RunAction sends a null list instead of an
      // empty array.
      prodClsDataSet.deleteAllRows();
    }
  }

  private class ProdClsDataSetDataChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent e) {
      // Events with this ID are ignored. Every other change refreshes the enabled state of the
      // toolbar actions.
      if (e.getID() == 3) {
        return;
      }

      updateActionStates();
    }
  }

  private class ProdClsDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVal) throws
        Exception {
      String prodClsCode = newVal.getString();

      // An empty code is legal and clears the derived ID and name, so a row can be emptied without
      // a lookup.
      if (prodClsCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
      }
      else {
        // The lookup is skipped only when a dialog has already cached a record with exactly this
        // code. For example, after picking code A in the dialog and then typing B, the codes
        // differ, so B is fetched from the server.
        if ((prodClsRecord == null) || (prodClsRecord.getField("PROD_CLS_CODE").
            getString().equals(prodClsCode) == false)) {
          VariantHolder prodClsFlag = new VariantHolder();
          VariantHolder prodClsRset = new VariantHolder();
          // The helper fills a holder whose value is an array of record sets. Only slot 0 is read
          // afterwards, as the result of the lookup.
          TransientRecordSet[] recordSet = new TransientRecordSet[2];
          recordSet[0] = new TransientRecordSet();
          prodClsRset.value = recordSet;

          // When the lookup fails, the message returned in prodClsFlag becomes the exception text,
          // and throwing from validate rejects the new value.
          if (!ProductClassHelper.get(prodClsCode, true, SalesRtvQuotaCalculateFrame.this, prodClsRset,
              prodClsFlag)) {
            throw new Exception( (String) prodClsFlag.value);
          }

          prodClsRecord = ( (RecordSet[])prodClsRset.value)[0].getRecord(0);
          // The entered value is replaced with the code stored on the record, so the cell shows
          // the stored form of the code rather than the text as typed.
          newVal.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
        }

        // The hidden ID column is what RunAction later sends to the server, so it must be filled
        // whenever a code is accepted.
        dataSet.
            setBigDecimal("PROD_CLS_ID",
                          prodClsRecord.getField("PROD_CLS_ID").getNumber());
        dataSet.setString("PROD_NAME",
                          prodClsRecord.getField("PROD_NAME").getString());
        // Clearing the cache keeps a stale record from short-circuiting the next validation.
        prodClsRecord = null;
      }
    }
  }

  private class ProdClsDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet prodClasses;

      // In this call the dialog gets false where the batch action passes true. Only the first
      // returned record is used.
      if ((prodClasses = ProductClassSelectDialog.select(SalesRtvQuotaCalculateFrame.this, null,
              false, false)) != null) {
        // The record is cached so that the validator triggered by the returned value reuses it
        // instead of querying the server again.
        prodClsRecord = prodClasses.getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());

        return value;
      }

      // Returning null leaves the cell unchanged when the dialog gives back no selection.
      return null;
    }
  }

  private class ProdClsDeleteAction extends AbstractAction {
    ProdClsDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Deletes the current row of the product-class table, and the data-change listener then
      // refreshes the button states.
      prodClsDataSet.deleteRow();
    }
  }

  private class ProdClsNewAction extends AbstractAction {
    ProdClsNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Inserts an empty row. Its code is filled and validated when the user types or picks one.
      prodClsDataSet.insertRow(false);
    }
  }

  private class RunAction extends AbstractAction {
    RunAction() {
      super(DataModel.getDefault().getCaption("CALCULATE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CALCULATE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Both data sets are posted so that an edit still in progress is included in the rows read
      // below.
      vendeeDataSet.post();
      prodClsDataSet.post();

      // A cloned view is walked instead of the data set itself, so the table's current row does
      // not move while the IDs are collected.
      DataSetView vendeeView = vendeeDataSet.cloneDataSetView();
      final BigDecimal[] vendeeIds = new BigDecimal[vendeeView.rowCount()];
      final String[] vendeeNums = new String[vendeeView.rowCount()];

      for (int i = 0; i < vendeeView.rowCount(); i++) {
        vendeeView.goToRow(i);
        vendeeIds[i] = vendeeView.getBigDecimal("VENDEE_ID");
        vendeeNums[i] = vendeeView.getString("VENDEE_NUM");
      }

      final Map params = new HashMap();

      Date fromDate = fromDatePicker.getDate();
      Date toDate = toDatePicker.getDate();
      Boolean calcRtvQta = rtvQuotaCheckBox.isSelected();
      Boolean calcUsedVal = usedValueCheckBox.isSelected();
      // The product-class IDs go into an array that is replaced by null when there are no rows. A
      // null PROD_CLS_LIST therefore stands for an empty product-class table.
      BigDecimal[] prodClsArray = new BigDecimal[prodClsDataSet.rowCount()];
      DataSetView prodClsView = prodClsDataSet.cloneDataSetView();

      for (int i = 0; i < prodClsView.rowCount(); i++) {
        prodClsView.goToRow(i);
        prodClsArray[i] = prodClsView.getBigDecimal("PROD_CLS_ID");
      }

      if (prodClsDataSet.rowCount() == 0) {
        prodClsArray = null;
      }

      params.put("FROM_DATE", fromDate);
      params.put("TO_DATE", toDate);
      params.put("CALC_RTV_QTA", calcRtvQta);
      params.put("CALC_USED_VAL", calcUsedVal);
      params.put("PROD_CLS_LIST", prodClsArray);

      // The worker runs off the event thread. The vendee IDs, numbers and parameter map are final
      // locals captured here, so later edits to the tables do not affect a run in progress.
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder discFlag = new VariantHolder();
          // A stub is created from the current session for each run, and the same map is passed
          // for every vendee.
          SalesRtvQuota target = new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(SalesRtvQuota.class);

          for (int i = 0; i < vendeeIds.length; i++) {
            // The progress step names the vendee being processed by its number.
            worker.stepInto(MessageFormat.format(DataModel.getDefault().
                getSentence("MSG_PROCESSING_OBJECT"), vendeeNums[i]));

            // The first vendee that returns false stops the loop with the server's message.
            // Vendees already processed keep their results, and the remaining ones are not sent.
            if (!target.calculate(vendeeIds[i], (HashMap) params, discFlag)) {
              throw new Exception( (String) discFlag.value);
            }
          }

          return null;
        }
      });
      // This hook replaces any earlier one and shows the completion message once the run ends.
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          JOptionPane.showMessageDialog(SalesRtvQuotaCalculateFrame.this,
                                        DataModel.getDefault().getSentence(
              "MSG_DONE"), getTitle(),
                                        1);
        }
      });
      worker.start();
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent e) {
      // Initial setup happens only on the first open, because firstOpen is cleared by the hook
      // below.
      if (firstOpen == false) {
        return;
      }

      // Both tables are kept sorted by their code column, VENDEE_NUM for vendees and PROD_CLS_CODE
      // for product classes.
      vendeeDataSet.setSort(new SortDescriptor("UIDX$",
                                               new String[] {"VENDEE_NUM"},
                                               new boolean[1],
                                               java.util.Locale.getDefault().
                                               toString(),
                                               3));
      prodClsDataSet.setSort(new SortDescriptor("UIDX$",
                                                new String[] {
                                                "PROD_CLS_CODE"},
                                                new boolean[1],
                                                java.util.Locale.getDefault().
                                                toString(),
                                                3));

      // The worker is bound to the frame's title and the empty southPanel, and is given the main
      // toolbar and list panel as the components it is attached with.
      worker.attachDesktop(getTitle(), 3, southPanel,
                           new Component[] {
                           mainToolBar, listPanel});

      //Set the background process to fetch initial data.
      worker.setWorker(new WireWorker.Worker() {
        // Runs in the background. fetchInitialData returns null, and checkAccess stores its answer
        // in accessGranted, which the hook reads once this work is done.
        public Object work() throws Throwable {
          Object initialData = fetchInitialData();
          checkAccess();
          return initialData;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          //Run this hook only once.
          worker.setHook(null);

          // Clearing firstOpen here, before the result is checked, keeps the setup from running
          // again even if the frame is about to close.
          firstOpen = false;

          boolean ok = true;

          // The from date is set to January 1 of the current year. A failure here is shown to the
          // user and causes the frame to close.
          try {
            setDefaultFromDate(result);
          }
          catch (Exception ex) {
            ok = false;
            JOptionPane.showMessageDialog(SalesRtvQuotaCalculateFrame.this,
                                          ExceptionFormat.format(ex),
                                          getTitle(),
                                          0);
          }

          // The frame closes itself when permission was refused or the date could not be set, so
          // the user never gets a usable form in those cases.
          if ((accessGranted == false) || (ok == false)) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            return;
          }

          // Button states are set only once the checks have passed.
          updateActionStates();
        }
      });
      worker.start();
    }

    public void internalFrameClosed(InternalFrameEvent e) {
      // Any window still holding one of the three toolbars, such as a toolbar dragged out into its
      // own floating window, is disposed so it does not outlive the frame.
      JToolBar[] toolBars = {
          mainToolBar, vendeeToolBar, prodClsToolBar
      };

      for (int i = 0, limit = toolBars.length; i < limit; i++) {
        Container c = toolBars[i].getTopLevelAncestor();

        if (c instanceof Window) {
          ((Window)c).dispose();
        }
      }
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // The background work is interrupted before disposal, so a calculation or initial load stops
      // when the frame is closed.
      worker.interrupt();
      dispose();
    }
  }

  private class VendeeBatchAction extends AbstractAction {
    VendeeBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batch.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      RecordSet vendees;

      // The owner unit dialog is limited to the OWNER_ID from the session environment and the "VE"
      // unit kind. A null result means the dialog returned no selection.
      if ((vendees = SysOwnerUnitSelectDialog.select(SalesRtvQuotaCalculateFrame.this, ( (BigDecimal) Consumer.
          getDefaultConsumer().getEnv("OWNER_ID")), "VE", null, true,
          true)) != null) {
        // Any edit in progress is posted first, so each selected vendee gets its own new row.
        vendeeDataSet.post();

        for (int i = 0; i < vendees.recordCount(); i++) {
          // Setting VENDEE_NUM fires the vendee number validator, which always queries the server
          // itself and fills ID, name and PSA_CTLR.
          vendeeRecord = vendees.getRecord(i);
          vendeeDataSet.insertRow(false);
          vendeeDataSet.setString("VENDEE_NUM",
                                  vendeeRecord.getField("UNIT_NUM").getString());
          vendeeDataSet.post();
        }
      }
    }
  }

  private class VendeeClearAction extends AbstractAction {
    VendeeClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes every vendee row, after which a run has no vendees to process.
      vendeeDataSet.deleteAllRows();
    }
  }

  private class VendeeDataSetDataChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent e) {
      // Same filter as the product-class listener: events with this ID skip the refresh.
      if (e.getID() == 3) {
        return;
      }

      updateActionStates();
    }
  }

  private class VendeeDataSetEditListener extends EditAdapter {
    /**
     * Inserts and updates need no handling here and are left empty.
     */
    public void adding(DataSet dataSet, ReadWriteRow insertRow) {
    }

    public void updating(DataSet dataSet, ReadWriteRow modifyRow,
                         ReadRow selectRow) {
    }

    /**
     * Refreshes the toolbar actions as soon as a row begins to be edited, before it is posted.
     */
    public void modifying(DataSet dataSet) {
      updateActionStates();
    }
  }

  private class VendeeDataSetVendeeNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVal) {
      // An empty number is stored as null and clears the derived ID and name, so a row can be
      // emptied without a server call.
      if (newVal.getString().length() == 0) {
        newVal.setNull(1);
        dataSet.setAssignedNull("VENDEE_ID");
        dataSet.setAssignedNull("VENDEE_NAME");
      }
      else {
        // Unlike the product-class validator, this one always does a remote lookup, even when the
        // value came from the selection dialog.
        Vendee target = new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession()).newStub(
            Vendee.class);
        VariantHolder errorText = new VariantHolder();
        VariantHolder vendeeRset = new VariantHolder();

        vendeeRset.value = new TransientRecordSet();

        // The lookup key is the typed number together with the session's OWNER_ID, so numbers
        // resolve only within the current owner.
        Object params[] = new Object[] {
            newVal.getString(),
            ( (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"))};

        try {
          // A false return is turned into an exception carrying the server's message, which the
          // catch below rewraps.
          if (!target.get(params, vendeeRset, errorText)) {
            throw new Exception( (String) errorText.value);
          }

          // Only the first record is used. Its PSA_CTLR, VENDEE_ID and VENDEE_NAME are copied into
          // the hidden and read-only columns of the row.
          vendeeRecord = ( (RecordSet) vendeeRset.value).getRecord(0);
          dataSet.setString("PSA_CTLR",
                            vendeeRecord.getField("PSA_CTLR").getString());
          dataSet.
              setBigDecimal("VENDEE_ID",
                            vendeeRecord.getField("VENDEE_ID").getNumber());
          dataSet.setString("VENDEE_NAME",
                            vendeeRecord.getField("VENDEE_NAME").getString());
          vendeeRecord = null;
        }
        catch (Exception ex) {
          // Any failure, including the remote call itself, is rethrown as a DataAwareException
          // tied to this column, which rejects the entered value.
          throw new DataAwareException(1004,
                                       ex.getMessage(), column, null);
        }
      }
    }
  }

  private class VendeeDataSetVendeeNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet vendees;

      // In this call the dialog gets false where the batch action passes true. The number of the
      // first returned unit is handed back as the new cell value and is then validated like a
      // typed number.
      if ((vendees = SysOwnerUnitSelectDialog.select(SalesRtvQuotaCalculateFrame.this, ( (BigDecimal) Consumer.
          getDefaultConsumer().getEnv("OWNER_ID")), "VE", null, false,
          true)) != null) {
        Variant value = new Variant(Variant.STRING);
        value.setString(vendees.getRecord(0).getField("UNIT_NUM").getString());

        return value;
      }

      // Returning null leaves the cell unchanged when the dialog gives back no selection.
      return null;
    }
  }

  private class VendeeDeleteAction extends AbstractAction {
    VendeeDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Deletes the current vendee row, and the data-change listener then refreshes the button
      // states.
      vendeeDataSet.deleteRow();
    }
  }

  private class VendeeNewAction extends AbstractAction {
    VendeeNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Inserts an empty vendee row, which is filled through its number column.
      vendeeDataSet.insertRow(false);
    }
  }

  /**
   * One worker serves both the initial load on first open and every calculation run. Each use
   * installs its own work and hook before start.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * True until the first open's hook runs, and guards the one-time setup in internalFrameOpened.
   */
  private boolean firstOpen = true;
  private StorageDataSet vendeeDataSet;
  private TableScrollPane vendeeScrollPane;
  private JdbTable vendeeTable;
  private StorageDataSet prodClsDataSet;
  private TableScrollPane prodClsScrollPane;
  private JdbTable prodClsTable;
  /**
   * Set by the vendee batch action for each selected unit. The vendee validator clears it after a
   * successful lookup.
   */
  private Record vendeeRecord = null;
  /**
   * Passes a looked-up product class from the selection dialog or batch action to the code
   * validator, which uses it only when its code equals the new value and then clears it.
   */
  private Record prodClsRecord = null;
  /**
   * Written on the worker thread by checkAccess and read by the open hook after the work
   * completes. It stays false until permission is confirmed.
   */
  private boolean accessGranted = false;
  private CloseAction closeAction = new CloseAction();
  private RunAction runAction = new RunAction();
  private VendeeNewAction vendeeNewAction = new VendeeNewAction();
  private VendeeBatchAction vendeeBatchAction = new VendeeBatchAction();
  private VendeeDeleteAction vendeeDeleteAction = new VendeeDeleteAction();
  private VendeeClearAction vendeeClearAction = new VendeeClearAction();
  private ProdClsNewAction prodClsNewAction = new ProdClsNewAction();
  private ProdClsBatchAction prodClsBatchAction = new ProdClsBatchAction();
  private ProdClsDeleteAction prodClsDeleteAction = new ProdClsDeleteAction();
  private ProdClsClearAction prodClsClearAction = new ProdClsClearAction();
  private JPanel actionPanel;
  private JButton runButton;
  private JButton closeButton;
  private JToolBar mainToolBar;
  private JLabel fromDateLabel;
  private JPanel southPanel;
  private JPanel optionPanel;
  private JDatePicker fromDatePicker;
  private JLabel toDateLabel;
  private JDatePicker toDatePicker;
  private JLabel expiryDateLabel;
  private JDatePicker expiryDatePicker;
  private JPanel listPanel;
  private JPanel centerPanel;
  private JCheckBox rtvQuotaCheckBox;
  private JPanel checkBoxPanel;
  private JCheckBox usedValueCheckBox;
  private JPanel vendeePanel;
  private JToolBar vendeeToolBar;
  private JButton vendeeNewButton;
  private JButton vendeeDeleteButton;
  private JButton vendeeClearButton;
  private JPanel prodClsPanel;
  private JToolBar prodClsToolBar;
  private JButton prodClsNewButton;
  private AbstractButton prodClsDeleteButton;
  private JButton prodClsBatchButton;
  private JButton vendeeBatchButton;
  private JButton prodClsClearButton;
  private JPanel checkBoxFillerPanel;

  /**
   * New and batch actions are always enabled. Delete and clear are enabled only when the table has
   * at least one row. For example, with zero vendee rows and two product-class rows, only the
   * product-class delete and clear buttons work.
   */
  private void updateActionStates() {
    if (vendeeDataSet.getRowCount() > 0) {
      vendeeNewAction.setEnabled(true);
      vendeeBatchAction.setEnabled(true);
      vendeeDeleteAction.setEnabled( (vendeeDataSet.getRowCount() > 0) ||
                                    vendeeDataSet.isEditingNewRow());
      vendeeClearAction.setEnabled(vendeeDeleteAction.isEnabled());
    }
    else {
      vendeeNewAction.setEnabled(true);
      vendeeBatchAction.setEnabled(true);
      vendeeDeleteAction.setEnabled(false);
      vendeeClearAction.setEnabled(false);
    }

    if (prodClsDataSet.getRowCount() > 0) {
      prodClsNewAction.setEnabled(true);
      prodClsBatchAction.setEnabled(true);
      prodClsDeleteAction.setEnabled( (prodClsDataSet.getRowCount() > 0) ||
                                     prodClsDataSet.isEditingNewRow());
      prodClsClearAction.setEnabled(prodClsDeleteAction.isEnabled());
    }
    else {
      prodClsNewAction.setEnabled(true);
      prodClsBatchAction.setEnabled(true);
      prodClsDeleteAction.setEnabled(false);
      prodClsClearAction.setEnabled(false);
    }
  }

  /**
   * Runs on the worker thread during the first open, and its result is passed to the open hook.
   */
  private Object fetchInitialData() throws RemoteException {
    return null;
  }

  /**
   * The argument is not read. The date is built as the current year plus "-01-01" and parsed with
   * the same yyyy-MM-dd pattern, so the picker shows January 1 of this year.
   */
  private void setDefaultFromDate(Object result) {
    Calendar cal = Calendar.getInstance();
    int currentYear = cal.get(Calendar.YEAR);
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    String fromDate = currentYear + "-" + "01" + "-" + "01";

    try {
      fromDatePicker.setDate(sdf.parse(fromDate));
    }
    catch (ParseException e) {
      e.printStackTrace();
    }
  }

  /**
   * Asks the permission helper whether the current user may use this calculation function and
   * stores the boolean answer for the open hook.
   */
  private void checkAccess() throws Exception {
    VariantHolder discFlag = new VariantHolder();
    accessGranted = SysUserPaHelper.validate(null, "SALES_RTV_QUOTA_CALCULATE",
                                             Global.UNKNOWN_ID, discFlag);
  }

  public SalesRtvQuotaCalculateFrame() {
    // The bounds give the frame a position before pack() replaces the size with the layout's
    // preferred size.
    this.setBounds(0, 0, 800, 400);

    try {
      // A failure while building the UI is only printed, so the frame can still be shown, possibly
      // half built.
      initComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    pack();
  }

  private void initComponents() throws Exception {
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("CALCULATOR_OF"),
                                       DataModel.getDefault().getCaption("SL_RTV_QTA")));
    // Paired with the closing listener, this routes every close, from the title bar or from
    // CloseAction, through the worker interrupt and dispose.
    this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    this.setClosable(true);
    this.setResizable(true);
    this.setIconifiable(true);
    this.setMaximizable(true);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    vendeeDataSet = new StorageDataSet();
    vendeeDataSet.addEditListener(new VendeeDataSetEditListener());
    vendeeDataSet.addDataChangeListener(new VendeeDataSetDataChangeListener());

    Column vVENDEE_ID = new Column();
    // The ID column is hidden. It is filled only by the number validator and read by RunAction.
    vVENDEE_ID.setVisible(0);
    vVENDEE_ID.setModel("VENDEE.VENDEE_ID");

    Column vVENDEE_NUM = new Column();
    vVENDEE_NUM.setHeaderForeground(SystemColor.activeCaption);
    // Custom editing opens the owner unit picker, and the change listener then validates whatever
    // value is entered or picked.
    vVENDEE_NUM.setCustomEditable(true);
    vVENDEE_NUM.addColumnCustomEditListener(new
                                            VendeeDataSetVendeeNumColumnCustomEditListener());
    vVENDEE_NUM.addColumnChangeListener(new
                                        VendeeDataSetVendeeNumColumnChangeListener());
    vVENDEE_NUM.setModel("VENDEE.VENDEE_NUM");

    Column vVENDEE_NAME = new Column();
    // The name is derived from the lookup and cannot be typed.
    vVENDEE_NAME.setEditable(false);
    vVENDEE_NAME.setModel("VENDEE.VENDEE_NAME");

    Column vPSA_CTLR = new Column();
    // PSA_CTLR is hidden and only filled from the vendee lookup.
    vPSA_CTLR.setVisible(0);
    vPSA_CTLR.setModel("VENDEE.PSA_CTLR");
    // The column array lists each column once.
    vendeeDataSet.setColumns(new Column[] {vVENDEE_ID, vVENDEE_NUM,
                             vVENDEE_NAME, vPSA_CTLR});
    // Each data set is opened after its columns are set, and before a table is bound to it.
    vendeeDataSet.open();
    prodClsDataSet = new StorageDataSet();
    prodClsDataSet.addDataChangeListener(new ProdClsDataSetDataChangeListener());

    Column pPROD_CLS_ID = new Column();
    // Hidden ID, picker-backed code and read-only name: the same column pattern as the vendee
    // table.
    pPROD_CLS_ID.setVisible(0);
    pPROD_CLS_ID.setModel("PROD_CLS.PROD_CLS_ID");

    Column pPROD_CLS_CODE = new Column();
    pPROD_CLS_CODE.setHeaderForeground(SystemColor.activeCaption);
    pPROD_CLS_CODE.setCustomEditable(true);
    pPROD_CLS_CODE.addColumnCustomEditListener(new
                                               ProdClsDataSetProdClsCodeColumnCustomEditListener());
    pPROD_CLS_CODE.addColumnChangeListener(new
                                           ProdClsDataSetProdClsCodeColumnChangeListener());
    pPROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");

    Column pPROD_NAME = new Column();
    pPROD_NAME.setEditable(false);
    pPROD_NAME.setModel("PROD_CLS.PROD_NAME");
    prodClsDataSet.setColumns(new Column[] {pPROD_CLS_ID, pPROD_CLS_CODE,
                              pPROD_NAME});
    prodClsDataSet.open();
    mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(mainToolBar, BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // setAction copies the action's name into the button text. Clearing it leaves an icon-only
    // toolbar button, with the name still shown as the tooltip.
    closeButton.setText("");
    mainToolBar.add(closeButton);
    mainToolBar.addSeparator();
    runButton = new JButton();
    runButton.setAction(runAction);
    runButton.setText("");
    mainToolBar.add(runButton);
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    this.getContentPane().add(centerPanel, BorderLayout.CENTER);
    optionPanel = new JPanel();
    optionPanel.setBorder(new TitledBorder(null,
                                           DataModel.getDefault().getCaption(
        "OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null,
                                           null));
    // A 7 by 6 grid whose even columns 0, 3 and 6 and odd rows 1, 3 and 5 are 5-pixel gaps. Labels
    // sit in columns 1 and 4, pickers in columns 2 and 5, and content rows are 0, 2 and 4.
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.rowHeights = new int[6];
    gridBagLayout3.rowHeights[1] = 5;
    gridBagLayout3.rowHeights[3] = 5;
    gridBagLayout3.rowHeights[5] = 5;
    gridBagLayout3.columnWidths = new int[7];
    gridBagLayout3.columnWidths[0] = 5;
    gridBagLayout3.columnWidths[3] = 5;
    gridBagLayout3.columnWidths[6] = 5;
    optionPanel.setLayout(gridBagLayout3);
    centerPanel.add(optionPanel, BorderLayout.NORTH);
    fromDateLabel = new JLabel();
    fromDateLabel.setText(DataModel.getDefault().getLabel(
        "FSCL_PERD.FROM_DATE"));
    optionPanel.add(fromDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    fromDatePicker = new JDatePicker();
    fromDatePicker.setDate(null);
    optionPanel.add(fromDatePicker, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    toDateLabel = new JLabel();
    toDateLabel.setText(DataModel.getDefault().getLabel("FSCL_PERD.TO_DATE"));
    optionPanel.add(toDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    toDatePicker = new JDatePicker();
    optionPanel.add(toDatePicker, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    expiryDateLabel = new JLabel();
    expiryDateLabel.setText(DataModel.getDefault().getLabel(
        "RTQ_QTA.EXPD_DATE"));
    optionPanel.add(expiryDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    expiryDatePicker = new JDatePicker();
    expiryDatePicker.setDate(null);
    optionPanel.add(expiryDatePicker, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    checkBoxPanel = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // Each of the three check-box columns has a 5-pixel minimum width. The filler panel in column
    // 2 takes all extra width and keeps the two boxes on the left.
    gridBagLayout1.columnWidths = new int[] {5, 5, 5};
    checkBoxPanel.setLayout(gridBagLayout1);
    optionPanel.add(checkBoxPanel, new GridBagConstraints(1, 4, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    rtvQuotaCheckBox = new JCheckBox();
    checkBoxPanel.add(rtvQuotaCheckBox, new GridBagConstraints(0, 0, 1, 1,
        0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    rtvQuotaCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("CALCULATE_FOR"), DataModel.getDefault().getCaption("RTV_QTA.RTV_QTA")));
    // Both calculation switches start selected, and RunAction sends their states as CALC_RTV_QTA
    // and CALC_USED_VAL.
    rtvQuotaCheckBox.setSelected(true);
    usedValueCheckBox = new JCheckBox();
    checkBoxPanel.add(usedValueCheckBox, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    usedValueCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("CALCULATE_FOR"), DataModel.getDefault().getCaption("RTV_QTA.USED_VAL")));
    usedValueCheckBox.setSelected(true);
    checkBoxFillerPanel = new JPanel();
    checkBoxPanel.add(checkBoxFillerPanel,
                      new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 0, 0, 0), 0, 0));
    actionPanel = new JPanel();
    actionPanel.setLayout(new BorderLayout());
    // The action panel spans four columns of row 5 and takes the remaining vertical weight, so
    // extra height goes to that row.
    optionPanel.add(actionPanel,
                    new GridBagConstraints(2, 5, 4, 1, 1.0, 1.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    listPanel = new JPanel();
    listPanel.setLayout(new BorderLayout());
    centerPanel.add(listPanel, BorderLayout.CENTER);
    vendeePanel = new JPanel();
    listPanel.add(vendeePanel, BorderLayout.CENTER);
    vendeePanel.setBorder(new TitledBorder(null,
                                           DataModel.getDefault().getCaption(
        "VENDEE"), 0, 0, null, null));
    vendeePanel.setLayout(new BorderLayout());
    vendeeToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("VENDEE")));
    vendeePanel.add(vendeeToolBar, BorderLayout.NORTH);
    vendeeNewButton = new JButton();
    vendeeNewButton.setAction(vendeeNewAction);
    vendeeNewButton.setText("");
    vendeeToolBar.add(vendeeNewButton);
    vendeeBatchButton = new JButton();
    vendeeBatchButton.setAction(vendeeBatchAction);
    vendeeBatchButton.setText("");
    vendeeToolBar.add(vendeeBatchButton);
    vendeeDeleteButton = new JButton();
    vendeeDeleteButton.setAction(vendeeDeleteAction);
    vendeeDeleteButton.setText("");
    vendeeToolBar.add(vendeeDeleteButton);
    vendeeClearButton = new JButton();
    vendeeClearButton.setAction(vendeeClearAction);
    vendeeClearButton.setText("");
    vendeeToolBar.add(vendeeClearButton);
    vendeeScrollPane = new TableScrollPane();
    vendeePanel.add(vendeeScrollPane);
    vendeeTable = new JdbTable();
    vendeeTable.setName("vendeeTable");
    vendeeTable.setDataSet(vendeeDataSet);
    vendeeScrollPane.setViewportView(vendeeTable);
    // The preferred size is measured in row heights, 10 wide by 5 tall. With a row height of 16
    // pixels that gives 160 by 80.
    vendeeScrollPane.setPreferredSize(new Dimension(vendeeTable.getRowHeight() *
                                                    10,
                                                    vendeeTable.getRowHeight() *
                                                    5));
    prodClsPanel = new JPanel();
    // Vendees fill the center of the list panel, and the product-class table sits below it at its
    // preferred height.
    listPanel.add(prodClsPanel, BorderLayout.SOUTH);
    prodClsPanel.setBorder(new TitledBorder(null,
                                            DataModel.getDefault().getCaption(
        "PROD_CLS"), 0, 0, null, null));
    prodClsPanel.setLayout(new BorderLayout());
    prodClsToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("PROD_CLS")));
    prodClsPanel.add(prodClsToolBar, BorderLayout.NORTH);
    prodClsNewButton = new JButton();
    prodClsNewButton.setAction(prodClsNewAction);
    prodClsNewButton.setText("");
    prodClsToolBar.add(prodClsNewButton);
    prodClsBatchButton = new JButton();
    prodClsBatchButton.setAction(prodClsBatchAction);
    prodClsBatchButton.setText("");
    prodClsToolBar.add(prodClsBatchButton);
    prodClsDeleteButton = new JButton();
    prodClsDeleteButton.setAction(prodClsDeleteAction);
    prodClsDeleteButton.setText("");
    prodClsToolBar.add(prodClsDeleteButton);
    prodClsClearButton = new JButton();
    prodClsClearButton.setAction(prodClsClearAction);
    prodClsClearButton.setText("");
    prodClsToolBar.add(prodClsClearButton);
    prodClsScrollPane = new TableScrollPane();
    prodClsPanel.add(prodClsScrollPane);
    prodClsTable = new JdbTable();
    prodClsTable.setName("prodClsTable");
    prodClsTable.setDataSet(prodClsDataSet);
    prodClsScrollPane.setViewportView(prodClsTable);
    prodClsScrollPane.setPreferredSize(new Dimension(prodClsTable.getRowHeight() *
                                                     10,
                                                     prodClsTable.
                                                     getRowHeight() * 5));
    // The south panel stays empty here and is handed to the worker when the frame first opens.
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(southPanel, BorderLayout.SOUTH);
  }
}
