/*
 * Presents a modal dialog for picking product-color rows and returns the chosen rows as a
 * RecordSet, or null when nothing is chosen. The static select and selectEr methods build the
 * dialog, copy in a bound condition tree, block in setVisible while it is open, and then read
 * selectedRecords. When the window first opens, a background worker loads permission flags and
 * lookup record sets, and its hook applies them to the lookup data sets, filter panels and bound
 * tree. A refresh sends the bound tree, sort, filter and row cap to the remote ProductColor list
 * call and loads the answer into the result data set, which the shield panel then filters locally.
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
import com.jalratro.crosslink.product.document.intf.ProductColor;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.econnect.session.RemoteException;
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
import com.jalratro.workbench.security.client.SysUserPaHelper;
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
 * Each instance serves one pick. The constructors build the UI, selectEr sets the per-call options
 * before showing it, and the fields below hold the state that the actions, listeners and worker
 * hooks share.
 */
public class ProductColorSelectDialog extends JDialog {
	private CancelAction cancelAction = new CancelAction();

	private SelectAllAction selectAllAction = new SelectAllAction();

	private SelectAction selectAction = new SelectAction();

	private RefreshAction refreshAction = new RefreshAction();

	private ButtonGroup modeButtonGroup = new ButtonGroup();

	private JPanel modePanel;

	private JRadioButton advancedModeRadio;

	private JRadioButton simpleModeRadio;

	private SortListPanel sortListPanel;

	private ConditionTreePanel conditionTreePanel;

	private JSplitPane splitPane;

	private JPanel actionPanel;

	private JPanel filterHostPanel;

	private JPanel searchConditionsPanel;

	private JPanel maxRowsGapPanel;

	private JPanel southPanel;

	private JPanel spacerPanel;

	private JButton cancelButton;

	private StorageDataSet specDataSet;

	private StorageDataSet specGroupDataSet;

	private StorageDataSet brandDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet sysCodeDataSet;

	private StorageDataSet resultDataSet;

	private JButton selectAllButton;

	private JButton refreshButton;

	private JPanel centerPanel;

	private com.jalratro.workbench.panelbase.DataSetFilterPanel simpleFilterPanel;

	private JdbTable listTable;

	private TableScrollPane tableScrollPane;

	private JButton selectButton;

	private JPanel listPanel;

	private JPanel eastButtonPanel;

	private JPanel listStatusPanel;

	private JLabel maxRowsLabel;

	private JSpinner maxRowsSpinner;

	private JLabel rowCountCaptionLabel;

	private JLabel rowCountLabel;

	private com.jalratro.workbench.panelbase.DataSetFilterPanel shieldFilterPanel;

	/**
	 * Read from a system parameter in loadReferenceData. When true, applyReferenceData adds a
	 * status condition to the bound tree and trims the status pick list of the simple filter.
	 */
	private boolean shieldInactiveProduct = false;

	/**
	 * Runs both the reference-data load and each list request. RefreshAction does not start a
	 * request while this worker is busy.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * True until the reference-data hook runs. windowOpened checks it, so the load is started only
	 * while it is still pending.
	 */
	private boolean initPending = true;

	/**
	 * Set by selectEr. It decides the table's selection mode and whether Select All can be
	 * enabled.
	 */
	private boolean multiSelect = false;

	/**
	 * Stays null unless SelectAction fills it, so a cancel or a window close makes select return
	 * null.
	 */
	private RecordSet selectedRecords;

	/**
	 * Static, so a cap lowered by MANDATORY_MAX_ROWS in initDialog carries over to every later
	 * dialog in the same JVM. Because it only ever takes the minimum, a parameter of 500 makes it
	 * 500 from then on, while 2000 leaves it at 1000.
	 */
	private static int defaultMaxRows = 1000;

	/**
	 * Permission flags filled by loadReferenceData and read by applyReferenceData to hide the
	 * price columns.
	 */
	private boolean retailPriceView = false;

	private boolean salesPriceView = false;

	private boolean purchasePriceView = false;

	/**
	 * The dialog's own tree. selectEr unmarshals the caller's tree into it, and every refresh
	 * sends it as the bound condition.
	 */
	private ConditionTree boundTree = new ConditionTree();

	/**
	 * Optional starting values for the simple filter, keyed by column name. The initializer casts
	 * each value to String, so non-String values throw there.
	 */
	private HashMap<String, Object> presetValues = null;

	/**
	 * When true, the reference-data hook triggers one refresh as soon as the loaded data has been
	 * applied.
	 */
	private boolean autoRefresh = false;

	/**
	 * Convenience overload with no interface key and no preset values.
	 */
	public static RecordSet select(Component parent, ConditionTree boundTree,
			boolean multiSelect, boolean autoRefresh) {
		return selectEr(parent, null, null, boundTree, null, multiSelect, autoRefresh);
	}

	public static RecordSet select(Component parent, ConditionTree boundTree,
			HashMap<String, Object> presetValues, boolean multiSelect, boolean autoRefresh) {
		return selectEr(parent, null, null, boundTree, presetValues, multiSelect, autoRefresh);
	}

	public static RecordSet selectEr(Component parent, String interfaceKey, Object interfaceValue,
			ConditionTree boundTree, boolean multiSelect, boolean autoRefresh) {
		return selectEr(parent, interfaceKey, interfaceValue, boundTree, null, multiSelect, autoRefresh);
	}

