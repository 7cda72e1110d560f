package com.jalratro.crosslink.purchase.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Frame that splits purchase demand across vendors to build purchase contracts. Demand rows live
 * in demandDetailSet (quantities) or demandBxiSet (boxes), selected by bxiMode.
 */
public class PurchaseContractGenerateFrame extends FunctionFrame
{
	private class VenderClearButtonAction extends AbstractAction
	{
		public VenderClearButtonAction()
		{
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime())
			{
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
				putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
			}
		}

		public void actionPerformed(ActionEvent e)
		{
			// Ignored while a background request is running, so rows are not removed under it.
			if (!PurchaseContractGenerateFrame.this.wireWorker.isIdle())
			{
				return;
			}

			// Runs only when there is something to clear, including a new row still being edited.
			if (PurchaseContractGenerateFrame.this.venderDataSet.isOpen() && (!PurchaseContractGenerateFrame.this.venderDataSet.isEmpty() || PurchaseContractGenerateFrame.this.venderDataSet.isEditingNewRow()))
			{
				try
				{
					// The flag stays true for the whole batch delete and is reset in the finally
					// block, so it is never left set, even when a delete throws.
					PurchaseContractGenerateFrame.this.clearing = true;
					// The dependent sets are emptied before venderDataSet, so no allocation,
					// destination or box row outlives the vendor lines it hangs on.
					PurchaseContractGenerateFrame.this.allocationSet.deleteAllRows();
					PurchaseContractGenerateFrame.this.allocTdDataSet.deleteAllRows();
					PurchaseContractGenerateFrame.this.destinationDataSet.deleteAllRows();
					PurchaseContractGenerateFrame.this.allocateBoxDataSet.deleteAllRows();
					PurchaseContractGenerateFrame.this.venderDataSet.deleteAllRows();

					// 恢复分配条目
					StorageDataSet demand = PurchaseContractGenerateFrame.this.bxiMode ? PurchaseContractGenerateFrame.this.demandBxiSet : PurchaseContractGenerateFrame.this.demandDetailSet;
					String dmdField = PurchaseContractGenerateFrame.this.bxiMode ? "DMD_BOX" : "DMD_QTY";
					String ualField = PurchaseContractGenerateFrame.this.bxiMode ? "UAL_BOX" : "UAL_QTY";

					// Every demand row gets its full demand back as unallocated, with nothing
					// assigned. For example, DMD_QTY 12 gives UAL_QTY 12 and ASG_QTY 0. In box
					// mode the same applies to DMD_BOX and UAL_BOX.
					for (int i = 0; i < demand.getRowCount(); i++)
					{
						demand.goToRow(i);
						demand.setBigDecimal(ualField, demand.getBigDecimal(dmdField));
						demand.setBigDecimal("ASG_QTY", BigDecimal.ZERO);
						demand.post();
					}
				}
				finally
				{
					PurchaseContractGenerateFrame.this.clearing = false;
					// Runs once after the batch, also on failure, so the display follows whatever
					// state the sets reached.
					PurchaseContractGenerateFrame.this.refreshAllocation();
				}
			}

			return;
		}
	}

	private class VenderDataSetVdeWarehNumColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataset, Column column, Variant newValue) throws Exception {
			// An empty entry is stored as null and clears the linked warehouse id and name, so no
			// stale id remains.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataset.setAssignedNull("VDE_WAREH_ID"); //$NON-NLS-1$
				dataset.setAssignedNull("VDE_WAREH_NAME"); //$NON-NLS-1$
			} else {
				// resultRecord holds a unit already picked in the lookup dialog. When its number
				// matches the entry, the server lookup is skipped. Otherwise the typed number is
				// resolved through SysUnitHelper.
				if (PurchaseContractGenerateFrame.this.resultRecord == null || !PurchaseContractGenerateFrame.this.resultRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) //$NON-NLS-1$
				{
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorTextHolder = new VariantHolder();

					try {
						if (!SysUnitHelper.get(PurchaseContractGenerateFrame.this.ownerId, newValue.toString(), PurchaseContractGenerateFrame.this.rcvUnitCode, true, PurchaseContractGenerateFrame.this, recordSetHolder, errorTextHolder)) {
							throw new Exception((String) errorTextHolder.value);
						}

						PurchaseContractGenerateFrame.this.resultRecord = ((RecordSet) recordSetHolder.value).getRecord(0);

						// Replaces the typed text with the number the lookup returned.
						newValue.setString(PurchaseContractGenerateFrame.this.resultRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
					} catch (Exception e) {
						// Any lookup failure is reported against this column, so the edit is
						// rejected.
						throw new DataAwareException(1004, e.getMessage(), column);
					}
				}

				dataset.setBigDecimal("VDE_WAREH_ID", PurchaseContractGenerateFrame.this.resultRecord.getField("UNIT_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
				dataset.setString("VDE_WAREH_NAME", PurchaseContractGenerateFrame.this.resultRecord.getField("UNIT_NAME").getString()); //$NON-NLS-1$ //$NON-NLS-2$

				// Cleared after each use, so a later typed value is always looked up again rather
				// than matched against an old pick.
				PurchaseContractGenerateFrame.this.resultRecord = null;
			}
		}
	}

	private class VenderDataSetVdeWarehNumColumnCustomEditListener implements ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataset, Column column) {
			// Returns null when the dialog is cancelled. Otherwise the chosen record is kept for
			// validate to reuse.
			RecordSet recordSet = SysOwnerUnitSelectDialog.select(PurchaseContractGenerateFrame.this, PurchaseContractGenerateFrame.this.ownerId, PurchaseContractGenerateFrame.this.rcvUnitCode, "WAREH_OF_RCV_MODE", "PURC;CDPU", null, false, true, null); //$NON-NLS-1$

			if (recordSet != null) {
				PurchaseContractGenerateFrame.this.resultRecord = recordSet.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(PurchaseContractGenerateFrame.this.resultRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$

				return result;
			} else {
				return null;
			}
		}
	}

	private class VenderDataSetVdrNumColumnChangeListener extends ColumnChangeAdapter
	{
		public void validate(DataSet dataset, Column column, Variant newValue)
		{
			// Changing the vendor always drops the vendor warehouse, since that warehouse belongs
			// to the previous vendor.
			dataset.setAssignedNull("VDR_WAREH_ID"); //$NON-NLS-1$
			dataset.setAssignedNull("VDR_WAREH_NUM"); //$NON-NLS-1$
			dataset.setAssignedNull("VDR_WAREH_NAME"); //$NON-NLS-1$

			if (newValue.getString().length() == 0)
			{
				newValue.setNull(1);

				dataset.setAssignedNull("VENDER_ID"); //$NON-NLS-1$
				dataset.setAssignedNull("VENDER_NAME"); //$NON-NLS-1$
			}
			else
			{
				try
				{
					// Same pattern as the warehouse column: contextRecord from the picker skips
					// the lookup when its number matches.
					if (PurchaseContractGenerateFrame.this.contextRecord == null || !PurchaseContractGenerateFrame.this.contextRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) //$NON-NLS-1$
					{
						VariantHolder holder = new VariantHolder();
						holder.value = new TransientRecordSet();
						VariantHolder errorTextHolder = new VariantHolder();

						try
						{
							if (!SysUnitHelper.get(PurchaseContractGenerateFrame.this.ownerId, newValue.toString(), "VD", true, PurchaseContractGenerateFrame.this, holder, errorTextHolder))
							{
								throw new Exception((String) errorTextHolder.value);
							}

							PurchaseContractGenerateFrame.this.contextRecord = ((RecordSet) holder.value).getRecord(0);

							newValue.setString(PurchaseContractGenerateFrame.this.contextRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
						}
						catch (Exception e)
						{
							throw new DataAwareException(1004, e.getMessage(), column);
						}
					}

					dataset.setBigDecimal("VENDER_ID", PurchaseContractGenerateFrame.this.contextRecord.getField("UNIT_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
					dataset.setString("VENDER_NAME", PurchaseContractGenerateFrame.this.contextRecord.getField("UNIT_NAME").getString()); //$NON-NLS-1$ //$NON-NLS-2$

					{
						// 检索当前供应商信息
						Vender vender = (Vender) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Vender.class);
						VariantHolder recordSetHolder = new VariantHolder();
						recordSetHolder.value = new TransientRecordSet();
						VariantHolder errorTextHolder = new VariantHolder();

						// Vendor details are fetched with the entered number and the owner. A
						// failure here rejects the whole edit.
						if (!vender.get(new Object[] { newValue.getString(), PurchaseContractGenerateFrame.this.ownerId }, recordSetHolder, errorTextHolder)) {
							throw new Exception((String) errorTextHolder.value);
						} else {
							Record venderRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
							// 检索缺省收/发货仓库
							Vendee vendee = (Vendee) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Vendee.class);
							recordSetHolder.value = new TransientRecordSet();
							Object args[] = { PurchaseContractGenerateFrame.this.ownerId, PurchaseContractGenerateFrame.this.contextRecord.getField("UNIT_ID").getNumber() }; //$NON-NLS-1$
							Record vendeeRecord = null;
							// Vendor warehouse order: the vendee-side CPD_SL warehouse if set,
							// otherwise the vendor's DFLT_SL warehouse, otherwise left empty. A
							// failed vendee lookup simply falls through to the vendor default.
							boolean getResult = vendee.get(args, recordSetHolder, errorTextHolder);
							if (getResult) {
								vendeeRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
								if (!vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
									dataset.setString("VDR_WAREH_NUM", vendeeRecord.getField("CPD_SL_WAREH_NUM").getString());
								}
							}
							if (vendeeRecord == null || vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
								if (!venderRecord.getField("DFLT_SL_WAREH_ID").isNull()) {
									dataset.setString("VDR_WAREH_NUM", venderRecord.getField("DFLT_SL_WAREH_NUM").getString());
								}
							}
							
							// Receiving warehouse order: the vendor's CPD_PU warehouse if set,
							// otherwise the frame's default purchase warehouse, if that record
							// exists and has one.
							if (!venderRecord.getField("CPD_PU_WAREH_ID").isNull()) {
								dataset.setString("VDE_WAREH_NUM", venderRecord.getField("CPD_PU_WAREH_NUM").getString());
							} else {
								if (PurchaseContractGenerateFrame.this.defaultWarehRecord != null) {
									if (!PurchaseContractGenerateFrame.this.defaultWarehRecord.getField("DFLT_PU_WAREH_ID").isNull()) {
										dataset.setString("VDE_WAREH_NUM", PurchaseContractGenerateFrame.this.defaultWarehRecord.getField("DFLT_PU_WAREH_NUM").getString());
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					throw new DataAwareException(1004, e.getMessage(), column, null);
				}
				finally
				{
					// Always cleared, also after an exception, so a failed edit cannot leave a
					// picked record to be matched by the next one.
					PurchaseContractGenerateFrame.this.contextRecord = null;
				}
			}
		}
	}

	private class VenderDataSetVdrNumCustomEditListener implements ColumnCustomEditListener
	{
		public Variant customEdit(DataSet dataset, Column column)
		{
			RecordSet recordSet = SysOwnerUnitSelectDialog.select(PurchaseContractGenerateFrame.this, PurchaseContractGenerateFrame.this.ownerId, "VD", null, false, true, null);

			if (recordSet != null)
			{
				// Kept for validate. Without it, validate would query the server again for the
				// same unit.
				PurchaseContractGenerateFrame.this.contextRecord = recordSet.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(recordSet.getRecord(0).getField("UNIT_NUM").getString()); //$NON-NLS-1$

				return result;
			}
			else
			{
				return null;
			}
		}
	}

	private class VenderDataSetVdrWarehNumColumnChangeListener extends ColumnChangeAdapter
	{
		public void validate(DataSet dataset, Column column, Variant newValue)
		{
			if (newValue.getString().length() == 0)
			{
				newValue.setNull(1);

				dataset.setAssignedNull("VDR_WAREH_ID"); //$NON-NLS-1$
				dataset.setAssignedNull("VDR_WAREH_NAME"); //$NON-NLS-1$
			}
			else
			{
				// A vendor warehouse can only be resolved once VENDER_ID is set. A null or zero id
				// shows the required-field message and leaves the value unresolved.
				BigDecimal venderID = PurchaseContractGenerateFrame.this.venderDataSet.getBigDecimal("VENDER_ID"); //$NON-NLS-1$

				if (venderID == null || venderID.intValue() == 0)
				{
					JOptionPane.showMessageDialog(PurchaseContractGenerateFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("VENDER.VENDER_NUM")), PurchaseContractGenerateFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$

					return;
				}

				// vdrWarehRecord caches the dialog pick, matched on the unit number as in the
				// other columns.
				if (PurchaseContractGenerateFrame.this.vdrWarehRecord == null || !PurchaseContractGenerateFrame.this.vdrWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) //$NON-NLS-1$
				{
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder errorTextHolder = new VariantHolder();

					try
					{
						if (!SysUnitHelper.get(venderID, newValue.toString(), PurchaseContractGenerateFrame.this.currencyCode, true, PurchaseContractGenerateFrame.this, result, errorTextHolder))
						{
							throw new Exception((String) errorTextHolder.value);
						}

						PurchaseContractGenerateFrame.this.vdrWarehRecord = ((RecordSet) result.value).getRecord(0);

						newValue.setString(PurchaseContractGenerateFrame.this.vdrWarehRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
					}
					catch (Exception e)
					{
						throw new DataAwareException(1004, e.getMessage(), column);
					}
				}

				dataset.setBigDecimal("VDR_WAREH_ID", PurchaseContractGenerateFrame.this.vdrWarehRecord.getField("UNIT_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
				dataset.setString("VDR_WAREH_NAME", PurchaseContractGenerateFrame.this.vdrWarehRecord.getField("UNIT_NAME").getString()); //$NON-NLS-1$ //$NON-NLS-2$

				// Cleared so each new entry is resolved fresh.
				PurchaseContractGenerateFrame.this.vdrWarehRecord = null;
			}
		}
	}

	private class VenderDataSetVdrWarehNumColumnCustomEditListener implements ColumnCustomEditListener
	{
		public Variant customEdit(DataSet dataset, Column column)
		{
			BigDecimal venderID = PurchaseContractGenerateFrame.this.venderDataSet.getBigDecimal("VENDER_ID"); //$NON-NLS-1$

			// Guarded like validate, so the picker never opens without a vendor.
			if (venderID == null || venderID.intValue() == 0)
			{
				JOptionPane.showMessageDialog(PurchaseContractGenerateFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("VENDER.VENDER_NUM")), PurchaseContractGenerateFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$

				return null;
			}

			RecordSet recordSet = SysOwnerUnitSelectDialog.select(PurchaseContractGenerateFrame.this, venderID, PurchaseContractGenerateFrame.this.currencyCode, "WAREH_OF_DELIV_MODE", "SELL;CMSL", null, false, true, null); //$NON-NLS-1$

			if (recordSet != null)
			{
				PurchaseContractGenerateFrame.this.vdrWarehRecord = recordSet.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(PurchaseContractGenerateFrame.this.vdrWarehRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$

				return result;
			}
			else
			{
				return null;
			}
		}
	}

	private class VenderDeleteButtonAction extends AbstractAction
	{
		public VenderDeleteButtonAction()
		{
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime())
			{
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
				putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
			}
		}

		public void actionPerformed(ActionEvent e)
		{
			// Ignored while a background request is running.
			if (!PurchaseContractGenerateFrame.this.wireWorker.isIdle())
			{
				return;
			}

			// Deletes only when the set has a current row.
			if (PurchaseContractGenerateFrame.this.venderDataSet.isOpen() && (!PurchaseContractGenerateFrame.this.venderDataSet.isEmpty() || PurchaseContractGenerateFrame.this.venderDataSet.isEditingNewRow()))
			{
				PurchaseContractGenerateFrame.this.venderDataSet.deleteRow();
			}

			return;
		}
	}

	private class VenderNewButtonAction extends AbstractAction
	{
		public VenderNewButtonAction()
		{
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime())
			{
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
				putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
			}
		}

		public void actionPerformed(ActionEvent e)
		{
			// Adds a line only when the set is open and no request is running.
			if (PurchaseContractGenerateFrame.this.venderDataSet.isOpen() && PurchaseContractGenerateFrame.this.wireWorker.isIdle())
			{
				try
				{
					// Moving to the last row first, then inserting after it, always appends the
					// new line at the end.
					PurchaseContractGenerateFrame.this.venderDataSet.last();
					PurchaseContractGenerateFrame.this.venderDataSet.insertRow(false);
				}
				catch (DataSetException dataSetException)
				{
					// Errors go to the registered DataSet exception listeners when there are any.
					// Otherwise they propagate to the caller.
					if (DataSetException.getExceptionListeners() != null)
					{
						DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(PurchaseContractGenerateFrame.this.venderDataSet, PurchaseContractGenerateFrame.this.venderTable, dataSetException));
					}
					else
					{
						throw dataSetException;
					}
				}
			}

			return;
		}
	}

	private JPanel contentPanel;
	
	/**
	 * false: allocation works on quantities in demandDetailSet. true: it works on boxes in
	 * demandBxiSet.
	 */
	private boolean bxiMode = false;

	/**
	 * Owner id is read once, when the frame is built, and used for all unit and vendor lookups.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"); //$NON-NLS-1$

	/**
	 * True only while the clear action is deleting rows and restoring demand.
	 */
	private boolean clearing = false;

	// Swing 组件

	private JLabel statusLabel;
	private JdbTable venderTable;

	// 内部成员
	private Record defaultWarehRecord;

	private StorageDataSet demandDetailSet;
	private StorageDataSet venderDataSet;

	/**
	 * Set by the vendor picker and consumed, then cleared, by the vendor column validator.
	 */
	private Record contextRecord;

	/**
	 * Set by the vendor-warehouse picker and consumed, then cleared, by its validator.
	 */
	private Record vdrWarehRecord;
	/**
	 * Set by the receiving-warehouse picker and consumed, then cleared, by its validator.
	 */
	private Record resultRecord;
	private StorageDataSet destinationDataSet;
	private StorageDataSet allocationSet;

	private TdDataSet demandBxiSet;

	private TdDataSet allocateBoxDataSet;
	private TdDataSet allocTdDataSet;

	private String rcvUnitCode;
	private String currencyCode;

	/**
	 * The actions check isIdle on this worker, so edits wait until a request has finished.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private VenderClearButtonAction venderClearAction = new VenderClearButtonAction();

}
