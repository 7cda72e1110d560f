package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnChangeListener;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocNumberInputDialog;
import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.config.client.TroubleTypeFrame;
import com.jalratro.crosslink.retail.config.intf.TroubleType;
import com.jalratro.crosslink.retail.counter.client.RetailBillFrame;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.repair.intf.RepairOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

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
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class RepairOrderRegisterFrame extends FunctionFrame
{

    //=========================================================//

    private RepairOrderRegisterFrame.CloseAction
        closeAction = new RepairOrderRegisterFrame.CloseAction();
    /**
     * The actions are created by field initializers, which run before the constructor body, so
     * they already exist when buildComponents binds them to the tool bar buttons and the print
     * check box. This one drives a full registration: the warehouse check, the optional
     * advance-payment settlement, the background save and the optional print of the saved order.
     */
    private RepairOrderRegisterFrame.AcceptAction
        acceptAction = new RepairOrderRegisterFrame.AcceptAction();
    /**
     * Reprints an existing order chosen by number; it does nothing while the shared worker is busy
     * with another job.
     */
    private RepairOrderRegisterFrame.PrintAction
        printAction = new RepairOrderRegisterFrame.PrintAction();
    /**
     * Bound to printCheckBox; a click on the box keeps the state the box already toggled, while
     * any other source flips it.
     */
    private RepairOrderRegisterFrame.PrintSwitchAction
        printSwitchAction = new RepairOrderRegisterFrame.PrintSwitchAction();

    /**
     * Besides holding the buttons, the tool bar is passed to the worker together with contentPanel
     * when the frame first opens, and on close its top-level ancestor is disposed if that ancestor
     * is a Window.
     */
    private JToolBar toolBar;
    private JButton closeButton;
    private JButton acceptButton;
    private JPanel contentPanel;
    private JPanel warehInfoPanel;
    private JPanel basicPanel;
    private JPanel southPanel;
    private JLabel warehNumLabel;
    private JdbTextField warehNameField;
    private JLabel warehNameLabel;
    private JdbTextField warehNumField;
    private JdbButton prodFindButton;
    private JdbTextField prodCodeField;
    private JPanel prodCodePanel;
    private JLabel prodCodeLabel;
    private JdbTextField prodNameField;
    private JLabel prodNameLabel;
    private JdbTextField custNumField;
    private JLabel custNumLabel;
    private JdbTextField custNameField;
    private JLabel custNameLabel;
    private JdbTextField cardNumField;
    private JLabel cardNumLabel;
    private JdbTextField custTelNumField;
    private JLabel custTelNumLabel;
    private JdbTextField delivPstdField;
    private JLabel delivPstdLabel;
    private JdbTextField estFeeField;
    private JLabel estFeeLabel;
    private JdbComboBox trblKindCombo;
    private JLabel trblKindLabel;
    private JPanel trblTypePanel;
    private JLabel trblTypeLabel;
    private JdbTextField paidInAdvField;
    private JLabel paidInAdvLabel;
    private JPanel fillerPanel;
    private JdbTextField trblNameField;
    private JLabel trblTypeNameLabel;
    private JdbButton trblTypeFindButton;
    private JdbTextField trblTypeField;
    private JButton printButton;
    private JPanel toolBarSpacer;
    /**
     * Its selection decides whether the accept hook prints the order it has just saved; its first
     * state comes from a system parameter read in loadInitData.
     */
    private JCheckBox printCheckBox;
    private JLabel repKindLabel;
    /**
     * Sits on the tool bar rather than in a tab; picking a description writes REP_KIND through the
     * description column's picklist, and the repair kind listener then rearranges the form.
     */
    private JdbComboBox repKindCombo;
    private JPanel warehNumPanel;
    private JdbButton warehFindButton;
    /**
     * Tabs are found with indexOfComponent rather than fixed indexes, because applyInitData may
     * remove the extension tab and the repair kind listener enables or disables the customer tab.
     */
    private JTabbedPane tabbedPane;
    private JPanel custPanel;
    private JPanel custFillerPanel;
    private JLabel sysUnitHierLabel;
    /**
     * The UNIT_HIER_ID behind the chosen entry switches the return-warehouse picker between a
     * hierarchy-based dialog and an owner-based one.
     */
    private JdbComboBox unitHierCombo;
    private JLabel isCmsLabel;
    private JdbComboBox isCmsCombo;
    private JLabel repTrkNumLabel;
    private JdbTextField repTrkNumField;
    private JLabel repProdUidLabel;
    private JdbTextField repProdUidField;
    private JLabel repReqmLabel;
    private JdbComboBox repReqmCombo;
    private JLabel reqdDateLabel;
    private JdbDatePicker reqdDatePicker;
    private JdbButton custFindButton;
    private JPanel custNumPanel;
    private JPanel aplctDescPanel;
    private JScrollPane aplctDescScroll;
    private JdbTextArea aplctDescArea;
    private JPanel trblDescPanel;
    private JScrollPane trblDescScroll;
    private JdbTextArea trblDescArea;
    private JLabel rtWarehNumLabel;
    private JPanel rtWarehNumPanel;
    /**
     * Made read-only for repair kind "I" and editable again for every other kind by the repair
     * kind listener.
     */
    private JdbTextField rtWarehNumField;
    private JdbButton rtWarehFindButton;
    private JLabel rtWarehNameLabel;
    private JdbTextField rtWarehNameField;
    private JPanel extendPanel;
    private JLabel attr1Label;
    private JdbComboBox attr1Combo;
    private JLabel attr2Label;
    private JdbComboBox attr2Combo;
    private JPanel extendFillerPanel;
    private JLabel rlbNumLabel;
    private JPanel rlbNumPanel;
    /**
     * A bill number typed or picked here is looked up under the current return warehouse, and any
     * change to it clears the chosen product.
     */
    private JdbTextField rlbNumField;
    private JdbButton rlbFindButton;
    private JLabel stlRlbNumLabel;
    private JdbTextField stlRlbNumField;
    private JPanel remarksPanel;
    private JScrollPane remarksScroll;
    private JdbTextArea remarksArea;
    private JLabel delivPvnLabel;
    private JdbTextField delivPvnField;
    private JLabel delivCtyLabel;
    private JdbTextField delivCtyField;
    private JLabel delivDistLabel;
    private JdbTextField delivDistField;
    private JLabel delivAddrLabel;
    private JdbTextField delivAddrField;
    private JLabel urgentLabel;
    private JdbComboBox urgentCombo;
    private JdbTextField smtTrkNumField;
    private JLabel smtTrkNumLabel;
    private JdbComboBox smtModeCombo;
    private JLabel smtModeLabel;

    //=========================================================//

    private StorageDataSet warehSet;
    /**
     * Shared picklist source for every yes/no column: IS_CMS, URGENT, EFFECTIVE, CANCELLED,
     * SUSPENDED, DS_STLD, RT_STLD, FEE_STLD and MON_STLD on the order, and CARD_VALD on the
     * payment lines.
     */
    private StorageDataSet booleanSet;
    /**
     * This and the following code-table sets are each filled once in applyInitData from the record
     * set fetched for their code type in loadInitData, and are then read only through picklists.
     */
    private StorageDataSet progressSet;
    private StorageDataSet smtModeSet;
    private StorageDataSet rtnModeSet;
    private StorageDataSet trblKindSet;
    /**
     * Source of the payment lines' pay mode names; unlike the code sets it is loaded from
     * PaymentModeHelper.
     */
    private StorageDataSet payModeSet;
    private StorageDataSet repKindSet;
    private StorageDataSet jdgRsltSet;
    private StorageDataSet repairerSet;
    private StorageDataSet repReqmSet;
    private StorageDataSet rspPtySet;
    /**
     * Source of the payment lines' currency names, loaded from CurrencyHelper.
     */
    private StorageDataSet currencySet;
    /**
     * Besides the hierarchies loaded from the server, applyInitData appends one row whose
     * UNIT_HIER_ID is null, to stand for no hierarchy.
     */
    private StorageDataSet unitHierSet;
    /**
     * This and rpoAttr2Set are shown to the user only when REPAIR_ORDER_ATTRIBUTES switches the
     * matching attribute on; otherwise their combos stay hidden.
     */
    private StorageDataSet rpoAttr1Set;
    private StorageDataSet rpoAttr2Set;

    //=========================================================//

    private StorageDataSet repairOrderSet;
    /**
     * Emptied at the start of each advance-payment settlement and then passed to DocPayDialog; the
     * report receives this set itself as its data.
     */
    private StorageDataSet payLineSet;

    //=========================================================//

    private boolean suppressListeners = false;
    /**
     * Stays null when no cash register is found for this machine; the shop lookup is then skipped,
     * and the null is still passed to the payment dialog.
     */
    private BigDecimal shopId;
    /**
     * Read from the shop record; used as the payment brand when the brand source is "SH", where a
     * null value becomes an empty brand and no brand restriction.
     */
    private String shopBrandId = null;
    /**
     * Holds the shop's settings set only when shop pay mode control is on; otherwise it stays null
     * and is passed to the payment dialog as null.
     */
    private RecordSet shopSettingSet;
    /**
     * When false, the accept action passes no brand list to the payment dialog at all, whatever
     * the brand source says.
     */
    private boolean customerBrandControl = false;
    /**
     * Compared case-insensitively with "SH" and "MB" in the accept action; loadInitData may
     * replace an empty value with "SH".
     */
    private String customerBrandSource = "";
    /**
     * Also decides whether the shop lookup requests the shop's settings set in its sixth slot.
     */
    private boolean shopPayModeControl = false;

    //=========================================================//

    private boolean firstOpen = true;
    /**
     * One worker serves the open-time load, the save and the reprint; each use replaces its worker
     * and hook, and the print action checks isIdle before taking it over.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * Set by the card picker and read by the card validator: when its CARD_NUM equals the value
     * being validated, the remote usability check is skipped, and the validator then clears it.
     */
    private Record cardRecord = null; 
    /**
     * The same picker-to-validator hand-off for product codes, matched on PROD_CODE.
     */
    private Record prodRecord = null; 
    /**
     * The same hand-off for trouble types, matched on TRBL_TYPE.
     */
    private Record trblTypeRecord = null; 
    /**
     * The same hand-off for customers, matched on CUST_NUM.
     */
    private Record custRecord; 
    /**
     * Written by checkPermission inside the background job and read by the open hook, which closes
     * the frame while it is still false.
     */
    private boolean accessAllowed = false;

    //=========================================================//

    private ActionListener reportAction = null;
    /**
     * Read from a system parameter during loading and copied into printCheckBox at once; nothing
     * else reads it afterwards.
     */
    private boolean defaultPrintSwitch = true;

    //=========================================================//

    private Record warehRecord;
    /**
     * Picker-to-validator hand-off for the return warehouse number, matched on UNIT_NUM.
     */
    private Record rtWarehRecord;
    /**
     * Read once when the frame object is created; only the customer lookup uses this field, while
     * the other lookups read OWNER_ID from the environment again at call time.
     */
    private BigDecimal ownerId = (BigDecimal)Consumer.
      getDefaultConsumer().getEnv("OWNER_ID");

    /**
     * Parsed in applyInitData to decide which attribute combos appear and whether the extension
     * tab is kept at all.
     */
    private String orderAttributes;
    /**
     * Written into warehSet only when no shop is bound to this machine and the value is not empty.
     */
    private String defaultWarehNum;
    /**
     * Set by the retail bill picker or by the bill validator's lookup and set back to null at the
     * end of a successful bill validation.
     */
    public Record rlbRecord;
    /**
     * Lines of the most recently fetched retail bill; fillProductPrice searches them for the
     * entered product code. Clearing the bill number does not clear them.
     */
    private RecordSet rlbLines = null;

    /**
     * Loads an existing order and its payment lines in the background, prints them, and clears the
     * sets again. Listeners are muted so that loading does not run the lookups and defaults.
     */
    private void loadPrintable(final String rpoNum) {
      // Replacing the worker drops whatever job was set before; the print action only reaches this
      // method after finding the worker idle.
      wireWorker.setWorker(
          new WireWorker.Worker() {
            public Object work() throws Throwable {
              RepairOrder repairOrder = new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).newStub(RepairOrder.class);
              VariantHolder messageHolder = new VariantHolder();
              VariantHolder setsHolder = new VariantHolder();
              // Only the header and payment line sets are requested; the last two slots are null.
              setsHolder.value = new RecordSet[] {
                  new TransientRecordSet(), new TransientRecordSet(), null, null
              };
              // A false return raises the server's message as the job's failure, so the job ends
              // without returning any sets.
              if (!repairOrder.get(rpoNum, setsHolder, messageHolder)) {
                throw new Exception( (String) messageHolder.value);
              }
              // Element 0 is the order header and element 1 its payment lines; the hook loads them
              // into repairOrderSet and payLineSet in that order.
              return setsHolder.value;
            }
          });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook removes itself first so a later worker run cannot fire this print again.
          wireWorker.setHook(null);
          // A null result leaves the form as it is and prints nothing.
          if (result != null) {
            suppressListeners = true;
            try {
              // Whatever the form held, including an order typed but not yet registered, is
              // discarded before the reprint is loaded.
              clearDataSets();
              // Any pending edit is cancelled before loading so it does not mix into the printed
              // rows.
              repairOrderSet.cancel();
              // While the flag is set, any rows added here that reach the edit listener return
              // from its adding step at once, so stored IS_CMS and URGENT values are kept and
              // validateRow is not applied to loaded data.
              DataSetHelper.loadFromRecordSet(repairOrderSet,
                  ( (RecordSet[]) result)[0]);
              DataSetHelper.loadFromRecordSet(payLineSet,
                  ( (RecordSet[]) result)[1]);
              // The report builder reads the current order row and payLineSet, so printing must
              // come after both loads and before the sets are cleared again.
              refreshReport();
              // The sets are emptied after printing, so the form is blank again for new entry.
              clearDataSets();
            }
            finally {
              // The flag is restored even when printing throws, so later typed input is validated
              // again.
              suppressListeners = false;
            }
          }
        }
      });
      wireWorker.start();
    }

    /**
     * Used after every save and both before and after every reprint; each time the header set is
     * handled before the payment lines.
     */
    private void clearDataSets() {
      repairOrderSet.reset();
      repairOrderSet.empty();
      payLineSet.reset();
      payLineSet.empty();
    }

    /**
     * The listener is called with a null event; the action built in loadInitData registers the
     * print and then reads its parameters from the current order row and its data from payLineSet.
     */
    private void refreshReport() {
      if (reportAction != null) {
        reportAction.actionPerformed(null);
      }
    }

    /**
     * An order is printable only if the lookup succeeds, it is in progress "RG" or "AM", not
     * suspended, not cancelled, and registered at the current warehouse. Remote failures count as
     * not printable.
     */
    private boolean checkPrintable(String rpoNum) {
      // This runs on the caller's thread, so the print action waits for this remote lookup before
      // the background load starts.
      boolean valid = false;
      VariantHolder setsHolder = new VariantHolder();
      VariantHolder messageHolder = new VariantHolder();
      // All four slots are requested here, although only the header set is read.
      setsHolder.value = new TransientRecordSet[] {
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet()};
      RepairOrder repairOrder = new RMIProxy(Consumer.
          getDefaultConsumer().getSession()).newStub(RepairOrder.class);
      try {
        if (repairOrder.get(rpoNum, setsHolder, messageHolder)) {
          valid = true;
        }
      }
      catch (RemoteException ex) {
        // Only RemoteException is caught here; any other exception from get goes back to the print
        // action.
        valid = false;
      }
      if (valid) {
        RecordSet set = ( (RecordSet[]) setsHolder.value)[0];
        // Only the first record of the header set is read.
        String progress = set.getRecord(0).getField("PROGRESS").getString();
        String suspended = set.getRecord(0).getField("SUSPENDED").getString();
        String cancelled = set.getRecord(0).getField("CANCELLED").getString();
        BigDecimal regWarehId = set.getRecord(0).getField("REG_WAREH_ID").
            getNumber();
        // The comparison uses the registering warehouse now in warehSet. Example: an order with
        // PROGRESS "RG", neither suspended nor cancelled, but registered under a different
        // warehouse id still yields false.
        BigDecimal warehId = warehSet.getBigDecimal("WAREH_ID");
        // REG_WAREH_ID is compared with compareTo, so a null warehouse on either side throws
        // instead of failing the check.
        valid = (progress.equals("RG") || progress.equals("AM")) &&
            !BoolStr.getBoolean(suspended) && !BoolStr.getBoolean(cancelled) &&
            regWarehId.compareTo(warehId) == 0;
      }
      return valid;
    }

    //=========================================================//

    private void validateRow(ReadWriteRow row, ReadRow originalRow)
        throws Exception {
      // The checks run in a fixed order and stop at the first failure: product code, trouble kind,
      // repair kind, then repair requirement; each treats an empty string as missing.
      if (row.getString("PROD_CODE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                                          this.prodCodeField);
      }
      if (row.getString("TRBL_KIND").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("TRBL_KIND"),
                                          this.trblKindCombo);
      }
      if (row.getString("REP_KIND").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("REP_KIND"),
                                          this.trblKindCombo);
      }
      if (row.getString("REP_REQM").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("REP_REQM"),
                                          this.trblKindCombo);
      }
    }

    /**
     * Called inside the save job just before posting, so each saved order carries the current
     * owner as its unit; the value is read from the environment at that moment rather than from
     * ownerId.
     */
    private void setUnitId() {
      repairOrderSet.setBigDecimal("UNIT_ID",
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
    }

    //=========================================================//

    private void checkPermission() throws Exception {
      // The message from the validation is not shown anywhere; a denied user only sees the frame
      // close. The function code passed here is also the one the owner warehouse pickers pass.
      VariantHolder messageHolder = new VariantHolder();
      // The result only sets accessAllowed; the open hook closes the frame when it is false.
      accessAllowed = SysUserPaHelper.validate(null, "REPAIR_ORDER_REGISTER",
                                               Global.UNKNOWN_ID,
                                               messageHolder);
    }

    /**
     * Runs inside the open-time background job. The array it returns is read by index in
     * applyInitData, so slot positions in both methods must change together. Any exception thrown
     * here fails the job, and the corrector then closes the frame.
     */
    private Object loadInitData() throws Exception {
      VariantHolder setsHolder = new VariantHolder();
      // This holder first receives the cash register's single record set and is later reused for
      // the shop lookup with an array of sets.
      setsHolder.value = new TransientRecordSet();
      VariantHolder messageHolder = new VariantHolder();
      // Slots 13 to 17 are filled below: shop, pay modes, currencies and the two attribute code
      // sets. Slots 5 and 9 are fetched but never applied.
      Object[] initSets = {
          SysCodeHelper.getRecordSet("BOOLEAN"),
          SysCodeHelper.getRecordSet("RPO_PROG"),
          SysCodeHelper.getRecordSet("RPO_SMT_MODE"),
          SysCodeHelper.getRecordSet("RPO_RTN_MODE"),
          SysCodeHelper.getRecordSet("RPO_TRBL_KIND"),
          SysCodeHelper.getRecordSet("RPO_OP"),
          SysCodeHelper.getRecordSet("RPO_REP_KIND"),
          SysCodeHelper.getRecordSet("RPO_JDG_RSLT"),
          SysCodeHelper.getRecordSet("RPO_REPR"),
          SysCodeHelper.getRecordSet("RPO_REP_MTHD"),
          SysCodeHelper.getRecordSet("RPO_REP_REQM"),
          SysCodeHelper.getRecordSet("RPO_RSP_PTY"),
          SysUnitHierarchyHelper.getJoinedRecordSet(), null,
          null, null,
          null,
          null,
      };
      CashRegister cashRegister = new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(CashRegister.class);
      // The shop is resolved from the machine and owner; the current user is passed only when
      // cashiers are bound to shop employees.
      Object[] args = new Object[] {
          (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          BoolStr.getBoolean(SysParameterHelper.getValue(
          "CASHIER_SHOP_EMPLOYEE_BINDING")) ?
          Consumer.getDefaultConsumer().getEnv("USER_ID") : null};
      // On success only the first record's SHOP_ID is read; applyInitData later writes that same
      // id as the registering WAREH_ID.
      if (cashRegister.get(args, setsHolder, messageHolder)) {
        shopId = ((RecordSet) setsHolder.value).getRecord(0)
            .getField("SHOP_ID").getNumber();
      }
      else {
        // With no cash register found, shopId stays null and the warehouse must be chosen by hand.
        setsHolder.value = null;
      }
      // Slot 13 holds the register's record set, or null when no register was found, which tells
      // applyInitData to leave the warehouse editable.
      initSets[13] = (RecordSet)setsHolder.value;
      shopPayModeControl = BoolStr.getBoolean(SysParameterHelper.getValue(
          "SHOP_PAY_MODE_CONTROL"));
      customerBrandControl = BoolStr.getBoolean(SysParameterHelper.getValue(
          "CUSTOMER_BRAND_CONTROL"));
      customerBrandSource = SysParameterHelper.getValue(
          "CUSTOMER_BRAND_SOURCE");
      // An empty brand source falls back to the shop's brand "SH" when shop and customer brands
      // are bound.
      if (customerBrandSource.length() == 0 &&
          BoolStr.getBoolean(SysParameterHelper.getValue(
          "SHOP_BRAND_CUSTOMER_BINDING"))) {
        customerBrandSource = "SH";
      }
      // A failed shop lookup raises the server's message and fails the whole initial load, even
      // though the register itself was found.
      if (shopId != null) {
        Shop shop = new RMIProxy(Consumer.getDefaultConsumer().
                                        getSession()).newStub(Shop.class);
        // The shop's settings set in slot 5 is requested only when pay modes are controlled per
        // shop, and passed to the payment dialog.
        setsHolder.value = new RecordSet[] {new TransientRecordSet(), null,
            null, null, null, (shopPayModeControl ? new TransientRecordSet() :
                               null), null, null};
        if (shop.get(shopId, setsHolder, messageHolder)) {
          // Only the first shop record is read, and its BRAND_ID is taken as a string.
          shopBrandId = ( (RecordSet[]) setsHolder.value)[0].getRecord(0).
              getField("BRAND_ID").getString();
          if (shopPayModeControl) {
            shopSettingSet = ( (RecordSet[]) setsHolder.value)[5];
          }
        }
        else {
          throw new Exception( (String) messageHolder.value);
        }
      }
      // These four slots are filled only after the shop lookup, so a failed shop lookup leaves
      // them unfetched.
      initSets[14] = PaymentModeHelper.getRecordSet();
      initSets[15] = CurrencyHelper.getRecordSet();
      initSets[16] = SysCodeHelper.getRecordSet("RPO_ATTR_1");
      initSets[17] = SysCodeHelper.getRecordSet("RPO_ATTR_2");
      defaultPrintSwitch = BoolStr.getBoolean(SysParameterHelper.getValue(
          "REPAIR_ORDER_REGISTER_DEFAULT_PRINT_SWITCH"));
      // The check box is set directly here, inside the background job, rather than in
      // applyInitData.
      printCheckBox.setSelected(defaultPrintSwitch);
      // The report parameter must be "design:name" with exactly one colon; any other form leaves
      // reportAction null and printing does nothing.
      String[] rptParam = SysParameterHelper.getValue(
          "REPAIR_ORDER_REGISTER_RPO_REPORT_ACTION").split(":");
      // Example: "a:b" splits into two parts and builds the action; "a:b:c" gives three parts and
      // an empty value gives one, and both leave reportAction null.
      if (rptParam.length == 2) {
        // The first part is passed as the design and the second as the only element of the name
        // array; the builder below runs each time the action fires.
        reportAction = Report.buildReportAction(
            null, rptParam[0], new String[] {rptParam[1]},
            new Report.Builder() {
          public void build(String designFileName,
                            VariantHolder paramsHolder,
                            VariantHolder dataHolder) {
            // A fresh message holder is made for each print, so an earlier failure message is not
            // carried over.
            VariantHolder messageHolder = new VariantHolder();
            // Each print is registered as a document print first; a failed registration aborts the
            // print.
            if (!DocPrintHelper.register("RPO", Global.GLOBAL_ID,
                                         repairOrderSet.getString("RPO_NUM"),
                                         messageHolder)) {
              throw new RuntimeException( (String) messageHolder.value);
            }
            // Parameters come from the current row of repairOrderSet, so callers position that set
            // on the order to print before firing the action; the accept hook calls first() for
            // this.
            paramsHolder.value = Report.buildParametersFromRow(repairOrderSet,
                null);
            // The payment line set itself is handed over, so it must stay loaded until printing
            // finishes; both callers clear the sets only afterwards.
            dataHolder.value = payLineSet;
          }
        }, null);
      }
      // Both parameters are used as strings later without null checks.
      orderAttributes = SysParameterHelper.getValue("REPAIR_ORDER_ATTRIBUTES");
      defaultWarehNum = SysParameterHelper.getValue("USER_DEFAULT_WAREHOUSE_NUMBER");
      return initSets;
    }

    /**
     * Called from the open hook with the array returned by loadInitData; any exception here is
     * caught by that hook, shown as an error, and the frame is then closed.
     */
    private void applyInitData(Object initData) {
      Object[] initSets = (Object[]) initData;
      // Each lookup set is loaded into the same object the picklists were bound to in
      // buildComponents, so the combos offer the codes without being rebound.
      DataSetHelper.loadFromRecordSet(booleanSet, (RecordSet)initSets[0]);
      DataSetHelper.loadFromRecordSet(progressSet, (RecordSet)initSets[1]);
      DataSetHelper.loadFromRecordSet(smtModeSet, (RecordSet)initSets[2]);
      DataSetHelper.loadFromRecordSet(rtnModeSet, (RecordSet)initSets[3]);
      DataSetHelper.loadFromRecordSet(trblKindSet, (RecordSet)initSets[4]);
      DataSetHelper.loadFromRecordSet(repKindSet, (RecordSet)initSets[6]);
      DataSetHelper.loadFromRecordSet(jdgRsltSet, (RecordSet)initSets[7]);
      DataSetHelper.loadFromRecordSet(repairerSet, (RecordSet)initSets[8]);
      DataSetHelper.loadFromRecordSet(repReqmSet, (RecordSet)initSets[10]);
      DataSetHelper.loadFromRecordSet(rspPtySet, (RecordSet)initSets[11]);
      DataSetHelper.loadFromRecordSet(unitHierSet, (RecordSet)initSets[12]);
      RecordSet shopSet = (RecordSet)initSets[13];
      // A machine bound to a shop locks the warehouse to that shop; otherwise a configured default
      // warehouse number is filled in and validated like typed input.
      if (shopSet != null) {
        // The shop's id, number and name fill the warehouse set, so the shop serves as the
        // registering warehouse for every order entered here.
        warehSet.setBigDecimal("WAREH_ID",
                               shopSet.getRecord(0).getField("SHOP_ID").
                               getNumber());
        warehSet.setString("WAREH_NUM",
                           shopSet.getRecord(0).getField("SHOP_NUM").
                           getString());
        warehSet.setString("WAREH_NAME",
                           shopSet.getRecord(0).getField("SHOP_NAME").
                           getString());
        warehNumField.setEditable(false);
        warehFindButton.setEnabled(false);
      } else if (!defaultWarehNum.equals(""))
      warehSet.setString("WAREH_NUM", defaultWarehNum);

      // A blank hierarchy row is added so the combo can offer "no hierarchy", which makes the
      // return warehouse picker list owner warehouses.
      unitHierSet.insertRow(true);
      unitHierSet.setAssignedNull("UNIT_HIER_ID");
      // Posting commits the blank row so it is offered in the combo alongside the loaded
      // hierarchies.
      unitHierSet.post();
      DataSetHelper.loadFromRecordSet(payModeSet, (RecordSet)initSets[14]);
      DataSetHelper.loadFromRecordSet(currencySet, (RecordSet)initSets[15]);
      DataSetHelper.loadFromRecordSet(rpoAttr1Set, (RecordSet)initSets[16]);
      DataSetHelper.loadFromRecordSet(rpoAttr2Set, (RecordSet)initSets[17]);
      // Setting kind "C" fires the repair kind listener, which copies the registering warehouse
      // into the return warehouse; it runs after the warehouse is set above.
      repairOrderSet.setString("REP_KIND", "C");
      unitHierCombo.setSelectedIndex(0);
      // An empty parameter removes the extension tab outright, leaving both attribute combos
      // hidden.
      if (orderAttributes.length() > 0) {
        boolean displayAttr1 = false;
        boolean displayAttr2 = false;
        // REPAIR_ORDER_ATTRIBUTES is a ";"-separated list of "CODE=flag" entries; a code is shown
        // only with flag "A" or "C". For example "RPO_ATTR_1=A;RPO_ATTR_2=X" shows only the first
        // attribute.
        for (String attrCode : orderAttributes.split(";")) {
          // Example: "RPO_ATTR_1=a" shows the first attribute because the flag test ignores case;
          // a bare "RPO_ATTR_2" shows the second; "RPO_ATTR_1=N" blanks the code and shows
          // nothing.
          String[] arr = attrCode.split("=");
          // An entry with no "=" is taken as the bare code and shown.
          if (arr.length > 1) {
            // A flag other than "A" or "C" turns the code into an empty string, which matches
            // neither attribute below.
            attrCode = !(arr[1].equalsIgnoreCase("A") || arr[1].equalsIgnoreCase(
                "C")) ?
                "" : arr[0];
          }
          if (attrCode.equals("RPO_ATTR_1"))
            displayAttr1 = true;
          else if (attrCode.equals("RPO_ATTR_2"))
            displayAttr2 = true;
        }
        // The extension tab is removed when neither attribute is shown.
        if (!(displayAttr1 || displayAttr2))
          tabbedPane.removeTabAt(tabbedPane.indexOfComponent(extendPanel));
        // Visibility is set from the flags even when the tab has just been removed; labels and
        // combos start hidden from buildComponents.
        attr1Label.setVisible(displayAttr1);
        attr1Combo.setVisible(displayAttr1);
        attr2Label.setVisible(displayAttr2);
        attr2Combo.setVisible(displayAttr2);
      } else
        tabbedPane.removeTabAt(tabbedPane.indexOfComponent(extendPanel));
    }

    //=========================================================//
      /** Builds this frame. */

    public RepairOrderRegisterFrame() {
      // pack below replaces this 720 by 540 size with the preferred size of the built components,
      // while the position set here stays.
      setBounds(0, 0, 720, 540);
      try {
        // Builds every data set and component; an exception is only printed, and construction
        // carries on with whatever was built.
        buildComponents();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      // The basic information tab is selected first, before any tab changes that applyInitData
      // makes later.
      tabbedPane.setSelectedIndex(0);
      pack();
    }

    //=========================================================//
      /** Clears the wire worker. */

    private void clearWireWorker() {
      // Only the hook, corrector and resumer are removed; the job object stays set. The open-time
      // callbacks call this first so that they cannot fire again for the save or print jobs that
      // reuse the worker.
      wireWorker.setHook(null);
      wireWorker.setCorrector(null);
      wireWorker.setResumer(null);
    }

    //=========================================================//

    private void buildComponents() throws Exception {

      //=====================** TEMPLATE/AUX DATASETS **=====================//

      payModeSet = new StorageDataSet();
      // The lookup sets are created empty here and filled only in applyInitData after the frame
      // opens, so until then every picklist has nothing to offer.
      jdgRsltSet = new StorageDataSet();
      rtnModeSet = new StorageDataSet();
      repKindSet = new StorageDataSet();
      booleanSet = new StorageDataSet();
      progressSet = new StorageDataSet();
      smtModeSet = new StorageDataSet();
      currencySet = new StorageDataSet();
      trblKindSet = new StorageDataSet();
      repairerSet = new StorageDataSet();
      repReqmSet = new StorageDataSet();
      rspPtySet = new StorageDataSet();
      unitHierSet = new StorageDataSet();
      rpoAttr1Set = new StorageDataSet();
      rpoAttr2Set = new StorageDataSet();

      //=====================** WAREHOUSE DATASET (WAREH) **=====================//

      // Holds the selected registering warehouse.
      warehSet = new StorageDataSet();
      // warehSet has three columns, id, number and name; only the number is entered by the user,
      // and its validator fills the other two.
      Column whWarehIdColumn = new Column();
      whWarehIdColumn.setModel("WAREH.WAREH_ID");
      Column whWarehNumColumn = new Column();
      whWarehNumColumn.setModel("WAREH.WAREH_NUM");
      // The custom edit listener opens the owner warehouse picker; the change listener then
      // validates whatever number arrives, whether typed or picked.
      whWarehNumColumn.addColumnCustomEditListener(
          new RepairOrderRegisterFrame.
          WarehDataSetWarehNumColumnCustomEditListener());
      whWarehNumColumn.addColumnChangeListener(
          new RepairOrderRegisterFrame.
          WarehDataSetWarehNumColumnChangeListener());
      Column whWarehNameColumn = new Column();
      whWarehNameColumn.setModel("WAREH.WAREH_NAME");
      warehSet.setColumns(new Column[] {whWarehIdColumn, whWarehNumColumn,
          whWarehNameColumn});
      warehSet.open();

      //=====================** REPAIR ORDER DATASET (RPO) **=====================//

      repairOrderSet = new StorageDataSet();
      // The order set mixes stored RPO columns, name columns joined from other tables, and
      // description columns that resolve codes through picklists; hidden columns hold ids and raw
      // codes, while the visible description column beside each is what the combos bind to.
      Column rpoNumColumn = new Column();
      rpoNumColumn.setModel("RPO.RPO_NUM");
      rpoNumColumn.setVisible(0);
      Column rpoUnitIdColumn = new Column();
      rpoUnitIdColumn.setModel("RPO.UNIT_ID");
      rpoUnitIdColumn.setVisible(0);
      Column rpoUnitCodeColumn = new Column();
      rpoUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
      Column rpoUnitNameColumn = new Column();
      rpoUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
      Column rpoDocDateColumn = new Column();
      rpoDocDateColumn.setModel("RPO.DOC_DATE");
      Column rpoRegFsclDateColumn = new Column();
      rpoRegFsclDateColumn.setModel("RPO.REG_FSCL_DATE");
      Column rpoUnitHierIdColumn = new Column();
      rpoUnitHierIdColumn.setModel("RPO.UNIT_HIER_ID");
      Column rpoUnitHierNameColumn = new Column();
      // Choosing a hierarchy name copies its UNIT_HIER_ID into the order's UNIT_HIER_ID, which the
      // return-warehouse picker reads.
      rpoUnitHierNameColumn.setPickList(new PickListDescriptor(unitHierSet,
          new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"},
          new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
      rpoUnitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
      rpoUnitHierNameColumn.setVisible(0);
      Column rpoRepKindColumn = new Column();
      rpoRepKindColumn.setModel("RPO.REP_KIND");
      rpoRepKindColumn.setVisible(0);
      // REP_KIND drives the form: its listener resets the return warehouse and enables or disables
      // the customer tab, the return warehouse field, IS_CMS and the advance payment.
      rpoRepKindColumn.addColumnChangeListener(
          new RepairOrderRegisterFrame.
          MasterDataSetRepKindColumnChangeListener());
      Column rpoRepKindDescColumn = new Column();
      rpoRepKindDescColumn.setModel("SYS_CODE_DESC.RPO_REP_KIND_DESC");
      // Every code picklist follows this pattern: the lookup set's CODE is copied into the named
      // order column and DESCRIPTION is shown; repKindSet also serves STL_REP_KIND below.
      rpoRepKindDescColumn.setPickList(new PickListDescriptor(repKindSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"REP_KIND"}, "DESCRIPTION", true));
      Column rpoRlbNumColumn = new Column();
      rpoRlbNumColumn.setModel("RPO.RLB_NUM");
      rpoRlbNumColumn.setVisible(0);
      // RLB_NUM gets a picker limited to eligible bills of the return warehouse and a validator
      // that loads the bill's lines for pricing.
      rpoRlbNumColumn.addColumnCustomEditListener(new RepairOrderRegisterFrame.
          MasterDataSetRlbNumColumnCustomEditListener());
      rpoRlbNumColumn.addColumnChangeListener(new RepairOrderRegisterFrame.
                                              MasterDataSetRlbNumColumnChangeListener());
      Column rpoStlRlbNumColumn = new Column();
      rpoStlRlbNumColumn.setModel("RPO.STL_RLB_NUM");
      Column rpoIsCmsColumn = new Column();
      rpoIsCmsColumn.setModel("RPO.IS_CMS");
      rpoIsCmsColumn.setVisible(0);
      Column rpoIsCmsDescColumn = new Column();
      rpoIsCmsDescColumn.setModel("SYS_CODE_DESC.IS_CMS_DESC");
      rpoIsCmsDescColumn.setPickList(new PickListDescriptor(booleanSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"IS_CMS"}, "DESCRIPTION", true));
      Column rpoRepTrkNumColumn = new Column();
      rpoRepTrkNumColumn.setModel("RPO.REP_TRK_NUM");
      Column rpoRepProdIdColumn = new Column();
      rpoRepProdIdColumn.setModel("RPO.REP_PROD_ID");
      rpoRepProdIdColumn.setVisible(0);
      Column rpoReqdDateColumn = new Column();
      rpoReqdDateColumn.setModel("RPO.REQD_DATE");
      Column rpoProdCodeColumn = new Column();
      rpoProdCodeColumn.setModel("PRODUCT.PROD_CODE");
      // PROD_CODE and CUST_NUM are marked custom editable here; the other columns with custom edit
      // listeners are not.
      rpoProdCodeColumn.setCustomEditable(true);
      // Typing a code runs the validator, which prices it from the linked bill and fills the
      // product id, name and brand.
      rpoProdCodeColumn.addColumnChangeListener(new RepairOrderRegisterFrame.
          MasterDataSetProdCodeColumnChangeListener());
      rpoProdCodeColumn.addColumnCustomEditListener(new RepairOrderRegisterFrame.
          MasterDataSetProdCodeColumnCustomEditListener());
      Column rpoProdNameColumn = new Column();
      rpoProdNameColumn.setModel("PRODUCT.PROD_NAME");
      Column rpoRepProdUidColumn = new Column();
      rpoRepProdUidColumn.setModel("RPO.REP_PROD_UID");
      Column rpoRepProdValColumn = new Column();
      // REP_PROD_VAL is filled by fillProductPrice from the final price on the matching retail
      // bill line.
      rpoRepProdValColumn.setModel("RPO.REP_PROD_VAL");
      Column rpoRepReqmColumn = new Column();
      rpoRepReqmColumn.setModel("RPO.REP_REQM");
      Column rpoRepReqmDescColumn = new Column();
      rpoRepReqmDescColumn.setModel("SYS_CODE_DESC.RPO_REP_REQM_DESC");
      rpoRepReqmDescColumn.setPickList(new PickListDescriptor(repReqmSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"REP_REQM"}, "DESCRIPTION", true));
      Column rpoAplctDescColumn = new Column();
      rpoAplctDescColumn.setModel("RPO.APLCT_DESC");
      Column rpoUrgentColumn = new Column();
      rpoUrgentColumn.setModel("RPO.URGENT");
      Column rpoUrgentDescColumn = new Column();
      rpoUrgentDescColumn.setModel("SYS_CODE_DESC.URGENT_DESC");
      rpoUrgentDescColumn.setPickList(new PickListDescriptor(booleanSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"URGENT"}, "DESCRIPTION", true));
      Column rpoTrblKindColumn = new Column();
      rpoTrblKindColumn.setModel("RPO.TRBL_KIND");
      rpoTrblKindColumn.setVisible(0);
      Column rpoTrblKindDescColumn = new Column();
      rpoTrblKindDescColumn.setModel("SYS_CODE_DESC.RPO_TRBL_KIND_DESC");
      rpoTrblKindDescColumn.setPickList(new PickListDescriptor(trblKindSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"TRBL_KIND"}, "DESCRIPTION", true));
      Column rpoTrblTypeColumn = new Column();
      rpoTrblTypeColumn.setModel("RPO.TRBL_TYPE");
      rpoTrblTypeColumn.addColumnCustomEditListener(
          new RepairOrderRegisterFrame.
          MasterDataSetTrblTypeColumnCustomEditListener());
      // The trouble type validator rewrites the code in its looked-up form and fills TRBL_NAME.
      rpoTrblTypeColumn.addColumnChangeListener(new RepairOrderRegisterFrame.
          MasterDataSetTrblTypeColumnChangeListener());
      Column rpoTrblTypeNameColumn = new Column();
      rpoTrblTypeNameColumn.setModel("TRBL_TYPE.TRBL_NAME");
      Column rpoTrblDescColumn = new Column();
      rpoTrblDescColumn.setModel("RPO.TRBL_DESC");
      Column rpoJdgRsltColumn = new Column();
      rpoJdgRsltColumn.setModel("RPO.JDG_RSLT");
      Column rpoJdgRsltDescColumn = new Column();
      rpoJdgRsltDescColumn.setModel("SYS_CODE_DESC.RPO_JDG_RSLT_DESC");
      rpoJdgRsltDescColumn.setPickList(new PickListDescriptor(jdgRsltSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"JDG_RSLT"}, "DESCRIPTION", true));
      Column rpoStlRepKindColumn = new Column();
      rpoStlRepKindColumn.setModel("RPO.STL_REP_KIND");
      rpoStlRepKindColumn.setVisible(0);
      Column rpoStlRepKindDescColumn = new Column();
      rpoStlRepKindDescColumn.setModel("SYS_CODE_DESC.RPO_STL_REP_KIND_DESC");
      rpoStlRepKindDescColumn.setPickList(new PickListDescriptor(repKindSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"STL_REP_KIND"}, "DESCRIPTION", true));
      Column rpoRspPtyColumn = new Column();
      rpoRspPtyColumn.setModel("RPO.RSP_PTY");
      Column rpoRspPtyDescColumn = new Column();
      rpoRspPtyDescColumn.setModel("SYS_CODE_DESC.RPO_RSP_PTY_DESC");
      rpoRspPtyDescColumn.setPickList(new PickListDescriptor(rspPtySet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"RSP_PTY"}, "DESCRIPTION", true));
      Column rpoRepairerColumn = new Column();
      rpoRepairerColumn.setModel("RPO.REPAIRER");
      Column rpoRepairerDescColumn = new Column();
      rpoRepairerDescColumn.setModel("SYS_CODE_DESC.RPO_REPR_DESC");
      rpoRepairerDescColumn.setPickList(new PickListDescriptor(repairerSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"REPAIRER"}, "DESCRIPTION", true));
      Column rpoRepMthdColumn = new Column();
      rpoRepMthdColumn.setModel("RPO.REP_MTHD");
      Column rpoRepDescColumn = new Column();
      rpoRepDescColumn.setModel("RPO.REP_DESC");
      Column rpoRplProdIdColumn = new Column();
      rpoRplProdIdColumn.setModel("RPO.RPL_PROD_ID");
      Column rpoRplProdUidColumn = new Column();
      rpoRplProdUidColumn.setModel("RPO.RPL_PROD_UID");
      Column rpoRplProdValColumn = new Column();
      rpoRplProdValColumn.setModel("RPO.RPL_PROD_VAL");
      Column rpoEstFeeColumn = new Column();
      rpoEstFeeColumn.setModel("RPO.EST_FEE");
      Column rpoPaidInAdvColumn = new Column();
      rpoPaidInAdvColumn.setModel("RPO.PAID_IN_ADV");
      Column rpoRepFeeColumn = new Column();
      rpoRepFeeColumn.setModel("RPO.REP_FEE");
      Column rpoValDiffColumn = new Column();
      rpoValDiffColumn.setModel("RPO.VAL_DIFF");
      Column rpoStlValColumn = new Column();
      rpoStlValColumn.setModel("RPO.STL_VAL");
      Column rpoSmtModeColumn = new Column();
      rpoSmtModeColumn.setModel("RPO.SMT_MODE");
      Column rpoSmtModeDescColumn = new Column();
      rpoSmtModeDescColumn.setModel("SYS_CODE_DESC.RPO_SMT_MODE_DESC");
      rpoSmtModeDescColumn.setPickList(new PickListDescriptor(smtModeSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"SMT_MODE"}, "DESCRIPTION", true));
      Column rpoSmtTrkNumColumn = new Column();
      rpoSmtTrkNumColumn.setModel("RPO.SMT_TRK_NUM");
      Column rpoRtnModeColumn = new Column();
      rpoRtnModeColumn.setModel("RPO.RTN_MODE");
      Column rpoRtnModeDescColumn = new Column();
      rpoRtnModeDescColumn.setModel("SYS_CODE_DESC.RPO_RTN_MODE_DESC");
      rpoRtnModeDescColumn.setPickList(new PickListDescriptor(rtnModeSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"RTN_MODE"}, "DESCRIPTION", true));
      Column rpoRtnTrkNumColumn = new Column();
      rpoRtnTrkNumColumn.setModel("RPO.RTN_TRK_NUM");
      Column rpoBrandIdColumn = new Column();
      // BRAND_ID is hidden and filled from the product record; the accept action uses it as the
      // payment brand unless the brand source is "SH".
      rpoBrandIdColumn.setModel("PROD_CLS.BRAND_ID");
      rpoBrandIdColumn.setVisible(0);
      Column rpoCustIdColumn = new Column();
      rpoCustIdColumn.setModel("RPO.CUST_ID");
      rpoCustIdColumn.setVisible(0);
      Column rpoCustNumColumn = new Column();
      rpoCustNumColumn.setModel("CUST.CUST_NUM");
      rpoCustNumColumn.setCustomEditable(true);
      rpoCustNumColumn.addColumnCustomEditListener(
          new RepairOrderRegisterFrame.
          MasterDataSetCustNumColumnCustomEditListener());
      rpoCustNumColumn.addColumnChangeListener(new RepairOrderRegisterFrame.
                                               MasterDataSetCustNumColumnChangeListener());
      // Typed customer numbers are converted to upper case by the column.
      rpoCustNumColumn.setCharacterCase(CharacterCase.upperCase);
      Column rpoCustNameColumn = new Column();
      rpoCustNameColumn.setModel("CUST.CUST_NAME");
      Column rpoCustOwnerIdColumn = new Column();
      rpoCustOwnerIdColumn.setModel("RPO.CUST_OWNER_ID");
      rpoCustOwnerIdColumn.setVisible(0);
      Column rpoCardNumColumn = new Column();
      rpoCardNumColumn.setModel("RPO.CARD_NUM");
      // A valid card fills the customer id, owner, number and name on the order.
      rpoCardNumColumn.addColumnCustomEditListener(new RepairOrderRegisterFrame.
          MasterDataSetCardNumColumnCustomEditListener());
      rpoCardNumColumn.addColumnChangeListener(new RepairOrderRegisterFrame.
                                               MasterDataSetCardNumColumnChangeListener());
      Column rpoCustTelNumColumn = new Column();
      rpoCustTelNumColumn.setModel("RPO.CUST_TEL_NUM");
      Column rpoDelivPstdColumn = new Column();
      rpoDelivPstdColumn.setModel("RPO.DELIV_PSTD");
      Column rpoDelivPvnColumn = new Column();
      rpoDelivPvnColumn.setModel("RPO.DELIV_PVN");
      Column rpoDelivCtyColumn = new Column();
      rpoDelivCtyColumn.setModel("RPO.DELIV_CTY");
      Column rpoDelivDistColumn = new Column();
      rpoDelivDistColumn.setModel("RPO.DELIV_DIST");
      Column rpoDelivAddrColumn = new Column();
      rpoDelivAddrColumn.setModel("RPO.DELIV_ADDR");
      Column rpoRegWarehIdColumn = new Column();
      // REG_WAREH_ID is written from warehSet in the save job; checkPrintable later compares it
      // with the current warehouse.
      rpoRegWarehIdColumn.setModel("RPO.REG_WAREH_ID");
      Column rpoRegWarehNumColumn = new Column();
      rpoRegWarehNumColumn.setModel("REG_WAREH.REG_WAREH_NUM");
      Column rpoRegWarehNameColumn = new Column();
      rpoRegWarehNameColumn.setModel("REG_WAREH.REG_WAREH_NAME");
      Column rpoRtWarehIdColumn = new Column();
      rpoRtWarehIdColumn.setModel("RPO.RT_WAREH_ID");
      Column rpoRtWarehNumColumn = new Column();
      rpoRtWarehNumColumn.setModel("RT_WAREH.RT_WAREH_NUM");
      // The return warehouse picker depends on the chosen unit hierarchy; the validator accepts
      // only units of kind "WH".
      rpoRtWarehNumColumn.addColumnCustomEditListener(new RepairOrderRegisterFrame.
          MasterDataSetRtWarehNumColumnCustomEditListener());
      rpoRtWarehNumColumn.addColumnChangeListener(new RepairOrderRegisterFrame.
                                                  MasterDataSetRtWarehNumColumnChangeListener());
      Column rpoRtWarehNameColumn = new Column();
      rpoRtWarehNameColumn.setModel("RT_WAREH.RT_WAREH_NAME");
      Column rpoJdgWarehIdColumn = new Column();
      rpoJdgWarehIdColumn.setModel("RPO.JDG_WAREH_ID");
      Column rpoRepWarehIdColumn = new Column();
      rpoRepWarehIdColumn.setModel("RPO.REP_WAREH_ID");
      Column rpoRclWarehIdColumn = new Column();
      rpoRclWarehIdColumn.setModel("RPO.RCL_WAREH_ID");
      Column rpoRisWarehIdColumn = new Column();
      rpoRisWarehIdColumn.setModel("RPO.RIS_WAREH_ID");
      Column rpoStlWarehIdColumn = new Column();
      rpoStlWarehIdColumn.setModel("RPO.STL_WAREH_ID");
      Column rpoStlFsclDateColumn = new Column();
      rpoStlFsclDateColumn.setModel("RPO.STL_FSCL_DATE");
      Column rpoRegFsclUnitIdColumn = new Column();
      rpoRegFsclUnitIdColumn.setModel("RPO.REG_FSCL_UNIT_ID");
      Column rpoStlFsclUnitIdColumn = new Column();
      rpoStlFsclUnitIdColumn.setModel("RPO.STL_FSCL_UNIT_ID");
      Column rpoRepFsclUnitIdColumn = new Column();
      rpoRepFsclUnitIdColumn.setModel("RPO.REP_FSCL_UNIT_ID");
      Column rpoLastStepNumColumn = new Column();
      rpoLastStepNumColumn.setModel("RPO.LAST_STEP_NUM");
      Column rpoOprIdColumn = new Column();
      rpoOprIdColumn.setModel("RPO.OPR_ID");
      rpoOprIdColumn.setVisible(0);
      Column rpoOprNumColumn = new Column();
      rpoOprNumColumn.setModel("OPR.OPR_NUM");
      Column rpoOprNameColumn = new Column();
      rpoOprNameColumn.setModel("OPR.OPR_NAME");
      Column rpoStlrIdColumn = new Column();
      rpoStlrIdColumn.setModel("RPO.STLR_ID");
      rpoStlrIdColumn.setVisible(0);
      Column rpoOpTimeColumn = new Column();
      rpoOpTimeColumn.setModel("RPO.OP_TIME");
      Column rpoStlrNumColumn = new Column();
      rpoStlrNumColumn.setModel("STLR.STLR_NUM");
      Column rpoStlrNameColumn = new Column();
      rpoStlrNameColumn.setModel("STLR.STLR_NAME");
      Column rpoStlTimeColumn = new Column();
      rpoStlTimeColumn.setModel("RPO.STL_TIME");
      Column rpoEffectiveColumn = new Column();
      rpoEffectiveColumn.setModel("RPO.EFFECTIVE");
      rpoEffectiveColumn.setVisible(0);
      Column rpoEffectiveDescColumn = new Column();
      rpoEffectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
      rpoEffectiveDescColumn.setPickList(new PickListDescriptor(booleanSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
      Column rpoProgressColumn = new Column();
      rpoProgressColumn.setModel("RPO.PROGRESS");
      rpoProgressColumn.setVisible(0);
      Column rpoProgressDescColumn = new Column();
      rpoProgressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
      rpoProgressDescColumn.setPickList(new PickListDescriptor(progressSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"PROGRESS"}, "DESCRIPTION", true));
      Column rpoCancelledColumn = new Column();
      rpoCancelledColumn.setModel("RPO.CANCELLED");
      rpoCancelledColumn.setVisible(0);
      Column rpoCancelledDescColumn = new Column();
      rpoCancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
      rpoCancelledDescColumn.setPickList(new PickListDescriptor(booleanSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"CANCELLED"}, "DESCRIPTION", true));
      Column rpoSuspendedColumn = new Column();
      rpoSuspendedColumn.setModel("RPO.SUSPENDED");
      rpoSuspendedColumn.setVisible(0);
      Column rpoSuspendedDescColumn = new Column();
      rpoSuspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
      rpoSuspendedDescColumn.setPickList(new PickListDescriptor(booleanSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"SUSPENDED"}, "DESCRIPTION", true));
      Column rpoDsStldColumn = new Column();
      rpoDsStldColumn.setModel("RPO.DS_STLD");
      rpoDsStldColumn.setVisible(0);
      Column rpoDsStldDescColumn = new Column();
      rpoDsStldDescColumn.setModel("SYS_CODE_DESC.DS_STLD_DESC");
      rpoDsStldDescColumn.setPickList(new PickListDescriptor(booleanSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"DS_STLD"}, "DESCRIPTION", true));
      Column rpoRtStldColumn = new Column();
      rpoRtStldColumn.setModel("RPO.RT_STLD");
      rpoRtStldColumn.setVisible(0);
      Column rpoRtStldDescColumn = new Column();
      rpoRtStldDescColumn.setModel("SYS_CODE_DESC.RT_STLD_DESC");
      rpoRtStldDescColumn.setPickList(new PickListDescriptor(booleanSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"RT_STLD"}, "DESCRIPTION", true));
      Column rpoFeeStldColumn = new Column();
      rpoFeeStldColumn.setModel("RPO.FEE_STLD");
      rpoFeeStldColumn.setVisible(0);
      Column rpoFeeStldDescColumn = new Column();
      rpoFeeStldDescColumn.setModel("SYS_CODE_DESC.FEE_STLD_DESC");
      rpoFeeStldDescColumn.setPickList(new PickListDescriptor(booleanSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"FEE_STLD"}, "DESCRIPTION", true));
      Column rpoMonStldColumn = new Column();
      rpoMonStldColumn.setModel("RPO.MON_STLD");
      rpoMonStldColumn.setVisible(0);
      Column rpoMonStldDescColumn = new Column();
      rpoMonStldDescColumn.setModel("SYS_CODE_DESC.MON_STLD_DESC");
      rpoMonStldDescColumn.setPickList(new PickListDescriptor(booleanSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"MON_STLD"}, "DESCRIPTION", true));
      Column rpoRemarksColumn = new Column();
      rpoRemarksColumn.setModel("RPO.REMARKS");
      Column rpoAttr1Column = new Column();
      rpoAttr1Column.setVisible(0);
      rpoAttr1Column.setModel("RPO.RPO_ATTR_1");
      Column rpoAttr1DescColumn = new Column();
      rpoAttr1DescColumn.setPickList(new PickListDescriptor(rpoAttr1Set,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"RPO_ATTR_1"}, "DESCRIPTION", true));
      rpoAttr1DescColumn.setModel("SYS_CODE_DESC.RPO_ATTR_1_DESC");
      Column rpoAttr2Column = new Column();
      rpoAttr2Column.setVisible(0);
      rpoAttr2Column.setModel("RPO.RPO_ATTR_2");
      Column rpoAttr2DescColumn = new Column();
      rpoAttr2DescColumn.setPickList(new PickListDescriptor(rpoAttr2Set,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"RPO_ATTR_2"}, "DESCRIPTION", true));
      rpoAttr2DescColumn.setModel("SYS_CODE_DESC.RPO_ATTR_2_DESC");
      // The column array fixes the row layout; the picklists and listeners attached above take
      // effect through this call.
      repairOrderSet.setColumns(new Column[] {rpoNumColumn, rpoUnitIdColumn,
          rpoUnitCodeColumn, rpoUnitNameColumn, rpoDocDateColumn,
          rpoUnitHierIdColumn, rpoUnitHierNameColumn, rpoRepKindColumn,
          rpoRepKindDescColumn, rpoRlbNumColumn, rpoStlRlbNumColumn,
          rpoIsCmsColumn, rpoIsCmsDescColumn, rpoRepTrkNumColumn,
          rpoRepProdIdColumn, rpoRepProdUidColumn, rpoRepProdValColumn,
          rpoProdCodeColumn, rpoProdNameColumn, rpoRepReqmColumn,
          rpoRepReqmDescColumn, rpoReqdDateColumn, rpoAplctDescColumn,
          rpoUrgentColumn, rpoUrgentDescColumn, rpoTrblKindColumn,
          rpoTrblKindDescColumn, rpoTrblTypeColumn, rpoTrblTypeNameColumn,
          rpoTrblDescColumn, rpoJdgRsltColumn, rpoJdgRsltDescColumn,
          rpoStlRepKindColumn, rpoStlRepKindDescColumn, rpoRspPtyColumn,
          rpoRspPtyDescColumn, rpoRepairerColumn, rpoRepairerDescColumn,
          rpoRepMthdColumn, rpoRepDescColumn, rpoRplProdIdColumn,
          rpoRplProdUidColumn, rpoRplProdValColumn, rpoEstFeeColumn,
          rpoPaidInAdvColumn, rpoRepFeeColumn, rpoValDiffColumn,
          rpoStlValColumn, rpoSmtModeColumn, rpoSmtModeDescColumn,
          rpoSmtTrkNumColumn, rpoRtnModeColumn, rpoRtnModeDescColumn,
          rpoRtnTrkNumColumn, rpoBrandIdColumn, rpoCustIdColumn,
          rpoCustNumColumn, rpoCustNameColumn, rpoCustOwnerIdColumn,
          rpoCardNumColumn, rpoCustTelNumColumn, rpoDelivPstdColumn,
          rpoDelivPvnColumn, rpoDelivCtyColumn, rpoDelivDistColumn,
          rpoDelivAddrColumn, rpoRegWarehIdColumn, rpoRegWarehNumColumn,
          rpoRegWarehNameColumn, rpoRtWarehIdColumn, rpoRtWarehNumColumn,
          rpoRtWarehNameColumn, rpoJdgWarehIdColumn, rpoRepWarehIdColumn,
          rpoRclWarehIdColumn, rpoRisWarehIdColumn, rpoStlWarehIdColumn,
          rpoRegFsclDateColumn, rpoStlFsclDateColumn, rpoRegFsclUnitIdColumn,
          rpoStlFsclUnitIdColumn, rpoRepFsclUnitIdColumn, rpoLastStepNumColumn,
          rpoOprIdColumn, rpoOprNumColumn, rpoOprNameColumn, rpoStlrIdColumn,
          rpoOpTimeColumn, rpoStlrNumColumn, rpoStlrNameColumn,
          rpoStlTimeColumn, rpoEffectiveColumn, rpoEffectiveDescColumn,
          rpoProgressColumn, rpoProgressDescColumn, rpoCancelledColumn,
          rpoCancelledDescColumn, rpoSuspendedColumn, rpoSuspendedDescColumn,
          rpoDsStldColumn, rpoDsStldDescColumn, rpoRtStldColumn,
          rpoRtStldDescColumn, rpoFeeStldColumn, rpoFeeStldDescColumn,
          rpoMonStldColumn, rpoMonStldDescColumn, rpoRemarksColumn,
          rpoAttr1Column, rpoAttr1DescColumn, rpoAttr2Column, rpoAttr2DescColumn});
      repairOrderSet.open();
      // The edit listener is added after open, so it supplies defaults and checks for rows added
      // from then on.
      repairOrderSet.addEditListener(new RepairOrderRegisterFrame.
                                     MasterDataSetEditListener());

      //=====================** PAYMENT LINE DATASET (RPO_PPY) **=====================//

      payLineSet = new StorageDataSet();
      Column payRpoNumColumn = new Column();
      payRpoNumColumn.setModel("RPO_PPY.RPO_NUM");
      Column lineNumColumn = new Column();
      lineNumColumn.setModel("RPO_PPY.LINE_NUM");
      // LINE_NUM is read-only for the user; MAX_LINE_NUM below aggregates it.
      lineNumColumn.setEditable(false);
      Column payModeIdColumn = new Column();
      payModeIdColumn.setModel("RPO_PPY.PAY_MODE_ID");
      payModeIdColumn.setVisible(0);
      Column payModeNameColumn = new Column();
      payModeNameColumn.setModel("PAY_MODE.PAY_MODE_NAME");
      // Choosing a pay mode name copies its PAY_MODE_ID into the line.
      payModeNameColumn.setPickList(new PickListDescriptor(payModeSet,
          new String[] {"PAY_MODE_ID"}, new String[] {"PAY_MODE_NAME"},
          new String[] {"PAY_MODE_ID"}, "PAY_MODE_NAME", true));
      Column currIdColumn = new Column();
      currIdColumn.setModel("RPO_PPY.CURR_ID");
      currIdColumn.setVisible(0);
      Column currNameColumn = new Column();
      currNameColumn.setModel("CURR_TYPE.CURR_NAME");
      currNameColumn.setPickList(new PickListDescriptor(currencySet,
          new String[] {"CURR_ID"}, new String[] {"CURR_NAME"},
          new String[] {"CURR_ID"}, "CURR_NAME", true));
      Column payCardNumColumn = new Column();
      payCardNumColumn.setModel("RPO_PPY.CARD_NUM");
      Column cardPswdColumn = new Column();
      // The card password column is kept hidden.
      cardPswdColumn.setVisible(0);
      cardPswdColumn.setModel("CARD.CARD_PSWD");
      Column payOrgPayValColumn = new Column();
      payOrgPayValColumn.setModel("RPO_PPY.ORG_PAY_VAL");
      Column payExchRateColumn = new Column();
      payExchRateColumn.setModel("RPO_PPY.EXCH_RATE");
      Column payPayValColumn = new Column();
      payPayValColumn.setModel("RPO_PPY.PAY_VAL");
      Column payRefNumColumn = new Column();
      payRefNumColumn.setModel("RPO_PPY.REF_NUM");
      Column paySwfNumColumn = new Column();
      paySwfNumColumn.setModel("RPO_PPY.SWF_NUM");
      Column cardValdColumn = new Column();
      cardValdColumn.setModel("RPO_PPY.CARD_VALD");
      cardValdColumn.setVisible(0);
      Column cardValdDescColumn = new Column();
      cardValdDescColumn.setModel("SYS_CODE_DESC.CARD_VALD_DESC");
      cardValdDescColumn.setPickList(new PickListDescriptor(booleanSet,
          new String[] {"CODE"}, new String[] {"DESCRIPTION"},
          new String[] {"CARD_VALD"}, "DESCRIPTION", true));
      Column maxLineNumColumn = new Column();
      // MAX_LINE_NUM is hidden and computed by the aggregate rather than stored.
      maxLineNumColumn.setVisible(0);
      // MAX_LINE_NUM is an aggregate holding the highest LINE_NUM in the payment lines.
      maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
      maxLineNumColumn.setCalcType(2);
      maxLineNumColumn.setWidth(6);
      maxLineNumColumn.setScale(0);
      maxLineNumColumn.setPrecision(6);
      maxLineNumColumn.setDataType(10);
      maxLineNumColumn.setColumnName("MAX_LINE_NUM");
      payLineSet.setColumns(new Column[] {payRpoNumColumn, lineNumColumn,
          payModeIdColumn, payModeNameColumn, currIdColumn, currNameColumn,
          payCardNumColumn, cardPswdColumn, payOrgPayValColumn,
          payExchRateColumn, payPayValColumn, payRefNumColumn, paySwfNumColumn,
          cardValdColumn, cardValdDescColumn, maxLineNumColumn});
      payLineSet.open();

