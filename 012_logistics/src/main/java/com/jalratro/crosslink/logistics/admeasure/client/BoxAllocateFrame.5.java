package com.jalratro.crosslink.logistics.admeasure.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;

/**
 * Frame whose data-set listeners resolve typed or picked unit numbers into IDs, names, default
 * warehouses and a weight, keeping dependent columns consistent with each number column.
 */
public class BoxAllocateFrame extends FunctionFrame
{

	/**
	 * These record fields cache the unit picked in a custom-edit dialog so the matching validate
	 * can reuse it without a second lookup; each validate sets its field back to null once used.
	 */
	private Record vendeeRecord = null;
	private Record vdeWarehRecord = null;
	private Record endUnitRecord = null;
	private Record endWarehRecord = null;
	private Record currentShopRecord = null;
	private JdbTextField warehNumField;
	private JButton actionButton;
	private JComboBox shopNumCombo;
	private StorageDataSet vendeeDataSet;
	private StorageDataSet shopDataSet;

	/**
	 * Owner read once from the consumer environment; shop and vendee lookups are scoped to it,
	 * while warehouse and end-unit lookups are scoped to the selected vendee instead.
	 */
	private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
			getEnv("OWNER_ID");
	private String unitType;

	private class AdpShopDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener
	{
		/**
		 * Opens the unit picker for the shop column and returns the chosen number, or null when
		 * the dialog is cancelled so the cell keeps its value.
		 */
		public Variant customEdit(DataSet dataSet, Column column)
		{

			RecordSet shopRecords = null;

			if ( (shopRecords = SysOwnerUnitSelectDialog.select(
					BoxAllocateFrame.this
					, ownerId, unitType, null, false, true,
					"BOX_ALLOCATE")) !=
					 null)
			{
				currentShopRecord = shopRecords.getRecord(0);
				Variant var;

				var = new Variant(Variant.STRING);

				// A shop equal to the delivering warehouse is refused here, returning an empty
				// string, which the validator then treats as a cleared value.
				if (currentShopRecord.getField("UNIT_NUM").getString().equals(
						warehNumField.getText().trim()))
				{
					JOptionPane.showMessageDialog(BoxAllocateFrame.this,
												  MessageFormat.format(
							DataModel.getDefault().getSentence(
							"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
							new Object[]
							{
							DataModel.getDefault().getCaption(
							"RCV_WAREH"),
							DataModel.getDefault().getCaption(
							"DELIV_WAREH")}),
												  getTitle(),
												  0);

					var.setString("");
				}
				else
				{
					var.setString(currentShopRecord.getField("UNIT_NUM").
								  getString());

				}

				return var;
			}
			return null;
		}
	}

