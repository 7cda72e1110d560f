package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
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
import com.jalratro.crosslink.partner.config.intf.PscType;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.order.intf.SalesOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SalesOrderFrame extends MasterDetailFrame {
	private String caType = null;
	private boolean allowMissingPrice = false;
	private BigDecimal defaultTaxRate;
	private boolean allowNegative = false;
	private String delivUnitType;
	private String orderType;
	private boolean editableFlag;
	private boolean bxiFreezeAtWrong;
	private boolean bindOwnerOnSat = false;
	private boolean bindOwnerFree = false;
	private boolean bxiUnitVisible = false;
	private boolean autoSaveFlag = true;
	private boolean bulkBxiEnabled = true;
	private String bxiDisplayMode = "";
	private String assortedStockUnitUnbinding = null;
	private boolean printedFlag = false;
	private boolean linkedFlag = false;
	private String extenderName;
	private String productInputStockLimit;
	private String bxiStockLimit;
	private boolean batchFlag = false;
	private int dateRangeDays = -1;
	private boolean addressManualEditingDisabled = false;
	private PatternedCodeTable addressTypeCodeTable = null;
	private String codePattern = "";
	private boolean codeEditable = false;
	private String codeValue = "";
	private PscTypeControl pscTypeControl = new PscTypeControl();
	private Record productRecord = null;
	private Record bxiRecord = null;
	private String defaultPsoKind = null;
	private BxiNewAction bxiNewAction = new BxiNewAction();
	private BxiBatchAction batchAction = new BxiBatchAction();
	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
	private BxiClearAction bxiClearAction = new BxiClearAction();
	private PriceValue priceValue = null;
	private JPanel buttonPanel;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private JLabel lineCountValueLabel;
	private JdbTable bulkTable;
	private JLabel hyperlinkLabel;
	private JdbTextField colorField;
	private JPanel infoPanel;
	private TdDataSet detailSpreadedTdDataSet;
	private TdDataSet bulkDataSet;

	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet set) {
			// Every new master row defaults to the owner unit of the current session, with its
			// code and name taken from the consumer environment.
			set.setBigDecimal("UNIT_ID", ownerUnitId);
			set.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			set.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	public SalesOrderFrame() {
		super();
		setBounds(0, 0, 720, 660);

		// An initialisation failure is only printed, and the frame is still packed and wired.
		try {
			initUi();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
		detailTable
				.addEditableChecker(new JdbTable.EditableChecker() {
					@Override
					public boolean isEditable(int y, String columnName) {
						// Price columns are locked when the partner type fixes unit prices. The
						// tax rate stays editable unless the price is fixed and tax-rate editing
						// is tied to the unit price. The tax amount also needs
						// DOC_TAX_DIRECTLY_EDITABLE, held in printedFlag.
						boolean fixedTax = pscTypeControl.fixedUnitPrice;
						if (columnName.equals("UNIT_PRICE")
								|| columnName.equals("DISC_RATE")
								|| columnName.equals("FNL_PRICE"))
							return !fixedTax;
						else if (columnName.equals("TAX_RATE"))
							return (!fixedTax || !linkedFlag);
						else if (columnName.equals("TAX"))
							return (!fixedTax || !linkedFlag)
									&& printedFlag;
						return true;
					}
				});
		bulkTable
		.addEditableChecker(new JdbTable.EditableChecker(){
			
			public boolean isEditable(int y, String columnName) {
				// Same rules as the detail table, except that no TAX column rule exists here, so
				// TAX stays editable.
				boolean fixedTax = pscTypeControl.fixedUnitPrice;
				if (columnName.equals("UNIT_PRICE")
						|| columnName.equals("DISC_RATE")
						|| columnName.equals("FNL_PRICE"))
					return !fixedTax;
				else if (columnName.equals("TAX_RATE"))
					return (!fixedTax || !linkedFlag);
				return true;
			}}
		);
		UIHelper.enableHyperlink(hyperlinkLabel, true);
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
				detailDataSet, null, null);
		productInputPanel.listener = new ProductInputListener() {

			public void input(RecordSet rs) {
				// When the table is read-only, scanned input is dropped silently.
				if(!detailTable.isEditable())
					return;
				// Posts any pending edit first, so locate sees current values and insertRow does
				// not start while another row is still open.
				detailDataSet
						.post();
				DataRow keyRow = new DataRow(detailDataSet,
						"PROD_CODE");
				boolean isAccumulative = productInputPanel
						.isAccumulative();
				boolean isOverwrite = productInputPanel
						.isOverwrite();
				for (int i = 0; i < rs.recordCount(); i++) {
					productRecord = rs.getRecord(i);
					String pc = productRecord.getField(
							"PROD_CODE").getString();
					BigDecimal q = productRecord
							.getField("QTY").getNumber();

					boolean duplicated = false;
					keyRow.setString("PROD_CODE", pc);
					if (detailDataSet
							.locate(
									keyRow,
									32)) {
						// With neither accumulate nor overwrite, a duplicate code throws and stops
						// the batch. Records already merged or inserted earlier in the loop stay
						// in the data set.
						if (!isAccumulative && !isOverwrite)
							throw new DataSetException(
									MessageFormat
											.format(
													DataModel
															.getDefault()
															.getSentence(
																	"MSG_OBJECT_HAS_EXISTED"),
													DataModel
															.getDefault()
															.getCaption(
																	"PRODUCT.PROD_CODE"),
													pc));
						duplicated = true;
						detailDataSet
								.editRow();
						// Accumulate adds to the existing quantity and overwrite replaces it. For
						// example, 5 on the row plus 3 from input gives 8 when accumulating, and 3
						// when overwriting.
						detailDataSet.setBigDecimal(
								"QTY",
								isAccumulative ? detailDataSet
										.getBigDecimal(
												"QTY")
										.add(q)
										: q);
						detailDataSet
								.post();
						// Cleared after a merge because the record was applied to an existing row
						// and no new row is built from it.
						productRecord = null;
						detailDataSet
								.goToRow(detailDataSet
										.getRow());
					}
					if (!duplicated) {
						BigDecimal[] prices = null;
						// In the spread view, a product of the same class as the current row takes
						// that row's five price fields. This way, added sizes or colours keep
						// prices already entered for the class.
						if (detailTable
								.getDataSet() == detailSpreadedTdDataSet
								&& detailSpreadedTdDataSet
										.getBigDecimal(
												"PROD_CLS_ID")
										.equals(
										productRecord
												.getField(
														"PROD_CLS_ID")
												.getNumber())) 
							prices = new BigDecimal[] {
									detailSpreadedTdDataSet
											.getBigDecimal(
													"UNIT_PRICE"),
									detailSpreadedTdDataSet
											.getBigDecimal(
													"DISC_RATE"),
									detailSpreadedTdDataSet
											.getBigDecimal(
													"FNL_PRICE"),
									detailSpreadedTdDataSet
											.getBigDecimal(
													"TAX_RATE"),
									detailSpreadedTdDataSet
											.getBigDecimal(
													"MK_UNIT_PRICE") };
						detailDataSet.insertRow(false);
						// Set again to the record being inserted, so productRecord refers to it
						// while the new row is filled.
						productRecord = rs
								.getRecord(i);
						detailDataSet.setString(
								"PROD_CODE", pc);
						if (prices == null) {
							// A price lookup happens only in the spread view when nothing was
							// copied. In the plain view, prices are left for the row's own
							// handling.
							if (detailTable
									.getDataSet() == detailSpreadedTdDataSet)
								try {
									applyProductPrice(pc,
											false,
											detailDataSet);
								} catch (Exception ee) {
									// Any pricing failure is rethrown as a DataSetException
									// carrying the same message, which ends the remaining input.
									throw new DataSetException(
											ee.getMessage());
								}
						} else {
							detailDataSet
									.setBigDecimal(
											"UNIT_PRICE",
											prices[0]);
							detailDataSet
									.setBigDecimal(
											"DISC_RATE",
											prices[1]);
							detailDataSet
									.setBigDecimal(
											"FNL_PRICE",
											prices[2]);
							detailDataSet
									.setBigDecimal(
											"TAX_RATE",
											prices[3]);
							detailDataSet
									.setBigDecimal(
											"MK_UNIT_PRICE",
											prices[4]);
						}
						detailDataSet.setBigDecimal(
								"QTY", q);
						detailDataSet.post();
					}
				}
			}
		};
		
		productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
				bulkDataSet, null, null, null, null, null);
		productBxiInputPanel.listener = new ProductBxiInputListener(){

			public void input(RecordSet rs) {
				if(!bulkTable.isEditable())
					return;
				// Same as the detail input: the pending edit is posted so the four-column key
				// lookup sees committed values.
				bulkDataSet.post();
				DataRow keyRow = new DataRow(bulkDataSet,
						new String[] {"PROD_CLS_CODE","COLOR_ID", "EDITION", "EGN_STR"});
				boolean isAccumulative = productBxiInputPanel.isAccumulative();
				boolean isOverwrite = productBxiInputPanel.isOverwrite();
				for (int i = 0; i < rs.recordCount(); i++) {
					bxiRecord = rs.getRecord(i);
					String pcc = bxiRecord.getField("PROD_CLS_CODE")
							.getString();
					BigDecimal cti = bxiRecord.getField("COLOR_ID")
					.getNumber();
					String cc = bxiRecord.getField("COLOR_CODE").getString();
					String e = bxiRecord.getField("EDITION").getString();
					String egn = bxiRecord.getField("EGN_STR").getString();
					String sn = bxiRecord.getField("SAT_NUM").getString();
					String bsn = bxiRecord.getField("BLK_SPEC_NUM").getString();
					BigDecimal q = bxiRecord.getField("BOX").getNumber();

					boolean duplicated = false;
					keyRow.setString("PROD_CLS_CODE",pcc);
					keyRow.setBigDecimal("COLOR_ID", cti);
					keyRow.setString("EDITION",e);
					keyRow.setString("EGN_STR", egn);
					if (bulkDataSet.locate(keyRow, 32)) {
						// A duplicate throws unless accumulate or overwrite is chosen. Earlier
						// records of this batch are already applied.
						if (!isAccumulative && !isOverwrite)
							throw new DataSetException(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_OBJECT_HAS_EXISTED"),
									DataModel.getDefault().getCaption("BXI"), pcc+cc+e+egn));
						duplicated = true;
						bulkDataSet.editRow();
						// BOX is summed or replaced the same way as QTY in the detail input.
						bulkDataSet.setBigDecimal("BOX", isAccumulative ? bulkDataSet
								.getBigDecimal("BOX").add(q) : q);
						bulkDataSet.post();
						bulkDataSet.goToRow(bulkDataSet.getRow());
					}
					if (!duplicated) {
						bulkDataSet.insertRow(false);
						bxiRecord = rs.getRecord(i);
						bulkDataSet.setString("PROD_CLS_CODE", pcc);
						bulkDataSet.setBigDecimal("COLOR_ID", cti);
						bulkDataSet.setString("EDITION", e);
						bulkDataSet.setString("EGN_STR", egn);
						// A size-assortment number takes precedence over a bulk spec number. With
						// neither, per-size quantities are filled from the eigen string.
						if(sn.length() > 0){
							bulkDataSet.setString("SAT_NUM", sn);
						} else if(bsn.length() > 0){
							bulkDataSet.setString("BLK_SPEC_NUM", bsn);
						} else {
							SpecHelper.fillInEigenString(egn,bulkDataSet,"QTY",true);
						}
						bulkDataSet.setBigDecimal("BOX", q);
						bulkDataSet
								.post();
					}
				}
			}

		};
	}

	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();
		// Registers the bulk data set as a second detail with its own new, batch, delete and clear
		// actions and its own row count label.
		detailDataSets.add(bulkDataSet);
		detailNewActions.put(bulkDataSet, bxiNewAction);
		detailBatchActions.put(bulkDataSet,batchAction);
		detailDeleteActions.put(bulkDataSet, bxiDeleteAction);
		detailClearActions.put(bulkDataSet, bxiClearAction);
		detailRowCountLabels.put(bulkDataSet, lineCountValueLabel);
	}

	protected Object prepareData() throws Exception {
		entityClass = SalesOrder.class;
		// These key columns must match the locate keys used by the two input listeners. Otherwise,
		// duplicates would be detected differently from how rows are keyed.
		keyColumns = new String[] { "UNIT_ID", "SLO_NUM" };
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
		detailKeyColumns.put(bulkDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION",
				"EGN_STR" });
		// The index order of this array is the contract with the code that consumes the prepared
		// data, so entries must not be reordered.
		Object prepared[] = new Object[12];
		prepared[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		prepared[1] = SysCodeHelper.getRecordSet("PSO_PROG");
		prepared[2] = SysCodeHelper.getRecordSet("DELIV_MTHD");
		VariantHolder count = new VariantHolder();
		VariantHolder message = new VariantHolder();
		count.value = new TransientRecordSet();
		RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
		PscType entity = (PscType) proxy.newStub(PscType.class);
		// The PSC type list comes back through the count holder. On failure, the server message is
		// raised as a RemoteException and preparation stops.
		if (entity.list(null, count, message))
			prepared[3] = (RecordSet) count.value;
		else
			throw new RemoteException((String) message.value);
		prepared[4] = ColorHelper.getRecordSet();
		prepared[5] = SpecHelper.getRecordSet();
		prepared[6] = SpecHelper.getSpecValues();
		prepared[7] = SpecHelper.getSpecCaptions();
		prepared[8] = SpecHelper.getDefaultSpecNumber();
		prepared[9] = SysCodeHelper.getRecordSet("EDITION");
		prepared[10] = SysCodeHelper.getRecordSet("PSO_KIND");
		prepared[11] = SatHelper.getRecordSet();
		codeValue = SysParameterHelper
				.getValue("SALES_DATA_PRIVILEGE_FIELD");
		defaultPsoKind = SysParameterHelper.getValue("PSO_DEFAULT_KIND");
		caType = SysParameterHelper.getValue("PS_CA_TYPE");
		allowMissingPrice = BoolStr.getBoolean(SysParameterHelper
				.getValue("SALES_PRICE_ABSENTABLE"));
		PatternedCodeTable svPt = new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"));
		allowNegative = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
		// A missing or non-numeric default tax rate falls back to zero instead of failing the
		// frame.
		try {
			defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
		} catch(Exception e){
			defaultTaxRate = BigDecimal.ZERO;
		}
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES"));
		delivUnitType = svPt.get(new String[]{"SLO"},null);
		// An empty setting means warehouses only ("WH"). Otherwise, pipe separators become
		// semicolons, so "WH|SH" becomes "WH;SH".
		if(delivUnitType == null || delivUnitType.length() <=0)
			delivUnitType = "WH";
		else
			delivUnitType = delivUnitType.replaceAll("\\|",";");
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES"));
		orderType = svPt.get(new String[]{"SLO"},null);
		// Same defaulting and separator conversion as the deliverable types.
		if(orderType == null || orderType.length() <=0)
			orderType = "WH";
		else
			orderType = orderType.replaceAll("\\|",";");
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"));
		editableFlag = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"));
		bxiFreezeAtWrong = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
		// Binding is read separately for the "F" and "V" sub-keys of SLO, giving two independent
		// flags.
		bindOwnerOnSat = BoolStr.getBoolean(svPt.get(new String[]{"SLO","F"},null));
		bindOwnerFree = BoolStr.getBoolean(svPt.get(new String[]{"SLO","V"},null));
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"));
		bxiUnitVisible = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"));
		autoSaveFlag = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
		printedFlag = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
		linkedFlag = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"));
		boolean tmf = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
		// The document-number editability flag is registered against colorField in the master
		// component map.
		masterComponents.put(colorField, tmf);
		extenderName = DocProductClassColumnsExtender.getFormula("SLO");
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"));
		bulkBxiEnabled = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"));
		bxiDisplayMode = svPt.get(new String[]{"SLO"},null);
		// Normalised to an empty string, so later comparisons never see null.
		if(bxiDisplayMode == null)
			bxiDisplayMode = "";
		assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"));
		productInputStockLimit = svPt.get(new String[]{"SLO"},null);
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"));
		bxiStockLimit = svPt.get(new String[]{"SLO"},null);
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("CA_INFO_REVERSED_VIEW"));
		batchFlag = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
		try{
			// dateRangeDays stays -1 unless the parameter parses as an integer.
			dateRangeDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch(Exception e){
			// keep the default when the parameter is missing or not a number
		}
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"));
		addressManualEditingDisabled = BoolStr.getBoolean(svPt.get(new String[]{"SLO"},null));
		addressTypeCodeTable = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED"));
		codePattern = SysParameterHelper.getValue("PRODUCT_GLOBAL_EDITION");
		svPt = new PatternedCodeTable(SysParameterHelper.getValue("DOC_GLOBAL_EDITION_ENABLED"));
		codeEditable = BoolStr.getBoolean(svPt.get(new String[]{"SLC"},null));
		return prepared;
	}

}
