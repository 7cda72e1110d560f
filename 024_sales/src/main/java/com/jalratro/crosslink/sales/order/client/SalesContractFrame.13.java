package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.sales.application.intf.SalesApplication;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.sales.intent.intf.SalesIntent;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

// Sales contract frame. The column listeners below keep end unit and warehouse
// lookups, product category, source document and slc type settings in sync
// with the master data set.
public class SalesContractFrame extends MasterDetailFrame {
	private JLabel infoLabel;

	private JdbTextField nameField;

	private JdbComboBox srcDocTypeCombo;

	private JdbTextField srcDocNumField;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private JdbTextArea remarkArea;

	private JCheckBox caAssisInfoCheckBox;

	private JdbTextField endUnitField1;

	private JdbTextField endUnitField2;

	private JLabel endWarehIdLabel;

	private JLabel captionLabel;

	private JPanel contentPanel;

	private JdbTextField codeField;

	private StorageDataSet slcTypeDataSet;

	private TdDataSet bxiDataSet;

	private Record currentRecord;

	private ConditionTree conditionTree = new ConditionTree();

	private String rcvWarehTypes;

	private boolean slcUpdating = false;

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private SlcTypeControl slcTypeControl = new SlcTypeControl();

	private boolean suppressStatus = false;

	private Record prodCatRecord = null;

	private Record endUnitRecord = null;

	private Record endWarehRecord = null;

	private Record srcDocRecord = null;

	private JLabel docLabel;

	private JPanel basePanel;