	private class AdpShopDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter
	{
		/**
		 * Resolves the typed shop number, fills the ID, name and weight, and rebuilds the combo
		 * list; an empty value clears every dependent column.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant)
		{
			VariantHolder vh = null;
			VariantHolder emh = null;

			if (variant.getString().length() != 0)
			{
				// Checked again here because the number can be typed directly, bypassing the
				// picker check above.
				if (variant.getString().trim().equals(warehNumField.getText().
						trim()))
				{
					JOptionPane.showMessageDialog(BoxAllocateFrame.this,
												  MessageFormat.format(
							DataModel.getDefault().getSentence(
							"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
							new Object[]
							{
							DataModel.getDefault().getCaption(
							"RCV_WAREH"),
							DataModel.getDefault().getCaption(
							"DELIV_WAREH")}),
												  getTitle(),
												  0);

					dataSet.setAssignedNull("SHOP_ID");
					dataSet.setAssignedNull("SHOP_NUM");

					return;
				}

				vh = new VariantHolder();
				emh = new VariantHolder();
				vh.value = new TransientRecordSet();
				try
				{
					if (!SysUnitHelper.get(ownerId, variant.toString(),
										   unitType, true,
										   BoxAllocateFrame.this, vh, emh))
					{
						// The helper's error text travels through emh; rethrowing lets the catch
						// below attach it to this column.
						throw new Exception( (String) emh.value);
					}
					currentShopRecord = ( (RecordSet) vh.value).getRecord(0);
					variant.setString(currentShopRecord.getField("UNIT_NUM").
									  getString());
				}
				catch (Exception ex)
				{
					throw new DataAwareException(1004, ex.getMessage(),
												 column);
				}

				dataSet.setBigDecimal("SHOP_ID",
									  currentShopRecord.getField("UNIT_ID").
									  getNumber());
				dataSet.setString("SHOP_NUM", variant.getString());
				dataSet.setString("SHOP_NAME",
								  currentShopRecord.getField("UNIT_NAME").
								  getString());

				Shop shop = (Shop) new RMIProxy(Consumer.getDefaultConsumer().
												getSession()).newStub(
						Shop.class);

				// The call fills an array of record sets but only the first is read, so only that
				// slot is created.
				TransientRecordSet[] trss = new TransientRecordSet[7];
				trss[0] = new TransientRecordSet();

				vh.value = trss;
				try
				{
					if (shop.get(currentShopRecord.getField("UNIT_ID").
								 getNumber(), vh, emh))
					{
						Record shopRecord = ( (RecordSet[]) vh.value) [0].
								getRecord(0);

						// A shop without an ADM_WGT, or one the lookup cannot find, gets weight 1,
						// so WEIGHT is never left null after a shop is chosen.
						dataSet.setBigDecimal("WEIGHT",
											  shopRecord.getField("ADM_WGT").
											  isNull() ? BigDecimal.
											  ONE
											  : shopRecord.getField("ADM_WGT").
											  getNumber());
					}
					else
					{
						dataSet.setBigDecimal("WEIGHT", BigDecimal.ONE);
					}
				}
				catch (Exception ex)
				{
					throw new DataAwareException(1004, ex.getMessage(),
												 column);
				}

				// 用当前门店数据集重新填充下拉列表
				shopNumCombo.removeAllItems();
				// The combo is rebuilt from all rows now in shopDataSet, so it reflects the value
				// just written above.
				RecordSet shopRecords = new RecordSet();
				DataSetHelper.saveToRecordSet(shopDataSet, shopRecords, true,
											  null);
				Vector<CodeValue> vector = new Vector<CodeValue> ();
				for (int i = 0; i < shopRecords.recordCount(); i++)
				{
					vector.add(new CodeValue(shopRecords.getRecord(i).getField(
							"SHOP_NUM").getString(),
											 shopRecords.getRecord(i).getField(
							"SHOP_NAME").getString()));
				}
				shopNumCombo.setModel(new DefaultComboBoxModel<CodeValue> (vector));
				// Cleared so the next validate must look the unit up again rather than trust a
				// stale pick.
				currentShopRecord = null;
			}
			else
			{
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
				dataSet.setAssignedNull("WEIGHT");
			}
		}
	}

	private class AdpVdeDataSetVendeeNumColumnChangeListener extends
			ColumnChangeAdapter
	{
		/**
		 * Resolves the vendee number, then derives its fiscal unit, receiving and sending
		 * warehouses and weight, and rebuilds the combo list.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant)
		{

			VariantHolder vh = null;
			VariantHolder emh = null;
			Vendee vendee = null;

			if (variant.getString().length() != 0)
			{
				// Only a number that differs from the cached pick is looked up again; a match
				// reuses the record from the picker.
				if (vendeeRecord == null ||
					!vendeeRecord.getField("UNIT_NUM").getString()
					.equals(variant.getString()))
				{
					vh = new VariantHolder();
					emh = new VariantHolder();
					vh.value = new TransientRecordSet();
					try
					{
						if (!SysUnitHelper.get(ownerId, variant.toString(),
											   "VE", true,
								BoxAllocateFrame.this, vh, emh))
						{
							throw new Exception( (String) emh.value);
						}

						vendeeRecord = ( (RecordSet) vh.value).getRecord(0);

						variant.setString(vendeeRecord.getField("UNIT_NUM").
								getString());
					}
					catch (Exception ex)
					{
						throw new DataAwareException(1004, ex.getMessage(), column);
					}
				}

				dataSet.setBigDecimal("VENDEE_ID",
									  vendeeRecord.getField("UNIT_ID").
									  getNumber());
				dataSet.setString("VENDEE_NUM", variant.getString());
				dataSet.setString("VENDEE_NAME",
								  vendeeRecord.getField("UNIT_NAME").getString());

				// The old vendee's warehouse is cleared first so a vendee with no default
				// warehouse does not keep the previous one.
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NUM");
				dataSet.setAssignedNull("VDE_WAREH_NAME");

				try
				{
					vendee = (Vendee) new RMIProxy(Consumer.getDefaultConsumer().
												   getSession()).newStub(
							Vendee.class);
					vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					emh = new VariantHolder();
					if (!vendee.get(new Object[]
								   {variant.getString(), ownerId}, vh, emh))
					{
						throw new Exception( (String) emh.value);
					}

					Record vendeeRec = ( (RecordSet) vh.value).getRecord(0);

					dataSet.setBigDecimal("VDE_FSCL_UNIT_ID",
										  vendeeRec.getField("FSCL_UNIT_ID").
										  getNumber());

					Vender vender = (Vender) new RMIProxy(Consumer.
							getDefaultConsumer().
							getSession()).newStub(
							Vender.class);
					// The holder is reused for the vender call, so its value is reset before the
					// lookup fills it.
					vh.value = new TransientRecordSet();
					Object[] vdrCondctv = new Object[]
										  {
										  ownerId,
										  vendeeRecord.getField("UNIT_ID").
										  getNumber()
					};
					Record venderRecord = null;
					// A warehouse from the vender record takes priority; the vendee's default
					// purchase warehouse is used only when the vender has none or is not found.
					if (vender.get(vdrCondctv, vh, emh))
					{
						venderRecord = ( (RecordSet) vh.value).getRecord(0);
						if (!venderRecord.getField("CPD_PU_WAREH_ID").
							isNull())
						{
							dataSet.setString("VDE_WAREH_NUM",
									venderRecord.getField("CPD_PU_WAREH_NUM")
									.getString());
						}
					}

					if ( (venderRecord == null ||
						  venderRecord.getField("CPD_PU_WAREH_ID").isNull())
						 && !vendeeRec.getField("DFLT_PU_WAREH_ID").
						 isNull())
					{
						dataSet.setString("VDE_WAREH_NUM",
										  vendeeRec.getField(
								"DFLT_PU_WAREH_NUM").
										  getString());
					}

					// The sending warehouse is written only when the vendee defines one; otherwise
					// VDR_WAREH_NUM keeps its earlier value.
					if (!vendeeRec.getField("CPD_SL_WAREH_ID").isNull())
					{
						dataSet.setString("VDR_WAREH_NUM",
										  vendeeRec.getField(
								"CPD_SL_WAREH_NUM").
										  getString());

					}

					// Missing ADM_WGT falls back to 1, the same default used for shops.
					dataSet.setBigDecimal("WEIGHT",
										  vendeeRec.getField("ADM_WGT").
										  isNull() ? BigDecimal.
										  ONE
										  : vendeeRec.getField("ADM_WGT").
										  getNumber());

				}
				catch (Exception ex)
				{
					throw new DataAwareException(1004, ex.getMessage(),
												 column, null);
				}

				// 用当前客户数据集重新填充下拉列表
				shopNumCombo.removeAllItems();
				RecordSet vendeeRecords = new RecordSet();
				DataSetHelper.saveToRecordSet(vendeeDataSet, vendeeRecords, true,
											  null);
				Vector<CodeValue> vector = new Vector<CodeValue> ();
				for (int i = 0; i < vendeeRecords.recordCount(); i++)
				{
					vector.add(new CodeValue(vendeeRecords.getRecord(i).getField(
							"VENDEE_NUM").getString(),
											 vendeeRecords.getRecord(i).getField(
							"VENDEE_NAME").getString()));
				}
				shopNumCombo.setModel(new DefaultComboBoxModel<CodeValue> (vector));

				// Reset so a later edit of the same number performs a fresh lookup.
				vendeeRecord = null;
			}
			else
			{
				// An empty number clears the vendee and every column derived from it, including
				// weight.
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("VENDEE_ID");
				dataSet.setAssignedNull("VENDEE_NAME");
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NUM");
				dataSet.setAssignedNull("VDE_WAREH_NAME");
				dataSet.setAssignedNull("WEIGHT");
			}

		}
	}

	private class AdpVdeDataSetVdeWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener
	{
		/**
		 * Warehouse picker scoped to the selected vendee; without a vendee, a non-null ID and not
		 * zero, it clears the warehouse and asks for the vendee first.
		 */
		public Variant customEdit(DataSet dataSet, Column column)
		{
			BigDecimal vendeeId;
			RecordSet vdeWarehRecordSet = null;

			// Zero is treated the same as null, meaning no vendee has been set.
			if ( ( (vendeeId = dataSet.getBigDecimal("VENDEE_ID")) != null) &&
				 (vendeeId.intValue() != 0))
			{
				if ( (vdeWarehRecordSet = SysOwnerUnitSelectDialog.select(
						BoxAllocateFrame.this, vendeeId,
						unitType, null, false, true,
						"BOX_ALLOCATE")) !=
						 null)
				{
					Variant var;

					vdeWarehRecord = vdeWarehRecordSet.getRecord(0);

					var = new Variant(Variant.STRING);

					var.setString(vdeWarehRecord.getField("UNIT_NUM").getString());

					return var;
				}
			}
			else
			{
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NAME");

				JOptionPane.showMessageDialog(BoxAllocateFrame.this,
											  MessageFormat.format(
						DataModel.getDefault().getSentence(
						"MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption(
						"VENDEE.VENDEE_NUM")),
											  getTitle(),
											  0);
			}

			return null;
		}
	}

