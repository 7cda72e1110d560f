/*
 * An internal frame for building a list of products and asking the server to reclaim their
 * barcodes for one chosen barcode field; afterwards it marks the affected rows in the local list.
 * On first open, a background worker fetches the color, spec, edition and barcode-field lookup
 * sets and checks the BARCODE_RECLAIM permission, and its hook loads them into the local
 * StorageDataSets behind the pick lists, closing the frame if either step fails. Rows enter
 * reclaimDataSet through the product-code column (typed, or chosen in a dialog by the custom
 * editor) or through the batch dialog, and a validating listener fills the rest of each row from
 * the product record. The barcode-field combo edits bcControlDataSet, whose change listener shows
 * only the matching barcode column and caches the code in bcFieldCode for the reclaim calls. All
 * toolbar tasks share one VisibleWireWorker, and each sets its callbacks before start.
 */
package com.jalratro.crosslink.product.barcode.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.barcode.intf.Barcode;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

@SuppressWarnings("serial")
public class BarcodeReclaimFrame extends FunctionFrame {
	private JButton reclaimAllButton;
	private JButton reclaimButton;
	private JButton clearButton;
	private JButton removeButton;
	private JButton batchButton;
	private JButton newButton;
	private JButton closeButton;
	private JToolBar toolBar;
	private JPanel fillerPanel;
	/**
	 * Pick-list source that turns the hidden SPEC_ID into SPEC_NUM and SPEC_NAME; it stays empty
	 * until applyLookupData loads it on first open.
	 */
	private StorageDataSet specDataSet;
	/**
	 * Pick-list source for the color columns, matched on COLOR_ID, loaded alongside specDataSet.
	 */
	private StorageDataSet colorDataSet;
	/**
	 * The product list shown in the table; the reclaim actions read PROD_ID from it, and their
	 * hooks locate rows by PROD_ID to mark them.
	 */
	private StorageDataSet reclaimDataSet;
	private JPanel progressPanel;
	private JdbTable table;
	private TableScrollPane tableScrollPane;
	private JPanel optionPanel;
	private JPanel southPanel;
	private JPanel listPanel;
	private JPanel topPanel;
	private JLabel rowCountLabel;
	private JdbLabel rowCountField;
	private JPanel rowCountPanel;
	/**
	 * EDITION system codes; the edition display column uses this to map a row's EDITION code to
	 * its DESCRIPTION.
	 */
	private StorageDataSet editionDataSet;
	/**
	 * Holds the chosen barcode field: a hidden BC_FIELD code plus a description column bound to
	 * the combo, kept apart from the product list.
	 */
	private StorageDataSet bcControlDataSet;
	/**
	 * BC_FIELD system codes with descriptions, feeding both the combo's pick list and, through its
	 * first entry, the initial selection.
	 */
	private StorageDataSet bcFieldDataSet;

	private CloseAction closeAction = new CloseAction();
	private NewAction newAction = new NewAction();
	private BatchAction batchAction = new BatchAction();
	private RemoveAction removeAction = new RemoveAction();
	private ClearAction clearAction = new ClearAction();
	private ReclaimAction reclaimAction = new ReclaimAction();
	private ReclaimAllAction reclaimAllAction = new ReclaimAllAction();
	/**
	 * One worker serves the load and both reclaim tasks, so each task installs its own Worker and
	 * Hook before start, and every callback calls clearWorkerCallbacks first so a stale hook
	 * cannot run for the next task.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Stays true until the load hook runs; internalFrameOpened checks it, so lookups and the
	 * permission check happen once per frame.
	 */
	private boolean pendingLoad = true;
	/**
	 * Filled on the worker thread by work() and read back by the hook on completion; each reclaim
	 * action clears it first so ids from an earlier run are not resent.
	 */
	private ArrayList<Object> productIds = new ArrayList<Object>();
	/**
	 * Copy of BC_FIELD made in updateBarcodeColumns and passed to the server's reclaim call; it
	 * stays null until a BC_FIELD value is first set.
	 */
	private String bcFieldCode;
	/**
	 * Handoff from the selection dialogs to the PROD_CODE validator: when it holds the code being
	 * validated, the validator copies fields from it instead of looking the product up, then
	 * resets it to null.
	 */
	private Record currentRecord = null;

