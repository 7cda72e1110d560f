package com.jalratro.crosslink.sales.regulation.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.regulation.intf.RegulationOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.regex.Pattern;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegulationOrderFrame extends MasterDetailFrame {
	
	private ProductInputPanel productInputPanel;
	private JdbTable bxiTable;
	private TableScrollPane tableScrollPane;

	private JLabel lineCountValue;
	private JLabel statusLabel;
	private JdbTextField docNumberField;
	private JPanel panel;

	private ProductBxiInputPanel productBxiInputPanel;

	private String dataCollectorDevice = null;
	private String dataCollectorFormatFile = null;
	private String boxCodeMatchingRule = null;
	private Pattern boxCodePattern = null;
	private boolean allowNegativeBox = false;
	private boolean cancelled;
	private boolean bxiFreezeAtWrong;
	private boolean checking = false;
	private boolean freeBxiOwnerBind = false;
	private boolean bxiUnitVisible = false;
	private boolean autoCalc = true;
	private boolean bulkBxiAllowed = true;
	private String orderType = "";
	
	private String assortedStockUnitUnbinding = null;
	
	private boolean changed = false;
	private boolean allowMissingPrice = false;
	private BigDecimal defaultTaxRate;
	private String docProductClassFormula;
	private String portCode;
	private String bxiStockLimit;
	private boolean docTaxRateEditableByUnitPrice = false;
	
	private int dateRangeDays = -1;

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private RgoTypeControl rgoTypeControl = new RgoTypeControl();
	
	private Record companyRecord = null;
	private Record productRecord = null;
	private Record currentBxiRecord = null;
	
	private TdDataSet bxiSelectionDataSet;
	private TdDataSet bxiDataSet;
		
	private String deliverableWarehouseTypes;
	
	private String ownerText;
	
	private RedoAction redoAction = new RedoAction();

	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();
	
	private PatternedCodeTable codeTable = null;
	private String codeText = null;

	/**
	 * Every new master row is stamped with the logged-in owner unit from the consumer environment.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", ownerId);
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
					.getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
					.getEnv("OWNER_NAME"));
			// The default transfer warehouse is filled only when the owner company was loaded and
			// has a default warehouse id.
			if (companyRecord != null
					&& !companyRecord.getField("DFLT_TRAN_WAREH_ID")
							.isNull()) {
				dataSet
						.setString("TRAN_WAREH_NUM", companyRecord.getField(
								"DFLT_TRAN_WAREH_NUM").getString());
			}
		}
	}

	public RegulationOrderFrame() {
		setBounds(0, 0, 720, 660);
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		detailTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int row, String columnName) {
				// Price, discount and final-price columns lock when the order type fixes unit
				// prices.
				boolean fixedUnitPrice = rgoTypeControl.fixedUnitPrice;
				if (columnName.equals("PU_UNIT_PRICE")
						|| columnName.equals("PU_DISC_RATE")
						|| columnName.equals("PU_FNL_PRICE")
						|| columnName.equals("SL_UNIT_PRICE")
						|| columnName.equals("SL_DISC_RATE")
						|| columnName.equals("SL_FNL_PRICE")) {
					return !fixedUnitPrice;
				} else if (columnName.equals("PU_TAX_RATE")
						|| columnName.equals("SL_TAX_RATE")) {
					// Tax rates lock only when prices are fixed and the tax rate is tied to the
					// unit price; otherwise they stay editable.
					if (fixedUnitPrice && docTaxRateEditableByUnitPrice)
						return false;
					return true;
				} else if (columnName.equals("PU_TAX")
						|| columnName.equals("SL_TAX")) {
					// Tax amounts additionally need DOC_TAX_DIRECTLY_EDITABLE, held in the field
					// named changed.
					return !(fixedUnitPrice && docTaxRateEditableByUnitPrice)
							&& changed;
				} else
					return true;
			}
		});
		// Same rules as the detail table, except that BXI rows have no directly editable tax
		// amount columns.
		bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int row, String columnName) {
				boolean fixedUnitPrice = rgoTypeControl.fixedUnitPrice;
				if (columnName.equals("PU_UNIT_PRICE")
						|| columnName.equals("PU_DISC_RATE")
						|| columnName.equals("PU_FNL_PRICE")
						|| columnName.equals("SL_UNIT_PRICE")
						|| columnName.equals("SL_DISC_RATE")
						|| columnName.equals("SL_FNL_PRICE")) {
					return !fixedUnitPrice;
				} else if (columnName.equals("PU_TAX_RATE")
						|| columnName.equals("SL_TAX_RATE")) {
					if (fixedUnitPrice && docTaxRateEditableByUnitPrice)
						return false;
					return true;
				} else
					return true;
			}
		});
		masterDataSet.addEditListener(new MasterDataSetEditListener());		
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet,
				null, null);
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet recordSet) {				
				if(!detailTable.isEditable())
					return;
				// Posting first commits any pending edit, so locate searches committed rows and
				// the new input does not merge into a half-edited row.
				detailDataSet.post();			
				DataRow dataRow = new DataRow(detailDataSet, "PROD_CODE");
				boolean accumulative = productInputPanel.isAccumulative();
				boolean overwrite = productInputPanel.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); i++) {		
					productRecord = recordSet.getRecord(i);
					String productCode = productRecord.getField("PROD_CODE")
							.getString();
					BigDecimal quantity = productRecord.getField("QTY")
							.getNumber();
					boolean existed = false;
					dataRow.setString("PROD_CODE", productCode);
					// The flag 32 is passed as the locate option; a match means this product code
					// already has a row, and it is updated in place rather than duplicated.
					if (detailDataSet.locate(dataRow, 32)) {						
						// With neither accumulative nor overwrite mode set, a repeated product
						// code aborts the whole input with an "already exists" message; rows
						// already handled earlier in the loop stay posted.
						if (!accumulative && !overwrite) {
							throw new DataSetException(MessageFormat
									.format(DataModel.getDefault()
											.getSentence(
													"MSG_OBJECT_HAS_EXISTED"),
											DataModel.getDefault().getCaption(
													"PRODUCT.PROD_CODE"),
											productCode));
						}
						existed = true;
						detailDataSet.editRow();						
						detailDataSet
								.setBigDecimal(
										"QTY",
										accumulative ? detailDataSet.getBigDecimal(
												"QTY").add(quantity) : quantity);
						detailDataSet.post();																			
						// Cleared after an update so later code does not treat this record as a
						// pending insert; it is reloaded before an insert.
						productRecord = null;
						detailDataSet.goToRow(detailDataSet.getRow());
					}
					if (!existed) {
						
						// Prices are copied only when the current row of bxiSelectionDataSet has
						// the same PROD_CLS_ID as the incoming product, so a product of another
						// class never inherits them.
						BigDecimal[] prices = null;
						if (detailTable.getDataSet() == bxiSelectionDataSet) {
							
							if (bxiSelectionDataSet.getBigDecimal("PROD_CLS_ID").equals(productRecord.getField("PROD_CLS_ID").getNumber())) {
							prices = new BigDecimal[] {
									bxiSelectionDataSet.getBigDecimal("PU_UNIT_PRICE"), 
									bxiSelectionDataSet.getBigDecimal("PU_DISC_RATE"),
									bxiSelectionDataSet.getBigDecimal("PU_FNL_PRICE"),
									bxiSelectionDataSet.getBigDecimal("PU_TAX_RATE"),
									bxiSelectionDataSet.getBigDecimal("PU_MK_UNIT_PRICE"),
									bxiSelectionDataSet.getBigDecimal("SL_UNIT_PRICE"),
									bxiSelectionDataSet.getBigDecimal("SL_DISC_RATE"),
									bxiSelectionDataSet.getBigDecimal("SL_FNL_PRICE"),
									bxiSelectionDataSet.getBigDecimal("SL_TAX_RATE"),
									bxiSelectionDataSet.getBigDecimal("SL_MK_UNIT_PRICE"),
									bxiSelectionDataSet.getBigDecimal("SL_RTNA_RATE")
							};
							}
						}
						
						// productRecord is set again after insertRow because the insert may
						// trigger listeners that read or clear it while filling in default
						// columns.
						detailDataSet.insertRow(false);
						productRecord = recordSet.getRecord(i);
						detailDataSet.setString("PROD_CODE", productCode);
						if (prices != null) {
							detailDataSet.setBigDecimal("PU_UNIT_PRICE", prices[0]);
							detailDataSet.setBigDecimal("PU_DISC_RATE", prices[1]);
							detailDataSet.setBigDecimal("PU_FNL_PRICE", prices[2]);
							detailDataSet.setBigDecimal("PU_TAX_RATE", prices[3]);
							detailDataSet.setBigDecimal("PU_MK_UNIT_PRICE", prices[4]);
							detailDataSet.setBigDecimal("SL_UNIT_PRICE", prices[5]);
							detailDataSet.setBigDecimal("SL_DISC_RATE", prices[6]);
							detailDataSet.setBigDecimal("SL_FNL_PRICE", prices[7]);
							detailDataSet.setBigDecimal("SL_TAX_RATE", prices[8]);
							detailDataSet.setBigDecimal("SL_MK_UNIT_PRICE", prices[9]);
							detailDataSet.setBigDecimal("SL_RTNA_RATE", prices[10]);
						} else if (detailTable.getDataSet() == bxiSelectionDataSet) {
							try {
								setPriceColumns(detailDataSet);
							} catch (Exception e) {
								throw new DataSetException(e.getMessage());
							}
						}
						detailDataSet.setBigDecimal("QTY", quantity);
						detailDataSet.post();
						
					}															
				}
			}
		};
		
		productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
				bxiDataSet, null, null, null, null, null);
		productBxiInputPanel.listener = new ProductBxiInputListener() {
			public void input(RecordSet recordSet) {
				if(!bxiTable.isEditable())
					return;
			    bxiDataSet.post();
				DataRow dataRow = new DataRow(bxiDataSet, new String[] {
						"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
				boolean accumulative = productBxiInputPanel.isAccumulative();
				boolean overwrite = productBxiInputPanel.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); i++) {
					currentBxiRecord = recordSet.getRecord(i);
					String prodClsCode = currentBxiRecord.getField(
							"PROD_CLS_CODE").getString();
					BigDecimal colorId = currentBxiRecord.getField("COLOR_ID")
							.getNumber();
					String colorCode = currentBxiRecord
							.getField("COLOR_CODE").getString();
					String edition = currentBxiRecord.getField("EDITION")
							.getString();
					String egnStr = currentBxiRecord.getField("EGN_STR")
							.getString();
					String satNum = currentBxiRecord
							.getField("SAT_NUM").getString();
					String blkSpecNum = currentBxiRecord.getField(
							"BLK_SPEC_NUM").getString();
					BigDecimal box = currentBxiRecord.getField("BOX")
							.getNumber();
					boolean existed = false;
					dataRow.setString("PROD_CLS_CODE", prodClsCode);
					dataRow.setBigDecimal("COLOR_ID", colorId);
					dataRow.setString("EDITION", edition);
					dataRow.setString("EGN_STR", egnStr);
					// A BXI row is identified by class code, color, edition and eigen string
					// together, the same four columns registered as its detail key in prepareData.
					if (bxiDataSet.locate(dataRow, 32)) {
						if (!accumulative && !overwrite) {
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_OBJECT_HAS_EXISTED"),
									DataModel.getDefault().getCaption("BXI"),
									prodClsCode + colorCode + edition + egnStr));
						}
						existed = true;
						bxiDataSet.editRow();
						bxiDataSet.setBigDecimal("BOX", accumulative ? bxiDataSet
								.getBigDecimal("BOX").add(box) : box);						
						bxiDataSet.post();
						bxiDataSet.goToRow(bxiDataSet.getRow());		
					}
					if (!existed) {
						bxiDataSet.insertRow(false);
						currentBxiRecord = recordSet.getRecord(i);
						bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
						bxiDataSet.setBigDecimal("COLOR_ID", colorId);
						bxiDataSet.setString("EDITION", edition);
						bxiDataSet.setString("EGN_STR", egnStr);
						// The size breakdown comes from SAT_NUM if present, otherwise from
						// BLK_SPEC_NUM, otherwise it is expanded from the eigen string into QTY
						// columns; only one source is ever applied.
						if (satNum.length() > 0) {
							bxiDataSet.setString("SAT_NUM", satNum);
						} else if (blkSpecNum.length() > 0) {
							bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
						} else {
							SpecHelper.fillInEigenString(egnStr,
									bxiDataSet, "QTY", true);
						}
						bxiDataSet.setBigDecimal("BOX", box);
						bxiDataSet.post();										
					}
				}
			}
		
		};
	}

	@Override
	protected void linkDetailDataSets() {
		// The BXI dataset is registered as a second detail so the base frame drives its actions
		// and row count the same way as the product detail.
		super.linkDetailDataSets();

		detailDataSets.add(bxiDataSet);

		detailNewActions.put(bxiDataSet, bxiNewAction);
		detailBatchActions.put(bxiDataSet, bxiBatchAction);
		detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
		detailClearActions.put(bxiDataSet, bxiClearAction);

		detailRowCountLabels.put(bxiDataSet, lineCountValue);		
	}

	protected Object prepareData() throws Exception {
		entityClass = RegulationOrder.class;
		keyColumns = new String[] { "UNIT_ID", "RGO_NUM" };
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
		detailKeyColumns.put(bxiDataSet, new String[] { "PROD_CLS_CODE",
				"COLOR_ID", "EDITION", "EGN_STR" });
		Object booleanCodeRecordSet = SysCodeHelper.getRecordSet("BOOLEAN");
		Object regulationOrderTypeRecordSet = SysCodeHelper.getRecordSet("RGO_PROG");
		Object regulationOrderTypeIdRecordSet = BusinessTypeHelper
				.getByUserDocType(null, "RGO");
		Object colorRecordSet = ColorHelper.getRecordSet();
		Object specRecordSet = SpecHelper.getRecordSet();
		Object drRoleRecordSet = SysCodeHelper.getRecordSet("DR_ROLE");		
		Object docTypeRecordSet = SysCodeHelper.getRecordSet("DOC_TYPE");
		Object specValuesRecordSet = SpecHelper.getSpecValues();
		Object specCaptionsRecordSet = SpecHelper.getSpecCaptions();
		Object defaultSpecNumberRecordSet = SpecHelper.getDefaultSpecNumber();
		Object editionRecordSet = SysCodeHelper.getRecordSet("EDITION");
		Object satRecordSet = SatHelper.getRecordSet();
		
		Company company = (Company) new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(Company.class);
		VariantHolder holder = new VariantHolder();
		VariantHolder messageSinkHolder = new VariantHolder();
		holder.value = new TransientRecordSet();
		// companyRecord stays null if the owner company cannot be read; the insert listener checks
		// for that.
		if (company.get(ownerId, holder, messageSinkHolder)) {
			companyRecord = ((RecordSet) holder.value).getRecord(0);
		}
		String bizActionCode = "DOC_DTL";
		dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(new String[] { bizActionCode }, null);
		dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] { bizActionCode }, null);
		boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
		// Pattern.compile throws if the parameter is null or not a valid regex, which makes
		// prepareData fail.
		boxCodePattern = Pattern.compile(boxCodeMatchingRule);
		allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
				.get(new String[] { "RGO"}, null));
		cancelled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(
				new String[] { "RGO" }, null));
		bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(
				new String[] { "RGO" }, null));
		PatternedCodeTable docBxiUnitBindingTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
		// The same binding table is read with suffix F for checking and suffix V for
		// freeBxiOwnerBind.
		checking = BoolStr.getBoolean(docBxiUnitBindingTable.get(new String[] { "RGO", "F" }, null));
		freeBxiOwnerBind = BoolStr.getBoolean(docBxiUnitBindingTable.get(new String[] { "RGO", "V" }, null));
		bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { "RGO"}, null));
		autoCalc = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("FREE_PRODUCT_BXI_ENABLED")).get(
				new String[] { "RGO" }, null));
		changed = BoolStr.getBoolean(SysParameterHelper
				.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
		allowMissingPrice = BoolStr.getBoolean(SysParameterHelper
				.getValue("SALES_PRICE_ABSENTABLE"));
		// A missing or non-numeric default tax rate falls back to zero instead of failing.
		try {
			defaultTaxRate = new BigDecimal(SysParameterHelper
					.getValue("DEFAULT_TAX_RATE"));
		} catch (Exception e) {
			defaultTaxRate = BigDecimal.ZERO;
		}
		deliverableWarehouseTypes = new PatternedCodeTable(SysParameterHelper
				.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(
				new String[] { "RGO" }, null);
		// A pipe-separated list becomes semicolon-separated, for example "WH|ST" becomes "WH;ST";
		// an empty or missing value defaults to "WH".
		if (deliverableWarehouseTypes != null && deliverableWarehouseTypes.length() > 0) {
			deliverableWarehouseTypes = deliverableWarehouseTypes.replaceAll("\\|", ";");
		} else {
			deliverableWarehouseTypes = "WH";
		}
		ownerText = new PatternedCodeTable(SysParameterHelper
				.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(
				new String[] { "RGO" }, null);
		if (ownerText != null && ownerText.length() > 0) {
			ownerText = ownerText.replaceAll("\\|", ";");
		} else {
			ownerText = "WH";
		}
		masterComponents.put(docNumberField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(
						new String[] { "RGO" }, null)));
		docProductClassFormula = DocProductClassColumnsExtender
				.getFormula("RGO");
		bulkBxiAllowed = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(
				new String[] { "RGO" }, null));
		orderType = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
				new String[] { "RGO" }, null);
		// An empty string stands in for null so later string comparisons need no null check.
		if(orderType == null)	
			orderType = "";
		assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
		portCode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] { "RGO"  }, null);	
		bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] { "RGO"  }, null);
		docTaxRateEditableByUnitPrice = BoolStr.getBoolean(SysParameterHelper
				.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));
		codeTable = new PatternedCodeTable(SysParameterHelper
				.getValue("RTC_PRICE_RULE"));
		codeText = SysParameterHelper
				.getValue("PSC_RETAIL_PRICE_SOURCE");	
		// dateRangeDays stays at -1 if the parameter is missing or not a number.
		try {
			dateRangeDays = new Integer(
					SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))
					.intValue();
		} catch (Exception e) {
			// Keep the default when the parameter is missing or not a number
		}
		// Callers read these record sets by position, so the order of this array must stay fixed.
		Object retValue[] = { booleanCodeRecordSet,
				regulationOrderTypeRecordSet, regulationOrderTypeIdRecordSet, colorRecordSet, 
				specRecordSet, drRoleRecordSet,
				specValuesRecordSet, specCaptionsRecordSet, defaultSpecNumberRecordSet, 
				editionRecordSet, docTypeRecordSet, satRecordSet };		
		return retValue;
	}	
}
