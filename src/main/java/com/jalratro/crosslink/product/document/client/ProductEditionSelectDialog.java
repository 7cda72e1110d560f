/*
 * A modal dialog lets the user search product editions on the server and returns the chosen rows
 * as a RecordSet. A static selectEr builds it under the nearest Dialog or Frame owner, copies in a
 * fixed bound filter and parameters, and blocks in setVisible until SelectAction or CancelAction
 * disposes it. When the window first opens, a background WireWorker job loads lookup record sets,
 * which fill the pick-list data sets and filter panels. RefreshAction then sends the bound tree,
 * the user's filter, the sort list and the row cap through an RMI stub. The reply fills
 * listDataSet, which the shield panel filters locally through a row filter listener.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.intf.ProductEdition;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Every instance is built through initialize3, so the layout, config keys and hot keys are set up
 * the same way whichever owner constructor is used.
 */
public class ProductEditionSelectDialog extends JDialog {
	/**
	 * Each action below backs a button, and selectAction and cancelAction are also bound to hot
	 * keys in initialize3.
	 */
	private CancelAction cancelAction = new CancelAction();

	private SelectAllAction selectAllAction = new SelectAllAction();

	private SelectAction selectAction = new SelectAction();

	private RefreshAction refreshAction = new RefreshAction();

	private ButtonGroup modeGroup = new ButtonGroup();

	private JPanel modeBottomPanel;

	private JRadioButton advancedModeButton;

	private JRadioButton simpleModeButton;

	private SortListPanel sortListPanel;

	private ConditionTreePanel conditionTreePanel;

	private JSplitPane conditionSplitPane;

	private JPanel modePanel;

	private JPanel searchPanel;

	private JPanel searchConditionsPanel;

	private JPanel spacerPanel;

	private JPanel bottomPanel;

	private JPanel fillerPanel;

	private JButton cancelButton;

	/**
	 * These small lookup data sets stay empty until applyRecordSets loads them; until then the
	 * pick-list columns that read from them show nothing.
	 */
	private StorageDataSet specDataSet;

	private StorageDataSet specGroupDataSet;

	private StorageDataSet brandDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet editionDataSet;

	/**
	 * Holds the BOOLEAN system codes, which feed the CODE/DESCRIPTION pick lists used by the
	 * description columns.
	 */
	private StorageDataSet sysCodeDataSet;

	/**
	 * The result grid's backing data set; its row filter listener decides which loaded rows are
	 * visible, based on the shield panel.
	 */
	private StorageDataSet listDataSet;

	private JButton selectAllButton;

	private JButton refreshButton;

	private JPanel centerPanel;

	/**
	 * Visible in simple mode; in advanced mode it is hidden and the condition and sort panels are
	 * shown instead.
	 */
	private DataSetFilterPanel simpleFilterPanel;

	private JdbTable listTable;

	private TableScrollPane tableScrollPane;

	private JButton selectButton;

	private JPanel listPanel;

	private JPanel buttonPanel;

	private JPanel statusPanel;

	private JLabel maxRowsLabel;

	private JSpinner maxRowsSpinner;

	private JLabel rowCountCaptionLabel;

	private JLabel rowCountLabel;

	/**
	 * Filters rows already loaded into listDataSet on the client side and triggers a refilter
	 * whenever its values change.
	 */
	private DataSetFilterPanel shieldFilterPanel;

	/**
	 * Set from a system parameter by fetchRecordSets and read by applyRecordSets; it decides
	 * whether a status condition is forced into the bound tree.
	 */
	private boolean shieldInactiveProduct = false;

	/**
	 * Runs one remote job at a time, first the lookup fetch and later each list request;
	 * RefreshAction does nothing while it is busy.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Cleared only inside the first hook, so the lookup fetch and panel setup in windowOpened
	 * happen once per dialog.
	 */
	private boolean firstOpen = true;

	private boolean multiSelect = false;

	/**
	 * Stays null unless SelectAction runs, so closing or cancelling makes selectEr return null.
	 */
	private RecordSet result;

	/**
	 * The bound filter sent with every list request, separate from the conditions the user types;
	 * it holds a copy of the caller's filter.
	 */
	private ConditionTree conditionTree = new ConditionTree();

	/**
	 * Optional prefill values read by the simple filter initializer; every value used there must
	 * be a String, because each one is cast.
	 */
	private HashMap<String, Object> parameters = null;

	private boolean autoRefresh = false;

	/**
	 * Static, so one lowered cap carries over to later dialogs: with 1000 and MANDATORY_MAX_ROWS
	 * of 200 it becomes 200, and it never rises again in this JVM.
	 */
	private static int defaultMaxRows = 1000;

	/**
	 * Same as selectEr with no logic operator, no logic value and no parameters.
	 */
	public static RecordSet select(Component superior, ConditionTree filter,
			boolean multiSelect, boolean autoRefresh) {
		return selectEr(superior, null, null, filter, null, multiSelect,
				autoRefresh);

	}
	
	/**
	 * Same as the other select, but it passes parameters that prefill the simple filter fields.
	 */
	public static RecordSet select(Component superior, ConditionTree filter, HashMap<String, Object> params,
			boolean multiSelect, boolean autoRefresh) {
		return selectEr(superior, null, null, filter, params, multiSelect,
				autoRefresh);
	}

	/**
	 * Delegates with null parameters.
	 */
	public static RecordSet selectEr(Component superior,
			String filterLogicOperator, Object filterLogicValue,
			ConditionTree filter, boolean multiSelect, boolean autoRefresh) {

		return selectEr(superior, filterLogicOperator, filterLogicValue, filter,
				null, multiSelect, autoRefresh);

	}
	
