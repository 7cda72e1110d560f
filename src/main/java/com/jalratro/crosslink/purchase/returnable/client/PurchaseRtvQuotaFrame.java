/*
 * Provides a single-dataset maintenance screen for vendor-level PurchaseRtvQuota rows, keyed by
 * vendor ID and PSA_CTLR, with no product-class column. The constructor builds the grid columns.
 * prepareData returns the BOOLEAN and PS_ROLE code tables, which prepared loads into local
 * datasets. Entering or picking a vendor number starts a remote Vender lookup that fills the
 * hidden vendor ID, the name and PSA_CTLR. validateData accepts only rows whose PSA_CTLR is "E",
 * and showRowStatus locks the vendor columns on "R" rows.
 */
package com.jalratro.crosslink.purchase.returnable.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.purchase.returnable.intf.PurchaseRtvQuota;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DataException;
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
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.ResourceBundle;

/**
 * 应退货额度管理主框架
 * 
 * 
 */
public class PurchaseRtvQuotaFrame extends SingleDataSetFrame {

	/**
	 * 构造函数
	 */
	public PurchaseRtvQuotaFrame() {
		super();

		// Errors from column setup are printed and swallowed, so the frame is still packed with
		// whatever columns were set.
		try {
			initDataSetColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	/**
	 * 初始化数据集列
	 * 
	 * @throws Exception
	 */
	private void initDataSetColumns() throws Exception {
		// Both code-table datasets must exist before prepared loads into them.
		booleanCodes = new StorageDataSet();
		psRoleCodes = new StorageDataSet();

		// The hidden vendor ID is bound to RTV_QTA and filled by the vendor change listener, never
		// typed.
		Column column01 = new Column();
		column01.setVisible(0);
		column01.setModel("RTV_QTA.VENDER_ID");

		Column column02 = new Column();
		// The vendor number has a picker and a change listener that resolve it into ID, name and
		// PSA_CTLR.
		column02.setHeaderForeground(SystemColor.activeCaption);
		column02.setCustomEditable(true);
		column02
				.addColumnCustomEditListener(new MainDataSetVenderNumColumnCustomEditListener());
		column02
				.addColumnChangeListener(new MainDataSetVenderNumColumnChangeListener());
		column02.setModel("VENDER.VENDER_NUM");

		Column column03 = new Column();
		column03.setEditable(false);
		column03.setModel("VENDER.VENDER_NAME");

		Column column04 = new Column();
		column04.setEditable(false);
		column04.setModel("RTV_QTA.RTV_QTA");

		Column column05 = new Column();
		column05.setHeaderForeground(SystemColor.activeCaption);
		// ADJ_QTA is the only editable amount; quota, used and frozen values are display-only.
		column05.setModel("RTV_QTA.ADJ_QTA");

		Column column06 = new Column();
		column06.setEditable(false);
		column06.setModel("RTV_QTA.USED_VAL");

		Column column07 = new Column();
		column07.setEditable(false);
		column07.setModel("RTV_QTA.FRZ_VAL");

		Column column08 = new Column();
		column08.setVisible(0);
		column08.setModel("RTV_QTA.PSA_CTLR");

		// Hidden PSA_CTLR is placed right after the vendor name in the grid.
		dataSet.setColumns(new Column[] { column01, column02, column03,
				column08, column04, column05, column06, column07 });

		setTitle(DataModel.getDefault().getCaption("PU_RTV_QTA"));

		// The pane size scales with row height; for example, an 18-pixel row gives 540 by 324.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 30, listTable.getRowHeight() * 18));
	}

	/**
	 * Holds the looked-up vendor only during one change validation and is set back to null right
	 * after use.
	 */
	private Record currentVender = null; // 当前供应商记录
	private StorageDataSet booleanCodes;
	private StorageDataSet psRoleCodes;

	/**
	 * Loaded once per class from the Res bundle of this package and used for the save-refused
	 * message.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(PurchaseRtvQuotaFrame.class.getPackage().getName()
					+ ".Res");

	protected Object prepareData() throws Exception {
		entityClass = PurchaseRtvQuota.class;

		// A quota row is identified by vendor and PSA_CTLR only.
		keyColumns = new String[] { "VENDER_ID", "PSA_CTLR" };

		return new RecordSet[] { SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("PS_ROLE") };
	}

	/**
	 * Index 0 must be BOOLEAN and index 1 PS_ROLE, matching the array built in prepareData.
	 */
	protected void prepared(Object data) {
		RecordSet[] recordSets = (RecordSet[]) data;

		DataSetHelper.loadFromRecordSet(booleanCodes, recordSets[0]);
		DataSetHelper.loadFromRecordSet(psRoleCodes, recordSets[1]);
	}

	protected void checkPrivileges() throws Exception {
		// One resultHolder is reused across the four permission checks against Global.UNKNOWN_ID.
		VariantHolder resultHolder = new VariantHolder();
		canView = SysUserPaHelper.validate(null,
				"PURCHASE_RTV_QUOTA_VIEW", Global.UNKNOWN_ID, resultHolder);
		canInsert = SysUserPaHelper.validate(null,
				"PURCHASE_RTV_QUOTA_ADD", Global.UNKNOWN_ID, resultHolder);
		canModify = SysUserPaHelper.validate(null,
				"PURCHASE_RTV_QUOTA_MODIFY", Global.UNKNOWN_ID, resultHolder);
		canDelete = SysUserPaHelper.validate(null,
				"PURCHASE_RTV_QUOTA_DELETE", Global.UNKNOWN_ID, resultHolder);
		
	}

	/**
	 * 显示行状态
	 */
	protected void showRowStatus() {
		String psaCtlr = dataSet.getString("PSA_CTLR")
				.toString();
		// Only a PSA_CTLR of exactly "R" disables editing of vendor number and name.
		boolean isManaged = !(psaCtlr != null && psaCtlr
				.equals("R")); // PSA_CTLR 为 R 时供应商列不可编辑

		dataSet.getColumn("VENDER_NUM").setEditable(isManaged);
		dataSet.getColumn("VENDER_NAME").setEditable(isManaged);
	}

	/**
	 * 验证数据
	 * 
	 * @param row
	 *            待验证的 读/写 行
	 * @param oldRow
	 *            旧的 读/写 行
	 * @throws Exception
	 */
	protected void validateData(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// 供应商代码必须填写
		if (row.getString("VENDER_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("VENDER_NUM"),
					listTable);

		// 仅 PSA_CTLR 为 E 的额度可以保存
		String psaCtlr = row.getString("PSA_CTLR")
				.toString();
		// The empty statement accepts the row; any PSA_CTLR other than "E" makes the save fail
		// with the localized message.
		if (psaCtlr != null && psaCtlr.equals("E"))
			;
		else
			throw new DataException(resourceBundle
					.getString("MSG_RTQ_QTA_CAN_NOT_BE_SAVED"));
	}

	protected void prepareConditions() {
		// Only the VENDER_NUM condition gets a picker.
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "VENDER_NUM" }, new ConditionValuePickable() {
					public boolean pick(ConditionItem item,
							VariantHolder<Object> valueHolder) {
						boolean result = false;
						Object values = null;
						String itemName = item.name;
						Consumer consumer = Consumer.getDefaultConsumer();
						BigDecimal ownerId = (BigDecimal) consumer
								.getEnv("OWNER_ID");
						if (itemName.equals("VENDER_NUM")) {
							RecordSet selectedUnits = SysOwnerUnitSelectDialog
									.select(PurchaseRtvQuotaFrame.this,
											ownerId, "VD", null, true, true);

							if (selectedUnits != null) {
								int recordCount = selectedUnits.recordCount();
								// Several units become a String array, for example two vendors
								// give two entries; a single unit becomes a plain string.
								if (recordCount > 1) {
									// 选中多项进行选择类条件的值设置
									String[] unitNum = new String[recordCount];
									for (int i = 0; i < recordCount; i++) {
										unitNum[i] = selectedUnits.getRecord(i)
												.getField("UNIT_NUM")
												.getString();
									}
									values = unitNum;
								} else {
									// 选中 1 项时使用单个值
									values = selectedUnits.getRecord(0)
											.getField("UNIT_NUM").getString();
								}
							}
						}

						// A cancelled dialog leaves valueHolder untouched and makes pick return
						// false.
						if (values != null) {
							valueHolder.value = values;
							result = true;
						}

						return result;
					}
				});
	}

	/**
	 * 供应商代码标识选择客户定制编辑监听器
	 */
	private class MainDataSetVenderNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Returns the first selected UNIT_NUM as a string Variant, or null when the dialog yields
		 * nothing.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {

			Consumer consumer = Consumer.getDefaultConsumer();
			BigDecimal ownerId = (BigDecimal) consumer.getEnv("OWNER_ID");

			RecordSet resultRecordSet = SysOwnerUnitSelectDialog.select(
					PurchaseRtvQuotaFrame.this, ownerId, "VD", null, false, true);
			if (resultRecordSet != null) {
				Variant variant = new Variant(Variant.STRING);
				Record record = resultRecordSet.getRecord(0);
				variant.setString(record.getField("UNIT_NUM").getString());

				return variant;
			} else
				return null;
		}
	}

