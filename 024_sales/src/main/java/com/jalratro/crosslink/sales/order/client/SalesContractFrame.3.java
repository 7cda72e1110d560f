package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.intf.SysCode;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * A master-detail frame for sales contract.
 */
public class SalesContractFrame extends MasterDetailFrame {
	private JdbTextField docNumberField;
	private JdbTextField secondaryTextField;
	private StorageDataSet clsDataSet;
	private TdDataSet bxiDataSet;
	private int defaultDaysInDocFilter = -1;
	private String dataCollectorDevice = null;
	private String dataCollectorFormatFile = null;
	private String boxCodeMatchingRule = null;
	private Pattern boxCodePattern = null;
	private boolean boxNegativeAllowed = false;
	private boolean menuEnabled;
	private String delivWarehTypes;
	private String rcvWarehTypes;
	private boolean productFreezeAtWrong;
	private boolean bxiFreezeAtWrong;
	private boolean bindVendeeOnSat = false;
	private boolean bindVendeeOnFree = false;
	private boolean bxiUnitVisible = false;
	private boolean freeProductBxiEnabled = true;
	private boolean bulkProductBxiEnabled = true;
	private String bxiDisplayMode = "";
	private String currentKey = null;
	private boolean taxEnabled = false;
	private boolean priceLocked = false;
	private String docClass;
	private String productInputStockLimit;
	private String bxiStockLimit;
	private String attrList = "";
	private boolean addressManualEditingDisabled = false;
	private PatternedCodeTable patternedCodeTable = null;
	private boolean attr1Enabled = false;
	private boolean attr2Enabled = false;
	private boolean caInfoReversedView = false;
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	private String salesContractTransferDisabled = "";
	private String partyScope = "";
	private Record companyRecord = null;
	private String highlightFields;
	private String cachedSrcDocNum = null;
	private boolean ignoreMissingPrice = false;
	private String caType = null;
	private String tranUnitType = null;
	private BigDecimal defaultTaxRate;

