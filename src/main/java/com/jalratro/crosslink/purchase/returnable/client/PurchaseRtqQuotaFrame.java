/*
 * Provides a single-dataset maintenance screen for PurchaseRtqQuota rows, each keyed by vendor ID,
 * PSA_CTLR and product-class ID. The constructor builds the grid columns. prepareData returns the
 * BOOLEAN and PS_ROLE code tables, and prepared loads them into local datasets. Entering or
 * picking a vendor number starts a remote Vender lookup that fills the hidden vendor ID, the name
 * and PSA_CTLR. A product-class code is resolved the same way through ProductClassHelper, unless
 * the picker has just supplied that same record. validateData accepts only rows whose PSA_CTLR is
 * "E", and showRowStatus locks the vendor columns on "R" rows.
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
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.purchase.returnable.intf.PurchaseRtqQuota;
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
 * 应退额度管理主框架
 * 
 * 
 */
public class PurchaseRtqQuotaFrame extends SingleDataSetFrame {

	/**
	 * 构造函数
	 */
	public PurchaseRtqQuotaFrame() {
		super();

		// Errors from column setup are printed and swallowed, so the frame is still packed with
		// whatever columns were set before the failure.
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
		// Both code-table datasets must exist before prepared runs, because prepared loads into
		// these instances and does not create its own.
		booleanCodes = new StorageDataSet();
		psRoleCodes = new StorageDataSet();

		// Each Column is bound to a table.field model name; setVisible(0) hides ID columns that
		// are filled by the change listeners and never typed.
		Column column01 = new Column();
		column01.setVisible(0);
		column01.setModel("VENDER.VENDER_ID");

		Column column02 = new Column();
		// Vendor number is the only user-editable vendor column: its custom editor opens the unit
		// picker and its change listener turns the code into ID, name and PSA_CTLR.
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
		column04.setVisible(0);
		column04.setModel("RTQ_QTA.PROD_CLS_ID");

		Column column05 = new Column();
		// Product-class code follows the same pattern: picker plus change listener, which fill the
		// hidden PROD_CLS_ID and the read-only PROD_NAME.
		column05.setHeaderForeground(SystemColor.activeCaption);
		column05.setCustomEditable(true);
		column05
				.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		column05
				.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		column05.setModel("PROD_CLS.PROD_CLS_CODE");

		Column column06 = new Column();
		column06.setEditable(false);
		column06.setModel("PROD_CLS.PROD_NAME");

		Column column07 = new Column();
		column07.setEditable(false);
		column07.setModel("RTQ_QTA.RTQ_QTA");

		Column column08 = new Column();
		// ADJ_QTA is the one editable quantity; quota, used, frozen and expiry columns are
		// display-only.
		column08.setHeaderForeground(SystemColor.activeCaption);
		column08.setModel("RTQ_QTA.ADJ_QTA");

		Column column09 = new Column();
		column09.setEditable(false);
		column09.setModel("RTQ_QTA.USED_QTY");

		Column column10 = new Column();
		column10.setEditable(false);
		column10.setModel("RTQ_QTA.FRZ_QTY");

		Column column11 = new Column();
		column11.setVisible(0);
		column11.setModel("RTQ_QTA.PSA_CTLR");

		Column column12 = new Column();
		column12.setEditable(false);
		column12.setModel("RTQ_QTA.EXPD_DATE");

		// The grid order differs from the declaration order: hidden PSA_CTLR is placed between the
		// vendor name and the product-class columns.
		dataSet.setColumns(new Column[] { column01, column02, column03,
				column11, column04, column05, column06, column07, column08,
				column09, column10, column12 });

		setTitle(DataModel.getDefault().getCaption("PU_RTQ_QTA"));

		// The pane size scales with row height; for example, a 20-pixel row gives a 600 by 360
		// preferred size.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 30, listTable.getRowHeight() * 18));
	}

	/**
	 * Holds a vendor record only during one change validation and is set back to null as soon as
	 * its fields are copied.
	 */
	private Record currentVender = null; // 当前供应商记录
	/**
	 * Filled by the product-class picker and read by the change listener, so a class picked in the
	 * dialog is not fetched again; the listener resets it to null after each use.
	 */
	private Record currentProdCls = null; // 当前产品组记录
	private StorageDataSet booleanCodes;
	private StorageDataSet psRoleCodes;