	private class MasterDataSetProdCatIdColumnChangeLister extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue)
				throws Exception {
			String prodCatId = newValue.getString();

			if (prodCatId.length() == 0) {
				ds.setAssignedNull("PROD_CAT_NAME");
			} else {
				if (!confirmClearDetails(DataModel.getDefault().getCaption(
						"PROD_CAT.PROD_CAT_ID"))) {
					newValue.setString(ds.getString("PROD_CAT_ID"));

					return;
				}

				// prodCatRecord is filled by the custom edit picker. When it matches the typed id,
				// the server lookup is skipped. It is cleared after use, so a later typed id is
				// always looked up again.
				if (prodCatRecord == null
						|| !prodCatRecord.getField("PROD_CAT_ID").getString()
								.equals(prodCatId)) {
					ProductCategory productCategory = (ProductCategory) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(ProductCategory.class);
					VariantHolder vh1 = new VariantHolder();
					vh1.value = new TransientRecordSet();
					VariantHolder vh2 = new VariantHolder();

					if (!productCategory.get(prodCatId, vh1, vh2)) {
						throw new Exception((String) vh2.value);
					}

					prodCatRecord = ((RecordSet) vh1.value).getRecord(0);
				}

				ds.setString("PROD_CAT_NAME", prodCatRecord.getField(
						"PROD_CAT_NAME").getString());
				prodCatRecord = null;
			}

			// The filter is rebuilt from scratch each time. An empty category leaves a bare AND
			// root, which puts no category bound on either product panel.
			conditionTree.setRoot(new ConditionJointNode("AND"));

			if (prodCatId.length() != 0) {
				ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
						"PROD_CAT_ID", 22, "LL");
				conditionLeafNode.setString(prodCatId);
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionLeafNode);
			}

			productInputPanel.setBound(conditionTree);
			productBxiInputPanel.setBound(conditionTree);
		}
	}

	private class MasterDataSetGmEnabledColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant newValue) {
			// GUA_MON is kept only while GM_ENABLED is true.
			if (!BoolStr.getBoolean(newValue.toString())) {
				ds.setAssignedNull("GUA_MON");
			}

			// The status refresh is skipped while SLC type defaults are being applied.
			if (suppressStatus) {
				return;
			}

			showRowStatus();
		}
	}

	private class MasterDataSetIsSpotColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue) {
			// Reverting newValue to the stored IS_SPOT cancels the change when the user declines
			// to clear the details.
			if (!confirmClearDetails(DataModel.getDefault().getCaption(
					"PSC.IS_SPOT"))) {
				newValue.setString(ds.getString("IS_SPOT"));

				return;
			}
		}
	}

	private class MasterDataSetImplByInsColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant newValue) {
			// IMPL_BY_INS implies MULTI_IMPL, except while SLC type defaults are being copied in.
			if (BoolStr.getBoolean(newValue.toString()) && !slcUpdating) {
				ds.setString("MULTI_IMPL", "T");
			}
		}
	}

	/**
	 * SLC_TYPE carries a bundle of defaults for the row. validate() copies them into the master
	 * columns, and changed() refreshes the status once the type itself is stored.
	 */
	private class MasterDataSetSlcTypeColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant newValue) {
			showRowStatus();
		}

		public void validate(DataSet ds, Column column, Variant newValue) {
			// Reverting newValue to the stored SLC_TYPE cancels the change when the user declines
			// to clear the details.
			if (!confirmClearDetails(DataModel.getDefault().getCaption(
					"SLC.SLC_TYPE"))) {
				newValue.setString(ds.getString("SLC_TYPE"));

				return;
			}

			// A row with a BASE_PSC_NUM keeps its own settings, so the type defaults are not
			// applied to it.
			if (ds.getString("BASE_PSC_NUM").length() > 0) {
				return;
			}

			slcTypeControl.load(newValue.getString(), slcTypeDataSet);

			// These flags must be set before the first setString below and reset in finally. Each
			// assignment fires that column's listener. suppressStatus stops every listener from
			// refreshing the status on its own. slcUpdating stops IMPL_BY_INS from forcing
			// MULTI_IMPL back to "T" over the value the type supplies.
			suppressStatus = true;

			try {
				slcUpdating = true;
				ds.setString("PSC_TYPE", slcTypeControl.pscType);
				ds.setString("SLC_AUTO_GEN", BoolStr
						.getString(slcTypeControl.slcAutoGen));
				ds.setString("SLC_AUTO_CHK", BoolStr
						.getString(slcTypeControl.slcAutoChk));
				ds.setString("PUC_AUTO_GEN", BoolStr
						.getString(slcTypeControl.pucAutoGen));
				ds.setString("PUC_AUTO_CHK", BoolStr
						.getString(slcTypeControl.pucAutoChk));
				ds.setString("RQD_CTRL", slcTypeControl.rqdCtrl);
				ds.setString("PS_STL_MTHD", slcTypeControl.psStlMthd);
				ds.setString("BXI_ENABLED", BoolStr
						.getString(slcTypeControl.bxiEnabled));
				ds.setString("AF_REQD", BoolStr
						.getString(slcTypeControl.afReqd));
				ds.setString("DR_DIFF_JGD", slcTypeControl.drDiffJgd);
				ds.setString("MULTI_IMPL", BoolStr
						.getString(slcTypeControl.multiImpl));
				ds.setString("IMPL_BY_INS", BoolStr
						.getString(slcTypeControl.implByIns));
				ds.setString("IS_SPOT", BoolStr
						.getString(slcTypeControl.isSpot));
				ds.setString("PRC_SITE", slcTypeControl.prcSite);
				ds.setString("IS_CMS", BoolStr.getString(slcTypeControl.isCms));
				ds.setString("SPL_ENABLED", BoolStr
						.getString(slcTypeControl.splEnabled));
				ds.setBigDecimal("EXBL_RATE", slcTypeControl.exblRate);
				ds.setString("MFZ_ENABLED", BoolStr
						.getString(slcTypeControl.mfzEnabled));
				ds.setString("SL_BRDG_MODE", slcTypeControl.slBrdgMode);
				ds.setString("IS_SL_ITMD", BoolStr
						.getString(slcTypeControl.isSlItmd));
				ds.setString("IS_PU_ITMD", BoolStr
						.getString(slcTypeControl.isPuItmd));
				// PS_MFZ_SITE is assigned only when the type enables it. Otherwise the MFZ_ENABLED
				// listener has already nulled it.
				if (slcTypeControl.mfzEnabled) {
					ds.setString("PS_MFZ_SITE", slcTypeControl.psMfzSite);
				}
				ds.setString("GM_ENABLED", BoolStr
						.getString(slcTypeControl.gmEnabled));
				ds.setString("PLAN_CTRL", BoolStr
						.getString(slcTypeControl.planCtrl));
				// Setting PROD_CAT_ID runs its own validate listener. That listener can ask about
				// clearing details again and rebuilds the product filter.
				if (slcTypeControl.prodCatId != null
						&& slcTypeControl.prodCatId.length() > 0) {
					ds.setString("PROD_CAT_ID", slcTypeControl.prodCatId);
				} else {
					ds.setAssignedNull("PROD_CAT_ID");
				}
			} finally {
				suppressStatus = false;
				slcUpdating = false;
			}
		}
	}

	private class MasterDataSetPsMfzSiteColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet ds, Column column, Variant newValue) {
			// DEPOSIT is kept only for the CK and CA sites.
			if (!newValue.toString().equals("CK")
					&& !newValue.toString().equals("CA")) {
				ds.setAssignedNull("DEPOSIT");
			}

			if (suppressStatus) {
				return;
			}

			showRowStatus();
		}
	}

	private class MasterDataSetMfzEnabledColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet ds, Column column, Variant newValue) {
			// Turning MFZ_ENABLED off also clears the site that depends on it.
			if (!BoolStr.getBoolean(newValue.toString())) {
				ds.setAssignedNull("PS_MFZ_SITE");
			}

			if (suppressStatus) {
				return;
			}

			showRowStatus();
		}
	}

	private class MasterDataSetRqdCtrlColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet ds, Column column, Variant newValue) {
			// A changed RQD_CTRL clears the required dates on every change, before the status
			// check.
			clearRequiredDates(column);

			if (suppressStatus) {
				return;
			}

			showRowStatus();
		}

	}

	private class MasterDataSetSrcDocNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue)
				throws Exception {
			String srcDocNum = newValue.getString().trim();

			if (srcDocNum.trim().length() == 0) {
				ds.setAssignedNull("SRC_DOC_UNIT_ID");
				ds.setAssignedNull("SRC_DOC_NUM");
				ds.setAssignedNull("TFR_NUM");
			} else {
				String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
				String srcDocNumFieldName = null;

				if (srcDocType.equals("SLI")) {
					srcDocNumFieldName = "SLI_NUM";
				} else if (srcDocType.equals("PUC")) {
					srcDocNumFieldName = "PUC_NUM";
				} else if (srcDocType.equals("SLA")) {
					srcDocNumFieldName = "SLA_NUM";
				}

				// srcDocRecord acts as a one-shot cache like prodCatRecord. A changed number
				// always goes back to the server, keyed by the owner id and the trimmed number.
				if (srcDocRecord == null
						|| !srcDocRecord.getField(srcDocNumFieldName)
								.getString().equals(newValue.getString())) {
					Object entityReadable = null;

					if (srcDocType.equals("SLI")) {
						entityReadable = (SalesIntent) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SalesIntent.class);
					} else if (srcDocType.equals("PUC")) {
						entityReadable = (PurchaseContract) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(PurchaseContract.class);
					} else if (srcDocType.equals("SLA")) {
						entityReadable = (SalesApplication) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SalesApplication.class);
					}

					VariantHolder vh1 = new VariantHolder();
					// Only the first of the four record sets is allocated. Only element 0 is read
					// back.
					TransientRecordSet[] recordSets = new TransientRecordSet[4];
					recordSets[0] = new TransientRecordSet();
					vh1.value = recordSets;
					Object[] pkArgs = new Object[] { ownerId, srcDocNum };
					VariantHolder vh2 = new VariantHolder();

					try {
						if (!((EntityReadable) entityReadable).get(pkArgs, vh1, vh2)) {
							throw new Exception((String) vh2.value);
						}

						srcDocRecord = ((RecordSet[]) vh1.value)[0]
								.getRecord(0);

						// A source document with EFFECTIVE "F" is rejected, and the cache is
						// dropped so it is not reused.
						if (srcDocRecord.getField("EFFECTIVE").getString()
								.equals("F")) {
							srcDocRecord = null;

							throw new Exception(
									MessageFormat.format(DataModel.getDefault()
											.getSentence(
													"MSG_OBJECT_IS_NOT_VALID"),
											DataModel.getDefault().getCaption(
													"PUC"), newValue.toString()));
						}
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, srcDocNumField);
					}
				}

				masterDataSet.setBigDecimal("SRC_DOC_UNIT_ID", srcDocRecord
						.getField("UNIT_ID").getNumber());
				masterDataSet.setString("SRC_DOC_NUM", srcDocRecord.getField(
						srcDocNumFieldName).getString());

				// TFR_NUM is copied only for a sales intent source.
				if (srcDocType.equals("SLI")) {
					masterDataSet.setString("TFR_NUM", srcDocRecord.getField(
							"TFR_NUM").getString());
				}

				// Detail and bxi rows are discarded whenever a non-empty source number is
				// accepted.
				detailDataSet.deleteAllRows();
				bxiDataSet.deleteAllRows();
			}
		}
	}

	private class MasterDataSetEndUnitNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				// An empty number is stored as null, and the whole end unit and warehouse chain is
				// cleared with it.
				newValue.setNull(1);
				ds.setAssignedNull("END_UNIT_ID");
				ds.setAssignedNull("END_UNIT_NAME");
				ds.setAssignedNull("END_WAREH_ID");
				ds.setAssignedNull("END_WAREH_NUM");
				ds.setAssignedNull("END_WAREH_NAME");
			} else {
				// The record cached by the end unit picker is reused when its UNIT_NUM equals the
				// value. Otherwise the unit is looked up under VENDEE_ID with type "VE".
				if (endUnitRecord == null
						|| !endUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh1 = new VariantHolder();
					vh1.value = new TransientRecordSet();
					VariantHolder vh2 = new VariantHolder();

					try {
						if (!SysUnitHelper.get(masterDataSet
								.getBigDecimal("VENDEE_ID"), newValue
								.toString(), "VE", true,
								SalesContractFrame.this, vh1, vh2)) {
							throw new Exception((String) vh2.value);
						}

						endUnitRecord = ((RecordSet) vh1.value).getRecord(0);
						// The value is replaced by the UNIT_NUM the lookup returns, so the stored
						// number matches the resolved unit.
						newValue.setString(endUnitRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, endUnitField1);
					}
				}

				ds.setBigDecimal("END_UNIT_ID", endUnitRecord
						.getField("UNIT_ID").getNumber());
				ds.setString("END_UNIT_NAME", endUnitRecord
						.getField("UNIT_NAME").getString());
				// A new end unit invalidates any previously chosen warehouse.
				ds.setAssignedNull("END_WAREH_ID");
				ds.setAssignedNull("END_WAREH_NUM");
				ds.setAssignedNull("END_WAREH_NAME");
				endUnitRecord = null;

				Vendee vendee = (Vendee) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Vendee.class);
				VariantHolder vh1 = new VariantHolder();
				VariantHolder vh2 = new VariantHolder();
				// Here vh2 receives the records and vh1 the message, the reverse of the other
				// lookups.
				vh2.value = new TransientRecordSet();
				Object pkArgs[] = new Object[] { ds.getBigDecimal("END_UNIT_ID"),
						ds.getBigDecimal("VENDEE_ID") };
				Record vendeeRecord = null;

				try {
					// If no vendee row exists, the warehouse stays empty. Otherwise the default
					// purchase warehouse number is assigned, which runs the END_WAREH_NUM
					// validation below.
					if (vendee.get(pkArgs, vh2, vh1)) {
						vendeeRecord = ((RecordSet) vh2.value).getRecord(0);

						if (!vendeeRecord.getField("DFLT_PU_WAREH_ID").isNull()) {
							ds.setString("END_WAREH_NUM", vendeeRecord.getField(
									"DFLT_PU_WAREH_NUM").getString());
						}
					}

					vendee = null;
				} catch (Exception ex) {
					throw new DataAwareException(
							1004, ex.getMessage(),
							column, endUnitField1);
				}
			}

			showRowStatus();
		}
	}

	private class MasterDataSetEndWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue)
				throws Exception {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("END_WAREH_ID");
				ds.setAssignedNull("END_WAREH_NAME");
			} else {
				BigDecimal endUnitId = ds.getBigDecimal("END_UNIT_ID");

				// A warehouse can only be resolved under a chosen end unit. A null or zero
				// END_UNIT_ID sends focus to the unit field and rejects the value.
				if (endUnitId == null || endUnitId.intValue() == 0) {
					endUnitField1.requestFocusInWindow();

					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
									"END_UNIT.END_UNIT_NUM")));
				}

				if (endWarehRecord == null
						|| !endWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh1 = new VariantHolder();
					vh1.value = new TransientRecordSet();
					VariantHolder vh2 = new VariantHolder();

					try {
						// Only units of the types in rcvWarehTypes under the end unit are
						// accepted.
						if (!SysUnitHelper.get(endUnitId, newValue.toString(),
								rcvWarehTypes, true, SalesContractFrame.this,
								vh1, vh2)) {
							throw new Exception((String) vh2.value);
						}

						endWarehRecord = ((RecordSet) vh1.value).getRecord(0);
						newValue.setString(endWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, endUnitField2);
					}
				}

				ds.setBigDecimal("END_WAREH_ID", endWarehRecord.getField(
						"UNIT_ID").getNumber());
				ds.setString("END_WAREH_NAME", endWarehRecord.getField(
						"UNIT_NAME").getString());

				// Choosing a warehouse overwrites the delivery address and receiver with that
				// warehouse's own data.
				ds.setString("DELIV_PSTD", endWarehRecord.getField(
						"POSTCODE").getString());
				ds.setString("DELIV_PVN", endWarehRecord.getField(
						"PROVINCE").getString());
				ds.setString("DELIV_CTY", endWarehRecord.getField(
						"CITY").getString());
				ds.setString("DELIV_DIST", endWarehRecord.getField(
						"DISTRICT").getString());
				ds.setString("DELIV_ADDR", endWarehRecord.getField(
						"ADDRESS").getString());

				ds.setString("RCVR_NAME", endWarehRecord.getField(
						"LM_NAME").getString());
				ds.setString("RCVR_TEL_NUM", endWarehRecord.getField(
						"TEL_NUM").getString());

				// The cache is cleared, so a retyped number is looked up again.
				endWarehRecord = null;
			}
		}
	}

	private class MasterDataSetEndUnitNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet recordSet = null;

			// The picked record is cached so that validate() on the returned UNIT_NUM needs no
			// second server call. Cancelling returns null and leaves the value unchanged.
			if ((recordSet = SysOwnerUnitSelectDialog.select(
					SalesContractFrame.this, masterDataSet
							.getBigDecimal("VENDEE_ID"), "VE", null, false, true)) != null) {
				endUnitRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);
				variant.setString(endUnitRecord.getField("UNIT_NUM").getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetEndWarehNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			BigDecimal endUnitId = ds.getBigDecimal("END_UNIT_ID");

			// Without an end unit there is nothing to pick from. The user is told, and focus moves
			// to the unit field.
			if (endUnitId == null || endUnitId.intValue() == 0) {
				ds.setAssignedNull("END_UNIT_ID");
				ds.setAssignedNull("END_WAREH_NAME");
				JOptionPane.showMessageDialog(SalesContractFrame.this, MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption(
								"END_UNIT.END_UNIT_NUM")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				endUnitField1.requestFocusInWindow();

				return null;
			}

			RecordSet recordSet = null;

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					SalesContractFrame.this, endUnitId, rcvWarehTypes,
					null, false, true)) != null) {
				// The cached record is consumed by the END_WAREH_NUM validate listener.
				endWarehRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);
				variant.setString(endWarehRecord.getField("UNIT_NUM").getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetProdCatIdColumnCustomEditLister implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet recordSet = null;

			if ((recordSet = new ProductCategoryFrame().select(
					SalesContractFrame.this, false, false)) != null) {
				// The cached record is consumed and cleared by the PROD_CAT_ID validate listener.
				prodCatRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);
				variant.setString(prodCatRecord.getField("PROD_CAT_ID").getString());

				return variant;
			} else {
				return null;
			}
		}
	}

}