	/**
	 * Loads lookup data and system parameters for the frame and returns a 28-slot array of code
	 * tables. Slots 22 to 27 stay null unless PSC_ATTRIBUTES names the matching attribute code, so
	 * readers of the array must allow for null there.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = SalesContract.class;
		this.keyColumns = new String[] { "UNIT_ID", "SLC_NUM" };
		detailKeyColumns.put(this.detailDataSet, new String[] { "PROD_CODE" });
		detailKeyColumns.put(this.bxiDataSet, new String[] { "PROD_CLS_CODE",
				"COLOR_ID", "EDITION", "EGN_STR" });
		detailKeyColumns.put(this.clsDataSet,
				new String[] { "PROD_CLS_CODE" });

		Company company = (Company) new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(Company.class);

		VariantHolder holder = new VariantHolder();
		VariantHolder errors = new VariantHolder();

		holder.value = new TransientRecordSet();

		// If the company lookup fails, companyRecord stays null and the frame goes on without it;
		// the errors holder is not checked here.
		boolean flag = company.get(ownerId, holder, errors);

		if (flag) {
			companyRecord = ((RecordSet) holder.value).getRecord(0);
		}

		// A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER is swallowed, leaving the default of
		// -1 in place.
		try {
			String daysInDocFilterValue = SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER");

			this.defaultDaysInDocFilter = new Integer(daysInDocFilterValue);
		} catch (Exception e) {
			// Do nothing.
		}

		// The array size is fixed at 28 because the highest slot written below is 27; adding a
		// slot means growing this array.
		Object[] componentData = new Object[28];

		componentData[0] = SysCodeHelper
				.getRecordSet("BOOLEAN");
		componentData[1] = SysCodeHelper
				.getRecordSet("PSC_PROG");
		componentData[2] = SysCodeHelper
				.getRecordSet("RQD_CTRL");
		componentData[3] = BusinessTypeHelper.getByUserDocType(
			null, "SLC");
		componentData[4] = ColorHelper.getRecordSet();
		componentData[5] = SpecHelper.getRecordSet();
		componentData[6] = SysCodeHelper
				.getRecordSet("DR_ROLE");
		componentData[7] = SysCodeHelper
				.getRecordSet("PS_STL_MTHD");
		componentData[8] = SysCodeHelper
				.getRecordSet("DELIV_MTHD");
		componentData[9] = SysCodeHelper
				.getRecordSet("DOC_TYPE");
		componentData[10] = SysCodeHelper
				.getRecordSet("PS_ROLE");
		componentData[11] = SysCodeHelper
				.getRecordSet("PRC_SITE");
		componentData[12] = SysCodeHelper
				.getRecordSet("PS_MFZ_SITE");
		componentData[13] = SpecHelper.getSpecValues();
		componentData[14] = SpecHelper.getSpecCaptions();
		componentData[15] = SpecHelper.getDefaultSpecNumber();
		componentData[16] = SysCodeHelper
				.getRecordSet("EDITION");
		componentData[17] = SysCodeHelper
				.getRecordSet("BRDG_MODE");
		componentData[18] = ProductCategoryHelper.getRecordSet();
		componentData[19] = SysCodeHelper
				.getRecordSet("ORD_TYPE");
		componentData[20] = SysCodeHelper
				.getRecordSet("PU_CTRL");
		componentData[21] = SatHelper.getRecordSet();

		attrList = SysParameterHelper.getValue("PSC_ATTRIBUTES");

		// Attribute tables are fetched only when PSC_ATTRIBUTES is non-empty; otherwise slots 22
		// to 27 remain null.
		if (attrList != null && attrList.length() > 0) {
			RecordSet recordSet = null;

			SysCode sysCode = (SysCode) new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(SysCode.class);
			VariantHolder vh = new VariantHolder();
			vh.value = new TransientRecordSet();

			HashMap<String, Object> session = new HashMap<String, Object>();
			ConditionTree condition = new ConditionTree();
			// The two leaves are joined under OR, so the list returns the code-type rows for both
			// PUC_ATTR_1 and PUC_ATTR_2 in one call.
			condition.setRoot(new ConditionJointNode("OR"));

			ConditionLeafNode leaf = new ConditionLeafNode("CODE_TYPE",
					22, "=");

			leaf.setString("PUC_ATTR_1");
			condition.addChildLast(condition.getRoot(), leaf);

			leaf = new ConditionLeafNode("CODE_TYPE", 22, "=");

			leaf.setString("PUC_ATTR_2");
			condition.addChildLast(condition.getRoot(), leaf);

			session.put("filter", condition);

			// A failed lookup throws with the server's error text and aborts the whole frame
			// preparation, unlike the company lookup above.
			if (sysCode.list(session, vh, errors)) {
				recordSet = (RecordSet) vh.value;
			} else {
				throw new RuntimeException((String) errors.value);
			}

			// Entries are separated by semicolons, for example "PUC_ATTR_1;SLC_ATTR_2".
			// Unrecognised codes are ignored.
			for (String code : attrList.split(";")) {
				if (code.equals("PUC_ATTR_1")) {
					// Only the first matching row decides the flag. If no row matches, the flag
					// stays false and the global table is used.
					for (int f = 0; f < recordSet.recordCount(); f++) {
						if (recordSet.getRecord(f).getField("CODE_TYPE")
								.getString().equals("PUC_ATTR_1")) {
							attr1Enabled = BoolStr.getBoolean(recordSet
									.getRecord(f).getField("UNIT_IDP")
									.getString());
							break;
						}
					}

					// When UNIT_IDP is true the table goes into slot 26 under Global.UNKNOWN_ID;
					// otherwise it goes into slot 22 under Global.GLOBAL_ID. So only one of the
					// two slots is filled for each attribute.
					if (attr1Enabled) {
						componentData[26] = SysCodeHelper
								.getRecordSet(Global.UNKNOWN_ID, code);
					} else {
						componentData[22] = SysCodeHelper
								.getRecordSet(Global.GLOBAL_ID, code);
					}
				} else if (code.equals("PUC_ATTR_2")) {
					for (int f = 0; f < recordSet.recordCount(); f++) {
						if (recordSet.getRecord(f).getField("CODE_TYPE")
								.getString().equals("PUC_ATTR_2")) {
							attr2Enabled = BoolStr.getBoolean(recordSet
									.getRecord(f).getField("UNIT_IDP")
									.getString());
							break;
						}
					}

					// The same split applies as for PUC_ATTR_1: slot 27 is used when UNIT_IDP is
					// true, and slot 23 otherwise.
					if (attr2Enabled) {
						componentData[27] = SysCodeHelper
								.getRecordSet(Global.UNKNOWN_ID, code);
					} else {
						componentData[23] = SysCodeHelper
								.getRecordSet(Global.GLOBAL_ID, code);
					}
				} else if (code.equals("SLC_ATTR_1")) {
					// Sales contract attributes are always read under the owner id, not the global
					// or unknown id.
					componentData[24] = SysCodeHelper
							.getRecordSet(ownerId, code);
				} else if (code.equals("SLC_ATTR_2")) {
					componentData[25] = SysCodeHelper
							.getRecordSet(ownerId, code);
				}
			}
		}

		String docType = "SLC";

		// Data collector settings are keyed by DOC_DTL rather than by the document type, unlike
		// the per-document lookups that follow.
		this.dataCollectorDevice = new PatternedCodeTable(
			SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(
			new String[] { "DOC_DTL" }, null);

		this.dataCollectorFormatFile = new PatternedCodeTable(
			SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(
			new String[] { "DOC_DTL" }, null);
		this.boxNegativeAllowed = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(
			new String[] { docType }, null));
		this.boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
		// Pattern.compile throws if BOX_CODE_MATCHING_RULE is null or is not a valid regex, which
		// aborts preparation.
		this.boxCodePattern = Pattern.compile(this.boxCodeMatchingRule);
		this.highlightFields = SysParameterHelper.getValue("PSC_MANDATORY_FIELDS");
		this.partyScope = SysParameterHelper.getValue("SALES_DATA_PRIVILEGE_FIELD");
		this.cachedSrcDocNum = SysParameterHelper.getValue("PSC_RETAIL_PRICE_SOURCE");
		this.ignoreMissingPrice = BoolStr.getBoolean(SysParameterHelper.getValue("SALES_PRICE_ABSENTABLE"));
		this.caType = SysParameterHelper.getValue("PS_CA_TYPE");
		this.tranUnitType = SysParameterHelper.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");

		// An absent or unparsable DEFAULT_TAX_RATE falls back to zero instead of failing.
		try {
			this.defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
		} catch (Exception e) {
			this.defaultTaxRate = BigDecimal.ZERO;
		}

		this.delivWarehTypes = new PatternedCodeTable(SysParameterHelper
			.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] { docType }, null);

		// The parameter uses "|" as its separator and is converted to ";" here, for example
		// "WH|SH" becomes "WH;SH". An empty or missing value defaults to "WH".
		if (this.delivWarehTypes != null && this.delivWarehTypes.length() > 0) {
			this.delivWarehTypes = this.delivWarehTypes.replaceAll("\\|", ";");
		} else {
			this.delivWarehTypes = "WH";
		}

		this.rcvWarehTypes = new PatternedCodeTable(SysParameterHelper
			.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] { docType }, null);

		// The same conversion and the same "WH" default apply to receivable warehouse types.
		if (this.rcvWarehTypes != null && this.rcvWarehTypes.length() > 0) {
			this.rcvWarehTypes = this.rcvWarehTypes.replaceAll("\\|", ";");
		} else {
			this.rcvWarehTypes = "WH";
		}

		this.productFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(
			new String[] { docType }, null));
		this.bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
			.get(new String[] { docType }, null));
		this.menuEnabled = BoolStr.getBoolean(SysParameterHelper
			.getValue("SALES_CONTRACT_PURCHASE_CONTROL"));

		// The binding table is keyed by document type plus a second key. "F" sets bindVendeeOnSat
		// and "V" sets bindVendeeOnFree.
		PatternedCodeTable bxiBindingTable = new PatternedCodeTable(
			SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));

		this.bindVendeeOnSat = BoolStr.getBoolean(bxiBindingTable.get(
			new String[] { docType, "F" },
			null));
		this.bindVendeeOnFree = BoolStr.getBoolean(bxiBindingTable.get(
			new String[] { docType, "V" },
			null));
		this.bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { docType }, null));
		this.freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(
			new String[] { docType }, null));
		this.taxEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
		this.priceLocked = BoolStr.getBoolean(SysParameterHelper
			.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));
		// This sets whether the document number field is editable for SLC documents. It relies on
		// docNumberField already being assigned when this runs.
		this.masterComponents.put(this.docNumberField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
			.get(new String[] { docType }, null)));
		this.docClass = DocProductClassColumnsExtender.getFormula(docType);
		this.bulkProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(
			new String[] { docType }, null));
		this.bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"))
			.get(new String[] { docType }, null);

		// A null display mode is normalised to an empty string, so later comparisons need no null
		// check.
		if (this.bxiDisplayMode == null) {
			this.bxiDisplayMode = "";
		}

		this.currentKey = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
		this.productInputStockLimit = new PatternedCodeTable(SysParameterHelper
			.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] { docType }, null);
		this.bxiStockLimit = new PatternedCodeTable(SysParameterHelper
			.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] { docType }, null);
		this.caInfoReversedView = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
			.getValue("CA_INFO_REVERSED_VIEW")).get(new String[] { docType }, null));
		this.salesContractTransferDisabled = SysParameterHelper
			.getValue("SALES_CONTRACT_TRANSFER_DISABLED");
		this.addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] { docType },
			null));
		// Only the table is kept here, not a resolved value, so lookups against it can use other
		// keys later.
		this.patternedCodeTable = new PatternedCodeTable(
			SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED"));

		return componentData;
	}
}
