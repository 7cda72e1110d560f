package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

/**
 * 内部订单列表框.
 * 
 */
public class InternalOrderFrame extends MasterDetailFrame {
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(InternalOrderFrame.class.getPackage().getName() + ".Res");
	private JPanel auxiliaryPanel;
	private ProductInputPanel productInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JdbTextField rcvWarehNumField;
	private TdDataSet bxiDataSet;
	private String cachedNumber = null;
	private RecordSet contractDetailRecords = null;
	private RecordSet contractBxiRecords = null;
	private Date currentDate;
	private String dataPrivilegeField;
	private String ownerUnitNum;
	private RedoAction redoAction = new RedoAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
	private JdbTextField ibcNumField;
	private Record lineRecord = null;
	private Record ibcRecord = null;

	private class MasterDataSetIbcNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty contract number clears every header field that a contract would otherwise
			// supply. The warehouse fields are left as they are.
			if (newValue.getString().length() == 0) {
				dataSet.setAssignedNull("DR_DIFF_JGD");
				dataSet.setAssignedNull("MULTI_IMPL");
				dataSet.setAssignedNull("IMPL_BY_INS");
				dataSet.setAssignedNull("IS_SPOT");
				dataSet.setAssignedNull("DELIV_MTHD");
				dataSet.setAssignedNull("BXI_ENABLED");
				dataSet.setAssignedNull("SPL_ENABLED");
				dataSet.setAssignedNull("DELIV_MTHD");
				dataSet.setAssignedNull("DELIV_PSTD");
				dataSet.setAssignedNull("DELIV_PVN");
				dataSet.setAssignedNull("DELIV_CTY");
				dataSet.setAssignedNull("DELIV_DIST");
				dataSet.setAssignedNull("DELIV_ADDR");
				dataSet.setAssignedNull("RCVR_NAME");
				dataSet.setAssignedNull("RCVR_TEL_NUM");
				dataSet.setAssignedNull("PLAN_CTRL");
			} else {
				// Changing the contract after lines exist discards every detail and BXI row. If
				// the user declines, the new value is nulled and nothing else changes.
				if (detailDataSet.getRowCount() > 0) {
					if (JOptionPane
							.showConfirmDialog(
									InternalOrderFrame.this,
									resourceBundle
											.getString("MSG_IBC_NUM_CHANGE_PROMPT"),
									getTitle(), 0,
									3) != 0) {
						newValue.setNull(1);
						return;
					}
					detailDataSet.deleteAllRows();
					bxiDataSet.deleteAllRows();
					showRowStatus();
				}

				// The contract is fetched only when no record was cached for this number. A record
				// cached by the selection dialog is reused without a server call. Any other typed
				// number triggers a lookup.
				if (ibcRecord == null
						|| !ibcRecord.getField("IBC_NUM").getString()
								.equals(newValue.getString())) {
					InternalContract internalContract = ((InternalContract) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(InternalContract.class));
					VariantHolder recordSetsHolder = new VariantHolder();
					// The server fills the first three record sets: the contract header, its
					// detail lines and its BXI lines. Only record 0 of the header set is read.
					recordSetsHolder.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							null };
					VariantHolder messageHolder = new VariantHolder();

					try {
						BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");
						// The number is kept so the rejection message below can name it after
						// ibcRecord has been cleared.
						cachedNumber = newValue.getString();

						if (!internalContract.get(new Object[] { unitId,
								cachedNumber }, recordSetsHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						ibcRecord = ((RecordSet[]) recordSetsHolder.value)[0]
								.getRecord(0);
						contractDetailRecords = ((RecordSet[]) recordSetsHolder.value)[1];
						contractBxiRecords = ((RecordSet[]) recordSetsHolder.value)[2];
					} catch (Exception e) {
						// Both lookup failures and rule failures are reported against the column
						// and focus ibcNumField, so the user sees the error on the field being
						// edited.
						throw new DataAwareException(
								1004,
								e.getMessage(), column, ibcNumField);
					}
				}

				try {
					// The contract is accepted only if every one of these holds: IMPL_BY_INS is
					// not "F", PROGRESS is "CK", it is neither cancelled nor suspended, it has no
					// BASE_IBC_NUM, and EXPD_DATE is null or not after currentDate. These match
					// the filter built in the selection dialog, so a typed number and a picked
					// number pass the same rules.
					if ((ibcRecord.getField("IMPL_BY_INS").toString()
							.equals("F"))
							|| (!ibcRecord.getField("PROGRESS").getString()
									.equals("CK"))
							|| (!ibcRecord.getField("CANCELLED").getString()
									.equals("F"))
							|| (!ibcRecord.getField("SUSPENDED").getString()
									.equals("F"))
							|| (!ibcRecord.getField("BASE_IBC_NUM").isNull())
							|| (!ibcRecord.getField("EXPD_DATE").isNull() && (ibcRecord
									.getField("EXPD_DATE").getDate()
									.compareTo(currentDate) > 0))) {
						// The cached record is cleared before throwing, so the next validation of
						// the same number fetches it again instead of reusing a rejected contract.
						ibcRecord = null;

						throw new Exception(
								MessageFormat.format(DataModel.getDefault()
										.getSentence("MSG_OBJECT_IS_NOT_VALID"),
										DataModel.getDefault().getCaption("IBC"),
										cachedNumber));
					}
				} catch (Exception e) {
					throw new DataAwareException(1004,
							e.getMessage(), column, ibcNumField);
				}

				// The header copies warehouses, flags, delivery address and receiver details from
				// the contract. This overwrites anything entered before.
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
				dataSet.setString("DELIV_MTHD", ibcRecord.getField(
						"DELIV_MTHD").getString());
				dataSet.setString("DELIV_PSTD", ibcRecord.getField(
						"DELIV_PSTD").getString());
				dataSet.setString("DELIV_PVN", ibcRecord.getField("DELIV_PVN")
						.getString());
				dataSet.setString("DELIV_CTY", ibcRecord.getField("DELIV_CTY")
						.getString());
				dataSet.setString("DELIV_DIST", ibcRecord.getField("DELIV_DIST")
						.getString());
				dataSet.setString("DELIV_ADDR", ibcRecord.getField("DELIV_ADDR")
						.getString());
				dataSet.setString("RCVR_NAME", ibcRecord.getField("RCVR_NAME")
						.getString());
				dataSet.setString("RCVR_TEL_NUM", ibcRecord.getField(
						"RCVR_TEL_NUM").getString());
				dataSet.setString("PLAN_CTRL", ibcRecord.getField("PLAN_CTRL")
						.getString());
				dataSet.setString("BXI_ENABLED", ibcRecord.getField(
						"BXI_ENABLED").getString());
				// The record is dropped after copying, so a later edit always looks up or selects
				// again rather than reusing stale data.
				ibcRecord = null;
			}
		}
	}

	private class MasterDataSetIbcNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The shared filter tree is rebuilt from scratch on each call. The root ANDs fixed
			// conditions with a nested OR that accepts a missing EXPD_DATE or one on or before
			// currentDate.
			filterTree.clear();
			filterTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode leaf = new ConditionLeafNode("IMPL_BY_INS",
					22, "=");
			leaf.setString("T");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			leaf = new ConditionLeafNode("PROGRESS", 22, "=");
			leaf.setString("CK");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			leaf = new ConditionLeafNode("SUSPENDED", 22, "=");
			leaf.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			leaf = new ConditionLeafNode("CANCELLED", 22, "=");
			leaf.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			leaf = new ConditionLeafNode("BASE_IBC_NUM", 22, "ISN");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			ConditionJointNode joint = new ConditionJointNode("OR");
			filterTree.addChildLast(filterTree.getRoot(), joint);

			leaf = new ConditionLeafNode("EXPD_DATE", 11, "ISN");
			filterTree.addChildLast(joint, leaf);

			leaf = new ConditionLeafNode("EXPD_DATE", 11, "<=");
			leaf.setDate(currentDate);
			filterTree.addChildLast(joint, leaf);

			InternalContractFrame internalContractFrame = new InternalContractFrame();
			RecordSet result;

			if ((result = internalContractFrame.select(
					InternalOrderFrame.this, filterTree, false)) != null) {
				// The picked record is cached so the following validate call skips the server
				// lookup. Only the first selected row is used.
				ibcRecord = result.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);

				// Returning null leaves the column unchanged when the dialog is cancelled.
				newValue.setString(ibcRecord.getField("IBC_NUM").getString());

				return newValue;
			}

			return null;
		}
	}

	private class MasterDataSetRcvWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Line state is refreshed only while one of the line panels is shown.
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				refreshLineState();
			}
		}

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Clearing the warehouse number also clears the address and receiver fields derived
			// from it.
			if (newValue.getString().length() == 0) {
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
				dataSet.setAssignedNull("DELIV_PSTD");
				dataSet.setAssignedNull("DELIV_PVN");
				dataSet.setAssignedNull("DELIV_CTY");
				dataSet.setAssignedNull("DELIV_DIST");
				dataSet.setAssignedNull("DELIV_ADDR");
				dataSet.setAssignedNull("RCVR_NAME");
				dataSet.setAssignedNull("RCVR_TEL_NUM");
			} else {
				// A warehouse cached by the selection dialog is reused when its UNIT_NUM equals
				// the entered value. Otherwise the unit is resolved through SysUnitHelper against
				// ownerUnitNum.
				if ((lineRecord == null)
						|| !lineRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder recordSetHolder = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					VariantHolder messageHolder = new VariantHolder();

					try {
						BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");

						if (!SysUnitHelper.get(unitId, newValue.toString(),
								ownerUnitNum, true, InternalOrderFrame.this,
								recordSetHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						lineRecord = ((RecordSet) recordSetHolder.value)
								.getRecord(0);
						// The entered text is replaced by the UNIT_NUM found on the server, so the
						// column always holds the canonical number.
						newValue.setString(lineRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, rcvWarehNumField);
					}
				}

				// Receiving warehouse details overwrite the delivery address and receiver fields,
				// including any copied from the contract.
				dataSet.setBigDecimal("RCV_WAREH_ID",
						lineRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("RCV_WAREH_NAME",
						lineRecord.getField("UNIT_NAME").getString());
				dataSet.setString("DELIV_PSTD", lineRecord
						.getField("POSTCODE").getString());
				dataSet.setString("DELIV_PVN", lineRecord.getField("PROVINCE")
						.getString());
				dataSet.setString("DELIV_CTY", lineRecord.getField("CITY")
						.getString());
				dataSet.setString("DELIV_DIST", lineRecord
						.getField("DISTRICT").getString());
				dataSet.setString("DELIV_ADDR", lineRecord
						.getField("ADDRESS").getString());
				dataSet.setString("RCVR_NAME", lineRecord.getField("LM_NAME")
						.getString());
				dataSet.setString("RCVR_TEL_NUM", lineRecord
						.getField("TEL_NUM").getString());

				// The record is cleared after use, so the next edit resolves the unit again.
				lineRecord = null;
			}
		}
	}

	private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			boolean newOnly = false;

			// Under the RECEIVER or DELIVER AND RECEIVER privilege modes, the dialog gets a mode
			// name that depends on whether the row is new or being modified. Otherwise it gets an
			// empty string.
			if (dataPrivilegeField.equals("RECEIVER")
					|| dataPrivilegeField.equals("DELIVER AND RECEIVER")) {
				newOnly = true;
			}

			RecordSet result;

			if ((result = SysOwnerUnitSelectDialog.select(
					InternalOrderFrame.this,
					dataSet.getBigDecimal("UNIT_ID"), ownerUnitNum,
					"WAREH_OF_RCV_MODE", "ITOD", null, false, true,
					!newOnly ? "" : (dataSet.isEditingNewRow() ? "INTERNAL_ORDER_ADD"
							: "INTERNAL_ORDER_MODIFY"))) != null) {
				// The chosen unit is cached for the validate call that follows, the same way as
				// for the contract number.
				lineRecord = result.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);

				newValue.setString(lineRecord.getField("UNIT_NUM").getString());

				return newValue;
			}

			return null;
		}
	}

	/**
	 * Each order action passes its own instance to runOrderAction, which uses it to tell which
	 * operation was requested.
	 */
	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(redoAction);
		}
	}

	private class RestartReceiveAction extends AbstractAction {
		/**
		 * The caption is built by inserting the RECEIVE caption into the RESTART_ACTION pattern.
		 */
		RestartReceiveAction() {
			super(
					MessageFormat.format(
							DataModel.getDefault().getCaption("RESTART_ACTION"),
							DataModel.getDefault().getCaption("RECEIVE")),
					null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(restartReceiveAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(resumeAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(suspendAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(uncheckAction);
		}
	}
}
