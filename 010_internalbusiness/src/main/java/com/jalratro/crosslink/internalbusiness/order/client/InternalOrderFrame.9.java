package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class InternalOrderFrame extends MasterDetailFrame {
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(InternalOrderFrame.class.getPackage().getName()
					+ ".Res");
	private JLabel bxiValCaptionLabel;
	private JdbTextField delivWarehNumField;
	private JMenuItem menuItem;
	private JPanel bxiPanel;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private JLabel countLabel;
	private JCheckBox bxiAssisCheckBox;
	private JdbTextField rcvWarehNumField;
	private JdbTextField ibcNumField;
	private JLabel ibcNumCaptionLabel;
	private TdDataSet detailTdDataSet;
	private TdDataSet bxiDataSet;

	private String ibcKey = null;

	private RecordSet ibcRecordSet = null;
	private RecordSet bxiRecords = null;
	private Date currentDate;
	private String deliveryMode;
	private String customerName;
	private String ownerType;
	private Record delivWarehRecord = null;
	private Record headRecord = null;
	private Record ibcRecord = null;
	private PriceValue priceValue = null;

	private class ImportIbcAction extends AbstractAction {
		ImportIbcAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"IMPORT_OBJECT"), DataModel.getDefault()
					.getCaption("IBC")), null);
		}

		public void actionPerformed(ActionEvent e) {
			final String ibcNum = ibcNumField.getText();

			// The number is trimmed only for this emptiness check. The untrimmed text is what gets
			// sent to the server.
			if (ibcNum.trim().length() > 0) {
				final InternalContract contract = (InternalContract) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(InternalContract.class);

				worker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						ConditionTree conditionTree = new ConditionTree();
						ConditionLeafNode condiNode;

						conditionTree
								.setRoot(new ConditionJointNode("AND"));

						if (ibcNum.length() > 0) {
							condiNode = new ConditionLeafNode("IBC_NUM",
									22, "=");

							condiNode.setString(ibcNum);
							conditionTree.addChildLast(
									conditionTree.getRoot(), condiNode);
						}

						HashMap filter = new HashMap();

						filter.put("bound", conditionTree);

						VariantHolder recordSets = new VariantHolder();
						VariantHolder summary = new VariantHolder();

						// Only slots 1 (contract lines) and 2 (BXI lines) are read back. Slot 0 is
						// left null here, unlike the lookup in the contract number validator,
						// which fills it with the header.
						recordSets.value = new TransientRecordSet[3];
						((RecordSet[]) recordSets.value)[1] = new TransientRecordSet();
						((RecordSet[]) recordSets.value)[2] = new TransientRecordSet();

						if (!contract.get(
								new Object[] {
										(BigDecimal) Consumer
												.getDefaultConsumer()
												.getEnv("OWNER_ID"), ibcNum },
								recordSets, summary))
							throw new RuntimeException((String) summary.value);

						return recordSets.value;
					}
				});

				worker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						// The hook removes itself on first run, so later jobs on the shared worker
						// do not replay this import.
						worker.setHook(null);

						RecordSet[] recordSets = (RecordSet[]) result;
						boolean bxiEnabled = BoolStr
								.getBoolean(masterDataSet
										.getString("BXI_ENABLED"));

						RecordSet detailRecordSet = recordSets[1];
						RecordSet bxiRecordSet = recordSets[2];

						// BXI_ENABLED on the current master row decides which detail set receives
						// the imported lines. The other set is left untouched.
						if (bxiEnabled) {
							// Existing rows are dropped and posted before reloading, so repeating
							// an import replaces lines instead of appending them.
							bxiDataSet.deleteAllRows();
							bxiDataSet.post();

							for (int i = 0; i < bxiRecordSet
									.recordCount(); i++) {
								bxiDataSet.insertRow(false);
								DataSetHelper.loadRowFromRecord(bxiDataSet,
										bxiRecordSet.getRecord(i));
								// The eigen string spreads the line's quantities into the QTY
								// columns of the row just loaded.
								SpecHelper.fillInEigenString(bxiRecordSet
										.getRecord(i).getField("EGN_STR")
										.getString(), bxiDataSet, "QTY",
										true);
								bxiDataSet.post();
							}
						} else {
							detailDataSet.deleteAllRows();
							detailDataSet.post();

							for (int i = 0; i < detailRecordSet
									.recordCount(); i++) {
								detailDataSet.insertRow(false);
								detailDataSet.setString("PROD_CODE",
										detailRecordSet.getRecord(i)
												.getField("PROD_CODE")
												.getString());
								// Prices are applied only while the detail table is bound to
								// detailTdDataSet. Checked exceptions are rewrapped as
								// DataSetException, which stops the import.
								if (detailTable.getDataSet() == detailTdDataSet)
									try {
										applyPrice(detailDataSet);
									} catch (Exception ex) {
										throw new DataSetException(ex
												.getMessage());
									}

								// Remaining quantity: contracted minus already delivered.
								detailDataSet
										.setBigDecimal(
												"QTY",
												detailRecordSet
														.getRecord(i)
														.getField("QTY")
														.getNumber()
														.subtract(detailRecordSet
																.getRecord(i)
																.getField(
																		"DELIV_QTY")
																.getNumber()));
								detailDataSet.setString("REMARKS",
										detailRecordSet.getRecord(i)
												.getField("REMARKS")
												.getString());
							}
						}

						// The status is refreshed once, after all rows are loaded.
						showStatus();
					}
				});
				worker.start();
			} else
				throw new RuntimeException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("IBC.IBC_NUM")));
		}
	}

	private class MasterDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldval) {
			// The previous value picks the set to clear. When the flag was true, the plain detail
			// rows are cleared; otherwise the BXI rows are.
			if (BoolStr.getBoolean(oldval.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				bxiDataSet.deleteAllRows();
			}

			// The visible tab moves only when the flag was true and the detail panel was showing.
			if (BoolStr.getBoolean(oldval.getString())
					&& detailPane.getSelectedComponent() == detailPanel) {
				detailPane.setSelectedComponent(bxiPanel);
			}

			showRowStatus();
		}
	}

	private class MasterDataSetDelivWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newval) {
			if (newval.getString().length() == 0) {
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				// delivWarehRecord may already hold the row chosen in the picker. When its number
				// matches, the server lookup is skipped. It is reset after use, so a number typed
				// later is always looked up again.
				if ((delivWarehRecord == null)
						|| (!delivWarehRecord.getField("UNIT_NUM").getString()
								.equals(newval.getString()))) {
					VariantHolder recordSet = new VariantHolder();

					recordSet.value = new TransientRecordSet();

					VariantHolder summary = new VariantHolder();

					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
								newval.toString(), customerName, true,
								InternalOrderFrame.this, recordSet, summary))
							throw new Exception((String) summary.value);

						delivWarehRecord = ((RecordSet) recordSet.value)
								.getRecord(0);
						// The edited value is replaced by the unit number the server returned, so
						// the column holds the stored form rather than what was typed.
						newval.setString(delivWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						// Any failure, including a false result from the lookup, surfaces as a
						// DataAwareException tied to the field, so focus can return there.
						throw new DataAwareException(1004,
								ex.getMessage(), column, delivWarehNumField);
					}
				}

				dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord
						.getField("UNIT_ID").getNumber());
				dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord
						.getField("UNIT_NAME").getString());

				delivWarehRecord = null;
			}

			// Both input panels receive the delivery warehouse id even when it has just been
			// cleared to null.
			productInputPanel.setUnitId(masterDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
			productBxiInputPanel.setUnitId(masterDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
		}
	}

	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet set, Column arg1) {
			boolean isOnlyBaseData = false;

			// In these two delivery modes, only base data is offered. The context string then
			// tells a new row apart from an edited one.
			if (deliveryMode.equals("DELIVER")
					|| deliveryMode.equals("DELIVER AND RECEIVER")) {
				isOnlyBaseData = true;
			}

			RecordSet records = null;
			if ((records = SysOwnerUnitSelectDialog.select(
					InternalOrderFrame.this, set.getBigDecimal("UNIT_ID"),
					customerName, "WAREH_OF_DELIV_MODE", "ITOD", null, false,
					true, isOnlyBaseData ? set.isEditingNewRow() ? "INTERNAL_ORDER_ADD"
							: "INTERNAL_ORDER_MODIFY"
							: "")) != null) {
				delivWarehRecord = records.getRecord(0);
				// The chosen number is returned as the edit value, so validate() still runs and
				// finds the cached record.
				Variant temp = new Variant(16);

				temp.setString(delivWarehRecord.getField("UNIT_NUM").getString());

				return temp;
			}

			return null;
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * A new order takes its unit from the session owner values and starts with kind T.
		 */
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID",
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
					"OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
					"OWNER_NAME"));
			dataSet.setString("IBO_KIND", "T");
		}
	}

	private class MasterDataSetIbcNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newval) {
			// Clearing the contract number also clears every flag copied from a contract.
			if (newval.getString().length() == 0) {
				dataSet.setAssignedNull("DR_DIFF_JGD");
				dataSet.setAssignedNull("MULTI_IMPL");
				dataSet.setAssignedNull("IMPL_BY_INS");
				dataSet.setAssignedNull("IS_SPOT");
				dataSet.setAssignedNull("DELIV_MTHD");
				dataSet.setAssignedNull("BXI_ENABLED");
				dataSet.setAssignedNull("SPL_ENABLED");
				dataSet.setAssignedNull("DELIV_MTHD");
				dataSet.setAssignedNull("PLAN_CTRL");
			} else {
				// Changing the contract drops all existing lines, so the user must confirm first.
				// Declining nulls the new value and returns, and nothing else changes.
				if (detailDataSet.getRowCount() > 0) {
					if (JOptionPane.showConfirmDialog(
							InternalOrderFrame.this,
							resourceBundle.getString("MSG_IBC_NUM_CHANGE_PROMPT"),
							getTitle(), 0, 3) != 0) {
						newval.setNull(1);
						return;
					}
					detailDataSet.deleteAllRows();

					bxiDataSet.deleteAllRows();

					showRowStatus();
				}
				// The same caching applies here: a record picked in the dialog with a matching
				// number avoids a second server call.
				if ((ibcRecord == null)
						|| (!ibcRecord.getField("IBC_NUM").getString().equals(
								newval.getString()))) {
					final InternalContract contract = (InternalContract) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(InternalContract.class);

					VariantHolder recordSet = new VariantHolder();

					// Three of the four slots are filled before the call, and slots 0 to 2 are
					// read after it.
					recordSet.value = new TransientRecordSet[4];
					((TransientRecordSet[]) recordSet.value)[0] = new TransientRecordSet();
					((TransientRecordSet[]) recordSet.value)[1] = new TransientRecordSet();
					((TransientRecordSet[]) recordSet.value)[2] = new TransientRecordSet();

					VariantHolder summary = new VariantHolder();

					try {
						BigDecimal ownerId = dataSet.getBigDecimal("UNIT_ID");

						// ibcKey keeps the requested number for the invalid-contract message
						// below.
						ibcKey = newval.getString();

						if (!contract.get(new Object[] { ownerId, ibcKey },
								recordSet, summary))
							throw new Exception((String) summary.value);

						ibcRecord = ((RecordSet[]) recordSet.value)[0]
								.getRecord(0);
						ibcRecordSet = ((RecordSet[]) recordSet.value)[1];
						bxiRecords = ((RecordSet[]) recordSet.value)[2];
					} catch (Exception ex) {
						throw new DataAwareException(1004,
								ex.getMessage(), column, ibcNumField);
					}
				}

				try {
					// A contract is rejected if it is not implemented by instruction, its progress
					// is not CK, it is cancelled or suspended, it has a base contract, or its
					// expiry date is later than currentDate. These are the same rules the picker
					// filter uses.
					if ((ibcRecord.getField("IMPL_BY_INS").toString()
							.equals("F"))
							|| (!ibcRecord.getField("PROGRESS").getString()
									.equals("CK"))
							|| (!ibcRecord.getField("CANCELLED").getString()
									.equals("F"))
							|| (!ibcRecord.getField("SUSPENDED").getString()
									.equals("F"))
							|| (!ibcRecord.getField("BASE_IBC_NUM").isNull())
							|| ((!ibcRecord.getField("EXPD_DATE").isNull()) && (ibcRecord
									.getField("EXPD_DATE").getDate()
									.compareTo(currentDate) > 0))) {
						// The cached record is dropped before throwing, so the next attempt
						// fetches again.
						ibcRecord = null;
						throw new Exception(MessageFormat.format(DataModel
								.getDefault().getSentence(
										"MSG_OBJECT_IS_NOT_VALID"), DataModel
								.getDefault().getCaption("IBC"), ibcKey));
					}
				} catch (Exception ex) {
					throw new DataAwareException(1004,
							ex.getMessage(), column, ibcNumField);
				}

				// Warehouses and contract flags are copied onto the order header only after the
				// checks pass.
				dataSet.setBigDecimal("DELIV_WAREH_ID", ibcRecord.getField(
						"DELIV_WAREH_ID").getNumber());
				dataSet.setString("DELIV_WAREH_NUM", ibcRecord.getField(
						"DELIV_WAREH_NUM").getString());
				dataSet.setString("DELIV_WAREH_NAME", ibcRecord.getField(
						"DELIV_WAREH_NAME").getString());

				dataSet.setBigDecimal("RCV_WAREH_ID", ibcRecord.getField(
						"RCV_WAREH_ID").getNumber());
				dataSet.setString("RCV_WAREH_NUM", ibcRecord.getField(
						"RCV_WAREH_NUM").getString());
				dataSet.setString("RCV_WAREH_NAME", ibcRecord.getField(
						"RCV_WAREH_NAME").getString());

				dataSet.setString("DR_DIFF_JGD", ibcRecord.getField(
						"DR_DIFF_JGD").getString());
				dataSet.setString("MULTI_IMPL", ibcRecord.getField(
						"MULTI_IMPL").getString());
				dataSet.setString("IMPL_BY_INS", ibcRecord.getField(
						"IMPL_BY_INS").getString());

				dataSet.setString("IS_SPOT", ibcRecord.getField("IS_SPOT")
						.getString());
				dataSet.setString("SPL_ENABLED", ibcRecord.getField(
						"SPL_ENABLED").getString());
				dataSet.setString("DELIV_MTHD", ibcRecord
						.getField("DELIV_MTHD").getString());
				dataSet.setString("PLAN_CTRL", ibcRecord
						.getField("PLAN_CTRL").getString());
				dataSet.setString("BXI_ENABLED", ibcRecord.getField(
						"BXI_ENABLED").getString());

				// The cache is cleared after copying, so a later edit always revalidates.
				ibcRecord = null;
			}
		}
	}

	private class MasterDataSetIbcNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet arg0, Column arg1) {
			// filterTree is shared and is rebuilt from empty on each call, so conditions do not
			// pile up across openings of the picker.
			filterTree.clear();

			filterTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode leafNode = new ConditionLeafNode("IMPL_BY_INS",
					22, "=");

			leafNode.setString("T");
			filterTree.addChildLast(filterTree.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
			leafNode.setString("CK");
			filterTree.addChildLast(filterTree.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("SUSPENDED", 22, "=");
			leafNode.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("CANCELLED", 22, "=");
			leafNode.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("BASE_IBC_NUM", 22,
					"ISN");
			filterTree.addChildLast(filterTree.getRoot(), leafNode);

			// Under the AND root, this OR node accepts contracts with no expiry date or with one
			// on or before currentDate.
			ConditionJointNode jointNode = new ConditionJointNode("OR");

			filterTree.addChildLast(filterTree.getRoot(), jointNode);

			leafNode = new ConditionLeafNode("EXPD_DATE", 11,
					"ISN");
			filterTree.addChildLast(jointNode, leafNode);

			leafNode = new ConditionLeafNode("EXPD_DATE", 11, "<=");
			leafNode.setDate(currentDate);
			filterTree.addChildLast(jointNode, leafNode);

			// A null result, when nothing was chosen, leaves the column unchanged.
			RecordSet records = new InternalContractFrame().select(
					InternalOrderFrame.this, filterTree, false);

			if (records != null) {
				ibcRecord = records.getRecord(0);

				Variant temp = new Variant(16);

				temp.setString(ibcRecord.getField("IBC_NUM").getString());

				return temp;
			}

			return null;
		}
	}

	private class MasterDataSetRcvWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newval) {
			if (newval.getString().length() == 0) {
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			} else {
				// headRecord is cached and reset the same way as the delivery warehouse record,
				// but lookups here use ownerType instead of customerName.
				if ((headRecord == null)
						|| (!headRecord.getField("UNIT_NUM").getString().equals(
								newval.getString()))) {
					VariantHolder recordSet = new VariantHolder();

					recordSet.value = new TransientRecordSet();

					VariantHolder summary = new VariantHolder();

					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
								newval.toString(), ownerType, true,
								InternalOrderFrame.this, recordSet, summary))
							throw new Exception((String) summary.value);

						headRecord = ((RecordSet) recordSet.value).getRecord(0);
						newval.setString(headRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						throw new DataAwareException(1004,
								ex.getMessage(), column, rcvWarehNumField);
					}
				}

				dataSet.setBigDecimal("RCV_WAREH_ID", headRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("RCV_WAREH_NAME", headRecord
						.getField("UNIT_NAME").getString());
				// The record is cleared so the next receiving warehouse entry is looked up afresh.
				headRecord = null;
			}
		}
	}
}
