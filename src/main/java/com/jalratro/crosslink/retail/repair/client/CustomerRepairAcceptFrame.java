/*
 * Takes in a customer repair application at the shop bound to the current cash register, and can
 * reprint one accepted earlier the same day. When the frame opens, one background job loads the
 * code tables, the register's shop, the brand and payment-mode settings and the report action,
 * then checks the user's permission. Its hook fills the pick-list data sets, or closes the frame
 * if loading failed or access is denied. The user edits one row of repairDataSet, and column
 * listeners look up the product, card and trouble type and copy their dependent fields into the
 * row. Accepting may first settle a prepayment into payDataSet; a job then posts both data sets,
 * adds and confirms the application on the server, and its hook reloads the saved rows so they can
 * be printed before the form is emptied. Every server call goes through one shared
 * VisibleWireWorker, and each job sets its own worker and hook before start.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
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
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.config.client.TroubleTypeFrame;
import com.jalratro.crosslink.retail.config.intf.TroubleType;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.repair.intf.CustomerRepairApplication;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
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
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Desk frame for taking in a customer repair application at the cashier's shop: the user fills one
 * repair row, optionally takes a prepayment, then the row is added and confirmed on the server in
 * one background job.
 */
public class CustomerRepairAcceptFrame extends FunctionFrame {
  /**
   * The actions are created as fields so they exist before initComponents attaches them to the
   * toolbar buttons and the checkbox.
   */
  private CloseAction closeAction = new CloseAction();
  private AcceptAction acceptAction = new AcceptAction();
  private JPanel toolBarSpacerPanel;
  private JButton printButton;
  private PrintAction printAction = new PrintAction();
  private PrintSwitchAction printSwitchAction = new PrintSwitchAction();
  /**
   * Loaded from the cash register lookup result, so it carries the register's SHOP_ID, SHOP_NUM
   * and SHOP_NAME, and it feeds the read-only shop fields.
   */
  private StorageDataSet shopDataSet;
  /**
   * Yes/no code set; it supplies the pick lists of the effective, suspended and cancelled
   * description columns.
   */
  private StorageDataSet effectiveDataSet;
  /**
   * Code sets for receive mode, delivery mode, trouble kind and progress; each backs the pick list
   * of one description column in repairDataSet.
   */
  private StorageDataSet receiveModeDataSet;
  private StorageDataSet deliveryModeDataSet;
  private StorageDataSet troubleKindDataSet;
  private StorageDataSet progressDataSet;
  /**
   * The one repair row being edited; its hidden code columns are filled through the pick lists and
   * listeners, and it is emptied after each save or print.
   */
  private StorageDataSet repairDataSet;
  /**
   * Prepayment lines filled by the payment dialog; they are sent with the header on accept and
   * also serve as the report's detail rows.
   */
  private StorageDataSet payDataSet;
  /**
   * Lookup tables keyed by PAY_MODE_ID and CURR_ID, from which the payment line columns take their
   * names and flags.
   */
  private StorageDataSet payModeDataSet;
  private StorageDataSet currencyDataSet;
  private JToolBar toolBar;
  private JButton closeButton;
  private JButton acceptButton;
  private JPanel mainPanel;
  private JPanel shopPanel;
  private JPanel repairPanel;
  private JPanel bottomPanel;
  private JLabel shopNumLabel;
  private JdbTextField shopNumField;
  private JLabel shopNameLabel;
  private JdbTextField shopNameField;
  private JdbButton prodCodeButton;
  private JdbTextField prodCodeField;
  private JPanel prodCodePanel;
  private JLabel prodCodeLabel;
  private JdbTextField prodNameField;
  private JLabel prodNameLabel;
  private JdbTextField cardNumField;
  private JLabel cardNumLabel;
  private JdbTextField custNumField;
  private JLabel custNumLabel;
  private JdbTextField custNameField;
  private JLabel custNameLabel;
  private JdbTextField custTelField;
  private JLabel custTelLabel;
  private JdbComboBox receiveModeCombo;
  private JLabel receiveModeLabel;
  private JdbComboBox deliveryModeCombo;
  private JLabel deliveryModeLabel;
  private JdbTextField delivPstdField;
  private JLabel delivPstdLabel;
  private JdbTextField delivPvnField;
  private JLabel delivPvnLabel;
  private JdbTextField delivCtyField;
  private JLabel delivCtyLabel;
  private JdbTextField delivDistField;
  private JLabel delivDistLabel;
  private JdbTextField delivAddrField;
  private JLabel delivAddrLabel;
  private JdbComboBox trblKindCombo;
  private JLabel trblKindLabel;
  private JLabel trblTypeLabel;
  private JPanel trblTypePanel;
  private JdbTextField trblTypeField;
  private JdbButton trblTypeButton;
  private JLabel trblNameLabel;
  private JdbTextField trblNameField;
  private JLabel trblDescLabel;
  private JdbTextField trblDescField;
  private JLabel estFeeLabel;
  private JdbTextField estFeeField;
  private JLabel paidInAdvLabel;
  private JdbTextField paidInAdvField;
  private JPanel fillerPanel;
  private JCheckBox printCheckBox;
  /**
   * Set on the worker thread during the initial load from the register's first record; it keys the
   * shop lookup, the settlement, the save, the reload and the reprint filter, and it stays null
   * until that load reaches it.
   */
  private BigDecimal shopId;
  /**
   * Brand of the register's shop, read from the shop lookup; it is used as the payment brand
   * filter when brandSource is "SH".
   */
  private String brandId = null;
  /**
   * Stays null unless SHOP_PAY_MODE_CONTROL is on; it is passed unchanged to the payment dialog.
   */
  private RecordSet shopPayModes;
  /**
   * From CUSTOMER_BRAND_CONTROL; when true, accepting tries to narrow the payment dialog by brand.
   */
  private boolean brandControl = false;
  private String brandSource = "";      // "SH": 使用店铺品牌; "MB": 使用商品品牌的主品牌
  /**
   * From SHOP_PAY_MODE_CONTROL; decides whether the shop lookup asks for the shop's payment modes.
   */
  private boolean shopPayModeControl = false;
  /**
   * Cleared only by the hook of a successful initial load; the failure paths close the frame
   * instead.
   */
  private boolean needsInitialLoad = true;
  /**
   * One worker shared by the initial load, accept and reprint; each caller sets its own work and
   * hook, so a job started later runs with whatever callbacks are set at that moment.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * Hand-off records: a selection dialog stores the chosen record here, and the matching column's
   * change listener uses it instead of asking the server, then clears it.
   */
  private Record cardRecord = null;
  private Record prodRecord = null;
  private Record trblTypeRecord = null;
  /**
   * Re-entry guard for the product code change listener while it writes the dependent product
   * columns.
   */
  private boolean prodCodeUpdating = false;
  /**
   * Written on the worker thread by checkAccess and read by the initial-load hook.
   */
  private boolean hasAccess = false;
  /**
   * Built during the initial load only when the report parameter splits into exactly two parts;
   * runReportAction calls it.
   */
  private ActionListener reportAction = null;
  /**
   * From CUSTOMER_REPAIR_ACCEPT_DEFAULT_PRINT_SWITCH; it sets the print checkbox's starting state.
   */
  private boolean defaultPrintSwitch = true;

