package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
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
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseOrderFrame extends MasterDetailFrame {
	private JdbTextField pucNumField;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JCheckBox checkBox;
	private JLabel infoLabel;
	private JdbTextField rcvWarehNumField;
	private TdDataSet lineDataSet;
	private StorageDataSet docDataSet;
	private CaInfoPanel caInfoPanel;
	private RecordSet detailRecordSet;
	private RecordSet bxiRecordSet;
	private String delivUnitMode;
	private String rcvUnitMode;
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	private PscTypeControl pscTypeControl = new PscTypeControl();
	private Record caRecord = null;
	private Record rcvWarehRecord = null;
	private Record bankRecord = null;
	private String prodNo = null;
	private String lineFilter = "";
	private ConditionTree conditionTree = null;
	private JPanel contentPanel;
	private JdbComboBox psoKindComboBox;

	private class MasterDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue) throws Exception {
			// An empty entry is stored as null, and the delivery warehouse id and name are cleared
			// with it.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("DELIV_WAREH_ID");
				ds.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				// A delivery warehouse is looked up under the vendor, so one cannot be entered
				// until a vendor is known.
				if (ds.isNull("VENDER_ID")) {
					pucNumField.requestFocusInWindow();
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption("SLC.SLC_NUM")));
				}

				// The lookup is skipped when the selection dialog has just stored a unit with the
				// same number in caRecord.
				if (caRecord == null || !caRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
					VariantHolder rsVh = new VariantHolder();
					rsVh.value = new TransientRecordSet();
					VariantHolder messageVh = new VariantHolder();

					try {
						if (!SysUnitHelper.get(ds.getBigDecimal("VENDER_ID"), newValue.toString(), delivUnitMode, true, PurchaseOrderFrame.this, rsVh, messageVh)) {
							throw new Exception((String) messageVh.value);
						}
						caRecord = ((RecordSet) rsVh.value).getRecord(0);
						// The entered text is replaced with the canonical unit number returned by
						// the lookup.
						newValue.setString(caRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						// Every lookup failure is rethrown as a DataAwareException with code 1004
						// tied to this column, and the error points at the receiving-warehouse
						// field.
						throw new DataAwareException(1004, e.getMessage(), column,
								rcvWarehNumField);
					}
				}

				ds.setBigDecimal("DELIV_WAREH_ID", caRecord.getField("UNIT_ID").getNumber());
				ds.setString("DELIV_WAREH_NAME", caRecord.getField("UNIT_NAME").getString());
				// The cached unit is used for a single validation only; clearing it makes the next
				// typed value go through the lookup again.
				caRecord = null;

			}
		}
	}

	/**
	 * Opens the unit picker for the vendor's sell or consignment-sell warehouses and returns the
	 * chosen unit number. The chosen record is kept in caRecord so that validate can skip a second
	 * lookup.
	 */
	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			if (ds.isNull("VENDER_ID")) {
				JOptionPane.showMessageDialog(PurchaseOrderFrame.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("SLC.PUC_NUM")),
						getTitle(), 0);

				pucNumField.requestFocusInWindow();
				return null;
			}

			RecordSet rs = SysOwnerUnitSelectDialog.select(PurchaseOrderFrame.this, ds.getBigDecimal("VENDER_ID"),
					delivUnitMode, "WAREH_OF_DELIV_MODE", "SELL;CMSL", null, false, true, null);

			if (rs != null) {
				caRecord = rs.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(caRecord.getField("UNIT_NUM").getString());
				return newValue;
			}

			return null;
		}
	}

	/**
	 * A new order is always owned by the current consumer's owner unit.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet ds) {
			ds.setBigDecimal("UNIT_ID", ownerId);
			ds.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			ds.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	/**
	 * Handles entry of the purchase contract number. A valid contract fills the vendor, warehouse
	 * and flag columns of the order header.
	 */
	private class MasterDataSetPucNumColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant oldValue) {
			// Product and contract info panels are refreshed only while they are shown.
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				refreshProductInfo();
			}
			if (caInfoPanel.isVisible()) {
				sendCaInfoEvent();
			}

		}

		public void validate(DataSet ds, Column column, Variant newValue) throws Exception {
			String pucNum = newValue.getString().trim();

			// If the user declines to clear the existing detail rows, the old contract number is
			// put back and nothing else changes.
			if (!confirmClearDetail(DataModel.getDefault().getCaption("PUC.PUC_NUM"))) {
				newValue.setString(ds.getString("PUC_NUM"));
				return;
			}

			if (pucNum.length() == 0) {
				ds.setAssignedNull("PSC_NUM");
				ds.setAssignedNull("VENDER_ID");
				ds.setAssignedNull("VENDER_NUM");
				ds.setAssignedNull("VENDER_NAME");
				ds.setAssignedNull("RCV_WAREH_ID");
				ds.setAssignedNull("VDE_FSCL_UNIT_ID");
				ds.setAssignedNull("VDR_FSCL_UNIT_ID");
				ds.setAssignedNull("RCV_WAREH_NUM");
				ds.setAssignedNull("RCV_WAREH_NAME");
				ds.setAssignedNull("DELIV_WAREH_ID");
				ds.setAssignedNull("DELIV_WAREH_NUM");
				ds.setAssignedNull("DELIV_WAREH_NAME");
				ds.setAssignedNull("BXI_ENABLED");
				ds.setAssignedNull("VDR_INVD");
				ds.setAssignedNull("IS_SPOT");
				ds.setAssignedNull("IS_CMS");
				ds.setAssignedNull("IS_PU_ITMD");
				ds.setAssignedNull("IS_SL_ITMD");
				ds.setAssignedNull("PLAN_CTRL");
				ds.setAssignedNull("SPL_ENABLED");

				// The cached contract's detail and batch rows are dropped along with the header
				// fields, so a later contract lookup starts from nothing.
				detailRecordSet = null;
				bxiRecordSet = null;
			} else {
				// Skips the server call when the custom-edit dialog has already set bankRecord for
				// this same contract number; any other typed value triggers a fresh lookup.
				if (bankRecord == null || !bankRecord.getField("PUC_NUM").getString().equals(newValue.getString())) {
					Class<?> stubClass = PurchaseContract.class;
					PurchaseContract puc = (PurchaseContract) new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(stubClass);
					VariantHolder rsaVh = new VariantHolder();
					VariantHolder messagVh = new VariantHolder();
					TransientRecordSet[] rsa = new TransientRecordSet[4];

					rsa[0] = new TransientRecordSet();
					rsa[1] = new TransientRecordSet();
					rsa[2] = new TransientRecordSet();
					rsaVh.value = rsa;
					// The contract key is the owner id plus the trimmed contract number.
					Object[] pk = { ownerId, pucNum };

					try {
						if (!puc.get(pk, rsaVh, messagVh)) {
							detailRecordSet = null;
							bxiRecordSet = null;
							throw new Exception((String) messagVh.value);
						}

						// The first result set holds the contract header, the second its detail
						// rows and the third its batch rows.
						bankRecord = ((RecordSet[]) rsaVh.value)[0].getRecord(0);
						// A contract is accepted only if it is implemented by instruction, is
						// neither a purchase nor a sales intermediary, has progress "CK", is not
						// cancelled and has no base contract. Any other combination clears every
						// cached value and rejects the entry.
						if (bankRecord.getField("IMPL_BY_INS").getString().equals("F")
								|| bankRecord.getField("IS_PU_ITMD").getString().equals("T")
								|| bankRecord.getField("IS_SL_ITMD").getString().equals("T")
								|| !bankRecord.getField("PROGRESS").getString().equals("CK")
								|| !bankRecord.getField("CANCELLED").getString().equals("F")
								|| !bankRecord.getField("BASE_PSC_NUM").isNull()) {
							bankRecord = null;
							detailRecordSet = null;
							bxiRecordSet = null;
							throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
									DataModel.getDefault().getCaption("PUC"), newValue.toString()));
						}

						detailRecordSet = ((RecordSet[]) rsaVh.value)[1];
						bxiRecordSet = ((RecordSet[]) rsaVh.value)[2];
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column,
								pucNumField);
					}
				}

				// The contract type is loaded before the header fields are copied, so the document
				// data set reflects that type when the dependent columns change.
				pscTypeControl.loadPscType(bankRecord.getField("PSC_TYPE").getString(), docDataSet);

				ds.setString("PSC_NUM", bankRecord.getField("PSC_NUM").getString());
				ds.setString("PSC_TYPE", bankRecord.getField("PSC_TYPE").getString());
				ds.setString("BXI_ENABLED", bankRecord.getField("BXI_ENABLED").getString());
				ds.setBigDecimal("VENDER_ID", bankRecord.getField("VENDER_ID").getNumber());
				ds.setString("VENDER_NUM", bankRecord.getField("VENDER_NUM").getString());
				ds.setString("VENDER_NAME", bankRecord.getField("VENDER_NAME").getString());
				ds.setBigDecimal("RCV_WAREH_ID", bankRecord.getField("VDE_WAREH_ID").getNumber());
				ds.setBigDecimal("VDE_FSCL_UNIT_ID", bankRecord.getField("VDE_FSCL_UNIT_ID").getNumber());
				ds.setBigDecimal("VDR_FSCL_UNIT_ID", bankRecord.getField("VDR_FSCL_UNIT_ID").getNumber());
				ds.setString("RCV_WAREH_NUM", bankRecord.getField("VDE_WAREH_NUM").getString());
				ds.setString("RCV_WAREH_NAME", bankRecord.getField("VDE_WAREH_NAME").getString());
				ds.setBigDecimal("DELIV_WAREH_ID", bankRecord.getField("VDR_WAREH_ID").getNumber());
				ds.setString("DELIV_WAREH_NUM", bankRecord.getField("VDR_WAREH_NUM").getString());
				ds.setString("DELIV_WAREH_NAME", bankRecord.getField("VDR_WAREH_NAME").getString());
				ds.setString("VDR_INVD", bankRecord.getField("VDR_INVD").getString());
				ds.setString("IS_SPOT", bankRecord.getField("IS_SPOT").getString());
				ds.setString("IS_CMS", bankRecord.getField("IS_CMS").getString());
				ds.setString("SPL_ENABLED", bankRecord.getField("SPL_ENABLED").getString());
				ds.setString("IS_PU_ITMD", bankRecord.getField("IS_PU_ITMD").getString());
				ds.setString("IS_SL_ITMD", bankRecord.getField("IS_SL_ITMD").getString());

				String planCtrl = bankRecord.getField("PLAN_CTRL").getString();
				ds.setString("PLAN_CTRL", planCtrl);

				if (!bankRecord.getField("REMARKS").isNull()) {
					ds.setString("REMARKS", bankRecord.getField("REMARKS").getString());
				}

				// Without plan control the order kind is fixed to "T" and locked. With plan
				// control it is taken from prodNo when that is set, otherwise left empty for the
				// user to pick.
				if (!BoolStr.getBoolean(planCtrl)) {
					ds.setString("PSO_KIND", "T");
					psoKindComboBox.setEnabled(false);
				} else if (prodNo == null || prodNo.length() == 0) {
					ds.setAssignedNull("PSO_KIND");
					psoKindComboBox.setEnabled(true);
				} else {
					ds.setString("PSO_KIND", prodNo);
					psoKindComboBox.setEnabled(true);
				}

				// Both detail sets are emptied because lines entered under the previous contract
				// no longer match the new vendor and warehouses.
				detailDataSet.deleteAllRows();
				lineDataSet.deleteAllRows();
			}
		}
	}

	/**
	 * Lets the user pick a contract under the current condition tree. The chosen record is cached
	 * in bankRecord so that validate can reuse it.
	 */
	private class MasterDataSetPucNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			buildConditionTree();

			PurchaseContractFrame frame = new PurchaseContractFrame();
			RecordSet rs = frame.select(PurchaseOrderFrame.this, conditionTree, false);

			if (rs != null) {
				bankRecord = rs.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(bankRecord.getField("PUC_NUM").getString());
				return newValue;
			}

			return null;
		}
	}

	private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue) {

			if (newValue.getString().length() == 0) {
				// An empty entry becomes null and clears the receiving warehouse id, name,
				// postcode and address.
				newValue.setNull(1);
				ds.setAssignedNull("RCV_WAREH_ID");
				ds.setAssignedNull("RCV_WAREH_NAME");
				ds.setAssignedNull("DELIV_PSTD");
				ds.setAssignedNull("DELIV_ADDR");
			} else {
				if (rcvWarehRecord == null
						|| !rcvWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
					VariantHolder rsVh = new VariantHolder();
					rsVh.value = new TransientRecordSet();
					VariantHolder messageVh = new VariantHolder();

					try {
						if (!SysUnitHelper.get(ownerId, newValue.toString(), rcvUnitMode, true, PurchaseOrderFrame.this,
								rsVh, messageVh)) {
							throw new Exception((String) messageVh.value);
						}
						rcvWarehRecord = ((RecordSet) rsVh.value).getRecord(0);
						newValue.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column,
								rcvWarehNumField);
					}
				}

				ds.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID").getNumber());
				ds.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME").getString());
				ds.setString("DELIV_PSTD", rcvWarehRecord.getField("POSTCODE").getString());
				ds.setString("DELIV_ADDR", rcvWarehRecord.getField("ADDRESS").getString());
				// The cached record is cleared after use, so only a value that came straight from
				// the dialog skips the lookup.
				rcvWarehRecord = null;

				// The product panels are given the new receiving warehouse so that they work
				// against that unit.
				pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
				productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
			}
		}

	}

	private class MasterDataSetRcvWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			boolean bFilter = false;

			// The receiving-warehouse choice is restricted only when the line filter covers
			// warehouses. The restriction key depends on whether a new row is being added or an
			// existing one changed.
			if (lineFilter.equals("WAREHOUSE") || lineFilter.equals("VENDER AND WAREHOUSE")) {
				bFilter = true;
			}

			RecordSet rs = SysOwnerUnitSelectDialog.select(PurchaseOrderFrame.this, ownerId, rcvUnitMode,
					"WAREH_OF_RCV_MODE", "PURC;CDPU", null, false, true,
					bFilter ? (ds.isEditingNewRow() ? "PURCHASE_ORDER_ADD" : "PURCHASE_ORDER_MODIFY") : null);

			if (rs != null) {
				rcvWarehRecord = rs.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
				return newValue;
			}

			return null;
		}
	}

	private class PscNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Opens the contract only on a double click, when a current row exists and its
			// contract number is not blank.
			if (e.getClickCount() >= 2 && masterDataSet.rowCount() > 0
					&& !masterDataSet.getString("PUC_NUM").trim().equals("")) {
				Object[] pk = { masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("PUC_NUM") };

				DocHelper.showByKey(PurchaseOrderFrame.this, "PUC", pk);
			}
		}
	}

}
