/*
 * Runs an internal frame that issues one gift coupon bill for the shop bound to this cash
 * register, built from a list of retail bills. On first open a background worker loads the shop
 * record, two code lists, the issuing formula and the user's issue permission. The result hook
 * then fills the data sets, or closes the frame if loading failed or the permission is missing.
 * Each appended retail bill becomes a detail row whose PS_VAL is worked out from the formula
 * ratio, and aggregate columns total those rows for the summary fields. The issue action posts the
 * header and details as delta record sets to GiftCouponBill.add and then resets the sets for the
 * next bill.
 */
package com.jalratro.crosslink.retail.coupon.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ProviderHelp;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.retail.counter.client.RetailBillFrame;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.retail.coupon.intf.GiftCouponBill;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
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
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * issueSet holds the single header row being built and detailSet holds one row per appended retail
 * bill. shopSet supplies SHOP_ID to the issue action, the picker and the append action, so all
 * three depend on the first load having filled it.
 */
public class GiftCouponIssueFrame extends FunctionFrame {
  /**
   * The actions are created during field initialisation, before the constructor calls buildUi, so
   * the buttons and the edit listener can bind to them and enable or disable them.
   */
  protected CloseAction closeAction = new CloseAction();
  protected IssueAction issueAction = new IssueAction();
  protected RlbDeleteAction rlbDeleteAction = new RlbDeleteAction();
  protected RlbClearAction rlbClearAction = new RlbClearAction();

  protected RlbClearAction RlbClearAction = new RlbClearAction();
  /**
   * One worker serves both the initial load and each issue run. The first-load hook clears the
   * corrector and resumer, and the issue action sets only a worker and a hook, so an issue run
   * never triggers the frame-closing callbacks of the load.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Stays true until the first-load hook runs, so reopening events do not start the load again.
   */
  private boolean firstOpen = true;
  protected boolean modified = false;
  /**
   * Written by checkIssuePrivilege on the worker thread and read in the first-load hook. A false
   * value makes the hook close the frame.
   */
  private boolean privileged = false;
  private JPanel fillerPanel;
  private StorageDataSet shopSet;
  private StorageDataSet effectiveCodeSet;
  private StorageDataSet progressCodeSet;
  private StorageDataSet issueSet;
  private StorageDataSet detailSet;
  private JToolBar toolBar;
  private JButton closeButton;
  private JButton issueButton;
  private JPanel centerPanel;
  private JPanel shopPanelWrapper;
  private JPanel shopInfoPanel;
  private JPanel rlbPanel;
  protected JToolBar rlbToolBar;
  private JdbTable rlbTable;
  private TableScrollPane rlbScrollPane;
  protected JButton rlbClearButton;
  protected JButton rlbDeleteButton;
  private JPanel southPanel;
  private JPanel summaryPanel;
  private JPanel inputPanel;
  private JPanel bottomPanel;
  private JLabel shopNumLabel;
  private JTextField shopNameField;
  private JLabel shopNameLabel;
  private JTextField shopNumField;
  private JdbTextField sellValField;
  private JdbTextField psValField;
  private JLabel ttlSellValLabel;
  private JLabel ttlPsValLabel;
  private JLabel rlbNumLabel;
  private JButton findButton;
  private JTextField rlbNumField;
  private JPanel rlbNumPanel;
  private JButton appendButton;
  /**
   * Holds a ratio in the form "billQty:psQty". It stays null until loadInitialData resolves it,
   * and append gives a zero PS_VAL while it is null or blank.
   */
  private String issuingFormula = null;
  protected String[]  keyColumns;
  protected HashMap<StorageDataSet,String[]> detailKeyColumns = new HashMap<StorageDataSet,String[]>();

  /**
   * Asks the security helper whether the current user holds GIFT_COUPON_ISSUE and stores the
   * answer. The extra output written into v is not used.
   */
  private void checkIssuePrivilege() throws Exception {
    VariantHolder v = new VariantHolder();
    privileged = SysUserPaHelper.validate(null, "GIFT_COUPON_ISSUE", Global.UNKNOWN_ID, v);
  }

