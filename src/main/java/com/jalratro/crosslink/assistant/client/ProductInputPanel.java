/*
 * Provides a Swing product inputter that turns typed or scanned codes into record sets and passes
 * them to a ProductInputListener. It works in two modes. In single-line mode one code plus a
 * quantity is resolved remotely as a product code, barcode, unique ID (UID) or box code; when none
 * matches, it falls back to a product class and switches to matrix mode. Matrix mode loads one
 * product class and all its products into productDataSet, lets the user type quantities in a grid,
 * and can show that grid spread by spec through expandedDataSet over matrixDataSet. Reference
 * quantities for a chosen unit come from a cached remote stock query. System parameters read in
 * the constructor set hot keys, visible options, defaults and UID checking. Floating the toolbar
 * always means matrix mode, and docking it means single-line mode.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.DBTableModel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.intf.PssInfo;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.intf.MonitoredWarehouse;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassUOMHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.intf.ProductExtCodeParser;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The panel's only child is the toolbar built in initComponents, and every control lives inside
 * it. Dragging the toolbar out therefore carries the whole inputter into its own floating window,
 * and many methods here test that parent relation instead of keeping a mode flag.
 */
@SuppressWarnings("unchecked")
public class ProductInputPanel extends JPanel {
	private JButton resetButton;

	private JPanel fillerPanel;

	private JCheckBox acblCheck;

	private JCheckBox cmtdCheck;

	private JCheckBox bkdCheck;

	private JCheckBox inTranCheck;

	private JCheckBox expdCheck;

	private JCheckBox stkOnHandCheck;

	private JCheckBox retailCheck;

	private JCheckBox salesCheck;

	private JCheckBox purchaseCheck;

	private JCheckBox salesAndRetailCheck;

	private JSpinner daysSpinner;

	private JLabel daysLabel;

	private JComboBox unitCombo;

	private JLabel unitLabel;

	private JPanel assistancePanel;

	private JCheckBox singleLineCheck;

	private JCheckBox matrixCheck;

	private JCheckBox spreadCheck;

	private JCheckBox matrixAccCheck;

	private JPanel spacerPanel;

	private JdbTable productTable;

	private TableScrollPane tableScrollPane;

	private JdbTextField prodNameField;

	private JLabel prodNameLabel;

	private JButton prodClsFindButton;

	private JTextField prodClsCodeField;

	private JPanel prodClsCodePanel;

	private JLabel prodClsCodeLabel;

	private JLabel modelLabel;

	private JdbTextField modelField;

	private JLabel editionLabel;

	private JComboBox editionCombo;

	private JButton matrixSubmitButton;

	private JPanel matrixButtonPanel;

	private JPanel detailPanel;

	private JPanel prodClsPanel;

	private JPanel matrixPanel;

	private JPanel contentPanel;

	private JToolBar toolBar;

	private JPanel singleLinePanel;

	private JButton submitButton;

	private JLabel quantityLabel;

	private SpinnerNumberModel quantityModel;

	private JSpinner quantitySpinner;

	private JButton prodCodeFindButton;

	private JTextField prodCodeField;

	private JPanel prodCodePanel;

	private JLabel prodCodeLabel;

	private JPanel flexPanel;

	private JCheckBox accumulativeCheck;

	private JCheckBox lockedCheck;

	private JCheckBox continueCheck;

	private JCheckBox overwriteCheck;

	private JCheckBox matrixOverwriteCheck;

	private JButton purchaseButton;

	private JButton salesButton;

	private JButton retailButton;

	private JButton salesAndRetailButton;

	private JButton stkOnHandButton;

	private JButton acblButton;

	private JComboBox singleUomCombo;

	private JLabel uomLabel;

	private JComboBox matrixUomCombo;

	/**
	 * Holds the product class loaded through the class code field. Its current row supplies
	 * PROD_CLS_ID, QTY_DIGIT for rounding, and the MULTI_COLOR and MULTI_SPEC flags that shape
	 * both the grid and the submitted records.
	 */
	private StorageDataSet prodClsDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet qtyTypeDataSet;

	/**
	 * Pivot view over matrixDataSet, configured in the constructor. It is shown in productTable
	 * only while the spread check is on, and it is detached (setDataSet(null)) whenever
	 * matrixDataSet is rebuilt.
	 */
	private TdDataSet expandedDataSet;

	/**
	 * One row per product of the loaded class. Insert and delete are disabled except for the short
	 * window in the class loader where rows without stock are dropped.
	 */
	private StorageDataSet productDataSet;

	/**
	 * Flat rows, one per product and selected quantity type. buildMatrix rebuilds it from
	 * productDataSet, and saveMatrix copies edited "0.QTY" rows back.
	 */
	private StorageDataSet matrixDataSet;

	/**
	 * cachedUnitId and cachedProdClsId, together with days and the cached flags below, form the
	 * key of the last successful stock query; loadStock returns without a remote call while the
	 * key still covers the current selection.
	 */
	private BigDecimal cachedUnitId;

	private BigDecimal cachedProdClsId;

	/**
	 * Starts at 7 and can be overridden by DAYS in UI_PRODUCT_INPUT. loadStock also overwrites it
	 * with the spinner value after each successful query, so it doubles as the cached day count.
	 */
	private int days = 7;

	/**
	 * Each cached flag records whether the cached stockRecords included that quantity group. A
	 * cached true still counts as covered after its box is unchecked, so unchecking never triggers
	 * a new query.
	 */
	private boolean cachedPurchase = false;

	private boolean cachedSales = false;

	private boolean cachedRetail = false;

	private boolean cachedSalesAndRetail = false;

	/**
	 * True when the cached query also asked for on-hand, expected, in-transit, booked, committed
	 * or available quantities, or carried a stock limit.
	 */
	private boolean cachedOtherQty = false;

	/**
	 * When true, single-line submit tests the whole input against boxCodePattern before any
	 * product lookup.
	 */
	private boolean enableBoxCode = true;

	/**
	 * When true, a failed single-line submit that no exceptionListener handled disables code entry
	 * until the user ticks the continue check.
	 */
	private boolean freezeAtWrong = false;

	/**
	 * Receives focus after a successful single-line submit; when null, focus returns to the code
	 * field for the next scan.
	 */
	private JComponent nextComponent = null;

	/**
	 * Both maps are keyed by the hot key ids "OP", "SB" and "ES"; an id missing here gets no
	 * binding on the toolbar.
	 */
	private HashMap<String, KeyStroke> hotKeyStrokes =
		new HashMap<String, KeyStroke>();

	private HashMap<String, Action> hotKeyActions = new HashMap<String, Action>();

	/**
	 * Two-element array of the class record set and the product record set from the last class
	 * lookup. The focus-lost loader reuses it when the code matches, and the single-line fallback
	 * fills it in advance and clears it again after the load.
	 */
	private RecordSet[] productClsRecords = null;

	/**
	 * Format of every record set handed to the listener: product fields plus a QTY field. It is
	 * built lazily by whichever submit path runs first and then shared by both modes for the
	 * panel's lifetime.
	 */
	private RecordFormat rowFormat = null;

	/**
	 * Shared format of unitScope; its five fields are appended in the static block below, so every
	 * instance sees the same layout.
	 */
	private static RecordFormat unitFormat = new RecordFormat("@");

	/**
	 * Units (companies and warehouses) offered in unitCombo. The add and remove methods change
	 * only this record set; nothing reaches the combo until refreshUnitScope runs.
	 */
	private RecordSet unitScope;

	/**
	 * Hierarchy code passed to the remote hierarchy lookups. If it is still null, addCompany sets
	 * it to the first relation returned between the owner and that unit.
	 */
	private String unitHierarchy;

	/**
	 * Maps a unit id to a String array of {UNIT_TYPE, UNIT_NUM}, filled by refreshUnitScope.
	 * loadStock reads element 0 as the unit type it sends. Entries are overwritten but never
	 * removed.
	 */
	private HashMap<BigDecimal, Object> unitInfo = new HashMap<BigDecimal, Object>();

	/**
	 * The restriction name and value are passed unchanged to every product, class and UID lookup
	 * and to both select dialogs.
	 */
	private String externalRestriction = null;

	private Object externalRestrictionValue = null;

	private ConditionTree bound;

	/**
	 * Trimmed, and null when blank. When set, every stock query counts as an "other quantities"
	 * query, and the class loader drops products that have no stock record and no preloaded
	 * quantity.
	 */
	private String stockLimit = null;

	/**
	 * Result of the last successful stock query, one record per PROD_ID. It is null when no unit
	 * is chosen, nothing is requested, or the query failed.
	 */
	private RecordSet stockRecords = null;

	/**
	 * Semicolon-separated KEY=VALUE list; its keys are parsed in the constructor.
	 */
	private String uiProductInput;

	/**
	 * While true, the quantity is held at 1 or -1, the matrix check is disabled and single-line
	 * submit takes the UID validation path.
	 */
	private boolean uidOpen = false;

	/**
	 * In the UID path, rejects a plain product code for a product whose UID_ADOPTED flag is set
	 * instead of using its product code as the UID.
	 */
	private boolean uidOnly = false;

	/**
	 * Upper-cased parameter. "I" makes a repeated UID quietly clear the code field; any other
	 * value raises a duplicate error.
	 */
	private String uidDuplicatedResponse = null;

	/**
	 * Enables the local duplicate check for codes classified as UIDs in the non-UID submit path.
	 */
	private boolean uidBufferEnabled = false;

	/**
	 * Two maps used in rotation, each holding up to uidBufferSize seen UIDs as keys with null
	 * values. uidBufferIndex selects the one currently filling and stays -1 while checking is off.
	 */
	private HashMap<String, Object>[] uidBuffers = null;

	private int uidBufferIndex = -1;

	private String boxCodeRule = null;

	/**
	 * Compiled once from BOX_CODE_MATCHING_RULE; a code is a box code only when the whole input
	 * matches.
	 */
	private Pattern boxCodePattern = null;

	/**
	 * Appended to the input code (not put before it) for the single-line product lookup. It is
	 * "\tAI" when the searching sequence parameter mentions AI=, otherwise empty.
	 */
	private String searchPrefix = "";

	/**
	 * Set when a single-line code resolved to a product class. After the matrix submit this sends
	 * the panel back to docked single-line mode, and updateLayout clears it on docking.
	 */
	private boolean productClsSearched = false;

	/**
	 * When true, submitting an empty single-line code calls the listener with null instead of just
	 * refocusing the field.
	 */
	private boolean emptyAcceptable = false;

	private boolean beepEnabled = false;

	/**
	 * Value "N", used only when the parser stub exists, sends UID submits through the local parse
	 * path; any other value uses the remote UID file check.
	 */
	private String uidValidationMode;

	private boolean spreadByDefault = false;

	/**
	 * Read from a parameter in the constructor. When false, the UOM combos and label are hidden
	 * and every rate stays 1.
	 */
	private boolean uomConvertEnabled = true;

	/**
	 * Receives each batch of resolved records; the code field is cleared only when a listener is
	 * set.
	 */
	public ProductInputListener listener = null;

	/**
	 * When set, it takes over submit errors: no dialog is shown and no freeze happens.
	 */
	public InputExceptionListener exceptionListener = null;

	/**
	 * Used only in overwrite mode during class loading to preload QTY and OLD_QTY for each
	 * product.
	 */
	public QuantityLoadable quantityLoader = null;

	/**
	 * Asked whether a UID is already present; a hit is treated as a duplicate in the UID path.
	 */
	public ProductUIDValidator uidValidator = null;

	/**
	 * Told about each UID accepted in the UID path, after the listener has received the records.
	 */
	public ProductUIDRegister uidRegister = null;

	/**
	 * Remote parser stub; it stays null if creating it failed, which routes UID validation to the
	 * remote file check.
	 */
	private ProductExtCodeParser extCodeParser = null;

	/**
	 * Set by each single-line submit to "", PROD_CODE, INTL_BC, INNER_BC, PROD_UID or BOX_CODE,
	 * and read through getInputCodeType.
	 */
	private String inputCodeType = null;

	private final int defaultMode = 2;

	/**
	 * While true, the edit listener allows row inserts; buildMatrix sets it around its inserts,
	 * and every other insert is rejected.
	 */
	private boolean spreadLoading = false;

	private final int uidBufferSize = 1024;

	private static ResourceBundle resources =
		ResourceBundle.getBundle(ProductInputPanel.class.getPackage().getName() + ".Res"); //$NON-NLS-1$

	/**
	 * qtyIndexedNames maps a base quantity name to its position-prefixed form, for example
	 * "PU_QTY" to "1.PU_QTY" and "QTY_ACBL" to "10.QTY_ACBL"; qtyBaseNames maps back. Matrix rows
	 * store the prefixed form in QTY_TYPE.
	 */
	private static HashMap<String, String> qtyIndexedNames =
		new HashMap<String, String>();

	private static HashMap<String, String> qtyBaseNames =
		new HashMap<String, String>();

	private OpenAction openAction = new OpenAction();

	private SubmitAction submitAction = new SubmitAction();

	private ResetAction resetAction = new ResetAction();

	private CancelAction cancelAction = new CancelAction();

	private ContinueAction continueAction = new ContinueAction();

	private QtyApplyAction qtyApplyAction = new QtyApplyAction();

	private ItemCheckAction itemCheckAction = new ItemCheckAction();

