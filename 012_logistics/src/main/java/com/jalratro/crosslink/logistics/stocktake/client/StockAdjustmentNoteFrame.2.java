package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.stocktake.intf.StockAdjustmentNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.TooManyListenersException;
import java.util.regex.Pattern;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>
 * Title: Stock Adjustment Note 库存调整单
 * </p>
 */

public class StockAdjustmentNoteFrame extends MasterDetailFrame {

	private TdDataSet bxiDataSet;
	private boolean allowNegativeBox = false;

	private boolean editable;
	private boolean bxiFreezeAtWrong;
	private boolean boxFreezeAtWrong;
	private boolean bxiUnitVisible = false;
	private boolean bxiUnitBindingFree = false;
	private boolean bxiUnitBindingVariable = false;

	private boolean freeProductBxiEnabled = true;
	private boolean bulkBxiEnabled = true;

	private String productBxiDisplayMode = "";
	private String productInputStockLimit;
	private String bxiStockLimit;
	private String unitScopeType = "";

	private int boxColumnIndex = -1;

	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();

	private BoxNewAction boxNewAction = new BoxNewAction();

	private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

	private BoxClearAction boxClearAction = new BoxClearAction();

	private JLabel boxLineCountValue;
	private JdbTable boxTable;
	private JLabel bxiLineCountValue;
	private JdbTable bxiTable;
	private JPanel contentPanel;
	private JdbTextField bxiPriceField;
	private ProductInputPanel productInputPanel;
	private LocationInputPanel locationInputPanel;

	private StorageDataSet boxDataSet;
	private StorageDataSet auxDataSet;
	private ProductBxiInputPanel productBxiInputPanel;
	private LocationInputPanel bxiLocationInputPanel;
	private BoxInputPanel boxInputPanel;
	private LocationInputPanel boxLocationPanel;

