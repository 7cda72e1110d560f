package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Master/detail editor for goods delivery notes; detail rows can be edited flat (detailTdDataSet)
 * or as box/item lines (bxiDataSet) that are merged back into the detail set on save.
 */
public class GoodsDeliveryNoteFrame extends MasterDetailFrame {

	private JdbTextField costField;
	private JdbTextField retailPriceField;
	private JdbTextField ttlTaxField;
	private JdbLabel footerTtlValValue;
	private JLabel footerTtlValLabel;
	private JdbLabel detailValSumLabel;
	private JLabel detailTtlValLabel;
	private JdbTextField fnlPriceField;

	private JdbLabel boxSumLabel;
	private JdbLabel boxQtySumLabel;
	private JLabel boxValLabel;
	private JdbLabel boxValSumLabel;
	private JdbLabel bxiTtlExpdQtyValue;
	private JdbLabel bxiTtlExpdBoxValue;

	private JCheckBox detailSpreadCheckBox;
	private JCheckBox productInputCheckBox;
	private JCheckBox productBxiInputCheckBox;
	private JCheckBox boxAssisCheckBox;

	private boolean bxiUnitVisible = false;
	private boolean freeProductBxiEnabled = true;
	private boolean bulkBxiEnabled = true;

	private JLabel statusLabel;
	private JLabel statusLabel2;
	private JdbTextField delivAddrField;
	private JdbTextField consigneeField;
	private JdbTextField delivPvnField;
	private JdbTextField contactField;
	private JLabel infoLabel;

	private JdbTextField delivDistField;
	private String orderType = "";
	private String cachedKey = null;
	private String docClassId;
	private String cpdMode = "";
	private JdbTable bxiTable;

	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private BoxInputPanel boxInputPanel;

	private StorageDataSet bxiDetailDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet codeDataSet;
	private StorageDataSet headerDataSet;
	private StorageDataSet lineDataSet;
	private StorageDataSet delivModeDataSet;
	private StorageDataSet partDataSet;
	private StorageDataSet extraDataSet;
	private StorageDataSet boxDataSet2;
	private StorageDataSet boxPriceDataSet;
	private StorageDataSet uidDataSet;
	private RecordSet deliveryModeLookup;

	private JPanel attrTab;
	private PropertyListPanel propertyListPanel;
	private StorageDataSet priceDataSet;
	private StorageDataSet splitDataSet;
	private TdDataSet bxiDataSet;
	private TdDataSet detailTdDataSet;
	private StorageDataSet attrDataSet;

	private String productInputStockLimit;
	private String bxiStockLimit;
	private boolean productFreezeAtWrong;
	private boolean bxiFreezeAtWrong;
	private boolean boxFreezeAtWrong;
	private boolean addressManualEditingDisabled = false;
	private boolean limitedAddRights = false;
	private HashMap<String, ArrayList<String>> actionRights = new HashMap<String, ArrayList<String>>();
	private RecordSet attrRecordSet = new RecordSet();
	private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

