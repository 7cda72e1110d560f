/*
 * Builds a read-only report window that lists general ledger balances per account for a range of
 * fiscal years and periods, optionally narrowed by an account number. The constructor lays out
 * year and period spinners, an account number field with a lookup button, and a summary panel of
 * read-only fields bound to the inherited dataSet. prepareData fetches the account book type and
 * the fiscal period list through RMI stubs, and prepared seeds the spinners from today's date and
 * loads the periods into summaryDataSet. listEntity sends the spinner and account values to the
 * remote report service and returns its record set, while both account pickers pass the account
 * book type stored by prepareData to AccountFrame.select.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.config.intf.FiscalPeriod;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.finance.generalledger.intf.GeneralLedgerReport;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * Inherits the list table, toolbar buttons, filter panels, privilege flags and dataSet from
 * SingleDataSetFrame and overrides its prepare, list, privilege and condition hooks.
 */
public class GeneralLedgerReportFrame extends SingleDataSetFrame {

	/**
	 * Filled from the fiscal period list in prepared; the summary text fields are bound to
	 * dataSet, not to this set.
	 */
	private StorageDataSet summaryDataSet;
	
	private JLabel accountNumLabel;
	private JTextField accountNumField;
	private JLabel fromYearLabel;
	private JSpinner fromYearSpinner;
	private JLabel fromPeriodLabel;
	private JSpinner fromPeriodSpinner;
	private JLabel toYearLabel;
	private JSpinner toYearSpinner;
	private JLabel toPeriodLabel;
	private JSpinner toPeriodSpinner;
	private JPanel summaryPanel;
	private JdbTextField finalDebitField;
	private JLabel finalDebitLabel;
	private JdbTextField debitValueField;
	private JLabel debitValueLabel;
	private JLabel initialCreditLabel;
	private JdbTextField initialCreditField;
	private JLabel creditValueLabel;
	private JdbTextField creditValueField;
	private JLabel finalCreditLabel;
	private JdbTextField finalCreditField;
	private JLabel initialDebitLabel;
	private JdbTextField initialDebitField;
	private JPanel accountPanel;
	private JButton findAccountButton;
	
	/**
	 * AB_TYPE of the first record returned by AccountBookReadme.refresh; it stays null until
	 * prepareData runs, and both account pickers pass it to AccountFrame.select.
	 */
	private String accountBookType;

	/**
	 * Any exception from buildComponents is only printed, so the frame can still be packed and
	 * shown with a partly built layout.
	 */
	public GeneralLedgerReportFrame() {
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Advanced filter mode is switched off and the inherited condition panel hidden, leaving
		// the spinner and account row in filterModePanel as the visible filter.
		advancedFilterModeEnabled = false;
		filterConditionsPanel.setVisible(false);
		pack();

	}
	