	/**
	 * Creates the dialog, applies the options and blocks until the modal dialog is closed, then
	 * returns the selection or null.
	 */
	public static RecordSet selectEr(Component superior,
			String filterLogicOperator, Object filterLogicValue,
			ConditionTree filter, HashMap<String, Object> params, boolean multiSelect, boolean autoRefresh) {

		ProductEditionSelectDialog dialog;

		// The owner is the superior itself if it is a Dialog or a Frame; otherwise the parent
		// chain is walked upward to the first one, and an ownerless dialog is used if none is
		// found.
		if (superior instanceof Dialog) {
			dialog = new ProductEditionSelectDialog((Dialog)superior);
		} else if (superior instanceof Frame) {
			dialog = new ProductEditionSelectDialog((Frame)superior);
		} else {
			Container parent = superior.getParent();
			while (parent != null
					&& !(parent instanceof Dialog || parent instanceof Frame)) {
				parent = parent.getParent();
			}

			if (parent != null) {
				if (parent instanceof Dialog) {
					dialog = new ProductEditionSelectDialog((Dialog)parent);
				} else {
					dialog = new ProductEditionSelectDialog((Frame)parent);
				}
			} else {
				dialog = new ProductEditionSelectDialog();
			}
		}

		dialog.setLocationRelativeTo(superior);
		
		// The filter is round-tripped through marshal/unmarshal into the dialog's own tree, so the
		// status leaf that applyRecordSets may add never changes the caller's tree.
		if (filter != null) {
			dialog.conditionTree.unmarshal(filter.marshal());
		}

		dialog.parameters = params;
		
		dialog.multiSelect = multiSelect;

		// The selection mode is the only thing that separates single from multiple selection;
		// SelectAction copies whatever getSelectedRows returns.
		if (multiSelect) {
			dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		dialog.autoRefresh = autoRefresh;
		dialog.result = null;
		// The dialog is modal (set in buildLayout), so this call returns only after dispose, which
		// by then has set result or left it null.
		dialog.setVisible(true);

		return dialog.result;
	}

	/**
	 * Called after each list load and after worker errors or resumes, so the button states and the
	 * row count follow the current data.
	 */
	private void updateState() {
		boolean hasSelected = listTable.getSelectedRowCount() > 0;
		// Select all is offered only in multi-select mode, and only when rows exist.
		boolean hasRows = multiSelect && listDataSet.getRowCount() > 0;

		selectAction.setEnabled(hasSelected);
		selectAllAction.setEnabled(hasRows);

		rowCountLabel.setText(Integer.toString(listDataSet.rowCount()));
	}

	/**
	 * Builds the UI, restores the saved filter panel layouts, applies the row cap policy and binds
	 * hot keys; it runs before the window opens, so no data is loaded yet.
	 */
	private void initialize3() {
		setBounds(0, 0, 700, 500);
		try {
			buildLayout();

			simpleFilterPanel.leftGap = 5;
			simpleFilterPanel.bottomGap = 5;

			// The config key is the class name with slashes plus "#" and the panel name. For this
			// class it becomes
			// com/jalratro/crosslink/product/document/client/ProductEditionSelectDialog#filterSimplePanel.
			// Renaming the panel or the class loses the saved layout.
			simpleFilterPanel.loadConfig(
					listDataSet,
					ProductEditionSelectDialog.class.getName().replace('.', '/')
							+ "#" + simpleFilterPanel.getName());
		} catch (Exception e) {
			// A layout or config failure is only printed, so the dialog may still open with a
			// partly built UI.
			e.printStackTrace();
		}
		// The shield panel's key is built the same way as the simple panel's, using its name
		// shieldPanel.
		shieldFilterPanel.loadConfig(
				listDataSet,
				ProductEditionSelectDialog.class.getName().replace('.', '/')
						+ "#" + shieldFilterPanel.getName());
		// Changing a shield value reruns the row filter over rows already loaded; the server is
		// not queried again.
		shieldFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
			public void filter(ReadRow row) {
				listTable.getDataSet().refilter();
			}
		});

		// A missing or non-numeric MANDATORY_MAX_ROWS leaves this at 0, which means no cap and no
		// spinner bounds.
		int mandatoryMaxRows = 0;

		try {
			mandatoryMaxRows = Integer.parseInt(SysParameterHelper
					.getValue("MANDATORY_MAX_ROWS"));
		} catch (Exception e) {
			// Do nothing.
		}

		// With a cap, the spinner is limited to 1 through the cap, and the default is lowered to
		// at most the cap before it is set below.
		if (mandatoryMaxRows > 0) {
			defaultMaxRows = Math.min(defaultMaxRows, mandatoryMaxRows);

			SpinnerNumberModel maxRowsModel = (SpinnerNumberModel) maxRowsSpinner
					.getModel();

			maxRowsModel.setMinimum(1);
			maxRowsModel.setMaximum(mandatoryMaxRows);
		}

		// If no cap applies, the spinner keeps its default model, so any integer can be entered.
		maxRowsSpinner.setValue(defaultMaxRows);

		pack();

		// DEFAULT_HOT_KEYS is parsed as name=key pairs split by semicolons; for example
		// "SL=F5;ES=" gives SL to F5, and ES is dropped because its '=' is last.
		String hotKey = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
		HashMap owaMap = new HashMap();

		if (hotKey.length() > 0) {
			for (String keyEntry : hotKey.split(";")) {
				// Empty segments, such as those from a trailing ';', are skipped.
				if (keyEntry.length() == 0) {
					continue;
				}
				// Entries with no '=' or with nothing after it are ignored, so that name falls
				// back to its default below.
				if ((keyEntry.indexOf('=') < 0)
						|| (keyEntry.indexOf('=') == keyEntry.length() - 1)) {
					continue;
				}

				int pos = keyEntry.indexOf('=');
				String k = keyEntry.substring(0, pos);
				String v = keyEntry.substring(pos + 1);

				owaMap.put(k, v);
			}
		}

		// The three arrays are parallel: index 0 binds SL to selectAction (F9 by default) and
		// index 1 binds ES to cancelAction (ESC by default).
		String[] hotKeyNames = new String[] { "SL", "ES" };
		String[] defaultKeys = new String[]{"F9", "ESC"};
		Action[] hotKeyActions = new Action[] { selectAction,
				cancelAction };
		
		// Using the ancestor-of-focused map on the content pane lets the keys work while focus is
		// in the table or a filter field.
		InputMap iMap = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap aMap = ((JComponent) getContentPane()).getActionMap();
		KeyStroke ks;
		