  /**
   * Runs on the worker thread and returns three record sets: the register's shop rows, the BOOLEAN
   * codes and the GCB_PROG codes. As a side effect it sets issuingFormula.
   */
  private Object loadInitialData() throws Exception {
    // Load shop set
    VariantHolder values = new VariantHolder();
    values.value = new TransientRecordSet();
    VariantHolder error = new VariantHolder();
    CashRegister cr = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
            newStub(CashRegister.class);
    // The register is looked up by machine id and owner id. A user id is passed as the third key
    // only when the CASHIER_SHOP_EMPLOYEE_BINDING parameter reads as true; otherwise it is null.
    boolean f = cr.get(new Object[]{
        (String)Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
        (java.math.BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
        BoolStr.getBoolean(SysParameterHelper.getValue("CASHIER_SHOP_EMPLOYEE_BINDING"))?
                Consumer.getDefaultConsumer().getEnv("USER_ID") : null},
                       values, error);
    // A false return carries the server's message into a RemoteException, which ends the worker's
    // task with an error instead of a result.
    if (!f)
      throw new RemoteException( (String) error.value);

    RecordSet dataSets[] = new RecordSet[3];
    // Load shop data
    dataSets[0] = (RecordSet)values.value;
    dataSets[1] = SysCodeHelper.getRecordSet("BOOLEAN");
    dataSets[2] = SysCodeHelper.getRecordSet("GCB_PROG");
    try {
      Shop shop = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
               newStub(Shop.class);
      VariantHolder shopInfo = new VariantHolder();
      // The array has seven slots, but only slots 0 and 6 are prepared, because they are the only
      // ones read below. Slot 0 holds the register row with FSCL_DATE and GC_FML, and slot 6 holds
      // dated formula ranges.
      shopInfo.value = new TransientRecordSet[7];
      ((TransientRecordSet[])shopInfo.value)[0] = new TransientRecordSet();
      ((TransientRecordSet[])shopInfo.value)[6] = new TransientRecordSet();
      // Precondition: the shop record set has at least one record; only the first record's SHOP_ID
      // is used.
      java.math.BigDecimal shopID = dataSets[0].getRecord(0).getField(
          "SHOP_ID").getNumber();
      // When shop.get returns false, nothing is thrown and issuingFormula keeps its earlier value.
      if (shop.get(shopID, shopInfo, error)) {
        RecordSet regDataSet = ( (RecordSet[]) shopInfo.value)[0];
        RecordSet dsdDateSet = ( (RecordSet[]) shopInfo.value)[6];
        // The dated ranges are searched only when both the range rows and the register row exist,
        // since the fiscal date comes from the register row.
        if(dsdDateSet != null && dsdDateSet.recordCount() > 0 && regDataSet != null && regDataSet.recordCount() > 0) {
          Date fsclDate = regDataSet.getRecord(0).getField("FSCL_DATE").getDate();
          Date fromDate = null;
          Date toDate = null;
          for(int i=0;i<dsdDateSet.recordCount();i++) {
            fromDate = dsdDateSet.getRecord(i).getField("FROM_DATE").getDate();
            toDate = dsdDateSet.getRecord(i).getField("TO_DATE").getDate();
            // Both ends of the range are inclusive: a fiscal date equal to FROM_DATE or TO_DATE
            // matches, as does any date between them.
            if (fsclDate.compareTo(fromDate) >= 0) {
              if (fsclDate.compareTo(toDate) <= 0) {
                // The first matching range wins because of the break. A blank GC_FML found here
                // still falls through to the fallbacks below.
                issuingFormula = dsdDateSet.getRecord(i).getField("GC_FML").getString();
                break;
              }
            }
          }
        }

        // Fallback order: a dated range first, then the register's own GC_FML, then the system
        // parameter GC_ISSUING_FORMULA.
        if (issuingFormula == null || issuingFormula.trim().length() == 0) {
          if (( (RecordSet[]) shopInfo.value)[0].recordCount() > 0)
            issuingFormula = regDataSet.getRecord(0).getField("GC_FML").
                             getString();

          // The system parameter is the last source. If it is blank as well, issuingFormula stays
          // blank.
          if (issuingFormula == null || issuingFormula.trim().length() == 0)
            issuingFormula = SysParameterHelper.getValue("GC_ISSUING_FORMULA");
        }
      }
    }
    catch (Exception ex) {
      // Any failure in the shop lookup is rethrown with only its message, so the original
      // exception type and stack are lost.
      throw new RuntimeException(ex.getMessage());
    }

    return dataSets;
  }

  /**
   * Runs on the Swing thread from the first-load hook. It expects the three-element array built by
   * loadInitialData, in the same order.
   */
  private void applyInitialData(Object data) throws Exception {
    Object[] dataSets = (Object[]) data;

    //Load shop
    DataSetHelper.loadFromRecordSet(shopSet, (RecordSet) dataSets[0]);

    //Load effective
    DataSetHelper.loadFromRecordSet(effectiveCodeSet, (RecordSet) dataSets[1]);

    //Load progress
    DataSetHelper.loadFromRecordSet(progressCodeSet, (RecordSet) dataSets[2]);

    // Creates the one header row that the issue action fills in and posts. It stays in edit until
    // issue posts it.
    issueSet.insertRow(false);
    // The shop number and name come straight from the first shop record, not from shopSet's
    // current row.
    shopNumField.setText(((RecordSet) dataSets[0]).getRecord(0).getField("SHOP_NUM").getString());
    shopNameField.setText(((RecordSet) dataSets[0]).getRecord(0).getField("SHOP_NAME").getString());

  }

  /**
   * Discards every row of both sets and merges the deletions, so neither set is left with pending
   * changes, and then clears the modified flag.
   */
  protected void clear(){
    //clear bill
    issueSet.resetPendingStatus(true);
    issueSet.deleteAllRows();
    ProviderHelp.endResolution(issueSet);
    issueSet.mergeChanges(false);
    //clear bill detail
    detailSet.resetPendingStatus(true);
    detailSet.deleteAllRows();
    ProviderHelp.endResolution(detailSet);
    detailSet.mergeChanges(false);
    //set modified status
    setModified(false);
  };

  /**
   * Returns early when the flag already has the requested value. On a change to unmodified, any
   * pending changes are merged into the sets, so changesPending reads false afterwards.
   */
  protected void setModified(boolean modified) {
    if(this.modified == modified){
      return;
    }
    if(!modified){
      if (issueSet.changesPending())
        issueSet.mergeChanges(true);
      if (detailSet.changesPending())
        detailSet.mergeChanges(true);
    }
    this.modified = modified;
  }

  //Construct the frame
  public GiftCouponIssueFrame() {
    // These initial bounds are replaced by pack below, which sizes the frame from the panels'
    // preferred sizes.
    setBounds(0, 0, 720, 540);
    // Closing is left to ThisInternalFrameListener.internalFrameClosing, which interrupts the
    // worker before disposing the frame.
    setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    try {
      // An exception while building the UI is only printed, and the frame is still packed and
      // returned.
      buildUi();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  /**
   * Resets all three worker callbacks, so a later start runs only the callbacks set for that run.
   */
  private void clearWorkerHooks() {
    wireWorker.setHook(null);
    wireWorker.setCorrector(null); 
    wireWorker.setResumer(null);
  }
  
 /**
  * Splits at the first colon; for example "100:10" gives a bill quantity of 100 and a PS quantity
  * of 10. With no colon, or a colon at index 0, the holders stay unset and true is still returned.
  * A part that is not a number raises NumberFormatException, which is rethrown as RemoteException.
  */
 private boolean parseRatio(String formula, VariantHolder<BigDecimal> formulaBillQtyVH, VariantHolder<BigDecimal> formulaPSQtyVH) throws RemoteException{
   try{
     int formulaLen = formula.indexOf(":");
     if (formulaLen > 0) {
       formulaBillQtyVH.value = new BigDecimal(formula.substring(0,formulaLen));
       formulaPSQtyVH.value = new BigDecimal(formula.substring(formulaLen+1,formula.length()));
     }
     return true;
   } catch (Exception ex) {
     throw new RemoteException(ExceptionFormat.format(ex));
   }
 }

 /**
  * Applies a sort named "UIDX$" on RLB_NUM with the given option flags, then restores the previous
  * sort, or none if there was none. It runs only after a successful, permitted first load.
  */
 protected void buildUniqueIndex(){
   SortDescriptor sort = detailSet.getSort();

   // The one-element boolean array holds false, so the single RLB_NUM key is not descending.
   detailSet.setSort(new SortDescriptor("UIDX$",new String[]{"RLB_NUM"},new boolean[1],Locale.getDefault().toString(),3));

   if (sort != null) {
     detailSet.setSort(sort);
   } else {
     detailSet.setSort(null);
   }
 }

 /**
  * Delete and clear need at least one detail row. Issue also needs the GIFT_COUPON_ISSUE
  * permission, which is validated again on every call, not read from privileged.
  */
 private void updateActionStates() {
   VariantHolder v = new VariantHolder();
   boolean hasDetails = detailSet.getRowCount() > 0;
   rlbDeleteAction.setEnabled(hasDetails);
   rlbClearAction.setEnabled(hasDetails);
   boolean enabled = hasDetails && SysUserPaHelper.validate(null, "GIFT_COUPON_ISSUE", Global.UNKNOWN_ID, v);
   issueAction.setEnabled(enabled);
 }

 /**
  * Builds the header set and the detail set, including the aggregate columns, before any panel,
  * because the table and the summary fields bind to those sets.
  */
 private void buildUi() throws Exception {
  shopSet = new StorageDataSet();
  effectiveCodeSet = new StorageDataSet();
  progressCodeSet = new StorageDataSet();
  issueSet = new StorageDataSet();
  Column shopID1 = new Column();
  shopID1.setModel("GCB.SHOP_ID");
  // The id and code columns are hidden, and the user sees the number, name and description columns
  // instead.
  shopID1.setVisible(0);
  Column shopNum1 = new Column();
  shopNum1.setModel("SHOP.SHOP_NUM");
  Column shopName1 = new Column();
  shopName1.setModel("SHOP.SHOP_NAME");
  Column gcbNum = new Column();
  gcbNum.setModel("GCB.GCB_NUM");
  Column docDate = new Column();
  docDate.setModel("GCB.DOC_DATE");
  Column fsclDate = new Column();
  fsclDate.setModel("GCB.FSCL_DATE");
  fsclDate.setEditable(true);
  Column ttlSellVal = new Column();
  ttlSellVal.setModel("GCB.TTL_SELL_VAL");
  Column ttlPsVal = new Column();
  ttlPsVal.setModel("GCB.TTL_PS_VAL");
  Column oprID = new Column();
  oprID.setModel("GCB.OPR_ID");
  oprID.setVisible(0);
  Column oprNum = new Column();
  oprNum.setModel("OPR.OPR_NUM");
  Column oprName = new Column();
  oprName.setModel("OPR.OPR_NAME");
  Column opTime = new Column();
  opTime.setModel("GCB.OP_TIME");
  Column extrID = new Column();
  extrID.setModel("GCB.EXTR_ID");
  extrID.setVisible(0);
  Column extrNum = new Column();
  extrNum.setModel("EXTR.EXTR_NUM");
  Column extrName = new Column();
  extrName.setModel("EXTR.EXTR_NAME");
  Column execTime = new Column();
  execTime.setModel("GCB.EXEC_TIME");
  Column effective = new Column();
  effective.setModel("GCB.EFFECTIVE");
  effective.setVisible(0);
  Column effectiveDesc = new Column();
  effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
  // Shows EFFECTIVE as the DESCRIPTION of its matching CODE in the BOOLEAN code list. CANCELLED
  // below uses the same code list.
  effectiveDesc.setPickList(new PickListDescriptor(effectiveCodeSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},new String[] {"EFFECTIVE"},"DESCRIPTION", true));
  Column progress = new Column();
  progress.setModel("GCB.PROGRESS");
  progress.setVisible(0);
  Column progressDesc = new Column();
  progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
  // PROGRESS is shown through the GCB_PROG code list loaded into progressCodeSet.
  progressDesc.setPickList(new PickListDescriptor(progressCodeSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},new String[] {"PROGRESS"},"DESCRIPTION", true));
  Column cancelled = new Column();
  cancelled.setModel("GCB.CANCELLED");
  cancelled.setVisible(0);
  Column cancelledDesc = new Column();
  cancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
  cancelledDesc.setPickList(new PickListDescriptor(effectiveCodeSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},new String[] {"CANCELLED"},"DESCRIPTION", true));
  Column remarks = new Column();
  remarks.setModel("GCB.REMARKS");
  Column synSn = new Column();
  synSn.setModel("GCB.SYN_SN");
  issueSet.setColumns(new Column[] {
                      shopID1,
                      shopNum1,
                      shopName1,
                      gcbNum,
                      docDate,
                      fsclDate,
                      ttlSellVal,
                      ttlPsVal,
                      oprID,
                      oprNum,
                      oprName,
                      opTime,
                      extrID,
                      extrNum,
                      extrName,
                      execTime,
                      effective,
                      effectiveDesc,
                      progress,
                      progressDesc,
                      cancelled,
                      cancelledDesc,
                      remarks,
                      synSn});
  // The set is opened only after all its columns are set; applyInitialData later inserts its
  // header row.
  issueSet.open();
  detailSet = new StorageDataSet();
  // The listener is attached before the set opens, so every later add, modify and delete refreshes
  // the action states.
  detailSet.addEditListener(new DetailDataSetEditListener());
  Column rlbNum = new Column();
  rlbNum.setModel("GCB_DTL.RLB_NUM");
  rlbNum.setEditable(false);
  Column lineNum = new Column();
  lineNum.setModel("GCB_DTL.LINE_NUM");
  lineNum.setVisible(0);
  Column sellValDtl = new Column();
  sellValDtl.setModel("GCB_DTL.SELL_VAL");
  sellValDtl.setEditable(false);
  Column psValDtl = new Column();
  psValDtl.setModel("GCB_DTL.PS_VAL");
  psValDtl.setEditable(false);

  Column remarksDtl = new Column();
  remarksDtl.setModel("GCB_DTL.REMARKS");
  remarksDtl.setEditable(true);
  Column sellValAddUp = new Column();
  sellValAddUp.setEditable(false);
  sellValAddUp.setVisible(0);
  // Sums SELL_VAL over all detail rows, with no grouping column. sellValField binds to this column
  // by its name SELL_VAL_ADD_UP, so the name and the binding must stay in step.
  sellValAddUp.setAgg(new AggDescriptor(null, "SELL_VAL", new SumAggOperator()));
    sellValAddUp.setCalcType(2);
    sellValAddUp.setScale(4);
    sellValAddUp.setPrecision(12);
    sellValAddUp.setDataType(10);
    sellValAddUp.setColumnName("SELL_VAL_ADD_UP");
    sellValAddUp.setCaption(MessageFormat.format(DataModel.getDefault().getCaption(
        "ADD_UP_OF"), new Object[] {DataModel.getDefault().getCaption(
        "GCB_DTL.SELL_VAL")}));
  Column psValAddUp = new Column();
  psValAddUp.setEditable(false);
  psValAddUp.setVisible(0);
  // Same as the sell total but over PS_VAL, and psValField shows it as PS_VAL_ADD_UP.
  psValAddUp.setAgg(new AggDescriptor(null, "PS_VAL", new SumAggOperator()));
    psValAddUp.setCalcType(2);
    psValAddUp.setScale(4);
    psValAddUp.setPrecision(12);
    psValAddUp.setDataType(10);
    psValAddUp.setColumnName("PS_VAL_ADD_UP");
    psValAddUp.setCaption(MessageFormat.format(DataModel.getDefault().getCaption(
        "ADD_UP_OF"), new Object[] {DataModel.getDefault().getCaption(
        "GCB_DTL.PS_VAL")}));
  Column maxLineNum = new Column();
  maxLineNum.setVisible(0);
  // Holds the highest LINE_NUM over all detail rows in the hidden column MAX_LINE_NUM.
  maxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    maxLineNum.setCalcType(2);
    maxLineNum.setWidth(6);
    maxLineNum.setScale(0);
    maxLineNum.setPrecision(6);
    maxLineNum.setDataType(10);
    maxLineNum.setColumnName("MAX_LINE_NUM");
  detailSet.setColumns(new Column[] {
                       rlbNum,
                       lineNum,
                       sellValDtl,
                       psValDtl,
                       remarksDtl,
                       sellValAddUp,
                       psValAddUp,
                       maxLineNum
  });
  detailSet.open();
  setTitle(MessageFormat.format(DataModel.getDefault().getCaption("ISSUE_FOR"),new Object[]{DataModel.getDefault().getCaption("GIFT_COUPON")}));
  // This listener starts the first load, handles the close request and releases resources once
  // closed.
  this.addInternalFrameListener(new GiftCouponIssueFrame.ThisInternalFrameListener());
  setIconifiable(true);
  setResizable(true);
  setMaximizable(true);
  setClosable(true);
  toolBar = new JToolBar(DataModel.getDefault().getCaption(
      "TOOL_BAR"));
  getContentPane().add(toolBar, BorderLayout.NORTH);
  closeButton = new JButton();
  closeButton.setAction(closeAction);
  // The text is cleared after setAction because setAction copies the action's name onto the
  // button. The button then shows only the icon, with the caption as its tooltip.
  closeButton.setText("");
  toolBar.add(closeButton);
  toolBar.addSeparator();
  issueButton = new JButton();
  issueButton.setAction(issueAction);
  issueButton.setText("");
  toolBar.add(issueButton);
  centerPanel = new JPanel();
  centerPanel.setLayout(new BorderLayout());
  getContentPane().add(centerPanel, BorderLayout.CENTER);
  shopPanelWrapper = new JPanel();
  shopPanelWrapper.setLayout(new BorderLayout());
  centerPanel.add(shopPanelWrapper, BorderLayout.NORTH);
  shopInfoPanel = new JPanel();
  shopInfoPanel.setBorder(new TitledBorder(null,
      MessageFormat.format(DataModel.getDefault().
                           getCaption("INFO_OF"), new Object[] {DataModel.getDefault().getCaption("SHOP")}), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
  GridBagLayout gridBagLayout5 = new GridBagLayout();
  // Columns 0, 3, 6 and 9 are 5-pixel spacers. Each label and field pair sits in columns 1–2 and
  // 4–5, and the shop name field spans columns 5 to 8.
  gridBagLayout5.columnWidths = new int[] {
      5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
  gridBagLayout5.rowHeights = new int[] {0, 5};
  shopInfoPanel.setLayout(gridBagLayout5);
  shopPanelWrapper.add(shopInfoPanel);
  shopNumLabel = new JLabel();
  shopNumLabel.setText(DataModel.getDefault().getLabel(
      "SHOP.SHOP_NUM"));
  shopInfoPanel.add(shopNumLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                           , GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
  shopNumField = new JTextField();
  shopNumField.setColumns(8);
  shopNumField.setEditable(false);
  shopInfoPanel.add(shopNumField,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                                           , GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
  shopNameLabel = new JLabel();
  shopNameLabel.setText(DataModel.getDefault().getLabel(
      "SHOP.SHOP_NAME"));
  shopInfoPanel.add(shopNameLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                                           ,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
  shopNameField = new JTextField();
  shopNameField.setColumns(20);
  shopNameField.setEditable(false);
  shopInfoPanel.add(shopNameField,
                    new GridBagConstraints(5, 0, 4, 1, 1.0, 0.0
                                           ,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
  rlbPanel = new JPanel();
  rlbPanel.setBorder(new TitledBorder(null,
      MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"),new Object[]{DataModel.getDefault().getCaption("RLB")}),TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
  rlbPanel.setLayout(new BorderLayout());
  centerPanel.add(rlbPanel);
  rlbToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                               getCaption("TOOL_BAR_OF"), new Object[] {
    DataModel.getDefault().getCaption("RLB")}));
  rlbPanel.add(rlbToolBar, BorderLayout.NORTH);
  rlbDeleteButton = new JButton();
  rlbDeleteButton.setAction(rlbDeleteAction);
  rlbDeleteButton.setText("");
  rlbToolBar.add(rlbDeleteButton);
  rlbDeleteButton = new JButton();
  rlbDeleteButton.setAction(rlbClearAction);
  rlbDeleteButton.setText("");
  rlbToolBar.add(rlbDeleteButton);
  rlbScrollPane = new TableScrollPane();
  rlbPanel.add(rlbScrollPane, BorderLayout.CENTER);
  rlbTable = new JdbTable();
  rlbTable.setName("rlbTable");
  // The table edits detailSet directly, so deleting rows here or appending new ones changes what
  // is issued.
  rlbTable.setDataSet(detailSet);
  rlbScrollPane.setViewportView(rlbTable);
  // The preferred size is 20 row heights wide and 10 row heights tall, so it grows with the
  // table's row height.
  rlbScrollPane.setPreferredSize(new Dimension(rlbTable.getRowHeight() *
      20, rlbTable.getRowHeight() * 10));
  southPanel = new JPanel();
  southPanel.setLayout(new BorderLayout());
  getContentPane().add(southPanel, BorderLayout.SOUTH);
  summaryPanel = new JPanel();
  summaryPanel.setBorder(new TitledBorder(null,
                          DataModel.getDefault().getCaption("SUMMARY_INFO"),TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  gridBagLayout1.rowHeights = new int[] {0,5
  };
  gridBagLayout1.columnWidths = new int[] {5
       ,0,0,5
       ,0,0,5

  };
  summaryPanel.setLayout(gridBagLayout1);
  southPanel.add(summaryPanel, BorderLayout.NORTH);
  ttlSellValLabel = new JLabel();
  ttlSellValLabel.setText(DataModel.getDefault().getLabel(
      "GCB.TTL_SELL_VAL"));
  summaryPanel.add(ttlSellValLabel,
                   new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                          , GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));
  sellValField = new JdbTextField();
  // Bound to the aggregate column, so it shows the live sum of SELL_VAL rather than a value in any
  // single row.
  sellValField.setDataSet(detailSet);
  sellValField.setColumnName("SELL_VAL_ADD_UP");
  sellValField.setEditable(false);
  sellValField.setColumns(8);
  summaryPanel.add(sellValField,
                   new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                                          , GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));
  ttlPsValLabel = new JLabel();
  ttlPsValLabel.setText(DataModel.getDefault().getLabel(
      "GCB.TTL_PS_VAL"));
  summaryPanel.add(ttlPsValLabel,
                   new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                                          ,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));
  psValField = new JdbTextField();
  psValField.setDataSet(detailSet);
  psValField.setColumnName("PS_VAL_ADD_UP");
  psValField.setEditable(false);
  psValField.setColumns(8);
  summaryPanel.add(psValField,
                   new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0
                                          ,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));
  inputPanel = new JPanel();
  inputPanel.setBorder(new TitledBorder(null,
                          DataModel.getDefault().getCaption("INPUT"),TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
  GridBagLayout gridBagLayout = new GridBagLayout();
  gridBagLayout.rowHeights = new int[] {0,5
  };
  gridBagLayout.columnWidths = new int[] {5
       ,0,0,5
       ,0,5
  };
  inputPanel.setLayout(gridBagLayout);
  southPanel.add(inputPanel, BorderLayout.CENTER);
  rlbNumLabel = new JLabel();
  rlbNumLabel.setText(DataModel.getDefault().getLabel(
      "GCB_DTL.RLB_NUM"));
  inputPanel.add(rlbNumLabel,
                 new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                        , GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
  rlbNumPanel = new JPanel();
  rlbNumPanel.setLayout(new BorderLayout());
  inputPanel.add(rlbNumPanel,
                 new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                        , GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));
  rlbNumField = new JTextField();
  rlbNumField.setEditable(true);
  rlbNumField.setColumns(8);
  // Pressing Enter in the number field runs the append button.
  rlbNumField.addKeyListener(new RlbNumFieldKeyListener());
  rlbNumPanel.add(rlbNumField);
  findButton = new JButton();
  // Opens the retail bill picker. It only fills the number field, and append must still be run.
  findButton.addActionListener(new RlbNumInputButtonActionListener());
  findButton.setMargin(new Insets(0, 0, 0, 0));
  findButton.setIcon(new ImageIcon
                     (getClass().getClassLoader().getResource(
                      "com/jalratro/workbench/resources/buttons/find.png")));
  rlbNumPanel.add(findButton, BorderLayout.EAST);
  fillerPanel = new JPanel();
  // This filler takes all the extra width (weightx 1.0), pushing the append button to the right
  // edge of the input panel.
  inputPanel.add(fillerPanel,
                 new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
                                        , GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
  appendButton = new JButton();
  appendButton.addActionListener(new RlbNumAppendAction());
  appendButton.setText(DataModel.getDefault().getCaption("APPEND"));
  inputPanel.add(appendButton,
                 new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                                        ,
                                        GridBagConstraints.CENTER,
                                        17,
                                        new Insets(0, 0, 0, 0), 0, 0));
  bottomPanel = new JPanel();
  bottomPanel.setLayout(new BorderLayout());
  // On first open bottomPanel is passed to wireWorker.attachDesktop, along with the panels listed
  // there.
  southPanel.add(bottomPanel, BorderLayout.SOUTH);
 }
 //----------------------------------------------------------------------------
 // UI Listener Classes
 //----------------------------------------------------------------------------

 private class DetailDataSetEditListener extends
     EditAdapter {
     /**
      * Each callback refreshes the action states, so the buttons follow the detail row count.
      */
     public void added(DataSet dataSet) {
       updateActionStates();
     }

     public void modifying(DataSet dataSet) {
       updateActionStates();
     }

     public void deleted(DataSet dataSet) {
       updateActionStates();
     }
   }

 //----------------------------------------------------------------------------
  protected class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // The icon is loaded only outside design time; the caption and tooltip are always set.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                     .getResource(
                         "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Sends the same closing event as the frame's close box, so the frame listener interrupts
      // the worker and disposes the frame.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  //----------------------------------------------------------------------------
  protected class IssueAction extends AbstractAction {
    IssueAction() {
      super(DataModel.getDefault().getCaption("ISSUE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                     .getResource(
                         "com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ISSUE"));
    }

    /**
     * The work below runs through the wire worker, while the hook runs after it succeeds.
     */
    public void actionPerformed(ActionEvent e) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {

          // Update Data Stream
          issueSet.setBigDecimal("SHOP_ID", shopSet.getBigDecimal("SHOP_ID"));
          issueSet.setString("PROGRESS", "EX");
          // Both sets are posted before conversion, so the pending header and any detail row still
          // in edit are part of the deltas.
          issueSet.post();
          detailSet.post();
          DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
              new DeltaRecordSet(),
              new DeltaRecordSet()};
          // The header delta comes first and the detail delta second, in the order the array is
          // passed to GiftCouponBill.add.
          DataSetHelper.saveToDeltaRecordSet(issueSet, deltaRecordSets[0], false,
                                             false);
          DataSetHelper.saveToDeltaRecordSet(detailSet,
                                             deltaRecordSets[1],
                                             false,
                                             false);
          // The bill key is the header's SHOP_ID and GCB_NUM, in that order.
          Object[] billKey = new Object[]{
              issueSet.getBigDecimal("SHOP_ID"),
              issueSet.getString("GCB_NUM"),};
          VariantHolder recordSets = new VariantHolder();
          VariantHolder dropLists = new VariantHolder();
          VariantHolder errorMessage = new VariantHolder();
          boolean result = true;
              GiftCouponBill intf =
                  new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                  newStub(GiftCouponBill.class);
              // result starts true and this is its only update, so it equals the add call's return
              // value.
              result &= intf.add(billKey,
                  deltaRecordSets, recordSets, dropLists, errorMessage);

          // On failure the server message is raised as a RemoteException and the hook below does
          // not run.
          if (!result)
            throw new RemoteException( (String) errorMessage.value);
          Object[] dataSets = new Object[] {
              recordSets.value, dropLists.value};
          // The hook below does not read this returned array.
          return dataSets;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object data) {
          // Confirms success before resetting the sets.
          JOptionPane.showMessageDialog(
              GiftCouponIssueFrame.this,
              DataModel.getDefault().getSentence("MSG_DONE"),
              getTitle(), JOptionPane.INFORMATION_MESSAGE);
          // After success both sets are emptied and a fresh header row is inserted for the next
          // bill. applyInitialData is not run again here.
          issueSet.empty();
          // Emptying detailSet fires the deleted callback, and updateActionStates below runs once
          // more after the new header row exists.
          detailSet.empty();
          // The new header row has no SHOP_ID yet; the next issue run copies it from shopSet
          // again.
          issueSet.insertRow(false);
          updateActionStates();
        }
      });
      wireWorker.start();
    }
  }

  //----------------------------------------------------------------------------
  protected class RlbClearAction extends AbstractAction {
    public RlbClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"),null);
      if (!Beans.isDesignTime()) {
      putValue(SMALL_ICON,
               new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    /**
     * Uses the data set bound to the table, or detailSet when the table has none.
     */
    public void actionPerformed(ActionEvent e) {
      DataSet dataSet = rlbTable.
                        getDataSet();

      if (dataSet == null)
        dataSet = detailSet;

      // Returns with no change when the set is closed, or when it has no rows and no new row in
      // edit.
      if (!dataSet.isOpen() || (dataSet.isEmpty() && !dataSet.isEditingNewRow()))
        return;

      // Each deletion fires the edit listener, which disables delete, clear and issue once no rows
      // remain.
      dataSet.deleteAllRows();
      
    }
    
  }

  //----------------------------------------------------------------------------
  protected class RlbDeleteAction extends AbstractAction {
    public RlbDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"),null);
      if (!Beans.isDesignTime()) {
      putValue(SMALL_ICON,
                     new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE_LINE"));
    }
    public void actionPerformed(ActionEvent e) {
      // Same data set choice as the clear action.
      DataSet dataSet = rlbTable.getDataSet();

      if (dataSet == null)
        dataSet = detailSet;

      if (!dataSet.isOpen() ||
          (dataSet.isEmpty() && !dataSet.isEditingNewRow()))
        return;

      // Removes only the current row, the one selected in the table.
      dataSet.deleteRow();
    }
    
  }

  private class ThisInternalFrameListener
      extends InternalFrameAdapter {
    /**
     * Runs once. Later open events return at once because the first-load hook sets firstOpen to
     * false.
     */
    public void internalFrameOpened(InternalFrameEvent e) {
      //adjust first open
      if (!firstOpen)
        return;
      wireWorker.attachDesktop(GiftCouponIssueFrame.this.getTitle(),
                               3,
                               bottomPanel,
                               new Component[] {toolBar, centerPanel, southPanel});

      //register data sets
      DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new
          DataSet[] {issueSet}, GiftCouponIssueFrame.this);
      DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new
          DataSet[] {detailSet}, GiftCouponIssueFrame.this);
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Loads the data before checking the permission, so a load failure skips the check
          // entirely.
          Object data = loadInitialData();
          checkIssuePrivilege();
          return data;
        }
      });
      // If the load fails, the callbacks are cleared and the frame closes itself.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable throwable) {
          clearWorkerHooks();
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      // The resumer path also clears the callbacks and closes the frame.
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          clearWorkerHooks();
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object data) {
          // Callbacks are cleared before any close request below, so closing never re-enters these
          // first-load callbacks.
          clearWorkerHooks();
          firstOpen = false;
          {
            boolean success = true;
            try {
              applyInitialData(data);
            } catch (Exception ex) {
              success = false;
              JOptionPane.showMessageDialog(GiftCouponIssueFrame.this,
                  ExceptionFormat.format(ex),
                  getTitle(),
                  JOptionPane.ERROR_MESSAGE);
            }
            // Without the permission the frame closes with no message; a failed applyInitialData
            // shows the error first and then closes.
            if(privileged && success){
              buildUniqueIndex();
            }else{
              fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
              return;
            }
            updateActionStates();
          }
        }
      });
      wireWorker.start();
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // Interrupts any running load or issue task before the frame is disposed.
      wireWorker.interrupt();
      dispose();

    }

