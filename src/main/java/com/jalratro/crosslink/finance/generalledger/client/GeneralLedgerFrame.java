/*
 * Shows general ledger rows in a read-only list, with a debit and credit summary for the selected
 * row, on top of the SingleDataSetFrame base. The constructor builds the columns, the summary
 * panel and the toolbar through initComponents. prepareData asks the remote AccountBookReadme
 * service for the account book type and keeps it in accountBookType. prepared hands that type to
 * the filter panel as AB_TYPE, and the AC_NUM condition picker passes it to an AccountFrame
 * selector. listEntity fetches rows from the remote GeneralLedger service, and checkPrivileges
 * allows viewing only.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.finance.generalledger.intf.GeneralLedger;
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
 * 总分类账界面。
 */
public class GeneralLedgerFrame extends SingleDataSetFrame {
	/**
	 * Holds the six read-only balance fields in two rows, debit on top and credit below, and sits
	 * at the north edge of footerPanel.
	 */
	private JPanel summaryPanel;

	private JdbTextField finalCrBalField;
	private JLabel finalCrBalLabel;
	private JdbTextField crValField;
	private JLabel crValLabel;
	private JdbTextField initCrBalField;
	private JLabel initCrBalLabel;
	private JdbTextField finalDbBalField;
	private JLabel finalDbBalLabel;
	private JdbTextField dbValField;
	private JLabel dbValLabel;
	private JdbTextField initDbBalField;
	private JLabel initDbBalLabel;

	/**
	 * Account book type read from the AB_TYPE field in prepareData; it stays null until that call
	 * succeeds, and both prepared and the AC_NUM picker read it.
	 */
	private String accountBookType;