	/**
	 * Written by checkPermission on the worker thread and read by the load hook, which closes the
	 * frame when it is false.
	 */
	private boolean hasPermission = false;
	private JLabel bcFieldLabel;
	private JdbComboBox bcFieldCombo;

	public BarcodeReclaimFrame() {
		// Closing is never automatic; the close button only fires the closing event, and
		// internalFrameClosing interrupts the worker and then disposes.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	/**
	 * Maps the BC_FIELD code to one visible barcode column: IN shows INNER_BC, IT shows INTL_BC,
	 * LB shows LBL_BC; any other code, including an empty one, hides all three.
	 */
	private void updateBarcodeColumns() {

		//更新表格可见性
		if (this.bcControlDataSet.getString("BC_FIELD").equals("IN")) {
			this.reclaimDataSet.getColumn("INNER_BC").setVisible(1);
			this.reclaimDataSet.getColumn("INTL_BC").setVisible(0);
			this.reclaimDataSet.getColumn("LBL_BC").setVisible(0);
		} else if(this.bcControlDataSet.getString("BC_FIELD").equals("IT")){
			this.reclaimDataSet.getColumn("INNER_BC").setVisible(0);
			this.reclaimDataSet.getColumn("INTL_BC").setVisible(1);
			this.reclaimDataSet.getColumn("LBL_BC").setVisible(0);
		} else if(this.bcControlDataSet.getString("BC_FIELD").equals("LB")){
			this.reclaimDataSet.getColumn("INNER_BC").setVisible(0);
			this.reclaimDataSet.getColumn("INTL_BC").setVisible(0);
			this.reclaimDataSet.getColumn("LBL_BC").setVisible(1);
		} else {
			this.reclaimDataSet.getColumn("INNER_BC").setVisible(0);
			this.reclaimDataSet.getColumn("INTL_BC").setVisible(0);
			this.reclaimDataSet.getColumn("LBL_BC").setVisible(0);
		}
		// Detaching and reattaching the data set makes the table take up the new column visibility
		// flags.
		this.table.setDataSet(null);
		this.table.setDataSet(this.reclaimDataSet);
		// Cached here so the reclaim workers send the code of the column now shown.
		this.bcFieldCode = this.bcControlDataSet.getString("BC_FIELD");
	}

	private void updateState() {
		// Off the event thread nothing is touched, so calls from background code cannot update
		// Swing components.
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}
		// An unposted new row counts as content, because the data set can still report empty while
		// that row is being edited.
		boolean flag = !reclaimDataSet.isEmpty()
				|| reclaimDataSet.isEditingNewRow();
		removeAction.setEnabled(flag);
		clearAction.setEnabled(flag);
		reclaimAction.setEnabled(flag);
		reclaimAllAction.setEnabled(flag);
		rowCountField.setText(Integer.toString(reclaimDataSet.getRowCount()));
	}

	/**
	 * Runs on the worker thread; the array order (color, spec, EDITION codes, BC_FIELD codes) is
	 * what applyLookupData indexes by.
	 */
	private Object fetchLookupData() throws Exception {
		RecordSet[] arecordset = new RecordSet[4];
		arecordset[0] = ColorHelper.getRecordSet();
		arecordset[1] = SpecHelper.getRecordSet();
		arecordset[2] = SysCodeHelper.getRecordSet("EDITION");
		arecordset[3] = SysCodeHelper.getRecordSet("BC_FIELD");
		
		return arecordset;
	}

	/**
	 * Runs in the load hook on the event thread and fills each pick-list source from the fetched
	 * record sets, in the order fetchLookupData built them.
	 */
	private void applyLookupData(Object data) throws Exception {
		RecordSet colorrs = ((RecordSet[]) data)[0];
		RecordSet specrs = ((RecordSet[]) data)[1];
		DataSetHelper.loadFromRecordSet(colorDataSet, colorrs);
		DataSetHelper.loadFromRecordSet(specDataSet, specrs);
		DataSetHelper.loadFromRecordSet(editionDataSet,
				((RecordSet[]) data)[2]);
		DataSetHelper.loadFromRecordSet(bcFieldDataSet,
				((RecordSet[]) data)[3]);
		// Selecting the first description writes the matching code into BC_FIELD, which fires the
		// change listener and so sets column visibility and bcFieldCode; with no codes loaded
		// nothing is selected and bcFieldCode stays null.
		if(bcFieldDataSet.rowCount()>0){
			bcFieldCombo.setSelectedIndex(0);
		}
		updateState();
	}