    public void internalFrameClosed(InternalFrameEvent event) {
      //dispose the windows of floating tool bars
      for (JToolBar toolBar : new JToolBar[] {toolBar, rlbToolBar}) {
        Container topContainer = toolBar.getTopLevelAncestor();
        if (topContainer instanceof Window)
          ( (Window) topContainer).dispose();
      }
      // Mirrors the registration done on first open.
      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new
          DataSet[] {issueSet});
      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new
          DataSet[] {detailSet});
    }
  }


  private class RlbNumFieldKeyListener extends KeyAdapter {
    public void keyPressed(KeyEvent e) {
      // Only Enter is handled; other keys reach the field as usual.
      if (e.getKeyCode() == KeyEvent.VK_ENTER)
        appendButton.doClick();
    }
  }

  private class RlbNumInputButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Builds a filter of the form SHOP_ID = current shop AND (PROGRESS = EX OR PI OR PS) AND
      // REVERSED = F AND IS_REV = F.
      ConditionTree tree = new ConditionTree();
      //construct root condition node
      tree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode shopLeaf = new ConditionLeafNode("SHOP_ID",
                                                          RecordFieldFormat.NUMBER,
                                                          "=");
      shopLeaf.setNumber(shopSet.getBigDecimal("SHOP_ID"));
      tree.addChildLast(tree.getRoot(), shopLeaf);
      ConditionJointNode node3 = new ConditionJointNode("OR");
      tree.addChildLast(tree.getRoot(), node3);
      ConditionLeafNode progressLeaf3 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
      progressLeaf3.setString("EX");
      tree.addChildLast(node3, progressLeaf3);
      ConditionLeafNode progressLeaf4 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
      progressLeaf4.setString("PI");
      tree.addChildLast(node3, progressLeaf4);
      ConditionLeafNode progressLeaf5 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
      progressLeaf5.setString("PS");
      tree.addChildLast(node3, progressLeaf5);
      ConditionLeafNode progressLeaf6 = new ConditionLeafNode("REVERSED", RecordFieldFormat.STRING, "=");
      progressLeaf6.setString("F");
      tree.addChildLast(tree.getRoot(), progressLeaf6);
      ConditionLeafNode progressLeaf7 = new ConditionLeafNode("IS_REV", RecordFieldFormat.STRING, "=");
      progressLeaf7.setString("F");
      // The picker also lists PI bills, but append accepts only EX and PS and rejects a PI bill
      // with a message.
      tree.addChildLast(tree.getRoot(), progressLeaf7);

      RetailBillFrame retailBillFram = new RetailBillFrame();
      RecordSet rs = null;
      // The field is filled only when select returns a record set, using the RLB_NUM of its first
      // record.
      if ( (rs = retailBillFram.select(GiftCouponIssueFrame.this, tree, false)) != null) {
        rlbNumField.setText(rs.getRecord(0).getField("RLB_NUM").getString());
      }
    }
  }

  private class RlbNumAppendAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      boolean success = true;

      // The retail bill is looked up by the current shop's SHOP_ID and the trimmed number typed in
      // the field.
      RetailBill retailBill = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailBill.class);
      VariantHolder messageVAH = new VariantHolder();
      BigDecimal shopID = shopSet.getBigDecimal("SHOP_ID");
      String rlbNum = rlbNumField.getText().trim();
      VariantHolder getDataStream = new VariantHolder();
      // Four slots are allocated and the first three are prepared; only slot 0, the bill header,
      // is read below.
      RecordSet[] dataSets = new TransientRecordSet[4];
      dataSets[0] = new TransientRecordSet();
      dataSets[1] = new TransientRecordSet();
      dataSets[2] = new TransientRecordSet();
      getDataStream.value = dataSets;
    try {
        // A false return throws with the server message, which the outer catch turns into a
        // RuntimeException.
        if (! retailBill.get(new Object[]{shopID, rlbNum}, getDataStream, messageVAH)) {
      throw new Exception((String)messageVAH.value);
    }
    // TTL_VAL of the bill header becomes the detail's SELL_VAL and is the base for the PS_VAL
    // calculation.
    BigDecimal ttlSellVal = ((RecordSet[])getDataStream.value)[0].getRecord(0).getField("TTL_VAL").getNumber();
    String progress = ((RecordSet[])getDataStream.value)[0].getRecord(0).getField("PROGRESS").getString();
        // Only progress EX or PS is appended; any other value shows an error and adds no row.
        if(progress.equals("EX") || progress.equals("PS")){
          // The new row stays in edit until post() below. If the formula step throws, the new
          // row is cancelled before the exception escapes.
          detailSet.insertRow(false);
          detailSet.setString("RLB_NUM",((RecordSet[])getDataStream.value)[0].getRecord(0).getField("RLB_NUM").getString());
          detailSet.setBigDecimal("SELL_VAL", ttlSellVal);
      try{
        if (issuingFormula != null
            && issuingFormula.trim().length() != 0) {
          VariantHolder formulaBillQty = new VariantHolder();
          VariantHolder formulaPSQty = new VariantHolder();
          success = parseRatio(issuingFormula,formulaBillQty,formulaPSQty);
          if(success){
             // Both operands are cut to ints before dividing. For example, formula "100:10" with
             // TTL_VAL 350.75 gives 350 / 100 = 3 whole units, and 3 × 10 = 30, stored as 30.00. A
             // bill quantity of 0 raises ArithmeticException, which cancels the row.
             BigDecimal formulaTtlQty = new BigDecimal(
                          Math.floor(
                              ttlSellVal.intValue() /
                              ( (BigDecimal) formulaBillQty.value).intValue()));
            detailSet.setBigDecimal("PS_VAL", formulaTtlQty.multiply(( (BigDecimal) formulaPSQty.value)).setScale(2,BigDecimal.ROUND_HALF_UP));
          }
        }else{
          // With no formula the row still gets a PS_VAL, set to zero.
          detailSet.setBigDecimal("PS_VAL", BigDecimal.ZERO);
        }
      }catch(Exception ex){
        // Discards the row inserted above before rethrowing, so no half-filled detail row is left
        // in detailSet.
        detailSet.cancel();
        throw new RuntimeException(ex.getMessage());
      }
          // Posting ends the insert, which fires added and updates the totals in the summary
          // fields.
          detailSet.post();
        }else{
          // The message names the rejected number; title is the frame title inherited from
          // JInternalFrame.
          JOptionPane.showMessageDialog(
             GiftCouponIssueFrame.this,
             MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),new Object[]{DataModel.getDefault().getCaption("RLB"),rlbNum}),
             title,
             JOptionPane.ERROR_MESSAGE);
        }
    } catch (Exception ex) {
      // On any failure the exception escapes here, so the field reset and the action update below
      // are skipped and the typed number stays in the field.
      throw new RuntimeException(ex.getMessage());
    }
    // The field is cleared only after a bill was added or a message was shown, ready for the next
    // number.
    rlbNumField.setText("");

      updateActionStates();
    }
  }
}
