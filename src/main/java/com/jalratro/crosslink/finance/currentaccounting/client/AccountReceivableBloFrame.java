/*
 * Lets a user balance out the receivable items of one current account and keeps the running totals
 * in step while doing so. The user enters a unit number and an account type. Refresh fetches the
 * account and its items from remote services, derives a cap on the total balance-out, and loads
 * caInfoDataSet and arvDataSet. The balance-out, reverse and delete actions, and hand edits of a
 * line's amount, add or change pending lines in bloDataSet, and each change also moves the
 * matching item's BLO_VAL and the account row's BLO_VAL. Save sends the pending lines to a remote
 * balanceOut call and then refreshes, while Cancel resets the data sets. Refresh, save and the
 * opening load share one wire worker, and each of them installs its own worker and hook before
 * calling start.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.finance.currentaccounting.intf.AccountReceivable;
import com.jalratro.crosslink.finance.currentaccounting.intf.AccountReceivableBlo;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * State lives in five data sets that must stay in step: caDataSet holds the search input,
 * caInfoDataSet one account row with its cap and running total, arvDataSet the items,
 * arvBloDataSet the earlier balance-outs of the current item, and bloDataSet the pending lines.
 */
public class AccountReceivableBloFrame extends FunctionFrame {
  /**
   * Actions are created by field initializers, which run before the constructor body calls
   * initComponents, so the buttons built there can bind to them.
   */
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private BloAction bloAction = new BloAction();
  private UnbloAction unbloAction = new UnbloAction();
  private AutoBloAction autoBloAction = new AutoBloAction();
  private BloDeleteAction bloDeleteAction = new BloDeleteAction();
  private BloClearAction bloClearAction = new BloClearAction();
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();

  private JPanel mainPanel;
  private JPanel southPanel;
  private JLabel unitNumLabel;
  private JButton refreshButton;
  private JButton closeButton;
  private JToolBar mainToolBar;
  /**
   * Search input: the unit number typed or picked, plus the CA_UNIT_ID that the unit number change
   * listener resolves from it. Refresh reads CA_UNIT_ID from here.
   */
  private StorageDataSet caDataSet;
  private JdbTextField caUnitNumField;
  private JPanel infoPanel;
  private JLabel caUnitNumInfoLabel;
  private JdbTextField caUnitNumInfoField;
  private JLabel unitNameLabel;
  private JdbTextField unitNameField;
  private JPanel searchPanel;
  private JPanel balancedOutPanel;
  private TableScrollPane balancedOutScrollPane;
  private JdbTable balancedOutTable;
  /**
   * One account row loaded by refresh. Its MAX_BLO_VAL is the cap and its BLO_VAL is the pending
   * total, and every balance-out check reads both.
   */
  private StorageDataSet caInfoDataSet;
  private JTabbedPane tabbedPane;
  private JPanel unitNumPanel;
  private JdbButton findButton;
  /**
   * Code table from which the SRC_DOC_TYPE pick lists of arvDataSet, arvBloDataSet and bloDataSet
   * take their descriptions.
   */
  private StorageDataSet docTypeDataSet;
  /**
   * Receivable items of the account. Each row's BLO_VAL is raised and lowered locally as pending
   * lines are added, reversed, edited or deleted.
   */
  private StorageDataSet arvDataSet;
  private JLabel caTypeLabel;
  private JComboBox caTypeComboBox;
  protected String billOfSelf = "";
  /**
   * Code table that turns an item's CLOSED flag into the description shown in the items table.
   */
  private StorageDataSet booleanDataSet;
  /**
   * Account type codes. They feed both the combo box entries and the CA_TYPE description pick
   * lists.
   */
  private StorageDataSet caTypeDataSet;
  private JPanel searchFillerPanel;
  /**
   * Read-only list of balance-outs already recorded for the item under the cursor in arvDataSet.
   * The navigation listener reloads it.
   */
  private StorageDataSet arvBloDataSet;
  private JPanel arvPanel;
  private TableScrollPane arvScrollPane;
  private JdbTable arvTable;
  private JdbTextField bloValField;
  private JLabel bloValLabel;
  private JdbTextField maxBloValField;
  private JLabel maxBloValLabel;
  private JdbTextField crBalField;
  private JLabel crBalLabel;
  private JdbTextField dbBalField;
  private JLabel dbBalLabel;
  private JdbTextField rvaBalField;
  private JLabel rvaBalLabel;
  private JdbTextField caTypeDescField;
  private JLabel caTypeInfoLabel;
  private JSplitPane splitPane;
  private JButton bloButton;
  private JToolBar arvToolBar;
  private AbstractButton unbloButton;
  private JButton autoBloButton;
  private JPanel bloPanel;
  private JToolBar bloToolBar;
  private JButton bloDeleteButton;
  private JButton bloClearButton;
  private TableScrollPane bloScrollPane;
  private JdbTable bloTable;
  private JButton saveButton;
  private JButton cancelButton;
  private JCheckBox includeDestroyedBox;
  /**
   * Pending balance-out lines. The actions keep at most one line per item key, and Save sends
   * these rows.
   */
  private StorageDataSet bloDataSet;

  /**
   * Cleared by the open hook, so the code-set load in internalFrameOpened happens once per frame.
   */
  private boolean initPending = true;

  /**
   * One worker shared by the opening load, refresh and save. Each of them sets its worker and hook
   * immediately before start, and each hook clears itself when it runs.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Written by checkPermission during the opening load and read by the open hook. It starts true.
   */
  private boolean hasPermission = true;

  /**
   * Selects every row the items table shows and runs the normal balance-out over them. Items
   * therefore take the remaining room in table order, which is the GEN_DATE sort.
   */
  private class AutoBloAction extends AbstractAction {
    AutoBloAction() {
      // The caption is the AUTO_ACTION pattern formatted with the BALANCE_OUT caption as its
      // argument, and the tooltip below uses the same text.
      super(MessageFormat.format(DataModel.getDefault().getCaption(
        "AUTO_ACTION"), DataModel.getDefault().getCaption("BALANCE_OUT")), null);

      // Icons are loaded from the class path only at run time. In a design tool the resource
      // lookup is skipped.
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon( getClass().
          getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(
        DataModel.getDefault().getCaption("AUTO_ACTION"), DataModel.
        getDefault().getCaption("BALANCE_OUT")));
    }

    public void actionPerformed(ActionEvent e) {
      // selectAll covers only the rows the table shows, so closed items hidden by the row filter
      // are not balanced out.
      arvTable.selectAll();
      // The balance-out handler is invoked directly with a synthesized event, so the same
      // selection guard, cap arithmetic and line merging apply.
      bloAction.actionPerformed(new ActionEvent(bloAction, 0, (String)bloAction.getValue(Action.ACTION_COMMAND_KEY)));
    }
  }

  /**
   * Validates the search input first, then fetches the account and its items in the worker and
   * loads them into the data sets in the hook.
   */
  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(
          getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/refresh.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {

      // A missing unit number stops refresh with a required-field message and moves focus back to
      // the unit number field.
      if (caDataSet.isNull("CA_UNIT_NUM")) {
        JOptionPane.showMessageDialog(AccountReceivableBloFrame.this,MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),DataModel.getDefault().getCaption("CA_UNIT.CA_UNIT_NUM")), getTitle(), 0);
        caUnitNumField.requestFocus();
        return;
      }

