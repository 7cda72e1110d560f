/*
 * Provides a master-detail window for gift coupon bills, where each bill belongs to one shop and
 * its detail rows list retail bills, each carrying that bill's total as SELL_VAL and a PS_VAL
 * computed from a formula. prepareData runs in the background and fetches the boolean and progress
 * code sets, and prepared then loads them into the sets behind the description pick lists.
 * Entering a shop number or a fiscal date reloads the formula cached in gcFormula, and the RLB_NUM
 * change listener applies that formula to each detail row. The confirm, redo, execute and abolish
 * actions all go through runAction, which calls the matching remote GiftCouponBill method for one
 * or several selected rows and loads the returned record sets back into those rows. showRowStatus
 * enables these actions from each row's PROGRESS and CANCELLED values and the user's rights for
 * that row's shop.
 */
package com.jalratro.crosslink.retail.coupon.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.retail.counter.client.RetailBillFrame;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.retail.coupon.intf.GiftCouponBill;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Basic Implementation of Gift-Coupon Bill Maintain Frame.<br>
 * 零售赠票主单维护主单窗口基本类。
 */
public class GiftCouponBillFrame extends MasterDetailFrame {
  /**
   * The four action instances are shared by their menu items, by showStatus and showRowStatus,
   * which enable or disable them, and by runAction, which picks the remote method from the
   * action's class.
   */
  private ConfirmAction confirmAction;
  private RedoAction redoAction;
  private AbolishAction abolishAction;
  private ExecuteAction executeAction;

  /**
   * Holds the record chosen in the shop dialog until the SHOP_NUM change listener uses it, which
   * saves that listener a remote lookup, and then clears it.
   */
  private Record shopRecord = null;

  private JPanel basicInfoPanel;
  private JLabel shopNumLabel;
  private JdbTextField shopNameField;
  private JLabel shopNameLabel;
  private JdbButton shopFindButton;
  private JdbTextField shopNumField;
  private JPanel shopNumPanel;
  private JdbLabel oprNumLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JdbLabel extrNumLabel;
  private JdbLabel extrNameLabel;
  private JLabel extrLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField gcbNumField;
  private JLabel gcbNumLabel;
  private JdbDatePicker fsclDatePicker;
  private JLabel fsclDateLabel;
  private JdbLabel sumSellValLabel;
  private JLabel sumSellValTitleLabel;
  private JdbLabel sumPsValLabel;
  private JLabel sumPsValTitleLabel;
  private JdbTextField ttlSellValField;
  private JdbTextField ttlPsValField;
  private JLabel sellValLabel;
  private JLabel psValLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JdbTextField execTimeField;
  private JLabel execTimeLabel;
  private JPanel basicInfoFillerPanel;
  private JPanel remarksPanel;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JMenuItem runMenuItem;
  private JMenuItem abolishMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private JPanel oprFooterPanel;
  private JPanel progressPanel;
  private JdbLabel progressDescLabel;
  private JLabel cancelledLabel;
  private JPanel footerFillerPanel;
  private JdbLabel footerSellValLabel;
  private JLabel footerSellValTitleLabel;
  private JdbLabel footerPsValLabel;
  private JLabel footerPsValTitleLabel;
  private JPanel summaryFillerPanel;

  /**
   * Code sets behind the EFFECTIVE, PROGRESS and CANCELLED description pick lists; they are
   * created empty in initComponents and filled in prepared().
   */
  private StorageDataSet progressCodeSet;
  private StorageDataSet booleanCodeSet;

  /**
   * Cache passed from the RLB_NUM picker to the RLB_NUM change listener, which uses it when the
   * numbers match and then sets it back to null.
   */
  protected Record rlbRecord = null;

  //用于储存零售赠票赠送方式公式
  private String gcFormula = null;
  //用于储存每次加载赠送方式公式的店铺编号,以减少取出赠送方式公式时网络操作的次数.
  private BigDecimal currentShopId = new BigDecimal(0);
  //用于储存最后一次使用的日期,日期变化时需要再次读取赠送方式公式.
  private Date currentDate = new Date();
  //用于存储单据查询默认返回的天数
  private int defaultFilterDays = -1;
  /**
   * Basic Constructor Method
   */
  public GiftCouponBillFrame() {
    // The actions are built before initComponents because the menu items created there bind to
    // these instances.
    confirmAction = new ConfirmAction();
    redoAction = new RedoAction();
    abolishAction = new AbolishAction();
    executeAction = new ExecuteAction();

    // The fixed bounds are only a starting size; pack() below resizes the frame to the preferred
    // sizes of the laid-out components, including the table panes sized from row heights.
    setBounds(0, 0, 730, 660);
    try {
      // A failure while building the columns or the layout is only printed, so the frame is still
      // packed and opened.
      initComponents();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  /**
   * Customize the operation to be executed in the background thread for
   * the initial operation of the Frame.<br>
   * 自定义以在后台线程中为窗口初始化操作执行的操作。
   *
   * @return Arguments
   * @throws Exception
   */
  protected Object prepareData() throws Exception {
    // The entity class and the key columns (shop id plus bill number) tell the base frame which
    // remote entity to load and how to build a master key, and detail rows are keyed by RLB_NUM.
    entityClass = GiftCouponBill.class;
    keyColumns = new String[] {
        "SHOP_ID", "GCB_NUM"};
    detailKeyColumns.put(detailDataSet, new String[] {
                         "RLB_NUM"});

    // The order of the two code sets here must match the indexes that prepared() reads: BOOLEAN at
    // index 0 and GCB_PROG at index 1.
    Object[] data = new Object[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("GCB_PROG")};
    // DOC_NUMBER_EDITABLE is read as a patterned code table, and the entry for "GCB" is turned
    // into a boolean and registered with gcbNumField in masterComponents.
    masterComponents.put(gcbNumField,
                         BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "GCB"}, null)));

