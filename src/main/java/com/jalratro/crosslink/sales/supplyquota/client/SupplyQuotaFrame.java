/*
 * Defines a single-table editing frame for supply quota rows, where each row is keyed by a unit
 * group and a product class. The user edits the unit group number and product class code either by
 * typing or through a picker dialog. Each column has two listeners that work as a pair: the custom
 * edit listener leaves the picked record in a field, and the change listener consumes it. The
 * change listener reuses that record if its code matches the value being validated, and otherwise
 * looks the record up. It then copies the id and name into the companion columns. The base frame
 * calls prepareData, prepared, checkPrivileges, validateData and prepareConditions to set the
 * entity, the bound filter, the privileges, the row checks and the filter pickers.
 */
package com.jalratro.crosslink.sales.supplyquota.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.sales.supplyquota.intf.SupplyQuota;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysUnitGroupFrame;
import com.jalratro.workbench.document.intf.SysUnitGroup;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.math.BigDecimal;

public class SupplyQuotaFrame extends SingleDataSetFrame {

	/**
	 * Product class record left by the custom edit picker for the change listener to consume; null
	 * means no pick is pending, so the typed code must be looked up.
	 */
	private Record prodClsRecord = null;

	private Record ugRecord = null;

	/**
	 * Unit group picker filter, built lazily by initUgCondition and shared by the column editor
	 * and the condition picker.
	 */
	private ConditionTree ugConditionTree = null;

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * An empty code clears the id and name. Otherwise a pending pick with the same code is
		 * reused, or ProductClassHelper fetches the class. A failed fetch throws its message,
		 * which rejects the value.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String prodClsCode = value.getString();

			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				if (prodClsRecord == null
						|| !prodClsRecord.getField("PROD_CLS_CODE").getString()
								.equals(prodClsCode)) {
					VariantHolder holder = new VariantHolder();
					// Only slot 0 is filled, and the result is read back from slot 0.
					RecordSet[] holders = new TransientRecordSet[2];

					holders[0] = new TransientRecordSet();

					holder.value = holders;

					VariantHolder message = new VariantHolder();

					if (!ProductClassHelper.get(prodClsCode, true,
							SupplyQuotaFrame.this, holder, message))
						throw new Exception((String) message.value);
					else {
						prodClsRecord = ((RecordSet[]) holder.value)[0]
								.getRecord(0);

						// Replaces the entered text with the code from the fetched record, so the
						// stored code matches the lookup result.
						value.setString(prodClsRecord
								.getField("PROD_CLS_CODE").getString());
					}
				}

				dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord
						.getField("PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_NAME", prodClsRecord
						.getField("PROD_NAME").getString());

				// Clearing the pending record forces a fresh lookup on the next edit, even if the
				// same code is typed again.
				prodClsRecord = null;
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the product class dialog and keeps its first record as the pending pick. The
		 * returned code then goes through validate, where the matching code skips a second fetch.
		 * Returns null when the dialog returns nothing.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet classes = ProductClassSelectDialog.select(
					SupplyQuotaFrame.this, null, false, false);

