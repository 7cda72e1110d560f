package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class PurchaseContractGenerateFrame extends FunctionFrame {
    private JPanel contractPanel;
    private JdbTable resultTable;
    private JCheckBox spreadedCheckBox;
    private JRadioButton sdbModeRadio;
    private JRadioButton docModeRadio;
    private JdbComboBox pucTypeCombo;
    private JdbTable sourceTable;
    private JCheckBox allocateCheckBox;
    private JCheckBox elGenerateCheckBox;
    private JdbTable destinationTable;
    private JCheckBox defaultVenderCheck;
    private JCheckBox autoAllocateCheckBox;
    private JdbTable demandTable;
    private DataSetFilterPanel demandFilterPanel;
    private JCheckBox autoActionCheck;
    private JCheckBox docTypeOptionCheck;
    private boolean autoCheckEnabled = false;

	private StorageDataSet businessTypeDataSet;
	private StorageDataSet booleanDataSet;
	private StorageDataSet docTypeDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet satDataSet;
	private RecordSet docTypeRecordSet;
	private Record companyRecord;
	private TdDataSet demandDataSet;
	private TdDataSet demandTdDataSet;
	private TdDataSet destinationTdDataSet;
	private TdDataSet resultTdDataSet;
	private StorageDataSet bxiDemandSet;
	private TdDataSet bxiView;
	private StorageDataSet demandBxiDataSet;
	private TdDataSet demandBxiSet;
	private TdDataSet allocateBoxDataSet;
	private StorageDataSet allocDataSet;
	private TdDataSet allocTdDataSet;
	private String rcvUnitCode;
	private String currencyCode;
	private boolean docBxiUnitFinFlag = false;
	private boolean docBxiUnitVendorFlag = false;
	private boolean changed = false;
	private boolean freeProductBxiEnabled = true;
	private boolean bulkProductBxiEnabled = true;
	private String filterText = "";
	private String assortedStockUnitUnbinding = null;
	private String statusMessage = "";
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
		.getEnv("OWNER_ID");
	private DemandAllocateButtonAction demandAllocateAction = new DemandAllocateButtonAction();

	/**
	 * Gathers lookup record sets and system parameters for the PUC document type and returns them
	 * as an 11-slot array; applyLoadedData depends on each slot's position, so the two must change
	 * together.
	 */
	private Object loadInitData() throws Exception {
		// Slots 6 to 8 hold spec values, captions and the default spec number, and every cross-tab
		// data set below shares them.
		Object[] dataArray = new Object[11];

		dataArray[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		dataArray[1] = BusinessTypeHelper.getByUserDocType(null, "PUC");

		dataArray[2] = SysCodeHelper.getRecordSet("DOC_TYPE");
		dataArray[3] = ColorHelper.getRecordSet();
		dataArray[4] = SpecHelper.getRecordSet();
		dataArray[5] = SysCodeHelper.getRecordSet("EDITION");

		dataArray[6] = SpecHelper.getSpecValues();
		dataArray[7] = SpecHelper.getSpecCaptions();
		dataArray[8] = SpecHelper.getDefaultSpecNumber();
		dataArray[9] = BrandHelper.getRecordSet();
		dataArray[10] = SatHelper.getRecordSet();

		Company company = (Company) new RMIProxy(
			Consumer.getDefaultConsumer().getSession()).newStub(Company.class);

		VariantHolder recordSetHolder = new VariantHolder();
		recordSetHolder.value = new TransientRecordSet();
		VariantHolder bigDecimalHolder = new VariantHolder();

		// companyRecord stays null when the lookup returns false, so callers must allow for a
		// missing company record.
		if (company.get(ownerId, recordSetHolder, bigDecimalHolder)) {
			RecordSet recordSet = (RecordSet) recordSetHolder.value;
			companyRecord = recordSet.getRecord(0);
		}

		rcvUnitCode = (new PatternedCodeTable(SysParameterHelper
			.getValue(
				"RECEIVABLE_WAREHOUSE_TYPES"
			))).get(new String[] { "PUC" },
				null);
		// A pipe-separated list such as "A|B" is stored as "A;B"; a missing or empty value falls
		// back to "WH".
		if (rcvUnitCode != null && rcvUnitCode.length() > 0)
			rcvUnitCode = rcvUnitCode.replaceAll("\\|", ";");
		else
			rcvUnitCode = "WH";

		currencyCode = (new PatternedCodeTable(SysParameterHelper
			.getValue(
				"DELIVERABLE_WAREHOUSE_TYPES"
			))).get(new String[] { "PUC" },
				null);
		// The same pipe-to-semicolon rule and "WH" fallback as rcvUnitCode, here read from
		// DELIVERABLE_WAREHOUSE_TYPES.
		if (currencyCode != null && currencyCode.length() > 0)
			currencyCode = currencyCode.replaceAll("\\|", ";");
		else
			currencyCode = "WH";
		assortedStockUnitUnbinding = SysParameterHelper
			.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
		PatternedCodeTable bxiBinding = new PatternedCodeTable(
			SysParameterHelper.getValue(
				"DOC_BXI_UNIT_BINDING"
			));
		// Reads the "F" and "V" sub-keys of the same PUC binding entry; a missing entry is passed
		// to getBoolean as null.
		docBxiUnitFinFlag = BoolStr.getBoolean(bxiBinding.get(
			new String[] { "PUC",
				"F" }, null));
		docBxiUnitVendorFlag = BoolStr.getBoolean(bxiBinding
			.get(new String[] { "PUC",
				"V" }, null));

		changed = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper
			.getValue(
				"DOC_BXI_UNIT_VISIBLE"
			))).get(new String[] { "PUC" },
				null));
		freeProductBxiEnabled = BoolStr
			.getBoolean((new PatternedCodeTable(SysParameterHelper
				.getValue(
					"FREE_PRODUCT_BXI_ENABLED"
				))).get(new String[] { "PUC" },
					null));
		bulkProductBxiEnabled = BoolStr
			.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
			.get(new String[] { "PUC" }, null));
		filterText = (new PatternedCodeTable(
			SysParameterHelper.getValue(
				"PRODUCT_BXI_DISPLAY_MODE"
			))).get(new String[] { "PUC" },
				null);

		// A missing PRODUCT_BXI_DISPLAY_MODE becomes "", so the equalsIgnoreCase checks in
		// applyLoadedData never see null.
		if (filterText == null) {
			filterText = "";
		}

		statusMessage = SysParameterHelper
			.getValue("UI_PURCHASE_CONTRACT_GENERATE");

		return dataArray;
	}

	/**
	 * Loads the lookup sets and sets up the cross-tab layouts of every grid, then applies the
	 * saved options. It expects the array from loadInitData.
	 */
	private void applyLoadedData(Object data) {
		Object[] dataArray = (Object[]) data;

		DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) dataArray[0]);
		DataSetHelper.loadFromRecordSet(businessTypeDataSet,
			(RecordSet) dataArray[1]);
		DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) dataArray[2]);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) dataArray[3]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) dataArray[4]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) dataArray[5]);
		// Slot 10 is loaded here; slot 9 is not loaded into any data set in this method.
		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) dataArray[10]);

		// The raw DOC_TYPE record set is kept as well as its loaded copy in docTypeDataSet.
		docTypeRecordSet = (RecordSet) dataArray[2];

		// Spec key of source table
		sourceTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		sourceTable.setHeaderFixedLineCount(SpecHelper
			.getSpecHeaderFixedLineCount());
		sourceTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		sourceTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Key specs give each key column and the columns that travel with it after "="; SPEC_NUM
		// is the expanded key spread across columns, grouped by SPEC_GRP_ID.
		demandDataSet
			.setKeyColumns(new String[] {
				"DMD_DOC_TYPE:#*=DMD_DOC_TYPE_DESC",
				"DMD_DOC_NUM",
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;REQD_DATE",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"*=DMD_UNIT_NUM;DMD_UNIT_ID;DMD_UNIT_NAME;DMD_WAREH_NUM;DMD_WAREH_ID;DMD_WAREH_NAME",
			});

		demandDataSet
			.setValueColumns(new String[] { "DMD_QTY=#S", });

		demandDataSet
			.setEnabledValueColumns(new String[] { "DMD_QTY", });

		demandDataSet
				.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

		demandDataSet
				.setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

		demandDataSet.setExpandedKeyName("SPEC_NUM");

		demandDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

		// These BLK_SPEC columns are only ever shown here, never hidden, so their default
		// visibility applies when the flag is off.
		if (bulkProductBxiEnabled) {
			bxiDemandSet.getColumn("BLK_SPEC_NUM").setVisible(1);
			bxiDemandSet.getColumn("BLK_SPEC_NAME").setVisible(1);
			demandBxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
			demandBxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
			allocDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
			allocDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
		}
		// Display modes "N" and "B" are the only ones that show the SAT_NAME column; any other
		// value, including the empty default, leaves it as it is.
		if (filterText.equalsIgnoreCase("N") || filterText.equalsIgnoreCase("B")) {
			bxiDemandSet.getColumn("SAT_NAME").setVisible(1);
			demandBxiDataSet.getColumn("SAT_NAME").setVisible(1);
			allocDataSet.getColumn("SAT_NAME").setVisible(1);
		}
		// Quantities are shown without the "#" flag only when free-product units are disabled and
		// the display mode is "N"; any other mode keeps "#S".
		boolean isQuantity = (!freeProductBxiEnabled && filterText
				.equalsIgnoreCase("N")) ? false : true;
		bxiView.setKeyColumns(new String[] {
			"DMD_DOC_TYPE:#*=DMD_DOC_TYPE_DESC",
			"DMD_DOC_NUM",
			"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;REQD_DATE;BXI_UNIT_CODE;BXI_UNIT_NAME",
			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
			"EDITION:#*=EDITION_DESC",
			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
			"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
			"*=DMD_BOX;DMD_UNIT_NUM;DMD_UNIT_ID;DMD_UNIT_NAME;DMD_WAREH_NUM;DMD_WAREH_ID;DMD_WAREH_NAME",
		});

		bxiView
			.setValueColumns(new String[] { "QTY=" + (isQuantity ? "#" : "") + "S", });

		bxiView
			.setEnabledValueColumns(new String[] { "QTY", });

		bxiView.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

		bxiView.setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

		bxiView.setExpandedKeyName("SPEC_NUM");

		bxiView.setDefaultExpandedKeyValue((Variant) dataArray[8]);

		// Spec key of demand table
		demandTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		demandTable.setHeaderFixedLineCount(SpecHelper
			.getSpecHeaderFixedLineCount());
		demandTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		demandTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		demandTdDataSet
			.setKeyColumns(new String[] {
				"VENDER_NUM:#*=VENDER_ID;VENDER_NAME",
				"DMD_DOC_TYPE:#*=DMD_DOC_TYPE_DESC",
				"DMD_DOC_NUM",
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;REQD_DATE",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"*=ASG_QTY",
			});

		demandTdDataSet
			.setValueColumns(new String[] { "DMD_QTY=#S", });

		demandTdDataSet
			.setEnabledValueColumns(new String[] { "DMD_QTY", });

		demandTdDataSet.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

		demandTdDataSet.setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

		demandTdDataSet.setExpandedKeyName("SPEC_NUM");

		demandTdDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

		demandBxiSet
			.setKeyColumns(new String[] {
				"VENDER_NUM:#*=VENDER_ID;VENDER_NAME",
				"DMD_DOC_TYPE:#*=DMD_DOC_TYPE_DESC",
				"DMD_DOC_NUM",
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;SPEC_ID;REQD_DATE;BXI_UNIT_CODE;BXI_UNIT_NAME",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"*=DMD_BOX;UAL_BOX;ASG_QTY",
			});

		demandBxiSet
			.setValueColumns(new String[] { "QTY=" + (isQuantity ? "#" : "") + "S",
			});

		demandBxiSet
			.setEnabledValueColumns(new String[] { "QTY", });

		demandBxiSet.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

		demandBxiSet.setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

		demandBxiSet.setExpandedKeyName("SPEC_NUM");

		demandBxiSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

		destinationTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		destinationTable.setHeaderFixedLineCount(SpecHelper
			.getSpecHeaderFixedLineCount());
		destinationTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		destinationTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		destinationTdDataSet
			.setKeyColumns(new String[] {
				"VENDER_NUM=VENDER_ID;VENDER_NAME",
				"DMD_DOC_TYPE=DMD_DOC_TYPE_DESC",
				"DMD_DOC_NUM",
				"PROD_CLS_CODE:=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;REQD_DATE",
				"COLOR_CODE:#=COLOR_ID;COLOR_NAME",
				"EDITION=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
			});

		destinationTdDataSet
			.setValueColumns(new String[] { "QTY=#S", });

		destinationTdDataSet
			.setEnabledValueColumns(new String[] { "QTY", });

		destinationTdDataSet.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

		destinationTdDataSet
			.setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

		destinationTdDataSet.setExpandedKeyName("SPEC_NUM");

		destinationTdDataSet
			.setDefaultExpandedKeyValue((Variant) dataArray[8]);

		allocateBoxDataSet
			.setKeyColumns(new String[] {
				"VENDER_NUM:*=VENDER_ID;VENDER_NAME",
				"DMD_DOC_TYPE=DMD_DOC_TYPE_DESC",
				"DMD_DOC_NUM",
				"PROD_CLS_CODE:=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;SPEC_ID;REQD_DATE;BXI_UNIT_CODE;BXI_UNIT_NAME",
				"COLOR_CODE:#=COLOR_ID;COLOR_NAME",
				"EDITION:#=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"*=BOX",
			});

		allocateBoxDataSet.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

		allocateBoxDataSet
			.setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

		allocateBoxDataSet.setExpandedKeyName("SPEC_NUM");

		allocateBoxDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

		// Spec key of result table

		resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		resultTable.setHeaderFixedLineCount(SpecHelper
			.getSpecHeaderFixedLineCount());
		resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		resultTdDataSet
			.setKeyColumns(new String[] {
				"VENDER_NUM:#*=VENDER_ID;VENDER_NAME",
				"DMD_DOC_TYPE:#*=DMD_DOC_TYPE_DESC",
				"DMD_DOC_NUM",
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;REQD_DATE",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
			});

		resultTdDataSet
			.setValueColumns(new String[] { "QTY=#S", });

		resultTdDataSet
			.setEnabledValueColumns(new String[] { "QTY", });

		resultTdDataSet.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

		resultTdDataSet
			.setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

		resultTdDataSet.setExpandedKeyName("SPEC_NUM");

		resultTdDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

		allocTdDataSet
			.setKeyColumns(new String[] {
				"VENDER_NUM:#*=VENDER_ID;VENDER_NAME",
				"DMD_DOC_TYPE:#*=DMD_DOC_TYPE_DESC",
				"DMD_DOC_NUM",
				"SUP_DOC_TYPE",
				"SUP_DOC_NUM",
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;SPEC_ID;REQD_DATE;BXI_UNIT_CODE;BXI_UNIT_NAME",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"*=BOX;VDE_WAREH_NUM;VDE_WAREH_ID;VDE_WAREH_NAME;VDR_WAREH_NUM;VDR_WAREH_ID;VDR_WAREH_NAME",
			});

		allocTdDataSet
			.setValueColumns(new String[] { "QTY=" + (isQuantity ? "#" : "") + "S",
			});

		allocTdDataSet
			.setEnabledValueColumns(new String[] { "QTY", });

		allocTdDataSet.setExpandedKeyValues((java.util.ArrayList) dataArray[6]);

		allocTdDataSet.setExpandedKeyCaptions((java.util.HashMap) dataArray[7]);

		allocTdDataSet.setExpandedKeyName("SPEC_NUM");

		allocTdDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

		// The first business type is selected only when at least one exists, so the combo stays
		// empty for an empty lookup.
		if (!(businessTypeDataSet == null || businessTypeDataSet.rowCount() <= 0))
			pucTypeCombo.setSelectedIndex(0);

		demandFilterPanel.setVisible(false);

		 // When DOC_BXI_UNIT_VISIBLE is false the unit code and name columns are hidden in the
		 // three box-unit views.
		 if (!changed) {
		 bxiView.getColumn("BXI_UNIT_CODE").setVisible(0);
		 bxiView.getColumn("BXI_UNIT_NAME").setVisible(0);
		 demandBxiSet.getColumn("BXI_UNIT_CODE").setVisible(0);
		 demandBxiSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		 allocTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
		 allocTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		 }

		boolean isSDB = false;

		// Apply the saved options, given as KEY=VALUE pairs separated by ';'.
		if (statusMessage != null
			&& statusMessage.trim().length() > 0) {
			// Each KEY=VALUE item is applied in order, so GEN_MODE must come before AUTO_CHK for
			// the SDB exception in the AUTO_CHK rule to apply; a later GEN_MODE item has no effect
			// on an earlier AUTO_CHK.
			String[] messages = statusMessage.split(";");
			for (String item : messages) {
				// Only the first two parts are read, so "A=B=C" is treated as key A with value B.
				String[] aparr = item.split("=");
				// Items with no '=' or with a blank value are skipped, so a stray ";;" or "KEY="
				// leaves that option at its current state.
				if (aparr.length < 2 || aparr[1].trim().length() == 0)
					continue;
				if (aparr[0].equals("GEN_MODE")) {
					if (aparr[1].equals("SDB")) {
						isSDB = true;
						// doClick is used instead of setSelected so the button's listeners run as
						// if the user had clicked it.
						if (!sdbModeRadio.isSelected())
							sdbModeRadio.doClick();
					} else if (aparr[1].equals("DOC")) {
						if (!docModeRadio.isSelected())
							docModeRadio.doClick();
					}
				} else if (aparr[0].equals("AUTO_CHK")) {
					autoCheckEnabled = BoolStr.getBoolean(aparr[1]);
					// Clicks only when the box differs from the saved value, but in SDB mode a
					// saved false never clears a ticked box; only a saved true is forced on.
					if (autoCheckEnabled && !autoActionCheck.isSelected() ||
						!isSDB && !autoCheckEnabled && autoActionCheck.isSelected())
						autoActionCheck.doClick();
				} else if (aparr[0].equals("FIN_PU")) {
					if (BoolStr.getBoolean(aparr[1]) && !docTypeOptionCheck.isSelected()
						|| !BoolStr.getBoolean(aparr[1])
						&& docTypeOptionCheck.isSelected())
						docTypeOptionCheck.doClick();
				} else if (aparr[0].equals("EL_GND")) {
					if (BoolStr.getBoolean(aparr[1]) && !elGenerateCheckBox.isSelected()
						|| !BoolStr.getBoolean(aparr[1])
						&& elGenerateCheckBox.isSelected())
						elGenerateCheckBox.doClick();
				} else if (aparr[0].equals("DFLT_VDR")) {
					if (BoolStr.getBoolean(aparr[1]) && !defaultVenderCheck.isSelected()
						|| !BoolStr.getBoolean(aparr[1])
						&& defaultVenderCheck.isSelected())
						defaultVenderCheck.doClick();
				} else if (aparr[0].equals("SPREADED")) {
					// SPREADED can only switch these three boxes on; a false value never clears
					// them, unlike the other flags.
					if (!spreadedCheckBox.isSelected() && BoolStr.getBoolean(aparr[1]))
						spreadedCheckBox.doClick();
					if (!allocateCheckBox.isSelected() &&
						BoolStr.getBoolean(aparr[1]))
						allocateCheckBox.doClick();
					if (!autoAllocateCheckBox.isSelected() &&
						BoolStr.getBoolean(aparr[1]))
						autoAllocateCheckBox.doClick();
				}
			}
		} else if (!isSDB) {
			if (!docModeRadio.isSelected())
				docModeRadio.setSelected(true);
		}
	}

	private void initDataSet(DataSet set) {}
}
