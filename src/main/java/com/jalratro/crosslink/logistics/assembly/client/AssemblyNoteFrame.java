/*
 * Edits assembly notes in a Swing master-detail window: the master row holds a warehouse, an ASPD
 * product with its unit price and quantity, an optional warehouse location and the workflow state,
 * and the detail rows list parts with their own price, quantity and value. Column validate
 * listeners resolve typed codes through server helpers and fill the dependent columns. Custom-edit
 * dialogs store the picked record in a Record field, and the validate listener that follows reuses
 * that record and clears it. Detail rows can be shown flat or spread out through a TdDataSet, and
 * two assistance panels follow the current warehouse and row. Workflow operations go through
 * runOperation, which calls the matching AssemblyNote server method by reflection and reloads the
 * notes; showRowStatus enables each operation from PROGRESS, SUSPENDED, CANCELLED and user
 * privileges.
 */
package com.jalratro.crosslink.logistics.assembly.client;

import com.borland.dbswing.JdbButton;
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
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.logistics.assembly.intf.AssemblyNote;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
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
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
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
import javax.swing.JTextField;

/**
 * Builds its columns and widgets in buildUi and loads lookup sets and parameters through
 * prepareData and then prepared. It plugs into the base frame through overridden callbacks such as
 * validateMaster, validateDetail, showRowStatus and detailBatch. masterDataSet, detailDataSet,
 * detailTable, worker and the panels it fills are not declared here, so they come from
 * MasterDetailFrame.
 */
public class AssemblyNoteFrame extends MasterDetailFrame {
	private JLabel asnNumLabel;
	private JdbTextField asnNumField;
	private JdbTextField locAdoptedDescField;
	private JLabel locAdoptedLabel;
	private JLabel locNumLabel;
	private JLabel aspdUnitPriceLabel;
	private JdbTextField aspdUnitPriceField;
	private JLabel docDateLabel;
	private JdbTextField docDateField;
	private JdbTextField warehNameField;
	private JLabel warehNameLabel;
	private JdbButton warehNumFindButton;
	private JPanel formFooterFillerPanel;
	private JdbLabel ttlValSumLabel;
	private JLabel ttlValLabel;
	private JdbLabel ttlQtySumLabel;
	private JLabel ttlQtyLabel;
	private JdbTextField warehNumField;
	private JPanel warehNumPanel;
	private JLabel warehNumLabel;
	private JdbTextField aspdNameField;
	private JLabel aspdNameLabel;
	private JdbButton aspdCodeFindButton;
	private JdbTextField aspdCodeField;
	private JPanel aspdCodePanel;
	private JLabel aspdCodeLabel;
	private JPanel basicPanel;
	private JdbButton locNumFindButton;
	private JdbTextField locNumField;
	private JPanel locNumPanel;
	private JLabel aspdQtyLabel;
	private JdbTextField aspdQtyField;
	private JLabel aspdValLabel;
	private JdbTextField aspdValField;
	private JLabel ttlPartQtyLabel;
	private JdbTextField ttlPartQtyField;
	private JLabel ttlPartValLabel;
	private JdbTextField ttlPartValField;
	private JLabel chkTimeLabel;
	private JLabel opTimeLabel;
	private JdbTextField opTimeField;
	private JdbTextField chkTimeField;
	private JPanel basicFillerPanel;
	private JPanel remarksPanel;
	private JScrollPane remarksScrollPane;
	private JdbTextArea remarksArea;
	private JdbLabel chkrNameLabel;
	private JdbLabel oprNumLabel;
	private JPanel oprPanel;
	private JPanel formFooterLeftPanel;
	private JdbLabel progressDescLabel;
	private JLabel cancelledLabel;
	private JLabel suspendedLabel;
	private JCheckBox spreadOutCheckBox;
	private JMenuItem resumeMenuItem;
	private JMenuItem suspendMenuItem;
	private JMenuItem uncheckMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem confirmMenuItem;
	private JPanel detailSummaryFillerPanel;
	private JPanel assistPanel;
	private JCheckBox assistInputCheckBox;
	private JCheckBox assistInfoCheckBox;
	private JLabel chkrLabel;
	private JLabel oprLabel;
	private JdbLabel oprNameLabel;
	private JMenuItem abolishMenuItem;
	private JMenuItem runMenuItem;
	private PssInfoPanel pssInfoPanel;
	private ProductInputPanel productInputPanel;
	private JLabel detailTtlQtyLabel;
	private JdbLabel detailPartQtySumLabel;
	private JLabel detailTtlPartValLabel;
	private JdbLabel detailPartValSumLabel;
	private JLabel asnNumSearchLabel;
	private JTextField searchField;
	private JPanel searchButtonPanel;
	private JPanel locAdoptedFillerPanel;
	private JPanel controlInfoPanel;

	/**
	 * Lookup sets behind the pick lists, all filled in prepared(). codeDescSet holds the BOOLEAN
	 * code descriptions shared by LOC_ADOPTED, EFFECTIVE, SUSPENDED and CANCELLED, and
	 * progressCodeSet holds the ASN_PROG codes. The others hold the edition, spec and color rows.
	 */
	private StorageDataSet codeDescSet;
	private StorageDataSet progressCodeSet;
	private StorageDataSet editionCodeSet;
	private StorageDataSet specSet;
	private StorageDataSet colorSet;
	/**
	 * Spread-out view over detailDataSet. It is attached only while the spread-out box is checked,
	 * and several methods compare detailTable.getDataSet() against it to tell which mode is
	 * active.
	 */
	private TdDataSet tdDetailDataSet;

	/**
	 * Hand-off slots between the custom-edit dialogs and the validate listeners. A dialog stores
	 * the chosen record here, and the next validate call reuses it instead of asking the server,
	 * then resets it to null. partRecord, prodClsRecord and colorRecord also act as guards: while
	 * one of them is set, the other detail listeners skip their own lookups, because their column
	 * is being filled as a side effect.
	 */
	private Record warehRecord = null;
	private Record aspdRecord = null;
	private Record prodClsRecord = null;
	private Record partRecord = null;
	private Record locRecord = null;
	private Record colorRecord = null;
	private Record editionRecord = null;

	/**
	 * Value of ASSEMBLY_PRICE_SOURCE, read in prepared(). fetchUnitPrice matches its trimmed value
	 * against PP, SP, UC and TP. Anything else, including this empty default, uses RetailPrice.
	 */
	private String priceSource = "";
	/**
	 * ASN entries of system parameters, read in prepareData. The first decides whether PART_QTY
	 * may be negative; the stock limit and the freeze flag are handed on to the product input
	 * panel.
	 */
	private boolean negativeQtyAllowed = false;
	private String stockLimit;
	private boolean freezeAtWrong;
	/**
	 * Class-columns formula for ASN. DocProductClassColumnsExtender uses it to add, fill and clear
	 * extra class columns on detail rows.
	 */
	private String classColumnsFormula;

	/**
	 * Warehouse id seen by the last syncWarehouseScope call. A different id triggers a scope
	 * rebuild unless the scope mode is C.
	 */
	private BigDecimal lastWarehId = Global.UNKNOWN_ID;
	/**
	 * Scope mode from PSS_WAREHOUSE_SCOPE, set to C in prepareData when blank. syncWarehouseScope
	 * treats C, W and D differently.
	 */
	private String warehScope = "";

	/**
	 * Number of days for the default document-date filter. It stays -1 when the parameter is
	 * missing or not an integer, and then initializeFilter does nothing.
	 */
	private int defaultDaysFilter = -1;
	/**
	 * Cache for fetchUnitPrice: the warehouse and class of the last lookup and its result. The
	 * result may be null after a failed lookup.
	 */
	private BigDecimal lastPriceWarehId = null;
	private BigDecimal lastPriceClsId = null;
	private PriceValue priceValue = null;