	public StockAdjustmentNoteFrame() {

		try {
			try {
				initComponents();
			} catch (TooManyListenersException e) {

				e.printStackTrace();
			}
		} catch (DataSetException e) {
			e.printStackTrace();
		}
		this.setBounds(0, 0, 800, 600);
		this.pack();
		locationInputPanel.setNextComponent(productInputPanel);
		bxiLocationInputPanel.setNextComponent(productBxiInputPanel);
		boxLocationPanel.setNextComponent(boxInputPanel);

		// Returns the QTY of the first detail row with this product; when LOC_ADOPTED is set, only
		// rows at the currently chosen location count. Null means no such row or an empty QTY.
		productInputPanel.quantityLoader = new ProductInputPanel.QuantityLoadable() {
			public java.math.BigDecimal load(java.math.BigDecimal prod_id) {
				Variant v = new Variant();
				java.math.BigDecimal loc_id = null;
				// LOC_ADOPTED is read from the current master row on every call, so a location is
				// only required when the note uses locations.
				if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
					loc_id = locationInputPanel.getLocationData().getField(
							"LOC_ID").getNumber();
				}
				for (int i = 0; i < detailDataSet.getRowCount(); i++) {
					if (loc_id != null) {
						detailDataSet.getVariant("LOC_ID", i, v);
						if (v.getBigDecimal().compareTo(loc_id) != 0) {
							continue;
						}
					}
					detailDataSet.getVariant("PROD_ID", i, v);
					if (v.getBigDecimal().compareTo(prod_id) == 0) {
						// A fresh Variant is used so the QTY read does not reuse the holder that
						// just carried PROD_ID.
						v = new Variant();
						detailDataSet.getVariant("QTY", i, v);
						return v.isNull() ? null : v.getBigDecimal();
					}
				}
				return null;
			}
		};
		// Merges scanned products into the detail rows. A row is matched by PROD_CODE, plus
		// LOC_NUM when locations are adopted. Accumulative mode adds to the existing QTY,
		// overwrite mode replaces it, and with neither a duplicate throws.
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet rs) {
				if (!detailTable.isEditable()) {
					return;
				}
				boolean locAdopted = BoolStr.getBoolean(masterDataSet
						.getString("LOC_ADOPTED"));
				String locNum = null;
				if (locAdopted) {
					// When locations are adopted and none is chosen, nothing is written; the user
					// gets a required-field message instead.
					if (locationInputPanel.getLocationData() == null) {
						JOptionPane.showMessageDialog(StockAdjustmentNoteFrame.this,
								MessageFormat.format(DataModel.getDefault()
										.getSentence("MSG_FIELD_IS_REQUIRED"),
										DataModel.getDefault().getCaption(
												"WAREH_LOC.LOC_NUM")),
								getTitle(), 0);
						return;
					}
					locNum = locationInputPanel.getLocationData().getField(
							"LOC_NUM").getString();
				}
				// A pending cell edit is committed and posted first, so locate sees the current
				// values and the insert does not lose the edit.
				if (detailTable.isEditing()) {
					detailTable.getCellEditor().stopCellEditing();
				}
				detailTable.getDataSet().post();
				Object v = null;
				DataRow row;
				if (locAdopted) {
					row = new DataRow(detailDataSet, new String[] {
							"PROD_CODE", "LOC_NUM" });
				} else {
					row = new DataRow(detailDataSet, new String[] { "PROD_CODE" });
				}
				boolean acc = productInputPanel.isAccumulative(), ovrw = productInputPanel
						.isOverwrite();

				boolean existed;
				for (int i = 0; i < rs.recordCount(); i++) {
					productRecord = rs.getRecord(i);
					String prod_code = productRecord.getField("PROD_CODE")
							.getString();
					java.math.BigDecimal qty = productRecord.getField("QTY")
							.getNumber();
					existed = false;
					row.setString("PROD_CODE", prod_code);
					if (locAdopted) {
						row.setString("LOC_NUM", locNum);
					}

					if (detailDataSet.locate(row, Locate.FIRST)) {
						if (!acc && !ovrw) {
							// Records handled earlier in the same batch stay applied; the
							// exception stops only the remaining records.
							throw new DataSetException(
									MessageFormat.format(DataModel
											.getDefault().getSentence(
													"MSG_OBJECT_HAS_EXISTED"),
											DataModel.getDefault().getCaption(
													"PRODUCT.PROD_CODE"),
											prod_code));
						}
						existed = true;
					}
					if (existed) {
						detailDataSet.editRow();
						detailDataSet
								.setBigDecimal(
										"QTY",
										acc ? detailDataSet
												.getBigDecimal("QTY")
												.add(qty) : qty);
						detailDataSet.post();
						// productRecord holds the input record only while a new row is being
						// filled in; here it is cleared because the existing row is edited
						// instead.
						productRecord = null;
						detailDataSet.goToRow(detailDataSet.getRow());
					}
					if (!existed) {
						// The new row is left unposted, so the next locate or post in the loop or
						// the next input commits it.
						detailDataSet.insertRow(false);
						productRecord = rs.getRecord(i);
						detailDataSet.setString("PROD_CODE", prod_code);
						detailDataSet.setBigDecimal("QTY", qty);
						if (locAdopted) {
							detailDataSet.setString("LOC_NUM", locNum);
						}
					}
				}
				v = null;
			}
		};
		// Quantities for the product-class panel come from bxiDataSet. When locations are adopted,
		// only rows at the location chosen in the bxi location panel are counted; with no location
		// chosen, no row matches.
		this.productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
				bxiDataSet,
				null,
				null,
				null,
				null,
				null,
				new ProductBxiInputPanel.QuantityRowFilterable() {
					public boolean match(int rowIndex) {
						if (!BoolStr
								.getBoolean(masterDataSet
										.getString("LOC_ADOPTED"))) {
							return true;
						}
						if (bxiLocationInputPanel.getLocationData() == null) {
							return false;
						}
						java.math.BigDecimal loc_id = bxiLocationInputPanel
								.getLocationData()
								.getField("LOC_ID")
								.getNumber();
						Variant v = new Variant();
						bxiDataSet.getVariant("LOC_ID", rowIndex, v);
						if (v.getBigDecimal().compareTo(loc_id) == 0) {
							return true;
						}
						return false;
					}
				});

		// Merges scanned product-class input into bxiDataSet. Rows are keyed on PROD_CLS_CODE,
		// COLOR_ID, EDITION and EGN_STR, and the key does not include location. The accumulate,
		// overwrite and duplicate rules are the same as for single products, applied to BOX.
		this.productBxiInputPanel.listener = new ProductBxiInputListener() {
			public void input(RecordSet rs) {
				if (!bxiTable.isEditable()) {
					return;
				}
				bxiDataSet.post();
				DataRow row = new DataRow(bxiDataSet, new String[] {
						"PROD_CLS_CODE", "COLOR_ID", "EDITION",
						"EGN_STR" });
				boolean acc = productBxiInputPanel.isAccumulative(), ovrw = productBxiInputPanel
						.isOverwrite();

				boolean existed;
				for (int i = 0; i < rs.recordCount(); i++) {
					productClassRecord = rs.getRecord(i);
					String prod_cls_code = productClassRecord.getField(
							"PROD_CLS_CODE").getString();
					java.math.BigDecimal color_id = productClassRecord
							.getField("COLOR_ID").getNumber();
					String color_code = productClassRecord.getField(
							"COLOR_CODE").getString();
					String edition = productClassRecord.getField(
							"EDITION").getString();
					String egn_str = productClassRecord.getField(
							"EGN_STR").getString();
					String sat_num = productClassRecord.getField(
							"SAT_NUM").getString();
					String blk_spec_num = productClassRecord.getField(
							"BLK_SPEC_NUM").getString();
					java.math.BigDecimal box = productClassRecord
							.getField("BOX").getNumber();
					existed = false;
					row.setString("PROD_CLS_CODE", prod_cls_code);
					row.setBigDecimal("COLOR_ID", color_id);
					row.setString("EDITION", edition);
					row.setString("EGN_STR", egn_str);
					if (bxiDataSet.locate(row, Locate.FIRST)) {
						if (!acc && !ovrw) {
							throw new DataSetException(
									MessageFormat.format(DataModel
											.getDefault().getSentence(
													"MSG_OBJECT_HAS_EXISTED"),
											DataModel.getDefault()
													.getCaption("BXI"),
											prod_cls_code + color_code
													+ edition + egn_str));
						}
						existed = true;
					}
					if (existed) {
						bxiDataSet.editRow();
						bxiDataSet.setBigDecimal("BOX", acc ? bxiDataSet
								.getBigDecimal("BOX").add(box) : box);
						bxiDataSet.post();
						bxiDataSet
								.goToRow(bxiDataSet.getRow());
					}
					if (!existed) {
						bxiDataSet.insertRow(false);
						productClassRecord = rs.getRecord(i);
						bxiDataSet.setString("PROD_CLS_CODE",
								prod_cls_code);
						productClassRecord = rs.getRecord(i);
						bxiDataSet.setString("PROD_CLS_CODE",
								prod_cls_code);
						bxiDataSet.setBigDecimal("COLOR_ID", color_id);
						bxiDataSet.setString("EDITION", edition);
						bxiDataSet.setString("EGN_STR", egn_str);
						// The size breakdown comes from SAT_NUM if it is given, otherwise from
						// BLK_SPEC_NUM; only when both are empty are the QTY columns filled from
						// egn_str.
						if (sat_num.length() > 0) {
							bxiDataSet.setString("SAT_NUM", sat_num);
						} else if (blk_spec_num.length() > 0) {
							bxiDataSet.setString("BLK_SPEC_NUM",
									blk_spec_num);
						} else {
							SpecHelper
									.fillInEigenString(
											egn_str,
											bxiDataSet,
											"QTY",
											true);
						}
						bxiDataSet.setBigDecimal("BOX", box);
						// Unlike product input, new bxi rows are posted right away, so later
						// records in the same batch can locate them.
						bxiDataSet.post();
					}
				}
			}
		};
		// Every scanned box becomes a new row, with no duplicate check or accumulation, unlike the
		// other two inputs.
		boxInputPanel.listener = new BoxInputListener() {
			public void input(RecordSet rs) {
				if (!boxTable.isEditable()) {
					return;
				}
				boolean locAdopted = BoolStr.getBoolean(masterDataSet
						.getString("LOC_ADOPTED"));
				String locNum = null;
				if (locAdopted) {
					if (boxLocationPanel.getLocationData() == null) {
						JOptionPane.showMessageDialog(StockAdjustmentNoteFrame.this,
								MessageFormat.format(DataModel.getDefault()
										.getSentence("MSG_FIELD_IS_REQUIRED"),
										DataModel.getDefault().getCaption(
												"WAREH_LOC.LOC_NUM")),
								getTitle(), 0);
						return;
					}
					locNum = boxLocationPanel.getLocationData().getField(
							"LOC_NUM").getString();
				}
				String boxCode;
				java.math.BigDecimal quantity;

				boxDataSet.post();
				for (int i = 0; i < rs.recordCount(); i++) {
					boxCode = rs.getRecord(i).getField("BOX_CODE").getString();
					quantity = rs.getRecord(i).getField("BOX").getNumber();
					boxDataSet.insertRow(false);
					boxDataSet.setString("BOX_CODE", boxCode);
					boxDataSet.setBigDecimal("BOX", quantity);
					if (locAdopted) {
						boxDataSet.setString("LOC_NUM", locNum);
					}
				}
			}
		};
	}

	private Record productRecord = null;
	// 记录产品分类输入
	private Record productClassRecord = null;
	// dataCollector
	private String dataCollectorDevice = null;
	private String dataCollectorFormat = null;
	// box code matching rule
	private String boxCodeMatchingRule = null;
	private Pattern boxCodePattern = null;
	private String extenderKey;

	private int dateRangeDays = -1;

	/**
	 * Registers the bxi and box data sets as extra details, so the base frame drives their new,
	 * delete, clear and row-count controls. Box rows get no batch action.
	 */
	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();
		detailDataSets.add(bxiDataSet);
		detailNewActions.put(bxiDataSet, bxiNewAction);
		detailBatchActions.put(bxiDataSet, bxiBatchAction);
		detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
		detailClearActions.put(bxiDataSet, bxiClearAction);
		detailRowCountLabels.put(bxiDataSet, bxiLineCountValue);
		detailDataSets.add(boxDataSet);
		detailNewActions.put(boxDataSet, boxNewAction);
		detailDeleteActions.put(boxDataSet, boxDeleteAction);
		detailClearActions.put(boxDataSet, boxClearAction);
		detailRowCountLabels.put(boxDataSet, boxLineCountValue);
	}

	/**
	 * Sets the key columns and reads the system parameters for this note type. The returned array
	 * holds the lookup record sets in a fixed order.
	 */
	protected Object prepareData() throws Exception {
		entityClass = StockAdjustmentNote.class;
		keyColumns = new String[] { "UNIT_ID", "SAN_NUM" };
		uniqueColumns = new String[] { "UNIT_CODE", "SAN_NUM" };
		// The detail, bxi and box key columns all include LOC_ID, so the same item at different
		// locations makes separate rows.
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_ID", "LOC_ID" });
		detailUniqueColumns.put(detailDataSet, new String[] { "PROD_CODE",
				"LOC_NUM" });
		detailKeyColumns.put(bxiDataSet, new String[] { "PROD_CLS_CODE",
				"COLOR_ID", "EDITION", "EGN_STR", "LOC_ID" });
		detailKeyColumns.put(boxDataSet, new String[] { "BOX_CODE", "LOC_ID" });
		// If the parameter is missing or not a number, dateRangeDays stays -1.
		try {
			dateRangeDays = Integer.parseInt(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}

		Object[] result = new Object[] {

				SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("STK_FORM"),
				SysCodeHelper.getRecordSet("SAD_TYPE"),
				SysCodeHelper.getRecordSet("SAN_PROG"),
				ColorHelper.getRecordSet(),
				SpecHelper.getRecordSet(),
				SpecHelper.getSpecValues(),
				SpecHelper.getSpecCaptions(),
				SpecHelper.getDefaultSpecNumber(),

				SysCodeHelper.getRecordSet("EDITION"),
				SatHelper.getRecordSet() };

		PatternedCodeTable bxiUnitBindingTable;
		String docCode = "SAN";
		String detailLocCode = "DOC_DTL_LOC";
		// PatternedCodeTable lookups use "SAN" as the document key, and "DOC_DTL_LOC" for the data
		// collector settings. A lookup with no match returns the null default.
		dataCollectorDevice = new PatternedCodeTable(
				SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(
				new String[] { detailLocCode }, null);
		dataCollectorFormat = new PatternedCodeTable(
				SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"))
				.get(new String[] { detailLocCode }, null);
		boxCodeMatchingRule = SysParameterHelper
				.getValue("BOX_CODE_MATCHING_RULE");
		// A missing or malformed BOX_CODE_MATCHING_RULE makes Pattern.compile throw, and this
		// method then fails.
		boxCodePattern = Pattern.compile(boxCodeMatchingRule);
		allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
				.get(new String[] { docCode }, null));
		// editable takes its value from the product-input lock-at-wrong-formula parameter.
		editable = BoolStr
				.getBoolean(new PatternedCodeTable(
						SysParameterHelper
								.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
						.get(new String[] { docCode }, null));
		bxiFreezeAtWrong = BoolStr
				.getBoolean(new PatternedCodeTable(
						SysParameterHelper
								.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
						.get(new String[] { docCode }, null));
		boxFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper
						.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(
				new String[] { docCode }, null));
		bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(
				new String[] { docCode }, null));
		bxiUnitBindingTable = new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
		// The unit binding table is looked up twice, with the "F" and "V" sub-keys.
		bxiUnitBindingFree = BoolStr.getBoolean(bxiUnitBindingTable.get(
				new String[] { docCode, "F" }, null));
		bxiUnitBindingVariable = BoolStr.getBoolean(bxiUnitBindingTable
				.get(new String[] { docCode, "V" }, null));
		freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(
				new String[] { docCode }, null));
		bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(
				new String[] { docCode }, null));
		productBxiDisplayMode = new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
				new String[] { docCode }, null);
		// Stored as an empty string instead of null so later string comparisons need no null
		// check.
		if (productBxiDisplayMode == null) {
			productBxiDisplayMode = "";
		}
		masterComponents.put(bxiPriceField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(
						new String[] { docCode }, null)));
		extenderKey = DocProductClassColumnsExtender
				.getFormula("SAN");
		productInputStockLimit = new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(
				new String[] { docCode }, null);
		bxiStockLimit = new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(
				new String[] { docCode }, null);
		unitScopeType = new PatternedCodeTable(SysParameterHelper
				.getValue("PSS_WAREHOUSE_SCOPE")).get(new String[] { docCode },
				null);
		// When no warehouse scope is configured, "C" is used.
		if (unitScopeType == null || unitScopeType.length() == 0) {
			unitScopeType = "C";
		}

		return result;

	}
}
