/*
 * Shows and edits the detail rows of one sales fair, which a fair number (tfrNum) identifies,
 * through the remote SalesFair service. bindParent takes the number and the fair's flags from the
 * parent frame's current row, while showByNumber fetches them from the service. The flags decide
 * which columns make up a row's key, which columns are visible, which selection dialog batch opens
 * and which conditions the product filter holds. Several listeners hand lookup results to each
 * other through the productRecord, productClassRecord and colorRecord fields. A dialog or batch
 * stores a record there, and the matching column change listener reads it and then clears it.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Overrides the SingleDataSetFrame hooks for loading lookup data, checking rights, validating
 * rows, and listing or flushing detail rows on the server.
 */
public class SalesFairDetailFrame extends SingleDataSetFrame {
	private JTextField tfrNameField;
	private JLabel tfrNameLabel;
	private JTextField tfrNumField;
	private JLabel tfrNumLabel;
	/**
	 * Lookup datasets that prepared fills and that serve as pick-list sources, so that id columns
	 * show codes, names and descriptions.
	 */
	private StorageDataSet colorDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet booleanDataSet;
	private StorageDataSet specGroupDataSet;

	/**
	 * Records handed from a dialog or from batch to a column change listener, which uses a stored
	 * record in place of a server lookup and clears it in a finally block so it is never reused on
	 * a later edit.
	 */
	private Record productRecord = null;
	private Record productClassRecord = null;
	private Record colorRecord = null;

	/**
	 * Fair state that checkPrivileges uses: a closed fair is never editable, and a checked one
	 * only under the parameter rule there.
	 */
	private boolean checked = false;
	private boolean closed = false;

	/**
	 * Semicolon-separated list from the CHECKED_TRADE_FAIR_UPDATABLE_DATA parameter, read once in
	 * the constructor.
	 */
	private String updatableData;

	/**
	 * Fair number passed to listDetail and flushDetail, so every server call is limited to this
	 * fair's rows.
	 */
	private String tfrNum;

	/**
	 * Dimension flags: when one is off, rows carry a placeholder in that key column and its
	 * columns are hidden.
	 */
	private boolean multiColor = false;
	private boolean multiEdition = false;
	private boolean multiSpec = false;
	/**
	 * When set, new rows start with PREELECTED "F", otherwise "T".
	 */
	private boolean prlnReqd = false;
	private boolean waveCtrl = false; // 是否涉及波次
	/**
	 * DELIV_DATE is shown only when this equals "PD" and waveCtrl is off.
	 */
	private String dvdCtrl = null;
	/**
	 * Product filter that bindParent rebuilds and batch passes to its selection dialogs.
	 */
	private ConditionTree conditionTree = new ConditionTree();
	/**
	 * Shared list of open detail frames; bindParent adds this frame and the close listener removes
	 * it.
	 */
	private ArrayList<JInternalFrame> parentFrames;

	/**
	 * Adds one detail row per record picked in a multi-select dialog, choosing the dialog from the
	 * dimension flags.
	 */
	protected void batch() {
		// 批量增加明细
		RecordSet result = null;
		// No dimension on selects product classes, color alone selects product colors, and every
		// other mix selects full products; e.g. multiEdition alone opens ProductSelectDialog.
		if (!this.multiColor && !this.multiEdition && !this.multiSpec) {
			result = ProductClassSelectDialog.select(this, this.conditionTree,
					true, false);
		} else if (this.multiColor && !this.multiEdition && !this.multiSpec) {
			result = ProductColorSelectDialog.select(this, this.conditionTree,
					true, false);
		} else {
			result = ProductSelectDialog.select(this, this.conditionTree, true,
					false);
		}

		// An untouched new row with no product class is cancelled rather than posted, because
		// validateData would reject it for the missing PROD_CLS_ID.
		if (result != null) {
			if (this.dataSet.isEditingNewRow()
					&& this.dataSet.isNull("PROD_CLS_ID")) {
				this.dataSet.cancel(); // cancel the new od detail row
			} else {
				// Any other pending edit is posted first so that inserting rows cannot lose it.
				this.dataSet.post();
			}
			for (int i = 0; i < result.recordCount(); i++) {
				this.dataSet.insertRow(false);
				// Each record is stored in its field before its code or id is set, so the change
				// listener takes the data from it without calling the server, then clears the
				// field.
				if (!this.multiColor && !this.multiEdition && !this.multiSpec) {
					this.productClassRecord = result.getRecord(i);
					this.dataSet.setString("PROD_CLS_CODE",
							this.productClassRecord.getField("PROD_CLS_CODE")
									.getString());
				} else if (this.multiColor && !this.multiEdition
						&& !this.multiSpec) {
					this.colorRecord = result.getRecord(i);
					this.dataSet.setBigDecimal("COLOR_ID", this.colorRecord
							.getField("COLOR_ID").getNumber());
				} else {
					this.productRecord = result.getRecord(i);
					this.dataSet.setString("PROD_CODE", this.productRecord
							.getField("PROD_CODE").getString());
				}
				// New rows get today's date as delivery date.
				this.dataSet.setDate("DELIV_DATE", new java.sql.Date(
						(new java.util.Date()).getTime()));
				// Posting each row before the next insert keeps the rows independent; a failure
				// stops the loop with the earlier rows already posted.
				this.dataSet.post();
			}
		}
	}