  /**
   * Loads one saved application by the cashier's shop and the given number in the background,
   * prints it through the report action whatever the print checkbox says, and then empties the
   * form again.
   */
  private void loadByNumber(String craNum) {
    worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // A new stub is created for each call from the current consumer session.
          CustomerRepairApplication rApp = new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(CustomerRepairApplication.class);

          VariantHolder errMsgHolder = new VariantHolder();
          VariantHolder recHolder = new VariantHolder();

          // The first two slots receive the header rows and the prepayment lines; the hook reads
          // them back by those same positions.
          recHolder.value = new RecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), null
          };
          // Documents are looked up by the cashier's shop and the entered number; the third slot
          // of the holder is left null.
          if (!rApp.get(new Object[] {
                shopId, craNum }, recHolder, errMsgHolder)) {
            // A false return turns the server's message into the job's failure, so the hook does
            // not run for this job.
            throw new Exception((String) errMsgHolder.value);
          }

          // The filled RecordSet array becomes the hook's argument.
          return recHolder.value;
        }
      });
    worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook removes itself so that a later worker, for example a save, does not rerun
          // this reprint.
          worker.setHook(null);

          // A null result loads nothing and prints nothing.
          if (result != null) {
            // 反写到显示
            clearRepairData();
            // Cancels any pending edit on the repair row before it is overwritten by the loaded
            // data.
            repairDataSet.cancel();
            // Slot 0 holds the header; the report reads its parameters from this row.
            DataSetHelper.loadFromRecordSet(repairDataSet,
              ((RecordSet[]) result)[0]);

            // Slot 1 holds the prepayment lines, which the report builder hands on as detail rows.
            DataSetHelper.loadFromRecordSet(payDataSet,
              ((RecordSet[]) result)[1]);

            // The report runs on the hook while both data sets still hold the loaded document.
            runReportAction();

            // 清空显示
            clearRepairData();
          }
        }
      });
    worker.start();
  }

  /**
   * Empties both data sets; it is called before loading saved rows so no earlier entry mixes in,
   * and again after printing so the form is blank for the next application.
   */
  private void clearRepairData() {
    repairDataSet.reset();
    repairDataSet.empty();

    payDataSet.reset();
    payDataSet.empty();
  }

  /**
   * With no report action set, which happens when the report parameter is not in "action:name"
   * form, printing does nothing.
   */
  private void runReportAction() {
    if (reportAction != null) {
      reportAction.actionPerformed(null);
    }
  }

  /**
   * Called from the edit listener when a row is added. It requires a product code and a trouble
   * kind, the two fields whose labels are drawn in the caption colour; for example, an empty
   * PROD_CODE throws with prodCodeField as the component to return to, and TRBL_KIND is checked
   * only once the product code passes.
   */
  private void checkRequiredColumns(ReadWriteRow row, ReadRow oldRow)
    throws Exception {
    if (row.getString("PROD_CODE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
        prodCodeField);
    }

    if (row.getString("TRBL_KIND").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("TRBL_KIND"),
        trblKindCombo);
    }
  }

  /**
   * The owner unit comes from the client environment's OWNER_ID, the same value that keys the cash
   * register lookup.
   */
  private void setOwnerUnit() {
    repairDataSet.setBigDecimal("UNIT_ID",
      (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
  }

  /**
   * Asks the permission helper about the "CUSTOMER_REPAIR_ACCEPT" function and keeps only the
   * boolean; the returned message is not shown, and the initial-load hook closes the frame when
   * the answer is false.
   */
  private void checkAccess() throws Exception {
    VariantHolder errMsgHolder = new VariantHolder();

    hasAccess = SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_ACCEPT",
        Global.UNKNOWN_ID, errMsgHolder);
  }

  /**
   * Runs on the worker thread. The eight entries in the result are consumed by position in
   * loadCodeSetData, so the two methods must keep the same order.
   */
  private Object loadInitialData() throws Exception {
    // This holder is used twice, first for the register lookup and later for the shop lookup, so
    // its value is replaced in between.
    VariantHolder userUnitIdHolder = new VariantHolder();
    userUnitIdHolder.value = new TransientRecordSet();

    VariantHolder errMsgHolder = new VariantHolder();

    // Slots 0 to 4 are code sets, 5 is the register record set, 6 the payment modes and 7 the
    // currencies.
    Object[] result = new Object[8];
    // The yes/no code set; it ends up in effectiveDataSet.
    result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    result[1] = SysCodeHelper.getRecordSet("CRA_PROG");
    result[2] = SysCodeHelper.getRecordSet("CRA_RCV_MODE");
    result[3] = SysCodeHelper.getRecordSet("CRA_DELIV_MODE");
    result[4] = SysCodeHelper.getRecordSet("CRA_TRBL_KIND");

    // The cash register is looked up by machine and owner. The user is added as a key only when
    // cashier and shop-employee binding is switched on; otherwise that key is null.
    Object[] keys = new Object[] {
        (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
        BoolStr.getBoolean(SysParameterHelper.getValue(
        "CASHIER_SHOP_EMPLOYEE_BINDING"))
          ?
          Consumer.getDefaultConsumer().getEnv("USER_ID") : null
    };

    // The stub is built from the consumer session on the worker thread, like every server call in
    // this method.
    CashRegister cashRegister = new RMIProxy(
      Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);

    // A false return aborts the load with the server's message, and the corrector then closes the
    // frame.
    if (!cashRegister.get(keys, userUnitIdHolder, errMsgHolder)) {
      throw new RemoteException((String) errMsgHolder.value);
    }

    // Takes the first register record; if the lookup returns no rows, this throws and the frame
    // closes through the corrector.
    shopId = ((RecordSet) userUnitIdHolder.value).getRecord(0).getField(
      "SHOP_ID").getNumber();

    // The same register record set is reused as the source for the shop panel.
    result[5] = (RecordSet) userUnitIdHolder.value;

    // 付款方式验证参数
    shopPayModeControl = BoolStr.getBoolean(SysParameterHelper.getValue(
        "SHOP_PAY_MODE_CONTROL"));

    // Brand control and the brand source are read here once and kept for every accept in this
    // frame.
    brandControl = BoolStr.getBoolean(SysParameterHelper.getValue(
        "CUSTOMER_BRAND_CONTROL"));
    // Holds the raw CUSTOMER_BRAND_SOURCE value; accepting compares it case-insensitively with
    // "SH" and "MB".
    brandSource = SysParameterHelper.getValue("CUSTOMER_BRAND_SOURCE");
    // An empty brand source falls back to "SH" only when shop-brand binding is on; otherwise it
    // stays empty and the product brand is used.
    if(brandSource.length() == 0){
      if(BoolStr.getBoolean(SysParameterHelper.getValue(
            "SHOP_BRAND_CUSTOMER_BINDING"))){
        brandSource = "SH";
      }
    }

    // 获取验证付款方式需要的店铺付款方式，品牌等
    Shop shop = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
        newStub(Shop.class);

    // Six slots are passed so each has its place in the shop record layout, but only slot 0, the
    // shop row, and slot 5, its payment modes, are asked for.
    RecordSet[] shopRecordSet = new RecordSet[6];
    shopRecordSet[0] = new TransientRecordSet();
    // The shop's payment modes are requested only when payment mode control is on; otherwise that
    // slot stays null and shopPayModes stays null.
    if(shopPayModeControl)
      shopRecordSet[5] = new TransientRecordSet();
    else
      shopRecordSet[5] = null;

    // The holder now carries the array for the shop lookup, and the server fills it in place.
    userUnitIdHolder.value = shopRecordSet;
    if(shop.get(shopId, userUnitIdHolder, errMsgHolder)){
      shopRecordSet = (RecordSet[])userUnitIdHolder.value;
      // Takes BRAND_ID from the first shop row; it feeds the "SH" brand filter on accept.
      brandId = shopRecordSet[0].getRecord(0).getField("BRAND_ID").getString();
      if(shopPayModeControl)
        shopPayModes = shopRecordSet[5];

      // Payment modes and currencies are read only on the success branch, so slots 6 and 7 are
      // filled only when the shop lookup succeeds.
      result[6] = PaymentModeHelper.getRecordSet();
      result[7] = CurrencyHelper.getRecordSet();

      // Read before the checkbox is set, so the parameter decides the starting print state.
      defaultPrintSwitch = BoolStr.getBoolean(
          SysParameterHelper.getValue(
              "CUSTOMER_REPAIR_ACCEPT_DEFAULT_PRINT_SWITCH"));
      // This sets the Swing checkbox from the worker thread.
      this.printCheckBox.setSelected(defaultPrintSwitch);

      // For example, a parameter of "A:B:C" splits into three parts and no report action is built.
      String[] actions = SysParameterHelper.getValue(
          "CUSTOMER_REPAIR_ACCEPT_CRA_REPORT_ACTION").split(":");
      // The parameter must hold exactly one ":", for example "A:B", which gives action "A" and
      // report "B"; anything else leaves printing off.
      if (actions.length == 2) {
        // The builder runs each time the action is performed, so the shop, number, parameters and
        // detail rows are read from whatever the data sets hold at that moment.
        reportAction = Report.buildReportAction(null, actions[0],
            new String[] {actions[1]}, new Report.Builder() {
          public void build(String action,
              VariantHolder paramsHolder,
              VariantHolder recHolder) {

            // A fresh holder, separate from the outer method's one, since the builder runs long
            // after this method returns.
            VariantHolder errMsgHolder = new VariantHolder();

            // The printout is registered against the current shop and document number before the
            // report parameters are built; a failed registration stops the print with the server's
            // message.
            if (!DocPrintHelper.register("CRA",
                repairDataSet.getBigDecimal("SHOP_ID"),
                repairDataSet.getString("CRA_NUM"),
                errMsgHolder)) {
              throw new RuntimeException((String) errMsgHolder.value);
            }

            // Report parameters are taken from the current repair row, which is why callers load
            // the saved document before printing.
            paramsHolder.value = Report.buildParametersFromRow(
                repairDataSet, null);

            // The report's detail rows are the payment lines of the current document.
            recHolder.value = payDataSet;
          }
        }, null);
      }

      // The array's slot order must match what loadCodeSetData reads back.
      return result;
    }else{
      // A failed shop lookup throws, and the frame is closed through the corrector.
      throw new Exception((String)errMsgHolder.value);
    }


  }

  /**
   * The index positions must match those filled by loadInitialData.
   */
  private void loadCodeSetData(Object result) {
    // A slot that is not a RecordSet makes a cast throw; the initial-load hook catches it, shows
    // the error and closes the frame.
    Object[] recordSets = (Object[]) result;
    DataSetHelper.loadFromRecordSet(effectiveDataSet, (RecordSet) recordSets[0]);
    DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) recordSets[1]);
    DataSetHelper.loadFromRecordSet(receiveModeDataSet,
      (RecordSet) recordSets[2]);
    DataSetHelper.loadFromRecordSet(deliveryModeDataSet,
      (RecordSet) recordSets[3]);
    DataSetHelper.loadFromRecordSet(troubleKindDataSet,
      (RecordSet) recordSets[4]);

    // Slot 5 is the register record set, which carries the shop columns shown in the shop panel.
    DataSetHelper.loadFromRecordSet(shopDataSet, (RecordSet) recordSets[5]);

    DataSetHelper.loadFromRecordSet(payModeDataSet, (RecordSet) recordSets[6]);
    DataSetHelper.loadFromRecordSet(currencyDataSet, (RecordSet) recordSets[7]);
  }

  /**
   * Building the components may throw; the error is only printed and the frame is still packed, so
   * the frame can appear incomplete instead of failing.
   */
  public CustomerRepairAcceptFrame() {
    setBounds(0, 0, 720, 540);
    try {
      initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // pack sizes the frame from its layout, so the size passed to setBounds gives way to the
    // preferred size.
    pack();
  }

  /**
   * Removes the hook, corrector and resumer, but not the work itself, so a later start without new
   * callbacks runs none of the initial-load reactions.
   */
  private void clearWorkerCallbacks() {
    worker.setHook(null);
    worker.setCorrector(null);
    worker.setResumer(null);
  }

  private void initComponents() throws Exception {
    // First, initialize all the DataSet components
    shopDataSet = new StorageDataSet();
    payModeDataSet = new StorageDataSet();
    currencyDataSet = new StorageDataSet();

    Column shopdataset_shopIdColumn = new Column();
    shopdataset_shopIdColumn.setModel("SHOP.SHOP_ID");
    Column shopdataset_shopNumColumn = new Column();
    shopdataset_shopNumColumn.setModel("SHOP.SHOP_NUM");
    Column shopdataset_shopNameColumn = new Column();
    shopdataset_shopNameColumn.setModel("SHOP.SHOP_NAME");
    // The column models name the SHOP fields, which is how the register result's shop columns are
    // matched on load.
    shopDataSet.setColumns(new Column[] {shopdataset_shopIdColumn,
      shopdataset_shopNumColumn, shopdataset_shopNameColumn});
    // Opened empty; the initial-load hook fills it.
    shopDataSet.open();

    receiveModeDataSet = new StorageDataSet();

    deliveryModeDataSet = new StorageDataSet();

    troubleKindDataSet = new StorageDataSet();

    effectiveDataSet = new StorageDataSet();

    progressDataSet = new StorageDataSet();

    // The header row; column models use the document's field names, for example CRA.PROD_ID, so
    // loading and saving match by model.
    repairDataSet = new StorageDataSet();
    Column masterdataset_westShopIdColumn = new Column();
    masterdataset_westShopIdColumn.setModel("CRA.SHOP_ID");
    // setVisible(0) keeps key and code columns out of generic displays; they are still filled and
    // saved.
    masterdataset_westShopIdColumn.setVisible(0);
    Column masterdataset_shopNumColumn = new Column();
    masterdataset_shopNumColumn.setModel("SHOP.SHOP_NUM");
    Column masterdataset_shopNameColumn = new Column();
    masterdataset_shopNameColumn.setModel("SHOP.SHOP_NAME");
    Column masterdataset_craNumColumn = new Column();
    masterdataset_craNumColumn.setModel("CRA.CRA_NUM");
    Column masterdataset_docDateColumn = new Column();
    masterdataset_docDateColumn.setModel("CRA.DOC_DATE");
    Column masterdataset_openFsclDateColumn = new Column();
    masterdataset_openFsclDateColumn.setModel("CRA.OPEN_FSCL_DATE");
    Column masterdataset_closeFsclDateColumn = new Column();
    masterdataset_closeFsclDateColumn.setModel("CRA.CLS_FSCL_DATE");
    Column masterdataset_unitIdColumn = new Column();
    masterdataset_unitIdColumn.setModel("CRA.UNIT_ID");
    masterdataset_unitIdColumn.setVisible(0);
    Column masterdataset_unitCodeColumn = new Column();
    masterdataset_unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    masterdataset_unitCodeColumn.setVisible(0);
    Column masterdataset_unitNameColumn = new Column();
    masterdataset_unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    masterdataset_unitNameColumn.setVisible(0);
    Column masterdataset_prodIdColumn = new Column();
    masterdataset_prodIdColumn.setModel("CRA.PROD_ID");
    masterdataset_prodIdColumn.setVisible(0);
    Column masterdataset_prodCodeColumn = new Column();
    masterdataset_prodCodeColumn.setModel("PRODUCT.PROD_CODE");
    // Custom-editable lets the product selection dialog supply the value through the custom edit
    // listener.
    masterdataset_prodCodeColumn.setCustomEditable(true);
    // The change listener validates typed codes and writes PROD_ID, PROD_NAME and BRAND_ID; the
    // custom edit listener opens the selection dialog.
    masterdataset_prodCodeColumn.addColumnChangeListener(new
      MasterDataSetProdCodeColumnChangeListener());
    masterdataset_prodCodeColumn.addColumnCustomEditListener(new
      MasterDataSetProdCodeColumnCustomEditListener());
    Column masterdataset_prodNameColumn = new Column();
    masterdataset_prodNameColumn.setModel("PRODUCT.PROD_NAME");
    // Read-only because it is only ever written by the product code listener.
    masterdataset_prodNameColumn.setEditable(false);
    Column masterdataset_brandIdColumn = new Column();
    masterdataset_brandIdColumn.setModel("PROD_CLS.BRAND_ID");
    masterdataset_brandIdColumn.setVisible(0);
    Column masterdataset_custIdColumn = new Column();
    masterdataset_custIdColumn.setModel("CRA.CUST_ID");
    masterdataset_custIdColumn.setVisible(0);
    Column masterdataset_custNumColumn = new Column();
    masterdataset_custNumColumn.setModel("CUST.CUST_NUM");
    masterdataset_custNumColumn.setCustomEditable(true);
    Column masterdataset_custNameColumn = new Column();
    masterdataset_custNameColumn.setModel("CUST.CUST_NAME");
    masterdataset_custNameColumn.setEditable(false);
    Column masterdataset_custOwnerIdColumn = new Column();
    masterdataset_custOwnerIdColumn.setModel("CRA.CUST_OWNER_ID");
    masterdataset_custOwnerIdColumn.setVisible(0);
    Column masterdataset_custOwnerCodeColumn = new Column();
    masterdataset_custOwnerCodeColumn.setModel("CUST_OWNER.CUST_OWNER_CODE");
    masterdataset_custOwnerCodeColumn.setVisible(0);
    Column masterdataset_custOwnerNameColumn = new Column();
    masterdataset_custOwnerNameColumn.setModel("CUST_OWNER.CUST_OWNER_NAME");
    masterdataset_custOwnerNameColumn.setVisible(0);
    Column masterdataset_cardNumColumn = new Column();
    masterdataset_cardNumColumn.setModel("CRA.CARD_NUM");
    // The card number has a custom editor for the card dialog and a change listener that checks
    // typed numbers and fills the customer columns.
    masterdataset_cardNumColumn.addColumnCustomEditListener(new
      MasterDataSetCardNumColumnCustomEditListener());
    masterdataset_cardNumColumn.addColumnChangeListener(new
      MasterDataSetCardNumColumnChangeListener());
    Column masterdataset_custTelNumberColumn = new Column();
    masterdataset_custTelNumberColumn.setModel("CRA.CUST_TEL_NUM");
    Column masterdataset_receiveModeColumn = new Column();
    masterdataset_receiveModeColumn.setModel("CRA.CRA_RCV_MODE");
    masterdataset_receiveModeColumn.setVisible(0);
    Column masterdataset_receiveModeDescColumn = new Column();
    masterdataset_receiveModeDescColumn.setModel("SYS_CODE_DESC.CRA_RCV_MODE_DESC");
    // Choosing a description copies the code set's CODE into CRA_RCV_MODE, and DESCRIPTION is
    // shown for the stored code; the final true limits input to listed values.
    masterdataset_receiveModeDescColumn.setPickList(new PickListDescriptor(receiveModeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"CRA_RCV_MODE"}, "DESCRIPTION", true));
    Column masterdataset_deliveryModeColumn = new Column();
    masterdataset_deliveryModeColumn.setModel("CRA.CRA_DELIV_MODE");
    masterdataset_deliveryModeColumn.setVisible(0);
    // Same pick-list pattern as the receive mode, writing CRA_DELIV_MODE from deliveryModeDataSet.
    Column masterdataset_deliveryModeDescColumn = new Column();
    masterdataset_deliveryModeDescColumn.setModel("SYS_CODE_DESC.CRA_DELIV_MODE_DESC");
    masterdataset_deliveryModeDescColumn.setPickList(new PickListDescriptor(deliveryModeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"CRA_DELIV_MODE"}, "DESCRIPTION", true));
    Column masterdataset_delivPstdColumn = new Column();
    masterdataset_delivPstdColumn.setModel("CRA.DELIV_PSTD");
    Column masterdataset_delivPvnColumn = new Column();
    masterdataset_delivPvnColumn.setModel("CRA.DELIV_PVN");
    Column masterdataset_delivCtyColumn = new Column();
    masterdataset_delivCtyColumn.setModel("CRA.DELIV_CTY");
    Column masterdataset_delivDistrictColumn = new Column();
    masterdataset_delivDistrictColumn.setModel("CRA.DELIV_DIST");
    Column masterdataset_delivAddrColumn = new Column();
    masterdataset_delivAddrColumn.setModel("CRA.DELIV_ADDR");
    Column masterdataset_troubleKindColumn = new Column();
    masterdataset_troubleKindColumn.setModel("CRA.TRBL_KIND");
    masterdataset_troubleKindColumn.setVisible(0);
    Column masterdataset_troubleKindDescColumn = new Column();
    masterdataset_troubleKindDescColumn.setModel("SYS_CODE_DESC.CRA_TRBL_KIND_DESC");
    // The trouble kind description writes TRBL_KIND, the column checked as required when the row
    // is added.
    masterdataset_troubleKindDescColumn.setPickList(new PickListDescriptor(troubleKindDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"TRBL_KIND"}, "DESCRIPTION", true));
    // The trouble type column carries both the selection editor and the change listener that fills
    // TRBL_NAME.
    Column masterdataset_troubleTypeColumn = new Column();
    masterdataset_troubleTypeColumn.addColumnCustomEditListener(new
      MasterDataSetTrblTypeColumnCustomEditListener());
    masterdataset_troubleTypeColumn.addColumnChangeListener(new
      MasterDataSetTrblTypeColumnChangeListener());
    masterdataset_troubleTypeColumn.setModel("CRA.TRBL_TYPE");
    masterdataset_troubleTypeColumn.setVisible(0);
    Column masterdataset_troubleNameColumn = new Column();
    masterdataset_troubleNameColumn.setModel("TRBL_TYPE.TRBL_NAME");
    Column masterdataset_troubleDescColumn = new Column();
    masterdataset_troubleDescColumn.setModel("CRA.TRBL_DESC");
    Column masterdataset_estFeeColumn = new Column();
    masterdataset_estFeeColumn.setModel("CRA.EST_FEE");
    Column masterdataset_paidInAdvColumn = new Column();
    masterdataset_paidInAdvColumn.setModel("CRA.PAID_IN_ADV");
    Column masterdataset_repDescColumn = new Column();
    masterdataset_repDescColumn.setModel("CRA.REP_DESC");
    Column masterdataset_repFeeColumn = new Column();
    masterdataset_repFeeColumn.setModel("CRA.REP_FEE");
    Column masterdataset_stlValColumn = new Column();
    masterdataset_stlValColumn.setModel("CRA.STL_VAL");
    Column masterdataset_curStepNumColumn = new Column();
    masterdataset_curStepNumColumn.setModel("CRA.CUR_STEP_NUM");
    Column masterdataset_oprIdColumn = new Column();
    masterdataset_oprIdColumn.setModel("CRA.OPR_ID");
    masterdataset_oprIdColumn.setVisible(0);
    Column masterdataset_oprNumColumn = new Column();
    masterdataset_oprNumColumn.setModel("OPR.OPR_NUM");
    Column masterdataset_oprNameColumn = new Column();
    masterdataset_oprNameColumn.setModel("OPR.OPR_NAME");
    Column masterdataset_opTimeColumn = new Column();
    masterdataset_opTimeColumn.setModel("CRA.OP_TIME");
    Column masterdataset_chkrIdColumn = new Column();
    masterdataset_chkrIdColumn.setModel("CRA.CHKR_ID");
    masterdataset_chkrIdColumn.setVisible(0);
    Column masterdataset_chkrNumColumn = new Column();
    masterdataset_chkrNumColumn.setModel("CHKR.CHKR_NUM");
    Column masterdataset_chkrNameColumn = new Column();
    masterdataset_chkrNameColumn.setModel("CHKR.CHKR_NAME");
    Column masterdataset_chkTimeColumn = new Column();
    masterdataset_chkTimeColumn.setModel("CRA.CHK_TIME");
    Column masterdataset_effectiveColumn = new Column();
    masterdataset_effectiveColumn.setModel("CRA.EFFECTIVE");
    masterdataset_effectiveColumn.setVisible(0);
    Column masterdataset_effectiveDescColumn = new Column();
    masterdataset_effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    // The effective code is looked up by the same CODE and DESCRIPTION pattern from the yes/no
    // code set.
    masterdataset_effectiveDescColumn.setPickList(new PickListDescriptor(
      effectiveDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
    Column masterdataset_progressColumn = new Column();
    masterdataset_progressColumn.setModel("CRA.PROGRESS");
    masterdataset_progressColumn.setVisible(0);
    Column masterdataset_progressDescColumn = new Column();
    masterdataset_progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    // Progress uses its own code set loaded from "CRA_PROG".
    masterdataset_progressDescColumn.setPickList(new PickListDescriptor(progressDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"PROGRESS"}, "DESCRIPTION", true));
    Column masterdataset_suspendedColumn = new Column();
    masterdataset_suspendedColumn.setModel("CRA.SUSPENDED");
    masterdataset_suspendedColumn.setVisible(0);
    Column masterdataset_suspendedDescColumn = new Column();
    masterdataset_suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    // The suspended and cancelled descriptions reuse the same yes/no code set as effective.
    masterdataset_suspendedDescColumn.setPickList(new PickListDescriptor(effectiveDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"SUSPENDED"}, "DESCRIPTION", true));
    Column masterdataset_cancelledColumn = new Column();
    masterdataset_cancelledColumn.setModel("CRA.CANCELLED");
    masterdataset_cancelledColumn.setVisible(0);
    Column masterdataset_cancelledDescColumn = new Column();
    masterdataset_cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    masterdataset_cancelledDescColumn.setPickList(new PickListDescriptor(effectiveDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"CANCELLED"}, "DESCRIPTION", true));
    Column masterdataset_remarksColumn = new Column();
    masterdataset_remarksColumn.setModel("CRA.REMARKS");
    // All columns are set together before open; the field bindings below refer to them by column
    // name.
    repairDataSet.setColumns(new Column[] {masterdataset_westShopIdColumn,
      masterdataset_shopNumColumn, masterdataset_shopNameColumn,
      masterdataset_craNumColumn, masterdataset_docDateColumn,
      masterdataset_openFsclDateColumn, masterdataset_closeFsclDateColumn,
      masterdataset_unitIdColumn, masterdataset_unitCodeColumn,
      masterdataset_unitNameColumn, masterdataset_prodIdColumn,
      masterdataset_prodCodeColumn, masterdataset_prodNameColumn,
      masterdataset_brandIdColumn, masterdataset_custIdColumn,
      masterdataset_custNumColumn, masterdataset_custNameColumn,
      masterdataset_custOwnerIdColumn, masterdataset_custOwnerCodeColumn,
      masterdataset_custOwnerNameColumn, masterdataset_cardNumColumn,
      masterdataset_custTelNumberColumn, masterdataset_receiveModeColumn,
      masterdataset_receiveModeDescColumn, masterdataset_deliveryModeColumn,
      masterdataset_deliveryModeDescColumn, masterdataset_delivPstdColumn,
      masterdataset_delivPvnColumn, masterdataset_delivCtyColumn,
      masterdataset_delivDistrictColumn, masterdataset_delivAddrColumn,
      masterdataset_troubleKindColumn, masterdataset_troubleKindDescColumn,
      masterdataset_troubleTypeColumn, masterdataset_troubleNameColumn,
      masterdataset_troubleDescColumn, masterdataset_estFeeColumn,
      masterdataset_paidInAdvColumn, masterdataset_repDescColumn,
      masterdataset_repFeeColumn, masterdataset_stlValColumn,
      masterdataset_curStepNumColumn, masterdataset_oprIdColumn,
      masterdataset_oprNumColumn, masterdataset_oprNameColumn,
      masterdataset_opTimeColumn, masterdataset_chkrIdColumn,
      masterdataset_chkrNumColumn, masterdataset_chkrNameColumn,
      masterdataset_chkTimeColumn, masterdataset_effectiveColumn,
      masterdataset_effectiveDescColumn, masterdataset_progressColumn,
      masterdataset_progressDescColumn, masterdataset_suspendedColumn,
      masterdataset_suspendedDescColumn, masterdataset_cancelledColumn,
      masterdataset_cancelledDescColumn, masterdataset_remarksColumn});
    repairDataSet.open();
    // The edit listener is added after open, so it is in place before any row is added and its
    // required-column check runs on each added row.
    repairDataSet.addEditListener(new MasterDataSetEditListener());

    // Payment lines use the CRA_PPY models so they can be saved as the document's second record
    // set.
    payDataSet = new StorageDataSet();
    Column paydataset_lineNumberColumn = new Column();
    paydataset_lineNumberColumn.setModel("CRA_PPY.LINE_NUM");
    paydataset_lineNumberColumn.setVisible(0);
    Column paydataset_payModeIdColumn = new Column();
    paydataset_payModeIdColumn.setModel("CRA_PPY.PAY_MODE_ID");
    paydataset_payModeIdColumn.setVisible(0);
    Column paydataset_payModeCodeColumn = new Column();
    paydataset_payModeCodeColumn.setModel("PAY_MODE.PAY_MODE_CODE");
    paydataset_payModeCodeColumn.setVisible(0);
    // The code, name, external-payment and give-change columns are all looked up from
    // payModeDataSet by PAY_MODE_ID, so each line only has to store the mode's ID.
    paydataset_payModeCodeColumn.setPickList(new PickListDescriptor(payModeDataSet,
       new String[] {"PAY_MODE_ID"},
       new String[] {"PAY_MODE_CODE"}, new String[] {"PAY_MODE_ID"},
       "PAY_MODE_CODE", true));

    Column paydataset_payModeNameColumn = new Column();
    paydataset_payModeNameColumn.setModel("PAY_MODE.PAY_MODE_NAME");
    paydataset_payModeNameColumn.setPickList(new PickListDescriptor(payModeDataSet,
       new String[] {"PAY_MODE_ID"},
       new String[] {"PAY_MODE_NAME"}, new String[] {"PAY_MODE_ID"},
       "PAY_MODE_NAME", true));
    // The caption is replaced with the "PAY_MODE" caption instead of the column's own label.
    paydataset_payModeNameColumn.setCaption(DataModel.getDefault()
      .getCaption("PAY_MODE"));

    // Looked up from the chosen payment mode by PAY_MODE_ID and kept hidden on each line.
    Column paydataset_externalPaymentColumn = new Column();
    paydataset_externalPaymentColumn.setModel("PAY_MODE.EX_PMTD");
    paydataset_externalPaymentColumn.setVisible(0);
    paydataset_externalPaymentColumn.setPickList(new PickListDescriptor(payModeDataSet,
        new String[] {"PAY_MODE_ID"},
        new String[] {"EX_PMTD"}, new String[] {"PAY_MODE_ID"},
        "EX_PMTD", true));

    Column paydataset_giveChangeColumn = new Column();
    paydataset_giveChangeColumn.setModel("PAY_MODE.GIVE_CHG");
    paydataset_giveChangeColumn.setVisible(0);
    paydataset_giveChangeColumn.setPickList(new PickListDescriptor(payModeDataSet,
        new String[] {"PAY_MODE_ID"},
        new String[] {"GIVE_CHG"}, new String[] {"PAY_MODE_ID"},
        "GIVE_CHG", true));

    Column paydataset_currencyIdColumn = new Column();
    paydataset_currencyIdColumn.setModel("CRA_PPY.CURR_ID");
    paydataset_currencyIdColumn.setVisible(0);

    Column paydataset_currencyNameColumn = new Column();
    paydataset_currencyNameColumn.setModel("CURR_TYPE.CURR_NAME");
    // The currency name is looked up from currencyDataSet by CURR_ID in the same way.
    paydataset_currencyNameColumn.setPickList(new PickListDescriptor(currencyDataSet,
       new String[] {"CURR_ID"},
       new String[] {"CURR_NAME"}, new String[] {"CURR_ID"},
       "CURR_NAME", true));
    paydataset_currencyNameColumn.setCaption(DataModel.getDefault().getCaption(
      "CURR_TYPE"));

    Column paydataset_cardNumColumn = new Column();
    paydataset_cardNumColumn.setModel("CRA_PPY.CARD_NUM");

    // The card password column is hidden so it is never shown in a grid of payment lines.
    Column paydataset_cardPswdColumn = new Column();
    paydataset_cardPswdColumn.setVisible(0);
    paydataset_cardPswdColumn.setModel("CARD.CARD_PSWD");

    // The original amount, exchange rate and paid amount are stored on each line as entered
    // through the payment dialog.
    Column paydataset_originalPaidColumn = new Column();
    paydataset_originalPaidColumn.setModel("CRA_PPY.ORG_PAY_VAL");

    Column paydataset_rateToPaidColumn = new Column();
    paydataset_rateToPaidColumn.setModel("CRA_PPY.EXCH_RATE");

    Column paydataset_paidColumn = new Column();
    paydataset_paidColumn.setModel("CRA_PPY.PAY_VAL");

    Column paydataset_referenceColumn = new Column();
    paydataset_referenceColumn.setModel("CRA_PPY.REF_NUM");
    paydataset_referenceColumn.setVisible(0);

    Column paydataset_serialColumn = new Column();
    paydataset_serialColumn.setModel("CRA_PPY.SWF_NUM");
    paydataset_serialColumn.setVisible(0);

    Column paydataset_validDateColumn = new Column();
    paydataset_validDateColumn.setModel("CRA_PPY.CARD_VALD");
    paydataset_validDateColumn.setVisible(0);

    // A hidden aggregate column that holds the largest LINE_NUM among the payment lines.
    Column paydataset_maxLineNumberColumn = new Column();
    paydataset_maxLineNumberColumn.setVisible(0);
    // With no grouping columns the maximum runs over every payment line in the data set.
    paydataset_maxLineNumberColumn.setAgg(new AggDescriptor(null, "LINE_NUM",
      new MaxAggOperator()));
    paydataset_maxLineNumberColumn.setCalcType(2);
    paydataset_maxLineNumberColumn.setModel("CRA_PPY.LINE_NUM");
    // The aggregate gets its own name, MAX_LINE_NUM, distinct from the LINE_NUM column whose model
    // it shares.
    paydataset_maxLineNumberColumn.setColumnName("MAX_LINE_NUM");

    payDataSet.setColumns(new Column[] {paydataset_lineNumberColumn,
      paydataset_payModeIdColumn, paydataset_payModeCodeColumn,
      paydataset_payModeNameColumn, paydataset_externalPaymentColumn,
      paydataset_giveChangeColumn,
      paydataset_currencyIdColumn, paydataset_currencyNameColumn,
      paydataset_cardNumColumn, paydataset_cardPswdColumn,
      paydataset_originalPaidColumn, paydataset_rateToPaidColumn,
      paydataset_paidColumn, paydataset_referenceColumn, paydataset_serialColumn,
      paydataset_validDateColumn, paydataset_maxLineNumberColumn});
    // Opened empty; it is filled by the payment dialog or by a reload.
    payDataSet.open();



    // The title is formed from the "ACCEPTOR_OF" pattern with the "REPAIRMENT" caption, and the
    // same title labels the worker and every message dialog.
    setTitle(MessageFormat.format(
      DataModel.getDefault().getCaption("ACCEPTOR_OF"),
      DataModel.getDefault().getCaption("REPAIRMENT")));
    // This listener runs the initial load on open and the worker interrupt and disposal on close.
    addInternalFrameListener(new ThisInternalFrameListener());

    setIconifiable(true);
    setResizable(true);
    setMaximizable(true);
    setClosable(true);
    // With nothing done by default, closing goes only through the listener's closing handler,
    // which interrupts the worker and disposes the frame.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, BorderLayout.NORTH);
    // Each toolbar button takes its icon and tooltip from its action, and the text is cleared
    // afterwards so only the icon shows.
    closeButton = new JButton();
    closeButton.setAction(closeAction);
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
    // An empty panel between the buttons and the print checkbox.
    toolBarSpacerPanel = new JPanel();
    toolBar.add(toolBarSpacerPanel);
    printCheckBox = new JCheckBox(DataModel.getDefault().getCaption("PRINT"));
    // setAction gives the checkbox the action's "PRINT" name, the same caption it was created
    // with.
    printCheckBox.setAction(printSwitchAction);
    toolBar.add(printCheckBox);

    mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    shopPanel = new JPanel();
    shopPanel.setBorder(new TitledBorder(null, MessageFormat.format(
      DataModel.getDefault().getCaption("INFO_OF"),
      DataModel.getDefault().getCaption("SHOP")), TitledBorder.DEFAULT_JUSTIFICATION,
      TitledBorder.DEFAULT_POSITION, null, null));
    // Columns 0, 3 and 6 are 5-pixel gaps; labels sit in columns 1 and 4 and fields in 2 and 5.
    GridBagLayout gbDosAgg = new GridBagLayout();
    gbDosAgg.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    gbDosAgg.rowHeights = new int[] {0, 5};
    shopPanel.setLayout(gbDosAgg);
    mainPanel.add(shopPanel, BorderLayout.NORTH);
    shopNumLabel = new JLabel();
    shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    shopPanel.add(shopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    shopNumField = new JdbTextField();
    shopNumField.setDataSet(shopDataSet);
    shopNumField.setColumnName("SHOP_NUM");
    shopNumField.setColumns(10);
    shopNumField.setEditable(false);
    // Both shop fields are read-only, since the shop comes from the cash register and not from the
    // user.
    shopPanel.add(shopNumField, new GridBagConstraints(2, 0, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    shopNameLabel = new JLabel();
    shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    shopPanel.add(shopNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    shopNameField = new JdbTextField();
    shopNameField.setDataSet(shopDataSet);
    shopNameField.setColumnName("SHOP_NAME");
    shopNameField.setEditable(false);
    shopPanel.add(shopNameField, new GridBagConstraints(5, 0, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    repairPanel = new JPanel();
    GridBagLayout gbRepairPanel = new GridBagLayout();
    // Only the field columns 2, 5 and 8 take spare width, so labels keep their natural size.
    gbRepairPanel.columnWeights = new double[] {0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0};
    // Even rows hold fields and odd rows are 5-pixel gaps, so the field rows are 0, 2, 4 and so on
    // up to 14.
    gbRepairPanel.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    gbRepairPanel.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    repairPanel.setLayout(gbRepairPanel);
    repairPanel.setBorder(new TitledBorder(null, MessageFormat.format(
      DataModel.getDefault().getCaption("INFO_OF"),
      DataModel.getDefault().getCaption("REPAIRMENT")),
      TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
      null));
    mainPanel.add(repairPanel, BorderLayout.CENTER);

    prodCodeLabel = new JLabel();
    prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));
    // The caption colour marks product code and trouble kind, the two fields checked when the row
    // is added.
    prodCodeLabel.setForeground(SystemColor.activeCaption);
    repairPanel.add(prodCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    // The product code field and its find button share one cell through a BorderLayout panel, the
    // button on the east side.
    prodCodePanel = new JPanel();
    prodCodePanel.setLayout(new BorderLayout());
    repairPanel.add(prodCodePanel, new GridBagConstraints(2, 0, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    prodCodeField = new JdbTextField();
    prodCodeField.setColumns(15);
    prodCodeField.setDataSet(repairDataSet);
    prodCodeField.setColumnName("PROD_CODE");
    prodCodePanel.add(prodCodeField);
    // The button is bound to the same PROD_CODE column as the field beside it.
    prodCodeButton = new JdbButton();
    prodCodeButton.setDataSet(repairDataSet);
    prodCodeButton.setColumnName("PROD_CODE");
    prodCodeButton.setMargin(new Insets(0, 0, 0, 0));
    prodCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
      .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    prodCodePanel.add(prodCodeButton, BorderLayout.EAST);
    prodNameLabel = new JLabel();
    prodNameLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_NAME"));
    repairPanel.add(prodNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    prodNameField = new JdbTextField();
    prodNameField.setDataSet(repairDataSet);
    prodNameField.setColumnName("PROD_NAME");
    // Read-only because only the product code listener writes the name.
    prodNameField.setEditable(false);
    prodNameField.setColumns(8);
    // The product name spans columns 5 to 8, filling the rest of the first row.
    repairPanel.add(prodNameField, new GridBagConstraints(5, 0, 4, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    cardNumLabel = new JLabel();
    cardNumLabel.setText(DataModel.getDefault().getLabel("CRA.CARD_NUM"));
    repairPanel.add(cardNumLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    // The card number field is editable; a typed number is checked by the card change listener.
    cardNumField = new JdbTextField();
    cardNumField.setColumns(8);
    cardNumField.setDataSet(repairDataSet);
    cardNumField.setColumnName("CARD_NUM");
    cardNumField.setEditable(true);
    repairPanel.add(cardNumField, new GridBagConstraints(2, 2, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    custNumLabel = new JLabel();
    custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
    repairPanel.add(custNumLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    custNumField = new JdbTextField();
    custNumField.setColumns(15);
    custNumField.setDataSet(repairDataSet);
    custNumField.setColumnName("CUST_NUM");
    // The customer number is read-only; it is filled from the card record.
    custNumField.setEditable(false);
    repairPanel.add(custNumField, new GridBagConstraints(5, 2, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    custNameLabel = new JLabel();
    custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
    repairPanel.add(custNameLabel, new GridBagConstraints(7, 2, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    custNameField = new JdbTextField();
    custNameField.setColumns(15);
    custNameField.setDataSet(repairDataSet);
    custNameField.setColumnName("CUST_NAME");
    custNameField.setEditable(true);
    repairPanel.add(custNameField, new GridBagConstraints(8, 2, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));

    custTelLabel = new JLabel();
    custTelLabel.setText(DataModel.getDefault().getLabel("CRA.CUST_TEL_NUM"));
    repairPanel.add(custTelLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    custTelField = new JdbTextField();
    custTelField.setColumns(8);
    custTelField.setDataSet(repairDataSet);
    custTelField.setColumnName("CUST_TEL_NUM");
    custTelField.setEditable(true);
    repairPanel.add(custTelField, new GridBagConstraints(2, 4, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    receiveModeLabel = new JLabel();
    receiveModeLabel.setText(DataModel.getDefault().getLabel(
      "CRA.CRA_RCV_MODE"));
    repairPanel.add(receiveModeLabel, new GridBagConstraints(4, 4, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    receiveModeCombo = new JdbComboBox();
    // A prototype of eight characters fixes the combo's width instead of sizing it from its items.
    receiveModeCombo.setPrototypeDisplayValue(
      StringUtilities.stringOfChar('A', 8));
    receiveModeCombo.setDataSet(repairDataSet);
    receiveModeCombo.setColumnName("CRA_RCV_MODE_DESC");
    repairPanel.add(receiveModeCombo, new GridBagConstraints(5, 4, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    deliveryModeLabel = new JLabel();
    deliveryModeLabel.setText(DataModel.getDefault().getLabel(
      "CRA.CRA_DELIV_MODE"));
    repairPanel.add(deliveryModeLabel, new GridBagConstraints(7, 4, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    deliveryModeCombo = new JdbComboBox();
    deliveryModeCombo.setPrototypeDisplayValue(
      StringUtilities.stringOfChar('A', 8));
    deliveryModeCombo.setDataSet(repairDataSet);
    deliveryModeCombo.setColumnName("CRA_DELIV_MODE_DESC");
    repairPanel.add(deliveryModeCombo, new GridBagConstraints(8, 4, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    delivPstdLabel = new JLabel();
    delivPstdLabel.setText(DataModel.getDefault().getLabel("CRA.DELIV_PSTD"));
    repairPanel.add(delivPstdLabel, new GridBagConstraints(1, 6, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    delivPstdField = new JdbTextField();
    delivPstdField.setColumns(8);
    delivPstdField.setDataSet(repairDataSet);
    delivPstdField.setColumnName("DELIV_PSTD");
    delivPstdField.setEditable(true);
    repairPanel.add(delivPstdField, new GridBagConstraints(2, 6, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    delivPvnLabel = new JLabel();
    delivPvnLabel.setText(DataModel.getDefault().getLabel("CRA.DELIV_PVN"));
    repairPanel.add(delivPvnLabel, new GridBagConstraints(4, 6, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    delivPvnField = new JdbTextField();
    delivPvnField.setEditable(true);
    delivPvnField.setColumns(8);
    delivPvnField.setDataSet(repairDataSet);
    delivPvnField.setColumnName("DELIV_PVN");
    repairPanel.add(delivPvnField, new GridBagConstraints(5, 6, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    delivCtyLabel = new JLabel();
    delivCtyLabel.setText(DataModel.getDefault().getLabel("CRA.DELIV_CTY"));
    repairPanel.add(delivCtyLabel, new GridBagConstraints(7, 6, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    delivCtyField = new JdbTextField();
    delivCtyField.setEditable(true);
    delivCtyField.setColumns(8);
    delivCtyField.setDataSet(repairDataSet);
    delivCtyField.setColumnName("DELIV_CTY");
    repairPanel.add(delivCtyField, new GridBagConstraints(8, 6, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    delivDistLabel = new JLabel();
    delivDistLabel.setText(DataModel.getDefault().getLabel("CRA.DELIV_DIST"));
    repairPanel.add(delivDistLabel, new GridBagConstraints(1, 8, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    delivDistField = new JdbTextField();
    delivDistField.setEditable(true);
    delivDistField.setColumns(8);
    delivDistField.setDataSet(repairDataSet);
    delivDistField.setColumnName("DELIV_DIST");
    repairPanel.add(delivDistField, new GridBagConstraints(2, 8, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    delivAddrLabel = new JLabel();
    delivAddrLabel.setText(DataModel.getDefault().getLabel("CRA.DELIV_ADDR"));
    repairPanel.add(delivAddrLabel, new GridBagConstraints(4, 8, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    delivAddrField = new JdbTextField();
    delivAddrField.setDataSet(repairDataSet);
    delivAddrField.setColumnName("DELIV_ADDR");
    delivAddrField.setEditable(true);
    // The address spans four grid columns, from 5 to 8.
    repairPanel.add(delivAddrField, new GridBagConstraints(5, 8, 4, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    trblKindLabel = new JLabel();
    trblKindLabel.setText(DataModel.getDefault().getLabel("CRA.TRBL_KIND"));
    trblKindLabel.setForeground(SystemColor.activeCaption);
    repairPanel.add(trblKindLabel, new GridBagConstraints(1, 10, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    // The trouble kind combo shows the description column, which writes the required TRBL_KIND
    // code through its pick list.
    trblKindCombo = new JdbComboBox();
    trblKindCombo.setPrototypeDisplayValue(
      StringUtilities.stringOfChar('A', 8));
    trblKindCombo.setDataSet(repairDataSet);
    trblKindCombo.setColumnName("CRA_TRBL_KIND_DESC");
    repairPanel.add(trblKindCombo, new GridBagConstraints(2, 10, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    trblTypeLabel = new JLabel();
    trblTypeLabel.setText(DataModel.getDefault().getLabel("CRA.TRBL_TYPE"));
    repairPanel.add(trblTypeLabel, new GridBagConstraints(4, 10, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    trblTypePanel = new JPanel();
    trblTypePanel.setLayout(new BorderLayout());
    repairPanel.add(trblTypePanel, new GridBagConstraints(5, 10, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    // The trouble type field and find button share one cell in the same way as the product code.
    trblTypeField = new JdbTextField();
    trblTypeField.setDataSet(repairDataSet);
    trblTypeField.setColumnName("TRBL_TYPE");
    trblTypePanel.add(trblTypeField);
    trblTypeButton = new JdbButton();
    trblTypeButton.setDataSet(repairDataSet);
    trblTypeButton.setColumnName("TRBL_TYPE");
    trblTypeButton.setMargin(new Insets(0, 0, 0, 0));
    trblTypeButton.setIcon(new ImageIcon(getClass().getClassLoader()
      .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    trblTypePanel.add(trblTypeButton, BorderLayout.EAST);
    trblNameLabel = new JLabel();
    trblNameLabel.setText(DataModel.getDefault().getLabel("TRBL_TYPE.TRBL_NAME"));
    repairPanel.add(trblNameLabel, new GridBagConstraints(7, 10, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    trblNameField = new JdbTextField();
    // Read-only because the trouble name comes from the trouble type record.
    trblNameField.setEditable(false);
    trblNameField.setDataSet(repairDataSet);
    trblNameField.setColumnName("TRBL_NAME");
    repairPanel.add(trblNameField, new GridBagConstraints(8, 10, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    trblDescLabel = new JLabel();
    trblDescLabel.setText(DataModel.getDefault().getLabel("CRA.TRBL_DESC"));
    repairPanel.add(trblDescLabel, new GridBagConstraints(1, 12, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    trblDescField = new JdbTextField();
    trblDescField.setColumns(8);
    trblDescField.setDataSet(repairDataSet);
    trblDescField.setColumnName("TRBL_DESC");
    trblDescField.setEditable(true);
    // The trouble description spans seven grid columns, from 2 to 8.
    repairPanel.add(trblDescField, new GridBagConstraints(2, 12, 7, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    estFeeLabel = new JLabel();
    estFeeLabel.setText(DataModel.getDefault().getLabel("CRA.EST_FEE"));
    repairPanel.add(estFeeLabel, new GridBagConstraints(1, 14, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    // The estimated fee is entered directly and is not used in settlement.
    estFeeField = new JdbTextField();
    estFeeField.setColumns(8);
    estFeeField.setDataSet(repairDataSet);
    estFeeField.setColumnName("EST_FEE");
    estFeeField.setEditable(true);
    repairPanel.add(estFeeField, new GridBagConstraints(2, 14, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    paidInAdvLabel = new JLabel();
    paidInAdvLabel.setText(DataModel.getDefault().getLabel("CRA.PAID_IN_ADV"));
    repairPanel.add(paidInAdvLabel, new GridBagConstraints(4, 14, 1, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
      0, 0));
    // The prepaid amount decides on accept whether the payment dialog is shown.
    paidInAdvField = new JdbTextField();
    paidInAdvField.setColumns(8);
    paidInAdvField.setDataSet(repairDataSet);
    paidInAdvField.setColumnName("PAID_IN_ADV");
    paidInAdvField.setEditable(true);
    repairPanel.add(paidInAdvField, new GridBagConstraints(5, 14, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    fillerPanel = new JPanel();
    fillerPanel.setLayout(new BorderLayout());
    // A filler row that takes the spare vertical space; the negative top inset pulls it up over
    // the last gap row.
    repairPanel.add(fillerPanel, new GridBagConstraints(1, 15, 1, 1, 0, 1,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(-30, 0, 5, 0),
      0, 0));

    // Given to the worker when the frame opens, as the place where background jobs are shown.
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);
  }

  /**
   * Saves the current repair row as a new application and confirms it, after collecting any
   * prepayment.
   */
  private class AcceptAction extends AbstractAction {
    AcceptAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
      // The icon is loaded only at run time, so a GUI designer can create the action without the
      // image resource.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("ACCEPT"));
    }

    /**
     * A prepayment of zero skips the payment dialog and the row is saved straight away; any
     * non-zero amount, including a negative one, goes through settlement first.
     */
    public void actionPerformed(ActionEvent e) {
// 无预付订金，直接保存
      if(repairDataSet.getBigDecimal("PAID_IN_ADV").compareTo(BigDecimal.ZERO) != 0){
// 有预付订金，弹出付款窗口
        payDataSet.empty();

        // The filter map is passed to the payment dialog; only the BRAND_LIST and CUST_CARD_NUM
        // keys are set here.
        HashMap filters = new HashMap();

        // 验证付款方式
        if(brandControl){
          // Starts from the product's brand, which the product code listener wrote into the row.
          String docBrandId = repairDataSet.getString("BRAND_ID");
          // The comparison ignores case, so "sh" also selects the shop's brand.
          if(brandSource.equalsIgnoreCase("SH")){
            docBrandId = brandId;
          }else if(brandSource.equalsIgnoreCase("MB") && docBrandId.length() > 0){
            // With "MB" and, for example, a product brand "X", the filter becomes X's main brand;
            // with any other source, including empty, the product brand is used as it is.
            docBrandId = (BrandHelper.getByBrandId(docBrandId)).getField("MAIN_BRAND_ID").getString();
          }

          // When no brand can be found, no filter is set, so the dialog is not narrowed to
          // nothing.
          if(docBrandId.length() > 0)
            filters.put("BRAND_LIST", docBrandId);
        }

        // A non-empty card number is passed so the payment dialog can relate card payments to the
        // customer's card.
        if((!repairDataSet.isNull("CARD_NUM")) && repairDataSet.getString("CARD_NUM").length() > 0)
          filters.put("CUST_CARD_NUM", repairDataSet.getString("CARD_NUM"));

        // The prepaid amount is passed as the total, as the amount due and as the default to pay.
        // If the user cancels settlement, nothing is saved.
        if(!DocPayDialog.settle(CustomerRepairAcceptFrame.this, shopId,
                               repairDataSet.getBigDecimal("PAID_IN_ADV"),
                               repairDataSet.getBigDecimal("PAID_IN_ADV"),
                               repairDataSet.getBigDecimal("PAID_IN_ADV"),
                               filters, shopPayModes, payDataSet))
          return;
      }

      // The save runs on the worker thread, so the data sets are changed off the Swing thread
      // while the worker holds the frame.
      worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            // The owner unit and the shop are written just before post, so that
            // checkRequiredColumns, which runs on add, has already checked the fields the user
            // entered.
            setOwnerUnit();
            // The shop is always the register's shop, whatever the row held before.
            repairDataSet.setBigDecimal("SHOP_ID", shopId);
            // Posting the new row runs the adding listener, so a missing product code or trouble
            // kind fails the job before anything is sent.
            repairDataSet.post();
            // Posts any pending payment line edit so the delta includes it.
            payDataSet.post();

            // The third slot is left null; only the header and the payment lines are sent.
            DeltaRecordSet[] dataRecordSets = new DeltaRecordSet[3];
            dataRecordSets[0] = new DeltaRecordSet();
            dataRecordSets[1] = new DeltaRecordSet();

            // The header and the payment lines are converted into delta record sets in slots 0 and
            // 1.
            DataSetHelper.saveToDeltaRecordSet(repairDataSet, dataRecordSets[0],
              false, false);

            DataSetHelper.saveToDeltaRecordSet(payDataSet, dataRecordSets[1],
              false, false);

            // The add keys are the shop and the row's current document number.
            Object[] addKeys = new Object[] {
                repairDataSet.getBigDecimal("SHOP_ID"),
                repairDataSet.getString("CRA_NUM")
            };
            // keyHolder receives the key of the new application, which confirm then needs.
            VariantHolder keyHolder = new VariantHolder();
            VariantHolder recHolder = new VariantHolder();
            // The first two slots receive the saved header and payment lines, which the hook loads
            // back for printing.
            recHolder.value = new RecordSet[] {
                new TransientRecordSet(), new TransientRecordSet(), null
            };
            VariantHolder errMsgHolder = new VariantHolder();

            CustomerRepairApplication rApp = new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(CustomerRepairApplication.class);

            // A false return turns the server's message into the job's failure, so nothing is
            // reloaded or printed.
            if (!rApp.add(addKeys, dataRecordSets, keyHolder, recHolder,
                          errMsgHolder)) {
              throw new RemoteException((String) errMsgHolder.value);
            }

            // The application is confirmed right after it is added, using the key the server
            // returned; if confirming fails, the add has already been sent.
            if (!rApp.confirm(keyHolder.value, null, errMsgHolder)) {
              throw new RemoteException((String) errMsgHolder.value);
            }

            // Slot 0 is the new key and slot 1 the saved record sets; the hook reads only slot 1.
            return new Object[] {keyHolder.value, recHolder.value};
          }
      });
    // The hook is left set after this run, so the next worker started from this frame reuses it
    // until it is replaced.
    worker.setHook(new WireWorker.Hook() {
        public void hook(Object arg) {
          // The done message is shown before the saved data is reloaded and printed.
          JOptionPane.showMessageDialog(CustomerRepairAcceptFrame.this,
              DataModel.getDefault().getSentence("MSG_DONE"),
              CustomerRepairAcceptFrame.this.getTitle(),
              JOptionPane.INFORMATION_MESSAGE);

          // The saved record sets hold server-side values, for example the document number, so
          // printing uses them and not the edited row.
          RecordSet[] savedRecs = (RecordSet[]) ((Object[]) arg)[1];
          clearRepairData();
          DataSetHelper.loadFromRecordSet(repairDataSet, savedRecs[0]);
          DataSetHelper.loadFromRecordSet(payDataSet, savedRecs[1]);

          // Printing after a save follows the checkbox, unlike a reprint, which always prints.
          if (printCheckBox.isSelected()) {
            runReportAction();
          }

          // The form is emptied only after printing, because the report reads its parameters from
          // the current repair row.
          clearRepairData();
        }
      });
      // Starts the add-and-confirm job with the hook set above.
      worker.start();
    }
  }

  /**
   * Closes the frame the same way as the window's close button.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Firing the closing event makes the frame listener interrupt the worker and dispose the
      // frame.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /**
   * Checks a card number before it is stored and copies the card's customer into the row.
   */
  private class MasterDataSetCardNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Runs before the new value is stored, so throwing here rejects the value and keeps the old
     * one.
     */
    public void validate(DataSet dataSet, Column column, Variant value) throws
      Exception {

      // An empty card number is stored as null and clears the customer fields, so no customer from
      // an earlier card stays attached to the row.
      if (value.getString().length() == 0) {
        // Turns the empty string into an assigned null, so the column holds null rather than an
        // empty string.
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("CUST_ID");
        dataSet.setAssignedNull("CUST_NAME");
        dataSet.setAssignedNull("CUST_NUM");
      } else {
        // A card picked through the dialog is already in cardRecord, so only a typed card number
        // that differs from it is checked with the server.
        if (cardRecord == null ||
            !cardRecord.getField("CARD_NUM").getString().equals(value.
          getString())) {
          // The usable-card check is a server call made during field validation, so the edit waits
          // for it.
          Card card = new RMIProxy(Consumer.getDefaultConsumer().
                                          getSession()).newStub(Card.class);
          VariantHolder recHolder = new VariantHolder();
          recHolder.value = new TransientRecordSet();
          VariantHolder errMsgHolder = new VariantHolder();
          try {
            if (!card.checkUsable(value.getString(), recHolder, errMsgHolder)) {
              throw new Exception((String) errMsgHolder.value);
            }

            // The first returned record is taken as the card, and its customer fields are copied
            // below.
            cardRecord = ((RecordSet) recHolder.value).getRecord(0);
          } catch (Exception ex) {
            // Any failure in the check, including the server's own message, is rethrown as a
            // data-aware error tied to the card field, so the user is taken back to that field.
            throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                          ex.getMessage(),
                                          column,
                                          cardNumField);
          }
        }

        // Both paths, dialog and typed, end here, so the customer columns always come from the
        // card record accepted for this value.
        dataSet.setBigDecimal("CUST_ID",
                              cardRecord.getField("CUST_ID").
                              getNumber());
        dataSet.setString("CUST_NUM",
                              cardRecord.getField("CUST_NUM").
                              getString());
        dataSet.setString("CUST_NAME",
                              cardRecord.getField("CUST_NAME").
                              getString());

        // Cleared so that the next edit of the card number is validated again rather than reusing
        // this record.
        cardRecord = null;
      }
    }
  }

  /**
   * Opens the card selection dialog and returns the chosen card number as the new value.
   */
  private class MasterDataSetCardNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result;

      // A null result means the dialog was cancelled, and the column keeps its value.
      if ( (result = CardSelectDialog.select(CustomerRepairAcceptFrame.this, null, false, false)) != null) {
        // Stored so the change listener that runs for the returned value recognises this card and
        // skips the server check.
        cardRecord = result.getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(cardRecord.getField("CARD_NUM").
                              getString());
        // The customer columns are written here and again by the change listener from the same
        // record.
        dataSet.setBigDecimal("CUST_ID",
                              cardRecord.getField("CUST_ID").
                              getNumber());
        dataSet.setString("CUST_NUM",
                              cardRecord.getField("CUST_NUM").
                              getString());
        dataSet.setString("CUST_NAME",
                              cardRecord.getField("CUST_NAME").
                              getString());
        // The returned Variant becomes the column value, which runs the change listener next.
        return value;
      } else
        return null;
    }
  }

  /**
   * Links the required-column check to adding a row to repairDataSet.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
      // No previous row is passed, since an added row has none.
      checkRequiredColumns(row, null);
    }
  }

  /**
   * Resolves a product code to a product and fills the product columns.
   */
  private class MasterDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) throws
      Exception {

      // The entered code; the lookup and the comparison with prodRecord both use it.
      String newValue = value.getString();

      // The listener writes PROD_ID, PROD_NAME and BRAND_ID itself; this flag makes any re-entry
      // during those writes return at once instead of looking the product up again.
      if (prodCodeUpdating) {
        return;
      }

      // An empty code nulls only PROD_ID; PROD_NAME and BRAND_ID keep whatever they held.
      if (newValue.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
      } else {

        // prodRecord is preset by the selection dialog; when the typed code matches it, the server
        // lookup is skipped and the selected record is used as it is.
        if (prodRecord == null ||
            !prodRecord.getField("PROD_CODE").getString().equals(newValue)) {
          VariantHolder recHolder = new VariantHolder();
          recHolder.value = new TransientRecordSet();
          VariantHolder errMsgHolder = new VariantHolder();

          // The product helper takes this frame as its parent along with the code, and reports
          // failure through the error holder.
          if (!ProductHelper.getByNumber(newValue, true,
                                         CustomerRepairAcceptFrame.this,
                                         recHolder, errMsgHolder)) {
            // The server's message becomes the validation failure, so the typed code is rejected.
            throw new Exception((String) errMsgHolder.value);

          }

          // The first matching record is used as the product.
          prodRecord = ((RecordSet) recHolder.value).getRecord(0);

          // The entered value is replaced by the code stored on the product record, so the column
          // holds the canonical code and not the text the user typed.
          value.setString(prodRecord.getField("PROD_CODE").
                          getString());
        }

        // The flag is cleared in finally so that a failed write cannot leave it set, which would
        // make every later product code pass without a lookup.
        prodCodeUpdating = true;
        try {

          // These writes can trigger column change events, which is why the guard above is set
          // around them.
          dataSet.setBigDecimal("PROD_ID", prodRecord.getField("PROD_ID").getNumber());
          dataSet.setString("PROD_NAME", prodRecord.getField("PROD_NAME").getString());
          dataSet.setString("BRAND_ID", prodRecord.getField("BRAND_ID").getString());

        } finally {
          prodCodeUpdating = false;
        }

        // Cleared after use so that a stale record cannot satisfy the next comparison; every later
        // edit is checked against the server unless the dialog has just supplied a record.
        prodRecord = null;
      }
    }
  }

  /**
   * Opens the product selection dialog and returns only the chosen code, leaving the dependent
   * columns to the change listener.
   */
  private class MasterDataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {

      // 选择商品后，只返回编号，其余字段由编号的ColumnChangeListener填写
      RecordSet result;

      // Cancelling the dialog returns null and the column is not changed.
      if ( (result = ProductSelectDialog.select(CustomerRepairAcceptFrame.this, null,
                                    false, false)) != null) {
        // Stored so the change listener matches the returned code and skips its server lookup.
        prodRecord = result.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(prodRecord.getField("PROD_CODE").
                          getString());
        return value;
      } else {
        return null;
      }

    }
  }

  /**
   * Resolves a trouble type code and fills TRBL_NAME.
   */
  private class MasterDataSetTrblTypeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      // An empty trouble type is stored as null together with its name, so the row does not keep a
      // name that no longer matches a code.
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        // The column under validation is also set to an assigned null on the data set, together
        // with its name.
        dataSet.setAssignedNull("TRBL_TYPE");
        dataSet.setAssignedNull("TRBL_NAME");
      } else {
        // The record is preset by the selection frame; a typed code that differs from it is
        // fetched from the server.
        if (trblTypeRecord == null ||
            !trblTypeRecord.getField("TRBL_TYPE").getString().equals(value.
          getString())) {

          VariantHolder recHolder = new VariantHolder();
          recHolder.value = new TransientRecordSet();
          VariantHolder errMsgHolder = new VariantHolder();

          // The trouble type stub is created for each lookup from the consumer session.
          TroubleType tmptrType = new RMIProxy(Consumer.
                                                               getDefaultConsumer().
                                                               getSession()).
                                  newStub(TroubleType.class);

          try {
            // The code is looked up as typed; a false return makes the server's message the error.
            if (!tmptrType.get(value.getString(),
                                     recHolder,
                                     errMsgHolder)) {
              throw new Exception((String) errMsgHolder.value);
            }
            // The first returned record is taken as the trouble type.
            trblTypeRecord = ((RecordSet) recHolder.value).getRecord(0);
          } catch (Exception ex) {
            // Any lookup failure, including the server's message, becomes a data-aware error tied
            // to the trouble type field.
            throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                          ex.getMessage(),
                                          column,
                                          trblTypeField);
          }
        }

        // The code and the name are both written from the record, so they always come from the
        // same trouble type.
        dataSet.setString("TRBL_TYPE",
                              trblTypeRecord.getField("TRBL_TYPE").
                              getString());
        dataSet.setString("TRBL_NAME",
                              trblTypeRecord.getField("TRBL_NAME").
                              getString());

        // Cleared after use so that a stale record cannot match the next value.
        trblTypeRecord = null;
      }
    }
  }

  /**
   * Lets the user pick a trouble type from a selection frame and returns its code.
   */
  private class MasterDataSetTrblTypeColumnCustomEditListener implements ColumnCustomEditListener{
    public Variant customEdit(DataSet dataSet, Column column){
      RecordSet result;
      // A new selection frame is built each time the button is used.
      TroubleTypeFrame tmpFrame = new TroubleTypeFrame();
      if ((result = tmpFrame.select(CustomerRepairAcceptFrame.this, true, false)) != null) {
        // Stored so the change listener recognises the returned code and skips its server lookup.
        trblTypeRecord = result.getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(trblTypeRecord.getField("TRBL_TYPE").
                              getString());
        // TRBL_TYPE is written directly here as well as through the returned value.
        dataSet.setString("TRBL_TYPE",
                              trblTypeRecord.getField("TRBL_TYPE").
                              getString());
        return value;
      } else
        return null;
    }
  }


  /**
   * Lets the user pick an application of this shop and today's date by number and reprints it.
   */
  private class PrintAction extends AbstractAction {
    PrintAction(){
      super(DataModel.getDefault().getCaption("PRINT"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/print.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("PRINT"));
    }

    /**
     * Builds a filter of shop and today's date, asks for a document number, and loads that
     * document for printing.
     */
    public void actionPerformed(ActionEvent e) {
      // A document is not loaded for reprinting while another background job is running.
      if (!worker.isIdle()) {
        return;
      }
      // Both conditions hang under one AND node, so a document must match the shop and the date.
      ConditionTree tree = new ConditionTree();
      tree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode branchNode = new ConditionLeafNode("SHOP_ID",
          RecordFieldFormat.NUMBER, "=");
      // Uses the register's shop, so only this shop's documents can be chosen.
      branchNode.setNumber(shopId);
      tree.addChildLast(tree.getRoot(), branchNode);

      // The date comes from the server through SysInformation, not from the client clock.
      SysInformation sysInfo = new RMIProxy(Consumer.
          getDefaultConsumer().
          getSession()).newStub(SysInformation.class);

      // Only documents of this shop dated on the server's current date can be chosen for reprint.
      ConditionLeafNode dateNode = new ConditionLeafNode("DOC_DATE",
        RecordFieldFormat.DATE, "=");
      try {
        // A failure to read the server time is rethrown unchecked, so the action ends without a
        // dialog.
        dateNode.setDate(sysInfo.now());
      } catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
      }
      tree.addChildLast(tree.getRoot(), dateNode);

      String result;

      // An empty result from the number dialog means nothing was chosen, and nothing is loaded.
      if ((result = DocNumberInputDialog.input(CustomerRepairAcceptFrame.this, "CRA", "CRA_NUM", tree)).
          length() > 0) {

        // The load runs in the background and prints from its hook.
        loadByNumber(result);
      }
    }
  }

  /**
   * The action behind the print checkbox, which decides whether a successful accept prints.
   */
  private class PrintSwitchAction extends AbstractAction {
    PrintSwitchAction(){
      super(DataModel.getDefault().getCaption("PRINT"), null);
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("PRINT"));
    }

    /**
     * For example, a click on the checkbox that ticks it leaves it ticked, while a call from
     * another source flips it from ticked to unticked.
     */
    public void actionPerformed(ActionEvent e) {
      // A click on the checkbox itself keeps the state the click gave it; invoked from anywhere
      // else, the action toggles the state.
      if(e.getSource() == CustomerRepairAcceptFrame.this.printCheckBox)
        CustomerRepairAcceptFrame.this.printCheckBox.setSelected(CustomerRepairAcceptFrame.this.printCheckBox.isSelected());
      else
        CustomerRepairAcceptFrame.this.printCheckBox.setSelected(!CustomerRepairAcceptFrame.this.printCheckBox.isSelected());
    }
  }

  /**
   * Runs the initial load when the frame opens and releases resources when it closes.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent
                                          param1) {
      // The initial load runs once, even if the frame is opened again.
      if (!needsInitialLoad) {
        return;
      }

      // Attaches the worker to this frame's title and bottomPanel, passing the toolbar and main
      // panel with them, before any job starts.
      worker.attachDesktop(getTitle(),
        3, bottomPanel,
        new Component[] {toolBar, mainPanel});
      // Registers repairDataSet so its data errors, such as a missing required column, are
      // reported against this frame; it is deregistered when the frame closes.
      DataSetExceptionAdapter.getDefaultAdapter().
        registerDataSets(new DataSet[] {repairDataSet},
          CustomerRepairAcceptFrame.this);

      // Data loading runs before the permission check; if loading throws, checkAccess is not
      // reached and the corrector closes the frame.
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Object result = loadInitialData();
          checkAccess();
          return result;
        }
      });
      // A failed or interrupted load closes the frame. The callbacks are cleared first so they
      // cannot fire again on a later worker run.
      worker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable ex) {
          clearWorkerCallbacks();
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      worker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          clearWorkerCallbacks();
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          clearWorkerCallbacks();
          // Cleared before the code tables are loaded, so even a failed table load does not run
          // the initial load again.
          needsInitialLoad = false;
          boolean loadCodeSetDataOk = true;
          try {
            // Fills the pick-list and shop data sets on the hook, after the worker has finished.
            loadCodeSetData(result);
          } catch (Exception error) {
            loadCodeSetDataOk = false;
            JOptionPane.showMessageDialog(CustomerRepairAcceptFrame.this,
                                          ExceptionFormat.format(error),
                                          getTitle(),
                                          JOptionPane.ERROR_MESSAGE);
          }

          // The frame is closed when the user lacks the function permission or the code tables
          // could not be loaded.
          if (!hasAccess || !loadCodeSetDataOk) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        }
      });
      worker.start();
    }

    /**
     * Interrupts any running job, then disposes the frame, which also fires the closed event
     * handled below.
     */
    public void internalFrameClosing(InternalFrameEvent param1) {
      worker.interrupt();
      dispose();
    }

    /**
     * Disposes the top-level window holding the toolbar, and unregisters the data set error
     * handling registered when the frame opened.
     */
    public void internalFrameClosed(InternalFrameEvent param1) {
      // The toolbar's top-level ancestor is used to find the window to dispose; if it is not a
      // Window, nothing is disposed.
      Container c = toolBar.getTopLevelAncestor();
      if (c instanceof Window) {
        ((Window) c).dispose();
      }
      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
        new DataSet[] {repairDataSet});
    }
  }
}
