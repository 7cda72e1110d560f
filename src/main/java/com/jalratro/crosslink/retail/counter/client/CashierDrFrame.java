/*
 * Lets a user enter one header record (shop, fiscal date, cashier, reason) and a grid of detail
 * lines (payment mode, currency, value) and sends both to the remote CashierDrBill service. The
 * constructor builds the master and detail StorageDataSets and the bound widgets; on the first
 * open a background worker checks access and loads five code sets, whose hook fills the pick-list
 * data sets and inserts the blank header row. Column listeners turn typed or dialog-chosen shop
 * and cashier numbers into ID and name columns, and the shop dialog and shop validator share the
 * currentUnit field to pass a chosen unit along. PostAction posts both data sets, sends them as
 * two delta record sets and then resets the form, while closing the frame asks what to do with
 * unsent lines.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.counter.intf.CashierDrBill;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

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
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame whose widgets edit two StorageDataSets, masterDataSet for the header and
 * detailDataSet for the lines; both remote calls go through the one shared wireWorker, which pairs
 * a Worker body with a Hook that treats its argument as the value the body returned.
 */
public class CashierDrFrame extends FunctionFrame {

  private CashierDrFrame.CloseAction closeAction = new CashierDrFrame.CloseAction();

  /**
   * Besides sending, the enabled state of this action is what internalFrameClosing reads to decide
   * whether unsent detail lines exist.
   */
  private CashierDrFrame.PostAction postAction = new CashierDrFrame.PostAction();

  private CashierDrFrame.DetailNewAction detailNewAction = new CashierDrFrame.DetailNewAction();

  /**
   * Enabled while the detail set has rows or is editing a new row; refreshActionStates sets
   * detailClearAction to the same state.
   */
  private CashierDrFrame.DetailDeleteAction detailDeleteAction = new CashierDrFrame.DetailDeleteAction();

  private CashierDrFrame.DetailClearAction detailClearAction = new CashierDrFrame.DetailClearAction();

  private JPanel westPanel;

  private JPanel southPanel;

  private JdbTextField cashierNameField;

  private JLabel cashierNameLabel;

  private JLabel shopNumLabel;

  private JButton postButton;

  private JButton closeButton;

  private JToolBar toolBar;

  /**
   * Pick-list source for the EFFECTIVE_DESC column, filled from the BOOLEAN code set when the
   * frame first opens.
   */
  private StorageDataSet effectiveDataSet;

  /**
   * Holds the single header row that all header widgets bind to; it is inserted by applyCodeSets
   * and inserted again after every successful post.
   */
  private StorageDataSet masterDataSet;

  /**
   * Pick-list source for PROGRESS_DESC, filled from the CDR_PROG code set.
   */
  private StorageDataSet progressDataSet;

  /**
   * Pick-list source for the detail PAY_MODE_NAME column, filled from PaymentModeHelper.
   */
  private StorageDataSet payModeDataSet;

  /**
   * Pick-list source for the detail CURR_NAME column, filled from CurrencyHelper.
   */
  private StorageDataSet currencyDataSet;

  private StorageDataSet reasonDataSet;

  private JLabel shopNameLabel;

  private JdbTextField shopNameField;

  private JLabel cashierNumLabel;

  /**
   * Holds the detail lines shown in detailTable; every data change on it recomputes the action
   * states.
   */
  private StorageDataSet detailDataSet;

  private TableScrollPane tableScrollPane;

  private JPanel detailPanel;

  private JdbTable detailTable;

  private JToolBar detailToolBar;

  private JButton newLineButton;

  private JButton deleteLineButton;

  private JButton clearLinesButton;

  private JPanel spacerPanel;

  private JPanel footerPanel;

  private JdbComboBox reasonComboBox;

  private JLabel reasonLabel;

  private JLabel lineCountValueLabel;

  private JLabel lineCountLabel;

  private JdbButton cashierFindButton;

  private JdbTextField cashierNumField;

  private JPanel cashierPanel;

  private JdbButton shopFindButton;

  private JdbTextField shopNumField;

  private JPanel shopPanel;

  private JdbDatePicker fiscalDatePicker;

  private JLabel fiscalDateLabel;

  private JPanel headerPanel;

  private JPanel mainPanel;

  /**
   * Unit record handed from the shop selection dialog to the shop number validator; the validator
   * reuses it when the number matches and always sets it back to null after copying its ID and
   * name.
   */
  private Record currentUnit = null;

  /**
   * Makes the open-time access check and code-set load run only on the first open; the load hook
   * clears it.
   */
  private boolean firstOpen = true;

  /**
   * Shared by the open-time load and by PostAction, so each hook sets the hook back to null before
   * doing its own work.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Written by checkAccess inside the worker body and read by the load hook, which fires a frame
   * event when it is false.
   */
  private boolean hasAccess = false;

  /**
   * Bundle named after this class's package plus ".Res"; only MSG_POST_DONE is read from it here.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(CashierDrFrame.class.getPackage()
      .getName() + ".Res");

  /**
   * An exception from buildLayout is printed and not rethrown, so the constructor still calls pack
   * and returns the frame with whatever layout was built before the failure.
   */
  public CashierDrFrame() {
    super();
    // pack at the end resizes the frame to its preferred size, which comes mostly from the
    // 20-by-10-row preferred size of the detail table scroll pane.
    this.setBounds(0, 0, 600, 400);
    try {
      this.buildLayout();
    } catch (Exception x) {
      x.printStackTrace();
    }
    this.pack();
  }

  /**
   * Asks SysUserPaHelper whether the current user may use CASHIER_DR and keeps the answer in
   * hasAccess; it runs inside the worker body, before the code sets are loaded.
   */
  private void checkAccess() throws Exception {
    VariantHolder errMsg = new VariantHolder();

    this.hasAccess = SysUserPaHelper.validate(null, "CASHIER_DR", Global.UNKNOWN_ID,
        errMsg);
  }