	/**
	 * Sets the unique-column combination and column visibility from the dimension flags and the
	 * delivery settings.
	 */
	private void applyColumnVisibility() {
		// 千色千面根据搭配参数来显示该显示的列
		String[] columns;
		// With all three dimensions on, a row is a single product whose code already fixes color,
		// edition and spec, so PROD_CODE alone is unique.
		boolean multiLevel = this.multiColor && this.multiEdition
				&& this.multiSpec;
		// Otherwise product class plus each enabled dimension, e.g. multiColor and multiSpec give
		// PROD_CLS_CODE, COLOR_ID, SPEC_ID.
		if (multiLevel) {
			columns = new String[] { "PROD_CODE" };
		} else if (this.multiColor && this.multiEdition && !this.multiSpec) {
			columns = new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION" };
		} else if (this.multiColor && !this.multiEdition && this.multiSpec) {
			columns = new String[] { "PROD_CLS_CODE", "COLOR_ID", "SPEC_ID" };
		} else if (this.multiColor && !this.multiEdition && !this.multiSpec) {
			columns = new String[] { "PROD_CLS_CODE", "COLOR_ID" };
		} else if (!this.multiColor && this.multiEdition && this.multiSpec) {
			columns = new String[] { "PROD_CLS_CODE", "EDITION", "SPEC_ID" };
		} else if (!this.multiColor && this.multiEdition && !this.multiSpec) {
			columns = new String[] { "PROD_CLS_CODE", "EDITION" };
		} else if (!this.multiColor && !this.multiEdition && this.multiSpec) {
			columns = new String[] { "PROD_CLS_CODE", "SPEC_ID" };
		} else {
			columns = new String[] { "PROD_CLS_CODE" };
		}
		uniqueColumns = columns;
		// Exactly one of product code and product class code is visible.
		dataSet.getColumn("PROD_CODE").setVisible(multiLevel ? 1 : 0);
		dataSet.getColumn("PROD_CLS_CODE").setVisible(multiLevel ? 0 : 1);

		dataSet.getColumn("COLOR_CODE").setVisible(this.multiColor ? 1 : 0);
		dataSet.getColumn("COLOR_NAME").setVisible(this.multiColor ? 1 : 0);
		dataSet.getColumn("EDITION").setVisible(this.multiEdition ? 1 : 0);
		dataSet.getColumn("EDITION_DESC").setVisible(this.multiEdition ? 1 : 0);
		dataSet.getColumn("SPEC_CODE").setVisible(this.multiSpec ? 1 : 0);
		dataSet.getColumn("SPEC_NUM").setVisible(this.multiSpec ? 1 : 0);
		dataSet.getColumn("SPEC_NAME").setVisible(this.multiSpec ? 1 : 0);

		// Wave control hides the delivery date; e.g. waveCtrl off and dvdCtrl "PD" shows
		// DELIV_DATE and hides WAVE_NUM.
		dataSet.getColumn("DELIV_DATE").setVisible(
				!this.waveCtrl && "PD".equals(this.dvdCtrl) ? 1 : 0);
		dataSet.getColumn("WAVE_NUM").setVisible(this.waveCtrl ? 1 : 0);
		// The dataset is detached and reattached so the table rebuilds its columns with the new
		// visibility.
		listTable.setDataSet(null);
		listTable.setDataSet(dataSet);
	}

