/*
 * Collects courier receipts into an editable list and hands them to the server's consign call in
 * one request. A header row in criteriaDataSet holds the warehouse, forwarder and consignor;
 * column listeners turn each typed or picked number into IDs and names. Rows reach listDataSet in
 * three ways: the batch dialog, a new line whose CRR_NUM is entered, or the input panel that
 * searches by receipt or tracking number. Every background job (the lookup load on open, the
 * receipt search and the consign) runs on the one shared VisibleWireWorker, so each job sets its
 * worker and hook before start and the hooks clear themselves. After every change,
 * updateControlStates recomputes which actions are enabled and the row count.
 */
package com.jalratro.crosslink.logistics.transport.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocNumberInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.logistics.transport.intf.CourierConsign;
import com.jalratro.crosslink.logistics.transport.intf.CourierReceipt;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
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
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * An internal frame on the workbench desktop. The action fields below are shared by the toolbar
 * buttons, so enabling or disabling an action also enables or disables its button.
 */
public class CourierConsignFrame extends FunctionFrame {
  /* <workbench> */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(CourierConsignFrame.class.getPackage().getName() + ".Res");
  /* </workbench> */

  private CloseAction closeAction = new CloseAction();
  /**
   * The actions are built as field initializers, before the constructor body runs, because
   * initComponents binds them to buttons with setAction.
   */
  private ConsignAction consignAction = new ConsignAction();
  private ListNewAction listNewAction = new ListNewAction();
  private ListBatchAction listBatchAction = new ListBatchAction();
  private ListDeleteAction listDeleteAction = new ListDeleteAction();
  private ListClearAction listClearAction = new ListClearAction();
  /* <workbench> */
  private com.borland.dx.dataset.StorageDataSet criteriaDataSet;
  /**
   * Holds the receipts waiting to be consigned. Its row count drives the enabled state of consign,
   * detail, delete and clear, and decides whether closing prompts to consign.
   */
  private com.borland.dx.dataset.StorageDataSet listDataSet;
  /**
   * Filled from the BOOLEAN code set and used as the pick-list source for four description columns
   * of the list.
   */
  private com.borland.dx.dataset.StorageDataSet codeDataSet;
  /**
   * Filled from the CRR_PROG code set; the list's PROGRESS_DESC column reads its descriptions from
   * here.
   */
  private com.borland.dx.dataset.StorageDataSet progressDataSet;
  /**
   * Filled from the DOC_TYPE code set in applyLookupData.
   */
  private com.borland.dx.dataset.StorageDataSet docTypeDataSet;
  /**
   * Filled from the joined retail circle record set; the RCC_NAME pick list matches RCC_ID against
   * it.
   */
  private com.borland.dx.dataset.StorageDataSet rccDataSet;

  private javax.swing.JToolBar toolBar;
  private javax.swing.JButton closeButton;
  private javax.swing.JButton consignButton;
  private javax.swing.JPanel centerPanel;
  private javax.swing.JPanel headerPanel;
  private javax.swing.JPanel listPanel;
  private javax.swing.JLabel warehNumLabel;
  private javax.swing.JPanel warehNumPanel;
  private com.borland.dbswing.JdbTextField warehNumField;
  private com.borland.dbswing.JdbButton warehNumButton;
  private javax.swing.JToolBar listToolBar;
  private com.borland.dbswing.TableScrollPane listScrollPane;
  private com.borland.dbswing.JdbTable listTable;
  private javax.swing.JPanel bottomLeftPanel;
  private javax.swing.JButton listNewButton;
  private javax.swing.JButton listBatchButton;
  private javax.swing.JButton listDeleteButton;
  private javax.swing.JButton listClearButton;
  private javax.swing.JLabel warehNameLabel;
  private com.borland.dbswing.JdbTextField warehNameField;
  private javax.swing.JLabel rowCountCaptionLabel;
  private javax.swing.JLabel rowCountLabel;
  private javax.swing.JPanel bottomPanel;
  /**
   * Set by the warehouse lookup dialog so that the change listener can skip a server fetch when
   * the number it gets matches this record. The change listener clears it after each use.
   */
  private Record warehRecord;
  private javax.swing.JLabel cngnrNumLabel;
  private javax.swing.JPanel fwdrNumPanel;
  private com.borland.dbswing.JdbTextField fwdrNumField;
  private com.borland.dbswing.JdbButton fwdrNumButton;
  private javax.swing.JLabel fwdrNameLabel;
  private com.borland.dbswing.JdbTextField fwdrNameField;
  private javax.swing.JButton docDetailButton;
  private javax.swing.JPanel listStatusPanel;
  private javax.swing.JPanel crrNumPanel;
  private javax.swing.JLabel crrNumLabel;
  private javax.swing.JTextField crrNumField;
  private javax.swing.JButton crrNumButton;
  private javax.swing.JButton submitButton;
  private javax.swing.JPanel cngnrNumPanel;
  private javax.swing.JPanel trkNumPanel;
  private javax.swing.JLabel trkNumLabel;
  private javax.swing.JTextField trkNumField;
  private javax.swing.JButton trkNumButton;
  private javax.swing.JPanel submitPanel;
  private javax.swing.JPanel trkInputPanel;
  private javax.swing.JLabel modeLabel;
  private javax.swing.JCheckBox crrNumCheck;
  private javax.swing.JCheckBox trkNumCheck;
  private javax.swing.JPanel inputPanel;
  private javax.swing.JPanel crrInputPanel;
  private javax.swing.JPanel toolBarFillPanel;
  private javax.swing.JLabel cngnrNameLabel;
  private javax.swing.JLabel fwdrNumLabel;
  private com.borland.dbswing.JdbTextField cngnrNumField;
  private com.borland.dbswing.JdbButton cngnrNumButton;
  private com.borland.dbswing.JdbTextField cngnrNameField;
  private javax.swing.JPanel rowCountPanel;
  /* </workbench> */

  private VisibleWireWorker worker = new VisibleWireWorker();

  /**
   * True until the first load hook runs. internalFrameOpened checks it so that the lookup load and
   * permission check run only once.
   */
  private boolean needsLoad = true;
  /**
   * Written on the worker thread by checkPermission and read by the load hook. It stays false if
   * the check never runs, which makes the frame close.
   */
  private boolean authorized = false;
  /**
   * Forwarder record picked in the lookup dialog, kept until the forwarder change listener uses
   * and clears it.
   */
  private Record fwdrRecord = null;
  /**
   * Last receipt header record, either picked in the CRR_NUM dialog or fetched by the change
   * listener. It is kept after use and compared by CRR_NUM on the next change.
   */
  private Record crrRecord = null;
  /**
   * Consignor picked or fetched last. It is compared by PRSNL_NUM so that a repeated number reuses
   * it.
   */
  private Record cngnrRecord = null;
  private ShowDocDetailAction showDocDetailAction = new ShowDocDetailAction();
  private SubmitAction submitAction = new SubmitAction();

