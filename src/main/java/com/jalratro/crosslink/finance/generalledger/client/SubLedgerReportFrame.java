/*
 * Shows a read-only sub-ledger balance report: the user sets a fiscal year and period range, an
 * account number and an account item number, and the frame asks the server's SubLedgerReport
 * service for rows of opening, movement and closing debit and credit balances. The rows fill the
 * inherited list table, and the current row's six figures appear in a summary panel below it. The
 * base frame drives the work through the overridden hooks: prepareData fetches the account book
 * type and the fiscal periods, prepared sets the default range, checkPrivileges grants view only,
 * and listEntity runs the report. Two one-row datasets back the account and account item inputs;
 * their column listeners either open a picker or resolve a typed number on the server, passing the
 * picked record from customEdit to validate through selectedAccount or selectedAccountItem. abType
 * is set in prepareData and passed to every account picker and account lookup, so those depend on
 * prepareData having run.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.config.intf.Account;
import com.jalratro.crosslink.finance.config.intf.FiscalPeriod;
import com.jalratro.crosslink.finance.document.client.AccountItemFrame;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.finance.document.intf.AccountItem;
import com.jalratro.crosslink.finance.generalledger.intf.SubLedgerReport;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * 辅助账查账
 * 辅助账余额在客户端显示
 */
public class SubLedgerReportFrame extends SingleDataSetFrame {

	/**
	 * Built with no columns here; prepared loads the first record set returned by prepareData into
	 * it.
	 */
	private StorageDataSet readmeDataSet;

	/**
	 * One-row editing buffer behind acNumField; the listeners on its AC_NUM column fill AC_ID and
	 * AC_NAME in the same row.
	 */
	private StorageDataSet accountDataSet;

	/**
	 * One-row editing buffer behind acItemNumField; the listeners on its AC_ITEM_NUM column fill
	 * AC_ITEM_ID and AC_ITEM_NAME in the same row.
	 */
	private StorageDataSet acItemDataSet;

	private JLabel acNumLabel;

	private JdbTextField acNumField;

	private JLabel fromYearLabel;

	private JSpinner fromYearSpinner;

	private JLabel fromPeriodLabel;

	private JSpinner fromPeriodSpinner;

	private JLabel toYearLabel;

	private JSpinner toYearSpinner;

	private JLabel toPeriodLabel;

	private JSpinner toPeriodSpinner;

	private JPanel summaryPanel;

	private JdbTextField finalDbBalField;

	private JLabel finalDbBalLabel;

	private JdbTextField dbValField;

	private JLabel dbValLabel;

	private JLabel initCrBalLabel;

	private JdbTextField initCrBalField;

	private JLabel crValLabel;

	private JdbTextField crValField;

	private JLabel finalCrBalLabel;

	private JdbTextField finalCrBalField;

	private JLabel initDbBalLabel;

	private JdbTextField initDbBalField;

	private JPanel accountPanel;

	private JdbButton accountFindButton;

	/**
	 * Record chosen in the account picker, held only until the next validate of AC_NUM, which
	 * reuses it when its number still matches and then clears it.
	 */
	private Record selectedAccount = null;

	/**
	 * Record chosen in the account item picker, held only until the next validate of AC_ITEM_NUM,
	 * which reuses it when its number matches and then clears it.
	 */
	private Record selectedAccountItem = null;

	private JLabel acItemNumLabel;

	private JPanel acItemPanel;

	private JdbTextField acItemNumField;

	private JdbButton acItemFindButton;

	/**
	 * Account book type read from the readme record in prepareData; every account picker and
	 * Account.get lookup in this frame passes it.
	 */
	private String abType;

