/*
 * A read-only sub-ledger report frame: the user sets a year and period range, one account and two
 * options, and the frame asks the server for the matching rows and shows them in its list table.
 * prepareData must run first, because it loads the account book type `abType`, which the account
 * lookups and pickers need. prepared then sets default spinner values, fills the in-memory code
 * table and lays out the collapsed filter panel. Before each refresh, beforeRefresh checks the
 * range and resolves the typed account into `accountRecord`. listEntity then sends all filter
 * values through an RMI stub and swaps row-type codes for readable remarks.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.config.intf.Account;
import com.jalratro.crosslink.finance.document.client.AccountItemFrame;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.finance.generalledger.intf.SubLedgerSheet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class SubLedgerSheetFrame extends SingleDataSetFrame {
	/**
	 * Supplies the checkbox captions and the four row-type descriptions, from the `Res` bundle in
	 * this class's own package.
	 */
	private static ResourceBundle bundle = ResourceBundle
			.getBundle(SubLedgerSheetFrame.class.getPackage().getName() + ".Res");
	/**
	 * In-memory lookup from a row-type code to its description. It is opened empty in
	 * initComponents, filled in prepared and searched by listEntity.
	 */
	private StorageDataSet codeDataSet;
	private JPanel optionPanel;
	private JCheckBox unpostIncludedCheckBox;
	private JCheckBox acItemExpandedCheckBox;
	private JLabel fromYearLabel;
	private JSpinner fromYearSpinner;
	private JLabel fromPeriodLabel;
	private JSpinner fromPeriodSpinner;
	private JLabel toYearLabel;
	private JSpinner toYearSpinner;
	private JLabel toPeriodLabel;
	private JSpinner toPeriodSpinner;
	private JPanel accountPanel;
	private JButton accountButton;
	private JLabel accountLabel;
	private JTextField accountField;
	private JPanel expandPanel;
	/**
	 * The account that the typed number resolved to, or null when none is valid. listEntity reads
	 * AC_ID from it, so beforeRefresh must reject a null value first.
	 */
	private Record accountRecord = null;
	/**
	 * Account book type read in prepareData; it is passed to Account.get and to both AccountFrame
	 * pickers.
	 */
	private String abType;

	/**
	 * If building the components fails, the stack trace is printed and the frame is still packed
	 * and returned.
	 */
	public SubLedgerSheetFrame() {
		try {
			initComponents();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		pack();

		// The columns listed here are handed to the base frame's condition handling. DATA_TYPE and
		// the account item columns are not in the list.
		omitConditionItems = new String[] { "FSCL_DATE", "VCH_NUM", "REMARKS", "CPD_AC_NUM", "CPD_AC_NAME", "DB_VAL",
				"CR_VAL", "DB_BAL", "CR_BAL" };
	}

	/**
	 * View only. This matches initComponents, which hides the new, save, delete and cancel
	 * buttons.
	 */
	protected void checkPrivileges() throws Exception {
		canView = true;
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	/**
	 * Builds three things in order: the two-column code lookup set, the report columns, and the
	 * filter panel with its spinners, account field and option checkboxes.
	 */
	private void initComponents() throws Exception {
		codeDataSet = new StorageDataSet();
		Column codeColumn = new Column();
		codeColumn.setModel("SYS_CODE_DTL.CODE");
		Column descriptionColumn = new Column();
		descriptionColumn.setModel("SYS_CODE_DTL.DESCRIPTION");
		codeDataSet.setColumns(new Column[] { codeColumn, descriptionColumn });
		codeDataSet.open();

		// Hidden column holding each row's type code. listEntity uses it to choose the REMARKS
		// text.
		Column dataTypeColumn = new Column();
		dataTypeColumn.setVisible(0);
		dataTypeColumn.setColumnName("DATA_TYPE");
		dataTypeColumn.setDataType(16);
		dataTypeColumn.setPrecision(10);
		Column cpdAcIdColumn = new Column();
		cpdAcIdColumn.setVisible(0);
		cpdAcIdColumn.setModel("CPD_AC.CPD_AC_ID");
		Column cpdAcNumColumn = new Column();
		cpdAcNumColumn.setModel("CPD_AC.CPD_AC_NUM");
		Column cpdAcNameColumn = new Column();
		cpdAcNameColumn.setModel("CPD_AC.CPD_AC_NAME");
		Column dbValColumn = new Column();
		dbValColumn.setModel("VCH_DTL.DB_VAL");
		Column crValColumn = new Column();
		crValColumn.setModel("VCH_DTL.CR_VAL");
		Column dbBalColumn = new Column();
		dbBalColumn.setModel("GEN_LEDG_I.DB_BAL");
		Column crBalColumn = new Column();
		crBalColumn.setModel("GEN_LEDG_I.CR_BAL");
		Column remarksColumn = new Column();
		remarksColumn.setModel("VCH_DTL.REMARKS");
		// The three account item columns start hidden. AcItemExpandCheckItemListener shows or
		// hides AC_ITEM_NUM and AC_ITEM_NAME together.
		Column acItemIdColumn = new Column();
		acItemIdColumn.setVisible(0);
		acItemIdColumn.setModel("VCH_ITEM.AC_ITEM_ID");
		Column acItemNumColumn = new Column();
		acItemNumColumn.setModel("AC_ITEM.AC_ITEM_NUM");
		acItemNumColumn.setVisible(0);
		Column acItemNameColumn = new Column();
		acItemNameColumn.setModel("AC_ITEM.AC_ITEM_NAME");
		acItemNameColumn.setVisible(0);
		Column fsclDateColumn = new Column();
		fsclDateColumn.setModel("VCH.FSCL_DATE");
		Column vchNumColumn = new Column();
		vchNumColumn.setModel("VCH.VCH_NUM");
		// Aggregate column that sums DB_VAL with no grouping columns. For example, debits of
		// 100.00 and 50.00 give 150.00. CR_VAL_SUM below does the same for credits.
		Column dbValSumColumn = new Column();
		dbValSumColumn.setModel("VCH_DTL.DB_VAL");
		dbValSumColumn.setColumnName("DB_VAL_SUM");
		dbValSumColumn.setAgg(new AggDescriptor(null, "DB_VAL", new SumAggOperator()));
		dbValSumColumn.setCalcType(2);
		Column crValSumColumn = new Column();
		crValSumColumn.setModel("VCH_DTL.CR_VAL");
		crValSumColumn.setColumnName("CR_VAL_SUM");
		crValSumColumn.setAgg(new AggDescriptor(null, "CR_VAL", new SumAggOperator()));
		crValSumColumn.setCalcType(2);
		// The order of this array is the order of the columns in the list table.
		dataSet.setColumns(new Column[] { dataTypeColumn, acItemIdColumn, acItemNumColumn, acItemNameColumn,
				fsclDateColumn, vchNumColumn, remarksColumn, cpdAcIdColumn, cpdAcNumColumn, cpdAcNameColumn,
				dbValColumn, crValColumn, dbBalColumn, crBalColumn, dbValSumColumn, crValSumColumn });
		dataSet.open();

		setTitle(DataModel.getDefault().getCaption("SUB_LEDGER_SHEET"));
		// Sizes the table pane by row height. A row height of 16 gives 640 by 240 pixels (40 and
		// 15 rows).
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40, listTable.getRowHeight() * 15));
		// Sorting is disabled, so rows stay in the order the server returned them.
		listTable.setColumnSortEnabled(false);

		GridBagLayout gbl_filterModePanel = new GridBagLayout();
		// Width-5 spacer columns separate four label/spinner pairs, which sit in columns 1-2, 4-5,
		// 7-8 and 10-11. Content rows 0, 2 and 4 have height-5 gaps between them.
		gbl_filterModePanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gbl_filterModePanel.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		filterModePanel.setLayout(gbl_filterModePanel);

		fromYearLabel = new JLabel();
		fromYearLabel.setForeground(SystemColor.activeCaption);
		filterModePanel.add(fromYearLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0),
				0, 0));
		fromYearLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("FROM_VALUE"),
				new Object[] { DataModel.getDefault().getCaption("YEAR_VAL") }));

		fromYearSpinner = new JSpinner();
		// The year spinner has no bounds. prepared replaces the initial 2000 with the current
		// year.
		fromYearSpinner.setModel(new SpinnerNumberModel(new Integer(2000), null, null, new Integer(1)));
		filterModePanel.add(fromYearSpinner, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));

		fromPeriodLabel = new JLabel();
		fromPeriodLabel.setForeground(SystemColor.activeCaption);
		filterModePanel.add(fromPeriodLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		fromPeriodLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("FROM_VALUE"),
				new Object[] { DataModel.getDefault().getCaption("FSCL_PERD.FSCL_PERD") }));

		fromPeriodSpinner = new JSpinner();
		// The period is kept between 1 and 12. beforeRefresh combines it with the year.
		fromPeriodSpinner.setModel(new SpinnerNumberModel(1, 1, 12, 1));
		filterModePanel.add(fromPeriodSpinner, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));

		toYearLabel = new JLabel();
		toYearLabel.setForeground(SystemColor.activeCaption);
		filterModePanel.add(toYearLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0),
				0, 0));
		toYearLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("TO_VALUE"),
				new Object[] { DataModel.getDefault().getCaption("YEAR_VAL") }));

		toYearSpinner = new JSpinner();
		toYearSpinner.setModel(new SpinnerNumberModel(new Integer(2000), null, null, new Integer(1)));
		filterModePanel.add(toYearSpinner, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));

		toPeriodLabel = new JLabel();
		toPeriodLabel.setForeground(SystemColor.activeCaption);
		filterModePanel.add(toPeriodLabel, new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		toPeriodLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("TO_VALUE"),
				new Object[] { DataModel.getDefault().getCaption("FSCL_PERD.FSCL_PERD") }));

		toPeriodSpinner = new JSpinner();
		toPeriodSpinner.setModel(new SpinnerNumberModel(1, 1, 12, 1));
		filterModePanel.add(toPeriodSpinner, new GridBagConstraints(11, 0, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));

		accountLabel = new JLabel();
		filterModePanel.add(accountLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0),
				0, 0));
		accountLabel.setForeground(SystemColor.activeCaption);
		accountLabel.setText(DataModel.getDefault().getLabel("ACCOUNT.AC_NUM"));

		accountPanel = new JPanel();
		accountPanel.setLayout(new BorderLayout());

		// Spans ten grid columns (2 through 11), so the account field lines up under all the
		// spinner pairs.
		filterModePanel.add(accountPanel, new GridBagConstraints(2, 2, 10, 1, 0.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));

		this.accountField = new JTextField();
		this.accountField.addFocusListener(new AcNumFieldFocusListener());
		// Typed text becomes upper case before resolveAccount compares it with the cached record's
		// AC_NUM.
		this.accountField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		this.accountPanel.add(this.accountField);

		this.accountButton = new JButton();
		this.accountButton.addActionListener(new AcNumFilterButtonActionListener());
		this.accountButton.setMargin(new Insets(0, 0, 0, 0));
		this.accountButton.setIcon(new ImageIcon(
				getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.accountPanel.add(this.accountButton, "East");

		optionPanel = new JPanel();
		GridBagLayout gbl_optionPanel = new GridBagLayout();
		optionPanel.setLayout(gbl_optionPanel);
		filterModePanel.add(optionPanel, new GridBagConstraints(1, 4, 13, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0),
				0, 0));

		unpostIncludedCheckBox = new JCheckBox();
		// Unposted entries are included by default. listEntity sends this state as
		// UNPOST_INCLUDED.
		unpostIncludedCheckBox.setSelected(true);
		optionPanel.add(unpostIncludedCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 5, 5, 0), 0, 0));
		unpostIncludedCheckBox.setText(bundle.getString("UNPOST_INCLUDED"));

		acItemExpandedCheckBox = new JCheckBox();
		// Each change of this box rebuilds the filter panel layout and the table columns.
		acItemExpandedCheckBox.addItemListener(new AcItemExpandCheckItemListener());
		acItemExpandedCheckBox.setText(bundle.getString("AC_ITEM_EXPANDED"));
		optionPanel.add(acItemExpandedCheckBox, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 1,
				new Insets(0, 0, 5, 0), 0, 0));

		expandPanel = new JPanel();
		expandPanel.setLayout(new BorderLayout());
		optionPanel.add(expandPanel, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
				0));

		// The frame cannot edit records, so the editing buttons are hidden.
		this.newButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.cancelButton.setVisible(false);
		// Also hides the toolbar component that directly follows the cancel button.
		this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);
	}

	/**
	 * Precondition: `accountRecord` is non-null, which beforeRefresh ensures. If report returns
	 * false, the server's message in `errMsgHolder` is rethrown as a RemoteException.
	 */
	protected Object listEntity(Object conditionItems) throws Exception {
		VariantHolder variantHolder = new VariantHolder();
		variantHolder.value = new TransientRecordSet();

		// Spinner values go to the server as Integer objects, and the two options as Booleans.
		Map<String, Object> parameters = new HashMap();
		parameters.put("FROM_YEAR", this.fromYearSpinner.getValue());
		parameters.put("TO_YEAR", this.toYearSpinner.getValue());
		parameters.put("FROM_PERD", this.fromPeriodSpinner.getValue());
		parameters.put("TO_PERD", this.toPeriodSpinner.getValue());
		parameters.put("AC_ID", this.accountRecord.getField("AC_ID").getNumber());
		parameters.put("UNPOST_INCLUDED", Boolean.valueOf(this.unpostIncludedCheckBox.isSelected()));
		parameters.put("AC_ITEM_EXPANDED", Boolean.valueOf(this.acItemExpandedCheckBox.isSelected()));

		VariantHolder errMsgHolder = new VariantHolder();
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(SubLedgerSheet.class).report(parameters, conditionItems, variantHolder, errMsgHolder)) {
			throw new RemoteException((String) errMsgHolder.value);
		}
		RecordSet recordSet = (RecordSet) variantHolder.value;

		// A DataRow keyed on CODE, reused for every locate in the loop below.
		DataRow row = new DataRow(this.codeDataSet, "CODE");
		for (int i = 0; i < recordSet.recordCount(); i++) {
			String code = recordSet.getRecord(i).getField("DATA_TYPE").getString();
			// DOC_RMK rows keep the remarks the server sent. Any other row whose code is in
			// `codeDataSet` gets that code's description; for example, a YEAR_INIT row gets the
			// YEAR_INIT text from the bundle. Unknown codes are left unchanged.
			if (!code.equals("DOC_RMK")) {
				row.setString("CODE", code);
				if (this.codeDataSet.locate(row, 32)) {
					recordSet.getRecord(i).getField("REMARKS").setString(this.codeDataSet.getString("DESCRIPTION"));
				}
			}
		}
		// Returns the same record set the server filled, with its REMARKS fields already
		// rewritten.
		return variantHolder.value;
	}

	/**
	 * Clears the sort items, then attaches pickers to the AC_NUM and AC_ITEM_NUM condition items.
	 */
	protected void prepareConditions() {
		this.sortItems.clear();

		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "AC_NUM", "AC_ITEM_NUM" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {
						RecordSet r = null;
						Object o = null;
						if (conditionItem.name.equals("AC_NUM")) {
							if ((r = new AccountFrame().select(SubLedgerSheetFrame.this,
									SubLedgerSheetFrame.this.abType, false, false)) != null) {
								// A multi-row selection becomes a String array of numbers, for
								// example three picked accounts give three entries. A single row
								// becomes a plain String.
								if (r.recordCount() > 1) {
									o = new String[r.recordCount()];
									for (int i = 0; i < r.recordCount(); i++) {
										((String[]) o)[i] = r.getRecord(i).getField("AC_NUM").getString();
									}
								} else {
									o = r.getRecord(0).getField("AC_NUM").getString();
								}
							}
						} else if (conditionItem.name.equals("AC_ITEM_NUM")) {
							// Item picking does not use `abType`; it passes null as the second
							// argument.
							if ((r = new AccountItemFrame().select(SubLedgerSheetFrame.this, null, false)) != null) {
								if (r.recordCount() > 1) {
									o = new String[r.recordCount()];
									for (int i = 0; i < r.recordCount(); i++) {
										((String[]) o)[i] = r.getRecord(i).getField("AC_ITEM_NUM").getString();
									}
								} else {
									o = r.getRecord(0).getField("AC_ITEM_NUM").getString();
								}
							}
						}
						// When the picker was closed without a result, `value` is left untouched
						// and false is returned.
						if (o != null) {
							value.value = o;
						}
						return o != null;
					}
				});
	}

	/**
	 * Gets the account book readme over RMI and keeps only AB_TYPE. It returns null, so prepared
	 * receives null.
	 */
	protected Object prepareData() throws Exception {
		AccountBookReadme accountBookReadme = new RMIProxy(
				Consumer.getDefaultConsumer().getSession()).newStub(AccountBookReadme.class);

		VariantHolder variantHolder = new VariantHolder();
		RecordSet[] recordSets = new RecordSet[3];
		recordSets[0] = new TransientRecordSet();

		variantHolder.value = recordSets;

		VariantHolder errMsgHolder = new VariantHolder();
		// A failed refresh throws with the server's message, and `abType` is then never set.
		if (!accountBookReadme.refresh(variantHolder, errMsgHolder)) {
			throw new Exception((String) errMsgHolder.value);
		}
		// AB_TYPE is read from the first record of the first record set that refresh placed in the
		// holder.
		this.abType = ((RecordSet[]) variantHolder.value)[0].getRecord(0).getField("AB_TYPE").getString();

		return null;
	}

	/**
	 * Calendar.get(2) is the zero-based month, hence the +1. In May the default range is period 1
	 * to period 5 of the current year.
	 */
	protected void prepared(Object preparedData) {
		this.fromYearSpinner.setValue(Integer.valueOf(Calendar.getInstance().get(1)));
		this.fromPeriodSpinner.setValue(Integer.valueOf(1));
		this.toYearSpinner.setValue(Integer.valueOf(Calendar.getInstance().get(1)));
		this.toPeriodSpinner.setValue(Integer.valueOf(Calendar.getInstance().get(2) + 1));

		Vector<CodeValue> codeValues = new Vector();
		codeValues.add(new CodeValue("YEAR_INIT", bundle.getString("YEAR_INIT")));
		codeValues.add(new CodeValue("DAY_ACC", bundle.getString("DAY_ACC")));
		codeValues.add(new CodeValue("YEAR_ACC", bundle.getString("YEAR_ACC")));
		codeValues.add(new CodeValue("DOC_RMK", bundle.getString("DOC_RMK")));
		// Inserts one row for each of the four codes that listEntity looks up. Each row is posted
		// before the next insert.
		for (int i = 0; i < codeValues.size(); i++) {
			this.codeDataSet.insertRow(false);
			this.codeDataSet.setString("CODE", codeValues.get(i).code.toString());
			this.codeDataSet.setString("DESCRIPTION", codeValues.get(i).value.toString());
			this.codeDataSet.post();
		}
		// The box starts unselected, and itemStateChanged fires only on a change. Selecting and
		// then deselecting forces the listener to run, which leaves the collapsed layout with the
		// item columns hidden.
		this.acItemExpandedCheckBox.setSelected(true);
		this.acItemExpandedCheckBox.setSelected(false);
	}

	/**
	 * Compares periods as year*100+period. For example, from 2024/11 (202411) to 2024/3 (202403)
	 * is rejected with a message. A range within one period, such as 202405 to 202405, passes.
	 */
	protected boolean beforeRefresh() {
		if ((((Integer) this.fromYearSpinner.getValue()).intValue() * 100
				+ ((Integer) this.fromPeriodSpinner.getValue()).intValue()) > (((Integer) this.toYearSpinner.getValue())
						.intValue() * 100 + ((Integer) this.toPeriodSpinner.getValue()).intValue())) {
			JOptionPane.showMessageDialog(this, MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), new Object[] {
							MessageFormat.format(DataModel.getDefault().getCaption("FROM_VALUE"),
									new Object[] { DataModel.getDefault().getCaption("FSCL_PERD.FSCL_PERD") }),
							MessageFormat.format(DataModel.getDefault().getCaption("TO_VALUE"),
									new Object[] { DataModel.getDefault().getCaption("FSCL_PERD.FSCL_PERD") }) }),
					getTitle(), 0);
			return false;
		}
		// resolveAccount has already shown its own error when it returns false.
		if (!resolveAccount()) {
			return false;
		}
		// An empty account field leaves `accountRecord` null, which this check reports as a
		// missing required field.
		if (this.accountRecord == null) {
			JOptionPane.showMessageDialog(this,
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							new Object[] { DataModel.getDefault().getCaption("ACCOUNT.AC_NUM") }),
					getTitle(), 0);
			return false;
		}
		return true;
	}

	/**
	 * Trims the field first. Empty text clears `accountRecord` and returns true. Text equal to the
	 * cached AC_NUM skips the server call. Any other text is looked up with Account.get under
	 * `abType`.
	 */
	private boolean resolveAccount() {
		this.accountField.setText(this.accountField.getText().trim());
		String val = this.accountField.getText();
		if (val.length() == 0) {
			this.accountRecord = null;
		} else if ((this.accountRecord == null) || (!this.accountRecord.getField("AC_NUM").getString().equals(val))) {
			Account account = new RMIProxy(Consumer.getDefaultConsumer().getSession())
					.newStub(Account.class);

			VariantHolder accountHolder = new VariantHolder();
			accountHolder.value = new TransientRecordSet();

			VariantHolder errMsgHolder = new VariantHolder();
			try {
				if (!account.get(this.abType, val, accountHolder, errMsgHolder)) {
					throw new Exception(
							MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
									DataModel.getDefault().getCaption("ACCOUNT.AC_NUM"), val }));
				}
				// The first record returned becomes the resolved account.
				this.accountRecord = ((RecordSet) accountHolder.value).getRecord(0);
			} catch (Exception exception) {
				this.accountRecord = null;

				// The field is cleared, so on the next focus loss the empty-text branch runs and
				// no repeat error appears.
				this.accountField.setText("");
				JOptionPane.showMessageDialog(this, exception.getMessage(), getTitle(), 0);
				this.accountField.requestFocusInWindow();

				return false;
			}
		}
		return true;
	}

	/**
	 * Switches between two layouts. Expanded shows the item columns and places the mode panel West
	 * with the conditions panel Center. Collapsed hides the item columns and centers the mode
	 * panel alone.
	 */
	private class AcItemExpandCheckItemListener implements ItemListener {
		private AcItemExpandCheckItemListener() {
		}

		public void itemStateChanged(ItemEvent event) {
			// Both panels are removed first, so whichever layout is chosen, each panel is added to
			// `filterPanel` at most once.
			SubLedgerSheetFrame.this.filterPanel.remove(SubLedgerSheetFrame.this.filterModePanel);
			SubLedgerSheetFrame.this.filterPanel.remove(SubLedgerSheetFrame.this.filterConditionsPanel);

			if (SubLedgerSheetFrame.this.acItemExpandedCheckBox.isSelected()) {
				SubLedgerSheetFrame.this.dataSet.getColumn("AC_ITEM_NUM").setVisible(1);
				SubLedgerSheetFrame.this.dataSet.getColumn("AC_ITEM_NAME").setVisible(1);

				SubLedgerSheetFrame.this.filterPanel.add(SubLedgerSheetFrame.this.filterModePanel, "West");
				SubLedgerSheetFrame.this.filterPanel.add(SubLedgerSheetFrame.this.filterConditionsPanel, "Center");

				// Enabled only in the expanded layout, where the conditions panel is visible.
				SubLedgerSheetFrame.this.advancedFilterModeEnabled = true;
			} else {
				SubLedgerSheetFrame.this.dataSet.getColumn("AC_ITEM_NUM").setVisible(0);
				SubLedgerSheetFrame.this.dataSet.getColumn("AC_ITEM_NAME").setVisible(0);

				SubLedgerSheetFrame.this.filterPanel.add(SubLedgerSheetFrame.this.filterModePanel, "Center");

				SubLedgerSheetFrame.this.advancedFilterModeEnabled = false;
			}
			// Revalidates `filterPanel` after the panels were removed and re-added.
			SubLedgerSheetFrame.this.filterPanel.validate();

			// The data set is unbound and then rebound, so the table is set up again after the
			// column visibility changes above.
			SubLedgerSheetFrame.this.listTable.setDataSet(null);
			SubLedgerSheetFrame.this.listTable.setDataSet(SubLedgerSheetFrame.this.dataSet);

			// Rebuilds the advanced filter items after the columns change.
			SubLedgerSheetFrame.this.buildAdvancedFilterItems();
		}
	}

	/**
	 * Resolves the account whenever the field loses focus. The result is ignored here because
	 * resolveAccount shows its own error.
	 */
	private class AcNumFieldFocusListener extends FocusAdapter {
		private AcNumFieldFocusListener() {
		}

		public void focusLost(FocusEvent event) {
			SubLedgerSheetFrame.this.resolveAccount();
		}
	}

	/**
	 * Opens the account picker under `abType`. Only a selection of exactly one account is taken.
	 * Cancelling or picking several accounts leaves both the field and `accountRecord` as they
	 * were.
	 */
	private class AcNumFilterButtonActionListener implements ActionListener {
		private AcNumFilterButtonActionListener() {
		}

		public void actionPerformed(ActionEvent event) {
			RecordSet selected = null;
			if (((selected = new AccountFrame().select(SubLedgerSheetFrame.this, SubLedgerSheetFrame.this.abType,
					false, false)) != null) && (selected.recordCount() == 1)) {
				// The record and the field text are set together so they match, and resolveAccount
				// then skips the server lookup.
				SubLedgerSheetFrame.this.accountRecord = selected.getRecord(0);
				SubLedgerSheetFrame.this.accountField
						.setText(SubLedgerSheetFrame.this.accountRecord.getField("AC_NUM").getString());
			}
		}
	}
}
