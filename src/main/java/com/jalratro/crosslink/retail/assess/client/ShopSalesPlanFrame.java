/*
 * Edits HSP plans in a master-detail Swing frame. The master dataset holds plan headers keyed by
 * UNIT_ID and HSP_NUM, and the detail dataset holds QTY and VAL rows keyed by SHOP_ID.
 * initComponents defines both column sets and binds the data widgets to them by column name.
 * prepareData fetches two code tables, which prepared loads into the lookup sets behind the *_DESC
 * columns. showRowStatus enables nine workflow actions from PROGRESS, SUSPENDED, CANCELLED and
 * user privileges, and each action goes through executeAction. executeAction calls the matching
 * ShopSalesPlan method remotely on the shared worker, then reloads the returned records and
 * refreshes the action states.
 */
package com.jalratro.crosslink.retail.assess.client;

import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.retail.assess.intf.ShopSalesPlan;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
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
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Reads and writes state owned by MasterDetailFrame and overrides its hooks. That state includes
 * masterDataSet, detailDataSet, listTable, detailTable, worker, masterLoading, keyColumns,
 * extOpMenu and the footer and summary panels.
 */
public class ShopSalesPlanFrame extends MasterDetailFrame {
  private JdbLabel chkrNameLabel;

  private JdbLabel oprNumLabel;

  private JLabel ttlQtyLabel;

  private JdbTextField ttlQtyField;

  private JLabel ttlValLabel;

  private JdbTextField ttlValField;

  private JdbTextField docDateField;

  private JLabel docDateLabel;

  private JdbTextField hspNumField;

  private JLabel hspNumLabel;

  private JLabel fromDateLabel;

  private JdbDatePicker fromDatePicker;

  private JLabel toDateLabel;

  private JdbDatePicker toDatePicker;

  /**
   * These two panels become tabs of detailPane in initComponents: first the read-only totals and
   * times, then the master remarks.
   */
  private JPanel basicInfoPanel;

  private JPanel remarksPanel;

  private JScrollPane remarksScrollPane;

  private JdbTextArea remarksArea = new JdbTextArea();

  private JdbTextField ttlFinValField;

  private JdbTextField ttlFinQtyField;

  private JLabel ttlFinValLabel;

  private JLabel ttlFinQtyLabel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JdbLabel assrNameLabel;

  private JdbTextField asTimeField;

  private JLabel asTimeLabel;

  private JLabel chkrLabel;

  private JdbLabel oprNameLabel;

  private JLabel oprLabel;

  private JPanel basicInfoSpacerPanel;

  private JPanel footerEastPanel;

  private JPanel footerWestPanel;

  private JdbLabel progressDescLabel;

  /**
   * Hidden in prepared, then shown or hidden for the current row by showRowStatus from the
   * CANCELLED flag. Its text is the CANCEL caption in red.
   */
  private JLabel cancelledLabel;

  /**
   * Same life cycle as cancelledLabel, driven by the SUSPENDED flag and captioned with SUSPEND.
   */
  private JLabel suspendedLabel;

  /**
   * Items in extOpMenu. Each one is bound in initComponents to the action field with the matching
   * name.
   */
  private JMenuItem abolishMenuItem;

  private JMenuItem resumeMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem checkMenuItem;

  private JMenuItem redoMenuItem;

  private JMenuItem confirmMenuItem;

  /**
   * Lookup set behind EFFECTIVE_DESC, SUSPENDED_DESC and CANCELLED_DESC. It is created empty in
   * initComponents and filled from the BOOLEAN code table in prepared.
   */
  private StorageDataSet booleanCodeSet;

  /**
   * Lookup set behind PROGRESS_DESC. It is created empty in initComponents and filled from the
   * HSP_PROG code table in prepared.
   */
  private StorageDataSet progressCodeSet;

  private JLabel hspNameLabel;

  private JdbTextField hspNameField;

  private JLabel assrLabel;

  private JMenuItem assessMenuItem;

  private JMenuItem unassessMenuItem;

  private JPanel footerSpacerPanel;

  private JdbLabel ttlValSumLabel;

  private JLabel footerTtlValLabel;

  private JdbLabel ttlQtySumLabel;

  private JLabel footerTtlQtyLabel;

  /**
   * Default span in days of the document date filter, with -1 meaning unset. prepareData replaces
   * it from DEFAULT_DAYS_IN_DOC_FILTER, and initializeFilter ignores any value of zero or less.
   */
  private int defaultDaysInDocFilter = -1;

  /**
   * The action instances are created with the frame and bound to menu items in initComponents.
   * showRowStatus and showStatus turn them on and off, and executeAction tells them apart by class
   * to pick the server method.
   */
  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private AssessAction assessAction = new AssessAction();

  private UnassessAction unassessAction = new UnassessAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  /**
   * Labels of the detail summary panel, bound to the QTY_SUM and VAL_SUM aggregates of
   * detailDataSet.
   */
  private JPanel detailSummarySpacerPanel;
  private JdbLabel qtySumLabel;
  private JLabel detailTtlQtyLabel;
  private JLabel detailTtlValLabel;
  private JdbLabel valSumLabel;

