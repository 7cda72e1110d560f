package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class InternalOrderFrame extends MasterDetailFrame {
private JdbComboBox iboKindCombo;
private JdbTextField delivWarehNumField;
private JMenuItem menuItem;
private JdbTable bxiTable;
private JPanel bxiPanel;
private JLabel cancelledLabel;
private JLabel suspendedLabel;
private JdbTextField rcvWarehNumField;
private JdbTextField ibcNumField;
private TdDataSet detailTdDataSet;
private TdDataSet bxiDataSet;
private StorageDataSet storageDataSet;
private boolean editable = false;
private String keyword = "";
private boolean allowDefaultPrice = false;
private BigDecimal defaultTaxRate;
private boolean bindBlkSpec = false;
private boolean bindFreeBxi = false;
private boolean freeProductBxiEnabled = true;
private ConfirmAction confirmAction = new ConfirmAction();
private RedoAction redoAction = new RedoAction();
private CheckAction checkAction = new CheckAction();
private UncheckAction uncheckAction = new UncheckAction();
private SuspendAction suspendAction = new SuspendAction();
private ResumeAction resumeAction = new ResumeAction();
private AbolishAction abolishAction = new AbolishAction();
private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
private Record productRecord = null;
private Record bxiRecord = null;
private int dateRangeDays = -1;
private BigDecimal lastWarehId = null;
private BigDecimal lastProdClsId = null;
private PriceValue priceValue = null;
private PriceValue basePrice = null;

/**
 * Detail rows can be changed only while the order is in progress ("PG") and neither suspended nor
 * cancelled.
 */
protected boolean canModifyRow() {
String progress = this.masterDataSet.getString("PROGRESS");
boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
if (progress.equals("PG") && !suspended && !cancelled)
return true;
return false;
}

/**
 * Deleting also allows the "CN" state, but still never for suspended or cancelled orders.
 */
protected boolean canDeleteRow() {
String progress = this.masterDataSet.getString("PROGRESS");
boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
if ((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled)
return true;
return false;
}

@Override
protected void showRowStatus() {
boolean bxiEnabled = BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"));
// The box-item tab is left before it is disabled, so a disabled tab never stays selected.
if (!bxiEnabled && this.detailPane.getSelectedComponent() == this.bxiPanel)
this.detailPane.setSelectedComponent(this.detailPanel);
this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.bxiPanel), bxiEnabled);

String progress = this.masterDataSet.getString("PROGRESS");
boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
this.suspendedLabel.setVisible(suspended);
this.cancelledLabel.setVisible(cancelled);

boolean enableConfirm = false;
boolean enableRedo = false;
boolean enableCheck = false;
boolean enableUncheck = false;
boolean enableSuspend = false;
boolean enableResume = false;
boolean enableAbolish = false;
boolean enableCompleteReceive = false;
boolean enableRestartReceive = false;

VariantHolder errorCode = new VariantHolder();
// Buttons stay disabled while the current order has unsaved edits.
if (!isModified()) {
if (this.listTable.getSelectedRowCount() > 1) {
// Several list rows are selected, so an action is enabled only if every selected order allows it;
// the flags start true and each row can only clear them.
boolean origMasterLoading = this.masterLoading;
// Moving across the selected rows must not count as a real row change, so master loading is
// flagged and dataset events are suppressed until the cursor is back on the original row.
this.masterLoading = true;
this.masterDataSet.enableDataSetEvents(false);
int origRow = this.masterDataSet.getRow();
try {
enableConfirm = true;
enableRedo = true;
enableCheck = true;
enableUncheck = true;
enableSuspend = true;
enableResume = true;
enableAbolish = true;
// Completing and restarting receipt have no permission check and depend only on whether the frame
// is editable.
enableCompleteReceive = this.editable;
enableRestartReceive = this.editable;

// every selected row must allow the action
for (int selectedRow : this.listTable.getSelectedRows()) {
this.masterDataSet.goToRow(selectedRow);
String rowProgress = this.masterDataSet.getString("PROGRESS");
boolean rowSuspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
boolean rowCancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
enableConfirm = enableConfirm && rowProgress.equals("PG") && !rowSuspended && !rowCancelled &&
hasPermission("INTERNAL_ORDER_CONFIRM", errorCode);
enableRedo = enableRedo && rowProgress.equals("CN") && !rowSuspended && !rowCancelled &&
hasPermission("INTERNAL_ORDER_REDO", errorCode);
enableCheck = enableCheck && rowProgress.equals("CN") && !rowSuspended && !rowCancelled &&
hasPermission("INTERNAL_ORDER_CHECK", errorCode);
enableUncheck = enableUncheck && rowProgress.equals("CK") && !rowSuspended && !rowCancelled &&
hasPermission("INTERNAL_ORDER_UNCHECK", errorCode);
enableSuspend = enableSuspend && !rowSuspended && !rowCancelled && !rowProgress.equals("RD") &&
hasPermission("INTERNAL_ORDER_SUSPEND", errorCode);
enableResume = enableResume && rowSuspended && !rowCancelled &&
hasPermission("INTERNAL_ORDER_RESUME", errorCode);
enableAbolish = enableAbolish && !rowCancelled && (rowProgress.equals("PG") ||
rowProgress.equals("CN") || rowProgress.equals("CK")) &&
hasPermission("INTERNAL_ORDER_ABOLISH", errorCode);
enableCompleteReceive = enableCompleteReceive && !rowSuspended && !rowCancelled && rowProgress.equals("DD");
enableRestartReceive = enableRestartReceive && !rowSuspended && !rowCancelled && rowProgress.equals("RD");
}
} finally {
this.masterDataSet.goToRow(origRow);
this.masterDataSet.enableDataSetEvents(true);
this.masterLoading = origMasterLoading;
}
} else {
boolean progConfirm = (progress.equals("PG") && !suspended && !cancelled);
boolean progRedo = (progress.equals("CN") && !suspended && !cancelled);
boolean progCheck = (progress.equals("CN") && !suspended && !cancelled);
boolean progUncheck = (progress.equals("CK") && !suspended && !cancelled);
boolean progSuspend = (!suspended && !cancelled && !progress.equals("RD"));
boolean progResume = (suspended && !cancelled);
boolean progAbolish = (!suspended && !cancelled && (progress.equals("PG") ||
progress.equals("CN") || progress.equals("CK")));
enableConfirm = progConfirm && hasPermission("INTERNAL_ORDER_CONFIRM", errorCode);
enableRedo = progRedo && hasPermission("INTERNAL_ORDER_REDO", errorCode);
enableCheck = progCheck && hasPermission("INTERNAL_ORDER_CHECK", errorCode);
enableUncheck = progUncheck && hasPermission("INTERNAL_ORDER_UNCHECK", errorCode);
enableSuspend = progSuspend && hasPermission("INTERNAL_ORDER_SUSPEND", errorCode);
enableResume = progResume && hasPermission("INTERNAL_ORDER_RESUME", errorCode);
enableAbolish = progAbolish && hasPermission("INTERNAL_ORDER_ABOLISH", errorCode);
enableCompleteReceive = this.editable && !suspended && !cancelled && progress.equals("DD");
enableRestartReceive = this.editable && !suspended && !cancelled && progress.equals("RD");
}
}

// Each action is first set to the opposite state and then to the wanted one, so a property change
// is always fired and every bound button and menu item refreshes, even when the enabled state did
// not change.
this.confirmAction.setEnabled(!enableConfirm);
this.confirmAction.setEnabled(enableConfirm);

this.redoAction.setEnabled(!enableRedo);
this.redoAction.setEnabled(enableRedo);

this.checkAction.setEnabled(!enableCheck);
this.checkAction.setEnabled(enableCheck);

this.uncheckAction.setEnabled(!enableUncheck);
this.uncheckAction.setEnabled(enableUncheck);

this.suspendAction.setEnabled(!enableSuspend);
this.suspendAction.setEnabled(enableSuspend);

this.resumeAction.setEnabled(!enableResume);
this.resumeAction.setEnabled(enableResume);

this.abolishAction.setEnabled(!enableAbolish);
this.abolishAction.setEnabled(enableAbolish);

this.completeReceiveAction.setEnabled(!enableCompleteReceive);
this.completeReceiveAction.setEnabled(enableCompleteReceive);

this.restartReceiveAction.setEnabled(!enableRestartReceive);
this.restartReceiveAction.setEnabled(enableRestartReceive);

// Plan control only ever disables the kind combo here; nothing in this method turns it back on.
if (!BoolStr.getBoolean(this.masterDataSet.getString("PLAN_CTRL")))
this.iboKindCombo.setEnabled(false);
}