  /**
   * Builds the UI, then wires the data set and frame listeners. An exception from initComponents
   * is only printed, and construction goes on to the listener setup.
   */
  public CourierConsignFrame() {
    try {
      this.initComponents();
       this.pack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Refreshes the enabled actions and row count after a row is added, deleted or updated in the
    // list, so the toolbar always matches the list contents.
    this.listDataSet.addEditListener(new EditAdapter() {
      @Override
      public void added(DataSet dataSet) {
        CourierConsignFrame.this.updateControlStates();
      }

      @Override
      public void deleted(DataSet dataSet) {
        CourierConsignFrame.this.updateControlStates();
      }

      @Override
      public void updated(DataSet dataSet) {
        CourierConsignFrame.this.updateControlStates();
      }
    });
    // Guards the header row. Both inserting and updating go through validateHeaderRow, which
    // refuses the change while the warehouse number field is blank. The first edit of the row
    // refreshes control states.
    this.criteriaDataSet.addEditListener(new EditAdapter() {
      @Override
      public void adding(DataSet ds, ReadWriteRow insertRow) throws Exception {

        CourierConsignFrame.this.validateHeaderRow(insertRow, null);

      }

      @Override
      public void updating(DataSet ds, ReadWriteRow updateRow, ReadRow changedRow)
          throws Exception {

        CourierConsignFrame.this.validateHeaderRow(updateRow, changedRow);

      }

      @Override
      public void modifying(DataSet ds) throws Exception {
        /* <workbench> */

        CourierConsignFrame.this.updateControlStates();
        /* </workbench> */
      }
    });
    // Handles the frame's life cycle: the one-time load on open, the consign-or-discard decision
    // on closing, and closing any top-level window that holds the frame.
    this.addInternalFrameListener(new InternalFrameAdapter() {
      @Override
      public void internalFrameOpened(InternalFrameEvent ife) {
        // The load runs once per frame; reopening after the hook has set needsLoad to false does
        // nothing.
        if (!CourierConsignFrame.this.needsLoad) {
          return;
        }
        // Errors raised by listDataSet are sent to the default exception adapter and reported
        // against this frame instead of being thrown to the event thread unhandled.
        DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
            new DataSet[] { CourierConsignFrame.this.listDataSet }, CourierConsignFrame.this);

        // The shared worker is attached to this frame before any task starts. Later consign and
        // submit tasks reuse it with the same title, panel and component list.
        CourierConsignFrame.this.worker.attachDesktop(CourierConsignFrame.this.getTitle(), 3,
            CourierConsignFrame.this.bottomLeftPanel, new Component[] {
                CourierConsignFrame.this.toolBar, CourierConsignFrame.this.listPanel });

        // The background task returns the Object[] built by fetchLookupData. The worker passes it
        // unchanged to the hook below as its result.
        CourierConsignFrame.this.worker.setWorker(new WireWorker.Worker() {
          @Override
          public Object work() throws Throwable {
            // The lookup fetch runs before the permission check inside the same background task,
            // so both finish before the hook runs on the UI side.
            Object result = CourierConsignFrame.this.fetchLookupData();

            CourierConsignFrame.this.checkPermission();

            return result;
          }
        });

        CourierConsignFrame.this.worker.setHook(new WireWorker.Hook() {
          @Override
          public void hook(Object result) {
            // Hook, corrector and resumer are cleared first so that later tasks on this shared
            // worker do not run the load handlers again.
            CourierConsignFrame.this.worker.setHook(null);
            CourierConsignFrame.this.worker.setCorrector(null);
            CourierConsignFrame.this.worker.setResumer(null);

            // Set before applyLookupData, so a failed apply does not make the load run again on a
            // later open event.
            CourierConsignFrame.this.needsLoad = false;

            // success is never set to false here, so only a failed permission check closes the
            // frame after loading; an error in applyLookupData only shows a message.
            boolean success = true;

            try {
              // Casts the result back to the array and loads the lookup data sets. It must run
              // before rows are shown, because the list's pick lists read from those sets.
              CourierConsignFrame.this.applyLookupData(result);

              /* <workbench> */
              // Begin of manually modifiable area

              CourierConsignFrame.this.updateControlStates();
            } catch (Exception ex) {
              // A failed apply shows the formatted exception in a message box with the frame
              // title. The frame stays open if the permission check passed.
              JOptionPane.showMessageDialog(
                  CourierConsignFrame.this,
                  ExceptionFormat.format(ex),
                  CourierConsignFrame.this.getTitle(),
                  JOptionPane.ERROR_MESSAGE);
            }

            // End of manually modifiable area
            /* </workbench> */

            if (CourierConsignFrame.this.authorized && success) {
              // The frame stays open only when the permission check passed.
              return;
            }

            // Closing goes through internalFrameClosing. The list is still empty right after
            // loading, so that handler disposes the frame without a prompt.
            CourierConsignFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        // Any error during the load closes the frame, since it cannot work without lookups and
        // permission.
        CourierConsignFrame.this.worker.setCorrector(new WireWorker.Corrector() {
          @Override
          public void correct(Throwable ex) {
            CourierConsignFrame.this.worker.setHook(null);
            CourierConsignFrame.this.worker.setCorrector(null);
            CourierConsignFrame.this.worker.setResumer(null);

            CourierConsignFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        // An interrupted load also closes the frame.
        CourierConsignFrame.this.worker.setResumer(new WireWorker.Resumer() {
          @Override
          public void resume() {
            CourierConsignFrame.this.worker.setHook(null);
            CourierConsignFrame.this.worker.setCorrector(null);
            CourierConsignFrame.this.worker.setResumer(null);

            CourierConsignFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        // Starts the load only after the worker, hook, corrector and resumer are all set, so each
        // outcome finds its handler in place.
        CourierConsignFrame.this.worker.start();
      }

      // Decides what closing means. An empty list just stops the worker and disposes the frame. A
      // list with rows asks whether to consign first.
      @Override
      public void internalFrameClosing(InternalFrameEvent ife) {
        /* <workbench> */
        // Begin of manually modifiable area

        if (CourierConsignFrame.this.listDataSet.getRowCount() > 0) {
          // The prompt appears only when at least one row is in the list, whether posted or still
          // being entered.
          switch (JOptionPane.showConfirmDialog(
              CourierConsignFrame.this,
              DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
              CourierConsignFrame.this.getTitle(),
              JOptionPane.YES_NO_OPTION,
              JOptionPane.QUESTION_MESSAGE)) {
          case JOptionPane.YES_OPTION:
            // Consign only starts a background task; the frame is disposed in the new hook once
            // that task succeeds. The hook is set after start, which works only because the hook
            // is read when the task ends.
            CourierConsignFrame.this.consignAction.actionPerformed(new ActionEvent(
                CourierConsignFrame.this.consignAction,
                0,
                (String) CourierConsignFrame.this.consignAction.getValue(Action.ACTION_COMMAND_KEY)));

            // Replaces the consign hook that ConsignAction set a moment earlier. On this path
            // there is no done message and the list is not emptied; the frame is disposed instead.
            CourierConsignFrame.this.worker.setHook(new WireWorker.Hook() {
              @Override
              public void hook(Object result) {
                CourierConsignFrame.this.worker.setHook(null);

                // Dispose runs only after the consign task ends through the hook. If the consign
                // fails, the frame stays open with its rows.
                CourierConsignFrame.this.dispose();
              }
            });

            break;
          case JOptionPane.NO_OPTION:
            // Choosing No or dismissing the dialog stops any running task and closes without
            // consigning.
            CourierConsignFrame.this.worker.interrupt();

            CourierConsignFrame.this.dispose();

            break;
          default:
            // The CLOSED_OPTION result, from dismissing the dialog, is handled the same as No.
            CourierConsignFrame.this.worker.interrupt();

            CourierConsignFrame.this.dispose();

            break;
          }
        } else {
          // Interrupting first makes sure no task keeps running against the frame after dispose.
          CourierConsignFrame.this.worker.interrupt();

          CourierConsignFrame.this.dispose();
        }

        // End of manually modifiable area
        /* </workbench> */
      }

      @Override
      public void internalFrameClosed(InternalFrameEvent ife) {
        // When the frame sits in its own top-level window, that window is closed too.
        Container top = CourierConsignFrame.this.toolBar.getTopLevelAncestor();

        if (top instanceof Window) {
          ((Window) top).dispose();
        }
      }
    });
  }

  /**
   * Builds the header and list data sets and lays out the toolbar, header, list and input panels.
   * Column listeners are attached here, before each data set is opened.
   */
  private void initComponents() throws Exception {
    /* <workbench> */
    this.criteriaDataSet = new com.borland.dx.dataset.StorageDataSet();
    // Each of these data sets is created empty. The lookup sets get their columns and rows later
    // from applyLookupData.
    this.listDataSet = new com.borland.dx.dataset.StorageDataSet();
    this.codeDataSet = new com.borland.dx.dataset.StorageDataSet();
    this.progressDataSet = new com.borland.dx.dataset.StorageDataSet();
    this.docTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
    this.rccDataSet = new com.borland.dx.dataset.StorageDataSet();

    // Each column is given a TABLE.COLUMN model string. The code then reads and binds the column
    // by the part after the dot; for example, WAREH.WAREH_NUM is used as WAREH_NUM.
    com.borland.dx.dataset.Column criteriaDataSetUnitIdColumn = new com.borland.dx.dataset.Column();

    criteriaDataSetUnitIdColumn.setModel("SYS_UNIT.UNIT_ID");

    com.borland.dx.dataset.Column criteriaDataSetUnitCodeColumn = new com.borland.dx.dataset.Column();

    criteriaDataSetUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

    com.borland.dx.dataset.Column criteriaDataSetUnitNameColumn = new com.borland.dx.dataset.Column();

    criteriaDataSetUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

    com.borland.dx.dataset.Column criteriaDataSetWarehIdColumn = new com.borland.dx.dataset.Column();

    criteriaDataSetWarehIdColumn.setModel("WAREH.WAREH_ID");

    com.borland.dx.dataset.Column criteriaDataSetWarehNumColumn = new com.borland.dx.dataset.Column();
    // WAREH_NUM gets two listeners. The change listener resolves the typed number to a warehouse
    // and fills WAREH_ID and WAREH_NAME. The custom edit listener serves the lookup button.
    criteriaDataSetWarehNumColumn
        .addColumnChangeListener(new CourierConsignFrame.OptionDataSetWarehNumColumnChangeListener());

    criteriaDataSetWarehNumColumn
        .addColumnCustomEditListener(new CourierConsignFrame.OptionDataSetWarehNumColumnCustomEditListener());
    criteriaDataSetWarehNumColumn.setModel("WAREH.WAREH_NUM");

    com.borland.dx.dataset.Column criteriaDataSetWarehNameColumn = new com.borland.dx.dataset.Column();

    criteriaDataSetWarehNameColumn.setModel("WAREH.WAREH_NAME");

    com.borland.dx.dataset.Column criteriaDataSetFwdrIdColumn = new com.borland.dx.dataset.Column();

    // The hidden ID columns still hold values. The list filter, consign options and submit hook
    // read them even though no field shows them.
    criteriaDataSetFwdrIdColumn.setVisible(0);
    criteriaDataSetFwdrIdColumn.setModel("CRR.FWDR_ID");

    com.borland.dx.dataset.Column criteriaDataSetFwdrNumColumn = new com.borland.dx.dataset.Column();

    // FWDR_NUM follows the same pattern as WAREH_NUM. Its change listener fills FWDR_ID and
    // FWDR_NAME from the resolved forwarder.
    criteriaDataSetFwdrNumColumn
        .addColumnCustomEditListener(new CourierConsignFrame.OptionDataSetFwdrNumColumnCustomEditListener());

    criteriaDataSetFwdrNumColumn
        .addColumnChangeListener(new CourierConsignFrame.OptionDataSetFwdrNumColumnChangeListener());

    criteriaDataSetFwdrNumColumn.setModel("FORWARDER.FWDR_NUM");

    com.borland.dx.dataset.Column criteriaDataSetFwdrNameColumn = new com.borland.dx.dataset.Column();

    criteriaDataSetFwdrNameColumn.setModel("FORWARDER.FWDR_NAME");

    com.borland.dx.dataset.Column criteriaDataSetCngnrIdColumn = new com.borland.dx.dataset.Column();

    criteriaDataSetCngnrIdColumn.setVisible(0);
    criteriaDataSetCngnrIdColumn.setModel("CRR.CNGNR_ID");

    com.borland.dx.dataset.Column criteriaDataSetCngnrNumColumn = new com.borland.dx.dataset.Column();

    criteriaDataSetCngnrNumColumn
        .addColumnCustomEditListener(new CourierConsignFrame.OptionDataSetCngnrNumColumnCustomEditListener());

    // This makes the consignor column accept custom edits, so its lookup button can supply a
    // picked PRSNL_NUM.
    criteriaDataSetCngnrNumColumn.setCustomEditable(true);

    criteriaDataSetCngnrNumColumn
        .addColumnChangeListener(new CourierConsignFrame.OptionDataSetCngnrNumColumnChangeListener());

    criteriaDataSetCngnrNumColumn.setModel("CNGNR.CNGNR_NUM");

    com.borland.dx.dataset.Column criteriaDataSetCngnrNameColumn = new com.borland.dx.dataset.Column();

    // The consignor name can't be typed; only the CNGNR_NUM change listener fills it.
    criteriaDataSetCngnrNameColumn.setEditable(false);
    criteriaDataSetCngnrNameColumn.setModel("CNGNR.CNGNR_NAME");

    // The array order here sets the column order of the header data set.
    this.criteriaDataSet.setColumns(new com.borland.dx.dataset.Column[] {
        criteriaDataSetUnitIdColumn, criteriaDataSetUnitCodeColumn, criteriaDataSetUnitNameColumn,
        criteriaDataSetWarehIdColumn, criteriaDataSetWarehNumColumn,
        criteriaDataSetWarehNameColumn, criteriaDataSetFwdrIdColumn,
        criteriaDataSetFwdrNumColumn, criteriaDataSetFwdrNameColumn,
        criteriaDataSetCngnrIdColumn, criteriaDataSetCngnrNumColumn,
        criteriaDataSetCngnrNameColumn });
    // Opened only after the columns and listeners are set, so the very first edit already goes
    // through the validate listeners.
    this.criteriaDataSet.open();

    // CRR_NUM is the list's entry column. Setting it, whether typed, picked or set in code,
    // fetches the receipt and fills the row's other columns.
    com.borland.dx.dataset.Column listDataSetCrrNumColumn = new com.borland.dx.dataset.Column();
    listDataSetCrrNumColumn.setModel("CRR.CRR_NUM");
    // This allows the table's custom edit, which opens the receipt dialog for the current row.
    listDataSetCrrNumColumn.setCustomEditable(true);
    listDataSetCrrNumColumn
        .addColumnCustomEditListener(new CourierConsignFrame.ListDataSetCrrNumColumnCustomEditListener());

    listDataSetCrrNumColumn
        .addColumnChangeListener(new CourierConsignFrame.ListDataSetCrrNumColumnChangeListener());

    com.borland.dx.dataset.Column listDataSetDocDateColumn = new com.borland.dx.dataset.Column();

    // The read-only columns here are filled from the receipt record by loadRowFromRecord, not by
    // the user.
    listDataSetDocDateColumn.setEditable(false);
    listDataSetDocDateColumn.setModel("CRR.DOC_DATE");

    com.borland.dx.dataset.Column listDataSetWarehIdColumn = new com.borland.dx.dataset.Column();

    listDataSetWarehIdColumn.setVisible(0);
    listDataSetWarehIdColumn.setModel("CRR.WAREH_ID");

    com.borland.dx.dataset.Column listDataSetWarehNumColumn = new com.borland.dx.dataset.Column();

    listDataSetWarehNumColumn.setEditable(false);
    listDataSetWarehNumColumn.setModel("WAREH.WAREH_NUM");

    com.borland.dx.dataset.Column listDataSetWarehNameColumn = new com.borland.dx.dataset.Column();

    listDataSetWarehNameColumn.setEditable(false);
    listDataSetWarehNameColumn.setModel("WAREH.WAREH_NAME");

    // This column is hidden (visible 0) but is filled from the criteria row when rows are added
    // through the input panel, so the consign call receives the header forwarder with each row.
    com.borland.dx.dataset.Column listDataSetFwdrIdColumn = new com.borland.dx.dataset.Column();

    // Written by the submit hook only when the header has a forwarder. Rows added by the batch
    // dialog keep the receipt's own value.
    listDataSetFwdrIdColumn.setVisible(0);
    listDataSetFwdrIdColumn.setModel("CRR.FWDR_ID");

    com.borland.dx.dataset.Column listDataSetFwdrNumColumn = new com.borland.dx.dataset.Column();

    listDataSetFwdrNumColumn.setEditable(false);
    listDataSetFwdrNumColumn.setModel("FORWARDER.FWDR_NUM");

    com.borland.dx.dataset.Column listDataSetFwdrNameColumn = new com.borland.dx.dataset.Column();

    listDataSetFwdrNameColumn.setEditable(false);
    listDataSetFwdrNameColumn.setModel("FORWARDER.FWDR_NAME");

    com.borland.dx.dataset.Column listDataSetTrkNumColumn = new com.borland.dx.dataset.Column();

    listDataSetTrkNumColumn.setEditable(false);
    listDataSetTrkNumColumn.setModel("CRR.TRK_NUM");

    com.borland.dx.dataset.Column listDataSetRccIdColumn = new com.borland.dx.dataset.Column();

    listDataSetRccIdColumn.setVisible(0);
    listDataSetRccIdColumn.setModel("CRR.RCC_ID");

    com.borland.dx.dataset.Column listDataSetRccNameColumn = new com.borland.dx.dataset.Column();

    // The row's RCC_ID is matched against RCC_ID in rccDataSet, and the matching RCC_NAME is
    // shown. Names resolve only after applyLookupData has loaded rccDataSet.
    listDataSetRccNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        this.rccDataSet, new String[] { "RCC_ID",}, new String[] { "RCC_NAME",},
        new String[] { "RCC_ID",}, "RCC_NAME", true));

    listDataSetRccNameColumn.setEditable(false);
    listDataSetRccNameColumn.setModel("RCC.RCC_NAME");

    com.borland.dx.dataset.Column listDataSetFreePstgColumn = new com.borland.dx.dataset.Column();

    listDataSetFreePstgColumn.setVisible(0);
    listDataSetFreePstgColumn.setModel("CRR.FREE_PSTG");

    com.borland.dx.dataset.Column listDataSetFreePstgDescColumn = new com.borland.dx.dataset.Column();

    // FREE_PSTG is matched against CODE in codeDataSet, and the code's DESCRIPTION is shown; for
    // example, a stored code shows its BOOLEAN description text.
    listDataSetFreePstgDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        this.codeDataSet, new String[] { "CODE",}, new String[] { "DESCRIPTION",},
        new String[] { "FREE_PSTG",}, "DESCRIPTION", true));

    listDataSetFreePstgDescColumn.setEditable(false);
    listDataSetFreePstgDescColumn.setModel("SYS_CODE_DESC.FREE_PSTG_DESC");

    com.borland.dx.dataset.Column listDataSetFsclDateColumn = new com.borland.dx.dataset.Column();

    listDataSetFsclDateColumn.setEditable(false);
    listDataSetFsclDateColumn.setModel("CRR.FSCL_DATE");

    com.borland.dx.dataset.Column listDataSetFsclUnitIdColumn = new com.borland.dx.dataset.Column();

    listDataSetFsclUnitIdColumn.setVisible(0);
    listDataSetFsclUnitIdColumn.setModel("CRR.FSCL_UNIT_ID");

    com.borland.dx.dataset.Column listDataSetFsclUnitCodeColumn = new com.borland.dx.dataset.Column();

    listDataSetFsclUnitCodeColumn.setEditable(false);
    listDataSetFsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

    com.borland.dx.dataset.Column listDataSetFsclUnitNameColumn = new com.borland.dx.dataset.Column();

    listDataSetFsclUnitNameColumn.setEditable(false);
    listDataSetFsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

    com.borland.dx.dataset.Column listDataSetOriginColumn = new com.borland.dx.dataset.Column();

    listDataSetOriginColumn.setEditable(false);
    listDataSetOriginColumn.setModel("CRR.ORIGIN");

    com.borland.dx.dataset.Column listDataSetFromPstdColumn = new com.borland.dx.dataset.Column();

    listDataSetFromPstdColumn.setEditable(false);
    listDataSetFromPstdColumn.setModel("CRR.FROM_PSTD");

    com.borland.dx.dataset.Column listDataSetFromPvnColumn = new com.borland.dx.dataset.Column();

    listDataSetFromPvnColumn.setEditable(false);
    listDataSetFromPvnColumn.setModel("CRR.FROM_PVN");

    com.borland.dx.dataset.Column listDataSetFromCtyColumn = new com.borland.dx.dataset.Column();

    listDataSetFromCtyColumn.setEditable(false);
    listDataSetFromCtyColumn.setModel("CRR.FROM_CTY");

    com.borland.dx.dataset.Column listDataSetFromDistColumn = new com.borland.dx.dataset.Column();

    listDataSetFromDistColumn.setEditable(false);
    listDataSetFromDistColumn.setModel("CRR.FROM_DIST");

    com.borland.dx.dataset.Column listDataSetFromAddrColumn = new com.borland.dx.dataset.Column();

    listDataSetFromAddrColumn.setModel("CRR.FROM_ADDR");

    com.borland.dx.dataset.Column listDataSetFromComColumn = new com.borland.dx.dataset.Column();

    listDataSetFromComColumn.setEditable(false);
    listDataSetFromComColumn.setModel("CRR.FROM_COM");

    com.borland.dx.dataset.Column listDataSetSndrNameColumn = new com.borland.dx.dataset.Column();

    listDataSetSndrNameColumn.setEditable(false);
    listDataSetSndrNameColumn.setModel("CRR.SNDR_NAME");

    com.borland.dx.dataset.Column listDataSetSndrTelNumColumn = new com.borland.dx.dataset.Column();

    listDataSetSndrTelNumColumn.setEditable(false);
    listDataSetSndrTelNumColumn.setModel("CRR.SNDR_TEL_NUM");

    com.borland.dx.dataset.Column listDataSetSndrMblNumColumn = new com.borland.dx.dataset.Column();

    listDataSetSndrMblNumColumn.setEditable(false);
    listDataSetSndrMblNumColumn.setModel("CRR.SNDR_MBL_NUM");

    com.borland.dx.dataset.Column listDataSetDestinationColumn = new com.borland.dx.dataset.Column();

    listDataSetDestinationColumn.setEditable(false);
    listDataSetDestinationColumn.setModel("CRR.DESTINATION");

    com.borland.dx.dataset.Column listDataSetToPstdColumn = new com.borland.dx.dataset.Column();

    listDataSetToPstdColumn.setEditable(false);
    listDataSetToPstdColumn.setModel("CRR.TO_PSTD");

    com.borland.dx.dataset.Column listDataSetToPvnColumn = new com.borland.dx.dataset.Column();

    listDataSetToPvnColumn.setEditable(false);
    listDataSetToPvnColumn.setModel("CRR.TO_PVN");

    com.borland.dx.dataset.Column listDataSetToCtyColumn = new com.borland.dx.dataset.Column();

    listDataSetToCtyColumn.setEditable(false);
    listDataSetToCtyColumn.setModel("CRR.TO_CTY");

    com.borland.dx.dataset.Column listDataSetToDistColumn = new com.borland.dx.dataset.Column();

    listDataSetToDistColumn.setEditable(false);
    listDataSetToDistColumn.setModel("CRR.TO_DIST");

    com.borland.dx.dataset.Column listDataSetToAddrColumn = new com.borland.dx.dataset.Column();

    listDataSetToAddrColumn.setEditable(false);
    listDataSetToAddrColumn.setModel("CRR.TO_ADDR");

    com.borland.dx.dataset.Column listDataSetToComColumn = new com.borland.dx.dataset.Column();

    listDataSetToComColumn.setEditable(false);
    listDataSetToComColumn.setModel("CRR.TO_COM");

    com.borland.dx.dataset.Column listDataSetRcvrNameColumn = new com.borland.dx.dataset.Column();

    listDataSetRcvrNameColumn.setEditable(false);
    listDataSetRcvrNameColumn.setModel("CRR.RCVR_NAME");

    com.borland.dx.dataset.Column listDataSetRcvrTelNumColumn = new com.borland.dx.dataset.Column();

    listDataSetRcvrTelNumColumn.setEditable(false);
    listDataSetRcvrTelNumColumn.setModel("CRR.RCVR_TEL_NUM");

    com.borland.dx.dataset.Column listDataSetRcvrMblNumColumn = new com.borland.dx.dataset.Column();

    listDataSetRcvrMblNumColumn.setEditable(false);
    listDataSetRcvrMblNumColumn.setModel("CRR.RCVR_MBL_NUM");

    com.borland.dx.dataset.Column listDataSetWeightColumn = new com.borland.dx.dataset.Column();

    listDataSetWeightColumn.setEditable(false);
    listDataSetWeightColumn.setModel("CRR.WEIGHT");

    com.borland.dx.dataset.Column listDataSetVolumeColumn = new com.borland.dx.dataset.Column();

    listDataSetVolumeColumn.setEditable(false);
    listDataSetVolumeColumn.setModel("CRR.VOLUME");

    com.borland.dx.dataset.Column listDataSetPiecesColumn = new com.borland.dx.dataset.Column();

    listDataSetPiecesColumn.setEditable(false);
    listDataSetPiecesColumn.setModel("CRR.PIECES");

    com.borland.dx.dataset.Column listDataSetFreightColumn = new com.borland.dx.dataset.Column();

    listDataSetFreightColumn.setEditable(false);
    listDataSetFreightColumn.setModel("CRR.FREIGHT");

    com.borland.dx.dataset.Column listDataSetContentColumn = new com.borland.dx.dataset.Column();

    listDataSetContentColumn.setEditable(false);
    listDataSetContentColumn.setModel("CRR.CONTENT");

    com.borland.dx.dataset.Column listDataSetOprIdColumn = new com.borland.dx.dataset.Column();

    listDataSetOprIdColumn.setVisible(0);
    listDataSetOprIdColumn.setModel("CRR.OPR_ID");

    com.borland.dx.dataset.Column listDataSetOprNumColumn = new com.borland.dx.dataset.Column();

    listDataSetOprNumColumn.setEditable(false);
    listDataSetOprNumColumn.setModel("OPR.OPR_NUM");

    com.borland.dx.dataset.Column listDataSetOprNameColumn = new com.borland.dx.dataset.Column();

    listDataSetOprNameColumn.setEditable(false);
    listDataSetOprNameColumn.setModel("OPR.OPR_NAME");

    com.borland.dx.dataset.Column listDataSetOpTimeColumn = new com.borland.dx.dataset.Column();

    listDataSetOpTimeColumn.setEditable(false);
    listDataSetOpTimeColumn.setModel("CRR.OP_TIME");

    com.borland.dx.dataset.Column listDataSetChkrIdColumn = new com.borland.dx.dataset.Column();

    listDataSetChkrIdColumn.setVisible(0);
    listDataSetChkrIdColumn.setModel("CRR.CHKR_ID");

    com.borland.dx.dataset.Column listDataSetChkrNumColumn = new com.borland.dx.dataset.Column();

    listDataSetChkrNumColumn.setEditable(false);
    listDataSetChkrNumColumn.setModel("CHKR.CHKR_NUM");

    com.borland.dx.dataset.Column listDataSetChkrNameColumn = new com.borland.dx.dataset.Column();

    listDataSetChkrNameColumn.setEditable(false);
    listDataSetChkrNameColumn.setModel("CHKR.CHKR_NAME");

    com.borland.dx.dataset.Column listDataSetChkTimeColumn = new com.borland.dx.dataset.Column();

    listDataSetChkTimeColumn.setEditable(false);
    listDataSetChkTimeColumn.setModel("CRR.CHK_TIME");

    com.borland.dx.dataset.Column listDataSetPckrIdColumn = new com.borland.dx.dataset.Column();

    listDataSetPckrIdColumn.setVisible(0);
    listDataSetPckrIdColumn.setModel("CRR.PCKR_ID");

    com.borland.dx.dataset.Column listDataSetPckrNumColumn = new com.borland.dx.dataset.Column();

    listDataSetPckrNumColumn.setEditable(false);
    listDataSetPckrNumColumn.setModel("PCKR.PCKR_NUM");

    com.borland.dx.dataset.Column listDataSetPckrNameColumn = new com.borland.dx.dataset.Column();

    listDataSetPckrNameColumn.setEditable(false);
    listDataSetPckrNameColumn.setModel("PCKR.PCKR_NAME");

    com.borland.dx.dataset.Column listDataSetPckTimeColumn = new com.borland.dx.dataset.Column();

    listDataSetPckTimeColumn.setEditable(false);
    listDataSetPckTimeColumn.setModel("CRR.PCK_TIME");

    com.borland.dx.dataset.Column listDataSetCngnrIdColumn = new com.borland.dx.dataset.Column();

    listDataSetCngnrIdColumn.setVisible(0);
    listDataSetCngnrIdColumn.setModel("CRR.CNGNR_ID");

    com.borland.dx.dataset.Column listDataSetCngnrNumColumn = new com.borland.dx.dataset.Column();

    listDataSetCngnrNumColumn.setEditable(false);
    listDataSetCngnrNumColumn.setModel("CNGNR.CNGNR_NUM");

    com.borland.dx.dataset.Column listDataSetCngnrNameColumn = new com.borland.dx.dataset.Column();

    listDataSetCngnrNameColumn.setEditable(false);
    listDataSetCngnrNameColumn.setModel("CNGNR.CNGNR_NAME");

    com.borland.dx.dataset.Column listDataSetCnsnTimeColumn = new com.borland.dx.dataset.Column();

    listDataSetCnsnTimeColumn.setEditable(false);
    listDataSetCnsnTimeColumn.setModel("CRR.CNSN_TIME");

    com.borland.dx.dataset.Column listDataSetEffectiveColumn = new com.borland.dx.dataset.Column();

    listDataSetEffectiveColumn.setVisible(0);
    listDataSetEffectiveColumn.setModel("CRR.EFFECTIVE");

    com.borland.dx.dataset.Column listDataSetEffectiveDescColumn = new com.borland.dx.dataset.Column();

    // EFFECTIVE uses the same BOOLEAN code table as FREE_PSTG, SUSPENDED and CANCELLED, so one
    // loaded set serves all four flag descriptions.
    listDataSetEffectiveDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        this.codeDataSet, new String[] { "CODE",}, new String[] { "DESCRIPTION",},
        new String[] { "EFFECTIVE",}, "DESCRIPTION", true));

    listDataSetEffectiveDescColumn.setEditable(false);
    listDataSetEffectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    com.borland.dx.dataset.Column listDataSetProgressColumn = new com.borland.dx.dataset.Column();

    listDataSetProgressColumn.setVisible(0);
    listDataSetProgressColumn.setModel("CRR.PROGRESS");

    com.borland.dx.dataset.Column listDataSetProgressDescColumn = new com.borland.dx.dataset.Column();

    // PROGRESS is looked up in progressDataSet, the CRR_PROG codes, not in the BOOLEAN set.
    listDataSetProgressDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        this.progressDataSet, new String[] { "CODE",}, new String[] { "DESCRIPTION",},
        new String[] { "PROGRESS",}, "DESCRIPTION", true));

    listDataSetProgressDescColumn.setEditable(false);
    listDataSetProgressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    com.borland.dx.dataset.Column listDataSetSuspendedColumn = new com.borland.dx.dataset.Column();

    listDataSetSuspendedColumn.setVisible(0);
    listDataSetSuspendedColumn.setModel("CRR.SUSPENDED");

    com.borland.dx.dataset.Column listDataSetSuspendedDescColumn = new com.borland.dx.dataset.Column();

    // SUSPENDED is looked up in the BOOLEAN codes like the other flags.
    listDataSetSuspendedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        this.codeDataSet, new String[] { "CODE",}, new String[] { "DESCRIPTION",},
        new String[] { "SUSPENDED",}, "DESCRIPTION", true));

