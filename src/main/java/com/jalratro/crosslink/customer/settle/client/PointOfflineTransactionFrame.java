/*
 * Shows offline point transactions in a read-only list and lets the user reverse selected ones on
 * the server. prepareData fetches three lookup record sets (document type codes, brands, boolean
 * codes), and prepared loads them into the lookup data sets by the same array indexes; those data
 * sets back the description pick-list columns. The fiscal-date filter defaults to today, and the
 * customer-number condition is filled from a customer selection dialog. ReverseAction gathers
 * distinct reference numbers from the selected rows and calls the remote reverse for each one in a
 * background worker. Its hook then marks the matching local rows as cancelled.
 */
package com.jalratro.crosslink.customer.settle.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.settle.intf.PointOfflineTransaction;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.ListSelectionModel;

public class PointOfflineTransactionFrame extends SingleDataSetFrame {
	/**
	 * Shared by the toolbar button built in buildLayout, which supplies the button's icon and
	 * tooltip.
	 */
	private ReverseAction reverseAction = new ReverseAction();

	private JButton reverseButton;

	/**
	 * Lookup sources for the pick-list columns; they stay empty until prepared loads the server
	 * record sets into them.
	 */
	private StorageDataSet brandDataSet;
	private StorageDataSet docTypeDataSet;
	private StorageDataSet booleanDataSet;