	/**
	 * Any exception from initComponents is printed and swallowed, so the frame is still packed
	 * even if setup stops part way.
	 */
	public GeneralLedgerFrame() {
		try {
			this.initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.pack();
	}

	private void initComponents() throws Exception {
		// Column order here is the dataset's column order; UNIT_ID and AC_ID are loaded but
		// hidden, and each model names a TABLE.COLUMN entry known to DataModel.
		Column col0 = new Column();
		col0.setVisible(0);
		col0.setModel("GEN_LEDG.UNIT_ID");

		Column col1 = new Column();
		col1.setVisible(0);
		col1.setModel("GEN_LEDG.AC_ID");

		Column col2 = new Column();
		col2.setModel("ACCOUNT.AC_NUM");

		Column col3 = new Column();
		col3.setModel("ACCOUNT.AC_NAME");

		Column col4 = new Column();
		col4.setModel("GEN_LEDG.INIT_DB_BAL");

		Column col5 = new Column();
		col5.setModel("GEN_LEDG.INIT_CR_BAL");

		Column col6 = new Column();
		col6.setModel("GEN_LEDG.DB_VAL");

		Column col7 = new Column();
		col7.setModel("GEN_LEDG.CR_VAL");

		Column col8 = new Column();
		col8.setModel("GEN_LEDG.FNL_DB_BAL");

		Column col9 = new Column();
		col9.setModel("GEN_LEDG.FNL_CR_BAL");

		// The summary fields below bind by bare names such as INIT_DB_BAL, which must name columns
		// of this dataset.
		this.dataSet.setColumns(
				new Column[] { col0, col1, col2, col3, col4, col5, col6, col7,
						col8, col9 });
		this.setTitle(DataModel.getDefault().getCaption("GEN_LEDG"));

		// Size is given in row-height units, 35 wide by 16 tall; with a 20-pixel row height the
		// list asks for 700 by 320 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 35, this.listTable.getRowHeight() * 16));

		this.summaryPanel = new JPanel();
		GridBagLayout summaryPanelLayout = new GridBagLayout();
		// Rows 0 and 2 carry the fields and rows 1 and 3 are 5-pixel gaps; columns 0, 3, 6 and 9
		// are 5-pixel gaps, leaving label and field pairs at columns 1-2, 4-5 and 7-8.
		summaryPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		summaryPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
				5 };
		this.summaryPanel.setLayout(summaryPanelLayout);
		this.summaryPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SUMMARY_INFO"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.footerPanel.add(this.summaryPanel, BorderLayout.NORTH);

		// Debit row: labels get weightx 0 and no fill while fields get weightx 1.0 with horizontal
		// fill, so any extra width goes to the fields.
		this.initDbBalLabel = new JLabel();
		this.initDbBalLabel.setText(DataModel.getDefault().getLabel(
				"GEN_LEDG.INIT_DB_BAL"));
		this.summaryPanel.add(this.initDbBalLabel, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Bound to dataSet, the field follows the current row of the list; it is not editable
		// because this frame never saves.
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
				"GEN_LEDG.DB_VAL"));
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
				"GEN_LEDG.FNL_DB_BAL"));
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

		// Credit row at grid row 2, using the same column positions as the debit row so each
		// credit value sits under its debit counterpart.
		this.initCrBalLabel = new JLabel();
		this.initCrBalLabel.setText(DataModel.getDefault().getLabel(
				"GEN_LEDG.INIT_CR_BAL"));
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
				"GEN_LEDG.CR_VAL"));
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
				"GEN_LEDG.FNL_CR_BAL"));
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

		// Editing buttons are hidden to match the refused insert, modify and delete rights; the
		// toolbar component placed right after cancelButton is hidden as well, so that position
		// must stay occupied.
		this.newButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.cancelButton.setVisible(false);
		this.mainToolBar.getComponentAtIndex(
				this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
				.setVisible(false);
	}

	/**
	 * Performs the remote account book lookup that accountBookType depends on; a failed lookup
	 * propagates as an Exception carrying the server message.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = GeneralLedger.class;

		// 初始化 accountBookType
		AccountBookReadme abr = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(AccountBookReadme.class);
		VariantHolder valueHolder = new VariantHolder();
		// The service fills the first slot, a fresh TransientRecordSet; the other two slots are
		// passed as null and are never read here.
		valueHolder.value = new RecordSet[] { new TransientRecordSet(), null,
				null };
		VariantHolder errorHolder = new VariantHolder();
		if (!abr.refresh(valueHolder, errorHolder))
			throw new Exception((String) errorHolder.value);

		// Takes AB_TYPE from the first record of the first record set, so the lookup must return
		// at least one record.
		this.accountBookType = ((RecordSet[]) valueHolder.value)[0]
				.getRecord(0).getField("AB_TYPE").getString();

		// Returns a one-element array whose only slot is null; prepared ignores its argument.
		return new RecordSet[1];
	}

	/**
	 * Publishes the account book type to the filter panel under the variable name AB_TYPE.
	 */
	protected void prepared(Object data) {
		this.dataSetFilterPanel.getVariables().put("AB_TYPE",
				this.accountBookType);
	}

	protected void prepareConditions() {
		// Attaches a picker to the AC_NUM condition item.
		ConditionItemsHelper.bindPicker(this.conditionItems,
				new String[] { "AC_NUM" }, new ConditionValuePickable() {
					public boolean pick(ConditionItem item,
							VariantHolder<Object> valueHolder) {
						Object value = null;
						RecordSet rs;

						// Opens the account selector with this frame as owner and the current
						// account book type; a null result leaves value null.
						if (item.name.equals("AC_NUM")
								&& ((rs = new AccountFrame().select(
										GeneralLedgerFrame.this,
										GeneralLedgerFrame.this.accountBookType,
										true, true)) != null)) {
							// Several picked accounts become a String array of AC_NUM values and
							// one becomes a single String; picking three accounts yields a
							// three-element array, picking one yields just its number.
							if (rs.recordCount() > 1) {
								value = new String[rs.recordCount()];
								for (int i = 0; i < rs.recordCount(); i++)
									((String[]) value)[i] = rs.getRecord(i)
											.getField("AC_NUM").getString();
							} else
								value = rs.getRecord(0).getField("AC_NUM")
										.getString();
						}

						// The holder is written only when something was picked; with a null result
						// it is left untouched and the method returns false.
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
	 * The view right comes from the GENERAL_LEDGER privilege, checked against Global.UNKNOWN_ID;
	 * the message the check writes into messageHolder is not read here.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder messageHolder = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "GENERAL_LEDGER",
				Global.UNKNOWN_ID, messageHolder);

		// Insert, modify and delete are always refused, whatever the user's privileges.
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	/**
	 * The holder starts with an empty TransientRecordSet for the remote list call to fill, and
	 * that same holder value is returned; a false result raises RemoteException with the server's
	 * message.
	 */
	protected Object listEntity(Object searchCriteria) throws Exception {
		VariantHolder recordHolder = new VariantHolder();
		recordHolder.value = new TransientRecordSet();
		VariantHolder messageHolder = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(GeneralLedger.class).list(
				searchCriteria, recordHolder, messageHolder))
			throw new RemoteException((String) messageHolder.value);

		return recordHolder.value;
	}
}