	/**
	 * Errors from building the components are printed and swallowed, so the frame is still
	 * constructed, perhaps with parts missing. Advanced filter mode is switched off and the
	 * condition panel hidden, leaving the spinners and number fields in filterModePanel as the
	 * inputs listEntity reads.
	 */
	public SubLedgerReportFrame() {
        try {
            this.initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        advancedFilterModeEnabled = false;
        this.filterConditionsPanel.setVisible(false);
        pack();
    }
    
	/**
	 * Builds the three datasets before any widget binds to them, then lays out the filter row and
	 * the summary panel, and finally hides the editing buttons.
	 */
	private void initComponents() throws Exception {
		//***** 构建账户数据集
        this.readmeDataSet = new StorageDataSet();
        // Only the AC_NUM column carries listeners: customEdit opens the account picker and
        // validate resolves the number into AC_ID and AC_NAME of this dataset.
        this.accountDataSet = new StorageDataSet();
        Column col_ACCOUNT_AC_ID = new Column();
        col_ACCOUNT_AC_ID.setModel("ACCOUNT.AC_ID");
        Column col_ACCOUNT_AC_NUM = new Column();
        col_ACCOUNT_AC_NUM.addColumnCustomEditListener(
                new AcDataSetAcNumColumnCustomEditListener());
        col_ACCOUNT_AC_NUM.addColumnChangeListener(
                new AcDataSetAcNumColumnChangeListener());
        col_ACCOUNT_AC_NUM.setModel("ACCOUNT.AC_NUM");
        Column col_ACCOUNT_AC_NAME = new Column();
        col_ACCOUNT_AC_NAME.setModel("ACCOUNT.AC_NAME");
        this.accountDataSet.setColumns(new Column[] {
                col_ACCOUNT_AC_ID,
                col_ACCOUNT_AC_NUM,
                col_ACCOUNT_AC_NAME});
        this.accountDataSet.open();
		 //***** 辅助核算项目数据集
        this.acItemDataSet = new StorageDataSet();
        Column col_AC_ITEM_AC_ITEM_ID = new Column();
        col_AC_ITEM_AC_ITEM_ID.setModel("AC_ITEM.AC_ITEM_ID");
        Column col_AC_ITEM_AC_ITEM_NUM = new Column();
        // Same pattern as the account dataset: customEdit picks an account item, validate fills
        // AC_ITEM_ID and AC_ITEM_NAME.
        col_AC_ITEM_AC_ITEM_NUM.addColumnCustomEditListener(
                new AcItemDataSetAcItemNumColumnCustomEditListener());
        col_AC_ITEM_AC_ITEM_NUM.addColumnChangeListener(
                new AcItemDataSetAcItemNumColumnChangeListener());
        col_AC_ITEM_AC_ITEM_NUM.setModel("AC_ITEM.AC_ITEM_NUM");
        Column col_AC_ITEM_AC_ITEM_NAME = new Column();
        col_AC_ITEM_AC_ITEM_NAME.setModel("AC_ITEM.AC_ITEM_NAME");
        this.acItemDataSet.setColumns(new Column[] {
                col_AC_ITEM_AC_ITEM_ID,
                col_AC_ITEM_AC_ITEM_NUM,
                col_AC_ITEM_AC_ITEM_NAME});
        this.acItemDataSet.open();

		 //***** SUB_LEDG_H
        Column col_SUB_LEDG_H_UNIT_ID = new Column();
        col_SUB_LEDG_H_UNIT_ID.setVisible(0);
        col_SUB_LEDG_H_UNIT_ID.setModel("SUB_LEDG_H.UNIT_ID");
        Column col_SUB_LEDG_H_AC_ID = new Column();
        col_SUB_LEDG_H_AC_ID.setVisible(0);
        col_SUB_LEDG_H_AC_ID.setModel("SUB_LEDG_H.AC_ID");
        Column col_ACCOUNT_AC_NUM2 = new Column();
        col_ACCOUNT_AC_NUM2.setModel("ACCOUNT.AC_NUM");
        Column col_ACCOUNT_AC_NAME2 = new Column();
        col_ACCOUNT_AC_NAME2.setModel("ACCOUNT.AC_NAME");
        Column col_AC_ITEM_AC_ITEM_ID2 = new Column();
        col_AC_ITEM_AC_ITEM_ID2.setModel("AC_ITEM.AC_ITEM_ID");
        col_AC_ITEM_AC_ITEM_ID2.setVisible(0);
        Column col_AC_ITEM_AC_ITEM_NUM2 = new Column();
        col_AC_ITEM_AC_ITEM_NUM2.setModel("AC_ITEM.AC_ITEM_NUM");
        Column col_AC_ITEM_AC_ITEM_NAME2 = new Column();
        col_AC_ITEM_AC_ITEM_NAME2.setModel("AC_ITEM.AC_ITEM_NAME");
        Column col_SUB_LEDG_H_INIT_DB_BAL = new Column();
        col_SUB_LEDG_H_INIT_DB_BAL.setModel("SUB_LEDG_H.INIT_DB_BAL");
        Column col_SUB_LEDG_H_INIT_CR_BAL = new Column();
        col_SUB_LEDG_H_INIT_CR_BAL.setModel("SUB_LEDG_H.INIT_CR_BAL");
        Column col_SUB_LEDG_H_DB_VAL = new Column();
        col_SUB_LEDG_H_DB_VAL.setModel("SUB_LEDG_H.DB_VAL");
        Column col_SUB_LEDG_H_CR_VAL = new Column();
        col_SUB_LEDG_H_CR_VAL.setModel("SUB_LEDG_H.CR_VAL");
        Column col_SUB_LEDG_H_FNL_DB_BAL = new Column();
        col_SUB_LEDG_H_FNL_DB_BAL.setModel("SUB_LEDG_H.FNL_DB_BAL");
        Column col_SUB_LEDG_H_FNL_CR_BAL = new Column();
        col_SUB_LEDG_H_FNL_CR_BAL.setModel("SUB_LEDG_H.FNL_CR_BAL");
        // The six balance columns are also bound by name to the summary fields below, so renaming
        // one here means changing the matching setColumnName call as well.
        this.dataSet.setColumns(new Column[] {
                col_SUB_LEDG_H_UNIT_ID,
                col_SUB_LEDG_H_AC_ID,
                col_ACCOUNT_AC_NUM2,
                col_ACCOUNT_AC_NAME2,
                col_AC_ITEM_AC_ITEM_ID2,
                col_AC_ITEM_AC_ITEM_NUM2,
                col_AC_ITEM_AC_ITEM_NAME2,
                col_SUB_LEDG_H_INIT_DB_BAL,
                col_SUB_LEDG_H_INIT_CR_BAL,
                col_SUB_LEDG_H_DB_VAL,
                col_SUB_LEDG_H_CR_VAL,
                col_SUB_LEDG_H_FNL_DB_BAL,
                col_SUB_LEDG_H_FNL_CR_BAL});
        this.dataSet.open();
        // The title is the REPORT_OF caption pattern with the AC_ITEM caption as its first
        // argument.
        this.setTitle(MessageFormat.format(
                DataModel.getDefault().getCaption("REPORT_OF"),
                    new Object[] {
                        DataModel.getDefault().getCaption("AC_ITEM")
                    }));
        // Sized in row-height units, 40 rows' height wide and 16 tall, so it scales with the
        // table's font; a row height of 20 gives 800 by 320 pixels.
        this.listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
                * 40, listTable.getRowHeight() * 16));

