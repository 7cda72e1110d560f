/*
 * Edits material requisition documents as a master list of headers with a detail grid of product
 * lines, and runs the document workflow against the MaterialRequisition remote service.
 * prepareData reads code tables and MRQ-specific parameters from the server, and prepared unpacks
 * its ten-slot array into lookup data sets, the spread view and panel settings. Column listeners
 * turn typed or picked codes (product, class, color, warehouse, unit, related document) into ids
 * and names. Each picker leaves its record in a shared field, so the matching validator can skip a
 * second server lookup. checkPrivileges, showStatus and showRowStatus decide which workflow
 * actions are enabled, and runOperation calls them on a worker and reloads the rows. The info and
 * product input panels share a unit scope that syncUnitScope rebuilds from the header.
 */
package com.jalratro.crosslink.material.selfsupply.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
import com.jalratro.crosslink.material.selfsupply.intf.MaterialRequisition;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Builds on MasterDetailFrame, whose inherited data sets, tables, panes, filter panel and worker
 * are used throughout. This class supplies the column definitions, lookups, validation, privileges
 * and the seven workflow actions of a requisition.
 */
@SuppressWarnings("serial")
public class MaterialRequisitionFrame extends MasterDetailFrame {

	/**
	 * Builds the components, packs the frame to their preferred sizes, and then wires the master
	 * edit listener and the assisted product input. An exception from initComponents is printed,
	 * and construction continues with pack() and the wiring below.
	 */
	public MaterialRequisitionFrame() {
		// Initial bounds are given, but pack() below resizes the frame to the preferred sizes.
		this.setBounds(0, 0, 800, 600);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pack();
		// Marks the related document number label as a link. This matches the double-click on the
		// number field, which RelDocNumFieldMouseListener handles by opening the related document.
		UIHelper.enableHyperlink(this.relDocNumLabel, true);

		// On every newly inserted header row, the listener fills the owner unit and may preselect
		// the only requisition type.
		this.masterDataSet.addEditListener(new MasterDataSetEditListener());

		// Default quantities for assisted input are read from the detail set.
		this.productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(this.detailDataSet, null, null);

		// Receives the products chosen in the assisted input panel. Each record must carry
		// PROD_CODE and QTY. Rows are matched by product code, which prepareData declares as the
		// detail key, so one code maps to at most one detail row.
		this.productInputPanel.listener = new ProductInputListener() {
			@Override
			public void input(RecordSet products) {
				// Input is ignored when the detail table is read-only.
				if (!detailTable.isEditable())
					return;
				if (detailTable.isEditing())
					detailTable.getCellEditor().stopCellEditing();
				// The open cell edit is committed and posted first, so the search below sees
				// current data.
				detailTable.getDataSet().post();

				// Search row with the single column PROD_CODE, so locate compares only the product
				// code and ignores every other column.
				DataRow row = new DataRow(detailDataSet, "PROD_CODE");
				// Both flags are read once for the whole batch, so every product in one input call
				// is treated the same way.
				boolean accumulative = productInputPanel.isAccumulative();
				boolean overwrite = productInputPanel.isOverwrite();
				// Products are handled in the order received. An exception for one product stops
				// the loop, and products posted before it stay on the document.
				for (int i = 0; i < products.recordCount(); i++) {
					// The record is shared with the PROD_CODE validator. That validator reuses it
					// without a server lookup when its code equals the value being written.
					currentProdRecord = products.getRecord(i);
					String prodCode = currentProdRecord.getField("PROD_CODE").getString();
					BigDecimal qty = currentProdRecord.getField("QTY").getNumber();
					boolean located = false;
					row.setString("PROD_CODE", prodCode);
					// Looks for an existing detail row with the same product code, so that a code
					// entered twice updates one row instead of adding a duplicate key row.
					if (detailDataSet.locate(row, Locate.FIRST)) {
						// When neither accumulating nor overwriting is chosen, a product already
						// on the document is refused with an error instead of being changed
						// silently.
						if (!accumulative && !overwrite)
							throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), prodCode));
						located = true;
						detailDataSet.editRow();
						// Accumulating adds the new quantity to the current one, so 3 then 2 gives
						// 5. Overwriting replaces it, so 3 then 2 gives 2.
						detailDataSet.setBigDecimal("QTY", accumulative ? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
						detailDataSet.post();
						// The shared record is cleared after an update, so it cannot be mistaken
						// for the lookup result of the next row.
						currentProdRecord = null;
						// Moves to the row just posted again, so the table and the navigation
						// listeners point at the row that was changed.
						detailDataSet.goToRow(detailDataSet.getRow());
					}
					// A product not yet on the document gets a new row. Writing PROD_CODE runs its
					// validator, which fills ids, class data and the stock price before the
					// quantity is set.
					if (!located) {
						detailDataSet.insertRow(false);
						// The record is set again just before the code is written. The product
						// code validator at 2293 then sees a matching record and skips the remote
						// product lookup.
						currentProdRecord = products.getRecord(i);
						detailDataSet.setString("PROD_CODE", prodCode);
						// QTY is written after PROD_CODE because the QTY validator rounds to
						// QTY_DIGIT, which the product code validator has just filled in from the
						// product record.
						detailDataSet.setBigDecimal("QTY", qty);
						detailDataSet.post();
					}
				}
			}
		};
	}

	// 条件面板中的单位和人员选择
	protected void prepareConditions() {
		// Attaches one picker callback to five condition items of the list filter. The callback
		// opens the selection dialog that suits the item and writes the chosen numbers or codes
		// into the holder as the condition value.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "DELIV_WAREH_NUM", "RCV_UNIT_NUM", "RCV_WAREH_NUM", "OPR_CODE", "CHKR_NUM" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
				Object value = null;
				if (item.name.equals("DELIV_WAREH_NUM") || item.name.equals("RCV_UNIT_NUM")) {
					// Delivering warehouse picks use type "WH", receiving unit picks use "PT",
					// both within the owner unit.
					RecordSet records = SysOwnerUnitSelectDialog.select(MaterialRequisitionFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), item.name.equals("DELIV_WAREH_NUM") ? "WH" : "PT", null, true, true);
					// A null record set means the dialog was cancelled. value then stays null, and
					// the holder is left alone.
					if (records != null) {
						// Several picks become an array of numbers, and a single pick becomes one
						// string.
						if (records.recordCount() > 1) {
							String[] values = new String[records.recordCount()];
							for (int i = 0; i < records.recordCount(); i++)
								values[i] = records.getRecord(i).getField("UNIT_NUM").getString();
							value = values;
						} else
							value = records.getRecord(0).getField("UNIT_NUM").getString();
					}
				} else if (item.name.equals("RCV_WAREH_NUM")) {
					// Receiving warehouses are picked from the owner unit's units of type WH. This
					// differs from the header field, which looks them up within the chosen
					// receiving unit.
					RecordSet records = SysOwnerUnitSelectDialog.select(MaterialRequisitionFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true);
					if (records != null) {
						if (records.recordCount() > 1) {
							String[] values = new String[records.recordCount()];
							for (int i = 0; i < records.recordCount(); i++)
								values[i] = records.getRecord(i).getField("UNIT_NUM").getString();
							value = values;
						} else
							value = records.getRecord(0).getField("UNIT_NUM").getString();
					}
				} else if (item.name.equals("OPR_CODE") || item.name.equals("CHKR_NUM")) {
					// Operator and checker are both chosen from the owner unit's personnel of type
					// US. They differ only in the field copied from the picked records.
					RecordSet records = SysOwnerPersonnelSelectDialog.select(MaterialRequisitionFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true);
					if (records != null) {
						// The operator is matched by personnel code, the checker by personnel
						// number.
						String fieldName = item.name.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM";
						if (records.recordCount() > 1) {
							String[] values = new String[records.recordCount()];
							for (int i = 0; i < records.recordCount(); i++)
								values[i] = records.getRecord(i).getField(fieldName).getString();
							value = values;
						} else
							value = records.getRecord(0).getField(fieldName).getString();
					}
				}
				// The holder is written only when something was picked, so a cancelled dialog
				// keeps the previous condition value.
				if (value != null)
					holder.value = value;
				// Returning false leaves the condition unchanged when the dialog is cancelled.
				return value != null;
			}
		});
	}

	// 计算金额，自动调用
	private void calcValue(Column column) {
		// Works on the current row of the column's own data set, which is the detail set when the
		// QTY or UNIT_PRICE listener calls it. The product is taken through doubles: UNIT_PRICE
		// 2.5 and QTY 4 give VAL 10.
		DataSet dataSet = column.getDataSet();
		// A null quantity gives a null value instead of zero, so the VAL_SUM aggregate leaves out
		// rows that have no quantity yet.
		if (dataSet.isNull("QTY"))
			dataSet.setAssignedNull("VAL");
		else
			dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.getBigDecimal("UNIT_PRICE").doubleValue() * dataSet.getBigDecimal("QTY").doubleValue()));
	}

	/**
	 * Product class id of the last stock price lookup. Together with stockPrice it forms a
	 * one-entry cache, and only loadStockPrice reads or writes it.
	 */
	private BigDecimal lastProdClsId = null;
	/**
	 * Price cached for lastProdClsId, or null when the lookup for that class found no stock cost.
	 */
	private PriceValue stockPrice = null;

	/**
	 * Sets UNIT_PRICE on the current row of dataSet from the stock cost of the row's product class
	 * under the header's UNIT_ID. PROD_CLS_ID must already be set, since equals is called on it.
	 * Callers are the product and class validators and batch add.
	 */
	private void loadStockPrice(DataSet dataSet) throws Exception {
		BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
		BigDecimal unitId = this.masterDataSet.getBigDecimal("UNIT_ID");
		VariantHolder priceHolder = new VariantHolder();
		VariantHolder errHolder = new VariantHolder();
		// The stock price is fetched from the server only when the product class differs from the
		// last one priced. Consecutive rows of one class reuse the cached price.
		if (!prodClsId.equals(this.lastProdClsId)) {
			// A fresh remote stub is created for each cache miss. Rows of one class in a row
			// therefore cost one server call.
			StockCost stockCost = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
			// getByUnit reports success through its result and returns the price in priceHolder.
			// errHolder is filled but not read here, because a failure just falls through to the
			// zero price below.
			if (stockCost.getByUnit(unitId, Global.GLOBAL_ID, prodClsId, priceHolder, errHolder)) {
				this.stockPrice = new PriceValue();
				this.stockPrice.unitPrice = (BigDecimal) priceHolder.value;
			} else {
				this.stockPrice = null;
			}
		}
		// The last class is recorded even when the lookup failed. A failed class therefore keeps a
		// null price until another class is priced.
		this.lastProdClsId = prodClsId;
		if (this.stockPrice != null) {
			dataSet.setBigDecimal("UNIT_PRICE", this.stockPrice.unitPrice);
		} else {
			// If no stock cost is found, the price falls back to zero rather than null. This lets
			// the required UNIT_PRICE check in validateDetail pass.
			dataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
		}
	}

	/**
	 * Sends the identity of the current detail line to the info panel. Only the navigation
	 * listener of the view being shown calls it, and the check below also makes it a no-op while
	 * the info panel is switched off.
	 */
	private void sendAssistInfo() {
		if (!this.assistInfoCheck.isSelected())
			return;
		// Nothing is sent unless the assist info box is ticked.
		HashMap<String, Object> info = new HashMap<String, Object>();
		// In spread view the current line of specTdDataSet stands for one class, color and edition
		// across several specs, so no single PROD_ID exists for it.
		if (this.spreadCheck.isSelected()) {
			info.put("PROD_CLS_ID", this.specTdDataSet.getBigDecimal("PROD_CLS_ID"));
			info.put("COLOR_ID", this.specTdDataSet.getBigDecimal("COLOR_ID"));
			info.put("EDITION", this.specTdDataSet.getString("EDITION"));
		} else
			info.put("PROD_ID", this.detailDataSet.getBigDecimal("PROD_ID"));

		// With the spread view, info is sent per class, color and edition. Otherwise it is sent
		// per product id.
		this.pssInfoPanel.sendEvent(info);
	}

	/**
	 * Rebuilds the unit scope shared by both assist panels from the owner company, the delivering
	 * warehouse, and the receiving unit and warehouse, following warehScope. Callers invoke it
	 * only while one of the panels is visible, or when a panel is shown.
	 */
	private void syncUnitScope() {
		// UNKNOWN_ID stands for "no receiving unit". It is compared with compareTo below and never
		// added to the scope.
		BigDecimal rcvUnitId = Global.UNKNOWN_ID;
		// A null receiving unit keeps the UNKNOWN_ID value. The comparisons below then treat the
		// document as having no receiving side.
		if (!this.masterDataSet.isNull("RCV_UNIT_ID"))
			rcvUnitId = this.masterDataSet.getBigDecimal("RCV_UNIT_ID");

		// The logged-in owner unit is always part of the scope, as a company and as the default
		// warehouse source.
		BigDecimal myId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

		boolean needChange = false;
		// An empty scope means this is the first sync, so the own company is seeded and a rebuild
		// is forced.
		if (this.pssInfoPanel.getUnitScope().recordCount() == 0) {
			needChange = true;
			this.pssInfoPanel.addCompany(myId);
		} else {
			// Once seeded, the scope is rebuilt only when the receiving unit changed, or when the
			// scope mode is not "C". Warehouse-level scopes depend on fields that can change
			// without the unit changing.
			if (rcvUnitId.compareTo(this.lastRcvUnitId) != 0 || !this.warehScope.equals("C"))
				needChange = true;
		}
		if (needChange) {
			// Old entries for the own company and the previous receiving unit are removed first,
			// so repeated syncs do not pile up stale warehouses.
			this.pssInfoPanel.removeWarehouses(myId);
			this.pssInfoPanel.removeWarehouses(this.lastRcvUnitId);
			this.pssInfoPanel.removeCompany(this.lastRcvUnitId);

			// && binds tighter than ||. This reads as scope "W", or scope "D" with a delivering
			// warehouse set. In every other case the whole own company is added.
			if (this.warehScope.equals("W") || this.warehScope.equals("D") && !this.masterDataSet.isNull("DELIV_WAREH_ID"))
				this.pssInfoPanel.addWarehouses(new BigDecimal[] { this.masterDataSet.getBigDecimal("DELIV_WAREH_ID") });
			else
				this.pssInfoPanel.addWarehouses(myId);

			// The receiving company is added only when a receiving unit is set. With UNKNOWN_ID
			// the scope holds only the owner side.
			if (rcvUnitId.compareTo(Global.UNKNOWN_ID) != 0)
				this.pssInfoPanel.addCompany(rcvUnitId);
			// The same precedence applies to the receiving side. Without a specific warehouse, the
			// receiving company's warehouses are added only when a receiving unit is known.
			if (this.warehScope.equals("W") || this.warehScope.equals("D") && !this.masterDataSet.isNull("RCV_WAREH_ID"))
				this.pssInfoPanel.addWarehouses(new BigDecimal[] { this.masterDataSet.getBigDecimal("RCV_WAREH_ID") });
			else {
				if (rcvUnitId.compareTo(Global.UNKNOWN_ID) != 0)
					this.pssInfoPanel.addWarehouses(rcvUnitId);
			}
			// The edits above are applied to the info panel only by this refresh. Without it the
			// removals and additions would not take effect.
			this.pssInfoPanel.refreshUnitScope();

			// The product input panel takes the scope just built by the info panel, so both panels
			// always query the same units.
			this.productInputPanel.setUnitScope(this.pssInfoPanel.getUnitScope());
			this.productInputPanel.refreshUnitScope();
			// The unit id is pushed only when a current row exists, either a saved row or a new
			// one being edited, and it has a delivering warehouse.
			if ((!this.masterDataSet.isEmpty() || this.masterDataSet.isEditingNewRow()) && !this.masterDataSet.isNull("DELIV_WAREH_ID")) {
				// The delivering warehouse becomes the unit both panels query. A header without
				// one leaves their unit id unchanged.
				this.pssInfoPanel.setUnitId(this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
				this.productInputPanel.setUnitId(this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			}
		}
		// Recorded after the rebuild so the next call can tell whether the receiving unit changed.
		this.lastRcvUnitId = rcvUnitId;
	}

	// -----------------------------------客户端参数---------------------------------------
	private boolean negativeQtyAllowed = false;
	/**
	 * Unit types accepted for the delivering warehouse, separated by ";" and defaulting to WH. The
	 * same string goes to the warehouse lookup, its picker and the list filter variable
	 * DELIV_WAREH_TYPES.
	 */
	private String deliverableWarehTypes;
	/**
	 * Unit types accepted for the receiving warehouse, in the same format and with the same WH
	 * default. They are used by the receiving warehouse lookup and its picker.
	 */
	private String receivableWarehTypes;
	/**
	 * MRQ value of PRODUCT_INPUT_STOCK_LIMIT. prepared passes it unchanged to the product input
	 * panel.
	 */
	private String stockLimit;
	/**
	 * MRQ flag of PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA, passed to the product input panel in
	 * prepared.
	 */
	private boolean freezeAtWrongFormula;
	/**
	 * Product class column formula for MRQ. It decides which extra class columns are added to the
	 * detail set and spread key, and which are filled or cleared by the product and class
	 * validators.
	 */
	private String productFormula;
	/**
	 * Raw SELF_MATERIAL_DATA_PRIVILEGE_FIELD value, set in prepared. It chooses which header ids
	 * checkRowPrivilege tests, and whether the receiving unit picker and list filter ask for
	 * privileges.
	 */
	private String dataPrivilegeType;

	/**
	 * Receiving unit used by the previous syncUnitScope call. It starts as UNKNOWN_ID, so the
	 * first call removes nothing real for it.
	 */
	private BigDecimal lastRcvUnitId = Global.UNKNOWN_ID;
	/**
	 * Warehouse scope mode for MRQ, empty until prepareData runs and then at least "C". "W" and
	 * "D" make syncUnitScope add single warehouses instead of whole companies.
	 */
	private String warehScope = "";

	/**
	 * Does the loading that needs the server: entity class, keys, code tables and MRQ parameters.
	 * The returned array is read by position in prepared, so slot order here and there must stay
	 * in step.
	 */
	protected Object prepareData() throws Exception {
		// The header is keyed by owning unit plus requisition number. Detail rows are keyed by
		// product code, which is why assisted input merges a repeated code into one row.
		this.entityClass = MaterialRequisition.class;
		this.keyColumns = new String[] { "UNIT_ID", "MRQ_NUM" };
		this.detailKeyColumns.put(this.detailDataSet, new String[] { "PROD_CODE" });

		// 加载默认要过滤的天数
		try {
			// A missing or non-numeric parameter is ignored and leaves defaultDaysInFilter at -1.
			this.defaultDaysInFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception ignoredException) {
		}

		// 最少必须有的记录和参数，装在Object[]中
		Object[] ret = new Object[10];
		// Slots 0 to 3 feed the boolean, progress, related document type and requisition type
		// lookups. Slot 2 is narrowed to PUC and MFO in prepared.
		ret[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		ret[1] = SysCodeHelper.getRecordSet("MTU_PROG");
		ret[2] = SysCodeHelper.getRecordSet("DOC_TYPE");
		ret[3] = BusinessTypeHelper.getByUserDocType(null, "MRQ");
		// Slots 4 to 9 are color, spec and edition data. Slots 6 to 8 configure the spread
		// columns, and the others fill pick list data sets.
		ret[4] = ColorHelper.getRecordSet();
		ret[5] = SpecHelper.getRecordSet();
		ret[6] = SpecHelper.getSpecValues();
		ret[7] = SpecHelper.getSpecCaptions();
		ret[8] = SpecHelper.getDefaultSpecNumber();
		ret[9] = SysCodeHelper.getRecordSet("EDITION");

		// 解析参数
		this.negativeQtyAllowed = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "MRQ" }, null));
		// An empty or missing entry falls back to WH below. With "WH|PT" the stored value becomes
		// "WH;PT".
		this.deliverableWarehTypes = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] { "MRQ" }, null);
		// The parameter separates types with "|", while the unit lookups use ";". Without a
		// setting, only "WH" is allowed.
		if (this.deliverableWarehTypes != null && this.deliverableWarehTypes.length() > 0)
			this.deliverableWarehTypes = this.deliverableWarehTypes.replaceAll("\\|", ";");
		else
			this.deliverableWarehTypes = "WH";
		this.receivableWarehTypes = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] { "MRQ" }, null);
		if (this.receivableWarehTypes != null && this.receivableWarehTypes.length() > 0)
			this.receivableWarehTypes = this.receivableWarehTypes.replaceAll("\\|", ";");
		else
			this.receivableWarehTypes = "WH";
		// Kept as the raw string; this class only hands it to the product input panel.
		this.stockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] { "MRQ" }, null);
		this.freezeAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "MRQ" }, null));
		// Registers the number field in masterComponents with the DOC_NUMBER_EDITABLE setting,
		// while initComponents creates the field as not editable.
		this.masterComponents.put(this.mrqNumField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "MRQ" }, null)));
		this.productFormula = DocProductClassColumnsExtender.getFormula("MRQ");

		// The warehouse scope setting is read once here. A later change takes effect only after
		// the frame loads its data again.
		this.warehScope = new PatternedCodeTable(SysParameterHelper.getValue("PSS_WAREHOUSE_SCOPE")).get(new String[] { "MRQ" }, null);
		// An empty scope setting falls back to "C", the mode that syncUnitScope rebuilds least
		// often.
		if (this.warehScope == null || this.warehScope.length() == 0)
			this.warehScope = "C";

		return ret;
	}

	/**
	 * Number of days, today included, that a new list filter covers. The default -1 leaves the
	 * filter dates empty.
	 */
	private int defaultDaysInFilter = -1;
	
	// 客户端数据加载完毕后进行一些额外的初始化，初始化数据结构等
	@SuppressWarnings("unchecked")
	protected void prepared(Object data) {
		Object[] records = (Object[]) data;
		RecordSet docTypes = (RecordSet) records[2];
		// The deletions below are made on a clone rather than on docTypes itself.
		RecordSet cloneDocTypes = (RecordSet) docTypes.clone();
		// Iterates backwards so deleting a record does not shift the indices still to be visited.
		// Only "PUC" and "MFO" remain as related document types.
		for (int i1 = cloneDocTypes.recordCount() - 1; i1 >= 0; i1--) {
			String docType = cloneDocTypes.getRecord(i1).getField("CODE").toString();
			if (!docType.equals("PUC") && !docType.equals("MFO")) // 相关单据只能是采购合同或制造订单
				cloneDocTypes.delete(i1);
		}

		// Each lookup set is filled from its slot. These sets back the pick lists defined in
		// initComponents, so descriptions resolve only after this point.
		DataSetHelper.loadFromRecordSet(this.sysCodeDataSet, (RecordSet) records[0]);
		DataSetHelper.loadFromRecordSet(this.progressDataSet, (RecordSet) records[1]);
		DataSetHelper.loadFromRecordSet(this.relDocTypeDataSet, cloneDocTypes);
		DataSetHelper.loadFromRecordSet(this.mrqTypeDataSet, (RecordSet) records[3]);
		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) records[4]);
		DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) records[5]);
		DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) records[9]);

		// Header layout for the spread spec columns comes from SpecHelper. The group column
		// SPEC_GRP_ID selects which spec group header applies to a line.
		this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// Columns that travel with the class key in spread view. The extender appends the
		// formula's extra class columns to this list and to the detail set.
		StringBuffer sourceColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE");
		DocProductClassColumnsExtender.extend(this.productFormula, this.detailDataSet, sourceColumns, null);
		// Defines how the spread view groups detail rows into one line per class, color and
		// edition, and spreads SPEC_NUM across columns. The product class columns collected above
		// travel with the class key.
		this.specTdDataSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*=" + sourceColumns.toString(), "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=REMARKS" });
		// Value columns carried on each spread line. The next call makes only QTY and VAL editable
		// there, matching the read-only delivered and received columns of the plain view.
		this.specTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S", "DELIV_QTY=#S", "DELIV_VAL=S", "RCV_QTY=#S", "RCV_VAL=S" });
		this.specTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL" });
		// Spec values and captions from prepareData define the expanded spec columns, and slot 8
		// gives the spec used by default.
		this.specTdDataSet.setExpandedKeyValues((ArrayList) records[6]);
		this.specTdDataSet.setExpandedKeyCaptions((HashMap) records[7]);
		this.specTdDataSet.setExpandedKeyName("SPEC_NUM");
		this.specTdDataSet.setDefaultExpandedKeyValue((Variant) records[8]);

		// Both status labels start hidden; showRowStatus shows them for suspended or cancelled
		// rows.
		this.suspendLabel.setVisible(false);
		this.cancelLabel.setVisible(false);
		boolean showStockCost = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
		VariantHolder errHolder = new VariantHolder();
		// Cost columns, totals and labels are hidden only when cost viewing is restricted and the
		// user lacks the view privilege.
		if (showStockCost && !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, errHolder)) {
			this.detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			this.detailDataSet.getColumn("VAL").setVisible(0);
			this.detailDataSet.getColumn("DELIV_VAL").setVisible(0);
			this.detailDataSet.getColumn("RCV_VAL").setVisible(0);
			this.summaryValCaption.setVisible(false);
			this.valSumLabel.setVisible(false);
			this.masterDataSet.getColumn("TTL_VAL").setVisible(0);
			this.masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
			this.masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
			this.ttlValFooterCaption.setVisible(false);
			this.ttlValSumLabel.setVisible(false);
			// Unbinding the fields, as well as hiding the columns, stops the basic info tab from
			// showing the values.
			this.ttlValField.setColumnName(null);
			this.ttlDelivValField.setColumnName(null);
			this.ttlRcvValField.setColumnName(null);
		}
		// Must be set before the filter variables below and before any privilege check on a row.
		this.dataPrivilegeType = SysParameterHelper.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
		// doClick runs the same listeners as a user click, so the spread view and panels are set
		// up the same way.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED")))
			this.spreadCheck.doClick();
		// Like the spread box, this click runs the item listener, which shows the panel and syncs
		// the unit scope.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE")))
			this.assistInputCheck.doClick();

		// The list filter applies the view privilege on the delivering warehouse only in the
		// vender-based privilege modes.
		this.dataSetFilterPanel.getVariables().put("PRIV_DELIV_WAREH", (this.dataPrivilegeType.equals("VENDER") || this.dataPrivilegeType.equals("WAREHOUSE AND VENDER")) ? "MATERIAL_REQUISITION_VIEW" : null);
		// The list filter gets the same deliverable types as the warehouse picker, so both offer
		// the same warehouses.
		this.dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", this.deliverableWarehTypes);

		// Input panel settings are applied after prepareData has parsed them.
		this.productInputPanel.setStockLimit(this.stockLimit);
		this.productInputPanel.setFreezeAtWrong(this.freezeAtWrongFormula);
	}

	// 权限验证。。。
	protected void checkPrivileges() throws Exception {
		// Document-level rights, checked against UNKNOWN_ID instead of a unit. Rights on one
		// document are checked separately by checkRowPrivilege with the row's own unit ids.
		VariantHolder errHolder = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "MATERIAL_REQUISITION_VIEW", Global.UNKNOWN_ID, errHolder);
		this.canInsert = SysUserPaHelper.validate(null, "MATERIAL_REQUISITION_ADD", Global.UNKNOWN_ID, errHolder);
		this.canModify = SysUserPaHelper.validate(null, "MATERIAL_REQUISITION_MODIFY", Global.UNKNOWN_ID, errHolder);
		this.canDelete = SysUserPaHelper.validate(null, "MATERIAL_REQUISITION_DELETE", Global.UNKNOWN_ID, errHolder);
	}

	// 检查权限的
	private boolean checkRowPrivilege(String paName, VariantHolder<String> error) {
		// The privilege is checked against the delivering warehouse, the receiving unit, or both,
		// depending on the configured mode. Any other value passes if either check passes. A null
		// id is checked as UNKNOWN_ID.
		if (this.dataPrivilegeType.equals("WAREHOUSE"))
			return SysUserPaHelper.validate(null, paName, this.masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"), error);
		else if (this.dataPrivilegeType.equals("VENDER"))
			return SysUserPaHelper.validate(null, paName, this.masterDataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID : this.masterDataSet.getBigDecimal("RCV_UNIT_ID"), error);
		else if (this.dataPrivilegeType.equals("WAREHOUSE AND VENDER"))
			return SysUserPaHelper.validate(null, paName, this.masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"), error) && SysUserPaHelper.validate(null, paName, this.masterDataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID : this.masterDataSet.getBigDecimal("RCV_UNIT_ID"), error);
		else
			return SysUserPaHelper.validate(null, paName, this.masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"), error) || SysUserPaHelper.validate(null, paName, this.masterDataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID : this.masterDataSet.getBigDecimal("RCV_UNIT_ID"), error);
	}

	// 根据状态显示界面
	protected void showStatus() {
		// The base class sets the standard toolbar state first. This override only turns further
		// actions off.
		super.showStatus();
		// With no row and no new row being edited, there is nothing for the document actions to
		// act on.
		if (!this.masterDataSet.isEditingNewRow() && this.masterDataSet.isEmpty()) {
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
		}
	}

	/**
	 * Adds nothing to the base detail status and is kept only as an override point.
	 */
	protected void showDetailStatus() {
		super.showDetailStatus();
	}

	@Override
	protected boolean canModifyRow() {
		// The current header row's progress and the suspended and cancelled flags decide whether
		// the base class allows editing.
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
		// Only documents still in "PG", neither suspended nor cancelled, can be edited.
		return (progress.equals("PG") && !suspended && !cancelled);
	}

	@Override
	protected boolean canDeleteRow() {
		// Same inputs as canModifyRow, with one more allowed stage.
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
		// Deletion also allows "CN", so a document one stage further on can still be removed.
		return ((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled);
	}

	// 显示某一行的状态
	protected void showRowStatus() {
		// Loads the flags of the row's requisition type into mrqTypeControl. Labels, the related
		// type combo and validateMaster then all agree with the row shown.
		this.mrqTypeControl.loadType(this.masterDataSet.getString("MRQ_TYPE"), this.mrqTypeDataSet);
		// Labels of required fields use activeCaption. A null foreground restores the
		// look-and-feel default for optional ones.
		this.relDocTypeLabel.setForeground(this.mrqTypeControl.relDocRequired ? SystemColor.activeCaption : null);
		// The related type combo can be used only when the row can be updated and the type leaves
		// the related document type open.
		this.relDocTypeCombo.setEnabled(this.masterDataSet.isEnableUpdate() && (this.mrqTypeControl.relDocType == null || this.mrqTypeControl.relDocType.length() == 0));
		this.relDocNumLabel.setForeground(this.mrqTypeControl.relDocRequired ? SystemColor.activeCaption : null);
		this.delivWarehNumLabel.setForeground(this.mrqTypeControl.delivWarehRequired ? SystemColor.activeCaption : null);
		this.rcvUnitNumLabel.setForeground(this.mrqTypeControl.rcvUnitRequired ? SystemColor.activeCaption : null);
		this.rcvWarehNumLabel.setForeground(this.mrqTypeControl.rcvWarehRequired ? SystemColor.activeCaption : null);

		// A row whose MAV_GEN flag is set has its receiving unit input and picker disabled.
		if (BoolStr.getBoolean(this.masterDataSet.getString("MAV_GEN"))) {
			this.rcvUnitNumField.setEditable(false);
			this.rcvUnitFindButton.setEnabled(false);
		}

		// These values come from the current row. The single-row branch uses all of them, and the
		// multi-row branch uses rcvUnitInvalid.
		boolean rcvUnitInvalid = BoolStr.getBoolean(this.masterDataSet.getString("RCV_UNIT_INVD"));
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

		this.suspendLabel.setVisible(suspended);
		this.cancelLabel.setVisible(cancelled);

		// All seven flags start false, and they stay false while the frame holds unsaved changes.
		boolean setConfirm = false;
		boolean setRedo = false;
		boolean setCheck = false;
		boolean setUncheck = false;
		boolean setSuspend = false;
		boolean setResume = false;
		boolean setAbolish = false;
		VariantHolder errHolder = new VariantHolder();
		// Multi-row actions are judged only when nothing is pending. With unsaved changes every
		// action stays disabled.
		if (!this.isModified()) {
			// A multi-selection is judged row by row. A single selection uses the current row's
			// values read above.
			if (this.listTable.getSelectedRowCount() > 1) {
				// Row events are suppressed while the cursor walks the selection, so listeners and
				// detail loading do not react to each row visited. The old state is restored in
				// finally.
				boolean oldValue = this.masterLoading;
				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);
				int oldRow = this.masterDataSet.getRow();
				try {
					int[] selectedRows = this.listTable.getSelectedRows();
					// Each flag starts true and is ANDed with each row's result, so one failing
					// row disables the action for the whole selection.
					setConfirm = true;
					setRedo = true;
					setCheck = true;
					setUncheck = true;
					setSuspend = true;
					setResume = true;
					setAbolish = true;
					// An action is enabled for a multi-selection only if every selected row allows
					// it. One row that fails turns it off for all.
					for (int selectedRow : selectedRows) {
						this.masterDataSet.goToRow(selectedRow);
						String selProgress = this.masterDataSet.getString("PROGRESS");
						boolean selSuspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
						boolean selCancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
						// Confirm needs stage PG, no suspension or cancellation, and the confirm
						// right on the row's units.
						setConfirm = setConfirm && selProgress.equals("PG") && !selSuspended && !selCancelled && this.checkRowPrivilege("MATERIAL_REQUISITION_CONFIRM", errHolder);
						// Redo needs CN, check needs CN or RK, and uncheck needs CK or DK. Each
						// also needs an active row and its own right.
						setRedo = setRedo && selProgress.equals("CN") && !selSuspended && !selCancelled && this.checkRowPrivilege("MATERIAL_REQUISITION_REDO", errHolder);
						setCheck = setCheck && (selProgress.equals("CN") || selProgress.equals("RK")) && !selSuspended && !selCancelled && this.checkRowPrivilege("MATERIAL_REQUISITION_CHECK", errHolder);
						setUncheck = setUncheck && (selProgress.equals("CK") || selProgress.equals("DK")) && !selSuspended && !selCancelled && this.checkRowPrivilege("MATERIAL_REQUISITION_UNCHECK", errHolder);
						// Suspending is blocked in the final stage. That stage is "DD" for a valid
						// receiving unit and "RD" when the receiving unit is invalid.
						setSuspend = setSuspend && !selSuspended && !selCancelled && !(!rcvUnitInvalid && selProgress.equals("DD") || rcvUnitInvalid && selProgress.equals("RD")) && this.checkRowPrivilege("MATERIAL_REQUISITION_SUSPEND", errHolder);
						// Resume is the only action for suspended rows, and cancelled rows allow
						// none.
						setResume = setResume && selSuspended && !selCancelled && this.checkRowPrivilege("MATERIAL_REQUISITION_RESUME", errHolder);
						// Abolish is allowed only in the listed stages, and only for rows that are
						// neither suspended nor cancelled.
						setAbolish = setAbolish && !selSuspended && !selCancelled && (selProgress.equals("PG") || selProgress.equals("CN") || selProgress.equals("CK") || selProgress.equals("RK") || selProgress.equals("DK")) && this.checkRowPrivilege("MATERIAL_REQUISITION_ABOLISH", errHolder);
					}
				} finally {
					this.masterDataSet.goToRow(oldRow);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = oldValue;
				}
			} else {
				// Single row: the same rules as the loop, applied to the current row. With
				// PROGRESS CN and the rights granted, redo, check, suspend and abolish are
				// enabled.
				setConfirm = progress.equals("PG") && !suspended && !cancelled && this.checkRowPrivilege("MATERIAL_REQUISITION_CONFIRM", errHolder);
				setRedo = progress.equals("CN") && !suspended && !cancelled && this.checkRowPrivilege("MATERIAL_REQUISITION_REDO", errHolder);
				setCheck = (progress.equals("CN") || progress.equals("RK")) && !suspended && !cancelled && this.checkRowPrivilege("MATERIAL_REQUISITION_CHECK", errHolder);
				setUncheck = (progress.equals("CK") || progress.equals("DK")) && !suspended && !cancelled && this.checkRowPrivilege("MATERIAL_REQUISITION_UNCHECK", errHolder);
				setSuspend = !suspended && !cancelled && !(!rcvUnitInvalid && progress.equals("DD") || rcvUnitInvalid && progress.equals("RD")) && this.checkRowPrivilege("MATERIAL_REQUISITION_SUSPEND", errHolder);
				setResume = suspended && !cancelled && this.checkRowPrivilege("MATERIAL_REQUISITION_RESUME", errHolder);
				setAbolish = !suspended && !cancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK") || progress.equals("RK") || progress.equals("DK")) && this.checkRowPrivilege("MATERIAL_REQUISITION_ABOLISH", errHolder);
			}
		}

		// Each action is first set to the opposite state and then to the real one. AbstractAction
		// fires a property change only when the value differs, so bound menu items are always
		// refreshed.
		this.confirmAction.setEnabled(!setConfirm);
		this.confirmAction.setEnabled(setConfirm);
		this.redoAction.setEnabled(!setRedo);
		this.redoAction.setEnabled(setRedo);
		this.checkAction.setEnabled(!setCheck);
		this.checkAction.setEnabled(setCheck);
		this.uncheckAction.setEnabled(!setUncheck);
		this.uncheckAction.setEnabled(setUncheck);
		this.suspendAction.setEnabled(!setSuspend);
		this.suspendAction.setEnabled(setSuspend);
		this.resumeAction.setEnabled(!setResume);
		this.resumeAction.setEnabled(setResume);
		this.abolishAction.setEnabled(!setAbolish);
		this.abolishAction.setEnabled(setAbolish);
	}

	/**
	 * Presets the document date range of a new list filter. A date column missing from the filter
	 * set is skipped, because hasColumn returns null for it.
	 */
	protected void initializeFilter(DataSet filterDataSet) {
		// The default of -1, or a failed parameter parse, leaves the filter dates untouched.
		if (defaultDaysInFilter > 0) {
			// One Calendar gives both dates. It is read once for today, then moved back for the
			// from date.
			Calendar calendar = Calendar.getInstance();
			final String toKey = "DOC_DATE#TO_DATE";
			if (filterDataSet.hasColumn(toKey) != null)
				filterDataSet.setDate(toKey, new Date(calendar.getTimeInMillis()));
			final String fromKey = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(fromKey) != null) {
				// The range includes today. With 7 days the from date is today minus 6, which
				// gives seven calendar days.
				calendar.add(Calendar.DAY_OF_MONTH, -(defaultDaysInFilter - 1));
				filterDataSet.setDate(fromKey, new Date(calendar.getTimeInMillis()));
			}
		}
	}
	
	/**
	 * Product record handed from a picker, batch add, the spread key validator or assisted input
	 * to the PROD_CODE validator. While it is set, the class and color validators skip their own
	 * lookups. The PROD_CODE validator clears it after use.
	 */
	private Record currentProdRecord = null;

	// 批量添加明细时，用这个来辅助定位产品
	protected void detailBatch() {
		// Multi-select product dialog. The second flag asks for several products, unlike the
		// single pick in the product code cell.
		RecordSet records = ProductSelectDialog.select(this, null, true, false);
		// A cancelled dialog returns null and leaves the detail set as it was.
		if (records != null) {
			// An untouched new row with no product is discarded rather than posted, so it cannot
			// fail validation before the batch.
			if (this.detailDataSet.isEditingNewRow() && this.detailDataSet.isNull("PROD_ID"))
				this.detailDataSet.cancel();
			else
				this.detailDataSet.post();
			// Each product gets its own new row. currentProdRecord is set before the code is
			// written, so the PROD_CODE validator uses it without a lookup.
			for (int i1 = 0; i1 < records.recordCount(); i1++) {
				this.currentProdRecord = records.getRecord(i1);
				this.detailDataSet.insertRow(false);
				this.detailDataSet.setString("PROD_CODE", this.currentProdRecord.getField("PROD_CODE").getString());
				// When the spread view is shown, the price is loaded here.
				if (this.detailTable.getDataSet() == this.specTdDataSet) {
					try {
						this.loadStockPrice(this.detailDataSet);
					} catch (Exception e) {
						// A price failure is rethrown as DataSetException. That stops the batch,
						// and products already posted stay on the document.
						throw new DataSetException(e.getMessage());
					}
				}
				// Each picked product starts with quantity 1.
				this.detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				// Posting each row runs detail validation, which numbers the row before the next
				// product is inserted.
				this.detailDataSet.post();
			}
		}
	}

	// ------------------------------------------------报表相关开始
	// 打印之前准备打印数据
	protected void prepareReport() {
		// Registers the print of the current document with the server before the report runs. A
		// refusal aborts printing with the server's message.
		VariantHolder errHolder = new VariantHolder();
		if (!DocPrintHelper.register("MRQ", this.masterDataSet.getBigDecimal("UNIT_ID"), this.masterDataSet.getString("MRQ_NUM"), errHolder))
			throw new RuntimeException((String) errHolder.value);
	}

	/**
	 * Picks which detail data set feeds the report named. With detailIndex 1 the first detail set
	 * is used.
	 */
	protected Object buildReportDataSource(String reportName) {
		// The report property is 1-based, while detailDataSets is 0-based.
		return this.detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("MRQ", reportName, "detailIndex")) - 1);
	}

	// -----------------------------------------------保存前数据检测开始
	// 校验抬头数据
	protected void validateMaster(ReadWriteRow data, ReadRow old) throws Exception {
		// Checks run in this order, and the first missing field throws with the component to
		// focus. The requisition type is always required, and the other fields depend on the flags
		// held in mrqTypeControl.
		if (data.getString("MRQ_TYPE").length() == 0)
			throw new ColumnRequiredException(data.getColumn("MRQ_TYPE"), this.mrqTypeCombo);
		// A type that requires a related document needs both its type and its number.
		if (this.mrqTypeControl.relDocRequired) {
			if (data.getString("REL_DOC_TYPE").length() == 0)
				throw new ColumnRequiredException(data.getColumn("REL_DOC_TYPE"), this.relDocTypeCombo);
			if (data.getString("REL_DOC_NUM").length() == 0)
				throw new ColumnRequiredException(data.getColumn("REL_DOC_NUM"), this.relDocNumField);
		}
		// The delivering warehouse sits on the master panel, which is always visible, so no tab is
		// switched for it.
		if (this.mrqTypeControl.delivWarehRequired && data.getString("DELIV_WAREH_NUM").length() == 0)
			throw new ColumnRequiredException(data.getColumn("DELIV_WAREH_NUM"), this.delivWarehNumField);
		if (this.mrqTypeControl.rcvUnitRequired && data.getString("RCV_UNIT_NUM").length() == 0) {
			// The tab holding the field is shown before the error, so the focused component is
			// visible.
			if (this.detailPane.getSelectedComponent() != this.basicInfoPanel)
				this.detailPane.setSelectedComponent(this.basicInfoPanel);
			throw new ColumnRequiredException(data.getColumn("RCV_UNIT_NUM"), this.rcvUnitNumField);
		}
		if (this.mrqTypeControl.rcvWarehRequired && data.getString("RCV_WAREH_NUM").length() == 0) {
			if (this.detailPane.getSelectedComponent() != this.basicInfoPanel)
				this.detailPane.setSelectedComponent(this.basicInfoPanel);
			throw new ColumnRequiredException(data.getColumn("RCV_WAREH_NUM"), this.rcvWarehNumField);
		}
	}

	// 校验明细数据
	@SuppressWarnings("hiding")
	protected void validateDetail(DataSet dataSet, ReadWriteRow data, ReadRow old) throws Exception {
		// Only the product detail set is checked here. Any other detail set passes unchanged.
		if (dataSet == this.detailDataSet) {
			// Each missing field first brings the detail tab forward, so the highlighted cell can
			// be seen.
			if (data.getString("PROD_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(data.getColumn("PROD_CODE"), this.detailTable);
			}
			// Price is required. When no stock cost exists, loadStockPrice fills in zero.
			if (data.isNull("UNIT_PRICE")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(data.getColumn("UNIT_PRICE"), this.detailTable);
			}
			if (data.isNull("QTY")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(data.getColumn("QTY"), this.detailTable);
			}
			// New rows always take the next line number, one above the MAX_LINE_NUM aggregate.
			// With a max of 5 the row becomes 6. Edited rows keep their number unless it is null.
			if (data.isNull("LINE_NUM") || dataSet.isEditingNewRow())
				data.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
			// A row number is assigned only when missing, using the same max-plus-one rule.
			if (data.isNull("ROW_NUM"))
				data.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
			// DocChecker applies its price rules after the line and row numbers are set.
			DocChecker.validatePrice(data, null);
		}
	}

	// --------------------------针对业务单据的方法开始----------------------
	private void runOperation(final Action action) {
		// The selection and cursor are captured on the calling thread, before the worker starts,
		// so later clicks do not change which rows are processed.
		final int[] selectedRows = this.listTable.getSelectedRows();
		// The cursor is remembered by internal row id, which a reload of other rows does not
		// change, so it can be restored afterwards.
		final long oldInternalRow = this.masterDataSet.getInternalRow();
		// Null means a single-row operation. The array is only allocated when more than one row is
		// selected.
		final long[] selectedInternalRows = selectedRows.length > 1 ? new long[selectedRows.length] : null;
		// work() runs on the worker. It calls the server and collects results, and leaves every
		// change to the data sets to the hook.
		this.worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// 根据操作确定要调用的远程方法名
				String mappedMethod = "";
				if (action instanceof ConfirmAction)
					mappedMethod = "confirm";
				else if (action instanceof RedoAction)
					mappedMethod = "redo";
				else if (action instanceof CheckAction)
					mappedMethod = "check";
				else if (action instanceof UncheckAction)
					mappedMethod = "uncheck";
				else if (action instanceof SuspendAction)
					mappedMethod = "suspend";
				else if (action instanceof ResumeAction)
					mappedMethod = "resume";
				else if (action instanceof AbolishAction)
					mappedMethod = "abolish";
				// 反射这个接口，获取它的接口方法
				Method method = MaterialRequisition.class.getMethod(mappedMethod, Object.class, VariantHolder.class, VariantHolder.class);
				// One remote stub serves every selected row of this operation.
				MaterialRequisition materialRequisition = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(MaterialRequisition.class);

				// Both holders are reused for all rows. dataHolder gets a fresh array before each
				// call, and errHolder keeps only the last message.
				VariantHolder dataHolder = new VariantHolder();
				VariantHolder errHolder = new VariantHolder();
				if (selectedInternalRows != null) {
					// Events are suppressed while the cursor walks the selection, the same way
					// showRowStatus does.
					boolean oldValue = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					int index = 0;
					// One result per selected row, kept in selection order so the hook can pair
					// them with selectedInternalRows.
					Object[] retData = new Object[selectedInternalRows.length];
					try {
						for (; index < selectedInternalRows.length; index++) {
							masterDataSet.goToRow(selectedRows[index]);
							// Internal row ids are saved because list positions may shift once
							// rows are reloaded. The hook at 759 uses these ids to find the same
							// rows again.
							selectedInternalRows[index] = masterDataSet.getInternalRow();
							// Three slots receive the updated entity from the server. Only the
							// first is created here.
							dataHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };
							// The remote method is picked by name from the action type, and all
							// seven share one signature. The first failure throws and stops the
							// loop, and rows already processed stay processed.
							if (!((Boolean)method.invoke(materialRequisition, buildKey(), dataHolder, errHolder)))
								throw new RemoteException((String) errHolder.value);
							// The filled holder value, an array of record sets, is kept for the
							// hook.
							retData[index] = dataHolder.value;
						}
					} finally {
						// The cursor, loading flag and events are restored even when a remote call
						// fails.
						masterDataSet.goToInternalRow(oldInternalRow);
						masterLoading = oldValue;
						masterDataSet.enableDataSetEvents(true);
					}
					// The hook receives this array as its Object argument and casts each element
					// back to RecordSet[].
					return retData;
				} else {
					// A single row acts on the current row, as given by buildKey.
					dataHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };
					if (!((Boolean)method.invoke(materialRequisition, buildKey(), dataHolder, errHolder)))
						throw new RemoteException((String) errHolder.value);
					return dataHolder.value;
				}
			}
		});

		// The hook receives work()'s return value and reloads each affected row from the server's
		// answer.
		this.worker.setHook(new WireWorker.Hook() {
			public void hook(Object object) {
				// The hook removes itself, so a later operation on the same worker does not reload
				// with this one's data.
				worker.setHook(null);
				if (selectedInternalRows != null) {
					boolean oldValue = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int index = 0; index < selectedInternalRows.length; index++) {
							// Moves to the row by its saved internal id rather than its list
							// position before loading that row's result.
							masterDataSet.goToInternalRow(selectedInternalRows[index]);
							// Each result is loaded into the row it came from, using the same
							// order as selectedInternalRows.
							loadEntity((RecordSet[]) ((Object[]) object)[index]);
						}
					} finally {
						masterDataSet.goToInternalRow(oldInternalRow);
						masterLoading = oldValue;
						masterDataSet.enableDataSetEvents(true);
					}
				} else
					loadEntity((RecordSet[]) object);

				// The status is refreshed after the reload, because the operation changed PROGRESS
				// or SUSPENDED.
				showStatus();
			}
		});

		// The worker is started only after both work and hook are set.
		this.worker.start();
	}

	/**
	 * The seven workflow actions, shared by the menu items and the status methods. runOperation
	 * tells them apart by class.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * Each action class differs from the others only in its caption and in the instance it hands
	 * to runOperation.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent evt) {
			runOperation(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent evt) {
			runOperation(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent evt) {
			runOperation(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent evt) {
			runOperation(uncheckAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOperation(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOperation(resumeAction);
		}
	}

	/**
	 * The only action that asks the user to confirm before calling the server.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Abolish runs only when the user confirms. Any other answer, or closing the dialog,
			// cancels it.
			if (JOptionPane.showConfirmDialog(MaterialRequisitionFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("MRQ")), MaterialRequisitionFrame.this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return; // User canceled

			runOperation(abolishAction);
		}
	}
	// ----------------------------------------------------数据结构变更开始-------------------------------------
	private Record currentProdClsRecord = null;
	/**
	 * Set by the EP class picker. The EP class validator uses it whenever it is non-null, without
	 * comparing codes, and then clears it.
	 */
	private Record epClsRecord = null;
	/**
	 * Set by the delivering warehouse picker. The validator reuses it only when its UNIT_NUM
	 * equals the entered number.
	 */
	private Record delivWarehRecord = null;
	/**
	 * Set by the receiving unit picker and reused by its validator only on a matching UNIT_NUM.
	 */
	private Record rcvUnitRecord = null;
	/**
	 * Set by the receiving warehouse picker and reused by its validator only on a matching
	 * UNIT_NUM.
	 */
	private Record rcvWarehRecord = null;
	/**
	 * Set by the color picker or the color lookup. While it is set, the product class validator
	 * returns early.
	 */
	private Record colorRecord = null;
	/**
	 * Set by the edition picker with the chosen edition record.
	 */
	private Record editionRecord = null;
	/**
	 * Set by the related document picker. The validator reuses it only when its MFO_NUM or PUC_NUM
	 * equals the entered number.
	 */
	private Record relDocRecord = null;

	// ---------------------------------------界面变量开始-------------------------------------
	private JdbTextField mtuNumField;
	private JLabel mtuNumLabel;
	private JdbLabel chkrNameLabel;
	private JdbLabel oprCodeLabel;
	private JPanel oprPanel;
	private JPanel progressPanel;
	private JdbLabel progressDescLabel;
	private JLabel cancelLabel;
	private JLabel suspendLabel;
	private JMenuItem abolishMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem suspendMenuItem;
	private JMenuItem uncheckMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem confirmMenuItem;
	private JdbTextField epNameField;
	private JLabel epNameLabel;
	private JdbButton epClsFindButton;
	private JdbTextField epClsCodeField;
	private JPanel epClsPanel;
	private JLabel epClsCodeLabel;
	/**
	 * Assisted input panel, hidden until assistInputCheck is ticked. The constructor sets its
	 * listener and quantity loader.
	 */
	private ProductInputPanel productInputPanel;
	/**
	 * Stock and sales info panel, hidden until assistInfoCheck is ticked. syncUnitScope builds its
	 * unit scope.
	 */
	private PssInfoPanel pssInfoPanel;
	private JPanel assistPanel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScroll;
	private JPanel remarksPanel;
	/**
	 * Switches the detail table between detailDataSet and the two-dimensional specTdDataSet.
	 */
	private JCheckBox spreadCheck;
	private JCheckBox assistInputCheck;
	private JCheckBox assistInfoCheck;
	private JLabel chkrLabel;
	private JdbLabel oprNameLabel;
	private JLabel oprLabel;
	private JdbLabel valSumLabel;
	private JLabel summaryValCaption;
	private JdbLabel qtySumLabel;
	private JLabel summaryQtyCaption;
	private JdbTextField delivWarehNameField;
	private JLabel delivWarehNameLabel;
	private JdbButton delivWarehFindButton;
	private JdbTextField delivWarehNumField;
	private JPanel delivWarehPanel;
	private JLabel delivWarehNumLabel;
	private JdbButton relDocNumFindButton;
	private JdbTextField relDocNumField;
	private JPanel relDocNumPanel;
	private JLabel relDocNumLabel;
	private JdbComboBox mrqTypeCombo;
	private JLabel mrqTypeLabel;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JdbTextField mrqNumField;
	private JLabel mrqNumLabel;
	private JPanel basicInfoPanel;
	private JdbComboBox relDocTypeCombo;
	private JLabel relDocTypeLabel;
	private JPanel summaryPanel;
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField opTimeField;
	private JLabel opTimeLabel;
	private JdbTextField ttlRcvValField;
	private JdbTextField ttlRcvQtyField;
	private JdbTextField ttlDelivValField;
	private JdbTextField ttlDelivQtyField;
	private JdbTextField ttlValField;
	private JdbTextField ttlQtyField;
	private JLabel ttlRcvValLabel;
	private JLabel ttlRcvQtyLabel;
	private JLabel ttlDelivValLabel;
	private JLabel ttlDelivQtyLabel;
	private JLabel ttlValCaption;
	private JLabel ttlQtyCaption;
	private JdbTextField mrqAutoChkDescField;
	private JLabel mrqAutoChkLabel;
	private JdbTextField mrqAutoGenDescField;
	private JLabel mrqAutoGenLabel;
	private JPanel basicSpacerPanel;
	private JdbTextField mavAutoChkDescField;
	private JLabel mavAutoChkLabel;
	private JdbTextField mavGenDescField;
	private JLabel mavGenLabel;
	private JdbTextField mavAutoGenDescField;
	private JLabel mavAutoGenLabel;
	private JdbTextField rcvUnitInvdDescField;
	private JLabel rcvUnitInvdLabel;
	private JdbTextField rcvWarehNameField;
	private JLabel rcvWarehNameLabel;
	private JdbButton rcvWarehFindButton;
	private JdbTextField rcvWarehNumField;
	private JPanel rcvWarehPanel;
	private JLabel rcvWarehNumLabel;
	private JdbTextField rcvUnitNameField;
	private JLabel rcvUnitNameLabel;
	private JdbButton rcvUnitFindButton;
	private JdbTextField rcvUnitNumField;
	private JPanel rcvUnitPanel;
	private JLabel rcvUnitNumLabel;
	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet progressDataSet;
	private StorageDataSet sysCodeDataSet;
	private StorageDataSet mrqTypeDataSet;
	private StorageDataSet relDocTypeDataSet;
	/**
	 * Two-dimensional view over detailDataSet. It is attached only while spreadCheck is ticked.
	 */
	private TdDataSet specTdDataSet;
	private JPanel footerSpacerPanel;
	private JdbLabel ttlValSumLabel;
	private JdbLabel ttlQtySumLabel;
	private JLabel ttlQtyFooterCaption;
	private JLabel ttlValFooterCaption;
	private StorageDataSet editionDataSet;
	private JPanel controlSpacerPanel;
	private JPanel controlInfoPanel;

	/**
	 * Defines the master and detail columns with their listeners and pick lists, then lays out the
	 * panels. Both data sets are given columns and opened before any data-aware component is bound
	 * to a column name.
	 */
	private void initComponents() throws Exception {
		// Lookup sets start empty and are filled in prepared. colorDataSet and specDataSet are
		// created later, just before the detail columns that pick from them.
		this.mrqTypeDataSet = new StorageDataSet();
		this.relDocTypeDataSet = new StorageDataSet();
		this.sysCodeDataSet = new StorageDataSet();
		this.progressDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();

		// ----------------------------------
		// * Columns definition for masterDataSet * //
		// ----------------------------------
		Column column1 = new Column();
		// Each column takes its definition from a model name of the form TABLE.COLUMN.
		column1.setModel("MRQ.UNIT_ID");
		column1.setVisible(0);

		Column column2 = new Column();
		column2.setModel("SYS_UNIT.UNIT_CODE");
		column2.setVisible(0);

		Column column3 = new Column();
		column3.setModel("SYS_UNIT.UNIT_NAME");
		column3.setVisible(0);

		Column column4 = new Column();
		column4.setModel("MRQ.MRQ_NUM");

		Column column5 = new Column();
		column5.setModel("MTU.DOC_DATE");

		Column column6 = new Column();
		column6.setModel("MRQ.MRQ_TYPE");
		// A type change reloads the type flags and writes the type's default flags into the row.
		column6.addColumnChangeListener(new MasterDataSetMrqTypeColumnChangeListener());
		column6.setVisible(0);

		Column column7 = new Column();
		column7.setModel("MRQ_TYPE.MRQ_TYPE_DESC");
		// The description is looked up in mrqTypeDataSet by MRQ_TYPE, and choosing a description
		// in the combo writes MRQ_TYPE.
		column7.setPickList(new PickListDescriptor(this.mrqTypeDataSet, new String[] { "MRQ_TYPE" }, new String[] { "DESCRIPTION" }, new String[] { "MRQ_TYPE" }, "DESCRIPTION", true));

		Column column8 = new Column();
		column8.setModel("MTU.MTU_TYPE");
		column8.setVisible(0);

		Column column9 = new Column();
		column9.setModel("MRQ.REL_DOC_TYPE");
		column9.setVisible(0);

		Column column10 = new Column();
		column10.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
		// Same pattern for the related document type, using the PUC and MFO set prepared from
		// DOC_TYPE.
		column10.setPickList(new PickListDescriptor(this.relDocTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "REL_DOC_TYPE" }, "DESCRIPTION", true));

		Column column11 = new Column();
		column11.setModel("MRQ.REL_DOC_UNIT_ID");
		column11.setVisible(0);

		Column column12 = new Column();
		column12.setModel("MRQ.REL_DOC_NUM");
		// The custom edit opens the related document picker, and the change listener checks the
		// number and copies data from the document.
		column12.addColumnCustomEditListener(new MasterDataSetRelDocNumColumnCustomEditListener());
		column12.addColumnChangeListener(new MasterDataSetRelDocNumColumnChangeListener());

		Column column13 = new Column();
		column13.setModel("MRQ.MTU_NUM");

		Column column14 = new Column();
		column14.setModel("MTU.DELIV_WAREH_ID");
		column14.setVisible(0);

		Column column15 = new Column();
		column15.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		// Delivering warehouse entry by number. Its validator resolves id and name, and its
		// changed handler resyncs the unit scope.
		column15.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
		column15.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());

		Column column16 = new Column();
		column16.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

		Column column17 = new Column();
		column17.setModel("MTU.MRQ_AUTO_GEN");
		column17.setVisible(0);

		Column column18 = new Column();
		column18.setModel("SYS_CODE_DESC.MRQ_AUTO_GEN_DESC");
		// The flag descriptions below all resolve through the shared BOOLEAN code table in
		// sysCodeDataSet.
		column18.setPickList(new PickListDescriptor(this.sysCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "MRQ_AUTO_GEN" }, "DESCRIPTION", true));

		Column column19 = new Column();
		column19.setModel("MTU.MRQ_AUTO_CHK");
		column19.setVisible(0);

		Column column20 = new Column();
		column20.setModel("SYS_CODE_DESC.MRQ_AUTO_CHK_DESC");
		column20.setPickList(new PickListDescriptor(this.sysCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "MRQ_AUTO_CHK" }, "DESCRIPTION", true));

		Column column21 = new Column();
		column21.setModel("MTU.RCV_UNIT_ID");
		column21.setVisible(0);

		Column column22 = new Column();
		column22.setModel("RCV_UNIT.RCV_UNIT_NUM");
		column22.addColumnCustomEditListener(new MasterDataSetRcvUnitNumColumnCustomEditListener());
		column22.addColumnChangeListener(new MasterDataSetRcvUnitNumColumnChangeListener());

		Column column23 = new Column();
		column23.setModel("RCV_UNIT.RCV_UNIT_NAME");

		Column column24 = new Column();
		column24.setModel("MTU.RCV_WAREH_ID");
		column24.setVisible(0);

		Column column25 = new Column();
		column25.setModel("RCV_WAREH.RCV_WAREH_NUM");
		column25.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
		column25.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());

		Column column26 = new Column();
		column26.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column column27 = new Column();
		column27.setModel("MTU.RCV_UNIT_INVD");
		column27.setVisible(0);

		Column column28 = new Column();
		column28.setModel("SYS_CODE_DESC.RCV_UNIT_INVD_DESC");
		column28.setPickList(new PickListDescriptor(this.sysCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "RCV_UNIT_INVD" }, "DESCRIPTION", true));

		Column column29 = new Column();
		column29.setModel("MTU.MAV_AUTO_GEN");
		column29.setVisible(0);

		Column column30 = new Column();
		column30.setModel("SYS_CODE_DESC.MAV_AUTO_GEN_DESC");
		column30.setPickList(new PickListDescriptor(this.sysCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "MAV_AUTO_GEN" }, "DESCRIPTION", true));

		Column column31 = new Column();
		column31.setModel("MTU.MAV_GEN");
		column31.setVisible(0);

		Column column32 = new Column();
		column32.setModel("SYS_CODE_DESC.MAV_GEN_DESC");
		column32.setPickList(new PickListDescriptor(this.sysCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "MAV_GEN" }, "DESCRIPTION", true));

		Column column33 = new Column();
		column33.setModel("MTU.MAV_AUTO_CHK");
		column33.setVisible(0);

		Column column34 = new Column();
		column34.setModel("SYS_CODE_DESC.MAV_AUTO_CHK_DESC");
		column34.setPickList(new PickListDescriptor(this.sysCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "MAV_AUTO_CHK" }, "DESCRIPTION", true));

		Column column35 = new Column();
		column35.setModel("MTU.EP_CLS_ID");
		column35.setVisible(0);

		Column column36 = new Column();
		column36.setModel("EP.EP_CLS_CODE");
		// Custom editable, so the cell offers a product class picker for the EP class.
		column36.setCustomEditable(true);
		column36.addColumnCustomEditListener(new MasterDataSetEpClsCodeColumnCustomEditListener());
		column36.addColumnChangeListener(new MasterDataSetEpClsCodeColumnChangeListener());

		Column column37 = new Column();
		column37.setModel("EP.EP_NAME");

		Column column38 = new Column();
		column38.setModel("MTU.TTL_QTY");

		Column column39 = new Column();
		column39.setModel("MTU.TTL_VAL");

		Column column40 = new Column();
		column40.setModel("MTU.TTL_DELIV_QTY");

		Column column41 = new Column();
		column41.setModel("MTU.TTL_DELIV_VAL");

		Column column42 = new Column();
		column42.setModel("MTU.TTL_RCV_QTY");

		Column column43 = new Column();
		column43.setModel("MTU.TTL_RCV_VAL");

		Column column44 = new Column();
		column44.setModel("MTU.OPR_ID");
		column44.setVisible(0);

		Column column45 = new Column();
		column45.setModel("OPR.OPR_CODE");

		Column column46 = new Column();
		column46.setModel("OPR.OPR_NAME");

		Column column47 = new Column();
		column47.setModel("MTU.OP_TIME");

		Column column48 = new Column();
		column48.setModel("MRQ.CHKR_ID");
		column48.setVisible(0);

		Column column49 = new Column();
		column49.setModel("CHKR.CHKR_NUM");

		Column column50 = new Column();
		column50.setModel("CHKR.CHKR_NAME");

		Column column51 = new Column();
		column51.setModel("MRQ.CHK_TIME");

		Column column52 = new Column();
		column52.setModel("MTU.EFFECTIVE");
		column52.setVisible(0);

		Column column53 = new Column();
		column53.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		column53.setPickList(new PickListDescriptor(this.sysCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));

		Column column54 = new Column();
		column54.setModel("MTU.PROGRESS");
		column54.setVisible(0);

		Column column55 = new Column();
		column55.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		// Progress descriptions come from the MTU_PROG code table, not the BOOLEAN one.
		column55.setPickList(new PickListDescriptor(this.progressDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));

		Column column56 = new Column();
		column56.setModel("MRQ.SUSPENDED");
		column56.setVisible(0);

		Column column57 = new Column();
		column57.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		column57.setPickList(new PickListDescriptor(this.sysCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));

		Column column58 = new Column();
		column58.setModel("MTU.CANCELLED");
		column58.setVisible(0);

		Column column59 = new Column();
		column59.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		column59.setPickList(new PickListDescriptor(this.sysCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));

		Column column60 = new Column();
		column60.setModel("MTU.REMARKS");

		Column column61 = new Column();
		column61.setModel("MTU.TTL_QTY");
		// A second column on TTL_QTY under another name holds the footer total of all listed
		// headers.
		column61.setColumnName("TTL_QTY_SUM");
		// Footer total summing TTL_QTY over all listed documents.
		column61.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		column61.setCalcType(2);

		Column column62 = new Column();
		column62.setModel("MTU.TTL_VAL");
		column62.setColumnName("TTL_VAL_SUM");
		column62.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
		column62.setCalcType(2);

		// The order of this array is the column order of masterDataSet.
		this.masterDataSet.setColumns(new Column[] { column1, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11, column12, column13, column14, column15, column16, column17, column18,
				column19, column20, column21, column22, column23, column24, column25, column26, column27, column28, column29, column30, column31, column32, column33, column34, column35, column36, column37, column38, column39, column40, column41, column42, column43, column44, column45,
				column46, column47, column48, column49, column50, column51, column52, column53, column54, column55, column56, column57, column58, column59, column60, column61, column62 });

		this.masterDataSet.open();

		// ----------------------------------
		// * Columns definition for detailDataSet * //
		// ----------------------------------
		this.colorDataSet = new StorageDataSet();

		this.specDataSet = new StorageDataSet();

		Column column63 = new Column();
		column63.setModel("MTU_DTL.PROD_ID");
		column63.setVisible(0);

		Column column64 = new Column();
		column64.setModel("PRODUCT.PROD_CODE");
		// Custom editable: the cell opens the single product picker.
		column64.setCustomEditable(true);
		column64.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		// The product code validator does the real resolution of a product.
		column64.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());

		Column column65 = new Column();
		column65.setModel("PROD_CLS.PROD_CLS_ID");
		column65.setVisible(0);

		Column column66 = new Column();
		column66.setCustomEditable(true);
		column66.setModel("PROD_CLS.PROD_CLS_CODE");
		column66.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		// Class entry by code, with a picker and a validator that fills class data and may set
		// color and edition.
		column66.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		column66.setVisible(0);

		Column column67 = new Column();
		column67.setModel("PROD_CLS.PROD_NAME");
		// The name comes from the product or class record and cannot be typed.
		column67.setEditable(false);

		Column column68 = new Column();
		column68.setModel("PROD_CLS.SPEC_GRP_ID");
		column68.setVisible(0);

		Column column69 = new Column();
		column69.setModel("PROD_CLS.QTY_DIGIT");
		column69.setVisible(0);

		Column column70 = new Column();
		column70.setModel("PRODUCT.COLOR_ID");
		// COLOR_ID's validator fills class data and the edition from a chosen color.
		column70.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		column70.setVisible(0);

		Column column71 = new Column();
		column71.setModel("COLOR.COLOR_CODE");
		column71.setCustomEditable(true);
		// The picker leaves its record in colorRecord for the COLOR_ID validator to use.
		column71.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		// The color code and name columns resolve through colorDataSet by COLOR_ID.
		column71.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column71.setVisible(0);

		Column column72 = new Column();
		column72.setModel("COLOR.COLOR_NAME");
		column72.setEditable(false);
		column72.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));

		Column column73 = new Column();
		column73.setModel("PRODUCT.SPEC_ID");
		column73.setVisible(0);

		Column column74 = new Column();
		column74.setModel("SPEC.SPEC_CODE");
		// Spec code, number and name are display lookups in specDataSet keyed by SPEC_ID, which
		// the product record sets.
		column74.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		column74.setVisible(0);

		Column column75 = new Column();
		column75.setModel("SPEC.SPEC_NUM");
		column75.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column75.setVisible(0);

		Column column76 = new Column();
		column76.setModel("SPEC.SPEC_NAME");
		column76.setEditable(false);
		column76.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));

		Column column77 = new Column();
		column77.setModel("PRODUCT.EDITION");
		column77.setCustomEditable(true);
		// Edition entry opens a picker limited to the row's product class.
		column77.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		column77.setVisible(0);

		Column column78 = new Column();
		column78.setModel("SYS_CODE_DESC.EDITION_DESC");
		column78.setEditable(false);
		// The edition description is looked up in the EDITION code table.
		column78.setPickList(new PickListDescriptor(this.editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));

		Column column79 = new Column();
		column79.setModel("MTU_DTL.UNIT_PRICE");
		// A price change recomputes VAL through calcValue.
		column79.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());

		Column column80 = new Column();
		column80.setModel("MTU_DTL.QTY");
		// Validates and rounds the quantity, then recomputes VAL.
		column80.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

		Column column81 = new Column();
		column81.setModel("MTU_DTL.VAL");
		// VAL is derived from price and quantity and cannot be typed.
		column81.setEditable(false);

		Column column82 = new Column();
		// Delivered and received quantities and values are read-only, since they are set outside
		// this frame.
		column82.setEditable(false);
		column82.setModel("MTU_DTL.DELIV_QTY");

		Column column83 = new Column();
		column83.setEditable(false);
		column83.setModel("MTU_DTL.DELIV_VAL");

		Column column84 = new Column();
		column84.setModel("MTU_DTL.RCV_QTY");
		column84.setEditable(false);

		Column column85 = new Column();
		column85.setModel("MTU_DTL.RCV_VAL");
		column85.setEditable(false);

		Column column86 = new Column();
		column86.setModel("MTU_DTL.REMARKS");

		Column column87 = new Column();
		// Line and row numbers are hidden. validateDetail assigns them from the two maximum
		// aggregates below.
		column87.setModel("MTU_DTL.LINE_NUM");
		column87.setVisible(0);

		Column column88 = new Column();
		column88.setModel("MTU_DTL.ROW_NUM");
		column88.setVisible(0);

		Column column89 = new Column();
		column89.setVisible(0);
		// Hidden aggregate holding the highest LINE_NUM, used when numbering new rows.
		column89.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column89.setCalcType(2);
		// Scale 0 and precision 6 keep the maximum an integer of up to six digits.
		column89.setScale(0);
		column89.setPrecision(6);
		column89.setDataType(Variant.BIGDECIMAL);
		column89.setColumnName("MAX_LINE_NUM");

		Column column90 = new Column();
		column90.setVisible(0);
		// Hidden aggregate holding the highest ROW_NUM, used in the same way.
		column90.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		column90.setCalcType(2);
		column90.setScale(0);
		column90.setPrecision(6);
		column90.setDataType(Variant.BIGDECIMAL);
		column90.setColumnName("MAX_ROW_NUM");

		Column column91 = new Column();
		column91.setModel("MTU_DTL.QTY");
		column91.setColumnName("QTY_SUM");
		// Detail footer total of QTY over the rows of the open document.
		column91.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		column91.setCalcType(2);

		Column column92 = new Column();
		column92.setModel("MTU_DTL.VAL");
		column92.setColumnName("VAL_SUM");
		column92.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		column92.setCalcType(2);

		this.detailDataSet.setColumns(new Column[] { column63, column64, column65, column66, column67, column68, column69, column70, column71, column72, column73, column74, column75, column76, column77, column78, column79, column80,
				column81, column82, column83, column84, column85, column86, column87, column88, column89, column90, column91, column92 });

		this.detailDataSet.open();
		// This listener sends assist info while the plain view is shown.
		this.detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

		// ======== this ========
		this.setTitle(DataModel.getDefault().getCaption("MRQ"));

		// ======== listTablePane ========
		{
			// Sizes are given in row heights: the list pane is 12 row heights wide and 10 high.
			this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 12, this.listTable.getRowHeight() * 10));
		}

		// ======== detailTablePane ========
		{
			// The detail pane is 32 row heights wide and 13 high.
			this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 32, this.detailTable.getRowHeight() * 13));
		}

		// ======== detailSummaryExtendedPanel ========
		{
			// Five-pixel gaps frame the two caption and value pairs of the detail summary.
			GridBagLayout gridBagLayout = new GridBagLayout();
			int[] rowHeights = new int[3];
			rowHeights[0] = 5;
			rowHeights[2] = 5;
			gridBagLayout.rowHeights = rowHeights;
			int[] columnWidths = new int[7];
			columnWidths[0] = 5;
			columnWidths[3] = 5;
			columnWidths[6] = 5;
			gridBagLayout.columnWidths = columnWidths;
			this.detailSummaryExtendedPanel.setLayout(gridBagLayout);
		}

		// ======== formFooterPanel ========
		{
			this.formFooterPanel.setLayout(new BorderLayout());
		}

		// ======== formPane ========
		{
			this.formPane.setResizeWeight(0.0);
		}

		// ======== masterPanel ========
		{
			// Label and field pairs sit in columns 1 and 2, 4 and 5, and 7 and 8, on rows 0, 2 and
			// 4, with 5-pixel gap columns and rows between them.
			GridBagLayout gridBagLayout = new GridBagLayout();
			int[] columnWidths = new int[10];
			columnWidths[0] = 5;
			columnWidths[3] = 5;
			columnWidths[6] = 5;
			columnWidths[9] = 5;
			gridBagLayout.columnWidths = columnWidths;
			int[] rowHeights = new int[7];
			rowHeights[1] = 5;
			rowHeights[3] = 5;
			rowHeights[5] = 5;
			gridBagLayout.rowHeights = rowHeights;
			this.masterPanel.setLayout(gridBagLayout);
		}

		// ---- mrqNumLabel ----
		this.mrqNumLabel = new JLabel();
		this.mrqNumLabel.setText(DataModel.getDefault().getLabel("MRQ.MRQ_NUM"));
		this.masterPanel.add(this.mrqNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mrqNumField ----
		this.mrqNumField = new JdbTextField();
		this.mrqNumField.setDataSet(this.masterDataSet);
		// prepareData registers this field in masterComponents with the DOC_NUMBER_EDITABLE
		// setting.
		this.mrqNumField.setEditable(false);
		this.mrqNumField.setColumnName("MRQ_NUM");
		this.mrqNumField.setColumns(10);
		this.masterPanel.add(this.mrqNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- docDateLabel ----
		this.docDateLabel = new JLabel();
		this.docDateLabel.setText(DataModel.getDefault().getLabel("MTU.DOC_DATE"));
		this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- docDateField ----
		this.docDateField = new JdbTextField();
		this.docDateField.setDataSet(this.masterDataSet);
		this.docDateField.setColumnName("DOC_DATE");
		this.docDateField.setEditable(false);
		this.docDateField.setColumns(10);
		this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mrqTypeLabel ----
		this.mrqTypeLabel = new JLabel();
		// Always drawn in the required color, since validateMaster always requires the requisition
		// type.
		this.mrqTypeLabel.setForeground(SystemColor.activeCaption);
		this.mrqTypeLabel.setText(DataModel.getDefault().getLabel("MRQ.MRQ_TYPE"));
		this.masterPanel.add(this.mrqTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mrqTypeCombo ----
		this.mrqTypeCombo = new JdbComboBox();
		this.mrqTypeCombo.setDataSet(this.masterDataSet);
		this.mrqTypeCombo.setColumnName("MRQ_TYPE_DESC");
		// A prototype of eight characters sets the combo's preferred width whatever the
		// descriptions are.
		this.mrqTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		this.masterPanel.add(this.mrqTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- relDocTypeLabel ----
		this.relDocTypeLabel = new JLabel();
		this.relDocTypeLabel.setText(DataModel.getDefault().getLabel("MRQ.REL_DOC_TYPE"));
		this.masterPanel.add(this.relDocTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- relDocTypeCombo ----
		this.relDocTypeCombo = new JdbComboBox();
		this.relDocTypeCombo.setDataSet(this.masterDataSet);
		this.relDocTypeCombo.setColumnName("REL_DOC_TYPE_DESC");
		this.relDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		this.masterPanel.add(this.relDocTypeCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- relDocNumLabel ----
		this.relDocNumLabel = new JLabel();
		this.relDocNumLabel.setText(DataModel.getDefault().getLabel("MRQ.REL_DOC_NUM"));
		this.masterPanel.add(this.relDocNumLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ======== relDocNumPanel ========
		{
			this.relDocNumPanel = new JPanel();
			this.relDocNumPanel.setLayout(new BorderLayout());
		}
		this.masterPanel.add(this.relDocNumPanel, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- relDocNumField ----
		this.relDocNumField = new JdbTextField();
		this.relDocNumField.setDataSet(this.masterDataSet);
		this.relDocNumField.setColumns(8);
		this.relDocNumField.setColumnName("REL_DOC_NUM");
		// A double-click on the field opens the related document.
		this.relDocNumField.addMouseListener(new RelDocNumFieldMouseListener());
		this.relDocNumPanel.add(this.relDocNumField);

		// ---- relDocNumFindButton ----
		this.relDocNumFindButton = new JdbButton();
		this.relDocNumFindButton.setDataSet(this.masterDataSet);
		this.relDocNumFindButton.setColumnName("REL_DOC_NUM");
		this.relDocNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.relDocNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.relDocNumPanel.add(this.relDocNumFindButton, BorderLayout.EAST);

		// ---- mtuNumLabel ----
		this.mtuNumLabel = new JLabel();
		this.mtuNumLabel.setText(DataModel.getDefault().getLabel("MRQ.MTU_NUM"));
		this.masterPanel.add(this.mtuNumLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mtuNumField ----
		this.mtuNumField = new JdbTextField();
		this.mtuNumField.setDataSet(this.masterDataSet);
		// The MTU number is shown only.
		this.mtuNumField.setEditable(false);
		this.mtuNumField.setColumnName("MTU_NUM");
		this.masterPanel.add(this.mtuNumField, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- delivWarehNumLabel ----
		this.delivWarehNumLabel = new JLabel();
		this.delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
		this.masterPanel.add(this.delivWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ======== delivWarehPanel ========
		{
			this.delivWarehPanel = new JPanel();
			this.delivWarehPanel.setLayout(new BorderLayout());
		}
		this.masterPanel.add(this.delivWarehPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- delivWarehNumField ----
		this.delivWarehNumField = new JdbTextField();
		this.delivWarehNumField.setDataSet(this.masterDataSet);
		this.delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
		this.delivWarehPanel.add(this.delivWarehNumField);

		// ---- delivWarehFindButton ----
		this.delivWarehFindButton = new JdbButton();
		this.delivWarehFindButton.setDataSet(this.masterDataSet);
		this.delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
		this.delivWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.delivWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.delivWarehPanel.add(this.delivWarehFindButton, BorderLayout.EAST);

		// ---- delivWarehNameLabel ----
		this.delivWarehNameLabel = new JLabel();
		this.delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
		this.masterPanel.add(this.delivWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- delivWarehNameField ----
		this.delivWarehNameField = new JdbTextField();
		this.delivWarehNameField.setDataSet(this.masterDataSet);
		this.delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
		this.delivWarehNameField.setEditable(false);
		// The name spans four grid columns, out to the right edge of the type column.
		this.masterPanel.add(this.delivWarehNameField, new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- qtySumLabel ----
		this.summaryQtyCaption = new JLabel();
		this.detailSummaryExtendedPanel.add(this.summaryQtyCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.summaryQtyCaption.setText(DataModel.getDefault().getLabel("MTU.TTL_QTY"));
		this.qtySumLabel = new JdbLabel();
		// Bound to the QTY_SUM aggregate of the detail set.
		this.qtySumLabel.setDataSet(this.detailDataSet);
		this.qtySumLabel.setColumnName("QTY_SUM");
		this.detailSummaryExtendedPanel.add(this.qtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- valSumLabel ----
		this.summaryValCaption = new JLabel();
		this.summaryValCaption.setText(DataModel.getDefault().getLabel("MTU.TTL_VAL"));
		this.detailSummaryExtendedPanel.add(this.summaryValCaption, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.valSumLabel = new JdbLabel();
		this.valSumLabel.setDataSet(this.detailDataSet);
		this.valSumLabel.setColumnName("VAL_SUM");
		this.detailSummaryExtendedPanel.add(this.valSumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ======== detailToolBar ========
		{

			// ---- assistInfoCheck ----
			this.assistInfoCheck = new JCheckBox();
			// Showing the info panel triggers a unit scope sync.
			this.assistInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
			this.assistInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
			this.detailToolBar.addSeparator();
			this.detailToolBar.add(this.assistInfoCheck);

			// ---- assistInputCheck ----
			this.assistInputCheck = new JCheckBox();
			this.assistInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
			this.assistInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
			this.detailToolBar.add(this.assistInputCheck);

			// ---- spreadCheck ----
			this.spreadCheck = new JCheckBox();
			// Posts pending edits and swaps the table's data set. prepared runs the same code
			// through doClick.
			this.spreadCheck.addActionListener(new DetailSpreadedCheckActionListener());
			this.spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
			this.detailToolBar.add(this.spreadCheck);
		}

		// ---- specTdDataSet ----
		this.specTdDataSet = new TdDataSet();
		this.specTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
		// Resolves the product of a spread line from its class, color, spec and edition keys.
		this.specTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

		// ======== basicInfoPanel ========
		{
			// Rows 1 to 13 hold field pairs, with 5-pixel gaps on the even rows.
			this.basicInfoPanel = new JPanel();
			GridBagLayout gridBagLayout = new GridBagLayout();
			int[] rowHeights = new int[17];
			rowHeights[0] = 5;
			rowHeights[2] = 5;
			rowHeights[4] = 5;
			rowHeights[6] = 5;
			rowHeights[8] = 5;
			rowHeights[10] = 5;
			rowHeights[12] = 5;
			rowHeights[14] = 5;
			rowHeights[16] = 5;
			gridBagLayout.rowHeights = rowHeights;
			int[] columnWidths = new int[10];
			columnWidths[0] = 5;
			columnWidths[3] = 5;
			columnWidths[6] = 5;
			columnWidths[9] = 5;
			gridBagLayout.columnWidths = columnWidths;
			this.basicInfoPanel.setLayout(gridBagLayout);
		}
		this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, null);

		// ---- rcvUnitNumLabel ----
		this.rcvUnitNumLabel = new JLabel();
		this.rcvUnitNumLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NUM"));
		this.basicInfoPanel.add(this.rcvUnitNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ======== rcvUnitPanel ========
		{
			this.rcvUnitPanel = new JPanel();
			this.rcvUnitPanel.setLayout(new BorderLayout());
		}
		this.basicInfoPanel.add(this.rcvUnitPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- rcvUnitNumField ----
		this.rcvUnitNumField = new JdbTextField();
		this.rcvUnitNumField.setDataSet(this.masterDataSet);
		this.rcvUnitNumField.setColumnName("RCV_UNIT_NUM");
		this.rcvUnitPanel.add(this.rcvUnitNumField);

		// ---- rcvUnitFindButton ----
		this.rcvUnitFindButton = new JdbButton();
		this.rcvUnitFindButton.setDataSet(this.masterDataSet);
		this.rcvUnitFindButton.setColumnName("RCV_UNIT_NUM");
		this.rcvUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.rcvUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.rcvUnitPanel.add(this.rcvUnitFindButton, BorderLayout.EAST);

		// ---- rcvUnitNameLabel ----
		this.rcvUnitNameLabel = new JLabel();
		this.rcvUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NAME"));
		this.basicInfoPanel.add(this.rcvUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- rcvUnitNameField ----
		this.rcvUnitNameField = new JdbTextField();
		this.rcvUnitNameField.setDataSet(this.masterDataSet);
		this.rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
		this.rcvUnitNameField.setEditable(false);
		this.basicInfoPanel.add(this.rcvUnitNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- rcvWarehNumLabel ----
		this.rcvWarehNumLabel = new JLabel();
		this.rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
		this.basicInfoPanel.add(this.rcvWarehNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ======== rcvWarehPanel ========
		{
			this.rcvWarehPanel = new JPanel();
			this.rcvWarehPanel.setLayout(new BorderLayout());
		}
		this.basicInfoPanel.add(this.rcvWarehPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- rcvWarehNumField ----
		this.rcvWarehNumField = new JdbTextField();
		this.rcvWarehNumField.setDataSet(this.masterDataSet);
		this.rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
		this.rcvWarehPanel.add(this.rcvWarehNumField);

		// ---- rcvWarehFindButton ----
		this.rcvWarehFindButton = new JdbButton();
		this.rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
		this.rcvWarehFindButton.setDataSet(this.masterDataSet);
		this.rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.rcvWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		// AFTER_LINE_ENDS puts the button at the line end, the right side in a left-to-right
		// layout, like EAST on the other find buttons.
		this.rcvWarehPanel.add(this.rcvWarehFindButton, BorderLayout.AFTER_LINE_ENDS);

		// ---- rcvWarehNameLabel ----
		this.rcvWarehNameLabel = new JLabel();
		this.rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
		this.basicInfoPanel.add(this.rcvWarehNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- rcvWarehNameField ----
		this.rcvWarehNameField = new JdbTextField();
		this.rcvWarehNameField.setDataSet(this.masterDataSet);
		this.rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
		this.rcvWarehNameField.setEditable(false);
		this.basicInfoPanel.add(this.rcvWarehNameField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- epClsCodeLabel ----
		this.epClsCodeLabel = new JLabel();
		this.epClsCodeLabel.setText(DataModel.getDefault().getLabel("EP.EP_CLS_CODE"));
		this.basicInfoPanel.add(this.epClsCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ======== epClsPanel ========
		{
			this.epClsPanel = new JPanel();
			this.epClsPanel.setLayout(new BorderLayout());
		}
		this.basicInfoPanel.add(this.epClsPanel, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- epClsCodeField ----
		this.epClsCodeField = new JdbTextField();
		this.epClsCodeField.setDataSet(this.masterDataSet);
		this.epClsCodeField.setColumnName("EP_CLS_CODE");
		this.epClsPanel.add(this.epClsCodeField);

		// ---- epClsFindButton ----
		this.epClsFindButton = new JdbButton();
		this.epClsFindButton.setColumnName("EP_CLS_CODE");
		this.epClsFindButton.setDataSet(this.masterDataSet);
		this.epClsFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.epClsFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.epClsPanel.add(this.epClsFindButton, BorderLayout.AFTER_LINE_ENDS);

		// ---- epNameLabel ----
		this.epNameLabel = new JLabel();
		this.epNameLabel.setText(DataModel.getDefault().getLabel("EP.EP_NAME"));
		this.basicInfoPanel.add(this.epNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- epNameField ----
		this.epNameField = new JdbTextField();
		this.epNameField.setDataSet(this.masterDataSet);
		this.epNameField.setColumnName("EP_NAME");
		this.epNameField.setEditable(false);
		this.basicInfoPanel.add(this.epNameField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlQtyCaption ----
		this.ttlQtyCaption = new JLabel();
		this.ttlQtyCaption.setText(DataModel.getDefault().getLabel("MTU.TTL_QTY"));
		this.basicInfoPanel.add(this.ttlQtyCaption, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlQtyField ----
		this.ttlQtyField = new JdbTextField();
		this.ttlQtyField.setDataSet(this.masterDataSet);
		this.ttlQtyField.setColumnName("TTL_QTY");
		this.ttlQtyField.setEditable(false);
		this.basicInfoPanel.add(this.ttlQtyField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlValCaption ----
		this.ttlValCaption = new JLabel();
		this.ttlValCaption.setText(DataModel.getDefault().getLabel("MTU.TTL_VAL"));
		this.basicInfoPanel.add(this.ttlValCaption, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlValField ----
		this.ttlValField = new JdbTextField();
		this.ttlValField.setDataSet(this.masterDataSet);
		this.ttlValField.setColumnName("TTL_VAL");
		this.ttlValField.setEditable(false);
		this.basicInfoPanel.add(this.ttlValField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlDelivQtyLabel ----
		this.ttlDelivQtyLabel = new JLabel();
		this.ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("MTU.TTL_DELIV_QTY"));
		this.basicInfoPanel.add(this.ttlDelivQtyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlDelivQtyField ----
		this.ttlDelivQtyField = new JdbTextField();
		this.ttlDelivQtyField.setDataSet(this.masterDataSet);
		this.ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
		this.ttlDelivQtyField.setEditable(false);
		this.basicInfoPanel.add(this.ttlDelivQtyField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlDelivValLabel ----
		this.ttlDelivValLabel = new JLabel();
		this.ttlDelivValLabel.setText(DataModel.getDefault().getLabel("MTU.TTL_DELIV_VAL"));
		this.basicInfoPanel.add(this.ttlDelivValLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlDelivValField ----
		this.ttlDelivValField = new JdbTextField();
		this.ttlDelivValField.setDataSet(this.masterDataSet);
		this.ttlDelivValField.setColumnName("TTL_DELIV_VAL");
		this.ttlDelivValField.setEditable(false);
		this.basicInfoPanel.add(this.ttlDelivValField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlRcvQtyLabel ----
		this.ttlRcvQtyLabel = new JLabel();
		this.ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("MTU.TTL_RCV_QTY"));
		this.basicInfoPanel.add(this.ttlRcvQtyLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlRcvQtyField ----
		this.ttlRcvQtyField = new JdbTextField();
		this.ttlRcvQtyField.setDataSet(this.masterDataSet);
		this.ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
		this.ttlRcvQtyField.setEditable(false);
		this.basicInfoPanel.add(this.ttlRcvQtyField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlRcvValLabel ----
		this.ttlRcvValLabel = new JLabel();
		this.ttlRcvValLabel.setText(DataModel.getDefault().getLabel("MTU.TTL_RCV_VAL"));
		this.basicInfoPanel.add(this.ttlRcvValLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlRcvValField ----
		this.ttlRcvValField = new JdbTextField();
		this.ttlRcvValField.setDataSet(this.masterDataSet);
		this.ttlRcvValField.setColumnName("TTL_RCV_VAL");
		this.ttlRcvValField.setEditable(false);
		this.basicInfoPanel.add(this.ttlRcvValField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- opTimeLabel ----
		this.opTimeLabel = new JLabel();
		this.opTimeLabel.setText(DataModel.getDefault().getLabel("MTU.OP_TIME"));
		this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- opTimeField ----
		this.opTimeField = new JdbTextField();
		this.opTimeField.setDataSet(this.masterDataSet);
		this.opTimeField.setEditable(false);
		this.opTimeField.setColumnName("OP_TIME");
		this.basicInfoPanel.add(this.opTimeField, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- chkTimeLabel ----
		this.chkTimeLabel = new JLabel();
		this.chkTimeLabel.setText(DataModel.getDefault().getLabel("MRQ.CHK_TIME"));
		this.basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- chkTimeField ----
		this.chkTimeField = new JdbTextField();
		this.chkTimeField.setDataSet(this.masterDataSet);
		this.chkTimeField.setEditable(false);
		this.chkTimeField.setColumnName("CHK_TIME");
		this.basicInfoPanel.add(this.chkTimeField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- basicSpacerPanel ----
		this.basicSpacerPanel = new JPanel();
		// The spacer takes all extra height, which keeps the field rows at the top of the tab.
		this.basicInfoPanel.add(this.basicSpacerPanel, new GridBagConstraints(1, 14, 8, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// ======== controlInfoPanel ========
		{
			this.controlInfoPanel = new JPanel();
			GridBagLayout gridBagLayout = new GridBagLayout();
			int[] rowHeights = new int[5];
			rowHeights[0] = 5;
			rowHeights[2] = 5;
			rowHeights[4] = 5;
			gridBagLayout.rowHeights = rowHeights;
			int[] columnWidths = new int[10];
			columnWidths[0] = 5;
			columnWidths[3] = 5;
			columnWidths[6] = 5;
			columnWidths[9] = 5;
			gridBagLayout.columnWidths = columnWidths;
			this.controlInfoPanel.setLayout(gridBagLayout);
		}
		this.detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, this.controlInfoPanel, null);

		// ---- rcvUnitInvdLabel ----
		this.rcvUnitInvdLabel = new JLabel();
		this.rcvUnitInvdLabel.setText(DataModel.getDefault().getLabel("MTU.RCV_UNIT_INVD"));
		this.controlInfoPanel.add(this.rcvUnitInvdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- rcvUnitInvdDescField ----
		this.rcvUnitInvdDescField = new JdbTextField();
		this.rcvUnitInvdDescField.setDataSet(this.masterDataSet);
		this.rcvUnitInvdDescField.setEditable(false);
		this.rcvUnitInvdDescField.setColumnName("RCV_UNIT_INVD_DESC");
		this.controlInfoPanel.add(this.rcvUnitInvdDescField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mavAutoGenLabel ----
		this.mavAutoGenLabel = new JLabel();
		this.mavAutoGenLabel.setText(DataModel.getDefault().getLabel("MTU.MAV_AUTO_GEN"));
		this.controlInfoPanel.add(this.mavAutoGenLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mavAutoGenDescField ----
		this.mavAutoGenDescField = new JdbTextField();
		this.mavAutoGenDescField.setEditable(false);
		this.mavAutoGenDescField.setDataSet(this.masterDataSet);
		this.mavAutoGenDescField.setColumnName("MAV_AUTO_GEN_DESC");
		this.controlInfoPanel.add(this.mavAutoGenDescField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mavGenLabel ----
		this.mavGenLabel = new JLabel();
		this.mavGenLabel.setText(DataModel.getDefault().getLabel("MTU.MAV_GEN"));
		this.controlInfoPanel.add(this.mavGenLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mavGenDescField ----
		this.mavGenDescField = new JdbTextField();
		this.mavGenDescField.setDataSet(this.masterDataSet);
		this.mavGenDescField.setColumnName("MAV_GEN_DESC");
		this.mavGenDescField.setEditable(false);
		this.controlInfoPanel.add(this.mavGenDescField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mavAutoChkLabel ----
		this.mavAutoChkLabel = new JLabel();
		this.mavAutoChkLabel.setText(DataModel.getDefault().getLabel("MTU.MAV_AUTO_CHK"));
		this.controlInfoPanel.add(this.mavAutoChkLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mavAutoChkDescField ----
		this.mavAutoChkDescField = new JdbTextField();
		this.mavAutoChkDescField.setEditable(false);
		this.mavAutoChkDescField.setDataSet(this.masterDataSet);
		this.mavAutoChkDescField.setColumnName("MAV_AUTO_CHK_DESC");
		this.controlInfoPanel.add(this.mavAutoChkDescField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mrqAutoGenLabel ----
		this.mrqAutoGenLabel = new JLabel();
		this.mrqAutoGenLabel.setText(DataModel.getDefault().getLabel("MTU.MRQ_AUTO_GEN"));
		this.controlInfoPanel.add(this.mrqAutoGenLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mrqAutoGenDescField ----
		this.mrqAutoGenDescField = new JdbTextField();
		this.mrqAutoGenDescField.setDataSet(this.masterDataSet);
		this.mrqAutoGenDescField.setColumnName("MRQ_AUTO_GEN_DESC");
		this.mrqAutoGenDescField.setEditable(false);
		this.controlInfoPanel.add(this.mrqAutoGenDescField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mrqAutoChkLabel ----
		this.mrqAutoChkLabel = new JLabel();
		this.mrqAutoChkLabel.setText(DataModel.getDefault().getLabel("MTU.MRQ_AUTO_CHK"));
		this.controlInfoPanel.add(this.mrqAutoChkLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- mrqAutoChkDescField ----
		this.mrqAutoChkDescField = new JdbTextField();
		this.mrqAutoChkDescField.setDataSet(this.masterDataSet);
		this.mrqAutoChkDescField.setColumnName("MRQ_AUTO_CHK_DESC");
		this.mrqAutoChkDescField.setEditable(false);
		this.controlInfoPanel.add(this.mrqAutoChkDescField, new GridBagConstraints(8, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ======== controlSpacerPanel ========
		{
			this.controlSpacerPanel = new JPanel();
			this.controlSpacerPanel.setLayout(new BorderLayout());
		}
		// The spacer gets the leftover height of the control tab.
		this.controlInfoPanel.add(this.controlSpacerPanel, new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// ======== remarksPanel ========
		{
			this.remarksPanel = new JPanel();
			this.remarksPanel.setLayout(new BorderLayout());
		}
		this.detailPane.addTab(DataModel.getDefault().getCaption("MTU.REMARKS"), null, this.remarksPanel, null);

		// ======== remarksScroll ========
		this.remarksScroll = new JScrollPane();
		this.remarksPanel.add(this.remarksScroll);

		// ---- remarksArea ----
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(this.masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScroll.setViewportView(this.remarksArea);

		// ======== assistPanel ========
		{
			this.assistPanel = new JPanel();
			this.assistPanel.setLayout(new BorderLayout());
		}
		// Both assist panels live in one panel at the top of the detail footer: info above, input
		// below.
		this.detailFooterPanel.add(this.assistPanel, BorderLayout.NORTH);

		// ---- pssInfoPanel ----
		this.pssInfoPanel = new PssInfoPanel();
		this.assistPanel.add(this.pssInfoPanel, BorderLayout.NORTH);
		this.pssInfoPanel.setVisible(false);

		// ---- productInputPanel ----
		this.productInputPanel = new ProductInputPanel();
		this.assistPanel.add(this.productInputPanel, BorderLayout.SOUTH);
		this.productInputPanel.setVisible(false);

		// ======== extOpMenu ========
		{

			// ---- confirmMenuItem ----
			this.confirmMenuItem = new JMenuItem();
			this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
			// setAction takes the text from the action's name, which is the same caption.
			this.confirmMenuItem.setAction(this.confirmAction);
			this.extOpMenu.add(this.confirmMenuItem);

			// ---- redoMenuItem ----
			this.redoMenuItem = new JMenuItem();
			this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
			this.redoMenuItem.setAction(this.redoAction);
			this.extOpMenu.add(this.redoMenuItem);
			this.extOpMenu.addSeparator();

			// ---- checkMenuItem ----
			this.checkMenuItem = new JMenuItem();
			this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
			this.checkMenuItem.setAction(this.checkAction);
			this.extOpMenu.add(this.checkMenuItem);

			// ---- uncheckMenuItem ----
			this.uncheckMenuItem = new JMenuItem();
			this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
			this.uncheckMenuItem.setAction(this.uncheckAction);
			this.extOpMenu.add(this.uncheckMenuItem);
			this.extOpMenu.addSeparator();

			// ---- suspendMenuItem ----
			this.suspendMenuItem = new JMenuItem();
			this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
			this.suspendMenuItem.setAction(this.suspendAction);
			this.extOpMenu.add(this.suspendMenuItem);

			// ---- resumeMenuItem ----
			this.resumeMenuItem = new JMenuItem();
			this.resumeMenuItem.setAction(this.resumeAction);
			this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
			this.extOpMenu.add(this.resumeMenuItem);
			this.extOpMenu.addSeparator();

			// ---- abolishMenuItem ----
			this.abolishMenuItem = new JMenuItem();
			this.abolishMenuItem.setAction(this.abolishAction);
			this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
			this.extOpMenu.add(this.abolishMenuItem);
		}

		// ======== progressPanel ========
		{
			this.progressPanel = new JPanel();
			// Progress and the suspended and cancelled markers sit on the left of the form footer.
			this.formFooterPanel.add(this.progressPanel, BorderLayout.WEST);

			// ---- progressDescLabel ----
			this.progressDescLabel = new JdbLabel();
			this.progressDescLabel.setDataSet(this.masterDataSet);
			this.progressDescLabel.setColumnName("PROGRESS_DESC");
			this.progressPanel.add(this.progressDescLabel);

			// ---- suspendLabel ----
			this.suspendLabel = new JLabel();
			this.suspendLabel.setForeground(SystemColor.RED);
			this.progressPanel.add(this.suspendLabel);
			this.suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

			// ---- cancelLabel ----
			this.cancelLabel = new JLabel();
			this.cancelLabel.setForeground(SystemColor.RED);
			this.progressPanel.add(this.cancelLabel);
			this.cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		}

		// ======== oprPanel ========
		{
			this.oprPanel = new JPanel();
			GridBagLayout gridBagLayout = new GridBagLayout();
			int[] rowHeights = new int[3];
			rowHeights[0] = 5;
			rowHeights[2] = 5;
			gridBagLayout.rowHeights = rowHeights;
			int[] columnWidths = new int[11];
			columnWidths[0] = 5;
			columnWidths[3] = 5;
			columnWidths[5] = 5;
			columnWidths[8] = 5;
			columnWidths[10] = 5;
			gridBagLayout.columnWidths = columnWidths;
			this.oprPanel.setLayout(gridBagLayout);
			// Operator and checker labels sit on the right of the form footer.
			this.formFooterPanel.add(this.oprPanel, BorderLayout.EAST);

			// ---- oprLabel ----
			this.oprLabel = new JLabel();
			this.oprPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

			// ---- oprCodeLabel ----
			this.oprCodeLabel = new JdbLabel();
			this.oprCodeLabel.setDataSet(this.masterDataSet);
			this.oprCodeLabel.setColumnName("OPR_CODE");
			this.oprPanel.add(this.oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ---- oprNameLabel ----
			this.oprNameLabel = new JdbLabel();
			this.oprPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			this.oprNameLabel.setDataSet(this.masterDataSet);
			this.oprNameLabel.setColumnName("OPR_NAME");

			// ---- chkrLabel ----
			this.chkrLabel = new JLabel();
			this.oprPanel.add(this.chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

			// ---- chkrCodeLabel ----
			JdbLabel chkrCodeLabel = new JdbLabel();
			chkrCodeLabel.setDataSet(this.masterDataSet);
			chkrCodeLabel.setColumnName("CHKR_NUM");
			this.oprPanel.add(chkrCodeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ---- chkrNameLabel ----
			this.chkrNameLabel = new JdbLabel();
			this.oprPanel.add(this.chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			this.chkrNameLabel.setDataSet(this.masterDataSet);
			this.chkrNameLabel.setColumnName("CHKR_NAME");
		}

		// ======== summaryPanel ========
		{
			this.summaryPanel = new JPanel();
			this.detailSummaryExtendedPanel.add(this.summaryPanel, new GridBagConstraints(6, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ======== footerExtendedPanel ========
			GridBagLayout gridBagLayout = new GridBagLayout();
			int[] columnWidths = new int[7];
			columnWidths[0] = 5;
			columnWidths[3] = 5;
			columnWidths[6] = 5;
			gridBagLayout.columnWidths = columnWidths;
			// The inherited footer panel shows the list-wide totals of quantity and value.
			this.footerExtendedPanel.setLayout(gridBagLayout);

			// ---- ttlQtyFooterCaption ----
			this.ttlQtyFooterCaption = new JLabel();
			this.ttlQtyFooterCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
			this.footerExtendedPanel.add(this.ttlQtyFooterCaption, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// ---- ttlQtySumLabel ----
			this.ttlQtySumLabel = new JdbLabel();
			// Placeholder text shown until the bound aggregate supplies a sum.
			this.ttlQtySumLabel.setText("0");
			this.ttlQtySumLabel.setDataSet(this.masterDataSet);
			this.ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
			this.footerExtendedPanel.add(this.ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ---- ttlValFooterCaption ----
			this.ttlValFooterCaption = new JLabel();
			this.ttlValFooterCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
			this.footerExtendedPanel.add(this.ttlValFooterCaption, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// ---- ttlValSumLabel ----
			this.ttlValSumLabel = new JdbLabel();
			this.ttlValSumLabel.setText("0");
			this.ttlValSumLabel.setDataSet(this.masterDataSet);
			this.ttlValSumLabel.setColumnName("TTL_VAL_SUM");
			this.footerExtendedPanel.add(this.ttlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ---- footerSpacerPanel ----
			this.footerSpacerPanel = new JPanel();
			this.footerExtendedPanel.add(this.footerSpacerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
	}

	/**
	 * Switches the detail table between the plain detail set and the spread view.
	 */
	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				// Pending edits are posted before the table switches views. If posting fails, the
				// checkbox is reverted and the error reported, and the view stays as it was.
				detailTable.getDataSet().post();
			} catch (DataSetException exception) {
				spreadCheck.setSelected(!spreadCheck.isSelected());
				// A registered exception listener shows the error. Without one, the exception is
				// rethrown to the caller.
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(detailDataSet, detailTable, exception));
				else
					throw exception;

				return;
			}
			if (spreadCheck.isSelected()) {
				// The spread set is attached to the detail set before the table switches to it, so
				// the table gets a populated view.
				specTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(specTdDataSet);
				// While spread, the detail set is registered as having a two-dimensional view, and
				// it is unregistered when switching back.
				detailTdDataSets.put(detailDataSet, specTdDataSet);
			} else {
				// Detaching the spread set means it no longer follows the detail set.
				specTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}

			// The info panel's detail part is shown only in spread view.
			pssInfoPanel.setDetailVisible(spreadCheck.isSelected());
			// Re-navigates to the current row so status and assist info follow the new view.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			// Action and button states are recomputed for the data set now shown.
			showDetailStatus();
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Hiding the panel needs no sync; the scope is rebuilt when it is shown again.
			productInputPanel.setVisible(assistInputCheck.isSelected());
			if (productInputPanel.isVisible()) {
				// The scope is synced when the panel becomes visible, because edits made while it
				// was hidden did not sync.
				syncUnitScope();
			}
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Same pattern as the input box, for the info panel.
			pssInfoPanel.setVisible(assistInfoCheck.isSelected());
			if (pssInfoPanel.isVisible()) {
				syncUnitScope();
			}
		}
	}

	private class DetailDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			// Only the listener of the visible view sends assist info, so one move never sends
			// twice.
			if (spreadCheck.isSelected())
				return;
			sendAssistInfo();
		}
	}

	private class DetailTdDataSetNavigationListener implements NavigationListener {
		/**
		 * Counterpart of the plain-view listener; it sends only while spread view is on.
		 */
		public void navigated(NavigationEvent e) {
			if (spreadCheck.isSelected())
				sendAssistInfo();
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		/**
		 * Runs for a spread line whose keys changed. It resolves the product and writes its code
		 * to the detail set under the view.
		 */
		public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
			// A product can be resolved only when both class and spec are known. Otherwise the
			// product code is cleared.
			if (row.getString("PROD_CLS_CODE").length() != 0 && row.getString("SPEC_NUM").length() != 0) {
				VariantHolder recordHolder = new VariantHolder();
				recordHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				// The lookup key is class code, color code, spec number with a "#" prefix, and
				// edition.
				Object[] key = new Object[4];
				// An empty color or edition is passed as the empty string. The spec number is
				// prefixed with "#".
				key[0] = row.getString("PROD_CLS_CODE");
				key[1] = row.getString("COLOR_CODE");
				key[2] = "#" + row.getString("SPEC_NUM");
				key[3] = row.getString("EDITION");
				try {
					if (!ProductHelper.getByNumber(key, false, null, recordHolder, errorHolder))
						throw new Exception((String) errorHolder.value);
					// Setting currentProdRecord first lets the product code validator reuse this
					// record without a second lookup.
					currentProdRecord = ((RecordSet) recordHolder.value).getRecord(0);
					// Writing PROD_CODE runs the product code validator, which takes the record
					// set just above and fills the rest of the row.
					tdDataSet.getDataSet().setString("PROD_CODE", currentProdRecord.getField("PROD_CODE").getString());
				} catch (Exception exception) {
					// Any lookup failure becomes a DataSetException, which rejects the key change.
					throw new DataSetException(exception.getMessage());
				}
			} else
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) {
			// A null quantity passes unchanged, and calcValue then sets VAL to null.
			if (!variant.isNull()) {
				// The quantity is rounded half up to the product's QTY_DIGIT decimals before the
				// sign check. With 2 digits, 1.005 becomes 1.01.
				variant.setBigDecimal(variant.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
				// The rounded value is checked, so -0.001 rounded to two digits becomes zero and
				// passes.
				BigDecimal qty = variant.getBigDecimal();
				// Negative quantities are refused unless the MRQ parameter allows them. Zero is
				// always accepted.
				if (!negativeQtyAllowed && qty.compareTo(BigDecimal.ZERO) < 0)
					throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel.getDefault().getCaption("MTU_DTL.QTY"), 0));
			}
		}

		public void changed(DataSet dataSet, Column column, Variant variant) {
			// Value is recomputed after every quantity change, and at 2272 after every price
			// change, so VAL always follows both.
			calcValue(column);
		}
	}

	/**
	 * Same recomputation for a price change, including the price set by loadStockPrice.
	 */
	private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcValue(column);
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Runs before a new PROD_CODE is stored. It resolves the code to a product and writes ids,
		 * class data, color, spec, edition and stock price onto the row.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant) throws Exception {
			String prodCode = variant.getString();

			// Clearing the code clears everything derived from the product, including the price.
			if (prodCode.length() == 0) {
				// Clearing the code clears PROD_ID as well, so the row no longer refers to any
				// product.
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				// Extra class columns from the formula are cleared along with the fixed ones.
				DocProductClassColumnsExtender.clearExtendedColumnValues(productFormula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
				dataSet.setAssignedNull("UNIT_PRICE");
			} else {
				// A record already picked by a dialog, batch add or assisted input is reused only
				// if its code equals the typed value. Any other value triggers a server lookup.
				if (currentProdRecord == null || !currentProdRecord.getField("PROD_CODE").getString().equals(prodCode)) {
					VariantHolder recordHolder = new VariantHolder();
					recordHolder.value = new TransientRecordSet();
					VariantHolder errorHolder = new VariantHolder();
					// A failed lookup throws the helper's message, and the old code stays in
					// place.
					if (!ProductHelper.getByNumber(prodCode, true, MaterialRequisitionFrame.this, recordHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}
					// The first record of the result is used.
					currentProdRecord = ((RecordSet) recordHolder.value).getRecord(0);
					// The variant is replaced with the code as stored, so the row holds the
					// canonical spelling.
					variant.setString(currentProdRecord.getField("PROD_CODE").getString());
				}

				try {
					// These writes happen while currentProdRecord is still set, so the class and
					// color validators they trigger return without a lookup of their own.
					dataSet.setBigDecimal("PROD_ID", currentProdRecord.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", currentProdRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", currentProdRecord.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", currentProdRecord.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", currentProdRecord.getField("QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID", currentProdRecord.getField("SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(productFormula, (StorageDataSet) dataSet, currentProdRecord);
					dataSet.setBigDecimal("COLOR_ID", currentProdRecord.getField("COLOR_ID").getNumber());
					dataSet.setBigDecimal("SPEC_ID", currentProdRecord.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION", currentProdRecord.getField("EDITION").getString());
					// The price is loaded last, after PROD_CLS_ID holds the new class that
					// loadStockPrice keys on.
					loadStockPrice(dataSet);
				} finally {
					// Cleared in finally, even when loading the price throws, so a stale product
					// can never feed a later edit.
					currentProdRecord = null; // 清除
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Single product picker. Its record goes to currentProdRecord, so the validator does
			// not look it up again.
			RecordSet records = ProductSelectDialog.select(MaterialRequisitionFrame.this, null, false, false);

			if (records != null) {
				currentProdRecord = records.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(currentProdRecord.getField("PROD_CODE").getString());
				return v;
			} else
				return null;
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) throws Exception {
			// Skips the lookup when the class is being filled in as a side effect of a product or
			// color choice, so that change does not run a second, conflicting lookup.
			if (currentProdRecord != null || colorRecord != null)
				return;

			// Reached only for a class typed or picked directly in the class cell.
			String prodClsCode = variant.getString();

			// Clearing the class also clears color, edition and price. The product id and spec are
			// not touched here.
			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(productFormula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
				dataSet.setAssignedNull("UNIT_PRICE");
			} else {
				// A record left by the class picker is used without comparing its code to the
				// typed value.
				if (currentProdClsRecord == null) {
					VariantHolder recordHolder = new VariantHolder();
					recordHolder.value = new RecordSet[] { new TransientRecordSet(), null };
					VariantHolder errorHolder = new VariantHolder();
					if (!ProductClassHelper.get(prodClsCode, true, MaterialRequisitionFrame.this, recordHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}
					// The class record is the first row of the first record set returned.
					currentProdClsRecord = ((RecordSet[]) recordHolder.value)[0].getRecord(0);
					variant.setString(currentProdClsRecord.getField("PROD_CLS_CODE").getString());
				}

				try {
					// COLOR_ID and EDITION are written while currentProdClsRecord is set, so the
					// color validator returns early.
					dataSet.setBigDecimal("PROD_CLS_ID", currentProdClsRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_NAME", currentProdClsRecord.getField("PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", currentProdClsRecord.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", currentProdClsRecord.getField("QTY_DIGIT").getNumber());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(productFormula, (StorageDataSet) dataSet, currentProdClsRecord);
					// Color and edition are filled in only when the class has a single one.
					// Classes with several leave the choice to the user.
					BigDecimal colorId = !BoolStr.getBoolean(currentProdClsRecord.getField("MULTI_COLOR").getString()) && !currentProdClsRecord.getField("COLOR_ID").isNull() ? currentProdClsRecord.getField("COLOR_ID").getNumber() : null;
					// The class's edition is copied only when MULTI_EDITION is false and the class
					// has an edition.
					String edition = !BoolStr.getBoolean(currentProdClsRecord.getField("MULTI_EDITION").getString()) && !currentProdClsRecord.getField("EDITION").isNull() ? currentProdClsRecord.getField("EDITION").getString() : null;
					if (colorId != null)
						dataSet.setBigDecimal("COLOR_ID", colorId);
					if (edition != null)
						dataSet.setString("EDITION", edition);
					// The price follows the new class id.
					loadStockPrice(dataSet);
				} finally {
					currentProdClsRecord = null; // 清除
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The picker's record is used by the class validator without a second lookup.
			RecordSet records = ProductClassSelectDialog.select(MaterialRequisitionFrame.this, null, false, false);

			if (records != null) {
				currentProdClsRecord = records.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(currentProdClsRecord.getField("PROD_CLS_CODE").getString());
				return v;
			} else
				return null;
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The class id decides which color dialog is offered.
			RecordSet records = null;

			// With no class yet, any product color can be picked. With a class, only that class's
			// colors are offered.
			if (dataSet.isNull("PROD_CLS_ID"))
				records = ProductColorSelectDialog.select(MaterialRequisitionFrame.this, null, false, false);
			else
				records = ColorInProductSelectDialog.select(MaterialRequisitionFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);

			if (records != null) {
				// The record is kept for the COLOR_ID validator, which may use it to fill the
				// class.
				colorRecord = records.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(colorRecord.getField("COLOR_CODE").getString());
				return v;
			} else
				return null;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Runs before a new COLOR_ID is stored. It finds the color record and fills class data and
		 * edition from it.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant) throws RemoteException {
			// Does nothing while a product or product class record is being applied, because those
			// writes set COLOR_ID themselves.
			if (currentProdRecord != null || currentProdClsRecord != null)
				return;

			// Clearing the color does nothing more.
			if (variant.isNull())
				return;

			// A color typed without a picked record needs the product class to resolve it. With no
			// class the column is reported as required.
			if (colorRecord == null) {
				// A typed color without a class is reported as a missing class code.
				if (dataSet.isNull("PROD_CLS_ID"))
					throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
				else {
					VariantHolder recordHolder = new VariantHolder();
					VariantHolder errorHolder = new VariantHolder();
					// The lookup key is the class id plus the color id being set.
					if (!ProductColorHelper.get(new Object[] { dataSet.getBigDecimal("PROD_CLS_ID"), variant.getBigDecimal() }, recordHolder, errorHolder))
						throw new RuntimeException((String) errorHolder.value);
					colorRecord = ((RecordSet) recordHolder.value).getRecord(0);
				}
			}
			try {
				// The color record fills in the product class only when none is set yet, so an
				// existing class is never replaced.
				if (dataSet.isNull("PROD_CLS_ID")) {
					// Writing PROD_CLS_CODE here runs the class validator, which returns early
					// because colorRecord is still set.
					dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
				}

				// The edition is taken from the color only when the class has a single edition and
				// it differs from the current value. This avoids a redundant change event.
				String edition = !BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) && !colorRecord.getField("EDITION").isNull() && !colorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION")) ? colorRecord.getField("EDITION").getString() : null;

				// An unchanged edition is not written again.
				if (edition != null)
					dataSet.setString("EDITION", edition);
			} finally {
				// Cleared in finally, so the next color edit looks up again.
				colorRecord = null;
			}
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// An edition can only be picked within a known product class.
			if (dataSet.isNull("PROD_CLS_ID"))
				return null;
			// Only editions of the row's class are offered.
			RecordSet records = EditionInProductSelectDialog.select(MaterialRequisitionFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
			if (records != null) {
				// The record is kept in editionRecord; the chosen edition text is returned as the
				// cell value.
				editionRecord = records.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(editionRecord.getField("EDITION").getString());
				return v;
			} else
				return null;
		}
	}

	private class MasterDataSetEpClsCodeColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Resolves the EP class code typed or picked on the header to the class id and name.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant) throws Exception {
			String epClsCode = variant.getString();

			// An empty code clears the id and the name together.
			if (epClsCode.length() == 0) {
				dataSet.setAssignedNull("EP_CLS_ID");
				dataSet.setAssignedNull("EP_NAME");
			} else {
				if (epClsRecord == null) {
					VariantHolder recordHolder = new VariantHolder();
					recordHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };
					VariantHolder errorHolder = new VariantHolder();
					// Lookup through ProductClassHelper, the same helper the detail class column
					// uses.
					if (!ProductClassHelper.get(epClsCode, true, MaterialRequisitionFrame.this, recordHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}
					epClsRecord = ((RecordSet[]) recordHolder.value)[0].getRecord(0);
					variant.setString(epClsRecord.getField("PROD_CLS_CODE").getString());
				}

				try {
					// EP_CLS_ID gets the class id, and EP_NAME gets the class's product name.
					dataSet.setBigDecimal("EP_CLS_ID", epClsRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("EP_NAME", epClsRecord.getField("PROD_NAME").getString());
				} finally {
					epClsRecord = null; // 清除
				}
			}
		}
	}

	private class MasterDataSetEpClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The picked class goes to epClsRecord, which the validator uses without a lookup.
			RecordSet records = ProductClassSelectDialog.select(MaterialRequisitionFrame.this, null, false, false);

			if (records != null) {
				epClsRecord = records.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(epClsRecord.getField("PROD_CLS_CODE").getString());
				return v;
			} else
				return null;
		}
	}

	private class MasterDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * changed fires after the new value is stored, so syncUnitScope sees the new
		 * DELIV_WAREH_ID set by validate.
		 */
		public void changed(DataSet dataSet, Column column, Variant variant) {
			// Syncing the scope happens only while an assist panel is visible. Otherwise it is
			// deferred until a panel is shown.
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}

		public void validate(DataSet dataSet, Column column, Variant variant) {
			if (variant.getString().length() == 0) {
				// An empty entry is stored as null, and the id and name derived from it are
				// cleared too.
				variant.setNull(1);
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				// A lookup is skipped when the record picked in the dialog matches the typed
				// number.
				if (delivWarehRecord == null || !delivWarehRecord.getField("UNIT_NUM").getString().equals(variant.getString())) {
					VariantHolder recordHolder = new VariantHolder();
					recordHolder.value = new TransientRecordSet();
					VariantHolder errorHolder = new VariantHolder();
					// Lookup failures and a false result both end in the DataAwareException below.
					try {
						// Delivering warehouses are looked up under the document's own unit and
						// limited to the configured deliverable types.
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), variant.toString(), deliverableWarehTypes, true, MaterialRequisitionFrame.this, recordHolder, errorHolder))
							throw new Exception((String) errorHolder.value);
						// The number is replaced with the form the server stores.
						delivWarehRecord = ((RecordSet) recordHolder.value).getRecord(0);
						variant.setString(delivWarehRecord.getField("UNIT_NUM").getString());
					} catch (Exception exception) {
						// Lookup errors are tied to the column and its field, so the message
						// points the user at the input.
						throw new DataAwareException(1004, exception.getMessage(), column, delivWarehNumField);
					}
				}

				try {
					// The id and name come from the resolved warehouse record.
					dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField("UNIT_ID").getNumber());
					dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord.getField("UNIT_NAME").getString());
				} finally {
					delivWarehRecord = null;
				}
				// The product input panel follows the chosen delivering warehouse as soon as it is
				// validated.
				productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			}
		}
	}

	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Picker limited to deliverable types within the document's unit. The other arguments
			// are passed as given.
			RecordSet records = SysOwnerUnitSelectDialog.select(MaterialRequisitionFrame.this, dataSet.getBigDecimal("UNIT_ID"), deliverableWarehTypes, "WAREH_OF_DELIV_MODE", "MTAP", null, false, true, null);
			if (records != null) {
				delivWarehRecord = records.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(delivWarehRecord.getField("UNIT_NUM").getString());
				return v;
			} else
				return null;
		}
	}

	private class MasterDataSetRcvUnitNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Same deferred sync as for the delivering warehouse.
		 */
		public void changed(DataSet dataSet, Column column, Variant variant) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}

		public void validate(DataSet dataSet, Column column, Variant variant) {
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				// Clearing the unit clears its name and every receiving warehouse field, since
				// each warehouse belongs to a unit.
				dataSet.setAssignedNull("RCV_UNIT_ID");
				dataSet.setAssignedNull("RCV_UNIT_NAME");
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NUM");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			} else {
				// Lookup is skipped when the picked unit's number matches.
				if (rcvUnitRecord == null || !rcvUnitRecord.getField("UNIT_NUM").getString().equals(variant.getString())) {
					VariantHolder recordHolder = new VariantHolder();
					recordHolder.value = new TransientRecordSet();
					VariantHolder errorHolder = new VariantHolder();
					try {
						// Receiving units are looked up with type "VD".
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), variant.toString(), "VD", true, MaterialRequisitionFrame.this, recordHolder, errorHolder))
							throw new Exception((String) errorHolder.value);
						// The canonical number replaces the typed one.
						rcvUnitRecord = ((RecordSet) recordHolder.value).getRecord(0);
						variant.setString(rcvUnitRecord.getField("UNIT_NUM").getString());
					} catch (Exception exception) {
						throw new DataAwareException(1004, exception.getMessage(), column, rcvUnitNumField);
					}
				}

				// The id written here is the parent used by the receiving warehouse lookup and
				// picker.
				dataSet.setBigDecimal("RCV_UNIT_ID", rcvUnitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("RCV_UNIT_NAME", rcvUnitRecord.getField("UNIT_NAME").getString());
				// A new receiving unit clears the receiving warehouse, because the previous one
				// belonged to the old unit.
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NUM");
				// Cleared only on the success path. A failed lookup throws before reaching it.
				rcvUnitRecord = null;
			}

			// Status is refreshed because the receiving unit affects what the header allows.
			showRowStatus();
		}
	}

	private class MasterDataSetRcvUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Only the vender-based privilege modes make the picker check a right. New rows check
			// ADD, and edited rows check MODIFY.
			boolean requiresPrivilege = false;
			if (dataPrivilegeType.equals("VENDER") || dataPrivilegeType.equals("WAREHOUSE AND VENDER"))
				requiresPrivilege = true;
			// The picker asks for the add or modify privilege only in the vender-based privilege
			// modes.
			RecordSet records = SysOwnerUnitSelectDialog.select(MaterialRequisitionFrame.this, dataSet.getBigDecimal("UNIT_ID"), "VD", null, false, true, requiresPrivilege ? (dataSet.isEditingNewRow() ? "MATERIAL_REQUISITION_ADD" : "MATERIAL_REQUISITION_MODIFY") : null);
			if (records != null) {
				rcvUnitRecord = records.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(rcvUnitRecord.getField("UNIT_NUM").getString());
				return v;
			} else
				return null;
		}
	}

	private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}

		public void validate(DataSet dataSet, Column column, Variant variant) {
			// An empty number becomes null and clears the warehouse id and name.
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			} else {
				// A number that differs from the picked record's number triggers a server lookup.
				if (rcvWarehRecord == null || !rcvWarehRecord.getField("UNIT_NUM").getString().equals(variant.getString())) {
					VariantHolder recordHolder = new VariantHolder();
					recordHolder.value = new TransientRecordSet();
					VariantHolder errorHolder = new VariantHolder();
					try {
						// Receiving warehouses are looked up within the selected receiving unit,
						// so a unit must be chosen first.
						if (!SysUnitHelper.get(dataSet.getBigDecimal("RCV_UNIT_ID"), variant.toString(), receivableWarehTypes, true, MaterialRequisitionFrame.this, recordHolder, errorHolder))
							throw new Exception((String) errorHolder.value);
						rcvWarehRecord = ((RecordSet) recordHolder.value).getRecord(0);
						variant.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
					} catch (Exception exception) {
						throw new DataAwareException(1004, exception.getMessage(), column, rcvWarehNumField);
					}
				}

				// The id and name come from the resolved warehouse.
				dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME").getString());
				rcvWarehRecord = null;
			}
		}
	}

	private class MasterDataSetRcvWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Picker limited to the receivable types within the receiving unit.
			RecordSet records = SysOwnerUnitSelectDialog.select(MaterialRequisitionFrame.this, dataSet.getBigDecimal("RCV_UNIT_ID"), receivableWarehTypes, "WAREH_OF_RCV_MODE", "MTAV", null, false, true, null);
			if (records != null) {
				rcvWarehRecord = records.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
				return v;
			} else
				return null;
		}
	}

	private class MasterDataSetMrqTypeColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			// The flags are loaded from the new value. showRowStatus reloads them from the row
			// afterwards.
			mrqTypeControl.loadType(variant.getString(), mrqTypeDataSet);
			// A type that requires a fixed related document type sets it directly. showRowStatus
			// then disables the combo.
			if (mrqTypeControl.relDocRequired && mrqTypeControl.relDocType != null && mrqTypeControl.relDocType.length() > 0)
				dataSet.setString("REL_DOC_TYPE", mrqTypeControl.relDocType);
			// Type defaults are written as strings through BoolStr. Each write replaces whatever
			// the row held.
			dataSet.setString("MTU_TYPE", mrqTypeControl.mtuType);
			dataSet.setString("MAV_AUTO_GEN", BoolStr.getString(mrqTypeControl.mavAutoGen));
			dataSet.setString("MAV_AUTO_CHK", BoolStr.getString(mrqTypeControl.mavAutoChk));
			dataSet.setString("MRQ_AUTO_GEN", BoolStr.getString(mrqTypeControl.mrqAutoGen));
			dataSet.setString("MRQ_AUTO_CHK", BoolStr.getString(mrqTypeControl.mrqAutoChk));

			// Labels, the related type combo and required colors follow the new type.
			showRowStatus();
		}
	}

	private class MasterDataSetRelDocNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) throws Exception {
			// The type is read from the row, so it must be chosen before the number.
			String relDocType = dataSet.getString("REL_DOC_TYPE");

			// An empty number takes the else branch.
			if (variant.toString().length() > 0) {
				// A related number needs its type first. Focus moves to the type combo before the
				// error.
				if (relDocType.length() == 0) {
					relDocTypeCombo.requestFocusInWindow();
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("MRQ.REL_DOC_TYPE")));
				}

				// Stays empty for other types or without a picked record, which forces a lookup.
				String docNumString = "";
				// The picked record is reused only if its number, read from the field for its
				// type, equals the entered number.
				if (relDocRecord != null && relDocType.equals("MFO"))
					docNumString = relDocRecord.getField("MFO_NUM").getString();
				else if (relDocRecord != null && relDocType.equals("PUC"))
					docNumString = relDocRecord.getField("PUC_NUM").getString();

				// For a type other than MFO or PUC no lookup runs, and relDocRecord stays null.
				if (relDocRecord == null || !docNumString.equals(variant.toString())) {
					VariantHolder recordHolder = new VariantHolder();
					recordHolder.value = new TransientRecordSet();
					VariantHolder errorHolder = new VariantHolder();
					// The key is the related document unit and the entered number.
					Object[] key = new Object[] { dataSet.getBigDecimal("REL_DOC_UNIT_ID"), variant.toString() };
					try {
						if (relDocType.equals("MFO")) {
							ManufactureOrder manufactureOrderService = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ManufactureOrder.class);
							// The MFO get fills a three-slot array, and the PUC get fills a
							// four-slot one.
							recordHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };
							if (!manufactureOrderService.get(key, recordHolder, errorHolder))
								throw new Exception((String) errorHolder.value);
							relDocRecord = ((RecordSet) recordHolder.value).getRecord(0);
							// Only checked ("CK") documents that are not cancelled can be
							// referenced, matching the picker filter at 2771.
							if (!relDocRecord.getField("PROGRESS").toString().equals("CK") || relDocRecord.getField("CANCELLED").toString().equals("T")) {
								throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault().getCaption("MFO"), variant.toString()));
							}
						} else if (relDocType.equals("PUC")) {
							PurchaseContract purchaseContractService = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseContract.class);
							recordHolder.value = new RecordSet[] { new TransientRecordSet(), null, null, null };
							if (!purchaseContractService.get(key, recordHolder, errorHolder))
								throw new Exception((String) errorHolder.value);
							relDocRecord = ((RecordSet) recordHolder.value).getRecord(0);
							if (!relDocRecord.getField("PROGRESS").toString().equals("CK") || relDocRecord.getField("CANCELLED").toString().equals("T")) {
								throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault().getCaption("PUC"), variant.toString()));
							}
						}
					} catch (Exception exception) {
						// Any failure, including the status check, is reported against the number
						// field.
						throw new DataAwareException(1004, exception.getMessage(), column, relDocNumField);
					}
				}

				// A purchase contract fixes the receiving unit and warehouse from the contract's
				// vender, and locks those inputs.
				if (relDocType.equals("PUC")) {
					// The unit must be written first. Its validator clears the receiving
					// warehouse, which the next line sets again through its own validator.
					dataSet.setString("RCV_UNIT_NUM", relDocRecord.getField("VENDER_NUM").getString());
					dataSet.setString("RCV_WAREH_NUM", relDocRecord.getField("VDR_WAREH_NUM").getString());
					// Locks the receiving inputs so they keep the contract's values.
					rcvUnitNumField.setEnabled(false);
					rcvUnitFindButton.setEnabled(false);
					rcvWarehNumField.setEnabled(false);
					rcvWarehFindButton.setEnabled(false);
				}

				// The record is cleared after use, so the next number is checked again.
				relDocRecord = null;
			} else {
				// Clearing the number of a purchase contract reference unlocks the receiving
				// inputs and clears their values.
				if (relDocType.equals("PUC")) {
					// The two null writes run the receiving validators' empty-value branches,
					// which clear ids and names.
					dataSet.setAssignedNull("RCV_UNIT_NUM");
					dataSet.setAssignedNull("RCV_WAREH_NUM");
					rcvUnitNumField.setEnabled(true);
					rcvUnitFindButton.setEnabled(true);
					rcvWarehNumField.setEnabled(true);
					rcvWarehFindButton.setEnabled(true);
				}
			}
		}
	}

	private class MasterDataSetRelDocNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			String relDocType = dataSet.getString("REL_DOC_TYPE");
			// Without a type, picking is refused with a message, and focus moves to the type
			// combo.
			if (relDocType.length() == 0) {
				JOptionPane.showMessageDialog(MaterialRequisitionFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("MRQ.REL_DOC_TYPE")), MaterialRequisitionFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
				relDocTypeCombo.requestFocusInWindow();
				return null;
			}

			String docNumString = "";
			// The shared filter is rebuilt on each pick. It limits choices to the owner unit's
			// documents that are not cancelled and checked.
			filterTree.clear();
			// The conditions are joined with AND under one root.
			filterTree.setRoot(new ConditionJointNode("AND"));
			// Only documents of the related document unit, which an insert sets to the owner unit.
			ConditionLeafNode leafNode = new ConditionLeafNode("UNIT_ID", RecordFieldFormat.NUMBER, "=");
			leafNode.setNumber(dataSet.getBigDecimal("REL_DOC_UNIT_ID"));
			filterTree.addChildLast(filterTree.getRoot(), leafNode);
			leafNode = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			leafNode.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), leafNode);
			if (relDocType.equals("MFO")) {
				leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				leafNode.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), leafNode);
				// The field that holds the number in the picked record, used for the returned
				// value.
				docNumString = "MFO_NUM";
			} else if (relDocType.equals("PUC")) {
				leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				leafNode.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), leafNode);
				docNumString = "PUC_NUM";
			}

			// Single-choice picker for the related type, using the filter just built.
			RecordSet records = DocHelper.select(MaterialRequisitionFrame.this, relDocType, filterTree, false, true);
			if (records != null) {
				// The record is kept for the validator, which reuses it when its number matches.
				relDocRecord = records.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(relDocRecord.getField(docNumString).getString());
				return v;
			} else
				return null;
		}
	}

	/**
	 * Holds the flags of the current requisition type, read from mrqTypeDataSet. They drive
	 * required fields, label colors and the defaults written on a type change.
	 */
	class MrqTypeControl {
		/**
		 * Type code passed to the last loadType call.
		 */
		String mrqType;
		/**
		 * MTU type written to the header on a type change.
		 */
		String mtuType;
		boolean relDocRequired;
		/**
		 * Fixed related document type. When it is empty or null, the user may choose a type.
		 */
		String relDocType;
		boolean delivWarehRequired;
		boolean rcvUnitRequired;
		boolean rcvWarehRequired;
		/**
		 * Default flags copied to the header as MAV_AUTO_GEN, MAV_AUTO_CHK, MRQ_AUTO_GEN and
		 * MRQ_AUTO_CHK.
		 */
		boolean mavAutoGen;
		boolean mavAutoChk;
		boolean mrqAutoGen;
		boolean mrqAutoChk;

		MrqTypeControl() {
			// Starts with nothing required until a type is loaded.
			reset();
		}

		/**
		 * Every flag falls back to false or null, so nothing is required.
		 */
		void reset() {
			mrqType = null;
			mtuType = null;
			relDocRequired = false;
			relDocType = null;
			delivWarehRequired = false;
			rcvUnitRequired = false;
			rcvWarehRequired = false;
			mavAutoGen = false;
			mavAutoChk = false;
			mrqAutoGen = false;
			mrqAutoChk = false;
		}

		void loadType(String type, DataSet dataSet) {
			mrqType = type;
			reset();
			// Searches for the first row with this MRQ_TYPE. A successful locate also moves
			// mrqTypeDataSet's cursor to that row.
			DataRow keyRow = new DataRow(dataSet, new String[] { "MRQ_TYPE" });
			keyRow.setString("MRQ_TYPE", type);
			// An unknown type leaves every flag at its reset value, so no field is required.
			if (dataSet.locate(keyRow, Locate.FIRST)) {
				mtuType = dataSet.getString("MTU_TYPE");
				relDocRequired = BoolStr.getBoolean(dataSet.getString("REL_DOC_REQD"));
				relDocType = dataSet.getString("REL_DOC_TYPE");
				delivWarehRequired = BoolStr.getBoolean(dataSet.getString("DELIV_WAREH_REQD"));
				rcvUnitRequired = BoolStr.getBoolean(dataSet.getString("RCV_UNIT_REQD"));
				rcvWarehRequired = BoolStr.getBoolean(dataSet.getString("RCV_WAREH_REQD"));
				mavAutoGen = BoolStr.getBoolean(dataSet.getString("MAV_AUTO_GEN"));
				mavAutoChk = BoolStr.getBoolean(dataSet.getString("MAV_AUTO_CHK"));
				mrqAutoGen = BoolStr.getBoolean(dataSet.getString("MRQ_AUTO_GEN"));
				mrqAutoChk = BoolStr.getBoolean(dataSet.getString("MRQ_AUTO_CHK"));
			}
		}
	}

	/**
	 * One instance describes the current header row's type. showRowStatus and a type change reload
	 * it.
	 */
	private MrqTypeControl mrqTypeControl = new MrqTypeControl();

	private class RelDocNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only double-clicks open the document; single clicks leave the field alone.
			if (e.getClickCount() >= 2) {
				// Opens the related document only when type, number and unit are all present.
				if (masterDataSet.rowCount() > 0 && !masterDataSet.getString("REL_DOC_TYPE").trim().equals("") && !masterDataSet.getString("REL_DOC_NUM").trim().equals("") && !masterDataSet.getBigDecimal("REL_DOC_UNIT_ID").toString().trim().equals("")) {
					// The same unit and number key the validator uses for its lookup.
					Object[] key = new Object[] { masterDataSet.getBigDecimal("REL_DOC_UNIT_ID"), masterDataSet.getString("REL_DOC_NUM") };
					String relDocType = masterDataSet.getString("REL_DOC_TYPE");
					DocHelper.showByKey(MaterialRequisitionFrame.this, relDocType, key);
				}
			}
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(final DataSet dataSet) {
			// New documents belong to the logged-in owner unit, which is also the default unit for
			// related documents.
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
			dataSet.setBigDecimal("REL_DOC_UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			// With exactly one requisition type, it is preselected. The write is deferred so it
			// happens after the insert finishes.
			if (mrqTypeDataSet.rowCount() == 1)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Reads the only row of mrqTypeDataSet as the default type.
						dataSet.setString("MRQ_TYPE", mrqTypeDataSet.getString("MRQ_TYPE"));
					}
				});
		}
	}
}
