package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.sales.document.intf.SalesAgreement;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.intf.SysDomain;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 *  Sales contract maintenance frame
 */
public class SalesContractFrame extends MasterDetailFrame {
	private class MasterDataSetVdrWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			BigDecimal ctlrUnitId = (BigDecimal) dataSet
					.getBigDecimal("UNIT_ID");
			boolean showProgressDialog = false;

			// The selection dialog gets an action key only for the WAREHOUSE scopes. The key is
			// ADD or MODIFY, depending on whether the row being edited is new.
			if (partyScope.equals("WAREHOUSE")
					|| partyScope.equals("VENDEE AND WAREHOUSE")) {
				showProgressDialog = true;
			}

			// Only warehouses of the row's UNIT_ID are offered. On cancel, null is returned and
			// the column keeps its value.
			if ((recordSet = SysOwnerUnitSelectDialog.select(
					SalesContractFrame.this,
					ctlrUnitId,
					delivWarehTypes,
					"WAREH_OF_DELIV_MODE",
					"SELL;CMSL",
					null,
					false,
					true,
					showProgressDialog ? (dataSet.isEditingNewRow() ? "SALES_CONTRACT_ADD"
							: "SALES_CONTRACT_MODIFY")
							: null)) != null) {
				// The picked warehouse record is cached here so that later validation can reuse
				// it.
				vdrWarehRecord = recordSet.getRecord(0);

				Variant value = new Variant(16);

				value.setString(vdrWarehRecord.getField("UNIT_NUM").getString());

				return value;
			}

