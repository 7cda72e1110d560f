/*
 * Edits rows that map a product code used by an external system, per shop, to an internal product,
 * with edition, color and spec shown through pick lists. prepareData sets the entity, the key
 * columns and four dictionary record sets; prepared loads those sets into the lookup data sets in
 * the same index order; initColumns builds the grid columns whose pick lists read those sets. The
 * shop number and product code columns are resolved by change listeners that look up the entered
 * number and fill the hidden id and name columns. Their custom edit listeners open selection
 * dialogs, and the product dialog caches its choice in productRecord for the following validate.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.intf.ExternalSystemProduct;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;

/**
 * The four StorageDataSet fields are lookup sources for pick lists, while the records cache
 * lookups for the change listeners.
 */
public class ExternalSystemProductFrame extends SingleDataSetFrame {

	private StorageDataSet editionSet;
	private StorageDataSet specSet;
	private StorageDataSet colorSet;
	private StorageDataSet exSysSet;
	/**
	 * Holds a product chosen in the dialog or found by number; validate reuses it only when its
	 * PROD_CODE equals the entered code, then resets it to null.
	 */
	private Record productRecord = null;
	/**
	 * Only the shop validate assigns this, and it resets it to null after filling the row, so each
	 * non-empty shop number is looked up again.
	 */
	private Record shopRecord = null;

