/*
 * Provides a Swing master-detail editor for material return notes. Note headers live in the master
 * dataset and product lines in the detail dataset, and each header's note type decides which
 * fields are required and which flags are copied into it. Column listeners turn typed or picked
 * codes for warehouses, units, related documents, classes, colors and products into ids and names.
 * A picker stores its chosen record in a field, and the matching validator reuses that record when
 * the codes match and then clears it. Workflow transitions such as confirm, check, suspend and
 * abolish run on a background worker against a remote service, for the current note or for each
 * selected note, and a hook reloads the results. A spread mode moves the grid onto a
 * two-dimensional dataset, and two assist panels work within a unit scope rebuilt from the note's
 * company, warehouses and delivering unit.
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
import com.jalratro.crosslink.material.selfsupply.intf.MaterialReturnNote;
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

import java.awt.Dimension;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Extends MasterDetailFrame. The inherited masterDataSet, detailDataSet, listTable, detailTable,
 * worker, detailPane and the overridden hooks (prepareData, prepared, showRowStatus,
 * validateMaster, validateDetail and others) are where this class plugs in its rules.
 */
public class MaterialReturnNoteFrame extends MasterDetailFrame {


	/**
	 * Components must exist before any listener that touches them is attached. So buildComponents
	 * runs first, and the edit listener and product-input wiring come after pack. An exception
	 * from buildComponents is only printed, and construction goes on.
	 */
	public MaterialReturnNoteFrame() {
		super();
		setBounds(0, 0, 800, 600);
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		// The related-document label is drawn as a hyperlink. The field's own mouse listener is
		// what opens the document on a double click.
		UIHelper.enableHyperlink(relDocNumLabel, true);
		// The edit listener fills the owner unit and the related-document unit into every newly
		// inserted note.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		// The product-input panel gets its quantities through a default loader built over the
		// detail dataset.
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
				detailDataSet, null, null);
		// Handles quantities pushed by the product-input panel. Existing rows with the same
		// product code are accumulated into or overwritten, depending on the panel's mode. New
		// codes are appended as new detail rows.
		productInputPanel.listener = new ProductInputListener() {
					// Runs on each batch the panel pushes. Every record carries a PROD_CODE and a
					// QTY, and the records are applied in their order in the batch.
					public void input(RecordSet data) {
						// Input is ignored while the detail table is read-only, for example when
						// the note cannot be modified.
						if (!detailTable.isEditable()) {
							return;
						}

						// Any open cell edit is committed and the current row posted first. The
						// locate below then searches only posted data, and a half-edited row
						// cannot be overwritten.
						if (detailTable.isEditing()) {
							detailTable.getCellEditor().stopCellEditing();
						}

						// This post goes through the dataset the grid currently shows, which in
						// spread mode is the spread dataset and not detailDataSet.
						detailTable.getDataSet().post();
						// A DataRow holding only PROD_CODE is the search key. It is built once and
						// refilled for each incoming code.
						DataRow row = new DataRow(detailDataSet, "PROD_CODE");
						// The two panel modes are read once per batch, so a mode change made
						// during the loop does not affect this batch.
						boolean accumulative = productInputPanel
								.isAccumulative();
						boolean overwrite = productInputPanel.isOverwrite();
						// Each record either updates a row with the same code, or is inserted as a
						// new row, or stops the batch with an error.
						for (int i = 0; i < data.recordCount(); i++) {
							prodRecord = data.getRecord(i);
							String prodCode = prodRecord.getField("PROD_CODE")
									.getString();
							BigDecimal qty = prodRecord.getField("QTY")
									.getNumber();
							// match becomes true only when a row with this code was found and
							// updated. It then keeps the insert branch below from adding a second
							// row.
							boolean match = false;
							row.setString("PROD_CODE", prodCode);
							// Option 32 is passed to locate so it searches for a matching
							// PROD_CODE in the detail rows.
							if (detailDataSet.locate(row, Locate.FIRST)) {
								if (accumulative || overwrite) {
									match = true;
									detailDataSet.editRow();
									// In accumulative mode the incoming quantity is added. For
									// example, an existing 3 plus an input of 2 gives 5. In
									// overwrite mode the existing quantity is replaced by the
									// input.
									detailDataSet.setBigDecimal("QTY",
											accumulative ? detailDataSet
													.getBigDecimal("QTY").add(
															qty) : qty);
									detailDataSet.post();
									// prodRecord is cleared before the next product so the
									// PROD_CODE listener does not reuse a record from another
									// code.
									prodRecord = null;
									// Navigates to the row that was just posted so that navigation
									// listeners, such as the assist-info sender, react to the
									// changed quantity.
									detailDataSet.goToRow(detailDataSet
											.getRow());
								} else {
									// When neither mode is on, a duplicate code stops the whole
									// batch with an "already exists" error. Products earlier in
									// the list have already been applied.
									throw new DataSetException(MessageFormat
											.format(DataModel
													.getDefault()
													.getSentence(
															"MSG_OBJECT_HAS_EXISTED"),
													DataModel.getDefault()
															.getCaption(
																	"PRODUCT.PROD_CODE"),
													prodCode));
								}
							}
							// Only codes that locate did not find reach the insert. A found code
							// has either been updated above or has thrown.
							if (!match) {
								// insertRow(false) adds the new row after the current row rather
								// than before it.
								detailDataSet.insertRow(false);
								// prodRecord is set before PROD_CODE is assigned. The PROD_CODE
								// validator then takes its data from this record instead of
								// looking the product up again.
								prodRecord = data.getRecord(i);
								detailDataSet.setString("PROD_CODE", prodCode);
								// QTY is set after PROD_CODE on purpose. The quantity validator
								// rounds to QTY_DIGIT, and that column is filled only by the
								// PROD_CODE validator.
								detailDataSet.setBigDecimal("QTY", qty);
								// Each new row is posted on its own, so a validation failure on a
								// later product leaves the earlier rows in place.
								detailDataSet.post();
							}
						}
					}
				};
	}
	
	/**
	 * Pickers for filter conditions. Picking several entries gives a String array, and picking one
	 * gives a single String. The warehouse-number filter uses UNIT_CODE while the others use
	 * UNIT_NUM.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"RCV_WAREH_NUM", "DELIV_UNIT_NUM", "DELIV_WAREH_NUM",
				"OPR_CODE", "CHKR_NUM" }, new ConditionValuePickable() {
			// Returns whether a value was picked. Each branch opens a selector scoped to the
			// logged-in owner from the OWNER_ID environment value.
			public boolean pick(ConditionItem item,
					VariantHolder<Object> holder) {
				// value stays null when no branch matches the item or the dialog is cancelled, and
				// the condition is then left as it was.
				Object value = null;
				if (item.name.equals("RCV_WAREH_NUM")
					|| item.name.equals("DELIV_UNIT_NUM")) {
					// Both names share one unit picker. The receiving-warehouse filter asks for
					// unit type "WH" and the delivering-unit filter for "PT".
					boolean rcv = item.name.equals("RCV_WAREH_NUM");
					RecordSet data = SysOwnerUnitSelectDialog.select(MaterialReturnNoteFrame.this,
							(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
							rcv ? "WH" : "PT", null, true, true);
					// A null result means the dialog was cancelled. A non-null result is taken to
					// hold at least one record, since record 0 is read without a count check.
					if (data != null) {
						if (data.recordCount() > 1) {
							value = new String[data.recordCount()];
							for (int i = 0; i < data.recordCount(); i++) {
								((String[])value)[i] = data.getRecord(i).getField("UNIT_NUM").getString();
							}
						} else {
							value = data.getRecord(0).getField("UNIT_NUM").getString();
						}
	                }
				} else if (item.name.equals("DELIV_WAREH_NUM")) {
					// Uses the same warehouse picker as the receiving filter, but reads UNIT_CODE.
					// For example, two picked warehouses give a two-element array of their codes.
					RecordSet data = SysOwnerUnitSelectDialog.select(MaterialReturnNoteFrame.this,
							(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
							"WH", null, true, true);
					if (data != null) {
						if (data.recordCount() > 1) {
							value = new String[data.recordCount()];
							for (int i = 0; i < data.recordCount(); i++) {
								((String[])value)[i] = data.getRecord(i).getField("UNIT_CODE").getString();
							}
						} else {
							value = data.getRecord(0).getField("UNIT_CODE").getString();
						}
	                }
				} else if (item.name.equals("OPR_CODE")
						|| item.name.equals("CHKR_NUM")) {
					// Both person filters use one personnel picker of type "US". OPR_CODE reads
					// each person's PRSNL_CODE, while CHKR_NUM reads PRSNL_NUM.
					RecordSet data = SysOwnerPersonnelSelectDialog.select(MaterialReturnNoteFrame.this,
							(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
							"US", null, true, true);
					if (data != null) {
						if (data.recordCount() > 1) {
							value = new String[data.recordCount()];
							for (int i = 0; i < data.recordCount(); i++) {
								((String[])value)[i] = data.getRecord(i).getField(
										item.name.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString();
							}
						} else {
							value = data.getRecord(0).getField(
									item.name.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString();
						}
	                }
				}
				// The holder is written only on a successful pick, so a cancel keeps any earlier
				// filter value.
				if (value != null) {
					holder.value = value;
				}
				// Returns false when the dialog was cancelled, which leaves the condition
				// unchanged.
				return value != null;
			}
		});
	}

	/**
	 * Sets UNIT_PRICE on the row from the stock cost of its product class at the document's unit.
	 * The last looked-up class and price are cached, so consecutive rows of the same class make
	 * only one remote call.
	 */
	private void updateUnitPrice(DataSet rowDataSet) throws Exception {
		// Reads the class from the row passed in. That row may belong to detailDataSet or to the
		// dataset given by a column validator.
		final BigDecimal prodClsId = rowDataSet.getBigDecimal("PROD_CLS_ID");
		// The stock cost is looked up at the note's own UNIT_ID, the owner unit set on insert, and
		// not at a warehouse.
		final BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
		// holder is the second output slot of getByUnit. Only pullVH's value is read afterwards.
		VariantHolder holder = new VariantHolder();

		// Throws a NullPointerException if the row has no PROD_CLS_ID. Callers fill that column
		// before calling.
		if (!prodClsId.equals(prevProdClsId)) {
			// A new stub is created on each cache miss from the consumer's current session.
			StockCost _stockCost = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
			VariantHolder pullVH = new VariantHolder();
            // When the lookup finds no cost, the price falls back to zero rather than null.
            // validateDetail rejects only a null UNIT_PRICE.
            if (_stockCost.getByUnit(unitId, Global.GLOBAL_ID, prodClsId, pullVH, holder)) {
                priceValue = new PriceValue();
                priceValue.unitPrice = (BigDecimal)pullVH.value;
            } else {
            	priceValue = null;
            }
		}
        // The cache key is updated even after a failed lookup, so the zero price is reused for the
        // same class.
        prevProdClsId = prodClsId;

		// A cached price is written again for each row of the same class, so every row gets its
		// UNIT_PRICE even when no remote call was made.
		if (priceValue != null) {
			rowDataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
        } else {
        	rowDataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
        }

	}
	
	/**
	 * The assist query uses class, color and edition in spread mode, and the concrete product id
	 * otherwise.
	 */
	private void sendAssistEvent() {
		// Nothing is sent unless the assist-info checkbox is on. The two navigation listeners call
		// this on every move, so unchecking the box stops the traffic.
		if (assistInfoCheckBox.isSelected()) {
			HashMap condition = new HashMap();
			// The spread grid holds one row per class, color and edition, so its assist query
			// cannot name a single product and uses those keys instead.
			if (spreadCheckBox.isSelected()) {
				// These values come from detailTdDataSet, the dataset shown in spread mode, so
				// they describe the grid row under the cursor.
				condition.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
				condition.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
				condition.put("EDITION", detailTdDataSet.getString("EDITION"));
			} else {
				// In flat mode each row is a concrete product, so PROD_ID from the flat detail row
				// is enough.
				condition.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}
			pssInfoPanel.sendEvent(condition);
		}
	}

	/**
	 * Rebuilds the unit scope of the stock-info and product-input panels from the company, the
	 * receiving warehouse and the delivering unit. It is skipped while the scope is already built,
	 * the delivering unit is unchanged and the warehouse scope is "C".
	 */
	private void refreshScope() {
		// A missing delivering unit is represented by Global.UNKNOWN_ID. This lets it be compared
		// with prevDelivUnitId and keeps it out of addCompany.
		BigDecimal unitId = Global.UNKNOWN_ID;
		if (!masterDataSet.isNull("DELIV_UNIT_ID")) {
			unitId = masterDataSet.getBigDecimal("DELIV_UNIT_ID");
		}
		// The owner company, taken from the environment, is the base of every scope. The
		// delivering unit and the warehouses are layered on top of it.
		BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		boolean refresh = false;
		// An empty scope means this is the first build, so the owner company is added once, and
		// only here.
		if (pssInfoPanel.getUnitScope().recordCount() == 0) {
			pssInfoPanel.addCompany(ownerId);
			refresh = true;
		} else if (unitId.compareTo(prevDelivUnitId) != 0
				|| !warehScope.equals("C")) {
			refresh = true;
		}
		if (refresh) {
			// The previous contents are removed first: the owner's warehouses and those of the
			// last delivering unit. Otherwise repeated refreshes would keep adding units.
			pssInfoPanel.removeWarehouses(ownerId);
			pssInfoPanel.removeWarehouses(prevDelivUnitId);
			pssInfoPanel.removeCompany(prevDelivUnitId);
			// Scope "W" always narrows to the chosen receiving warehouse. Scope "D" narrows only
			// when one is set, and otherwise falls back to all warehouses of the owner.
			if (warehScope.equals("W")
					|| (warehScope.equals("D") && !masterDataSet.isNull("RCV_WAREH_ID"))) {
				// Scope "W" here adds exactly one receiving warehouse, the one in RCV_WAREH_ID, in
				// place of all the owner's warehouses.
				pssInfoPanel.addWarehouses(new BigDecimal[] {masterDataSet.getBigDecimal("RCV_WAREH_ID")});
			} else {
				pssInfoPanel.addWarehouses(ownerId);
			}
			if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
				pssInfoPanel.addCompany(unitId);
			}
			// The same narrowing rule applies on the delivering side. With no delivering unit, no
			// delivering warehouses are added.
			if (warehScope.equals("W")
					|| (warehScope.equals("D") && !masterDataSet.isNull("DELIV_WAREH_ID"))) {
				// The delivering side mirrors the receiving side. Under "W" or "D" with
				// DELIV_WAREH_ID set, only that warehouse is added, and otherwise all warehouses
				// of the delivering unit are added.
				pssInfoPanel.addWarehouses(new BigDecimal[] {masterDataSet.getBigDecimal("DELIV_WAREH_ID")});
			} else if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
				pssInfoPanel.addWarehouses(unitId);
			}
			// The info panel's scope is rebuilt first and then handed to the product-input panel,
			// so both panels work over the same set of units.
			pssInfoPanel.refreshUnitScope();
			productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productInputPanel.refreshUnitScope();
			// The receiving warehouse becomes the current unit only when there is a row to read it
			// from: a stored row or a new row being edited.
			if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
					&& !masterDataSet.isNull("RCV_WAREH_ID")) {
				// Both panels get the receiving warehouse as their current unit. The
				// delivering-warehouse validator later moves the input panel to the delivering
				// warehouse.
				pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
				productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
			}
		}
		// The current unit is recorded on every call, including when no refresh happened, so the
		// next comparison uses the latest value.
		prevDelivUnitId = unitId;		
	}


	// Fields
	private JdbTextField mrmNumField,mrnNumField, docDateField;
	/**
	 * Captions for the master fields. Some of them have their foreground recolored in
	 * showRowStatus to mark required fields.
	 */
	private JLabel mrmNumLabel,mrnNumLabel, docDateLabel, mrnTypeLabel,
			relDocNumLabel, relDocTypeLabel,
			rcvWarehNumLabel, delivUnitNumLabel, delivWarehNumLabel,
			epClsCodeLabel, 
			oprLabel, chkrLabel;

	/**
	 * Labels bound to master columns that show the operator and checker of the note.
	 */
	private JdbLabel chkrNameLabel, oprCodeLabel, oprNameLabel;

	private JdbButton rcvWarehFindButton;

	private JPanel operatorPanel, progressPanel;
	private JdbLabel progressLabel;
	private JLabel cancelledLabel, suspendedLabel;

	/**
	 * Menu items under the extended-operations menu. Each is driven by one of the action objects
	 * below.
	 */
	private JMenuItem completeReceiveMenuItem,
			restartReceiveMenuItem, abolishMenuItem, resumeMenuItem,
			suspendMenuItem, uncheckMenuItem, checkMenuItem, redoMenuItem,
			confirmMenuItem;

	/**
	 * Product-input assist panel. It feeds batches to the listener set in the constructor and
	 * shares the unit scope of pssInfoPanel.
	 */
	private ProductInputPanel productInputPanel;
	/**
	 * Stock-info assist panel. It owns the unit scope that refreshScope rebuilds, and it receives
	 * the assist queries from sendAssistEvent.
	 */
	private PssInfoPanel pssInfoPanel;
	private JPanel assistPanel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScrollPane;
	private JPanel remarksPanel;
	/**
	 * Switches the grid between flat and spread view. Its state also decides which of the two
	 * navigation listeners sends assist events.
	 */
	private JCheckBox spreadCheckBox;
	private JCheckBox assistInputCheckBox;
	private JCheckBox assistInfoCheckBox;

	/**
	 * Bound to the VAL_SUM aggregate of the detail rows. It is hidden together with its caption
	 * when cost viewing is not permitted.
	 */
	private JdbLabel detailTotalValSumLabel;
	private JLabel detailTotalValLabel;
	private JdbLabel detailTotalQtySumLabel;
	private JLabel detailTotalQtyLabel;

	private JdbTextField rcvWarehNameField;
	private JLabel rcvWarehNameLabel;
	private JdbTextField rcvWarehNumField;
	private JPanel rcvWarehPanel;

	private JdbButton relDocNumFindButton;
	private JdbTextField relDocNumField;
	private JPanel relDocNumPanel;

	private JdbComboBox mrnTypeComboBox;

	private JdbComboBox relDocTypeComboBox;
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;

	private JdbTextField opTimeField;
	private JLabel opTimeLabel;

	/**
	 * Read-only master totals. The three value fields are unbound in prepared when stock cost may
	 * not be viewed.
	 */
	private JdbTextField totalRcvValField, totalRcvQtyField,
			totalDelivValField, totalDelivQtyField, totalValField,
			totalQtyField;
	private JLabel totalRcvValLabel, totalRcvQtyLabel, totalDelivValLabel,
			totalDelivQtyLabel, totalValLabel, totalQtyLabel;

	private JdbTextField mrnAutoChkDescField;
	private JLabel mrnAutoChkLabel;

	private JdbTextField mrnAutoGenDescField;
	private JLabel mrnAutoGenLabel;


	private JPanel spacerPanel;

	private JdbTextField mgbAutoChkDescField;
	private JLabel mgbAutoChkLabel;

	private JdbTextField mgbGenDescField;
	private JLabel mgbGenLabel;

	private JdbTextField mgbAutoGenDescField;
	private JLabel mgbAutoGenLabel;

	private JdbTextField delivUnitInvdDescField;
	private JLabel delivUnitInvdLabel;

	private JPanel basicInfoPanel, controlInfoPanel, controlSpacerPanel;
	private JPanel delivUnitPanel, delivWarehPanel, epClsPanel;
	private JdbTextField delivUnitNumField, delivUnitNameField,
			delivWarehNumField, delivWarehNameField, epClsCodeField,
			epNameField;
	private JLabel delivUnitNameLabel, delivWarehNameLabel, epNameLabel;
	private JdbButton delivUnitFindButton, delivWarehFindButton,
			epClsFindButton;
	private JPanel detailSummaryFillerPanel, footerFillerPanel;
	private JLabel footerTtlQtyLabel, footerTtlValLabel;
	private JdbLabel footerTtlQtySumLabel, footerTtlValSumLabel;

	/**
	 * Lookup tables filled from code record sets in prepared. They back the pick lists declared in
	 * buildComponents.
	 */
	private StorageDataSet specDataSet, colorDataSet, progressDataSet,
			codeDataSet, mrnTypeDataSet, relDocTypeDataSet;

	/**
	 * This initial instance is replaced by a new TdDataSet in buildComponents, which is also where
	 * its navigation and keys-validate listeners are attached.
	 */
	private TdDataSet detailTdDataSet = new TdDataSet();
	/**
	 * Edition codes and their descriptions. They back the EDITION_DESC pick list of the detail
	 * rows.
	 */
	private StorageDataSet editionDataSet;

	/**
	 * Set from MATERIAL_RETURN_NOTE_SDMR_ENABLED. While false, the complete-receive and
	 * restart-receive actions can never be enabled.
	 */
	private boolean sdmrEnabled = false;

	/**
	 * Record picked in the class dialog. While it is set, the color validator returns early, which
	 * treats the class as being applied.
	 */
	private Record prodClsRecord = null;
	/**
	 * Record picked in the EP class dialog. The EP code validator consumes it and clears it.
	 */
	private Record epClsRecord = null;

	/**
	 * The SELF_MATERIAL_DATA_PRIVILEGE_FIELD setting. It chooses which unit per-note privileges
	 * are checked against, and whether the delivering-unit picker is limited to the user's own
	 * units.
	 */
	private String selfDataPrivilegeField;
	
	/**
	 * When false, the QTY validator rejects any quantity below zero.
	 */
	private boolean negativeQtyAllowed = false;

	/**
	 * Semicolon-separated warehouse types that the delivering and receiving warehouse pickers and
	 * lookups accept.
	 */
	private String delivWarehTypes, rcvWarehTypes;
	
	/**
	 * Per-document settings for the product-input panel, passed on in prepared.
	 */
	private String stockLimit;
	private boolean freezeAtWrong;
	/**
	 * The note's product-class formula. The class-columns extender uses it to add extra class
	 * columns, fill them and clear them.
	 */
	private String formula;
	
	/**
	 * Warehouse scope of the assist panels: "C", "W" or "D", as handled in refreshScope. It starts
	 * empty and is set to "C" when the setting is missing.
	 */
	private String warehScope = "";

	/**
	 * One shared instance per transition. runAction tells them apart by class, and showRowStatus
	 * toggles their enabled state.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();

	private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
	private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

	/**
	 * Class and price of the last stock-cost lookup. updateUnitPrice compares against the class to
	 * skip repeated remote calls.
	 */
	private BigDecimal prevProdClsId = null;
	private PriceValue priceValue = null;
	
	/**
	 * The delivering unit seen by the previous refreshScope call. It starts at Global.UNKNOWN_ID,
	 * the same value refreshScope uses for a note without one.
	 */
	private BigDecimal prevDelivUnitId = Global.UNKNOWN_ID;

	/**
	 * Rules of the current note type. They are reloaded in showRowStatus and whenever MRN_TYPE
	 * changes, and validateMaster reads them.
	 */
	private MrnTypeControl mrnTypeControl = new MrnTypeControl();

	/**
	 * The last receiving warehouse picked in the dialog. The RCV_WAREH_NUM validator reuses it
	 * when the numbers match and then clears it.
	 */
	private Record rcvWarehRecord = null;

	private Record delivUnitRecord = null;

	private Record delivWarehRecord = null;

	/**
	 * Product record shared by the picker, batch input, the product-input listener and the spread
	 * key validator. The PROD_CODE validator consumes it, and while it is non-null the class and
	 * color validators skip their work.
	 */
	private Record prodRecord = null;

	/**
	 * Picked color record. While it is set, the class validator returns early. The COLOR_ID
	 * validator consumes it and clears it.
	 */
	private Record colorRecord = null;

	/**
	 * Edition record set by the edition picker when a choice is made.
	 */
	private Record editionRecord = null;

	/**
	 * Related-document record from the picker. The REL_DOC_NUM validator accepts it only when its
	 * number matches the typed value.
	 */
	private Record relDocRecord = null;

	/**
	 * Number of days the date filter is prefilled with. A value of zero or less, including the
	 * default -1, turns the prefill off.
	 */
	private int defaultDaysInDocFilter = -1;

	/**
	 * Reads the per-document settings for "MRN". An empty warehouse-type setting defaults to "WH",
	 * and "|" separators become ";". The warehouse scope defaults to "C".
	 */
	protected Object prepareData() throws Exception {
		// The remote entity class, and the master and detail keys the frame uses to identify notes
		// and their rows.
		entityClass = MaterialReturnNote.class;
		// A note is identified by the pair UNIT_ID and MRN_NUM.
		keyColumns = new String[] { "UNIT_ID", "MRN_NUM" };
		// Detail rows are keyed by PROD_CODE. The product-input listener likewise treats a
		// repeated code as the same row.
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });

		try {
			// A missing or non-numeric day count is ignored and leaves the default of -1, which
			// turns off the date prefill.
			defaultDaysInDocFilter = new Integer(
					SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}

		// The slots are positional, and prepared reads them back by index: 0 booleans, 1 progress
		// codes, 2 document types, 3 note types, 4 colors, 5 specs, 6 to 8 spread spec values,
		// captions and default, and 9 editions.
		Object[] data = new Object[10];

		data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		data[1] = SysCodeHelper.getRecordSet("MRM_PROG");
		data[2] = SysCodeHelper.getRecordSet("DOC_TYPE");
		// Only the business types that the current user may use for MRN are loaded, and they
		// become the choices of the note-type combo.
		data[3] = BusinessTypeHelper.getByUserDocType(null, "MRN");

		data[4] = ColorHelper.getRecordSet();
		data[5] = SpecHelper.getRecordSet();

		data[6] = SpecHelper.getSpecValues();
		data[7] = SpecHelper.getSpecCaptions();
		data[8] = SpecHelper.getDefaultSpecNumber();
		data[9] = SysCodeHelper.getRecordSet("EDITION");

		sdmrEnabled = BoolStr.getBoolean(SysParameterHelper
				.getValue("MATERIAL_RETURN_NOTE_SDMR_ENABLED"));

		// Per-document settings are read through PatternedCodeTable with the single key "MRN", so
		// one setting can hold values for many document types.
		negativeQtyAllowed = BoolStr.getBoolean(
				new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
						.get(new String[] {"MRN"}, null));

		delivWarehTypes = new PatternedCodeTable(SysParameterHelper
				.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(
				new String[] { "MRN" }, null);

		if (delivWarehTypes == null || delivWarehTypes.length() <= 0) {
			delivWarehTypes = "WH";
		} else {
			// The separator is converted for the pickers. For example, "WH|ST" becomes "WH;ST".
			delivWarehTypes = delivWarehTypes.replaceAll("\\|", ";");
		}

		rcvWarehTypes = new PatternedCodeTable(SysParameterHelper
				.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(
				new String[] { "MRN" }, null);

		if (rcvWarehTypes == null || rcvWarehTypes.length() <= 0) {
			rcvWarehTypes = "WH";
		} else {
			rcvWarehTypes = rcvWarehTypes.replaceAll("\\|", ";");
		}
		
		// The stock limit is handed unchanged to the product-input panel in prepared.
		stockLimit = new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(
				new String[] { "MRN" }, null);
        
		freezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(
				new String[] { "MRN" }, null));
		
		// Registers the number field among the master components, with editability taken from
		// DOC_NUMBER_EDITABLE for MRN. The field itself is created read-only in buildComponents.
		masterComponents.put(mrnNumField,
			BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("DOC_NUMBER_EDITABLE")).get(
				new String[] { "MRN" }, null)));
		
		// The formula decides which extra class columns prepared adds to the spread keys and which
		// ones the product and class validators fill.
		formula = DocProductClassColumnsExtender.getFormula("MRN");
		warehScope = new PatternedCodeTable(SysParameterHelper
				.getValue("PSS_WAREHOUSE_SCOPE")).get(
				new String[] { "MRN" }, null);
		if (warehScope == null || warehScope.length() == 0) {
			warehScope = "C";
		}

		return data;
	}

	/**
	 * Loads the code tables and configures the spread view. The related-document types are limited
	 * to "PUC" and "MFO", and the list is walked backwards so deleting entries does not skip any.
	 */
	protected void prepared(Object data) {
		Object[] _data = (Object[]) data;

		// Works on a clone, so the deletes below do not change the record set that prepareData
		// returned.
		RecordSet relDocType = (RecordSet) ((RecordSet) _data[2]).clone();
		for (int i = relDocType.recordCount() - 1; i >= 0; i--) {
			String code = relDocType.getRecord(i).getField("CODE").toString();
			if (!code.equals("PUC") && !code.equals("MFO")) {
				relDocType.delete(i);
			}
		}

		// The lookup datasets are filled before any row is shown, so the description pick lists
		// can resolve codes.
		DataSetHelper.loadFromRecordSet(codeDataSet, (RecordSet) _data[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) _data[1]);
		DataSetHelper.loadFromRecordSet(relDocTypeDataSet, relDocType);
		DataSetHelper.loadFromRecordSet(mrnTypeDataSet, (RecordSet) _data[3]);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) _data[4]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) _data[5]);
		DataSetHelper.loadFromRecordSet(editionDataSet,
				(RecordSet) _data[9]);

		// The grid header follows the spec layout. Spec columns are grouped by the row's
		// SPEC_GRP_ID.
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable
				.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		StringBuffer extendedKeysBuff = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE");
		// The extender can append more class key columns to the list, depending on the MRN
		// formula.
		DocProductClassColumnsExtender.extend(formula, detailDataSet, extendedKeysBuff, null);
		// The spread keys are class, color, edition and spec number, each followed by the columns
		// that travel with it. The class entry gets the extended list built above, so extra
		// formula columns move with the class.
		detailTdDataSet
				.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*="
								+ extendedKeysBuff.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#*=EDITION_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=REMARKS" });
		// Six quantity and value columns become the spread cells, one set per spec number.
		detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S",
				"DELIV_QTY=#S", "DELIV_VAL=S", "RCV_QTY=#S", "RCV_VAL=S" });
		// Only QTY and VAL are enabled in spread view. Delivered and received figures stay
		// read-only there, just as their flat columns are not editable.
		detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL" });
		detailTdDataSet.setExpandedKeyValues((ArrayList) _data[6]);
		detailTdDataSet.setExpandedKeyCaptions((HashMap) _data[7]);
		// Spec numbers are the expanded key, so each spec value from slot 6 becomes its own
		// column, captioned from slot 7.
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue((Variant) _data[8]);

		// Both state labels start hidden. showRowStatus shows them per note.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);

		boolean ctrl = BoolStr.getBoolean(SysParameterHelper
				.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
		VariantHolder ph = new VariantHolder();
		// Without the DOC_STOCK_COST_VIEW privilege, when DOC_STOCK_COST_VIEW_CONTROL is on, all
		// price and value columns and their totals are hidden.
		if (ctrl && !SysUserPaHelper.validate(null,
				"DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, ph)) {
			detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("VAL").setVisible(0);
			detailDataSet.getColumn("DELIV_VAL").setVisible(0);
			detailDataSet.getColumn("RCV_VAL").setVisible(0);
			detailTotalValLabel.setVisible(false);
			detailTotalValSumLabel.setVisible(false);
			masterDataSet.getColumn("TTL_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
			footerTtlValLabel.setVisible(false);
			footerTtlValSumLabel.setVisible(false);
			// Unbinding the three total value fields leaves them empty, so the values cannot be
			// read from the master form either.
			totalValField.setColumnName(null);
			totalDelivValField.setColumnName(null);
			totalRcvValField.setColumnName(null);
		}

		// Read before the pickers and privilege checks use it. Those places call equals on it
		// directly.
		selfDataPrivilegeField = SysParameterHelper.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD"); 
		
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
			// doClick fires the spread action listener, so the initial switch runs the same
			// post-and-swap code as a user click.
			spreadCheckBox.doClick();
		}
		
		if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			// doClick here fires the checkbox's item listener, which makes the input panel visible
			// and builds the unit scope.
			assistInputCheckBox.doClick();
		}
		
		// The filter receives a privilege name only in the two modes that check the delivering
		// unit. In every other mode it gets null.
		dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",
				selfDataPrivilegeField.equals("VENDER")
				|| selfDataPrivilegeField.equals("WAREHOUSE AND VENDER")
						? "MATERIAL_RETURN_NOTE_VIEW"
						: null);
		dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", rcvWarehTypes);
		
        // The panel gets the two product-input settings read in prepareData.
        productInputPanel.setStockLimit(stockLimit);
        productInputPanel.setFreezeAtWrong(freezeAtWrong);
	}

	/**
	 * Frame-wide privileges are checked against Global.UNKNOWN_ID. Per-note workflow privileges
	 * are checked later in checkPrivilege, against the note's own units.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder ph = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "MATERIAL_RETURN_NOTE_VIEW", Global.UNKNOWN_ID, ph);
		canInsert = SysUserPaHelper.validate(null, "MATERIAL_RETURN_NOTE_ADD", Global.UNKNOWN_ID, ph);
		canModify = SysUserPaHelper.validate(null, "MATERIAL_RETURN_NOTE_MODIFY", Global.UNKNOWN_ID, ph);
		canDelete = SysUserPaHelper.validate(null, "MATERIAL_RETURN_NOTE_DELETE", Global.UNKNOWN_ID, ph);
	}
	
	/**
	 * Checks a per-note privilege against the unit chosen by the
	 * SELF_MATERIAL_DATA_PRIVILEGE_FIELD setting. "WAREHOUSE" checks the receiving warehouse.
	 * "VENDER" checks the delivering unit. "WAREHOUSE AND VENDER" requires both. Any other value
	 * accepts either one. A null unit is checked as Global.UNKNOWN_ID.
	 */
	private boolean checkPrivilege(String privilege, VariantHolder<String> ph) {
		// selfDataPrivilegeField is read in prepared(). A null setting would fail here on equals.
		if (selfDataPrivilegeField.equals("WAREHOUSE")) {
			// ph is passed to every validate call and holds whatever the last call wrote.
			return SysUserPaHelper.validate(null, privilege,
					masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("RCV_WAREH_ID"), ph);
		} else if (selfDataPrivilegeField.equals("VENDER")) {
			return SysUserPaHelper.validate(null, privilege,
					masterDataSet.isNull("DELIV_UNIT_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("DELIV_UNIT_ID"), ph);
		} else if (selfDataPrivilegeField.equals("WAREHOUSE AND VENDER")) {
			return SysUserPaHelper.validate(null, privilege,
					masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("RCV_WAREH_ID"), ph)
					&& SysUserPaHelper.validate(null, privilege,
							masterDataSet.isNull("DELIV_UNIT_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("DELIV_UNIT_ID"), ph);
		} else {
			// Reached for "WAREHOUSE OR VENDER" and any other value. Because || short-circuits,
			// the delivering unit is checked only when the receiving warehouse fails.
			return SysUserPaHelper.validate(null, privilege,
					masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("RCV_WAREH_ID"), ph)
					|| SysUserPaHelper.validate(null, privilege,
							masterDataSet.isNull("DELIV_UNIT_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("DELIV_UNIT_ID"), ph);
		}
	}

	protected void showStatus() {

		super.showStatus();

		// With no stored row and no new row, there is no note to act on, so every workflow action
		// is turned off after the base status update.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);

			completeReceiveAction.setEnabled(false);
			restartReceiveAction.setEnabled(false);
		}
	}

	protected void showDetailStatus() {
		super.showDetailStatus();

	}

	/**
	 * Only notes at "PG" that are neither suspended nor cancelled can be edited.
	 */
	protected boolean canModifyRow() {
		// The same three columns decide deletion in canDeleteRow, but deletion also allows "CN".
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		if (progress.equals("PG") && !suspended && !cancelled) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Notes can be deleted at "PG" or "CN" if they are neither suspended nor cancelled.
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		if ((progress.equals("PG") || progress.equals("CN")) && !suspended
				&& !cancelled) {
			return true;
		} else {
			return false;
		}
	}

	protected void showRowStatus() {

		// The type rules are reloaded for the row being shown. Moving between notes of different
		// types therefore updates the required-field colors.
		mrnTypeControl.load(masterDataSet.getString("MRN_TYPE"),
				mrnTypeDataSet);

		// activeCaption marks a field as required. null returns the label to its default color.
		relDocTypeLabel.setForeground(mrnTypeControl.relDocRequired ? SystemColor.activeCaption
				: null);

		// The related-document type can be edited only when the note type does not fix one.
		relDocTypeComboBox.setEnabled(masterDataSet.isEnableUpdate()
				&& (mrnTypeControl.relDocType == null || mrnTypeControl.relDocType
						.length() == 0));

		relDocNumLabel
				.setForeground(mrnTypeControl.relDocRequired ? SystemColor.activeCaption
						: null);

		rcvWarehNumLabel
				.setForeground(mrnTypeControl.rcvWarehRequired ? SystemColor.activeCaption
						: null);
		delivUnitNumLabel
				.setForeground(mrnTypeControl.delivUnitRequired ? SystemColor.activeCaption
						: null);
		delivWarehNumLabel
				.setForeground(mrnTypeControl.delivWarehRequired ? SystemColor.activeCaption
						: null);

		// Once MGB_GEN is set, the delivering unit is locked.
		if (BoolStr.getBoolean(masterDataSet.getString("MGB_GEN"))) {
			// Only locking happens here. This method does not re-enable the field or button when
			// MGB_GEN is false.
			delivUnitNumField.setEditable(false);
			delivUnitFindButton.setEnabled(false);
		}

		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		boolean delivUnitInvd = BoolStr.getBoolean(masterDataSet
				.getString("DELIV_UNIT_INVD"));

		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		// Every flag starts false, so any path that skips the checks leaves all actions disabled.
		boolean canConfirm = false;
		boolean canRedo = false;
		boolean canCheck = false;
		boolean canUncheck = false;
		boolean canSuspend = false;
		boolean canResume = false;
		boolean canAbolish = false;
		boolean canCompleteReceive = false;
		boolean canRestartReceive = false;

		// One privilege holder is reused by every check in this refresh.
		final VariantHolder ph = new VariantHolder();

		// Action availability is worked out only while the master row has no unsaved edits. With
		// pending edits every flag stays false, so every action is disabled.
		if (!isModified()) {
			// With several list rows selected, an action is enabled only if it is allowed for
			// every selected note. Each flag starts true and is ANDed row by row. For example,
			// selecting one note at "PG" and one at "CN" disables both confirm and redo.
			if (listTable.getSelectedRowCount() > 1) {
				// Visiting the rows moves the master cursor. Events are switched off and
				// masterLoading is raised so the visit does not start navigation handling or a
				// recursive status refresh.
				boolean oldLoading = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				// The view position is saved so the finally block can return the master cursor to
				// the note the user was on.
				int listRow = masterDataSet.getRow();
				try {
					int[] rows = listTable.getSelectedRows();
					canConfirm = true;
					canRedo = true;
					canCheck = true;
					canUncheck = true;
					canSuspend = true;
					canResume = true;
					canAbolish = true;
					// The receive actions start from the MATERIAL_RETURN_NOTE_SDMR_ENABLED
					// setting, so they stay off whenever that setting is false.
					canCompleteReceive = sdmrEnabled;
					canRestartReceive = sdmrEnabled;
					// Each selected note narrows the flags. For example, with three notes where
					// one is suspended, canSuspend ends false even though the other two allow it.
					for (int row: rows) {
						masterDataSet.goToRow(row);
						String progress2 = masterDataSet.getString("PROGRESS");
						boolean suspended2 = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						boolean cancelled2 = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));
						boolean delivUnitInvd2 = BoolStr.getBoolean(masterDataSet
								.getString("DELIV_UNIT_INVD"));
						// Privilege checks come last in each expression. Because &&
						// short-circuits, no remote privilege check is made once the state test
						// has already failed.
						canConfirm = canConfirm && progress2.equals("PG") && !suspended2
								&& !cancelled2 && checkPrivilege("MATERIAL_RETURN_NOTE_CONFIRM", ph);
						canRedo = canRedo && progress2.equals("CN") && !suspended2
								&& !cancelled2 && checkPrivilege("MATERIAL_RETURN_NOTE_REDO", ph);
						canCheck = canCheck
								&& (progress2.equals("CN") || progress2
										.equals("DK")) && !suspended2
								&& !cancelled2 && checkPrivilege("MATERIAL_RETURN_NOTE_CHECK", ph);
						canUncheck = canUncheck
								&& (progress2.equals("CK") || progress2
										.equals("RK")) && !suspended2
								&& !cancelled2 && checkPrivilege("MATERIAL_RETURN_NOTE_UNCHECK", ph);
						canSuspend = canSuspend && !suspended2 && !cancelled2
								&& !progress2.equals("RD") 
								&& checkPrivilege("MATERIAL_RETURN_NOTE_SUSPEND", ph);
						canResume = canResume && suspended2 && !cancelled2 && checkPrivilege("MATERIAL_RETURN_NOTE_RESUME", ph);
						canAbolish = canAbolish
								&& !suspended2
								&& !cancelled2
								&& (progress2.equals("PG")
										|| progress2.equals("CN")
										|| progress2.equals("CK")
										|| progress2.equals("DK") || progress2
										.equals("RK")) && checkPrivilege("MATERIAL_RETURN_NOTE_ABOLISH", ph);
						// Complete-receive is allowed at progress "DD", or at "CK" when
						// DELIV_UNIT_INVD is false. && binds tighter than ||, so the second
						// alternative reads as (!delivUnitInvd2 && progress2 == "CK").
						canCompleteReceive = canCompleteReceive
								&& !suspended2 && !cancelled2
								&& (progress2.equals("DD") || !delivUnitInvd2
										&& progress2.equals("CK"));
						canRestartReceive = canRestartReceive && !suspended2
								&& !cancelled2 && progress2.equals("RD");
					}
				} finally {
					masterDataSet.goToRow(listRow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = oldLoading;
				}
			} else {
				// The single-note path evaluates the same rules as the loop above, for the current
				// row only.
				canConfirm = progress.equals("PG") && !suspended && !cancelled && checkPrivilege("MATERIAL_RETURN_NOTE_CONFIRM", ph);
				canRedo = progress.equals("CN") && !suspended && !cancelled && checkPrivilege("MATERIAL_RETURN_NOTE_REDO", ph);
				canCheck = (progress.equals("CN") || progress.equals("DK"))
						&& !suspended && !cancelled && checkPrivilege("MATERIAL_RETURN_NOTE_CHECK", ph);
				canUncheck = (progress.equals("CK") || progress.equals("RK"))
						&& !suspended && !cancelled && checkPrivilege("MATERIAL_RETURN_NOTE_UNCHECK", ph);
				canSuspend = !suspended && !cancelled
						&& !progress.equals("RD") && checkPrivilege("MATERIAL_RETURN_NOTE_SUSPEND", ph);
				canResume = suspended && !cancelled && checkPrivilege("MATERIAL_RETURN_NOTE_RESUME", ph);
				canAbolish = !suspended
						&& !cancelled
						&& (progress.equals("PG") || progress.equals("CN")
								|| progress.equals("CK") || progress.equals("DK") || progress
								.equals("RK")) && checkPrivilege("MATERIAL_RETURN_NOTE_ABOLISH", ph);
				// Same rule for a single note: "DD", or "CK" without DELIV_UNIT_INVD, and only
				// when the setting is enabled.
				canCompleteReceive = sdmrEnabled && !suspended && !cancelled
						&& (progress.equals("DD") || !delivUnitInvd
								&& progress.equals("CK"));
				canRestartReceive = sdmrEnabled && !suspended && !cancelled
						&& progress.equals("RD");
			}
		}

		// Each action is toggled first so that a property change is always fired.
		confirmAction.setEnabled(!canConfirm);
		confirmAction.setEnabled(canConfirm);
		redoAction.setEnabled(!canRedo);
		redoAction.setEnabled(canRedo);
		checkAction.setEnabled(!canCheck);
		checkAction.setEnabled(canCheck);
		uncheckAction.setEnabled(!canUncheck);
		uncheckAction.setEnabled(canUncheck);
		suspendAction.setEnabled(!canSuspend);
		suspendAction.setEnabled(canSuspend);
		resumeAction.setEnabled(!canResume);
		resumeAction.setEnabled(canResume);
		abolishAction.setEnabled(!canAbolish);
		abolishAction.setEnabled(canAbolish);

		completeReceiveAction.setEnabled(!canCompleteReceive);
		completeReceiveAction.setEnabled(canCompleteReceive);
		restartReceiveAction.setEnabled(!canRestartReceive);
		restartReceiveAction.setEnabled(canRestartReceive);
	}

	/**
	 * Called with the filter dataset. Only the DOC_DATE range columns are touched, and only those
	 * that exist.
	 */
	protected void initializeFilter(DataSet filter) {

		// Prefills the date range to cover the last N days including today. For example, with N of
		// 7 and today the 10th, the range is the 4th to the 10th.
		if (defaultDaysInDocFilter > 0) {
			Calendar cal = Calendar.getInstance();
			// Builds the column names "DOC_DATE#TO_DATE" and "DOC_DATE#FROM_DATE". hasColumn
			// returns null when a column is absent, which skips that end of the range.
			String toDateKey = new StringBuilder("DOC_DATE#").append("TO_DATE").toString();
			if (filter.hasColumn(toDateKey) != null) {
				filter.setDate(toDateKey, new Date(cal.getTimeInMillis()));
			}
			String fromDateKey = new StringBuilder("DOC_DATE#").append("FROM_DATE").toString();
			if (filter.hasColumn(fromDateKey) != null) {
				// The end date is set first, and the same Calendar is then moved back, so both
				// ends come from one reading of the clock.
				cal.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));
				filter.setDate(fromDateKey, new Date(cal.getTimeInMillis()));
			}
		}

	}

	/**
	 * Adds every product picked in the dialog as a new detail row with quantity 1. An untouched
	 * blank new row is cancelled first, so no empty row is left behind.
	 */
	protected void detailBatch() {

		// A multi-select product dialog. A null result means cancel and adds nothing.
		RecordSet data = ProductSelectDialog.select(this, null, true, false);
		if (data != null) {

			if (detailDataSet.isEditingNewRow()
					&& detailDataSet.isNull("PROD_ID")) {
				detailDataSet.cancel();
			} else {
				// A row with a product, or a stored row being edited, is posted so its edits are
				// kept before the new rows go in.
				detailDataSet.post();
			}

			for (int i = 0; i < data.recordCount(); i++) {
				// The PROD_CODE validator reuses this record because its code matches, which
				// avoids a lookup per row.
				prodRecord = data.getRecord(i);
				// Each product gets its own inserted row after the current one. The PROD_CODE
				// validator fills class, color, spec, edition and, in flat mode, the price.
				detailDataSet.insertRow(false);
				detailDataSet.setString("PROD_CODE", prodRecord
						.getField("PROD_CODE").getString());
				// Only in spread mode is the unit price set here from the dataset. In flat mode
				// the PROD_CODE validator already sets it.
				if (detailTable.getDataSet() == detailTdDataSet) {
					try
	        		{
	                    updateUnitPrice(detailDataSet);
	        		}
	        		catch (Exception e)
	        		{
	        			throw new DataSetException(e.getMessage());
	        		}
				}
				// The quantity is set after the code, so QTY_DIGIT is already filled when the QTY
				// validator rounds it. For example, 1 with 2 digits is stored as 1.00.
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				// Rows are posted one by one, so a failing product stops the loop and leaves the
				// rows before it.
				detailDataSet.post();
			}
		}
	}

	protected void prepareReport() {
		VariantHolder eh = new VariantHolder();
		// The print is registered with the document's unit and number before the report is built.
		// On failure the service message is thrown and the report is not produced.
		if (!DocPrintHelper.register("MRN", masterDataSet
				.getBigDecimal("UNIT_ID"), masterDataSet.getString("MRN_NUM"),
				eh)) {
			throw new RuntimeException((String)eh.value);
		}
	}

	/**
	 * The report property detailIndex is 1-based, so 1 selects the first detail dataset.
	 */
	protected Object buildReportDataSource(String dataSourceName) {
		// The property value is parsed as an int, so a missing or non-numeric detailIndex throws a
		// NumberFormatException.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("MRN",
				dataSourceName, "detailIndex")) - 1);
	}

	protected void validateMaster(ReadWriteRow row, ReadRow parentRow)
			throws Exception {

		// Checks the required fields in order. The note type is always required, and the others
		// depend on the note type.
		if (row.getString("MRN_TYPE").length() == 0) {
			// The type is checked first because every later rule depends on mrnTypeControl, which
			// holds the rules of this type.
			throw new ColumnRequiredException(row.getColumn("MRN_TYPE"),
					mrnTypeComboBox);
		}

		// One flag, relDocRequired, makes both the related-document type and its number required.
		if (mrnTypeControl.relDocRequired
				&& row.getString("REL_DOC_TYPE").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("REL_DOC_TYPE"),
					relDocTypeComboBox);
		}

		if (mrnTypeControl.relDocRequired
				&& row.getString("REL_DOC_NUM").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("REL_DOC_NUM"),
					relDocNumField);
		}

		// The receiving warehouse lives on the master panel, so no tab switch is needed before the
		// error is raised.
		if (mrnTypeControl.rcvWarehRequired
				&& row.getString("RCV_WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("RCV_WAREH_NUM"),
					rcvWarehNumField);
		}

		if (mrnTypeControl.delivUnitRequired
				&& row.getString("DELIV_UNIT_NUM").length() == 0) {
			// The basic-info tab is shown first so the field in error is visible.
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}
			throw new ColumnRequiredException(row.getColumn("DELIV_UNIT_NUM"),
					delivUnitNumField);
		}

		// The delivering warehouse is on the basic-info tab as well, so that tab is brought
		// forward the same way.
		if (mrnTypeControl.delivWarehRequired
				&& row.getString("DELIV_WAREH_NUM").length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}
			throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
					delivWarehNumField);
		}

	}

	protected void validateDetail(DataSet dataSet, ReadWriteRow row,
			ReadRow parentRow) throws Exception {

		// Only the flat detail dataset is validated here. Rows edited in spread view are checked
		// through that same underlying dataset.
		if (dataSet == detailDataSet) {
			if (row.getString("PROD_CODE").length() == 0) {
				// The detail tab is brought forward before the error, so the grid named in the
				// exception can be seen.
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
						detailTable);
			}

			// A price of zero is accepted. Only a null UNIT_PRICE is rejected.
			if (row.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
						detailTable);
			}
			
			if (row.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("QTY"),
						detailTable);
			}

			// The price check runs last, after the required product, price and quantity checks
			// have passed.
			DocChecker.validatePrice(row, null);

		}

	}

	/**
	 * Recomputes VAL as UNIT_PRICE times QTY, or clears it when QTY or UNIT_PRICE is null. For example, a price
	 * of 2.5 and a quantity of 4 give a VAL of 10.
	 */
	private void updateRowValue(com.borland.dx.dataset.Column column) {
		// The dataset is taken from the column, so the same code serves both the UNIT_PRICE
		// listener and the QTY listener on the row being edited.
		DataSet dataSet = column.getDataSet();
		if (dataSet.isNull("QTY") || dataSet.isNull("UNIT_PRICE")) {
			dataSet.setAssignedNull("VAL");
		} else {
			// Multiplies the double values of price and quantity, and the product is wrapped in a
			// new BigDecimal for VAL.
			dataSet.setBigDecimal("VAL", new BigDecimal(dataSet
					.getBigDecimal("UNIT_PRICE").doubleValue()
					* dataSet.getBigDecimal("QTY").doubleValue()));
		}
	}

	
	// Actions
	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			// The caption from the data model becomes the action's NAME, which the menu item shows
			// as its text.
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Passes the shared action instance, so runAction can pick the remote method from its
			// class.
			runAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {

		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {

		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {

		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(uncheckAction);
		}
	}

	private class SuspendAction extends AbstractAction {

		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {

		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {

		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Abolish asks for confirmation first. Any answer other than Yes, including closing
			// the dialog, returns before the worker starts.
			if (JOptionPane
					.showConfirmDialog(
							MaterialReturnNoteFrame.this,
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_ABOLISH_OBJECT_PROMPT"),
											DataModel.getDefault().getCaption(
													"MRN")),
							MaterialReturnNoteFrame.this.getTitle(),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			runAction(abolishAction);
		}
	}

	private class CompleteReceiveAction extends AbstractAction {

		CompleteReceiveAction() {
			// The caption comes from formatting the FINISH_ACTION pattern with the RECEIVE
			// caption, and the restart action uses RESTART_ACTION the same way.
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"FINISH_ACTION"), DataModel.getDefault().getCaption(
					"RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(completeReceiveAction);
		}
	}

	private class RestartReceiveAction extends AbstractAction {

		RestartReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"RESTART_ACTION"), DataModel.getDefault().getCaption(
					"RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(restartReceiveAction);
		}
	}

	/**
	 * Runs one workflow transition through the remote MaterialReturnNote service on the background
	 * worker. With several list rows selected it acts on each selected note in turn. With one row
	 * it acts on the current note. The selection and the current internal row are captured here,
	 * before the worker starts, so that later selection changes do not alter which notes are
	 * processed.
	 */
	private void runAction(final Action action) {

		// Positions in the list view. The worker turns them into internal rows while it visits
		// each note.
		final int[] listRows = listTable.getSelectedRows();
		// The internal row of the current note. Both the worker and the hook return the cursor to
		// it when they finish.
		final long listRow = masterDataSet.getInternalRow();
		// A row array is allocated only for a multi-row selection. Later code uses a null value
		// here to choose the single-note path, both in work() and in the hook.
		final long[] rows = listRows.length > 1 ? new long[listRows.length] : null;

		worker.setWorker(new WireWorker.Worker() {

			public Object work() throws Throwable {

				// The remote method name is derived from the action's class, so each new action
				// class needs a branch here and a matching method on MaterialReturnNote. Any other
				// action leaves the name empty, and getMethod then fails.
				String actName = "";
				if (action instanceof ConfirmAction) {
					actName = "confirm";
				} else if (action instanceof RedoAction) {
					actName = "redo";
				} else if (action instanceof CheckAction) {
					actName = "check";
				} else if (action instanceof UncheckAction) {
					actName = "uncheck";
				} else if (action instanceof SuspendAction) {
					actName = "suspend";
				} else if (action instanceof ResumeAction) {
					actName = "resume";
				} else if (action instanceof AbolishAction) {
					actName = "abolish";
				} else if (action instanceof CompleteReceiveAction) {
					actName = "completeReceive";
				} else if (action instanceof RestartReceiveAction) {
					actName = "restartReceive";
				}

				// Every transition method must take exactly (Object key, VariantHolder,
				// VariantHolder). For example, CheckAction resolves to
				// MaterialReturnNote.check(Object, VariantHolder, VariantHolder).
				Method method = MaterialReturnNote.class
						.getMethod(
								actName,
								new Class[] { Object.class,
										VariantHolder.class,
										VariantHolder.class });

				// A fresh stub is made on the consumer's session for each run of the worker.
				MaterialReturnNote entity = new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(MaterialReturnNote.class);

				// eh receives the service's error message and ph the loaded record sets. One pair
				// is shared by all calls in this run.
				VariantHolder eh = new VariantHolder();
				VariantHolder ph = new VariantHolder();

	            // In the multi-row path, dataset events are switched off and masterLoading is
	            // raised while the cursor moves across the selected rows. Without this, each
	            // goToRow would fire the navigation and status logic for every row visited.
	            if (rows != null)
	            {
	                boolean oldLoading = masterLoading;
	                masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
    	            // The result slots line up with rows and listRows by index. The hook relies on
    	            // this order.
    	            Object[] ret = new Object[rows.length];
	                try
					{
						// A failed note does not stop the loop and does not throw. A successful
						// note's slot holds its returned data, while a failed note's slot holds
						// the service's message. The hook then handles each note from its slot.
						for (int i = 0; i < rows.length; i++)
						{
	                        // listRows holds view positions. They are turned into internal rows
	                        // here and again in the hook, so each note can be found again even if
	                        // positions shift after reloading.
	                        masterDataSet.goToRow(listRows[i]);
	                        rows[i] = masterDataSet.getInternalRow();
							// The first of the three result slots is pre-filled with an empty set
							// before the call. The service is expected to fill the slots, and the
							// same holder is reused for every row.
							TransientRecordSet[] sets = new TransientRecordSet[3];
							sets[0] = new TransientRecordSet();
							ph.value = sets;
							// buildKey reads the master cursor, which goToRow has just moved. Each
							// call therefore targets the note being visited.
							boolean success = (Boolean)method.invoke(entity,
									new Object[] { buildKey(), ph, eh });
							// For example, with three notes where the second fails, ret holds
							// sets, a message string, and sets.
							ret[i] = success ? ph.value : eh.value;
						}
						return ret;
	                }
					finally {
						// The cursor is restored to the row that was current before the action,
						// and events are switched back on even when an invoke throws.
						masterDataSet.goToInternalRow(listRow);
		                masterLoading = oldLoading;
	                    masterDataSet.enableDataSetEvents(true);
	                }
	            }

				// Single-note path: a false return is turned into a RemoteException carrying the
				// service's message. The worker then reports the failure instead of loading
				// partial data.
				TransientRecordSet[] sets = new TransientRecordSet[3];
				sets[0] = new TransientRecordSet();
				ph.value = sets;
				boolean success = (Boolean)method.invoke(entity,
						new Object[] { buildKey(), ph, eh });
				if (!success)
				{
					// The exception carries the service's message, so the worker can report why
					// the single note was refused.
					throw new RemoteException((String)eh.value);
				}
				// The filled sets array is returned, and the hook loads it into the current note.
				return ph.value;
			}

		});
		// The hook runs once with the worker's result and then removes itself. This stops a later
		// worker run from reusing a stale hook.
		worker.setHook(new WireWorker.Hook() {

			// Runs with the worker's result, either one RecordSet array or, for several notes, an
			// array of per-note slots.
			public void hook(Object result) {
				worker.setHook(null);
                if (rows != null)
                {
                    // The hook moves the cursor across notes the same way work() did, so it raises
                    // masterLoading and turns off events for the same reason.
                    boolean oldLoading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
					try
					{
						for (int i = 0; i < rows.length; i++)
						{
	                        // Each note is revisited by the internal row recorded during work().
	                        // The result array has the same length and order as rows.
	                        masterDataSet.goToInternalRow(rows[i]);
							// A String slot is a failure message. Any other slot is the RecordSet
							// array returned for that note.
							Object slot = ((Object[])result)[i];
							// A failed note is not reloaded and its service message is shown.
							if (slot instanceof String) {
								JOptionPane.showMessageDialog(MaterialReturnNoteFrame.this,
										(String)slot, MaterialReturnNoteFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
							} else {
								// loadEntity writes the returned sets into the note the cursor was
								// moved to, replacing its stale data.
								loadEntity((RecordSet[])slot);
							}
						}
	                }
	                finally {
						masterDataSet.goToInternalRow(listRow);
                        masterLoading = oldLoading;
                        masterDataSet.enableDataSetEvents(true);
					}
                }
                else
                {
        			// Single-note path: the result is loaded into the current row.
        			loadEntity((RecordSet[])result);
                }
				// showStatus recomputes which actions are enabled now that the notes' progress
				// values have changed.
				showStatus();
			}
		});
		// Starts the background run. The hook set above runs after work() returns.
		worker.start();
	}

	protected void afterNavigate() {
		super.afterNavigate();
		// Hidden panels are not refreshed on navigation. Their item listeners call refreshScope
		// when they are shown.
		if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
			refreshScope();
		}
	}
	
	private class MasterDataSetEditListener extends EditAdapter {

		/**
		 * New notes belong to the logged-in owner unit, which is also used as the related-document
		 * unit.
		 */
		public void inserted(final DataSet master) {
			
			// Code and name are copied from the environment together with the id, so the new row
			// shows its unit without a lookup.
			master.setBigDecimal("UNIT_ID",
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			master.setString("UNIT_CODE",
					(String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			master.setString("UNIT_NAME",
					(String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
			// The related-document unit is the same owner id. The related-document picker and
			// validator filter documents by this value.
			master.setBigDecimal("REL_DOC_UNIT_ID",
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));


			// With only one note type available, it is chosen automatically. This is deferred so
			// the insert has finished before MRN_TYPE is set.
			if (mrnTypeDataSet.rowCount() == 1) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// With a single type row, the cursor of the type dataset is on that row,
						// so getString reads the only type.
						master.setString("MRN_TYPE", mrnTypeDataSet
								.getString("MRN_TYPE"));
					}
				});
			} 

		}
	}

	private class MasterDataSetMrnTypeColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Reloads the type rules when MRN_TYPE changes and copies the type's flags into the row.
		 * When the type fixes a related-document type, that type is applied here.
		 */
		public void changed(DataSet dataSet,
				com.borland.dx.dataset.Column column,
				Variant newValue) {
			// Loads the type rules before anything else, so that showRowStatus below, and
			// validateMaster later, see the new type.
			mrnTypeControl.load(newValue.getString(), mrnTypeDataSet);

			// A type that requires a related document and names its type forces REL_DOC_TYPE.
			// showRowStatus then disables the combo.
			if (mrnTypeControl.relDocRequired
					&& mrnTypeControl.relDocType != null
					&& mrnTypeControl.relDocType.length() > 0) {
				dataSet.setString("REL_DOC_TYPE", mrnTypeControl.relDocType);
			}

			// The flags are copied from the loaded type every time, so a type change overwrites
			// any earlier flag values in the row.
			dataSet.setString("MRM_TYPE", mrnTypeControl.mrmType);
			dataSet.setString("MRN_AUTO_GEN", BoolStr.getString(mrnTypeControl.mrnAutoGen));
			dataSet.setString("MRN_AUTO_CHK", BoolStr.getString(mrnTypeControl.mrnAutoChk));
			dataSet.setString("MGB_AUTO_GEN", BoolStr.getString(mrnTypeControl.mgbAutoGen));
			dataSet.setString("MGB_AUTO_CHK", BoolStr.getString(mrnTypeControl.mgbAutoChk));

			// Refreshes the required-field colors and the enabled combos for the new type at once.
			showRowStatus();
		}

	}


	private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			// Offers warehouses of the note's UNIT_ID whose types are in rcvWarehTypes. The mode
			// names "WAREH_OF_RCV_MODE" and "MTRT" are passed as they stand.
			RecordSet data = SysOwnerUnitSelectDialog
						.select(
							MaterialReturnNoteFrame.this,
							dataSet.getBigDecimal("UNIT_ID"),
							rcvWarehTypes,
							"WAREH_OF_RCV_MODE",
							"MTRT",
							null,
							false,
							true,
							null);
			
			// Only the first picked record is used. Returning its number sets the column, and that
			// runs the validator, which reuses the record.
			if (data != null) {
				rcvWarehRecord = data.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
				return value;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetRcvWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) {
			// Rebuilds the scope only when an assist panel is visible, because the warehouse
			// narrowing in refreshScope depends on RCV_WAREH_ID.
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				refreshScope();
			}
		}
		
		/**
		 * An empty number clears the warehouse and stores null. Otherwise the picked record is
		 * reused when its number matches, or the warehouse is looked up among the receivable
		 * types.
		 */
		public void validate(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) {
			if (newValue.getString().length() == 0) {
				// The empty value is replaced by null, so an emptied number is stored as null and
				// not as an empty string.
				newValue.setNull(1);
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			} else {
				if (rcvWarehRecord == null
						|| !rcvWarehRecord.getField("UNIT_NUM")
								.getString().equals(newValue.getString())) {
					final VariantHolder ph = new VariantHolder();
					ph.value = new TransientRecordSet();
					VariantHolder eh = new VariantHolder();
					try {
						// Looks the typed number up among the receivable types of the note's unit.
						// A false return carries the error text in eh.
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
								newValue.toString(), rcvWarehTypes, true,
								MaterialReturnNoteFrame.this, ph, eh)) {
							throw new Exception((String) eh.value);
						}
						rcvWarehRecord = ((RecordSet) ph.value).getRecord(0);
						// The value is replaced by the number returned by the lookup, so the
						// stored number matches the record.
						newValue.setString(rcvWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						// Code 1004 links the error to the column and to rcvWarehNumField, so the
						// message is reported for that field.
						throw new DataAwareException(1004,
								e.getMessage(), column, rcvWarehNumField);
					}
				}
				dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord
						.getField("UNIT_ID").getNumber());
				dataSet.setString("RCV_WAREH_NAME", rcvWarehRecord.getField(
						"UNIT_NAME").getString());
				// The cached record is cleared after use so a later typed value triggers a fresh
				// lookup.
				rcvWarehRecord = null;
			}
		}

	}

	private class MasterDataSetDelivUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			// Both modes that check the delivering unit limit the picker to units the user holds
			// the add or modify privilege for.
			boolean onlySelf = false;
			if (selfDataPrivilegeField.equals("VENDER") || selfDataPrivilegeField.equals("WAREHOUSE AND VENDER")) {
				onlySelf = true;
			}
			RecordSet data = SysOwnerUnitSelectDialog
					.select(
							MaterialReturnNoteFrame.this,
							dataSet.getBigDecimal("UNIT_ID"),
							"VD",
							null,
							false,
							true,
							onlySelf ? (dataSet.isEditingNewRow() ? "MATERIAL_RETURN_NOTE_ADD" : "MATERIAL_RETURN_NOTE_MODIFY") : null);
			if (data != null) {
				delivUnitRecord = data.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(delivUnitRecord.getField("UNIT_NUM").getString());
				return value;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetDelivUnitNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				refreshScope();
			}
		}
		
		/**
		 * Changing the delivering unit always clears the delivering warehouse, because a warehouse
		 * belongs to its unit.
		 */
		public void validate(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) {
			// Clearing the unit also clears every delivering-warehouse column, since a warehouse
			// cannot stay without its unit.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("DELIV_UNIT_ID");
				dataSet.setAssignedNull("DELIV_UNIT_NAME");
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NUM");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				if (delivUnitRecord == null
						|| !delivUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					final VariantHolder ph = new VariantHolder();
					ph.value = new TransientRecordSet();
					VariantHolder eh = new VariantHolder();
					try {
						// The typed number must be a unit of type "VD" under the note's unit.
						// Otherwise the value is rejected with the service message.
						if (!SysUnitHelper.get(dataSet
								.getBigDecimal("UNIT_ID"), newValue.toString(),
								"VD", true, MaterialReturnNoteFrame.this,
								ph, eh)) {
							throw new Exception((String) eh.value);
						}
						delivUnitRecord = ((RecordSet) ph.value).getRecord(0);
						newValue.setString(delivUnitRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, delivUnitNumField);
					}
				}
				dataSet.setBigDecimal("DELIV_UNIT_ID", delivUnitRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("DELIV_UNIT_NAME", delivUnitRecord.getField(
						"UNIT_NAME").getString());
				// The warehouse is cleared even when the same unit is chosen again. For example,
				// re-entering unit 12 still empties the delivering warehouse.
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NUM");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
				delivUnitRecord = null;
			}
			// The row status is refreshed because the delivering unit affects which fields are
			// shown as required.
			showRowStatus();
		}
	}

	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			// The list is keyed by DELIV_UNIT_ID, so only warehouses of the chosen delivering unit
			// are offered, limited to delivWarehTypes.
			RecordSet data = SysOwnerUnitSelectDialog
			.select(
					MaterialReturnNoteFrame.this,
					dataSet.getBigDecimal("DELIV_UNIT_ID"),
					delivWarehTypes,
					"WAREH_OF_DELIV_MODE",
					"MTGB",
					null,
					false,
					true,
					null);
			if (data != null) {
				delivWarehRecord = data.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(delivWarehRecord.getField("UNIT_NUM").getString());
				return value;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetDelivWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				refreshScope();
			}
		}
		
		public void validate(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) {
			// An empty number clears only the warehouse. The delivering unit is kept.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				if (delivWarehRecord == null
						|| !delivWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					final VariantHolder ph = new VariantHolder();
					ph.value = new TransientRecordSet();
					VariantHolder eh = new VariantHolder();
					try {
						// The lookup is scoped to DELIV_UNIT_ID, so a number that belongs to
						// another unit's warehouse is rejected.
						if (!SysUnitHelper.get(dataSet
								.getBigDecimal("DELIV_UNIT_ID"),
								newValue.toString(), delivWarehTypes, true,
								MaterialReturnNoteFrame.this, ph, eh)) {
							throw new Exception((String) eh.value);
						}
						delivWarehRecord = ((RecordSet) ph.value).getRecord(0);
						newValue.setString(delivWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, delivWarehNumField);
					}
				}
				// The finally block clears the cached record even if copying fails.
				try {
					dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord
							.getField("UNIT_ID").getNumber());
					dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord.getField(
							"UNIT_NAME").getString());
				} finally {
					delivWarehRecord = null;
				}
				// The product-input panel switches to the chosen delivering warehouse.
				productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			}
		}
	}

	private class MasterDataSetEpClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			// A single-select class dialog. The chosen class code becomes the EP_CLS_CODE value.
			RecordSet data = ProductClassSelectDialog.select(
					MaterialReturnNoteFrame.this, null, false, false);
			if (data != null) {
				epClsRecord = data.getRecord(0);
				Variant vt = new Variant(Variant.STRING);
				vt.setString(epClsRecord.getField("PROD_CLS_CODE")
						.getString());
				return vt;
			}
			return null;
		}
	}

	private class MasterDataSetEpClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Resolves the EP class code. An empty code clears the id and name and returns before any
		 * lookup.
		 */
		public void validate(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) throws Exception {
			String epClsCode = newValue.getString();
			if (epClsCode.length() == 0) {
				dataSet.setAssignedNull("EP_CLS_ID");
				dataSet.setAssignedNull("EP_NAME");
				return;
			}
			// Any picked record is applied as it is. Only when there is no picked record is the
			// code looked up.
			if (epClsRecord == null) {
				VariantHolder holder = new VariantHolder();
				TransientRecordSet[] sets = new TransientRecordSet[2];
				sets[0] = new TransientRecordSet();
				holder.value = sets;
				VariantHolder eh = new VariantHolder();
				// The class lookup fills a two-slot array, and its first set holds the class
				// record.
				if (!ProductClassHelper.get(epClsCode, true,
						MaterialReturnNoteFrame.this, holder, eh)) {
					throw new Exception((String) eh.value);
				}
				epClsRecord = ((RecordSet[]) holder.value)[0].getRecord(0);
				newValue.setString(epClsRecord.getField("PROD_CLS_CODE")
						.getString());
			}
			try {
				dataSet.setBigDecimal("EP_CLS_ID", epClsRecord.getField(
						"PROD_CLS_ID").getNumber());
				dataSet.setString("EP_NAME", epClsRecord.getField("PROD_NAME")
						.getString());
			} finally {
				epClsRecord = null;
			}
		}
	}

	private class MasterDataSetRelDocNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * The related-document picker needs a type first. It filters to documents of
		 * REL_DOC_UNIT_ID that are not cancelled and have progress "CK".
		 */
		public Variant customEdit(DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			// Without a type the picker cannot know which document kind to list, so it reports the
			// required field and moves the focus to the combo.
			String relDocType = dataSet.getString("REL_DOC_TYPE");
			if (relDocType.length() == 0) {
				JOptionPane.showMessageDialog(MaterialReturnNoteFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"MRN.REL_DOC_TYPE")),
						MaterialReturnNoteFrame.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				relDocTypeComboBox.requestFocusInWindow();
				return null;
			}
			String relDocNum;
			relDocNum = "";
			// filterTree is shared by the frame, so it is cleared and given a new AND root before
			// each pick.
			filterTree.clear();
			filterTree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode node;
			node = new ConditionLeafNode("UNIT_ID", RecordFieldFormat.NUMBER, "=");
			node.setNumber(dataSet.getBigDecimal("REL_DOC_UNIT_ID"));
			filterTree.addChildLast(filterTree.getRoot(), node);
			node = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			node.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), node);
			// Both supported types use the same filter. The type only decides which number column
			// the chosen record is read from.
			if (relDocType.equals("MFO")) {
				node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				node.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), node);
				relDocNum = "MFO_NUM";
			} else if (relDocType.equals("PUC")) {
				node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				node.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), node);
				relDocNum = "PUC_NUM";
			}

			// Opens the document selector for relDocType with the filter built above. A null
			// result means cancel.
			RecordSet data = DocHelper.select(MaterialReturnNoteFrame.this, relDocType,
					filterTree, false, true);

			if (data != null) {
				relDocRecord = data.getRecord(0);
				Variant vt = new Variant(Variant.STRING);
				vt.setString(relDocRecord.getField(relDocNum).getString());
				return vt;
			}
			return null;
		}
	}

	private class MasterDataSetRelDocNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Checks a typed related-document number against the chosen type. The document must exist
		 * under REL_DOC_UNIT_ID, have progress "CK" and not be cancelled.
		 */
		public void validate(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) throws Exception {

			// An empty number is accepted without any lookup and without changing other columns.
			if (newValue.toString().length() > 0) {
				String relDocType = dataSet.getString("REL_DOC_TYPE");
				if (relDocType.length() == 0) {
					relDocTypeComboBox.requestFocusInWindow();
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
									"MRN.REL_DOC_TYPE")));
				}
				String _relDocNum = "";
				// A record picked in the dialog is trusted only if its number matches the typed
				// value. The number field depends on the type: "MFO_NUM" or "PUC_NUM".
				if (relDocRecord != null && relDocType.equals("MFO")) {
					_relDocNum = relDocRecord.getField("MFO_NUM").getString();
				} else if (relDocRecord != null && relDocType.equals("PUC")) {
					_relDocNum = relDocRecord.getField("PUC_NUM").getString();
				}

				if (relDocRecord == null
						|| !_relDocNum.equals(newValue.toString())) {

					// The lookup key is the pair of related-document unit and typed number, the
					// same pair the double-click handler uses to open the document.
					Object[] data = new Object[2];

					VariantHolder ph = new VariantHolder();

					data[0] = dataSet.getBigDecimal("REL_DOC_UNIT_ID");
					data[1] = newValue.toString();
					VariantHolder eh = new VariantHolder();

					try {

						if (relDocType.equals("MFO")) {

							ManufactureOrder mfoBean = new RMIProxy(
									Consumer.getDefaultConsumer().getSession()).newStub(ManufactureOrder.class);
							// A manufacture order loads into three result sets. A purchase
							// contract, below, uses four. Only the first set's first record is
							// read in both cases.
							TransientRecordSet[] sets = new TransientRecordSet[3];
							sets[0] = new TransientRecordSet();
							ph.value = sets;

							if (!mfoBean.get(data, ph, eh)) {
								throw new Exception((String) eh.value);
							}

							relDocRecord = ((RecordSet[]) ph.value)[0]
									.getRecord(0);

							// A found document must also be checked and not cancelled. Otherwise
							// the typed number is rejected with MSG_DOC_IS_NOT_VALID.
							if (!relDocRecord.getField("PROGRESS").toString()
									.equals("CK")
									|| relDocRecord.getField("CANCELLED")
											.toString().equals("T")) {
								throw new Exception(MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_DOC_IS_NOT_VALID"),
												DataModel.getDefault()
														.getCaption("MFO"),
												newValue.toString()));
							}
						} else if (relDocType.equals("PUC")) {

							PurchaseContract pucBean = new RMIProxy(
									Consumer.getDefaultConsumer().getSession()).newStub(PurchaseContract.class);
							TransientRecordSet[] sets = new TransientRecordSet[4];
							sets[0] = new TransientRecordSet();
							ph.value = sets;

							if (!pucBean.get(data, ph, eh)) {
								throw new Exception((String) eh.value);
							}

							relDocRecord = ((RecordSet[]) ph.value)[0]
									.getRecord(0);

							if (!relDocRecord.getField("PROGRESS").toString()
									.equals("CK")
									|| relDocRecord.getField("CANCELLED")
											.toString().equals("T")) {
								throw new Exception(MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_DOC_IS_NOT_VALID"),
												DataModel.getDefault()
														.getCaption("PUC"),
												newValue.toString()));
							}
						}
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, relDocNumField);
					}
					// The record is cleared only after a lookup. When a picked record matched, it
					// stays set.
					relDocRecord = null;
				}
			}
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// The panel's visibility follows the checkbox. Showing the panel rebuilds the scope,
			// because navigation skipped it while hidden.
			pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
			if (pssInfoPanel.isVisible()) {
				refreshScope();
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			productInputPanel.setVisible(assistInputCheckBox.isSelected());
			if (productInputPanel.isVisible()) {
				refreshScope();
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			// A single-select product dialog. The record is kept so the PROD_CODE validator does
			// not fetch it again.
			RecordSet data = ProductSelectDialog.select(
					MaterialReturnNoteFrame.this, null, false, false);
			if (data != null) {
				prodRecord = data.getRecord(0);
				Variant vt = new Variant(Variant.STRING);
				vt.setString(prodRecord.getField("PROD_CODE").getString());
				return vt;
			}
			return null;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Resolves the typed or picked product code and copies the product's class, color, spec,
		 * edition and price into the row. An empty code clears all of these so no stale values
		 * remain.
		 */
		public void validate(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) throws Exception {
			String prodCode = newValue.getString();
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				// The extender clears the extra class columns of the formula along with the fixed
				// ones, so a cleared code leaves no class data behind.
				DocProductClassColumnsExtender.clearExtendedColumnValues(formula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("UNIT_PRICE");
				dataSet.setAssignedNull("EDITION");
			} else {
				// A record left by the picker or by batch input is reused only if its code
				// matches. Otherwise the product is fetched by number, and a failed lookup rejects
				// the value.
				if (prodRecord == null
						|| !prodRecord.getField("PROD_CODE").getString()
								.equals(prodCode)) {
					VariantHolder holder = new VariantHolder();
					holder.value = new TransientRecordSet();
					VariantHolder eh = new VariantHolder();
					// The typed code is looked up by number. The true flag and the frame are
					// passed through to the helper as they stand.
					if (!ProductHelper.getByNumber(prodCode, true,
							MaterialReturnNoteFrame.this, holder, eh)) {
						throw new Exception((String) eh.value);
					}
					prodRecord = ((RecordSet) holder.value).getRecord(0);
					// The value is replaced by the code the lookup returns, so the stored code
					// matches the product record exactly.
					newValue.setString(prodRecord.getField("PROD_CODE")
							.getString());
				}

				try {
					dataSet.setBigDecimal("PROD_ID", prodRecord.getField(
							"PROD_ID").getNumber());

					dataSet.setBigDecimal("PROD_CLS_ID", prodRecord.getField(
							"PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", prodRecord.getField(
							"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", prodRecord.getField(
							"PROD_NAME").getString());

					dataSet.setBigDecimal("QTY_DIGIT", prodRecord.getField(
							"QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID", prodRecord.getField(
							"SPEC_GRP_ID").getString());
					// The extra class columns are filled from the product record, in the same
					// place where the class validator fills them from a class record.
					DocProductClassColumnsExtender.fillInExtendedColumnValues(formula, (StorageDataSet) dataSet, prodRecord);
					dataSet.setBigDecimal("COLOR_ID", prodRecord.getField(
							"COLOR_ID").getNumber());
					dataSet.setBigDecimal("SPEC_ID", prodRecord.getField(
							"SPEC_ID").getNumber());
					dataSet.setString("EDITION", prodRecord.getField("EDITION")
							.getString());

					// The price comes last, because updateUnitPrice reads the PROD_CLS_ID written
					// above.
					updateUnitPrice(dataSet);
					
				} finally {
					// Cleared in finally, so a failed copy or price lookup does not leave a stale
					// product that the next validation would reuse.
					prodRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			RecordSet data = ProductClassSelectDialog.select(
					MaterialReturnNoteFrame.this, null, false, false);
			if (data != null) {
				prodClsRecord = data.getRecord(0);
				Variant vt = new Variant(Variant.STRING);
				vt.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
				return vt;
			}
			return null;
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Applies a product class to the row. It is skipped while a product or color record is
		 * being applied, because those paths fill the class columns themselves.
		 */
		public void validate(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) throws Exception {
			// Setting PROD_CLS_CODE from the product or color paths would otherwise run this
			// lookup again and overwrite their values.
			if (prodRecord != null || colorRecord != null) {
				return;
			}
			String prodClsCode = newValue.getString();
			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(formula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
				dataSet.setAssignedNull("UNIT_PRICE");
			} else {
				// A picked class record is used without comparing codes. Only a typed code is
				// looked up.
				if (prodClsRecord == null) {
					VariantHolder holder = new VariantHolder();
					TransientRecordSet[] sets = new TransientRecordSet[2];
					sets[0] = new TransientRecordSet();
					holder.value = sets;
					VariantHolder eh = new VariantHolder();
					if (!ProductClassHelper.get(prodClsCode, true,
							MaterialReturnNoteFrame.this, holder, eh)) {
						throw new Exception((String) eh.value);
					}
					prodClsRecord = ((RecordSet[]) holder.value)[0]
							.getRecord(0);
					newValue.setString(prodClsRecord.getField("PROD_CLS_CODE")
							.getString());
				}
				
				try
				{
					dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet
							.setString("PROD_NAME", prodClsRecord.getField(
									"PROD_NAME").getString());

					dataSet.setBigDecimal("QTY_DIGIT", prodClsRecord
							.getField("QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID", prodClsRecord.getField(
							"SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(formula, (StorageDataSet) dataSet, prodClsRecord);
					
					// The class's single color or edition is filled in only when the class is not
					// multi-color or multi-edition and defines one. Otherwise the current value is
					// left for the user to choose.
					BigDecimal colorId = !BoolStr.getBoolean(prodClsRecord.getField("MULTI_COLOR").getString())
							&& !prodClsRecord.getField("COLOR_ID").isNull()
							? prodClsRecord.getField("COLOR_ID").getNumber() : null;
					String edition = !BoolStr.getBoolean(prodClsRecord.getField("MULTI_EDITION").getString())
							&& !prodClsRecord.getField("EDITION").isNull()
							? prodClsRecord.getField("EDITION").getString() : null;
					
					if (colorId != null) {
						dataSet.setBigDecimal("COLOR_ID", colorId);
					}
					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
					
					// The price is refreshed for the new class through the same class-keyed cache.
					updateUnitPrice(dataSet);
				} finally {
					prodClsRecord = null;
				}

			}
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			RecordSet data;
			// Without a class, any product color can be chosen. With a class, only that class's
			// colors are offered.
			if (dataSet.isNull("PROD_CLS_ID")) {
				data = ProductColorSelectDialog.select(
						MaterialReturnNoteFrame.this, null, false, false);
			} else {
				data = ColorInProductSelectDialog.select(
						MaterialReturnNoteFrame.this, dataSet
								.getBigDecimal("PROD_CLS_ID"), false);
			}
			if (data != null) {
				colorRecord = data.getRecord(0);
				Variant vt = new Variant(Variant.STRING);
				vt.setString(colorRecord.getField("COLOR_CODE").getString());
				return vt;
			}
			return null;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Fills in the class and edition from the chosen color. It is skipped while a product or
		 * class record is being applied, and for a null color.
		 */
		public void validate(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) throws RemoteException {
			// A null color id is accepted as it is, with no lookup and no changes to other
			// columns.
			if (prodRecord != null || prodClsRecord != null
					|| newValue.isNull()) {
				return;
			}
			
			if (colorRecord == null) {
				// Without a picked color record, a class must already be set, because the color
				// lookup is keyed by class and color id.
				if (dataSet.isNull("PROD_CLS_ID")) {
					throw new ColumnRequiredException(dataSet
							.getColumn("PROD_CLS_CODE"));
				}
				
				VariantHolder holder = new VariantHolder();
				VariantHolder eh = new VariantHolder();
				
				// The color is looked up by the pair of class id and color id, and the first
				// record returned is used.
				if (!ProductColorHelper.get(new Object[]{
						dataSet.getBigDecimal("PROD_CLS_ID"),
						newValue.getBigDecimal()}, holder, eh)) {
					throw new RuntimeException((String)eh.value);
				}
				
				colorRecord = ((RecordSet) holder.value).getRecord(0);
			}

			try {
				// The class columns are copied from the color record only when the row has no
				// class yet. An existing class is left unchanged.
				if (dataSet.isNull("PROD_CLS_ID")) {
					// These class columns are written while colorRecord is still set, so the class
					// validator returns early and does not look the class up again.
					dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
							"PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", colorRecord.getField(
							"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", colorRecord.getField(
							"PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", colorRecord.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField(
						"QTY_DIGIT").getNumber());
				}
				
				// The edition is set only for single-edition classes, and only when it differs
				// from the current value. This avoids a redundant column change.
				String edition = !BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) 
						&& !colorRecord.getField("EDITION").isNull()
						&& !colorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION"))
						? colorRecord.getField("EDITION").getString() : null;
				
				if (edition != null) {
					dataSet.setString("EDITION", edition);
				}
			} finally {
				colorRecord = null;
			}
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			// Without a class there are no editions to list, so the edit does nothing.
			if (dataSet.isNull("PROD_CLS_ID")) {
				return null;
			}
			RecordSet data = EditionInProductSelectDialog.select(
					MaterialReturnNoteFrame.this, dataSet
							.getBigDecimal("PROD_CLS_ID"), false);
			if (data != null) {
				editionRecord = data.getRecord(0);
				Variant vt = new Variant(Variant.STRING);
				vt.setString(editionRecord.getField("EDITION").getString());
				return vt;
			}
			return null;
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		
		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) {
			// Any quantity change recomputes VAL for the row, including a change to null, which
			// clears VAL.
			updateRowValue(column);
		}

		/**
		 * Rounds the entered quantity to the product's QTY_DIGIT decimal places using rounding
		 * mode 4, half-up. For example, 1.235 with 2 digits becomes 1.24. Negative quantities are
		 * rejected unless DOC_NEGATIVE_QUANTITY_ALLOWED is set for MRN.
		 */
		public void validate(DataSet dataSet, com.borland.dx.dataset.Column column,
				Variant newValue) {
			// A null quantity is accepted here. validateDetail rejects it when the row is posted.
			if (newValue.isNull()) {
				return;
			} 
			// QTY_DIGIT must be set before a quantity is entered, since its intValue gives the
			// scale. The product and class validators fill it.
			newValue.setBigDecimal(newValue.getBigDecimal().setScale(
					dataSet.getBigDecimal("QTY_DIGIT").intValue(),
					4));
			BigDecimal newQty = newValue.getBigDecimal();
			// Zero passes. Only values below zero are refused, and the message names MRM_DTL.QTY
			// with a limit of 0.
			if (!negativeQtyAllowed && newQty.compareTo(BigDecimal.ZERO) < 0) {
				throw new DataSetException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence(
										"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
								DataModel.getDefault().getCaption(
										"MRM_DTL.QTY"), 0));
			}
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {

		/**
		 * Switches the detail grid between flat rows and the spread view. The current row is
		 * posted first. If posting fails, the checkbox is flipped back and the switch is
		 * abandoned.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				// The post goes through whichever dataset is shown now, so a half-edited row is
				// committed before the grid changes.
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				// setSelected does not fire the action listener, so flipping the box back does not
				// run this handler again.
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				// A registered exception listener shows the error against detailDataSet and the
				// table. Without one, the exception is rethrown.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));
				} else {
					throw ex;
				}
				return; 
			}
			
			if (spreadCheckBox.isSelected()) {
				// The spread dataset is attached, and registered in detailTdDataSets, only while
				// spread mode is on. It is detached and unregistered when spread mode is switched
				// off.
				detailTdDataSet.setDataSet(detailDataSet);
				// The spread dataset is attached to the flat rows before the grid switches to it,
				// so the grid never shows an empty dataset.
				detailTable.setDataSet(detailTdDataSet);
				detailTdDataSets.put(detailDataSet, detailTdDataSet);
			} else {
				detailTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}

			// The info panel's detail part is shown only in spread mode.
			pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
			// Moving to the current row again fires navigation, so the assist panel updates for
			// the newly shown dataset.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

			// Refreshes the detail toolbar state for the dataset that is now shown.
			showDetailStatus();

		}
	}

	private class DetailDataSetNavigationListener implements NavigationListener {

		public void navigated(NavigationEvent e) {
			// Only the dataset shown in the grid sends assist events. The two navigation listeners
			// check the checkbox in opposite ways for this reason.
			if (!spreadCheckBox.isSelected()) {
				// In flat mode only this listener sends. The spread listener does nothing while
				// the box is unchecked.
				sendAssistEvent();
			}
		}
	}

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {

		public void navigated(NavigationEvent e) {
			if (spreadCheckBox.isSelected()) {
				sendAssistEvent();
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		/**
		 * In spread mode, turns the class, color, spec and edition keys into a concrete PROD_CODE.
		 * Without a class or spec the code is cleared instead.
		 */
		public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
			// Both a class and a spec are needed to name a product. Without them PROD_CODE is set
			// to null on the underlying rows.
			if (row.getString("PROD_CLS_CODE").length() == 0
					|| row.getString("SPEC_NUM").length() == 0) {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
				return;
			}

			final VariantHolder ph = new VariantHolder();
			ph.value = new TransientRecordSet();
			VariantHolder eh = new VariantHolder();

			// The lookup key is class code, color code, spec number and edition, in that order.
			Object[] prodInfo = new Object[4];

			prodInfo[0] = row.getString("PROD_CLS_CODE");
			prodInfo[1] = row.getString("COLOR_CODE");
			// The spec number is sent with a leading "#". For example, spec number "3" is looked
			// up as "#3".
			prodInfo[2] = new StringBuilder("#").append(row.getString("SPEC_NUM")).toString();
			prodInfo[3] = row.getString("EDITION");

			try {
				// getByNumber is called with the four-part key, false and no owner window. A
				// failed lookup turns into a DataSetException with the service message.
				if (!ProductHelper.getByNumber(prodInfo,
						false, null, ph, eh)) {
					throw new Exception((String) eh.value);
				}
				// prodRecord is left set so the PROD_CODE validator reuses it instead of fetching
				// the product again.
				prodRecord = ((RecordSet) ph.value).getRecord(0);
				// Setting PROD_CODE on the underlying dataset runs its validator, which takes this
				// prodRecord and fills the row's product columns.
				tdDataSet.getDataSet().setString("PROD_CODE", prodRecord.getField("PROD_CODE").getString());
			} catch (Exception e) {
				throw new DataSetException(e.getMessage());
			}
		}

	}

	/**
	 * Holds the rules of one note type: the related MRM type, which fields are required, the fixed
	 * related-document type and four automatic flags.
	 */
	class MrnTypeControl {
		String mrnType;

		String mrmType;

		boolean relDocRequired;

		String relDocType;

		boolean rcvWarehRequired;

		boolean delivUnitRequired;

		boolean delivWarehRequired;

		boolean mrnAutoGen;

		boolean mrnAutoChk;

		boolean mgbAutoGen;

		boolean mgbAutoChk;

		MrnTypeControl() {
			reset();
		}

		/**
		 * The defaults (nothing required, no fixed type, flags off) are what any type not found in
		 * the type dataset gets.
		 */
		void reset() {
			mrnType = null;
			mrmType = null;
			relDocRequired = false;
			relDocType = null;
			rcvWarehRequired = false;
			delivUnitRequired = false;
			delivWarehRequired = false;
			mrnAutoGen = false;
			mrnAutoChk = false;
			mgbAutoGen = false;
			mgbAutoChk = false;
		}

		void load(String type, DataSet typeDataSet) {

			mrnType = type;

			reset();

			// Looks the type up by MRN_TYPE in the type dataset. A successful locate also moves
			// that dataset's cursor to the type.
			DataRow row = new DataRow(typeDataSet, new String[] { "MRN_TYPE" });
			row.setString("MRN_TYPE", type);

			if (typeDataSet.locate(row, Locate.FIRST)) {
				mrmType = typeDataSet.getString("MRM_TYPE");
				relDocRequired = BoolStr.getBoolean(typeDataSet
						.getString("REL_DOC_REQD"));
				// An empty or null fixed type leaves the related-document type combo editable in
				// showRowStatus.
				relDocType = typeDataSet.getString("REL_DOC_TYPE");
				rcvWarehRequired = BoolStr.getBoolean(typeDataSet
						.getString("RCV_WAREH_REQD"));
				delivUnitRequired = BoolStr.getBoolean(typeDataSet
						.getString("DELIV_UNIT_REQD"));
				delivWarehRequired = BoolStr.getBoolean(typeDataSet
						.getString("DELIV_WAREH_REQD"));
				mrnAutoGen = BoolStr.getBoolean(typeDataSet
						.getString("MRN_AUTO_GEN"));
				mrnAutoChk = BoolStr.getBoolean(typeDataSet
						.getString("MRN_AUTO_CHK"));
				mgbAutoGen = BoolStr.getBoolean(typeDataSet
						.getString("MGB_AUTO_GEN"));
				mgbAutoChk = BoolStr.getBoolean(typeDataSet
						.getString("MGB_AUTO_CHK"));
			}

		}
	}
	
	/**
	 * Creates the lookup datasets, then declares the master and detail columns with their
	 * listeners and pick lists, and finally lays out every panel, tab, menu item and label.
	 */
	private void buildComponents() throws Exception {
		mrnTypeDataSet = new StorageDataSet();

		relDocTypeDataSet = new StorageDataSet();

		codeDataSet = new StorageDataSet();

		progressDataSet = new StorageDataSet();

		editionDataSet = new StorageDataSet();

		// The order of this list is the order of the master columns, since setColumns receives it
		// as an array.
		ArrayList<Column> masterColumns = new ArrayList<Column>();
		{

			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRN.UNIT_ID");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_UNIT.UNIT_CODE");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_UNIT.UNIT_NAME");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRN.MRN_NUM");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.DOC_DATE");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRN.MRN_TYPE");
				// Attaching the change listener here makes every change to MRN_TYPE reload the
				// type rules, whatever caused the change.
				column.addColumnChangeListener(new MasterDataSetMrnTypeColumnChangeListener());
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRN_TYPE.MRN_TYPE_DESC");
				// Picking a description copies that type row's MRN_TYPE into MRN_TYPE, which
				// triggers the type change listener.
				column.setPickList(new PickListDescriptor(mrnTypeDataSet,
						new String[] { "MRN_TYPE" },
						new String[] { "DESCRIPTION" },
						new String[] { "MRN_TYPE" }, "DESCRIPTION", true));

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.MRM_TYPE");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRN.REL_DOC_TYPE");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
				// Choosing a description writes the matching CODE into REL_DOC_TYPE. prepared
				// limits the choices to "PUC" and "MFO".
				column.setPickList(new PickListDescriptor(relDocTypeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "REL_DOC_TYPE" }, "DESCRIPTION", true));

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRN.REL_DOC_UNIT_ID");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRN.REL_DOC_NUM");
				// The custom-edit listener opens the filtered document picker, and the change
				// listener checks typed numbers.
				column.addColumnCustomEditListener(new MasterDataSetRelDocNumColumnCustomEditListener());
				column.addColumnChangeListener(new MasterDataSetRelDocNumColumnChangeListener());

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRN.MRM_NUM");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.RCV_WAREH_ID");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("RCV_WAREH.RCV_WAREH_NUM");
				// The picker and the validator work as a pair: the picker stores the record, and
				// the validator reuses it when the numbers match.
				column.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
				column.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("RCV_WAREH.RCV_WAREH_NAME");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.MRN_AUTO_GEN");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_CODE_DESC.MRN_AUTO_GEN_DESC");
				// The flag description columns are read through codeDataSet, the boolean code
				// table, and map each flag value to its description.
				column.setPickList(new PickListDescriptor(codeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "MRN_AUTO_GEN" }, "DESCRIPTION", true));

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.MRN_AUTO_CHK");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_CODE_DESC.MRN_AUTO_CHK_DESC");
				column.setPickList(new PickListDescriptor(codeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "MRN_AUTO_CHK" }, "DESCRIPTION", true));

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.DELIV_UNIT_ID");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
				column.addColumnCustomEditListener(new MasterDataSetDelivUnitNumColumnCustomEditListener());
				column.addColumnChangeListener(new MasterDataSetDelivUnitNumColumnChangeListener());

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("DELIV_UNIT.DELIV_UNIT_NAME");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.DELIV_WAREH_ID");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
				column.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
				column.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.DELIV_UNIT_INVD");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_CODE_DESC.DELIV_UNIT_INVD_DESC");
				column.setPickList(new PickListDescriptor(codeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "DELIV_UNIT_INVD" }, "DESCRIPTION",
						true));

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.MGB_AUTO_GEN");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_CODE_DESC.MGB_AUTO_GEN_DESC");
				column.setPickList(new PickListDescriptor(codeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "MGB_AUTO_GEN" }, "DESCRIPTION", true));

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.MGB_GEN");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_CODE_DESC.MGB_GEN_DESC");
				column.setPickList(new PickListDescriptor(codeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "MGB_GEN" }, "DESCRIPTION", true));

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.MGB_AUTO_CHK");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_CODE_DESC.MGB_AUTO_CHK_DESC");
				column.setPickList(new PickListDescriptor(codeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "MGB_AUTO_CHK" }, "DESCRIPTION", true));

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.EP_CLS_ID");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("EP.EP_CLS_CODE");
				// Marked custom-editable so the EP class picker can supply the value.
				column.setCustomEditable(true);
				column.addColumnCustomEditListener(new MasterDataSetEpClsCodeColumnCustomEditListener());
				column.addColumnChangeListener(new MasterDataSetEpClsCodeColumnChangeListener());

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("EP.EP_NAME");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.TTL_QTY");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.TTL_VAL");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.TTL_DELIV_QTY");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.TTL_DELIV_VAL");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.TTL_RCV_QTY");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.TTL_RCV_VAL");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.OPR_ID");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("OPR.OPR_CODE");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("OPR.OPR_NAME");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.OP_TIME");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRN.CHKR_ID");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("CHKR.CHKR_NUM");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("CHKR.CHKR_NAME");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRN.CHK_TIME");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.EFFECTIVE");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
				column.setPickList(new PickListDescriptor(codeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "EFFECTIVE" }, "DESCRIPTION", true));

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.PROGRESS");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_CODE_DESC.PROGRESS_DESC");
				// The progress description shown in the footer comes from the MRM_PROG code table
				// through this pick list.
				column.setPickList(new PickListDescriptor(progressDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "PROGRESS" }, "DESCRIPTION", true));

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRN.SUSPENDED");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
				column.setPickList(new PickListDescriptor(codeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "SUSPENDED" }, "DESCRIPTION", true));

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.CANCELLED");
				column.setVisible(0);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_CODE_DESC.CANCELLED_DESC");
				column.setPickList(new PickListDescriptor(codeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "CANCELLED" }, "DESCRIPTION", true));

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.REMARKS");

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.TTL_QTY");
				// The column keeps the TTL_QTY model but gets its own name, so the aggregate sits
				// beside the real TTL_QTY column.
				column.setColumnName("TTL_QTY_SUM");
				// This is a calculated sum, so the footer shows a total of TTL_QTY over all master
				// rows.
				column.setAgg(new AggDescriptor(null, "TTL_QTY",
						new SumAggOperator()));
				column.setCalcType(2);

				masterColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM.TTL_VAL");
				column.setColumnName("TTL_VAL_SUM");
				column.setAgg(new AggDescriptor(null, "TTL_VAL",
						new SumAggOperator()));
				column.setCalcType(2);

				masterColumns.add(column);
			}
		}
		// Columns are set before open, so the dataset opens with every listener and pick list
		// already in place.
		masterDataSet.setColumns(masterColumns.toArray(new Column[0]));
		DataSet master = masterDataSet;
		master.open();

		{
			// The color and spec datasets must exist before the detail columns below, whose pick
			// lists refer to them.
			colorDataSet = new StorageDataSet();
		}
		{
			specDataSet = new StorageDataSet();
		}
		ArrayList<Column> detailColumns = new ArrayList<Column>();
		{

			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM_DTL.PROD_ID");
				column.setVisible(0);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("PRODUCT.PROD_CODE");
				// Custom-editable, so the product picker can provide the code. The validator below
				// does the actual resolution.
				column.setCustomEditable(true);
				column.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
				column.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("PROD_CLS.PROD_CLS_ID");
				column.setVisible(0);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("PROD_CLS.PROD_CLS_CODE");
				// Hidden in the flat grid. Spread view uses it as its first key, and its validator
				// applies a class.
				column.setCustomEditable(true);
				column.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
				column.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
				column.setVisible(0);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("PROD_CLS.PROD_NAME");
				column.setEditable(false);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("PROD_CLS.SPEC_GRP_ID");
				column.setVisible(0);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("PROD_CLS.QTY_DIGIT");
				column.setVisible(0);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("PRODUCT.COLOR_ID");
				// The COLOR_CODE pick list writes COLOR_ID, so choosing a color code in the grid
				// runs this validator.
				column.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
				column.setWidth(6);
				column.setVisible(0);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("COLOR.COLOR_CODE");
				column.setCustomEditable(true);
				column.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
				column.setPickList(new PickListDescriptor(colorDataSet,
						new String[] { "COLOR_ID" },
						new String[] { "COLOR_CODE" },
						new String[] { "COLOR_ID" }, "COLOR_CODE", true));
				column.setVisible(0);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("COLOR.COLOR_NAME");
				column.setEditable(false);
				column.setPickList(new PickListDescriptor(colorDataSet,
						new String[] { "COLOR_ID" },
						new String[] { "COLOR_NAME" },
						new String[] { "COLOR_ID" }, "COLOR_NAME", true));

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("PRODUCT.SPEC_ID");
				column.setVisible(0);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SPEC.SPEC_CODE");
				// The spec code, number and name pick lists all resolve through SPEC_ID in
				// specDataSet.
				column.setPickList(new PickListDescriptor(specDataSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_CODE" },
						new String[] { "SPEC_ID" }, "SPEC_CODE", true));
				column.setVisible(0);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SPEC.SPEC_NUM");
				column.setPickList(new PickListDescriptor(specDataSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_NUM" },
						new String[] { "SPEC_ID" }, "SPEC_NUM", true));
				column.setVisible(0);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SPEC.SPEC_NAME");
				column.setEditable(false);
				column.setPickList(new PickListDescriptor(specDataSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_NAME" },
						new String[] { "SPEC_ID" }, "SPEC_NAME", true));

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("PRODUCT.EDITION");
				column.setCustomEditable(true);
				column.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
				column.setVisible(0);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("SYS_CODE_DESC.EDITION_DESC");
				column.setEditable(false);
				column.setPickList(new PickListDescriptor(editionDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "EDITION" }, "DESCRIPTION", true));

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM_DTL.UNIT_PRICE");
				// A price change, for example from updateUnitPrice, recomputes VAL in the same way
				// a quantity change does.
				column.addColumnChangeListener(new ColumnChangeAdapter() {
					public void changed(DataSet dataSet,
							com.borland.dx.dataset.Column column, Variant newValue) {
						updateRowValue(column);
					}
				});

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM_DTL.QTY");
				column.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM_DTL.VAL");
				// VAL is derived from price and quantity, so it cannot be edited directly.
				column.setEditable(false);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM_DTL.DELIV_QTY");
				column.setEditable(false);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM_DTL.DELIV_VAL");
				column.setEditable(false);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM_DTL.RCV_QTY");
				column.setEditable(false);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM_DTL.RCV_VAL");
				column.setEditable(false);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM_DTL.REMARKS");

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM_DTL.QTY");
				column.setColumnName("QTY_SUM");
				// This aggregate sums QTY over the detail rows for the summary label.
				column.setAgg(new AggDescriptor(null, "QTY",
						new SumAggOperator()));
				column.setCalcType(2);

				detailColumns.add(column);
			}
			{
				com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
				column.setModel("MRM_DTL.VAL");
				column.setColumnName("VAL_SUM");
				column.setAgg(new AggDescriptor(null, "VAL",
						new SumAggOperator()));
				column.setCalcType(2);

				detailColumns.add(column);
			}
		}
		// Opened like the master dataset, with all its columns already in place.
		detailDataSet.setColumns(detailColumns.toArray(new Column[0]));

		detailDataSet.open();

		{

			{
				// Only the flat dataset gets this listener here. The spread dataset gets its own
				// later, when it is created.
				detailDataSet
						.addNavigationListener(new DetailDataSetNavigationListener());
			}
		}

		

	{
		setTitle(DataModel.getDefault().getCaption("MRN"));
	}
	{
	// The pane's size scales with row height. For example, 20-pixel rows give a preferred size of
	// 640 by 260.
	detailTablePane.setPreferredSize(new Dimension((detailTable
			.getRowHeight() * 32), (detailTable.getRowHeight()) * 13));
	}
	{
	final java.awt.GridBagLayout g = new java.awt.GridBagLayout();
	// A 5-pixel gap surrounds one content row. The columns form pairs at x 1 to 2 and 4 to 5, with
	// a filler column at 6.
	g.rowHeights = new int[] {5,0,5};
	g.columnWidths = new int[] {5,0,0,5,0,0,0};
	detailSummaryExtendedPanel.setLayout(g);
	}
	formFooterPanel.setLayout(new java.awt.BorderLayout());

	formPane.setResizeWeight(0.0);
	{
		final java.awt.GridBagLayout g = new java.awt.GridBagLayout();
		// Ten columns give three label and field pairs at x 1 to 2, 4 to 5 and 7 to 8, separated
		// by 5-pixel gaps. Content rows sit at y 0, 2 and 4.
		g.columnWidths = new int[] {5,0,0,5,0,0,5,0,0,5};

		g.rowHeights = new int[] {0,5,0,5,0,5};

		masterPanel.setLayout(g);
	}
	{
		// The list pane prefers 12 row heights in width and 10 in height.
		listTablePane.setPreferredSize(new Dimension((listTable.getRowHeight() * 12),
				(listTable.getRowHeight()) * 10));

	}

	{
		{
			{

				mrnNumLabel = new javax.swing.JLabel();
				mrnNumLabel.setText(DataModel.getDefault().getLabel("MRN.MRN_NUM"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 0;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

			

					masterPanel.add(mrnNumLabel, gc);
				}
			}
			{

				mrnNumField = new com.borland.dbswing.JdbTextField();
				mrnNumField.setDataSet(masterDataSet);
				// The number field starts read-only. prepareData registers it with editability
				// taken from DOC_NUMBER_EDITABLE.
				mrnNumField.setEditable(false);
				mrnNumField.setColumnName("MRN_NUM");
				mrnNumField.setColumns(8);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 2;
					gc.gridy = 0;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 1.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					masterPanel.add(mrnNumField, gc);
				}
			}
			{
				docDateLabel = new javax.swing.JLabel();
				docDateLabel.setText(DataModel.getDefault().getLabel("MRM.DOC_DATE"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 4;
					gc.gridy = 0;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					masterPanel.add(docDateLabel, gc);
				}
			}
			{
				docDateField = new com.borland.dbswing.JdbTextField();
				docDateField.setDataSet(masterDataSet);
				docDateField.setColumnName("DOC_DATE");
				docDateField.setEditable(false);
				docDateField.setColumns(10);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 5;
					gc.gridy = 0;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 1.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					masterPanel.add(docDateField, gc);
				}
			}
			{

				mrnTypeLabel = new javax.swing.JLabel();
				// Always shown in the required color, because validateMaster requires MRN_TYPE for
				// every note type.
				mrnTypeLabel.setForeground(java.awt.SystemColor.activeCaption);
				mrnTypeLabel.setText(DataModel.getDefault().getLabel("MRN.MRN_TYPE"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 7;
					gc.gridy = 0;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					masterPanel.add(mrnTypeLabel, gc);
				}
			}
			{

				mrnTypeComboBox = new com.borland.dbswing.JdbComboBox();
				mrnTypeComboBox.setDataSet(masterDataSet);
				// Bound to the description column. Its pick list writes the code into MRN_TYPE.
				mrnTypeComboBox.setColumnName("MRN_TYPE_DESC");
				mrnTypeComboBox
						.setPrototypeDisplayValue(com.jalratro.econnect.util.StringUtilities
								.stringOfChar('A', 8));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 8;
					gc.gridy = 0;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 1.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					masterPanel.add(mrnTypeComboBox, gc);
				}
			}
			
			{

				relDocTypeLabel = new javax.swing.JLabel();
				relDocTypeLabel.setText(DataModel.getDefault().getLabel("MRN.REL_DOC_TYPE"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 2;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					masterPanel.add(relDocTypeLabel, gc);
				}
			}
			{
			
				relDocTypeComboBox = new com.borland.dbswing.JdbComboBox();
				relDocTypeComboBox.setDataSet(masterDataSet);
				// Its enabled state is set in showRowStatus. It is turned off when the note type
				// fixes the related-document type.
				relDocTypeComboBox.setColumnName("REL_DOC_TYPE_DESC");
				relDocTypeComboBox
						.setPrototypeDisplayValue(com.jalratro.econnect.util.StringUtilities
								.stringOfChar('A', 8));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 2;
					gc.gridy = 2;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					masterPanel.add(relDocTypeComboBox, gc);
				}
			}
			{

				relDocNumLabel = new javax.swing.JLabel();
				relDocNumLabel.setText(DataModel.getDefault().getLabel("MRN.REL_DOC_NUM"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 4;
					gc.gridy = 2;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					masterPanel.add(relDocNumLabel, gc);
				}
			}
		
			{

				relDocNumPanel = new javax.swing.JPanel();
				relDocNumPanel.setLayout(new java.awt.BorderLayout());
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 5;
					gc.gridy = 2;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					masterPanel.add(relDocNumPanel, gc);
				}
			}
			{

				relDocNumField = new com.borland.dbswing.JdbTextField();
				relDocNumField.setDataSet(masterDataSet);
				relDocNumField.setColumnName("REL_DOC_NUM");
				relDocNumField.setColumns(8);
				// The listener opens the related document on a double click.
				relDocNumField.addMouseListener(new RelDocNumFieldMouseListener());
				relDocNumPanel.add(relDocNumField);
			}
			{
				relDocNumFindButton = new com.borland.dbswing.JdbButton();
				relDocNumFindButton.setDataSet(masterDataSet);
				// The find button is bound to the same column as the field beside it.
				relDocNumFindButton.setColumnName("REL_DOC_NUM");
				relDocNumFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
				relDocNumFindButton
						.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/find.png")));
				relDocNumPanel.add(relDocNumFindButton,
						java.awt.BorderLayout.EAST);
			}
			{
			
				mrmNumLabel = new javax.swing.JLabel();
				mrmNumLabel.setText(DataModel.getDefault().getLabel("MRM.MRM_NUM"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 7;
					gc.gridy = 2;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					masterPanel.add(mrmNumLabel, gc);
				}
			}
			{
			
				mrmNumField = new com.borland.dbswing.JdbTextField();
				// The MRM number is display-only here.
				mrmNumField.setEditable(false);
				mrmNumField.setDataSet(masterDataSet);
				mrmNumField.setColumnName("MRM_NUM");
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 8;
					gc.gridy = 2;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					masterPanel.add(mrmNumField, gc);
				}
			}
		

			{
			
				rcvWarehNumLabel = new javax.swing.JLabel();
				rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 4;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					masterPanel.add(rcvWarehNumLabel, gc);
				}
			}
			{

				rcvWarehPanel = new javax.swing.JPanel();
				rcvWarehPanel.setLayout(new java.awt.BorderLayout());
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 2;
					gc.gridy = 4;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					masterPanel.add(rcvWarehPanel, gc);
				}
			}
			{
				
				rcvWarehNumField = new com.borland.dbswing.JdbTextField();
				rcvWarehNumField.setDataSet(masterDataSet);
				// Edits here go through the RCV_WAREH_NUM validator, which fills RCV_WAREH_ID and
				// the name.
				rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
				rcvWarehPanel.add(rcvWarehNumField);
			}
			{

				rcvWarehFindButton = new com.borland.dbswing.JdbButton();
				rcvWarehFindButton.setDataSet(masterDataSet);
				rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
				rcvWarehFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
				rcvWarehFindButton
						.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/find.png")));
				rcvWarehPanel.add(rcvWarehFindButton, java.awt.BorderLayout.EAST);
			}
			{
				rcvWarehNameLabel = new javax.swing.JLabel();
				rcvWarehNameLabel
						.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 4;
					gc.gridy = 4;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					masterPanel.add(rcvWarehNameLabel, gc);
				}
			}
			{
				rcvWarehNameField = new com.borland.dbswing.JdbTextField();
				rcvWarehNameField.setDataSet(masterDataSet);
				rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
				rcvWarehNameField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 5;
					gc.gridy = 4;
					// The name spans four grid columns, x 5 to 8, so it takes the width of two
					// pairs.
					gc.gridwidth = 4;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					masterPanel.add(rcvWarehNameField, gc);
				}
			}
		}
	}
	{

		detailTotalQtyLabel = new javax.swing.JLabel();
		{
			java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
			gc.gridx = 1;
			gc.gridy = 1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gc.weightx = 0.0;
			gc.weighty = 0.0;
			gc.anchor = java.awt.GridBagConstraints.CENTER;
			gc.fill = java.awt.GridBagConstraints.NONE;
			gc.insets = new java.awt.Insets(0, 0, 0, 0);
			gc.ipadx = 0;
			gc.ipady = 0;
			detailSummaryExtendedPanel.add(detailTotalQtyLabel, gc);
		}

		detailTotalQtyLabel.setText(DataModel.getDefault().getLabel("MRM.TTL_QTY"));
	}
	{
		detailTotalQtySumLabel = new com.borland.dbswing.JdbLabel();
		detailTotalQtySumLabel.setDataSet(detailDataSet);
		detailTotalQtySumLabel.setColumnName("QTY_SUM");
		{
			java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
			gc.gridx = 2;
			gc.gridy = 1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gc.weightx = 0.0;
			gc.weighty = 0.0;
			gc.anchor = java.awt.GridBagConstraints.CENTER;
			gc.fill = java.awt.GridBagConstraints.NONE;
			gc.insets = new java.awt.Insets(0, 0, 0, 0);
			gc.ipadx = 0;
			gc.ipady = 0;
			detailSummaryExtendedPanel.add(detailTotalQtySumLabel, gc);
		}
	}
	{

		detailTotalValLabel = new javax.swing.JLabel();
		{
			java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
			gc.gridx = 4;
			gc.gridy = 1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gc.weightx = 0.0;
			gc.weighty = 0.0;
			gc.anchor = java.awt.GridBagConstraints.CENTER;
			gc.fill = java.awt.GridBagConstraints.NONE;
			gc.insets = new java.awt.Insets(0, 0, 0, 0);
			gc.ipadx = 0;
			gc.ipady = 0;
			detailSummaryExtendedPanel.add(detailTotalValLabel, gc);
		}

		detailTotalValLabel.setText(DataModel.getDefault().getLabel("MRM.TTL_VAL"));
	}
	{
		detailTotalValSumLabel = new com.borland.dbswing.JdbLabel();
		detailTotalValSumLabel.setDataSet(detailDataSet);
		detailTotalValSumLabel.setColumnName("VAL_SUM");
		{
			java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
			gc.gridx = 5;
			gc.gridy = 1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gc.weightx = 0.0;
			gc.weighty = 0.0;
			gc.anchor = java.awt.GridBagConstraints.CENTER;
			gc.fill = java.awt.GridBagConstraints.NONE;
			gc.insets = new java.awt.Insets(0, 0, 0, 0);
			gc.ipadx = 0;
			gc.ipady = 0;

			detailSummaryExtendedPanel.add(detailTotalValSumLabel, gc);
		}
	}
	{
		detailToolBar.addSeparator();
	}
	{
		// Toggles the stock-info panel through an item listener, which also fires on doClick.
		assistInfoCheckBox = new javax.swing.JCheckBox();
		assistInfoCheckBox
				.addItemListener(new DetailAssisInfoCheckItemListener());
		assistInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
		detailToolBar.add(assistInfoCheckBox);
	}
	{

		assistInputCheckBox = new javax.swing.JCheckBox();
		assistInputCheckBox
				.addItemListener(new DetailAssisInputCheckItemListener());
		assistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		detailToolBar.add(assistInputCheckBox);
	}
	{

		spreadCheckBox = new javax.swing.JCheckBox();
		{
			spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		}
		// Unlike the other two boxes, the spread box uses an action listener, so calls to
		// setSelected do not run it.
		spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
		detailToolBar.add(spreadCheckBox);
		{
			// Replaces the instance created with the field, and attaches this instance's
			// navigation listener and keys-validate listener.
			detailTdDataSet = new TdDataSet();
			detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
			detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
		}
	}
	{

	{
			final java.awt.GridBagLayout g = new java.awt.GridBagLayout();
			g.columnWidths = new int[] {5,0,0,5,0,0,5,0,0,5};

			// Seventeen row heights put content rows at odd y from 1 to 13, with a spacer row at
			// 14.
			g.rowHeights = new int[] {5,0,5,0,5,0,5,0,5,0,5,0,5,0,5,0,5};

			basicInfoPanel = new javax.swing.JPanel();
			{
			
				basicInfoPanel.setLayout(g);
			}
		}
		// The basic-info tab is what validateMaster brings forward for missing delivering fields.
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
	}
	{

		{

			{

				delivUnitNumLabel = new javax.swing.JLabel();
				// This caption's color is set in showRowStatus from delivUnitRequired.
				delivUnitNumLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NUM"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 1;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(delivUnitNumLabel, gc);
				}
			}
			{
				delivUnitPanel = new javax.swing.JPanel();
				delivUnitPanel.setLayout(new java.awt.BorderLayout());
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 2;
					gc.gridy = 1;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 1.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(delivUnitPanel, gc);
				}
			}
			{
				delivUnitNumField = new com.borland.dbswing.JdbTextField();
				delivUnitNumField.setDataSet(masterDataSet);
				// Edits run the DELIV_UNIT_NUM validator, which also clears the delivering
				// warehouse.
				delivUnitNumField.setColumnName("DELIV_UNIT_NUM");
				delivUnitPanel.add(delivUnitNumField);
			}
			{
				delivUnitFindButton = new com.borland.dbswing.JdbButton();
				delivUnitFindButton.setDataSet(masterDataSet);
				delivUnitFindButton.setColumnName("DELIV_UNIT_NUM");
				delivUnitFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
				delivUnitFindButton
						.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/find.png")));
				delivUnitPanel
						.add(delivUnitFindButton, java.awt.BorderLayout.EAST);
			}
			{

				delivUnitNameLabel = new javax.swing.JLabel();
				delivUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NAME"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 4;
					gc.gridy = 1;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(delivUnitNameLabel, gc);
				}
			}
			{
				delivUnitNameField = new com.borland.dbswing.JdbTextField();
				delivUnitNameField.setDataSet(masterDataSet);
				delivUnitNameField.setColumnName("DELIV_UNIT_NAME");
				delivUnitNameField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 5;
					gc.gridy = 1;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 1.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(delivUnitNameField, gc);
				}
			}
			{
				delivWarehNumLabel = new javax.swing.JLabel();
				delivWarehNumLabel.setText(DataModel.getDefault()
						.getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 3;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(delivWarehNumLabel, gc);
				}
			}
			{
				delivWarehPanel = new javax.swing.JPanel();
				delivWarehPanel.setLayout(new java.awt.BorderLayout());
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 2;
					gc.gridy = 3;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(delivWarehPanel, gc);
				}
			}
			{
				delivWarehNumField = new com.borland.dbswing.JdbTextField();
				delivWarehNumField.setDataSet(masterDataSet);
				delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
				delivWarehPanel.add(delivWarehNumField);
			}
			{
				delivWarehFindButton = new com.borland.dbswing.JdbButton();
				delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
				delivWarehFindButton.setDataSet(masterDataSet);
				delivWarehFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
				delivWarehFindButton
						.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/find.png")));
				// AFTER_LINE_ENDS places the button at the line end, which is east in a
				// left-to-right layout.
				delivWarehPanel.add(delivWarehFindButton,
						java.awt.BorderLayout.AFTER_LINE_ENDS);
			}
			{
				delivWarehNameLabel = new javax.swing.JLabel();
				delivWarehNameLabel.setText(DataModel.getDefault()
						.getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 4;
					gc.gridy = 3;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(delivWarehNameLabel, gc);
				}
			}
			{
				delivWarehNameField = new com.borland.dbswing.JdbTextField();
				delivWarehNameField.setDataSet(masterDataSet);
				delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
				delivWarehNameField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 5;
					gc.gridy = 3;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(delivWarehNameField, gc);
				}
			}
			{

				epClsCodeLabel = new javax.swing.JLabel();
				epClsCodeLabel.setText(DataModel.getDefault().getLabel("EP.EP_CLS_CODE"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 5;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					basicInfoPanel.add(epClsCodeLabel, gc);
				}
			}
			{
				epClsPanel = new javax.swing.JPanel();
				epClsPanel.setLayout(new java.awt.BorderLayout());
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 2;
					gc.gridy = 5;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(epClsPanel, gc);
				}
			}
			{
				epClsCodeField = new com.borland.dbswing.JdbTextField();
				epClsCodeField.setDataSet(masterDataSet);
				epClsCodeField.setColumnName("EP_CLS_CODE");
				epClsPanel.add(epClsCodeField);
			}
			{
				epClsFindButton = new com.borland.dbswing.JdbButton();
				epClsFindButton.setColumnName("EP_CLS_CODE");
				epClsFindButton.setDataSet(masterDataSet);
				epClsFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
				epClsFindButton
						.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/find.png")));

				epClsPanel.add(epClsFindButton, java.awt.BorderLayout.AFTER_LINE_ENDS);
			}
			{
				epNameLabel = new javax.swing.JLabel();
				epNameLabel.setText(DataModel.getDefault().getLabel("EP.EP_NAME"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 4;
					gc.gridy = 5;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(epNameLabel, gc);
				}
			}
			{
				epNameField = new com.borland.dbswing.JdbTextField();
				epNameField.setDataSet(masterDataSet);
				epNameField.setColumnName("EP_NAME");
				epNameField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 5;
					gc.gridy = 5;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(epNameField, gc);
				}
			}
			{
				totalQtyLabel = new javax.swing.JLabel();
				totalQtyLabel.setText(DataModel.getDefault().getLabel("MRM.TTL_QTY"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 7;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(totalQtyLabel, gc);
				}
			}
			{
				totalQtyField = new com.borland.dbswing.JdbTextField();
				totalQtyField.setDataSet(masterDataSet);
				// Totals are read-only fields bound to master columns. The value fields lose their
				// binding when cost viewing is denied.
				totalQtyField.setColumnName("TTL_QTY");
				totalQtyField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 2;
					gc.gridy = 7;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(totalQtyField, gc);
				}
			}
			{
				totalValLabel = new javax.swing.JLabel();
				totalValLabel.setText(DataModel.getDefault().getLabel("MRM.TTL_VAL"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 4;
					gc.gridy = 7;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(totalValLabel, gc);
				}
			}
			{
				totalValField = new com.borland.dbswing.JdbTextField();
				totalValField.setDataSet(masterDataSet);
				totalValField.setColumnName("TTL_VAL");
				totalValField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 5;
					gc.gridy = 7;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(totalValField, gc);
				}
			}
			{

				totalDelivQtyLabel = new javax.swing.JLabel();
				totalDelivQtyLabel
						.setText(DataModel.getDefault().getLabel("MRM.TTL_DELIV_QTY"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 9;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(totalDelivQtyLabel, gc);
				}
			}
			{
				totalDelivQtyField = new com.borland.dbswing.JdbTextField();
				totalDelivQtyField.setDataSet(masterDataSet);
				totalDelivQtyField.setColumnName("TTL_DELIV_QTY");
				totalDelivQtyField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 2;
					gc.gridy = 9;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(totalDelivQtyField, gc);
				}
			}
			{

				totalDelivValLabel = new javax.swing.JLabel();
				totalDelivValLabel
						.setText(DataModel.getDefault().getLabel("MRM.TTL_DELIV_VAL"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 4;
					gc.gridy = 9;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(totalDelivValLabel, gc);
				}
			}
			{
				totalDelivValField = new com.borland.dbswing.JdbTextField();
				totalDelivValField.setDataSet(masterDataSet);
				totalDelivValField.setColumnName("TTL_DELIV_VAL");
				totalDelivValField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 5;
					gc.gridy = 9;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(totalDelivValField, gc);
				}
			}
			{

				totalRcvQtyLabel = new javax.swing.JLabel();
				totalRcvQtyLabel
						.setText(DataModel.getDefault().getLabel("MRM.TTL_RCV_QTY"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 11;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					basicInfoPanel.add(totalRcvQtyLabel, gc);
				}
			}
			{
				totalRcvQtyField = new com.borland.dbswing.JdbTextField();
				totalRcvQtyField.setDataSet(masterDataSet);
				totalRcvQtyField.setColumnName("TTL_RCV_QTY");
				totalRcvQtyField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 2;
					gc.gridy = 11;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					basicInfoPanel.add(totalRcvQtyField, gc);
				}
			}
			{
				totalRcvValLabel = new javax.swing.JLabel();
				totalRcvValLabel
						.setText(DataModel.getDefault().getLabel("MRM.TTL_RCV_VAL"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 4;
					gc.gridy = 11;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					basicInfoPanel.add(totalRcvValLabel, gc);
				}
			}
			{
				totalRcvValField = new com.borland.dbswing.JdbTextField();
				totalRcvValField.setDataSet(masterDataSet);
				totalRcvValField.setColumnName("TTL_RCV_VAL");
				totalRcvValField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 5;
					gc.gridy = 11;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					basicInfoPanel.add(totalRcvValField, gc);
				}
			}
			{
				opTimeLabel = new javax.swing.JLabel();
				opTimeLabel.setText(DataModel.getDefault().getLabel("MRM.OP_TIME"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 13;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					basicInfoPanel.add(opTimeLabel, gc);
				}
			}
			{
				opTimeField = new com.borland.dbswing.JdbTextField();
				opTimeField.setDataSet(masterDataSet);
				opTimeField.setEditable(false);
				opTimeField.setColumnName("OP_TIME");
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 2;
					gc.gridy = 13;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					basicInfoPanel.add(opTimeField, gc);
				}
			}
			{
				chkTimeLabel = new javax.swing.JLabel();
				chkTimeLabel.setText(DataModel.getDefault().getLabel("MRN.CHK_TIME"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 4;
					gc.gridy = 13;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					basicInfoPanel.add(chkTimeLabel, gc);
				}
			}
			{

				chkTimeField = new com.borland.dbswing.JdbTextField();
				chkTimeField.setDataSet(masterDataSet);
				chkTimeField.setEditable(false);
				chkTimeField.setColumnName("CHK_TIME");
				chkTimeField.setColumns(8);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 5;
					gc.gridy = 13;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					basicInfoPanel.add(chkTimeField, gc);
				}
			}
			{

				// weighty 1 lets the spacer take the extra height, which keeps the fields above
				// packed at the top.
				spacerPanel = new javax.swing.JPanel();
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 14;
					gc.gridwidth = 8;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 1.0;
					gc.anchor = java.awt.GridBagConstraints.NORTH;

					gc.fill = java.awt.GridBagConstraints.BOTH;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					basicInfoPanel.add(spacerPanel, gc);
				}
			}
		}
	}
	{

		{
			final java.awt.GridBagLayout g = new java.awt.GridBagLayout();
			g.columnWidths = new int[] {5,0,0,5,0,0,5,0,0,5};

			g.rowHeights = new int[] {5,0,5,0,5};

			controlInfoPanel = new javax.swing.JPanel();
			{
				
				controlInfoPanel.setLayout(g);

			}
		}
		// The control tab shows the note's flags as read-only descriptions.
		detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
				controlInfoPanel, null);

	}
	{
		{

			{

				delivUnitInvdLabel = new javax.swing.JLabel();
				delivUnitInvdLabel
						.setText(DataModel.getDefault().getLabel("MRM.DELIV_UNIT_INVD"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 1;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					controlInfoPanel.add(delivUnitInvdLabel, gc);
				}
			}
			{

				delivUnitInvdDescField = new com.borland.dbswing.JdbTextField();
				delivUnitInvdDescField.setDataSet(masterDataSet);
				delivUnitInvdDescField.setEditable(false);
				// Shows the description of DELIV_UNIT_INVD. That flag, together with progress
				// "CK", decides whether complete-receive is allowed.
				delivUnitInvdDescField.setColumnName("DELIV_UNIT_INVD_DESC");
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 2;
					gc.gridy = 1;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 1.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					controlInfoPanel.add(delivUnitInvdDescField, gc);
				}
			}
			{

				mgbAutoGenLabel = new javax.swing.JLabel();
				mgbAutoGenLabel.setText(DataModel.getDefault().getLabel("MRM.MGB_AUTO_GEN"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 4;
					gc.gridy = 1;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					controlInfoPanel.add(mgbAutoGenLabel, gc);
				}
			}
			{

				mgbAutoGenDescField = new com.borland.dbswing.JdbTextField();
				mgbAutoGenDescField.setEditable(false);
				mgbAutoGenDescField.setDataSet(masterDataSet);
				// The automatic flags shown on this tab are copied from the note type whenever
				// MRN_TYPE changes.
				mgbAutoGenDescField.setColumnName("MGB_AUTO_GEN_DESC");
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 5;
					gc.gridy = 1;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 1.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					controlInfoPanel.add(mgbAutoGenDescField, gc);
				}
			}
			{

				mgbGenLabel = new javax.swing.JLabel();
				mgbGenLabel.setText(DataModel.getDefault().getLabel("MRM.MGB_GEN"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 7;
					gc.gridy = 1;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					controlInfoPanel.add(mgbGenLabel, gc);
				}
			}
			{
			
				mgbGenDescField = new com.borland.dbswing.JdbTextField();
				mgbGenDescField.setDataSet(masterDataSet);
				mgbGenDescField.setColumnName("MGB_GEN_DESC");
				mgbGenDescField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 8;
					gc.gridy = 1;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 1.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					controlInfoPanel.add(mgbGenDescField, gc);
				}
			}
			{

				mgbAutoChkLabel = new javax.swing.JLabel();
				mgbAutoChkLabel
						.setText(DataModel.getDefault().getLabel("MRM.MGB_AUTO_CHK"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 3;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					controlInfoPanel.add(mgbAutoChkLabel, gc);
				}
			}
			{
				mgbAutoChkDescField = new com.borland.dbswing.JdbTextField();
				mgbAutoChkDescField.setEditable(false);
				mgbAutoChkDescField.setDataSet(masterDataSet);
				mgbAutoChkDescField.setColumnName("MGB_AUTO_CHK_DESC");
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 2;
					gc.gridy = 3;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					controlInfoPanel.add(mgbAutoChkDescField, gc);
				}
			}
			{

				mrnAutoGenLabel = new javax.swing.JLabel();
				mrnAutoGenLabel
						.setText(DataModel.getDefault().getLabel("MRM.MRN_AUTO_GEN"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 4;
					gc.gridy = 3;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					controlInfoPanel.add(mrnAutoGenLabel, gc);
				}
			}
			{

				mrnAutoGenDescField = new com.borland.dbswing.JdbTextField();
				mrnAutoGenDescField.setDataSet(masterDataSet);
				mrnAutoGenDescField.setColumnName("MRN_AUTO_GEN_DESC");
				mrnAutoGenDescField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 5;
					gc.gridy = 3;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					controlInfoPanel.add(mrnAutoGenDescField, gc);
				}
			}
			{

				mrnAutoChkLabel = new javax.swing.JLabel();
				mrnAutoChkLabel
						.setText(DataModel.getDefault().getLabel("MRM.MRN_AUTO_CHK"));
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 7;
					gc.gridy = 3;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.WEST;
					gc.fill = java.awt.GridBagConstraints.NONE;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;
					controlInfoPanel.add(mrnAutoChkLabel, gc);
				}
			}
			{

				mrnAutoChkDescField = new com.borland.dbswing.JdbTextField();
				mrnAutoChkDescField.setDataSet(masterDataSet);
				mrnAutoChkDescField.setColumnName("MRN_AUTO_CHK_DESC");
				mrnAutoChkDescField.setEditable(false);
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 8;
					gc.gridy = 3;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					gc.weighty = 0.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					controlInfoPanel.add(mrnAutoChkDescField, gc);
				}
			}
			{

				controlSpacerPanel = new javax.swing.JPanel();
				controlSpacerPanel.setLayout(new java.awt.BorderLayout());
				{
					java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
					gc.gridx = 1;
					gc.gridy = 4;
					gc.gridwidth = 1;
					gc.gridheight = 1;
					gc.weightx = 0.0;
					// The spacer takes the extra height, so the flag rows stay at the top of the
					// tab.
					gc.weighty = 1.0;
					gc.anchor = java.awt.GridBagConstraints.CENTER;
					gc.fill = java.awt.GridBagConstraints.BOTH;
					gc.insets = new java.awt.Insets(0, 0, 0, 0);
					gc.ipadx = 0;
					gc.ipady = 0;

					controlInfoPanel.add(controlSpacerPanel, gc);
				}
			}
		}
	}
	{

		remarksPanel = new javax.swing.JPanel();
		remarksPanel.setLayout(new java.awt.BorderLayout());
		{
			detailPane.addTab(DataModel.getDefault().getCaption("MRM.REMARKS"), null,
					remarksPanel, null);
		}
	}
	{
		remarksScrollPane = new javax.swing.JScrollPane();
		remarksPanel.add(remarksScrollPane);
	}
	{
		remarksArea = new com.borland.dbswing.JdbTextArea();
		// Remarks are edited in a text area bound to the master REMARKS column.
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);
	}
	{
		assistPanel = new javax.swing.JPanel();
		assistPanel.setLayout(new java.awt.BorderLayout());
		{
			// The assist panel sits at the top of the detail footer, with stock info above product
			// input. Both start hidden until their checkboxes are turned on.
			detailFooterPanel.add(assistPanel, java.awt.BorderLayout.NORTH);
		}
	}
	{
		pssInfoPanel = new com.jalratro.crosslink.assistant.client.PssInfoPanel();
		assistPanel.add(pssInfoPanel, java.awt.BorderLayout.NORTH);
		pssInfoPanel.setVisible(false);
	}
	{
		productInputPanel = new com.jalratro.crosslink.assistant.client.ProductInputPanel();
		assistPanel.add(productInputPanel, java.awt.BorderLayout.SOUTH);
		productInputPanel.setVisible(false);
	}

	{
		confirmMenuItem = new javax.swing.JMenuItem();
		{
			confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		}
		// setAction copies the action's NAME into the item's text and ties the item's enabled
		// state to the action, so showRowStatus enables items by enabling actions.
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);
	}
	{

		redoMenuItem = new javax.swing.JMenuItem();
		{
			redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		}
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);
	}
	{
		extOpMenu.addSeparator();
	}
	{

		checkMenuItem = new javax.swing.JMenuItem();
		{
			checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		}
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);
	}
	{

		uncheckMenuItem = new javax.swing.JMenuItem();
		{
			uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		}
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);
	}
	{
		extOpMenu.addSeparator();
	}
	{

		suspendMenuItem = new javax.swing.JMenuItem();
		{
			suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		}
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);
	}
	{
		resumeMenuItem = new javax.swing.JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		{
			resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		}

		extOpMenu.add(resumeMenuItem);
	}
	{
		extOpMenu.addSeparator();
	}
	{

		abolishMenuItem = new javax.swing.JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		{
			abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		}
		extOpMenu.add(abolishMenuItem);
	}
	{
		extOpMenu.addSeparator();
	}

	{

		completeReceiveMenuItem = new javax.swing.JMenuItem();
		// These two items set no text of their own and show the formatted caption of their action.
		completeReceiveMenuItem.setAction(completeReceiveAction);
		extOpMenu.add(completeReceiveMenuItem);
	}
	{
		restartReceiveMenuItem = new javax.swing.JMenuItem();
		restartReceiveMenuItem.setAction(restartReceiveAction);
		extOpMenu.add(restartReceiveMenuItem);
	}
	{

		{

			progressPanel = new javax.swing.JPanel();
			formFooterPanel.add(progressPanel, java.awt.BorderLayout.WEST);
		}
		{
			progressLabel = new com.borland.dbswing.JdbLabel();
			progressPanel.add(progressLabel);
			progressLabel.setDataSet(masterDataSet);
			// Bound to PROGRESS_DESC, so the footer shows the note's progress description from the
			// MRM_PROG code table.
			progressLabel.setColumnName("PROGRESS_DESC");
		}
	}
	{
		suspendedLabel = new javax.swing.JLabel();
		{
			// Red state labels that showRowStatus shows or hides per note.
			suspendedLabel.setForeground(java.awt.SystemColor.RED);
		}
		progressPanel.add(suspendedLabel);
		{
			suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
		}
	}
	{
		cancelledLabel = new javax.swing.JLabel();
		{
			cancelledLabel.setForeground(java.awt.SystemColor.RED);
		}
		progressPanel.add(cancelledLabel);
		{
			cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		}
	}
	{

		{

			{
				final java.awt.GridBagLayout g = new java.awt.GridBagLayout();
				// Column widths set out label and value pairs for the operator and the checker,
				// separated by 5-pixel gaps.
				g.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };

				g.rowHeights = new int[] { 5, 0, 5 };

				operatorPanel = new javax.swing.JPanel();
				{
					

					operatorPanel.setLayout(g);
				}
			}

			formFooterPanel.add(operatorPanel, java.awt.BorderLayout.EAST);

		}
		{
			oprLabel = new javax.swing.JLabel();
			{
				java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
				gc.gridx = 1;
				gc.gridy = 1;
				gc.gridwidth = 1;
				gc.gridheight = 1;
				gc.weightx = 0.0;
				gc.weighty = 0.0;
				gc.anchor = java.awt.GridBagConstraints.CENTER;
				gc.fill = java.awt.GridBagConstraints.NONE;
				gc.insets = new java.awt.Insets(0, 0, 0, 0);
				gc.ipadx = 0;
				gc.ipady = 0;

				operatorPanel.add(oprLabel, gc);
			}
			oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		}
		{
			oprCodeLabel = new com.borland.dbswing.JdbLabel();
			oprCodeLabel.setDataSet(masterDataSet);
			oprCodeLabel.setColumnName("OPR_CODE");
			{
				java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
				gc.gridx = 2;
				gc.gridy = 1;
				gc.gridwidth = 1;
				gc.gridheight = 1;
				gc.weightx = 0.0;
				gc.weighty = 0.0;
				gc.anchor = java.awt.GridBagConstraints.CENTER;
				gc.fill = java.awt.GridBagConstraints.NONE;
				gc.insets = new java.awt.Insets(0, 0, 0, 0);
				gc.ipadx = 0;
				gc.ipady = 0;
				operatorPanel.add(oprCodeLabel, gc);
			}
		}
		{
			oprNameLabel = new com.borland.dbswing.JdbLabel();
			{
				java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
				gc.gridx = 4;
				gc.gridy = 1;
				gc.gridwidth = 1;
				gc.gridheight = 1;
				gc.weightx = 0.0;
				gc.weighty = 0.0;
				gc.anchor = java.awt.GridBagConstraints.CENTER;
				gc.fill = java.awt.GridBagConstraints.NONE;
				gc.insets = new java.awt.Insets(0, 0, 0, 0);
				gc.ipadx = 0;
				gc.ipady = 0;

				operatorPanel.add(oprNameLabel, gc);
			}
			oprNameLabel.setDataSet(masterDataSet);
			oprNameLabel.setColumnName("OPR_NAME");
		}
		{
			chkrLabel = new javax.swing.JLabel();
			{
				java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
				gc.gridx = 6;
				gc.gridy = 1;
				gc.gridwidth = 1;
				gc.gridheight = 1;
				gc.weightx = 0.0;
				gc.weighty = 0.0;
				gc.anchor = java.awt.GridBagConstraints.CENTER;
				gc.fill = java.awt.GridBagConstraints.NONE;
				gc.insets = new java.awt.Insets(0, 0, 0, 0);
				gc.ipadx = 0;
				gc.ipady = 0;

				operatorPanel.add(chkrLabel, gc);
			}
			chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		}
		{
			// Held only in a local variable, since no other code refers to the checker-number
			// label.
			final com.borland.dbswing.JdbLabel chkrNumLabel = new com.borland.dbswing.JdbLabel();
			chkrNumLabel.setDataSet(masterDataSet);
			chkrNumLabel.setColumnName("CHKR_NUM");
			{
				java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
				gc.gridx = 7;
				gc.gridy = 1;
				gc.gridwidth = 1;
				gc.gridheight = 1;
				gc.weightx = 0.0;
				gc.weighty = 0.0;
				gc.anchor = java.awt.GridBagConstraints.CENTER;
				gc.fill = java.awt.GridBagConstraints.NONE;
				gc.insets = new java.awt.Insets(0, 0, 0, 0);
				gc.ipadx = 0;
				gc.ipady = 0;

				operatorPanel.add(chkrNumLabel, gc);
			}
		}
		{
			chkrNameLabel = new com.borland.dbswing.JdbLabel();
			{
				java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
				gc.gridx = 9;
				gc.gridy = 1;
				gc.gridwidth = 1;
				gc.gridheight = 1;
				gc.weightx = 0.0;
				gc.weighty = 0.0;
				gc.anchor = java.awt.GridBagConstraints.CENTER;
				gc.fill = java.awt.GridBagConstraints.NONE;
				gc.insets = new java.awt.Insets(0, 0, 0, 0);
				gc.ipadx = 0;
				gc.ipady = 0;

				operatorPanel.add(chkrNameLabel, gc);
			}
			chkrNameLabel.setDataSet(masterDataSet);
			chkrNameLabel.setColumnName("CHKR_NAME");
		}
	}
	{

		detailSummaryFillerPanel = new javax.swing.JPanel();
		{
			java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
			gc.gridx = 6;
			gc.gridy = 1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			// weightx 1 gives the extra width to the filler, so the sums stay at the left.
			gc.weightx = 1.0;
			gc.weighty = 0.0;
			gc.anchor = java.awt.GridBagConstraints.CENTER;
			gc.fill = java.awt.GridBagConstraints.NONE;
			gc.insets = new java.awt.Insets(0, 0, 0, 0);
			gc.ipadx = 0;
			gc.ipady = 0;

			detailSummaryExtendedPanel.add(detailSummaryFillerPanel, gc);
		}
	}
	{
		final java.awt.GridBagLayout g = new java.awt.GridBagLayout();
		// The footer's columns set out the quantity and value sums, with a filler at x 6.
		g.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };

		footerExtendedPanel
				.setLayout(g);
	}
	{
		footerTtlQtyLabel = new javax.swing.JLabel();
		footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		{
			java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
			gc.gridx = 1;
			gc.gridy = 0;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gc.weightx = 0.0;
			gc.weighty = 0.0;
			gc.anchor = java.awt.GridBagConstraints.CENTER;
			gc.fill = java.awt.GridBagConstraints.NONE;
			gc.insets = new java.awt.Insets(0, 0, 0, 0);
			gc.ipadx = 0;
			gc.ipady = 0;
			footerExtendedPanel.add(footerTtlQtyLabel, gc);
		}
	}
	{

		footerTtlQtySumLabel = new com.borland.dbswing.JdbLabel();
		{
			java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
			gc.gridx = 2;
			gc.gridy = 0;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gc.weightx = 0.0;
			gc.weighty = 0.0;
			gc.anchor = java.awt.GridBagConstraints.CENTER;
			gc.fill = java.awt.GridBagConstraints.NONE;
			gc.insets = new java.awt.Insets(0, 0, 0, 0);
			gc.ipadx = 0;
			gc.ipady = 0;

			footerExtendedPanel.add(footerTtlQtySumLabel, gc);
		}
			// Shows 0 until the binding to TTL_QTY_SUM supplies the aggregate.
			footerTtlQtySumLabel.setText("0");
		footerTtlQtySumLabel.setDataSet(masterDataSet);
		footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
	}
	{
		footerTtlValLabel = new javax.swing.JLabel();
		footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		{
			java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
			gc.gridx = 4;
			gc.gridy = 0;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gc.weightx = 0.0;
			gc.weighty = 0.0;
			gc.anchor = java.awt.GridBagConstraints.CENTER;
			gc.fill = java.awt.GridBagConstraints.NONE;
			gc.insets = new java.awt.Insets(0, 0, 0, 0);
			gc.ipadx = 0;
			gc.ipady = 0;
			footerExtendedPanel.add(footerTtlValLabel, gc);
		}
	}
	{
		footerTtlValSumLabel = new com.borland.dbswing.JdbLabel();
		// Starts at 0 before it is bound. prepared hides it when cost viewing is denied.
		footerTtlValSumLabel.setText("0");
		footerTtlValSumLabel.setDataSet(masterDataSet);
		footerTtlValSumLabel.setColumnName("TTL_VAL_SUM");
		{
			java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
			gc.gridx = 5;
			gc.gridy = 0;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gc.weightx = 0.0;
			gc.weighty = 0.0;
			gc.anchor = java.awt.GridBagConstraints.CENTER;
			gc.fill = java.awt.GridBagConstraints.NONE;
			gc.insets = new java.awt.Insets(0, 0, 0, 0);
			gc.ipadx = 0;
			gc.ipady = 0;
			footerExtendedPanel.add(footerTtlValSumLabel, gc);
		}
	}
	{
		footerFillerPanel = new javax.swing.JPanel();
		{
			java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
			gc.gridx = 6;
			gc.gridy = 0;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gc.weightx = 1.0;
			gc.weighty = 0.0;
			gc.anchor = java.awt.GridBagConstraints.CENTER;
			gc.fill = java.awt.GridBagConstraints.NONE;
			gc.insets = new java.awt.Insets(0, 0, 0, 0);
			gc.ipadx = 0;
			gc.ipady = 0;
			footerExtendedPanel.add(footerFillerPanel, gc);
		}
	}
	
	}

	private class RelDocNumFieldMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			// A double click opens the related document, but only when its type, number and unit
			// are all filled.
			if (e.getClickCount() >= 2
					&& masterDataSet.rowCount() > 0
					&& !masterDataSet.getString("REL_DOC_TYPE").trim().equals(
							"")
					&& !masterDataSet.getString("REL_DOC_NUM").trim().equals(
							"")
					&& !masterDataSet.getBigDecimal("REL_DOC_UNIT_ID").toString()
							.trim().equals("")) {

				// The key is the pair of unit and number, the same pair the REL_DOC_NUM validator
				// uses to load the document.
				Object[] key = { masterDataSet.getBigDecimal("REL_DOC_UNIT_ID"),
						masterDataSet.getString("REL_DOC_NUM") };
				String relDocType = masterDataSet.getString("REL_DOC_TYPE");

				// Opens the document of relDocType by key, with this frame as the parent.
				DocHelper.showByKey(MaterialReturnNoteFrame.this, relDocType, key);
			}
		}
	}
	
}
