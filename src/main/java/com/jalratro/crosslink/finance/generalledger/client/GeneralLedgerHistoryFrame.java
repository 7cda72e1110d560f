/*
 * Shows general ledger history rows, one per fiscal year and period, in a read-only list with a
 * debit and credit summary for the selected row. The constructor lays out the columns, the summary
 * panel and the toolbar through initComponents. prepareData fetches the account book type from the
 * remote AccountBookReadme service into accountBookType. prepared and the AC_NUM picker then reuse
 * that value, the first as the filter variable AB_TYPE and the second to scope an AccountFrame
 * selector. listEntity queries the remote GeneralLedgerHistory service, and checkPrivileges grants
 * the view right only.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.finance.generalledger.intf.GeneralLedgerHistory;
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
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * 总分类账历史记录界面。
 */
public class GeneralLedgerHistoryFrame extends SingleDataSetFrame {
	/**
	 * Footer panel holding the six read-only balance fields, debit values on the first grid row
	 * and credit values on the third.
	 */
	private JPanel summaryPanel;
	private JLabel initDbBalLabel;
	private JdbTextField initDbBalField;
	private JLabel dbValLabel;
	private JdbTextField dbValField;
	private JLabel finalDbBalLabel;
	private JdbTextField finalDbBalField;
	private JLabel initCrBalLabel;
	private JdbTextField initCrBalField;
	private JLabel crValLabel;
	private JdbTextField crValField;
	private JLabel finalCrBalLabel;
	private JdbTextField finalCrBalField;

	/**
	 * Filled from AB_TYPE by prepareData and null before it succeeds; prepared and the AC_NUM
	 * picker both depend on it.
	 */
	private String accountBookType;

