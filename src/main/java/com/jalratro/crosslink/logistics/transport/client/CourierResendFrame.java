/*
 * Lets a user pick a warehouse and an existing courier receipt, load that receipt as a template
 * into an editable master row, and send it to the server as a resend that produces a new receipt,
 * which can then be displayed and printed. The option row (warehouse and receipt number) drives
 * the Refresh action. Refresh fetches the receipt through the CourierReceipt service, checks its
 * state and warehouse, and copies it into the master row with the number and tracking number
 * cleared. Column listeners on the master row turn typed or picked numbers for warehouse,
 * forwarder, packer and consigner into ids and names through remote lookups. Run posts the row,
 * takes a snapshot of it and calls the CourierResend service, then can show and print the result
 * before clearing the form. Every background call shares one worker, and the lookup sets and
 * settings load only when the frame first opens.
 */
package com.jalratro.crosslink.logistics.transport.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.logistics.transport.intf.CourierReceipt;
import com.jalratro.crosslink.logistics.transport.intf.CourierResend;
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
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame built on FunctionFrame. Every field, data set and inner listener belongs to one
 * instance, and the inner classes read and write the frame's state directly rather than through
 * parameters. Settings and lookup codes load only from the opened event, so a frame that is never
 * shown keeps empty pick lists and default flags.
 */
public class CourierResendFrame extends FunctionFrame {
  /**
   * Shown at the top of the content pane. When the frame closes, the closed handler disposes any
   * Window that is still this toolbar's top-level ancestor.
   */
  private JToolBar toolBar;
  /**
   * The only protected panel. It holds the warehouse and receipt-number options and sits at the
   * top of the center panel.
   */
  protected JPanel optionsPanel;
  private JPanel centerPanel;
  private JButton closeButton;
  private JButton refreshButton;
  private JButton executeButton;
  private JButton resetButton;
  /**
   * When ticked, Run's hook opens the new receipt instead of showing the done message. It starts
   * unticked.
   */
  private JCheckBox displayCheckBox;
  private JPanel toolPanel;
  private JPanel southPanel;
  private JLabel optionWarehNumLabel;
  private JPanel optionWarehNumPanel;
  /**
   * Bound to WAREH_NUM in the option set. The receipt picker sends focus here when no warehouse
   * has been chosen.
   */
  private JdbTextField optionWarehNumField;
  private JdbButton optionWarehNumButton;
  private JLabel optionWarehNameLabel;
  private JdbTextField optionWarehNameField;
  private JLabel optionCrrNumLabel;
  private JPanel optionCrrNumPanel;
  /**
   * Bound to the option CRR_NUM column. An accepted number here triggers the Refresh action, and
   * validation errors for the number point back to this field.
   */
  private JdbTextField optionCrrNumField;
  private JdbButton optionCrrNumButton;
  /**
   * Laid out empty in the south area. The worker is attached to it when the frame opens.
   */
  private JPanel desktopPanel;
  private JLabel warehNumLabel;
  private JPanel warehNumPanel;
  /**
   * Bound to the master WAREH_NUM. Lookup failures from both warehouse listeners, the option one
   * included, are reported against this field. Refresh also moves focus here when new numbers
   * cannot be typed.
   */
  private JdbTextField warehNumField;
  private JdbButton warehNumButton;
  private JLabel warehNameLabel;
  private JdbTextField warehNameField;
  private JTabbedPane tabbedPane;
  private JPanel basicInfoPanel;
  private JLabel newCrrNumLabel;
  /**
   * Bound to the master CRR_NUM, which Refresh clears. refreshButtons sets whether the user may
   * type a new number, using docNumberEditable.
   */
  private JdbTextField newCrrNumField;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JLabel fsclDateLabel;
  private JdbDatePicker fsclDatePicker;
  private JLabel fsclUnitCodeLabel;
  private JdbTextField fsclUnitCodeField;
  private JLabel fsclUnitNameLabel;
  private JdbTextField fsclUnitNameField;
  private JLabel crrLabel;
  private JdbComboBox rccNameComboBox;
  private JLabel freePstgLabel;
  private JdbComboBox freePstgComboBox;
  private JLabel trkNumLabel;
  /**
   * Bound to TRK_NUM, which Refresh clears. While automatic consignment is on, Run refuses to
   * start if this value is null or empty, and moves focus here.
   */
  private JdbTextField trkNumField;
  private JLabel fwdrNumLabel;
  private JPanel fwdrNumPanel;
  private JdbTextField fwdrNumField;
  private JdbButton fwdrNumButton;
  private JLabel fwdrNameLabel;
  private JdbTextField fwdrNameField;
  private JLabel originLabel;
  private JdbTextField originField;
  private JLabel fromPstdLabel;
  private JdbTextField fromPstdField;
  private JLabel fromComLabel;
  private JdbTextField fromComField;
  private JLabel fromPvnLabel;
  private JdbTextField fromPvnField;
  private JLabel fromCtyLabel;
  private JdbTextField fromCtyField;
  private JLabel fromDistLabel;
  private JdbTextField fromDistField;
  private JLabel fromAddrLabel;
  private JPanel fromAddrPanel;
  private JdbTextField fromAddrField;
  private JdbButton fromAddrButton;
  private JLabel sndrNameLabel;
  private JdbTextField sndrNameField;
  private JLabel sndrTelNumLabel;
  private JdbTextField sndrTelNumField;
  private JLabel sndrMblNumLabel;
  private JdbTextField sndrMblNumField;
  private JLabel destinationLabel;
  private JdbTextField destinationField;
  private JLabel toPstdLabel;
  private JdbTextField toPstdField;
  private JLabel toComLabel;
  private JdbTextField toComField;
  private JLabel toPvnLabel;
  private JdbTextField toPvnField;
  private JLabel toCtyLabel;
  private JdbTextField toCtyField;
  private JLabel toDistLabel;
  private JdbTextField toDistField;
  private JLabel toAddrLabel;
  private JPanel toAddrPanel;
  private JdbTextField toAddrField;
  private JdbButton toAddrButton;
  private JLabel rcvrNameLabel;
  private JdbTextField rcvrNameField;
  private JLabel rcvrTelNumLabel;
  private JdbTextField rcvrTelNumField;
  private JLabel rcvrMblNumLabel;
  private JdbTextField rcvrMblNumField;
  private JLabel weightLabel;
  private JdbTextField weightField;
  private JLabel volumeLabel;
  private JdbTextField volumeField;
  private JLabel piecesLabel;
  private JdbTextField piecesField;
  private JLabel freightLabel;
  private JdbTextField freightField;
  private JLabel pckrNumLabel;
  private JPanel pckrNumPanel;
  private JdbTextField pckrNumField;
  private JdbButton pckrNumButton;
  private JLabel pckrNameLabel;
  private JdbTextField pckrNameField;
  private JLabel cngnrNumLabel;
  private JPanel cngnrNumPanel;
  /**
   * Editable only while automatic consignment is ticked, as refreshButtons sets it.
   */
  private JdbTextField cngnrNumField;
  private JdbButton cngnrNumButton;
  private JLabel cngnrNameLabel;
  private JdbTextField cngnrNameField;
  private JPanel spacerPanel;
  private JPanel contentPanel;
  private JScrollPane contentScrollPane;
  private JdbTextArea contentArea;
  private JPanel remarksPanel;
  private JScrollPane remarksScrollPane;
  private JdbTextArea remarksArea;

  /**
   * Holds one row, the receipt being resent. Refresh fills it from the server, the bound fields
   * edit it, Run takes a snapshot of it, and a successful run or Reset empties it. Printing
   * reloads it with the new receipt. Its change listener drives the modified flag.
   */
  private StorageDataSet masterDataSet;
  /**
   * Holds the search options WAREH_ID, WAREH_NUM, WAREH_NAME and CRR_NUM. The user edits only the
   * two number columns; the warehouse listener writes the id and the name.
   */
  private StorageDataSet optionDataSet;
  /**
   * Lookup source for the progress description pick list, filled from the CRR_PROG codes in
   * prepared().
   */
  private StorageDataSet progressCodeDataSet;
  /**
   * Lookup source shared by the FREE_PSTG, SUSPENDED and CANCELLED description pick lists, filled
   * from the BOOLEAN codes.
   */
  private StorageDataSet booleanCodeDataSet;
  /**
   * Lookup source for the RCC_NAME combo box, filled from the joined retail-circle record set.
   */
  private StorageDataSet rccDataSet;
  /**
   * Source-document lines of a receipt. Only printReceipt fills it, and it is the detail data
   * handed to the report.
   */
  private StorageDataSet docDataSet;
  /**
   * Document types offered for SRC_DOC_TYPE. prepared() keeps only the CDO and CIV codes.
   */
  private StorageDataSet docTypeDataSet;

  /**
   * Serves the opening load, Refresh, Run and printing. Each caller sets the worker body and the
   * callbacks it needs and then calls start, so a new call replaces whatever callbacks an earlier
   * one left in place. Run and Reset check isIdle before doing anything.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Its state is sent to the server as AUTO_CONSIGN. It also makes the tracking number required
   * and enables the consigner field and button.
   */
  private JCheckBox autoConsignCheck;
  /**
   * The owner is read once when the frame is built; several lookups below read it from the
   * environment again instead.
   */
  private BigDecimal ownerId =
      (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  /**
   * Written by checkPermission on the worker thread and read in the opening hook, which closes the
   * frame when it is false.
   */
  private boolean authorized = false;
  /**
   * Read through isModified. It becomes true once the master row changes outside a reset; Run
   * needs it, and the closing handler prompts while it is true.
   */
  private boolean modified = false;
  /**
   * True only inside ResetAction's try block.
   */
  private boolean resetting = false;
  private boolean initPending = true; // Cleared once the opened event has been handled

  // Transient data
  private Record optionWarehRecord = null;
  /**
   * Holds the warehouse picked for the master row between customEdit and validate. validate clears
   * it after copying the id and the name.
   */
  private Record masterWarehRecord = null;
  /**
   * The same pick cache for the forwarder number, also cleared after use.
   */
  private Record fwdrRecord = null;
  /**
   * Pick or lookup cache for the packer. Unlike the unit caches, it is kept after use.
   */
  private Record pckrRecord = null;
  /**
   * The same cache for the consigner, also kept after use.
   */
  private Record cngnrRecord = null;
  /**
   * When ticked, Run's hook prints the new receipt. It starts unticked.
   */
  private JCheckBox printSwitchCheck;
  /**
   * Receipt found for the option CRR_NUM, shared by the picker and the validate step. A rejected
   * receipt sets it back to null.
   */
  private Record receiptRecord = null;
  /**
   * Read from the DOC_NUMBER_EDITABLE parameter during the opening load, and false until then.
   */
  private boolean docNumberEditable = false;
  /**
   * Rebuilt from scratch each time the receipt picker opens.
   */
  private ConditionTree conditionTree = new ConditionTree();
  /**
   * Target and argument of the configured report action, set in loadSettings. printReceipt uses
   * them only when both are non-null.
   */
  private String reportActionTarget = null;
  private String reportActionArg = null;
  /**
   * Built on the first print that finds both report parts set.
   */
  private ActionListener reportActionListener = null;
  /**
   * Read from ADDRESS_MANUAL_EDITING_DISABLED for the CRR sender and receiver addresses.
   * prepared() makes the matching fields read-only.
   */
  private boolean fromAddrLocked = false;
  private boolean toAddrLocked = false;

  /**
   * Resource bundle named Res in this class's package. It supplies the frame title under
   * COURIER_RESEND.
   */
  private static ResourceBundle bundle = ResourceBundle
      .getBundle(CourierResendFrame.class.getPackage().getName() + ".Res");

  /**
   * The actions are field initialisers, so they exist before the constructor body calls
   * initComponents, which binds them to the toolbar buttons.
   */
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private ExecuteAction executeAction = new ExecuteAction();
  private ResetAction resetAction = new ResetAction();
  private PrintSwitchAction printSwitchAction = new PrintSwitchAction();

  /**
   * Construction errors are only printed, so a failed layout still produces a frame.
   */
  public CourierResendFrame() {
    // pack() below resizes the frame to its preferred size, so only the 0,0 origin of these bounds
    // remains.
    setBounds(0, 0, 720, 540);
    try {
      // initComponents creates the data sets, so it must run before the master change listener is
      // registered below.
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
    // The listener handles opening (settings and permission load), closing (save prompt) and
    // closed (disposal of the toolbar's window).
    addInternalFrameListener(new ThisInternalFrameListener());
    // Any change to the master row marks the frame as modified, which drives the Run and Reset
    // buttons and the save prompt on close.
    masterDataSet.addDataChangeListener(new DataChangeAdapter() {
      public void dataChanged(DataChangeEvent event) {
        // Reset empties the data sets programmatically; the flag keeps that from counting as a
        // user edit.
        if (resetting) {
          return;
        }
        setModified(true);
      }
    });
  }

  /**
   * Loads the receipt for crrNum again and prints it. Slot 0 of the result fills the master set
   * and slot 1 fills the source-document set, replacing what was shown.
   */
  private void printReceipt(final String crrNum) {
    // Replaces the worker body and hook on the shared worker. The corrector and resumer are left
    // as they were; when called from Run's hook they have just been cleared.
    wireWorker.setWorker(new WireWorker.Worker() {

      public Object work() throws Throwable {
        // A new service stub is built on the worker thread for each call, from the consumer's
        // current session.
        CourierReceipt courierReceipt = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CourierReceipt.class);
        VariantHolder message = new VariantHolder();
        VariantHolder variantHolder = new VariantHolder();
        // Two empty holders are sent to receive the receipt header and its source-document lines.
        variantHolder.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet()};

        // A false result carries the reason in message. That reason is rethrown so the worker's
        // error path receives it.
        if (!courierReceipt.get(crrNum, variantHolder, message)) {
          throw new Exception((String) message.value);
        }
        // Returns the array with both record sets filled; the hook casts it back to RecordSet[].
        return variantHolder.value;
      }
    });

    wireWorker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook removes itself so a later worker run on the shared wireWorker does not print
        // again.
        wireWorker.setHook(null);

        // A null result skips both the reload and the print.
        if (result != null) {
          masterDataSet.empty();
          docDataSet.empty();

          DataSetHelper.loadFromRecordSet(masterDataSet, ((RecordSet[]) result)[0], false, null);
          DataSetHelper.loadFromRecordSet(docDataSet, ((RecordSet[]) result)[1], false, null);
          // A configured report action is used only when COURIER_RESEND_REPORT_ACTION split into
          // exactly two parts.
          if (reportActionTarget != null && reportActionArg != null) {
            // The listener is built once and kept in a field. From then on every print reuses it
            // and never falls back to the built-in template below.
            reportActionListener =
                Report.buildReportAction(null, reportActionTarget, new String[] {reportActionArg}, new Report.Builder() {
              // Called by the report action when it runs. It fills the parameter and data holders
              // in place from the data sets as they are at that moment, not from the result array.
              public void build(String name, VariantHolder<HashMap<String, Object>> reportParameters, VariantHolder<Object> data) {
                VariantHolder message = new VariantHolder();
                // Each print is registered under the "CRR" type for the current owner before the
                // report is built. A failed registration aborts the print with its message.
                if (!DocPrintHelper.register("CRR", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), crrNum, message)) {
                  throw new RuntimeException((String) message.value);
                }

                // Report parameters come from the current master row, and the detail data is the
                // source-document set.
                reportParameters.value = Report.buildParametersFromRow(masterDataSet, null);
                data.value = docDataSet;
              }
            }, null);
          }

          if (reportActionListener != null) {
            // The configured action is invoked with a null event.
            reportActionListener.actionPerformed(null);
          } else {
            try {
              // Used only when no report action is configured. Errors here are printed and the
              // user is not told.
              String reportTemplate = "com/jalratro/crosslink/logistics/transport/client/reports/CourierReceipt.jrxml";
              HashMap<String, Object> reportParameters = new HashMap<String, Object>();
              reportParameters = Report.buildParametersFromRow(masterDataSet, null);

              // The master row supplies the parameters and docDataSet the detail rows, the same
              // inputs the configured action's builder uses.
              Report report = new Report(reportTemplate, reportParameters, docDataSet);
              report.print(false);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    });

    // start runs work() on the worker thread, and the hook receives its return value.
    wireWorker.start();
  }


