/*
 * Edits opening debit and credit balances for general-ledger accounts, one row per account number,
 * on the SingleDataSetFrame base. prepareData first asks the server for the account book and keeps
 * its AB_TYPE, which later account lookups need. The account-number column combines a selector
 * (customEdit stores selectedRecord) with a validate listener that copies the picked account or
 * looks up a typed one. Accounts that are not detail accounts are rejected and the row is cleared.
 * Import fills rows from a general-ledger selection under the loading flag, and validateData
 * requires AC_ID and zero-fills balances.
 */
package com.jalratro.crosslink.finance.initialization.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.config.intf.Account;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.finance.generalledger.client.GeneralLedgerFrame;
import com.jalratro.crosslink.finance.initialization.intf.GeneralLedgerInitialize;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class GeneralLedgerInitializeFrame extends SingleDataSetFrame {
	private JButton importButton;
	private ImportAction importAction = new ImportAction();

	/**
	 * Hand-off from customEdit to validate, and the lookup result holder on the typed path; it is
	 * reset after each use.
	 */
	private Record selectedRecord = null;
	/**
	 * AB_TYPE read in prepareData; every typed account lookup sends it to the server.
	 */
	private String accountBookType;
	
	private static ResourceBundle messages;

	static {
		// Loaded once per class from the Res bundle in this package; if the bundle is missing, the
		// class fails to initialize.
		messages = ResourceBundle.getBundle(GeneralLedgerInitializeFrame.class
				.getPackage().getName()
				+ ".Res");
	}

	public GeneralLedgerInitializeFrame() {
		super();

		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.pack();
	}
	
	protected Object prepareData() throws Exception {
		entityClass = GeneralLedgerInitialize.class;
		
		keyColumns = new String[] { "AC_ID" };
		
		// Each account number may appear only once.
		uniqueColumns = new String[] { "AC_NUM" };

		AccountBookReadme accountBookReadme=new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(AccountBookReadme.class);

		VariantHolder resultsHolder=new VariantHolder();
		// The holder has three record-set slots, but only slot 0 is seeded; its first record
		// supplies AB_TYPE.
		resultsHolder.value=new RecordSet[3];
		((Object[] )resultsHolder.value)[0]=new TransientRecordSet();

		VariantHolder failedValueHolder=new VariantHolder();

		//获取账本信息
		if(!accountBookReadme.refresh(resultsHolder,failedValueHolder)){
			throw new Exception((String)failedValueHolder.value);
		}

		accountBookType=((RecordSet[ ])resultsHolder.value)[0].getRecord(0).getField("AB_TYPE").getString();

		// Returns nothing, so prepared has no work to do.
		return null;
	}

	protected void prepared(Object obj) {
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder failedValueHolder = new VariantHolder();
		
		// Same scheme as view: insert, modify and delete share this single privilege result.
		canView = SysUserPaHelper.validate(null, "GENERAL_LEDGER_INITIALIZE", Global.UNKNOWN_ID, failedValueHolder);
		
		canInsert = canView;
		
		canModify = canView;
		
		canDelete = canView;
	}

	protected void validateData(ReadWriteRow writeRow, ReadRow readRow)
			throws Exception {
		// AC_ID is set only by the number lookup or by import, so an unresolved account is
		// reported against the visible AC_NUM.
		if (writeRow.isNull("AC_ID")) {
			throw new ColumnRequiredException(
					writeRow.getColumn("AC_NUM"), listTable);
		}
		// Unset balances default to zero.
		if (writeRow.isNull("DB_BAL")) {
			writeRow.setBigDecimal("DB_BAL", BigDecimal.ZERO);
		}

		if (writeRow.isNull("CR_BAL")) {
			writeRow.setBigDecimal("CR_BAL", BigDecimal.ZERO);
		}
	}

	private void buildLayout() throws Exception {
		Column c;

		c = new Column();
		c.setVisible(0);
		c.setModel("GEN_LEDG_I.AC_ID");

		Column acNumColumn = new Column();
		// Custom edit opens the account selector, and validate checks every entered value.
		acNumColumn.setCustomEditable(true);
		acNumColumn.addColumnCustomEditListener(new DataSetAcNumColumnCustomEditListener());
		acNumColumn.addColumnChangeListener(new DataSetAcNumColumnChangeListener());
		acNumColumn.setModel("ACCOUNT.AC_NUM");

		Column acNameColumn = new Column();
		acNameColumn.setEditable(false);
		acNameColumn.setModel("ACCOUNT.AC_NAME");

		Column dbBalColumn = new Column();		
		dbBalColumn.setModel("GEN_LEDG_I.DB_BAL");

		Column crBalColumn = new Column();
		crBalColumn.setModel("GEN_LEDG_I.CR_BAL");
		
		dataSet.setColumns(new Column[] { c, acNumColumn, acNameColumn,
				dbBalColumn, crBalColumn });

		this.setTitle(DataModel.getDefault().getCaption("GEN_LEDG_I"));

		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()*30, listTable.getRowHeight()*15));
		
		mainToolBar.addSeparator();
		
		importButton = new JButton();
		importButton.setAction(importAction);
		importButton.setText("");
		mainToolBar.add(importButton);
	}

	private class DataSetAcNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Uses the first selected account; its AC_NUM is returned and the whole record is kept
			// for validate.
			RecordSet rs =  new AccountFrame().select(
					GeneralLedgerInitializeFrame.this, null, true, false);
			if (rs != null) {
				selectedRecord = rs.getRecord(0);
				
				Variant value = new Variant(Variant.STRING);
				value.setString(selectedRecord.getField("AC_NUM").getString());
				
				return value;
			}
			return null;
		}
	}

	private class DataSetAcNumColumnChangeListener extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value) {
			// Skipped during import so imported rows are taken as they are.
			if (loading) {
				return;
			}

			// A blank entry clears the value, AC_ID and AC_NAME.
			String acNum = value.getString().trim();

			//如果科目编码为空
			if (acNum.length() == 0) {
				value.setNull(1);
				
				dataSet.setAssignedNull("AC_ID");
				
				dataSet.setAssignedNull("AC_NAME");
				
			} else {
				// No matching dialog pick, so the account is fetched by book type and the entered
				// text.
				if (selectedRecord == null
						|| !selectedRecord.getField("AC_NUM").getString()
								.equals(acNum)) {
					Account account = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Account.class);

					VariantHolder resultsHolder = new VariantHolder();
					resultsHolder.value = new TransientRecordSet();

					String key = value.getString();
						
					VariantHolder failedValueHolder = new VariantHolder();
					
					try {
						if (!account.get(accountBookType,key, resultsHolder, failedValueHolder)) {
							throw new Exception((String) failedValueHolder.value);
						}
						// The first result takes the place of a picked record, so the common code
						// below fills the id and name.
						selectedRecord = ((RecordSet) resultsHolder.value).getRecord(0);

						// A record whose IS_DTL flag is false produces a message, clears the
						// number, id and name, and returns without raising an error.
						if (!BoolStr.getBoolean(selectedRecord.
								getField("IS_DTL").getString())) {
							JOptionPane.showMessageDialog(GeneralLedgerInitializeFrame.this, messages
									.getString("MSG_ACCOUNT_MUST_BE_DTL"),
									GeneralLedgerInitializeFrame.this.getTitle(),
									0);

							dataSet.setAssignedNull("AC_NUM");
							
							dataSet.setAssignedNull("AC_ID");	
							
							dataSet.setAssignedNull("AC_NAME");	

							selectedRecord = null;
							return;
						}
					} catch (Exception e) {
						// Every failure, including the server's own message, is rethrown as a
						// column-bound error with code 1004.
						throw new DataAwareException(1004, e.getMessage(), column, null);
					}
				}

				// Both the picked path and the looked-up path end here.
				dataSet.setBigDecimal("AC_ID", selectedRecord.getField("AC_ID")
						.getNumber());

				dataSet.setString("AC_NAME", selectedRecord.getField("AC_NAME")
						.getString());
				//清空selectedRecord
				selectedRecord = null;
			}
		}
	}
	
	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"),null);
			putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// Imports rows from the general ledger, using its final balances (FNL_DB_BAL,
			// FNL_CR_BAL) as the opening DB_BAL and CR_BAL. For example, a final debit of 500
			// becomes DB_BAL 500.
			RecordSet rs = new GeneralLedgerFrame().select(
					GeneralLedgerInitializeFrame.this, null, true, true);

			if (rs == null) {
				return;
			}else{
				loading = true;
				try {
					for (int i=0; i<rs.recordCount(); i++) {
						dataSet.insertRow(false);
						
						dataSet.setBigDecimal("AC_ID", rs.getRecord(i).getField("AC_ID").getNumber());
						dataSet.setString("AC_NUM", rs.getRecord(i).getField("AC_NUM").getString());
						dataSet.setString("AC_NAME", rs.getRecord(i).getField("AC_NAME").getString());						
						dataSet.setBigDecimal("DB_BAL", rs.getRecord(i).getField("FNL_DB_BAL").getNumber());
						dataSet.setBigDecimal("CR_BAL", rs.getRecord(i).getField("FNL_CR_BAL").getNumber());
						
						// Each imported row is posted as soon as it is filled.
						dataSet.post();
					}
				} finally {
					// loading is reset in finally, even if a row fails; the frame is marked dirty
					// only when rows were imported.
					loading = false;
					if(rs.recordCount()>0) {
						setModified(true);
					}
				}					
			}
		}
	}
}