      // With no selection, or with the blank first entry selected, caType stays empty and the
      // check below rejects it.
      String caType = "";
      if (caTypeComboBox.getSelectedItem()!=null){
        caType = ((CodeValue) caTypeComboBox.getSelectedItem()).code.toString();
      }
      if (caType.length()==0){
        JOptionPane.showMessageDialog(AccountReceivableBloFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),DataModel.getDefault().getCaption("CA.CA_TYPE")), getTitle(), 0);
        caTypeComboBox.requestFocus();
        return;
      }

      // The worker makes both remote calls and packs their results into one array. The hook,
      // installed below, applies that array to the data sets.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // CA_UNIT_ID was filled in by the unit number change listener, so it belongs to the last
          // accepted unit number.
          BigDecimal caUnitId = caDataSet.getBigDecimal("CA_UNIT_ID");

          // The combo selection is read again inside the worker rather than captured from the
          // check above, so a change made between the click and the worker run is what gets sent.
          String caType = "";
          if (caTypeComboBox.getSelectedItem()!=null){
            caType = ((CodeValue) caTypeComboBox.getSelectedItem()).code.toString();
          }

          // data carries each call's output and message its error text. result carries the array
          // that work returns to the hook.
          VariantHolder data = new VariantHolder();
          VariantHolder result = new VariantHolder();
          VariantHolder message = new VariantHolder();
          // Result slots: [0] account record set, [1] receivable items, [2] cap on total
          // balance-out. The hook reads them back by these positions.
          result.value = new Object[] {
            new TransientRecordSet(), new TransientRecordSet(), new Object()
          };

          // OWNER_ID from the consumer environment scopes both remote calls.
          BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
            getEnv("OWNER_ID");

          CurrentAccount currentAccount = (new
            RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
            CurrentAccount.class));

          // A fresh record set is placed in data before the call, and the call fills it.
          data.value = new TransientRecordSet();
          // get receives owner, unit id and account type. A false return turns the message text
          // into a RemoteException, which ends the worker without reaching the second call.
          if (!currentAccount.get(new Object[] { ownerId, caUnitId, caType },
                                  data, message)) {
            throw new RemoteException( (String) message.value);
          }
          ((Object[]) result.value) [0] = (RecordSet) data.value;

          // The account lookup is expected to return at least one record; only the first record's
          // CA_ID and balances are used.
          BigDecimal caId = ((RecordSet) data.value).getRecord(0).getField("CA_ID").getNumber();
          BigDecimal crBal = ((RecordSet) data.value).getRecord(0).getField("CR_BAL").getNumber();
          BigDecimal rvaBal = ((RecordSet) data.value).getRecord(0).
            getField("RVA_BAL").getNumber();

          BigDecimal maxBloVal;
          // The cap on total balance-out depends on the balance direction: a "D" account caps at
          // RVA_BAL alone, otherwise at the smaller of CR_BAL and RVA_BAL. For example, CR_BAL
          // 300.00 and RVA_BAL 500.00 give a cap of 300.00.
          if(((RecordSet) data.value).getRecord(0).getField("BAL_DIR").getString().equals("D")){
            maxBloVal = rvaBal;
          } else {
            if (crBal.compareTo(rvaBal) < 0) {
              maxBloVal = crBal;
            } else {
              maxBloVal = rvaBal;
            }
          }
          ((Object[]) result.value)[2] = maxBloVal;

          // data gets a new record set, so the item list fills its own set while slot 0 keeps the
          // account records.
          data.value = new TransientRecordSet();
          if (!(new RMIProxy(Consumer.getDefaultConsumer().
                                                getSession())).newStub(
              AccountReceivable.class).listByCa(ownerId, caId, false,
                                                 data,
                                                 message)) {
            throw new RemoteException( (String) message.value);
          }

          ((Object[]) result.value)[1] = (RecordSet) data.value;

          // The array now holds the account set, the item set and the cap, in the slot order the
          // hook reads.
          return result.value;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook is cleared first because this worker is shared, and later actions install
          // their own hooks.
          wireWorker.setHook(null);

          // A null result leaves every data set untouched, so stale data stays shown; only the
          // button states are updated.
          if (result != null) {
            // All four sets are emptied before loading, so rows from a previously shown account
            // never mix with the new ones.
            caInfoDataSet.empty();
            arvDataSet.empty();
            arvBloDataSet.empty();
            // Pending lines are discarded on refresh, so anything unsaved is lost. Save relies on
            // this, because it refreshes after a successful call.
            bloDataSet.empty();

            // Loading the account set leaves its row current, and the two setBigDecimal calls
            // below write to that row.
            DataSetHelper.loadFromRecordSet(caInfoDataSet, (RecordSet) ((Object[]) result)[0]);
            DataSetHelper.loadFromRecordSet(arvDataSet, (RecordSet) ((Object[]) result)[1]);

            // MAX_BLO_VAL has no model, so this is the only place it gets a value.
            caInfoDataSet.setBigDecimal("MAX_BLO_VAL", ((BigDecimal)((Object[])result)[2]));

            // BLO_VAL on the account row is the running total of pending balance-out amounts for
            // this session. It starts at zero, and mergeChanges(false) makes the loaded values the
            // baseline that Cancel returns to.
            caInfoDataSet.setBigDecimal("BLO_VAL", BigDecimal.ZERO);
            caInfoDataSet.mergeChanges(false);

            // Moving to the first item fires the navigation listener, which loads that item's
            // earlier balance-outs.
            arvDataSet.first();
          }

          // This runs for a null result as well, so the buttons match whatever rows the sets now
          // hold.
          updateButtonStates();
        }
      });

      wireWorker.start();
    }
  }

  /**
   * Turns remaining room into pending lines for the selected items. The account cap and each
   * item's open amount both limit the amount taken.
   */
  private class BloAction extends AbstractAction {
    BloAction() {
      super(DataModel.getDefault().getCaption("BALANCE_OUT"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BALANCE_OUT"));
    }

    public void actionPerformed(ActionEvent e) {
      if (arvDataSet.rowCount() < 0) {
        return;
      }

      // With no row selected there is nothing to act on.
      if (arvTable.getSelectedRow() < 0) {
        return;
      }
      // The cap is read once, because nothing in this loop changes it. The account total is read
      // again on every pass.
      BigDecimal maxBloVal = caInfoDataSet.getBigDecimal("MAX_BLO_VAL");
      BigDecimal rvaVal = BigDecimal.ZERO;
      BigDecimal bloVal = BigDecimal.ZERO;
      BigDecimal caBloVal = BigDecimal.ZERO;

      // pickRow carries only the five key columns, and it is refilled and reused as the locate key
      // for each item.
      DataRow pickRow = new DataRow(bloDataSet, new String[] {
                                    "UNIT_ID", "CA_ID", "SRC_DOC_TYPE", "SRC_DOC_UNIT_ID", "SRC_DOC_NUM"});

      // The selected indexes are copied before the loop, because goToRow moves the cursor and
      // disturbs the live selection.
      int[] selRows = arvTable.getSelectedRows();


      // Selected rows are visited in selection order, and each one takes as much as fits in the
      // remaining room. For example, with a cap of 100.00, nothing pending yet, and items whose
      // RVA_VAL minus BLO_VAL are 60.00 and 70.00, the first item gets 60.00 and the second gets
      // 40.00. Once no room is left, the loop stops.
      for (int selRow : selRows) {
        arvDataSet.goToRow(selRow);
        rvaVal = arvDataSet.getBigDecimal("RVA_VAL");
        bloVal = arvDataSet.getBigDecimal("BLO_VAL");
        // The account total is re-read each pass because the previous pass raised it.
        caBloVal = caInfoDataSet.getBigDecimal("BLO_VAL");
        BigDecimal blo = maxBloVal;

        // Room is the cap minus the pending total. For example, a cap of 100.00 with 100.00
        // pending leaves 0.00, which stops the loop for every remaining selection.
        blo = blo.subtract(caBloVal);
        if(blo.compareTo(new BigDecimal("0.00"))<=0){
          break;
        }


        // An item never receives more than its own open amount, RVA_VAL minus BLO_VAL.
        if(blo.compareTo(rvaVal.subtract(bloVal))>0){
          blo = rvaVal.subtract(bloVal);

        }

        // An item whose open amount is zero adds nothing, and the loop goes on to the next
        // selected row.
        if(blo.compareTo(new BigDecimal("0.00"))!=0){
          // The key columns are copied from the current item so locate can find a line that
          // already exists for it.
          pickRow.setBigDecimal("UNIT_ID", arvDataSet.getBigDecimal("UNIT_ID"));
          pickRow.setBigDecimal("CA_ID", arvDataSet.getBigDecimal("CA_ID"));

          pickRow.setString("SRC_DOC_TYPE", arvDataSet.getString("SRC_DOC_TYPE"));
          pickRow.setBigDecimal("SRC_DOC_UNIT_ID", arvDataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
          pickRow.setString("SRC_DOC_NUM", arvDataSet.getString("SRC_DOC_NUM"));

          // A line is matched on the five key columns, UNIT_ID, CA_ID, SRC_DOC_TYPE,
          // SRC_DOC_UNIT_ID and SRC_DOC_NUM. A matching line is increased, so each item keeps a
          // single pending line.
          if (bloDataSet.locate(pickRow, 32)) {
            bloDataSet.setBigDecimal("BLO_VAL", bloDataSet.getBigDecimal("BLO_VAL").add(blo));
          } else {
            // No line exists for this item yet, so a new row is added and given the item's key and
            // the whole amount.
            bloDataSet.insertRow(false);

            // The key columns are copied from the item so that later lookups from either side, by
            // delete or the listeners, find the pair.
            bloDataSet.setBigDecimal("UNIT_ID",
                                     arvDataSet.getBigDecimal("UNIT_ID"));
            bloDataSet.setBigDecimal("CA_ID",
                                     arvDataSet.getBigDecimal("CA_ID"));

            bloDataSet.setString("SRC_DOC_TYPE",
                                 arvDataSet.getString("SRC_DOC_TYPE"));
            bloDataSet.setBigDecimal("SRC_DOC_UNIT_ID",
                                     arvDataSet.getBigDecimal(
                "SRC_DOC_UNIT_ID"));
            bloDataSet.setString("SRC_DOC_NUM",
                                 arvDataSet.getString("SRC_DOC_NUM"));

            bloDataSet.setBigDecimal("BLO_VAL", blo);

          }
          // Account total and item BLO_VAL rise by the same amount. With a cap of 100.00 and a
          // first item taking 60.00, the next pass sees 60.00 pending and 40.00 of room.
          caInfoDataSet.setBigDecimal("BLO_VAL", caBloVal.add(blo));
          arvDataSet.setBigDecimal("BLO_VAL", bloVal.add(blo));
        }
      }

      // Moving through rows with goToRow changes the table selection, so the original selection is
      // restored afterwards. That lets a repeated click act on the same rows.
      Arrays.sort(selRows);
      for (int selRow : selRows) {
        arvTable.addRowSelectionInterval(selRow, selRow);
      }

      updateButtonStates();
    }
  }

  /**
   * Reverses the pending amount of each selected item, so the item returns to no pending
   * balance-out.
   */
  private class UnbloAction extends AbstractAction {
    UnbloAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
        "REVERSE_ACTION"), DataModel.getDefault().getCaption("BALANCE_OUT")), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(
          getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(
        DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.
        getDefault().getCaption("BALANCE_OUT")));
    }

    public void actionPerformed(ActionEvent e) {
      if (arvDataSet.rowCount() < 0) {
        return;
      }

      if (arvTable.getSelectedRow() < 0) {
        return;
      }

      BigDecimal bloVal = BigDecimal.ZERO;
      BigDecimal caBloVal = BigDecimal.ZERO;
      DataRow pickRow = new DataRow(bloDataSet, new String[] {
                                    "UNIT_ID", "CA_ID", "SRC_DOC_TYPE", "SRC_DOC_UNIT_ID", "SRC_DOC_NUM"});

      // The indexes are copied before goToRow moves the cursor, for the same reason as in
      // balance-out.
      int[] selRows = arvTable.getSelectedRows();
      for (int selRow : selRows) {
        arvDataSet.goToRow(selRow);
        bloVal = arvDataSet.getBigDecimal("BLO_VAL");
        caBloVal = caInfoDataSet.getBigDecimal("BLO_VAL");

        // Items with nothing pending are skipped. Otherwise the item's whole BLO_VAL is reversed.
        // If the item has no pending line, a new line holding the negative amount is added.
        if (bloVal.compareTo(new BigDecimal("0.00")) != 0) {

          pickRow.setBigDecimal("UNIT_ID", arvDataSet.getBigDecimal("UNIT_ID"));
          pickRow.setBigDecimal("CA_ID", arvDataSet.getBigDecimal("CA_ID"));
          pickRow.setString("SRC_DOC_TYPE", arvDataSet.getString("SRC_DOC_TYPE"));
          pickRow.setBigDecimal("SRC_DOC_UNIT_ID", arvDataSet.getBigDecimal(
              "SRC_DOC_UNIT_ID"));
          pickRow.setString("SRC_DOC_NUM", arvDataSet.getString("SRC_DOC_NUM"));

          if (bloDataSet.locate(pickRow, 32)) {
            // The line loses the item's whole pending amount. A line holding exactly that amount
            // drops to zero, and it stays in the table, because only delete removes lines.
            bloDataSet.setBigDecimal("BLO_VAL", bloDataSet.getBigDecimal(
                "BLO_VAL").subtract(bloVal));
          } else {
            bloDataSet.insertRow(false);
            bloDataSet.setBigDecimal("UNIT_ID",
                                     arvDataSet.getBigDecimal("UNIT_ID"));
            bloDataSet.setBigDecimal("CA_ID",
                                     arvDataSet.getBigDecimal("CA_ID"));
            bloDataSet.setString("SRC_DOC_TYPE",
                                 arvDataSet.getString("SRC_DOC_TYPE"));
            bloDataSet.setBigDecimal("SRC_DOC_UNIT_ID",
                                     arvDataSet.getBigDecimal(
                "SRC_DOC_UNIT_ID"));
            bloDataSet.setString("SRC_DOC_NUM",
                                 arvDataSet.getString("SRC_DOC_NUM"));
            bloDataSet.setBigDecimal("BLO_VAL",
                                     BigDecimal.ZERO.subtract(bloVal));

          }

          // The account total drops by the item's pending amount. For example, a total of 100.00
          // and an item at 40.00 leave a total of 60.00.
          caInfoDataSet.setBigDecimal("BLO_VAL",
                                      caBloVal.add(bloVal.negate()));
          // This always sets the item's BLO_VAL to zero.
          arvDataSet.setBigDecimal("BLO_VAL", bloVal.add(bloVal.negate()));
        }

      }

      Arrays.sort(selRows);
      for (int selRow : selRows) {
        arvTable.addRowSelectionInterval(selRow, selRow);
      }

      updateButtonStates();
    }
  }

  /**
   * Removes the selected pending lines and takes each line's amount back out of its item and the
   * account total.
   */
  private class BloDeleteAction extends AbstractAction {
    BloDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(
          getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // The guards stop the handler when the lines table has no selection.
      if (bloDataSet.rowCount() < 0) {
        return;
      }

      if (bloTable.getSelectedRow() < 0) {
        return;
      }

      // Here pickRow keys into arvDataSet, the reverse direction of the balance-out actions, so a
      // line finds the item it came from.
      DataRow pickRow = new DataRow(arvDataSet, new String[] {
                                    "UNIT_ID", "CA_ID", "SRC_DOC_TYPE", "SRC_DOC_UNIT_ID", "SRC_DOC_NUM"});
      int[] selRows = bloTable.getSelectedRows();
      // Internal row ids are collected before any deletion, because deleting rows shifts the
      // visible row indexes that the selection refers to.
      long[] rowIds = new long[selRows.length];
      for (int i = 0; i < selRows.length; i++) {
        bloDataSet.goToRow(selRows[i]);
        rowIds[i] = bloDataSet.getInternalRow();
      }
      for (long rowId : rowIds) {
        // Each stored id is visited after the earlier deletions, and it still points at the
        // intended line.
        bloDataSet.goToInternalRow(rowId);

        pickRow.setBigDecimal("UNIT_ID", bloDataSet.getBigDecimal("UNIT_ID"));
        pickRow.setBigDecimal("CA_ID", bloDataSet.getBigDecimal("CA_ID"));
        pickRow.setString("SRC_DOC_TYPE", bloDataSet.getString("SRC_DOC_TYPE"));
        pickRow.setBigDecimal("SRC_DOC_UNIT_ID",
                              bloDataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
        pickRow.setString("SRC_DOC_NUM", bloDataSet.getString("SRC_DOC_NUM"));

        // Both the item's BLO_VAL and the account total are reduced by the line's amount before
        // the line is deleted, so the running totals stay consistent. If no matching item is
        // found, only the account total changes.
        if (arvDataSet.locate(pickRow, 32)) {
          // The item drops by the line's amount. For example, an item at 40.00 with a 40.00 line
          // goes back to 0.00, and an account total of 100.00 becomes 60.00.
          arvDataSet.setBigDecimal("BLO_VAL", arvDataSet.getBigDecimal(
              "BLO_VAL").subtract(bloDataSet.getBigDecimal("BLO_VAL")));
        }

        caInfoDataSet.setBigDecimal("BLO_VAL",
                                    caInfoDataSet.getBigDecimal("BLO_VAL").
                                    subtract(bloDataSet.getBigDecimal("BLO_VAL")));
        // The row is deleted last, after its BLO_VAL has been read for both subtractions above.
        bloDataSet.deleteRow();
      }

      updateButtonStates();
    }
  }

  /**
   * Empties the pending lines and rolls back their effect on every item and on the account total.
   */
  private class BloClearAction extends AbstractAction {
    BloClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(
          getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Clear selects every pending line and delegates to delete, so all lines are removed through
      // the same bookkeeping.
      bloTable.selectAll();
      bloDeleteAction.actionPerformed(new ActionEvent(bloDeleteAction, 0, (String)bloDeleteAction.getValue(Action.ACTION_COMMAND_KEY)));
    }
  }

  /**
   * Sends all pending lines to the server in one call, then refreshes so the balances shown come
   * from the server.
   */
  private class SaveAction extends AbstractAction {
    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/save.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
    }

    public void actionPerformed(ActionEvent e) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder data = new VariantHolder();
          VariantHolder message = new VariantHolder();
          data.value = new Object[] {
            new TransientRecordSet(), new TransientRecordSet(), new Object()
          };

          // OWNER_ID scopes the balanceOut call, as it does for the refresh calls.
          BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
            getEnv("OWNER_ID");

          // Posting first means a line still being edited goes through the edit listener's checks
          // and is included in the delta.
          bloDataSet.post();

          // The stub is created from the current session of the default consumer, like the other
          // remote calls here.
          AccountReceivableBlo accountReceivableBlo = (new
            RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
            AccountReceivableBlo.class));

          RecordSet d = new TransientRecordSet();
          // The record format is built from bloDataSet's own columns, and d is rebuilt on that
          // format, so it matches the lines column for column.
          RecordFormat rf = new RecordFormat("@");
          DataSetHelper.saveMetaToRecordFormat(bloDataSet, rf);
          d = new RecordSet(rf);
          DeltaRecordSet dr = new DeltaRecordSet();
          // The lines are converted to a delta record set, and the loop below copies that delta's
          // new-record side into d.
          DataSetHelper.saveToDeltaRecordSet(bloDataSet, dr,
                                             false, false);

          // Each record in the delta's new-record side is copied into a plain record set built
          // from bloDataSet's metadata, which is the form balanceOut receives.
          for (int i = 0; i < dr.recordCount(); i++) {
            Record row = d.append();
            row.copyFrom(dr.getNewRecord(i), null);
            row.post();
          }

          // balanceOut receives the owner, the account's CA_ID from caInfoDataSet and the copied
          // lines. A false return raises its message as a RemoteException.
          if (!(accountReceivableBlo).balanceOut(ownerId, caInfoDataSet.getBigDecimal("CA_ID"), null, d, message)) {
            throw new RemoteException( (String) message.value);
          }

          // The result is not read by the hook. Only the refresh it triggers matters.
          return null;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);

          // The refresh runs after the hook, even when the result is null, and it reloads balances
          // and clears the pending lines.
          refreshAction.actionPerformed(new ActionEvent(refreshAction, 0, (String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
        }
      });

      wireWorker.start();
    }
  }

  /**
   * Throws away every local change since the last merge: typed line edits, pending lines and the
   * moved totals.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/cancel.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent e) {
      // Cancel discards any open edit and then resets each data set to its last merged state,
      // which undoes all pending balance-out work since the last load.
      caInfoDataSet.cancel();
      caInfoDataSet.reset();

      arvDataSet.cancel();
      arvDataSet.reset();

      bloDataSet.cancel();
      bloDataSet.reset();

      // Enabled states are recomputed from the row counts the reset left behind.
      updateButtonStates();
    }
  }

  /**
   * Closes the frame through the internal frame's normal close handling.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/close.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Because the default close operation is DO_NOTHING_ON_CLOSE, the closing listener is what
      // interrupts the worker and disposes the frame.
      doDefaultCloseAction();
    }
  }

  /**
   * Reacts to the include box. A new filter pass shows or hides closed items, and moving to the
   * first row then fires the navigation listener for the new first item.
   */
  private class UsableRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      arvDataSet.refilter();

      arvDataSet.first();
    }
  }

  /**
   * Re-checks limits when a pending line's row is posted with a changed BLO_VAL. The column
   * listener below has already moved the item and account totals by the change, so nothing is
   * moved here.
   */
  private class BloDataSetEditListener extends EditAdapter {

    public void updating(DataSet dataSet, ReadWriteRow row,
                         ReadRow changedTo) throws Exception {
      // A null amount at post time is reported as a required-field error on the lines table, as
      // the column listener does for typed values.
      if (row.isNull("BLO_VAL")) {
        throw new ColumnRequiredException(bloDataSet.getColumn("BLO_VAL"), bloTable);
      }

      // Both checks use the totals as they stand at post time, because the column listener has
      // already applied the change.
      BigDecimal maxBloVal = caInfoDataSet.getBigDecimal("MAX_BLO_VAL");
      BigDecimal caBloVal = caInfoDataSet.getBigDecimal("BLO_VAL");

      // Rejects a change that has pushed the account past its cap. For example, with a cap of
      // 100.00 and an account total of 80.00 that already holds the new value: 100 - 80 = 20,
      // which is accepted.
      if (maxBloVal.subtract(caBloVal).compareTo(new BigDecimal("0.00"))<0){
        throw new Exception(resourceBundle.getString("MSG_BLO_VALUE_EXCEEDS_LIMIT"));
      }

      // pickRow is keyed into arvDataSet with the line's five key columns to find the item the
      // line belongs to.
      DataRow pickRow = new DataRow(arvDataSet,new String[]{"UNIT_ID", "CA_ID",
                                    "SRC_DOC_TYPE", "SRC_DOC_UNIT_ID", "SRC_DOC_NUM"});

      pickRow.setBigDecimal("UNIT_ID", row.getBigDecimal("UNIT_ID"));
      pickRow.setBigDecimal("CA_ID", row.getBigDecimal("CA_ID"));
      pickRow.setString("SRC_DOC_TYPE", row.getString("SRC_DOC_TYPE"));
      pickRow.setBigDecimal("SRC_DOC_UNIT_ID", row.getBigDecimal("SRC_DOC_UNIT_ID"));
      pickRow.setString("SRC_DOC_NUM", row.getString("SRC_DOC_NUM"));

      // If no item matches the line's key, only the account check above applies.
      if (arvDataSet.locate(pickRow, 32)) {

        BigDecimal arvBloVal = arvDataSet.getBigDecimal("BLO_VAL");
        BigDecimal arvRvaVal = arvDataSet.getBigDecimal("RVA_VAL");

        // The item must not hold more pending than its RVA_VAL. For example, RVA_VAL 50.00 with
        // BLO_VAL 60.00 gives -10.00, which is rejected.
        if (arvRvaVal.subtract(arvBloVal).compareTo(new BigDecimal("0.00"))<0){
          throw new Exception(resourceBundle.getString("MSG_BLO_VALUE_EXCEEDS_LIMIT"));
        }
      }
    }

  }

  /**
   * Runs when a line's BLO_VAL is about to change. It checks the new value against the account cap
   * and the item's limit, then moves both running totals by the difference.
   */
  private class BloDataSetBloValColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Rejects a balance-out value that exceeds the account or item limit and
     * updates the balanced-out totals.
     */
    public void validate(DataSet set, Column column,
                         Variant value) throws Exception {
      // A null amount is rejected as a required-field error before any arithmetic is attempted.
      if (value.isNull()) {
        throw new ColumnRequiredException(bloDataSet.getColumn("BLO_VAL"), bloTable);
      }

      try{
        // During validate the row still holds the old value, and value carries the new one. The
        // arithmetic below relies on having both.
        BigDecimal bloVal = set.getBigDecimal("BLO_VAL");
        BigDecimal newBloVal = value.getBigDecimal();

        BigDecimal maxBloVal = caInfoDataSet.getBigDecimal("MAX_BLO_VAL");
        BigDecimal caBloVal = caInfoDataSet.getBigDecimal("BLO_VAL");

        // Room left on the account is cap minus total, with the line's current value given back
        // and the new value taken. A negative result means the new value is too large.
        if (maxBloVal.subtract(caBloVal).subtract(newBloVal).add(bloVal).compareTo(new BigDecimal("0.00"))<0){
          throw new Exception(resourceBundle.getString("MSG_BLO_VALUE_EXCEEDS_LIMIT"));
        }

        // pickRow is keyed into arvDataSet from the line's key columns, as in the edit listener.
        DataRow pickRow = new DataRow(arvDataSet,new String[]{"UNIT_ID", "CA_ID",
                                      "SRC_DOC_TYPE", "SRC_DOC_UNIT_ID", "SRC_DOC_NUM"});

        pickRow.setBigDecimal("UNIT_ID", set.getBigDecimal("UNIT_ID"));
        pickRow.setBigDecimal("CA_ID", set.getBigDecimal("CA_ID"));
        pickRow.setString("SRC_DOC_TYPE", set.getString("SRC_DOC_TYPE"));
        pickRow.setBigDecimal("SRC_DOC_UNIT_ID", set.getBigDecimal("SRC_DOC_UNIT_ID"));
        pickRow.setString("SRC_DOC_NUM", set.getString("SRC_DOC_NUM"));

        if (arvDataSet.locate(pickRow, 32)) {
          BigDecimal arvBloVal = arvDataSet.getBigDecimal("BLO_VAL");
          BigDecimal arvRvaVal = arvDataSet.getBigDecimal("RVA_VAL");

          // The item's own limit: RVA_VAL minus its BLO_VAL, with the old value given back and the
          // new value taken, must not drop below zero.
          if (arvRvaVal.subtract(arvBloVal).subtract(newBloVal).add(bloVal).compareTo(new BigDecimal("0.00"))<0){
            throw new Exception(resourceBundle.getString("MSG_BLO_VALUE_EXCEEDS_LIMIT"));
          }

          // The item moves by new minus old, so a line changed from 30.00 to 60.00 moves its item
          // from 30.00 to 60.00.
          arvDataSet.setBigDecimal("BLO_VAL", arvDataSet.getBigDecimal("BLO_VAL").
                                   add(newBloVal).subtract(bloVal));
        }
        // The account total moves by the same difference even when no item matched. A total of
        // 80.00 with a line changed from 30.00 to 50.00 becomes 100.00.
        caInfoDataSet.setBigDecimal("BLO_VAL", caBloVal.add(newBloVal).subtract(bloVal));

      } catch (Exception e) {
        // Any failure is rewrapped so the error is tied to the BLO_VAL column and shown on the
        // lines table.
        throw new DataAwareException(1004,
                                         e.getMessage(), column, bloTable);
      }

    }
  }

  /**
   * Decides which items the items table shows, based on the include box and each row's CLOSED
   * flag.
   */
  private class ArvDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow row, RowFilterResponse response) {
      // With the box checked every row passes, including closed items.
      if (includeDestroyedBox.isSelected()) {
        response.add();
        return;
      }

      // Closed items are hidden unless the include box is checked.
      if (BoolStr.getBoolean(row.getString("CLOSED"))) {
        response.ignore();
      } else {
        response.add();
      }
    }


  }

  /**
   * Opens the source document of a row on a double click in the balanced-out table or the pending
   * lines table.
   */
  private class SrcDocNumMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      StorageDataSet dataSet = null;
      // Single clicks are ignored, and a double click acts on the row under the data set's cursor.
      if (e.getClickCount() >= 2) {
        if (e.getSource() == balancedOutTable) {
          dataSet = (StorageDataSet) balancedOutTable.getDataSet();
        } else if (e.getSource() == bloTable) {
          dataSet = (StorageDataSet) bloTable.getDataSet();
        }

        // dataSet stays null for a double click on any other component. Only the two tables
        // register this listener.
        if (dataSet.getRowCount() <= 0) {
          return;
        }

        // A line without a source document number has nothing to open.
        if (dataSet.getString("SRC_DOC_NUM").trim().length() <= 0) {
          return;
        }

        String srcCaInfoDocId = null;
        BigDecimal billOfSelfUnitId = null;
        // The document is opened by its type, with a key made of the source unit id and the
        // document number.
        String srcDocType = dataSet.getString("SRC_DOC_TYPE");
        billOfSelfUnitId = dataSet.getBigDecimal("SRC_DOC_UNIT_ID");
        Object[] docKey = new Object[] {
          billOfSelfUnitId, dataSet.getString("SRC_DOC_NUM"),
        };

        DocHelper.showByKey(AccountReceivableBloFrame.this, srcDocType, docKey);
      }
    }
  }

  /**
   * Resolves the unit number typed into the search field and keeps CA_UNIT_ID in step with it.
   */
  private class OptionDataSetCaUnitNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant changedTo) {
      // Clearing the unit number clears both the number and the unit id. Otherwise the typed value
      // is resolved to a unit, the stored number is normalized to the unit's UNIT_NUM, and
      // CA_UNIT_ID is filled in.
      if (changedTo.getString().length() == 0) {
        changedTo.setNull(1);
        dataSet.setAssignedNull("CA_UNIT_ID");
        dataSet.setAssignedNull("CA_UNIT_NUM");
      } else {
        // The lookup is scoped to OWNER_ID and runs at once, inside the column validation.
        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
        VariantHolder data = new VariantHolder();
        data.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();

        try {
          // A false return, or any exception from the lookup, is rethrown as a data-aware error
          // tied to caUnitNumInfoField, and the new value is rejected.
          if (!SysUnitHelper.get(ownerId, changedTo.toString(), null, true,
                                 AccountReceivableBloFrame.this, data, message)) {
            throw new Exception( (String) message.value);
          }

          RecordSet d = (RecordSet) data.value;

          // Only the first returned unit is used. Its UNIT_NUM replaces the typed text, and its
          // UNIT_ID becomes CA_UNIT_ID.
          changedTo.setString(d.getRecord(0).getField("UNIT_NUM").getString());
          dataSet.setBigDecimal("CA_UNIT_ID",
                                d.getRecord(0).getField("UNIT_ID").getNumber());

        } catch (Exception e) {
          throw new DataAwareException(1004,
                                       e.getMessage(), column,
                                       caUnitNumInfoField);
        }
      }
    }
  }

  /**
   * Supplies the value when the user asks to pick a unit number, for example through the find
   * button bound to this column.
   */
  private class OptionDataSetCaUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet d = new TransientRecordSet();

      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

      // A null from the dialog means it was cancelled, so the column stays unchanged. Otherwise
      // the first chosen unit's number is returned, and it then passes through the change listener
      // above.
      if ( (d = SysOwnerUnitSelectDialog.select(AccountReceivableBloFrame.this,
          ownerId, null, null, false, true)) != null) {
        // The chosen number is returned as a Variant holding a string.
        Variant result = new Variant(16);
        result.setString(d.getRecord(0).getField("UNIT_NUM").getString());

        return result;
      } else {
        return null;
      }
    }
  }

  /**
   * Keeps the balanced-out tab showing the earlier balance-outs of whichever item the cursor is
   * on.
   */
  private class ArvDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent e) {

      // This is a synchronous remote call on every navigation. On failure the stack trace is
      // printed, and the previous contents of arvBloDataSet are kept.
      if(arvDataSet.isEmpty()){
        // An empty item list clears the tab, so it never shows another account's rows.
        arvBloDataSet.empty();
        return;
      }

      try {
        VariantHolder data = new VariantHolder();
        data.value = new TransientRecordSet();

        VariantHolder message = new VariantHolder();
        // listByItem receives the current item's five key columns, the same key the pending lines
        // use.
        if (!(new RMIProxy(Consumer.getDefaultConsumer().
                                                   getSession())).newStub(
            AccountReceivableBlo.class).listByItem(arvDataSet.getBigDecimal(
            "UNIT_ID"), arvDataSet.getBigDecimal("CA_ID"),
            arvDataSet.getString("SRC_DOC_TYPE"),
            arvDataSet.getBigDecimal("SRC_DOC_UNIT_ID"),
            arvDataSet.getString("SRC_DOC_NUM"), data,
            message)) {
          throw new RemoteException( (String) message.value);
        }

        arvBloDataSet.empty();
        DataSetHelper.loadFromRecordSet(arvBloDataSet,
                                        (RecordSet) data.value);
        // The cursor moves to the first earlier balance-out once the list is loaded.
        arvBloDataSet.first();
      } catch (RemoteException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Handles the frame's lifecycle: a one-time load on open, and cleanup on closing and closed.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent e) {
      // Initialization runs only once, even if the frame is opened again.
      if (!initPending) {
        return;
      }

      // The worker is attached to the desktop on the first open, before any action can start it.
      wireWorker.attachDesktop(AccountReceivableBloFrame.this.getTitle(),
                               3, southPanel,
                               new Component[] {
                               mainToolBar, mainPanel});

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // loadCodeSets and checkPermission both run in the worker, and their results reach the
          // hook through the returned array and the hasPermission field.
          Object codeSets = loadCodeSets();
          // Code sets are loaded before the permission check, so they are fetched even when access
          // is denied.
          checkPermission();

          return codeSets;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);

          // initPending is cleared even without permission, so a later open does not run the load
          // again.
          initPending = false;

          if (!hasPermission) {
            // Without permission this custom frame event is fired, and the code sets are never
            // applied.
            fireInternalFrameEvent(25550);

            return;
          }

          // Until the codes are applied the combo box has no entries, so refresh rejects the empty
          // account type.
          applyCodeSets(result);
          updateButtonStates();
        }
      });

      wireWorker.start();
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // Any running work is interrupted before the frame disposes itself. The default close
      // operation does nothing, so this is where the frame is disposed.
      wireWorker.interrupt();
      dispose();
    }

    public void internalFrameClosed(InternalFrameEvent e) {
      // The toolbars can be floated into their own windows, and those windows are disposed here so
      // they do not outlive the frame.
      for (JToolBar toolBar:new JToolBar[] {
           mainToolBar,arvToolBar,bloToolBar}) {
        Container ancestor = toolBar.getTopLevelAncestor();

        if (ancestor instanceof Window) {
          ( (Window) ancestor).dispose();
        }
      }
    }
  }

  /**
   * The Res bundle in this class's package provides the limit-exceeded message used by both
   * listeners.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
    AccountReceivableBloFrame.class.getPackage().getName() + ".Res");

  public AccountReceivableBloFrame() {
    // pack() below replaces the 800 by 400 size with the preferred size of the laid-out
    // components, while the origin stays at 0,0.
    this.setBounds(0, 0, 800, 400);

    try {
      // An exception while building is only printed, and construction goes on to pack.
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  private Object loadCodeSets() throws Exception {
    // Slots 2 and 3 are never filled. Code sets are read back by index in applyCodeSets.
    RecordSet[] codeSets = new RecordSet[5];
    // Each code table is fetched by name. Slot 4 carries the account types that feed both
    // caTypeDataSet and the combo box.
    codeSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    codeSets[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
    codeSets[4] = SysCodeHelper.getRecordSet("CA_TYPE");
    return codeSets;
  }

  /**
   * Loads the fetched code tables into their data sets, fills the account type combo, and limits
   * the unit number field. It runs in the open hook after the permission check passes.
   */
  private void applyCodeSets(Object codeSets) {
    RecordSet[] tCodeSets = (RecordSet[]) codeSets;
    DataSetHelper.loadFromRecordSet(booleanDataSet, tCodeSets[0]);
    DataSetHelper.loadFromRecordSet(docTypeDataSet, tCodeSets[1]);
    DataSetHelper.loadFromRecordSet(caTypeDataSet, tCodeSets[4]);

    Vector caTypeValue = new Vector();

    // The empty first entry means no account type is selected. Refresh refuses to run while it is
    // chosen.
    caTypeValue.add(new CodeValue("",""));

    // Each account type becomes a CodeValue of code and description, and refresh reads the code of
    // the selected entry.
    for (int i = 0; i < tCodeSets[4].recordCount(); i++) {

        caTypeValue.add(new CodeValue(tCodeSets[4].getRecord(i).getField("CODE").getString(),
                             tCodeSets[4].getRecord(i).getField("DESCRIPTION").getString()));

    }

    // A new DefaultComboBoxModel selects its first entry, which is the blank one.
    caTypeComboBox.setModel(new DefaultComboBoxModel(caTypeValue));

    // The unit number field is limited to the column's letter case and precision once the code
    // sets are loaded.
    caUnitNumField.setDocument(new DBPlainDocument(caDataSet.getColumn("CA_UNIT_NUM").getCharacterCase(), caDataSet.getColumn("CA_UNIT_NUM").getPrecision()));
  }

  private void checkPermission() throws Exception {
    VariantHolder message = new VariantHolder();
    // The check uses the ACCOUNT_RECEIVABLE_BLO key with Global.UNKNOWN_ID. Its result goes to
    // hasPermission, which the open hook reads.
    this.hasPermission = SysUserPaHelper.validate(null,
                                                  "ACCOUNT_RECEIVABLE_BLO",
                                                  Global.UNKNOWN_ID, message);
  }

  private void initComponents() throws Exception {
    // The data sets are built before any widget, because the widgets below bind to them through
    // setDataSet.
    booleanDataSet = new StorageDataSet();
    caTypeDataSet = new StorageDataSet();
    docTypeDataSet = new StorageDataSet();
    {
      arvDataSet = new StorageDataSet();

      // The filter hides closed items, and the navigation listener reloads arvBloDataSet each time
      // the item cursor moves.
      arvDataSet.addRowFilterListener(new ArvDataSetRowFilterListener());
      arvDataSet.addNavigationListener(new ArvDataSetNavigationListener());

      // Items are shown sorted by GEN_DATE, which is the order auto balance-out consumes them in
      // when all rows are selected.
      arvDataSet.setSort(new SortDescriptor("UIDX$",
          new String[] {"GEN_DATE"},
          new boolean[1], Locale.getDefault().toString(),
          1));

      // Hidden key columns are still loaded. locate, listByItem and the pending lines all depend
      // on them.
      Column col0 = new Column();
      col0.setVisible(0);
      col0.setModel("ARV.UNIT_ID");

      Column col1 = new Column();
      col1.setVisible(0);
      col1.setModel("ARV.CA_ID");

      Column col2 = new Column();
      col2.setVisible(0);
      col2.setModel("ARV.SRC_DOC_TYPE");

      Column col3 = new Column();
      // This display column gets its text by matching the row's SRC_DOC_TYPE to CODE in
      // docTypeDataSet and taking DESCRIPTION.
      col3.setPickList(new PickListDescriptor(
          docTypeDataSet,
          new String[] {"CODE"}, new String[] {
          "DESCRIPTION"},
          new String[] {
          "SRC_DOC_TYPE"}, "DESCRIPTION",true));
      col3.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

      Column col4 = new Column();
      col4.setVisible(0);
      col4.setModel("ARV.SRC_DOC_UNIT_ID");

      Column col5 = new Column();
      col5.setVisible(0);
      col5.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");

      Column col6 = new Column();
      col6.setVisible(0);
      col6.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

      Column col7 = new Column();
      col7.setModel("ARV.SRC_DOC_NUM");

      Column col8 = new Column();
      col8.setModel("ARV.GEN_DATE");

      Column col9 = new Column();
      col9.setModel("ARV.RVA_VAL");

      Column col10 = new Column();
      col10.setModel("ARV.BLO_VAL");

      Column col11 = new Column();
      col11.setVisible(0);
      col11.setModel("ARV.CLOSED");

      Column col12 = new Column();
      // Like the document type column, this shows the DESCRIPTION in booleanDataSet whose CODE
      // matches the row's CLOSED value.
      col12.setPickList(new PickListDescriptor(
          booleanDataSet,
          new String[] {"CODE"}, new String[] {
          "DESCRIPTION"},
          new String[] {
          "CLOSED"}, "DESCRIPTION",true));
      col12.setModel("SYS_CODE_DESC.CLOSED_DESC");

      // Items cannot be edited directly; BLO_VAL changes only through the balance-out actions and
      // the edit listeners.
      arvDataSet.setEditable(false);
      arvDataSet.setColumns(new Column[] {col0, col1, col2, col3, col4, col5, col6, col7, col8, col9, col10, col11, col12});

      arvDataSet.open();
    }
    {
      // Read-only history for the current item. Nothing here edits it, and the navigation listener
      // replaces its contents.
      arvBloDataSet = new StorageDataSet();
      arvBloDataSet.setEditable(false);

      Column col0 = new Column();
      col0.setVisible(0);
      col0.setModel("ARV_BLO.UNIT_ID");

      Column col1 = new Column();
      col1.setVisible(0);
      col1.setModel("ARV_BLO.CA_ID");

      Column col2 = new Column();
      col2.setVisible(0);
      col2.setModel("ARV_BLO.SRC_DOC_TYPE");

      Column col3 = new Column();
      col3.setPickList(new PickListDescriptor(
          docTypeDataSet,
          new String[] {"CODE"}, new String[] {
          "DESCRIPTION"},
          new String[] {
          "SRC_DOC_TYPE"}, "DESCRIPTION",true));
      col3.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

      Column col4 = new Column();
      col4.setVisible(0);
      col4.setModel("ARV_BLO.SRC_DOC_UNIT_ID");

      Column col5 = new Column();
      col5.setVisible(0);
      col5.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

      Column col6 = new Column();
      col6.setModel("ARV_BLO.SRC_DOC_NUM");

      Column col7 = new Column();
      col7.setModel("ARV_BLO.BLO_NUM");

      Column col8 = new Column();
      col8.setModel("ARV_BLO.BLO_DATE");

      Column col9 = new Column();
      col9.setModel("ARV_BLO.BLO_VAL");

      arvBloDataSet.setColumns(new Column[] {col0, col1, col2, col3, col4, col5, col6, col7, col8, col9});
      arvBloDataSet.open();
    }
    {
      bloDataSet = new StorageDataSet();

      // The edit listener re-checks limits when a line is posted, and the column listener on
      // BLO_VAL below handles each value change.
      bloDataSet.addEditListener(new BloDataSetEditListener());

      Column col0 = new Column();
      col0.setVisible(0);
      col0.setModel("ARV_BLO.UNIT_ID");

      Column col1 = new Column();
      col1.setVisible(0);
      col1.setModel("ARV_BLO.CA_ID");

      Column col2 = new Column();
      col2.setVisible(0);
      col2.setModel("ARV_BLO.SRC_DOC_TYPE");

      Column col3 = new Column();
      col3.setPickList(new PickListDescriptor(
          docTypeDataSet,
          new String[] {"CODE"}, new String[] {
          "DESCRIPTION"},
          new String[] {
          "SRC_DOC_TYPE"}, "DESCRIPTION",true));
      // Of the columns shown in the lines table, only BLO_VAL stays editable. The document type,
      // number and the hidden balance-out number and date are locked.
      col3.setEditable(false);
      col3.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

      Column col4 = new Column();
      col4.setVisible(0);
      col4.setModel("ARV_BLO.SRC_DOC_UNIT_ID");

      Column col5 = new Column();
      col5.setVisible(0);
      col5.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

      Column col6 = new Column();
      col6.setEditable(false);
      col6.setModel("ARV_BLO.SRC_DOC_NUM");

      Column col7 = new Column();
      col7.setEditable(false);
      col7.setVisible(0);
      col7.setModel("ARV_BLO.BLO_NUM");


      Column col8 = new Column();
      col8.setEditable(false);
      col8.setVisible(0);
      col8.setModel("ARV_BLO.BLO_DATE");

      Column col9 = new Column();
      // This listener keeps the item and account totals in step when a line's amount is typed in
      // or set.
      col9.addColumnChangeListener(new BloDataSetBloValColumnChangeListener());
      col9.setModel("ARV_BLO.BLO_VAL");

      bloDataSet.setColumns(new Column[] {col0, col1, col2, col3, col4, col5, col6, col7, col8, col9});
      bloDataSet.open();
    }
    {
      caDataSet = new StorageDataSet();

      Column col0 = new Column();
      col0.setModel("CA.CA_UNIT_ID");

      Column col1 = new Column();
      // The custom edit listener supplies a picked value, and the change listener then checks and
      // normalizes any value, whether typed or picked.
      col1.addColumnCustomEditListener(new
          OptionDataSetCaUnitNumColumnCustomEditListener());
      col1.addColumnChangeListener(new OptionDataSetCaUnitNumColumnChangeListener());
      col1.setModel("CA_UNIT.CA_UNIT_NUM");

      Column col2 = new Column();
      // CA_TYPE here is not read by refresh, which takes the type from the combo box.
      col2.setModel("CA.CA_TYPE");

      Column col3 = new Column();
      col3.setPickList(new PickListDescriptor(
          caTypeDataSet,
          new String[] {"CODE"}, new String[] {
          "DESCRIPTION"},
          new String[] {
          "CA_TYPE"}, "DESCRIPTION",true));
      col3.setModel("SYS_CODE_DESC.CA_TYPE_DESC");

      caDataSet.setColumns(new Column[] {col0, col1, col2, col3});
      caDataSet.open();

    }
    {
      caInfoDataSet = new StorageDataSet();

      Column col0 = new Column();
      col0.setModel("CA.CA_ID");

      Column col1 = new Column();
      col1.setModel("CA_UNIT.CA_UNIT_NUM");

      Column col2 = new Column();
      col2.setModel("CA_UNIT.CA_UNIT_NAME");

      Column col3 = new Column();
      col3.setModel("CA.CA_TYPE");

      Column col4 = new Column();
      col4.setPickList(new PickListDescriptor(
          caTypeDataSet,
          new String[] {"CODE"}, new String[] {
          "DESCRIPTION"},
          new String[] {
          "CA_TYPE"}, "DESCRIPTION",true));
      col4.setModel("SYS_CODE_DESC.CA_TYPE_DESC");

      Column col5 = new Column();
      col5.setModel("CA.RVA_BAL");

      Column col6 = new Column();
      col6.setModel("CA.DB_BAL");

      Column col7 = new Column();
      col7.setModel("CA.CR_BAL");

      // The cap is a local column with no model, filled only by refresh with scale 2 and precision
      // 12.
      Column col8 = new Column();
      col8.setScale(2);
      col8.setPrecision(12);
      col8.setDataType(10);
      col8.setColumnName("MAX_BLO_VAL");

      Column col9 = new Column();
      // The account row's BLO_VAL borrows the ARV.BLO_VAL model. Refresh sets it to zero, and from
      // then on it holds the running pending total.
      col9.setModel("ARV.BLO_VAL");

      caInfoDataSet.setColumns(new Column[] {col0, col1, col2, col3, col4,col5,col6,col7,col8,col9});
      caInfoDataSet.open();
    }

    this.getContentPane().setLayout(new BorderLayout());
    // The frame never closes itself. The closing handler of the internal frame listener disposes
    // it.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    // The title is also passed to the worker when it is attached on the first open.
    this.setTitle(DataModel.getDefault().getCaption("ARV_BLO"));

    mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(mainToolBar, BorderLayout.NORTH);

    closeButton = new JButton();
    // The buttons take everything from their actions except the text, which is cleared so only
    // icon and tooltip show.
    closeButton.setAction(closeAction);
    closeButton.setText("");
    mainToolBar.add(closeButton);

    mainToolBar.addSeparator();

    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    mainToolBar.add(refreshButton);

    mainToolBar.addSeparator();

    saveButton = new JButton();
    saveButton.setAction(saveAction);
    saveButton.setText("");
    mainToolBar.add(saveButton);

    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    cancelButton.setText("");
    mainToolBar.add(cancelButton);

    mainToolBar.addSeparator();

    mainPanel = new JPanel();
    GridBagLayout mainPanelLayout = new GridBagLayout();
    mainPanel.setLayout(mainPanelLayout);
    this.getContentPane().add(mainPanel);

    searchPanel = new JPanel();
    mainPanel.add(searchPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    GridBagLayout searchPanelLayout = new GridBagLayout();
    // The fixed 5-pixel columns 0, 3 and 7 space the label and field pairs in columns 1-2 and 4-5.
    // The filler in column 6 has weight 1 and takes the extra width.
    searchPanelLayout.rowHeights = new int[] {5, 5};
    searchPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 5};
    searchPanel.setLayout(searchPanelLayout);
    searchPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SEARCH_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION));
    unitNumLabel = new JLabel();
    unitNumLabel.setForeground(SystemColor.activeCaption);
    searchPanel.add(unitNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    unitNumLabel.setText(DataModel.getDefault().getLabel("CA_UNIT.CA_UNIT_NUM"));

    unitNumPanel = new JPanel();
    BorderLayout unitNumPanelLayout = new BorderLayout();
    unitNumPanel.setLayout(unitNumPanelLayout);
    searchPanel.add(unitNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    caUnitNumField = new JdbTextField();
    caUnitNumField.setColumns(10);

    caUnitNumField.setDataSet(this.caDataSet);
    caUnitNumField.setColumnName("CA_UNIT_NUM");
    unitNumPanel.add(caUnitNumField);

    findButton = new JdbButton();
    findButton.setDataSet(this.caDataSet);
    // The find button is bound to the same CA_UNIT_NUM column that has the custom edit listener.
    findButton.setColumnName("CA_UNIT_NUM");
    findButton.setMargin(new Insets(0,0,0,0));

    findButton.setIcon(new ImageIcon(AccountReceivableBloFrame.class.getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/find.png")));

    unitNumPanel.add(findButton, BorderLayout.EAST);

    caTypeLabel = new JLabel();
    caTypeLabel.setForeground(SystemColor.activeCaption);
    caTypeLabel.setText(DataModel.getDefault().getLabel("CA.CA_TYPE"));
    searchPanel.add(caTypeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    caTypeComboBox = new JComboBox();
    // A prototype of eight 'A' characters fixes the combo's preferred width, whatever the length
    // of the type descriptions.
    caTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    searchPanel.add(caTypeComboBox, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    searchFillerPanel = new JPanel();
    searchPanel.add(searchFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    infoPanel = new JPanel();
    mainPanel.add(infoPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    GridBagLayout infoPanelLayout = new GridBagLayout();
    infoPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    // The zero-width columns hold three label and field pairs per row, and the 5-pixel columns
    // between them give spacing.
    infoPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    infoPanel.setLayout(infoPanelLayout);
    infoPanel.setBorder(new TitledBorder(null,
                                         MessageFormat.format(DataModel.
        getDefault().getCaption("INFO_OF"),
                                                              DataModel.
        getDefault().getCaption("CA")),
                                         TitledBorder.DEFAULT_JUSTIFICATION,
                                         TitledBorder.DEFAULT_POSITION));

    caUnitNumInfoLabel = new JLabel();
    caUnitNumInfoLabel.setText(DataModel.getDefault().getLabel(
        "CA_UNIT.CA_UNIT_NUM"));
    infoPanel.add(caUnitNumInfoLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    caUnitNumInfoField = new JdbTextField();
    // All the info fields are read-only views of caInfoDataSet's current row, so they change only
    // when refresh or an action updates that row.
    caUnitNumInfoField.setEditable(false);
    caUnitNumInfoField.setDataSet(this.caInfoDataSet);
    caUnitNumInfoField.setColumnName("CA_UNIT_NUM");
    caUnitNumInfoField.setColumns(10);
    infoPanel.add(caUnitNumInfoField, new GridBagConstraints(2, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    unitNameLabel = new JLabel();
    unitNameLabel.setText(DataModel.getDefault().getLabel("CA_UNIT.CA_UNIT_NAME"));
    infoPanel.add(unitNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    unitNameField = new JdbTextField();
    unitNameField.setEditable(false);
    unitNameField.setDataSet(this.caInfoDataSet);
    unitNameField.setColumnName("CA_UNIT_NAME");
    unitNameField.setColumns(10);
    infoPanel.add(unitNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    caTypeInfoLabel = new JLabel();
    caTypeInfoLabel.setText(DataModel.getDefault().getLabel("CA.CA_TYPE"));
    infoPanel.add(caTypeInfoLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    caTypeDescField = new JdbTextField();
    caTypeDescField.setEditable(false);
    caTypeDescField.setDataSet(this.caInfoDataSet);
    caTypeDescField.setColumnName("CA_TYPE_DESC");
    caTypeDescField.setColumns(10);
    infoPanel.add(caTypeDescField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    rvaBalLabel = new JLabel();
    rvaBalLabel.setText(DataModel.getDefault().getLabel("CA.RVA_BAL"));
    infoPanel.add(rvaBalLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    rvaBalField = new JdbTextField();
    rvaBalField.setEditable(false);
    rvaBalField.setDataSet(this.caInfoDataSet);
    rvaBalField.setColumnName("RVA_BAL");
    rvaBalField.setColumns(10);
    infoPanel.add(rvaBalField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    dbBalLabel = new JLabel();
    dbBalLabel.setText(DataModel.getDefault().getLabel("CA.DB_BAL"));
    infoPanel.add(dbBalLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    dbBalField = new JdbTextField();
    dbBalField.setEditable(false);
    dbBalField.setDataSet(this.caInfoDataSet);
    dbBalField.setColumnName("DB_BAL");
    dbBalField.setColumns(10);
    infoPanel.add(dbBalField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    crBalLabel = new JLabel();
    crBalLabel.setText(DataModel.getDefault().getLabel("CA.CR_BAL"));
    infoPanel.add(crBalLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    crBalField = new JdbTextField();
    crBalField.setEditable(false);

    crBalField.setDataSet(this.caInfoDataSet);
    crBalField.setColumnName("CR_BAL");
    crBalField.setColumns(10);
    infoPanel.add(crBalField, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    maxBloValLabel = new JLabel();
    maxBloValLabel.setText(DataModel.getDefault().getLabel("ARV.MAX_BLO_VAL"));
    infoPanel.add(maxBloValLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    maxBloValField = new JdbTextField();
    maxBloValField.setEditable(false);
    maxBloValField.setDataSet(this.caInfoDataSet);
    // Shows the cap that refresh derived from the account's balance direction and balances.
    maxBloValField.setColumnName("MAX_BLO_VAL");
    maxBloValField.setColumns(10);
    infoPanel.add(maxBloValField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    bloValLabel = new JLabel();
    bloValLabel.setText(DataModel.getDefault().getLabel("ARV_BLO.BLO_VAL"));
    infoPanel.add(bloValLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    bloValField = new JdbTextField();
    bloValField.setEditable(false);
    bloValField.setDataSet(this.caInfoDataSet);
    // Shows the running pending total that every action and listener moves.
    bloValField.setColumnName("BLO_VAL");
    bloValField.setColumns(10);
    infoPanel.add(bloValField, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    splitPane = new JSplitPane();
    splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    // The split pane takes all remaining space. Its top holds the items and balanced-out tabs, and
    // its bottom holds the pending lines.
    mainPanel.add(splitPane, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    tabbedPane = new JTabbedPane();
    splitPane.setTopComponent(tabbedPane);

    {
      arvPanel = new JPanel();
      BorderLayout arvPanelLayout = new BorderLayout();
      arvPanel.setLayout(arvPanelLayout);
      tabbedPane.addTab(DataModel.getDefault().getCaption("ARV"),
                        null, arvPanel,
                        null);

      arvToolBar = new JToolBar(MessageFormat.format(DataModel.
          getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("ARV")));
      arvPanel.add(arvToolBar, BorderLayout.NORTH);

      bloButton = new JButton();
      bloButton.setAction(bloAction);
      bloButton.setText("");
      arvToolBar.add(bloButton);

      unbloButton = new JButton();
      unbloButton.setAction(unbloAction);
      unbloButton.setText("");
      arvToolBar.add(unbloButton);

      autoBloButton = new JButton();
      autoBloButton.setAction(autoBloAction);
      autoBloButton.setText("");
      arvToolBar.add(autoBloButton);

      arvToolBar.addSeparator();
      
      includeDestroyedBox = new JCheckBox();
      // The caption is the INCLUDE_OBJECT pattern formatted with the DESTROYED caption. The row
      // filter reads the box's state on every refilter.
      includeDestroyedBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("INCLUDE_OBJECT"),DataModel.getDefault().getCaption("DESTROYED")));
      includeDestroyedBox.addItemListener(new UsableRadioItemListener());
      arvToolBar.add(includeDestroyedBox);
      

      arvScrollPane = new TableScrollPane();
      arvPanel.add(arvScrollPane);

      arvTable = new JdbTable();
      arvTable.setName("arvTable");

      // Row indexes selected in this table are passed to goToRow, so they must line up with
      // arvDataSet's visible rows.
      arvTable.setDataSet(this.arvDataSet);
      arvScrollPane.setViewportView(arvTable);

      // The preferred size is derived from the row height. With a 16-pixel row height the pane
      // asks for 160 by 80 pixels.
      arvScrollPane.setPreferredSize(new Dimension(arvTable.getRowHeight() * 10, arvTable.getRowHeight() * 5));
    }
    {
      balancedOutPanel = new JPanel();
      BorderLayout balancedOutPanelLayout = new BorderLayout();
      balancedOutPanel.setLayout(balancedOutPanelLayout);
      tabbedPane.addTab(DataModel.getDefault().getCaption("BALANCED_OUT"),
                        null, balancedOutPanel,
                        null);

      balancedOutScrollPane = new TableScrollPane();
      balancedOutPanel.add(balancedOutScrollPane);

      balancedOutTable = new JdbTable();
      balancedOutTable.setName("arvBloTable");

      balancedOutTable.setDataSet(this.arvBloDataSet);
      // A double click here opens the source document of an earlier balance-out.
      balancedOutTable.addMouseListener(new SrcDocNumMouseListener());
      balancedOutScrollPane.setViewportView(balancedOutTable);
      balancedOutScrollPane.setPreferredSize(new Dimension(balancedOutTable.getRowHeight() * 10, balancedOutTable.getRowHeight() * 5));
    }
    {
      bloPanel = new JPanel();
      splitPane.setBottomComponent(bloPanel);
      bloPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("BALANCE_OUT"), TitledBorder.DEFAULT_JUSTIFICATION,
          TitledBorder.DEFAULT_POSITION));
      bloPanel.setLayout(new BorderLayout());

      bloToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),DataModel.getDefault().getCaption("BALANCE_OUT")));
      bloPanel.add(bloToolBar, BorderLayout.NORTH);

      bloDeleteButton = new JButton();
      bloDeleteButton.setAction(bloDeleteAction);
      bloDeleteButton.setText("");
      bloToolBar.add(bloDeleteButton);

      bloClearButton = new JButton();
      bloClearButton.setAction(bloClearAction);
      bloClearButton.setText("");
      bloToolBar.add(bloClearButton);

      bloScrollPane = new TableScrollPane();
      bloPanel.add(bloScrollPane);

      bloTable = new JdbTable();
      bloTable.setName("bloTable");

      bloTable.setDataSet(this.bloDataSet);
      // A double click on a pending line opens its source document, through the same listener as
      // the balanced-out table.
      bloTable.addMouseListener(new SrcDocNumMouseListener());
      bloScrollPane.setViewportView(bloTable);
      bloScrollPane.setPreferredSize(new Dimension(bloTable.getRowHeight() * 10, bloTable.getRowHeight() * 5));
    }

    // Empty panel at the bottom of the frame, passed to the worker in the open handler.
    southPanel = new JPanel();
    BorderLayout southPanelLayout = new BorderLayout();
    southPanel.setLayout(southPanelLayout);
    this.getContentPane().add(southPanel, BorderLayout.SOUTH);
  }

  /**
   * Update button states.
   */
  private void updateButtonStates() {

    // Save and cancel are enabled only while there are pending lines. The three item actions are
    // enabled only while there are items to act on.
    saveAction.setEnabled(bloDataSet.rowCount()>0);
    // Cancel follows save, so both are available exactly when pending lines exist.
    cancelAction.setEnabled(saveAction.isEnabled());
    
    bloAction.setEnabled(arvDataSet.rowCount()>0);
    unbloAction.setEnabled(bloAction.isEnabled());
    autoBloAction.setEnabled(bloAction.isEnabled());
    bloDeleteAction.setEnabled(bloDataSet.rowCount()>0);
    bloClearAction.setEnabled(bloDeleteAction.isEnabled());
  }
}