@Override
protected void initializeFilter(DataSet filterDataSet) {
// A range of zero or less leaves the filter dates untouched.
if (this.dateRangeDays > 0) {
Calendar calendar = Calendar.getInstance();
String dateColName = "DOC_DATE#TO_DATE";
if (filterDataSet.hasColumn(dateColName) != null) {
filterDataSet.setDate(dateColName, new java.sql.Date(calendar.getTimeInMillis()));
}
dateColName = "DOC_DATE#FROM_DATE";
if (filterDataSet.hasColumn(dateColName) != null) {
// Field 5 is Calendar.DATE. The range counts today, so with dateRangeDays = 7 the from-date is six
// days before the to-date.
calendar.add(5, -(this.dateRangeDays - 1));
filterDataSet.setDate(dateColName, new java.sql.Date(calendar.getTimeInMillis()));
}
}
}

/**
 * Adds one detail row with quantity 1 for each product picked in the selection dialog.
 */
protected void detailBatch() {
RecordSet rs;
if ((rs = ProductSelectDialog.select(this, null, true, false)) != null) {
// A blank new row with no product is dropped rather than posted, so it does not fail the
// product-code check.
if (this.detailDataSet.isEditingNewRow() && this.detailDataSet.isNull("PROD_ID")) {
this.detailDataSet.cancel();
} else {
this.detailDataSet.post();
}

for (int i = 0; i < rs.recordCount(); i++) {
// The picked record is kept so the "TP" price branch can read its list price.
this.productRecord = rs.getRecord(i);
this.detailDataSet.insertRow(false);
this.detailDataSet.setString("PROD_CODE",
rs.getRecord(i).getField("PROD_CODE").getString());
// Prices are filled in only when the detail table shows the detail dataset itself.
if (this.detailTable.getDataSet() == this.detailTdDataSet) {
try {
applyProductPrice(rs.getRecord(i).getField("PROD_CODE").getString(), false, this.detailDataSet);
} catch (Exception e) {
// Any pricing failure is rethrown as a DataSetException, which stops the remaining products from
// being added.
throw new DataSetException(e.getMessage());
}
}
this.detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
this.detailDataSet.post();
}
}
}

