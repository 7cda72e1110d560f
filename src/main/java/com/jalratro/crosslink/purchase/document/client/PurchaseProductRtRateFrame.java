/*
 * Edits the returnable-rate rows for purchase products, where each row ties a vender, a controller
 * role and a product class to a rate and an instant-control flag. prepareData returns two code
 * lists that prepared loads into the pick-list data sets. The vender number and product class code
 * columns are resolved to hidden ids and read-only names by their change listeners, and their
 * custom editors supply values from selection dialogs. The product class editor passes its picked
 * record to the change listener through the productClassRecord field, so the lookup depends on
 * customEdit running before validate. validateData enforces the required columns and fills a
 * default flag, and prepareConditions attaches selection dialogs to three search conditions.
 */
package com.jalratro.crosslink.purchase.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.purchase.document.intf.PurchaseProductRtRate;
import com.jalratro.crosslink.purchase.document.intf.Vender;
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
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

/**
 * The overridden hooks share state through the fields at the end of the class: the two pick-list
 * data sets, the default instant-control flag and two scratch records.
 */
public class PurchaseProductRtRateFrame extends SingleDataSetFrame {
	/**
	 * Column setup errors are only printed, so the frame still opens, possibly with columns
	 * missing.
	 */
	public PurchaseProductRtRateFrame() {
		try {
			this.initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// pack runs after initColumns, so the preferred list-pane size set there is already in
		// place when the window is sized.
		this.pack();
	}

	/**
	 * Builds the grid's fifteen columns as pairs: a hidden id or code column stands next to the
	 * visible number, code or description the user edits, and listeners or pick lists keep each
	 * pair in step.
	 */
	private void initColumns() throws Exception {
		// Pick list
		boolCodeSet = new StorageDataSet();
		// Both pick-list data sets start empty and are filled only in prepared(), so the pick
		// lists have no entries until that runs.
		psRoleSet = new StorageDataSet();

		// dataSet
		Column venderIdColumn = new Column();

		// Hidden; the vender number change listener fills it from the server lookup.
		venderIdColumn.setVisible(0);
		venderIdColumn.setModel("PROD_RTR.VENDER_ID");

		Column venderNumColumn = new Column();

		// The same header colour is set on the five columns the user fills: this one, the
		// controller description, the product class code, the rate and the instant-control
		// description.
		venderNumColumn
				.setHeaderForeground(SystemColor.activeCaption);
		// Custom editing lets the editor below supply a number from a dialog, and the change
		// listener resolves any number, whether typed or picked.
		venderNumColumn.setCustomEditable(true);
		venderNumColumn.setModel("VENDER.VENDER_NUM");
		venderNumColumn.addColumnCustomEditListener(new MasterDataSetVenderNumColumnCustomEditListener());
		venderNumColumn.addColumnChangeListener(new MasterDataSetVenderNumColumnChangeListener());

		Column venderNameColumn = new Column();

		// Read-only because the vender change listener writes it.
		venderNameColumn.setEditable(false);
		venderNameColumn.setModel("VENDER.VENDER_NAME");

		Column psaCtlrColumn = new Column();

		// The vender lookup also writes this hidden column from the vender's own PSA_CTLR, so
		// choosing a vender replaces a controller picked earlier.
		psaCtlrColumn.setVisible(0);
		psaCtlrColumn.setModel("PROD_RTR.PSA_CTLR");

		Column psaCtlrDescColumn = new Column();

		psaCtlrDescColumn.setHeaderForeground(SystemColor.activeCaption);
		// Choosing a description writes the matching CODE into the hidden PSA_CTLR column.
		psaCtlrDescColumn.setPickList(new PickListDescriptor(psRoleSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PSA_CTLR" }, "DESCRIPTION", true));
		psaCtlrDescColumn.setModel("SYS_CODE_DESC.PSA_CTLR_DESC");

		Column productClassIdColumn = new Column();

		// Hidden; the product class change listener fills it.
		productClassIdColumn.setVisible(0);
		productClassIdColumn.setModel("PROD_RTR.PROD_CLS_ID");

		Column productClassCodeColumn = new Column();

		// Custom editing works as it does for the vender number, except that the picked record is
		// handed to the change listener instead of being looked up again.
		productClassCodeColumn.setCustomEditable(true);
		productClassCodeColumn.setHeaderForeground(SystemColor.activeCaption);
		productClassCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		productClassCodeColumn.addColumnCustomEditListener(new MainDataSetProdClsCodeColumnCustomEditListener());
		productClassCodeColumn.addColumnChangeListener(new MainDataSetProdClsCodeColumnChangeListener());

		Column productNameColumn = new Column();

		productNameColumn.setEditable(false);
		productNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column rtnaRateColumn = new Column();

		// A null rate is rejected in validateData, but zero is accepted.
		rtnaRateColumn.setHeaderForeground(SystemColor.activeCaption);
		rtnaRateColumn.setModel("PROD_RTR.RTNA_RATE");

		Column instCtrlColumn = new Column();

		// Filled from the instant-control pick list, or from the default flag in validateData when
		// left blank.
		instCtrlColumn.setVisible(0);
		instCtrlColumn.setModel("PROD_RTR.INST_CTRL");

		Column instCtrlDescColumn = new Column();

		instCtrlDescColumn.setHeaderForeground(SystemColor.activeCaption);
		// Works the same way, writing CODE into the hidden INST_CTRL column.
		instCtrlDescColumn
				.setPickList(new PickListDescriptor(boolCodeSet,
						new String[] { "CODE" }, new String[] { "DESCRIPTION" },
						new String[] { "INST_CTRL" }, "DESCRIPTION", true));
		instCtrlDescColumn.setModel("SYS_CODE_DESC.INST_CTRL_DESC");

		Column operatorIdColumn = new Column();

		operatorIdColumn.setVisible(0);
		operatorIdColumn.setModel("PROD_RTR.OPR_ID");

		Column operatorNumColumn = new Column();

		operatorNumColumn.setEditable(false);
		operatorNumColumn.setModel("OPR.OPR_NUM");

		Column operatorNameColumn = new Column();

		operatorNameColumn.setEditable(false);
		operatorNameColumn.setModel("OPR.OPR_NAME");

		Column updateTimeColumn = new Column();

		updateTimeColumn.setEditable(false);
		updateTimeColumn.setModel("PROD_RTR.UPD_TIME");

		// Each column is listed once in this array.
		this.dataSet.setColumns(new Column[] { venderIdColumn, venderNumColumn,
				venderNameColumn, psaCtlrColumn, psaCtlrDescColumn,
				productClassIdColumn, productClassCodeColumn,
				productNameColumn, rtnaRateColumn,
				instCtrlColumn, instCtrlDescColumn, operatorIdColumn,
				operatorNumColumn, operatorNameColumn, updateTimeColumn });

		this.setTitle(DataModel.getDefault().getCaption("PU_PROD_RTR"));
		// The preferred size is measured in row heights, 30 wide and 18 tall; with a 20-pixel row
		// height that is 600 by 360 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 30, this.listTable.getRowHeight() * 18));
	}

	/**
	 * The returned array order, BOOLEAN then PS_ROLE, must match the indexes read in prepared().
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = PurchaseProductRtRate.class;
		// One rate row per vender, controller role and product class; these three columns together
		// identify a record.
		this.keyColumns = new String[] { "VENDER_ID", "PSA_CTLR",
				"PROD_CLS_ID" };
		// The default is read once each time prepareData runs, so later changes to the parameter
		// are not seen until then.
		this.defaultInstantControl = BoolStr
				.getBoolean(SysParameterHelper
						.getValue("PRODUCT_RETURNABLE_RATE_DEFAULT_INSTANT_CONTROL"));

		// The BOOLEAN list feeds the instant-control pick list and the PS_ROLE list feeds the
		// controller pick list.
		return new RecordSet[] { SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("PS_ROLE") };
	}

	protected void prepared(Object data) {
		// The cast relies on prepareData returning a RecordSet array.
		RecordSet[] recordSets = (RecordSet[]) data;

		DataSetHelper.loadFromRecordSet(this.boolCodeSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(this.psRoleSet, recordSets[1]);
	}

	/**
	 * Sets the four access flags from separate rights; every call passes the same null and
	 * Global.UNKNOWN_ID arguments, so no flag depends on the selected row.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorMessage = new VariantHolder();

		// Each right is checked on its own; the same errorMessage holder is reused, so only the
		// last failure message stays in it.
		this.canView = SysUserPaHelper.validate(null,
				"PURCHASE_PRODUCT_RT_RATE_VIEW", Global.UNKNOWN_ID,
				errorMessage);
		this.canInsert = SysUserPaHelper.validate(null,
				"PURCHASE_PRODUCT_RT_RATE_ADD", Global.UNKNOWN_ID, errorMessage);
		this.canModify = SysUserPaHelper.validate(null,
				"PURCHASE_PRODUCT_RT_RATE_MODIFY", Global.UNKNOWN_ID,
				errorMessage);
		this.canDelete = SysUserPaHelper.validate(null,
				"PURCHASE_PRODUCT_RT_RATE_DELETE", Global.UNKNOWN_ID,
				errorMessage);
	}

	/**
	 * Stops at the first missing value, naming that column together with the list table; a row
	 * that passes all four checks can still have INST_CTRL filled in before it is stored.
	 */
	protected void validateData(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// The first three checks match the key columns and the display columns that feed them;
		// RTNA_RATE is checked for null because a zero rate is allowed.
		if (row.getString("VENDER_NUM").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("VENDER_NUM"),
					this.listTable);
		}
		// The hidden code is checked rather than its description; it is set either by the
		// controller pick list or by the vender lookup.
		if (row.getString("PSA_CTLR").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PSA_CTLR"),
					this.listTable);
		}
		if (row.getString("PROD_CLS_CODE").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
					this.listTable);
		}
		if (row.isNull("RTNA_RATE")) {
			throw new ColumnRequiredException(row.getColumn("RTNA_RATE"),
					this.listTable);
		}
		// A blank INST_CTRL takes the PRODUCT_RETURNABLE_RATE_DEFAULT_INSTANT_CONTROL parameter on
		// save, stored as "T" or "F".
		if (row.getString("INST_CTRL").length() == 0) {
			// For example, when the parameter reads as true, a blank INST_CTRL is saved as "T".
			row.setString("INST_CTRL", this.defaultInstantControl ? "T" : "F");
		}
	}