		for (int hki = 0; hki < hotKeyNames.length; hki++) {
			String hotKeyName = hotKeyNames[hki];
			String owaName = (String) owaMap.get(hotKeyName);
			ks = KeyStrokeHelper.buildKeyStroke(owaName);
			// If a name was configured but no key stroke could be built from it, that action gets
			// no key; the default is used only when the name was absent.
			if (ks == null) {
				if (owaName == null) {
					ks = KeyStrokeHelper.buildKeyStroke(defaultKeys[hki]);
				} else {
					continue;
				}
			}
			iMap.put(ks, hotKeyName);
			aMap.put(hotKeyName, hotKeyActions[hki]);
		}
		
		HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());

		// Enter runs a search, unless the focused component uses the key itself.
		getRootPane().setDefaultButton(refreshButton);
	}

	public ProductEditionSelectDialog() {
		initialize3();
	}

	public ProductEditionSelectDialog(Dialog owner) {
		super(owner);

		initialize3();
	}

	public ProductEditionSelectDialog(Frame owner) {
		super(owner);

		initialize3();
	}

	/**
	 * Defines the list columns with their server model names and pick lists, then assembles the
	 * panels; the pick lists point at lookup data sets that are filled later.
	 */
	private void buildLayout() throws Exception {
		sysCodeDataSet = new StorageDataSet();
		brandDataSet = new StorageDataSet();

		colorDataSet = new StorageDataSet();

		editionDataSet = new StorageDataSet();

		specGroupDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		Column prodClsIdColumn;

		Column prodClsCodeColumn;
		Column prodNameColumn;
		Column prodCatIdColumn;
		Column prodBrandIdColumn;
		Column brandNameColumn;
		Column genderColumn;
		Column modelColumn;
		Column subModelColumn;
		Column mainStyleColumn;
		Column assisStyleColumn;
		Column subStyleColumn;
		Column uomColumn;
		Column qtyDigitColumn;
		Column yearValColumn;
		Column seasonColumn;
		Column salesDateColumn;
		Column expdDateColumn;
		Column mktSortColumn;
		Column mktTypeColumn;
		Column outMtrlColumn;
		Column inMtrlColumn;
		Column endOfPdnColumn;
		Column mfrIdColumn;
		Column prodStdColumn;
		Column prodGrdColumn;
		Column stylistIdColumn;
		Column stylistCodeColumn;
		Column stylistNameColumn;
		Column isSampleColumn;
		Column isSampleDescColumn;
		Column sampleNumColumn;
		Column prodLinkColumn;
		Column inputCodeColumn;
		Column sharedColumn;
		Column uidAdoptedColumn;
		Column uidAdoptedDescColumn;
		Column ctrlUnitIdColumn;
		Column ctrlUnitCodeColumn;
		Column ctrlUnitNameColumn;
		Column seqNumColumn;
		Column descriptionColumn;
		Column multiColorColumn;
		Column multiColorDescColumn;
		Column colorIdColumn;
		Column colorCodeColumn;
		Column colorNameColumn;

		Column multiEditionColumn;
		Column multiEditionDescColumn;
		Column editionColumn;
		Column editionDescColumn;
		Column editionCmtColumn;

		Column multiSpecColumn;
		Column multiSpecDescColumn;
		Column specGrpIdColumn;
		Column specGrpNameColumn;
		Column specIdColumn;
		Column specCodeColumn;
		Column specNumColumn;
		Column specNameColumn;

		Column stkAdoptedColumn;
		Column stkAdoptedDescColumn;
		Column prodStatusColumn;

		Column oprIdColumn;
		Column oprCodeColumn;
		Column oprNameColumn;
		Column updTimeColumn;

		Column venderIdColumn;
		Column venderCodeColumn;
		Column venderNameColumn;

		Column salesModeColumn;
		Column rtUnitPriceColumn;
		Column wsUnitPriceColumn;
		Column puUnitPriceColumn;

		listDataSet = new StorageDataSet();

		// The row filter is registered before any rows exist, so every loaded row passes through
		// the shield panel check.
		listDataSet.addRowFilterListener(new ListDataSetRowFilterListener());

		prodClsIdColumn = new Column();
		// setVisible(0) keeps a column in the data, and in the copied result, but hides it from
		// the grid.
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

		prodClsCodeColumn = new Column();
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		prodNameColumn = new Column();
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");

		prodCatIdColumn = new Column();
		prodCatIdColumn.setVisible(0);
		prodCatIdColumn.setModel("PROD_CLS.PROD_CAT_ID");

		prodBrandIdColumn = new Column();
		prodBrandIdColumn.setVisible(0);
		prodBrandIdColumn.setModel("PROD_CLS.BRAND_ID");

		brandNameColumn = new Column();
		// The pick list shows BRAND_NAME from brandDataSet by matching this row's BRAND_ID to the
		// lookup's BRAND_ID.
		brandNameColumn.setPickList(new PickListDescriptor(brandDataSet, new String[] {
				"BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" },
				"BRAND_NAME", true));
		brandNameColumn.setModel("BRAND.BRAND_NAME");

		genderColumn = new Column();
		genderColumn.setVisible(0);
		genderColumn.setModel("PROD_CLS.GENDER");

		modelColumn = new Column();
		modelColumn.setModel("PROD_CLS.MODEL");

		subModelColumn = new Column();
		subModelColumn.setModel("PROD_CLS.SUB_MODEL");

		mainStyleColumn = new Column();
		mainStyleColumn.setVisible(0);
		mainStyleColumn.setModel("PROD_CLS.MAIN_STYLE");

		assisStyleColumn = new Column();
		assisStyleColumn.setVisible(0);
		assisStyleColumn.setModel("PROD_CLS.ASSIS_STYLE");

		subStyleColumn = new Column();
		subStyleColumn.setVisible(0);
		subStyleColumn.setModel("PROD_CLS.SUB_STYLE");

		uomColumn = new Column();
		uomColumn.setVisible(0);
		uomColumn.setModel("PROD_CLS.UOM");

		qtyDigitColumn = new Column();
		qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		qtyDigitColumn.setVisible(0);

		yearValColumn = new Column();
		yearValColumn.setModel("PROD_CLS.YEAR_VAL");

		seasonColumn = new Column();
		seasonColumn.setVisible(0);
		seasonColumn.setModel("PROD_CLS.SEASON");

		salesDateColumn = new Column();
		salesDateColumn.setVisible(0);
		salesDateColumn.setModel("PROD_CLS.SALES_DATE");

		expdDateColumn = new Column();
		expdDateColumn.setVisible(0);
		expdDateColumn.setModel("PROD_CLS.EXPD_DATE");

		mktSortColumn = new Column();
		mktSortColumn.setVisible(0);
		mktSortColumn.setModel("PROD_CLS.MKT_SORT");

		mktTypeColumn = new Column();
		mktTypeColumn.setVisible(0);
		mktTypeColumn.setModel("PROD_CLS.MKT_TYPE");

		outMtrlColumn = new Column();
		outMtrlColumn.setVisible(0);
		outMtrlColumn.setModel("PROD_CLS.OUT_MTRL");

		inMtrlColumn = new Column();
		inMtrlColumn.setVisible(0);
		inMtrlColumn.setModel("PROD_CLS.IN_MTRL");

		endOfPdnColumn = new Column();
		endOfPdnColumn.setVisible(0);
		endOfPdnColumn.setModel("PROD_CLS.END_OF_PDN");

		mfrIdColumn = new Column();
		mfrIdColumn.setVisible(0);
		mfrIdColumn.setModel("PROD_CLS.MFR_ID");

		prodStdColumn = new Column();
		prodStdColumn.setVisible(0);
		prodStdColumn.setModel("PROD_CLS.PROD_STD");

		prodGrdColumn = new Column();
		prodGrdColumn.setVisible(0);
		prodGrdColumn.setModel("PROD_CLS.PROD_GRD");

		stylistIdColumn = new Column();
		stylistIdColumn.setVisible(0);
		stylistIdColumn.setModel("PROD_CLS.STYLIST_ID");

		stylistCodeColumn = new Column();
		stylistCodeColumn.setVisible(0);
		stylistCodeColumn.setModel("STYLIST.STYLIST_CODE");

		stylistNameColumn = new Column();
		stylistNameColumn.setVisible(0);
		stylistNameColumn.setModel("STYLIST.STYLIST_NAME");

		isSampleColumn = new Column();
		isSampleColumn.setVisible(0);
		isSampleColumn.setModel("PROD_CLS.IS_SAMPLE");

		isSampleDescColumn = new Column();
		// The descriptor's third array names the row's column to match, here IS_SAMPLE, against
		// the lookup's CODE to show DESCRIPTION.
		isSampleDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {
						"IS_SAMPLE" }, "DESCRIPTION", true));
		isSampleDescColumn.setVisible(0);
		isSampleDescColumn.setModel("SYS_CODE_DESC.IS_SAMPLE_DESC");

		sampleNumColumn = new Column();
		sampleNumColumn.setVisible(0);
		sampleNumColumn.setModel("PROD_CLS.SAMPLE_NUM");

		prodLinkColumn = new Column();
		prodLinkColumn.setVisible(0);
		prodLinkColumn.setModel("PROD_CLS.PROD_LINK");

		inputCodeColumn = new Column();
		inputCodeColumn.setModel("PROD_CLS.INPUT_CODE");

		sharedColumn = new Column();
		sharedColumn.setVisible(0);
		sharedColumn.setModel("PROD_CLS.SHARED");

		uidAdoptedColumn = new Column();
		uidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
		uidAdoptedColumn.setVisible(0);

		uidAdoptedDescColumn = new Column();
		uidAdoptedDescColumn.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
		uidAdoptedDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {
						"UID_ADOPTED" }, "DESCRIPTION", true));

		ctrlUnitIdColumn = new Column();
		ctrlUnitIdColumn.setVisible(0);
		ctrlUnitIdColumn.setModel("PROD_CLS.CTRL_UNIT_ID");

		ctrlUnitCodeColumn = new Column();
		ctrlUnitCodeColumn.setVisible(0);
		ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

		ctrlUnitNameColumn = new Column();
		ctrlUnitNameColumn.setVisible(0);
		ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

		seqNumColumn = new Column();
		seqNumColumn.setVisible(0);
		seqNumColumn.setModel("PROD_CLS.SEQ_NUM");

		descriptionColumn = new Column();
		descriptionColumn.setVisible(0);
		descriptionColumn.setModel("PROD_CLS.DESCRIPTION");

		multiColorColumn = new Column();
		multiColorColumn.setVisible(0);
		multiColorColumn.setModel("PROD_CLS.MULTI_COLOR");

		multiColorDescColumn = new Column();
		multiColorDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {
						"MULTI_COLOR" }, "DESCRIPTION", true));
		multiColorDescColumn.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");

		colorIdColumn = new Column();
		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("COLOR.COLOR_ID");

		colorCodeColumn = new Column();
		colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] {
						"COLOR_ID" }, "COLOR_CODE", true));
		colorCodeColumn.setModel("COLOR.COLOR_CODE");

		colorNameColumn = new Column();
		colorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] {
				"COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
				"COLOR_NAME", true));
		colorNameColumn.setModel("COLOR.COLOR_NAME");

		multiEditionColumn = new Column();
		multiEditionColumn.setVisible(0);
		multiEditionColumn.setModel("PROD_CLS.MULTI_EDITION");

		multiEditionDescColumn = new Column();
		multiEditionDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {
						"MULTI_EDITION" }, "DESCRIPTION", true));
		multiEditionDescColumn.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");

		editionColumn = new Column();
		editionColumn.setModel("PRODUCT.EDITION");

		editionDescColumn = new Column();
		// The edition description looks up the EDITION system codes from editionDataSet rather
		// than the BOOLEAN set used by the other description columns.
		editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {
						"EDITION" }, "DESCRIPTION", true));
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");

		editionCmtColumn = new Column();
		editionCmtColumn.setModel("PRODUCT.EDITION_CMT");

		multiSpecColumn = new Column();
		multiSpecColumn.setVisible(0);
		multiSpecColumn.setModel("PROD_CLS.MULTI_SPEC");

		multiSpecDescColumn = new Column();
		multiSpecDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {
						"MULTI_SPEC" }, "DESCRIPTION", true));
		multiSpecDescColumn.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

		specGrpIdColumn = new Column();
		specGrpIdColumn.setVisible(0);
		specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

		specGrpNameColumn = new Column();
		specGrpNameColumn.setPickList(new PickListDescriptor(specGroupDataSet,
				new String[] { "SPEC_GRP_ID" }, new String[] { "SPEC_GRP_NAME" },
				new String[] { "SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));
		specGrpNameColumn.setVisible(0);
		specGrpNameColumn.setModel("SPEC_GRP.SPEC_GRP_NAME");

		specIdColumn = new Column();
		specIdColumn.setVisible(0);
		specIdColumn.setModel("SPEC.SPEC_ID");

		specCodeColumn = new Column();
		specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] {
						"SPEC_ID" }, "SPEC_CODE", true));
		specCodeColumn.setVisible(0);
		specCodeColumn.setModel("SPEC.SPEC_CODE");

		specNumColumn = new Column();
		specNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {
				"SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" },
				"SPEC_NUM", true));
		specNumColumn.setVisible(0);
		specNumColumn.setModel("SPEC.SPEC_NUM");

		specNameColumn = new Column();
		specNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {
				"SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" },
				"SPEC_NAME", true));
		specNameColumn.setVisible(0);
		specNameColumn.setModel("SPEC.SPEC_NAME");

		stkAdoptedColumn = new Column();
		stkAdoptedColumn.setVisible(0);
		stkAdoptedColumn.setModel("PROD_CLS.STK_ADOPTED");

		stkAdoptedDescColumn = new Column();
		stkAdoptedDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {
						"STK_ADOPTED" }, "DESCRIPTION", true));
		stkAdoptedDescColumn.setVisible(0);
		stkAdoptedDescColumn.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");

		prodStatusColumn = new Column();
		prodStatusColumn.setVisible(0);
		prodStatusColumn.setModel("PROD_CLS.PROD_STATUS");

		oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("PROD_CLS.OPR_ID");

		oprCodeColumn = new Column();
		oprCodeColumn.setVisible(0);
		oprCodeColumn.setModel("OPR.OPR_CODE");

		oprNameColumn = new Column();
		oprNameColumn.setVisible(0);
		oprNameColumn.setModel("OPR.OPR_NAME");

		updTimeColumn = new Column();
		updTimeColumn.setVisible(0);
		updTimeColumn.setModel("PROD_CLS.UPD_TIME");

		salesModeColumn = new Column();
		salesModeColumn.setVisible(0);
		salesModeColumn.setModel("UNIT_PROD_CLS.SALES_MODE");

		rtUnitPriceColumn = new Column();
		rtUnitPriceColumn.setVisible(0);
		rtUnitPriceColumn.setModel("UNIT_PROD_CLS.RT_UNIT_PRICE");

		wsUnitPriceColumn = new Column();
		wsUnitPriceColumn.setVisible(0);
		wsUnitPriceColumn.setModel("UNIT_PROD_CLS.WS_UNIT_PRICE");

		puUnitPriceColumn = new Column();
		puUnitPriceColumn.setVisible(0);
		puUnitPriceColumn.setModel("UNIT_PROD_CLS.PU_UNIT_PRICE");

		venderIdColumn = new Column();
		venderIdColumn.setVisible(0);
		venderIdColumn.setModel("VENDER.VENDER_ID");

		venderCodeColumn = new Column();
		venderCodeColumn.setVisible(0);
		venderCodeColumn.setModel("VENDER.VENDER_CODE");

		venderNameColumn = new Column();
		venderNameColumn.setVisible(0);
		venderNameColumn.setModel("VENDER.VENDER_NAME");

		// Only the columns listed here become part of listDataSet, and their order is the grid's
		// column order and the field order of the result.
		listDataSet.setColumns(new Column[] { prodClsIdColumn, prodClsCodeColumn,
				prodNameColumn, prodCatIdColumn, prodBrandIdColumn, brandNameColumn, genderColumn,
				modelColumn, subModelColumn, mainStyleColumn, assisStyleColumn,
				subStyleColumn, uomColumn, qtyDigitColumn, yearValColumn, seasonColumn,
				salesDateColumn, expdDateColumn, mktSortColumn, mktTypeColumn, outMtrlColumn,
				inMtrlColumn, endOfPdnColumn, mfrIdColumn, prodStdColumn, prodGrdColumn,
				stylistIdColumn, stylistCodeColumn, stylistNameColumn, isSampleColumn,
				sampleNumColumn, prodLinkColumn, inputCodeColumn, sharedColumn, ctrlUnitIdColumn,
				ctrlUnitCodeColumn, ctrlUnitNameColumn, seqNumColumn, descriptionColumn,
				multiColorColumn, multiColorDescColumn, colorIdColumn, colorCodeColumn,
				colorNameColumn, multiEditionColumn, multiEditionDescColumn, editionColumn,
				editionDescColumn, editionCmtColumn, multiSpecColumn, multiSpecDescColumn,
				specGrpIdColumn, specGrpNameColumn, specIdColumn, specCodeColumn, specNumColumn,
				specNameColumn, stkAdoptedColumn, uidAdoptedColumn, uidAdoptedDescColumn,
				prodStatusColumn, oprIdColumn, oprCodeColumn, oprNameColumn, updTimeColumn,
				salesModeColumn, rtUnitPriceColumn, wsUnitPriceColumn, puUnitPriceColumn,
				venderIdColumn, venderCodeColumn, venderNameColumn });

		// Opening with no rows lets the table and filter panels bind to the column structure
		// before any data arrives.
		listDataSet.open();

		setName("productSelectDialog");
		this.getContentPane().setLayout(new BorderLayout());
		this.addWindowListener(new ThisWindowListener());
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setResizable(true);
		this.setModal(true);

		setTitle(DataModel.getDefault().getCaption("PRODUCT_EDITION_SELECT"));

		buttonPanel = new JPanel();
		GridBagLayout buttonPanelLayout = new GridBagLayout();
		// The 5-pixel outer rows and columns leave gaps around the buttons; the filler in row 4
		// has weight 1.0 and pushes Select All to the bottom.
		buttonPanelLayout.columnWidths = new int[] { 5 , 0 , 5 };
		buttonPanelLayout.rowHeights = new int[] {
				5 , 0 , 5 , 0 , 5 , 0 , 5 };
		buttonPanel.setLayout(buttonPanelLayout);
		this.getContentPane().add(buttonPanel, BorderLayout.EAST);

		selectButton = new JButton();
		selectButton.setAction(selectAction);
		buttonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0,
						0, 0), 0, 0));

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));

		fillerPanel = new JPanel();
		buttonPanel.add(fillerPanel, new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));

		selectAllButton = new JButton();
		selectAllButton.setAction(selectAllAction);
		buttonPanel.add(selectAllButton, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));

		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		this.getContentPane().add(centerPanel);

		listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());
		listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(listPanel);

		tableScrollPane = new TableScrollPane();
		listPanel.add(tableScrollPane);

		listTable = new JdbTable();
		listTable.setName("listTable");
		listTable.addMouseListener(new ListTableMouseListener());

		listTable.setDataSet(listDataSet);
		listTable.setEditable(false);
		// The preferred size is scaled from the row height, giving about 25 by 15 rows' worth of
		// pixels whatever the font.
		tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25,
				listTable.getRowHeight() * 15));
		tableScrollPane.setViewportView(listTable);

		statusPanel = new JPanel();
		listPanel.add(statusPanel, BorderLayout.SOUTH);
		GridBagLayout statusPanelLayout = new GridBagLayout();
		statusPanelLayout.rowHeights = new int[] { 5 , 0 , 5 };
		statusPanelLayout.columnWidths = new int[] { 5 , 0 , 0 , 5 , 0 , 0 , 5 };
		statusPanel.setLayout(statusPanelLayout);

		maxRowsLabel = new JLabel();
		statusPanel.add(maxRowsLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));

		// The editor is cast to NumberEditor, which relies on the spinner's default number model.
		maxRowsSpinner = new JSpinner();
		((JSpinner.NumberEditor) maxRowsSpinner.getEditor()).getTextField()
				.setColumns(7);
		statusPanel.add(maxRowsSpinner, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		spacerPanel.setLayout(new BorderLayout());
		// The spacer has horizontal weight 1.0, which pushes the row count to the right of the
		// status bar.
		statusPanel.add(spacerPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));

		rowCountCaptionLabel = new JLabel();
		statusPanel.add(rowCountCaptionLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));

		rowCountLabel = new JLabel();
		rowCountLabel.setText("0");
		statusPanel.add(rowCountLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));

		searchConditionsPanel = new JPanel();
		searchConditionsPanel.setBorder(new TitledBorder(
				null, DataModel.getDefault().getCaption("SEARCH_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		searchConditionsPanel.setLayout(new BorderLayout());
		centerPanel.add(searchConditionsPanel, BorderLayout.NORTH);

		searchPanel = new JPanel();
		GridBagLayout searchPanelLayout = new GridBagLayout();
		searchPanel.setLayout(searchPanelLayout);
		searchConditionsPanel.add(searchPanel);

		// The name given here is part of the config key used in initialize3, so it must stay
		// stable.
		simpleFilterPanel = new DataSetFilterPanel();
		simpleFilterPanel.setName("filterSimplePanel");
		searchPanel.add(simpleFilterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
						0, 0, 0), 0, 0));

		conditionSplitPane = new JSplitPane();
		conditionSplitPane.setResizeWeight(0.8);
		conditionSplitPane.setOneTouchExpandable(true);
		// The dialog starts in simple mode, matching the preselected simple radio button.
		conditionSplitPane.setVisible(false);
		searchPanel.add(conditionSplitPane, new GridBagConstraints(0, 1, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
						0, 0, 0), 0, 0));

		conditionTreePanel = new ConditionTreePanel();
		conditionSplitPane.setLeftComponent(conditionTreePanel);

		sortListPanel = new SortListPanel();
		conditionSplitPane.setRightComponent(sortListPanel);

		modePanel = new JPanel();
		GridBagLayout modePanelLayout = new GridBagLayout();
		modePanelLayout.columnWidths = new int[] { 5 , 0 , 5 };
		modePanelLayout.rowHeights = new int[] { 0 , 5 , 0 , 5 , 5 , 5 };
		modePanel.setLayout(modePanelLayout);
		searchConditionsPanel.add(modePanel, BorderLayout.EAST);

		refreshButton = new JButton();
		modePanel.add(refreshButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		refreshButton.setAction(refreshAction);

		simpleModeButton = new JRadioButton();
		simpleModeButton.addActionListener(new SimpleModeRadioActionListener());
		modeGroup.add(simpleModeButton);
		simpleModeButton.setSelected(true);
		simpleModeButton.setText(DataModel.getDefault().getCaption("SIMPLE_MODE"));
		modePanel.add(simpleModeButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));

		advancedModeButton = new JRadioButton();
		advancedModeButton.addActionListener(new AdvancedModeRadioActionListener());
		modeGroup.add(advancedModeButton);
		advancedModeButton.setText(DataModel.getDefault().getCaption("ADVANCED_MODE"));
		modePanel.add(advancedModeButton, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		modeBottomPanel = new JPanel();
		modeBottomPanel.setLayout(new BorderLayout());
		modePanel.add(modeBottomPanel, new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));

		shieldFilterPanel = new DataSetFilterPanel();
		shieldFilterPanel.setName("shieldPanel");
		shieldFilterPanel.setBorder(new TitledBorder(
				null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(shieldFilterPanel, BorderLayout.SOUTH);

		// Starts empty; the worker attaches its progress area here in windowOpened.
		bottomPanel = new JPanel();
		this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.setLayout(new BorderLayout());
	}

	/**
	 * Runs as the worker's job; the order of the returned array must match the indices in
	 * applyRecordSets.
	 */
	private Object fetchRecordSets() throws Exception {
		RecordSet[] rss = new RecordSet[] { SysCodeHelper.getRecordSet("BOOLEAN"),
				ColorHelper.getRecordSet(), SpecGroupHelper.getRecordSet(),
				SpecHelper.getRecordSet(), BrandHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("EDITION") };

		// This flag is read here so that applyRecordSets, running in the hook, sees the value
		// fetched by the same job.
		shieldInactiveProduct = BoolStr.getBoolean(SysParameterHelper.getValue("SHIELD_INACTIVE_PRODUCT"));

		return rss;
	}

	/**
	 * Fills the lookup data sets, gives the advanced panels the column-based condition and sort
	 * items, optionally forces the status condition and prefills the simple filter.
	 */
	private void applyRecordSets(Object data) throws Exception {
		RecordSet[] rss = (RecordSet[]) data;

		DataSetHelper.loadFromRecordSet(sysCodeDataSet, rss[0]);
		DataSetHelper.loadFromRecordSet(colorDataSet, rss[1]);
		DataSetHelper.loadFromRecordSet(specGroupDataSet, rss[2]);
		DataSetHelper.loadFromRecordSet(specDataSet, rss[3]);
		DataSetHelper.loadFromRecordSet(brandDataSet, rss[4]);
		DataSetHelper.loadFromRecordSet(editionDataSet, rss[5]);

		ArrayList conditionItems = new ArrayList();
		ArrayList sortItems = new ArrayList();

		// Both item lists are derived from listDataSet's columns, so they need the columns from
		// buildLayout.
		ConditionItemsHelper.load(conditionItems, listDataSet, null);
		SortItemsHelper.load(sortItems, listDataSet, null);

		conditionTreePanel.setItems(conditionItems);
		sortListPanel.setItems(sortItems);

		//强制只显示有效产品
		if (shieldInactiveProduct) {
			ConditionLeafNode filterLeaf = new ConditionLeafNode("PROD_STATUS",
					22, "=");
			filterLeaf.setString("A");

			// The status leaf is merged into the bound tree: an empty tree takes it as root, an
			// AND root gets it as a last child, and any other root, e.g. OR(a, b), becomes
			// AND(OR(a, b), leaf).
			if (conditionTree.getRoot() == null) {
				conditionTree.setRoot(filterLeaf);
			} else {
				if (conditionTree.getRoot() instanceof ConditionJointNode
						&& ((ConditionJointNode) conditionTree.getRoot()).joinType
								.equals("AND")) {
					conditionTree.addChildLast(conditionTree.getRoot(), filterLeaf);
				} else {
					ConditionNode oldRoot = conditionTree.getRoot();

					conditionTree.setRoot(new ConditionJointNode("AND"));
					conditionTree.addChildLast(conditionTree.getRoot(), oldRoot);
					conditionTree.addChildLast(conditionTree.getRoot(), filterLeaf);
				}
			}

			// In the simple filter's status pick list, the adjuster deletes the entry with CODE
			// "I" and the entry with a null CODE, leaving the user no way to pick those values.
			simpleFilterPanel.adjuster = new DataSetFilterPanel.Adjuster() {
				public void adjust(DataSet filterDataSet) {
					Column statusCol = filterDataSet.hasColumn("PROD_STATUS" + "$"
							+ "DESC");

					if (statusCol != null) {
						DataSet pickListDataSet = statusCol.getPickList()
								.getPickListDataSet();

						DataRow lookupRow = new DataRow(pickListDataSet, "CODE");

						lookupRow.setString("CODE", "I");

						// Each locate is checked first, so a missing entry is skipped rather than
						// deleting whatever row is current.
						if (pickListDataSet.locate(lookupRow, Locate.FIRST)) {
							pickListDataSet.deleteRow();
						}

						lookupRow.setString("CODE", null);

						if (pickListDataSet.locate(lookupRow, Locate.FIRST)) {
							pickListDataSet.deleteRow();
						}
					}
				}
			};

			// Applies the adjuster at once, so the pick list is trimmed before the user sees it.
			simpleFilterPanel.adjustFilter();
		}

		// Status is preset to "A" first, and then the caller's parameters may override it; a
		// PROD_STATUS parameter replaces that "A".
		simpleFilterPanel.initializer = new DataSetFilterPanel.Initializer() {
			public void initialize(DataSet filterDataSet) {
				if (simpleFilterPanel.getFilterDataSet().hasColumn("PROD_STATUS") != null
						) {
					filterDataSet.setString("PROD_STATUS", "A");
				}
				
				if (parameters != null) {
					String prodClsCode = (String)parameters.get("PROD_CLS_CODE");
					String prodName = (String)parameters.get("PROD_NAME");
					String prodCatId = (String)parameters.get("PROD_CAT_ID");
					String inputCode = (String)parameters.get("INPUT_CODE");
					String brandId = (String)parameters.get("BRAND_ID");
					String prodStatus = (String)parameters.get("PROD_STATUS");
					
					// Each parameter is written only when it is present and the filter data set
					// has a column of that name, so unknown fields are ignored rather than
					// failing.
					if (prodClsCode != null
								&& simpleFilterPanel.getFilterDataSet().hasColumn("PROD_CLS_CODE") != null) {
						filterDataSet.setString("PROD_CLS_CODE", prodClsCode);
					}
					
					if (brandId != null
							&& simpleFilterPanel.getFilterDataSet().hasColumn("BRAND_ID") != null) {
						filterDataSet.setString("BRAND_ID", brandId);
					}
					
					if (prodName != null
							&& simpleFilterPanel.getFilterDataSet().hasColumn("PROD_NAME") != null) {
						filterDataSet.setString("PROD_NAME", prodName);
					}
					
					if (prodCatId != null
							&& simpleFilterPanel.getFilterDataSet().hasColumn("PROD_CAT_ID") != null) {
						filterDataSet.setString("PROD_CAT_ID", prodCatId);
					}
					
					if (inputCode != null
							&&simpleFilterPanel.getFilterDataSet().hasColumn("INPUT_CODE") != null) {
						filterDataSet.setString("INPUT_CODE", inputCode);
					}
					
					if (prodStatus != null
							&& simpleFilterPanel.getFilterDataSet().hasColumn("PROD_STATUS") != null) {
						filterDataSet.setString("PROD_STATUS", prodStatus);
					}
				}
			}
		};

		// Runs the initializer now that the lookups and the optional adjuster are in place.
		simpleFilterPanel.initializeFilter();
	}

	/**
	 * Switching modes only swaps which panel is visible; RefreshAction reads the radio state to
	 * decide which panel's conditions to send.
	 */
	private class SimpleModeRadioActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			simpleFilterPanel.setVisible(true);
			conditionSplitPane.setVisible(false);
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// result is left untouched, so selectEr returns null or a selection made earlier.
			dispose();
		}
	}

	private class SelectAllAction extends AbstractAction {
		SelectAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Enabled only in multi-select mode with rows present, as set by updateState.
			listTable.selectAll();
		}
	}

	private class ListDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow row, RowFilterResponse response) {
			// A row is kept only when the shield panel matches it; rejected rows stay in the data
			// set but are hidden from the table.
			boolean matched = shieldFilterPanel.match(row);
			
			if (matched) {
				response.add();
			} else {
				response.ignore();
			}
		}
	}

	private class ListTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent event) {
			// A double click acts like pressing Select, but only when Select is enabled, that is
			// when a row is selected.
			if (event.getClickCount() >= 2 && selectButton.isEnabled()) {
				selectButton.doClick();
			}
		}
	}

	/**
	 * Validates the chosen conditions and then asks the server for matching editions through the
	 * shared worker.
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// The list is emptied before validation, so it stays empty even when the request is
			// later refused or the worker is busy.
			listDataSet.empty();

			ConditionTree filterTree;
			SortList sortList;

			if (simpleModeButton.isSelected()) {
				filterTree = simpleFilterPanel.buildFilterTree();
				// Simple mode sends an empty sort list, so any ordering is left to the server.
				sortList = new SortList();
			} else {
				try {
					filterTree = conditionTreePanel.getTree();
					sortList = sortListPanel.getList();
				} catch (Exception e) {
					JOptionPane.showMessageDialog(ProductEditionSelectDialog.this, ExceptionFormat.format(e),
							getTitle(), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// After shearing, a null root means there is no usable condition, and the search is
			// refused so that an unfiltered list is never requested.
			filterTree.shear();

			if (filterTree.getRoot() == null) {
				JOptionPane.showMessageDialog(ProductEditionSelectDialog.this,
						DataModel.getDefault().getSentence("MSG_FILTER_CONDITON_IS_REQUIRED"), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			final HashMap<String, Object> request = new HashMap<String, Object>();

			// The bound tree travels separately from the user's filter, so the forced and caller
			// conditions apply whatever the user enters.
			request.put("bound", conditionTree);
			request.put("sort", sortList);
			request.put("filter", filterTree);
			request.put("maxRows", (Integer) maxRowsSpinner.getValue());

			// Only one request runs at a time; a refresh during a running job is dropped without a
			// message.
			if (!wireWorker.isIdle()) {
				return;
			}

			class ListWorker implements WireWorker.Worker {
				private Object params;

				public ListWorker(Object params) {
					this.params = params;
				}

				/**
				 * Runs in the worker: the RMI stub fills the two holders, and a false return is
				 * turned into an exception carrying the server's message.
				 */
				public Object work() throws Throwable {
					VariantHolder rows = new VariantHolder();
					rows.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();

					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(ProductEdition.class).list(params, rows, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}

					return rows.value;
				}
			}

			wireWorker.setWorker(new ListWorker(request));

			class ListHook implements WireWorker.Hook {
				public void hook(Object rsv) {
					// The hook clears itself first, so it runs for this reply only.
					wireWorker.setHook(null);

					// The spinner value is read again here when the rows are loaded.
					DataSetHelper.loadFromRecordSet(listDataSet, (RecordSet)rsv,
							true, null, (Integer) maxRowsSpinner.getValue());

					// Moving to the first row gives the table a current row; an empty result skips
					// this step.
					if (!listDataSet.isEmpty()) {
						listDataSet.first();
					}

					updateState();
				}
			}

			wireWorker.setHook(new ListHook());
			wireWorker.start();
		}
	}

	/**
	 * Copies the selected rows into a new RecordSet that shares listDataSet's column layout,
	 * stores it as the result and closes the dialog.
	 */
	private class SelectAction extends AbstractAction {
		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// With nothing selected, the dialog stays open and result is unchanged.
			if (listTable.getSelectedRow() < 0) {
				return;
			}
			
			RecordFormat format = new RecordFormat("@");
			
			// The format copies listDataSet's column metadata, so every record carries all the
			// columns defined in buildLayout, hidden ones too.
			DataSetHelper.saveMetaToRecordFormat(listDataSet, format);
			
			result = new RecordSet(format);
			
			result.setTrace(false);
			
			DataRow lookupRow = new DataRow(listDataSet);

			// Each selected table row is read into the reused DataRow and copied into a fresh
			// Record in selection order; in single-select mode exactly one row is copied.
			for (int row : listTable.getSelectedRows()) {
				listTable.getDataSet().getDataRow(row, lookupRow);
				
				Record r = new Record(format);
				
				DataSetHelper.saveRowToRecord(lookupRow, r);
				
				result.append(r);
			}

			// Disposing ends the modal wait in selectEr, which then returns this result.
			dispose();
		}
	}

	private class AdvancedModeRadioActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			simpleFilterPanel.setVisible(false);
			conditionSplitPane.setVisible(true);
			// The divider is set on a later event, after the newly shown split pane has been laid
			// out, since a proportional location needs its size; 1.0 moves it fully to the right.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					conditionSplitPane.setDividerLocation(1.0);
				}
			});
		}
	}

	/**
	 * On the first open it wires up the worker's display and callbacks and starts the lookup
	 * fetch; that fetch's hook finishes the setup.
	 */
	private class ThisWindowListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent event) {
			if (!firstOpen) {
				return;
			}
			
			// Attaches progress display to bottomPanel; the button and center panels are passed as
			// the components involved while a job runs.
			wireWorker.attachDesktop(getTitle(), 3, bottomPanel,
					new Component[] { buttonPanel, centerPanel });
			// On a job error or resume, only the button states and row count are refreshed.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable t) {
					updateState();
				}
			});
			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					updateState();
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object data) {
					firstOpen = false;

					try {
						// A failure here is shown to the user but does not stop the optional auto
						// refresh or the state update below.
						applyRecordSets(data);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(ProductEditionSelectDialog.this, ExceptionFormat.format(e),
								getTitle(), JOptionPane.ERROR_MESSAGE);
					}
					
					if (autoRefresh) {
						// The auto refresh is posted as a later event, so it does not start from
						// inside the current worker hook; RefreshAction returns early while the
						// worker is not idle.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								( refreshAction).actionPerformed(
										new ActionEvent(refreshAction, 0,
												(String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
							}
						});
					}

					updateState();
				}
			});
			// The first job fetches the lookup record sets, whose data reaches the hook above.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return fetchRecordSets();
				}
			});
			wireWorker.start();
		}
	}
}