//--------------------------- Build this component

      this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
          "REGISTER"), DataModel.getDefault().getCaption("REPAIR")));
      this.addInternalFrameListener(new RepairOrderRegisterFrame.
                                    ThisInternalFrameListener());
      this.setIconifiable(true);
      this.setResizable(true);
      this.setMaximizable(true);
      this.setClosable(true);
      // Closing is routed through the closing handler, which stops the worker and disposes the
      // frame.
      this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
      this.getContentPane().add(toolBar, BorderLayout.NORTH);
      closeButton = new JButton();
      closeButton.setAction(closeAction);
      // Clearing the text after setting the action leaves an icon-only button; the action's
      // SHORT_DESCRIPTION still serves as its tooltip.
      closeButton.setText("");
      toolBar.add(closeButton);
      toolBar.addSeparator();
      acceptButton = new JButton();
      acceptButton.setAction(acceptAction);
      acceptButton.setText("");
      toolBar.add(acceptButton);
      toolBar.addSeparator();
      printButton = new JButton();
      printButton.setAction(printAction);
      printButton.setText("");
      toolBar.add(printButton);
      toolBar.addSeparator();
      repKindLabel = new JLabel();
      toolBar.add(repKindLabel);
      // The label uses the caption colour shared by the labels of fields that must be filled:
      // warehouse, product, repair requirement, trouble kind and repair kind.
      repKindLabel.setText(DataModel.getDefault().getLabel("RPO.REP_KIND"));
      repKindLabel.setForeground(SystemColor.activeCaption);
      repKindCombo = new JdbComboBox();
      toolBar.add(repKindCombo);
      repKindCombo.setDataSet(repairOrderSet);
      repKindCombo.setColumnName("RPO_REP_KIND_DESC");
      toolBarSpacer = new JPanel();
      toolBar.add(toolBarSpacer);
      printCheckBox = new JCheckBox(DataModel.getDefault().getCaption("PRINT"));
      // setAction replaces the check box text with the action's name, which is the same "PRINT"
      // caption.
      printCheckBox.setAction(printSwitchAction);
      toolBar.add(printCheckBox);
      contentPanel = new JPanel();
      contentPanel.setLayout(new BorderLayout());
      this.getContentPane().add(contentPanel, BorderLayout.CENTER);