	/**
	 * The same anonymous picker serves all three conditions and branches on the condition name;
	 * each branch opens a dialog and returns the number or code field of the picked rows.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"VENDER_NUM", "PROD_CLS_CODE", "OPR_NUM" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> value) {
						Object result = null;
						String property = conditionItem.name;
						// Read on each pick and passed to the vender and personnel dialogs; the
						// product class dialog takes no owner.
						BigDecimal ownerId = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");

						if (property.equals("VENDER_NUM")) {
							RecordSet selection;

							// Differs from the vender column editor's call only in the fifth
							// argument, true here and false there.
							if ((selection = SysOwnerUnitSelectDialog.select(
									PurchaseProductRtRateFrame.this, ownerId,
									"VD", null, true, true)) != null) {
								// Several picked rows give a String array of numbers for the
								// condition; exactly one gives a plain String.
								int count = selection.recordCount();

								// For example, picking three venders yields an array of their
								// three UNIT_NUM strings.
								if (count > 1) {
									String[] selected = new String[count];

									for (int i = 0; i < count; i++) {
										selected[i] = selection.getRecord(i)
												.getField("UNIT_NUM")
												.getString();
									}

									result = selected;
								} else {
									result = selection.getRecord(0).getField(
											"UNIT_NUM").getString();
								}
							}
						} else if (property.equals("PROD_CLS_CODE")) {
							RecordSet selection;

							// Differs from the column editor's call only in the third argument,
							// true here and false there.
							if ((selection = ProductClassSelectDialog.select(
									PurchaseProductRtRateFrame.this, null, true,
									false)) != null) {
								int count = selection.recordCount();

								if (count > 1) {
									String[] selected = new String[count];

									for (int i = 0; i < count; i++) {
										selected[i] = selection.getRecord(i)
												.getField("PROD_CLS_CODE")
												.getString();
									}

									result = selected;
								} else {
									result = selection.getRecord(0).getField(
											"PROD_CLS_CODE").getString();
								}
							}
						} else if (property.equals("OPR_NUM")) {
							RecordSet selection;

							// The personnel dialog uses the "US" type and returns the PRSNL_NUM
							// field.
							if ((selection = SysOwnerPersonnelSelectDialog
									.select(PurchaseProductRtRateFrame.this,
											ownerId, "US", null, true, true)) != null) {
								int count = selection.recordCount();

								if (count > 1) {
									String[] selected = new String[count];

									for (int i = 0; i < count; i++) {
										selected[i] = selection.getRecord(i)
												.getField("PRSNL_NUM")
												.getString();
									}

									result = selected;
								} else {
									result = selection.getRecord(0).getField(
											"PRSNL_NUM").getString();
								}
							}
						}

						// Returning false when the dialog is cancelled leaves the condition value
						// as it was.
						if (result != null) {
							value.value = result;
						}

						return result != null;
					}
				});
	}

	private class MasterDataSetVenderNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs when a vender number is entered, whether typed or returned by the custom editor,
		 * and resolves it on the server each time.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			// An empty vender number is stored as null and clears the id, name and PSA_CTLR it
			// implied, so no stale vender stays in the row.
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("VENDER_ID");
				dataSet.setAssignedNull("VENDER_NAME");
				dataSet.setAssignedNull("PSA_CTLR");
			} else {
				// Looks the vender up by the entered number and the session's OWNER_ID.
				Vender proxy = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Vender.class);
				VariantHolder recordSetHolder = new VariantHolder();

				recordSetHolder.value = new TransientRecordSet();

				Object[] param = new Object[] {
						value.getString(),
						(BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID") };
				VariantHolder results = new VariantHolder();

				try {
					// get returns false with the message placed in results.value, and that message
					// is rethrown.
					if (!proxy.get(param, recordSetHolder, results)) {
						throw new Exception((String) results.value);
					}

					// Only the first returned record is used.
					PurchaseProductRtRateFrame.this.venderRecord = ((RecordSet) recordSetHolder.value)
							.getRecord(0);
					dataSet.setString("PSA_CTLR",
							PurchaseProductRtRateFrame.this.venderRecord
									.getField("PSA_CTLR").getString());
					dataSet.setBigDecimal("VENDER_ID",
							PurchaseProductRtRateFrame.this.venderRecord
									.getField("VENDER_ID").getNumber());
					dataSet.setString("VENDER_NAME",
							PurchaseProductRtRateFrame.this.venderRecord
									.getField("VENDER_NAME").getString());

					// venderRecord is only a scratch holder here; it is cleared right after use
					// and nothing else reads it.
					PurchaseProductRtRateFrame.this.venderRecord = null;
				} catch (Exception e) {
					// Any failure, from the server call or from reading the fields, becomes a
					// DataAwareException with code 1004 tied to this column, so it is reported
					// against the vender number column.
					throw new DataAwareException(
							1004, e.getMessage(),
							column, null);
				}
			}
		}
	}

	private class MasterDataSetVenderNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Returns the picked vender's UNIT_NUM as the new column value, or null when the dialog is
		 * cancelled; no record is handed over, so the change listener then looks the vender up
		 * again.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selection;

			if ((selection = SysOwnerUnitSelectDialog
					.select(PurchaseProductRtRateFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"OWNER_ID"), "VD", null, false, true)) != null) {
				Variant result = new Variant(Variant.STRING);

				result.setString(selection.getRecord(0).getField("UNIT_NUM")
						.getString());

				return result;
			}

			return null;
		}
	}

	private class MainDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Sets the product class id and name from either the record left by the picker or a server
		 * lookup of the typed code.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String productClassCode = value.getString();

			if (productClassCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				// A record already set by the picker dialog skips the server lookup; only typed
				// codes are resolved through ProductClassHelper.
				if (PurchaseProductRtRateFrame.this.productClassRecord == null) {
					VariantHolder recordSetList = new VariantHolder();
					// Only the first of the two slots gets a record set, and the result is read
					// from that slot.
					TransientRecordSet[] recordSets = new TransientRecordSet[2];

					recordSets[0] = new TransientRecordSet();
					recordSetList.value = recordSets;

					VariantHolder errorMessage = new VariantHolder();

					// get returns false and places the message in errorMessage, which becomes the
					// thrown exception's text.
					if (!ProductClassHelper.get(productClassCode, true,
							PurchaseProductRtRateFrame.this, recordSetList,
							errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}

					PurchaseProductRtRateFrame.this.productClassRecord = ((RecordSet[]) recordSetList.value)[0]
							.getRecord(0);
					// Swaps the typed text for the code the lookup returned, so the column holds
					// the canonical code and not what was typed.
					value.setString(PurchaseProductRtRateFrame.this.productClassRecord
							.getField("PROD_CLS_CODE").getString());
				}

				// The finally block clears the handoff record even when reading its fields fails,
				// so a leftover picked record cannot make the next typed code skip its lookup.
				try {
					dataSet.setBigDecimal("PROD_CLS_ID",
							PurchaseProductRtRateFrame.this.productClassRecord
									.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_NAME",
							PurchaseProductRtRateFrame.this.productClassRecord
									.getField("PROD_NAME").getString());
				} finally {
					PurchaseProductRtRateFrame.this.productClassRecord = null;
				}
			}
		}
	}

	private class MainDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Lets the user pick one product class and returns its code, or null when the dialog is
		 * cancelled.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selection;

			if ((selection = ProductClassSelectDialog.select(
					PurchaseProductRtRateFrame.this, null, false, false)) != null) {
				// Hands the picked record to the change listener, which reads and clears it when
				// the returned code is validated.
				PurchaseProductRtRateFrame.this.productClassRecord = selection
						.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(PurchaseProductRtRateFrame.this.productClassRecord
						.getField("PROD_CLS_CODE").getString());

				return result;
			}

			return null;
		}
	}

	private StorageDataSet boolCodeSet;
	private StorageDataSet psRoleSet;
	/**
	 * Stays false until prepareData reads the system parameter.
	 */
	private boolean defaultInstantControl = false;
	/**
	 * Set and cleared within one vender lookup.
	 */
	private Record venderRecord = null;
	/**
	 * Holds a value only between the class picker returning a code and the change listener using
	 * it; null at all other times, which is what sends typed codes to the server lookup.
	 */
	private Record productClassRecord = null;
}
