/*
 * Maintains balance-sheet configuration rows for one account book type at a time, chosen in a
 * toolbar combo box. prepareData fetches the ASST_LBLT and AB_TYPE system-code sets. prepared
 * loads them into local datasets and fills the combo with one code/description item per book type.
 * Selecting a book type fires the inherited refresh action. listEntity and flushEntity both send
 * the selected item's code to the remote BalanceSheetConfig service, and showStatus locks the
 * combo while edits are pending, so listing and saving use the same selection.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.intf.BalanceSheetConfig;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class BalanceSheetConfigFrame extends SingleDataSetFrame {
	private StorageDataSet asstLbltDataSet;

	private StorageDataSet abTypeDataSet;

	private JLabel accountBookTypeLabel;

	private JComboBox accountBookTypeComboBox;

	/**
	 * Reacts only to SELECTED events. A change of selection also fires DESELECTED for the old
	 * item, and filtering that out keeps one change from refreshing twice.
	 */
	private class AccountBookTypeComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			if (event.getStateChange() == ItemEvent.SELECTED)
				refreshAction.actionPerformed(new ActionEvent(refreshAction,
						0, (String) refreshAction
								.getValue(Action.ACTION_COMMAND_KEY)));
		}
	}

	public BalanceSheetConfigFrame() {
		super();

		// An exception from building the UI is printed and not rethrown, so the frame is still
		// created and packed.
		try {
			initUI();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.advancedFilterModeEnabled = false;

		pack();
	}

	/**
	 * Each of the four permission flags comes from its own check of a BALANCE_SHEET_CONFIG_* code,
	 * and the same result holder is passed to every call.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder result = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "BALANCE_SHEET_CONFIG_VIEW",
				Global.UNKNOWN_ID, result);
		canInsert = SysUserPaHelper.validate(null, "BALANCE_SHEET_CONFIG_ADD",
				Global.UNKNOWN_ID, result);
		canModify = SysUserPaHelper.validate(null,
				"BALANCE_SHEET_CONFIG_MODIFY", Global.UNKNOWN_ID, result);
		canDelete = SysUserPaHelper.validate(null,
				"BALANCE_SHEET_CONFIG_DELETE", Global.UNKNOWN_ID, result);
	}

	/**
	 * Sends the pending changes under the book type whose CodeValue is selected in the combo;
	 * showStatus keeps that selection fixed while changes are pending. A false return becomes a
	 * RemoteException carrying the server's message; otherwise the server's result value is
	 * returned.
	 */
	protected Object flushEntity(Object deltaData) throws Exception {
		DeltaRecordSet rs = (DeltaRecordSet) deltaData;
		VariantHolder result = new VariantHolder();
		VariantHolder message = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(BalanceSheetConfig.class).flush(
				(String) ((CodeValue) accountBookTypeComboBox.getSelectedItem()).code, rs, result, message))
			throw new RemoteException((String) message.value);

		return result.value;
	}

	private void initUI() throws Exception {
		asstLbltDataSet = new StorageDataSet();
		abTypeDataSet = new StorageDataSet();

		Column abTypeColumn = new Column();
		abTypeColumn.setVisible(0);
		abTypeColumn.setModel("BAL_SHT_CFG.AB_TYPE");

		Column asstLbltColumn = new Column();
		asstLbltColumn.setVisible(0);
		asstLbltColumn.setModel("BAL_SHT_CFG.ASST_LBLT");

		Column asstLbltDescriptionColumn = new Column();
		asstLbltDescriptionColumn.setHeaderForeground(SystemColor.activeCaption);
		// Choosing a DESCRIPTION from the pick list writes the matching CODE from asstLbltDataSet
		// into the ASST_LBLT column, which validateData requires.
		asstLbltDescriptionColumn.setPickList(new PickListDescriptor(
				asstLbltDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ASST_LBLT" },
				"DESCRIPTION", true));
		asstLbltDescriptionColumn.setModel("SYS_CODE_DESC.ASST_LBLT_DESC");

		Column lineNumColumn = new Column();
		lineNumColumn.setModel("BAL_SHT_CFG.LINE_NUM");
		lineNumColumn.setHeaderForeground(SystemColor.activeCaption);

		Column descriptionColumn = new Column();
		descriptionColumn.setModel("BAL_SHT_CFG.DESCRIPTION");

		Column epxrColumn = new Column();
		epxrColumn.setModel("BAL_SHT_CFG.SEQ_NUM");

		Column formulaColumn = new Column();
		formulaColumn.setModel("BAL_SHT_CFG.FORMULA");

		dataSet.setColumns(new Column[] { abTypeColumn, asstLbltColumn,
				asstLbltDescriptionColumn, lineNumColumn, descriptionColumn,
				epxrColumn, formulaColumn });

		// Sized from the row height, 32 rows wide by 18 rows tall; for example, 16-pixel rows give
		// 512 by 288 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 32, listTable.getRowHeight() * 18));

		setTitle(DataModel.getDefault().getCaption("BAL_SHT_CFG"));

		mainToolBar.addSeparator();
		this.accountBookTypeLabel = new JLabel();
		mainToolBar.add(this.accountBookTypeLabel);
		accountBookTypeLabel.setText(DataModel.getDefault().getLabel("ACCOUNT.AB_TYPE"));
		this.accountBookTypeComboBox = new JComboBox();
		mainToolBar.add(this.accountBookTypeComboBox);
		this.accountBookTypeComboBox.addItemListener(new AccountBookTypeComboItemListener());
		// A prototype of ten 'A' characters sets the combo's preferred width, so it is not
		// measured from each book-type description.
		accountBookTypeComboBox.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));

	}

	protected boolean isEntityFlushable() {
		return true;
	}

	/**
	 * The selected book type's code scopes the query. The result holder starts as an empty
	 * TransientRecordSet, and whatever it holds after the call is returned. A false return raises
	 * RemoteException with the server message.
	 */
	protected Object listEntity(Object oid) throws Exception {
		VariantHolder message = new VariantHolder();
		VariantHolder result = new VariantHolder();

		result.value = new TransientRecordSet();
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(BalanceSheetConfig.class).list(
				(String) ((CodeValue) accountBookTypeComboBox.getSelectedItem()).code, oid, result, message))
			throw new RemoteException((String) message.value);

		return (RecordSet) result.value;
	}

	/**
	 * Expects the two-element array from prepareData in that order. ASST_LBLT codes feed the
	 * pick-list dataset, and AB_TYPE codes feed both abTypeDataSet and the combo.
	 */
	protected void prepared(Object data) {
		RecordSet[] rss = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(asstLbltDataSet, rss[0]);
		RecordSet abrs = rss[1];
		DataSetHelper.loadFromRecordSet(abTypeDataSet, abrs);
		Vector<CodeValue> items = new Vector<CodeValue>();
		// One CodeValue per AB_TYPE record, so three records give three items.
		// DefaultComboBoxModel selects the first item when the list is not empty, which gives
		// listEntity and flushEntity a selection to read.
		for (int i = 0; i < abrs.recordCount(); i++)
			items.add(new CodeValue(abrs.getRecord(i).getField("CODE")
					.getString(),
					abrs.getRecord(i).getField("DESCRIPTION").getString()));
		accountBookTypeComboBox.setModel(new DefaultComboBoxModel(items));
		showStatus();
	}

	protected Object prepareData() throws Exception {
		entityClass = BalanceSheetConfig.class;
		// Rows are identified and kept unique by ASST_LBLT together with LINE_NUM, so one line
		// number can appear under different ASST_LBLT codes.
		keyColumns = new String[] { "ASST_LBLT", "LINE_NUM" };
		uniqueColumns = new String[] { "ASST_LBLT", "LINE_NUM" };

		refreshWhenOpened = true;

		RecordSet[] data = new RecordSet[2];
		data[0] = SysCodeHelper.getRecordSet("ASST_LBLT");
		data[1] = SysCodeHelper.getRecordSet("AB_TYPE");
		return data;
	}

	protected void showStatus() {
		super.showStatus();
		// Book-type switching is disabled while there are unsaved changes, because flushEntity
		// would otherwise save them under whichever type was selected last.
		accountBookTypeComboBox.setEnabled(!isModified());
	}

	protected void validateData(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// ASST_LBLT counts as missing when its string is empty, and LINE_NUM when it is null;
		// these are the two key columns set in prepareData.
		if (row.getString("ASST_LBLT").length() == 0)
			throw new ColumnRequiredException(row.getColumn("ASST_LBLT"),
					listTable);
		if (row.isNull("LINE_NUM"))
			throw new ColumnRequiredException(row.getColumn("LINE_NUM"),
					listTable);

	}

}
