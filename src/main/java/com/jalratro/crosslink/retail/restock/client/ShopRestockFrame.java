/*
 * Builds a shop restock screen. The user sets a shop and options in a one-row option data set,
 * loads products with recommended and restock quantities from the ShopRestock service, edits or
 * steps rows, and then generates one PUC or IBC document from them. A refresh runs through
 * beforeRefresh, listEntity and queryRecords, and the stock values it returns land in
 * expectedValues and then in the footer labels. Custom-edit dialogs leave their picked record in a
 * shared field such as productRecord, which the matching column change listener reuses and then
 * clears. prepareData must run before prepared, which fills the combos, inserts the option row and
 * ends initialization.
 */
package com.jalratro.crosslink.retail.restock.client;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.internalbusiness.config.intf.IbcType;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.purchase.config.intf.PucType;
import com.jalratro.crosslink.retail.restock.intf.ShopRestock;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JSplitPane;

public class ShopRestockFrame extends SingleDataSetFrame {
	/**
	 * Toolbar actions, each shared by one button built in initComponents. showStatus recomputes
	 * their enabled state after most changes, so a new action needs a line there as well.
	 */
	protected ShopRestockFrame.NewAction newAction = new ShopRestockFrame.NewAction();

	protected BatchAction batchAction = new BatchAction();

	protected ShopRestockFrame.DeleteAction deleteAction = new ShopRestockFrame.DeleteAction();

	protected ListSelectAction listSelectAction = new ListSelectAction();

	protected ResultDeleteAction resultDeleteAction = new ResultDeleteAction();

	private ResultClearAction resultClearAction = new ResultClearAction();

	protected ListClearAction listClearAction = new ListClearAction();

	private GenerateAction generateAction = new GenerateAction();

	/**
	 * Looked up once per class from the "Res" bundle in this package. It supplies the captions
	 * that DataModel does not: the two extra mode radios, the stock-value check box, and the
	 * prompt shown when the expected value falls outside its limits.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(ShopRestockFrame.class.getPackage().getName() + ".Res");

	private javax.swing.JPanel lowerSpacerPanel;

	private javax.swing.JPanel upperSpacerPanel;

	private javax.swing.JPanel radioFillerPanel;

	private javax.swing.JPanel modeRadioPanel;

	private javax.swing.JButton generateButton;

	private javax.swing.JLabel shopNumLabel;

	private javax.swing.JPanel shopNumPanel;

	private com.borland.dbswing.JdbTextField shopNumField;

	private com.borland.dbswing.JdbButton shopNumButton;

	private javax.swing.JLabel shopNameLabel;

	private com.borland.dbswing.JdbTextField shopNameField;

	private javax.swing.JCheckBox displayAfterGenCheck;

	private javax.swing.JCheckBox stkValCheck;

	private javax.swing.JCheckBox autoCheckCheck;

	private javax.swing.JCheckBox steppingCheck;

	private javax.swing.JLabel modeLabel;

	private javax.swing.JRadioButton minStkRadio;

	private javax.swing.JRadioButton bestStkRadio;

	private javax.swing.JRadioButton rtQtyRadio;

	private javax.swing.JRadioButton shopStockRadio;

	private javax.swing.JRadioButton delivStockRadio;

	private javax.swing.JLabel fromDateLabel;

	private JDatePicker fromDatePicker;

	private javax.swing.JLabel toDateLabel;

	private JDatePicker toDatePicker;

	private javax.swing.JLabel docTypeLabel;

	private javax.swing.JComboBox docTypeCombo;

	private javax.swing.JLabel bizTypeLabel;

	private javax.swing.JComboBox bizTypeCombo;

	private javax.swing.JLabel venderNumLabel;

	private com.borland.dbswing.JdbTextField venderNumField;

	private com.borland.dbswing.JdbButton venderNumButton;

	private javax.swing.JPanel venderPanel;

	private javax.swing.JLabel venderNameLabel;

	private com.borland.dbswing.JdbTextField venderNameField;

	private javax.swing.JLabel vdrWarehNumLabel;

	private com.borland.dbswing.JdbTextField vdrWarehNumField;

	private com.borland.dbswing.JdbButton vdrWarehNumButton;

	private javax.swing.JPanel vdrWarehPanel;

	private javax.swing.JLabel vdrWarehNameLabel;

	private com.borland.dbswing.JdbTextField vdrWarehNameField;

	private javax.swing.JLabel delivWarehNumLabel;

	private com.borland.dbswing.JdbTextField delivWarehNumField;

	private com.borland.dbswing.JdbButton delivWarehNumButton;

	private javax.swing.JPanel delivWarehPanel;

	private javax.swing.JLabel delivWarehNameLabel;

	private com.borland.dbswing.JdbTextField delivWarehNameField;

	private javax.swing.JToolBar listToolBar;

	private javax.swing.JButton listClearButton;

	private javax.swing.JButton listDeleteButton;

	private javax.swing.JButton listNewButton;

	private javax.swing.JButton listSelectButton;

	private javax.swing.JButton listBatchButton;

	private javax.swing.JCheckBox spreadCheck;

	private ProductInputPanel productInputPanel;

	protected com.borland.dbswing.JdbTable resultTable;

	protected com.borland.dbswing.TableScrollPane resultPane;

	private javax.swing.JPanel resultFooterPanel;

	private javax.swing.JLabel rowCountCaptionLabel;

	private javax.swing.JLabel rowCountLabel;

	private javax.swing.JToolBar resultToolBar;

	private javax.swing.JButton resultDeleteButton;

	private javax.swing.JButton resultClearButton;

	private javax.swing.JLabel maxStkValCaptionLabel;

	private com.borland.dbswing.JdbLabel maxStkValLabel;

	private javax.swing.JLabel minStkValCaptionLabel;

	private com.borland.dbswing.JdbLabel minStkValLabel;

	private javax.swing.JLabel stkValOfLabel;

	private com.borland.dbswing.JdbLabel stkValLabel;

	private javax.swing.JLabel rstQtyValOfLabel;

	private com.borland.dbswing.JdbLabel rstQtyValLabel;

	private javax.swing.JLabel expectationLabel;

	private com.borland.dbswing.JdbLabel expectationValLabel;

	private javax.swing.JLabel stkOnHandCaptionLabel;

	private com.borland.dbswing.JdbLabel stkOnHandSumLabel;

	private javax.swing.JLabel rstQtyCaptionLabel;

	private com.borland.dbswing.JdbLabel rstQtySumLabel;

	private javax.swing.JCheckBox assistInputCheck;

	private javax.swing.JPanel footerFillerPanel;

	/**
	 * Holds the single option row that every option field binds to: shop, vendor, vendor warehouse
	 * and delivery warehouse, each as id, number and name. The row is inserted in prepared, so the
	 * fields have nothing to edit before that.
	 */
	private com.borland.dx.dataset.StorageDataSet shopDataSet;

	/**
	 * Lookup sets loaded in prepared. The pick-list columns of both the list and the result set
	 * read their codes, names and descriptions from these three sets by id.
	 */
	private com.borland.dx.dataset.StorageDataSet colorDataSet;

	private com.borland.dx.dataset.StorageDataSet specDataSet;

	private com.borland.dx.dataset.StorageDataSet editionDataSet;

	/**
	 * Holds the rows moved out of the list in stepping mode. Its columns mirror the list's columns
	 * by name, and it stays read-only except while ListSelectAction copies rows in.
	 */
	private com.borland.dx.dataset.StorageDataSet resultDataSet;

	/**
	 * Hand-off between a product source (the product dialog, detailBatch or the spread-view key
	 * listener) and DataSetProdCodeColumnChangeListener. While it is non-null, the class-code and
	 * color listeners stay idle, so a row being filled from a product does not trigger their
	 * lookups.
	 */
	private Record productRecord = null;

	/**
	 * Set by the color dialog and used up by DataSetColorIdColumnChangeListener. While it is set,
	 * the class-code listener skips its own work.
	 */
	private Record colorRecord = null;

	/**
	 * Set by the class dialog or by the class-code lookup. While it is set, the color listener
	 * ignores the COLOR_ID that the class fills in.
	 */
	private Record prodClsRecord = null;

	/**
	 * Dialog hand-off records for the option fields. Each number listener reuses its record only
	 * when the record's UNIT_NUM equals the entered number, and then sets it back to null.
	 */
	private Record shopRecord = null;

	private Record venderRecord = null;

	private Record vdrWarehRecord = null;

	private Record delivWarehRecord = null;

	/**
	 * Taken from DELIV_WAREH_REQD of the chosen business type by DocBizTypeItemListener. It
	 * decides whether showStatus marks the warehouse label and whether GenerateAction demands a
	 * warehouse.
	 */
	private boolean delivWarehRequired = false;

	/**
	 * Passed as is to the product and class dialogs. Nothing in this class adds conditions to it.
	 */
	private ConditionTree filterTree = new ConditionTree();

	/**
	 * Read in prepareData from the PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA parameter under the
	 * "$SRS" key, and handed to the assist-input panel in prepared. stockLimit below is read the
	 * same way from PRODUCT_INPUT_STOCK_LIMIT.
	 */
	private boolean freezeAtWrong;

	private String stockLimit;

	/**
	 * Runs the generate call. While it is not idle, the new, batch, delete and list clear actions
	 * return at once, so the list cannot change during generation.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Business types offered for each document type, filtered in prepared. DocTypeItemListener and
	 * prepared swap one of the two vectors into bizTypeCombo as its model.
	 */
	private Vector<CodeValue> pucTypes = new Vector();

	private Vector<CodeValue> ibcTypes = new Vector();

	/**
	 * The stock values returned by the last full refresh, keyed MAX_STK_VAL, MIN_STK_VAL and
	 * STK_VAL. beforeRefresh clears it, queryRecords replaces it, and the totals code treats a
	 * missing STK_VAL as zero.
	 */
	private HashMap<String, BigDecimal> expectedValues = new HashMap();

	/**
	 * Raw value of SHOP_RESTOCK_MULTI_BRAND_ALLOWED, read in prepareData and tested in prepared.
	 * uiParam below holds UI_SHOP_RESTOCK, which prepared parses into preset options.
	 */
	private String multiBrandParam = null;

	private String uiParam;

	// true until prepared() has set up the doc type and business type combos
	private boolean initializing = true;

	/**
	 * Applies the value of the current result row to the two footer totals incrementally, rather
	 * than summing every row again. The value is RST_QTY times LST_PRICE, added when add is true
	 * and subtracted when false. For example, qty 3 at price 12.50 moves both totals by 37.50.
	 */
	private void adjustTotals(boolean add) {
		BigDecimal qty;
		if (add) {
			qty = this.resultDataSet.getBigDecimal("RST_QTY").multiply(
					this.resultDataSet.getBigDecimal("LST_PRICE"));
		} else {
			// The value is negated before multiplying, so removing qty 3 at price 12.50 gives
			// -37.50, which is then added to each total.
			qty = this.resultDataSet.getBigDecimal("RST_QTY").negate()
					.multiply(this.resultDataSet.getBigDecimal("LST_PRICE"));
		}

		BigDecimal total = BigDecimal.ZERO;

		// The label text is the running total. An empty label counts as zero, because the label
		// starts out empty.
		if (!this.rstQtyValLabel.getText().trim().equals("")) {
			total = new BigDecimal(this.rstQtyValLabel.getText().trim());
		}

		// Rounds to two decimals, half up, so the label always parses back as a BigDecimal on the
		// next call.
		this.rstQtyValLabel.setText(total.add(qty).setScale(2, 4).toString());

		// The expectation total is read again from its own label, separately from the restock
		// value, because the two labels can differ by the STK_VAL base.
		total = BigDecimal.ZERO;
		if (!this.expectationValLabel.getText().trim().equals("")) {
			total = new BigDecimal(this.expectationValLabel.getText().trim());
			// A zero expectation is treated as not yet seeded, so the server stock value STK_VAL
			// becomes the base. The first row moved to the result then gives STK_VAL plus its
			// value, not just its value.
			if (total.compareTo(BigDecimal.ZERO) == 0) {
				total = this.expectedValues.containsKey("STK_VAL")
						&& this.expectedValues.get("STK_VAL") != null ? this.expectedValues
						.get("STK_VAL") : BigDecimal.ZERO;
			}
		}
		this.expectationValLabel.setText(total.add(qty).setScale(2, 4)
				.toString());
	}

	/**
	 * Shows the vendor and vendor-warehouse rows for purchase, or the delivery-warehouse row
	 * otherwise. It also sets auto-check from the user's contract-check privilege.
	 */
	private void applyModeVisibility(boolean purchase) {
		this.upperSpacerPanel.setVisible(purchase);
		this.venderPanel.setVisible(purchase);
		this.venderNumLabel.setVisible(purchase);

		this.vdrWarehPanel.setVisible(purchase);
		this.venderNameLabel.setVisible(purchase);
		this.venderNameField.setVisible(purchase);
		this.vdrWarehNumLabel.setVisible(purchase);
		this.vdrWarehNameLabel.setVisible(purchase);
		this.vdrWarehNameField.setVisible(purchase);

		this.lowerSpacerPanel.setVisible(!purchase);
		this.delivWarehNumLabel.setVisible(!purchase);
		this.delivWarehPanel.setVisible(!purchase);
		this.delivWarehNameLabel.setVisible(!purchase);
		this.delivWarehNameField.setVisible(!purchase);

		// The holder receives the validator's extra output. Only the boolean result is used here.
		VariantHolder result = new VariantHolder();
		// The privilege checked follows the mode: PURCHASE_CONTRACT_CHECK for PUC and
		// INTERNAL_CONTRACT_CHECK otherwise, with no particular unit given.
		boolean b = SysUserPaHelper
				.validate(
						null,
						purchase ? "PURCHASE_CONTRACT_CHECK"
								: "INTERNAL_CONTRACT_CHECK",
						Global.UNKNOWN_ID, result);

		// The check box is re-enabled before being set, because a previous mode may have disabled
		// it. It is then disabled again when the privilege is missing, so the user cannot tick it
		// on.
		if (!this.autoCheckCheck.isEnabled()) {
			this.autoCheckCheck.setEnabled(true);
		}

		this.autoCheckCheck.setSelected(b);

		if (!b) {
			this.autoCheckCheck.setEnabled(false);
		}
	}

	/**
	 * Adds or re-edits one list row per product picked in the dialog. An existing row with the
	 * same PROD_CODE is edited rather than duplicated.
	 */
	protected void detailBatch() {
		RecordSet result;
		// The third argument asks the dialog for several products. A null result means the dialog
		// was closed without a pick, and the list is left untouched.
		if ((result = ProductSelectDialog.select(this, this.filterTree, true,
				false)) != null) {
			// A blank new row with no product would otherwise be posted and fail validation, so it
			// is dropped instead.
			if ((this.dataSet.isEditingNewRow())
					&& (this.dataSet.isNull("PROD_ID")))
				this.dataSet.cancel();
			else {
				this.dataSet.post();
			}

			// A key row over PROD_CODE alone. It is reused for every picked product to find an
			// existing line.
			DataRow insertRow = new DataRow(this.dataSet, "PROD_CODE");
			for (int i = 0; i < result.recordCount(); i++) {
				this.productRecord = result.getRecord(i);

				insertRow.setString("PROD_CODE", this.productRecord.getField(
						"PROD_CODE").getString());
				// When found, the existing line is put into edit mode, and the PROD_CODE
				// assignment below refreshes it from the picked product and the server. Otherwise
				// a new line is inserted after the current one, and BatchAction has already moved
				// to the last row.
				if (this.dataSet.locate(insertRow, Locate.FIRST))
					this.dataSet.editRow();
				else {
					this.dataSet.insertRow(false);
				}

				// Assigning PROD_CODE fires DataSetProdCodeColumnChangeListener. productRecord
				// already matches this code, so that listener skips the server lookup and fills
				// the row from the picked record.
				this.dataSet.setString("PROD_CODE", this.productRecord.getField(
						"PROD_CODE").getString());
			}
		}
	}