protected void prepareReport() {
VariantHolder errMsg = new VariantHolder();
if (!DocPrintHelper.register("IBO", this.masterDataSet.getBigDecimal("UNIT_ID"),
this.masterDataSet.getString("IBO_NUM"), errMsg))
throw new RuntimeException((String)errMsg.value);
}

/**
 * The report template's "detailIndex" property is 1-based. For example, a value of 1 selects the
 * first detail dataset.
 */
protected Object buildReportDataSource(String templateName) {
int detailPort = Integer.parseInt(ReportBuilder.getProperty("IBO",
templateName, "detailIndex"));
return this.detailDataSets.get(detailPort - 1);
}

/**
 * Both warehouses and the IBC number are required, and goods cannot be delivered to and received
 * at the same warehouse.
 */
protected void validateMaster(ReadWriteRow row, ReadRow originalRow) throws Exception {
if (row.getString("IBC_NUM").length() == 0)
throw new ColumnRequiredException(row.getColumn("IBC_NUM"), this.ibcNumField);
if (row.getString("DELIV_WAREH_NUM").length() == 0)
throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"), this.delivWarehNumField);
if (row.getString("RCV_WAREH_NUM").length() == 0)
throw new ColumnRequiredException(row.getColumn("RCV_WAREH_NUM"), this.rcvWarehNumField);
if (row.getString("DELIV_WAREH_NUM").equals(row.getString("RCV_WAREH_NUM")))
throw new Exception(
MessageFormat.format(
DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
new Object[] { row.getColumn("DELIV_WAREH_NUM").getCaption(),
row.getColumn("RCV_WAREH_NUM").getCaption() }));
}

/**
 * On each failed check the tab holding the offending table is brought forward first, so the
 * required-column error points at a visible control.
 */
protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow originalRow) throws Exception {
if (dataSet == this.detailDataSet) {
if (row.getString("PROD_CODE").length() == 0) {
if (this.detailPane.getSelectedComponent() != this.detailPanel)
this.detailPane.setSelectedComponent(this.detailPanel);
throw new ColumnRequiredException(row.getColumn("PROD_CODE"), this.detailTable);
}
if (row.isNull("QTY")) {
if (this.detailPane.getSelectedComponent() != this.detailPanel)
this.detailPane.setSelectedComponent(this.detailPanel);
throw new ColumnRequiredException(row.getColumn("QTY"), this.detailTable);
}
// New rows always get the next line number, max + 1, even if a number was copied in. For example,
// with MAX_LINE_NUM 12 the row gets 13.
if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow())
row.setBigDecimal("LINE_NUM",
dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
if (row.isNull("ROW_NUM"))
row.setBigDecimal("ROW_NUM",
dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
DocChecker.validatePrice(row, null);
} else if (dataSet == this.bxiDataSet) {
if (row.getString("PROD_CLS_CODE").length() == 0) {
if (this.detailPane.getSelectedComponent() != this.bxiPanel)
this.detailPane.setSelectedComponent(this.bxiPanel);
throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), this.bxiTable);
}
if (row.isNull("COLOR_ID")) {
if (this.detailPane.getSelectedComponent() != this.bxiPanel)
this.detailPane.setSelectedComponent(this.bxiPanel);
throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), this.bxiTable);
}
if (row.isNull("BOX")) {
if (this.detailPane.getSelectedComponent() != this.bxiPanel)
this.detailPane.setSelectedComponent(this.bxiPanel);
throw new ColumnRequiredException(row.getColumn("BOX"), this.bxiTable);
}
if (!this.freeProductBxiEnabled && row.isNull("SAT_ID"))
throw new ColumnRequiredException(row.getColumn("SAT_NUM"), this.bxiTable);
// Without an assortment (SAT_ID) the eigen string is computed from the spec quantities. With one,
// the stored string is used after any owner binding is stripped.
String eigenString = row.isNull("SAT_ID") ?
SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY") :
SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
if (eigenString.length() == 0) {
if (this.detailPane.getSelectedComponent() != this.bxiPanel)
this.detailPane.setSelectedComponent(this.bxiPanel);
throw new ColumnRequiredException(row.getColumn("EGN_STR"), this.bxiTable);
}
// The duplicate check's message is rethrown as a plain Exception.
try {
checkBxiInDocument(row.getString("PROD_CLS_CODE"), row.getBigDecimal("COLOR_ID"),
row.getString("EDITION"), eigenString, dataSet);
} catch (Exception e) {
throw new Exception(e.getMessage());
}
if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow())
row.setBigDecimal("LINE_NUM",
dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
// The unit quantity is taken from the summed spec quantity column.
row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
// bind the eigen string to the receiving warehouse where required
if (!this.masterDataSet.isNull("RCV_WAREH_ID")) {
BigDecimal PWarehId = this.masterDataSet.getBigDecimal("RCV_WAREH_ID");
if (row.isNull("BLK_SPEC_ID")) {
if (row.isNull("SAT_ID")) {
SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
if (this.bindFreeBxi) {
eigenString = SpecHelper.bindEigenStringOwner(eigenString, PWarehId);
}
}
else {
if (this.bindBlkSpec) {
eigenString = SpecHelper.bindEigenStringOwner(eigenString, PWarehId);
}
}
}
// EGN_STR is written back only when a receiving warehouse is set; otherwise the stored value is
// kept.
row.setString("EGN_STR", eigenString);
}
DocChecker.validatePrice(row, null);
}
}

/**
 * Prices are cached per warehouse and product class. Remote lookups happen only when either
 * changes from the previous call, and the cached values are applied otherwise.
 */
private void applyPrice(DataSet dataSet) throws Exception {
BigDecimal unitId = this.masterDataSet.getBigDecimal("UNIT_ID");
// With no receiving warehouse, the global id is used for the lookup and the cache key.
BigDecimal warehId = this.masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID : this.masterDataSet.getBigDecimal("RCV_WAREH_ID");
BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
VariantHolder errorCode = new VariantHolder();
if (!warehId.equals(this.lastWarehId) || !prodClsId.equals(this.lastProdClsId)) {
VariantHolder valueArgument = new VariantHolder();
valueArgument.value = new PriceValue();
// The keyword selects the price source: "PP" purchase, "SP" sales, "UC" stock cost, "TP" the list
// price of the picked record, and anything else retail.
if (this.keyword.trim().equals("PP")) {
if (((PurchasePrice)new RMIProxy(Consumer.getDefaultConsumer()
.getSession()).newStub(PurchasePrice.class)).get(unitId,

Global.GLOBAL_ID, "SP", null, prodClsId, valueArgument,
errorCode)) {

this.priceValue = (PriceValue)valueArgument.value;
} else {
// When a lookup fails and default prices are allowed, the row gets zero prices, a discount of 1
// and the default tax rate; otherwise the service's error text is thrown.
if (!this.allowDefaultPrice)
throw new Exception((String)errorCode.value);
((PriceValue)valueArgument.value).prodClsId = prodClsId;

((PriceValue)valueArgument.value).unitPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).discountRate = BigDecimal.ONE;

((PriceValue)valueArgument.value).finalPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).taxRate = this.defaultTaxRate;

this.priceValue = (PriceValue)valueArgument.value;
}
} else if (this.keyword.trim().equals("SP")) {
if (((SalesPrice)new RMIProxy(Consumer.getDefaultConsumer()
.getSession()).newStub(SalesPrice.class)).get(unitId,

Global.GLOBAL_ID, "SP", null, prodClsId, valueArgument,
errorCode)) {

this.priceValue = (PriceValue)valueArgument.value;
} else {
if (!this.allowDefaultPrice)
throw new Exception((String)errorCode.value);
((PriceValue)valueArgument.value).prodClsId = prodClsId;

((PriceValue)valueArgument.value).unitPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).discountRate = BigDecimal.ONE;

((PriceValue)valueArgument.value).finalPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).taxRate = this.defaultTaxRate;