	/**
	 * Loaded once per class from the Res bundle of this package; it supplies the message shown
	 * when a save is refused.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(PurchaseRtqQuotaFrame.class.getPackage().getName()
					+ ".Res");

	/**
	 * The three key columns identify a quota row. The order of the returned array is the order in
	 * which prepared indexes it.
	 */
	protected Object prepareData() throws Exception {
		entityClass = PurchaseRtqQuota.class;

		keyColumns = new String[] { "VENDER_ID", "PSA_CTLR", "PROD_CLS_ID" };

		return new RecordSet[] { SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("PS_ROLE") };
	}

	/**
	 * Index 0 must be the BOOLEAN table and index 1 the PS_ROLE table, as prepareData builds them.
	 */
	protected void prepared(Object data) {
		RecordSet[] recordSets = (RecordSet[]) data;

		DataSetHelper.loadFromRecordSet(booleanCodes, recordSets[0]);
		DataSetHelper.loadFromRecordSet(psRoleCodes, recordSets[1]);
	}

	protected void checkPrivileges() throws Exception {
		// One resultHolder is reused by all four permission checks, each against
		// Global.UNKNOWN_ID; only the boolean results are kept.
		VariantHolder resultHolder = new VariantHolder();
		canView = SysUserPaHelper.validate(null,
				"PURCHASE_RTQ_QUOTA_VIEW", Global.UNKNOWN_ID, resultHolder);
		canInsert = SysUserPaHelper.validate(null,
				"PURCHASE_RTQ_QUOTA_ADD", Global.UNKNOWN_ID, resultHolder);
		canModify = SysUserPaHelper.validate(null,
				"PURCHASE_RTQ_QUOTA_MODIFY", Global.UNKNOWN_ID, resultHolder);
		canDelete = SysUserPaHelper.validate(null,
				"PURCHASE_RTQ_QUOTA_DELETE", Global.UNKNOWN_ID, resultHolder);
		
	}

	/**
	 * 显示行状态
	 */
	protected void showRowStatus() {
		String psaCtlr = dataSet.getString("PSA_CTLR")
				.toString();
		// Only a PSA_CTLR equal to exactly "R" makes the vendor columns read-only; any other
		// value, including an empty one, leaves them editable.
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

		// The product-class code is required in the same way as the vendor code.
		if (row.getString("PROD_CLS_CODE").length() == 0)
			throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
					listTable);

