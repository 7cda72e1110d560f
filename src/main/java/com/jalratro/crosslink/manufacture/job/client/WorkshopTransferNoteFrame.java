/*
 * Edits workshop transfer notes in a master-detail frame. Each note names a manufacture order plus
 * a source and a target workshop and work procedure, and its detail rows list products with
 * quantities. initComponents builds the master and detail columns, their pick lists and listeners,
 * and the form; prepareData fetches code tables and parameters, which prepared loads into lookup
 * sets and the spread view. Pickers, the assist input panel, batch add and the spread key listener
 * park a looked-up record in a shared field such as productRecord, and the matching column change
 * listener fills dependent columns from it (or from a server lookup when none is parked) and then
 * resets it. showRowStatus enables seven workflow actions from each note's PROGRESS, SUSPENDED and
 * CANCELLED values and the user's rights. runNoteAction calls the matching remote method for every
 * selected note and reloads the notes in the worker's hook.
 */
package com.jalratro.crosslink.manufacture.job.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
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
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.manufacture.config.client.WorkProcedureFrame;
import com.jalratro.crosslink.manufacture.config.intf.WorkProcedure;
import com.jalratro.crosslink.manufacture.document.client.WorkshopFrame;
import com.jalratro.crosslink.manufacture.document.intf.Workshop;
import com.jalratro.crosslink.manufacture.job.intf.WorkshopTransferNote;
import com.jalratro.crosslink.manufacture.order.client.ManufactureOrderFrame;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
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
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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

/**
 * masterDataSet, detailDataSet, listTable, detailTable, worker, masterLoading, conditionItems and
 * the can* flags are not declared here, so they come from MasterDetailFrame. The overridden
 * methods are the hooks through which this frame adds its own columns, rules and actions to that
 * base.
 */
public class WorkshopTransferNoteFrame extends MasterDetailFrame {
	
	/**
	 * Each action object is also the argument runNoteAction receives, and its class alone decides
	 * which remote method is called. So the seven fields must stay one instance per action class,
	 * and the menu items and status code must use these same instances.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * Manufacture order chosen in the picker or found by the MFO_NUM change listener. When its
	 * MFO_NUM equals the typed number, the listener skips the server call. The listener sets it to
	 * null only on failure, so after a successful check it keeps the last accepted order.
	 */
	private Record mfoRecord = null;

	/**
	 * Pending source workshop from the picker. The FROM_WS_NUM change listener uses it when its
	 * WS_NUM matches the typed value, fills FROM_WS_ID and FROM_WS_NAME from it, and then sets it
	 * back to null.
	 */
	private Record fromWsRecord = null;

	/**
	 * Pending source work procedure. It follows the same pick-then-consume cycle as fromWsRecord,
	 * keyed on WPC_NUM, through the FROM_WPC_NUM change listener.
	 */
	private Record fromWpcRecord = null;

	/**
	 * Pending target workshop, consumed and reset by the TO_WS_NUM change listener in the same way
	 * as the source one.
	 */
	private Record toWsRecord = null;

	/**
	 * Pending target work procedure, consumed and reset by the TO_WPC_NUM change listener.
	 */
	private Record toWpcRecord = null;

	/**
	 * Shared hand-off for a product row. The product picker, the assist input, detailBatch and the
	 * spread key listener set it just before PROD_CODE changes. The PROD_CODE listener fills the
	 * row from it and clears it in a finally block. While it is non-null, the class and color
	 * listeners do nothing, because the product listener writes those columns itself.
	 */
	private Record productRecord = null;

	/**
	 * Color picked in the color picker, read by the COLOR_ID change listener, which clears it when
	 * done. While it is set, the class code listener stands aside.
	 */
	private Record colorRecord = null;

	/**
	 * Edition record chosen in the edition picker; the picker returns only its EDITION code to the
	 * cell.
	 */
	private Record editionRecord = null;

	/**
	 * Days covered by the default list filter, from DEFAULT_DAYS_IN_DOC_FILTER. initializeFilter
	 * applies a range only when this is above 0, so the initial -1 means no default range.
	 */
	private int defaultDocDays = -1;
	
	private JdbLabel chkrNameLabel;

	private JdbLabel oprNumLabel;

	private JdbTextField chkTimeField;

	private JLabel chkTimeLabel;

	private JdbTextField opTimeField;

	private JLabel opTimeLabel;

	/**
	 * Decides the detail view. When selected, the table shows tdDataSet (the spread view over
	 * detailDataSet), and sendAssistInfo and the two navigation listeners switch to the spread-row
	 * keys.
	 */
	private JCheckBox spreadCheckBox;

	/**
	 * Shows or hides productInputPanel; prepared clicks it on when PRODUCT_INPUT_DEFAULT_VISIBLE
	 * is true.
	 */
	private JCheckBox assistInputCheckBox;

	/**
	 * Shows or hides pssInfoPanel. sendAssistInfo does nothing while it is cleared, so navigation
	 * sends no events to a hidden panel.
	 */
	private JCheckBox assistInfoCheckBox;

	private JPanel basicInfoPanel;

	private PssInfoPanel pssInfoPanel;

	private ProductInputPanel productInputPanel;

	private JPanel basicFillerPanel;

	private JPanel summaryPanel;

	private JdbTextArea remarksArea;

	private JScrollPane remarksScrollPane;

	private JPanel remarksPanel;

	private JPanel detailFooterNorthPanel;

	private JPanel footerEastPanel;

	private JPanel footerWestPanel;

	private JdbLabel progressDescLabel;

	private JLabel suspendedLabel;

	private JLabel cancelledLabel;

	private JLabel chkrLabel;

	private JdbLabel oprNameLabel;

	private JLabel oprLabel;

	private JMenuItem abolishMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem confirmMenuItem;

	private JLabel wstNumLabel;

	private JLabel docDateLabel;

	private JdbTextField wstNumField;

	private JdbTextField docDateField;

	private JLabel mfoNumLabel;

	private JdbButton mfoFindButton;

	private JPanel mfoPanel;

	private JdbTextField mfoNumField;

	private JLabel fromWsNumLabel;

	private JPanel fromWsPanel;

	private JdbTextField fromWsNumField;

	private JdbButton fromWsFindButton;

	private JLabel wsNameLabel;

	private JdbTextField fromWsNameField;

	private JLabel fromWpcNumLabel;

	private JPanel fromWpcPanel;

	private JdbTextField fromWpcNumField;

	private JdbButton fromWpcFindButton;

	private JLabel fromWpcNameLabel;

	private JdbTextField fromWpcNameField;

	private JLabel toWsNumLabel;

	private JPanel toWsPanel;

	private JdbTextField toWsNumField;

	private JdbButton toWsFindButton;

	private JLabel toWsNameLabel;

	private JdbTextField toWsNameField;

	private JLabel toWpcNumLabel;

	private JPanel toWpcPanel;

	private JdbTextField toWpcNumField;

	private JdbButton toWpcFindButton;

	private JLabel toWpcNameLabel;

	private JdbTextField toWpcNameField;

	private JLabel summaryTtlQtyLabel;

	private JdbLabel summaryQtySumLabel;

	private JLabel basicTtlQtyLabel;

	private JdbTextField basicTtlQtyField;

	private JPanel footerFillerPanel;

	private JdbLabel footerTtlQtySumLabel;

	private JLabel footerTtlQtyLabel;

	/**
	 * Lookup sets filled in prepared. The pick lists built in initComponents read them to turn
	 * code and id columns into descriptions, names and spec fields.
	 */
	private StorageDataSet progressDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet editionDataSet;

	/**
	 * Spread view over detailDataSet. It has no source until spread mode is switched on, and its
	 * keys and value columns are set in prepared.
	 */
	private TdDataSet tdDataSet;

	private StorageDataSet codeDataSet;

	/**
	 * Pending product class from the class picker. The PROD_CLS_CODE change listener uses it, or
	 * fetches one when it is null, and always resets it. While it is set, the COLOR_ID listener
	 * stands aside.
	 */
	private Record prodClassRecord = null;

	/**
	 * Stock limit text for the "WST" document type, taken from the PRODUCT_INPUT_STOCK_LIMIT
	 * pattern table and passed to productInputPanel in prepared.
	 */
	private String stockLimit;

	/**
	 * Whether the input panel freezes on a wrong formula, for "WST"; passed to productInputPanel
	 * in prepared.
	 */
	private boolean lockedAtWrongFormula;

	/**
	 * Formula code for "WST". The extender uses it to add extra product-class columns to the
	 * detail set and to fill or clear them from a class or product record.
	 */
	private String formulaCode;

	/**
	 * Adds a personnel picker to the operator and checker search conditions. One choice gives a
	 * single PRSNL_NUM string; several give a String array. If the dialog is cancelled, nothing is
	 * set and the method returns false.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
			"OPR_NUM", "CHKR_NUM"
		}, new ConditionValuePickable() {
			public boolean pick(ConditionItem item,
				VariantHolder<Object> resultHolder) {
				Object results = null;

				// Both bound items reach this picker, and any other item name leaves results null,
				// so false is returned.
				if ((item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM"))) {
					// The personnel dialog is limited to the session's OWNER_ID. The remaining
					// arguments are passed as given.
					RecordSet records = SysOwnerPersonnelSelectDialog.select(
						WorkshopTransferNoteFrame.this,
						(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "US", null, true, true);

					if (records != null) {
						// If the dialog ever returns an empty, non-null set, getRecord(0) below is
						// reached with no record.
						if (records.recordCount() > 1) {
							results = new String[records.recordCount()];

							for (int i = 0; i < records.recordCount(); i++) {
								((String[]) results)[i] = records.getRecord(i)
									.getField("PRSNL_NUM").getString();
							}
						} else {
							results = records.getRecord(0).getField("PRSNL_NUM")
								.getString();
						}
					}
				}

				// resultHolder is written only when a pick produced a value, so a cancelled dialog
				// leaves the condition as it was.
				if (results != null) {
					resultHolder.value = results;
					return true;
				} else {
					return false;
				}
			}
		});
	}

	/**
	 * Sends the current detail row to the info panel, but only while that panel is shown. In
	 * spread mode the row identifies a product class, color and edition from the spread set.
	 * Otherwise it identifies a single product id.
	 */
	private void sendAssistInfo() {
		if (assistInfoCheckBox.isSelected()) {
			HashMap<String, Object> info = new HashMap<String, Object>();

			if (spreadCheckBox.isSelected()) {
				// The spread row stands for a whole class, color and edition cell group, so there
				// is no single PROD_ID to send. The keys are read from tdDataSet instead of
				// detailDataSet.
				info.put("PROD_CLS_ID", tdDataSet.getBigDecimal("PROD_CLS_ID"));
				info.put("COLOR_ID", tdDataSet.getBigDecimal("COLOR_ID"));
				info.put("EDITION", tdDataSet.getString("EDITION"));
			} else {
				// In plain mode the current detail row is one product, and only its id is sent.
				info.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}

			pssInfoPanel.sendEvent(info);
		}
	}

	/**
	 * The unit scope is built only once, when it is empty: the owner company plus its warehouses.
	 * The input panel shares that scope. The unit id is then updated on every call, as long as
	 * there is a current note with a unit.
	 */
	private void prepareUnitScope() {
		// An empty scope is the "not built yet" test, so toggling either panel again does not
		// rebuild it. It also means the scope built at the first showing stays in use for the life
		// of the frame.
		if (pssInfoPanel.getUnitScope().recordCount() <= 0) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
				.getEnv("OWNER_ID");

			pssInfoPanel.clearUnitScope();
			pssInfoPanel.addCompany(ownerId);
			pssInfoPanel.addWarehouses(ownerId);
			pssInfoPanel.refreshUnitScope();
			// The input panel is given the info panel's scope object and then refreshed, so both
			// panels work from the same units.
			productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productInputPanel.refreshUnitScope();
		}