	private class AdpVdeDataSetVdeWarehNumColumnChangeListener extends
			ColumnChangeAdapter
	{
		/**
		 * Validates the receiving warehouse against the current vendee; a warehouse typed with no
		 * vendee set is rejected by throwing.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				Exception
		{

			BigDecimal vendeeId;
			VariantHolder vh = null;
			VariantHolder emh = null;

			if (variant.getString().length() != 0)
			{
				if ( ( (vendeeId = dataSet.getBigDecimal("VENDEE_ID")) != null) &&
					 (vendeeId.intValue() != 0))
				{
					//如果编号与当前记录的编号不等，则重新取得单位记录
					if (vdeWarehRecord == null ||
						!vdeWarehRecord.getField("UNIT_NUM").getString()
						.equals(variant.getString()))
					{
						vh = new VariantHolder();
						vh.value = new TransientRecordSet();
						emh = new VariantHolder();
						try
						{
							if (!SysUnitHelper.get(vendeeId, variant.toString(),
												   unitType, true,
									BoxAllocateFrame.this, vh, emh))
							{
								throw new Exception( (String) emh.value);
							}

							vdeWarehRecord = ( (RecordSet) vh.value).getRecord(0);
							variant.setString(vdeWarehRecord.getField("UNIT_NUM").
											  getString());
						}
						catch (Exception ex)
						{
							throw new DataAwareException(1004, ex.getMessage(), column);
						}
					}

					dataSet.setBigDecimal("VDE_WAREH_ID",
										  vdeWarehRecord.getField("UNIT_ID").
										  getNumber());

					dataSet.setString("VDE_WAREH_NAME",
									  vdeWarehRecord.getField("UNIT_NAME").
									  getString());

					vdeWarehRecord = null;

				}
				else
				{
					// The ID and name are cleared before throwing so they cannot keep values from
					// an earlier vendee.
					dataSet.setAssignedNull("VDE_WAREH_ID");
					dataSet.setAssignedNull("VDE_WAREH_NAME");

					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence(
							"MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
							"VENDEE.VENDEE_NUM")));
				}

			}
			else
			{
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NAME");
			}
		}
	}

	private class AdpVdeDataSetEndWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener
	{
		/**
		 * Picker for the end warehouse scoped to the end unit; returns null and shows a message
		 * when no end unit is set.
		 */
		public Variant customEdit(DataSet dataSet, Column column)
		{

			BigDecimal endUnitId;
			RecordSet endWarehRecordSet = null;

			if ( ( (endUnitId = dataSet.getBigDecimal("END_UNIT_ID")) != null) &&
				 (endUnitId.intValue() != 0))
			{
				if ( (endWarehRecordSet = SysOwnerUnitSelectDialog.select(
						BoxAllocateFrame.this, endUnitId,
						unitType, null, false, true)) != null)
				{
					Variant var;

					endWarehRecord = endWarehRecordSet.getRecord(0);

					var = new Variant(Variant.STRING);

					var.setString(endWarehRecord.getField("UNIT_NUM").getString());

					return var;
				}
			}
			else
			{
				JOptionPane.showMessageDialog(BoxAllocateFrame.this,
											  MessageFormat.format(
						DataModel.getDefault().getSentence(
						"MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption(
						"END_UNIT.END_UNIT_NUM")),
											  getTitle(),
											  0);
			}

			return null;
		}
	}