	/**
	 * 构造函数
	 */
	public SalesFairDetailFrame() {
		// Failures in initComponents are only printed, so the frame is still built.
		this.setBounds(0, 0, 500, 375);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On close, the frame removes itself from the list bindParent added it to; frames opened
		// through showByNumber have no list and skip this.
		this.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				super.internalFrameClosed(e);
				if (SalesFairDetailFrame.this.parentFrames != null) {
					SalesFairDetailFrame.this.parentFrames.remove(SalesFairDetailFrame.this);
				}
			}

		});
		this.pack();

		// Read once here; checkPrivileges splits it on each call.
		this.updatableData = SysParameterHelper
				.getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");
		// Add DataSet Listener
		this.dataSet.addEditListener(new DataSetEditListener());
		// Every loaded row gets zero in both dummy columns.
		try {
			this.dataSet.addLoadRowListener(new LoadRowListener() {
				public void loadRow(int row, ReadWriteRow rowBuffer) {
					rowBuffer.setBigDecimal("DUMMY_KEY", BigDecimal.ZERO);
					rowBuffer.setBigDecimal("DUMMY_VAL", BigDecimal.ZERO);
				}
			});
		} catch (TooManyListenersException e1) {
		}
		// The number label looks like a link; a double click on the number field opens the fair
		// itself.
		UIHelper.enableHyperlink(this.tfrNumLabel, true);
	}

	/**
	 * Builds the lookup datasets, the detail columns from data-model definitions, and the header
	 * showing fair number and name.
	 */
	private void initComponents() throws Exception {
		// 布尔值
		this.booleanDataSet = new StorageDataSet();
		this.colorDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.specGroupDataSet = new StorageDataSet();

		// Hidden product id, filled by the product code listener.
		Column column2 = new Column();
		column2.setVisible(0);
		column2.setModel("PRODUCT.PROD_ID");

		// Product code column: the custom editor opens a product dialog and the change listener
		// resolves the code; it is shown only when all three dimensions are on.
		Column column3 = new Column();
		column3.addColumnCustomEditListener(new DataSetProdCodeColumnCustomEditListener());
		column3.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
		column3.setVisible(0);
		column3.setCustomEditable(true);
		column3.setModel("PRODUCT.PROD_CODE");

		Column column4 = new Column();
		column4.setVisible(0);
		column4.setModel("TFR_DTL.PROD_CLS_ID");

		// Product class code: dialog through the custom editor, lookup and field filling through
		// the change listener.
		Column column6 = new Column();
		column6.setCustomEditable(true);
		column6.addColumnChangeListener(new DataSetProdClsCodeColumnChangeListener());
		column6.addColumnCustomEditListener(new DataSetProdClsCodeColumnCustomEditListener());
		column6.setModel("PROD_CLS.PROD_CLS_CODE");
		column6.setHeaderForeground(SystemColor.activeCaption);

		Column column10 = new Column();
		column10.setEditable(false);
		column10.setModel("PROD_CLS.PROD_NAME");

		// Hidden color id; its change listener checks the class and color pair and may fill the
		// product class.
		Column column26 = new Column();
		column26.addColumnChangeListener(new DataSetColorIdColumnChangeListener());
		column26.setVisible(0);
		column26.setModel("TFR_DTL.COLOR_ID");

		// Color code shown through the pick list that matches COLOR_ID in colorDataSet; the custom
		// editor opens a color dialog.
		Column column27 = new Column();
		column27.setVisible(0);
		column27.addColumnCustomEditListener(new DataSetColorCodeColumnCustomEditListener());
		column27.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column27.setCustomEditable(true);
		column27.setModel("COLOR.COLOR_CODE");
		column27.setHeaderForeground(SystemColor.activeCaption);

		Column column28 = new Column();
		column28.setVisible(0);
		column28.setEditable(false);
		column28.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		column28.setModel("COLOR.COLOR_NAME");

		Column column8 = new Column();
		column8.setVisible(0);
		column8.setModel("TFB_DTL.EDITION");
		column8.setHeaderForeground(SystemColor.activeCaption);

		// Edition description looked up in editionDataSet by matching CODE to the row's EDITION.
		Column column17 = new Column();
		column17.setVisible(0);
		column17.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		column17.setModel("SYS_CODE_DESC.EDITION_DESC");
		column17.setEditable(false);

		// Hidden spec group id, with its name shown from specGroupDataSet; the spec validation
		// compares against the id and reports the name.
		Column column4Spec = new Column();
		column4Spec.setVisible(0);
		column4Spec.setModel("PROD_CLS.SPEC_GRP_ID");
		Column column18Spec = new Column();
		column18Spec.setPickList(new PickListDescriptor(this.specGroupDataSet,
				new String[] { "SPEC_GRP_ID" }, new String[] { "SPEC_GRP_NAME" },
				new String[] { "SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));
		column18Spec.setModel("SPEC_GRP.SPEC_GRP_NAME");
		column18Spec.setVisible(0);

		// Hidden spec id whose change listener requires the spec to belong to the row's spec
		// group.
		Column column29 = new Column();
		column29.addColumnChangeListener(new DataSetSpecIdColumnChangeListener());
		column29.setVisible(0);
		column29.setModel("TFR_DTL.SPEC_ID");

		// Spec code, number and name all come from specDataSet by SPEC_ID.
		Column column30 = new Column();
		column30.setVisible(0);
		column30.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		column30.setModel("SPEC.SPEC_CODE");
		column30.setHeaderForeground(SystemColor.activeCaption);

		Column column31 = new Column();
		column31.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column31.setVisible(0);
		column31.setModel("SPEC.SPEC_NUM");
		column31.setEditable(false);

		Column column32 = new Column();
		column32.setVisible(0);
		column32.setEditable(false);
		column32.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		column32.setModel("SPEC.SPEC_NAME");

		// Price is read-only here; the change listeners copy it from the list price of the chosen
		// product, class or color.
		Column column19 = new Column();
		column19.setModel("TFR_DTL.MK_UNIT_PRICE");
		column19.setEditable(false);

		Column column29_1 = new Column();
		column29_1.setModel("TFR_DTL.DELIV_DATE");

		Column column29_2 = new Column();
		column29_2.setModel("TFR_DTL.WAVE_NUM");

		// Each flag column stores a code and is paired with a description column taken from
		// booleanDataSet.
		Column column34 = new Column();
		column34.setModel("TFR_DTL.SCP_CTRL");
		column34.setVisible(0);
		Column column35 = new Column();
		column35.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SCP_CTRL" }, "DESCRIPTION", true));
		column35.setModel("SYS_CODE_DESC.SCP_CTRL_DESC");
		column35.setHeaderForeground(SystemColor.activeCaption);

		Column column34_1 = new Column();
		column34_1.setModel("TFR_DTL.IDX_REL");
		column34_1.setVisible(0);
		Column column35_1 = new Column();
		column35_1.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IDX_REL" }, "DESCRIPTION", true));
		column35_1.setModel("SYS_CODE_DESC.INDX_REL_DESC");
		column35_1.setHeaderForeground(SystemColor.activeCaption);

		Column column36 = new Column();
		column36.setVisible(0);
		column36.setModel("TFR_DTL.PREELECTED");

		Column column37 = new Column();
		column37.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PREELECTED" }, "DESCRIPTION", true));
		column37.setEditable(false);
		column37.setModel("SYS_CODE_DESC.PREELECTED_DESC");

		Column column38 = new Column();
		column38.setEditable(false);
		column38.setVisible(0);
		column38.setModel("TFR_DTL.ELECTED");

		Column column39 = new Column();
		column39.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ELECTED" }, "DESCRIPTION", true));
		column39.setModel("SYS_CODE_DESC.ELECTED_DESC");

		Column column40 = new Column();
		column40.setModel("TFR_DTL.CANCELLED");
		column40.setVisible(0);
		Column column41 = new Column();
		column41.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		column41.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		column41.setHeaderForeground(SystemColor.activeCaption);

		Column column43 = new Column();
		column43.setModel("TFR_DTL.SMPD_CODE");

		Column column44 = new Column();
		column44.setModel("TFR_DTL.SAM_QTY");

		Column column11 = new Column();
		column11.setModel("TFR_DTL.SEQ_NUM");

		Column column12 = new Column();
		column12.setModel("TFR_DTL.REMARKS");

		// Two hidden numeric columns that reuse an integer model under new names; they are zeroed
		// on load and on validation.
		Column dummyKeyColumn = new Column();
		dummyKeyColumn.setModel("COL_MDL.INT_QTY");
		dummyKeyColumn.setVisible(0);
		dummyKeyColumn.setColumnName("DUMMY_KEY");

		Column dummyValColumn = new Column();
		dummyValColumn.setModel("COL_MDL.INT_QTY");
		dummyValColumn.setVisible(0);
		dummyValColumn.setColumnName("DUMMY_VAL");

		// The column array is set before open; its order is the dataset's column order.
		dataSet.setColumns(new Column[] { column2, column3, column4, column6,
				column10, column26, column27, column28, column8, column17, column4Spec,
				column18Spec, column29, column30, column31, column32,
				column19, column29_1, column29_2,
				column34, column35, column34_1, column35_1, column36,
				column37, column38, column39, column40, column41, column43,
				column44, column11, column12, dummyKeyColumn, dummyValColumn });

		this.dataSet.open();
		this.titlePanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.setTitle(DataModel.getDefault().getCaption("TFR_DTL"));

		// Preferred size is 40 by 15 row heights; e.g. a 20-pixel row gives 800 by 300.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 40, listTable.getRowHeight() * 15));

		// The 5-pixel columns at 0, 3 and 6 pad the label and field pairs in columns 1-2 and 4-5;
		// the 5-pixel second row is a bottom gap.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.titlePanel.setLayout(gridBagLayout);

		this.tfrNumLabel = new JLabel();
		this.tfrNumLabel
				.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		this.titlePanel.add(this.tfrNumLabel, new GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.tfrNumField = new JTextField();
		this.tfrNumField.setColumns(10);
		this.tfrNumField.setEditable(false);
		this.tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
		this.titlePanel.add(this.tfrNumField, new GridBagConstraints(2, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.tfrNameLabel = new JLabel();
		this.tfrNameLabel.setText(DataModel.getDefault()
				.getLabel("TFR.TFR_NAME"));
		this.titlePanel.add(this.tfrNameLabel, new GridBagConstraints(4, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.tfrNameField = new JTextField();
		this.tfrNameField.setEditable(false);
		// Only the name field has horizontal weight, so it takes any extra width.
		this.titlePanel.add(this.tfrNameField, new GridBagConstraints(5, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * @see SingleDataSetFrame#prepareData()
	 */
	protected Object prepareData() throws Exception {
		// Get PickList
		// Update Key Columns
		this.keyColumns = new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "SPEC_ID"};
		// Five lookups in a fixed order; prepared reads the array by the same indices, e.g. index
		// 1 holds colors for colorDataSet.
		RecordSet[] queryIn = new RecordSet[5];
		queryIn[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		queryIn[1] = ColorHelper.getRecordSet();
		queryIn[2] = SysCodeHelper.getRecordSet("EDITION");
		queryIn[3] = SpecHelper.getRecordSet();
		queryIn[4] = SpecGroupHelper.getRecordSet();
		return queryIn;
	}

	/**
	 * Fills the lookup datasets, then applies column visibility from the dimension flags that
	 * bindParent or showByNumber set before showing the frame.
	 */
	protected void prepared(Object dataIn) {
		RecordSet[] queryOut = (RecordSet[]) dataIn;

		DataSetHelper.loadFromRecordSet(this.booleanDataSet, queryOut[0]);
		DataSetHelper.loadFromRecordSet(this.colorDataSet, queryOut[1]);
		DataSetHelper.loadFromRecordSet(this.editionDataSet, queryOut[2]);
		DataSetHelper.loadFromRecordSet(this.specDataSet, queryOut[3]);
		DataSetHelper.loadFromRecordSet(this.specGroupDataSet, queryOut[4]);
		applyColumnVisibility();
	}

	/**
	 * Sets the view, insert, modify and delete rights from the fair's state and the user's
	 * privileges.
	 */
	protected void checkPrivileges() throws Exception {
		int mode = 0;
		// E.g. "TFR;TFR_DTL" yields two entries, and only the exact entry "TFR_DTL" counts.
		String[] splits = this.updatableData.split(";");
		ArrayList<String> updatableData2 = new ArrayList<String>();
		for (String s : splits) {
			updatableData2.add(s);
		}
		// Across the branches, editing is allowed when the fair is not closed and either is not
		// checked or the parameter lists TFR_DTL; e.g. checked, not closed, listed gives true,
		// while checked and not listed gives false.
		boolean canEdit = false;
		if (updatableData2 != null && updatableData2.contains("TFR_DTL")) {
			if (this.checked) {
				if (!this.checked || this.closed
						|| !updatableData2.contains("TFR_DTL")) {
					canEdit = false;
				} else {
					canEdit = true;
				}
			} else {
				if (this.checked || this.closed) {
					canEdit = false;
				} else {
					canEdit = true;
				}
			}
		} else {
			if (this.checked || this.closed) {
				canEdit = false;
			} else {
				canEdit = true;
			}
		}

		VariantHolder message = new VariantHolder();

		// Viewing depends only on the privilege; the other three also need canEdit, and with
		// canEdit false the && skips their privilege calls.
		this.canView = SysUserPaHelper.validate(null,
				"SALES_FAIR_DETAIL_VIEW",
				Global.UNKNOWN_ID, message);
		this.canInsert = canEdit
				&& SysUserPaHelper.validate(null,
						"SALES_FAIR_DETAIL_ADD",
						Global.UNKNOWN_ID, message);
		this.canModify = canEdit
				&& SysUserPaHelper.validate(null,
						"SALES_FAIR_DETAIL_MODIFY",
						Global.UNKNOWN_ID, message);
		this.canDelete = canEdit
				&& SysUserPaHelper.validate(null,
						"SALES_FAIR_DETAIL_DELETE",
						Global.UNKNOWN_ID, message);
	}

	/**
	 * Returns true for every fair, whatever its checked or closed state; edit rights come from
	 * checkPrivileges instead.
	 */
	protected boolean isEntityFlushable() {
		return true;
	}

	/**
	 * Row checks run with each posted row: product class is required, each dimension is either
	 * stamped with its placeholder or required, and several flags and numbers get defaults.
	 */
	protected void validateData(ReadWriteRow row, ReadRow org)
			throws Exception {
		// The error names PROD_CLS_CODE, the column the user edits, even though the id is what is
		// tested.
		if (row.isNull("PROD_CLS_ID")) {
			throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
					this.listTable);
		}
		// With a dimension off its key column gets the placeholder, so the four key columns
		// PROD_CLS_ID, COLOR_ID, EDITION and SPEC_ID are always filled; e.g. no multiColor gives
		// COLOR_ID = Global.UNKNOWN_ID.
		if (!this.multiColor) {
			row.setBigDecimal("COLOR_ID", Global.UNKNOWN_ID);
		} else {
			// With a dimension on, the visible code or description must be non-empty, not merely
			// the hidden id.
			if (row.getString("COLOR_CODE").length() == 0) {
				throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
						this.listTable);
			}
		}
		if (!this.multiEdition) {
			row.setString("EDITION", "#");
		} else {
			if (row.getString("EDITION_DESC").length() == 0) {
				throw new ColumnRequiredException(row.getColumn("EDITION_DESC"),
						this.listTable);
			}
		}
		if (!this.multiSpec) {
			row.setBigDecimal("SPEC_ID", Global.UNKNOWN_ID);
		} else {
			if (row.getString("SPEC_CODE").length() == 0) {
				throw new ColumnRequiredException(row.getColumn("SPEC_CODE"),
						this.listTable);
			}
		}
		// These flags start filled by the insert listener, so this fails only if a user cleared
		// one.
		if (row.isNull("SCP_CTRL")) {
			throw new ColumnRequiredException(row.getColumn("SCP_CTRL"),
					this.listTable);
		}
		if (row.isNull("IDX_REL")) {
			throw new ColumnRequiredException(row.getColumn("IDX_REL"),
					this.listTable);
		}
		if (row.isNull("CANCELLED")) {
			throw new ColumnRequiredException(row.getColumn("CANCELLED"),
					this.listTable);
		}
		// A missing price is stored as zero instead of rejected.
		if (row.isNull("MK_UNIT_PRICE")) {
			row.setBigDecimal("MK_UNIT_PRICE", BigDecimal.ZERO);
		}
		if (row.isNull("DUMMY_KEY")) {
			row.setBigDecimal("DUMMY_KEY", BigDecimal.ZERO);
		}
		if (row.isNull("DUMMY_KEY")) {
			row.setBigDecimal("DUMMY_KEY", BigDecimal.ZERO);
		}
		if (row.isNull("DUMMY_KEY")) {
			row.setBigDecimal("DUMMY_KEY", BigDecimal.ZERO);
		}
	}

	/**
	 * Lists the detail rows of this fair for the given key through the remote listDetail call.
	 */
	protected Object listEntity(Object key) throws Exception {
		VariantHolder rs = new VariantHolder();
		rs.value = new TransientRecordSet();
		VariantHolder message = new VariantHolder();
		// The service fills rs and returns false on failure, and the message text then becomes the
		// RemoteException message.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SalesFair.class).listDetail(tfrNum, key, rs,
				message)) {
			throw new com.jalratro.econnect.session.RemoteException(
					(String) message.value);
		} else {
			return rs.value;
		}
	}

	/**
	 * Flushes through the remote flushDetail call and returns whatever the service put into dgt,
	 * with the same failure handling as listEntity.
	 */
	protected Object flushEntity(Object key) throws Exception {
		VariantHolder dgt = new VariantHolder();
		VariantHolder message = new VariantHolder();
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SalesFair.class).flushDetail(tfrNum, key, dgt,
				message)) {
			throw new com.jalratro.econnect.session.RemoteException(
					(String) message.value);
		} else {
			return dgt.value;
		}
	}

	/**
	 * Opens the frame for the parent's current fair row, copies its number, name and flags,
	 * rebuilds the product filter, and registers and shows the frame.
	 */
	public void bindParent(ArrayList<JInternalFrame> parentFrames,StorageDataSet dataSet) {
		this.tfrNum = dataSet.getString("TFR_NUM");
		this.tfrNumField.setText(dataSet.getString("TFR_NUM"));
		this.tfrNameField.setText(dataSet.getString("TFR_NAME"));

		// Flag strings are read with BoolStr, and DVD_CTRL is kept as its raw string.
		this.multiColor = BoolStr.getBoolean(dataSet.getString("MULTI_COLOR"));
		this.multiEdition = BoolStr.getBoolean(dataSet
				.getString("MULTI_EDITION"));
		this.multiSpec = BoolStr.getBoolean(dataSet.getString("MULTI_SPEC"));
		this.prlnReqd = BoolStr.getBoolean(dataSet.getString("PRLN_REQD"));
		this.checked = BoolStr.getBoolean(dataSet.getString("CHECKED"));
		this.closed = BoolStr.getBoolean(dataSet.getString("CLOSED"));
		this.dvdCtrl = dataSet.getString("DVD_CTRL");
		this.waveCtrl = BoolStr.getBoolean(dataSet.getString("WAVE_CTRL"));

		// 初始化产品选择树
		this.conditionTree.clear();
		// Cleared and rebuilt on every bind so that conditions from an earlier fair do not pile up
		// under the AND root.
		this.conditionTree.setRoot(new ConditionJointNode("AND"));
		// Each enabled dimension excludes products that hold that dimension's placeholder; e.g.
		// multiColor and multiEdition give COLOR_ID != UNKNOWN_ID AND EDITION != "#".
		if (multiColor) {
			ConditionLeafNode node = new ConditionLeafNode("COLOR_ID",
					1, "!=");
			node.setNumber(Global.UNKNOWN_ID);
			this.conditionTree.addChildLast(this.conditionTree.getRoot(), node);
		}
		if (multiSpec) {
			ConditionLeafNode node = new ConditionLeafNode("SPEC_ID",
					1, "!=");
			node.setNumber(Global.UNKNOWN_ID);
			this.conditionTree.addChildLast(this.conditionTree.getRoot(), node);
		}

		if (multiEdition) {
			ConditionLeafNode node = new ConditionLeafNode("EDITION",
					22, "!=");
			node.setString("#");
			this.conditionTree.addChildLast(this.conditionTree.getRoot(), node);
		}
		// The frame joins the shared list before the field is set; the close listener reads the
		// field to remove it again.
		parentFrames.add(this);
		this.parentFrames = parentFrames;
		Workbench.workArea.add(this);
		this.show();
	}

	/**
	 * Opens the frame for a fair number fetched from the server; "@" stands for the number in the
	 * DEFAULT_SALES_FAIR_NUMBER parameter.
	 */
	public void showByNumber(String tfrNum) {
		if (tfrNum.equals("@")) {
			this.tfrNum = SysParameterHelper
					.getValue("DEFAULT_SALES_FAIR_NUMBER");
		} else {
			this.tfrNum = tfrNum;
		}
		VariantHolder rs = new VariantHolder();
		rs.value = new TransientRecordSet();
		VariantHolder message = new VariantHolder();
		// Only the first record of the result supplies the flags, state, number and name.
		SalesFair salesFair = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(SalesFair.class);
		try {
			// Any failure, including a missing record, is shown as an error and the frame is not
			// shown.
			if (!salesFair.get(this.tfrNum, rs, message)) {
				throw new Exception((String) message.value);
			}
			RecordSet tfr = (RecordSet) rs.value;
			this.multiColor = BoolStr.getBoolean(tfr.getRecord(0).getField(
					"MULTI_COLOR").getString());
			this.multiEdition = BoolStr.getBoolean(tfr.getRecord(0).getField(
					"MULTI_EDITION").getString());
			this.multiSpec = BoolStr.getBoolean(tfr.getRecord(0).getField(
					"MULTI_SPEC").getString());
			this.prlnReqd = BoolStr.getBoolean(tfr.getRecord(0).getField(
					"PRLN_REQD").getString());
			this.dvdCtrl = tfr.getRecord(0).getField("DVD_CTRL").getString();
			this.waveCtrl = BoolStr.getBoolean(tfr.getRecord(0).getField("WAVE_CTRL").getString());
			this.checked = BoolStr.getBoolean(tfr.getRecord(0).getField(
					"CHECKED").getString());
			this.closed = BoolStr.getBoolean(tfr.getRecord(0).getField(
					"CLOSED").getString());
			this.tfrNumField.setText(tfr.getRecord(0).getField("TFR_NUM")
					.getString());
			this.tfrNameField.setText(tfr.getRecord(0).getField("TFR_NAME")
					.getString());
			// The frame is shown only after every field read succeeded, and it is not added to any
			// parent list.
			Workbench.workArea.add(this);
			this.show();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Custom editor for the color code column.
	 */
	private class DataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Without a product class it lists product colors; with one it lists only colors of that
		 * class, and a single record is stored for the color id listener.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = null;
			if (dataSet.isNull("PROD_CLS_ID")) {
				result = ProductColorSelectDialog.select(
						SalesFairDetailFrame.this, null, false, false);
			} else {
				result = ColorInProductSelectDialog.select(
						SalesFairDetailFrame.this, dataSet
								.getBigDecimal("PROD_CLS_ID"), false);
			}

			// A cancelled dialog returns null, which leaves the value unchanged; otherwise the
			// picked code becomes the new value.
			if (result != null) {
				SalesFairDetailFrame.this.colorRecord = result.getRecord(0);
				Variant newValue = new Variant(16);
				newValue.setString(SalesFairDetailFrame.this.colorRecord
						.getField("COLOR_CODE").getString());
				return newValue;
			}
			return null;
		}
	}

	/**
	 * Validates a new color id and can fill the product class from the chosen color record.
	 */
	private class DataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Null and the placeholder id are accepted without checks.
			if (!newValue.isNull()
					&& !newValue.getBigDecimal().equals(Global.UNKNOWN_ID)) {
				VariantHolder message = new VariantHolder();
				// Without a record from the dialog, the class and color pair is checked on the
				// server and its message is thrown if it fails.
				if (SalesFairDetailFrame.this.colorRecord == null) {
					if (!ProductColorHelper.get(new Object[] {
							dataSet.getBigDecimal("PROD_CLS_ID"),
							newValue.getBigDecimal() }, null, message)) {
						throw new Exception((String) message.value);
					}
				}
				// When the row has no class yet, class id, spec group, code, name and list price
				// come from the stored color record.
				try {
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID",
								SalesFairDetailFrame.this.colorRecord.getField(
										"PROD_CLS_ID").getNumber());
						dataSet.setString("SPEC_GRP_ID", SalesFairDetailFrame.this.colorRecord
								.getField("SPEC_GRP_ID").getString());
						dataSet.setString("PROD_CLS_CODE",
								SalesFairDetailFrame.this.colorRecord.getField(
										"PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME",
								SalesFairDetailFrame.this.colorRecord.getField(
										"PROD_NAME").getString());
						dataSet.setBigDecimal("MK_UNIT_PRICE",
								SalesFairDetailFrame.this.colorRecord.getField(
										"LST_PRICE").getNumber());
					}
				} finally {
					// Cleared even on failure, so a later direct edit of the id goes through the
					// server check.
					SalesFairDetailFrame.this.colorRecord = null;
				}
			}
		}
	}

	/**
	 * Gives every inserted row its default flags before the user edits it.
	 */
	private class DataSetEditListener extends EditAdapter {
		/**
		 * These defaults satisfy the SCP_CTRL, IDX_REL and CANCELLED checks in validateData.
		 */
		public void inserted(DataSet dataSet) {
			if (SalesFairDetailFrame.this.prlnReqd) {
				dataSet.setString("PREELECTED", "F");
			} else {
				dataSet.setString("PREELECTED", "T");
			}
			dataSet.setString("ELECTED", "F");
			dataSet.setString("SCP_CTRL", "F");
			dataSet.setString("IDX_REL", "T");
			dataSet.setString("CANCELLED", "F");
		}
	}

	/**
	 * Resolves a product class code and fills the row's class fields, then stamps placeholders for
	 * dimensions that are off.
	 */
	private class DataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * An empty code clears the class id, name and spec group.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String prodClsCode = newValue.getString();
			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
			} else {
				// The server is asked only when no record is stored or the stored code differs;
				// e.g. stored "A01" and typed "A02" triggers a lookup.
				if (SalesFairDetailFrame.this.productClassRecord == null
						|| !SalesFairDetailFrame.this.productClassRecord
								.getField("PROD_CLS_CODE").getString().equals(
										prodClsCode)) {
					VariantHolder rema = new VariantHolder();
					TransientRecordSet[] result = new TransientRecordSet[2];
					result[0] = new TransientRecordSet();
					rema.value = result;
					VariantHolder message = new VariantHolder();
					// The first slot of the holder array receives the class rows, and the typed
					// value is replaced by the code the lookup returned.
					if (!ProductClassHelper.get(prodClsCode, true,
							SalesFairDetailFrame.this, rema, message)) {
						throw new Exception((String) message.value);
					}
					SalesFairDetailFrame.this.productClassRecord = ((RecordSet[]) rema.value)[0]
							.getRecord(0);
					newValue.setString(SalesFairDetailFrame.this.productClassRecord
							.getField("PROD_CLS_CODE").getString());
				}
				try {
					dataSet.setBigDecimal("PROD_CLS_ID",
							SalesFairDetailFrame.this.productClassRecord
									.getField("PROD_CLS_ID").getNumber());
					// When a real color is already set, the class and color pair must exist;
					// otherwise the class id is cleared again and the error is thrown.
					if (!dataSet.isNull("COLOR_ID")
							&& !dataSet.getBigDecimal("COLOR_ID").equals(
									Global.UNKNOWN_ID)) {
						VariantHolder message = new VariantHolder();
						if (!ProductColorHelper.get(new Object[] {
								dataSet.getBigDecimal("PROD_CLS_ID"),
								dataSet.getBigDecimal("COLOR_ID") }, null,
								message)) {
							dataSet.setAssignedNull("PROD_CLS_ID");
							throw new Exception((String) message.value);
						}
					}
					// Name, edition, spec group and list price are copied from the class record.
					dataSet.setString("PROD_NAME",
							SalesFairDetailFrame.this.productClassRecord
									.getField("PROD_NAME").getString());
					dataSet.setString("EDITION",
							SalesFairDetailFrame.this.productClassRecord
									.getField("EDITION").getString());
					dataSet.setString("SPEC_GRP_ID",
							SalesFairDetailFrame.this.productClassRecord
									.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("MK_UNIT_PRICE",
							SalesFairDetailFrame.this.productClassRecord
									.getField("LST_PRICE").getNumber());
				} finally {
					// Cleared in every case so the next edit starts with no stored record.
					SalesFairDetailFrame.this.productClassRecord = null;
				}
			}
		}

		/**
		 * Runs after validate, so with multiEdition off the edition copied from the class is
		 * overwritten with "#"; likewise color and spec get Global.UNKNOWN_ID.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (!SalesFairDetailFrame.this.multiColor) {
				dataSet.setBigDecimal("COLOR_ID", Global.UNKNOWN_ID);
			}
			if (!SalesFairDetailFrame.this.multiEdition) {
				dataSet.setString("EDITION", "#");
			}
			if (!SalesFairDetailFrame.this.multiSpec) {
				dataSet.setBigDecimal("SPEC_ID", Global.UNKNOWN_ID);
			}
		}
	}

	/**
	 * Custom editor for the product class code column.
	 */
	private class DataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens a single-select class dialog without the frame's product filter and stores the
		 * pick for the change listener.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = null;
			if ((result = ProductClassSelectDialog.select(
					SalesFairDetailFrame.this, null, false, false)) != null) {
				SalesFairDetailFrame.this.productClassRecord = result.getRecord(0);
				Variant newValue = new Variant(16);
				newValue.setString(SalesFairDetailFrame.this.productClassRecord
						.getField("PROD_CLS_CODE").getString());
				return newValue;
			}
			return null;
		}
	}

	/**
	 * Resolves a product code and copies every column a product fixes into the row.
	 */
	private class DataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String prodCode = newValue.getString();
			// An empty code clears all eight dependent columns, including the three dimension
			// columns.
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
				dataSet.setAssignedNull("SPEC_ID");
			} else {
				// A stored record is used as it is; otherwise the product is fetched by number and
				// the typed value is replaced by the code returned.
				if (SalesFairDetailFrame.this.productRecord == null) {
					VariantHolder rs = new VariantHolder();
					rs.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();
					if (!ProductHelper.getByNumber(prodCode, true, SalesFairDetailFrame.this, rs, message)) {
						throw new Exception((String) message.value);
					}
					SalesFairDetailFrame.this.productRecord = ((RecordSet) rs.value).getRecord(0);
					newValue.setString(SalesFairDetailFrame.this.productRecord.getField("PROD_CODE").getString());
				}
				// The product supplies color, edition and spec as well, so a product row needs no
				// separate dimension edits.
				try {
					dataSet.setBigDecimal("PROD_ID", SalesFairDetailFrame.this.productRecord.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", SalesFairDetailFrame.this.productRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", SalesFairDetailFrame.this.productRecord.getField("PROD_CLS_CODE").getString());
					dataSet.setString("SPEC_GRP_ID", SalesFairDetailFrame.this.productRecord.getField("SPEC_GRP_ID").getString());
					dataSet.setString("PROD_NAME", SalesFairDetailFrame.this.productRecord.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("COLOR_ID", SalesFairDetailFrame.this.productRecord.getField("COLOR_ID").getNumber());
					dataSet.setString("EDITION", SalesFairDetailFrame.this.productRecord.getField("EDITION").getString());
					dataSet.setBigDecimal("SPEC_ID", SalesFairDetailFrame.this.productRecord.getField("SPEC_ID").getNumber());
					dataSet.setBigDecimal("MK_UNIT_PRICE", SalesFairDetailFrame.this.productRecord.getField("LST_PRICE").getNumber());
				} finally {
					SalesFairDetailFrame.this.productRecord = null;
				}
			}
		}
	}

	/**
	 * Custom editor for the product code column: single-select product dialog without the filter,
	 * with the pick stored for the change listener.
	 */
	private class DataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = null;
			if ((result = ProductSelectDialog.select(SalesFairDetailFrame.this, null, false, false)) != null) {
				SalesFairDetailFrame.this.productRecord = result.getRecord(0);
				Variant newValue = new Variant(16);
				newValue.setString(SalesFairDetailFrame.this.productRecord.getField("PROD_CODE")
						.getString());
				return newValue;
			}
			return null;
		}
	}

	/**
	 * Rejects a spec that is not in the row's spec group.
	 */
	private class DataSetSpecIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Rows with neither product nor product class are not checked.
			if (dataSet.isNull("PROD_ID") && dataSet.isNull("PROD_CLS_ID"))
				return;
			if (!newValue.isNull()
					&& !newValue.getBigDecimal().equals(Global.UNKNOWN_ID)) {
				// E.g. a row in group G1 given a spec of group G2 fails with the
				// MSG_SPEC_NOT_FOUND_IN_GROUP text, formatted with the group name and the spec
				// name.
				Record specRecord = SpecHelper.getBySpecId(newValue.getBigDecimal());
				if (!specRecord.getField("SPEC_GRP_ID").getString().equals(dataSet.getString("SPEC_GRP_ID")))
					throw new Exception(MessageFormat.format(messages.getString("MSG_SPEC_NOT_FOUND_IN_GROUP"),
									dataSet.getString("SPEC_GRP_NAME"), specRecord.getField("SPEC_NAME").getString()));
			}
		}
	}

	/**
	 * Messages come from the Res bundle in this class's package.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle(
			SalesFairDetailFrame.class.getPackage().getName() + ".Res");

	/**
	 * Opens the fair itself from its number field.
	 */
	private class TfrNumFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Needs at least two clicks and a non-blank number, which is trimmed before
			// SalesFairFrame.showByKey receives it.
			if (e.getClickCount() >= 2 && tfrNumField.getText().trim().length() != 0) {
				SalesFairFrame tfrFrame = new SalesFairFrame();
				tfrFrame.showByKey(SalesFairDetailFrame.this, tfrNumField.getText().trim());
			}
		}
	}
}