  /**
   * The array order is the contract with applyCodeSets, which reads the sets by index, so adding
   * or moving a set means changing both methods; the result is typed Object because it travels
   * through the worker as the body's return value.
   */
  private Object loadCodeSets() throws Exception {
    return new RecordSet[] { //
    SysCodeHelper.getRecordSet("BOOLEAN"), // 0
        SysCodeHelper.getRecordSet("CDR_PROG"), // 1
        PaymentModeHelper.getRecordSet(), // 2
        CurrencyHelper.getRecordSet(), //3
        SysCodeHelper.getRecordSet("CDR_RSN") //4
    };
  }

  /**
   * Must run after buildLayout has created and opened the data sets; it is called from the open
   * hook with the array loadCodeSets returned.
   */
  private void applyCodeSets(Object codeSets) {
    RecordSet[] cs = (RecordSet[]) codeSets;

    DataSetHelper.loadFromRecordSet(this.effectiveDataSet, cs[0]);
    DataSetHelper.loadFromRecordSet(this.progressDataSet, cs[1]);

    DataSetHelper.loadFromRecordSet(this.payModeDataSet, cs[2]);
    DataSetHelper.loadFromRecordSet(this.currencyDataSet, cs[3]);

    DataSetHelper.loadFromRecordSet(this.reasonDataSet, cs[4]);

    // Inserts the one header row the widgets edit; inserted() in MasterDataSetEditListener then
    // sets its PROGRESS to "PS".
    this.masterDataSet.insertRow(false);

    // SHOP_ID starts as an assigned null so the row begins with an explicitly empty shop until the
    // shop number validator fills it.
    this.masterDataSet.setAssignedNull("SHOP_ID");
  }

  /**
   * Recomputed on every detail data change, after the code sets load and after a successful post,
   * so these are the only places the toolbar buttons change state.
   */
  private void refreshActionStates() {
    // Posting needs at least one detail line; for example, after Clear Lines empties the grid,
    // rowCount() is 0 and the post button is disabled, which also makes closing skip the save
    // prompt.
    this.postAction.setEnabled(this.detailDataSet.rowCount() > 0);

    this.detailNewAction.setEnabled(true);

    // Counting isEditingNewRow lets the user discard a line just created by New Line before it has
    // been posted into the set.
    this.detailDeleteAction.setEnabled(this.detailDataSet.getRowCount() > 0
        || this.detailDataSet.isEditingNewRow());

    this.detailClearAction.setEnabled(this.detailDeleteAction.isEnabled());
  }

  /**
   * Called from MasterDataSetEditListener before the header row is added; the three required
   * fields are checked in order shop, cashier, reason, and the first empty one throws a
   * ColumnRequiredException that carries that field's widget.
   */
  private void checkMasterRow(DataSet ds, ReadWriteRow row) throws Exception {
	// Only length zero counts as missing; a blank cashier number never reaches this point as text
	// because its validator turns it into an assigned null.
	if (row.getString("SHOP_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SHOP_NUM"), this.shopNumField);
    }