this.priceValue = (PriceValue)valueArgument.value;
}
} else if (this.keyword.trim().equals("UC")) {
StockCost costStub = (StockCost)
new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
VariantHolder valuePrice = new VariantHolder();
if (costStub.getByUnit(unitId, Global.GLOBAL_ID, prodClsId,
valuePrice, errorCode)) {
this.priceValue = new PriceValue();
this.priceValue.unitPrice = (BigDecimal)valuePrice.value;
this.priceValue.discountRate = BigDecimal.ONE;
this.priceValue.finalPrice = (BigDecimal)valuePrice.value;
this.priceValue.taxRate = BigDecimal.ZERO;
} else {
if (!this.allowDefaultPrice)
throw new Exception((String)errorCode.value);
((PriceValue)valueArgument.value).prodClsId = prodClsId;

((PriceValue)valueArgument.value).unitPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).discountRate = BigDecimal.ONE;

((PriceValue)valueArgument.value).finalPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).taxRate = this.defaultTaxRate;

this.priceValue = (PriceValue)valueArgument.value;
}
} else if (this.keyword.trim().equals("TP")) {
this.priceValue = new PriceValue();
// Uses the product record when one was picked, and otherwise the box-item record.
this.priceValue.unitPrice = (this.productRecord != null) ?
this.productRecord.getField("LST_PRICE").getNumber() :
this.bxiRecord.getField("LST_PRICE").getNumber();
this.priceValue.discountRate = BigDecimal.ONE;
this.priceValue.finalPrice = (this.productRecord != null) ?
this.productRecord.getField("LST_PRICE").getNumber() :
this.bxiRecord.getField("LST_PRICE").getNumber();
this.priceValue.taxRate = BigDecimal.ZERO;
} else {
if (((RetailPrice)new RMIProxy(Consumer.getDefaultConsumer().getSession()).
newStub(RetailPrice.class)).get(unitId, warehId, "PB", prodClsId, valueArgument, errorCode)) {

this.priceValue = (PriceValue)valueArgument.value;
// Retail prices always carry a zero tax rate, and the retail result also serves as the base price.
this.priceValue.taxRate = BigDecimal.ZERO;
} else {
if (!this.allowDefaultPrice)
throw new Exception((String)errorCode.value);
((PriceValue)valueArgument.value).prodClsId = prodClsId;

((PriceValue)valueArgument.value).unitPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).discountRate = BigDecimal.ONE;

((PriceValue)valueArgument.value).finalPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).taxRate = this.defaultTaxRate;

this.priceValue = (PriceValue)valueArgument.value;
}
this.basePrice = this.priceValue;
}
// When no base price has been obtained, the retail "PB" price is fetched for MK_UNIT_PRICE.
if (this.basePrice == null &&

((RetailPrice)new RMIProxy(Consumer.getDefaultConsumer().getSession())
.newStub(RetailPrice.class)).get(unitId, warehId, "PB", prodClsId,

valueArgument, errorCode)) {
this.basePrice = (PriceValue)valueArgument.value;
}
}
// The cache key is updated only after the lookup has succeeded or defaulted, so a thrown error
// makes the next call look up again.
this.lastWarehId = warehId;
this.lastProdClsId = prodClsId;
if (this.priceValue != null) {
dataSet.setBigDecimal("UNIT_PRICE", this.priceValue.unitPrice);
dataSet.setBigDecimal("DISC_RATE", this.priceValue.discountRate);
dataSet.setBigDecimal("FNL_PRICE", this.priceValue.finalPrice);
dataSet.setBigDecimal("TAX_RATE", this.priceValue.taxRate);
}
if (this.basePrice != null) {
dataSet.setBigDecimal("MK_UNIT_PRICE", this.basePrice.finalPrice);
}
}

}
