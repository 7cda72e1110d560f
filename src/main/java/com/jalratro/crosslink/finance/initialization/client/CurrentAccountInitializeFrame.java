/*
 * Edits opening balances for current accounts, one row per unit and account type, on top of the
 * SingleDataSetFrame base. buildLayout binds the columns and fills the type pick list from
 * caTypeDataSet, which prepareData and prepared load with CA_TYPE codes. Picking a unit in the
 * dialog stores the chosen record in selectedRecord, and the unit-number change listener then uses
 * it. If the entered number still matches that record, the listener copies the record's ids;
 * otherwise it looks the unit up and clears CA_ID. validateData requires a unit and type, resolves
 * a missing CA_ID from the server and zero-fills balances. The loading flag mutes both listeners
 * during programmatic fills.
 */
package com.jalratro.crosslink.finance.initialization.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.document.client.CurrentAccountFrame;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.crosslink.finance.initialization.intf.CurrentAccountInitialize;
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
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class CurrentAccountInitializeFrame extends SingleDataSetFrame {
	/**
	 * Backs the type pick list with CODE and DESCRIPTION columns; it is empty until prepared
	 * copies in the first record set returned by prepareData.
	 */
	private StorageDataSet caTypeDataSet;

	private JButton importButton;
	/**
	 * Built by the field initializer, which runs before the constructor body, so buildLayout can
	 * attach it to the button.
	 */
	private ImportAction importAction = new ImportAction();
	
	public CurrentAccountInitializeFrame() {
		super();

		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.pack();
	}

	private void buildLayout() throws Exception {
		caTypeDataSet = new StorageDataSet();
		
		Column c;

		// Hidden key column; its CA_ID name matches keyColumns in prepareData and is what
		// validateData fills in.
		c = new Column();
		c.setVisible(0);
		c.setModel("CA_I.CA_ID");
		
		Column caUnitIdColumn = new Column();
		caUnitIdColumn.setVisible(0);
		caUnitIdColumn.setModel("CA.CA_UNIT_ID");

		Column caUnitNumColumn = new Column();
		caUnitNumColumn.setModel("CA_UNIT.CA_UNIT_NUM");
		// Custom-editable, so the editor button calls customEdit below; typed or picked values
		// then pass through the change listener's validate.
		caUnitNumColumn.setCustomEditable(true);
		caUnitNumColumn.addColumnCustomEditListener(new DataSetUnitNumColumnEditListener());
		caUnitNumColumn.addColumnChangeListener(new DataSetUnitNumColumnChangeListener());

		Column caUnitNameColumn = new Column();
		caUnitNameColumn.setEditable(false);
		caUnitNameColumn.setModel("CA_UNIT.CA_UNIT_NAME");

		// Hidden code column written by the description pick list; its change listener clears
		// CA_ID so that validateData resolves the account again for the new type.
		Column caTypeColumn = new Column();
		caTypeColumn.addColumnChangeListener(new DataSetCaTypeColumnChangeListener());
		caTypeColumn.setVisible(0);
		caTypeColumn.setModel("CA.CA_TYPE");
		
		Column caTypeDescColumn = new Column();
		// Looks up DESCRIPTION in caTypeDataSet and copies the matching CODE into this row's
		// CA_TYPE, with integrity enforcement turned on.
		caTypeDescColumn.setPickList(new PickListDescriptor(caTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CA_TYPE" }, "DESCRIPTION", true));
		caTypeDescColumn.setModel("SYS_CODE_DESC.CA_TYPE_DESC");

		Column dbBalColumn = new Column();
		dbBalColumn.setModel("CA_I.DB_BAL");
		
		Column crBalColumn = new Column();
		crBalColumn.setModel("CA_I.CR_BAL");
		
		Column dbMemoBalColumn = new Column();
		dbMemoBalColumn.setModel("CA_I.DB_MEMO_BAL");
		
		Column crMemoBalColumn = new Column();
		crMemoBalColumn.setModel("CA_I.CR_MEMO_BAL");
		
		// The rest of this class refers to columns by the part of each model name after the dot,
		// for example CA_UNIT_ID or DB_MEMO_BAL.
		dataSet.setColumns(new Column[] { c, caUnitIdColumn, caUnitNumColumn, caUnitNameColumn, caTypeColumn,
										  caTypeDescColumn, dbBalColumn, crBalColumn, dbMemoBalColumn, crMemoBalColumn });

		// The INITIALIZE_OBJECT caption is used as a MessageFormat pattern, and the CA_LEDG
		// caption fills its first placeholder.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INITIALIZE_OBJECT"),
										   DataModel.getDefault().getCaption("CA_LEDG")));
		
		mainToolBar.addSeparator();
		importButton = new JButton();
		importButton.setAction(importAction);
		// setAction copies the action's name into the button text, so clearing it afterwards
		// leaves an icon-only button.
		importButton.setText("");
		mainToolBar.add(importButton);

		// Sizes the list in row-height units: with rows 20 pixels high this is 600 by 300.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()*30, listTable.getRowHeight()*15));
	}

	protected Object prepareData() throws Exception {
		entityClass = CurrentAccountInitialize.class;
		
		keyColumns = new String[] { "CA_ID" };
		
		// The same unit number combined with the same type is declared unique, so one unit can
		// hold several rows as long as their types differ.
		uniqueColumns = new String[] { "CA_UNIT_NUM", "CA_TYPE" };

		// prepared reads index 0 of this array as the account-type code set.
		return new RecordSet[] { SysCodeHelper.getRecordSet("CA_TYPE") };
	}

	protected void prepared(Object obj) {
		RecordSet[] results = (RecordSet[]) obj;
		
		DataSetHelper.loadFromRecordSet(caTypeDataSet, results[0]);
	}

	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "CA_UNIT_NUM" }, new ConditionValuePickable() {
			@Override
			public boolean pick(ConditionItem conditionItem,
					VariantHolder<Object> valueHolder) {
				Object o = null;
				RecordSet rs;

				if (conditionItem.name.equals("CA_UNIT_NUM")) {
					// Unit chooser scoped to the OWNER_ID value from the consumer environment.
					rs = SysOwnerUnitSelectDialog.select(
							CurrentAccountInitializeFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
							null,
							null,
							true,
							true);

					if (rs != null) {
						// Several selected units become a String array of unit numbers, and a
						// single selection becomes one String.
						if (rs.recordCount() > 1) {
							o = new String[rs.recordCount()];

							for (int i = 0; i < rs.recordCount(); i++) {
								((String[]) o)[i] = rs.getRecord(i).getField(
										"UNIT_NUM").getString();
							}
						} else {
							o = rs.getRecord(0).getField("UNIT_NUM").getString();
						}
					}
				}

				if (o != null) {
					valueHolder.value = o;
				}

				// True only when something was picked; on cancel the holder keeps its previous
				// value.
				return (o != null);
			}
		});
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder failedValueHolder = new VariantHolder();
		
		canView = SysUserPaHelper.validate(null, "CURRENT_ACCOUNT_INITIALIZE", Global.UNKNOWN_ID, failedValueHolder);
		
		// Insert, modify and delete all follow the view privilege.
		canInsert = canView;
		
		canModify = canView;
		
		canDelete = canView;
	}

	protected void validateData(ReadWriteRow writeRow, ReadRow readRow)
			throws Exception {
		// Required-field errors point at the visible columns (unit number, type description), not
		// at the hidden id columns the user cannot edit.
		if (writeRow.isNull("CA_UNIT_ID")) {
			throw new ColumnRequiredException(writeRow
					.getColumn("CA_UNIT_NUM"), listTable);
		}

		if (writeRow.isNull("CA_TYPE")) {
			throw new ColumnRequiredException(writeRow
					.getColumn("CA_TYPE_DESC"), listTable);
		}

		// CA_ID is empty after a typed unit or a type change, because both listeners clear it. The
		// server is then queried with owner, unit id and type, and the first returned record
		// supplies the id.
		if (writeRow.isNull("CA_ID")) {
			CurrentAccount cielg = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(CurrentAccount.class);

			VariantHolder resultsHolder = new VariantHolder();
			// The server fills this seeded record set.
			resultsHolder.value = new TransientRecordSet();

			VariantHolder failedValueHolder = new VariantHolder();

			if (!cielg.get(
					new Object[] {Consumer.getDefaultConsumer().getEnv("OWNER_ID"), writeRow.getBigDecimal("CA_UNIT_ID"), writeRow.getString("CA_TYPE") },
					resultsHolder, failedValueHolder)) {
				// The server's failure text becomes the save error.
				throw new RuntimeException((String) failedValueHolder.value);
			}

			writeRow.setBigDecimal("CA_ID", ((RecordSet) resultsHolder.value)
					.getRecord(0).getField("CA_ID").getNumber());
			
		}

		// Missing balances become zero: a row with only DB_BAL = 100 saves CR_BAL, DB_MEMO_BAL and
		// CR_MEMO_BAL as 0.
		if (writeRow.isNull("DB_BAL")) {
			writeRow.setBigDecimal("DB_BAL", BigDecimal.ZERO);
		}

		if (writeRow.isNull("CR_BAL")) {
			writeRow.setBigDecimal("CR_BAL", BigDecimal.ZERO);
		}

		if (writeRow.isNull("DB_MEMO_BAL")) {
			writeRow.setBigDecimal("DB_MEMO_BAL", BigDecimal.ZERO);
		}

		if (writeRow.isNull("CR_MEMO_BAL")) {
			writeRow.setBigDecimal("CR_MEMO_BAL", BigDecimal.ZERO);
		}
	}
	
	/**
	 * Passes the dialog result from customEdit to the unit-number validate, which reads it and
	 * then clears it.
	 */
	private Record selectedRecord;

	private class DataSetUnitNumColumnEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			// Returns the first selected account's unit number as the new cell value and keeps the
			// whole record for validate; null means no new value.
			RecordSet rs = new CurrentAccountFrame().select(
					CurrentAccountInitializeFrame.this, null, false, true);

			if (rs != null) {
				selectedRecord = rs.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(selectedRecord.getField("CA_UNIT_NUM").getString());

				return value;
			}

			return null;
		}
	}

	private class DataSetUnitNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Skipped during programmatic fills, so import and the copy below trigger no lookups.
			if (loading) {
				return;
			}

			String caUnitNum = value.getString().toString().trim();

			// A blank entry nulls the value and CA_UNIT_ID.
			if (caUnitNum.length() == 0) {
				value.setNull(1);

				dataSet.setAssignedNull("CA_UNIT_ID");
			} else {
				// If there was no dialog pick, or the text was changed afterwards, the entry is
				// treated as typed. For example, picking U01 and then editing it to U02 takes this
				// branch and looks U02 up as a unit.
				if (selectedRecord == null
						|| !selectedRecord.getField("CA_UNIT_NUM").getString()
								.equals(caUnitNum)) {
					dataSet.setAssignedNull("CA_ID");					
					
					VariantHolder resultsHolder = new VariantHolder();
					resultsHolder.value = new TransientRecordSet();
					
					VariantHolder failedValueHolder = new VariantHolder();
					
					if (!SysUnitHelper.get(
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
							caUnitNum,
							"PT",
							true,
							CurrentAccountInitializeFrame.this, resultsHolder,
							failedValueHolder)) {						
						// Throwing from validate rejects the entered value and shows the lookup's
						// failure message.
						throw new Exception((String) failedValueHolder.value);
					}

					// Replaces the entry with the unit number the server returns.
					value.setString(((RecordSet) resultsHolder.value).getRecord(0).getField("UNIT_NUM").getString());
					dataSet.setBigDecimal("CA_UNIT_ID", ((RecordSet) resultsHolder.value).getRecord(0).getField("UNIT_ID").getNumber());
					dataSet.setString("CA_UNIT_NAME", ((RecordSet) resultsHolder.value).getRecord(0).getField("UNIT_NAME").getString());
				} else {
					
					// Text still matches the picked account: its id, type, unit id and name are
					// copied.
					dataSet.setBigDecimal("CA_ID", selectedRecord.getField("CA_ID").getNumber());
					
					// Without loading, setting CA_TYPE would fire the type listener and clear the
					// CA_ID just set.
					loading = true;
					try {						
						dataSet.setString("CA_TYPE", selectedRecord.getField("CA_TYPE").getString());					
					} finally {
						loading = false;
					}
					dataSet.setBigDecimal("CA_UNIT_ID", selectedRecord.getField("CA_UNIT_ID").getNumber());
					dataSet.setString("CA_UNIT_NAME", selectedRecord.getField("CA_UNIT_NAME").getString());
				}

				// Cleared so a later typed edit is not matched against a stale pick.
				selectedRecord = null;
			}
		}
	}

	private class DataSetCaTypeColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (loading) {
				return;
			}

			// Any user change of type makes the stored account id invalid for the row.
			dataSet.setAssignedNull("CA_ID");
		}
	}

	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"),null);
			// Icon is loaded from the classpath through the class loader.
			putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// Each selected current account becomes a new row carrying its ids, names, type and
			// four balances.
			RecordSet rs = new CurrentAccountFrame().select(
					CurrentAccountInitializeFrame.this, null, true, true);

			if (rs != null) {
				// loading stops the type listener from clearing the imported CA_ID and stops the
				// unit listener from running lookups.
				loading = true;
				try {
					for (int i=0; i<rs.recordCount(); i++) {
						// Inserts each new row after the current one.
						dataSet.insertRow(false);
						
						dataSet.setBigDecimal("CA_ID", rs.getRecord(i).getField("CA_ID").getNumber());
						dataSet.setBigDecimal("CA_UNIT_ID", rs.getRecord(i).getField("CA_UNIT_ID").getNumber());
						dataSet.setString("CA_UNIT_NUM", rs.getRecord(i).getField("CA_UNIT_NUM").getString());
						dataSet.setString("CA_UNIT_NAME", rs.getRecord(i).getField("CA_UNIT_NAME").getString());						
						dataSet.setString("CA_TYPE", rs.getRecord(i).getField("CA_TYPE").getString());						
						dataSet.setBigDecimal("DB_BAL", rs.getRecord(i).getField("DB_BAL").getNumber());
						dataSet.setBigDecimal("CR_BAL", rs.getRecord(i).getField("CR_BAL").getNumber());
						dataSet.setBigDecimal("DB_MEMO_BAL", rs.getRecord(i).getField("DB_MEMO_BAL").getNumber());
						dataSet.setBigDecimal("CR_MEMO_BAL", rs.getRecord(i).getField("CR_MEMO_BAL").getNumber());
					}
				} finally {
					// In finally, so the flag is reset even if a row fails partway.
					loading = false;
					// Marks the frame dirty only when at least one row was imported.
					if(rs.recordCount()>0) {
						setModified(true);
					}
				}
			}
		}
	}
}