	/**
	 * Exceptions from initComponents are printed and not rethrown, so pack still runs on a partly
	 * built frame.
	 */
	public GeneralLedgerHistoryFrame() {
		try {
			this.initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.pack();
	}

	private void initComponents() throws Exception {
		// Columns follow this order in the dataset; UNIT_ID and AC_ID are hidden, while FSCL_YEAR
		// and FSCL_PERD are shown so each row carries its fiscal year and period.
		Column col0 = new Column();
		col0.setVisible(0);
		col0.setModel("GEN_LEDG_H.UNIT_ID");

		Column col1 = new Column();
		col1.setModel("GEN_LEDG_H.FSCL_YEAR");

		Column col2 = new Column();
		col2.setModel("GEN_LEDG_H.FSCL_PERD");

		Column col3 = new Column();
		col3.setVisible(0);
		col3.setModel("GEN_LEDG_H.AC_ID");

		Column col4 = new Column();
		col4.setModel("ACCOUNT.AC_NUM");

		Column col5 = new Column();
		col5.setModel("ACCOUNT.AC_NAME");

		Column col6 = new Column();
		col6.setModel("GEN_LEDG_H.INIT_DB_BAL");

		Column col7 = new Column();
		col7.setModel("GEN_LEDG_H.INIT_CR_BAL");

		Column col8 = new Column();
		col8.setModel("GEN_LEDG_H.DB_VAL");

		Column col9 = new Column();
		col9.setModel("GEN_LEDG_H.CR_VAL");

		Column col10 = new Column();
		col10.setModel("GEN_LEDG_H.FNL_DB_BAL");

		Column col11 = new Column();
		col11.setModel("GEN_LEDG_H.FNL_CR_BAL");

		// Twelve columns in all; the summary fields below look up INIT_DB_BAL, DB_VAL and the
		// other balance names in this dataset.
		this.dataSet.setColumns(
				new Column[] { col0, col1, col2, col3, col4, col5, col6, col7,
						col8, col9, col10, col11 });
		this.setTitle(DataModel.getDefault().getCaption("GEN_LEDG_H"));

		// The list asks for 35 row heights of width and 16 of height, for example 700 by 320
		// pixels at a 20-pixel row height.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 35, this.listTable.getRowHeight() * 16));

		this.summaryPanel = new JPanel();
		GridBagLayout summaryPanelLayout = new GridBagLayout();
		// Grid rows 1 and 3 and grid columns 0, 3, 6 and 9 are 5-pixel spacers, so labels land in
		// columns 1, 4 and 7 and fields in columns 2, 5 and 8.
		summaryPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		summaryPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
				5 };
		this.summaryPanel.setLayout(summaryPanelLayout);
		this.summaryPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SUMMARY_INFO"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.footerPanel.add(this.summaryPanel, BorderLayout.NORTH);

		// Debit row: labels keep their natural width, while fields take weightx 1.0 and fill
		// horizontally to absorb extra space.
		this.initDbBalLabel = new JLabel();
		this.initDbBalLabel.setText(DataModel.getDefault().getLabel(
				"GEN_LEDG_H.INIT_DB_BAL"));
		this.summaryPanel.add(this.initDbBalLabel, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The field shows the value of the dataset's current row and is read-only, since no
		// history row can be edited here.
		this.initDbBalField = new JdbTextField();
		this.initDbBalField.setEditable(false);
		this.initDbBalField.setColumns(10);
		this.initDbBalField.setDataSet(this.dataSet);
		this.initDbBalField.setColumnName("INIT_DB_BAL");
		this.summaryPanel.add(this.initDbBalField, new GridBagConstraints(2, 0,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.dbValLabel = new JLabel();
		this.dbValLabel.setText(DataModel.getDefault().getLabel(
				"GEN_LEDG_H.DB_VAL"));
		this.summaryPanel.add(this.dbValLabel, new GridBagConstraints(4, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.dbValField = new JdbTextField();
		this.dbValField.setEditable(false);
		this.dbValField.setColumns(10);
		this.dbValField.setDataSet(this.dataSet);
		this.dbValField.setColumnName("DB_VAL");
		this.summaryPanel.add(this.dbValField, new GridBagConstraints(5, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.finalDbBalLabel = new JLabel();
		this.finalDbBalLabel.setText(DataModel.getDefault().getLabel(
				"GEN_LEDG_H.FNL_DB_BAL"));
		this.summaryPanel.add(this.finalDbBalLabel, new GridBagConstraints(7,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.finalDbBalField = new JdbTextField();
		this.finalDbBalField.setEditable(false);
		this.finalDbBalField.setColumns(10);
		this.finalDbBalField.setDataSet(this.dataSet);
		this.finalDbBalField.setColumnName("FNL_DB_BAL");
		this.summaryPanel.add(this.finalDbBalField, new GridBagConstraints(8,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Credit row at grid row 2, aligned column for column with the debit row above it.
		this.initCrBalLabel = new JLabel();
		this.initCrBalLabel.setText(DataModel.getDefault().getLabel(
				"GEN_LEDG_H.INIT_CR_BAL"));
		this.summaryPanel.add(this.initCrBalLabel, new GridBagConstraints(1, 2,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.initCrBalField = new JdbTextField();
		this.initCrBalField.setEditable(false);
		this.initCrBalField.setColumns(10);
		this.initCrBalField.setDataSet(this.dataSet);
		this.initCrBalField.setColumnName("INIT_CR_BAL");
		this.summaryPanel.add(this.initCrBalField, new GridBagConstraints(2, 2,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.crValLabel = new JLabel();
		this.crValLabel.setText(DataModel.getDefault().getLabel(
				"GEN_LEDG_H.CR_VAL"));
		this.summaryPanel.add(this.crValLabel, new GridBagConstraints(4, 2, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.crValField = new JdbTextField();
		this.crValField.setEditable(false);
		this.crValField.setColumns(10);
		this.crValField.setDataSet(this.dataSet);
		this.crValField.setColumnName("CR_VAL");
		this.summaryPanel.add(this.crValField, new GridBagConstraints(5, 2, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.finalCrBalLabel = new JLabel();
		this.finalCrBalLabel.setText(DataModel.getDefault().getLabel(
				"GEN_LEDG_H.FNL_CR_BAL"));
		this.summaryPanel.add(this.finalCrBalLabel, new GridBagConstraints(7,
				2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.finalCrBalField = new JdbTextField();
		this.finalCrBalField.setEditable(false);
		this.finalCrBalField.setColumns(10);
		this.finalCrBalField.setDataSet(this.dataSet);
		this.finalCrBalField.setColumnName("FNL_CR_BAL");
		this.summaryPanel.add(this.finalCrBalField, new GridBagConstraints(8,
				2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Editing buttons are hidden because every edit right is refused; the toolbar component
		// that directly follows cancelButton is hidden too, so that position must stay filled.
		this.newButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.cancelButton.setVisible(false);
		this.mainToolBar.getComponentAtIndex(
				this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
				.setVisible(false);
	}

	/**
	 * Sets the entity class and loads the account book type remotely; if refresh reports failure,
	 * an Exception with the server's message stops preparation.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = GeneralLedgerHistory.class;

		// 初始化 accountBookType
		AccountBookReadme abr = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(AccountBookReadme.class);
		VariantHolder valueHolder = new VariantHolder();
		// Only index 0, an empty TransientRecordSet, is read after the call; the two null slots
		// are passed through unused.
		valueHolder.value = new RecordSet[] { new TransientRecordSet(), null,
				null };
		VariantHolder errorHolder = new VariantHolder();
		if (!abr.refresh(valueHolder, errorHolder))
			throw new Exception((String) errorHolder.value);

		// Reads AB_TYPE from record 0 of the first record set, which therefore needs at least one
		// record.
		this.accountBookType = ((RecordSet[]) valueHolder.value)[0]
				.getRecord(0).getField("AB_TYPE").getString();

		// Returns null; prepared does not use its argument.
		return null;
	}

	/**
	 * Makes the account book type available to the filter panel as the variable AB_TYPE.
	 */
	protected void prepared(Object data) {
		this.dataSetFilterPanel.getVariables().put("AB_TYPE",
				this.accountBookType);
	}

	protected void prepareConditions() {
		// Registers a value picker for the AC_NUM condition item.
		ConditionItemsHelper.bindPicker(this.conditionItems,
				new String[] { "AC_NUM" }, new ConditionValuePickable() {
					public boolean pick(ConditionItem item,
							VariantHolder<Object> valueHolder) {
						Object value = null;
						RecordSet rs;

						// The selector opens with this frame as parent and is limited by
						// accountBookType; when it returns null nothing is picked.
						if (item.name.equals("AC_NUM")
								&& ((rs = new AccountFrame().select(
										GeneralLedgerHistoryFrame.this,
										GeneralLedgerHistoryFrame.this.accountBookType,
										true, true)) != null)) {
							// More than one picked account gives a String array of AC_NUM values,
							// exactly one gives a plain String; two picks give a two-element
							// array.
							if (rs.recordCount() > 1) {
								value = new String[rs.recordCount()];
								for (int i = 0; i < rs.recordCount(); i++)
									((String[]) value)[i] = rs.getRecord(i)
											.getField("AC_NUM").getString();
							} else
								value = rs.getRecord(0).getField("AC_NUM")
										.getString();
						}

						// The picked value reaches the holder only when non-null, and the return
						// value tells the caller whether a value was supplied.
						if (value != null)
							valueHolder.value = value;

						if (value != null)
							return true;
						else
							return false;
					}
				});
	}

	/**
	 * Viewing depends on the GENERAL_LEDGER_HISTORY privilege, checked against Global.UNKNOWN_ID;
	 * messageHolder's contents are not read afterwards.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder messageHolder = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null,
				"GENERAL_LEDGER_HISTORY", Global.UNKNOWN_ID, messageHolder);

		// Insert, modify and delete stay false for every user.
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	/**
	 * Pre-fills the holder with an empty TransientRecordSet, lets the remote list call populate
	 * it, and returns it; on failure a RemoteException carries the server's message.
	 */
	protected Object listEntity(Object searchCriteria) throws Exception {
		VariantHolder recordHolder = new VariantHolder();
		recordHolder.value = new TransientRecordSet();
		VariantHolder messageHolder = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(GeneralLedgerHistory.class).list(
				searchCriteria, recordHolder, messageHolder))
			throw new RemoteException((String) messageHolder.value);

		return recordHolder.value;
	}
}