	/**
	 * pack still runs if buildLayout throws, and the pack override below switches the list to
	 * multi-row selection.
	 */
	public PointOfflineTransactionFrame() {
		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	private void buildLayout() throws Exception {
		brandDataSet = new StorageDataSet();
		docTypeDataSet = new StorageDataSet();
		booleanDataSet = new StorageDataSet();

		// Create columns
		Column unitIdCol = new Column();
		Column unitCodeCol = new Column();
		Column unitNameCol = new Column();
		Column paTxIdCol = new Column();
		Column txDateCol = new Column();
		Column txTimeCol = new Column();
		Column fsclDateCol = new Column();
		Column custIdCol = new Column();
		Column custNumCol = new Column();
		Column custNameCol = new Column();
		Column custOwnerIdCol = new Column();
		Column custOwnerNumCol = new Column();
		Column custOwnerNameCol = new Column();
		Column brandIdCol = new Column();
		Column brandNameCol = new Column();
		Column cardNumCol = new Column();
		Column docTypeCol = new Column();
		Column docTypeDescCol = new Column();
		Column docUnitIdCol = new Column();
		Column docUnitCodeCol = new Column();
		Column docNumCol = new Column();
		Column pntPsCol = new Column();
		Column pntEncCol = new Column();
		Column pntAvlCol = new Column();
		Column cancelledCol = new Column();
		Column cancelledDescCol = new Column();
		Column mdrIdCol = new Column();
		Column mdrCodeCol = new Column();
		Column mdrNameCol = new Column();
		Column checkedCol = new Column();
		Column checkedDescCol = new Column();
		Column remarksCol = new Column();
		Column refNumCol = new Column();

		// Setup columns
		unitIdCol.setVisible(0);
		unitIdCol.setModel("PA_OF_TX.UNIT_ID");

		unitCodeCol.setModel("SYS_UNIT.UNIT_CODE");

		unitNameCol.setModel("SYS_UNIT.UNIT_NAME");

		paTxIdCol.setModel("PA_OF_TX.PA_TX_ID");
		paTxIdCol.setVisible(0);

		// REF_NUM is the key ReverseAction reads from each selected row and later uses to locate
		// rows to mark cancelled.
		refNumCol.setModel("PA_OF_TX.REF_NUM");

		fsclDateCol.setModel("PA_TX.FSCL_DATE");

		txTimeCol.setModel("PA_TX.TX_TIME");

		txDateCol.setModel("PA_TX.TX_DATE");

		custIdCol.setVisible(0);
		custIdCol.setModel("PA_TX.CUST_ID");

		custNumCol.setModel("CUST.CUST_NUM");

		custNameCol.setModel("CUST.CUST_NAME");

		custOwnerIdCol.setVisible(0);
		custOwnerIdCol.setModel("PA_TX.CUST_OWNER_ID");

		custOwnerNumCol.setVisible(0);
		custOwnerNumCol.setModel("CUST_OWNER.CUST_OWNER_NUM");

		custOwnerNameCol.setVisible(0);
		custOwnerNameCol.setModel("CUST_OWNER.CUST_OWNER_NAME");

		brandIdCol.setVisible(0);
		brandIdCol.setModel("PA_TX.BRAND_ID");

		brandNameCol.setCalcType(3);
		// Fills BRAND_NAME from brandDataSet by matching its BRAND_ID against this row's BRAND_ID.
		brandNameCol.setPickList(new PickListDescriptor(brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
				new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		brandNameCol.setModel("BRAND.BRAND_NAME");

		cardNumCol.setModel("PA_TX.CARD_NUM");

		docTypeCol.setVisible(0);
		docTypeCol.setModel("PA_TX.DOC_TYPE");

		// Resolves the hidden DOC_TYPE code to its DESCRIPTION through the DOC_TYPE system codes.
		docTypeDescCol.setPickList(new PickListDescriptor(docTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		docTypeDescCol.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

		docUnitIdCol.setVisible(0);
		docUnitIdCol.setModel("PA_TX.DOC_UNIT_ID");

		docUnitCodeCol.setVisible(0);
		docUnitCodeCol.setModel("DOC_UNIT.DOC_UNIT_CODE");

		docNumCol.setModel("PA_TX.DOC_NUM");

		pntPsCol.setModel("PA_TX.PNT_PS");

		pntEncCol.setModel("PA_TX.PNT_ENC");

		pntAvlCol.setModel("PA_TX.PNT_AVL");

		cancelledCol.setVisible(0);
		// The hidden CANCELLED code is read by ReverseAction, which skips rows where it is not
		// "F", and is set to "T" after a reversal.
		cancelledCol.setModel("PA_OF_TX.CANCELLED");

		// cancelledDescCol and checkedDescCol share booleanDataSet; each maps its own hidden code
		// column to a description.
		cancelledDescCol.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		cancelledDescCol.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		mdrIdCol.setVisible(0);
		mdrIdCol.setModel("PA_OF_TX.MDR_ID");

		mdrCodeCol.setVisible(0);
		mdrCodeCol.setModel("MDR.MDR_CODE");

		mdrNameCol.setModel("MDR.MDR_NAME");

		checkedCol.setVisible(0);
		// The hidden CHECKED code must be "F" for a row to be reversed.
		checkedCol.setModel("PA_OF_TX.CHECKED");

		checkedDescCol.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CHECKED" }, "DESCRIPTION", true));
		checkedDescCol.setModel("SYS_CODE_DESC.CHECKED_DESC");

		remarksCol.setModel("PA_TX.REMARKS");

		// Active data set
		dataSet.setColumns(new Column[] { unitIdCol, unitCodeCol, unitNameCol,
				paTxIdCol, fsclDateCol, txTimeCol, txDateCol, custIdCol,
				custOwnerIdCol, custNumCol, custNameCol, custOwnerNumCol,
				custOwnerNameCol, brandIdCol, brandNameCol, cardNumCol,
				docTypeCol, docTypeDescCol, docUnitIdCol, docUnitCodeCol,
				docNumCol, pntPsCol, pntEncCol, pntAvlCol, cancelledCol,
				cancelledDescCol, mdrIdCol, mdrCodeCol, mdrNameCol,
				checkedCol, checkedDescCol, remarksCol, refNumCol });
		dataSet.open();

		// Setup self
		setTitle(DataModel.getDefault().getCaption("PA_OF_TX"));

		// Sized in row heights: for a row height of 20, the pane asks for 700 by 300 pixels.
		listTablePane
				.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
						listTable.getRowHeight() * 15));

		reverseButton = new JButton();
		reverseButton.setAction(reverseAction);
		// The button shows only the icon; its hover text comes from the action's
		// SHORT_DESCRIPTION.
		reverseButton.setText("");
		mainToolBar.add(reverseButton);

		// Disable default create、modify、delete actions
		newAction.setEnabled(false);
		newButton.setVisible(false);
		saveAction.setEnabled(false);
		saveButton.setVisible(false);
		cancelAction.setEnabled(false);
		cancelButton.setVisible(false);
		// Hides the toolbar component placed directly after the cancel button, so it is not left
		// on its own once the edit buttons are hidden.
		mainToolBar.getComponent(
				mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(
				false);
		deleteAction.setEnabled(false);
		deleteButton.setVisible(false);
	}

	@Override
	protected void prepared(Object prepared) throws Exception {
		// Indexes match prepareData: 0 is DOC_TYPE, 1 is brands, 2 is BOOLEAN.
		RecordSet recordSets[] = (RecordSet[]) prepared;

		DataSetHelper.loadFromRecordSet(docTypeDataSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(brandDataSet, recordSets[1]);
		DataSetHelper.loadFromRecordSet(booleanDataSet, recordSets[2]);
	}

	@Override
	protected void prepareConditions() {
		// Only the CUST_NUM condition gets a picker. Other names fall through with ret null, so
		// pick returns false.
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "CUST_NUM" }, new ConditionValuePickable() {
					@Override
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> value) {
						Object ret = null;

						if (conditionItem.name.equals("CUST_NUM")) {
							RecordSet rs = CustomerSelectDialog.select(
									PointOfflineTransactionFrame.this, null,
									true, false);

							// If the dialog gives back more than one record, the condition value
							// becomes an array of customer numbers. With exactly one record it
							// becomes a single string.
							if (rs != null)
								if (rs.recordCount() > 1) {
									String[] custNumArray = new String[rs
											.recordCount()];

									for (int i = 0; i < rs.recordCount(); i++)
										custNumArray[i] = rs.getRecord(i)
												.getField("CUST_NUM")
												.getString();

									ret = custNumArray;
								} else
									ret = rs
											.getRecord(0)
											.getField("CUST_NUM")
											.getString();
						}

						// value is left untouched when nothing was picked, and false reports that
						// to the caller.
						if (ret != null)
							value.value = ret;

						if (ret != null)
							return true;

						return false;
					}
				});
	}

	@Override
	protected Object prepareData() throws Exception {
		// Sets entityClass before anything is fetched.
		entityClass = PointOfflineTransaction.class;

		RecordSet recordSets[] = new RecordSet[3];

		recordSets[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
		recordSets[1] = BrandHelper.getRecordSet();
		recordSets[2] = SysCodeHelper.getRecordSet("BOOLEAN");

		return recordSets;
	}

	@Override
	protected void initializeFilter(DataSet filterDataSet) {
		// Both bounds get the same current date, so the default filter covers today only. Each
		// bound is set only if the filter data set actually has that column.
		Calendar calendar = Calendar.getInstance();

		String columnName = "FSCL_DATE#TO_DATE";

		if (filterDataSet.hasColumn(columnName) != null)
			filterDataSet.setDate(columnName,
					new Date(calendar.getTimeInMillis()));

		columnName = "FSCL_DATE#FROM_DATE";

		if (filterDataSet.hasColumn(columnName) != null)
			filterDataSet.setDate(columnName,
					new Date(calendar.getTimeInMillis()));
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder value = new VariantHolder();

		// Viewing depends on the POINT_OFFLINE_TRANSACTION_VIEW privilege. Insert, modify and
		// delete are always off, which matches the hidden edit buttons.
		canView = SysUserPaHelper.validate(null,
				"POINT_OFFLINE_TRANSACTION_VIEW", Global.UNKNOWN_ID, value);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	private class ReverseAction extends AbstractAction {
		public ReverseAction() {
			// Labelled with the RUN caption and the run.png icon, with the REVERSE caption as
			// tooltip. The icon is skipped at design time.
			super(DataModel.getDefault().getCaption("RUN"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/run.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REVERSE"));
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			final int[] rowIndexes = listTable.getSelectedRows();
			final ArrayList refNums = new ArrayList();
			// These three holders are reused for every row read in the loop below.
			final Variant cancelled = new Variant(Variant.STRING);
			final Variant checked = new Variant(Variant.STRING);
			final Variant refNum = new Variant(Variant.STRING);

			if (rowIndexes.length == 0)
				return;

			// Collect distinct reference numbers of rows neither cancelled nor checked
			for (int i = 0, n = rowIndexes.length; i < n; i++) {
				dataSet.getVariant("CANCELLED", rowIndexes[i], cancelled);
				dataSet.getVariant("CHECKED", rowIndexes[i], checked);
				dataSet.getVariant("REF_NUM", rowIndexes[i], refNum);

				// Keeps only rows whose CANCELLED and CHECKED codes are both "F", and each
				// reference number only once. Selected rows with references A, A, B, all "F", give
				// the list [A, B].
				if (cancelled.getString().equals("F")
						&& checked.getString().equals("F")
						&& refNums.indexOf(refNum.getString()) < 0)
					refNums.add(refNum.getString());
			}

			// The work and hook closures capture the final refNums list built above.
			worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					VariantHolder message = new VariantHolder();
					Consumer consumer = Consumer.getDefaultConsumer();
					RMIProxy proxy = new RMIProxy(consumer.getSession());
					PointOfflineTransaction pointOfflineTransaction = proxy
							.newStub(PointOfflineTransaction.class);

					int n = refNums.size();

					for (int i = 0; i < n; i++) {
						// A false result stops the loop with the server's message. Reference
						// numbers already reversed stay reversed, and the rest are not attempted.
						if (!pointOfflineTransaction.reverse(
								(String) refNums.get(i),
								message))
							throw new Exception((String) message.value);

						// Checking for interruption between calls lets a cancelled run stop after
						// the current reversal.
						if (Thread.interrupted())
							throw new InterruptedException();
					}

					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object ret) {
					// The worker is a shared field, so the hook clears itself to keep a later
					// worker run from repeating this marking.
					worker.setHook(null);

					// A one-column row used only as the search key for REF_NUM.
					DataRow dataRow = new DataRow(dataSet, "REF_NUM");

					// Mark reversed transactions as cancelled
					for (Iterator i = refNums.iterator(); i.hasNext();) {
						String refNum = (String) i.next();

						dataRow.setString("REF_NUM", refNum);
						// Only the first row matching the reference number is located and marked
						// cancelled.
						if (dataSet.locate(dataRow, Locate.FIRST))
							dataSet.setString("CANCELLED", "T");
					}
				}
			});
			// Starting the worker runs work and then the hook set above.
			worker.start();
		}
	}

	@Override
	public void pack() {
		// Multiple-interval selection is set after super.pack so that ReverseAction can act on
		// several rows at once.
		super.pack();

		listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}
}