	/**
	 * Created in field initializers, which run before the constructor body, so buildUi can attach
	 * them to menu items. runOperation tells the operations apart by the class of these objects.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private ExecuteAction executeAction = new ExecuteAction();

	/**
	 * buildUi runs first because the wiring below needs productInputPanel and the data sets it
	 * creates. An exception from it is only printed, and construction carries on.
	 */
	public AssemblyNoteFrame() {
		this.setBounds(0, 0, 800, 660);
		try {
			this.buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pack();

		// Fills the owner unit columns of every inserted master row.
		this.masterDataSet.addEditListener(new MasterDataSetEditListener());

		// Lets the product input panel read quantities already entered: it finds a detail row by
		// PART_ID and reads its PART_QTY.
		this.productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
				this.detailDataSet, "PART_ID", "PART_QTY");
		// Merges products chosen in the input panel into the detail rows, matching each one by
		// PART_CODE. An existing row gets the quantity added in accumulative mode or replaced in
		// overwrite mode: with 3 on the row and 2 incoming, the row ends at 5 or 2. With neither
		// mode on, a duplicate code stops the merge with MSG_OBJECT_HAS_EXISTED, and earlier
		// records stay merged. Codes not found get a new row.
		this.productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet recordSet) {
				if (!detailTable.isEditable())
					return;

				// Ends any open cell edit and posts the shown row, so the locate below works on
				// stored values.
				if (detailTable.isEditing())
					detailTable.getCellEditor().stopCellEditing();

				detailTable.getDataSet().post();

				DataRow key = new DataRow(AssemblyNoteFrame.this.detailDataSet,
						"PART_CODE");
				boolean acc = productInputPanel.isAccumulative();
				boolean over = productInputPanel.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); ++i) {
					// partRecord must hold the incoming record whenever PART_CODE is written,
					// because the PART_CODE validate listener reuses it when the codes match.
					AssemblyNoteFrame.this.partRecord = recordSet.getRecord(i);
					String partCode = partRecord.getField("PROD_CODE")
							.getString();
					BigDecimal partQty = partRecord.getField("QTY")
							.getNumber();

					boolean located = false;

					key.setString("PART_CODE", partCode);
					// Locate.FIRST finds the first detail row with this code.
					if (AssemblyNoteFrame.this.detailDataSet.locate(key, Locate.FIRST)) {
						if (!(acc || over))
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
									DataModel.getDefault().getCaption(
											"PART.PART_CODE"), partCode));

						located = true;

						AssemblyNoteFrame.this.detailDataSet.editRow();
						AssemblyNoteFrame.this.detailDataSet.setBigDecimal(
								"PART_QTY", acc ? //
										AssemblyNoteFrame.this.detailDataSet
												.getBigDecimal("PART_QTY")
												.add(partQty) : partQty);
						AssemblyNoteFrame.this.detailDataSet.post();

						// No PART_CODE write takes place on an existing row, so nothing else
						// consumes the record; it is dropped here.
						AssemblyNoteFrame.this.partRecord = null;

						AssemblyNoteFrame.this.detailDataSet
								.goToRow(AssemblyNoteFrame.this.detailDataSet
										.getRow());
					}

					if (!located) {
						BigDecimal[] unitPrice = null;
						// In spread-out mode, a part of the same class as the current spread row
						// takes that row's unit price instead of a new lookup. The price is read
						// before insertRow moves the cursor to the new row.
						if (detailTable.getDataSet() == tdDetailDataSet) {
							if (tdDetailDataSet.getBigDecimal("PART_CLS_ID").equals(
									partRecord.getField("PROD_CLS_ID").getNumber()))
								unitPrice = new BigDecimal[] { tdDetailDataSet
										.getBigDecimal("PART_UNIT_PRICE") };
						}

						AssemblyNoteFrame.this.detailDataSet.insertRow(false);

						// Set again right before PART_CODE so the PART_CODE validate listener uses
						// this record rather than querying the server. The listener clears the
						// record afterwards.
						AssemblyNoteFrame.this.partRecord = recordSet
								.getRecord(i);
						AssemblyNoteFrame.this.detailDataSet.setString(
								"PART_CODE", partCode);

						// Spread-out mode needs an explicit lookup, because the PART_CODE listener
						// only fetches prices when the table shows detailDataSet directly.
						// partRecord is restored because that listener cleared it, and the TP
						// source reads its LST_PRICE.
						if (unitPrice != null) {
							AssemblyNoteFrame.this.detailDataSet
									.setBigDecimal("PART_UNIT_PRICE",
											unitPrice[0]);
						} else if (detailTable.getDataSet() == tdDetailDataSet) {
							try {
								AssemblyNoteFrame.this.partRecord = recordSet
										.getRecord(i);
								fetchUnitPrice(detailDataSet);
							} catch (Exception e) {
								throw new DataSetException(e.getMessage());
							}
						}

						// Quantity is set last, so the PART_QTY listener computes PART_VAL from
						// the unit price already on the row.
						AssemblyNoteFrame.this.detailDataSet.setBigDecimal(
								"PART_QTY", partQty);
						AssemblyNoteFrame.this.detailDataSet.post();
					}
				}
			}
		};
	}

	/**
	 * Attaches pickers to the WAREH_NUM, OPR_NUM and CHKR_NUM filter conditions. Warehouses come
	 * from the owner's units of type WH, and persons from SysOwnerPersonnelSelectDialog with type
	 * US. Several picked rows become a String[] of numbers and a single row a String. A null
	 * dialog result leaves the holder untouched and returns false.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"WAREH_NUM", "OPR_NUM", "CHKR_NUM" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem item,
							VariantHolder<Object> holder) {
						Object value = null;
						if (item.name.equals("WAREH_NUM")) {
							RecordSet recordSet = SysOwnerUnitSelectDialog.select(
									AssemblyNoteFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
									"WH", null, true, true);
							if (recordSet != null) {
								if (recordSet.recordCount() > 1) {
									value = new String[recordSet.recordCount()];
									for (int i = 0; i < recordSet.recordCount(); i++)
										((String[]) value)[i] = recordSet.getRecord(i)
												.getField("UNIT_NUM").getString();
								} else {
									value = recordSet.getRecord(0).getField("UNIT_NUM")
											.getString();
								}
							}
						} else if (item.name.equals("OPR_NUM")
								|| item.name.equals("CHKR_NUM")) {
							RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
									AssemblyNoteFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
									"US", null, true, true);
							if (recordSet != null) {
								if (recordSet.recordCount() > 1) {
									value = new String[recordSet.recordCount()];
									for (int i = 0; i < recordSet.recordCount(); i++)
										((String[]) value)[i] = recordSet.getRecord(i)
												.getField("PRSNL_NUM").getString();
								} else {
									value = recordSet.getRecord(0).getField("PRSNL_NUM")
											.getString();
								}
							}
						}

						if (value != null)
							holder.value = value;

						return value != null;
					}
				});
	}

	/**
	 * Ignores its argument and calls show(null, true).
	 */
	public void register(String args) {
		this.show(null, true);
	}

	/**
	 * Runs one workflow operation through the background worker and reloads the affected notes in
	 * the hook. The class of the action picks the AssemblyNote method name, and that method is
	 * invoked by reflection with the key from buildKey(), a data holder and an error holder. A
	 * false result becomes a RemoteException carrying the server text. With more than one selected
	 * list row, every selected note is sent in turn; otherwise only the current row is sent.
	 */
	private void runOperation(final Action action) {
		// Read before the worker starts, so the notes sent are the ones selected when the
		// operation was chosen. The current internal row is saved as well, so every path can
		// return to it.
		final int rows[] = this.listTable.getSelectedRows();

		final long lastInternalRow = this.masterDataSet.getInternalRow();
		// Allocated only for a multi-row selection, and both the worker and the hook test it for
		// null to choose the multi-row path. The worker stores each note's internal row id in it,
		// so the hook finds the same notes by id rather than by position.
		final long[] rowInternalRows = rows.length > 1 ? (new long[rows.length])
				: null;

		this.worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String operationName = "";

				if (action instanceof ConfirmAction)
					operationName = "confirm";
				else if (action instanceof RedoAction)
					operationName = "redo";
				else if (action instanceof CheckAction)
					operationName = "check";
				else if (action instanceof UncheckAction)
					operationName = "uncheck";
				else if (action instanceof SuspendAction)
					operationName = "suspend";
				else if (action instanceof ResumeAction)
					operationName = "resume";
				else if (action instanceof AbolishAction)
					operationName = "abolish";
				else if (action instanceof ExecuteAction)
					operationName = "execute";

				// Every operation has the signature (Object key, VariantHolder data, VariantHolder
				// error) and returns a Boolean. Each of the eight action classes maps to a name,
				// so a new action needs a branch above and a server method with that signature.
				Method operation = AssemblyNote.class.getMethod(
						operationName, new Class[] {
								Object.class, VariantHolder.class,
								VariantHolder.class });

				VariantHolder errorHolder = new VariantHolder();
				VariantHolder dataHolder = new VariantHolder();

				AssemblyNote facade = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(AssemblyNote.class);

				if (rowInternalRows != null) {
					// Sets masterLoading and turns data set events off while the cursor walks the
					// selected rows. The finally block restores the previous flag, turns events
					// back on and returns to the original internal row, even when an operation
					// fails.
					boolean lastLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] results = new Object[rowInternalRows.length];

					try {
						for (int i = 0; i < rowInternalRows.length; ++i) {
							// Treats the list table's selected row indexes as master data set row
							// positions.
							masterDataSet.goToRow(rows[i]);

							rowInternalRows[i] = masterDataSet
									.getInternalRow();

							// A fresh three-slot array for each call, with only the first slot
							// pre-created, receives the reloaded note. Because the array is
							// replaced on each pass, results[i] keeps its own data even though the
							// holder object is shared.
							dataHolder.value = new TransientRecordSet[3];
							((RecordSet[]) dataHolder.value)[0] = new TransientRecordSet();

							// A failing row stops the loop with a RemoteException; rows before it
							// have already gone through their server call.
							if (!((Boolean) operation
									.invoke(facade, new Object[] {
											buildKey(), dataHolder,
											errorHolder }))
									.booleanValue())
								throw new RemoteException(
										(String) errorHolder.value);

							results[i] = dataHolder.value;
						}

						return results;
					} finally {
						masterDataSet.goToInternalRow(lastInternalRow);
						masterLoading = lastLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					dataHolder.value = new TransientRecordSet[3];
					((RecordSet[]) dataHolder.value)[0] = new TransientRecordSet();

					if (!((Boolean) operation.invoke(facade, new Object[] {
							buildKey(), dataHolder, errorHolder }))
							.booleanValue())
						throw new RemoteException((String) errorHolder.value);

					return dataHolder.value;
				}
			}
		});

		this.worker.setHook(new WireWorker.Hook() {
			public void hook(Object data) {
				// Removes itself first, so this reload runs once and a later operation does not
				// inherit it.
				AssemblyNoteFrame.this.worker.setHook(null);

				// Multi-row results arrive as an Object[] of RecordSet[] in selection order. Each
				// note is loaded at the internal row the worker recorded, under the same loading
				// guard as the worker's loop.
				if (rowInternalRows != null) {
					boolean lastLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rowInternalRows.length; ++i) {
							masterDataSet.goToInternalRow(rowInternalRows[i]);

							loadEntity((RecordSet[]) ((Object[]) data)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(lastInternalRow);
						masterLoading = lastLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					RecordSet[] recordSets = (RecordSet[]) data;
					loadEntity(recordSets);
				}

				// Recomputes which operations are available now that the reloaded state is in
				// place.
				showStatus();
			}
		});

		this.worker.start();
	}

	/**
	 * Defines the master and detail columns and wires their listeners, then lays out the panels,
	 * tabs, toolbar, menus and footers. Each Column is bound to a data-model field by setModel.
	 * Each data set is opened right after its columns are set, before any widget binds to it.
	 */
	private void buildUi() throws Exception {
		this.codeDescSet = new StorageDataSet();
		this.progressCodeSet = new StorageDataSet();
		this.editionCodeSet = new StorageDataSet();

		// Master Columns

		Column unitId = new Column();
		unitId.setVisible(0);
		unitId.setModel("ASN.UNIT_ID");

		Column unitCode = new Column();
		unitCode.setVisible(0);
		unitCode.setModel("SYS_UNIT.UNIT_CODE");

		Column unitName = new Column();
		unitName.setVisible(0);
		unitName.setModel("SYS_UNIT.UNIT_NAME");

		Column asnNum = new Column();
		asnNum.setModel("ASN.ASN_NUM");

		Column docDate = new Column();
		docDate.setModel("ASN.DOC_DATE");

		Column warehId = new Column();
		warehId.setVisible(0);
		warehId.setModel("ASN.WAREH_ID");

		// The WAREH_NUM validate listener resolves the warehouse and its LOC_ADOPTED flag; the
		// custom-edit listener opens the warehouse dialog.
		Column warehNum = new Column();
		warehNum.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
		warehNum.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
		warehNum.setModel("WAREH.WAREH_NUM");

		Column warehName = new Column();
		warehName.setModel("WAREH.WAREH_NAME");

		// LOC_ADOPTED is set from the chosen warehouse, and its listener clears the location when
		// the value is F and refreshes the location field's editability.
		Column locAdopted = new Column();
		locAdopted.addColumnChangeListener(new MasterDataSetLocAdoptedColumnChangeListener());
		locAdopted.setVisible(0);
		locAdopted.setModel("ASN.LOC_ADOPTED");

		// Shows the description of LOC_ADOPTED by matching it against CODE in codeDescSet.
		// EFFECTIVE, SUSPENDED and CANCELLED are mapped the same way below, while PROGRESS uses
		// progressCodeSet.
		Column locAdoptedDesc = new Column();
		locAdoptedDesc.setPickList(new PickListDescriptor(codeDescSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "LOC_ADOPTED" }, "DESCRIPTION", true));
		locAdoptedDesc.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");

		Column locId = new Column();
		locId.setVisible(0);
		locId.setModel("ASN.LOC_ID");

		Column locNum = new Column();
		locNum.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
		locNum.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
		locNum.setModel("WAREH_LOC.LOC_NUM");

		Column locName = new Column();
		locName.setModel("WAREH_LOC.LOC_NAME");

		Column aspdId = new Column();
		aspdId.setVisible(0);
		aspdId.setModel("ASN.ASPD_ID");

		// Typed codes are resolved by the validate listener and dialog picks come from the
		// custom-edit listener; both fill ASPD_ID, ASPD_NAME and QTY_DIGIT.
		Column aspdCode = new Column();
		aspdCode.addColumnChangeListener(new MasterDataSetAspdCodeColumnChangeListener());
		aspdCode.addColumnCustomEditListener(new MasterDataSetAspdCodeColumnCustomEditListener());
		aspdCode.setCustomEditable(true);
		aspdCode.setModel("ASPD.ASPD_CODE");

		Column aspdName = new Column();
		aspdName.setModel("ASPD.ASPD_NAME");

		// Changes to unit price and quantity both recompute ASPD_VAL through updateAspdValue, and
		// the quantity is also rounded to QTY_DIGIT.
		Column aspdUnitPrice = new Column();
		aspdUnitPrice.addColumnChangeListener(new MasterDataSetAspdUnitPriceColumnChangeListener());
		aspdUnitPrice.setModel("ASN.ASPD_UNIT_PRICE");

		Column aspdQty = new Column();
		aspdQty.addColumnChangeListener(new MasterDataSetAspdQtyColumnChangeListener());
		aspdQty.setModel("ASN.ASPD_QTY");

		// Decimal places for ASPD_QTY, copied from the chosen product by the ASPD_CODE listener
		// and read when ASPD_QTY is rounded.
		Column qtyDigit = new Column();
		qtyDigit.setVisible(0);
		qtyDigit.setModel("PROD_CLS.QTY_DIGIT");

		Column aspdVal = new Column();
		aspdVal.setModel("ASN.ASPD_VAL");

		Column ttlPartQty = new Column();
		ttlPartQty.setModel("ASN.TTL_PART_QTY");

		Column ttlPartVal = new Column();
		ttlPartVal.setModel("ASN.TTL_PART_VAL");

		Column oprId = new Column();
		oprId.setVisible(0);
		oprId.setModel("ASN.OPR_ID");

		Column oprNum = new Column();
		oprNum.setModel("OPR.OPR_NUM");

		Column oprName = new Column();
		oprName.setModel("OPR.OPR_NAME");

		Column opTime = new Column();
		opTime.setModel("ASN.OP_TIME");

		Column chkrId = new Column();
		chkrId.setVisible(0);
		chkrId.setModel("ASN.CHKR_ID");

		Column chkrNum = new Column();
		chkrNum.setModel("CHKR.CHKR_NUM");

		Column chkrName = new Column();
		chkrName.setModel("CHKR.CHKR_NAME");

		Column chkTime = new Column();
		chkTime.setModel("ASN.CHK_TIME");

		Column effective = new Column();
		effective.setVisible(0);
		effective.setModel("ASN.EFFECTIVE");

		Column effectiveDesc = new Column();
		effectiveDesc.setPickList(new PickListDescriptor(codeDescSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column progress = new Column();
		progress.setVisible(0);
		progress.setModel("ASN.PROGRESS");

		Column progressDesc = new Column();
		progressDesc.setPickList(new PickListDescriptor(progressCodeSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column suspended = new Column();
		suspended.setVisible(0);
		suspended.setModel("ASN.SUSPENDED");

		Column suspendedDesc = new Column();
		suspendedDesc.setPickList(new PickListDescriptor(codeDescSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" }, "DESCRIPTION", true));
		suspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column cancelled = new Column();
		cancelled.setVisible(0);
		cancelled.setModel("ASN.CANCELLED");

		Column cancelledDesc = new Column();
		cancelledDesc.setPickList(new PickListDescriptor(codeDescSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" },
				"DESCRIPTION", true));
		cancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column remarks = new Column();
		remarks.setModel("ASN.REMARKS");

		// Footer totals over all master rows: TTL_QTY_SUM sums TTL_PART_QTY and TTL_VAL_SUM sums
		// TTL_PART_VAL. The renamed column names are the ones the footer labels bind to.
		Column ttlQty = new Column();
		ttlQty.setModel("ARQ.TTL_QTY");
		ttlQty.setColumnName("TTL_QTY_SUM");
		ttlQty.setAgg(new AggDescriptor(null, "TTL_PART_QTY", new SumAggOperator()));
		ttlQty.setCalcType(2);

		Column ttlVal = new Column();
		ttlVal.setModel("ARQ.TTL_VAL");
		ttlVal.setColumnName("TTL_VAL_SUM");
		ttlVal.setAgg(new AggDescriptor(null, "TTL_PART_VAL", new SumAggOperator()));
		ttlVal.setCalcType(2);

		this.masterDataSet.setColumns(new Column[] {
				unitId,
				unitCode,
				unitName,
				asnNum,
				docDate,
				warehId,
				warehNum,
				warehName,
				locAdopted,
				locAdoptedDesc,
				aspdId,
				aspdCode,
				aspdName,
				locId,
				locNum,
				locName,
				aspdUnitPrice,
				aspdQty,
				qtyDigit,
				aspdVal,
				ttlPartQty,
				ttlPartVal,
				oprId,
				oprNum,
				oprName,
				opTime,
				chkrId,
				chkrNum,
				chkrName,
				chkTime,
				effective,
				effectiveDesc,
				progress,
				progressDesc,
				suspended,
				suspendedDesc,
				cancelled,
				cancelledDesc,
				remarks,
				ttlQty,
				ttlVal
				});

		this.masterDataSet.open();

		StorageDataSet masterDataSet = this.masterDataSet;

		// Detail Columns

		this.colorSet = new StorageDataSet();
		this.specSet = new StorageDataSet();

		Column partId = new Column();
		partId.setVisible(0);
		partId.setModel("ASN_DTL.PART_ID");

		// Entering a part code fills every part column through the validate listener; the
		// custom-edit listener offers the product dialog.
		Column partCode = new Column();
		partCode.addColumnChangeListener(new DetailDataSetPartCodeColumnChangeListener());
		partCode.addColumnCustomEditListener(new DetailDataSetPartCodeColumnCustomEditListener());
		partCode.setCustomEditable(true);
		partCode.setModel("PART.PART_CODE");

		Column partClsId = new Column();
		partClsId.setVisible(0);
		partClsId.setModel("PART.PART_CLS_ID");

		// Class code of the part. Its listener fills class data and fetches a price when a class
		// is entered directly, for example through a spread-out key.
		Column partClsCode = new Column();
		partClsCode.setCustomEditable(true);
		partClsCode.addColumnChangeListener(new DetailDataSetPartClsCodeColumnChangeListener());
		partClsCode.addColumnCustomEditListener(new DetailDataSetPartClsCodeColumnCustomEditListener());
		partClsCode.setVisible(0);
		partClsCode.setModel("PART.PART_CLS_CODE");

		Column partName = new Column();
		partName.setEditable(false);
		partName.setModel("PART.PART_NAME");

		Column specGrpId = new Column();
		specGrpId.setVisible(0);
		specGrpId.setModel("SPEC_GRP.SPEC_GRP_ID");

		// Scale to which PART_QTY is rounded, filled from the part or class record.
		Column partQtyDigit = new Column();
		partQtyDigit.setVisible(0);
		partQtyDigit.setModel("PROD_CLS.QTY_DIGIT");

		// COLOR_ID is the stored value, and COLOR_CODE and COLOR_NAME display it through colorSet.
		// The COLOR_ID validate listener fills class and edition data from the chosen color.
		Column colorId = new Column();
		colorId.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		colorId.setVisible(0);
		colorId.setModel("COLOR.COLOR_ID");

		Column colorCode = new Column();
		colorCode.setCustomEditable(true);
		colorCode.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		colorCode.setPickList(new PickListDescriptor(colorSet, new String[] {
				"COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		colorCode.setVisible(0);
		colorCode.setModel("COLOR.COLOR_CODE");

		Column colorName = new Column();
		colorName.setEditable(false);
		colorName.setPickList(new PickListDescriptor(colorSet, new String[] {
				"COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		colorName.setModel("COLOR.COLOR_NAME");

		// SPEC_ID is filled from the part record; SPEC_CODE, SPEC_NUM and SPEC_NAME display it
		// through specSet.
		Column productSpecId = new Column();
		productSpecId.setVisible(0);
		productSpecId.setModel("PRODUCT.SPEC_ID");

		Column specCode = new Column();
		specCode.setPickList(new PickListDescriptor(specSet, new String[] {
				"SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		specCode.setVisible(0);
		specCode.setModel("SPEC.SPEC_CODE");

		Column specNum = new Column();
		specNum.setPickList(new PickListDescriptor(specSet, new String[] {
				"SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		specNum.setVisible(0);
		specNum.setModel("SPEC.SPEC_NUM");

		Column specName = new Column();
		specName.setEditable(false);
		specName.setPickList(new PickListDescriptor(specSet, new String[] {
				"SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		specName.setModel("SPEC.SPEC_NAME");

		// Edition of the part. Its description comes from editionCodeSet, and the custom-edit
		// listener offers the editions of the row's class.
		Column edition = new Column();
		edition.setModel("PRODUCT.EDITION");
		edition.setCustomEditable(true);
		edition.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		edition.setVisible(0);

		Column editionCodeDesc = new Column();
		editionCodeDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		editionCodeDesc.setEditable(false);
		editionCodeDesc.setPickList(new PickListDescriptor(editionCodeSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));

		Column lineNum = new Column();
		lineNum.setVisible(0);
		lineNum.setModel("ASN_DTL.LINE_NUM");

		Column rowNum = new Column();
		rowNum.setVisible(0);
		rowNum.setModel("ASN_DTL.ROW_NUM");

		// Price and quantity changes both recompute PART_VAL through updatePartValue, and PART_VAL
		// itself cannot be edited.
		Column partUnitPrice = new Column();
		partUnitPrice.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
		partUnitPrice.setModel("ASN_DTL.PART_UNIT_PRICE");

		Column partQty = new Column();
		partQty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		partQty.setModel("ASN_DTL.PART_QTY");

		Column partVal = new Column();
		partVal.setEditable(false);
		partVal.setModel("ASN_DTL.PART_VAL");

		Column partRemarks = new Column();
		partRemarks.setModel("ASN_DTL.REMARKS");

		// Running maximum of LINE_NUM over the detail rows. validateDetail numbers a new row as
		// this value plus one.
		Column maxLineNum = new Column();
		maxLineNum.setVisible(0);
		maxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		maxLineNum.setCalcType(2);
		maxLineNum.setScale(0);
		maxLineNum.setPrecision(6);
		maxLineNum.setDataType(10);
		maxLineNum.setColumnName("MAX_LINE_NUM");
		maxLineNum.setCaption("");

		// Running maximum of ROW_NUM, carried as a dependent column of the catch-all spread-out
		// key in prepared().
		Column maxRowNum = new Column();
		maxRowNum.setVisible(0);
		maxRowNum.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		maxRowNum.setCalcType(2);
		maxRowNum.setScale(0);
		maxRowNum.setPrecision(6);
		maxRowNum.setDataType(10);
		maxRowNum.setColumnName("MAX_ROW_NUM");
		maxRowNum.setCaption("");

		// Detail totals bound to the summary panel labels.
		Column partQtySum = new Column();
		partQtySum.setModel("ASN_DTL.PART_QTY");
		partQtySum.setColumnName("PART_QTY_SUM");
		partQtySum.setAgg(new AggDescriptor(null, "PART_QTY", new SumAggOperator()));
		partQtySum.setCalcType(2);

		Column partValSum = new Column();
		partValSum.setModel("ASN_DTL.PART_VAL");
		partValSum.setColumnName("PART_VAL_SUM");
		partValSum.setAgg(new AggDescriptor(null, "PART_VAL", new SumAggOperator()));
		partValSum.setCalcType(2);

		this.detailDataSet.setColumns(new Column[] {
				partId,
				partCode,
				partClsId,
				partClsCode,
				partName,
				specGrpId,
				partQtyDigit,
				colorId,
				colorCode,
				colorName,
				productSpecId,
				specCode,
				specNum,
				specName,
				edition,
				editionCodeDesc,
				lineNum,
				rowNum,
				partUnitPrice,
				partQty,
				partVal,
				partRemarks,
				maxLineNum,
				maxRowNum,
				partQtySum,
				partValSum });

		this.detailDataSet.open();

		// Navigation in the flat detail data set feeds the assistance info panel.
		this.detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

		// Other

		this.setTitle(DataModel.getDefault().getCaption("ASN"));

		this.formPane.setResizeWeight(0.0);

		// Master Panel

		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// Zero-width tracks size to their components, and the 5-pixel tracks are spacers. Here
		// columns 0, 3 and 6 and rows 1, 3 and 5 are spacers, so fields sit at columns 1–2 and 4–5
		// of rows 0, 2 and 4.
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0 };
		gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		this.masterPanel.setLayout(gridBagLayout1);

		// Sizes the list pane in row heights: 12 wide by 10 high.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 12, this.listTable.getRowHeight() * 10));

		// Footer Extended Panel

		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.footerExtendedPanel.setLayout(gridBagLayout2);

		// Detail Panel

		this.detailTablePane.setPreferredSize(new Dimension(this.detailTable
				.getRowHeight() * 32, this.detailTable.getRowHeight() * 13));

		// Detail Summary Extended Panel

		GridBagLayout gridBagLayout11 = new GridBagLayout();
		gridBagLayout11.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout11.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0 };
		this.detailSummaryExtendedPanel.setLayout(gridBagLayout11);

		// Detail Pane

		this.basicPanel = new JPanel();
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
		gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.basicPanel.setLayout(gridBagLayout3);

		// Three detail tabs: basic amounts, control info with the location flag, and the master
		// remarks.
		this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC"),
				null, this.basicPanel, null);

		this.controlInfoPanel = new JPanel();
		GridBagLayout gridBagLayout12 = new GridBagLayout();
		gridBagLayout12.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout12.columnWidths = new int[] { 5, 0, 0, 5 };
		this.controlInfoPanel.setLayout(gridBagLayout12);

		this.detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"),
				null, this.controlInfoPanel, null);

		this.remarksPanel = new JPanel();
		this.remarksPanel.setLayout(new BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("ASN.REMARKS"),
				null, this.remarksPanel, null);
		this.remarksScrollPane = new JScrollPane();
		this.remarksPanel.add(this.remarksScrollPane);
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScrollPane.setViewportView(this.remarksArea);

		// Master Panel

		// Row 0 Col 1 Label, Text ASN_NUM
		this.asnNumLabel = new JLabel();
		this.asnNumLabel.setText(DataModel.getDefault().getLabel("ASN.ASN_NUM"));
		this.masterPanel.add(this.asnNumLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.asnNumField = new JdbTextField();
		this.asnNumField.setDataSet(masterDataSet);
		// Read-only here; prepareData registers the field in masterComponents together with the
		// ASN entry of DOC_NUMBER_EDITABLE.
		this.asnNumField.setEditable(false);
		this.asnNumField.setColumnName("ASN_NUM");
		this.asnNumField.setColumns(8);
		this.masterPanel.add(this.asnNumField,
				new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		// Row 0 Col 4 Label, Text DOC_DATE
		this.docDateLabel = new JLabel();
		this.docDateLabel.setText(DataModel.getDefault().getLabel("ASN.DOC_DATE"));
		this.masterPanel.add(this.docDateLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.docDateField = new JdbTextField();
		this.docDateField.setDataSet(masterDataSet);
		this.docDateField.setColumnName("DOC_DATE");
		this.docDateField.setEditable(false);
		this.docDateField.setColumns(10);
		this.masterPanel.add(this.docDateField,
				new GridBagConstraints(5, 0, 1, 1, 0.5, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		// Row 2 Col 1 Label
		this.warehNumLabel = new JLabel();
		// Labels drawn in activeCaption mark the fields that validateMaster requires.
		this.warehNumLabel.setForeground(SystemColor.activeCaption);
		this.warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		this.masterPanel
				.add(this.warehNumLabel, new GridBagConstraints(1, 2, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
						0, 0));

		// Row 2 Col 2 Text WAREH_NUM, Find Button
		this.warehNumPanel = new JPanel();
		this.warehNumPanel.setLayout(new BorderLayout());
		this.masterPanel.add(this.warehNumPanel,
				new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));
		this.warehNumField = new JdbTextField();
		this.warehNumField.setDataSet(masterDataSet);
		this.warehNumField.setColumnName("WAREH_NUM");
		this.warehNumPanel.add(this.warehNumField);
		this.warehNumFindButton = new JdbButton();
		this.warehNumFindButton.setDataSet(masterDataSet);
		this.warehNumFindButton.setColumnName("WAREH_NUM");
		this.warehNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.warehNumFindButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.warehNumPanel.add(this.warehNumFindButton, "East");

		// Row 2 Col 4 Label, Text WAREH_NAME
		this.warehNameLabel = new JLabel();
		this.warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		this.masterPanel.add(this.warehNameLabel,
				new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.warehNameField = new JdbTextField();
		this.warehNameField.setDataSet(masterDataSet);
		this.warehNameField.setColumnName("WAREH_NAME");
		this.warehNameField.setEditable(false);
		this.masterPanel.add(this.warehNameField,
				new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		// Row 4 Col 1 Label
		this.aspdCodeLabel = new JLabel();
		this.aspdCodeLabel.setForeground(SystemColor.activeCaption);
		this.aspdCodeLabel.setText(DataModel.getDefault().getLabel("ASPD.ASPD_CODE"));
		this.masterPanel
				.add(this.aspdCodeLabel, new GridBagConstraints(1, 4, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
						0, 0));

		// Row 4 Col 2 Text ASPD_CODE, Find Button
		this.aspdCodePanel = new JPanel();
		this.aspdCodePanel.setLayout(new BorderLayout());
		this.masterPanel.add(this.aspdCodePanel,
				new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));
		this.aspdCodeField = new JdbTextField();
		this.aspdCodeField.setDataSet(masterDataSet);
		this.aspdCodeField.setColumnName("ASPD_CODE");
		this.aspdCodePanel.add(this.aspdCodeField);
		this.aspdCodeFindButton = new JdbButton();
		this.aspdCodeFindButton.setDataSet(masterDataSet);
		this.aspdCodeFindButton.setColumnName("ASPD_CODE");
		this.aspdCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.aspdCodeFindButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.aspdCodePanel.add(this.aspdCodeFindButton, "East");

		// Row 4 Col 4 Label, Text ASPD_NAME
		this.aspdNameLabel = new JLabel();
		this.aspdNameLabel.setText(DataModel.getDefault().getLabel("ASPD.ASPD_NAME"));
		this.masterPanel.add(this.aspdNameLabel,
				new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.aspdNameField = new JdbTextField();
		this.aspdNameField.setDataSet(masterDataSet);
		this.aspdNameField.setColumnName("ASPD_NAME");
		this.aspdNameField.setEditable(false);
		this.masterPanel.add(this.aspdNameField,
				new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		// Detail Panels

		// Tab basic
		// Row 1 Col 1 Label, Text ASPD_UNIT_PRICE
		this.aspdUnitPriceLabel = new JLabel();
		this.aspdUnitPriceLabel.setText(DataModel.getDefault().getLabel("ASN.ASPD_UNIT_PRICE"));
		this.aspdUnitPriceLabel.setForeground(SystemColor.activeCaption);
		this.basicPanel.add(this.aspdUnitPriceLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.aspdUnitPriceField = new JdbTextField();
		this.aspdUnitPriceField.setDataSet(masterDataSet);
		this.aspdUnitPriceField.setColumnName("ASPD_UNIT_PRICE");
		this.basicPanel.add(this.aspdUnitPriceField,
				new GridBagConstraints(2, 1, 1, 1, 0.3, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		// Row 1 Col 4 Label, Text LOC_NUM
		this.locNumLabel = new JLabel();
		this.locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
		this.basicPanel.add(this.locNumLabel,
				new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.locNumPanel = new JPanel();
		this.locNumPanel.setLayout(new BorderLayout());
		this.basicPanel.add(this.locNumPanel,
				new GridBagConstraints(5, 1, 1, 1, 0.4, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		this.locNumField = new JdbTextField();
		this.locNumField.setDataSet(masterDataSet);
		this.locNumField.setColumnName("LOC_NUM");
		this.locNumPanel.add(this.locNumField);

		this.locNumFindButton = new JdbButton();
		this.locNumFindButton.setDataSet(masterDataSet);
		this.locNumFindButton.setColumnName("LOC_NUM");
		this.locNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.locNumFindButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.locNumPanel.add(this.locNumFindButton, "East");

		// Row 1 Col 7 Label, Text TTL_PART_QTY
		this.ttlPartQtyLabel = new JLabel();
		this.ttlPartQtyLabel.setText(DataModel.getDefault().getLabel("ASN.TTL_PART_QTY"));
		this.basicPanel.add(this.ttlPartQtyLabel,
				new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.ttlPartQtyField = new JdbTextField();
		this.ttlPartQtyField.setDataSet(masterDataSet);
		this.ttlPartQtyField.setEditable(false);
		this.ttlPartQtyField.setColumnName("TTL_PART_QTY");
		this.basicPanel.add(this.ttlPartQtyField,
				new GridBagConstraints(8, 1, 1, 1, 0.3, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		// Row 3 Col 1 Label, Text ASPD_QTY
		this.aspdQtyLabel = new JLabel();
		this.aspdQtyLabel.setForeground(SystemColor.activeCaption);
		this.aspdQtyLabel.setText(DataModel.getDefault().getLabel("ASN.ASPD_QTY"));
		this.basicPanel.add(this.aspdQtyLabel, new GridBagConstraints(1, 3, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.aspdQtyField = new JdbTextField();
		this.aspdQtyField.setDataSet(masterDataSet);
		this.aspdQtyField.setColumnName("ASPD_QTY");
		this.basicPanel.add(this.aspdQtyField,
				new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		// Row 3 Col 4 Label, Text ASPD_VAL
		this.aspdValLabel = new JLabel();
		this.aspdValLabel.setText(DataModel.getDefault().getLabel("ASN.ASPD_VAL"));
		this.basicPanel.add(this.aspdValLabel, new GridBagConstraints(4, 3, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.aspdValField = new JdbTextField();
		this.aspdValField.setDataSet(masterDataSet);
		this.aspdValField.setEditable(false);
		this.aspdValField.setColumnName("ASPD_VAL");
		this.basicPanel.add(this.aspdValField,
				new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		// Row 3 Col 7 Label, Text TTL_PART_VAL
		this.ttlPartValLabel = new JLabel();
		this.ttlPartValLabel.setText(DataModel.getDefault().getLabel("ASN.TTL_PART_VAL"));
		this.basicPanel
				.add(this.ttlPartValLabel, new GridBagConstraints(7, 3, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.ttlPartValField = new JdbTextField();
		this.ttlPartValField.setDataSet(masterDataSet);
		this.ttlPartValField.setEditable(false);
		this.ttlPartValField.setColumnName("TTL_PART_VAL");
		this.basicPanel.add(this.ttlPartValField,
				new GridBagConstraints(8, 3, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		// Row 5 Col 1 Label, Text OP_TIME
		this.opTimeLabel = new JLabel();
		this.opTimeLabel.setText(DataModel.getDefault().getLabel("ASN.OP_TIME"));
		this.basicPanel.add(this.opTimeLabel,
				new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		this.opTimeField = new JdbTextField();
		this.opTimeField.setEditable(false);
		this.opTimeField.setDataSet(masterDataSet);
		this.opTimeField.setColumns(12);
		this.opTimeField.setColumnName("OP_TIME");
		this.basicPanel
				.add(
						this.opTimeField,
						new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));

		// Row 5 Col 4 Label, Text CHK_TIME
		this.chkTimeLabel = new JLabel();
		this.chkTimeLabel.setText(DataModel.getDefault().getLabel("ASN.CHK_TIME"));
		this.basicPanel.add(this.chkTimeLabel,
				new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		this.chkTimeField = new JdbTextField();
		this.chkTimeField.setEditable(false);
		this.chkTimeField.setDataSet(masterDataSet);
		this.chkTimeField.setColumns(12);
		this.chkTimeField.setColumnName("CHK_TIME");
		this.basicPanel
				.add(
						this.chkTimeField,
						new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));

		// Takes the spare space of the basic tab, with weight 1.0 in both directions, so the
		// fields stay packed at the top left.
		this.basicFillerPanel = new JPanel();
		this.basicPanel.add(this.basicFillerPanel, new GridBagConstraints(1, 6,
				5, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Tab controlInfo
		// Row 1 Col 1 Label, Text LOC_ADOPTED_DESC
		this.locAdoptedLabel = new JLabel();
		this.locAdoptedLabel.setForeground(SystemColor.activeCaption);
		this.locAdoptedLabel.setText(DataModel.getDefault().getLabel("DAN.LOC_ADOPTED"));
		this.controlInfoPanel.add(this.locAdoptedLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.locAdoptedDescField = new JdbTextField();
		this.locAdoptedDescField.setEditable(false);
		this.locAdoptedDescField.setDataSet(masterDataSet);
		this.locAdoptedDescField.setColumns(18);
		this.locAdoptedDescField.setColumnName("LOC_ADOPTED_DESC");
		this.controlInfoPanel.add(this.locAdoptedDescField,
				new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		this.locAdoptedFillerPanel = new JPanel();
		this.locAdoptedFillerPanel.setLayout(new BorderLayout());
		this.controlInfoPanel.add(this.locAdoptedFillerPanel,
				new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// Detail Toolbar
		this.detailToolBar.addSeparator();

		this.assistInfoCheckBox = new JCheckBox();
		this.assistInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
		this.assistInfoCheckBox.setText(DataModel
				.getDefault().getCaption("ASSISTANCE_INFO"));
		this.detailToolBar.add(this.assistInfoCheckBox);

		this.assistInputCheckBox = new JCheckBox();
		this.assistInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
		this.assistInputCheckBox.setText(DataModel
				.getDefault().getCaption("ASSISTANCE_INPUT"));
		this.detailToolBar.add(this.assistInputCheckBox);

		this.spreadOutCheckBox = new JCheckBox();
		this.spreadOutCheckBox.setText(DataModel
				.getDefault().getCaption("SPREAD_OUT"));
		this.spreadOutCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
		this.detailToolBar.add(this.spreadOutCheckBox);

		// Both assistance panels share one panel above the detail footer, info on top and product
		// input below, and both start hidden.
		this.assistPanel = new JPanel();
		this.assistPanel.setLayout(new BorderLayout());
		this.detailFooterPanel.add(this.assistPanel, BorderLayout.NORTH);
		this.pssInfoPanel = new PssInfoPanel();
		this.assistPanel.add(this.pssInfoPanel, BorderLayout.NORTH);
		this.pssInfoPanel.setVisible(false);
		this.productInputPanel = new ProductInputPanel();
		this.assistPanel.add(this.productInputPanel, BorderLayout.SOUTH);
		this.productInputPanel.setVisible(false);

		// Ex Op Menu
		this.confirmMenuItem = new JMenuItem();
		this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		this.confirmMenuItem.setAction(this.confirmAction);
		this.extOpMenu.add(this.confirmMenuItem);
		this.redoMenuItem = new JMenuItem();
		this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		this.redoMenuItem.setAction(this.redoAction);
		this.extOpMenu.add(this.redoMenuItem);
		this.extOpMenu.addSeparator();
		this.checkMenuItem = new JMenuItem();
		this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		this.checkMenuItem.setAction(this.checkAction);
		this.extOpMenu.add(this.checkMenuItem);
		this.uncheckMenuItem = new JMenuItem();
		this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		this.uncheckMenuItem.setAction(this.uncheckAction);
		this.extOpMenu.add(this.uncheckMenuItem);
		this.extOpMenu.addSeparator();
		this.suspendMenuItem = new JMenuItem();
		this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		this.suspendMenuItem.setAction(this.suspendAction);
		this.extOpMenu.add(this.suspendMenuItem);
		this.resumeMenuItem = new JMenuItem();
		this.resumeMenuItem.setAction(this.resumeAction);
		this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		this.extOpMenu.add(this.resumeMenuItem);
		this.extOpMenu.addSeparator();
		this.abolishMenuItem = new JMenuItem();
		this.abolishMenuItem.setAction(this.abolishAction);
		this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		this.extOpMenu.add(this.abolishMenuItem);
		this.extOpMenu.addSeparator();
		this.runMenuItem = new JMenuItem();
		this.runMenuItem.setAction(this.executeAction);
		this.runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
		this.extOpMenu.add(this.runMenuItem);

		// Form footer panel
		this.formFooterLeftPanel = new JPanel();
		this.formFooterPanel.add(this.formFooterLeftPanel, BorderLayout.WEST);

		// Footer status: the progress description follows PROGRESS_DESC, and showRowStatus shows
		// or hides the red suspended and cancelled labels.
		this.progressDescLabel = new JdbLabel();
		this.formFooterLeftPanel.add(this.progressDescLabel);
		this.progressDescLabel.setDataSet(masterDataSet);
		this.progressDescLabel.setColumnName("PROGRESS_DESC");
		this.suspendedLabel = new JLabel();
		this.suspendedLabel.setForeground(SystemColor.RED);
		this.formFooterLeftPanel.add(this.suspendedLabel);
		this.suspendedLabel.setText(DataModel.getDefault().getCaption("ASN.SUSPENDED"));
		this.cancelledLabel = new JLabel();
		this.cancelledLabel.setForeground(SystemColor.RED);
		this.formFooterLeftPanel.add(this.cancelledLabel);
		this.cancelledLabel.setText(DataModel.getDefault().getCaption("ASN.CANCELLED"));

		// Operator and checker numbers and names, bound to the master row and placed in the east
		// of the form footer.
		this.oprPanel = new JPanel();
		GridBagLayout oprPanelGridBagLayout = new GridBagLayout();
		oprPanelGridBagLayout.rowHeights = new int[] { 5, 0, 5 };
		oprPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
		this.oprPanel.setLayout(oprPanelGridBagLayout);
		this.formFooterPanel.add(this.oprPanel, BorderLayout.EAST);
		this.oprLabel = new JLabel();
		this.oprPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		this.oprNumLabel = new JdbLabel();
		this.oprNumLabel.setDataSet(masterDataSet);
		this.oprNumLabel.setColumnName("OPR_NUM");
		this.oprPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel = new JdbLabel();
		this.oprPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel.setDataSet(masterDataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");
		this.chkrLabel = new JLabel();
		this.oprPanel.add(this.chkrLabel, new GridBagConstraints(6, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		this.oprPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.chkrNameLabel = new JdbLabel();
		this.oprPanel.add(this.chkrNameLabel, new GridBagConstraints(9, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.chkrNameLabel.setDataSet(masterDataSet);
		this.chkrNameLabel.setColumnName("CHKR_NAME");

		// Detail summary extended panel
		this.detailTtlPartValLabel = new JLabel();
		this.detailSummaryExtendedPanel.add(this.detailTtlPartValLabel,
				new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.detailTtlPartValLabel.setText(DataModel.getDefault().getLabel("ASN.TTL_PART_VAL"));

		this.detailPartQtySumLabel = new JdbLabel();
		this.detailPartQtySumLabel.setDataSet(detailDataSet);
		this.detailPartQtySumLabel.setColumnName("PART_QTY_SUM");
		this.detailPartQtySumLabel.setText("0");
		this.detailSummaryExtendedPanel.add(this.detailPartQtySumLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.detailPartValSumLabel = new JdbLabel();
		this.detailPartValSumLabel.setDataSet(detailDataSet);
		this.detailPartValSumLabel.setColumnName("PART_VAL_SUM");
		this.detailPartValSumLabel.setText("0");
		this.detailSummaryExtendedPanel.add(this.detailPartValSumLabel,
				new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.detailTtlQtyLabel = new JLabel();
		this.detailSummaryExtendedPanel.add(this.detailTtlQtyLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 1, 0, 0), 0, 0));
		this.detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("ASN.TTL_PART_QTY"));

		this.detailSummaryFillerPanel = new JPanel();
		this.detailSummaryExtendedPanel.add(this.detailSummaryFillerPanel,
				new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// Spread-out detail view and search panel
		this.tdDetailDataSet = new TdDataSet();
		this.tdDetailDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
		this.tdDetailDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

		// Search by note number; buildSearchKey reads searchField.
		GridBagLayout searchPanelGridBagLayout = new GridBagLayout();
		searchPanelGridBagLayout.rowHeights = new int[] { 0, 5 };
		searchPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		this.searchPanel.setLayout(searchPanelGridBagLayout);
		this.asnNumSearchLabel = new JLabel();
		this.asnNumSearchLabel.setText(DataModel.getDefault().getLabel("ASN.ASN_NUM"));
		this.searchPanel.add(this.asnNumSearchLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.searchField = new JTextField();
		this.searchField.setColumns(10);
		this.searchPanel.add(this.searchField,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.searchButtonPanel = new JPanel();
		this.searchButtonPanel.setLayout(new BorderLayout());
		this.searchPanel.add(this.searchButtonPanel,
				new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.ttlQtyLabel = new JLabel();
		this.ttlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		this.footerExtendedPanel.add(this.ttlQtyLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.ttlQtySumLabel = new JdbLabel();
		this.ttlQtySumLabel.setText("0");
		this.ttlQtySumLabel.setDataSet(masterDataSet);
		this.ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
		this.footerExtendedPanel.add(this.ttlQtySumLabel,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.ttlValLabel = new JLabel();
		this.ttlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		this.footerExtendedPanel.add(this.ttlValLabel, new GridBagConstraints(
				4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.ttlValSumLabel = new JdbLabel();
		this.ttlValSumLabel.setText("0");
		this.ttlValSumLabel.setDataSet(masterDataSet);
		this.ttlValSumLabel.setColumnName("TTL_VAL_SUM");
		this.footerExtendedPanel.add(this.ttlValSumLabel,
				new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.formFooterFillerPanel = new JPanel();
		this.footerExtendedPanel.add(this.formFooterFillerPanel,
				new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Collects what the frame needs before use: the key columns, lookup record sets and
	 * ASN-specific parameters. prepared() unpacks the returned array by index, so both methods
	 * must agree on the slots: 0 BOOLEAN codes, 1 ASN_PROG codes, 2 colors, 3 specs, 4 spec
	 * values, 5 spec captions, 6 default spec number, 7 EDITION codes.
	 */
	protected Object prepareData() throws Exception {
		// Master rows are keyed by UNIT_ID and ASN_NUM, and flat detail rows by PART_CODE.
		this.entityClass = AssemblyNote.class;
		this.keyColumns = new String[] { "UNIT_ID", "ASN_NUM" };
		this.detailKeyColumns.put(this.detailDataSet,
				new String[] { "PART_CODE" });

		try {
			// A missing or non-numeric parameter leaves defaultDaysFilter at -1, and the default
			// date filter is then skipped.
			this.defaultDaysFilter = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			// Ignored.
		}

		Object[] params = new Object[8];
		params[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		params[1] = SysCodeHelper.getRecordSet("ASN_PROG");
		params[2] = ColorHelper.getRecordSet();
		params[3] = SpecHelper.getRecordSet();
		params[4] = SpecHelper.getSpecValues();
		params[5] = SpecHelper.getSpecCaptions();
		params[6] = SpecHelper.getDefaultSpecNumber();
		params[7] = SysCodeHelper.getRecordSet("EDITION");

		// Each of these parameters is a patterned code table from which the entry for ASN is
		// taken. BoolStr turns the text of the flags into booleans.
		this.negativeQtyAllowed = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
				.get(new String[] { "ASN" }, null));
		this.stockLimit = new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
				.get(new String[] { "ASN" }, null);
		this.freezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
				.get(new String[] { "ASN" }, null));

		this.masterComponents.put(this.asnNumField, BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
				.get(new String[] { "ASN" }, null)));

		this.classColumnsFormula = DocProductClassColumnsExtender
				.getFormula("ASN");

		// A blank or missing entry becomes C, under which syncWarehouseScope builds the scope only
		// on first use.
		this.warehScope = new PatternedCodeTable(SysParameterHelper
				.getValue("PSS_WAREHOUSE_SCOPE"))
				.get(new String[] { "ASN" }, null);
		if (warehScope == null || warehScope.length() == 0)
			warehScope = "C";

		return params;
	}

	/**
	 * Applies the result of prepareData: fills the lookup sets, configures the spread-out view and
	 * the detail header, and applies the parameter defaults.
	 */
	protected void prepared(Object data) {
		Object[] params = (Object[]) data;
		DataSetHelper.loadFromRecordSet(this.codeDescSet, //
				(RecordSet) params[0]);
		DataSetHelper.loadFromRecordSet(this.progressCodeSet, //
				(RecordSet) params[1]);
		DataSetHelper.loadFromRecordSet(this.colorSet, //
				(RecordSet) params[2]);
		DataSetHelper.loadFromRecordSet(this.specSet, //
				(RecordSet) params[3]);

		// The base columns that depend on the class. The buffer is handed to the class-columns
		// extender before it is read, so whatever it holds afterwards becomes the dependent list
		// of the PART_CLS_CODE spread key.
		StringBuffer visibleClsCols = new StringBuffer(
				"PART_CLS_ID;PART_NAME;QTY_DIGIT;SPEC_GRP_ID;PART_UNIT_PRICE");
		DocProductClassColumnsExtender
				.extend(classColumnsFormula, this.detailDataSet,
						visibleClsCols, null);

		this.detailTable.setMultiLineHeaderMode(SpecHelper
				.getSpecHeaderMode());
		this.detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		this.detailTable.setHeaderGroupMap(SpecHelper
				.getSpecGroupMap());
		this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Spread-out rows are keyed by class code, color, spec number and edition, and the last
		// entry carries remarks and row numbers. PART_QTY and PART_VAL are the value columns, and
		// SPEC_NUM is the expanded key, with the value list, captions and default value from
		// prepareData.
		this.tdDetailDataSet.setKeyColumns(new String[] {
				"PART_CLS_CODE:*=" + visibleClsCols.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"EDITION:#*=EDITION_DESC",
				"*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
		this.tdDetailDataSet.setValueColumns(new String[] {
				"PART_QTY=#S", "PART_VAL=S" });
		this.tdDetailDataSet.setEnabledValueColumns(new String[] {
				"PART_QTY", "PART_VAL" });

		this.tdDetailDataSet
				.setExpandedKeyValues((ArrayList) params[4]);
		this.tdDetailDataSet
				.setExpandedKeyCaptions((HashMap) params[5]);
		this.tdDetailDataSet.setExpandedKeyName("SPEC_NUM");
		this.tdDetailDataSet
				.setDefaultExpandedKeyValue((Variant) params[6]);

		DataSetHelper.loadFromRecordSet(this.editionCodeSet, //
				(RecordSet) params[7]);

		this.suspendedLabel.setVisible(false);
		this.cancelledLabel.setVisible(false);

		// doClick runs the same listeners as a user click, so the spread-out view and the input
		// panel are turned on through their normal code.
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DEFAULT_SPREADED")))
			this.spreadOutCheckBox.doClick();

		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE")))
			this.assistInputCheckBox.doClick();

		this.priceSource = SysParameterHelper
				.getValue("ASSEMBLY_PRICE_SOURCE");

		// Passes the ASN stock limit and freeze flag from prepareData to the input panel.
		this.productInputPanel.setStockLimit(this.stockLimit);
		this.productInputPanel.setFreezeAtWrong(this.freezeAtWrong);
	}

	/**
	 * After the base status update, turns every workflow operation off when there is no note at
	 * all: the master is empty and no new row is being edited. Otherwise the actions keep their
	 * current state.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();

		if (this.masterDataSet.isEditingNewRow() || !this.masterDataSet
				.isEmpty())
			return;

		this.confirmAction.setEnabled(false);
		this.redoAction.setEnabled(false);
		this.checkAction.setEnabled(false);
		this.uncheckAction.setEnabled(false);
		this.suspendAction.setEnabled(false);
		this.resumeAction.setEnabled(false);
		this.abolishAction.setEnabled(false);
		this.executeAction.setEnabled(false);
	}

	/**
	 * With a positive day count, fills the DOC_DATE range of the filter so it ends today and spans
	 * that many days. TO_DATE is set before the shared Calendar is moved back. With 7 days,
	 * FROM_DATE becomes today minus 6, so today and 6 earlier days are included. Date columns
	 * missing from the filter are skipped.
	 */
	protected void initializeFilter(DataSet filter) {
		if (this.defaultDaysFilter <= 0)
			return;

		Calendar today = Calendar.getInstance();
		String filterColumnName = "DOC_DATE#TO_DATE";
		if (filter.hasColumn(filterColumnName) != null) {
			filter.setDate(filterColumnName, new Date(today.getTimeInMillis()));
		}

		filterColumnName = "DOC_DATE#FROM_DATE";
		if (filter.hasColumn(filterColumnName) != null) {
			today.add(Calendar.DATE, -(this.defaultDaysFilter - 1));
			filter.setDate(filterColumnName, new Date(today.getTimeInMillis()));
		}
	}

	/**
	 * Refreshes the UI for the current row: location editability from LOC_ADOPTED, the suspended
	 * and cancelled labels, and which workflow operations are available.
	 */
	@Override
	protected void showRowStatus() {
		// A LOC_ADOPTED of F locks the location field and its find button; any other value unlocks
		// them.
		if (this.masterDataSet.getString("LOC_ADOPTED").equals("F")) {
			this.locNumFindButton.setEnabled(false);
			this.locNumField.setEditable(false);
		} else {
			this.locNumFindButton.setEnabled(true);
			this.locNumField.setEditable(true);
		}

		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));

		this.suspendedLabel.setVisible(suspended);
		this.cancelledLabel.setVisible(cancelled);

		// Rules per operation, each also needing its ASSEMBLY_NOTE_ privilege for the note's
		// warehouse. Confirm needs PROGRESS PG, redo and check need CN, and uncheck and execute
		// need CK, each also requiring a note that is neither suspended nor cancelled. Suspend
		// needs any progress but EX, not suspended and not cancelled. Resume needs suspended and
		// not cancelled. Abolish needs PG, CN or CK and not cancelled.
		boolean enableConfirm = false;
		boolean enableRedo = false;
		boolean enableCheck = false;
		boolean enableUncheck = false;
		boolean enableSuspend = false;
		boolean enableResume = false;
		boolean enableAbolish = false;
		boolean enableExecute = false;

		VariantHolder errorHolder = new VariantHolder();

		BigDecimal warehId = this.masterDataSet.getBigDecimal("WAREH_ID");

		// The else below belongs to this inner if, so both branches run only when isModified() is
		// false. Otherwise every flag stays false.
		if (!this.isModified())
			if (this.listTable.getSelectedRowCount() > 1) {
				boolean lastLoading = masterLoading;
				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);

				int lastRow = this.masterDataSet.getRow();

				try {
					int[] rows = this.listTable.getSelectedRows();

					// For a multi-row selection, every flag starts true and is ANDed over the
					// rows, so an operation is enabled only when every selected note qualifies.
					// Once a flag is false, && skips its privilege check for the remaining rows.
					// Example: notes in PG and CN give confirm false, because the CN note fails,
					// while abolish stays true if both privilege checks pass.
					enableConfirm = enableRedo = enableCheck = enableUncheck =
							enableSuspend = enableResume = enableAbolish =
									enableExecute = true;

					for (int row : rows) {
						this.masterDataSet.goToRow(row);

						warehId = this.masterDataSet.getBigDecimal("WAREH_ID");
						progress = this.masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

						enableConfirm = enableConfirm
								&& progress.equals("PG")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_CONFIRM", warehId, errorHolder);
						enableRedo = enableRedo
								&& progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_REDO", warehId, errorHolder);
						enableCheck = enableCheck
								&& progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_CHECK", warehId, errorHolder);
						enableUncheck = enableUncheck
								&& progress.equals("CK")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_UNCHECK", warehId, errorHolder);
						enableSuspend = enableSuspend
								&& !suspended
								&& !cancelled
								&& !progress.equals("EX")
								&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_SUSPEND", warehId, errorHolder);
						enableResume = enableResume
								&& suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_RESUME", warehId, errorHolder);
						enableAbolish = enableAbolish
								&& !cancelled
								&& (progress.equals("PG")
										|| progress.equals("CN") || progress
										.equals("CK"))
								&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_ABOLISH", warehId, errorHolder);
						enableExecute = enableExecute
								&& progress.equals("CK")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_EXECUTE", warehId, errorHolder);
					}
				} finally {
					// Returns to the row that was current and restores events and the loading
					// flag, even if a check throws.
					this.masterDataSet.goToRow(lastRow);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = lastLoading;
				}
			} else {
				enableConfirm = progress.equals("PG")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_CONFIRM", warehId, errorHolder);
				enableRedo = progress.equals("CN") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_REDO", warehId, errorHolder);
				enableCheck = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_CHECK", warehId, errorHolder);
				enableUncheck = progress.equals("CK")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_UNCHECK", warehId, errorHolder);
				enableSuspend = !suspended
						&& !cancelled
						&& !progress.equals("EX")
						&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_SUSPEND", warehId, errorHolder);
				enableResume = suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_RESUME", warehId, errorHolder);
				enableAbolish = !cancelled
						&& (progress.equals("PG")
								|| progress.equals("CN") || progress
								.equals("CK"))
						&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_ABOLISH", warehId, errorHolder);
				enableExecute = progress.equals("CK") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_EXECUTE", warehId, errorHolder);
			}

		// Each action is first set to the opposite value. AbstractAction fires a property change
		// only when the value really changes, so this pair always notifies listeners such as the
		// menu items and ends on the computed value.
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
		this.executeAction.setEnabled(!enableExecute);
		this.executeAction.setEnabled(enableExecute);
	}

	@Override
	protected void showDetailStatus() {
		super.showDetailStatus();
	}

	/**
	 * The four frame-wide rights are checked with Global.UNKNOWN_ID rather than a warehouse.
	 * Warehouse-specific checks happen in showRowStatus and in the warehouse dialog.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorHolder = new VariantHolder();

		this.canView = SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_VIEW", Global.UNKNOWN_ID,
				errorHolder);
		this.canInsert = SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_ADD", Global.UNKNOWN_ID,
				errorHolder);
		this.canModify = SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_MODIFY", Global.UNKNOWN_ID,
				errorHolder);
		this.canDelete = SysUserPaHelper.validate(null, "ASSEMBLY_NOTE_DELETE", Global.UNKNOWN_ID,
				errorHolder);
	}

	/**
	 * A note can be deleted in PG or CN but modified only in PG (canModifyRow). Both refuse
	 * suspended or cancelled notes.
	 */
	protected boolean canDeleteRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));

		return (progress.equals("PG") || progress.equals("CN"))
				&& !suspended && !cancelled;
	}

	@Override
	protected boolean canModifyRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));

		return progress.equals("PG") && !suspended
				&& !cancelled;
	}

	/**
	 * Tells the info panel which product the detail cursor is on, and only while that panel is
	 * enabled. A spread-out row stands for a class, color and edition, so those three are sent; in
	 * flat mode the exact PART_ID is sent.
	 */
	private void sendAssistEvent() {
		if (assistInfoCheckBox.isSelected()) {
			HashMap eventKeys = new HashMap();
			if (spreadOutCheckBox.isSelected()) {
				eventKeys.put("PROD_CLS_ID", this.tdDetailDataSet
						.getBigDecimal("PART_CLS_ID"));
				eventKeys.put("COLOR_ID", this.tdDetailDataSet
						.getBigDecimal("COLOR_ID"));
				eventKeys.put("EDITION", this.tdDetailDataSet
						.getString("EDITION"));
			} else {
				eventKeys.put("PROD_ID", this.detailDataSet
						.getBigDecimal("PART_ID"));
			}

			this.pssInfoPanel.sendEvent(eventKeys);
		}
	}

	/**
	 * Keeps the warehouse scope of the info panel, and through it the product input panel, in line
	 * with the note's warehouse.
	 */
	private void syncWarehouseScope() {
		BigDecimal warehId = Global.UNKNOWN_ID;
		if (!this.masterDataSet.isNull("WAREH_ID"))
			warehId = this.masterDataSet.getBigDecimal("WAREH_ID");

		BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
				.getEnv("OWNER_ID");

		boolean needRefresh = false;

		// The first call, with an empty unit scope, always builds the scope. Later calls rebuild
		// it only when the warehouse changed and the mode is not C, so under C the first build is
		// kept.
		if (this.pssInfoPanel.getUnitScope().recordCount() == 0) {
			this.pssInfoPanel.addCompany(ownerId);
			needRefresh = true;
		} else if (warehId.compareTo(this.lastWarehId) != 0 && !this.warehScope.equals("C"))
			needRefresh = true;

		if (needRefresh) {
			this.pssInfoPanel.removeWarehouses(ownerId);

			// W always narrows the scope to the note's warehouse, and D does so only when the note
			// has one. Otherwise, including under C, all of the owner's warehouses are added.
			if (this.warehScope.equals("W") || //
					(this.warehScope.equals("D") && !this.masterDataSet.isNull("WAREH_ID")))
				this.pssInfoPanel.addWarehouses(new BigDecimal[] { this.masterDataSet.getBigDecimal("WAREH_ID") });
			else
				this.pssInfoPanel.addWarehouses(ownerId);

			this.pssInfoPanel.refreshUnitScope();
			this.productInputPanel.setUnitScope(this.pssInfoPanel
					.getUnitScope());
			this.productInputPanel.refreshUnitScope();

			// Points both panels at the note's warehouse only when there is a row to read, that
			// is, the master is not empty or a new row is being edited, and WAREH_ID is set.
			if (!(this.masterDataSet.isEmpty() && !this.masterDataSet.isEditingNewRow()) && //
					!this.masterDataSet.isNull("WAREH_ID")) {
				this.pssInfoPanel.setUnitId(this.masterDataSet
						.getBigDecimal("WAREH_ID"));
				this.productInputPanel.setUnitId(this.masterDataSet
						.getBigDecimal("WAREH_ID"));
			}
		}

		// Stored even when nothing was rebuilt, so the next comparison is against this call's
		// warehouse.
		this.lastWarehId = warehId;
	}

	/**
	 * Recomputes PART_VAL from PART_UNIT_PRICE times PART_QTY, multiplied as doubles, on the
	 * changed column's data set: price 2.5 and quantity 4 give 10. A null quantity always nulls
	 * the value. A null price nulls it when the changed column is the price or the quantity, which
	 * are the only two columns whose listeners call this method.
	 */
	private void updatePartValue(Column column) {
		DataSet dataSet = column.getDataSet();
		String columnName = column.getColumnName();

		if (dataSet.isNull("PART_QTY"))
			dataSet.setAssignedNull("PART_VAL");
		else if (columnName.equals("PART_QTY")
				|| columnName.equals("PART_UNIT_PRICE")) {
			if (dataSet.isNull("PART_UNIT_PRICE"))
				dataSet.setAssignedNull("PART_VAL");
			else
				dataSet
						.setBigDecimal(
								"PART_VAL",
								new BigDecimal(dataSet.getBigDecimal(
										"PART_UNIT_PRICE")
										.doubleValue()
										* dataSet.getBigDecimal(
												"PART_QTY")
												.doubleValue()));
		}
	}

	/**
	 * Same rule for the master row: ASPD_VAL from ASPD_UNIT_PRICE and ASPD_QTY, for example 12.5
	 * times 2 gives 25.
	 */
	private void updateAspdValue(Column column) {
		DataSet dataSet = column.getDataSet();
		String columnName = column.getColumnName();

		if (dataSet.isNull("ASPD_QTY"))
			dataSet.setAssignedNull("ASPD_VAL");
		else if (columnName.equals("ASPD_QTY")
				|| columnName.equals("ASPD_UNIT_PRICE")) {
			if (dataSet.isNull("ASPD_UNIT_PRICE"))
				dataSet.setAssignedNull("ASPD_VAL");
			else
				dataSet
						.setBigDecimal(
								"ASPD_VAL",
								new BigDecimal(dataSet.getBigDecimal(
										"ASPD_UNIT_PRICE")
										.doubleValue()
										* dataSet.getBigDecimal(
												"ASPD_QTY")
												.doubleValue()));
		}
	}

	/**
	 * After the base handling, moves the assistance scope to the newly current note, but only
	 * while one of the panels is shown.
	 */
	@Override
	protected void afterNavigate() {
		super.afterNavigate();

		if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible())
			this.syncWarehouseScope();
	}

	/**
	 * Registers printing of the current note, identified by UNIT_ID and ASN_NUM, with
	 * DocPrintHelper. A refusal aborts with the server text as a RuntimeException.
	 */
	protected void prepareReport() {
		VariantHolder errorHolder = new VariantHolder();
		if (!DocPrintHelper.register(
				"ASN",
				this.masterDataSet.getBigDecimal("UNIT_ID"),
				this.masterDataSet.getString("ASN_NUM"),
				errorHolder))
			throw new RuntimeException((String) errorHolder.value);
	}

	/**
	 * The detailIndex report property is 1-based: a value of 1 selects detailDataSets.get(0). A
	 * missing or non-numeric value makes Integer.parseInt throw NumberFormatException.
	 */
	protected Object buildReportDataSource(String reportKey) {
		return this.detailDataSets.get(Integer.parseInt(ReportBuilder
				.getProperty("ASN", reportKey, "detailIndex")) - 1);
	}

	/**
	 * Checked in this order, so only the first missing value is reported: warehouse, product code,
	 * location-adopted description, unit price, quantity. Text columns count as missing when empty
	 * and numeric ones when null. For the last three, the basic tab is selected before the
	 * exception names the field.
	 */
	@Override
	protected void validateMaster(ReadWriteRow master, ReadRow aux)
			throws Exception {
		if (master.getString("WAREH_NUM").length() == 0)
			throw new ColumnRequiredException(master
					.getColumn("WAREH_NUM"), this.warehNumField);

		if (master.getString("ASPD_CODE").length() == 0)
			throw new ColumnRequiredException(master
					.getColumn("ASPD_CODE"), this.aspdCodeField);

		if (master.getString("LOC_ADOPTED_DESC").length() == 0) {
			if (this.detailPane.getSelectedComponent() != this.basicPanel)
				this.detailPane.setSelectedComponent(this.basicPanel);
			throw new ColumnRequiredException(master
					.getColumn("LOC_ADOPTED_DESC"), this.locAdoptedDescField);
		}

		if (master.isNull("ASPD_UNIT_PRICE")) {
			if (this.detailPane.getSelectedComponent() != this.basicPanel)
				this.detailPane.setSelectedComponent(this.basicPanel);
			throw new ColumnRequiredException(master
					.getColumn("ASPD_UNIT_PRICE"), this.aspdUnitPriceField);
		}

		if (master.isNull("ASPD_QTY")) {
			if (this.detailPane.getSelectedComponent() != this.basicPanel)
				this.detailPane.setSelectedComponent(this.basicPanel);
			throw new ColumnRequiredException(master
					.getColumn("ASPD_QTY"), this.aspdQtyField);
		}
	}

	/**
	 * Applies only to flat detail rows. PART_CODE, PART_UNIT_PRICE, PART_QTY and PART_VAL must be
	 * present, and each failure selects the detail tab first.
	 */
	protected void validateDetail(DataSet detail, ReadWriteRow row,
			ReadRow aux) throws Exception {
		if (detail == detailDataSet) {
			if (row.getString("PART_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(row
						.getColumn("PART_CODE"), this.detailTable);
			}

			if (row.isNull("PART_UNIT_PRICE")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(row
						.getColumn("PART_UNIT_PRICE"), this.detailTable);
			}

			if (row.isNull("PART_QTY")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(row
						.getColumn("PART_QTY"), this.detailTable);
			}

			if (row.isNull("PART_VAL")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(row
						.getColumn("PART_VAL"), this.detailTable);
			}

			if (row.isNull("LINE_NUM") || detail.isEditingNewRow())
				row.setBigDecimal("LINE_NUM", detail.getBigDecimal(
						"MAX_LINE_NUM").add(BigDecimal.ONE));
		}
	}

	/**
	 * Adds one row with quantity 1 for each product picked in a multi-select dialog, and a null
	 * result returns without changes. An empty new row at the cursor is cancelled first, and any
	 * other pending edit is posted. Prices come from the PART_CODE listener in flat mode and from
	 * the explicit fetchUnitPrice call in spread-out mode.
	 */
	protected void detailBatch() {

		RecordSet recordSet = ProductSelectDialog.select(this, null, true, false);
		if (recordSet == null)
			return;

		if (this.detailDataSet.isEditingNewRow() && this.detailDataSet.isNull("PART_ID")) {
			this.detailDataSet.cancel();
		} else {
			this.detailDataSet.post();
		}

		for (int i = 0; i < recordSet.recordCount(); ++i) {
			// Set before PART_CODE so the PART_CODE listener reuses the record instead of querying
			// the server.
			this.partRecord = recordSet.getRecord(i);

			this.detailDataSet.insertRow(false);
			this.detailDataSet.setString("PART_CODE", this.partRecord.getField(
					"PROD_CODE").getString());

			if (this.detailTable.getDataSet() == this.tdDetailDataSet) {
				try {
					// The PART_CODE listener cleared partRecord; fetchUnitPrice needs it for TP.
					this.partRecord = recordSet.getRecord(i);
					this.fetchUnitPrice(this.detailDataSet);
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				} finally {
					this.partRecord = null;
				}
			}

			// Quantity is set last, so PART_VAL is computed from the price already set.
			this.detailDataSet.setBigDecimal("PART_QTY", BigDecimal.ONE);
			this.detailDataSet.post();
		}
	}

	/**
	 * Returns the owner id and the trimmed note number from the search field, or null when the
	 * field is empty. A field holding only spaces is not empty, so it yields an empty number.
	 */
	protected Object buildSearchKey() throws Exception {
		BigDecimal currentOwnerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		if (this.searchField.getText().length() > 0) {
			return new Object[] { currentOwnerId, this.searchField.getText().trim() };
		} else {
			return null;
		}
	}

	/**
	 * Looks up a unit price for the row's PART_CLS_ID, which must already be set, and writes it to
	 * PART_UNIT_PRICE. PP uses PurchasePrice and SP uses SalesPrice. UC uses StockCost.getByUnit
	 * for the note's unit. TP uses the LST_PRICE of partRecord, or of prodClsRecord when
	 * partRecord is null, and any other source uses RetailPrice for the warehouse. A failed lookup
	 * leaves the current price as it is.
	 */
	private void fetchUnitPrice(DataSet dataSet) throws Exception {
		// With no warehouse on the note, Global.GLOBAL_ID is used. Only the RetailPrice lookup
		// passes the warehouse on; the others pass GLOBAL_ID.
		BigDecimal warehId = this.masterDataSet
				.isNull("WAREH_ID") ? Global.GLOBAL_ID
				: this.masterDataSet.getBigDecimal("WAREH_ID");
		BigDecimal clsId = dataSet.getBigDecimal("PART_CLS_ID");
		BigDecimal ownerId = this.masterDataSet.getBigDecimal("UNIT_ID");

		VariantHolder errorHolder = new VariantHolder();

		// The price is looked up again only when warehouse or class changed.
		if (!warehId.equals(this.lastPriceWarehId) || !clsId.equals(this.lastPriceClsId)) {
			VariantHolder dataHolder = new VariantHolder();

			if (this.priceSource.trim().equals("PP"))
				if (new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(PurchasePrice.class).get(ownerId,
						Global.GLOBAL_ID,
						"SP", null, clsId,
						dataHolder, errorHolder))
					this.priceValue = (PriceValue) dataHolder.value;
				else
					this.priceValue = null;
			else if (this.priceSource.trim().equals("SP"))
				if (new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(SalesPrice.class).get(ownerId,
						Global.GLOBAL_ID,
						"SP", null, clsId,
						dataHolder, errorHolder))
					this.priceValue = (PriceValue) dataHolder.value;
				else
					this.priceValue = null;
			else if (this.priceSource.trim().equals("UC")) {
				StockCost cost = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(StockCost.class);
				VariantHolder costHolder = new VariantHolder();
				if (cost.getByUnit(ownerId,
						Global.GLOBAL_ID, clsId,
						costHolder, errorHolder)) {
					this.priceValue = new PriceValue();
					this.priceValue.unitPrice = (BigDecimal) costHolder.value;
				} else
					this.priceValue = null;
			} else if (this.priceSource.trim().equals("TP")) {
				this.priceValue = new PriceValue();
				this.priceValue.unitPrice = this.partRecord != null ? //
				this.partRecord.getField("LST_PRICE").getNumber() : this.prodClsRecord.getField("LST_PRICE").getNumber();
			} else {
				if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(RetailPrice.class).get(ownerId, warehId,
						"PB", clsId, dataHolder,
						errorHolder)) {
					this.priceValue = null;
				} else {
					this.priceValue = (PriceValue) dataHolder.value;
				}
			}
		}
		// The key is stored even after a failed lookup, so the same warehouse and class reuse the
		// null result without asking again. Under TP, a cache hit reuses the earlier record's
		// price. Example: two consecutive parts of class 7 in the same warehouse cause one server
		// call.
		this.lastPriceWarehId = warehId;
		this.lastPriceClsId = clsId;

		// A null priceValue keeps whatever PART_UNIT_PRICE already holds.
		if (this.priceValue != null)
			dataSet.setBigDecimal("PART_UNIT_PRICE", this.priceValue.unitPrice);
	}

	/**
	 * Abolish is the only operation that asks the user to confirm before runOperation.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// 0 = yes/no option, 3 = question message, 0 = yes
			if (JOptionPane.showConfirmDialog(
					AssemblyNoteFrame.this,
					MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("ASN")),
					AssemblyNoteFrame.this.getTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;

			AssemblyNoteFrame.this.runOperation(AssemblyNoteFrame.this.abolishAction);
		}
	}

	/**
	 * Like the other plain actions, it passes itself to runOperation, whose class test maps it to
	 * the AssemblyNote method of the same name.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			AssemblyNoteFrame.this.runOperation(AssemblyNoteFrame.this.checkAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			AssemblyNoteFrame.this.runOperation(AssemblyNoteFrame.this.confirmAction);
		}
	}

	/**
	 * Shows or hides the info panel. When shown, it catches up on the warehouse scope and the
	 * current detail row, because events are only sent while the panel is enabled.
	 */
	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
			if (pssInfoPanel.isVisible()) {
				syncWarehouseScope();
				sendAssistEvent();
			}
		}
	}

	/**
	 * Shows or hides the product input panel, and when shown it refreshes the warehouse scope it
	 * searches in.
	 */
	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			productInputPanel.setVisible(assistInputCheckBox.isSelected());
			if (productInputPanel.isVisible())
				syncWarehouseScope();
		}
	}

	/**
	 * Offers every product color when the row has no class yet, and otherwise only the colors of
	 * that class. The picked record is kept in colorRecord for the COLOR_ID validate listener, and
	 * the returned value is its COLOR_CODE.
	 */
	private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;

			if (dataSet.isNull("PART_CLS_ID"))
				recordSet = ProductColorSelectDialog.select(AssemblyNoteFrame.this, null, false, false);
			else
				recordSet = ColorInProductSelectDialog.select(AssemblyNoteFrame.this,
						dataSet.getBigDecimal("PART_CLS_ID"), false);

			if (recordSet != null) {
				colorRecord = recordSet.getRecord(0);

				Variant newValue = new Variant(16);
				newValue.setString(colorRecord.getField("COLOR_CODE").getString());

				return newValue;
			}

			return null;
		}
	}

	/**
	 * Completes a row from a chosen color. It does nothing for null values and while partRecord or
	 * prodClsRecord is set, because COLOR_ID is then being filled by the part or class listener.
	 */
	private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws RemoteException {
			if (partRecord != null || prodClsRecord != null
					|| value.isNull())
				return;

			// Without a dialog record, the color is looked up by class id and COLOR_ID, so the
			// class must already be known.
			if (colorRecord == null) {
				if (dataSet.isNull("PART_CLS_ID"))
					throw new ColumnRequiredException(dataSet
							.getColumn("PROD_CLS_CODE"));

				VariantHolder recordSetHolder = new VariantHolder();
				VariantHolder errorHolder = new VariantHolder();

				if (!ProductColorHelper.get(
						new Object[] {
								dataSet.getBigDecimal("PART_CLS_ID"),
								value.getBigDecimal() },
						recordSetHolder, errorHolder))
					throw new RuntimeException((String) errorHolder.value);

				colorRecord = ((RecordSet) recordSetHolder.value)
						.getRecord(0);
			}

			try {
				// A row that had no class takes the class, name, spec group and decimals from the
				// color record.
				if (dataSet.isNull("PART_CLS_ID")) {
					dataSet.setBigDecimal("PART_CLS_ID", colorRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PART_CLS_CODE", colorRecord
							.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PART_NAME", colorRecord
							.getField("PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", colorRecord
							.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", colorRecord
							.getField("QTY_DIGIT").getNumber());
				}

				// EDITION is overwritten only when the record carries one fixed edition, meaning
				// not MULTI_EDITION and not null, that differs from the row's. Otherwise the row
				// keeps its edition.
				String edition = BoolStr.getBoolean(colorRecord.getField(
						"MULTI_EDITION").getString())
						|| colorRecord.getField("EDITION").isNull()
						|| colorRecord.getField("EDITION").getString().equals(
								dataSet.getString("EDITION")) ? //
						null
								: colorRecord.getField("EDITION").getString();

				if (edition != null)
					dataSet.setString("EDITION", edition);
			} finally {
				// Cleared in finally so no later validate reuses this record, even after a
				// failure.
				colorRecord = null;
			}
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {

		/**
		 * Lists the editions of the row's class; with no class it returns null without opening a
		 * dialog.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			if (dataSet.isNull("PART_CLS_ID"))
				return null;
			RecordSet recordSet = EditionInProductSelectDialog.select(AssemblyNoteFrame.this,
					dataSet.getBigDecimal("PART_CLS_ID"), false);
			if (recordSet != null) {
				editionRecord = recordSet.getRecord(0);

				Variant newValue = new Variant(16);
				newValue.setString(editionRecord.getField("EDITION").getString());

				return newValue;
			}

			return null;
		}
	}

	/**
	 * Acts only in flat mode; in spread-out mode the TdDataSet listener sends the event, so each
	 * mode has one source.
	 */
	private class DetailDataSetNavigationListener implements NavigationListener {

		public void navigated(NavigationEvent e) {
			if (!spreadOutCheckBox.isSelected())
				sendAssistEvent();
		}

	}

	/**
	 * Resolves a typed or picked class code. It does nothing while partRecord or colorRecord is
	 * set, because the code is then being filled by those listeners. An empty code clears the
	 * class, its extended columns, color and edition. Otherwise the class record is fetched unless
	 * the dialog supplied one, and the typed text is replaced by the stored code.
	 */
	private class DetailDataSetPartClsCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if (partRecord != null || colorRecord != null)
				return;

			String clsCode = value.getString();
			if (clsCode.length() == 0) {
				dataSet.setAssignedNull("PART_CLS_ID");
				dataSet.setAssignedNull("PART_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender
						.clearExtendedColumnValues(classColumnsFormula,
								(StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				if (prodClsRecord == null) {
					VariantHolder recordSetHolder = new VariantHolder();
					TransientRecordSet[] recordSets = new TransientRecordSet[2];
					recordSets[0] = new TransientRecordSet();
					recordSetHolder.value = recordSets;

					VariantHolder errorHolder = new VariantHolder();

					if (!ProductClassHelper.get(clsCode,
							true, AssemblyNoteFrame.this,
							recordSetHolder, errorHolder))
						throw new Exception((String) errorHolder.value);

					prodClsRecord = ((RecordSet[]) recordSetHolder.value)[0]
							.getRecord(0);

					value.setString(prodClsRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				try {
					// PART_CLS_ID is written before fetchUnitPrice, which reads it. prodClsRecord
					// stays set during the call so the TP source can read its LST_PRICE.
					dataSet.setBigDecimal("PART_CLS_ID", prodClsRecord
							.getField("PROD_CLS_ID").getNumber());
					fetchUnitPrice(dataSet);
					dataSet.setString("PART_NAME",
							prodClsRecord.getField("PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID",
							prodClsRecord.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT",
							prodClsRecord.getField("QTY_DIGIT").getNumber());

					DocProductClassColumnsExtender.fillInExtendedColumnValues(
							classColumnsFormula,
							(StorageDataSet) dataSet,
							prodClsRecord);

					// Color and edition are filled only when the class has a single fixed one.
					// Writing COLOR_ID while prodClsRecord is set makes the COLOR_ID listener skip
					// its own lookup.
					BigDecimal colorId = BoolStr.getBoolean(prodClsRecord.getField("MULTI_COLOR")
							.getString())
							|| prodClsRecord.getField("COLOR_ID").isNull() ? //
							null
									: prodClsRecord.getField("COLOR_ID")
											.getNumber();
					String edition = BoolStr.getBoolean(prodClsRecord.getField("MULTI_EDITION")
							.getString())
							|| prodClsRecord.getField("EDITION").isNull() ? //
							null
									: prodClsRecord.getField("EDITION").getString();

					if (colorId != null)
						dataSet.setBigDecimal("COLOR_ID", colorId);

					if (edition != null)
						dataSet.setString("EDITION", edition);
				} finally {
					// Cleared in finally so no later validate reuses the record and the other
					// listeners stop skipping.
					prodClsRecord = null;
				}
			}
		}
	}

	/**
	 * Single-select class dialog. The record goes to prodClsRecord, and the class code is
	 * returned.
	 */
	private class DetailDataSetPartClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = ProductClassSelectDialog.select(AssemblyNoteFrame.this, null, false, false);
			if (recordSet != null) {
				prodClsRecord = recordSet.getRecord(0);

				Variant newValue = new Variant(16);
				newValue.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());

				return newValue;
			}

			return null;
		}
	}

	/**
	 * Turns a typed, picked or injected part code into every part column. The server is asked only
	 * when partRecord is null or holds a different PROD_CODE. Records left by a dialog,
	 * detailBatch, the input panel or the spread key listener are therefore reused. The entered
	 * code is then replaced by the stored PROD_CODE.
	 */
	private class DetailDataSetPartCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			String code = value.getString();
			if (code.length() == 0) {
				dataSet.setAssignedNull("PART_ID");
				dataSet.setAssignedNull("PART_CLS_ID");
				dataSet.setAssignedNull("PART_CLS_CODE");
				dataSet.setAssignedNull("PART_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(classColumnsFormula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				if (partRecord == null || //
						!partRecord.getField("PROD_CODE").getString().equals(code)) {
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();

					VariantHolder errorHolder = new VariantHolder();

					if (!ProductHelper.getByNumber(code, true,
							AssemblyNoteFrame.this, recordSetHolder,
							errorHolder))
						throw new Exception((String) errorHolder.value);

					partRecord = ((RecordSet) recordSetHolder.value).getRecord(0);

					value.setString(partRecord.getField("PROD_CODE").getString());
				}

				try {
					// Written while partRecord is still set, so the PART_CLS_CODE and COLOR_ID
					// listeners fired by these writes return early.
					dataSet.setBigDecimal("PART_ID", //
							partRecord.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PART_CLS_ID", //
							partRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PART_CLS_CODE", //
							partRecord.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PART_NAME", //
							partRecord.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", //
							partRecord.getField("QTY_DIGIT").getNumber());
					dataSet.setBigDecimal("COLOR_ID", //
							partRecord.getField("COLOR_ID").getNumber());
					dataSet.setString("SPEC_GRP_ID", //
							partRecord.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("SPEC_ID", //
							partRecord.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION", //
							partRecord.getField("EDITION").getString());

					// Only the flat view fetches a price here; in spread-out mode the callers do
					// it themselves.
					if (dataSet == detailDataSet && detailTable.getDataSet() == detailDataSet)
						fetchUnitPrice(dataSet);
				} finally {
					// Cleared in finally so the next code entered starts without a stale record.
					partRecord = null;
				}
			}
		}
	}

	/**
	 * Single-select product dialog. The record goes to partRecord for the PART_CODE listener, and
	 * the product code is returned.
	 */
	private class DetailDataSetPartCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = ProductSelectDialog.select(AssemblyNoteFrame.this,
					null, false, false);
			if (recordSet != null) {
				partRecord = recordSet.getRecord(0);

				Variant newValue = new Variant(16);
				newValue.setString(partRecord.getField("PROD_CODE").getString());

				return newValue;
			}

			return null;
		}
	}

	/**
	 * Rejects negative quantities unless negativeQtyAllowed is set, then rounds half-up to the
	 * row's QTY_DIGIT. With 2 digits, 1.005 becomes 1.01; with 0 digits, 2.5 becomes 3. QTY_DIGIT
	 * must be set, which the part, class or color listener does.
	 */
	private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			updatePartValue(column);
		}

		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull()) {
				if (!negativeQtyAllowed
						&& value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
					throw new DataSetException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("ASN_DTL.PART_QTY"),
							Integer.valueOf(0)));

				value.setBigDecimal(value.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Recomputes PART_VAL whenever the unit price changes.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			updatePartValue(column);
		}
	}

	/**
	 * Switches the detail table between flat rows and the spread-out view. The current edit is
	 * posted first. If that fails, the check box is put back and nothing is switched; the error
	 * goes to the registered exception listeners, or is rethrown when there are none.
	 */
	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				spreadOutCheckBox.setSelected(!spreadOutCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));
				else
					throw ex;

				return;
			}

			if (spreadOutCheckBox.isSelected()) {
				// The TdDataSet is attached to detailDataSet only while spread out, and
				// detailTdDataSets records the pairing for the base frame.
				tdDetailDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(tdDetailDataSet);

				detailTdDataSets.put(detailDataSet, tdDetailDataSet);
			} else {
				tdDetailDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);

				detailTdDataSets.remove(detailDataSet);
			}

			pssInfoPanel.setDetailVisible(spreadOutCheckBox.isSelected());

			detailTable.getDataSet().goToRow(
					detailTable.getDataSet().getRow());

			showDetailStatus();
		}
	}

	/**
	 * Acts only in spread-out mode, mirroring the flat-mode listener.
	 */
	private class DetailTdDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			if (spreadOutCheckBox.isSelected())
				sendAssistEvent();
		}
	}

	/**
	 * Turns a spread key (class code, color code, spec number, edition) back into a product code
	 * on the underlying row. If the class or the spec number is empty, PART_CODE is nulled.
	 * Otherwise the product is looked up with the spec number prefixed by #. partRecord is set
	 * before PART_CODE so that listener reuses it, and any failure surfaces as a DataSetException.
	 */
	private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		public void validate(TdDataSet tdDataSet, ReadWriteRow key) {
			if (key.getString("PART_CLS_CODE").length() == 0
					|| key.getString("SPEC_NUM").length() == 0) {
				tdDataSet.getDataSet().setAssignedNull("PART_CODE");
			} else {
				VariantHolder recordSetHolder = new VariantHolder();
				recordSetHolder.value = new TransientRecordSet();

				VariantHolder errorHolder = new VariantHolder();

				try {
					if (!ProductHelper.getByNumber(new Object[] {
							key.getString("PART_CLS_CODE"),
							key.getString("COLOR_CODE"), "#" + key.getString("SPEC_NUM"),
							key.getString("EDITION") }, false, null,
							recordSetHolder, errorHolder))
						throw new Exception((String) errorHolder.value);

					partRecord = ((RecordSet) recordSetHolder.value)
							.getRecord(0);

					tdDataSet.getDataSet().setString("PART_CODE",
							partRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			}
		}
	}

	private class ExecuteAction extends AbstractAction {
		ExecuteAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
		}

		public void actionPerformed(ActionEvent e) {
			AssemblyNoteFrame.this.runOperation(AssemblyNoteFrame.this.executeAction);
		}
	}

	/**
	 * Resolves the product code of the master row. An empty code nulls the value, ASPD_ID and
	 * ASPD_NAME. Otherwise aspdRecord from the dialog is reused when its PROD_CODE matches; if
	 * not, the server is asked and the code is replaced by the stored one. ASPD_ID, ASPD_NAME and
	 * QTY_DIGIT come from the record, and QTY_DIGIT then governs ASPD_QTY rounding.
	 */
	private class MasterDataSetAspdCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String code = value.getString();
			if (code.length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("ASPD_ID");
				dataSet.setAssignedNull("ASPD_NAME");
			} else {
				if (aspdRecord == null
						|| !aspdRecord.getField("PROD_CODE").getString().equals(
								code)) {
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();

					VariantHolder errorHolder = new VariantHolder();

					if (!ProductHelper.getByNumber(code, true,
							AssemblyNoteFrame.this, recordSetHolder,
							errorHolder))
						throw new Exception((String) errorHolder.value);

					aspdRecord = ((RecordSet) recordSetHolder.value)
							.getRecord(0);

					value.setString(aspdRecord.getField("PROD_CODE").getString());
				}

				dataSet.setBigDecimal("ASPD_ID", aspdRecord
						.getField("PROD_ID").getNumber());
				dataSet.setString("ASPD_NAME", aspdRecord.getField(
						"PROD_NAME").getString());
				dataSet.setBigDecimal("QTY_DIGIT", aspdRecord.getField(
						"QTY_DIGIT").getNumber());

				aspdRecord = null;
			}
		}
	}

	/**
	 * Single-select product dialog for the master row. The record goes to aspdRecord, and its code
	 * is returned.
	 */
	private class MasterDataSetAspdCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = ProductSelectDialog.select(AssemblyNoteFrame.this,
					null, false, false);
			if (recordSet != null) {
				aspdRecord = recordSet.getRecord(0);

				Variant newValue = new Variant(16);
				newValue.setString(aspdRecord.getField("PROD_CODE").getString());

				return newValue;
			}

			return null;
		}
	}

	/**
	 * Rounds ASPD_QTY half-up to the product's QTY_DIGIT: with 2 digits, 3.456 becomes 3.46.
	 * Unlike PART_QTY, the sign is not checked here.
	 */
	private class MasterDataSetAspdQtyColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			updateAspdValue(column);
		}

		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull())
				value
						.setBigDecimal(value.getBigDecimal()
								.setScale(
										dataSet.getBigDecimal("QTY_DIGIT")
												.intValue(),
										BigDecimal.ROUND_HALF_UP));
		}
	}

	private class MasterDataSetAspdUnitPriceColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			updateAspdValue(column);
		}
	}

	/**
	 * Every new note belongs to the session's owner unit; its id, code and name are copied from
	 * the consumer environment.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	/**
	 * Runs after LOC_ADOPTED changes, including when the WAREH_NUM listener sets it. F nulls the
	 * location columns, and showRowStatus then locks or unlocks the location field.
	 */
	private class MasterDataSetLocAdoptedColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (dataSet.getString("LOC_ADOPTED").equals("F")) {
				dataSet.setAssignedNull("LOC_ID");
				dataSet.setAssignedNull("LOC_NUM");
				dataSet.setAssignedNull("LOC_NAME");
			}

			showRowStatus();
		}
	}

	/**
	 * Resolves a location number within the note's warehouse, reusing locRecord from the dialog
	 * when its LOC_NUM matches. An empty value nulls the column, LOC_ID and LOC_NAME. A failed
	 * lookup is rethrown as a DataAwareException tied to locNumField.
	 */
	private class MasterDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("LOC_ID");
				dataSet.setAssignedNull("LOC_NAME");
			} else {
				if (locRecord == null
						|| !locRecord.getField("LOC_NUM")
								.getString().equals(value.getString())) {
					Location facade = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Location.class);

					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorHolder = new VariantHolder();

					try {
						if (!facade.get(dataSet.getBigDecimal("WAREH_ID"),
								value.getString(), recordSetHolder,
								errorHolder))
							throw new Exception((String) errorHolder.value);

						locRecord = ((RecordSet) recordSetHolder.value)
								.getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(),
								column, locNumField);
					}
				}

				dataSet.setBigDecimal("LOC_ID", locRecord
						.getField("LOC_ID").getNumber());
				dataSet.setString("LOC_NAME", locRecord.getField(
						"LOC_NAME").getString());

				locRecord = null;
			}
		}
	}

	/**
	 * The dialog lists only the locations of the note's current warehouse.
	 */
	private class MasterDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = LocationSelectDialog.select(AssemblyNoteFrame.this,
					masterDataSet.getBigDecimal("WAREH_ID"), null,
					false, false);

			if (recordSet != null) {
				locRecord = recordSet.getRecord(0);

				Variant newValue = new Variant(16);
				newValue.setString(recordSet.getRecord(0).getField(
						"LOC_NUM").getString());

				return newValue;
			}

			return null;
		}
	}

	/**
	 * validate resolves the warehouse and copies its data. changed runs after the new value is
	 * stored and rebuilds the assistance scope from the new WAREH_ID when a panel is shown.
	 */
	private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
				syncWarehouseScope();
		}

		/**
		 * An empty value nulls only the column, WAREH_ID and WAREH_NAME. Otherwise a WH unit under
		 * the note's UNIT_ID is fetched unless warehRecord from the dialog matches, and a
		 * Warehouse lookup supplies LOC_ADOPTED. Setting LOC_ADOPTED fires its listener, which
		 * clears the location when the value is F. Lookup failures become DataAwareExceptions tied
		 * to warehNumField.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
			} else {
				VariantHolder recordSetHolder = new VariantHolder();
				recordSetHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();

				if (warehRecord == null
						|| !warehRecord.getField("UNIT_NUM")
								.getString().equals(value.getString())) {
					try {
						if (!SysUnitHelper.get(
								dataSet.getBigDecimal("UNIT_ID"), value.toString(),
								"WH", true,
								AssemblyNoteFrame.this, recordSetHolder,
								errorHolder))
							throw new Exception((String) errorHolder.value);

						warehRecord = ((RecordSet) recordSetHolder.value)
								.getRecord(0);

						value.setString(warehRecord.getField(
								"UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(),
								column, warehNumField);
					}
				}

				// The same holders are reused, and recordSetHolder now receives the warehouse
				// record.
				Warehouse warehouse = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(Warehouse.class);

				try {
					if (!warehouse.get(
							warehRecord.getField("UNIT_ID").getNumber(), recordSetHolder,
							errorHolder))
						throw new Exception((String) errorHolder.value);

					dataSet.setString("LOC_ADOPTED",
							((RecordSet) recordSetHolder.value).getRecord(0)
									.getField("LOC_ADOPTED")
									.getString());
				} catch (Exception e) {
					throw new DataAwareException(1004, e.getMessage(),
							column, warehNumField);
				}

				dataSet.setBigDecimal("WAREH_ID",
						warehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", warehRecord
						.getField("UNIT_NAME").getString());
				warehRecord = null;

				// Moves the product input panel to the new warehouse even while the panel is
				// hidden.
				productInputPanel.setUnitId(dataSet
						.getBigDecimal("WAREH_ID"));
			}
		}
	}

	/**
	 * Passes the ASSEMBLY_NOTE_ADD privilege to the dialog for a new note and ASSEMBLY_NOTE_MODIFY
	 * otherwise. The picked unit is stored for the validate listener.
	 */
	private class MasterDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = SysOwnerUnitSelectDialog.select(AssemblyNoteFrame.this, //
					dataSet.getBigDecimal("UNIT_ID"), //
					"WH", null, false, true,
					dataSet.isEditingNewRow() ? "ASSEMBLY_NOTE_ADD"
							: "ASSEMBLY_NOTE_MODIFY");

			if (recordSet != null) {
				warehRecord = recordSet.getRecord(0);

				Variant newValue = new Variant(16);
				newValue.setString(warehRecord.getField(
						"UNIT_NUM").getString());

				return newValue;
			}

			return null;
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			AssemblyNoteFrame.this.runOperation(AssemblyNoteFrame.this.redoAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			AssemblyNoteFrame.this.runOperation(AssemblyNoteFrame.this.resumeAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			AssemblyNoteFrame.this.runOperation(AssemblyNoteFrame.this.suspendAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			AssemblyNoteFrame.this.runOperation(AssemblyNoteFrame.this.uncheckAction);
		}
	}

}