		// 仅 PSA_CTLR 为 E 的额度可以保存
		String psaCtlr = row.getString("PSA_CTLR")
				.toString();
		// The empty statement accepts the row. Every PSA_CTLR other than "E", for example "R",
		// makes the save fail with the localized message.
		if (psaCtlr != null && psaCtlr.equals("E"))
			;
		else
			throw new DataException(resourceBundle
					.getString("MSG_RTQ_QTA_CAN_NOT_BE_SAVED"));
	}

	protected void prepareConditions() {
		// One picker serves both the VENDER_NUM and PROD_CLS_CODE query conditions; pick branches
		// on the condition name.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"VENDER_NUM", "PROD_CLS_CODE" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem item,
					VariantHolder<Object> valueHolder) {
				boolean result = false;
				Object values = null;
				String itemName = item.name;
				Consumer consumer = Consumer.getDefaultConsumer();
				// The owner ID from the client environment is passed to the vendor dialog only.
				BigDecimal ownerId = (BigDecimal) consumer.getEnv("OWNER_ID");
				if (itemName.equals("VENDER_NUM")) {
					RecordSet selectedUnits = SysOwnerUnitSelectDialog.select(
							PurchaseRtqQuotaFrame.this, ownerId, "VD", null, true,
							true);
					if (selectedUnits != null) {
						int recordCount = selectedUnits.recordCount();
						// Several selections become a String array; for example, three vendors
						// give a three-element array. A single selection becomes a plain string.
						if (recordCount > 1) {
							// 选中多项进行选择类条件的值设置
							String[] unitNum = new String[recordCount];
							for (int i = 0; i < recordCount; i++) {
								unitNum[i] = selectedUnits.getRecord(i)
										.getField("UNIT_NUM").getString();
							}
							values = unitNum;
						} else {
							// 选中 1 项时使用单个值
							values = selectedUnits.getRecord(0).getField(
									"UNIT_NUM").getString();
						}
					}
				} else if (itemName.equals("PROD_CLS_CODE")) {
					RecordSet resultRecordSet = ProductClassSelectDialog
							.select(PurchaseRtqQuotaFrame.this, null, true, false);

					if (resultRecordSet != null) {
						int recordCount = resultRecordSet.recordCount();
						// Product-class selections are mapped the same way, with PROD_CLS_CODE
						// used as the value.
						if (recordCount > 1) {
							// 选中多项进行选择类条件的值设置
							String[] prodClsCodes = new String[recordCount];
							for (int i = 0; i < recordCount; i++)
								prodClsCodes[i] = resultRecordSet.getRecord(i)
										.getField("PROD_CLS_CODE").getString();
							values = prodClsCodes;
						} else {
							// 选中 1 项时使用单个值
							values = resultRecordSet.getRecord(0).getField(
									"PROD_CLS_CODE").getString();
						}
					}
				}

				// If the dialog returns null, values stays null, valueHolder is left untouched and
				// pick returns false.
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
		 * Returns the UNIT_NUM of the first selected record as a string Variant, or null when the
		 * dialog yields nothing.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {

			Consumer consumer = Consumer.getDefaultConsumer();
			BigDecimal ownerId = (BigDecimal) consumer.getEnv("OWNER_ID");

			RecordSet resultRecordSet = SysOwnerUnitSelectDialog.select(
					PurchaseRtqQuotaFrame.this, ownerId, "VD", null, false, true);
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
		/**
		 * An empty code sets the variant to null and clears vendor ID and name. A non-empty code
		 * is looked up remotely by code and owner ID.
		 */
		public void validate(DataSet dataSet, Column column, Variant newVariant) {
			String venderNum = newVariant.getString();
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

						
						// PSA_CTLR is copied from the vendor record here; showRowStatus and
						// validateData later test this value.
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
					// Every failure, whether from the remote call or from reading the record, is
					// rethrown as DataAwareException code 1004 and tied to this column.
					throw new DataAwareException(1004,
							e.getMessage(), column, null);
				}
			}
		}
	}

	/**
	 * 产品组代码选择客户定制编辑监听器
	 */
	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Caches the chosen record in currentProdCls so the change listener can skip the
			// lookup when the code is unchanged.
			RecordSet resultRecordSet = ProductClassSelectDialog.select(
					PurchaseRtqQuotaFrame.this, null, false, false);

			if (resultRecordSet != null) {
				currentProdCls = resultRecordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);
				variant
						.setString(currentProdCls.getField("PROD_CLS_CODE")
								.getString());

				return variant;
			} else
				return null;
		}
	}

	/**
	 * 产品组列“修改”验证监听器
	 */
	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newVariant)
				throws Exception {
			String prodClsCode = newVariant.getString();
			if (prodClsCode.length() == 0) { // 代码为空，表示不引用产品组记录
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				// 如果未选择产品组或者选择后产品组代码发生变化
				if (currentProdCls == null
						|| !currentProdCls.getField("PROD_CLS_CODE")
								.getString().equals(prodClsCode)) {
					// The lookup expects a two-slot array whose first slot is pre-filled; only the
					// first record of slot 0 is used.
					VariantHolder resultHolder = new VariantHolder();
					TransientRecordSet recordSetArray[] = new TransientRecordSet[2];
					recordSetArray[0] = new TransientRecordSet();
					resultHolder.value = recordSetArray;

					VariantHolder exceptionHolder = new VariantHolder();

					// If ProductClassHelper.get fails, its message is thrown out of validate as a
					// plain Exception.
					if (ProductClassHelper.get(prodClsCode, true,
							PurchaseRtqQuotaFrame.this, resultHolder,
							exceptionHolder))
						currentProdCls = ((RecordSet[]) resultHolder.value)[0]
								.getRecord(0);
					else
						throw new Exception((String) exceptionHolder.value);

					newVariant.setString(currentProdCls.getField(
							"PROD_CLS_CODE").getString()); // 修正产品组代码为记录值
				}

				// Both paths arrive here with currentProdCls set, either from the picker or from
				// the lookup above.
				dataSet.setBigDecimal("PROD_CLS_ID",
						currentProdCls.getField("PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_NAME",
						currentProdCls.getField("PROD_NAME").getString());

				currentProdCls = null; // 清除当前产品组记录
			}
		}
	}
}