	public ExternalSystemProductFrame() {
		super();
		try {
			// 初始化并定义界面展示列 通过set控制
			initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	protected void checkPrivileges() throws Exception {
		// One holder is shared by all four checks, so after they run it keeps whatever the last
		// validate call left in it.
		VariantHolder message = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "EXTERNAL_SYSTEM_PRODUCT_VIEW",
				Global.UNKNOWN_ID, message);
		canInsert = SysUserPaHelper.validate(null, "EXTERNAL_SYSTEM_PRODUCT_ADD",
				Global.UNKNOWN_ID, message);
		canModify = SysUserPaHelper.validate(null, "EXTERNAL_SYSTEM_PRODUCT_MODIFY",
				Global.UNKNOWN_ID, message);
		canDelete = SysUserPaHelper.validate(null, "EXTERNAL_SYSTEM_PRODUCT_DELETE",
				Global.UNKNOWN_ID, message);
	}

	/**
	 * 初始化界面列，列属性从模型中读取
	 *
	 * @throws Exception
	 */
	private void initColumns() throws Exception {
		// The data sets must exist before the pick list descriptors below refer to them; prepared
		// fills them later.
		specSet = new StorageDataSet();
		editionSet = new StorageDataSet();
		colorSet = new StorageDataSet();
		exSysSet = new StorageDataSet();

		// Define columns
		Column column;

		// exSysId
		Column exSysIdColumn = column = new Column();
		// Hidden; the exSysDesc pick list writes the chosen CODE into EX_SYS_ID, and the
		// description is looked up back from it.
		column.setModel("EX_SYS_PROD.EX_SYS_ID");
		column.setVisible(0);
		// exSysDesc
		Column exSysDescColumn = column = new Column();
		column.setPickList(new PickListDescriptor(exSysSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EX_SYS_ID" },
				"DESCRIPTION", true));
		column.setModel("SYS_CODE_DESC.EX_SYS_DESC");
		// The activeCaption header marks the four columns that validateData requires: external
		// system, shop number, external product code and product code.
		column.setHeaderForeground(SystemColor.activeCaption);

		// shopId
		Column shopIdColumn = column = new Column();
		column.setModel("EX_SYS_PROD.SHOP_ID");
		column.setVisible(0);
		// shopCode
		Column shopCodeColumn = column = new Column();
		column.setModel("SHOP.SHOP_CODE");
		column.setVisible(0);
		// shopNum
		Column shopNumColumn = column = new Column();
		column.setModel("SHOP.SHOP_NUM");
		column.setHeaderForeground(SystemColor.activeCaption);
		// Typed values and values returned by the dialog both pass through the change listener,
		// which sets SHOP_ID and SHOP_NAME.
		column.setCustomEditable(true);
		column.addColumnChangeListener(new DataSetShopNumColumnChangeListener());
		column.addColumnCustomEditListener(new DataSetShopNumColumnCustomEditListener());
		// ownerId
		Column ownerIdColumn = column = new Column();
		column.setModel("SYS_UNIT_OWNER.OWNER_ID");
		column.setVisible(0);
		// shopName
		Column shopNameColumn = column = new Column();
		column.setModel("SHOP.SHOP_NAME");
		// Read-only; only the shop number listener writes it.
		column.setEditable(false);

		// prodId
		Column prodIdColumn = column = new Column();
		column.setVisible(0);
		column.setModel("EX_SYS_PROD.PROD_ID");
		// exProdCode
		Column exProdCodeColumn = column = new Column();
		column.setModel("EX_SYS_PROD.EX_PROD_CODE");
		column.setHeaderForeground(SystemColor.activeCaption);
		// prodCode
		Column prodCodeColumn = column = new Column();
		column.setHeaderForeground(SystemColor.activeCaption);
		column.setModel("PRODUCT.PROD_CODE");
		// The change listener fills PROD_ID and PROD_NAME; the custom edit listener supplies a
		// code chosen in the product dialog.
		column.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
		column.addColumnCustomEditListener(new DataSetProdCodeColumnCustomEditListener());
		column.setCustomEditable(true);
		// prodName
		Column prodNameColumn = column = new Column();
		column.setModel("PROD_CLS.PROD_NAME");
		column.setEditable(false);

		// edition
		Column editionColumn = column = new Column();
		column.setVisible(0);
		column.setModel("PRODUCT.EDITION");
		// editionDesc
		Column editionDescColumn = column = new Column();
		// Display only: shows the DESCRIPTION of editionSet whose CODE equals the row's EDITION.
		column.setPickList(new PickListDescriptor(editionSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
				true));
		column.setModel("SYS_CODE_DESC.EDITION_DESC");
		column.setEditable(false);

		// colorId
		Column colorIdColumn = column = new Column();
		column.setVisible(0);
		column.setModel("COLOR.COLOR_ID");
		// colorCode
		Column colorCodeColumn = column = new Column();
		// Code and name both look up colorSet by the row's COLOR_ID, and neither can be edited
		// here.
		column.setPickList(new PickListDescriptor(colorSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		column.setModel("COLOR.COLOR_CODE");
		column.setEditable(false);
		// colorName
		Column colorNameColumn = column = new Column();
		column.setPickList(new PickListDescriptor(colorSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		column.setModel("COLOR.COLOR_NAME");
		column.setEditable(false);

		// specId
		Column specIdColumn = column = new Column();
		column.setVisible(0);
		column.setModel("SPEC.SPEC_ID");
		// specNum
		Column specNumColumn = column = new Column();
		// Like the color pair, number and name are read from specSet by SPEC_ID.
		column.setPickList(new PickListDescriptor(specSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column.setModel("SPEC.SPEC_NUM");
		column.setEditable(false);
		// specName
		Column specNameColumn = column = new Column();
		column.setPickList(new PickListDescriptor(specSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		column.setModel("SPEC.SPEC_NAME");
		column.setEditable(false);
		
		// Set columns
		dataSet.setColumns(new Column[] {
				// exSys
				exSysIdColumn, exSysDescColumn,
				// shop
				shopIdColumn, shopCodeColumn, ownerIdColumn, shopNumColumn, shopNameColumn,
				prodIdColumn, exProdCodeColumn, prodCodeColumn, prodNameColumn,colorIdColumn,colorCodeColumn,colorNameColumn,
				specIdColumn,specNumColumn,specNameColumn,editionColumn,editionDescColumn, });

		// Finally set fixed preferred size.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
				listTable.getRowHeight() * 15));

		// Finally set title.
		setTitle(DataModel.getDefault().getCaption("EX_SYS_PROD"));
	}

	/**
	 * 将颜色、版本、规格、外部系统等数据字典数据加载到set，并设定过滤变量
	 */
	protected void prepared(Object prepareData) {
		// Indexes must match prepareData: 0 color, 1 edition, 2 spec, 3 external system codes.
		RecordSet[] recordSets = (RecordSet[]) prepareData;

		// Load the specified set from the specified RecordSet.从输出的prepareData加载到set
		DataSetHelper.loadFromRecordSet(colorSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(editionSet, recordSets[1]);
		DataSetHelper.loadFromRecordSet(specSet, recordSets[2]);
		DataSetHelper.loadFromRecordSet(exSysSet, recordSets[3]);

		// Set variables of filter panel.
		dataSetFilterPanel.getVariables().put("PRIV_SHOP",
				"EXTERNAL_SYSTEM_PRODUCT_VIEW");
	}

	/**
	 * 设定框架属性并准备数据字典数据
	 */
	protected Object prepareData() throws Exception {

		// Set required overriding properties
		entityClass = ExternalSystemProduct.class;
		// A row is identified by external system, shop and external product code together, so a
		// second row with the same three values breaks uniqueness.
		keyColumns = new String[] { "EX_SYS_ID", "SHOP_ID", "EX_PROD_CODE" };
		uniqueColumns = new String[] { "EX_SYS_ID", "SHOP_ID", "EX_PROD_CODE" };
		refreshWhenOpened = true;

		// Return prepared data.
		RecordSet[] recordSets = new RecordSet[4];
		// This order is relied on by prepared, which loads the sets by index.
		recordSets[0] = ColorHelper.getRecordSet();
		recordSets[1] = SysCodeHelper.getRecordSet("EDITION");
		recordSets[2] = SpecHelper.getRecordSet();
		recordSets[3] = SysCodeHelper.getRecordSet("EX_SYS_ID");

		return recordSets;
	}

	/**
	 * 前台校验必填字段
	 */
	protected void validateData(ReadWriteRow readWriteRow, ReadRow readRow)
			throws Exception {
		// Only the visible number or code columns and EX_SYS_ID are checked; the first empty one
		// is reported and the rest are not checked.
		if (readWriteRow.getString("EX_SYS_ID").length() == 0) {
			throw new ColumnRequiredException(readWriteRow.getColumn("EX_SYS_ID"), listTable);
		}

		if (readWriteRow.getString("SHOP_NUM").length() == 0) {
			throw new ColumnRequiredException(readWriteRow.getColumn("SHOP_NUM"), listTable);
		}

		if (readWriteRow.getString("EX_PROD_CODE").length() == 0) {
			throw new ColumnRequiredException(readWriteRow.getColumn("EX_PROD_CODE"), listTable);
		}
		if (readWriteRow.getString("PROD_CODE").length() == 0) {
			throw new ColumnRequiredException(readWriteRow.getColumn("PROD_CODE"), listTable);
		}
	}

	/**
	 * Resolves a typed or chosen product code into PROD_ID and PROD_NAME before the value is
	 * accepted.
	 */
	private class DataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			String prodCode = variant.getString();

			// Clearing the code clears the derived id and name without any lookup.
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_NAME");
				return;
			}

			// If the dialog picked code P1 and returns "P1", the cached record matches and no
			// lookup runs; a typed code that differs triggers getByNumber.
			if (productRecord == null
					|| !productRecord.getField("PROD_CODE").getString().equals(prodCode)) {
				// Get output holder.
				VariantHolder productRecordSetHolder = new VariantHolder();

				productRecordSetHolder.value = new TransientRecordSet();

				VariantHolder messageHolder = new VariantHolder();

				if (!ProductHelper.getByNumber(prodCode, true, ExternalSystemProductFrame.this,
						productRecordSetHolder, messageHolder)) {
					// The lookup's message becomes the exception, so the entered code is not
					// accepted.
					throw new Exception((String) messageHolder.value);
				}

				// Only the first matching record is used, and the variant is replaced with the
				// code as stored on that record.
				productRecord = ((RecordSet) productRecordSetHolder.value)
						.getRecord(0);

				variant.setString(productRecord.getField("PROD_CODE").getString());
			}

			try {
				dataSet.setBigDecimal("PROD_ID",
						productRecord.getField("PROD_ID").getNumber());
				dataSet.setString("PROD_NAME", productRecord.getField("PROD_NAME")
						.getString());
			} finally {
				// Cleared even if setting the columns fails, so a later edit never reuses a stale
				// product.
				productRecord = null;
			}
		}
	}

	private class DataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Select a record.
			RecordSet selectedRecordSet = ProductSelectDialog.select(
					ExternalSystemProductFrame.this, null, false, false);

			// A null result from the dialog means nothing was chosen, so the column keeps its
			// value.
			if (selectedRecordSet != null) {
				productRecord = selectedRecordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(productRecord.getField("PROD_CODE").getString());

				return variant;
			}

			return null;
		}
	}

	private class DataSetShopNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			// Surrounding blanks are dropped first, so " S01 " is validated and stored as "S01".
			variant.setString(variant.getString().trim());

			if (variant.getString().length() == 0) {
				// An empty number becomes null and clears the shop id and name.
				variant.setNull(1);
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
			} else if (shopRecord == null
					|| !shopRecord.getField("UNIT_NUM").getString().equals(variant.getString())) {
				// Get output holder.
				VariantHolder unitRecordSetHolder = new VariantHolder();

				unitRecordSetHolder.value = new TransientRecordSet();

				VariantHolder messageHolder = new VariantHolder();

				// Looks the unit up within the OWNER_ID from the consumer environment, limited to
				// the "SH;ES" unit types.
				if (!SysUnitHelper.get(
						((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")),
						variant.toString(), "SH;ES", true, ExternalSystemProductFrame.this,
						unitRecordSetHolder, messageHolder)) {
					throw new Exception((String) messageHolder.value);
				}
				shopRecord = ((RecordSet) unitRecordSetHolder.value)
						.getRecord(0);
				//前台验证shopRecord商铺类型
				Shop shop = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
				
		        VariantHolder recordSetHolder = new VariantHolder();
		        // Only slot 0 is filled and only slot 0 is read below.
		        TransientRecordSet[] recordSets = new TransientRecordSet[4];
		        recordSets[0] = new TransientRecordSet();
		        recordSetHolder.value = recordSets;
		        VariantHolder messageHolder2 = new VariantHolder();
		        if (!shop.get(shopRecord.getField("UNIT_ID").getNumber(), recordSetHolder, messageHolder2)) {
		            throw new Exception((String)messageHolder2.value);
		        }else{
		        	RecordSet[] shopRecordSets = (RecordSet[]) recordSetHolder.value;
		        	// This local shadows the field, so code after this block still reads the unit
		        	// record.
		        	Record shopRecord = shopRecordSets[0].getRecord(0);
		        	// Only shops of type EC are accepted; otherwise MSG_INVALID_OBJECT is
		        	// formatted with the SHOP caption and the entered number.
		        	if(!shopRecord.getField("SHOP_TYPE").getString().equals("EC")){
		        		throw new Exception(MessageFormat.format(DataModel.getDefault()
		     			       .getSentence("MSG_INVALID_OBJECT"),
		     			       DataModel.getDefault().getCaption(
		     			       "SHOP") , variant.getString()));
		        	}
		        }
		        
				// Stores the unit number as the lookup returned it, then the id and name from the
				// same record.
				variant.setString(shopRecord.getField("UNIT_NUM").getString());

				try {
					dataSet.setBigDecimal("SHOP_ID", shopRecord.getField("UNIT_ID")
							.getNumber());
					dataSet.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME")
							.getString());
				} finally {
					shopRecord = null;
				}
			}

			// Runs after every shop number change, whether it was cleared or resolved.
			showStatus();
		}
	}

	private class DataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Offers the same owner and "SH;ES" filter as the change listener, and returns just the
		 * number; validate then looks it up and checks the shop type.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			// Select a record.
			RecordSet selectedRecordSet = SysOwnerUnitSelectDialog.select(
					ExternalSystemProductFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "SH;ES",
					null, false, true);

			if (selectedRecordSet != null) {
				Variant variant = new Variant(Variant.STRING);

				variant.setString(selectedRecordSet.getRecord(0).getField("UNIT_NUM")
						.getString());

				return variant;
			}

			return null;
		}
	}
}