        GridBagLayout gridBagLayout4 = new GridBagLayout();
        // The width-5 entries at columns 0, 3, 6, 9, 12, 15 and 18 are gaps; each label and its
        // input take the two columns between them: from-year 1–2, from-period 4–5, to-year 7–8,
        // to-period 10–11, account 13–14, account item 16–17.
        gridBagLayout4.columnWidths = new int[] {
                5,
                0,
                0,
                5,
                0,
                0,
                5,
                0,
                0,
                5,
                0,
                0,
                5,
                0,
                0,
                5,
                0,
                0,
                5};
        // Row 0 holds the controls; row 1 is a 5-pixel bottom margin.
        gridBagLayout4.rowHeights = new int[] {
                0,
                5};
        this.filterModePanel.setLayout(gridBagLayout4);

        this.fromYearLabel = new JLabel();
        this.fromYearLabel.setForeground(SystemColor.activeCaption);
        this.filterModePanel.add(this.fromYearLabel, new GridBagConstraints(1, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // The FROM_VALUE label pattern is filled with the YEAR_VAL caption; the other range labels
        // use FROM_VALUE or TO_VALUE the same way.
        this.fromYearLabel.setText(MessageFormat.format(
        	DataModel.getDefault().getLabel("FROM_VALUE"), new Object[] {
    			DataModel.getDefault().getCaption("YEAR_VAL")}));

        this.fromYearSpinner = new JSpinner();
        // The year spinner has no lower or upper bound and steps by 1; 2000 is only the starting
        // value until prepared sets the current year.
        this.fromYearSpinner.setModel(new SpinnerNumberModel(new Integer(2000), null,
                null, new Integer(1)));
        this.filterModePanel.add(this.fromYearSpinner, new GridBagConstraints(2, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        this.fromPeriodLabel = new JLabel();
        this.fromPeriodLabel.setForeground(SystemColor.activeCaption);
        this.filterModePanel.add(this.fromPeriodLabel, new GridBagConstraints(4, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.fromPeriodLabel.setText(MessageFormat.format(
        	DataModel.getDefault().getLabel("FROM_VALUE"), new Object[] {
    			DataModel.getDefault().getCaption("FSCL_PERD.FSCL_PERD")}));

        this.fromPeriodSpinner = new JSpinner();
        // Period spinners are bounded to 1 through 12, so out-of-range periods cannot be entered.
        this.fromPeriodSpinner.setModel(new SpinnerNumberModel(1, 1, 12, 1));
        this.filterModePanel.add(this.fromPeriodSpinner, new GridBagConstraints(5, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        this.toYearLabel = new JLabel();
        this.toYearLabel.setForeground(SystemColor.activeCaption);
        this.filterModePanel.add(this.toYearLabel, new GridBagConstraints(7, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.toYearLabel.setText(MessageFormat.format(
        	DataModel.getDefault().getLabel("TO_VALUE"), new Object[] {
        	DataModel.getDefault().getCaption("YEAR_VAL")}));

        this.toYearSpinner = new JSpinner();
        this.toYearSpinner.setModel(new SpinnerNumberModel(new Integer(2000), null,
                null, new Integer(1)));
        this.filterModePanel.add(this.toYearSpinner, new GridBagConstraints(8, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        this.toPeriodLabel = new JLabel();
        this.toPeriodLabel.setForeground(SystemColor.activeCaption);
        this.filterModePanel.add(this.toPeriodLabel, new GridBagConstraints(10, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.toPeriodLabel.setText(MessageFormat.format(
        	DataModel.getDefault().getLabel("TO_VALUE"), new Object[] {
        	DataModel.getDefault().getCaption("FSCL_PERD.FSCL_PERD")}));

        this.toPeriodSpinner = new JSpinner();
        this.toPeriodSpinner.setModel(new SpinnerNumberModel(1, 1, 12, 1));
        this.filterModePanel.add(this.toPeriodSpinner, new GridBagConstraints(11, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        this.acNumLabel = new JLabel();
        this.filterModePanel.add(this.acNumLabel, new GridBagConstraints(13, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.acNumLabel.setText(DataModel.getDefault().getLabel("ACCOUNT.AC_NUM"));

        this.acItemNumLabel = new JLabel();
        this.filterModePanel.add(this.acItemNumLabel, new GridBagConstraints(16, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.acItemNumLabel.setText(DataModel.getDefault().getLabel("AC_ITEM.AC_ITEM_NUM"));

        this.acItemPanel = new JPanel();
        this.acItemPanel.setLayout(new BorderLayout());
        // Only the two number-field panels have weightx 1.0, so they share any spare width in the
        // row.
        this.filterModePanel.add(this.acItemPanel, new GridBagConstraints(17, 0, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        // Bound to AC_ITEM_NUM of acItemDataSet, so an edit posted to that column runs its
        // validate listener; listEntity reads the field's text directly rather than the dataset.
        this.acItemNumField = new JdbTextField();
        this.acItemNumField.setColumns(7);
        this.acItemNumField.setDataSet(this.acItemDataSet);
        this.acItemNumField.setColumnName("AC_ITEM_NUM");
        this.acItemPanel.add(this.acItemNumField);

        this.acItemFindButton = new JdbButton();
        // Bound to the same dataset column as the text field beside it.
        this.acItemFindButton.setDataSet(this.acItemDataSet);
        this.acItemFindButton.setColumnName("AC_ITEM_NUM");
        this.acItemFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.acItemFindButton.setIcon(new ImageIcon(
            this.getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        this.acItemPanel.add(this.acItemFindButton, BorderLayout.EAST);

        this.accountPanel = new JPanel();
        this.accountPanel.setLayout(new BorderLayout());
        this.filterModePanel.add(this.accountPanel, new GridBagConstraints(14, 0, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        // Its document is replaced in prepared, so the case and length of typed account numbers
        // follow the report's AC_NUM column.
        this.acNumField = new JdbTextField();
        this.acNumField.setColumns(5);
        this.acNumField.setDataSet(this.accountDataSet);
        this.acNumField.setColumnName("AC_NUM");
        this.accountPanel.add(this.acNumField);

        this.accountFindButton = new JdbButton();
        this.accountFindButton.setDataSet(this.accountDataSet);
        this.accountFindButton.setColumnName("AC_NUM");
        this.accountFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.accountFindButton.setIcon(new ImageIcon(
            this.getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        this.accountPanel.add(this.accountFindButton, BorderLayout.EAST);

        this.summaryPanel = new JPanel();
        GridBagLayout gridBagLayout3 = new GridBagLayout();
        // Rows 0 and 2 hold the debit line and the credit line; rows 1 and 3 are 5-pixel gaps.
        gridBagLayout3.rowHeights = new int[] {
                0,
                5,
                0,
                5};
        // Same gap pattern as the filter row, giving three label and field pairs at columns 1–2,
        // 4–5 and 7–8.
        gridBagLayout3.columnWidths = new int[] {
                5,
                0,
                0,
                5,
                0,
                0,
                5,
                0,
                0,
                5};
        this.summaryPanel.setLayout(gridBagLayout3);
        this.summaryPanel.setBorder(new TitledBorder(
                null, DataModel.getDefault().getCaption("SUMMARY_INFO"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
                null));
        this.footerPanel.add(this.summaryPanel, BorderLayout.NORTH);

        this.initDbBalLabel = new JLabel();
        this.initDbBalLabel.setText(DataModel.getDefault().getLabel(
                "SUB_LEDG_H.INIT_DB_BAL"));
        this.summaryPanel.add(this.initDbBalLabel, new GridBagConstraints(1, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // Non-editable and bound to the inherited dataSet, so it shows the value in whichever
        // report row is current; the other five summary fields work the same way.
        this.initDbBalField = new JdbTextField();
        this.initDbBalField.setEditable(false);
        this.initDbBalField.setColumns(10);
        this.initDbBalField.setDataSet(this.dataSet);
        this.initDbBalField.setColumnName("INIT_DB_BAL");
        this.summaryPanel.add(this.initDbBalField, new GridBagConstraints(2, 0, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        this.dbValLabel = new JLabel();
        this.dbValLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG_H.DB_VAL"));
        this.summaryPanel.add(this.dbValLabel, new GridBagConstraints(4, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.dbValField = new JdbTextField();
        this.dbValField.setEditable(false);
        this.dbValField.setColumns(10);
        this.dbValField.setDataSet(this.dataSet);
        this.dbValField.setColumnName("DB_VAL");
        this.summaryPanel.add(this.dbValField, new GridBagConstraints(5, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        this.finalDbBalLabel = new JLabel();
        this.finalDbBalLabel.setText(DataModel.getDefault().getLabel(
                "SUB_LEDG_H.FNL_DB_BAL"));
        this.summaryPanel.add(this.finalDbBalLabel, new GridBagConstraints(7, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.finalDbBalField = new JdbTextField();
        this.finalDbBalField.setEditable(false);
        this.finalDbBalField.setColumns(10);
        this.finalDbBalField.setDataSet(this.dataSet);
        this.finalDbBalField.setColumnName("FNL_DB_BAL");
        this.summaryPanel.add(this.finalDbBalField, new GridBagConstraints(8, 0, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        this.initCrBalLabel = new JLabel();
        this.initCrBalLabel.setText(DataModel.getDefault().getLabel(
                "SUB_LEDG_H.INIT_CR_BAL"));
        this.summaryPanel.add(this.initCrBalLabel, new GridBagConstraints(1, 2, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.initCrBalField = new JdbTextField();
        this.initCrBalField.setEditable(false);
        this.initCrBalField.setColumns(10);
        this.initCrBalField.setDataSet(this.dataSet);
        this.initCrBalField.setColumnName("INIT_CR_BAL");
        this.summaryPanel.add(this.initCrBalField, new GridBagConstraints(2, 2, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        this.crValLabel = new JLabel();
        this.crValLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG_H.CR_VAL"));
        this.summaryPanel.add(this.crValLabel, new GridBagConstraints(4, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.crValField = new JdbTextField();
        this.crValField.setEditable(false);
        this.crValField.setColumns(10);
        this.crValField.setDataSet(this.dataSet);
        this.crValField.setColumnName("CR_VAL");
        this.summaryPanel.add(this.crValField, new GridBagConstraints(5, 2, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        this.finalCrBalLabel = new JLabel();
        this.finalCrBalLabel.setText(DataModel.getDefault().getLabel(
                "SUB_LEDG_H.FNL_CR_BAL"));
        this.summaryPanel.add(this.finalCrBalLabel, new GridBagConstraints(7, 2, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.finalCrBalField = new JdbTextField();
        this.finalCrBalField.setEditable(false);
        this.finalCrBalField.setColumns(10);
        this.finalCrBalField.setDataSet(this.dataSet);
        this.finalCrBalField.setColumnName("FNL_CR_BAL");
        this.summaryPanel.add(this.finalCrBalField, new GridBagConstraints(8, 2, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        // The report is view-only, so the editing buttons are hidden, along with the toolbar
        // component right after the cancel button.
        this.newButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.deleteButton.setVisible(false);
        this.cancelButton.setVisible(false);
        this.mainToolBar.getComponentAtIndex(this.mainToolBar.getComponentIndex(
                this.cancelButton) + 1).setVisible(false);

    }
	
	/**
	 * @see com.jalratro.workbench.framebase.SingleDataSetFrame#prepareData()
	 */
	protected Object prepareData() throws Exception {
        // Makes two server calls and returns a one-element RecordSet array for prepared: first it
        // refreshes the account book readme to read abType, then it lists the fiscal periods. If
        // either call returns false, it throws with the server's error text.
        this.entityClass = SubLedgerReport.class;
        AccountBookReadme readme = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(AccountBookReadme.class);
        VariantHolder dataHolder = new VariantHolder();
        // The holder starts as a three-slot array with only slot 0 filled; refresh may replace
        // holder.value, and readmes is read from whatever it leaves there.
        RecordSet[] arrayOfRecorSet = new RecordSet[3];
        arrayOfRecorSet[0] = new TransientRecordSet();
        dataHolder.value = arrayOfRecorSet;
        VariantHolder errorHolder = new VariantHolder();
        if (!readme.refresh(dataHolder, errorHolder))
          throw new Exception((String)errorHolder.value);
        RecordSet[] readmes = (RecordSet[])dataHolder.value;
        // Only the first record of the first set is read; its AB_TYPE becomes abType for all later
        // account selections.
        this.abType = readmes[0].getRecord(0).getField("AB_TYPE").getString();

        RecordSet[] arrayOfRecordSet1 = new RecordSet[1];
        FiscalPeriod fiscalPeriod = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(FiscalPeriod.class);
        dataHolder.value = new TransientRecordSet();
        // Listed with a null condition; the resulting record set becomes the only element of the
        // returned array.
        if (!fiscalPeriod.list(null, dataHolder, errorHolder)) {
            throw new RemoteException((String)errorHolder.value);
        }
        arrayOfRecordSet1[0] = ((RecordSet)dataHolder.value);
		return arrayOfRecordSet1;
    }

	/**
	 * @see com.jalratro.workbench.framebase.SingleDataSetFrame#prepared(java.lang.Object)
	 */
	protected void prepared(Object data) {
	    // Defaults the range to period 1 of the current year through the current month's period;
	    // Calendar.MONTH is zero-based, so in May (4) the to-period becomes 5.
	    this.fromYearSpinner.setValue(new Integer(Calendar.getInstance().get(Calendar.YEAR)));
	    this.fromPeriodSpinner.setValue(new Integer(1));
	    this.toYearSpinner.setValue(new Integer(Calendar.getInstance().get(Calendar.YEAR)));
	    this.toPeriodSpinner.setValue(new Integer(Calendar.getInstance().get(Calendar.MONTH) + 1));
	    RecordSet[] recordSets = ((RecordSet[])data);
	    // recordSets[0] here is the fiscal period set that prepareData put in its returned array.
	    DataSetHelper.loadFromRecordSet(this.readmeDataSet, recordSets[0]);
	    // Gives acNumField a document that takes the character case and precision of the report
	    // dataset's AC_NUM column, so typed account numbers follow that column's case and length.
	    this.acNumField.setDocument(new DBPlainDocument(this.dataSet.getColumn("AC_NUM").getCharacterCase(), this.dataSet.getColumn("AC_NUM").getPrecision()));
	}

	/**
	 * 查询时，为选项提供选择Picker
	 * @see com.jalratro.workbench.framebase.SingleDataSetFrame#prepareConditions()
	 */
	protected void prepareConditions() {
	    // Only the AC_NUM condition gets a picker. It opens AccountFrame.select with abType and
	    // both flags true; more than one returned record gives a String array of their AC_NUM
	    // values, otherwise a single String from the first record.
	    ConditionItemsHelper.bindPicker(this.conditionItems, new String[]
	        {"AC_NUM"}, 
	    	new ConditionValuePickable() {
	            public boolean pick(ConditionItem conditionItem, 
                        VariantHolder<Object> valueHolder) {
	                Object value = null;
	                RecordSet selected = null;
	                // The name is checked first, so the account frame opens only for the AC_NUM
	                // item; a null result from select leaves value null.
	                if (conditionItem.name.equals("AC_NUM") && // Pick account number only
	                (selected = new AccountFrame().select(
	                    SubLedgerReportFrame.this, abType, true, true))!= null) {
		                // Picking accounts 1001 and 1002 gives {"1001", "1002"}; picking only 1001
		                // gives "1001".
		                if (selected.recordCount() > 1) {
		                    //Pick multiple account by multiple-choose
		                    value = new String[selected.recordCount()];
		                    for (int i = 0; i < selected.recordCount(); i++) {
		                        ((String[])value)[i] = selected.getRecord(i).getField("AC_NUM").getString();
		                    }
		                } else {
		                    value = selected.getRecord(0).getField("AC_NUM").getString();
		                }
	                }
	                // valueHolder is left unchanged when nothing was picked, and the return value
	                // tells the caller whether a value was set.
	                if (value!= null) {
	                    valueHolder.value = value;
	                }
	                if (value!= null) {
	                    return true;
	                } else {
	                    return false;
	                }
	            }
	        });
	}
	
	/**
	 * @see com.jalratro.workbench.framebase.SingleDataSetFrame#checkPrivileges()
	 */
	protected void checkPrivileges() throws Exception {
        // canView comes from the SUB_LEDGER_REPORT privilege check with Global.UNKNOWN_ID; insert,
        // modify and delete are always false, matching the hidden editing buttons.
        VariantHolder privilegesHolder = new VariantHolder();
        this.canView = SysUserPaHelper.validate(null, "SUB_LEDGER_REPORT", Global.UNKNOWN_ID,
        		privilegesHolder);
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }
	
	/**
	 * 读取辅助账数据
	 * @see com.jalratro.workbench.framebase.SingleDataSetFrame#listEntity(java.lang.Object)
	 */
	protected Object listEntity(Object condition) throws Exception {
        // The condition argument is not used; the parameters come from the filter row. Spinner
        // values go in as Integers and the two number fields as trimmed text, so a blank field
        // sends an empty string, not null.
        VariantHolder dataHolder = new VariantHolder();
        dataHolder.value = new TransientRecordSet();
        HashMap params = new HashMap();

        params.put("FROM_YEAR",this.fromYearSpinner.getValue());
        params.put("TO_YEAR",this.toYearSpinner.getValue());
        params.put("FROM_PERD",this.fromPeriodSpinner.getValue());
        params.put("TO_PERD",this.toPeriodSpinner.getValue());
        params.put("AC_ITEM_NUM",this.acItemNumField.getText().trim());
        params.put("AC_NUM",this.acNumField.getText().trim());
        VariantHolder errorHolder = new VariantHolder();
        // A new stub is made on each call; when report returns false, errorHolder's message
        // becomes the RemoteException text, otherwise the filled record set is returned.
        if (!(new RMIProxy(Consumer
                .getDefaultConsumer().getSession())).newStub(SubLedgerReport.class).report(params, dataHolder, errorHolder)) {
            throw new RemoteException((String)errorHolder.value);
        }
		return dataHolder.value;
    }

    /**
     * Opens the account picker with abType and both flags false, caches the first picked record in
     * selectedAccount so validate can skip a server lookup, and returns its AC_NUM as a string
     * Variant; returns null when the picker returns null.
     */
    private class AcDataSetAcNumColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selected = null;
            if ((selected = new AccountFrame().select(SubLedgerReportFrame.this,
                    abType, false, false)) != null) {
                selectedAccount = selected.getRecord(0);
                Variant variant = new Variant(Variant.STRING);
                variant.setString(selectedAccount.getField("AC_NUM").getString());
                return variant;
            }
            return null;
        }
    }

    private class AcDataSetAcNumColumnChangeListener extends ColumnChangeAdapter {

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) throws
                Exception {
            // An empty number clears AC_ID and AC_NAME. Otherwise it reuses selectedAccount when
            // its AC_NUM equals the new value, or else fetches the record with Account.get(abType,
            // acNum); a failed fetch throws the server's message out of validate. The record's
            // AC_ID and AC_NAME are then copied into the row.
            String acNum = newValue.getString();
            if (acNum.length() == 0) {
                dataSet.setAssignedNull("AC_ID");
                dataSet.setAssignedNull("AC_NAME");
            } else { //acNum.length() != 0

                // Picking 1002 caches 1002, so validate of "1002" skips the server; typing "1001"
                // instead does not match the cache and forces a lookup.
                if (selectedAccount == null || !selectedAccount
                    .getField("AC_NUM").getString().equals(acNum)) {
                    Account account = (new RMIProxy(
                        Consumer.
                        getDefaultConsumer().getSession())).newStub(Account.
                        class);
                    VariantHolder dataHolder = new VariantHolder();
                    VariantHolder errorHolder = new VariantHolder();
                    dataHolder.value = new TransientRecordSet();
                    if (!account.get(abType, acNum, dataHolder, errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }
                    selectedAccount = ((RecordSet) dataHolder.value).
                        getRecord(0);
                }
                dataSet.setBigDecimal("AC_ID", selectedAccount.getField("AC_ID").getNumber());
                dataSet.setString("AC_NAME", selectedAccount.getField("AC_NAME").getString());
                // Cleared after each use, so the next typed number is looked up again unless the
                // picker has just set a new record.
                selectedAccount = null;
            }
        }
    }

    /**
     * Account item counterpart of the account listeners, sharing selectedAccountItem with the
     * change listener below.
     */
    private class AcItemDataSetAcItemNumColumnCustomEditListener implements
    ColumnCustomEditListener {

        /**
         * Opens AccountItemFrame.select with a null second argument and false, caches the first
         * picked record, and returns its AC_ITEM_NUM as a string Variant; returns null when
         * nothing is picked.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selected = null;
            if ((selected = new AccountItemFrame().select(SubLedgerReportFrame.
                    this, null, false)) != null) {
                selectedAccountItem = selected.getRecord(0);
                Variant variant = new Variant(Variant.STRING);
                variant.setString(selectedAccountItem.getField("AC_ITEM_NUM").getString());
                return variant;
            }
            return null;
        }
    }
    
    private class AcItemDataSetAcItemNumColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
            // An empty number clears AC_ITEM_ID and AC_ITEM_NAME; otherwise the cached pick is
            // reused when its number matches, or the item is fetched from the server, and its id
            // and name are copied into the row.
            String acItemNum = newValue.getString();
            if (acItemNum.length() == 0) {
                dataSet.setAssignedNull("AC_ITEM_ID");
                dataSet.setAssignedNull("AC_ITEM_NAME");
            } else { //acItemNum.length() != 0

                if (selectedAccountItem == null || !selectedAccountItem.getField("AC_ITEM_NUM").getString().equals(acItemNum)) {
                    AccountItem accountItem = (new RMIProxy(
                        Consumer.
                        getDefaultConsumer().getSession())).newStub(AccountItem.
                        class);
                    VariantHolder dataHolder = new VariantHolder();
                    VariantHolder errorHolder = new VariantHolder();
                    dataHolder.value = new TransientRecordSet();
                    // The lookup key is a two-element array: the session's OWNER_ID environment
                    // value and the typed item number. A false result throws the server's message
                    // out of validate.
                    if (!accountItem.get(new Object[] {Consumer.getDefaultConsumer().getEnv("OWNER_ID"), acItemNum},
                            dataHolder, errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }
                    selectedAccountItem = ((RecordSet) dataHolder.value).getRecord(0);
                }
                dataSet.setBigDecimal("AC_ITEM_ID", selectedAccountItem.getField("AC_ITEM_ID").getNumber());
                dataSet.setString("AC_ITEM_NAME", selectedAccountItem.getField("AC_ITEM_NAME").getString());
                // Cleared after each use, so a later typed item number is looked up anew unless
                // the picker runs again first.
                selectedAccountItem = null;
            }
        }
    }

}