	/**
	 * Creates the dialog under the nearest window owner, applies the per-call options and blocks
	 * until the modal dialog closes. It returns the rows gathered by SelectAction, or null on
	 * cancel or close.
	 */
	public static RecordSet selectEr(Component parent, String interfaceKey, Object interfaceValue,
			ConditionTree boundTree, HashMap<String, Object> presetValues, boolean multiSelect, boolean autoRefresh) {
		ProductColorSelectDialog dialog;

		if (parent instanceof Dialog) {
			dialog = new ProductColorSelectDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			dialog = new ProductColorSelectDialog((Frame) parent);
		} else {
			// Find the nearest enclosing dialog or frame to own this dialog.
			Container owner;
			// Walks up the container chain starting from parent's own parent. It stops at the
			// first Dialog or Frame, or at null when parent sits in no window; in that case the
			// dialog is created without an owner.
			for (owner = parent.getParent(); owner != null
					&& !(owner instanceof Dialog
							|| owner instanceof Frame); owner = owner.getParent()) {
			}

			if (owner != null) {
				if (owner instanceof Dialog) {
					dialog = new ProductColorSelectDialog((Dialog) owner);
				} else {
					dialog = new ProductColorSelectDialog((Frame) owner);
				}
			} else {
				dialog = new ProductColorSelectDialog();
			}
		}

		// Centres on the parent component itself, even when the owner is a window further up the
		// chain.
		dialog.setLocationRelativeTo(parent);
		if (boundTree != null) {
			// The tree is copied by marshal and unmarshal into the dialog's own tree instance. Any
			// status node that applyReferenceData adds therefore changes that instance and not the
			// caller's object.
			dialog.boundTree.unmarshal(boundTree.marshal());
		}
		dialog.presetValues = presetValues;
		dialog.multiSelect = multiSelect;
		// The selection mode must be set before setVisible, because the modal call does not return
		// until the dialog closes.
		if (multiSelect) {
			dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		dialog.autoRefresh = autoRefresh;
		// Reset before showing, so the return value reflects only this opening.
		dialog.selectedRecords = null;
		// Blocks here because buildComponents made the dialog modal. SelectAction or CancelAction
		// dispose it, and that lets this call return.
		dialog.setVisible(true);
		return dialog.selectedRecords;
	}

	/**
	 * Syncs the Select and Select All actions and the row count label with the current table and
	 * data set. It is called from the load hooks and from the worker's corrector and resumer, not
	 * on every selection change.
	 */
	private void updateButtonStates() {
		boolean hasSelection = listTable.getSelectedRowCount() > 0;
		// Select All can be enabled only in multi-select mode with at least one row loaded, so it
		// stays disabled with single selection.
		boolean canSelectAll = multiSelect
				&& resultDataSet.getRowCount() > 0;

		selectAction.setEnabled(hasSelection);
		selectAllAction.setEnabled(canSelectAll);
		rowCountLabel.setText(new StringBuilder().append(resultDataSet.rowCount()).toString());
	}

	/**
	 * Builds the UI, loads the saved filter configurations, applies the row cap and binds the hot
	 * keys. Each constructor calls it once.
	 */
	private void initDialog() {
		setBounds(0, 0, 700, 500);

		// Failures while building the UI or configuring the simple filter are only printed, so
		// construction carries on.
		try {
			buildComponents();

			simpleFilterPanel.leftGap = 5;
			simpleFilterPanel.bottomGap = 5;
			// The configuration key is the class name in slash form plus '#' and the panel name,
			// e.g.
			// com/jalratro/crosslink/product/document/client/ProductColorSelectDialog#filterSimplePanel.
			simpleFilterPanel.loadConfig(resultDataSet, new StringBuilder()
					.append(ProductColorSelectDialog.class.getName().replace('.', '/'))
					.append("#").append(simpleFilterPanel.getName()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		shieldFilterPanel.loadConfig(resultDataSet, new StringBuilder()
				.append(ProductColorSelectDialog.class.getName().replace('.', '/'))
				.append("#").append(shieldFilterPanel.getName()).toString());
		// Any change in the shield panel refilters the table's data set. That re-applies
		// ListDataSetRowFilterListener to the rows already loaded, without a new remote call.
		shieldFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {

			@Override
			public void filter(ReadRow row) {
				listTable.getDataSet().refilter();
			}

		});

		// A missing or non-numeric parameter leaves maxRows at 0, which means there is no
		// mandatory cap.
		int maxRows = 0;
		try {
			maxRows = Integer.parseInt(SysParameterHelper.getValue("MANDATORY_MAX_ROWS"));
		} catch (Exception e) {
		}
		// With a cap, the spinner is bounded to 1..cap and the default cannot exceed it; e.g. a
		// cap of 300 gives a default of 300 and a range of 1 to 300. Without a cap the spinner
		// keeps the unbounded number model that new JSpinner() creates.
		if (maxRows > 0) {
			defaultMaxRows = Math.min(defaultMaxRows, maxRows);
			SpinnerNumberModel model = (SpinnerNumberModel) maxRowsSpinner.getModel();
			model.setMinimum(1);
			model.setMaximum(maxRows);
		}
		maxRowsSpinner.setValue(defaultMaxRows);

		pack();

		// Hot keys are configured as "KEY=STROKE" pairs separated by ';'.
		String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
		// Parses entries such as "SL=F5;ES=ESC" into {SL=F5, ES=ESC}.
		HashMap<String, String> map = new HashMap<String, String>();
		if (hotKeys.length() > 0) {
			for (String item : hotKeys.split(";")) {
				// Skips any entry with no '=' or with '=' as its last character, so "SL" and "SL="
				// are ignored. An empty entry is also skipped, because its indexOf of -1 equals
				// length - 1. Only the first '=' splits key from stroke, so a value may itself
				// contain '='.
				if (item.length() != 0 && item.indexOf('=') < 0
						|| item.indexOf('=') == item.length() - 1) {
					continue;
				}

				int index = item.indexOf('=');
				map.put(item.substring(0, index), item.substring(index + 1));
			}
		}
		// Parallel arrays: the configured key at index i binds actions[i] and falls back to
		// defaults[i].
		String[] keys = new String[] { "SL", "ES" };
		String[] defaults = new String[] { "F9", "ESC" };
		Action[] actions = new Action[] { selectAction, cancelAction };
		InputMap inputMap = ((JComponent) getContentPane()).getInputMap(
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();

		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String value = map.get(key);
			KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(value);

			// A configured stroke that cannot be parsed leaves that action with no hot key at all.
			// Only an absent entry falls back to the default stroke.
			if (keyStroke == null) {
				if (value != null) {
					continue;
				}

				keyStroke = KeyStrokeHelper.buildKeyStroke(defaults[i]);
			}

			// Registered on the content pane under WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the key
			// works while any child of the dialog has focus.
			inputMap.put(keyStroke, key);
			actionMap.put(key, actions[i]);
		}

		HelpManager.getDefault().registerHelpKey(getRootPane(),
				getClass().getName());
		// Pressing Enter in the dialog fires Refresh rather than Select.
		getRootPane().setDefaultButton(refreshButton);
	}

	public ProductColorSelectDialog() {
		super();
		initDialog();
	}

	public ProductColorSelectDialog(Dialog owner) {
		super(owner);
		initDialog();
	}

	public ProductColorSelectDialog(Frame owner) {
		super(owner);
		initDialog();
	}

	/**
	 * Creates the six data sets, defines the result columns with their lookups and lays out the
	 * panels. The lookup data sets stay empty until applyReferenceData fills them.
	 */
	private void buildComponents() throws Exception {
		Column column;

		sysCodeDataSet = new StorageDataSet();
		specGroupDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		brandDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		resultDataSet = new StorageDataSet();

		// Every row of the result data set must pass the shield panel before it appears in the
		// table.
		resultDataSet.addRowFilterListener(new ListDataSetRowFilterListener());

		// Columns given setVisible(0) stay in the data set but are hidden in the table. The model
		// string ties each column to a TABLE.COLUMN name.
		column = new Column();
		column.setVisible(0);
		column.setModel("PROD_CLS.PROD_CLS_ID");

		Column aProd_cls_code_Column = new Column();

		aProd_cls_code_Column.setModel("PROD_CLS.PROD_CLS_CODE");

		Column aProd_name_Column = new Column();

		aProd_name_Column.setModel("PROD_CLS.PROD_NAME");

		Column prod_cat_id_Column = new Column();

		prod_cat_id_Column.setVisible(0);
		prod_cat_id_Column.setModel("PROD_CLS.PROD_CAT_ID");

		Column brand_id_Column = new Column();

		brand_id_Column.setVisible(0);
		brand_id_Column.setModel("PROD_CLS.BRAND_ID");

		Column brand_name_Column = new Column();

		// Lookup column: each result row's BRAND_ID is matched against brandDataSet's BRAND_ID,
		// and the matched row's BRAND_NAME is shown.
		brand_name_Column.setPickList(new PickListDescriptor(brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
				new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		brand_name_Column.setModel("BRAND.BRAND_NAME");

		Column gender_Column = new Column();

		gender_Column.setVisible(0);
		gender_Column.setModel("PROD_CLS.GENDER");

		Column model_Column = new Column();

		model_Column.setModel("PROD_CLS.MODEL");

		Column sub_model_Column = new Column();

		sub_model_Column.setModel("PROD_CLS.SUB_MODEL");

		Column main_style_Column = new Column();

		main_style_Column.setVisible(0);
		main_style_Column.setModel("PROD_CLS.MAIN_STYLE");

		Column assis_style_Column = new Column();

		assis_style_Column.setVisible(0);
		assis_style_Column.setModel("PROD_CLS.ASSIS_STYLE");

		Column sub_style_Column = new Column();

		sub_style_Column.setVisible(0);
		sub_style_Column.setModel("PROD_CLS.SUB_STYLE");

		Column edition_Column = new Column();

		edition_Column.setVisible(0);
		edition_Column.setModel("PROD_CLS.EDITION");

		Column uom_Column = new Column();

		uom_Column.setVisible(0);
		uom_Column.setModel("PROD_CLS.UOM");

		Column qty_digit_Column = new Column();

		qty_digit_Column.setModel("PROD_CLS.QTY_DIGIT");
		qty_digit_Column.setVisible(0);

		Column year_val_Column = new Column();

		year_val_Column.setModel("PROD_CLS.YEAR_VAL");

		Column season_Column = new Column();

		season_Column.setVisible(0);
		season_Column.setModel("PROD_CLS.SEASON");

		Column aSales_date_Column = new Column();

		aSales_date_Column.setVisible(0);
		aSales_date_Column.setModel("PROD_CLS.SALES_DATE");

		Column aExpd_date_Column = new Column();

		aExpd_date_Column.setVisible(0);
		aExpd_date_Column.setModel("PROD_CLS.EXPD_DATE");

		Column mkt_sort_Column = new Column();

		mkt_sort_Column.setVisible(0);
		mkt_sort_Column.setModel("PROD_CLS.MKT_SORT");

		Column mkt_type_Column = new Column();

		mkt_type_Column.setVisible(0);
		mkt_type_Column.setModel("PROD_CLS.MKT_TYPE");

		Column out_mtrl_Column = new Column();

		out_mtrl_Column.setVisible(0);
		out_mtrl_Column.setModel("PROD_CLS.OUT_MTRL");

		Column in_mtrl_Column = new Column();

		in_mtrl_Column.setVisible(0);
		in_mtrl_Column.setModel("PROD_CLS.IN_MTRL");

		Column end_of_pdn_Column = new Column();

		end_of_pdn_Column.setVisible(0);
		end_of_pdn_Column.setModel("PROD_CLS.END_OF_PDN");

		Column mfr_id_column = new Column();

		mfr_id_column.setVisible(0);
		mfr_id_column.setModel("PROD_CLS.MFR_ID");

		Column prod_std_Column = new Column();

		prod_std_Column.setVisible(0);
		prod_std_Column.setModel("PROD_CLS.PROD_STD");

		Column prod_grd_Column = new Column();

		prod_grd_Column.setVisible(0);
		prod_grd_Column.setModel("PROD_CLS.PROD_GRD");

		Column stylist_id_Column = new Column();

		stylist_id_Column.setVisible(0);
		stylist_id_Column.setModel("PROD_CLS.STYLIST_ID");

		Column stylist_code_Column = new Column();

		stylist_code_Column.setVisible(0);
		stylist_code_Column.setModel("STYLIST.STYLIST_CODE");

		Column stylist_name_Column = new Column();

		stylist_name_Column.setVisible(0);
		stylist_name_Column.setModel("STYLIST.STYLIST_NAME");

		Column is_sample_Column = new Column();

		is_sample_Column.setVisible(0);
		is_sample_Column.setModel("PROD_CLS.IS_SAMPLE");

		Column is_sample_desc_Column = new Column();

		is_sample_desc_Column.setPickList(new PickListDescriptor(
				sysCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "IS_SAMPLE" },
				"DESCRIPTION", true));
		is_sample_desc_Column.setVisible(0);
		is_sample_desc_Column.setModel("SYS_CODE_DESC.IS_SAMPLE_DESC");

		Column sample_num_Column = new Column();

		sample_num_Column.setVisible(0);
		sample_num_Column.setModel("PROD_CLS.SAMPLE_NUM");

		Column prod_link_Column = new Column();

		prod_link_Column.setVisible(0);
		prod_link_Column.setModel("PROD_CLS.PROD_LINK");

		Column aInput_code_Column = new Column();

		aInput_code_Column.setModel("PROD_CLS.INPUT_CODE");

		Column shared_Column = new Column();

		shared_Column.setVisible(0);
		shared_Column.setModel("PROD_CLS.SHARED");

		Column aUid_adopted_Column = new Column();

		aUid_adopted_Column.setModel("PROD_CLS.UID_ADOPTED");
		aUid_adopted_Column.setVisible(0);

		Column aUid_adopted_desc_Column = new Column();

		aUid_adopted_desc_Column.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
		// The SYS_CODE_DESC columns all look up sysCodeDataSet by CODE, each from its own
		// destination column (here UID_ADOPTED). sysCodeDataSet is filled from the BOOLEAN record
		// set.
		aUid_adopted_desc_Column.setPickList(new PickListDescriptor(
				sysCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "UID_ADOPTED" },
				"DESCRIPTION", true));

		Column ctrl_unit_id_Column = new Column();

		ctrl_unit_id_Column.setVisible(0);
		ctrl_unit_id_Column.setModel("PROD_CLS.CTRL_UNIT_ID");

		Column ctrl_unit_code_Column = new Column();

		ctrl_unit_code_Column.setVisible(0);
		ctrl_unit_code_Column.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

		Column ctrl_unit_name_Column = new Column();

		ctrl_unit_name_Column.setVisible(0);
		ctrl_unit_name_Column.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

		Column seq_num_Column = new Column();

		seq_num_Column.setVisible(0);
		seq_num_Column.setModel("PROD_CLS.SEQ_NUM");

		Column description_Column = new Column();

		description_Column.setVisible(0);
		description_Column.setModel("PROD_CLS.DESCRIPTION");

		Column multi_color_Column = new Column();

		multi_color_Column.setVisible(0);
		multi_color_Column.setModel("PROD_CLS.MULTI_COLOR");

		Column multi_color_desc_Column = new Column();

		multi_color_desc_Column.setPickList(new PickListDescriptor(
				sysCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MULTI_COLOR" },
				"DESCRIPTION", true));
		multi_color_desc_Column.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");

		Column color_id_Column = new Column();

		color_id_Column.setVisible(0);
		color_id_Column.setModel("COLOR.COLOR_ID");

		Column color_code_Column = new Column();

		// Code and name both resolve COLOR_ID against colorDataSet, each showing a different field
		// of the same matched row.
		color_code_Column.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		color_code_Column.setModel("COLOR.COLOR_CODE");

		Column color_name_Column = new Column();

		color_name_Column.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		color_name_Column.setModel("COLOR.COLOR_NAME");

		Column multi_spec_Column = new Column();

		multi_spec_Column.setVisible(0);
		multi_spec_Column.setModel("PROD_CLS.MULTI_SPEC");

		Column multi_spec_desc_Column = new Column();

		multi_spec_desc_Column.setPickList(new PickListDescriptor(
				sysCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MULTI_SPEC" },
				"DESCRIPTION", true));
		multi_spec_desc_Column.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

		Column spec_grp_id_Column = new Column();

		spec_grp_id_Column.setVisible(0);
		spec_grp_id_Column.setModel("PROD_CLS.SPEC_GRP_ID");

		Column spec_grp_name_Column = new Column();

		spec_grp_name_Column.setPickList(new PickListDescriptor(
				specGroupDataSet, new String[] { "SPEC_GRP_ID" },
				new String[] { "SPEC_GRP_NAME" },
				new String[] { "SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));
		spec_grp_name_Column.setVisible(0);
		spec_grp_name_Column.setModel("SPEC_GRP.SPEC_GRP_NAME");

		Column spec_id_Column = new Column();

		spec_id_Column.setVisible(0);
		spec_id_Column.setModel("SPEC.SPEC_ID");

		Column spec_code_Column = new Column();

		// The three spec columns likewise share specDataSet, keyed on SPEC_ID.
		spec_code_Column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		spec_code_Column.setVisible(0);
		spec_code_Column.setModel("SPEC.SPEC_CODE");

		Column spec_num_Column = new Column();

		spec_num_Column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		spec_num_Column.setVisible(0);
		spec_num_Column.setModel("SPEC.SPEC_NUM");

		Column spec_name_Column = new Column();

		spec_name_Column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		spec_name_Column.setVisible(0);
		spec_name_Column.setModel("SPEC.SPEC_NAME");

		Column stk_adopted_Column = new Column();

		stk_adopted_Column.setVisible(0);
		stk_adopted_Column.setModel("PROD_CLS.STK_ADOPTED");

		Column stk_adopted_desc_Column = new Column();

		stk_adopted_desc_Column.setPickList(new PickListDescriptor(
				sysCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "STK_ADOPTED" },
				"DESCRIPTION", true));
		stk_adopted_desc_Column.setVisible(0);
		stk_adopted_desc_Column.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");

		Column aProd_status_Column = new Column();

		aProd_status_Column.setVisible(0);
		aProd_status_Column.setModel("PROD_CLS.PROD_STATUS");

		Column opr_id_Column = new Column();

		opr_id_Column.setVisible(0);
		opr_id_Column.setModel("PROD_CLS.OPR_ID");

		Column opr_code_Column = new Column();

		opr_code_Column.setVisible(0);
		opr_code_Column.setModel("OPR.OPR_CODE");

		Column opr_name_Column = new Column();

		opr_name_Column.setVisible(0);
		opr_name_Column.setModel("OPR.OPR_NAME");

		Column upd_time_Column = new Column();

		upd_time_Column.setVisible(0);
		upd_time_Column.setModel("PROD_CLS.UPD_TIME");

		Column sales_mode_Column = new Column();

		sales_mode_Column.setVisible(0);
		sales_mode_Column.setModel("UNIT_PROD_CLS.SALES_MODE");

		// The price columns are hidden here for every user. applyReferenceData looks them up by
		// the names RT_UNIT_PRICE, WS_UNIT_PRICE and PU_UNIT_PRICE.
		Column a_rt_unit_price_Column = new Column();

		a_rt_unit_price_Column.setVisible(0);
		a_rt_unit_price_Column.setModel("UNIT_PROD_CLS.RT_UNIT_PRICE");

		Column a_ws_unit_price_Column = new Column();

		a_ws_unit_price_Column.setVisible(0);
		a_ws_unit_price_Column.setModel("UNIT_PROD_CLS.WS_UNIT_PRICE");

		Column a_pu_unit_price_Column = new Column();

		a_pu_unit_price_Column.setVisible(0);
		a_pu_unit_price_Column.setModel("UNIT_PROD_CLS.PU_UNIT_PRICE");

		Column vender_id_Column = new Column();

		vender_id_Column.setVisible(0);
		vender_id_Column.setModel("VENDER.VENDER_ID");

		Column vender_code_Column = new Column();

		vender_code_Column.setVisible(0);
		vender_code_Column.setModel("VENDER.VENDER_CODE");

		Column vender_name_Column = new Column();

		vender_name_Column.setVisible(0);
		vender_name_Column.setModel("VENDER.VENDER_NAME");
		// The array order sets the column order. ConditionItemsHelper and SortItemsHelper later
		// build the advanced-mode choices from this same column set.
		resultDataSet.setColumns(new Column[] {
				column,
				aProd_cls_code_Column,
				aProd_name_Column,
				prod_cat_id_Column,
				brand_id_Column,
				brand_name_Column,
				gender_Column,
				model_Column,
				sub_model_Column,
				main_style_Column,
				assis_style_Column,
				sub_style_Column,
				edition_Column,
				uom_Column,
				qty_digit_Column,
				year_val_Column,
				season_Column,
				aSales_date_Column,
				aExpd_date_Column,
				mkt_sort_Column,
				mkt_type_Column,
				out_mtrl_Column,
				in_mtrl_Column,
				end_of_pdn_Column,
				mfr_id_column,
				prod_std_Column,
				prod_grd_Column,
				stylist_id_Column,
				stylist_code_Column,
				stylist_name_Column,
				is_sample_Column,
				sample_num_Column,
				prod_link_Column,
				aInput_code_Column,
				shared_Column,
				ctrl_unit_id_Column,
				ctrl_unit_code_Column,
				ctrl_unit_name_Column,
				seq_num_Column,
				description_Column,
				multi_color_Column,
				multi_color_desc_Column,
				color_id_Column,
				color_code_Column,
				color_name_Column,
				multi_spec_Column,
				multi_spec_desc_Column,
				spec_grp_id_Column,
				spec_grp_name_Column,
				spec_id_Column,
				spec_code_Column,
				spec_num_Column,
				spec_name_Column,
				stk_adopted_Column,
				aUid_adopted_Column,
				aUid_adopted_desc_Column,
				aProd_status_Column,
				opr_id_Column,
				opr_code_Column,
				opr_name_Column,
				upd_time_Column,
				sales_mode_Column,
				a_rt_unit_price_Column,
				a_ws_unit_price_Column,
				a_pu_unit_price_Column,
				vender_id_Column,
				vender_code_Column,
				vender_name_Column });
		// Opened while empty so the table can bind to it; RefreshAction fills it later.
		resultDataSet.open();

		this.setName("productSelectDialog");
		getContentPane().setLayout(new BorderLayout());
		addWindowListener(new ThisWindowListener());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(true);
		// Modal, so setVisible in selectEr blocks until dispose is called.
		setModal(true);

		setTitle(DataModel.getDefault().getCaption("PRODUCT_COLOR_SELECT"));
		eastButtonPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();

		// Gaps of 5 pixels surround rows 1, 3 and 5. The spacer at row 4 has weighty 1.0 and takes
		// all spare height, which keeps Select and Cancel at the top and pushes Select All to the
		// bottom.
		layout.columnWidths = new int[] { 5, 0, 5 };
		layout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
		eastButtonPanel.setLayout(layout);
		getContentPane().add(eastButtonPanel, BorderLayout.EAST);
		selectButton = new JButton();
		selectButton.setAction(selectAction);
		eastButtonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		eastButtonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		eastButtonPanel.add(spacerPanel, new GridBagConstraints(1, 4, 1, 1,
				0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		selectAllButton = new JButton();
		selectAllButton.setAction(selectAllAction);
		eastButtonPanel.add(selectAllButton, new GridBagConstraints(1, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel);

		listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());
		listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(listPanel);
		tableScrollPane = new TableScrollPane();
		listPanel.add(tableScrollPane);
		listTable = new JdbTable();
		listTable.setName("listTable");
		listTable.addMouseListener(new ListTableMouseListener());
		listTable.setDataSet(resultDataSet);
		listTable.setEditable(false);
		// Sized in row heights; e.g. a 16-pixel row gives 400 by 240 pixels.
		tableScrollPane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 25, listTable.getRowHeight() * 15));
		tableScrollPane.setViewportView(listTable);
		listStatusPanel = new JPanel();
		listPanel.add(listStatusPanel, BorderLayout.SOUTH);
		GridBagLayout grid2 = new GridBagLayout();

		grid2.rowHeights = new int[] { 5, 0, 5 };
		// The label and spinner sit at columns 1 and 2. The gap panel at column 3 has weightx 1.0
		// and pushes the row count caption and value to the right edge.
		grid2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		listStatusPanel.setLayout(grid2);
		maxRowsLabel = new JLabel();
		listStatusPanel.add(maxRowsLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
		maxRowsSpinner = new JSpinner();
		((JSpinner.NumberEditor) maxRowsSpinner.getEditor()).getTextField()
				.setColumns(7);
		listStatusPanel.add(maxRowsSpinner, new GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		maxRowsGapPanel = new JPanel();
		maxRowsGapPanel.setLayout(new BorderLayout());
		listStatusPanel.add(maxRowsGapPanel, new GridBagConstraints(3, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rowCountCaptionLabel = new JLabel();
		listStatusPanel.add(rowCountCaptionLabel, new GridBagConstraints(4, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rowCountCaptionLabel.setText(DataModel.getDefault().getLabel(
				"ROW_COUNT"));
		rowCountLabel = new JLabel();
		listStatusPanel.add(rowCountLabel, new GridBagConstraints(5, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rowCountLabel.setText("0");

		searchConditionsPanel = new JPanel();
		searchConditionsPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SEARCH_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		searchConditionsPanel.setLayout(new BorderLayout());
		centerPanel.add(searchConditionsPanel, BorderLayout.NORTH);
		filterHostPanel = new JPanel();
		GridBagLayout grid = new GridBagLayout();

		filterHostPanel.setLayout(grid);
		searchConditionsPanel.add(filterHostPanel);
		simpleFilterPanel = new com.jalratro.workbench.panelbase.DataSetFilterPanel();
		simpleFilterPanel.setName("filterSimplePanel");
		// The simple and advanced filters share this host: row 0 holds the simple panel and row 1
		// the initially hidden split pane. The mode radios toggle which one is visible.
		filterHostPanel.add(simpleFilterPanel, new GridBagConstraints(0, 0, 1,
				1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		splitPane = new JSplitPane();
		// The condition tree gets 80% of any extra width.
		splitPane.setResizeWeight(0.8);
		splitPane.setOneTouchExpandable(true);
		splitPane.setVisible(false);
		filterHostPanel.add(splitPane, new GridBagConstraints(0, 1, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		conditionTreePanel = new ConditionTreePanel();
		splitPane.setLeftComponent(conditionTreePanel);
		sortListPanel = new SortListPanel();
		splitPane.setRightComponent(sortListPanel);
		actionPanel = new JPanel();
		GridBagLayout grid1 = new GridBagLayout();

		grid1.columnWidths = new int[] { 5, 0, 5 };
		// Refresh, Simple and Advanced occupy rows 0, 2 and 4. modePanel at row 5 has weighty 1.0
		// and keeps them packed at the top.
		grid1.rowHeights = new int[] { 0, 5, 0, 5, 5, 5 };
		actionPanel.setLayout(grid1);
		searchConditionsPanel.add(actionPanel, BorderLayout.EAST);
		refreshButton = new JButton();
		actionPanel.add(refreshButton, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		refreshButton.setAction(refreshAction);
		simpleModeRadio = new JRadioButton();
		simpleModeRadio.addActionListener(new SimpleModeRadioActionListener());
		modeButtonGroup.add(simpleModeRadio);
		simpleModeRadio.setSelected(true);
		simpleModeRadio.setText(DataModel.getDefault().getCaption("SIMPLE_MODE"));
		actionPanel.add(simpleModeRadio, new GridBagConstraints(1, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		advancedModeRadio = new JRadioButton();
		advancedModeRadio.addActionListener(new AdvancedModeRadioActionListener());
		modeButtonGroup.add(advancedModeRadio);
		advancedModeRadio.setText(DataModel.getDefault().getCaption("ADVANCED_MODE"));
		actionPanel.add(advancedModeRadio, new GridBagConstraints(1, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		modePanel = new JPanel();
		modePanel.setLayout(new BorderLayout());
		actionPanel.add(modePanel, new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		shieldFilterPanel = new com.jalratro.workbench.panelbase.DataSetFilterPanel();
		shieldFilterPanel.setName("shieldPanel");
		shieldFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		// The shield panel's conditions filter loaded rows locally through
		// ListDataSetRowFilterListener, whereas the search conditions above are sent with the
		// request.
		centerPanel.add(shieldFilterPanel, BorderLayout.SOUTH);
		southPanel = new JPanel();
		// Handed to wireWorker.attachDesktop in windowOpened, together with the east button panel
		// and the centre panel.
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		southPanel.setLayout(new BorderLayout());
	}

	/**
	 * Runs as the worker's task when the window first opens. As side effects it sets the three
	 * price-view flags and shieldInactiveProduct. It returns six record sets by index: 0 BOOLEAN
	 * codes, 1 colors, 2 spec groups, 3 specs, 4 brands and 5 PROD_STATUS codes.
	 */
	private Object loadReferenceData() throws Exception {
		VariantHolder message = new VariantHolder();

		// The same message holder is reused for all three checks, and its content is not read
		// here.
		retailPriceView = SysUserPaHelper.validate(null, "RETAIL_PRICE_VIEW",
				Global.UNKNOWN_ID, message);
		salesPriceView = SysUserPaHelper.validate(null, "SALES_PRICE_VIEW",
				Global.UNKNOWN_ID, message);
		purchasePriceView = SysUserPaHelper.validate(null, "PURCHASE_PRICE_VIEW",
				Global.UNKNOWN_ID, message);

		RecordSet[] result = new RecordSet[6];
		result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[1] = ColorHelper.getRecordSet();
		result[2] = SpecGroupHelper.getRecordSet();
		result[3] = SpecHelper.getRecordSet();
		result[4] = BrandHelper.getRecordSet();
		result[5] = SysCodeHelper.getRecordSet("PROD_STATUS");

		shieldInactiveProduct = BoolStr.getBoolean(SysParameterHelper.getValue("SHIELD_INACTIVE_PRODUCT"));

		return result;
	}

	/**
	 * Runs in the worker hook after loadReferenceData, with that method's array as dataBundle, and
	 * relies on the flags it has just set. An exception stops the remaining steps; the hook shows
	 * the error.
	 */
	private void applyReferenceData(Object dataBundle) throws Exception {
		if (!retailPriceView) {
			resultDataSet.getColumn("RT_UNIT_PRICE").setVisible(0);
		}
		if (!salesPriceView) {
			resultDataSet.getColumn("WS_UNIT_PRICE").setVisible(0);
		}
		if (!purchasePriceView) {
			resultDataSet.getColumn("PU_UNIT_PRICE").setVisible(0);
		}

		// Filling the lookup data sets lets the pick-list columns resolve their display values.
		DataSetHelper.loadFromRecordSet(sysCodeDataSet,
				((RecordSet[]) dataBundle)[0]);
		DataSetHelper.loadFromRecordSet(colorDataSet,
				((RecordSet[]) dataBundle)[1]);
		DataSetHelper.loadFromRecordSet(specGroupDataSet,
				((RecordSet[]) dataBundle)[2]);
		DataSetHelper.loadFromRecordSet(specDataSet,
				((RecordSet[]) dataBundle)[3]);
		DataSetHelper.loadFromRecordSet(brandDataSet,
				((RecordSet[]) dataBundle)[4]);

		ArrayList itemList = new ArrayList();
		ArrayList sortItemList = new ArrayList();

		// Builds the advanced-mode condition and sort choices from the result data set's columns.
		ConditionItemsHelper.load(itemList, resultDataSet, null);
		SortItemsHelper.load(sortItemList, resultDataSet, null);
		conditionTreePanel.setItems(itemList);
		sortListPanel.setItems(sortItemList);
		
		// Adds PROD_STATUS = "A" to the bound tree, so it applies to every refresh whatever filter
		// the user builds.
		if (shieldInactiveProduct) {
			ConditionLeafNode node = new ConditionLeafNode("PROD_STATUS",
					22, "=");
			node.setString("A");

			// There are three cases. With no root, the node becomes the root. An AND root gets the
			// node as its last child. Any other root, e.g. a single leaf BRAND_ID = x or an OR
			// node, is wrapped as AND(old root, node).
			if (boundTree.getRoot() == null) {
				boundTree.setRoot(node);
			} else if (boundTree.getRoot() instanceof ConditionJointNode
					&& ((ConditionJointNode) boundTree.getRoot()).joinType
					.equals("AND")) {
				boundTree.addChildLast(boundTree.getRoot(), node);
			} else {
				ConditionNode filterRoot = boundTree.getRoot();

				boundTree.setRoot(new ConditionJointNode("AND"));
				boundTree.addChildLast(boundTree.getRoot(), filterRoot);
				boundTree.addChildLast(boundTree.getRoot(), node);
			}

			// Removes the pick-list rows with CODE "I" and with a null CODE from the simple
			// filter's PROD_STATUS$DESC list, so those values cannot be picked there. Each locate
			// deletes only the first matching row.
			simpleFilterPanel.adjuster = new DataSetFilterPanel.Adjuster() {
				@Override
				public void adjust(DataSet filterDataSet) {
					com.borland.dx.dataset.Column descColumn = filterDataSet.hasColumn("PROD_STATUS$DESC");

					if (descColumn != null) {
						DataSet descDataSet = descColumn.getPickList()
								.getPickListDataSet();
						// The status codes "A"/"I" are used as given by the data model.
						DataRow row = new DataRow(descDataSet, "CODE");

						row.setString("CODE", "I");
						if (descDataSet.locate(row, Locate.FIRST)) {
							descDataSet.deleteRow();
						}

						row.setString("CODE", null);
						if (descDataSet.locate(row, Locate.FIRST)) {
							descDataSet.deleteRow();
						}
					}
				}
			};
			simpleFilterPanel.adjustFilter();
		}

		// Runs when the simple filter is initialized. PROD_STATUS defaults to "A" whether or not
		// shieldInactiveProduct is set. presetValues are applied afterwards, so a PROD_STATUS
		// preset overrides that default. Each preset is written only when it is non-null and the
		// filter data set has that column.
		simpleFilterPanel.initializer = new DataSetFilterPanel.Initializer() {
			@Override
			public void initialize(DataSet dataSet) {
				if (simpleFilterPanel.getFilterDataSet().hasColumn("PROD_STATUS") != null) {
					dataSet.setString("PROD_STATUS", "A");
				}
				
				if (presetValues != null) {
					String prodClsCode = (String) presetValues.get("PROD_CLS_CODE");
					String prodName = (String) presetValues.get("PROD_NAME");
					String prodCatId = (String) presetValues.get("PROD_CAT_ID");
					String inputCode = (String) presetValues.get("INPUT_CODE");
					String brandId = (String) presetValues.get("BRAND_ID");
					String prodStatus = (String) presetValues.get("PROD_STATUS");
					
					if (prodClsCode != null && simpleFilterPanel.getFilterDataSet().hasColumn("PROD_CLS_CODE") != null) {
						dataSet.setString("PROD_CLS_CODE", prodClsCode);
					}
					if (brandId != null && simpleFilterPanel.getFilterDataSet().hasColumn("BRAND_ID") != null) {
						dataSet.setString("BRAND_ID", brandId);
					}
					if (prodName != null && simpleFilterPanel.getFilterDataSet().hasColumn("PROD_NAME") != null) {
						dataSet.setString("PROD_NAME", prodName);
					}
					if (prodCatId != null && simpleFilterPanel.getFilterDataSet().hasColumn("PROD_CAT_ID") != null) {
						dataSet.setString("PROD_CAT_ID", prodCatId);
					}
					if (inputCode != null && simpleFilterPanel.getFilterDataSet().hasColumn("INPUT_CODE") != null) {
						dataSet.setString("INPUT_CODE", inputCode);
					}
					if (prodStatus != null && simpleFilterPanel.getFilterDataSet().hasColumn("PROD_STATUS") != null) {
						dataSet.setString("PROD_STATUS", prodStatus);
					}
				}
			}
		};
		simpleFilterPanel.initializeFilter();
	}

	/**
	 * Swaps the simple filter for the condition tree and sort list.
	 */
	private class AdvancedModeRadioActionListener implements
	ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			simpleFilterPanel.setVisible(false);
			splitPane.setVisible(true);

			// Deferred so the split pane has been laid out with a real size before the
			// proportional location is applied. A location of 1.0 puts the divider at the far
			// right, giving the condition tree the full width and collapsing the sort list.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					splitPane.setDividerLocation(1.0);
				}
			});
		}
	}

	/**
	 * Disposes without setting selectedRecords, so selectEr returns null.
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}

	/**
	 * Keeps a row when the shield panel matches it and hides it otherwise. This works only on rows
	 * already loaded.
	 */
	private class ListDataSetRowFilterListener implements RowFilterListener {

		@Override
		public void filterRow(ReadRow row, RowFilterResponse filterResponse) {
			if (shieldFilterPanel.match(row)) {
				filterResponse.add();
			} else {
				filterResponse.ignore();
			}
		}
	}

	private class ListTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double click acts as Select only while the Select action is enabled, that is,
			// after updateButtonStates last saw a selection.
			if (e.getClickCount() >= 2 && selectButton.isEnabled()) {
				selectButton.doClick();
			}
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The list is cleared first, so it stays empty even when the method returns early
			// below because of a panel error, an empty filter or a busy worker.
			resultDataSet.empty();

			ConditionTree filterTree;
			SortList sortList;

			// Simple mode has no sort choices, so an empty SortList is sent.
			if (simpleModeRadio.isSelected()) {
				filterTree = simpleFilterPanel.buildFilterTree();
				sortList = new SortList();
			} else {
				try {
					filterTree = conditionTreePanel.getTree();
					sortList = sortListPanel.getList();
				} catch (Exception f) {
					JOptionPane.showMessageDialog(ProductColorSelectDialog.this,
							ExceptionFormat.format(f),
							ProductColorSelectDialog.this.getTitle(),
							0);
					return;
				}
			}

			// The emptiness test comes after shear(). A tree left with a null root is refused with
			// a message and no request is sent.
			filterTree.shear();
			if (filterTree.getRoot() == null) {
				JOptionPane
				.showMessageDialog(
						ProductColorSelectDialog.this,
						DataModel
						.getDefault()
						.getSentence(
								"MSG_FILTER_CONDITON_IS_REQUIRED"),
								ProductColorSelectDialog.this.getTitle(),
								0);
				return;
			}

			// These are the request keys for the remote list call. bound is the dialog's tree,
			// possibly with the status node; sort and filter come from the active mode; maxRows is
			// the spinner value.
			HashMap<String, Object> request = new HashMap<String, Object>();

			request.put("bound", boundTree);
			request.put("sort", sortList);
			request.put("filter", filterTree);
			request.put("maxRows", (Integer) maxRowsSpinner.getValue());

			if (!wireWorker.isIdle()) {
				return;
			}

			// Performs the remote call: the stub fills result.value, and a false return becomes a
			// RemoteException carrying the returned message, which ends the work.
			class ListWorker implements WireWorker.Worker {
				public ListWorker(Object request) {
					this.request = request;
				}

				@Override
				public Object work() throws Throwable {
					VariantHolder result = new VariantHolder();
					// The holder starts with an empty TransientRecordSet before it is passed to
					// the stub.
					result.value = new TransientRecordSet();

					VariantHolder message = new VariantHolder();
					boolean classicOK = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
					.newStub(ProductColor.class).list(request, result,
							message);

					if (!classicOK) {
						throw new RemoteException((String) message.value);
					}

					return result.value;
				}

				private Object request;
			}
			wireWorker.setWorker(new ListWorker(request));

			// Loads the answer into the result data set, capped again at the spinner value as read
			// at this moment. It then moves to the first row when any arrived and updates the
			// buttons and row count.
			class ListHook implements WireWorker.Hook {
				@Override
				public void hook(Object resultObject) {
					// Detaches itself before loading, so this hook is not left installed on the
					// shared worker after its result is used.
					wireWorker.setHook(null);

					DataSetHelper.loadFromRecordSet(resultDataSet,
							(RecordSet) resultObject, true, null, (Integer) maxRowsSpinner.getValue());
					if (!resultDataSet.isEmpty()) {
						resultDataSet.first();
					}

					updateButtonStates();
				}
			}

			// Set after the worker and before start, replacing the reference-data hook installed
			// in windowOpened.
			wireWorker.setHook(new ListHook());
			wireWorker.start();
		}
	}

	private class SelectAction extends AbstractAction {
		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Without a selection nothing happens and the dialog stays open.
			if (listTable.getSelectedRow() < 0) {
				return;
			}

			// The record format is built from resultDataSet's metadata, so each record follows
			// that data set's column layout.
			RecordFormat recordFormat = new RecordFormat("@");

			DataSetHelper.saveMetaToRecordFormat(resultDataSet, recordFormat);
			selectedRecords = new RecordSet(recordFormat);
			selectedRecords.setTrace(false);

			DataRow row = new DataRow(resultDataSet);
			int[] selectedRows;

			// Selected indexes are table rows read through listTable's data set, so they follow
			// the rows the shield filter leaves visible. With single selection the array holds one
			// entry.
			int count = (selectedRows = listTable.getSelectedRows()).length;
			for (int index = 0; index < count; index++) {
				int rowIndex = selectedRows[index];
				listTable.getDataSet().getDataRow(rowIndex, row);

				Record record = new Record(recordFormat);

				DataSetHelper.saveRowToRecord(row, record);
				selectedRecords.append(record);
			}

			// Closing the modal dialog lets selectEr return the filled set.
			dispose();
		}
	}

	private class SelectAllAction extends AbstractAction {
		SelectAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only selects the rows; the user still has to press Select to return them.
			listTable.selectAll();
		}
	}

	/**
	 * Shows the simple filter again. The advanced panels keep their content while hidden, because
	 * only their visibility changes.
	 */
	private class SimpleModeRadioActionListener implements
	ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			simpleFilterPanel.setVisible(true);
			splitPane.setVisible(false);
		}
	}

	/**
	 * Starts the reference-data load the first time the window opens.
	 */
	private class ThisWindowListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			if (!initPending) {
				return;
			}

			wireWorker.attachDesktop(ProductColorSelectDialog.this.getTitle(),
					3, southPanel, new Component[] { eastButtonPanel,
					centerPanel });
			// After a failure or a resume, the action states and row count are recomputed from the
			// table.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable throwable) {
					updateButtonStates();
				}
			});
			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					updateButtonStates();
				}
			});
			// initPending is cleared first, so the load counts as done even if applyReferenceData
			// fails. The error is shown and the dialog stays usable.
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object resultObject) {
					initPending = false;
					try {
						applyReferenceData(resultObject);
					} catch (Exception f) {
						JOptionPane.showMessageDialog(ProductColorSelectDialog.this,
								ExceptionFormat.format(f),
								ProductColorSelectDialog.this.getTitle(),
								0);
					}

					// Deferred with invokeLater so the refresh starts after this hook has
					// returned. RefreshAction itself returns early while the worker is not idle.
					if (autoRefresh) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								refreshAction
								.actionPerformed(new ActionEvent(
										refreshAction,
										0,
										(String) refreshAction
										.getValue(Action.ACTION_COMMAND_KEY)));
							}
						});
					}
					updateButtonStates();
				}
			});
			// The worker runs loadReferenceData and passes its array to the hook above.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return loadReferenceData();
				}
			});
			wireWorker.start();
		}
	}
}
