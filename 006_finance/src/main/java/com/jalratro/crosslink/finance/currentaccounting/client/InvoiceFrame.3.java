package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class InvoiceFrame extends MasterDetailFrame {

    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private PostAction postAction = new PostAction();
    private UnpostAction unpostAction = new UnpostAction();
    private DdtNewAction ddtNewAction = new DdtNewAction();
    private DdtDeleteAction ddtDeleteAction = new DdtDeleteAction();
    private DdtClearAction ddtClearAction = new DdtClearAction();
    private PerdNewAction perdNewAction = new PerdNewAction();
    private PerdDeleteAction perdDeleteAction = new PerdDeleteAction();
    private PerdClearAction perdClearAction = new PerdClearAction();
    private InvPcNewAction invPcNewAction = new InvPcNewAction();
    protected InvPcBatchAction invPcBatchAction = new InvPcBatchAction();
    private InvPcDeleteAction invPcDeleteAction = new InvPcDeleteAction();
    private InvPcClearAction invPcClearAction = new InvPcClearAction();
    private JPanel basicInfoPanel;
    private JPanel basicInfoSpacer;
    private JPanel masterListPanel;
    private JScrollPane masterScrollPane;
    private JMenuItem confirmMenuItem;
    private JMenuItem masterDeleteMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem masterEditMenuItem;
    private JMenuItem masterPrintMenuItem;
    private JMenuItem masterRefreshMenuItem;
    private JMenuItem abolishMenuItem;
    private JMenuItem masterExtraMenuItem;
    private JPanel auxPanel;
    private JdbLabel headerDbLabel;
    private JLabel suspendedLabel;
    private JLabel cancelledLabel;
    private JPanel detailPanel;
    private JLabel oprLabel;
    private JdbLabel detailDbLabel;
    private JdbLabel detailDbLabel2;
    private JLabel chkrLabel;
    private JdbLabel chkrNumLabel;
    private JdbLabel chkrNameLabel;
    private JPanel ddtPanel;
    private JToolBar ddtToolBar;
    private JdbTable ddtTable;
    private JButton ddtDeleteButton;
    private JButton ddtClearButton;
    private TableScrollPane ddtTableScrollPane;
    private JButton ddtNewButton;
    private JButton detailBatchButton;
    private JPanel perdPanel;
    private JToolBar perdToolBar;
    private JdbTable perdTable;
    private JButton perdDeleteButton;
    private JButton perdClearButton;
    private TableScrollPane perdScrollPane;
    private JButton invPcNewButton;
    private JButton invPcBatchButton;
    private JPanel invPcPanel;
    private JToolBar invPcToolBar;
    private JdbTable invPcTable;
    private JButton invPcDeleteButton;
    private JButton invPcClearButton;
    private TableScrollPane invPcScrollPane;
    private JPanel ddtFooterPanel;
    private JPanel ddtTotalsPanel;
    private JPanel buttonPanel;
    private JPanel fieldsPanelB;
    private JPanel fieldsPanelC;
    private JPanel fieldsPanelD;
    private JPanel fieldsPanelE;
    private JPanel fieldsPanelF;
    private JPanel fieldsPanelG;
    private JLabel fieldLabel1;
    private JdbTextField fieldText1;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JLabel fieldLabel3;
    private JdbDatePicker datePicker;
    private JLabel fieldLabel4;
    private JdbComboBox comboBox1;
    private JLabel fieldLabel5;
    private JdbComboBox comboBox2;
    private JLabel fieldLabel6;
    private JdbTextField vendeeNumField;
    private JdbButton fieldButton1;
    private JLabel fieldLabel7;
    private JdbTextField fieldText4;
    private JLabel fieldLabel8;
    private JdbTextField shopNumField;
    private JdbButton fieldButton2;
    private JLabel fieldLabel9;
    private JdbComboBox comboBox3;
    private JLabel fieldLabel10;
    private JdbTextField fieldText6;
    private JLabel fieldLabel11;
    private JdbTextField fieldText7;
    private JLabel fieldLabel12;
    private JdbTextField fieldText8;
    private JLabel fieldLabel13;
    private JdbTextField fieldText9;
    private JLabel fieldLabel14;
    private JdbTextField fieldText10;
    private JLabel fieldLabel15;
    private JdbTextField fieldText11;
    private JLabel fieldLabel16;
    private JdbTextField taxRateField;
    private JLabel fieldLabel17;
    private JdbTextField fieldText13;
    private JLabel fieldLabel18;
    private JdbTextField fieldText14;
    private JLabel exInvNumLabel;
    private JdbTextField exInvNumField;
    private JLabel fieldLabel20;
    private JdbTextField fieldText16;
    private JLabel chkTimeLabel;
    private JdbTextField chkTimeField;
    private JdbTextArea remarkArea;
    private JLabel detailTtlInvValLabel;
    private JdbLabel dbLabel1;
    private JLabel detailTtlAdjValLabel;
    private JdbLabel dbLabel2;
    private JLabel detailTtlTaxLabel;
    private JdbLabel dbLabel3;
    private JLabel ddtTtlDdtValLabel;
    private JdbLabel dbLabel4;
    private JLabel ddtTtlAdjValLabel;
    private JdbLabel dbLabel5;
    private JLabel ddtTtlTaxLabel;
    private JdbLabel dbLabel6;
    private JLabel ddtRowCountLabel;
    private JLabel ddtRowCountValueLabel;
    private JLabel fieldLabel30;
    private JdbLabel dbLabel7;
    private JLabel fieldLabel31;
    private JdbLabel dbLabel8;
    private JLabel fieldLabel32;
    private JdbLabel dbLabel9;
    private JLabel fieldLabel33;
    private JLabel fieldLabel34;
    private JLabel fieldLabel35;
    private JdbLabel dbLabel10;
    private JLabel fieldLabel36;
    private JdbLabel dbLabel11;
    private JLabel fieldLabel37;
    private JdbLabel dbLabel12;
    private JLabel fieldLabel38;
    private JdbLabel dbLabel13;
    private JLabel fieldLabel39;
    private JLabel fieldLabel40;
    private StorageDataSet ddtDataSet;
    private StorageDataSet invPcDataSet;
    private StorageDataSet perdDataSet;
    private StorageDataSet invTypeDataSet;
    private StorageDataSet rcvrTypeDataSet;

    // Builds the data sets with their columns and lays out the invoice form,
    // its detail tabs, the extra operation menu and the footer.
    private void initComponents() throws Exception {
        // The lookup data sets are created first because the pick lists on the columns below are
        // bound to them as they are built.
        invTypeDataSet = new StorageDataSet();
        rcvrTypeDataSet = new StorageDataSet();
        dtlTypeDataSet = new StorageDataSet();
        booleanDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();
        progDataSet = new StorageDataSet();
        auxDataSet = new StorageDataSet();
        ddtMethodDataSet = new StorageDataSet();
        drTypeDataSet = new StorageDataSet();

        Column invStbNumColumn = new Column();
        Column invStbFsclDateColumn = new Column();
        Column invStbInvValColumn = new Column();
        Column invStbBillValColumn = new Column();
        Column invStbSellValColumn = new Column();
        Column invStbDiscRateColumn = new Column();
        Column invStbUnitIdColumn = new Column();
        Column invStbUnitNumColumn = new Column();
        Column invStbRemarksColumn = new Column();
        Column invStbAdjValColumn = new Column();
        Column invStbTaxColumn = new Column();

        // These three are declared without a value and created further down, once the detail
        // columns they sum over are set up.
        Column invStbTtlInvValColumn;
        Column invStbTtlAdjValColumn;
        Column invStbTtlTaxColumn;

        Column invStbDrTypeColumn = new Column();

        Column invStbDrTypeDescColumn = new Column();

        Column unitIdColumn = new Column();
        // The hidden id columns carry the keys saved with the invoice, while the number and name
        // columns beside them are what the user sees and edits.
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("INV.UNIT_ID");

        Column invNumColumn = new Column();

        invNumColumn.setModel("INV.INV_NUM");

        Column docDateColumn = new Column();

        docDateColumn.setModel("INV.DOC_DATE");

        Column fsclDateColumn = new Column();

        fsclDateColumn.setModel("INV.FSCL_DATE");

        Column invTypeColumn = new Column();

        // Changing the type code fires this listener, so code that sets INV_TYPE directly runs the
        // same follow-up logic as a pick from the combo box.
        invTypeColumn.addColumnChangeListener(new MasterDataSetInvTypeColumnChangeListener());
        invTypeColumn.setVisible(0);
        invTypeColumn.setModel("INV.INV_TYPE");

        Column invTypeDescColumn = new Column();

        // The description column is filled by looking up INV_TYPE in invTypeDataSet, and picking a
        // description writes the matching code back. The closing true makes a value from the list
        // required.
        invTypeDescColumn.setPickList(new PickListDescriptor(invTypeDataSet, new String[]
                {"INV_TYPE"}, new String[]
                {"DESCRIPTION"}, new String[]
                {"INV_TYPE"}, "DESCRIPTION", true));
        invTypeDescColumn.setModel("INV_TYPE.INV_TYPE_DESC");

        Column rcvRTypeColumn = new Column();

        rcvRTypeColumn.addColumnChangeListener(new MasterDataSetInvRcvrTypeColumnChangeListener());
        rcvRTypeColumn.setVisible(0);
        rcvRTypeColumn.setModel("INV.INV_RCVR_TYPE");

        Column rcvRTypeDescColumn = new Column();

        // Here the lookup key in rcvrTypeDataSet is CODE, not INV_TYPE, so the first and third
        // name arrays differ on purpose.
        rcvRTypeDescColumn.setPickList(new PickListDescriptor(rcvrTypeDataSet, new String[]
                {"CODE"}, new String[]
                {"DESCRIPTION"}, new String[]
                {"INV_RCVR_TYPE"}, "DESCRIPTION", true));
        rcvRTypeDescColumn.setModel("SYS_CODE_DESC.INV_RCVR_TYPE_DESC");

        Column vendeeIdColumn = new Column();

        vendeeIdColumn.setVisible(0);
        vendeeIdColumn.setModel("INV.VENDEE_ID");

        Column vendeeNumColumn = new Column();

        // The custom edit listener serves the find button beside the field, and the change
        // listener serves typed input. Both are needed so either route fills in VENDEE_ID and
        // VENDEE_NAME.
        vendeeNumColumn.addColumnCustomEditListener(
                new MasterDataSetVendeeNumColumnCustomEditListener());
        vendeeNumColumn.addColumnChangeListener(
                new MasterDataSetVendeeNumColumnChangeListener());
        vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");


        Column vendeeNameColumn = new Column();

        vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");

        Column shopIdColumn = new Column();

        shopIdColumn.setVisible(0);
        shopIdColumn.setModel("INV.SHOP_ID");

        Column shopNumColumn = new Column();

        // The shop number is wired the same way as the vendee number: one listener for the find
        // button and one for typed changes.
        shopNumColumn.addColumnCustomEditListener(
                new MasterDataSetShopNumColumnCustomEditListener());
        shopNumColumn.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
        shopNumColumn.setModel("SHOP.SHOP_NUM");

        Column shopNameColumn = new Column();

        shopNameColumn.setModel("SHOP.SHOP_NAME");

        Column dtlTypeColumn = new Column();

        dtlTypeColumn.addColumnChangeListener(new MasterDataSetInvDtlTypeColumnChangeListener());
        dtlTypeColumn.setVisible(0);
        dtlTypeColumn.setModel("INV.INV_DTL_TYPE");

        Column dtlTypeDescColumn = new Column();

        dtlTypeDescColumn.setPickList(new PickListDescriptor(dtlTypeDataSet, new String[]
                {"CODE"}, new String[]
                {"DESCRIPTION"}, new String[]
                {"INV_DTL_TYPE"}, "DESCRIPTION", true));
        dtlTypeDescColumn.setModel("SYS_CODE_DESC.INV_DTL_TYPE_DESC");

        Column ttlQtyColumn = new Column();

        ttlQtyColumn.setModel("INV.TTL_QTY");

        Column ttlSellValColumn = new Column();

        ttlSellValColumn.setModel("INV.TTL_SELL_VAL");

        Column ttlDdtValColumn = new Column();

        ttlDdtValColumn.setModel("INV.TTL_DDT_VAL");

        Column ttlInvValColumn = new Column();

        ttlInvValColumn.setModel("INV.TTL_INV_VAL");

        Column ttlAdjValColumn = new Column();

        ttlAdjValColumn.setModel("INV.TTL_ADJ_VAL");

        Column ttlBillValColumn = new Column();

        ttlBillValColumn.setModel("INV.TTL_BILL_VAL");

        Column taxRateColumn = new Column();

        taxRateColumn.setModel("INV.TAX_RATE");

        Column ttlTaxColumn = new Column();

        ttlTaxColumn.setModel("INV.TTL_TAX");

        Column exInvNumColumn = new Column();

        exInvNumColumn.setModel("INV.EX_INV_NUM");

        Column oprIdColumn = new Column();

        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("INV.OPR_ID");

        Column oprNumColumn = new Column();

        oprNumColumn.setModel("OPR.OPR_NUM");

        Column oprNameColumn = new Column();

        oprNameColumn.setModel("OPR.OPR_NAME");

        Column opTimeColumn = new Column();

        opTimeColumn.setModel("INV.OP_TIME");

        Column chkrIdColumn = new Column();

        chkrIdColumn.setVisible(0);
        chkrIdColumn.setModel("INV.CHKR_ID");

        Column chkrNumColumn = new Column();

        chkrNumColumn.setModel("CHKR.CHKR_NUM");

        Column chkrNameColumn = new Column();

        chkrNameColumn.setModel("CHKR.CHKR_NAME");

        Column chkTimeColumn = new Column();

        chkTimeColumn.setModel("INV.CHK_TIME");

        Column ackIdColumn = new Column();

        ackIdColumn.setVisible(0);
        ackIdColumn.setModel("INV.ACCK_ID");

        Column ackNumColumn = new Column();

        ackNumColumn.setModel("ACCK.ACCK_NUM");

        Column ackNameColumn = new Column();

        ackNameColumn.setModel("ACCK.ACCK_NAME");

        Column postTimeColumn = new Column();

        postTimeColumn.setModel("INV.POST_TIME");

        Column effectiveColumn = new Column();

        effectiveColumn.setVisible(0);
        effectiveColumn.setModel("INV.EFFECTIVE");

        Column effectiveDescColumn = new Column();

        // EFFECTIVE, SUSPENDED and CANCELLED all share booleanDataSet as their code list, so
        // changing its rows changes all three descriptions.
        effectiveDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[]
                {"CODE"}, new String[]
                {"DESCRIPTION"}, new String[]
                {"EFFECTIVE"}, "DESCRIPTION", true));
        effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column progressColumn = new Column();

        progressColumn.setVisible(0);
        progressColumn.setModel("INV.PROGRESS");

        Column progressDescColumn = new Column();

        progressDescColumn.setPickList(new PickListDescriptor(progDataSet, new String[]
                {"CODE"}, new String[]
                {"DESCRIPTION"}, new String[]
                {"PROGRESS"}, "DESCRIPTION", true));
        progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column suspendedColumn = new Column();

        suspendedColumn.setVisible(0);
        suspendedColumn.setModel("INV.SUSPENDED");

        Column suspendedDescColumn = new Column();

        suspendedDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[]
                {"CODE"}, new String[]
                {"DESCRIPTION"}, new String[]
                {"SUSPENDED"}, "DESCRIPTION", true));
        suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column cancelledColumn = new Column();

        cancelledColumn.setVisible(0);
        cancelledColumn.setModel("INV.CANCELLED");

        Column cancelledDescColumn = new Column();

        cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[]
                {"CODE"}, new String[]
                {"DESCRIPTION"}, new String[]
                {"CANCELLED"}, "DESCRIPTION", true));
        cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column remarksColumn = new Column();

        remarksColumn.setModel("INV.REMARKS");

        // The order of this array sets the default column order of any grid bound to
        // masterDataSet, and every name a control binds to later must appear here.
        masterDataSet.setColumns(new Column[]
                {unitIdColumn, invNumColumn, docDateColumn, fsclDateColumn, invTypeColumn,
                        invTypeDescColumn, rcvRTypeColumn, rcvRTypeDescColumn, vendeeIdColumn,
                        vendeeNumColumn, vendeeNameColumn,
                        shopIdColumn, shopNumColumn, shopNameColumn, dtlTypeColumn,
                        dtlTypeDescColumn, ttlQtyColumn,
                        ttlSellValColumn, ttlInvValColumn, ttlDdtValColumn, ttlBillValColumn,
                        ttlAdjValColumn, taxRateColumn, ttlTaxColumn, exInvNumColumn,
                        oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn,
                        chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn,
                        ackIdColumn, ackNumColumn, ackNameColumn, postTimeColumn, effectiveColumn,
                        effectiveDescColumn, progressColumn, progressDescColumn, suspendedColumn,
                        suspendedDescColumn, cancelledColumn, cancelledDescColumn, remarksColumn});

        invStbUnitIdColumn.setVisible(0);
        invStbUnitIdColumn.setModel("INV_STB.STB_UNIT_ID");

        // Custom-editable lets the grid open a lookup editor for the unit number instead of plain
        // text entry. The change listener then resolves the hidden STB_UNIT_ID.
        invStbUnitNumColumn.setCustomEditable(true);
        invStbUnitNumColumn.addColumnChangeListener(
                new DataSetStbUnitNumColumnChangeListener());
        invStbUnitNumColumn.setModel("STB_UNIT.STB_UNIT_NUM");

        invStbDrTypeColumn.setVisible(0);
        invStbDrTypeColumn.setModel("STB.DR_TYPE");

        invStbDrTypeDescColumn.setPickList(new PickListDescriptor(drTypeDataSet, new String[]
                {"CODE"}, new String[]
                {"DESCRIPTION"}, new String[]
                {"DR_TYPE"}, "DESCRIPTION", true));
        invStbDrTypeDescColumn.setModel("SYS_CODE_DESC.DR_TYPE_DESC");
        // The debit/credit type description is read-only in every detail grid because it comes
        // from the document the row points to.
        invStbDrTypeDescColumn.setEditable(false);

        invStbNumColumn.setCustomEditable(true);
        // Header text in the active caption colour marks a column the user is expected to fill in.
        // The same colour is used on required form labels.
        invStbNumColumn.setHeaderForeground(SystemColor.activeCaption);
        invStbNumColumn.addColumnCustomEditListener(
                new DataSetStbNumColumnCustomEditListener());
        invStbNumColumn.addColumnChangeListener(
                new DataSetStbNumColumnChangeListener());
        invStbNumColumn.setModel("INV_STB.STB_NUM");

        invStbFsclDateColumn.setEditable(false);
        invStbFsclDateColumn.setModel("STB.FSCL_DATE");

        invStbInvValColumn.setHeaderForeground(SystemColor.activeCaption);
        // Both the invoice value and the sell value use StbValColumnChangListener, so editing
        // either one recalculates the other derived amounts on the row.
        invStbInvValColumn.addColumnChangeListener(new StbValColumnChangListener());
        invStbInvValColumn.setModel("INV_STB.INV_VAL");

        invStbBillValColumn.setEditable(false);
        invStbBillValColumn.setModel("INV_STB.BILL_VAL");

        invStbSellValColumn.setHeaderForeground(SystemColor.activeCaption);
        invStbSellValColumn.addColumnChangeListener(new StbValColumnChangListener());
        invStbSellValColumn.setModel("INV_STB.SELL_VAL");

        invStbDiscRateColumn.setVisible(0);
        invStbDiscRateColumn.setModel("INV_STB.DISC_RATE");
        invStbDiscRateColumn.setEditable(false);

        invStbAdjValColumn.addColumnChangeListener(new StbAdjValueColumnChangListener());
        invStbAdjValColumn.setModel("INV_STB.ADJ_VAL");

        invStbTaxColumn.setEditable(false);
        invStbTaxColumn.setModel("INV_STB.TAX");

        invStbRemarksColumn.setModel("INV_STB.REMARKS");

        // These total columns reuse the model of a real column, so they pick up its label and
        // format, but get their own name so they do not clash with it.
        invStbTtlInvValColumn = new Column();
        invStbTtlInvValColumn.setModel("INV_STB.INV_VAL");
        invStbTtlInvValColumn.setColumnName("TTL_INV_VAL_SUM");
        // A null group means the sum runs over every row of the data set. It refreshes as rows are
        // added, edited or deleted, and the footer labels bound to it stay current.
        invStbTtlInvValColumn.setAgg(new AggDescriptor(null, "INV_VAL",
                new SumAggOperator()));
        // Calc type 2 marks the column as an aggregate, so its value comes from the AggDescriptor
        // and is never entered by hand.
        invStbTtlInvValColumn.setCalcType(2);

        invStbTtlAdjValColumn = new Column();
        invStbTtlAdjValColumn.setModel("INV_STB.ADJ_VAL");
        invStbTtlAdjValColumn.setColumnName("TTL_ADJ_VAL_SUM");
        invStbTtlAdjValColumn.setAgg(new AggDescriptor(null, "ADJ_VAL",
                new SumAggOperator()));
        invStbTtlAdjValColumn.setCalcType(2);

        invStbTtlTaxColumn = new Column();
        invStbTtlTaxColumn.setModel("INV_STB.TAX");
        invStbTtlTaxColumn.setColumnName("TTL_TAX_SUM");
        invStbTtlTaxColumn.setAgg(new AggDescriptor(null, "TAX",
                new SumAggOperator()));
        invStbTtlTaxColumn.setCalcType(2);

        detailDataSet.setColumns(new Column[]
                {invStbNumColumn, invStbDrTypeColumn, invStbDrTypeDescColumn, invStbSellValColumn,
                        invStbDiscRateColumn,
                        invStbFsclDateColumn, invStbInvValColumn, invStbBillValColumn,
                        invStbAdjValColumn, invStbTaxColumn,
                        invStbUnitIdColumn, invStbUnitNumColumn,
                        invStbRemarksColumn, invStbTtlInvValColumn, invStbTtlAdjValColumn,
                        invStbTtlTaxColumn});

        // The data set has to be opened after setColumns, or the aggregate columns and bound
        // controls have no structure to attach to.
        detailDataSet.open();

        SumAggOperator ddtSum;
        ddtDataSet = new StorageDataSet();

        Column ddtLineNumColumn = new Column();
        ddtLineNumColumn.setVisible(0);
        ddtLineNumColumn.setModel("INV_DDT.LINE_NUM");

        // MAX_LINE_NUM keeps the highest LINE_NUM over all deduction rows, so a new row can take
        // max plus one. After a delete this does not fill the gap. Example: lines 1, 2 and 5 give
        // 5, so the next line is 6.
        Column ddtMaxLineNumColumn = new Column();
        ddtMaxLineNumColumn.setVisible(0);
        ddtMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM",
                new MaxAggOperator()));
        ddtMaxLineNumColumn.setCalcType(2);
        // Scale 0 with precision 6 holds whole line numbers up to 999999.
        ddtMaxLineNumColumn.setScale(0);
        ddtMaxLineNumColumn.setPrecision(6);
        ddtMaxLineNumColumn.setDataType(10);
        ddtMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

        Column ddtTypeColumn = new Column();
        ddtTypeColumn.setVisible(0);
        ddtTypeColumn.setModel("INV_DDT.DDT_TYPE");

        Column ddtTypeDescColumn = new Column();
        ddtTypeDescColumn.setHeaderForeground(SystemColor.activeCaption);
        ddtTypeDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]
                {"CODE"}, new String[]
                {"DESCRIPTION"}, new String[]
                {"DDT_TYPE"}, "DESCRIPTION", true));
        ddtTypeDescColumn.setModel("SYS_CODE_DESC.DDT_TYPE_DESC");

        Column ddtValColumn = new Column();
        ddtValColumn.setHeaderForeground(SystemColor.activeCaption);
        ddtValColumn.setModel("INV_DDT.DDT_VAL");
        // Editing a deduction value recalculates the bill value and tax on that row, and both of
        // those columns are read-only.
        ddtValColumn.addColumnChangeListener(new DataSelValColumnChangeListener());

        Column ddtBillValColumn = new Column();
        ddtBillValColumn.setEditable(false);
        ddtBillValColumn.setModel("INV_DDT.BILL_VAL");

        Column ddtAdjValColumn = new Column();
        ddtAdjValColumn.addColumnChangeListener(new DdtDataSetAdjValColumnChangeListener());
        ddtAdjValColumn.setModel("INV_DDT.ADJ_VAL");

        Column ddtTaxColumn = new Column();
        ddtTaxColumn.setEditable(false);
        ddtTaxColumn.setModel("INV_DDT.TAX");

        Column ddtDateColumn = new Column();
        ddtDateColumn.setModel("INV_DDT.DDT_DATE");

        Column ddtMthdColumn = new Column();
        ddtMthdColumn.setVisible(0);
        ddtMthdColumn.setModel("INV_DDT.DDT_MTHD");

        Column ddtMthdDescColumn = new Column();
        ddtMthdDescColumn.setPickList(new PickListDescriptor(ddtMethodDataSet, new String[]
                {"CODE"}, new String[]
                {"DESCRIPTION"}, new String[]
                {"DDT_MTHD"}, "DESCRIPTION", true));
        ddtMthdDescColumn.setModel("SYS_CODE_DESC.DDT_MTHD_DESC");


        Column ddtRemarksColumn = new Column();
        ddtRemarksColumn.setModel("INV_DDT.REMARKS");

        Column ddtTtlDdtValColumn = new Column();
        ddtTtlDdtValColumn.setModel("INV_DDT.DDT_VAL");
        ddtTtlDdtValColumn.setColumnName("TTL_DDT_VAL_SUM");
        // A fresh SumAggOperator is made for each total. Operators keep running state, so one
        // instance must not be shared between aggregate columns.
        ddtSum = new SumAggOperator();
        ddtTtlDdtValColumn.setAgg(new AggDescriptor(null, "DDT_VAL", ddtSum));
        ddtTtlDdtValColumn.setCalcType(2);

        Column ddtTtlAdjValColumn = new Column();
        ddtTtlAdjValColumn.setModel("INV_DDT.ADJ_VAL");
        ddtTtlAdjValColumn.setColumnName("TTL_ADJ_VAL_SUM");
        ddtSum = new SumAggOperator();
        ddtTtlAdjValColumn.setAgg(new AggDescriptor(null, "ADJ_VAL", ddtSum));
        ddtTtlAdjValColumn.setCalcType(2);

        Column ddtTtlTaxColumn = new Column();
        ddtTtlTaxColumn.setModel("INV_DDT.TAX");
        ddtTtlTaxColumn.setColumnName("TTL_TAX_SUM");
        ddtSum = new SumAggOperator();
        ddtTtlTaxColumn.setAgg(new AggDescriptor(null, "TAX", ddtSum));
        ddtTtlTaxColumn.setCalcType(2);

        ddtDataSet.setColumns(new Column[]
                {ddtLineNumColumn, ddtMaxLineNumColumn,
                        ddtTypeColumn, ddtTypeDescColumn, ddtValColumn, ddtBillValColumn,
                        ddtAdjValColumn, ddtTaxColumn,
                        ddtDateColumn, ddtMthdColumn,
                        ddtMthdDescColumn, ddtRemarksColumn,
                        ddtTtlDdtValColumn, ddtTtlAdjValColumn, ddtTtlTaxColumn});
        ddtDataSet.open();

        perdDataSet = new StorageDataSet();

        Column perdFromDateColumn;
        Column perdToDateColumn;
        Column perdSellValColumn;
        Column perdDiscRateColumn;
        Column perdInvValColumn;
        Column perdBillValColumn;
        Column perdAdjValColumn;
        Column perdTaxColumn;
        Column perdRemarksColumn;

        perdFromDateColumn = new Column();
        perdFromDateColumn.setHeaderForeground(SystemColor.activeCaption);
        perdFromDateColumn.setModel("INV_PERD.FROM_DATE");

        perdToDateColumn = new Column();
        perdToDateColumn.setHeaderForeground(SystemColor.activeCaption);
        perdToDateColumn.setModel("INV_PERD.TO_DATE");

        perdSellValColumn = new Column();
        // Only the sell value, invoice value and adjustment value of a period row take input. Bill
        // value, tax and discount rate are read-only and come from those listeners.
        perdSellValColumn.addColumnChangeListener(new PerdDataSetSellValColumnChangeListener());
        perdSellValColumn.setHeaderForeground(SystemColor.activeCaption);
        perdSellValColumn.setModel("INV_PERD.SELL_VAL");

        perdDiscRateColumn = new Column();
        perdDiscRateColumn.setModel("INV_PERD.DISC_RATE");
        perdDiscRateColumn.setEditable(false);
        perdDiscRateColumn.setVisible(0);

        perdInvValColumn = new Column();
        perdInvValColumn.addColumnChangeListener(new PerdValColumnChangListener());
        perdInvValColumn.setModel("INV_PERD.INV_VAL");

        perdBillValColumn = new Column();
        perdBillValColumn.setEditable(false);
        perdBillValColumn.setModel("INV_PERD.BILL_VAL");

        perdAdjValColumn = new Column();
        perdAdjValColumn.addColumnChangeListener(new PerdDataSetAdjValColumnChangeListener());
        perdAdjValColumn.setModel("INV_PERD.ADJ_VAL");

        perdTaxColumn = new Column();
        perdTaxColumn.setEditable(false);
        perdTaxColumn.setModel("INV_PERD.TAX");

        perdRemarksColumn = new Column();
        perdRemarksColumn.setModel("INV_PERD.REMARKS");

        Column perdTtlInvValColumn = new Column();
        perdTtlInvValColumn.setModel("INV_PERD.INV_VAL");
        perdTtlInvValColumn.setColumnName("TTL_INV_VAL_SUM");
        perdTtlInvValColumn.setAgg(new AggDescriptor(null, "INV_VAL",
                new SumAggOperator()));
        perdTtlInvValColumn.setCalcType(2);

        Column perdTtlAdjValColumn = new Column();
        perdTtlAdjValColumn.setModel("INV_PERD.ADJ_VAL");
        perdTtlAdjValColumn.setColumnName("TTL_ADJ_VAL_SUM");
        perdTtlAdjValColumn.setAgg(new AggDescriptor(null, "ADJ_VAL",
                new SumAggOperator()));
        perdTtlAdjValColumn.setCalcType(2);

        Column perdTtlTaxColumn = new Column();
        perdTtlTaxColumn.setModel("INV_PERD.TAX");
        perdTtlTaxColumn.setColumnName("TTL_TAX_SUM");
        perdTtlTaxColumn.setAgg(new AggDescriptor(null, "TAX",
                new SumAggOperator()));
        perdTtlTaxColumn.setCalcType(2);

        perdDataSet.setColumns(new Column[]
                {perdFromDateColumn, perdToDateColumn, perdSellValColumn,
                        perdDiscRateColumn, perdInvValColumn,
                        perdBillValColumn, perdAdjValColumn, perdTaxColumn,
                        perdRemarksColumn, perdTtlInvValColumn, perdTtlAdjValColumn,
                        perdTtlTaxColumn});
        perdDataSet.open();

        invPcDataSet = new StorageDataSet();

        Column invPcStbUnitIdColumn;
        Column invPcStbUnitNumColumn;
        Column invPcDrTypeColumn;
        Column invPcDrTypeDescColumn;
        Column invPcStbNumColumn;
        Column invPcFsclDateColumn;
        Column invPcProdClsIdColumn;
        Column invPcProdClsCodeColumn;
        Column invPcProdNameColumn;
        Column invPcProdClsBrandIdColumn;
        Column invPcBrandNameColumn;
        Column invPcUnitPriceColumn;
        Column invPcDiscRateColumn;
        Column invPcFnlPriceColumn;
        Column invPcSellValColumn;
        Column invPcInvValColumn;
        Column invPcBillValColumn;
        Column invPcAdjValColumn;
        Column invPcTaxColumn;
        Column invPcQtyColumn;
        Column invPcRemarksColumn;

        invPcStbUnitIdColumn = new Column();
        invPcStbUnitIdColumn.setVisible(0);
        invPcStbUnitIdColumn.setModel("INV_PC.STB_UNIT_ID");

        invPcStbUnitNumColumn = new Column();
        invPcStbUnitNumColumn.setCustomEditable(true);
        invPcStbUnitNumColumn.addColumnChangeListener(
                new DataSetStbUnitNumColumnChangeListener());
        invPcStbUnitNumColumn.setModel("STB_UNIT.STB_UNIT_NUM");

        invPcDrTypeColumn = new Column();
        invPcDrTypeColumn.setVisible(0);
        invPcDrTypeColumn.setModel("STB.DR_TYPE");

        invPcDrTypeDescColumn = new Column();
        invPcDrTypeDescColumn.setPickList(new PickListDescriptor(drTypeDataSet, new String[]
                {"CODE"}, new String[]
                {"DESCRIPTION"}, new String[]
                {"DR_TYPE"}, "DESCRIPTION", true));
        invPcDrTypeDescColumn.setModel("SYS_CODE_DESC.DR_TYPE_DESC");
        invPcDrTypeDescColumn.setEditable(false);

        invPcStbNumColumn = new Column();
        invPcStbNumColumn.setCustomEditable(true);
        invPcStbNumColumn.setHeaderForeground(SystemColor.activeCaption);
        // Product rows use their own document-number listeners, separate from the main detail
        // grid, because picking a document here also has to fill the product-level columns.
        invPcStbNumColumn.addColumnCustomEditListener(
                new InvPcDataSetStbNumColumnCustomEditListener());
        invPcStbNumColumn.addColumnChangeListener(
                new InvPcDataSetStbNumColumnChangeListener());
        invPcStbNumColumn.setModel("INV_PC.STB_NUM");

        invPcFsclDateColumn = new Column();
        invPcFsclDateColumn.setEditable(false);
        invPcFsclDateColumn.setModel("STB.FSCL_DATE");

        invPcProdClsIdColumn = new Column();
        invPcProdClsIdColumn.setVisible(0);
        invPcProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

        invPcProdClsCodeColumn = new Column();
        invPcProdClsCodeColumn.setCustomEditable(true);
        // The product class code resolves the hidden PROD_CLS_ID and BRAND_ID, and the brand name
        // then follows through the brand pick list.
        invPcProdClsCodeColumn.addColumnChangeListener(
                new InvPcDataSetProdClsCodeColumnChangeListener());
        invPcProdClsCodeColumn.addColumnCustomEditListener(
                new InvPcDataSetProdClsCodeColumnCustomEditListener());
        invPcProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

        invPcProdNameColumn = new Column();
        invPcProdNameColumn.setModel("PROD_CLS.PROD_NAME");
        invPcProdNameColumn.setEditable(false);

        invPcProdClsBrandIdColumn = new Column();
        invPcProdClsBrandIdColumn.setVisible(0);
        invPcProdClsBrandIdColumn.setModel("PROD_CLS.BRAND_ID");

        invPcBrandNameColumn = new Column();
        invPcBrandNameColumn.setPickList(new PickListDescriptor(brandDataSet, new String[]
                {"BRAND_ID"}, new String[]
                {"BRAND_NAME"}, new String[]
                {"BRAND_ID"}, "BRAND_NAME", true));
        invPcBrandNameColumn.setModel("BRAND.BRAND_NAME");
        invPcBrandNameColumn.setEditable(false);

        invPcUnitPriceColumn = new Column();
        invPcUnitPriceColumn.setEditable(false);
        invPcUnitPriceColumn.setModel("INV_PC.UNIT_PRICE");

        invPcDiscRateColumn = new Column();
        invPcDiscRateColumn.setModel("INV_PC.DISC_RATE");
        invPcDiscRateColumn.setEditable(false);

        invPcFnlPriceColumn = new Column();
        invPcFnlPriceColumn.setEditable(false);
        invPcFnlPriceColumn.setModel("INV_PC.FNL_PRICE");

        invPcSellValColumn = new Column();
        invPcSellValColumn.setEditable(false);
        invPcSellValColumn.setModel("INV_PC.SELL_VAL");

        invPcInvValColumn = new Column();
        invPcInvValColumn.setEditable(false);
        invPcInvValColumn.setModel("INV_PC.INV_VAL");

        invPcQtyColumn = new Column();
        invPcQtyColumn.setHeaderForeground(SystemColor.activeCaption);
        // Quantity is the only required entry for amounts on a product row. Price, discount,
        // values and tax are all read-only and are derived when it changes.
        invPcQtyColumn.addColumnChangeListener(new InvPcDataSetQtyColumnChangeListener());
        invPcQtyColumn.setModel("INV_PC.QTY");

        invPcBillValColumn = new Column();
        invPcBillValColumn.setEditable(false);
        invPcBillValColumn.setModel("INV_PC.BILL_VAL");

        invPcAdjValColumn = new Column();
        invPcAdjValColumn.addColumnChangeListener(new InvPcDataSetAdjValColumnChangeListener());
        invPcAdjValColumn.setModel("INV_PC.ADJ_VAL");

        invPcTaxColumn = new Column();
        invPcTaxColumn.setEditable(false);
        invPcTaxColumn.setModel("INV_PC.TAX");

        invPcRemarksColumn = new Column();
        invPcRemarksColumn.setModel("INV_PC.REMARKS");

        Column invPcTtlQtyColumn = new Column();
        invPcTtlQtyColumn.setModel("INV_PC.QTY");
        invPcTtlQtyColumn.setColumnName("TTL_QTY_SUM");
        invPcTtlQtyColumn.setAgg(new AggDescriptor(null, "QTY",
                new SumAggOperator()));
        invPcTtlQtyColumn.setCalcType(2);

        Column invPcTtlInvValColumn = new Column();
        invPcTtlInvValColumn.setModel("INV_PC.INV_VAL");
        invPcTtlInvValColumn.setColumnName("TTL_INV_VAL_SUM");
        invPcTtlInvValColumn.setAgg(new AggDescriptor(null, "INV_VAL",
                new SumAggOperator()));
        invPcTtlInvValColumn.setCalcType(2);

        Column invPcTtlAdjValColumn = new Column();
        invPcTtlAdjValColumn.setModel("INV_PC.ADJ_VAL");
        invPcTtlAdjValColumn.setColumnName("TTL_ADJ_VAL_SUM");
        invPcTtlAdjValColumn.setAgg(new AggDescriptor(null, "ADJ_VAL",
                new SumAggOperator()));
        invPcTtlAdjValColumn.setCalcType(2);

        Column invPcTtlTaxColumn = new Column();
        invPcTtlTaxColumn.setModel("INV_PC.TAX");
        invPcTtlTaxColumn.setColumnName("TTL_TAX_SUM");
        invPcTtlTaxColumn.setAgg(new AggDescriptor(null, "TAX",
                new SumAggOperator()));
        invPcTtlTaxColumn.setCalcType(2);

        invPcDataSet.setColumns(new Column[]
                {invPcStbNumColumn, invPcDrTypeColumn, invPcDrTypeDescColumn, invPcFsclDateColumn,
                        invPcProdClsIdColumn,
                        invPcProdClsCodeColumn, invPcProdNameColumn, invPcProdClsBrandIdColumn,
                        invPcBrandNameColumn,
                        invPcUnitPriceColumn, invPcDiscRateColumn, invPcFnlPriceColumn,
                        invPcQtyColumn, invPcSellValColumn, invPcInvValColumn, invPcBillValColumn,
                        invPcAdjValColumn, invPcTaxColumn, invPcStbUnitIdColumn,
                        invPcStbUnitNumColumn, invPcRemarksColumn, invPcTtlQtyColumn,
                        invPcTtlInvValColumn, invPcTtlAdjValColumn, invPcTtlTaxColumn});
        invPcDataSet.open();

        // ----- GUI -----
        GridBagLayout mpgbl = new GridBagLayout();

        // Column widths of 5 are fixed gaps. The 0 entries take their width from the components,
        // giving repeated label, field and gap triples across the grid.
        mpgbl.columnWidths = new int[]
                {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        mpgbl.rowHeights = new int[]
                {0, 5, 0, 5, 0, 5, 0, 5};
        masterPanel.setLayout(mpgbl);
        setTitle(DataModel.getDefault().getCaption("INV"));
        formPane.setResizeWeight(0.0);
        // Pane sizes are multiples of the row height, so they scale with the font. For example, an
        // 18-pixel row gives a list pane of 180 by 180.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
                listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight()
                * 30, detailTable.getRowHeight() * 12));

        fieldLabel1 = new JLabel();
        // In these constraints, anchor 17 is WEST, so labels sit on the left. Anchor 10 is CENTER,
        // fill 2 is HORIZONTAL and fill 0 is NONE.
        masterPanel.add(fieldLabel1,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0,
                        0, 0), 0, 0));
        fieldLabel1.setText(DataModel.getDefault().getLabel("INV.INV_NUM"));

        fieldText1 = new JdbTextField();
        fieldText1.setEditable(false);
        fieldText1.setDataSet(masterDataSet);
        fieldText1.setColumnName("INV_NUM");
        fieldText1.setColumns(10);
        masterPanel.add(fieldText1, new GridBagConstraints(2, 0, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        masterPanel.add(docDateLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0,
                        0, 0), 0, 0));
        docDateLabel.setText(DataModel.getDefault().getLabel("INV.DOC_DATE"));

        docDateField = new JdbTextField();
        docDateField.setEditable(false);
        docDateField.setColumns(10);
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel3 = new JLabel();
        masterPanel.add(fieldLabel3,
                new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0,
                        0, 0), 0, 0));
        fieldLabel3.setText(DataModel.getDefault().getLabel("INV.FSCL_DATE"));

        datePicker = new JdbDatePicker();
        ((JTextField) datePicker.getTextEditor()).setColumns(8);
        datePicker.setDataSet(masterDataSet);
        datePicker.setColumnName("FSCL_DATE");
        masterPanel.add(datePicker, new GridBagConstraints(8, 0, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel4 = new JLabel();
        fieldLabel4.setText(DataModel.getDefault().getLabel("INV.INV_TYPE"));
        masterPanel.add(fieldLabel4, new GridBagConstraints(1, 2, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        comboBox1 = new JdbComboBox();
        // A one-character prototype keeps the combo box from sizing itself to its longest
        // description, so the grid cell controls its width.
        comboBox1.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 1));
        comboBox1.setDataSet(masterDataSet);
        comboBox1.setColumnName("INV_TYPE_DESC");
        masterPanel.add(comboBox1, new GridBagConstraints(2, 2, 1, 1, 0.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel5 = new JLabel();
        fieldLabel5.setForeground(SystemColor.activeCaption);
        fieldLabel5.setText(DataModel.getDefault().getLabel("INV.INV_RCVR_TYPE"));
        masterPanel.add(fieldLabel5, new GridBagConstraints(4, 2, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        comboBox2 = new JdbComboBox();
        comboBox2.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 1));
        comboBox2.setDataSet(masterDataSet);
        comboBox2.setColumnName("INV_RCVR_TYPE_DESC");
        masterPanel.add(comboBox2, new GridBagConstraints(5, 2, 1, 1, 0.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel9 = new JLabel();
        fieldLabel9.setForeground(SystemColor.activeCaption);
        fieldLabel9.setText(DataModel.getDefault().getLabel("INV.INV_DTL_TYPE"));
        masterPanel.add(fieldLabel9, new GridBagConstraints(7, 2, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        comboBox3 = new JdbComboBox();
        comboBox3.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 1));
        comboBox3.setDataSet(masterDataSet);
        comboBox3.setColumnName("INV_DTL_TYPE_DESC");
        masterPanel.add(comboBox3, new GridBagConstraints(8, 2, 1, 1, 0.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel6 = new JLabel();
        fieldLabel6.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NUM"));
        masterPanel.add(fieldLabel6, new GridBagConstraints(1, 4, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        vendeePanel = new JPanel();
        vendeePanel.setLayout(new BorderLayout());
        // This constraint uses fill 1 (BOTH), unlike the shop panel below it, which uses fill 2.
        masterPanel.add(vendeePanel, new GridBagConstraints(2, 4, 1, 1, 1.0,
                0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

        vendeeNumField = new JdbTextField();
        vendeeNumField.setDataSet(masterDataSet);
        vendeeNumField.setColumnName("VENDEE_NUM");
        vendeePanel.add(vendeeNumField, BorderLayout.CENTER);

        fieldButton1 = new JdbButton();
        fieldButton1.setDataSet(masterDataSet);
        fieldButton1.setColumnName("VENDEE_NUM");
        fieldButton1.setMargin(new Insets(0, 0, 0, 0));
        fieldButton1.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        vendeePanel.add(fieldButton1, BorderLayout.EAST);

        fieldLabel7 = new JLabel();
        fieldLabel7.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NAME"));
        masterPanel.add(fieldLabel7, new GridBagConstraints(4, 4, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        fieldText4 = new JdbTextField();
        fieldText4.setEditable(false);
        fieldText4.setDataSet(masterDataSet);
        fieldText4.setColumnName("VENDEE_NAME");
        masterPanel.add(fieldText4, new GridBagConstraints(5, 4, 4, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel8 = new JLabel();
        fieldLabel8.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        masterPanel.add(fieldLabel8, new GridBagConstraints(1, 6, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        shopPanel = new JPanel();
        shopPanel.setLayout(new BorderLayout());
        masterPanel.add(shopPanel, new GridBagConstraints(2, 6, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        shopNumField = new JdbTextField();
        shopNumField.setDataSet(masterDataSet);
        shopNumField.setColumnName("SHOP_NUM");
        shopPanel.add(shopNumField);

        fieldButton2 = new JdbButton();
        fieldButton2.setDataSet(masterDataSet);
        fieldButton2.setColumnName("SHOP_NUM");
        fieldButton2.setMargin(new Insets(0, 0, 0, 0));
        fieldButton2.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        shopPanel.add(fieldButton2, BorderLayout.EAST);

        fieldLabel10 = new JLabel();
        fieldLabel10.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        masterPanel.add(fieldLabel10, new GridBagConstraints(4, 6, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        fieldText6 = new JdbTextField();
        fieldText6.setEditable(false);
        fieldText6.setDataSet(masterDataSet);
        fieldText6.setColumnName("SHOP_NAME");
        masterPanel.add(fieldText6, new GridBagConstraints(5, 6, 4, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        invPcPanel = new JPanel();
        invPcPanel.setLayout(new BorderLayout());
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().
                getCaption("INFO_OF"),
                DataModel.getDefault().getCaption("INV_PC")),
                null, invPcPanel, null);

        invPcToolBar = new JToolBar();
        invPcPanel.add(invPcToolBar, BorderLayout.NORTH);

        invPcNewButton = new JButton();
        invPcNewButton.setAction(invPcNewAction);
        // Clearing the text after setAction leaves only the action's icon on the toolbar button,
        // while the menu items keep their captions.
        invPcNewButton.setText("");
        invPcToolBar.add(invPcNewButton);


        invPcBatchButton = new JButton();
        invPcBatchButton.setAction(invPcBatchAction);
        invPcBatchButton.setText("");
        invPcToolBar.add(invPcBatchButton);

        invPcDeleteButton = new JButton();
        invPcDeleteButton.setAction(invPcDeleteAction);
        invPcDeleteButton.setText("");
        invPcToolBar.add(invPcDeleteButton);

        invPcClearButton = new JButton();
        invPcClearButton.setAction(invPcClearAction);
        invPcClearButton.setText("");
        invPcToolBar.add(invPcClearButton);

        invPcScrollPane = new TableScrollPane();
        invPcPanel.add(invPcScrollPane);

        invPcTable = new JdbTable();
        invPcTable.setName("invPcTable");
        invPcTable.setDataSet(invPcDataSet);
        invPcScrollPane.setViewportView(invPcTable);

        invPcScrollPane.setPreferredSize(new Dimension(invPcTable.getRowHeight()
                * 30, invPcTable.getRowHeight() * 10));
        fieldsPanelE = new JPanel();
        fieldsPanelE.setLayout(new BorderLayout());
        invPcPanel.add(fieldsPanelE, BorderLayout.SOUTH);

        fieldsPanelF = new JPanel();

        GridBagLayout gblPerd4 = new GridBagLayout();

        gblPerd4.rowHeights = new int[]
                {5, 0, 5};
        gblPerd4.columnWidths = new int[]
                {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        fieldsPanelF.setLayout(gblPerd4);

        fieldLabel35 = new JLabel();
        fieldsPanelF.add(fieldLabel35, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        fieldLabel35.setText(DataModel.getDefault().getLabel("INV.TTL_QTY"));

        dbLabel10 = new JdbLabel();
        dbLabel10.setDataSet(invPcDataSet);
        dbLabel10.setColumnName("TTL_QTY_SUM");
        fieldsPanelF.add(dbLabel10, new GridBagConstraints(2, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        // The "0" is only a starting display. Once the bound data set has rows, the label shows
        // the aggregate column instead.
        dbLabel10.setText("0");

        fieldLabel36 = new JLabel();
        fieldsPanelF.add(fieldLabel36, new GridBagConstraints(4, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        fieldLabel36.setText(DataModel.getDefault().getLabel("INV.TTL_INV_VAL"));

        dbLabel11 = new JdbLabel();
        dbLabel11.setDataSet(invPcDataSet);
        dbLabel11.setColumnName("TTL_INV_VAL_SUM");
        fieldsPanelF.add(dbLabel11, new GridBagConstraints(5, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        dbLabel11.setText("0");

        fieldLabel37 = new JLabel();
        fieldsPanelF.add(fieldLabel37, new GridBagConstraints(7, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        fieldLabel37.setText(DataModel.getDefault().getLabel("INV.TTL_ADJ_VAL"));

        dbLabel12 = new JdbLabel();
        dbLabel12.setDataSet(invPcDataSet);
        dbLabel12.setColumnName("TTL_ADJ_VAL_SUM");
        fieldsPanelF.add(dbLabel12, new GridBagConstraints(8, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        dbLabel12.setText("0");

        fieldLabel38 = new JLabel();
        fieldsPanelF.add(fieldLabel38, new GridBagConstraints(10, 1, 1, 1,
                0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        fieldLabel38.setText(DataModel.getDefault().getLabel("INV.TTL_TAX"));

        dbLabel13 = new JdbLabel();
        dbLabel13.setDataSet(invPcDataSet);
        dbLabel13.setColumnName("TTL_TAX_SUM");
        fieldsPanelF.add(dbLabel13, new GridBagConstraints(11, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        dbLabel13.setText("0");

        fieldsPanelE.add(fieldsPanelF, BorderLayout.WEST);

        fieldsPanelG = new JPanel();
        final GridBagLayout perdFieldsPanelGLayout = new GridBagLayout();

        perdFieldsPanelGLayout.rowHeights = new int[]
                {5, 0, 5};
        perdFieldsPanelGLayout.columnWidths = new int[]
                {5, 0, 0, 5};
        fieldsPanelG.setLayout(perdFieldsPanelGLayout);
        fieldsPanelE.add(fieldsPanelG, BorderLayout.EAST);

        fieldLabel39 = new JLabel();
        fieldLabel39.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        fieldsPanelG.add(fieldLabel39, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel40 = new JLabel();
        // This row-count label is not bound to a data set, so the count has to be set from code
        // elsewhere.
        fieldLabel40.setText("0");
        fieldsPanelG.add(fieldLabel40, new GridBagConstraints(2, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        ddtPanel = new JPanel();
        ddtPanel.setLayout(new BorderLayout());
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().
                getCaption("INFO_OF"),
                DataModel.getDefault().getCaption("INV_DDT")),
                null, ddtPanel, null);

        ddtToolBar = new JToolBar();
        ddtPanel.add(ddtToolBar, BorderLayout.NORTH);

        ddtNewButton = new JButton();
        ddtNewButton.setAction(ddtNewAction);
        ddtNewButton.setText("");
        ddtToolBar.add(ddtNewButton);

        ddtDeleteButton = new JButton();
        ddtDeleteButton.setAction(ddtDeleteAction);
        ddtDeleteButton.setText("");
        ddtToolBar.add(ddtDeleteButton);

        ddtClearButton = new JButton();
        ddtClearButton.setAction(ddtClearAction);
        ddtClearButton.setText("");
        ddtToolBar.add(ddtClearButton);

        ddtTableScrollPane = new TableScrollPane();
        ddtPanel.add(ddtTableScrollPane);

        ddtTable = new JdbTable();
        ddtTable.setName("ddtTable");
        ddtTable.setDataSet(ddtDataSet);
        ddtTableScrollPane.setViewportView(ddtTable);

        ddtTableScrollPane.setPreferredSize(new Dimension(ddtTable.getRowHeight()
                * 30, ddtTable.getRowHeight() * 10));
        ddtFooterPanel = new JPanel();
        ddtFooterPanel.setLayout(new BorderLayout());
        ddtPanel.add(ddtFooterPanel, BorderLayout.SOUTH);

        ddtTotalsPanel = new JPanel();

        GridBagLayout ddtTotalsPanelLayout = new GridBagLayout();

        ddtTotalsPanelLayout.rowHeights = new int[]
                {5, 0, 5};
        ddtTotalsPanelLayout.columnWidths = new int[]
                {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        ddtTotalsPanel.setLayout(ddtTotalsPanelLayout);

        ddtTtlDdtValLabel = new JLabel();
        ddtTotalsPanel.add(ddtTtlDdtValLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        ddtTtlDdtValLabel.setText(DataModel.getDefault().getLabel("INV.TTL_DDT_VAL"));

        dbLabel4 = new JdbLabel();
        dbLabel4.setDataSet(ddtDataSet);
        dbLabel4.setColumnName("TTL_DDT_VAL_SUM");
        ddtTotalsPanel.add(dbLabel4, new GridBagConstraints(2, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        dbLabel4.setText("0");

        ddtTtlAdjValLabel = new JLabel();
        ddtTotalsPanel.add(ddtTtlAdjValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        ddtTtlAdjValLabel.setText(DataModel.getDefault().getLabel("INV.TTL_ADJ_VAL"));

        dbLabel5 = new JdbLabel();
        dbLabel5.setDataSet(ddtDataSet);
        dbLabel5.setColumnName("TTL_ADJ_VAL_SUM");
        ddtTotalsPanel.add(dbLabel5, new GridBagConstraints(5, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        dbLabel5.setText("0");

        ddtTtlTaxLabel = new JLabel();
        ddtTotalsPanel.add(ddtTtlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        ddtTtlTaxLabel.setText(DataModel.getDefault().getLabel("INV.TTL_TAX"));

        dbLabel6 = new JdbLabel();
        dbLabel6.setDataSet(ddtDataSet);
        dbLabel6.setColumnName("TTL_TAX_SUM");
        ddtTotalsPanel.add(dbLabel6, new GridBagConstraints(8, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        dbLabel6.setText("0");

        ddtFooterPanel.add(ddtTotalsPanel, BorderLayout.WEST);


        GridBagLayout ddtRightPanelLayout = new GridBagLayout();

        ddtRightPanelLayout.rowHeights = new int[]
                {5, 0, 5};
        ddtRightPanelLayout.columnWidths = new int[]
                {5, 0, 0, 5};
        buttonPanel = new JPanel();
        buttonPanel.setLayout(ddtRightPanelLayout);

        ddtFooterPanel.add(buttonPanel, BorderLayout.EAST);

        ddtRowCountLabel = new JLabel();
        ddtRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        buttonPanel.add(ddtRowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        ddtRowCountValueLabel = new JLabel();
        ddtRowCountValueLabel.setText("0");
        buttonPanel.add(ddtRowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        perdPanel = new JPanel();
        perdPanel.setLayout(new BorderLayout());
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().
                getCaption("INFO_OF"),
                DataModel.getDefault().getCaption("INV_PERD")),
                null, perdPanel, null);

        perdToolBar = new JToolBar();
        perdPanel.add(perdToolBar, BorderLayout.NORTH);

        detailBatchButton = new JButton();
        // The button named detailBatchButton runs perdNewAction, which adds a period row.
        detailBatchButton.setAction(perdNewAction);
        detailBatchButton.setText("");
        perdToolBar.add(detailBatchButton);

        perdDeleteButton = new JButton();
        perdDeleteButton.setAction(perdDeleteAction);
        perdDeleteButton.setText("");
        perdToolBar.add(perdDeleteButton);

        perdClearButton = new JButton();
        perdClearButton.setAction(perdClearAction);
        perdClearButton.setText("");
        perdToolBar.add(perdClearButton);

        perdScrollPane = new TableScrollPane();
        perdPanel.add(perdScrollPane);

        perdTable = new JdbTable();
        perdTable.setName("perdTable");
        perdTable.setDataSet(perdDataSet);
        perdScrollPane.setViewportView(perdTable);

        perdScrollPane.setPreferredSize(new Dimension(perdTable.getRowHeight()
                * 30, perdTable.getRowHeight() * 10));
        fieldsPanelD = new JPanel();
        fieldsPanelD.setLayout(new BorderLayout());
        perdPanel.add(fieldsPanelD, BorderLayout.SOUTH);

        fieldsPanelB = new JPanel();

        GridBagLayout gblPerd2 = new GridBagLayout();

        gblPerd2.rowHeights = new int[]
                {5, 0, 5};
        gblPerd2.columnWidths = new int[]
                {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        fieldsPanelB.setLayout(gblPerd2);

        fieldLabel30 = new JLabel();
        fieldsPanelB.add(fieldLabel30, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        fieldLabel30.setText(DataModel.getDefault().getLabel("INV.TTL_INV_VAL"));

        dbLabel7 = new JdbLabel();
        dbLabel7.setDataSet(perdDataSet);
        dbLabel7.setColumnName("TTL_INV_VAL_SUM");
        fieldsPanelB.add(dbLabel7, new GridBagConstraints(2, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        dbLabel7.setText("0");

        fieldLabel31 = new JLabel();
        fieldsPanelB.add(fieldLabel31, new GridBagConstraints(4, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        fieldLabel31.setText(DataModel.getDefault().getLabel("INV.TTL_ADJ_VAL"));

        dbLabel8 = new JdbLabel();
        dbLabel8.setDataSet(perdDataSet);
        dbLabel8.setColumnName("TTL_ADJ_VAL_SUM");
        fieldsPanelB.add(dbLabel8, new GridBagConstraints(5, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        dbLabel8.setText("0");

        fieldLabel32 = new JLabel();
        fieldsPanelB.add(fieldLabel32, new GridBagConstraints(7, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        fieldLabel32.setText(DataModel.getDefault().getLabel("INV.TTL_TAX"));

        dbLabel9 = new JdbLabel();
        dbLabel9.setDataSet(perdDataSet);
        dbLabel9.setColumnName("TTL_TAX_SUM");
        fieldsPanelB.add(dbLabel9, new GridBagConstraints(8, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        dbLabel9.setText("0");

        fieldsPanelD.add(fieldsPanelB, BorderLayout.WEST);

        fieldsPanelC = new JPanel();
        final GridBagLayout perdFieldsPanelCLayout = new GridBagLayout();

        perdFieldsPanelCLayout.rowHeights = new int[]
                {5, 0, 5};
        perdFieldsPanelCLayout.columnWidths = new int[]
                {5, 0, 0, 5};
        fieldsPanelC.setLayout(perdFieldsPanelCLayout);
        fieldsPanelD.add(fieldsPanelC, BorderLayout.EAST);

        fieldLabel33 = new JLabel();
        fieldLabel33.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        fieldsPanelC.add(fieldLabel33, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel34 = new JLabel();
        fieldLabel34.setText("0");
        fieldsPanelC.add(fieldLabel34, new GridBagConstraints(2, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        GridBagLayout gridBagBar = new GridBagLayout();
        gridBagBar.rowHeights = new int[]
                {5, 0, 5};
        // Nine fixed 5-pixel columns space the totals bar, and the boxPanel at column 10 with
        // weight 1.0 takes up the spare width so the totals stay packed on the left.
        gridBagBar.columnWidths = new int[]
                {5, 5, 5, 5, 5, 5, 5, 5, 5};
        detailSummaryExtendedPanel.setLayout(gridBagBar);

        detailTtlInvValLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlInvValLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0,
                        0, 0), 0, 0));
        detailTtlInvValLabel.setText(DataModel.getDefault().getLabel("INV.TTL_INV_VAL"));

        dbLabel1 = new JdbLabel();
        dbLabel1.setDataSet(detailDataSet);
        dbLabel1.setColumnName("TTL_INV_VAL_SUM");
        detailSummaryExtendedPanel.add(dbLabel1,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0,
                        0, 0), 0, 0));
        dbLabel1.setText("0");

        detailTtlAdjValLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlAdjValLabel,
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0,
                        0, 0), 0, 0));
        detailTtlAdjValLabel.setText(DataModel.getDefault().getLabel("INV.TTL_ADJ_VAL"));

        dbLabel2 = new JdbLabel();
        dbLabel2.setDataSet(detailDataSet);
        dbLabel2.setColumnName("TTL_ADJ_VAL_SUM");
        detailSummaryExtendedPanel.add(dbLabel2,
                new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0,
                        0, 0), 0, 0));
        dbLabel2.setText("0");

        detailTtlTaxLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlTaxLabel,
                new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0,
                        0, 0), 0, 0));
        detailTtlTaxLabel.setText(DataModel.getDefault().getLabel("INV.TTL_TAX"));

        dbLabel3 = new JdbLabel();
        dbLabel3.setDataSet(detailDataSet);
        dbLabel3.setColumnName("TTL_TAX_SUM");
        detailSummaryExtendedPanel.add(dbLabel3,
                new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0,
                        0, 0), 0, 0));
        dbLabel3.setText("0");

        JPanel boxPanel = new JPanel();

        detailSummaryExtendedPanel.add(boxPanel, new GridBagConstraints(10, 1, 1, 1, 1.0, 0.0, 10,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        basicInfoPanel = new JPanel();

        GridBagLayout gblPerd1 = new GridBagLayout();

        gblPerd1.rowHeights = new int[]
                {5, 0, 5, 0, 5, 0, 5, 0, 5};
        gblPerd1.columnWidths = new int[]
                {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        basicInfoPanel.setLayout(gblPerd1);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
                null, basicInfoPanel, null);

        fieldLabel17 = new JLabel();
        fieldLabel17.setText(DataModel.getDefault().getLabel("INV.TTL_TAX"));
        // The basic information controls are added out of reading order, but their grid positions
        // alone set where they appear.
        basicInfoPanel.add(fieldLabel17, new GridBagConstraints(4, 5, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        fieldText13 = new JdbTextField();
        fieldText13.setEditable(false);
        fieldText13.setDataSet(masterDataSet);
        fieldText13.setColumnName("TTL_TAX");
        basicInfoPanel.add(fieldText13, new GridBagConstraints(5, 5, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel18 = new JLabel();
        fieldLabel18.setText(DataModel.getDefault().getLabel("INV.TTL_QTY"));
        basicInfoPanel.add(fieldLabel18, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        fieldText14 = new JdbTextField();
        fieldText14.setEditable(false);
        fieldText14.setDataSet(masterDataSet);
        fieldText14.setColumnName("TTL_QTY");
        basicInfoPanel.add(fieldText14, new GridBagConstraints(2, 1, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel11 = new JLabel();
        fieldLabel11.setText(DataModel.getDefault().getLabel("INV.TTL_SELL_VAL"));
        basicInfoPanel.add(fieldLabel11, new GridBagConstraints(4, 1, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        fieldText7 = new JdbTextField();
        fieldText7.setEditable(false);
        fieldText7.setDataSet(masterDataSet);
        fieldText7.setColumnName("TTL_SELL_VAL");
        basicInfoPanel.add(fieldText7, new GridBagConstraints(5, 1, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel13 = new JLabel();
        fieldLabel13.setText(DataModel.getDefault().getLabel("INV.TTL_INV_VAL"));
        basicInfoPanel.add(fieldLabel13, new GridBagConstraints(7, 1, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        fieldText9 = new JdbTextField();
        fieldText9.setEditable(false);
        fieldText9.setDataSet(masterDataSet);
        fieldText9.setColumnName("TTL_INV_VAL");
        fieldText9.setColumns(10);
        basicInfoPanel.add(fieldText9, new GridBagConstraints(8, 1, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel12 = new JLabel();
        fieldLabel12.setText(DataModel.getDefault().getLabel("INV.TTL_DDT_VAL"));
        basicInfoPanel.add(fieldLabel12, new GridBagConstraints(1, 3, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        fieldText8 = new JdbTextField();
        fieldText8.setEditable(false);
        fieldText8.setDataSet(masterDataSet);
        fieldText8.setColumnName("TTL_DDT_VAL");
        basicInfoPanel.add(fieldText8, new GridBagConstraints(2, 3, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel14 = new JLabel();
        fieldLabel14.setText(DataModel.getDefault().getLabel("INV.TTL_BILL_VAL"));
        basicInfoPanel.add(fieldLabel14, new GridBagConstraints(4, 3, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        fieldText10 = new JdbTextField();
        fieldText10.setEditable(false);
        fieldText10.setDataSet(masterDataSet);
        fieldText10.setColumnName("TTL_BILL_VAL");
        fieldText10.setColumns(10);
        basicInfoPanel.add(fieldText10, new GridBagConstraints(5, 3, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel15 = new JLabel();
        fieldLabel15.setText(DataModel.getDefault().getLabel("INV.TTL_ADJ_VAL"));
        basicInfoPanel.add(fieldLabel15, new GridBagConstraints(7, 3, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        fieldText11 = new JdbTextField();
        fieldText11.setEditable(false);
        fieldText11.setDataSet(masterDataSet);
        fieldText11.setColumnName("TTL_ADJ_VAL");
        fieldText11.setColumns(10);
        basicInfoPanel.add(fieldText11, new GridBagConstraints(8, 3, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel16 = new JLabel();
        fieldLabel16.setForeground(SystemColor.activeCaption);
        fieldLabel16.setText(DataModel.getDefault().getLabel("INV.TAX_RATE"));
        basicInfoPanel.add(fieldLabel16, new GridBagConstraints(1, 5, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        taxRateField = new JdbTextField();
        taxRateField.setDataSet(masterDataSet);
        taxRateField.setColumnName("TAX_RATE");
        basicInfoPanel.add(taxRateField, new GridBagConstraints(2, 5, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        exInvNumLabel = new JLabel();
        exInvNumLabel.setText(DataModel.getDefault().getLabel("INV.EX_INV_NUM"));
        basicInfoPanel.add(exInvNumLabel, new GridBagConstraints(7, 5, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        exInvNumField = new JdbTextField();
        exInvNumField.setDataSet(masterDataSet);
        exInvNumField.setColumnName("EX_INV_NUM");
        basicInfoPanel.add(exInvNumField, new GridBagConstraints(8, 5, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fieldLabel20 = new JLabel();
        fieldLabel20.setText(DataModel.getDefault().getLabel("INV.OP_TIME"));
        basicInfoPanel.add(fieldLabel20, new GridBagConstraints(1, 7, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        fieldText16 = new JdbTextField();
        fieldText16.setEditable(false);
        fieldText16.setDataSet(masterDataSet);
        fieldText16.setColumnName("OP_TIME");
        fieldText16.setColumns(10);
        basicInfoPanel.add(fieldText16, new GridBagConstraints(2, 7, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        chkTimeLabel = new JLabel();
        chkTimeLabel.setText(DataModel.getDefault().getLabel("INV.CHK_TIME"));
        basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 7, 1, 1, 0.0,
                0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        chkTimeField = new JdbTextField();
        chkTimeField.setEditable(false);
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setColumnName("CHK_TIME");
        chkTimeField.setColumns(10);
        basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 7, 1, 1, 1.0,
                0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        basicInfoSpacer = new JPanel();
        // The spacer in the last row has a vertical weight of 1.0, which pushes the fields to the
        // top of the tab.
        basicInfoPanel.add(basicInfoSpacer, new GridBagConstraints(1, 8, 1, 1, 0.0,
                1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        masterListPanel = new JPanel();
        masterListPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("INV.REMARKS"),
                null, masterListPanel, null);

        masterScrollPane = new JScrollPane();
        masterListPanel.add(masterScrollPane);

        remarkArea = new JdbTextArea();
        remarkArea.setDataSet(masterDataSet);
        remarkArea.setColumnName("REMARKS");
        masterScrollPane.setViewportView(remarkArea);

        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        // setAction replaces the menu text with the action's name, so the text set just above is
        // overwritten. The items below that call setText after setAction keep their own caption.
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);

        masterDeleteMenuItem = new JMenuItem();
        // This item is named masterDeleteMenuItem but runs the redo action. The menu items below
        // likewise run actions that differ from their names.
        masterDeleteMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        masterDeleteMenuItem.setAction(redoAction);
        extOpMenu.add(masterDeleteMenuItem);

        extOpMenu.addSeparator();

        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);

        masterEditMenuItem = new JMenuItem();
        masterEditMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        masterEditMenuItem.setAction(uncheckAction);
        extOpMenu.add(masterEditMenuItem);

        extOpMenu.addSeparator();

        masterExtraMenuItem = new JMenuItem();
        masterExtraMenuItem.setAction(postAction);
        masterExtraMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
        extOpMenu.add(masterExtraMenuItem);

        extraMenuItem = new JMenuItem();
        extraMenuItem.setAction(unpostAction);
        // The reverse-posting caption is built by putting the posting caption into the
        // REVERSE_ACTION pattern.
        extraMenuItem.setText(
                MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                        DataModel.getDefault().getCaption("POST_ACCOUNT")));
        extOpMenu.add(extraMenuItem);

        extOpMenu.addSeparator();

        masterPrintMenuItem = new JMenuItem();
        masterPrintMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        masterPrintMenuItem.setAction(suspendAction);
        extOpMenu.add(masterPrintMenuItem);

        masterRefreshMenuItem = new JMenuItem();
        masterRefreshMenuItem.setAction(resumeAction);
        masterRefreshMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        extOpMenu.add(masterRefreshMenuItem);

        extOpMenu.addSeparator();

        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        extOpMenu.add(abolishMenuItem);

        auxPanel = new JPanel();
        formFooterPanel.add(auxPanel, BorderLayout.WEST);

        headerDbLabel = new JdbLabel();
        auxPanel.add(headerDbLabel);
        headerDbLabel.setDataSet(masterDataSet);
        headerDbLabel.setColumnName("PROGRESS_DESC");

        suspendedLabel = new JLabel();
        // The suspended and cancelled labels are always added here. Whether they are shown has to
        // be decided elsewhere from the record's flags.
        suspendedLabel.setForeground(SystemColor.RED);
        auxPanel.add(suspendedLabel);
        suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

        cancelledLabel = new JLabel();
        cancelledLabel.setForeground(SystemColor.RED);
        auxPanel.add(cancelledLabel);
        cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

        detailPanel = new JPanel();

        final GridBagLayout gridBagLayout = new GridBagLayout();

        gridBagLayout.rowHeights = new int[]
                {5, 0, 5};
        // The 5-pixel entries split the footer into separate groups for the operator, the checker
        // and the ACCK fields.
        gridBagLayout.columnWidths = new int[]
                {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
        detailPanel.setLayout(gridBagLayout);
        formFooterPanel.add(detailPanel, BorderLayout.EAST);

        oprLabel = new JLabel();
        detailPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

        detailDbLabel = new JdbLabel();
        detailDbLabel.setDataSet(masterDataSet);
        detailDbLabel.setColumnName("OPR_NUM");
        detailPanel.add(detailDbLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        detailDbLabel2 = new JdbLabel();
        detailPanel.add(detailDbLabel2, new GridBagConstraints(4, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        detailDbLabel2.setDataSet(masterDataSet);
        detailDbLabel2.setColumnName("OPR_NAME");

        chkrLabel = new JLabel();
        detailPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

        chkrNumLabel = new JdbLabel();
        chkrNumLabel.setDataSet(masterDataSet);
        chkrNumLabel.setColumnName("CHKR_NUM");
        detailPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        chkrNameLabel = new JdbLabel();
        chkrNameLabel.setDataSet(masterDataSet);
        chkrNameLabel.setColumnName("CHKR_NAME");
        detailPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        ackLabel = new JLabel();
        detailPanel.add(ackLabel, new GridBagConstraints(11, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        ackLabel.setText(DataModel.getDefault().getLabel("ACCK"));

        ackNumDbLabel = new JdbLabel();
        ackNumDbLabel.setDataSet(masterDataSet);
        ackNumDbLabel.setColumnName("ACCK_NUM");
        detailPanel.add(ackNumDbLabel, new GridBagConstraints(12, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        ackNameDbLabel = new JdbLabel();
        detailPanel.add(ackNameDbLabel, new GridBagConstraints(14, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        ackNameDbLabel.setDataSet(masterDataSet);
        ackNameDbLabel.setColumnName("ACCK_NAME");
    }

}