  /**
   * Ties the frame's life cycle to the worker. Opening loads settings once, closing decides
   * whether to save, discard or stay, and closed disposes the toolbar's window.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {

    public void internalFrameClosed(InternalFrameEvent e) {
      Container tla;

      // Iterates a one-element array, so only the toolbar is checked.
      for (JToolBar bar : new JToolBar[] {toolBar}) {
        tla = bar.getTopLevelAncestor();

        if (tla instanceof Window) {
          ((Window) tla).dispose();
        }
      }
    }

    /**
     * Every close request passes through here, the Close action, a refused permission and a failed
     * or cancelled load included, because the frame's own close operation does nothing.
     */
    public void internalFrameClosing(InternalFrameEvent e) {
      // Ignores closing events that carry no source.
      if (e.getSource() == null) {
        return;
      }

      if (isModified()) {
        // Yes/no/cancel question: 0 saves first, 1 discards, 2 stays open
        switch (JOptionPane
                .showConfirmDialog(CourierResendFrame.this,
                                   DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                                   getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
        case JOptionPane.YES_OPTION:
          // With an empty master set there is nothing to save, so the frame stays open.
          if (!masterDataSet.isEmpty()) {
            // Fires Run directly with a synthetic event that carries Run's own command key. Run
            // may still return early, for example while automatic consignment is on and the
            // tracking number is empty.
            executeAction.actionPerformed(
                new ActionEvent(
                    executeAction, 0,
                    (String) executeAction.getValue("ActionCommandKey")));
            // This replaces the hook that the Run action has just installed. The frame then closes
            // when the resend finishes, and the normal after-run steps (done message, optional
            // display and print, clearing the sets) are skipped.
            wireWorker.setHook(new WireWorker.Hook() {
              public void hook(Object result) {
                wireWorker.setHook(null);
                dispose();
              }
            });
          }

          break;

        case JOptionPane.NO_OPTION:
          // Stops any running background call before disposing, so its hook cannot touch a
          // disposed frame.
          wireWorker.interrupt();
          dispose();

          break;

        // Cancel and any other answer, such as dismissing the dialog, leave the frame open with
        // its edits intact.
        case JOptionPane.CANCEL_OPTION:
          break;

        default:
          break;
        }
      } else {
        // With nothing modified there is no prompt: any running call is interrupted and the frame
        // is disposed.
        wireWorker.interrupt();
        dispose();
      }
    }

    /**
     * Starts the one-time opening load on the shared worker and decides, from its outcome, whether
     * the frame stays open.
     */
    public void internalFrameOpened(InternalFrameEvent e) {
      // The opened event can arrive more than once; settings and permission load only on the
      // first.
      if (!initPending) {
        return;
      }

      // While the worker runs it attaches to this panel and covers the toolbar.
      wireWorker.attachDesktop(
          getTitle(), 3, desktopPanel,
          new Component[] {toolBar});
      // The opening job runs both remote steps in order, settings first and then permission.
      wireWorker.setWorker(new WireWorker.Worker() {

        public Object work() throws Throwable {
          // Runs on the worker thread. Only remote lookups happen here; the data sets are filled
          // later in prepared() on the hook side.
          Object prepareResult = loadSettings();

          // Runs only if loadSettings did not throw. An exception from either step goes to the
          // corrector below, which closes the frame.
          checkPermission();

          return prepareResult;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {

        public void hook(Object result) {
          // Each opening callback clears all three callbacks, so the next job on the shared worker
          // starts with none left from this one.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // Cleared before the permission check, so a repeat opened event never reloads, even when
          // the frame is about to close.
          initPending = false;

          // Without permission the frame closes. modified is still false here, so the closing
          // handler disposes without a prompt. prepared() below still runs afterwards.
          if (!authorized) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }

          // Fills the lookup sets from the settings array here on the event thread.
          prepared(result);
          // Applies docNumberEditable and the consigner state now that the settings are known.
          refreshButtons();
        }
      });
      // A failed load leaves the frame unusable, so it closes.
      wireWorker.setCorrector(new WireWorker.Corrector() {

        public void correct(Throwable e) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      // A cancelled load also closes the frame.
      wireWorker.setResumer(new WireWorker.Resumer() {

        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      // Nothing else in the frame can start a call until this load finishes, because Run and Reset
      // both wait for an idle worker.
      wireWorker.start();
    }

  }

  /**
   * Lets the user pick an owner unit of type "WH" and keeps the chosen record, so the change
   * listener can skip a second lookup for the same number.
   */
  private class OptionDataSetWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    /**
     * Opens the owner-unit picker for units of type WH, reading the owner from the environment.
     * The COLLECTION_LIST_VIEW argument is passed only by this picker, not by the master warehouse
     * picker.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = SysOwnerUnitSelectDialog.select(
          CourierResendFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH",
          null, false, true, "COLLECTION_LIST_VIEW");

      if (result != null) {
        // Only the first selected record is used.
        optionWarehRecord = result.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(
            optionWarehRecord.getField("UNIT_NUM").getString());

        return variant;
      }

      return null;
    }

  }

  private class OptionDataSetWarehNumColumnChangeListener
      extends ColumnChangeAdapter {

    /**
     * An empty entry becomes null and clears the warehouse id and name.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Example: clearing the field to an empty string stores a null number and nulls WAREH_ID and
      // WAREH_NAME, with no lookup.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        // dataSet is the option set here, so the option row's id and name are cleared.
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
      } else {
        // A lookup runs only when the typed number differs from the cached record, for example
        // when it was typed by hand instead of picked.
        if (optionWarehRecord == null || !optionWarehRecord
            .getField("UNIT_NUM").getString()
            .equals(newValue.getString())) {
          VariantHolder message = new VariantHolder();
          VariantHolder vh = new VariantHolder();
          vh.value = new TransientRecordSet();

          try {
            // Looks up a WH unit of the current owner by the typed number. A false result carries
            // the reason in message.
            if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID"), newValue.toString(), "WH", true,
                    CourierResendFrame.this, vh, message)) {
              throw new Exception((String) message.value);
            }

            optionWarehRecord = ((RecordSet) vh.value).getRecord(0);

            // Replaces the typed text with the number as stored, so the field shows the canonical
            // form.
            newValue.setString(
                optionWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            // Any lookup failure is reported against the master warehouse field, not the option
            // field.
            throw new DataAwareException(1004, e.getMessage(),
                                         column, warehNumField);
          }
        }

        // Writes the id and the name into the option row. The number itself is the newValue set
        // above.
        optionDataSet.setBigDecimal("WAREH_ID",
                                    optionWarehRecord.getField("UNIT_ID").getNumber());
        optionDataSet.setString("WAREH_NAME",
                                optionWarehRecord.getField("UNIT_NAME").getString());
        // The cache holds only for a single edit; the next change looks the number up again.
        optionWarehRecord = null;
      }
      // Buttons are refreshed after every validation, the clearing case included, so Reset
      // reflects the option change.
      refreshButtons();
    }

  }

  private class OptionDataSetCrrNumColumnChangeListener
      extends ColumnChangeAdapter {

    /**
     * Once a receipt number is accepted, the receipt loads at once through the Refresh action.
     */
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // doClick runs RefreshAction on this thread. Refresh checks the receipt again on the worker,
      // including whether its warehouse matches the chosen one, which this listener does not
      // check.
      refreshButton.doClick();
      refreshButtons();
    }

    /**
     * Only receipts whose PROGRESS is "PK" or "CS" and whose REVERSED, SUSPENDED and CANCELLED
     * flags are all "F" are accepted. An empty entry becomes null.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
      } else if (receiptRecord == null || !receiptRecord.getField("CRR_NUM")
              .getString().equals(newValue.getString())) {
        // Looks the receipt up only when its number differs from the cached receipt, so a number
        // chosen in the picker is not fetched twice. The call runs on the calling thread, not on
        // the shared worker.
        CourierReceipt courierReceipt = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CourierReceipt.class);
        VariantHolder vh = new VariantHolder();

        // Only the header slot is given a holder; the second slot stays null.
        vh.value = new TransientRecordSet[] {new TransientRecordSet(), null};

        VariantHolder message = new VariantHolder();

        try {
          // A false result's message becomes a RemoteException, which the catch below turns into a
          // field error.
          if (!courierReceipt.get(newValue.getString(), vh, message)) {
            throw new RemoteException((String) message.value);
          }

          RecordSet result = ((RecordSet[]) vh.value)[0];

          // The record is cached before the state checks; a failing check clears it again below.
          receiptRecord = result.getRecord(0);


          // Example: PROGRESS "CS" with REVERSED, SUSPENDED and CANCELLED all "F" passes. PROGRESS
          // "PK" with CANCELLED set to anything other than "F" fails. Any PROGRESS other than PK
          // or CS fails whatever the flags are.
          if (!(receiptRecord.getField("PROGRESS").getString().equals("PK") ||
             receiptRecord.getField("PROGRESS").getString().equals("CS")) ||
             !receiptRecord.getField("REVERSED").getString().equals("F") ||
             !receiptRecord.getField("SUSPENDED").getString().equals("F") ||
             !receiptRecord.getField("CANCELLED").getString().equals("F")) {
            // The cache is cleared so a rejected receipt cannot satisfy a later match.
            receiptRecord = null;

            throw new Exception(MessageFormat
                                .format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                                    DataModel.getDefault().getCaption("CRR"), newValue.getString()));
          }
        } catch (Exception e) {
          // Any failure, remote or from the state check, is raised as a DataAwareException tied to
          // the column and to the option number field.
          throw new DataAwareException(1004, e.getMessage(),
                                       column, optionCrrNumField);
        }
      }
    }
  }

  private class OptionDataSetCrrNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // A warehouse must be chosen before the receipt picker opens. A null id, or one whose
      // integer part is 0, clears the warehouse and sends focus back to that field.
      BigDecimal warehId = dataSet.getBigDecimal("WAREH_ID");
      // Example: a WAREH_ID of 0.5 has intValue 0 and is refused like null; 12 passes.
      if (warehId == null || warehId.intValue() == 0) {
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
        JOptionPane
            .showMessageDialog(CourierResendFrame.this,
                               MessageFormat
                               .format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                       DataModel.getDefault().getCaption("WAREH.WAREH_NUM")),
                               getTitle(), 0);
        // Focus moves to the warehouse field after the message, and the picker is not opened.
        optionWarehNumField.requestFocusInWindow();

        return null;
      }

      // The shared condition tree is rebuilt on every call. It is ANDed: the owner, the chosen
      // warehouse, PROGRESS in PK or CS, and SUSPENDED, CANCELLED and REVERSED each "F". These are
      // the same rules the change listener checks.
      conditionTree.clear();

      // The AND root joins every condition added below.
      ConditionJointNode root = new ConditionJointNode("AND");

      conditionTree.setRoot(root);

      ConditionLeafNode condLeafNode =
          new ConditionLeafNode("UNIT_ID", 1, "=");

      // The owner condition matches UNIT_ID against the ownerId field captured at construction.
      condLeafNode.setNumber(ownerId);
      conditionTree.addChildLast(conditionTree.getRoot(), condLeafNode);
      // Past the check above warehId is nonzero, so this branch is taken every time it is reached.
      if (warehId.compareTo(BigDecimal.ZERO) != 0) {
        condLeafNode =
          new ConditionLeafNode("WAREH_ID", 1, "=");

        condLeafNode.setNumber(warehId);
        conditionTree.addChildLast(conditionTree.getRoot(), condLeafNode);
      }

      condLeafNode =
          new ConditionLeafNode("PROGRESS", 22,
                                "IN");

      // PROGRESS IN (PK, CS) matches the states the change listener accepts.
      condLeafNode.setStringList(new String[] {"PK", "CS"});
      conditionTree.addChildLast(conditionTree.getRoot(), condLeafNode);

      condLeafNode =
          new ConditionLeafNode("SUSPENDED", 22, "=");

      condLeafNode.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), condLeafNode);

      condLeafNode =
          new ConditionLeafNode("CANCELLED", 22, "=");

      condLeafNode.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), condLeafNode);

      condLeafNode =
          new ConditionLeafNode("REVERSED", 22, "=");

      condLeafNode.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), condLeafNode);

      // A new receipt frame is created only to run its select dialog with the condition tree. A
      // null result means nothing was chosen, and the field keeps its value.
      RecordSet result =
          (new CourierReceiptFrame()).select(
              CourierResendFrame.this, conditionTree, false, true);

      if (result != null) {
        Variant variant = new Variant(Variant.STRING);

        // Caching the picked record lets the following validate skip the remote lookup for this
        // number.
        receiptRecord = result.getRecord(0);
        variant.setString(
            receiptRecord.getField("CRR_NUM").getString());

        return variant;
      }

      return null;
    }

  }

  /**
   * Sends the edited master row to the server as a resend of the receipt named in the options,
   * then clears the form.
   */
  private class ExecuteAction extends AbstractAction {

    /**
     * Caption and tooltip both come from the RUN caption. The toolbar button later blanks its text
     * and keeps the icon.
     */
    public ExecuteAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);

      // The icon is loaded only outside design time.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
                 new ImageIcon(getClass().getClassLoader().getResource(
                               "com/jalratro/workbench/resources/buttons/run.png")));
      }

      putValue("ShortDescription", DataModel.getDefault().getCaption("RUN"));
    }

    public void actionPerformed(ActionEvent e) {
      // Does nothing while another background call is running or before the master set is open.
      if (!masterDataSet.isOpen() || !wireWorker.isIdle()) {
        return;
      }
      // With automatic consignment a tracking number is required, whether it is null or an empty
      // string.
      if (autoConsignCheck.isSelected() && (masterDataSet.isNull("TRK_NUM") || masterDataSet.getString("TRK_NUM").length() == 0)) {
        // Focus moves to the tracking field before the message appears, so the user is on it once
        // the dialog closes.
        trkNumField.requestFocusInWindow();
        JOptionPane
            .showMessageDialog(CourierResendFrame.this,
                               MessageFormat
                               .format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                       DataModel.getDefault().getCaption("CRR.TRK_NUM")),
                               getTitle(), 0);
        return;
      }
      // Posts first so pending field edits are part of the snapshot taken next.
      masterDataSet.post();

      // An empty record set receives the master row below, with the true flag passed to
      // saveToRecordSet.
      final RecordSet requestSet = new RecordSet();

      // The request snapshot is taken here, before the worker starts, so later edits do not change
      // what is sent.
      DataSetHelper.saveToRecordSet(masterDataSet, requestSet, true, null);
      wireWorker
          .setWorker(new WireWorker.Worker() {

        public Object work() throws Throwable {
          // The original receipt number is read from the option row on the worker thread when the
          // call runs.
          String crrNum = optionDataSet.getString("CRR_NUM");
          CourierResend courierResend =
              new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(CourierResend.class);
          VariantHolder vh = new VariantHolder();
          VariantHolder message = new VariantHolder();
          HashMap<String, Object> parameters = new HashMap<String, Object>();

          // The automatic-consignment choice goes to the server as a BoolStr string under
          // AUTO_CONSIGN.
          parameters.put("AUTO_CONSIGN", BoolStr.getString(autoConsignCheck.isSelected()));

          // The server receives the original number, the parameters and the snapshot. vh receives
          // the new receipt key.
          if (!courierResend.resend(crrNum, parameters, requestSet, vh, message)) {
            throw new RemoteException((String) message.value);
          }

          // The value returned here is the key of the new receipt. The hook uses it to display the
          // receipt and casts it to String for printing.
          return vh.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {

        public void hook(Object result) {
          // Clears all three callbacks first, so the print call below starts without Run's
          // callbacks.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // A null key skips the display and shows the done message instead.
          if (displayCheckBox.isSelected() && result != null) {
            // In single-task mode the receipt opens over this frame; otherwise it opens in the
            // shared work area.
            DocHelper.showByKey(Workbench.singleTask ? CourierResendFrame.this :
                                Workbench.workArea, "CRR", result);
          } else {
            JOptionPane
                .showMessageDialog(CourierResendFrame.this,
                                   DataModel.getDefault().getSentence("MSG_DONE"));
          }

          if (printSwitchCheck.isSelected()) {
            // Printing starts another background call on the same worker, which then reloads the
            // master and document sets.
            printReceipt((String) result);
          }

          // Clears the form after a successful resend, ready for the next receipt.
          masterDataSet.reset();
          // The print call runs later on the worker, so its hook reloads these sets with the new
          // receipt after they are emptied here.
          masterDataSet.empty();
          docDataSet.empty();
          refreshButtons();
        }
      });
      wireWorker.start();
    }

  }

  /**
   * Backs the print check box. Clicking the box toggles it by itself, so the action toggles it
   * only when fired from elsewhere.
   */
  private class PrintSwitchAction extends AbstractAction {

    /**
     * The PRINT caption becomes the check box's text once the action is set on it.
     */
    PrintSwitchAction() {
      super(DataModel.getDefault().getCaption("PRINT"), null);

      putValue("ShortDescription", DataModel.getDefault().getCaption("PRINT"));
    }

    public void actionPerformed(ActionEvent event) {
      if (event.getSource() != printSwitchCheck) {
        printSwitchCheck.setSelected(!printSwitchCheck.isSelected());
      }
    }

  }

  private class RefreshAction extends AbstractAction {

    /**
     * Follows the same pattern as Run: caption and tooltip come from REFRESH, and the icon loads
     * only outside design time.
     */
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
                 new ImageIcon(getClass().getClassLoader().getResource(
                               "com/jalratro/workbench/resources/buttons/refresh.png")));
      }

      putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Loads the receipt named in the options into the master set as the basis for a resend. It
     * needs a receipt number.
     */
    public void actionPerformed(ActionEvent e) {
      // Without a receipt number, focus moves to the option field, a required-field message is
      // shown and nothing is fetched.
      if (optionDataSet.isNull("CRR_NUM")) {
        optionCrrNumField.requestFocusInWindow();
        JOptionPane
            .showMessageDialog(CourierResendFrame.this,
                               MessageFormat
                               .format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                       DataModel.getDefault().getCaption("CRR.CRR_NUM")),
                               getTitle(), 0);

        return;
      }

      wireWorker
          .setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Read on the worker thread when the call runs.
          String crrNum = optionDataSet.getString("CRR_NUM");
          VariantHolder vh = new VariantHolder();
          VariantHolder message = new VariantHolder();

          // Only the header slot is requested, so the source-document lines are not loaded here.
          vh.value = new TransientRecordSet[] {new TransientRecordSet(), null};

          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(CourierReceipt.class).get(crrNum, vh, message)) {
            throw new RemoteException((String) message.value);
          }

          RecordSet result = ((RecordSet[]) vh.value)[0];
          // Every check below uses the first header record.
          String progress = result.getRecord(0).getField("PROGRESS").getString();
          String suspended = result.getRecord(0).getField("SUSPENDED").getString();
          String cancelled = result.getRecord(0).getField("CANCELLED").getString();
          String reversed = result.getRecord(0).getField("REVERSED").getString();
          // The receipt's warehouse is compared with the warehouse chosen in the options.
          BigDecimal warehId = result.getRecord(0).getField("WAREH_ID").getNumber();
          BigDecimal opWarehId = optionDataSet.getBigDecimal("WAREH_ID");

          // Example: PROGRESS "PK" with all three flags false, a receipt WAREH_ID of 12 and an
          // option WAREH_ID of 12.00 passes, because compareTo ignores scale. A receipt from
          // warehouse 13 fails with MSG_INVALID_OBJECT. Flags are read through BoolStr here, while
          // the option validate compares them with "F".
          if (!((progress.equals("PK") ||
               progress.equals("CS")) && !BoolStr.getBoolean(suspended) &&
               !BoolStr.getBoolean(cancelled) && !BoolStr.getBoolean(reversed) &&
               warehId.compareTo(opWarehId) == 0)) {
            throw new Exception(MessageFormat.format(DataModel.getDefault().
                getSentence(
                    "MSG_INVALID_OBJECT"), DataModel.getDefault().
                getCaption(
                    "CRR"), crrNum));
          }

          // The whole array goes to the hook, which uses only slot 0.
          return vh.value;
        }
      });
      wireWorker
          .setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // The loaded row is a template for the new receipt.
          masterDataSet.empty();
          // Uses the two-argument load, unlike the four-argument form in printReceipt.
          DataSetHelper.loadFromRecordSet(masterDataSet,
                                          ((RecordSet[]) result)[0]);
          // The number and tracking number are cleared so the resend gets new values.
          masterDataSet.setAssignedNull("CRR_NUM");
          masterDataSet.setAssignedNull("TRK_NUM");
          // Focus goes to the new-number field when document numbers are editable, otherwise to
          // the warehouse field.
          if (newCrrNumField.isEditable()) {
            newCrrNumField.requestFocusInWindow();
          } else {
            warehNumField.requestFocusInWindow();
          }
          refreshButtons();
        }
      });
      wireWorker.start();
    }

  }

  private class ResetAction extends AbstractAction {

    /**
     * Unlike the other actions, this icon comes from a retail counter resource path and is loaded
     * without a design-time check.
     */
    ResetAction() {
      super(DataModel.getDefault().getCaption("RESET"), null);
      putValue("SmallIcon",
               new ImageIcon(getClass().getClassLoader().getResource(
                              "com/jalratro/crosslink/retail/counter/client/resources/buttons/reset.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption("RESET"));
    }

    /**
     * Clears both the options and the master form. It is ignored while a background call is
     * running.
     */
    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }

      resetting = true;

      // finally clears the flag even if clearing throws, so later edits still count as changes.
      try {
        masterDataSet.reset();
        masterDataSet.empty();
        // Clearing the options also drops the chosen warehouse, so the receipt picker asks for one
        // again.
        optionDataSet.reset();
        optionDataSet.empty();
      } finally {
        resetting = false;
      }

      // Focus goes back to the receipt number, the first step of a new resend.
      optionCrrNumField.requestFocusInWindow();
      refreshButtons();
    }

  }


  private class CloseAction extends AbstractAction {

    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
                 new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }

      putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Goes through the closing handler so the unsaved-changes prompt applies.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }

  }


  /**
   * Picker for the master warehouse number. It uses the ownerId field and passes no view name,
   * unlike the option picker.
   */
  private class MasterDataSetWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = SysOwnerUnitSelectDialog.select(
          CourierResendFrame.this, ownerId, "WH", null, false, true);

      if (result != null) {
        masterWarehRecord = result.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(
            masterWarehRecord.getField("UNIT_NUM").getString());

        return variant;
      }

      return null;
    }

  }

  private class MasterDataSetWarehNumColumnChangeListener
      extends ColumnChangeAdapter {

    /**
     * Same rules as the option warehouse: empty clears id and name, a matching cached pick skips
     * the lookup, and the cache is cleared after use.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
      } else {
        // The holders are created before the cache test, even when the cached record makes the
        // lookup unnecessary.
        VariantHolder message = new VariantHolder();
        VariantHolder vh = new VariantHolder();
        vh.value = new TransientRecordSet();

        if (masterWarehRecord == null || !masterWarehRecord
            .getField("UNIT_NUM").getString()
            .equals(newValue.getString())) {
          try {
            // Looks up a WH unit of ownerId by the typed text. Errors point at warehNumField.
            if (!SysUnitHelper.get(ownerId, newValue.toString(), "WH",
                                   true, CourierResendFrame.this, vh, message)) {
              throw new Exception((String) message.value);
            }

            masterWarehRecord = ((RecordSet) vh.value).getRecord(0);

            newValue.setString(
                masterWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(),
                                         column, warehNumField);
          }
        }

        // Copies UNIT_ID and UNIT_NAME into the master row's WAREH_ID and WAREH_NAME.
        dataSet.setBigDecimal("WAREH_ID",
                              masterWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("WAREH_NAME",
                          masterWarehRecord.getField("UNIT_NAME").getString());
        masterWarehRecord = null;
      }
    }

  }


  /**
   * Opens the owner-unit picker limited to type FW, for ownerId.
   */
  private class MasterDataSetFwdrNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = SysOwnerUnitSelectDialog.select(
          CourierResendFrame.this, ownerId, "FW", null, false, true);

      if (result != null) {
        fwdrRecord = result.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(fwdrRecord.getField("UNIT_NUM").getString());

        return variant;
      }

      return null;
    }

  }

  private class MasterDataSetFwdrNumColumnChangeListener
      extends ColumnChangeAdapter {

    /**
     * Forwarder version of the unit lookup, using unit type "FW"; empty clears FWDR_ID and
     * FWDR_NAME.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("FWDR_ID");
        dataSet.setAssignedNull("FWDR_NAME");
      } else {
        VariantHolder vh = new VariantHolder();

        vh.value = new TransientRecordSet();

        VariantHolder message = new VariantHolder();

        if (fwdrRecord == null || !fwdrRecord.getField("UNIT_NUM").getString()
            .equals(newValue.getString())) {
          try {
            if (!SysUnitHelper.get(ownerId, newValue.toString(), "FW", true,
                                   CourierResendFrame.this, vh, message)) {
              throw new Exception((String) message.value);
            }

            fwdrRecord = ((RecordSet) vh.value).getRecord(0);

            newValue.setString(fwdrRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            // Errors from the forwarder lookup are tied to fwdrNumField.
            throw new DataAwareException(1004, e.getMessage(),
                                         column, fwdrNumField);
          }
        }

        dataSet.setBigDecimal("FWDR_ID", fwdrRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("FWDR_NAME", fwdrRecord.getField("UNIT_NAME").getString());
        fwdrRecord = null;
      }
    }

  }

  private class MasterDataSetFromAddrColumnCustomEditListener
      implements ColumnCustomEditListener {

    /**
     * Opens the address editor over the five sender columns. Each map entry is column:key.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      // Each pair maps a row column to an address-editor key. For example, FROM_PSTD is read and
      // written as POSTCODE.
      String addressMap =
          "FROM_PSTD:POSTCODE;FROM_PVN:PROVINCE;FROM_CTY:CITY;FROM_DIST:DISTRICT;FROM_ADDR:ADDRESS";
      Variant result = new Variant();
      // The editor opens on the current values of the five columns, under the CRR.FROM_ADDR
      // caption key.
      HashMap<String, Object> address =
          AddressEditor.defaultEditor.edit(CourierResendFrame.this, "CRR.FROM_ADDR", AddressEditor.getAddress(dataSet, addressMap));

      if (address == null) {
        return null;
      }

      // All five columns are written, and the edited column's own new value is returned as the
      // field value. Cancelling returns null and leaves the row unchanged.
      AddressEditor.setAddress(dataSet, addressMap, address);
      // Example: when the edit starts from FROM_ADDR, the returned value is the FROM_ADDR text
      // that setAddress has just written.
      result.setString(dataSet.getString(column.getColumnName()));

      return result;
    }

  }


  private class MasterDataSetToAddrColumnCustomEditListener
      implements ColumnCustomEditListener {

    /**
     * Same as the sender address, using the five receiver columns.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      // Receiver pairs, for example TO_CTY as CITY, with the editor opened under CRR.TO_ADDR.
      String addressMap =
          "TO_PSTD:POSTCODE;TO_PVN:PROVINCE;TO_CTY:CITY;TO_DIST:DISTRICT;TO_ADDR:ADDRESS";
      Variant result = new Variant();
      HashMap<String, Object> address =
          AddressEditor.defaultEditor.edit(CourierResendFrame.this, "CRR.TO_ADDR", AddressEditor.getAddress(dataSet, addressMap));

      if (address == null) {
        return null;
      }

      AddressEditor.setAddress(dataSet, addressMap, address);
      result.setString(dataSet.getString(column.getColumnName()));

      return result;
    }

  }


  /**
   * Opens the personnel picker of type EM for the owner read from the environment.
   */
  private class MasterDataSetPckrNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = SysOwnerPersonnelSelectDialog.select(
          CourierResendFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "EM",
          null, false, true);

      if (result != null) {
        pckrRecord = result.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(
            pckrRecord.getField("PRSNL_NUM").getString());

        return variant;
      }

      return null;
    }

  }

  private class MasterDataSetPckrNumColumnChangeListener
      extends ColumnChangeAdapter {

    /**
     * Personnel lookup of type "EM". Empty clears PCKR_ID and PCKR_NAME; otherwise the id and full
     * name are copied from the record.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("PCKR_ID");
        dataSet.setAssignedNull("PCKR_NAME");
      } else {
        // Looks up only when the number differs from the cached packer.
        if (pckrRecord == null ||
            !pckrRecord.getField("PRSNL_NUM").getString()
            .equals(newValue.getString())) {
          VariantHolder vh = new VariantHolder();

          vh.value = new TransientRecordSet();

          VariantHolder message = new VariantHolder();

          try {
            if (!SysPersonnelHelper.get(
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                newValue.toString(), "EM", true, CourierResendFrame.this, vh,
                message)) {
              throw new Exception((String) message.value);
            }

            pckrRecord = ((RecordSet) vh.value).getRecord(0);

            newValue.setString(
                pckrRecord.getField("PRSNL_NUM").getString());
          } catch (Exception e) {
            // Errors are tied to the column, with no component given for focus.
            throw new DataAwareException(1004, e.getMessage(),
                                         column, null);
          }
        }

        // The cached record is not cleared after copying, so typing the same number again later
        // reuses it without a lookup.
        dataSet.setBigDecimal("PCKR_ID",
                              pckrRecord.getField("PRSNL_ID").getNumber());
        dataSet.setString("PCKR_NAME",
                          pckrRecord.getField("FULL_NAME").getString());
      }
    }

  }

  /**
   * Same picker as the packer's, filling the consigner cache.
   */
  private class MasterDataSetCngnrNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = SysOwnerPersonnelSelectDialog.select(
          CourierResendFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "EM",
          null, false, true);

      if (result != null) {
        cngnrRecord = result.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(
            cngnrRecord.getField("PRSNL_NUM").getString());

        return variant;
      }

      return null;
    }

  }

  private class MasterDataSetCngnrNumColumnChangeListener
      extends ColumnChangeAdapter {

    /**
     * Same personnel lookup for the consigner columns.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("CNGNR_ID");
        dataSet.setAssignedNull("CNGNR_NAME");
      } else {
        // Looks up only when the number differs from the cached consigner.
        if (cngnrRecord == null ||
            !cngnrRecord.getField("PRSNL_NUM").getString()
            .equals(newValue.getString())) {
          VariantHolder vh = new VariantHolder();

          vh.value = new TransientRecordSet();

          VariantHolder message = new VariantHolder();

          try {
            if (!SysPersonnelHelper.get(
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                newValue.toString(), "EM", true, CourierResendFrame.this, vh,
                message)) {
              throw new Exception((String) message.value);
            }

            cngnrRecord = ((RecordSet) vh.value).getRecord(0);

            newValue.setString(
                cngnrRecord.getField("PRSNL_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(),
                                         column, null);
          }
        }

        // The cached consigner is kept after copying, as with the packer.
        dataSet.setBigDecimal("CNGNR_ID",
                              cngnrRecord.getField("PRSNL_ID").getNumber());
        dataSet.setString("CNGNR_NAME",
                          cngnrRecord.getField("FULL_NAME").getString());
      }
    }

  }


  private class AutoConsignCheckItemListener implements ItemListener {

    /**
     * Shows the tracking-number label in the required colour while automatic consignment is on;
     * that is when Run requires the field.
     */
    public void itemStateChanged(ItemEvent e) {
      if (autoConsignCheck.isSelected()) {
        trkNumLabel.setForeground(SystemColor.activeCaption);
      } else {
        trkNumLabel.setForeground(null);
      }

      // Refreshes the buttons so the consigner field and button follow the new state.
      refreshButtons();
    }

  }

  /**
   * Runs on the worker thread. The order of result slots must match prepared(): progress codes,
   * boolean codes, retail circles, document types.
   */
  private Object loadSettings() throws Exception {
    // Four slots, in the order prepared() reads them back.
    Object[] result = new Object[4];

    result[0] = SysCodeHelper.getRecordSet("CRR_PROG");
    result[1] = SysCodeHelper.getRecordSet("BOOLEAN");
    result[2] = RetailCircleHelper.getJoinedRecordSet();
    result[3] = SysCodeHelper.getRecordSet("DOC_TYPE");
    // Whether the new receipt number can be typed is read from a pattern table keyed by "CRR".
    docNumberEditable =
        BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                                                  .getValue("DOC_NUMBER_EDITABLE")).
                               get(new String[] {"CRR"}, null));

    // The expected form is target:argument; any other shape leaves the report action unset.
    String[] checkResult = SysParameterHelper.getValue("COURIER_RESEND_REPORT_ACTION").split(":");

    // Example: "a:b" sets target a and argument b. "a:b:c" splits into 3 parts and a value with no
    // colon into 1, and both leave the pair null.
    if (checkResult.length == 2) {
      reportActionTarget = checkResult[0];
      reportActionArg = checkResult[1];
    }

    // Address locks are read for the CRR sender and receiver addresses separately.
    PatternedCodeTable pct = new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"));
    // Each lock is looked up with a two-part key: the document type and the address column.
    fromAddrLocked = BoolStr.getBoolean(pct.get(new String[] {"CRR", "FROM_ADDR"}, null));
    toAddrLocked = BoolStr.getBoolean(pct.get(new String[] {"CRR", "TO_ADDR"}, null));

    // The flags and report settings are already stored in fields; only the code sets travel back
    // in the array.
    return result;
  }

  /**
   * Runs on the event thread after loadSettings() and fills the lookup sets from its result array.
   */
  protected void prepared(Object result) {
    // Each slot is loaded into its lookup set, feeding the pick lists built in initComponents.
    DataSetHelper.loadFromRecordSet(progressCodeDataSet,
                                    (RecordSet) ((Object[]) result)[0]);
    DataSetHelper.loadFromRecordSet(booleanCodeDataSet,
                                    (RecordSet) ((Object[]) result)[1]);
    DataSetHelper.loadFromRecordSet(rccDataSet,
                                    (RecordSet) ((Object[]) result)[2]);

    // Works on a clone of the document-type set.
    RecordSet temp = (RecordSet) ((RecordSet) ((Object[]) result)[3]).clone();
    // Holds the code of the record being checked in the loop below.
    String docType = "";

    // Walks backwards so deleting a record does not shift the indices still to be visited. Only
    // "CDO" and "CIV" are kept.
    for (int i = temp.recordCount() - 1; i >= 0; i--) {
      // Example: with four records, indices 3, 2, 1 and 0 are visited in that order, so deleting
      // index 3 never moves a record that is still to be checked.
      docType = temp.getRecord(i).getField("CODE").toString();
      if (!docType.equals("CDO") && !docType.equals("CIV")) {
        temp.delete(i);
      }
    }

    // The filtered clone is loaded, so the result array keeps every type.
    DataSetHelper.loadFromRecordSet(docTypeDataSet, temp);

    // Locked addresses are made read-only. They can still be changed through the address button.
    if (fromAddrLocked) {
      // Covers the sender's postcode, province, city, district and street fields; the company,
      // name and phone fields stay editable.
      for (JdbTextField field : new JdbTextField[] {fromPstdField, fromPvnField, fromCtyField, fromDistField, fromAddrField}) {
        field.setEditable(false);
      }
    }

    if (toAddrLocked) {
      for (JdbTextField field : new JdbTextField[] {toPstdField, toPvnField, toCtyField, toDistField, toAddrField}) {
        field.setEditable(false);
      }
    }
  }

  /**
   * Asks for the COURIER_RESEND permission for the current user. The message the helper fills is
   * not shown.
   */
  private void checkPermission() throws Exception {
    VariantHolder message = new VariantHolder();

    // Decides whether the frame stays open after loading.
    authorized = SysUserPaHelper.validate(null, "COURIER_RESEND", Global.UNKNOWN_ID, message);
  }

  protected boolean isModified() {
    return modified;
  }

  protected void setModified(boolean modified) {
    // Skips the button refresh when the value does not change.
    if (this.modified == modified) {
      return;
    }

    this.modified = modified;
    refreshButtons();
  }


  /**
   * Run needs both an edit and a loaded row. Reset is also enabled when the option set reports a
   * pending change through its status flags.
   */
  private void refreshButtons() {
    boolean modified = isModified();

    // Example: modified true with an empty master set keeps Run disabled; modified true with a
    // loaded row enables it.
    executeAction.setEnabled(modified &&
                             !masterDataSet.isEmpty());
    resetAction.setEnabled(modified || (optionDataSet.getStatus() & 4) != 0);
    // Reapplied on every refresh, so a change to docNumberEditable takes effect at the next call.
    newCrrNumField.setEditable(docNumberEditable);
    // The consigner can be chosen only when automatic consignment is on.
    cngnrNumField.setEditable(autoConsignCheck.isSelected());
    cngnrNumButton.setEnabled(autoConsignCheck.isSelected());
  }

  /**
   * Builds the seven data sets and their columns first, then the Swing layout that binds to them.
   * Each data set is opened before any field binds to it.
   */
  private void initComponents() throws Exception {
    masterDataSet = new StorageDataSet();
    optionDataSet = new StorageDataSet();
    progressCodeDataSet = new StorageDataSet();
    booleanCodeDataSet = new StorageDataSet();
    rccDataSet = new StorageDataSet();
    docDataSet = new StorageDataSet();
    docTypeDataSet = new StorageDataSet();

    Column column;

    // Has no listener; the number column's change listener writes the option WAREH_ID.
    column = new Column();
    column.setModel("WAREH.WAREH_ID");

    Column optionWarhIdColumn = column;

    column = new Column();
    column.addColumnChangeListener(
        new OptionDataSetWarehNumColumnChangeListener());
    // Typed warehouse numbers in the options are shown in upper case; the master warehouse column
    // has no such setting.
    column.setCharacterCase(CharacterCase.upperCase);
    column.addColumnCustomEditListener(
        new OptionDataSetWarehNumColumnCustomEditListener());
    column.setModel("WAREH.WAREH_NUM");
    // Precision -1 is kept as set for this column.
    column.setPrecision( -1);

    Column optionWarhNumColumn = column;

    column = new Column();
    column.setModel("WAREH.WAREH_NAME");

    Column optionWarhNameColumn = column;

    // Option receipt number. Both the picker and the state check are attached to this column.
    column = new Column();
    column.setModel("CRR.CRR_NUM");
    column.addColumnCustomEditListener(
        new OptionDataSetCrrNumColumnCustomEditListener());
    column.addColumnChangeListener(
        new OptionDataSetCrrNumColumnChangeListener());

    Column optionCrrNumColumn = column;

    // Column order in the option set: id, number, name, receipt number.
    optionDataSet.setColumns(new Column[] {
                             optionWarhIdColumn,
                             optionWarhNumColumn,
                             optionWarhNameColumn,
                             optionCrrNumColumn
    });
    // Opened at once, so its fields can bind to it later in this method.
    optionDataSet.open();

    // The master CRR_NUM has no listeners. It holds the new receipt number, which Refresh leaves
    // null.
    column = new Column();
    column.setModel("CRR.CRR_NUM");

    Column crrNumColumn = column;

    column = new Column();
    column.setModel("CRR.DOC_DATE");

    Column docDateColumn = column;

    column = new Column();
    column.setModel("CRR.FSCL_DATE");

    Column fsclDateColumn = column;

    // Id columns like this one carry the keys; the matching number, code or name columns are the
    // ones shown in fields.
    column = new Column();
    column.setModel("CRR.FSCL_UNIT_ID");
    column.setVisible(0);

    Column fsclUnitIdColumn = column;

    column = new Column();
    column.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

    Column fsclUnitCodeColumn = column;

    column = new Column();
    column.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

    Column fsclUnitNameColumn = column;

    column = new Column();
    column.setModel("CRR.WAREH_ID");
    column.setVisible(0);

    Column warehIdColumn = column;

    // The change listener resolves the number to an id and a name; the custom edit listener opens
    // the picker behind warehNumButton.
    column = new Column();
    column.setModel("WAREH.WAREH_NUM");
    column.addColumnChangeListener(
        new MasterDataSetWarehNumColumnChangeListener());
    column.addColumnCustomEditListener(
        new MasterDataSetWarehNumColumnCustomEditListener());

    Column warehNumColumn = column;

    column = new Column();
    column.setModel("WAREH.WAREH_NAME");

    Column warehNameColumn = column;

    column = new Column();
    column.setModel("CRR.RCC_ID");
    column.setVisible(0);

    Column rccIdColumn = column;

    // The RCC_NAME pick list reads from rccDataSet, which stays empty until prepared() fills it
    // after the opening load.
    column = new Column();
    column.setPickList(new PickListDescriptor(rccDataSet,
                                              new String[] {"RCC_ID"},
                                              new String[] {"RCC_NAME"},
                                              new String[] {"RCC_ID"},
                                              "RCC_NAME", true));
    column.setModel("RCC.RCC_NAME");

    Column rccNameColumn = column;

    column = new Column();
    column.setModel("CRR.FREE_PSTG");
    column.setVisible(0);

    Column freePstgColumn = column;

    // Takes its choices from booleanCodeDataSet, linking CODE to this row's FREE_PSTG and showing
    // DESCRIPTION.
    column = new Column();
    column.setModel("SYS_CODE_DESC.FREE_PSTG_DESC");
    column.setPickList(new PickListDescriptor(booleanCodeDataSet,
                           new String[] {"CODE"},
                           new String[] {"DESCRIPTION"},
                           new String[] {"FREE_PSTG"},
                           "DESCRIPTION", true));

    Column freePstgDescColumn = column;

    column = new Column();
    column.setModel("CRR.FWDR_ID");
    column.setVisible(0);

    Column fwdrIdColumn = column;

    column = new Column();
    column.setModel("FORWARDER.FWDR_NUM");
    column.addColumnChangeListener(
        new MasterDataSetFwdrNumColumnChangeListener());
    column.addColumnCustomEditListener(
        new MasterDataSetFwdrNumColumnCustomEditListener());

    Column fwdrNumColumn = column;

    column = new Column();
    column.setModel("FORWARDER.FWDR_NAME");

    Column fwdrNameColumn = column;

    // TRK_NUM has no listener; Run checks it only while automatic consignment is on.
    column = new Column();
    column.setModel("CRR.TRK_NUM");

    Column trkNumColumn = column;

    column = new Column();
    column.setModel("CRR.ORIGIN");

    Column originColumn = column;

    column = new Column();
    column.setModel("CRR.FROM_PSTD");

    Column fromPstdColumn = column;

    column = new Column();
    column.setModel("CRR.FROM_PVN");

    Column fromPvnColumn = column;

    column = new Column();
    column.setModel("CRR.FROM_CTY");

    Column fromCtyColumn = column;

    column = new Column();
    column.setModel("CRR.FROM_DIST");

    Column fromDistColumn = column;

    // Only FROM_ADDR carries the address editor. The other four sender columns are filled through
    // its address map.
    column = new Column();
    column.setModel("CRR.FROM_ADDR");
    column.addColumnCustomEditListener(
        new MasterDataSetFromAddrColumnCustomEditListener());

    Column fromAddrColumn = column;

    column = new Column();
    column.setModel("CRR.FROM_COM");

    Column fromComColumn = column;

    column = new Column();
    column.setModel("CRR.SNDR_NAME");

    Column sndrNameColumn = column;

    column = new Column();
    column.setModel("CRR.SNDR_TEL_NUM");

    Column sndrTelNumColumn = column;

    column = new Column();
    column.setModel("CRR.SNDR_MBL_NUM");

    Column sndrMblNumColumn = column;

    column = new Column();
    column.setModel("CRR.DESTINATION");

    Column destinationColumn = column;

    column = new Column();
    column.setModel("CRR.TO_PSTD");

    Column toPstdColumn = column;

    column = new Column();
    column.setModel("CRR.TO_PVN");

    Column toPvnColumn = column;

    column = new Column();
    column.setModel("CRR.TO_CTY");

    Column toCtyColumn = column;

    column = new Column();
    column.setModel("CRR.TO_DIST");

    Column toDistColumn = column;

    // TO_ADDR carries the receiver address editor in the same way.
    column = new Column();
    column.setModel("CRR.TO_ADDR");
    column.addColumnCustomEditListener(
        new MasterDataSetToAddrColumnCustomEditListener());

    Column toAddrColumn = column;

    column = new Column();
    column.setModel("CRR.TO_COM");

    Column toComColumn = column;

    column = new Column();
    column.setModel("CRR.RCVR_NAME");

    Column rcvrNameColumn = column;

    column = new Column();
    column.setModel("CRR.RCVR_TEL_NUM");

    Column rcvrTelNumColumn = column;

    column = new Column();
    column.setModel("CRR.RCVR_MBL_NUM");

    Column rcvrMblNumColumn = column;

    column = new Column();
    column.setModel("CRR.WEIGHT");

    Column weightColumn = column;

    column = new Column();
    column.setModel("CRR.VOLUME");

    Column volumeColumn = column;

    column = new Column();
    column.setModel("CRR.PIECES");

    Column piecesColumn = column;

    column = new Column();
    column.setModel("CRR.FREIGHT");

    Column freightColumn = column;

    column = new Column();
    column.setModel("CRR.CONTENT");

    Column contentColumn = column;

    // No field in this frame binds to the operator and checker columns; they arrive with the
    // loaded receipt and leave in Run's snapshot.
    column = new Column();
    column.setModel("CRR.OPR_ID");
    column.setVisible(0);

    Column oprIdColumn = column;

    column = new Column();
    column.setModel("OPR.OPR_NUM");

    Column oprNumColumn = column;

    column = new Column();
    column.setModel("OPR.OPR_NAME");

    Column oprNameColumn = column;

    column = new Column();
    column.setModel("CRR.OP_TIME");

    Column opTimeColumn = column;

    column = new Column();
    column.setModel("CRR.CHKR_ID");
    column.setVisible(0);

    Column chkrIdColumn = column;

    column = new Column();
    column.setModel("CHKR.CHKR_NUM");

    Column chkrNumColumn = column;

    column = new Column();
    column.setModel("CHKR.CHKR_NAME");

    Column chkrNameColumn = column;

    column = new Column();
    column.setModel("CRR.CHK_TIME");

    Column chkTimeColumn = column;

    column = new Column();
    column.setModel("CRR.PCKR_ID");
    column.setVisible(0);

    Column pckrIdColumn = column;

    column = new Column();
    column.addColumnCustomEditListener(
        new MasterDataSetPckrNumColumnCustomEditListener());
    // Only the packer, consigner and source-document number columns are marked custom-editable in
    // this method.
    column.setCustomEditable(true);
    column.addColumnChangeListener(new MasterDataSetPckrNumColumnChangeListener());
    column.setModel("PCKR.PCKR_NUM");

    Column pckrNumColumn = column;

    column = new Column();
    // The packer name column is not editable; only the packer number listener writes it.
    column.setEditable(false);
    column.setModel("PCKR.PCKR_NAME");

    Column pckrNameColumn = column;

    column = new Column();
    column.setModel("CRR.PCK_TIME");

    Column pckTimeColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("CRR.CNGNR_ID");

    Column cngnrIdColumn = column;

    column = new Column();
    column.addColumnCustomEditListener(
        new MasterDataSetCngnrNumColumnCustomEditListener());
    column.setCustomEditable(true);
    column.addColumnChangeListener(new MasterDataSetCngnrNumColumnChangeListener());
    column.setModel("CNGNR.CNGNR_NUM");

    Column cngnrNumColumn = column;

    column = new Column();
    // The consigner name column has no editable setting; its field is made read-only instead.
    column.setModel("CNGNR.CNGNR_NAME");

    Column cngnrNameColumn = column;

    column = new Column();
    column.setModel("CRR.CNSN_TIME");

    Column cnsnTimeColumn = column;

    // PROGRESS, SUSPENDED and CANCELLED each pair a code column with a _DESC column that shows the
    // description through a pick list.
    column = new Column();
    column.setModel("CRR.PROGRESS");
    column.setVisible(0);

    Column progressColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    column.setPickList(new PickListDescriptor(progressCodeDataSet,
                           new String[] {"CODE"},
                           new String[] {"DESCRIPTION"},
                           new String[] {"PROGRESS"},
                           "DESCRIPTION", true));

    Column progressDescColumn = column;

    column = new Column();
    column.setModel("CRR.SUSPENDED");
    column.setVisible(0);

    Column suspendedColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    column.setPickList(new PickListDescriptor(booleanCodeDataSet,
                           new String[] {"CODE"},
                           new String[] {"DESCRIPTION"},
                           new String[] {"SUSPENDED"},
                           "DESCRIPTION", true));

    Column suspendedDescColumn = column;

    column = new Column();
    column.setModel("CRR.CANCELLED");
    column.setVisible(0);

    Column cancelledColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    column.setPickList(new PickListDescriptor(booleanCodeDataSet,
                           new String[] {"CODE"},
                           new String[] {"DESCRIPTION"},
                           new String[] {"CANCELLED"},
                           "DESCRIPTION", true));

    Column cancelledDescColumn = column;

    column = new Column();
    column.setModel("CRR.REMARKS");

    Column remarksColumn = column;

    // Fields below refer to these columns by the part of each model name after the dot, such as
    // WAREH_NUM for WAREH.WAREH_NUM.
    masterDataSet.setColumns(new Column[] {
                             crrNumColumn,
                             docDateColumn,
                             fsclDateColumn,
                             fsclUnitIdColumn,
                             fsclUnitCodeColumn,
                             fsclUnitNameColumn,
                             warehIdColumn,
                             warehNumColumn,
                             warehNameColumn,
                             rccIdColumn,
                             rccNameColumn,
                             freePstgColumn,
                             freePstgDescColumn,
                             fwdrIdColumn,
                             fwdrNumColumn,
                             fwdrNameColumn,
                             trkNumColumn,
                             originColumn,
                             fromPstdColumn,
                             fromPvnColumn,
                             fromCtyColumn,
                             fromDistColumn,
                             fromAddrColumn,
                             fromComColumn,
                             sndrNameColumn,
                             sndrTelNumColumn,
                             sndrMblNumColumn,
                             destinationColumn,
                             toPstdColumn,
                             toPvnColumn,
                             toCtyColumn,
                             toDistColumn,
                             toAddrColumn,
                             toComColumn,
                             rcvrNameColumn,
                             rcvrTelNumColumn,
                             rcvrMblNumColumn,
                             weightColumn,
                             volumeColumn,
                             piecesColumn,
                             freightColumn,
                             contentColumn,
                             oprIdColumn,
                             oprNumColumn,
                             oprNameColumn,
                             opTimeColumn,
                             chkrIdColumn,
                             chkrNumColumn,
                             chkrNameColumn,
                             chkTimeColumn,
                             pckrIdColumn,
                             pckrNumColumn,
                             pckrNameColumn,
                             pckTimeColumn,
                             cngnrIdColumn,
                             cngnrNumColumn,
                             cngnrNameColumn,
                             cnsnTimeColumn,
                             progressColumn,
                             progressDescColumn,
                             suspendedColumn,
                             suspendedDescColumn,
                             cancelledColumn,
                             cancelledDescColumn,
                             remarksColumn
    });
    // Opened before the layout code below binds fields to it.
    masterDataSet.open();

    // Source-document lines: a type code, its description and a document number, matching the
    // second slot that printReceipt loads.
    column = new Column();
    column.setVisible(0);
    column.setModel("CRR_DOC.SRC_DOC_TYPE");

    Column srcDocTypeColumn = column;

    column = new Column();
    column.setPickList(new PickListDescriptor(docTypeDataSet,
                           new String[] {"CODE"},
                           new String[] {"DESCRIPTION"},
                           new String[] {"SRC_DOC_TYPE"},
                           "DESCRIPTION", true));
    column.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

    Column srcDocTypeDescColumn = column;

    column = new Column();
    column.setCustomEditable(true);
    column.setModel("CRR_DOC.SRC_DOC_NUM");

    Column srcDocNumColumn = column;

    docDataSet.setColumns(new Column[] {
                          srcDocTypeColumn,
                          srcDocTypeDescColumn,
                          srcDocNumColumn
    });
    // No field in the layout binds to docDataSet; only printing uses it.
    docDataSet.open();
    // Closing is handled entirely by the closing listener, so the unsaved-changes prompt cannot be
    // bypassed.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setResizable(true);
    setMaximizable(true);
    setIconifiable(true);
    setClosable(true);
    // The title comes from the package bundle; captions elsewhere come from DataModel.
    setTitle(bundle.getString("COURIER_RESEND"));
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // The text is blanked after setAction, which copies the action's caption, so only the icon
    // shows and the caption remains as the tooltip.
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();

    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    toolBar.add(refreshButton);
    toolBar.addSeparator();

    executeButton = new JButton();
    executeButton.setAction(executeAction);
    executeButton.setText("");
    toolBar.add(executeButton);
    toolBar.addSeparator();

    resetButton = new JButton();
    resetButton.setAction(resetAction);
    resetButton.setText("");
    toolBar.add(resetButton);
    toolBar.addSeparator();

    // Unticked by default, so a successful run shows the done message.
    displayCheckBox = new JCheckBox();
    displayCheckBox.setText(DataModel.getDefault().getCaption(
                                "DISPLAY_AFTER_GENERATED"));
    toolBar.add(displayCheckBox);
    toolBar.addSeparator();

    // An empty panel with a border layout, placed in the toolbar between separators.
    toolPanel = new JPanel();
    toolPanel.setLayout(new BorderLayout());
    toolBar.add(toolPanel);
    toolBar.addSeparator();

    autoConsignCheck = new JCheckBox();
    // The caption joins the AUTO and CONSIGN captions with no space between them.
    autoConsignCheck.setText(DataModel.getDefault().getCaption("AUTO") + DataModel.getDefault().getCaption("CONSIGN"));
    // Automatic consignment starts on, which makes the tracking number required by default.
    autoConsignCheck.setSelected(true);
    autoConsignCheck.addItemListener(new AutoConsignCheckItemListener());
    toolBar.add(autoConsignCheck);

    printSwitchCheck = new JCheckBox();

    // Set unticked before the action is attached. Run's hook reads it to decide whether to print.
    printSwitchCheck.setSelected(false);
    printSwitchCheck.setAction(printSwitchAction);
    toolBar.add(printSwitchCheck);
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    optionsPanel = new JPanel();
    optionsPanel.setBorder(new TitledBorder(null,
                                            DataModel.getDefault().getCaption("OPTION"),
                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                            TitledBorder.DEFAULT_POSITION, null, null));

    // Options grid: columns 0, 3, 6 and 9 hold nothing and keep a 5-pixel minimum, so they act as
    // gaps between the label-field pairs at columns 1-2, 4-5 and 7-8.
    GridBagLayout gridBagLayout = new GridBagLayout();

    gridBagLayout.rowHeights = new int[] {5, 5};
    gridBagLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    optionsPanel.setLayout(gridBagLayout);

    centerPanel.add(optionsPanel, BorderLayout.NORTH);
    optionWarehNumLabel = new JLabel();
    // The two option labels are coloured as required, since the picker needs the warehouse and
    // Refresh needs the number.
    optionWarehNumLabel.setForeground(SystemColor.activeCaption);
    optionWarehNumLabel
        .setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    optionsPanel.add(optionWarehNumLabel,
                     new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));

    optionWarehNumPanel = new JPanel();
    optionWarehNumPanel.setLayout(new BorderLayout());
    // The panel holds the field in the center and the find button to the east.
    optionsPanel.add(optionWarehNumPanel,
                     new GridBagConstraints(2, 0, 1, 1, 0, 0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));

    optionWarehNumField = new JdbTextField();
    optionWarehNumField.setColumns(8);
    optionWarehNumField.setDataSet(optionDataSet);
    optionWarehNumField.setColumnName("WAREH_NUM");
    optionWarehNumPanel.add(optionWarehNumField);

    optionWarehNumButton = new JdbButton();
    optionWarehNumButton.setDataSet(optionDataSet);
    optionWarehNumButton.setColumnName("WAREH_NUM");
    optionWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    optionWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().
        getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    optionWarehNumPanel.add(optionWarehNumButton, BorderLayout.EAST);
    optionWarehNameLabel = new JLabel();
    optionWarehNameLabel
        .setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    optionsPanel.add(optionWarehNameLabel,
                     new GridBagConstraints(4, 0, 1, 1, 0, 0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));

    optionWarehNameField = new JdbTextField();
    optionWarehNameField.setDataSet(optionDataSet);
    optionWarehNameField.setEditable(false);
    optionWarehNameField.setColumnName("WAREH_NAME");
    // Weight 1.0 here gives the warehouse name all the spare width in the options row.
    optionsPanel.add(optionWarehNameField,
                     new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));

    optionCrrNumLabel = new JLabel();
    optionCrrNumLabel.setForeground(SystemColor.activeCaption);
    optionCrrNumLabel.setText(DataModel.getDefault().getLabel("CRR.CRR_NUM"));
    optionsPanel.add(optionCrrNumLabel,
                     new GridBagConstraints(7, 0, 1, 1, 0, 0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.VERTICAL,
                                            new Insets(0, 0, 0, 0), 0, 0));

    optionCrrNumPanel = new JPanel();
    optionCrrNumPanel.setLayout(new BorderLayout());
    optionsPanel.add(optionCrrNumPanel,
                     new GridBagConstraints(8, 0, 1, 1, 0, 0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));

    optionCrrNumField = new JdbTextField();
    optionCrrNumField.setDataSet(optionDataSet);
    optionCrrNumField.setColumns(12);
    optionCrrNumField.setColumnName("CRR_NUM");
    optionCrrNumPanel.add(optionCrrNumField);

    optionCrrNumButton = new JdbButton();
    optionCrrNumButton.setDataSet(optionDataSet);
    optionCrrNumButton.setColumnName("CRR_NUM");
    optionCrrNumButton.setMargin(new Insets(0, 0, 0, 0));
    optionCrrNumButton.setIcon(new ImageIcon(getClass().getClassLoader().
        getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    optionCrrNumPanel.add(optionCrrNumButton, BorderLayout.EAST);
    tabbedPane = new JTabbedPane();
    centerPanel.add(tabbedPane, BorderLayout.CENTER);
    basicInfoPanel = new JPanel();

    // Basic-info grid: odd rows 1 to 31 hold fields and even rows are 5-pixel gaps, while columns
    // 0, 3, 6 and 9 are gaps around three label-field pairs.
    gridBagLayout = new GridBagLayout();

    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
                                         0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
                                         0, 5, 0, 5, 0, 5, 0, 5};
    basicInfoPanel.setLayout(gridBagLayout);

    tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      basicInfoPanel, null);
    this.newCrrNumLabel = new JLabel();
    // The label is the NEW_VALUE pattern filled with the receipt-number caption.
    this.newCrrNumLabel.setText(MessageFormat.format(
        DataModel.getDefault().getLabel("NEW_VALUE"),
        DataModel.getDefault().getCaption("CRR.CRR_NUM")));
    basicInfoPanel.add(this.newCrrNumLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    this.newCrrNumField = new JdbTextField();
    this.newCrrNumField.setDataSet(masterDataSet);
    this.newCrrNumField.setColumnName("CRR_NUM");
    this.newCrrNumField.setColumns(15);
    basicInfoPanel.add(this.newCrrNumField,
                       new GridBagConstraints(2, 1, 1, 1, 0, 0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("CRR.DOC_DATE"));
    basicInfoPanel.add(docDateLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    // The document date is shown but cannot be edited.
    docDateField.setEditable(false);
    docDateField.setColumns(15);
    basicInfoPanel.add(docDateField,
                       new GridBagConstraints(5, 1, 1, 1, 0, 0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fsclDateLabel = new JLabel();
    fsclDateLabel.setText(DataModel.getDefault().getLabel("CRR.FSCL_DATE"));
    basicInfoPanel.add(fsclDateLabel,
                       new GridBagConstraints(7, 1, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    // The date picker's text editor is cast to JTextField only to set its width to 8 columns.
    fsclDatePicker = new JdbDatePicker();
    ((JTextField) (fsclDatePicker.getTextEditor())).setColumns(8);
    fsclDatePicker.setDataSet(masterDataSet);
    fsclDatePicker.setColumnName("FSCL_DATE");
    basicInfoPanel.add(fsclDatePicker,
                       new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    this.warehNumLabel = new JLabel();
    this.warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    basicInfoPanel.add(this.warehNumLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    this.warehNumPanel = new JPanel();
    this.warehNumPanel.setLayout(new BorderLayout());
    // Weight 0.3 lets the warehouse number share spare width with the columns to its right.
    basicInfoPanel.add(this.warehNumPanel,
                       new GridBagConstraints(2, 3, 1, 1, 0.3, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    this.warehNumField = new JdbTextField();
    this.warehNumField.setColumns(6);
    this.warehNumField.setDataSet(masterDataSet);
    this.warehNumField.setColumnName("WAREH_NUM");

    this.warehNumPanel.add(this.warehNumField);

    this.warehNumButton = new JdbButton();
    this.warehNumButton.setDataSet(masterDataSet);
    this.warehNumButton.setColumnName("WAREH_NUM");
    this.warehNumButton.setMargin(new Insets(0, 0, 0, 0));
    this.warehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    this.warehNumPanel.add(this.warehNumButton, BorderLayout.EAST);

    this.warehNameLabel = new JLabel();
    this.warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"
        ));
    basicInfoPanel.add(this.warehNameLabel,
                       new GridBagConstraints(4, 3, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    this.warehNameField = new JdbTextField();
    this.warehNameField.setDataSet(masterDataSet);
    this.warehNameField.setColumnName("WAREH_NAME");
    this.warehNameField.setEditable(false);
    // Spans four columns, 5 to 8, so the name runs to the right edge.
    basicInfoPanel.add(this.warehNameField,
                       new GridBagConstraints(5, 3, 4, 1, 0, 0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    this.fsclUnitCodeLabel = new JLabel();
    this.fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "FSCL_UNIT.FSCL_UNIT_CODE"));
    basicInfoPanel.add(this.fsclUnitCodeLabel,
                       new GridBagConstraints(1, 5, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    this.fsclUnitCodeField = new JdbTextField();
    this.fsclUnitCodeField.setColumns(8);
    this.fsclUnitCodeField.setDataSet(masterDataSet);
    this.fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
    this.fsclUnitCodeField.setEditable(false);
    basicInfoPanel.add(this.fsclUnitCodeField,
                       new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    this.fsclUnitNameLabel = new JLabel();
    this.fsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "FSCL_UNIT.FSCL_UNIT_NAME"));
    basicInfoPanel.add(this.fsclUnitNameLabel,
                       new GridBagConstraints(4, 5, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    this.fsclUnitNameField = new JdbTextField();
    this.fsclUnitNameField.setColumns(8);
    this.fsclUnitNameField.setEditable(false);
    this.fsclUnitNameField.setDataSet(masterDataSet);
    this.fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
    basicInfoPanel.add(this.fsclUnitNameField,
                       new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    // The CRR label heads the retail-circle combo box in column 2.
    crrLabel = new JLabel();
    crrLabel.setForeground(SystemColor.activeCaption);
    crrLabel.setText(DataModel.getDefault().getLabel("CRR"));
    basicInfoPanel.add(crrLabel,
                       new GridBagConstraints(1, 7, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    rccNameComboBox = new JdbComboBox();
    // A five-character prototype keeps the combo box narrow instead of sizing it to the longest
    // name.
    rccNameComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
    rccNameComboBox.setDataSet(masterDataSet);
    // Bound to RCC_NAME, whose pick list fills RCC_ID from rccDataSet.
    rccNameComboBox.setColumnName("RCC_NAME");
    basicInfoPanel.add(rccNameComboBox,
                       new GridBagConstraints(2, 7, 1, 1, 0.3, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    freePstgLabel = new JLabel();
    freePstgLabel.setForeground(SystemColor.activeCaption);
    freePstgLabel.setText(DataModel.getDefault().getLabel("CRR.FREE_PSTG"));
    basicInfoPanel.add(freePstgLabel,
                       new GridBagConstraints(4, 7, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    freePstgComboBox = new JdbComboBox();
    freePstgComboBox.setDataSet(masterDataSet);
    // Shows FREE_PSTG_DESC, the description side of the free-postage code.
    freePstgComboBox.setColumnName("FREE_PSTG_DESC");
    basicInfoPanel.add(freePstgComboBox,
                       new GridBagConstraints(5, 7, 1, 1, 0.3, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    // The automatic-consignment listener switches this label's colour.
    trkNumLabel = new JLabel();
    trkNumLabel.setText(DataModel.getDefault().getLabel("CRR.TRK_NUM"));
    basicInfoPanel.add(trkNumLabel,
                       new GridBagConstraints(7, 7, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    trkNumField = new JdbTextField();
    trkNumField.setDataSet(masterDataSet);
    trkNumField.setColumnName("TRK_NUM");
    trkNumField.setColumns(15);
    basicInfoPanel.add(trkNumField,
                       new GridBagConstraints(8, 7, 1, 1, 0, 0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fwdrNumLabel = new JLabel();
    fwdrNumLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM"));
    basicInfoPanel.add(fwdrNumLabel,
                       new GridBagConstraints(1, 9, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fwdrNumPanel = new JPanel();
    fwdrNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(fwdrNumPanel,
                       new GridBagConstraints(2, 9, 1, 1, 0.3, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fwdrNumField = new JdbTextField();
    fwdrNumField.setColumns(6);
    fwdrNumField.setDataSet(masterDataSet);
    fwdrNumField.setColumnName("FWDR_NUM");
    fwdrNumPanel.add(fwdrNumField);

    fwdrNumButton = new JdbButton();
    fwdrNumButton.setDataSet(masterDataSet);
    fwdrNumButton.setColumnName("FWDR_NUM");
    fwdrNumButton.setMargin(new Insets(0, 0, 0, 0));
    fwdrNumButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                     getResource(
                                         "com/jalratro/workbench/resources/buttons/find.png")));
    fwdrNumPanel.add(fwdrNumButton, BorderLayout.EAST);

    fwdrNameLabel = new JLabel();
    fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));
    basicInfoPanel.add(fwdrNameLabel,
                       new GridBagConstraints(4, 9, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fwdrNameField = new JdbTextField();
    fwdrNameField.setDataSet(masterDataSet);
    fwdrNameField.setColumnName("FWDR_NAME");
    fwdrNameField.setEditable(false);
    basicInfoPanel.add(fwdrNameField,
                       new GridBagConstraints(5, 9, 4, 1, 0, 0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    originLabel = new JLabel();
    originLabel.setText(DataModel.getDefault().getLabel("CRR.ORIGIN"));
    basicInfoPanel.add(originLabel,
                       new GridBagConstraints(1, 11, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    originField = new JdbTextField();
    originField.setDataSet(masterDataSet);
    originField.setColumnName("ORIGIN");
    basicInfoPanel.add(originField,
                       new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fromPstdLabel = new JLabel();
    fromPstdLabel.setText(DataModel.getDefault().getLabel("CRR.FROM_PSTD"));
    basicInfoPanel.add(fromPstdLabel,
                       new GridBagConstraints(4, 11, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fromPstdField = new JdbTextField();
    fromPstdField.setDataSet(masterDataSet);
    fromPstdField.setColumnName("FROM_PSTD");
    basicInfoPanel.add(fromPstdField,
                       new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fromComLabel = new JLabel();
    fromComLabel.setText(DataModel.getDefault().getLabel("CRR.FROM_COM"));
    basicInfoPanel.add(fromComLabel,
                       new GridBagConstraints(7, 11, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fromComField = new JdbTextField();
    fromComField.setDataSet(masterDataSet);
    fromComField.setColumnName("FROM_COM");
    basicInfoPanel.add(fromComField,
                       new GridBagConstraints(8, 11, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fromPvnLabel = new JLabel();
    fromPvnLabel.setText(DataModel.getDefault().getLabel("CRR.FROM_PVN"));
    basicInfoPanel.add(fromPvnLabel,
                       new GridBagConstraints(1, 13, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fromPvnField = new JdbTextField();
    fromPvnField.setDataSet(masterDataSet);
    fromPvnField.setColumnName("FROM_PVN");
    basicInfoPanel.add(fromPvnField,
                       new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fromCtyLabel = new JLabel();
    fromCtyLabel.setText(DataModel.getDefault().getLabel("CRR.FROM_CTY"));
    basicInfoPanel.add(fromCtyLabel,
                       new GridBagConstraints(4, 13, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fromCtyField = new JdbTextField();
    fromCtyField.setDataSet(masterDataSet);
    fromCtyField.setColumnName("FROM_CTY");
    basicInfoPanel.add(fromCtyField,
                       new GridBagConstraints(5, 13, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fromDistLabel = new JLabel();
    fromDistLabel.setText(DataModel.getDefault().getLabel("CRR.FROM_DIST"));
    basicInfoPanel.add(fromDistLabel,
                       new GridBagConstraints(7, 13, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fromDistField = new JdbTextField();
    fromDistField.setDataSet(masterDataSet);
    fromDistField.setColumnName("FROM_DIST");
    basicInfoPanel.add(fromDistField,
                       new GridBagConstraints(8, 13, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fromAddrLabel = new JLabel();
    fromAddrLabel.setText(DataModel.getDefault().getLabel("CRR.FROM_ADDR"));
    basicInfoPanel.add(fromAddrLabel,
                       new GridBagConstraints(1, 15, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fromAddrPanel = new JPanel();
    fromAddrPanel.setLayout(new BorderLayout());
    // Spans seven columns, 2 to 8, so the street address uses the full row width.
    basicInfoPanel.add(fromAddrPanel,
                       new GridBagConstraints(2, 15, 7, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    // One of the five sender fields made read-only when fromAddrLocked is set.
    fromAddrField = new JdbTextField();
    fromAddrField.setDataSet(masterDataSet);
    fromAddrField.setColumnName("FROM_ADDR");
    fromAddrPanel.add(fromAddrField, BorderLayout.CENTER);

    // Bound to FROM_ADDR, whose custom edit listener opens the address editor.
    fromAddrButton = new JdbButton();
    fromAddrButton.setMargin(new Insets(0, 0, 0, 0));
    fromAddrButton.setIcon(new ImageIcon(getClass().getClassLoader().
        getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    fromAddrButton.setDataSet(masterDataSet);
    fromAddrButton.setColumnName("FROM_ADDR");
    fromAddrPanel.add(fromAddrButton, BorderLayout.EAST);

    sndrNameLabel = new JLabel();
    sndrNameLabel.setText(DataModel.getDefault().getLabel("CRR.SNDR_NAME"));
    basicInfoPanel.add(sndrNameLabel,
                       new GridBagConstraints(1, 17, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    sndrNameField = new JdbTextField();
    sndrNameField.setDataSet(masterDataSet);
    sndrNameField.setColumnName("SNDR_NAME");
    basicInfoPanel.add(sndrNameField,
                       new GridBagConstraints(2, 17, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    sndrTelNumLabel = new JLabel();
    sndrTelNumLabel.setText(DataModel.getDefault().getLabel("CRR.SNDR_TEL_NUM"));
    basicInfoPanel.add(sndrTelNumLabel,
                       new GridBagConstraints(4, 17, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    sndrTelNumField = new JdbTextField();
    sndrTelNumField.setDataSet(masterDataSet);
    sndrTelNumField.setColumnName("SNDR_TEL_NUM");
    basicInfoPanel.add(sndrTelNumField,
                       new GridBagConstraints(5, 17, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    sndrMblNumLabel = new JLabel();
    sndrMblNumLabel.setText(DataModel.getDefault().getLabel("CRR.SNDR_MBL_NUM"));
    basicInfoPanel.add(sndrMblNumLabel,
                       new GridBagConstraints(7, 17, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    sndrMblNumField = new JdbTextField();
    sndrMblNumField.setDataSet(masterDataSet);
    sndrMblNumField.setColumnName("SNDR_MBL_NUM");
    basicInfoPanel.add(sndrMblNumField,
                       new GridBagConstraints(8, 17, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    destinationLabel = new JLabel();
    destinationLabel.setText(DataModel.getDefault().getLabel("CRR.DESTINATION"));
    basicInfoPanel.add(destinationLabel,
                       new GridBagConstraints(1, 19, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    destinationField = new JdbTextField();
    destinationField.setDataSet(masterDataSet);
    destinationField.setColumnName("DESTINATION");
    basicInfoPanel.add(destinationField,
                       new GridBagConstraints(2, 19, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    toPstdLabel = new JLabel();
    toPstdLabel.setText(DataModel.getDefault().getLabel("CRR.TO_PSTD"));
    basicInfoPanel.add(toPstdLabel,
                       new GridBagConstraints(4, 19, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    toPstdField = new JdbTextField();
    toPstdField.setDataSet(masterDataSet);
    toPstdField.setColumnName("TO_PSTD");
    basicInfoPanel.add(toPstdField,
                       new GridBagConstraints(5, 19, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    toComLabel = new JLabel();
    toComLabel.setText(DataModel.getDefault().getLabel("CRR.TO_COM"));
    basicInfoPanel.add(toComLabel,
                       new GridBagConstraints(7, 19, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    toComField = new JdbTextField();
    toComField.setDataSet(masterDataSet);
    toComField.setColumnName("TO_COM");
    basicInfoPanel.add(toComField,
                       new GridBagConstraints(8, 19, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    toPvnLabel = new JLabel();
    toPvnLabel.setText(DataModel.getDefault().getLabel("CRR.TO_PVN"));
    basicInfoPanel.add(toPvnLabel,
                       new GridBagConstraints(1, 21, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    toPvnField = new JdbTextField();
    toPvnField.setDataSet(masterDataSet);
    toPvnField.setColumnName("TO_PVN");
    basicInfoPanel.add(toPvnField,
                       new GridBagConstraints(2, 21, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    toCtyLabel = new JLabel();
    toCtyLabel.setText(DataModel.getDefault().getLabel("CRR.TO_CTY"));
    basicInfoPanel.add(toCtyLabel,
                       new GridBagConstraints(4, 21, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    toCtyField = new JdbTextField();
    toCtyField.setDataSet(masterDataSet);
    toCtyField.setColumnName("TO_CTY");
    basicInfoPanel.add(toCtyField,
                       new GridBagConstraints(5, 21, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    toDistLabel = new JLabel();
    toDistLabel.setText(DataModel.getDefault().getLabel("CRR.TO_DIST"));
    basicInfoPanel.add(toDistLabel,
                       new GridBagConstraints(7, 21, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    toDistField = new JdbTextField();
    toDistField.setDataSet(masterDataSet);
    toDistField.setColumnName("TO_DIST");
    basicInfoPanel.add(toDistField,
                       new GridBagConstraints(8, 21, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    toAddrLabel = new JLabel();
    toAddrLabel.setText(DataModel.getDefault().getLabel("CRR.TO_ADDR"));
    basicInfoPanel.add(toAddrLabel,
                       new GridBagConstraints(1, 23, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    toAddrPanel = new JPanel();
    toAddrPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(toAddrPanel,
                       new GridBagConstraints(2, 23, 7, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    // One of the five receiver fields made read-only when toAddrLocked is set.
    toAddrField = new JdbTextField();
    toAddrField.setDataSet(masterDataSet);
    toAddrField.setColumnName("TO_ADDR");
    toAddrPanel.add(toAddrField, BorderLayout.CENTER);

    // Bound to TO_ADDR, whose custom edit listener opens the receiver address editor.
    toAddrButton = new JdbButton();
    toAddrButton.setMargin(new Insets(0, 0, 0, 0));
    toAddrButton.setIcon(new ImageIcon(getClass().getClassLoader().
        getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    toAddrButton.setDataSet(masterDataSet);
    toAddrButton.setColumnName("TO_ADDR");
    toAddrPanel.add(toAddrButton, BorderLayout.EAST);

    rcvrNameLabel = new JLabel();
    rcvrNameLabel.setText(DataModel.getDefault().getLabel("CRR.RCVR_NAME"));
    basicInfoPanel.add(rcvrNameLabel,
                       new GridBagConstraints(1, 25, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    rcvrNameField = new JdbTextField();
    rcvrNameField.setDataSet(masterDataSet);
    rcvrNameField.setColumnName("RCVR_NAME");
    basicInfoPanel.add(rcvrNameField,
                       new GridBagConstraints(2, 25, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    rcvrTelNumLabel = new JLabel();
    rcvrTelNumLabel.setText(DataModel.getDefault().getLabel("CRR.RCVR_TEL_NUM"));
    basicInfoPanel.add(rcvrTelNumLabel,
                       new GridBagConstraints(4, 25, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    rcvrTelNumField = new JdbTextField();
    rcvrTelNumField.setDataSet(masterDataSet);
    rcvrTelNumField.setColumnName("RCVR_TEL_NUM");
    basicInfoPanel.add(rcvrTelNumField,
                       new GridBagConstraints(5, 25, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    rcvrMblNumLabel = new JLabel();
    rcvrMblNumLabel.setText(DataModel.getDefault().getLabel("CRR.RCVR_MBL_NUM"));
    basicInfoPanel.add(rcvrMblNumLabel,
                       new GridBagConstraints(7, 25, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    rcvrMblNumField = new JdbTextField();
    rcvrMblNumField.setDataSet(masterDataSet);
    rcvrMblNumField.setColumnName("RCVR_MBL_NUM");
    basicInfoPanel.add(rcvrMblNumField,
                       new GridBagConstraints(8, 25, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    weightLabel = new JLabel();
    weightLabel.setText(DataModel.getDefault().getLabel("CRR.WEIGHT"));
    basicInfoPanel.add(weightLabel,
                       new GridBagConstraints(1, 27, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    weightField = new JdbTextField();
    weightField.setDataSet(masterDataSet);
    weightField.setColumnName("WEIGHT");
    basicInfoPanel.add(weightField,
                       new GridBagConstraints(2, 27, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    volumeLabel = new JLabel();
    volumeLabel.setText(DataModel.getDefault().getLabel("CRR.VOLUME"));
    basicInfoPanel.add(volumeLabel,
                       new GridBagConstraints(4, 27, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    volumeField = new JdbTextField();
    volumeField.setDataSet(masterDataSet);
    volumeField.setColumnName("VOLUME");
    basicInfoPanel.add(volumeField,
                       new GridBagConstraints(5, 27, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    piecesLabel = new JLabel();
    piecesLabel.setText(DataModel.getDefault().getLabel("CRR.PIECES"));
    basicInfoPanel.add(piecesLabel,
                       new GridBagConstraints(7, 27, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    piecesField = new JdbTextField();
    piecesField.setDataSet(masterDataSet);
    piecesField.setColumnName("PIECES");
    basicInfoPanel.add(piecesField,
                       new GridBagConstraints(8, 27, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    freightLabel = new JLabel();
    freightLabel.setText(DataModel.getDefault().getLabel("CRR.FREIGHT"));
    basicInfoPanel.add(freightLabel,
                       new GridBagConstraints(1, 29, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    freightField = new JdbTextField();
    freightField.setDataSet(masterDataSet);
    freightField.setColumnName("FREIGHT");
    basicInfoPanel.add(freightField,
                       new GridBagConstraints(2, 29, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    pckrNumLabel = new JLabel();
    pckrNumLabel.setText(DataModel.getDefault().getLabel("PCKR.PCKR_NUM"));
    basicInfoPanel.add(pckrNumLabel,
                       new GridBagConstraints(4, 29, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    pckrNumPanel = new JPanel();
    pckrNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(pckrNumPanel,
                       new GridBagConstraints(5, 29, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    pckrNumField = new JdbTextField();
    pckrNumField.setDataSet(masterDataSet);
    pckrNumField.setColumnName("PCKR_NUM");
    pckrNumPanel.add(pckrNumField);

    pckrNumButton = new JdbButton();
    pckrNumButton.setDataSet(masterDataSet);
    pckrNumButton.setColumnName("PCKR_NUM");
    pckrNumButton.setMargin(new Insets(0, 0, 0, 0));
    pckrNumButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                     getResource(
                                         "com/jalratro/workbench/resources/buttons/find.png")));
    pckrNumPanel.add(pckrNumButton, BorderLayout.EAST);

    pckrNameLabel = new JLabel();
    pckrNameLabel.setText(DataModel.getDefault().getLabel("PCKR.PCKR_NAME"));
    basicInfoPanel.add(pckrNameLabel,
                       new GridBagConstraints(7, 29, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    pckrNameField = new JdbTextField();
    pckrNameField.setDataSet(masterDataSet);
    pckrNameField.setColumnName("PCKR_NAME");
    pckrNameField.setEditable(false);
    basicInfoPanel.add(pckrNameField,
                       new GridBagConstraints(8, 29, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    cngnrNumLabel = new JLabel();
    cngnrNumLabel.setText(DataModel.getDefault().getLabel("CNGNR.CNGNR_NUM"));
    basicInfoPanel.add(cngnrNumLabel,
                       new GridBagConstraints(1, 31, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    cngnrNumPanel = new JPanel();
    cngnrNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(cngnrNumPanel,
                       new GridBagConstraints(2, 31, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    cngnrNumField = new JdbTextField();
    cngnrNumField.setDataSet(masterDataSet);
    cngnrNumField.setColumnName("CNGNR_NUM");
    cngnrNumPanel.add(cngnrNumField);

    cngnrNumButton = new JdbButton();
    cngnrNumButton.setDataSet(masterDataSet);
    cngnrNumButton.setColumnName("CNGNR_NUM");
    cngnrNumButton.setMargin(new Insets(0, 0, 0, 0));
    cngnrNumButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                      getResource(
                                          "com/jalratro/workbench/resources/buttons/find.png")));
    cngnrNumPanel.add(cngnrNumButton, BorderLayout.EAST);

    cngnrNameLabel = new JLabel();
    cngnrNameLabel.setText(DataModel.getDefault().getLabel("CNGNR.CNGNR_NAME"));
    basicInfoPanel.add(cngnrNameLabel,
                       new GridBagConstraints(4, 31, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    cngnrNameField = new JdbTextField();
    cngnrNameField.setDataSet(masterDataSet);
    cngnrNameField.setColumnName("CNGNR_NAME");
    cngnrNameField.setEditable(false);
    basicInfoPanel.add(cngnrNameField,
                       new GridBagConstraints(5, 31, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    spacerPanel = new JPanel();
    // The spacer in row 32 takes all the extra height (weighty 1.0), keeping the field rows packed
    // at the top.
    basicInfoPanel.add(spacerPanel,
                       new GridBagConstraints(1, 32, 1, 1, 0, 1.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));

    contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    // The second tab holds the free-text CONTENT of the receipt.
    tabbedPane.addTab(DataModel.getDefault().getCaption("CRR.CONTENT"), null,
                      contentPanel, null);
    contentScrollPane = new JScrollPane();
    contentPanel.add(contentScrollPane);

    contentArea = new JdbTextArea();
    contentArea.setDataSet(masterDataSet);
    contentArea.setColumnName("CONTENT");
    contentScrollPane.setViewportView(contentArea);

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    // The third tab holds REMARKS.
    tabbedPane.addTab(DataModel.getDefault().getCaption("CRR.REMARKS"), null,
                      remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);

    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    // The south area gets its own grid layout, separate from the two above.
    GridBagLayout bagLayout = null;

    southPanel = new JPanel();
    bagLayout = new GridBagLayout();
    southPanel.setLayout(bagLayout);
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    desktopPanel = new JPanel();
    // The desktop panel sits alone at 0,0 of the south grid, with no weight.
    southPanel.add(desktopPanel,
                   new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.BOTH,
                                          new Insets(0, 0, 0, 0), 0, 0));

    // A border layout is set on the desktop panel for whatever the worker attaches to it.
    desktopPanel.setLayout(new BorderLayout());
  }

}