	/**
	 * Defines the ten dataSet columns by their model names, then adds the filter row, the account
	 * lookup, the summary panel and the toolbar changes.
	 */
	private void buildComponents() throws Exception{
		summaryDataSet = new StorageDataSet();

		// UNIT_ID and AC_ID are kept as hidden columns (setVisible(0)), so each row still carries
		// its ids while the table shows only account and balance columns.
		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("GEN_LEDG_H.UNIT_ID");

		Column acIdColumn = new Column();
		acIdColumn.setVisible(0);
		acIdColumn.setModel("GEN_LEDG_H.AC_ID");

		Column acNumColumn = new Column();
		acNumColumn.setModel("ACCOUNT.AC_NUM");

		Column acNameColumn = new Column();
		acNameColumn.setModel("ACCOUNT.AC_NAME");

		Column initDbColumn = new Column();
		initDbColumn.setModel("GEN_LEDG_H.INIT_DB_BAL");

		Column initCrColumn = new Column();
		initCrColumn.setModel("GEN_LEDG_H.INIT_CR_BAL");

		Column dbValColumn = new Column();
		dbValColumn.setModel("GEN_LEDG_H.DB_VAL");

		Column crValColumn = new Column();
		crValColumn.setModel("GEN_LEDG_H.CR_VAL");

		Column fnlDbColumn = new Column();
		fnlDbColumn.setModel("GEN_LEDG_H.FNL_DB_BAL");

		Column fnlCrColumn = new Column();
		fnlCrColumn.setModel("GEN_LEDG_H.FNL_CR_BAL");

		// The array order sets the column order in the list table.
		dataSet.setColumns(new Column[] { unitIdColumn, acIdColumn,
				acNumColumn, acNameColumn, initDbColumn,
				initCrColumn, dbValColumn, crValColumn,
				fnlDbColumn, fnlCrColumn });
		// The columns must be defined here because prepared later reads the AC_NUM column's
		// character case and precision from dataSet.
		dataSet.open();
		
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("REPORT_OF"), 
				DataModel.getDefault().getCaption("ACCOUNT")));
		
		// Sizes the table in row-height units, 35 wide by 16 high; a row height of 20 gives a
		// preferred size of 700 by 320 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 35, listTable.getRowHeight() * 16));
		
		GridBagLayout filterModePanelLayout = new GridBagLayout();
		// Sixteen columns: 5-pixel gaps at indices 0, 3, 6, 9, 12 and 15 separate the label/field
		// pairs placed at (1,2), (4,5), (7,8), (10,11) and (13,14); the second row height adds a
		// 5-pixel gap below the row.
		filterModePanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		filterModePanelLayout.rowHeights = new int[] { 0, 5 };
		
		filterModePanel.setLayout(filterModePanelLayout);
		
		fromYearLabel = new JLabel();
		fromYearLabel.setForeground(SystemColor.activeCaption);
		filterModePanel.add(fromYearLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		fromYearLabel.setText(MessageFormat.format(DataModel.getDefault()
						.getLabel("FROM_VALUE"), DataModel.getDefault()
						.getCaption("YEAR_VAL")));

		fromYearSpinner = new JSpinner();
		// The year spinner has no bounds and steps by 1; its starting value of 2000 is replaced by
		// the current year in prepared.
		fromYearSpinner.setModel(new SpinnerNumberModel(new Integer(2000), null, null, new Integer(1)));
		filterModePanel.add(fromYearSpinner, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
										0, 0, 0, 0), 0, 0));

		fromPeriodLabel = new JLabel();
		fromPeriodLabel.setForeground(SystemColor.activeCaption);
		filterModePanel.add(fromPeriodLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		fromPeriodLabel.setText(MessageFormat.format(DataModel.getDefault()
						.getLabel("FROM_VALUE"), DataModel.getDefault().getCaption("FSCL_PERD.FSCL_PERD")));
		
		
		fromPeriodSpinner = new JSpinner();
		// Periods are fixed to 1..12 here, whatever the fiscal period records loaded in prepared
		// contain.
		fromPeriodSpinner.setModel(new SpinnerNumberModel(1, 1, 12, 1));
		filterModePanel.add(fromPeriodSpinner, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
										0, 0, 0, 0), 0, 0));
		
		toYearLabel = new JLabel();
		toYearLabel.setForeground(SystemColor.activeCaption);
		filterModePanel.add(toYearLabel, new GridBagConstraints(7, 0, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		toYearLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("TO_VALUE"), DataModel.getDefault()
				.getCaption("YEAR_VAL")));
		toYearSpinner = new JSpinner();
		toYearSpinner.setModel(new SpinnerNumberModel(new Integer(2000), null, null, new Integer(1)));
		filterModePanel.add(toYearSpinner, new GridBagConstraints(8, 0, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));
		
		toPeriodLabel = new JLabel();
		toPeriodLabel.setForeground(SystemColor.activeCaption);
		filterModePanel.add(toPeriodLabel, new GridBagConstraints(10, 0, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		toPeriodLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("TO_VALUE"), DataModel.getDefault()
				.getCaption("FSCL_PERD.FSCL_PERD")));
		toPeriodSpinner = new JSpinner();
		toPeriodSpinner.setModel(new SpinnerNumberModel(1, 1, 12, 1));
		filterModePanel.add(toPeriodSpinner, new GridBagConstraints(11, 0, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));
		
		accountNumLabel = new JLabel();
		filterModePanel.add(accountNumLabel, new GridBagConstraints(13, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		accountNumLabel.setText(DataModel.getDefault().getLabel("ACCOUNT.AC_NUM"));
		
		accountPanel = new JPanel();
		accountPanel.setLayout(new BorderLayout());
		// A weightx of 1.0 gives the account panel all spare horizontal space in the filter row.
		filterModePanel.add(accountPanel, new GridBagConstraints(14, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));
		
		accountNumField = new JTextField();
		// This sets only the preferred width; the accepted case and length come from the
		// DBPlainDocument installed in prepared.
		accountNumField.setColumns(8);
		accountPanel.add(accountNumField);
		
		findAccountButton = new JButton();
		// The button fills accountNumField directly, unlike the condition picker bound in
		// prepareConditions.
		findAccountButton.addActionListener(new AcNumFilterButtonActionListener());
		findAccountButton.setMargin(new Insets(0, 0, 0, 0));
		findAccountButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		accountPanel.add(findAccountButton, BorderLayout.EAST);
		
		summaryPanel = new JPanel();
		GridBagLayout summaryPanelLayout = new GridBagLayout();
		summaryPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		// Three label/field pairs per row with 5-pixel gap columns, and rows 0 and 2 each followed
		// by a 5-pixel gap row.
		summaryPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		summaryPanel.setLayout(summaryPanelLayout);
		summaryPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SUMMARY_INFO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		// The summary panel sits at the top of the inherited footer panel.
		footerPanel.add(summaryPanel, BorderLayout.NORTH);
		
		initialDebitLabel = new JLabel();
		initialDebitLabel.setText(DataModel.getDefault().getLabel("GEN_LEDG_H.INIT_DB_BAL"));
		summaryPanel.add(initialDebitLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		
		// Each summary field is non-editable and bound by column name to dataSet, so it shows the
		// value of the row currently selected in the list, not a total.
		initialDebitField = new JdbTextField();
		initialDebitField.setEditable(false);
		initialDebitField.setColumns(10);
		initialDebitField.setDataSet(dataSet);
		initialDebitField.setColumnName("INIT_DB_BAL");
		summaryPanel.add(initialDebitField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));

		
		debitValueLabel = new JLabel();
		debitValueLabel.setText(DataModel.getDefault().getLabel("GEN_LEDG_H.DB_VAL"));
		summaryPanel.add(debitValueLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		
		debitValueField = new JdbTextField();
		debitValueField.setEditable(false);
		debitValueField.setColumns(10);
		debitValueField.setDataSet(dataSet);
		debitValueField.setColumnName("DB_VAL");
		summaryPanel.add(debitValueField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));
		
		finalDebitLabel = new JLabel();
		finalDebitLabel.setText(DataModel.getDefault().getLabel("GEN_LEDG_H.FNL_DB_BAL"));
		summaryPanel.add(finalDebitLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		
		finalDebitField = new JdbTextField();
		finalDebitField.setEditable(false);
		finalDebitField.setColumns(10);
		finalDebitField.setDataSet(dataSet);
		finalDebitField.setColumnName("FNL_DB_BAL");
		summaryPanel.add(finalDebitField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));
		
		initialCreditLabel = new JLabel();
		initialCreditLabel.setText(DataModel.getDefault().getLabel("GEN_LEDG_H.INIT_CR_BAL"));
		summaryPanel.add(initialCreditLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		
		initialCreditField = new JdbTextField();
		initialCreditField.setEditable(false);
		initialCreditField.setColumns(10);
		initialCreditField.setDataSet(dataSet);
		initialCreditField.setColumnName("INIT_CR_BAL");
		summaryPanel.add(initialCreditField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));
		
		creditValueLabel = new JLabel();
		creditValueLabel.setText(DataModel.getDefault().getLabel("GEN_LEDG_H.CR_VAL"));
		summaryPanel.add(creditValueLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		
		creditValueField = new JdbTextField();
		creditValueField.setEditable(false);
		creditValueField.setColumns(10);
		creditValueField.setDataSet(dataSet);
		creditValueField.setColumnName("CR_VAL");
		summaryPanel.add(creditValueField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));
		
		finalCreditLabel = new JLabel();
		finalCreditLabel.setText(DataModel.getDefault().getLabel("GEN_LEDG_H.FNL_CR_BAL"));
		summaryPanel.add(finalCreditLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		
		finalCreditField = new JdbTextField();
		finalCreditField.setEditable(false);
		finalCreditField.setColumns(10);
		finalCreditField.setDataSet(dataSet);
		finalCreditField.setColumnName("FNL_CR_BAL");
		summaryPanel.add(finalCreditField, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));
		
		// The report is read-only, so the edit buttons are hidden along with the toolbar item that
		// directly follows the cancel button.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		mainToolBar.getComponentAtIndex(mainToolBar
				.getComponentIndex(cancelButton) + 1).setVisible(false);
	}
	
	/**
	 * Runs two remote calls in order: first the account book, whose AB_TYPE is kept in a field,
	 * then the fiscal period list, which is returned as a one-element array for prepared.
	 */
	protected Object prepareData() throws Exception {
		// Sets the entity class the base frame works with to the report interface.
		entityClass = GeneralLedgerReport.class;
		AccountBookReadme readme = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(AccountBookReadme.class);
		VariantHolder vh1 = new VariantHolder();
		VariantHolder vh2 = new VariantHolder();
		// Three slots are passed and only the first holds a record set to fill; the code reads
		// only slot 0 back after the call.
		vh1.value = new RecordSet[] { new TransientRecordSet(), null, null };
		// On failure the server message comes back in vh2 and is thrown as a plain Exception,
		// whereas the period list failure below is thrown as RemoteException.
		if(!readme.refresh(vh1, vh2)){
			throw new Exception((String)vh2.value);
		}
		accountBookType = ((RecordSet[])vh1.value)[0].getRecord(0).getField("AB_TYPE").getString();
		
		
		RecordSet[] rss = new RecordSet[1];

		FiscalPeriod fp = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(FiscalPeriod.class);
		// vh1 is given a fresh record set so the period list does not land in the account book
		// array; vh2 is reused for the error message.
		vh1.value = new TransientRecordSet();
		if(!fp.list(null, vh1, vh2)){
			throw new RemoteException((String) vh2.value);
		}
		rss[0] = (RecordSet) vh1.value;
		return rss;

	}

	/**
	 * Sets the default range from period 1 of this year to the current month, e.g. in March
	 * Calendar.MONTH is 2, so the end period becomes 3.
	 */
	protected void prepared(Object data) {
		fromYearSpinner.setValue(Calendar.getInstance().get(Calendar.YEAR));
		fromPeriodSpinner.setValue(1);
		toYearSpinner.setValue(Calendar.getInstance().get(Calendar.YEAR));
		toPeriodSpinner.setValue(Calendar.getInstance().get(Calendar.MONTH)+1);
		RecordSet[] rss = (RecordSet[])data;
		// rss[0] is the fiscal period record set returned by prepareData.
		DataSetHelper.loadFromRecordSet(summaryDataSet, rss[0]);
		// The account field takes the AC_NUM column's character case and precision, so typed
		// numbers follow the same case and length as the column.
		accountNumField.setDocument(new DBPlainDocument(dataSet.getColumn("AC_NUM").getCharacterCase(), dataSet.getColumn("AC_NUM").getPrecision()));
		// The six balance columns are excluded from filter conditions, and the same array also
		// excludes them from sorting.
		omitConditionItems = new String[]{"INIT_DB_BAL","INIT_CR_BAL","DB_VAL","CR_VAL","FNL_DB_BAL","FNL_CR_BAL"};
		omitSortItems = omitConditionItems;
	}

	/**
	 * Only viewing is checked, against the GENERAL_LEDGER_REPORT privilege; insert, modify and
	 * delete are always false for this report.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "GENERAL_LEDGER_REPORT",
				Global.UNKNOWN_ID, holder);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}
	
	/**
	 * Ignores its argument and builds the request from the visible filter controls: the four
	 * spinner Integers and the trimmed account text, which is an empty string when the field is
	 * blank.
	 */
	protected Object listEntity(Object data) throws Exception {
		VariantHolder vh1 = new VariantHolder();
		vh1.value = new TransientRecordSet();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("FROM_YEAR", fromYearSpinner.getValue());
		params.put("TO_YEAR",toYearSpinner.getValue());
		params.put("FROM_PERD",	fromPeriodSpinner.getValue());
		params.put("TO_PERD",toPeriodSpinner.getValue());
		params.put("AC_NUM",accountNumField.getText().trim());
		VariantHolder vh2 = new VariantHolder();
		GeneralLedgerReport report = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
				.newStub(GeneralLedgerReport.class);
		// On failure vh2 carries the server message; on success vh1 holds the filled record set
		// that is returned to the base frame.
		if (!report.report(params, vh1, vh2)) {
			throw new RemoteException((String) vh2.value);
		}
		return vh1.value;
	}

	protected void prepareConditions() {
		// Binds a picker only to the AC_NUM condition item, using the same account selection
		// dialog as the find button.
		ConditionItemsHelper.bindPicker(conditionItems, new String[]{"AC_NUM"}, new ConditionValuePickable(){
			@Override
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				Object newValue = null;
				RecordSet rs = null;
				if (item.name.equals("AC_NUM")) {
					if ((rs = (new AccountFrame()).select(GeneralLedgerReportFrame.this,
							accountBookType, false, false)) != null) {
						// Several selected accounts become a String array of their numbers; a
						// single selection becomes one String, e.g. choosing 3 accounts gives a
						// 3-element array.
						if (rs.recordCount() > 1) {
							newValue = new String[rs.recordCount()];
							for (int i = 0; i < rs.recordCount(); i++) {
								((String[]) newValue)[i] = rs.getRecord(i)
										.getField("AC_NUM").getString();
							}
						} else {
							newValue = rs.getRecord(0).getField("AC_NUM")
									.getString();
						}
					}
				}
				// The condition value is replaced only when an account was chosen; if the dialog
				// returns null the old value is kept and false is returned.
				if(newValue != null){
					value.value = newValue;
				}
				
				if (newValue != null) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Puts the first selected account number into accountNumField, ignoring any other records the
	 * dialog returns.
	 */
	private class AcNumFilterButtonActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			RecordSet rs;
			if ((rs = (new AccountFrame()).select(GeneralLedgerReportFrame.this,
					accountBookType, false, false)) != null) {
			  		accountNumField.setText(rs.getRecord(0)
							.getField("AC_NUM").getString());
			}
		}
		
	}
	
	
}