	private class AdpVdeDataSetEndWarehNumColumnChangeListener extends
			ColumnChangeAdapter
	{
		/**
		 * Validates the end warehouse number under the current end unit, reusing the picked record
		 * when its number matches.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				Exception
		{

			BigDecimal endUnitId;
			VariantHolder vh = null;
			VariantHolder emh = null;

			if (variant.getString().length() != 0)
			{
				if ( ( (endUnitId = dataSet.getBigDecimal("END_UNIT_ID")) != null) &&
					 (endUnitId.intValue() != 0))
				{
					//如果编号与当前记录的编号不等，则重新取得单位记录
					if (endWarehRecord == null ||
						!endWarehRecord.getField("UNIT_NUM").getString()
						.equals(variant.getString()))
					{
						vh = new VariantHolder();
						vh.value = new TransientRecordSet();
						emh = new VariantHolder();
						try
						{
							if (!SysUnitHelper.get(endUnitId, variant.toString(),
												   unitType, true,
									BoxAllocateFrame.this, vh, emh))
							{
								throw new Exception( (String) emh.value);
							}

							endWarehRecord = ( (RecordSet) vh.value).getRecord(0);
							variant.setString(endWarehRecord.getField("UNIT_NUM").
											  getString());
						}
						catch (Exception ex)
						{
							throw new DataAwareException(1004, ex.getMessage(), column);
						}
					}

					dataSet.setBigDecimal("END_WAREH_ID",
										  endWarehRecord.getField("UNIT_ID").
										  getNumber());

					dataSet.setString("END_WAREH_NAME",
									  endWarehRecord.getField("UNIT_NAME").
									  getString());
					endWarehRecord = null;
				}
				else
				{
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence(
							"MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
							"END_UNIT.END_UNIT_NUM")));

				}
			}
			else
			{
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("END_WAREH_ID");
				dataSet.setAssignedNull("END_WAREH_NAME");
			}
		}
	}

	private class AdpVdeDataSetEndUnitNumColumnCustomEditListener
			implements ColumnCustomEditListener
	{
		/**
		 * Picker for the end unit, scoped to the vendee and limited to unit type VE.
		 */
		public Variant customEdit(DataSet dataSet, Column column)
		{

			BigDecimal vendeeId;
			RecordSet endUnitRecordSet = null;

			if ( ( (vendeeId = dataSet.getBigDecimal("VENDEE_ID")) != null) &&
				 (vendeeId.intValue() != 0))
			{
				if ( (endUnitRecordSet = SysOwnerUnitSelectDialog.select(
						BoxAllocateFrame.this, vendeeId,
						"VE", null, false, true)) != null)
				{
					Variant var;

					endUnitRecord = endUnitRecordSet.getRecord(0);

					var = new Variant(Variant.STRING);

					var.setString(endUnitRecord.getField("UNIT_NUM").getString());

					return var;
				}
			}
			else
			{
				JOptionPane.showMessageDialog(BoxAllocateFrame.this,
											  MessageFormat.format(
						DataModel.getDefault().getSentence(
						"MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption(
						"VENDEE.VENDEE_NUM")),
											  getTitle(),
											  0);
			}

			return null;
		}
	}