  /**
   * The bounds give the starting position. pack below then resizes the frame from its components'
   * preferred sizes, including the pane sizes set in initComponents.
   */
  public ShopSalesPlanFrame() {
    setBounds(0, 0, 730, 660);

    // An exception from initComponents is printed and construction continues, so pack and the
    // listener registration below still run on whatever was built.
    try {
      this.initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // pack keeps the location from setBounds and replaces the width and height with the layout's
    // preferred size.
    pack();

    // Registered once the columns exist, so that each row inserted into the master gets the
    // session's OWNER_ID, OWNER_CODE and OWNER_NAME through MasterDataSetEditListener.
    this.masterDataSet.addEditListener(new MasterDataSetEditListener());
  }

  /**
   * 规划各组件.
   *
   * @throws Exception 规划过程中的任何异常
   */
  private void initComponents() throws Exception {
    // ---------------- 主数据集配置代码（起始） ----------------

    //
    // 代码查找集
    //
    this.booleanCodeSet = new StorageDataSet();
    // Both lookup sets are still empty here. The pick lists below refer to them at once, and
    // prepared loads their rows later.
    this.progressCodeSet = new StorageDataSet();

    //
    // 列
    //
    Column unitId_MasterDataSetColumn = new Column();
    // Each Column takes its model as TABLE.COLUMN. Widgets and code later address it by the part
    // after the dot, such as HSP_NUM or PROGRESS, and the explicit setColumnName calls further
    // down override that name.
    unitId_MasterDataSetColumn.setModel("HSP.UNIT_ID");
    unitId_MasterDataSetColumn.setVisible(0);
    Column unitCode_MasterDataSetColumn = new Column();
    unitCode_MasterDataSetColumn.setModel("SYS_UNIT.UNIT_CODE");
    unitCode_MasterDataSetColumn.setVisible(0);
    Column unitName_MasterDataSetColumn = new Column();
    unitName_MasterDataSetColumn.setModel("SYS_UNIT.UNIT_NAME");
    unitName_MasterDataSetColumn.setVisible(0);
    Column hspNum_MasterDataSetColumn = new Column();
    hspNum_MasterDataSetColumn.setModel("HSP.HSP_NUM");
    Column docDate_MasterDataSetColumn = new Column();
    docDate_MasterDataSetColumn.setModel("HSP.DOC_DATE");
    Column hspName_MasterDataSetColumn = new Column();
    hspName_MasterDataSetColumn.setModel("HSP.HSP_NAME");
    Column fromDate_MasterDataSetColumn = new Column();
    fromDate_MasterDataSetColumn.setModel("HSP.FROM_DATE");
    Column toDate_MasterDataSetColumn = new Column();
    toDate_MasterDataSetColumn.setModel("HSP.TO_DATE");
    Column ttlQty_MasterDataSetColumn = new Column();
    ttlQty_MasterDataSetColumn.setModel("HSP.TTL_QTY");
    Column ttlVal_MasterDataSetColumn = new Column();
    ttlVal_MasterDataSetColumn.setModel("HSP.TTL_VAL");
    Column ttlFinQty_MasterDataSetColumn = new Column();
    ttlFinQty_MasterDataSetColumn.setModel("HSP.TTL_FIN_QTY");
    Column ttlFinVal_MasterDataSetColumn = new Column();
    ttlFinVal_MasterDataSetColumn.setModel("HSP.TTL_FIN_VAL");
    // OPR, CHKR and ASSR each come as an id column plus a number and a name. The footer labels
    // bind to the number and name, and prepareConditions filters on the numbers.
    Column oprId_MasterDataSetColumn = new Column();
    oprId_MasterDataSetColumn.setModel("HSP.OPR_ID");
    oprId_MasterDataSetColumn.setVisible(0);
    Column oprNum_MasterDataSetColumn = new Column();
    oprNum_MasterDataSetColumn.setModel("OPR.OPR_NUM");
    Column oprName_MasterDataSetColumn = new Column();
    oprName_MasterDataSetColumn.setModel("OPR.OPR_NAME");
    Column opTime_MasterDataSetColumn = new Column();
    opTime_MasterDataSetColumn.setModel("HSP.OP_TIME");
    Column chkrId_MasterDataSetColumn = new Column();
    chkrId_MasterDataSetColumn.setModel("HSP.CHKR_ID");
    chkrId_MasterDataSetColumn.setVisible(0);
    Column chkrNum_MasterDataSetColumn = new Column();
    chkrNum_MasterDataSetColumn.setModel("CHKR.CHKR_NUM");
    Column chkrName_MasterDataSetColumn = new Column();
    chkrName_MasterDataSetColumn.setModel("CHKR.CHKR_NAME");
    Column chkTime_MasterDataSetColumn = new Column();
    chkTime_MasterDataSetColumn.setModel("HSP.CHK_TIME");
    Column assrId_MasterDataSetColumn = new Column();
    assrId_MasterDataSetColumn.setModel("HSP.ASSR_ID");
    assrId_MasterDataSetColumn.setVisible(0);
    Column assrNum_MasterDataSetColumn = new Column();
    assrNum_MasterDataSetColumn.setModel("ASSR.ASSR_NUM");
    Column assrName_MasterDataSetColumn = new Column();
    assrName_MasterDataSetColumn.setModel("ASSR.ASSR_NAME");
    Column asTime_MasterDataSetColumn = new Column();
    asTime_MasterDataSetColumn.setModel("HSP.AS_TIME");
    // PROGRESS, SUSPENDED and CANCELLED hold the raw codes that canModifyRow, canDeleteRow and
    // showRowStatus test. Those three and EFFECTIVE each pair with a *_DESC column that carries
    // the display text.
    Column effective_MasterDataSetColumn = new Column();
    effective_MasterDataSetColumn.setModel("HSP.EFFECTIVE");
    effective_MasterDataSetColumn.setVisible(0);
    Column effectiveDesc_MasterDataSetColumn = new Column();
    effectiveDesc_MasterDataSetColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    // The pick list matches this row's EFFECTIVE against CODE in booleanCodeSet and shows that
    // row's DESCRIPTION. The same set serves the SUSPENDED and CANCELLED descriptions below.
    effectiveDesc_MasterDataSetColumn.setPickList(new PickListDescriptor(
        this.booleanCodeSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
        "DESCRIPTION", true));
    Column progress_MasterDataSetColumn = new Column();
    progress_MasterDataSetColumn.setModel("HSP.PROGRESS");
    progress_MasterDataSetColumn.setVisible(0);
    Column progressDesc_MasterDataSetColumn = new Column();
    progressDesc_MasterDataSetColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    // PROGRESS_DESC is looked up the same way in progressCodeSet, which holds the HSP_PROG codes.
    // progressDescLabel in the west footer shows this text.
    progressDesc_MasterDataSetColumn.setPickList(new PickListDescriptor(
        this.progressCodeSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
        "DESCRIPTION", true));
    Column suspended_MasterDataSetColumn = new Column();
    suspended_MasterDataSetColumn.setModel("HSP.SUSPENDED");
    suspended_MasterDataSetColumn.setVisible(0);
    Column suspendedDesc_MasterDataSetColumn = new Column();
    suspendedDesc_MasterDataSetColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    suspendedDesc_MasterDataSetColumn.setPickList(new PickListDescriptor(
        this.booleanCodeSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
        "DESCRIPTION", true));
    Column cancelled_MasterDataSetColumn = new Column();
    cancelled_MasterDataSetColumn.setModel("HSP.CANCELLED");
    cancelled_MasterDataSetColumn.setVisible(0);
    Column cancelledDesc_MasterDataSetColumn = new Column();
    cancelledDesc_MasterDataSetColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    cancelledDesc_MasterDataSetColumn.setPickList(new PickListDescriptor(
        this.booleanCodeSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
        "DESCRIPTION", true));
    Column remarks_MasterDataSetColumn = new Column();
    remarks_MasterDataSetColumn.setModel("HSP.REMARKS");

    // These two columns reuse the TTL_QTY and TTL_VAL models and are renamed, so they do not clash
    // with the plain columns. The extended footer labels bind to the new names.
    Column ttlQtySum_MasterDataSetColumn = new Column();
    ttlQtySum_MasterDataSetColumn.setModel("HSP.TTL_QTY");
    ttlQtySum_MasterDataSetColumn.setColumnName("TTL_QTY_SUM");
    // A null group list makes the sum cover the whole master dataset. For example, plans with
    // TTL_QTY 10, 20 and 5 give TTL_QTY_SUM 35, whichever plan is current.
    ttlQtySum_MasterDataSetColumn.setAgg(new AggDescriptor(null, "TTL_QTY",
        new SumAggOperator()));
    ttlQtySum_MasterDataSetColumn.setCalcType(2);
    Column ttlValSum_MasterDataSetColumn = new Column();
    ttlValSum_MasterDataSetColumn.setModel("HSP.TTL_VAL");
    ttlValSum_MasterDataSetColumn.setColumnName("TTL_VAL_SUM");
    ttlValSum_MasterDataSetColumn.setAgg(new AggDescriptor(null, "TTL_VAL",
        new SumAggOperator()));
    ttlValSum_MasterDataSetColumn.setCalcType(2);

    // This array sets the dataset's column order. Any name used later by a widget, a getString
    // call, keyColumns or the edit listener must be one of these.
    this.masterDataSet.setColumns(new Column[] {
        unitId_MasterDataSetColumn,
        unitCode_MasterDataSetColumn,
        unitName_MasterDataSetColumn,
        hspNum_MasterDataSetColumn,
        docDate_MasterDataSetColumn,
        hspName_MasterDataSetColumn,
        fromDate_MasterDataSetColumn,
        toDate_MasterDataSetColumn,
        ttlQty_MasterDataSetColumn,
        ttlVal_MasterDataSetColumn,
        ttlFinQty_MasterDataSetColumn,
        ttlFinVal_MasterDataSetColumn,
        oprId_MasterDataSetColumn,
        oprNum_MasterDataSetColumn,
        oprName_MasterDataSetColumn,
        opTime_MasterDataSetColumn,
        chkrId_MasterDataSetColumn,
        chkrNum_MasterDataSetColumn,
        chkrName_MasterDataSetColumn,
        chkTime_MasterDataSetColumn,
        assrId_MasterDataSetColumn,
        assrNum_MasterDataSetColumn,
        assrName_MasterDataSetColumn,
        asTime_MasterDataSetColumn,
        effective_MasterDataSetColumn,
        effectiveDesc_MasterDataSetColumn,
        progress_MasterDataSetColumn,
        progressDesc_MasterDataSetColumn,
        suspended_MasterDataSetColumn,
        suspendedDesc_MasterDataSetColumn,
        cancelled_MasterDataSetColumn,
        cancelledDesc_MasterDataSetColumn,
        remarks_MasterDataSetColumn,
        ttlQtySum_MasterDataSetColumn,
        ttlValSum_MasterDataSetColumn, });

    // The master is opened before any widget below is bound to it.
    this.masterDataSet.open();

    // ---------------- 主数据集配置代码（终止） ----------------

    // ---------------- 明细数据集配置代码（起始） ----------------

    //
    // 列
    //
    Column shopId_DetailDataSetColumn = new Column();
    shopId_DetailDataSetColumn.setModel("HSP_DTL.SHOP_ID");
    shopId_DetailDataSetColumn.setVisible(0);
    Column shopNum_DetailDataSetColumn = new Column();
    // SHOP_NUM is the only detail column with listeners. The custom edit listener offers a shop
    // picker, and the change listener resolves a typed number into SHOP_ID and SHOP_NAME.
    shopNum_DetailDataSetColumn.setModel("SHOP.SHOP_NUM");

    shopNum_DetailDataSetColumn.setCustomEditable(true);
    shopNum_DetailDataSetColumn
        .addColumnChangeListener(new DataSetShopNumColumnChangeListener());
    shopNum_DetailDataSetColumn
        .addColumnCustomEditListener(new DataSetShopNumColumnCustomEditListener());

    Column shopName_DetailDataSetColumn = new Column();
    shopName_DetailDataSetColumn.setModel("SHOP.SHOP_NAME");
    // SHOP_NAME is read-only because DataSetShopNumColumnChangeListener writes it from the shop
    // lookup.
    shopName_DetailDataSetColumn.setEditable(false);
    Column qty_DetailDataSetColumn = new Column();
    qty_DetailDataSetColumn.setModel("HSP_DTL.QTY");
    Column val_DetailDataSetColumn = new Column();
    val_DetailDataSetColumn.setModel("HSP_DTL.VAL");
    // FIN_QTY and FIN_VAL cannot be edited in the grid. Nothing in this frame writes them, so
    // their values come from loaded records.
    Column finQty_DetailDataSetColumn = new Column();
    finQty_DetailDataSetColumn.setModel("HSP_DTL.FIN_QTY");
    finQty_DetailDataSetColumn.setEditable(false);
    Column finVal_DetailDataSetColumn = new Column();
    finVal_DetailDataSetColumn.setModel("HSP_DTL.FIN_VAL");
    finVal_DetailDataSetColumn.setEditable(false);
    Column remarks_DetailDataSetColumn = new Column();
    remarks_DetailDataSetColumn.setModel("HSP_DTL.REMARKS");
    // VAL_SUM totals VAL over the rows held in detailDataSet. For example, rows of 100.00 and
    // 250.50 give 350.50, which valSumLabel shows.
    Column valSum_DetailDataSetColumn = new Column();
    valSum_DetailDataSetColumn.setAgg(new AggDescriptor(null, "VAL",
        new SumAggOperator()));
    valSum_DetailDataSetColumn.setCalcType(2);
    valSum_DetailDataSetColumn.setModel("HSP_DTL.VAL");
    valSum_DetailDataSetColumn.setColumnName("VAL_SUM");
    // QTY_SUM mirrors VAL_SUM for QTY. The explicit names keep both aggregates apart from the QTY
    // and VAL columns whose models they share.
    Column qtySum_detailDataSetColumn = new Column();
    qtySum_detailDataSetColumn.setModel("HSP_DTL.QTY");
    qtySum_detailDataSetColumn.setColumnName("QTY_SUM");
    qtySum_detailDataSetColumn.setAgg(new AggDescriptor(null, "QTY",
        new SumAggOperator()));
    qtySum_detailDataSetColumn.setCalcType(2);
    this.detailDataSet.setColumns(new Column[] { shopId_DetailDataSetColumn,
        shopNum_DetailDataSetColumn, shopName_DetailDataSetColumn,
        qty_DetailDataSetColumn, val_DetailDataSetColumn,
        finQty_DetailDataSetColumn, finVal_DetailDataSetColumn,
        remarks_DetailDataSetColumn, qtySum_detailDataSetColumn,
        valSum_DetailDataSetColumn });

    // The detail dataset is opened before qtySumLabel and valSumLabel bind to it further down.
    this.detailDataSet.open();

    // ---------------- 明细数据集配置代码（终止） ----------------

    //
    // 框架
    //
    this.setTitle(DataModel.getDefault().getCaption("HSP"));

    // Pane sizes scale with each table's row height. At a row height of 20, the list pane prefers
    // 240 by 200 pixels and the detail pane 500 by 260.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable
        .getRowHeight() * 12, this.listTable.getRowHeight() * 10));
    this.detailTablePane.setPreferredSize(new Dimension(this.detailTable
        .getRowHeight() * 25, this.detailTable.getRowHeight() * 13));

