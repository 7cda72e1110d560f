/*
 * Maintains cash-flow statement configuration rows, keyed by line number alone, for the account
 * book type chosen in a toolbar combo box. prepareData fetches the ASST_LBLT and AB_TYPE
 * system-code sets. prepared loads both into local datasets and builds the combo from the AB_TYPE
 * records, and choosing a type triggers the inherited refresh. listEntity and flushEntity pass the
 * selected type's code to the remote CashFlowStatementConfig service. showStatus disables the
 * combo while edits are unsaved, so a batch of changes stays tied to one type.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.intf.CashFlowStatementConfig;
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

public class CashFlowStatementConfigFrame extends SingleDataSetFrame {
	private StorageDataSet asstLbltDataSet;

	private StorageDataSet abTypeDataSet;

	private JLabel accountBookTypeLabel;

	private JComboBox accountBookTypeComboBox;

	/**
	 * Only the SELECTED half of a selection change triggers a refresh. The matching DESELECTED
	 * event for the previous item is ignored, so each switch refreshes once.
	 */
	private class AccountBookTypeComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			if (event.getStateChange() == ItemEvent.SELECTED)
				refreshAction.actionPerformed(new ActionEvent(refreshAction,
						0, (String) refreshAction
								.getValue(Action.ACTION_COMMAND_KEY)));
		}
	}

	public CashFlowStatementConfigFrame() {
		super();

		// If building the UI throws, the stack trace is printed and construction goes on to pack
		// the frame.
		try {
			initUI();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.advancedFilterModeEnabled = false;

		pack();
	}

	/**
	 * Four separate checks against the CASH_FLOW_STATEMENT_CONFIG_* codes set the view, insert,
	 * modify and delete flags; one result holder is shared by all four calls.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder result = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				"CASH_FLOW_STATEMENT_CONFIG_VIEW", Global.UNKNOWN_ID, result);
		canInsert = SysUserPaHelper.validate(null,
				"CASH_FLOW_STATEMENT_CONFIG_ADD", Global.UNKNOWN_ID, result);
		canModify = SysUserPaHelper.validate(null,
				"CASH_FLOW_STATEMENT_CONFIG_MODIFY", Global.UNKNOWN_ID, result);
		canDelete = SysUserPaHelper.validate(null,
				"CASH_FLOW_STATEMENT_CONFIG_DELETE", Global.UNKNOWN_ID, result);
	}

	/**
	 * The delta is saved under the code of the currently selected book type. On a false return the
	 * server's message is thrown as a RemoteException; on success the server's result value is
	 * handed back to the base frame.
	 */
	protected Object flushEntity(Object deltaData) throws Exception {
		DeltaRecordSet rs = (DeltaRecordSet) deltaData;
		VariantHolder result = new VariantHolder();
		VariantHolder message = new VariantHolder();

		if (!new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(CashFlowStatementConfig.class).flush(
				(String) ((CodeValue) accountBookTypeComboBox.getSelectedItem()).code,
				rs, result, message))
			throw new RemoteException((String) message.value);

		return result.value;
	}

	private void initUI() throws Exception {
		asstLbltDataSet = new StorageDataSet();
		abTypeDataSet = new StorageDataSet();

		Column abTypeColumn = new Column();
		abTypeColumn.setVisible(0);
		abTypeColumn.setModel("CF_STM_CFG.AB_TYPE");

		Column lineNumColumn = new Column();
		lineNumColumn.setModel("CF_STM_CFG.LINE_NUM");
		lineNumColumn.setHeaderForeground(SystemColor.activeCaption);

		Column descriptionColumn = new Column();
		descriptionColumn.setModel("CF_STM_CFG.DESCRIPTION");

		Column epxrColumn = new Column();
		epxrColumn.setModel("CF_STM_CFG.SEQ_NUM");

		Column formulaColumn = new Column();
		formulaColumn.setModel("CF_STM_CFG.FORMULA");

		dataSet.setColumns(new Column[] { abTypeColumn, lineNumColumn,
				descriptionColumn, epxrColumn, formulaColumn });

		// Width and height scale with row height, 32 by 18 rows; a 20-pixel row gives a 640 by 360
		// pane.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 32, listTable.getRowHeight() * 18));

		setTitle(DataModel.getDefault().getCaption("CF_STM_CFG"));

		mainToolBar.addSeparator();
		this.accountBookTypeLabel = new JLabel();
		mainToolBar.add(this.accountBookTypeLabel);
		accountBookTypeLabel
				.setText(DataModel.getDefault().getLabel("ACCOUNT.AB_TYPE"));
		this.accountBookTypeComboBox = new JComboBox();
		mainToolBar.add(this.accountBookTypeComboBox);
		this.accountBookTypeComboBox
				.addItemListener(new AccountBookTypeComboItemListener());
		// Ten 'A' characters give the combo a fixed prototype width instead of one derived from
		// its items.
		accountBookTypeComboBox.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
	}

	protected boolean isEntityFlushable() {
		return true;
	}

	/**
	 * The query is filtered by the selected book type's code. The holder is preloaded with an
	 * empty TransientRecordSet, and its value after the call is returned as a RecordSet, unless a
	 * false return turns the server message into a RemoteException.
	 */
	protected Object listEntity(Object oid) throws Exception {
		VariantHolder message = new VariantHolder();
		VariantHolder result = new VariantHolder();

		result.value = new TransientRecordSet();
		if (!new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(CashFlowStatementConfig.class).list(
				(String) ((CodeValue) accountBookTypeComboBox.getSelectedItem()).code,
				oid, result, message))
			throw new RemoteException((String) message.value);

		return (RecordSet) result.value;
	}

	/**
	 * Index 0 holds the ASST_LBLT codes and index 1 the AB_TYPE codes, in the order prepareData
	 * builds them.
	 */
	protected void prepared(Object data) {
		RecordSet[] rss = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(asstLbltDataSet, rss[0]);
		RecordSet abrs = rss[1];
		DataSetHelper.loadFromRecordSet(abTypeDataSet, abrs);
		Vector<CodeValue> items = new Vector<CodeValue>();
		// Each AB_TYPE record becomes a CODE/DESCRIPTION item. A non-empty list leaves its first
		// item selected in the new DefaultComboBoxModel, which is what listEntity and flushEntity
		// read.
		for (int i = 0; i < abrs.recordCount(); i++)
			items.add(new CodeValue(abrs.getRecord(i).getField("CODE")
					.getString(),
					abrs.getRecord(i).getField("DESCRIPTION").getString()));
		accountBookTypeComboBox.setModel(new DefaultComboBoxModel(items));
		showStatus();
	}

	protected Object prepareData() throws Exception {
		entityClass = CashFlowStatementConfig.class;
		// LINE_NUM alone is both key and unique column, so each line number can occur only once
		// per listed book type.
		keyColumns = new String[] { "LINE_NUM" };
		uniqueColumns = new String[] { "LINE_NUM" };

		refreshWhenOpened = true;

		RecordSet[] data = new RecordSet[2];
		data[0] = SysCodeHelper.getRecordSet("ASST_LBLT");
		data[1] = SysCodeHelper.getRecordSet("AB_TYPE");
		return data;
	}

	/**
	 * The combo stays enabled only while nothing is modified, which keeps pending edits from being
	 * flushed under a different book type.
	 */
	protected void showStatus() {
		super.showStatus();
		accountBookTypeComboBox.setEnabled(!isModified());
	}

	protected void validateData(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// LINE_NUM is the only required column here because it is the sole key set in prepareData.
		if (row.isNull("LINE_NUM"))
			throw new ColumnRequiredException(row.getColumn("LINE_NUM"),
					listTable);

	}
}