	/**
	 * initInput is an Object[] whose slots are positional: 0 header, 1 lines, 2 codes, 3 delivery
	 * modes, 4 parts, 5 colors, 6 specs, 7-9 spec expansion keys, captions and default, 10-12
	 * price/box/box price, 13 split, 14 attributes, 15 extra. Reordering the caller's array breaks
	 * every load below.
	 */
	protected void prepared(Object initInput) throws Exception {
		Object[] input = (Object[]) initInput;

		// The line record set is cloned so that deleting unwanted codes does not alter the
		// caller's record set.
		RecordSet lineRecordSet = ((RecordSet) (((RecordSet) input[1]).clone()));
		// Iterates backwards because delete(i) shifts later records down; a forward loop would
		// skip the record after each deletion.
		for (int i = lineRecordSet.recordCount() - 1; i >= 0; i--) {
			String lineCode = (String) lineRecordSet.getRecord(i).getField("CODE").toString();
			// Only lines whose CODE is in this list are kept; every other line is removed before
			// loading lineDataSet.
			if (!lineCode.equals("SLC") && !lineCode.equals("SLO") && !lineCode.equals("PRC") && !lineCode.equals("CPR")
					&& !lineCode.equals("IBC") && !lineCode.equals("IBO") && !lineCode.equals("IRC") && !lineCode.equals("TFN")
					&& !lineCode.equals("GDN") && !lineCode.equals("ALO") && !lineCode.equals("ARQ") && !lineCode.equals("MRO")
					&& !lineCode.equals("MRQ") && !lineCode.equals("MGB") && !lineCode.equals("SAN") && !lineCode.equals("STT")
					&& !lineCode.equals("ASN") && !lineCode.equals("SDO") && !lineCode.equals("DAN") && !lineCode.equals("RLB")
					&& !lineCode.equals("PEB") && !lineCode.equals("GRN") && !lineCode.equals("GDN") && !lineCode.equals("RTI")
					&& !lineCode.equals("RTO") && !lineCode.equals("RPS") && !lineCode.equals("CDO") && !lineCode.equals("CRO")) {
				lineRecordSet.delete(i);
			}
		}
		DataSetHelper.loadFromRecordSet(headerDataSet, (RecordSet) (input[0]));
		DataSetHelper.loadFromRecordSet(lineDataSet, lineRecordSet);
		DataSetHelper.loadFromRecordSet(codeDataSet, (RecordSet) (input[2]));
		deliveryModeLookup = ((RecordSet) input[3]);
		DataSetHelper.loadFromRecordSet(delivModeDataSet, deliveryModeLookup);
		DataSetHelper.loadFromRecordSet(partDataSet, (RecordSet) (input[4]));
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) (input[5]));
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) (input[6]));
		DataSetHelper.loadFromRecordSet(splitDataSet, (RecordSet) (input[13]));
		DataSetHelper.loadFromRecordSet(extraDataSet, (RecordSet) (input[15]));
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		StringBuffer baseColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;"
				+ "SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;APP_PRICE;UNIT_COST");
		// The extender may append further product-class columns to baseColumns, so the key column
		// spec below must be built after this call.
		DocProductClassColumnsExtender.extend(docClassId, detailDataSet, baseColumns, null);
		// Key specs group rows by product class, color, spec and edition; SPEC_NUM is the key
		// spread across columns (see setExpandedKeyName below).
		detailTdDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE" + ":*=" + baseColumns.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"EDITION:#*=EDITION_DESC",
				"*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
		detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S", "EXPD_QTY=S" });
		detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL" });
		detailTdDataSet.setExpandedKeyValues((ArrayList) (input[7]));
		detailTdDataSet.setExpandedKeyCaptions((HashMap) input[8]);
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue((Variant) input[9]);
		// Overridden unconditionally at the later setReadOnly(false) call, so the final state of
		// QTY is always editable.
		bxiDetailDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);

		// Rebuilt rather than reused because the bxi set carries the extra BXI_UNIT columns and
		// gets its own extender pass.
		baseColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;"
				+ "SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;APP_PRICE;UNIT_COST;"
				+ "BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(docClassId, bxiDetailDataSet, baseColumns, null);
		if (bulkBxiEnabled) {
			bxiDetailDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
			bxiDetailDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
			productBxiInputPanel.setBulkBxiEnabled(true);
		}
		boolean yyxybyypc = (orderType.equalsIgnoreCase("N") || orderType.equalsIgnoreCase("B"));
		if (yyxybyypc) {
			bxiDetailDataSet.getColumn("SAT_NAME").setVisible(1);
		}
		// Box/item detail is shown unless free product bxi is off and the order type is N.
		boolean enableBxiDetail = freeProductBxiEnabled || !orderType.equalsIgnoreCase("N");
		productBxiInputPanel.setBxiDetailVisible(enableBxiDetail);
		bxiDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE" + ":*=" + baseColumns.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=BOX;BOX_QTY;BOX_VAL;EXPD_BOX;EXPD_BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;EXPD_BOX_SUM;EXPD_BOX_QTY_SUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
		// The "#" flag is added to QTY only when bxi detail is enabled, e.g. "QTY=#S" versus
		// "QTY=S".
		bxiDataSet.setValueColumns(new String[] { ("QTY=" + (enableBxiDetail ? "#" : "") + "S") });
		bxiDataSet.setEnabledValueColumns(new String[] { "QTY" });
		bxiDataSet.setExpandedKeyValues((ArrayList) (input[7]));
		bxiDataSet.setExpandedKeyCaptions((HashMap) input[8]);
		bxiDataSet.setExpandedKeyName("SPEC_NUM");
		bxiDataSet.setDefaultExpandedKeyValue((Variant) input[9]);
		// Any earlier calc listener is removed and then chained first, so its values exist before
		// the box totals are derived from QTY$SUM.
		try {
			final CalcFieldsListener previousListener = bxiDataSet.getCalcFieldsListener();
			if (previousListener != null)
				bxiDataSet.removeCalcFieldsListener(previousListener);
			bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {

				@Override
				public void calcFields(ReadRow readrow, DataRow datarow, boolean oldFlag) {
					if (previousListener != null)
						previousListener.calcFields(readrow, datarow, oldFlag);
					// A null BOX clears both derived fields instead of multiplying by null.
					// Example: BOX 3 and QTY$SUM 12 give BOX_QTY 36; with FNL_PRICE 5, BOX_VAL is
					// 180.
					if (readrow.isNull("BOX")) {
						datarow.setAssignedNull("BOX_QTY");
						datarow.setAssignedNull("BOX_VAL");
					} else {
						datarow.setBigDecimal("BOX_QTY",
								readrow.getBigDecimal("BOX").multiply(datarow.getBigDecimal("QTY$SUM")));
						datarow.setBigDecimal("BOX_VAL",
								readrow.getBigDecimal("FNL_PRICE").multiply(datarow.getBigDecimal("BOX_QTY")));
					}
					// EXPD_BOX_QTY follows the same rule: EXPD_BOX times QTY$SUM, or null when
					// EXPD_BOX is null.
					if (readrow.isNull("EXPD_BOX"))
						datarow.setAssignedNull("EXPD_BOX_QTY");
					else
						datarow.setBigDecimal("EXPD_BOX_QTY",
								readrow.getBigDecimal("EXPD_BOX").multiply(datarow.getBigDecimal("QTY$SUM")));
				}
			});
		} catch (Exception __ex__) {
			;
		}
		boxSumLabel.setColumnName("BOX_SUM");
		boxQtySumLabel.setColumnName("BOX_QTY_SUM");
		boxValSumLabel.setColumnName("BOX_VAL_SUM");
		bxiTtlExpdBoxValue.setColumnName("EXPD_BOX_SUM");
		bxiTtlExpdQtyValue.setColumnName("EXPD_BOX_QTY_SUM");
		bxiDetailDataSet.getColumn("QTY").setReadOnly(false);
		DataSetHelper.loadFromRecordSet(priceDataSet, (RecordSet) (input[10]));
		DataSetHelper.loadFromRecordSet(boxDataSet2, (RecordSet) (input[11]));
		DataSetHelper.loadFromRecordSet(boxPriceDataSet, (RecordSet) (input[12]));
		boolean yjkspjlKz = BoolStr
				.getBoolean((String) (SysParameterHelper.getValue("DOC_LOGISTICS_PRICE_VIEW_CONTROL")));
		boolean ljjg = BoolStr.getBoolean((String) (SysParameterHelper.getValue("DOC_RETAIL_PRICE_VIEW_CONTROL")));
		// One holder is shared by the three permission checks below; each validate call may
		// overwrite it.
		VariantHolder yxbzm = new VariantHolder();
		// When the system parameter is on and the user lacks the logistics price right, every
		// price, value and tax column and label is hidden. Clearing the field column names keeps
		// those fields from showing the values.
		if (yjkspjlKz
				&& !SysUserPaHelper.validate(null, "DOC_LOGISTICS_PRICE_VIEW", Global.UNKNOWN_ID, yxbzm)) {
			detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("DISC_RATE").setVisible(0);
			detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			detailDataSet.getColumn("VAL").setVisible(0);
			detailDataSet.getColumn("TAX_RATE").setVisible(0);
			detailDataSet.getColumn("TAX").setVisible(0);
			detailDataSet.getColumn("APP_PRICE").setVisible(0);
			detailDataSet.getColumn("UNIT_COST").setVisible(0);
			detailDataSet.getColumn("COST").setVisible(0);
			detailTtlValLabel.setVisible(false);
			detailValSumLabel.setVisible(false);
			bxiDataSet.getColumn("UNIT_PRICE").setVisible(0);
			bxiDataSet.getColumn("DISC_RATE").setVisible(0);
			bxiDataSet.getColumn("FNL_PRICE").setVisible(0);
			bxiDataSet.getColumn("BOX_VAL").setVisible(0);
			bxiDataSet.getColumn("TAX_RATE").setVisible(0);
			bxiDataSet.getColumn("APP_PRICE").setVisible(0);
			bxiDataSet.getColumn("UNIT_COST").setVisible(0);
			boxValLabel.setVisible(false);
			boxValSumLabel.setVisible(false);
			masterDataSet.getColumn("TTL_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_TAX").setVisible(0);
			footerTtlValLabel.setVisible(false);
			footerTtlValValue.setVisible(false);
			fnlPriceField.setColumnName(null);
			ttlTaxField.setColumnName(null);
		}
		// This applies the same hiding rule to retail (MK) prices and values under their own
		// parameter and right.
		if (ljjg
				&& !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW", Global.UNKNOWN_ID, yxbzm)) {
			detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("MKV").setVisible(0);
			bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			masterDataSet.getColumn("TTL_MKV").setVisible(0);
			retailPriceField.setColumnName(null);
		}
		// In mono mode the search key is read through reflection because getSearchKey is declared
		// on MasterDetailFrame. Cost is then hidden when the key's owner differs from this
		// session's OWNER_ID. Any reflection failure leaves zhongtai false.
		boolean zhongtai = false;
		if (isMonoMode()) {
			try {
				java.lang.reflect.Method getSearchKeyMethod = MasterDetailFrame.class
						.getDeclaredMethod("getSearchKey");
				Object sk = getSearchKeyMethod.invoke(this);
				zhongtai = (sk == null ? false : ((BigDecimal) ((Object[]) sk)[0]).compareTo(ownerId) != 0);
			} catch (Exception _xx_) {
			}
		}
		boolean ckcbkz = BoolStr
				.getBoolean((String) (SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL")));
		if (zhongtai || (ckcbkz && !SysUserPaHelper
				.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, yxbzm))) {
			masterDataSet.getColumn("TTL_COST").setVisible(0);
			detailDataSet.getColumn("UNIT_COST").setVisible(0);
			detailDataSet.getColumn("COST").setVisible(0);
			costField.setColumnName(null);
		}
		// doClick is used so that the checkbox's own action listeners run, exactly as if the user
		// had ticked the box.
		if (BoolStr.getBoolean((String) (SysParameterHelper.getValue("DEFAULT_SPREADED"))))
			detailSpreadCheckBox.doClick();
		if (BoolStr.getBoolean((String) (SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE")))) {
			productInputCheckBox.doClick();
		}
		if (BoolStr.getBoolean((String) (SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))) {
			productBxiInputCheckBox.doClick();
		}
		if (BoolStr.getBoolean((String) (SysParameterHelper.getValue("BOX_INPUT_DEFAULT_VISIBLE")))) {
			boxAssisCheckBox.doClick();
		}
		// The warehouse privilege filter applies when rights are not limited, or when the view
		// right includes the global id. With limited rights, the map must hold a
		// GOODS_DELIVERY_NOTE_VIEW entry, or this throws NullPointerException.
		if ((cpdMode.equals("WAREHOUSE") || cpdMode.equals("CPD_UNIT AND WAREHOUSE"))
				&& (!limitedAddRights || actionRights.get("GOODS_DELIVERY_NOTE_VIEW")
						.contains(Global.GLOBAL_ID))) {
			dataSetFilterPanel.getVariables().put("PRIV_WAREH", "GOODS_DELIVERY_NOTE_VIEW");
		}
		dataSetFilterPanel.getVariables().put("WAREH_UNIT_TYPE_BUSINESS", "WH");
		dataSetFilterPanel.getVariables().put("WAREH_UNIT_TYPE_FISCAL", "SW");
		if ((cpdMode.equals("CPD_UNIT") || cpdMode.equals("CPD_UNIT AND WAREHOUSE"))
				&& (!limitedAddRights || actionRights.get("GOODS_DELIVERY_NOTE_VIEW")
						.contains(Global.GLOBAL_ID))) {
			dataSetFilterPanel.getVariables().put("PRIV_RCV_UNIT", "GOODS_DELIVERY_NOTE_VIEW");
		}
		productInputPanel.setStockLimit(productInputStockLimit);
		productBxiInputPanel.setStockLimit(bxiStockLimit);
		productInputPanel.setFreezeAtWrong(productFreezeAtWrong);
		productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
		boxInputPanel.setFreezeAtWrong(boxFreezeAtWrong);
		if (!bxiUnitVisible) {
			bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
		// Marking these address fields false in masterComponents keeps them out of manual editing.
		if (addressManualEditingDisabled) {
			for (DataSetAware dsa : new DataSetAware[] { consigneeField, delivPvnField, contactField,
					delivDistField, delivAddrField }) {
				masterComponents.put(dsa, false);
			}
		}

		// This local shadows the field attrRecordSet. The input attributes only define the panel,
		// and the field receives a copy of attrDataSet below.
		RecordSet attrRecordSet = (RecordSet) input[14];
		try {
			propertyListPanel.build(attrRecordSet);
		} catch (Exception _xx_) {
		}
		// The attribute tab is removed when no attribute types are defined.
		if (attrRecordSet.recordCount() == 0) {
			detailPane.removeTabAt(detailPane.indexOfComponent(attrTab));
		}
		DataSetHelper.saveToRecordSet(attrDataSet, this.attrRecordSet, true, null);
		// Collects data-aware editors up to two levels deep: direct children plus the children of
		// nested JPanels.
		for (int i = 0; i < propertyListPanel.getComponentCount(); i++) {
			if (propertyListPanel.getComponent(i) instanceof DataSetAware) {
				dataAwareComponents.add((DataSetAware) propertyListPanel.getComponent(i));
			} else if (propertyListPanel.getComponent(i) instanceof JPanel) {
				JPanel attrPanel = (JPanel) (propertyListPanel.getComponent(i));
				for (int j = 0; j < attrPanel.getComponentCount(); j++) {
					if (attrPanel.getComponent(j) instanceof DataSetAware) {
						dataAwareComponents.add((DataSetAware) attrPanel.getComponent(j));
					}
				}
			}
		}
	}

	/**
	 * Syncs attribute edits into attrDataSet, then rebuilds the detail rows from the bxi grid when
	 * box/item mode is on. Any attribute error selects the attribute tab and aborts the save with
	 * a RuntimeException.
	 */
	protected boolean beforeSave() {
		try {
			if (propertyListPanel.isModified()) {
				attrRecordSet.clear();
				propertyListPanel.store(attrRecordSet);
				// Runs backwards because deleteRow shifts later rows. Each stored type updates or
				// deletes its row, then leaves the record set, so only new types remain
				// afterwards.
				for (int j = attrDataSet.rowCount() - 1; j >= 0; j--) {
					attrDataSet.goToRow(j);
					int index = attrRecordSet.locate(0, "ATTR_TYPE", attrDataSet.getString("ATTR_TYPE"), 0);
					if (index >= 0) {
						String attrVal = attrRecordSet.getRecord(index).getField("ATTR_VAL").getString();
						// A blank value deletes the attribute row rather than storing whitespace.
						if (attrVal.trim().length() > 0) {
							if (!attrDataSet.getString("ATTR_VAL").equals(attrVal)) {
								attrDataSet.setString("ATTR_VAL", attrVal);
							}
						} else {
							attrDataSet.deleteRow();
						}
						attrRecordSet.delete(index);
					} else {
						attrDataSet.deleteRow();
					}
				}
				// The records left over have types with no existing row. Only the non-blank ones
				// are inserted, with trimmed values.
				for (int k = 0; k < attrRecordSet.recordCount(); k++) {
					String tmp = attrRecordSet.getRecord(k).getField("ATTR_VAL").getString().trim();
					if (tmp.length() > 0) {
						attrDataSet.insertRow(false);
						attrDataSet.setString("ATTR_TYPE",
								attrRecordSet.getRecord(k).getField("ATTR_TYPE").getString());
						attrDataSet.setString("ATTR_VAL", tmp);
						attrDataSet.post();
					}
				}
			} else
				propertyListPanel.verify();
		} catch (Exception e) {
			detailPane.setSelectedComponent(attrTab);
			throw new RuntimeException(e.getMessage());
		}

		// The merge runs only when BXI is enabled and BOX_SCHD is off.
		if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))
				&& !BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"))) {
			boolean bxiMode = true;
			// Status bit 2 is checked to decide whether to read the original row's BXI_ENABLED.
			// This detects whether the note was already in bxi mode before this edit.
			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow backupRow = new DataRow(masterDataSet);
				masterDataSet.getOriginalRow(masterDataSet, backupRow);
				bxiMode = BoolStr.getBoolean(backupRow.getString("BXI_ENABLED"));
			}
			// When the note was already in bxi mode, the detail edits are reset so the merge can
			// reapply them. When it was switching into bxi mode, the old detail and uid rows are
			// discarded entirely.
			if (bxiMode)
				detailDataSet.reset();
			else {
				detailDataSet.deleteAllRows();
				uidDataSet.deleteAllRows();
			}
			HashMap<String, String> renameMap = new HashMap<String, String>();
			renameMap.put("LINE_NUM", "ROW_NUM");
			// Folds bxi delta rows back into detailDataSet, matched on product, color, spec and
			// edition. LINE_NUM is renamed to ROW_NUM.
			DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet, new String[] { "QTY" },
					new String[] { "EXPD_BOX", "BOX" }, detailDataSet, new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" },
					new String[] { "PROD_ID", "PROD_CODE" }, new String[] { "EXPD_QTY", "QTY" },
					renameMap);
		}

		return true;
	}

	@Override
	protected void afterCancel() {
		try {
			if (propertyListPanel.isModified())
				propertyListPanel.load(attrRecordSet);
		} catch (Exception _xx_) {
		}
	}

}