    //
    // 主面板
    //
    GridBagLayout layout0 = new GridBagLayout();
    layout0.rowHeights = new int[] { 0, 5, 0, 5 };
    layout0.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    this.masterPanel.setLayout(layout0);

    //
    // hspNumLabel
    //
    this.hspNumLabel = new JLabel();
    this.masterPanel.add(this.hspNumLabel, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.hspNumLabel.setText(DataModel.getDefault().getLabel("HSP.HSP_NUM"));

    //
    // hspNumField
    //
    this.hspNumField = new JdbTextField();
    // The plan number starts read-only here. prepareData registers this field in masterComponents
    // together with the DOC_NUMBER_EDITABLE setting for HSP.
    this.hspNumField.setDataSet(this.masterDataSet);
    this.hspNumField.setEditable(false);
    this.hspNumField.setColumnName("HSP_NUM");
    this.hspNumField.setColumns(8);
    this.masterPanel.add(this.hspNumField, new GridBagConstraints(2, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // hspNameLabel
    //
    this.hspNameLabel = new JLabel();
    this.hspNameLabel.setText(DataModel.getDefault().getLabel("HSP.HSP_NAME"));
    this.masterPanel.add(this.hspNameLabel, new GridBagConstraints(4, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // hspNameField
    //
    this.hspNameField = new JdbTextField();
    this.hspNameField.setDataSet(this.masterDataSet);
    this.hspNameField.setColumnName("HSP_NAME");
    // The plan name spans four grid columns, 5 to 8, so it reaches the right edge that the date
    // row below fills.
    this.masterPanel.add(this.hspNameField, new GridBagConstraints(5, 0, 4, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // fromDateLabel
    //
    this.fromDateLabel = new JLabel();
    // Only the two date labels in the master panel take the activeCaption color. These are the two
    // columns that validateMaster requires.
    this.fromDateLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.fromDateLabel, new GridBagConstraints(1, 2, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.fromDateLabel.setText(DataModel.getDefault()
        .getLabel("HSP.FROM_DATE"));

    //
    // fromDatePicker
    //
    this.fromDatePicker = new JdbDatePicker();
    ((JTextField) this.fromDatePicker.getTextEditor()).setColumns(6);

    // The cast on the line above assumes the picker's text editor is a JTextField, and six columns
    // keep the picker narrow. Weight 1.0 here and on the other pickers shares the row's spare
    // width among them.
    this.masterPanel.add(this.fromDatePicker, new GridBagConstraints(2, 2, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.fromDatePicker.setDataSet(this.masterDataSet);

    this.fromDatePicker.setColumnName("FROM_DATE");

    //
    // toDateLabel
    //
    this.toDateLabel = new JLabel();
    this.toDateLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.toDateLabel, new GridBagConstraints(4, 2, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.toDateLabel.setText(DataModel.getDefault().getLabel("HSP.TO_DATE"));

    //
    // toDatePicker
    //
    this.toDatePicker = new JdbDatePicker();
    ((JTextField) this.toDatePicker.getTextEditor()).setColumns(6);

    this.masterPanel.add(this.toDatePicker, new GridBagConstraints(5, 2, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.toDatePicker.setDataSet(this.masterDataSet);
    this.toDatePicker.setColumnName("TO_DATE");

    //
    // docDateLabel
    //
    this.docDateLabel = new JLabel();
    this.masterPanel.add(this.docDateLabel, new GridBagConstraints(7, 2, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.docDateLabel.setText(DataModel.getDefault()
        .getLabel("HSP.DOC_DATE"));

    //
    // docDateField
    //
    this.docDateField = new JdbTextField();
    this.docDateField.setColumns(6);
    // DOC_DATE is display-only in this frame. No code here sets it, either on insert or on save.
    this.docDateField.setEditable(false);
    this.masterPanel.add(this.docDateField, new GridBagConstraints(8, 2, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.docDateField.setDataSet(this.masterDataSet);
    this.docDateField.setColumnName("DOC_DATE");

    // ----------------------------------------------------------------

    // ----------------basicInfoPanel----------------

    this.basicInfoPanel = new JPanel();
    // The basic info tab reuses the 5-pixel gap pattern and places widgets in rows 1, 3 and 5.
    GridBagLayout basicInfoPanelLayout = new GridBagLayout();
    basicInfoPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
    basicInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
        5 };
    this.basicInfoPanel.setLayout(basicInfoPanelLayout);
    this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
        null, this.basicInfoPanel, null);
    //
    // ttlQtyLabel
    //
    this.ttlQtyLabel = new JLabel();
    this.ttlQtyLabel.setText(DataModel.getDefault().getLabel("HSP.TTL_QTY"));
    this.basicInfoPanel.add(this.ttlQtyLabel, new GridBagConstraints(1, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    //
    // ttlQtyField
    //
    this.ttlQtyField = new JdbTextField();
    // TTL_QTY, TTL_VAL, TTL_FIN_QTY and TTL_FIN_VAL are bound read-only, and no code in this frame
    // assigns any of them.
    this.ttlQtyField.setDataSet(this.masterDataSet);
    this.ttlQtyField.setColumnName("TTL_QTY");
    this.ttlQtyField.setEditable(false);
    this.basicInfoPanel.add(this.ttlQtyField, new GridBagConstraints(2, 1, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    //
    // ttlValLabel
    //
    this.ttlValLabel = new JLabel();
    this.ttlValLabel.setText(DataModel.getDefault().getLabel("HSP.TTL_VAL"));
    this.basicInfoPanel.add(this.ttlValLabel, new GridBagConstraints(4, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    //
    // ttlValField
    //
    this.ttlValField = new JdbTextField();
    this.ttlValField.setDataSet(this.masterDataSet);
    this.ttlValField.setColumnName("TTL_VAL");
    this.ttlValField.setEditable(false);
    this.basicInfoPanel.add(this.ttlValField, new GridBagConstraints(5, 1, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // ttlFinQtyLabel
    //
    this.ttlFinQtyLabel = new JLabel();
    this.ttlFinQtyLabel.setText(DataModel.getDefault().getLabel(
        "HSP.TTL_FIN_QTY"));
    this.basicInfoPanel.add(this.ttlFinQtyLabel, new GridBagConstraints(1, 3,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // ttlFinQtyField
    //
    this.ttlFinQtyField = new JdbTextField();
    this.ttlFinQtyField.setDataSet(this.masterDataSet);
    this.ttlFinQtyField.setColumnName("TTL_FIN_QTY");
    this.ttlFinQtyField.setEditable(false);
    this.basicInfoPanel.add(this.ttlFinQtyField, new GridBagConstraints(2, 3,
        1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // ttlFinValLabel
    //
    this.ttlFinValLabel = new JLabel();
    this.ttlFinValLabel.setText(DataModel.getDefault().getLabel(
        "HSP.TTL_FIN_VAL"));
    this.basicInfoPanel.add(this.ttlFinValLabel, new GridBagConstraints(4, 3,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // ttlFinValField
    //
    this.ttlFinValField = new JdbTextField();
    this.ttlFinValField.setDataSet(this.masterDataSet);
    this.ttlFinValField.setColumnName("TTL_FIN_VAL");
    this.ttlFinValField.setEditable(false);
    this.basicInfoPanel.add(this.ttlFinValField, new GridBagConstraints(5, 3,
        1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // opTimeLabel
    //
    this.opTimeLabel = new JLabel();
    this.opTimeLabel.setText(DataModel.getDefault().getLabel("HSP.OP_TIME"));
    this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 5, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // opTimeField
    //
    this.opTimeField = new JdbTextField();
    // The OP_TIME, CHK_TIME and AS_TIME fields are display-only and share row 5. The OPR, CHKR and
    // ASSR labels in the east footer show the people behind those times.
    this.opTimeField.setDataSet(this.masterDataSet);
    this.opTimeField.setColumnName("OP_TIME");
    this.opTimeField.setEditable(false);
    this.opTimeField.setColumns(8);
    this.basicInfoPanel.add(this.opTimeField, new GridBagConstraints(2, 5, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // chkTimeLabel
    //
    this.chkTimeLabel = new JLabel();
    this.chkTimeLabel.setText(DataModel.getDefault().getLabel("HSP.CHK_TIME"));
    this.basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 5, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // chkTimeField
    //
    this.chkTimeField = new JdbTextField();
    this.chkTimeField.setDataSet(this.masterDataSet);
    this.chkTimeField.setEditable(false);
    this.chkTimeField.setColumnName("CHK_TIME");
    this.chkTimeField.setColumns(10);
    this.basicInfoPanel.add(this.chkTimeField, new GridBagConstraints(5, 5, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    //
    // asTimeLabel
    //
    this.asTimeLabel = new JLabel();
    this.asTimeLabel.setText(DataModel.getDefault().getLabel("HSP.AS_TIME"));
    this.basicInfoPanel.add(this.asTimeLabel, new GridBagConstraints(7, 5, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    //
    // asTimeField
    //
    this.asTimeField = new JdbTextField();
    this.asTimeField.setDataSet(this.masterDataSet);
    this.asTimeField.setEditable(false);
    this.asTimeField.setColumnName("AS_TIME");
    this.asTimeField.setColumns(10);
    this.basicInfoPanel.add(this.asTimeField, new GridBagConstraints(8, 5, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    //
    // basicInfoSpacerPanel: 作用于填充空间，使组件分离，美观
    //
    this.basicInfoSpacerPanel = new JPanel();
    // The spacer spans all ten columns of row 6 and takes both weights, so the extra space falls
    // below the fields and they stay at the top of the tab.
    this.basicInfoPanel.add(this.basicInfoSpacerPanel,
        new GridBagConstraints(0, 6, 10, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // ----------------remarksPanel----------------

    this.remarksPanel = new JPanel();
    // With BorderLayout, the scroll pane added without a constraint takes the center, so the
    // remarks text fills the whole tab.
    this.remarksPanel.setLayout(new BorderLayout());

    this.detailPane.addTab(DataModel.getDefault().getCaption("HSP.REMARKS"),
        null, this.remarksPanel, null);
    this.remarksScrollPane = new JScrollPane();
    this.remarksPanel.add(this.remarksScrollPane);
    this.remarksArea = new JdbTextArea();
    // This area is bound to the master REMARKS column. The detail REMARKS column is edited only
    // through the detail grid.
    this.remarksArea.setDataSet(this.masterDataSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(this.remarksArea);

    //
    // extOpMenu
    //

    //
    // confirmMenuItem
    //
    this.confirmMenuItem = new JMenuItem();
    // setAction on the next line configures the item from the action, text included, so the
    // caption shown is the action's NAME. Both values come from the CONFIRM caption key.
    this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    this.confirmMenuItem.setAction(this.confirmAction);
    this.extOpMenu.add(this.confirmMenuItem);

    //
    // redoMenuItem
    //
    this.redoMenuItem = new JMenuItem();
    this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    this.redoMenuItem.setAction(this.redoAction);
    this.extOpMenu.add(this.redoMenuItem);

    // The separators split the menu into pairs of an action and its reverse: confirm and redo,
    // check and uncheck, assess and unassess, suspend and resume. Abolish stands alone at the end.
    this.extOpMenu.addSeparator();

    //
    // checkMenuItem
    //
    this.checkMenuItem = new JMenuItem();
    this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    this.checkMenuItem.setAction(this.checkAction);
    this.extOpMenu.add(this.checkMenuItem);

    //
    // uncheckMenuItem
    //
    this.uncheckMenuItem = new JMenuItem();
    this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    this.uncheckMenuItem.setAction(this.uncheckAction);
    this.extOpMenu.add(this.uncheckMenuItem);

    this.extOpMenu.addSeparator();

    //
    // assessMenuItem
    //
    this.assessMenuItem = new JMenuItem();
    this.assessMenuItem.setText(DataModel.getDefault().getCaption("ASSESS"));
    this.assessMenuItem.setAction(this.assessAction);
    this.extOpMenu.add(this.assessMenuItem);

    //
    // unassessMenuItem
    //
    this.unassessMenuItem = new JMenuItem();
    // REVERSE_ACTION is a MessageFormat pattern whose {0} receives the ASSESS caption. With a
    // pattern such as "Undo {0}" and the caption "Assess", the text is "Undo Assess".
    // UnassessAction builds its name the same way.
    this.unassessMenuItem.setText(MessageFormat.format(DataModel.getDefault()
        .getCaption("REVERSE_ACTION"),
        DataModel.getDefault().getCaption("ASSESS")));
    this.unassessMenuItem.setAction(this.unassessAction);
    this.extOpMenu.add(this.unassessMenuItem);

    this.extOpMenu.addSeparator();

    //
    // suspendMenuItem
    //
    this.suspendMenuItem = new JMenuItem();
    this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    this.suspendMenuItem.setAction(this.suspendAction);
    this.extOpMenu.add(this.suspendMenuItem);

    //
    // resumeMenuItem
    //
    this.resumeMenuItem = new JMenuItem();
    // Here setText runs after setAction, so this text is what stays on the item. It equals the
    // action's name, which comes from the same key.
    this.resumeMenuItem.setAction(this.resumeAction);
    this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    this.extOpMenu.add(this.resumeMenuItem);

    this.extOpMenu.addSeparator();

    //
    // abolishMenuItem
    //
    this.abolishMenuItem = new JMenuItem();
    this.abolishMenuItem.setAction(this.abolishAction);
    this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    this.extOpMenu.add(this.abolishMenuItem);

    //
    // footerWestPanel
    //
    this.footerWestPanel = new JPanel();
    // The west side of the footer holds the PROGRESS_DESC label and the two red markers that
    // showRowStatus shows or hides.
    this.formFooterPanel.add(this.footerWestPanel, BorderLayout.WEST);

    //
    // progressDescLabel
    //
    this.progressDescLabel = new JdbLabel();
    this.footerWestPanel.add(this.progressDescLabel);
    this.progressDescLabel.setDataSet(this.masterDataSet);
    this.progressDescLabel.setColumnName("PROGRESS_DESC");

    //
    // suspendedLabel
    //
    this.suspendedLabel = new JLabel();
    // SystemColor inherits Color's static RED, so this is plain red rather than a desktop color.
    this.suspendedLabel.setForeground(SystemColor.RED);
    this.footerWestPanel.add(this.suspendedLabel);
    this.suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

    //
    // cancelledLabel
    //
    this.cancelledLabel = new JLabel();
    this.cancelledLabel.setForeground(SystemColor.RED);
    this.footerWestPanel.add(this.cancelledLabel);
    this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    //
    // footerEastPanel
    //
    this.footerEastPanel = new JPanel();
    GridBagLayout footerEastPanelLayout = new GridBagLayout();
    footerEastPanelLayout.rowHeights = new int[] { 5, 0, 5 };
    footerEastPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0,
        5, 0, 5, 0, 0, 5, 0, 5 };
    // The east footer places label, number and name for OPR in columns 1, 2 and 4, for CHKR in 6,
    // 7 and 9, and for ASSR in 11, 12 and 14. The remaining columns are gaps.
    this.footerEastPanel.setLayout(footerEastPanelLayout);
    this.formFooterPanel.add(this.footerEastPanel, BorderLayout.EAST);

    //
    // oprLabel
    //
    this.oprLabel = new JLabel();
    this.footerEastPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    //
    // oprNumLabel
    //
    this.oprNumLabel = new JdbLabel();
    this.oprNumLabel.setDataSet(this.masterDataSet);
    this.oprNumLabel.setColumnName("OPR_NUM");
    this.footerEastPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // oprNameLabel
    //
    this.oprNameLabel = new JdbLabel();
    this.footerEastPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.oprNameLabel.setDataSet(this.masterDataSet);
    this.oprNameLabel.setColumnName("OPR_NAME");

    //
    // chkrLabel
    //
    this.chkrLabel = new JLabel();
    this.footerEastPanel.add(this.chkrLabel, new GridBagConstraints(6, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    //
    // chkrNumLabel
    //
    JdbLabel chkrNumLabel = new JdbLabel();
    // The CHKR and ASSR number labels stay local variables, because no method refers to them after
    // setup.
    chkrNumLabel.setDataSet(this.masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    this.footerEastPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // chkrNameLabel
    //
    this.chkrNameLabel = new JdbLabel();
    this.footerEastPanel.add(this.chkrNameLabel, new GridBagConstraints(9, 1,
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.chkrNameLabel.setDataSet(this.masterDataSet);
    this.chkrNameLabel.setColumnName("CHKR_NAME");


    //
    // assrLabel
    //
    this.assrLabel = new JLabel();
    this.footerEastPanel.add(this.assrLabel, new GridBagConstraints(11, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.assrLabel.setText(DataModel.getDefault().getLabel("ASSR"));

    //
    // assrNumLabel
    //
    JdbLabel assrNumLabel = new JdbLabel();
    assrNumLabel.setDataSet(this.masterDataSet);
    assrNumLabel.setColumnName("ASSR_NUM");
    this.footerEastPanel.add(assrNumLabel, new GridBagConstraints(12, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //
    // assrNameLabel
    //
    this.assrNameLabel = new JdbLabel();
    this.footerEastPanel.add(this.assrNameLabel, new GridBagConstraints(14, 1,
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.assrNameLabel.setDataSet(this.masterDataSet);
    this.assrNameLabel.setColumnName("ASSR_NAME");


    // footer拓展面板配置，起始==============================================
    GridBagLayout footerExtendedPanelLayout = new GridBagLayout();

    // The extended footer shows TTL_QTY_SUM and TTL_VAL_SUM. These are totals over all plans
    // loaded into the master, not over the current plan alone.
    footerExtendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    this.footerExtendedPanel.setLayout(footerExtendedPanelLayout);

    // footerTtlQtyLabel
    this.footerTtlQtyLabel = new JLabel();
    this.footerTtlQtyLabel.setText(DataModel.getDefault()
        .getLabel("TTL_QTY"));
    this.footerExtendedPanel.add(this.footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // ttlQtySumLabel
    this.ttlQtySumLabel = new JdbLabel();
    this.ttlQtySumLabel.setText("0");
    this.ttlQtySumLabel.setDataSet(this.masterDataSet);
    this.ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    this.footerExtendedPanel.add(this.ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1,
        0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));



    // footerTtlValLabel
    this.footerTtlValLabel = new JLabel();
    this.footerTtlValLabel.setText(DataModel.getDefault()
        .getLabel("TTL_VAL"));
    this.footerExtendedPanel.add(this.footerTtlValLabel,
        new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // ttlValSumLabel
    this.ttlValSumLabel = new JdbLabel();
    this.ttlValSumLabel.setText("0");
    this.ttlValSumLabel.setDataSet(this.masterDataSet);
    this.ttlValSumLabel.setColumnName("TTL_VAL_SUM");
    this.footerExtendedPanel.add(this.ttlValSumLabel,
        new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));



    // footerSpacerPanel
    this.footerSpacerPanel = new JPanel();
    // The spacer in column 6 takes all spare width with weightx 1.0, so the two totals stay on the
    // left.
    this.footerExtendedPanel.add(this.footerSpacerPanel,
        new GridBagConstraints(6, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));



    // 明细拓展面板配置
    GridBagLayout detailSummaryExtendedPanelLayout = new GridBagLayout();

    // The detail summary panel repeats the gap layout for the QTY_SUM and VAL_SUM aggregates of
    // the detail dataset.
    detailSummaryExtendedPanelLayout.rowHeights = new int[] { 5, 0, 5 };
    detailSummaryExtendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    this.detailSummaryExtendedPanel.setLayout(detailSummaryExtendedPanelLayout);

    // detailTtlQtyLabel
    this.detailTtlQtyLabel = new JLabel();
    this.detailTtlQtyLabel.setText(DataModel.getDefault()
        .getLabel("TTL_QTY"));
    this.detailSummaryExtendedPanel.add(this.detailTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));



    //qtySumLabel
    this.qtySumLabel = new JdbLabel();
    // qtySumLabel and valSumLabel bind to detailDataSet, so they follow whatever rows that dataset
    // currently holds.
    this.qtySumLabel.setDataSet(this.detailDataSet);
    this.qtySumLabel.setColumnName("QTY_SUM");
    this.detailSummaryExtendedPanel.add(this.qtySumLabel, new GridBagConstraints(2, 1, 1, 1,
        0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));


    // detailTtlValLabel
    this.detailTtlValLabel = new JLabel();
    this.detailTtlValLabel.setText(DataModel.getDefault()
        .getLabel("TTL_VAL"));
    this.detailSummaryExtendedPanel.add(this.detailTtlValLabel,
        new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


    // valSumLabel
    this.valSumLabel = new JdbLabel();
    this.valSumLabel.setText("0");
    this.valSumLabel.setDataSet(this.detailDataSet);
    this.valSumLabel.setColumnName("VAL_SUM");
    this.detailSummaryExtendedPanel.add(this.valSumLabel,
        new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


    // detailSummarySpacerPanel
    this.detailSummarySpacerPanel = new JPanel();
    this.detailSummaryExtendedPanel.add(this.detailSummarySpacerPanel,
        new GridBagConstraints(9, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  }

  /**
   * Runs a workflow action (confirm, redo, check, uncheck, assess, unassess, suspend, resume,
   * abolish) on every selected list row, or only on the current row when one row or none is
   * selected. The remote call runs on the worker and the returned records are reloaded in the
   * hook. internalRows stays null for a single selection, and both the worker and the hook use
   * that null to pick the single-row path.
   */
  private void executeAction(Action action) {
    int[] selectedRows = this.listTable.getSelectedRows();
    // The current internal row is saved here so that both multi-row loops can return the cursor to
    // it in their finally blocks, even when a remote call fails partway through.
    long internalRow = this.masterDataSet.getInternalRow();
    long[] internalRows = (selectedRows.length > 1) ? new long[selectedRows.length]
        : null;

    // The anonymous worker reads action, selectedRows and internalRows from this call. It fills
    // internalRows as it moves through the rows, and the hook reads the array again, so the array
    // carries the row mapping from the worker to the hook.
    this.worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // The server method is chosen by the action's class, so a new Action subclass needs its
        // own branch here. Without one, the name stays "" and getMethod throws
        // NoSuchMethodException.
        String methodName = "";
        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        } else if (action instanceof RedoAction) {
          methodName = "redo";
        } else if (action instanceof CheckAction) {
          methodName = "check";
        } else if (action instanceof UncheckAction) {
          methodName = "uncheck";
        } else if (action instanceof AssessAction) {
          methodName = "assess";
        } else if (action instanceof UnassessAction) {
          methodName = "unassess";
        } else if (action instanceof SuspendAction) {
          methodName = "suspend";
        } else if (action instanceof ResumeAction) {
          methodName = "resume";
        } else if (action instanceof AbolishAction) {
          methodName = "abolish";
        }
        // Every workflow method on ShopSalesPlan must take (Object key, VariantHolder result,
        // VariantHolder message) and return Boolean. The invoke result is cast to Boolean without
        // a check.
        Method method = ShopSalesPlan.class.getMethod(methodName, new Class[] {
            Object.class, VariantHolder.class, VariantHolder.class });
        // A new RMI stub is built from the default consumer's session on each run, and every
        // reflective call below goes through it.
        ShopSalesPlan entity = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(ShopSalesPlan.class);
        // One message holder serves every row. It is read only when a call returns false, to build
        // the exception text.
        VariantHolder messageHolder = new VariantHolder();
        VariantHolder resultHolder = new VariantHolder();
        if (internalRows != null) {
          // While the loop moves the cursor from row to row, masterLoading is set and dataset
          // events are turned off. This keeps row-change handlers (showRowStatus and the detail
          // reload) from firing on every step. The original flag is restored rather than reset to
          // false, so the call can nest safely.
          boolean originalMasterLoading = ShopSalesPlanFrame.this.masterLoading;
          ShopSalesPlanFrame.this.masterLoading = true;
          ShopSalesPlanFrame.this.masterDataSet.enableDataSetEvents(false);
          // result has one slot per selected row, in selection order. A slot is filled only after
          // its call has returned true.
          Object[] result = new Object[internalRows.length];
          try {
            for (int i = 0; i < internalRows.length; i++) {
              // selectedRows are view indexes from listTable, and goToRow treats them as dataset
              // row indexes. This only holds while the table is neither sorted nor filtered apart
              // from the dataset. Each internal row is recorded at this point because the hook has
              // to find the same records again after the reload.
              ShopSalesPlanFrame.this.masterDataSet.goToRow(selectedRows[i]);
              internalRows[i] = ShopSalesPlanFrame.this.masterDataSet
                  .getInternalRow();
              // A fresh holder value is set before every call so that records from one row never
              // carry over to the next. Most actions return one record set plus a null slot.
              // Assess and unassess fill both the master and the detail record sets.
              resultHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };
              if (action instanceof AssessAction
                  || action instanceof UnassessAction) {
                resultHolder.value = new RecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet() };
              }
              // The first row that fails throws, and the rows after it are not processed. Rows
              // already handled have been changed on the server, but the hook never runs to reload
              // them on the client.
              if (!((Boolean) method.invoke(entity,
                  new Object[] { ShopSalesPlanFrame.this.buildKey(),
                      resultHolder, messageHolder })).booleanValue()) {
                // The server's message becomes the exception text. The single-row path below
                // throws the same way.
                throw new RemoteException((String) messageHolder.value);
              }
              result[i] = resultHolder.value;
            }
          } finally {
            // The finally block restores the cursor, the loading flag and dataset events, so the
            // frame is not left with events disabled after a failure.
            ShopSalesPlanFrame.this.masterDataSet.goToInternalRow(internalRow);
            ShopSalesPlanFrame.this.masterLoading = originalMasterLoading;
            ShopSalesPlanFrame.this.masterDataSet.enableDataSetEvents(true);
          }
          // Each result[i] is a RecordSet[] for selectedRows[i]. The hook depends on this order
          // matching internalRows.
          return result;
        } else {
          // A single-row call uses the same holder layout as the loop. buildKey addresses it from
          // the current row.
          resultHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };
          if (action instanceof AssessAction
              || action instanceof UnassessAction) {
            resultHolder.value = new RecordSet[] { new TransientRecordSet(),
                new TransientRecordSet() };
          }
          if (!((Boolean) method.invoke(entity,
              new Object[] { ShopSalesPlanFrame.this.buildKey(), resultHolder,
                  messageHolder })).booleanValue()) {
            throw new RemoteException((String) messageHolder.value);
          }
          // The single path returns the holder's array itself, which the hook casts to
          // RecordSet[].
          return resultHolder.value;
        }
      }
    });
    this.worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook clears itself first so that later worker tasks started on this shared worker do
        // not reload stale results.
        ShopSalesPlanFrame.this.worker.setHook(null);
        // The hook branches on the same internalRows test as the worker, so its cast of result to
        // Object[] or RecordSet[] matches what work returned.
        if (internalRows != null) {
          boolean originalMasterLoading = ShopSalesPlanFrame.this.masterLoading;
          ShopSalesPlanFrame.this.masterLoading = true;
          // Events stay off while each reloaded row is visited. Row-change handlers therefore stay
          // quiet until the cursor is back at internalRow.
          ShopSalesPlanFrame.this.masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < internalRows.length; i++) {
              ShopSalesPlanFrame.this.masterDataSet
                  .goToInternalRow(internalRows[i]);
              // Each row's returned record sets are loaded at the internal row captured by the
              // worker, so the updates land on the right records even if the view order has
              // changed.
              ShopSalesPlanFrame.this.loadEntity((RecordSet[]) ((Object[]) result)[i]);
            }
          } finally {
            ShopSalesPlanFrame.this.masterDataSet.goToInternalRow(internalRow);
            ShopSalesPlanFrame.this.masterLoading = originalMasterLoading;
            ShopSalesPlanFrame.this.masterDataSet.enableDataSetEvents(true);
          }
        } else {
          // loadEntity receives the RecordSet[] for the current row. For assess and unassess, its
          // second element is the detail record set.
          ShopSalesPlanFrame.this.loadEntity((RecordSet[]) result);
        }
        // showStatus is called after the reload so that action enablement reflects the new
        // progress and flags.
        ShopSalesPlanFrame.this.showStatus();
      }
    });
    // start launches the work. Results reach the frame only through the hook registered above.
    this.worker.start();
  }

  /**
   * @return 布尔型代码表记录集与进度代码表记录集组成的数组
   * @throws Exception 加载过程中的任何异常
   */
  protected Object prepareData() throws Exception {
    // Together, UNIT_ID and HSP_NUM identify a plan, and buildKey uses them to address the server
    // calls. Detail rows are keyed by SHOP_ID within a plan.
    this.entityClass = ShopSalesPlan.class;
    this.keyColumns = new String[] { "UNIT_ID", "HSP_NUM" };
    this.detailKeyColumns
        .put(this.detailDataSet, new String[] { "SHOP_ID" });

    //
    // 返回数组的第一、二元素为布尔型代码表记录集、店铺销售计划进度代码表记录集
    //
    Object[] result = new Object[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("HSP_PROG"), };

    // The plan number field is editable only when the DOC_NUMBER_EDITABLE pattern table returns
    // true for "HSP".
    this.masterComponents.put(this.hspNumField, BoolStr
        .getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "HSP" }, null)));

    //
    // 获取系统参数：单据过滤默认天数
    //
    try {
      // If the parameter is missing or not numeric, the exception is swallowed.
      // defaultDaysInDocFilter then stays at -1, and initializeFilter leaves the date filter
      // unset.
      int days = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();

      // Only a value that parses is stored. A parsed 0 or negative number is kept too, but it
      // still leaves the filter unset, because initializeFilter requires a value above zero.
      this.defaultDaysInDocFilter = days;
    } catch (Exception e) {

    }

    return result;
  }

  /**
   * 将prepareData返回的值保存至相应的数据集中.
   *
   * @param data prepareData的返回值
   */
  protected void prepared(Object data) {
    // The cast assumes data is the two-element array that prepareData built.
    Object[] result = (Object[]) data;

    // result[0] is the BOOLEAN code set and result[1] is HSP_PROG, as prepareData built them. The
    // *_DESC pick lists on the master read from these sets.
    DataSetHelper.loadFromRecordSet(this.booleanCodeSet, (RecordSet) result[0]);
    DataSetHelper
        .loadFromRecordSet(this.progressCodeSet, (RecordSet) result[1]);

    //
    // 默认状态标线不可见
    //
    this.suspendedLabel.setVisible(false);
    // showRowStatus later shows these markers whenever the current row has the matching flag set.
    this.cancelledLabel.setVisible(false);

  }

  /**
   * 验证操作人员是否具有相应权限，验证结果存入canXxx中供全局引用.
   *
   * @throws Exception 验证过程中的任何异常
   */
  protected void checkPrivileges() throws Exception {
    // One holder collects any error text from all four checks. It is not read afterwards, so only
    // each boolean result matters.
    VariantHolder errMsg = new VariantHolder();

    // These four flags cover view, add, modify and delete. The workflow privileges are checked in
    // showRowStatus each time it runs with no unsaved edits.
    this.canView = SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_VIEW",
        Global.UNKNOWN_ID, errMsg);
    this.canInsert = SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_ADD",
        Global.UNKNOWN_ID, errMsg);
    this.canModify = SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_MODIFY",
        Global.UNKNOWN_ID, errMsg);
    this.canDelete = SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_DELETE",
        Global.UNKNOWN_ID, errMsg);
  }

  protected void showStatus() {
    // The superclass update runs first, so the forced-off states below are applied after whatever
    // it set.
    super.showStatus();

    // With an empty list and no new row being edited, showRowStatus would have no current row to
    // enable actions from. So every workflow action is turned off here.
    if (this.masterDataSet.isEditingNewRow() || !this.masterDataSet.isEmpty()) {
      return;
    }

    this.confirmAction.setEnabled(false);
    this.redoAction.setEnabled(false);
    this.checkAction.setEnabled(false);
    this.uncheckAction.setEnabled(false);
    this.assessAction.setEnabled(false);
    this.unassessAction.setEnabled(false);
    this.suspendAction.setEnabled(false);
    this.resumeAction.setEnabled(false);
    this.abolishAction.setEnabled(false);
  }

  /**
   * A plan can be edited only while its progress is "PG" and it is neither suspended nor
   * cancelled. A null PROGRESS would throw on equals.
   */
  protected boolean canModifyRow() {
    // For example, PROGRESS "PG" with both flags false returns true. The same row with SUSPENDED
    // set, or with PROGRESS "CN", returns false.
    String progress = this.masterDataSet.getString("PROGRESS");
    // SUSPENDED and CANCELLED are stored as strings, and BoolStr.getBoolean turns each one into a
    // boolean.
    boolean suspended = BoolStr.getBoolean(this.masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet
        .getString("CANCELLED"));

    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    }
    return false;

  }

  /**
   * Deletion allows "PG" or "CN", one state more than modification, and still requires the plan to
   * be neither suspended nor cancelled.
   */
  protected boolean canDeleteRow() {
    // For example, "CN" with both flags false returns true, so a row that can no longer be
    // modified can still be deleted. "CK" or "AD" returns false.
    String progress = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet
        .getString("CANCELLED"));

    if ((progress.equals("PG") || (progress.equals("CN")))
        && (!suspended && !cancelled)) {
      return true;
    }
    return false;
  }

  /**
   * Sets the two status markers and the enabled state of the nine workflow actions. It reads the
   * current row, or every selected row when more than one is selected. Each action needs one or
   * more PROGRESS codes, the right SUSPENDED and CANCELLED flags and a privilege. Example with two
   * selected rows at "PG" and "CN", neither suspended nor cancelled: confirm, redo and check each
   * need every row at one code, so all three stay off. Suspend and abolish can be on if their
   * privileges pass.
   */
  protected void showRowStatus() {
    // 进度
    String progress = this.masterDataSet.getString("PROGRESS");
    // 是否暂停
    boolean suspended = BoolStr.getBoolean(this.masterDataSet
        .getString("SUSPENDED"));
    // 是否作废
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet
        .getString("CANCELLED"));

    // --- 动态显示作废与暂停标致
    this.suspendedLabel.setVisible(suspended);
    // The markers are set before the isModified test, so they follow the current row even while it
    // has unsaved edits.
    this.cancelledLabel.setVisible(cancelled);

    boolean confirmEnable = false;
    boolean redoEnable = false;
    boolean checkEnable = false;
    boolean uncheckEnable = false;
    boolean assessEnable = false;
    boolean unassessEnable = false;
    boolean suspendEnable = false;
    boolean resumeEnable = false;
    boolean abolishEnable = false;

    // While the current record has unsaved edits, every action stays disabled, because the flags
    // keep their false defaults.
    if (!this.isModified()) {
      // errMsg is shared by all privilege checks below and is never read in this method.
      VariantHolder errMsg = new VariantHolder();

      // --- 判断多行选择情况
      if (this.listTable.getSelectedRowCount() > 1) {
        // The selected rows are walked with events off and masterLoading set, so that moving the
        // cursor does not call back into this method or reload details. The cursor goes back to
        // originalRow in the finally block.
        boolean originalMasterLoading = ShopSalesPlanFrame.this.masterLoading;
        ShopSalesPlanFrame.this.masterLoading = true;
        this.masterDataSet.enableDataSetEvents(false);
        // This path saves a plain row index with getRow and restores it with goToRow.
        // executeAction, by contrast, saves and restores internal rows.
        int originalRow = this.masterDataSet.getRow();
        try {
          int[] selectedRows = this.listTable.getSelectedRows();

          //
          // 迭代获取操作按钮显示情况，所有选中行都允许时才可用
          //
          confirmEnable = true;
          redoEnable = true;
          checkEnable = true;
          uncheckEnable = true;
          assessEnable = true;
          unassessEnable = true;
          suspendEnable = true;
          resumeEnable = true;
          abolishEnable = true;
          for (int i : selectedRows) {
            this.masterDataSet.goToRow(i);
            // 进度
            progress = this.masterDataSet.getString("PROGRESS");
            // 是否暂停
            suspended = BoolStr.getBoolean(this.masterDataSet
                .getString("SUSPENDED"));
            // 是否作废
            cancelled = BoolStr.getBoolean(this.masterDataSet
                .getString("CANCELLED"));

            // Because && stops at the first false term, once a flag has turned false, its
            // privilege call is skipped for every later row.
            confirmEnable = confirmEnable && progress.equals("PG") && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null,
                    "SHOP_SALES_PLAN_CONFIRM", Global.UNKNOWN_ID,
                    errMsg);
            redoEnable = redoEnable && progress.equals("CN") && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_REDO",
                    Global.UNKNOWN_ID, errMsg);
            checkEnable = checkEnable && progress.equals("CN") && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_CHECK",
                    Global.UNKNOWN_ID, errMsg);
            uncheckEnable = uncheckEnable && progress.equals("CK") && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null,
                    "SHOP_SALES_PLAN_UNCHECK", Global.UNKNOWN_ID, errMsg);

            // Suspend is allowed at any progress except "AD", but the plan must not already be
            // suspended or cancelled.
            suspendEnable = suspendEnable && !suspended && !cancelled
                && !progress.equals("AD")
                && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_SUSPEND",
                    Global.UNKNOWN_ID, errMsg);
            // Resume only needs the plan to be suspended and not cancelled. Progress is not
            // checked.
            resumeEnable = resumeEnable && suspended
                && !cancelled
                && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_RESUME",
                    Global.UNKNOWN_ID, errMsg);
            // Abolish is limited to "PG", "CN" and "CK". Plans at "AD" must be unassessed before
            // they can be abolished.
            abolishEnable = abolishEnable && !suspended
                && !cancelled
                && (progress.equals("PG") || progress.equals("CN") || progress
                    .equals("CK"))
                && SysUserPaHelper.validate(null,
                    "SHOP_SALES_PLAN_ABOLISH", Global.UNKNOWN_ID, errMsg);

            // Assess requires the "CK" state and the SHOP_SALES_PLAN_CALCULATE privilege. Unassess
            // requires "AD" and SHOP_SALES_PLAN_UNCALCULATE.
            assessEnable = assessEnable && progress.equals("CK")
                && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null,
                    "SHOP_SALES_PLAN_CALCULATE", Global.UNKNOWN_ID,
                    errMsg);
            unassessEnable = unassessEnable && progress.equals("AD")
                && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null,
                    "SHOP_SALES_PLAN_UNCALCULATE", Global.UNKNOWN_ID,
                    errMsg);
          }
        } finally {
          this.masterDataSet.goToRow(originalRow);
          this.masterDataSet.enableDataSetEvents(true);
          ShopSalesPlanFrame.this.masterLoading = originalMasterLoading;
        }
      } else {
        //
        // 单行操作按钮显示情况
        //
        confirmEnable = progress.equals("PG")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_CONFIRM",
                Global.UNKNOWN_ID, errMsg);
        // This single-row branch also runs when no row is selected, reading only the current row.
        // Redo and check share the "CN" condition and differ only in privilege, so a "CN" row can
        // offer both.
        redoEnable = progress.equals("CN")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_REDO",
                Global.UNKNOWN_ID, errMsg);
        checkEnable = progress.equals("CN")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_CHECK",
                Global.UNKNOWN_ID, errMsg);
        uncheckEnable = progress.equals("CK")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_UNCHECK",
                Global.UNKNOWN_ID, errMsg);

        suspendEnable = !suspended && !cancelled
            && !progress.equals("AD")
            && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_SUSPEND",
                Global.UNKNOWN_ID, errMsg);
        resumeEnable = suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_RESUME",
                Global.UNKNOWN_ID, errMsg);
        abolishEnable = !suspended
            && !cancelled
            && (progress.equals("PG") || progress.equals("CN") || progress
                .equals("CK"))
            && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_ABOLISH",
                Global.UNKNOWN_ID, errMsg);

        assessEnable = progress.equals("CK")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_CALCULATE",
                Global.UNKNOWN_ID, errMsg);
        unassessEnable = progress.equals("AD")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_UNCALCULATE",
                Global.UNKNOWN_ID, errMsg);
      }
    }

    // Each action is set to the opposite value and then to the target, so setEnabled always
    // changes state and fires a property change, even when the value is the same as before. Bound
    // menu items and buttons then refresh.
    this.confirmAction.setEnabled(!confirmEnable);
    this.confirmAction.setEnabled(confirmEnable);

    this.redoAction.setEnabled(!redoEnable);
    this.redoAction.setEnabled(redoEnable);

    this.checkAction.setEnabled(!checkEnable);
    this.checkAction.setEnabled(checkEnable);

    this.uncheckAction.setEnabled(!uncheckEnable);
    this.uncheckAction.setEnabled(uncheckEnable);

    this.assessAction.setEnabled(!assessEnable);
    this.assessAction.setEnabled(assessEnable);

    this.unassessAction.setEnabled(!unassessEnable);
    this.unassessAction.setEnabled(unassessEnable);

    this.suspendAction.setEnabled(!suspendEnable);
    this.suspendAction.setEnabled(suspendEnable);

    this.resumeAction.setEnabled(!resumeEnable);
    this.resumeAction.setEnabled(resumeEnable);

    this.abolishAction.setEnabled(!abolishEnable);
    this.abolishAction.setEnabled(abolishEnable);
  }

  /**
   * 按默认天数初始化单据日期过滤条件.
   */
  protected void initializeFilter(DataSet filter) {
    // The filter spans defaultDaysInDocFilter days, today included. For example, with 7, TO_DATE
    // is today and FROM_DATE is today minus 6.
    if (this.defaultDaysInDocFilter > 0) {
      // Calendar.getInstance gives the current moment in the default time zone, and both filter
      // dates are derived from it.
      Calendar cal = Calendar.getInstance();
      String toDateProperty = "DOC_DATE#TO_DATE";
      // hasColumn returns null for a missing column, so a filter lacking one of the two date
      // columns leaves that bound unset.
      if (filter.hasColumn(toDateProperty) != null) {
        // java.sql.Date built from milliseconds keeps the full value, including the current time
        // of day.
        filter.setDate(toDateProperty, new Date(cal.getTimeInMillis()));
      }

      String fromDateProperty = "DOC_DATE#FROM_DATE";
      if (filter.hasColumn(fromDateProperty) != null) {
        // cal is moved only after TO_DATE has been set, so the order of these two blocks matters.
        cal.add(Calendar.DATE, -(this.defaultDaysInDocFilter - 1));
        filter.setDate(fromDateProperty, new Date(cal.getTimeInMillis()));
      }
    }
  }

  /**
   * 注册单据打印任务.
   */
  protected void prepareReport() {
    // UNIT_ID and HSP_NUM are read from the master's current row, so the plan registered for
    // printing is the one under the cursor.
    VariantHolder errorCode = new VariantHolder();

    // The plan is registered for printing by UNIT_ID and HSP_NUM. A failed registration becomes a
    // RuntimeException carrying the server's message.
    if (!DocPrintHelper.register("HSP", this.masterDataSet
        .getBigDecimal("UNIT_ID"), this.masterDataSet.getString("HSP_NUM"),
        errorCode)) {
      throw new RuntimeException((String) errorCode.value);
    }
  }

  /**
   * 根据报表名称设定打印资料信息.
   *
   * @param reportName 报表名称
   * @return 打印资料
   */
  protected Object buildReportDataSource(String reportName) {
    //
    // 按报表配置中的detailIndex属性取相应的明细数据集
    //

    return this.detailDataSets.get(Integer.parseInt(ReportBuilder
        .getProperty("HSP", reportName, "detailIndex")) - 1);
  }

  /**
   * 验证单据主表信息的业务合理性.
   *
   * @param valueRow 当前单据记录
   * @param oldRow 保存之前的记录
   * @throws Exception 验证过程中的任何异常
   */
  protected void validateMaster(ReadWriteRow valueRow, ReadRow oldRow)
      throws Exception {
    // 起始日期、终止日期必填
    if (valueRow.isNull("FROM_DATE")) {
      // Focus moves to the picker first so that the required-field error points the user at the
      // empty date.
      this.fromDatePicker.requestFocusInWindow();
      throw new ColumnRequiredException(valueRow.getColumn("FROM_DATE"),
          this.fromDatePicker);
    }

    // TO_DATE is tested only after FROM_DATE passes, so one save attempt reports at most one
    // missing date.
    if (valueRow.isNull("TO_DATE")) {
      this.toDatePicker.requestFocusInWindow();
      throw new ColumnRequiredException(valueRow.getColumn("TO_DATE"),
          this.toDatePicker);
    }
  }

  /**
   * 验证单据明细各栏位的业务合理性.
   *
   * @param dataSet 明细栏位所在的数据集
   * @param valueRow 当前明细记录
   * @param oldRow 保存之前的记录
   * @throws Exception 验证过程中的任何异常
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow valueRow,
      ReadRow oldRow) throws Exception {
    // Rows of any other detail dataset pass without checks. Here SHOP_NUM, QTY and VAL are tested
    // in that order, and the first failure throws.
    if (dataSet == this.detailDataSet) {
      // SHOP_NUM is read as a string and its length tested. The column change listener nulls blank
      // entries, so whether this test can catch an empty number depends on what getString returns
      // for a null value.
      if (valueRow.getString("SHOP_NUM").length() == 0) {
        //
        // 错误信息定位：由于可能明细表没有获得实际焦点，因此需要切换到明细页
        //
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }

        throw new ColumnRequiredException(valueRow.getColumn("SHOP_NUM"),
            this.detailTable);
      }

      // Only a null QTY is rejected. Zero or a negative quantity passes, and VAL below is treated
      // the same way.
      if (valueRow.isNull("QTY")) {
        //
        // 错误信息定位：由于可能明细表没有获得实际焦点，因此需要切换到明细页
        //
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }

        throw new ColumnRequiredException(valueRow.getColumn("QTY"),
            this.detailTable);
      }

      if (valueRow.isNull("VAL")) {
        //
        // 错误信息定位：由于可能明细表没有获得实际焦点，因此需要切换到明细页
        //
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }

        throw new ColumnRequiredException(valueRow.getColumn("VAL"),
            this.detailTable);
      }
    }
  }

  /**
   * Turns the OPR_NUM, CHKR_NUM and ASSR_NUM query conditions into picker-driven fields. The
   * callback below opens a personnel dialog and supplies the chosen numbers as the condition
   * value.
   */
  protected void prepareConditions() {
    //
    // 用选择框机制绑定指定的查询条件，条件的选择将触发pick的执行
    //
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
        "OPR_NUM",
        "CHKR_NUM",
        "ASSR_NUM" }, new ConditionValuePickable() {
      // The condition name only decides whether the dialog opens. All three names lead to the same
      // dialog with the same arguments.
      public boolean pick(ConditionItem conditionItem,
          VariantHolder<Object> valueHolder) {
        Object value = null;

        String name = conditionItem.name;

        // The personnel picker is scoped to the current owner unit from the session environment.
        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

        if (name.equals("OPR_NUM") || name.equals("ASSR_NUM")
            || name.equals("CHKR_NUM")) {
          // The dialog is scoped to ownerId, so the OPR, CHKR and ASSR filters all offer the same
          // people of the session's owner unit.
          RecordSet rs = SysOwnerPersonnelSelectDialog.select(
              ShopSalesPlanFrame.this, ownerId, "US", null, true, false);
          if (rs != null) {
            int size = rs.recordCount();

            // When several people are picked, the value is an array of PRSNL_NUM values. When
            // exactly one is picked, it is a single string. A cancelled dialog leaves value null,
            // and false is returned so the condition stays unchanged.
            if (size > 1) {
              // For example, picking people numbered A01 and B02 gives the array {"A01", "B02"},
              // while picking only A01 gives the string "A01".
              String[] prsnlNums = new String[size];

              for (int i = 0; i < size; i++) {
                prsnlNums[i] = rs.getRecord(i).getField("PRSNL_NUM")
                    .getString();
              }

              value = prsnlNums;
            } else {
              value = rs.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }

        if (value != null) {
          valueHolder.value = value;

          return true;
        }

        return false;
      }
    });
  }

  /**
   * This is the only workflow action that asks the user before calling executeAction, which maps
   * it to the server's abolish method.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      // Like the other actions, it takes its name from a caption and has no icon. The bound menu
      // item shows this name.
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent evt) {
      // The prompt uses YES_NO options (0) and the QUESTION icon (3). Only a YES answer (0) goes
      // on to abolish.
      int option =

          JOptionPane.showConfirmDialog(ShopSalesPlanFrame.this,

          MessageFormat.format(

          DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),

          DataModel.getDefault().getCaption("HSP")),

          ShopSalesPlanFrame.this.getTitle(),

          JOptionPane.YES_NO_OPTION,

          JOptionPane.QUESTION_MESSAGE);

      if (option != 0) {
        return;
      }

      executeAction(ShopSalesPlanFrame.this.abolishAction);
    }
  }

  /**
   * Maps to the server's assess method. executeAction gives it a two-element holder so both the
   * master and the detail record sets come back.
   */
  private class AssessAction extends AbstractAction {
    AssessAction() {
      super(DataModel.getDefault().getCaption("ASSESS"), null);
    }

    public void actionPerformed(ActionEvent evt) {
      executeAction(ShopSalesPlanFrame.this.assessAction);
    }
  }

  /**
   * Maps to the server's check method and runs without a prompt. showRowStatus offers it for "CN"
   * rows that are neither suspended nor cancelled.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent evt) {
      executeAction(ShopSalesPlanFrame.this.checkAction);
    }
  }

  /**
   * Maps to the server's confirm method. showRowStatus offers it for "PG" rows that are neither
   * suspended nor cancelled.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent evt) {
      executeAction(ShopSalesPlanFrame.this.confirmAction);
    }
  }

  /**
   * Keeps SHOP_ID and SHOP_NAME in step with SHOP_NUM. validate receives the new value as a
   * Variant and may rewrite or null it before it reaches the row.
   */
  private class DataSetShopNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant value)
        throws Exception {
      // A blank or whitespace-only shop number clears the shop id and name, so no stale shop
      // remains on the row.
      String shopNum = value.getString().trim();

      // For example, an input of three spaces trims to an empty string, so SHOP_NUM, SHOP_ID and
      // SHOP_NAME are all set to assigned null.
      if (shopNum.length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);

        set.setAssignedNull("SHOP_ID");
        set.setAssignedNull("SHOP_NAME");
      } else {
        // The lookup is scoped to the session's OWNER_ID, the same value MasterDataSetEditListener
        // stamps on new plans.
        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");
        VariantHolder unitRsHolder = new VariantHolder();

        // The helper fills this holder with the matching unit records, and only the first record
        // is read.
        unitRsHolder.value = new TransientRecordSet();
        VariantHolder errorMessageHolder = new VariantHolder();

        try {
          // The entered number is resolved to a shop ("SH") of the current owner. On success the
          // cell is rewritten with the stored UNIT_NUM, and the shop id and name are filled in. On
          // failure the id and name are cleared but the typed text is kept.
          if (SysUnitHelper.get(ownerId, value.toString(), "SH", true,
              ShopSalesPlanFrame.this, unitRsHolder, errorMessageHolder)) {
            Record shopRecord = ((RecordSet) unitRsHolder.value)
                .getRecord(0);

            set.setBigDecimal("SHOP_ID", shopRecord.getField("UNIT_ID")
                .getNumber());
            set.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME")
                .getString());

            value.setString(shopRecord.getField("UNIT_NUM").getString());
          } else {
            set.setAssignedNull("SHOP_ID");
            set.setAssignedNull("SHOP_NAME");
          }
        } catch (Exception e) {
          // Any lookup exception is replaced with the helper's message. If the helper set no
          // message, the text is null.
          throw new Exception((String) errorMessageHolder.value);
        }
      }
    }
  }

  /**
   * Supplies the SHOP_NUM cell's custom editor, which is a shop picker scoped to the session's
   * OWNER_ID.
   */
  private class DataSetShopNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
          .getEnv("OWNER_ID");

      // Only the first record from the shop picker is used. A cancelled dialog returns null, which
      // leaves the cell as it was.
      RecordSet shopRs = SysOwnerUnitSelectDialog.select(

      ShopSalesPlanFrame.this,

          ownerId,

          "SH",

          null,

          false,

          true);

      if (shopRs != null) {
        // The picked UNIT_NUM comes back as a string Variant, the same form the change listener
        // receives for typed input.
        Variant result = new Variant(Variant.STRING);

        result.setString(shopRs.getRecord(0).getField("UNIT_NUM")
            .getString());

        return result;
      }

      return null;
    }
  }

  /**
   * Fills the owner unit of each new plan row as soon as it is inserted. UNIT_CODE and UNIT_NAME
   * are set with it from OWNER_CODE and OWNER_NAME, so the row carries all three unit columns.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // New plans are stamped with the session's owner unit. UNIT_ID is part of the key, so this
      // must happen before save.
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
          .getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_NAME"));
    }
  }

  /**
   * Maps to the server's redo method. showRowStatus offers it for "CN" rows that are neither
   * suspended nor cancelled.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent evt) {
      executeAction(ShopSalesPlanFrame.this.redoAction);
    }
  }

  /**
   * Maps to the server's resume method. showRowStatus offers it for suspended rows that are not
   * cancelled, whatever their progress.
   */
  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent evt) {
      executeAction(ShopSalesPlanFrame.this.resumeAction);
    }
  }

  /**
   * Maps to the server's suspend method and runs without a prompt, unlike AbolishAction.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent evt) {
      executeAction(ShopSalesPlanFrame.this.suspendAction);
    }
  }

  /**
   * Maps to the server's unassess method. Like AssessAction, it gets a holder with room for both
   * the master and the detail record sets.
   */
  private class UnassessAction extends AbstractAction {
    UnassessAction() {
      // Builds its name from the REVERSE_ACTION pattern in the same way initComponents builds the
      // unassess menu item text.
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "REVERSE_ACTION"), DataModel.getDefault().getCaption("ASSESS")),
          null);
    }

    public void actionPerformed(ActionEvent evt) {
      executeAction(ShopSalesPlanFrame.this.unassessAction);
    }
  }

  /**
   * Maps to the server's uncheck method. showRowStatus offers it for "CK" rows that are neither
   * suspended nor cancelled.
   */
  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent evt) {
      executeAction(ShopSalesPlanFrame.this.uncheckAction);
    }
  }
}