	public ShopRestockFrame() {
		// pack below resizes the frame to its components' preferred sizes, so these bounds mainly
		// fix the starting location.
		this.setBounds(0, 0, 800, 600);
		// An exception while building the components is only printed, and construction goes on
		// with whatever was built.
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pack();

		// The assist-input panel gets the list data set and the RST_QTY column name, so it can
		// read the quantities already listed.
		this.productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
				this.dataSet, null, "RST_QTY");
		// Accepts quantities from the assist-input panel. Each product already in the list is
		// merged: added to the old quantity in accumulative mode, replaced in overwrite mode, and
		// rejected otherwise. New products are inserted with their details copied from the input
		// record.
		this.productInputPanel.listener = new ProductInputListener() {
			@Override
			public void input(RecordSet input) {
				// Input is ignored while the list table is read-only.
				if (!ShopRestockFrame.this.listTable.isEditable()) {
					return;
				}

				// Posting first ends any pending edit, so locate searches committed rows and the
				// loop starts from a clean state.
				ShopRestockFrame.this.dataSet.post();

				// Key row over PROD_CODE, reset for every input record.
				DataRow row = new DataRow(ShopRestockFrame.this.dataSet,
						"PROD_CODE");
				boolean addition = ShopRestockFrame.this.productInputPanel
						.isAccumulative();
				boolean overwrite = ShopRestockFrame.this.productInputPanel
						.isOverwrite();

				for (int i = 0; i < input.recordCount(); i++) {
					Record record = input.getRecord(i);
					String prodCode = record.getField("PROD_CODE").getString();
					// The panel delivers its quantity as QTY, which becomes RST_QTY here.
					BigDecimal rstQty = record.getField("QTY").getNumber();

					boolean merged = false;

					row.setString("PROD_CODE", prodCode);

					if (ShopRestockFrame.this.dataSet.locate(row, Locate.FIRST)) {
						if (!addition && !overwrite) {
							String mf = MessageFormat
									.format(DataModel
											.getDefault()
											.getSentence(
													"MSG_OBJECT_HAS_EXISTED"),
											new Object[] {
													DataModel
															.getDefault()
															.getCaption(
																	"PRODUCT.PROD_CODE"),
													prodCode });

							// In neither accumulative nor overwrite mode a duplicate stops the
							// whole input. Rows handled before it stay as they are.
							throw new DataSetException(mf);
						}

						merged = true;

						ShopRestockFrame.this.dataSet.editRow();
						// For example, an existing 4 with input 3 gives 7 in accumulative mode and
						// 3 in overwrite mode. The RST_QTY change listener moves the footer totals
						// by the difference.
						ShopRestockFrame.this.dataSet.setBigDecimal(
								"RST_QTY",
								addition ? ShopRestockFrame.this.dataSet
										.getBigDecimal("RST_QTY")
										.add(rstQty) : rstQty);

						ShopRestockFrame.this.dataSet.post();
						// The merged product must not reach the insert branch below. record is
						// cleared, and merged is set, to make that plain.
						record = null;
						// Re-positions on the same row after posting, so the table shows the
						// updated quantity.
						ShopRestockFrame.this.dataSet
								.goToRow(ShopRestockFrame.this.dataSet
										.getRow());
					}

					if (!merged) {
						// Inserts with every product field set directly. PROD_CODE is assigned
						// after PROD_ID, and productRecord does not match it, so the code listener
						// still runs its own lookup on this row.
						ShopRestockFrame.this.dataSet.insertRow(false);
						ShopRestockFrame.this.dataSet.setBigDecimal(
								"RST_QTY", rstQty);
						ShopRestockFrame.this.dataSet.setBigDecimal("PROD_ID",
								record.getField("PROD_ID").getNumber());
						ShopRestockFrame.this.dataSet.setBigDecimal(
								"PROD_CLS_ID",
								record.getField("PROD_CLS_ID").getNumber());
						ShopRestockFrame.this.dataSet.setString("PROD_CODE",
								prodCode);
						ShopRestockFrame.this.dataSet.setString(
								"PROD_CLS_CODE",
								record.getField("PROD_CLS_CODE").getString());
						ShopRestockFrame.this.dataSet.setString("PROD_NAME",
								record.getField("PROD_NAME").getString());
						ShopRestockFrame.this.dataSet.setBigDecimal("COLOR_ID",
								record.getField("COLOR_ID").getNumber());
						ShopRestockFrame.this.dataSet.setString("SPEC_GRP_ID",
								record.getField("SPEC_GRP_ID").getString());
						ShopRestockFrame.this.dataSet.setBigDecimal("SPEC_ID",
								record.getField("SPEC_ID").getNumber());
						ShopRestockFrame.this.dataSet.setString("EDITION",
								record.getField("EDITION").getString());
						ShopRestockFrame.this.dataSet.setBigDecimal(
								"LST_PRICE",
								record.getField("LST_PRICE").getNumber());
						// Each new line is posted at once. A later input record with the same code
						// then finds it by locate and is merged rather than inserted twice.
						ShopRestockFrame.this.dataSet.post();
					}
				}
			}
		};
	}

	@Override
	protected void afterRefresh() {
		// Each limit label is updated only when the server returned that key. Otherwise the label
		// keeps its previous text, which is "0" after a shop change.
		if ((this.expectedValues.containsKey("MAX_STK_VAL"))
				&& (this.expectedValues.get("MAX_STK_VAL") != null)) {
			// Two decimals, half up, so the label text parses back as a BigDecimal in
			// GenerateAction's limit check.
			this.maxStkValLabel.setText(this.expectedValues
					.get("MAX_STK_VAL").setScale(2, 4).toString());
		}
		if ((this.expectedValues.containsKey("MIN_STK_VAL"))
				&& (this.expectedValues.get("MIN_STK_VAL") != null)) {
			this.minStkValLabel.setText(this.expectedValues
					.get("MIN_STK_VAL").setScale(2, 4).toString());
		}
		if ((this.expectedValues.containsKey("STK_VAL"))
				&& (this.expectedValues.get("STK_VAL") != null)) {
			this.stkValLabel.setText(this.expectedValues
					.get("STK_VAL").setScale(2, 4).toString());
		} else {
			// When the server gives no STK_VAL, the label shows 0.00 rather than the previous
			// shop's value.
			this.stkValLabel.setText(BigDecimal.ZERO.setScale(2, 4).toString());
		}

		// In stepping mode the totals describe the result set, which a refresh does not touch, so
		// they are left alone.
		if (!this.steppingCheck.isSelected())
			refreshTotals(false);
	}

	/**
	 * Recomputes both footer values from scratch over either the result set or the list set. The
	 * restock value is the sum of LST_PRICE times RST_QTY. The expectation is STK_VAL plus that
	 * sum, and a missing STK_VAL counts as zero. An empty data set gives 0 and STK_VAL.
	 */
	private void refreshTotals(boolean isResultTable) {
		// Chooses the set whose rows make up the totals: the result set in stepping mode and the
		// list otherwise.
		StorageDataSet ds = isResultTable ? this.resultDataSet : this.dataSet;
		BigDecimal qty = BigDecimal.ZERO;

		// An empty set skips the copy, so qty stays zero and the labels show 0 and the plain
		// STK_VAL.
		if (ds.rowCount() > 0) {
			RecordSet records = new RecordSet();

			// The rows are copied into a record set first, so the loop can read them without
			// moving the data set's cursor.
			DataSetHelper.saveToRecordSet(ds, records, true, null);

			for (int i = 0; i < records.recordCount(); i++) {
				// The running sum is rounded to two places after each row, so the total is a sum
				// of rounded partials. For example, 1.005 plus 1.005 gives 1.01 plus 1.01, which
				// is 2.02.
				qty = qty.add(records.getRecord(i).getField("LST_PRICE")
						.getNumber().multiply(
								records.getRecord(i).getField("RST_QTY")
										.getNumber())).setScale(2, 4);
			}
		}

		// For example, STK_VAL 1000 and a restock value of 250.50 show 250.50 and an expectation
		// of 1250.50.
		this.rstQtyValLabel.setText(qty.toString());
		this.expectationValLabel.setText(((this.expectedValues
				.containsKey("STK_VAL")) && (this.expectedValues.get("STK_VAL")) != null ? this.expectedValues
				.get("STK_VAL") : BigDecimal.ZERO).add(qty).setScale(2, 4)
				.toString());
	}

	/**
	 * Checks every required option before querying: a shop always, both dates for RT_QTY mode, and
	 * a warehouse for DELIV_STK mode. It clears expectedValues last, so a failed check leaves the
	 * old values in place.
	 */
	@Override
	protected boolean beforeRefresh() {
		// A missing shop throws before anything is cleared or sent. The message names the shop
		// number field.
		if (this.shopDataSet.isNull("SHOP_ID")) {
			throw new RuntimeException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					new Object[] { DataModel.getDefault().getCaption(
							"SHOP.SHOP_NUM") }));
		}

		// The dates are required only in RT_QTY mode. The delivery-stock check is an else branch,
		// so it applies only when RT_QTY is not selected.
		if (this.rtQtyRadio.isSelected()) {
			if (this.fromDatePicker.getDate() == null) {
				throw new RuntimeException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption(
								"FROM_DATE") }));
			}

			if (this.toDatePicker.getDate() == null) {
				throw new RuntimeException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption(
								"TO_DATE") }));
			}
		} else if ((this.delivStockRadio.isSelected())
				&& (this.shopDataSet.isNull("DELIV_WAREH_NUM"))
				&& (this.shopDataSet.isNull("VDR_WAREH_NUM"))) {
			throw new RuntimeException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					new Object[] { DataModel
							.getDefault()
							.getCaption(
									((CodeValue) this.docTypeCombo
											.getSelectedItem()).code.toString()
											.equals("PUC") ? "VDR_WAREH.VDR_WAREH_NUM"
											: "DELIV_WAREH.DELIV_WAREH_NUM") }));
		}

		this.expectedValues.clear();

		return true;
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder checkResult = new VariantHolder();

		this.canView = SysUserPaHelper.validate(null, "SHOP_RESTOCK",
				Global.UNKNOWN_ID, checkResult);
		// Delete stays off for the base frame. This screen removes lines only through its own
		// delete and clear actions.
		this.canDelete = false;
	}

	/**
	 * Builds the option row data set, the list and result data sets, and the layout. The result
	 * columns mirror the list columns by name, because ListSelectAction copies values from one to
	 * the other by column name.
	 */
	private void initComponents() throws Exception {
		// The lookup, option and result sets are created first, because the pick-list descriptors
		// below refer to them.
		this.colorDataSet = new com.borland.dx.dataset.StorageDataSet();
		this.specDataSet = new com.borland.dx.dataset.StorageDataSet();
		this.editionDataSet = new com.borland.dx.dataset.StorageDataSet();
		this.shopDataSet = new com.borland.dx.dataset.StorageDataSet();
		this.resultDataSet = new com.borland.dx.dataset.StorageDataSet();
		// Option columns take their type and caption from the named model columns. Only the number
		// columns get listeners, and the ids and names are filled in by those listeners.
		com.borland.dx.dataset.Column col13 = new com.borland.dx.dataset.Column();
		col13.setModel("SHOP.SHOP_ID");

		com.borland.dx.dataset.Column col14 = new com.borland.dx.dataset.Column();
		// The custom-edit listener turns a shop picked in the dialog into a number value. The
		// change listener then resolves that number to the id and name.
		col14.addColumnCustomEditListener(new OptionShopNumColumnCustomEditListener());

		col14.addColumnChangeListener(new OptionShopNumColumnChangeListener());
		col14.setModel("SHOP.SHOP_NUM");

		com.borland.dx.dataset.Column col15 = new com.borland.dx.dataset.Column();
		col15.setModel("SHOP.SHOP_NAME");

		com.borland.dx.dataset.Column col16 = new com.borland.dx.dataset.Column();
		col16.setModel("VENDER.VENDER_ID");

		com.borland.dx.dataset.Column col17 = new com.borland.dx.dataset.Column();
		col17
				.addColumnCustomEditListener(new OptionVenderNumColumnCustomEditListener());

		col17.addColumnChangeListener(new OptionVenderNumColumnChangeListener());
		col17.setModel("VENDER.VENDER_NUM");

		com.borland.dx.dataset.Column col18 = new com.borland.dx.dataset.Column();
		col18.setModel("VENDER.VENDER_NAME");

		com.borland.dx.dataset.Column col19 = new com.borland.dx.dataset.Column();
		// Vendor warehouse id. Its number listener looks it up under the chosen vendor rather than
		// under the owner.
		col19.setModel("PSC.VDR_WAREH_ID");

		com.borland.dx.dataset.Column col20 = new com.borland.dx.dataset.Column();
		col20
				.addColumnCustomEditListener(new OptionVdrWarehNumColumnCustomEditListener());

		col20
				.addColumnChangeListener(new OptionVdrWarehNumColumnChangeListener());
		col20.setModel("VDR_WAREH.VDR_WAREH_NUM");

		com.borland.dx.dataset.Column col21 = new com.borland.dx.dataset.Column();
		col21.setModel("VDR_WAREH.VDR_WAREH_NAME");

		com.borland.dx.dataset.Column col22 = new com.borland.dx.dataset.Column();
		col22.setModel("IBC.DELIV_WAREH_ID");

		com.borland.dx.dataset.Column col23 = new com.borland.dx.dataset.Column();
		col23
				.addColumnCustomEditListener(new OptionDelivWarehNumColumnCustomEditListener());

		col23
				.addColumnChangeListener(new OptionDelivWarehNumColumnChangeListener());
		col23.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		com.borland.dx.dataset.Column col24 = new com.borland.dx.dataset.Column();
		col24.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

		// Column order here is also the order of the option fields in the data set's row.
		this.shopDataSet.setColumns(new com.borland.dx.dataset.Column[] { col13,
				col14, col15, col16, col17, col18, col19, col20, col21, col22,
				col23, col24 });
		// Opened before any field binds to it. prepared() inserts the single option row that all
		// option fields edit.
		this.shopDataSet.open();
		// List columns. Hidden ids and codes carry the keys the server and the spread view need,
		// and the visible names, prices and stock figures are read-only.
		com.borland.dx.dataset.Column col01 = new com.borland.dx.dataset.Column();
		col01.setModel("PRODUCT.PROD_ID");
		col01.setVisible(0);

		com.borland.dx.dataset.Column col02 = new com.borland.dx.dataset.Column();
		col02.setModel("PROD_CLS.PROD_CLS_ID");
		col02.setVisible(0);

		com.borland.dx.dataset.Column col03 = new com.borland.dx.dataset.Column();
		col03.setModel("PRODUCT.PROD_CODE");
		// PROD_CODE is the one column whose change loads a whole line. Custom editing opens the
		// product dialog.
		col03.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
		col03
				.addColumnCustomEditListener(new DataSetProdCodeColumnCustomEditListener());
		col03.setCustomEditable(true);

		com.borland.dx.dataset.Column col04 = new com.borland.dx.dataset.Column();
		col04.setModel("PROD_CLS.PROD_CLS_CODE");
		col04.setCustomEditable(true);
		// The class code is hidden in the flat list but is a key in the spread view, where typing
		// it fills the class fields.
		col04
				.addColumnChangeListener(new DataSetProdClsCodeColumnChangeListener());
		col04
				.addColumnCustomEditListener(new DataSetProdClsCodeColumnCustomEditListener());
		col04.setVisible(0);

		com.borland.dx.dataset.Column col05 = new com.borland.dx.dataset.Column();
		col05.setModel("PROD_CLS.PROD_NAME");
		// Filled only by the product, class and color listeners.
		col05.setEditable(false);

		com.borland.dx.dataset.Column col06 = new com.borland.dx.dataset.Column();
		col06.setModel("PROD_CLS.BRAND_ID");
		col06.setVisible(0);

		com.borland.dx.dataset.Column col07 = new com.borland.dx.dataset.Column();
		col07.setModel("PROD_CLS.PROD_CAT_ID");
		col07.setVisible(0);

		com.borland.dx.dataset.Column col08 = new com.borland.dx.dataset.Column();
		col08.setModel("COLOR.COLOR_ID");
		// The listener checks a typed color against the class, or fills the class from a color
		// chosen in the dialog.
		col08
				.addColumnChangeListener(new DataSetColorIdColumnChangeListener());
		col08.setVisible(0);

		com.borland.dx.dataset.Column col09 = new com.borland.dx.dataset.Column();
		// Shows COLOR_CODE from colorDataSet for the row's COLOR_ID. The name column below uses
		// the same lookup.
		col09.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		col09.setCustomEditable(true);
		col09
				.addColumnCustomEditListener(new DataSetColorCodeColumnCustomEditListener());

		col09.setVisible(0);
		col09.setModel("COLOR.COLOR_CODE");

		com.borland.dx.dataset.Column col10 = new com.borland.dx.dataset.Column();
		col10.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		col10.setModel("COLOR.COLOR_NAME");
		col10.setEditable(false);

		com.borland.dx.dataset.Column col12 = new com.borland.dx.dataset.Column();
		col12.setModel("PROD_CLS.SPEC_GRP_ID");
		col12.setVisible(0);

		com.borland.dx.dataset.Column col25 = new com.borland.dx.dataset.Column();
		col25.setModel("SPEC.SPEC_ID");
		col25.setVisible(0);

		com.borland.dx.dataset.Column col26 = new com.borland.dx.dataset.Column();
		col26.setModel("SPEC.SPEC_CODE");
		// Code, number and name of the spec are all read from specDataSet through the row's
		// SPEC_ID. SPEC_NUM is also the column the spread view expands into one column per spec.
		col26.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		col26.setVisible(0);

		com.borland.dx.dataset.Column col27 = new com.borland.dx.dataset.Column();
		col27.setModel("SPEC.SPEC_NUM");
		col27.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		col27.setVisible(0);

		com.borland.dx.dataset.Column col28 = new com.borland.dx.dataset.Column();
		col28.setModel("SPEC.SPEC_NAME");
		col28.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		col28.setEditable(false);

		com.borland.dx.dataset.Column col29 = new com.borland.dx.dataset.Column();
		col29.setModel("PRODUCT.EDITION");
		col29.setVisible(0);

		com.borland.dx.dataset.Column col30 = new com.borland.dx.dataset.Column();
		col30.setModel("SYS_CODE_DESC.EDITION_DESC");
		// EDITION is matched against the CODE column of editionDataSet to show its DESCRIPTION.
		col30.setPickList(new PickListDescriptor(this.editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		col30.setEditable(false);

		com.borland.dx.dataset.Column col31 = new com.borland.dx.dataset.Column();
		// LST_PRICE times RST_QTY is the value behind every footer total.
		col31.setModel("PROD_CLS.LST_PRICE");
		col31.setEditable(false);

		com.borland.dx.dataset.Column col32 = new com.borland.dx.dataset.Column();
		// Stock figures come from the server's stock line and are never edited here.
		col32.setModel("WAREH_STK.STK_ON_HAND");
		col32.setEditable(false);

		com.borland.dx.dataset.Column col33 = new com.borland.dx.dataset.Column();
		col33.setModel("WAREH_STK.QTY_EXPD");
		col33.setEditable(false);

		com.borland.dx.dataset.Column col34 = new com.borland.dx.dataset.Column();
		col34.setModel("WAREH_STK.QTY_IN_TRAN");
		col34.setEditable(false);

		com.borland.dx.dataset.Column col35 = new com.borland.dx.dataset.Column();
		col35.setModel("WAREH_STK.QTY_BKD");
		col35.setEditable(false);

		com.borland.dx.dataset.Column col36 = new com.borland.dx.dataset.Column();
		col36.setModel("WAREH_STK.QTY_CMTD");
		col36.setEditable(false);

		com.borland.dx.dataset.Column col37 = new com.borland.dx.dataset.Column();
		col37.setModel("WAREH_STK.QTY_ACBL");
		col37.setEditable(false);
		col37.setVisible(0);

		// A second copy of QTY_ACBL under its own name. The mode radios show it and hide QTY_ACBL
		// separately, so the same model column can appear with two captions.
		com.borland.dx.dataset.Column col47 = new com.borland.dx.dataset.Column();
		col47.setModel("WAREH_STK.QTY_ACBL");
		col47.setEditable(false);
		col47.setColumnName("DELIV_ACBL");
		col47.setCaption(MessageFormat.format(DataModel.getDefault().getCaption(
				"B_DELIV_QTY"), new Object[] { DataModel.getDefault()
				.getCaption("STOCK") }));

		col47.setVisible(0);

		com.borland.dx.dataset.Column col38 = new com.borland.dx.dataset.Column();
		col38.setModel("PRP.SELL_QTY");
		col38.setEditable(false);

		com.borland.dx.dataset.Column col39 = new com.borland.dx.dataset.Column();
		col39.setModel("WAREH_STK_LMT.MIN_STK");
		col39.setEditable(false);

		com.borland.dx.dataset.Column col40 = new com.borland.dx.dataset.Column();
		col40.setModel("WAREH_STK_LMT.BEST_STK");
		col40.setEditable(false);

		com.borland.dx.dataset.Column col41 = new com.borland.dx.dataset.Column();
		// RCMD_QTY and RST_QTY share the PSC_DTL.QTY model under two names. RCMD_QTY is read-only,
		// while RST_QTY stays editable and is the quantity that is summed and sent.
		col41.setModel("PSC_DTL.QTY");
		col41.setColumnName("RCMD_QTY");
		col41.setCaption(DataModel.getDefault().getCaption("RCMD_QTY"));
		col41.setEditable(false);

		com.borland.dx.dataset.Column col42 = new com.borland.dx.dataset.Column();
		col42.setModel("PSC_DTL.QTY");
		col42.setColumnName("RST_QTY");
		col42.setCaption(DataModel.getDefault().getCaption("RST_QTY"));
		col42
				.addColumnChangeListener(new DataSetRstQtyColumnChangeListener());

		com.borland.dx.dataset.Column col43 = new com.borland.dx.dataset.Column();
		col43.setModel("WAREH_STK.STK_ON_HAND");
		col43.setColumnName("STK_ON_HAND_SUM");
		// Sums of STK_ON_HAND and RST_QTY over all rows. The footer labels bind to these instead
		// of being computed by hand.
		col43.setAgg(new AggDescriptor(null, "STK_ON_HAND",
				new SumAggOperator()));

		// Together with the aggregate descriptor, this makes the column a computed sum rather than
		// stored data, which ListSelectAction relies on when it skips aggregate columns.
		col43.setCalcType(2);

		com.borland.dx.dataset.Column col44 = new com.borland.dx.dataset.Column();
		col44.setModel("PSC_DTL.QTY");
		col44.setColumnName("RST_QTY_SUM");
		col44
				.setAgg(new AggDescriptor(null, "RST_QTY",
						new SumAggOperator()));
		col44.setCalcType(2);

		// Every list column must also be named in this array, or the listeners and pick lists that
		// refer to it by name fail.
		this.dataSet.setColumns(new com.borland.dx.dataset.Column[] { col01,
				col02, col03, col04, col05, col06, col07, col08, col09, col10,
				col12, col25, col26, col27, col28, col29, col30, col31, col32,
				col33, col34, col35, col36, col37, col47, col38, col39, col40,
				col41, col42, col43, col44 });
		this.dataSet.open();
		// Added after open, so building the columns does not reach validateData.
		this.dataSet.addEditListener(new DataSetEditListener());

		// Result columns mirror the list by name but carry no change or custom-edit listeners.
		// Moved rows are not looked up again, and their totals are kept by adjustTotals instead.
		com.borland.dx.dataset.Column col78 = new com.borland.dx.dataset.Column();
		col78.setModel("PRODUCT.PROD_ID");
		col78.setVisible(0);

		com.borland.dx.dataset.Column col79 = new com.borland.dx.dataset.Column();
		col79.setModel("PROD_CLS.PROD_CLS_ID");
		col79.setVisible(0);

		com.borland.dx.dataset.Column col80 = new com.borland.dx.dataset.Column();
		col80.setModel("PRODUCT.PROD_CODE");

		com.borland.dx.dataset.Column col81 = new com.borland.dx.dataset.Column();
		col81.setModel("PROD_CLS.PROD_CLS_CODE");
		col81.setVisible(0);

		com.borland.dx.dataset.Column col82 = new com.borland.dx.dataset.Column();
		col82.setModel("PROD_CLS.PROD_NAME");
		col82.setEditable(false);

		com.borland.dx.dataset.Column col83 = new com.borland.dx.dataset.Column();
		col83.setModel("COLOR.COLOR_ID");
		col83.setVisible(0);

		com.borland.dx.dataset.Column col84 = new com.borland.dx.dataset.Column();
		col84.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		col84.setVisible(0);
		col84.setModel("COLOR.COLOR_CODE");

		com.borland.dx.dataset.Column col85 = new com.borland.dx.dataset.Column();
		col85.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		col85.setModel("COLOR.COLOR_NAME");
		col85.setEditable(false);

		com.borland.dx.dataset.Column col86 = new com.borland.dx.dataset.Column();
		col86.setModel("PROD_CLS.SPEC_GRP_ID");
		col86.setVisible(0);

		com.borland.dx.dataset.Column col87 = new com.borland.dx.dataset.Column();
		col87.setModel("SPEC.SPEC_ID");
		col87.setVisible(0);

		com.borland.dx.dataset.Column col88 = new com.borland.dx.dataset.Column();
		col88.setModel("SPEC.SPEC_CODE");
		col88.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		col88.setVisible(0);

		com.borland.dx.dataset.Column col89 = new com.borland.dx.dataset.Column();
		col89.setModel("SPEC.SPEC_NUM");
		col89.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		col89.setVisible(0);

		com.borland.dx.dataset.Column col90 = new com.borland.dx.dataset.Column();
		col90.setModel("SPEC.SPEC_NAME");
		col90.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		col90.setEditable(false);

		com.borland.dx.dataset.Column col91 = new com.borland.dx.dataset.Column();
		col91.setModel("PRODUCT.EDITION");
		col91.setVisible(0);

		com.borland.dx.dataset.Column col92 = new com.borland.dx.dataset.Column();
		col92.setModel("SYS_CODE_DESC.EDITION_DESC");
		col92.setPickList(new PickListDescriptor(this.editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		col92.setEditable(false);

		com.borland.dx.dataset.Column col93 = new com.borland.dx.dataset.Column();
		col93.setModel("PROD_CLS.LST_PRICE");
		col93.setEditable(false);

		com.borland.dx.dataset.Column col94 = new com.borland.dx.dataset.Column();
		col94.setModel("WAREH_STK.STK_ON_HAND");
		col94.setEditable(false);

		com.borland.dx.dataset.Column col95 = new com.borland.dx.dataset.Column();
		col95.setModel("WAREH_STK.QTY_EXPD");
		col95.setEditable(false);

		com.borland.dx.dataset.Column col96 = new com.borland.dx.dataset.Column();
		col96.setModel("WAREH_STK.QTY_IN_TRAN");
		col96.setEditable(false);

		com.borland.dx.dataset.Column col97 = new com.borland.dx.dataset.Column();
		col97.setModel("WAREH_STK.QTY_BKD");
		col97.setEditable(false);

		com.borland.dx.dataset.Column col98 = new com.borland.dx.dataset.Column();
		col98.setModel("WAREH_STK.QTY_CMTD");
		col98.setEditable(false);

		com.borland.dx.dataset.Column col99 = new com.borland.dx.dataset.Column();
		col99.setModel("WAREH_STK.QTY_ACBL");
		col99.setEditable(false);
		col99.setVisible(0);

		com.borland.dx.dataset.Column col110 = new com.borland.dx.dataset.Column();
		col110.setModel("WAREH_STK.QTY_ACBL");
		col110.setEditable(false);
		col110.setColumnName("DELIV_ACBL");
		col110.setCaption(MessageFormat.format(DataModel.getDefault().getCaption(
				"B_DELIV_QTY"), new Object[] { DataModel.getDefault()
				.getCaption("STOCK") }));

		col110.setVisible(0);

		com.borland.dx.dataset.Column col100 = new com.borland.dx.dataset.Column();
		col100.setModel("PRP.SELL_QTY");
		col100.setEditable(false);

		com.borland.dx.dataset.Column col101 = new com.borland.dx.dataset.Column();
		col101.setModel("WAREH_STK_LMT.MIN_STK");
		col101.setEditable(false);

		com.borland.dx.dataset.Column col102 = new com.borland.dx.dataset.Column();
		col102.setModel("WAREH_STK_LMT.BEST_STK");
		col102.setEditable(false);

		com.borland.dx.dataset.Column col103 = new com.borland.dx.dataset.Column();
		col103.setModel("PSC_DTL.QTY");
		col103.setColumnName("RCMD_QTY");
		col103.setCaption(DataModel.getDefault().getCaption("RCMD_QTY"));
		col103.setEditable(false);

		com.borland.dx.dataset.Column col104 = new com.borland.dx.dataset.Column();
		col104.setModel("PSC_DTL.QTY");
		col104.setColumnName("RST_QTY");
		col104.setCaption(DataModel.getDefault().getCaption("RST_QTY"));

		com.borland.dx.dataset.Column col105 = new com.borland.dx.dataset.Column();
		col105.setModel("WAREH_STK.STK_ON_HAND");
		col105.setColumnName("STK_ON_HAND_SUM");
		col105.setAgg(new AggDescriptor(null, "STK_ON_HAND",
				new SumAggOperator()));

		col105.setCalcType(2);

		com.borland.dx.dataset.Column col106 = new com.borland.dx.dataset.Column();
		col106.setModel("PSC_DTL.QTY");
		col106.setColumnName("RST_QTY_SUM");
		col106
				.setAgg(new AggDescriptor(null, "RST_QTY",
						new SumAggOperator()));
		col106.setCalcType(2);

		// BRAND_ID and PROD_CAT_ID have no result column, so ListSelectAction does not carry them
		// over.
		this.resultDataSet
				.setColumns(new com.borland.dx.dataset.Column[] { col78, col79,
						col80, col81, col82, col83, col84, col85, col86, col87,
						col88, col89, col90, col91, col92, col93, col94, col95,
						col96, col97, col98, col99, col110, col100, col101,
						col102, col103, col104, col105, col106 });
		this.resultDataSet.open();
		this.resultDataSet.addEditListener(new ResultDataSetEditListener());

		// The spread view over the list. prepared sets its key and value layout, and
		// SpreadedCheckActionListener attaches it to dataSet.
		this.tdDataSet = new com.borland.dx.dataset.TdDataSet();
		this.tdDataSet
				.addKeysValidateListener(new TdDataSetTdKeysValidateListener());

		// Sized for 42 row heights wide and 14 high, so the list scales with the table font.
		this.listTablePane.setPreferredSize(new java.awt.Dimension(this.listTable
				.getRowHeight() * 42, this.listTable.getRowHeight() * 14));
		this.listToolBar = new javax.swing.JToolBar(MessageFormat.format(
				DataModel.getDefault().getCaption("TOOL_BAR_OF"),
				new Object[] { DataModel.getDefault().getCaption("BXI") }));

		this.listPanel.add(this.listToolBar, java.awt.BorderLayout.NORTH);

		this.listSelectButton = new javax.swing.JButton();
		this.listSelectButton.setAction(this.listSelectAction);
		// The text is cleared so the button shows only the action's icon. Its tooltip still comes
		// from SHORT_DESCRIPTION.
		this.listSelectButton.setText("");
		this.listToolBar.add(this.listSelectButton);

		this.listToolBar.addSeparator();

		this.listNewButton = new javax.swing.JButton();
		this.listNewButton.setAction(this.newAction);
		this.listNewButton.setText("");
		this.listToolBar.add(this.listNewButton);

		this.listBatchButton = new javax.swing.JButton();
		this.listBatchButton.setAction(this.batchAction);
		this.listBatchButton.setText("");
		this.listToolBar.add(this.listBatchButton);

		this.listDeleteButton = new javax.swing.JButton();
		this.listDeleteButton.setAction(this.deleteAction);
		this.listDeleteButton.setText("");
		this.listToolBar.add(this.listDeleteButton);

		this.listClearButton = new javax.swing.JButton();
		this.listClearButton.setAction(this.listClearAction);
		this.listClearButton.setText("");
		this.listToolBar.add(this.listClearButton);

		this.listToolBar.addSeparator();

		// Toggles between the flat list and the spread view.
		this.spreadCheck = new javax.swing.JCheckBox();
		this.spreadCheck.setText(DataModel.getDefault().getCaption(
				"SPREAD_OUT"));
		this.spreadCheck.addActionListener(new SpreadedCheckActionListener());
		this.listToolBar.add(this.spreadCheck);

		// Shows or hides the assist-input panel in the list footer.
		this.assistInputCheck = new javax.swing.JCheckBox();
		this.assistInputCheck.addItemListener(new AssisInputCheckItemListener());
		this.assistInputCheck.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		this.listToolBar.add(this.assistInputCheck);

		// The result panel for stepping mode. SteppingCheckActionListener puts it on the right
		// side of the split pane only while stepping is selected.
		this.inletPanel.setLayout(new java.awt.BorderLayout());

		this.resultToolBar = new javax.swing.JToolBar(MessageFormat.format(
				DataModel.getDefault().getCaption("TOOL_BAR_OF"),
				new Object[] { DataModel.getDefault().getCaption("RESULT") }));

		this.inletPanel.add(this.resultToolBar, java.awt.BorderLayout.NORTH);

		this.resultDeleteButton = new javax.swing.JButton();
		this.resultDeleteButton.setAction(this.resultDeleteAction);
		this.resultDeleteButton.setText("");
		this.resultToolBar.add(this.resultDeleteButton);

		this.resultToolBar.addSeparator();

		this.resultClearButton = new javax.swing.JButton();
		this.resultClearButton.setAction(this.resultClearAction);
		this.resultClearButton.setText("");
		this.resultToolBar.add(this.resultClearButton);

		this.resultFooterPanel = new javax.swing.JPanel();
		this.inletPanel.add(this.resultFooterPanel, java.awt.BorderLayout.SOUTH);

		java.awt.FlowLayout flowLayout3 = new java.awt.FlowLayout();
		flowLayout3.setAlignment(java.awt.FlowLayout.RIGHT);
		this.resultFooterPanel.setLayout(flowLayout3);

		this.rowCountCaptionLabel = new javax.swing.JLabel();
		this.rowCountCaptionLabel.setText(DataModel.getDefault().getLabel(
				"ROW_COUNT"));
		this.resultFooterPanel.add(this.rowCountCaptionLabel);

		// Updated by showStatus only while the result panel is visible.
		this.rowCountLabel = new javax.swing.JLabel();
		this.rowCountLabel.setText("0");
		this.resultFooterPanel.add(this.rowCountLabel);

		this.resultPane = new com.borland.dbswing.TableScrollPane();
		this.inletPanel.add(this.resultPane);

		this.resultTable = new com.borland.dbswing.JdbTable();
		this.resultTable.setName("resultTable");
		this.resultTable.setDataSet(this.resultDataSet);
		// Read-only by default. ListSelectAction opens it for editing only while it copies rows
		// in.
		this.resultDataSet.setEditable(false);
		this.resultPane.setPreferredSize(new java.awt.Dimension(this.resultTable
				.getRowHeight() * 5, this.resultTable.getRowHeight() * 17));
		this.resultPane.setViewportView(this.resultTable);

		this.setTitle(DataModel.getDefault().getCaption("SHOP_RESTOCK"));
		this.titlePanel.setBorder(new javax.swing.border.TitledBorder(null,
				DataModel.getDefault().getCaption("OPTION"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		// Thirteen columns with a 5-pixel minimum width each, so empty grid columns act as gaps
		// between label and field pairs.
		java.awt.GridBagLayout titleGridBagLayout = new java.awt.GridBagLayout();
		int[] tmp1 = new int[13];
		tmp1[0] = 5;
		tmp1[1] = 5;
		tmp1[2] = 5;
		tmp1[3] = 5;
		tmp1[4] = 5;
		tmp1[5] = 5;
		tmp1[6] = 5;
		tmp1[7] = 5;
		tmp1[8] = 5;
		tmp1[9] = 5;
		tmp1[10] = 5;
		tmp1[11] = 5;
		tmp1[12] = 5;
		titleGridBagLayout.columnWidths = tmp1;
		// Only rows 0, 1, 2 and 7 get a 5-pixel minimum. Rows 3 to 6 have none, so they collapse
		// when applyModeVisibility hides their components.
		int[] tmp2 = new int[8];
		tmp2[0] = 5;
		tmp2[1] = 5;
		tmp2[2] = 5;
		tmp2[7] = 5;
		titleGridBagLayout.rowHeights = tmp2;
		this.titlePanel.setLayout(titleGridBagLayout);

		// Groups the five mode radios, so exactly one is selected. bestStkRadio is selected by
		// default.
		javax.swing.ButtonGroup buttonGroup1 = new javax.swing.ButtonGroup();
		// row 0:
		this.shopNumLabel = new javax.swing.JLabel();
		this.shopNumLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NUM"));
		// The active caption color marks a required option. showStatus applies the same color to
		// the date and warehouse labels when they become required.
		this.shopNumLabel.setForeground(java.awt.SystemColor.activeCaption);
		this.titlePanel.add(this.shopNumLabel, new java.awt.GridBagConstraints(1,
				0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		this.shopNumField = new com.borland.dbswing.JdbTextField();
		this.shopNumField.setColumns(10);
		this.shopNumField.setDataSet(this.shopDataSet);
		this.shopNumField.setColumnName("SHOP_NUM");

		this.shopNumButton = new com.borland.dbswing.JdbButton();
		this.shopNumButton.setDataSet(this.shopDataSet);
		this.shopNumButton.setColumnName("SHOP_NUM");
		this.shopNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		// The find icon is loaded from the classpath, and the same resource is used for every
		// lookup button.
		this.shopNumButton.setIcon(new javax.swing.ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources"
								+ "/buttons/find.png")));

		this.shopNumPanel = new javax.swing.JPanel();
		this.shopNumPanel.setLayout(new java.awt.BorderLayout());
		this.shopNumPanel.add(this.shopNumField);
		this.shopNumPanel.add(this.shopNumButton, java.awt.BorderLayout.EAST);

		this.titlePanel.add(this.shopNumPanel, new java.awt.GridBagConstraints(2,
				0, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));

		this.shopNameLabel = new javax.swing.JLabel();
		this.shopNameLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NAME"));
		this.titlePanel.add(this.shopNameLabel, new java.awt.GridBagConstraints(
				4, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		this.shopNameField = new com.borland.dbswing.JdbTextField();
		this.shopNameField.setColumns(10);
		this.shopNameField.setDataSet(this.shopDataSet);
		this.shopNameField.setColumnName("SHOP_NAME");
		// Read-only, because the name comes from the shop number listener.
		this.shopNameField.setEditable(false);
		this.titlePanel.add(this.shopNameField, new java.awt.GridBagConstraints(5,
				0, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));

		this.modeLabel = new javax.swing.JLabel();
		this.modeLabel.setText(DataModel.getDefault().getLabel("MODE"));

		this.modeLabel.setForeground(java.awt.SystemColor.activeCaption);
		this.titlePanel.add(this.modeLabel, new java.awt.GridBagConstraints(7, 0,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		this.modeRadioPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout modeRadioPanelGridBagLayout = new java.awt.GridBagLayout();
		// Six columns for five radios and a filler. Only the last has a minimum width.
		int[] tmp3 = new int[6];
		tmp3[5] = 7;
		modeRadioPanelGridBagLayout.columnWidths = tmp3;
		this.modeRadioPanel.setLayout(modeRadioPanelGridBagLayout);
		this.titlePanel.add(this.modeRadioPanel, new java.awt.GridBagConstraints(
				8, 0, 4, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		this.minStkRadio = new javax.swing.JRadioButton();
		this.modeRadioPanel.add(this.minStkRadio,
				new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.minStkRadio.setText(DataModel.getDefault().getCaption(
				"WAREH_STK_LMT.MIN_STK"));
		this.minStkRadio.addItemListener(new ModeRadioItemListener());
		buttonGroup1.add(this.minStkRadio);

		this.bestStkRadio = new javax.swing.JRadioButton();
		this.bestStkRadio.setSelected(true);
		this.modeRadioPanel.add(this.bestStkRadio,
				new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.bestStkRadio.setText(DataModel.getDefault().getCaption(
				"WAREH_STK_LMT.BEST_STK"));
		this.bestStkRadio.addItemListener(new ModeRadioItemListener());
		buttonGroup1.add(this.bestStkRadio);

		this.rtQtyRadio = new javax.swing.JRadioButton();
		this.modeRadioPanel.add(this.rtQtyRadio,
				new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.rtQtyRadio.setText(DataModel.getDefault().getCaption(
				"PSP_DTL.RT_QTY"));
		this.rtQtyRadio.addItemListener(new ModeRadioItemListener());
		buttonGroup1.add(this.rtQtyRadio);

		this.shopStockRadio = new javax.swing.JRadioButton();
		this.modeRadioPanel.add(this.shopStockRadio,
				new java.awt.GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		// These two captions come from the resource bundle, while the other three use model
		// captions.
		this.shopStockRadio.setText(resourceBundle.getString("SHOP_STOCK"));
		this.shopStockRadio.addItemListener(new ModeRadioItemListener());
		buttonGroup1.add(this.shopStockRadio);

		this.delivStockRadio = new javax.swing.JRadioButton();
		this.modeRadioPanel.add(this.delivStockRadio,
				new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.delivStockRadio.setText(resourceBundle.getString("DELIV_STOCK"));
		this.delivStockRadio.addItemListener(new ModeRadioItemListener());
		buttonGroup1.add(this.delivStockRadio);

		this.radioFillerPanel = new javax.swing.JPanel();
		// The filler has weight 1.0, so it takes the spare width and keeps the radios packed to
		// the left.
		this.modeRadioPanel.add(this.radioFillerPanel,
				new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		// row 2
		this.fromDateLabel = new javax.swing.JLabel();
		this.fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
		this.titlePanel
				.add(this.fromDateLabel, new java.awt.GridBagConstraints(1, 2, 1, 1,
						0.0, 0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0,
								0, 0), 0, 0));

		// Required only in RT_QTY mode, and sent with every query, even when empty.
		this.fromDatePicker = new JDatePicker();
		this.titlePanel.add(this.fromDatePicker, new java.awt.GridBagConstraints(
				2, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));

		this.toDateLabel = new javax.swing.JLabel();
		this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
		this.titlePanel.add(this.toDateLabel, new java.awt.GridBagConstraints(4,
				2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		this.toDatePicker = new JDatePicker();
		this.titlePanel.add(this.toDatePicker, new java.awt.GridBagConstraints(5,
				2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));

		this.docTypeLabel = new javax.swing.JLabel();
		this.docTypeLabel.setText(DataModel.getDefault().getLabel("DOC_TYPE"));
		this.docTypeLabel.setForeground(java.awt.SystemColor.activeCaption);
		this.titlePanel.add(this.docTypeLabel, new java.awt.GridBagConstraints(7,
				2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		// The prototype of ten 'A' characters fixes the preferred width, so the combo does not
		// resize with its items. Its model is set later, in prepared.
		this.docTypeCombo = new javax.swing.JComboBox<Object>();
		this.docTypeCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		this.docTypeCombo.addItemListener(new DocTypeItemListener());
		this.titlePanel.add(this.docTypeCombo, new java.awt.GridBagConstraints(8,
				2, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));

		this.bizTypeLabel = new javax.swing.JLabel();
		this.bizTypeLabel.setText(DataModel.getDefault()
				.getLabel("BUSINESS_TYPE"));

		this.bizTypeLabel.setForeground(java.awt.SystemColor.activeCaption);
		this.titlePanel.add(this.bizTypeLabel, new java.awt.GridBagConstraints(
				10, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		// Each selection looks up the business type on the server to read its warehouse
		// requirement.
		this.bizTypeCombo = new javax.swing.JComboBox<Object>();
		this.bizTypeCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		this.bizTypeCombo.addItemListener(new DocBizTypeItemListener());
		this.titlePanel.add(this.bizTypeCombo, new java.awt.GridBagConstraints(
				11, 2, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));

		// Spacer shown only in PUC mode, between the date row and the vendor row.
		this.upperSpacerPanel = new javax.swing.JPanel();
		this.upperSpacerPanel.setPreferredSize(new java.awt.Dimension(0, 5));
		this.titlePanel.add(this.upperSpacerPanel, new java.awt.GridBagConstraints(
				1, 3, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		// row 4
		this.venderNumLabel = new javax.swing.JLabel();
		this.venderNumLabel
				.setForeground(java.awt.SystemColor.activeCaption);
		this.venderNumLabel.setText(DataModel.getDefault().getLabel(
				"VENDER.VENDER_NUM"));

		// The vendor number and its find button share one cell. The delivery and vendor-warehouse
		// panels are built the same way.
		this.venderPanel = new javax.swing.JPanel();
		this.venderPanel.setLayout(new java.awt.BorderLayout());
		this.venderNumField = new com.borland.dbswing.JdbTextField();
		this.venderNumField.setDataSet(this.shopDataSet);
		this.venderNumField.setColumnName("VENDER_NUM");
		this.venderPanel.add(this.venderNumField);
		this.venderNumButton = new com.borland.dbswing.JdbButton();
		this.venderNumButton.setDataSet(this.shopDataSet);
		this.venderNumButton.setColumnName("VENDER_NUM");
		this.venderNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		this.venderNumButton.setIcon(new javax.swing.ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources"
								+ "/buttons/find.png")));
		this.venderPanel.add(this.venderNumButton, java.awt.BorderLayout.EAST);

		this.venderNameLabel = new javax.swing.JLabel();
		this.venderNameLabel.setText(DataModel.getDefault().getLabel(
				"VENDER.VENDER_NAME"));

		this.vdrWarehNumLabel = new javax.swing.JLabel();
		this.vdrWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"VDR_WAREH.VDR_WAREH_NUM"));

		this.vdrWarehNumField = new com.borland.dbswing.JdbTextField();
		this.vdrWarehNumField.setDataSet(this.shopDataSet);
		this.vdrWarehNumField.setColumnName("VDR_WAREH_NUM");

		this.vdrWarehPanel = new javax.swing.JPanel();
		this.vdrWarehPanel.setLayout(new java.awt.BorderLayout());
		this.vdrWarehPanel.add(this.vdrWarehNumField,
				java.awt.BorderLayout.CENTER);

		this.vdrWarehNumButton = new com.borland.dbswing.JdbButton();
		this.vdrWarehNumButton.setColumnName("VDR_WAREH_NUM");
		this.vdrWarehNumButton.setDataSet(this.shopDataSet);
		this.vdrWarehNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		this.vdrWarehNumButton
				.setIcon(new javax.swing.ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources"
										+ "/buttons/find.png")));

		this.vdrWarehPanel.add(this.vdrWarehNumButton, java.awt.BorderLayout.EAST);

		this.vdrWarehNameLabel = new javax.swing.JLabel();
		this.vdrWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"VDR_WAREH.VDR_WAREH_NAME"));

		this.venderNameField = new com.borland.dbswing.JdbTextField();
		this.venderNameField.setDataSet(this.shopDataSet);
		this.venderNameField.setColumnName("VENDER_NAME");
		this.venderNameField.setEditable(false);

		this.vdrWarehNameField = new com.borland.dbswing.JdbTextField();
		this.vdrWarehNameField.setDataSet(this.shopDataSet);
		this.vdrWarehNameField.setColumnName("VDR_WAREH_NAME");
		this.vdrWarehNameField.setEditable(false);

		this.titlePanel.add(this.venderNumLabel,
				new java.awt.GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.titlePanel.add(this.venderPanel, new java.awt.GridBagConstraints(2,
				4, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		this.titlePanel.add(this.venderNameLabel, new java.awt.GridBagConstraints(
				4, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		this.titlePanel.add(this.venderNameField, new java.awt.GridBagConstraints(
				5, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		this.titlePanel.add(this.vdrWarehNumLabel, new java.awt.GridBagConstraints(
				7, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		this.titlePanel.add(this.vdrWarehPanel, new java.awt.GridBagConstraints(8,
				4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		this.titlePanel.add(this.vdrWarehNameLabel, new java.awt.GridBagConstraints(
				10, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		this.titlePanel.add(this.vdrWarehNameField, new java.awt.GridBagConstraints(
				11, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		// row 5
		this.lowerSpacerPanel = new javax.swing.JPanel();
		this.lowerSpacerPanel.setPreferredSize(new java.awt.Dimension(0, 5));
		this.titlePanel.add(this.lowerSpacerPanel, new java.awt.GridBagConstraints(
				1, 5, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		// row 6
		this.delivWarehNumLabel = new javax.swing.JLabel();
		this.titlePanel.add(this.delivWarehNumLabel,
				new java.awt.GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.delivWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"DELIV_WAREH.DELIV_WAREH_NUM"));
		this.delivWarehNumLabel.setVisible(false);

		this.delivWarehPanel = new javax.swing.JPanel();
		this.delivWarehPanel.setLayout(new java.awt.BorderLayout());
		this.delivWarehPanel.setVisible(false);
		this.delivWarehNumField = new com.borland.dbswing.JdbTextField();
		this.delivWarehNumField.setDataSet(this.shopDataSet);
		this.delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
		this.delivWarehPanel.add(this.delivWarehNumField);
		this.delivWarehNumButton = new com.borland.dbswing.JdbButton();
		this.delivWarehNumButton.setDataSet(this.shopDataSet);
		this.delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
		this.delivWarehNumButton
				.setMargin(new java.awt.Insets(0, 0, 0, 0));
		this.delivWarehNumButton.setIcon(new javax.swing.ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources"
								+ "/buttons/find.png")));
		this.delivWarehPanel.add(this.delivWarehNumButton,
				java.awt.BorderLayout.EAST);

		this.titlePanel.add(this.delivWarehPanel, new java.awt.GridBagConstraints(
				2, 6, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));

		this.delivWarehNameLabel = new javax.swing.JLabel();
		this.delivWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"DELIV_WAREH.DELIV_WAREH_NAME"));
		this.delivWarehNameLabel.setVisible(false);
		this.titlePanel.add(this.delivWarehNameLabel,
				new java.awt.GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		this.delivWarehNameField = new com.borland.dbswing.JdbTextField();
		this.delivWarehNameField.setDataSet(this.shopDataSet);
		this.delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
		this.delivWarehNameField.setEditable(false);
		this.delivWarehNameField.setVisible(false);
		this.titlePanel.add(this.delivWarehNameField,
				new java.awt.GridBagConstraints(5, 6, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		// The inherited record navigation and editing buttons do not apply to this screen, so they
		// are hidden.
		this.newButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.cancelButton.setVisible(false);
		this.filterButton.setVisible(false);
		this.firstButton.setVisible(false);
		this.priorButton.setVisible(false);
		this.nextButton.setVisible(false);
		this.lastButton.setVisible(false);
		this.deleteButton.setVisible(false);
		// Hides the separator that follows each hidden button group, so no empty gap is left on
		// the toolbar.
		this.mainToolBar.getComponent(
				this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
				.setVisible(false);

		this.mainToolBar.getComponent(
				this.mainToolBar.getComponentIndex(this.lastButton) + 1)
				.setVisible(false);
		// Generate is added at the end of the main toolbar, after the hidden buttons.
		this.generateButton = new javax.swing.JButton();
		this.generateButton.setAction(this.generateAction);
		this.generateButton.setText("");
		this.mainToolBar.add(this.generateButton);

		this.mainToolBar.addSeparator();

		// Its initial state and whether it can be changed come from the contract-check privilege
		// in applyModeVisibility.
		this.autoCheckCheck = new javax.swing.JCheckBox();
		this.autoCheckCheck
				.setText(MessageFormat.format(DataModel.getDefault()
						.getCaption("AUTO_ACTION"), new Object[] { DataModel
						.getDefault().getCaption("CHECK") }));
		this.mainToolBar.add(this.autoCheckCheck);

		this.displayAfterGenCheck = new javax.swing.JCheckBox();
		this.displayAfterGenCheck.setText(DataModel.getDefault().getCaption(
				"DISPLAY_AFTER_GENERATED"));
		// On by default, so the new document opens after generation. Off, a plain done message is
		// shown instead.
		this.displayAfterGenCheck.setSelected(true);
		this.mainToolBar.add(this.displayAfterGenCheck);

		this.mainToolBar.addSeparator();

		this.stkValCheck = new javax.swing.JCheckBox();
		this.stkValCheck.setText(resourceBundle.getString("STK_VAL_CHECK"));
		// Starts selected, matching the footer labels, which are all visible at first.
		this.stkValCheck.setSelected(true);
		this.stkValCheck
				.addActionListener(new StkValCheckActionListener());
		this.mainToolBar.add(this.stkValCheck);

		this.mainToolBar.addSeparator();

		// Stepping starts off, so the result panel is not on the split pane at first.
		this.steppingCheck = new javax.swing.JCheckBox();
		this.steppingCheck.setText(DataModel.getDefault().getCaption("STEPPING"));
		this.steppingCheck
				.addActionListener(new SteppingCheckActionListener());
		this.mainToolBar.add(this.steppingCheck);

		// Hidden until the assist-input check box is ticked.
		this.productInputPanel = new com.jalratro.crosslink.assistant.client.ProductInputPanel();
		this.listFooterPanel.add(this.productInputPanel,
				java.awt.BorderLayout.SOUTH);
		this.productInputPanel.setVisible(false);

		// Footer layout, left to right: restock quantity sum, restock value, maximum and minimum
		// stock value, current stock value, expectation, on-hand sum, and a filler in column 14.
		java.awt.GridBagLayout footerExtendedPanelGridBagLayout = new java.awt.GridBagLayout();
		int[] tmp4 = new int[15];
		footerExtendedPanelGridBagLayout.columnWidths = tmp4;
		int[] tmp5 = new int[3];
		tmp5[0] = 5;
		tmp5[2] = 5;
		footerExtendedPanelGridBagLayout.rowHeights = tmp5;
		this.footerExtendedPanel.setLayout(footerExtendedPanelGridBagLayout);

		this.maxStkValCaptionLabel = new javax.swing.JLabel();
		this.maxStkValCaptionLabel.setText(DataModel.getDefault().getLabel(
				"SHOP_STK_V_CTRL.MAX_VAL"));
		this.footerExtendedPanel.add(this.maxStkValCaptionLabel,
				new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 5, 0, 0), 0, 0));

		// The limit labels start empty. GenerateAction checks limits only when both hold text, so
		// before any refresh or shop change there is no check.
		this.maxStkValLabel = new com.borland.dbswing.JdbLabel();
		this.maxStkValLabel.setText("");
		this.footerExtendedPanel.add(this.maxStkValLabel,
				new java.awt.GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		this.minStkValCaptionLabel = new javax.swing.JLabel();
		this.minStkValCaptionLabel.setText(DataModel.getDefault().getLabel(
				"SHOP_STK_V_CTRL.MIN_VAL"));
		this.footerExtendedPanel.add(this.minStkValCaptionLabel,
				new java.awt.GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 5, 0, 0), 0, 0));

		this.minStkValLabel = new com.borland.dbswing.JdbLabel();
		this.minStkValLabel.setText("");
		this.footerExtendedPanel.add(this.minStkValLabel,
				new java.awt.GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		this.stkValOfLabel = new javax.swing.JLabel();
		this.stkValOfLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("VAL_OF"), new Object[] { DataModel.getDefault()
				.getCaption("STOCK") }));
		this.footerExtendedPanel.add(this.stkValOfLabel,
				new java.awt.GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 5, 0, 0), 0, 0));

		this.stkValLabel = new com.borland.dbswing.JdbLabel();
		this.stkValLabel.setText("");
		this.footerExtendedPanel.add(this.stkValLabel,
				new java.awt.GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		this.rstQtyValOfLabel = new javax.swing.JLabel();
		this.rstQtyValOfLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("VAL_OF"), new Object[] { DataModel
				.getDefault().getCaption("RST_QTY") }));
		this.footerExtendedPanel.add(this.rstQtyValOfLabel,
				new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 5, 0, 0), 0, 0));

		this.rstQtyValLabel = new com.borland.dbswing.JdbLabel();
		// Starts empty, and adjustTotals and the RST_QTY listener read an empty label as zero.
		this.rstQtyValLabel.setText("");
		this.footerExtendedPanel.add(this.rstQtyValLabel,
				new java.awt.GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		this.expectationLabel = new javax.swing.JLabel();
		this.expectationLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("EXPECTATION_OF"), new Object[] { MessageFormat
				.format(DataModel.getDefault().getCaption("VAL_OF"),
						new Object[] { DataModel.getDefault().getCaption(
								"STOCK") }) }));
		this.footerExtendedPanel.add(this.expectationLabel,
				new java.awt.GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 5, 0, 0), 0, 0));

		this.expectationValLabel = new com.borland.dbswing.JdbLabel();
		this.expectationValLabel.setText("");
		this.footerExtendedPanel.add(this.expectationValLabel,
				new java.awt.GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		this.stkOnHandCaptionLabel = new javax.swing.JLabel();
		this.stkOnHandCaptionLabel.setText(DataModel.getDefault().getLabel(
				"WAREH_STK.STK_ON_HAND"));
		this.footerExtendedPanel.add(this.stkOnHandCaptionLabel,
				new java.awt.GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 5, 0, 0), 0, 0));

		this.stkOnHandSumLabel = new com.borland.dbswing.JdbLabel();
		this.stkOnHandSumLabel.setText("0");
		// Bound to the aggregate column, so the sum updates by itself. SteppingCheckActionListener
		// rebinds it to whichever set is active.
		this.stkOnHandSumLabel.setColumnName("STK_ON_HAND_SUM");
		this.stkOnHandSumLabel.setDataSet(this.dataSet);
		this.footerExtendedPanel.add(this.stkOnHandSumLabel,
				new java.awt.GridBagConstraints(13, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		this.rstQtyCaptionLabel = new javax.swing.JLabel();
		this.rstQtyCaptionLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("QTY_OF"), new Object[] { DataModel
				.getDefault().getCaption("RST_QTY") }));
		this.footerExtendedPanel.add(this.rstQtyCaptionLabel,
				new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 5, 0, 0), 0, 0));

		this.rstQtySumLabel = new com.borland.dbswing.JdbLabel();
		// Same binding as the on-hand sum, over RST_QTY_SUM.
		this.rstQtySumLabel.setText("0");
		this.rstQtySumLabel.setColumnName("RST_QTY_SUM");
		this.rstQtySumLabel.setDataSet(this.dataSet);
		this.footerExtendedPanel.add(this.rstQtySumLabel,
				new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		this.footerFillerPanel = new javax.swing.JPanel();
		this.footerExtendedPanel.add(this.footerFillerPanel,
				new java.awt.GridBagConstraints(14, 1, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Sends one restock query to the server and returns its records. With shopStock true the mode
	 * is always SHOP_STK, whatever radio is selected. This lets a single product lookup read shop
	 * stock without replacing expectedValues, which only a full list refresh overwrites.
	 */
	private Object queryRecords(Object filter, boolean shopStock)
			throws Exception {
		VariantHolder message = new VariantHolder();

		VariantHolder result = new VariantHolder();
		// The result holder is preset with an empty transient record set for the service to fill.
		TransientRecordSet temp = new TransientRecordSet();
		result.value = temp;
		VariantHolder customizedCanResponse = new VariantHolder();
		// The service puts its stock values into this map. Only a full refresh keeps it.
		customizedCanResponse.value = new HashMap();
		HashMap subfilter = new HashMap();
		subfilter.put("SHOP_ID", this.shopDataSet.getBigDecimal("SHOP_ID"));
		if (shopStock) {
			subfilter.put("MODE", "SHOP_STK");
		} else {
			// Exactly one radio is selected at any time through the button group, so exactly one
			// mode is sent.
			if (this.minStkRadio.isSelected())
				subfilter.put("MODE", "MIN_STK");
			else if (this.bestStkRadio.isSelected())
				subfilter.put("MODE", "BEST_STK");
			else if (this.rtQtyRadio.isSelected())
				subfilter.put("MODE", "RT_QTY");
			else if (this.shopStockRadio.isSelected())
				subfilter.put("MODE", "SHOP_STK");
			else if (this.delivStockRadio.isSelected()) {
				subfilter.put("MODE", "DELIV_STK");
			}
		}
		java.util.Date fromDate = this.fromDatePicker.getDate();
		java.util.Date toDate = this.toDatePicker.getDate();
		// Both dates are sent in every mode. Only beforeRefresh makes them required, and only for
		// RT_QTY.
		subfilter.put("FROM_DATE", fromDate);
		subfilter.put("TO_DATE", toDate);

		String docType = ((CodeValue) this.docTypeCombo.getSelectedItem()).code
				.toString();
		// The warehouse filter follows the document type: IBC sends DELIV_WAREH_ID and PUC sends
		// VDR_WAREH_ID. Each is sent only when its number field is filled, so an empty field means
		// no warehouse filter.
		if ((docType.equals("IBC")) && (!this.shopDataSet.isNull("DELIV_WAREH_NUM")))
			subfilter.put("DELIV_WAREH_ID", this.shopDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
		else if ((docType.equals("PUC")) && (!this.shopDataSet.isNull("VDR_WAREH_NUM"))) {
			subfilter.put("VDR_WAREH_ID", this.shopDataSet.getBigDecimal("VDR_WAREH_ID"));
		}

		// A false return carries the server's message in message.value, which becomes the
		// exception text.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(ShopRestock.class).refresh(subfilter,
				filter, customizedCanResponse, result, message))
			throw new Exception((String) message.value);
		// Only a full refresh replaces the server-side stock values (MAX_STK_VAL, MIN_STK_VAL,
		// STK_VAL). A single-product lookup must not overwrite the totals shown for the whole
		// list.
		if (!shopStock) {
			this.expectedValues = (HashMap) customizedCanResponse.value;
		}
		return result.value;
	}

	@Override
	protected Object listEntity(Object filter) throws Exception {
		// Always a full refresh, so the server's stock values replace expectedValues.
		return queryRecords(filter, false);
	}

	/**
	 * Fills the combos and lookup data sets from the values prepared by prepareData, in the same
	 * index order. It then applies UI_SHOP_RESTOCK and selects the document type. initializing
	 * stays true until the end, so DocTypeItemListener does not rebuild the business type combo
	 * while this method sets it up itself.
	 */
	@Override
	protected void prepared(Object result) {
		Object[] values = (Object[]) result;

		java.util.Vector docTypes = new java.util.Vector();
		RecordSet docTypeRecords = (RecordSet) values[0];

		// Maps each doc type code to its combo position, so a preset DOC_TYPE code can be selected
		// by index.
		HashMap docTypeIndexMap = new HashMap();
		for (int i = 0; i < docTypeRecords.recordCount(); i++) {
			docTypes.add(new CodeValue(docTypeRecords.getRecord(i).getField("CODE").getString(),
									   docTypeRecords.getRecord(i).getField("DESCRIPTION").getString()));
			docTypeIndexMap.put(docTypeRecords.getRecord(i).getField("CODE").getString(), Integer.valueOf(i));
		}
		this.docTypeCombo.setModel(new javax.swing.DefaultComboBoxModel<Object>(docTypes));

		// Local list that starts with the optional empty entry.
		java.util.Vector<CodeValue> puTypes = new java.util.Vector();
		// With multi-brand allowed, an empty business type is offered first. GenerateAction
		// rejects it, so the user must still pick a real one.
		if ((this.multiBrandParam != null)
				&& (this.multiBrandParam.trim().length() > 0)
				&& (BoolStr.getBoolean(this.multiBrandParam))) {
			puTypes.add(new CodeValue("", ""));
		}
		// values[2] holds the PUC business types and values[3] the IBC ones, matching the order in
		// prepareData.
		RecordSet puRecords = (RecordSet) values[2];
		for (int i = 0; i < puRecords.recordCount(); i++) {
			String isSpotStr = puRecords.getRecord(i).getField("IS_SPOT").getString();
			String planCtrlStr = puRecords.getRecord(i).getField("PLAN_CTRL").getString();
			String bxiEnabledStr = puRecords.getRecord(i).getField("BXI_ENABLED").getString();
			// Only spot purchase types without plan control and without BXI are offered. Internal
			// types only need BXI to be off.
			if ((BoolStr.getBoolean(isSpotStr))
					&& (!BoolStr.getBoolean(planCtrlStr))
					&& (!BoolStr.getBoolean(bxiEnabledStr))) {
				this.pucTypes.add(new CodeValue(puRecords.getRecord(i).getField("PUC_TYPE").getString(),
												puRecords.getRecord(i).getField("DESCRIPTION").getString()));
			}
		}
		RecordSet ibcRecords = (RecordSet) values[3];
		for (int i = 0; i < ibcRecords.recordCount(); i++) {
			String bxiEnabledStr = ibcRecords.getRecord(i).getField("BXI_ENABLED").getString();
			if (!BoolStr.getBoolean(bxiEnabledStr)) {
				this.ibcTypes.add(new CodeValue(ibcRecords.getRecord(i).getField("IBC_TYPE").getString(),
												ibcRecords.getRecord(i).getField("DESCRIPTION").getString()));
			}
		}
		// The lookup sets are loaded before any row exists, so pick lists can resolve names as
		// soon as rows arrive.
		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) values[4]);

		DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) values[5]);

		DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) values[6]);

		// Header grouping follows the spec settings, so spec columns are grouped by SPEC_GRP_ID.
		this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());

		this.listTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Key layout for the spread view, with SPEC_NUM expanded into columns. RCMD_QTY and
		// RST_QTY become one value column per spec.
		this.tdDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME;LST_PRICE",
				"EDITION:#*=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"*=STK_ON_HAND" });
		this.tdDataSet.setValueColumns(new String[] { "RCMD_QTY=#S", "RST_QTY=#S" });
		this.tdDataSet.setEnabledValueColumns(new String[] { "RCMD_QTY",
				"RST_QTY" });

		// values[7] lists the spec numbers to expand and values[8] their captions.
		this.tdDataSet.setExpandedKeyValues((ArrayList) values[7]);
		this.tdDataSet.setExpandedKeyCaptions((HashMap) values[8]);
		this.tdDataSet.setExpandedKeyName("SPEC_NUM");
		this.tdDataSet.setArrangeType(com.borland.dx.dataset.TdArrangeType.byColumn);

		this.tdDataSet.setDefaultExpandedKeyValue((Variant)values[9]);

		// The single option row. Every option field and listener reads it, so it must exist before
		// any UI parameter triggers a radio click.
		this.shopDataSet.insertRow(false);

		this.productInputPanel.setStockLimit(this.stockLimit);
		this.productInputPanel.setFreezeAtWrong(this.freezeAtWrong);

		// Without a preset, the document type is PUC and no business type is preselected.
		String uiPucType = "PUC";
		String uiIbcType = "";

		// UI_SHOP_RESTOCK is a ";"-separated list of key=value pairs. For example,
		// "RST_MODE=RT_QTY;DAYS=30" selects real-time mode with a from-date 30 days back. Entries
		// with an empty value are skipped. doClick is used rather than setSelected, so the usual
		// listeners run.
		if ((this.uiParam != null) && (this.uiParam.trim().length() > 0)) {
			for (String param : this.uiParam.split(";")) {
				// Only the first two parts are read, so "DAYS=30=x" still means 30.
				String[] kv = param.split("=");
				// An entry without "=" or without a value has no kv[1] and is skipped here.
				if (kv.length < 2 || kv[1].trim().length() == 0)
					continue;
				if (kv[0].equals("RST_MODE")) {
					if (kv[1].equals("MIN_STK")) {
						if (!this.minStkRadio.isSelected())
							this.minStkRadio.doClick();
					} else if (kv[1].equals("BEST_STK")) {
						if (!this.bestStkRadio.isSelected())
							this.bestStkRadio.doClick();
					} else if (kv[1].equals("RT_QTY")) {
						if (!this.rtQtyRadio.isSelected()) {
							this.rtQtyRadio.doClick();
						}
					} else if (kv[1].equals("SHOP_STK")) {
						if (!this.shopStockRadio.isSelected()) {
							this.shopStockRadio.doClick();
						}
					} else if ((kv[1].equals("DELIV_STK"))
							&& (!this.delivStockRadio.isSelected()))
						this.delivStockRadio.doClick();
				} else if (kv[0].equals("DOC_TYPE")) {
					uiPucType = kv[1];
				} else if (kv[0].equals("BIZ_TYPE")) {
					uiIbcType = kv[1];
				} else if (kv[0].equals("DAYS")) {
					// A non-numeric DAYS value throws NumberFormatException out of prepared.
					int days = Integer.parseInt(kv[1]);
					Calendar cal = Calendar.getInstance();
					// Moves the date back by the given number of days from today. The to-date is
					// left unset.
					cal.add(5, -days);

					this.fromDatePicker.setDate(cal.getTime());
				} else if (kv[0].equals("SPREADED")) {
					if ((BoolStr.getBoolean(kv[1]))
							&& (!this.spreadCheck.isSelected())) {
						this.spreadCheck.doClick();
					}
				} else if (kv[0].equals("DISP_AFTER_GEN")) {
					// These two are set directly, because neither check box has a listener that
					// must run.
					this.displayAfterGenCheck.setSelected(BoolStr
							.getBoolean(kv[1]));
				} else if (kv[0].equals("AUTO_CHK")) {
					this.autoCheckCheck
							.setSelected(BoolStr.getBoolean(kv[1]));
				} else if (kv[0].equals("STK_VAL_CHK")) {
					// Clicked only when the wanted state differs from the current one. The click
					// runs StkValCheckActionListener, which shows or hides the footer figures to
					// match.
					if (((BoolStr.getBoolean(kv[1])) && (!this.stkValCheck
							.isSelected()))
							|| ((!BoolStr.getBoolean(kv[1])) && (this.stkValCheck
									.isSelected())))
						this.stkValCheck.doClick();
				}
			}
		}
		// uiPucType must be "IBC" or "PUC", the only codes loaded into docTypeCombo. Any other
		// code finds no index and fails on unboxing.
		this.docTypeCombo.setSelectedIndex(((Integer) docTypeIndexMap
				.get(uiPucType)).intValue());

		// The business type model and the field visibility both follow this flag.
		boolean purchase = uiPucType.equals("PUC");
		this.bizTypeCombo
				.setModel(new javax.swing.DefaultComboBoxModel<CodeValue>(purchase ? this.pucTypes
						: this.ibcTypes));
		if (this.bizTypeCombo.getItemCount() > 0) {
			// A preset business type is selected only if it exists in the full server list. The
			// combo holds a filtered list, so the item matched is a new CodeValue built with the
			// same code.
			if (uiIbcType.length() > 0)
				try {
					int i;
					if (purchase) {
						i = puRecords.locate(0, "PUC_TYPE", uiIbcType, 32);
						if (i >= 0)
							this.bizTypeCombo.setSelectedItem(new CodeValue(uiIbcType,
									puRecords.getRecord(i).getField("DESCRIPTION").getString()));
					} else {
						i = ibcRecords.locate(0, "IBC_TYPE", uiIbcType, 32);
						if (i >= 0)
							this.bizTypeCombo.setSelectedItem(new CodeValue(uiIbcType,
									ibcRecords.getRecord(i).getField("DESCRIPTION").getString()));
					}
				}
				catch (Exception e) {
					// Any failure while matching the preset falls back to the first business type.
					this.bizTypeCombo.setSelectedIndex(0);
				}
			else {
				this.bizTypeCombo.setSelectedIndex(0);
			}
		}

		// Called here because DocTypeItemListener may not run during setup, for example when the
		// selected index does not change.
		applyModeVisibility(purchase);

		// From here on, a document type change resets the business type combo itself.
		this.initializing = false;
	}

	/**
	 * Loads the lookup data in a fixed order that prepared() indexes by position. 0 holds the doc
	 * types (IBC then PUC), 2 and 3 the PUC and IBC business types, 4 to 6 the color, spec and
	 * edition lookups, and 7 to 9 the spec expansion settings.
	 */
	@Override
	protected Object prepareData() throws Exception {
		// Rows are unique by PROD_ID, so one product occurs once in the list.
		this.uniqueColumns = new String[] { "PROD_ID" };

		// Ten slots, in the order prepared reads them.
		Object[] values = new Object[10];
		// The IBC record's format defines the record set, and both records are cloned, so the
		// appended copies are independent of the helper's records.
		Record docTypeRecord = SysCodeHelper.getByCode("DOC_TYPE", "IBC");
		values[0] = new RecordSet();
		((RecordSet) values[0]).clear(docTypeRecord.getFormat());
		((RecordSet) values[0]).append((Record) docTypeRecord.clone());
		((RecordSet) values[0])
				.append((Record) SysCodeHelper.getByCode("DOC_TYPE", "PUC").clone());
		values[1] = BrandHelper.getRecordSet();
		values[2] = BusinessTypeHelper.getByUserDocType(null, "PUC");
		values[3] = BusinessTypeHelper.getByUserDocType(null, "IBC");
		values[4] = ColorHelper.getRecordSet();
		values[5] = SpecHelper.getRecordSet();
		values[6] = SysCodeHelper.getRecordSet("EDITION");

		values[7] = SpecHelper.getSpecValues();
		values[8] = SpecHelper.getSpecCaptions();
		values[9] = SpecHelper.getDefaultSpecNumber();

		this.multiBrandParam = SysParameterHelper.getValue("SHOP_RESTOCK_MULTI_BRAND_ALLOWED");
		// The parameter is a patterned code table. The "$SRS" key picks this screen's entry, and
		// null is the default when there is none.
		this.freezeAtWrong = BoolStr.getBoolean(
				new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
				.get(new String[] { "$SRS" }, null));

		this.uiParam = SysParameterHelper.getValue("UI_SHOP_RESTOCK");
		this.stockLimit = new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
				.get(new String[] { "$SRS" }, null);

		return values;
	}

	@Override
	protected void showStatus() {
		// The base status runs first, and the actions below then override its enabling for this
		// screen.
		super.showStatus();

		// Insert and the row count follow whichever set the table shows: the spread view or the
		// flat list.
		com.borland.dx.dataset.DataSet ds = this.spreadCheck.isSelected() ? this.tdDataSet
				: this.dataSet;

		// Generation works on the result set in stepping mode and on the list otherwise, so the
		// button is enabled from that set.
		this.generateAction.setEnabled(this.steppingCheck.isSelected() ? this.resultDataSet.rowCount() > 0
				: this.dataSet.rowCount() > 0);

		// Refresh is always available, and beforeRefresh rejects a refresh without a shop.
		this.refreshAction.setEnabled(true);

		// New rows need an open set and a chosen shop, because every product lookup is scoped to
		// the shop.
		this.newAction.setEnabled((ds.isOpen()) && (!this.shopDataSet.isNull("SHOP_ID")));
		// Insert on the data set follows the action, so the table cannot add rows while New is
		// disabled.
		ds.setEnableInsert(this.newAction.isEnabled());
		this.batchAction.setEnabled(this.newAction.isEnabled());

		// Delete and list clear follow the list selection.
		this.deleteAction.setEnabled(this.listTable.getSelectedRowCount() > 0);

		this.listSelectAction.setEnabled((this.steppingCheck.isSelected())
				&& (this.listTable.getDataSet().rowCount() > 0));
		this.listClearAction.setEnabled(this.deleteAction.isEnabled());

		// Both result actions need a selected result row.
		this.resultDeleteAction.setEnabled(this.resultTable.getSelectedRowCount() > 0);

		this.resultClearAction.setEnabled(this.resultDeleteAction.isEnabled());

		this.dataSet.setEnableDelete(true);
		if (this.spreadCheck.isSelected())
			this.tdDataSet.setEnableDelete(true);
		// The date labels turn to the required color only in RT_QTY mode, matching the check in
		// beforeRefresh.
		this.fromDateLabel.setForeground(this.rtQtyRadio.isSelected() ? java.awt.SystemColor.activeCaption
				: null);

		this.toDateLabel.setForeground(this.rtQtyRadio.isSelected() ? java.awt.SystemColor.activeCaption
				: null);

		// The warehouse label for the current document type is marked as required when the
		// business type requires it or delivery-stock mode is on.
		boolean isPucSelected = (this.docTypeCombo.getSelectedItem() != null)
				&& (((CodeValue) this.docTypeCombo.getSelectedItem()).code
						.toString().equals("PUC"));
		if (isPucSelected) {
			this.vdrWarehNumLabel.setForeground((this.delivWarehRequired)
					|| (this.delivStockRadio.isSelected()) ? java.awt.SystemColor.activeCaption
							: null);

			this.delivWarehNumLabel.setForeground(null);
		} else {
			this.delivWarehNumLabel.setForeground((this.delivStockRadio
					.isSelected())
					|| (this.delivWarehRequired) ? java.awt.SystemColor.activeCaption
					: null);

			this.vdrWarehNumLabel.setForeground(null);
		}

		// Counts the set the table shows, so in the spread view it counts spread rows rather than
		// list lines.
		if (ds.isOpen())
			this.listRowCountLabel.setText(Integer.toString(ds.getRowCount()));
		else {
			this.listRowCountLabel.setText("0");
		}

		// The result row count is refreshed only while the result panel is shown.
		if (this.inletPanel.isVisible()) {
			this.rowCountLabel.setText(this.resultDataSet.isOpen() ? Integer
					.toString(this.resultDataSet.getRowCount()) : 
					"0");
		}
	}

	@Override
	protected void validateData(ReadWriteRow newRow, ReadRow oldRow)
			throws Exception {
		if (newRow.isNull("PROD_CODE"))
			throw new ColumnRequiredException(newRow.getColumn("PROD_CODE"), this.listTable);
	}

	/**
	 * Shows or hides every stock-value figure in the footer together. GenerateAction checks the
	 * limits only while this is selected.
	 */
	private class StkValCheckActionListener implements ActionListener {
		StkValCheckActionListener() {
		}

		/**
		 * Every footer stock-value figure follows the one check box.
		 */
		public void actionPerformed(ActionEvent e) {
			ShopRestockFrame.this.maxStkValLabel.setVisible(ShopRestockFrame.this.stkValCheck
					.isSelected());
			ShopRestockFrame.this.maxStkValCaptionLabel.setVisible(ShopRestockFrame.this.stkValCheck
					.isSelected());
			ShopRestockFrame.this.minStkValLabel.setVisible(ShopRestockFrame.this.stkValCheck
					.isSelected());
			ShopRestockFrame.this.minStkValCaptionLabel.setVisible(ShopRestockFrame.this.stkValCheck
					.isSelected());
			ShopRestockFrame.this.stkValLabel.setVisible(ShopRestockFrame.this.stkValCheck
					.isSelected());
			ShopRestockFrame.this.stkValOfLabel.setVisible(ShopRestockFrame.this.stkValCheck
					.isSelected());
			ShopRestockFrame.this.expectationValLabel
					.setVisible(ShopRestockFrame.this.stkValCheck.isSelected());
			ShopRestockFrame.this.expectationLabel
					.setVisible(ShopRestockFrame.this.stkValCheck.isSelected());
		}
	}

	/**
	 * Switches stepping mode. The result panel appears on the right, and the totals and sum labels
	 * follow the result set. Turning it off discards any rows already moved to the result.
	 */
	private class SteppingCheckActionListener implements ActionListener {
		SteppingCheckActionListener() {
		}

		public void actionPerformed(ActionEvent e) {
			// On, the result panel appears next to the list. Off, it is removed and the divider is
			// hidden.
			boolean selected = ShopRestockFrame.this.steppingCheck.isSelected();
			ShopRestockFrame.this.inletPanel.setVisible(selected);
			ShopRestockFrame.this.mainPane.setRightComponent(selected ? ShopRestockFrame.this.inletPanel
					: null);
			if (selected) {
				ShopRestockFrame.this.mainPane.setDividerLocation(0.5);
				// Restores the default divider width, which was set to 0 while the panel was
				// hidden.
				ShopRestockFrame.this.mainPane.setDividerSize(new JSplitPane().getDividerSize());
			} else {
				ShopRestockFrame.this.mainPane.setDividerSize(0);
				if (ShopRestockFrame.this.resultDataSet.rowCount() > 0)
					ShopRestockFrame.this.resultDataSet.emptyAllRows();
			}
			// The totals are recomputed from whichever set is now active.
			ShopRestockFrame.this.refreshTotals(selected);
			// Both sum labels are rebound to the same set as the totals.
			ShopRestockFrame.this.stkOnHandSumLabel.setDataSet(selected ? ShopRestockFrame.this.resultDataSet
					: ShopRestockFrame.this.dataSet);
			ShopRestockFrame.this.rstQtySumLabel.setDataSet(selected ? ShopRestockFrame.this.resultDataSet
					: ShopRestockFrame.this.dataSet);
			ShopRestockFrame.this.showStatus();
		}
	}

	/**
	 * Switches the list between the flat data set and its spread view. A pending edit is posted
	 * first. If it fails, the check box is flipped back and the view stays as it was.
	 */
	private class SpreadedCheckActionListener implements
			java.awt.event.ActionListener {
		SpreadedCheckActionListener() {
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// Any pending edit is posted before the table is rebound, so it is not lost in the
				// switch.
				ShopRestockFrame.this.listTable.getDataSet().post();
			} catch (com.borland.dx.dataset.DataSetException dse) {
				ShopRestockFrame.this.spreadCheck
						.setSelected(!ShopRestockFrame.this.spreadCheck
								.isSelected());
				// The error goes to the registered exception listeners when there are any, and is
				// thrown only when none are registered.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException
							.getExceptionListeners()
							.dispatch(
									new com.borland.dx.dataset.ExceptionEvent(
											ShopRestockFrame.this.dataSet,
											ShopRestockFrame.this.listTable,
											dse));
					return;
				} else
					throw dse;
			}

			// The spread view is attached to dataSet only while shown, and detached when the flat
			// list returns.
			if (ShopRestockFrame.this.spreadCheck.isSelected()) {
				ShopRestockFrame.this.tdDataSet
						.setDataSet(ShopRestockFrame.this.dataSet);
				ShopRestockFrame.this.listTable
						.setDataSet(ShopRestockFrame.this.tdDataSet);
			} else {
				ShopRestockFrame.this.tdDataSet.setDataSet(null);
				ShopRestockFrame.this.listTable
						.setDataSet(ShopRestockFrame.this.dataSet);
			}

			DataSet ds = ShopRestockFrame.this.listTable.getDataSet();

			// Color and edition are key columns of the spread view, so they are editable only
			// there. In the flat list they come from the product code.
			ds.getColumn("COLOR_CODE").setEditable(
					ShopRestockFrame.this.spreadCheck.isSelected());
			ds.getColumn("EDITION").setEditable(
					ShopRestockFrame.this.spreadCheck.isSelected());

			// Re-positions on the current row so the table refreshes its columns after the switch.
			ShopRestockFrame.this.listTable.getDataSet().goToRow(
					ShopRestockFrame.this.listTable.getDataSet().getRow());

			ShopRestockFrame.this.showStatus();
		}
	}

	/**
	 * Resolves a typed product code to a full list row. An empty code clears all product fields.
	 * Otherwise the product is looked up, unless productRecord already holds it from a dialog. The
	 * shop's stock line for it is then read from the server.
	 */
	private class DataSetProdCodeColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		DataSetProdCodeColumnChangeListener() {
		}

		@Override
		public void validate(DataSet ds, Column col, com.borland.dx.dataset.Variant value) throws Exception {
			// Every product lookup is scoped to the chosen shop, so a shop is required first.
			if (ShopRestockFrame.this.shopDataSet.isNull("SHOP_ID"))
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption("SHOP.SHOP_NUM") }));
			String prodCode = value.getString();
			if (prodCode.length() == 0) {
				// Each product field is set to assigned null, so an emptied code leaves no stale
				// product data.
				ds.setAssignedNull("PROD_ID");
				ds.setAssignedNull("PROD_CLS_ID");
				ds.setAssignedNull("PROD_CLS_CODE");
				ds.setAssignedNull("PROD_NAME");
				ds.setAssignedNull("COLOR_ID");
				ds.setAssignedNull("SPEC_GRP_ID");
				ds.setAssignedNull("SPEC_ID");
				ds.setAssignedNull("EDITION");
				ds.setAssignedNull("LST_PRICE");
			} else {
				// A new lookup runs when there is no hand-off record or its code differs from the
				// typed one.
				if ((ShopRestockFrame.this.productRecord == null)
						|| (!ShopRestockFrame.this.productRecord.getField("PROD_CODE")
								.getString().equals(prodCode))) {
					VariantHolder customizedCanResponse = new VariantHolder();
					customizedCanResponse.value = new TransientRecordSet();
					VariantHolder result = new VariantHolder();
					if (!ProductHelper.getByNumber(prodCode, true, ShopRestockFrame.this,
							customizedCanResponse, result))
						throw new Exception((String) result.value);
					// Only the first match is used. value is rewritten with the server's code, so
					// the stored code matches the product even when the typed code differed.
					ShopRestockFrame.this.productRecord = ((RecordSet) customizedCanResponse.value)
							.getRecord(0);

					value.setString(ShopRestockFrame.this.productRecord.getField("PROD_CODE")
							.getString());
				}
				try {
					// Local condition tree that matches the row's product code only. It is sent as
					// the "filter" entry of the query.
					ConditionTree filterTree = new ConditionTree();
					filterTree.setRoot(new ConditionJointNode("AND"));
					ConditionLeafNode prodCodeNode = new ConditionLeafNode("PROD_CODE", RecordFieldFormat.STRING, "LL");

					prodCodeNode.setString(prodCode);
					filterTree.addChildLast(filterTree.getRoot(), prodCodeNode);
					HashMap filter = new HashMap();
					filter.put("filter", filterTree);
					// A shop-stock query for this one product. queryRecords leaves expectedValues
					// as it is for this kind of call.
					RecordSet psrds = (RecordSet) ShopRestockFrame.this.queryRecords(filter, true);
					// Exactly one stock line fills the row from the server. Zero or several lines
					// leave the quantities at zero.
					if (psrds.recordCount() == 1) {
						DataSetHelper.loadRowFromRecord(ds, psrds.getRecord(0));
					} else {
						ds.setBigDecimal("RCMD_QTY", java.math.BigDecimal.ZERO);
						ds.setBigDecimal("RST_QTY", java.math.BigDecimal.ZERO);
					}
					// The product fields are set after the stock line is loaded, so the product's
					// values win for any column both provide.
					ds.setBigDecimal("PROD_ID", ShopRestockFrame.this.productRecord.getField("PROD_ID")
							.getNumber());
					ds.setBigDecimal("PROD_CLS_ID", ShopRestockFrame.this.productRecord.getField(
							"PROD_CLS_ID").getNumber());

					ds.setString("PROD_CLS_CODE", ShopRestockFrame.this.productRecord.getField(
							"PROD_CLS_CODE").getString());
					ds.setString("PROD_NAME", ShopRestockFrame.this.productRecord.getField("PROD_NAME")
							.getString());
					ds.setBigDecimal("COLOR_ID", ShopRestockFrame.this.productRecord.getField("COLOR_ID")
							.getNumber());
					ds.setString("SPEC_GRP_ID", ShopRestockFrame.this.productRecord.getField(
							"SPEC_GRP_ID").getString());
					ds.setBigDecimal("SPEC_ID", ShopRestockFrame.this.productRecord.getField("SPEC_ID")
							.getNumber());
					ds.setString("EDITION", ShopRestockFrame.this.productRecord.getField("EDITION")
							.getString());
					ds.setBigDecimal("LST_PRICE", ShopRestockFrame.this.productRecord.getField(
							"LST_PRICE").getNumber());
				} finally {
					// Cleared in every case, so a stale record cannot satisfy the match test on
					// the next edit.
					ShopRestockFrame.this.productRecord = null;
				}
			}
		}
	}

	/**
	 * Marks the frame modified and validates rows, except during a load or a bulk delete, when
	 * loading suppresses both.
	 */
	private class DataSetEditListener extends com.borland.dx.dataset.EditAdapter {
		DataSetEditListener() {
		}

		@Override
		public void modifying(DataSet ds) {
			// No dirty mark while loading, so a refresh or bulk delete does not mark the frame
			// modified.
			if (ShopRestockFrame.this.loading) {
				return;
			}
			ShopRestockFrame.this.setModified(true);
		}

		@Override
		public void adding(DataSet ds, ReadWriteRow newRow) throws Exception {
			if (ShopRestockFrame.this.loading) {
				return;
			}
			ShopRestockFrame.this.validateData(newRow, null);
		}

		@Override
		public void updating(DataSet ds, ReadWriteRow newRow, ReadRow oldRow) throws Exception {
			if (ShopRestockFrame.this.loading) {
				return;
			}
			ShopRestockFrame.this.validateData(newRow, oldRow);
		}


		@Override
		public void deleting(DataSet ds) throws Exception {
			// Zeroing RST_QTY first fires DataSetRstQtyColumnChangeListener. The row's value is
			// taken out of the footer totals before it goes.
			ds.setBigDecimal("RST_QTY", java.math.BigDecimal.ZERO);
		}
	}

	/**
	 * Fills class fields from a product class code when it was entered directly. While a product
	 * or color lookup is filling the row, productRecord or colorRecord is set and this listener
	 * stays out of the way.
	 */
	private class DataSetProdClsCodeColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		DataSetProdClsCodeColumnChangeListener() {
		}

		@Override
		public void validate(DataSet ds, Column col, com.borland.dx.dataset.Variant value) throws Exception {
			// Like the product code, the class code needs a shop first.
			if (ShopRestockFrame.this.shopDataSet.isNull("SHOP_ID"))
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption("SHOP.SHOP_NUM") }));
			if ((ShopRestockFrame.this.productRecord == null)
					&& (ShopRestockFrame.this.colorRecord == null)) {
				String prodClsCode = value.getString();

				// An emptied class code clears only the class fields, and any product fields
				// already set stay as they are.
				if (prodClsCode.length() == 0) {
					ds.setAssignedNull("PROD_CLS_ID");
					ds.setAssignedNull("PROD_NAME");
					ds.setAssignedNull("SPEC_GRP_ID");
				} else {
					if (ShopRestockFrame.this.prodClsRecord == null) {
						VariantHolder customizedCanResponse = new VariantHolder();
						// A two-slot array is sent. Only the first slot is preset, and only the
						// first record of that slot is read back.
						customizedCanResponse.value = new TransientRecordSet[2];
						((TransientRecordSet[]) customizedCanResponse.value)[0] = new TransientRecordSet();

						VariantHolder result = new VariantHolder();
						if (!ProductClassHelper.get(prodClsCode, true,
								ShopRestockFrame.this, customizedCanResponse, result))
							throw new Exception((String) result.value);
						ShopRestockFrame.this.prodClsRecord = ((RecordSet[]) customizedCanResponse.value)[0]
								.getRecord(0);

						// value is rewritten with the server's class code, so the stored code
						// matches the class found.
						value.setString(ShopRestockFrame.this.prodClsRecord.getField("PROD_CLS_CODE")
								.getString());
					}
					try {
						ds.setBigDecimal("PROD_CLS_ID", ShopRestockFrame.this.prodClsRecord.getField("PROD_CLS_ID")
								.getNumber());

						ds.setString("PROD_NAME", ShopRestockFrame.this.prodClsRecord.getField("PROD_NAME")
								.getString());
						ds.setString("SPEC_GRP_ID", ShopRestockFrame.this.prodClsRecord.getField(
								"SPEC_GRP_ID").getString());

						// 检查可否自动带出颜色
						java.math.BigDecimal colorId;
						// A color is filled in only when the class has a single color that is set.
						// Multi-color classes leave the color for the user.
						if ((!BoolStr.getBoolean(ShopRestockFrame.this.prodClsRecord
								.getField("MULTI_COLOR").getString()))
								&& (!ShopRestockFrame.this.prodClsRecord.getField("COLOR_ID")
										.isNull()))
							colorId = ShopRestockFrame.this.prodClsRecord.getField("COLOR_ID")
									.getNumber();
						else {
							colorId = null;
						}

						// 检查可否自动带出版本
						String edition;
						// The edition follows the same rule as the color: it is filled in only for
						// a single-edition class that has one.
						if ((!BoolStr.getBoolean(ShopRestockFrame.this.prodClsRecord
								.getField("MULTI_EDITION").getString()))
								&& (!ShopRestockFrame.this.prodClsRecord.getField("EDITION")
										.isNull()))
							edition = ShopRestockFrame.this.prodClsRecord.getField(
									"EDITION").getString();
						else {
							edition = null;
						}

						// Setting COLOR_ID fires the color listener, which stays idle because
						// prodClsRecord is still set here.
						if (colorId != null) {
							ds.setBigDecimal("COLOR_ID", colorId);
						}

						if (edition != null)
							ds.setString("EDITION", edition);
					} finally {
						// Cleared in every case, like productRecord, so a later edit cannot reuse
						// this class.
						ShopRestockFrame.this.prodClsRecord = null;
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the business type list for the new document type, swaps the visible warehouse
	 * fields, and empties the list. Rows found under one document type are not kept under another.
	 * Deselect events are ignored, so each change acts once.
	 */
	private class DocTypeItemListener implements java.awt.event.ItemListener {
		DocTypeItemListener() {
		}

		public void itemStateChanged(java.awt.event.ItemEvent e) {
			// Only selection events act.
			if (e.getStateChange() == 2) {
				return;
			}
			// A null selection counts as not PUC, so the IBC layout is shown.
			boolean isPucSelected = (ShopRestockFrame.this.docTypeCombo.getSelectedItem() != null)
					&& (((CodeValue) ShopRestockFrame.this.docTypeCombo.getSelectedItem()).code
							.toString().equals("PUC"));
			// Skipped during prepared, which sets up the business type model and selection itself.
			if (!ShopRestockFrame.this.initializing) {
				ShopRestockFrame.this.bizTypeCombo
						.setModel(new javax.swing.DefaultComboBoxModel<CodeValue>(isPucSelected ? ShopRestockFrame.this.pucTypes
								: ShopRestockFrame.this.ibcTypes));
				if (ShopRestockFrame.this.bizTypeCombo.getItemCount() > 0)
					ShopRestockFrame.this.bizTypeCombo.setSelectedIndex(0);
			}
			// The warehouse fields and the auto-check privilege follow the new document type.
			ShopRestockFrame.this.applyModeVisibility(isPucSelected);

			ShopRestockFrame.this.dataSet.emptyAllRows();

			// In stepping mode the stepped results are emptied. Otherwise the footer labels are
			// reset to 0, because the list was just emptied.
			if (ShopRestockFrame.this.steppingCheck.isSelected()) {
				if (ShopRestockFrame.this.resultDataSet.rowCount() > 0)
					ShopRestockFrame.this.resultDataSet.emptyAllRows();
			} else {
				ShopRestockFrame.this.expectationValLabel.setText("0");
				ShopRestockFrame.this.rstQtyValLabel.setText("0");
				ShopRestockFrame.this.rstQtySumLabel.setText("0");
				ShopRestockFrame.this.stkOnHandSumLabel.setText("0");
			}
			ShopRestockFrame.this.showStatus();
		}
	}

	/**
	 * Any shop change empties the list and any stepped results, because both depend on the shop.
	 * An empty number clears the shop. Otherwise the number is resolved to a shop or store unit,
	 * unless the dialog already supplied that record.
	 */
	private class OptionShopNumColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		OptionShopNumColumnChangeListener() {
		}

		@Override
		public void validate(DataSet ds, Column col,
				com.borland.dx.dataset.Variant value) {
			// The list is emptied before the new shop is resolved, so its rows never mix with
			// another shop's rows.
			ShopRestockFrame.this.listTable.getDataSet().emptyAllRows();

			if ((ShopRestockFrame.this.steppingCheck.isSelected())
					&& (ShopRestockFrame.this.resultDataSet.rowCount() > 0)) {
				ShopRestockFrame.this.resultDataSet.emptyAllRows();
			}

			// An empty number clears the shop, so New and Refresh cannot be used until a shop is
			// set again.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				ds.setAssignedNull("SHOP_ID");
				ds.setAssignedNull("SHOP_NAME");
			}
			else {
				if ((ShopRestockFrame.this.shopRecord == null)
						|| (!ShopRestockFrame.this.shopRecord.getField("UNIT_NUM").getString()
								.equals(value.getString()))) {
					VariantHolder catRes = new VariantHolder();
					catRes.value = new TransientRecordSet();
					VariantHolder cinvRes = new VariantHolder();
					try {
						// Looks up the number among the owner's units of the listed types. A
						// failed lookup throws with the server's message.
						if (!SysUnitHelper.get((java.math.BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
											   value.toString(), "SS;ST", true, ShopRestockFrame.this,
											   catRes, cinvRes)) {
							throw new Exception((String) cinvRes.value);
						}
						ShopRestockFrame.this.shopRecord = ((RecordSet) catRes.value).getRecord(0);
					} catch (Exception e) {
						// Lookup failures are rethrown tied to the shop column, so the error is
						// reported against that field.
						throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), col);
					}
				}
				// Id, name and number all come from the resolved unit record.
				ds.setBigDecimal("SHOP_ID", ShopRestockFrame.this.shopRecord.getField("UNIT_ID").getNumber());

				ds.setString("SHOP_NAME", ShopRestockFrame.this.shopRecord.getField("UNIT_NAME").getString());
				ds.setString("SHOP_NUM", ShopRestockFrame.this.shopRecord.getField("UNIT_NUM").getString());

				ShopRestockFrame.this.shopRecord = null;
			}
			// The stock values belong to the old shop and are reset until the next refresh.
			ShopRestockFrame.this.maxStkValLabel.setText("0");
			ShopRestockFrame.this.minStkValLabel.setText("0");
			ShopRestockFrame.this.stkValLabel.setText("0");
			ShopRestockFrame.this.expectationValLabel.setText("0");
			ShopRestockFrame.this.rstQtyValLabel.setText("0");
			// The actions depend on whether a shop is set, so their state is recomputed.
			ShopRestockFrame.this.showStatus();
		}
	}

	/**
	 * In the spread view a row is identified by class, color, spec and edition. This resolves them
	 * to the PROD_CODE of the underlying list row. Without a class or spec the code is cleared.
	 */
	private class TdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		TdDataSetTdKeysValidateListener() {
		}

		@Override
		public void validate(TdDataSet tdds, ReadWriteRow row) {
			// A spread row with no class code or no spec number has no product, so the list line
			// gets no PROD_CODE.
			if ((row.getString("PROD_CLS_CODE").length() == 0) || (row.getString("SPEC_NUM").length() == 0)) {
				tdds.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder productHolder = new VariantHolder();
				productHolder.value = new TransientRecordSet();
				VariantHolder resultHolder = new VariantHolder();
				try {
					// Resolves the product from class code, color code, spec number and edition,
					// and the spec number is sent with a leading '#'.
					if (!ProductHelper.getByNumber(new Object[] {
							row.getString("PROD_CLS_CODE"),
							row.getString("COLOR_CODE"),
							'#' + row.getString("SPEC_NUM"),
							row.getString("EDITION") }, false, null, productHolder,
									resultHolder))
						throw new Exception((String) resultHolder.value);
					// Kept in productRecord, so the PROD_CODE assignment below fills the line
					// without a second lookup.
					ShopRestockFrame.this.productRecord = ((RecordSet) productHolder.value).getRecord(0);

					tdds.getDataSet().setString("PROD_CODE", ShopRestockFrame.this.productRecord.getField(
							"PROD_CODE").getString());
				} catch (Exception e) {
					// Any lookup failure is rethrown as a DataSetException with its message.
					throw new DataSetException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Resolves the delivery warehouse number to a warehouse of the current owner. An empty number
	 * clears the id and name. A record picked in the dialog is reused when its number matches.
	 */
	private class OptionDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {
		OptionDelivWarehNumColumnChangeListener() {
		}

		@Override
		public void validate(DataSet ds, Column col, Variant value) {
			// An empty number clears the id and the name.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				ShopRestockFrame.this.shopDataSet.setAssignedNull("DELIV_WAREH_ID");
				ShopRestockFrame.this.shopDataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				if ((ShopRestockFrame.this.delivWarehRecord == null)
						|| (!ShopRestockFrame.this.delivWarehRecord.getField("UNIT_NUM")
								.getString()
								.equals(value.getString()))) {
					VariantHolder unitHolder = new VariantHolder();
					unitHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();
					try {
						if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
								value.toString(), "WH", true, ShopRestockFrame.this, unitHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}
						ShopRestockFrame.this.delivWarehRecord = ((RecordSet) unitHolder.value).getRecord(0);
						// value is rewritten with the unit's number as stored on the server.
						value.setString(ShopRestockFrame.this.delivWarehRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), col);
					}
				}
				ShopRestockFrame.this.shopDataSet.setBigDecimal("DELIV_WAREH_ID",
						ShopRestockFrame.this.delivWarehRecord.getField("UNIT_ID").getNumber());
				ShopRestockFrame.this.shopDataSet.setString("DELIV_WAREH_NAME",
						ShopRestockFrame.this.delivWarehRecord.getField("UNIT_NAME").getString());
				// Cleared, so the next edit resolves again unless the dialog sets it.
				ShopRestockFrame.this.delivWarehRecord = null;
			}
		}
	}

	/**
	 * The picked warehouse is kept so the number listener can reuse it when the number matches.
	 */
	private class OptionDelivWarehNumColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		OptionDelivWarehNumColumnCustomEditListener() {
		}

		public com.borland.dx.dataset.Variant customEdit(DataSet ds, Column col) {
			RecordSet result;
			// Warehouse units of the current owner. A cancelled dialog returns null, and the field
			// stays unchanged.
			if ((result = SysOwnerUnitSelectDialog.select(
					ShopRestockFrame.this,
					(java.math.BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
					"WH", null, false, true)) != null) {
				ShopRestockFrame.this.delivWarehRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(ShopRestockFrame.this.delivWarehRecord.getField("UNIT_NUM")
						.getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Resolves the vendor number to a vendor unit of the current owner. It follows the same rules
	 * as the warehouse fields.
	 */
	private class OptionVenderNumColumnChangeListener extends ColumnChangeAdapter {
		OptionVenderNumColumnChangeListener() {
		}

		@Override
		public void validate(DataSet ds, Column col, Variant value) {
			// An empty vendor number clears the id and the name. The vendor warehouse fields keep
			// their values.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				ShopRestockFrame.this.shopDataSet.setAssignedNull("VENDER_ID");
				ShopRestockFrame.this.shopDataSet.setAssignedNull("VENDER_NAME");
			} else {
				if ((ShopRestockFrame.this.venderRecord == null)
						|| (!ShopRestockFrame.this.venderRecord.getField("UNIT_NUM")
								.getString()
								.equals(value.getString()))) {
					VariantHolder unitHolder = new VariantHolder();
					unitHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();
					try {
						if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
								value.toString(), "VD", true, ShopRestockFrame.this, unitHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}
						ShopRestockFrame.this.venderRecord = ((RecordSet) unitHolder.value).getRecord(0);
						value.setString(ShopRestockFrame.this.venderRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), col);
					}
				}
				ShopRestockFrame.this.shopDataSet.setBigDecimal("VENDER_ID",
						ShopRestockFrame.this.venderRecord.getField("UNIT_ID").getNumber());
				ShopRestockFrame.this.shopDataSet.setString("VENDER_NAME",
						ShopRestockFrame.this.venderRecord.getField("UNIT_NAME").getString());
				ShopRestockFrame.this.venderRecord = null;
			}
		}
	}

	/**
	 * The picked vendor is kept in venderRecord, so the vendor number listener reuses it instead
	 * of looking it up again.
	 */
	private class OptionVenderNumColumnCustomEditListener implements ColumnCustomEditListener {
		OptionVenderNumColumnCustomEditListener() {
		}

		public Variant customEdit(DataSet ds, Column col) {
			RecordSet result;
			if ((result = SysOwnerUnitSelectDialog.select(ShopRestockFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
					"VD", null, false, true)) != null) {
				ShopRestockFrame.this.venderRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(ShopRestockFrame.this.venderRecord.getField("UNIT_NUM").getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * The picked class is kept in prodClsRecord so the class-code listener skips its own lookup.
	 */
	private class DataSetProdClsCodeColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		DataSetProdClsCodeColumnCustomEditListener() {
		}

		public com.borland.dx.dataset.Variant customEdit(DataSet ds, Column col) {
			RecordSet result;
			// A class is picked only when a shop is set, like the product dialog.
			if (ShopRestockFrame.this.shopDataSet.isNull("SHOP_ID")) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption(
								"SHOP.SHOP_NUM") }));
			}
			if ((result = ProductClassSelectDialog.select(
					ShopRestockFrame.this, ShopRestockFrame.this.filterTree, false, false)) != null) {
				ShopRestockFrame.this.prodClsRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(ShopRestockFrame.this.prodClsRecord.getField("PROD_CLS_CODE")
						.getString());
				return value;
			}

			return null;
		}
	}

	/**
	 * Appends an empty line to the set the table shows, the list or its spread view.
	 */
	protected class NewAction extends AbstractAction {
		public NewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);
			if(!java.beans.Beans.isDesignTime()) this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/add.png")));
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
		}

		/**
		 * New rows always go to the end of the list. A running generation blocks any insert.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (!ShopRestockFrame.this.wireWorker.isIdle()) {
				return;
			}
			DataSet ds = ShopRestockFrame.this.spreadCheck.isSelected() ? ShopRestockFrame.this.tdDataSet
					: ShopRestockFrame.this.dataSet;

			if (!ds.isOpen())
				return;
			if (!ds.atLast())
				ds.last();
			ds.insertRow(false);
			// Either path ends in a status refresh, because setModified may also refresh the
			// status.
			if (ShopRestockFrame.this.isModified())
				ShopRestockFrame.this.showStatus();
			else
				ShopRestockFrame.this.setModified(true);
		}
	}

	/**
	 * Adds or refreshes one line per product picked in a multi-select dialog.
	 */
	protected class BatchAction extends AbstractAction {
		public BatchAction() {
			super(DataModel.getDefault().getCaption("BATCH_NEW"), null);
			if(!java.beans.Beans.isDesignTime()) this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batch.png")));
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BATCH_NEW"));
		}

		/**
		 * Opens the product dialog for several products at once. Data set errors go to the
		 * registered exception listeners rather than up the action chain.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (!ShopRestockFrame.this.wireWorker.isIdle()) {
				return;
			}
			DataSet ds = ShopRestockFrame.this.spreadCheck.isSelected() ? ShopRestockFrame.this.tdDataSet
					: ShopRestockFrame.this.dataSet;

			if (!ds.isOpen())
				return;
			if (!ds.atLast())
				ds.last();
			try {
				// detailBatch posts or cancels the current line before adding the picks.
				ShopRestockFrame.this.detailBatch();
			} catch (com.borland.dx.dataset.DataSetException dse) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new com.borland.dx.dataset.ExceptionEvent(
									ShopRestockFrame.this.dataSet,
									ShopRestockFrame.this.listTable, dse));
				else
					throw dse;
			}
		}
	}

	/**
	 * Deletes the selected lines from the list or from its spread view.
	 */
	protected class DeleteAction extends AbstractAction {
		public DeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if(!java.beans.Beans.isDesignTime()) this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/delete.png")));
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
		}

		/**
		 * Several selected rows are collected as internal row ids first. Deleting by view position
		 * would shift the later positions after each delete. loading is raised meanwhile, so the
		 * edit listener does not mark or validate each row, and it is restored even on failure.
		 */
		public void actionPerformed(ActionEvent evt) {
			// Nothing happens on a closed set, an empty set with no new row being edited, or a
			// generation in progress.
			if ((!ShopRestockFrame.this.dataSet.isOpen()) || ((ShopRestockFrame.this.dataSet.isEmpty()) && (!ShopRestockFrame.this.dataSet.isEditingNewRow()))
					|| (!ShopRestockFrame.this.wireWorker.isIdle()))
				return;
			try {
				DataSet ds = ShopRestockFrame.this.spreadCheck.isSelected() ? ShopRestockFrame.this.tdDataSet
						: ShopRestockFrame.this.dataSet;
				if (ShopRestockFrame.this.listTable.getSelectedRowCount() > 1) {
					boolean oldLoading = ShopRestockFrame.this.loading;
					ShopRestockFrame.this.loading = true;
					try {
						// The view positions are turned into internal row ids before any delete,
						// because each delete shifts the later positions.
						int[] rows = ShopRestockFrame.this.listTable.getSelectedRows();

						long[] internalRows = new long[rows.length];
						for (int i = 0; i < rows.length; i++) {
							ds.goToRow(rows[i]);
							internalRows[i] = ds.getInternalRow();
						}
						for (long internalRow : internalRows) {
							ds.goToInternalRow(internalRow);
							ds.deleteRow();
						}
					} finally {
						ShopRestockFrame.this.loading = oldLoading;
					}
				} else {
					// With one or no selected line, the current row is deleted.
					ds.deleteRow();
				}
				ShopRestockFrame.this.showStatus();
			} catch (DataSetException dse) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(
									ShopRestockFrame.this.dataSet,
									ShopRestockFrame.this.listTable, dse));
					return;
				} else
					throw dse;
			}
			// Reached only when the deletes succeed, because an error returns or throws before
			// this.
			ShopRestockFrame.this.setModified(true);
		}
	}

	/**
	 * Keeps the footer totals in step as RST_QTY is typed. Only the difference between the new and
	 * old quantity, times the price, is applied. For example, changing 2 to 5 at price 10 adds
	 * 30.00. In stepping mode the totals track the result set instead, so this listener does
	 * nothing.
	 */
	private class DataSetRstQtyColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		DataSetRstQtyColumnChangeListener() {
		}

		@Override
		public void validate(DataSet ds, Column col, Variant value) {
			// In stepping mode the totals follow the result set, so edits to list quantities do
			// not touch them.
			if (ShopRestockFrame.this.steppingCheck.isSelected())
				return;
			// ds still holds the old RST_QTY here, because validate runs before the new value is
			// stored. That is why the old value is subtracted.
			java.math.BigDecimal qty = value.getAsBigDecimal().subtract(
					ds.getBigDecimal("RST_QTY")).multiply(
					ds.getBigDecimal("LST_PRICE"));

			java.math.BigDecimal total = java.math.BigDecimal.ZERO;

			// An empty label counts as zero, as in adjustTotals.
			if (!ShopRestockFrame.this.rstQtyValLabel.getText().trim().equals("")) {
				total = new java.math.BigDecimal(ShopRestockFrame.this.rstQtyValLabel.getText()
						.trim());
			}

			ShopRestockFrame.this.rstQtyValLabel.setText(total.add(qty).setScale(2, 4)
					.toString());

			// The expectation moves by the same amount, because it is STK_VAL plus the restock
			// value.
			total = java.math.BigDecimal.ZERO;
			if (!ShopRestockFrame.this.expectationValLabel.getText().trim().equals("")) {
				total = new java.math.BigDecimal(ShopRestockFrame.this.expectationValLabel
						.getText().trim());
			}
			ShopRestockFrame.this.expectationValLabel.setText(total.add(qty).setScale(2, 4)
					.toString());
		}
	}

	/**
	 * Moves the selected list rows with a positive RST_QTY into the result set and removes them
	 * from the list. A product already in the result is replaced, not doubled. In the spread view,
	 * each selected row stands for every list row with the same class, color and edition.
	 */
	protected class ListSelectAction extends AbstractAction {
		public ListSelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
			if(!java.beans.Beans.isDesignTime()) this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/select.png")));
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT"));
		}

		public void actionPerformed(ActionEvent evt) {
			// Nothing is moved without a selection.
			if (ShopRestockFrame.this.listTable.getSelectedRowCount() <= 0) {
				return;
			}

			int[] rows = ShopRestockFrame.this.listTable.getSelectedRows();

			// Internal ids of the list lines that were moved, deleted after all copying is done.
			ArrayList<Long> rowsToDelete = new ArrayList();

			// Result rows are keyed by PROD_ID, so a product appears there once.
			DataRow key = new DataRow(ShopRestockFrame.this.resultDataSet, "PROD_ID");
			RecordSet result = null;
			try {
				// Insert and edit are opened only for the copy, and the finally block restores
				// read-only.
				ShopRestockFrame.this.resultDataSet.setEnableInsert(true);
				ShopRestockFrame.this.resultDataSet.setEditable(true);

				if (ShopRestockFrame.this.spreadCheck.isSelected()) {
					for (int i = 0; i < rows.length; i++) {
						ShopRestockFrame.this.tdDataSet.goToRow(rows[i]);
						java.math.BigDecimal psc = ShopRestockFrame.this.tdDataSet
								.getBigDecimal("PROD_CLS_ID");
						java.math.BigDecimal color = ShopRestockFrame.this.tdDataSet
								.getBigDecimal("COLOR_ID");
						String edition = ShopRestockFrame.this.tdDataSet
								.getString("EDITION");
						// The row count is read once. The list is not changed inside this loop, so
						// it stays valid.
						int rc = ShopRestockFrame.this.dataSet.getRowCount();
						for (int n = 0; n < rc; n++) {
							ShopRestockFrame.this.dataSet.goToRow(n);
							// A list line is skipped unless class, color and edition match the
							// spread row and its restock quantity is above zero.
							if ((ShopRestockFrame.this.dataSet.getBigDecimal("PROD_CLS_ID")
									.compareTo(psc) != 0)
									|| (ShopRestockFrame.this.dataSet.getBigDecimal("COLOR_ID")
											.compareTo(color) != 0)
									|| (!ShopRestockFrame.this.dataSet.getString("EDITION").equals(edition))
									|| (ShopRestockFrame.this.dataSet.getBigDecimal("RST_QTY")
											.compareTo(java.math.BigDecimal.ZERO) <= 0))
								continue;
							key.setBigDecimal("PROD_ID", ShopRestockFrame.this.dataSet
									.getBigDecimal("PROD_ID"));

							// List rows are removed only after every copy is done. Deleting inside
							// the loop would change the positions still to be read.
							rowsToDelete.add(Long.valueOf(ShopRestockFrame.this.dataSet
									.getInternalRow()));

							// Deleting the old result row runs ResultDataSetEditListener, which
							// takes the old value out of the totals before the new one is added.
							// For example, old 4 at 10 then new 6 at 10 moves the totals by -40
							// and +60.
							if (ShopRestockFrame.this.resultDataSet.locate(key, Locate.FIRST)) {
								ShopRestockFrame.this.resultDataSet.deleteRow();
							}

							ShopRestockFrame.this.resultDataSet.insertRow(false);
							for (int j = 0; j < ShopRestockFrame.this.resultDataSet.getColumnCount(); j++) {
								String colName = ShopRestockFrame.this.resultDataSet.getColumn(j)
										.getColumnName();

								// Aggregate columns are skipped because the result set computes
								// its own sums.
								if (ShopRestockFrame.this.dataSet.getColumn(colName).getAgg() == null) {
									int dataType = ShopRestockFrame.this.dataSet.getColumn(colName)
											.getDataType();
									// Only columns of these two types are copied, each with the
									// matching getter and setter. Columns of any other type are
									// left blank in the result row.
									if (dataType == 10)
										ShopRestockFrame.this.resultDataSet.setBigDecimal(colName,
												ShopRestockFrame.this.dataSet.getBigDecimal(colName));
									else if (dataType == 16) {
										ShopRestockFrame.this.resultDataSet.setString(colName,
												ShopRestockFrame.this.dataSet.getString(colName));
									}
								}
							}
							// Totals are adjusted while the new result row is current, because
							// adjustTotals reads RST_QTY and LST_PRICE from that row.
							ShopRestockFrame.this.adjustTotals(true);

							// Posted per row, so the next locate in the same pass finds it.
							ShopRestockFrame.this.resultDataSet.post();
						}
					}

				} else {
					for (int i = 0; i < rows.length; i++) {
						ShopRestockFrame.this.dataSet.goToRow(rows[i]);
						// In the flat list, each selected line stands only for itself, and a
						// quantity of zero or less is skipped.
						if (ShopRestockFrame.this.dataSet.getBigDecimal("RST_QTY").compareTo(
								java.math.BigDecimal.ZERO) <= 0)
							continue;
						key.setBigDecimal("PROD_ID", ShopRestockFrame.this.dataSet
								.getBigDecimal("PROD_ID"));

						rowsToDelete.add(Long.valueOf(ShopRestockFrame.this.dataSet
								.getInternalRow()));

						ShopRestockFrame.this.resultDataSet.setEnableInsert(true);
						if (ShopRestockFrame.this.resultDataSet.locate(key, Locate.FIRST)) {
							ShopRestockFrame.this.resultDataSet.deleteRow();
						}

						ShopRestockFrame.this.resultDataSet.insertRow(false);
						for (int j = 0; j < ShopRestockFrame.this.resultDataSet.getColumnCount(); j++) {
							String colName = ShopRestockFrame.this.resultDataSet.getColumn(j)
									.getColumnName();

							if (ShopRestockFrame.this.dataSet.getColumn(colName).getAgg() == null) {
								int dataType = ShopRestockFrame.this.dataSet.getColumn(colName)
										.getDataType();
								if (dataType == 10)
									ShopRestockFrame.this.resultDataSet.setBigDecimal(colName,
											ShopRestockFrame.this.dataSet.getBigDecimal(colName));
								else if (dataType == 16) {
									ShopRestockFrame.this.resultDataSet.setString(colName,
											ShopRestockFrame.this.dataSet.getString(colName));
								}
							}
						}
						ShopRestockFrame.this.adjustTotals(true);

						ShopRestockFrame.this.resultDataSet.post();
					}

				}

			} finally {
				// The result set returns to read-only even if a copy fails.
				ShopRestockFrame.this.resultDataSet.setEnableInsert(false);
				ShopRestockFrame.this.resultDataSet.setEditable(false);
			}
			// Each deleted list line has its RST_QTY zeroed by DataSetEditListener. This action
			// runs only in stepping mode, so the RST_QTY listener ignores that and the moved value
			// stays in the totals.
			for (Iterator<Long> i = rowsToDelete.iterator(); i.hasNext();) {
				ShopRestockFrame.this.dataSet.goToInternalRow(i.next().longValue());
				ShopRestockFrame.this.dataSet.deleteRow();
			}

			ShopRestockFrame.this.showStatus();
		}
	}

	/**
	 * Takes a result row's value out of the totals as it is deleted, whether by delete, clear or
	 * replacement in ListSelectAction.
	 */
	private class ResultDataSetEditListener extends com.borland.dx.dataset.EditAdapter {
		ResultDataSetEditListener() {
		}

		@Override
		public void deleting(DataSet ds) throws Exception {
			// The row still holds its RST_QTY and LST_PRICE here, so adjustTotals can subtract its
			// value.
			ShopRestockFrame.this.adjustTotals(false);
			ShopRestockFrame.this.showStatus();
		}
	}

	/**
	 * A new mode invalidates the listed quantities, so the list is emptied. QTY_ACBL is shown only
	 * for the real-time and shop-stock modes, and DELIV_ACBL for every mode except the two
	 * stock-limit modes.
	 */
	private class ModeRadioItemListener implements java.awt.event.ItemListener {
		ModeRadioItemListener() {
		}

		public void itemStateChanged(java.awt.event.ItemEvent e) {
			if (e.getStateChange() == 2) {
				return;
			}

			// The rows are emptied first, so nothing is left from the previous mode.
			ShopRestockFrame.this.dataSet.emptyAllRows();

			// For example, RT_QTY shows both QTY_ACBL and DELIV_ACBL, DELIV_STK shows only
			// DELIV_ACBL, and MIN_STK shows neither.
			ShopRestockFrame.this.dataSet
					.getColumn("QTY_ACBL")
					.setVisible(
							(!ShopRestockFrame.this.minStkRadio
									.isSelected())
									&& (!ShopRestockFrame.this.bestStkRadio
											.isSelected())
									&& (!ShopRestockFrame.this.delivStockRadio
											.isSelected()) ? 1 : 0);
			ShopRestockFrame.this.dataSet
					.getColumn("DELIV_ACBL")
					.setVisible(
							(!ShopRestockFrame.this.minStkRadio
									.isSelected())
									&& (!ShopRestockFrame.this.bestStkRadio
											.isSelected()) ? 1 : 0);

			// Only the flat list is rebound. The spread view keeps its binding.
			if (!ShopRestockFrame.this.spreadCheck.isSelected()) {
				// Rebinding the table makes it pick up the changed column visibility. The spread
				// view is left bound.
				ShopRestockFrame.this.listTable.setDataSet(null);

				ShopRestockFrame.this.listTable
						.setDataSet(ShopRestockFrame.this.dataSet);
			}
			ShopRestockFrame.this.showStatus();
		}
	}

	/**
	 * Vendor warehouses are picked from under the chosen vendor.
	 */
	private class OptionVdrWarehNumColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		OptionVdrWarehNumColumnCustomEditListener() {
		}

		public com.borland.dx.dataset.Variant customEdit(DataSet ds, Column col) {
			RecordSet result;
			// The vendor id is passed where the owner id goes for other lookups, so only that
			// vendor's warehouses are offered.
			if ((result = SysOwnerUnitSelectDialog.select(ShopRestockFrame.this,
					ShopRestockFrame.this.shopDataSet.getBigDecimal("VENDER_ID"),
					"WH", null, false, true)) != null) {
				ShopRestockFrame.this.vdrWarehRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(ShopRestockFrame.this.vdrWarehRecord.getField("UNIT_NUM").getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Clears whichever set the table shows. Each deleted row first has its quantity zeroed by
	 * DataSetEditListener, so the totals follow.
	 */
	protected class ListClearAction extends AbstractAction {
		public ListClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if(!java.beans.Beans.isDesignTime()) this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent evt) {
			if (!ShopRestockFrame.this.wireWorker.isIdle()) {
				return;
			}
			// Clears the set the table shows, the list or its spread view.
			DataSet ds = ShopRestockFrame.this.listTable.getDataSet();

			if (!ds.isOpen())
				return;
			// Nothing happens on an empty set unless a new row is being edited.
			if (ds.isEmpty() && !ds.isEditingNewRow()) {
				return;
			}
			// deleteAllRows deletes row by row, so each row goes through DataSetEditListener.
			ds.deleteAllRows();
		}
	}

	/**
	 * Selected result rows are collected as internal ids before deleting, so the positions do not
	 * shift between deletes.
	 */
	protected class ResultDeleteAction extends AbstractAction {
		public ResultDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if(!java.beans.Beans.isDesignTime()) this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/delete.png")));
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
		}

		public void actionPerformed(ActionEvent evt) {
			// Same guards as the list delete, applied to the result set.
			if ((!ShopRestockFrame.this.resultDataSet.isOpen()) || ((ShopRestockFrame.this.resultDataSet.isEmpty()) && (!ShopRestockFrame.this.resultDataSet.isEditingNewRow()))
					|| (ShopRestockFrame.this.wireWorker.isIdle() == false))
				return;
			try {
				// The same two-pass delete by internal id as the list delete. Each delete goes
				// through ResultDataSetEditListener.
				if (ShopRestockFrame.this.resultTable.getSelectedRowCount() > 1) {
					int[] rows = ShopRestockFrame.this.resultTable.getSelectedRows();

					long[] internalRows = new long[rows.length];
					for (int i = 0; i < rows.length; i++) {
						ShopRestockFrame.this.resultDataSet.goToRow(rows[i]);
						internalRows[i] = ShopRestockFrame.this.resultDataSet.getInternalRow();
					}
					long[] deleteRows;

					int count = (deleteRows = internalRows).length;
					for (int index = 0; index < count; index++) {
						long l = deleteRows[index];
						ShopRestockFrame.this.resultDataSet.goToInternalRow(l);
						ShopRestockFrame.this.resultDataSet.deleteRow();
					}
				} else {
					// With one or no selected row, the current result row is deleted.
					ShopRestockFrame.this.resultDataSet.deleteRow();
				}
				ShopRestockFrame.this.showStatus();
			} catch (com.borland.dx.dataset.DataSetException dse) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new com.borland.dx.dataset.ExceptionEvent(
									ShopRestockFrame.this.dataSet,
									ShopRestockFrame.this.listTable, dse));
					return;
				} else
					throw dse;
			}
			// Reached only when every delete succeeds.
			ShopRestockFrame.this.setModified(true);
		}
	}

	/**
	 * Clears the whole result set. Each deleted row goes through ResultDataSetEditListener, so the
	 * totals drop with it.
	 */
	private class ResultClearAction extends AbstractAction {
		ResultClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if(!java.beans.Beans.isDesignTime()) this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent evt) {
			// deleteAllRows removes the rows one by one, so each goes through the result edit
			// listener.
			ShopRestockFrame.this.resultDataSet.deleteAllRows();
			ShopRestockFrame.this.setModified(true);
			ShopRestockFrame.this.showStatus();
		}
	}

	/**
	 * Checks the expected stock value against the limits, then the required options. It then sends
	 * the list, or in stepping mode the result set, to the server to create one document. The list
	 * is cleared once the document exists.
	 */
	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
			if(!java.beans.Beans.isDesignTime()) this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/generate.png")));
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
		}

		public void actionPerformed(ActionEvent evt) {
			if (ShopRestockFrame.this.stkValCheck.isSelected()) {
				// Outside the limits, generation needs the user's confirmation. The limits are
				// checked only when both limit labels hold a value.
				if ((ShopRestockFrame.this.maxStkValLabel.getText().trim().length() > 0)
						&& (ShopRestockFrame.this.minStkValLabel.getText().trim().length() > 0)) {
					// The expectation label is parsed without an emptiness check. For example,
					// expectation 1250.50 with maximum 1200 and minimum 800 is above the limit and
					// prompts.
					java.math.BigDecimal expValue = new java.math.BigDecimal(ShopRestockFrame.this.expectationValLabel
							.getText().trim());
					java.math.BigDecimal maxVal = new java.math.BigDecimal(ShopRestockFrame.this.maxStkValLabel
							.getText().trim());
					java.math.BigDecimal minVal = new java.math.BigDecimal(ShopRestockFrame.this.minStkValLabel
							.getText().trim());
					if ((expValue.compareTo(maxVal) > 0) || (expValue.compareTo(minVal) < 0))
						if (JOptionPane.showConfirmDialog(ShopRestockFrame.this,
								ShopRestockFrame.resourceBundle.getString("MSG_STOCK_VALUE_EXPECTED_EXCEEDS_LIMIT_PROMPT"),
								ShopRestockFrame.this.getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
							return;
				}
			}

			// Final, because the worker and the hook below read it.
			final HashMap entityObject = new HashMap();
			// The checks that follow throw one at a time, so the first missing option stops
			// generation before anything is sent.
			if (ShopRestockFrame.this.shopDataSet.isNull("SHOP_ID")) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption(
								"SHOP.SHOP_NUM") }));
			}
			entityObject.put("SHOP_ID", ShopRestockFrame.this.shopDataSet.getBigDecimal("SHOP_ID"));

			VariantHolder result = new VariantHolder();
			// The restock privilege is checked against the chosen shop, not only in general as
			// checkPrivileges does.
			if (!SysUserPaHelper.validate(null, "SHOP_RESTOCK", ShopRestockFrame.this.shopDataSet
					.getBigDecimal("SHOP_ID"), result)) {
				throw new RuntimeException((String) result.value);
			}
			if ((ShopRestockFrame.this.docTypeCombo.getSelectedItem() == null)
					|| (((CodeValue) ShopRestockFrame.this.docTypeCombo.getSelectedItem()).code
							.toString().trim().length() == 0)) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption(
								"DOC_TYPE") }));
			}
			String docType = ((CodeValue) ShopRestockFrame.this.docTypeCombo.getSelectedItem()).code
					.toString().trim();
			entityObject.put("DOC_TYPE", docType);
			// An empty business type code is rejected here, which covers the optional empty entry.
			if ((ShopRestockFrame.this.bizTypeCombo.getSelectedItem() == null)
					|| (((CodeValue) ShopRestockFrame.this.bizTypeCombo.getSelectedItem()).code
							.toString().length() == 0)) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption(
								"BUSINESS_TYPE") }));
			}
			String bizType = ((CodeValue) ShopRestockFrame.this.bizTypeCombo.getSelectedItem()).code
					.toString();
			entityObject.put("DOC_BIZ_TYPE", bizType);
			// PUC needs a vendor. The warehouse id is sent only when its number field is filled.
			if (docType.equals("PUC")) {
				if (ShopRestockFrame.this.shopDataSet.isNull("VENDER_ID")) {
					throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_FIELD_IS_REQUIRED"), new Object[] { DataModel
							.getDefault().getCaption("VENDER.VENDER_NUM") }));
				}
				entityObject.put("VENDER_ID", ShopRestockFrame.this.shopDataSet.getBigDecimal(
						"VENDER_ID"));
				// A required warehouse is checked against the field for the document type: the
				// vendor warehouse for PUC, and the delivery warehouse otherwise.
				if ((ShopRestockFrame.this.delivWarehRequired) && (ShopRestockFrame.this.shopDataSet.isNull("VDR_WAREH_ID"))) {
					throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_FIELD_IS_REQUIRED"), new Object[] { DataModel
							.getDefault().getCaption("VDR_WAREH.VDR_WAREH_NUM") }));
				}

				if (!ShopRestockFrame.this.shopDataSet.isNull("VDR_WAREH_NUM"))
					entityObject.put("VDR_WAREH_ID", ShopRestockFrame.this.shopDataSet.getBigDecimal(
							"VDR_WAREH_ID"));
			} else {
				if ((ShopRestockFrame.this.delivWarehRequired) && (ShopRestockFrame.this.shopDataSet.isNull("DELIV_WAREH_NUM"))) {
					throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_FIELD_IS_REQUIRED"), new Object[] { DataModel
							.getDefault().getCaption("DELIV_WAREH.DELIV_WAREH_NUM") }));
				}

				if (!ShopRestockFrame.this.shopDataSet.isNull("DELIV_WAREH_NUM")) {
					entityObject.put("DELIV_WAREH_ID", ShopRestockFrame.this.shopDataSet
							.getBigDecimal(
									"DELIV_WAREH_ID"));
				}
			}

			// The auto-check choice is sent as the BoolStr string of the check box state.
			entityObject.put("AUTO_CHK", BoolStr.getString(ShopRestockFrame.this.autoCheckCheck
					.isSelected()));

			// The worker builds the row set and calls the service. Its return value, the new
			// document key, is passed to the hook.
			ShopRestockFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					RecordSet sids = new RecordSet();
					// Pending edits are merged so the saved record set holds the final row values.
					ShopRestockFrame.this.dataSet.mergeChanges(true);

					if (ShopRestockFrame.this.steppingCheck.isSelected()) {
						// In stepping mode the result set is posted, and it is the set sent
						// instead of the list.
						ShopRestockFrame.this.resultDataSet.post();
					}

					DataSetHelper.saveToRecordSet(
							ShopRestockFrame.this.steppingCheck.isSelected() ? ShopRestockFrame.this.resultDataSet
									: ShopRestockFrame.this.dataSet, sids, true, null);
					VariantHolder docKey = new VariantHolder();
					VariantHolder result = new VariantHolder();
					// A false return carries the server's message, which is thrown as the error.
					if (!new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(ShopRestock.class).generate(
									entityObject, sids, docKey, result))
						throw new RuntimeException((String) result.value);
					// The document key becomes the hook's argument.
					return docKey.value;
				}
			});
			ShopRestockFrame.this.wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object docKey) {
					// The hook is removed first, so it runs only for this generation.
					ShopRestockFrame.this.wireWorker.setHook(null);
					// Empties whichever set the table shows, list or spread view, after the
					// document exists.
					ShopRestockFrame.this.listTable.getDataSet().emptyAllRows();

					if (ShopRestockFrame.this.steppingCheck.isSelected()) {
						ShopRestockFrame.this.resultDataSet.emptyAllRows();
						ShopRestockFrame.this.setInletModified(false);
					}
					ShopRestockFrame.this.setModified(false);
					if (ShopRestockFrame.this.displayAfterGenCheck.isSelected()) {
						// The document is opened by its type with the owner id and the returned
						// key.
						DocHelper.showByKey(ShopRestockFrame.this, entityObject.get(
								"DOC_TYPE").toString(), new Object[] {
								Consumer.getDefaultConsumer().getEnv(
										"OWNER_ID"), docKey });
					} else {
						JOptionPane.showMessageDialog(ShopRestockFrame.this,
								DataModel.getDefault().getSentence("MSG_DONE"),
								ShopRestockFrame.this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
					}

					ShopRestockFrame.this.showStatus();
				}
			});
			// Starts the job. The hook runs only if work returns without throwing.
			ShopRestockFrame.this.wireWorker.start();
		}
	}

	/**
	 * Reads whether the chosen business type requires a warehouse. showStatus and GenerateAction
	 * use it to mark and enforce that field. Deselect events are ignored.
	 */
	private class DocBizTypeItemListener implements java.awt.event.ItemListener {
		DocBizTypeItemListener() {
		}

		public void itemStateChanged(java.awt.event.ItemEvent e) {
			if (e.getStateChange() == 2) {
				return;
			}

			// A business type is read only when a document type is selected, and otherwise the
			// listener throws.
			RecordSet result = null;
			if ((ShopRestockFrame.this.docTypeCombo.getSelectedItem() == null)
					|| (((CodeValue) ShopRestockFrame.this.docTypeCombo.getSelectedItem()).code
							.toString().trim().length() == 0)) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption(
								"DOC_TYPE") }));
			}
			String docType = ((CodeValue) ShopRestockFrame.this.docTypeCombo.getSelectedItem()).code
					.toString().trim();

			// The business type code selected is looked up in full on the server.
			String bizType = ((CodeValue) ShopRestockFrame.this.bizTypeCombo.getSelectedItem()).code
					.toString();
			VariantHolder customizedCanResponse = new VariantHolder();
			VariantHolder result_doctype1 = new VariantHolder();
			result_doctype1.value = new TransientRecordSet();
			boolean rc = false;
			// The type service follows the document type: PucType for PUC and IbcType otherwise.
			if (docType.equals("PUC")) {
				PucType pucType = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(PucType.class);
				try {
					rc = pucType.get(bizType, result_doctype1,
							customizedCanResponse);
					if (!rc) {
						throw new Exception();
					}
				}
				catch (Exception e2) {
					// Any failure, including a false return, becomes a RuntimeException carrying
					// the service's message.
					throw new RuntimeException((String) customizedCanResponse.value);
				}
				result = (RecordSet) result_doctype1.value;
			} else {
				IbcType ibcType = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(IbcType.class);
				try {
					rc = ibcType.get(bizType, result_doctype1,
							customizedCanResponse);
					if (!rc) {
						throw new Exception();
					}
				}
				catch (Exception e2) {
					throw new RuntimeException((String) customizedCanResponse.value);
				}
				result = (RecordSet) result_doctype1.value;
			}

			// Only the first record of the type lookup is used.
			ShopRestockFrame.this.delivWarehRequired = BoolStr.getBoolean(result
					.getRecord(0).getField("DELIV_WAREH_REQD").getString());
			// showStatus recolors the warehouse label to the new requirement.
			ShopRestockFrame.this.showStatus();
		}
	}

	/**
	 * Shows the assist-input panel only while its check box is ticked.
	 */
	private class AssisInputCheckItemListener implements ItemListener {
		AssisInputCheckItemListener() {
		}

		public void itemStateChanged(java.awt.event.ItemEvent e) {
			ShopRestockFrame.this.productInputPanel
					.setVisible(ShopRestockFrame.this.assistInputCheck.isSelected());
		}
	}

	/**
	 * Without a class, any product color may be picked. With one, only that class's colors are
	 * offered.
	 */
	private class DataSetColorCodeColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		DataSetColorCodeColumnCustomEditListener() {
		}

		public com.borland.dx.dataset.Variant customEdit(DataSet ds, Column col) {
			// A color pick, like a product pick, needs a shop first.
			if (ShopRestockFrame.this.shopDataSet.isNull("SHOP_ID")) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption(
								"SHOP.SHOP_NUM") }));
			}
			RecordSet result;
			if (ds.isNull("PROD_CLS_ID")) {
				result = ProductColorSelectDialog.select(ShopRestockFrame.this, null,
						false, false);
			} else {

				result = ColorInProductSelectDialog.select(ShopRestockFrame.this, ds
						.getBigDecimal("PROD_CLS_ID"), false);
			}

			if (result != null) {
				// Kept in colorRecord, so the COLOR_ID listener fills the class from this record.
				ShopRestockFrame.this.colorRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(ShopRestockFrame.this.colorRecord.getField("COLOR_CODE").getString());
				return value;
			}

			return null;
		}
	}

	/**
	 * The vendor warehouse is looked up under the chosen vendor rather than the owner. With no
	 * vendor the lookup gets a null vendor id.
	 */
	private class OptionVdrWarehNumColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		OptionVdrWarehNumColumnChangeListener() {
		}

		@Override
		public void validate(DataSet ds, Column col,
				com.borland.dx.dataset.Variant value) {
			// An empty number clears the vendor warehouse id and name.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				ShopRestockFrame.this.shopDataSet.setAssignedNull("VDR_WAREH_ID");
				ShopRestockFrame.this.shopDataSet.setAssignedNull("VDR_WAREH_NAME");
			} else {
				if ((ShopRestockFrame.this.vdrWarehRecord == null)
						|| (!ShopRestockFrame.this.vdrWarehRecord.getField("UNIT_NUM")
								.getString()
								.equals(value.getString()))) {
					VariantHolder catRes = new VariantHolder();
					catRes.value = new TransientRecordSet();
					VariantHolder cinvRes = new VariantHolder();
					try {
						// Looked up under VENDER_ID with the unit type "WH".
						if (!SysUnitHelper.get(ShopRestockFrame.this.shopDataSet
								.getBigDecimal("VENDER_ID"), value.toString(), "WH",
								true, ShopRestockFrame.this, catRes, cinvRes)) {
							throw new Exception((String) cinvRes.value);
						}
						ShopRestockFrame.this.vdrWarehRecord = ((RecordSet) catRes.value).getRecord(0);
						value.setString(ShopRestockFrame.this.vdrWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), col);
					}
				}
				// Id and name are set from the unit record, and the record is then dropped.
				ds.setBigDecimal("VDR_WAREH_ID", ShopRestockFrame.this.vdrWarehRecord.getField(
						"UNIT_ID").getNumber());

				ds.setString("VDR_WAREH_NAME", ShopRestockFrame.this.vdrWarehRecord.getField("UNIT_NAME")
						.getString());

				ShopRestockFrame.this.vdrWarehRecord = null;
			}
		}
	}

	/**
	 * Fills class fields from a color chosen before any class. The color dialog record supplies
	 * the class. A typed color needs a class already set, and is checked against that class on the
	 * server.
	 */
	private class DataSetColorIdColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		DataSetColorIdColumnChangeListener() {
		}

		@Override
		public void validate(DataSet ds, Column col,
				com.borland.dx.dataset.Variant value) throws RemoteException {
			// The shop check runs even while a product or class fills the row.
			if (ShopRestockFrame.this.shopDataSet.isNull("SHOP_ID")) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption(
								"SHOP.SHOP_NUM") }));
			}
			// Skipped while a product or class lookup is filling the row, so that their own
			// COLOR_ID assignment does not start a second lookup.
			if ((ShopRestockFrame.this.productRecord == null)
					&& (ShopRestockFrame.this.prodClsRecord == null)
					&& (!value.isNull())) {
				// A typed color with no dialog record must belong to the line's class, and a line
				// without a class is rejected.
				if (ShopRestockFrame.this.colorRecord == null) {
					if (ds.isNull("PROD_CLS_ID"))
						throw new ColumnRequiredException(ds.getColumn("PROD_CLS_CODE"));
					VariantHolder result = new VariantHolder();
					// Checks on the server that the color exists for this class. A false return
					// throws with its message.
					if (!ProductColorHelper.get(new Object[] {
							ds.getBigDecimal("PROD_CLS_ID"), value.getBigDecimal() },
									null, result)) {
						throw new RuntimeException((String) result.value);
					}

				}

				try
				{
					// The class fields are filled from colorRecord only when the line has no class
					// yet.
					if (ds.isNull("PROD_CLS_ID")) {
						ds.setBigDecimal("PROD_CLS_ID", ShopRestockFrame.this.colorRecord.getField(
								"PROD_CLS_ID").getNumber());

						ds.setString("PROD_CLS_CODE", ShopRestockFrame.this.colorRecord.getField(
								"PROD_CLS_CODE").getString());

						ds.setString("PROD_NAME", ShopRestockFrame.this.colorRecord.getField("PROD_NAME")
								.getString());
						ds.setString("SPEC_GRP_ID", ShopRestockFrame.this.colorRecord.getField(
								"SPEC_GRP_ID").getString());
					}
				} finally {
					ShopRestockFrame.this.colorRecord = null;
				}
			}
		}
	}

	/**
	 * The chosen shop record is kept so the number listener can use it without looking it up
	 * again.
	 */
	private class OptionShopNumColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		OptionShopNumColumnCustomEditListener() {
		}

		public com.borland.dx.dataset.Variant customEdit(DataSet ds, Column col) {
			RecordSet result;
			// Offers the owner's units of the listed types. The extra "SHOP_RESTOCK" argument is
			// passed to the dialog along with them.
			if ((result = SysOwnerUnitSelectDialog.select(ShopRestockFrame.this,
					(java.math.BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
					"SS;ST", null, false, true,"SHOP_RESTOCK")) != null) {
				ShopRestockFrame.this.shopRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(ShopRestockFrame.this.shopRecord.getField("UNIT_NUM").getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * The picked product is kept in productRecord so the code listener can fill the row from it
	 * without a server lookup.
	 */
	private class DataSetProdCodeColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		DataSetProdCodeColumnCustomEditListener() {
		}

		public com.borland.dx.dataset.Variant customEdit(DataSet ds, Column col) {
			// A product pick needs a shop, because the line's stock is read for that shop.
			if (ShopRestockFrame.this.shopDataSet.isNull("SHOP_ID")) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption(
						"SHOP.SHOP_NUM") }));
			}
			RecordSet result;
			// Single-select product dialog. A null result leaves the code unchanged.
			if ((result = ProductSelectDialog.select(ShopRestockFrame.this,
					ShopRestockFrame.this.filterTree, false, false)) != null) {
				// Only the first picked product is used.
				ShopRestockFrame.this.productRecord = result.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(ShopRestockFrame.this.productRecord.getField("PROD_CODE")
						.getString());
				return var;
			}

			return null;
		}
	}
}