    listDataSetSuspendedDescColumn.setEditable(false);
    listDataSetSuspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    com.borland.dx.dataset.Column listDataSetCancelledColumn = new com.borland.dx.dataset.Column();

    listDataSetCancelledColumn.setVisible(0);
    listDataSetCancelledColumn.setModel("CRR.CANCELLED");

    com.borland.dx.dataset.Column listDataSetCancelledDescColumn = new com.borland.dx.dataset.Column();

    listDataSetCancelledDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        this.codeDataSet, new String[] { "CODE",}, new String[] { "DESCRIPTION",},
        new String[] { "CANCELLED",}, "DESCRIPTION", true));

    listDataSetCancelledDescColumn.setEditable(false);
    listDataSetCancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    com.borland.dx.dataset.Column listDataSetRemarksColumn = new com.borland.dx.dataset.Column();

    listDataSetRemarksColumn.setEditable(false);
    listDataSetRemarksColumn.setModel("CRR.REMARKS");

    // This array sets the list's column order, which the bound table also uses as its default
    // column order.
    this.listDataSet.setColumns(new com.borland.dx.dataset.Column[] { listDataSetCrrNumColumn,
        listDataSetDocDateColumn, listDataSetWarehIdColumn, listDataSetWarehNumColumn,
        listDataSetWarehNameColumn, listDataSetFwdrIdColumn, listDataSetFwdrNumColumn,
        listDataSetFwdrNameColumn, listDataSetTrkNumColumn, listDataSetRccIdColumn,
        listDataSetRccNameColumn, listDataSetFreePstgColumn, listDataSetFreePstgDescColumn,
        listDataSetFsclDateColumn, listDataSetFsclUnitIdColumn, listDataSetFsclUnitCodeColumn,
        listDataSetFsclUnitNameColumn, listDataSetOriginColumn, listDataSetFromPstdColumn,
        listDataSetFromPvnColumn, listDataSetFromCtyColumn, listDataSetFromDistColumn,
        listDataSetFromAddrColumn, listDataSetFromComColumn, listDataSetSndrNameColumn,
        listDataSetSndrTelNumColumn, listDataSetSndrMblNumColumn, listDataSetDestinationColumn,
        listDataSetToPstdColumn, listDataSetToPvnColumn, listDataSetToCtyColumn,
        listDataSetToDistColumn, listDataSetToAddrColumn, listDataSetToComColumn,
        listDataSetRcvrNameColumn, listDataSetRcvrTelNumColumn, listDataSetRcvrMblNumColumn,
        listDataSetWeightColumn, listDataSetVolumeColumn, listDataSetPiecesColumn,
        listDataSetFreightColumn, listDataSetContentColumn, listDataSetOprIdColumn,
        listDataSetOprNumColumn, listDataSetOprNameColumn, listDataSetOpTimeColumn,
        listDataSetChkrIdColumn, listDataSetChkrNumColumn, listDataSetChkrNameColumn,
        listDataSetChkTimeColumn, listDataSetPckrIdColumn, listDataSetPckrNumColumn,
        listDataSetPckrNameColumn, listDataSetPckTimeColumn, listDataSetCngnrIdColumn,
        listDataSetCngnrNumColumn, listDataSetCngnrNameColumn, listDataSetCnsnTimeColumn,
        listDataSetEffectiveColumn, listDataSetEffectiveDescColumn, listDataSetProgressColumn,
        listDataSetProgressDescColumn, listDataSetSuspendedColumn,
        listDataSetSuspendedDescColumn, listDataSetCancelledColumn,
        listDataSetCancelledDescColumn, listDataSetRemarksColumn });
    // The list opens empty. Rows come only from the batch, new line or submit paths.
    this.listDataSet.open();

    // The title also labels the worker's progress and every message box this frame shows.
    this.setTitle(resourceBundle.getString("COURIER_CONSIGN"));

    this.setClosable(true);
    this.setIconifiable(true);
    this.setResizable(true);
    this.setMaximizable(true);
    // Closing is routed through the internalFrameClosing handler, which decides whether to
    // consign, dispose or stay open.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    // Top toolbar order: close, consign, document detail, a filler panel, then the mode label and
    // the two mode check boxes.
    this.toolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(this.toolBar, "North");
    this.closeButton = new javax.swing.JButton();
    this.closeButton.setAction(this.closeAction);
    // Clearing the text after setAction leaves an icon-only button. The action's SHORT_DESCRIPTION
    // still serves as its tooltip.
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    this.toolBar.addSeparator();
    this.consignButton = new javax.swing.JButton();
    this.consignButton.setAction(this.consignAction);
    this.consignButton.setText("");
    this.toolBar.add(this.consignButton);
    this.toolBar.addSeparator();
    this.docDetailButton = new javax.swing.JButton();
    this.docDetailButton.setAction(this.showDocDetailAction);
    this.docDetailButton.setText("");
    this.toolBar.add(this.docDetailButton);
    // An empty filler panel that separates the document buttons from the mode controls in the
    // toolbar.
    this.toolBarFillPanel = new javax.swing.JPanel();
    this.toolBarFillPanel.setLayout(new java.awt.BorderLayout());
    this.toolBar.add(this.toolBarFillPanel);
    this.modeLabel = new javax.swing.JLabel();
    this.modeLabel.setText(DataModel.getDefault().getLabel("MODE"));
    this.toolBar.add(this.modeLabel);
    // The two mode check boxes are not grouped. Either, both or neither may be selected, and each
    // one shows or hides its own input sub-panel.
    this.crrNumCheck = new javax.swing.JCheckBox();
    this.crrNumCheck.setText(DataModel.getDefault().getCaption("CRR.CRR_NUM"));
    this.crrNumCheck.addItemListener(new CourierConsignFrame.CrrNumCheckItemListener());
    this.toolBar.add(this.crrNumCheck);
    this.trkNumCheck = new javax.swing.JCheckBox();
    this.trkNumCheck.setText(DataModel.getDefault().getCaption("CRR.TRK_NUM"));
    // Tracking-number mode is on at start, matching trkInputPanel being visible and crrInputPanel
    // hidden below.
    this.trkNumCheck.setSelected(true);
    // The listener is added after setSelected(true), so the initial selection doesn't fire it
    // during construction.
    this.trkNumCheck.addItemListener(new CourierConsignFrame.TrkNumCheckItemListener());
    this.toolBar.add(this.trkNumCheck);

    // The center holds the header panel at the top and the list panel filling the rest.
    this.centerPanel = new javax.swing.JPanel();
    this.getContentPane().add(this.centerPanel, "Center");
    this.centerPanel.setLayout(new java.awt.BorderLayout(0, 0));

    this.headerPanel = new javax.swing.JPanel();
    // The header is a GridBag whose 5-pixel columns 0, 3, 6, 9 and 12 are spacers. Row 0 holds the
    // warehouse number (columns 1 and 2), its name (4 and 5), the forwarder (7 and 8) and its name
    // (10 and 11). Row 2 holds the consignor in the same columns as the warehouse.
    this.headerPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault()
        .getCaption("CONTENT"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
        javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
    java.awt.GridBagLayout gbl__headerPanel = new java.awt.GridBagLayout();
    gbl__headerPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    gbl__headerPanel.rowHeights = new int[] { 0, 5, 0, 5 };
    this.headerPanel.setLayout(gbl__headerPanel);
    this.centerPanel.add(this.headerPanel, "North");

    this.warehNumLabel = new javax.swing.JLabel();
    this.warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    // Only the warehouse label gets this colour, and the warehouse is the one header field that
    // validateHeaderRow requires.
    this.warehNumLabel.setForeground(java.awt.SystemColor.activeCaption);
    this.headerPanel.add(this.warehNumLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.warehNumPanel = new javax.swing.JPanel();
    this.warehNumPanel.setLayout(new java.awt.BorderLayout());
    this.headerPanel.add(this.warehNumPanel, new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.warehNumField = new com.borland.dbswing.JdbTextField();
    this.warehNumField.setDataSet(this.criteriaDataSet);
    this.warehNumField.setColumnName("WAREH_NUM");
    this.warehNumField.setColumns(8);
    this.warehNumPanel.add(this.warehNumField, java.awt.BorderLayout.CENTER);
    this.warehNumButton = new com.borland.dbswing.JdbButton();
    this.warehNumButton.setDataSet(this.criteriaDataSet);
    this.warehNumButton.setColumnName("WAREH_NUM");
    // The find button is a JdbButton bound to WAREH_NUM. Pressing it triggers the column's custom
    // edit, which opens the warehouse dialog.
    this.warehNumButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.warehNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
    this.warehNumPanel.add(this.warehNumButton, java.awt.BorderLayout.EAST);
    this.warehNameLabel = new javax.swing.JLabel();
    this.headerPanel.add(this.warehNameLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    this.warehNameField = new com.borland.dbswing.JdbTextField();
    this.warehNameField.setDataSet(this.criteriaDataSet);
    this.warehNameField.setColumnName("WAREH_NAME");
    // The name fields are read-only. The change listeners fill them after resolving the number
    // beside them.
    this.warehNameField.setEditable(false);
    this.headerPanel.add(this.warehNameField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.fwdrNumLabel = new javax.swing.JLabel();
    this.fwdrNumLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM"));
    this.headerPanel.add(this.fwdrNumLabel, new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.fwdrNumPanel = new javax.swing.JPanel();
    this.fwdrNumPanel.setLayout(new java.awt.BorderLayout());
    this.headerPanel.add(this.fwdrNumPanel, new java.awt.GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.fwdrNumField = new com.borland.dbswing.JdbTextField();
    this.fwdrNumField.setDataSet(this.criteriaDataSet);
    this.fwdrNumField.setColumnName("FWDR_NUM");
    this.fwdrNumField.setColumns(8);
    this.fwdrNumPanel.add(this.fwdrNumField);
    this.fwdrNumButton = new com.borland.dbswing.JdbButton();
    this.fwdrNumButton.setDataSet(this.criteriaDataSet);
    this.fwdrNumButton.setColumnName("FWDR_NUM");
    this.fwdrNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
    this.fwdrNumButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.fwdrNumPanel.add(this.fwdrNumButton, java.awt.BorderLayout.EAST);
    this.fwdrNameLabel = new javax.swing.JLabel();
    this.fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));
    this.headerPanel.add(this.fwdrNameLabel, new java.awt.GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
        java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.fwdrNameField = new com.borland.dbswing.JdbTextField();
    this.fwdrNameField.setDataSet(this.criteriaDataSet);
    this.fwdrNameField.setColumnName("FWDR_NAME");
    this.fwdrNameField.setEditable(false);
    this.headerPanel.add(this.fwdrNameField, new java.awt.GridBagConstraints(11, 0, 1, 1, 1.0, 0.0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.cngnrNumLabel = new javax.swing.JLabel();
    this.cngnrNumLabel.setText(DataModel.getDefault().getLabel("CNGNR.CNGNR_NUM"));
    this.headerPanel.add(this.cngnrNumLabel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.cngnrNumPanel = new javax.swing.JPanel();
    this.cngnrNumPanel.setLayout(new java.awt.BorderLayout());
    this.headerPanel.add(this.cngnrNumPanel, new java.awt.GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.cngnrNumField = new com.borland.dbswing.JdbTextField();
    this.cngnrNumField.setDataSet(this.criteriaDataSet);
    this.cngnrNumField.setColumnName("CNGNR_NUM");
    this.cngnrNumField.setColumns(8);
    this.cngnrNumPanel.add(this.cngnrNumField);
    this.cngnrNumButton = new com.borland.dbswing.JdbButton();
    this.cngnrNumButton.setDataSet(this.criteriaDataSet);
    this.cngnrNumButton.setColumnName("CNGNR_NUM");
    this.cngnrNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
    this.cngnrNumButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.cngnrNumPanel.add(this.cngnrNumButton, java.awt.BorderLayout.EAST);
    this.cngnrNameLabel = new javax.swing.JLabel();
    this.cngnrNameLabel.setText(DataModel.getDefault().getLabel("CNGNR.CNGNR_NAME"));
    this.headerPanel.add(this.cngnrNameLabel, new java.awt.GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
        java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.cngnrNameField = new com.borland.dbswing.JdbTextField();
    this.cngnrNameField.setDataSet(this.criteriaDataSet);
    this.cngnrNameField.setColumnName("CNGNR_NAME");
    this.cngnrNameField.setEditable(false);
    this.headerPanel.add(this.cngnrNameField, new java.awt.GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));

    // The list panel has its own toolbar for row actions, the grid, and a status strip with the
    // row count.
    this.listPanel = new javax.swing.JPanel();
    this.listPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault()
        .getCaption("LIST"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
        javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
    this.listPanel.setLayout(new java.awt.BorderLayout());
    this.centerPanel.add(this.listPanel);
    this.listToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("LIST"));
    this.listPanel.add(this.listToolBar, "North");
    this.listNewButton = new javax.swing.JButton();
    this.listNewButton.setAction(this.listNewAction);
    this.listNewButton.setText("");
    this.listToolBar.add(this.listNewButton);
    this.listBatchButton = new javax.swing.JButton();
    this.listBatchButton.setAction(this.listBatchAction);
    this.listBatchButton.setText("");
    this.listToolBar.add(this.listBatchButton);
    this.listDeleteButton = new javax.swing.JButton();
    this.listDeleteButton.setAction(this.listDeleteAction);
    this.listDeleteButton.setText("");
    this.listToolBar.add(this.listDeleteButton);
    this.listClearButton = new javax.swing.JButton();
    this.listClearButton.setAction(this.listClearAction);
    this.listClearButton.setText("");
    this.listToolBar.add(this.listClearButton);
    this.listScrollPane = new com.borland.dbswing.TableScrollPane();
    this.listPanel.add(this.listScrollPane, "Center");
    this.listTable = new com.borland.dbswing.JdbTable();
    this.listTable.setName("listTable");
    this.listTable.setDataSet(this.listDataSet);
    // A double click on a row opens that receipt's document; see ListTableMouseListener.
    this.listTable.addMouseListener(new CourierConsignFrame.ListTableMouseListener());

    this.listScrollPane.setViewportView(this.listTable);
    // The preferred size is given in row heights, so the grid scales with the table font: 38 rows
    // wide by 18 rows high.
    this.listScrollPane.setPreferredSize(new java.awt.Dimension(
        this.listTable.getRowHeight() * 38, this.listTable.getRowHeight() * 18));
    // The status strip sits below the grid and shows the row count kept by updateControlStates.
    this.listStatusPanel = new javax.swing.JPanel();
    this.listPanel.add(this.listStatusPanel, "South");
    java.awt.GridBagLayout gbl_listStatusPanel = new java.awt.GridBagLayout();
    // Column 0 holds rowCountPanel with weightx 1.0, so it takes the spare width and pushes the
    // caption and count to the right.
    gbl_listStatusPanel.columnWidths = new int[] { 375, 0, 10, 0 };
    gbl_listStatusPanel.rowHeights = new int[] { 10, 0 };
    gbl_listStatusPanel.columnWeights = new double[] { 0.0, 0.0, 0.0,
        Double.MIN_VALUE };
    gbl_listStatusPanel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
    this.listStatusPanel.setLayout(gbl_listStatusPanel);
    this.rowCountCaptionLabel = new javax.swing.JLabel();
    this.listStatusPanel.add(this.rowCountCaptionLabel, new java.awt.GridBagConstraints(1, 0, 1,
        1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(5, 5, 5, 0), 0, 0));
    this.rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    this.rowCountLabel = new javax.swing.JLabel();
    this.listStatusPanel.add(this.rowCountLabel, new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0,
        0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(5, 0, 5, 5), 0, 0));
    // Shows 0 until updateControlStates first runs after the load.
    this.rowCountLabel.setText("0");
    this.rowCountPanel = new javax.swing.JPanel();
    // An empty panel used only to take the spare width in column 0.
    this.listStatusPanel.add(this.rowCountPanel, new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0,
        0.0, java.awt.GridBagConstraints.NORTHWEST, java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(5, 5, 5, 0), 0, 0));
    this.rowCountPanel.setLayout(new java.awt.BorderLayout(0, 0));

    this.bottomPanel = new javax.swing.JPanel();
    this.bottomPanel.setLayout(new java.awt.BorderLayout());
    this.getContentPane().add(this.bottomPanel, "South");
    // This panel is passed to worker.attachDesktop when the frame opens.
    this.bottomLeftPanel = new javax.swing.JPanel();
    this.bottomPanel.add(this.bottomLeftPanel, "West");
    this.bottomLeftPanel.setLayout(new java.awt.BorderLayout(0, 0));

    this.inputPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout gbl_inputPanel = new java.awt.GridBagLayout();
    // A single grid row for the input strip. Its columns are the receipt panel, the tracking
    // panel, a stretchable filler and the submit button.
    gbl_inputPanel.rowHeights = new int[1];
    gbl_inputPanel.columnWidths = new int[] { 0, 0, 5, 0 };
    this.inputPanel.setLayout(gbl_inputPanel);
    this.inputPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault()
        .getCaption("INPUT"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
        javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
    // Visibility is set again by updateControlStates, which hides the whole strip when neither
    // mode box is checked.
    this.inputPanel.setVisible(true);
    this.bottomPanel.add(this.inputPanel, BorderLayout.CENTER);
    this.crrInputPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout gbl_crrInputPanel = new java.awt.GridBagLayout();
    gbl_crrInputPanel.rowHeights = new int[] { 0, 5 };
    gbl_crrInputPanel.columnWidths = new int[] { 5, 0, 0, 5 };
    this.crrInputPanel.setLayout(gbl_crrInputPanel);
    // Hidden at start to match crrNumCheck being unchecked. CrrNumCheckItemListener shows it when
    // the box is checked.
    this.crrInputPanel.setVisible(false);
    this.inputPanel.add(this.crrInputPanel, new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.crrNumLabel = new javax.swing.JLabel();
    this.crrNumLabel.setText(DataModel.getDefault().getLabel("CRR.CRR_NUM"));
    this.crrInputPanel.add(this.crrNumLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.crrNumPanel = new javax.swing.JPanel();
    this.crrNumPanel.setLayout(new java.awt.BorderLayout());
    this.crrInputPanel.add(this.crrNumPanel, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    // A plain text field, not bound to any data set. Its text is read only by the submit action
    // and its Enter key listener.
    this.crrNumField = new javax.swing.JTextField();
    // Enter in this field moves on to the tracking field or submits; see CrrNumFieldKeyListener.
    this.crrNumField.addKeyListener(new CourierConsignFrame.CrrNumFieldKeyListener());
    this.crrNumField.setColumns(15);
    this.crrNumPanel.add(this.crrNumField);
    this.crrNumButton = new javax.swing.JButton();
    this.crrNumButton.addActionListener(new CourierConsignFrame.CrrNumButtonActionListener());
    this.crrNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
    this.crrNumButton.setIcon(new javax.swing.ImageIcon(DocNumberInputPanel.class.getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.crrNumPanel.add(this.crrNumButton, java.awt.BorderLayout.EAST);

    this.trkInputPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout gbl_trkInputPanel = new java.awt.GridBagLayout();
    gbl_trkInputPanel.rowHeights = new int[] { 0, 5 };
    gbl_trkInputPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 5 };
    this.trkInputPanel.setLayout(gbl_trkInputPanel);
    // Shown at start because trkNumCheck starts selected.
    this.trkInputPanel.setVisible(true);
    this.inputPanel.add(this.trkInputPanel, new java.awt.GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.trkNumLabel = new javax.swing.JLabel();
    this.trkNumLabel.setText(DataModel.getDefault().getLabel("CRR.TRK_NUM"));
    this.trkInputPanel.add(this.trkNumLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.trkNumPanel = new javax.swing.JPanel();
    this.trkNumPanel.setLayout(new java.awt.BorderLayout());
    this.trkInputPanel.add(this.trkNumPanel, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.trkNumField = new javax.swing.JTextField();
    this.trkNumField.addKeyListener(new CourierConsignFrame.TrkNumFieldKeyListener());
    this.trkNumField.setColumns(15);
    this.trkNumPanel.add(this.trkNumField);
    this.trkNumButton = new javax.swing.JButton();
    this.trkNumButton.addActionListener(new CourierConsignFrame.TrkNumButtonActionListener());
    this.trkNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
    this.trkNumButton.setIcon(new javax.swing.ImageIcon(DocNumberInputPanel.class.getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.trkNumPanel.add(this.trkNumButton, java.awt.BorderLayout.EAST);
    this.submitPanel = new javax.swing.JPanel();
    this.submitPanel.setLayout(new java.awt.BorderLayout());
    // An empty panel with weight in both directions that takes the spare room, so the submit
    // button stays at the right edge.
    this.inputPanel.add(this.submitPanel, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 1.0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.submitButton = new javax.swing.JButton();
    this.submitButton.setAction(this.submitAction);
    // The submit button runs SubmitAction. The Enter key listeners also click it with doClick.
    this.inputPanel.add(this.submitButton, new java.awt.GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
        java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.NONE,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    /* </workbench> */
  }

  /**
   * Runs on the load worker's background thread, so each helper fetch stays off the UI thread.
   * Each result goes into a fixed slot that applyLookupData reads by index.
   */
  private Object fetchLookupData() throws Exception {
    // The array has eleven slots, but slot 8 is never filled and stays null; applyLookupData reads
    // only slots 0, 1, 9 and 10, so any index change must be made in both methods together.
    Object[] records = new Object[11];

    // Index: 0
    records[0] = SysCodeHelper.getRecordSet("BOOLEAN");

    // Index: 1
    records[1] = SysCodeHelper.getRecordSet("CRR_PROG");

    // Index: 2
    records[2] = ColorHelper.getRecordSet();

    // Index: 3
    records[3] = SpecHelper.getRecordSet();

    // Index: 4
    records[4] = SpecHelper.getSpecValues();

    // Index: 5
    records[5] = SpecHelper.getSpecCaptions();

    // Index: 6
    records[6] = SpecHelper.getDefaultSpecNumber();

    // Index: 7
    records[7] = SysCodeHelper.getRecordSet("EDITION");

    // Index: 9
    records[9] = SysCodeHelper.getRecordSet("DOC_TYPE");

    // Index: 10
    records[10] = RetailCircleHelper.getJoinedRecordSet();

    // The array is handed back as the worker result and reaches the hook unchanged.
    return records;
  }

  /**
   * Runs in the load hook. It fills the lookup data sets from the fetched slots, then sets up the
   * typed-text limits for two header fields.
   */
  private void applyLookupData(Object result) throws Exception {
    // Throws ClassCastException if the result is not the Object[] from fetchLookupData. The hook's
    // catch shows that as a message.
    Object[] records = (Object[]) result;

    // The BOOLEAN code set feeds the FREE_PSTG, EFFECTIVE, SUSPENDED and CANCELLED description
    // pick lists, so it must load before rows are shown.
    DataSetHelper.loadFromRecordSet(this.codeDataSet, (RecordSet) records[0]);

    // Needed before any row shows a progress description.
    DataSetHelper.loadFromRecordSet(this.progressDataSet, (RecordSet) records[1]);

    // Loaded from slot 9; slots 2 to 8 are skipped here.
    DataSetHelper.loadFromRecordSet(this.docTypeDataSet, (RecordSet) records[9]);

    // Slot 10 is the joined retail circle set behind the RCC_NAME pick list.
    DataSetHelper.loadFromRecordSet(this.rccDataSet, (RecordSet) records[10]);

    // The document is rebuilt after loading so that typed text follows the column's character case
    // and is capped at its precision.
    this.warehNumField.setDocument(new DBPlainDocument(
        this.criteriaDataSet.getColumn("WAREH_NUM").getCharacterCase(),
        this.criteriaDataSet.getColumn("WAREH_NUM").getPrecision()));
    // The consignor number field gets the same case and length rule. The forwarder field keeps its
    // default document.
    this.cngnrNumField.setDocument(new DBPlainDocument(
        this.criteriaDataSet.getColumn("CNGNR_NUM").getCharacterCase(),
        this.criteriaDataSet.getColumn("CNGNR_NUM").getPrecision()));

    // The lookups are in place now, so the enabled states are computed once for the empty list.
    this.updateControlStates();
  }

  /**
   * Runs inside the load task after the lookups are fetched. It asks the server whether the
   * current user may use the COURIER_CONSIGN function, passing Global.UNKNOWN_ID and an out
   * holder.
   */
  private void checkPermission() {
    // The holder receives an out value from validate; the shown code does not read it afterwards.
    VariantHolder targetDeptId = new VariantHolder();

    // The result is read by the load hook; if it is false the frame closes itself right after
    // loading.
    this.authorized = SysUserPaHelper.validate(null, "COURIER_CONSIGN",
        Global.UNKNOWN_ID, targetDeptId);
  }

  /**
   * Recomputes every action's enabled state and the row count from the list and header. It is
   * called after each list edit, mode change, header change and finished task.
   */
  private void updateControlStates() {
    // Consign, detail, delete and clear all need at least one row. For example, with 0 rows all
    // four are off and the count label reads 0.
    this.consignAction.setEnabled(this.listTable.getDataSet().getRowCount() > 0);
    this.showDocDetailAction.setEnabled(this.listTable.getDataSet().getRowCount() > 0);
    // Adding rows needs a warehouse, because the receipt filter and the consign options both read
    // WAREH_ID.
    this.listNewAction.setEnabled(!this.criteriaDataSet.isNull("WAREH_ID"));
    // Batch add shares the warehouse rule, because buildReceiptFilter narrows receipts by the
    // header WAREH_ID.
    this.listBatchAction.setEnabled(!this.criteriaDataSet.isNull("WAREH_ID"));
    // Row count counts posted rows, so while a new row is still being edited delete and clear may
    // stay disabled.
    this.listDeleteAction.setEnabled(this.listTable.getDataSet().getRowCount() > 0);
    this.listClearAction.setEnabled(this.listTable.getDataSet().getRowCount() > 0);

    // The label mirrors the same count used for the enable checks above.
    this.rowCountLabel.setText(Integer.toString(this.listTable.getDataSet().getRowCount()));

    // The input panel is hidden only when both mode boxes are cleared; each box separately shows
    // or hides its own sub-panel.
    this.inputPanel.setVisible(this.crrNumCheck.isSelected() || this.trkNumCheck.isSelected());
  }

  /**
   * Called by the criteria edit listener on insert and update. It reads the warehouse text field
   * itself, so what the user typed counts even before it reaches the column.
   */
  private void validateHeaderRow(ReadWriteRow targetRow, ReadRow changedRow) throws Exception {
    /* <workbench> */
    // Begin of manually modifiable area

    if (this.warehNumField.getText().trim().toString().length() == 0) {
      // For example, a field holding "   " trims to "" and throws, and the header row change is
      // refused with a required-column error on WAREH_NUM.
      throw new ColumnRequiredException(this.criteriaDataSet.getColumn("WAREH_NUM"));
    }

    // End of manually modifiable area
    /* </workbench> */
  }

  /**
   * Called by the batch action. It opens the receipt dialog with the current header filter and
   * appends one list row for each chosen receipt, letting the CRR_NUM listener fill each row.
   */
  private void addReceiptRows() {
    RecordSet recordSet;

    // The dialog returns null when the user cancels; in that case the list is left exactly as it
    // was, including any half-entered row.
    if ((recordSet = new CourierReceiptFrame().select(this, this.buildReceiptFilter(), true, false)) != null) {
      // A new row the user started but never gave a CRR_NUM is discarded instead of posted,
      // because posting it would leave an empty line that the consign call would then receive.
      if (this.listDataSet.isEditingNewRow() && this.listDataSet.isNull("CRR_NUM")) {
        // cancel drops only the unsaved new row; rows already posted stay.
        this.listDataSet.cancel();
      } else {
        // An edited row with data, or an existing row, is posted so that the new inserts start
        // from a clean state. A validation error here leaves the loop before any receipt is added.
        this.listDataSet.post();
      }
      // This string is assigned but not read later in the method.
      String receiptCodes = "";
      // Unlike the submit path, this loop does not check for CRR_NUM values already in the list,
      // so picking the same receipt twice adds it twice.
      for (int i = 0; i < recordSet.recordCount(); ++i) {
        // Only CRR_NUM is taken from each picked record. The full receipt is fetched again by the
        // change listener.
        String crrNum =  recordSet.getRecord(i).getField("CRR_NUM").getString();

        // insertRow(false) puts the new row after the current one. The batch action moved to the
        // last row and each post keeps the new row current, so picks are appended in dialog order.
        this.listDataSet.insertRow(false);
        // Setting CRR_NUM fires ListDataSetCrrNumColumnChangeListener, which fetches the receipt
        // and fills the rest of the row before post.
        this.listDataSet.setString("CRR_NUM", crrNum);
        // Each row is posted before the next insert. If setting CRR_NUM above throws, the loop
        // ends with that row still being edited, and rows added before it stay in the list.
        this.listDataSet.post();

      }
    }
  }

  /**
   * Builds a new condition tree on every call, so callers such as the submit task can add their
   * own leaf under the AND root without affecting others. It is used by the batch dialog, both
   * lookup buttons, the submit search and the CRR_NUM custom edit.
   */
  @SuppressWarnings("deprecation")
  private ConditionTree buildReceiptFilter() {
    // All conditions are added under a single AND root, so a receipt must meet every one of them.
    ConditionTree filter = new ConditionTree();

    filter.setRoot(new ConditionJointNode("AND"));

    // Read from the header's hidden WAREH_ID, which the warehouse change listener fills.
    BigDecimal warehId = this.criteriaDataSet.getBigDecimal("WAREH_ID");

    // A null or zero WAREH_ID adds no warehouse condition, so the filter then spans every
    // warehouse.
    if (warehId != null && warehId.compareTo(BigDecimal.ZERO) != 0) {
      // An equality leaf on WAREH_ID whose value is set as a number.
      ConditionLeafNode condition = new ConditionLeafNode("WAREH_ID", 1, "=");

      condition.setNumber(warehId);

      // For example, WAREH_ID 12 adds WAREH_ID = 12 as the first child of the AND root.
      filter.addChildLast(filter.getRoot(), condition);
    }

    // The forwarder part of the filter uses the number text, not FWDR_ID.
    String fwdrNum = this.criteriaDataSet.getString("FWDR_NUM");

    // When a forwarder is chosen, receipts match if they have no forwarder yet (ISN) or already
    // carry this same forwarder number; both sit inside one OR group under the AND root.
    if (fwdrNum.length() > 0) {
      // Grouping the two forwarder tests under OR keeps receipts that have no forwarder yet,
      // instead of requiring an exact forwarder match.
      ConditionJointNode fwdrNameGroup = new ConditionJointNode("OR");

      filter.addChildLast(filter.getRoot(), fwdrNameGroup);
      // ISN takes no value, so no setter is called on this leaf.
      filter.addChildLast(fwdrNameGroup, new ConditionLeafNode("FWDR_ID", 1, "ISN"));

      // The forwarder number is compared as a string leaf, the same way as the other string
      // conditions below.
      ConditionLeafNode condition1 = new ConditionLeafNode("FWDR_NUM", 22, "=");

      condition1.setString(fwdrNum);

      filter.addChildLast(fwdrNameGroup, condition1);
    }

    // Only receipts whose PROGRESS is in the list { "PK" } and that are not suspended, cancelled
    // or reversed ("F" on each flag) are offered for consigning.
    ConditionLeafNode condition =
        new ConditionLeafNode("PROGRESS", 22, "IN");

    // The IN list holds a single code. Adding codes here widens which progress states can be
    // consigned.
    condition.setStringList(new String[] { "PK" });

    filter.addChildLast(filter.getRoot(), condition);

    ConditionLeafNode condition2 =
        new ConditionLeafNode("SUSPENDED", 22, "=");

    condition2.setString("F");

    filter.addChildLast(filter.getRoot(), condition2);

    ConditionLeafNode condition3 =
        new ConditionLeafNode("CANCELLED", 22, "=");

    condition3.setString("F");

    filter.addChildLast(filter.getRoot(), condition3);

    ConditionLeafNode condition4 =
        new ConditionLeafNode("REVERSED", 22, "=");

    condition4.setString("F");

    filter.addChildLast(filter.getRoot(), condition4);

    // For example, with warehouse 12 and no forwarder the tree is AND(WAREH_ID = 12, PROGRESS IN
    // {PK}, SUSPENDED = F, CANCELLED = F, REVERSED = F).
    return filter;
  }

  /* <workbench> */
  private class CloseAction extends AbstractAction {
    /**
     * The caption also serves as the tooltip. The icon and tooltip are added only outside design
     * time, so a GUI builder can create the action without loading resources.
     */
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // Every action constructor here uses this same design-time guard before loading its icon.
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this
            .getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/close.png")));
        this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
            .getCaption("CLOSE"));
      }
    }

    /**
     * Close from the toolbar goes through the same closing handler as the frame's close box, so it
     * also asks about unsaved rows.
     */
    public void actionPerformed(ActionEvent ae) {
      // Begin of manually modifiable area

      CourierConsignFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

      // End of manually modifiable area
    }
  }

  /**
   * Sends every list row to the server's consign call on the shared worker. On success it shows a
   * done message and empties the list.
   */
  private class ConsignAction extends AbstractAction {
    public ConsignAction() {
      super(DataModel.getDefault().getCaption("CONSIGN"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this
            .getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/generate.png")));
        this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
            .getCaption("CONSIGN"));
      }
    }

    /**
     * Unlike the row actions, this does not check worker.isIdle. Calling setWorker replaces
     * whatever job was set on the shared worker before.
     */
    public void actionPerformed(ActionEvent ae) {
      // Begin of manually modifiable area

      CourierConsignFrame.this.worker.setWorker(new WireWorker.Worker() {
        // Runs off the UI thread. Both the remote stub call and the record-set build happen here.
        public Object work() throws Throwable {
          // A new stub is made from the current session for each consign, so no remote handle is
          // kept between runs.
          CourierConsign courierConsign =
              new RMIProxy(Consumer.getDefaultConsumer().getSession())
                  .newStub(CourierConsign.class);

          // Taken from the header row. If no warehouse was resolved, WAREH_ID is null and is sent
          // as null.
          BigDecimal warehId = CourierConsignFrame.this.criteriaDataSet.getBigDecimal("WAREH_ID");

          // The options map carries only the header warehouse. Forwarder and consignor travel
          // inside each row.
          Map<String,Object> options = new HashMap<>();

          options.put("WAREH_ID",warehId);

          // Any row still being edited is posted first so it is part of the saved record set; a
          // post failure aborts the consign before the server is called.
          CourierConsignFrame.this.listTable.getDataSet().post();
          // The record set is filled from the whole list, including hidden ID columns such as
          // FWDR_ID and CNGNR_ID.
          RecordSet recordSet = new RecordSet();
          // The true argument and null are passed as given to saveToRecordSet, which copies the
          // list's rows into recordSet.
          DataSetHelper.saveToRecordSet((StorageDataSet) CourierConsignFrame.this.listTable.getDataSet(), recordSet,
              true, null);

          // The receipt numbers are sent as their own array alongside the full record set, in the
          // same row order.
          Object[] crrNumList = new Object[recordSet.recordCount()];
          // Declared but not used afterwards.
          String log = "";
          for (int i = 0; i < recordSet.recordCount(); i++) {
            crrNumList[i] = recordSet.getRecord(i).getField("CRR_NUM").getString();
          }

          // The server fills this holder with its message when consign returns false.
          VariantHolder errorMessage = new VariantHolder();
          // A false return turns the server's message into an exception, which the worker's error
          // path shows; the list is emptied only in the hook, so on failure the rows stay for a
          // retry.
          if (!courierConsign.consign(crrNumList, recordSet, options,errorMessage)) {
            throw new RemoteException((String) errorMessage.value);
          }

          return null;
        }
      });
      // This hook runs only when consign succeeds and clears itself first. On the closing path,
      // internalFrameClosing replaces it right after start with a hook that disposes the frame.
      CourierConsignFrame.this.worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          CourierConsignFrame.this.worker.setHook(null);
          JOptionPane.showMessageDialog(CourierConsignFrame.this, DataModel.getDefault()
              .getSentence("MSG_DONE"), CourierConsignFrame.this.getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
          // After a successful consign every row is dropped, so closing later no longer prompts
          // about unsaved rows.
          CourierConsignFrame.this.listDataSet.empty();
          // Once the list is empty, consign, detail, delete and clear become disabled again.
          CourierConsignFrame.this.updateControlStates();
        }
      });
      // Starts the task only after both the worker and the hook are set.
      CourierConsignFrame.this.worker.start();

      // End of manually modifiable area
    }
  }

  /**
   * Adds one blank row at the end of the list. The user then types or picks its CRR_NUM, which
   * fills the rest of the row.
   */
  private class ListNewAction extends AbstractAction {
    public ListNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this
            .getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
        this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
            .getCaption("NEW_LINE"));
      }
    }

    /**
     * Does nothing while the list is closed or a background task is running, so no row is added
     * halfway through a consign or search.
     */
    public void actionPerformed(ActionEvent ae) {
      // Begin of manually modifiable area

      if (!CourierConsignFrame.this.listTable.getDataSet().isOpen()
          || !CourierConsignFrame.this.worker.isIdle()) {
        // A busy worker leaves the action without a message.
        return;
      }

      try {
        DataSet listDataSet = CourierConsignFrame.this.listTable.getDataSet();

        // Falls back to the field if the table has no data set bound. In the shown code the table
        // is always bound to listDataSet.
        if (listDataSet == null) {
          listDataSet = CourierConsignFrame.this.listDataSet;
        }

        // Moving to the last row first makes insertRow(false) append, instead of inserting after
        // whatever row is selected.
        listDataSet.last();
        // The new row is not posted here; it stays in edit until CRR_NUM is set and the user moves
        // away or another action posts it.
        listDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // A DataSetException goes to the registered exception listeners with the table as the
        // source. Without listeners it is rethrown to the event thread.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(CourierConsignFrame.this.listTable.getDataSet(), CourierConsignFrame.this.listTable, ex));
          return;
        } else {
          throw ex;
        }
      }

      // Refreshed directly, because the edit listener's added event fires only when the row is
      // posted.
      CourierConsignFrame.this.updateControlStates();

      // End of manually modifiable area
    }
  }

  /**
   * Adds many receipts at once through the receipt dialog; the row logic is in addReceiptRows.
   */
  private class ListBatchAction extends AbstractAction {
    public ListBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this
            .getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
        this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
            .getCaption("NEW_LINES"));
      }
    }

    /**
     * Returns at once while a background task is running, like the other row actions.
     */
    public void actionPerformed(ActionEvent ae) {
      // Begin of manually modifiable area

      if (!CourierConsignFrame.this.worker.isIdle()) {
        return;
      }

      // Uses the same fallback to the field as the new-line action.
      DataSet listDataSet = CourierConsignFrame.this.listTable.getDataSet();

      if (listDataSet == null) {
        listDataSet = CourierConsignFrame.this.listDataSet;
      }

      // A closed list does nothing.
      if (!listDataSet.isOpen()) {
        return;
      }

      // Moving to the last row first has the pre-existing current row posted before the dialog
      // opens.
      CourierConsignFrame.this.listDataSet.last();
      // Errors from posting, cancelling or filling rows inside addReceiptRows are caught here.
      try {
        CourierConsignFrame.this.addReceiptRows();
      } catch (DataSetException ex) {
        // With no listeners the exception is rethrown. Rows already appended stay, and the list is
        // not refreshed here.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
            new ExceptionEvent(CourierConsignFrame.this.listDataSet, CourierConsignFrame.this.listTable, ex));
        } else {
          throw ex;
        }
      }

      // End of manually modifiable area
    }
  }

  /**
   * Deletes the selected rows, or only the current row when one or no row is selected.
   */
  private class ListDeleteAction extends AbstractAction {
    public ListDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this
            .getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
        this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
            .getCaption("DELETE_LINE"));
      }
    }

    /**
     * Ignored while a task runs, so rows can't vanish from under a consign that is saving them.
     */
    public void actionPerformed(ActionEvent ae) {
      // Begin of manually modifiable area

      if (!CourierConsignFrame.this.worker.isIdle()) {
        return;
      }

      // Same fallback to the field as the other row actions.
      DataSet listDataSet = CourierConsignFrame.this.listTable.getDataSet();

      if (listDataSet == null) {
        listDataSet = CourierConsignFrame.this.listDataSet;
      }

      // Nothing is deleted on an empty list unless a new unposted row is being edited, which can
      // still be removed.
      if (!listDataSet.isOpen() || listDataSet.isEmpty()
          && !listDataSet.isEditingNewRow()) {
        return;
      }

      // Row numbers change as rows are deleted, so the selected rows are first turned into
      // internal row ids and then deleted by id.
      if (CourierConsignFrame.this.listTable.getSelectedRowCount() > 1) {
        // The selected indices are taken as data set row numbers and used with goToRow.
        int[] rows = CourierConsignFrame.this.listTable.getSelectedRows();
        long[] rowsID = new long[rows.length];

        // Transform row number into Row ID
        for (int i = 0; i < rows.length; i++) {
          // For example, with rows 1 and 3 of 5 selected, deleting by number would shift old row 3
          // to index 2 after the first delete; the stored internal IDs still point at the right
          // rows.
          listDataSet.goToRow(rows[i]);
          rowsID[i] = listDataSet.getInternalRow();
        }

        // Delete all rows
        for (long id : rowsID) {
          // Each ID is revisited before deleting, because deleteRow moves the cursor.
          listDataSet.goToInternalRow(id);
          listDataSet.deleteRow();
        }
      } else {
        // One or no selection deletes the data set's current row, which may be a new row still
        // being edited.
        listDataSet.deleteRow();
      }

      // The edit listener also fires on delete. This call keeps the count right for the multi-row
      // path in one final step.
      CourierConsignFrame.this.updateControlStates();

      // End of manually modifiable area
    }
  }

  /**
   * Removes every row from the list without asking.
   */
  private class ListClearAction extends AbstractAction {
    public ListClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this
            .getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
        this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
            .getCaption("CLEAR_LINES"));
      }
    }

    /**
     * Blocked while a task runs, for the same reason as delete.
     */
    public void actionPerformed(ActionEvent ae) {
      // Begin of manually modifiable area

      if (!CourierConsignFrame.this.worker.isIdle()) {
        return;
      }

      DataSet listDataSet = CourierConsignFrame.this.listTable.getDataSet();

      if (listDataSet == null) {
        listDataSet = CourierConsignFrame.this.listDataSet;
      }

      // Same empty-list guard as delete: an empty list with no pending new row is left alone.
      if (!listDataSet.isOpen() || listDataSet.isEmpty()
          && !listDataSet.isEditingNewRow()) {
        return;
      }

      // deleteAllRows removes posted rows and the pending one in one call.
      listDataSet.deleteAllRows();

      CourierConsignFrame.this.updateControlStates();

      // End of manually modifiable area
    }
  }

  /**
   * Opens the document view for the selected row's receipt.
   */
  private class ShowDocDetailAction extends AbstractAction {
    /**
     * The caption is the DETAIL_OF pattern with the DOCUMENT caption filled in by MessageFormat.
     */
    ShowDocDetailAction() {
      super(MessageFormat.format(DataModel.getDefault().getPopUp("DETAIL_OF"), DataModel.getDefault().getCaption("DOCUMENT")), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/log.png")));
      }
      // Unlike the other actions, the tooltip is set outside the design-time guard, so it is
      // present at design time too.
      this.putValue(Action.SHORT_DESCRIPTION,
          MessageFormat.format(DataModel.getDefault().getPopUp("DETAIL_OF"), DataModel.getDefault().getCaption("DOCUMENT")));
    }

    /**
     * Ignored on an empty list. Otherwise it opens the CRR document keyed by the current row's
     * number, with this frame as parent.
     */
    public void actionPerformed(ActionEvent e) {
      // Begin of manually modifiable area

      if (CourierConsignFrame.this.listTable.getDataSet().getRowCount() <= 0) {
        return;
      }

      // Always parented to this frame, while the double-click path picks its parent from
      // Workbench.singleTask.
      DocHelper.showByKey(CourierConsignFrame.this, "CRR", CourierConsignFrame.this.listTable.getDataSet().getString("CRR_NUM"));


      // End of manually modifiable area
    }
  }

  /**
   * Validates each new header warehouse number before it is stored. It resolves the number to a
   * warehouse, writes WAREH_ID and WAREH_NAME into the same row, and refreshes control states.
   */
  private class OptionDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Throwing here refuses the new value, so the column keeps its old number.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // Begin of manually modifiable area

      if (newValue.getString().length() == 0) {
        // An empty number clears the column and its ID and name together, which disables adding
        // rows.
        newValue.setNull(Variant.ASSIGNED_NULL);

        // The early return skips the updateControlStates call at the end of the method.
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
        return;
      }

      // Out holders for the lookup: records starts with an empty TransientRecordSet, and
      // errorMessage receives the server text on failure.
      VariantHolder records = new VariantHolder();

      records.value = new TransientRecordSet();

      VariantHolder errorMessage = new VariantHolder();

      // warehRecord is set by the lookup dialog; if it already matches the typed number the server
      // call is skipped. It is cleared at the end, so a typed value always goes to the server.
      if (CourierConsignFrame.this.warehRecord == null
          || !CourierConsignFrame.this.warehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
        // The owner comes from the session environment that Consumer.getDefaultConsumer holds.
        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
            "OWNER_ID");

        try {
          // Looks up a unit of kind "WH" with the entered text. A false return becomes an
          // exception carrying the server's message.
          if (!SysUnitHelper.get(ownerId, newValue.toString(), "WH", true, CourierConsignFrame.this, records, errorMessage)) {
            throw new Exception((String) errorMessage.value);
          }

          // Only the first record of the result is used.
          CourierConsignFrame.this.warehRecord = ((RecordSet) records.value).getRecord(0);

          // The entered text is replaced by the number stored on the record, so the column holds
          // the server form of it.
          newValue.setString(CourierConsignFrame.this.warehRecord.getField("UNIT_NUM").getString());
        } catch (Exception ex) {
          // Any failure, including a false return, is wrapped in a DataAwareException that names
          // this column. The edit is then refused.
          throw new DataAwareException(1004, ex.getMessage(), column,
              CourierConsignFrame.this.listTable);
        }
      }

      // The ID and name are written into the same criteria row whose number is being validated.
      dataSet.setBigDecimal("WAREH_ID", CourierConsignFrame.this.warehRecord.getField("UNIT_ID").getNumber());
      dataSet.setString("WAREH_NAME", CourierConsignFrame.this.warehRecord.getField("UNIT_NAME").getString());

      CourierConsignFrame.this.warehRecord = null;

      // Refreshing here enables the new-line and batch actions once WAREH_ID is set.
      CourierConsignFrame.this.updateControlStates();

      // End of manually modifiable area
    }
  }

  /**
   * Serves the warehouse find button. It opens the owner's "WH" unit dialog and returns the picked
   * UNIT_NUM as the new value, which then goes through the change listener.
   */
  private class OptionDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * For example, picking a unit whose UNIT_NUM is W01 returns "W01". The change listener finds
     * warehRecord matching "W01", skips the server, and writes the ID and name.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      // Begin of manually modifiable area

      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      RecordSet recordSet;

      if ((recordSet = SysOwnerUnitSelectDialog.select(
          CourierConsignFrame.this, ownerId, "WH" ,null, false, true)) == null) {
        // A cancelled dialog returns null, and the column keeps its current value.
        return null;
      }

      // Stashed for the change listener, which then skips its server fetch.
      CourierConsignFrame.this.warehRecord = recordSet.getRecord(0);

      // A string Variant carrying the picked number, as the column's custom edit result.
      Variant input = new Variant(Variant.STRING);

      input.setString(CourierConsignFrame.this.warehRecord.getField("UNIT_NUM").getString());

      return input;

      // End of manually modifiable area
    }
  }

  /**
   * Resolves the header forwarder number the same way as the warehouse, with unit kind "FW". It
   * does not return early on an empty value and does not refresh control states.
   */
  private class OptionDataSetFwdrNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Throwing refuses the value, and the old forwarder stays in the header.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // Begin of manually modifiable area

      if (newValue.getString().length() == 0) {
        // An empty number clears the forwarder and its ID and name, so the receipt filter drops
        // its forwarder group.
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("FWDR_ID");
        dataSet.setAssignedNull("FWDR_NAME");
      } else {
        // The same out holders as the warehouse lookup.
        VariantHolder records = new VariantHolder();

        records.value = new TransientRecordSet();

        VariantHolder errorMessage = new VariantHolder();

        // A fetch happens unless fwdrRecord came from the dialog with this exact number.
        if (CourierConsignFrame.this.fwdrRecord == null || !CourierConsignFrame.this.fwdrRecord.getField("UNIT_NUM").getString()
          .equals(newValue.getString())) {
          try {
            // The forwarder lookup uses the session OWNER_ID as owner, like the warehouse and
            // consignor lookups.
            if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                                  newValue.toString(),
                                  "FW",
                                  true,
                                  CourierConsignFrame.this,
                                  records,
                                  errorMessage)) {
              throw new Exception( (String) errorMessage.value);
            }

            // The first record of the result becomes the forwarder.
            CourierConsignFrame.this.fwdrRecord = ( (RecordSet) records.value).getRecord(0);

            newValue.setString(CourierConsignFrame.this.fwdrRecord.getField("UNIT_NUM").
                           getString());
          }
          catch (Exception ex) {
            // The error names this column and the forwarder number field.
            throw new DataAwareException(1004,
                                         ex.getMessage(), column,
                                         CourierConsignFrame.this.fwdrNumField);
          }
        }

        // The resolved ID and name go into the header. The submit hook later copies them onto each
        // new row.
        dataSet.setBigDecimal("FWDR_ID", CourierConsignFrame.this.fwdrRecord.getField("UNIT_ID").
                           getNumber());
        dataSet.setString("FWDR_NAME", CourierConsignFrame.this.fwdrRecord.getField("UNIT_NAME").
                          getString());

        // Cleared after use, so the next typed value always goes to the server.
        CourierConsignFrame.this.fwdrRecord = null;
      }

      // End of manually modifiable area
    }
  }

  /**
   * Serves the forwarder find button with the owner's "FW" unit dialog, and returns the picked
   * UNIT_NUM.
   */
  private class OptionDataSetFwdrNumColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Works like the warehouse custom edit: the record is stashed so validate can skip the fetch.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      // Begin of manually modifiable area

      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      RecordSet recordSet;

      if ((recordSet = SysOwnerUnitSelectDialog.select(
          CourierConsignFrame.this, ownerId, "FW" ,null, false, true)) == null) {
        // A cancelled dialog keeps the existing forwarder.
        return null;
      }

      // Read and then cleared by the forwarder change listener.
      CourierConsignFrame.this.fwdrRecord = recordSet.getRecord(0);

      Variant input = new Variant(Variant.STRING);

      input.setString(CourierConsignFrame.this.fwdrRecord.getField("UNIT_NUM").getString());

      return input;

      // End of manually modifiable area
    }
  }

  /**
   * Resolves the consignor as a person of kind "EM" through SysPersonnelHelper, keyed by
   * PRSNL_NUM. It fills CNGNR_ID from PRSNL_ID and CNGNR_NAME from FULL_NAME.
   */
  private class OptionDataSetCngnrNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Throwing refuses the value, and the previous consignor stays.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // Begin of manually modifiable area

      if (newValue.getString().toString().length() == 0) {
        // An empty number clears the consignor, so the submit hook stops stamping one on new rows.
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("CNGNR_ID");
        dataSet.setAssignedNull("CNGNR_NAME");
      } else {
        // The same out-holder pattern as the unit lookups.
        VariantHolder records = new VariantHolder();

        records.value = new TransientRecordSet();

        VariantHolder errorMessage = new VariantHolder();

        // cngnrRecord is never cleared after use, unlike the warehouse and forwarder records, so
        // re-entering the same number reuses the cached person.
        if (CourierConsignFrame.this.cngnrRecord == null || !CourierConsignFrame.this.cngnrRecord.getField("PRSNL_NUM").getString()
          .equals(newValue.getString())) {
          // The lookup, any false return and the record read share one try, so each failure is
          // reported the same way.
          try {
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                "OWNER_ID");

            // Looks up a person of kind "EM" with the entered text under the session owner.
            if (!SysPersonnelHelper.get(ownerId,
                                        newValue.toString(), "EM", true, CourierConsignFrame.this, records,
                                        errorMessage)) {
              throw new Exception( (String) errorMessage.value);
            }

            // The first returned person is used and cached for the next comparison.
            CourierConsignFrame.this.cngnrRecord = ( (RecordSet) records.value).getRecord(0);

            newValue.setString(CourierConsignFrame.this.cngnrRecord.getField("PRSNL_NUM").
                           getString());
          }
          catch (Exception ex) {
            // The error names this column but no component.
            throw new DataAwareException(1004,
                                         ex.getMessage(), column, null);
          }
        }

        // The same header row gets the person's ID and full name.
        dataSet.setBigDecimal("CNGNR_ID", CourierConsignFrame.this.cngnrRecord.getField("PRSNL_ID").
                           getNumber());
        dataSet.setString("CNGNR_NAME", CourierConsignFrame.this.cngnrRecord.getField("FULL_NAME").
                          getString());
      }

      // End of manually modifiable area
    }
  }

  /**
   * Serves the consignor find button with the owner's "EM" personnel dialog, and returns the
   * picked PRSNL_NUM.
   */
  private class OptionDataSetCngnrNumColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * For example, picking a person with PRSNL_NUM 0042 returns "0042". The change listener sees
     * cngnrRecord matching and fills the ID and name without a server call.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      // Begin of manually modifiable area

      RecordSet recordSet;
      if ((recordSet =
        SysOwnerPersonnelSelectDialog.select(CourierConsignFrame.this,
                                             (BigDecimal) Consumer.getDefaultConsumer()
                                             .getEnv("OWNER_ID"), "EM", null,
                                             false, true)) == null) {
        // A cancelled dialog keeps the current consignor.
        return null;
      }

      // Cached for the change listener's comparison.
      CourierConsignFrame.this.cngnrRecord = recordSet.getRecord(0);

      Variant input = new Variant(Variant.STRING);

      input.setString(CourierConsignFrame.this.cngnrRecord.getField("PRSNL_NUM").getString());

      return input;

      // End of manually modifiable area
    }
  }

  /**
   * Shows the receipt-number input when its box is checked and hides it when cleared.
   */
  private class CrrNumCheckItemListener implements ItemListener {
    /**
     * For example, clearing both boxes hides both sub-panels, and updateControlStates then hides
     * the whole input strip.
     */
    public void itemStateChanged(ItemEvent ie) {
      // Begin of manually modifiable area

      if (CourierConsignFrame.this.crrNumCheck.isSelected()) {
        CourierConsignFrame.this.crrInputPanel.setVisible(true);
      } else {
        CourierConsignFrame.this.crrInputPanel.setVisible(false);
      }

      // Called after the sub-panel change so the strip's own visibility sees the new box state.
      CourierConsignFrame.this.updateControlStates();

      // End of manually modifiable area
    }
  }

  /**
   * The tracking-number counterpart of CrrNumCheckItemListener.
   */
  private class TrkNumCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      // Begin of manually modifiable area

      if (CourierConsignFrame.this.trkNumCheck.isSelected()) {
        CourierConsignFrame.this.trkInputPanel.setVisible(true);
      } else {
        CourierConsignFrame.this.trkInputPanel.setVisible(false);
      }

      // Recomputes the strip's visibility from both boxes.
      CourierConsignFrame.this.updateControlStates();

      // End of manually modifiable area
    }
  }

  /**
   * Opens the CRR document picker under the current header filter and copies the picked receipt
   * number into the input field. It does not submit.
   */
  private class CrrNumButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
      // Begin of manually modifiable area

      RecordSet recordSet;

      // The picker gets a new filter, so it offers only receipts the batch and submit paths would
      // accept.
      if ((recordSet =
           DocHelper.select(CourierConsignFrame.this, "CRR",
                            buildReceiptFilter(), false,false)) != null) {
        // Only the first picked record is used.
        CourierConsignFrame.this.crrNumField.setText(recordSet.getRecord(0).getField("CRR_NUM").getString());
      }

      // Focus goes back to the field, so pressing Enter then adds the receipt.
      CourierConsignFrame.this.crrNumField.requestFocusInWindow();

      // End of manually modifiable area
    }
  }

  /**
   * Picks a receipt the same way but copies its TRK_NUM into the tracking field.
   */
  private class TrkNumButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
      // Begin of manually modifiable area

      RecordSet recordSet;

      // The same "CRR" picker and header filter as the receipt button.
      if ((recordSet = DocHelper.select(CourierConsignFrame.this,
                                        "CRR",
                                        buildReceiptFilter(),
                                        false,false)) != null) {
        CourierConsignFrame.this.trkNumField.setText(recordSet.getRecord(0).getField("TRK_NUM").
                                   getString());
      }

      // Focus returns to the tracking field, ready for Enter to submit.
      CourierConsignFrame.this.trkNumField.requestFocusInWindow();

      // End of manually modifiable area
    }
  }

  /**
   * Handles Enter in the receipt field. A blank or all-space field ignores it.
   */
  private class CrrNumFieldKeyListener extends KeyAdapter {
    /**
     * For example, with text "R1" and the tracking panel shown, Enter moves to the tracking field;
     * with tracking hidden, it submits at once.
     */
    public void keyPressed(KeyEvent ke) {
      // Begin of manually modifiable area

      if (ke.getKeyCode() == KeyEvent.VK_ENTER
          && CourierConsignFrame.this.crrNumField.getText().trim().length() > 0) {
        // Enter on the receipt number moves to the tracking number when that field is shown;
        // otherwise it submits straight away.
        if (CourierConsignFrame.this.trkInputPanel.isVisible() && CourierConsignFrame.this.trkNumField.isVisible()) {
          CourierConsignFrame.this.trkNumField.requestFocusInWindow();
        } else {
          // doClick runs SubmitAction as if the button were pressed.
          CourierConsignFrame.this.submitButton.doClick();
        }
      }

      // End of manually modifiable area
    }
  }

  /**
   * Handles Enter in the tracking field. Enter submits only when the field has text after
   * trimming.
   */
  private class TrkNumFieldKeyListener extends KeyAdapter {
    public void keyPressed(KeyEvent ke) {
      // Begin of manually modifiable area

      if (ke.getKeyCode() == KeyEvent.VK_ENTER
          && CourierConsignFrame.this.trkNumField.getText().trim().length() > 0) {
        // Goes through the same button, so the submit rules stay in SubmitAction.
        CourierConsignFrame.this.submitButton.doClick();
      }

      // End of manually modifiable area
    }
  }

  /**
   * Looks up one receipt by the entered receipt or tracking number and adds it to the list.
   */
  private class SubmitAction extends AbstractAction {
    SubmitAction() {
      // Only a caption is set; this action has no icon or tooltip.
      super(DataModel.getDefault().getCaption("SUBMIT"), null);
    }

    /**
     * Picks the search text on the UI thread, then searches on the worker and adds the matches in
     * the hook.
     */
    public void actionPerformed(ActionEvent e) {
      // Begin of manually modifiable area
      String criteria;

      // The receipt number wins over the tracking number when both are filled and shown.
      if (crrNumField.isShowing() && crrNumField.getText().trim().length() > 0) {
        // isShowing is false when the field's panel is hidden, so a hidden field's leftover text
        // is ignored.
        criteria = crrNumField.getText().trim();
      } else if (trkNumField.isShowing() &&
                 trkNumField.getText().trim().length() > 0) {
        criteria = trkNumField.getText().trim();
      } else {
        // Both fields blank or hidden leads to the focus-and-return branch below.
        criteria = "";
      }

      // Empty input sends no request and returns focus to the first shown field.
      if (criteria.length() == 0) {
        // Focus goes to the receipt field first when it is shown.
        if (crrNumField.isShowing()) {
          crrNumField.requestFocusInWindow();
        } else if (trkNumField.isShowing()) {
          trkNumField.requestFocus();
        }

        return;
      }

      // Replaces any job set on the shared worker. There is no idle check on this path.
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Out holder that the server fills when list fails.
          VariantHolder errorMessage = new VariantHolder();
          VariantHolder records = new VariantHolder();

          // list fills this holder with the matching receipts.
          records.value = new TransientRecordSet();

          // Stub created on the worker thread for this one search.
          CourierReceipt courierReceipt =
              new RMIProxy(Consumer.getDefaultConsumer()
                                            .getSession()).newStub(CourierReceipt.class);
          // Starts from the header filter, so the search is limited to the same warehouse,
          // forwarder and progress rules as the batch dialog.
          ConditionTree filter = buildReceiptFilter();
          // This value is always replaced by one of the branches below.
          String columnName = "";

          // The column choice is made again on the worker thread from the live field text, so
          // editing the fields during the request can make it differ from criteria.
          if (crrNumField.isShowing() &&
              crrNumField.getText().trim().length() > 0) {
            columnName = "CRR_NUM";
          } else if (trkNumField.isShowing() && trkNumField.getText().trim().length() > 0) {
            columnName = "TRK_NUM";
          } else {
            // Reached only if both fields were cleared after submit started. The search still uses
            // the criteria captured earlier.
            columnName = "CRR_NUM";
          }

          // For example, tracking mode with text T100 adds TRK_NUM = T100 as one more AND child of
          // the header filter.
          ConditionLeafNode condition = new ConditionLeafNode(columnName, 22, "=");

          condition.setString(criteria);

          // The new leaf joins the AND root, so a match must also pass every header condition.
          filter.addChildLast(filter.getRoot(), condition);

          Map<String,Object> options = new HashMap<>();

          // The filter is the only option sent to list.
          options.put("filter", filter);

          if (!courierReceipt.list(options,
              /* out */records,
              /* out */errorMessage)) {
            // A false return becomes a RemoteException carrying the server's message. The hook
            // then does not run and the fields keep their text.
            throw new RemoteException( (String) errorMessage.value);
          }

          // An empty result is raised as an error naming the tracking number caption when tracking
          // mode is on, otherwise the receipt caption.
          if (((RecordSet) records.value).recordCount() <= 0) {
            // The caption key names what was searched for in the not-found message.
            String propertyKey;

            if (trkNumCheck.isSelected()) {
              propertyKey = "CRR.TRK_NUM";
            } else {
              propertyKey = "CRR";
            }

            // The message fills MSG_INVALID_OBJECT with the caption and the text searched for.
            throw new RemoteException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"),
                                                 DataModel.getDefault().getCaption(propertyKey), criteria));

          }

          // The matching record set becomes the hook's argument.
          return records.value;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        // Runs after a successful search. It appends each receipt not already in the list, stamps
        // the header values on it, then clears the inputs for the next entry.
        public void hook(Object result) {
          // The result is the record set returned from work().
          RecordSet recordSet = (RecordSet) result;
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);

          // A non-editable table adds nothing, and the entered text stays in the fields.
          if (!CourierConsignFrame.this.listTable.isEditable()) {
            return;
          }

          // A defensive check; work() already throws on an empty result.
          if (recordSet == null || recordSet.recordCount() == 0) {
            return;
          }

          String key;

          // Duplicates are checked by the column of the checked mode; with both boxes checked
          // CRR_NUM is used, even if the search went by tracking number.
          if (crrNumCheck.isSelected()) {
            // With the receipt box checked, duplicates are matched by receipt number.
            key = "CRR_NUM";
          } else if (trkNumCheck.isSelected()) {
            key = "TRK_NUM";
          } else {
            // Fallback when neither box is checked at hook time.
            key = "CRR_NUM";
          }

          // A one-column key row used with locate to find an existing list row.
          DataRow lookupKey = new DataRow(CourierConsignFrame.this.listDataSet, new String[] {key});

          // Each returned receipt is checked separately, so a search matching two receipts can add
          // both.
          for (int i = 0; i < recordSet.recordCount(); i++) {
            // The key value comes from the same column on the returned record.
            lookupKey.setString(key, recordSet.getRecord(i).getField(key).getString());

            // A receipt already in the list is skipped, so resubmitting the same number adds no
            // second row.
            if (CourierConsignFrame.this.listDataSet.locate(lookupKey, Locate.FIRST)) {
              continue;
            }

            // insertRow(false) adds the row after the current one.
            CourierConsignFrame.this.listDataSet.insertRow(false);
            // Setting CRR_NUM fires the list change listener, which loads the whole receipt into
            // the row first. The values written below then override what it loaded.
            CourierConsignFrame.this.listDataSet.setString("CRR_NUM", recordSet.getRecord(i).
                                          getField("CRR_NUM").getString());
            // Tracking number, forwarder and consignor from the input and header are written onto
            // each new row so they go to the consign call with it.
            if (trkNumField.isShowing() && trkNumField.getText().trim().length() > 0) {
                // TRK_NUM is stamped from the input only when the tracking field is shown and
                // filled. Otherwise the receipt's own value stays.
                CourierConsignFrame.this.listDataSet.setString("TRK_NUM", trkNumField.getText().trim());
            }
            // A header forwarder overrides the receipt's forwarder. Without one, the receipt keeps
            // its own.
            if (!criteriaDataSet.isNull("FWDR_ID")) {
              CourierConsignFrame.this.listDataSet.setBigDecimal("FWDR_ID", criteriaDataSet.getBigDecimal("FWDR_ID"));
              CourierConsignFrame.this.listDataSet.setString("FWDR_NUM", criteriaDataSet.getString("FWDR_NUM"));
              CourierConsignFrame.this.listDataSet.setString("FWDR_NAME", criteriaDataSet.getString("FWDR_NAME"));
            }
            // The header consignor is copied the same way, as ID, number and name together.
            if (!criteriaDataSet.isNull("CNGNR_ID")) {
              CourierConsignFrame.this.listDataSet.setBigDecimal("CNGNR_ID", criteriaDataSet.getBigDecimal("CNGNR_ID"));
              CourierConsignFrame.this.listDataSet.setString("CNGNR_NUM", criteriaDataSet.getString("CNGNR_NUM"));
              CourierConsignFrame.this.listDataSet.setString("CNGNR_NAME", criteriaDataSet.getString("CNGNR_NAME"));
            }

          }

          // Both inputs are cleared even when every match was a duplicate, so a repeated scan
          // leaves no trace.
          crrNumField.setText("");
          trkNumField.setText("");
          // Focus returns to the receipt field when shown, otherwise to the tracking field.
          if (crrNumField.isShowing()) {
            crrNumField.requestFocusInWindow();
          } else if (trkNumField.isShowing()) {
            trkNumField.requestFocusInWindow();
          }

          // Refreshes the count and actions, since rows were added while still being edited.
          CourierConsignFrame.this.updateControlStates();
        }
      });
      // Starts the search after both worker and hook are set.
      worker.start();


      // End of manually modifiable area
    }
  }

  /**
   * Fills a list row from its receipt whenever CRR_NUM changes. Typing, the picker, the batch path
   * and the submit hook all go through here.
   */
  private class ListDataSetCrrNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * A thrown exception refuses the number, and the row keeps its previous values.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // Begin of manually modifiable area

      if (newValue.getString().length() == 0) {
        // A blank number becomes null, and the row's other columns are left as they were.
        newValue.setNull(Variant.ASSIGNED_NULL);
      } else {
        // crrRecord is filled by the lookup dialog; when it matches the entered number the server
        // fetch is skipped.
        if (CourierConsignFrame.this.crrRecord == null
            || !CourierConsignFrame.this.crrRecord.getField("CRR_NUM").getString().equals(newValue.getString())) {
          // This is a synchronous server call on the thread that set CRR_NUM, which for typing,
          // batch and submit is the UI thread.
          CourierReceipt courierReceipt = new RMIProxy(
            Consumer.getDefaultConsumer().
            getSession()).newStub(CourierReceipt.class);
          VariantHolder records = new VariantHolder();

          // The holder starts as a two-slot array: an empty record set first and null second.
          records.value = new TransientRecordSet[] {
              new TransientRecordSet(), null};

          VariantHolder errorMessage = new VariantHolder();

          // A false return raises the server's message, and the number is refused.
          if (!courierReceipt.get(newValue.getString(), records, errorMessage)) {
            throw new RemoteException( (String) errorMessage.value);
          }

          // The receipt header is the first record set returned, and only its first record is
          // used.
          CourierConsignFrame.this.crrRecord = ( (RecordSet[]) records.value)[0].getRecord(0);
        }

        // The whole row is overwritten from the receipt, so values entered before the number was
        // set are replaced.
        DataSetHelper.loadRowFromRecord(CourierConsignFrame.this.listDataSet, CourierConsignFrame.this.crrRecord);
      }

      // End of manually modifiable area
    }
  }

  /**
   * Serves the CRR_NUM cell's custom edit. It opens the receipt picker under the header filter and
   * returns the chosen number, caching its record for the change listener.
   */
  private class ListDataSetCrrNumColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * For example, picking receipt R7 caches its record and returns "R7". The listener sees the
     * match and loads the row with no second fetch.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      // Begin of manually modifiable area

      RecordSet recordSet;

      // The two booleans passed here are the reverse of those in addReceiptRows.
      if ((recordSet = new CourierReceiptFrame().select(CourierConsignFrame.this, CourierConsignFrame.this.buildReceiptFilter(), false, true)) == null) {
        return null;
      } else {
        // A string Variant holding the picked receipt number.
        Variant var = new Variant(Variant.STRING);
        CourierConsignFrame.this.crrRecord = recordSet.getRecord(0);
        var.setString(CourierConsignFrame.this.crrRecord.getField("CRR_NUM").getString());
        return var;
      }

      // End of manually modifiable area
    }
  }

  /**
   * Opens the receipt document on a double click in the list.
   */
  private class ListTableMouseListener extends MouseAdapter {
    /**
     * Single clicks, and clicks on an empty list, do nothing.
     */
    public void mouseClicked(MouseEvent me) {
      // Begin of manually modifiable area

      if (me.getClickCount() < 2
          || CourierConsignFrame.this.listTable.getDataSet().getRowCount() <= 0) {
        // A click count below 2 returns here.
        return;
      }

      // In single-task mode the detail opens over this frame, otherwise in the shared work area.
      DocHelper.showByKey(Workbench.singleTask ? CourierConsignFrame.this
                          : Workbench.workArea, "CRR",
                          CourierConsignFrame.this.listDataSet.getString("CRR_NUM"));

      // End of manually modifiable area
    }
  }
  /* </workbench> */
}