			if (classes != null) {
				prodClsRecord = classes.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(prodClsRecord.getField("PROD_CLS_CODE")
						.getString());

				return value;
			} else
				return null;
		}
	}

	private class DetailDataSetUgNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Follows the same pattern as the product class listener. The lookup key is the owner id
		 * from the session environment plus the unit group number, and the fetch goes through a
		 * remote stub.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String unitGroupNum = value.getString();

			if (unitGroupNum.length() == 0) {
				dataSet.setAssignedNull("UG_ID");
				dataSet.setAssignedNull("UG_NAME");
			} else {
				if (ugRecord == null
						|| !ugRecord.getField("UG_NUM").getString().equals(
								unitGroupNum)) {
					SysUnitGroup sysUnitGroup = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysUnitGroup.class);
					VariantHolder holder = new VariantHolder();
					RecordSet[] holders = new RecordSet[2];

					holders[0] = new TransientRecordSet();

					holder.value = holders;

					VariantHolder message = new VariantHolder();
					BigDecimal ownerId = (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID");

					if (!sysUnitGroup.get(new Object[] { ownerId,
							unitGroupNum }, holder, message))
						throw new Exception((String) message.value);
					else
						ugRecord = ((RecordSet[]) holder.value)[0].getRecord(0);
				}

				dataSet.setBigDecimal("UG_ID", ugRecord.getField("UG_ID")
						.getNumber());
				dataSet.setString("UG_NAME", ugRecord.getField("UG_NAME")
						.getString());

				// Consumes the pending unit group record so that a later edit looks it up again.
				ugRecord = null;
			}
		}
	}

	private class DetailDataSetUgNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The filter must exist before the picker opens, because it is passed into the select
			// call.
			initUgCondition();

			RecordSet units = new SysUnitGroupFrame().select(
					SupplyQuotaFrame.this, ugConditionTree, false);

			if (units != null) {
				ugRecord = units.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(units.getRecord(0).getField("UG_NUM")
						.getString());

				return value;
			} else
				return null;
		}
	}

	/**
	 * Construct the frame
	 */
	public SupplyQuotaFrame() {
		// A failure in initColumns is only printed, and the frame is still packed.
		try {
			initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	/**
	 * Each column binds to a data model field. The hidden id columns and the read-only name
	 * columns are filled only by the change listeners, never typed.
	 */
	private void initColumns() throws Exception {
		// Set columns of DataSet
		Column ugId = new Column();
		ugId.setVisible(0);
		ugId.setModel("SPQ.UG_ID");

		Column ugNum = new Column();
		ugNum.setCustomEditable(true);
		ugNum.addColumnCustomEditListener(new DetailDataSetUgNumColumnCustomEditListener());
		ugNum.addColumnChangeListener(new DetailDataSetUgNumColumnChangeListener());
		ugNum.setModel("SYS_UG.UG_NUM");

		Column ugName = new Column();
		ugName.setEditable(false);
		ugName.setModel("SYS_UG.UG_NAME");

		Column prodClsId = new Column();
		prodClsId.setVisible(0);
		prodClsId.setModel("SPQ.PROD_CLS_ID");

		Column prodClsCode = new Column();
		prodClsCode.setCustomEditable(true);
		prodClsCode
				.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		prodClsCode
				.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		prodClsCode.setModel("PRODUCT.PROD_CLS_CODE");

		Column prodClsName = new Column();
		prodClsName.setModel("PRODUCT.PROD_NAME");

		Column supQta = new Column();
		supQta.setEditable(false);
		supQta.setModel("SPQ.SUP_QTA");

		Column adjQta = new Column();
		adjQta.setModel("SPQ.ADJ_QTA");

		Column usedQty = new Column();
		usedQty.setEditable(false);
		usedQty.setModel("SPQ.USED_QTY");

		Column frzQty = new Column();
		frzQty.setEditable(false);
		frzQty.setModel("SPQ.FRZ_QTY");

		// The array order sets the column order in the dataset.
		dataSet.setColumns(new Column[] { ugId, ugNum, ugName, prodClsId,
				prodClsCode, prodClsName, supQta, adjQta, usedQty, frzQty });

		setTitle(DataModel.getDefault().getCaption("SPQ"));

		// The preferred size scales with row height; for example, 20-pixel rows give 600 by 360.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 30, listTable.getRowHeight() * 18));
	}

	protected Object prepareData() throws Exception {
		entityClass = SupplyQuota.class;

		// UG_ID and PROD_CLS_ID together identify a quota row, which is why validateData requires
		// both.
		keyColumns = new String[] { "UG_ID", "PROD_CLS_ID" };

		return null;
	}

	protected void prepared(Object data) {
		// The BOUND filter combines two conditions with AND: the owner id equals the session's
		// OWNER_ID, and the unit type equals "VD". It is stored in the filter panel's variables
		// under "BOUND".
		ConditionTree boundTree = new ConditionTree();

		boundTree.setRoot(new ConditionJointNode("AND"));

		ConditionLeafNode node = new ConditionLeafNode("OWNER_ID", 1, "=");

		node.setNumber((BigDecimal) Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID"));

		boundTree.addChildLast(boundTree.getRoot(), node);

		node = new ConditionLeafNode("UNIT_TYPE", 22, "=");

		node.setString("VD");

		boundTree.addChildLast(boundTree.getRoot(), node);

		dataSetFilterPanel.getVariables().put("BOUND", boundTree);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();

		// Each privilege is checked separately, and all four checks share one message holder.
		canView = SysUserPaHelper.validate(null, "SUPPLY_QUOTA_VIEW",
				Global.UNKNOWN_ID, message);

		canInsert = SysUserPaHelper.validate(null, "SUPPLY_QUOTA_ADD",
				Global.UNKNOWN_ID, message);

		canModify = SysUserPaHelper.validate(null, "SUPPLY_QUOTA_MODIFY",
				Global.UNKNOWN_ID, message);

		canDelete = SysUserPaHelper.validate(null, "SUPPLY_QUOTA_DELETE",
				Global.UNKNOWN_ID, message);
	}

	protected void validateData(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// UG_ID is tested for null because the change listener sets it, while the product class is
		// tested by empty code. The first missing field is the only one reported.
		if (row.isNull("UG_ID"))
			throw new ColumnRequiredException(row.getColumn("UG_ID"), listTable);
		else if (row.getString("PROD_CLS_CODE").length() == 0)
			throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
					listTable);
	}

	protected void prepareConditions() {
		// Binds a picker to the UG_NUM and PROD_CLS_CODE condition items. It returns false and
		// leaves the value untouched when the dialog returns nothing.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"UG_NUM", "PROD_CLS_CODE" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				Object obj = null;
				String colName = item.name;

				if (colName.equals("UG_NUM")) {
					initUgCondition();

					// This select call passes an extra true argument and a different first flag
					// than the column editor's call.
					RecordSet units = new SysUnitGroupFrame().select(
							SupplyQuotaFrame.this, ugConditionTree, true, true);

					if (units != null) {
						int size = units.recordCount();

						// Several records give an array of codes, and one record gives a plain
						// string; for example, 3 picked unit groups give a String array of length
						// 3.
						if (size > 1) {
							String[] values = new String[size];

							for (int j = 0; j < size; j++)
								values[j] = units.getRecord(j)
										.getField("UG_NUM").getString();

							obj = values;
						} else
							obj = units.getRecord(0).getField("UG_NUM")
									.getString();
					}
				} else if (colName.equals("PROD_CLS_CODE")) {
					// Its first flag is true, whereas the column editor passes false.
					RecordSet classes = ProductClassSelectDialog.select(
							SupplyQuotaFrame.this, null, true, false);

					if (classes != null) {
						int size = classes.recordCount();

						if (size > 1) {
							String[] values = new String[size];

							for (int j = 0; j < size; j++)
								values[j] = classes.getRecord(j)
										.getField("PROD_CLS_CODE").getString();

							obj = values;
						} else
							obj = classes.getRecord(0)
									.getField("PROD_CLS_CODE").getString();
					}
				}

				// The value is written only when something was picked, so a cancelled pick keeps
				// the earlier condition value.
				if (obj != null)
					value.value = obj;

				if (obj != null)
					return true;
				else
					return false;
			}
		});
	}

	private void initUgCondition() {
		// Built once, so the OWNER_ID read here at the first call is reused for the life of the
		// frame.
		if (ugConditionTree == null) {
			ugConditionTree = new ConditionTree();

			ugConditionTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode node = new ConditionLeafNode("OWNER_ID", 1, "=");

			node.setNumber((BigDecimal) Consumer.getDefaultConsumer().getEnv(
					"OWNER_ID"));

			ugConditionTree.addChildLast(ugConditionTree.getRoot(), node);

			node = new ConditionLeafNode("UNIT_TYPE", 22, "=");

			// This filter matches unit type "VE", unlike the "VD" in the BOUND filter.
			node.setString("VE");

			ugConditionTree.addChildLast(ugConditionTree.getRoot(), node);
		}
	}
}