//========================================================================================//

      /** Warehouse panel showing the registering warehouse. */

      warehInfoPanel = new JPanel();
      warehInfoPanel.setBorder(new TitledBorder(null,
          MessageFormat.format(
          DataModel.getDefault().getCaption("INFO_OF"),
          DataModel.getDefault().getCaption("WAREH")), TitledBorder.DEFAULT_JUSTIFICATION,
          TitledBorder.DEFAULT_POSITION, null, null));
      GridBagLayout infoLayout = new GridBagLayout();
      // Five-pixel gutters alternate with label and field columns, so components use columns 1, 2,
      // 4 and 5 in the single row.
      infoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
      infoLayout.rowHeights = new int[] {0, 5};
      warehInfoPanel.setLayout(infoLayout);
      contentPanel.add(warehInfoPanel, BorderLayout.NORTH);

      warehNumLabel = new JLabel();
      warehNumLabel.setText(DataModel.getDefault().getLabel(
          "WAREH.WAREH_NUM"));
      warehNumLabel.setForeground(SystemColor.activeCaption);
      warehInfoPanel.add(warehNumLabel,
                         new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      warehNumPanel = new JPanel();
      warehNumPanel.setLayout(new BorderLayout());
      warehInfoPanel.add(warehNumPanel,
                         new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

      warehNumField = new JdbTextField();
      warehNumField.setDataSet(warehSet);
      warehNumField.setColumnName("WAREH_NUM");
      warehNumField.setColumns(10);
      warehNumPanel.add(warehNumField, BorderLayout.CENTER);

      warehFindButton = new JdbButton();
      warehFindButton.setDataSet(warehSet);
      warehFindButton.setColumnName("WAREH_NUM");
      warehFindButton.setMargin(new Insets(0, 0, 0, 0));
      warehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/find.png")));
      warehNumPanel.add(warehFindButton, BorderLayout.EAST);

      warehNameLabel = new JLabel();
      warehNameLabel.setText(DataModel.getDefault().getLabel(
          "WAREH.WAREH_NAME"));
      warehInfoPanel.add(warehNameLabel,
                         new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      warehNameField = new JdbTextField();
      warehNameField.setDataSet(warehSet);
      warehNameField.setColumnName("WAREH_NAME");
      // Read-only; filled by the warehouse number validator.
      warehNameField.setEditable(false);
      warehInfoPanel.add(warehNameField,
                         new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

      tabbedPane = new JTabbedPane();
      contentPanel.add(tabbedPane, BorderLayout.CENTER);

//------------------------------------------------------------------+
//Input Components

      basicPanel = new JPanel();
      GridBagLayout layout = new GridBagLayout();
      // Even rows are five-pixel gaps and odd rows hold the fields, so the basic tab uses rows 1
      // to 15, with the filler in row 16.
      layout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
      // Columns 1-2, 4-5 and 7-8 hold the three label-field pairs of each row; columns 3 and 6 are
      // gaps and column 9 is the right margin.
      layout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 0, 0, 5};
      basicPanel.setLayout(layout);
      tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("BASIC")), null, basicPanel, null);

      rtWarehNumLabel = new JLabel();
      rtWarehNumLabel.setText(DataModel.getDefault().getLabel(
          "RT_WAREH.RT_WAREH_NUM"));
      basicPanel.add(rtWarehNumLabel,
                         new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      rtWarehNumPanel = new JPanel();
      basicPanel.add(rtWarehNumPanel,
                             new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
      rtWarehNumPanel.setLayout(new BorderLayout());

      rtWarehNumField = new JdbTextField();
      // The return warehouse fields are bound to the order set, unlike the registering warehouse
      // fields, which are bound to warehSet.
      rtWarehNumField.setDataSet(repairOrderSet);
      rtWarehNumField.setColumnName("RT_WAREH_NUM");
      rtWarehNumField.setColumns(10);
      rtWarehNumPanel.add(rtWarehNumField, BorderLayout.CENTER);

      rtWarehFindButton = new JdbButton();
      rtWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
      rtWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/find.png")));
      rtWarehFindButton.setColumnName("RT_WAREH_NUM");
      rtWarehFindButton.setDataSet(repairOrderSet);
      rtWarehNumPanel.add(rtWarehFindButton, BorderLayout.EAST);

      rtWarehNameLabel = new JLabel();
      rtWarehNameLabel.setText(DataModel.getDefault().getLabel(
          "RT_WAREH.RT_WAREH_NAME"));
      basicPanel.add(rtWarehNameLabel,
                         new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      rtWarehNameField = new JdbTextField();
      rtWarehNameField.setColumns(12);
      rtWarehNameField.setDataSet(repairOrderSet);
      rtWarehNameField.setColumnName("RT_WAREH_NAME");
      rtWarehNameField.setEditable(false);
      basicPanel.add(rtWarehNameField,
                         new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));


      sysUnitHierLabel = new JLabel();
      basicPanel.add(sysUnitHierLabel,
                         new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      sysUnitHierLabel.setText(DataModel.getDefault().getLabel(
          "SYS_UNIT_HIER"));

      unitHierCombo = new JdbComboBox();
      basicPanel.add(unitHierCombo,
                         new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
      unitHierCombo.setDataSet(repairOrderSet);
      // The combo shows hierarchy names, and its picklist writes the matching id into the order
      // row.
      unitHierCombo.setColumnName("UNIT_HIER_NAME");

//----------------------------------------^

      rlbNumLabel = new JLabel();
      rlbNumLabel.setText(DataModel.getDefault().getLabel(
          "RLB.RLB_NUM"));
      basicPanel.add(rlbNumLabel,
                         new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));

      rlbNumPanel = new JPanel();
      basicPanel.add(rlbNumPanel,
                 new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

      rlbNumPanel.setLayout(new BorderLayout());

      rlbNumField = new JdbTextField();
      rlbNumField.setDataSet(repairOrderSet);
      rlbNumField.setColumnName("RLB_NUM");
      rlbNumField.setColumns(8);
      rlbNumPanel.add(rlbNumField, BorderLayout.CENTER);

      rlbFindButton = new JdbButton();
      rlbFindButton.setMargin(new Insets(0, 0, 0, 0));
      rlbFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/find.png")));
      rlbFindButton.setColumnName("RLB_NUM");
      rlbFindButton.setDataSet(repairOrderSet);
      rlbNumPanel.add(rlbFindButton, BorderLayout.EAST);

      isCmsLabel = new JLabel();
      isCmsLabel.setText(DataModel.getDefault().getLabel(
          "RPO.IS_CMS"));
      basicPanel.add(isCmsLabel,
                         new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


//======================================^

      isCmsCombo = new JdbComboBox();
      isCmsCombo.setDataSet(repairOrderSet);
      isCmsCombo.setColumnName("IS_CMS_DESC");
      // An empty prototype keeps the combo's preferred width from following its longest
      // description; the horizontal fill then sizes it to its column.
      isCmsCombo.setPrototypeDisplayValue("");
      basicPanel.add(isCmsCombo,
                 new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

      repTrkNumLabel = new JLabel();
      repTrkNumLabel.setText(DataModel.getDefault().getLabel(
          "RPO.REP_TRK_NUM"));
      basicPanel.add(repTrkNumLabel,
                         new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      repTrkNumField = new JdbTextField();
      repTrkNumField.setDataSet(repairOrderSet);
      repTrkNumField.setColumnName("REP_TRK_NUM");
      basicPanel.add(repTrkNumField,
                 new GridBagConstraints(8, 3, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));


      prodCodeLabel = new JLabel();
      prodCodeLabel.setText(DataModel.getDefault().getLabel(
          "PRODUCT.PROD_CODE"));
      prodCodeLabel.setForeground(SystemColor.activeCaption);
      basicPanel.add(prodCodeLabel,
                         new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


      prodCodePanel = new JPanel();
      prodCodePanel.setLayout(new BorderLayout());
      basicPanel.add(prodCodePanel,
                         new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

      prodCodeField = new JdbTextField();
      prodCodeField.setColumns(15);
      prodCodeField.setDataSet(repairOrderSet);
      prodCodeField.setColumnName("PROD_CODE");
      prodCodePanel.add(prodCodeField);

      prodFindButton = new JdbButton();
      prodFindButton.setDataSet(repairOrderSet);
      prodFindButton.setColumnName("PROD_CODE");
      prodFindButton.setMargin(new Insets(0, 0, 0, 0));
      prodFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/find.png")));
      prodCodePanel.add(prodFindButton, BorderLayout.EAST);

      prodNameLabel = new JLabel();
      prodNameLabel.setText(DataModel.getDefault().getLabel(
          "PRODUCT.PROD_NAME"));
      basicPanel.add(prodNameLabel,
                         new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      prodNameField = new JdbTextField();
      prodNameField.setDataSet(repairOrderSet);
      prodNameField.setColumnName("PROD_NAME");
      prodNameField.setEditable(false);
      prodNameField.setColumns(8);
      // The product name spans four grid columns, 5 to 8, as does the trouble name further down.
      basicPanel.add(prodNameField,
                 new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

//------------------------------------------------^

      repProdUidLabel = new JLabel();
      repProdUidLabel.setText(DataModel.getDefault().getLabel(
          "RPO.REP_PROD_UID"));
      basicPanel.add(repProdUidLabel,
                         new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      repProdUidField = new JdbTextField();
      repProdUidField.setDataSet(repairOrderSet);
      repProdUidField.setColumnName("REP_PROD_UID");
      basicPanel.add(repProdUidField,
                 new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0), 0, 0));

      repReqmLabel = new JLabel();
      repReqmLabel.setText(DataModel.getDefault().getLabel(
          "RPO.REP_REQM"));
      repReqmLabel.setForeground(SystemColor.activeCaption);
      basicPanel.add(repReqmLabel,
                         new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      repReqmCombo = new JdbComboBox();
      repReqmCombo.setDataSet(repairOrderSet);
      repReqmCombo.setColumnName("RPO_REP_REQM_DESC");
      repReqmCombo.setPrototypeDisplayValue("");
      basicPanel.add(repReqmCombo,
                         new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

//---------------------------------------------------------------------------^

      reqdDateLabel = new JLabel();
      reqdDateLabel.setText(DataModel.getDefault().getLabel(
          "RPO.REQD_DATE"));
      basicPanel.add(reqdDateLabel,
                         new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      reqdDatePicker = new JdbDatePicker();
      reqdDatePicker.setColumnName("REQD_DATE");
      reqdDatePicker.setDataSet(repairOrderSet);
      basicPanel.add(reqdDatePicker,
                         new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

//---------------------------------------------------------------------------^

      stlRlbNumLabel = new JLabel();
      stlRlbNumLabel.setText(DataModel.getDefault().getLabel(
          "RPO.STL_RLB_NUM"));
      basicPanel.add(stlRlbNumLabel,
                         new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      stlRlbNumField = new JdbTextField();
      stlRlbNumField.setDataSet(repairOrderSet);
      stlRlbNumField.setColumnName("STL_RLB_NUM");
      stlRlbNumField.setColumns(8);
      // STL_RLB_NUM is shown read-only.
      stlRlbNumField.setEditable(false);
      basicPanel.add(stlRlbNumField,
                 new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

      urgentLabel = new JLabel();
      urgentLabel.setText(DataModel.getDefault().getLabel(
          "RPO.URGENT"));
      basicPanel.add(urgentLabel,
                         new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      urgentCombo = new JdbComboBox();
      urgentCombo.setDataSet(repairOrderSet);
      urgentCombo.setColumnName("URGENT_DESC");
      urgentCombo.setPrototypeDisplayValue("");
      basicPanel.add(urgentCombo,
                         new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

      trblKindLabel = new JLabel();
      trblKindLabel.setText(DataModel.getDefault().getLabel(
          "CRA.TRBL_KIND"));
      trblKindLabel.setForeground(SystemColor.activeCaption);
      basicPanel.add(trblKindLabel,
                         new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      trblKindCombo = new JdbComboBox();
      // Ten "A" characters fix the trouble kind combo's preferred width regardless of its
      // descriptions.
      trblKindCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
      trblKindCombo.setDataSet(repairOrderSet);
      trblKindCombo.setColumnName("RPO_TRBL_KIND_DESC");
      basicPanel.add(trblKindCombo,
                         new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

//---------------------------------------------------------------------------^

      trblTypeLabel = new JLabel();
      trblTypeLabel.setText(DataModel.getDefault().getLabel("RPO.TRBL_TYPE"));
      basicPanel.add(trblTypeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                                          GridBagConstraints.WEST,            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      trblTypePanel = new JPanel();
      trblTypePanel.setLayout(new BorderLayout());
      basicPanel.add(trblTypePanel,
                 new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

      trblTypeField = new JdbTextField();
      trblTypeField.setDataSet(repairOrderSet);
      trblTypeField.setColumnName("TRBL_TYPE");
      trblTypePanel.add(trblTypeField);

      trblTypeFindButton = new JdbButton();
      trblTypeFindButton.setDataSet(repairOrderSet);
      trblTypeFindButton.setColumnName("TRBL_TYPE");
      trblTypeFindButton.setMargin(new Insets(0, 0, 0, 0));
      trblTypeFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/find.png")));
      trblTypePanel.add(trblTypeFindButton, BorderLayout.EAST);

      trblTypeNameLabel = new JLabel();
      trblTypeNameLabel.setText(DataModel.getDefault().getLabel(
          "TRBL_TYPE.TRBL_NAME"));
      basicPanel.add(trblTypeNameLabel,
                         new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      trblNameField = new JdbTextField();
      trblNameField.setEditable(false);
      trblNameField.setDataSet(repairOrderSet);
      trblNameField.setColumnName("TRBL_NAME");
      basicPanel.add(trblNameField,
                 new GridBagConstraints(5, 11, 4, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

//-----------v-------------------------------------------------------

      estFeeLabel = new JLabel();
      estFeeLabel.setText(DataModel.getDefault().getLabel(
          "RPO.EST_FEE"));
      basicPanel.add(estFeeLabel,
                         new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      estFeeField = new JdbTextField();
      estFeeField.setColumns(8);
      estFeeField.setDataSet(repairOrderSet);
      estFeeField.setColumnName("EST_FEE");
      estFeeField.setEditable(true);
      basicPanel.add(estFeeField,
                 new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

//---------------------------------------------------------------------------^

      paidInAdvLabel = new JLabel();
      paidInAdvLabel.setText(DataModel.getDefault().getLabel("CRA.PAID_IN_ADV"));
      basicPanel.add(paidInAdvLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
                                                          GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

      paidInAdvField = new JdbTextField();
      paidInAdvField.setColumns(8);
      paidInAdvField.setDataSet(repairOrderSet);
      paidInAdvField.setColumnName("PAID_IN_ADV");
      // Editable at first; the repair kind listener makes it read-only for kind "I" and editable
      // for every other kind.
      paidInAdvField.setEditable(true);
      basicPanel.add(paidInAdvField,
                 new GridBagConstraints(5, 13, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

//---------------------------------------------------------------------------^

      smtModeLabel = new JLabel();
      smtModeLabel.setText(DataModel.getDefault().getLabel(
          "RPO.SMT_MODE"));
      basicPanel.add(smtModeLabel,
                         new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      smtModeCombo = new JdbComboBox();
      smtModeCombo.setDataSet(repairOrderSet);
      smtModeCombo.setColumnName("RPO_SMT_MODE_DESC");
      smtModeCombo.setPrototypeDisplayValue("");
      basicPanel.add(smtModeCombo,
                         new GridBagConstraints(2, 15, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

//---------------------------------------------------------------------------^

      smtTrkNumLabel = new JLabel();
      smtTrkNumLabel.setText(DataModel.getDefault().getLabel(
          "RPO.SMT_TRK_NUM"));
      basicPanel.add(smtTrkNumLabel,
                         new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      smtTrkNumField = new JdbTextField();
      smtTrkNumField.setDataSet(repairOrderSet);
      smtTrkNumField.setColumnName("SMT_TRK_NUM");
      smtTrkNumField.setEditable(true);
      basicPanel.add(smtTrkNumField,
                 new GridBagConstraints(5, 15, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

//---------------------------------------------------------------------------^

      fillerPanel = new JPanel();
      fillerPanel.setLayout(new BorderLayout());
      // The filler takes all extra height (weighty 1.0), so the field rows stay packed at the top.
      basicPanel.add(fillerPanel,
                         new GridBagConstraints(1, 16, 8, 1, 0.0, 1.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 0, 0, 0), 0, 0));

      extendPanel = new JPanel();
      layout = new GridBagLayout();
      layout.rowHeights = new int[] {5, 0, 0, 5};
      layout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
      extendPanel.setLayout(layout);
      // The extension tab is always added here; applyInitData removes it when no attribute is
      // configured.
      tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"), DataModel.getDefault().getCaption("EXTEND")), null, extendPanel, null);

      attr1Label = new JLabel();
      // Both attribute labels and combos start hidden; applyInitData shows those that
      // REPAIR_ORDER_ATTRIBUTES enables.
      attr1Label.setVisible(false);
      attr1Label.setText(DataModel.getDefault().getLabel("RPO.RPO_ATTR_1"));
      extendPanel.add(attr1Label,
                         new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      attr1Combo = new JdbComboBox();
      attr1Combo.setVisible(false);
      attr1Combo.setDataSet(repairOrderSet);
      attr1Combo.setColumnName("RPO_ATTR_1_DESC");
      extendPanel.add(attr1Combo,
                 new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

      attr2Label = new JLabel();
      attr2Label.setVisible(false);
      attr2Label.setText(DataModel.getDefault().getLabel("RPO.RPO_ATTR_2"));
      extendPanel.add(attr2Label,
                         new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      attr2Combo = new JdbComboBox();
      attr2Combo.setVisible(false);
      attr2Combo.setDataSet(repairOrderSet);
      attr2Combo.setColumnName("RPO_ATTR_2_DESC");
      extendPanel.add(attr2Combo,
                         new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

      extendFillerPanel = new JPanel();
      extendPanel.add(extendFillerPanel,
                         new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 0, 0, 0), 0, 0));
//-----------------------------------------------------------

      custPanel = new JPanel();
      // The customer tab; its enabled state follows the repair kind.
      tabbedPane.addTab(DataModel.getDefault().getCaption("CUST"), null, custPanel, null);
      layout = new GridBagLayout();
      // The weights give columns 2, 5 and 8, the field columns, equal shares of any extra width.
      layout.columnWeights = new double[] {0, 0, 1, 0, 0, 1, 0, 0, 1, 0};
      layout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5};
      layout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
      custPanel.setLayout(layout);
      // The customer tab is added a second time here; indexOfComponent resolves the panel to a
      // single tab position.
      tabbedPane.addTab(DataModel.getDefault().getCaption("CUST"), null, custPanel, null);

//---------------------------------------------------------------------------^

      cardNumLabel = new JLabel();
      cardNumLabel.setText(DataModel.getDefault().getLabel("RPO.CARD_NUM"));
      custPanel.add(cardNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      cardNumField = new JdbTextField();
      cardNumField.setColumns(12);
      cardNumField.setDataSet(repairOrderSet);
      // Card number comes first in the customer tab; a valid card fills the customer fields next
      // to it.
      cardNumField.setColumnName("CARD_NUM");
      custPanel.add(cardNumField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

      custNumLabel = new JLabel();
      custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
      custPanel.add(custNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      custNumPanel = new JPanel();
      custNumPanel.setLayout(new BorderLayout());
      custPanel.add(custNumPanel, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

      custNumField = new JdbTextField();
      custNumField.setColumns(10);
      custNumField.setDataSet(repairOrderSet);
      custNumField.setColumnName("CUST_NUM");
      custNumPanel.add(custNumField);

      custFindButton = new JdbButton();
      custFindButton.setDataSet(repairOrderSet);
      custFindButton.setColumnName("CUST_NUM");
      custFindButton.setMargin(new Insets(0, 0, 0, 0));
      custFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/find.png")));
      // LINE_END puts the find button after the field in the component's orientation.
      custNumPanel.add(custFindButton, BorderLayout.LINE_END);

      custNameLabel = new JLabel();
      custNameLabel.setText(DataModel.getDefault().getLabel(
          "CUST.CUST_NAME"));
      custPanel.add(custNameLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      custNameField = new JdbTextField();
      custNameField.setColumns(10);
      custNameField.setDataSet(repairOrderSet);
      custNameField.setColumnName("CUST_NAME");
      // Editable, but a validated customer number overwrites it with the customer's name.
      custNameField.setEditable(true);
      custPanel.add(custNameField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

//----------------------------------------^

      custTelNumLabel = new JLabel();
      custTelNumLabel.setText(DataModel.getDefault().getLabel(
          "RPO.CUST_TEL_NUM"));
      custPanel.add(custTelNumLabel,
                         new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      // Overwritten with the customer's mobile number whenever a customer number is validated.
      custTelNumField = new JdbTextField();
      custTelNumField.setDataSet(repairOrderSet);
      custTelNumField.setColumnName("CUST_TEL_NUM");
      custTelNumField.setEditable(true);
      custPanel.add(custTelNumField,
                 new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

      delivPstdLabel = new JLabel();
      delivPstdLabel.setText(DataModel.getDefault().getLabel(
          "RPO.DELIV_PSTD"));
      custPanel.add(delivPstdLabel,
                         new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivPstdField = new JdbTextField();
      delivPstdField.setDataSet(repairOrderSet);
      delivPstdField.setColumnName("DELIV_PSTD");
      delivPstdField.setEditable(true);
      custPanel.add(delivPstdField,
                         new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

//---------------------------------------------------------------------------^

      delivPvnLabel = new JLabel();
      delivPvnLabel.setText(DataModel.getDefault().getLabel(
          "RPO.DELIV_PVN"));
      custPanel.add(delivPvnLabel,
                         new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivPvnField = new JdbTextField();
      delivPvnField.setEditable(true);
      delivPvnField.setDataSet(repairOrderSet);
      delivPvnField.setColumnName("DELIV_PVN");
      custPanel.add(delivPvnField,
                         new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));

      delivCtyLabel = new JLabel();
      delivCtyLabel.setText(DataModel.getDefault().getLabel("RPO.DELIV_CTY"));
      custPanel.add(delivCtyLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivCtyField = new JdbTextField();
      delivCtyField.setEditable(true);
      delivCtyField.setDataSet(repairOrderSet);
      delivCtyField.setColumnName("DELIV_CTY");
      custPanel.add(delivCtyField,
                         new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      delivDistLabel = new JLabel();
      delivDistLabel.setText(DataModel.getDefault().getLabel(
          "RPO.DELIV_DIST"));
      custPanel.add(delivDistLabel,
                         new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivDistField = new JdbTextField();
      delivDistField.setEditable(true);
      delivDistField.setDataSet(repairOrderSet);
      delivDistField.setColumnName("DELIV_DIST");
      custPanel.add(delivDistField,
                         new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

//---------------------------------------------------------------------------^

      delivAddrLabel = new JLabel();
      delivAddrLabel.setText(DataModel.getDefault().getLabel(
          "RPO.DELIV_ADDR"));
      custPanel.add(delivAddrLabel,
                         new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivAddrField = new JdbTextField();
      delivAddrField.setDataSet(repairOrderSet);
      delivAddrField.setColumnName("DELIV_ADDR");
      delivAddrField.setEditable(true);
      // The address spans eight columns and fills in both directions.
      custPanel.add(delivAddrField,
                 new GridBagConstraints(2, 7, 8, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0));

//---------------------------------------------------------------------------^

      custFillerPanel = new JPanel();
      custPanel.add(custFillerPanel,
                         new GridBagConstraints(1, 8, 8, 1, 0.0, 1.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 0, 0, 0), 0, 0));

//--------------------------------------------------------------^

      aplctDescPanel = new JPanel();
      aplctDescPanel.setLayout(new BorderLayout());
      tabbedPane.addTab(DataModel.getDefault().getCaption("RPO.APLCT_DESC"), null, aplctDescPanel, null);

      aplctDescScroll = new JScrollPane();
      aplctDescPanel.add(aplctDescScroll);

      // The three free-text columns APLCT_DESC, TRBL_DESC and REMARKS each get their own tab with
      // a scroll pane.
      aplctDescArea = new JdbTextArea();
      aplctDescArea.setDataSet(repairOrderSet);
      aplctDescArea.setColumnName("APLCT_DESC");
      aplctDescScroll.setViewportView(aplctDescArea);

//--------------------------------------------------------------^

      trblDescPanel = new JPanel();
      trblDescPanel.setLayout(new BorderLayout());
      tabbedPane.addTab(DataModel.getDefault().getCaption("RPO.TRBL_DESC"), null, trblDescPanel, null);

      trblDescScroll = new JScrollPane();
      trblDescPanel.add(trblDescScroll);

      trblDescArea = new JdbTextArea();
      trblDescArea.setDataSet(repairOrderSet);
      trblDescArea.setColumnName("TRBL_DESC");
      trblDescScroll.setViewportView(trblDescArea);

      remarksPanel = new JPanel();
      remarksPanel.setLayout(new BorderLayout());
      tabbedPane.addTab(DataModel.getDefault().getCaption("RPO.REMARKS"), null, remarksPanel, null);

      remarksScroll = new JScrollPane();
      remarksPanel.add(remarksScroll);

      remarksArea = new JdbTextArea();
      remarksArea.setDataSet(repairOrderSet);
      remarksArea.setColumnName("REMARKS");
      remarksScroll.setViewportView(remarksArea);

//--------------------------------------------------------------^


      southPanel = new JPanel();
      southPanel.setLayout(new BorderLayout());
      // The south panel stays empty here; it is handed to the worker when the frame opens.
      this.getContentPane().add(southPanel, BorderLayout.SOUTH);

//-----------------------------------------------------------------+
    }

    /** Fills the repaired product's value from the linked retail bill's line. */
    private void fillProductPrice(String prodCode, DataSet masterDataSet) throws
        Exception {
      // With no retail bill linked, the product value is left untouched and any product code
      // passes this step.
      if (repairOrderSet.isNull("RLB_NUM")) {
        return;
      }
      // rlbRecord is cleared once the retail bill number has been validated, so in the usual flow
      // this branch runs and the bill is fetched again by return warehouse and bill number.
      if (rlbRecord == null) {
        // The bill is fetched by return warehouse id and bill number, the same key the bill
        // validator uses.
        RetailBill retb = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailBill.class);
        VariantHolder setsHolder = new VariantHolder();
        // Only slot 1, the bill lines, is requested; slots 0, 2 and 3 are null.
        TransientRecordSet[] sets = new TransientRecordSet[] {null, new TransientRecordSet(), null, null};
        setsHolder.value = sets;
        VariantHolder messageHolder = new VariantHolder();
        // Only the line set is requested here; the header slot is passed as null, so the result's
        // first element is not read.
        if (retb.get(new Object[] {repairOrderSet.getBigDecimal("RT_WAREH_ID"), repairOrderSet.getString("RLB_NUM")}, setsHolder, messageHolder)) {
          rlbLines = ((RecordSet[]) setsHolder.value)[1];
        }
      }
      // The product is looked up in the bill lines fetched by the retail bill number check or by
      // the lookup just above; if neither ran or the lookup failed, rlbLines is still null or
      // holds an older bill's lines.
      int idx = rlbLines.locate(0, "PROD_CODE", prodCode.toString(), 0);
      // A product code absent from the linked retail bill is rejected, so a repair tied to a bill
      // can only name a product sold on that bill.
      if (idx < 0) {
        // The error names the document type "RLB", the bill number and the product code through
        // the shared sentence pattern.
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"), "RLB", repairOrderSet.getString("RLB_NUM"), prodCode));
      }
      // The repaired product's value is the final price on the matching bill line. When the same
      // code appears on several lines, locate returns the first match.
      masterDataSet.setBigDecimal("REP_PROD_VAL", rlbLines.getRecord(idx).getField("FNL_PRICE").getNumber());
    }

    //==================================================================//
  /** Registers the repair order, taking the advance payment first when there is one. */

    private class AcceptAction extends AbstractAction {
      /**
       * Caption "RUN" and tooltip "REGISTER"; the tool bar button shows only the icon.
       */
      AcceptAction() {
        super(DataModel.getDefault().getCaption("RUN"), null);
        // The icon is loaded only outside design time, so visual designers can build the action
        // without the resource.
        if (!Beans.isDesignTime()) {
          this.putValue(Action.SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/run.png")));
        }
        this.putValue(Action.SHORT_DESCRIPTION,
                      DataModel.getDefault().getCaption("REGISTER"));
      }

      /**
       * Runs on the button press; the checks and the payment dialog happen before the background
       * save, and an exception thrown here, such as the missing warehouse, stops the action before
       * any remote call.
       */
      public void actionPerformed(ActionEvent e) {
        // A registering warehouse is required; its id is written into REG_WAREH_ID before the
        // order is saved.
        if (warehSet.getString("WAREH_NUM").length() == 0) {
          throw new ColumnRequiredException(warehSet.getColumn("WAREH_NUM"),
                                            warehNumField);
        }
        // A non-zero advance payment must be settled through the payment dialog before the order
        // is saved; cancelling the dialog aborts registration. A null PAID_IN_ADV means no
        // advance.
        if (!repairOrderSet.isNull("PAID_IN_ADV") &&
            repairOrderSet.getBigDecimal("PAID_IN_ADV").
            compareTo(BigDecimal.ZERO) != 0) {
          // Earlier payment lines are discarded so that only this settlement's lines are sent.
          payLineSet.empty();
          // Optional payment restrictions go into this map under BRAND_LIST and CUST_CARD_NUM,
          // each only when it has a value.
          HashMap param = new HashMap();
          if (customerBrandControl) {
            // Example: with source "MB" and product brand "B1" whose main brand is "B0", "B0" is
            // passed; with source "SH" and no shop brand, the brand becomes empty and no
            // BRAND_LIST is added.
            String brandId = repairOrderSet.getString("BRAND_ID");
            // Brand source "SH" always uses the shop's brand; "MB" maps the product's brand to its
            // main brand; any other source keeps the product's brand.
            if (customerBrandSource.equalsIgnoreCase("SH")) {
              brandId = shopBrandId != null ? shopBrandId : "";
            } else if (customerBrandSource.equalsIgnoreCase("MB") && brandId.length() >
                       0) {
              brandId = BrandHelper.getByBrandId(brandId).getField("MAIN_BRAND_ID").
                  getString();
            }
            // An empty brand puts no brand restriction on the payment.
            if (brandId.length() > 0) {
              param.put("BRAND_LIST", brandId);
            }
          }
          // The card number is passed so the payment dialog can offer card-based tenders for this
          // customer.
          if (!repairOrderSet.isNull("CARD_NUM") &&
              repairOrderSet.getString("CARD_NUM").length() > 0) {
            param.put("CUST_CARD_NUM", repairOrderSet.getString("CARD_NUM"));
          }
          // The advance amount is passed as all three amounts, so the dialog settles exactly that
          // sum.
          if (!DocPayDialog.settle(RepairOrderRegisterFrame.this, shopId,
                                   repairOrderSet.getBigDecimal("PAID_IN_ADV"),
                                   repairOrderSet.getBigDecimal("PAID_IN_ADV"),
                                   repairOrderSet.getBigDecimal("PAID_IN_ADV"),
                                   param, shopSettingSet, payLineSet)) {
            // A false return from the dialog ends the action without saving anything.
            return;
          }
        }
        // The save runs as a background job; its result reaches the hook below.
        wireWorker.setWorker(
            new WireWorker.Worker() {
          public Object work() throws Throwable {
            setUnitId();
            // The registering warehouse id is copied at save time, so a warehouse changed after
            // the form was filled still applies.
            repairOrderSet.setBigDecimal("REG_WAREH_ID", warehSet.getBigDecimal("WAREH_ID"));
            // Registration always saves the order with PROGRESS "RG"; the print lookup accepts
            // only "RG" or "AM" orders.
            repairOrderSet.setString("PROGRESS", "RG");
            // Both sets are posted before being turned into deltas, so pending edits are part of
            // what is sent.
            repairOrderSet.post();
            payLineSet.post();
            // Slot 0 carries the order header delta and slot 1 the payment line delta; slots 2 and
            // 3 are null.
            DeltaRecordSet[] sets = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(), null, null};
            DataSetHelper.saveToDeltaRecordSet(repairOrderSet, sets[0], false, false);
            DataSetHelper.saveToDeltaRecordSet(payLineSet, sets[1], false, false);
            String rpoNum = repairOrderSet.getString("RPO_NUM");
            VariantHolder newRpoNumHolder = new VariantHolder();
            VariantHolder stxNumHoler = new VariantHolder();
            VariantHolder messageHolder = new VariantHolder();
            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RepairOrder.class).
                add(rpoNum, sets, newRpoNumHolder, stxNumHoler, messageHolder)) {
              // Failure is raised as java.rmi.RemoteException carrying the server's message,
              // ending the job without a result.
              throw new java.rmi.RemoteException((String) messageHolder.value);
            }
            // The result holds the new order number and the second value returned by add; the
            // print hook reads its second element as the saved delta sets.
            return new Object[] {newRpoNumHolder.value, stxNumHoler.value};
          }
        });
        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            // Success is reported before the optional print.
            JOptionPane.showMessageDialog(RepairOrderRegisterFrame.this, DataModel.
                                          getDefault().getSentence("MSG_DONE"),
                                          RepairOrderRegisterFrame.this.getTitle(),
                                          JOptionPane.INFORMATION_MESSAGE);
            // The saved data is backfilled into the local sets and merged so the report prints
            // server-assigned values such as the order number; clearDataSets then empties them for
            // the next order.
            if (printCheckBox.isSelected()) {
              // The second result element is cast to DeltaRecordSet[]; slot 0 is backfilled into
              // the header set and slot 1 into the payment lines.
              DeltaRecordSet[] sets = (DeltaRecordSet[]) ( (Object[]) result)[1];
              DataSetHelper.backfillFromDeltaRecordSet(repairOrderSet, sets[0]);
              repairOrderSet.mergeChanges(false);
              DataSetHelper.backfillFromDeltaRecordSet(payLineSet, sets[1]);
              payLineSet.mergeChanges(false);
              // The header set is moved to its first row, which is the row the report builder
              // reads.
              repairOrderSet.first();
              refreshReport();
            }
            // The form is cleared whether or not it was printed.
            clearDataSets();
          }
        });
        // Starting the worker runs the job above; the hook then reports success, prints if
        // selected and clears the form.
        wireWorker.start();
      }
    }


//=====================================================================//

    private class CloseAction extends AbstractAction {
      /**
       * Caption and tooltip are both "CLOSE"; the icon is added only outside design time.
       */
      CloseAction() {
        super(DataModel.getDefault().getCaption("CLOSE"), null);
        if (!Beans.isDesignTime()) {
          this.putValue(Action.SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/close.png")));
        }
        this.putValue(Action.SHORT_DESCRIPTION,
                      DataModel.getDefault().getCaption("CLOSE"));
      }

      /**
       * Closing goes through the frame's own closing event, so the listener interrupts the worker
       * and disposes the frame just as the window's close box does.
       */
      public void actionPerformed(ActionEvent e) {
        RepairOrderRegisterFrame.this.fireInternalFrameEvent(
             InternalFrameEvent.INTERNAL_FRAME_CLOSING);
      }
    }

  /** Loads initial data when the frame opens and cleans up when it closes. */

    private class ThisInternalFrameListener extends InternalFrameAdapter {
      /**
       * Later opens return at once, so the reference data, shop and permission are loaded once per
       * frame.
       */
      public void internalFrameOpened(InternalFrameEvent e) {
        // Initial data is loaded only on the first open.
        if (!firstOpen) {
          return;
        }
        // The worker receives the title, the south panel and the tool bar and content panel for
        // its display while jobs run.
        wireWorker.attachDesktop(RepairOrderRegisterFrame.this.getTitle(), 3, southPanel,
                                 new Component[] {toolBar, contentPanel});
        // The order set is registered with the shared data set exception adapter for this frame
        // and deregistered in internalFrameClosed.
        DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new DataSet[] {repairOrderSet}, RepairOrderRegisterFrame.this);
        wireWorker.setWorker(
            new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object initData = loadInitData();
            // Permission is checked after initial data loads, so both run in the same background
            // call; the hook closes the frame if access is denied.
            checkPermission();
            return initData;
          }
        });
        // A failed load or a cancelled run closes the frame, since it cannot work without its
        // reference data.
        wireWorker.setCorrector(new WireWorker.Corrector() {
          // A failed job clears the open-time callbacks and closes the frame.
          public void correct(Throwable ex) {
            clearWireWorker();
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
        // The resumer takes the same path as the corrector, so a cancelled load also closes the
        // frame.
        wireWorker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            clearWireWorker();
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            // Callbacks are removed first so they cannot fire for the save and print jobs that
            // later reuse the worker.
            clearWireWorker();
            // firstOpen is cleared before the data is applied, so a failure here does not retry on
            // the next open.
            firstOpen = false;
            boolean initSuccess = true;
            try {
              applyInitData(result);
            }
            catch (Exception ex) {
              initSuccess = false;
              JOptionPane.showMessageDialog(RepairOrderRegisterFrame.this,
                                            ExceptionFormat.format(ex),
                                            RepairOrderRegisterFrame.this.
                  getTitle(),
                  JOptionPane.ERROR_MESSAGE);
            }
            // Denied access and a failed apply both close the frame; denied access shows no
            // message here.
            if (!accessAllowed || !initSuccess) {
              fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            }
          }
        });
        wireWorker.start();
      }

      public void internalFrameClosing(InternalFrameEvent e) {
        // A running lookup or save is interrupted before the frame is disposed.
        wireWorker.interrupt();
        // Disposal follows the interrupt, so a running job is asked to stop before the frame goes
        // away.
        RepairOrderRegisterFrame.this.dispose();
      }

      public void internalFrameClosed(InternalFrameEvent e) {
        // The tool bar's top-level ancestor is disposed as well when it is a Window.
        Container window = toolBar.getTopLevelAncestor();
        if (window instanceof Window) {
          ( (Window) window).dispose();
        }
        // Matches the registration made on first open.
        DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new DataSet[] {repairOrderSet});
      }
    }

//========================================[ DATASET MASTER COLUMN MECHANISMS ]==========================================//
    private class MasterDataSetRepKindColumnChangeListener extends ColumnChangeAdapter {
      /**
       * Runs after REP_KIND changes, including when applyInitData sets "C" during loading.
       */
      public void changed(DataSet set, Column column, Variant newValue) {
        // An empty repair kind changes nothing; any value first resets the return warehouse to the
        // registering warehouse.
        if (newValue.toString().length() > 0) {
          String repKind = newValue.toString();
          // Example: a registering warehouse with id 5 gives the order return warehouse id 5, with
          // the same number and name.
          set.setBigDecimal("RT_WAREH_ID", warehSet.getBigDecimal("WAREH_ID"));
          set.setString("RT_WAREH_NUM", warehSet.getString("WAREH_NUM"));
          set.setString("RT_WAREH_NAME", warehSet.getString("WAREH_NAME"));
          // For kind "I" the customer tab is disabled and every customer, card, delivery and
          // advance-payment field is cleared, so none of them is saved with the order.
          if (repKind.equals("I")) {
            // Looking the tab up by component keeps working after the extension tab's removal
            // shifts the indexes.
            tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(custPanel), false);
            // If another tab was showing, the basic tab is selected so the disabled customer tab
            // is not left on screen.
            if (tabbedPane.getSelectedComponent() != basicPanel) {
              tabbedPane.setSelectedComponent(basicPanel);
            }
            // The number is cleared after it was copied from the registering warehouse above, so
            // the return warehouse id and name stay set while its number is null.
            repairOrderSet.setAssignedNull("RT_WAREH_NUM");
            // With PAID_IN_ADV null, the accept action also skips the payment dialog for kind "I".
            repairOrderSet.setAssignedNull("PAID_IN_ADV");
            repairOrderSet.setAssignedNull("CARD_NUM");
            repairOrderSet.setAssignedNull("CUST_NUM");
            repairOrderSet.setAssignedNull("CUST_NAME");
            repairOrderSet.setAssignedNull("CUST_TEL_NUM");
            repairOrderSet.setAssignedNull("DELIV_PSTD");
            repairOrderSet.setAssignedNull("DELIV_PVN");
            repairOrderSet.setAssignedNull("DELIV_CTY");
            repairOrderSet.setAssignedNull("DELIV_DIST");
            repairOrderSet.setAssignedNull("DELIV_ADDR");
            rtWarehNumField.setEditable(false);
            rtWarehFindButton.setEnabled(false);
            // The IS_CMS choice is enabled only for kind "I"; every other kind makes it read-only
            // and enables the advance payment field instead.
            isCmsCombo.setEnabled(true);
            paidInAdvField.setEditable(false);
          }
          else {
            // Any other kind re-enables what "I" turned off; it does not restore the customer
            // values that "I" cleared.
            tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(custPanel), true);
            rtWarehNumField.setEditable(true);
            rtWarehFindButton.setEnabled(true);
            isCmsCombo.setEnabled(false);
            paidInAdvField.setEditable(true);
          }
        }
      }
    }


/** For <code>repairOrderSet</code> {@link Column}
 * <code>CUST_NUM</code>. */
    private class MasterDataSetCustNumColumnChangeListener
        implements ColumnChangeListener {
      /**
       * changed does nothing; all the work happens in validate before the value is stored.
       */
      public void changed(DataSet dataSet, Column column, Variant newValue) {}

      /**
       * Validates a typed or picked customer number and fills the customer, phone and delivery
       * fields from the customer record.
       */
      public void validate(DataSet dataSet, Column column, Variant newValue) throws
          Exception, DataSetException {
        // While data is being loaded for printing, customer validation is skipped, so loaded rows
        // are not looked up again.
        if (suppressListeners) {
          return;
        }
        // An empty customer number is stored as null, and the id, owner and name derived from it
        // are cleared with it.
        if (newValue.getString().length() == 0) {
          newValue.setNull(Variant.ASSIGNED_NULL);
          dataSet.setAssignedNull("CUST_ID");
          dataSet.setAssignedNull("CUST_OWNER_ID");
          dataSet.setAssignedNull("CUST_NAME");
        }
        else {
          // custRecord is pre-set by the customer picker. A number that matches it skips the
          // remote lookup; any other value is fetched for the current owner.
          if (custRecord ==
              null ||
              !custRecord.getField("CUST_NUM").getString()
              .equals(newValue.getString())) {
            // The lookup is scoped by ownerId, which was read when the frame was created.
            Customer customer = new RMIProxy(Consumer.
                getDefaultConsumer().
                getSession()).newStub(Customer.class);
            VariantHolder setsHolder = new VariantHolder();
            // Only the first slot, the customer header, is requested.
            setsHolder.value = new RecordSet[] {new TransientRecordSet(), null, null, null};
            VariantHolder messageHolder = new VariantHolder();
            try {
              if (customer.get(new Object[] {newValue.getString(), ownerId},
                               setsHolder, messageHolder)) {
                // Only the first record of the result is used.
                custRecord = ( (RecordSet[]) setsHolder.value)[0].getRecord(0);
              }
              else {
                throw new Exception( (String) messageHolder.value);
              }
            }
            catch (Exception ex) {
              // Every lookup failure, including a "not found" reply, is turned into a data-aware
              // error tied to this column.
              throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                           ex.getMessage(), column, null);
            }
          }
          // The customer's OWNER_ID becomes the order's CUST_OWNER_ID; the values come either from
          // the lookup just made or from the picker's record.
          dataSet.setBigDecimal("CUST_ID", custRecord.getField("CUST_ID").getNumber());
          dataSet.setBigDecimal("CUST_OWNER_ID", custRecord.getField("OWNER_ID").getNumber());
          dataSet.setString("CUST_NAME", custRecord.getField("CUST_NAME").getString());
          // Choosing a customer overwrites the phone and delivery address fields with the
          // customer's master data, replacing anything typed there before.
          dataSet.setString("CUST_TEL_NUM", custRecord.getField("MOBILE_NUM").getString());
          dataSet.setString("DELIV_PSTD", custRecord.getField("POSTCODE").getString());
          dataSet.setString("DELIV_PVN", custRecord.getField("PROVINCE").getString());
          dataSet.setString("DELIV_CTY", custRecord.getField("CITY").getString());
          dataSet.setString("DELIV_DIST", custRecord.getField("DISTRICT").getString());
          dataSet.setString("DELIV_ADDR", custRecord.getField("ADDRESS").getString());
          // Cleared after use, so a later typed number is not matched against a stale pick.
          custRecord = null;
        }
        // These two assignments leave suppressListeners false whatever its value before.
        suppressListeners = true;
        suppressListeners = false;
      }
    }

/** For <code>repairOrderSet</code> {@link Column}
 * <code>CUST_NUM</code>. */
    private class MasterDataSetCustNumColumnCustomEditListener
        implements ColumnCustomEditListener {
      /**
       * Opens the customer picker; the chosen record is kept so the validator that follows can
       * skip its remote lookup. A null return means nothing was chosen.
       */
      public Variant customEdit(DataSet dataSet, Column column) {
        RecordSet set;
        if ( (set = CustomerSelectDialog.select(RepairOrderRegisterFrame.this,
                                                null, false, false)) != null) {
          // Only the first selected record is used.
          custRecord = set.getRecord(0);
          Variant result = new Variant(Variant.STRING);
          result.setString(custRecord.getField("CUST_NUM").getString());
          return result;
        }
        return null;
      }
    }

/** For <code>repairOrderSet</code> {@link Column}
 * <code>PROD_CODE</code>. */
    private class MasterDataSetProdCodeColumnChangeListener
        extends ColumnChangeAdapter {
      /**
       * Validates a product code: it prices the code from the linked bill, resolves the product,
       * and fills the id, name and brand.
       */
      public void validate(DataSet dataSet, Column column, Variant newValue) throws
          Exception {
        String prodCode = newValue.getString();
        if (suppressListeners) {
          return;
        }
        if (prodCode.length() == 0) {
          // Clearing the code nulls only REP_PROD_ID; PROD_NAME, BRAND_ID and REP_PROD_VAL keep
          // their previous values.
          dataSet.setAssignedNull("REP_PROD_ID");
        }
        else {
          // The price is filled before the product record is resolved, so an unknown code that
          // still appears on the linked bill gets its value set before the product lookup throws.
          fillProductPrice(prodCode, dataSet);
          // prodRecord is pre-set by the product picker; a typed code that differs from it, or no
          // pick at all, triggers a fresh lookup by number.
          if (prodRecord ==
              null ||
              !prodRecord.getField("PROD_CODE").getString().equals(prodCode)) {
            VariantHolder holder = new VariantHolder();
            holder.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            // A failed lookup raises the helper's message, so the code is not accepted.
            if (ProductHelper.getByNumber(prodCode, true,
                RepairOrderRegisterFrame.this, holder, messageHolder)) {
              prodRecord = ( (RecordSet) holder.value).getRecord(0);
              // The entered text is replaced by the canonical code from the product record, so
              // partial or differently cased input is stored in its looked-up form.
              newValue.setString(prodRecord.getField("PROD_CODE").getString());
            }
            else {
              throw new Exception( (String) messageHolder.value);
            }
          }
          // Listeners are muted while dependent columns are written so that these writes do not
          // re-enter the validation logic.
          suppressListeners = true;
          try {
            // The product fields come from the picker's record or from the lookup just made.
            dataSet.setBigDecimal("REP_PROD_ID", prodRecord.getField("PROD_ID").
                                  getNumber());
            dataSet.setString("PROD_NAME", prodRecord.getField("PROD_NAME").
                              getString());
            dataSet.setString("BRAND_ID", prodRecord.getField("BRAND_ID").
                              getString());
          }
          finally {
            suppressListeners = false;
          }
          // The cached record is dropped after use so that the next edit cannot reuse a stale
          // pick.
          prodRecord = null;
        }
      }
    }

  /** For <code>repairOrderSet</code> {@link Column}
   * <code>PROD_CODE</code>. */
    private class MasterDataSetProdCodeColumnCustomEditListener
        implements ColumnCustomEditListener {
      /**
       * Opens the product picker and keeps the chosen record for the validator; a null return
       * means nothing was chosen.
       */
      public Variant customEdit(DataSet dataSet, Column column) {
        RecordSet set;
        if ( (set = ProductSelectDialog.select(RepairOrderRegisterFrame.this,
                                               null, false, false)) != null) {
          prodRecord = set.getRecord(0);
          Variant result = new Variant(Variant.STRING);
          result.setString(prodRecord.getField("PROD_CODE").getString());
          return result;
        }
        return null;
      }
    }

  /** For <code>repairOrderSet</code> {@link Column}
   * <code>CARD_NUM</code>. */
    private class MasterDataSetCardNumColumnChangeListener
        extends ColumnChangeAdapter {
      public void validate(DataSet dataSet, Column column, Variant newValue) throws
          Exception {
        // Loading with listeners suppressed keeps the stored card and customer values as loaded.
        if (suppressListeners) {
          return;
        }
        // Clearing the card also clears the customer it implied, including the customer number.
        if (newValue.getString().length() == 0) {
          // Emptying the card number leaves the phone and delivery fields as they are.
          newValue.setNull(Variant.ASSIGNED_NULL);
          dataSet.setAssignedNull("CUST_ID");
          dataSet.setAssignedNull("CUST_OWNER_ID");
          dataSet.setAssignedNull("CUST_NAME");
          dataSet.setAssignedNull("CUST_NUM");
        }
        else {
          if (cardRecord ==
              null ||
              !cardRecord.getField("CARD_NUM").getString()
              .equals(newValue.getString())) {
            // A number that differs from the picked card, or any typed number, is checked
            // remotely.
            Card card = new RMIProxy(Consumer.
                                            getDefaultConsumer().getSession()).
                newStub(Card.class);
            VariantHolder setsHolder = new VariantHolder();
            setsHolder.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            try {
              // checkUsable is used rather than a plain get, so a card the server rejects as
              // unusable cannot be entered.
              if (card.checkUsable(newValue.getString(), setsHolder,
                                   messageHolder)) {
                cardRecord = ( (RecordSet) setsHolder.value).getRecord(0);
              }
              else {
                throw new Exception( (String) messageHolder.value);
              }
            }
            catch (Exception ex) {
              throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                           ex.getMessage(), column,
                                           cardNumField);
            }
          }
          // Setting CUST_NUM here would otherwise fire the customer-number validation and look up
          // the same customer again; muting it keeps the card's customer as set.
          suppressListeners = true;
          try {
            // A card fills only the customer id, owner, number and name; unlike a customer number
            // entry, it leaves the phone and delivery fields alone.
            dataSet.setBigDecimal("CUST_ID",
                                  cardRecord.getField("CUST_ID").getNumber());
            dataSet.setBigDecimal("CUST_OWNER_ID",
                                  cardRecord.getField("OWNER_ID").getNumber());
            dataSet.setString("CUST_NUM",
                              cardRecord.getField("CUST_NUM").getString());
            dataSet.setString("CUST_NAME",
                              cardRecord.getField("CUST_NAME").getString());
            // cardRecord is cleared inside the try, so it is not reset if one of the writes above
            // throws.
            cardRecord = null;
          }
          finally {
            suppressListeners = false;
          }
        }
      }
    }

  /** For <code>repairOrderSet</code> {@link Column}
   * <code>CARD_NUM</code>. */
    private class MasterDataSetCardNumColumnCustomEditListener
        implements ColumnCustomEditListener {
      /**
       * Opens the card picker, keeps the chosen record for the validator and returns its card
       * number; a null return means nothing was chosen.
       */
      public Variant customEdit(DataSet dataSet, Column column) {
        RecordSet set;
        if ( (set = CardSelectDialog.
              select(RepairOrderRegisterFrame.this, null, false, false)) != null) {
          cardRecord = set.getRecord(0);
          Variant result = new Variant(Variant.STRING);
          result.setString(cardRecord.getField("CARD_NUM").getString());
          // The picker writes the customer fields directly at pick time; the change listener
          // writes them again when the returned card number is applied.
          dataSet.setBigDecimal("CUST_ID", cardRecord.getField("CUST_ID").getNumber());
          dataSet.setString("CUST_NUM", cardRecord.getField("CUST_NUM").getString());
          dataSet.setString("CUST_NAME", cardRecord.getField("CUST_NAME").getString());
          return result;
        }
        return null;
      }
    }

    /** For <code>repairOrderSet</code> {@link Column}
    * <code>TRBL_TYPE</code>. */
       private class MasterDataSetTrblTypeColumnChangeListener
           extends ColumnChangeAdapter {
         /**
          * Unlike the customer, product and card validators, this one does not check
          * suppressListeners.
          */
         public void validate(DataSet dataSet, Column column, Variant newValue) {
           // An empty trouble type is stored as null and clears the trouble name.
           if (newValue.getString().length() == 0) {
             newValue.setNull(Variant.ASSIGNED_NULL);
             dataSet.setAssignedNull("TRBL_TYPE");
             dataSet.setAssignedNull("TRBL_NAME");
           }
           else {
             if (trblTypeRecord ==
                 null ||
                 !trblTypeRecord.getField("TRBL_TYPE").getString()
                 .equals(newValue.getString())) {
               VariantHolder setsHolder = new VariantHolder();
               setsHolder.value = new TransientRecordSet();
               VariantHolder messageHolder = new VariantHolder();
               TroubleType troubleType = new RMIProxy(Consumer.
                   getDefaultConsumer().
                   getSession()).newStub(TroubleType.class);
               try {
                 // The trouble type is looked up by the entered code; a false return raises the
                 // server's message.
                 if (troubleType.get(newValue.getString(), setsHolder,
                                     messageHolder)) {
                   trblTypeRecord = ( (RecordSet) setsHolder.value).getRecord(0);
                 }
                 else {
                   throw new Exception( (String) messageHolder.value);
                 }
               }
               catch (Exception ex) {
                 throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                              ex.getMessage(), column,
                                              trblTypeField);
               }
             }
             // The code is written back from the looked-up record, so the stored value matches the
             // master data.
             newValue.setString(trblTypeRecord.getField("TRBL_TYPE").getString());
             dataSet.setString("TRBL_NAME",
                               trblTypeRecord.getField("TRBL_NAME").getString());
             // Cleared after use, so the next edit looks the code up again unless a new pick was
             // made.
             trblTypeRecord = null;
           }
         }
       }

     /** For <code>repairOrderSet</code> {@link Column}
      * <code>TRBL_TYPE</code>. */
       private class MasterDataSetTrblTypeColumnCustomEditListener
           implements ColumnCustomEditListener {
         /**
          * Opens a new trouble type frame as a picker; a null return means nothing was chosen.
          */
         public Variant customEdit(DataSet dataSet, Column column) {
           RecordSet set;
           if ((set = new TroubleTypeFrame ().select(RepairOrderRegisterFrame.this, true, false)) != null) {
             trblTypeRecord = set.getRecord(0);
             Variant result = new Variant(Variant.STRING);
             result.setString(trblTypeRecord.getField("TRBL_TYPE").getString());
             // The picker also writes the code directly; the returned value then goes through the
             // change listener above.
             dataSet.setString("TRBL_TYPE", trblTypeRecord.getField("TRBL_TYPE").getString());

             return result;
           }
           return null;
         }
       }
	/** For <code>repairOrderSet</code> {@link Column}
	 * <code>RT_WAREH_NUM</code>. */

    private class MasterDataSetRtWarehNumColumnChangeListener
        extends ColumnChangeAdapter {
      /**
       * Validates the return warehouse number and fills its id and name; it does not check
       * suppressListeners.
       */
      public void validate(DataSet dataSet, Column column, Variant newValue) throws
          DataException, java.rmi.RemoteException, Exception {
        // Clearing the return warehouse number also clears its id and name.
        if (newValue.getString().length() == 0) {
          newValue.setNull(Variant.ASSIGNED_NULL);
          dataSet.setAssignedNull("RT_WAREH_ID");
          dataSet.setAssignedNull("RT_WAREH_NAME");
        }
        else {
          if (rtWarehRecord ==
              null ||
              !rtWarehRecord.getField("UNIT_NUM").getString()
              .equals(newValue.getString())) {
            VariantHolder holder = new VariantHolder();
            holder.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            try {
              // The lookup uses the owner from the environment and the typed number, restricted to
              // units of kind "WH".
              if (SysUnitHelper.get( (BigDecimal) Consumer.getDefaultConsumer().
                                    getEnv("OWNER_ID"),
                                    newValue.toString(), "WH", true,
                                    RepairOrderRegisterFrame.this, holder,
                                    messageHolder)) {
                rtWarehRecord = ( (RecordSet) holder.value).getRecord(0);
                // The typed number is normalised to the unit number returned by the lookup, which
                // accepts only units of kind "WH".
                newValue.setString(rtWarehRecord.getField("UNIT_NUM").
                                   getString());
              }
              else {
                throw new Exception( (String) messageHolder.value);
              }
            }
            catch (Exception ex) {
              throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                           ex.getMessage(), column,
                                           rtWarehNumField);
            }
          }
          // The id and name come from the picker's record or from the lookup just made.
          dataSet.setBigDecimal("RT_WAREH_ID",
                                rtWarehRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("RT_WAREH_NAME",
                            rtWarehRecord.getField("UNIT_NAME").getString());
          rtWarehRecord = null;
        }
      }
    }

    /** For <code>repairOrderSet</code> {@link Column}
     * <code>RT_WAREH_NUM</code>. */
    private class MasterDataSetRtWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
      /**
       * Returns the chosen unit's number, which the validator then checks; a null return means
       * nothing was chosen.
       */
      public Variant customEdit(DataSet dataSet, Column column) {
        RecordSet set;
        // With an organisation hierarchy chosen, the picker lists units of that hierarchy;
        // otherwise it falls back to all warehouses of the owner allowed for this function.
        String unitHierId = dataSet.getString("UNIT_HIER_ID");
        if (unitHierId.length() > 0) {
          set = SysHierarchyUnitSelectDialog.
              select(RepairOrderRegisterFrame.this,
                     (BigDecimal) Consumer.getDefaultConsumer().
                     getEnv("OWNER_ID"), unitHierId,
                     new String[] {"PT", "SH"}, new String[] {"SH"}, false);
        }
        else {
          set = SysOwnerUnitSelectDialog.
              select(RepairOrderRegisterFrame.this,
                     (BigDecimal) Consumer.getDefaultConsumer().
                     getEnv("OWNER_ID"), "WH", null, false, true,
                     "REPAIR_ORDER_REGISTER");
        }
        if (set != null) {
          // The chosen unit is kept so the validator can skip its lookup when the number matches.
          rtWarehRecord = set.getRecord(0);
          Variant result = new Variant(Variant.STRING);
          result.setString(rtWarehRecord.getField("UNIT_NUM").getString());
          return result;
        }
        return null;
      }
    }

	/** For <code>repairOrderSet</code> {@link Column}
	 * <code>RLB_NUM</code>. */
    private class MasterDataSetRlbNumColumnChangeListener
        extends ColumnChangeAdapter {
      /**
       * Validates a retail bill number under the current return warehouse and always clears the
       * chosen product afterwards.
       */
      public void validate(DataSet dataSet, Column column, Variant newValue) throws
              DataException, java.rmi.RemoteException, Exception {
        // An empty retail bill number is stored as null. In both branches the product fields below
        // are cleared.
        if (newValue.getString().length() == 0) {
          newValue.setNull(Variant.ASSIGNED_NULL);
        }
        else {
          // The bill is looked up under the current return warehouse, so that warehouse must be
          // set before a bill number is entered.
          BigDecimal rtWarehId = repairOrderSet.getBigDecimal("RT_WAREH_ID");
          if (rlbRecord ==
              null ||
              !rlbRecord.getField("RLB_NUM").getString()
              .equals(newValue.getString())) {
            // A typed number, or one that differs from the picked bill, is fetched with header,
            // lines and a third set.
            RetailBill retb = new RMIProxy(Consumer.
                    getDefaultConsumer().
                    getSession()).newStub(RetailBill.class);
            VariantHolder setsHolder = new VariantHolder();
            setsHolder.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
            VariantHolder messageHolder = new VariantHolder();
            // The key is the return warehouse id and the bill number; a false return raises the
            // server's message.
            if (retb.get(new Object[] {rtWarehId, newValue.getString()}, setsHolder, messageHolder)) {
              rlbRecord = ((RecordSet[])setsHolder.value)[0].getRecord(0);
              // The bill lines are kept for fillProductPrice; the header record is cleared just
              // below.
              rlbLines = ((RecordSet[])setsHolder.value)[1];
            } else {
              throw new Exception( (String) messageHolder.value);
            }
          }
          rlbRecord = null;
        }
        // A new or cleared bill number invalidates the chosen product, since its price must come
        // from the new bill's lines.
        repairOrderSet.setAssignedNull("REP_PROD_ID");
        repairOrderSet.setAssignedNull("PROD_CODE");
        repairOrderSet.setAssignedNull("PROD_NAME");
      }
    }

    /** For <code>repairOrderSet</code> {@link Column}
	* <code>RLB_NUM</code>. */
    private class MasterDataSetRlbNumColumnCustomEditListener
        implements ColumnCustomEditListener {
      /**
       * Opens the retail bill picker with conditions joined by AND; a null return means nothing
       * was chosen.
       */
      public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet set;
      ConditionTree condTree = new ConditionTree();
      condTree.setRoot(new ConditionJointNode("AND"));
      // The picker offers only bills of the current return warehouse whose PROGRESS is "EX" and
      // whose REVERSED and IS_REV flags are "F".
      ConditionLeafNode cond1 = new ConditionLeafNode("SHOP_ID", RecordFieldFormat.NUMBER, "=");
      // Bills are matched on SHOP_ID against the order's return warehouse id.
      cond1.setNumber(repairOrderSet.getBigDecimal("RT_WAREH_ID"));
      condTree.addChildLast(condTree.getRoot(), cond1);
      ConditionLeafNode cond2 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
      cond2.setString("EX");
      condTree.addChildLast(condTree.getRoot(), cond2);
      ConditionLeafNode cond3 = new ConditionLeafNode("REVERSED", RecordFieldFormat.STRING, "=");
      cond3.setString("F");
      condTree.addChildLast(condTree.getRoot(), cond3);
      ConditionLeafNode cond4 = new ConditionLeafNode("IS_REV", RecordFieldFormat.STRING, "=");
      cond4.setString("F");
      condTree.addChildLast(condTree.getRoot(), cond4);
      // The picker is a new retail bill frame opened in selection mode with the conditions above.
      if ( (set = new RetailBillFrame().select(RepairOrderRegisterFrame.this, condTree, false)) != null) {
            // When the validator then sees this record it skips its lookup, so the bill lines are
            // not loaded there; fillProductPrice fetches them once a product is entered.
            rlbRecord = set.getRecord(0);
            Variant result = new Variant(Variant.STRING);
            result.setString(rlbRecord.getField("RLB_NUM").getString());
            return result;
        }
        return null;
      }
    }

    /**
     * Supplies defaults for new order rows and checks the required fields when a row is added.
     */
    private class MasterDataSetEditListener extends EditAdapter {
      @Override
      public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
        // Rows loaded for printing skip the defaults and the required-field check.
        if (suppressListeners) {
          return;
        }
        // IS_CMS and URGENT are set to "F" before validateRow runs.
        dataSet.setString("IS_CMS", "F");
        dataSet.setString("URGENT", "F");
        // validateRow throws on an empty product, trouble kind, repair kind or repair requirement;
        // all but the product errors point at the trouble kind combo.
        validateRow(row, null);
      }

      /**
       * Defaults applied on insert as well as on adding, so a new row shows "F" for both flags
       * before it is posted.
       */
      @Override
      public void inserted(DataSet set) {
        // Defaults are applied on insert as well as on adding, so a new row shows "F" for both
        // flags before it is posted.
        set.setString("IS_CMS", "F");
        set.setString("URGENT", "F");
      }
    }

    private class PrintAction extends AbstractAction {
      /**
       * Caption and tooltip are both "PRINT"; the icon is added only outside design time.
       */
      PrintAction() {
        super(DataModel.getDefault().getCaption("PRINT"), null);
        if (!Beans.isDesignTime()) {
          this.putValue(Action.SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/print.png")));
        }
        this.putValue(Action.SHORT_DESCRIPTION,
                      DataModel.getDefault().getCaption("PRINT"));
      }

      /**
       * Picks an order number under fixed conditions, checks it on the server, then loads and
       * prints it in the background.
       */
      public void actionPerformed(ActionEvent e) {
        // Printing is refused while another background job runs, since it reuses the same worker.
        if (!wireWorker.isIdle()) {
          return;
        }
        ConditionTree condTree = new ConditionTree();
        condTree.setRoot(new ConditionJointNode("AND"));
        // The upper date bound comes from the server's clock through this stub.
        SysInformation sysinfo = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysInformation.class);
        // The picker is limited to orders dated within the last month up to the server's current
        // time, registered at this warehouse, and still "RG" or "AM".
        ConditionLeafNode cond = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, "<=");
        try {
          cond.setDate(sysinfo.now());
        } catch (Exception ex) {
          // A failure to read the server time aborts the print as an unchecked exception carrying
          // the message.
          throw new RuntimeException(ex.getMessage());
        }
        condTree.addChildLast(condTree.getRoot(), cond);
        // The lower bound uses the client clock, whereas the upper bound comes from the server.
        Calendar date = Calendar.getInstance();
        // Calendar.add clamps the day: one month back from the 31st of a month that follows a
        // 30-day month lands on the 30th.
        date.add(Calendar.MONTH, -1);
        cond = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, ">");
        cond.setDate(date.getTime());
        condTree.addChildLast(condTree.getRoot(), cond);
        ConditionLeafNode cond1 = new ConditionLeafNode("REG_WAREH_ID", RecordFieldFormat.NUMBER, "=");
        // Only orders registered at the warehouse now in warehSet are offered.
        cond1.setNumber(warehSet.getBigDecimal("WAREH_ID"));
        condTree.addChildLast(condTree.getRoot(), cond1);
        ConditionLeafNode cond2 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "IN");
        cond2.setStringList(new String[] {"RG", "AM"});
        condTree.addChildLast(condTree.getRoot(), cond2);
        // The dialog lets the user type or pick an RPO number under these conditions.
        String rpoNum = DocNumberInputDialog.input(RepairOrderRegisterFrame.this, "RPO", "RPO_NUM", condTree);
        // An empty number means the input was cancelled and nothing is printed.
        if (rpoNum.length() > 0) {
          // The number is checked again on the server, since a typed number need not satisfy the
          // picker's conditions.
          if (!checkPrintable(rpoNum)) {
            throw new RuntimeException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"), DataModel.getDefault().getCaption("RPO"), rpoNum));
          }
          // Loading and printing run in the background; the form is empty again afterwards.
          loadPrintable(rpoNum);
        }
      }
    }

    private class PrintSwitchAction extends AbstractAction {
      /**
       * Caption and tooltip "PRINT"; no icon is set, since it drives the check box.
       */
      PrintSwitchAction() {
        super(DataModel.getDefault().getCaption("PRINT"), null);
        this.putValue(Action.SHORT_DESCRIPTION,
                      DataModel.getDefault().getCaption("PRINT"));
      }

      /**
       * Keeps printCheckBox as the single holder of the print choice that the accept hook reads.
       */
      public void actionPerformed(ActionEvent e) {
        // A click on the box itself keeps the state it already toggled; any other source flips it.
        if (e.getSource() == printCheckBox) {
          printCheckBox.setSelected(printCheckBox.isSelected());
        }
        else {
          printCheckBox.setSelected(!printCheckBox.isSelected());
        }
      }
    }

//========================================[ DATASET WAREH COLUMN MECHANISMS ]==========================================//
    private class WarehDataSetWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
      /**
       * Lists the owner's warehouses allowed for "REPAIR_ORDER_REGISTER"; the chosen unit is kept
       * for the validator, and a null return means nothing was chosen.
       */
      public Variant customEdit(DataSet dataSet, Column column) {
        RecordSet set;
        if ((set = SysOwnerUnitSelectDialog.
             select(RepairOrderRegisterFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, false, true,
                    "REPAIR_ORDER_REGISTER")) != null) {
          // Only the first selected unit is used.
          warehRecord = set.getRecord(0);
          Variant result = new Variant(Variant.STRING);
          result.setString(warehRecord.getField("UNIT_NUM").getString());
          return result;
        }
        return null;
      }
    }

    private class WarehDataSetWarehNumColumnChangeListener
        extends ColumnChangeAdapter {
      /**
       * Validates the registering warehouse number and fills its id and name, and for repair kind
       * "C" the return warehouse as well.
       */
      public void validate(DataSet dataSet, Column column, Variant newValue) throws
              DataException, java.rmi.RemoteException, Exception {
        // An empty warehouse number clears the id and name, which makes the accept action refuse
        // to register.
        if (newValue.getString().length() == 0) {
          newValue.setNull(Variant.ASSIGNED_NULL);
          dataSet.setAssignedNull("WAREH_ID");
          dataSet.setAssignedNull("WAREH_NAME");
        }
        else {
          // warehRecord is pre-set by the picker; any other typed number is looked up and
          // normalised to the unit's number.
          if (warehRecord ==
              null ||
              !warehRecord.getField("UNIT_NUM").getString()
              .equals(newValue.getString())) {
            VariantHolder holder = new VariantHolder();
            holder.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            try {
              // The lookup uses the owner from the environment and the typed number, restricted to
              // units of kind "WH"; a false return raises the helper's message.
              if (SysUnitHelper.get( (BigDecimal) Consumer.getDefaultConsumer().
                                    getEnv("OWNER_ID"),
                                    newValue.toString(), "WH", true,
                                    RepairOrderRegisterFrame.this, holder,
                                    messageHolder)) {
                warehRecord = ((RecordSet)holder.value).getRecord(0);
                newValue.setString(warehRecord.getField("UNIT_NUM").getString());
              }
              else {
                throw new Exception( (String) messageHolder.value);
              }
            }
            catch (Exception ex) {
              throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                           ex.getMessage(), column,
                                           warehNumField);
            }
          }
          // The id and name come from the picker's record or from the lookup just made.
          dataSet.setBigDecimal("WAREH_ID",
                                warehRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("WAREH_NAME",
                            warehRecord.getField("UNIT_NAME").getString());
          // Only for repair kind "C" does choosing the registering warehouse also set the return
          // warehouse to match; other kinds keep the return warehouse they have.
          if (repairOrderSet.getString("REP_KIND").equals("C")) {
            repairOrderSet.setBigDecimal("RT_WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
            repairOrderSet.setString("RT_WAREH_NUM",
                                warehRecord.getField("UNIT_NUM").getString());
            repairOrderSet.setString("RT_WAREH_NAME",
                              warehRecord.getField("UNIT_NAME").getString());
          }
          // Cleared after use, so a later typed number is looked up again.
          warehRecord = null;
        }
      }
    }

}