	static {
		// The position in this array gives the prefix, so "QTY" is always "0.QTY", the only type
		// the editable checker lets the user change in the spread view.
		String[] names =
			new String[] { "QTY", "PU_QTY", "SL_QTY", "RT_QTY", "MKT_QTY", "STK_ON_HAND", "QTY_EXPD", "QTY_IN_TRAN", "QTY_BKD", "QTY_CMTD", "QTY_ACBL" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		for (int i = 0; i < names.length; ++i) {
			String n = names[i];

			qtyIndexedNames.put(n, i + "." + n); //$NON-NLS-1$
			qtyBaseNames.put(i + "." + n, n); //$NON-NLS-1$
		}

		// Layout of unitScope records. UNIT_TYPE holds "CM" for companies and "WH" for warehouses
		// added by the methods below.
		unitFormat.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_ID")); //$NON-NLS-1$
		unitFormat.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_NAME")); //$NON-NLS-1$
		unitFormat.appendField(new RecordFieldFormat("SYS_UNIT_OWNER.OWNER_ID")); //$NON-NLS-1$
		unitFormat.appendField(new RecordFieldFormat("SYS_UNIT_OWNER.UNIT_NUM")); //$NON-NLS-1$
		unitFormat.appendField(new RecordFieldFormat("SYS_UNIT_CLSF.UNIT_TYPE")); //$NON-NLS-1$
	}

	/**
	 * Returns the conversion rate of the UOM picked in the given combo for the product class. A
	 * missing selection or the leading empty "DEFAULT" entry gives 1, as does a null UOM table
	 * from the helper. A code missing from the class's table throws a message naming the
	 * description. Example: CV_RATE 12 and quantity 2 make the caller submit 24.
	 */
	private BigDecimal getUomRate(BigDecimal prodClsId, JComboBox comboBox)
	throws Exception {
		BigDecimal rate = BigDecimal.ONE;
		
		CodeValue cv = (CodeValue)comboBox.getSelectedItem();

		if (cv != null && ((String)cv.code).length() > 0) {
			String uom = (String)cv.code;
			String desc = (String)cv.value;

			RecordSet rs = ProductClassUOMHelper.getTable(prodClsId);

			if (rs != null) {
				// The UOM is matched without regard to case against the class's UOM table.
				int idx = rs.locate(0, "UOM", uom, RecordSet.CASE_INSENSITIVE); //$NON-NLS-1$

				if (idx < 0)
					throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), //$NON-NLS-1$
						DataModel.getDefault().getCaption("PROD_CLS.UOM"), desc)); //$NON-NLS-1$

				rate = rs.getRecord(idx).getField("CV_RATE").getNumber(); //$NON-NLS-1$
			}
		}
		
		return rate;
	}

	public ProductInputPanel() {
		this.setBounds(0, 0, 1000, 500);

		try {
			// Build failures are only printed, so a broken layout still constructs; all later
			// lines use the fields created there.
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Created after the components, so refreshUnitScope can run against it at any later time.
		unitScope = new RecordSet(unitFormat);

		// Both code fields upper-case what is typed, so lookups and the case-insensitive
		// comparisons below see one form.
		prodCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
			-1));

		prodClsCodeField.setDocument(new DBPlainDocument(
			CharacterCase.upperCase, -1));
		// Any edit to the class code clears the loaded class, products and pivot at once, so a
		// grid is never submitted under a code it was not loaded for.
		prodClsCodeField.getDocument().addDocumentListener(
			new DocumentListener() {

				public void changedUpdate(DocumentEvent e) {
					clearRows();
				}

				public void insertUpdate(DocumentEvent e) {
					clearRows();
				}

				public void removeUpdate(DocumentEvent e) {
					clearRows();
				}

			});

		// Configures the pivot. Each key column lists the columns shown beside it; SPEC_ID is the
		// expanded key, whose values and captions the class loader later sets, so each spec
		// becomes its own quantity column. Rows are laid out by column.
		expandedDataSet.setKeyColumns(new String[] {
			"COLOR_ID=COLOR_CODE;COLOR_NAME", "EDITION=EDITION_DESC", //$NON-NLS-1$ //$NON-NLS-2$
				"SPEC_ID=SPEC_NUM;SPEC_CODE;SPEC_NAME", "QTY_TYPE=QTY_NAME", "*=COPIES" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only QTY and MARK become pivot values and stay editable there.
		expandedDataSet.setValueColumns(new String[] { "QTY=#S", "MARK=S" }); //$NON-NLS-1$ //$NON-NLS-2$
		expandedDataSet.setEnabledValueColumns(new String[] { "QTY", "MARK" }); //$NON-NLS-1$ //$NON-NLS-2$
		expandedDataSet.setArrangeType(TdArrangeType.byColumn);
		expandedDataSet.setExpandedKeyName("SPEC_ID"); //$NON-NLS-1$

		// In the spread view only rows whose QTY_TYPE is "0.QTY" can be edited; rows for purchase,
		// sales, stock and the like show reference figures. Outside the spread view every cell is
		// left to the column settings.
		productTable.addEditableChecker(new JdbTable.EditableChecker() {

			public boolean isEditable(int row, String columnName) {
				if (productTable.getDataSet() != expandedDataSet)
					return true;

				Variant v = new Variant();

				expandedDataSet.getVariant("QTY_TYPE", row, v); //$NON-NLS-1$

				return v.getString().equals(qtyIndexedNames.get("QTY")); //$NON-NLS-1$
			}

		});

		// Keys typed into the spinner reach its editor's text field, not the spinner, so the
		// spinner's listeners (the Enter-to-submit listener added in initComponents) are copied
		// onto that field.
		if (quantitySpinner.getEditor() instanceof JSpinner.NumberEditor)
			for (KeyListener l : quantitySpinner.getKeyListeners())
				((JSpinner.NumberEditor)quantitySpinner.getEditor())
					.getTextField().addKeyListener(l);

		boolean defaultAccumulative = true;

		boolean defaultOverwrite = false;

		this.uidBufferEnabled = false;

		// Design tools skip all parameter reads and remote stubs; the panel then keeps its
		// built-in defaults.
		if (!Beans.isDesignTime()) {
			uomConvertEnabled =
				BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_UOM_CONVERT_ENABLED")); //$NON-NLS-1$
			
			singleUomCombo.setVisible(uomConvertEnabled);
			uomLabel.setVisible(uomConvertEnabled);
			matrixUomCombo.setVisible(uomConvertEnabled);
			
			// Both UOM combos share one list whose first entry has an empty code captioned
			// DEFAULT; getUomRate maps that entry to rate 1.
			if (uomConvertEnabled) {
				RecordSet rs = SysCodeHelper.getRecordSet("UOM"); //$NON-NLS-1$
				
				Vector<CodeValue> map = new Vector<CodeValue>();

				map.add(new CodeValue("", DataModel.getDefault().getCaption("DEFAULT"))); //$NON-NLS-1$ //$NON-NLS-2$
				
				for (int i = 0; i < rs.recordCount(); ++i)
					map.add(new CodeValue(rs.getRecord(i).getField("CODE") //$NON-NLS-1$
						.getString(), rs.getRecord(i).getField("DESCRIPTION").getString())); //$NON-NLS-1$
				
				singleUomCombo.setModel(new DefaultComboBoxModel(map));
				matrixUomCombo.setModel(new DefaultComboBoxModel(map));
			}
			
			beepEnabled =
				BoolStr.getBoolean(SysParameterHelper.getValue("INPUT_BEEP_ENABLED")); //$NON-NLS-1$

			uidBufferEnabled =
				BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_UID_BUFFER_CHECKING")); //$NON-NLS-1$

			uidDuplicatedResponse =
				SysParameterHelper.getValue("PRODUCT_UID_DUPLICATED_RESPONSE").toUpperCase(); //$NON-NLS-1$

			boxCodeRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE"); //$NON-NLS-1$
			// The rule is compiled once here, so later parameter changes need a new panel.
			boxCodePattern = Pattern.compile(boxCodeRule);

			// The parameter is upper-cased first, so "ai=" also turns the suffix on.
			if (SysParameterHelper
				.getValue("PRODUCT_NUMBER_SEARCHING_SEQUENCE") //$NON-NLS-1$
				.toUpperCase().indexOf("AI=") >= 0) //$NON-NLS-1$
				searchPrefix = "\tAI"; //$NON-NLS-1$
			else
				searchPrefix = ""; //$NON-NLS-1$

			defaultAccumulative =
				BoolStr.getBoolean(SysParameterHelper
					.getValue("PRODUCT_INPUT_DEFAULT_ACCUMULATIVE")); //$NON-NLS-1$

			defaultOverwrite =
				BoolStr.getBoolean(SysParameterHelper
					.getValue("PRODUCT_INPUT_DEFAULT_OVERWRITE")); //$NON-NLS-1$

			uidValidationMode =
				SysParameterHelper.getValue("PRODUCT_UID_VALIDATION_MODE"); //$NON-NLS-1$

			// A failure is swallowed and leaves extCodeParser null, which makes UID submits use
			// the remote UID file check.
			try {
				extCodeParser =
					new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(ProductExtCodeParser.class);
			} catch (Exception e) {
			}

			// Parses "ID=KEY;ID=KEY". Entries without '=' or with nothing after it are skipped, so
			// "SB=F10;ES=" binds F10 for submit and leaves ES on its default.
			String keysValue =
				SysParameterHelper.getValue("PRODUCT_INPUT_HOT_KEYS"); //$NON-NLS-1$
			HashMap<String, String> hotKeys = new HashMap<String, String>();

			if (keysValue != null)
				for (String property : keysValue.split(";")) //$NON-NLS-1$
					if (property.length() != 0
						&& property.indexOf('=') >= 0
						&& property.indexOf('=') != property.length() - 1)
						hotKeys.put(property.substring(0, property.indexOf('=')),
							property.substring(property.indexOf('=') + 1));

			// Defaults by position: F2 opens (floats), F9 submits, ESC cancels (docks).
			String[] hotKeyIds = new String[] { "OP", "SB", "ES" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String[] defaultKeyStrokes = new String[] { "F2", "F9", "ESC" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Action[] hotKeyActions =
				new Action[] { openAction, submitAction, cancelAction };

			for (int i = 0; i < hotKeyIds.length; ++i) {
				String hotKeyId = hotKeyIds[i];
				String keyText = hotKeys.get(hotKeyId);
				KeyStroke ks = KeyStrokeHelper.buildKeyStroke(keyText);

				// If the id was configured but no stroke could be built from its text, the id is
				// left unbound; only an unconfigured id falls back to its default.
				if (ks == null) {
					if (keyText != null)
						continue;

					keyText = defaultKeyStrokes[i];

					if (keyText == null)
						continue;

					ks = KeyStrokeHelper.buildKeyStroke(keyText);
				}

				this.hotKeyStrokes.put(hotKeyId, ks);
				this.hotKeyActions.put(hotKeyId, hotKeyActions[i]);
			}

			// Bound on the toolbar for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the keys work from
			// any control inside it, docked or floating.
			InputMap inputMap =
				toolBar.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			ActionMap actionMap = toolBar.getActionMap();

			for (String id : this.hotKeyActions.keySet()) {
				inputMap.put(this.hotKeyStrokes.get(id), id);
				actionMap.put(id, this.hotKeyActions.get(id));
			}
		}

		if (!Beans.isDesignTime())
			uiProductInput =
				SysParameterHelper.getValue("UI_PRODUCT_INPUT"); //$NON-NLS-1$
		else
			uiProductInput = ""; //$NON-NLS-1$

		// Only the first two parts of each "="-split entry are kept, and entries without "=" are
		// ignored.
		String[] sa = uiProductInput.split(";"); //$NON-NLS-1$
		HashMap<String, String> kvs = new HashMap<String, String>();

		for (String s : sa) {
			String[] kv = s.split("="); //$NON-NLS-1$

			if (kv.length >= 2)
				kvs.put(kv[0], kv[1]);
		}

		boolean puHide = false;
		boolean slHide = false;
		boolean rtHide = false;
		boolean mktHide = false;
		boolean stkOnHandHide = false;
		boolean expdHide = false;
		boolean inTranHide = false;
		boolean bkdHide = false;
		boolean cmtdHide = false;
		boolean acblHide = false;

		boolean puCheck = false;
		boolean slCheck = false;
		boolean rtCheck = false;
		boolean mktCheck = false;
		boolean stkOnHandCheck2 = false;
		boolean expdCheck2 = false;
		boolean inTranCheck2 = false;
		boolean bkdCheck2 = false;
		boolean cmtdCheck2 = false;
		boolean acblCheck2 = false;

		// For each quantity type, "I" hides its check box and BoolStr decides whether it starts
		// ticked. Example: "PU_QTY=T;SL_QTY=I" shows purchase ticked and hides sales.
		String val = null;

		if ((val = kvs.get("PU_QTY")) != null) { //$NON-NLS-1$
			puHide = val.equalsIgnoreCase("I"); //$NON-NLS-1$
			puCheck = BoolStr.getBoolean(val);
		}

		if ((val = kvs.get("SL_QTY")) != null) { //$NON-NLS-1$
			slHide = val.equalsIgnoreCase("I"); //$NON-NLS-1$
			slCheck = BoolStr.getBoolean(val);
		}

		if ((val = kvs.get("RT_QTY")) != null) { //$NON-NLS-1$
			rtHide = val.equalsIgnoreCase("I"); //$NON-NLS-1$
			rtCheck = BoolStr.getBoolean(val);
		}

		if ((val = kvs.get("MKT_QTY")) != null) { //$NON-NLS-1$
			mktHide = val.equalsIgnoreCase("I"); //$NON-NLS-1$
			mktCheck = BoolStr.getBoolean(val);
		}

		if ((val = kvs.get("STK_ON_HAND")) != null) { //$NON-NLS-1$
			stkOnHandHide = val.equalsIgnoreCase("I"); //$NON-NLS-1$
			stkOnHandCheck2 = BoolStr.getBoolean(val);
		}

		if ((val = kvs.get("QTY_EXPD")) != null) { //$NON-NLS-1$
			expdHide = val.equalsIgnoreCase("I"); //$NON-NLS-1$
			expdCheck2 = BoolStr.getBoolean(val);
		}

		if ((val = kvs.get("QTY_IN_TRAN")) != null) { //$NON-NLS-1$
			inTranHide = val.equalsIgnoreCase("I"); //$NON-NLS-1$
			inTranCheck2 = BoolStr.getBoolean(val);
		}

		if ((val = kvs.get("QTY_BKD")) != null) { //$NON-NLS-1$
			bkdHide = val.equalsIgnoreCase("I"); //$NON-NLS-1$
			bkdCheck2 = BoolStr.getBoolean(val);
		}

		if ((val = kvs.get("QTY_CMTD")) != null) { //$NON-NLS-1$
			cmtdHide = val.equalsIgnoreCase("I"); //$NON-NLS-1$
			cmtdCheck2 = BoolStr.getBoolean(val);
		}

		if ((val = kvs.get("QTY_ACBL")) != null) { //$NON-NLS-1$
			acblHide = val.equalsIgnoreCase("I"); //$NON-NLS-1$
			acblCheck2 = BoolStr.getBoolean(val);
		}

		// An unparsable DAYS keeps the default 7.
		if ((val = kvs.get("DAYS")) != null) //$NON-NLS-1$
			try {
				days = Integer.parseInt(val);
			} catch (NumberFormatException e) {
			}

		// A missing SPREADED counts as "T". "I" disables the spread check and leaves
		// spreadByDefault false.
		if ((val = kvs.get("SPREADED")) == null) //$NON-NLS-1$
			val = "T"; //$NON-NLS-1$

		if (val.equalsIgnoreCase("I")) //$NON-NLS-1$
			spreadCheck.setEnabled(false);
		else
			spreadByDefault = BoolStr.getBoolean(val);

		purchaseCheck.setVisible(!puHide);
		salesCheck.setVisible(!slHide);
		retailCheck.setVisible(!rtHide);
		salesAndRetailCheck.setVisible(!mktHide);
		stkOnHandCheck.setVisible(!stkOnHandHide);
		expdCheck.setVisible(!expdHide);
		inTranCheck.setVisible(!inTranHide);
		bkdCheck.setVisible(!bkdHide);
		cmtdCheck.setVisible(!cmtdHide);
		acblCheck.setVisible(!acblHide);

		purchaseCheck.setSelected(puCheck);
		salesCheck.setSelected(slCheck);
		retailCheck.setSelected(rtCheck);
		salesAndRetailCheck.setSelected(mktCheck);
		stkOnHandCheck.setSelected(stkOnHandCheck2);
		expdCheck.setSelected(expdCheck2);
		inTranCheck.setSelected(inTranCheck2);
		bkdCheck.setSelected(bkdCheck2);
		cmtdCheck.setSelected(cmtdCheck2);
		acblCheck.setSelected(acblCheck2);

		daysSpinner.setValue(days);

		// Runs the check action once so column visibility, the stock query and the apply buttons
		// match the initial ticks.
		if (!Beans.isDesignTime())
			itemCheckAction.actionPerformed(null);

		// Two buffers, the first current; the reset button is shown only while buffer checking is
		// on, which ResetAction relies on.
		if (this.uidBufferEnabled) {
			this.uidBuffers = new HashMap[2];
			this.uidBufferIndex = 0;

			resetButton.setVisible(true);
		} else
			resetButton.setVisible(false);

		// Locked quantity means Enter in the code field submits at once instead of moving to the
		// quantity.
		lockedCheck.setSelected(true);

		// Accumulative is set before overwrite. The item listeners make the two exclusive, so when
		// both parameters are true only overwrite stays ticked; the listeners also mirror both
		// onto the matrix check boxes.
		accumulativeCheck.setSelected(defaultAccumulative);

		overwriteCheck.setSelected(defaultOverwrite);
	}

	/**
	 * Called on every class code edit. Resetting cachedProdClsId makes the next loadStock query
	 * again. The spread check stays disabled until a multi-spec class is loaded.
	 */
	private void clearRows() {
		this.cachedProdClsId = null;

		prodClsDataSet.empty();

		productDataSet.empty();

		expandedDataSet.empty();

		// The empty code shows every edition through the row filter.
		editionCombo.getModel().setSelectedItem(new CodeValue("", "")); //$NON-NLS-1$ //$NON-NLS-2$

		if (spreadCheck.isSelected()) {
			spreadCheck.setSelected(false);
			spreadCheck.setEnabled(false);
		}
	}

	/**
	 * Rebuilds matrixDataSet as products times quantity types, with "QTY" first and then each
	 * ticked type in a fixed order. Example: 3 products with purchase and sales ticked give 9
	 * rows. The pivot is detached first, so it does not react to each insert, and reattached at
	 * the end.
	 */
	private void buildMatrix() {
		expandedDataSet.setDataSet(null);

		ArrayList<String> qtyTypes = new ArrayList<String>();

		qtyTypes.add("QTY"); //$NON-NLS-1$

		if (purchaseCheck.isSelected())
			qtyTypes.add("PU_QTY"); //$NON-NLS-1$

		if (salesCheck.isSelected())
			qtyTypes.add("SL_QTY"); //$NON-NLS-1$

		if (retailCheck.isSelected())
			qtyTypes.add("RT_QTY"); //$NON-NLS-1$

		if (salesAndRetailCheck.isSelected())
			qtyTypes.add("MKT_QTY"); //$NON-NLS-1$

		if (stkOnHandCheck.isSelected())
			qtyTypes.add("STK_ON_HAND"); //$NON-NLS-1$

		if (expdCheck.isSelected())
			qtyTypes.add("QTY_EXPD"); //$NON-NLS-1$

		if (inTranCheck.isSelected())
			qtyTypes.add("QTY_IN_TRAN"); //$NON-NLS-1$

		if (bkdCheck.isSelected())
			qtyTypes.add("QTY_BKD"); //$NON-NLS-1$

		if (cmtdCheck.isSelected())
			qtyTypes.add("QTY_CMTD"); //$NON-NLS-1$

		if (acblCheck.isSelected())
			qtyTypes.add("QTY_ACBL"); //$NON-NLS-1$

		// Opens or empties matrixDataSet; the rows are emptied again inside the guarded block
		// before filling.
		if (matrixDataSet.isOpen())
			matrixDataSet.empty();
		else
			matrixDataSet.open();

		if (!matrixDataSet.isOpen())
			matrixDataSet.open();

		// Lets the edit listener accept the inserts below; the finally block restores the guard
		// even if a step throws.
		spreadLoading = true;

		try {
			matrixDataSet.empty();

			Variant value = new Variant();

			for (int i = 0; i < productDataSet.getRowCount(); ++i) {
				for (int j = 0; j < qtyTypes.size(); ++j) {
					matrixDataSet.insertRow(false);
					matrixDataSet.setString("QTY_TYPE", //$NON-NLS-1$
						qtyIndexedNames.get(qtyTypes.get(j)));

					productDataSet.getVariant("COLOR_ID", i, value); //$NON-NLS-1$
					matrixDataSet.setBigDecimal("COLOR_ID", value //$NON-NLS-1$
						.getBigDecimal());

					productDataSet.getVariant("EDITION", i, value); //$NON-NLS-1$
					matrixDataSet.setString("EDITION", value.getString()); //$NON-NLS-1$

					productDataSet.getVariant("SPEC_ID", i, value); //$NON-NLS-1$
					matrixDataSet.setBigDecimal("SPEC_ID", value //$NON-NLS-1$
						.getBigDecimal());

					matrixDataSet.setBigDecimal("COPIES", BigDecimal.ONE); //$NON-NLS-1$

					productDataSet.getVariant(qtyTypes.get(j), i, value);

					// A null product value leaves the matrix QTY null rather than zero. COPIES and
					// MARK always start at 1.
					if (!value.isNull())
						matrixDataSet.setBigDecimal("QTY", value.getBigDecimal()); //$NON-NLS-1$

					matrixDataSet.setBigDecimal("MARK", BigDecimal.ONE); //$NON-NLS-1$

					matrixDataSet.post();
				}
			}
		} finally {
			spreadLoading = false;
		}

		// The type column is shown only when more than one type is listed, since with only "0.QTY"
		// every row would read the same.
		matrixDataSet.getColumn("QTY_NAME").setVisible( //$NON-NLS-1$
			qtyTypes.size() > 1 ? 1 : 0);

		// Accepts the built rows as the baseline, so changesPending in saveMatrix reports only the
		// user's edits.
		matrixDataSet.mergeChanges(true);

		expandedDataSet.setDataSet(matrixDataSet);
		expandedDataSet.first();
	}

	/**
	 * Writes edited matrix quantities back to productDataSet. Only "0.QTY" rows are copied; each
	 * is matched to its product by color, spec and edition. A null matrix QTY clears the product
	 * QTY; otherwise COPIES and QTY are copied when either differs. Example: matrix 5 against
	 * product 3 sets the product to 5.
	 */
	private void saveMatrix() {
		// A cell still being edited is posted first so its value counts as a pending change.
		if (matrixDataSet.isEditing())
			matrixDataSet.post();

		if (!matrixDataSet.changesPending())
			return;

		matrixDataSet.first();

		DataRow row =
			new DataRow(productDataSet, new String[] { "COLOR_ID", "SPEC_ID", //$NON-NLS-1$ //$NON-NLS-2$
				"EDITION" }); //$NON-NLS-1$

		while (matrixDataSet.inBounds()) {
			String qtyName =
				qtyBaseNames.get(matrixDataSet.getString("QTY_TYPE")); //$NON-NLS-1$

			if (qtyName.equals("QTY")) { //$NON-NLS-1$
				BigDecimal colorId = matrixDataSet.getBigDecimal("COLOR_ID"); //$NON-NLS-1$
				BigDecimal specId = matrixDataSet.getBigDecimal("SPEC_ID"); //$NON-NLS-1$
				String edition = matrixDataSet.getString("EDITION"); //$NON-NLS-1$

				row.setBigDecimal("COLOR_ID", colorId); //$NON-NLS-1$
				row.setBigDecimal("SPEC_ID", specId); //$NON-NLS-1$
				row.setString("EDITION", edition); //$NON-NLS-1$

				if (productDataSet.locate(row, Locate.FIRST)) {
					if (matrixDataSet.isNull("QTY")) { //$NON-NLS-1$
						if (!productDataSet.isNull(qtyName))
							productDataSet.setAssignedNull(qtyName);
					} else if (matrixDataSet.getBigDecimal("COPIES") //$NON-NLS-1$
						.compareTo(
							productDataSet.getBigDecimal("COPIES")) != 0 //$NON-NLS-1$
						|| matrixDataSet.getBigDecimal("QTY") //$NON-NLS-1$
							.compareTo(productDataSet.getBigDecimal(qtyName)) != 0) {
						productDataSet.setBigDecimal("COPIES", matrixDataSet //$NON-NLS-1$
							.getBigDecimal("COPIES")); //$NON-NLS-1$
						productDataSet.setBigDecimal(qtyName, matrixDataSet
							.getBigDecimal("QTY")); //$NON-NLS-1$
					}

					productDataSet.post();
				}
			}

			matrixDataSet.next();
		}

		// Clears the pending state so the same edits are not copied again on the next call.
		matrixDataSet.mergeChanges(true);
	}

	/**
	 * <li>Call this method after adding component to a container. <li>Call this
	 * method after changing visibility of a parent container.
	 */
	private void updateLayout() {
		// Skipped entirely while UID input is open, so the layout stays in single-line mode.
		if (uidOpen)
			return;

		// Floating means matrix mode: the floating window is packed, centred on the screen and
		// focus goes to the class code field.
		if (this.isFloating()) {
			matrixCheck.setSelected(true);
			singleLineCheck.setSelected(false);
			matrixPanel.setVisible(true);
			singleLinePanel.setVisible(false);

			Container root = toolBar.getTopLevelAncestor();

			if (root instanceof Window) {
				((Window)root).pack();
				((Window)root).setLocationRelativeTo(null);
			}

			prodClsCodeField.requestFocusInWindow();
		} else {
			matrixPanel.setVisible(false);
			singleLinePanel.setVisible(true);

			matrixCheck.setSelected(false);
			singleLineCheck.setSelected(true);

			matrixPanel.setVisible(false);
			singleLinePanel.setVisible(true);

			// Docked single-line mode. The table gets focus only when a class is still loaded.
			if (!productDataSet.isEmpty())
				productTable.requestFocusInWindow();

			this.productClsSearched = false;
		}
	}

	/**
	 * Fetches reference quantities for the selected unit and loaded class through the remote stock
	 * service. It skips the call while the cached key still covers the request, and sets
	 * stockRecords to null when no unit is chosen or nothing is requested. A failed query shows a
	 * dialog and leaves the cache unchanged, so the next call retries.
	 */
	private void loadStock() {
		BigDecimal unitId = null;
		String unitType = null;

		if (unitCombo.getSelectedItem() != null)
			unitId = (BigDecimal)((CodeValue)unitCombo.getSelectedItem()).code;

		// Element 0 of the unitInfo entry is the unit's UNIT_TYPE.
		if (unitId != null)
			unitType = ((String[])unitInfo.get(unitId))[0];

		BigDecimal prodClsId =
			prodClsDataSet.getBigDecimal("PROD_CLS_ID"); //$NON-NLS-1$
		int d = (Integer)daysSpinner.getValue();
		boolean puSelected = purchaseCheck.isSelected();
		boolean slSelected = salesCheck.isSelected();
		boolean rtSelected = retailCheck.isSelected();
		boolean mktSelected = salesAndRetailCheck.isSelected();

		boolean otherQtys =
			this.stockLimit != null || stkOnHandCheck.isSelected()
				|| expdCheck.isSelected() || inTranCheck.isSelected()
				|| bkdCheck.isSelected() || cmtdCheck.isSelected()
				|| acblCheck.isSelected();

		// The cache is reused when unit and class match (nulls included), the spinner days equal
		// the cached days, and every ticked group was in the cached query. Example: cached with
		// purchase only, now purchase and sales ticked: sales is not covered, so the service is
		// asked again.
		if ((cachedUnitId != null && cachedUnitId.equals(unitId) || cachedUnitId == unitId)
			&& (cachedProdClsId != null && cachedProdClsId.equals(prodClsId) || cachedProdClsId == prodClsId)
			&& days == d && (cachedPurchase || !puSelected)
			&& (cachedSales || !slSelected) && (cachedRetail || !rtSelected)
			&& (cachedSalesAndRetail || !mktSelected)
			&& (cachedOtherQty || !otherQtys))
			return;

		if (unitId == null || (!puSelected && !slSelected && !rtSelected
			&& !mktSelected && !otherQtys)) {
			stockRecords = null;

			return;
		}

		// Cleared before the call, so a failure leaves no stale figures behind.
		stockRecords = null;

		HashMap<String, Object> input = new HashMap<String, Object>();

		input.put("UNIT_ID", unitId); //$NON-NLS-1$
		input.put("UNIT_TYPE", unitType); //$NON-NLS-1$
		input.put("PROD_CLS_ID", prodClsId); //$NON-NLS-1$
		input.put("DAYS", d); //$NON-NLS-1$
		input.put("PU_QTY", puSelected); //$NON-NLS-1$
		input.put("SL_QTY", slSelected); //$NON-NLS-1$
		input.put("RT_QTY", rtSelected); //$NON-NLS-1$
		input.put("MKT_QTY", mktSelected); //$NON-NLS-1$
		input.put("STK_ON_HAND", stkOnHandCheck.isSelected()); //$NON-NLS-1$
		input.put("QTY_EXPD", expdCheck.isSelected()); //$NON-NLS-1$
		input.put("QTY_IN_TRAN", inTranCheck.isSelected()); //$NON-NLS-1$
		input.put("QTY_BKD", bkdCheck.isSelected()); //$NON-NLS-1$
		input.put("QTY_CMTD", cmtdCheck.isSelected()); //$NON-NLS-1$
		input.put("QTY_ACBL", acblCheck.isSelected()); //$NON-NLS-1$
		input.put("STK_LMT", this.stockLimit); //$NON-NLS-1$

		VariantHolder message = new VariantHolder();
		VariantHolder stockList = new VariantHolder();

		stockList.value = new TransientRecordSet();

		PssInfo pssInfo =
			new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(PssInfo.class);

		try {
			if (!pssInfo.list(input, stockList, message))
				throw new Exception((String)message.value);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(getTopLevelAncestor(), e.getMessage(), toolBar
				.getName(), JOptionPane.ERROR_MESSAGE);

			return;
		}

		// The cache key is updated only after success.
		stockRecords = (RecordSet)stockList.value;

		cachedUnitId = unitId;
		cachedProdClsId = prodClsId;
		days = d;
		cachedPurchase = puSelected;
		cachedSales = slSelected;
		cachedRetail = rtSelected;
		cachedSalesAndRetail = mktSelected;
		cachedOtherQty = otherQtys;
	}

	/**
	 * Refreshes the ten reference columns of every product row from stockRecords; with no product
	 * rows it does nothing, not even a query. Each row's old values are cleared first, and a zero
	 * from the service stays null so empty cells mean none. The cursor ends on the first row.
	 */
	private void applyStock() {
		if (productDataSet.getRowCount() == 0)
			return;

		loadStock();

		String[] names =
			new String[] { "PU_QTY", "SL_QTY", "RT_QTY", "MKT_QTY", "STK_ON_HAND", "QTY_EXPD", "QTY_IN_TRAN", "QTY_BKD", "QTY_CMTD", "QTY_ACBL" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

		productDataSet.first();

		while (productDataSet.inBounds()) {
			for (String n : names)
				productDataSet.setAssignedNull(n);

			// A product missing from the stock result keeps all reference columns null.
			int idx =
				stockRecords == null ? -1 : stockRecords.locate(0, "PROD_ID", //$NON-NLS-1$
					productDataSet.getBigDecimal("PROD_ID"), 0); //$NON-NLS-1$

			if (idx >= 0) {
				Record record = stockRecords.getRecord(idx);

				for (String n : names)
					if (record.getField(n).getNumber().compareTo(BigDecimal.ZERO) != 0)
						productDataSet.setBigDecimal(n, record.getField(n)
							.getNumber());
			}

			productDataSet.post();

			productDataSet.next();
		}

		productDataSet.first();
	}

	/**
	 * 设置输入器的标题
	 * 
	 * @param title java.lang.String
	 */
	public void setTitle(String title) {
		// The toolbar name is also the title of this panel's error dialogs and of its floating
		// window.
		toolBar.setName(title);

		if (singleLinePanel.getBorder() instanceof TitledBorder)
			((TitledBorder)singleLinePanel.getBorder()).setTitle(title);
	}

	public boolean isUIDOpen() {
		return this.uidOpen;
	}

	/**
	 * Opening UID input disables matrix mode and pulls the quantity back to 1 unless it is already
	 * 1 or -1. Example: 5 becomes 1, -1 stays. QtySpinnerChangeListener keeps that rule on later
	 * edits.
	 */
	public void setUIDOpen(boolean value) {
		if (this.uidOpen == value)
			return;

		if (value) {
			matrixCheck.setEnabled(false);

			BigDecimal d =
				new BigDecimal(quantitySpinner.getValue().toString());

			if (d.compareTo(BigDecimal.ONE.negate()) != 0
				&& d.compareTo(BigDecimal.ONE) != 0)
				quantitySpinner.setValue(1);
		} else {
			matrixCheck.setEnabled(true);
		}

		this.uidOpen = value;
	}

	public boolean isUIDOnly() {
		return this.uidOnly;
	}

	public void setUIDOnly(boolean value) {
		if (uidOnly == value)
			return;

		this.uidOnly = value;
	}

	public boolean getEnableBoxCode() {
		return this.enableBoxCode;
	}

	public void setEnableBoxCode(boolean value) {
		this.enableBoxCode = value;
	}

	public void setExternalRestriction(String externalRestriction,
			Object externalRestrictionValue) {
		this.externalRestriction = externalRestriction;
		this.externalRestrictionValue = externalRestrictionValue;
	}

	public void setBound(ConditionTree bound) {
		this.bound = bound;
	}

	/**
	 * Surrounding blanks are trimmed, and an empty limit is stored as null so it counts as no
	 * limit.
	 */
	public void setStockLimit(String stockLimit) {
		if (stockLimit != null) {
			stockLimit = stockLimit.trim();

			if (stockLimit.length() == 0)
				stockLimit = null;
		}

		this.stockLimit = stockLimit;
	}

	/**
	 * Reads the check box of whichever panel is visible; the two pairs are also kept equal by the
	 * item listeners.
	 */
	public boolean isAccumulative() {
		if (singleLinePanel.isVisible() && accumulativeCheck.isSelected()
			|| matrixPanel.isVisible() && matrixAccCheck.isSelected())
			return true;
		else
			return false;
	}

	public void setAccumulative(boolean value) {
		accumulativeCheck.setSelected(value);
		matrixAccCheck.setSelected(value);
	}

	public void setAccumulativeVisible(boolean value) {
		accumulativeCheck.setVisible(value);
		matrixAccCheck.setVisible(value);
	}

	public boolean isOverwrite() {
		if (singleLinePanel.isVisible() && overwriteCheck.isSelected()
			|| matrixPanel.isVisible() && matrixOverwriteCheck.isSelected())
			return true;
		else
			return false;
	}

	public void setOverwrite(boolean value) {
		overwriteCheck.setSelected(value);
		matrixOverwriteCheck.setSelected(value);
	}

	public void setOverwriteVisible(boolean value) {
		overwriteCheck.setVisible(value);
		matrixOverwriteCheck.setVisible(value);
	}

	/**
	 * Names the document type the panel inputs for. The accumulate and overwrite switches then
	 * take that type's defaults: PRODUCT_INPUT_DEFAULT_ACCUMULATIVE and
	 * PRODUCT_INPUT_DEFAULT_OVERWRITE are read as pattern tables keyed by document type (for
	 * example "GDN=F;T"), so a plain "T" or "F" still applies to every type.
	 */
	public void setDocType(String docType) {
		if (Beans.isDesignTime())
			return;
		// Accumulative is applied first, so when both tables give true the item listeners leave
		// only overwrite ticked.
		setAccumulative(BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
			.getValue("PRODUCT_INPUT_DEFAULT_ACCUMULATIVE")).get(new String[] { docType }, null))); //$NON-NLS-1$
		setOverwrite(BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
			.getValue("PRODUCT_INPUT_DEFAULT_OVERWRITE")).get(new String[] { docType }, null))); //$NON-NLS-1$
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantitySpinner.setValue(quantity);
	}

	/**
	 * Arguments go to the spinner model; Swing treats a null bound as unbounded.
	 */
	public void setQuantityRange(BigDecimal max, BigDecimal min) {
		this.quantityModel.setMaximum(max);
		this.quantityModel.setMinimum(min);
	}

	/**
	 * Locking also disables the single-line UOM combo, and makes Enter in the code field submit
	 * directly.
	 */
	public void setQuantityLocked(boolean value) {
		this.lockedCheck.setSelected(value);
	}

	public void setQuantityVisible(boolean visible) {
		this.quantityLabel.setVisible(visible);
		this.quantitySpinner.setVisible(visible);
		this.lockedCheck.setVisible(visible);
	}

	public boolean isFreezeAtWrong() {
		return this.freezeAtWrong;
	}

	public void setFreezeAtWrong(boolean value) {
		this.freezeAtWrong = value;
	}

	/**
	 * 判断输入器是否浮动
	 * 
	 * @return java.lang.boolean
	 */
	public boolean isFloating() {
		// Floating is detected only by the toolbar no longer being this panel's child, which is
		// how a dragged-out JToolBar sits in its own window.
		if (toolBar != null && toolBar.getParent() != this)
			return true;
		else
			return false;
	}

	/**
	 * 设置输入器是否浮动
	 * 
	 * @param value java.lang.boolean
	 */
	public void setFloating(boolean value) {
		// Returns at once when the current state already equals the requested one.
		if (!(this.isFloating() ^ value))
			return;

		if (value)
			try {
				// Drag the tool bar out of the panel with a simulated mouse drag
				Robot robot = new Robot();
				// The pointer position is saved so it can be put back after the simulated drag,
				// which presses at the toolbar's top-left corner and releases 10 pixels up and
				// left. Robot needs a real screen; its errors are only printed.
				Point pointerLocation =
					MouseInfo.getPointerInfo().getLocation();

				Point mouseLocation = toolBar.getLocationOnScreen();

				robot.mouseMove(mouseLocation.x, mouseLocation.y);
				robot.mousePress(InputEvent.BUTTON1_MASK);
				robot.mouseMove(Math.max(mouseLocation.x - 10, 0), Math.max(
					mouseLocation.y - 10, 0));
				robot.mouseRelease(InputEvent.BUTTON1_MASK);
				robot.mouseMove(pointerLocation.x, pointerLocation.y);
			} catch (Exception e) {
				e.printStackTrace();
			}
		else {
			// Docking closes the floating window with a WINDOW_CLOSING event, which puts the
			// toolbar back into the panel; focus moves to the code field on a later event, after
			// the toolbar is back.
			if (toolBar.getParent() != this) {
				Container root = toolBar.getTopLevelAncestor();

				if (root != null && root instanceof Window)
					((Window)root)
						.dispatchEvent(new WindowEvent((Window)root,
							WindowEvent.WINDOW_CLOSING));

				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						prodCodeField.requestFocusInWindow();
					}

				});
			}
		}
	}

	/**
	 * Visibility follows the toolbar when docked, or its floating window, instead of this panel
	 * itself.
	 */
	public boolean isVisible() {
		if (toolBar != null)
			if (this.isFloating())
				return ((Window)toolBar.getTopLevelAncestor()).isVisible();
			else
				return toolBar.isVisible();
		else
			// NB: Should never happen unless in super() of constructor
			return super.isVisible();
	}

	public void setVisible(boolean value) {
		if (toolBar != null)
			if (this.isFloating())
				((Window)toolBar.getTopLevelAncestor()).setVisible(value);
			else
				toolBar.setVisible(value);
		else
			// NB: Should never happen unless in super() of constructor
			super.setVisible(value);
	}

	public void setEmptyAcceptable(boolean emptyAcceptable) {
		this.emptyAcceptable = emptyAcceptable;
	}

	public void setNextComponent(JComponent nextComponent) {
		this.nextComponent = nextComponent;
	}

	public void setUnitHierarchy(String unitHierarchy) {
		this.unitHierarchy = unitHierarchy;
	}

	/**
	 * Adds a company to the unit scope. Returns 1 when added, 0 when already present and -1 when
	 * it cannot be reached or a call fails. The user's own company needs no remote call; it is
	 * stored with UNIT_NUM "*". Other companies are resolved through the hierarchy, which is
	 * looked up first if unset. The combo changes only after refreshUnitScope.
	 */
	public int addCompany(BigDecimal unitId) {
		int rv = 0;

		BigDecimal ownerId =
			(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"); //$NON-NLS-1$
		String unitName = null;
		String unitType = null;

		try {
			boolean available = false;

			if (unitId.equals(ownerId)) {
				available = true;
				unitName =
					(String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"); //$NON-NLS-1$
				unitType = "*"; //$NON-NLS-1$
			} else {
				SysUnitHierarchy unitHierarchyStub =
					new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(SysUnitHierarchy.class);

				// Only the first relation returned is used, and it is kept for every later lookup.
				if (this.unitHierarchy == null) {
					String[] result =
						unitHierarchyStub.getRelations(ownerId, unitId);

					if (result != null)
						this.unitHierarchy = result[0];
				}

				if (this.unitHierarchy != null) {
					VariantHolder nodes = new VariantHolder();
					VariantHolder error = new VariantHolder();

					nodes.value = new TransientRecordSet();

					if (unitHierarchyStub.getNode(this.unitHierarchy, ownerId,
						unitId, null, nodes, error)) {
						available = true;

						RecordSet recordSet = (RecordSet)nodes.value;

						unitName =
							recordSet.getRecord(0).getField("UNIT_NAME") //$NON-NLS-1$
								.getString();
						unitType =
							recordSet.getRecord(0).getField("UNIT_NUM").getString(); //$NON-NLS-1$
					}
				}
			}

			if (available) {
				// Company rows carry UNIT_TYPE "CM" and no owner, so removeWarehouses never
				// deletes them.
				if (unitScope.locate(0, "UNIT_ID", unitId, 0) < 0) { //$NON-NLS-1$
					Record r = unitScope.append();

					r.getField("UNIT_ID").setNumber(unitId); //$NON-NLS-1$
					r.getField("UNIT_NAME").setString(unitName); //$NON-NLS-1$
					r.getField("OWNER_ID").clear(); //$NON-NLS-1$
					r.getField("UNIT_NUM").setString(unitType); //$NON-NLS-1$
					r.getField("UNIT_TYPE").setString("CM"); //$NON-NLS-1$ //$NON-NLS-2$
					unitScope.post();

					rv = 1;
				} else
					rv = 0;
			} else
				rv = -1;
		} catch (Exception e) {
			rv = -1;
		}

		return rv;
	}

	/**
	 * Returns 1 if a unit with this id was deleted, 0 otherwise. The unit type is not checked, so
	 * a warehouse with the same id is removed too.
	 */
	public int removeCompany(BigDecimal unitId) {
		int rv = 0;
		int idx = unitScope.locate(0, "UNIT_ID", unitId, 0); //$NON-NLS-1$

		if (idx >= 0) {
			unitScope.delete(idx);
			rv = 1;
		}

		return rv;
	}

	/**
	 * Adds a company's warehouses to the unit scope, each with OWNER_ID set to that company and
	 * UNIT_TYPE "WH"; units already present by id are skipped. Returns how many were added, or -1
	 * when a listing fails or a RemoteException occurs, even if some were already added.
	 */
	public int addWarehouses(BigDecimal ptnrId) {
		int rv = 0;

		BigDecimal ownerId =
			(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"); //$NON-NLS-1$
		VariantHolder error = new VariantHolder();
		VariantHolder result = new VariantHolder();

		try {
			// For the user's own company the warehouse units come straight from its owner units.
			if (ownerId.equals(ptnrId)) {
				SysOwnerUnit sou =
					new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(SysOwnerUnit.class);

				result.value = new TransientRecordSet();

				if (sou.list(ownerId, "WH", null, result, error)) { //$NON-NLS-1$
					RecordSet recordSet = (RecordSet)result.value;
					int recordCount = recordSet.recordCount();

					for (int i = 0; i < recordCount; ++i) {
						Record r = recordSet.getRecord(i);

						if (unitScope.locate(0, "UNIT_ID", r.getField("UNIT_ID") //$NON-NLS-1$ //$NON-NLS-2$
							.getNumber(), 0) < 0) {
							Record record = unitScope.append();

							record.getField("UNIT_ID") //$NON-NLS-1$
								.setNumber(r.getField("UNIT_ID").getNumber()); //$NON-NLS-1$
							record.getField("UNIT_NAME") //$NON-NLS-1$
								.setString(r.getField("UNIT_NAME") //$NON-NLS-1$
									.getString());
							record.getField("OWNER_ID") //$NON-NLS-1$
								.setNumber(ptnrId);
							record.getField("UNIT_NUM") //$NON-NLS-1$
								.setString(r.getField("UNIT_NUM").getString()); //$NON-NLS-1$
							record.getField("UNIT_TYPE").setString("WH"); //$NON-NLS-1$ //$NON-NLS-2$
							unitScope.post();

							++rv;
						}
					}
				} else
					rv = -1;
			} else {
				SysUnitHierarchy sui =
					new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(SysUnitHierarchy.class);

				result.value = new TransientRecordSet();

				// For other companies, recruited units of type "WH" come first, then warehouses
				// monitored for that partner.
				if (sui.listRecruited(this.unitHierarchy, ptnrId, result, error)) {
					RecordSet recordSet = (RecordSet)result.value;
					int recordCount = recordSet.recordCount();

					for (int i = 0; i < recordCount; ++i) {
						Record r = recordSet.getRecord(i);

						if (!r.getField("UNIT_TYPE").getString().equals("WH")) //$NON-NLS-1$ //$NON-NLS-2$
							continue;

						if (unitScope.locate(0, "UNIT_ID", r.getField("UNIT_ID") //$NON-NLS-1$ //$NON-NLS-2$
							.getNumber(), 0) < 0) {
							Record record = unitScope.append();

							record.getField("UNIT_ID") //$NON-NLS-1$
								.setNumber(r.getField("UNIT_ID").getNumber()); //$NON-NLS-1$
							record.getField("UNIT_NAME") //$NON-NLS-1$
								.setString(r.getField("UNIT_NAME") //$NON-NLS-1$
									.getString());
							record.getField("OWNER_ID") //$NON-NLS-1$
								.setNumber(ptnrId);
							record.getField("UNIT_NUM") //$NON-NLS-1$
								.setString(r.getField("UNIT_NUM").getString()); //$NON-NLS-1$
							record.getField("UNIT_TYPE").setString("WH"); //$NON-NLS-1$ //$NON-NLS-2$
							unitScope.post();

							++rv;
						}
					}

					MonitoredWarehouse mw =
						new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(MonitoredWarehouse.class);

					// Filter PTNR_ID = ptnrId for the monitored-warehouse listing; those rows use
					// WAREH_ID, WAREH_NAME and WAREH_NUM.
					ConditionTree filter = new ConditionTree();
					ConditionLeafNode leaf =
						new ConditionLeafNode("PTNR_ID", 1, //$NON-NLS-1$
							"="); //$NON-NLS-1$

					leaf.setNumber(ptnrId);
					filter.setRoot(leaf);

					HashMap<String, Object> input = new HashMap<String, Object>();

					input.put("filter", filter); //$NON-NLS-1$

					result.value = new TransientRecordSet();

					if (mw.list(input, result, error)) {
						recordSet = (RecordSet)result.value;
						recordCount = recordSet.recordCount();

						for (int i = 0; i < recordCount; ++i) {
							Record r = recordSet.getRecord(i);

							if (unitScope.locate(0, "UNIT_ID", r.getField("WAREH_ID") //$NON-NLS-1$ //$NON-NLS-2$
								.getNumber(), 0) < 0) {
								Record record = unitScope.append();

								record.getField("UNIT_ID").setNumber(r //$NON-NLS-1$
									.getField("WAREH_ID").getNumber()); //$NON-NLS-1$
								record.getField("UNIT_NAME") //$NON-NLS-1$
									.setString(r.getField("WAREH_NAME") //$NON-NLS-1$
										.getString());
								record.getField("OWNER_ID") //$NON-NLS-1$
									.setNumber(ptnrId);
								record.getField("UNIT_NUM") //$NON-NLS-1$
									.setString(r.getField("WAREH_NUM") //$NON-NLS-1$
										.getString());
								record.getField("UNIT_TYPE").setString("WH"); //$NON-NLS-1$ //$NON-NLS-2$
								unitScope.post();

								++rv;
							}
						}
					} else
						rv = -1;
				} else
					rv = -1;
			}
		} catch (RemoteException e) {
			rv = -1;
		}

		return rv;
	}

	public int removeWarehouses(BigDecimal ownerId) {
		int rv = 0;

		// Walks backwards so deletions do not shift rows not yet visited. Only "WH" rows owned by
		// ownerId are removed, and the count removed is returned.
		for (int i = unitScope.recordCount() - 1; i >= 0; --i)
			if (ownerId.equals(unitScope.getRecord(i).getField("OWNER_ID").getNumber() //$NON-NLS-1$
				)
				&& unitScope.getRecord(i).getField("UNIT_TYPE").getString() //$NON-NLS-1$
					.equals("WH")) { //$NON-NLS-1$
				unitScope.delete(i);

				++rv;
			}

		return rv;
	}

	/**
	 * Empties the scope without touching the combo; call refreshUnitScope to show the change.
	 */
	public void clearUnitScope() {
		unitScope.clear();
	}

	/**
	 * Rebuilds unitCombo from the scope with a leading empty entry whose null code means no unit,
	 * and shows the stock options only when at least one unit exists. Selecting the empty entry
	 * and reapplying stock then clears every reference column, and an active spread view is
	 * rebuilt.
	 */
	public void refreshUnitScope() {
		Vector<CodeValue> map = new Vector<CodeValue>();

		map.add(new CodeValue(null, "")); //$NON-NLS-1$

		for (int i = 0; i < unitScope.recordCount(); ++i) {
			BigDecimal unitId =
				unitScope.getRecord(i).getField("UNIT_ID").getNumber(); //$NON-NLS-1$

			map.add(new CodeValue(unitId, unitScope.getRecord(i).getField(
				"UNIT_NUM").getString())); //$NON-NLS-1$

			unitInfo.put(unitId,
				new String[] {
					unitScope.getRecord(i).getField("UNIT_TYPE").getString(), //$NON-NLS-1$
					unitScope.getRecord(i).getField("UNIT_NUM") //$NON-NLS-1$
						.getString() });
		}

		unitCombo.setModel(new DefaultComboBoxModel(map));

		assistancePanel.setVisible(map.size() > 1);

		unitCombo.setSelectedIndex(0);
		applyStock();

		if (spreadCheck.isSelected())
			buildMatrix();
	}

	public RecordSet getUnitScope() {
		return unitScope;
	}

	public void setUnitScope(RecordSet recordSet) {
		unitScope.clear();

		try {
			// An interrupted load is ignored, and the combo is refreshed with whatever rows were
			// copied.
			RecordSetHelper.loadFromRecordSet(unitScope, recordSet);
		} catch (InterruptedException e) {
		}

		refreshUnitScope();
	}

	/**
	 * Selects the combo entry whose code equals unitId; null selects the empty entry. BigDecimal
	 * equals counts scale, so 1.0 and 1.00 do not match. Returns false and leaves the selection
	 * unchanged when not found.
	 */
	public boolean setUnitId(BigDecimal unitId) {
		int idx = -1;

		for (int i = 0; i < unitCombo.getModel().getSize(); ++i) {
			CodeValue cv = (CodeValue)unitCombo.getModel().getElementAt(i);

			if (cv.code == unitId || cv.code != null && cv.code.equals(unitId)) {
				idx = i;

				break;
			}
		}

		if (idx >= 0) {
			unitCombo.setSelectedIndex(idx);

			return true;
		} else
			return false;
	}

	/**
	 * Negative values are ignored. Only the spinner changes; loadStock sees that it differs from
	 * the cached days and queries again.
	 */
	public void setDays(int days) {
		if (days < 0)
			return;

		daysSpinner.setValue(new Integer(days));
	}

	/**
	 * Focus goes to the active mode's entry field: the product code in single-line mode, the class
	 * code otherwise.
	 */
	public void requestFocus() {
		(singleLinePanel.isVisible() ? prodCodeField : prodClsCodeField)
			.requestFocus();
	}

	public boolean requestFocus(boolean temporary) {
		return (singleLinePanel.isVisible() ? prodCodeField : prodClsCodeField)
			.requestFocus(temporary);
	}

	public boolean requestFocusInWindow() {
		return (singleLinePanel.isVisible() ? prodCodeField : prodClsCodeField)
			.requestFocusInWindow();
	}

	/**
	 * Matrix mode has no single input code, so it reports an empty string.
	 */
	public String getInputCode() {
		if (singleLinePanel.isVisible())
			return prodCodeField.getText();

		return ""; //$NON-NLS-1$
	}

	public String getInputCodeType() {
		if (singleLinePanel.isVisible())
			return inputCodeType;

		return ""; //$NON-NLS-1$
	}

	/**
	 * Builds the datasets first, then the widgets. The color, spec, edition and type datasets must
	 * exist before the pick lists that read them. Column definitions take their types and captions
	 * from the data model names passed to setModel.
	 */
	private void initComponents() throws java.lang.Exception {
		specDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		// Lookup source for the matrix QTY_NAME column; the class loader fills it the first time
		// it runs.
		qtyTypeDataSet = new StorageDataSet();
		com.borland.dx.dataset.Column qtyTypeCol1 =
			new com.borland.dx.dataset.Column();
		qtyTypeCol1.setDataType(com.borland.dx.dataset.Variant.STRING);
		qtyTypeCol1.setPrecision(15);
		qtyTypeCol1.setColumnName("QTY_TYPE"); //$NON-NLS-1$
		com.borland.dx.dataset.Column qtyTypeCol2 =
			new com.borland.dx.dataset.Column();
		qtyTypeCol2.setDataType(com.borland.dx.dataset.Variant.STRING);
		qtyTypeCol2.setPrecision(20);
		qtyTypeCol2.setColumnName("QTY_NAME"); //$NON-NLS-1$
		qtyTypeDataSet.setColumns(new com.borland.dx.dataset.Column[] {
			qtyTypeCol1, qtyTypeCol2 });
		prodClsDataSet = new StorageDataSet();
		com.borland.dx.dataset.Column prodClsCol1 =
			new com.borland.dx.dataset.Column();
		prodClsCol1.setModel("PROD_CLS.PROD_CLS_ID"); //$NON-NLS-1$
		com.borland.dx.dataset.Column prodClsCol2 =
			new com.borland.dx.dataset.Column();
		prodClsCol2.setModel("PROD_CLS.PROD_CLS_CODE"); //$NON-NLS-1$
		com.borland.dx.dataset.Column prodClsCol3 =
			new com.borland.dx.dataset.Column();
		prodClsCol3.setModel("PROD_CLS.PROD_NAME"); //$NON-NLS-1$
		com.borland.dx.dataset.Column prodClsCol4 =
			new com.borland.dx.dataset.Column();
		prodClsCol4.setModel("PROD_CLS.MODEL"); //$NON-NLS-1$
		com.borland.dx.dataset.Column prodClsCol5 =
			new com.borland.dx.dataset.Column();
		prodClsCol5.setVisible(0);
		prodClsCol5.setModel("PROD_CLS.QTY_DIGIT"); //$NON-NLS-1$
		com.borland.dx.dataset.Column prodClsCol6 =
			new com.borland.dx.dataset.Column();
		prodClsCol6.setModel("PROD_CLS.MULTI_COLOR"); //$NON-NLS-1$
		com.borland.dx.dataset.Column prodClsCol7 =
			new com.borland.dx.dataset.Column();
		prodClsCol7.setModel("PROD_CLS.MULTI_SPEC"); //$NON-NLS-1$
		prodClsDataSet
			.setColumns(new com.borland.dx.dataset.Column[] { prodClsCol1,
				prodClsCol2, prodClsCol3, prodClsCol4, prodClsCol5, prodClsCol6,
				prodClsCol7 });
		prodClsDataSet.open();
		productDataSet = new StorageDataSet();
		// The edit listener rejects inserts outside buildMatrix, and the row filter applies the
		// edition combo.
		productDataSet.addEditListener(new ProductDataSetEditListener());
		productDataSet.addRowFilterListener(new ProductDataSetRowFilterListener());
		productDataSet.setEnableInsert(false);
		productDataSet.setEnableDelete(false);
		com.borland.dx.dataset.Column productCol5 =
			new com.borland.dx.dataset.Column();
		productCol5.setVisible(0);
		productCol5.setModel("PRODUCT.PROD_ID"); //$NON-NLS-1$
		com.borland.dx.dataset.Column productCol6 =
			new com.borland.dx.dataset.Column();
		productCol6.setVisible(0);
		productCol6.setModel("PRODUCT.PROD_CODE"); //$NON-NLS-1$
		com.borland.dx.dataset.Column productCol7 =
			new com.borland.dx.dataset.Column();
		productCol7.setVisible(0);
		productCol7.setModel("COLOR.COLOR_ID"); //$NON-NLS-1$
		com.borland.dx.dataset.Column productCol8 =
			new com.borland.dx.dataset.Column();
		productCol8.setEditable(false);
		// The pick list fills COLOR_CODE by matching this row's COLOR_ID in colorDataSet; the same
		// pattern fills color names, spec code, number and name, and edition descriptions.
		productCol8.setPickList(new com.borland.dx.dataset.PickListDescriptor(
			colorDataSet, new String[] { "COLOR_ID" }, //$NON-NLS-1$
			new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, //$NON-NLS-1$ //$NON-NLS-2$
			"COLOR_CODE", true)); //$NON-NLS-1$
		productCol8.setModel("COLOR.COLOR_CODE"); //$NON-NLS-1$
		com.borland.dx.dataset.Column productCol9 =
			new com.borland.dx.dataset.Column();
		productCol9.setEditable(false);
		productCol9.setPickList(new com.borland.dx.dataset.PickListDescriptor(
			colorDataSet, new String[] { "COLOR_ID" }, //$NON-NLS-1$
			new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, //$NON-NLS-1$ //$NON-NLS-2$
			"COLOR_NAME", true)); //$NON-NLS-1$
		productCol9.setModel("COLOR.COLOR_NAME"); //$NON-NLS-1$
		com.borland.dx.dataset.Column productCol10 =
			new com.borland.dx.dataset.Column();
		productCol10.setVisible(0);
		productCol10.setModel("SPEC.SPEC_ID"); //$NON-NLS-1$
		com.borland.dx.dataset.Column productCol11 =
			new com.borland.dx.dataset.Column();
		productCol11.setPickList(new com.borland.dx.dataset.PickListDescriptor(
			specDataSet, new String[] { "SPEC_ID" }, //$NON-NLS-1$
			new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, //$NON-NLS-1$ //$NON-NLS-2$
			"SPEC_CODE", true)); //$NON-NLS-1$
		productCol11.setVisible(0);
		productCol11.setModel("SPEC.SPEC_CODE"); //$NON-NLS-1$
		com.borland.dx.dataset.Column productCol12 =
			new com.borland.dx.dataset.Column();
		productCol12.setEditable(false);
		productCol12.setPickList(new com.borland.dx.dataset.PickListDescriptor(
			specDataSet, new String[] { "SPEC_ID" }, //$NON-NLS-1$
			new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, //$NON-NLS-1$ //$NON-NLS-2$
			"SPEC_NUM", true)); //$NON-NLS-1$
		productCol12.setVisible(0);
		productCol12.setModel("SPEC.SPEC_NUM"); //$NON-NLS-1$
		com.borland.dx.dataset.Column productCol13 =
			new com.borland.dx.dataset.Column();
		productCol13.setEditable(false);
		productCol13.setPickList(new com.borland.dx.dataset.PickListDescriptor(
			specDataSet, new String[] { "SPEC_ID" }, //$NON-NLS-1$
			new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, //$NON-NLS-1$ //$NON-NLS-2$
			"SPEC_NAME", true)); //$NON-NLS-1$
		productCol13.setModel("SPEC.SPEC_NAME"); //$NON-NLS-1$
		com.borland.dx.dataset.Column productCol14 =
			new com.borland.dx.dataset.Column();
		productCol14.setVisible(0);
		productCol14.setModel("PRODUCT.EDITION"); //$NON-NLS-1$
		com.borland.dx.dataset.Column productCol15 =
			new com.borland.dx.dataset.Column();
		productCol15.setPickList(new com.borland.dx.dataset.PickListDescriptor(
			editionDataSet, new String[] { "CODE" }, //$NON-NLS-1$
			new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, //$NON-NLS-1$ //$NON-NLS-2$
			"DESCRIPTION", true)); //$NON-NLS-1$
		productCol15.setModel("SYS_CODE_DESC.EDITION_DESC"); //$NON-NLS-1$
		productCol15.setEditable(false);
		// COPIES and OLD_COPIES both start at 1 when a class loads. The OLD_ values keep the
		// loaded figures, so an overwrite submit sends only rows the user changed.
		com.borland.dx.dataset.Column productCol22 =
			new com.borland.dx.dataset.Column();
		productCol22.setModel("COL_MDL.INT_QTY"); //$NON-NLS-1$
		productCol22.setColumnName("COPIES"); //$NON-NLS-1$
		productCol22.setCaption(DataModel.getDefault().getCaption("COPIES")); //$NON-NLS-1$
		productCol22.setVisible(0);
		com.borland.dx.dataset.Column productCol23 =
			new com.borland.dx.dataset.Column();
		productCol23.setModel("COL_MDL.INT_QTY"); //$NON-NLS-1$
		productCol23.setColumnName("OLD_COPIES"); //$NON-NLS-1$
		productCol23.setCaption(DataModel.getDefault().getCaption("COPIES")); //$NON-NLS-1$
		productCol23.setVisible(0);
		com.borland.dx.dataset.Column productCol24 =
			new com.borland.dx.dataset.Column();
		// QTY and OLD_QTY round their values to the class's QTY_DIGIT on every set.
		productCol24
			.addColumnChangeListener(new ProductDataSetQtyColumnChangeListener());
		productCol24.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		productCol24.setColumnName("QTY"); //$NON-NLS-1$
		productCol24.setCaption(DataModel.getDefault().getCaption("QUANTITY")); //$NON-NLS-1$
		com.borland.dx.dataset.Column productCol25 =
			new com.borland.dx.dataset.Column();
		productCol25
			.addColumnChangeListener(new ProductDataSetQtyColumnChangeListener());
		productCol25.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		productCol25.setColumnName("OLD_QTY"); //$NON-NLS-1$
		productCol25.setCaption(DataModel.getDefault().getCaption("QUANTITY")); //$NON-NLS-1$
		productCol25.setVisible(0);
		com.borland.dx.dataset.Column productCol26 =
			new com.borland.dx.dataset.Column();
		productCol26.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		productCol26.setColumnName("PU_QTY"); //$NON-NLS-1$
		productCol26.setCaption(DataModel.getDefault().getCaption("PURCHASE")); //$NON-NLS-1$
		productCol26.setVisible(0);
		productCol26.setEditable(false);
		com.borland.dx.dataset.Column productCol27 =
			new com.borland.dx.dataset.Column();
		productCol27.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		productCol27.setColumnName("SL_QTY"); //$NON-NLS-1$
		productCol27.setCaption(DataModel.getDefault().getCaption("SALES")); //$NON-NLS-1$
		productCol27.setVisible(0);
		productCol27.setEditable(false);
		com.borland.dx.dataset.Column productCol28 =
			new com.borland.dx.dataset.Column();
		productCol28.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		productCol28.setColumnName("RT_QTY"); //$NON-NLS-1$
		productCol28.setCaption(DataModel.getDefault().getCaption("RETAIL")); //$NON-NLS-1$
		productCol28.setVisible(0);
		productCol28.setEditable(false);
		com.borland.dx.dataset.Column productCol29 =
			new com.borland.dx.dataset.Column();
		productCol29.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		productCol29.setColumnName("MKT_QTY"); //$NON-NLS-1$
		productCol29.setCaption(DataModel.getDefault().getCaption(
			"SALES_AND_RETAIL")); //$NON-NLS-1$
		productCol29.setVisible(0);
		productCol29.setEditable(false);
		com.borland.dx.dataset.Column productCol31 =
			new com.borland.dx.dataset.Column();
		productCol31.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		productCol31.setColumnName("STK_ON_HAND"); //$NON-NLS-1$
		productCol31
			.setCaption(DataModel.getDefault().getCaption("B_STK_ON_HAND")); //$NON-NLS-1$
		productCol31.setVisible(0);
		productCol31.setEditable(false);
		com.borland.dx.dataset.Column productCol32 =
			new com.borland.dx.dataset.Column();
		productCol32.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		productCol32.setColumnName("QTY_EXPD"); //$NON-NLS-1$
		productCol32.setCaption(DataModel.getDefault().getCaption("B_QTY_EXPD")); //$NON-NLS-1$
		productCol32.setVisible(0);
		productCol32.setEditable(false);
		com.borland.dx.dataset.Column productCol33 =
			new com.borland.dx.dataset.Column();
		productCol33.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		productCol33.setColumnName("QTY_IN_TRAN"); //$NON-NLS-1$
		productCol33.setCaption(DataModel.getDefault().getCaption(
			"B_QTY_IN_TRAN")); //$NON-NLS-1$
		productCol33.setVisible(0);
		productCol33.setEditable(false);
		com.borland.dx.dataset.Column productCol34 =
			new com.borland.dx.dataset.Column();
		productCol34.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		productCol34.setColumnName("QTY_BKD"); //$NON-NLS-1$
		productCol34.setCaption(DataModel.getDefault().getCaption("B_QTY_BKD")); //$NON-NLS-1$
		productCol34.setVisible(0);
		productCol34.setEditable(false);
		com.borland.dx.dataset.Column productCol35 =
			new com.borland.dx.dataset.Column();
		productCol35.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		productCol35.setColumnName("QTY_CMTD"); //$NON-NLS-1$
		productCol35.setCaption(DataModel.getDefault().getCaption("B_QTY_CMTD")); //$NON-NLS-1$
		productCol35.setVisible(0);
		productCol35.setEditable(false);
		com.borland.dx.dataset.Column productCol36 =
			new com.borland.dx.dataset.Column();
		productCol36.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		productCol36.setColumnName("QTY_ACBL"); //$NON-NLS-1$
		productCol36.setCaption(DataModel.getDefault().getCaption("B_QTY_ACBL")); //$NON-NLS-1$
		productCol36.setVisible(0);
		productCol36.setEditable(false);
		// MARK copies the QTY column's definition under a new name and stays hidden; loading sets
		// it to 1.
		com.borland.dx.dataset.Column productCol32$MARK =
			productCol24.cloneColumn();
		productCol32$MARK.setColumnName("MARK"); //$NON-NLS-1$
		productCol32$MARK.setVisible(0);
		productDataSet.setColumns(new com.borland.dx.dataset.Column[] {
			productCol5, productCol6, productCol7, productCol8, productCol9,
			productCol10, productCol11, productCol12, productCol13, productCol14,
			productCol15, productCol22, productCol23, productCol24, productCol25,
			productCol26, productCol27, productCol28, productCol29, productCol31,
			productCol32, productCol33, productCol34, productCol35, productCol36,
			productCol32$MARK });
		productDataSet.open();
		// Insert is left enabled here for buildMatrix, but its edit listener still rejects any
		// insert outside that method.
		matrixDataSet = new StorageDataSet();
		matrixDataSet.addEditListener(new ProductDataSetEditListener());
		matrixDataSet.addRowFilterListener(new ProductDataSetRowFilterListener());
		matrixDataSet.setEnableDelete(false);
		com.borland.dx.dataset.Column matrixCol1 =
			new com.borland.dx.dataset.Column();
		matrixCol1.setVisible(0);
		matrixCol1.setModel("COLOR.COLOR_ID"); //$NON-NLS-1$
		com.borland.dx.dataset.Column matrixCol2 =
			new com.borland.dx.dataset.Column();
		matrixCol2.setEditable(false);
		matrixCol2.setPickList(new com.borland.dx.dataset.PickListDescriptor(
			colorDataSet, new String[] { "COLOR_ID" }, //$NON-NLS-1$
			new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, //$NON-NLS-1$ //$NON-NLS-2$
			"COLOR_CODE", true)); //$NON-NLS-1$
		matrixCol2.setModel("COLOR.COLOR_CODE"); //$NON-NLS-1$
		com.borland.dx.dataset.Column matrixCol3 =
			new com.borland.dx.dataset.Column();
		matrixCol3.setEditable(false);
		matrixCol3.setPickList(new com.borland.dx.dataset.PickListDescriptor(
			colorDataSet, new String[] { "COLOR_ID" }, //$NON-NLS-1$
			new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, //$NON-NLS-1$ //$NON-NLS-2$
			"COLOR_NAME", true)); //$NON-NLS-1$
		matrixCol3.setModel("COLOR.COLOR_NAME"); //$NON-NLS-1$
		com.borland.dx.dataset.Column matrixCol4 =
			new com.borland.dx.dataset.Column();
		matrixCol4.setVisible(0);
		matrixCol4.setModel("SPEC.SPEC_ID"); //$NON-NLS-1$
		com.borland.dx.dataset.Column matrixCol5 =
			new com.borland.dx.dataset.Column();
		matrixCol5.setPickList(new com.borland.dx.dataset.PickListDescriptor(
			specDataSet, new String[] { "SPEC_ID" }, //$NON-NLS-1$
			new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, //$NON-NLS-1$ //$NON-NLS-2$
			"SPEC_CODE", true)); //$NON-NLS-1$
		matrixCol5.setVisible(0);
		matrixCol5.setModel("SPEC.SPEC_CODE"); //$NON-NLS-1$
		com.borland.dx.dataset.Column matrixCol6 =
			new com.borland.dx.dataset.Column();
		matrixCol6.setEditable(false);
		matrixCol6.setPickList(new com.borland.dx.dataset.PickListDescriptor(
			specDataSet, new String[] { "SPEC_ID" }, //$NON-NLS-1$
			new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, //$NON-NLS-1$ //$NON-NLS-2$
			"SPEC_NUM", true)); //$NON-NLS-1$
		matrixCol6.setVisible(0);
		matrixCol6.setModel("SPEC.SPEC_NUM"); //$NON-NLS-1$
		com.borland.dx.dataset.Column matrixCol7 =
			new com.borland.dx.dataset.Column();
		matrixCol7.setEditable(false);
		matrixCol7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
			specDataSet, new String[] { "SPEC_ID" }, //$NON-NLS-1$
			new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, //$NON-NLS-1$ //$NON-NLS-2$
			"SPEC_NAME", true)); //$NON-NLS-1$
		matrixCol7.setModel("SPEC.SPEC_NAME"); //$NON-NLS-1$
		com.borland.dx.dataset.Column matrixCol8 =
			new com.borland.dx.dataset.Column();
		matrixCol8.setVisible(0);
		matrixCol8.setModel("PRODUCT.EDITION"); //$NON-NLS-1$
		com.borland.dx.dataset.Column matrixCol9 =
			new com.borland.dx.dataset.Column();
		matrixCol9.setPickList(new com.borland.dx.dataset.PickListDescriptor(
			editionDataSet, new String[] { "CODE" }, //$NON-NLS-1$
			new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, //$NON-NLS-1$ //$NON-NLS-2$
			"DESCRIPTION", true)); //$NON-NLS-1$
		matrixCol9.setModel("SYS_CODE_DESC.EDITION_DESC"); //$NON-NLS-1$
		matrixCol9.setEditable(false);
		com.borland.dx.dataset.Column matrixCol10 =
			new com.borland.dx.dataset.Column();
		matrixCol10.setDataType(com.borland.dx.dataset.Variant.STRING);
		matrixCol10.setPrecision(15);
		matrixCol10.setColumnName("QTY_TYPE"); //$NON-NLS-1$
		matrixCol10.setVisible(0);
		com.borland.dx.dataset.Column matrixCol11 =
			new com.borland.dx.dataset.Column();
		matrixCol11.setDataType(com.borland.dx.dataset.Variant.STRING);
		matrixCol11.setPrecision(20);
		matrixCol11.setWidth(10);
		matrixCol11.setColumnName("QTY_NAME"); //$NON-NLS-1$
		matrixCol11.setCaption(DataModel.getDefault().getCaption("TYPE")); //$NON-NLS-1$
		matrixCol11
			.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				qtyTypeDataSet, new String[] { "QTY_TYPE" }, //$NON-NLS-1$
				new String[] { "QTY_NAME" }, //$NON-NLS-1$
				new String[] { "QTY_TYPE" }, //$NON-NLS-1$
				"QTY_NAME", true)); //$NON-NLS-1$
		matrixCol11.setEditable(false);
		com.borland.dx.dataset.Column matrixCol12 =
			new com.borland.dx.dataset.Column();
		matrixCol12.setModel("COL_MDL.INT_QTY"); //$NON-NLS-1$
		matrixCol12.setColumnName("COPIES"); //$NON-NLS-1$
		matrixCol12.setCaption(DataModel.getDefault().getCaption("COPIES")); //$NON-NLS-1$
		matrixCol12.setVisible(0);
		com.borland.dx.dataset.Column matrixCol13 =
			new com.borland.dx.dataset.Column();
		matrixCol13
			.addColumnChangeListener(new ProductDataSetQtyColumnChangeListener());
		matrixCol13.setModel("COL_MDL.DEC_QTY"); //$NON-NLS-1$
		matrixCol13.setColumnName("QTY"); //$NON-NLS-1$
		matrixCol13.setCaption(DataModel.getDefault().getCaption("QUANTITY")); //$NON-NLS-1$
		com.borland.dx.dataset.Column matrixCol13$MARK =
			productCol24.cloneColumn();
		matrixCol13$MARK.setColumnName("MARK"); //$NON-NLS-1$
		matrixCol13$MARK.setVisible(0);
		matrixDataSet
			.setColumns(new com.borland.dx.dataset.Column[] { matrixCol1,
				matrixCol2, matrixCol3, matrixCol4, matrixCol5, matrixCol6,
				matrixCol7, matrixCol8, matrixCol9, matrixCol10, matrixCol11,
				matrixCol12, matrixCol13, matrixCol13$MARK });
		matrixDataSet.open();
		// The pivot gets the same edition filter and allows no inserts or deletes.
		expandedDataSet = new TdDataSet();
		expandedDataSet.addRowFilterListener(new ProductDataSetRowFilterListener());
		expandedDataSet.setKeepCaption(false);
		expandedDataSet.setEnableInsert(false);
		expandedDataSet.setEnableDelete(false);
		this.setLayout(new BorderLayout());
		addAncestorListener(new ThisAncestorListener());
		toolBar =
			new JToolBar(
				MessageFormat.format(DataModel.getDefault().getCaption(
					"INPUTTER_OF"), //$NON-NLS-1$
					DataModel.getDefault().getCaption("PRODUCT"))); //$NON-NLS-1$
		// Each time the toolbar is re-parented (floated or docked) updateLayout switches the mode
		// to match.
		toolBar.addAncestorListener(new MainToolBarAncestorListener());
		this.add(toolBar);
		contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());
		toolBar.add(contentPanel);
		singleLinePanel = new JPanel();
		singleLinePanel.setBorder(new TitledBorder(null, MessageFormat.format(
			DataModel.getDefault().getCaption("INPUTTER_OF"), //$NON-NLS-1$
			DataModel.getDefault().getCaption("PRODUCT")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS-1$
		contentPanel.add(singleLinePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		GridBagLayout singleLineLayout = new GridBagLayout();
		// Column 1 (code field) takes most of the extra width, and column 9 (the flex panel) the
		// rest.
		singleLineLayout.columnWeights = new double[] { 0.0, 8.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0 };
		singleLinePanel.setLayout(singleLineLayout);
		prodCodeLabel = new JLabel();
		prodCodeLabel.setText(DataModel.getDefault().getLabel(
			"PRODUCT.PROD_CODE")); //$NON-NLS-1$
		singleLinePanel.add(prodCodeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		prodCodePanel = new JPanel();
		prodCodePanel.setLayout(new BorderLayout());
		singleLinePanel.add(prodCodePanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		prodCodeField = new JTextField();
		prodCodeField.setColumns(10);
		prodCodeField.addKeyListener(new SingleLineModeProdCodeFieldKeyListener());
		prodCodePanel.add(prodCodeField);
		prodCodeFindButton = new JButton();
		prodCodeFindButton.addActionListener(new SingleLineModeProdCodeButtonActionListener());
		prodCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
		prodCodeFindButton.setIcon(new ImageIcon(ProductInputPanel.class.getClassLoader()
			.getResource("com/jalratro/workbench/resources/buttons/find.png"))); //$NON-NLS-1$
		// "After" is the BorderLayout after-line-ends position, putting the find button after the
		// field.
		prodCodePanel.add(prodCodeFindButton, "After"); //$NON-NLS-1$
		quantityLabel = new JLabel();
		quantityLabel
			.setText(DataModel.getDefault().getLabel("QUANTITY")); //$NON-NLS-1$
		singleLinePanel.add(quantityLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		// Bounds start unset with a step of 1. The value can be an Integer (as set just below) or
		// a BigDecimal, so readers convert it through toString.
		quantityModel =
			new SpinnerNumberModel(BigDecimal.ONE, null, null,
				BigDecimal.ONE);
		quantitySpinner = new JSpinner(quantityModel);
		quantitySpinner.addKeyListener(new QtySpinnerKeyListener());
		quantitySpinner.addChangeListener(new QtySpinnerChangeListener());
		((JSpinner.DefaultEditor)quantitySpinner.getEditor()).getTextField()
			.setColumns(3);
		singleLinePanel.add(quantitySpinner, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		quantitySpinner.setValue(1);
		accumulativeCheck = new JCheckBox();
		accumulativeCheck
			.addItemListener(new SingleLineModeAccCheckItemListener());
		lockedCheck = new JCheckBox(
			DataModel.getDefault().getCaption("LOCKED")); //$NON-NLS-1$
		lockedCheck.addItemListener(new QtyLockedCheckItemListener());
		singleUomCombo = new JComboBox();
		singleUomCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
		singleLinePanel.add(singleUomCombo, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		singleLinePanel.add(lockedCheck, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		accumulativeCheck.setText(DataModel.getDefault().getCaption(
			"ACCUMULATIVE")); //$NON-NLS-1$
		singleLinePanel.add(accumulativeCheck, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		// An action listener reacts only to clicks or doClick, not to setSelected, so updateLayout
		// can tick this box without floating the toolbar again.
		matrixCheck = new JCheckBox();
		matrixCheck.addActionListener(new MatrixModeCheckActionListener());
		overwriteCheck = new JCheckBox();
		overwriteCheck
			.addItemListener(new SingleLineModeOvwCheckItemListener());
		overwriteCheck.setText(DataModel.getDefault().getCaption("OVERWRITE")); //$NON-NLS-1$
		singleLinePanel.add(overwriteCheck, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		matrixCheck.setText(DataModel.getDefault().getCaption("MATRIX")); //$NON-NLS-1$
		singleLinePanel.add(matrixCheck, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		flexPanel = new JPanel();
		flexPanel.setLayout(new BorderLayout());
		singleLinePanel.add(flexPanel, new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		continueCheck = new JCheckBox();
		// Hidden until a failed submit freezes entry.
		continueCheck.setAction(continueAction);
		continueCheck.setVisible(false);
		singleLinePanel.add(continueCheck, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		resetButton = new JButton();
		resetButton.setVisible(false);
		resetButton.setAction(resetAction);
		singleLinePanel.add(resetButton, new GridBagConstraints(11, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		submitButton = new JButton();
		// Both submit buttons share one action, so disabling it during a freeze disables both.
		submitButton.setAction(submitAction);
		singleLinePanel.add(submitButton, new GridBagConstraints(12, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		matrixPanel = new JPanel();
		matrixPanel.setVisible(false);
		GridBagLayout grid = new GridBagLayout();
		matrixPanel.setLayout(grid);
		contentPanel.add(matrixPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		prodClsPanel = new JPanel();
		prodClsPanel.setBorder(new TitledBorder(null, DataModel
			.getDefault().getCaption("PROD_CLS"), 0, 0, null, null)); //$NON-NLS-1$
		GridBagLayout gbl = new GridBagLayout();
		gbl.columnWeights = new double[] { 0.0, 1.0, 0.0, 3.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
		prodClsPanel.setLayout(gbl);
		matrixPanel.add(prodClsPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		prodClsCodeLabel = new JLabel();
		prodClsCodeLabel.setText(DataModel.getDefault().getLabel(
			"PROD_CLS.PROD_CLS_CODE")); //$NON-NLS-1$
		prodClsPanel.add(prodClsCodeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		prodClsCodePanel = new JPanel();
		prodClsCodePanel.setLayout(new BorderLayout());
		prodClsPanel.add(prodClsCodePanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		prodClsCodeField = new JTextField();
		prodClsCodeField.addKeyListener(new MatrixModeProdClsCodeFieldKeyListener());
		prodClsCodeField
			.addFocusListener(new MatrixModeProdClsCodeFieldFocusListener());
		prodClsCodeField.setColumns(10);
		prodClsCodePanel.add(prodClsCodeField);
		prodClsFindButton = new JButton();
		prodClsFindButton.addActionListener(new MatrixModeProdClsCodeButtonActionListener());
		prodClsFindButton.setMargin(new Insets(0, 0, 0, 0));
		prodClsFindButton.setIcon(new ImageIcon(ProductInputPanel.class.getClassLoader()
			.getResource("com/jalratro/workbench/resources/buttons/find.png"))); //$NON-NLS-1$
		prodClsCodePanel.add(prodClsFindButton, "East"); //$NON-NLS-1$
		prodNameLabel = new JLabel();
		prodNameLabel.setText(DataModel.getDefault().getLabel(
			"PROD_CLS.PROD_NAME")); //$NON-NLS-1$
		prodClsPanel.add(prodNameLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		prodNameField = new JdbTextField();
		prodNameField.setColumnName("PROD_NAME"); //$NON-NLS-1$
		prodNameField.setDataSet(prodClsDataSet);
		prodNameField.setEditable(false);
		prodClsPanel.add(prodNameField, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		modelLabel = new JLabel();
		modelLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.MODEL")); //$NON-NLS-1$
		prodClsPanel.add(modelLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		modelField = new JdbTextField();
		modelField.setColumns(8);
		modelField.setEditable(false);
		modelField.setDataSet(prodClsDataSet);
		modelField.setColumnName("MODEL"); //$NON-NLS-1$
		prodClsPanel.add(modelField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		editionLabel = new JLabel();
		editionLabel.setText(DataModel.getDefault().getLabel(
			"PROD_CLS.EDITION")); //$NON-NLS-1$
		prodClsPanel.add(editionLabel, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		editionCombo = new JComboBox();
		editionCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));
		editionCombo.addItemListener(new MatrixModeEditionComboItemListener());
		prodClsPanel.add(editionCombo, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		uomLabel = new JLabel();
		uomLabel.setText(DataModel.getDefault().getLabel(
			"PROD_CLS.UOM")); //$NON-NLS-1$
		prodClsPanel.add(uomLabel, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		matrixUomCombo = new JComboBox();
		matrixUomCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
		prodClsPanel.add(matrixUomCombo, new GridBagConstraints(9, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		matrixButtonPanel = new JPanel();
		GridBagLayout gbl2 = new GridBagLayout();
		matrixButtonPanel.setLayout(gbl2);
		matrixPanel.add(matrixButtonPanel, new GridBagConstraints(1, 0, 1, 3, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		matrixSubmitButton = new JButton();
		matrixSubmitButton.setAction(submitAction);
		matrixButtonPanel.add(matrixSubmitButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		purchaseButton = new JButton();
		// All six apply buttons share one action, which tells them apart by event source; each is
		// shown only while its assistance box is ticked.
		purchaseButton.setAction(qtyApplyAction);
		purchaseButton.setText(DataModel.getDefault().getCaption("PURCHASE")); //$NON-NLS-1$
		matrixButtonPanel.add(purchaseButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		purchaseButton.setVisible(false);
		salesButton = new JButton();
		salesButton.setAction(qtyApplyAction);
		salesButton.setText(DataModel.getDefault().getCaption("SALES")); //$NON-NLS-1$
		matrixButtonPanel.add(salesButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		salesButton.setVisible(false);
		retailButton = new JButton();
		retailButton.setAction(qtyApplyAction);
		retailButton.setText(DataModel.getDefault().getCaption("RETAIL")); //$NON-NLS-1$
		matrixButtonPanel.add(retailButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		retailButton.setVisible(false);
		salesAndRetailButton = new JButton();
		salesAndRetailButton.setAction(qtyApplyAction);
		salesAndRetailButton.setText(DataModel.getDefault().getCaption(
			"SALES_AND_RETAIL")); //$NON-NLS-1$
		matrixButtonPanel
			.add(salesAndRetailButton, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		salesAndRetailButton.setVisible(false);
		stkOnHandButton = new JButton();
		stkOnHandButton.setAction(qtyApplyAction);
		stkOnHandButton.setText(DataModel.getDefault().getCaption(
			"B_STK_ON_HAND")); //$NON-NLS-1$
		matrixButtonPanel.add(stkOnHandButton, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		stkOnHandButton.setVisible(false);
		acblButton = new JButton();
		acblButton.setAction(qtyApplyAction);
		acblButton.setText(DataModel.getDefault().getCaption("B_QTY_ACBL")); //$NON-NLS-1$
		matrixButtonPanel.add(acblButton, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		acblButton.setVisible(false);
		matrixAccCheck = new JCheckBox();
		matrixAccCheck
			.addItemListener(new MatrixModeAccCheckItemListener());
		spacerPanel = new JPanel();
		spacerPanel.setLayout(new BorderLayout());
		matrixButtonPanel.add(spacerPanel, new GridBagConstraints(0, 7, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		matrixAccCheck.setText(DataModel.getDefault().getCaption(
			"ACCUMULATIVE")); //$NON-NLS-1$
		matrixButtonPanel.add(matrixAccCheck, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		spreadCheck = new JCheckBox();
		// Starts disabled; only loading a multi-spec class enables it.
		spreadCheck.addItemListener(new SpreadedCheckItemListener());
		spreadCheck.setEnabled(false);
		matrixOverwriteCheck = new JCheckBox();
		matrixOverwriteCheck
			.addItemListener(new MatrixModeOvwCheckItemListener());
		matrixOverwriteCheck.setText(DataModel.getDefault().getCaption(
			"OVERWRITE")); //$NON-NLS-1$
		matrixButtonPanel
			.add(matrixOverwriteCheck, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT")); //$NON-NLS-1$
		matrixButtonPanel.add(spreadCheck, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		singleLineCheck = new JCheckBox();
		singleLineCheck
			.addActionListener(new SingleLineModeCheckActionListener());
		singleLineCheck.setText(DataModel.getDefault().getCaption(
			"SINGLE_LINE")); //$NON-NLS-1$
		matrixButtonPanel.add(singleLineCheck, new GridBagConstraints(0, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		detailPanel = new JPanel();
		detailPanel.setBorder(new TitledBorder(null, DataModel
			.getDefault().getCaption("DETAIL_INFO"), 0, 0, null, null)); //$NON-NLS-1$
		detailPanel.setLayout(new BorderLayout());
		matrixPanel.add(detailPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		tableScrollPane = new TableScrollPane();
		detailPanel.add(tableScrollPane);
		productTable = new JdbTable();
		productTable.setName("productTable"); //$NON-NLS-1$
		productTable.setDataSet(productDataSet);
		productTable.setColumnSortEnabled(false);
		// Preferred size is measured in table rows: 20 row-heights wide by 15 tall.
		tableScrollPane
			.setPreferredSize(new Dimension(productTable
				.getRowHeight() * 20, productTable.getRowHeight() * 15));
		tableScrollPane.setViewportView(productTable);
		assistancePanel = new JPanel();
		// Hidden until refreshUnitScope has at least one unit.
		assistancePanel.setVisible(false);
		GridBagLayout gbl3 = new GridBagLayout();
		assistancePanel.setLayout(gbl3);
		assistancePanel.setBorder(new TitledBorder(null, DataModel
			.getDefault().getCaption("ASSISTANCE_INFO"), 0, 0, null, null)); //$NON-NLS-1$
		matrixPanel.add(assistancePanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		unitLabel = new JLabel();
		unitLabel
			.setText(DataModel.getDefault().getLabel("SYS_UNIT")); //$NON-NLS-1$
		assistancePanel.add(unitLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		unitCombo = new JComboBox();
		unitCombo.addItemListener(new UnitComboItemListener());
		unitCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		assistancePanel.add(unitCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		daysLabel = new JLabel();
		daysLabel
			.setText(DataModel.getDefault().getLabel("DAYS")); //$NON-NLS-1$
		assistancePanel.add(daysLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		daysSpinner = new JSpinner();
		assistancePanel.add(daysSpinner, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		purchaseCheck = new JCheckBox();
		// setAction replaces the box text with the action's empty name, so the caption must be set
		// after it; every assistance box shares the one check action.
		purchaseCheck.setAction(itemCheckAction);
		purchaseCheck.setText(DataModel.getDefault().getCaption("PURCHASE")); //$NON-NLS-1$
		assistancePanel.add(purchaseCheck, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		salesCheck = new JCheckBox();
		salesCheck.setAction(itemCheckAction);
		salesCheck.setText(DataModel.getDefault().getCaption("SALES")); //$NON-NLS-1$
		assistancePanel.add(salesCheck, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		retailCheck = new JCheckBox();
		retailCheck.setAction(itemCheckAction);
		retailCheck.setText(DataModel.getDefault().getCaption("RETAIL")); //$NON-NLS-1$
		assistancePanel.add(retailCheck, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		salesAndRetailCheck = new JCheckBox();
		salesAndRetailCheck.setAction(itemCheckAction);
		salesAndRetailCheck.setText(DataModel.getDefault().getCaption(
			"SALES_AND_RETAIL")); //$NON-NLS-1$
		salesAndRetailCheck.setSelected(false);
		assistancePanel.add(salesAndRetailCheck, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		stkOnHandCheck = new JCheckBox();
		stkOnHandCheck.setAction(itemCheckAction);
		stkOnHandCheck.setText(DataModel.getDefault().getCaption(
			"B_STK_ON_HAND")); //$NON-NLS-1$
		assistancePanel.add(stkOnHandCheck, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		expdCheck = new JCheckBox();
		expdCheck.setAction(itemCheckAction);
		expdCheck.setText(DataModel.getDefault().getCaption("B_QTY_EXPD")); //$NON-NLS-1$
		assistancePanel.add(expdCheck, new GridBagConstraints(9, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		inTranCheck = new JCheckBox();
		inTranCheck.setAction(itemCheckAction);
		inTranCheck.setText(DataModel.getDefault().getCaption(
			"B_QTY_IN_TRAN")); //$NON-NLS-1$
		assistancePanel.add(inTranCheck, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		bkdCheck = new JCheckBox();
		bkdCheck.setAction(itemCheckAction);
		bkdCheck.setText(DataModel.getDefault().getCaption("B_QTY_BKD")); //$NON-NLS-1$
		assistancePanel.add(bkdCheck, new GridBagConstraints(11, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		cmtdCheck = new JCheckBox();
		cmtdCheck.setAction(itemCheckAction);
		cmtdCheck.setText(DataModel.getDefault().getCaption("B_QTY_CMTD")); //$NON-NLS-1$
		assistancePanel.add(cmtdCheck, new GridBagConstraints(12, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		acblCheck = new JCheckBox();
		acblCheck.setAction(itemCheckAction);
		acblCheck.setText(DataModel.getDefault().getCaption("B_QTY_ACBL")); //$NON-NLS-1$
		assistancePanel.add(acblCheck, new GridBagConstraints(13, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		fillerPanel = new JPanel();
		fillerPanel.setLayout(new BorderLayout());
		assistancePanel.add(fillerPanel, new GridBagConstraints(14, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
	}

	private class CancelAction extends AbstractAction {

		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null); //$NON-NLS-1$
		}

		/**
		 * Escape and the cancel hot key dock the panel.
		 */
		public void actionPerformed(ActionEvent e) {
			ProductInputPanel.this.setFloating(false);
		}

	}

	private class ContinueAction extends AbstractAction {

		ContinueAction() {
			super(DataModel.getDefault().getCaption("CONTINUE"), null); //$NON-NLS-1$
		}

		/**
		 * Works only while the continue box is shown in single-line mode, so the hot key or a
		 * stray click does nothing otherwise. It undoes the freeze set by a failed submit.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!ProductInputPanel.this.continueCheck.isVisible()
				|| !ProductInputPanel.this.singleLinePanel.isVisible())
				return;

			ProductInputPanel.this.prodCodeField.setEnabled(true);
			ProductInputPanel.this.prodCodeFindButton.setEnabled(true);
			ProductInputPanel.this.resetAction.setEnabled(true);
			ProductInputPanel.this.submitAction.setEnabled(true);

			ProductInputPanel.this.continueCheck.setVisible(false);
			ProductInputPanel.this.prodCodeField.requestFocusInWindow();
		}

	}

	/**
	 * Looks up a quantity in any DataSet by scanning its rows for the product id. Optional filter
	 * columns must equal their values, with null matching null, and an optional row filter must
	 * accept the row index. The first matching key row decides the result, which is null when that
	 * row's quantity is null or no row matches. Key and quantity columns default to PROD_ID and
	 * QTY.
	 */
	public static class DefaultQuantityLoader implements QuantityLoadable {

		private DataSet dataSet;

		private String keyColumn;

		private String qtyColumn;

		private String[] filterColumns;

		private Object[] filterValues;

		private QuantityRowFilterable rowFilter;

		public DefaultQuantityLoader(DataSet dataSet, String keyColumn,
				String qtyColumn, String[] filterColumns, Object[] filterValues,
				QuantityRowFilterable rowFilter) {
			this.dataSet = dataSet;

			if (keyColumn == null)
				this.keyColumn = "PROD_ID"; //$NON-NLS-1$
			else
				this.keyColumn = keyColumn;

			if (qtyColumn == null)
				this.qtyColumn = "QTY"; //$NON-NLS-1$
			else
				this.qtyColumn = qtyColumn;

			this.filterColumns = filterColumns;
			this.filterValues = filterValues;
			this.rowFilter = rowFilter;
		}

		public DefaultQuantityLoader(DataSet dataSet, String keyColumn,
			String qtyColumn, QuantityRowFilterable rowFilter) {
			this(dataSet, keyColumn, qtyColumn, null, null, rowFilter);
		}

		public DefaultQuantityLoader(DataSet dataSet, String keyColumn,
			String qtyColumn) {
			this(dataSet, keyColumn, qtyColumn, null, null, null);
		}

		public BigDecimal load(BigDecimal prodId) {
			BigDecimal rv = null;
			Variant v = new Variant();

			for (int i = 0; i < dataSet.getRowCount(); ++i) {
				// filterValues must be at least as long as filterColumns; both come unchanged from
				// the constructor.
				if (this.filterColumns != null) {
					boolean matched = true;
					Variant value = new Variant();

					for (int j = 0; j < this.filterColumns.length; ++j) {
						String filterColumn = this.filterColumns[j];
						Object filterValue = this.filterValues[j];

						dataSet.getVariant(filterColumn, i, value);

						if (filterValue == null && value.isNull())
							continue;

						// A Comparable filter value is compared with compareTo, so a BigDecimal 5
						// matches 5.00; other values need equals.
						if (filterValue == null || value.isNull())
							matched = false;
						else if (filterValue instanceof Comparable<?>)
							matched =
								((Comparable<Object>)filterValue)
									.compareTo(value
										.getAsObject()) == 0;
						else
							matched = filterValue.equals(value.getAsObject());

						if (!matched)
							break;
					}

					if (!matched)
						continue;
				}

				if (this.rowFilter == null || this.rowFilter.match(i)) {
					dataSet.getVariant(this.keyColumn, i, v);

					if (v.getBigDecimal().compareTo(prodId) == 0) {
						Variant qtyValue = new Variant();

						dataSet.getVariant(this.qtyColumn, i, qtyValue);

						if (qtyValue.isNull())
							rv = null;
						else
							rv = qtyValue.getBigDecimal();

						break;
					}
				}
			}

			return rv;
		}

	}

	private class ItemCheckAction extends AbstractAction {

		ItemCheckAction() {
			super("", null); //$NON-NLS-1$
		}

		/**
		 * Refreshes the table after an assistance box changes. Spread edits are saved first, then
		 * table and pivot are detached while columns change. A new stock query is tried only when
		 * none is cached or the cached one lacked the other groups, and the spread view is
		 * rebuilt. The constructor runs it with a null event.
		 */
		public void actionPerformed(ActionEvent e) {
			if (ProductInputPanel.this.spreadCheck.isSelected())
				ProductInputPanel.this.saveMatrix();

			ProductInputPanel.this.productTable.setDataSet(null);
			ProductInputPanel.this.expandedDataSet.setDataSet(null);

			String[] names =
				new String[] { "PU_QTY", "SL_QTY", "RT_QTY", "MKT_QTY", "STK_ON_HAND", "QTY_EXPD", "QTY_IN_TRAN", "QTY_BKD", "QTY_CMTD", "QTY_ACBL" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
			JCheckBox[] checks =
				new JCheckBox[] { ProductInputPanel.this.purchaseCheck,
					ProductInputPanel.this.salesCheck,
					ProductInputPanel.this.retailCheck,
					ProductInputPanel.this.salesAndRetailCheck,
					ProductInputPanel.this.stkOnHandCheck,
					ProductInputPanel.this.expdCheck,
					ProductInputPanel.this.inTranCheck,
					ProductInputPanel.this.bkdCheck,
					ProductInputPanel.this.cmtdCheck,
					ProductInputPanel.this.acblCheck };

			for (int i = 0; i < names.length; ++i)
				if (checks[i] != null)
					ProductInputPanel.this.productDataSet.getColumn(names[i])
						.setVisible(checks[i].isSelected() ? 1 : 0);

			// When cachedOtherQty is true and records exist, the cached figures are kept without
			// reapplying.
			if (ProductInputPanel.this.stockRecords == null
				|| !ProductInputPanel.this.cachedOtherQty)
				ProductInputPanel.this.applyStock();

			if (ProductInputPanel.this.spreadCheck.isSelected()) {
				ProductInputPanel.this.buildMatrix();
				ProductInputPanel.this.productTable.setDataSet(ProductInputPanel.this.expandedDataSet);
			} else
				ProductInputPanel.this.productTable.setDataSet(ProductInputPanel.this.productDataSet);

			ProductInputPanel.this.productTable.getDataSet().first();

			// Only six types have apply buttons; expected, in-transit, booked and committed
			// quantities can be shown but not copied into QTY.
			ProductInputPanel.this.purchaseButton
				.setVisible(ProductInputPanel.this.purchaseCheck
					.isSelected());
			ProductInputPanel.this.salesButton
				.setVisible(ProductInputPanel.this.salesCheck.isSelected());
			ProductInputPanel.this.retailButton
				.setVisible(ProductInputPanel.this.retailCheck.isSelected());
			ProductInputPanel.this.salesAndRetailButton
				.setVisible(ProductInputPanel.this.salesAndRetailCheck
					.isSelected());
			ProductInputPanel.this.stkOnHandButton
				.setVisible(ProductInputPanel.this.stkOnHandCheck
					.isSelected());
			ProductInputPanel.this.acblButton
				.setVisible(ProductInputPanel.this.acblCheck.isSelected());
		}

	}

	private class MainToolBarAncestorListener implements AncestorListener {

		/**
		 * Runs updateLayout on every re-parenting. When the toolbar is back in the panel, the
		 * top-level container is revalidated on a later event so the docked layout is recomputed.
		 */
		public void ancestorAdded(AncestorEvent event) {
			ProductInputPanel.this.updateLayout();

			if (ProductInputPanel.this.toolBar.getParent() == ProductInputPanel.this)
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						Container root =
							ProductInputPanel.this.getTopLevelAncestor();

						if (root != null)
							root.validate();
					}

				});
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {
			if (ProductInputPanel.this.toolBar.getParent() == ProductInputPanel.this)
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						Container root =
							ProductInputPanel.this.getTopLevelAncestor();

						if (root != null)
							root.validate();
					}

				});
		}

	}

	private class MatrixModeAccCheckItemListener implements ItemListener {

		/**
		 * Accumulate and overwrite exclude each other, and each matrix box is mirrored onto its
		 * single-line twin; the single-line listeners mirror back, and re-setting an equal value
		 * fires no further event.
		 */
		public void itemStateChanged(ItemEvent e) {
			if (ProductInputPanel.this.matrixAccCheck.isSelected())
				ProductInputPanel.this.matrixOverwriteCheck.setSelected(false);

			ProductInputPanel.this.accumulativeCheck
				.setSelected(ProductInputPanel.this.matrixAccCheck
					.isSelected());
		}

	}

	private class MatrixModeCheckActionListener implements ActionListener {

		/**
		 * Ticking the matrix box floats the toolbar. The panel switch, stock refresh and spread
		 * rebuild are deferred to a later event, after the float request has been handled.
		 */
		public void actionPerformed(ActionEvent e) {
			if (ProductInputPanel.this.matrixCheck.isSelected()) {
				ProductInputPanel.this.singleLineCheck.setSelected(false);
				ProductInputPanel.this.setFloating(true);

				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						ProductInputPanel.this.matrixPanel.setVisible(true);
						ProductInputPanel.this.singleLinePanel
							.setVisible(false);

						ProductInputPanel.this.applyStock();

						if (ProductInputPanel.this.spreadCheck.isSelected())
							ProductInputPanel.this.buildMatrix();
					}

				});
			}
		}

	}

	private class MatrixModeEditionComboItemListener implements ItemListener {

		/**
		 * Both views are refiltered so the grid shows only the chosen edition, or all rows for the
		 * empty code.
		 */
		public void itemStateChanged(ItemEvent e) {
			ProductInputPanel.this.productDataSet.refilter();
			ProductInputPanel.this.expandedDataSet.refilter();
		}

	}

	private class MatrixModeOvwCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			if (ProductInputPanel.this.matrixOverwriteCheck.isSelected())
				ProductInputPanel.this.matrixAccCheck.setSelected(false);

			ProductInputPanel.this.overwriteCheck
				.setSelected(ProductInputPanel.this.matrixOverwriteCheck
					.isSelected());
		}

	}

	private class MatrixModeProdClsCodeButtonActionListener implements
			ActionListener {

		/**
		 * The dialog parent is the nearest Window, internal frame or top container. A chosen class
		 * only fills the code field; loading happens when the field loses focus.
		 */
		public void actionPerformed(ActionEvent e) {
			Component parent = ProductInputPanel.this;

			while (!(parent == null || parent instanceof Window
				|| parent instanceof JInternalFrame || parent.getParent() == null))
				parent = parent.getParent();

			RecordSet recordSet;

			if ((recordSet =
				ProductClassSelectDialog.selectEr(parent,
					ProductInputPanel.this.externalRestriction,
					ProductInputPanel.this.externalRestrictionValue,
					ProductInputPanel.this.bound, false, false)) != null)
				ProductInputPanel.this.prodClsCodeField.setText(recordSet
					.getRecord(0).getField("PROD_CLS_CODE").getString()); //$NON-NLS-1$

			// The floating window is asked for focus first, so the field can take focus again
			// inside it.
			if (ProductInputPanel.this.isFloating())
				ProductInputPanel.this.toolBar.getTopLevelAncestor()
					.requestFocus();

			ProductInputPanel.this.prodClsCodeField.requestFocusInWindow();
		}

	}

	private class MatrixModeProdClsCodeFieldFocusListener extends FocusAdapter {

		/**
		 * Loads the typed class into the grid when the class code field loses focus. It returns
		 * early for an empty code or the class already loaded (compared without case). Lookup
		 * lists are loaded once, the class is fetched unless cached records match, and products
		 * are filled, optionally preloaded and filtered by stock. Reference quantities are
		 * applied, the spec pivot is set up, and the first quantity cell is selected.
		 */
		public void focusLost(FocusEvent e) {
			ProductInputPanel.this.prodClsCodeField
				.setText(ProductInputPanel.this.prodClsCodeField.getText().trim());

			if (ProductInputPanel.this.prodClsCodeField.getText().length() == 0
				|| !ProductInputPanel.this.prodClsDataSet.isEmpty()
				&& ProductInputPanel.this.prodClsDataSet.getString(
					"PROD_CLS_CODE").equalsIgnoreCase(ProductInputPanel.this.prodClsCodeField.getText())) //$NON-NLS-1$
				return;

			// Color, spec and edition lists are fetched only while empty, so later loads reuse
			// them.
			if (!ProductInputPanel.this.colorDataSet.isOpen()
				|| ProductInputPanel.this.colorDataSet.isEmpty())
				DataSetHelper.loadFromRecordSet(ProductInputPanel.this.colorDataSet,
					ColorHelper.getRecordSet());

			if (!ProductInputPanel.this.specDataSet.isOpen()
				|| ProductInputPanel.this.specDataSet.isEmpty())
				DataSetHelper.loadFromRecordSet(ProductInputPanel.this.specDataSet,
					SpecHelper.getRecordSet());

			if (!ProductInputPanel.this.editionDataSet.isOpen()
				|| ProductInputPanel.this.editionDataSet.isEmpty())
				DataSetHelper.loadFromRecordSet(ProductInputPanel.this.editionDataSet,
					SysCodeHelper.getRecordSet("EDITION")); //$NON-NLS-1$

			// Filled once from qtyIndexedNames, pairing each prefixed type with the caption of the
			// product column of that name.
			if (!ProductInputPanel.this.qtyTypeDataSet.isOpen()
				|| ProductInputPanel.this.qtyTypeDataSet.getRowCount() == 0) {
				if (!ProductInputPanel.this.qtyTypeDataSet.isOpen())
					ProductInputPanel.this.qtyTypeDataSet.open();

				for (String n : ProductInputPanel.qtyIndexedNames.keySet()) {
					ProductInputPanel.this.qtyTypeDataSet.insertRow(false);
					ProductInputPanel.this.qtyTypeDataSet.setString("QTY_TYPE", ProductInputPanel.qtyIndexedNames.get(n)); //$NON-NLS-1$
					ProductInputPanel.this.qtyTypeDataSet.setString("QTY_NAME", ProductInputPanel.this.productDataSet //$NON-NLS-1$
						.getColumn(n).getCaption());
					ProductInputPanel.this.qtyTypeDataSet.post();
				}
			}

			// Records cached by the single-line fallback are reused when their class code matches,
			// saving a second remote lookup.
			if (ProductInputPanel.this.productClsRecords == null
				|| !ProductInputPanel.this.productClsRecords[0].getRecord(0)
					.getField("PROD_CLS_CODE").getString() //$NON-NLS-1$
					.equalsIgnoreCase(
						ProductInputPanel.this.prodClsCodeField.getText())) {
				VariantHolder recordList = new VariantHolder();
				TransientRecordSet[] recordSetArray = new TransientRecordSet[2];

				for (int i = 0; i < recordSetArray.length; ++i)
					recordSetArray[i] = new TransientRecordSet();

				recordList.value = recordSetArray;

				VariantHolder errorMessage = new VariantHolder();

				try {
					if (!ProductClassHelper.getEr(
						ProductInputPanel.this.externalRestriction,
						ProductInputPanel.this.externalRestrictionValue,
						ProductInputPanel.this.prodClsCodeField.getText(),
						true, null, recordList, errorMessage))
						throw new Exception((String)errorMessage.value);

					ProductInputPanel.this.productClsRecords =
						new RecordSet[] {
							((RecordSet[])recordList.value)[0],
							((RecordSet[])recordList.value)[1] };
				} catch (Exception ex) {
					// On failure a dialog is shown and focus returns to the field later; the cache
					// and the loaded rows are left as they were.
					JOptionPane.showMessageDialog(ProductInputPanel.this
						.getTopLevelAncestor(), ex.getMessage(),
						ProductInputPanel.this.toolBar.getName(),
						JOptionPane.ERROR_MESSAGE);

					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							ProductInputPanel.this.prodClsCodeField.requestFocusInWindow();
						}

					});

					return;
				}
			}

			DataSetHelper.loadFromRecordSet(ProductInputPanel.this.prodClsDataSet,
				ProductInputPanel.this.productClsRecords[0]);
			DataSetHelper.loadFromRecordSet(ProductInputPanel.this.productDataSet,
				ProductInputPanel.this.productClsRecords[1]);

			Vector<CodeValue> map = new Vector<CodeValue>();

			map.add(new CodeValue("", "")); //$NON-NLS-1$ //$NON-NLS-2$

			HashMap<String, String> dl = new HashMap<String, String>();
			boolean overwrite = false;

			// Preloading happens only with overwrite on and a quantity loader set; otherwise QTY
			// starts empty.
			if (ProductInputPanel.this.isOverwrite()
				&& ProductInputPanel.this.quantityLoader != null)
				overwrite = true;

			// With a stock limit the stock is loaded before filtering, so products missing from it
			// can be dropped below.
			if (ProductInputPanel.this.stockLimit != null)
				ProductInputPanel.this.loadStock();

			// Deletes are allowed only for this loop and disabled again right after it.
			ProductInputPanel.this.productDataSet.setEnableDelete(true);
			ProductInputPanel.this.productDataSet.first();

			while (ProductInputPanel.this.productDataSet.inBounds()) {
				BigDecimal prodId =
					ProductInputPanel.this.productDataSet.getBigDecimal("PROD_ID"); //$NON-NLS-1$
				BigDecimal qty = null;

				ProductInputPanel.this.productDataSet.setBigDecimal("COPIES", //$NON-NLS-1$
					BigDecimal.ONE);
				ProductInputPanel.this.productDataSet.setBigDecimal("OLD_COPIES", //$NON-NLS-1$
					BigDecimal.ONE);
				ProductInputPanel.this.productDataSet.setBigDecimal("MARK", //$NON-NLS-1$
					BigDecimal.ONE);

				if (overwrite) {
					qty =
						ProductInputPanel.this.quantityLoader
							.load(prodId);

					if (qty != null) {
						ProductInputPanel.this.productDataSet.setBigDecimal(
							"QTY", qty); //$NON-NLS-1$
						ProductInputPanel.this.productDataSet.setBigDecimal(
							"OLD_QTY", qty); //$NON-NLS-1$
					}
				}

				// A product with no preloaded quantity and no stock record under an active limit
				// is removed. Only the else branch calls next, because after a delete the cursor
				// already sits on the following row.
				if (qty == null
					&& ProductInputPanel.this.stockLimit != null
					&& ProductInputPanel.this.stockRecords != null
					&& ProductInputPanel.this.stockRecords.locate(0, "PROD_ID", //$NON-NLS-1$
						prodId, 0) < 0)
					ProductInputPanel.this.productDataSet.deleteRow();
				else {
					String edition =
						ProductInputPanel.this.productDataSet.getString("EDITION"); //$NON-NLS-1$
					String editionDesc =
						ProductInputPanel.this.productDataSet
							.getString("EDITION_DESC"); //$NON-NLS-1$

					// An empty edition description falls back to the edition code in the combo.
					if (editionDesc.length() == 0)
						editionDesc = edition;

					// dl keeps each edition once in the combo, in order of first appearance.
					if (dl.get(edition) == null) {
						map.add(new CodeValue(edition, editionDesc));
						dl.put(edition, editionDesc);
					}

					ProductInputPanel.this.productDataSet.next();
				}
			}

			ProductInputPanel.this.productDataSet.setEnableDelete(false);
			// Accepts the loaded and preloaded values as the baseline, so later change tracking
			// counts only user edits.
			ProductInputPanel.this.productDataSet.mergeChanges(true);

			ProductInputPanel.this.editionCombo.setModel(new DefaultComboBoxModel(
				map));

			ProductInputPanel.this.applyStock();

			// Multi-spec classes get one pivot column per distinct spec, ordered by SPEC_NUM.
			if (BoolStr.getBoolean(ProductInputPanel.this.prodClsDataSet.getString("MULTI_SPEC"))) { //$NON-NLS-1$
				ArrayList<Object[]> specList = new ArrayList<Object[]>();

				ProductInputPanel.this.productDataSet.first();

				while (ProductInputPanel.this.productDataSet.inBounds()) {
					int idx = specList.size();

					// Insertion sort without duplicates: list ["A","C"] and row "B" stops at "C"
					// and inserts at 1; a row "C" finds an equal entry, sets -1 and is skipped.
					for (int i = 0; i < specList.size(); ++i) {
						int comp =
							((String)specList.get(i)[0])
								.compareTo(ProductInputPanel.this.productDataSet.getString("SPEC_NUM")); //$NON-NLS-1$

						if (comp < 0)
							continue;
						else if (comp == 0)
							idx = -1;
						else
							idx = i;

						break;
					}

					if (idx >= 0) {
						Variant v = new Variant();

						ProductInputPanel.this.productDataSet.getVariant(
							"SPEC_ID", v); //$NON-NLS-1$
						specList.add(idx, new Object[] {
							ProductInputPanel.this.productDataSet
								.getString("SPEC_NUM"), v, //$NON-NLS-1$
							ProductInputPanel.this.productDataSet
								.getString("SPEC_NAME") }); //$NON-NLS-1$
					}

					ProductInputPanel.this.productDataSet.next();
				}

				ArrayList<Variant> keys = new ArrayList<Variant>();
				HashMap<Variant, String> captions = new HashMap<Variant, String>();
				int maxNameLen = 0;

				for (int i = 0; i < specList.size(); ++i) {
					Variant v = (Variant)specList.get(i)[1];

					keys.add(v);
					captions
						.put(v, (String)specList.get(i)[2]);
					// Widths are counted in bytes of the platform's default encoding, so
					// multi-byte spec names count wider.
					maxNameLen =
						Math.max(maxNameLen, ((String)specList
							.get(i)[2]).getBytes().length);
				}

				ProductInputPanel.this.productDataSet.getColumn("QTY").setWidth(Math.max( //$NON-NLS-1$
					maxNameLen,
					ProductInputPanel.this.productDataSet.getColumn(
						"QTY").getWidth())); //$NON-NLS-1$

				ProductInputPanel.this.expandedDataSet.setDataSet(null);
				ProductInputPanel.this.expandedDataSet.setExpandedKeyValues(keys);
				ProductInputPanel.this.expandedDataSet
					.setExpandedKeyCaptions(captions);

				// Spreading becomes available only here, and starts ticked or not as SPREADED
				// configured.
				ProductInputPanel.this.spreadCheck.setEnabled(true);
				ProductInputPanel.this.spreadCheck
					.setSelected(ProductInputPanel.this.spreadByDefault);
			}

			ProductInputPanel.this.productTable.getDataSet().first();

			if (ProductInputPanel.this.productTable.getDataSet().rowCount() > 0) {
				int colIdx = -1;

				ProductInputPanel.this.productTable.getDataSet().goToRow(0);

				// Finds the first quantity column, either the plain QTY or an expanded QTY$ column
				// other than QTY$SUM, and moves the selection there so typing starts on a
				// quantity.
				for (int i = 0; i < ProductInputPanel.this.productTable
					.getColumnCount(); ++i) {
					String colName =
						((DBTableModel)ProductInputPanel.this.productTable
							.getModel()).getColumn(i).getColumnName();

					if (colName.equals("QTY") //$NON-NLS-1$
						|| colName.startsWith("QTY$") && !colName.equals("QTY$SUM")) { //$NON-NLS-1$ //$NON-NLS-2$
						colIdx = i;

						break;
					}
				}

				if (colIdx >= 0)
					ProductInputPanel.this.productTable
						.changeSelection(ProductInputPanel.this.productTable
							.getSelectedRow(), colIdx, false, false);
			}
		}

	}

	private class MatrixModeProdClsCodeFieldKeyListener extends KeyAdapter {

		public void keyPressed(KeyEvent e) {
			// Enter moves focus to the table, which fires focus-lost on the field and so loads the
			// class.
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
				ProductInputPanel.this.productTable.requestFocusInWindow();
		}

	}

	private class OpenAction extends AbstractAction {

		OpenAction() {
			super(DataModel.getDefault().getCaption("OPEN"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			// The open hot key floats the panel, which switches it to matrix mode.
			ProductInputPanel.this.setFloating(true);
		}

	}

	private class ProductDataSetEditListener extends EditAdapter {
		
		/**
		 * Rejects any row insert outside buildMatrix; productDataSet also disables insert
		 * outright, so this mainly guards matrixDataSet.
		 */
		public void inserting(DataSet dataSet) throws Exception {
			if (!ProductInputPanel.this.spreadLoading)
				throw new Exception(ProductInputPanel.resources
					.getString("MSG_INVALID_SPEC_IN_PRODUCT")); //$NON-NLS-1$
		}
		
	}

	private class ProductDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Rounds half up to the loaded class's QTY_DIGIT. Example: with 2 digits 1.235 becomes
		 * 1.24; with 0 digits 2.5 becomes 3. Null values pass through.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull())
				value.setBigDecimal(value.getBigDecimal().setScale(
					ProductInputPanel.this.prodClsDataSet.getBigDecimal(
						"QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP)); //$NON-NLS-1$
		}

	}

	private class ProductDataSetRowFilterListener implements RowFilterListener {
		
		/**
		 * An empty edition code keeps every row; otherwise only rows of that edition stay.
		 */
		public void filterRow(ReadRow row, RowFilterResponse rowFilterResponse) {
			String edition =
				((CodeValue)ProductInputPanel.this.editionCombo
					.getSelectedItem()).code.toString();

			if (edition.length() == 0 || edition.equals(row.getString("EDITION"))) //$NON-NLS-1$
				rowFilterResponse.add();
			else
				rowFilterResponse.ignore();
		}
		
	}

	private class QtyApplyAction extends AbstractAction {

		public QtyApplyAction() {
			super("", null); //$NON-NLS-1$
		}

		/**
		 * Copies the clicked button's reference quantity into QTY for every product: positive
		 * values are copied, and zero or negative ones clear QTY. Example: SL_QTY 4 gives QTY 4,
		 * -2 gives null. Spread edits are saved first and the spread view is rebuilt afterwards.
		 */
		public void actionPerformed(ActionEvent e) {
			String qtyName = null;

			if (e.getSource() == ProductInputPanel.this.purchaseButton)
				qtyName = "PU_QTY"; //$NON-NLS-1$
			else if (e.getSource() == ProductInputPanel.this.salesButton)
				qtyName = "SL_QTY"; //$NON-NLS-1$
			else if (e.getSource() == ProductInputPanel.this.retailButton)
				qtyName = "RT_QTY"; //$NON-NLS-1$
			else if (e.getSource() == ProductInputPanel.this.salesAndRetailButton)
				qtyName = "MKT_QTY"; //$NON-NLS-1$
			else if (e.getSource() == ProductInputPanel.this.stkOnHandButton)
				qtyName = "STK_ON_HAND"; //$NON-NLS-1$
			else if (e.getSource() == ProductInputPanel.this.acblButton)
				qtyName = "QTY_ACBL"; //$NON-NLS-1$

			if (qtyName == null)
				return;

			if (ProductInputPanel.this.spreadCheck.isSelected())
				ProductInputPanel.this.saveMatrix();

			ProductInputPanel.this.productDataSet.first();

			while (ProductInputPanel.this.productDataSet.inBounds()) {
				BigDecimal qty = ProductInputPanel.this.productDataSet.getBigDecimal(qtyName);

				if (qty.compareTo(BigDecimal.ZERO) > 0)
					ProductInputPanel.this.productDataSet.setBigDecimal("QTY", qty); //$NON-NLS-1$
				else
					ProductInputPanel.this.productDataSet.setAssignedNull("QTY"); //$NON-NLS-1$

				ProductInputPanel.this.productDataSet.next();
			}

			if (ProductInputPanel.this.spreadCheck.isSelected())
				ProductInputPanel.this.buildMatrix();
		}

	}

	private class QtyLockedCheckItemListener implements ItemListener {
		
		/**
		 * Locking disables both the quantity spinner and the single-line UOM combo.
		 */
		public void itemStateChanged(ItemEvent e) {
			ProductInputPanel.this.quantitySpinner
				.setEnabled(!ProductInputPanel.this.lockedCheck.isSelected());

			ProductInputPanel.this.singleUomCombo
				.setEnabled(!ProductInputPanel.this.lockedCheck.isSelected());
		}
		
	}

	private class QtySpinnerChangeListener implements ChangeListener {
		
		public void stateChanged(ChangeEvent e) {
			// While UID input is open, any value other than 1 or -1 is reset to 1.
			if (ProductInputPanel.this.uidOpen) {
				BigDecimal d =
					new BigDecimal(ProductInputPanel.this.quantitySpinner
						.getValue().toString());

				if (d.compareTo(BigDecimal.ONE.negate()) != 0
					&& d.compareTo(BigDecimal.ONE) != 0)
					ProductInputPanel.this.quantitySpinner.setValue(1);
			}
		}
		
	}

	private class QtySpinnerKeyListener extends KeyAdapter {
		
		public void keyPressed(KeyEvent e) {
			// Enter in the quantity submits, so a manual quantity needs no extra key.
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
				ProductInputPanel.this.submitButton.doClick();
		}
		
	}

	private class ResetAction extends AbstractAction {
		
		ResetAction() {
			super(DataModel.getDefault().getCaption("RESET"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			// Acts only while the reset button is shown, which means UID buffering is on and
			// uidBuffers exists. Every remembered UID is forgotten.
			if (!ProductInputPanel.this.resetButton.isVisible())
				return;

			ProductInputPanel.this.prodCodeField.setText(""); //$NON-NLS-1$

			for (int i = 0; i < ProductInputPanel.this.uidBuffers.length; ++i)
				ProductInputPanel.this.uidBuffers[i] = null;
		}
		
	}

	private class SingleLineModeAccCheckItemListener implements ItemListener {
		
		public void itemStateChanged(ItemEvent e) {
			// Single-line twin of the matrix accumulate listener: it clears overwrite and mirrors
			// onto the matrix box.
			if (ProductInputPanel.this.accumulativeCheck.isSelected())
				ProductInputPanel.this.overwriteCheck.setSelected(false);

			ProductInputPanel.this.matrixAccCheck
				.setSelected(ProductInputPanel.this.accumulativeCheck.isSelected());
		}
		
	}

	private class SingleLineModeCheckActionListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			// Only swaps the visible panels; it does not dock a floating toolbar.
			if (ProductInputPanel.this.singleLineCheck.isSelected()) {
				ProductInputPanel.this.matrixCheck.setSelected(false);

				ProductInputPanel.this.singleLinePanel.setVisible(true);
				ProductInputPanel.this.matrixPanel.setVisible(false);
			}
		}
		
	}

	private class SingleLineModeOvwCheckItemListener implements ItemListener {
		
		public void itemStateChanged(ItemEvent e) {
			if (ProductInputPanel.this.overwriteCheck.isSelected())
				ProductInputPanel.this.accumulativeCheck.setSelected(false);

			ProductInputPanel.this.matrixOverwriteCheck
				.setSelected(ProductInputPanel.this.overwriteCheck.isSelected());
		}
		
	}

	private class SingleLineModeProdCodeButtonActionListener implements
			ActionListener {

		/**
		 * Same dialog flow as the class finder, but it picks a product and fills its PROD_CODE.
		 */
		public void actionPerformed(ActionEvent e) {
			Component parent = ProductInputPanel.this;

			while (!(parent == null || parent instanceof Window
				|| parent instanceof JInternalFrame || parent.getParent() == null))
				parent = parent.getParent();

			RecordSet recordSet;

			if ((recordSet =
				ProductSelectDialog.selectEr(parent,
					ProductInputPanel.this.externalRestriction,
					ProductInputPanel.this.externalRestrictionValue,
					ProductInputPanel.this.bound, false, false)) != null)
				ProductInputPanel.this.prodCodeField.setText(recordSet
					.getRecord(0).getField("PROD_CODE").getString()); //$NON-NLS-1$

			if (ProductInputPanel.this.isFloating())
				ProductInputPanel.this.toolBar.getTopLevelAncestor()
					.requestFocus();

			ProductInputPanel.this.prodCodeField.requestFocusInWindow();
		}

	}

	private class SingleLineModeProdCodeFieldKeyListener extends KeyAdapter {
		
		public void keyPressed(KeyEvent e) {
			// Enter with the quantity unlocked moves focus to the quantity text and selects its
			// content on a later event, after focus has arrived. With the quantity locked, Enter
			// submits straight away.
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
				if (!ProductInputPanel.this.lockedCheck.isSelected()) {
					if (ProductInputPanel.this.quantitySpinner.getEditor() instanceof JSpinner.NumberEditor) {
						((JSpinner.NumberEditor)ProductInputPanel.this.quantitySpinner
							.getEditor()).getTextField().requestFocusInWindow();

						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								((JSpinner.NumberEditor)ProductInputPanel.this.quantitySpinner
									.getEditor()).getTextField().selectAll();
							}

						});
					}

					if (ProductInputPanel.this.beepEnabled)
						Toolkit.getDefaultToolkit().beep();
				} else
					ProductInputPanel.this.submitButton.doClick();
		}
		
	}

	private class SpreadedCheckItemListener implements ItemListener {
		
		public void itemStateChanged(ItemEvent e) {
			// Nothing happens until the table has a dataset. The current edit is posted before
			// switching views.
			if (ProductInputPanel.this.productTable.getDataSet() == null)
				return;

			ProductInputPanel.this.productTable.getDataSet().post();

			if (ProductInputPanel.this.spreadCheck.isSelected()) {
				ProductInputPanel.this.buildMatrix();
				ProductInputPanel.this.productTable.setDataSet(ProductInputPanel.this.expandedDataSet);
			} else {
				// Turning spread off saves the matrix edits back before the pivot is detached.
				ProductInputPanel.this.saveMatrix();
				ProductInputPanel.this.expandedDataSet.setDataSet(null);
				ProductInputPanel.this.productTable.setDataSet(ProductInputPanel.this.productDataSet);
			}

			ProductInputPanel.this.productTable.getDataSet().first();
		}
		
	}

	@SuppressWarnings("deprecation")
	private class SubmitAction extends AbstractAction {
		
		SubmitAction() {
			super(DataModel.getDefault().getCaption("SUBMIT"), null); //$NON-NLS-1$
		}

		/**
		 * Submits the current input in the visible mode; each path ends by passing a record set to
		 * the listener and moving focus on. Errors are reported to exceptionListener or in a
		 * dialog.
		 */
		public void actionPerformed(ActionEvent e) {
			if (ProductInputPanel.this.singleLinePanel.isVisible()) {
				ProductInputPanel.this.prodCodeField.setText(ProductInputPanel.this.prodCodeField.getText().trim());

				String inputCode = ProductInputPanel.this.prodCodeField.getText();

				// Cleared before resolving, so a failed submit reports no code type.
				ProductInputPanel.this.inputCodeType = ""; //$NON-NLS-1$

				try {
					// An empty code calls the listener with null only when empty input is allowed;
					// otherwise focus just returns to the field.
					if (inputCode.length() == 0) {
						if (ProductInputPanel.this.emptyAcceptable) {
							if (ProductInputPanel.this.listener != null)
								ProductInputPanel.this.listener.input(null);

							return;
						}

						ProductInputPanel.this.prodCodeField.requestFocusInWindow();

						return;
					}

					// Commits text typed but not yet committed in the quantity editor; an
					// unparsable value throws into the catch below.
					if (ProductInputPanel.this.quantitySpinner.isEnabled())
						ProductInputPanel.this.quantitySpinner.commitEdit();

					BigDecimal qty =
						new BigDecimal(ProductInputPanel.this.quantitySpinner
							.getValue().toString());
					
					// UID path: the code must name a product through a UID or a code the UID check
					// accepts. No UOM rate is applied here.
					if (ProductInputPanel.this.uidOpen) {
						VariantHolder recordList = new VariantHolder();

						recordList.value = new TransientRecordSet();

						VariantHolder isUID = new VariantHolder();
						VariantHolder errorMessage = new VariantHolder();
						RecordSet prodRecords = null;

						// With mode "N" and a parser, only the part before the first tab is
						// parsed; element 0 of the result is read as the is-UID flag, and the
						// product is found by number.
						if (ProductInputPanel.this.uidValidationMode
							.equals("N") && ProductInputPanel.this.extCodeParser != null) { //$NON-NLS-1$
							int idx = inputCode.indexOf('\t');

							isUID.value =
								BoolStr.getBoolean(ProductInputPanel.this.extCodeParser
									.parse(
										idx >= 0 ? inputCode.substring(
											0, idx)
											: inputCode)[0]);

							if (ProductHelper.getByNumberEr(
								ProductInputPanel.this.externalRestriction,
								ProductInputPanel.this.externalRestrictionValue,
								inputCode, false, null, recordList,
								errorMessage))
								prodRecords = (RecordSet)recordList.value;
						} else {
							ProductUIDFile uidFile =
								new RMIProxy(Consumer
									.getDefaultConsumer()
									.getSession()).newStub(ProductUIDFile.class);

							if (uidFile
								.validateEr(
									ProductInputPanel.this.externalRestriction,
									ProductInputPanel.this.externalRestrictionValue,
									inputCode, recordList, isUID,
									errorMessage))
								prodRecords = (RecordSet)recordList.value;
						}

						// Either check leaves prodRecords null on failure, and its error message
						// is thrown.
						if (prodRecords == null)
							throw new Exception((String)errorMessage.value);

						String uid = inputCode;

						// A plain code for a UID-adopted product is refused when uidOnly;
						// otherwise its product code stands in as the UID.
						if (!(Boolean)isUID.value
							&& BoolStr.getBoolean(prodRecords
								.getRecord(0).getField("UID_ADOPTED") //$NON-NLS-1$
								.getString())) {
							if (ProductInputPanel.this.uidOnly)
								throw new Exception(
									ProductInputPanel.resources
										.getString("MSG_PRODUCT_UID_IS_REQUIRED")); //$NON-NLS-1$

							uid =
								prodRecords.getRecord(0).getField("PROD_CODE") //$NON-NLS-1$
									.getString();
						}

						if ((Boolean)isUID.value)
							ProductInputPanel.this.inputCodeType = "PROD_UID"; //$NON-NLS-1$
						else if (prodRecords.recordCount() > 0) {
							Record record = prodRecords.getRecord(0);

							if (record.getField("PROD_CODE") //$NON-NLS-1$
								.getString().equalsIgnoreCase(inputCode))
								ProductInputPanel.this.inputCodeType = "PROD_CODE"; //$NON-NLS-1$
							else if (record
								.getField("INNER_BC") //$NON-NLS-1$
								.getString().equalsIgnoreCase(inputCode))
								ProductInputPanel.this.inputCodeType = "INNER_BC"; //$NON-NLS-1$
							else if (record.getField("INTL_BC") //$NON-NLS-1$
								.getString().equalsIgnoreCase(inputCode))
								ProductInputPanel.this.inputCodeType = "INTL_BC"; //$NON-NLS-1$
						}

						// A UID the validator already holds is a duplicate: with response "I" the
						// field is quietly cleared, otherwise an error names the UID.
						if ((Boolean)isUID.value
							&& ProductInputPanel.this.uidValidator != null
							&& ProductInputPanel.this.uidValidator
								.locate(uid)) {
							if (ProductInputPanel.this.uidDuplicatedResponse
								.equals("I")) { //$NON-NLS-1$
								ProductInputPanel.this.prodCodeField.setText(""); //$NON-NLS-1$

								return;
							}

							throw new Exception(
								MessageFormat
									.format(
										ProductInputPanel.resources
											.getString("MSG_PRODUCT_UID_DUPLICATED"), //$NON-NLS-1$
										uid));
						}

						// The first submit decides the shared format: the product lookup fields
						// plus a decimal QTY.
						if (ProductInputPanel.this.rowFormat == null) {
							ProductInputPanel.this.rowFormat =
								(RecordFormat)prodRecords
									.getFormat().clone();

							RecordFieldFormat field =
								new RecordFieldFormat(
									"COL_MDL.DEC_QTY"); //$NON-NLS-1$

							field.setName("QTY"); //$NON-NLS-1$
							ProductInputPanel.this.rowFormat
								.appendField(field);
						}

						RecordSet results =
							new RecordSet(ProductInputPanel.this.rowFormat);

						RecordSetHelper.loadFromRecordSet(results,
							prodRecords);

						for (int i = 0; i < results.recordCount(); ++i)
							results.getRecord(i).getField("QTY").setNumber( //$NON-NLS-1$
								qty);

						if (ProductInputPanel.this.listener != null) {
							ProductInputPanel.this.listener.input(results);
							ProductInputPanel.this.prodCodeField.setText(""); //$NON-NLS-1$
						}

						// Registration follows the listener call, so a UID is registered only when
						// passing the records did not throw.
						if ((Boolean)isUID.value
							&& ProductInputPanel.this.uidRegister != null)
							ProductInputPanel.this.uidRegister.register(uid,
								results.getRecord(0));

						if (ProductInputPanel.this.nextComponent != null)
							ProductInputPanel.this.nextComponent
								.requestFocusInWindow();
						else
							ProductInputPanel.this.prodCodeField.requestFocusInWindow();
					} else {
						VariantHolder recordList = new VariantHolder();
						recordList.value = new TransientRecordSet();
						VariantHolder errorMessage = new VariantHolder();
						boolean isBoxCode = false;
						RecordSet prodRecords = null;
						RecordSet boxRecords = null;

						// With box codes enabled, a full pattern match skips the product lookup
						// entirely.
						if (ProductInputPanel.this.enableBoxCode)
							isBoxCode = ProductInputPanel.this.boxCodePattern.matcher(inputCode).matches();

						if (!isBoxCode) {
							// The lookup gets searchPrefix appended and this panel as parent. On a
							// miss, the same code is tried as a product class.
							if (!ProductHelper
								.getByNumberEr(
									ProductInputPanel.this.externalRestriction,
									ProductInputPanel.this.externalRestrictionValue,
									inputCode
										+ ProductInputPanel.this.searchPrefix,
									true, ProductInputPanel.this, recordList,
									errorMessage)) {
								// A class match switches to matrix mode through doClick (which
								// floats the panel). Later events focus the class field and set
								// its text, then focus the table, so focus-lost loads the class
								// from the cached records before the cache is cleared.
								recordList.value = new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet() };

								VariantHolder results = new VariantHolder();

								if (ProductClassHelper
									.getEr(
										ProductInputPanel.this.externalRestriction,
										ProductInputPanel.this.externalRestrictionValue,
										inputCode, false, null,
										recordList, results)) {
									ProductInputPanel.this.productClsRecords =
										new RecordSet[] {
											((RecordSet[])recordList.value)[0],
											((RecordSet[])recordList.value)[1] };
									ProductInputPanel.this.productClsSearched =
										true;

									ProductInputPanel.this.matrixCheck.doClick();

									SwingUtilities
										.invokeLater(new Runnable() {

											public void run() {
												ProductInputPanel.this.prodClsCodeField
													.requestFocusInWindow();
												ProductInputPanel.this.prodClsCodeField
													.setText(ProductInputPanel.this.prodCodeField
														.getText());

												SwingUtilities
													.invokeLater(new Runnable() {

														public void run() {
															ProductInputPanel.this.productTable
																.requestFocusInWindow();
															ProductInputPanel.this.productClsRecords =
																null;
														}

													});
											}

										});

									return;
								} else
									throw new Exception(
										(String)errorMessage.value);
							}

							prodRecords =
								(RecordSet)recordList.value;

							boolean isUID = false;
							int codeLen = inputCode.length();
							String prodCode =
								prodRecords.getRecord(0).getField("PROD_CODE") //$NON-NLS-1$
									.getString();
							String intlBC =
								prodRecords.getRecord(0).getField("INTL_BC") //$NON-NLS-1$
									.getString();
							String innerBC =
								prodRecords.getRecord(0).getField("INNER_BC") //$NON-NLS-1$
									.getString();

							// The code type comes from which field the input equals, ignoring
							// case, with product code first.
							if (inputCode.equalsIgnoreCase(prodCode))
								ProductInputPanel.this.inputCodeType = "PROD_CODE"; //$NON-NLS-1$
							else if (inputCode.equalsIgnoreCase(intlBC))
								ProductInputPanel.this.inputCodeType = "INTL_BC"; //$NON-NLS-1$
							else if (inputCode.equalsIgnoreCase(innerBC))
								ProductInputPanel.this.inputCodeType = "INNER_BC"; //$NON-NLS-1$

							// An unmatched code longer than a known code is taken as a UID
							if (ProductInputPanel.this.inputCodeType
								.length() == 0
								&& (codeLen > prodCode.length()
									|| codeLen > intlBC.length() || codeLen > innerBC
									.length())) {
								isUID = true;
								ProductInputPanel.this.inputCodeType = "PROD_UID"; //$NON-NLS-1$
							}

							// Both buffers are searched, starting at the current one. A duplicate
							// either clears the field (response "I") or throws.
							if (ProductInputPanel.this.uidBufferEnabled
								&& isUID) {
								boolean duplicated = false;
								int oldUIDBufferIndex =
									ProductInputPanel.this.uidBufferIndex;

								for (int i = 0; i < ProductInputPanel.this.uidBuffers.length; ++i) {
									int idx =
										(ProductInputPanel.this.uidBufferIndex + i)
											% ProductInputPanel.this.uidBuffers.length;

									if (ProductInputPanel.this.uidBuffers[idx] != null)
										if (ProductInputPanel.this.uidBuffers[idx]
											.containsKey(inputCode)) {
											duplicated = true;

											break;
										}
								}

								if (duplicated)
									if (ProductInputPanel.this.uidDuplicatedResponse
										.equals("I")) { //$NON-NLS-1$
										ProductInputPanel.this.prodCodeField.setText(""); //$NON-NLS-1$

										return;
									} else
										throw new Exception(
											MessageFormat
												.format(
													ProductInputPanel.resources
														.getString("MSG_PRODUCT_UID_DUPLICATED"), //$NON-NLS-1$
													inputCode));

								// Rotate to the next buffer when the current one is full
								if (ProductInputPanel.this.uidBuffers[ProductInputPanel.this.uidBufferIndex] == null)
									ProductInputPanel.this.uidBuffers[ProductInputPanel.this.uidBufferIndex] = new HashMap<String, Object>();
								else if (ProductInputPanel.this.uidBuffers[ProductInputPanel.this.uidBufferIndex]
									.size() >= ProductInputPanel.this.uidBufferSize)
									ProductInputPanel.this.uidBuffers[ProductInputPanel.this.uidBufferIndex = (ProductInputPanel.this.uidBufferIndex + 1)
										% ProductInputPanel.this.uidBuffers.length] = new HashMap<String, Object>();
							}

							// The UOM rate applies only to non-UID codes. Example: quantity 2 with
							// rate 12 sends QTY 24.
							BigDecimal rate = BigDecimal.ONE;
							
							if (!isUID && ProductInputPanel.this.uomConvertEnabled) {
								BigDecimal prodClsId = prodRecords.getRecord(0).getField("PROD_CLS_ID").getNumber(); //$NON-NLS-1$
								
								rate = ProductInputPanel.this.getUomRate(prodClsId, ProductInputPanel.this.singleUomCombo);
							}
							
							if (ProductInputPanel.this.rowFormat == null) {
								ProductInputPanel.this.rowFormat =
									(RecordFormat)prodRecords
										.getFormat().clone();

								RecordFieldFormat field =
									new RecordFieldFormat(
										"COL_MDL.DEC_QTY"); //$NON-NLS-1$

								field.setName("QTY"); //$NON-NLS-1$
								ProductInputPanel.this.rowFormat
									.appendField(field);
							}

							RecordSet results =
								new RecordSet(ProductInputPanel.this.rowFormat);

							RecordSetHelper.loadFromRecordSet(results,
								prodRecords);

							for (int i = 0; i < results.recordCount(); ++i)
								results.getRecord(i).getField("QTY").setNumber(qty.multiply(rate)); //$NON-NLS-1$

							if (ProductInputPanel.this.listener != null) {
								ProductInputPanel.this.listener.input(results);
								ProductInputPanel.this.prodCodeField.setText(""); //$NON-NLS-1$
							}

							if (ProductInputPanel.this.nextComponent != null)
								ProductInputPanel.this.nextComponent
									.requestFocusInWindow();
							else
								ProductInputPanel.this.prodCodeField.requestFocusInWindow();

							// The UID is remembered only after the listener has taken the records,
							// so a failed hand-off can be scanned again.
							if (ProductInputPanel.this.uidBufferEnabled
								&& isUID
								&& ProductInputPanel.this.uidBufferIndex >= 0
								&& ProductInputPanel.this.uidBuffers[ProductInputPanel.this.uidBufferIndex] != null)
								ProductInputPanel.this.uidBuffers[ProductInputPanel.this.uidBufferIndex]
									.put(inputCode, null);
						} else {
							// Box path: the remote call fills the product lines of the box into
							// element 1 of the record set array.
							Box box =
								new RMIProxy(Consumer.getDefaultConsumer()
									.getSession()).newStub(Box.class);

							TransientRecordSet[] boxRecordSets = new TransientRecordSet[3];

							boxRecordSets[0] = new TransientRecordSet();
							boxRecordSets[1] = new TransientRecordSet();
							recordList.value = boxRecordSets;

							// On failure the field is cleared and refocused before the error is
							// thrown.
							if (!box.get(inputCode, recordList, errorMessage)) {
								ProductInputPanel.this.prodCodeField.setText(""); //$NON-NLS-1$
								ProductInputPanel.this.prodCodeField.requestFocusInWindow();

								throw new Exception((String)errorMessage.value);
							}

							ProductInputPanel.this.inputCodeType = "BOX_CODE"; //$NON-NLS-1$

							boxRecords = ((RecordSet[])recordList.value)[1];

							if (boxRecords != null
								&& boxRecords.recordCount() > 0) {
								String prodCodes = ""; //$NON-NLS-1$
								RecordSet results = null;

								for (int i = 0; i < boxRecords.recordCount(); ++i) {
									String prodCode =
										boxRecords.getRecord(i).getField("PROD_CODE") //$NON-NLS-1$
											.getString();

									recordList.value = new TransientRecordSet();

									if (ProductHelper
										.getByNumberEr(
											ProductInputPanel.this.externalRestriction,
											ProductInputPanel.this.externalRestrictionValue,
											prodCode, false, null, recordList,
											errorMessage)) {
										prodRecords =
											(RecordSet)recordList.value;

										if (ProductInputPanel.this.rowFormat == null) {
											ProductInputPanel.this.rowFormat =
												(RecordFormat)prodRecords
													.getFormat().clone();

											RecordFieldFormat field =
												new RecordFieldFormat(
													"COL_MDL.DEC_QTY"); //$NON-NLS-1$

											field.setName("QTY"); //$NON-NLS-1$
											ProductInputPanel.this.rowFormat
												.appendField(field);
										}

										RecordSet rs =
											new RecordSet(ProductInputPanel.this.rowFormat);

										RecordSetHelper.loadFromRecordSet(
											rs, prodRecords);

										if (results == null)
											results =
												new RecordSet(ProductInputPanel.this.rowFormat);

										for (int j = 0; j < rs.recordCount(); ++j) {
											rs.getRecord(j).getField("QTY") //$NON-NLS-1$
												.setNumber(
													boxRecords
														.getRecord(i)
														.getField(
															"QTY") //$NON-NLS-1$
														.getNumber().multiply(qty));
											results
												.insert((Record)rs.getRecord(
													j).clone(),
													results.recordCount());
										}
									}
								}

								// results is still null when no line resolved to a product, and
								// the listener then receives null.
								if (ProductInputPanel.this.listener != null)
									ProductInputPanel.this.listener.input(results);
							}

							ProductInputPanel.this.prodCodeField.setText(""); //$NON-NLS-1$

							if (ProductInputPanel.this.nextComponent != null)
								ProductInputPanel.this.nextComponent
									.requestFocusInWindow();
							else
								ProductInputPanel.this.prodCodeField.requestFocusInWindow();
						}
					}

					// The beep marks success only; failures jump past it to the catch.
					if (ProductInputPanel.this.beepEnabled)
						Toolkit.getDefaultToolkit().beep();
				} catch (Exception ex) {
					// The failed code stays in the field, selected so the next scan replaces it.
					ProductInputPanel.this.prodCodeField.requestFocusInWindow();
					ProductInputPanel.this.prodCodeField.selectAll();

					if (ProductInputPanel.this.exceptionListener != null) {
						ProductInputPanel.this.exceptionListener.onException(ex);

						return;
					}

					JOptionPane.showMessageDialog(ProductInputPanel.this
						.getTopLevelAncestor(), ex.getMessage(),
						ProductInputPanel.this.toolBar.getName(),
						JOptionPane.ERROR_MESSAGE);

					// Freezing disables the field, finder, reset and submit, and shows the
					// continue box until ContinueAction undoes it.
					if (ProductInputPanel.this.freezeAtWrong) {
						ProductInputPanel.this.prodCodeField.setEnabled(false);
						ProductInputPanel.this.prodCodeFindButton.setEnabled(false);
						ProductInputPanel.this.resetAction.setEnabled(false);
						ProductInputPanel.this.submitAction.setEnabled(false);

						ProductInputPanel.this.continueCheck.setSelected(false);
						ProductInputPanel.this.continueCheck.setVisible(true);
						ProductInputPanel.this.continueCheck.requestFocusInWindow();
					}
				}

				return;
			}

			// Matrix branch: a hidden matrix panel means there is nothing to submit.
			if (!ProductInputPanel.this.matrixPanel.isVisible())
				return;

			if (ProductInputPanel.this.productTable.getDataSet().isEditing())
				ProductInputPanel.this.productTable.getDataSet().post();

			// Spread edits must reach productDataSet before its rows are read.
			if (ProductInputPanel.this.spreadCheck.isSelected())
				ProductInputPanel.this.saveMatrix();

			try {
				// With no class or no products loaded the submit does nothing, with no error.
				if (ProductInputPanel.this.prodClsDataSet.isEmpty()
					|| ProductInputPanel.this.productDataSet.isEmpty()) {
					return;
				}
				
				BigDecimal rate = BigDecimal.ONE;
				
				if (ProductInputPanel.this.uomConvertEnabled) {
					BigDecimal prodClsId = ProductInputPanel.this.prodClsDataSet.getBigDecimal("PROD_CLS_ID"); //$NON-NLS-1$
					
					rate = ProductInputPanel.this.getUomRate(prodClsId, ProductInputPanel.this.matrixUomCombo);
				}

				// If matrix mode builds the shared format first, it holds all class fields
				// followed by product fields not already named there.
				if (ProductInputPanel.this.rowFormat == null) {
					ProductInputPanel.this.rowFormat = new RecordFormat("@"); //$NON-NLS-1$

					DataSetHelper.saveMetaToRecordFormat(
						ProductInputPanel.this.prodClsDataSet,
						ProductInputPanel.this.rowFormat);
					
					RecordFormat rf = new RecordFormat("@"); //$NON-NLS-1$
					
					DataSetHelper.saveMetaToRecordFormat(
						ProductInputPanel.this.productDataSet, rf);
					
					for (int i = 0; i < rf.fieldCount(); ++i)
						if (ProductInputPanel.this.rowFormat
							.getField(rf.getFields().get(i).getName()) == null)
							ProductInputPanel.this.rowFormat.appendField((RecordFieldFormat)rf
								.getFields().get(i).clone());
				}

				ProductInputPanel.this.productTable.getDataSet().post();

				RecordSet results =
					new RecordSet(ProductInputPanel.this.rowFormat);
				DataRow r = new DataRow(ProductInputPanel.this.prodClsDataSet);
				
				ProductInputPanel.this.prodClsDataSet.getDataRow(r);

				// Without overwrite, rows with nonzero COPIES and QTY are sent. With overwrite,
				// only rows whose COPIES or QTY differ from OLD_COPIES or OLD_QTY are sent.
				// Example with overwrite: OLD_QTY 5 and QTY 5 is skipped, QTY 3 is sent.
				boolean overwrite = ProductInputPanel.this.isOverwrite();
				
				ProductInputPanel.this.productDataSet.first();
				
				while (ProductInputPanel.this.productDataSet.inBounds()) {
					if (!overwrite
						&& ProductInputPanel.this.productDataSet.getBigDecimal(
							"COPIES").compareTo(BigDecimal.ZERO) != 0 && ProductInputPanel.this.productDataSet.getBigDecimal( //$NON-NLS-1$
							"QTY").compareTo(BigDecimal.ZERO) != 0 || overwrite //$NON-NLS-1$
						&& (ProductInputPanel.this.productDataSet.getBigDecimal(
							"COPIES").compareTo( //$NON-NLS-1$
							ProductInputPanel.this.productDataSet.getBigDecimal("OLD_COPIES")) != 0 || ProductInputPanel.this.productDataSet.getBigDecimal("QTY").compareTo( //$NON-NLS-1$ //$NON-NLS-2$
							ProductInputPanel.this.productDataSet.getBigDecimal("OLD_QTY")) != 0)) { //$NON-NLS-1$
						Record record = results.append();
						
						// Class fields are written first; product columns then overwrite matching
						// names. COLOR_ columns are skipped for single-color classes and SPEC_
						// columns for single-spec classes, keeping the class value or leaving them
						// empty.
						DataSetHelper.saveRowToRecord(r, record);

						for (int i = 0; i < ProductInputPanel.this.productDataSet.columnCount(); ++i) {
							String name = ProductInputPanel.this.productDataSet.getColumn(i).getColumnName();
							
							if (record.getField(name) == null)
								continue;

							if (!BoolStr.getBoolean(record.getField("MULTI_COLOR").getString()) && name.indexOf("COLOR_") == 0) //$NON-NLS-1$ //$NON-NLS-2$
								continue;

							if (!BoolStr.getBoolean(record.getField("MULTI_SPEC").getString()) && name.indexOf("SPEC_") == 0) //$NON-NLS-1$ //$NON-NLS-2$
								continue;

							// QTY sent = COPIES × QTY × UOM rate. Example: 2 × 3 × 12 = 72.
							if (name.equals("QTY")) //$NON-NLS-1$
								record.getField("QTY") //$NON-NLS-1$
									.setNumber(
										ProductInputPanel.this.productDataSet
											.getBigDecimal("COPIES") //$NON-NLS-1$
											.multiply(
												ProductInputPanel.this.productDataSet
													.getBigDecimal("QTY")).multiply(rate)); //$NON-NLS-1$
							else {
								Variant v = new Variant();

								ProductInputPanel.this.productDataSet.getVariant(i, v);
								DataSetHelper.saveValueToField(v,
									record.getField(name));
							}
						}

						record.post();
					}

					ProductInputPanel.this.productDataSet.next();
				}

				if (ProductInputPanel.this.listener != null) {
					ProductInputPanel.this.listener.input(results);
					ProductInputPanel.this.prodClsCodeField.setText(""); //$NON-NLS-1$
				}

				ProductInputPanel.this.prodClsCodeField.requestFocusInWindow();

				// A class reached through the single-line fallback docks the panel after
				// submitting, and the single-line code is cleared on a later event.
				if (ProductInputPanel.this.productClsSearched
					&& ProductInputPanel.this.isFloating()) {
					ProductInputPanel.this.setFloating(false);

					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							ProductInputPanel.this.prodCodeField.setText(""); //$NON-NLS-1$
							ProductInputPanel.this.prodCodeField.requestFocusInWindow();
						}

					});
				}
			} catch (Exception ex) {
				// Errors leave the class code selected for retyping.
				ProductInputPanel.this.prodClsCodeField.requestFocusInWindow();
				ProductInputPanel.this.prodClsCodeField.selectAll();

				if (ProductInputPanel.this.exceptionListener != null) {
					ProductInputPanel.this.exceptionListener.onException(ex);

					return;
				}

				JOptionPane.showMessageDialog(ProductInputPanel.this
					.getTopLevelAncestor(), ex.getMessage(),
					ProductInputPanel.this.toolBar.getName(),
					JOptionPane.ERROR_MESSAGE);

				return;
			}
		}
		
	}

	private class ThisAncestorListener implements AncestorListener {

		public void ancestorAdded(AncestorEvent event) {
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		/**
		 * When the panel leaves its hierarchy while the toolbar floats, the floating window is
		 * disposed instead of being left open without its panel.
		 */
		public void ancestorRemoved(AncestorEvent event) {
			if (ProductInputPanel.this.toolBar.getParent() == ProductInputPanel.this)
				return;

			Container root = ProductInputPanel.this.toolBar.getTopLevelAncestor();

			if (root instanceof Window)
				((Window)root).dispose();
		}

	}

	private class UnitComboItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// A unit change refreshes reference quantities, and the changed unit forces a new
			// stock query, followed by a spread rebuild when spread is on.
			ProductInputPanel.this.applyStock();

			if (ProductInputPanel.this.spreadCheck.isSelected())
				ProductInputPanel.this.buildMatrix();
		}

	}

	/**
	 * Extra row test for DefaultQuantityLoader, given the row index in its dataset.
	 */
	public static interface QuantityRowFilterable {

		public boolean match(int rowIndex);

	}

	/**
	 * Supplies a product's existing quantity for overwrite mode. null means none, and QTY is then
	 * left unset for that product.
	 */
	public static interface QuantityLoadable {

		public BigDecimal load(BigDecimal prodId);

	}

}