			return null;
		}
	}

	private class MasterDataSetVendeeNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs after the vendee number has been accepted. Panels are refreshed only while visible,
		 * and the enabled attributes are cleared because their allowed values depend on the
		 * vendee.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				updateUnitScopes();
			}

			if (caInfoPanel.isVisible()) {
				sendCaEvent();
			}

			if (attr1Enabled) {
				dataSet.setAssignedNull("PUC_ATTR_1");
			}

			if (attr2Enabled) {
				dataSet.setAssignedNull("PUC_ATTR_2");
			}

			loadAttrSets(dataSet.getBigDecimal("VENDEE_ID"));
			showRowStatus();
		}

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws java.lang.Exception {
			// If the user declines to clear the existing detail lines, the old vendee number is
			// put back and nothing else on the row is touched.
			if (!confirmClearDetails(DataModel.getDefault().getCaption(
					"VENDEE.VENDEE_NUM"))) {
				newValue.setString(dataSet.getString("VENDEE_NUM"));

				return;
			}

			// An empty vendee number clears the vendee, its warehouse and every delivery and
			// receiver field, so no data from the previous vendee is left on the row.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("VENDEE_ID");
				dataSet.setAssignedNull("VENDEE_NAME");
				dataSet.setAssignedNull("PSA_CTLR");
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NUM");
				dataSet.setAssignedNull("VDE_WAREH_NAME");

				dataSet.setAssignedNull("DELIV_PSTD");
				dataSet.setAssignedNull("DELIV_PVN");
				dataSet.setAssignedNull("DELIV_CTY");
				dataSet.setAssignedNull("DELIV_DIST");
				dataSet.setAssignedNull("DELIV_ADDR");
				dataSet.setAssignedNull("RCVR_NAME");
				dataSet.setAssignedNull("RCVR_TEL_NUM");
			} else {
				// A record cached by the vendee picker is reused only when its UNIT_NUM matches
				// the typed value; otherwise the unit is fetched again by number within ownerId.
				if (vendeeUnitRecord == null
						|| !vendeeUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder schema = new VariantHolder();

					schema.value = new TransientRecordSet();

					VariantHolder errMsg = new VariantHolder();

					try {
						if (!SysUnitHelper.get(ownerId, newValue.toString(),
								"VE", true, SalesContractFrame.this, schema,
								errMsg)) {
							throw new java.lang.Exception((String) (errMsg.value));
						}

						vendeeUnitRecord = ((RecordSet) (schema.value))
								.getRecord(0);
						newValue.setString(vendeeUnitRecord.getField(
								"UNIT_NUM").getString());
					} catch (java.lang.Exception e) {
						throw new DataAwareException(1004, e
								.getMessage(), column, vendeeNumField);
					}
				}

				dataSet.setBigDecimal("VENDEE_ID", vendeeUnitRecord.getField(
						"UNIT_ID").getNumber());
				dataSet
						.setString("VENDEE_NAME", vendeeUnitRecord.getField(
								"UNIT_NAME").getString());

				// The vendee warehouse is cleared before the lookups below, so the row keeps no
				// warehouse from the previous vendee when neither the vender nor the vendee
				// defines one.
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NUM");
				dataSet.setAssignedNull("VDE_WAREH_NAME");

				dataSet
						.setString("DELIV_PSTD", vendeeUnitRecord.getField(
								"POSTCODE").getString());
				dataSet.setString("DELIV_PVN", vendeeUnitRecord.getField(
						"PROVINCE").getString());
				dataSet.setString("DELIV_CTY", vendeeUnitRecord.getField(
						"CITY").getString());
				dataSet.setString("DELIV_DIST", vendeeUnitRecord.getField(
						"DISTRICT").getString());
				dataSet.setString("DELIV_ADDR", vendeeUnitRecord.getField(
						"ADDRESS").getString());
				dataSet.setString("RCVR_NAME", vendeeUnitRecord.getField(
						"LM_NAME").getString());
				dataSet.setString("RCVR_TEL_NUM", vendeeUnitRecord.getField(
						"TEL_NUM").getString());

				try {
					Vendee vendeeStub = (Vendee) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Vendee.class);
					VariantHolder schema = new VariantHolder();

					schema.value = new TransientRecordSet();

					VariantHolder errMsg = new VariantHolder();

					if (!vendeeStub
							.get(new Object[] {
									newValue.getString(),
									ownerId }, schema, errMsg)) {
						throw new java.lang.Exception((String) (errMsg.value));
					}

					Record vendeeRecord = ((RecordSet) (schema.value))
							.getRecord(0);

					dataSet
							.setString("PSA_CTLR", vendeeRecord.getField(
									"PSA_CTLR").getString());
					dataSet.setBigDecimal("VDE_FSCL_UNIT_ID", vendeeRecord
							.getField("FSCL_UNIT_ID").getNumber());

					Vender venderStub = (Vender) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Vender.class);

					schema.value = new TransientRecordSet();

					// A missing vender record is not an error here. The vendee warehouse then
					// depends only on the vendee record.
					boolean hit = venderStub.get(new Object[] { ownerId,
							vendeeUnitRecord.getField("UNIT_ID").getNumber() },
							schema, errMsg);

					Record venderRecord = null;

					if (hit) {
						venderRecord = ((RecordSet) (schema.value))
								.getRecord(0);
						if (!venderRecord.getField("CPD_PU_WAREH_ID").isNull()) {
							dataSet.setString("VDE_WAREH_NUM", venderRecord
									.getField("CPD_PU_WAREH_NUM").getString());
						}
					}

					// The vendee's default purchase warehouse is used only when there is no vender
					// record, or that record has no CPD_PU_WAREH_ID of its own.
					if ((venderRecord == null || venderRecord.getField(
							"CPD_PU_WAREH_ID").isNull())
							&& !vendeeRecord.getField("DFLT_PU_WAREH_ID")
									.isNull()) {
						dataSet.setString("VDE_WAREH_NUM", vendeeRecord
								.getField("DFLT_PU_WAREH_NUM").getString());
					}

					// The sales warehouse comes from the vendee's CPD_SL_WAREH_ID when set;
					// otherwise it falls back to the company default, and only when companyRecord
					// has been loaded.
					if (!vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
						dataSet.setString("VDR_WAREH_NUM", vendeeRecord
								.getField("CPD_SL_WAREH_NUM").getString());
					} else if (companyRecord != null) {
						if (!companyRecord.getField("DFLT_SL_WAREH_ID").isNull()) {
							dataSet.setString("VDR_WAREH_NUM", companyRecord
									.getField("DFLT_SL_WAREH_NUM").getString());
						}
					}
				} catch (java.lang.Exception e) {
					throw new DataAwareException(1004, e
							.getMessage(), column, null);
				}

				// Clearing the cached unit record means the next typed number is always looked up
				// again, rather than reusing a record picked for an earlier value.
				vendeeUnitRecord = null;

				// The agreement is fetched again only when none is cached or the cached one
				// belongs to a different vendee. After this block agreementRecord is non-null,
				// because a failed lookup throws.
				if (agreementRecord == null
						|| agreementRecord.getField("VENDEE_ID").getNumber()
								.compareTo(dataSet.getBigDecimal("VENDEE_ID")) != 0) {
					try {
						SalesAgreement salesAgreementStub = (SalesAgreement) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SalesAgreement.class);
						VariantHolder schemas = new VariantHolder();

						schemas.value = new TransientRecordSet[] { new TransientRecordSet() };

						VariantHolder errMsg = new VariantHolder();

						if (!salesAgreementStub.get(
								new Object[] {
										dataSet.getBigDecimal("VENDEE_ID"),
										dataSet.getString("PSA_CTLR") },
								schemas, errMsg)) {
							throw new java.lang.Exception((String) (errMsg.value));
						}

						agreementRecord = ((RecordSet[]) (schemas.value))[0]
								.getRecord(0);
					} catch (java.lang.Exception e) {
						throw new DataAwareException(1004, e
								.getMessage(), column, null);
					}
				}

				// An empty DFLT_IS_CMS leaves the current IS_CMS value unchanged.
				if (agreementRecord.getField("DFLT_IS_CMS").getString().length() > 0) {
					dataSet.setString("IS_CMS", agreementRecord.getField(
							"DFLT_IS_CMS").getString());
				}

				// The domain record is fetched again only when the vendee changes. A failed get
				// leaves it null, so readers must allow for null.
				if (sysDomainRecord == null
						|| sysDomainRecord.getField("UNIT_ID").getNumber()
								.compareTo(dataSet.getBigDecimal("VENDEE_ID")) != 0) {
					VariantHolder schema = new VariantHolder();

					schema.value = new TransientRecordSet();

					VariantHolder errMsg = new VariantHolder();
					SysDomain sysDomain = (SysDomain) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SysDomain.class);

					try {
						if (sysDomain.get(dataSet.getBigDecimal("VENDEE_ID"),
								schema, errMsg)) {
							sysDomainRecord = ((RecordSet) (schema.value))
									.getRecord(0);
						} else {
							sysDomainRecord = null;
						}
					} catch (java.lang.Exception e) {
						throw new DataAwareException(1004, e
								.getMessage(), column, null);
					}
				}

				// The agreement's default contract type is applied only when there is more than
				// one type to choose from and the type is found in slcTypeDataSet.
				if (slcTypeDataSet.rowCount() > 1) {
					String dfltPscType = agreementRecord.getField(
							"DFLT_PSC_TYPE").getString();

					if (dfltPscType.length() > 0) {
						DataRow key = new DataRow(slcTypeDataSet,
								new String[] { "PSC_TYPE" });

						key.setString("PSC_TYPE", dfltPscType);

						if (slcTypeDataSet.locate(key, 32)) {
							dataSet.setString("SLC_TYPE", slcTypeDataSet
									.getString("SLC_TYPE"));
						}
					}
				}
			}
		}
	}

	private class MasterDataSetVendeeNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			boolean showProgressDialog = false;

			// The dialog gets an action key only when partyScope covers vendees; the key depends
			// on whether the row is new.
			if (partyScope.equals("VENDEE")
					|| partyScope.equals("VENDEE AND WAREHOUSE")) {
				showProgressDialog = true;
			}

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					SalesContractFrame.this, ownerId, "VE", null, false, true,
					showProgressDialog ? (dataSet.isEditingNewRow() ? "SALES_CONTRACT_ADD"
							: "SALES_CONTRACT_MODIFY")
							: null)) != null) {
				// The picked unit is cached so validate skips the server lookup when the number is
				// unchanged.
				vendeeUnitRecord = recordSet.getRecord(0);

				Variant value = new Variant(16);

				value.setString(vendeeUnitRecord.getField("UNIT_NUM")
						.getString());

				return value;
			}

			return null;
		}
	}

	private class QuitPurchaseAction extends AbstractAction {
		QuitPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"BREAK_AWAY_FROM"), DataModel.getDefault().getCaption(
					"PURCHASE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(quitPurchaseAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}
	}

	private class RestartPurchaseAction extends AbstractAction {
		RestartPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"RESTART_ACTION"), DataModel.getDefault().getCaption(
					"PURCHASE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(restartPurchaseAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(resumeAction);
		}
	}

	private class ReuseAction extends AbstractAction {
		ReuseAction() {
			super(DataModel.getDefault().getCaption("REUSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(reuseAction);
		}
	}

	private class SlcAfClearAction extends AbstractAction {
		SlcAfClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			// The icon is loaded only at run time, so the design tool can build the action without
			// the resource.
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "clearDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every product class line at once, whatever rows are selected.
			clsDataSet.deleteAllRows();
		}
	}

	private class SlcAfDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;

			if ((recordSet = ProductClassSelectDialog.select(
					SalesContractFrame.this, conditionTree, false, false)) != null) {
				prodClsRecord = recordSet.getRecord(0);

				Variant value = new Variant(16);

				value.setString(prodClsRecord.getField("PROD_CLS_CODE")
						.getString());

				return value;
			}

			return null;
		}
	}

	private class SlcAfDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws java.lang.Exception {
			String newProdClsCode = newValue.getString();

			// An empty class code clears the class id and name together.
			if (newProdClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				// The product class is fetched again unless the record cached by the picker has
				// the same code. Only the first schema slot is filled; the second is left null.
				if (prodClsRecord == null
						|| !prodClsRecord.getField("PROD_CLS_CODE").getString()
								.equals(newProdClsCode)) {
					VariantHolder schemas = new VariantHolder();

					TransientRecordSet[] sets = new TransientRecordSet[2];
					sets[0] = new TransientRecordSet();
					schemas.value = sets;

					VariantHolder errMsg = new VariantHolder();

					if (!ProductClassHelper.get(newProdClsCode, true,
							SalesContractFrame.this, schemas, errMsg)) {
						throw new java.lang.Exception((String) (errMsg.value));
					}

					prodClsRecord = ((RecordSet[]) (schemas.value))[0]
							.getRecord(0);
					newValue.setString(prodClsRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				// When the master row has a product category, the class's PROD_CAT_ID must start
				// with it. For example, category 01 accepts class category 0103 but rejects 0201.
				String prodCatId = masterDataSet.getString("PROD_CAT_ID");

				if (prodCatId.length() != 0) {
					if (!prodClsRecord.getField("PROD_CAT_ID").getString()
							.startsWith(prodCatId)) {
						throw new java.lang.Exception(MessageFormat.format(
								resources.getString("MSG_UNMATCH_PROD_CAT_ID"),
								newValue.getString(), prodCatId));
					}
				}

				dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField(
						"PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_NAME", prodClsRecord.getField(
						"PROD_NAME").getString());
				// The cache is cleared so a later value is always checked again.
				prodClsRecord = null;
			}
		}
	}

	private class SlcAfDeleteAction extends AbstractAction {
		SlcAfDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "deleteDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Internal row ids are collected first, because deleting rows shifts the visible row
			// positions. Deleting by selected position would remove the wrong rows after the first
			// deletion.
			if (clsTable.getSelectedRowCount() > 1) {
				int[] selected = clsTable.getSelectedRows();
				long[] rows = new long[selected.length];

				for (int i = 0; i < rows.length; i++) {
					clsDataSet.goToRow(selected[i]);
					rows[i] = clsDataSet.getInternalRow();
				}

				for (long row : rows) {
					clsDataSet.goToInternalRow(row);
					clsDataSet.deleteRow();
				}

				return;
			}

			// With zero or one row selected, only the current row is deleted.
			clsDataSet.deleteRow();
		}
	}

	private class SlcAfNewAction extends AbstractAction {
		SlcAfNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "addDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				clsDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// Errors go to the registered data set exception listeners when there are any;
				// otherwise the exception is rethrown to the caller.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(clsDataSet, clsTable, ex));
				} else {
					throw ex;
				}
			}
		}
	}

	private ConditionTree conditionTree = new ConditionTree();

	private JdbTable clsTable;

	/**
	 * Cached per vendee. Validation reuses it while VENDEE_ID is unchanged.
	 */
	private Record agreementRecord = null;

	private String delivWarehTypes;

	private String currentKey = null;

	private String bxiStockLimit;

	private JdbTextField vendeeNumField;

	private boolean attr1Enabled = false;

	private boolean attr2Enabled = false;

	/**
	 * Read once from the session environment when the frame is built. It scopes the unit, vendee
	 * and vender lookups.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private static ResourceBundle resources = ResourceBundle
			.getBundle(new StringBuilder(SalesContractFrame.class.getPackage().getName()).append(".Res").toString());

	/**
	 * Empty by default, so no selection dialog gets an action key until a scope is set.
	 */
	private String partyScope = "";

	private Record companyRecord = null;

	/**
	 * Set by the vendee picker and cleared after each validation, so it stays valid only between
	 * picking and validating.
	 */
	private Record vendeeUnitRecord = null;

	private Record vdrWarehRecord = null;

	private Record prodClsRecord = null;

	private Record sysDomainRecord = null;

	private RedoAction redoAction = new RedoAction();

	private ResumeAction resumeAction = new ResumeAction();

	private RestartPurchaseAction restartPurchaseAction = new RestartPurchaseAction();

	private QuitPurchaseAction quitPurchaseAction = new QuitPurchaseAction();

	private ReuseAction reuseAction = new ReuseAction();

	private StorageDataSet slcTypeDataSet;

	private StorageDataSet clsDataSet;

	private ProductInputPanel productInputPanel;

	private PssInfoPanel pssInfoPanel;

	private CaInfoPanel caInfoPanel;

}
