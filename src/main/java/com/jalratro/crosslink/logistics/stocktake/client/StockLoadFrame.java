/*
 * An internal frame where stock lines (warehouse, product, colour, spec, edition, location,
 * quantity) are keyed into an in-memory grid and sent in one batch to the server's StockLoad
 * generate call. When the frame opens, a background worker loads the code tables and checks the
 * STOCK_LOAD permission; its hook fills the pick lists and combos, or closes the frame if loading
 * failed or permission is missing. Column listeners turn typed codes into ids through server
 * lookups and fill the dependent columns. Pick dialogs hand their chosen record to those listeners
 * through the current* fields, which are cleared after use. A checkbox switches the grid between
 * the flat row list and a spread view whose spec columns come from the loaded spec values.
 */
package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.stocktake.intf.StockLoad;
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
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Rows live only in stockDataSet until Generate sends them. Validation runs in the edit listener,
 * so a row that fails checkRowRequired stays in edit mode and cannot be posted.
 */
public class StockLoadFrame extends FunctionFrame {
	/**
	 * Flat stock rows. This is the dataset saved to the server, registered with the exception
	 * adapter and counted in the status bar, even while the grid shows the spread view.
	 */
	private StorageDataSet stockDataSet;
	/**
	 * Spread view over stockDataSet. Its keys, values and expanded spec columns are set in
	 * applyLookupData, and it is attached to stockDataSet only while the spread checkbox is
	 * selected.
	 */
	private TdDataSet expandedDataSet;
	/**
	 * BOOLEAN code descriptions that back the LOC_ADOPTED_DESC pick list.
	 */
	private StorageDataSet yesNoDataSet;
	/**
	 * Lookup tables filled by applyLookupData. Edition, colour and spec back the pick lists of the
	 * matching description columns.
	 */
	private StorageDataSet sadTypeDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	/**
	 * True only while the warehouse listener nulls LOC_NUM and LOC_ID, so the LOC_NUM and
	 * PROD_CLS_CODE listeners skip their own lookups during that reset.
	 */
	private boolean suppressEvents = false;
	/**
	 * Stays true until the startup hook runs, so a second open event does not reload the lookups.
	 */
	private boolean needsLoad = true;
	/**
	 * One worker serves both the startup load and Generate. Each task installs its own worker,
	 * hook, corrector and resumer before start, and the startup callbacks remove theirs so
	 * Generate does not inherit them.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Written by checkPermission on the worker and read by the startup hook to decide whether the
	 * frame stays open.
	 */
	private boolean hasPermission;
	/**
	 * One-shot record from the warehouse dialog. The WAREH_NUM listener uses it instead of a
	 * server lookup when its UNIT_NUM equals the typed value, then resets it to null.
	 */
	private Record currentWarehouse = null;
	/**
	 * Also acts as a cascade flag. While the PROD_CODE listener, or the spread-key listener, has a
	 * product loaded here, the PROD_CLS_CODE and COLOR_ID listeners skip their work, so setting
	 * the derived columns does not trigger further lookups.
	 */
	private Record currentProduct = null;
	/**
	 * Handed from the colour dialog to the COLOR_ID listener. While it is non-null, the
	 * PROD_CLS_CODE listener skips.
	 */
	private Record currentColor = null;
	private Record currentEdition = null;
	/**
	 * Handed from the class dialog to the PROD_CLS_CODE listener. While it is non-null, the
	 * COLOR_ID listener skips.
	 */
	private Record currentProdClass = null;
	private Record currentLocation = null;
	/**
	 * Owner unit of the session. It is the default UNIT_ID of new rows and the owner passed to
	 * every unit lookup and dialog.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	/**
	 * Errors from initComponents are printed but not rethrown, so the frame is still built. pack
	 * then resizes it to its preferred size, about 40 by 20 table rows plus the panels.
	 */
	public StockLoadFrame() {
		super();
		setBounds(0, 0, 800, 600);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	/**
	 * Runs on the worker thread. The array positions are a contract with applyLookupData: 0
	 * SAD_TYPE, 1 EDITION, 2 colours, 3 specs, 4 spec values, 5 spec captions, 6 default spec
	 * number, 7 unit hierarchies, 8 BOOLEAN.
	 */
	private Object loadLookupData() throws Exception {
		return new Object[] {
							SysCodeHelper.getRecordSet("SAD_TYPE"),
							SysCodeHelper.getRecordSet("EDITION"),
							ColorHelper.getRecordSet(), SpecHelper.getRecordSet(),
							SpecHelper.getSpecValues(),
							SpecHelper.getSpecCaptions(),
							SpecHelper.getDefaultSpecNumber(),
							SysUnitHierarchyHelper.getJoinedRecordSet(),
							SysCodeHelper.getRecordSet("BOOLEAN") };
	}

	/**
	 * Called from the startup hook with the array built by loadLookupData. Any cast or load
	 * failure propagates, and the hook then closes the frame.
	 */
	private void applyLookupData(Object data) throws Exception {
		Object[] data_array = (Object[]) data;
		RecordSet rs = (RecordSet) data_array[0];
		DataSetHelper.loadFromRecordSet(sadTypeDataSet, rs);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) data_array[1]);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) data_array[2]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) data_array[3]);
		DataSetHelper.loadFromRecordSet(yesNoDataSet, (RecordSet) data_array[8]);

		RecordSet unitHierRs  = (RecordSet) data_array[7];
		// The first entry has a null code and means "no hierarchy". The warehouse listeners then
		// search the owner's own units instead of a hierarchy node. Index 0 makes this the
		// default.
		Vector needsVector = new Vector();
		needsVector.add(new CodeValue(null, ""));
		for(int i = 0; i < unitHierRs.recordCount(); i++){
			needsVector.add(new CodeValue(unitHierRs.getRecord(i).getField("UNIT_HIER_ID").getString(),
					unitHierRs.getRecord(i).getField("UNIT_HIER_NAME").getString()));
		}
		unitHierCombo.setModel(new DefaultComboBoxModel(needsVector));
		unitHierCombo.setSelectedIndex(0);
		
		// The SAD_TYPE combo has no blank entry. Its first code, when there is one, is
		// preselected, and Generate sends the selected code.
		needsVector = new Vector();
		for (int i = 0; i < rs.recordCount(); i++) {
			needsVector.add(new CodeValue(rs.getRecord(i)
					.getField("CODE").getString(), rs.getRecord(i)
					.getField("DESCRIPTION").getString()));
		}
		sadTypeCombo.setModel(new DefaultComboBoxModel(needsVector));
		if (needsVector.size() > 0) {
			sadTypeCombo.setSelectedIndex(0);
		}
		
		// The spread view groups its spec column headers by each row's SPEC_GRP_ID.
		dataTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		dataTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		dataTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		dataTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// The key column definitions used while spread. PROD_CLS_CODE, COLOR_CODE, SPEC_NUM and
		// EDITION are the keys that ListTdDataSetTdKeysValidateListener reads to resolve
		// PROD_CODE.
		expandedDataSet.setKeyColumns(new String[] {
						"WAREH_NUM:#*=WAREH_ID;WAREH_NAME;LOC_ADOPTED;LOC_ADOPTED_DESC",
						"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "LOC_NUM:#*=LOC_ID",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"EDITION:#*=EDITION_DESC", "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
		// QTY is the only value column, and the only editable one, so each spread cell edits the
		// quantity for one SPEC_NUM.
		expandedDataSet.setValueColumns(new String[] { "QTY=#S" });
		expandedDataSet.setEnabledValueColumns(new String[] { "QTY" });
		// SPEC_NUM is the key turned into columns. Its values, captions and default value come
		// from positions 4 to 6 of the lookup array.
		expandedDataSet.setExpandedKeyValues((ArrayList) data_array[4]);
		expandedDataSet.setExpandedKeyCaptions((HashMap) data_array[5]);
		expandedDataSet.setExpandedKeyName("SPEC_NUM");
		expandedDataSet.setDefaultExpandedKeyValue((Variant) data_array[6]);
	}

	/**
	 * The message holder is discarded. Only the boolean result matters, and it decides in the
	 * startup hook whether the frame closes.
	 */
	private void checkPermission() throws Exception {
		VariantHolder message = new VariantHolder();
		hasPermission = SysUserPaHelper.validate(null, "STOCK_LOAD",
				Global.UNKNOWN_ID, message);
	}

	/**
	 * Remove is enabled when a stored row exists or a new row is being edited, and Clear follows
	 * Remove. Generate needs at least one stored row. For example, on an empty list with an
	 * unposted insert, Remove and Clear are enabled but Generate is not.
	 */
	private void refreshControls() {		
		newAction.setEnabled(true);
		removeAction.setEnabled(stockDataSet.getRowCount() > 0
				|| stockDataSet.isEditingNewRow());
		clearAction.setEnabled(removeAction.isEnabled());
		generateAction.setEnabled(stockDataSet.getRowCount() > 0);
		countLabel.setText(Integer.toString(stockDataSet.getRowCount()));
	}

	/**
	 * Called from adding and updating, so a row cannot be posted without a warehouse, a product
	 * and a quantity. A location number is required only when LOC_ADOPTED reads as true. Otherwise
	 * LOC_ID is overwritten with Global.GLOBAL_ID, whatever LOC_NUM holds.
	 */
	private void checkRowRequired(DataSet dataSet, ReadWriteRow r, ReadRow oldRow)
			throws Exception {
		if (r.getString("WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(r.getColumn("WAREH_NUM"));
		}

		if (r.getString("PROD_CODE").length() == 0) {
			throw new ColumnRequiredException(r.getColumn("PROD_CODE"));
		}

		if (BoolStr.getBoolean(r.getString("LOC_ADOPTED"))) {
			if (r.getString("LOC_NUM").length() == 0) {
				throw new ColumnRequiredException(r.getColumn("LOC_NUM"));
			}
		} else {
			r.setBigDecimal("LOC_ID", Global.GLOBAL_ID);			
		}
		if (r.isNull("QTY")) {
			throw new ColumnRequiredException(r.getColumn("QTY"));
		}
	}

	private JToolBar toolBar;
	private JPanel centerPanel;
	private JPanel southPanel;
	private JButton closeButton;
	private JButton newButton;
	private JButton importButton;

	private JButton removeButton;
	private JButton clearButton;
	private JButton generateButton;
	private JPanel optionPanel;
	private TableScrollPane tableScrollPane;
	private JLabel countLabel;
	private JLabel lineCountTitleLabel;
	private JPanel statusPanel;
	private JdbTable dataTable;
	private JLabel fiscalDateLabel;
	private JDatePicker fiscalDatePicker;
	private JLabel unitHierLabel;
	private JComboBox unitHierCombo;
	private JLabel sadTypeLabel;
	private JComboBox sadTypeCombo;
	private JCheckBox spreadCheckBox;

	/**
	 * Order matters. The lookup datasets are created first because the pick lists below refer to
	 * them. stockDataSet gets all its columns before open(). expandedDataSet is created here but
	 * configured only once the lookups arrive.
	 */
	private void initComponents() throws Exception {
		yesNoDataSet = new StorageDataSet();
		sadTypeDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		stockDataSet = new StorageDataSet();
		// Hidden. The insert listener sets it to ownerId, and the WAREH_NUM listener may replace
		// it with the warehouse's owner.
		Column unitIdColumn = new Column();
		unitIdColumn.setModel("SAN.UNIT_ID");
		unitIdColumn.setVisible(0);
		Column warehIdColumn = new Column();
		warehIdColumn.setVisible(0);
		warehIdColumn.setModel("SAN.WAREH_ID");
		// Ellipsis edits open the warehouse dialog, and typed or picked numbers are resolved by
		// the change listener, which also fills WAREH_ID, WAREH_NAME, UNIT_ID and LOC_ADOPTED.
		Column warehNumColumn = new Column();
		warehNumColumn.setCustomEditable(true);
		warehNumColumn.addColumnCustomEditListener(new ListDataSetWarehNumColumnCustomEditListener());
		warehNumColumn.addColumnChangeListener(new ListDataSetWarehNumColumnChangeListener());
		warehNumColumn.setModel("WAREH.WAREH_NUM");
		Column warehNameColumn = new Column();
		warehNameColumn.setEditable(false);
		warehNameColumn.setModel("WAREH.WAREH_NAME");
		Column locAdoptedColumn = new Column();
		locAdoptedColumn.setModel("SAN.LOC_ADOPTED");
		locAdoptedColumn.setVisible(0);
		Column locAdoptedDescColumn = new Column();
		locAdoptedDescColumn.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
		// Displays the BOOLEAN description matching LOC_ADOPTED, which the warehouse listener
		// copies from the warehouse record.
		locAdoptedDescColumn.setPickList(new PickListDescriptor(
				yesNoDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "LOC_ADOPTED" },
				"DESCRIPTION", true));
		locAdoptedDescColumn.setCustomEditable(true);
		Column prodIdColumn = new Column();
		prodIdColumn.setModel("SAN_DTL.PROD_ID");
		prodIdColumn.setVisible(0);
		Column prodCodeColumn = new Column();
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");
		prodCodeColumn.setCustomEditable(true);
		prodCodeColumn.addColumnCustomEditListener(new ListDataSetProdCodeColumnCustomEditListener());
		prodCodeColumn.addColumnChangeListener(new ListDataSetProdCodeColumnChangeListener());
		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
		prodClsIdColumn.setVisible(0);
		// Hidden in the flat grid but one of the spread-view keys. Its change listener resolves a
		// typed class code.
		Column prodClsCodeColumn = new Column();
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		prodClsCodeColumn.setCustomEditable(true);
		prodClsCodeColumn.addColumnCustomEditListener(new ListDataSetProdClsCodeColumnCustomEditListener());
		prodClsCodeColumn.addColumnChangeListener(new ListDataSetProdClsCodeColumnChangeListener());
		prodClsCodeColumn.setVisible(0);
		Column prodNameColumn = new Column();
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");
		prodNameColumn.setEditable(false);
		Column uidAdoptedColumn = new Column();
		uidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
		uidAdoptedColumn.setEditable(false);
		uidAdoptedColumn.setVisible(0);
		Column specGrpIdColumn = new Column();
		specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		specGrpIdColumn.setVisible(0);
		Column qtyDigitColumn = new Column();
		qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		qtyDigitColumn.setVisible(0);
		// When a colour is set without going through a product, its listener looks up the
		// class-and-colour record and fills the class columns if they are empty.
		Column colorIdColumn = new Column();
		colorIdColumn.setModel("PRODUCT.COLOR_ID");
		colorIdColumn.addColumnChangeListener(new ListDataSetColorIdColumnChangeListener());
		colorIdColumn.setVisible(0);
		Column colorCodeColumn = new Column();
		colorCodeColumn.setModel("COLOR.COLOR_CODE");
		colorCodeColumn.setCustomEditable(true);
		colorCodeColumn.addColumnCustomEditListener(new ListDataSetColorCodeColumnCustomEditListener());
		// COLOR_CODE and COLOR_NAME are looked up from COLOR_ID in colorDataSet. The code column
		// alone is editable through the colour dialog.
		colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		colorCodeColumn.setVisible(0);
		Column colorNameColumn = new Column();
		colorNameColumn.setModel("COLOR.COLOR_NAME");
		colorNameColumn.setEditable(false);
		colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		Column specIdColumn = new Column();
		specIdColumn.setModel("PRODUCT.SPEC_ID");
		specIdColumn.setVisible(0);
		Column specCodeColumn = new Column();
		specCodeColumn.setModel("SPEC.SPEC_CODE");
		// The SPEC_CODE, SPEC_NUM and SPEC_NAME columns are all derived from SPEC_ID via
		// specDataSet. SPEC_ID is set only from a product record.
		specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		specCodeColumn.setVisible(0);
		Column specNumColumn = new Column();
		specNumColumn.setModel("SPEC.SPEC_NUM");
		specNumColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		specNumColumn.setVisible(0);
		Column specNameColumn = new Column();
		specNameColumn.setModel("SPEC.SPEC_NAME");
		specNameColumn.setEditable(false);
		specNameColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		// Its dialog needs PROD_CLS_ID. Without a class the custom edit does nothing.
		Column editionColumn = new Column();
		editionColumn.setModel("PRODUCT.EDITION");
		editionColumn.setCustomEditable(true);
		editionColumn.addColumnCustomEditListener(new ListDataSetEditionColumnCustomEditListener());
		editionColumn.setVisible(0);
		Column editionDescColumn = new Column();
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		editionDescColumn.setEditable(false);
		editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION",
				true));
		// Set by the LOC_NUM listener, or forced to GLOBAL_ID by checkRowRequired when the
		// warehouse does not use locations.
		Column locIdColumn = new Column();
		locIdColumn.setModel("SAN_DTL.LOC_ID");
		locIdColumn.setVisible(0);
		Column locNumColumn = new Column();
		locNumColumn.setCustomEditable(true);
		locNumColumn.setModel("WAREH_LOC.LOC_NUM");
		locNumColumn.addColumnChangeListener(new ListDataSetLocNumColumnChangeListener());
		locNumColumn.addColumnCustomEditListener(new ListDataSetLocNumColumnCustomEditListener());
		Column qtyColumn = new Column();
		qtyColumn.setModel("SAN_DTL.QTY");
		// These columns make up the record set that Generate saves and sends to the server.
		stockDataSet
				.setColumns(new Column[] { unitIdColumn, warehIdColumn,
						warehNumColumn, warehNameColumn, locAdoptedColumn,
						locAdoptedDescColumn, prodIdColumn, prodCodeColumn,
						prodClsIdColumn, prodClsCodeColumn, prodNameColumn,
						uidAdoptedColumn, specGrpIdColumn, qtyDigitColumn,
						colorIdColumn, colorCodeColumn, colorNameColumn,
						specIdColumn, specCodeColumn, specNumColumn,
						specNameColumn, editionColumn, editionDescColumn,
						locIdColumn, locNumColumn, qtyColumn });
		// Data changes refresh the toolbar. Edit events set the default UNIT_ID and run the
		// required-column checks.
		stockDataSet.addDataChangeListener(new ListDataSetChangeListener());
		stockDataSet.addEditListener(new ListDataSetEditListener());
		stockDataSet.open();
		expandedDataSet = new TdDataSet();
		// In spread view this listener turns the key columns into a PROD_CODE on the underlying
		// row.
		expandedDataSet.addKeysValidateListener(new ListTdDataSetTdKeysValidateListener());
		
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("LOADER_OF"), DataModel.getDefault().getCaption("STOCK")));
		getContentPane().setLayout(new BorderLayout());
		// Closing is handled only by ThisInternalFrameListener, which interrupts the worker and
		// disposes. The Close action fires the same closing event.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new ThisInternalFrameListener());
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);

		toolBar = new JToolBar(MessageFormat.format(
				DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel
						.getDefault().getCaption("STOCK")));
		getContentPane().add(toolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// The caption is cleared so the button shows only the icon, and the action's
		// SHORT_DESCRIPTION serves as its tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);

		toolBar.addSeparator();

		newButton = new JButton();
		newButton.setAction(newAction);
		newButton.setText("");
		toolBar.add(newButton);

		importButton = new JButton();
		importButton.setAction(importAction);
		importButton.setText("");
		toolBar.add(importButton);

		toolBar.addSeparator();

		removeButton = new JButton();
		removeButton.setAction(removeAction);
		removeButton.setText("");
		toolBar.add(removeButton);

		clearButton = new JButton();
		clearButton.setAction(clearAction);
		clearButton.setText("");
		toolBar.add(clearButton);

		toolBar.addSeparator();

		generateButton = new JButton();
		generateButton.setAction(generateAction);
		generateButton.setText("");
		toolBar.add(generateButton);
		
		toolBar.addSeparator();

		spreadCheckBox = new JCheckBox();
		spreadCheckBox.addActionListener(new SpreadedCheckActionListener());
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		toolBar.add(spreadCheckBox);

		centerPanel = new JPanel();
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		centerPanel.setLayout(new BorderLayout(0, 0));

		optionPanel = new JPanel();
		GridBagLayout layout;
		optionPanel.setLayout(layout = new GridBagLayout());
		// Width-5 spacer columns 0, 3, 6 and 9 separate the three label and field pairs placed in
		// columns 1-2, 4-5 and 7-8.
		layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		layout.rowHeights = new int[] { 0, 5 };
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(optionPanel, BorderLayout.NORTH);

		fiscalDateLabel = new JLabel();
		fiscalDateLabel.setText(DataModel.getDefault().getLabel("SAN.FSCL_DATE"));
		optionPanel.add(fiscalDateLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fiscalDatePicker = new JDatePicker();
		optionPanel.add(fiscalDatePicker, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		optionPanel.add(unitHierLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		unitHierCombo = new JComboBox();
		optionPanel.add(unitHierCombo, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		sadTypeLabel = new JLabel();
		sadTypeLabel.setText(DataModel.getDefault().getLabel("SAN.SAD_TYPE"));
		optionPanel.add(sadTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		sadTypeCombo = new JComboBox();
		optionPanel.add(sadTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		tableScrollPane = new TableScrollPane();
		centerPanel.add(tableScrollPane, BorderLayout.CENTER);

		dataTable = new JdbTable();
		dataTable.setName("listTable");
		dataTable.setDataSet(stockDataSet);
		// Sized from the row height so the grid starts at about 40 by 20 rows, whatever the font.
		tableScrollPane.setPreferredSize(new Dimension(dataTable.getRowHeight() * 40, dataTable.getRowHeight() * 20));
		tableScrollPane.setViewportView(dataTable);
		statusPanel = new JPanel();
		((FlowLayout) statusPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		centerPanel.add(statusPanel, BorderLayout.SOUTH);

		lineCountTitleLabel = new JLabel();
		lineCountTitleLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		statusPanel.add(lineCountTitleLabel);

		countLabel = new JLabel();
		countLabel.setText("0");
		statusPanel.add(countLabel);

		southPanel = new JPanel();
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		southPanel.setLayout(new BorderLayout(0, 0));
	}

	/**
	 * Field initializers run before the constructor body, so these actions exist by the time
	 * initComponents binds them to buttons.
	 */
	private CloseAction closeAction = new CloseAction();

	private ClearAction clearAction = new ClearAction();

	private NewAction newAction = new NewAction();

	private RemoveAction removeAction = new RemoveAction();

	private GenerateAction generateAction = new GenerateAction();
	
	private ImportAction importAction = new ImportAction();

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"),
					null);
			// The icon is loaded only outside a GUI builder, where the class loader may not find
			// the resource.
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		/**
		 * Goes through the same closing event as the frame's close box, so the worker is
		 * interrupted before dispose.
		 */
		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class ClearAction extends AbstractAction {
		ClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR"));
		}

		/**
		 * Acts on whichever dataset the grid shows, so in spread view it clears through
		 * expandedDataSet.
		 */
		public void actionPerformed(ActionEvent e) {
			DataSet ds = dataTable.getDataSet();
			if (ds == null)
				ds = stockDataSet;
			ds.deleteAllRows();
		}
	}

	private class NewAction extends AbstractAction {
		public NewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/add.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW"));
		}

		public void actionPerformed(ActionEvent e) {
			DataSet ds = dataTable.getDataSet();
			if (ds == null)
				ds = stockDataSet;
			// Moving to the last row and inserting after it appends the new row at the end instead
			// of at the cursor.
			ds.last();
			ds.insertRow(false);
		}
	}

	private class RemoveAction extends AbstractAction {
		RemoveAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE"));
		}

		public void actionPerformed(ActionEvent e) {
			DataSet ds = dataTable.getDataSet();
			if (ds == null)
				ds = stockDataSet;
			ds.deleteRow();
		}
	}

	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/generate.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("GENERATE"));
		}

		/**
		 * The work posts any pending edit first, so a row that fails validation stops the send.
		 * With no rows it returns without calling the server. Only the flat stockDataSet is saved,
		 * never the spread view. A false return from generate becomes an exception carrying the
		 * server's message.
		 */
		public void actionPerformed(ActionEvent e) {
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					if (stockDataSet.isEditing()) {
						stockDataSet.post();
					}
					if (stockDataSet.getRowCount() <= 0) {
						return null;
					}
					HashMap needsMap = new HashMap();
					needsMap.put("FSCL_DATE", fiscalDatePicker.getDate());
					needsMap.put("SAD_TYPE", (String)
							((CodeValue) sadTypeCombo
									.getSelectedItem()).code);
					VariantHolder error = new VariantHolder();
					RecordSet recordSet = new RecordSet();
					DataSetHelper.saveToRecordSet(stockDataSet, recordSet, true, null);
					if(!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
							StockLoad.class).generate(needsMap, recordSet, error)) {
						throw new Exception((String) error.value);
					}
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object processed) {
					// Empties the list and rebinds the grid to the flat dataset, even if the
					// spread view was showing.
					stockDataSet.deleteAllRows();
					dataTable.setDataSet(stockDataSet);
					JOptionPane.showMessageDialog(StockLoadFrame.this, DataModel
							.getDefault().getSentence("MSG_DONE"), getTitle(),
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
			worker.start();
		}
	}
	
	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/import.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("IMPORT"));
		}

		/**
		 * Loads into whichever dataset the grid currently shows.
		 */
		public void actionPerformed(ActionEvent e) {
			dataTable.loadFromFile();
		}
	}

	private class ListDataSetChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent e) {
			// Events with ID 3 are ignored. Every other data change recomputes the toolbar state
			// and the row count.
			if (e.getID() == 3)
				return;
			refreshControls();
		}

		/**
		 * The post is passed on only while the visible dataset is open.
		 */
		public void postRow(DataChangeEvent e) throws Exception {
			DataSet ds = dataTable.getDataSet();
			if (ds == null)
				ds = stockDataSet;
			if (!ds.isOpen())
				return;
			super.postRow(e);
		}
	}

	private class ListDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			// Every new row starts with the session owner as UNIT_ID. The warehouse listener may
			// replace it later.
			dataSet.setBigDecimal("UNIT_ID", ownerId);
			refreshControls();
		}

		public void adding(DataSet dataSet, ReadWriteRow newRow)
				throws Exception {
			checkRowRequired(dataSet, newRow, null);
		}

		public void updating(DataSet dataSet, ReadWriteRow newRow,
				ReadRow oldRow) throws Exception {
			checkRowRequired(dataSet, newRow, oldRow);
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		/**
		 * Runs only on the first open. The lookups and permission are fetched on the worker, and
		 * the exception adapter is registered for stockDataSet so validation errors are reported
		 * against this frame.
		 */
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!needsLoad)
				return;
			worker.attachDesktop(getTitle(), 3,
					southPanel, new Component[] { toolBar, centerPanel,
							statusPanel });
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { stockDataSet }, StockLoadFrame.this);
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object lookupData = loadLookupData();
					checkPermission();
					return lookupData;
				}
			});
			// On a failed load the callbacks are removed and the frame closes. The resumer does
			// the same.
			worker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable throwable) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// The callbacks are cleared first, so a later Generate task starts without them.
			// needsLoad is set false before applyLookupData, so a failure there still will not
			// repeat the load.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object processed) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					needsLoad = false;
					boolean ok = true;
					try {
						applyLookupData(processed);
					} catch (Exception ex2) {
						ok = false;
						JOptionPane.showMessageDialog(StockLoadFrame.this,
								ExceptionFormat.format(ex2), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
					// The frame closes if the user lacks STOCK_LOAD permission or the lookups
					// could not be applied. Otherwise the toolbar is set to match the empty list.
					if (!hasPermission || !ok) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						return;
					} else {
						refreshControls();
					}
				}
			});
			worker.start();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			// Stops any running load or Generate before the frame goes away.
			worker.interrupt();
			dispose();
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			Container parent = toolBar.getTopLevelAncestor();
			if (parent instanceof Window)
				((Window) parent).dispose();
			// Undoes the registration made on the first open.
			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { stockDataSet });
		}
	}

	private class SpreadedCheckActionListener implements ActionListener {
		/**
		 * The pending row is posted before switching, because the grid's dataset changes
		 * underneath it. If the post fails, the checkbox is flipped back so it still matches the
		 * view, and the error goes to the registered exception listeners, or is rethrown when
		 * there are none.
		 */
		public void actionPerformed(ActionEvent e) {
			try {				
				dataTable.getDataSet().post();
			} catch (DataSetException ex) {
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(stockDataSet, dataTable, ex));
					return;
				} else {
					throw ex;
				}
			}
			if (spreadCheckBox.isSelected()) {
				expandedDataSet.setDataSet(stockDataSet);
				dataTable.setDataSet(expandedDataSet);
			} else {
				expandedDataSet.setDataSet((DataSet) null);
				dataTable.setDataSet(stockDataSet);
			}
			// Positions the newly bound dataset on its current row before the toolbar is
			// refreshed.
			dataTable.getDataSet().goToRow(
					dataTable.getDataSet().getRow());
			refreshControls();
		}
	}

	private class ListDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * A null hierarchy code picks from the owner's WH units. Otherwise the hierarchy dialog is
		 * used, and an empty selection there returns an empty string, which the listener treats as
		 * clearing the warehouse. A null return leaves the cell unchanged.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			String unitHier  = (String) ((CodeValue)
					unitHierCombo.getSelectedItem()).code;
			if(unitHier == null){
				RecordSet rs;
				if ((rs = SysOwnerUnitSelectDialog.select(StockLoadFrame.this,
						ownerId, "WH", null,
						false, true, "STOCK_LOAD")) != null) {
					currentWarehouse = rs.getRecord(0);
					Variant value = new Variant(Variant.STRING);
					value.setString(currentWarehouse.getField("UNIT_NUM")
							.getString());
					return value;
				}
			} else {
				RecordSet rs;
				if ((rs = SysHierarchyUnitSelectDialog.select(StockLoadFrame.this,
						ownerId, unitHier, new String[]{"VE", "WH"}, new String[]{"WH"}, false, "STOCK_LOAD"))
						!= null) {
					Variant value = new Variant(Variant.STRING);
					if(rs.recordCount() > 0){
						currentWarehouse = rs.getRecord(0);
						value.setString(currentWarehouse.getField("UNIT_NUM")
							.getString());
					} else {
						value.setString("");
					}
					return value;
				}
				
			}
			return null;
		}
	}

	private class ListDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * A blank number nulls the warehouse and location columns. Otherwise the warehouse is
		 * looked up unless the dialog record has the same UNIT_NUM. In the owner-unit path the
		 * typed value is then replaced by the number found.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String unitHier  = (String) ((CodeValue)
					unitHierCombo.getSelectedItem()).code;
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
				dataSet.setAssignedNull("UNIT_ID");
				dataSet.setAssignedNull("LOC_ADOPTED");
				dataSet.setAssignedNull("LOC_NUM");
			} else {
				if (currentWarehouse == null
						|| !currentWarehouse.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					if(unitHier == null) {
						VariantHolder vh = new VariantHolder();
						vh.value = new TransientRecordSet();
						VariantHolder message = new VariantHolder();
						if (!SysUnitHelper.get(ownerId, newValue.toString(),
								"WH", true, StockLoadFrame.this, vh, message)) {
							throw new Exception((String) message.value);
						}
						currentWarehouse = ((RecordSet) vh.value).getRecord(0);
						newValue.setString(currentWarehouse.getField("UNIT_NUM")
								.getString());
					} else {
						SysUnitHierarchy sysUnitHierarchy = new RMIProxy(Consumer.getDefaultConsumer()
										.getSession()).newStub(SysUnitHierarchy.class);
						VariantHolder vh = new VariantHolder();
						vh.value = new TransientRecordSet();
						VariantHolder message = new VariantHolder();
						String[] unitTypes = new String[]{"WH"};
						if (!sysUnitHierarchy.getNode(unitHier, ownerId, newValue.getString(),
								unitTypes, vh, message)) {
							throw new Exception((String) message.value);
						}
						currentWarehouse = ((RecordSet) vh.value).getRecord(0);
					}
				}
				VariantHolder message = new VariantHolder();
				// The permission is checked against the warehouse's UNIT_ID, but under a hierarchy
				// with a foreign owner it is checked against that owner. For example, with ownerId
				// 10 and a warehouse having UNIT_ID 55 and OWNER_ID 20, the check is against 20
				// via a hierarchy and against 55 without one.
				BigDecimal warehUnitId = currentWarehouse.getField("UNIT_ID").getNumber();
				if(unitHier != null && currentWarehouse.getField("OWNER_ID").getNumber().compareTo(ownerId) != 0){
					warehUnitId = currentWarehouse.getField("OWNER_ID").getNumber();
				}
				if (!SysUserPaHelper.validate(null, "STOCK_LOAD", warehUnitId,
						message)) {
					throw new DataAwareException(
							1004, (String) message.value,
							column, null);
				}
				// A location belongs to one warehouse, so it is cleared when the warehouse changes.
				if (!dataSet.isNull("WAREH_ID") && dataSet.getBigDecimal("WAREH_ID")
						.compareTo(currentWarehouse.getField("UNIT_ID").getNumber()) != 0) {
					suppressEvents = true;
					try {
						dataSet.setAssignedNull("LOC_NUM");
						dataSet.setAssignedNull("LOC_ID");
					} finally {
						suppressEvents = false;
					}
				}
				dataSet.setBigDecimal("WAREH_ID", currentWarehouse.getField("UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", currentWarehouse.getField("UNIT_NAME").getString());
				// Rows take the session owner without a hierarchy, and the warehouse's own owner
				// with one.
				dataSet.setBigDecimal("UNIT_ID", unitHier == null ? ownerId :
					currentWarehouse.getField("OWNER_ID").getNumber());
				Warehouse wh = new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(Warehouse.class);
				VariantHolder vh = new VariantHolder();
				vh.value = new TransientRecordSet();
				try {
					// LOC_ADOPTED comes from the warehouse record. When the lookup returns false
					// it is "F", and checkRowRequired then does not ask for a location.
					if(wh.get(currentWarehouse.getField("UNIT_ID").getNumber(), vh, message)){
						String locAdopted = ((RecordSet) vh.value).getRecord(0).getField("LOC_ADOPTED").getString();
						dataSet.setString("LOC_ADOPTED", locAdopted);
					} else {
						dataSet.setString("LOC_ADOPTED", "F");		
					}
				} catch (Exception e) {
					throw new Exception((String) message.value);
				}
				// Cleared so the next edit does not reuse this warehouse.
				currentWarehouse = null;
			}
			refreshControls();
		}
	}

	private class ListDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * The chosen record waits in currentProduct for the PROD_CODE listener. Cancelling returns
		 * null and leaves the cell as it was.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			if ((rs = ProductSelectDialog.select(StockLoadFrame.this, null, false,
					false)) != null) {
				currentProduct = rs.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(currentProduct.getField("PROD_CODE")
						.getString());
				return value;
			}
			return null;
		}
	}

	private class ListDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * A blank code nulls every product-derived column, including COLOR_ID, SPEC_ID and
		 * EDITION. Otherwise the product is fetched by number unless a dialog or spread-key record
		 * is waiting, and the typed value is replaced by the stored code.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String newString = newValue.getString();

			if (newString.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");				
				dataSet.setAssignedNull("EDITION");
			} else {
				if (currentProduct == null) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();

					if (!ProductHelper.getByNumber(newString, true, StockLoadFrame.this, vh, message)) {
						throw new Exception((String) message.value);
					}
					currentProduct = ((RecordSet) vh.value).getRecord(0);
					newValue.setString(currentProduct.getField("PROD_CODE")
							.getString());
				}
				// These sets run while currentProduct is still non-null, so the PROD_CLS_CODE and
				// COLOR_ID listeners skip their lookups. The finally block clears it even if a set
				// fails.
				try {
					dataSet.setBigDecimal("PROD_ID", currentProduct
							.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", currentProduct
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", currentProduct
							.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", currentProduct.getField(
							"PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", currentProduct
							.getField("QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID", currentProduct.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("COLOR_ID", currentProduct.getField(
							"COLOR_ID").getNumber());
					dataSet.setBigDecimal("SPEC_ID", currentProduct.getField(
							"SPEC_ID").getNumber());	
					dataSet.setString("EDITION", currentProduct.getField(
							"EDITION").getString());
					
				} finally {
					currentProduct = null;
				}
			}
		}
	}

	private class ListDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Without a product class, the dialog lists any product colour. With a class, it lists
		 * only that class's colours. The chosen record is left in currentColor for the COLOR_ID
		 * listener.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			if (dataSet.isNull("PROD_CLS_ID")) {
				rs = ProductColorSelectDialog.select(StockLoadFrame.this,
						null, false, false);
			} else {
				rs = ColorInProductSelectDialog.select(StockLoadFrame.this,
						dataSet.getBigDecimal("PROD_CLS_ID"), false);
			}

			if (rs != null) {
				currentColor = rs.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value
						.setString(currentColor.getField("COLOR_CODE")
								.getString());
				return value;
			}
			return null;
		}
	}

	private class ListDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * The chosen class waits in currentProdClass, so the PROD_CLS_CODE listener skips its
		 * server lookup.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			if ((rs = ProductClassSelectDialog.select(StockLoadFrame.this, null,
					false, false)) != null) {
				currentProdClass = rs.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(currentProdClass.getField("PROD_CLS_CODE")
						.getString());
				return value;
			}
			return null;
		}
	}

	private class ListDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Skipped while a product or colour listener is filling the row, or while the
			// warehouse reset runs, so this listener does not overwrite values those paths set.
			if (currentProduct == null && currentColor == null
					&& !suppressEvents) {
				String newString = newValue.getString();

				// A blank class nulls the class-derived columns and the colour and edition.
				// PROD_ID and SPEC_ID are left as they are.
				if (newString.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
				} else {
					if (currentProdClass == null) {
						VariantHolder vh = new VariantHolder();
						vh.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								null };
						VariantHolder message = new VariantHolder();

						if (!ProductClassHelper.get(newString, true,
								StockLoadFrame.this, vh, message)) {
							throw new Exception((String) message.value);
						}
						currentProdClass = ((RecordSet[]) vh.value)[0]
								.getRecord(0);
						newValue.setString(currentProdClass.getField(
								"PROD_CLS_CODE").getString());
					}
					try {						
						BigDecimal color = null;
						String edition = null;
						dataSet.setBigDecimal("PROD_CLS_ID", currentProdClass
								.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_NAME", currentProdClass
								.getField("PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", currentProdClass
								.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", currentProdClass
								.getField("QTY_DIGIT").getNumber());
						// A default colour or edition is copied only when the class is not
						// multi-colour or multi-edition and has one. For example, with MULTI_COLOR
						// false and COLOR_ID 7, COLOR_ID becomes 7, and with MULTI_COLOR true the
						// current colour is kept. While currentProdClass is set, the COLOR_ID
						// listener skips.
						if (!BoolStr.getBoolean(currentProdClass.getField(
								"MULTI_COLOR").getString())
								&& !currentProdClass.getField("COLOR_ID").isNull()) {
							color = currentProdClass.getField("COLOR_ID")
									.getNumber();
						}
						if (!BoolStr.getBoolean(currentProdClass.getField(
								"MULTI_EDITION").getString())
								&& !currentProdClass.getField("EDITION").isNull()) {
							edition = currentProdClass.getField("EDITION")
									.getString();
						}
						if(color != null){
							dataSet.setBigDecimal("COLOR_ID", color);
						}
						if(edition != null){
							dataSet.setString("EDITION", edition);
						}
						
					} finally {
						currentProdClass = null;
					}
				}
			}
		}
	}
	
	private class ListDataSetEditionColumnCustomEditListener implements
	ColumnCustomEditListener {
	/**
	 * Editions are chosen only within a class. Without PROD_CLS_ID no dialog opens and the cell is
	 * left as it was.
	 */
	public Variant customEdit(DataSet dataSet, Column column) {
		RecordSet rs;
		if (dataSet.isNull("PROD_CLS_ID")) {
			return null;
		} else {
			rs = EditionInProductSelectDialog.select(StockLoadFrame.this,
					dataSet.getBigDecimal("PROD_CLS_ID"), false);
		}
		if (rs != null) {
			currentEdition = rs.getRecord(0);
			Variant value = new Variant(Variant.STRING);
			value
					.setString(currentEdition.getField("EDITION")
							.getString());
			return value;
		}
		return null;
	}

}

	private class ListDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs only for a colour set outside the product and class paths, and only for non-null
		 * values. Without a dialog record, a class is required, and the class-and-colour pair is
		 * looked up on the server.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws RemoteException {
			if (currentProduct == null && currentProdClass == null
					&& !newValue.isNull()) {
				if (currentColor == null) {
					if (dataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(dataSet
								.getColumn("PROD_CLS_CODE"));
					} else {
						VariantHolder colorDataSet = new VariantHolder();
						VariantHolder message = new VariantHolder();
						if (!ProductColorHelper.get(
								new Object[] {
										dataSet
												.getBigDecimal("PROD_CLS_ID"),
										newValue.getBigDecimal() },
								colorDataSet, message)) {
							throw new RuntimeException((String) message.value);
						}
						currentColor = ((RecordSet) colorDataSet.value)
								.getRecord(0);
					}
				}
				try {					
					// The class columns are filled from the colour record only when the row has no
					// class yet. Setting PROD_CLS_CODE here does not trigger a class lookup,
					// because currentColor is still set.
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID", currentColor
								.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", currentColor
								.getField("PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", currentColor.getField(
								"PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", currentColor
								.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", currentColor
								.getField("QTY_DIGIT").getNumber());
					}
					// The edition is changed only when the colour is not multi-edition, has an
					// edition and differs from the row's. For example, colour edition "A" against
					// row "B" sets "A", while row "A" leaves it unchanged.
					String edition = (!BoolStr.getBoolean(currentColor.getField(
							"MULTI_EDITION").getString()) && !currentColor.getField(
							"EDITION").isNull()) ? !currentColor.getField(
									"EDITION").getString().equals(dataSet
											.getString("EDITION")) ? currentColor.getField(
													"EDITION").getString() : null : null;										
					if(edition != null){
						dataSet.setString("EDITION", edition);
					}
				} finally {
					currentColor = null;
				}
			}
		}
	}

	private class ListDataSetLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * The dialog is limited to locations of the row's current WAREH_ID, so the warehouse
		 * should be set first.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			if ((rs = LocationSelectDialog.select(StockLoadFrame.this,
					dataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
				currentLocation = rs.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value
						.setString(currentLocation.getField("LOC_NUM")
								.getString());
				return value;
			}
			return null;
		}
	}

	private class ListDataSetLocNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Lookups run only for warehouses whose LOC_ADOPTED reads as true and outside the
			// warehouse reset. Otherwise the number is kept without a LOC_ID, and checkRowRequired
			// then writes GLOBAL_ID.
			if (!suppressEvents
					&& BoolStr.getBoolean(dataSet.getString("LOC_ADOPTED"))) {
				if (newValue.getString().length() == 0) {
					newValue.setNull(Variant.ASSIGNED_NULL);
					dataSet.setAssignedNull("LOC_ID");
				} else {
					// The location is resolved within the row's warehouse unless the dialog record
					// has the same number.
					if (currentLocation == null
							|| !currentLocation.getField("LOC_NUM").getString()
									.equals(newValue.getString())) {
						Location location = new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(Location.class);
						VariantHolder vh = new VariantHolder();
						vh.value = new TransientRecordSet();
						VariantHolder message = new VariantHolder();
						if (!location.get(dataSet.getBigDecimal("WAREH_ID"),
								newValue.getString(), vh, message)) {
							throw new Exception((String) message.value);
						}
						currentLocation = ((RecordSet) vh.value).getRecord(0);
					}
					dataSet.setBigDecimal("LOC_ID", currentLocation.getField(
							"LOC_ID").getNumber());
					currentLocation = null;
				}
			}
		}
	}

	private class ListTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		/**
		 * Without a class code or spec number, PROD_CODE on the underlying row is nulled.
		 * Otherwise the product is looked up from class, colour, spec number prefixed with "#",
		 * and edition.
		 */
		public void validate(TdDataSet dataSet, ReadWriteRow mandatoryKeys) {
			if (mandatoryKeys.getString("PROD_CLS_CODE").length() == 0
					|| mandatoryKeys.getString("SPEC_NUM").length() == 0) {
				dataSet.getDataSet().setAssignedNull("PROD_CODE");
				return;
			}
			VariantHolder vh = new VariantHolder();
			vh.value = new TransientRecordSet();
			VariantHolder message = new VariantHolder();
			try {
				if (!ProductHelper.getByNumber(
						new Object[] {
								mandatoryKeys.getString("PROD_CLS_CODE"),
								mandatoryKeys.getString("COLOR_CODE"),
								"#".concat(mandatoryKeys.getString("SPEC_NUM")),
								mandatoryKeys.getString("EDITION") }, false,
						null, vh, message)) {
					throw new Exception((String) message.value);
				}
				// Setting PROD_CODE triggers the PROD_CODE listener, which finds currentProduct
				// already loaded, fills the derived columns from it and clears it.
				currentProduct = ((RecordSet) vh.value).getRecord(0);
				dataSet.getDataSet().setString("PROD_CODE",
						currentProduct.getField("PROD_CODE").getString());
			} catch (Exception dse) {
				// Lookup failures are rethrown as DataSetException carrying the original message.
				throw new DataSetException(dse.getMessage());
			}
		}
	}
}