    try {
      // A positive DEFAULT_DAYS_IN_DOC_FILTER turns on the default date range in initializeFilter;
      // a missing or non-numeric value leaves -1, which turns it off.
      defaultFilterDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
      // keep the default when the parameter is missing or invalid
    }
    return data;
  }

  /**
   * Customize the operation to be executed in the UI thread after the initial
   * operation of the Frame is executed.<br>
   * 自定义以在窗口初始化操作执行完毕后在UI线程中执行的操作。
   *
   * @param o
   *          Arguments
   */
  protected void prepared(Object o) {
    Object[] objs = (Object[]) o;
    // The pick lists built in initComponents already point at these sets, so loading them here
    // lets the description columns show text for the codes in each row.
    DataSetHelper.loadFromRecordSet(booleanCodeSet, (RecordSet) objs[0]);
    DataSetHelper.loadFromRecordSet(progressCodeSet, (RecordSet) objs[1]);
    // The cancelled marker starts hidden, and showRowStatus shows it or hides it for each current
    // row.
    cancelledLabel.setVisible(false);
  }

  /**
   * Customize the customization of the condition bar.<br>
   * 自定义以进行条件栏的定制。
   */
  protected void prepareConditions() {
    // The picker opens a shop dialog for SHOP_NUM and a personnel dialog for OPR_NUM and EXTR_NUM,
    // both limited to the consumer's OWNER_ID and both allowing several selections.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {"SHOP_NUM", "OPR_NUM", "EXTR_NUM"}, new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {
        Object val = null;
        RecordSet rs = null;
        if (conditionItem.name.equals("SHOP_NUM")) {
          if ((rs = SysOwnerUnitSelectDialog.select(
              GiftCouponBillFrame.this, (BigDecimal) Consumer.
              getDefaultConsumer().getEnv("OWNER_ID"), "SH", null, true, true)) !=
              null) {
            // When several records are chosen, the condition gets a String[] of numbers in dialog
            // order; when one is chosen it gets a plain String, so single and multiple choices
            // reach the condition in different shapes.
            if (rs.recordCount() > 1) {
              val = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ( (String[]) val)[i] = rs.getRecord(i).getField("UNIT_NUM").
                    getString();
              }
            } else {
              val = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        }
        else if (conditionItem.name.equals("OPR_NUM") ||
                 conditionItem.name.equals("EXTR_NUM")) {
          if ((rs = SysOwnerPersonnelSelectDialog.select(
              GiftCouponBillFrame.this, (BigDecimal) Consumer.
              getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true)) !=
              null) {
            if (rs.recordCount() > 1) {
              val = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ( (String[]) val)[i] = rs.getRecord(i).getField("PRSNL_NUM").
                    getString();
              }
            } else {
              val = rs.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }
        // When the dialog is cancelled val stays null, the holder is not written, and false tells
        // the caller that nothing was picked.
        if (val != null) {
          value.value = val;
        }
        return val != null;
      }
    });
  }

  /**
   * Customize the Permission Declaration.<br>
   * 自定义以进行权限声明。
   *
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    // These frame-level rights are checked against Global.UNKNOWN_ID rather than a shop; the
    // per-shop confirm, redo, abolish and execute rights are checked in showRowStatus.
    VariantHolder operands = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "GIFT_COUPON_BILL_VIEW", Global.UNKNOWN_ID, operands);
    canInsert = SysUserPaHelper.validate(null, "GIFT_COUPON_BILL_ADD", Global.UNKNOWN_ID, operands);
    canModify = SysUserPaHelper.validate(null, "GIFT_COUPON_BILL_MODIFY", Global.UNKNOWN_ID, operands);
    canDelete = SysUserPaHelper.validate(null, "GIFT_COUPON_BILL_DELETE", Global.UNKNOWN_ID, operands);
  }

  /**
   * Set the status of the operation button as appropriate in the current state
   * of the Frame.<br>
   * 根据窗口当前状态设置各操作按钮状态。
   */
  protected void showStatus() {
    super.showStatus();
    // With no rows and no new row being edited there is no bill to act on, so all four bill
    // actions are disabled after the base class has set its own buttons.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      abolishAction.setEnabled(false);
      executeAction.setEnabled(false);
    }
  }

  /**
   * Determine if the MasterDataSet's current row can be modified.<br>
   * 判断主单文件当前行是否可修改。
   *
   * @return True if the MasterDataSet's current row can be modified
   */
  protected boolean canModifyRow() {
    // Editing is allowed only at progress PG and only when the row is not cancelled; every other
    // combination returns false.
    String progress = masterDataSet.getString("PROGRESS");
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if (progress.equals("PG") && !cancelled) {
      return true;
    }
    return false;
  }

  /**
   * Determine if the MasterDataSet's current row can be deleted.<br>
   * 判断主单文件当前行是否可删除。
   *
   * @return True if the MasterDataSet's current row can be deleted
   */
  protected boolean canDeleteRow() {
    // Deletion is allowed at progress PG or CN as long as the row is not cancelled; any other
    // progress code, or a cancelled row, returns false.
    String progress = masterDataSet.getString("PROGRESS");
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if (progress.equals("PG") || progress.equals("CN")) {
      if (!cancelled) {
        return true;
      }
      else {
        return false;
      }

    }
    return false;
  }
  /**
   * Display the MasterDataSet's current status in the current state of the
   * Frame.<br>
   * 根据窗口当前状态显示主单文件当前行状态。
   */
  protected void showRowStatus() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    // The red cancelled marker follows the current row's CANCELLED flag whether or not the row has
    // unsaved changes.
    cancelledLabel.setVisible(cancelled);
    boolean confirm = false;
    boolean redo = false;
    boolean abolish = false;
    boolean execute = false;
    VariantHolder operands = new VariantHolder();
    BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");
    // While the frame reports unsaved changes, all four flags keep their false defaults, so none
    // of the bill actions can start until the edit is saved or undone.
    if (!isModified()) {
      // When several list rows are selected, each action is enabled only if every selected row
      // qualifies; the && chain short-circuits, so once a flag is false no more permission checks
      // are made for that action.
      if (listTable.getSelectedRowCount() > 1) {
        boolean masterLoading = this.masterLoading;
        // masterLoading is set and data set events are switched off while the cursor walks the
        // selected rows, so moving between rows does not fire the frame's row-change handling; the
        // finally block puts back the row, the events and the old flag.
        this.masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int row = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();

          confirm = true;
          redo = true;
          abolish = true;
          execute = true;

          for (int selectedRow : selectedRows) {
            // Selected list indexes are used directly as master data set row numbers.
            masterDataSet.goToRow(selectedRow);
            BigDecimal shopIdS = masterDataSet.getBigDecimal("SHOP_ID");
            String progressS = masterDataSet.getString("PROGRESS");
            boolean cancelledS = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

            // Rules for each row: confirm needs PG, redo and execute need CN, and abolish needs PG
            // or CN; all of them also need the row not to be cancelled and the user to hold the
            // matching right for that row's SHOP_ID.
            confirm = confirm && progressS.equals("PG") && !cancelledS &&
                SysUserPaHelper.validate(null, "GIFT_COUPON_BILL_CONFIRM", shopIdS, operands);
            redo = redo && (progressS.equals("CN") && !cancelledS) &&
                SysUserPaHelper.validate(null, "GIFT_COUPON_BILL_REDO", shopIdS, operands);
            abolish = abolish && (!cancelledS) && (progressS.equals("PG") || progressS.equals("CN"))
                && SysUserPaHelper.validate(null, "GIFT_COUPON_BILL_ABOLISH", shopIdS, operands);
            execute = execute && (progressS.equals("CN") && !cancelledS) &&
                SysUserPaHelper.validate(null, "GIFT_COUPON_BILL_EXECUTE", shopIdS, operands);
          }
        }
        finally {
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          this.masterLoading = masterLoading;
        }
      }
      else {
        // With one row or none selected, the same rules are applied to the current row only, using
        // its own SHOP_ID for the rights check.
        confirm = progress.equals("PG") && !cancelled &&
            SysUserPaHelper.validate(null, "GIFT_COUPON_BILL_CONFIRM", shopId, operands);
        redo = progress.equals("CN") && !cancelled &&
            SysUserPaHelper.validate(null, "GIFT_COUPON_BILL_REDO", shopId, operands);
        abolish = !cancelled && (progress.equals("PG") || progress.equals("CN"))
            && SysUserPaHelper.validate(null, "GIFT_COUPON_BILL_ABOLISH", shopId, operands);
        execute = progress.equals("CN") && !cancelled &&
            SysUserPaHelper.validate(null, "GIFT_COUPON_BILL_EXECUTE", shopId, operands);
      }
    }

    // Each pair first sets the opposite value and then the computed one, so the second call of
    // each pair decides the final enabled state.
    confirmAction.setEnabled(!confirm);
    confirmAction.setEnabled(confirm);
    redoAction.setEnabled(!redo);
    redoAction.setEnabled(redo);
    abolishAction.setEnabled(!abolish);
    abolishAction.setEnabled(abolish);
    executeAction.setEnabled(!execute);
    executeAction.setEnabled(execute);
  }

  /**
   * Display the current status of the DetailDataSet in the current state of the
   * Frame.<br>
   * 根据窗口当前状态显示明细文件当前行状态。
   */
  protected void showDetailStatus() {
    super.showDetailStatus();
  }

  /**
   * Days of records to be loaded
   * @param dataset DataSet
   */
  protected void initializeFilter(DataSet dataset) {
    // Example: with defaultFilterDays 7, TO_DATE is today and FROM_DATE is today minus 6 days, so
    // the range covers seven days including today; zero or the default -1 sets nothing.
    if (defaultFilterDays > 0) {
      Calendar cal = Calendar.getInstance();
      String column = "DOC_DATE#TO_DATE";

      //set to date
      if (null != dataset.hasColumn(column)) {
        // hasColumn returns the column or null, so each bound is written only when the filter data
        // set has that column.
        dataset.setDate(column, new java.sql.Date(cal.getTimeInMillis()));
      }

      //set from date
      column = "DOC_DATE#FROM_DATE";
      if (null != dataset.hasColumn(column)) {
        // The calendar is moved back only after TO_DATE has been written, so the same Calendar
        // gives both bounds.
        cal.add(Calendar.DAY_OF_MONTH, -(defaultFilterDays -1));
        dataset.setDate(column, new java.sql.Date(cal.getTimeInMillis()));
      }
    }
  }
  /**
   * Customize Print Preparation<br>
   * 自定义以进行打印准备。
   */
  protected void prepareReport() {
    VariantHolder message = new VariantHolder();
    // The print is registered under document type GCB for the current shop and bill number; if
    // registration is refused, the server's message is thrown as a RuntimeException and printing
    // stops.
    if (!DocPrintHelper.register("GCB",
                                 masterDataSet.getBigDecimal("SHOP_ID"),
                                 masterDataSet.getString("GCB_NUM"),
                                 message)) {
      throw new RuntimeException( (String) message.value);
    }
  }

  /**
   * Customize the data sources to be used when printing the specified table body
   * strip.<br>
   * 自定义以获得打印指定表体条时要使用的数据源。
   *
   * @param stripName  The name of the specified body band
   * @return Data sources, can be DataSet, RecordSet, byte[]
   */
  protected Object buildReportDataSource(String stripName) {
    // The report's detailIndex property is 1-based, so a value of "1" selects
    // detailDataSets.get(0); a missing or non-numeric property makes parseInt throw.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("GCB",
        stripName, "detailIndex")) - 1);
  }

  /**
   * Validating the current line of the master data set.<br>
   * 验证主单文件当前行。
   *
   * @param row
   *          Current line of primary file
   * @param oldRow
   *          Original data of the master file line
   * @throws Exception
   */
  protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
    // The shop number is the only field this method requires on the master row, and the error is
    // tied to shopNumField.
    if (row.getString("SHOP_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SHOP_NUM"), shopNumField);
    }
  }

  /**
   * Validating the current line of the DetailDataSet.<br>
   * 验证明细文件当前行。
   *
   * @param dataSet      The data file for which the current line is located
   * @param row          Rows to be validated
   * @param oldRow       If the original line of the row is being edited, this is the original data of the row
   * @throws Exception
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
                                ReadRow oldRow) throws Exception {
    if (dataSet == detailDataSet) {
      // Before each required-field error the detail tab is brought to the front, so the cell the
      // error points to in detailTable is visible.
      if (row.isNull("RLB_NUM")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("RLB_NUM"),
                                          detailTable);
      }
      // New rows and rows without a line number get the current maximum plus one; for example,
      // with MAX_LINE_NUM at 3 the row gets 4.
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
                          dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.
            ONE));
      }
      // SELL_VAL and PS_VAL are read-only in the grid and are filled only by the RLB_NUM change
      // listener, so a null here means that listener did not set them, for example when no formula
      // was loaded or applying the formula failed.
      if (row.isNull("SELL_VAL")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("SELL_VAL"),
                                          detailTable);
      }
      if (row.isNull("PS_VAL")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PS_VAL"), detailTable);
      }
    }
  }

  /**
   * The basic method of building a long-running operation in the background
   * thread in which the action click is initiated.<br>
   * 构建 action 点击时启动后台线程执行的长耗操作的基本方法。
   *
   * @param action
   *          Operational Action
   */
  private void runAction(final Action action) {
    // The selection and the current internal row are captured before the worker starts;
    // rowInternals is allocated only when more than one row is selected, and its null value marks
    // single-row mode for both the work and the hook.
    final int[] rows = listTable.getSelectedRows();
    final long savedRow = masterDataSet.getInternalRow();
    final long[] rowInternals = rows.length > 1 ? new long[rows.length] : null;

    // The work step maps the action's class to the name of the remote method, finds that method by
    // reflection and calls it through an RMI stub on the default consumer's session.
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String methodName = "";

        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        }
        else if (action instanceof RedoAction) {
          methodName = "redo";
        }
        else if (action instanceof AbolishAction) {
          methodName = "abolish";
        }
        else if (action instanceof ExecuteAction) {
          methodName = "execute";
        }

        // All four remote methods share the signature (key, data holder, message holder) and
        // return a Boolean success flag, which is what the reflective call below relies on.
        Method method = GiftCouponBill.class.getMethod(
            methodName,
            new Class[] {
            Object.class, VariantHolder.class,
            VariantHolder.class});
        VariantHolder<RecordSet[]> data = new VariantHolder<> ();
        VariantHolder message = new VariantHolder();
        GiftCouponBill entity = new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).newStub(GiftCouponBill.
            class);

        // In multi-row mode the cursor is moved to each selected row so that buildKey() reads that
        // row's key, and the internal row id is recorded so the hook can find the same row again.
        if (rowInternals != null) {
          boolean masterLoading = GiftCouponBillFrame.this.masterLoading;
          GiftCouponBillFrame.this.masterLoading = true;
          GiftCouponBillFrame.this.masterDataSet.enableDataSetEvents(false);
          Object[] results = new Object[rowInternals.length];
          try {
            for (int i = 0; i < rowInternals.length; i++) {
              GiftCouponBillFrame.this.masterDataSet.goToRow(rows[i]);
              rowInternals[i] = GiftCouponBillFrame.this.masterDataSet.
                  getInternalRow();

              // The data holder is reset before each call with a three-slot array in which only
              // the first slot is pre-created, because each call writes its own result into it.
              data.value = new TransientRecordSet[] {
                  new TransientRecordSet(), null, null};

              // A false result throws the server's message as a RemoteException; the loop stops
              // there and the results collected for earlier rows are not returned.
              if (!((Boolean) method.invoke(
                  entity,
                  new Object[] {
                  buildKey(), data, message})).
                  booleanValue()) {
                throw new RemoteException((String) message.value);
              }

              results[i] = data.value;
            }
            return results;
          }
          finally {
            // The cursor always goes back to the row that was current before the run, and events
            // and masterLoading are restored, even when a call fails.
            GiftCouponBillFrame.this.masterDataSet.goToInternalRow(savedRow);
            GiftCouponBillFrame.this.masterLoading = masterLoading;
            GiftCouponBillFrame.this.masterDataSet.enableDataSetEvents(true);
          }
        }
        else {
          // Single-row mode calls the remote method once with the current row's key and returns
          // the filled record set array directly.
          data.value = new TransientRecordSet[] {
              new TransientRecordSet(), null, null};

          if (!((Boolean) method.invoke(
              entity,
              new Object[] {
              buildKey(), data, message})).
              booleanValue()) {
            throw new RemoteException((String) message.value);
          }
          return data.value;
        }
      }
    });
    // The hook receives the work's result and first removes itself from the worker, so a later run
    // of the shared worker does not call it again.
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        GiftCouponBillFrame.this.worker.setHook(null);

        if (rowInternals != null) {
          boolean masterLoading = GiftCouponBillFrame.this.masterLoading;
          GiftCouponBillFrame.this.masterLoading = true;
          GiftCouponBillFrame.this.masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < rowInternals.length; i++) {
              // Each result is loaded into the row it came from by internal row id, because
              // results[i] was built in the same order as rowInternals.
              GiftCouponBillFrame.this.masterDataSet.goToInternalRow(
                  rowInternals[i]);
              loadEntity((RecordSet[]) ((Object[]) result)[i]);
            }
          }
          finally {
            GiftCouponBillFrame.this.masterDataSet.goToInternalRow(savedRow);
            GiftCouponBillFrame.this.masterLoading = masterLoading;
            GiftCouponBillFrame.this.masterDataSet.enableDataSetEvents(true);
          }
        }
        else {
          loadEntity((RecordSet[]) result);
        }

        // showStatus refreshes the action states, because the reloaded rows may now have a
        // different progress or cancelled value.
        showStatus();
      }
    });
    worker.start();
  }

  /**
   * Parse a string holding two decimals separated by ":".<br>
   * 解析含有":"的两个decimal的字符串。
   *
   * @param origin
   *          The source string of the formula
   * @param factors
   *          The part of the factor
   * @param singleValue
   *          The unit value part
   * @throws RemoteException
   * @return True if parsing successfully
   */
  private boolean parseKeyPair(String origin, VariantHolder<BigDecimal> factors,
                               VariantHolder<BigDecimal> singleValue) throws RemoteException {
    try {
      // The string is split at its first colon, so "100:10" gives factors 100 and singleValue 10;
      // with no colon, or a colon at index 0, both holders are left unchanged and true is still
      // returned.
      int i = origin.indexOf(":");
      if (i > 0) {
        factors.value = new BigDecimal(origin.substring(0, i));
        singleValue.value = new BigDecimal(origin.substring(i + 1, origin.length()));
      }
    }
    catch (Exception e) {
      // A number that cannot be parsed comes back as a RemoteException carrying the formatted
      // exception text.
      throw new RemoteException(ExceptionFormat.format(e));
    }
    return true;
  }

  /**
   * Loading the formula, default value: System parameter GC_ISSUING_FORMULA.<br>
   * 赠送方式默认值为系统参数GC_ISSUING_FORMULA。
   *
   * @param shopId
   *          Shop SHOP_ID
   * @param fsclDate
   *          Fiscal date
   * @throws RuntimeException
   */
  private void loadGcFormula(BigDecimal shopId, java.util.Date fsclDate) throws RuntimeException {
    // A null or zero shop id returns at once and keeps whatever formula is already cached.
    if (shopId == null || shopId.intValue() == 0) {
      return;
    }
    else if (shopId.intValue() != currentShopId.intValue() || (fsclDate == null || fsclDate != null && fsclDate.compareTo(currentDate) != 0)) {
      // gcFormula is cleared and the new shop id is stored before the remote call, so a failed or
      // empty lookup leaves no formula from the previous shop.
      gcFormula = null;
      currentShopId = shopId;
      try {
        Shop proxy = new RMIProxy(Consumer.getDefaultConsumer()
                                         .getSession()).newStub(Shop.class);
        VariantHolder data = new VariantHolder();
        VariantHolder message = new VariantHolder();

        // Seven slots are passed; the code reads only slot 0, whose first record supplies
        // FSCL_DATE and GC_FML, and slot 6, whose rows carry FROM_DATE, TO_DATE and GC_FML.
        data.value = new TransientRecordSet[] {
            new TransientRecordSet(), null, null, null, null, null,
            new TransientRecordSet()};
        if (proxy.get(shopId, data, message)) {
          RecordSet customer = ((RecordSet[]) data.value)[0];
          RecordSet salePriceSchema = ((RecordSet[]) data.value)[6];

          if (salePriceSchema != null && salePriceSchema.recordCount() > 0 &&
              customer != null && customer.recordCount() > 0) {
            // Without a given date, the FSCL_DATE of slot 0's first record is used; currentDate is
            // updated only on this path, when both record sets have rows.
            fsclDate = (fsclDate == null ? customer.getRecord(0).getField("FSCL_DATE").getDate() : fsclDate);
            currentDate = fsclDate;

            java.util.Date fromDate;
            java.util.Date toDate;
            // The first row whose inclusive range contains the date wins; for example, on day 5
            // with rows covering days 1 to 10 and days 1 to 31, the GC_FML of the first row is
            // taken.
            for (int i = 0; i < salePriceSchema.recordCount(); i++) {
              fromDate = salePriceSchema.getRecord(i).getField("FROM_DATE").
                  getDate();
              toDate = salePriceSchema.getRecord(i).getField("TO_DATE").getDate();
              if (fsclDate.compareTo(fromDate) >= 0 &&
                  fsclDate.compareTo(toDate) <= 0) {
                gcFormula = salePriceSchema.getRecord(i).getField("GC_FML").
                    getString();
                break;
              }
            }
          }

          //默认值为系统参数中的值
          if (gcFormula == null || gcFormula.trim().length() == 0) {
            if (((RecordSet[]) data.value)[0].recordCount() > 0) {
              gcFormula = customer.getRecord(0).getField("GC_FML").getString();
            }

            if (gcFormula == null || gcFormula.trim().length() == 0) {
              gcFormula = SysParameterHelper.getValue("GC_ISSUING_FORMULA");
            }
          }
        }
      }
      catch (Exception e) {
        // Any failure is thrown again as an unchecked exception that keeps only the message.
        throw new RuntimeException(e.getMessage());
      }
    }
  }

  /**
   * Initializes the data sets and the components of the frame.
   */
  private void initComponents() throws Exception {
    // Both code sets start empty here and are filled in prepared(); the pick lists below read
    // their descriptions from them.
    booleanCodeSet = new StorageDataSet();
    progressCodeSet = new StorageDataSet();

//
// masterDataSet Columns Definiton
//
    Column column1 = new Column();
    // Each column's model names a TABLE.COLUMN from the data model; id columns are hidden and
    // shown through their number and name columns instead.
    column1.setModel("GCB.SHOP_ID");
    column1.setVisible(0);

    Column column2 = new Column();
    column2.setModel("SHOP.SHOP_NUM");
    // The custom edit listener opens the shop dialog, and the change listener checks the entered
    // number, fills SHOP_ID and SHOP_NAME and reloads the formula.
    column2.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
    column2.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
    Column column3 = new Column();
    column3.setModel("SHOP.SHOP_NAME");
    Column column4 = new Column();
    column4.setModel("GCB.GCB_NUM");
    Column column5 = new Column();
    column5.setModel("GCB.DOC_DATE");
    Column column6 = new Column();
    column6.setModel("GCB.FSCL_DATE");
    // Changing the fiscal date reloads the formula, because the dated formula rows depend on it.
    column6.addColumnChangeListener(new MasterDataSetFsclDateColumnChangeListener());
    Column column7 = new Column();
    column7.setModel("GCB.TTL_SELL_VAL");
    Column column8 = new Column();
    column8.setModel("GCB.TTL_PS_VAL");
    Column column9 = new Column();
    column9.setModel("GCB.OPR_ID");
    column9.setVisible(0);
    Column column10 = new Column();
    column10.setModel("OPR.OPR_NUM");
    Column column11 = new Column();
    column11.setModel("OPR.OPR_NAME");
    Column column12 = new Column();
    column12.setModel("GCB.OP_TIME");
    Column column13 = new Column();
    column13.setModel("GCB.EXTR_ID");
    column13.setVisible(0);
    Column column14 = new Column();
    column14.setModel("EXTR.EXTR_NUM");
    Column column15 = new Column();
    column15.setModel("EXTR.EXTR_NAME");
    Column column16 = new Column();
    column16.setModel("GCB.EXEC_TIME");
    Column column27 = new Column();
    column27.setModel("GCB.EFFECTIVE");
    column27.setVisible(0);
    Column column28 = new Column();
    column28.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    // The pick list shows the DESCRIPTION from booleanCodeSet whose CODE equals this row's
    // EFFECTIVE; PROGRESS_DESC and CANCELLED_DESC below work the same way with their own code
    // sets.
    column28.setPickList(new PickListDescriptor(booleanCodeSet,
                                                new String[] {"CODE"},
                                                new String[] {"DESCRIPTION"},
                                                new String[] {"EFFECTIVE"},
                                                "DESCRIPTION", true));
    Column column29 = new Column();
    column29.setModel("GCB.PROGRESS");
    column29.setVisible(0);
    Column column30 = new Column();
    column30.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    column30.setPickList(new PickListDescriptor(progressCodeSet,
                                                new String[] {"CODE"},
                                                new String[] {"DESCRIPTION"},
                                                new String[] {"PROGRESS"},
                                                "DESCRIPTION", true));
    Column column31 = new Column();
    column31.setModel("GCB.CANCELLED");
    column31.setVisible(0);
    Column column32 = new Column();
    column32.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    column32.setPickList(new PickListDescriptor(booleanCodeSet,
                                                new String[] {"CODE"},
                                                new String[] {"DESCRIPTION"},
                                                new String[] {"CANCELLED"},
                                                "DESCRIPTION", true));
    Column column33 = new Column();
    column33.setModel("GCB.REMARKS");

    Column column34 = new Column();
    column34.setModel("GCB.SYN_SN");

    // TTL_SELL_VAL_SUM and TTL_PS_VAL_SUM are sum aggregates of those columns over the master
    // rows, and they feed the two footer labels.
    Column column35 = new Column();
    column35.setModel("GCB.TTL_SELL_VAL");
    column35.setColumnName("TTL_SELL_VAL_SUM");
    column35.setAgg(new AggDescriptor(null, "TTL_SELL_VAL", new SumAggOperator()));
    column35.setCalcType(2);

    Column column36 = new Column();
    column36.setModel("GCB.TTL_PS_VAL");
    column36.setColumnName("TTL_PS_VAL_SUM");
    column36.setAgg(new AggDescriptor(null, "TTL_PS_VAL", new SumAggOperator()));
    column36.setCalcType(2);

    masterDataSet.setColumns(new Column[] {column1, column2, column3, column4,
                             column5, column6, column7, column8, column9,
                             column10, column11, column12, column13, column14,
                             column15, column16, column27, column28, column29,
                             column30, column31, column32, column33, column34, column35, column36});
    // The master set is opened once all of its columns are set, and the components below bind to
    // these column names.
    masterDataSet.open();
//
// detailDataSet Columns Definiton
//
    StorageDataSet masterDataSet = this.masterDataSet;
    Column column17 = new Column();
    column17.setModel("GCB_DTL.RLB_NUM");
    // RLB_NUM accepts both typed input and the retail bill picker; its change listener fills
    // SELL_VAL and PS_VAL, which are made read-only below.
    column17.setCustomEditable(true);
    column17.addColumnChangeListener(new DetailDataSetRlbNumColumnChangeListener());
    column17.addColumnCustomEditListener(new DetailDataSetRlbNumColumnCustomEditListener());
    Column column18 = new Column();
    column18.setModel("GCB_DTL.LINE_NUM");
    column18.setVisible(0);
    Column column19 = new Column();
    column19.setModel("GCB_DTL.SELL_VAL");
    column19.setEditable(false);
    Column column20 = new Column();
    column20.setModel("GCB_DTL.PS_VAL");
    column20.setEditable(false);
    Column column21 = new Column();
    column21.setModel("GCB_DTL.REMARKS");
    Column column22 = new Column();
    // MAX_LINE_NUM is a hidden max aggregate of LINE_NUM over the detail rows; validateDetail adds
    // one to it to number new rows.
    column22.setVisible(0);
    column22.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column22.setCalcType(2);
    column22.setWidth(6);
    column22.setScale(0);
    column22.setPrecision(6);
    column22.setDataType(com.borland.dx.dataset.Variant.BIGDECIMAL);
    column22.setColumnName("MAX_LINE_NUM");

    // SELL_VAL_SUM and PS_VAL_SUM are sum aggregates of the detail rows and are shown in the
    // summary panel.
    Column column37 = new Column();
    column37.setAgg(new AggDescriptor(null, "SELL_VAL", new SumAggOperator()));
    column37.setCalcType(2);
    column37.setModel("GCB_DTL.SELL_VAL");
    column37.setColumnName("SELL_VAL_SUM");

    Column column38 = new Column();
    column38.setModel("GCB_DTL.PS_VAL");
    column38.setColumnName("PS_VAL_SUM");
    column38.setAgg(new AggDescriptor(null, "PS_VAL", new SumAggOperator()));
    column38.setCalcType(2);


    detailDataSet.setColumns(new Column[] {column17, column18, column19, column20,
                             column21, column22, column38, column37});
    detailDataSet.open();
    // Double-clicking a detail row opens the retail bill named in that row.
    detailTable.addMouseListener(new DetailTableMouseListener());

    setTitle(DataModel.getDefault().getCaption("GCB"));

    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // The layouts alternate 5-pixel spacer columns and rows with label and value pairs, so the
    // pairs sit in columns 1–2, 4–5 and 7–8.
    gridBagLayout1.rowHeights = new int[] {
        5, 0, 5};
    gridBagLayout1.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    detailSummaryExtendedPanel.setLayout(gridBagLayout1);

    formFooterPanel.setLayout(new BorderLayout());

    formPane.setResizeWeight(0);
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout2.rowHeights = new int[] {
        0, 5, 0, 5};
    masterPanel.setLayout(gridBagLayout2);

    // The table panes take their preferred size from the row height, so their size follows the
    // table font.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
        listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25,
        detailTable.getRowHeight() * 13));

    gcbNumLabel = new JLabel();
    gcbNumLabel.setText(DataModel.getDefault().getLabel("GCB.GCB_NUM"));
    masterPanel.add(gcbNumLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    gcbNumField = new JdbTextField();
    gcbNumField.setDataSet(masterDataSet);
    // The field starts read-only, and prepareData registers it in masterComponents together with
    // the DOC_NUMBER_EDITABLE flag.
    gcbNumField.setEditable(false);
    gcbNumField.setColumnName("GCB_NUM");
    gcbNumField.setColumns(8);
    masterPanel.add(gcbNumField,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("RLB.DOC_DATE"));
    masterPanel.add(docDateLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(8);
    masterPanel.add(docDateField,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    fsclDateLabel = new JLabel();
    fsclDateLabel.setText(DataModel.getDefault().getLabel("RLB.FSCL_DATE"));
    masterPanel.add(fsclDateLabel,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    fsclDatePicker = new JdbDatePicker();
    fsclDatePicker.setDataSet(masterDataSet);
    fsclDatePicker.setColumnName("FSCL_DATE");
    masterPanel.add(fsclDatePicker,
                    new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    shopNumLabel = new JLabel();
    shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    shopNumLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(shopNumLabel,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    shopNumPanel = new JPanel();
    shopNumPanel.setLayout(new BorderLayout());
    masterPanel.add(shopNumPanel,
                    new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    // The text field and the find button beside it are both bound to the SHOP_NUM column of the
    // master set.
    shopNumField = new JdbTextField();
    shopNumField.setColumns(8);
    shopNumField.setDataSet(masterDataSet);
    shopNumField.setColumnName("SHOP_NUM");
    shopNumPanel.add(shopNumField);

    shopFindButton = new JdbButton();
    shopFindButton.setDataSet(masterDataSet);
    shopFindButton.setColumnName("SHOP_NUM");
    shopFindButton.setMargin(new Insets(0, 0, 0, 0));
    shopFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    shopNumPanel.add(shopFindButton, BorderLayout.EAST);

    shopNameLabel = new JLabel();
    shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    masterPanel.add(shopNameLabel,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    shopNameField = new JdbTextField();
    shopNameField.setDataSet(masterDataSet);
    shopNameField.setColumnName("SHOP_NAME");
    shopNameField.setEditable(false);
    masterPanel.add(shopNameField,
                    new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    sumSellValTitleLabel = new JLabel();
    detailSummaryExtendedPanel.add(sumSellValTitleLabel,
                                   new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    sumSellValTitleLabel.setText(DataModel.getDefault().getLabel(
        "GCB.TTL_SELL_VAL"));
    // These summary labels are bound to the detail aggregates, so they show totals for the current
    // bill's detail lines.
    sumSellValLabel = new JdbLabel();
    sumSellValLabel.setDataSet(detailDataSet);
    sumSellValLabel.setColumnName("SELL_VAL_SUM");
    detailSummaryExtendedPanel.add(sumSellValLabel,
                                   new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    sumPsValTitleLabel = new JLabel();
    detailSummaryExtendedPanel.add(sumPsValTitleLabel,
                                   new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    sumPsValTitleLabel.setText(DataModel.getDefault().getLabel("GCB.TTL_PS_VAL"));
    sumPsValLabel = new JdbLabel();
    sumPsValLabel.setDataSet(detailDataSet);
    sumPsValLabel.setColumnName("PS_VAL_SUM");
    detailSummaryExtendedPanel.add(sumPsValLabel,
                                   new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout4.rowHeights = new int[] {
        5, 0, 5, 0, 5, 0, 5};
    basicInfoPanel.setLayout(gridBagLayout4);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      basicInfoPanel, null);
    sellValLabel = new JLabel();
    sellValLabel.setText(DataModel.getDefault().getLabel("GCB.TTL_SELL_VAL"));
    basicInfoPanel.add(sellValLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlSellValField = new JdbTextField();
    ttlSellValField.setDataSet(masterDataSet);
    ttlSellValField.setColumnName("TTL_SELL_VAL");
    ttlSellValField.setEditable(false);
    ttlSellValField.setColumns(8);
    basicInfoPanel.add(ttlSellValField,
                       new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    psValLabel = new JLabel();
    psValLabel.setText(DataModel.getDefault().getLabel("GCB.TTL_PS_VAL"));
    basicInfoPanel.add(psValLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlPsValField = new JdbTextField();
    ttlPsValField.setDataSet(masterDataSet);
    ttlPsValField.setColumnName("TTL_PS_VAL");
    ttlPsValField.setEditable(false);
    ttlPsValField.setColumns(8);
    basicInfoPanel.add(ttlPsValField,
                       new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("GCB.OP_TIME"));
    basicInfoPanel.add(opTimeLabel,
                       new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setColumns(8);
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicInfoPanel.add(opTimeField,
                       new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    execTimeLabel = new JLabel();

    execTimeLabel.setText(DataModel.getDefault().getLabel("GCB.EXEC_TIME"));
    basicInfoPanel.add(execTimeLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    execTimeField = new JdbTextField();
    execTimeField.setEditable(false);
    execTimeField.setDataSet(masterDataSet);
    execTimeField.setColumnName("EXEC_TIME");
    basicInfoPanel.add(execTimeField,
                       new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    // The filler at grid row 10 takes all of the vertical weight, which keeps the fields at the
    // top of the tab.
    basicInfoFillerPanel = new JPanel();
    basicInfoPanel.add(basicInfoFillerPanel,
                       new GridBagConstraints(0, 10, 10, 1, 0.0, 1.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("GCB.REMARKS"), null,
                      remarksPanel, null);

    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);

    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction also sets the item's text from the action, whose name is the same caption.
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);

    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);

    extOpMenu.addSeparator();

    runMenuItem = new JMenuItem();
    runMenuItem.setAction(executeAction);
    runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
    extOpMenu.add(runMenuItem);

    extOpMenu.addSeparator();

    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);

    // The footer shows the progress description on the left and the operator and executor on the
    // right.
    progressPanel = new JPanel();
    formFooterPanel.add(progressPanel, BorderLayout.WEST);

    progressDescLabel = new JdbLabel();
    progressPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    // This label is shown in red only for cancelled rows; showRowStatus switches it on or off.
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.red);
    progressPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    oprFooterPanel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.columnWidths = new int[] {
        5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    gridBagLayout3.rowHeights = new int[] {
        5, 0, 5};
    oprFooterPanel.setLayout(gridBagLayout3);
    formFooterPanel.add(oprFooterPanel, BorderLayout.EAST);

    oprLabel = new JLabel();
    oprFooterPanel.add(oprLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    oprFooterPanel.add(oprNumLabel,
                       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    oprFooterPanel.add(oprNameLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    extrLabel = new JLabel();
    oprFooterPanel.add(extrLabel,
                       new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));
    extrNumLabel = new JdbLabel();
    extrNumLabel.setDataSet(masterDataSet);
    extrNumLabel.setColumnName("EXTR_NUM");
    oprFooterPanel.add(extrNumLabel,
                       new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    extrNameLabel = new JdbLabel();
    oprFooterPanel.add(extrNameLabel,
                       new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    extrNameLabel.setDataSet(masterDataSet);
    extrNameLabel.setColumnName("EXTR_NAME");
    summaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(summaryFillerPanel,
                                   new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout5);
    footerSellValTitleLabel = new JLabel();
    footerSellValTitleLabel.setText(DataModel.getDefault().getLabel(
        "GCB.TTL_SELL_VAL"));
    footerExtendedPanel.add(footerSellValTitleLabel,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    footerSellValLabel = new JdbLabel();
    // The "0" is shown only until the bound TTL_SELL_VAL_SUM aggregate supplies a value; the PS
    // label below works the same way.
    footerSellValLabel.setText("0");
    footerSellValLabel.setDataSet(masterDataSet);
    footerSellValLabel.setColumnName("TTL_SELL_VAL_SUM");
    footerExtendedPanel.add(footerSellValLabel,
                            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    footerPsValTitleLabel = new JLabel();
    footerPsValTitleLabel.setText(DataModel.getDefault().getLabel(
        "GCB.TTL_PS_VAL"));
    footerExtendedPanel.add(footerPsValTitleLabel,
                            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    footerPsValLabel = new JdbLabel();
    footerPsValLabel.setText("0");
    footerPsValLabel.setDataSet(masterDataSet);
    footerPsValLabel.setColumnName("TTL_PS_VAL_SUM");
    footerExtendedPanel.add(footerPsValLabel,
                            new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    // The filler takes the horizontal weight and pushes the footer totals to the left.
    footerExtendedPanel.add(footerFillerPanel,
                            new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Action abolishing the document
   */
  private class AbolishAction extends AbstractAction {
    /**
     * Basic Constructor Method
     */
    AbolishAction() {
      // The caption is also the action's name, which the bound menu item shows as its text.
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    /**
     * Listener Event
     *
     * @param e
     *          Event Object
     */
    public void actionPerformed(ActionEvent e) {
      // 0 = yes/no option, 3 = question message; 0 = yes
      if (JOptionPane.showConfirmDialog(
          GiftCouponBillFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_ABOLISH_OBJECT_PROMPT"),
                               DataModel.getDefault().getCaption("GCB")),
          GiftCouponBillFrame.this.getTitle(), JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        // If the user declines, the bill stays unchanged; only Yes starts the remote abolish.
        return;
      }
      runAction(abolishAction);
    }
  }

  /**
   * Action confirming the document
   */
  private class ConfirmAction extends AbstractAction {
    /**
     * Basic Constructor Method
     */
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Confirm runs without a prompt, and the action instance passed in tells runAction to call
      // the remote confirm method.
      runAction(confirmAction);
    }
  }

  /**
   * Action redoing the document
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The instance passed in makes runAction call the remote redo method for the selected rows.
      runAction(redoAction);
    }
  }

  /**
   * Action running the document
   */
  private class ExecuteAction extends AbstractAction {
    /**
     * Create Action to Run Document
     *
     */
    ExecuteAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
    }

    /**
     * Listener Event
     *
     * @param e
     *          Event Object
     */
    public void actionPerformed(ActionEvent e) {
      // The instance passed in makes runAction call the remote execute method for the selected
      // rows.
      runAction(executeAction);
    }
  }

  /**
   * ColumnChange Listener for MasterDataSet SHOP_NUM
   */
  private class MasterDataSetShopNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // An empty number is stored as an unassigned null, and the SHOP_ID and SHOP_NAME derived
      // from it are cleared.
      if (newValue.getString().length() == 0) {
        newValue.setNull(com.borland.dx.dataset.Variant.UNASSIGNED_NULL);
        dataSet.setAssignedNull("SHOP_ID");
        dataSet.setAssignedNull("SHOP_NAME");
      }
      else {
        // The picker's date is kept if set; on the lookup path an empty date is replaced by the
        // shop's FSCL_DATE, and otherwise loadGcFormula falls back to the date from its own
        // lookup.
        Date fsclDate = fsclDatePicker.getDate();
        // When the dialog has already cached a record with the same UNIT_NUM, both remote lookups
        // are skipped.
        if (shopRecord == null || !shopRecord.getField("UNIT_NUM")
            .getString().equals(newValue.getString())) {
          BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
              getEnv("OWNER_ID");
          VariantHolder data = new VariantHolder();
          data.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();

          try {
            // A unit of type SH is looked up for the owner and the typed number; a failed lookup
            // raises the server's message.
            if (!SysUnitHelper.get(ownerId, newValue.toString(), "SH",
                                   true, GiftCouponBillFrame.this, data, message)) {
              throw new Exception( (String) message.value);
            }

            shopRecord = ( (RecordSet) data.value).getRecord( 0);
            // The stored value is replaced by the unit's own number as returned by the lookup.
            newValue.setString(shopRecord.getField("UNIT_NUM").getString());

            Shop proxy = new RMIProxy(Consumer.getDefaultConsumer().
                                             getSession()).newStub(Shop.class);

            // Four slots are passed, and only the first record of slot 0 is read.
            data.value = new RecordSet[] {
                new TransientRecordSet(), null, null, null};
            if (proxy.get(shopRecord.getField("UNIT_ID").getNumber(),
                          data, message)) {
              // This local variable hides the field, so the field keeps the unit record whose
              // UNIT_ID and UNIT_NAME are written below.
              Record shopRecord = ( (RecordSet[]) data.value)[0].getRecord( 0);
              // Only shops of type SS or ML are accepted; any other type raises the not-valid
              // message, which rejects the number.
              if (!shopRecord.getField("SHOP_TYPE").getString().equals("SS") &&
                  !shopRecord.getField("SHOP_TYPE").getString().equals("ML")) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_DOC_IS_NOT_VALID"),
                    DataModel.getDefault().getCaption("SHOP"),
                    newValue.toString()));
              }

              fsclDate = fsclDate == null ? shopRecord.getField("FSCL_DATE").getDate() : fsclDate;
            }
          }
          catch (Exception e) {
            // Wrapping the failure in a DataAwareException rejects the new value and ties the
            // error to shopNumField.
            throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                         e.getMessage(), column,
                                         shopNumField);
          }
        }

        dataSet.setBigDecimal("SHOP_ID", shopRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME")
                          .getString());
        // The formula is reloaded for the accepted shop, and loadGcFormula fetches again only when
        // the shop id or the date differs from the cached ones.
        loadGcFormula(shopRecord.getField("UNIT_ID").getNumber(), fsclDate);
        // Clearing the cache makes the next edit look the shop up again unless the dialog supplies
        // a new record.
        shopRecord = null;
      }
    }
  }

  /**
   * ColumnChange Listener for MasterDataSet FSCL_DATE
   */
  private class MasterDataSetFsclDateColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // The date is read from the picker rather than from newValue; loadGcFormula returns without
      // a remote call when neither the shop nor the date has changed.
      java.util.Date fsclDate = fsclDatePicker.getDate();
      loadGcFormula(masterDataSet.getBigDecimal("SHOP_ID"), fsclDate);
    }
  }

  /**
   * CustomEdit Listener for MasterDataSet SHOP_NUM
   */
  private class MasterDataSetShopNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selections;
      // The dialog is limited to the owner, allows unit types SS and SM, allows a single
      // selection, and is passed the GIFT_COUPON_BILL_VIEW right.
      if ( (selections = SysOwnerUnitSelectDialog.select(
          GiftCouponBillFrame.this, (BigDecimal) Consumer.getDefaultConsumer().
          getEnv("OWNER_ID"), "SS;SM", null,
          false, true, "GIFT_COUPON_BILL_VIEW")) != null) {
        // The chosen record is cached so that the change listener, which fires when the returned
        // number is stored, can skip its lookup.
        shopRecord = selections.getRecord( 0);
        Variant numbers = new Variant(com.borland.dx.dataset.Variant.STRING);
        numbers.setString(shopRecord.getField("UNIT_NUM").getString());
        return numbers;
      }
      else {
        // Returning null on cancel gives the column no new value.
        return null;
      }

    }
  }

  private class DetailDataSetRlbNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Clearing the retail bill number also clears both values derived from it.
      if (newValue.getString().length() == 0) {
        newValue.setNull(com.borland.dx.dataset.Variant.UNASSIGNED_NULL);
        dataSet.setAssignedNull("SELL_VAL");
        dataSet.setAssignedNull("PS_VAL");
      }
      else {
        BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");
        // A cached rlbRecord from the picker with the same RLB_NUM skips the remote fetch;
        // otherwise the retail bill is fetched by the key {SHOP_ID, RLB_NUM} of the current master
        // row.
        if (rlbRecord == null ||
            !rlbRecord.getField("RLB_NUM").getString().equals(newValue.
            getString())) {
          RetailBill proxy = new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(RetailBill.class);
          VariantHolder data = new VariantHolder();
          data.value = new TransientRecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet()};
          VariantHolder message = new VariantHolder();
          Object id = new Object[] {
              shopId, newValue.getString()};

          try {
            if (!proxy.get(id, data, message)) {
              throw new Exception( (String) message.value);
            }

            rlbRecord = ( (RecordSet[]) data.value)[0].getRecord( 0);
          }
          catch (Exception e) {
            // A failed fetch rejects the value with the server's message.
            throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                         e.getMessage(), column,
                                         listTable);
          }
        }
        // SELL_VAL is always the retail bill's TTL_VAL; PS_VAL is set only when a formula is
        // loaded.
        dataSet.setBigDecimal("SELL_VAL", rlbRecord.getField("TTL_VAL").getNumber());
        try {
          if (gcFormula != null && gcFormula.length() != 0) {
            VariantHolder factors = new VariantHolder();
            VariantHolder singleValue = new VariantHolder();
            if (parseKeyPair(gcFormula, factors, singleValue)) {
              // Worked example with formula "100:10": TTL_VAL 350.75 has intValue 350, integer
              // division by 100 gives 3, and multiplying by 10 gives 30, scaled to 30.00;
              // fractions of TTL_VAL and of the factor are dropped before dividing.
              dataSet.setBigDecimal("PS_VAL", new BigDecimal(Math.floor(rlbRecord.getField("TTL_VAL").getNumber().intValue() / ( (BigDecimal) factors.value).intValue())).multiply((BigDecimal) singleValue.value).setScale(2, BigDecimal.ROUND_HALF_UP));
            }
          }
        }
        catch (Exception e) {
          // A failure here is only printed and leaves PS_VAL as it was, so a new row without
          // PS_VAL then fails the required check in validateDetail.
          e.printStackTrace();
        }
        rlbRecord = null; //设定为空
      }
    }
  }

  private class DetailDataSetRlbNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {

      // Builds the condition SHOP_ID = current shop AND (PROGRESS = EX OR PI OR PS) AND REVERSED =
      // F AND IS_REV = F for the retail bill picker.
      ConditionTree conditions = new ConditionTree();
      conditions.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode leaf = new ConditionLeafNode("SHOP_ID",
          RecordFieldFormat.NUMBER, "=");
      leaf.setNumber(masterDataSet.getBigDecimal("SHOP_ID"));
      conditions.addChildLast(conditions.getRoot(), leaf);

      ConditionJointNode orJoin = new ConditionJointNode("OR");
      conditions.addChildLast(conditions.getRoot(), orJoin);
      leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
      leaf.setString("EX");
      conditions.addChildLast(orJoin, leaf);
      leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
      leaf.setString("PI");
      conditions.addChildLast(orJoin, leaf);
      leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
      leaf.setString("PS");
      conditions.addChildLast(orJoin, leaf);
      leaf = new ConditionLeafNode("REVERSED", RecordFieldFormat.STRING, "=");
      leaf.setString("F");
      conditions.addChildLast(conditions.getRoot(), leaf);
      leaf = new ConditionLeafNode("IS_REV", RecordFieldFormat.STRING, "=");
      leaf.setString("F");
      conditions.addChildLast(conditions.getRoot(), leaf);

      RecordSet selections;
      // A new RetailBillFrame is used only as a single-selection dialog filtered by these
      // conditions.
      if ( (selections = (new RetailBillFrame()).select(
          GiftCouponBillFrame.this, conditions, false)) != null) {
        rlbRecord = selections.getRecord( 0);
        // The number is written directly, so the change listener fires now, finds the cached
        // rlbRecord with the same number and makes no second fetch.
        dataSet.setString("RLB_NUM",
                          rlbRecord.getField("RLB_NUM").getString());
        rlbRecord = null;
        // null is returned in both branches, because any selection has already been stored by the
        // setString call above.
        return null;
      }
      else {
        return null;
      }
    }
  }

  private class DetailTableMouseListener
      extends MouseAdapter {

    public void mouseClicked(MouseEvent event) {
      // A double click opens the retail bill of the current detail row, keyed by shop id and
      // RLB_NUM, and only when both data sets have rows and neither value is empty.
      if (event.getClickCount() >= 2) {
        if (masterDataSet.getRowCount() <= 0 ||
            detailDataSet.getRowCount() <= 0 ||
            detailDataSet.getString("RLB_NUM").equals("") ||
            masterDataSet.getBigDecimal("SHOP_ID").toString().equals(""))
          return;
        Object id = new Object[] {
            masterDataSet.getBigDecimal("SHOP_ID"),
            detailDataSet.getString("RLB_NUM")};
        DocHelper.showByKey(GiftCouponBillFrame.this, "RLB", id);
      }
    }
  }

}