	private class AdpVdeDataSetEndUnitNumColumnChangeListener extends
			ColumnChangeAdapter
	{
		/**
		 * Validates the end unit under the current vendee, then fills its ID and name and proposes
		 * its default purchase warehouse as the end warehouse.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				Exception
		{

			BigDecimal vendeeId;
			VariantHolder vh = null;
			VariantHolder emh = null;
			Vendee vendee = null;

			if (variant.getString().length() != 0)
			{
				if ( ( (vendeeId = dataSet.getBigDecimal("VENDEE_ID")) != null) &&
					 (vendeeId.intValue() != 0))
				{
					//如果编号与当前记录的编号不等，则重新取得单位记录
					if (endUnitRecord == null ||
						!endUnitRecord.getField("UNIT_NUM").getString()
						.equals(variant.getString()))
					{
						vh = new VariantHolder();
						vh.value = new TransientRecordSet();
						emh = new VariantHolder();
						try
						{
							if (!SysUnitHelper.get(vendeeId, variant.toString(),
												   "VE", true,
									BoxAllocateFrame.this, vh, emh))
							{
								throw new Exception( (String) emh.value);
							}

							endUnitRecord = ( (RecordSet) vh.value).getRecord(0);
							variant.setString(endUnitRecord.getField("UNIT_NUM").
											  getString());
						}
						catch (Exception ex)
						{
							throw new DataAwareException(1004, ex.getMessage(), column);
						}
					}

					dataSet.setBigDecimal("END_UNIT_ID",
										  endUnitRecord.getField("UNIT_ID").
										  getNumber());
					dataSet.setString("END_UNIT_NAME",
									  endUnitRecord.getField("UNIT_NAME").
									  getString());

					// The previous end warehouse is cleared so it does not survive a change of end
					// unit when the new one has no default.
					dataSet.setAssignedNull("END_WAREH_NUM");

					vendee = (Vendee) new RMIProxy(Consumer.getDefaultConsumer().
							getSession()).newStub(Vendee.class);

					vh = new VariantHolder();
					emh = new VariantHolder();
					vh.value = new TransientRecordSet();
					// The condition is built from the values just written, so END_UNIT_ID must be
					// set before this point.
					Object[] condition = new Object[]
										 {
										 dataSet.getBigDecimal("END_UNIT_ID"),
										 dataSet.getBigDecimal("VENDEE_ID")};

					try
					{
						Record vendeeRecord = null;
						// If no vendee record matches, END_WAREH_NUM stays null and the user must
						// pick one.
						if (vendee.get(condition, vh, emh))
						{
							vendeeRecord = ( (RecordSet) vh.value).getRecord(0);
							if (!vendeeRecord.getField("DFLT_PU_WAREH_ID").
								isNull())
							{
								dataSet.setString("END_WAREH_NUM",
										vendeeRecord.getField("DFLT_PU_WAREH_NUM")
										.getString());
							}
						}

					}
					catch (Exception ex)
					{
						throw new DataAwareException(1004, ex.getMessage(), column);
					}

					endUnitRecord = null;

				}
				else
				{
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence(
							"MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
							"VENDEE.VENDEE_NUM")));
				}

			}
			else
			{
				// Clearing the end unit also clears the whole end warehouse, since that warehouse
				// belongs to the end unit.
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("END_UNIT_ID");
				dataSet.setAssignedNull("END_UNIT_NAME");
				dataSet.setAssignedNull("END_WAREH_ID");
				dataSet.setAssignedNull("END_WAREH_NUM");
				dataSet.setAssignedNull("END_WAREH_NAME");
			}
		}
	}

}