		// An empty master set that is not inserting has no row to read UNIT_ID from, so this step
		// is skipped.
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
			&& !masterDataSet.isNull("UNIT_ID")) {
			pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("UNIT_ID"));
			productInputPanel.setUnitId(masterDataSet.getBigDecimal("UNIT_ID"));
		}
	}

	/** Creates new form WorkshopTransferNoteFrame. */
	public WorkshopTransferNoteFrame() {
		// These bounds are replaced by pack() below, which sizes the frame from its components'
		// preferred sizes, including the list and detail panes sized in initComponents.
		this.setBounds(0, 0, 730, 660);

		try {
			// A failure while building is only printed. Construction then goes on to pack and to
			// the listener setup below.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		// UIHelper marks the order label as a hyperlink. Opening the order itself is done by the
		// double-click listener on mfoNumField.
		UIHelper.enableHyperlink(mfoNumLabel, true);

		// On each inserted note this listener fills UNIT_ID, UNIT_CODE and UNIT_NAME from the
		// session, which the lookups and prepareUnitScope rely on.
		masterDataSet.addEditListener(new MasterDataSetEditListener());

		// The panel's quantity loader reads from detailDataSet; its two other arguments are null.
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
			detailDataSet, null, null);

		// Applies products entered through the assist panel to the detail set. A code already
		// present is added to (accumulative), replaced (overwrite), or rejected with an "already
		// exists" error that stops the rest of the batch. New codes are inserted.
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet records) {
				// When the table is not editable, the whole batch is ignored, with no message.
				if (!detailTable.isEditable()) {
					return;
				}

				// Any open cell edit is committed and the current row is posted before rows are
				// located or inserted; otherwise locate and insertRow would act on a half-edited
				// row.
				if (detailTable.isEditing()) {
					detailTable.getCellEditor().stopCellEditing();
				}

				detailTable.getDataSet().post();

				// This DataRow holds only PROD_CODE, so locate matches on the product code alone.
				DataRow productRow = new DataRow(detailDataSet, "PROD_CODE");
				// Both modes are read once before the loop and apply to every record in the batch.
				// If neither is set, a duplicate code raises the "already exists" error.
				boolean accumulative = productInputPanel.isAccumulative();
				boolean overwrite = productInputPanel.isOverwrite();

				for (int i = 0; i < records.recordCount(); i++) {
					// productRecord is set before each insert so the PROD_CODE change listener
					// uses this record instead of fetching the product again. The listener sets it
					// back to null in its finally block.
					productRecord = records.getRecord(i);

					String productCode = productRecord.getField("PROD_CODE")
						.getString();
					// QTY from the input record is used as given here; the QTY change listener
					// rounds it when the row has QTY_DIGIT.
					BigDecimal qty = productRecord.getField("QTY").getNumber();
					boolean located = false;

					productRow.setString("PROD_CODE", productCode);

					// The option value 32 is passed to locate as given.
					if (detailDataSet.locate(productRow, Locate.FIRST)) {
						if (accumulative || overwrite) {
							located = true;

							detailDataSet.editRow();
							// Example: QTY 3 with input 2 gives 5 in accumulative mode and 2 in
							// overwrite mode.
							detailDataSet.setBigDecimal("QTY",
								(accumulative)
									? (detailDataSet.getBigDecimal("QTY")
										.add(qty)) : qty);
							detailDataSet.post();
							// The listener is not triggered when QTY changes, so the record is
							// cleared here by hand to keep it from leaking into a later edit.
							productRecord = null;

							// Going to the same row again fires navigation, which refreshes the
							// info panel.
							detailDataSet.goToRow(detailDataSet.getRow());
						} else {
							throw new DataSetException(MessageFormat.format(
								DataModel.getDefault().getSentence(
									"MSG_OBJECT_HAS_EXISTED"),
								DataModel.getDefault().getCaption(
									"PRODUCT.PROD_CODE"), productCode));
						}
					}

					// Reached for codes not yet in the detail set. A located code has either been
					// updated or has thrown.
					if (!located) {
						detailDataSet.insertRow(false);
						// The record is assigned again right before PROD_CODE is set, so the
						// PROD_CODE listener is sure to find it after the insert.
						productRecord = records.getRecord(i);

						// Setting PROD_CODE runs the PROD_CODE change listener. It copies the
						// product, class, color, spec and edition columns from productRecord and
						// resets the field.
						detailDataSet.setString("PROD_CODE", productCode);
						// QTY is set after PROD_CODE on purpose. By then the product listener has
						// filled QTY_DIGIT, so the QTY listener can round to the product's digits.
						detailDataSet.setBigDecimal("QTY", qty);
						detailDataSet.post();
					}
				}
			}
		};
	}

	/**
	 * @return Object
	 * @throws Exception
	 */
	protected Object prepareData() throws Exception {
		// Tells the base frame which remote interface and key columns this document uses. The
		// master key is the unit plus the note number.
		entityClass = com.jalratro.crosslink.manufacture.job.intf.WorkshopTransferNote.class;
		keyColumns = new String[] {
			"UNIT_ID", "WST_NUM"
		};
		// Each note's detail rows are keyed by PROD_CODE. The assist input and the "already
		// exists" error rely on this by treating a product code as unique within a note.
		detailKeyColumns.put(detailDataSet, new String[] {
			"PROD_CODE"
		});

		// If the parameter is missing or not an integer, defaultDocDays stays -1 and no default
		// date range is applied.
		try {
			// Example: a parameter value "30" sets 30, and initializeFilter then defaults the list
			// to the last 30 days including today.
			defaultDocDays = new Integer(SysParameterHelper
				.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}

		// The order of this array is a contract with prepared, which reads it by index: 0 BOOLEAN
		// codes, 1 WST_PROG codes, 2 colors, 3 specs, 4 spec values, 5 spec captions, 6 default
		// spec number, 7 EDITION codes. Adding an entry in the middle shifts every later index.
		Object[] data = new Object[] {
			SysCodeHelper.getRecordSet("BOOLEAN"),
			SysCodeHelper.getRecordSet("WST_PROG"),
			ColorHelper.getRecordSet(),
			SpecHelper.getRecordSet(),
			SpecHelper.getSpecValues(),
			SpecHelper.getSpecCaptions(),
			SpecHelper.getDefaultSpecNumber(),
			SysCodeHelper.getRecordSet("EDITION")
		};

		// These parameters are pattern tables looked up with the key "WST", which is this document
		// type.
		stockLimit = new PatternedCodeTable(SysParameterHelper
			.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {
			"WST"
		}, null);
		// A missing entry for "WST" reaches BoolStr.getBoolean as whatever the pattern table
		// returns for its null default.
		lockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
			.get(new String[] {
				"WST"
			}, null));
		// Whether the note number field may be edited depends on the DOC_NUMBER_EDITABLE parameter
		// for "WST".
		masterComponents.put(wstNumField, BoolStr.getBoolean(new PatternedCodeTable(
			SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(
			new String[] {
				"WST"
			}, null)));
		// Fetched here together with the other parameters, so that prepared can pass it to the
		// column extender before the spread keys are built.
		formulaCode = DocProductClassColumnsExtender.getFormula("WST");

		return data;
	}

	/**
	 * @param data Object
	 */
	protected void prepared(Object data) {
		// data is the array prepareData built, and each index below has to match its order.
		Object[] array = (Object[]) data;

		// BOOLEAN codes back the EFFECTIVE, SUSPENDED and CANCELLED description pick lists. The
		// next lines load progress codes for PROGRESS_DESC, colors for the color columns, specs
		// for the spec columns and editions for EDITION_DESC.
		DataSetHelper.loadFromRecordSet(codeDataSet, (RecordSet) array[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) array[1]);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) array[2]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) array[3]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) array[7]);

		// The semicolon-separated columns that travel with the product class in the spread view;
		// it becomes the right-hand side of the PROD_CLS_CODE key.
		StringBuffer priorities = new StringBuffer(
			"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");
		// The extender may add product-class columns to the detail set and append their names to
		// priorities. So the spread key setup below must come after it.
		DocProductClassColumnsExtender.extend(formulaCode, detailDataSet,
			priorities, null);
		// Spread keys: product class (with its dependent columns), color, edition and spec, with
		// remarks carried along. SPEC_NUM is the key expanded into columns, one per spec value.
		// QTY is summed per cell (#S) and is the only editable value.
		tdDataSet.setKeyColumns(new String[] {
			"PROD_CLS_CODE:*=" + priorities.toString(),
			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
			"EDITION:#*=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
			"*=REMARKS"
		});
		// QTY is the value column. In spread mode every other detail column is either a key or
		// carried along with one.
		tdDataSet.setValueColumns(new String[] {
			"QTY=#S"
		});
		tdDataSet.setEnabledValueColumns(new String[] {
			"QTY"
		});
		// Spec values from prepareData become the spread columns, with array[5] as their captions
		// and array[6] as the SPEC_NUM set as the default expanded value.
		tdDataSet.setExpandedKeyValues((ArrayList<Object>) array[4]);
		tdDataSet.setExpandedKeyCaptions((HashMap<String, Object>) array[5]);
		tdDataSet.setExpandedKeyName("SPEC_NUM");
		tdDataSet.setDefaultExpandedKeyValue((Variant) array[6]);

		// Both labels start hidden; showRowStatus sets them from the current note.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);

		// doClick runs the checkbox's own listener, so the default states get the same setup as a
		// user click would.
		if (BoolStr.getBoolean(SysParameterHelper
			.getValue("DEFAULT_SPREADED"))) {
			// This runs only after the spread keys above are set, so the spread view it switches
			// on is already configured.
			spreadCheckBox.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper
			.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			assistInputCheckBox.doClick();
		}

		// Applied after the clicks, from the values prepareData read for "WST".
		productInputPanel.setStockLimit(stockLimit);
		productInputPanel.setFreezeAtWrong(lockedAtWrongFormula);
	}

	/**
	 * @throws Exception
	 */
	protected void checkPrivileges() throws Exception {
		// vh takes any message from each check and is reused across them; only the boolean results
		// are kept.
		VariantHolder vh = new VariantHolder();

		// Rights are checked against Global.UNKNOWN_ID, not a specific unit, and stored in the
		// base frame's canView, canInsert, canModify and canDelete flags.
		canView = SysUserPaHelper.validate(null,
			"WORKSHOP_TRANSFER_NOTE_VIEW", Global.UNKNOWN_ID, vh);

		canInsert = SysUserPaHelper.validate(null,
			"WORKSHOP_TRANSFER_NOTE_ADD", Global.UNKNOWN_ID, vh);

		canModify = SysUserPaHelper.validate(null,
			"WORKSHOP_TRANSFER_NOTE_MODIFY", Global.UNKNOWN_ID, vh);

		canDelete = SysUserPaHelper.validate(null,
			"WORKSHOP_TRANSFER_NOTE_DELETE", Global.UNKNOWN_ID, vh);
	}

	protected void showStatus() {
		// The superclass runs first, so the overrides below win when the master set is empty.
		super.showStatus();

		// With no current note at all, every workflow action is turned off, overriding whatever
		// the superclass enabled.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
		}
	}

	protected void showDetailStatus() {
		super.showDetailStatus();
	}

	/**
	 * Only a note in progress "PG" that is neither suspended nor cancelled can be edited.
	 */
	protected boolean canModifyRow() {
		// Example: a note in CN returns false even when it is neither suspended nor cancelled, so
		// a confirmed note cannot be edited here.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		if (progress.equals("PG") && !suspended && !cancelled) {
			return true;
		}

		return false;
	}

	/**
	 * A note can be deleted while in "PG" or "CN", as long as it is not suspended or cancelled.
	 */
	protected boolean canDeleteRow() {
		// Example: a checked note (CK) returns false, while a PG or CN note with both flags off
		// returns true.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		if ((progress.equals("PG") || progress.equals("CN"))
			&& !suspended
			&& !cancelled) {
			return true;
		}

		return false;
	}

	/**
	 * Enables each workflow action from the note's progress code and flags plus the user's right
	 * for that action. In short: confirm needs PG, redo and check need CN, uncheck needs CK,
	 * suspend needs the note not to be suspended, resume needs it to be suspended, and abolish
	 * needs PG or CN. Every action also requires the note not to be cancelled.
	 */
	protected void showRowStatus() {
		// These values come from the current master row. They drive the labels and, with at most
		// one row selected, the action rules too.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		// The labels follow the flags even when the note has unsaved edits and every action stays
		// disabled.
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		boolean confirmable = false;
		boolean redoable = false;
		boolean checkable = false;
		boolean uncheckable = false;
		boolean suspendable = false;
		boolean resumable = false;
		boolean abolishable = false;

		// While the current note has unsaved edits, every workflow action stays disabled.
		if (!isModified()) {
			// vh is shared by all privilege calls below, and only their boolean results matter.
			VariantHolder vh = new VariantHolder();
			// Privileges are checked against Global.UNKNOWN_ID rather than each note's unit, so
			// the same answer applies to every selected row.
			BigDecimal unitId = Global.UNKNOWN_ID;

			// With several rows selected, an action is enabled only if it applies to all of them.
			if (listTable.getSelectedRowCount() > 1) {
				// Stepping through the selected rows moves the master cursor. Events are turned
				// off and masterLoading is raised so the moves do not reload details or re-enter
				// status handling. The finally block restores the row, the events and the flag
				// even when a privilege call throws.
				boolean oldState = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);

				int oldRow = masterDataSet.getRow();

				try {
					int[] rowNums = listTable.getSelectedRows();

					// Every flag starts true and is ANDed once per selected row. One row that
					// fails a rule disables that action for the whole selection.
					confirmable = true;
					redoable = true;
					checkable = true;
					uncheckable = true;
					suspendable = true;
					resumable = true;
					abolishable = true;

					for (int rowNum : rowNums) {
						masterDataSet.goToRow(rowNum);

						String thisProgress = masterDataSet.getString("PROGRESS");
						boolean thisSuspended = BoolStr.getBoolean(masterDataSet
							.getString("SUSPENDED"));
						boolean thisCancelled = BoolStr.getBoolean(masterDataSet
							.getString("CANCELLED"));

						// Because && short-circuits, a flag that is already false skips its
						// privilege call for later rows. Example: selected rows PG then CN leave
						// confirmable false after the second row and redoable false after the
						// first.
						confirmable = confirmable && thisProgress.equals("PG") && !thisSuspended
							&& !thisCancelled
							&& SysUserPaHelper.validate(null,
								"WORKSHOP_TRANSFER_NOTE_CONFIRM", unitId, vh);
						redoable = redoable && thisProgress.equals("CN") && !thisSuspended
							&& !thisCancelled
							&& SysUserPaHelper.validate(null,
								"WORKSHOP_TRANSFER_NOTE_REDO", unitId, vh);
						checkable = checkable && thisProgress.equals("CN") && !thisSuspended
							&& !thisCancelled
							&& SysUserPaHelper.validate(null,
								"WORKSHOP_TRANSFER_NOTE_CHECK", unitId, vh);
						uncheckable = uncheckable && thisProgress.equals("CK") && !thisSuspended
							&& !thisCancelled
							&& SysUserPaHelper.validate(null,
								"WORKSHOP_TRANSFER_NOTE_UNCHECK", unitId, vh);
						suspendable = suspendable && !thisSuspended && !thisCancelled
							&& SysUserPaHelper.validate(null,
								"WORKSHOP_TRANSFER_NOTE_SUSPEND", unitId, vh);
						resumable = resumable && thisSuspended && !thisCancelled
							&& SysUserPaHelper.validate(null,
								"WORKSHOP_TRANSFER_NOTE_RESUME", unitId, vh);
						abolishable = abolishable && !thisSuspended && !thisCancelled
							&& (thisProgress.equals("PG") || thisProgress.equals("CN"))
							&& SysUserPaHelper.validate(null,
								"WORKSHOP_TRANSFER_NOTE_ABOLISH", unitId, vh);
					}
				} finally {
					masterDataSet.goToRow(oldRow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = oldState;
				}
			} else {
				// With zero or one row selected, the flags read from the current master row at the
				// top are used directly.
				confirmable = progress.equals("PG") && !suspended && !cancelled
					&& SysUserPaHelper.validate(null,
						"WORKSHOP_TRANSFER_NOTE_CONFIRM", unitId, vh);
				redoable = progress.equals("CN") && !suspended && !cancelled
					&& SysUserPaHelper.validate(null,
						"WORKSHOP_TRANSFER_NOTE_REDO", unitId, vh);
				checkable = progress.equals("CN") && !suspended && !cancelled
					&& SysUserPaHelper.validate(null,
						"WORKSHOP_TRANSFER_NOTE_CHECK", unitId, vh);
				uncheckable = progress.equals("CK") && !suspended && !cancelled
					&& SysUserPaHelper.validate(null,
						"WORKSHOP_TRANSFER_NOTE_UNCHECK", unitId, vh);
				suspendable = !suspended && !cancelled
					&& SysUserPaHelper.validate(null,
						"WORKSHOP_TRANSFER_NOTE_SUSPEND", unitId, vh);
				resumable = suspended && !cancelled
					&& SysUserPaHelper.validate(null,
						"WORKSHOP_TRANSFER_NOTE_RESUME", unitId, vh);
				abolishable = !suspended && !cancelled
					&& (progress.equals("PG") || progress.equals("CN"))
					&& SysUserPaHelper.validate(null,
						"WORKSHOP_TRANSFER_NOTE_ABOLISH", unitId, vh);
			}
		}

		// Each action is set to the opposite state first and then to the real one. AbstractAction
		// fires a property change only when the value differs, so this pair always fires one and
		// bound menu items refresh even if the state did not change.
		confirmAction.setEnabled(!confirmable);
		confirmAction.setEnabled(confirmable);
		redoAction.setEnabled(!redoable);
		redoAction.setEnabled(redoable);
		checkAction.setEnabled(!checkable);
		checkAction.setEnabled(checkable);
		uncheckAction.setEnabled(!uncheckable);
		uncheckAction.setEnabled(uncheckable);
		suspendAction.setEnabled(!suspendable);
		suspendAction.setEnabled(suspendable);
		resumeAction.setEnabled(!resumable);
		resumeAction.setEnabled(resumable);
		abolishAction.setEnabled(!abolishable);
		abolishAction.setEnabled(abolishable);
	}

	/**
	 * @param filter DataSet
	 */
	protected void initializeFilter(DataSet filter) {
		// Example with defaultDocDays 7 on the 10th of a month: TO_DATE becomes the 10th and
		// FROM_DATE the 4th, a seven-day range counting both ends.
		if (defaultDocDays > 0) {
			Calendar calendar = Calendar.getInstance();
			String column = "DOC_DATE#TO_DATE";

			// A date bound is set only if the filter actually has that column.
			if (filter.hasColumn(column) != null) {
				filter.setDate(column, new Date(calendar
					.getTimeInMillis()));
			}

			column = "DOC_DATE#FROM_DATE";

			if (filter.hasColumn(column) != null) {
				// The calendar still holds today, so moving it back gives the start day. This
				// works the same whether or not TO_DATE was set above.
				calendar.add(Calendar.DATE, -(defaultDocDays - 1));
				filter.setDate(column, new Date(calendar
					.getTimeInMillis()));
			}
		}
	}

	/**
	 * Adds every product chosen in the dialog as a new row with QTY 1. A blank new row is
	 * discarded first, and any other pending row is posted.
	 */
	protected void detailBatch() {
		RecordSet records;
		if ((records = ProductSelectDialog.select(this, null, true, false)) != null) {
			// A new row with no product is a blank placeholder and is dropped. A row with data is
			// posted, so validateDetail checks it before new rows are added.
			if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}

			for (int i = 0; i < records.recordCount(); i++) {
				// Setting productRecord first lets the PROD_CODE listener fill the row from this
				// record without calling the server.
				productRecord = records.getRecord(i);

				// Each product gets its own inserted and posted row. So validateDetail numbers
				// them one after another from MAX_LINE_NUM.
				detailDataSet.insertRow(false);
				detailDataSet.setString("PROD_CODE", productRecord.getField(
					"PROD_CODE").getString());
				// QTY is set after PROD_CODE so that the QTY listener rounds with the QTY_DIGIT
				// the product listener has just written.
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				detailDataSet.post();
			}
		}
	}

	/**
	 * The note must be registered for printing before a report is built. If registration fails,
	 * the server's message is thrown and printing stops.
	 */
	protected void prepareReport() {
		VariantHolder error = new VariantHolder();

		// The registration key is the document type "WST" with the current note's UNIT_ID and
		// WST_NUM. error receives the server's message.
		if (!DocPrintHelper.register("WST",
			masterDataSet.getBigDecimal("UNIT_ID"),
			masterDataSet.getString("WST_NUM"), error)) {
			throw new RuntimeException((String) error.value);
		}
	}

	/**
	 * @param sectionName String
	 * @return Object
	 */
	protected Object buildReportDataSource(String sectionName) {
		// The section's detailIndex property is 1-based. Example: detailIndex 1 returns
		// detailDataSets.get(0). A missing or non-numeric property makes parseInt throw
		// NumberFormatException.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
			"WST", sectionName, "detailIndex")) - 1);
	}

	/**
	 * @param row ReadWriteRow
	 * @param previousRow ReadRow
	 * @throws Exception
	 */
	protected void validateMaster(ReadWriteRow row, ReadRow previousRow) throws Exception {
		// The manufacture order number is the only required master field checked here.
		if (row.getString("MFO_NUM").length() == 0) {
			// mfoNumField is passed with the column so the error is tied to the order number
			// input.
			throw new ColumnRequiredException(row.getColumn("MFO_NUM"),
				mfoNumField);
		}
	}

	/**
	 * @param dataSet DataSet
	 * @param row ReadWriteRow
	 * @param previousRow ReadRow
	 * @throws Exception
	 */
	protected void validateDetail(DataSet dataSet, ReadWriteRow row,
		ReadRow previousRow) throws Exception {
		// Only rows of the main detail set are checked; any other data set passes with no checks.
		if (dataSet == detailDataSet) {
			// PROD_CODE is checked before QTY, so a row missing both reports the product code
			// first.
			if (row.getString("PROD_CODE").length() == 0) {
				throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
					detailTable);
			}

			if (row.isNull("QTY")) {
				throw new ColumnRequiredException(row.getColumn("QTY"),
					detailTable);
			}

			// A new detail row gets the next line number after the current maximum. Example: rows
			// with lines 1 to 4 give the new row line 5.
			if (row.isNull("LINE_NUM")) {
				// MAX_LINE_NUM is the max aggregate column defined in initComponents over this
				// note's LINE_NUM values.
				row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
					"MAX_LINE_NUM").add(new BigDecimal(1)));
			}
		}
	}

	/**
	 * @param note Action
	 */
	private void runNoteAction(final Action note) {
		// The selection is read before the worker is set up. rows, rowNums and oldRow are final
		// captures shared by the worker and the hook, so selection changes made after the click do
		// not affect this run.
		final int[] rowNums = listTable.getSelectedRows();
		// The internal row id is captured because row positions can shift after loadEntity; the
		// hook returns to this id, not to an index.
		final long oldRow = masterDataSet.getInternalRow();
		// Stays null for a single selection. That null is how both the worker and the hook choose
		// the single-row path.
		final long[] rows = rowNums.length > 1 ? new long[rowNums.length] : null;

		// work() makes the server calls and returns their record sets. The hook receives that
		// result and loads it into the frame, so the two must agree on its shape: one array for a
		// single note, an Object[] of arrays for several.
		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// Get the names of note method.
				String wrapers = "";

				// There are seven action classes, and each maps to a remote method of the same
				// name. An action of any other class would leave wrapers empty and make getMethod
				// fail.
				if (note instanceof ConfirmAction) {
					wrapers = "confirm";
				} else if (note instanceof RedoAction) {
					wrapers = "redo";
				} else if (note instanceof CheckAction) {
					wrapers = "check";
				} else if (note instanceof UncheckAction) {
					wrapers = "uncheck";
				} else if (note instanceof SuspendAction) {
					wrapers = "suspend";
				} else if (note instanceof ResumeAction) {
					wrapers = "resume";
				} else if (note instanceof AbolishAction) {
					wrapers = "abolish";
				}

				// Wrapper the method.
				Method method = WorkshopTransferNote.class.getMethod(wrapers,
					new Class[] {
						Object.class, VariantHolder.class, VariantHolder.class
					});

				VariantHolder error = new VariantHolder();
				VariantHolder recordSets = new VariantHolder();
				// One remote stub on the session is created per run and reused for every selected
				// note.
				WorkshopTransferNote instance = new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(WorkshopTransferNote.class);

				if (rows != null) {
					// The same guard as in showRowStatus: events are off and masterLoading is
					// raised while the loop moves the cursor.
					boolean oldState = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] results = new Object[rows.length];

					try {
						// Notes are processed one at a time in selection order. The first failure
						// throws, and later notes are not sent; notes already changed on the
						// server stay changed but are not reloaded, because the hook does not run.
						for (int i = 0; i < rows.length; i++) {
							masterDataSet.goToRow(rowNums[i]);

							// The internal id of each processed row is recorded so the hook can
							// find the same note again after the cursor moves.
							rows[i] = masterDataSet.getInternalRow();
							// A fresh holder is made for every call. Slot 0 is an empty
							// TransientRecordSet, and the server fills the holder with the note's
							// updated record sets.
							recordSets.value = new TransientRecordSet[] {
								new TransientRecordSet(), null, null
							};

							// buildKey reads the current master row, so the goToRow above must
							// come first.
							if (!(Boolean) method.invoke(instance, new Object[] {
								buildKey(), recordSets, error
							})) {
								throw new RemoteException((String) error.value);
							}

							results[i] = recordSets.value;
						}

						// Holds one RecordSet[] per selected row, in the same order as rows. The
						// hook depends on that order.
						return results;
					} finally {
						masterDataSet.goToInternalRow(oldRow);

						masterLoading = oldState;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// Single-note path: buildKey reads the current master row, which is the note
					// the user is on.
					recordSets.value = new TransientRecordSet[] {
						new TransientRecordSet(), null, null
					};

					if (!(Boolean) method.invoke(instance, new Object[] {
						buildKey(), recordSets, error
					})) {
						throw new RemoteException((String) error.value);
					}

					// This three-slot array is what the hook passes to loadEntity as a
					// RecordSet[].
					return recordSets.value;
				}
			}
		});
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook clears itself first so a later worker run does not call it again.
				worker.setHook(null);

				// rows is non-null only when more than one row was selected, which matches the
				// shape work() returned.
				if (rows != null) {
					boolean oldState = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rows.length; i++) {
							// Each result is loaded into the row it came from, found by internal
							// id, and the cursor then goes back to the original note.
							masterDataSet.goToInternalRow(rows[i]);
							// result[i] belongs to rows[i] because both were filled at the same
							// index in work().
							loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(oldRow);

						masterLoading = oldState;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity((RecordSet[]) result);
				}

				// Refreshes the action states, since progress, suspension or cancellation may have
				// changed.
				showStatus();
			}
		});

		// The worker is started only after both the body and the hook are set.
		worker.start();
	}

	private void initComponents() throws Exception {
		// The lookup sets are created before the columns whose pick lists refer to them. The
		// descriptors keep these objects, and prepared later loads rows into the same instances.
		codeDataSet = new com.borland.dx.dataset.StorageDataSet();
		progressDataSet = new com.borland.dx.dataset.StorageDataSet();
		editionDataSet = new com.borland.dx.dataset.StorageDataSet();

		// Each column takes its definition from a DataModel name such as WST.UNIT_ID; its column
		// name in the data set comes from that model unless set explicitly.
		Column unitId2 = new Column();
		unitId2.setModel("WST.UNIT_ID");
		unitId2.setVisible(0);

		Column unitCode = new Column();
		unitCode.setModel("SYS_UNIT.UNIT_CODE");
		unitCode.setVisible(0);

		Column unitName = new Column();
		unitName.setModel("SYS_UNIT.UNIT_NAME");
		unitName.setVisible(0);

		Column wstNum = new Column();
		wstNum.setModel("WST.WST_NUM");

		Column docDate = new Column();
		docDate.setModel("WST.DOC_DATE");

		// MFO_NUM gets both a picker (custom edit) and a change listener. The picker parks
		// mfoRecord, and the listener validates the order's state.
		Column mfoNum = new Column();
		mfoNum.setModel("WST.MFO_NUM");
		mfoNum
			.addColumnCustomEditListener(new MasterDataSetMfoNumColumnCustomEditListener());
		mfoNum
			.addColumnChangeListener(new MasterDataSetMfoNumColumnChangeListener());

		Column fromWsId = new Column();
		fromWsId.setModel("WST.FROM_WS_ID");
		fromWsId.setVisible(0);

		// Each of the four source and target number columns pairs a picker, which parks a record,
		// with a change listener. The listener resolves the ID and name and enforces that source
		// and target differ.
		Column fromWsNum = new Column();
		fromWsNum.setModel("FROM_WS.FROM_WS_NUM");
		fromWsNum
			.addColumnCustomEditListener(new MasterDataSetFromWsNumColumnCustomEditListener());
		fromWsNum
			.addColumnChangeListener(new MasterDataSetFromWsNumColumnChangeListener());

		Column fromWsName = new Column();
		fromWsName.setModel("FROM_WS.FROM_WS_NAME");

		Column fromWpcId = new Column();
		fromWpcId.setModel("WST.FROM_WPC_ID");
		fromWpcId.setVisible(0);

		Column fromWpcNum = new Column();
		fromWpcNum.setModel("FROM_WPC.FROM_WPC_NUM");
		fromWpcNum
			.addColumnCustomEditListener(new MasterDataSetFromWpcNumColumnCustomEditListener());
		fromWpcNum
			.addColumnChangeListener(new MasterDataSetFromWpcNumColumnChangeListener());

		Column fromWpcName = new Column();
		fromWpcName.setModel("FROM_WPC.FROM_WPC_NAME");

		Column toWsId = new Column();
		toWsId.setModel("WST.TO_WS_ID");
		toWsId.setVisible(0);

		Column toWsNum = new Column();
		toWsNum.setModel("TO_WS.TO_WS_NUM");
		toWsNum
			.addColumnCustomEditListener(new MasterDataSetToWsNumColumnCustomEditListener());
		toWsNum
			.addColumnChangeListener(new MasterDataSetToWsNumColumnChangeListener());

		Column toWsName = new Column();
		toWsName.setModel("TO_WS.TO_WS_NAME");

		Column toWpcId = new Column();
		toWpcId.setModel("WST.TO_WPC_ID");
		toWpcId.setVisible(0);

		Column toWpcNum = new Column();
		toWpcNum.setModel("TO_WPC.TO_WPC_NUM");
		toWpcNum
			.addColumnCustomEditListener(new MasterDataSetToWpcNumColumnCustomEditListener());
		toWpcNum
			.addColumnChangeListener(new MasterDataSetToWpcNumColumnChangeListener());

		Column toWpcName = new Column();
		toWpcName.setModel("TO_WPC.TO_WPC_NAME");

		Column ttlQty = new Column();
		ttlQty.setModel("WST.TTL_QTY");

		Column oprId2 = new Column();
		oprId2.setModel("WST.OPR_ID");
		oprId2.setVisible(0);

		Column oprNum = new Column();
		oprNum.setModel("OPR.OPR_NUM");

		Column oprName = new Column();
		oprName.setModel("OPR.OPR_NAME");

		Column opTime = new Column();
		opTime.setModel("WST.OP_TIME");

		Column chkrId2 = new Column();
		chkrId2.setModel("WST.CHKR_ID");
		chkrId2.setVisible(0);

		Column chkrNum = new Column();
		chkrNum.setModel("CHKR.CHKR_NUM");

		Column chkrName = new Column();
		chkrName.setModel("CHKR.CHKR_NAME");

		Column chkTime = new Column();
		chkTime.setModel("WST.CHK_TIME");

		Column effective = new Column();
		effective.setModel("WST.EFFECTIVE");
		effective.setVisible(0);

		Column effectiveDesc = new Column();
		effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		// The pick list looks up this row's EFFECTIVE in codeDataSet's CODE column and shows the
		// matching DESCRIPTION. The PROGRESS, SUSPENDED and CANCELLED descriptions below work the
		// same way.
		effectiveDesc.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {
				"CODE"
			}, new String[] {
				"DESCRIPTION"
			}, new String[] {
				"EFFECTIVE"
			}, "DESCRIPTION", true));

		Column progress = new Column();
		progress.setModel("WST.PROGRESS");
		progress.setVisible(0);

		Column progressDesc = new Column();
		progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		progressDesc.setPickList(new PickListDescriptor(progressDataSet,
			new String[] {
				"CODE"
			}, new String[] {
				"DESCRIPTION"
			}, new String[] {
				"PROGRESS"
			}, "DESCRIPTION", true));

		Column suspended = new Column();
		suspended.setModel("WST.SUSPENDED");
		suspended.setVisible(0);

		Column suspendedDesc = new Column();
		suspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		suspendedDesc.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {
				"CODE"
			}, new String[] {
				"DESCRIPTION"
			}, new String[] {
				"SUSPENDED"
			}, "DESCRIPTION", true));

		Column cancelled = new Column();
		cancelled.setModel("WST.CANCELLED");
		cancelled.setVisible(0);

		Column cancelledDesc = new Column();
		cancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		cancelledDesc.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {
				"CODE"
			}, new String[] {
				"DESCRIPTION"
			}, new String[] {
				"CANCELLED"
			}, "DESCRIPTION", true));

		Column remarks = new Column();
		remarks.setModel("WST.REMARKS");

		// A sum of TTL_QTY over all loaded notes, shown in the list footer.
		Column ttlQtySum = new Column();
		ttlQtySum.setModel("WST.TTL_QTY");
		ttlQtySum.setColumnName("TTL_QTY_SUM");
		// The sum runs over the whole master set (no group column), so the footer shows one total
		// for all loaded notes.
		ttlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY",
			new SumAggOperator()));
		// The calc type value 2 marks this column as an aggregate.
		ttlQtySum.setCalcType(2);

		// This array fixes the master set's columns. The fields below bind to them by name, so a
		// renamed model column must be renamed in its bindings too.
		masterDataSet.setColumns(new Column[] {
			unitId2, unitCode, unitName, wstNum, docDate, mfoNum, fromWsId,
			fromWsNum, fromWsName, fromWpcId, fromWpcNum, fromWpcName, toWsId,
			toWsNum, toWsName, toWpcId, toWpcNum, toWpcName, ttlQty, oprId2,
			oprNum, oprName, opTime, chkrId2, chkrNum, chkrName, chkTime,
			effective, effectiveDesc, progress, progressDesc, suspended,
			suspendedDesc, cancelled, cancelledDesc, remarks, ttlQtySum
		});
		masterDataSet.open();

		// _ds is just the master set. Every master field, label and button below binds to it.
		StorageDataSet _ds = masterDataSet;

		colorDataSet = new com.borland.dx.dataset.StorageDataSet();
		specDataSet = new com.borland.dx.dataset.StorageDataSet();

		Column prodId = new Column();
		prodId.setModel("WST_DTL.PROD_ID");
		prodId.setVisible(0);

		// Custom editing opens the product picker. It parks productRecord and returns the code,
		// and the change listener then fills the rest of the row.
		Column prodCode = new Column();
		prodCode.setModel("PRODUCT.PROD_CODE");
		prodCode.setCustomEditable(true);
		prodCode
			.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		prodCode
			.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());

		Column prodClsId = new Column();
		prodClsId.setModel("PROD_CLS.PROD_CLS_ID");
		prodClsId.setVisible(0);

		// The class code can be picked or typed. Its listener fills PROD_CLS_ID, PROD_NAME,
		// SPEC_GRP_ID, QTY_DIGIT and extended columns from the class.
		Column prodClsCode = new Column();
		prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		prodClsCode.setCustomEditable(true);
		prodClsCode
			.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		prodClsCode
			.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());

		// Not editable: it is only written by the product, class and color listeners.
		Column prodName = new Column();
		prodName.setModel("PROD_CLS.PROD_NAME");
		prodName.setEditable(false);

		Column specGrpId = new Column();
		specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		specGrpId.setVisible(0);

		Column qtyDigit = new Column();
		qtyDigit.setModel("PROD_CLS.QTY_DIGIT");
		qtyDigit.setVisible(0);

		// The listener sits on the id rather than the code. It fills the class from a color when
		// the row has none yet, and it stands aside while a product or class record is parked.
		Column colorId = new Column();
		colorId.setModel("PRODUCT.COLOR_ID");
		colorId
			.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		colorId.setVisible(0);

		// Color codes are forced to upper case, and the pick list relates COLOR_CODE to COLOR_ID
		// through colorDataSet.
		Column colorCode = new Column();
		colorCode.setModel("COLOR.COLOR_CODE");
		colorCode.setCustomEditable(true);
		colorCode
			.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		colorCode.setCharacterCase(CharacterCase.upperCase);
		colorCode.setPickList(new PickListDescriptor(colorDataSet,
			new String[] {
				"COLOR_ID"
			}, new String[] {
				"COLOR_CODE"
			}, new String[] {
				"COLOR_ID"
			}, "COLOR_CODE", true));
		colorCode.setVisible(0);

		Column colorName = new Column();
		colorName.setModel("COLOR.COLOR_NAME");
		colorName.setEditable(false);
		colorName.setPickList(new PickListDescriptor(colorDataSet,
			new String[] {
				"COLOR_ID"
			}, new String[] {
				"COLOR_NAME"
			}, new String[] {
				"COLOR_ID"
			}, "COLOR_NAME", true));

		Column specId = new Column();
		specId.setModel("PRODUCT.SPEC_ID");
		specId.setVisible(0);

		// The three spec columns share SPEC_ID as their pick-list key in specDataSet, so they
		// follow whatever SPEC_ID the product listener writes.
		Column specCode = new Column();
		specCode.setModel("SPEC.SPEC_CODE");
		specCode.setPickList(new PickListDescriptor(specDataSet,
			new String[] {
				"SPEC_ID"
			}, new String[] {
				"SPEC_CODE"
			}, new String[] {
				"SPEC_ID"
			}, "SPEC_CODE", true));
		specCode.setVisible(0);

		Column specNum = new Column();
		specNum.setModel("SPEC.SPEC_NUM");
		specNum.setPickList(new PickListDescriptor(specDataSet,
			new String[] {
				"SPEC_ID"
			}, new String[] {
				"SPEC_NUM"
			}, new String[] {
				"SPEC_ID"
			}, "SPEC_NUM", true));
		specNum.setVisible(0);

		Column specName = new Column();
		specName.setModel("SPEC.SPEC_NAME");
		specName.setEditable(false);
		specName.setPickList(new PickListDescriptor(specDataSet,
			new String[] {
				"SPEC_ID"
			}, new String[] {
				"SPEC_NAME"
			}, new String[] {
				"SPEC_ID"
			}, "SPEC_NAME", true));

		// The edition picker offers only editions of the row's product class.
		Column edition = new Column();
		edition.setModel("PRODUCT.EDITION");
		edition.setCustomEditable(true);
		edition
			.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		edition.setVisible(0);

		Column editionDesc = new Column();
		editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		editionDesc.setEditable(false);
		editionDesc.setPickList(new PickListDescriptor(editionDataSet,
			new String[] {
				"CODE"
			}, new String[] {
				"DESCRIPTION"
			}, new String[] {
				"EDITION"
			}, "DESCRIPTION", true));

		// validateDetail fills LINE_NUM for rows that do not have one.
		Column lineNum = new Column();
		lineNum.setModel("WST_DTL.LINE_NUM");
		lineNum.setVisible(0);

		Column rowNum = new Column();
		rowNum.setModel("WST_DTL.ROW_NUM");
		rowNum.setVisible(0);

		Column qty = new Column();
		qty.setModel("WST_DTL.QTY");
		// The listener attached to QTY rounds to QTY_DIGIT, which it reads from the data set
		// it is given.
		qty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

		Column remarks2 = new Column();
		remarks2.setModel("WST_DTL.REMARKS");

		// Keeps the largest LINE_NUM among the detail rows. validateDetail uses it to number new
		// rows.
		Column maxLineNum = new Column();
		// This column has no model, so its type is set by hand: a BIGDECIMAL with scale 0 and
		// precision 6, which holds whole line numbers of up to six digits.
		maxLineNum.setVisible(0);
		maxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM",
			new MaxAggOperator()));
		maxLineNum.setCalcType(2);
		maxLineNum.setWidth(6);
		maxLineNum.setScale(0);
		maxLineNum.setPrecision(6);
		maxLineNum.setDataType(Variant.BIGDECIMAL);
		maxLineNum.setColumnName("MAX_LINE_NUM");

		// The total QTY of the current note's detail rows, shown in the detail summary.
		Column qtySum = new Column();
		qtySum.setModel("WST_DTL.QTY");
		qtySum.setColumnName("QTY_SUM");
		qtySum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		qtySum.setCalcType(2);

		// As with the master set, the listeners and validateDetail refer to these columns by name.
		detailDataSet.setColumns(new Column[] {
			prodId, prodCode, prodClsId, prodClsCode, prodName, specGrpId,
			qtyDigit, colorId, colorCode, colorName, specId, specCode, specNum,
			specName, edition, editionDesc, lineNum, rowNum, qty, remarks2,
			maxLineNum, qtySum
		});
		detailDataSet.open();
		// The navigation listener reacts only in plain mode; the spread set has its own listener.
		detailDataSet
			.addNavigationListener(new DetailDataSetNavigationListener());

		this.setTitle(DataModel.getDefault().getCaption("WST"));

		GridBagLayout layout2 = new GridBagLayout();
		layout2.columnWidths = new int[] {
			5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5
		};
		layout2.rowHeights = new int[] {
			5, 0, 5
		};
		this.detailSummaryExtendedPanel.setLayout(layout2);

		this.formFooterPanel.setLayout(new java.awt.BorderLayout());
		this.formPane.setResizeWeight(0.0);

		GridBagLayout layout1 = new GridBagLayout();
		// Column widths alternate 5-pixel gaps with label and field pairs at grid x 1-2, 4-5 and
		// 7-8. The row heights put content on rows 0, 2, 4, 6 and 8 with gaps between.
		layout1.columnWidths = new int[] {
			5, 0, 0, 5, 0, 0, 5, 0, 0, 5
		};
		layout1.rowHeights = new int[] {
			0, 5, 0, 5, 0, 5, 0, 5, 0, 5
		};
		this.masterPanel.setLayout(layout1);

		// Pane sizes scale with the table row height: the list is 12 by 10 rows and the detail 32
		// by 13, and pack() in the constructor uses them.
		this.listTablePane.setPreferredSize(new java.awt.Dimension(this.listTable
			.getRowHeight() * 12, this.listTable.getRowHeight() * 10));

		this.detailTablePane.setPreferredSize(new java.awt.Dimension(this.detailTable
			.getRowHeight() * 32, this.detailTable
			.getRowHeight() * 13));

		wstNumLabel = new JLabel();
		wstNumLabel.setText(DataModel.getDefault().getLabel("WST.WST_NUM"));
		this.masterPanel.add(wstNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		wstNumField = new JdbTextField();
		wstNumField.setDataSet(_ds);
		// The field starts read only. prepareData then registers it in masterComponents with the
		// DOC_NUMBER_EDITABLE flag for "WST".
		wstNumField.setEditable(false);
		wstNumField.setColumnName("WST_NUM");
		wstNumField.setColumns(8);
		this.masterPanel.add(wstNumField,
			new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("WST.DOC_DATE"));
		this.masterPanel.add(docDateLabel,
			new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		docDateField = new JdbTextField();
		docDateField.setDataSet(_ds);
		docDateField.setColumnName("DOC_DATE");
		// The document date is shown but not edited from this form.
		docDateField.setEditable(false);
		docDateField.setColumns(8);
		this.masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0,
			0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		mfoNumLabel = new JLabel();
		// Drawn in the caption color to go with the hyperlink setup done in the constructor.
		mfoNumLabel.setForeground(java.awt.SystemColor.activeCaption);
		mfoNumLabel.setText(DataModel.getDefault().getLabel("WST.MFO_NUM"));
		this.masterPanel.add(mfoNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		mfoPanel = new JPanel();
		mfoPanel.setLayout(new java.awt.BorderLayout());
		this.masterPanel.add(mfoPanel, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
			java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		mfoNumField = new JdbTextField();
		mfoNumField.setColumns(8);
		mfoNumField.setDataSet(_ds);
		mfoNumField.setColumnName("MFO_NUM");
		// A double click on this field opens the linked manufacture order.
		mfoNumField.addMouseListener(new MfoNumFieldMouseListener());
		mfoPanel.add(mfoNumField);

		// Bound to the same MFO_NUM column as the field beside it, in the east part of mfoPanel.
		mfoFindButton = new JdbButton();
		mfoFindButton.setDataSet(_ds);
		mfoFindButton.setColumnName("MFO_NUM");
		mfoFindButton.setMargin(new Insets(0, 0, 0, 0));
		mfoFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
			.getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		mfoPanel.add(mfoFindButton, java.awt.BorderLayout.EAST);

		fromWsNumLabel = new JLabel();
		fromWsNumLabel.setText(DataModel.getDefault().getLabel(
			"FROM_WS.FROM_WS_NUM"));
		// The source workshop, source procedure, target workshop and target procedure take grid
		// rows 2, 4, 6 and 8, each as a code panel followed by a name.
		this.masterPanel.add(fromWsNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		fromWsPanel = new JPanel();
		fromWsPanel.setLayout(new java.awt.BorderLayout());
		this.masterPanel.add(fromWsPanel, new GridBagConstraints(2, 2, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		fromWsNumField = new JdbTextField();
		fromWsNumField.setDataSet(_ds);
		fromWsNumField.setColumnName("FROM_WS_NUM");
		fromWsPanel.add(fromWsNumField);

		fromWsFindButton = new JdbButton();
		fromWsFindButton.setDataSet(_ds);
		fromWsFindButton.setColumnName("FROM_WS_NUM");
		fromWsFindButton.setMargin(new Insets(0, 0, 0, 0));
		fromWsFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
			.getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		fromWsPanel.add(fromWsFindButton, java.awt.BorderLayout.EAST);

		wsNameLabel = new JLabel();
		wsNameLabel.setText(DataModel.getDefault().getLabel("WORKSHOP.WS_NAME"));
		this.masterPanel.add(wsNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fromWsNameField = new JdbTextField();
		fromWsNameField.setDataSet(_ds);
		fromWsNameField.setColumnName("FROM_WS_NAME");
		fromWsNameField.setEditable(false);
		// The name field spans grid columns 5 to 8 and is filled only by the change listener.
		this.masterPanel.add(fromWsNameField,
			new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		fromWpcNumLabel = new JLabel();
		fromWpcNumLabel.setText(DataModel.getDefault().getLabel(
			"FROM_WPC.FROM_WPC_NUM"));
		this.masterPanel.add(fromWpcNumLabel, new GridBagConstraints(1, 4, 1, 1,
			0.0, 0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fromWpcPanel = new JPanel();
		fromWpcPanel.setLayout(new java.awt.BorderLayout());
		this.masterPanel.add(fromWpcPanel, new GridBagConstraints(2, 4, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		fromWpcNumField = new JdbTextField();
		fromWpcNumField.setDataSet(_ds);
		fromWpcNumField.setColumnName("FROM_WPC_NUM");
		fromWpcPanel.add(fromWpcNumField);

		fromWpcFindButton = new JdbButton();
		fromWpcFindButton.setDataSet(_ds);
		fromWpcFindButton.setColumnName("FROM_WPC_NUM");
		fromWpcFindButton.setMargin(new Insets(0, 0, 0, 0));
		fromWpcFindButton.setIcon(new ImageIcon(getClass()
			.getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		fromWpcPanel.add(fromWpcFindButton, java.awt.BorderLayout.EAST);

		fromWpcNameLabel = new JLabel();
		fromWpcNameLabel.setText(DataModel.getDefault().getLabel(
			"FROM_WPC.FROM_WPC_NAME"));
		this.masterPanel.add(fromWpcNameLabel, new GridBagConstraints(4, 4, 1, 1,
			0.0, 0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fromWpcNameField = new JdbTextField();
		fromWpcNameField.setDataSet(_ds);
		fromWpcNameField.setColumnName("FROM_WPC_NAME");
		fromWpcNameField.setEditable(false);
		this.masterPanel.add(fromWpcNameField,
			new GridBagConstraints(5, 4, 4, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		toWsNumLabel = new JLabel();
		toWsNumLabel.setText(DataModel.getDefault().getLabel(
			"TO_WS.TO_WS_NUM"));
		this.masterPanel.add(toWsNumLabel, new GridBagConstraints(1, 6, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		toWsPanel = new JPanel();
		toWsPanel.setLayout(new java.awt.BorderLayout());
		this.masterPanel.add(toWsPanel, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
			java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		toWsNumField = new JdbTextField();
		toWsNumField.setDataSet(_ds);
		toWsNumField.setColumnName("TO_WS_NUM");
		toWsPanel.add(toWsNumField);

		toWsFindButton = new JdbButton();
		toWsFindButton.setDataSet(_ds);
		toWsFindButton.setColumnName("TO_WS_NUM");
		toWsFindButton.setMargin(new Insets(0, 0, 0, 0));
		toWsFindButton.setIcon(new ImageIcon(getClass()
			.getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		toWsPanel.add(toWsFindButton, java.awt.BorderLayout.EAST);

		toWsNameLabel = new JLabel();
		toWsNameLabel.setText(DataModel.getDefault().getLabel(
			"TO_WS.TO_WS_NAME"));
		this.masterPanel.add(toWsNameLabel, new GridBagConstraints(4, 6, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		toWsNameField = new JdbTextField();
		toWsNameField.setDataSet(_ds);
		toWsNameField.setColumnName("TO_WS_NAME");
		toWsNameField.setEditable(false);
		this.masterPanel.add(toWsNameField,
			new GridBagConstraints(5, 6, 4, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		toWpcNumLabel = new JLabel();
		toWpcNumLabel.setText(DataModel.getDefault().getLabel(
			"TO_WPC.TO_WPC_NUM"));
		this.masterPanel.add(toWpcNumLabel, new GridBagConstraints(1, 8, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		toWpcPanel = new JPanel();
		toWpcPanel.setLayout(new java.awt.BorderLayout());
		this.masterPanel.add(toWpcPanel, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0,
			java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		toWpcNumField = new JdbTextField();
		toWpcNumField.setDataSet(_ds);
		toWpcNumField.setColumnName("TO_WPC_NUM");
		toWpcPanel.add(toWpcNumField);

		toWpcFindButton = new JdbButton();
		toWpcFindButton.setDataSet(_ds);
		toWpcFindButton.setColumnName("TO_WPC_NUM");
		toWpcFindButton.setMargin(new Insets(0, 0, 0, 0));
		toWpcFindButton.setIcon(new ImageIcon(getClass()
			.getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		toWpcPanel.add(toWpcFindButton, java.awt.BorderLayout.EAST);

		toWpcNameLabel = new JLabel();
		toWpcNameLabel.setText(DataModel.getDefault().getLabel(
			"TO_WPC.TO_WPC_NAME"));
		this.masterPanel.add(toWpcNameLabel, new GridBagConstraints(4, 8, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		toWpcNameField = new JdbTextField();
		toWpcNameField.setDataSet(_ds);
		toWpcNameField.setColumnName("TO_WPC_NAME");
		toWpcNameField.setEditable(false);
		this.masterPanel.add(toWpcNameField,
			new GridBagConstraints(5, 8, 4, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		summaryTtlQtyLabel = new JLabel();
		detailSummaryExtendedPanel.add(summaryTtlQtyLabel,
			new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel(
			"WST.TTL_QTY"));

		// Bound to the QTY_SUM aggregate, so the figure follows the current note's detail rows.
		summaryQtySumLabel = new JdbLabel();
		summaryQtySumLabel.setDataSet(detailDataSet);
		summaryQtySumLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(summaryQtySumLabel,
			new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.detailToolBar.addSeparator();

		assistInfoCheckBox = new JCheckBox();
		// Info and input use item listeners, so any change of selection updates their panels,
		// including doClick in prepared.
		assistInfoCheckBox
			.addItemListener(new DetailAssisInfoCheckItemListener());
		assistInfoCheckBox.setText(DataModel.getDefault().getCaption(
			"ASSISTANCE_INFO"));
		this.detailToolBar.add(assistInfoCheckBox);

		assistInputCheckBox = new JCheckBox();
		assistInputCheckBox
			.addItemListener(new DetailAssisInputCheckItemListener());
		assistInputCheckBox.setText(DataModel.getDefault().getCaption(
			"ASSISTANCE_INPUT"));
		this.detailToolBar.add(assistInputCheckBox);

		spreadCheckBox = new JCheckBox();
		// Spread uses an ActionListener, which setSelected does not fire. That is why the listener
		// can revert the box after a failed post without running itself again.
		spreadCheckBox
			.addActionListener(new DetailSpreadedCheckActionListener());
		spreadCheckBox.setText(DataModel.getDefault().getCaption(
			"SPREAD_OUT"));
		this.detailToolBar.add(spreadCheckBox);

		// Created with no source data set; the spread listener attaches detailDataSet only while
		// spread mode is on.
		tdDataSet = new com.borland.dx.dataset.TdDataSet();
		tdDataSet
			.addNavigationListener(new DetailTdDataSetNavigationListener());
		// When a spread row's keys change, this listener resolves the product code for that cell.
		tdDataSet
			.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

		basicInfoPanel = new JPanel();

		GridBagLayout layout3 = new GridBagLayout();
		layout3.columnWidths = new int[] {
			5, 0, 0, 5, 0, 0, 5, 0, 0, 5
		};
		layout3.rowHeights = new int[] {
			5, 0, 5, 0, 5, 0, 5
		};
		this.basicInfoPanel.setLayout(layout3);

		this.detailPane.addTab(DataModel.getDefault().getCaption(
			"BASIC_INFO"), null, basicInfoPanel, null);

		basicTtlQtyLabel = new JLabel();
		basicTtlQtyLabel.setText(DataModel.getDefault().getLabel(
			"WST.TTL_QTY"));
		basicInfoPanel.add(basicTtlQtyLabel,
			new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		basicTtlQtyField = new JdbTextField();
		basicTtlQtyField.setColumns(8);
		basicTtlQtyField.setDataSet(_ds);
		basicTtlQtyField.setColumnName("TTL_QTY");
		basicTtlQtyField.setEditable(false);
		basicInfoPanel.add(basicTtlQtyField, new GridBagConstraints(2, 1, 1, 1,
			1.0, 0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("WST.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		opTimeField = new JdbTextField();
		opTimeField.setColumns(8);
		opTimeField.setDataSet(_ds);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		basicInfoPanel.add(opTimeField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
			java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("WST.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		chkTimeField = new JdbTextField();
		chkTimeField.setColumns(8);
		chkTimeField.setDataSet(_ds);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
			java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		basicFillerPanel = new JPanel();
		// Takes all spare height (weighty 1.0) so the fields above stay at the top of the tab.
		basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(0, 6, 10, 1,
			0.0, 1.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		remarksPanel = new JPanel();
		remarksPanel.setLayout(new java.awt.BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption(
			"WST.REMARKS"), null, remarksPanel, null);

		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);

		remarksArea = new com.borland.dbswing.JdbTextArea();
		remarksArea.setDataSet(_ds);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);

		detailFooterNorthPanel = new JPanel();
		detailFooterNorthPanel.setLayout(new java.awt.BorderLayout());
		this.detailFooterPanel.add(detailFooterNorthPanel, java.awt.BorderLayout.NORTH);

		// Both panels are hidden until their checkboxes are selected.
		pssInfoPanel = new PssInfoPanel();
		detailFooterNorthPanel.add(pssInfoPanel, java.awt.BorderLayout.NORTH);
		pssInfoPanel.setVisible(false);

		productInputPanel = new ProductInputPanel();
		detailFooterNorthPanel.add(productInputPanel, java.awt.BorderLayout.SOUTH);
		productInputPanel.setVisible(false);

		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption(
			"CONFIRM"));
		// setAction copies the action's name into the item's text. That name is the same caption,
		// so the order of setText and setAction makes no difference here.
		confirmMenuItem.setAction(confirmAction);
		this.extOpMenu.add(confirmMenuItem);

		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		this.extOpMenu.add(redoMenuItem);
		this.extOpMenu.addSeparator();

		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption(
			"CHECK"));
		checkMenuItem.setAction(checkAction);
		this.extOpMenu.add(checkMenuItem);

		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption(
			"UNCHECK"));
		uncheckMenuItem.setAction(uncheckAction);
		this.extOpMenu.add(uncheckMenuItem);
		this.extOpMenu.addSeparator();

		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption(
			"SUSPEND"));
		suspendMenuItem.setAction(suspendAction);
		this.extOpMenu.add(suspendMenuItem);

		resumeMenuItem = new JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption(
			"RESUME"));
		this.extOpMenu.add(resumeMenuItem);
		this.extOpMenu.addSeparator();

		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption(
			"ABOLISH"));
		this.extOpMenu.add(abolishMenuItem);

		footerWestPanel = new JPanel();
		this.formFooterPanel.add(footerWestPanel, java.awt.BorderLayout.WEST);

		// Shows the progress description, with the suspended and cancelled labels beside it in red
		// when showRowStatus makes them visible.
		progressDescLabel = new JdbLabel();
		footerWestPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(_ds);
		progressDescLabel.setColumnName("PROGRESS_DESC");

		suspendedLabel = new JLabel();
		suspendedLabel.setForeground(java.awt.SystemColor.RED);
		footerWestPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption(
			"SUSPEND"));

		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(java.awt.SystemColor.RED);
		footerWestPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption(
			"CANCEL"));

		footerEastPanel = new JPanel();

		GridBagLayout layout4 = new GridBagLayout();
		layout4.columnWidths = new int[] {
			5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5
		};
		layout4.rowHeights = new int[] {
			5, 0, 5
		};
		this.footerEastPanel.setLayout(layout4);

		this.formFooterPanel.add(footerEastPanel, java.awt.BorderLayout.EAST);

		oprLabel = new JLabel();
		footerEastPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
			java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(_ds);
		oprNumLabel.setColumnName("OPR_NUM");
		footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
			java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(_ds);
		oprNameLabel.setColumnName("OPR_NAME");

		chkrLabel = new JLabel();
		footerEastPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
			java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(_ds);
		chkrNumLabel.setColumnName("CHKR_NUM");
		footerEastPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
			java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		chkrNameLabel = new JdbLabel();
		footerEastPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0,
			0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(_ds);
		chkrNameLabel.setColumnName("CHKR_NAME");

		summaryPanel = new JPanel();
		detailSummaryExtendedPanel.add(summaryPanel, new GridBagConstraints(8, 1, 1,
			1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		GridBagLayout layout5 = new GridBagLayout();
		layout5.columnWidths = new int[] {
			5, 0, 0, 5
		};
		this.footerExtendedPanel.setLayout(layout5);

		footerTtlQtyLabel = new JLabel();
		footerTtlQtyLabel.setText(DataModel.getDefault().getLabel(
			"TTL_QTY"));
		footerExtendedPanel.add(footerTtlQtyLabel,
			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		footerTtlQtySumLabel = new JdbLabel();
		// "0" is the text shown before the label is bound to TTL_QTY_SUM.
		footerTtlQtySumLabel.setText("0");
		footerTtlQtySumLabel.setDataSet(_ds);
		footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(footerTtlQtySumLabel,
			new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		footerFillerPanel = new JPanel();
		footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(3, 0, 1, 1,
			1.0, 0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Only this action asks for confirmation; the other six call runNoteAction at once.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"),
				null);
		}

		/**
		 * Asks for confirmation first; abolishing goes ahead only if the user answers yes (option
		 * 0).
		 */
		public void actionPerformed(ActionEvent e) {
			// Only the YES answer goes on; NO or closing the dialog does nothing.
			if (JOptionPane.showConfirmDialog(WorkshopTransferNoteFrame.this,
				MessageFormat.format(DataModel.getDefault().getSentence(
					"MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault()
					.getCaption("WST")), WorkshopTransferNoteFrame.this
					.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				runNoteAction(abolishAction);
			}
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"),
				null);
		}

		/**
		 * Passes the frame's own checkAction so the instanceof test in runNoteAction picks
		 * "check".
		 */
		public void actionPerformed(ActionEvent e) {
			runNoteAction(checkAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"),
				null);
		}

		public void actionPerformed(ActionEvent e) {
			runNoteAction(confirmAction);
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			// Visibility follows the box. The scope is prepared before the first event so the
			// panel already has its units.
			pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());

			if (pssInfoPanel.isVisible()) {
				prepareUnitScope();
				sendAssistInfo();
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			// The input panel needs the unit scope too, but it is sent no row info.
			productInputPanel.setVisible(assistInputCheckBox.isSelected());

			if (productInputPanel.isVisible()) {
				prepareUnitScope();
			}
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
		ColumnCustomEditListener {
		/**
		 * With no class on the row, any product color can be chosen. With a class, only that
		 * class's colors are offered.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet records;

			if (dataSet.isNull("PROD_CLS_ID")) {
				records = ProductColorSelectDialog.select(
					WorkshopTransferNoteFrame.this, null, false, false);
			} else {
				records = ColorInProductSelectDialog.select(
					WorkshopTransferNoteFrame.this, dataSet
					.getBigDecimal("PROD_CLS_ID"), false);
			}

			if (records != null) {
				// The first chosen record stays parked for the COLOR_ID listener, and while it is
				// set, the class code listener does nothing.
				colorRecord = records.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(colorRecord.getField("COLOR_CODE").getString());

				return result;
			}

			return null;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
		ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
			throws RemoteException {
			// This lookup runs only when a color is typed straight into a row. If a product or
			// product class record is already pending, those listeners set COLOR_ID themselves,
			// and nothing more is done here.
			if (productRecord == null && prodClassRecord == null && !newValue.isNull()) {
				// A parked colorRecord from the picker skips the server lookup. Otherwise the
				// color is fetched by class and color id.
				if (colorRecord == null) {
					// To find a color by id, the product class must already be known.
					if (dataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(dataSet
							.getColumn("PROD_CLS_CODE"));
					}

					VariantHolder records = new VariantHolder();
					VariantHolder error = new VariantHolder();

					if (ProductColorHelper.get(new Object[] {
						dataSet.getBigDecimal("PROD_CLS_ID"),
						newValue.getBigDecimal()
					}, records, error)) {
						colorRecord = ((RecordSet) records.value).getRecord(0);
					} else {
						throw new RuntimeException((String) error.value);
					}
				}

				// If the row has no class yet, the color record fills one in. The edition is
				// copied only when the class has a single fixed edition that differs from the
				// current one. colorRecord is always cleared, even if a step fails.
				try {
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID", colorRecord
							.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", colorRecord
							.getField("PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", colorRecord.getField(
							"PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", colorRecord.getField(
							"SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", colorRecord
							.getField("QTY_DIGIT").getNumber());
					}

					// Example: with MULTI_EDITION false, record EDITION "A" and row EDITION "B",
					// "A" is written. If the row already has "A", nothing is written.
					String edition = (BoolStr.getBoolean(colorRecord.getField(
						"MULTI_EDITION").getString()) || colorRecord.getField(
						"EDITION").isNull()
						|| colorRecord.getField("EDITION").getString().equals(
							dataSet.getString("EDITION"))) ? null : colorRecord
						.getField("EDITION").getString();

					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
				} finally {
					colorRecord = null;
				}
			}
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener implements
		ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// No class means no edition list to choose from, so the edit is declined by returning
			// null.
			if (dataSet.isNull("PROD_CLS_ID")) {
				return null;
			}

			RecordSet records = EditionInProductSelectDialog.select(
				WorkshopTransferNoteFrame.this, dataSet
				.getBigDecimal("PROD_CLS_ID"), false);

			if (records != null) {
				editionRecord = records.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(editionRecord.getField("EDITION").getString());

				return result;
			}

			return null;
		}
	}

	private class DetailDataSetNavigationListener implements
		NavigationListener {
		public void navigated(NavigationEvent event) {
			// In spread mode the spread set's listener sends the info instead, so only one of the
			// two listeners acts.
			if (!spreadCheckBox.isSelected()) {
				sendAssistInfo();
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
		ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
			throws Exception {
			// This does nothing while a product or color record is driving the change, because
			// those listeners fill the class columns themselves.
			if (productRecord == null && colorRecord == null) {
				// value cannot be used before this check: the early return for a parked product or
				// color keeps those listeners' own writes from being overwritten.
				String value = newValue.getString();

				// Clearing the class code also clears every column that depends on it, extended
				// class columns included.
				if (value.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender.clearExtendedColumnValues(formulaCode,
						(StorageDataSet) dataSet);
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
				} else {
					if (prodClassRecord == null) {
						VariantHolder result = new VariantHolder();
						result.value = new TransientRecordSet[] {
							new TransientRecordSet(), null
						};

						VariantHolder error = new VariantHolder();

						// ProductClassHelper.get is passed true and this frame as given. result
						// slot 0 receives the class record set.
						if (!ProductClassHelper.get(value, true,
							WorkshopTransferNoteFrame.this, result, error)) {
							throw new Exception((String) error.value);
						} else {
							prodClassRecord = ((RecordSet[]) result.value)[0]
								.getRecord(0);

							// The typed value is replaced with the code the server returned.
							newValue.setString(prodClassRecord.getField(
								"PROD_CLS_CODE").getString());
						}
					}

					try {
						dataSet.setBigDecimal("PROD_CLS_ID", prodClassRecord
							.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_NAME", prodClassRecord
							.getField("PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", prodClassRecord
							.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", prodClassRecord
							.getField("QTY_DIGIT").getNumber());
						DocProductClassColumnsExtender.fillInExtendedColumnValues(formulaCode,
							(StorageDataSet) dataSet, prodClassRecord);

						// A color or edition is filled in only when the class has exactly one;
						// classes with several leave the current value alone.
						BigDecimal colorId = (BoolStr.getBoolean(prodClassRecord
							.getField("MULTI_COLOR").getString()) || prodClassRecord
							.getField("COLOR_ID").isNull()) ? null : prodClassRecord
							.getField("COLOR_ID").getNumber();
						String edition = (BoolStr.getBoolean(prodClassRecord
							.getField("MULTI_EDITION").getString()) || prodClassRecord
							.getField("EDITION").isNull()) ? null : prodClassRecord
							.getField("EDITION").getString();

						// Example: MULTI_COLOR false and COLOR_ID 12 write 12 to the row, which
						// runs the COLOR_ID listener. That listener returns at once because
						// prodClassRecord is still set.
						if (colorId != null) {
							dataSet.setBigDecimal("COLOR_ID", colorId);
						}

						if (edition != null) {
							dataSet.setString("EDITION", edition);
						}
					} finally {
						// prodClassRecord is always reset so that the next change looks the class
						// up again.
						prodClassRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
		ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Picking parks prodClassRecord, so the change listener that follows reuses it instead
			// of calling the server.
			RecordSet records = ProductClassSelectDialog.select(
				WorkshopTransferNoteFrame.this, null, false, false);

			if (records != null) {
				prodClassRecord = records.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(prodClassRecord.getField("PROD_CLS_CODE")
					.getString());

				return result;
			}

			return null;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
		ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
			throws Exception {
			// An empty string clears the product; any other value is resolved to a product record.
			String value = newValue.getString();

			// Clearing the product code clears everything that was filled in from the product.
			if (value.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(formulaCode,
					(StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// A pending productRecord, set by a dialog, assist input, batch add or spread
				// lookup, skips the server call.
				if (productRecord == null) {
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();

					VariantHolder error = new VariantHolder();

					// The lookup is by product number, with true and this frame passed as given;
					// result receives the product's record set.
					if (!ProductHelper.getByNumber(value, true,
						WorkshopTransferNoteFrame.this, result, error)) {
						throw new Exception((String) error.value);
					} else {
						productRecord = ((RecordSet) result.value).getRecord(0);

						// The cell keeps the product code from the server record rather than the
						// text as typed.
						newValue.setString(productRecord.getField("PROD_CODE")
							.getString());
					}
				}

				try {
					// productRecord stays set while these setters run. Writing PROD_CLS_CODE and
					// COLOR_ID therefore triggers the class and color listeners, and those return
					// without doing anything. Moving the reset earlier would let them overwrite
					// these values or call the server.
					dataSet.setBigDecimal("PROD_ID", productRecord.getField(
						"PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", productRecord.getField(
						"PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", productRecord.getField(
						"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", productRecord.getField(
						"PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
						"QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID", productRecord.getField(
						"SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(formulaCode,
						(StorageDataSet) dataSet, productRecord);
					// Unlike the class listener, which writes color and edition only when the
					// class has exactly one, this writes COLOR_ID, SPEC_ID and EDITION straight
					// from the product record.
					dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
						"COLOR_ID").getNumber());
					dataSet
						.setBigDecimal("SPEC_ID", productRecord.getField("SPEC_ID")
						.getNumber());
					dataSet.setString("EDITION", productRecord.getField("EDITION")
						.getString());
				} finally {
					// productRecord is always reset, even if a setter throws, so a stale product
					// cannot fill a later row.
					productRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
		ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet records;

			if ((records = ProductSelectDialog.select(
				WorkshopTransferNoteFrame.this, null, false, false)) != null) {
				// Parks the first chosen product for the PROD_CODE listener that runs when the
				// returned code is stored.
				productRecord = records.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(productRecord.getField("PROD_CODE")
					.getString());

				return result;
			}

			return null;
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
		ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Rounds half up to QTY_DIGIT places. Example: 2.345 with 2 digits becomes 2.35.
			if (!newValue.isNull() && !dataSet.isNull("QTY_DIGIT")) {
				// A null QTY or a row without QTY_DIGIT is left unrounded.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
					dataSet.getBigDecimal("QTY_DIGIT").intValue(),
					BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The pending detail row is posted before the table switches views. If the post fails,
			// the checkbox is flipped back and the error is passed to the exception listeners, or
			// rethrown if there are none.
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());

				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(
							detailDataSet, detailTable, ex));
				} else {
					throw ex;
				}

				return;
			}

			// Spread mode wraps the detail set in the spread set and registers it, so the base
			// frame treats it as this detail's view.
			if (spreadCheckBox.isSelected()) {
				// The spread set gets its source before the table switches to it, and it is
				// registered in detailTdDataSets for the base frame.
				tdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(tdDataSet);
				detailTdDataSets.put(detailDataSet, tdDataSet);
			} else {
				tdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}

			// The info panel's detail part is shown only in spread mode.
			pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
			// Going to the same row again fires navigation so the info panel follows the new view.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			// Refreshes the detail toolbar and actions for the view now in the table.
			showDetailStatus();
		}
	}

	private class DetailTdDataSetNavigationListener implements
		NavigationListener {
		public void navigated(NavigationEvent event) {
			// Only acts in spread mode, the mirror of the plain-mode listener.
			if (spreadCheckBox.isSelected()) {
				sendAssistInfo();
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
		TdKeysValidateListener {
		/**
		 * Finds the product for a spread cell from its class, color, spec and edition. Without a
		 * class or spec, the product code is cleared. The spec number is sent with a "#" prefix.
		 */
		public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
			if (row.getString("PROD_CLS_CODE").length() == 0
				|| row.getString("SPEC_NUM").length() == 0) {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder result = new VariantHolder();
				result.value = new TransientRecordSet();

				VariantHolder error = new VariantHolder();
				// The lookup key is class code, color code, "#" plus the spec number, and edition.
				// An empty color or edition is sent as an empty string.
				Object[] parameters = new Object[] {
					row.getString("PROD_CLS_CODE"), row.getString("COLOR_CODE"),
					"#" + row.getString("SPEC_NUM"), row.getString("EDITION")
				};

				try {
					// false and null are passed as given here, where the PROD_CODE listener passes
					// true and this frame.
					if (!ProductHelper.getByNumber(parameters, false, null,
						result, error)) {
						throw new Exception((String) error.value);
					} else {
						// The record is left pending so the PROD_CODE listener uses it instead of
						// looking it up again.
						productRecord = ((RecordSet) result.value).getRecord(0);
						// Writing PROD_CODE on the underlying detail set runs the product
						// listener, which consumes the parked record and fills the row.
						tdDataSet.getDataSet().setString("PROD_CODE",
							productRecord.getField("PROD_CODE").getString());
					}
				} catch (Exception e) {
					// Only the message is kept, as a DataSetException that the spread view can
					// report.
					throw new DataSetException(e
						.getMessage());
				}
			}
		}
	}

	private class MasterDataSetEditListener extends
		EditAdapter {
		/**
		 * A new note belongs to the session's owner unit.
		 */
		public void inserted(DataSet dataSet) {
			// The values come from the session's OWNER_ID, OWNER_CODE and OWNER_NAME, the same
			// owner prepareUnitScope uses.
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
				.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
				.getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
				.getEnv("OWNER_NAME"));
		}
	}

	private class MasterDataSetFromWpcNumColumnChangeListener extends
		ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty code is stored as null, and the id and name are cleared with it.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("FROM_WPC_ID");
				dataSet.setAssignedNull("FROM_WPC_NAME");
			} else {
				String fromWpcNum = newValue.getString();
				// TO_WPC_NUM may be null on a new note; the null and blank checks keep the clash
				// test from firing then.
				String toWpcNum = dataSet.getString("TO_WPC_NUM");

				// The source and target work procedures must differ. On a clash, a message is
				// shown and the source fields are cleared; no exception is thrown.
				if (toWpcNum != null && toWpcNum.trim().length() > 0
					&& toWpcNum.equals(fromWpcNum)) {
					JOptionPane.showMessageDialog(
						WorkshopTransferNoteFrame.this, MessageFormat.format(
							DataModel.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
							DataModel.getDefault().getCaption(
								"FROM_WPC.FROM_WPC_NUM"),
							DataModel.getDefault().getCaption(
								"TO_WPC.TO_WPC_NUM")), DataModel.getDefault()
							.getCaption("WST"),
						JOptionPane.ERROR_MESSAGE);

					dataSet.setAssignedNull("FROM_WPC_ID");
					dataSet.setAssignedNull("FROM_WPC_NUM");
					dataSet.setAssignedNull("FROM_WPC_NAME");
				} else {
					// The server is called only when no record is pending from the dialog, or when
					// the pending record's number does not match the typed value.
					if (fromWpcRecord == null
						|| !fromWpcRecord.getField("WPC_NUM").getString().equals(
							newValue.getString())) {
						// A new stub on the session is created for each lookup.
						WorkProcedure workProcedure = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(WorkProcedure.class);
						VariantHolder result = new VariantHolder();
						result.value = new TransientRecordSet();

						VariantHolder error = new VariantHolder();

						try {
							// Work procedures are looked up within the note's unit, so UNIT_ID
							// must be set first; the insert listener does that for new notes.
							BigDecimal unitId = dataSet
								.getBigDecimal("UNIT_ID");

							if (!workProcedure.get(new Object[] {
								unitId, fromWpcNum
							}, result, error)) {
								throw new Exception((String) error.value);
							}

							fromWpcRecord = ((RecordSet) result.value)
								.getRecord(0);
						} catch (Exception e) {
							// Errors are wrapped with the column and field so the focus goes back
							// to the input.
							throw new DataAwareException(
								1004, e.getMessage(),
								column, fromWpcNumField);
						}
					}

					// Reached with a record either parked by the picker or fetched above.
					dataSet.setBigDecimal("FROM_WPC_ID", fromWpcRecord
						.getField("WPC_ID").getNumber());
					dataSet.setString("FROM_WPC_NAME", fromWpcRecord
						.getField("WPC_NAME").getString());

					// The record is cleared so the next edit looks the value up again.
					fromWpcRecord = null;
				}
			}
		}
	}

	private class MasterDataSetFromWpcNumColumnCustomEditListener implements
		ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// A new WorkProcedureFrame is used only as a selector. select gets no conditions, so
			// every procedure is offered.
			WorkProcedureFrame workProcedureFrame = new WorkProcedureFrame();
			RecordSet records;

			if ((records = workProcedureFrame.select(
				WorkshopTransferNoteFrame.this, null, false)) != null) {
				fromWpcRecord = records.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(fromWpcRecord.getField("WPC_NUM").getString());

				return result;
			}

			return null;
		}
	}

	private class MasterDataSetFromWsNumColumnChangeListener extends
		ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("FROM_WS_ID");
				dataSet.setAssignedNull("FROM_WS_NAME");
			} else {
				String fromWsNum = newValue.getString();
				// TO_WS_NUM may be null or blank, and then no clash is possible.
				String toWsNum = dataSet.getString("TO_WS_NUM");

				// The source and target workshops must differ. On a clash, a message is shown and
				// the source fields are cleared.
				if (toWsNum != null && toWsNum.trim().length() > 0
					&& toWsNum.equals(fromWsNum)) {
					JOptionPane.showMessageDialog(
						WorkshopTransferNoteFrame.this, MessageFormat.format(
							DataModel.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
							DataModel.getDefault().getCaption(
								"FROM_WS.FROM_WS_NUM"),
							DataModel.getDefault().getCaption("TO_WS.TO_WS_NUM")),
						DataModel.getDefault().getCaption("WST"),
						JOptionPane.ERROR_MESSAGE);

					dataSet.setAssignedNull("FROM_WS_ID");
					dataSet.setAssignedNull("FROM_WS_NUM");
					dataSet.setAssignedNull("FROM_WS_NAME");
				} else {
					// The same shortcut as the work procedure listener: the server is called only
					// when no parked record matches the typed number.
					if (fromWsRecord == null
						|| !fromWsRecord.getField("WS_NUM").getString().equals(
							newValue.getString())) {
						Workshop workshop = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(Workshop.class);
						VariantHolder result = new VariantHolder();
						result.value = new TransientRecordSet();

						VariantHolder error = new VariantHolder();

						try {
							BigDecimal unitId = dataSet
								.getBigDecimal("UNIT_ID");

							// Workshops are looked up by the note's UNIT_ID and the typed number.
							if (!workshop.get(new Object[] {
								unitId, fromWsNum
							}, result, error)) {
								throw new Exception((String) error.value);
							}

							fromWsRecord = ((RecordSet) result.value)
								.getRecord(0);
						} catch (Exception e) {
							// Any failure, from the server or from a missing record, is reported
							// against FROM_WS_NUM and fromWsNumField.
							throw new DataAwareException(
								1004, e.getMessage(),
								column, fromWsNumField);
						}
					}

					dataSet.setBigDecimal("FROM_WS_ID", fromWsRecord
						.getField("WS_ID").getNumber());
					dataSet.setString("FROM_WS_NAME", fromWsRecord
						.getField("WS_NAME").getString());

					fromWsRecord = null;
				}
			}
		}
	}

	private class MasterDataSetFromWsNumColumnCustomEditListener implements
		ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// A new WorkshopFrame acts only as a selector here, with no conditions.
			WorkshopFrame workshopFrame = new WorkshopFrame();
			RecordSet records;

			if ((records = workshopFrame.select(WorkshopTransferNoteFrame.this,
				null, false)) != null) {
				fromWsRecord = records.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(fromWsRecord.getField("WS_NUM").getString());

				return result;
			}

			return null;
		}
	}

	private class MasterDataSetMfoNumColumnChangeListener extends
		ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
			} else {
				// A lookup is skipped when the selected order's number already matches. The order
				// is rejected if it is disabled, not effective, suspended, cancelled, or its
				// progress is CL, CN or PG.
				if (mfoRecord == null
					|| !mfoRecord.getField("MFO_NUM").getString().equals(
						newValue.getString())) {
					// The order's get returns record sets in an array; slot 0 holds the order
					// header read below.
					ManufactureOrder manufactureOrder = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(ManufactureOrder.class);
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet[] {
						new TransientRecordSet(), null
					};

					VariantHolder error = new VariantHolder();

					try {
						BigDecimal unitId = dataSet
							.getBigDecimal("UNIT_ID");
						String mfoNum = newValue.getString();

						// Orders are looked up within the note's unit.
						if (manufactureOrder.get(new Object[] {
							unitId, mfoNum
						}, result, error)) {
							mfoRecord = ((RecordSet[]) result.value)[0]
								.getRecord(0);

							// Example: a checked order (CK) that is enabled, effective, not
							// suspended and not cancelled passes. Every other combination throws
							// MSG_OBJECT_IS_NOT_VALID.
							if (mfoRecord.getField("MF_ENABLED").getString()
								.equals("F")
								|| mfoRecord.getField("EFFECTIVE").getString()
								.equals("F")
								|| mfoRecord.getField("SUSPENDED").getString()
								.equals("T")
								|| mfoRecord.getField("CANCELLED").getString()
								.equals("T")
								|| mfoRecord.getField("PROGRESS").getString()
								.equals("CL")
								|| mfoRecord.getField("PROGRESS").getString()
								.equals("CN")
								|| mfoRecord.getField("PROGRESS").getString()
								.equals("PG")) {
								throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
										"MSG_OBJECT_IS_NOT_VALID"),
									DataModel.getDefault().getCaption("WST"),
									newValue.getString()));
							}

						} else {
							throw new Exception((String) error.value);
						}
					} catch (Exception e) {
						// The rejected or missing order is dropped, so the next value is looked up
						// again rather than matched against it.
						mfoRecord = null;
						throw new DataAwareException(1004,
							e.getMessage(), column, mfoNumField);
					}
				}
			}
		}
	}

	private class MasterDataSetMfoNumColumnCustomEditListener implements
		ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The dialog lists only orders that are checked (CK), enabled, effective, not
			// suspended and not cancelled, which matches what the change listener accepts.
			ConditionTree tree = new ConditionTree();
			tree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode condition = new ConditionLeafNode("PROGRESS",
				RecordFieldFormat.STRING, "=");
			condition.setString("CK");
			tree.addChildLast(tree.getRoot(), condition);

			condition = new ConditionLeafNode("MF_ENABLED",
				RecordFieldFormat.STRING, "=");
			condition.setString("T");
			tree.addChildLast(tree.getRoot(), condition);

			condition = new ConditionLeafNode("EFFECTIVE",
				RecordFieldFormat.STRING, "=");
			condition.setString("T");
			tree.addChildLast(tree.getRoot(), condition);

			condition = new ConditionLeafNode("SUSPENDED",
				RecordFieldFormat.STRING, "=");
			condition.setString("F");
			tree.addChildLast(tree.getRoot(), condition);

			condition = new ConditionLeafNode("CANCELLED",
				RecordFieldFormat.STRING, "=");
			condition.setString("F");
			tree.addChildLast(tree.getRoot(), condition);

			ManufactureOrderFrame manufactureOrderFrame = new ManufactureOrderFrame();

			RecordSet records;

			// The conditions are passed to select with false, and the first chosen order is
			// parked.
			if ((records = manufactureOrderFrame.select(
				WorkshopTransferNoteFrame.this, tree, false)) != null) {
				mfoRecord = records.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(mfoRecord.getField("MFO_NUM").getString());

				return result;
			}

			return null;
		}
	}

	private class MasterDataSetToWpcNumColumnChangeListener extends
		ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("TO_WPC_ID");
				dataSet.setAssignedNull("TO_WPC_NAME");
			} else {
				String toWpcNum = newValue.getString();
				// FROM_WPC_NUM may be null or blank, and then no clash is possible.
				String fromWpcNum = dataSet.getString("FROM_WPC_NUM");

				// The target work procedure must differ from the source. On a clash, the target
				// fields are cleared.
				if (fromWpcNum != null && fromWpcNum.trim().length() > 0
					&& fromWpcNum.equals(toWpcNum)) {
					JOptionPane.showMessageDialog(
						WorkshopTransferNoteFrame.this, MessageFormat.format(
							DataModel.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
							DataModel.getDefault().getCaption(
								"TO_WPC.TO_WPC_NUM"),
							DataModel.getDefault().getCaption(
								"FROM_WPC.FROM_WPC_NUM")), DataModel.getDefault()
							.getCaption("WST"),
						JOptionPane.ERROR_MESSAGE);

					dataSet.setAssignedNull("TO_WPC_ID");
					dataSet.setAssignedNull("TO_WPC_NUM");
					dataSet.setAssignedNull("TO_WPC_NAME");
				} else {
					// The server is called only when the parked record is missing or its WPC_NUM
					// differs from the typed value.
					if (toWpcRecord == null
						|| !toWpcRecord.getField("WPC_NUM").getString().equals(
							newValue.getString())) {
						WorkProcedure workProcedure = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(WorkProcedure.class);
						VariantHolder result = new VariantHolder();
						result.value = new TransientRecordSet();

						VariantHolder error = new VariantHolder();

						try {
							BigDecimal unitId = dataSet
								.getBigDecimal("UNIT_ID");

							// Procedures are looked up within the note's unit, the same as the
							// source.
							if (!workProcedure.get(new Object[] {
								unitId, toWpcNum
							}, result, error)) {
								throw new Exception((String) error.value);
							}

							toWpcRecord = ((RecordSet) result.value)
								.getRecord(0);
						} catch (Exception e) {
							// Errors are reported against TO_WPC_NUM and its field.
							throw new DataAwareException(
								1004, e.getMessage(),
								column, toWpcNumField);
						}
					}

					dataSet.setBigDecimal("TO_WPC_ID", toWpcRecord
						.getField("WPC_ID").getNumber());
					dataSet
						.setString("TO_WPC_NAME", toWpcRecord.getField("WPC_NAME")
						.getString());

					toWpcRecord = null;
				}
			}
		}
	}

	private class MasterDataSetToWpcNumColumnCustomEditListener implements
		ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// As with the source picker, this is an unfiltered procedure selector.
			WorkProcedureFrame workProcedureFrame = new WorkProcedureFrame();
			RecordSet records;

			if ((records = workProcedureFrame.select(
				WorkshopTransferNoteFrame.this, null, false)) != null) {
				toWpcRecord = records.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(toWpcRecord.getField("WPC_NUM").getString());

				return result;
			}

			return null;
		}
	}

	private class MasterDataSetToWsNumColumnChangeListener extends
		ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("TO_WS_ID");
				dataSet.setAssignedNull("TO_WS_NAME");
			} else {
				String toWsNum = newValue.getString();
				// FROM_WS_NUM may be null or blank, and then no clash is possible.
				String fromWsNum = dataSet.getString("FROM_WS_NUM");

				// The target workshop must differ from the source. On a clash, the target fields
				// are cleared.
				if (fromWsNum != null && fromWsNum.trim().length() > 0
					&& fromWsNum.equals(toWsNum)) {
					JOptionPane.showMessageDialog(
						WorkshopTransferNoteFrame.this, MessageFormat.format(
							DataModel.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
							DataModel.getDefault().getCaption("TO_WS.TO_WS_NUM"),
							DataModel.getDefault().getCaption(
								"FROM_WS.FROM_WS_NUM")), DataModel.getDefault()
							.getCaption("WST"),
						JOptionPane.ERROR_MESSAGE);

					dataSet.setAssignedNull("TO_WS_ID");
					dataSet.setAssignedNull("TO_WS_NUM");
					dataSet.setAssignedNull("TO_WS_NAME");
				} else {
					// The server is called only when no parked target workshop matches the typed
					// number.
					if (toWsRecord == null
						|| !toWsRecord.getField("WS_NUM").getString().equals(
							newValue.getString())) {
						Workshop workshop = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(Workshop.class);
						VariantHolder result = new VariantHolder();
						result.value = new TransientRecordSet();

						VariantHolder error = new VariantHolder();

						try {
							BigDecimal unitId = dataSet
								.getBigDecimal("UNIT_ID");

							if (!workshop.get(new Object[] {
								unitId, toWsNum
							}, result, error)) {
								throw new Exception((String) error.value);
							}

							toWsRecord = ((RecordSet) result.value)
								.getRecord(0);
						} catch (Exception e) {
							// Errors are reported against TO_WS_NUM and toWsNumField.
							throw new DataAwareException(
								1004, e.getMessage(),
								column, toWsNumField);
						}
					}

					dataSet.setBigDecimal("TO_WS_ID", toWsRecord
						.getField("WS_ID").getNumber());
					dataSet
						.setString("TO_WS_NAME", toWsRecord.getField("WS_NAME")
						.getString());

					toWsRecord = null;
				}
			}
		}
	}

	private class MasterDataSetToWsNumColumnCustomEditListener implements
		ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// An unfiltered workshop selector; the chosen record is parked for the TO_WS_NUM
			// listener.
			WorkshopFrame workshopFrame = new WorkshopFrame();
			RecordSet records;

			if ((records = workshopFrame.select(WorkshopTransferNoteFrame.this,
				null, false)) != null) {
				toWsRecord = records.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(toWsRecord.getField("WS_NUM").getString());

				return result;
			}

			return null;
		}
	}

	private class MfoNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent event) {
			// A double click opens the linked manufacture order, but only when the current note
			// has a unit and an order number.
			if (event.getClickCount() >= 2 && masterDataSet.getRowCount() > 0
				&& !masterDataSet.getBigDecimal("UNIT_ID").toString().equals("")
				&& !masterDataSet.getString("MFO_NUM").equals("")) {
				// The key is the note's unit and order number, the same pair used when the order
				// was validated.
				Object[] key = new Object[] {
					masterDataSet.getBigDecimal("UNIT_ID"),
					masterDataSet.getString("MFO_NUM")
				};

				// DocHelper opens the "MFO" document for that key, with this frame as owner.
				DocHelper.showByKey(WorkshopTransferNoteFrame.this, "MFO", key);
			}
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"),
				null);
		}

		/**
		 * Passes the frame's redoAction so runNoteAction maps it to "redo".
		 */
		public void actionPerformed(ActionEvent e) {
			runNoteAction(redoAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"),
				null);
		}

		/**
		 * Passes resumeAction, which runNoteAction maps to "resume".
		 */
		public void actionPerformed(ActionEvent e) {
			runNoteAction(resumeAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"),
				null);
		}

		/**
		 * Passes suspendAction, which runNoteAction maps to "suspend".
		 */
		public void actionPerformed(ActionEvent e) {
			runNoteAction(suspendAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"),
				null);
		}

		/**
		 * Passes uncheckAction, which runNoteAction maps to "uncheck".
		 */
		public void actionPerformed(ActionEvent e) {
			runNoteAction(uncheckAction);
		}
	}

}