	/**
	 * 供应商代码列“改变”验证监听器
	 */
	private class MainDataSetVenderNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newVariant) {
			String venderNum = newVariant.getString();
			// An empty code sets the variant to null and clears vendor ID and name without a
			// remote call.
			if (venderNum.length() == 0) {
				newVariant.setNull(1);
				dataSet.setAssignedNull("VENDER_ID");
				dataSet.setAssignedNull("VENDER_NAME");
			} else {
				Vender venderClient = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Vender.class);

				VariantHolder resultHolder = new VariantHolder();
				VariantHolder exceptionHolder = new VariantHolder();
				// resultHolder is pre-seeded with an empty TransientRecordSet for the remote call
				// to fill.
				resultHolder.value = new TransientRecordSet();
				BigDecimal ownerId = (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID");
				Object[] params = new Object[] { newVariant.getString(),
						ownerId };
				try {
					if (venderClient.get(params, resultHolder, exceptionHolder)) {
						currentVender = ((RecordSet) resultHolder.value)
								.getRecord(0);

						
						// PSA_CTLR comes from the vendor record; showRowStatus and validateData
						// depend on it.
						dataSet.setString("PSA_CTLR", currentVender.getField("PSA_CTLR").getString());
						dataSet.setBigDecimal("VENDER_ID", currentVender
								.getField("VENDER_ID").getNumber());
						dataSet.setString("VENDER_NAME", currentVender
								.getField("VENDER_NAME").getString());

						currentVender = null;
					} else {
						// On a failed lookup the server message in exceptionHolder becomes the
						// exception text.
						throw new Exception((String) exceptionHolder.value);
					}
				} catch (Exception e) {
					// Every failure is rethrown as DataAwareException code 1004 and tied to this
					// column.
					throw new DataAwareException(1004,
							e.getMessage(), column, null);
				}
			}
		}
	}
}
