/*
 * Shows a read-only list of offline deposit transactions and lets the user reverse selected ones.
 * prepareData names DepositOfflineTransaction as the entity and supplies the DOC_TYPE code set,
 * and prepared registers a CARD_BOUND condition for the filter panel. initComponents lays out the
 * dataset columns and hides the new, save, cancel and delete controls. The reverse action gathers
 * distinct reference numbers from selected rows that are neither cancelled nor checked, then
 * reverses them one by one through a remote DepositOfflineTransaction stub on the frame's worker.
 * A hook then marks the matching rows cancelled in the local dataset.
 */
package com.jalratro.crosslink.customer.settle.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.settle.intf.DepositOfflineTransaction;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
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

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class DepositOfflineTransactionFrame extends SingleDataSetFrame {
	private JButton reverseButton;
	private ReverseAction reverseAction = new ReverseAction();

	public DepositOfflineTransactionFrame() {
		this.initComponents();
		this.pack();
	}

	protected Object prepareData() throws Exception {
		this.entityClass = DepositOfflineTransaction.class;
		return new RecordSet[] { SysCodeHelper.getRecordSet("DOC_TYPE") };
	}

	@Override
	protected void prepared(Object prepareResult) throws Exception {
		ConditionTree condTree = new ConditionTree();

		// An OR node holding a single leaf, so the tree reduces to CARD_STATUS = "A"; further
		// alternatives would be added as siblings of that leaf.
		ConditionJointNode jointNode = new ConditionJointNode("OR");
		condTree.addChildLast(condTree.getRoot(), jointNode);

		ConditionLeafNode leafNode = new ConditionLeafNode("CARD_STATUS", 22, "=");
		leafNode.setString("A");
		condTree.addChildLast(jointNode, leafNode);

		// The tree is stored as the filter panel variable CARD_BOUND rather than applied here.
		this.dataSetFilterPanel.getVariables().put("CARD_BOUND", condTree);
	}

	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(
				this.conditionItems, new String[] { "CUST_NUM" }, new ConditionValuePickable() {

					public boolean pick(ConditionItem item, VariantHolder<Object> value) {
						Object result = null;

						if (item.name.equals("CUST_NUM")) {
							RecordSet records = CustomerSelectDialog
									.select(DepositOfflineTransactionFrame.this, null, true, false);
							if (records != null) {
								// Several chosen customers yield a String array of numbers, while
								// a single one yields a plain String, so the picked value's type
								// depends on how many were chosen.
								if (records.recordCount() > 1) {
									result = new String[records.recordCount()];
									for (int i = 0; i < records.recordCount(); i++) {
										((String[]) result)[i] = records.getRecord(i).getField("CUST_NUM")
												.getString();
									}
								} else {
									result = records.getRecord(0).getField("CUST_NUM").getString();
								}
							}
						}

						// When the dialog returns null, false is returned and value is left
						// untouched.
						if (result != null) {
							value.value = result;
							return true;
						}
						return false;
					}
				});
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder<String> notation = new VariantHolder<String>();
		this.canView = SysUserPaHelper.validate(null,
				"DEPOSIT_OFFLINE_TRANSACTION_VIEW", Global.UNKNOWN_ID, notation);
		// With insert, modify and delete all off, only the view right decides access; the notation
		// text from the check is not used.
		this.canInsert = false; 
		this.canModify = false; 
		this.canDelete = false; 
	}

	@Override
	protected void initializeFilter(DataSet filterParams) {
		// A single Calendar instance gives both bounds the same instant, so the default filter
		// spans just the current day. Either bound is skipped when the filter has no such column.
		final Calendar calendar = Calendar.getInstance(); 
		
		String dateColName = "FSCL_DATE#TO_DATE";  
		if (filterParams.hasColumn(dateColName) != null) { 
			filterParams.setDate(dateColName, new java.sql.Date(calendar.getTimeInMillis())); 
		} 
		
		dateColName = "FSCL_DATE#FROM_DATE";  
		if (filterParams.hasColumn(dateColName) != null) { 
			filterParams.setDate(dateColName, new java.sql.Date(calendar.getTimeInMillis())); 
		} 
	}

	private void initComponents() {

		// dataSet
		Column column1 = new Column();
		column1.setVisible(0);
		column1.setModel("DA_TX.UNIT_ID");

		Column column2 = new Column();
		column2.setModel("SYS_UNIT.UNIT_CODE");

		Column column3 = new Column();
		column3.setModel("SYS_UNIT.UNIT_NAME");

		Column column4 = new Column();
		column4.setVisible(0);
		column4.setModel("DA_TX.DA_TX_ID");

		Column column5 = new Column();
		column5.setModel("DA_TX.FSCL_DATE");

		Column column6 = new Column();
		column6.setModel("DA_TX.TX_TIME");

		Column column7 = new Column();
		column7.setVisible(0);
		column7.setModel("DA_TX.DA_ID");

		Column column8 = new Column();
		column8.setModel("DA_TX.EGC_SN");

		Column column9 = new Column();
		column9.setModel("DA_TX.CARD_NUM");

		Column column10 = new Column();
		column10.setModel("DA_TX.DOC_TYPE");

		Column column11 = new Column();
		column11.setVisible(0);
		column11.setModel("DA_TX.DOC_UNIT_ID");

		Column column12 = new Column();
		column12.setModel("DA_TX.DOC_NUM");

		Column column13 = new Column();
		column13.setModel("CUST.CUST_NUM");

		Column column14 = new Column();
		column14.setModel("DA_TX.DEP_VAL");

		Column column15 = new Column();
		column15.setModel("DA_TX.PAY_VAL");

		Column column16 = new Column();
		column16.setModel("DA_TX.BALANCE");

		Column column17 = new Column();
		column17.setModel("DA_TX.REMARKS");

		Column column18 = new Column();
		column18.setModel("DA_OF_TX.REF_NUM");

		Column column19 = new Column();
		column19.setModel("DA_OF_TX.CANCELLED");

		Column column20 = new Column();
		column20.setVisible(0);
		column20.setModel("DA_OF_TX.MDR_ID");

		Column column21 = new Column();
		column21.setVisible(0);
		column21.setModel("MDR.MDR_CODE");

		Column column22 = new Column();
		column22.setModel("MDR.MDR_NAME");

		Column column23 = new Column();
		column23.setModel("DA_OF_TX.CHECKED");

		Column column24 = new Column();
		column24.setVisible(0);
		column24.setModel("DOC_UNIT.DOC_UNIT_CODE");

		// The array order, not the variable numbering, fixes the dataset column order: column13
		// (CUST.CUST_NUM) comes after column20, and column23, column21, column24 and column22
		// close the list. Columns set with setVisible(0) stay in the dataset but are hidden.
		this.dataSet.setColumns(new Column[] {
				column1,
				column2,
				column3,
				column4,
				column5,
				column6,
				column7,
				column8,
				column9,
				column10,
				column11,
				column12,
				column14,
				column15,
				column16,
				column17,
				column18,
				column19,
				column20,
				column13,
				column23,
				column21, 
				column24, 
				column22
		});
		this.dataSet.open();

		// this
		this.setTitle(DataModel.getDefault().getCaption("DA_OF_TX"));

		// listTablePane
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 35,
				this.listTable.getRowHeight() * 15));
		// reverseButton
		this.reverseButton = new JButton();
		this.reverseButton.setAction(this.reverseAction);
		// Clearing the text leaves the button showing only the action's icon, while the RUN
		// caption stays on the action.
		this.reverseButton.setText("");
		this.mainToolBar.add(this.reverseButton);

		// listTable
		this.listTable.setSelectionMode(2);

		// Each action is disabled as well as its button hidden, matching the false insert, modify
		// and delete flags set in checkPrivileges.
		this.newAction.setEnabled(false); 
		this.newButton.setVisible(false); 

		this.saveAction.setEnabled(false); 
		this.saveButton.setVisible(false); 

		this.cancelAction.setEnabled(false); 
		this.cancelButton.setVisible(false); 
		// hide the separator following the cancel button
		this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false); 

		this.deleteAction.setEnabled(false); 
		this.deleteButton.setVisible(false); 
	}

	private class ReverseAction extends AbstractAction {
		private ReverseAction() {
			// The caption is RUN but the tooltip is REVERSE. The icon is loaded from the classpath
			// only outside design time, so a GUI builder can create the action without the
			// resource.
			super(DataModel.getDefault().getCaption("RUN"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/run.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("REVERSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// The table is set to selection mode 2 (Swing's multiple-interval selection), so
			// several rows can arrive here. Their table indices are used directly as dataset row
			// numbers in the reads below.
			int[] rows = DepositOfflineTransactionFrame.this.listTable.getSelectedRows();

			if (rows.length == 0) {
				return;
			}

			// Shared, as final, with both the worker and the hook, so the hook updates exactly the
			// references that were sent.
			final ArrayList<String> refNums = new ArrayList<String>();
			// string-typed variants
			Variant cancelledValue = new Variant(Variant.STRING);
			Variant checkedValue = new Variant(Variant.STRING);
			Variant refNumValue = new Variant(Variant.STRING);

			for (int row : rows) {
				DepositOfflineTransactionFrame.this.dataSet.getVariant("CANCELLED", row, cancelledValue);
				DepositOfflineTransactionFrame.this.dataSet.getVariant("CHECKED", row, checkedValue);
				DepositOfflineTransactionFrame.this.dataSet.getVariant("REF_NUM", row, refNumValue);
				// Only rows with both CANCELLED and CHECKED equal to "F" qualify, and each
				// reference is added once. For example, selected rows R1/F/F, R1/F/F and R2/T/F
				// give refNums = [R1].
				if (cancelledValue.getString().equals("F")
						&& checkedValue.getString().equals("F")
						&& refNums.indexOf(refNumValue.getString()) < 0) {
					refNums.add(refNumValue.getString());
				}
			}

			DepositOfflineTransactionFrame.this.worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					VariantHolder<String> notation = new VariantHolder<String>();
					DepositOfflineTransaction bean = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(DepositOfflineTransaction.class);

					// References are reversed in list order, and the first false return throws
					// with the service's notation message, so later references in the list are not
					// attempted.
					for (int i = 0; i < refNums.size(); i++) {
						if (!bean.reverse(refNums.get(i), notation)) {
							throw new Exception(notation.value);
						}
					}

					// Interruption is checked once, after all reverse calls have been made.
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}

					return null;
				}
			});

			DepositOfflineTransactionFrame.this.worker.setHook(new WireWorker.Hook() {

				public void hook(Object result) {
					// The hook clears itself first so that it fires for this run only.
					DepositOfflineTransactionFrame.this.worker.setHook((WireWorker.Hook) null);

					// locate by the REF_NUM column only
					DataRow crRow = new DataRow(DepositOfflineTransactionFrame.this.dataSet, "REF_NUM");
					for (String refNum : refNums) {
						crRow.setString("REF_NUM", refNum);
						// Locate.FIRST moves to the first row with that reference, so only that
						// row is set to "T"; other rows sharing the reference keep their displayed
						// value.
						if (DepositOfflineTransactionFrame.this.dataSet.locate(crRow, Locate.FIRST)) {
							DepositOfflineTransactionFrame.this.dataSet.setString("CANCELLED", "T");
						}
					}
				}
			});

			DepositOfflineTransactionFrame.this.worker.start();
		}
	}
}
