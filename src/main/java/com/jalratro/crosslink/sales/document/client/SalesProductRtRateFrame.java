/*
 * Provides a one-grid editor for sales product returnable rates, keyed by vendee, role (PSA_CTLR)
 * and product class. The constructor defines the columns: hidden ID and code columns are filled in
 * by column listeners when the visible vendee number or product class code changes. prepareData
 * fetches the code lists and the default instant-control setting, and prepared() loads those lists
 * into the two pick-list data sets the columns were built on. The product-class custom-edit and
 * change listeners share prodClsRecord, so a record picked in the dialog is reused without a
 * second lookup. validateData enforces the required fields and fills INST_CTRL from the default
 * when it is blank.
 */
package com.jalratro.crosslink.sales.document.client;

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
import com.jalratro.crosslink.sales.document.intf.SalesProductRtRate;
import com.jalratro.crosslink.sales.document.intf.Vendee;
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

public class SalesProductRtRateFrame extends SingleDataSetFrame {
	/**
	 * This backs the pick list of the INST_CTRL_DESC column. It is empty until prepared() loads
	 * the BOOLEAN codes into it.
	 */
	private StorageDataSet instCtrlCodes;

	/**
	 * This backs the pick list of the PSA_CTLR_DESC column and is filled from the PS_ROLE codes in
	 * prepared().
	 */
	private StorageDataSet psaCtlrCodes;

	/**
	 * This value is read from a system parameter in prepareData and is used by validateData when
	 * INST_CTRL is blank.
	 */
	private boolean instCtrlDefault = false;

	/**
	 * This holds the looked-up vendee row only while its fields are copied into the current row,
	 * and is reset to null afterwards.
	 */
	private Record vendeeRecord = null;
	
	/**
	 * This is set by the product-class dialog and consumed by the change listener, which clears it
	 * in a finally block. When it is non-null, the typed-code lookup is skipped.
	 */
	private Record prodClsRecord = null;