	/**
	 * Called first inside every hook, corrector and resumer, so that callbacks left from one task
	 * never fire when the shared worker is reused.
	 */
	private void clearWorkerCallbacks() {
		worker.setHook(null);
		worker.setCorrector(null);
		worker.setResumer(null);
	}

	/**
	 * Applies an ascending PROD_CODE sort named UIDX$ (the boolean array holds one false, so not
	 * descending), then puts back the previous sort, or no sort at all if there was none.
	 */
	private void sortByProdCode() {
		SortDescriptor sortdescriptor = reclaimDataSet.getSort();
		reclaimDataSet.setSort(new SortDescriptor("UIDX$",
				new String[] { "PROD_CODE" }, new boolean[1], Locale
						.getDefault().toString(),
				3));
		if (sortdescriptor == null)
			reclaimDataSet.setSort(null);
		else
			reclaimDataSet.setSort(sortdescriptor);
	}

	/**
	 * Runs on the worker thread during loading; only the boolean result is kept, in hasPermission.
	 */
	private void checkPermission() throws Exception {
		VariantHolder varholder = new VariantHolder();
		hasPermission = SysUserPaHelper.validate(null, "BARCODE_RECLAIM",
				Global.UNKNOWN_ID, varholder);
	}

	/**
	 * Builds the data sets and the Swing layout; the lookup data sets are created empty here and
	 * filled later by applyLookupData.
	 */
	private void buildUi() throws Exception {
		this.colorDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();
		this.reclaimDataSet = new StorageDataSet();
		// Hidden product key, filled by the PROD_CODE validator and read by both reclaim workers
		// and their hooks.
		Column whereproduct1 = new Column();
		whereproduct1.setVisible(0);
		whereproduct1.setModel("PRODUCT.PROD_ID");
		Column prodcode = new Column();
		// Custom editing lets the cell open the product dialog through
		// DataSetProdCodeColumnCustomEditListener, while the change listener validates every new
		// code, typed or picked.
		prodcode.setCustomEditable(true);
		prodcode
				.addColumnCustomEditListener(new DataSetProdCodeColumnCustomEditListener());
		prodcode
				.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
		prodcode.setModel("PRODUCT.PROD_CODE");
		Column prodname = new Column();
		prodname.setEditable(false);
		prodname.setModel("PROD_CLS.PROD_NAME");
		Column whereproduct2 = new Column();
		whereproduct2.setVisible(0);
		whereproduct2.setModel("COLOR.COLOR_ID");
		Column colorcode = new Column();
		colorcode.setVisible(0);
		// Each pick list matches the pick-list COLOR_ID to this row's COLOR_ID and displays the
		// named column, so only the key is stored per row and the names come from colorDataSet.
		colorcode.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		colorcode.setModel("COLOR.COLOR_CODE");
		Column colorname = new Column();
		colorname.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		colorname.setModel("COLOR.COLOR_NAME");
		Column whereproduct3 = new Column();
		whereproduct3.setVisible(0);
		whereproduct3.setModel("SPEC.SPEC_ID");
		Column specnum = new Column();
		specnum.setVisible(0);
		specnum.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		specnum.setModel("SPEC.SPEC_NUM");
		Column specname = new Column();
		specname.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		specname.setModel("SPEC.SPEC_NAME");
		Column edfield = new Column();
		edfield.setModel("PRODUCT.EDITION");
		edfield.setVisible(0);
		Column editiondisplay = new Column();
		editiondisplay.setModel("SYS_CODE_DESC.EDITION_DESC");
		editiondisplay.setEditable(false);
		// The edition description is looked up by matching the code list's CODE against this row's
		// EDITION, and it is read-only here.
		editiondisplay.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
		Column innerBarcode = new Column();
		innerBarcode.setModel("PRODUCT.INNER_BC");
		Column intlBarcode = new Column();
		intlBarcode.setModel("PRODUCT.INTL_BC");
		// The label barcode is read-only in the table, while the inner and international barcodes
		// keep the default editability.
		Column labelBarcode = new Column();
		labelBarcode.setEditable(false);
		labelBarcode.setModel("PROD_CLS.LBL_BC");
		// The array order is the table's column order; other code addresses these columns by names
		// such as PROD_ID, PROD_CODE and LBL_BC.
		this.reclaimDataSet.setColumns(new Column[] { whereproduct1,
				prodcode, prodname, whereproduct2, colorcode, colorname,
				whereproduct3, specnum, specname, edfield, editiondisplay, innerBarcode, intlBarcode, labelBarcode});

		//条码控制字段定义
		this.bcControlDataSet = new StorageDataSet();
		this.bcFieldDataSet = new StorageDataSet();
		Column bcFieldColumn = new Column();
		// Every change to the chosen barcode field runs updateBarcodeColumns through this
		// listener.
		bcFieldColumn.addColumnChangeListener(new LblBcDataSetBcFieldColumnChangeListener());
		bcFieldColumn.setVisible(0);
		bcFieldColumn.setModel("BC_CTRL.BC_FIELD");
		
		Column bcFieldDescColumn = new Column();
		// The combo shows BC_FIELD_DESC; picking a description stores the matching CODE in
		// BC_FIELD.
		bcFieldDescColumn.setPickList(new PickListDescriptor(bcFieldDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"BC_FIELD"}, "DESCRIPTION", true));
		bcFieldDescColumn.setModel("SYS_CODE_DESC.BC_FIELD_DESC");
		this.bcControlDataSet.setColumns(new Column[]{bcFieldColumn, bcFieldDescColumn});
		// Opened now so the combo can bind to it before the lookup data arrives.
		this.bcControlDataSet.open();
		
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"RECLAIMING_OF"), new Object[] { DataModel.getDefault()
				.getCaption("BARCODE") }));
		addInternalFrameListener(new ThisInternalFrameListener());
		setClosable(true);
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		this.toolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(this.toolBar, "North");
		this.closeButton = new JButton();
		this.closeButton.setAction(closeAction);
		// Clearing the text leaves icon-only buttons; the action's ShortDescription still gives
		// each button its tooltip.
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
		this.newButton = new JButton();
		this.newButton.setAction(newAction);
		this.newButton.setText("");
		this.toolBar.add(this.newButton);
		this.batchButton = new JButton();
		this.batchButton.setAction(batchAction);
		this.batchButton.setText("");
		this.toolBar.add(this.batchButton);
		this.toolBar.addSeparator();
		this.removeButton = new JButton();
		this.removeButton.setAction(removeAction);
		this.removeButton.setText("");
		this.toolBar.add(this.removeButton);
		this.clearButton = new JButton();
		this.clearButton.setAction(clearAction);
		this.clearButton.setText("");
		this.toolBar.add(this.clearButton);
		this.toolBar.addSeparator();
		this.reclaimButton = new JButton();
		this.reclaimButton.setAction(reclaimAction);
		this.reclaimButton.setText("");
		this.toolBar.add(this.reclaimButton);
		this.reclaimAllButton = new JButton();
		this.reclaimAllButton.setAction(reclaimAllAction);
		this.reclaimAllButton.setText("");
		this.toolBar.add(this.reclaimAllButton);
		this.topPanel = new JPanel();
		this.topPanel.setLayout(new BorderLayout());
		getContentPane().add(this.topPanel);
		this.optionPanel = new JPanel();
		GridBagLayout gridbaglayout = new GridBagLayout();
		gridbaglayout.columnWidths = new int[] { 5, 0, 0, 0, 5 };
		gridbaglayout.rowHeights = new int[] { 0, 5 };
		this.optionPanel.setLayout(gridbaglayout);
		this.optionPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption(
						"OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		this.topPanel.add(this.optionPanel, "North");
		
		// 条码标签
		this.bcFieldLabel = new JLabel();
		this.bcFieldLabel.setText(DataModel.getDefault().getLabel("BC_CTRL.BC_FIELD"));
		this.optionPanel.add(this.bcFieldLabel, new GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// 条码字段
		this.bcFieldCombo = new JdbComboBox();
		// The later eight-character prototype replaces this empty one and sets the combo's width.
		this.bcFieldCombo.setPrototypeDisplayValue("");
		this.bcFieldCombo.setDataSet(bcControlDataSet);
		this.bcFieldCombo.setColumnName("BC_FIELD_DESC");
		this.bcFieldCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		this.optionPanel.add(this.bcFieldCombo, new GridBagConstraints(2, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.fillerPanel = new JPanel();
		this.fillerPanel.setLayout(new BorderLayout());
		// The only column with horizontal weight, so it takes the spare width and keeps the label
		// and combo on the left.
		this.optionPanel.add(this.fillerPanel, new GridBagConstraints(3, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.listPanel = new JPanel();
		this.topPanel.add(this.listPanel);
		this.listPanel.setLayout(new BorderLayout());
		this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption(
						"LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.tableScrollPane = new TableScrollPane();
		this.listPanel.add(this.tableScrollPane);
		this.table = new JdbTable();
		this.table.setName("listTable");
		this.table.setDataSet(this.reclaimDataSet);
		// Sized in row heights, 30 wide by 15 tall, so it scales with the table font.
		this.tableScrollPane.setPreferredSize(new Dimension(this.table
				.getRowHeight() * 30, this.table.getRowHeight() * 15));
		this.tableScrollPane.setViewportView(this.table);
		this.southPanel = new JPanel();
		this.southPanel.setLayout(new BorderLayout());
		getContentPane().add(this.southPanel, "South");
		// Handed to worker.attachDesktop when the frame opens.
		this.progressPanel = new JPanel();
		this.progressPanel.setLayout(new BorderLayout());
		this.southPanel.add(this.progressPanel, "South");
		this.rowCountPanel = new JPanel();
		GridBagLayout gridbaglayout1 = new GridBagLayout();
		gridbaglayout1.rowHeights = new int[] { 5, 0, 5 };
		gridbaglayout1.columnWidths = new int[] { 5, 0, 0, 5 };
		this.rowCountPanel.setLayout(gridbaglayout1);
		// The "After" constraint puts the row count at the trailing end of the south panel.
		this.southPanel.add(this.rowCountPanel, "After");
		this.rowCountLabel = new JLabel();
		this.rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		this.rowCountPanel.add(this.rowCountLabel, new GridBagConstraints(1, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.rowCountField = new JdbLabel();
		this.rowCountField.setText("0");
		this.rowCountPanel.add(this.rowCountField, new GridBagConstraints(2, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	private class BatchAction extends AbstractAction {

		BatchAction() {
			super(DataModel.getDefault().getCaption("APPEND_LINES"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(this.getClass()
						.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/batch.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"APPEND_LINES"));
		}

		/**
		 * Adds every product chosen in the dialog that is not already listed; a null result from
		 * the dialog means nothing was chosen, and only the state is refreshed.
		 */
		public void actionPerformed(ActionEvent actionevent) {
			RecordSet productsNew;
			if ((productsNew = ProductSelectDialog.select(
					BarcodeReclaimFrame.this, null, true, false)) != null) {
				// Posting first commits any row still being edited, before the loop locates and
				// inserts.
				reclaimDataSet.post();
				DataRow datarow = new DataRow(reclaimDataSet, "PROD_CODE");
				for (int i = 0; i < productsNew.recordCount(); i++) {
					// Setting currentRecord before setString lets the PROD_CODE validator take the
					// fields from this record without a server lookup; the validator resets it
					// afterwards.
					currentRecord = productsNew.getRecord(i);
					String prodCode = currentRecord.getField("PROD_CODE").getString();
					datarow.setString("PROD_CODE", prodCode);
					// skip products already in the list
					if (!reclaimDataSet.locate(datarow, Locate.FIRST)) {
						reclaimDataSet.insertRow(false);
						reclaimDataSet.setString("PROD_CODE", prodCode);
						reclaimDataSet.post();
					}
				}
			}
			BarcodeReclaimFrame.this.updateState();
		}
	}

	private class ClearAction extends AbstractAction {

		ClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(this.getClass()
						.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/clear.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CLEAR"));
		}

		/**
		 * Asks for confirmation and empties the whole list only when the dialog returns 0.
		 */
		public void actionPerformed(ActionEvent actionevent) {
			if (JOptionPane.showConfirmDialog(BarcodeReclaimFrame.this,
					DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"),
					BarcodeReclaimFrame.this.getTitle(), 0,
					3) != 0) {
				return;
			}
			reclaimDataSet.deleteAllRows();
			BarcodeReclaimFrame.this.updateState();
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(
						this.getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		/**
		 * Closing goes through the frame's closing event, so it follows the same
		 * interrupt-then-dispose path as the title-bar button.
		 */
		public void actionPerformed(ActionEvent actionevent) {
			BarcodeReclaimFrame.this.fireInternalFrameEvent(InternalFrameEvent
					.INTERNAL_FRAME_CLOSING);
		}
	}

	private class DataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		DataSetProdCodeColumnChangeListener() {
		}

		/**
		 * Runs before a new PROD_CODE is stored; throwing from here rejects the value, and that is
		 * how a product that cannot be found is refused.
		 */
		public void validate(DataSet dataset, Column column,
							 Variant variant) throws Exception {
			String prodCode = variant.getString();
			// An empty code clears every derived column to assigned null, leaving a blank row
			// instead of stale product data.
			if (prodCode.length() == 0) {
				dataset.setAssignedNull("PROD_ID");
				dataset.setAssignedNull("PROD_NAME");
				dataset.setAssignedNull("COLOR_ID");
				dataset.setAssignedNull("SPEC_ID");
				dataset.setAssignedNull("INNER_BC");
				dataset.setAssignedNull("INTL_BC");
				dataset.setAssignedNull("LBL_BC");
				dataset.setAssignedNull("EDITION");
			} else {
				// A lookup happens only when no dialog record is waiting, or when the typed code
				// differs from the waiting record.
				if (currentRecord == null || !prodCode.equals(currentRecord.getField("PROD_CODE").getString())) {
					VariantHolder jsonHolder = new VariantHolder();
					jsonHolder.value = new TransientRecordSet();

					VariantHolder messageHolder = new VariantHolder();

					if(!ProductHelper.getByNumber(
							prodCode, true,
							BarcodeReclaimFrame.this,
							jsonHolder, messageHolder)) {
						// The helper's message becomes the exception text the user sees.
						throw new Exception((String) messageHolder.value);
					}

					currentRecord = ((RecordSet) jsonHolder.value).getRecord(0);
					// The stored code is replaced with the one from the returned record, so the
					// row holds that record's code and not the raw input.
					variant.setString(currentRecord.getField("PROD_CODE").getString());
				}
				dataset.setBigDecimal("PROD_ID", currentRecord.getField("PROD_ID").getNumber());
				dataset.setString("PROD_NAME", currentRecord.getField("PROD_NAME").getString());
				dataset.setBigDecimal("COLOR_ID", currentRecord.getField("COLOR_ID").getNumber());
				dataset.setBigDecimal("SPEC_ID", currentRecord.getField("SPEC_ID").getNumber());
				dataset.setString("INNER_BC", currentRecord.getField("INNER_BC").getString());
				dataset.setString("INTL_BC", currentRecord.getField("INTL_BC").getString());
				dataset.setString("LBL_BC", currentRecord.getField("LBL_BC").getString());
				dataset.setString("EDITION", currentRecord.getField("EDITION").getString());
				// Cleared so the next edit of any row starts with a fresh lookup.
				currentRecord = null;
			}
		}
	}

	private class DataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener{

		/**
		 * Opens the product dialog for the cell; it returns the first chosen product's code and
		 * leaves that record in currentRecord for the validator, or returns null when the dialog
		 * is cancelled.
		 */
		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet productsNew;
			if ((productsNew = ProductSelectDialog
					.select(BarcodeReclaimFrame.this, null,
							false, false)) != null) {
				currentRecord = productsNew.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(currentRecord.getField("PROD_CODE")
						.getString());
				return variant;
			}
			return null;
		}
	}

	private class LblBcDataSetBcFieldColumnChangeListener extends
			ColumnChangeAdapter {
		
		/**
		 * Any change to the chosen barcode field re-runs the column visibility update and
		 * refreshes bcFieldCode.
		 */
		public void changed(DataSet dataset, Column column, Variant variant) {
			updateBarcodeColumns();
		}
	}


	private class NewAction extends AbstractAction {

		NewAction() {
			super(DataModel.getDefault().getCaption("APPEND"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(this.getClass()
						.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/add.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"APPEND"));
		}

		/**
		 * Starts a blank row; a DataSetException goes to the registered exception listeners with
		 * the table as its component, and is rethrown only when no listeners exist.
		 */
		public void actionPerformed(ActionEvent actionevent) {
			try {
				reclaimDataSet.insertRow(false);
			} catch (DataSetException _dse) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(reclaimDataSet, table,
									_dse));
					return;
				}
				throw _dse;
			}
			BarcodeReclaimFrame.this.updateState();
		}
	}

	private class ReclaimAction extends AbstractAction {

		ReclaimAction() {
			super(DataModel.getDefault().getCaption("RECLAIN_SINGLE"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(this.getClass()
						.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/reclaim.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"RECLAIN_SINGLE"));
		}

		/**
		 * Reclaims the barcode of the current row only; productIds is cleared on the event thread
		 * before the worker reads the row's PROD_ID.
		 */
		public void actionPerformed(ActionEvent actionevent) {
			productIds.clear();
			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					VariantHolder varholder = new VariantHolder();
					BigDecimal prodId = reclaimDataSet.getBigDecimal("PROD_ID");
					productIds.add(prodId);
					Barcode barcode = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Barcode.class);
					// The server returns false with a message in varholder on failure; the
					// RemoteException carries that message, and the hook does not run.
					if (!barcode.reclaim(bcFieldCode,productIds, varholder))
						throw new RemoteException((String) varholder.value);
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {

				public void hook(Object obj) {
					clearWorkerCallbacks();
					Object selectedPrintIds[] = productIds.toArray();
					// With no collected id there is nothing to mark.
					if (selectedPrintIds.length == 0){
						return;
					}
					// Picks the column matching the current BC_FIELD, for example IT selects
					// INTL_BC.
					String bcFieldName = "";
					if(bcControlDataSet.getString("BC_FIELD").equals("IN")){
						bcFieldName = "INNER_BC";
					} else if(bcControlDataSet.getString("BC_FIELD").equals("IT")){
						bcFieldName = "INTL_BC";
					} else if(bcControlDataSet.getString("BC_FIELD").equals("LB")){
						bcFieldName = "LBL_BC";
					}
					BigDecimal prodId = (BigDecimal) selectedPrintIds[0];
					DataRow prodIdDataRow = new DataRow(reclaimDataSet, "PROD_ID");
					prodIdDataRow.setBigDecimal("PROD_ID", prodId);
					if (reclaimDataSet.locate(prodIdDataRow, Locate.FIRST)) {
						reclaimDataSet.editRow();
						// The reclaimed row is marked in place: with BC_FIELD LB and PROD_ID 1001,
						// LBL_BC becomes "@1001".
						reclaimDataSet.setString(bcFieldName, "@" + String.valueOf(prodId));
						reclaimDataSet.post();
					}
					BarcodeReclaimFrame.this.updateState();
				}
			});
			worker.start();
		}
	}

	private class ReclaimAllAction extends AbstractAction {

		ReclaimAllAction() {
			super(DataModel.getDefault().getCaption("RECLAIM_ALL"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(this.getClass()
						.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/reclaimAll.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"RECLAIM_ALL"));
		}

		/**
		 * Sends every listed product in one reclaim call, then marks each row whose PROD_ID was
		 * sent.
		 */
		public void actionPerformed(ActionEvent actionevent) {
			productIds.clear();
			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					VariantHolder varholder = new VariantHolder();
					reclaimDataSet.getBigDecimal("PROD_ID");
					// The walk starts at the first row and steps once per row, so the ids are in
					// the data set's current order.
					reclaimDataSet.first();
					for(int i=0;i<reclaimDataSet.getRowCount();i++){
						BigDecimal thisProdId = reclaimDataSet.getBigDecimal("PROD_ID");
						productIds.add(thisProdId);
						reclaimDataSet.next();
					}

					Barcode barcode = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Barcode.class);
					if (!barcode.reclaim(bcFieldCode,productIds, varholder))
						throw new RemoteException((String) varholder.value);
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {

				public void hook(Object obj) {
					clearWorkerCallbacks();
					Object selectedPrintIds[] = productIds.toArray();
					String bcFieldName = "";
					if(bcControlDataSet.getString("BC_FIELD").equals("IN")){
						bcFieldName = "INNER_BC";
					} else if(bcControlDataSet.getString("BC_FIELD").equals("IT")){
						bcFieldName = "INTL_BC";
					} else if(bcControlDataSet.getString("BC_FIELD").equals("LB")){
						bcFieldName = "LBL_BC";
					}
					// Each id is located anew; if two rows share a PROD_ID only the first match is
					// marked.
					for(int i=0;i<selectedPrintIds.length;i++){
						BigDecimal prodId = (BigDecimal) selectedPrintIds[i];
						DataRow prodIdDataRow = new DataRow(reclaimDataSet, "PROD_ID");
						prodIdDataRow.setBigDecimal("PROD_ID", prodId);
						if (reclaimDataSet.locate(prodIdDataRow, Locate.FIRST)) {
							reclaimDataSet.editRow();
							reclaimDataSet.setString(bcFieldName, "@" + String.valueOf(prodId));
							reclaimDataSet.post();
						}
					}

					BarcodeReclaimFrame.this.updateState();
				}
			});
			worker.start();
		}
	}

	private class RemoveAction extends AbstractAction {

		RemoveAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(this.getClass()
						.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/delete.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"DELETE"));
		}

		/**
		 * Deletes only the current row, and only after the confirmation dialog returns 0.
		 */
		public void actionPerformed(ActionEvent actionevent) {
			if (JOptionPane.showConfirmDialog(BarcodeReclaimFrame.this,
					DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"),
					BarcodeReclaimFrame.this.getTitle(), 0,
					3) != 0) {
				return;
			}
			reclaimDataSet.deleteRow();
			BarcodeReclaimFrame.this.updateState();
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		ThisInternalFrameListener() {
		}

		@Override
		public void internalFrameOpened(InternalFrameEvent internalframeevent) {
			if (!pendingLoad) {
				return;
			}
			// The worker reports progress in progressPanel and is given the three content panels
			// along with it.
			worker.attachDesktop(BarcodeReclaimFrame.this.getTitle(), 3,
					progressPanel,
					new Component[]{topPanel,
							listPanel, southPanel});

			// Routes reclaimDataSet exceptions to this frame; internalFrameClosed deregisters it.
			DataSetExceptionAdapter
					.getDefaultAdapter()
					.registerDataSets(
							new DataSet[]{reclaimDataSet},
							BarcodeReclaimFrame.this);
			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					Object obj = fetchLookupData();
					checkPermission();
					return obj;
				}

			});
			// A failed load closes the frame instead of leaving it open with empty pick lists.
			worker.setCorrector(new WireWorker.Corrector() {

				public void correct(Throwable throwable) {
					clearWorkerCallbacks();
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}

			});
			// The resumer also closes the frame, so the load has no path that leaves the frame
			// half loaded.
			worker.setResumer(new WireWorker.Resumer() {

				public void resume() {
					clearWorkerCallbacks();
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}

			});
			worker.setHook(new WireWorker.Hook() {

				public void hook(Object obj) {
					clearWorkerCallbacks();
					// Cleared before applying, so a failure here still never triggers a second
					// load.
					pendingLoad = false;
					boolean flag = true;
					try {
						applyLookupData(obj);
					} catch (Exception _ex) {
						flag = false;
						JOptionPane.showMessageDialog(
								BarcodeReclaimFrame.this,
								ExceptionFormat.format(_ex),
								BarcodeReclaimFrame.this.getTitle(), 0);
					}
					// The frame stays open only when the lookups applied and the user holds
					// BARCODE_RECLAIM.
					if (!hasPermission || !flag) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						return;
					} else {
						sortByProdCode();
						return;
					}
				}
			});
			worker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent internalframeevent) {
			// Interrupting first stops any load or reclaim before the frame goes away.
			worker.interrupt();
			BarcodeReclaimFrame.this.dispose();
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent internalframeevent) {
			// Any Window still holding the toolbar is disposed, so it does not outlive the frame.
			Container container = toolBar.getTopLevelAncestor();
			if (container instanceof Window)
				((Window) container).dispose();
			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[]{reclaimDataSet});
		}
	}

}
