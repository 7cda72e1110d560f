package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.config.intf.CustomerGrade;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.client.LunarDateSelectDialog;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnelOfType;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.util.LunarCalendar;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class CustomerFrame extends MasterDetailFrame {

	private JTextField custNumSearchField;

	private StorageDataSet custItemDataSet;

	private StorageDataSet itemDataSet;


	private String gradePattern = "";

	private RecordSet attributeRecordSet = new RecordSet();

	private StorageDataSet attributeDataSet;

	private JdbTextField bookerCodeField;

	private boolean ignoreChanges = false;

	private StorageDataSet brandDataSet;

	private StorageDataSet addressDataSet2;

	private CustomerFrame.BrandDeleteAction brandDeleteAction = new CustomerFrame.BrandDeleteAction();

	private JdbTable brandTable;

	private JLabel custGrdLabel;

	private StorageDataSet portraitDataSet;

	private class CustAttrDataSetLoadListener implements LoadListener {
		public void dataLoaded(LoadEvent e) {
			// The loading flag is always reset in the finally block, so a failed load cannot leave
			// this data set marked as loading.
			detailLoadings.put(attributeDataSet, true);

			try {
				// An empty attribute set clears the panel instead of loading an empty record set.
				if (attributeDataSet.getRowCount() > 0) {
					// The shared record set is cleared first so attributes from the previously
					// shown customer are not carried over.
					attributeRecordSet.clear();
					DataSetHelper.saveToRecordSet(attributeDataSet,
							attributeRecordSet, true, null);
					propertyPanel.load(attributeRecordSet);
				} else
					propertyPanel.load(null);
			} catch (Exception ex) {
				// A failure while copying attributes leaves the property panel as it was; the
				// exception is not reported.
				return;
			} finally {
				detailLoadings.put(attributeDataSet, false);
			}

		}
	}

	private PropertyListPanel propertyPanel;

	private class CustBrandDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			/* Obtain the state of edit */
			boolean inserting = brandDataSet.isEditingNewRow();

			brandDeleteAction.setEnabled(!inserting);
			brandDeleteAction.setEnabled(inserting);
		}
	}

	private class CustBrandDataSetCustGrdColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column col, Variant newVal) {
			if (ignoreChanges)
				return;

			// An empty grade is stored as null and no remote lookup is made.
			if (newVal.getString().length() == 0)
				newVal.setNull(1);
			else {
				CustomerGrade customerGradeRemote = (CustomerGrade)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CustomerGrade.class);
				VariantHolder recordSetHolder = new VariantHolder();
				recordSetHolder.value = new TransientRecordSet();

				VariantHolder msgHolder = new VariantHolder();

				try {
					// A successful lookup copies the grade's discount rate onto the brand row; a
					// failed lookup raises the server message against the grade column in the
					// brand table.
					if (customerGradeRemote.get(newVal.getString(), recordSetHolder, msgHolder)) {
						RecordSet recordSet = (RecordSet)recordSetHolder.value;

						// Only the first returned record is read.
						dataSet.setBigDecimal("DISC_RATE", recordSet.getRecord(0).getField("DISC_RATE").getNumber());
					} else
						throw new RemoteException((String)msgHolder.value);
				} catch (Exception e) {
					throw new DataAwareException(1004, e.getMessage(), col, brandTable);
				}
			}
		}
	}

	private JdbTable eaTable;

	private class CustBrandDataSetBrandIdColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column col, Variant newVal) {
			// A default grade is derived from the brand id through the grade pattern only when the
			// customer has no external type.
			if (masterDataSet.getString("EX_CUST_TYPE").length() == 0)
				dataSet.setString("CUST_GRD", new PatternedCodeTable(gradePattern).get(new String[]{newVal.getString()}, null));
		}
	}

	private class BrandNewAction extends AbstractAction {
		BrandNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {

			try {
				// Errors are routed to registered DataSet exception listeners with the brand table
				// as source, and rethrown only when no listener is registered.
				brandDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(brandDataSet, brandTable, ex));
				else
					throw ex;
			}
		}
	}

	private JLabel eaLabel;

	private class CustBrandDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow row, RowFilterResponse listener) {
			// The brand row is shown only when a matching BRAND_ID exists in the second address
			// data set.
			DataRow addressRow = new DataRow(addressDataSet2, "BRAND_ID");

			/* Set up the empty row */
			addressRow.setString("BRAND_ID", row.getString("BRAND_ID"));

			if (addressDataSet2.locate(addressRow, 32))
				listener.add();
			else
				listener.ignore();
		}
	}

	private class MasterDataSetBirthdayColumnCustomEditListener implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column col) {
			Date newDate;

			// Returns null when the dialog is cancelled, leaving the birthday unchanged.
			newDate = LunarDateSelectDialog.select(CustomerFrame.this, dataSet.getDate("BIRTHDAY"));

			if (newDate != null) {
				Variant result = new Variant(13);

				// The selected date is converted to java.sql.Date before being stored in the
				// column.
				result.setDate(new java.sql.Date(newDate.getTime()));

				return result;
			}
			return null;
		}
	}

	private class CustItemDataSetLoadListener implements LoadListener {
		public void dataLoaded(LoadEvent e) {
			// While this flag is true, the CHECKED change listener ignores the CHECKED values
			// written below.
			detailLoadings.put(custItemDataSet, true);

			try {
				DataRow dataRow = new DataRow(custItemDataSet, new String[] {"ITEM_TYPE", "ITEM_CODE"});

				// Mark each item as checked when the customer already has it
				for (itemDataSet.first(); itemDataSet.inBounds(); itemDataSet.next()) {
					dataRow.setString("ITEM_TYPE", itemDataSet.getString("ITEM_TYPE"));
					dataRow.setString("ITEM_CODE", itemDataSet.getString("ITEM_CODE"));
					itemDataSet.setBoolean("CHECKED", custItemDataSet.locate(dataRow, 32));
				}

				// Merging makes the computed CHECKED values the baseline, so loading does not
				// leave the item data set looking edited.
				itemDataSet.mergeChanges(true);
			} finally {
				detailLoadings.put(custItemDataSet, false);
			}

			// Runs after the loading flag is cleared, so the view is refreshed in the normal
			// state.
			refreshItemView();
		}
	}

	private class CustItemExDataSetCheckedColumnChangeListener extends ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column col, Variant newVal) {
			// Acts only after the item load has finished, because the load listener sets CHECKED
			// on every item row and those writes must not insert or delete customer items.
			if ((detailLoadings.get(custItemDataSet) != null) && !(Boolean)detailLoadings.get(custItemDataSet) && !ignoreChanges) {
				String itemType = dataSet.getString("ITEM_TYPE");
				String itemCode = dataSet.getString("ITEM_CODE");

				// Rows with an empty item code are never mirrored into the customer item data set.
				if (itemCode.length() == 0)
					return;

				DataRow dataRow = new DataRow(custItemDataSet, new String[] {"ITEM_TYPE", "ITEM_CODE"});

				dataRow.setString("ITEM_TYPE", itemType);
				dataRow.setString("ITEM_CODE", itemCode);

				if (dataSet.getBoolean("CHECKED")) {
					// Inserts only when no matching row exists, so re-checking an item never adds
					// a duplicate customer item.
					if (!custItemDataSet.locate(dataRow, 32) && (itemCode.length() > 0)) {
						custItemDataSet.insertRow(false);
						custItemDataSet.setString("ITEM_TYPE", itemType);
						custItemDataSet.setString("ITEM_CODE", itemCode);
						custItemDataSet.post();
					}
				} else {
					if (custItemDataSet.locate(dataRow, 32))
						custItemDataSet.deleteRow();
				}
			}
		}
	}

	private StorageDataSet auxDataSet;

	private class MasterDataSetAddressColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column col) {
			String addressColumns = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
			// The editor gets and sets the five address columns together; a cancelled dialog
			// returns null and nothing is changed.
			HashMap addressAttributes = AddressEditor.defaultEditor.edit(CustomerFrame.this, "SYS_UNIT.ADDRESS", AddressEditor.getAddress(dataSet, addressColumns));

			if (addressAttributes != null) {
				/* Assign modifications to data set */
				AddressEditor.setAddress(dataSet, addressColumns, addressAttributes);

				/* Customize the return value */
				Variant result = new Variant();

				// The edited column is returned with its value after setAddress, so the cell shows
				// what was stored.
				result.setString(dataSet.getString(col.getColumnName()));
				return result;
			}
			return null;
		}
	}

	private class CustNumSearchFieldKeyListener extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent e) {
			// Enter starts a search only when the search field holds text.
			if ((e.getKeyChar() == KeyEvent.VK_ENTER) && (custNumSearchField.getText().length() > 0))
				searchAction.actionPerformed(null);
		}
	}

	private class MasterDataSetBookerCodeColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Runs in validate, so an unknown code is rejected before it is stored, and the id and
		 * name are filled from the first matching employee record.
		 */
		public void validate(DataSet dataSet, Column col, Variant newVal) {
			if (ignoreChanges)
				return;

			// Blank or all-space booker codes clear the code along with the booker id and name, so
			// the three fields stay consistent.
			if (newVal.getString().trim().equals("")) {
				newVal.setNull(1);
				dataSet.setAssignedNull("BOOKER_ID");
				dataSet.setAssignedNull("BOOKER_NAME");
			} else {

				SysPersonnelOfType sysPersonnelOfTypeRemote = (SysPersonnelOfType)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysPersonnelOfType.class);
				VariantHolder recordSetHolder = new VariantHolder();
				recordSetHolder.value = new TransientRecordSet();

				VariantHolder msgHolder = new VariantHolder();

				try {
					// Looks the code up among personnel of type EM only, the same type offered by
					// the selection dialog.
					if (sysPersonnelOfTypeRemote.get(newVal.getString(), "EM", recordSetHolder, msgHolder)) {
						RecordSet recordSet = (RecordSet)recordSetHolder.value;

						dataSet.setBigDecimal("BOOKER_ID", recordSet.getRecord(0).getField("PRSNL_ID").getNumber());
						dataSet.setString("BOOKER_NAME", recordSet.getRecord(0).getField("FULL_NAME").getString());
					} else
						throw new Exception((String)msgHolder.value);
				} catch (Exception e) {
					throw new DataAwareException(1004, e.getMessage(), col, bookerCodeField);
				}
			}
		}
	}

	private class MasterDataSetBookerCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column col) {
			// Restricts the selection dialog to personnel of the current owner taken from the
			// client environment.
			BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			RecordSet selected = SysOwnerPersonnelSelectDialog.select(CustomerFrame.this, ownerId, "EM", null, false, false);

			if (selected != null) {
				Variant result = new Variant(16);

				// Returns the code only; the booker id and name are then filled in by the booker
				// code validation.
				result.setString(selected.getRecord(0).getField("PRSNL_CODE").getString());
				return result;
			}
			return null;
		}
	}

	private class BrandDeleteAction extends AbstractAction {
		BrandDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {

			try {
				if (brandTable.getSelectedRowCount() > 1) {
					int[] selectedRows = brandTable.getSelectedRows();
					long[] internalRows = new long[selectedRows.length];

					// The first pass only records internal row ids; nothing is deleted yet, so
					// each selected view index still points at the row the user picked.
					for (int i = 0; i < selectedRows.length; i++) {
						brandDataSet.goToRow(selectedRows[i]);
						internalRows[i] = brandDataSet.getInternalRow();
					}

					// Rows are deleted by internal row id captured in the first pass, because
					// deleting by view position would shift the remaining selected indexes after
					// each delete and remove the wrong rows.
					for (long internalRow : internalRows) {
						brandDataSet.goToInternalRow(internalRow);
						brandDataSet.deleteRow();
					}
				} else
					brandDataSet.deleteRow();
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(brandDataSet, brandTable, ex));
				else
					throw ex;
			}
		}
	}

	private class ClearPortraitAction extends AbstractAction {
		ClearPortraitAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clear.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
		}

		public void actionPerformed(ActionEvent e) {
			/*
			 * Clear the portrait and refresh the row status
			 */
			if (portraitDataSet.getByteArray("PORTRAIT").length > 0) {
				portraitDataSet.setAssignedNull("PORTRAIT");

				// The row status is refreshed after clearing, so the frame shows that the record
				// was changed.
				showRowStatus();
			}
		}
	}

	private class MasterDataSetBirthdayColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column col, Variant newVal) {
			if (ignoreChanges)
				return;

			// Keeps the lunar birthday in step with BIRTHDAY: a null birthday clears it, otherwise
			// it is recomputed from the new date.
			if (newVal.isNull())
				dataSet.setAssignedNull("LNR_BHDT");
			else
				dataSet.setBigDecimal("LNR_BHDT", new BigDecimal(LunarCalendar.getLunarDate(newVal.getDate())));
		}
	}

	private class EaNewAction extends AbstractAction {
		EaNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {

			try {
				eaDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(eaDataSet, eaTable, ex));
				else
					throw ex;
			}
		}
	}

	private StorageDataSet eaDataSet;

	private class EaClearAction extends AbstractAction {
		EaClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every row of the data set without asking the user.
			eaDataSet.deleteAllRows();
		}
	}

	private class EaDeleteAction extends AbstractAction {
		EaDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (eaTable.getSelectedRowCount() > 1) {
				int[] selectedRows = eaTable.getSelectedRows();
				long[] internalRows = new long[selectedRows.length];

				// Collect internal row ids before deleting anything, so each selected view index
				// still matches the row the user picked.
				for (int i = 0; i < selectedRows.length; i++) {
					eaDataSet.goToRow(selectedRows[i]);
					internalRows[i] = eaDataSet.getInternalRow();
				}

				// Deletion uses the internal ids captured above, since view positions shift as
				// earlier rows are removed.
				for (long internalRow : internalRows) {
					eaDataSet.goToInternalRow(internalRow);
					eaDataSet.deleteRow();
				}
			} else
				eaDataSet.deleteRow();
		}
	}

	/**
	 * Holds an item's type and code with a label; toString returns the description so the item
	 * shows by its description when displayed.
	 */
	private class CustItemNodeInfo {

		private String itemType;

		private String itemCode;

		private String description;

		@Override
		public String toString() {
			return description;
		}
	}
}