	/**
	 * Creates a new <code>SalesProductRtRateFrame</code>.
	 */
	public SalesProductRtRateFrame() {
		super();

		try {
			// If building the data set fails, the stack trace is printed and construction
			// continues, so the frame may show a grid with no columns.
			buildDataSet();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		pack();

	}

	private void buildDataSet() throws Exception {
		instCtrlCodes = new StorageDataSet();
		psaCtlrCodes = new StorageDataSet();

		Column c = new Column();

		c.setVisible(0);
		c.setModel("PROD_RTR.VENDEE_ID");

		Column c1 = new Column();

		c1.setHeaderForeground(SystemColor.activeCaption);
		c1.setCustomEditable(true);
		// The model name ties this column to VENDEE.VENDEE_NUM. Editing it, by typing or through
		// the dialog, fills VENDEE_ID, VENDEE_NAME and PSA_CTLR through the change listener.
		c1.setModel("VENDEE.VENDEE_NUM");
		c1
				.addColumnCustomEditListener(new MasterDataSetVenderNumColumnCustomEditListener());
		c1.addColumnChangeListener(new MasterDataSetVendeeNumColumnChangeListener());

		Column c2 = new Column();

		c2.setEditable(false);
		c2.setModel("VENDEE.VENDEE_NAME");

		Column c3 = new Column();

		c3.setVisible(0);
		c3.setModel("PROD_RTR.PSA_CTLR");

		Column c4 = new Column();

		c4.setHeaderForeground(SystemColor.activeCaption);
		c4.setEditable(false);
		// The pick list copies the chosen code's CODE into PSA_CTLR and shows DESCRIPTION. The
		// column is not editable, so PSA_CTLR is normally set from the vendee lookup.
		c4.setPickList(new PickListDescriptor(psaCtlrCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PSA_CTLR" }, "DESCRIPTION", true));
		c4.setModel("SYS_CODE_DESC.PSA_CTLR_DESC");

		Column c5 = new Column();

		c5.setVisible(0);
		c5.setModel("PROD_RTR.PROD_CLS_ID");

		Column c6 = new Column();

		c6.setCustomEditable(true);
		c6.setHeaderForeground(SystemColor.activeCaption);
		// The custom editor opens the product class dialog, and the change listener resolves a
		// typed code into PROD_CLS_ID and PROD_NAME.
		c6.setModel("PROD_CLS.PROD_CLS_CODE");
		c6
				.addColumnCustomEditListener(new MainDataSetProdClsCodeColumnCustomEditListener());
		c6.addColumnChangeListener(new MainDataSetProdClsCodeColumnChangeListener());

		Column c7 = new Column();

		c7.setEditable(false);
		c7.setModel("PROD_CLS.PROD_NAME");

		Column c8 = new Column();

		c8.setHeaderForeground(SystemColor.activeCaption);
		c8.setModel("PROD_RTR.RTNA_RATE");

		Column c9 = new Column();

		c9.setVisible(0);
		c9.setModel("PROD_RTR.INST_CTRL");

		Column c10 = new Column();

		c10.setHeaderForeground(SystemColor.activeCaption);
		// This is the editable counterpart of the PSA_CTLR pick list: picking a description stores
		// its CODE in the hidden INST_CTRL column.
		c10.setPickList(new PickListDescriptor(instCtrlCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "INST_CTRL" }, "DESCRIPTION", true));
		c10.setModel("SYS_CODE_DESC.INST_CTRL_DESC");

		Column c11 = new Column();

		c11.setVisible(0);
		c11.setModel("PROD_RTR.OPR_ID");

		Column c12 = new Column();

		c12.setModel("OPR.OPR_NUM");
		c12.setEditable(false);

		Column c13 = new Column();

		c13.setModel("OPR.OPR_NAME");
		c13.setEditable(false);

		Column c14 = new Column();

		c14.setModel("PROD_RTR.UPD_TIME");
		c14.setEditable(false);

		// The array order is the grid's column order. The hidden columns still exist so that the
		// key and ID values travel with each row.
		this.dataSet.setColumns(new Column[] { c, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12,
				c13, c14 });

		this.setTitle(DataModel.getDefault().getCaption(
				"SL_PROD_RTR"));

		// The pane is sized in row heights, 30 wide and 18 tall. For example, a 20-pixel row
		// height gives 600 by 360 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 30, listTable.getRowHeight() * 18));
	}

	protected Object prepareData() throws Exception {
		this.entityClass = SalesProductRtRate.class;
		// Rows are identified by the three hidden IDs, not by the displayed numbers and codes.
		this.keyColumns = new String[] { "VENDEE_ID", "PSA_CTLR",
				"PROD_CLS_ID" };

		// BoolStr converts the parameter text into the flag that validateData later writes as "T"
		// or "F".
		instCtrlDefault = BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_RETURNABLE_RATE_DEFAULT_INSTANT_CONTROL"));

		// The index order matters: prepared() reads index 0 as the INST_CTRL codes and index 1 as
		// the PSA_CTLR codes.
		RecordSet[] result = new RecordSet[2];

		result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[1] = SysCodeHelper.getRecordSet("PS_ROLE");

		return result;
	}

	protected void prepared(Object data) {
		RecordSet[] resultRecordSets = (RecordSet[]) data;

		// The storage data sets were already attached to the pick lists in buildDataSet, so
		// loading them here makes the descriptions resolve.
		DataSetHelper.loadFromRecordSet(instCtrlCodes, resultRecordSets[0]);
		DataSetHelper.loadFromRecordSet(psaCtlrCodes, resultRecordSets[1]);
	}

	protected void checkPrivileges() throws Exception {
		// super.checkPrivileges is not called here, so these four permissions alone decide what
		// the frame allows.
		VariantHolder resultHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				"SALES_PRODUCT_RT_RATE_VIEW", Global.UNKNOWN_ID, resultHolder);
		canInsert = SysUserPaHelper.validate(null,
				"SALES_PRODUCT_RT_RATE_ADD", Global.UNKNOWN_ID, resultHolder);
		canModify = SysUserPaHelper.validate(null,
				"SALES_PRODUCT_RT_RATE_MODIFY", Global.UNKNOWN_ID,
				resultHolder);
		canDelete = SysUserPaHelper.validate(null,
				"SALES_PRODUCT_RT_RATE_DELETE", Global.UNKNOWN_ID,
				resultHolder);
	}

	protected void validateData(ReadWriteRow rw, ReadRow or) throws Exception {
		// The checks run in column order and the first missing value throws, so the user is
		// pointed at one column at a time.
		if (rw.getString("VENDEE_NUM").length() == 0) {
			throw new ColumnRequiredException(rw.getColumn("VENDEE_NUM"),
					listTable);
		}

		if (rw.getString("PSA_CTLR").length() == 0) {
			throw new ColumnRequiredException(rw.getColumn("PSA_CTLR"),
					listTable);
		}

		if (rw.getString("PROD_CLS_CODE").length() == 0) {
			throw new ColumnRequiredException(rw.getColumn("PROD_CLS_CODE"),
					listTable);
		}

		// RTNA_RATE is numeric, so it is tested with isNull instead of with a string length.
		if (rw.isNull("RTNA_RATE")) {
			throw new ColumnRequiredException(rw.getColumn("RTNA_RATE"),
					listTable);
		}

		if (rw.getString("INST_CTRL").length() == 0) {
			// A blank INST_CTRL is filled rather than rejected. For example, if the parameter is
			// true, the row is saved with "T".
			rw.setString("INST_CTRL", instCtrlDefault ? "T" : "F");
		}
	}

	protected void prepareConditions() {
		// The three named condition fields get a dialog picker instead of free text. Each branch
		// returns the selected numbers.
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "VENDEE_NUM", "PROD_CLS_CODE",
						"OPR_NUM" }, new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> result) {
						Object pickValue = null;
						String name = conditionItem.name;
						BigDecimal ownerId = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");

						if (name.equals("VENDEE_NUM")) {
							RecordSet rs = SysOwnerUnitSelectDialog.select(
									SalesProductRtRateFrame.this, ownerId,
									"VE", null, true, true);

							// A null result means the dialog was cancelled. In that case pickValue
							// stays null and pick() returns false.
							if (rs != null) {
								int n = rs.recordCount();

								// When more than one unit is selected the value is a String[];
								// otherwise it is the single first UNIT_NUM as a String. For
								// example, three selections give a three-element array.
								if (n > 1) {
									String[] values = new String[n];

									for (int i = 0; i < n; ++i) {
										values[i] = rs.getRecord(i)
												.getField("UNIT_NUM")
												.getString();
									}

									pickValue = values;
								} else {
									pickValue = rs.getRecord(0)
											.getField("UNIT_NUM").getString();
								}
							}
						} else if (name.equals("PROD_CLS_CODE")) {
							// This mirrors the vendee branch, using product class codes and no
							// owner filter.
							RecordSet rs = ProductClassSelectDialog
									.select(
											SalesProductRtRateFrame.this, null, true, false);

							if (rs != null) {
								int n = rs.recordCount();

								if (n > 1) {
									String[] values = new String[n];

									for (int i = 0; i < n; ++i) {
										values[i] = rs.getRecord(i)
												.getField("PROD_CLS_CODE")
												.getString();
									}

									pickValue = values;
								} else {
									pickValue = rs.getRecord(0)
											.getField("PROD_CLS_CODE")
											.getString();
								}
							}
						} else if (name.equals("OPR_NUM")) {
							// Personnel numbers (PRSNL_NUM) are picked here, restricted by owner
							// ID and the "US" argument.
							RecordSet rs = SysOwnerPersonnelSelectDialog
									.select(SalesProductRtRateFrame.this,
											ownerId, "US", null, true, true);

							if (rs != null) {
								int n = rs.recordCount();

								if (n > 1) {
									String[] values = new String[n];

									for (int i = 0; i < n; ++i) {
										values[i] = rs.getRecord(i)
												.getField("PRSNL_NUM")
												.getString();
									}

									pickValue = values;
								} else {
									pickValue = rs.getRecord(0)
											.getField("PRSNL_NUM").getString();
								}
							}
						}

						// result.value is touched only when something was picked, so a cancelled
						// dialog leaves the condition value unchanged.
						if (pickValue != null) {
							result.value = pickValue;
						}

						if (pickValue != null) {
							return true;
						} else {
							return false;
						}
					}
				});
	}

	private class MasterDataSetVenderNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * This opens the vendee dialog for single selection and returns the first record's
		 * UNIT_NUM. It returns null when the dialog gives no result. It does not set vendeeRecord,
		 * so the change listener always performs its own lookup.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = SysOwnerUnitSelectDialog.select(
					SalesProductRtRateFrame.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"), "VE",
					null, false, true);
			if (rs != null) {
				Variant variant = new Variant(Variant.STRING);

				variant.setString(rs.getRecord(0).getField(
						"UNIT_NUM").getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetVendeeNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Clearing the number sets the value to null and blanks the dependent ID, name and
			// role, so no stale vendee data stays in the row.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataSet.setAssignedNull("VENDEE_ID");
				dataSet.setAssignedNull("VENDEE_NAME");
				dataSet.setAssignedNull("PSA_CTLR");
			} else {
				// The vendee is looked up remotely by number and owner ID. rsHolder is preset to
				// an empty record set for the call to fill.
				Vendee rmi = new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(Vendee.class);
				VariantHolder rsHolder = new VariantHolder();

				rsHolder.value = new TransientRecordSet();

				Object[] condition = new Object[] {
						newValue.getString(),
						(BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID") };
				VariantHolder resultHolder = new VariantHolder();

				try {
					if (rmi.get(condition, rsHolder, resultHolder)) {
						vendeeRecord = ((RecordSet) rsHolder.value).getRecord(0);
					} else {
						throw new Exception((String) resultHolder.value);
					}

					// PSA_CTLR is copied first. The display column, which is read-only, then shows
					// the matching description through its pick list.
					dataSet.setString("PSA_CTLR", vendeeRecord.getField(
							"PSA_CTLR").getString());

					dataSet.setBigDecimal("VENDEE_ID", vendeeRecord.getField(
							"VENDEE_ID").getNumber());
					dataSet.setString("VENDEE_NAME", vendeeRecord.getField(
							"VENDEE_NAME").getString());

					vendeeRecord = null;
				} catch (Exception ex) {
					// Any lookup or copy failure is rethrown as a DataAwareException with code
					// 1004, bound to this column.
					throw new DataAwareException(
							1004, ex
									.getMessage(), column, null);
				}
			}
		}
	}

	private class MainDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = ProductClassSelectDialog.select(
					SalesProductRtRateFrame.this, null, false, false);

			if (rs != null) {
				// The chosen record is kept so that the change listener that follows can use it
				// without querying again.
				prodClsRecord = rs.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);

				newValue.setString(prodClsRecord.getField("PROD_CLS_CODE")
						.getString());

				return newValue;
			} else {
				return null;
			}
		}
	}

	private class MainDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Despite its name, this variable holds the product class code the user entered.
			String name = newValue.getString();

			if (name.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				// A null record means the code was typed rather than picked. It is then resolved
				// remotely, and the value is replaced with the code as stored.
				if (prodClsRecord == null) {
					VariantHolder resultHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();

					// The helper's holder is preset to a two-element array with an empty record
					// set in the first slot. Only slot 0 is read afterwards.
					resultHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };

					if (ProductClassHelper.get(name, true,
							SalesProductRtRateFrame.this, resultHolder,
							messageHolder)) {
						prodClsRecord = ((RecordSet[]) resultHolder.value)[0]
								.getRecord(0);

						newValue.setString(prodClsRecord.getField(
								"PROD_CLS_CODE").getString());
					} else {
						throw new Exception((String) messageHolder.value);
					}
				}

				try {
					dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_NAME", prodClsRecord.getField("PROD_NAME").getString());

				} finally {
					// Clearing the record in finally ensures that the next typed code is looked up
					// again, even if filling the columns throws.
					prodClsRecord = null;
				}
			}
		}
	}
}
