/*
 * Edits income statement configuration lines for one account book type at a time, chosen in a
 * combo box added to the main toolbar. prepareData fetches the AB_TYPE system codes, and prepared
 * loads them into a lookup data set and fills the combo with code and description pairs.
 * listEntity and flushEntity both call the IncomeStatementConfig remote stub with the selected
 * combo code, so the listed lines and any saved changes belong to that book type. Changing the
 * selection fires the refresh action, and showStatus keeps the combo disabled while the grid has
 * unsaved changes.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.intf.IncomeStatementConfig;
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

public class IncomeStatementConfigFrame extends SingleDataSetFrame {
	public IncomeStatementConfigFrame() {
		// A failure while building the columns and toolbar is only printed; the constructor still
		// turns off advanced filter mode and packs the frame.
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		advancedFilterModeEnabled = false;
		this.pack();
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder responseHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				"INCOME_STATEMENT_CONFIG_VIEW", Global.UNKNOWN_ID,
				responseHolder);
		canInsert = SysUserPaHelper.validate(null,
				"INCOME_STATEMENT_CONFIG_ADD", Global.UNKNOWN_ID, responseHolder);
		canModify = SysUserPaHelper.validate(null,
				"INCOME_STATEMENT_CONFIG_MODIFY", Global.UNKNOWN_ID,
				responseHolder);
		canDelete = SysUserPaHelper.validate(null,
				"INCOME_STATEMENT_CONFIG_DELETE", Global.UNKNOWN_ID,
				responseHolder);
	}

	/**
	 * The change set is sent together with the selected book type code. A false return raises a
	 * RemoteException carrying the response text; otherwise the method returns the record set the
	 * server put in the holder.
	 */
	protected Object flushEntity(Object changesRecordSet) throws Exception {
		DeltaRecordSet drs = (DeltaRecordSet) changesRecordSet;
		VariantHolder newRecordSetHolder = new VariantHolder();
		VariantHolder responseHolder = new VariantHolder();
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession(
                )).newStub(IncomeStatementConfig.class).flush((String) ((CodeValue) accountBookTypeCombo
                .getSelectedItem()).code, drs, newRecordSetHolder,
                responseHolder)) {
			throw new RemoteException((String) responseHolder.value);
		}
		return newRecordSetHolder.value;
	}

	private void buildComponents() throws Exception {
		this.lookupDataSet = new StorageDataSet();

		Column ill_ab_type_col = new Column();
		// The book type column stays hidden; the book type is chosen through the toolbar combo
		// instead.
		ill_ab_type_col.setVisible(0);
		ill_ab_type_col.setModel("INC_STM_CFG.AB_TYPE");

		Column ill_line_num_col = new Column();
		ill_line_num_col.setModel("INC_STM_CFG.LINE_NUM");
		ill_line_num_col.setHeaderForeground(SystemColor.activeCaption);

		Column ill_description_col = new Column();
		ill_description_col.setModel("INC_STM_CFG.DESCRIPTION");

		Column ill_seq_num_col = new Column();
		ill_seq_num_col.setModel("INC_STM_CFG.SEQ_NUM");

		Column ill_formula = new Column();
		ill_formula.setModel("INC_STM_CFG.FORMULA");

		dataSet.setColumns(new Column[] { ill_ab_type_col, ill_line_num_col,
				ill_description_col, ill_seq_num_col, ill_formula });

		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 30, this.listTable.getRowHeight() * 18));
		this.setTitle(DataModel.getDefault().getCaption("INC_STM_CFG"));
		
		// The separator, label and combo are appended after the toolbar's existing items, and the
		// label text is the ACCOUNT.AB_TYPE label from the data model.
		mainToolBar.addSeparator();
        accountBookTypeLabel = new JLabel();
        mainToolBar.add(accountBookTypeLabel);
        accountBookTypeLabel.setText(DataModel.getDefault().getLabel(
                "ACCOUNT.AB_TYPE"));
        accountBookTypeCombo = new JComboBox();
        mainToolBar.add(accountBookTypeCombo);
        accountBookTypeCombo
                .addItemListener(new AccountBookTypeComboItemListener());

        // A prototype of ten 'A' characters fixes the combo width without relying on its items,
        // which do not exist until prepared fills the model.
        accountBookTypeCombo.setPrototypeDisplayValue(StringUtilities
                .stringOfChar('A', 10));
	}

	protected boolean isEntityFlushable() {
        return true;
    }
	
	protected Object listEntity(Object queryRecordSet) throws Exception {
        VariantHolder responseHolder = new VariantHolder();
        VariantHolder newRecordSetHolder = new VariantHolder();
        // The result holder is seeded with a new TransientRecordSet before the remote list call.
        // On a false return the response text becomes a RemoteException.
        newRecordSetHolder.value = new TransientRecordSet();
        if (!new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(IncomeStatementConfig.class).list(
                (String) ((CodeValue) accountBookTypeCombo.getSelectedItem()).code,
                queryRecordSet, newRecordSetHolder, responseHolder)) {
            throw new RemoteException((String) responseHolder.value);
        }
        return (RecordSet) newRecordSetHolder.value;
    }

	protected void prepared(Object preparedPayload) {
        // The payload is the AB_TYPE record set that prepareData returns, and each record must
        // carry CODE and DESCRIPTION fields.
        RecordSet rs = (RecordSet) preparedPayload;
        
        DataSetHelper.loadFromRecordSet(lookupDataSet, rs);
        
        // Combo entries follow the record order, one CodeValue per record, so three AB_TYPE
        // records give three entries.
        Vector ab = new Vector();
        for (int i = 0; i < rs.recordCount(); i++) {
            ab.add(new CodeValue(rs.getRecord(i).getField("CODE").getString(),
                    rs.getRecord(i).getField("DESCRIPTION").getString()));
        }
        accountBookTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(ab));
        
        // showStatus runs after the model swap so that the combo's enabled state matches the
        // current modified state.
        this.showStatus();
    }
	
	protected Object prepareData() throws Exception {
		entityClass = IncomeStatementConfig.class;
		keyColumns = new String[] { "LINE_NUM" };
		uniqueColumns = new String[] { "LINE_NUM" };
		refreshWhenOpened = true;

		// This AB_TYPE code list is the payload that prepared unpacks.
		return SysCodeHelper.getRecordSet("AB_TYPE");
	}
	
	@Override
    protected void showStatus() {
        super.showStatus();
        // While edits are pending the combo cannot change, so flushEntity sends the same book type
        // the edited lines were listed under.
        accountBookTypeCombo.setEnabled(!isModified());
    }

	protected void validateData(ReadWriteRow dataRow, ReadRow shadowRow)
			throws Exception {
		if (dataRow.isNull("LINE_NUM")) {
			throw new ColumnRequiredException(dataRow.getColumn("LINE_NUM"),
					listTable);
		}
	}

	/**
	 * Reacts only to SELECTED events and ignores the DESELECTED event Swing also fires for the
	 * previous item, so one selection change causes one refresh.
	 */
	private class AccountBookTypeComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				 // The refresh goes through the existing refresh action, using that action's own
				 // command string.
				 refreshAction.actionPerformed(new ActionEvent(refreshAction,
	                        0, (String) refreshAction
	                                .getValue(Action.ACTION_COMMAND_KEY)));            
	        }
		}
	}
	
    /**
     * Supplies the book type code for every list and flush call.
     */
    private JComboBox accountBookTypeCombo;
    private JLabel accountBookTypeLabel;
    /**
     * Holds the AB_TYPE codes loaded in prepared.
     */
    private StorageDataSet lookupDataSet;
}