    if (row.getString("CASHIER_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CASHIER_NUM"), this.cashierNumField);
    }

	if (row.getString("CDR_RSN").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CDR_RSN"), this.reasonComboBox);
    }
  }

  /**
   * Called from DetailDataSetEditListener before a detail row is added; it checks the displayed
   * pay mode and currency names rather than their hidden ID columns, and passes the table as the
   * widget for every error.
   */
  private void checkDetailRow(DataSet ds, ReadWriteRow row) throws Exception {
    if (row.getString("PAY_MODE_NAME").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PAY_MODE_NAME"), this.detailTable);
    }

    if (row.getString("CURR_NAME").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CURR_NAME"), this.detailTable);
    }


    // DR_VAL is tested with isNull, so a value of 0 is accepted and only a missing amount is
    // rejected.
    if (row.isNull("DR_VAL")) {
      throw new ColumnRequiredException(row.getColumn("DR_VAL"), this.detailTable);
    }
  }

  /**
   * Creates the data sets before the widgets that bind to them; each pick-list source (reason,
   * effective, progress, pay mode, currency) has to exist before the column whose
   * PickListDescriptor refers to it is built.
   */
  private void buildLayout() throws Exception {
    this.effectiveDataSet = new StorageDataSet();
    this.progressDataSet = new StorageDataSet();

    this.reasonDataSet = new StorageDataSet(); //(原因)
    this.masterDataSet = new StorageDataSet();
    this.masterDataSet.addEditListener(new CashierDrFrame.MasterDataSetEditListener());

    // The rest of the frame addresses these columns by the part of the model name after the dot,
    // for example SHOP_NUM for SHOP.SHOP_NUM and SHOP_ID for CDR.SHOP_ID.
    Column cashierIoPlanPlan = new Column();
    cashierIoPlanPlan.setModel("CDR.SHOP_ID");
    // SHOP_ID is never typed; MasterDataSetShopNumColumnChangeListener fills it from the looked-up
    // unit's UNIT_ID or clears it when the number is emptied.
    cashierIoPlanPlan.setVisible(0);

    Column cashierIoPlanWhseNum = new Column();
    cashierIoPlanWhseNum.setModel("SHOP.SHOP_NUM");
    // The custom edit listener opens the unit selection dialog and the change listener validates
    // whatever number results, whether typed or chosen there.
    cashierIoPlanWhseNum.addColumnCustomEditListener(new CashierDrFrame.MasterDataSetShopNumColumnCustomEditListener());
    cashierIoPlanWhseNum.addColumnChangeListener(new CashierDrFrame.MasterDataSetShopNumColumnChangeListener());

    Column cashierIoPlanWhseName = new Column();
    cashierIoPlanWhseName.setModel("SHOP.SHOP_NAME");

    Column cashierIoPlanPlanNum = new Column();
    cashierIoPlanPlanNum.setModel("CDR.CDR_NUM");

    Column cashierIoPlanDocDate = new Column();
    cashierIoPlanDocDate.setModel("CDR.DOC_DATE");

    Column cashierIoPlanFiscalDate = new Column();
    cashierIoPlanFiscalDate.setModel("CDR.FSCL_DATE");

    Column cashierIoPlanEmplId = new Column();
    cashierIoPlanEmplId.setModel("CDR.CASHIER_ID");
    cashierIoPlanEmplId.setVisible(0);

    Column cashierIoPlanEmplNum = new Column();
    cashierIoPlanEmplNum.setModel("CASHIER.CASHIER_NUM");
    // Lets the cashier number be filled through the personnel selection dialog in
    // MasterDataSetEmplNumColumnCustomEditListener as well as by typing; the change listener
    // validates both.
    cashierIoPlanEmplNum.setCustomEditable(true);
    cashierIoPlanEmplNum.addColumnChangeListener(new CashierDrFrame.MasterDataSetEmplNumColumnChangeListener());
    cashierIoPlanEmplNum.addColumnCustomEditListener(new CashierDrFrame.MasterDataSetEmplNumColumnCustomEditListener());
    cashierIoPlanEmplNum.setDataType(16);

    Column cashierIoPlanEmplName = new Column();
    cashierIoPlanEmplName.setModel("CASHIER.CASHIER_NAME");
    // CASHIER_NAME is read-only because the cashier number validator writes it together with
    // CASHIER_ID.
    cashierIoPlanEmplName.setEditable(false);

    Column cashierIoPlanReason = new Column();
    cashierIoPlanReason.setModel("CDR.CDR_RSN");
    cashierIoPlanReason.setVisible(0);

    Column cashierIoPlanReasonDesc = new Column();
    cashierIoPlanReasonDesc.setModel("SYS_CODE_DESC.CDR_RSN_DESC");
    // Choosing a description from reasonDataSet copies that row's CODE into CDR_RSN, the column
    // checkMasterRow requires, while CDR_RSN_DESC shows the DESCRIPTION.
    cashierIoPlanReasonDesc.setPickList(new PickListDescriptor(
    		this.reasonDataSet,
            new String[] {"CODE"},
            new String[] {"DESCRIPTION"},
            new String[] {"CDR_RSN"},
            "DESCRIPTION", true));

    // 操作者
    Column cashierIoPlanOperatorId = new Column();
    cashierIoPlanOperatorId.setModel("CDR.OPR_ID");
    cashierIoPlanOperatorId.setVisible(0);
    
    // No widget binds the operator, accountant, post time, remark or sync columns; they go to the
    // server in the master delta with whatever the row holds.
    Column cashierIoPlanOperatorNum = new Column();
    cashierIoPlanOperatorNum.setModel("OPR.OPR_NUM");
    
    Column cashierIoPlanOperatorName = new Column();
    cashierIoPlanOperatorName.setModel("OPR.OPR_NAME");
    
    Column cashierIoPlanOperatorTime = new Column();
    cashierIoPlanOperatorTime.setModel("CDR.OP_TIME");
    
    Column cashierIoPlanAccountantId = new Column();
    cashierIoPlanAccountantId.setModel("CDR.ACCK_ID");
    cashierIoPlanAccountantId.setVisible(0);

    Column cashierIoPlanAccountantNum = new Column();
    cashierIoPlanAccountantNum.setModel("ACCK.ACCK_NUM");

    Column cashierIoPlanAccountantName = new Column();
    cashierIoPlanAccountantName.setModel("ACCK.ACCK_NAME");

    Column cashierIoPlanPostTime = new Column();
    cashierIoPlanPostTime.setModel("CDR.POST_TIME");

    Column cashierIoPlanEffective = new Column();
    cashierIoPlanEffective.setModel("CDR.EFFECTIVE");
    cashierIoPlanEffective.setVisible(0);

    Column cashierIoPlanEffectiveDesc = new Column();
    cashierIoPlanEffectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    // Same pick-list pattern as the reason column: a choice copies CODE from effectiveDataSet into
    // EFFECTIVE.
    cashierIoPlanEffectiveDesc.setPickList(new PickListDescriptor(
        this.effectiveDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
        "DESCRIPTION", true));

    Column cashierIoPlanProgress = new Column();
    cashierIoPlanProgress.setModel("CDR.PROGRESS");
    cashierIoPlanProgress.setVisible(0);

    Column cashierIoPlanProgressDesc = new Column();
    cashierIoPlanProgressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    // Copies CODE from progressDataSet into PROGRESS, the column that inserted() presets to "PS"
    // on each new header row.
    cashierIoPlanProgressDesc.setPickList(new PickListDescriptor(
        this.progressDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
        "DESCRIPTION", true));

    Column cashierIoPlanRemark = new Column();
    cashierIoPlanRemark.setModel("CDR.REMARKS");

    Column cashierIoPlanSynSn = new Column();
    cashierIoPlanSynSn.setModel("CDR.SYN_SN");

    // This column list defines the header row that saveToDeltaRecordSet later turns into the first
    // delta record set.
    this.masterDataSet.setColumns(new Column[] { cashierIoPlanPlan,
    		cashierIoPlanWhseNum, cashierIoPlanWhseName,
    		cashierIoPlanPlanNum, cashierIoPlanDocDate, cashierIoPlanFiscalDate,cashierIoPlanEmplId,cashierIoPlanEmplNum,cashierIoPlanEmplName,
    		cashierIoPlanReason,cashierIoPlanReasonDesc,cashierIoPlanOperatorId,cashierIoPlanOperatorNum,cashierIoPlanOperatorName,cashierIoPlanOperatorTime,cashierIoPlanAccountantId,cashierIoPlanAccountantNum,cashierIoPlanAccountantName,
    		cashierIoPlanPostTime,cashierIoPlanEffective,cashierIoPlanEffectiveDesc,
        cashierIoPlanProgress, cashierIoPlanProgressDesc,cashierIoPlanRemark, cashierIoPlanSynSn });
    
    // Opened here so applyCodeSets can insert the header row once the code sets arrive.
    this.masterDataSet.open();

    this.payModeDataSet = new StorageDataSet();
    this.currencyDataSet = new StorageDataSet();

    this.detailDataSet = new StorageDataSet();
    // Recomputes the button states whenever detail data changes, which is how New, Delete and
    // Clear keep the post and delete buttons in step.
    this.detailDataSet
        .addDataChangeListener(new CashierDrFrame.DetailDataSetDataChangeListener());
    // Rejects a detail row lacking pay mode, currency or amount when it is added to the set.
    this.detailDataSet
        .addEditListener(new CashierDrFrame.DetailDataSetEditListener());

    Column cashierIoPlanDetailPayModeId = new Column();
    cashierIoPlanDetailPayModeId.setModel("CDR_DTL.PAY_MODE_ID");
    cashierIoPlanDetailPayModeId.setVisible(0);

    Column cashierIoPlanDetailPayModeName = new Column();
    cashierIoPlanDetailPayModeName.setModel("PAY_MODE.PAY_MODE_NAME");
    // Choosing a pay mode name copies the row's PAY_MODE_ID into the hidden PAY_MODE_ID column,
    // which is what the detail delta carries.
    cashierIoPlanDetailPayModeName.setPickList(new PickListDescriptor(
        this.payModeDataSet, new String[] { "PAY_MODE_ID" },
        new String[] { "PAY_MODE_NAME" }, new String[] { "PAY_MODE_ID" },
        "PAY_MODE_NAME", true));

    Column cashierIoPlanDetailCurrId = new Column();
    cashierIoPlanDetailCurrId.setModel("CDR_DTL.CURR_ID");
    cashierIoPlanDetailCurrId.setVisible(0);

    Column cashierIoPlanDetailCurrName = new Column();
    cashierIoPlanDetailCurrName.setModel("CURR_TYPE.CURR_NAME");
    // Choosing a currency name copies CURR_ID into the hidden CURR_ID column in the same way.
    cashierIoPlanDetailCurrName.setPickList(new PickListDescriptor(
        this.currencyDataSet, new String[] { "CURR_ID" },
        new String[] { "CURR_NAME" }, new String[] { "CURR_ID" },
        "CURR_NAME", true));


    Column cashierIoPlanDetailDrVal = new Column();
    cashierIoPlanDetailDrVal.setModel("CDR_DTL.DR_VAL");

    Column cashierIoPlanDetailRemark = new Column();
    cashierIoPlanDetailRemark.setModel("CDR_DTL.REMARKS");

    // Column order here is the order the detail table shows and the order saved into the second
    // delta record set.
    this.detailDataSet.setColumns(new Column[] {
        cashierIoPlanDetailPayModeId, cashierIoPlanDetailPayModeName,
        cashierIoPlanDetailCurrId, cashierIoPlanDetailCurrName,cashierIoPlanDetailDrVal,
        cashierIoPlanDetailRemark });

    this.detailDataSet.open();

    this.getContentPane().setLayout(new BorderLayout());
    // Closing is left to ThisInternalFrameListener.internalFrameClosing, which decides whether to
    // prompt, post or dispose and calls dispose itself.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new CashierDrFrame.ThisInternalFrameListener());
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);

    // The same title is used for every dialog this frame shows and is registered with the worker
    // on first open.
    this.setTitle(DataModel.getDefault().getCaption("CASHIER_DR"));

    this.southPanel = new JPanel();
    this.southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);

    // Handed to wireWorker.attachDesktop on first open, together with the toolbar and main panel.
    this.westPanel = new JPanel();
    this.westPanel.setLayout(new BorderLayout());
    this.southPanel.add(this.westPanel, BorderLayout.WEST);

    this.toolBar = new JToolBar(
        DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(this.toolBar, BorderLayout.NORTH);

    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    // Clears the caption copied from the action so the toolbar shows the icon only; the action's
    // SHORT_DESCRIPTION remains the tooltip.
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    this.toolBar.addSeparator();

    this.postButton = new JButton();
    this.postButton.setAction(this.postAction);
    this.postButton.setText("");
    this.toolBar.add(this.postButton);

    this.mainPanel = new JPanel();
    this.mainPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.mainPanel);

    this.headerPanel = new JPanel();
    GridBagLayout gbl_headerPanel = new GridBagLayout();
    // The 5-pixel rows 1 and 3 and columns 0, 3, 6 and 9 act as gaps, so widgets sit in rows 0 and
    // 2 and in column pairs 1-2, 4-5 and 7-8, each a label followed by its field.
    gbl_headerPanel.rowHeights = new int[] { 0, 5, 0, 5 };
    gbl_headerPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    this.headerPanel.setLayout(gbl_headerPanel);
    this.headerPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.mainPanel.add(this.headerPanel, BorderLayout.PAGE_START);

    this.shopNumLabel = new JLabel();
    // The activeCaption colour marks the shop, cashier and reason labels, which are exactly the
    // three fields checkMasterRow requires.
    this.shopNumLabel.setForeground(SystemColor.activeCaption);
    this.headerPanel.add(
    		this.shopNumLabel,
        new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));

    this.shopPanel = new JPanel();
    this.shopPanel.setLayout(new BorderLayout());
    this.headerPanel.add(
    		this.shopPanel,
        new GridBagConstraints(2, 0, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    this.shopNumField = new JdbTextField();
    this.shopNumField.setDataSet(this.masterDataSet);
    this.shopNumField.setColumns(10);
    this.shopNumField.setColumnName("SHOP_NUM");
    this.shopPanel.add(this.shopNumField);

    this.shopFindButton = new JdbButton();
    this.shopFindButton.setDataSet(this.masterDataSet);
    this.shopFindButton.setColumnName("SHOP_NUM");
    this.shopFindButton.setMargin(new Insets(0, 0, 0, 0));
    // The icon is loaded through the class loader from the workbench resources path, and the same
    // image is reused for the cashier find button.
    this.shopFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.shopPanel.add(this.shopFindButton, BorderLayout.EAST);

    this.shopNameLabel = new JLabel();
    this.headerPanel.add(
    		this.shopNameLabel,
        new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));

    this.shopNameField = new JdbTextField();
    this.headerPanel.add(this.shopNameField, new GridBagConstraints(5, 0, 1, 1,
        0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.shopNameField.setDataSet(this.masterDataSet);
    this.shopNameField.setColumnName("SHOP_NAME");
    // Shop name is read-only because the shop number validator writes it from the unit's
    // UNIT_NAME.
    this.shopNameField.setEditable(false);

    this.fiscalDateLabel = new JLabel();
    this.fiscalDateLabel.setText(DataModel.getDefault()
        .getLabel("CDR.FSCL_DATE"));
    this.headerPanel.add(
    		this.fiscalDateLabel,
        new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.fiscalDatePicker = new JdbDatePicker();
    this.fiscalDatePicker.setDataSet(this.masterDataSet);
    this.fiscalDatePicker.setColumnName("FSCL_DATE");
    this.headerPanel.add(this.fiscalDatePicker, new GridBagConstraints(8, 0, 1,
        1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.cashierNumLabel = new JLabel();
    this.cashierNumLabel.setText(DataModel.getDefault().getLabel(
        "CASHIER.CASHIER_NUM"));
    this.cashierNumLabel.setForeground(SystemColor.activeCaption);
    this.headerPanel.add(this.cashierNumLabel, new GridBagConstraints(1, 2, 1,
        1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.cashierPanel = new JPanel();
    this.cashierPanel.setLayout(new BorderLayout());
    // A weightx of 1.0 on this panel and on the cashier name field makes columns 2 and 5 take the
    // extra width when the frame is widened.
    this.headerPanel.add(this.cashierPanel, new GridBagConstraints(2, 2, 1, 1,
        1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.cashierNumField = new JdbTextField();
    this.cashierNumField.setDataSet(this.masterDataSet);
    this.cashierNumField.setColumnName("CASHIER_NUM");
    this.cashierPanel.add(this.cashierNumField);

    this.cashierFindButton = new JdbButton();
    this.cashierFindButton.setDataSet(this.masterDataSet);
    this.cashierFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.cashierFindButton.setIcon(new ImageIcon(this
            .getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
    this.cashierFindButton.setColumnName("CASHIER_NUM");
    this.cashierPanel.add(this.cashierFindButton, BorderLayout.EAST);

    this.cashierNameLabel = new JLabel();
    this.cashierNameLabel.setText(DataModel.getDefault().getLabel(
        "CASHIER.CASHIER_NAME"));
    this.headerPanel.add(this.cashierNameLabel, new GridBagConstraints(4, 2, 1,
        1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.cashierNameField = new JdbTextField();
    this.cashierNameField.setColumns(10);
    this.cashierNameField.setDataSet(this.masterDataSet);
    this.cashierNameField.setColumnName("CASHIER_NAME");
    this.cashierNameField.setEditable(false);
    this.headerPanel.add(this.cashierNameField,
        new GridBagConstraints(5, 2, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.reasonLabel = new JLabel();
    this.reasonLabel.setForeground(SystemColor.activeCaption);
    this.reasonLabel.setText(DataModel.getDefault().getLabel("CDR.CDR_RSN"));
    this.headerPanel.add(this.reasonLabel, new GridBagConstraints(7, 2, 1, 1, 0,
        0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    this.reasonComboBox = new JdbComboBox();
    this.reasonComboBox.setDataSet(this.masterDataSet);
    // Bound to the description column, so a selection writes the code into CDR_RSN through that
    // column's pick list.
    this.reasonComboBox.setColumnName("CDR_RSN_DESC");
    this.headerPanel.add(this.reasonComboBox, new GridBagConstraints(8, 2, 1, 1,
        0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.detailPanel = new JPanel();
    this.mainPanel.add(this.detailPanel, BorderLayout.CENTER);
    this.detailPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.detailPanel.setLayout(new BorderLayout());

    // The detail toolbar title is the TOOL_BAR_OF caption formatted with the DETAIL caption as its
    // argument.
    this.detailToolBar = new JToolBar(
        MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
            DataModel.getDefault().getCaption("DETAIL")));
    this.detailPanel.add(this.detailToolBar, BorderLayout.NORTH);

    this.newLineButton = new JButton();
    this.newLineButton.setAction(this.detailNewAction);
    this.newLineButton.setText("");
    this.detailToolBar.add(this.newLineButton);

    this.deleteLineButton = new JButton();
    this.deleteLineButton.setAction(this.detailDeleteAction);
    this.deleteLineButton.setText("");
    this.detailToolBar.add(this.deleteLineButton);

    this.clearLinesButton = new JButton();
    this.clearLinesButton.setAction(this.detailClearAction);
    this.clearLinesButton.setText("");
    this.detailToolBar.add(this.clearLinesButton);

    this.tableScrollPane = new TableScrollPane();
    this.detailPanel.add(this.tableScrollPane);

    this.detailTable = new JdbTable();
    this.detailTable.setName("detailTable");
    this.detailTable.setDataSet(this.detailDataSet);
    this.tableScrollPane.setViewportView(this.detailTable);
    // Sizes the table view as 20 row heights wide and 10 high; with a 16-pixel row height that is
    // 320 by 160 pixels.
    this.tableScrollPane.setPreferredSize(new Dimension(this.detailTable
        .getRowHeight() * 20, this.detailTable.getRowHeight() * 10));

    this.footerPanel = new JPanel();
    GridBagLayout gbl_footerPanel = new GridBagLayout();
    gbl_footerPanel.rowHeights = new int[] { 5, 0, 5 };
    // The spacer panel in column 0 has weightx 1.0, so it absorbs extra width and pushes the line
    // count label and its value to the right edge.
    gbl_footerPanel.columnWidths = new int[] { 5, 0, 0, 5 };
    this.footerPanel.setLayout(gbl_footerPanel);
    this.detailPanel.add(this.footerPanel, BorderLayout.SOUTH);

    this.spacerPanel = new JPanel();
    this.spacerPanel.setLayout(new BorderLayout());
    this.footerPanel.add(
    		this.spacerPanel,
        new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.lineCountLabel = new JLabel();
    this.footerPanel.add(
    		this.lineCountLabel,
        new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.lineCountLabel
        .setText(DataModel.getDefault().getLabel("LINE_COUNT"));

    this.lineCountValueLabel = new JLabel();
    this.footerPanel.add(
    		this.lineCountValueLabel,
        new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.lineCountValueLabel.setText("0");
  }

  /**
   * Uses doDefaultCloseAction, which fires the internal frame closing event, so the toolbar button
   * goes through the same unsent-lines prompt as the frame's close box.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // Icons are loaded only outside design time, so a GUI builder can create the action without
      // the image resources.
      if (!Beans.isDesignTime()) {
        this.putValue(
            SMALL_ICON,
            new ImageIcon(this
                .getClass()
                .getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/close.png")));
      }
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLOSE"));
    }

    public void actionPerformed(ActionEvent ev) {
      doDefaultCloseAction();
    }
  }

  private class DetailClearAction extends AbstractAction {
    DetailClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
            SMALL_ICON,
            new ImageIcon(this
                .getClass()
                .getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    /**
     * Removes every detail line at once; like the other detail actions it leaves button states to
     * refreshActionStates, which this frame calls from the detail data change listener.
     */
    public void actionPerformed(ActionEvent ev) {
      CashierDrFrame.this.detailDataSet.deleteAllRows();
    }
  }

  private class DetailDataSetDataChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent ev) {
      CashierDrFrame.this.refreshActionStates();
    }
  }

  private class DetailDataSetEditListener extends EditAdapter {
    /**
     * Throwing from adding stops the row from being added, so a line missing a required field
     * stays in the grid for correction.
     */
    public void adding(DataSet ds, ReadWriteRow newRow) throws Exception {
    	CashierDrFrame.this.checkDetailRow(ds, newRow);
    }
  }

  private class DetailDeleteAction extends AbstractAction {
    DetailDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
            SMALL_ICON,
            new ImageIcon(this
                .getClass()
                .getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      // Deletes only the row at the table's current position.
      CashierDrFrame.this.detailDataSet.deleteRow();
    }
  }

  private class DetailNewAction extends AbstractAction {
    DetailNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
            SMALL_ICON,
            new ImageIcon(this
                .getClass()
                .getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      // Inserts a blank line after the current row; checkDetailRow runs when that line is added to
      // the set.
      CashierDrFrame.this.detailDataSet.insertRow(false);
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    /**
     * Throwing here stops the header row from being posted, which makes PostAction dispatch the
     * error and return before the detail set is posted or anything is sent.
     */
    public void adding(DataSet ds, ReadWriteRow newRow) throws Exception {
      try {
    	  CashierDrFrame.this.checkMasterRow(ds, newRow);
      } catch (Exception x) {
        throw x;
      }
    }

    @Override
    public void inserted(DataSet ds) {
      // Runs on every header insertion, including the fresh row inserted after each successful
      // post, so each new document starts with PROGRESS "PS".
      ds.setString("PROGRESS", "PS");
    }

  }

  private class MasterDataSetEmplNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * A number that is empty after trimming becomes an assigned null and clears CASHIER_ID and
     * CASHIER_NAME; any other value is looked up as personnel of type "EM" for the OWNER_ID taken
     * from the consumer environment.
     */
    public void validate(DataSet ds, Column column, Variant newVal) {
      if (newVal.getString().trim().length() == 0) {
        newVal.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("CASHIER_ID");
        ds.setAssignedNull("CASHIER_NAME");
      } else {
        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");
        VariantHolder rs = new VariantHolder();
        // The result holder starts with an empty TransientRecordSet and is read back as a
        // RecordSet after the lookup.
        rs.value = new TransientRecordSet();
        VariantHolder errMsg = new VariantHolder();

        try {
          if (!SysPersonnelHelper.get(ownerId, newVal.toString(), "EM", true,
        		  CashierDrFrame.this, rs, errMsg)) {
            throw new Exception((String) errMsg.value);
          }

          // Only the first record of the lookup result is used, for the ID, the name and the
          // number.
          RecordSet ps = (RecordSet) rs.value;

          ds.setBigDecimal("CASHIER_ID", ps.getRecord(0).getField("PRSNL_ID")
              .getNumber());
          ds.setString("CASHIER_NAME", ps.getRecord(0).getField("FULL_NAME")
              .getString());
          // Replaces the typed value with the PRSNL_NUM the lookup returned, so the column stores
          // the number as the server has it rather than as typed.
          newVal.setString(ps.getRecord(0).getField("PRSNL_NUM").getString());
        } catch (Exception x) {
          // Any failure, including a false return with its error text, becomes a
          // DataAwareException with INVALID_VALUE, which rejects the new value for this column.
          throw new DataAwareException(DataAwareException.INVALID_VALUE, x
              .getMessage(), column);
        }
      }
    }
  }

  private class MasterDataSetEmplNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the personnel selection dialog for the same owner and type "EM"; the returned number
     * is then checked by the cashier change listener, and a cancelled dialog returns null so the
     * column keeps its value.
     */
    public Variant customEdit(DataSet ds, Column column) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
          .getEnv("OWNER_ID");
      RecordSet rs = SysOwnerPersonnelSelectDialog.select(
    		  CashierDrFrame.this, ownerId, "EM", null, false, false);

      if (rs != null) {
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("PRSNL_NUM").getString());
        return v;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetShopNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Unlike the cashier validator this one does not trim, so only a truly empty value clears
     * SHOP_ID and SHOP_NAME; a value of spaces goes to the lookup.
     */
    public void validate(DataSet ds, Column column, Variant newVal) {
      if (newVal.getString().length() == 0) {
        newVal.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("SHOP_ID");
        ds.setAssignedNull("SHOP_NAME");
      } else {
        // The lookup block is skipped when the dialog has just stored a unit with the same
        // UNIT_NUM; for example, choosing unit "S01" in the dialog sets currentUnit, the dialog
        // returns "S01", and this validation copies ID and name from currentUnit without a remote
        // call.
        if ((CashierDrFrame.this.currentUnit == null)
            || (!CashierDrFrame.this.currentUnit.getField("UNIT_NUM")
                .getString().equals(newVal.getString()))) {
          VariantHolder rs = new VariantHolder();
          rs.value = new TransientRecordSet();
          VariantHolder errMsg = new VariantHolder();

          try {
            // Looks the typed number up as a unit of type "SH" for the environment's OWNER_ID; a
            // false return throws with the helper's error text.
            if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer()
                .getEnv("OWNER_ID"), newVal.toString(), "SH", true,
            		CashierDrFrame.this, rs, errMsg)) {
              throw new Exception((String) errMsg.value);
            }

            CashierDrFrame.this.currentUnit = ((RecordSet) rs.value)
                .getRecord(0);
            // Stores the unit's own UNIT_NUM in the column in place of the typed text.
            newVal.setString(CashierDrFrame.this.currentUnit.getField(
                "UNIT_NUM").getString());

            Shop cashierIoPlan = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(Shop.class);
            // Only slot 0 of the four-slot result array is pre-filled, and only slot 0 is read
            // after Shop.get returns.
            RecordSet[] cashierIoPlanRs = new RecordSet[4];
            cashierIoPlanRs[0] = new TransientRecordSet();
            rs.value = cashierIoPlanRs;
            if (cashierIoPlan.get(CashierDrFrame.this.currentUnit.getField(
                    "UNIT_ID").getNumber(), rs, errMsg)) {
              Record whse = ((RecordSet[]) rs.value)[0].getRecord(0);

              // A shop whose SHOP_TYPE is neither "SS" nor "ML" is rejected with the
              // MSG_DOC_IS_NOT_VALID sentence, formatted with the SHOP caption and the entered
              // number.
              if ((!whse.getField("SHOP_TYPE").getString().equals("SS"))
                  && (!whse.getField("SHOP_TYPE").getString().equals("ML"))) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel
                    .getDefault().getCaption("SHOP"), newVal.toString()));
              }
            }
          } catch (Exception x) {
            // Wraps every lookup failure as an INVALID_VALUE error that also names shopNumField as
            // the widget for the rejected value.
            throw new DataAwareException(DataAwareException.INVALID_VALUE, x
                .getMessage(), column,
            		CashierDrFrame.this.shopNumField);
          }
        }

        ds
            .setBigDecimal("SHOP_ID",
            		CashierDrFrame.this.currentUnit.getField("UNIT_ID").getNumber());
        ds.setString("SHOP_NAME", CashierDrFrame.this.currentUnit.getField(
            "UNIT_NAME").getString());
        // Cleared after every accepted non-empty value, so the next typed number is always looked
        // up again unless the dialog stores a new unit first.
        CashierDrFrame.this.currentUnit = null;
      }
    }
  }

  private class MasterDataSetShopNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      // Opens the unit dialog for the environment's OWNER_ID with the "SS;SM" filter and the
      // CASHIER_DR function code, returning null when nothing is chosen.
      RecordSet rs = SysOwnerUnitSelectDialog.select(
    		  CashierDrFrame.this, (BigDecimal) Consumer.getDefaultConsumer()
              .getEnv("OWNER_ID"), "SS;SM", null, false, true,
          "CASHIER_DR");

      if (rs != null) {
    	  // Set before returning so the shop change listener, which validates the returned number
    	  // next, can take the ID and name from this record.
    	  CashierDrFrame.this.currentUnit = rs.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(CashierDrFrame.this.currentUnit.getField("UNIT_NUM")
            .getString());

        return v;
      } else {
        return null;
      }

    }
  }

  private class PostAction extends AbstractAction {
    PostAction() {
      super(DataModel.getDefault().getCaption("REGISTER"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
            SMALL_ICON,
            new ImageIcon(this
                .getClass()
                .getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/save.png")));
      }
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "REGISTER"));
    }

    /**
     * Posts the header first and the detail set second; if either post fails the error goes to the
     * registered DataSetException listeners, or is rethrown unchecked when there are none, and the
     * method returns without sending anything.
     */
    public void actionPerformed(ActionEvent ev) {
      try {
        CashierDrFrame.this.masterDataSet.post();
      } catch (DataSetException x) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
              .dispatch(
                  new ExceptionEvent(CashierDrFrame.this.masterDataSet,
                      null, x));
        } else {
          throw x;
        }

        return;
      }

      try {
        CashierDrFrame.this.detailDataSet.post();
      } catch (DataSetException x) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
              .dispatch(
                  new ExceptionEvent(CashierDrFrame.this.detailDataSet,
                      null, x));
        } else {
          throw x;
        }
        return;
      }

      // The worker body builds a CashierDrBill stub on the consumer's session and sends the two
      // data sets; a false return from add becomes a RemoteException carrying the server's
      // message.
      CashierDrFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {

          CashierDrBill b = new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(CashierDrBill.class);
          // Index 0 holds the header delta and index 1 the detail delta, matching the order of the
          // two saveToDeltaRecordSet calls below.
          DeltaRecordSet[] d = new DeltaRecordSet[] {
              new DeltaRecordSet(), new DeltaRecordSet() };

          DataSetHelper.saveToDeltaRecordSet(
        		  CashierDrFrame.this.masterDataSet, d[0],
              false, false);
          DataSetHelper.saveToDeltaRecordSet(
        		  CashierDrFrame.this.detailDataSet, d[1],
              false, false);

          VariantHolder id = new VariantHolder();
          VariantHolder num = new VariantHolder();
          VariantHolder errMsg = new VariantHolder();

          if (!b.add(null, d, id, num, errMsg)) {
            throw new RemoteException((String) errMsg.value);
          } else {
            num.value = new TransientRecordSet[] {
                new TransientRecordSet(), new TransientRecordSet() };
            return null;
          }
        }
      });
      CashierDrFrame.this.wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
        	// Clearing the shared hook on entry keeps a later use of the worker, such as the next
        	// post, from running this reset again.
        	CashierDrFrame.this.wireWorker.setHook(null);
          JOptionPane
              .showMessageDialog(
            		  CashierDrFrame.this,
            		  CashierDrFrame.resources.getString("MSG_POST_DONE"),
            		  CashierDrFrame.this.getTitle(),
                  JOptionPane.INFORMATION_MESSAGE);

          // Cancels any edit in progress before resetting, then inserts a new header row with an
          // assigned-null SHOP_ID, the same starting state applyCodeSets creates on first open.
          CashierDrFrame.this.masterDataSet.cancel();
          CashierDrFrame.this.masterDataSet.reset();
          CashierDrFrame.this.masterDataSet.insertRow(false);
          CashierDrFrame.this.masterDataSet.setAssignedNull("SHOP_ID");

          // The detail set gets the same cancel and reset, and refreshActionStates then brings the
          // buttons in line with it.
          CashierDrFrame.this.detailDataSet.cancel();
          CashierDrFrame.this.detailDataSet.reset();

          CashierDrFrame.this.refreshActionStates();
        }
      });
      CashierDrFrame.this.wireWorker.start();
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent ev) {
      // Later open events are ignored, so code sets and the header row are loaded only once per
      // frame.
      if (!CashierDrFrame.this.firstOpen) {
        return;
      }

      // Registers the title, the south bar's west panel and the toolbar and main panel with the
      // worker before its first job starts.
      CashierDrFrame.this.wireWorker.attachDesktop(CashierDrFrame.this.getTitle(),
          3,
    		  CashierDrFrame.this.westPanel, new Component[] {
    		  CashierDrFrame.this.toolBar,
    		  CashierDrFrame.this.mainPanel });
      CashierDrFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // The access check runs before the code sets are loaded, so hasAccess is set by the time
          // the hook reads it.
          CashierDrFrame.this.checkAccess();
          return CashierDrFrame.this.loadCodeSets();
        }
      });
      CashierDrFrame.this.wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
        	CashierDrFrame.this.wireWorker.setHook(null);
          // firstOpen is cleared only when the load hook runs, not when the load is started.
          CashierDrFrame.this.firstOpen = false;

          boolean success = true;
          // Fills the pick lists and inserts the header row, then enables or disables the buttons
          // for the still-empty detail set.
          CashierDrFrame.this.applyCodeSets(result);
          CashierDrFrame.this.refreshActionStates();

          // Without access the frame fires internal frame event 25550 after loading; success is
          // set to true above and not changed before this test.
          if ((!CashierDrFrame.this.hasAccess) || (!success)) {
        	  CashierDrFrame.this.fireInternalFrameEvent(25550);
          }
        }
      });
      CashierDrFrame.this.wireWorker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent ev) {
      if (CashierDrFrame.this.postAction.isEnabled()) // detail lines not yet posted
      {
        // Option 0 posts and then closes, 1 closes without posting, 2 keeps the frame open. Any
        // other result, such as dismissing the dialog, keeps the frame open as well.
        switch (JOptionPane.showConfirmDialog(
        		CashierDrFrame.this,
            DataModel.getDefault().getSentence(
                "MSG_EXIT_WITHOUT_SAVING_PROMPT"),
            CashierDrFrame.this.getTitle(),
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE)) {
        case 0:
          // The cleaner disposes the frame when the worker invokes it and clears itself first, so
          // it does not stay attached to the shared worker; it is registered before the post
          // starts.
          CashierDrFrame.this.wireWorker.setCleaner(new WireWorker.Cleaner() {
            public void clean() {
              CashierDrFrame.this.wireWorker.setCleaner(null);
              dispose();
            }
          });
          // Runs the post directly with a synthetic event whose command is the action's
          // ACTION_COMMAND_KEY value; a failed header or detail post returns early, before the
          // worker starts.
          CashierDrFrame.this.postAction.actionPerformed(new ActionEvent(
        		  CashierDrFrame.this.postAction,
              0, (String) CashierDrFrame.this.postAction
                  .getValue(Action.ACTION_COMMAND_KEY)));
          break;
        case 1:
          dispose();
          break;
        case 2:
          break;
        default:
          break;
        }
      } else {
    	  // With no detail lines there is nothing to lose, so any running worker job is
    	  // interrupted and the frame is disposed without asking.
    	  CashierDrFrame.this.wireWorker.interrupt();
        dispose();
      }
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // For each of the two toolbars, the Window that is its top-level ancestor at close time is
      // disposed; a toolbar dragged out of the frame has its own floating window as that ancestor.
      for (JToolBar c : new JToolBar[] {
    		  CashierDrFrame.this.toolBar,
    		  CashierDrFrame.this.detailToolBar }) {
        Container top = c.getTopLevelAncestor();

        if (top instanceof Window) {
          ((Window) top).dispose();
        }
      }
    }
  }
}
